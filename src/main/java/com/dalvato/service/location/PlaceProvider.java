/*
 * Serves place records and their network readings from two SQLite tables, place and networkinfo,
 * behind content URIs that URL_MATCHER maps to five match codes. Each query, insert, update and
 * delete matches the URI, resolves the table with getTableName, and builds the row restriction
 * from the path: a numeric id, or a _linkid taken from a filter_place URI. Inserts and updates
 * stamp a modification time through setModifiedValue unless the URI carries modified set to
 * something other than "true". Writes then call sendNotify, which obeys a notify query parameter
 * the same way. Tables are built in onCreate, and onUpgrade changes no schema.
 */
package com.dalvato.service.location;

import android.content.ContentValues;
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

/**
 * Database for places and their network information.
 */
public class PlaceProvider extends BAbstractDatabaseComponent
{
	private static final String TAG = "PlaceProvider - ";

	protected static int PLACE_DATABASE_VERSION = 0;

	public static final String PROVIDER_ID = "places";

	/**
	 * Match codes returned by URL_MATCHER; every switch below is keyed on these values.
	 */
	protected static final int PLACE = 501;

	protected static final int PLACE_ID = 502;

	protected static final int NETWORKINFO = 507;

	protected static final int NETWORKINFO_ID = 508;
	
	protected static final int NETWORKINFO_FILTER_PLACE_ID = 509;

	/**
	 * Equals the highest match code above.
	 */
	protected static final int MAX = 509;

	protected static final UriMatcher URL_MATCHER;

