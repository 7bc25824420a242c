package com.dalvato.service.impl;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;

import java.util.Map;

/**
 * Base class for database component. The need of this class is to provide a simple way to create a new database component with multiple tables.
 * 
 * During match initialization, two keys are added for each table : Uri of the table (even match) and Uri of a single row (odd match)
 */
public abstract class BAbstractDatabaseComponent implements IDatabaseComponent {
    private static final String TAG = "BAbstractDatabaseComponent - ";

    public static final String PROVIDER_AUTHORITIES = "com.dalvato.phonebook.provider";
    protected Context _context;
    protected SQLiteOpenHelper _openHelper;
    protected UriMatcher _urlMatcher;
    protected int[] _databaseId;

    private static final int TYPE_UNKNOWN = 0;
    private static final int TYPE_NULL = 1;
    private static final int TYPE_INTEGER = 2;
    private static final int TYPE_STRING = 3;
    private static final int TYPE_LONG = 4;

    /**
     * 
     * @param a_TableName
     * @return a Uri
     */
    public static Uri getContentUri(String a_ProviderId, String a_TableName) {
        return Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + PROVIDER_AUTHORITIES + "/" + a_ProviderId + "/" + a_TableName);
    }

    /**
     * 
     * @return a table list
     */
    protected String[] getTables() {
        // Returns null unless overridden, and getTable then throws for every Uri.
        return null;
    }

    /**
     * 
     * @param a_TableName
     * @return a sql order sequence
     */
    protected String getDefautOrder(String a_TableName) {
        // An empty string adds no ORDER BY clause to query.
        return "";
    }

    /**
     * Initialize the component with its context and database helper
     * 
     * @param a_Context
     */
    public void open(Context a_Context, SQLiteOpenHelper a_SqliteOpenHelper) {
        _openHelper = a_SqliteOpenHelper;
        _context = a_Context;
        _urlMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The matcher must exist before initUrlMatcher adds patterns to it.
        initUrlMatcher();
    }

    /**
     * Initialize match class for content provider based
     * 
     * two entry per table are created : the table and a single row of the table
     * 
     */
    protected void initUrlMatcher() {
        String[] tables = getTables();
        int iIndex = 0;
        if (tables != null) {
            // Table i gets match code 2*i for its table Uri and 2*i+1 for the "/#" row Uri. With
            // tables {a, b}: a=0, a/#=1, b=2, b/#=3. getTable and isId rely on this exact order.
            _databaseId = new int[tables.length * 2];
            for (int i = 0; i < tables.length; i++) {
                _urlMatcher.addURI(PROVIDER_AUTHORITIES, getProviderId() + "/" + tables[i], iIndex++);
                _urlMatcher.addURI(PROVIDER_AUTHORITIES, getProviderId() + "/" + tables[i] + "/#", iIndex++);
            }
        }
    }

    /**
     * Find the table name against the internal match
     * 
     * @param a_iUriMatch : uri match value
     * @return the table name against the match
     */
    protected String getTable(int a_iUriMatch) {
        // search the table owner
        String[] table = getTables();

        // Reverses the numbering, so match 3 gives table index 1. Integer division truncates
        // toward zero, so -1 also gives index 0.
        int tableIndex = a_iUriMatch / 2;

        if (table == null) {
            throw new IllegalArgumentException("You must implement " + "getTable in your Database provider : " + getClass().getName());
        }
        else if (tableIndex >= table.length) {
            // A code past the registered tables yields null, which callers turn into
            // IllegalArgumentException.
            return null;
        }
        else {
            return table[tableIndex];
        }
    }

    /**
     * An odd code means a single row: 3/2*2 is 2, which differs from 3, so this returns true.
     */
    protected boolean isId(int a_iUriMatch) {
        // odd match values address a single row
        return a_iUriMatch / 2 * 2 != a_iUriMatch;
    }

    /** {@inheritDoc} */
    public String getType(Uri a_Uri) {
        int match = _urlMatcher.match(a_Uri);
        String table = getTable(match);
        if (match < 0 || table == null) {
            throw new IllegalArgumentException("Unknown URL " + a_Uri);
        }
        if (isId(match)) {
            // Single-row Uris get the item MIME type, and table Uris get the dir type.
            return "vnd.phonebook.cursor.item/vnd.phonebook." + table;
        }
        else {
            return "vnd.phonebook.cursor.dir/vnd.phonebook." + table;
        }
    }

    /** {@inheritDoc} */
    public int delete(Uri a_Uri, String a_Where, String[] a_WhereArgs) {
        int count = 0;
        int match = _urlMatcher.match(a_Uri);
        String table = getTable(match);

        if (match >= 0 && table != null) {
            Uri notificationUri = a_Uri;
            SQLiteDatabase db = _openHelper.getWritableDatabase();
            if (isId(match)) {
                // The last path segment is the row id. The caller's where clause is wrapped in
                // parentheses so an OR inside it stays bound to that row, e.g. "_id=5 AND (a=1 OR
                // b=2)".
                String noteId = a_Uri.getLastPathSegment();
                count = db.delete(table, BaseColumns._ID + "=" + noteId + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
                // A row delete notifies on the table Uri, keeping the caller's query parameters.
                notificationUri = getContentUri(getProviderId(), table).buildUpon().encodedQuery(a_Uri.getEncodedQuery()).build();
            }
            else {
                count = db.delete(table, a_Where, a_WhereArgs);
            }
            sendNotify(notificationUri);
        }
        else {
            throw new IllegalArgumentException("Unknown URL " + a_Uri);
        }
        return count;
    }

    /** {@inheritDoc} */
    public Uri insert(Uri a_Uri, ContentValues a_InitialValues) {
        Uri uri = null;
        int match = _urlMatcher.match(a_Uri);
        String table = getTable(match);
        if (table == null || isId(match)) {
            throw new IllegalArgumentException("Unknown URL " + a_Uri);
        }

        ContentValues values;
        if (a_InitialValues != null) {
            // Works on a copy, so the caller's ContentValues object is left as it is.
            values = new ContentValues(a_InitialValues);
        }
        else {
            values = new ContentValues();
        }

        SQLiteDatabase db = _openHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, so only a positive id counts as success.
        long rowID = db.insert(table, table, values);
        if (rowID > 0) {
            uri = getContentUri(getProviderId(), table);
        }
        if (rowID > 0 && uri != null) {
            sendNotify(a_Uri);
            // Row 7 gives the table Uri followed by "/7". The notification goes to the caller's
            // table Uri, with its notify parameter.
            return Uri.withAppendedPath(uri, Long.toString(rowID));
        }

        // Failure raises SQLException; insert never returns null.
        throw new SQLException("Failed to insert row into " + a_Uri);
    }

    /** {@inheritDoc} */
    public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_SortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy = null;
        String groupBy = null;
        int match = _urlMatcher.match(a_Uri);
        // NO_MATCH is -1, and getTable would map it to table 0, so this check has to come before
        // the lookup.
        if (match < 0) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "query, bad matching, match = " + match);
            throw new IllegalArgumentException("Unknown URL " + a_Uri);
        }
        String table = getTable(match);
        if (table == null) {
            throw new IllegalArgumentException("Unknown URL " + a_Uri);
        }
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "query, table = " + table + ", match = " + match);

        /* Open opt on the requested table */
        if (isId(match)) {
            // If the incoming URI is for a single row, you can build the
            // query directly.
            qb.setTables(table);

            // Limits the query to one row at most:
            qb.appendWhere(BaseColumns._ID + "=" + a_Uri.getLastPathSegment());
        }
        else {
            qb.setTables(table);
        }

        if (TextUtils.isEmpty(a_SortOrder)) {
            // A caller-supplied sort order wins; an empty one falls back to the table default.
            orderBy = getDefautOrder(table);
        }
        else {
            orderBy = a_SortOrder;
        }
        SQLiteDatabase db = _openHelper.getReadableDatabase();
        Cursor c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, groupBy, null, orderBy);
        if (c != null) {
            // Tell the cursor what uri to watch, so it knows when its
            // source data changes
            c.setNotificationUri(getContext().getContentResolver(), a_Uri);
        }
        return c;
    }

    /** {@inheritDoc} */
    public int update(Uri a_Uri, ContentValues a_Values, String a_Where, String[] a_WhereArgs) {
        int count = 0;
        int match = _urlMatcher.match(a_Uri);
        String table = getTable(match);

        if (match >= 0 && table != null) {
            SQLiteDatabase db = _openHelper.getWritableDatabase();

            if (isId(match)) {
                String noteId = a_Uri.getLastPathSegment();
                // Builds the row-id clause the same way delete does, with the caller's where
                // clause in parentheses.
                count = db.update(table, a_Values, BaseColumns._ID + "=" + noteId + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ")" : ""), a_WhereArgs);
            }
            else {
                count = db.update(table, a_Values, a_Where, a_WhereArgs);
            }
            sendNotify(a_Uri);
        }
        else {
            throw new IllegalArgumentException("Unknown URL " + a_Uri);
        }
        return count;
    }

    /**
     * Here is the place you update table scheme
     * 
     * @param a_Db : database
     * @param a_OldVersion : old version number
     * @param a_NewVersion : new version number
     */
    public void onTableUpgrade(SQLiteDatabase a_Db, int a_OldVersion, int a_NewVersion) {

    }

    protected Context getContext() {
        return _context;
    }

    /**
     * Send a notification
     * 
     * @param a_Uri values uri
     */
    protected void sendNotify(Uri a_Uri) {
        // Notify unless the uri disables notifications
        String notify = a_Uri.getQueryParameter(PARAMETER_NOTIFY);
        // No parameter means notify. Any value other than "true", e.g. "false", suppresses the
        // notification.
        if (notify == null || "true".equals(notify)) {
            _context.getContentResolver().notifyChange(a_Uri, null);
        }
    }

    public static final String PARAMETER_NOTIFY = "notify";

    public static final String PARAMETER_MODIFIED = "modified";

    /**
     * Appends the notify query param to the specified Uri, indicating whether the calling client wants notifications.
     * 
     * @param a_Uri The Uri to which the parameter is appended
     * 
     * @return A new Uri, which contains the query param PARAMETER_NOTIFY
     */
    public static Uri appendNotification(Uri a_Uri, boolean bNotificationEnabled) {
        // Passing false adds notify=false, which makes sendNotify skip notifyChange for that Uri.
        return appendUriParameter(a_Uri, PARAMETER_NOTIFY, bNotificationEnabled);
    }

    /**
     * Appends the modified query param to the specified Uri, indicating whether the modification timestamp need to be updated
     * 
     * @param a_Uri The Uri to which the parameter is appended
     * 
     * @return A new Uri, which contains the query param PARAMETER_MODIFIED
     */
    public static Uri appendModified(Uri a_Uri, boolean bModifiedEnabled) {
        return appendUriParameter(a_Uri, PARAMETER_MODIFIED, bModifiedEnabled);
    }

    /**
     * A null Uri returns null. appendQueryParameter adds a value rather than replacing one, and
     * getQueryParameter reads the first value.
     */
    protected static Uri appendUriParameter(Uri a_Uri, String a_strParam, boolean bNotificationEnabled) {
        Uri.Builder oBuilder;
        Uri oRet = null;

        if (a_Uri != null) {
            oBuilder = a_Uri.buildUpon();
            if (bNotificationEnabled) {
                oBuilder.appendQueryParameter(a_strParam, "true");
            }
            else {
                oBuilder.appendQueryParameter(a_strParam, "false");
            }

            oRet = oBuilder.build();
        }

        return oRet;
    }

	    /** {@inheritDoc} */
	    public int bulkInsert(Uri a_Url, ContentValues[] a_InitialValues, String a_strTable) {
			int result = -1;
	        int numValues = a_InitialValues.length;
	
	        if (AppConfig.DEBUG) {
	            Log.d("PHONEBOOK", TAG + "bulkInsert " + a_Url.toString());
	        }
	        
	        if (numValues == 0) {
	            return 0;
	        }
	        // Rows go into a_strTable; a_Url is only logged.
	        SQLiteDatabase db = _openHelper.getWritableDatabase();
	        DatabaseUtils.InsertHelper dbInsert = new DatabaseUtils.InsertHelper(db, a_strTable);
	        db.beginTransaction();
	        try {
	        // Columns come from the first row, so the array needs at least one element. Keys that
	        // appear only in later rows are not inserted, and keys missing from a later row bind
	        // null.
	        int[] colNumArray = new int[a_InitialValues[0].size()];
	        int[] colTypeArray = new int[colNumArray.length];
	        String[] colNamesArray = new String[colNumArray.length];
	        int i = 0;
	        for (Map.Entry<String, Object> value : a_InitialValues[0].valueSet()) {
	            colNumArray[i] = dbInsert.getColumnIndex(value.getKey());
	            colNamesArray[i] = value.getKey();
	            
	            //Check type
                Object columnValue = value.getValue();
                if (columnValue != null) {
                    Class<?> classType = columnValue.getClass();
                    // Classes other than String, Integer and Long leave the type at 0, which is
                    // TYPE_UNKNOWN.
                    if (classType == String.class) {
                    	colTypeArray[i] = TYPE_STRING;
                    }
                    else if (classType == Integer.class) {
                    	colTypeArray[i] = TYPE_INTEGER;
                    }
                    else if (classType == Long.class) {
                    	colTypeArray[i] = TYPE_LONG;
                    }
                }
                else {
                	//Type null or unknown
                	colTypeArray[i] = TYPE_UNKNOWN;
                }
                i++;
	        }
	        for (i = 0; i < numValues; i++) {
	            dbInsert.prepareForInsert();
	            for (int j = 0; j < colNamesArray.length; j++) {
	                Object columnValue = a_InitialValues[i].get(colNamesArray[j]);
                    if (columnValue == null) {
                        dbInsert.bindNull(colNumArray[j]);
                    }
                    else {
                    	// A column that was null or of another class in the first row takes its
                    	// type from the first later non-null value. Integer and Long values are both
                    	// bound as numbers, whichever of the two fixed the type.
                    	if (colTypeArray[j] == TYPE_UNKNOWN) {
    	                    Class<?> classType = columnValue.getClass();
    	                    if (classType == String.class) {
    	                    	colTypeArray[j] = TYPE_STRING;
    	                    }
    	                    else if (classType == Integer.class) {
    	                    	colTypeArray[j] = TYPE_INTEGER;
    	                    }
    	                    else if (classType == Long.class) {
    	                    	colTypeArray[j] = TYPE_LONG;
    	                    }
                    	}
    	                // Other supported types are bound by their class; the rest stay unbound for that row.
    	                switch (colTypeArray[j]) {
    	                    case TYPE_LONG: {
    	                        dbInsert.bind(colNumArray[j], ((Number)columnValue).longValue());
    	                    } break;
    	                    case TYPE_INTEGER: {
    	                        dbInsert.bind(colNumArray[j], ((Number)columnValue).longValue());
    	                    } break;
    	                    case TYPE_STRING: {
    	                        dbInsert.bind(colNumArray[j], (String)columnValue);
    	                    } break;
    	                    default:
    	                    	if (columnValue instanceof Double) {
    	                    		dbInsert.bind(colNumArray[j], ((Double)columnValue).doubleValue());
    	                    	}
    	                    	else if (columnValue instanceof Float) {
    	                    		dbInsert.bind(colNumArray[j], ((Float)columnValue).floatValue());
    	                    	}
    	                    	else if (columnValue instanceof Boolean) {
    	                    		dbInsert.bind(colNumArray[j], ((Boolean)columnValue).booleanValue());
    	                    	}
    	                    	else if (columnValue instanceof byte[]) {
    	                    		dbInsert.bind(colNumArray[j], (byte[])columnValue);
    	                    	}
    	                    	//Ignore other values
    	                }
    	            }
	            }
	            dbInsert.execute();
	        }
	        // Reports the number of rows supplied, not the number execute actually inserted.
	        result = a_InitialValues.length; 
	
	        db.setTransactionSuccessful();
	        } finally {
	            db.endTransaction();
	            dbInsert.close();
	        }
	        
	        return result; 
	    }
}
