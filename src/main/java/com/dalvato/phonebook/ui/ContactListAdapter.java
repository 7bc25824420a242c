package com.dalvato.phonebook.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.tools.ContactMapInfo;
import com.dalvato.phonebook.tools.ContactPhotoCache;
import com.dalvato.phonebook2.R;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.DelayedContentObserver;
import com.dalvato.widget.AlphabetIndexer;
import com.dalvato.widget.MapCache;
import com.dalvato.widget.ScrollListManager;

import java.util.ArrayList;

public class ContactListAdapter extends CursorAdapter implements ScrollListManager.BaseAdapter, SectionIndexer,
		ContactMapInfo.AdapterContentObserver {

	public static final String TAG = ContactListAdapter.class.getSimpleName() + " - ";

	/** Cursor indexes for the contacts table */
	public static final int CONTACT_ID_COLUMN_INDEX = 1;
	public static final int BIRTHDAY_COLUMN_INDEX = 2;

	public static final String BIRTHDAY_COUNTDOWN = "BIRTHDAY_COUNTDOWN";

	/**
	 * Interface implemented by the caller of the ContactListAdapter to be
	 * notified of content changes
	 */
	public static interface AdapterContentObserver {
		/**
		 * Called by ContactListAdapter when its content changed. You can also
		 * refer to #CursorAdapter#onContentChanged. This interface is useful if
		 * you want to be warned of content changes before they are effectively
		 * made on the Adapter data (sync call), e.g. to set the #mTextFilter
		 * value before Adapter gets a chance to update its own list with
		 * #changeCursor()
		 * 
		 * @param p_Filter
		 *            The text filter value to be used in next cursor query
		 */
		public void onAdapterContentChanged(CharSequence p_Filter);
	}

	private int mLayout;

	private AlphabetIndexer mIndexer;
	private LayoutInflater mInflater;
	private Bitmap mDefaultPhoto;
	private CharSequence mUnknownNameText;
	private boolean mLoading = true;

	private CharSequence mTextFilter;

	private AdapterContentObserver mAdapterContentObserver;

	private ContactMapInfo mContactAvailabilityMap = null;

	private Context mContext;
	private ContactAccess mContactAccess;

	private ArrayList<char[]> mMatchingCharacters;
	private BackgroundColorSpan mMatchingBackgroundSpan;

	private ColorStateList mColorNormal;
	private ColorStateList mColorSn;
	private ColorStateList mColorBirthday;

	private String[] mAlphabet;

	private int mDropDownLayout;

	private int mFilter;

	public ArrayList<char[]> getMatchingCharacters() {
		return mMatchingCharacters;
	}

	public void deleteCharToMatchingTab() {
		mMatchingCharacters.remove(mMatchingCharacters.size() - 1);
	}

	public void clearCharToMatchingTab() {
		mMatchingCharacters.clear();
	}

	public void addCharToMatchingTab(char a_Char) {
		switch (a_Char) {
		case '0':
			final char[] charTab0 = { '0' };
			mMatchingCharacters.add(charTab0);
			break;
		case '1':
			final char[] charTab1 = { '1' };
			mMatchingCharacters.add(charTab1);
			break;
		case '2':
			final char[] charTab6 = {};
			mMatchingCharacters.add(charTab6);
			break;
		case '3':
			final char[] charTab9 = {};
			mMatchingCharacters.add(charTab9);
			break;
		case '4':
			final char[] charTab2 = {};
			mMatchingCharacters.add(charTab2);
			break;
		case '5':
			final char[] charTab4 = {};
			mMatchingCharacters.add(charTab4);
			break;
		case '6':
			final char[] charTab5 = {};
			mMatchingCharacters.add(charTab5);
			break;
		case '7':
			final char[] charTab7 = {};
			mMatchingCharacters.add(charTab7);
			break;
		case '8':
			final char[] charTab8 = {};
			mMatchingCharacters.add(charTab8);
			break;
		case '9':
			final char[] charTab3 = {};
			mMatchingCharacters.add(charTab3);
			break;
		case '*':
			final char[] charTabStar = { '*' };
			mMatchingCharacters.add(charTabStar);
			break;
		case '+':
			final char[] charTabPlus = { '+' };
			mMatchingCharacters.add(charTabPlus);
			break;
		case '#':
			final char[] charTabDiese = { '#' };
			mMatchingCharacters.add(charTabDiese);
			break;
		}
	}

	/**
	 * Create a new instance.
	 * 
	 * @param a_Activity
	 *            Used to check setting elements at creation
	 * @param layout
	 *            Layout for the individual list elements
	 * @param c
	 *            The cursor
	 * @param a_Filter
	 *            The filter of the displayed contact list
	 * @param p_AdapterContentObserver
	 *            Called when the Adapter content changes
	 */
	public static final ContactListAdapter newInstance(Activity a_Activity, int layout, Cursor c, int a_Filter,
			AdapterContentObserver p_AdapterContentObserver, ContactAccess contactAccess) {

		ContactListAdapter cla = new ContactListAdapter();
		cla.init(a_Activity, layout, c, a_Filter, p_AdapterContentObserver, contactAccess);
		return cla;

	}

	public ContactListAdapter() {
		// passing in (null, null) for the cursor/context to signal that
		// we're going to manually manage the cursor and the content observer
		super(null, null);
	}

	public void init(Activity a_Activity, int layout, Cursor c, int a_Filter,
			AdapterContentObserver a_AdapterContentObserver, ContactAccess contactAccess) {
		super.init(a_Activity, c, true);
		mContactAccess = contactAccess;
		getAlphabet(a_Activity);
		if (c != null) {
			mIndexer = new AlphabetIndexer(c, CONTACT_ID_COLUMN_INDEX, mAlphabet);
		}
		mDropDownLayout = layout;
		mLayout = layout;
		mInflater = (LayoutInflater) a_Activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mUnknownNameText = a_Activity.getText(android.R.string.unknownName);
		mContext = a_Activity;
		mFilter = a_Filter;
		mDefaultPhoto = ContactPhotoCache.getDefaultPhoto(a_Activity);
		mAdapterContentObserver = a_AdapterContentObserver;
		if (AppConfig.ENABLE_CHAT) {
			mContactAvailabilityMap = new ContactMapInfo(a_Activity);
			mContactAvailabilityMap.setEventListener(this);
		}
		mMatchingCharacters = new ArrayList<char[]>();
		mMatchingBackgroundSpan = new BackgroundColorSpan(a_Activity.getResources().getColor(
				R.color.contact_match_highlighting));

		Resources resources = a_Activity.getResources();
		mColorNormal = resources.getColorStateList(R.color.list_item_message_text_color);
		mColorSn = resources.getColorStateList(R.color.list_item_sn_status_text_color);
		mColorBirthday = resources.getColorStateList(R.color.list_item_birthday_text_color);

		a_Activity.getContentResolver().registerContentObserver(Event.CONTENT_URI, true, mContentObserver);
	}

	private final DelayedContentObserver mContentObserver = new DelayedContentObserver(new Handler(), 2500,
			new Runnable() {

				public void run() {
					if (AppConfig.DEBUG)
						Log.d("PHONEBOOK", TAG + "Event changed, clearing cache");
					mEventCache.clear();
				}

			});

	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(mDropDownLayout, parent, false);
	}

	public void setDropDownViewResource(int resource) {
		mDropDownLayout = resource;
	}

	/**
	 * Callback on the interface to get informed that this will be loading data
	 * or not
	 */
	public void setLoading(boolean loading) {
		mLoading = loading;
	}

	public boolean isLoading() {
		return mLoading;
	}

	/**
	 * @see android.widget.ListAdapter#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return mLoading ? false : super.isEmpty();
	}

	private void getAlphabet(Context a_Context) {
		final String alphabet = a_Context.getResources().getString(R.string.alphabet);
		final int length = alphabet.length();
		mAlphabet = new String[length];
		for (int i = 0; i < mAlphabet.length; i++) {
			mAlphabet[i] = String.valueOf(alphabet.charAt(i));
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = mInflater.inflate(mLayout, parent, false);

		final ContactListItemCache cache = new ContactListItemCache();
		cache.photoView = (ImageView) view.findViewById(R.id.photo);
		cache.nameView = (TextView) view.findViewById(R.id.name);
		cache.labelView = (TextView) view.findViewById(R.id.message_text);
		cache.iconView = (ImageView) view.findViewById(R.id.message_icon);
		cache.textView = (TextView) view.findViewById(R.id.message_icon_text);
		cache.availabilityView = (ImageView) view.findViewById(R.id.icon_chat_notif);
		cache.hyperAvailabilityView = view.findViewById(R.id.presence);
		view.setTag(cache);

		return view;
	}

	@Override
	public void bindView(View view, Context a_Context, Cursor cursor) {
		final ContactListItemCache cache = (ContactListItemCache) view.getTag();
		cache.detailsRead = false;

		cache.labelView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		cache.labelView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		cache.contactId = cursor.getLong(0);
		cache.profileId = "-1";
		cache.contactUri = ContactAccessFactory.create(cache.contactId).getContactBasedUri();

		// Set the name
		cursor.copyStringToBuffer(1, cache.nameBuffer);
		if (mMatchingCharacters.isEmpty()) {
			final int size = cache.nameBuffer.sizeCopied;
			if (size != 0) {
				cache.nameView.setText(cache.nameBuffer.data, 0, size);
			} else {
				cache.nameView.setText(mUnknownNameText);
			}
		} else {
			cache.nameView.setText(highlightMatching(cursor.getString(1), 0, false));
		}

		int status = -1;
		if (AppConfig.ENABLE_CHAT) {
			// get the chat status
			final int availability = mContactAvailabilityMap.getAvailability(cache.contactId, cache.profileId);
			switch (availability) {
			case 4:
				status = R.drawable.availability_online;
				break;
			case 3:
				status = R.drawable.availability_away;
				break;
			case 2:
				status = R.drawable.availability_busy;
				break;
			case 1:
				status = R.drawable.availability_offline;
				break;
			case 10:
				status = R.drawable.availability_contactme;
				break;
			default:
				status = -1;
			}
		}

		// show the chat status
		if (status > 0) {
			if (cache.availabilityView == null) {
				int nameViewPaddingRight = mContext.getResources().getDimensionPixelSize(
						R.dimen.contact_list_name_padding_left_without_status_size);
				cache.nameView.setPadding(nameViewPaddingRight, 0, 0, 0);
				final Drawable d = mContext.getResources().getDrawable(status);
				cache.nameView.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			} else {
				final Drawable d = mContext.getResources().getDrawable(status);
				cache.availabilityView.setImageDrawable(d);
				cache.availabilityView.setVisibility(View.VISIBLE);
				int hyperPresenceVisibility = (status == R.drawable.availability_contactme) ? View.VISIBLE
						: View.INVISIBLE;
				cache.hyperAvailabilityView.setVisibility(hyperPresenceVisibility);
			}
		} else if (AppConfig.ENABLE_CHAT) {
			if (cache.availabilityView == null) {
				int nameViewPaddingRight = mContext.getResources().getDimensionPixelSize(
						R.dimen.contact_list_name_padding_left_with_status_size);
				cache.nameView.setPadding(nameViewPaddingRight, 0, 0, 0);
				cache.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			} else {
				cache.availabilityView.setVisibility(View.GONE);
				cache.hyperAvailabilityView.setVisibility(View.INVISIBLE);
			}
		} else {
			int labelPaddingRight = mContext.getResources().getDimensionPixelSize(
					R.dimen.contact_list_name_padding_left_without_status_size);
			cache.nameView.setPadding(labelPaddingRight, 0, 0, 0);
			cache.labelView.setPadding(labelPaddingRight, 0, 0, 0);
		}

		if (mFilter == 1) {
			int most = cursor.getInt(7);
			cache.textView.setText("" + Integer.toString(most));
			cache.textView.setBackgroundResource(getBackground(most));
		}

		// work on the picture of the contact
		if (!cache.loadPhotoFromCache()) {
			cache.photoView.setImageBitmap(mDefaultPhoto);
		}

		TEvent event = null;
		if (mFilter != 3 && mFilter != 7) {
			event = mEventCache.get(cache.contactId);
		}
		if (event != null) {
			cache.showDetails(a_Context, event);
		} else {
			cache.labelView.setVisibility(View.VISIBLE);
			cache.labelView.setText(null);
			boolean isAvailable = false; // There is no available information on
											// the contact - if no information
											// are to be displayed, at least no
											// blank line will be

			// Phone case
			if (mContactAccess.isPhoneAvailableInQueries()) {
				final String number = cursor.getString(3);

				if (!"null".equals(number) && number != null && !(number.length() <= 0)) {
					isAvailable = true; // No problem with the label of the view
										// - it is available
					final int type = cursor.getInt(4);
					final String customType = cursor.getString(5);
					final String label = mContactAccess.getDisplayLabel(16, type, customType);

					final SpannableString matchingLowLight = highlightMatching(label + " " + number, label.length()
							+ " ".length(), true);
					cache.labelView.setText(matchingLowLight);
					cache.labelView.setTextColor(a_Context.getResources().getColorStateList(
							R.color.list_item_message_text_color));
					cache.labelView.setVisibility(View.VISIBLE);
					if (cache.iconView != null) {
						cache.iconView.setVisibility(View.INVISIBLE);
					}
				}
			}

			// Nothing is available
			if (!isAvailable) {
				cache.labelView.setVisibility(View.INVISIBLE);
				if (cache.iconView != null) {
					cache.iconView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	private SpannableString highlightMatching(String a_StrToSpan, int a_Index, boolean a_PhoneCase) {
		// a contact without display name is highlighted as an empty string
		if (a_StrToSpan == null) {
			a_StrToSpan = "";
		}
		// use of SpannableString to use span lighting
		final SpannableString result = new SpannableString(a_StrToSpan);

		final int strLenght = a_StrToSpan.length();
		int currentStartIndex = a_Index;
		int spaceSpaceIndex = -1;
		int i = 0;
		int stringCharIndex = 0;
		int j = -1;

		final int nbCharacterToMatch = mMatchingCharacters.size();
		// Call to highlight when no character to match
		if (nbCharacterToMatch == 0 || a_StrToSpan.length() < nbCharacterToMatch) {
			return result;
		}

		do {
			if (i != 0) {
				currentStartIndex = spaceSpaceIndex + 1; // One shift to be at
															// the character
															// after the space
			}

			// the rest of the string is too small to match
			if (strLenght < currentStartIndex + nbCharacterToMatch) {
				return result;
			}

			j = -1;
			stringCharIndex = j;
			boolean charAlreadyFound = false;
			// Check if matching characters are in the string
			while (j + 1 < nbCharacterToMatch && (j < 0 || charAlreadyFound)) {
				stringCharIndex++;
				j++;
				// detect problem in the string (too small)
				if (strLenght < currentStartIndex + stringCharIndex + 1) {
					return result;
				}
				// get current character to match
				final char[] charTab = mMatchingCharacters.get(j);
				char currentChar = a_StrToSpan.charAt(currentStartIndex + stringCharIndex);

				// skip the separators of a phone number
				if (a_PhoneCase) {
					while (currentChar == ' ' || currentChar == '-' || currentChar == '.' || currentChar == '('
							|| currentChar == ')') {
						stringCharIndex++;
						// detect problem in the string (too small)
						if (strLenght < currentStartIndex + stringCharIndex + 1) {
							return result;
						}
						currentChar = a_StrToSpan.charAt(currentStartIndex + stringCharIndex);
					}
				}

				// look if the current character exists in the array
				int k = 0;
				charAlreadyFound = false;
				while (k < charTab.length && !charAlreadyFound) {
					if (Character.toLowerCase(a_StrToSpan.charAt(currentStartIndex + stringCharIndex)) == charTab[k]) {
						charAlreadyFound = true; // Go out of the loop
					} else {
						k++;
					}
				}
			}

			// If loop comes until end -> processing
			if (j + 1 == nbCharacterToMatch && charAlreadyFound) {
				result.setSpan(mMatchingBackgroundSpan, currentStartIndex, currentStartIndex + stringCharIndex + 1, 0);
				return result;
			}

			// Go to next word
			spaceSpaceIndex = a_StrToSpan.indexOf(' ', currentStartIndex);
			i++;
		} while (a_PhoneCase == false && spaceSpaceIndex >= 0);

		return result;
	}

	/**
	 * @see android.widget.CursorAdapter#changeCursor(android.database.Cursor)
	 */
	@Override
	public void changeCursor(Cursor a_Cursor) {
		mTextFilter = null; // reset the filter to get the full list
		super.changeCursor(a_Cursor);
		updateIndexer(a_Cursor);
	}

	/**
	 * Updates the indexer with a new cursor.
	 * 
	 * @param cursor
	 *            The new cursor for the list adapter.
	 */
	private void updateIndexer(Cursor cursor) {
		if (mIndexer == null) {
			mIndexer = new AlphabetIndexer(cursor, CONTACT_ID_COLUMN_INDEX, mAlphabet);
		} else {
			mIndexer.setCursor(cursor);
		}
	}

	public Object[] getSections() {
		return mAlphabet;
	}

	public int getPositionForSection(int a_Index) {
		// Loading case. The next ones are not cases where mIndexer can be null.
		if (mIndexer == null) {
			final Cursor cursor = getCursor();
			// No cursor
			if (cursor == null) {
				return 0;
			}
			mIndexer = new AlphabetIndexer(cursor, CONTACT_ID_COLUMN_INDEX, mAlphabet);

		}
		return mIndexer.indexOf(a_Index);
	}

	/* We do not care of this information. */
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	protected void onContentChanged() {
		// Notify
		super.onContentChanged();

		if (mAdapterContentObserver != null) {
			mAdapterContentObserver.onAdapterContentChanged(mTextFilter);
		}
	}

	public void showKeyBoard(Context a_Context, View a_View) {
		((InputMethodManager) a_Context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(a_View, 0);
	}

	public void setSearchEditTextParameters(TextView a_EditText) {
		a_EditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);

		a_EditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

	}

	/**
	 * EVENTS CACHES
	 */

	/**
	 * A list of cached events. If an event is not in the cache it is not yet
	 * read.
	 */
	private final MapCache<Long, TEvent> mEventCache = new MapCache<Long, TEvent>(256);

	@Override
	/**
	 * From AdapterContentObserver interface -
	 * ContactMapInfo.AdapterContentObserver
	 */
	public void onAdapterContentChanged() {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "onAdapterContentChanged");
		onContentChanged();
	}

	public void registerContactMapInfoObserver() {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "registerContactMapInfoObserver");
		if (mContactAvailabilityMap != null) {
			mContactAvailabilityMap.registerContentObserver();
		}
	}

	public void unregisterContactMapInfoObserver() {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "unregisterContentObserver");
		if (mContactAvailabilityMap != null) {
			mContactAvailabilityMap.unregisterContentObserver();
		}
	}

	/**
	 * Stops the event observer that init registered; called when the screen owning the adapter is
	 * destroyed.
	 */
	public void unregisterEventObserver() {
		mContext.getContentResolver().unregisterContentObserver(mContentObserver);
	}

	public TEvent getCachedTopEvent(long contactId) {
		TEvent res = mEventCache.get(contactId);

		// The event has not yet been read
		if (res == null) {
			res = retrieveTopEvent(mContext, contactId);
			mEventCache.put(contactId, res);
		}

		return res;
	}

	public static TEvent retrieveTopEvent(Context context, long contactId) {
		Cursor c;

		String selection = "_contactid=" + contactId + " and _type = 10";
		c = context.getContentResolver().query(Event.CONTENT_URI, TEvent.PROJECTION_ALL, selection, null, null);
		try {
			if (c.moveToFirst()) {
				TEvent event = new TEvent();
				event.load(c);
				return event;
			}
		} finally {
			c.close();
		}

		selection = "_contactid=" + contactId + " and _type in (100,9)";
		c = context.getContentResolver()
				.query(Event.CONTENT_URI, TEvent.PROJECTION_ALL, selection, null, "_begin desc");
		try {
			if (c.moveToFirst()) {
				TEvent event = new TEvent();
				event.load(c);
				return event;
			}
		} finally {
			c.close();
		}

		return null;
	}

	private static int getBackground(int c) {
		if (c > 25) {
			return R.drawable.most_1;
		} else if (c > 20) {
			return R.drawable.most_2;
		} else if (c > 15) {
			return R.drawable.most_3;
		} else if (c > 10) {
			return R.drawable.most_4;
		} else if (c > 5) {
			return R.drawable.most_5;
		} else {
			return R.drawable.most_6;
		}
	}

	public class ContactListItemCache implements ScrollListManager.ItemCache {
		public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
		public TextView nameView;
		public TextView labelView;
		public TextView textView;
		public ImageView photoView;
		public ImageView iconView;
		public ImageView availabilityView;
		public View hyperAvailabilityView;

		public Bitmap roundPhoto;
		public long contactId;
		public String profileId;
		public Uri contactUri;
		public boolean detailsRead;
		public TEvent event;

		/**
		 * Loads the details for this contact, if not yet done. Returns true if
		 * the image is available.
		 */
		public boolean loadDetails(Context a_Context) {
			roundPhoto = null;

			boolean imageReady = false;
			// No loading if already loaded before
			if (contactUri != null && !detailsRead) {
				roundPhoto = ContactPhotoCache.getPhoto(a_Context, mContactAccess, contactId, true);
				event = getCachedTopEvent(contactId);
				imageReady = (roundPhoto != null);
				detailsRead = true;
			}
			return imageReady;
		}

		@Override
		/**
		 * Sets the details of this item after the details have been loaded
		 */
		public void showDetails(Context a_Context) {
			if (roundPhoto != null) {
				photoView.setImageBitmap(roundPhoto);
				roundPhoto = null;
			}
			if (event != null) {
				showDetails(a_Context, event);
				event = null;
			}
		}

		/**
		 * Sets the contact photo from the cache, if it is cached
		 */
		public boolean loadPhotoFromCache() {
			boolean res = false;
			if (contactUri != null) {
				Bitmap bmp = ContactPhotoCache.getPhotoFromCache(contactId);
				if (bmp != null) {
					photoView.setImageBitmap(bmp);
					res = true;
					detailsRead = true;
				}
			}
			return res;
		}

		public void showDetails(Context a_Context, TEvent a_Event) {
			switch (a_Event.Type) {

			case 100:
				labelView.setVisibility(View.VISIBLE);
				switch (a_Event.Status) {
				case CallLog.Calls.MISSED_TYPE:
					labelView.setTextColor(mColorNormal);
					labelView.setText(a_Context.getString(R.string.contact_missed_call) + " "
							+ DateTools.formatTodayYesterdayDateTime(a_Context, a_Event.Begin));
					labelView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					break;
				default:
					labelView.setTextColor(mColorNormal);
					labelView.setText(a_Context.getString(R.string.contact_last_call)
							+ DateTools.formatTodayYesterdayDateTime(a_Context, a_Event.Begin));
					labelView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
					break;
				}
				break;

			case 9:
				labelView.setText(a_Event.Data);
				labelView.setTextColor(mColorSn);
				if (availabilityView == null) {
					labelView.setCompoundDrawablesWithIntrinsicBounds(0,
							0,
							SocialNetworkType.fromId(a_Event.iService).getDrawableResourceIdSmall(),
							0);
				} else {
					labelView.setCompoundDrawablesWithIntrinsicBounds(SocialNetworkType.fromId(a_Event.iService)
							.getDrawableResourceIdVerySmall(), 0, 0, 0);
				}
				labelView.setVisibility(View.VISIBLE);
				break;

			case 10:
				labelView.setText(R.string.birthday_today);
				labelView.setTextColor(mColorBirthday);
				if (availabilityView == null) {
					labelView.setCompoundDrawablesWithIntrinsicBounds(null,
							null,
							a_Context.getResources().getDrawable(R.drawable.icon_small_birthday),
							null);
				} else {
					labelView.setCompoundDrawablesWithIntrinsicBounds(a_Context.getResources().getDrawable(
							R.drawable.icon_very_small_birthday), null, null, null);
				}
				labelView.setVisibility(View.VISIBLE);
				break;
			}

		}

		public boolean detailsLoaded() {
			return detailsRead;
		}
	}
}
