/*
 * Keeps presence data for chat addresses on the phone's contacts: a JID is matched to a contact
 * through ContactIMTools, and availability and activity are read and written through
 * ContactInfoTools, always with profile id "-1". contactExists and addContact mark a matched
 * contact as available (value 1) when needed; addContact first links an unmatched JID to a contact
 * found by the phone number before the '@'. The interface methods taking IActivity, IAvailability,
 * IICon and IPlace are empty, while the String and int overloads for activity and availability do
 * the writes. getResource supplies the device ID, or the user ID when that is empty.
 */
package com.dalvato.app.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook.tools.GenTools;
import com.dalvato.presence.IActivity;
import com.dalvato.presence.IAvailability;
import com.dalvato.presence.IContactManager;
import com.dalvato.presence.IICon;
import com.dalvato.presence.IPlace;
import com.dalvato.presence.OnPlaceBean;
import com.dalvato.provider.UserTools;
import com.dalvato.service.im.provider.ContactIMTools;
import com.dalvato.service.im.provider.ContactInfoTools;

import java.io.InputStream;

public class ContactManager implements IContactManager{

	private final static String TAG = "ContactManager - ";
	private final static String TAG_APP = "PHONEBOOK";

	private Context  mContext = null;

	/**
	 * Read once in the constructor; getResource falls back to it.
	 */
	public String mUserId;

	public ContactManager(Context a_Context) {
		mContext = a_Context;
		mUserId = UserTools.getUserId(mContext);
	}

	/**
	 * Returns the text before the first '@', e.g. "33612345678@host/phone" gives "33612345678";
	 * null, empty, no '@' or a leading '@' all give "".
	 */
	public static String getId(String jid) {
		String sId = "";
		if ((jid != null) && (jid.length()>0)) {
			int i = jid.indexOf('@', 0);
			if (i>0) {
				sId = jid.substring(0, i);
			}
		}
		if (AppConfig.VERBOSE) Log.d(TAG_APP, TAG + "getId: got id: "+sId+" from jid="+jid);
	    return sId;
	}
	
	/**
	 * Returns everything after the first '/', e.g. "user@host/phone" gives "phone" and
	 * "user@host/" gives ""; null, empty or no '/' after position 0 gives "-1".
	 */
	public static String getResource(String jidWithResource) {
		String sResource = "-1";
		if ((jidWithResource != null) && (jidWithResource.length()>0)) {
			int i = jidWithResource.indexOf('/', 0);
			if (i>0) {
				sResource = jidWithResource.substring(i+1, jidWithResource.length());
			}
		}
		if (AppConfig.VERBOSE) Log.d(TAG_APP, TAG + "getResource: got resource="+sResource+" from jid="+jidWithResource);
		return sResource;
	}

	@Override
	public boolean contactExists(String jid) {
		if(AppConfig.DEBUG) Log.d(TAG_APP, TAG + "contactExists " + jid);
		boolean contactExists = false;
		ContactHandle oContactHandle = getContact(mContext, jid);
		if(oContactHandle != null && oContactHandle.LookupKey != null){
			if(AppConfig.DEBUG) Log.d(TAG_APP, TAG + "contactExists: " + jid + " exists, userId=" + oContactHandle.LookupKey);
			contactExists = true;
			if(AppConfig.DEBUG) Log.d(TAG_APP, TAG + "contactExists = YES");
			// An availability of 0 is treated as unset and replaced by 1, so an existing contact
			// is never left at 0 by this check.
			if(ContactInfoTools.getAvailability(mContext, oContactHandle.LookupKey) == 0){
				if(AppConfig.DEBUG) Log.d(TAG_APP, TAG + "contactExists ADD AVAILABILITY");
				ContactInfoTools.setAvailability(mContext,
								1,
								oContactHandle.LookupKey,
 								"-1", -1);
			}
		}else{
			if(AppConfig.DEBUG) Log.w(TAG_APP, TAG + "contactExists: " + jid + " DOES NOT exist in db");			
		}
		return contactExists;
	}

	@Override
	public void addContact(String jid, String nickname) {
		if(AppConfig.VERBOSE) Log.d(TAG_APP, TAG + "addContact: jid " + jid + ", nickname " + nickname);
		ContactHandle contactHandle = getContact(mContext, jid);
		// A contact already linked to this JID (ContactId above 0) is left unchanged; only an
		// unlinked JID goes on to the phone number search.
		if(contactHandle.ContactId>0){
			if(AppConfig.DEBUG) Log.w(TAG_APP, TAG + "addContact: CANNOT find contact, jid=" + jid);
		}else{
			// The JID's part before '@' serves as the phone number, e.g. "33612345678@host"
			// searches for "33612345678" via getContactHandleWithPhoneNoPrefix.
			String phoneNumberBase = getId(jid);
			ContactAccess oContactAccess = ContactAccessFactory.create(mContext);
			ContactHandle oContactHandle = null;
			if (oContactAccess != null){
				oContactHandle = oContactAccess.getContactHandleWithPhoneNoPrefix(phoneNumberBase);
			}
			if(oContactHandle != null && oContactHandle.LookupKey != null){
				if(AppConfig.DEBUG) Log.d(TAG_APP, TAG + "addContact: found contact, LookupKey=" + oContactHandle.LookupKey + ", jid=" + jid + " with phone=" + phoneNumberBase);
				// Adds the JID as a Jabber address on the matched contact, then marks it available
				// (1).
				ContactIMTools.addJabberAddress(mContext, oContactHandle, jid);
				ContactInfoTools.setAvailability(mContext,
						1,
						oContactHandle.LookupKey,
						"-1", -1);
			}else{
				if(AppConfig.DEBUG) Log.e(TAG_APP, TAG + "addContact: CANNOT find contact, jid=" + jid + " nickname=" + nickname);
			}
		}
	}

