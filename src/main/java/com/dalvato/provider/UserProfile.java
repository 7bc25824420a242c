/*
 * Defines the schema contracts for profile data under InfoProvider.PROVIDER_ID. Each nested
 * BaseColumns class gives one table its content URIs, column names and CREATE statement, and some
 * also give the integer codes stored in their columns. Profiles connect to tags, places, contact
 * points and contact extras through link tables that pair a profile id with the other row's id.
 * The outer class holds gender codes and connection-state codes 0 to 5, and User uses the
 * available state as the default of its availability column. Every getContentUri(long) appends "/"
 * and a row id to its class's CONTENT_URI.
 */
package com.dalvato.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

public class UserProfile {

	private static final String TAG = "UserProfile ";
	/**
	 * Every DATABASE_CREATE in this file declares _ID first, so a cursor over all columns in table
	 * order has the id at this index.
	 */
	public final static int ID_COLUMN_INDEX = 0;
	
	/** Constant for gender values. Male gender. */
	public final static int MALE = 0;
	
	/** Constant for gender values. Female gender. */
	public final static int FEMALE = 1;
	
	/** Constant for gender values. Unspecified gender. */
	public final static int UNSPECIFIED = 2;
	
	/**
	 * Constant for gender values. Company gender.
	 */
	public final static int COMPANY = 3;

	/** Constant for profile connection state values. Unknown profile connection state. */
	public final static int USERPROFILE_STATUS_CON_NONE = 0;
	
	/** Constant for profile connection state values. Offline. */
	public final static int USERPROFILE_STATUS_CON_OFFLINE = 1;
	
	/** Constant for profile connection state values. Busy. */
	public final static int USERPROFILE_STATUS_CON_BUSY = 2;	

	/** Constant for profile connection state values. TryMe available. */
	public final static int USERPROFILE_STATUS_CON_TRYME = 3;	

	/** Constant for profile connection state values. Available. */
	public final static int USERPROFILE_STATUS_CON_AVAILABLE = 4;
	
	/** Constant for profile connection state values. Auto. */
	public final static int USERPROFILE_STATUS_CON_AUTO = 5;

	/**
	 * Contract for profile rows, which hold availability, activity, place-sharing settings,
	 * resource ids and apology settings. The link tables and Photo refer to a profile through
	 * their "_profileid" column.
	 */
	public final static class Profile implements BaseColumns {

		/**
		 * The filter URIs below pass the table name plus a filter suffix to getContentUri. These
		 * concatenations use only constants, so they are fixed at compile time even though the
		 * CONTENT_FILTER_* fields are declared later in the class.
		 */
		public final static Uri CONTENT_URI = BAbstractDatabaseComponent
				.getContentUri(InfoProvider.PROVIDER_ID,
						Profile.DATABASE_TABLE);
		public final static Uri CONTENT_FILTER_CONTACTEXTRA_URI = BAbstractDatabaseComponent
				.getContentUri(InfoProvider.PROVIDER_ID,
						Profile.DATABASE_TABLE + Profile.CONTENT_FILTER_CONTACTEXTRA);
		public final static Uri CONTENT_FILTER_CURRENTPLACE_URI = BAbstractDatabaseComponent
				.getContentUri(InfoProvider.PROVIDER_ID,
						Profile.DATABASE_TABLE + Profile.CONTENT_FILTER_CURRENTPLACE);
		public final static Uri CONTENT_FILTER_ALL_CURRENTPLACE_URI = BAbstractDatabaseComponent
				.getContentUri(InfoProvider.PROVIDER_ID,
						Profile.DATABASE_TABLE + Profile.CONTENT_FILTER_CURRENTPLACE+"/*");
		public final static Uri CONTENT_FILTER_CONTACTPOINT_URI = BAbstractDatabaseComponent
				.getContentUri(InfoProvider.PROVIDER_ID,
						Profile.DATABASE_TABLE + Profile.CONTENT_FILTER_CONTACTPOINT);

		/**
		 * Appends "/" and the id to CONTENT_URI's string and reparses it. For example, id 12 gives
		 * CONTENT_URI + "/12".
		 */
		public static Uri getContentUri(long id) {
			return Uri.parse(CONTENT_URI + "/" + id);
		}	
		
		public static final String DATABASE_TABLE = "profile";		

