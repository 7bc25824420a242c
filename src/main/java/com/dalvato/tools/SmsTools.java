package com.dalvato.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.gsm.SmsManager;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.service.event.TEvent;

import java.util.ArrayList;

/**
 * Access to the device's SMS store (inbox and sent box searched by date) and SMS sending.
 */
public class SmsTools
{
	private static final String TAG = "SmsTools - ";

	public static final Uri SMS_URI = Uri.parse("content://sms");

	private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");

	private static final Uri SMS_SENT_URI = Uri.parse("content://sms/sent");

	/**
	 * Columns of the searches: 0 _id, 1 thread_id, 2 address, 3 date, 4 read, 5 type, 6 body.
	 */
	private static final String[] PROJECTION = new String[] { "_id", "thread_id", "address", "date", "read", "type", "body" };

	/**
	 * @return the inbox SMS received after a_Date, oldest first (null without SMS store)
	 */
	public static Cursor searchInboxByDate(Context a_Context, long a_Date)
	{
		return searchInboxByDate(a_Context, a_Date, false);
	}

	/**
	 * @param a_Older true for the SMS at or before a_Date, false for those after it
	 */
	public static Cursor searchInboxByDate(Context a_Context, long a_Date, boolean a_Older)
	{
		return searchByDate(a_Context, SMS_INBOX_URI, a_Date, a_Older);
	}

	public static Cursor searchSentByDate(Context a_Context, long a_Date)
	{
		return searchSentByDate(a_Context, a_Date, false);
	}

	public static Cursor searchSentByDate(Context a_Context, long a_Date, boolean a_Older)
	{
		return searchByDate(a_Context, SMS_SENT_URI, a_Date, a_Older);
	}

	private static Cursor searchByDate(Context a_Context, Uri a_Uri, long a_Date, boolean a_Older)
	{
		try
		{
			return a_Context.getContentResolver().query(a_Uri, PROJECTION, a_Older ? "date<=?" : "date>?",
					new String[] { Long.toString(a_Date) }, "date ASC");
		}
		catch (RuntimeException e)
		{
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "searchByDate " + a_Uri + " " + e.toString());
			return null;
		}
	}

	/**
	 * Sends a SMS; the event a_MessageId (-1 if none) is then marked sent.
	 * @param a_Toast true to show the outcome in a toast
	 */
	public static void sendSMS(String a_Msisdn, String a_Text, long a_MessageId, Context a_Context, boolean a_Toast,
			SmsManager a_SmsManager)
	{
		boolean bSent;
		try
		{
			ArrayList<String> oParts = a_SmsManager.divideMessage(a_Text);
			a_SmsManager.sendMultipartTextMessage(a_Msisdn, null, oParts, null, null);
			bSent = true;
		}
		catch (RuntimeException e)
		{
			Log.e("PHONEBOOK", TAG + "sendSMS " + e.toString());
			bSent = false;
		}

		if (bSent && a_MessageId != -1)
		{
			TEvent.setAsSent(a_Context, a_MessageId);
		}
		if (a_Toast)
		{
			Toast.makeText(a_Context, bSent ? R.string.message_sent : R.string.message_unsent, Toast.LENGTH_SHORT).show();
		}
	}
}
