package com.dalvato.sync.client.config;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Single-column writes to a content provider: with a cursor, on the row the cursor stands on
 * (its _id appended to the URI); without one, on the URI itself.
 */
public class TDbUtils {

	private static Uri rowUri(Uri a_Uri, Cursor a_Cursor) {
		if (a_Cursor == null) {
			return a_Uri;
		}
		return ContentUris.withAppendedId(a_Uri, a_Cursor.getLong(a_Cursor.getColumnIndexOrThrow("_id")));
	}

	private static void update(ContentResolver a_Resolver, Uri a_Uri, Cursor a_Cursor, ContentValues a_Values) {
		a_Resolver.update(rowUri(a_Uri, a_Cursor), a_Values, null, null);
	}

	public static void setString(ContentResolver a_Resolver, Uri a_Uri, Cursor a_Cursor, String a_Column, String a_Value) {
		ContentValues values = new ContentValues();
		values.put(a_Column, a_Value);
		update(a_Resolver, a_Uri, a_Cursor, values);
	}

	/**
	 * Writes a_Value into a_Column unless it is empty.
	 *
	 * @param a_WriteEmpty true to also write an empty value (as null)
	 * @return true when a_Value is empty (null or ""): the caller may then drop the row
	 */
	public static boolean setString(ContentResolver a_Resolver, Uri a_Uri, Cursor a_Cursor, String a_Column, String a_Value,
			boolean a_WriteEmpty) {
		boolean empty = (a_Value == null) || (a_Value.length() == 0);
		if (!empty || a_WriteEmpty) {
			setString(a_Resolver, a_Uri, a_Cursor, a_Column, empty ? null : a_Value);
		}
		return empty;
	}

	public static void setInt(ContentResolver a_Resolver, Uri a_Uri, Cursor a_Cursor, String a_Column, int a_Value) {
		ContentValues values = new ContentValues();
		values.put(a_Column, a_Value);
		update(a_Resolver, a_Uri, a_Cursor, values);
	}

	/** Deletes the row the cursor stands on. */
	public static void deleteRow(ContentResolver a_Resolver, Uri a_Uri, Cursor a_Cursor) {
		a_Resolver.delete(rowUri(a_Uri, a_Cursor), null, null);
	}
}
