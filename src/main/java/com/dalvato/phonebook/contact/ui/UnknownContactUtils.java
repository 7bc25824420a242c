package com.dalvato.phonebook.contact.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.event.TEvent;
import com.dalvato.service.im.provider.ContactInfo;
import com.dalvato.service.im.provider.ContactInfoTools;
import com.dalvato.service.rcs.RcsManager;

/**
 * Static helpers that link an IM buddy to a phone book contact and open the add-contact flow for
 * an unknown buddy.
 */
public class UnknownContactUtils {

    /** Used for logs and traces */
    private static final String TAG = UnknownContactUtils.class.getSimpleName() + " - "; 

    /**
     * Update the buddy contact id/uid in database, unless this contact id/uid is already stored,
     * and update the transaction table
     * 
     * @param context the caller context
     * @param buddyUri the buddy uri
     * @param contactUri the buddy's contact uri
     */
    public static void updateContactId(Context context, String buddyUri, Uri contactUri) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "updateContactId buddyUri=" + buddyUri + " contactUri=" + contactUri);
        }

        // Cache contact information
        ContactHandle contact = ContactAccessFactory.create(context, contactUri);
        // Runs before contact.LookupKey is read by the query and the update below.
        contact.setLookupKey();

        boolean update = true;

        // A contact info row already holding this contact id and lookup key means the link exists,
        // so only the transaction table is refreshed.
        Cursor cContactInfo = context.getContentResolver().query(ContactInfo.CONTENT_URI, null,
                "_placeid=? and _userid=?", new String[] { String.valueOf(contact.ContactId), contact.LookupKey }, null);
        if (cContactInfo.moveToFirst()) {
            // Contact id/uid already exists : do not update
            Log.e("PHONEBOOK", TAG + "updateContactId contact id/uid already exists: do not update");
            update = false;
        }
        cContactInfo.close();

        if (update) {
            ContentValues values = new ContentValues(2);
            values.put("_placeid", contact.ContactId);
            values.put("_userid", contact.LookupKey);

            // Only rows whose _uri equals buddyUri get the contact id and lookup key; nothing is
            // inserted when no row matches.
            context.getContentResolver().update(ContactInfo.CONTENT_URI, values,
                    "_uri=?", new String[] { buddyUri });
        }
        // Update transaction table
        TEvent.updateContactIds(context, buddyUri, contact);
    }

    /**
     * Open contact selection activity to add the Im user as Android contact (if the phone number if registered as
     * buddy). A 'add to existing contact' or 'create new contact' screen will be displayed.
     * 
     * @param activity the calling activity
     * @param buddyUri the buddy uri to be added in phone book
     */
    static void addContact(Activity activity, String buddyUri) {
        String buddyName = ContactInfoTools.getUserInfoDisplayName(activity, buddyUri);
        String phoneNumber = RcsManager.extractMsisdn(buddyUri);
        Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT", null, activity, ContactListActivity.class);
        intent.putExtra("PHONE_NUMBER", phoneNumber);
        intent.putExtra("CONTACT_ACCESS_TYPE", 2);
        // Name extras are only passed when a display name is known, so the editor starts with
        // empty name fields otherwise.
        if (!TextUtils.isEmpty(buddyName)) {
            intent.putExtra("NAME_GIVEN_NAME", buddyName);
            intent.putExtra("NAME_FORMATTED_NAME", buddyName);
        }
        // Request code 1010 comes back to the calling activity's onActivityResult.
        activity.startActivityForResult(intent, 1010);
    }

}
