/*
 * Static helpers that map between XMPP JIDs and phone book contacts through a ContactAccess
 * created per call from ContactAccessFactory. They look up a contact by bare JID, read the first
 * Jabber IM address of a contact, and add a Jabber IM field to a contact.
 */
package com.dalvato.service.im.provider;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccess.ContactField;
import com.dalvato.contact.ContactAccess.ContactFieldsIterator;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;

public class ContactIMTools {
    private static final String TAG = ContactIMTools.class.getSimpleName() + " - ";
    
    /**
     * The lookup uses only the bare JID; a null jid throws NullPointerException at indexOf.
     */
    public static ContactHandle getContactWithJID(Context a_Context, String jid) {
    	if(AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG +  "getContactIdWithJID: " + jid); }        

    	// strip the resource part of the JID
    	int iPosSlash = jid.indexOf("/");
    	// Only a slash after the first character counts as the resource separator:
    	// "user@host/phone" becomes "user@host", while a string starting with a slash is left as
    	// it is.
    	if(iPosSlash > 0) {
    		jid = jid.substring(0, iPosSlash);
    		if(AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG +  "getContactIdWithJID: " + jid); }
    	}
    	ContactAccess oAccess = ContactAccessFactory.create(a_Context);
    	return oAccess.getContactHandleWithIm(jid);
    }
    
    /**
     * Returns Data1 of the first IM field whose protocol is Jabber, or null when the contact has
     * none.
     */
    public static String getJIDWithContact(Context a_Context, ContactHandle a_ContactHandle) {
        if(AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG +  "getJIDWithContact: " + a_ContactHandle); }
        final ContactAccess oAccess = ContactAccessFactory.create(a_Context);
        ContactFieldsIterator oFieldsIterator = oAccess.getAllFields(a_ContactHandle, ContactAccess.KIND_IM, null); // IM fields
        try {
            while(oFieldsIterator.hasNext()) {
                final ContactField oJabber = oFieldsIterator.next();
                if(oJabber.Protocol == ContactAccess.IM_PROTOCOL_JABBER) { // Jabber
                    return oJabber.Data1;
                }
            }
        } finally {
            // This also runs on the early return, so the iterator is closed whether or not a
            // Jabber field is found.
            oFieldsIterator.close();
        }
        return null;
    }
    
    /**
     * Builds a new IM field on each call; no check for an existing entry with the same JID is made
     * here.
     */
    public static void addJabberAddress(Context a_Context, ContactHandle a_ContactHandle, String jid) {
    	if(AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG +  "addJabberAddress: " + jid + " to contact id=" + a_ContactHandle); }        
    	ContactAccess oAccess = ContactAccessFactory.create(a_Context);
        ContactField oFieldIM = new ContactField();
        oFieldIM.Kind = ContactAccess.KIND_IM;      // IM
        oFieldIM.Protocol = ContactAccess.IM_PROTOCOL_JABBER;  // Jabber
        oFieldIM.Data5 = "7";  // ContactAccess.addField stores the native protocol from Data5 (Jabber is 7 there too)
        oFieldIM.Data1 = jid;
    	oAccess.addField(a_ContactHandle, oFieldIM);
    }

}