		public static final String GUID = "_guid";
		public static final String MODIFIED = "_modified";
		public static final String REFRESHED = "_refreshed";
		public static final String LABEL = "_label";
		public static final String TYPE = "_type";
		
		// Current availability
		public static final String CURRENT_AVAILABILITY_INT = "_icurrentavailability";
		/**
		 * Text counterpart of CURRENT_AVAILABILITY_INT, stored in its own TEXT column.
		 */
		public static final String CURRENT_AVAILABILITY_STR = "_scurrentavailability";		

		public static final String CURRENT_ACTIVITY = "_currentactivity";
		public static final String CURRENT_PLACE = "_currentplace";
		/**
		 * CURRENT_PLACE is a TEXT column, and this one is its INTEGER id.
		 */
		public static final String CURRENT_PLACE_ID = "_currentplaceid";		

		/**
		 * All five place settings are INTEGER columns with no default, so they hold NULL until a
		 * value is written.
		 */
		public static final String PLACE_MODE_TYPE = "_placemodetype";
		public static final String PLACE_SHOW_NAME = "_placeshowname";
		public static final String PLACE_ACCURACY = "_placeaccuracy";
		public static final String PLACE_FILTER_TYPE = "_placefiltertype";
		public static final String PLACE_SHARE_FOR = "_placesharefor";
		

		/**
		 * The five resource id slots match the five CustomResource TYPE_* codes by name. They are
		 * INTEGER columns without defaults.
		 */
		public static final String AVATAR_ID = "_avatarid";
		public static final String BACKGROUND_ID = "_backgroundid";
		public static final String RINGTONE_ID = "_ringtoneid";
		public static final String VOICEMAIL_ID = "_voicemailid";
		public static final String CALLBACK_ID = "_callbackid";
		
		/**
		 * The apology flags default to 0 in DATABASE_CREATE. APOLOGY_DATA and
		 * APOLOGY_SIGNATURE_DATA are TEXT columns with no default.
		 */
		public static final String APOLOGY = "_apology";
		public static final String APOLOGY_DATA = "_apologydata";
		public static final String APOLOGY_SIGNATURE_DATA = "_apologysignaturedata";
		public static final String APOLOGY_CALLERS_FIRSTNAME = "_apologycaller_firstname";
		public static final String APOLOGY_STATUS = "_apologystatus";
		public static final String APOLOGY_SIGNATURE = "_apologysignature";
		public static final String APOLOGY_MESSAGE_AUTOSEND = "_apology_message_autosend";
		public static final String APOLOGY_SEND = "_apology_send";				

		/**
		 * TYPE defaults to 0, which is PROFILE_TYPE_PRIVATE, so a profile inserted without a type
		 * is private. IF NOT EXISTS keeps an existing table untouched.
		 */
		public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE
				+ " (" 
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ GUID + " INTEGER, "
				+ MODIFIED + " INTEGER, "
				+ REFRESHED + " INTEGER, "
				+ LABEL + " TEXT, "
				+ TYPE + " INTEGER default '0',"		
				+ CURRENT_AVAILABILITY_INT + " INTEGER, "	
				+ CURRENT_AVAILABILITY_STR + " TEXT, "
				+ CURRENT_ACTIVITY + " TEXT, "
				+ CURRENT_PLACE + " TEXT, "
				+ CURRENT_PLACE_ID + " INTEGER, "
				+ PLACE_MODE_TYPE + " INTEGER, "
				+ PLACE_SHOW_NAME + " INTEGER, "
				+ PLACE_ACCURACY + " INTEGER, "
				+ PLACE_FILTER_TYPE + " INTEGER, "
				+ PLACE_SHARE_FOR + " INTEGER, "
				+ AVATAR_ID + " INTEGER, "
				+ BACKGROUND_ID + " INTEGER, "
				+ RINGTONE_ID + " INTEGER, "
				+ VOICEMAIL_ID + " INTEGER, "
				+ CALLBACK_ID + " INTEGER, "
				+ APOLOGY + " INTEGER default '0', "
				+ APOLOGY_DATA + " TEXT, "
				+ APOLOGY_SIGNATURE_DATA + " TEXT, "
				+ APOLOGY_CALLERS_FIRSTNAME + " INTEGER default '0', "
				+ APOLOGY_STATUS + " INTEGER default '0', "
				+ APOLOGY_SIGNATURE + " INTEGER default '0', "
				+ APOLOGY_MESSAGE_AUTOSEND + " INTEGER default '0', "
				+ APOLOGY_SEND + " INTEGER default '0'"
				+ "); "; 

