/*
 * Exposes three SQLite tables (files, albums and thumbnails) through content URIs, on top of the
 * inherited database component. A static UriMatcher turns each URI into a whole-table code or a
 * single-row code. query, getType, delete and update switch on that code, while insert finds its
 * table and base URI through getTableName and getContentUri. onCreate builds the tables, and
 * onUpgrade moves the schema forward one version at a time. The database comes from the inherited
 * _openHelper, and each write ends by notifying observers of a changed URI.
 */
package com.dalvato.sync.client.media.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;
import com.dalvato.sync.client.media.provider.MediaTables.Albums;
import com.dalvato.sync.client.media.provider.MediaTables.Files;
import com.dalvato.sync.client.media.provider.MediaTables.Thumbnails;

public class MediaProvider extends BAbstractDatabaseComponent {

	private static final String TAG = "MediaProvider - ";

	/**
	 * First path segment of every URI registered below and of each CONTENT_URI in MediaTables;
	 * getProviderId also returns it.
	 */
	public static final String PROVIDER_ID = "mydigit";

	// url matches
	private static final int FILES = 1;
	private static final int FILES_ID = 2;
	private static final int ALBUMS = 3;
	private static final int ALBUMS_ID = 4;
	private static final int THUMBNAILS = 5;
	private static final int THUMBNAILS_ID = 6;
	private static final int TRACKS = 7;
	private static final int TRACKS_ID = 8;

