package com.dalvato.service.event;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.tools.SmsTools;

/**
 * One row of the event table (calls, SMS, chats, statuses, birthdays, invitations), its column
 * values, and the static helpers that read and update event rows through Event.CONTENT_URI.
 */
public class TEvent
{
	private static final String TAG = "TEvent - ";

	/**
	 * Columns read by load(Cursor), in this order.
	 */
	public static final String[] PROJECTION_ALL = new String[] {
		"_id", "_type", "_read", "_status", "_priority", "_begin", "_end", "_contactid",
		"_rawcontactid", "_contactlookupkey", "_msisdn", "_data", "_datasizemax", "_lparam",
		"_modified", "_created", "_exid", "_xmppid", "_service", "_mergeid" };

	/**
	 * Columns a sync item carries (same order as PROJECTION_ALL).
	 */
	public static final String[] PROJECTION_SYNC = PROJECTION_ALL;

	/** merge key of the messages of the user himself */
	private static final String ME_KEY = "me";

	/** database id of the contacts in the sync id table */
	private static final int CONTACT_DB_ID = 1 << 1;

	public long Id;
	public int Type;
	public int Read;
	public int Status;
	public int Priority;
	public long Begin;
	public long End;
	public String Msisdn;
	public String Data;
	public long LParam;
	public long ExId;
	public long ContactId = -1;
	public long RawContactId = -1;
	public String ContactLookupKey;
	public long Created;
	public long Modified;
	public String sMergeId;
	public String XmppId;
	public int iService;
	/** service name of a sync item, turned into iService by serviceToInt() */
	public String Service;
	/** server GUID of the contact, sync items only */
	public long ContactGUID = -1;

	/**
	 * Fills the fields from the current row of a cursor on PROJECTION_ALL (or a projection with the
	 * same order).
	 * @return false if the cursor has no current row
	 */
	public boolean load(Cursor a_Cursor)
	{
		if (a_Cursor == null || a_Cursor.isBeforeFirst() || a_Cursor.isAfterLast())
		{
			return false;
		}
		try
		{
			Id = a_Cursor.getLong(0);
			Type = a_Cursor.getInt(1);
			Read = a_Cursor.getInt(2);
			Status = a_Cursor.getInt(3);
			Priority = a_Cursor.getInt(4);
			Begin = a_Cursor.getLong(5);
			End = a_Cursor.getLong(6);
			ContactId = a_Cursor.getLong(7);
			RawContactId = a_Cursor.getLong(8);
			ContactLookupKey = a_Cursor.getString(9);
			Msisdn = a_Cursor.getString(10);
			Data = a_Cursor.getString(11);
			LParam = a_Cursor.getLong(13);
			Modified = a_Cursor.getLong(14);
			Created = a_Cursor.getLong(15);
			ExId = a_Cursor.getLong(16);
			XmppId = a_Cursor.getString(17);
			iService = a_Cursor.getInt(18);
			sMergeId = a_Cursor.getString(19);
		}
		catch (RuntimeException e)
		{
			Log.e("PHONEBOOK", TAG + "load " + e.toString());
			return false;
		}
		return true;
	}

	/**
	 * Loads the row Event.CONTENT_URI/a_Id.
	 * @return false if there is no such row
	 */
	public boolean load(Context a_Context, String[] a_Projection, String a_Id)
	{
		boolean bLoaded = false;
		Cursor oCursor = a_Context.getContentResolver().query(Uri.withAppendedPath(Event.CONTENT_URI, a_Id),
				a_Projection, null, null, null);
		if (oCursor != null)
		{
			if (oCursor.moveToFirst())
			{
				bLoaded = load(oCursor);
			}
			oCursor.close();
		}
		return bLoaded;
	}

	/**
	 * Inserts this event as a local one.
	 * @param a_Notify false to insert without change notification
	 */
	public void insertInDatabase(Context a_Context, boolean a_Notify)
	{
		a_Context.getContentResolver().insert(EventProvider.appendNotification(Event.CONTENT_URI, a_Notify), toValues(false));
	}

	/**
	 * @return the column values of the fields (not _id, not _source)
	 */
	public ContentValues toValues()
	{
		ContentValues oValues = new ContentValues(20);
		oValues.put("_type", Type);
		oValues.put("_read", Read);
		oValues.put("_status", Status);
		oValues.put("_priority", Priority);
		oValues.put("_begin", Begin);
		oValues.put("_end", End);
		oValues.put("_msisdn", Msisdn);
		oValues.put("_data", Data);
		oValues.put("_lparam", LParam);
		oValues.put("_exid", ExId);
		oValues.put("_contactid", ContactId);
		oValues.put("_rawcontactid", RawContactId);
		oValues.put("_contactlookupkey", ContactLookupKey);
		oValues.put("_created", Created);
		oValues.put("_modified", Modified);
		oValues.put("_mergeid", sMergeId != null ? sMergeId : createMergeId(ContactId, Msisdn));
		oValues.put("_xmppid", XmppId);
		oValues.put("_service", iService);
		return oValues;
	}