		public static final String DATABASE_UPGRADE = "";

		public static final String DEFAULT_SORT_ORDER = "";
		
		/**
		 * These have the same values, 0 to 3, as the outer gender constants, so they can be
		 * reached through Profile as well.
		 */
		public final static int MALE = 0;
		public final static int FEMALE = 1;
		public final static int UNSPECIFIED = 2;
		public final static int COMPANY = 3;
		
		public static final int PROFILE_TYPE_PRIVATE = 0;
		public static final int PROFILE_TYPE_PUBLIC = 1;
		
		/**
		 * There are three place modes, 0 to 2. PLACE_MODE_TYPE has no default, so a row without a
		 * mode reads NULL, not MANUAL.
		 */
		public static final int PROFILE_PLACE_MODE_TYPE_MANUAL = 0;
		public static final int PROFILE_PLACE_MODE_TYPE_AUTO = 1;		
		public static final int PROFILE_PLACE_MODE_TYPE_NOTATALL = 2;
		
		public static final int PROFILE_PLACE_SHOW_NAME_DISABLED = 0;
		public static final int PROFILE_PLACE_SHOW_NAME_ENABLED = 1;
		
		/**
		 * The accuracy codes run from 1 for country to 5 for pinpoint, and 0 marks an unknown
		 * accuracy.
		 */
		public final static int ACCURACY_UNKOWN = 0;
		public final static int ACCURACY_COUNTRY = 1;
		public final static int ACCURACY_STATE = 2;
		public final static int ACCURACY_TOWN = 3;
		public final static int ACCURACY_ZIPCODE = 4;
		public final static int ACCURACY_PINPOINT = 5;
		
		public static final int PROFILE_PLACE_FILTER_ANYWHERE = 0;
		public static final int PROFILE_PLACE_FILTER_AT_SELECTED_PLACE = 1;
		
		/**
		 * Each suffix starts with "/", so DATABASE_TABLE + CONTENT_FILTER_CONTACTEXTRA gives
		 * "profile/filter_contactextra" as the path handed to getContentUri.
		 */
		public static final String CONTENT_FILTER_CONTACTEXTRA = "/filter_contactextra";
		public static final String CONTENT_FILTER_CURRENTPLACE = "/filter_currentplace";
		public static final String CONTENT_FILTER_CONTACTPOINT = "/filter_contactpoint";
		
		/** Virtual Field */
		public static final String TAG_BIRTHDAY_PATH = "profile:birthday";
		/**
		 * Every tag path here starts with TAG_PROFILE_PREFIX. TAG_BIRTHDAY_PATH and
		 * TAG_PROFILE_BIRTHDAY_PATH hold the same string, so comparisons against either match the
		 * same tag.
		 */
		public static final String TAG_GENDER_PATH = "profile:gender";
		
		/** Virtual Field for Tag of the Id card dates */
		public static final String TAG_OTHER_PATH = "profile:other";

		/** Virtual Field Prefix for Profile Tag */
		public static final String TAG_PROFILE_PREFIX = "profile:";

		/** Virtual Field for Tag of the birthday */
		public static final String TAG_PROFILE_BIRTHDAY_PATH = "profile:birthday";		
	}
	
	/**
	 * Link table with one row per profile-tag pair. No unique index is declared, so the same pair
	 * can be stored more than once.
	 */
	public final static class ProfileTagLink implements BaseColumns {

		public final static Uri CONTENT_URI = BAbstractDatabaseComponent
				.getContentUri(InfoProvider.PROVIDER_ID,
						ProfileTagLink.DATABASE_TABLE);	
		
		public static Uri getContentUri(long id) {
			return Uri.parse(CONTENT_URI + "/" + id);
		}				
		
		public static final String DATABASE_TABLE = "profiletaglink";		

		/**
		 * This name has a double underscore, unlike Profile.MODIFIED's "_modified", so link-table
		 * queries must use this constant rather than Profile's.
		 */
		public static final String MODIFIED = "__modified";
		public static final String PROFILE_ID = "_profileid";
		public static final String TAG_ID = "_tagid";

		public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE
				+ " (" 
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ MODIFIED + " INTEGER, "
				+ PROFILE_ID + " INTEGER, "
				+ TAG_ID + " INTEGER"
				+ ");"; 

		public static final String DEFAULT_SORT_ORDER = "";

	}
	
