/*
 * Static helpers that read and write rows of the contactinfo table through the content resolver at
 * ContactInfo.CONTENT_URI, keyed by user id, by user id plus profile id, or by a uri matched with
 * LIKE. Most readers query with one of the fixed projections below, take the first row or scan
 * every row for a maximum, close the cursor, and return a default such as null, 0 or -1 when
 * nothing matches. Most single-contact writers update matching rows first and insert a new row
 * with the key columns only when the update touched none. The uri-based writers and the "all"
 * writers only update. A few lookups go to the device contacts through ContactAccessFactory
 * instead of the table. The only shared state is the constant projections and the column indexes
 * that address them.
 */
package com.dalvato.service.im.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.event.TEvent;

import java.io.InputStream;

/**
 * This class contains Proc that access or directly modify the contactinfo
 */
public class ContactInfoTools {

	/***** projections *****/
	private static final int ID_COLUMN_INDEX = 0;
	/**
	 * Cursor getters read columns by position, so each index must match the position of its column
	 * in the projection it is used with. For example, getListId reads _listid at index 1 of
	 * CONTACTINFO_LISTID_PROJECTION, and getContactInfoId reads _id at index 0 of the same array.
	 * Reordering a projection means changing the matching index.
	 */
	private static final int LISTID_COLUMN_INDEX = 1;
	private static final int WEBETAG_COLUMN_INDEX = 2;
	private static final int PHOTO_URL_COLUMN_INDEX = 3;
	private static final int PLACE_COLUMN_INDEX = 4;
	private static final int ACTIVITY_COLUMN_INDEX = 1;
	private static final int AVAILABILITY_COLUMN_INDEX = 2;

	/**
	 * The activity value sits at position 1, which ACTIVITY_COLUMN_INDEX addresses in both
	 * getActivity overloads.
	 */
	private static final String[] CONTACTINFO_ACTIVITY_PROJECTION = new String[] {
			"contactinfo._id",
			"contactinfo._activity" };

	/**
	 * Both availability readers call getInt(1), which relies on _availability being the second
	 * entry. _presence is fetched but not read here.
	 */
	protected static final String[] CONTACTINFO_AVAILABILITY_PROJECTION = new String[] {
			"contactinfo._id",
			"contactinfo._availability",
			"contactinfo._presence" };

	private static final String[] CONTACTINFO_PHOTO_PROJECTION = new String[] {
			"contactinfo._id",
			"contactinfo._photourl", };

	private static final String[] CONTACTINFO_PLACE_PROJECTION = new String[] {
			"contactinfo._id",
			"contactinfo._placeid", };

	private static final String[] CONTACTINFO_LISTID_PROJECTION = new String[] {
			"contactinfo._id",
			"contactinfo._listid", };

	private static final String[] CONTACTINFO_WEBETAG_PROJECTION = new String[] {
			"contactinfo._id",
			"contactinfo._website_etag", };

	private static final String[] CONTACTINFO_URI_PROJECTION = new String[] {
			"contactinfo._id",
			"contactinfo._uri", };
	
	/**
	 * Single-column projections like this one are read with index 0 by their callers.
	 */
	private static final String[] CONTACTINFO_DISPLAYNAME_PROJECTION = new String[] {
		"contactinfo._displayname", 
	};
	
	private static final String[] CONTACTINFO_UNTIL_DATE_PROJECTION = new String[] {
			"contactinfo._until_date",};

	/**
	 * Read at index 0 by getUserId after a LIKE match on _uri.
	 */
	private static final String[] CONTACTINFO_USERID_PROJECTION = new String[] {
			"contactinfo._userid",
	}; 

	/***** trace *****/
	private static final String TAG = "ContactInfoTools - ";

