/*
 * Binds a cursor of contacts to list rows that show a name, a photo, a chat availability mark and
 * one line of secondary text (a phone number or the contact's top event). It also supports
 * keypad-style search highlighting and alphabet sections for fast scrolling. Photos and events
 * load off the UI thread: on a cache miss a bind shows a placeholder, records the view and submits
 * a fetcher to a shared three-thread pool. The fetcher fills a soft-reference cache and posts a
 * message that FetchHandler applies on the UI thread, but only if the view still shows that
 * contact. init must run before any other call.
 */
package com.dalvato.phonebook.contact.ui;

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
import android.os.Message;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook.contact.ui.ContactListAdapter.ContactListItemCache.CacheContactInfo;
import com.dalvato.phonebook.tools.ContactMapInfo;
import com.dalvato.phonebook2.R;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.tools.ContactPhotoTools;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.DelayedContentObserver;
import com.dalvato.tools.DelayedRunner;
import com.dalvato.widget.AlphabetIndexer;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Also acts as the list's section indexer and scroll listener, and receives change callbacks from
 * ContactMapInfo when chat is enabled.
 */
public class ContactListAdapter extends CursorAdapter implements SectionIndexer, OnScrollListener, ContactMapInfo.AdapterContentObserver {

    public final static String TAG = ContactListAdapter.class.getSimpleName() + " - ";

    /**
     * Column handed to AlphabetIndexer for section lookups; the rows' id and name are read through
     * ContactAccess column constants instead.
     */
    public static final int CONTACT_ID_COLUMN_INDEX = 1;

    public static final int BIRTHDAY_COLUMN_INDEX = 2;

    /**
     * Values of Message.what that FetchHandler uses to tell event results from image results.
     */
    private static final int FETCH_EVENT_MSG = 2;
    private static final int FETCH_IMAGE_MSG = 1;

    public static final String BIRTHDAY_COUNTDOWN = "BIRTHDAY_COUNTDOWN";

    /**
     * One single-character section per character of the alphabet string resource, filled by
     * getAlphabet.
     */
    private String[] mAlphabet;
    private AlphabetIndexer mIndexer;
    /**
     * Filter text passed to AdapterContentObserver on refresh; changeCursor resets it to null and
     * nothing shown here sets it.
     */
    private CharSequence mTextFilter;
    private LayoutInflater mInflater;
    private int mLayout;
    private int mDropDownLayout;

    /**
     * Mode chosen by the caller: 1 adds a times-contacted badge to each row, and 3 or 7 skip
     * binding the event line.
     */
    private int mFilter;

    /** current scroll state of the list */
    public int mScrollState;

    protected ContactAccess mContactAccess;

    private ColorStateList mColorNormal;
    private ColorStateList mColorSn;
    private ColorStateList mColorBirthday;
    private ColorStateList mColorContactMe;

    private DelayedRunner mDelayedRunner;

    private AdapterContentObserver mAdapterContentObserver;

    /**
     * One set of accepted characters per typed key, in typing order; highlightMatching needs the
     * n-th name character to be in the n-th set.
     */
    private ArrayList<char[]> mMatchingCharacters;
    private BackgroundColorSpan mMatchingBackgroundSpan;

    /**
     * Keyed by photo id and shared with pool threads, so init wraps it in a synchronized map; a
     * value whose bitmap is gone is removed when read.
     */
    protected Map<Long, SoftReference<Bitmap>> mBitmapCache = null;

    /**
     * Photo ids, cast to int, known to yield no bitmap, so bindPhotoView shows the default avatar
     * without fetching again.
     */
    private SparseBooleanArray mNoPhotoPresent;

    /**
     * Photo views still waiting for a bitmap; onScrollStateChanged resubmits them all, and
     * FetchHandler removes a view once a result for it arrives.
     */
    protected HashSet<ImageView> mItemsMissingImages = null;

    private ImageDbFetcher mImageFetcher;

    /**
     * Static, so every adapter instance shares one pool; it is created lazily and set back to null
     * when a fling shuts it down.
     */
    private static ExecutorService sImageFetchThreadPool;

    /**
     * Created in init, so its messages are handled on the thread that called init, where views may
     * be touched.
     */
    private FetchHandler mFetchHandler;

    /**
     * Top event per contact id, filled by EventDbFetcher on pool threads, hence the synchronized
     * map created in init.
     */
    protected Map<Long, SoftReference<TEvent>> mEventCache = null;

    protected HashSet<TextView> mItemsMissingEvents = null;

    private EventDbFetcher mEventFetcher;

    private static ExecutorService sEventFetchThreadPool;

    /**
     * Contact ids, cast to int, whose fetch produced no event.
     */
    private SparseBooleanArray mNoEventPresent;

    /**
     * Starts true, so isEmpty reports false until the owner calls setLoading(false).
     */
    private boolean mLoading = true;
    protected Context mContext;

