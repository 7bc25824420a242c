/*
 * Shows a contact's photo and display name in a pair of views, resolving them from a contact id or
 * a phone number. Names are kept in a 500-entry MapCache keyed by contact id, and photos come from
 * ContactPhotoCache, so a row whose name and photo are both cached needs no contact lookup. When
 * only a number is known, it is matched to a contact and the ids are stored against that number
 * through TEvent. Unmatched numbers fall back to the number itself or an unknown-name string.
 */
package com.dalvato.phonebook.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvato.phonebook.tools.ContactPhotoCache;
import com.dalvato.phonebook2.R;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.event.TEvent;
import com.dalvato.widget.MapCache;

public class ContactPhotoAndNameHelper {

	private final Context mContext ;
	
	private final ContactAccess mContactAccess ;

	private final String mNameUnknown ;
	
	private static final int CACHE_SIZE_NAME = 500;

	/**
	 * Holds only names found by lookup; fallback names for unknown numbers are not put here, so
	 * they are resolved again on each call.
	 */
	private final MapCache<Long, String> mNameMapCache = new MapCache<Long, String>(CACHE_SIZE_NAME);
	
	public ContactPhotoAndNameHelper(Context context) {
		mContext = context ;
		mContactAccess = ContactAccessFactory.create(context);
		mNameUnknown = context.getString( R.string.unknown_name );
	}

	public void setImageAndName(final Context a_Context, final ImageView imageView, final TextView textView, long contactId, final String msisdn ) {
	
	    Bitmap bitmap = ContactPhotoCache.getPhotoFromCache(contactId);
	    if (bitmap != null) {
	        imageView.setImageBitmap(bitmap);
	    }
	
	    String name = mNameMapCache.get(contactId);
	    if (name != null) {
	        textView.setText(name);
	    }
	    // Both the name and the photo were cached and the views are already set, so no lookup is
	    // needed.
	    if (bitmap != null && name != null) {
	        return;
	    }
	
	    // A contact id of -1, a number and no cached name means the number must first be resolved
	    // to a contact.
	    if (contactId == -1L && msisdn != null && name == null ){
	        ContactHandle contactHandle = mContactAccess.getContactHandleWithPhoneNumber(msisdn);
	        if ( contactHandle.ContactId == -1L ){
	        	// No contact corresponding to this MSISDN => set default photo
	            imageView.setImageBitmap(ContactPhotoCache.getDefaultPhoto(mContext));
	            // The literal numbers "-1" and "-2" are shown as the unknown-name text; any other
	            // number is shown as it is.
	            if (!"-2".equals(msisdn) && !"-1".equals(msisdn)) {
	            	// Not a placeholder number
	            	textView.setText( msisdn );
	            } else {
	            	textView.setText( mNameUnknown );	// Set contact name to "Unknown Name"
	            }
	            return ;
	        }
	        else {
	        	// contactId is valid for the next steps
	        	contactId = contactHandle.ContactId ;
	        	// Store the contact ids for this MSISDN
	        	TEvent.setContactIds(mContext, contactHandle, msisdn);
	        }
	    }
	
	    if (name == null) {
	        // If this lookup finds no name, any contact ids stored for the number are removed and
	        // the same fallback as for an unmatched number applies. A name that is found is cached
	        // under the id.
	        name = mContactAccess.getName(ContactAccessFactory.create(a_Context, contactId));
	        if (name == null) {
	            TEvent.removeContactIdsForMsisdn(mContext, msisdn);
	            if (!"-2".equals(msisdn) && !"-1".equals(msisdn)) {
	            	// Not a placeholder number
	            	name = msisdn ;
	            } else {
	            	name = mNameUnknown;	// Set contact name to "Unknown Name"
	            }
	        } else {
	            mNameMapCache.put(contactId, name);
	        }
	    }
	
	    if (bitmap == null) {
	        // contactId can still be -1 here when msisdn was null, and that id is passed to
	        // getPhoto as it is.
	        bitmap = ContactPhotoCache.getPhoto(mContext, mContactAccess, contactId, false);
	    }
	    // Both views are set again at the end, overwriting the cached values applied above with
	    // the resolved ones.
	    imageView.setImageBitmap(bitmap);
	    textView.setText(name);
	}

	public String getContactName(ContactHandle a_ContactHandle) {
		String contactName = null ;
        if (a_ContactHandle != null) {
            // A null handle returns null. A null name from getName is still put into the cache
            // under that id.
            if (mNameMapCache.containsKey(a_ContactHandle.ContactId)) {
                contactName = mNameMapCache.get(a_ContactHandle.ContactId);
            } else {
            	contactName = mContactAccess.getName(a_ContactHandle);
                mNameMapCache.put(a_ContactHandle.ContactId, contactName);
            }
        }
        return contactName;
    }

    public void removeCache( long aContactId ) {
    	// After removal, the next call for this id looks the name up again through ContactAccess.
    	mNameMapCache.remove( aContactId );
    }
    
    public void clearCache() {
    	mNameMapCache.clear();
    }
}
