/*
 * Content provider component for the im tables contactinfo and presence, built on
 * BAbstractDatabaseComponent, which supplies the open helper, the context and sendNotify. Each
 * operation first resolves its URI through URL_MATCHER. getTableName then maps the match to a
 * table and throws IllegalArgumentException for unregistered URIs, so insert, update, delete and
 * the default query branch reject them. The message event filter URI has its own join in dbQuery.
 * Writes stamp _modified unless the URI asks otherwise, then notify observers of the URI.
 */
package com.dalvato.service.im.provider;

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

public class IMProvider extends BAbstractDatabaseComponent {
        
    private static final String TAG = "improvider - ";
    
    /**
     * This field is not final: ContactInfo reads it when its class loads, and the UriMatcher
     * patterns below are built from it when this class loads.
     */
    public static String PROVIDER_ID = "im";
    
    /**
     * These are the match codes returned by URL_MATCHER; every switch in this class branches on
     * them.
     */
    protected static final int CONTACTINFO = 300;
    protected static final int CONTACTINFO_ID = 301;
    protected static final int PRESENCE = 302;
    protected static final int PRESENCE_ID = 303;
    protected static final int CONTACTINFO_FILTER_MESSAGEEVENT = 304;

    protected static final UriMatcher URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Where fragment that keeps rows whose contactinfo _id is null, plus the contactinfo rows
     * whose _availability equals the highest _availability among rows with the same _userid; when
     * several rows of one user share that maximum, all of them are kept.
     */
    private static final String WHERE_CONTACTINFO_MOSTAVAILABLE = "((" + ContactInfo.DATABASE_TABLE + "." + ContactInfo._ID + " is null) OR (" +
        ContactInfo.DATABASE_TABLE + "." + ContactInfo._ID + " IN (" +
            "SELECT " + ContactInfo._ID + " FROM " + ContactInfo.DATABASE_TABLE + " WHERE (" +
                ContactInfo.AVAILABILITY + " = " +
                "(SELECT max(" + ContactInfo.AVAILABILITY + ") FROM " +
                ContactInfo.DATABASE_TABLE + " as f WHERE f." +
                ContactInfo.USERID + " = " + ContactInfo.DATABASE_TABLE + "." + ContactInfo.USERID + ")))))";

