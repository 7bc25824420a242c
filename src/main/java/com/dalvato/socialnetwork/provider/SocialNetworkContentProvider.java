/*
 * Defines and serves a SQLite store of social-network accounts, friends and status posts through
 * content URIs under the sn path. A static UriMatcher maps each URI to a code, and getType,
 * insert, update, delete and query switch on that code to pick a table, an _id filter or a join.
 * They then run the statement on the database from the inherited _openHelper and notify the
 * content resolver when rows change. onCreate builds the three tables and their indexes, and
 * onUpgrade walks an older schema forward one version at a time. The nested column classes hold
 * the table names, column names, URIs and projection positions that callers use to build values
 * and read cursors.
 */
package com.dalvato.socialnetwork.provider;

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

public class SocialNetworkContentProvider extends BAbstractDatabaseComponent {

	/**
	 * Path prefix shared by every URI this component matches, so each registered path has the form
	 * sn/<table>; getProviderId returns it.
	 */
	public static final String PROVIDER_ID = "sn";

	/**
	 * Prefix prepended to every log message, which is written under the PHONEBOOK log tag.
	 */
	private static final String TAG = SocialNetworkContentProvider.class.getSimpleName() + " - ";

	/**
	 * Special ANDROID CONTACT ID for user
	 */
	public final static long ANDROID_CONTACT_ID_USER = -2;
	
	/**
	 * Special ANDROID CONTACT ID for user (as a String)
	 */
	public final static String ANDROID_CONTACT_ID_USER_STR = "-2";

	/**
	 * Schema constants for the account table created in onCreate; the INDEX_ constants are
	 * positions in PROJECTION, so they hold only for cursors queried with exactly that projection,
	 * not for a null projection that returns the table's own column order.
	 */
	public static final class AccountColumns implements BaseColumns {
		public final static String DEFAULT_SORT_ORDER = "";

		public static final String TABLE = "sn_account";
		/**
		 * insert, update, delete and query accept this URI only if it matches the authority and
		 * the sn/sn_account path registered in the static matcher below; appending /<number>
		 * addresses one row.
		 */
		public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri(PROVIDER_ID, TABLE);

		// ID is from base columns

		public static final String TYPE = "type";
		/**
		 * Six TEXT credential slots that this class stores as opaque strings, giving none of them
		 * a fixed meaning.
		 */
		public static final String CREDENTIALS1 = "credentials1";
		public static final String CREDENTIALS2 = "credentials2";
		public static final String CREDENTIALS3 = "credentials3";
		public static final String CREDENTIALS4 = "credentials4";
		public static final String CREDENTIALS5 = "credentials5";
		public static final String CREDENTIALS6 = "credentials6";
		public static final String USER_DISPLAY_NAME = "user_display_name";
		public static final String SERVER_ID = "server_id";
		/**
		 * insert sets this to System.currentTimeMillis(), replacing any value the caller supplied;
		 * update leaves it to the caller.
		 */
		public static final String MODIFIED = "modified";
		/**
		 * TEXT column added by the version 6 step of onUpgrade; it is separate from _ID, which the
		 * friend and status tables reference through their own account_id columns.
		 */
		public static final String ACCOUNT_ID = "account_id";

		/**
		 * Order here defines the INDEX_ constants below, so a new column must be added here and
		 * given its index at the same position.
		 */
		public static final String[] PROJECTION = { _ID, TYPE, CREDENTIALS1, CREDENTIALS2, CREDENTIALS3, CREDENTIALS4,
				CREDENTIALS5, CREDENTIALS6, USER_DISPLAY_NAME, SERVER_ID, MODIFIED, ACCOUNT_ID };

		public static final int INDEX_ID = 0;
		public static final int INDEX_TYPE = 1;
		public static final int INDEX_CREDENTIALS1 = 2;
		public static final int INDEX_CREDENTIALS2 = 3;
		public static final int INDEX_CREDENTIALS3 = 4;
		public static final int INDEX_CREDENTIALS4 = 5;
		public static final int INDEX_CREDENTIALS5 = 6;
		public static final int INDEX_CREDENTIALS6 = 7;
		public static final int INDEX_USER_DISPLAY_NAME = 8;
		public static final int INDEX_SERVER_ID = 9;
		public static final int INDEX_MODIFIED = 10;
		public static final int INDEX_ACCOUNT_ID = 11;
	}

	/**
	 * Schema constants for the friend table, whose rows point at an account through account_id;
	 * the INDEX_ values follow PROJECTION order, which differs from the CREATE TABLE order, where
	 * update_date comes before latest_user_status_id.
	 */
	public static final class FriendColumns implements BaseColumns {
		public final static String DEFAULT_SORT_ORDER = "";

		public static final String TABLE = "friend";
		public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri(PROVIDER_ID, TABLE);

		// ID is from base columns