	/**
	 * Has the same layout as ProfileTagLink, with PLACE_ID in place of TAG_ID, and likewise has no
	 * uniqueness rule on the pair.
	 */
	public final static class ProfilePlaceLink implements BaseColumns {

		public final static Uri CONTENT_URI = BAbstractDatabaseComponent
				.getContentUri(InfoProvider.PROVIDER_ID,
						ProfilePlaceLink.DATABASE_TABLE);	
		
		public static Uri getContentUri(long id) {
			return Uri.parse(CONTENT_URI + "/" + id);
		}				
		
		public static final String DATABASE_TABLE = "profileplacelink";		

		/**
		 * Uses the same double-underscore spelling as ProfileTagLink.MODIFIED.
		 */
		public static final String MODIFIED = "__modified";
		public static final String PROFILE_ID = "_profileid";
		public static final String PLACE_ID = "_placeid";

		public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE
				+ " (" 
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ MODIFIED + " INTEGER, "
				+ PROFILE_ID + " INTEGER, "
				+ PLACE_ID + " INTEGER"
				+ ");"; 

		public static final String DEFAULT_SORT_ORDER = "";

	}
	
	/**
	 * Has the same layout as the other link tables, pairing a profile id with a contact point id.
	 */
	public final static class ProfileContactPointLink implements BaseColumns {

		public final static Uri CONTENT_URI = BAbstractDatabaseComponent
				.getContentUri(InfoProvider.PROVIDER_ID,
						ProfileContactPointLink.DATABASE_TABLE);	
		
		public static Uri getContentUri(long id) {
			return Uri.parse(CONTENT_URI + "/" + id);
		}				
		
		public static final String DATABASE_TABLE = "profilecontactpointlink";		

		/**
		 * Uses the same double-underscore spelling as the other link tables.
		 */
		public static final String MODIFIED = "__modified";
		public static final String PROFILE_ID = "_profileid";
		public static final String CONTACTPOINT_ID = "_contactpointid";

		public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE
				+ " (" 
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ MODIFIED + " INTEGER, "
				+ PROFILE_ID + " INTEGER, "
				+ CONTACTPOINT_ID + " INTEGER"
				+ ");"; 

		public static final String DEFAULT_SORT_ORDER = "";

	}	
	
	/**
	 * Unlike the other contracts in this file, this class is not final.
	 */
	public static class ProfileContactExtraLink implements BaseColumns {

		public final static Uri CONTENT_URI = BAbstractDatabaseComponent
				.getContentUri(InfoProvider.PROVIDER_ID,
						ProfileContactExtraLink.DATABASE_TABLE);	
		
		public static Uri getContentUri(long id) {
			return Uri.parse(CONTENT_URI + "/" + id);
		}				
		
		public static final String DATABASE_TABLE = "profilecontactextralink";		

		public static final String MODIFIED = "__modified";
		public static final String PROFILE_ID = "_profileid";
		public static final String CONTACTEXTRA_ID = "_contactextraid";

		/**
		 * Holds two statements: the table and a unique index on (PROFILE_ID, CONTACTEXTRA_ID).
		 * Once the index exists, inserting a second row with the same profile and contact extra is
		 * rejected.
		 */
		public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE
				+ " (" 
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ MODIFIED + " INTEGER, "
				+ PROFILE_ID + " INTEGER, "
				+ CONTACTEXTRA_ID + " INTEGER"
				+ ");"
				+ "create UNIQUE INDEX IF NOT EXISTS profile_contact_link_constraint ON " + DATABASE_TABLE + " (" + PROFILE_ID + "," + CONTACTEXTRA_ID + ");"				
				; 

		public static final String DEFAULT_SORT_ORDER = "";

	}	

	/**
	 * Stores profile photos as BLOBs, with an integer HASHCODE beside each one. The constant is
	 * named PROFILEID, but the column name is the same "_profileid" the link tables use.
	 */
	public final static class Photo implements BaseColumns {

		public final static Uri CONTENT_URI = BAbstractDatabaseComponent
				.getContentUri(InfoProvider.PROVIDER_ID,
						Photo.DATABASE_TABLE);	
		
		public static Uri getContentUri(long id) {
			return Uri.parse(CONTENT_URI + "/" + id);
		}				
		
		public static final String DATABASE_TABLE = "photo";		

