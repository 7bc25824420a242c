package com.dalvato.stubs.events;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Stand-in base for the device providers Robolectric lacks (call log, SMS): one table in an
 * in-memory SQLite database, reached by the uris of the real provider. Subclasses give the table,
 * the clause and default values a path stands for, and the uri to notify on changes.
 */
public abstract class TableStubProvider extends ContentProvider
{
	private SQLiteOpenHelper mHelper;

	/** @return the CREATE TABLE statement (its table is named by getTable()) */
	protected abstract String getCreateSql();

	protected abstract String getTable();

	/** @return the notification uri of every change */
	protected abstract Uri getNotifyUri();

	/**
	 * @return the clause the first path segment of a uri stands for (null for none)
	 */
	protected abstract String getFolderWhere(String a_Folder);

	/** Puts the values a folder implies (e.g. the type of an inbox row) into an insert. */
	protected abstract void putFolderValues(String a_Folder, ContentValues a_Values);

	@Override
	public boolean onCreate()
	{
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase a_Db)
			{
				a_Db.execSQL(getCreateSql());
			}

			@Override
			public void onUpgrade(SQLiteDatabase a_Db, int a_Old, int a_New)
			{
			}
		};
		return true;
	}

	/** @return the clause of a uri: its folder and, when it ends with a number, that row */
	private String where(Uri a_Uri, String a_Where)
	{
		StringBuilder oWhere = new StringBuilder();
		String strFolder = a_Uri.getPathSegments().isEmpty() ? null : a_Uri.getPathSegments().get(0);
		String strFolderWhere = strFolder == null ? null : getFolderWhere(strFolder);
		if (strFolderWhere != null)
		{
			oWhere.append('(').append(strFolderWhere).append(')');
		}
		String strLast = a_Uri.getLastPathSegment();
		if (strLast != null && TextUtils.isDigitsOnly(strLast))
		{
			if (oWhere.length() > 0)
				oWhere.append(" AND ");
			oWhere.append("_id=").append(strLast);
		}
		if (!TextUtils.isEmpty(a_Where))
		{
			if (oWhere.length() > 0)
				oWhere.append(" AND ");
			oWhere.append('(').append(a_Where).append(')');
		}
		return oWhere.length() == 0 ? null : oWhere.toString();
	}

	@Override
	public Cursor query(Uri a_Uri, String[] a_Projection, String a_Where, String[] a_WhereArgs, String a_Sort)
	{
		Cursor oCursor = mHelper.getReadableDatabase().query(getTable(), a_Projection, where(a_Uri, a_Where), a_WhereArgs,
				null, null, a_Sort);
		oCursor.setNotificationUri(getContext().getContentResolver(), getNotifyUri());
		return oCursor;
	}

	@Override
	public Uri insert(Uri a_Uri, ContentValues a_Values)
	{
		ContentValues oValues = new ContentValues(a_Values);
		if (!a_Uri.getPathSegments().isEmpty())
		{
			putFolderValues(a_Uri.getPathSegments().get(0), oValues);
		}
		long lId = mHelper.getWritableDatabase().insert(getTable(), null, oValues);
		if (lId < 0)
		{
			return null;
		}
		getContext().getContentResolver().notifyChange(getNotifyUri(), null);
		return ContentUris.withAppendedId(getNotifyUri(), lId);
	}

	@Override
	public int update(Uri a_Uri, ContentValues a_Values, String a_Where, String[] a_WhereArgs)
	{
		int iCount = mHelper.getWritableDatabase().update(getTable(), a_Values, where(a_Uri, a_Where), a_WhereArgs);
		if (iCount > 0)
		{
			getContext().getContentResolver().notifyChange(getNotifyUri(), null);
		}
		return iCount;
	}

	@Override
	public int delete(Uri a_Uri, String a_Where, String[] a_WhereArgs)
	{
		int iCount = mHelper.getWritableDatabase().delete(getTable(), where(a_Uri, a_Where), a_WhereArgs);
		if (iCount > 0)
		{
			getContext().getContentResolver().notifyChange(getNotifyUri(), null);
		}
		return iCount;
	}

	@Override
	public String getType(Uri a_Uri)
	{
		return null;
	}
}