	@Override
	public String getUserName() {
		return null;

	}

	@Override
	public void updateActivity(String jid, IActivity ac) {

	}

	/**
	 * Skips an empty JID and writes only when the stored activity differs; TextUtils.equals treats
	 * two nulls as equal, so null over null is not rewritten.
	 */
	public void updateActivity(String jid, String activity) {
		if(AppConfig.DEBUG) Log.d(TAG_APP, TAG + "updateActivity from " + jid + ", activity=" + activity);
		if (mContext != null) {
			if (!TextUtils.isEmpty(jid)) {
				if(AppConfig.DEBUG) Log.v(TAG_APP, TAG + "updateActivity from jid " + jid + ", userId="+mUserId);
				if(AppConfig.DEBUG) Log.w(TAG_APP, TAG + "updateAvailability: set profileId to -1");
				String profileId = "-1";
				if (!TextUtils.equals(activity, ContactInfoTools.getActivity(mContext, jid, profileId))) {
					ContactInfoTools.setActivity(mContext, activity, jid, profileId, -1);		
				}else{
					if(AppConfig.DEBUG) Log.w(TAG_APP, TAG + "updateActivity from no update due to same activity");
				}
			}
		} else {
			if(AppConfig.DEBUG) Log.e(TAG_APP, TAG + "updateActivity mContext NULL");
		}
	}

	@Override
	public void updateAvailability(String jid, IAvailability av) {

	}

	/**
	 * Keyed by user ID; a repeated value costs one read and no write, and an empty ID only logs a
	 * warning.
	 */
	public void updateAvailability(String userId, int iAvailability) {
		
		if (!TextUtils.isEmpty(userId)) {
			String profileId = "-1";
			if(AppConfig.DEBUG) Log.w(TAG_APP, TAG + "updateAvailability: set profileId to "+profileId);			
			if(AppConfig.DEBUG) Log.v(TAG_APP, TAG + "updateAvailability from userId " + userId+" availability="+iAvailability);
			if (ContactInfoTools.getAvailability(mContext, userId, profileId) != iAvailability) {
				ContactInfoTools.setAvailability(mContext, iAvailability, userId, profileId, -1);
			}else{
				if(AppConfig.DEBUG) Log.w(TAG_APP, TAG + "updateAvailability from no update due to same value");
			}
		} else {
			if(AppConfig.DEBUG) Log.w(TAG_APP, TAG + "updateAvailability cannot find user with jid=" + userId);
		}
	}

	@Override
	public void updateIcon(String jid, IICon ic) {
	}

	/**
	 * This overload and the String-based icon and place overloads below only log; nothing is
	 * stored.
	 */
	public void updateAvatar(String jid, String profileId, InputStream in) {
		if(AppConfig.DEBUG) Log.v(TAG_APP, TAG + "updateAvatar: from " + jid + ", profileId="+profileId+", stream=" + in);
	}

	public void updateIcon(String jid, String profileId, String hash, String uri) {
		if(AppConfig.DEBUG) Log.v(TAG_APP, TAG + "updateIcon from " + jid + ", profileId="+profileId+", hash=" + hash+ ", uri="+uri);
	}

	public void updatePlace(String jid, String profileId, OnPlaceBean place) {
		if(AppConfig.DEBUG) Log.v(TAG_APP, TAG + "updatePlace: from " + jid + ", profileId="+profileId+", place=" + place);
	}

	@Override
	public void updatePlace(String jid, IPlace pl) {
		
	}

	/**
	 * Static JID-to-contact lookup shared by contactExists and addContact.
	 */
	public static ContactHandle getContact(Context a_Context, String jid) {
		if(AppConfig.DEBUG) Log.v(TAG_APP, TAG + "getContactId from " + jid);
		return ContactIMTools.getContactWithJID(a_Context, jid);
	}

	@Override
	public String getFullname(String userId) {
		if(AppConfig.DEBUG) Log.v(TAG_APP, TAG + "getFullname from " + userId);
		return null;
	}

	/**
	 * TextUtils.isEmpty catches both null and "", so either falls back to the user ID.
	 */
	@Override
	public String getResource() {
		String strRet = GenTools.getDeviceID(mContext);
		if(TextUtils.isEmpty(strRet)){
			strRet = mUserId;
		}
		return strRet;
	}
}
