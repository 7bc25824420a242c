package com.dalvato.sync.client.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;
import com.dalvato.sync.client.config.TDbUtils;
import com.dalvato.sync.client.engine.engineclient.CLIENTENUM;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Database component managing the sync tables: account, history,
 * databasehistory, syncinf, syncids and settingsserviceinfo.
 * <p>
 * Each row of these tables has a unique Id (the "_id" column).
 */
public class SyncProvider extends BAbstractDatabaseComponent {
	/** Log cat TAG Private const */
	private static final String TAG = "VoxSyncProvider";

	/** List of UriMatcher for matched content type values */
	private static final int ACCOUNT = 1;
	private static final int ACCOUNT_ID = 2;
	private static final int HISTORY = 3;
	private static final int HISTORY_ID = 4;
	private static final int HISTORY_DATABASE = 5;
	private static final int HISTORY_DATABASE_ID = 6;
	private static final int SYNC_INF = 7;
	private static final int SYNC_INF_ID = 8;
	private static final int SYNC_IDS = 9;
	private static final int SYNC_IDS_ID = 10;
	private static final int SETTINGSSERVICEINFO_IDS = 11;
	private static final int SETTINGSSERVICEINFO_IDS_ID = 12;

	/** Unique provider id */
	public static final String PROVIDER_ID = "sync";

	/** Uri Matcher table */
	private static final UriMatcher URL_MATCHER;

	static {
		// -1 is the code returned for unmatched URIs. It falls through to the default branches,
		// which throw IllegalArgumentException.
		URL_MATCHER = new UriMatcher(-1);

		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/account", ACCOUNT);
		// "#" matches only a numeric segment, so the *_ID codes guarantee that
		// getLastPathSegment() is a number.
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/account/#", ACCOUNT_ID);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/history", HISTORY);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/history/#", HISTORY_ID);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/databasehistory", HISTORY_DATABASE);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/databasehistory/#", HISTORY_DATABASE_ID);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/syncinf", SYNC_INF);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/syncinf/#", SYNC_INF_ID);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/syncids", SYNC_IDS);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/syncids/#", SYNC_IDS_ID);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/settingsserviceinfo", SETTINGSSERVICEINFO_IDS);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/settingsserviceinfo/#", SETTINGSSERVICEINFO_IDS_ID);
	}

	@Override
	public void onCreate(SQLiteDatabase a_Db, boolean a_DatabaseAlreadyExist) {
		if (!a_DatabaseAlreadyExist) {
			// Only the fresh-database branch creates every table. Columns without a default read
			// back as null until a row sets them.
			a_Db.execSQL("CREATE TABLE IF NOT EXISTS account ("
					+ "_id INTEGER PRIMARY KEY," + "label TEXT,"
					+ "username TEXT," + "password TEXT," + "server TEXT,"
					+ "serverWifi TEXT,"
					+ "database TEXT," + "icon INTEGER,"
					+ "type INTEGER," + "iparam INTEGER,"
					+ "selected INTEGER," + "roaming INTEGER," + "wifi INTEGER,"
					+ "autosync INTEGER," + "syncing INTEGER" + ");");

			a_Db.execSQL("CREATE TABLE IF NOT EXISTS history (" + "_id INTEGER PRIMARY KEY,"
					+ "dbId INTEGER," + "status INTEGER," + "date INTEGER,"
					+ "duration INTEGER," + "size INTEGER," + "type INTEGER,"
					+ "auto INTEGER" + ");");

			a_Db.execSQL("CREATE TABLE IF NOT EXISTS databasehistory (" + "_id INTEGER PRIMARY KEY,"
					+ "syncId INTEGER," + "database TEXT," + "databaseId INTEGER,"
					+ "syncMode INTEGER," + "status INTEGER,"
					+ "first INTEGER default '1',"
					+ "clientAdded INTEGER," + "clientUpdated INTEGER," + "clientDeleted INTEGER,"
					+ "serverAdded INTEGER," + "serverUpdated INTEGER,"	+ "serverDeleted INTEGER,"
					+ "clientAddedTotal INTEGER," + "clientUpdatedTotal INTEGER," + "clientDeletedTotal INTEGER,"
					+ "serverAddedTotal INTEGER,"
					+ "serverUpdatedTotal INTEGER," + "serverDeletedTotal INTEGER" + ");");

			a_Db.execSQL("CREATE TABLE IF NOT EXISTS syncinf (" + "_id INTEGER PRIMARY KEY," + "dbId INTEGER,"
					+ "lastStartSync INTEGER," + "lastEndSync INTEGER" + ");");

			a_Db.execSQL("CREATE TABLE IF NOT EXISTS syncids (" + "_id INTEGER PRIMARY KEY," + "dbId INTEGER,"
					+ "syncId TEXT," + "itemId TEXT," + "hashcode INTEGER,"
					+ "status INTEGER default '0',"
					+ "extraLParam INTEGER," + "extraSParam TEXT" + ");");

			a_Db.execSQL("CREATE TABLE IF NOT EXISTS settingsserviceinfo (" + "_id INTEGER PRIMARY KEY," + "appstatus TEXT,"
					+ "appstatuswifi TEXT"+ ");");

		} else {
			// Existing database: add the tables and columns introduced later
			a_Db.execSQL("CREATE TABLE IF NOT EXISTS settingsserviceinfo (" + "_id INTEGER PRIMARY KEY," + "appstatus TEXT,"
					+ "appstatuswifi TEXT"	+ ");");

			// SQLite rejects ADD COLUMN for a column that already exists, so these statements need
			// a database that lacks all four columns. Running this branch twice on the same
			// database fails here.
			a_Db.execSQL("ALTER TABLE syncids ADD COLUMN status INTEGER default '0'");
			a_Db.execSQL("ALTER TABLE syncids ADD COLUMN extraLParam INTEGER");
			a_Db.execSQL("ALTER TABLE syncids ADD COLUMN extraSParam TEXT");
		
			a_Db.execSQL("ALTER TABLE account ADD COLUMN serverWifi TEXT");

		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase a_Db, int a_OldVersion, int a_NewVersion) {
		if (AppConfig.DEBUG) {
			Log.w("PHONEBOOK", TAG + "Upgrading database from version " + a_OldVersion + " to " + a_NewVersion);
		}

		// Each step below moves oldDB one version forward, so an old database passes through every
		// later step in turn. For example, version 1 jumps to 7, gains the three syncids columns
		// (8), then serverWifi (9), then the settingsserviceinfo table. Version 9 only gets the
		// table, and versions 10 and above change nothing here.
		int oldDB = a_OldVersion;
		// Version 1 only needs the changes from version 7 on
		if (oldDB == 1) {
			oldDB = 7;
		}
		if (oldDB == 2) {
			oldDB++;
		} // No DB change between version 2 and 3
		if (oldDB == 3) {
			oldDB++;
		}
		if (oldDB == 4) {
			oldDB++;
		}
		if (oldDB == 5) {
			if (AppConfig.DEBUG) {
				Log.w("PHONEBOOK", TAG + "Upgrading database from version " + a_OldVersion + " to " + (oldDB + 1) + " which will destroy all old data");
			}
			// Version 5 is rebuilt instead of migrated: these five tables are dropped, so every
			// stored account, history and sync id row is lost. settingsserviceinfo is not in this
			// list.
			a_Db.execSQL("DROP TABLE IF EXISTS account");
			a_Db.execSQL("DROP TABLE IF EXISTS history");
			a_Db.execSQL("DROP TABLE IF EXISTS databasehistory");
			a_Db.execSQL("DROP TABLE IF EXISTS syncinf");
			a_Db.execSQL("DROP TABLE IF EXISTS syncids");
			onCreate(a_Db, false);
			// The tables are recreated with all current columns, so it jumps straight to 9 and
			// only the settingsserviceinfo step still runs.
			oldDB = 9;
		}
		if (oldDB == 6) {
			oldDB++;
		}
		if (oldDB == 7) {
			/** Added 3 infos in the SyncProvider.SyncIds table */
			a_Db.execSQL("ALTER TABLE syncids ADD COLUMN status INTEGER default '0'");
			a_Db.execSQL("ALTER TABLE syncids ADD COLUMN extraLParam INTEGER");
			a_Db.execSQL("ALTER TABLE syncids ADD COLUMN extraSParam TEXT");
			oldDB++;
		}
		// Written as "< 9" rather than "== 8". Values below 8 have all been moved up by the
		// earlier steps, so in practice only 8 arrives here. After the increment oldDB is 9, which
		// lets the settingsserviceinfo step run.
		if (oldDB < 9) {
			/** Added the serverWifi infos in the account table */
			a_Db.execSQL("ALTER TABLE account ADD COLUMN serverWifi TEXT");
			oldDB++;
		}
		// CREATE TABLE IF NOT EXISTS makes this step harmless when the table is already there.
		if (oldDB == 9) {
			a_Db.execSQL("CREATE TABLE IF NOT EXISTS settingsserviceinfo (" + "_id INTEGER PRIMARY KEY," + "appstatus TEXT,"
					+ "appstatuswifi TEXT"	+ ");");
		}
	}

	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}

