package com.dalvato.service;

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
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Iterator;
import java.util.Map;

/**
 * Database access class and class to be derivated.
 */
public abstract class BAbstractDatabaseComponent implements IDatabaseComponent {

	/**
	 * the Logcat Tag
	 */
    private static final String TAG = "BAbstractDatabaseComponent - "; 
    
    /**
     * the authorities constant so any one can access his providers.
     */
	public static final String PROVIDER_AUTHORITIES = "com.dalvato.phonebook.provider";
	
	
	/**
	 * Per-column value types cached by bulkInsert so each column is cast the same way for every
	 * row.
	 */
	private static final int TYPE_UNKNOWN = 0;
	private static final int TYPE_NULL = 1;
	private static final int TYPE_INTEGER = 2;
	private static final int TYPE_STRING = 3;
	private static final int TYPE_LONG = 4;
		
	/**
     * below some constants for the Uri query parameters
     */
	public static final String PARAMETER_NOTIFY = "notify";
	/** Constant for modified*/
	public static final String PARAMETER_MODIFIED = "modified";


	/**
	 * the context used to get the resolver
	 */
	protected Context				_context;
	
	/**
	 * OpenHelper to access to the database
	 */
	protected SQLiteOpenHelper		_openHelper; 
	
	/**
	 * the UriMatcher to know the different paths
	 */
	protected UriMatcher			_urlMatcher; 
	
	/**
	 * the corresponding database Id
	 */
	protected int[]					_databaseId;
	
	/**
	 * Return the java Uri for DATABASE (described like this: "content://com.dalvato.phonebook.provider/" + Provider Id + "/" + a_Table).
	 * @param a_ProviderId the provider id
     * @param a_Table the table to access
     * @return the Uri to join the database
     */	
	public static Uri getContentUri(String a_ProviderId, String a_Table) {
    	
    	return Uri.parse("content://" + PROVIDER_AUTHORITIES + "/" + a_ProviderId + "/" + a_Table);
    }
    
	/**
	 * This method have to be overwritten if the aConcretDatabase is derivated from BAbstractDatabase
	 * @return the tables name used by the database
	 */
	protected String[] getTables() {
		// Returning null leaves the matcher empty and makes getTable throw for every URI.
		return null;
	}
	
	/**
	 * Get the default sort order of a table
	 * @param a_Table the table name
	 * @return the default sort order
	 */
	protected String getDefautOrder(String a_Table) {
		return "";
	}
	
	/**
	 * open the helper
	 * @param a_Context The context to get the resolver
	 * @param a_SqliteOpenHelper the helper 
	 */
	public void open(Context a_Context, SQLiteOpenHelper a_SqliteOpenHelper) {
		_openHelper = a_SqliteOpenHelper;
		_context = a_Context;
		// Unregistered URIs match as NO_MATCH (-1).
		_urlMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		initUrlMatcher();
	}
	
	/**
	 * Init the UriMatcher
	 */
	protected void initUrlMatcher() {
		String[] tables = getTables();
		
		// prepare the urlMatcher
		if(tables != null) {
			int count = 0;

			_databaseId	=	new int[tables.length * 2];
			for(int i = 0;i < tables.length;i++) {
				// Table i gets code 2*i for the collection URI and 2*i+1 for a single row ("/#"
				// matches a numeric id). The third table (i=2) gets 4 and 5. getTable and isId
				// decode this scheme, so the order of getTables() fixes the codes.
				_urlMatcher.addURI(PROVIDER_AUTHORITIES, getProviderId() + "/" + tables[i], (count));
				_urlMatcher.addURI(PROVIDER_AUTHORITIES, getProviderId() + "/" + tables[i] + "/#", (count + 1));
				count += 2;
			}
			
		}
	}
	
	/**
	 * Find the table name from the id matched
	 * @param a_Match the urlData ID 
	 * @return null is it's not corresponding to any table
	 */
	protected String getTable(int a_Match) {
		String[] table = getTables();
		// Integer division maps both codes of a table back to its index, e.g. 5 / 2 = 2.
		int tableIndex = a_Match / 2;
		
		if(table == null) {
			throw	new IllegalArgumentException("You must implement getTable in your Database provider : " +this.getClass().getName());
		}
		
		// Unmatched (negative) codes and codes past the last table give null; callers turn that
		// into IllegalArgumentException.
		return (a_Match < 0 || tableIndex >= table.length) ? null : table[tableIndex];
	}

	/**
	 * tells if the Uri is on id of N tuple
	 * @param a_Match the urlData ID
	 * @return true if it's an item of the content provider
	 */
	protected boolean isId(int a_Match) {
		int tableIndex = a_Match / 2;
		// True only for odd codes, i.e. single-row URIs: 5 gives 4, which differs from 5.
		return ((tableIndex * 2) != a_Match);
	}
	