	/**
	 * Do this contact exist
	 * 
	 * @param a_Context
	 * @param a_iUserid
	 *            userid
	 * @return if exist or not
	 */
	public static boolean contactExist(Context a_Context, String a_iUserid) {
		// Stays false when the factory returns no ContactAccess, so a missing contacts backend
		// reads as "no such contact".
		boolean k_bReturn = false;
		ContactAccess k_oContactAccess = ContactAccessFactory.create(a_Context);
		if (k_oContactAccess != null) {
			// The user id is passed as a phone number. A handle whose ContactId is -1 means the
			// device contacts had no match.
			ContactHandle k_oContactHandle = k_oContactAccess.getContactHandleWithPhoneNumber(a_iUserid);
			k_bReturn = (k_oContactHandle.ContactId != -1);
		}
		return k_bReturn;
	}

	/**
	 * Get one contact return DisplayName
	 * @param a_Context
	 * @param a_iUserid
	 *            userid contact to search
	 * @return DisplayName
	 */
	public static String getDisplayName(Context a_Context, String a_iUserid) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "getDisplayName");
		}
		String k_sDisplayName = null;
		ContactAccess k_oContactAccess = ContactAccessFactory.create(a_Context);
		if (k_oContactAccess != null) {
			ContactHandle k_oContactHandle = k_oContactAccess.getContactHandleWithPhoneNumber(a_iUserid);
			// Only a found contact (ContactId not -1) is asked for its name. Otherwise the method
			// returns null, just as it does when no ContactAccess is available.
			if (k_oContactHandle.ContactId != -1) {
				if (k_oContactAccess != null) {
					k_sDisplayName = k_oContactAccess.getName(k_oContactHandle);
				}
			}
		}
		return k_sDisplayName;
	}

	// /////////////////////////////////////////////////////////////
	/**
	 * Get Activity of a contact
	 *
	 * @param a_Context
	 * @param a_iUserId
	 *            userid of the contact
	 * @param a_iProfileId
	 *            Profile
	 * @return a String activity
	 */
	public static String getActivity(Context a_Context, String a_iUserId, String a_iProfileId) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "getActivity: userId=" + a_iUserId + ", profileId=" + a_iProfileId);
		}
		String k_sActivity = null;
		if (a_Context != null) {
			// Filters on both user and profile. The empty sort string leaves the order to the
			// provider, so when several rows match, whichever row comes first supplies the
			// activity.
			Cursor c = a_Context.getContentResolver().query(ContactInfo.CONTENT_URI, CONTACTINFO_ACTIVITY_PROJECTION,
					"_userid=? AND _profileid=?", new String[] { a_iUserId, a_iProfileId }, "");
			if (c != null) {
				if (c.moveToFirst()) {
					k_sActivity = c.getString(ACTIVITY_COLUMN_INDEX);
				}
				c.close();
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "getActivity invalid context");
			}
		}
		return k_sActivity;
	}
	
	public static String getActivity(Context a_Context, String a_iUserId) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "getActivity: userId=" + a_iUserId);
		}
		String k_sActivity = null;
		if (a_Context != null) {
			// Without a profile filter every row of the user matches. Sorting by _modified DESC
			// makes the most recently modified row supply the activity.
			Cursor c = a_Context.getContentResolver().query(ContactInfo.CONTENT_URI, CONTACTINFO_ACTIVITY_PROJECTION,
					"_userid=?", new String[] { a_iUserId },
					"_modified DESC");
			if (c != null) {
				if (c.moveToFirst()) {
					k_sActivity = c.getString(ACTIVITY_COLUMN_INDEX);
				}
				c.close();
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "getActivity invalid context");
			} 
		}
		return k_sActivity;
	}

	/**
	 * Get Availability of a contact, among the present entries of that profile
	 * 
	 * @param a_Context
	 * @param a_iUserId
	 *            userid of the contact
	 * @param a_iProfileId
	 *            Profile
	 * @return the highest availability of the contact, at least 1
	 */
	public static int getAvailability(Context a_Context, String a_iUserId, String a_iProfileId) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + " getAvailability: userId=" + a_iUserId + ", profileId="
					+ a_iProfileId);
		}
		// Starting at 1 gives a floor. If no present row exists the result is 1, and rows with
		// availability 0 and 3 give 3. A lone row with 0 still gives 1.
		int k_iAvailibility = 1;
		if (a_Context != null) {
			// Only rows with _presence=1 for this user and profile are considered.
			Cursor c = a_Context.getContentResolver().query(ContactInfo.CONTENT_URI,
					CONTACTINFO_AVAILABILITY_PROJECTION,
					"_userid=? AND _profileid=? AND _presence=1", new String[] { a_iUserId,
							a_iProfileId }, "_availability DESC");
			int k_iCAvailibility;
			if (c != null) {
				// The loop keeps a running maximum over every row rather than trusting the DESC
				// sort to put the highest value first.
				while (c.moveToNext()) {
					k_iCAvailibility = c.getInt(1);
					if (k_iCAvailibility > k_iAvailibility) {
						k_iAvailibility = k_iCAvailibility;
					}
				}
				c.close();
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "getAvailability invalid context");
			} 
		}
		return k_iAvailibility;
	}
	
	public static int getAvailability(Context a_Context, String a_iUserid) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + " getAvailability: userId=" + a_iUserid);
		}
		// Unlike the profile overload, this starts at 0 and counts every row of the user whether
		// present or not. Because the loop takes the maximum over all rows, a present row with 2
		// and an absent row with 4 give 4, despite the presence-first ordering.
		int k_iAvailibility = 0;
		if (a_Context != null) {
			Cursor c = a_Context.getContentResolver().query(ContactInfo.CONTENT_URI,
					CONTACTINFO_AVAILABILITY_PROJECTION, "_userid=?", new String[] { a_iUserid },
					"_presence DESC, _availability DESC");
			int k_iCAvailibility;
			if (c != null) {
				while (c.moveToNext()) {
					k_iCAvailibility = c.getInt(1);
					if (k_iCAvailibility > k_iAvailibility) {
						k_iAvailibility = k_iCAvailibility;
					}
				}
				c.close();
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "getAvailability: invalid context");
			} 
		}
		return k_iAvailibility;
	}
	
	public static long getUntilDate(Context a_Context, String a_iUserid) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getUntilDate: userId=" + a_iUserid);
        }
        // Returns the _until_date of the first row for the user, or 0 when no row matches. The
        // finally block closes the cursor even on the early return.
        Cursor c = a_Context.getContentResolver().query(ContactInfo.CONTENT_URI,
        		CONTACTINFO_UNTIL_DATE_PROJECTION, "_userid=?", new String[] { a_iUserid }, null);
        try {
            if (c.moveToFirst()) {
                return c.getLong(0);
            }
        } finally {
            c.close();
        }
        return 0;
    }

	/**
	 * Get PlaceID of a contact
	 * 
	 * @param a_Context
	 * @param a_iUserId
	 *            userid of the contact
	 * @param a_iProfileId
	 *            Profile
	 * @return the PlaceID of the contact, -1 if none
	 */
	public static long getPlaceID(Context a_Context, String a_iUserId, String a_iProfileId) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + " getPlace: userId=" + a_iUserId + ", profileId="
					+ a_iProfileId);
		}
		// -1 is the "no place" result. It is kept when the context is null, the cursor is null or
		// no row matches.
		long k_lPlaceID = -1;
		if (a_Context != null) {
			Cursor c = a_Context.getContentResolver().query(ContactInfo.CONTENT_URI, CONTACTINFO_PLACE_PROJECTION,
					"_userid=? AND _profileid=?", new String[] { a_iUserId, a_iProfileId }, "");
			if (c != null) {
				if (c.moveToFirst()) {
					// _placeid is read as an int and widened to long.
					k_lPlaceID = c.getInt(1);
				}
				c.close();
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "getPlaceID invalid context");
			} 
		}
		// A stored 0 is reported the same way as a missing row. For example, a row with _placeid 0
		// returns -1.
		if (k_lPlaceID == 0) {
			k_lPlaceID = -1;
		}
		return k_lPlaceID;
	}

	/**
	 * Get Photo of a contact
	 * 
	 * @param a_Context
	 * @param a_iUserId
	 *            userid of the contact
	 * @param a_iProfileId
	 *            Profile
	 * @return a byte[]
	 */
	public static byte[] getPhoto(Context a_Context, String a_iUserId, String a_iProfileId) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "getPhoto");
		}
		byte[] k_bPhoto = null;
		Cursor c = null;
		if (a_Context != null) {
			c = a_Context.getContentResolver().query(ContactInfo.CONTENT_URI, CONTACTINFO_PHOTO_PROJECTION,
					"_userid=? AND _profileid=?", new String[] { a_iUserId, a_iProfileId }, "");
			if (c != null) {
				if (c.moveToFirst()) {
					// The bytes come from the second projected column, _photourl, of the first
					// matching row. The result is null when no row matches.
					k_bPhoto = c.getBlob(1);
				}
				c.close();
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "getPhoto invalid context");
			} 
		}
		return k_bPhoto;
	}

	/**
	 * Set value of a string colunm depending on a userid
	 * 
	 * @param a_Context
	 * @param strColumn
	 *            column to modify
	 * @param a_Str
	 *            the value of that column
	 * @param userId
	 *            corresponding userid
	 * @param a_ProfileId 
	 *            Profile
	 * @param date
	 *            modified date, not set if not positive
	 */
	protected static void setStringValue(Context a_Context, String strColumn, String a_Str,
			String userId, String a_ProfileId, long date) {

		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "setStringValue: column=" + strColumn + ", value=" + a_Str + ", userId=" + userId
					+ ", profileId=" + a_ProfileId);
		}
		// Check if exist
		if (a_Context != null) {
			// The values hold only the target column and, when a positive date is given,
			// _modified. Other columns of an existing row are left as they are.
			ContentValues values = new ContentValues();
			values.put(strColumn, a_Str);
			// A date of 0 or below leaves the stored _modified unchanged on update and absent on
			// insert.
			if (date > 0) {				
				values.put("_modified", date);
			}
			// Upsert step: update every row with this user and profile through the URI returned by
			// IMProvider.appendModified(CONTENT_URI, false). The insert below goes to the plain
			// CONTENT_URI.
			if (a_Context.getContentResolver().update(
					IMProvider.appendModified(
							ContactInfo.CONTENT_URI, false), 
					values,
					"_userid=? and _profileid=?", new String[] { userId, a_ProfileId }) == 0) {
				// if not exist add it
				values.put("_userid", userId);
				// The key columns are added only for the insert, so the update never rewrites
				// them. A new row carries just the one value, its keys and an optional _modified.
				values.put("_profileid", a_ProfileId);
				a_Context.getContentResolver().insert(ContactInfo.CONTENT_URI, values);
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "setStringValue invalid context");
			}
		}
	}

	/**
	 * Set activity
	 * 
	 * @param a_Context
	 * @param a_Activity
	 *            the new value
	 * @param userId
	 *            userid of the contact
	 * @param a_ProfileId 
	 *            Profile
	 */
	public static void setActivity(Context a_Context, String a_Activity, String userId,
			String a_ProfileId, long date) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "setActivity: userId=" + userId + ", profileId=" + a_ProfileId + ", activity="
					+ a_Activity);
		}
		// Delegates to setStringValue, so an unknown user and profile pair gets a new row holding
		// only its activity.
		setStringValue(a_Context, "_activity", a_Activity, userId, a_ProfileId, date);
	}

	/**
	 * Set photo
	 * 
	 * @param a_Context
	 * @param a_PhotoUrl
	 *            url for the photo
	 * @param userId
	 *            userid of the contact
	 * @param a_Profiled 
	 * 			  profil id
	 */
	public static void setPhotoUrl(Context a_Context, String a_PhotoUrl, String userId,
			String a_Profiled, long date) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "setPhotoUrl");
		}
		// Same upsert as setActivity, applied to the _photourl column.
		setStringValue(a_Context, "_photourl", a_PhotoUrl, userId, a_Profiled, date);
	}

	/**
	 * Set Place Localisation (not implemented)
	 * 
	 * @param a_Context
	 * @param a_Latitude
	 * @param a_Longitude
	 * @param a_PlLabel
	 * @param a_Street
	 * @param a_Town
	 * @param a_State
	 * @param a_Country
	 * @param a_ZipCode
	 * @param userId
	 *            userid of the contact
	 * @param a_Profileid
	 * 			  profil id
	 */
	public static void setPlace(Context a_Context, double a_Latitude, double a_Longitude,
			String a_PlLabel, String a_Street, String a_Town, String a_State,
			String a_Country, String a_ZipCode, String userId, long a_Profileid) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "NOT IMPLEMENTED setPlace");
		}
	}

	/**
	 * Set availability of one contact
	 * 
	 * @param a_Context
	 * @param a_Availability
	 *            the value, see ContactInfo
	 * @param userId
	 *            userid of the contact
	 * @param a_ProfileId
	 *            profil id
	 * @param date
	 * 			  modified date, not set if not positive
	 */
	public static void setAvailability(Context a_Context, int a_Availability,
			String userId, String a_ProfileId, long date) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "setAvailability: userId=" + userId + ", profileId=" + a_ProfileId + ", availability="
					+ a_Availability);
		}
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "setAvailability");
		}
		if (a_Context != null) {
			// Same update-then-insert pattern as setStringValue, but the update goes to the plain
			// CONTENT_URI rather than through IMProvider.appendModified.
			ContentValues values = new ContentValues();
			values.put("_availability",
					a_Availability);
			if (date > 0) {				
				values.put("_modified", date);
			}
			if (a_Context.getContentResolver().update(ContactInfo.CONTENT_URI,
					values, 
					"_userid=? and _profileid=?", new String[] { userId, a_ProfileId }) == 0) {
				// Keys are added only after the update matched no row, so the inserted row holds
				// availability, keys and the optional _modified.
				values.put("_userid", userId);
				values.put("_profileid", a_ProfileId);
				a_Context.getContentResolver().insert(ContactInfo.CONTENT_URI, values);
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "setActivity invalid context");
			} 
		}
	}

	/**
	 * Set this availability for all contact
	 * 
	 * @param a_Context
	 * @param a_Availability
	 *            the new value will be set as all availability value
	 */
	public static void setAllAvailability(Context a_Context, int a_Availability) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "setAllAvailability: set availability=" + a_Availability);
		}
		if (a_Context != null) {
			ContentValues values = new ContentValues();
			values.put("_availability",
					a_Availability);
			// A null selection updates every row. Nothing is inserted, so an empty table stays
			// empty.
			a_Context.getContentResolver().update(ContactInfo.CONTENT_URI,
					values, null, null);
		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "setAllAvailability: invalid context");
			} 
		}
	}

	/**
	 * Update presence of one contact
	 * 
	 * @param a_Context
	 * @param userId
	 *            userid of the contact
	 * @param bIsConnected
	 *            the new presence for one contact
	 */
	public static void updatePresence(Context a_Context, String userId,
			boolean bIsConnected) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "updatePresence: set presence=" + bIsConnected + " to userId=" + userId);
		}
		if (a_Context != null) {
			// Keyed by user id alone, so every profile row of that user gets the same presence.
			// The fallback insert writes only _presence and _userid, with no _profileid.
			ContentValues values = new ContentValues(1);
			if (bIsConnected) {
				values.put("_presence",
						1);
			} else {
				values.put("_presence",
						0);
			}
			if (a_Context.getContentResolver().update(ContactInfo.CONTENT_URI,
					values, "_userid=?", new String[] { userId }) == 0) {
				values.put("_userid", userId);
				a_Context.getContentResolver().insert(ContactInfo.CONTENT_URI, values);
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "updatePresence: invalid context");
			} 
		}
	}

	/**
	 * Set this presence for all contact
	 * 
	 * @param a_Context
	 * @param bIsConnected
	 *            the new presence will be set as all presence value
	 */
	public static void setAllPresence(Context a_Context, boolean bIsConnected) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "setAllPresence: set presence=" + bIsConnected);
		}
		if (a_Context != null) {
			ContentValues values = new ContentValues();
			if (bIsConnected) {
				values.put("_presence",
						1);
			} else {
				values.put("_presence",
						0);
			}
			// Like setAllAvailability, this updates all rows and inserts none.
			a_Context.getContentResolver().update(ContactInfo.CONTENT_URI,
					values, null, null);
		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "setAllPresence: invalid context");
			} 
		}
	}

	/**
	 * Set photo of one contact (not implemented)
	 * 
	 * @param a_Context
	 * @param a_Photo
	 *            the new photo for one contact
	 * @param a_UserId
	 *            userid of the contact
	 * @param a_ProfileId 
	 */
	public static void setPhoto(Context a_Context, InputStream a_Photo, long a_UserId, String a_ProfileId) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "setPhoto: userId=" + a_UserId + ", profileId=" + a_ProfileId);
		}
		if (a_Context != null) {
			ContentValues values = new ContentValues(); 
			if (a_Photo != null) {
				if (AppConfig.VERBOSE) {
					Log.e("PHONEBOOK", TAG + "setPhoto UNIMPLEMENTED");
				}	
			} else {
				if (AppConfig.DEBUG) {
					Log.e("PHONEBOOK", TAG + "a_Photo null");
				}
			}
		
		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "setActivity invalid context");
			} 
		}
	}

	/**
	 * Get the list id of a contacthandle
	 * 
	 * @param a_Context
	 * @param a_ContactHandle
	 *            the contact
	 * @return long key
	 */
	public static long getListId(Context a_Context, ContactHandle a_ContactHandle) {
		// 0 is returned when the context or handle is null, or when no row matches.
		long k_lReturn = 0;
		if (a_Context != null && a_ContactHandle != null) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "getListId: LookupKey=" + a_ContactHandle.LookupKey);
			}
			// Rows are matched by _placeid against the handle's ContactId, and the newest by
			// _modified supplies _listid.
			Cursor c = a_Context.getContentResolver().query(ContactInfo.CONTENT_URI,
					CONTACTINFO_LISTID_PROJECTION, "_placeid=?",
					new String[] { String.valueOf(a_ContactHandle.ContactId) },
					"_modified DESC");
			if (c != null) {
				if (c.moveToFirst()) {
					k_lReturn = c.getLong(LISTID_COLUMN_INDEX);
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "getListId: result=" + k_lReturn);
					}
				}
				c.close();
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "getListId invalid parameter");
			} 
		}
		return k_lReturn;
	}
	
	/**
	 * Get the contactinfo id of a contacthandle
	 * 
	 * @param a_Context
	 * @param a_ContactHandle
	 *            the contact
	 * @return the id, -1 if not found
	 */
	public static long getContactInfoId(Context a_Context,
			ContactHandle a_ContactHandle) {
		// -1 means not found. Rows are matched by _userid against the handle's LookupKey, and the
		// newest row's _id is read from index 0 of the list-id projection.
		long k_lReturn = -1;
		if (a_Context != null && a_ContactHandle != null) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "getListId: LookupKey=" + a_ContactHandle.LookupKey);
			}
			Cursor c = a_Context.getContentResolver().query(ContactInfo.CONTENT_URI,
					CONTACTINFO_LISTID_PROJECTION, "_userid=?",
					new String[] { String.valueOf(a_ContactHandle.LookupKey) },
					"_modified DESC");
			if (c != null) {
				if (c.moveToFirst()) {
					k_lReturn = c.getLong(ID_COLUMN_INDEX);
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "getListId: result=" + k_lReturn);
					}
				}
				c.close();
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "getListId invalid parameter");
			} 
		}
		return k_lReturn;
	}

	/**
	 * Get the WebUrl
	 * 
	 * @param a_Context
	 * @param a_ContactHandle
	 * @return webUrl
	 */
	public static String getWebUrl(Context a_Context, ContactHandle a_ContactHandle) {
		// Returns the _website_etag column of the newest row whose _userid equals the handle's
		// LookupKey.
		return getData(a_Context, CONTACTINFO_WEBETAG_PROJECTION, 1,
				a_ContactHandle);
	}

	/**
	 * Get the Uri
	 * 
	 * @param a_Context
	 * @param a_ContactHandle
	 * @return uri
	 */
	public static String getUri(Context a_Context, ContactHandle a_ContactHandle) {
		// Same lookup as getWebUrl, returning the _uri column.
		return getData(a_Context, CONTACTINFO_URI_PROJECTION, 1, a_ContactHandle);
	}

	/**
	 * Shared reader: iIndex is a position in strArrayProjection, and the newest row by _modified
	 * wins. Null comes back for a null context or handle, or when no row matches. The log text
	 * names getWebUrl whichever caller is using it.
	 */
	private static String getData(Context a_Context, String[] strArrayProjection,
			int iIndex, ContactHandle a_ContactHandle) {
		String k_sReturn = null;
		if (a_Context != null && a_ContactHandle != null) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "getWebUrl: LookupKey=" + a_ContactHandle.LookupKey);
			}
			Cursor c = a_Context.getContentResolver().query(ContactInfo.CONTENT_URI,
					strArrayProjection, "_userid=?", new String[] { String
							.valueOf(a_ContactHandle.LookupKey) },
					"_modified DESC");
			if (c != null) {
				if (c.moveToFirst()) {
					k_sReturn = c.getString(iIndex);
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "getWebUrl: result=" + k_sReturn);
					}
				}
				c.close();
			}
		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "getWebUrl invalid parameter");
			} 
		}
		return k_sReturn;
	}

    public static String getUserInfoDisplayName(Context a_Context, String a_Uri) {
        // The uri is turned into a LIKE pattern by TEvent.extractNumberForLikeQuery. The first
        // matching row's _displayname is returned, or null when nothing matches, and the cursor is
        // always closed in finally.
        String k_sUri = TEvent.extractNumberForLikeQuery(a_Uri);
        Cursor c = a_Context.getContentResolver().query(ContactInfo.CONTENT_URI,
                CONTACTINFO_DISPLAYNAME_PROJECTION, "_uri like ?",
                new String[] { String.valueOf(k_sUri) }, null);
        try {
            if (c.moveToFirst()) {
                return c.getString(0);
            }
        } finally {
            c.close();
        }
        return null;
    }
    
    public static String getUserId(Context a_Context, String a_Uri) {
        // Same LIKE lookup as getUserInfoDisplayName, returning the _userid of the first match.
        String k_sUri = TEvent.extractNumberForLikeQuery(a_Uri);
        Cursor c = a_Context.getContentResolver().query(ContactInfo.CONTENT_URI,
                CONTACTINFO_USERID_PROJECTION, "_uri like ?",
                new String[] { String.valueOf(k_sUri) }, null);
        try {
            if (c.moveToFirst()) {
                return c.getString(0);
            }
        } finally {
            c.close();
        }
        return null;
    }
    
    public static void setAvailability(Context a_Context, String a_Uri, int a_Availability) {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "setAvailability: userUri=" + a_Uri
    				+ ", availability=" + a_Availability);
    	}
    	if (a_Context != null) {
    		ContentValues values = new ContentValues(1);
    		values.put("_availability", a_Availability);
    		// Matches _uri exactly with the raw uri, unlike the LIKE-based uri methods. When no
    		// row matches, it only logs an error and inserts nothing.
    		if (a_Context.getContentResolver().update(ContactInfo.CONTENT_URI, 
    				values, "_uri=?",	new String[] { a_Uri }) == 0) {
    			Log.e("PHONEBOOK", TAG + "setAvailability failed");
    		}
    	} else {
    		Log.e("PHONEBOOK", TAG + "setAvailability invalid context");
    	}
    }

	public static void setAvailability(Context a_Context, String a_Uri,
			int a_Availability, long untilDate) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "setAvailability: userUri=" + a_Uri
					+ ", availability=" + a_Availability + ", untilDate=" + untilDate);
		}
		if (a_Context != null) {
			ContentValues values = new ContentValues(2);
			values.put("_availability", a_Availability);
			values.put("_until_date", untilDate);
			// Matches by LIKE on the extracted pattern and writes availability and until date
			// together to every matching row. There is no insert on a miss.
			String k_sUri = TEvent.extractNumberForLikeQuery(a_Uri);
			
			if (a_Context.getContentResolver().update(ContactInfo.CONTENT_URI, 
					values,"_uri like ?", new String[] { k_sUri }) == 0) {
    			Log.e("PHONEBOOK", TAG + "setAvailability failed");
    		}
		} else {
    		Log.e("PHONEBOOK", TAG + "setAvailability invalid context");
    	}
    }    
    
    public static void setAvailabilityById(Context a_Context, String userId, int a_Availability) {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "setAvailability: userId=" + userId
    				+ ", availability=" + a_Availability);
    	}
    	if (a_Context != null) {
    		ContentValues values = new ContentValues(1);
    		values.put("_availability", a_Availability);
    		// Updates every profile row of the user. When none exists it only logs and inserts
    		// nothing.
    		if (a_Context.getContentResolver().update(ContactInfo.CONTENT_URI, 
    				values, "_userid=?",	new String[] { userId }) == 0) {
    			Log.e("PHONEBOOK", TAG + "setAvailability failed");
    		}
    	} else {
    		Log.e("PHONEBOOK", TAG + "setAvailability invalid context");
    	}
    }

    public static void delete(Context context, String a_Uri) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "delete uri=" + a_Uri);
        }
        // Deletes every row whose _uri matches the LIKE pattern, so more than one row can go.
        String k_sUri = TEvent.extractNumberForLikeQuery(a_Uri);
        context.getContentResolver().delete(
                ContactInfo.CONTENT_URI,
                "_uri like ?",
                new String[] { k_sUri});
    }
    
    public static void deleteAll(Context context) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "deleteAll");
        }
        // Null selection and arguments remove every row of the table.
        context.getContentResolver().delete(
                ContactInfo.CONTENT_URI,
                null, null);
    }

	public static ContactHandle getContactHandle(Context a_Context, String a_Uri) {
		String lookupKey = null;
		// Takes the _userid of the first row whose _uri matches the LIKE pattern and uses it as
		// the lookup key for ContactAccessFactory.create. The result is null when no row matches.
		String k_sUri = TEvent.extractNumberForLikeQuery(a_Uri);
		
		Cursor cur = a_Context.getContentResolver().query(
				ContactInfo.CONTENT_URI,
				new String[] { "_userid" },
				"_uri like ?",
				new String[] { k_sUri}, null);
		if (cur != null) { 
			if (cur.moveToFirst()) {
				lookupKey = cur.getString(0);
			}
			cur.close();
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "lookupKey=" + lookupKey);
		}
		return (lookupKey == null) ? null : ContactAccessFactory.create(a_Context, lookupKey);
	}


	/**
	 * Positions in the array returned by getEtags.
	 */
	public static final int ETAG_NOTE = 0;
	public static final int ETAG_PHOTO = 1;
	public static final int ETAG_WEBSITE = 2;
	
	public static String[] getEtags(Context a_Context, String a_Uri) {
		String[] k_sReturn = null;
		String k_sUri = TEvent.extractNumberForLikeQuery(a_Uri);
		// The projection order must stay note, photo, website so that ETAG_NOTE, ETAG_PHOTO and
		// ETAG_WEBSITE index the result correctly. The result is null when no row matches or the
		// cursor is null.
		Cursor cur = a_Context.getContentResolver().query(
				ContactInfo.CONTENT_URI,
				new String[] { "_note_etag",
						"_photo_etag",
						"_website_etag" },
				"_uri like ?",
				new String[] { k_sUri}, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				k_sReturn = new String[] { cur.getString(0), cur.getString(1),
						cur.getString(2) };
			}
			cur.close();
		}
		return k_sReturn;
	}
}
