package com.dalvato.contact;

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
import android.view.inputmethod.EditorInfo;
import android.widget.AlphabetIndexer;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.tools.ContactPhotoTools;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

/**
 * The adapter class of the contact list. Used to provide the cursor of contact
 * to the contact ListView. (Add optimization to load pictures in the
 * background)
 */
public class ContactListAdapter extends CursorAdapter implements SectionIndexer,
    Runnable, ViewTreeObserver.OnPreDrawListener {
  /* Debug constants */
  private static final String TAG = "ContactListAdapter - "; 
  
  protected Context mContext;
  protected Activity mActivity;
  protected AlphabetIndexer mAlphaIndexer;
  protected boolean mDisplayPhoto;
  protected boolean mFirst;

  /* Set to true to stop the thread loading photos */
  protected volatile boolean mDone;

  protected CharSequence mUnknownNameText;

  private int mDropDownLayout;

  protected int mLayout;
  protected LayoutInflater mInflater;

  public ViewTreeObserver.OnPreDrawListener mPreDrawListener;

  protected static final int REDRAW = 1;
  private static final int START_THREAD = 2;

  protected int mRefresh;

  protected SparseArray<SoftReference<Bitmap>> mPhotoCache = null;
  protected SparseBooleanArray mNoPhotoPresent;

  protected SparseArray<String> mPhoneNumberCache = null;
  protected SparseBooleanArray mNoPhoneNumberPresent;

  protected LinkedList<ContactListItemCache.CallerInfoQuery> mRequests;

  protected final Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {

        case REDRAW:

          notifyDataSetChanged();
          break;

        case START_THREAD:
          startRequestProcessing();
          break;
      }
    }
  };

  /* Used to know if Loading is running */
  private boolean mLoading = true;

  protected ContactAccess mContactAccess = null;

  protected Handler mActivityHandler = null;

  public ContactListAdapter() {
    super(null, null);
  }

  /**
   * @param a_Activity Activity for this adapter
   * @param a_Resource Resource identifier
   * @param a_Cursor Cursor used for data
   * @param a_Handler Handler used to send message to activity
   * @param a_DisplayPhoto  Set to true if photos should be displayed
   */
  public ContactListAdapter(Activity a_Activity, int a_Resource,
      Cursor a_Cursor, Handler a_Handler, boolean a_DisplayPhoto) {
    super(a_Activity, a_Cursor, true);

    mActivity = a_Activity;
    mActivityHandler = a_Handler;

    if (a_Cursor != null) {
      mAlphaIndexer = new AlphabetIndexer(a_Cursor, 1, mActivity.getResources()
          .getString(R.string.alphabet));
    }

    mDisplayPhoto = a_DisplayPhoto;
    if (a_DisplayPhoto) {
      mRequests = new LinkedList<ContactListItemCache.CallerInfoQuery>();
    }
    mPhotoCache = new SparseArray<SoftReference<Bitmap>>();
    mNoPhotoPresent = new SparseBooleanArray();
      
    mPhoneNumberCache = new SparseArray<String>();
    mNoPhoneNumberPresent = new SparseBooleanArray();
    mDropDownLayout = mLayout = a_Resource;

    mInflater = (LayoutInflater) a_Activity
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    mUnknownNameText = a_Activity.getText(android.R.string.unknownName);

    mContext = a_Activity;

    mContactAccess = ContactAccessFactory.create(a_Activity);
  }

  /**
   * Method Override from OnPreDrawListener.
   * Used to run the GetInfo Thread with a delay of 1 second when
   * screen is displayed for the first time.
   */
  public boolean onPreDraw() {
    if (mFirst) {
      mHandler.sendEmptyMessageDelayed(START_THREAD, 1000);
      mFirst = false;
    }
    return true;
  }

  /**
   * Launch the thread that will load pictures.
   */
  public void startRequestProcessing() {
    mDone = false;
    final Thread callerIdThread = new Thread(this);
    callerIdThread.setPriority(Thread.MIN_PRIORITY);
    callerIdThread.start();
  }
  
  /**
   * Stop the thread that will load pictures.
   */
  public void stopRequestProcessing() {
    mDone = true;
    clearCache();
  }

  /**
   * Clear the picture and phone number caches.
   */
  public void clearCache() {
	  if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "clearCache");
    synchronized (mPhotoCache) {
      mPhotoCache.clear();

      mPhoneNumberCache.clear();
    }
    synchronized (mNoPhotoPresent) {
      mNoPhotoPresent.clear();

      mNoPhoneNumberPresent.clear();
    }
  }

  /**
   * Clear the picture and phone number caches of a specific contact (identified
   * by his URI).
   * 
   * @param contactUri
   */
  public void clearCache(Uri contactUri) {
	  if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "clearCache");
    final int key = contactUri.hashCode();
    synchronized (mPhotoCache) {
      mPhotoCache.delete(key);

      mPhoneNumberCache.delete(key);
    }

    synchronized (mNoPhotoPresent) {
      mNoPhotoPresent.delete(key);

      mNoPhoneNumberPresent.delete(key);
    }
  }

  /**
   * Used to add request to load the picture of a contact in a list.
   * 
   * This function add an object of type CallerInfoQuery to
   * the list mRequests, then wake the function run of ContactListAdapter to
   * swap a new object if this list was empty.
   * 
   * @param a_Cache The object contact we want to load her picture
   * @return CallerInfoQuery The object added to the list
   */
  protected ContactListItemCache.CallerInfoQuery enqueueRequest(ContactListItemCache a_Cache) {
	  if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "enqueueRequest, itemId = " + a_Cache.ContactId);
	  
    final ContactListItemCache.CallerInfoQuery ci = new ContactListItemCache.CallerInfoQuery();
    ci.Uri = a_Cache.ContactUri;
    ci.ContactId = a_Cache.ContactId;

    synchronized (mRequests) {
      mRequests.add(ci);
      mRequests.notifyAll();
    }

    return ci;
  }

  /**
   * Get informations of a contact. This function try to load the contact's
   * photo and main phone number, and save the results in the caches.
   * 
   * @param a_Ci The object CallerInfoQuery that identify the contact
   * @return true if a photo is found for this contact
   */
  protected boolean queryContactInfo(ContactListItemCache.CallerInfoQuery a_Ci) {
    boolean redraw = false;
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "queryContactInfo, Id = " + a_Ci.ContactId);
    String phoneNumber = null;
    final ContactHandle oContactHandle = ContactAccessFactory.create(mContext, a_Ci.ContactId);
    try {
      final Bitmap photo = ContactPhotoTools.getPhoto(mContext,
          oContactHandle, false, true);

      if (photo != null) {
        synchronized (mPhotoCache) {
          mPhotoCache.put(a_Ci.Uri.hashCode(), new SoftReference<Bitmap>(photo));
        }
        redraw = true;
      } else {
        synchronized (mNoPhotoPresent) {
          mNoPhotoPresent.put(a_Ci.Uri.hashCode(), true);
        }
      }

      final String cachedNumber;
      synchronized (mPhotoCache) {
        cachedNumber = mPhoneNumberCache.get(a_Ci.Uri.hashCode());
      }
      final boolean noNumber;
      synchronized (mNoPhotoPresent) {
        noNumber = mNoPhoneNumberPresent.get(a_Ci.Uri.hashCode());
      }
      if (cachedNumber == null) {
        if (!noNumber) {
          final ContactAccess.ContactField contactField = mContactAccess.getMainPhone(oContactHandle);
          if (contactField != null) {
            phoneNumber = contactField.Data1;
          }
          if (phoneNumber == null || phoneNumber.length() == 0) {
            synchronized (mNoPhotoPresent) {
              mNoPhoneNumberPresent.put(a_Ci.Uri.hashCode(), true);
            }
          } else {
            synchronized (mPhotoCache) {
              mPhoneNumberCache.put(a_Ci.Uri.hashCode(), phoneNumber);
            }
          }
        }
      }
    } catch (final OutOfMemoryError e) {
      // Out of memory: skip this contact
    }

    return redraw;
  }

  /* (non-Javadoc)
   * 
   * Keep the thread alive (if running) and load photos in the background.
   */
  public void run() {
    boolean redrawWhenEmpty = false;

    while (!mDone) {
      ContactListItemCache.CallerInfoQuery ciq = null;
      synchronized (mRequests) {
        if (!mRequests.isEmpty()) {
          ciq = mRequests.removeFirst();
        } else {
          if (redrawWhenEmpty) {
        	  if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "queryContactInfo, redraw");
            mHandler.sendEmptyMessage(REDRAW);
            redrawWhenEmpty = false;
          }

          try {
            mRequests.wait(1000);
          } catch (final InterruptedException ie) {
          }
        }
      }

      if (ciq != null) {
        final boolean redraw = queryContactInfo(ciq);

        if (redraw) {
          redrawWhenEmpty = true;
        }
      }
    }
  }

  /* (non-Javadoc)
   * @see android.widget.CursorAdapter#newDropDownView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
   */
  @Override
  public View newDropDownView(Context context, Cursor cursor, ViewGroup parent) {
    return mInflater.inflate(mDropDownLayout, parent, false);
  }

  /**
   * @param a_DropDownLayout Set the drop down layout identifier
   */
  public void setDropDownViewResource(int a_DropDownLayout) {
    mDropDownLayout = a_DropDownLayout;
  }

  /**
   * @param a_Loading Set the loading flag
   */
  public void setLoading(boolean a_Loading) {
    mLoading = a_Loading;
  }

  /**
   * @return true if a loading of cursor is in progress
   */
  public boolean isLoading() {
    return mLoading;
  }

  /**
   * Always returns false when loading 
   * (don't show "No contacts" message during loading).
   * 
   * @return true if the underlying cursor is empty and is not loading.
   */
  @Override
  public boolean isEmpty() {
    if (mLoading) {
      return false;
    }
    return super.isEmpty();
  }

  /* (non-Javadoc)
   * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
   */
  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    final View view = mInflater.inflate(mLayout, parent, false);

    // Get the views to bind to
    final ContactListItemCache cache = new ContactListItemCache();
    cache.photoView = (ImageView) view.findViewById(R.id.photo);
    cache.nameView = (TextView) view.findViewById(R.id.name);
    cache.labelView = (TextView) view.findViewById(R.id.message_text);
    view.setTag(cache);

    return view;
  }

  /* (non-Javadoc)
   * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
   */
  @Override
  public void bindView(View view, Context a_Context, Cursor cursor) {

    final ContactListItemCache cache = (ContactListItemCache) view.getTag();
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "bindView, ContactId = " + cache.ContactId);
    
    // Set name
    cursor.copyStringToBuffer(1, cache.nameBuffer);

    final int size = cache.nameBuffer.sizeCopied;
    if (size != 0) {
      cache.nameView.setText(cache.nameBuffer.data, 0, size);
    } else {
      cache.nameView.setText(mUnknownNameText);
    }

    // Set the URI and ID of the Contact
    cache.ContactId = cursor.getLong(0);
    
    final ContactHandle oContactHandle = ContactAccessFactory.create(null, cache.ContactId);
    
    cache.ContactUri = oContactHandle.getContactBasedUri();
    
    // Set label (main contact's phone).
    // Try to retrieve it from the cache, if not found, from the cursor
    String text;
    synchronized (mPhotoCache) {
      text = mPhoneNumberCache.get(cache.ContactUri.hashCode());
    }
    if (text == null) {
      final boolean noNumber;
      synchronized (mNoPhotoPresent) {
        noNumber = mNoPhoneNumberPresent.get(cache.ContactUri.hashCode());
      }
      if (!noNumber
          && cursor.getColumnCount() > 3) {
        text = cursor.getString(3);
        synchronized (mPhotoCache) {
          mPhoneNumberCache.put(cache.ContactUri.hashCode(), text);
        }
      }
    }

    if (text != null && text.length() > 0) {
      cache.labelView.setText(text);
      cache.labelView.setVisibility(View.VISIBLE);
    } else {
      cache.labelView.setVisibility(View.INVISIBLE);
    }

    if (mRequests != null) {
        
        Bitmap photo = null;
        boolean loadPhoto = false;
        
        // Look for the photo in the cache
        SoftReference<Bitmap> ref;
        synchronized (mPhotoCache) {
            ref = mPhotoCache.get(cache.ContactUri.hashCode());
        }
        if (ref != null) {
            // Bitmap might be softly referenced but still in cache
            photo = ref.get();
        }
        
        if (photo == null) {
            // Bitmap not cached, so check if loading has already
            // been requested but failed (contact without photo)
            final boolean noPhoto;
            synchronized (mNoPhotoPresent) {
                noPhoto = mNoPhotoPresent.get(cache.ContactUri.hashCode());
            }
            if (noPhoto) {
                // Contact has no photo, do not request for loading
                loadPhoto = false;
            } else {
                // Contact has a photo, load it
                loadPhoto = true;
            }
        }

        
        // First check if the photo can be loaded and
        // Set a default photo
        if (photo != null) {
            cache.photoView.setImageBitmap(photo);
        } else {
            cache.photoView.setImageResource(R.drawable.avatar_default_man_60);
        }

        // Request for a photo
        if (loadPhoto) {

            cache.ci = enqueueRequest(cache);
        }

        if (mPreDrawListener == null) {
            mFirst = true;
            mPreDrawListener = this;
            view.getViewTreeObserver().addOnPreDrawListener(this);
        }
    }
  }

  /* (non-Javadoc)
   * @see android.widget.CursorAdapter#changeCursor(android.database.Cursor)
   */
  @Override
  public void changeCursor(Cursor cursor) {
    super.changeCursor(cursor);
    updateIndexer(cursor);
  }

  protected void updateIndexer(Cursor cursor) {
    if (mAlphaIndexer == null) {
      mAlphaIndexer = new AlphabetIndexer(cursor, 1, mActivity.getResources()
          .getString(R.string.alphabet));
    } else {
      mAlphaIndexer.setCursor(cursor);
    }
  }

  /* (non-Javadoc)
   * @see android.widget.SectionIndexer#getSections()
   */
  public Object[] getSections() {
    if (mAlphaIndexer == null) {
      final Cursor cursor = getCursor();
      if (cursor == null) {
        // Return null, to avoid a NullPointerException
        // (Occurs when this getSections method is called before
        // the assignment to an adapter.)
        return null;
      }
      mAlphaIndexer = new AlphabetIndexer(cursor, 1, mActivity.getResources()
          .getString(R.string.alphabet));
    }
    return mAlphaIndexer.getSections();
  }

  /* (non-Javadoc)
   * @see android.widget.SectionIndexer#getPositionForSection(int)
   */
  public int getPositionForSection(int sectionIndex) {
    if (mAlphaIndexer == null) {
      final Cursor cursor = getCursor();
      if (cursor == null) {
        // Return 0, to avoid a NullPointerException
        // (Occurs when this getPositionForSection method is called
        // before the assignment to an adapter.)
        return 0;
      }
      mAlphaIndexer = new AlphabetIndexer(cursor, 1, mActivity.getResources()
          .getString(R.string.alphabet));
    }
    return mAlphaIndexer.getPositionForSection(sectionIndex);
  }

  /* (non-Javadoc)
   * @see android.widget.SectionIndexer#getSectionForPosition(int)
   */
  public int getSectionForPosition(int position) {
    if (mAlphaIndexer == null) {
      final Cursor cursor = getCursor();
      if (cursor == null) {
        // Return 0, to avoid a NullPointerException
        // (Occurs when this getSectionForPosition method is called
        // before the assignment to an adapter.)
        return 0;
      }
      mAlphaIndexer = new AlphabetIndexer(cursor, 1, mActivity.getResources()
          .getString(R.string.alphabet));
    }
    return mAlphaIndexer.getSectionForPosition(position);
  }

  /**
   * Sets the input type and IME options of the search edit text.
   * 
   * @param a_EditText
   */
  public void setSearchEditTextParameters(EditText a_EditText) {
    // Plain text input used as a filter
    a_EditText.setRawInputType(EditorInfo.TYPE_CLASS_TEXT
        | EditorInfo.TYPE_TEXT_VARIATION_FILTER);

    // Do not use the full-screen extract UI
    a_EditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
  }
}
