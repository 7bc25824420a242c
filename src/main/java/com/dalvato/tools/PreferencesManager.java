package com.dalvato.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * This helper class allows to access to the preference system of android.
 *
 */
public class PreferencesManager {

    // Setting settings name (UI side)
    public static String PREFS_UI_NAME = "UISettings";
    // First launch of the client
    public final static String PREFS_FIRST_LAUNCH = "firstLaunch";
    // Number of modification before suggesting sync
    public final static String PREFS_PROMPT_CHANGES = "popupAfterNChanges";
    // Mode of operation of the client (auto-sync / reminder...)
    public final static String PREFS_UI_SYNC_ONCE_PER_DAY = "synconceperday";
    /**
     * These "new" key strings differ from PREFS_SRV_SYNC_DAYOFWEEK and PREFS_SRV_SYNC_DAYOFMONTH,
     * whose values PREFS_OLD_SYNC_DAYOFWEEK and PREFS_OLD_SYNC_DAYOFMONTH repeat. Within one
     * preference file equal strings address the same entry, so old and new values stay apart only
     * while the strings differ.
     */
    public final static String PREFS_SYNC_DAYOFWEEK = "autonewsyncdayofweek";
    public final static String PREFS_SYNC_DAYOFMONTH = "autonewsyncdayofmonth";

    // Active dbs
    public final static String PREFS_DBS_SELECTION = "dbsselection";
    public final static String PREFS_DBS_AT_CHANGES = "dbsatchanges";
    // Last sync date in the Ui
    public final static String PREFS_LAST_SYNC = "preflastsync";
    // Last sync action
    public static final String PREFS_SYNC_LAST = "synclastaction";

    // the sync has been interrupted
    public static final String PREFS_SYNC_INTERRUPTED = "syncinterrupted";
    // Active dbs
    public final static String PREFS_DBS_SELECTION_AUTOSYNC = "dbsselectionautosync";
    public final static String PREFS_DBS_SELECTION_RESTORE = "dbsselectionrestore";
    // Tumb refresh remembrance
    public final static String PREFS_LAST_TUMB_REFRESH = "lastthumbrefresh";
    // Accounts refresh remembrance
    public final static String PREFS_LAST_REFRESH_ACCOUNTS = "lastrefreshaccount";
    // Engine core db name
    public final static String PREFS_COREDB_NAME = "coredb";
    public final static String PREFS_NEW_VERSION = "newversion";
    public static final String PREFS_ROAMING = "roaming";

    // Settings Backup
    public static final String PREFS_BACKUP_MODE = "backupmode";

    // Settings of Schedule
    public static final String PREFS_SCHEDULE_TIME = "scheduletime";
    public static final String PREFS_SCHEDULE_HOUR = "schedulehour";
    public static final String PREFS_SCHEDULE_MIN = "scheduleminute";

    // Interrupted by who ?
    // No one
    public static final int PREFS_INTERRUPT_NONE = 0;
    // The user decided to relaunch sync
    public static final int PREFS_INTERRUPT_SYNC = 1;

    // SRV settings NAME
    public static String PREFS_SRV_NAME = "SRVSettings";
    // SRV settings
    public final static String PREFS_SRV_APP_STATUS = "AppStatus";

    /**
     * Not final, like PREFS_UI_NAME, PREFS_SRV_NAME and PREFS_NAME: a reassignment changes which
     * key or file every later call passing it reads or writes.
     */
    public static String PREFS_SRV_SIM_NUMBER = "SimNumber";

    /**
     * Same string as PREFS_PROMPT_CHANGES. The two hold separate values only when written to
     * different preference files, such as PREFS_UI_NAME and PREFS_SRV_NAME.
     */
    public static final String PREFS_SRV_PROMPT_CHANGES = "popupAfterNChanges";

    public static final String PREFS_SRV_READ_APPSTATUS = "ReadAppStatus";

    // Auto-sync parameters
    public static final String PREFS_AUTO_SYNC = "AutoSync";

    public static final String PREFS_SRV_LAST_SYNCRETRY_DATE = "lastautosyncdate";

    public static final String PREFS_SRV_SYNC_DAYOFWEEK = "autosyncdayofweek";