	/**
	 * Queries the database and returns a cursor containing the results.
	 * 
	 * @param a_Url
	 *            The URL to query.
	 * @param a_Projection
	 *            An array of columns that should be included for each row
	 *            retrieved.
	 * @param a_Selection
	 *            An optional restriction to apply to rows when retrieving.
	 * @param a_SelectionArgs
	 *            can include ?s in selection, which will be replaced by the
	 *            values from selectionArgs, in order that they appear in the
	 *            selection. The values will be bound as Strings.
	 * @param a_Sort
	 *            How the rows in the cursor should be sorted. If empty no
	 *            order is applied.
	 * @return a cursor.
	 * @throws IllegalArgumentException
	 *             if the passed URI cannot be matched.
	 */
	@Override
	public Cursor query(Uri a_Url, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort) {
		// An empty orderBy adds no ORDER BY clause, so the row order is left to SQLite.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy = "";
		boolean notify = false;

		// Validate the requested uri
		switch (URL_MATCHER.match(a_Url)) {
		case ACCOUNT:
			qb.setTables("account");
			notify = true;
			break;
		case ACCOUNT_ID:
			qb.setTables("account");
			// Safe to concatenate because the "#" pattern only matches digits. This restriction is
			// combined with any a_Selection.
			qb.appendWhere("_id=" + a_Url.getLastPathSegment());
			notify = true;
			break;
		case HISTORY:
			qb.setTables("history");
			break;
		case HISTORY_ID:
			qb.setTables("history");
			qb.appendWhere("_id=" + a_Url.getLastPathSegment());
			break;
		case HISTORY_DATABASE:
			qb.setTables("databasehistory");
			break;
		case HISTORY_DATABASE_ID:
			qb.setTables("databasehistory");
			qb.appendWhere("_id=" + a_Url.getLastPathSegment());
			break;
		case SYNC_INF:
			qb.setTables("syncinf");
			break;
		case SYNC_INF_ID:
			qb.setTables("syncinf");
			qb.appendWhere("_id=" + a_Url.getLastPathSegment());
			break;
		case SYNC_IDS:
			qb.setTables("syncids");
			break;
		case SYNC_IDS_ID:
			qb.setTables("syncids");
			qb.appendWhere("_id=" + a_Url.getLastPathSegment());
			break;
		case SETTINGSSERVICEINFO_IDS:
			qb.setTables("settingsserviceinfo");
			break;
		case SETTINGSSERVICEINFO_IDS_ID:
			qb.setTables("settingsserviceinfo");
			qb.appendWhere("_id=" + a_Url.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		// Use the requested sort order if one is given.
		if (!TextUtils.isEmpty(a_Sort)) {
			orderBy = a_Sort;
		}

		// Get the database and run the query
		SQLiteDatabase db = _openHelper.getReadableDatabase();
		Cursor c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, null, null, orderBy);

		// Only account cursors register for change notification, so cursors on the other tables
		// are not refreshed when those tables change.
		if (notify) {
			c.setNotificationUri(getContext().getContentResolver(), a_Url);
		}

		return c;
	}

	/**
	 * Returns the MIME type of the data at the passed Uri.
	 * 
	 * @param a_Url
	 *            The URI of a table or of a particular item.
	 * @return A string denoting the type of data at the passed Uri.
	 * @throws IllegalArgumentException
	 *             if the passed URI cannot be matched.
	 */
	@Override
	public String getType(Uri a_Url) {
		String mimeType;

		// Determine the type of the passed index (if any)...
		switch (URL_MATCHER.match(a_Url)) {
		case ACCOUNT:
			mimeType = "vnd.dalvato.cursor.dir/vnd.voxsync.account";
			break;
		case ACCOUNT_ID:
			mimeType = "vnd.dalvato.cursor.item/vnd.voxsync.account";
			break;

		case HISTORY:
			mimeType = "vnd.dalvato.cursor.dir/vnd.voxsync.history";
			break;
		case HISTORY_ID:
			mimeType = "vnd.dalvato.cursor.item/vnd.voxsync.history";
			break;

		case HISTORY_DATABASE:
			mimeType = "vnd.dalvato.cursor.dir/vnd.voxsync.databasehistory";
			break;
		case HISTORY_DATABASE_ID:
			mimeType = "vnd.dalvato.cursor.item/vnd.voxsync.databasehistory";
			break;

		case SYNC_INF:
			mimeType = "vnd.dalvato.cursor.dir/vnd.voxsync.syncinf";
			break;
		case SYNC_INF_ID:
			mimeType = "vnd.dalvato.cursor.item/vnd.voxsync.syncinf";
			break;

		case SYNC_IDS:
			mimeType = "vnd.dalvato.cursor.dir/vnd.voxsync.syncids";
			break;
		case SYNC_IDS_ID:
			mimeType = "vnd.dalvato.cursor.item/vnd.voxsync.syncids";
			break;

		case SETTINGSSERVICEINFO_IDS:
			mimeType = "vnd.dalvato.cursor.dir/vnd.voxsync.settingsserviceinfo";
			break;
		case SETTINGSSERVICEINFO_IDS_ID:
			mimeType = "vnd.dalvato.cursor.item/vnd.voxsync.settingsserviceinfo";
			break;
			
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		return mimeType;
	}

	/**
	 * Inserts a new row into the database. Inserts into the account table are
	 * broadcast to listeners so that they can be notified of database changes.
	 * 
	 * @param a_Url
	 *            The content Uri. No modifications need to occur to this Uri.
	 * @param a_InitialValues
	 *            A map of values to add to the database.
	 * @return The Uri that corresponds to the new inserted row / table.
	 * @throws IllegalArgumentException
	 *             if the passed URI cannot be matched against the URL_MATCHER.
	 * @throws SQLException
	 *             if SQLiteDatabase.insert() does not return a valid index.
	 */
	@Override
	public Uri insert(Uri a_Url, ContentValues a_InitialValues) {
		ContentValues values;
		long rowID;
		boolean notify = false;
		Uri contentUri = null;
		Uri url;

		// Map to hold the new record's values.
		if (a_InitialValues != null) {
			// The rows are inserted from a copy, so the caller's map is not changed. A null map
			// inserts a row with only defaults.
			values = new ContentValues(a_InitialValues);
		} else {
			values = new ContentValues();
		}

		// Validate the requested Uri to insert.
		if (URL_MATCHER.match(a_Url) == ACCOUNT) {
			rowID = _openHelper.getWritableDatabase().insert("account", "account", values);
			contentUri = Sync.Account.CONTENT_URI;
			notify = true;
		} else if (URL_MATCHER.match(a_Url) == HISTORY) {
			rowID = _openHelper.getWritableDatabase().insert("history", "history", values);
			contentUri = Sync.History.CONTENT_URI;
		} else if (URL_MATCHER.match(a_Url) == HISTORY_DATABASE) {
			rowID = _openHelper.getWritableDatabase().insert("databasehistory", "databasehistory", values);
			contentUri = Sync.DatabaseHistory.CONTENT_URI;
		} else if (URL_MATCHER.match(a_Url) == SYNC_INF) {
			rowID = _openHelper.getWritableDatabase().insert("syncinf", "syncinf", values);
			contentUri = Sync.LastSyncInf.CONTENT_URI;
		} else if (URL_MATCHER.match(a_Url) == SYNC_IDS) {
			rowID = _openHelper.getWritableDatabase().insert("syncids", "syncids", values);
			contentUri = Sync.Ids.CONTENT_URI;
		} else if (URL_MATCHER.match(a_Url) == SETTINGSSERVICEINFO_IDS) {
			rowID = _openHelper.getWritableDatabase().insert("settingsserviceinfo", "settingsserviceinfo", values);
			contentUri = Sync.SettingsServiceInfo.CONTENT_URI;
		} else {
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		// If the insert succeed then the rowID exists.
		if (rowID > 0) {
			url = Uri.withAppendedPath(contentUri, Long.toString(rowID));
			// Only account inserts notify observers. Inserts into the other tables are silent.
			if (notify) {
				getContext().getContentResolver().notifyChange(url, null);
			}
			return url;
		}

		throw new SQLException("Failed to insert row into " + a_Url);
	}

	/**
	 * Deletes records from the database.
	 * 
	 * @param a_Url
	 *            The full Uri to delete, This can accept an ID or an ID as part
	 *            of the URI path.
	 * @param a_Where
	 *            An optional restriction to apply to rows when deleting.
	 * @param a_WhereArgs
	 *            can include ?s in selection, which will be replaced by the
	 *            values from selectionArgs, in order that they appear in the
	 *            selection.
	 * @return The number of rows affected.
	 * @throws IllegalArgumentException
	 *             if the passed URI cannot be matched against the URL_MATCHER.
	 */
	@Override
	public int delete(Uri a_Url, String a_Where, String[] a_WhereArgs) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		int count = 0;
		boolean notify = false;

		// Validate the requested uri
		switch (URL_MATCHER.match(a_Url)) {
		// Observers are notified only for account URIs. History, sync and settings changes send no
		// notification.
		case ACCOUNT:
			// A null a_Where deletes every row of the table.
			count = db.delete("account", a_Where, a_WhereArgs);
			notify = true;
			getContext().getContentResolver().notifyChange(a_Url, null);
			break;
		case ACCOUNT_ID: {
			String segment = a_Url.getLastPathSegment();
			// The caller's clause is wrapped in parentheses so that an OR inside it cannot widen
			// the match beyond this _id. For example, "_id=4 AND (a=1 OR b=2)".
			count = db.delete("account", "_id=" + segment
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
			notify = true;
			getContext().getContentResolver().notifyChange(a_Url, null);
			break;
		}
		case HISTORY: {
			count = db.delete("history", a_Where, a_WhereArgs);
			break;
		}
		case HISTORY_ID: {
			String segment = a_Url.getLastPathSegment();
			count = db.delete("history", "_id=" + segment
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
			break;
		}
		case HISTORY_DATABASE: {
			count = db.delete("databasehistory", a_Where, a_WhereArgs);
			break;
		}
		case HISTORY_DATABASE_ID: {
			String segment = a_Url.getLastPathSegment();
			count = db.delete("databasehistory", "_id=" + segment
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
			break;
		}
		case SYNC_INF: {
			count = db.delete("syncinf", a_Where, a_WhereArgs);
			break;
		}
		case SYNC_INF_ID: {
			String segment = a_Url.getLastPathSegment();
			count = db.delete("syncinf", "_id=" + segment
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
			break;
		}
		case SYNC_IDS: {
			count = db.delete("syncids", a_Where, a_WhereArgs);
			break;
		}
		case SYNC_IDS_ID: {
			String segment = a_Url.getLastPathSegment();
			count = db.delete("syncids", "_id=" + segment
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
			break;
		}
		case SETTINGSSERVICEINFO_IDS: {
			count = db.delete("settingsserviceinfo", a_Where, a_WhereArgs);
			break;
		}
		case SETTINGSSERVICEINFO_IDS_ID: {
			String segment = a_Url.getLastPathSegment();
			count = db.delete("settingsserviceinfo", "_id=" + segment
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		// Notify other listeners of account changes
		if (notify) {
			getContext().getContentResolver().notifyChange(a_Url, null);
		}

		return count;
	}

	/**
	 * Updates entries in a database table. Updates can have a where clause that
	 * can limit which rows get updated, but if null then all rows will get
	 * updated.
	 * 
	 * @param a_Url
	 *            The URL to update.
	 * @param a_Values
	 *            A new set of values to set the updatable fields to.
	 * @param a_Where
	 *            An optional restriction to apply to rows when updating.
	 * @param a_WhereArgs
	 *            can include ?s in selection, which will be replaced by the
	 *            values from selectionArgs, in order that they appear in the
	 *            selection.
	 * @return The number of rows affected.
	 * @throws IllegalArgumentException
	 *             if the passed URI cannot be matched against the URL_MATCHER.
	 */
	@Override
	public int update(Uri a_Url, ContentValues a_Values, String a_Where, String[] a_WhereArgs) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		int count = 0;
		boolean notify = false;

		// Validate the requested uri
		switch (URL_MATCHER.match(a_Url)) {
		case ACCOUNT:
			// A null a_Where updates every row of the table.
			count = db.update("account", a_Values, a_Where, a_WhereArgs);
			notify = true;
			getContext().getContentResolver().notifyChange(a_Url, null);
			break;
		case ACCOUNT_ID: {
			String segment = a_Url.getLastPathSegment();
			count = db.update("account", a_Values, "_id=" + segment
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
			notify = true;
			getContext().getContentResolver().notifyChange(a_Url, null);
			break;
		}
		case HISTORY: {
			count = db.update("history", a_Values, a_Where, a_WhereArgs);
			break;
		}
		case HISTORY_ID: {
			String segment = a_Url.getLastPathSegment();
			count = db.update("history", a_Values, "_id=" + segment
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
			break;
		}
		case HISTORY_DATABASE: {
			count = db.update("databasehistory", a_Values, a_Where, a_WhereArgs);
			break;
		}
		case HISTORY_DATABASE_ID: {
			String segment = a_Url.getLastPathSegment();
			count = db.update("databasehistory", a_Values, "_id=" + segment
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
			break;
		}
		case SYNC_INF: {
			count = db.update("syncinf", a_Values, a_Where, a_WhereArgs);
			break;
		}
		case SYNC_INF_ID: {
			String segment = a_Url.getLastPathSegment();
			count = db.update("syncinf", a_Values, "_id=" + segment
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
			break;
		}
		case SYNC_IDS: {
			count = db.update("syncids", a_Values, a_Where, a_WhereArgs);
			break;
		}
		case SYNC_IDS_ID: {
			String segment = a_Url.getLastPathSegment();
			count = db.update("syncids", a_Values, "_id=" + segment
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
			break;
		}
		case SETTINGSSERVICEINFO_IDS: {
			count = db.update("settingsserviceinfo", a_Values, a_Where, a_WhereArgs);
			break;
		}
		case SETTINGSSERVICEINFO_IDS_ID: {
			String segment = a_Url.getLastPathSegment();
			count = db.update("settingsserviceinfo", a_Values, "_id=" + segment
					+ (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		// Notify other listeners of account changes
		if (notify) {
			getContext().getContentResolver().notifyChange(a_Url, null);
		}

		return count;
	}

	/**
	 * Object that handle the synchronisation history,
	 * loaded from the content provider.
	 */
	public static class TVoxSyncHistory {
		/** History entry id */
		public long Id;
		/** Date of the sync */
		public long Date;
		/** Duration of the sync */
		public long Duration;
		/** Type of the sync */
		public int Type;
		/** Indicate if it was an automatic sync or not */
		public boolean SyncAuto;
		/** Indicate the sync error */
		public int Error;
		/** Amount of data exchanged during the sync */
		public int Size;
		/** List of the TDataBaseParameters (sync databases) */
		public ArrayList<TDataBaseParameters> Databases;

		private static void create(Context a_Context, int a_NewStatus) {
			ContentValues values = new ContentValues();
			// Only status and date are set. The other history columns are left null in the new
			// row.
			values.put("status", a_NewStatus);
			values.put("date", System.currentTimeMillis());
			a_Context.getContentResolver().insert(Sync.History.CONTENT_URI, values);
		}

		/**
		 * Load a default TVoxSyncHistory object.
		 * 
		 * @param a_Context
		 *            The application context.
		 * @return null or the default loaded TVoxSyncHistory object.
		 */
		public static TVoxSyncHistory getDefault(Context a_Context) {
			Uri uri = Sync.History.CONTENT_URI;
			String sortOrder = "date DESC";

			// Picks the newest row by date. loadHistory picks the highest _id instead, and the two
			// can differ when dates were written out of insert order.
			Cursor cur = a_Context.getContentResolver().query(uri, null, null, null, sortOrder);
			if (cur != null && cur.moveToFirst()) {
				TVoxSyncHistory lastSync;
				lastSync = new TVoxSyncHistory();
				lastSync.Id = cur.getLong(cur.getColumnIndexOrThrow(BaseColumns._ID));
				lastSync.Date = cur.getLong(cur.getColumnIndexOrThrow("date"));
				lastSync.Duration = cur.getLong(cur.getColumnIndexOrThrow("duration"));
				lastSync.Type = cur.getInt(cur.getColumnIndexOrThrow("type"));

				int iTemp = cur.getInt(cur.getColumnIndexOrThrow("auto"));
				if (iTemp != 0) {
					lastSync.SyncAuto = true;
				} else {
					lastSync.SyncAuto = false;
				}
				lastSync.Error = cur.getInt(cur.getColumnIndexOrThrow("status"));
				lastSync.Size = cur.getInt(cur.getColumnIndexOrThrow("size"));

				cur.close();
				return lastSync;
			}

			if (cur != null) {
				cur.close();
			}
			return null;
		}
		
		/**
		 * Stores a new status: overwrites the oldest history entry once there
		 * are 5 or more, otherwise creates a new one.
		 */
		public static void updateDefaultStatus(Context a_Context, int a_NewStatus) {
			String sortOrder = "date ASC";

			// Sorted by date ascending, so the first row has the oldest date.
			Cursor cur = a_Context.getContentResolver().query(Sync.History.CONTENT_URI, new String[] { BaseColumns._ID }, null, null, sortOrder);
			if (cur != null && cur.moveToFirst()) {
				// With 5 or more rows, the oldest row is overwritten instead of a new one being
				// added, so this method never grows the table once it holds 5 rows. Only status
				// and date are replaced. Duration, size, type, auto and any databasehistory rows
				// keep the old sync's values.
				if (cur.getCount() >= 5) {
					long id = cur.getLong(0);
					cur.close();
					ContentValues values = new ContentValues(2);
					values.put("status", a_NewStatus);
					values.put("date",  System.currentTimeMillis());
					a_Context.getContentResolver().update(Sync.History.CONTENT_URI, values, BaseColumns._ID + "=?", new String[] { Long.toString(id) });
				} else {
					cur.close();
					create(a_Context, a_NewStatus);
				}
			} else {
				if (cur != null) {
					cur.close();
				}
				create(a_Context, a_NewStatus);
			}
		}	
	}

	public static TVoxSyncHistory loadHistory(Object a_context) {
		return loadHistory(a_context, -1);
	}

	/**
	 * Load the synchronisation history informations.
	 * 
	 * @param a_context
	 *            The application context.
	 * @param a_Id
	 *            The history id; if not positive the most recent entry is
	 *            loaded.
	 * @return null or the loaded TVoxSyncHistory object.
	 */
	public static TVoxSyncHistory loadHistory(Object a_context, long a_Id) {
		Uri uri = Sync.History.CONTENT_URI;
		// Without an id, the highest _id is taken as the most recent entry. That is the last
		// inserted row, not necessarily the latest date.
		String sortOrder = BaseColumns._ID + " DESC";
		String where = null;
		TVoxSyncHistory lastSync = null;

		// a_Id is a long, so the concatenated clause can only contain digits and a sign.
		if (a_Id > 0) {
			where = BaseColumns._ID + "=" + a_Id;
		}

		Cursor cur = ((Context) a_context).getContentResolver().query(uri, null, where, null, sortOrder);
		if (cur != null && cur.moveToFirst()) {
			// Get the last synchro date
			lastSync = new TVoxSyncHistory();
			lastSync.Id = cur.getLong(cur.getColumnIndexOrThrow(BaseColumns._ID));
			lastSync.Date = cur.getLong(cur.getColumnIndexOrThrow("date"));
			lastSync.Duration = cur.getLong(cur.getColumnIndexOrThrow("duration"));
			lastSync.Type = cur.getInt(cur.getColumnIndexOrThrow("type"));
			int iTemp = cur.getInt(cur.getColumnIndexOrThrow("auto"));
			if (iTemp != 0) {
				lastSync.SyncAuto = true;
			} else {
				lastSync.SyncAuto = false;
			}
			lastSync.Error = cur.getInt(cur.getColumnIndexOrThrow("status"));
			lastSync.Size = cur.getInt(cur.getColumnIndexOrThrow("size"));

			cur.close();
			cur = ((Context) a_context).getContentResolver().query(Sync.DatabaseHistory.CONTENT_URI, null, "syncId=?",
					new String[] { Long.toString(lastSync.Id) }, null);
			if (cur != null && cur.moveToFirst()) {
				// Databases stays null, not empty, when the history row has no databasehistory
				// rows.
				lastSync.Databases = new ArrayList<TDataBaseParameters>(cur.getCount());

				do {
					TDataBaseParameters dbParam = new TDataBaseParameters();

					dbParam.DbId = cur.getInt(cur.getColumnIndexOrThrow("databaseId"));
					dbParam.RemoteName = cur.getString(cur.getColumnIndexOrThrow("database"));
					dbParam.nSyncTask = cur.getInt(cur.getColumnIndexOrThrow("syncMode"));
					dbParam.LastError = cur.getInt(cur.getColumnIndexOrThrow("status"));
					dbParam.FirstSync = cur.getInt(cur.getColumnIndexOrThrow("first"));

					// Layout shared with addDatabasesHistory. Row 0 holds this sync's server
					// changes, row 1 the server totals, row 2 this sync's client changes and row 3
					// the client totals. Column 0 is added, 1 is deleted and 2 is updated, so
					// [3][1] is clientDeletedTotal. Changing the order here requires the same
					// change in addDatabasesHistory.
					dbParam.ResultsValues = new int[4][3];
					dbParam.ResultsValues[0][0] = cur.getInt(cur.getColumnIndexOrThrow("serverAdded"));
					dbParam.ResultsValues[0][1] = cur.getInt(cur.getColumnIndexOrThrow("serverDeleted"));
					dbParam.ResultsValues[0][2] = cur.getInt(cur.getColumnIndexOrThrow("serverUpdated"));
					dbParam.ResultsValues[1][0] = cur.getInt(cur.getColumnIndexOrThrow("serverAddedTotal"));
					dbParam.ResultsValues[1][1] = cur.getInt(cur.getColumnIndexOrThrow("serverDeletedTotal"));
					dbParam.ResultsValues[1][2] = cur.getInt(cur.getColumnIndexOrThrow("serverUpdatedTotal"));
					dbParam.ResultsValues[2][0] = cur.getInt(cur.getColumnIndexOrThrow("clientAdded"));
					dbParam.ResultsValues[2][1] = cur.getInt(cur.getColumnIndexOrThrow("clientDeleted"));
					dbParam.ResultsValues[2][2] = cur.getInt(cur.getColumnIndexOrThrow("clientUpdated"));
					dbParam.ResultsValues[3][0] = cur.getInt(cur.getColumnIndexOrThrow("clientAddedTotal"));
					dbParam.ResultsValues[3][1] = cur.getInt(cur.getColumnIndexOrThrow("clientDeletedTotal"));
					dbParam.ResultsValues[3][2] = cur.getInt(cur.getColumnIndexOrThrow("clientUpdatedTotal"));

					lastSync.Databases.add(dbParam);

				} while (cur.moveToNext());

				cur.close();

			} else if (cur != null) {
				cur.close();
			}
		} else {
			if (cur != null) {
				cur.close();
			}
		}

		return lastSync;
	}

	private static long addHistory(Context a_context, long a_id, long LastSyncDate, long LastSyncDuration, int LastSyncType, boolean LastSyncAuto, int LastSyncError,
			int LastSyncSize) {
		ContentValues values = new ContentValues();
		Uri resultUri = null;

		values.put("date", LastSyncDate);
		values.put("duration", LastSyncDuration);
		values.put("type", LastSyncType);
		values.put("status", LastSyncError);
		values.put("size", LastSyncSize);
		if (LastSyncAuto) {
			// auto is stored as 1 or 0. The loaders treat any non-zero value as an automatic sync.
			values.put("auto", 1L);
		} else {
			values.put("auto", 0L);
		}

		resultUri = a_context.getContentResolver().insert(Sync.History.CONTENT_URI, values);
		// insert returns the content Uri with the new row id as its last segment, so parsing that
		// segment gives the history _id. a_id is not stored.
		return Long.parseLong(resultUri.getLastPathSegment());
	}

	private static void addDatabasesHistory(Context a_context, long a_id, ArrayList LastSyncDatabases) {
		if (LastSyncDatabases != null) {
			Iterator iter = LastSyncDatabases.iterator();
			TDataBaseParameters dbParam = null;
			// The same ContentValues is reused for every database. That is only correct because
			// each pass puts every key again, so no value from a previous element is carried over.
			ContentValues values = new ContentValues();

			while (iter.hasNext()) {
				dbParam = (TDataBaseParameters) iter.next();

				// syncId links each databasehistory row to the history _id returned by addHistory.
				// saveHistory and loadHistory both rely on that link.
				values.put("syncId", a_id);
				values.put("databaseId", dbParam.DbId);
				values.put("database", dbParam.RemoteName);
				values.put("syncMode", dbParam.nSyncTask);
				values.put("status", dbParam.LastError);
				values.put("first", dbParam.FirstSync);

				values.put("serverAdded", dbParam.ResultsValues[0][0]);
				values.put("serverUpdated", dbParam.ResultsValues[0][2]);
				values.put("serverDeleted", dbParam.ResultsValues[0][1]);
				values.put("serverAddedTotal", dbParam.ResultsValues[1][0]);
				values.put("serverUpdatedTotal", dbParam.ResultsValues[1][2]);
				values.put("serverDeletedTotal", dbParam.ResultsValues[1][1]);

				values.put("clientAdded", dbParam.ResultsValues[2][0]);
				values.put("clientUpdated", dbParam.ResultsValues[2][2]);
				values.put("clientDeleted", dbParam.ResultsValues[2][1]);
				values.put("clientAddedTotal", dbParam.ResultsValues[3][0]);
				values.put("clientUpdatedTotal", dbParam.ResultsValues[3][2]);
				values.put("clientDeletedTotal", dbParam.ResultsValues[3][1]);

				a_context.getContentResolver().insert(Sync.DatabaseHistory.CONTENT_URI, values);
			}
		}
	}

	/**
	 * Save last synchronisation informations in the database.
	 * 
	 * @param a_context
	 *            The application context.
	 * @param a_id
	 *            Identifier given by the caller; not stored.
	 * @param LastSyncDate
	 *            The date of the synchronisation.
	 * @param LastSyncDuration
	 *            The duration of the synchronisation.
	 * @param LastSyncType
	 *            The type of the synchronisation.
	 * @param LastSyncAuto
	 *            Indicate if the sync was automatically launched (without user
	 *            interaction).
	 * @param LastSyncError
	 *            The final error of the synchronisation; nothing is saved for
	 *            error 8228.
	 * @param LastSyncSize
	 *            The amount of data exchanged during the synchronisation.
	 * @param LastSyncDatabases
	 *            The list of the databases with their results.
	 * @param hasChanged
	 *            Whether data changed during the synchronisation; nothing is
	 *            saved otherwise.
	 */

	public static void saveHistory(Object a_context, long a_id, long LastSyncDate, long LastSyncDuration, int LastSyncType, boolean LastSyncAuto, int LastSyncError,
			int LastSyncSize, ArrayList LastSyncDatabases, boolean hasChanged) {
		if (hasChanged && LastSyncError != CLIENTENUM.RetCode.NOT_INITIALIZED) {
			Uri uri = Sync.History.CONTENT_URI;

			String[] projection = new String[] { BaseColumns._ID };

			String sortOrder = BaseColumns._ID + " ASC";

			// Sorted by _id ascending, so the first row is the oldest insert. Trimming happens
			// before the insert: with 5 rows holding ids 3 to 7, id 3 and its database rows are
			// removed and id 8 is added, leaving 5. With more than 5 rows only one is removed, so
			// the count does not shrink.
			Cursor currentAccount = ((Context) a_context).getContentResolver().query(uri, projection, null, null, sortOrder);
			if ((currentAccount != null) && (currentAccount.moveToFirst()) && (currentAccount.getCount() >= 5)) {
				// With 5 or more logs, drop the oldest one
				long id = currentAccount.getLong(0);
				currentAccount.close();

				((Context) a_context).getContentResolver().delete(ContentUris.withAppendedId(Sync.History.CONTENT_URI, id), null, null);
				((Context) a_context).getContentResolver().delete(Sync.DatabaseHistory.CONTENT_URI, "syncId=?",
						new String[] { Long.toString(id) });

			} else if (currentAccount != null) {
				currentAccount.close();
			}

			// Inserted only after the trim, so the new row is never the one removed. Its id
			// becomes the syncId of the database rows.
			long nSyncId = addHistory((Context)a_context, a_id, LastSyncDate, LastSyncDuration, LastSyncType, LastSyncAuto, LastSyncError, LastSyncSize);
			addDatabasesHistory((Context)a_context, nSyncId, LastSyncDatabases);
		}
	}

	/**
	 * Remove all the history entries and their database results.
	 * 
	 * @param a_context
	 *            The application context.
	 */
	public static void cleanHistory(Object a_context) {
		((Context) a_context).getContentResolver().delete(Sync.History.CONTENT_URI, null, null);
		((Context) a_context).getContentResolver().delete(Sync.DatabaseHistory.CONTENT_URI, null, null);
	}	
	
	
	/**
	 * Object for storing the sync 'settings' (server status) type information
	 */
	public static class TSettingsServiceInfo {

		private static final String TAG = "TSettingsServiceInfo - ";

		/**
		 * Unique object settings identifier.
		 */
		public long Id;

		/**
		 * Sync server status base url (3G connection).
		 */
		public String SyncAppStatusServerUrl;

		/**
		 * Sync server status base url (wifi connection).
		 */
		public String SyncAppStatusServerUrlWifi;

		/**
		 * Empty constructor.
		 */
		public TSettingsServiceInfo() {
		}

		/**
		 * Convenience constructor.
		 * 
		 * @param a_SyncAppStatusServerUrl
		 * @param a_SyncAppStatusServerUrlWifi
		 */
		public TSettingsServiceInfo(String a_SyncAppStatusServerUrl, String a_SyncAppStatusServerUrlWifi) {
			super();

			this.SyncAppStatusServerUrl = a_SyncAppStatusServerUrl;
			this.SyncAppStatusServerUrlWifi = a_SyncAppStatusServerUrlWifi;
		}

		/**
		 * Delete all existing objects.
		 * 
		 * @param a_Context
		 */
		public static void deleteAll(Context a_Context) {
			// Deletes every row of the table at the given Uri.
			deleteAll(a_Context, Sync.SettingsServiceInfo.CONTENT_URI);
		}

		/**
		 * Delete all existing objects.
		 * 
		 * @param a_Context
		 * @param a_Uri
		 */
		public static void deleteAll(Context a_Context, Uri a_Uri) {
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG + "deleteAll");

			a_Context.getContentResolver().delete(a_Uri, null, null);
		}

		/**
		 * Retrieves the default existing object. If there is more than one
		 * object, the first row returned is used. If there is no object,
		 * returns null.
		 * 
		 * @param a_Context
		 * @return the default object or null.
		 */
		public static TSettingsServiceInfo getDefault(Object a_Context) {
			return getDefault(a_Context, Sync.SettingsServiceInfo.CONTENT_URI);
		}

		/**
		 * Retrieves the default existing object. If there is more than one
		 * object, the first row returned is used. If there is no object,
		 * returns null.
		 * 
		 * @param a_Context
		 * @param a_Uri
		 * @return the default object or null.
		 */
		public static TSettingsServiceInfo getDefault(Object a_Context, Uri a_Uri) {
			TSettingsServiceInfo settingsServiceInfo = null;

			// No sort order is given, so when several rows exist the row chosen is whichever
			// SQLite returns first.
			Cursor cur = ((Context) a_Context).getContentResolver().query(a_Uri, null, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				settingsServiceInfo = new TSettingsServiceInfo();
				settingsServiceInfo.Id = cur.getLong(cur.getColumnIndexOrThrow(BaseColumns._ID));
				settingsServiceInfo.SyncAppStatusServerUrl = cur.getString(cur.getColumnIndexOrThrow("appstatus"));
				settingsServiceInfo.SyncAppStatusServerUrlWifi = cur.getString(cur.getColumnIndexOrThrow("appstatuswifi"));
				cur.close();
			} else {
				if (cur != null) {
					cur.close();
				}
			}

			return settingsServiceInfo;
		}

		/**
		 * Save it.
		 * 
		 * @param a_Context
		 * @return true if the operation was successful, false otherwise.
		 */
		public boolean save(Context a_Context) {
			return save(a_Context, Sync.SettingsServiceInfo.CONTENT_URI);
		}

		/**
		 * Save it.
		 * 
		 * @param a_Context
		 * @param a_Uri
		 * @return true if the operation was successful, false otherwise.
		 */
		public boolean save(Context a_Context, Uri a_Uri) {

			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "save");
			}

			boolean b = false;

			// Updates only the existing row whose _id equals Id. It never inserts, so an object
			// that was not loaded or created returns false unless a row with that _id exists. Use
			// create for new objects.
			Uri currentUri = Uri.withAppendedPath(a_Uri, Long.toString(this.Id));

			Cursor cur = a_Context.getContentResolver().query(currentUri, null, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				// Each column is written by a separate call, so the two values are not updated
				// together in one statement.
				TDbUtils.setString(a_Context.getContentResolver(), currentUri, null, "appstatus", this.SyncAppStatusServerUrl);
				TDbUtils.setString(a_Context.getContentResolver(), currentUri, null, "appstatuswifi", this.SyncAppStatusServerUrlWifi);
				cur.close();

				b = true;

			} else {
				if (cur != null) {
					cur.close();
				}
			}

			return b;
		}

		/**
		 * Create it
		 * 
		 * @param a_Context
		 * @return true if the operation was successful, false otherwise.
		 */
		public boolean create(Context a_Context) {
			return create(a_Context, Sync.SettingsServiceInfo.CONTENT_URI);
		}

		/**
		 * Create it
		 * 
		 * @param a_Context
		 * @param a_Uri
		 * @return true if the operation was successful, false otherwise.
		 */
		public boolean create(Context a_Context, Uri a_Uri) {

			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "create");
			}

			boolean b = false;

			ContentValues values = new ContentValues();
			values.put("appstatus", this.SyncAppStatusServerUrl);
			values.put("appstatuswifi", this.SyncAppStatusServerUrlWifi);

			// Every call inserts a new row, even if this object already has an Id.
			Uri uri = a_Context.getContentResolver().insert(a_Uri, values);
			if (uri == null) {
				b = false;
			} else {
				// Id is taken from the Uri returned by insert, so a later save targets the row
				// just created.
				this.Id = Long.parseLong(uri.getLastPathSegment());
				b = true;
			}

			return b;
		}
	}
		
	/**
	 * Store Sync preferences.
	 */
	public static final class Settings implements BaseColumns, SettingsColumns {
		
		/** The content:// style URL for this table */
		public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_ID + "/settings");

		/**
		 * Setting names are this prefix plus the provider id. For example, provider id "contacts"
		 * gives "sync_provider_contacts".
		 */
		public static final String SETTING_SYNC_PROVIDER_PREFIX = "sync_provider_";
		
		/**
		 * Should we sync this provider automatically?
		 * 
		 * @param contentResolver
		 *            The content resolver to query the provider.
		 * @param providerId The id of the provider.
		 * @param val True or false of should a background sync be in place.
		 */
		public static void setSyncProviderAutomatically(ContentResolver contentResolver, String providerId, boolean val) {
			putBoolean(contentResolver, SETTING_SYNC_PROVIDER_PREFIX + providerId, val);
		}

		private static void putBoolean(ContentResolver contentResolver, String name, boolean val) {
			ContentValues values = new ContentValues();
			values.put(KEY, name);
			// Stored as the text "true" or "false". Each call inserts a new row and never updates
			// an existing one.
			values.put(VALUE, Boolean.toString(val));
			contentResolver.insert(CONTENT_URI, values);
		}
	}

	/**
	 * Key and value for synchronisation settings.
	 */
	public interface SettingsColumns {
		/** The key (string) of the setting */
		static final String KEY = "name";
		/** The value (as a string) of the settings */
		static final String VALUE = "value";
	}	
}
