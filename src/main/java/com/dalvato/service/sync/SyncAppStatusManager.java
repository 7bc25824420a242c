/*
 * Decides which application mode to start by asking a status server for an integer code, then
 * tells the first-use flow what to do through LAUNCH_MODE broadcasts. Callers send one of four
 * actions through the static helpers. The registered receiver hands each one to a new thread, so
 * network and lock work never run inside onReceive. getAppStatus and reset share the fields
 * _appStatus and _readAppStatus, which mirror the "AppStatus" and "ReadAppStatus" preferences, and
 * take mCheckLock around them. The inner BAppStatus performs the HTTP request with up to three
 * tries, and readAppStatus decides whether the result is saved and whether later checks may skip
 * the server.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferencesManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Manage app status retrieval in a separate thread.
 * Status information is the App Mode to start
 */
public class SyncAppStatusManager extends BAbstractServiceComponent {
    /**
     * Interface of a AppStatus
     */
    public interface AppStatusState {
        int getStatus();
    }

    /**
     * Action that starts a status check on a worker thread; the result is turned into a
     * LAUNCH_MODE broadcast by the switch in the receiver.
     */
    public static final String ACTION_GET_APP_STATUS = "com.dalvato.syncappstatusmanager.phonebook.actiongetappstatus";
    /**
     * Action that clears the saved status and marks the status as needing to be read from the
     * server again, without starting a check.
     */
    public static final String ACTION_RESET = "com.dalvato.syncappstatusmanager.phonebook.actionappstatusreset";
    /**
     * Action that resets and then re-broadcasts ACTION_GET_APP_STATUS, so the check that follows
     * runs against the cleared state.
     */
    public static final String ACTION_RESET_AND_GET_APP_STATUS = "com.dalvato.syncupappstatusmanager.phonebook.actionresetandgetappstatus";
    /**
     * Action that stores the blacklisted status locally without asking the server.
     */
    public static final String ACTION_SET_BLACKLISTED_STATUS = "com.dalvato.syncappstatusmanager.phonebook.actionsetblacklistedstatus";

    /**
     * Shares the value 0 with APP_STATUS_DEFAULT_VALUE, so a freshly reset or never-saved status
     * is handled by the same switch branch as a server reply of 0.
     */
    public static final int APP_STATUS_ERROR = 0;
    // Init value of AppStatus saved in Preferences
    public static final int APP_STATUS_DEFAULT_VALUE = 0;
    // When a request on AppStatus is in progress
    public static final int APP_STATUS_CHECKING = -1;
    /**
     * Returned by BAppStatus when its abort flag is set; the receiver sends no broadcast for it.
     */
    public static final int APP_STATUS_UNKNOWN = -2;

    /**
     * Server code that makes the receiver ask for contact deletion, SIM import and a sync.
     */
    public static final int APP_STATUS_NOT_FOUND = 1;
    /**
     * Server code that makes the receiver send the blacklisted settings: auto-sync off, SIM import
     * on, contacts kept.
     */
    public static final int APP_STATUS_BLACKLISTED = 2;

    private static final String TAG = "SyncAppStatusManager - ";
    public static final String NAME = "SyncAppStatusManager";
    public static final String SYNC_APP_STATUS_SHARE_OBJECT = "SyncAppStatusShareObject";

    /**
     * Shared object taken from the service share map in onCreate, keyed "SyncShareObject"; it
     * supplies notifications, account checks, the client id and the wifi token.
     */
    private SyncManager.SyncShareObject mSyncManager;

    private Context mContext = null;
    /**
     * True between registerContentObserver and onDestroy, so the receiver is unregistered at most
     * once.
     */
    private boolean mRegistered = false;
    /**
     * In-memory copy of the "ReadAppStatus" preference; when false, a check returns the saved
     * _appStatus without contacting the server. readAppStatus reloads it from preferences before
     * every check.
     */
    private boolean _readAppStatus = true;
    /**
     * Non-null only while a server request is running; getAppStatus and readAppStatus both treat a
     * non-null value as a check already in progress.
     */
    private BAppStatus _getAppStatus;
    // Held while the status is checked or reset
    private final ReentrantLock mCheckLock = new ReentrantLock();
    /**
     * Last known status, persisted as "AppStatus"; replaced only by a server value of 0 or more
     * that differs from it.
     */
    private int _appStatus;
    /**
     * Set by readAppStatus when the server value differs from the stored one; the APP_STATUS_ERROR
     * branch uses it as the launchsync extra.
     */
    private boolean _newAppStatus = false;
    // Defines if a sync is launched on the app status result
    private boolean mbLaunchSyncOnAppStatusResult = true;
    /**
     * When true (the default), isAppStatusEnable always allows the check; only the value "false"
     * in the configuration lets the first-use wifi rule apply.
     */
    private boolean mbEnableFirstUseAppStatusOverWifi = true;