	/**
	 * The # wildcard only matches a numeric segment, so places/place/12 yields PLACE_ID while
	 * places/place/abc yields NO_MATCH; networkinfo/filter_place/7 has its own code and never
	 * matches NETWORKINFO_ID.
	 */
	static
	{
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/place", PLACE);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/place/#", PLACE_ID);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/networkinfo", NETWORKINFO);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/networkinfo/#", NETWORKINFO_ID);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/networkinfo/filter_place/#", NETWORKINFO_FILTER_PLACE_ID);
	}

	@Override
	public String getProviderId()
	{
		return PROVIDER_ID;
	}

	@Override
	public void onCreate(SQLiteDatabase db, boolean a_DatabaseAlreadyExist)
	{
		// Nothing is built when the caller reports an existing database, and the IF NOT EXISTS
		// clauses keep a repeat run harmless.
		if (!a_DatabaseAlreadyExist)
		{
			// An SQLException is logged and swallowed, so a failure on the place table also skips
			// creating networkinfo.
			try
			{
				if(AppConfig.DEBUG)	Log.d("PHONEBOOK", TAG + "Create place table");
				String create_place_table = "create table IF NOT EXISTS " 
					+ "place"
					+ " ("
					+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
					+ "_guid" + " INTEGER, "
					+ "_modified" + " INTEGER, "
					+ "_label" + " TEXT, "
					+ "_latitude" + " DOUBLE, "
					+ "_longitude" + " DOUBLE, "
					+ "_street" + " TEXT, "
					+ "_town" + " TEXT, "
					+ "_state" + " TEXT, "
					+ "_country" + " TEXT, "
					+ "_zipcode" + " TEXT, "
					+ "_distance" + " DOUBLE, "
					+ "_lastseentime" + " INTEGER, "
					+ "_iscurrentplace" + " INTEGER default '0', "
					+ "_linkid" + " INTEGER default '0', "
					+ "_wasleft" + " INTEGER default '0'"
					+ ");";

				db.execSQL(create_place_table);

				if(AppConfig.DEBUG)	Log.d("PHONEBOOK", TAG + "Create networkinfo table");
				// The modification column here is spelled "__modified" with two underscores, and
				// setModifiedValue writes that exact name, so both must change together;
				// filter_place URIs match the number in their path against _linkid.
				String create_networkinfo_table = "create table IF NOT EXISTS "
					+ "networkinfo"
					+ " ("
					+ "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT, " 
					+ "__modified" + " INTEGER, "
					+ "_routermac" + " TEXT, "
					+ "_cellid" + " INTEGER, "
					+ "_lac" + " INTEGER, "
					+ "_mnc" + " INTEGER, "
					+ "_mcc" + " INTEGER, "
					+ "_strength" + " INTEGER, "
					+ "_linkid" + " INTEGER default '0'"
					+ ");";

				db.execSQL(create_networkinfo_table);
			} catch (android.database.SQLException ex)
			{
				Log.e("ERROR", ex.toString());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onUpgrade(SQLiteDatabase a_Db, int a_oldVersion, int a_newVersion)
	{
		// A version change only logs; no columns or tables are altered.
		if (AppConfig.DEBUG)
		{
			Log.d("PHONEBOOK", TAG + "Upgrading database from version " + a_oldVersion + " to " + a_newVersion);
		}
	}

	/**
	 * The path-derived restriction goes in through appendWhere, and SQLiteQueryBuilder ANDs it
	 * with the caller's selection, so callers can narrow an id or filter URI further.
	 */
	public Cursor dbQuery(Uri a_Url, final String[] a_Projection, final String a_Selection, final String[] a_SelectionArgs, final String a_Sort)
	{
		String groupBy = null;
		final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Uri uri = a_Url;

		switch (URL_MATCHER.match(a_Url))
		{
			case PLACE_ID:
			case NETWORKINFO_ID:
				qb.setTables(getTableName(a_Url));
				// For places/place/12 the segments are places, place, 12, so the last one, 12,
				// becomes the id.
				if( a_Url.getPathSegments().size() > 2 )
				{
					qb.appendWhere(BaseColumns._ID + "=" + a_Url.getLastPathSegment());
				}
				else
				{
					qb.appendWhere(BaseColumns._ID + "=" + a_Url.getPathSegments().get(1));
				}
				break;
			case NETWORKINFO_FILTER_PLACE_ID:
				qb.setTables(getTableName(a_Url));
				// For networkinfo/filter_place/7 this keeps rows whose _linkid is 7, and the
				// cursor then watches NetWorkInfo.CONTENT_URI instead of the filter URI, matching
				// the URI that delete notifies for filter deletes.
				qb.appendWhere("networkinfo._linkid=" + a_Url.getLastPathSegment());
				uri = NetWorkInfo.CONTENT_URI;
				break;
			case PLACE:
			case NETWORKINFO:
			// An unmatched URI reaches getTableName here, which throws IllegalArgumentException.
			default:
				qb.setTables(getTableName(a_Url));
				break;
		}
		
		// getDefaultSortOrder yields an empty string for every matched URI, which adds no ORDER BY
		// clause.
		final String orderBy = TextUtils.isEmpty(a_Sort) ? getDefaultSortOrder(a_Url) : a_Sort;
		final SQLiteDatabase db = _openHelper.getReadableDatabase();

		if(AppConfig.DEBUG)	Log.d("PHONEBOOK", TAG + "PlaceProvider dbQuery Table " + qb.getTables());

		final Cursor c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, groupBy, null, orderBy);

		if (c != null && uri != null)
		{
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		else if(AppConfig.DEBUG){
			Log.e("ERROR", "PlaceProvider dbQuery cursor NULL");
		}

		return c;
	}
	
	@Override
	public int delete(Uri a_Url, String where, String[] whereArgs)
	{
		// Unlike update, a database error here is not caught and propagates to the caller.
		int count = 0;
		final SQLiteDatabase db = _openHelper.getWritableDatabase();
		Uri uri = a_Url;
		
		if(AppConfig.DEBUG)	Log.d("PHONEBOOK", TAG + "delete " + a_Url.toString());

		switch (URL_MATCHER.match(a_Url))
		{
			case PLACE:
				// A null where makes SQLiteDatabase.delete remove every row of the table.
				count = db.delete(getTableName(a_Url), where, whereArgs);
				break;
			case NETWORKINFO:
				count = db.delete(getTableName(a_Url), where, whereArgs);
				break;
			case NETWORKINFO_FILTER_PLACE_ID:
				final String NetworkInfoplaceId = a_Url.getLastPathSegment();
				uri = NetWorkInfo.CONTENT_URI;
				// The caller's where is wrapped in parentheses so an OR inside it cannot escape
				// the _linkid restriction.
				count = db.delete(getTableName(a_Url), "networkinfo._linkid=" + NetworkInfoplaceId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				break;
			case PLACE_ID:
			case NETWORKINFO_ID:
				final String stringId = a_Url.getLastPathSegment();
				// For place/12 with where "_label=?" the clause becomes "_id=12 AND (_label=?)".
				count = db.delete(getTableName(a_Url), BaseColumns._ID + "=" + stringId
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
				break;
				default:
				throw new IllegalArgumentException("Unknown URL " + a_Url);
		}

		// A notification goes out even when count is 0.
		sendNotify(uri);

		return count;
	}

	@Override
	public String getType(Uri a_Url)
	{
		// Single-row and list URIs report the same type string, and an unmatched URI returns null.
		String type = null;

		switch (URL_MATCHER.match(a_Url))
		{
			case PLACE:
			case PLACE_ID:
				type = "vnd.place.cursor.dir/vnd.Place";
				break;

			case NETWORKINFO:
			case NETWORKINFO_ID:
			case NETWORKINFO_FILTER_PLACE_ID:
				type = "vnd.place.cursor.dir/vnd.Networkinfo";
				break;
				
		}

		return type;
	}

	@Override
	public Uri insert(Uri a_Url, ContentValues a_InitialValues)
	{
		Uri uri = null;
		
		if(AppConfig.DEBUG)	Log.d("PHONEBOOK", TAG + "insert " + a_Url.toString());

		ContentValues values;

		// A null argument becomes an empty row; otherwise the caller's own ContentValues object
		// receives the timestamp.
		if (a_InitialValues != null)
		{
			values = a_InitialValues;
		}
		else
		{
			values = new ContentValues();
		}

		final SQLiteDatabase db = _openHelper.getWritableDatabase();

		setModifiedValue(a_Url, values);

		// SQLiteDatabase.insert returns -1 on failure, which leaves uri null and raises the
		// SQLException below.
		final long rowID = db.insert(getTableName(a_Url), getTableName(a_Url), values);
		if (rowID > 0)
		{
			uri = getContentUri(a_Url);
		}
		if (uri == null)
		{
			throw new SQLException("Failed to insert row into " + a_Url);
		}

		// The result is the table's content URI plus the new id, such as Place.CONTENT_URI with 5
		// appended; notification goes to the request URI instead.
		uri = Uri.withAppendedPath(uri, Long.toString(rowID));

		sendNotify(a_Url);

		return uri;
	}

	protected void setModifiedValue(Uri a_Url, ContentValues a_Values)
	{
		// An absent parameter counts as "true"; any other value, such as "false", skips the stamp.
		final String notifyModified = a_Url.getQueryParameter("modified");
		if (notifyModified == null || "true".equals(notifyModified))
		{
			if(AppConfig.DEBUG)	Log.d("PHONEBOOK", TAG + "setModifiedValue true" + a_Url.toString());

			int match = URL_MATCHER.match(a_Url);
			switch( match )
			{
				case PLACE:
				case PLACE_ID:
					a_Values.put("_modified", System.currentTimeMillis());
					break;
				case NETWORKINFO:
				case NETWORKINFO_ID:
					a_Values.put("__modified", System.currentTimeMillis());
					break;
				// filter_place URIs get no timestamp.
				default:
					break;
			}
		}
		else if(AppConfig.DEBUG)
		{
			Log.d("PHONEBOOK", TAG + "setModifiedValue false " + a_Url.toString());
		}

	}

	@Override
	public Cursor query(Uri a_Url, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort)
	{
		return dbQuery(a_Url, a_Projection, a_Selection, a_SelectionArgs, a_Sort);
	}

	/**
	 * A filter_place URI falls to default and throws, so network rows cannot be updated by place
	 * link.
	 */
	@Override
	public int update(Uri a_Url, ContentValues a_Values, String a_Where, String[] a_WhereArgs)
	{
		int count = 0;
		final SQLiteDatabase db;
		
		db = _openHelper.getWritableDatabase();

		if(AppConfig.DEBUG)	Log.d("PHONEBOOK", TAG + "update" + a_Url.toString());

		switch (URL_MATCHER.match(a_Url))
		{
			case PLACE:
				setModifiedValue(a_Url, a_Values);
				try{
					// A failing update is logged and leaves count at 0, but listeners are still
					// notified.
					count = db.update(getTableName(a_Url), a_Values, a_Where, a_WhereArgs);
				}catch(Exception err){
					Log.e(TAG, err.getMessage());
				}
				sendNotify(a_Url);
				break;

			case PLACE_ID:
			case NETWORKINFO_ID:
				setModifiedValue(a_Url, a_Values);
				final String stringId = a_Url.getLastPathSegment();
				// Same id-plus-parenthesised-where scheme as delete.
				final String whereId = BaseColumns._ID + "=" + stringId + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')' : "");

				try{
					count = db.update(getTableName(a_Url), a_Values, whereId, a_WhereArgs);
				}catch(Exception err){
					Log.e(TAG, err.getMessage());
				}
				sendNotify(a_Url);
				break;

			case NETWORKINFO:
				setModifiedValue(a_Url, a_Values);
				try{
					count = db.update(getTableName(a_Url), a_Values, a_Where, a_WhereArgs);
				}catch(Exception err){
					Log.e(TAG, err.getMessage());
				}
				sendNotify(a_Url);
				break;

			default:
				throw new IllegalArgumentException("Unknown URL " + a_Url);
		}
		
		return count;
	}

	@Override
	protected void sendNotify(Uri uri)
	{
		// if no parameter or explicitly enabled, notify, otherwise do nothing.
		final String notify = uri.getQueryParameter("notify");
		// Uses the same rule as setModifiedValue: missing or "true" notifies, anything else
		// suppresses.
		if (notify == null || "true".equals(notify))
		{
			getContext().getContentResolver().notifyChange(uri, null);
			if (AppConfig.VERBOSE)
			{
				Log.v("PHONEBOOK", TAG + "notifying: " + uri);
			}
		}
		else if (AppConfig.VERBOSE)
		{
			Log.v("PHONEBOOK", TAG + "notification suppressed: " + uri);
		}
	}

	/**
	 * Throwing on an unknown URI is what rejects bad URIs in dbQuery and insert.
	 */
	public String getTableName( Uri uri )
	{
		final String tableName;
		final int match = URL_MATCHER.match(uri);
		
		switch (match)
		{
			case PLACE:
			case PLACE_ID:
				tableName = "place";
				break;
			case NETWORKINFO:
			case NETWORKINFO_ID:
			case NETWORKINFO_FILTER_PLACE_ID:
				tableName = "networkinfo";
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return tableName;
	}
	
	public String getDefaultSortOrder( Uri uri )
	{
		// Stays null only for an unmatched URI; every known code gets an empty string.
		String defaultSortOrder = null;
		final int match = URL_MATCHER.match(uri);
		
		switch (match)
		{
			case PLACE:
			case PLACE_ID:
				defaultSortOrder = "";
				break;
			case NETWORKINFO:
			case NETWORKINFO_ID:
			case NETWORKINFO_FILTER_PLACE_ID:
				defaultSortOrder = "";
				break;
		}
		return defaultSortOrder;
	}

	/**
	 * Gives insert the base URI to which the new row id is appended.
	 */
	public Uri getContentUri( Uri uri )
	{
		final Uri contentUri;
		final int match = URL_MATCHER.match(uri);
		
		switch (match)
		{
			case PLACE:
			case PLACE_ID:
				contentUri = Place.CONTENT_URI;
				break;
			case NETWORKINFO:
			case NETWORKINFO_ID:
				contentUri = NetWorkInfo.CONTENT_URI;
				break;
			case NETWORKINFO_FILTER_PLACE_ID:
				contentUri = NetWorkInfo.CONTENT_FILTER_PLACE_URI;
				break;
			default:
				throw new IllegalArgumentException("Unknown URL " + uri);
		}
		return contentUri;
	}
}