		/**
		 * Uses the same double-underscore spelling as the link tables.
		 */
		public static final String MODIFIED = "__modified";
		public static final String PROFILEID = "_profileid";
		public static final String HASHCODE = "_hashcode";
		public static final String DATA = "_data";

		public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE
				+ " (" 
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ MODIFIED + " INTEGER, "
				+ PROFILEID + " INTEGER, "
				+ HASHCODE + " INTEGER, "
				+ DATA + " BLOB"
				+ ");"; 

		public static final String DEFAULT_SORT_ORDER = "";

	}	
	
	/**
	 * Stores resources whose TYPE holds one of the TYPE_* codes 0 to 4, with content columns DATA
	 * as a BLOB and URL and FILEPATH as TEXT.
	 */
	public final static class CustomResource implements BaseColumns {

		public final static Uri CONTENT_URI = BAbstractDatabaseComponent
				.getContentUri(InfoProvider.PROVIDER_ID,
						CustomResource.DATABASE_TABLE);	
		
		public static Uri getContentUri(long id) {
			return Uri.parse(CONTENT_URI + "/" + id);
		}				
		
		public static final String DATABASE_TABLE = "customresource";		

		public static final String GUID = "_guid";
		public static final String MODIFIED = "_modified";
		public static final String TYPE = "_type";
		public static final String DATA = "_data";
		public static final String LABEL = "_label";
		public static final String URL = "_url";
		public static final String FILEPATH = "_filepath";
		
		/**
		 * Every column except _ID has no default and is NULL until it is written.
		 */
		public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE
				+ " (" 
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ GUID + " INTEGER, "
				+ MODIFIED + " INTEGER, "
				+ TYPE + " INTEGER, "
				+ DATA + " BLOB,"
				+ LABEL + " TEXT, "
				+ URL + " TEXT, "
				+ FILEPATH + " TEXT"
				+ ");"; 
		
		/**
		 * Adds the URL column with ALTER TABLE. A table built from DATABASE_CREATE already has
		 * URL, and SQLite rejects adding a column that already exists, so this applies only to a
		 * table lacking it.
		 */
		public static final String DATABASE_UPGRADE= "alter table "+DATABASE_TABLE +" add "+ URL + " TEXT";

		public static final String DEFAULT_SORT_ORDER = "";
		
		/** Constant for resource type TYPE_AVATAR. */
		public static final int TYPE_AVATAR = 0;

		/** Constant for resource type TYPE_BACKGROUND. */
		public static final int TYPE_BACKGROUND = 1;

		/** Constant for resource type TYPE_RINGTONE. */
		public static final int TYPE_RINGTONE = 2;		

		/** Constant for resource type TYPE_VOICEMAIL. */
		public static final int TYPE_VOICEMAIL = 3;		

		/** Constant for resource type TYPE_CALLBACK. */
		public static final int TYPE_CALLBACK = 4;		

	}		
	
	/**
	 * Contact point rows. The TYPE_CON_* codes 0 to 5 are declared beside CONNECTION_TYPE, and the
	 * STATUS_CON_* codes 0 to 4 are declared beside CONNECTION_STATUS.
	 */
	public final static class ContactPoint implements BaseColumns {

		public final static Uri CONTENT_URI = BAbstractDatabaseComponent
				.getContentUri(InfoProvider.PROVIDER_ID,
						ContactPoint.DATABASE_TABLE);
		/**
		 * Each filter path is the table name plus a suffix, for example
		 * "contactpoint/filter_profile", which is passed to getContentUri.
		 */
		public final static Uri CONTENT_FILTER_PROFILE_URI = BAbstractDatabaseComponent
				.getContentUri(InfoProvider.PROVIDER_ID,
						ContactPoint.DATABASE_TABLE + ContactPoint.CONTENT_FILTER_PROFILE);
		public final static Uri CONTENT_FILTER_CONTACT_URI = BAbstractDatabaseComponent
				.getContentUri(InfoProvider.PROVIDER_ID,
						ContactPoint.DATABASE_TABLE + ContactPoint.CONTENT_FILTER_CONTACT);

		public static Uri getContentUri(long id) {
			return Uri.parse(CONTENT_URI + "/" + id);
		}	
		
		public static final String DATABASE_TABLE = "contactpoint";		

		public static final String GUID = "_guid";
		public static final String MODIFIED = "_modified";
		public static final String VALIDATED = "_validated";
		public static final String LABEL = "_label";
		public static final String DISPLAYED = "_displayed";
		public static final String NORMALIZED = "_normalized";
		public static final String CONNECTION_TYPE = "_connectiontype";
		
