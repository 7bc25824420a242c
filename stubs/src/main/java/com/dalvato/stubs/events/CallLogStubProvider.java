package com.dalvato.stubs.events;

import android.content.ContentValues;
import android.net.Uri;

/**
 * Stand-in for the device's call log provider (authority "call_log"): content://call_log/calls and
 * calls/#, with the columns the call importer reads and writes (_id, date, number, type, duration,
 * new). Register it under Robolectric with
 * Robolectric.setupContentProvider(CallLogStubProvider.class, AUTHORITY).
 */
public class CallLogStubProvider extends TableStubProvider
{
	public static final String AUTHORITY = "call_log";

	@Override
	protected String getCreateSql()
	{
		return "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, number TEXT, type INTEGER,"
				+ " duration INTEGER DEFAULT 0, new INTEGER DEFAULT 0, name TEXT)";
	}

	@Override
	protected String getTable()
	{
		return "calls";
	}

	@Override
	protected Uri getNotifyUri()
	{
		return Uri.parse("content://" + AUTHORITY + "/calls");
	}

	@Override
	protected String getFolderWhere(String a_Folder)
	{
		return null;
	}

	@Override
	protected void putFolderValues(String a_Folder, ContentValues a_Values)
	{
	}
}
