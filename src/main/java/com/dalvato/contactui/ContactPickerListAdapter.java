package com.dalvato.contactui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebook2.R;

import java.lang.ref.SoftReference;

/**
 * The CursorAdapter in charge of filling the list of contacts
 * of the contact picker, with a tick box per contact.
 */
public class ContactPickerListAdapter extends ContactListAdapter {
    
	private ContactPickerActivity.PickerInf mPickerInf;

	/** Log tag **/
	private static final String TAG = "ContactListExtraAdapter - ";

	public ContactPickerListAdapter() {
    }
	
    /**
     * Constructor.
     *
     * @param context  The context where the ListView associated with this adapter is running
     * @param resource Layout resource of a list item
     * @param cursor   Cursor returned by the query. The adapter will take control
     *                 of closing the cursor when necessary.
     * @param queryHandler   The Handler passed to the base adapter.
     * @param a_PickerInf    Tells whether a contact is checked
     * @param displayPhotos  Whether or not contact photo should be displayed
     */
    public ContactPickerListAdapter(Activity context, int resource, Cursor cursor,
            Handler queryHandler, ContactPickerActivity.PickerInf a_PickerInf, boolean displayPhotos) {
        super(context, resource, cursor, queryHandler, displayPhotos);
        mPickerInf = a_PickerInf;
    }
    /* (non-Javadoc)
     * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view;
        final PickerContactListItemCache cache;
        
        // The photo view is hidden when photos are off, and bindView then skips all photo work.
        view = mInflater.inflate(mLayout, parent, false);

        cache = new PickerContactListItemCache();
        cache.photoView = (ImageView) view.findViewById(R.id.photo);
        if (!mDisplayPhoto) {
            cache.photoView.setVisibility(View.GONE);
        }
            
        cache.nameView = (TextView) view.findViewById(R.id.name);
        cache.labelView = (TextView) view.findViewById(R.id.message_text);
        cache.iconTickBoxView = (ImageView) view.findViewById(R.id.icon_tick);
        view.setTag(cache);
        return view;
    }

    /* (non-Javadoc)
     * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
     */
    
    @Override
    public void bindView(View view, Context a_Context, Cursor cursor) {
        // Views are reused for other rows, so every field below is reset on each bind.
        final PickerContactListItemCache cache = (PickerContactListItemCache) view.getTag();
    
        // Clear any drawable on the label.
        cache.labelView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        
        // Set the contact_id
        cache.ContactId = cursor.getLong(0);
        // Column 0 is taken as the contact id. The URI built from it keys both photo caches by its
        // hashCode.
        cache.ContactUri = ContactAccessFactory.create(null, cache.ContactId).getContactBasedUri();

        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "bindView, ContactId = " + cache.ContactId);

        // Set the name, or the unknown name text when empty
        cursor.copyStringToBuffer(1, cache.nameBuffer);
        // copyStringToBuffer fills a reused buffer instead of allocating a String. A copied size
        // of 0 shows the unknown-name text.
        int size = cache.nameBuffer.sizeCopied;
        if (size != 0) {
            cache.nameView.setText(cache.nameBuffer.data, 0, size);
        } else {
            cache.nameView.setText(mUnknownNameText);
        }
        
        if (mDisplayPhoto) {
	        boolean loadPhoto = false;
	        
	        Bitmap photo = null;
	        final SoftReference<Bitmap> ref;
	        synchronized (mPhotoCache) {
	            ref = mPhotoCache.get(cache.ContactUri.hashCode());
	        }
	        if (ref != null) {
	            photo = ref.get();
	        }
	        // A load is queued only when the soft cache has no bitmap and the contact is not
	        // marked as having no photo. The default avatar shows until then.
	        if (photo == null) {
	            synchronized (mNoPhotoPresent) {
	                if (!mNoPhotoPresent.get(cache.ContactUri.hashCode())) {
	                    loadPhoto = true;
	                } else {
	                    loadPhoto = false;
	                }
	            }
	        }
	
	        if (photo != null) {
	            cache.photoView.setImageBitmap(photo);
	        } else {
	            cache.photoView.setImageResource(R.drawable.avatar_default_man_60);
	        }
	
	        if (loadPhoto) {
	            cache.ci = enqueueRequest(cache);
	        }
        }
        
        String label = null;
        // Column 4 is read only when the cursor has more than four columns, so a narrower
        // projection shows no label.
        if (cursor.getColumnCount() > 4) {
        	label = cursor.getString(4);
        }        
        if (label != null && label.length() > 0) {
            cache.labelView.setText(label);
            cache.labelView.setVisibility(View.VISIBLE);
        } else {
        	// INVISIBLE rather than GONE keeps the label's space, so rows keep the same height.
        	cache.labelView.setVisibility(View.INVISIBLE);
        }

        // The tick state comes from the activity on every bind, so a reused view never keeps
        // another contact's tick.
        if ( mPickerInf.isChecked( cache.ContactId ) ) {
			cache.iconTickBoxView.setImageResource( R.drawable.btn_check_on );        	
        } else {
        	cache.iconTickBoxView.setImageResource( R.drawable.btn_check_off );
        }
        
        // set a pre draw listener to launch photo requests
        if (mPreDrawListener == null) {
            mFirst = true;
            mPreDrawListener = this;
            view.getViewTreeObserver().addOnPreDrawListener(this);
        }
        
    }

    /**
     * The list item cache for Picker Contact List.
     */
    static class PickerContactListItemCache extends ContactListItemCache {
        public ImageView iconTickBoxView;
    }

}
