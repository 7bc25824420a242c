package com.dalvato.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Tables of the core database provider, reached by the first path segment of the uri (the provider id).
 */
public interface IDatabaseComponent {
	String getProviderId();

	void open(final Context a_Context, final SQLiteOpenHelper a_OpenHelper);

	void onCreate(final SQLiteDatabase a_Db, final boolean a_AlreadyExist);

	void onUpgrade(final SQLiteDatabase a_Db, final int a_OldVersion, final int a_NewVersion);

	String getType(final Uri a_Uri);

	int delete(final Uri a_Uri, final String a_Where, final String[] a_WhereArgs);

	Uri insert(final Uri a_Uri, final ContentValues a_Values);

	Cursor query(final Uri a_Uri, final String[] a_Projection, final String a_Selection,
			final String[] a_SelectionArgs, final String a_SortOrder);

	int update(final Uri a_Uri, final ContentValues a_Values, final String a_Where, final String[] a_WhereArgs);
}
