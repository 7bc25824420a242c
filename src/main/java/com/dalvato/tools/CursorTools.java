package com.dalvato.tools;

import android.database.Cursor;

/**
 * Reads of one value from a cursor: the first row's column (then the cursor is closed; a null or
 * empty cursor gives null / -1), or a column with a default for null.
 */
public class CursorTools
{
	public static byte[] getFirstBlobAndClose(Cursor a_Cursor, int a_Column)
	{
		byte[] value = null;
		if (a_Cursor != null)
		{
			if (a_Cursor.moveToFirst()) value = a_Cursor.getBlob(a_Column);
			a_Cursor.close();
		}
		return value;
	}

	public static long getFirstLongAndClose(Cursor a_Cursor, int a_Column)
	{
		long value = -1;
		if (a_Cursor != null)
		{
			if (a_Cursor.moveToFirst() && !a_Cursor.isNull(a_Column)) value = a_Cursor.getLong(a_Column);
			a_Cursor.close();
		}
		return value;
	}

	public static String getFirstStringAndClose(Cursor a_Cursor, int a_Column)
	{
		String value = null;
		if (a_Cursor != null)
		{
			if (a_Cursor.moveToFirst()) value = a_Cursor.getString(a_Column);
			a_Cursor.close();
		}
		return value;
	}

	public static int getInt(Cursor a_Cursor, int a_Column, int a_Default)
	{
		return a_Cursor.isNull(a_Column) ? a_Default : a_Cursor.getInt(a_Column);
	}

	public static long getLong(Cursor a_Cursor, int a_Column, long a_Default)
	{
		return a_Cursor.isNull(a_Column) ? a_Default : a_Cursor.getLong(a_Column);
	}
}