		public static final String ACCOUNT_ID = "account_id"; // matches
																// sn_account._id
		public static final String SN_FRIEND_ID = "sn_friend_id";
		/**
		 * Indexed in onCreate, as is account_id, so lookups filtered on either column avoid a full
		 * table scan.
		 */
		public static final String ANDROID_CONTACT_ID = "android_contact_id"; // matches
																				// android
																				// contact
		public static final String PHOTO_URL_HASHCODE = "photo_url_hash";
		/**
		 * Stored as a BLOB, as is PHOTO_ANDROID_BACKUP, so querying with the full PROJECTION loads
		 * both image blobs for every row.
		 */
		public static final String PHOTO = "photo";
		public static final String PHOTO_ANDROID_BACKUP = "photo_android_backup";
		public static final String COPY_PHOTO = "copy_photo";
		public static final String COPY_BIRTHDAY = "copy_birthday";
		public static final String DISPLAY_NAME = "display_name";
		public static final String LATEST_STATUS_ID = "latest_user_status_id";
		public static final String LATEST_STATUS_DATE = "latest_user_status_date";
		public static final String MODIFIED = "modified";
		public static final String UPDATE_DATE = "update_date";
		/**
		 * WEBSITE and HYPERAVAILABLE come from the version 2 upgrade step, EXTRA_1 to EXTRA_3 from
		 * version 3 and SERVER_UPDATE_DATE from version 4, and the version 5 step adds all of them
		 * again.
		 */
		public static final String WEBSITE = "website";
		public static final String HYPERAVAILABLE = "hyperavailable";
		public static final String EXTRA_1 = "extra_1";
		public static final String EXTRA_2 = "extra_2";
		public static final String EXTRA_3 = "extra_3";
		public static final String SERVER_UPDATE_DATE = "server_update_date";

		/**
		 * Each name here must stay at the position given by its INDEX_ constant below.
		 */
		public static final String[] PROJECTION = { _ID, ACCOUNT_ID, SN_FRIEND_ID, ANDROID_CONTACT_ID,
				PHOTO_URL_HASHCODE, PHOTO, PHOTO_ANDROID_BACKUP, COPY_PHOTO, COPY_BIRTHDAY, DISPLAY_NAME,
				LATEST_STATUS_ID, LATEST_STATUS_DATE, MODIFIED, UPDATE_DATE, WEBSITE, HYPERAVAILABLE, EXTRA_1,
				EXTRA_2, EXTRA_3, SERVER_UPDATE_DATE };

		public static final int INDEX_ID = 0;
		public static final int INDEX_ACCOUNT_ID = 1;
		public static final int INDEX_SN_FRIEND_ID = 2;
		public static final int INDEX_ANDROID_CONTACT_ID = 3;
		public static final int INDEX_PHOTO_URL_HASHCODE = 4;
		public static final int INDEX_PHOTO = 5;
		public static final int INDEX_PHOTO_ANDROID_BACKUP = 6;
		public static final int INDEX_COPY_PHOTO = 7;
		public static final int INDEX_COPY_BIRTHDAY = 8;
		public static final int INDEX_DISPLAY_NAME = 9;
		public static final int INDEX_LATEST_STATUS_ID = 10;
		public static final int INDEX_LATEST_STATUS_DATE = 11;
		public static final int INDEX_MODIFIED = 12;
		public static final int INDEX_UPDATE_DATE = 13;
		public static final int INDEX_WEBSITE = 14;
		public static final int INDEX_HYPERAVAILABLE = 15;
		public static final int INDEX_EXTRA_1 = 16;
		public static final int INDEX_EXTRA_2 = 17;
		public static final int INDEX_EXTRA_3 = 18;
		public static final int INDEX_SERVER_UPDATE_DATE = 19;

		// join with account table
		public static final String TABLE_JOIN_ACCOUNT = TABLE + "_join_" + AccountColumns.TABLE;
		/**
		 * The path is built from TABLE_JOIN_ACCOUNT, the same constant the matcher registers, so
		 * the two stay in step; query answers it with friend rows joined on friend.account_id =
		 * sn_account._id.
		 */
		public static final Uri CONTENT_URI_JOIN_ACCOUNT = Uri.parse("content://com.dalvato.phonebook.provider/"
				+ PROVIDER_ID + "/" + TABLE_JOIN_ACCOUNT);

		// left outer join with status table
		public static final String TABLE_LEFT_OUTER_JOIN_STATUS = TABLE + "_left_outer_join_"
				+ AccountColumns.TABLE;
		/**
		 * The path segment comes from TABLE_LEFT_OUTER_JOIN_STATUS,
		 * friend_left_outer_join_sn_account, while query maps it to friend left outer join status
		 * on friend._id = status.friend_id, giving one row per status and one row with null status
		 * columns for a friend that has none.
		 */
		public static final Uri CONTENT_URI_LEFT_OUTER_JOIN_STATUS = Uri.parse("content://com.dalvato.phonebook.provider/"
				+ PROVIDER_ID + "/" + TABLE_LEFT_OUTER_JOIN_STATUS);
		
		// join with account table, left outer join with status table
		public static final String TABLE_JOIN_ACCOUNT_LEFT_OUTER_JOIN_STATUS = "friend_join_account_left_outer_join_status";
		/**
		 * query answers this with friend joined to sn_account and then left-joined to status,
		 * sorted by _date ascending by default; SQLite puts null dates first, so friends without a
		 * status lead the list.
		 */
		public static final Uri CONTENT_URI_JOIN_ACCOUNT_LEFT_OUTER_JOIN_STATUS = Uri.parse("content://com.dalvato.phonebook.provider/"
				+ PROVIDER_ID + "/" + TABLE_JOIN_ACCOUNT_LEFT_OUTER_JOIN_STATUS);
	}