    public static final String PREFS_SRV_SYNC_DAYOFMONTH = "autosyncdayofmonth";

    public static final String PREFS_SRV_RETRY_COUNT = "retrycount";

    public static final String PREFS_SRV_RETRY_TIME = "retrytime";

    public static final String PREFS_SRV_RETRY_DBS = "retrydbs";

    public static final String PREFS_SRV_RETRY_MODES = "retrymodes";

    // Back-up
    public static final String PREFS_SRV_BACKUP_MODE = "backupmode";

    /**
     * Sunday-first numbering from 1 to 7, the same values as the java.util.Calendar day-of-week
     * constants.
     */
    public static final int PREFS_AUTOSYNC_DAY_SUNDAY = 1;
    public static final int PREFS_AUTOSYNC_DAY_MONDAY = 2;
    public static final int PREFS_AUTOSYNC_DAY_TUESDAY = 3;
    public static final int PREFS_AUTOSYNC_DAY_WEDNESDAY = 4;
    public static final int PREFS_AUTOSYNC_DAY_THURSDAY = 5;
    public static final int PREFS_AUTOSYNC_DAY_FRIDAY = 6;
    public static final int PREFS_AUTOSYNC_DAY_SATURDAY = 7;

    // Back-up
    public static final int PREFS_BACKUP_MODE_MANUAL = 1;
    /**
     * Backup modes start at 1, so 0 matches none of them.
     */
    public static final int PREFS_BACKUP_MODE_DAILY = 2;
    public static final int PREFS_BACKUP_MODE_WEEKLY = 3;
    public static final int PREFS_BACKUP_MODE_MONTHLY = 4;
    public static final int PREFS_BACKUP_MODE_AT_CHANGES = 5;

    public final static String PREFS_WIFI_DEACTIVATED = "wifideactivated";

    // Setting settings name
    public static String PREFS_NAME = "Settings";
    public static final String PREFS_NEVER_LAUNCHED = "neverlaunched";
    /**
     * The private keys below live in the PREFS_NAME file and are written by the dedicated helpers
     * at the end of this class.
     */
    private static final String SYNC_ROAMING = "SyncRoaming";
    private static final String ROAMING_POPUP_VALIDATED = "RoamingPopupValidated";
    private static final String ROAMING_POPUP_DONT_PROMPT = "RoamingPopupDontPrompt";
	private static final String SYNC_STATUS_ROAMING = "SyncStatusWhenRoaming";
	
	private static final String USE_DATACONNECT_WIFIOFF = "UseDataConnectWhenWifiOff";
	private static final String STOP_SYNC_BATTERY_LOW = "StopSyncWhenBatteryLow";

    // simcard values
    public static final int SIM_MCC_FR = 1;
    public static final int SIM_MCC_UK = 2;
    public static final int SIM_MCC_OTHER = 3;
    public static final int SIM_MCC_UNKNOWN = 0;
    
    private static final String SYNC_CONTACT_ROAMING = "SyncContactWhenRoaming";

    public static final String PARAM_LAST_PHOTO_SYNC = "photo";
    public static final String PARAM_LAST_VIDEO_SYNC = "video";

	// Old Versions Old version nb
	public final static String PREFS_OLD_VERSION_NB = "oldversionnumber";
	/**
	 * Same string as PREFS_OLD_VERSION_NB. Likewise PREFS_SRV_NEW_VERSION repeats
	 * PREFS_NEW_VERSION and PREFS_SRV_REMINDER repeats PREFS_REMINDER: only the file name passed
	 * in keeps their values apart.
	 */
	public final static String PREFS_SRV_OLD_VERSION_NB = "oldversionnumber";
	public final static String PREFS_OLD_SYNC_DAYOFWEEK = "autosyncdayofweek";
	public final static String PREFS_OLD_SYNC_DAYOFMONTH = "autosyncdayofmonth";
	public final static String PREFS_SIM_MCC = "simmcc";
	public static final String PREFS_SIM_SWAP = "SimSwap";
	

    // No new version available
    public static final int PREFS_NEW_VERSION_NONE = 0;
    // A new version is availanle
    public static final int PREFS_NEW_VERSION_AVAILABLE = 1;
    // A new version and the current one should not be used
    public static final int PREFS_NEW_VERSION_CRITICAL = 2;
    public static final String PREFS_SRV_NEW_VERSION = "newversion";