	private static final UriMatcher URL_MATCHER;
	static {
		// With NO_MATCH as the root code, any URI not added below matches as -1, which every
		// switch sends to its default branch to throw IllegalArgumentException. The '#' wildcard
		// accepts only a numeric segment, so a URI such as "files/abc" does not match.
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider",
				MediaProvider.PROVIDER_ID + "/files", FILES);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider",
				MediaProvider.PROVIDER_ID + "/files/#", FILES_ID);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider",
				MediaProvider.PROVIDER_ID + "/albums", ALBUMS);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider",
				MediaProvider.PROVIDER_ID + "/albums/#", ALBUMS_ID);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider",
				MediaProvider.PROVIDER_ID + "/thumbnails", THUMBNAILS);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider",
				MediaProvider.PROVIDER_ID + "/thumbnails/#", THUMBNAILS_ID);
	}

	/**
	 * Cr - Create database tables
	 */
	@Override
	public void onCreate(SQLiteDatabase db, boolean a_DatabaseAlreadyExist) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Create files table");
		// The create statements use IF NOT EXISTS, so a table that already exists is kept as it is
		// rather than causing an error.
		db.execSQL(Files.DATABASE_CREATE);
		
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Create albums table");
		db.execSQL(Albums.DATABASE_CREATE);
		// Albums.DATABASE_CREATE already declares TYPE, so on a freshly created table this ALTER
		// fails with a duplicate-column SQLException, which is logged and ignored. When an older
		// albums table survived the IF NOT EXISTS create, this statement adds the missing column.
		try
		{
			db.execSQL("ALTER TABLE " + Albums.DATABASE_TABLE + " ADD COLUMN " + Albums.TYPE + " INTEGER");
		}
		catch (SQLException e)
		{
			// Column is already exists
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreate " + e.toString());			
		}
		
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Create thumbnails table");
		db.execSQL(Thumbnails.DATABASE_CREATE);		
	}
	
	/**
	 * Up - Upgrade the database
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onUpgrade - oldVersion " + oldVersion + " newVersion " + newVersion);
		
		// The steps are chained ifs, not else-ifs, so every step from oldVersion onward runs in
		// order. For example, oldVersion 1 adds the thumbnails type, drops tracks, adds the albums
		// type and ends at 4. oldVersion 3 runs only the last step.
		int nextVersion = oldVersion;
		
		if (nextVersion == 1)
		{
			db.execSQL("ALTER TABLE " + Thumbnails.DATABASE_TABLE + " ADD COLUMN " + Thumbnails.TYPE + " INTEGER");
			
			nextVersion++;
		}
		if (nextVersion == 2)
		{
			// IF EXISTS keeps this step from failing on a database that never had a tracks table.
			db.execSQL("DROP TABLE IF EXISTS tracks");
			
			nextVersion++;
		}
		if (nextVersion == 3)
		{
			// Same tolerance as in onCreate: if albums already has the column from its create
			// statement, the duplicate-column error is logged and the upgrade carries on.
			try
			{
				db.execSQL("ALTER TABLE " + Albums.DATABASE_TABLE + " ADD COLUMN " + Albums.TYPE + " INTEGER");
			}
			catch (SQLException e)
			{
				// Column is already exists
				if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onUpgrade " + e.toString());
			}

			nextVersion++;
		}
	}

	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}	

	/**
	 * Query 
	 * @param a_Url The uri with query information
	 * @param a_Projection The projection of fields to return 
	 * @param a_Selection The selected clause to execute
	 * @param a_SelectionArgs The selected clause arguments
	 * @param a_Sort The sort to execute with query
	 * @return The result cursor
	 */
	@Override
	public Cursor query(Uri a_Url, String[] a_Projection, String a_Selection,
			String[] a_SelectionArgs, String a_Sort) {
		SQLiteQueryBuilder qb=new SQLiteQueryBuilder();
		String orderBy;

		// Each case picks the table and its default order, and the row forms also add a WHERE on
		// _id. Because '#' guarantees a numeric segment, .../albums/42 yields "_id=42", which the
		// query builder ANDs with any a_Selection.
		switch (URL_MATCHER.match(a_Url)) {
		case FILES:
			qb.setTables(Files.DATABASE_TABLE);
			orderBy = Files.DEFAULT_SORT_ORDER;
			break;
		case FILES_ID:
			qb.setTables(Files.DATABASE_TABLE);			
			qb.appendWhere(Files._ID+"="+a_Url.getLastPathSegment());
			orderBy = Files.DEFAULT_SORT_ORDER;
			break;
		case ALBUMS:
			qb.setTables(Albums.DATABASE_TABLE);
			orderBy = Albums.DEFAULT_SORT_ORDER;
			break;
		case ALBUMS_ID:
			qb.setTables(Albums.DATABASE_TABLE);			
			qb.appendWhere(Albums._ID+"="+a_Url.getLastPathSegment());
			orderBy = Albums.DEFAULT_SORT_ORDER;
			break;
		case THUMBNAILS:
			qb.setTables(Thumbnails.DATABASE_TABLE);
			orderBy = Thumbnails.DEFAULT_SORT_ORDER;
			break;
		case THUMBNAILS_ID:
			qb.setTables(Thumbnails.DATABASE_TABLE);			
			qb.appendWhere(Thumbnails._ID+"="+a_Url.getLastPathSegment());
			orderBy = Thumbnails.DEFAULT_SORT_ORDER;
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		// If no sort order is specified use the default
		String sortOrder;
		// Every table's DEFAULT_SORT_ORDER is empty. Without a caller-supplied a_Sort, the query
		// therefore has no ORDER BY.
		if (TextUtils.isEmpty(a_Sort)) {
			sortOrder = orderBy;
		} else {
			sortOrder = a_Sort;
		}

		SQLiteDatabase db = _openHelper.getReadableDatabase();
		// The two nulls are GROUP BY and HAVING; this provider never groups rows.
		Cursor c = qb.query(
				db,
				a_Projection,
				a_Selection,
				a_SelectionArgs,
				null,
				null,
				sortOrder
		);

		// Ties the cursor to the requested URI, so a content-resolver change reported on that URI
		// reaches the cursor's observers.
		c.setNotificationUri(getContext().getContentResolver(), a_Url);
		return c;
	}

	@Override
	public String getType(Uri a_Url) {
		String type;

		// Whole-table codes give a "cursor.dir" type and row codes a "cursor.item" type. For
		// example, .../albums/3 gives "vnd.dalvato.cursor.item/vnd.mydigit.albums".
		switch (URL_MATCHER.match(a_Url)) {
		case FILES:
			type="vnd.dalvato.cursor.dir/vnd." + MediaProvider.PROVIDER_ID + ".files";
			break;
		case FILES_ID:
			type="vnd.dalvato.cursor.item/vnd." + MediaProvider.PROVIDER_ID + ".files";
			break;
		case ALBUMS:
			type="vnd.dalvato.cursor.dir/vnd." + MediaProvider.PROVIDER_ID + ".albums";
			break;
		case ALBUMS_ID:
			type="vnd.dalvato.cursor.item/vnd." + MediaProvider.PROVIDER_ID + ".albums";
			break;
		case THUMBNAILS:
			type="vnd.dalvato.cursor.dir/vnd." + MediaProvider.PROVIDER_ID + ".thumbnails";
			break;
		case THUMBNAILS_ID:
			type="vnd.dalvato.cursor.item/vnd." + MediaProvider.PROVIDER_ID + ".thumbnails";
			break;
		case TRACKS:
			type="vnd.dalvato.cursor.dir/vnd." + MediaProvider.PROVIDER_ID + ".tracks";
			break;
		case TRACKS_ID:
			type="vnd.dalvato.cursor.item/vnd." + MediaProvider.PROVIDER_ID + ".tracks";
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		return type;
	}

	/**
	 * Build the table name from the uri
	 */
	public String getTableName(Uri a_Uri) {
		// A row URI and its table URI give the same table, so insert also accepts a URI that ends
		// in an id.
		String tableName;

		switch (URL_MATCHER.match(a_Uri)) {
		case FILES:
		case FILES_ID:
			tableName = Files.DATABASE_TABLE;
			break;
		case ALBUMS:
		case ALBUMS_ID:
			tableName = Albums.DATABASE_TABLE;
			break;
		case THUMBNAILS:
		case THUMBNAILS_ID:
			tableName = Thumbnails.DATABASE_TABLE;
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}
		return tableName;
	}

	/**
	 * Get the table content uri from the uri
	 */
	public Uri getContentUri(Uri a_Uri) {
		// Always returns the whole-table URI, even for a row URI, so insert can append the new row
		// id without ending up with two ids.
		Uri tableUri;

		switch (URL_MATCHER.match(a_Uri)) {
		case FILES:
		case FILES_ID:
			tableUri = Files.CONTENT_URI;
			break;
		case ALBUMS:
		case ALBUMS_ID:
			tableUri = Albums.CONTENT_URI;
			break;
		case THUMBNAILS:
		case THUMBNAILS_ID:
			tableUri = Thumbnails.CONTENT_URI;
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}
		return tableUri;
	}

	@Override
	public Uri insert(Uri a_Url, ContentValues a_InitialValues) {
		Uri result = null;

		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "insert " + a_Url.toString());

		ContentValues values;
		// Copies the values so the caller's object is never changed by the insert; a null argument
		// becomes an empty set.
		if (a_InitialValues != null) {
			values=new ContentValues(a_InitialValues);
		}
		else {
			values=new ContentValues();
		}

		SQLiteDatabase db = _openHelper.getWritableDatabase();
		// For an unmatched URI, getTableName throws IllegalArgumentException before anything is
		// written. The table name is passed a second time as the null-column hack argument.
		long rowID=db.insert(
				getTableName(a_Url), //table name
				getTableName(a_Url), //nullColunmHack
				values
		);

		// SQLiteDatabase.insert returns -1 on failure. result then stays null, and the
		// SQLException below is thrown.
		if (rowID > 0) {
			result = getContentUri(a_Url); 
		}

	    if (result == null) {
	        throw new SQLException("Failed to insert row into " + a_Url);
	    }

	    result = Uri.withAppendedPath(result, Long.toString(rowID));

	    // Notifies the URI exactly as passed in, which may be a row URI rather than the table URI.
	    sendNotify(a_Url);
	    
	    return result;
	}

	@Override
	public int delete(Uri a_Uri, String where, String[] whereArgs) {
		int count;
		String table;
		String segment;
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		// Row forms put the id in front of the caller's clause. For example, files/9 with where
		// "_status=?" becomes "_id=9 AND (_status=?)", and whereArgs stays unchanged because the
		// id is written inline rather than as a placeholder. Table forms pass where through
		// unchanged, so a null where deletes every row.
		switch (URL_MATCHER.match(a_Uri)) {
		case FILES:
			count = db.delete(Files.DATABASE_TABLE, where, whereArgs);
			break;
		case FILES_ID:
			table = Files.DATABASE_TABLE;
			segment=a_Uri.getLastPathSegment();
			where = Files._ID
				+"="+segment
				+(!TextUtils.isEmpty(where)?" AND ("+where+')':"");
			count = db.delete(table, where, whereArgs);
			break;
		case ALBUMS:
			count = db.delete(Albums.DATABASE_TABLE, where, whereArgs);
			break;
		case ALBUMS_ID:
			table = Albums.DATABASE_TABLE;
			segment=a_Uri.getLastPathSegment();
			where = Albums._ID
				+"="+segment
				+(!TextUtils.isEmpty(where)?" AND ("+where+')':"");
			count = db.delete(table, where, whereArgs);
			break;
		case THUMBNAILS:
			count = db.delete(Thumbnails.DATABASE_TABLE, where, whereArgs);
			break;
		case THUMBNAILS_ID:
			table = Thumbnails.DATABASE_TABLE;
			segment=a_Uri.getLastPathSegment();
			where = Thumbnails._ID
				+"="+segment
				+(!TextUtils.isEmpty(where)?" AND ("+where+')':"");
			count = db.delete(table, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}

		// Notifies through the resolver directly, on the URI as passed, even when no row was
		// deleted.
		getContext().getContentResolver().notifyChange(a_Uri, null);
		
		return count;
	}

	/**
	 * Update method for all the tables
	 */
	@Override
	public int update(Uri a_Uri, ContentValues a_Values, String a_Where, String[] a_WhereArgs) {
		int count;
		String table;
		String segment;
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		// Row-form cases notify the table's CONTENT_URI, while whole-table cases notify the URI as
		// passed. The id is merged into a_Where the same way as in delete.
		switch (URL_MATCHER.match(a_Uri)) {
		case FILES:
			count = db.update(Files.DATABASE_TABLE, a_Values, a_Where, a_WhereArgs);
			sendNotify(a_Uri);
			break;
		case FILES_ID:
			table = Files.DATABASE_TABLE;
			segment=a_Uri.getLastPathSegment();
			a_Where = Files._ID
				+"="+segment
				+(!TextUtils.isEmpty(a_Where)?" AND ("+a_Where+')':"");
			count = db.update(table, a_Values, a_Where, a_WhereArgs);
			sendNotify(Files.CONTENT_URI);
			break;
		case ALBUMS:
			count = db.update(Albums.DATABASE_TABLE, a_Values, a_Where, a_WhereArgs);
			sendNotify(a_Uri);
			break;
		case ALBUMS_ID:
			table = Albums.DATABASE_TABLE;
			
			segment=a_Uri.getLastPathSegment();
			a_Where = Albums._ID
				+"="+segment
				+(!TextUtils.isEmpty(a_Where)?" AND ("+a_Where+')':"");
			count = db.update(table, a_Values, a_Where, a_WhereArgs);			
			sendNotify(Albums.CONTENT_URI);
			break;
		case THUMBNAILS:
			count = db.update(Thumbnails.DATABASE_TABLE, a_Values, a_Where, a_WhereArgs);
			sendNotify(a_Uri);
			break;
			case THUMBNAILS_ID:
			table = Thumbnails.DATABASE_TABLE;
			segment=a_Uri.getLastPathSegment();
			a_Where = Thumbnails._ID
				+"="+segment
				+(!TextUtils.isEmpty(a_Where)?" AND ("+a_Where+')':"");
			count = db.update(table, a_Values, a_Where, a_WhereArgs);
			sendNotify(Thumbnails.CONTENT_URI);
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}

		// Number of rows that db.update reports as changed. An unknown URI throws before any write
		// or notification.
		return count;
	} 
}