		public static final int TYPE_CON_MOBILE = 0;
		public static final int TYPE_CON_FIXED = 1;
		public static final int TYPE_CON_EMAIL = 2;
		public static final int TYPE_CON_IM = 3;
		public static final int TYPE_CON_SNS = 4;
		public static final int TYPE_CON_OPENID = 5;
		
		public static final String SHARED = "_shared";
		public static final String PROVIDER = "_provider";
		public static final String COUNTRY = "_country";
		public static final String CONNECTION_STATUS = "_connectionstatus";
		
		/**
		 * OLD defaults to 0 in DATABASE_CREATE, so new rows start with it cleared.
		 */
		public static final String OLD = "_old";

		// Unavailable : The user is not connected to the service
		public static final int STATUS_CON_UNKOWN = 0;

		// Disconnected : The user's location couldn't be retrived. The
		// location is the last known one.
		public static final int STATUS_CON_DISCONNECTED = 1;

		// Available : User is available to exchange
		public static final int STATUS_CON_AVAILABLE = 2;

		// Busy : User is busy so can't IM
		public static final int STATUS_CON_BUSY = 3;

		// Away : User is not at his desk don't disturb
		public static final int STATUS_CON_AWAY = 4;
		
		/**
		 * OLD is the only column here with a default, so every other column is NULL unless it is
		 * supplied on insert.
		 */
		public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE
				+ " (" 
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ GUID + " INTEGER, "
				+ MODIFIED + " INTEGER, "
				+ VALIDATED + " INTEGER, "
				+ LABEL + " TEXT, "
				+ DISPLAYED + " TEXT, "
				+ NORMALIZED + " TEXT, "
				+ CONNECTION_TYPE + " INTEGER, "
				+ SHARED + " INTEGER, "
				+ PROVIDER + " INTEGER, "
				+ COUNTRY + " TEXT, "
				+ CONNECTION_STATUS + " INTEGER, "
				+ OLD + " INTEGER default '0'"
				+ ");"; 

		public static final String DEFAULT_SORT_ORDER = "";
		
		public static final String CONTENT_FILTER_PROFILE = "/filter_profile";
		public static final String CONTENT_FILTER_CONTACT = "/filter_contact";

	}		
	
	
	/**
	 * Links a contact id to a contact method. CONTACT_METHOD_DB is an INTEGER column with
	 * DATABASE_PHONE (1) and DATABASE_CONTACT_METHOD (2) declared beside it, and CONTACT_METHOD_ID
	 * is a separate INTEGER column.
	 */
	public final static class ContactPointLinked implements BaseColumns {

		public final static Uri CONTENT_URI = BAbstractDatabaseComponent
				.getContentUri(InfoProvider.PROVIDER_ID,
						ContactPointLinked.DATABASE_TABLE);

		public static Uri getContentUri(long id) {
			return Uri.parse(CONTENT_URI + "/" + id);
		}	
		
		public static final String DATABASE_TABLE = "contactpointlinked";		

		public static final String GUID = "_guid";
		public static final String MODIFIED = "_modified";
		
		public final static int DATABASE_PHONE = 1;
		public final static int DATABASE_CONTACT_METHOD = 2;
		
		public static final String CONTACT_ID = "_contactid";		
		public static final String CONTACT_METHOD_DB = "_contactmethoddb";	
		public static final String CONTACT_METHOD_ID = "_contactmethodid";
		/**
		 * Unlike ContactPoint.OLD, this column has no default, so it reads NULL until it is set.
		 */
		public static final String OLD = "_old";
		/**
		 * MODIFIED comes last here, after OLD, so column positions differ from ContactPoint's
		 * layout. Cursor code should look up columns by name rather than by index beyond _ID.
		 */
		public static final String DATABASE_CREATE = "create table IF NOT EXISTS " + DATABASE_TABLE
				+ " (" 
				+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ GUID + " INTEGER, "				
				+ CONTACT_ID + " INTEGER, "
				+ CONTACT_METHOD_DB + " INTEGER, "
				+ CONTACT_METHOD_ID + " INTEGER, "
				+ OLD + " INTEGER, "
				+ MODIFIED + " INTEGER"
				+ ");"; 

		public static final String DEFAULT_SORT_ORDER = "";
	}	
}