	public static final int FREQUENCY_NONE = 0;
	public static final int FREQUENCY_ONCE_PER_DAY = 1;

	// stimulation values
	public static final int PREFS_STIMULATION_NONE = 0; // valeur par défaut
	public static final int PREFS_STIMULATION_NEVER_USED = 1; // Stimulation d'un utilisateur fraichement installé
	public static final int PREFS_STIMULATION_NON_USAGE = 2; // Stimulér un utilisateur qui n'utilise jamais le service
	public static final int PREFS_STIMULATION_USER_INACTIVITY = 3; // Stimuler un utilisateur inactif depuis x temps
	
    public static final String PREFS_LAST_ALARM_TIME = "lastalarmtime";

    public static final String PREFS_LAST_SMS_SYNC_FAILED = "lastsmssyncfailed";
    
    // server renew token
    public static final String PREFS_RENEW_TOKEN = "renewtoken";

    public static final String PREFS_REMINDER = "reminder";
    
    public static final String PREFS_SRV_REMINDER = "reminder";

	// Who interrupted the sync
	public static final String PREFS_INTERRUPTED_BY = "syncinterruptedby";
	public static final int PREFS_INTERRUPTED_BY_NO_ONE = 0;
	public static final int PREFS_INTERRUPTED_BY_USER = 1;
	public static final int PREFS_INTERRUPTED_BY_ENGINE = 2;
    public static final String PREFS_REMIND_LATER_TIME = "remindlatertime";

    /**
     * get Boolean value from specific preference name
     *
     * @param context the current context
     * @param preferenceName the name of the name (like PREF_UI_Name)
     * @param key the key of the preference to get.
     * @param defValue
     * @return the boolean associated with the key
     */
    public synchronized static boolean getBoolean(final Context context,
            final String preferenceName, final String key,
            final boolean defValue) {

        SharedPreferences settings;

        // Synchronized on the class, so the typed get and set helpers never interleave with each
        // other; the roaming, data and battery helpers further down are not synchronized.
        // MODE_PRIVATE keeps the file readable only by this application. A null context throws
        // here.
        settings = context.getSharedPreferences(preferenceName,
                Context.MODE_PRIVATE);
        // defValue is returned only when the key is absent. A value stored under the same key with
        // another type throws ClassCastException instead of being converted.
        return settings.getBoolean(key, defValue);
    }

    /**
     * get Int value from specific preference name
     *
     * @param context the current context
     * @param preferenceName the name of the name (like PREF_UI_Name)
     * @param key the key of the preference to get.
     * @param defValue
     * @return the int associated with the key
     */
    public synchronized static int getInt(final Context context,
            final String preferenceName, final String key, final int defValue) {

        SharedPreferences settings;

        settings = context.getSharedPreferences(preferenceName,
                Context.MODE_PRIVATE);
        // Same contract as getBoolean. A long written with setLong under this key throws
        // ClassCastException here rather than narrowing.
        return settings.getInt(key, defValue);
    }

    /**
     * get Long value from specific preference name
     *
     * @param context the current context
     * @param preferenceName the name of the name (like PREF_UI_Name)
     * @param key the key of the preference to get.
     * @param defValue
     * @return the long associated with the key
     */
    public synchronized static long getLong(final Context context,
            final String preferenceName, final String key, final long defValue) {

        SharedPreferences settings;

        settings = context.getSharedPreferences(preferenceName,
                Context.MODE_PRIVATE);
        // A value written with setInt under this key throws ClassCastException here rather than
        // widening.
        return settings.getLong(key, defValue);
    }

    /**
     * get String value from specific preference name
     *
     * @param context the current context
     * @param preferenceName the name of the name (like PREF_UI_Name)
     * @param key the key of the preference to get.
     * @param defValue
     * @return the String associated with the key
     */
    public synchronized static String getString(final Context context,
            final String preferenceName, final String key,
            final String defValue) {
        SharedPreferences settings;

        settings = context.getSharedPreferences(preferenceName,
                Context.MODE_PRIVATE);
        // With a null default, an absent key returns null.
        return settings.getString(key, defValue);
    }

