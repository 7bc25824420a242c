/*
 * Declares the schema of the contactinfo table served by IMProvider: its column names, status and
 * list codes, the content URIs built from IMProvider.PROVIDER_ID, and the CREATE TABLE statement
 * that IMProvider.onCreate executes. The message event filter URI is the table URI plus a path
 * suffix, which IMProvider matches to a join with the event table.
 */
package com.dalvato.service.im.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

public class ContactInfo implements BaseColumns {
    
    public static final String DATABASE_TABLE = "contactinfo";

    public static final String USERID = "_userid";
    public static final String PROFILEID = "_profileid";
    public static final String ACTIVITY = "_activity";
    public static final String AVAILABILITY = "_availability";
    public static final String PHOTO_URL = "_photourl";
    public static final String PLACE_ID = "_placeid";
    public static final String PRESENCE = "_presence";
    public static final String LIST_ID = "_listid";
    public static final String URI = "_uri";
    public static final String DISPLAY_NAME = "_displayname";
    public static final String PHOTO_ETAG = "_photo_etag";
    public static final String NOTE_ETAG = "_note_etag";
    public static final String WEBSITE_ETAG = "_website_etag";
    public static final String MODIFIED = "_modified";
    public static final String UNTIL_DATE = "_until_date";
    
    /**
     * Empty, so IMProvider asks for no explicit ordering on contactinfo queries unless the caller
     * passes one.
     */
    public static final String DEFAULT_SORT_ORDER = "";
    public static final String CONTENT_FILTER_MESSAGEEVENT = "/filter_messageevent";
    
    public static final int USER_STATUS_CON_NONE = 0;
    public static final int USER_STATUS_CON_OFFLINE = 1;
    public static final int USER_STATUS_CON_BUSY = 2;
    public static final int USER_STATUS_CON_TRYME = 3;
    public static final int USER_STATUS_CON_AVAILABLE = 4;
    public static final int USER_STATUS_CON_AUTO = 5;
    public static final int USER_STATUS_CONTACTME = 10;
    
    public static final int XMPP_LIST = 0;
    public static final int BUDDY_LIST = 1;
    public static final int BLOCKED_LIST = 2;
    public static final int REVOKED_LIST = 3;
    public static final int CANDIDAT_LIST = 4;
    
    /**
     * These URIs are resolved once, when this class loads, from IMProvider.PROVIDER_ID; that field
     * is not final, so a later change to it does not reach these URIs.
     */
    public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri(IMProvider.PROVIDER_ID, DATABASE_TABLE);
    public static final Uri CONTENT_FILTER_MESSAGEEVENT_URI = BAbstractDatabaseComponent.getContentUri(IMProvider.PROVIDER_ID, DATABASE_TABLE+CONTENT_FILTER_MESSAGEEVENT);
    
    /**
     * Appends the row id as a path segment; for example, id 42 gives CONTENT_URI followed by /42,
     * which IMProvider matches as a single-row URI.
     */
    public static Uri getContentUri(long id) {
        return Uri.parse(CONTENT_URI + "/" + id);
    }
    
    /**
     * IF NOT EXISTS makes running the statement again harmless when the table already exists;
     * _profileid defaults to the text '-1' when an insert omits it.
     */
    public static final String DATABASE_CREATE = 
        "create table IF NOT EXISTS " + DATABASE_TABLE + " (" +

        _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
        USERID + " INTEGER, " +
        MODIFIED + " INTEGER, " + 
        PROFILEID + " TEXT default '-1'," +
        ACTIVITY + " TEXT, " +
        AVAILABILITY + " INTEGER, " +
        PHOTO_URL + " TEXT, " +
        PLACE_ID + " INTEGER, " + 
        PRESENCE + " INTEGER," +
        LIST_ID + " INTEGER," +
        URI + " TEXT," +
        DISPLAY_NAME + " TEXT," +
        PHOTO_ETAG + " TEXT," +
        NOTE_ETAG + " TEXT," +
        WEBSITE_ETAG + " TEXT," +
        UNTIL_DATE + " INTEGER" +
        ");";

}