	/*=================*/
	/* Content Provider */
	/*=================*/
	
	/**
	 * Get the type.
	 * @param a_Uri the uri to query.
	 * @return the type given by the uri
	 */
	public String getType(Uri a_Uri) {
		int    count = 0;

		count	=	_urlMatcher.match(a_Uri);
		String table = getTable(count);
		
		if(table	==	null) {
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}
		// For table "items", a row URI gives vnd.phonebook.cursor.item/vnd.phonebook.items and a
		// collection URI gives the cursor.dir form.
		return isId(count) ? "vnd.phonebook.cursor.item/vnd.phonebook." + table : "vnd.phonebook.cursor.dir/vnd.phonebook." + table;
	}

	/**
	 * Delete the content provider.
	 * @param a_Uri the uri to update.
	 * @param a_Where the where clause to update.
	 * @param a_WhereArgs the selectionArgs to update.
	 * @return the number of line deleted
	 */
	public int delete(Uri a_Uri, String a_Where, String[] a_WhereArgs) {
		int             urlId;
		int             count;
		Uri             notificationUri = a_Uri;
		String          rowId;
		StringBuilder   where;
		
		// get id
		urlId = _urlMatcher.match(a_Uri);
				
		// getTable
		String table = getTable(urlId);
		
		if(table	==	null) {
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}
		
		// openDatabase
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		
		// single row delete
		if(isId(urlId)) {
			// The "#" pattern guarantees a numeric last segment. The caller's clause is
			// parenthesised and ANDed, so an OR inside it cannot reach other rows.
			rowId = a_Uri.getLastPathSegment();
			where = new StringBuilder("_id=" + rowId);
			if (!TextUtils.isEmpty(a_Where)) {
			        where.append(" AND (" + a_Where + ')');
			}
			count = db.delete(table, where.toString(), a_WhereArgs);
			// Notification goes to the table URI. The caller's query parameters are kept, so
			// sendNotify honours notify=false for single-row deletes too.
			notificationUri = getContentUri(getProviderId(), table).buildUpon().encodedQuery(a_Uri.getEncodedQuery()).build();
		}
		else {
			count = db.delete(table, a_Where, a_WhereArgs);
		}
	
		// check notify
		sendNotify(notificationUri);
		
		return count;
	}

	
	
	/**
	 * Insert the value in the uri.
	 * @param a_Uri the uri to insert.
	 * @param a_InitialValues the values to insert.
	 * @return the inserted Uri 
	 */
	public Uri insert(Uri a_Uri, ContentValues a_InitialValues) {
		int urlId;
		Uri ourUri = null;
		long rowID;
		ContentValues values;
		
		// get Id
		urlId	=	_urlMatcher.match(a_Uri);
				
		// getTable
		String table = getTable(urlId);
		
		// Inserts are accepted only on collection URIs; a row URI is rejected.
		if(table	==	null || isId(urlId)) {
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}
		
		if (a_InitialValues != null) {
			// Copied so the caller's ContentValues is not modified.
			values = new ContentValues(a_InitialValues);
		}
		else {
			values = new ContentValues();
		}
		
		// openDatabase
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		// Realtime insert
		rowID = db.insert(table, table, values);
		
		// SQLiteDatabase.insert returns -1 on failure and row ids start at 1, so anything not
		// positive counts as failure.
		if(rowID > 0) {
			ourUri = getContentUri(getProviderId(), table);
		}
		
		// check if it's ok
		if(rowID <= 0 || ourUri == null) {
			throw new SQLException("Failed to insert row into " + a_Uri);
		}
		
		// check notify
		sendNotify(ourUri);
		
		// Example: row 42 in "items" returns .../7/items/42.
		return Uri.withAppendedPath(ourUri, Long.toString(rowID));
	}