	/**
	 * @param a_FromServer true for an event received from the sync server (_source 1), false for
	 *        a local one
	 */
	public ContentValues toValues(boolean a_FromServer)
	{
		ContentValues oValues = toValues();
		oValues.put("_source", a_FromServer ? 1 : 0);
		return oValues;
	}

	/**
	 * Links this event to a contact (nothing to link when null).
	 */
	public void setContactHandle(ContactHandle a_ContactHandle)
	{
		if (a_ContactHandle != null)
		{
			ContactId = a_ContactHandle.ContactId;
			RawContactId = a_ContactHandle.RawContactId;
			ContactLookupKey = a_ContactHandle.LookupKey;
		}
	}

	/**
	 * Sets iService from the service of a sync item: a social network name or a number (anything
	 * else leaves it unchanged).
	 */
	public void serviceToInt()
	{
		if (Service != null)
		{
			SocialNetworkType oType = SocialNetworkType.fromName(Service);
			if (oType != null)
			{
				iService = oType.getId();
			}
			else
			{
				try
				{
					iService = Integer.parseInt(Service);
				}
				catch (NumberFormatException e)
				{
					if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "serviceToInt unknown service " + Service);
				}
			}
		}
	}

	public void setAsRead(Context a_Context, long a_Id)
	{
		setAsRead(a_Context, a_Id, ExId, Type, true);
	}

	/**
	 * @return the merge key of the events of a contact (when known) or of a number
	 */
	public static String createMergeId(long a_ContactId, String a_Msisdn)
	{
		if (a_ContactId > 0)
		{
			return "c" + a_ContactId;
		}
		if (TextUtils.isEmpty(a_Msisdn))
		{
			return getMeKey();
		}
		return "n" + a_Msisdn;
	}

	public static String getMeKey()
	{
		return ME_KEY;
	}

	public static int getEventCount(Context a_Context)
	{
		int iCount = 0;
		Cursor oCursor = a_Context.getContentResolver().query(Event.CONTENT_URI, new String[] { "_id" }, null, null, null);
		if (oCursor != null)
		{
			iCount = oCursor.getCount();
			oCursor.close();
		}
		return iCount;
	}

	/**
	 * Turns a SIP or tel uri (or a plain number) into a LIKE pattern on its number: "%" and its
	 * last 8 digits, "%" again to pass a domain. A name that is no number is matched whole.
	 */
	public static String extractNumberForLikeQuery(String a_Uri)
	{
		if (a_Uri == null)
		{
			return "%";
		}
		String strUser = a_Uri;
		int iIndex = strUser.indexOf(':');
		if (iIndex >= 0)
		{
			strUser = strUser.substring(iIndex + 1);
		}
		iIndex = strUser.indexOf('@');
		if (iIndex >= 0)
		{
			strUser = strUser.substring(0, iIndex);
		}
		iIndex = strUser.indexOf(';');
		if (iIndex >= 0)
		{
			strUser = strUser.substring(0, iIndex);
		}
		StringBuilder oDigits = new StringBuilder();
		for (int i = 0; i < strUser.length(); i++)
		{
			char c = strUser.charAt(i);
			if (Character.isDigit(c))
			{
				oDigits.append(c);
			}
			else if (c != '+' && c != '-' && c != ' ' && c != '.' && c != '(' && c != ')')
			{
				// not a number
				return "%" + strUser + "%";
			}
		}
		String strDigits = oDigits.toString();
		if (strDigits.length() > 8)
		{
			strDigits = strDigits.substring(strDigits.length() - 8);
		}
		return "%" + strDigits + "%";
	}

	/**
	 * Marks an event read; an inbox SMS (a_Type 101, a_ExId its id in the SMS store) is also
	 * marked read there.
	 * @param a_Notify false to update without change notification
	 */
	public static void setAsRead(Context a_Context, long a_Id, long a_ExId, int a_Type, boolean a_Notify)
	{
		ContentValues oValues = new ContentValues(1);
		oValues.put("_read", 0);
		a_Context.getContentResolver().update(
				EventProvider.appendNotification(ContentUris.withAppendedId(Event.CONTENT_URI, a_Id), a_Notify),
				oValues, null, null);

		if (a_Type == 101 && a_ExId > 0)
		{
			oValues = new ContentValues(1);
			oValues.put("read", 1);
			try
			{
				a_Context.getContentResolver().update(ContentUris.withAppendedId(SmsTools.SMS_URI, a_ExId), oValues, null, null);
			}
			catch (RuntimeException e)
			{
				if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "setAsRead sms " + e.toString());
			}
		}
	}

	public static void setAllAsRead(Context a_Context)
	{
		ContentValues oValues = new ContentValues(1);
		oValues.put("_read", 0);
		a_Context.getContentResolver().update(Event.CONTENT_URI, oValues, "_read=?", new String[] { "1" });
	}

	public static void setAsSent(Context a_Context, long a_Id)
	{
		updateStatus(a_Context, a_Id, 2);
	}

	public static void updateStatus(Context a_Context, long a_Id, int a_Status)
	{
		ContentValues oValues = new ContentValues(1);
		oValues.put("_status", a_Status);
		a_Context.getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, a_Id), oValues, null, null);
	}

	public static void delete(Context a_Context, long a_Id)
	{
		a_Context.getContentResolver().delete(ContentUris.withAppendedId(Event.CONTENT_URI, a_Id), null, null);
	}

	/**
	 * Reads some columns of one event.
	 * @param a_Types String, Integer or Long per column
	 * @return the values, or null if there is no such event
	 */
	public static Object[] getEvent(Context a_Context, long a_Id, String[] a_Columns, Class[] a_Types)
	{
		Object[] oValues = null;
		Cursor oCursor = a_Context.getContentResolver().query(ContentUris.withAppendedId(Event.CONTENT_URI, a_Id),
				a_Columns, null, null, null);
		if (oCursor != null)
		{
			if (oCursor.moveToFirst())
			{
				oValues = new Object[a_Columns.length];
				for (int i = 0; i < a_Columns.length; i++)
				{
					if (oCursor.isNull(i))
					{
						oValues[i] = null;
					}
					else if (a_Types[i] == Integer.class)
					{
						oValues[i] = Integer.valueOf(oCursor.getInt(i));
					}
					else if (a_Types[i] == Long.class)
					{
						oValues[i] = Long.valueOf(oCursor.getLong(i));
					}
					else
					{
						oValues[i] = oCursor.getString(i);
					}
				}
			}
			oCursor.close();
		}
		return oValues;
	}

	private static ContentValues contactValues(ContactHandle a_ContactHandle, String a_Msisdn)
	{
		ContentValues oValues = new ContentValues(4);
		oValues.put("_contactid", a_ContactHandle.ContactId);
		oValues.put("_rawcontactid", a_ContactHandle.RawContactId);
		oValues.put("_contactlookupkey", a_ContactHandle.LookupKey);
		oValues.put("_mergeid", createMergeId(a_ContactHandle.ContactId, a_Msisdn));
		return oValues;
	}

	/**
	 * Links one event to a contact.
	 */
	public static void updateContactIds(Context a_Context, long a_EventId, ContactHandle a_ContactHandle)
	{
		String strMsisdn = null;
		Object[] oEvent = getEvent(a_Context, a_EventId, new String[] { "_msisdn" }, new Class[] { String.class });
		if (oEvent != null)
		{
			strMsisdn = (String) oEvent[0];
		}
		a_Context.getContentResolver().update(ContentUris.withAppendedId(Event.CONTENT_URI, a_EventId),
				contactValues(a_ContactHandle, strMsisdn), null, null);
	}

	/**
	 * Links the events of a buddy (its uri in _msisdn or _xmppid) to a contact.
	 */
	public static void updateContactIds(Context a_Context, String a_BuddyUri, ContactHandle a_ContactHandle)
	{
		a_Context.getContentResolver().update(Event.CONTENT_URI, contactValues(a_ContactHandle, a_BuddyUri),
				"_msisdn=? OR _xmppid=?", new String[] { a_BuddyUri, a_BuddyUri });
	}

	/**
	 * Links the events of a number to a contact.
	 */
	public static void setContactIds(Context a_Context, ContactHandle a_ContactHandle, String a_Msisdn)
	{
		a_Context.getContentResolver().update(Event.CONTENT_URI, contactValues(a_ContactHandle, a_Msisdn),
				"_msisdn=?", new String[] { a_Msisdn });
	}

	/**
	 * Unlinks the events of a number from their contact.
	 */
	public static void removeContactIdsForMsisdn(Context a_Context, String a_Msisdn)
	{
		ContentValues oValues = new ContentValues(4);
		oValues.put("_contactid", -1);
		oValues.put("_rawcontactid", -1);
		oValues.putNull("_contactlookupkey");
		oValues.put("_mergeid", createMergeId(-1, a_Msisdn));
		a_Context.getContentResolver().update(Event.CONTENT_URI, oValues, "_msisdn=?", new String[] { a_Msisdn });
	}

	/**
	 * Deletes the events of a buddy (its uri in _msisdn or _xmppid).
	 */
	public static void removeEvents(Context a_Context, String a_Uri)
	{
		a_Context.getContentResolver().delete(Event.CONTENT_URI, "_msisdn=? OR _xmppid=?", new String[] { a_Uri, a_Uri });
	}

	/**
	 * @return the server GUID of a contact from the sync id table, -1 if it has none
	 */
	public static long getContactGUID(Context a_Context, long a_ContactId)
	{
		long lGuid = -1;
		Cursor oCursor = a_Context.getContentResolver().query(Sync.Ids.CONTENT_URI, new String[] { Sync.Ids.SYNCID },
				Sync.Ids.DB_ID + "=? AND " + Sync.Ids.ITEMID + "=?",
				new String[] { Integer.toString(CONTACT_DB_ID), Long.toString(a_ContactId) }, null);
		if (oCursor != null)
		{
			if (oCursor.moveToFirst())
			{
				try
				{
					lGuid = Long.parseLong(oCursor.getString(0));
				}
				catch (NumberFormatException e)
				{
					lGuid = -1;
				}
			}
			oCursor.close();
		}
		return lGuid;
	}
}
