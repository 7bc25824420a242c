package com.dalvato.service.im.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * Columns and Uri of the presence table.
 */
public class Presence implements BaseColumns {

	/**
	 * The presence Table
	 */
	public static final String DATABASE_TABLE = "presence";

	/**
	 * The content:// style URL for the table
	 */
	public static final Uri CONTENT_URI = BAbstractDatabaseComponent
			.getContentUri(IMProvider.PROVIDER_ID, DATABASE_TABLE);

	/**
	 * The default sort order for this table
	 */
	public static final String DEFAULT_SORT_ORDER = "";

	/**
	 * Key Column name for account id
	 */
	public static final String USERID = "_userid";

	/**
	 * Key Column name for user presence
	 */
	public static final String PRESENCE = "_presence";

	/**
	 * Key Column name for resource id
	 */
	public static final String RESOURCE = "_resource";

	/**
	 * Column constant to check if presence is available
	 */
	public static final String PRESENCE_AVAILABLE = "available";

	/**
	 * Column constant to check if presence is unavailable
	 */
	public static final String PRESENCE_UNAVAILABLE = "unavailable";
	/**
	 * Column constant to check if presence is unknown
	 */
	public static final String PRESENCE_UNKNOWN = "unknown";

	/**
	 * Key column to store the modification date
	 */
	public static final String MODIFIED = "_modified";

	/**
	 * SQL statement creating the table
	 */
	public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + MODIFIED + " INTEGER, " + USERID + " INTEGER, " + PRESENCE + " TEXT, " + RESOURCE + " TEXT);";

	/**
	 * 
	 * @param a_rId
	 *            Id of the resource in the database
	 * @return Uri
	 */
	static public Uri getContentUri(long a_rId) {
		// Appends the row id as a last path segment, so id 12 gives CONTENT_URI followed by "/12".
		// The provider treats that form as a single-row Uri and limits the operation to the row
		// whose _ID is 12.
		return Uri.parse(CONTENT_URI + "/" + a_rId);
	}

}
