/*
 * Holds the contract for the user table: its content URIs, column names and the CREATE statement
 * that InfoProvider runs. The 1/0 constant pairs are the values stored in the three flag columns,
 * which all default to 0. The table's availability default is taken from UserProfile's
 * connection-state codes.
 */
package com.dalvato.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

public class User implements BaseColumns {
	/**
	 * DATABASE_TABLE is a compile-time constant and gets inlined, so this initializer sees "user"
	 * even though that field is declared further down.
	 */
	public static final Uri CONTENT_URI = BAbstractDatabaseComponent
			.getContentUri(InfoProvider.PROVIDER_ID,
					User.DATABASE_TABLE);	
	
	/**
	 * Appends "/" and the id to the string form of CONTENT_URI and parses the result. For example,
	 * id 7 yields CONTENT_URI followed by "/7".
	 */
	public static Uri getContentUri(long id) {
		return Uri.parse(CONTENT_URI + "/" + id);
	}	
	
	public static final String DATABASE_TABLE = "user";	
	
	public static final String GUID = "_guid";
	public static final String MODIFIED = "_modified";
	public static final String DATE_LAST_REFRESH = "_datelastrefresh";
	
	public static final String FIRST_NAME = "_firstname";
	public static final String LAST_NAME = "_lastname";	
	public static final String LOGIN = "_login";
	
	public final static int USER_VALIDATE_TERMOFUSE = 1;   	
	public final static int USER_NOT_VALIDATE_TERMOFUSE = 0;	
	public static final String TERM_OF_USE_VALIDATED = "_termofusevalidated";
	
	/**
	 * These values are stored in REGISTERED, and new rows start at USER_NOT_REGISTERED through the
	 * column default.
	 */
	public final static int USER_REGISTERED = 1;   	
	public final static int USER_NOT_REGISTERED = 0;	
	public static final String REGISTERED = "_registered";
	
	public final static int USER_REG_SUBMITED = 1;   	
	public final static int USER_REG_NOT_SUBMITED = 0;	
	public static final String REG_SUBMITED = "_regsubmited";
	
	public static final String PASSWORD = "_password";
	
	
	/**
	 * DATABASE_CREATE gives this column a default of -1 and gives SYNC_AUTO a default of 1.
	 */
	public static final String SYNC_STATUS = "_syncstatus";
	public static final String SYNC_AUTO = "_syncauto";
	
	public static final String USER_ID = "_userid";
	
	public static final String BIRTHDAY = "_birthday";
	public static final String DISPLAY_NAME = "_displayname";
	public static final String WEBURL = "_weburl";
	public static final String PHOTO = "_photo";
	public static final String PHOTO_URL = "_photurl";
	
	public static final String PHOTO_ETAG = "_photo_etag";
	public static final String WEBSITE_ETAG = "_website_etag";
	public static final String NOTE_ETAG = "_note_etag";
	
	public static final String URL_ONAPI = "_urlon";
	public static final String URL_ONSYNC = "_urlsync";	
	
	public static final String ACTIVITY = "_activity";	
	public static final String AVAILABILITY = "_availability";
	public static final String UNTIL_DATE = "_until_date";
	
	public static final String EXTRA_1 = "_extra_1";
	public static final String EXTRA_2 = "_extra_2";
	public static final String EXTRA_3 = "_extra_3";
	public static final String EXTRA_4 = "_extra_4";	
	
	/**
	 * The availability default is concatenated from UserProfile.USERPROFILE_STATUS_CON_AVAILABLE,
	 * so it becomes '4'. Changing that constant only affects tables created afterwards, because IF
	 * NOT EXISTS leaves an existing table as it is.
	 */
	public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE
			+ " (" 
			+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ GUID + " INTEGER, "
			+ MODIFIED + " INTEGER, "
			+ DATE_LAST_REFRESH + " INTEGER default '0', "
			+ FIRST_NAME + " TEXT, "
			+ LAST_NAME + " TEXT, "			
			+ LOGIN + " TEXT, "
			+ TERM_OF_USE_VALIDATED + " INTEGER default '0', "
			+ REGISTERED + " INTEGER default '0', "
			+ REG_SUBMITED + " INTEGER default '0', "			
			+ PASSWORD + " TEXT, "
			+ SYNC_STATUS + " INTEGER default '-1', "
			+ SYNC_AUTO + " INTEGER default '1', "			
			+ USER_ID + " TEXT, "
			+ BIRTHDAY + " INTEGER, "
			+ DISPLAY_NAME + " TEXT, "
			+ WEBURL + " TEXT, "
			+ PHOTO + " BLOB,"
			+ PHOTO_URL + " TEXT, "			
			+ PHOTO_ETAG + " TEXT, "
			+ WEBSITE_ETAG + " TEXT, "
			+ NOTE_ETAG + " TEXT, "
			+ URL_ONAPI + " TEXT, "
			+ URL_ONSYNC + " TEXT, "
			+ ACTIVITY + " TEXT default 'I am new in rcs',"
			+ AVAILABILITY + " INTEGER default '"+UserProfile.USERPROFILE_STATUS_CON_AVAILABLE+"',"
			+ UNTIL_DATE + " INTEGER, "
			+ EXTRA_1 + " TEXT, "
			+ EXTRA_2 + " TEXT, "
			+ EXTRA_3 + " TEXT, "
			+ EXTRA_4 + " TEXT "
			+ ");"; 
	
	public static final String DEFAULT_SORT_ORDER = "";	
}