	/**
	 * Schema constants for the status table; each row carries its friend _id, network friend id,
	 * contact id, account id and account type, so it can be filtered without a join, and four of
	 * these keys are indexed in onCreate.
	 */
	public static final class StatusColumns implements BaseColumns {
		/**
		 * Used by query for the status URIs and the status joins when the caller passes a null
		 * sort order, newest first.
		 */
		public final static String DEFAULT_SORT_ORDER = "_date DESC";

		public static final String TABLE = "status";
		public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri(PROVIDER_ID, TABLE);

		// ID is from base columns
		public static final String SN_STATUS_ID = "sn_status_id";
		public static final String FRIEND_ID = "friend_id"; // matches
															// friend._id
		public static final String SN_FRIEND_ID = "sn_friend_id";
		public static final String ANDROID_CONTACT_ID = "android_contact_id";
		public static final String ACCOUNT_ID = "account_id"; // matches
																// sn_account._id
		public static final String ACCOUNT_TYPE = "account_type"; // matches
																	// sn_account.type
		public static final String TEXT = "_text";
		public static final String DATE = "_date";
		public static final String PICTURE_THUMBNAIL = "picture_thumbnail";
		public static final String COMMENT_COUNT = "comment_count";
		public static final String GROUPED = "grouped";
		public static final String GROUP_ACCOUNT_IDS = "group_account_ids";
		/**
		 * Added by the version 1 upgrade step and added again, with errors ignored, by the version
		 * 5 step.
		 */
		public static final String PERMALINK = "permalink";

		/**
		 * Each name here must stay at the position given by its INDEX_ constant below.
		 */
		public static final String[] PROJECTION = { _ID, SN_STATUS_ID, FRIEND_ID, SN_FRIEND_ID,
				ANDROID_CONTACT_ID, ACCOUNT_ID, ACCOUNT_TYPE, TEXT, DATE, PICTURE_THUMBNAIL, COMMENT_COUNT,
				GROUPED, GROUP_ACCOUNT_IDS, PERMALINK };

		public static final int INDEX_ID = 0;
		public static final int INDEX_SN_STATUS_ID = 1;
		public static final int INDEX_FRIEND_ID = 2;
		public static final int INDEX_SN_FRIEND_ID = 3;
		public static final int INDEX_ANDROID_CONTACT_ID = 4;
		public static final int INDEX_ACCOUNT_ID = 5;
		public static final int INDEX_ACCOUNT_TYPE = 6;
		public static final int INDEX_TEXT = 7;
		public static final int INDEX_DATE = 8;
		public static final int INDEX_PICTURE_THUMBNAIL = 9;
		public static final int INDEX_COMMENT_COUNT = 10;
		public static final int INDEX_GROUPED = 11;
		public static final int INDEX_GROUP_ACCOUNT_IDS = 12;
		public static final int INDEX_PERMALINK = 13;

		// join with account table
		public static final String TABLE_JOIN_ACCOUNT = TABLE + "_join_" + AccountColumns.TABLE;
		/**
		 * query answers this with status rows joined on status.account_id = sn_account._id, newest
		 * first by default.
		 */
		public static final Uri CONTENT_URI_JOIN_ACCOUNT = Uri.parse("content://com.dalvato.phonebook.provider/"
				+ PROVIDER_ID + "/" + TABLE_JOIN_ACCOUNT);
		
		// join with friend table
		public static final String TABLE_JOIN_FRIEND = TABLE + "_join_" + FriendColumns.TABLE;
		/**
		 * Cursors from this join are registered on StatusColumns.CONTENT_URI rather than on this
		 * URI, so writes to status rows refresh them.
		 */
		public static final Uri CONTENT_URI_JOIN_FRIEND = Uri.parse("content://com.dalvato.phonebook.provider/"
				+ PROVIDER_ID + "/" + TABLE_JOIN_FRIEND);
	}

	/*
	 * URI
	 */
	private static final int URI_CODE_ACCOUNT = 1;
	/**
	 * Each ID code matches its collection path followed by one numeric segment; the codes only
	 * need to be distinct, because they are read solely by the switch statements in this class.
	 */
	private static final int URI_CODE_ACCOUNT_ID = 2;
	private static final int URI_CODE_FRIEND = 3;
	private static final int URI_CODE_FRIEND_ID = 4;
	private static final int URI_CODE_STATUS = 5;
	private static final int URI_CODE_STATUS_ID = 6;
	/**
	 * Codes 7 to 11 are join paths that only query handles; insert, update and delete throw
	 * IllegalArgumentException for them, and getType returns null.
	 */
	private static final int URI_CODE_FRIEND_JOIN_ACCOUNT = 7;
	private static final int URI_CODE_STATUS_JOIN_ACCOUNT = 8;
	private static final int URI_CODE_STATUS_JOIN_FRIEND = 9;
	private static final int URI_CODE_FRIEND_LEFT_OUTER_JOIN_STATUS = 10;
	private static final int URI_CODE_FRIEND_JOIN_ACCOUNT_LEFT_OUTER_JOIN_STATUS = 11;