    // Defines the app status server Url
    private String mAppStatusServerUrl = null;

    // Defines by default the app status server Url in wifi
    private String mAppStatusServerUrlWifi = null;
    /**
     * When true, the renew-token and token-expired branches skip the notification and the activity
     * but still send LAUNCH_MODE.
     */
    private boolean mbModeSilent = false;

    // status value
    public static final int APP_STATUS_NAB = 3;
    public static final int APP_STATUS_PIM = 4;
    /**
     * Codes 50 and above fall outside the 1 to 12 range that readAppStatus accepts for clearing
     * ReadAppStatus, so the server is asked again on the next check.
     */
    public static final int APP_STATUS_BASIC = 50;
    public static final int APP_STATUS_MOBILE = 51;
    public static final int APP_STATUS_ROAMING = 100;
    public static final int APP_STATUS_RENEW_TOKEN = 101;
    /**
     * Has the same value as APP_STATUS_RENEW_TOKEN, so the receiver's switch handles a 101 reply
     * only as a renew-token case.
     */
    public static final int BAD_APP_STATUS = 101;
    public static final int APP_STATUS_TOKEN_EXPIRED = 102;

    /**
     * Runs on the thread the Context delivers broadcasts on, which for a receiver registered
     * without a handler is the main thread. For that reason each branch that touches the network
     * or the lock starts its own thread.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context a_Context, final Intent a_Intent) {
            if (AppConfig.DEBUG == true) {
                Log.v("PHONEBOOK", TAG + "onReceive - action " + a_Intent.getAction());
            }

            // Actions are compared ignoring case for the first three and exactly for the blacklist
            // action, because each branch uses its own comparison.
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_GET_APP_STATUS) == true) {
                // check is started on first Use and wifi connected
                if (isAppStatusEnable(a_Context) == false) {
                    if (AppConfig.DEBUG == true) {
                        Log.v("PHONEBOOK", TAG + "onReceive - ACTION_GET_APP_STATUS - AppStatus not enabled in wifi during firstuse!");
                    }
                } else {
                    // create a thread to get app status
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            Intent i;
                            // Calls the private instance getAppStatus, not the static broadcast
                            // helper, so the check runs on this worker thread.
                            int appStatus = SyncAppStatusManager.this.getAppStatus();
                            switch (appStatus) {
                            // Nothing is broadcast while another check or a reset holds the lock,
                            // after an abort, or after all three server tries fail; a later
                            // ACTION_GET_APP_STATUS must retry.
                            case SyncAppStatusManager.APP_STATUS_CHECKING:
                            case SyncAppStatusManager.APP_STATUS_UNKNOWN:
                                break;
                            // A status of 0 keeps the caller's deletecontacts extra. A sync is
                            // requested only when launching on the result is enabled and the value
                            // differs from the one saved before; for example, stored 3 then server
                            // 0 gives launchsync true.
                            case SyncAppStatusManager.APP_STATUS_ERROR:
                                i = new Intent("com.dalvato.SyncFirstUseManager.phonebook.LAUNCH_MODE");
                                i.putExtra("deletecontacts", a_Intent.getBooleanExtra("deletecontacts", false));
                                if (SyncAppStatusManager.this.mbLaunchSyncOnAppStatusResult == true) {
                                    i.putExtra("launchsync", _newAppStatus);
                                } else {
                                    i.putExtra("launchsync", false);
                                }
                                SyncAppStatusManager.this.mContext.sendBroadcast(i);
                                break;
                            case SyncAppStatusManager.APP_STATUS_NOT_FOUND:
                                i = new Intent("com.dalvato.SyncFirstUseManager.phonebook.LAUNCH_MODE");
                                i.putExtra("deletecontacts", true);
                                i.putExtra("simimport", true);
                                i.putExtra("launchsync", true);
                                SyncAppStatusManager.this.mContext.sendBroadcast(i);
                                break;
                            case SyncAppStatusManager.APP_STATUS_BLACKLISTED:
                                SyncAppStatusManager.this.setBlacklistedStatusSettings();
                                break;
                            // Asks the user to act through the wifi settings screen unless silent
                            // mode is on. LAUNCH_MODE is still sent, with no deletion and no sync.
                            case SyncAppStatusManager.APP_STATUS_RENEW_TOKEN: {
                                if (!SyncAppStatusManager.this.mbModeSilent) {
                                    SyncAppStatusManager.this.showNotification(SyncAppStatusManager.this.mContext.getString(R.string.sync_renew_token), new Intent(
                                            "android.settings.WIFI_SETTINGS"));
                                }
                                i = new Intent("com.dalvato.SyncFirstUseManager.phonebook.LAUNCH_MODE");
                                i.putExtra("deletecontacts", false);
                                i.putExtra("launchsync", false);
                                SyncAppStatusManager.this.mContext.sendBroadcast(i);
                            }
                                break;
                            case SyncAppStatusManager.APP_STATUS_TOKEN_EXPIRED: {

                                // The activity is started from a non-activity context, so
                                // FLAG_ACTIVITY_NEW_TASK is needed for startActivity.
                                if (!SyncAppStatusManager.this.mbModeSilent) {
                                    Intent intent = new Intent("com.dalvato.sync.client.phonebook.VIEW_MESSAGE_TOKEN_EXPIRED");
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    SyncAppStatusManager.this.mContext.startActivity(intent);
                                }

                                i = new Intent("com.dalvato.SyncFirstUseManager.phonebook.LAUNCH_MODE");
                                i.putExtra("deletecontacts", false);
                                i.putExtra("launchsync", false);
                                SyncAppStatusManager.this.mContext.sendBroadcast(i);

                            }
                                break;
                            // Every other code, including the mode values 3, 4, 50, 51 and 100,
                            // keeps contacts and launches a sync according to the configuration
                            // only, whether the status changed or not.
                            default:
                                if (AppConfig.DEBUG == true) {
                                    Log.e("PHONEBOOK", TAG + "onReceive - AppStatus = " + appStatus);
                                }

                                i = new Intent("com.dalvato.SyncFirstUseManager.phonebook.LAUNCH_MODE");
                                i.putExtra("deletecontacts", false);
                                i.putExtra("launchsync", SyncAppStatusManager.this.mbLaunchSyncOnAppStatusResult);
                                SyncAppStatusManager.this.mContext.sendBroadcast(i);
                            }
                        }
                    };
                    t.start();
                }
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESET_AND_GET_APP_STATUS) == true) {
                // check is started on first Use and wifi connected
                if (isAppStatusEnable(a_Context) == false) {
                    if (AppConfig.DEBUG == true) {
                        Log.v("PHONEBOOK", TAG + "onReceive - ACTION_RESET_AND_GET_APP_STATUS - AppStatus not enabled in wifi during firstuse!");
                    }
                } else {
                    // create a thread to reset and get app status
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            // reset blocks on mCheckLock, so the follow-up broadcast is sent only
                            // after the cleared values and preferences are written.
                            SyncAppStatusManager.this.reset();
                            SyncAppStatusManager.this.mContext.sendBroadcast(new Intent(ACTION_GET_APP_STATUS));
                        }
                    };
                    t.start();
                }
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESET)) {
                // A plain reset is not gated by isAppStatusEnable; it always runs.
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        SyncAppStatusManager.this.reset();
                    }
                };
                t.start();
            } else if (a_Intent.getAction().equals(ACTION_SET_BLACKLISTED_STATUS) == true) {

                // Runs on the receiver thread without mCheckLock. Setting _readAppStatus true
                // makes the next check go back to the server instead of trusting the stored
                // blacklisted value.
                SyncAppStatusManager.this._appStatus = APP_STATUS_BLACKLISTED;
                SyncAppStatusManager.this._readAppStatus = true;

                PreferencesManager.setBoolean(SyncAppStatusManager.this.mContext, PreferencesManager.PREFS_SRV_NAME, "ReadAppStatus",
                        SyncAppStatusManager.this._readAppStatus);

                PreferencesManager.setInt(SyncAppStatusManager.this.mContext, PreferencesManager.PREFS_SRV_NAME, "AppStatus", SyncAppStatusManager.this._appStatus);
                // preference firstLaunch
                PreferencesManager.setBoolean(SyncAppStatusManager.this.mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);
                SyncAppStatusManager.this.setBlacklistedStatusSettings();
            }
        }
    };

    /**
     * Loads the persisted status and the configuration, makes sure the server settings record
     * exists, then registers the receiver. The URLs must be read before checkServerInfo because it
     * copies them into that record.
     */
    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams, Map shareObjects) {

        mContext = serviceManager.getContext();
        //read the app status from preferences
        _readAppStatus = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_SRV_NAME, "ReadAppStatus", true);
        _appStatus = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_SRV_NAME, "AppStatus", SyncAppStatusManager.APP_STATUS_DEFAULT_VALUE);
        // get the sync Manager object to send notifications
        this.mSyncManager = (SyncManager.SyncShareObject) shareObjects.get("SyncShareObject");
        // get the app status service url
        mAppStatusServerUrl = configParams.get("AppStatusServerUrl");
        if ((mAppStatusServerUrl != null) && (AppConfig.DEBUG == true)) {
            Log.d("PHONEBOOK", TAG + "mAppStatusServerUrl " + mAppStatusServerUrl);
        }

        mAppStatusServerUrlWifi = configParams.get("AppStatusServerUrlWifi");
        if ((mAppStatusServerUrlWifi != null) && (AppConfig.DEBUG == true)) {
            Log.d("PHONEBOOK", TAG + "mAppStatusServerUrlWifi " + mAppStatusServerUrlWifi);
        }

        String strModeSilent = configParams.get("ModeSilent");
        if (strModeSilent != null) {
            // Boolean.parseBoolean gives true only for "true" in any case; any other present value
            // turns silent mode off.
            this.mbModeSilent = Boolean.parseBoolean(strModeSilent);
        }

        this.checkServerInfo();

        final String tmp = configParams.get("LaunchSyncOnAppStatusResult");
        if (AppConfig.DEBUG == true) {
            Log.v("PHONEBOOK", TAG + "onCreate - LaunchSyncOnAppStatusResult = " + tmp + " in ServiceFactory.xml");
        }
        // Only a case-insensitive "false" disables launching; a missing key or a value such as
        // "no" leaves it true.
        if ((tmp != null) && (tmp.equalsIgnoreCase("false") == true)) {
            this.mbLaunchSyncOnAppStatusResult = false;
        } else {
            this.mbLaunchSyncOnAppStatusResult = true;
        }
        if (AppConfig.DEBUG == true) {
            Log.v("PHONEBOOK", TAG + "onCreate => mbLaunchSyncOnAppStatusResult = " + this.mbLaunchSyncOnAppStatusResult);
        }

        final String tmpOverWifi = configParams.get("EnableFirstUseAppStatusOverWifi");
        if (AppConfig.DEBUG == true) {
            Log.v("PHONEBOOK", TAG + "onCreate - EnableFirstUseAppStatusOverWifi = " + tmpOverWifi + " in ServiceFactory.xml");
        }
        if ((tmpOverWifi != null) && (tmpOverWifi.equalsIgnoreCase("false") == true)) {
            this.mbEnableFirstUseAppStatusOverWifi = false;
        } else {
            this.mbEnableFirstUseAppStatusOverWifi = true;
        }
        if (AppConfig.DEBUG == true) {
            Log.v("PHONEBOOK", TAG + "onCreate => mbEnableFirstUseAppStatusOverWifi = " + this.mbEnableFirstUseAppStatusOverWifi);
        }

        // Registered last, so no action can reach the receiver before the fields above are set.
        registerContentObserver();
    }

    @Override
    public void onDestroy() {
        // Guards against unregistering a receiver that was never registered, which
        // Context.unregisterReceiver would reject with an exception.
        if (mRegistered) {
            // unRegister receiver
            unregisterContentObserver();
            mRegistered = false;
        }
    }

    @Override
    public void onStart(Object intent) {

    }

    @Override
    public Object onBind(Object intent) {
        return null;
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    @Override
    public ShareObject getShareObject() {
        // Returns no share object, so other components cannot reach this manager through the share
        // map.
        return null;
    }

    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {

        return null;
    }

    @Override
    public boolean isStarted() {
        // Always reports started, since all the work is driven by broadcasts after onCreate.
        return true;
    }

    /**
     * Register Receiver for SyncAppStatusService
     */
    private void registerContentObserver() {
        // Set the filter so we only receive the events
        IntentFilter filter = new IntentFilter(ACTION_GET_APP_STATUS);
        filter.addAction(ACTION_RESET_AND_GET_APP_STATUS);
        filter.addAction(ACTION_RESET);
        filter.addAction(ACTION_SET_BLACKLISTED_STATUS);
        // Registering with the Context means these actions are received only while this component
        // lives, that is, between onCreate and onDestroy.
        mContext.registerReceiver(mBroadcastReceiver, filter);
        mRegistered = true;
    }

    /**
     * UnRegister Receiver for SyncAppStatusService
     */
    private void unregisterContentObserver() {
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Check if is first use, to know that wizard is started.
     * 
     * @return true if is first use
     */
    private boolean isFirstUse() {
        // Defaults to true when the preference was never written, so a new install counts as first
        // use.
        boolean firstuse = PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);
        if (AppConfig.DEBUG == true) {
            Log.v("PHONEBOOK", TAG + "isFirstUse - firstuse = " + firstuse);
        }
        return firstuse;
    }

    /**
     * AppStatus is disabled only during first use over wifi, when not allowed
     * by the configuration.
     * 
     * @param a_Context
     * @return true if AppStatus is enable
     */
    private boolean isAppStatusEnable(final Context a_Context) {

        // Each early return opens the gate; false is reached only when all four hold: the config
        // flag is false, it is first use, first-use wifi is disabled in AppConfig, and the active
        // network is wifi.
        if (this.mbEnableFirstUseAppStatusOverWifi == true) {
            return true;
        }
        if (isFirstUse() == false) {
            return true;
        }
        if (AppConfig.FIRSTUSE_ENABLE_WIFI == true) {
            return true;
        }
        if (PhoneStateManager.isWifiNetWork(a_Context) == false) {
            return true;
        }
        return false;
    }

    /**
     * send NOTIFICATION SET BLACKLISTED STATUS
     */
    public static void setBlacklistedStatus(Context a_Context) {
        if (a_Context != null) {
            a_Context.sendBroadcast(new Intent(SyncAppStatusManager.ACTION_SET_BLACKLISTED_STATUS));
        }
    }

    /**
     * Sends the LAUNCH_MODE extras for a blacklisted device: auto-sync disabled, contacts kept,
     * SIM import requested. It is used both for a server reply and for the local blacklist action.
     */
    private void setBlacklistedStatusSettings() {
        // activate extras
        Intent i = new Intent("com.dalvato.SyncFirstUseManager.phonebook.LAUNCH_MODE");
        i.putExtra("disableautosync", true);
        i.putExtra("deletecontacts", false);
        i.putExtra("simimport", true);
        mContext.sendBroadcast(i);
    }

    /**
     * Send NOTIFICATION GET APPSTATUS
     * 
     * @param a_Context
     */
    public static void getAppStatus(final Context a_Context) {
        if (a_Context != null) {
            a_Context.sendBroadcast(new Intent(SyncAppStatusManager.ACTION_GET_APP_STATUS));
        }
    }

    /**
     * Send NOTIFICATION GET APPSTATUS
     * 
     * @param a_Context
     * @param a_ForceReadAppStatus
     */
    public static void getAppStatus(final Context a_Context, final boolean a_ForceReadAppStatus) {
        PreferencesManager.setBoolean(a_Context, PreferencesManager.PREFS_SRV_NAME, "ReadAppStatus", a_ForceReadAppStatus);
        SyncAppStatusManager.getAppStatus(a_Context);
    }

    /**
     * Get App status with <br/>
     * <br/>
     * - set the flag _newAppStatus <br/>
     * - 0 in case of error <br/>
     * - A new AppStatus in case of success <br/>
     * 
     * @return -1 if checking <br/>
     *         markets values if success <br/>
     */
    private int getAppStatus() {
        int result;
        if (this._getAppStatus != null || this.mCheckLock.tryLock() == false) {
            result = APP_STATUS_CHECKING;
            if (AppConfig.DEBUG == true) {
                Log.v("PHONEBOOK", "SyncAppStatusService - already checking appStatus");
            }
        } else {
            try {
                result = this.readAppStatus();
            } finally {
                // Released in finally so that an exception from readAppStatus cannot leave later
                // checks and resets blocked.
                this.mCheckLock.unlock();
            }
        }
        return result;
    }

    /**
     * Check the status on the machine
     * 
     */
    private int readAppStatus() {
        int currentState = APP_STATUS_CHECKING;
        int newAppStatusVal = APP_STATUS_CHECKING;
        if (AppConfig.DEBUG == true) {
            Log.v("PHONEBOOK", TAG + "checkAppStatus");
        }
        if (this._getAppStatus != null) {
            if (AppConfig.DEBUG == true) {
                Log.v("PHONEBOOK", TAG + "/checkAppStatus");
            }
        } else {
            this._readAppStatus = PreferencesManager.getBoolean(this.mContext, PreferencesManager.PREFS_SRV_NAME, "ReadAppStatus", true);
            this._newAppStatus = false;

            if (this._readAppStatus == true) {
                // Runs before the request so that the settings held by the shared sync object are
                // checked first.
                this.mSyncManager.checkAccountSettings();
                // Check the status on the machine
                this._getAppStatus = new BAppStatus(this.mContext);
                // Blocks this thread for up to three HTTP tries; _getAppStatus stays non-null for
                // that whole time.
                newAppStatusVal = this._getAppStatus.getAppStatus();
                // Check if is a Status valid and put readAppStatus to false
                if ((newAppStatusVal > APP_STATUS_ERROR) && (newAppStatusVal <= 12)) {
                    this._readAppStatus = false;
                    PreferencesManager.setBoolean(this.mContext, PreferencesManager.PREFS_SRV_NAME, "ReadAppStatus", this._readAppStatus);
                }

                // The value is saved only if it is 0 or more and differs from the stored one. For
                // example, stored 3 and reply 4 saves 4 and flags a change; a reply of -1 or -2
                // keeps 3 but is still returned to the caller.
                if ((newAppStatusVal > APP_STATUS_CHECKING) && (newAppStatusVal != this._appStatus)) {
                    this._appStatus = newAppStatusVal;
                    // the status has changed
                    this._newAppStatus = true;

                    PreferencesManager.setInt(this.mContext, PreferencesManager.PREFS_SRV_NAME, "AppStatus", this._appStatus);
                } else if (AppConfig.DEBUG == true) {
                    Log.v("PHONEBOOK", TAG + "appStatus = " + this._appStatus + " haven't changed");
                }
                // Cleared here and not in a finally block, so an exception thrown above would
                // leave it set.
                this._getAppStatus = null;
                if (AppConfig.DEBUG == true) {
                    Log.v("PHONEBOOK", TAG + "/checkAppStatus");
                }
                currentState = newAppStatusVal;
            } else {
                // Returns the value read from preferences at onCreate or set since then, without
                // any network traffic.
                currentState = this._appStatus;
            }
        }
        return currentState;
    }

    /**
     * Both notification helpers do nothing when no shared sync object was found.
     */
    public void hideNotification() {
        if (this.mSyncManager != null) {
            this.mSyncManager.hideUINotification();
        }
    }

    public void showNotification(String msg, Intent a_Intent) {
        if (this.mSyncManager != null) {
            this.mSyncManager.showUINotification(msg, a_Intent);
        }
    }

    /**
     * Send NOTIFICATION RESET STATUS
     * 
     * @param a_Context
     */
    public static void reset(final Context a_Context) {
        if (a_Context != null) {
            a_Context.sendBroadcast(new Intent(SyncAppStatusManager.ACTION_RESET));
        }
    }

    /**
     * Reset Status
     */
    private void reset() {
        if (AppConfig.DEBUG == true) {
            Log.v("PHONEBOOK", TAG + "resetStatus");
        }
        // Blocks until any running check finishes, because readAppStatus runs under the same lock.
        // A check that starts during the reset returns APP_STATUS_CHECKING.
        this.mCheckLock.lock();
        try {
            this._readAppStatus = true;
            this._appStatus = APP_STATUS_DEFAULT_VALUE;
            // The wifi token is cleared only when a wifi URL, or the mobile URL used as its
            // fallback, is configured.
            if (TextUtils.isEmpty(this.getSyncAppStatusServerUrlWifi()) == false) {
                clearWifiToken();
            }
            PreferencesManager.setBoolean(this.mContext, PreferencesManager.PREFS_SRV_NAME, "ReadAppStatus", this._readAppStatus);
            PreferencesManager.setInt(this.mContext, PreferencesManager.PREFS_SRV_NAME, "AppStatus", this._appStatus);

            // Restores first-launch state, so isAppStatusEnable applies its first-use rule again
            // and the first-use flow sees a fresh start.
            PreferencesManager.setBoolean(this.mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);

            SyncFirstUseManager.resetSimSwap(this.mContext);
        } finally {
            this.mCheckLock.unlock();
        }
    }

    /**
     * Returns the mobile-network URL from the configuration, or null if the key was absent.
     */
    protected String getSyncAppStatusServerUrl() {

        if ((this.mAppStatusServerUrl != null) && (AppConfig.DEBUG == true)) {
            Log.d("PHONEBOOK", TAG + "getSyncAppStatusServerUrl " + this.mAppStatusServerUrl);
        }

        return this.mAppStatusServerUrl;
    }

    protected String getSyncAppStatusServerUrlWifi() {
        String ret;

        // Falls back to the mobile URL when no wifi URL is configured. For example, with
        // AppStatusServerUrlWifi missing, wifi requests go to AppStatusServerUrl.
        if (TextUtils.isEmpty(mAppStatusServerUrlWifi)) {
            ret = mAppStatusServerUrl;
        } else {
            ret = mAppStatusServerUrlWifi;
        }
        if ((ret != null) && (AppConfig.DEBUG == true)) {
            Log.d("PHONEBOOK", TAG + "getSyncAppStatusServerUrlWifi " + mAppStatusServerUrlWifi);
        }
        return ret;
    }

    /**
     * Get the db server infos, if none create database entry
     * 
     * @return true.
     */
    protected boolean checkServerInfo() {
        SyncProvider.TSettingsServiceInfo settings;

        SyncProvider.TSettingsServiceInfo settingsServiceInfo = SyncProvider.TSettingsServiceInfo.getDefault(mContext);
        if (settingsServiceInfo == null) {
            settings = new SyncProvider.TSettingsServiceInfo(this.getSyncAppStatusServerUrl(), this.getSyncAppStatusServerUrlWifi());
            if (AppConfig.DEBUG == true) {
                Log.v("PHONEBOOK", TAG + "checkServerInfo - create settings");
            }
            settings.create(this.mContext);
        } else {
            settings = settingsServiceInfo;
            if ((settings.SyncAppStatusServerUrl == null) || (settings.SyncAppStatusServerUrl.length() == 0)) {
                settings.SyncAppStatusServerUrl = this.getSyncAppStatusServerUrl();
                settings.save(this.mContext);
            } else if ((settings.SyncAppStatusServerUrlWifi == null) || (settings.SyncAppStatusServerUrlWifi.length() == 0)) {
                settings.SyncAppStatusServerUrlWifi = this.getSyncAppStatusServerUrlWifi();
                settings.save(this.mContext);
            }
        }
        return true;
    }

    /**
     * Inner BAppStatus class.<br/>
     * This class request the server and wait the result.
     */
    public class BAppStatus {

        private static final String TAG = "BAppStatus - ";
        private Context _context;
        private boolean _abort;

        private HttpGet _get;

        public BAppStatus(final Context a_Context) {
            this._context = a_Context;
        }

        /**
         * Read the status of the Application
         * 
         * @return a status
         */
        public int getAppStatus() {
            return this.readAppStatus();
        }

        /**
         * Abort the request if necessary
         */
        public void abort() {
            this._abort = true;
            if (this._get != null) {
                if (AppConfig.DEBUG == true) {
                    Log.v("PHONEBOOK", TAG + "abort");
                }
                this._get.abort();
            }
        }

        /**
         * Check the status on the machine and server.
         * 
         * @return -1 on failure <br/>
         *         -2 if aborted <br/>
         *         markets values in case of success <br/>
         */
        private int readAppStatus() {
            int newAppStatusVal = APP_STATUS_CHECKING;
            int nbTry = 3;

            // Reads the URLs from the stored settings, not from the fields, so a URL saved earlier
            // takes precedence over the configuration.
            SyncAppStatusManager.this.checkServerInfo();

            // GET DEFAULT PARAMS
            SyncProvider.TSettingsServiceInfo settingsServiceInfo = SyncProvider.TSettingsServiceInfo.getDefault(this._context);
            // Without a stored mobile URL, the method returns -1 at once and shows no
            // notification.
            if ((settingsServiceInfo != null) && (!TextUtils.isEmpty(settingsServiceInfo.SyncAppStatusServerUrl))) {

                SyncAppStatusManager.this.showNotification(_context.getString(R.string.service_app_status_started), null);

                // try several times
                for (int i = 0; i < nbTry; ++i) {

                    if (_abort == true) {
                        if (AppConfig.DEBUG == true) {
                            Log.v("PHONEBOOK", TAG + "aborted");
                        }

                        // Each exit from this branch hides the notification shown before the loop.
                        SyncAppStatusManager.this.hideNotification();
                        return APP_STATUS_UNKNOWN;
                    }

                    if (AppConfig.DEBUG == true) {
                        Log.v("PHONEBOOK", TAG + "readAppStatus with url = " + settingsServiceInfo.SyncAppStatusServerUrl);
                    }

                    if (AppConfig.DEBUG == true) {
                        Log.v("PHONEBOOK", TAG + "readAppStatus with url wifi = " + settingsServiceInfo.SyncAppStatusServerUrlWifi);
                    }

                    // return the correct
                    newAppStatusVal = httpGetAppStatus(settingsServiceInfo);
                    if (newAppStatusVal != APP_STATUS_CHECKING) {
                        //remove the notification
                        SyncAppStatusManager.this.hideNotification();
                        return newAppStatusVal;
                    }
                }
                //remove the notification
                SyncAppStatusManager.this.hideNotification();
                return newAppStatusVal;
            } else {
                if (AppConfig.DEBUG == true) {
                    Log.e("PHONEBOOK", TAG + "readAppStatus with url NULL ");
                }
            }
            return newAppStatusVal;
        }

        /**
         * Returns -1 when no network is connected or an IOException escapes. Otherwise it returns
         * the value from the URL overload: the wifi URL and headers are used when the active
         * network is wifi, and the mobile URL in all other cases.
         */
        private int httpGetAppStatus(SyncProvider.TSettingsServiceInfo a_Settings) {
            int result = APP_STATUS_CHECKING;

            boolean bIsWifi = false;

            // check if network is connected
            if (PhoneStateManager.isNetworkConnected(SyncAppStatusManager.this.mContext)) {
                // check if wifi connected
                String strUrl = a_Settings.SyncAppStatusServerUrl;
                if (PhoneStateManager.isWifiNetWork(SyncAppStatusManager.this.mContext)) {
                    if (AppConfig.DEBUG == true) {
                        Log.d("PHONEBOOK", TAG + "httpGetAppStatus Wifi NetWork connected ");
                    }
                    strUrl = a_Settings.SyncAppStatusServerUrlWifi;
                    bIsWifi = true;
                } else if (AppConfig.DEBUG == true) {
                    Log.d("PHONEBOOK", TAG + "httpGetAppStatus 3G NetWork connected ");
                }

                try {
                    result = this.httpGetAppStatus(strUrl, bIsWifi);
                } catch (IOException e) {
                    if (AppConfig.DEBUG == true) {
                        Log.e("PHONEBOOK", TAG + "httpGetAppStatus IOException " + e.getMessage());
                    }
                    e.printStackTrace();
                }
            } else {
                if (AppConfig.DEBUG == true) {
                    Log.e("PHONEBOOK", TAG + "httpGetAppStatus NetWork not connected ");
                }
            }

            return result;
        }

        /**
         * Read the status on the server.
         * 
         * @return markets values in case of success<br/>
         *         -1 in case of exception<br/>
         */
        private int httpGetAppStatus(String a_Url, boolean a_isWifi) throws IOException {
            int result = SyncAppStatusManager.APP_STATUS_DEFAULT_VALUE;
            final HttpParams httpParams = new BasicHttpParams();

            if (AppConfig.DEBUG == true) {
                Log.d("PHONEBOOK", TAG + "httpGetAppStatus Url " + a_Url);
            }

            // The connection timeout uses a constant in milliseconds; the socket read timeout is
            // 15000 ms, set here and again on the request below.
            HttpConnectionParams.setConnectionTimeout(httpParams, 0x0000ea60);
            HttpConnectionParams.setSoTimeout(httpParams, 15000);

            final DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
            // Zero automatic retries, because BAppStatus.readAppStatus already loops up to three
            // times.
            httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
            try {
                this._get = new HttpGet(a_Url);
                this._get.setHeader("user-agent", SyncManager.getUserAgent("ServiceStatus"));

                // set headers if only Wifi
                if (a_isWifi == true) {
                    // set client id
                    String temp = SyncAppStatusManager.this.getClientID();
                    if (TextUtils.isEmpty(temp) == false) {
                        if (AppConfig.DEBUG == true) {
                            Log.d("PHONEBOOK", TAG + "httpGetAppStatus setHeader " + "x-vox-deviceid" + " " + temp);
                        }
                        this._get.setHeader("x-vox-deviceid", temp);
                    }

                    // set token value
                    temp = SyncAppStatusManager.this.getWifiTokenValue();
                    if (TextUtils.isEmpty(temp) == false) {
                        if (AppConfig.DEBUG == true) {
                            Log.d("PHONEBOOK", TAG + "httpGetAppStatus setHeader " + "x-vox-auth-token");
                        }
                        this._get.setHeader("x-vox-auth-token", temp);
                    }
                }

                TelephonyManager telephonyManager = (TelephonyManager) this._context.getSystemService(Context.TELEPHONY_SERVICE);
                // Adds the telephony device id as a header when the platform returns a non-empty
                // one.
                String imei = telephonyManager.getDeviceId();
                if (AppConfig.DEBUG == true) {
                    Log.v("PHONEBOOK", TAG + "httpGetAppStatus - imei:" + imei);
                }

                if (!TextUtils.isEmpty(imei)) {

                    if (AppConfig.DEBUG == true) {
                        Log.v("PHONEBOOK", TAG + "httpGetAppStatus - send imei");
                    }
                    this._get.setHeader("tmo-imei", imei);

                }

                this._get.getParams().setParameter("http.socket.timeout", 15000);

                final HttpResponse ret = httpClient.execute(this._get);
                final InputStream input = ret.getEntity().getContent();
                final StringBuilder buffer = new StringBuilder();
                int c = 0;
                // Reads one byte at a time and casts it to a char, so only single-byte bodies
                // decode as written.
                while ((c = input.read()) != -1) {
                    buffer.append((char) c);
                }
                input.close();

                final String sValue = buffer.toString().trim();
                if (AppConfig.DEBUG == true) {
                    Log.v("PHONEBOOK", TAG + "httpGetAppStatus = " + sValue);
                }

                // The trimmed body must be a bare integer. For example, "4\n" becomes 4, while an
                // empty body or "OK" throws NumberFormatException and yields -1.
                result = Integer.parseInt(sValue);
                if (this._get != null) {
                    // Aborting after a successful read releases the connection before the finally
                    // block shuts the manager down.
                    this._get.abort();
                }
            } catch (NumberFormatException e) {
                if (AppConfig.DEBUG == true) {
                    Log.v("PHONEBOOK", TAG + "httpGetAppStatus " + " No status");
                }
                result = SyncAppStatusManager.APP_STATUS_CHECKING;
                this._get = null;
                return result;

            } catch (Exception e) {
                if (AppConfig.DEBUG == true) {
                    Log.v("PHONEBOOK", TAG + "httpGetAppStatus " + "= erreur ", e);
                }
                result = SyncAppStatusManager.APP_STATUS_CHECKING;
                this._get = null;
                return result;
            } finally {
                httpClient.getConnectionManager().shutdown();
            }
            this._get = null;
            return result;
        }
    }

    /**
     * get the wifi token value
     * 
     * @return token value or null
     */
    private String getWifiTokenValue() {
        return mSyncManager.getWifiTokenValue();
    }

    /**
     * get the client id
     * 
     * @return client id or null
     */
    private String getClientID() {
        return mSyncManager.getClientID();
    }

    /**
     * clear the wifi token
     */
    private void clearWifiToken() {
        mSyncManager.setWifiTokenValue(null);
    }
}