    /**
     * set boolean value into specific preference name
     * @param context the current context
     * @param preferenceName the name of the name (like PREF_UI_Name)
     * @param key the key of the preference to get.
     * @param value
     */
    public synchronized static void setBoolean(final Context context,
            final String preferenceName, final String key, final boolean value) {

        SharedPreferences settings;
        Editor editor;

        // Each call opens the file and commits a single key. Keys that must change together belong
        // in one editor and one commit, as in setSyncWhileRoaming.
        settings = context.getSharedPreferences(preferenceName,
                Context.MODE_PRIVATE);

        editor = settings.edit();
        editor.putBoolean(key, value);
        // commit() writes synchronously, so the value is stored on disk by the time this method
        // returns.
        editor.commit();
    }

    /**
     * set int value into specific preference name
     * @param context the current context
     * @param preferenceName the name of the name (like PREF_UI_Name)
     * @param key the key of the preference to get.
     * @param value
     */
    public synchronized static void setInt(final Context context,
            final String preferenceName, final String key, final int value) {

        SharedPreferences settings;
        Editor editor;

        settings = context.getSharedPreferences(preferenceName,
                Context.MODE_PRIVATE);

        editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * set long value into specific preference name
     * @param context the current context
     * @param preferenceName the name of the name (like PREF_UI_Name)
     * @param key the key of the preference to get.
     * @param value
     */
    public synchronized static void setLong(final Context context,
            final String preferenceName, final String key, final long value) {

        SharedPreferences settings;
        Editor editor;

        settings = context.getSharedPreferences(preferenceName,
                Context.MODE_PRIVATE);

        editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * set string value into specific preference name
     * @param context the current context
     * @param preferenceName the name of the name (like PREF_UI_Name)
     * @param key the key of the preference to get.
     * @param value
     */
    public synchronized static void setString(final Context context,
            final String preferenceName, final String key, final String value) {

        SharedPreferences settings;
        Editor editor;

        settings = context.getSharedPreferences(preferenceName,
                Context.MODE_PRIVATE);

        editor = settings.edit();
        editor.putString(key, value);
        // A null value removes the key, as defined by SharedPreferences.Editor.putString.
        editor.commit();
    }

    /**
     * clear specific SharedPreference
     * @param context the current context
     * @param preferenceName the name of the name (like PREF_UI_Name)
     */
    public static void clear(final Context context, final String preferenceName) {
        // Unlike the synchronized setters, a null context is ignored here. clear() removes every
        // key in the named file, not only the ones declared above.
        if (context == null) {
            return;
        }

        SharedPreferences settings = context.getSharedPreferences(
                preferenceName, Context.MODE_PRIVATE);
        Editor editor;
        editor = settings.edit();
        editor.clear();
        editor.commit();
    }

    /**
     *
     * Decode the sync auto while roaming.
     *
     * @param context
     * @return the auto-sync while roaming.
     */
    public static boolean isSyncWhileRoaming(final Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // Reads the PREFS_NAME file; false when never set.
        return settings.getBoolean(SYNC_ROAMING, false);
    }

    /**
     *
     * Encode the sync auto while roaming and reset the roaming popup flags.
     *
     * @param syncRoaming the auto-sync while roaming.
     * @param context
     */
    public static void setSyncWhileRoaming(final Context context,
            final boolean syncRoaming) {
        // A null context makes this and every setter below a no-op, while the matching getters
        // throw on a null context.
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            Editor editor = settings.edit();
            editor.putBoolean(SYNC_ROAMING, syncRoaming);
            // Both popup flags are reset in the same commit, so after any change to this setting
            // isRoamingPopupValidated and isRoamingPopupDontPrompt read false until set again.
            editor.putBoolean(ROAMING_POPUP_VALIDATED, false);
            editor.putBoolean(ROAMING_POPUP_DONT_PROMPT, false);
            editor.commit();
        }
    }

    /**
     *
     * Get roaming policy (does the popup for roaming is already validated).
     *
     * @param context
     * @return the roaming popup policy.
     */
    public static boolean isRoamingPopupValidated(final Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        return settings.getBoolean(ROAMING_POPUP_VALIDATED, false);
    }

    /**
     *
     * Set if the popup for roaming has already been validated.
     *
     * @param roamingPopupValidated true if the roaming popup has been validated.
     * @param context
     */
    public static void setRoamingPopupValidated(final Context context,
            final boolean roamingPopupValidated) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            Editor editor = settings.edit();
            // Writes only the validated flag; the don't-prompt flag keeps its stored value.
            editor.putBoolean(ROAMING_POPUP_VALIDATED, roamingPopupValidated);
            editor.commit();
        }
    }
    
    /**
    *
    * Encode the use of data connection while wifi is off.
    *
    * @param dataConnect the use data performance while wifi off.
    * @param context
    */
   public static void setUseDataConnectWhenWifiOff(final Context context,
           final boolean dataConnect) {
       if (context != null) {
           SharedPreferences settings = context.getSharedPreferences(
                   PREFS_NAME, Context.MODE_PRIVATE);
           Editor editor = settings.edit();
           editor.putBoolean(USE_DATACONNECT_WIFIOFF, dataConnect);
           editor.commit();
       }
   }

   /**
   *
   * Decode the use data whilte wifi is disabled.
   *
   * @param context
   * @return boolean
   */
  public static boolean isUseDataConnectWhenWifiOff(final Context context) {
      SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
              Context.MODE_PRIVATE);
      // Defaults to true when never set, unlike the roaming sync and popup flags, which default to
      // false.
      return settings.getBoolean(USE_DATACONNECT_WIFIOFF, true);
  }
  
    
    
    /**
    *
    * Encode the sync state while roaming.
    *
    * @param statusRoaming the sync state while roaming.
    * @param context
    */
   public static void setSyncStatusWhenRoaming(final Context context,
           final boolean statusRoaming) {
       if (context != null) {
           SharedPreferences settings = context.getSharedPreferences(
                   PREFS_NAME, Context.MODE_PRIVATE);
           Editor editor = settings.edit();
           editor.putBoolean(SYNC_STATUS_ROAMING, statusRoaming);
           editor.commit();
       }
   }

   /**
   *
   * Decode the sync state while roaming.
   *
   * @param context
   * @return boolean
   */
  public static boolean isSyncStatusWhenRoaming(final Context context) {
      SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
              Context.MODE_PRIVATE);
      // Defaults to true when never set.
      return settings.getBoolean(SYNC_STATUS_ROAMING, true);
  }
  
  /**
   * 
   * Encode the Stop sync while battery low feature.
   * 
   * @param pStopSyncBattery stop sync when battery is close to low level.
   * @param context
   */
  public static void setStopSyncWhenBatteryLow(final Context context,
		  final boolean pStopSyncBattery) {
	  if (context != null) {
		  SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				  Context.MODE_PRIVATE);
		  Editor editor = settings.edit();
		  editor.putBoolean(STOP_SYNC_BATTERY_LOW, pStopSyncBattery);
		  editor.commit();
	  }
  }
  
  /**
   * 
   * Decode the Stop sync while battery low feature.
   * 
   * @param context
   * @return boolean
   */
  public static boolean isStopSyncWhenBatteryLow(final Context context) {
	  SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
			  Context.MODE_PRIVATE);
	  // Defaults to true when never set.
	  return settings.getBoolean(STOP_SYNC_BATTERY_LOW, true);
  }  
  
    /**
     *
     * Set if the popup for roaming should not be prompted anymore.
     *
     * @param roamingPopupDontPrompt true to not prompt the roaming popup.
     * @param context
     */
    public static void setRoamingPopupDontPrompt(final Context context,
            final boolean roamingPopupDontPrompt) {
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
            Editor editor = settings.edit();
            editor.putBoolean(ROAMING_POPUP_DONT_PROMPT, roamingPopupDontPrompt);
            editor.commit();
        }
    }

    /**
     *
     * Get if the popup for roaming should not be prompted anymore.
     *
     * @param context
     * @return the roaming popup "don't prompt" flag.
     */
    public static boolean isRoamingPopupDontPrompt(final Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        // Defaults to false; setSyncWhileRoaming also writes it back to false.
        return settings.getBoolean(ROAMING_POPUP_DONT_PROMPT, false);
    }

}
