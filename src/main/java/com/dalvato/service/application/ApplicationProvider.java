/*
 * Serves an application table through content-provider query, insert, update and delete calls.
 * URIs are matched either to the whole table or to one row by id. Insert and update copy the
 * caller's values, set _favorite from the favorite-app check when a package name is present, and
 * stamp _modificationdate unless the modified query parameter opts out. Each delete, update and
 * insert then calls sendNotify. The database helper, sendNotify and getContext are inherited from
 * the base class.
 */
package com.dalvato.service.application;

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

public class ApplicationProvider extends BAbstractDatabaseComponent
{
    private static final String TAG = "applicationprovider - ";
	
	/**
	 * Not final, but the matcher paths are built from it in the static block, so changing it after
	 * class load does not change matching.
	 */
	public static String PROVIDER_ID = "applications";

	public static final String MODIFIED_QUERY_PARAMETER = "modified";
	
    public static int APPLICATION_DATABASE_VERSION = 0;
    
    protected static final UriMatcher URL_MATCHER;

	// Uri identifier
    protected static final int APPLICATION = 100;
    protected static final int APPLICATION_ID = 101;
	
	/**
	 * The authority is fixed here; "#" matches a numeric segment, so
	 * .../applications/application/5 maps to APPLICATION_ID and .../applications/application maps
	 * to APPLICATION.
	 */
	static
	{
	    URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	    URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/application", APPLICATION);
	    URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/application/#", APPLICATION_ID);
	}
	
	@Override
	public void onCreate(SQLiteDatabase a_Db, boolean a_DatabaseAlreadyExist)
	{
		try
		{
			// If the database already exists the table is dropped and rebuilt by a recursive call
			// with false, so existing rows are lost. An SQLException is logged and not rethrown.
			if (!a_DatabaseAlreadyExist)
			{
	            if (AppConfig.DEBUG)
	            	Log.d("PHONEBOOK", TAG + "Create application table");
	            // create table
	            a_Db.execSQL("create table IF NOT EXISTS application (" +
	                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
	                        "_packagename TEXT, " +
	                        "_name TEXT, " +
	                        "_icon BLOB, " +
	                        "_version INTEGER, " +
	                        "_installdate INTEGER, " +
	                        "_status INTEGER, " +
	                        "_installing INTEGER, " +
	                        "_favorite TEXT, " +
	                        "_modificationdate INTEGER" +
	                        ");");
			}
			else
			{
		        a_Db.execSQL("DROP TABLE IF EXISTS application");
		        onCreate(a_Db, false);
			}
		}
		catch (SQLException e)
		{
		    Log.e("ERROR", e.toString());
		}
	}

