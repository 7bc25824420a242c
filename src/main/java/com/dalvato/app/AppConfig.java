package com.dalvato.app;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.dalvato.phonebook2.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds application configuration constants. See {@link #parameter}.
 */
public final class AppConfig {

	// Products Properties
	/** Product Name. */
	public static final String PRODUCT_NAME = "phonebook";

	/** Backup product global configuration */
	public static final String PRODUCT_LINE_BACKUP = "backup";
	/** Sync product global configuration */
	public static final String PRODUCT_LINE_SYNC = "sync";
	/** Language used */
	public static final String PRODUCT_LANGUAGE = "en";

	/** Permission that a sender needs to reach the app's own receivers (signature level, declared in the manifest) */
	public static final String PERMISSION_BROADCAST = "com.dalvato.phonebook2.permission.BROADCAST";

	/** Debug TAG app */
	public static final String TAG_APP = "PHONEBOOK";
	public static final String TAG_SRV = "PHONEBOOK";

	// Debug Constants
	/** Debug Trace memory buffer size */
	public static final int TRACK_BUFFER_SIZE = 1;
	/** Path on the sdcard for logs */
	public static final String LOG_SDCARD_PATH = "/sdcard/";

	/**
	 * These non-final fields are defaults; the constructor replaces any that R.xml.appconfig
	 * names, and those it leaves out keep the value written here.
	 */
	public static String LOG_EMAIL_ADR = "logs@mail.example";
	public static boolean DEBUG = true;
	public static boolean VERBOSE = false;
	public static boolean LOG_CUSTOMER = false;
	public static boolean MENU_DEBUG = true;

	public static boolean FIRSTUSE_ENABLE_ROAMING = false;
	public static boolean FIRSTUSE_ENABLE_WIFI = false;

	/**
	 * Empty until SyncServerUrl, SyncServerApiUrl or SyncServerWifiUrl supply a value.
	 */
	public static String SYNC_SERVER_URL = "";
	public static String SYNC_SERVER_API_URL = "";
	public static String SYNC_SERVER_WIFI_URL = "";
	/** Internal apk download url **/
	public static String APK_DOWNLOAD_URL = "";
	/**
	 * Replaced via BackupSyncType with Integer.parseInt; a non-numeric value throws
	 * NumberFormatException, which the constructor does not catch.
	 */
	public static int BACKUP_SYNC_TYPE = 200;
	public static boolean TERMS_VALIDATION = true;
	/** Launch first synchronization **/
	public static boolean LAUNCH_FIRST_SYNC = false;
	/** Display MCC-specific behaviors **/
	public static boolean MCC_SPECIFIC_BEHAVIOUR = false;
	/** Number of contact changes before prompt the user to check cloud save **/
	public static int AFTER_N_CHANGES = 0;
	/** MSISDN authentication */
	public static boolean AUTH_MSISDN = false;
	/** Backup product */
	public static boolean BACKUP_PRODUCT = false;
	/** Enable synchronization over Wi-fi */
	public static boolean SYNC_OVER_WIFI = false;
	/** Edit sync URL */
	public static boolean EDIT_SYNC_URL = false;
	/** Edit API URL */
	public static boolean EDIT_API_URL = false;
	/** Display complete history */
	public static boolean DISPLAY_COMPLETE_HISTORY = false;

	/** Emulation of a SIM swap on each update */
	public static final boolean SIMULATE_SIM_SWAP = false;

	/**
	 * Ends with " - " so it can be put in front of messages logged under TAG_APP.
	 */
	private static final String TAG = AppConfig.class.getSimpleName() + " - ";

	/**
	 * These debug switches are final, so the XML cannot change them; only an edit here does.
	 */
	public static final boolean DEBUG_REMINDER = false; // Last date of app alive and stimulation type for reminder
	public static final boolean DEBUG_NO_NETWORK = false; // No Network return by the application
	public static final boolean DEBUG_FIRST_USE = false; // Display First Use dialog each time it's a first use.
	public static final boolean DEBUG_NO_FIRST_USE = false; // Don't open the dialog at all
	public static final boolean DEBUG_FIRST_USE_STIMULATION = false; // Skip first use dialog and stimulate sync
	public static final boolean DEBUG_APP_STATUS = false; // Stimulate the server response
	public static final boolean DEBUG_VIDEO_CALL = false; // Stimulate videocall on dial
	public static final boolean ENABLE_VIDEO_BIRECTIONNAL_MODE = true; // Set the default capabilities to birectionnal when searching video contacts
	public static final boolean VIDEOCALL_BYPASS_SIP_OPTIONS = true; // Skip the check for implementing videocall
	public static final boolean VIDEOCALL_USE_NOTIFICATIONOVERLAY = false; // show notification overlay instead of handled by android dialog
	public static final boolean DEBUG_SIM_MCC = false; // Stimulate a specific MCC
	public static final int DEBUG_SIM_MCC_VALUE = 0;
	public static final byte[] DEBUG_APP_STATUS_DATA = new byte[] { 0, 0, 0, 1, 2, 0, 0, 0, 1, (byte) 'a' };
	public static int DEBUG_APP_STATUS_VALUE = 1;

	/**
	 * Synchronization Account Name. Used also by the Android Account Management.
	 */
	public static final String SYNC_ACCOUNT_NAME = "Phonebook";
	/**
	 * Synchronization Account Type. Used also by the Android Account Management.
	 */
	public static final String SYNC_ACCOUNT_TYPE = "com.dalvato";

	// Account Config Constants
	public static final int MASK_TYPE = 0;
	/** Enable sync options in the settings */
	public static boolean ENABLE_SYNC_OPTIONS = true;
	/** RcsAndroid application ID */
	public static String APP_ID = "0";
	/** enable HTTPS POST requests */
	public static boolean ENABLE_HTTPS = false;
	public static boolean ENABLE_AUTH_MD5 = true;
	public static String SIGNATURE_MD5KEY = "";
	/** ClientBuilderAPI constants */
	public static boolean ENABLE_QUICKCONTACT = true;
	public static boolean ENABLE_CONTACT_SENDASVCARD = true;
	public static boolean ENABLE_SEND_LOCATION = false;
	/** map service of the send-location screen: base url and login */
	public static String MAP_SERVER_URL = "http://api.navigator.telmap.com/telmapnav/xmlapi/v7";
	public static String MAP_APP_ID = "YOUR_APP_ID";
	public static String MAP_USER = "YOUR_MAP_USER";
	public static String MAP_PASSWORD = "YOUR_MAP_PASSWORD";
	public static boolean SYNC_WHILE_ROAMING = false;
	public static boolean ENABLE_SYNC = false;
	public static boolean ENABLE_ROAMING_POPUP = true;
	public static boolean SEARCH_N_DIAL_MODE_MARKET = true;
	public static boolean ENABLE_PHOTO_WITH_AVATAR = true;
	public static boolean ENABLE_AUTO_SYNC_AT_ALL_LAUNCH = false;
	/** Global configuration for all RCS features */
	public static boolean ENABLE_REGISTRATION = true;
	/** Specific configuration for core RCS Chat feature */
	public static boolean ENABLE_CHAT = true;
	/** Display Chat message timestamps */
	public static boolean CHAT_SHOW_TIMESTAMPS = true;
	/**
	 * parameter() maps ImMode "fb" to FACEBOOK and "xmpp" to XMPP, ignoring case; any other text,
	 * including an unknown one, selects RCS.
	 */
	public static final int IM_MODE_XMPP = 0;
	/** the same value as IMActivity.MODE_FB_XMPP, which IMActivity takes IM_MODE for */
	public static final int IM_MODE_FACEBOOK = 4;
	public static final int IM_MODE_RCS = 2;
	public static int IM_MODE = IM_MODE_RCS;
	/** Edit contact birthday option in the View/Edit/Create screen */
	public static boolean EDIT_CONTACT_BIRTHDAY_ENABLED = false;
	/** Hide Edit contact section if empty */
	public static boolean EDIT_CONTACT_HIDE_SECTION_IF_EMPTY = false;
	// RCS configuration
	/** Enable Invitation */
	public static boolean INVITATION_ENABLED = false;
	/** Max number of phone number sent during a Social Network Matching request */
	public static int SN_MATCHING_ACTIVITY_FOREGROUND_MATCH_LIMIT = 10000;
	/** Enable the RCS stub implementation (local entries) */
	public static boolean ENABLE_RCS_STUB = false;
	/** Default refresh SUBSCRIBE / refresh PUBLISH delays */
	public static int RCS_DEFAULT_REFRESH_SUBPUB = 1200000; // 20mns
	/** Default refresh SIP REGISTER delay */
	public static int RCS_DEFAULT_REFRESH_REG = 120000; // 2mns
	/** Default refresh SIP OPTIONS delay */
	public static int RCS_DEFAULT_REFRESH_OPTIONS = 120000; // 2mns
	/** Hyper availability (detects registration failures) Timeout */
	public static int RCS_HYPERAVAILABILITY_TIMEOUT = 300000; // 5mns
	/** Revoke blocked contacts Timeout */
	public static int RCS_REVOKE_BLOCKED_TIMEOUT = 300000; // 5mns
	/** Enable sync options menu */
	public static boolean ENABLE_SYNC_OPTIONS_MENU = false;
	/**
	 * Final and null, so every reader gets null and must handle it.
	 */
	public static final String BANGO_CODE = null;
	public static final String GA_ID = null;
	/** Status checking at all launch */
	public static boolean CHECK_STATUS_AT_ALL_LAUNCH = false;
	/** add sync account with login */
	public static boolean SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN = true;
	public static final boolean SYNC_ADAPTER_LOGIN_ACTIVITY = false;
	public static final boolean UNGROUPED_VISIBLE = true;

	// Service Parameters
	/** Service Status Timeout */
	public static final int SERVICE_STATUS_TIMEOUT = 15000; // 15 seconds
	/** Screen wake lock flags */
	public static final int SCREEN_WAKE_LOCK = 805306378;

	// ContactListView Constants
	public static final String CONTACT_LIST_FILTER = "filter";
	/**
	 * Values skip 2 and 4, so treat these as codes, not as positions in a list.
	 */
	public static final int CONTACT_LIST_FILTER_NONE = 0;
	public static final int CONTACT_LIST_FILTER_PHONE_ONLY = 1;
	public static final int CONTACT_LIST_FILTER_MOST_CALL = 3;
	public static final int CONTACT_LIST_FILTER_USEFUL = 5;
	public static final int CONTACT_LIST_FILTER_PRESENCE = 6;
	public static final int CONTACT_LIST_FILTER_BIRTHDAY = 7;
	public static final int CONTACT_LIST_FILTER_GROUP = 8;

	// Preferences Constants
	/** Shared Preferences File Name */
	public static final String PREFS_NAME = "Settings";
	/** First launch */
	public static final String PREFS_FIRST_LAUNCH = "firstLaunch";
	/** Shared Preferences for reminders */
	public static final String PREFS_REMINDER = "reminder";
	public static final String PREFS_STIMULATION_TYPE = "stimulationtype";
	public static final String PREFS_STIMULATION_DBIDS = "stimulationdb";
	public static final String PREFS_ROAMING = "roaming";
	/** Shared Preferences last user aware */
	public static final String PREFS_LAST_ALARM_TIME = "lastalarmtime";
	public static final String PREFS_SCHEDULE_TIME = "scheduletime";
	public static final String PREFS_SCHEDULE_HOUR = "schedulehour";
	public static final String PREFS_SCHEDULE_MIN = "scheduleminute";
	public static final String PREFS_NEW_VERSION = "newversion";
	public static final String PREFS_OLD_VERSION_NB = "oldversionnumber";
	/** Sync interrupted */
	public static final String PREFS_SYNC_INTERRUPTED = "syncinterrupted";
	public static final String PREFS_INTERRUPTED_BY = "syncinterruptedby";
	/**
	 * Codes stored under PREFS_INTERRUPTED_BY.
	 */
	public static final int PREFS_INTERRUPTED_BY_USER = 1;
	public static final int PREFS_INTERRUPTED_BY_ENGINE = 2;
	/** SIM MCC */
	public static final String PREFS_SIM_MCC = "simmcc";
	/** Sync interrupted operation */
	public static final int PREFS_INTERRUPT_NONE = 0;
	/**
	 * Codes for the interrupted operation; PREFS_INTERRUPT_NONE (0) means nothing was interrupted.
	 */
	public static final int PREFS_INTERRUPT_BACKUP = 1;
	public static final int PREFS_INTERRUPT_RESTORE = 2;
	public static final int PREFS_INTERRUPT_SYNC = 3;
	public static final String PREFS_BACKUP_MODE = "backupmode";
	/**
	 * Codes stored under PREFS_BACKUP_MODE; none of them is 0.
	 */
	public static final int PREFS_BACKUP_MODE_MANUAL = 1;
	public static final int PREFS_BACKUP_MODE_DAILY = 2;
	public static final int PREFS_BACKUP_MODE_WEEKLY = 3;
	public static final int PREFS_BACKUP_MODE_MONTHLY = 4;
	public static final int PREFS_BACKUP_MODE_AT_CHANGES = 5;
	/** never launched */
	public static final String PREFS_NEVER_LAUNCHED = "neverlaunched";
	public static final String PREFS_SYNC_DAYOFWEEK = "autosyncdayofweek";
	public static final String PREFS_SYNC_DAYOFMONTH = "autosyncdayofmonth";
	/** After N changes */
	public static final String PREFS_PROMPT_CHANGES = "popupAfterNChanges";
	/** Days of the week */
	public static final int PREFS_AUTOSYNC_DAY_SUNDAY = 1;
	/**
	 * Days run from 1 (Sunday) to 7 (Saturday), matching java.util.Calendar; the default of 0
	 * below lies outside this range.
	 */
	public static final int PREFS_AUTOSYNC_DAY_MONDAY = 2;
	public static final int PREFS_AUTOSYNC_DAY_TUESDAY = 3;
	public static final int PREFS_AUTOSYNC_DAY_WEDNESDAY = 4;
	public static final int PREFS_AUTOSYNC_DAY_THURSDAY = 5;
	public static final int PREFS_AUTOSYNC_DAY_FRIDAY = 6;
	public static final int PREFS_AUTOSYNC_DAY_SATURDAY = 7;
	/** Default day of week **/
	public static final int DEFAULT_AUTOSYNC_DAY_OF_WEEK = 0;
	/** Default day of month **/
	public static final int DEFAULT_AUTOSYNC_DAY_OF_MONTH = 0;

	/** RCS core network */
	public static String RCS_DEFAULT_PROXY_IP;
	/**
	 * Like RCS_DEFAULT_PROXY_IP, these have no initializer and stay null until the matching Rcs
	 * element is read. Ports are kept as text and are not checked for being numeric.
	 */
	public static String RCS_DEFAULT_PROXY_PORT;
	public static String RCS_DEFAULT_URI;
	public static String RCS_DEFAULT_XDMS_IP;
	public static String RCS_DEFAULT_XDMS_PORT;
	public static String RCS_DEFAULT_XCAP_ROOT;
	public static String RCS_DEFAULT_XCAP_PASSWORD;

	/**
	 * Create the application configuration.
	 * <p>
	 * Get parameters from XML resource file to fill static variables in this class.
	 * 
	 * @param a_Ressources
	 *            Application resources
	 */
	public AppConfig(Resources a_Ressources) {
		// Get the configuration from the xml resources
		XmlResourceParser parsedConfig = a_Ressources.getXml(R.xml.appconfig);
		// Only I/O and XML errors are caught. Fields set before the failure keep their new values
		// and the rest keep their defaults. Runtime exceptions from parameter(), such as a bad
		// number, escape the constructor.
		try {

			// Read the XML for each parameter of the config. file and save its values for later use
			int eventType = parsedConfig.getEventType();
			// Each event is visited once, in document order, so a parameter that appears twice
			// ends up with the later value.
			while (eventType != XmlPullParser.END_DOCUMENT) {

				// Only start tags carry parameters; text and end tags are skipped.
				if (eventType == XmlPullParser.START_TAG) {
					// Decode the parameter
					if (parsedConfig.getAttributeCount() > 0) {
						// Only the first attribute is read, and it must be named value. For
						// example, <AfterNChanges value="5"/> sets AFTER_N_CHANGES to 5; an
						// element with a different or extra first attribute is ignored.
						if (parsedConfig.getAttributeName(0).equals("value")) {
							parameter(parsedConfig.getName(), parsedConfig.getAttributeValue(0));
						}
					}
				}
				// next() can itself throw, which ends the loop through the catch blocks below.
				eventType = parsedConfig.next();
			}
		} catch (IOException e) {
			// DEBUG may already have been changed by a Debug element read before the failure.
			if (DEBUG) {
				Log.e(AppConfig.TAG_APP, "SyncConfig", e);
			}
		} catch (XmlPullParserException e) {
			if (DEBUG) {
				Log.e(AppConfig.TAG_APP, "SyncConfig", e);
			}
		} finally {
			parsedConfig.close();
		}
	}

	/**
	 * Retrieve the parameter and associated value and save the value in the corresponding static variable.
	 * 
	 * @param a_Name
	 *            Parameter name to replace
	 * @param a_Value
	 *            Value of the parameter to set
	 */
	public void parameter(final String a_Name, final String a_Value) {
		// Names match ignoring case, and unknown names are ignored without notice.
		// Boolean.parseBoolean gives true only for "true" in any case, so any other text or null
		// gives false. A null a_Name throws NullPointerException. Each call overwrites a static
		// field shared by the whole process.
		if (a_Name.equalsIgnoreCase("Debug")) {
			DEBUG = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("Verbose")) {
			VERBOSE = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("LogCustumer")) {
			LOG_CUSTOMER = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("MenuDebug")) {
			MENU_DEBUG = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("LogEmailAddress")) {
			LOG_EMAIL_ADR = a_Value;
		} else if (a_Name.equalsIgnoreCase("EnableRegistration")) {
			ENABLE_REGISTRATION = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("ChatShowTimestamps")) {
			CHAT_SHOW_TIMESTAMPS = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableRcsStub")) {
			ENABLE_RCS_STUB = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableChat")) {
			ENABLE_CHAT = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableSync")) {
			ENABLE_SYNC = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("SyncServerUrl")) {
			SYNC_SERVER_URL = a_Value;
		} else if (a_Name.equalsIgnoreCase("SyncServerApiUrl")) {
			SYNC_SERVER_API_URL = a_Value;
		} else if (a_Name.equalsIgnoreCase("SyncServerWifiUrl")) {
			SYNC_SERVER_WIFI_URL = a_Value;
		} else if (a_Name.equalsIgnoreCase("TermsValidation")) {
			TERMS_VALIDATION = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("LaunchFirstSync")) {
			LAUNCH_FIRST_SYNC = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("MccSpecificBehaviour")) {
			MCC_SPECIFIC_BEHAVIOUR = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("AfterNChanges")) {
			// Integer.parseInt throws NumberFormatException for null, empty or non-numeric text.
			AFTER_N_CHANGES = Integer.parseInt(a_Value);
		} else if (a_Name.equalsIgnoreCase("AuthMsisdn")) {
			AUTH_MSISDN = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("SyncOverWifi")) {
			SYNC_OVER_WIFI = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EditSyncUrl")) {
			EDIT_SYNC_URL = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EditApiUrl")) {
			EDIT_API_URL = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("BackupSyncType")) {
			BACKUP_SYNC_TYPE = Integer.parseInt(a_Value);
		} else if (a_Name.equalsIgnoreCase("ProductLineSync")) {
			// Inverted: ProductLineSync="true" sets BACKUP_PRODUCT to false, and any other value
			// sets it to true.
			BACKUP_PRODUCT = !Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EditContactBirthdayEnabled")) {
			EDIT_CONTACT_BIRTHDAY_ENABLED = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EditContactHideSectionIfEmpty")) {
			EDIT_CONTACT_HIDE_SECTION_IF_EMPTY = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("InvitationEnabled")) {
			INVITATION_ENABLED = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("AppId")) {
			APP_ID = a_Value;
		} else if (a_Name.equalsIgnoreCase("EnableHttps")) {
			ENABLE_HTTPS = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableAuthMD5")) {
			ENABLE_AUTH_MD5 = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("SignatureMD5")) {
			SIGNATURE_MD5KEY = a_Value;
		} else if (a_Name.equalsIgnoreCase("EnableQuickContact")) {
			ENABLE_QUICKCONTACT = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableSendAsVcard")) {
			ENABLE_CONTACT_SENDASVCARD = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableSendLocation")) {
			ENABLE_SEND_LOCATION = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("MapServerUrl")) {
			MAP_SERVER_URL = a_Value;
		} else if (a_Name.equalsIgnoreCase("MapAppId")) {
			MAP_APP_ID = a_Value;
		} else if (a_Name.equalsIgnoreCase("MapUser")) {
			MAP_USER = a_Value;
		} else if (a_Name.equalsIgnoreCase("MapPassword")) {
			MAP_PASSWORD = a_Value;
		} else if (a_Name.equalsIgnoreCase("SNForegroundMatchLimit")) {
			SN_MATCHING_ACTIVITY_FOREGROUND_MATCH_LIMIT = Integer.parseInt(a_Value);
		} else if (a_Name.equalsIgnoreCase("RcsDefaultProxyIp")) {
			RCS_DEFAULT_PROXY_IP = a_Value;
		} else if (a_Name.equalsIgnoreCase("RcsDefaultProxyPort")) {
			RCS_DEFAULT_PROXY_PORT = a_Value;
		} else if (a_Name.equalsIgnoreCase("RcsDefaultUri")) {
			RCS_DEFAULT_URI = a_Value;
		} else if (a_Name.equalsIgnoreCase("RcsDefaultXdmsIp")) {
			RCS_DEFAULT_XDMS_IP = a_Value;
		} else if (a_Name.equalsIgnoreCase("RcsDefaultXdmsPort")) {
			RCS_DEFAULT_XDMS_PORT = a_Value;
		} else if (a_Name.equalsIgnoreCase("RcsDefaultXcapRoot")) {
			RCS_DEFAULT_XCAP_ROOT = a_Value;
		} else if (a_Name.equalsIgnoreCase("RcsDefaultXcapPassword")) {
			RCS_DEFAULT_XCAP_PASSWORD = a_Value;
		} else if (a_Name.equalsIgnoreCase("ImMode")) {
			// Compared ignoring case, so "FB" also selects FACEBOOK.
			if ("fb".equalsIgnoreCase(a_Value)) {
				IM_MODE = IM_MODE_FACEBOOK;
			} else if ("xmpp".equalsIgnoreCase(a_Value)) {
				IM_MODE = IM_MODE_XMPP;
			} else {
				IM_MODE = IM_MODE_RCS;
			}
		} else if (a_Name.equalsIgnoreCase("RcsDefaultRefreshSubPub")) {
			// Integer.valueOf is unboxed here and fails the same way parseInt does. Values are
			// milliseconds, like the defaults; for example, 1200000 is 20 minutes.
			RCS_DEFAULT_REFRESH_SUBPUB = Integer.valueOf(a_Value);
		} else if (a_Name.equalsIgnoreCase("RcsDefaultRefreshReg")) {
			RCS_DEFAULT_REFRESH_REG = Integer.valueOf(a_Value);
		} else if (a_Name.equalsIgnoreCase("RcsDefaultRefreshOptions")) {
			RCS_DEFAULT_REFRESH_OPTIONS = Integer.valueOf(a_Value);
		} else if (a_Name.equalsIgnoreCase("RcsHyperavailabilityTimeout")) {
			RCS_HYPERAVAILABILITY_TIMEOUT = Integer.valueOf(a_Value);
		} else if (a_Name.equalsIgnoreCase("RcsRevokeBlockedTimeout")) {
			RCS_REVOKE_BLOCKED_TIMEOUT = Integer.valueOf(a_Value);
		} else if (a_Name.equalsIgnoreCase("DisplayCompleteHistory")) {
			DISPLAY_COMPLETE_HISTORY = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("FirstUseEnableRoaming")) {
			FIRSTUSE_ENABLE_ROAMING = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("FirstUseEnableWifi")) {
			FIRSTUSE_ENABLE_WIFI = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("SearchAndDialModeMarket")) {
			SEARCH_N_DIAL_MODE_MARKET = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableSyncOptionsMenu")) {
			ENABLE_SYNC_OPTIONS_MENU = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("CheckStatusAtAllLaunch")) {
			CHECK_STATUS_AT_ALL_LAUNCH = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("Enable_Roaming_Popup")) {
			ENABLE_ROAMING_POPUP = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnablePhotoWithAvater")) {
			ENABLE_PHOTO_WITH_AVATAR = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableAutoSyncAtAllLaunch")) {
			ENABLE_AUTO_SYNC_AT_ALL_LAUNCH = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("SyncWhileRoaming")) {
			SYNC_WHILE_ROAMING = Boolean.parseBoolean(a_Value);
		}else if (a_Name.equalsIgnoreCase("ApkDownloadUrl")) {
			APK_DOWNLOAD_URL = a_Value;
		}
	}
}