	/**
	 * query the uri.
	 * @param a_Uri the uri to query.
	 * @param a_Projection the columns to see.
	 * @param a_Selection the selection to query.
	 * @param a_SelectionArgs the selectionArgs to query.
	 * @param a_Sort the order to sort the query
	 */
	public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort) {
		SQLiteQueryBuilder  qb;
		Cursor              c;
		int                 match;

		qb = new SQLiteQueryBuilder();
		
		match = _urlMatcher.match(a_Uri);
		
		// Unknown URIs are logged and rejected here; getTable also returns null for them.
		if (match < 0) {
		
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "query, bad matching, match = " + match);
			}
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}
		
		// getTable
		String table = getTable(match);
		
		if(table	==	null) {
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}
		
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "query, table = " + table + ", match = " + match);
		}
		
		if (isId(match)) {
			qb.setTables(table);
			qb.appendWhere("_id=" + a_Uri.getLastPathSegment());
		}
		else {
			qb.setTables(table);
		}
		
		// If no sort order is specified use the default
		String orderBy;
		// Null or empty sort falls back to getDefautOrder, whose default "" gives no ORDER BY.
		if (TextUtils.isEmpty(a_Sort)) {
			orderBy = getDefautOrder(table);
		}
		else {
			orderBy = a_Sort;
		}
        
        // Get the database and run the query
        SQLiteDatabase db = _openHelper.getReadableDatabase();
        c = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, null /* no group */, null /* no filter */,
                orderBy);

        // Tell the cursor what uri to watch, so it knows when its source data changes
        if(c != null) {
        	// Registers the cursor on the requested URI so notifyChange calls can signal it to
        	// requery.
        	c.setNotificationUri(getContext().getContentResolver(), a_Uri);
        }
        
        return c;
	}

	/**
	 * update the uri.
	 * @param a_Uri the uri to update.
	 * @param a_Values the values to update.
	 * @param a_Where the where clause to update.
	 * @param a_WhereArgs the selectionArgs to update.
	 * @return the number of line updated
	 */
	public int update(Uri a_Uri, ContentValues a_Values, String a_Where, String[] a_WhereArgs) {
		int             urlId;
		int             count;
		String          rowId;
		StringBuilder   where;
		
		// get id
		urlId	=	_urlMatcher.match(a_Uri);
				
		// getTable
		String table = getTable(urlId);
		
		if(table	==	null) {
			throw new IllegalArgumentException("Unknown URL " + a_Uri);
		}
		
		// openDatabase
		SQLiteDatabase db = _openHelper.getWritableDatabase();
		
		// single row update
		if(isId(urlId)) {
			rowId	=	a_Uri.getLastPathSegment();
			where	=	new StringBuilder("_id=" + rowId);
			if (!TextUtils.isEmpty(a_Where)) {
			        where.append(" AND (" + a_Where + ')');
			}
			count = db.update(table, a_Values, where.toString(), a_WhereArgs);
		}
		else {
			count = db.update(table, a_Values, a_Where, a_WhereArgs);
		}
	
		// check notify
		sendNotify(a_Uri);
		
		return count;
	}

	/**
	 * By default don't do anything. This method have to be overwritten if 
	 * the database is NOT derivated from BAbstractDatabase.
	 * @param a_Db Database
	 * @param a_OldVersion old version
	 * @param a_NewVersion new version
	 */
	public void onTableUpgrade(SQLiteDatabase a_Db, int a_OldVersion, int a_NewVersion) {
	}

	/**
	 * Retrieve the context
	 * @return the Context
	 */
	protected Context getContext(){ 
		return _context; 
	}
	
	/**
	 * send the notification if needed.
	 * @param a_Uri the urlId.
	 */
	protected void sendNotify(Uri a_Uri) {
		String str = a_Uri.getQueryParameter(PARAMETER_NOTIFY);
		// A missing parameter or "true" notifies; any other value, e.g. "false", suppresses it.
		if ((str == null) || "true".equals(str)) {
			_context.getContentResolver().notifyChange(a_Uri, null);
		}
	}

	/**
	 * Add Notification if the a_bNotifyChange is set to true
	 * @param a_Uri the uri wanted to notify
	 * @param a_bNotifyChange the notification status
	 * @return the modifies uri
	 */
	public static Uri appendNotification(Uri a_Uri, boolean a_bNotifyChange) {
		return appendUriParameter(a_Uri, PARAMETER_NOTIFY, a_bNotifyChange);
	}
	
	/**
	 * Add MODIFIED parameter.
	 * @param a_Uri notification uri 
	 * @param a_Value modified value
	 * @return uri with or without modified parameter
	 */
	public static Uri appendModified(Uri a_Uri, boolean a_Value)  {
	    return appendUriParameter(a_Uri, PARAMETER_MODIFIED, a_Value);
	}
	
	/**
	 * Add Uri parameter.
	 * @param a_Uri uri to notify
	 * @param a_StrParam parameter used in uri
	 * @param a_bValue boolean value to add  
	 * @return uri with the parameter, or null if a_Uri is null
	 */
	protected static Uri appendUriParameter(Uri a_Uri, String a_StrParam, boolean a_bValue)  {
		// A null URI yields null.
		Uri	ourUri	=	null;
		
	    if (a_Uri != null)    {
	        Uri.Builder oBuilder = a_Uri.buildUpon();
	        if(a_bValue)  {
	        	oBuilder.appendQueryParameter(a_StrParam, "true");
	        }
	        else {
	        	oBuilder.appendQueryParameter(a_StrParam, "false");
	        }
	        ourUri = oBuilder.build();
	    }
	    return ourUri;
	}
	
	/**
	 * Insert a lot of value.
	 * @param a_Url the url, only used for logging
	 * @param a_InitialValues the values to insert
	 * @param a_strTable the table to insert into
	 * @return the number of insertion 
	 */
	public int bulkInsert(Uri a_Url, ContentValues[] a_InitialValues, String a_strTable) {
		// a_Url is used only here, but must be non-null when DEBUG is on.
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "bulkInsert " + a_Url.toString());
		}
		
		SQLiteDatabase      db;
		DatabaseUtils.InsertHelper dbInsert;
		int i, j, type;
		int[] lstKey;
		int[] lstType;
		Object object;
		String[]  lstKeyName;
		db = _openHelper.getWritableDatabase();
		dbInsert = new DatabaseUtils.InsertHelper(db, a_strTable);
		try {
		// The first row defines the column set. An empty array fails here with
		// ArrayIndexOutOfBoundsException. Keys missing from row 0 are never written; keys missing
		// from later rows are bound as null.
		lstKey = new int[a_InitialValues[0].size()];
		lstType = new int[lstKey.length];
		lstKeyName = new String[lstKey.length];
		i = 0;
		// Get column indexes and value types from the first row
		Iterator<Map.Entry<String, Object>> it = a_InitialValues[0].valueSet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, Object> entry    = it.next();
			lstKey[i] = dbInsert.getColumnIndex(entry.getKey());
			lstKeyName[i] = entry.getKey();
			object = entry.getValue();
			if (object != null) {
				Class<?> cls = object.getClass();
				if (cls == String.class) {
					lstType[i] = TYPE_STRING;
				} else if (cls == Integer.class) {
					lstType[i] = TYPE_INTEGER;
				} else if (cls == Long.class) {
					lstType[i] = TYPE_LONG;
				}
			} else {
				// A null in row 0 leaves the type open; it is resolved from the first non-null
				// value in a later row.
				lstType[i] = TYPE_UNKNOWN;
			}
			i++;
		}
		
		for (i = 0; i < a_InitialValues.length; i++) {
			// Each row is executed on its own and no transaction is opened here, so rows inserted
			// before a failure stay in the table.
			dbInsert.prepareForInsert();
			for (j = 0; j < lstKeyName.length; j++) {
				object = a_InitialValues[i].get(lstKeyName[j]);
				if (object == null) {
					dbInsert.bindNull(lstKey[j]);
				} else {
					type = lstType[j];
					if (type == TYPE_UNKNOWN) {
						Class<?> cls = object.getClass();
						if (cls == String.class) {
							type = TYPE_STRING;
						} else if (cls == Integer.class) {
							type = TYPE_INTEGER;
						} else if (cls == Long.class) {
							type = TYPE_LONG;
						}
						// Cached for all later rows. Integer and Long values are both bound as
						// long, so rows may mix them in the same column.
						lstType[j] = type;
					}
					
					switch (type) {
					case TYPE_STRING:
						dbInsert.bind(lstKey[j], (String) object);
						break;
						
					case TYPE_INTEGER:
						dbInsert.bind(lstKey[j], ((Number) object).longValue());
						break;
						
					case TYPE_LONG:
						dbInsert.bind(lstKey[j], ((Number) object).longValue());
						break;
						
					// Values of other classes, e.g. Double or byte[], are bound by bindOther.
					case TYPE_NULL:
					case TYPE_UNKNOWN:
					default:
						bindOther(dbInsert, lstKey[j], object);
						break;
					}
				}
			}
			dbInsert.execute();
		}
		} finally {
		dbInsert.close();
		}
		// Returns the array length; the results of execute() are not counted.
		return a_InitialValues.length;
	}

	/**
	 * Bind a Double, Float, Boolean or byte[] value.
	 * @param a_Insert the insert helper
	 * @param a_Index the column index
	 * @param a_Object the value to bind
	 */
	private static void bindOther(DatabaseUtils.InsertHelper a_Insert, int a_Index, Object a_Object) {
		if (a_Object instanceof Double) {
			a_Insert.bind(a_Index, ((Double) a_Object).doubleValue());
		} else if (a_Object instanceof Float) {
			a_Insert.bind(a_Index, ((Float) a_Object).floatValue());
		} else if (a_Object instanceof Boolean) {
			a_Insert.bind(a_Index, ((Boolean) a_Object).booleanValue());
		} else if (a_Object instanceof byte[]) {
			a_Insert.bind(a_Index, (byte[]) a_Object);
		}
	}
}
