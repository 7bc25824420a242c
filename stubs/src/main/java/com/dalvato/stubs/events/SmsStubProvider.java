package com.dalvato.stubs.events;

import android.content.ContentValues;
import android.net.Uri;

/**
 * Stand-in for the device's SMS provider (authority "sms"): content://sms, sms/inbox, sms/sent and
 * a row id after any of them, with the columns _id, thread_id, address, date, read, type (1 inbox,
 * 2 sent), body. Register it under Robolectric with
 * Robolectric.setupContentProvider(SmsStubProvider.class, AUTHORITY).
 */
public class SmsStubProvider extends TableStubProvider
{
	public static final String AUTHORITY = "sms";

	@Override
	protected String getCreateSql()
	{
		return "CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER DEFAULT 0, address TEXT,"
				+ " date INTEGER, read INTEGER DEFAULT 0, type INTEGER DEFAULT 1, body TEXT)";
	}

	@Override
	protected String getTable()
	{
		return "sms";
	}

	@Override
	protected Uri getNotifyUri()
	{
		return Uri.parse("content://" + AUTHORITY);
	}

	private static int folderType(String a_Folder)
	{
		if ("inbox".equals(a_Folder))
			return 1;
		if ("sent".equals(a_Folder))
			return 2;
		return 0;
	}

	@Override
	protected String getFolderWhere(String a_Folder)
	{
		int iType = folderType(a_Folder);
		return iType == 0 ? null : "type=" + iType;
	}

	@Override
	protected void putFolderValues(String a_Folder, ContentValues a_Values)
	{
		int iType = folderType(a_Folder);
		if (iType != 0)
		{
			a_Values.put("type", iType);
		}
	}
}
