package com.dalvato.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Static accessors for boolean settings kept in the "Preferences" SharedPreferences file, mode 0
 * (private). Getters dereference the context without a check; setters silently do nothing when it
 * is null.
 */
public class PreferencesManager {

    /**
     * Renaming a key orphans the value already stored, and its getter falls back to the default.
     */
    private final static String PREFS_NAME = "Preferences";
    
    private final static String SYNC_ROAMING = "SyncRoaming";
    
    private final static String ROAMING_POPUP_VALIDATED ="RoamingPopupValidated";
    
    private final static String SYNC_STATUS_ROAMING = "SyncStatusWhenRoaming";
    
    private final static String USE_DATACONNECT_WIFIOFF = "UseDataConnectWhenWifiOff";
    
    private final static String STOP_SYNC_BATTERY_LOW = "StopSyncWhenBatteryLow";
    
    private final static String ROAMING_POPUP_DONT_PROMPT = "RoamingPopupDontPrompt";
     
    private final static String SYNC_CONTACT_ROAMING = "SyncContactWhenRoaming";
    
    /**
     * create the PreferencesManager
     */
    public static void initPreferences(Context a_Context) {
        if (a_Context != null) {
            new PreferencesManager();
        }
    }
    
    /**
     * Is the sync should work even during roaming
     * @param a_Context is the context of the calling activity
     * @return true if sync must work in roaming
     */
    static public boolean isSyncWhileRoaming(Context a_Context) {
        // Defaults differ per key. Roaming sync and both roaming popup flags default to false;
        // data connection with wifi off, status sync in roaming and stop on low battery default to
        // true.
        SharedPreferences prefs = a_Context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getBoolean(SYNC_ROAMING, false);
    }
    
    /**
     * set param if sync is needed even during roaming; also resets the roaming popup flags
     * @param a_Context is the context of the calling activity
     * @param a_SyncRoaming is true when sync must work in roaming
     */
    static public void setSyncWhileRoaming(Context a_Context, boolean a_SyncRoaming) {
        if (a_Context != null) {
            SharedPreferences sp = a_Context.getSharedPreferences(PREFS_NAME, 0);
            Editor se = sp.edit();
            se.putBoolean(SYNC_ROAMING, a_SyncRoaming);
            // Changing the roaming choice also clears both popup flags. Afterwards
            // isRoamingPopupValidated and isRoamingPopupDontPrompt both return false until set
            // again.
            se.putBoolean(ROAMING_POPUP_VALIDATED, false);
            se.putBoolean(ROAMING_POPUP_DONT_PROMPT, false);
            // commit() writes synchronously on the calling thread; its boolean result is not
            // checked.
            se.commit();  
        }
    }
    
    /**
     * Is the popup has been validated during the session
     * @param a_Context is the context of the calling activity
     * @return true if the roaming popup has been validated
     */
    static public boolean isRoamingPopupValidated(Context a_Context) {
        SharedPreferences prefs = a_Context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getBoolean(ROAMING_POPUP_VALIDATED, false);
    }
    
    /**
     * set param if popup validated during the roaming session
     * @param a_Context is the context of the calling activity
     * @param a_PopupValidated is true when the roaming popup has been validated
     */
    static public void setRoamingPopupValidated(Context a_Context, boolean a_PopupValidated) {
        if (a_Context != null) {
            SharedPreferences sp = a_Context.getSharedPreferences(PREFS_NAME, 0);
            Editor se = sp.edit();
            se.putBoolean(ROAMING_POPUP_VALIDATED, a_PopupValidated);
            se.commit();  
        }
    }
    
    /**
     * Is the sync should use data connection when no wifi enable
     * @param a_Context is the context of the calling activity
     * @return true if sync must use data connection when wifi is off
     */
    static public boolean isUseDataConnectWhenWifiOff(Context a_Context) {
        SharedPreferences prefs = a_Context.getSharedPreferences(PREFS_NAME, 0);
        // An absent key reads as true, so a data connection is used until the user turns it off.
        return prefs.getBoolean(USE_DATACONNECT_WIFIOFF, true);
    }
    
    /**
     * set param if sync should use data connection when no wifi enable
     * @param a_Context is the context of the calling activity
     * @param a_DataConnect is true when sync should use data connection
     */
    static public void setUseDataConnectWhenWifiOff(Context a_Context, boolean a_DataConnect) {
        if (a_Context != null) {
            SharedPreferences sp = a_Context.getSharedPreferences(PREFS_NAME, 0);
            Editor se = sp.edit();
            se.putBoolean(USE_DATACONNECT_WIFIOFF, a_DataConnect);
            se.commit();  
        }
    }
    
    /**
     * is sync status allowed when roaming
     * @param a_Context is the context of the calling activity
     * @return true if status sync must work in roaming
     */
    static public boolean isSyncStatusWhenRoaming(Context a_Context) {
        SharedPreferences prefs = a_Context.getSharedPreferences(PREFS_NAME, 0);
        // An absent key reads as true.
        return prefs.getBoolean(SYNC_STATUS_ROAMING, true);
    }
    
    /**
     * set param to sync status even during roaming
     * @param a_Context is the context of the calling activity
     * @param a_StatusRoaming is true when user allowed sync status when roaming 
     */
    static public void setSyncStatusWhenRoaming(Context a_Context, boolean a_StatusRoaming) {
        if (a_Context != null) {
            SharedPreferences sp = a_Context.getSharedPreferences(PREFS_NAME, 0);
            Editor se = sp.edit();
            se.putBoolean(SYNC_STATUS_ROAMING, a_StatusRoaming);
            se.commit();  
        }
    }
    
    /**
     * is sync stopped when battery is low
     * @param a_Context is the context of the calling activity
     * @return true if sync must stop when battery low
     */
    static public boolean isStopSyncWhenBatteryLow(Context a_Context) {
        SharedPreferences prefs = a_Context.getSharedPreferences(PREFS_NAME, 0);
        // An absent key reads as true.
        return prefs.getBoolean(STOP_SYNC_BATTERY_LOW, true);
    }
    
    /**
     * set param to stop sync when battery goes low
     * @param a_Context is the context of the calling activity
     * @param a_StopSyncBattery is true when sync must stop when battery is low 
     */
    static public void setStopSyncWhenBatteryLow(Context a_Context, boolean a_StopSyncBattery) {
        if (a_Context != null) {
            SharedPreferences sp = a_Context.getSharedPreferences(PREFS_NAME, 0);
            Editor se = sp.edit();
            se.putBoolean(STOP_SYNC_BATTERY_LOW, a_StopSyncBattery);
            se.commit();  
        }
    }
    
    /**
     * Is the roaming popup invalidated (not to be displaied)
     * @param a_Context is the context of the calling activity
     * @return true if the roaming popup must not be displayed
     */
    static public boolean isRoamingPopupDontPrompt(Context a_Context) {
        SharedPreferences prefs = a_Context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getBoolean(ROAMING_POPUP_DONT_PROMPT, false);
    }
    
    /**
     * set param if the roaming popup must not be displayed
     * @param a_Context is the context of the calling activity
     * @param a_RoamingPopupDontPrompt is true when the roaming popup must not be displayed
     */
    static public void setRoamingPopupDontPrompt(Context a_Context, boolean a_RoamingPopupDontPrompt) {
        if (a_Context != null) {
            SharedPreferences sp = a_Context.getSharedPreferences(PREFS_NAME, 0);
            Editor se = sp.edit();
            se.putBoolean(ROAMING_POPUP_DONT_PROMPT, a_RoamingPopupDontPrompt);
            se.commit();  
        }
    }
}
