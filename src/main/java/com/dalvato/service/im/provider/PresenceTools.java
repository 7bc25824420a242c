package com.dalvato.service.im.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Static helpers over the presence table. Rows are keyed by user id plus resource, so a user may
 * have one row per resource.
 */
public class PresenceTools {
	private static final String TAG = "PresenceTools - ";

	/**
	 * Presence column
	 */
	public static final String[] PRESENCE_PROJECTION = { Presence.PRESENCE };

	/**
	 * Get the user id from a guid Guid : account_id or account_id/resource_id
	 * 
	 * @param a_strGuid
	 * @return the user id part of the guid
	 */
	public static String getUserId(String a_strGuid) {
		// Null, empty or separator-free guids come back unchanged. For example, "42/phone" gives
		// "42", and "42" gives "42".
		String strUserId = a_strGuid;
		// Check null
		if (!TextUtils.isEmpty(a_strGuid)) {
			// try to find the resource separator
			final int index = a_strGuid.indexOf('/', 0);
			// A separator at position 0 is not treated as one, so "/abc" is returned whole.
			if (index > 0) {
				strUserId = a_strGuid.substring(0, index);
			}

		}
		return strUserId;
	}

	/**
	 * Update presence
	 * 
	 * @param a_Context
	 *            : context
	 * @param a_strPresence
	 *            new presence
	 * @param a_strGuid
	 *            contact id
	 * @param sResourceId
	 *            the contact resource
	 */
	public static void updatePresence(Context a_Context, String a_strPresence, String a_strGuid, String sResourceId) {

		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "updatePresence: a_Guid " + a_strGuid + ", presence=" + a_strPresence);
		}

		// An empty guid writes nothing and logs nothing.
		if (!TextUtils.isEmpty(a_strGuid)) {
			String sUserId = getUserId(a_strGuid);

			if (!TextUtils.isEmpty(sUserId) && !TextUtils.isEmpty(sResourceId)) {
				if (AppConfig.VERBOSE) {
					Log.d("PHONEBOOK", TAG + "updatePresence: sUserId=" + sUserId + ", sResourceId=" + sResourceId);
				}
				// The resource stored comes from sResourceId, not from the guid; any resource part
				// in the guid is dropped by getUserId.
				setData(a_Context, a_strPresence, sUserId, sResourceId);
			}
			else {
				if (AppConfig.VERBOSE)
					Log.e("PHONEBOOK", TAG + "updatePresence FAILED user if or resource invalid");
			}

		}
	}

	/**
	 * Set data
	 * 
	 * @param a_Presence
	 *            presence
	 * @param a_sUserId
	 *            user id
	 * @param a_sResourceId
	 *            resource id
	 */
	public static void setData(Context a_Context, String a_Presence, String a_sUserId, String a_sResourceId) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "setData");
		}

		if (a_Context != null) {
			ContentValues Values = new ContentValues();

			if (!TextUtils.isEmpty(a_Presence)) {
				// Set presence data
				Values.put(Presence.PRESENCE, a_Presence);

				// try to update an existing presence
				int iUpdate = a_Context.getContentResolver().update(Presence.CONTENT_URI, Values, Presence.USERID + "=? and " + Presence.RESOURCE + "=?",
						new String[] { a_sUserId, a_sResourceId });
				// The user/resource pair acts as the key. Zero updated rows means no row exists
				// yet for that pair, so one is inserted.
				if (iUpdate == 0) {
					// No current presence, insert a new presence
					Values.put(Presence.USERID, a_sUserId);
					// User and resource are added only for the insert; the update already matched
					// on them.
					Values.put(Presence.RESOURCE, a_sResourceId);
					a_Context.getContentResolver().insert(Presence.CONTENT_URI, Values);
				}
			}
			else {
				if (AppConfig.DEBUG)
					Log.e("PHONEBOOK", TAG + "setData: data empty");
			}
		}
		else {
			if (AppConfig.DEBUG)
				Log.e("PHONEBOOK", TAG + "setData: invalid context");
		}
	}

	/**
	 * To know if someone is connected from our contact list
	 * 
	 * @param a_strGuid
	 *            The contact id to check, may contain the resource
	 * @return true if somebody is connected otherwise false
	 */
	public static boolean isAvailable(Context a_Context, String a_strGuid) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "isAvailable a_strGuid " + a_strGuid);
		}

		// Long.parseLong throws NumberFormatException when the user id part is not numeric, e.g.
		// for "bob/home".
		boolean bConnected = false;

		// Check null
		if (!TextUtils.isEmpty(a_strGuid)) {
			// retrieve user id from guid
			bConnected = isAvailable(a_Context, Long.parseLong(getUserId(a_strGuid)));
		}
		else {
			if (AppConfig.VERBOSE) {
				Log.e("PHONEBOOK", TAG + "isAvailable: invalid parameter");
			}
		}

		return bConnected;
	}

	/**
	 * To know if someone is connected from our contact list
	 * 
	 * @param a_Guid
	 *            the contact id
	 * @return true if somebody is connected otherwise false
	 */
	public static boolean isAvailable(Context a_Context, long a_Guid) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "setData");
		}

		boolean bConnected = false;
		if (a_Context == null) {
			if (AppConfig.DEBUG)
				Log.w("PHONEBOOK", TAG + "isOnUserContact a_ContentResolver invalid parameter");
		}
		else {
			// get the presence rows of the user
			Cursor c = a_Context.getContentResolver().query(Presence.CONTENT_URI, PRESENCE_PROJECTION, Presence.USERID + "=?", new String[] { Long.toString(a_Guid) }, null);
			// To check if somebody is connected
			if (c != null) {
				// The user counts as available if any one resource row holds "available".
				// Unavailable, unknown and null values are passed over.
				if (c.moveToFirst()) {
					do {
						String strPresence = c.getString(0);

						if (TextUtils.equals(strPresence, Presence.PRESENCE_AVAILABLE)) {
							// somebody is available
							bConnected = true;
							// Leaves the loop at the first match; the cursor is still closed
							// below.
							break;
						}
					} while (c.moveToNext());
				}
				// Close cursor
				c.close();
			}
		}
		return bConnected;
	}

	/**
	 * Reset data table
	 */
	public static void reset(Context a_Context) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "reset");
		}

		if (a_Context != null) {
			// A null selection deletes every row of the table.
			a_Context.getContentResolver().delete(Presence.CONTENT_URI, null, null);
		}
		else {
			if (AppConfig.DEBUG)
				Log.e("PHONEBOOK", TAG + "reset invalid context");
		}
	}

	/**
	 * Update Presence in native DB. Does nothing.
	 * 
	 * @param a_Context
	 *            The context.
	 */
	public static void udpatePresenceInNativeContactDb(Context a_Context) {
	}
}