    static {
          // Single-row patterns use #, so only numeric ids match; the filter path is a literal
          // segment and so does not collide with contactinfo/#.
          URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID +  "/contactinfo", CONTACTINFO);
          URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/contactinfo/#", CONTACTINFO_ID);
          URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/contactinfo" + ContactInfo.CONTENT_FILTER_MESSAGEEVENT, CONTACTINFO_FILTER_MESSAGEEVENT);
          URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/presence/#", PRESENCE_ID);
          URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/presence", PRESENCE);
      }

    /**
     * With a_DatabaseAlreadyExist true, both tables and the index are dropped and then recreated
     * by the recursive call with false, so every stored row is lost.
     */
    @Override
    public void onCreate(SQLiteDatabase db, boolean a_DatabaseAlreadyExist) {
        try {

            if(!a_DatabaseAlreadyExist) {
                if(AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG + "Create contactinfo table"); }
                db.execSQL(ContactInfo.DATABASE_CREATE);
                // Indexes _userid, the column that the message event filter joins and groups on.
                db.execSQL("CREATE INDEX contactinfoIndexUserId ON " + ContactInfo.DATABASE_TABLE + " (" + ContactInfo.USERID + ");");

                if(AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG + "Create presence table"); }
                db.execSQL("create table IF NOT EXISTS presence (" +
                        
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "_modified INTEGER, " + 
                        "_userid INTEGER, " + 
                        "_presence TEXT, " +
                        "_resource TEXT" +

                ");");
            } else {
                db.execSQL("DROP TABLE IF EXISTS " + ContactInfo.DATABASE_TABLE);
                db.execSQL("DROP INDEX IF EXISTS contactinfoIndexUserId");
                db.execSQL("DROP TABLE IF EXISTS presence");
                onCreate(db, false);
            }
        } catch (SQLException e) {
            // SQL errors are only logged, so the caller is not told when creating the tables
            // fails.
            Log.e("ERROR", e.toString());
        }
    }

    /**
     * Only an upgrade rebuilds: equal or lower new versions leave the tables untouched, and an
     * upgrade discards every contactinfo and presence row.
     */
    @Override
    public void onUpgrade(SQLiteDatabase a_Db, int a_oldVersion, int a_newVersion) {
        if(AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG + "Upgrading database from version " + a_oldVersion + " to " + a_newVersion + ", which will destroy all old data"); }
        if(a_oldVersion < a_newVersion) {
            a_Db.execSQL("DROP TABLE IF EXISTS " + ContactInfo.DATABASE_TABLE);
            a_Db.execSQL("DROP INDEX IF EXISTS contactinfoIndexUserId");
            a_Db.execSQL("DROP TABLE IF EXISTS presence");
            onCreate(a_Db, false);
        }
    }
    
    @Override
    public String getProviderId() {
        return PROVIDER_ID;
    }
    
    /**
     * Builds the query from the matched URI; the notification URI set on the result decides which
     * change notifications refresh the cursor.
     */
    public Cursor dbQuery(Uri a_Url, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_Sort) {
        Uri oNotificationUri = a_Url;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String szGroupBy = null;

        SQLiteDatabase db = _openHelper.getReadableDatabase();
        
        switch (URL_MATCHER.match(a_Url)) {
            case CONTACTINFO_FILTER_MESSAGEEVENT:
                // Gives one row per contactinfo user: the outer join keeps users with no matching
                // event, and grouping by _userid folds several events into one row. Notifications
                // are bound to ContactInfo.CONTENT_URI, so writes to contactinfo refresh this
                // cursor.
                qb.setTables("contactinfo LEFT OUTER JOIN event ON (contactinfo._userid=event._contactlookupkey)");
                szGroupBy = ContactInfo.DATABASE_TABLE + "." + ContactInfo.USERID;
                oNotificationUri = ContactInfo.CONTENT_URI;
            break;
            
            case CONTACTINFO_ID:
            case PRESENCE_ID:
                qb.setTables(getTableName(a_Url));
                // For im/contactinfo/5 the segments are im, contactinfo and 5, so the size is 3
                // and the last segment, 5, is the id. UriMatcher accepted only digits for #, so
                // the text appended to the where clause is a number.
                if(a_Url.getPathSegments().size() > 2) {
                    qb.appendWhere(BaseColumns._ID + "=" + a_Url.getLastPathSegment());
                } else {
                    qb.appendWhere(BaseColumns._ID + "=" + a_Url.getPathSegments().get(1));
                }
            break;

            default:
                // getTableName throws IllegalArgumentException here for a URI that matched
                // nothing.
                qb.setTables(getTableName(a_Url));
                oNotificationUri = a_Url;
            break;
        }

        String szOrderBy = null;
        // For the filter URI, getDefaultSortOrder returns null, so that query has no ORDER BY
        // unless the caller gives one.
        if (TextUtils.isEmpty(a_Sort)) {
            szOrderBy = getDefaultSortOrder(a_Url);
        } else {
            szOrderBy = a_Sort;
        }

        Cursor oCursor = qb.query(db, a_Projection, a_Selection, a_SelectionArgs, szGroupBy, null, szOrderBy);
        
        // Only a non-null cursor gets a notification URI; a null result is logged and returned as
        // it is.
        if ((oCursor != null) && (oNotificationUri != null)) {
            oCursor.setNotificationUri(getContext().getContentResolver(), oNotificationUri);
        } else {
            if(AppConfig.DEBUG) { Log.e("ERROR", "InfoProvider dbQuery cursor NULL"); }
        }
        
        return oCursor;
    }

    /**
     * Returns the number of rows removed; the filter URI has no delete route and throws.
     */
    @Override
    public int delete(Uri a_Url, String where, String[] whereArgs) {
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        int count = 0;
        Uri notificationUri = null;
        if(AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG + "delete " + a_Url.toString()); }
        switch (URL_MATCHER.match(a_Url)) {
            case CONTACTINFO:
            case PRESENCE:
                notificationUri = a_Url;
                count = db.delete(getTableName(a_Url), where, whereArgs);
            break;

            case CONTACTINFO_ID:
            case PRESENCE_ID:
                String szId = a_Url.getLastPathSegment();
                notificationUri = a_Url;
                // For .../contactinfo/7 with the where clause _presence=1, the clause becomes
                // _id=7 AND (_presence=1); the parentheses keep an OR in the caller's clause from
                // escaping the id restriction.
                count = db.delete(getTableName(a_Url), BaseColumns._ID + "=" + szId
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
               break;
            
            default:
                throw new IllegalArgumentException("Unknown URL " + a_Url);
        }

        // The notification is sent even when no row was deleted.
        sendNotify(notificationUri);
        
        return count;
    }

    /**
     * Item and collection URIs get the same dir type string, while the filter URI and unknown URIs
     * yield null rather than an exception.
     */
    @Override
    public String getType(Uri a_Url) {
        String szContentType = null;
        switch (URL_MATCHER.match(a_Url)) {
            case CONTACTINFO:
                szContentType = "vnd.info.cursor.dir/vnd.ContactInfo";
                break;

            case CONTACTINFO_ID:
                szContentType = "vnd.info.cursor.dir/vnd.ContactInfo";
                break;

            case PRESENCE:
                szContentType = "vnd.info.cursor.dir/vnd.Presence";
                break;

            case PRESENCE_ID:
                szContentType = "vnd.info.cursor.dir/vnd.Presence";
                break;
        }
        return szContentType;
    }

    @Override
    public Uri insert(Uri a_Url, ContentValues a_InitialValues) {
        Uri oContentUri = null;
        if(AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG + "insert " + a_Url.toString()); }
        // A null argument becomes an empty ContentValues; a non-null one is stamped in place, so
        // the caller's own object gains the _modified entry.
        final ContentValues oValues = (a_InitialValues != null) ? a_InitialValues : new ContentValues();
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        setModifiedValue(a_Url, oValues);
        // getTableName throws first for the filter URI or unknown URIs. A row id above 0 selects
        // the table's base URI, and the id is then appended, so row 12 gives
        // ContactInfo.CONTENT_URI/12.
        long rowID = db.insert(getTableName(a_Url), getTableName(a_Url), oValues);
        if(rowID > 0) {
            oContentUri = getContentUri(a_Url);
        }
        if (oContentUri == null) {
            // Failure is raised as SQLException instead of returning null, and no notification is
            // sent.
            throw new SQLException("Failed to insert row into " + a_Url);
        }
        oContentUri = Uri.withAppendedPath(oContentUri, Long.toString(rowID));
        sendNotify(a_Url);
        return oContentUri;
    }

    /**
     * Stamps the current time in milliseconds unless the URI's modified query parameter is present
     * and not exactly "true"; for example, ?modified=false lets a caller write without changing
     * _modified. a_Values must be non-null whenever a stamp is applied.
     */
    protected void setModifiedValue(Uri a_Url, ContentValues a_Values) {
        String szNotify = a_Url.getQueryParameter("modified");
        if((szNotify == null) || ("true".equals(szNotify) == true)) {
                if(AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG + "setModifiedValue true" + a_Url.toString()); }
                switch(URL_MATCHER.match(a_Url)) {
                case CONTACTINFO:                                                           
                case CONTACTINFO_ID:
                        a_Values.put(ContactInfo.MODIFIED, System.currentTimeMillis());
                break;

                case PRESENCE:
                case PRESENCE_ID:
                    a_Values.put("_modified", System.currentTimeMillis());
                break;
                }
        } else {
            if(AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG + "setModifiedValue false " + a_Url.toString()); }
        }
    }

    @Override
    public Cursor query(Uri a_Url, String[] a_Projection, String a_Where, String[] a_Selection, String a_Sort) {
        // The where argument is passed on as the selection and the selection arguments as its
        // arguments.
        return dbQuery(a_Url, a_Projection, a_Where, a_Selection, a_Sort);
    }

    /**
     * Returns the number of rows changed; the filter URI and unknown URIs throw
     * IllegalArgumentException.
     */
    @Override
    public int update(Uri a_Url, ContentValues a_Values, String a_Where, String[] a_Selection) {
        int count = 0;
        SQLiteDatabase db = _openHelper.getWritableDatabase();
        if(AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG + "update" + a_Url.toString()); }
        switch (URL_MATCHER.match(a_Url)) {
            case CONTACTINFO:
            case PRESENCE:
                setModifiedValue(a_Url, a_Values);
                // Errors are logged and rethrown, so no change notification is sent.
                try {
                    count = db.update(getTableName(a_Url), a_Values, a_Where, a_Selection);
                } catch(Exception err) {
                    Log.e(TAG, err.getMessage());
                    throw err;
                }
                sendNotify(a_Url);
               break;
                                   
           case CONTACTINFO_ID:
           case PRESENCE_ID:
               setModifiedValue(a_Url, a_Values);
               String szId = a_Url.getLastPathSegment();
               try {
                   // Uses the same id-plus-where combination as delete, with the id taken from the
                   // last path segment, which the # pattern limits to digits.
                   count = db.update(getTableName(a_Url), a_Values, BaseColumns._ID + "=" + szId + (!TextUtils.isEmpty(a_Where) ? " AND (" + a_Where + ')' : ""), a_Selection);
               } catch(Exception err) {
                   Log.e(TAG, err.getMessage());
                   throw err;
               }
               sendNotify(a_Url);
              break;
        
           default:
               throw new IllegalArgumentException("Unknown URL " + a_Url);
        }
        
        return count;
    }
    
    /**
     * Resolves both collection and item URIs to one table; the filter URI and unknown URIs throw,
     * and that is how insert, update, delete and the default query branch reject them.
     */
    public String getTableName(Uri a_Url) {
        String szTableName;
        switch (URL_MATCHER.match(a_Url)) {
            case CONTACTINFO:
            case CONTACTINFO_ID:
                szTableName = ContactInfo.DATABASE_TABLE;
            break;

            case PRESENCE:
            case PRESENCE_ID:
                szTableName = "presence";
            break;
            
            default:
                throw new IllegalArgumentException("Unknown URL " + a_Url);
        } // switch
        
        return szTableName;
    }

    /**
     * Unlike getTableName and getContentUri, an unmatched URI yields null here instead of
     * throwing, which lets dbQuery run the filter URI without a default sort.
     */
    public String getDefaultSortOrder(Uri a_Url) {
        String szOrderBy;
        switch (URL_MATCHER.match(a_Url)) {
            case CONTACTINFO:
            case CONTACTINFO_ID:
                szOrderBy = ContactInfo.DEFAULT_SORT_ORDER;
            break;

            case PRESENCE:
            case PRESENCE_ID:
                szOrderBy = "";
            break;
            
            default:
                // no need to throw exception here, just return null if no match
                szOrderBy = null;
        }
        return szOrderBy;
    }
    

    /**
     * Gives the base URI to which insert appends the new row id; item URIs map back to their
     * table's collection URI.
     */
    public Uri getContentUri(Uri a_Url) {
        Uri oUri;
        switch (URL_MATCHER.match(a_Url)) {
            case CONTACTINFO:
            case CONTACTINFO_ID:
                oUri = ContactInfo.CONTENT_URI;
            break;
            
            case PRESENCE:
            case PRESENCE_ID:
                oUri = Presence.CONTENT_URI;
            break;
            
            default:
                throw new IllegalArgumentException("Unknown URL " + a_Url);
        }
        return oUri;
    }

}
