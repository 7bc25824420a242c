/*
 * Adapts a contacts cursor to list rows and also implements alphabetical fast-scroll sections,
 * built by an AlphabetIndexer over cursor column 1. bindView takes the contact id from column 3
 * and looks up the name straight away. The photo, main phone number and starred flag are fetched
 * by a low-priority worker thread that drains a request queue. Results go into sparse maps keyed
 * by the contact URI's hashCode, each guarded by one of three locks (mPhotoCache, mNoPhotoPresent,
 * mFavoris). The first bound row registers a pre-draw listener, whose first call starts the worker
 * one second later. The worker posts REDRAW through mHandler when its queue drains.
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
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook2.R;
import com.dalvato.tools.ContactPhotoTools;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

public class ContactSnListAdapter extends CursorAdapter implements SectionIndexer, Runnable, ViewTreeObserver.OnPreDrawListener 
{
	private static final String	TAG			= "ContactSnListAdapter - ";
	/**
	 * Message codes for mHandler: REDRAW refreshes the list, START_THREAD launches the worker.
	 */
	protected static final int	REDRAW		= 1;
	private static final int	START_THREAD= 2;

	protected Activity			mActivity;
	protected Handler			mActivityHandler;
	protected AlphabetIndexer	mAlphaIndexer;

	private int					mDropDownLayout;
	protected int				mLayout;
	protected LayoutInflater	mInflater;
	protected String			mUnknownNameText;
	protected Context 			mContext;
	protected ContactAccess		mContactAccess;

	public ViewTreeObserver.OnPreDrawListener					mPreDrawListener;
	protected int												mRefresh;

	/**
	 * Null when photos are disabled; bindView then skips all background lookups. The list itself
	 * is the lock and wait/notify monitor shared with run().
	 */
	protected LinkedList<ContactListItemCache.CallerInfoQuery>	mRequests;
	/**
	 * Soft references let the VM reclaim bitmaps; a cleared reference makes bindView queue the
	 * contact again.
	 */
	protected SparseArray<SoftReference<Bitmap>>					mPhotoCache	= null;	// La key est le hashCode de l'uri du contact
	protected SparseArray<String>								mPhoneNumberCache	= null;	// La key est le hashCode de l'uri du contact
	/**
	 * Holds only true entries, set by the worker when a contact is starred, and is guarded by its
	 * own monitor; neither clearCache overload touches it.
	 */
	protected SparseBooleanArray								mFavoris;
	/**
	 * Negative caches recording contacts known to have no photo or no number; both maps are
	 * guarded by the mNoPhotoPresent monitor.
	 */
	protected SparseBooleanArray								mNoPhotoPresent;
	protected SparseBooleanArray								mNoPhoneNumberPresent;
	/**
	 * Marks URIs already queued or being processed, guarded by the mPhotoCache monitor, so
	 * repeated binds of one row enqueue it only once.
	 */
	protected SparseBooleanArray								mRequestMap;
	/**
	 * Read by the worker loop on every pass; volatile so a stop from the UI thread is seen.
	 */
	protected volatile boolean									mDone;
	/**
	 * Set when bindView registers the pre-draw listener and consumed by the first onPreDraw so the
	 * worker starts once per registration.
	 */
	protected boolean											mFirst;
	protected boolean 											mDisplayPhoto;
	
	public ContactSnListAdapter() {
		super(null, null);
	}
	
	
	/**
	 * autoRequery is true; column 1 is the sort/index column for the AlphabetIndexer.
	 */
	public ContactSnListAdapter(Activity activity, int layout, Cursor c, Handler handler, boolean dispayPhoto) {
		super(activity, c, true);

		mActivity = activity;
		mActivityHandler = handler;
		if (c != null) {
			// With a null cursor the indexer is created later by updateIndexer or the section
			// methods.
			mAlphaIndexer = new AlphabetIndexer(c, 1, mActivity.getResources().getString(R.string.alphabet));
		}

		mDisplayPhoto = dispayPhoto;
		// The request queue exists only when photos are displayed.
		if (mDisplayPhoto) {
			mRequests = new LinkedList<ContactListItemCache.CallerInfoQuery>();
		}
		mPhotoCache = new SparseArray<SoftReference<Bitmap>>();
		mNoPhotoPresent = new SparseBooleanArray();
		mFavoris = new SparseBooleanArray();
		mPhoneNumberCache = new SparseArray<String>();
		mNoPhoneNumberPresent = new SparseBooleanArray();
		mRequestMap = new SparseBooleanArray();
		
		// override default dropdown layout
		mDropDownLayout = mLayout = layout;
		mInflater = (LayoutInflater)activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		mUnknownNameText = activity.getString(android.R.string.unknownName);
		mContext = activity;
		
		mContactAccess = ContactAccessFactory.create(activity);
	}

	/**
	 * Returning true lets every draw proceed; later calls do nothing until mFirst is set again.
	 */
	@Override
	public boolean onPreDraw() 
	{
		if (mFirst) {
			mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
			mFirst = false;
		}
				
		return true;
	}
	
	/**
	 * Each call creates a new worker thread, and all workers consume the same mRequests queue.
	 */
	public void startRequestProcessing() 
	{
		mDone = false;
		Thread callerIdThread = new Thread(this);
		callerIdThread.setPriority(Thread.MIN_PRIORITY);
		callerIdThread.start();
	}

	/**
	 * The worker exits at its next loop check, at most about one second later because of its timed
	 * wait; queued requests stay in mRequests.
	 */
	public void stopRequestProcessing() 
	{
		mDone = true;
		clearCache();
	}

	/**
	 * Takes the mPhotoCache lock and then the mNoPhotoPresent lock in sequence, never nested, so
	 * each map is cleared under the monitor that guards it.
	 */
	public void clearCache() 
	{
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "clearCache");
		}
		
		synchronized (mPhotoCache) 
		{
			mPhotoCache.clear();
			mPhoneNumberCache.clear();
			mRequestMap.clear();
		}
		synchronized (mNoPhotoPresent) 
		{
			mNoPhotoPresent.clear();
			mNoPhoneNumberPresent.clear();
		}
	}
	
	public void clearCache(Uri contactUri)
	{
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "clearCache for :"+contactUri);
		}
		
		// The key must match the one bindView derives from getContactBasedUri(), otherwise nothing
		// is removed.
		int key = contactUri.hashCode();

		synchronized (mPhotoCache) 
		{
			mPhotoCache.delete(key);
			mPhoneNumberCache.delete(key);
			mRequestMap.delete(key);
		}
		synchronized (mNoPhotoPresent) 
		{
			mNoPhotoPresent.delete(key);
			mNoPhoneNumberPresent.delete(key);
		}		
	}
	
	/**
	 * Called from bindView while it holds the mPhotoCache monitor. notifyAll wakes the worker from
	 * its wait so the request is handled without waiting for the timeout.
	 */
	protected ContactListItemCache.CallerInfoQuery enqueueRequest(ContactListItemCache cache) 
	{
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "enqueueRequest, itemId = " + cache.ContactId);
		}
		
		ContactListItemCache.CallerInfoQuery ci = new ContactListItemCache.CallerInfoQuery();
		ci.Uri = cache.ContactUri;
		ci.ContactId = cache.ContactId;
		synchronized (mRequests) 
		{
			mRequests.add(ci);
			mRequests.notifyAll();
		}

		return ci;
	}

	final protected Handler mHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case REDRAW:
					notifyDataSetChanged();
					break;
					
				case START_THREAD:
					startRequestProcessing();
					break;
			}
		}
	};

	/**
	 * Runs on the worker thread and returns true if anything new was stored. Example: no photo,
	 * main number "123", not starred sets mNoPhotoPresent, caches "123" and returns true.
	 */
	protected boolean queryContactInfo(ContactListItemCache.CallerInfoQuery ci) 
	{
		boolean redraw = false;
		
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "queryContactInfo, Id = " + ci.ContactId);
		}
		
		String phoneNumber = null;
		ContactHandle oContactHandle = ContactAccessFactory.create(mContext, ci.ContactId);
		try {
			Bitmap photo = ContactPhotoTools.getPhoto(mContext, oContactHandle, false, true);
			if (photo != null) 
			{
				synchronized (mPhotoCache) {
					mPhotoCache.put(ci.Uri.hashCode(), new SoftReference<Bitmap>(photo));
				}
				redraw = true;
			}
			else 
			{
				synchronized (mNoPhotoPresent) {
					mNoPhotoPresent.put(ci.Uri.hashCode(), true);
				}
			}
			
			boolean needNumber;
			// The number is fetched only if it is neither cached nor known absent; the two maps
			// are read under their own monitors in turn.
			synchronized (mPhotoCache) {
				needNumber = (mPhoneNumberCache.get(ci.Uri.hashCode()) == null);
			}
			synchronized (mNoPhotoPresent) {
				needNumber = needNumber && (!mNoPhoneNumberPresent.get(ci.Uri.hashCode()));
			}
			if (needNumber) {
			
				ContactAccess.ContactField contactField = mContactAccess.getMainPhone(oContactHandle);
				// An empty or missing Data1 is recorded as no number, so the contact is not
				// queried for it again.
				if (contactField != null) phoneNumber = contactField.Data1;
				
				if ((phoneNumber == null) || (phoneNumber.length() == 0)) 
				{
					synchronized (mNoPhotoPresent) {
						mNoPhoneNumberPresent.put(ci.Uri.hashCode(), true);
					}
				}
				else 
				{
					synchronized (mPhotoCache) {
						mPhoneNumberCache.put(ci.Uri.hashCode(), phoneNumber);
					}
					redraw = true;
				}
			}
			
			boolean favorite;
			synchronized (mFavoris) {
				favorite = mFavoris.get(ci.Uri.hashCode());
			}
			// Starred state is only ever added; a contact unstarred later keeps its flag here.
			if ((!favorite) && (mContactAccess.isStarred(oContactHandle))) 
			{
				synchronized (mFavoris) {
					mFavoris.put(ci.Uri.hashCode(), true);
				}
				redraw = true;
			}
			
		} catch (OutOfMemoryError e) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "queryContactInfo, OutOfMemoryError " + " ( Id = " + ci.ContactId + " )");
			}
		}
		
		return redraw;
	}

	// Runnable methods
	@Override
	public void run() 
	{
		boolean redraw = false;
		
		// Successful queries are batched: REDRAW is sent only once the queue is empty, so a burst
		// of requests causes a single notifyDataSetChanged. The 1000 ms wait lets mDone be checked
		// about once a second even with no new requests.
		while (!mDone) 
		{
			ContactListItemCache.CallerInfoQuery ci = null;
			
			synchronized (mRequests)
			{
				if (!mRequests.isEmpty()) 
				{
					ci = mRequests.removeFirst();
				} 
				else 
				{
					if (redraw) 
					{
						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK", TAG + "queryContactInfo, redraw");
						}
						mHandler.sendEmptyMessage(REDRAW);
						redraw = false;
					}
					try {
						mRequests.wait(1000);
					} catch (InterruptedException ie) {
					}
				}
			}
			
			if (ci != null) 
			{
				boolean result = queryContactInfo(ci);
				// Removing the mark allows the contact to be queued again later, for example after
				// its soft-referenced bitmap is reclaimed.
				synchronized (mPhotoCache) {
					mRequestMap.delete(ci.Uri.hashCode());
				}
				if (result) {redraw = true;}
			}
		}
	}

	@Override
	public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(mDropDownLayout, parent, false);
	}

	public void setDropDownViewResource(int resource) {
		mDropDownLayout = resource;
	}
	
	
	///
	/// Etats spéciaux (chargement)
	///
	
	private boolean mLoading = true;

    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    public boolean isLoading() {
        return mLoading;
    }

    @Override
    public boolean isEmpty() {
        // mLoading starts true, so the empty state is hidden until setLoading(false).
        if (mLoading) {
            // We don't want the empty state to show when loading.
            return false;
        } else {
            return super.isEmpty();
        }
    }
	

    ///
    /// Affichage
    ///
	
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) 
	{
		// The row's views are found once and kept in the tag; favoriteView may be absent from the
		// layout, which is why bindView checks it for null.
		View view = mInflater.inflate(mLayout, parent, false);

		final ContactListItemCache cache = new ContactListItemCache();
		cache.photoView = (ImageView) view.findViewById(R.id.photo);
		
		cache.nameView = (TextView) view.findViewById(R.id.name);
		
		cache.labelView = (TextView) view.findViewById(R.id.message_text); 
		
		cache.favoriteView = (ImageView) view.findViewById(R.id.contact_favorite);
		view.setTag(cache);

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) 
	{
		final ContactListItemCache cache = (ContactListItemCache) view.getTag();
		
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "bindView, ContactId = " + cache.ContactId);
		}

		// Column 3 holds the contact id; the handle is created without a context.
		ContactHandle contactHandle = ContactAccessFactory.create(null, cursor.getLong(3));
		cache.ContactId = contactHandle.ContactId;	
		cache.ContactUri = contactHandle.getContactBasedUri();

		String name = null;
		// Ids of zero or less skip the lookup and show the platform's unknown-name text.
		if (contactHandle.ContactId>0) name = mContactAccess.getName(contactHandle);
		
		if ((name == null) || (name.length() == 0)) 
		{
			name = mUnknownNameText;
		}
		cache.nameView.setText(name);
		// getChars throws if nameBuffer.data is shorter than the name.
		name.getChars(0, name.length(), cache.nameBuffer.data, 0);
		cache.nameBuffer.sizeCopied = name.length();

		// On stocke l'information de favoris : en lien avec Contact
		synchronized (mFavoris) {
			cache.IsFavorite = mFavoris.get(cache.ContactUri.hashCode());
		}
		if (cache.favoriteView != null) {
			cache.favoriteView.setVisibility(cache.IsFavorite ? View.VISIBLE : View.GONE);			
		}
		
		String phoneNumner = null;
		boolean noPhoneNumber;
		synchronized (mNoPhotoPresent) {
			noPhoneNumber = mNoPhoneNumberPresent.get(cache.ContactUri.hashCode());
		}
		// The number shows only after the worker has cached it; INVISIBLE keeps the label's space
		// so row height stays stable.
		if (! noPhoneNumber) {
			synchronized (mPhotoCache) {
				phoneNumner = mPhoneNumberCache.get(cache.ContactUri.hashCode());
			}
		}
		if ((phoneNumner != null) && (phoneNumner.length() > 0)) 
		{
			cache.labelView.setText(phoneNumner);
			cache.labelView.setVisibility(View.VISIBLE);
		} else {
			cache.labelView.setVisibility(View.INVISIBLE);
		}
		
		// Number and favorite display also depend on this branch, since only queued requests fill
		// those caches.
		if (mRequests != null) {
			
			// Récupération de la photo
			Bitmap photo = null;
			boolean queryPhoto = false;
			SoftReference<Bitmap> photoRef;
			synchronized (mPhotoCache) {
				photoRef = mPhotoCache.get(cache.ContactUri.hashCode());
			}
			if (photoRef != null) 
				photo = photoRef.get();
			// A null photo means not yet fetched, reclaimed, or absent; only the last case,
			// recorded in mNoPhotoPresent, suppresses a new query.
			if (photo == null) 
			{
				boolean noPhoto;
				synchronized (mNoPhotoPresent) {
					noPhoto = mNoPhotoPresent.get(cache.ContactUri.hashCode());
				}
				if (!noPhoto) 
				{
					queryPhoto = true;	
				} else {
					queryPhoto = false;
				}
			}
			
			// On affiche la photo ou la photo par défaut si elle n'est pas trouvée
			if (photo != null) 
			{
				cache.photoView.setImageBitmap(photo);
				
			} else 
			{
				// The default avatar stands in while a query is pending or when the contact has no
				// photo.
				cache.photoView.setImageResource(R.drawable.avatar_default_man_60);
			}
			
			synchronized (mPhotoCache) {
				// Check and mark happen under one monitor so two binds of the same contact cannot
				// both enqueue it.
				if (queryPhoto && !mRequestMap.get(cache.ContactUri.hashCode())) 
				{
					mRequestMap.put(cache.ContactUri.hashCode(), true);
					cache.ci = enqueueRequest(cache);	
				}
			}
			
			// Registered once on the first bound view's tree; mFirst makes the next pre-draw
			// schedule the worker start.
			if (mPreDrawListener == null) 
			{
				mFirst = true;
				mPreDrawListener = this;
				view.getViewTreeObserver().addOnPreDrawListener(this);
			}
		}

	}

	@Override
	public void changeCursor(Cursor cursor) 
	{
		super.changeCursor(cursor);
		// Keeps section positions in step with the new cursor.
		updateIndexer(cursor);	
	}

	
	///
	/// SectionIndexer
	///
	
	protected void updateIndexer(Cursor cursor) {
		if (mAlphaIndexer == null) {
			mAlphaIndexer = new AlphabetIndexer(cursor, 1, mActivity.getResources().getString(R.string.alphabet));
		} else {
			mAlphaIndexer.setCursor(cursor);
		}
	}
	
	@Override
	public Object[] getSections() {
		// The indexer is built lazily from the current cursor; with no cursor there are no
		// sections.
		if (mAlphaIndexer == null) {
			Cursor cursor = getCursor();
			if (cursor == null) {
				// No cursor, the section doesn't exist so just return.
				return null;
			}
			mAlphaIndexer = new AlphabetIndexer(cursor, 1, mActivity.getResources().getString(R.string.alphabet));
		}

		return mAlphaIndexer.getSections();
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		if (mAlphaIndexer == null) {
			Cursor cursor = getCursor();
			if (cursor == null) {
				// No cursor, the section doesn't exist so just return.
				return 0;
			}
			mAlphaIndexer = new AlphabetIndexer(cursor, 1, mActivity.getResources().getString(R.string.alphabet));
		}

		return mAlphaIndexer.getPositionForSection(sectionIndex);
	}

	@Override
	public int getSectionForPosition(int position) {
		if (mAlphaIndexer == null) {
			Cursor cursor = getCursor();
			if (cursor == null) {
				// No cursor, the section doesn't exist so just return.
				return 0;
			}
			mAlphaIndexer = new AlphabetIndexer(cursor, 1, mActivity.getResources().getString(R.string.alphabet));
		}

		return mAlphaIndexer.getSectionForPosition(position);
	}

}