	/**
	 * With NO_MATCH, an unregistered URI yields -1, which falls to the default branch in insert,
	 * update, delete and query and to null in getType.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		/*
		 * For simple select, insert, update and delete
		 */
		URI_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/" + AccountColumns.TABLE, URI_CODE_ACCOUNT);
		// The /# pattern matches only a string of digits, so for ID codes getLastPathSegment() is
		// a digit string when it is spliced into the _id filter.
		URI_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/" + AccountColumns.TABLE + "/#", URI_CODE_ACCOUNT_ID);
		URI_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/" + FriendColumns.TABLE, URI_CODE_FRIEND);
		URI_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/" + FriendColumns.TABLE + "/#", URI_CODE_FRIEND_ID);
		URI_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/" + StatusColumns.TABLE, URI_CODE_STATUS);
		URI_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/" + StatusColumns.TABLE + "/#", URI_CODE_STATUS_ID);
		// The join paths reuse the TABLE_ constants that build the public join URIs, so renaming
		// one constant changes both sides together.
		URI_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/" + FriendColumns.TABLE_JOIN_ACCOUNT,
				URI_CODE_FRIEND_JOIN_ACCOUNT);
		URI_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/" + StatusColumns.TABLE_JOIN_ACCOUNT,
				URI_CODE_STATUS_JOIN_ACCOUNT);
		URI_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/" + StatusColumns.TABLE_JOIN_FRIEND,
				URI_CODE_STATUS_JOIN_FRIEND);
		URI_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/" + FriendColumns.TABLE_LEFT_OUTER_JOIN_STATUS,
				URI_CODE_FRIEND_LEFT_OUTER_JOIN_STATUS);
		URI_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/" + FriendColumns.TABLE_JOIN_ACCOUNT_LEFT_OUTER_JOIN_STATUS,
				URI_CODE_FRIEND_JOIN_ACCOUNT_LEFT_OUTER_JOIN_STATUS);
	}

	@Override
	public String getProviderId() {
		return PROVIDER_ID;
	}

	/**
	 * Creates the three tables and their indexes with IF NOT EXISTS, so running it against a
	 * database that already has them changes nothing; the column lists must include every column
	 * onUpgrade adds, so that fresh installs match upgraded ones.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, boolean databaseAlreadyExist) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onCreate");
		}

		// AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows; insert appends these
		// ids to the URI it returns.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + AccountColumns.TABLE + " (" + AccountColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + AccountColumns.TYPE + " INTEGER,"
				+ AccountColumns.CREDENTIALS1 + " TEXT," + AccountColumns.CREDENTIALS2 + " TEXT,"
				+ AccountColumns.CREDENTIALS3 + " TEXT," + AccountColumns.CREDENTIALS4 + " TEXT,"
				+ AccountColumns.CREDENTIALS5 + " TEXT," + AccountColumns.CREDENTIALS6 + " TEXT,"
				+ AccountColumns.USER_DISPLAY_NAME + " TEXT," + AccountColumns.SERVER_ID + " INTEGER,"
				+ AccountColumns.MODIFIED + " INTEGER," + AccountColumns.ACCOUNT_ID + " TEXT" + ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS account_index_type ON " + AccountColumns.TABLE + " ("
				+ AccountColumns.TYPE + ");");

		db.execSQL("CREATE TABLE IF NOT EXISTS " + FriendColumns.TABLE + " (" + FriendColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + FriendColumns.ACCOUNT_ID + " INTEGER,"
				+ FriendColumns.SN_FRIEND_ID + " TEXT," + FriendColumns.ANDROID_CONTACT_ID + " INTEGER,"
				+ FriendColumns.PHOTO_URL_HASHCODE + " INTEGER," + FriendColumns.PHOTO + " BLOB,"
				+ FriendColumns.PHOTO_ANDROID_BACKUP + " BLOB," + FriendColumns.COPY_PHOTO + " INTEGER,"
				+ FriendColumns.COPY_BIRTHDAY + " INTEGER," + FriendColumns.DISPLAY_NAME + " TEXT,"
				+ FriendColumns.UPDATE_DATE + " INTEGER,"
				+ FriendColumns.LATEST_STATUS_ID + " INTEGER," + FriendColumns.LATEST_STATUS_DATE
				+ " INTEGER," + FriendColumns.MODIFIED + " INTEGER," + FriendColumns.WEBSITE + " TEXT,"
				+ FriendColumns.HYPERAVAILABLE + " INTEGER," + FriendColumns.EXTRA_1 + " TEXT,"
				+ FriendColumns.EXTRA_2 + " TEXT," + FriendColumns.EXTRA_3 + " TEXT,"
				+ FriendColumns.SERVER_UPDATE_DATE + " INTEGER" + ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS friend_index_account ON " + FriendColumns.TABLE + " ("
				+ FriendColumns.ACCOUNT_ID + ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS friend_index_contact ON " + FriendColumns.TABLE + " ("
				+ FriendColumns.ANDROID_CONTACT_ID + ");");

		// _text and _date hold the post body and its time, and the DATE column drives every
		// default sort order in query.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + StatusColumns.TABLE + " (" + StatusColumns._ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + StatusColumns.SN_STATUS_ID + " TEXT,"
				+ StatusColumns.FRIEND_ID + " INTEGER," + StatusColumns.SN_FRIEND_ID + " TEXT,"
				+ StatusColumns.ANDROID_CONTACT_ID + " INTEGER," + StatusColumns.ACCOUNT_ID
				+ " INTEGER," + StatusColumns.ACCOUNT_TYPE + " INTEGER," + StatusColumns.TEXT + " TEXT,"
				+ StatusColumns.DATE + " INTEGER," + StatusColumns.PICTURE_THUMBNAIL + " BLOB,"
				+ StatusColumns.COMMENT_COUNT + " INTEGER," + StatusColumns.GROUPED + " INTEGER,"
				+ StatusColumns.GROUP_ACCOUNT_IDS + " TEXT," + StatusColumns.PERMALINK + " TEXT" + ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS status_index_friend ON " + StatusColumns.TABLE + " ("
				+ StatusColumns.FRIEND_ID + ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS status_index_snfriend ON " + StatusColumns.TABLE + " ("
				+ StatusColumns.SN_FRIEND_ID + ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS status_index_contact ON " + StatusColumns.TABLE + " ("
				+ StatusColumns.ANDROID_CONTACT_ID + ");");
		db.execSQL("CREATE INDEX IF NOT EXISTS status_index_accountid ON " + StatusColumns.TABLE + " ("
				+ StatusColumns.ACCOUNT_ID + ");");
	}

	/**
	 * Moves the schema forward through a chain of if blocks, each matching one version, applying
	 * its changes and incrementing currentVersion so the next block runs. newVersion is only
	 * logged, so any old version from 1 to 6 ends at 7 and 7 or higher does nothing. For example,
	 * starting at 4 adds server_update_date, step 5 retries every earlier column and ignores each
	 * duplicate error, and step 6 adds sn_account.account_id and rewrites types.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("PHONEBOOK", TAG + "Upgrading social network database from version " + oldVersion + " to "
				+ newVersion);

		int currentVersion = oldVersion;

		// Those instructions are only executed when needed
		if (currentVersion == 1) {
			// A failed ALTER is logged and the version still advances, so one error never stops
			// the later steps.
			try {
				// Add the column PERMALINK in the status table
				db.execSQL("ALTER TABLE " + StatusColumns.TABLE + " ADD COLUMN " + StatusColumns.PERMALINK
						+ " TEXT;");
			} catch (SQLException e) {
				Log.w("PHONEBOOK", TAG + "Cannot go to version " + (currentVersion + 1), e);
			}
			currentVersion++;
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "Current version is now " + currentVersion);
			}
		}

		if (currentVersion == 2) {
			try {
				// Add the columns WEBSITE and HYPERAVAILABLE in the friend table
				db.execSQL("ALTER TABLE " + FriendColumns.TABLE + " ADD COLUMN " + FriendColumns.WEBSITE
						+ " TEXT;");
				// Shares its try block with the WEBSITE statement, so if that ALTER throws, this
				// one is skipped; the version 5 step then adds the column.
				db
						.execSQL("ALTER TABLE " + FriendColumns.TABLE + " ADD COLUMN "
								+ FriendColumns.HYPERAVAILABLE + " INTEGER;");
			} catch (SQLException e) {
				Log.w("PHONEBOOK", TAG + "Cannot go to version " + (currentVersion + 1), e);
			}
			currentVersion++;
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "Current version is now " + currentVersion);
			}
		}

		if (currentVersion == 3) {
			try {
				// Add extra column
				db.execSQL("ALTER TABLE " + FriendColumns.TABLE + " ADD COLUMN " + FriendColumns.EXTRA_1
						+ " TEXT;");
				// The three extra columns share one try block, so a failure on one skips the ones
				// after it until the version 5 step retries them.
				db.execSQL("ALTER TABLE " + FriendColumns.TABLE + " ADD COLUMN " + FriendColumns.EXTRA_2
						+ " TEXT;");
				db.execSQL("ALTER TABLE " + FriendColumns.TABLE + " ADD COLUMN " + FriendColumns.EXTRA_3
						+ " TEXT;");
			} catch (SQLException e) {
				Log.w("PHONEBOOK", TAG + "Cannot go to version " + (currentVersion + 1), e);
			}
			currentVersion++;
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "Current version is now " + currentVersion);
			}
		}

		if (currentVersion == 4) {
			try {
				// Add extra column
				db.execSQL("ALTER TABLE " + FriendColumns.TABLE + " ADD COLUMN "
						+ FriendColumns.SERVER_UPDATE_DATE + " INTEGER;");
			} catch (SQLException e) {
				Log.w("PHONEBOOK", TAG + "Cannot go to version " + (currentVersion + 1), e);
			}
			currentVersion++;
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "Current version is now "
						+ currentVersion);
			}
		}

		// Repeats every column addition from steps 1 to 4, each in its own execSQLIgnoreException
		// call, so a column that already exists fails on its own without skipping the rest; a
		// database coming through the earlier steps and one starting here end with the same
		// columns.
		if (currentVersion == 5) {
			// Add the column PERMALINK in the status table
			execSQLIgnoreException(db, "ALTER TABLE " + StatusColumns.TABLE + " ADD COLUMN "
					+ StatusColumns.PERMALINK + " TEXT;");

			// Add the columns WEBSITE and HYPERAVAILABLE in the friend table
			execSQLIgnoreException(db, "ALTER TABLE " + FriendColumns.TABLE + " ADD COLUMN "
					+ FriendColumns.WEBSITE + " TEXT;");
			execSQLIgnoreException(db, "ALTER TABLE " + FriendColumns.TABLE + " ADD COLUMN "
					+ FriendColumns.HYPERAVAILABLE + " INTEGER;");

			// Add extra column
			execSQLIgnoreException(db, "ALTER TABLE " + FriendColumns.TABLE + " ADD COLUMN "
					+ FriendColumns.EXTRA_1 + " TEXT;");
			execSQLIgnoreException(db, "ALTER TABLE " + FriendColumns.TABLE + " ADD COLUMN "
					+ FriendColumns.EXTRA_2 + " TEXT;");
			execSQLIgnoreException(db, "ALTER TABLE " + FriendColumns.TABLE + " ADD COLUMN "
					+ FriendColumns.EXTRA_3 + " TEXT;");

			// Add extra column
			execSQLIgnoreException(db, "ALTER TABLE " + FriendColumns.TABLE + " ADD COLUMN "
					+ FriendColumns.SERVER_UPDATE_DATE + " INTEGER;");

			currentVersion++;
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "Current version is now " + currentVersion);
			}
		}

		// Upgrade from 6 to 7
		if (currentVersion == 6) {
			// The column addition and the type rewrite sit in separate try blocks, so the rewrite
			// still runs when this ALTER fails.
			try {
				// Add the account id column
				db.execSQL("ALTER TABLE " + AccountColumns.TABLE + " ADD COLUMN " + AccountColumns.ACCOUNT_ID
						+ " TEXT;");
			} catch (SQLException e) {
				Log.w("PHONEBOOK", TAG + "Problem going to version " + (currentVersion + 1), e);
			}

			// Change account type 2001 to 2000
			try {
				// The values are spliced into the UPDATE statements as literals, and every row
				// holding the old type gets the new one in each of the three tables.
				String newAccountType = "2000";
				String oldAccountType = "2001";

				db.execSQL("UPDATE " + AccountColumns.TABLE + " SET " + AccountColumns.TYPE + " = "
						+ newAccountType + " WHERE " + AccountColumns.TYPE + " = " + oldAccountType + ";");
				db.execSQL("UPDATE " + StatusColumns.TABLE + " SET " + StatusColumns.ACCOUNT_TYPE + " = "
						+ newAccountType + " WHERE " + StatusColumns.ACCOUNT_TYPE + " = " + oldAccountType
						+ ";");
				// The event table and its _service column are not created by onCreate; if this
				// UPDATE throws, the two UPDATEs before it have already run and only the exception
				// is logged.
				db
						.execSQL("UPDATE event SET _service = " + newAccountType
								+ " WHERE _service = " + oldAccountType
								+ ";");
			} catch (SQLException e) {
				Log.w("PHONEBOOK", TAG + "Problem going to version " + (currentVersion + 1), e);
			}

			currentVersion++;
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "Current version is now " + currentVersion);
			}
		}
	}

	/**
	 * Runs one statement and logs any SQLException with its message at info level, for upgrade
	 * steps where an error such as a duplicate column is expected.
	 */
	private static void execSQLIgnoreException(SQLiteDatabase db, String sql) {
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			Log.i("PHONEBOOK", TAG + "Cannot execute \"" + sql + "\" - this is normal: ignoring ("
					+ e.getMessage() + ")");
		}
	}

	/**
	 * Returns a dir MIME type for collection URIs and an item type for numeric-id URIs, so
	 * .../sn/friend/12 gives vnd.android.cursor.item/friend; join URIs and unknown URIs have no
	 * case here and return null.
	 */
	@Override
	public String getType(Uri uri) {
		String type = null;

		switch (URI_MATCHER.match(uri)) {
		case URI_CODE_ACCOUNT:
			type = "vnd.android.cursor.dir/" + "account";
			break;

		case URI_CODE_ACCOUNT_ID:
			type = "vnd.android.cursor.item/" + "account";
			break;

		case URI_CODE_FRIEND:
			type = "vnd.android.cursor.dir/" + "friend";
			break;

		case URI_CODE_FRIEND_ID:
			type = "vnd.android.cursor.item/" + "friend";
			break;

		case URI_CODE_STATUS:
			type = "vnd.android.cursor.dir/" + "status";
			break;

		case URI_CODE_STATUS_ID:
			type = "vnd.android.cursor.item/" + "status";
			break;
		}
		return type;
	}

	/**
	 * Accepts only the three collection URIs; an id or join URI throws IllegalArgumentException
	 * before anything is written.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		long id = -1;

		switch (URI_MATCHER.match(uri)) {
		case URI_CODE_ACCOUNT:
			// Writes into the caller's ContentValues object, so the caller sees the MODIFIED value
			// afterwards and any value it had set there is replaced.
			values.put(AccountColumns.MODIFIED, System.currentTimeMillis());
			id = db.insert(AccountColumns.TABLE, null, values);
			break;

		case URI_CODE_FRIEND:
			id = db.insert(FriendColumns.TABLE, null, values);
			break;

		case URI_CODE_STATUS:
			id = db.insert(StatusColumns.TABLE, null, values);
			break;

		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}

		// Check insert operation
		if (id == -1) {
			// SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be written,
			// for example with an empty ContentValues and a null nullColumnHack, so that case
			// becomes an exception here.
			throw new SQLException("Failed to insert row into " + uri);
		}

		// Notify change
		Uri resultUri = Uri.withAppendedPath(uri, Long.toString(id));
		// Notifies the new row's URI, so inserting into .../sn/status and getting id 42 notifies
		// .../sn/status/42; observers of the collection receive it only if they registered for
		// descendants.
		getContext().getContentResolver().notifyChange(resultUri, null);

		// Return result
		return resultUri;
	}

	
	/**
	 * For id URIs, the numeric last segment becomes an _id filter ANDed with the caller's
	 * selection; collection URIs use the selection as given, so a null selection there updates
	 * every row of the table.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		int updateCount = 0;

		// Computed for every URI but read only by the id cases; for a collection URI the last
		// segment is the table name.
		String rowId = uri.getLastPathSegment();
		String finalWhere;

		if (TextUtils.isEmpty(selection)) {
			finalWhere = BaseColumns._ID + "=" + rowId;
		} else {
			// For example, .../sn/friend/7 with selection display_name = ? gives _id=7 AND
			// (display_name = ? ); selectionArgs bind only the caller's placeholders, because the
			// id is a literal.
			finalWhere = BaseColumns._ID + "=" + rowId + " AND (" + selection + " )";
		}

		switch (URI_MATCHER.match(uri)) {
		case URI_CODE_ACCOUNT:
			// Unlike insert, update does not set MODIFIED, so callers must include it in values to
			// record the change time.
			updateCount = db.update(AccountColumns.TABLE, values, selection, selectionArgs);
			break;

		case URI_CODE_ACCOUNT_ID:
			updateCount = db.update(AccountColumns.TABLE, values, finalWhere, selectionArgs);
			break;

		case URI_CODE_FRIEND:
			updateCount = db.update(FriendColumns.TABLE, values, selection, selectionArgs);
			break;

		case URI_CODE_FRIEND_ID:
			updateCount = db.update(FriendColumns.TABLE, values, finalWhere, selectionArgs);
			break;

		case URI_CODE_STATUS:
			updateCount = db.update(StatusColumns.TABLE, values, selection, selectionArgs);
			break;

		case URI_CODE_STATUS_ID:
			updateCount = db.update(StatusColumns.TABLE, values, finalWhere, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}

		// Check update operation
		if (updateCount > 0) {
			// Notify change
			getContext().getContentResolver().notifyChange(uri, null);
		}

		// Return result
		return updateCount;
	}

	/**
	 * Works like update: id URIs delete one row filtered by _id plus the selection, collection
	 * URIs delete by the selection alone, and a null selection there removes every row. No foreign
	 * keys are declared, so deleting an account leaves the friend and status rows that carry its
	 * id.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = _openHelper.getWritableDatabase();

		int deleteCount = 0;

		String rowId = uri.getLastPathSegment();
		String finalWhere;

		if (TextUtils.isEmpty(selection)) {
			finalWhere = BaseColumns._ID + "=" + rowId;
		} else {
			finalWhere = BaseColumns._ID + "=" + rowId + " AND (" + selection + " )";
		}

		switch (URI_MATCHER.match(uri)) {
		case URI_CODE_ACCOUNT_ID:
			deleteCount = db.delete(AccountColumns.TABLE, finalWhere, selectionArgs);
			break;

		case URI_CODE_ACCOUNT:
			deleteCount = db.delete(AccountColumns.TABLE, selection, selectionArgs);
			break;

		case URI_CODE_FRIEND:
			deleteCount = db.delete(FriendColumns.TABLE, selection, selectionArgs);
			break;

		case URI_CODE_FRIEND_ID:
			deleteCount = db.delete(FriendColumns.TABLE, finalWhere, selectionArgs);
			break;

		case URI_CODE_STATUS:
			deleteCount = db.delete(StatusColumns.TABLE, selection, selectionArgs);
			break;

		case URI_CODE_STATUS_ID:
			deleteCount = db.delete(StatusColumns.TABLE, finalWhere, selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}

		// Check delete operation
		if (deleteCount > 0) {
			// Notify change
			getContext().getContentResolver().notifyChange(uri, null);
		}

		// A notification goes out on the URI as passed, and only when at least one row was
		// removed.
		return deleteCount;
	}

	/**
	 * Maps the URI to a table or join expression, plus an _id filter for id URIs, on a
	 * SQLiteQueryBuilder, which ANDs that filter with the caller's selection when it runs.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String where;
		String defaultSortOrder = "";

		int code = URI_MATCHER.match(uri);
		switch (code) {
		case URI_CODE_ACCOUNT:
			// Set tables
			queryBuilder.setTables(AccountColumns.TABLE);
			break;

		case URI_CODE_ACCOUNT_ID:
			// Set tables
			queryBuilder.setTables(AccountColumns.TABLE);
			// Add where
			where = AccountColumns._ID + " = " + uri.getLastPathSegment();
			// For example, .../sn/sn_account/3 with selection type = ? returns only the row
			// matching both _id = 3 and type = ?.
			queryBuilder.appendWhere(where);
			break;

		case URI_CODE_FRIEND:
			// Set tables
			queryBuilder.setTables(FriendColumns.TABLE);
			break;

		case URI_CODE_FRIEND_ID:
			// Set tables
			queryBuilder.setTables(FriendColumns.TABLE);
			// Add where
			where = FriendColumns._ID + " = " + uri.getLastPathSegment();
			queryBuilder.appendWhere(where);
			break;

		case URI_CODE_STATUS:
			// Set tables
			queryBuilder.setTables(StatusColumns.TABLE);
			// Set the default sort order
			defaultSortOrder = StatusColumns.DEFAULT_SORT_ORDER;
			break;

		case URI_CODE_STATUS_ID:
			// Set tables
			queryBuilder.setTables(StatusColumns.TABLE);
			// Add where
			where = StatusColumns._ID + " = " + uri.getLastPathSegment();
			queryBuilder.appendWhere(where);
			// Set the default sort order
			defaultSortOrder = StatusColumns.DEFAULT_SORT_ORDER;
			break;

		// Join results contain columns from both tables, several of them with the same name, such
		// as _id and account_id, so projections, selections and sort orders that use them must
		// prefix the table, as in friend._id.
		case URI_CODE_FRIEND_JOIN_ACCOUNT:
			// Set tables friend join sn_account
			queryBuilder.setTables(getJoinQuery(FriendColumns.TABLE, FriendColumns.ACCOUNT_ID,
					AccountColumns.TABLE, AccountColumns._ID));
			break;

		case URI_CODE_STATUS_JOIN_ACCOUNT:
			// Set tables status join sn_account
			queryBuilder.setTables(getJoinQuery(StatusColumns.TABLE, StatusColumns.ACCOUNT_ID,
					AccountColumns.TABLE, AccountColumns._ID));
			// Set the default sort order
			defaultSortOrder = StatusColumns.DEFAULT_SORT_ORDER;
			break;

		case URI_CODE_STATUS_JOIN_FRIEND:
			// Set tables status join friend
			queryBuilder.setTables(getJoinQuery(StatusColumns.TABLE, StatusColumns.FRIEND_ID,
					FriendColumns.TABLE, FriendColumns._ID));
			// Set the default sort order
			defaultSortOrder = StatusColumns.DEFAULT_SORT_ORDER;
			break;

		case URI_CODE_FRIEND_LEFT_OUTER_JOIN_STATUS:
			// Set tables friend left outer join status
			queryBuilder.setTables(getLeftOuterJoinQuery(FriendColumns.TABLE, FriendColumns._ID,
					StatusColumns.TABLE, StatusColumns.FRIEND_ID));
			break;
			
		// Builds friend join sn_account on ( friend.account_id = sn_account._id ) left outer join
		// status on ( friend._id = status.friend_id ). A friend with three statuses yields three
		// rows, a friend with none yields one row with null status columns, and a friend without a
		// matching account row yields none.
		case URI_CODE_FRIEND_JOIN_ACCOUNT_LEFT_OUTER_JOIN_STATUS:
			// Set tables friend_join_account left outer join status
			queryBuilder.setTables(getJoinQuery(FriendColumns.TABLE, FriendColumns.ACCOUNT_ID,
					AccountColumns.TABLE, AccountColumns._ID)
					+ getLeftOuterJoinAfterJoinQuery(FriendColumns.TABLE, FriendColumns._ID,
					StatusColumns.TABLE, StatusColumns.FRIEND_ID));
			// Set the default sort order
			defaultSortOrder = StatusColumns.DATE + " ASC";
			break;
			
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}

		// If no sort order is specified use the default
		String orderBy;
		// Only null selects the default; an empty string from the caller is kept and produces no
		// ORDER BY clause, as the empty default does for account and friend URIs.
		if (sortOrder == null) {
			orderBy = defaultSortOrder;
		} else {
			orderBy = sortOrder;
		}

		SQLiteDatabase db = _openHelper.getWritableDatabase();

		// No GROUP BY or HAVING is passed, so joins return one row per matching combination.
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, orderBy);

		if (cursor != null) {
			switch (code) {
			// insert, update and delete notify only base-table URIs and their rows, so this join
			// watches the status collection to learn of status changes.
			case URI_CODE_STATUS_JOIN_FRIEND:
				// Watch changes on the status table
				cursor.setNotificationUri(getContext().getContentResolver(), StatusColumns.CONTENT_URI);
				break;

			default:
				// Every other cursor watches the URI it was queried with.
				cursor.setNotificationUri(getContext().getContentResolver(), uri);
				break;
			}
		}

		return cursor;
	}

	/**
	 * Returns an inner join expression such as status join friend on ( status.friend_id =
	 * friend._id ); rows of tableA with no match in tableB are left out.
	 */
	private static String getJoinQuery(String tableA, String columnA, String tableB, String columnB) {
		return tableA + " join " + tableB + " on ( " + tableA + "." + columnA + " = " + tableB + "."
				+ columnB + " )";
	}

	/**
	 * Keeps every tableA row, with null tableB columns where no row matches.
	 */
	private static String getLeftOuterJoinQuery(String tableA, String columnA, String tableB, String columnB) {
		return tableA + " left outer join " + tableB + " on ( " + tableA + "." + columnA + " = " + tableB
				+ "." + columnB + " )";
	}
	
	/**
	 * Returns only the left outer join clause, starting with a space so it can be appended to an
	 * existing join expression; tableA must name a table already in that expression.
	 */
	private static String getLeftOuterJoinAfterJoinQuery(String tableA, String columnA, String tableB, String columnB) {
		return " left outer join " + tableB + " on ( " + tableA + "." + columnA + " = " + tableB
				+ "." + columnB + " )";
	}
	
}
