/*
 * Binds a contact cursor to list rows, using column 0 as the id, column 1 as the name (also used
 * for the AlphabetIndexer fast-scroll sections), column 2 as a favorite flag and an optional
 * column 4 as a phone number. Photos and main phone numbers load lazily: bindView shows cached
 * values or a default avatar and queues a CallerInfoQuery, and a low-priority thread in run drains
 * the queue, fills the caches and posts REDRAW once the queue is empty. In photo mode the first
 * bind registers a pre-draw listener, which starts that thread one second after the next draw.
 * stopRequestProcessing ends the thread and clears the caches. Every cache is keyed by the contact
 * Uri's hashCode; mPhotoCache's monitor guards the photo, number and request maps, and
 * mNoPhotoPresent's monitor guards the two absence maps.
 */
package com.dalvato.contactui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccess.ContactField;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contactui.ContactListItemCache.CallerInfoQuery;
import com.dalvato.phonebook2.R;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

/**
 * List adapter
 */
public class ContactListAdapter extends CursorAdapter implements
		SectionIndexer, Runnable, ViewTreeObserver.OnPreDrawListener {

	private static final String TAG = "ContactListAdapter - ";

	/**
	 * START_THREAD launches the loader thread, and REDRAW makes the list rebind its rows. Both run
	 * on mHandler's thread.
	 */
	private static final int START_THREAD = 2;
	protected static final int REDRAW = 1;

	protected int mLayout;
	// view to inflate
	protected LayoutInflater mInflater;
	protected Activity mActivity;

	protected Context mContext;
	protected Handler mActivityHandler;
	protected AlphabetIndexer mAlphaIndexer;
	// caller info query queue
	protected LinkedList<CallerInfoQuery> mRequests;
	// cache of photo
	protected SparseArray<SoftReference<Bitmap>> mPhotoCache = null;
	/**
	 * Main phone number per contact, filled either from cursor column 4 in bindView or by the
	 * loader thread. A number already here makes queryContactInfo skip its own lookup.
	 */
	protected SparseArray<String> mPhoneNumberCache = null;

	protected CharSequence mUnknownNameText;

	protected boolean mDisplayPhoto;
	/**
	 * Set by bindView when it registers the pre-draw listener and consumed by onPreDraw, so the
	 * thread start is scheduled only once.
	 */
	protected boolean mFirst;
	/**
	 * Volatile so that the loader thread sees a stop request written from another thread at its
	 * next loop check.
	 */
	protected volatile boolean mDone;
	protected int mRefresh;
	/**
	 * Record contacts for which a lookup found nothing, so their photo or number is not requested
	 * again until the caches are cleared.
	 */
	protected SparseBooleanArray mNoPhotoPresent;
	protected SparseBooleanArray mNoPhoneNumberPresent;
	/**
	 * Marks contacts whose request is queued or running, so rebinding the same row does not queue
	 * a duplicate. run removes the mark when the request finishes.
	 */
	protected SparseBooleanArray mRequestMap;
	/**
	 * Non-null once the adapter has registered itself, which stops bindView from registering
	 * again.
	 */
	public ViewTreeObserver.OnPreDrawListener mPreDrawListener;

	// drop down view
	private int mDropDownLayout;

	protected ContactAccess mContactAccess;
	
	/**
	 * Starts true, so isEmpty reports false before any data has arrived.
	 */
	private boolean mLoading = true;

	// handler
	protected final Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler binds to the Looper of the thread that creates the adapter.
			// Messages posted by the loader thread therefore run notifyDataSetChanged on that
			// thread.
			switch (msg.what) {
			case START_THREAD: {
				startRequestProcessing();
				break;
			}

			case REDRAW: {
				notifyDataSetChanged();
				break;
			}
			}
		}
	};

	public ContactListAdapter() {
		super(null, null);
	}

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            parent activity
	 * @param layout
	 *            display layout to use
	 * @param c
	 *            cursor pointing to the entry to display in the list
	 * @param handler
	 *            handler
	 * @param displayPhoto
	 *            should a photo or default image be display
	 */
	public ContactListAdapter(Activity activity, int layout, Cursor c,
			Handler handler, boolean displayPhoto) {
		
		super(activity, c, true);
		mActivity = activity;
		mActivityHandler = handler;
		// Without a cursor, the indexer is built later by updateIndexer or by the SectionIndexer
		// methods.
		if (c != null) {
			mAlphaIndexer = new AlphabetIndexer(c, 1, mActivity.getResources()
					.getString(R.string.alphabet));
		}
		mDisplayPhoto = displayPhoto;
		// The request queue exists only in photo mode. bindView tests mRequests != null
		// to decide whether to load photos.
		if (displayPhoto) {
			mRequests = new LinkedList<CallerInfoQuery>();
		}
		// These caches exist in both modes, because bindView caches phone numbers even when photos
		// are off.
		mPhotoCache = new SparseArray<SoftReference<Bitmap>>();
		mNoPhotoPresent = new SparseBooleanArray();
		mPhoneNumberCache = new SparseArray<String>();
		mNoPhoneNumberPresent = new SparseBooleanArray();
		mRequestMap = new SparseBooleanArray();

		// Drop-down rows use the same layout until setDropDownViewResource replaces it.
		mDropDownLayout = mLayout = layout;
		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mUnknownNameText = activity.getText(android.R.string.unknownName);
		mContext = activity;
		mContactAccess = ContactAccessFactory.create(activity);
	}

	public boolean onPreDraw() {

		// This runs before every draw, but mFirst limits it to one scheduled start. That start
		// comes one second after the first draw, and returning true lets the draw go ahead.
		if (mFirst) {
			mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
			mFirst = false;
		}
		return true;
	}

	/**
	 * Start the thread processing the queued contact info requests.
	 */
	public void startRequestProcessing() {

		// Cleared before the thread starts, so a thread started after stopRequestProcessing keeps
		// looping.
		mDone = false;

		// request in a new thread
		Thread loadingThread = new Thread(this);
		// Minimum priority lets photo and number loading yield to the UI thread.
		loadingThread.setPriority(Thread.MIN_PRIORITY);
		loadingThread.start();
	}

	/**
	 * Stop the request thread if any
	 */
	public void stopRequestProcessing() {
		// The thread sees the flag at its next loop check, which is at most about one second later
		// because of the bounded wait in run.
		mDone = true;
		clearCache();
	}

	/**
	 * Clear cache
	 */
	public void clearCache() {

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "clearCache");
		synchronized (mPhotoCache) {
			mPhotoCache.clear();
			mPhoneNumberCache.clear();
			mRequestMap.clear();
		}

		synchronized (mNoPhotoPresent) {
			mNoPhotoPresent.clear();
			mNoPhoneNumberPresent.clear();
		}

	}

	public void clearCache(Uri oContactUri) {

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "clearCache for :" + oContactUri);
		// This must be the same contact-based Uri that bindView builds, because every cache uses
		// its hashCode as the key.
		int key = oContactUri.hashCode();
		synchronized (mPhotoCache) {
			mPhotoCache.delete(key);
			mPhoneNumberCache.delete(key);
			mRequestMap.delete(key);
		}

		synchronized (mNoPhotoPresent) {
			mNoPhotoPresent.delete(key);
			mNoPhoneNumberPresent.delete(key);
		}

	}

	/**
	 * Enqueue a new Photo request
	 */
	protected CallerInfoQuery enqueueRequest(ContactListItemCache itemCache) {

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "enqueueRequest, itemId = "
					+ itemCache.ContactId);

		// notifyAll wakes the loader thread if it is blocked in mRequests.wait in run.
		CallerInfoQuery ci = new CallerInfoQuery();
		ci.Uri = itemCache.ContactUri;
		ci.ContactId = itemCache.ContactId;
		synchronized (mRequests) {
			mRequests.add(ci);
			mRequests.notifyAll();
		}
		return ci;

	}

	/*
	 * Receive the queried data for the contact and update the cache of related
	 * views (photo, label etc...)
	 */
	protected boolean queryContactInfo(CallerInfoQuery ci) {

		// Becomes true only when a new photo or number is cached, which is what triggers a later
		// REDRAW.
		boolean redraw = false;

		Bitmap oPhoto = null;
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "queryContactInfo, Id = " + ci.ContactId);

		String ui_phoneNumber = null;

		ContactHandle oContactHandle = ContactAccessFactory.create(mContext, ci.ContactId);

		try {
			ContactAccess oContactAccess = ContactAccessFactory.create(mContext);
			if (oContactAccess != null)
				oPhoto = oContactAccess.getPhoto(oContactHandle);
			if (oPhoto != null) {
				synchronized (mPhotoCache) {
					mPhotoCache.put(ci.Uri.hashCode(), new SoftReference<Bitmap>(
							oPhoto));
				}
				redraw = true;
			} else {
				// Recording the absence stops bindView from queuing this contact again.
				synchronized (mNoPhotoPresent) {
					mNoPhotoPresent.put(ci.Uri.hashCode(), true);
				}
			}

			// The number lookup is skipped when a number is already cached or already known to be
			// absent.
			boolean needNumber;
			synchronized (mPhotoCache) {
				needNumber = mPhoneNumberCache.get(ci.Uri.hashCode()) == null;
			}
			synchronized (mNoPhotoPresent) {
				needNumber = needNumber
						&& mNoPhoneNumberPresent.get(ci.Uri.hashCode()) == false;
			}
			if (needNumber) {
				ContactField myField = mContactAccess.getMainPhone(oContactHandle);
				if (myField != null)
					ui_phoneNumber = myField.Data1;
				if (ui_phoneNumber != null && ui_phoneNumber.length() != 0) {
					synchronized (mPhotoCache) {
						mPhoneNumberCache.put(ci.Uri.hashCode(), ui_phoneNumber);
					}
					redraw = true;
				} else {
					synchronized (mNoPhotoPresent) {
						mNoPhoneNumberPresent.put(ci.Uri.hashCode(), true);
					}
				}
			}
		} catch (OutOfMemoryError ooe) {
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK",
						TAG + "queryContactInfo, OutOfMemoryError  ( Id = "
								+ ci.ContactId + " )");
		}
		return redraw;
	}

	/*
	 * Handle the work to be done in a thread
	 * 
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {

		boolean redraw = false;
		while (!mDone) {

			CallerInfoQuery ciq = null;
			synchronized (mRequests) {
				// Check if there are any other requests pending.
				if (!mRequests.isEmpty()) {
					ciq = mRequests.removeFirst();
				} else {
					// REDRAW is posted only when the queue is empty, so a burst of results causes
					// a single refresh. For example, with 10 queued requests of which 6 find a
					// photo, one REDRAW follows the tenth request.
					if (redraw) {
						if (AppConfig.DEBUG)
							Log.d("PHONEBOOK", TAG
									+ "queryContactInfo, redraw");
						mHandler.sendEmptyMessage(REDRAW);
						redraw = false;
					}
					try {
						/* Wait for any new request */
						mRequests.wait(1000);
					} catch (InterruptedException ie) {
						// Ignore and continue processing requests
					}
				}
			}
			if (ciq != null) {
				boolean updated = queryContactInfo(ciq);
				synchronized (mPhotoCache) {
					// Removing the mark lets a later bind queue this contact again, for example
					// after the soft reference to its bitmap has been cleared.
					mRequestMap.delete(ciq.Uri.hashCode());
				}
				// keep a pending redraw until the queue is empty
				if (updated) {
					redraw = true;
				}
			}
		}
	}

	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {

		return mInflater.inflate(mDropDownLayout, parent, false);
	}

	public void setDropDownViewResource(int resource) {
		this.mDropDownLayout = resource;
	}
	
	public void setLoading(boolean loading) {
		mLoading = loading;
	}
	
	public boolean isLoading() {
		return mLoading;
	}
	
	@Override
	public boolean isEmpty() {
		// While loading, the adapter reports not-empty so that the list does not show its empty
		// view too early.
		return mLoading ? false : super.isEmpty();
	}

	/**
	 * Creates a new view for a new entry
	 * 
	 * @param context
	 *            context of the application
	 * @param cursor
	 *            cursor pointing to the information associated with the entry
	 * @param parent
	 *            parent view
	 * @return a new view
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		// The looked-up child views are stored in the row's tag, so bindView avoids calling
		// findViewById for each row.
		View view = mInflater.inflate(mLayout, parent, false);

		// Cache some parts of the view
		ContactListItemCache cache = new ContactListItemCache();
		cache.photoView = (ImageView) view.findViewById(R.id.photo);
		cache.nameView = (TextView) view.findViewById(R.id.name);

		cache.labelView = (TextView) view.findViewById(R.id.message_text);
		cache.favoriteView = (ImageView) view.findViewById(R.id.contact_favorite);
		view.setTag(cache);

		return view;
	}

	/**
	 * Displays the entry in a list
	 * 
	 * @param view
	 *            view to display
	 * @param context
	 *            context of the application
	 * @param cursor
	 *            cursor pointing to the information associated with the entry
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		// Rows always come from newView, so the tag is always a ContactListItemCache.
		ContactListItemCache cache = (ContactListItemCache) view.getTag();

		// Name column
		cursor.copyStringToBuffer(1, cache.nameBuffer);
		// A zero-length name falls back to the platform's unknown-name text.
		int size = cache.nameBuffer.sizeCopied;
		if (size != 0) {
			cache.nameView.setText(cache.nameBuffer.data, 0, size);
		} else {
			cache.nameView.setText(mUnknownNameText);
		}

		// Id column
		cache.ContactId = cursor.getLong(0);
		// This Uri's hashCode is the key for every cache lookup below.
		cache.ContactUri = ContactAccessFactory.create(null, cache.ContactId)
				.getContactBasedUri();
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "bindView, ContactId = " + cache.ContactId);

		// favorite column
		cache.IsFavorite = cursor.getLong(2) > 0;
		if (cache.favoriteView != null)
			cache.favoriteView.setVisibility(cache.IsFavorite ? View.VISIBLE
					: View.GONE);
		// label column
		String ui_phoneNumber;
		// The nested locks are always taken with mPhotoCache first. No other code in this class
		// takes them in the reverse order, so the two cannot deadlock each other.
		synchronized (mPhotoCache) {
			synchronized (mNoPhotoPresent) {
				ui_phoneNumber = mPhoneNumberCache.get(cache.ContactUri
						.hashCode());
				if (ui_phoneNumber == null
						&& !mNoPhoneNumberPresent.get(cache.ContactUri.hashCode())) {
					// check if number is include in the cursor
					if (cursor.getColumnCount() > 4) {
						ui_phoneNumber = cursor.getString(4);
						mPhoneNumberCache.put(cache.ContactUri.hashCode(),
								ui_phoneNumber);
					}
				}
			}
		}
		if (ui_phoneNumber != null && ui_phoneNumber.length() > 0) {
			cache.labelView.setText(ui_phoneNumber);
			cache.labelView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the label's space in the layout, whereas GONE would remove it.
			cache.labelView.setVisibility(View.INVISIBLE);
		}
		// mRequests is non-null only when the adapter was built with displayPhoto true.
		if (mRequests != null) {
			// Photo
			boolean loading = false;
			Bitmap oPhoto = null;
			SoftReference<Bitmap> roPhoto;
			synchronized (mPhotoCache) {
				roPhoto = mPhotoCache.get(cache.ContactUri
						.hashCode());
			}
			if (roPhoto != null) {
				oPhoto = roPhoto.get();
			}
			// A load is needed only when no bitmap is held and the contact is not already known to
			// have no photo.
			if (oPhoto == null) {
				synchronized (mNoPhotoPresent) {
					if (!mNoPhotoPresent.get(cache.ContactUri.hashCode())) {
						loading = true;
					}
				}
			}
			if (oPhoto != null) {
				cache.photoView.setImageBitmap(oPhoto);
			} else {
				// The default avatar stays until the loader caches a photo and REDRAW rebinds the
				// row.
				cache.photoView.setImageResource(R.drawable.avatar_default_man_60);
			}
			// request to load it later
			if (loading) {
				synchronized (mPhotoCache) {
					// Checking and setting the mark under one lock ensures that each contact has
					// at most one queued request at a time.
					if (!mRequestMap.get(cache.ContactUri.hashCode())) {
						mRequestMap.put(cache.ContactUri.hashCode(), true);
						cache.ci = enqueueRequest(cache);
					}
				}
			}
			// The listener is registered once, on the first bound row's ViewTreeObserver, to
			// trigger the delayed thread start.
			if (mPreDrawListener == null) {
				mFirst = true;
				mPreDrawListener = this;
				view.getViewTreeObserver().addOnPreDrawListener(this);
			}
		}
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		// The indexer is updated so that fast-scroll sections match the new cursor.
		updateIndexer(cursor);
	}

	protected void updateIndexer(Cursor oCursor) {
		if (mAlphaIndexer == null) {
			mAlphaIndexer = new AlphabetIndexer(oCursor, 1, mActivity
					.getResources().getString(R.string.alphabet));
		} else {
			mAlphaIndexer.setCursor(oCursor);
		}
	}

	public Object[] getSections() {

		// The indexer is built lazily from the current cursor. With no cursor there are no
		// sections, so null is returned.
		if (mAlphaIndexer == null) {
			Cursor cursor = getCursor();
			if (cursor == null) {
				return null;
			}
			mAlphaIndexer = new AlphabetIndexer(cursor, 1, mActivity
					.getResources().getString(R.string.alphabet));
		}
		return mAlphaIndexer.getSections();
	}

	public int getPositionForSection(int sectionIndex) {

		// With no cursor there is nothing to index, so section lookups fall back to position 0.
		if (mAlphaIndexer == null) {
			Cursor cursor = getCursor();
			if (cursor == null) {
				return 0;
			}
			mAlphaIndexer = new AlphabetIndexer(cursor, 1, mActivity
					.getResources().getString(R.string.alphabet));
		}
		return mAlphaIndexer.getPositionForSection(sectionIndex);
	}

	public int getSectionForPosition(int position) {

		// This uses the same lazy setup as getSections, so any of the three indexer methods can be
		// called first.
		if (mAlphaIndexer == null) {
			Cursor cursor = getCursor();
			if (cursor == null) {
				return 0;
			}
			mAlphaIndexer = new AlphabetIndexer(cursor, 1, mActivity
					.getResources().getString(R.string.alphabet));
		}
		return mAlphaIndexer.getSectionForPosition(position);
	}
}