	/**
	 * Only logs; the schema and data are left unchanged here.
	 */
	public void onUpgrade(SQLiteDatabase a_Db, int a_oldVersion, int a_newVersion)
	{
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "Upgrading database from version " + a_oldVersion + " to " + a_newVersion            
	               + ", which will destroy all old data");
	}
	
    @Override
	public String getProviderId()
	{
		return PROVIDER_ID;
	}

    /**
     * @param a_PackageName
     * @return 1 if package is a favorite, 0 otherwize.
     */
    private int getFavoriteValue(String a_PackageName)
    {
        int favorite = 0;
        if (a_PackageName != null)
        {
            // Gives 1 for a package on the favorite list and 0 otherwise, including a null package
            // name.
            if (BApplicationManager.isFavoriteApp(a_PackageName))
            {
                favorite = 1;
            }
        }
        return favorite;
    }
    
	/**
	 * Perform a database query
	 */
	public Cursor dbQuery(Uri a_Uri, String[] a_Projection, String a_Selection,
			String[] a_SelectionArgs, String a_SortOrder)
	{
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        String orderBy = null;
        String groupBy = null;
        
        SQLiteDatabase db = _openHelper.getReadableDatabase();;
        
        Uri url = null;

        // Only the id case adds a where clause; every other match, or no match, falls to default.
        switch (URL_MATCHER.match(a_Uri))
        {

            case APPLICATION_ID:
                // Select by id
                qb.setTables(getTableName(a_Uri));
                // Append the id to the clause
                if (a_Uri.getPathSegments().size() > 2)
                {
                    final String lastSegment = a_Uri.getLastPathSegment();
                    qb.appendWhere("_id=" + lastSegment);
                }
                else
                {
                    qb.appendWhere("_id=" + a_Uri.getPathSegments().get(1));
                }

                url = a_Uri;
                break;

            // Covers the whole-table case and also unknown URIs, for which getTableName throws
            // IllegalArgumentException.
            default:
                qb.setTables(getTableName(a_Uri));

                url = a_Uri;
                break;

        }

        // Default sort order
        if (TextUtils.isEmpty(a_SortOrder))
        {
            // Without a caller order, rows sort by _status descending, then by _name with
            // localized collation ascending.
            orderBy = getDefaultSortOrder(a_Uri);
        }
        else
        {
            orderBy = a_SortOrder;
        }

        // Get the database and run the query
        final Cursor c = qb.query(
            db,
            a_Projection,
            a_Selection,
            a_SelectionArgs,
            groupBy,
            null,
            orderBy
        );

        // Tell the cursor what uri to watch, so it knows when its
        // source data changes
        if (c != null && url != null)
        {
            // Registers the request URI so the cursor is told to refresh when sendNotify reports a
            // change there.
            c.setNotificationUri(getContext().getContentResolver(), url);
        }
        else if (AppConfig.DEBUG)
        {
        	Log.e("ERROR", "InfoProvider dbQuery cursor NULL");
        }

        return c;
	}
	
	/**
	 * Delete a row.
	 * @param a_Uri The content uri to match the row(s) to delete.
	 * @return Number of deleted rows.
	 * @throw IllegalArgumentException if uri is unknown.
	 */
    public int delete(Uri a_Uri, String a_Where, String[] a_WhereArgs)
	{
        // open db
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        
        if (AppConfig.VERBOSE)
        	Log.v("PHONEBOOK", TAG + "delete " + a_Uri.toString());
        
        Uri url = null;
        String segment = null;
        int count = 0;
        
        // do delete
        switch (URL_MATCHER.match(a_Uri))
        {
            // The whole-table case applies only the caller's clause, so a null clause deletes
            // every row.
            case APPLICATION:
                url = a_Uri;
                count = db.delete(getTableName(a_Uri), a_Where, a_WhereArgs);
                break;

            // The id is combined with the caller's clause, wrapped in parentheses so an OR inside
            // it cannot widen the match; the notification goes to Application.CONTENT_URI rather
            // than the row URI.
            case (APPLICATION_ID):
                segment = a_Uri.getLastPathSegment();
                url = Application.CONTENT_URI;
                count = db.delete(getTableName(a_Uri),
                	"_id=" + segment + (!TextUtils.isEmpty(a_Where) ? " AND ("
                            + a_Where + ')' : ""), a_WhereArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + a_Uri);
        }

        // Sent even when no row was deleted.
        sendNotify(url);
        return count;
	}
	
	public String getType(Uri a_Uri)
	{
		String dataType = null;
		
		switch (URL_MATCHER.match(a_Uri))
		{
				case APPLICATION:
				case APPLICATION_ID:
					// Both URI kinds report the same type; unknown URIs get null.
					dataType = "vnd.info.cursor.dir/vnd.APPLICATION";
					break;
	    }

	    return dataType;
	}

	/**
	 * A convenience method to set the modification date value of the provided
	 * {@link ContentValues}. If the <code>modified</code> query
	 * parameter is set to anything other than true, this method does nothing.
	 * 
	 * @param a_Uri
	 *            The uri passed in with the insert/update.
	 * @param a_Values
	 *            The ContentValues set by the caller.
	 */
	protected void setModifiedValue(Uri a_Uri, ContentValues a_Values)
	{
		// Stamping happens when the parameter is absent or exactly "true"; equals is
		// case-sensitive, so "false" and also "TRUE" skip it.
		String notifyModified = a_Uri.getQueryParameter(MODIFIED_QUERY_PARAMETER);
		if (notifyModified == null || "true".equals(notifyModified))
		{
			if (AppConfig.VERBOSE)
	        	Log.v("PHONEBOOK", TAG + "setModifiedValue true" + a_Uri.toString());
		}
		else
		{
			if (AppConfig.VERBOSE)
	        	Log.v("PHONEBOOK", TAG + "setModifiedValue false " + a_Uri.toString());
			
			// If caller has specified modified=false, we should exit early.
			return;
		}

		// The stamp is the current time in milliseconds, and it overwrites any _modificationdate
		// the caller supplied.
		switch (URL_MATCHER.match(a_Uri))
		{
			case APPLICATION:
			case APPLICATION_ID:
				a_Values.put("_modificationdate",
						System.currentTimeMillis());
				break;
		}
	}
	
	/**
	 * A convenience method to set the favorite value of the provided
	 * {@link ContentValues}.
	 * <p>
	 * The added value is calculated by looking if the app is in the favorite list.
	 * <p>
	 * 
	 * @param a_Values The ContentValues set by the caller.
	 */
    protected void setFavoriteValue(ContentValues a_Values)
    {
        // Without a _packagename key the caller's _favorite, if any, is left as given; with one it
        // is replaced by 1 or 0.
        if (a_Values.containsKey("_packagename"))
        {
            a_Values.put("_favorite", getFavoriteValue(a_Values.getAsString("_packagename")));
        }
    }
	
	@Override
	public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_SortOrder)
	{
		return dbQuery(a_Uri, a_Projection, a_Selection, a_SelectionArgs, a_SortOrder);
	}
	
        @Override
	public int update(Uri a_Uri, ContentValues a_Values, String a_Where, String[] a_WhereArgs)
	{
		String segment = null;
		int count = 0;
	    ContentValues values;
	    
	    // open db
	    SQLiteDatabase db = _openHelper.getWritableDatabase();;
	    
	    if (AppConfig.VERBOSE)
        	Log.v("PHONEBOOK", TAG + "update" + a_Uri.toString());
	    
	    // The values are copied, so the caller's ContentValues object is not modified by the
	    // favorite or date stamps.
	    if (a_Values != null)
	    {
	    	values = new ContentValues(a_Values);
			setFavoriteValue(values);
	    }
	    else
	    {
	        values = new ContentValues();
	    }

	    // switch to do the correct update
	    // take note to set modification date
	    switch (URL_MATCHER.match(a_Uri))
	    {
	        case APPLICATION:
				// The stamp is added before the update, so each updated row gets the same time.
				setModifiedValue(a_Uri, values);
			    // A failed update is logged and reported to the caller as an SQLException.
			    try
	            {
	            	count = db.update(getTableName(a_Uri), values, a_Where, a_WhereArgs);
	            }
	            catch (Exception err)
	            {
	            	Log.e("applicationprovider - ", err.getMessage());
	            	// Any failure is logged and rethrown as Android's SQLException with the
	            	// original message.
	            	throw new SQLException(err.getMessage());
	            }
			    sendNotify(a_Uri);
			    break;

	        case APPLICATION_ID:
	        	setModifiedValue(a_Uri, values);
	            segment = a_Uri.getLastPathSegment();
				try
	            {
	            	count = db.update(getTableName(a_Uri), values,
						"_id=" + segment + (!TextUtils.isEmpty(a_Where) ? " AND (" 
						+ a_Where + ")" : ""), a_WhereArgs);
	            }
	            catch (Exception err)
	            {
	            	Log.e("applicationprovider - ", err.getMessage());
	            	throw new SQLException(err.getMessage());
	            }
	            sendNotify(a_Uri);
				break;
			    	
		    default:
		        throw new IllegalArgumentException("Unknown URL " + a_Uri);
	    }

	    return count;
	}
	
    /**
     * Called by query, delete, update and insert, so an unknown URI makes each of them throw
     * IllegalArgumentException here.
     */
    public String getTableName(Uri a_Uri)
    {
        String tablename = null;
        
        switch (URL_MATCHER.match(a_Uri))
        {
	        case APPLICATION:
	        case APPLICATION_ID:
				tablename = "application";
				break;
				
	        default:
				throw new IllegalArgumentException("Unknown URL " + a_Uri);
	    }
        
        return tablename;
    }
    
    public String getDefaultSortOrder(Uri a_Uri)
    {
    	String orderBy = null;
    	
        switch (URL_MATCHER.match(a_Uri))
		{
			case APPLICATION:
	        case APPLICATION_ID:
	        	orderBy = "_status DESC , _name COLLATE LOCALIZED ASC";
				break;
        }
        
        // Null for an unknown URI, which the query builder takes as no ordering.
        return orderBy;
    }

    /**
     * Both URI kinds give the table's base content URI, used by insert to build the new row's URI.
     */
    public Uri getContentUri(Uri a_Uri)
    {
        Uri contentUri = null;
        
        switch (URL_MATCHER.match(a_Uri))
        {
	        case APPLICATION:
	        case APPLICATION_ID:
	        	contentUri = Application.CONTENT_URI;
				break;
				
	        default:
				throw new IllegalArgumentException("Unknown URL " + a_Uri);
	    }
        
        return contentUri;
    }

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri a_Uri, ContentValues a_InitialValues)
	{
		Uri result = null;
		ContentValues values;

		if (AppConfig.VERBOSE)
            Log.v("PHONEBOOK", TAG + "insert " + a_Uri.toString());
		
		if (a_InitialValues != null)
		{
	        values = new ContentValues(a_InitialValues);
			setFavoriteValue(values);
		}
		else
		{
			values = new ContentValues();
		}

		// Open database and get data
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		setModifiedValue(a_Uri, values);
		
		// Perform the insert
		long rowID = db.insert(getTableName(a_Uri), "_packagename", values);

		// Check result
		if (rowID > 0)
		{
			result = getContentUri(a_Uri);
		}
		
		if (result == null)
		{
			throw new SQLException("Failed to insert row into " + a_Uri);
		}

		// For example row 7 gives Application.CONTENT_URI followed by "/7".
		result = Uri.withAppendedPath(result, Long.toString(rowID));

        // Notifies the URI the caller inserted through, not the returned row URI.
        sendNotify(a_Uri);

		return result;
	}
}