    /** refreshes the adapter and clears the event cache when events change */
    private final DelayedContentObserver mContentObserver = new DelayedContentObserver(new Handler(), 7000, new Runnable() {

        @Override
        public void run() {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "Event changed, clearing cache");
            }
            if (mAdapterContentObserver != null) {
                mAdapterContentObserver.onAdapterContentChanged(mTextFilter);
            }
            clearEventCache();
        }
    });

    protected CharSequence mUnknownNameText;

    protected ContactMapInfo mContactAvailabilityMap = null;

    /**
     * No context or cursor is given here; newInstance or init must follow before the adapter is
     * used.
     */
    public ContactListAdapter() {
        super(null, null);
    }

    public ArrayList<char[]> getMatchingCharacters() {
        return mMatchingCharacters;
    }

    /**
     * Called when a typed key is erased; remove(-1) throws on an empty list, so at least one key
     * must be present.
     */
    public void deleteCharToMatchingTab() {
        mMatchingCharacters.remove(mMatchingCharacters.size() - 1);
    }

    public void clearCharToMatchingTab() {
        mMatchingCharacters.clear();
    }

    /**
     * Turns a keypad key into the characters it may match in a name: '2' to '9' give their letter
     * groups in lower case, while '0', '1', '#', '*' and '+' match only themselves. Any other
     * character appends nothing, so the list length stays in step only with accepted keys. For
     * example, typing "52" gives [{j,k,l},{a,b,c}].
     */
    public void addCharToMatchingTab(char a_Char) {
        switch (a_Char) {
            case '0':
                char[] charTab0 = {
                        '0',
                };

                mMatchingCharacters.add(charTab0);
                break;
            case '1':
                char[] charTab1 = {
					'1',
				};
                mMatchingCharacters.add(charTab1);
                break;
            case '2':
                mMatchingCharacters.add(new char[]{'a', 'b', 'c'});
                break;
            case '3':
                mMatchingCharacters.add(new char[]{'d', 'e', 'f'});
                break;
            case '4':
                mMatchingCharacters.add(new char[]{'g', 'h', 'i'});
                break;
            case '5':
                mMatchingCharacters.add(new char[]{'j', 'k', 'l'});
                break;
            case '6':
                mMatchingCharacters.add(new char[]{'m', 'n', 'o'});
                break;
            case '7':
                mMatchingCharacters.add(new char[]{'p', 'q', 'r', 's'});
                break;
            case '8':
                mMatchingCharacters.add(new char[]{'t', 'u', 'v'});
                break;
            case '9':
                mMatchingCharacters.add(new char[]{'w', 'x', 'y', 'z'});
                break;
            case '#':
                char[] charTabDiese = {
					'#',
				};
                mMatchingCharacters.add(charTabDiese);
                break;
            case '*':
                char[] charTabStar = {
					'*',
				};
                mMatchingCharacters.add(charTabStar);
                break;
            case '+':
                char[] charTabPlus = {
					'+',
				};
                mMatchingCharacters.add(charTabPlus);
                break;
            default:
                break;
        }
    }

    /**
     * Creates the adapter with the empty constructor and then runs the full init.
     */
    public static final ContactListAdapter newInstance(Activity a_Activity, int a_DropDownLayout, Cursor a_Cursor, int a_Filter,
        AdapterContentObserver a_AdapterContentObserver,
        final ContactAccess iContactAccess) {
        ContactListAdapter adapter = new ContactListAdapter();
        adapter.init(a_Activity, a_DropDownLayout, a_Cursor, a_Filter, a_AdapterContentObserver, iContactAccess);
        return adapter;
    }

    /**
     * CursorAdapter's own init runs first with auto-requery on, so the cursor's change
     * notifications reach onContentChanged. The indexer is built here only for a non-null cursor;
     * otherwise changeCursor or a section lookup builds it later. The event observer registered at
     * the end stays active until unregisterEventObserver is called.
     */
    public void init(Activity a_Activity, int a_DropDownLayout, Cursor a_Cursor, int a_Filter,
        AdapterContentObserver a_AdapterContentObserver,
        ContactAccess iContactAccess) {
        init(a_Activity, a_Cursor, true);
        mContactAccess = iContactAccess;
        getAlphabet(a_Activity);

        if (a_Cursor != null) {
            mIndexer = new AlphabetIndexer(a_Cursor, CONTACT_ID_COLUMN_INDEX, mAlphabet);
        }

        mDropDownLayout = a_DropDownLayout;

        // Rows made by newView use the drop-down layout passed in; setDropDownViewResource changes
        // only mDropDownLayout and leaves this unchanged.
        mLayout = a_DropDownLayout;
        mInflater = (LayoutInflater) a_Activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mUnknownNameText = a_Activity.getText(android.R.string.unknownName);
        mContext = a_Activity;
        mFilter = a_Filter;
        mAdapterContentObserver = a_AdapterContentObserver;
        // The availability map exists only when chat is enabled, and bindView reads it under the
        // same flag.
        if (AppConfig.ENABLE_CHAT) {
            mContactAvailabilityMap = new ContactMapInfo(a_Activity);
            mContactAvailabilityMap.setEventListener( this );
        }

        mMatchingCharacters = new ArrayList<char[]>();
        mMatchingBackgroundSpan = new BackgroundColorSpan(a_Activity.getResources().getColor(R.color.contact_match_highlighting));

        Resources r = a_Activity.getResources();
        mColorNormal = r.getColorStateList(R.color.list_item_message_text_color);
        mColorSn = r.getColorStateList(R.color.list_item_sn_status_text_color);
        mColorBirthday = r.getColorStateList(R.color.list_item_birthday_text_color);
        mColorContactMe = r.getColorStateList(R.color.text_hyper_availability);

        mFetchHandler = new FetchHandler();

        // Cache maps are synchronized because fetcher threads write them while the UI thread reads
        // them; the sets and sparse arrays are used only from the UI thread.
        mBitmapCache = Collections.synchronizedMap(new HashMap<Long, SoftReference<Bitmap>>());
        mNoPhotoPresent = new SparseBooleanArray();
        mItemsMissingImages = new HashSet<ImageView>();
        mEventCache = Collections.synchronizedMap(new HashMap<Long, SoftReference<TEvent>>());
        mNoEventPresent = new SparseBooleanArray();
        mItemsMissingEvents = new HashSet<TextView>();

        a_Activity.getContentResolver().registerContentObserver(com.dalvato.service.event.Event.CONTENT_URI, true, mContentObserver);

    }

    @Override
    public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(mDropDownLayout, parent, false);
    }

    public void setDropDownViewResource(int resource) {
        mDropDownLayout = resource;
    }

    public void setLoading(boolean a_Loading) {
        mLoading = a_Loading;
    }

    public boolean isLoading() {
        return mLoading;
    }

    /**
     * While loading, the list is never reported empty, so an AdapterView does not show its empty
     * view before data arrives.
     */
    @Override
    public boolean isEmpty() {
        return (mLoading ? false : super.isEmpty());
    }

    private void getAlphabet(Context context) {
        String alphabet = context.getResources().getString(R.string.alphabet);
        mAlphabet = new String[alphabet.length()];

        for (int i = 0; i < mAlphabet.length; i++) {
            mAlphabet[i] = String.valueOf(alphabet.charAt(i));
        }
    }

    /**
     * Looks up each child widget once and stores them in a ContactListItemCache on the row's tag,
     * so bindView can reuse recycled rows without searching again.
     */
    @Override
    public View newView(Context a_Context, Cursor cursor, ViewGroup parent) {
        final View view = mInflater.inflate(mLayout, parent, false);

        final ContactListItemCache cache = new ContactListItemCache();
        cache.photoView = (ImageView) view.findViewById(R.id.photo);
        cache.mainnameView = (TextView) view.findViewById(R.id.name);
        cache.messageTextView = (TextView) view.findViewById(R.id.message_text);
        cache.iconView = (ImageView) view.findViewById(R.id.message_icon);
        cache.textView = (TextView) view.findViewById(R.id.message_icon_text);
        cache.availabilityView = (ImageView) view.findViewById(R.id.icon_chat_notif);

        cache.hyperAvailabilityView = view.findViewById(R.id.presence);

        view.setTag(cache);

       // The click handler reads the tag of the photo's parent at click time rather than capturing
       // a contact, because the row is rebound to other contacts as the list scrolls.
       if (AppConfig.ENABLE_QUICKCONTACT) {
			if (cache.photoView != null && mContactAccess != null
					&& mContactAccess.supportQuickContact()) {
				cache.photoView.setFocusable(false);
				cache.photoView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View aView) {
						ContactListItemCache oCache = (ContactListItemCache) ((View) aView.getParent())
								.getTag();
						if (oCache != null) {

							ContactHandle oContactHandle = ContactAccessFactory.create(mContext, oCache.contactInfos.contactId);
							mContactAccess.showQuickContact(view, oContactHandle);
						}
					}
				});

			}

	  }
       	return view;
    }

    /**
     * Each bind gives the row a new CacheContactInfo and resets the drawables and typeface, since
     * the view may still hold another contact's state. Fetches started for the old contact keep
     * the old info object, and FetchHandler compares against the tag present when the result
     * arrives.
     */
    @Override
    public void bindView(View view, Context a_Context, Cursor cursor) {
        final ContactListItemCache cache = (ContactListItemCache) view.getTag();
        cache.contactInfos = new ContactListItemCache.CacheContactInfo();

        cache.detailsRead = false;

        cache.messageTextView.setCompoundDrawablesWithIntrinsicBounds(
            null, null, null, null);
        cache.messageTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

        long contactId = cursor.getLong(ContactAccess.CONTACT_LIST_COLUMN_ID);
        // Profile id "-1" is the value passed to the availability lookup below.
        cache.contactInfos.profileId = "-1";
        cache.contactInfos.contactId = contactId;
        cache.contactInfos.contactUri = ContactAccessFactory.create(cache.contactInfos.contactId).getContactBasedUri();

        cursor.copyStringToBuffer(ContactAccess.CONTACT_LIST_COLUMN_DISPLAY_NAME, cache.nameBuffer);
        // With no typed keys the name is copied straight from the cursor into the reusable buffer,
        // and an empty name shows the system "unknown name" text. Otherwise the name is read as a
        // String so highlightMatching can mark the matched part.
        if (mMatchingCharacters.isEmpty()) {
            int size = cache.nameBuffer.sizeCopied;

            if (size != 0) {
                cache.mainnameView.setText(cache.nameBuffer.data, 0, size);
            } else {
                cache.mainnameView.setText(mUnknownNameText);
            }
        } else {
            cache.mainnameView.setText(highlightMatching(cursor.getString(ContactAccess.CONTACT_LIST_COLUMN_DISPLAY_NAME), 0, false));
        }

        int iAvailability = -1;
        int status = -1;
        if (AppConfig.ENABLE_CHAT) {
            // Maps the availability code to a drawable: 2 busy, 3 away, 1 offline, 4 online, 10
            // contact-me, anything else -1 for no icon. Code 10 also gives the row its own
            // background and name color; every other code restores the default ones.
            iAvailability = mContactAvailabilityMap.getAvailability(cache.contactInfos.contactId, cache.contactInfos.profileId);

            switch (iAvailability) {
                case 2:
                    status = R.drawable.availability_busy;
                    break;
                case 3:
                    status = R.drawable.availability_away;
                    break;
                case 1:
                    status = R.drawable.availability_offline;
                    break;
                case 4:
                    status = R.drawable.availability_online;
                    break;
                case 10:
                    status = R.drawable.availability_contactme;
                    break;
                default:
                    status = -1;
                    break;
            }

            if (iAvailability == 10) {
                view.setBackgroundDrawable(a_Context.getResources().getDrawable(R.drawable.list_bck_hyperavailable));
                cache.mainnameView.setTextColor(a_Context.getResources().getColorStateList(R.color.list_item_name_invitation_text_color ));
            }
            else {
                view.setBackgroundDrawable(a_Context.getResources().getDrawable(R.drawable.list_bck));
                cache.mainnameView.setTextColor(a_Context.getResources().getColorStateList(R.color.list_item_name_text_color ));
            }
        }

        // Resource ids are positive, so only a mapped code enters here. Layouts without a separate
        // availability view draw the icon left of the name, with a fixed padding. Layouts that
        // have one show it, and show the presence view only for the contact-me icon.
        if (status > 0) {

            if( cache.availabilityView == null ) {
                cache.mainnameView.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.contact_list_name_padding_left_without_status_size), 0, 0, 0);
                Drawable icon = mContext.getResources().getDrawable(status);
                cache.mainnameView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
            else {
                Drawable icon = mContext.getResources().getDrawable(status);
                cache.availabilityView.setImageDrawable(icon);
                cache.availabilityView.setVisibility(View.VISIBLE);

                int iHyperAvailability = View.INVISIBLE;
                if( status == R.drawable.availability_contactme ) {
                    iHyperAvailability = View.VISIBLE;
                }
                cache.hyperAvailabilityView.setVisibility( iHyperAvailability );
            }
        } else {
            // No icon: with chat enabled the name is padded as if a status were present and any
            // left drawable is cleared, or the availability view is hidden. Without chat, the name
            // and message lines get the padding used for layouts without a status.
            if( AppConfig.ENABLE_CHAT ) {

                if( cache.availabilityView == null ) {
                    cache.mainnameView.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.contact_list_name_padding_left_with_status_size), 0, 0, 0);
                    cache.mainnameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                else {
                    cache.availabilityView.setVisibility(View.GONE);
                    cache.hyperAvailabilityView.setVisibility( View.INVISIBLE );
                }
            } else {
                cache.mainnameView.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.contact_list_name_padding_left_without_status_size), 0, 0, 0);
                cache.messageTextView.setPadding(mContext.getResources().getDimensionPixelSize(R.dimen.contact_list_name_padding_left_without_status_size), 0, 0, 0);
            }
        }

	// In mode 1 the badge shows the times-contacted count and picks a background from
	// getBackground; for example a count of 12 gives most_4.
	if (mFilter == 1) {
			int count = cursor.getInt(ContactAccess.CONTACT_LIST_TIMES_CONTACTED);
			cache.textView.setText("" + Integer.toString(count));
			cache.textView.setBackgroundResource(getBackground(count));

        }

        // Bind photo
        bindPhotoView(cache, cursor);

        // Contact-me rows show that mode on the message line instead of an event; in modes 3 and 7
        // other rows get no event line bound at all.
        if (iAvailability == 10 )
        {
            cache.messageTextView.setTextColor(mColorContactMe);
            cache.messageTextView.setText(R.string.mode_contactme );
            cache.messageTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.icon_small_rcs,0);
            cache.messageTextView.setVisibility(View.VISIBLE);
        }
        else {
            if (mFilter != 3 && mFilter != 7) {
                bindEventTextView(cache, cursor);
            }
        }
    }

    /**
    * Changes the cursor and updates the alphabet indexer.
    * 
    * @param cursor The cursor
    */
    @Override
    public void changeCursor(Cursor cursor) {
        // Any filter text is cleared, and a null cursor also cancels a pending delayed refresh
        // before the base class swaps the cursor. The indexer is updated afterwards so it points
        // at the new cursor.
        mTextFilter = null;

        if (cursor == null) // cancel any pending delayed refresh
        {
            clearDelayedRunner();
        }

        super.changeCursor(cursor);
        updateIndexer(cursor);
    }

    private void updateIndexer(Cursor a_Cursor) {
        if (mIndexer == null) {
            mIndexer = new AlphabetIndexer(a_Cursor, CONTACT_ID_COLUMN_INDEX, mAlphabet);
        } else {
            mIndexer.setCursor(a_Cursor);
        }
    }

    public Object[] getSections() {
        return mAlphabet;
    }

    /**
     * Builds the indexer lazily from the current cursor if needed and returns 0 when there is no
     * cursor; getSectionForPosition follows the same rule.
     */
    public int getPositionForSection(int section) {
        if (mIndexer == null) {
            Cursor cursor = getCursor();

            if (cursor == null) {
                return 0;
            }

            mIndexer = new AlphabetIndexer(cursor, CONTACT_ID_COLUMN_INDEX, mAlphabet);
        }

        return mIndexer.indexOf(section);
    }

    public int getSectionForPosition(int position) {
        if (mIndexer == null) {
            Cursor cursor = getCursor();

            if (cursor == null) {
                return 0;
            }

            mIndexer = new AlphabetIndexer(cursor, CONTACT_ID_COLUMN_INDEX, mAlphabet);
        }

        return mIndexer.sectionOf(position);
    }

    /**
     * Replaces the base class's requery on cursor change. When an observer is set, a DelayedRunner
     * created once with a 7000 delay argument is run, and its task passes the current filter text
     * to the observer. With no observer, a change does nothing.
     */
    @Override
    protected void onContentChanged() {
        if (mAdapterContentObserver != null) {
            if (mDelayedRunner == null) {
                mDelayedRunner = new DelayedRunner(new Handler(), 7000, new Runnable() {

                    public void run() {
                        mAdapterContentObserver.onAdapterContentChanged(mTextFilter);
                    }
                });
            }

            mDelayedRunner.run();
        }
    }

    public void showKeyBoard(Context a_Context, View a_View) {
        InputMethodManager imm = (InputMethodManager) a_Context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(a_View, 0);
    }

    public void setSearchEditTextParameters(TextView a_EditText) {
        // filter-style text input, without extract UI
        a_EditText.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER);

        a_EditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    }

    /**
     * Called by ContactMapInfo when availability data changes; it goes through the same delayed
     * path as a cursor change.
     */
    public void onAdapterContentChanged() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onAdapterContentChanged");
        }
        onContentChanged();
    }

    @Override
    public void registerContactMapInfoObserver() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "registerContactMapInfoObserver");
        }
        if (mContactAvailabilityMap != null) {
            mContactAvailabilityMap.registerContentObserver();
        }
    }

    /**
     * Stops the event observer that init registered; called when the screen owning the adapter is
     * destroyed.
     */
    public void unregisterEventObserver() {
        mContext.getContentResolver().unregisterContentObserver(mContentObserver);
    }

    @Override
    public void unregisterContactMapInfoObserver() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "unregisterContentObserver");
        }
        if (mContactAvailabilityMap != null) {
            mContactAvailabilityMap.unregisterContentObserver();
        }
    }

    /**
     * A cache of the widgets in a contact item, to enable smoother scrolling.
     */
    public static final class ContactListItemCache {
        public TextView mainnameView;
        public TextView messageTextView;
        public TextView textView;
        public ImageView photoView;
        public ImageView iconView;
        public ImageView availabilityView;
        public View hyperAvailabilityView;
        /**
         * Reused across binds so the plain-name path copies characters without creating a String.
         */
        public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
        public CacheContactInfo contactInfos;
        public boolean isChecked;

        public boolean hasPhoneNumber;
        public boolean detailsRead;

        /**
         * Infos about one Contact of the adapter
         * 
         */
        public static final class CacheContactInfo {
            public long contactId;
            public long photoId;
            public String profileId;
            public Uri contactUri;
        }
    }

    public interface AdapterContentObserver {
         void onAdapterContentChanged(CharSequence textFilter);
    }

    /**
     * Picks a badge background by count band: above 25 gives most_1, then above 20, 15, 10 and 5
     * give most_2 to most_5, and 5 or less gives most_6. For example 21 gives most_2 and exactly 5
     * gives most_6.
     */
    private static int getBackground(int a_Count) {
        return ((a_Count > 25) ? R.drawable.most_1 : (a_Count > 20) ? R.drawable.most_2 : (a_Count > 15) ? R.drawable.most_3 :
            (a_Count > 10) ? R.drawable.most_4 : (a_Count > 5) ? R.drawable.most_5 : R.drawable.most_6);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * A fling shuts down both fetch pools and drops their queued result messages, leaving the
     * waiting views recorded. Any other state submits a fetch for every recorded view; results
     * then remove those views from the sets.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
        // pending fetches are dropped while flinging and resumed otherwise
        if (scrollState == OnScrollListener.SCROLL_STATE_FLING) {
            clearImageFetching();
            clearEventFetching();
        } else {
            processMissingImageItems();
            processMissingEventItems();
        }
    }

    @SuppressWarnings("synthetic-access")
    protected void sendFetchImageMessage(ImageView iv) {
        CacheContactInfo cci = (CacheContactInfo) iv.getTag();
        if(cci == null || cci.photoId == 0) {
            return;
        }
        
        mImageFetcher = new ImageDbFetcher(cci, iv);
        synchronized (this) {
            if (sImageFetchThreadPool == null) {
                sImageFetchThreadPool = Executors.newFixedThreadPool(3);
            }

            sImageFetchThreadPool.execute(mImageFetcher);
        }
    }

    @SuppressWarnings("synthetic-access")
    private class ImageDbFetcher implements Runnable {
        private CacheContactInfo mInfo;
        private ImageView mImageView;

        public ImageDbFetcher(CacheContactInfo cci, ImageView iv) {
            mInfo = cci;
            mImageView = iv;
        }

        /**
         * Runs on a pool thread. Out-of-memory while decoding leaves the bitmap null, and the null
         * is cached too. When the handler reads a reference that holds no bitmap, it marks the
         * photo id as having none, which stops further fetches for it.
         */
        public void run() {
            Bitmap b=null;
            try {

                b = ContactPhotoTools.getContactPhotoAsBitmapFromPhotoId(mContactAccess, mInfo.photoId,null);
            } catch (OutOfMemoryError e) {
                Log.w("PHONEBOOK", TAG+" OutOfMemoryError => so we don't load the photo yet");
            }

            mBitmapCache.put(mInfo.photoId, new SoftReference<Bitmap>(b));
            Message msg = new Message();
            msg.what = FETCH_IMAGE_MSG;
            msg.obj = mImageView;
            mFetchHandler.sendMessage(msg);
        }
    }

    /**
     * Clear the photo cache
     */
    public void clearPhotoCache() {
        // Both the cache and the no-photo marks are cleared, so the next bind of each row fetches
        // its photo again.
        if (mBitmapCache != null) {
            mBitmapCache.clear();
            mNoPhotoPresent.clear();
        }
    }

    public void clearImageFetching() {

        // shutdownNow interrupts running fetchers and drops queued ones. The pool is set to null
        // so the next fetch builds a new one, and the handler then discards result messages
        // already posted.
        synchronized (this) {
            if (sImageFetchThreadPool != null) {
                sImageFetchThreadPool.shutdownNow();
                sImageFetchThreadPool = null;
            }
        }

        mFetchHandler.clearImageFecthing();
    }

    public void clearDelayedRunner() {

        if (mDelayedRunner != null) {
            mDelayedRunner.cancel();
        }
    }

    @SuppressWarnings("synthetic-access")
    private class FetchHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case FETCH_IMAGE_MSG:
                    ImageView iv = (ImageView) msg.obj;
                    if (iv == null) {
                        break;
                    }
                    CacheContactInfo cci = (CacheContactInfo) iv.getTag();
                    if (cci == null) {
                        break;
                    }
                    long photoId = cci.photoId;
                    if (photoId == 0) {
                        break;
                    }
                    SoftReference<Bitmap> sRef = mBitmapCache.get(photoId);
                    if (sRef != null) {
                        Bitmap b = sRef.get();
                        mItemsMissingImages.remove(iv);
                        // An empty reference means either the fetch found nothing or the bitmap
                        // was collected; both cases mark the photo id so later binds show the
                        // default avatar without fetching.
                        if (b == null) {
                            mBitmapCache.remove(photoId);
                            mNoPhotoPresent.put((int)photoId, true);
                            break;
                        }

                        synchronized (iv) {
                            CacheContactInfo currentInfo = (CacheContactInfo) iv.getTag();

                            if (currentInfo.photoId == photoId) {
                                iv.setImageBitmap(b);
                            }
                        }
                    }
                    break;
                case FETCH_EVENT_MSG:
                    TextView tv = (TextView) msg.obj;
                    if (tv == null) {
                        break;
                    }
                    CacheContactInfo ccievent = (CacheContactInfo) tv.getTag();
                    if (ccievent == null) {
                        break;
                    }
                    long contactId = ccievent.contactId;
                    if (contactId == 0) {
                        break;
                    }
                    SoftReference<TEvent> rRef = mEventCache.get(contactId);
                    if (rRef != null) {
                        TEvent event = rRef.get();
                        mItemsMissingEvents.remove(tv);
                        // Same handling for events: an empty reference marks the contact as having
                        // no event, so bindEventTextView can hide the line without fetching.
                        if (event == null) {
                            mEventCache.remove(contactId);
                            mNoEventPresent.put((int)contactId, true); 
                            break;
                        }

                        synchronized (tv) {
                            CacheContactInfo currentInfo = (CacheContactInfo) tv.getTag();

                            if (currentInfo.contactId == contactId) {
                                showEvent(tv,event);
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Removes only messages still queued; a fetcher that is running may post afterwards.
         */
        public void clearImageFecthing() {
            removeMessages(FETCH_IMAGE_MSG);
        }

        public void clearEventFecthing() {
            removeMessages(FETCH_EVENT_MSG);
        }
    }

    private void processMissingImageItems() {
        Iterator<ImageView> iter = mItemsMissingImages.iterator();
        ImageView imageview = null;
        while (iter.hasNext()) {
            imageview = iter.next();
            sendFetchImageMessage(imageview);
        }
    }

    /**
     * Looks for the typed key sets as consecutive characters from index, case-insensitively, and
     * highlights the first match. In name mode a failed try moves to the start of the next word.
     * For example, keys "52" give [{j,k,l},{a,b,c}] and "John Karl" fails at 'o', then matches
     * "Ka" at 5 to 7. In numeric mode only the given index is tried, and spaces, dashes, dots and
     * parentheses are skipped: keys "01" on "Home 0-1" from 5 highlight "0-1".
     */
    protected SpannableString highlightMatching(String a_String, int index, boolean a_Numeric) {
        SpannableString returnString;

        if(TextUtils.isEmpty(a_String)){
            a_String = "";
        }
        returnString = new SpannableString(a_String);
        boolean firstIteration = true;
        int nextSpace = -1;
        int strLength = a_String.length();

        int matchingNb = mMatchingCharacters.size();
        // Nothing is highlighted with no typed keys or with a string shorter than the key count.
        if (matchingNb != 0 && a_String.length() >= matchingNb) {
            while (firstIteration || nextSpace >= 0) {
                if (firstIteration) {
                    firstIteration = false;
                }
                else {
                    index = nextSpace + 1;
                }
                if (strLength < index + matchingNb) {
                    return returnString;
                }
                int j = -1;
                int match = -1;
                boolean atLeastOneIsGood = false;
                char currentCar;

                // Checks one key set per step and stops at the first set that has no match; match
                // may run ahead of j when numeric mode skips separators.
                while (j + 1 < matchingNb && (j < 0 || atLeastOneIsGood)) {
                    match++;
                    j++;

                    if (strLength < index + match + 1) {
                        return returnString;
                    }
                    /*
                     * First step, we test all the characters with the matching
                     * table The user can post character in the table How they
                     * are in the table There are like that : {'i','j'} 2
                     * characters => 'i' or 'j' in the string to match
                     * {'a','b','c'} 3 characters => 'a' or 'b' or 'c' in the
                     * string to match
                     */

                    char[] matchingCharacterTable = mMatchingCharacters.get(j);

                    currentCar = a_String.charAt(index + match);

                    /*
                     * Special case for the phone numbers We jump the space and
                     * some chars
                     */

                    if (a_Numeric) {
                        while (currentCar == ' '
                            || currentCar == '-'
                            || currentCar == '.'
                            || currentCar == '('
                            || currentCar == ')') {
                            match++;

                            if (strLength < index + match + 1) {
                                return returnString;
                            }

                            currentCar = a_String.charAt(index + match);
                        }
                    }

                    atLeastOneIsGood = false;
                    int i = 0;
                    while (i < matchingCharacterTable.length && !atLeastOneIsGood) {
                        if (Character.toLowerCase(a_String.charAt(index + match)) == matchingCharacterTable[i]) {
                            atLeastOneIsGood = true;
                        }
                        else {
                            i++;
                        }
                    }
                }
                // Success needs every key set matched, with the last one good; the span covers
                // from the start index through the last matched character, separators included.
                if (j + 1 == matchingNb && atLeastOneIsGood) {
                    /*
                     * If it's good, we highlight the string and finish the
                     * method
                     */
                    returnString.setSpan(mMatchingBackgroundSpan, index, index + match + 1, 0);
                    return returnString;
                }
                else if (!a_Numeric) {
                    nextSpace = a_String.indexOf(' ', index);
                }
            }
        }
        return returnString;
    }

    @SuppressWarnings("synthetic-access")
    private void processMissingEventItems() {
        Iterator<TextView> iter = mItemsMissingEvents.iterator();
        TextView tv = null;
        while (iter.hasNext()) {
            tv = iter.next();
            sendFetchEventMessage(tv);
        }
    }

    @SuppressWarnings("synthetic-access")
    protected void sendFetchEventMessage(TextView tv) {
        CacheContactInfo cci = (CacheContactInfo) tv.getTag();
        if(cci == null) {
            return;
        }
        
        mEventFetcher = new EventDbFetcher(cci.contactId, tv);
        synchronized (this) {
            if (sEventFetchThreadPool == null) {
                sEventFetchThreadPool = Executors.newFixedThreadPool(3);
            }

            sEventFetchThreadPool.execute(mEventFetcher);
        }
    }

    @SuppressWarnings("synthetic-access")
    private class EventDbFetcher implements Runnable {
        private long mContactId;
        private TextView mTextView;

        public EventDbFetcher(long contactId,TextView textView) {
            mContactId = contactId;
            mTextView = textView;
        }

        /**
         * Runs on a pool thread and caches the result even when it is null, which the handler
         * turns into a no-event mark for the contact.
         */
        public void run() {
            TEvent event = null;
            
            event = retrieveTopEvent(mContactId);
            mEventCache.put(mContactId, new SoftReference<TEvent>(event));
            
            Message msg = new Message();
            msg.what = FETCH_EVENT_MSG;
            msg.obj = mTextView;
            mFetchHandler.sendMessage(msg);
        }
    }  
        
     /**
      * Runs two queries on the event provider: first the contact's type 10 rows, which showEvent
      * renders as a birthday, then types 100 and 9 sorted by "_begin desc" so the first row is the
      * latest. Each cursor is closed in a finally block, so it is closed even on an early return.
      * Returns null when neither query finds a row.
      */
     protected TEvent retrieveTopEvent(long contactId) {
        // a birthday event first, otherwise the latest call or social network event
        StringBuilder selectionBuilder = new StringBuilder().append("_contactid=").append(contactId).append(" and _type = 10");
 
        Cursor queryBirthday = mContext.getContentResolver().query(Event.CONTENT_URI, TEvent.PROJECTION_ALL, selectionBuilder.toString(), null, null);
 
        try {
            if (queryBirthday.moveToFirst()) {
                TEvent event = new TEvent();
                event.load(queryBirthday);
                return event;
            }
        } finally {
			queryBirthday.close();
        }
        selectionBuilder = new StringBuilder().append("_contactid=").append(contactId).append(" and _type in (100,9)");
 
        Cursor queryLastEvent = mContext.getContentResolver().query(Event.CONTENT_URI, TEvent.PROJECTION_ALL, selectionBuilder.toString(), null, "_begin desc");
 
        try {
            if (queryLastEvent.moveToFirst()) {
                TEvent event = new TEvent();
                event.load(queryLastEvent);
                return event;
            }
            return null;
        } finally {
            queryLastEvent.close();
        }
    }   

    @SuppressWarnings("synthetic-access")
    protected void bindPhotoView(ContactListItemCache cache, Cursor a_Cursor) {
        long photoId = 0;
        if (!a_Cursor.isNull(ContactAccess.CONTACT_LIST_COLUMN_PHOTO_ID)) {
            photoId = a_Cursor.getLong(ContactAccess.CONTACT_LIST_COLUMN_PHOTO_ID);
        }

        ImageView photoView = cache.photoView;
        cache.photoView.setVisibility(View.VISIBLE);
        cache.contactInfos.photoId = photoId;
        photoView.setTag(cache.contactInfos);

        // A cached bitmap is shown at once. Otherwise the default avatar stays until the fetch
        // result arrives, and the view is recorded so it is fetched when a fling ends, if not
        // started now.
        if (photoId != 0 && !mNoPhotoPresent.get((int)photoId)) {
            SoftReference<Bitmap> sRef = null;
            Bitmap b = null;
            sRef = mBitmapCache.get(photoId);
            if (sRef != null) {
				b = sRef.get();
				if (b == null) {
					mBitmapCache.remove(photoId);
				}
            }
            if (b != null) {
                photoView.setImageBitmap(b);
            } else {
                photoView.setImageResource(R.drawable.avatar_default_man_60);

                mItemsMissingImages.add(photoView);
                // Queue up the fetching of the icon that we need, if necessary
                if (mScrollState != OnScrollListener.SCROLL_STATE_FLING) {
                    sendFetchImageMessage(photoView);
                }
            }
        } else {
            photoView.setImageResource(R.drawable.avatar_default_man_60);
        }
    }

    /**
     * A phone number, when the cursor carries one and it is neither empty nor the text "null", is
     * shown as its label plus the number, with matching from just after the label. The event
     * lookup then follows.
     */
    protected void bindEventTextView(ContactListItemCache cache, Cursor a_Cursor) {
        long contactId = cache.contactInfos.contactId;

        final TextView textView = cache.messageTextView;

        boolean numberDisplayed = false;

        if( mContactAccess.isPhoneAvailableInQueries() )
        {
            String number = a_Cursor.getString(ContactAccess.CONTACT_LIST_COLUMN_NUMBER);
            

            if (!"null".equals(number) && number != null && number.length() > 0)
            {
                numberDisplayed = true;
    
                int type = a_Cursor.getInt(ContactAccess.CONTACT_LIST_COLUMN_TYPE);
                String label = a_Cursor.getString(ContactAccess.CONTACT_LIST_COLUMN_LABEL);
    
                String phoneLabel = mContactAccess.getDisplayLabel(ContactAccess.KIND_PHONE, type, label);
                
                SpannableString phoneNumberView = highlightMatching(new StringBuilder().append(phoneLabel).append(' ').append(number).toString(), phoneLabel.length()+1, true);
    
                cache.messageTextView.setText(phoneNumberView);
                cache.messageTextView.setTextColor(mContext.getResources().getColorStateList(R.color.list_item_message_text_color));
                cache.messageTextView.setVisibility(View.VISIBLE);
            }
        }

        textView.setTag(cache.contactInfos);
        TEvent event = null;
        SoftReference<TEvent> rRef = null;
        event = null;
        rRef = mEventCache.get(contactId);
        if (rRef != null) {
			event = rRef.get();
			if (event == null) {
				mEventCache.remove(contactId);
			}
		}
        // With a known absence of events and no number the line is hidden. A cached event replaces
        // whatever is shown, the number included. Otherwise the line stays as set, or hidden if no
        // number was shown, and a fetch is recorded and started unless flinging.
        if( mNoEventPresent.get((int)contactId) && !numberDisplayed ) {
            textView.setVisibility(View.INVISIBLE);
        
        }
        else if (event != null) {
            showEvent( textView, event);
        } else {
            if( !numberDisplayed ){
                textView.setVisibility(View.INVISIBLE);
            }

            mItemsMissingEvents.add(textView);
            // Queue up the fetching of the event that we need, if necessary
            if (mScrollState != OnScrollListener.SCROLL_STATE_FLING) {
                sendFetchEventMessage(textView);
            }
        }
    }

	/**
	 * Renders by event type: 9 shows the event data with the icon of the social network given by
	 * iService, 10 the birthday text and icon, 100 a missed-call text for status 3 or a last-call
	 * text otherwise, both with a formatted date, and 11 the contact-me text. Any other type
	 * leaves the view as it was.
	 */
	public void showEvent(TextView textView, TEvent typeAndStatus) {
        SocialNetworkType type;
		switch (typeAndStatus.Type) {
		case 9:
			textView.setText(typeAndStatus.Data);
			textView.setTextColor(mColorSn);
            type = SocialNetworkType.fromId( typeAndStatus.iService );
			textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, type.getResource().mDrawableResourceIdSmall, 0);
			textView.setVisibility(View.VISIBLE);
			return;
		case 10:
			textView.setText(R.string.birthday_today);
			textView.setTextColor(mColorBirthday);
			textView.setCompoundDrawablesWithIntrinsicBounds(null, null, mContext.getResources().getDrawable(R.drawable.icon_small_birthday), null);
			textView.setVisibility(View.VISIBLE);
			return;
		case 100:
            switch (typeAndStatus.Status) {
                case 3:
                    textView.setTextColor(mColorNormal);
                    textView.setText( mContext.getString(R.string.contact_missed_call ) + " " + DateTools.formatTodayYesterdayDateTime(mContext, typeAndStatus.Begin));
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    break;
                default:
                    textView.setTextColor(mColorNormal);
                    textView.setText( mContext.getString(R.string.contact_last_call ) + DateTools.formatTodayYesterdayDateTime(mContext, typeAndStatus.Begin));
                    textView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    break;
            }
            textView.setVisibility(View.VISIBLE);
			return;
            case 11:
                textView.setTextColor(mColorContactMe);
                textView.setText(R.string.mode_contactme );
                textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,R.drawable.icon_small_rcs,0);
                textView.setVisibility(View.VISIBLE);  
                return;      
            }
	}
	/**
	 * Also clears the no-event marks, so every row fetches its event again; the event observer
	 * calls this on each change.
	 */
	public void clearEventCache() {
        if (mEventCache != null) {
            mEventCache.clear();
            mNoEventPresent.clear();
        }
	}

	/**
	 * Mirrors clearImageFetching for events: the shared pool is shut down and nulled, then queued
	 * event results are dropped.
	 */
	public void clearEventFetching() {
		synchronized (this) {
			if (sEventFetchThreadPool != null) {
				sEventFetchThreadPool.shutdownNow();
				sEventFetchThreadPool = null;
			}
		}
		mFetchHandler.clearEventFecthing();
	}
}
