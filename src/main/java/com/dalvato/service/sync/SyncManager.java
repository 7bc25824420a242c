package com.dalvato.service.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.service.impl.NetworkManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.ab_provider.IABSyncLauncher;
import com.dalvato.sync.client.ab_provider.ISyncAdapterInterfaces;
import com.dalvato.sync.client.ab_provider.SyncAdapterFactory;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.connector.ConnectorParamFactory;
import com.dalvato.sync.client.connector.pim.TPimConnectorParameters;
import com.dalvato.sync.client.engine.engineclient.BLastSyncInfos;
import com.dalvato.sync.client.engine.engineclient.CLIENTENUM;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.SyncLauncher;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.media.BUploaderEvent;
import com.dalvato.sync.client.media.connector.file.BFileConnector;
import com.dalvato.sync.client.media.connector.file.TFileId;
import com.dalvato.sync.client.media.connector.file.TFileParams;
import com.dalvato.sync.client.media.connector.folder.TFolderParameters;
import com.dalvato.sync.client.media.connector.getFile.TGetParameters;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.utils.BBasicTransportParams;
import com.dalvato.widget.MyNotificationProgressBar;
import com.dalvato.widget.UiFromService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance is the sync driver and also the listener for everything that affects it: engine
 * progress (ISyncLauncherEvent), network changes, battery level and the sync adapter entry point
 * (IABSyncLauncher). Callbacks can therefore arrive on the engine thread, on the StartSync worker
 * threads and on the handler thread while a sync runs.
 */
public class SyncManager extends BAbstractServiceComponent implements BSyncLauncher.ISyncLauncherEvent, NetworkManager.NetworkEventListener, BatteryExManager.BatteryEventListener, IABSyncLauncher {
    private static final String TAG = "SyncManager - ";

    /**
     * Actions that mBroadcastReceiver handles (start, stop, clean, reset, resume, auto sync,
     * contact modified, hide notification, account updated), together with the actions this class
     * sends to report progress and results (state, started, terminated, cannot start, wifi auth
     * requested, token expired).
     */
    public final static String ACTION_START_SYNC = "com.dalvato.sync.client.phonebook.startsync";
    public final static String ACTION_STOP_SYNC = "com.dalvato.sync.client.phonebook.stopsync";
    public final static String ACTION_CLEAN_SERVICE = "com.dalvato.sync.client.phonebook.cleanservice";
    public final static String ACTION_RESET_SYNC_INFO = "com.dalvato.sync.client.phonebook.resetsyncinfo";
    public final static String ACTION_SYNC_STATE = "com.dalvato.sync.client.phonebook.syncstate";
    public final static String ACTION_SYNC_STARTED = "com.dalvato.sync.client.phonebook.syncstarted";
    public final static String ACTION_SYNC_TERMINATED = "com.dalvato.sync.client.phonebook.syncterminated";
    public final static String ACTION_SYNC_CANNOT_START = "com.dalvato.sync.client.phonebook.synccannotstart";
    public final static String ACTION_RESUME_LAST_SYNC = "com.dalvato.sync.client.phonebook.resumelastsync";
    public final static String ACTION_WIFI_AUTH_REQUESTED = "com.dalvato.sync.client.phonebook.wifiauthrequested";
    public final static String ACTION_ENABLE_AUTO_SYNC = "com.dalvato.sync.client.phonebook.actionenableautosync";
    public final static String ACTION_HIDE_NOTIFICATION = "com.dalvato.sync.client.phonebook.actionhidenotification";
    public final static String ACTION_ACCOUNT_UPDATED = "com.dalvato.sync.client.phonebook.accountupdated";
    public final static String ACTION_CONTACT_MODIFIED = "com.dalvato.sync.client.phonebook.contactmodified";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.dalvato.phonebook.intent.action.NOTIFICATION_CLICKED";
    public final static String ACTION_VIEW_MESSAGE_ROAMING = "com.dalvato.sync.client.phonebook.VIEW_MESSAGE_ROAMING";
    public final static String ACTION_VIEW_MESSAGE_TOKEN_EXPIRED = "com.dalvato.sync.client.phonebook.VIEW_MESSAGE_TOKEN_EXPIRED";

    /**
     * Extra keys used in the broadcasts this class sends; SYNC_DBS, SYNC_MODES and SYNC_COOKIES
     * echo the request so that a listener can match a result to the request that caused it.
     */
    public final static String SYNC_DBS = "syncdbs";
    public final static String SYNC_MODES = "syncmodes";
    public final static String SYNC_RET_ERROR = "syncretcode";
    public final static String SYNC_OK = "syncok";
    public final static String SYNC_LIST_DB = "synclistdb";
    public final static String SYNC_LIST_RESULTS = "synclistresults";
    public final static String SYNC_CMD = "synccmd";
    public final static String SYNC_STATE = "syncstate";
    public final static String CURRENT_ITEM = "currentitem";
    public final static String CURRENT_SIZE = "currentsize";
    public final static String SIZE = "size";
    public final static String ITEM_NAME = "itemname";
    public final static String ITEM_COUNT = "itemcount";
    public final static String DATABASE_ID = "databaseid";
    public final static String SYNC_COOKIES = "cookies";
    public final static String SYNC_IN_PROGRESS = "syncinprogress";
    public final static String PHOTO_IDS = "photoids";
    public final static String VIDEO_IDS = "videoids";
    public final static String CHECK_MOD_NB = "checkModNb";
    public final static String CHECK_MOD_OK = "checkModOk";
    public final static String SYNC_SHARE_OBJECT = "SyncShareObject";

    /**
     * Extra keys for media requests, read into the Count, Height, Width, Type and StartPos fields
     * of TSyncParam.
     */
    public final static String SYNC_SERVICE_COUNT = "count";
    public final static String SYNC_SERVICE_HEIGHT = "height";
    public final static String SYNC_SERVICE_WIDTH = "width";
    public final static String SYNC_SERVICE_MEDIA_TYPE = "mediatype";
    public final static String SYNC_SERVICE_START_POS = "startpos";
    
    /**
     * SYNC_TYPE has the same string value as SYNC_SERVICE_SYNC_TYPE, so both read and write one
     * extra. setHttpHeader maps each int type to a header value, and startSync(Intent) passes "not
     * manual" to canLaunchSync as its auto flag.
     */
    public final static String SYNC_TYPE = "synctype";
    public final static int SYNC_TYPE_MANUAL = 0;
    public final static int SYNC_TYPE_SCHEDULED = 1;
    public final static int SYNC_TYPE_CLIENT_ALERT = 2;
    public final static int SYNC_TYPE_SERVER_ALERT = 3;
    /**
     * The two values that setSyncType hands to the launcher's sync infos; restore is chosen when
     * any requested mode is a restore mode.
     */
    private final static String SYNC_TYPE_RETORE = "restore";
    private static final String SYNC_TYPE_BACKUP = "backup";

    /**
     * Extra keys of a start request; TSyncParam reads each of them and gives its own default when
     * an extra is absent.
     */
    public final static String SYNC_SERVICE_ROAMING = "roaming";
    public final static String SYNC_SERVICE_SYNC_TYPE = "synctype";
    public final static String SYNC_SERVICE_RETRY_ALLOWED = "retryallowed";
    public final static String SYNC_SERVICE_SUSPEND_ALLOWED = "suspendallowed";
    public final static String SYNC_SERVICE_STOP_IF_NO_CHANGE = "stopifnochange";
    public final static String SYNC_SERVICE_DETACH = "detachsync";
    public final static String SYNC_SERVICE_MODE = "syncmode";
    public final static String SYNC_SERVICE_MODES = "syncmodes";
    public final static String SYNC_SERVICE_ITEM_GUID = "itemguid";
    public final static String SYNC_SERVICE_ITEM_NAME = "itemname";
    public final static String SYNC_SERVICE_ITEM_LUID = "itemluid";
    public final static String SYNC_SERVICE_FOLDER_GUID = "folderguid";
    public final static String SYNC_SERVICE_FOLDER_NAME = "foldername";
    public final static String SYNC_SERVICE_RETRY_SYNC = "retrysync";
    public final static String SYNC_SERVICE_DATABASES = "databases";
    public final static String SYNC_SERVICE_RESUME = "resume";
    
    /**
     * Values of the x-vox-syncmode header, which setHttpHeader chooses from TSyncParam.SyncType.
     */
    private final static String SYNC_MODE_MANUAL = "manual";
    private final static String SYNC_MODE_SCHEDULED = "scheduled";
    private final static String SYNC_MODE_CLIENT_ALERT = "client alert";
    private final static String SYNC_MODE_SERVER_ALERT = "server alert";

    /**
     * Extras of the control broadcasts; PARAM_AUTOSYNC and PARAM_SYNCABLE default to false in the
     * receiver when absent.
     */
    public final static String PARAM_VALUE = "value";
    public final static String PARAM_AUTOSYNC = "autosync";
    public final static String PARAM_SYNCABLE = "syncable";
    public final static String PARAM_CLOSE_CONNECTION = "closeconnection";
    public final static String PARAM_RESET_URL = "reseturl";
    public final static String PARAM_SIMPLE_NOTIF = "simplenotification";

    /**
     * Converts the SyncRetryMinInterval config value, given in minutes, to milliseconds; for
     * example "5" becomes 5 * 60000 = 300000 ms.
     */
    private final static long ONE_MIN_INTERVAL = 60000;
    public final static int AUTO_SYNC_INTERVAL = 15000; // 15s

    protected Context mContext;
    protected boolean mRegistered;
    /**
     * True from the moment startSync(Intent) accepts a request until launchSync finishes or a
     * later check refuses the request. It is volatile because waitEndSync polls it from another
     * thread and the receiver reads it to decide whether a stop applies.
     */
    public volatile boolean mSyncStarted;
    /**
     * Config key "Light", true when absent; passed unchanged to each engine startSync call.
     */
    private boolean mLight;

    protected MyNotificationProgressBar mMyNotificationProgressBar;
    protected NotificationManager mNotificationManager;

    /**
     * Engine built in create; every sync run, mapping cleanup, token and client id access goes
     * through it.
     */
    public BSyncLauncher mRemoteSyncManager;
    /**
     * Parameters of the most recently accepted start request, assigned before the request waits
     * for a running sync, so notifications built meanwhile already carry its SyncCmd.
     */
    private TSyncParam mSyncParam;
    /**
     * Parameters of the sync actually handed to the engine, set in launchSync; resumeLastSync
     * rebuilds a start broadcast from it and does nothing while it is null.
     */
    protected TSyncParam mOngoingSyncParam;
    /**
     * Set by stopSync while a sync is running and cleared when a new request gets past the first
     * check in startSync(Intent); a waiting request that finds it set again after the wait reports
     * STOPPED instead of starting.
     */
    private volatile boolean mSyncStopping;
    /**
     * Set when the engine returns COMMUNICATION or when the network drops during a sync;
     * networkConnected uses it to resume the interrupted sync once, and launchSync stores it in
     * the syncinterrupted preference.
     */
    protected boolean mSyncSuspended;
    protected IConnectorFactory mConnectorFactory;
    protected String mProductLine;
    
    protected String mAccountLogin;
    protected String mAccountPassword;

    /**
     * Config switches read in create: stop or refuse a sync on low battery, refuse after a SIM
     * swap, and show a notification and toast when canLaunchSync refuses.
     */
    protected boolean mSyncCaresBatteryLevel;
    protected boolean mNotifyUserOnSyncError;
    protected boolean mSimSwapManagement;
    /**
     * Rebuilt by setHttpHeader before each sync and exposed through getHeaders.
     */
    protected Map<String, String> mHttpHeaders;
    private SyncShareObject mSyncShareObject;
    private PhoneStateManager.PhoneStateShareObject mPhoneStateShareObject;
    private NetworkManager.INetworkEventRegister mNetworkEventRegister;
    private BatteryExManager.IBatteryExEventRegister mBatteryExEventRegister;
    private BUploaderEvent mFilesUploaderEvent;
    /**
     * True while one start request is blocked in waitEndSync; any further request arriving then is
     * refused with SYNC_ALREADY_STARTED, so at most one request waits.
     */
    private volatile boolean mWaiting;
    private ContactAccount mAccount;

    /**
     * Handler() binds to the looper of the thread that constructs this component, so eventThread
     * runs on that thread rather than on the engine's thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Runnable that carries one engine event to mHandler; event() reuses it once it has run, or
     * replaces it.
     */
    private ManageEventThread mManageEventThread = new ManageEventThread();

    protected UiFromService mUiFromService;

    /**
     * Chooses which first-use broadcast canLaunchSync sends: the app status request when true, the
     * first-use manager request when false.
     */
    protected boolean mbModeAppStatus;

    /**
     * True only when the config key NatifSyncAdapter is "true" and the adapter reports itself
     * usable. It routes contact-only start requests to the adapter and turns eventThread into
     * silent mode with no progress notification.
     */
    protected boolean mUseNatifSyncAdapter;
    protected ISyncAdapterInterfaces mSyncAdapterInterfaces;

    /**
     * Config key RefreshIfEmpty, true by default; passed to the connector parameters of the
     * contact and event databases.
     */
    protected boolean mRefreshIfEmpty;
    protected boolean mAllowSyncAdapterRemoval = true;
    protected boolean mProxyManagementEnabled = true;

    /**
     * Milliseconds a retry sync must wait after the previous accepted retry. With the default 0
     * the check in startSync(Intent) does not refuse, because the elapsed time is not below zero.
     */
    private long mRetrySyncMinInterval = 0;
    /**
     * Time of the last accepted retry sync, 0 until the first one; the throttle only applies once
     * this is positive.
     */
    private long mLastRetrySyncTime = 0;
    /**
     * Config ShowSyncNotification set to "false" turns showNotification and hideNotification into
     * log-only calls; the simple notifications are not affected.
     */
    protected boolean mShowSyncNotification = true;
    protected boolean mCookiesEnabled;

    /**
     * Transport defaults, each overridden in create by its config key (MaxMsgSize, MaxMsgSizeWifi,
     * RetryDelay, SyncConnectionRetries) and then copied into the BBasicTransportParams.
     */
    protected int mMaxMsgSize = 10000;
    protected int mMaxMsgSizeWifi = 10000;
    protected int mRetryDelay = 500;
    protected int mConnectionRetries = 1;

    /**
     * Put into ACTION_WIFI_AUTH_REQUESTED so that the receiver knows a sync raised the request.
     */
    public static final String PARAM_SOURCE = "source";
    public static final int SOURCE_SYNC = 0;

    /**
     * Values of SYNC_CMD; TSyncParam uses SYNC_CMD_CONTACT when the extra is absent, while the
     * requests built in this class use SYNC_CMD_MULTI_DBS.
     */
    public static final int SYNC_CMD_CONTACT = 0;
    public static final int SYNC_CMD_MULTI_DBS = 1;

    public static final int CUSTOM_CMD_OFFSET = 100;
    public static final int CHECK_MODIFICATION_CMD = 10;

    /**
     * Lifecycle state returned by isStarted: set by onStart, cleared by onDestroy and by an
     * account update when accounts are not added together with the login.
     */
    private boolean mStarted = false;
    
    /**
     * Dispatches on the action, compared without case except for ACTION_SET_ACCOUNT_SETTINGS.
     * Start requests and auto-sync changes run on new threads because onReceive runs on the main
     * thread, and startSync can block both in waitEndSync and for the whole engine run inside
     * launchSync.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context a_Context, final Intent a_Intent) {
            if (a_Intent.getAction().equalsIgnoreCase(ACTION_START_SYNC)) {
                final Intent oItent= a_Intent;
                // A separate thread per start request; several can exist at once, and
                // startSync(Intent) serializes them through mSyncStarted, mWaiting and its
                // synchronized block.
                Thread startSyncThread = new Thread(new Runnable() {
					@Override
					public void run() {					
	                	// With a usable native adapter, a request for exactly one database that is
	                	// the contact database goes to the adapter instead of running here. Its
	                	// array extras are removed and the first mode becomes the single
	                	// SYNC_SERVICE_MODE; for example databases {contact} with modes {200}
	                	// leave the intent with syncmode=200. Any other request, or any request
	                	// when no adapter is used, runs startSync directly.
	                	if (mUseNatifSyncAdapter && (mSyncAdapterInterfaces != null)) {
		                	final int[] oDbIds = oItent.getIntArrayExtra(SYNC_SERVICE_DATABASES);
		                	int[] oSyncModes = oItent.getIntArrayExtra(SYNC_SERVICE_MODES);
		                	if (oDbIds != null && 1 == oDbIds.length) {
		                		if (oDbIds[0] == getContactDBId()) {
		                	        oItent.removeExtra(SYNC_SERVICE_DATABASES);
		                	        oItent.removeExtra(SYNC_SERVICE_MODES);
		                	        // A missing or empty modes array leaves no SYNC_SERVICE_MODE
		                	        // extra at all.
		                	        if (oSyncModes != null && 0 < oSyncModes.length ) {
		                	        	oItent.putExtra(SYNC_SERVICE_MODE, oSyncModes[0]);
		                	        }
		                	        mSyncAdapterInterfaces.requestSync(mContext, oItent);
	                	        }
		                		else {
		            		        startSync(oItent);
		                		}
		                	}
		                	else {
		            	        startSync(oItent);
		                	}
	                	}
	                	else {
		    		        startSync(oItent);		                	
	                	}
					}
				});
                startSyncThread.setName("StartSync");
                startSyncThread.start();	                
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_STOP_SYNC)) {
                // A stop only acts while a sync is running; the connection is force-closed unless
                // the sender puts false in PARAM_CLOSE_CONNECTION.
                if (mSyncStarted) {
                    boolean bCloseConnection = a_Intent.getBooleanExtra(PARAM_CLOSE_CONNECTION, true);
                    stopSync(bCloseConnection);
                }
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESUME_LAST_SYNC)) {
                // Re-broadcasts the last launched sync as a resume request; this receiver then
                // gets it back as ACTION_START_SYNC.
                resumeLastSync();
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_ENABLE_AUTO_SYNC)) {
                // Both flags default to false, so a broadcast without extras disables auto sync
                // and syncability on the account.
                final boolean bAutoSync = a_Intent.getBooleanExtra(PARAM_AUTOSYNC, false);
                final boolean bSyncable = a_Intent.getBooleanExtra(PARAM_SYNCABLE, false);

                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        enableAutoSync(bAutoSync, bSyncable);
                    }
                });
                t.start();
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_CLEAN_SERVICE)) {
                // Removes the item mappings of every database the connector factory declares, then
                // the engine's persistent sync infos.
                cleanMapping();
                cleanPersistentInfos();
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESET_SYNC_INFO)) {
                boolean resetUrl = a_Intent.getBooleanExtra(PARAM_RESET_URL, false);
                resetSyncInfos(resetUrl);
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_CONTACT_MODIFIED)) {
                // isSynclaunchedOnContactModification returns false here, so only a subclass that
                // overrides it starts syncs on contact changes.
                if (isSynclaunchedOnContactModification()) {
                    Thread startSyncThread = new Thread(new Runnable() {
						
						@Override
						public void run() {							
		                    // Builds a client-alert request for the contact database with mode 202
		                    // and passes its extras to startSync(Bundle). That method sets
		                    // SYNC_SERVICE_RESUME to true and SYNC_SERVICE_RETRY_SYNC to false and
		                    // keeps the given type and stop-if-no-change flag. Its putExtras also
		                    // keeps the modes array {202}, because no single SYNC_SERVICE_MODE is
		                    // set here.
		                    Intent oIntent = new Intent(ACTION_START_SYNC)
		                    .putExtra(SYNC_CMD, SYNC_CMD_MULTI_DBS)
		                    .putExtra(SYNC_SERVICE_DATABASES, new int[] { getContactDBId() })
		                    .putExtra(SYNC_SERVICE_MODES, new int[] { 202 })
		                    .putExtra(SYNC_SERVICE_RESUME, false)
		                    .putExtra(SYNC_SERVICE_ROAMING, syncWhileRoaming())
		                    .putExtra(SYNC_SERVICE_SYNC_TYPE, SYNC_TYPE_CLIENT_ALERT)
		                    .putExtra(SYNC_SERVICE_RETRY_SYNC, false)
		                    .putExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, true);
		                    startSync(oIntent.getExtras());
						}
					});
                    startSyncThread.setName("StartSync");
                    startSyncThread.start();
                }
            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_HIDE_NOTIFICATION)) {
                // The simple flag chooses which notification id is cancelled: R.string.app_name
                // for the simple one, R.string.service_sync_started for the progress one.
                boolean simple = a_Intent.getBooleanExtra(PARAM_SIMPLE_NOTIF, false);
                if (simple) {
                    hideSimpleNotification();
                } else {
                    hideNotification();
                }

            } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_ACCOUNT_UPDATED)) {
                // After an account change, both notifications are cleared and the mappings of all
                // declared databases, the persistent infos and the app status are reset, so the
                // next sync starts from a clean state for the new account.
                hideSimpleNotification();
                hideNotification();
                cleanMapping();
                cleanPersistentInfos();
                SyncAppStatusManager.reset(mContext);
                // Unless accounts are added together with the login, the component is marked not
                // started and the adapter is closed.
                if(!AppConfig.SYNC_ADAPTER_ADD_ACCOUNT_WITH_LOGIN) {
    				mStarted = false;
    				if (mSyncAdapterInterfaces != null) {
    					mSyncAdapterInterfaces.close();
    				}
                }

            } else if (a_Intent.getAction().equals(SyncManager.ACTION_SET_ACCOUNT_SETTINGS)) {
                String login = a_Intent.getStringExtra("login");
                String password = a_Intent.getStringExtra("password");

                // A null URL keeps the stored server URL; null login or password likewise keeps
                // the stored value in setAccountSettings.
                setAccountSettings(login, password, null);
            }
        }
    };

    public static final String ACTION_SET_ACCOUNT_SETTINGS = "com.dalvato.sync.client.phonebook.setaccountsettings";

    /**
     * These static helpers reach a running instance only through broadcasts to mBroadcastReceiver,
     * which was registered with AppConfig.PERMISSION_BROADCAST, so the sending app must hold that
     * permission.
     */
    public static void hideNotification(Context a_Context, boolean a_SimpleNotif) {
        a_Context.sendBroadcast(new Intent(SyncManager.ACTION_HIDE_NOTIFICATION).putExtra(PARAM_SIMPLE_NOTIF, a_SimpleNotif));
    }

    public static void stopSync(Context a_Context, boolean a_ForceCloseConnection) {
        a_Context.sendBroadcast(new Intent(SyncManager.ACTION_STOP_SYNC).putExtra(PARAM_CLOSE_CONNECTION, a_ForceCloseConnection));
    }

    public static void resumeLastSync(Context a_Context) {
        a_Context.sendBroadcast(new Intent(SyncManager.ACTION_RESUME_LAST_SYNC));
    }

    public static void cleanService(Context a_Context) {
        a_Context.sendBroadcast(new Intent(SyncManager.ACTION_CLEAN_SERVICE));
    }

    public static void resetSyncInfos(Context a_Context, boolean resetUrl) {
        a_Context.sendBroadcast(new Intent(SyncManager.ACTION_RESET_SYNC_INFO).putExtra(PARAM_RESET_URL, resetUrl));
    }

    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams, Map a_ShareObjects) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "BSYNCMANAGER ONCREATE");
        }
        create(serviceManager, configParams, a_ShareObjects);
    }

    /**
     * Reads the configuration and builds the collaborators in dependency order: the context and
     * wake lock first, then the connector factory needed by the launcher, then the transport
     * parameters, the launcher, the default account and finally the listeners. Absent boolean keys
     * read as false because Boolean.parseBoolean(null) is false, while the keys tested for null
     * keep their field defaults.
     */
    public void create(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams, Map a_ShareObjects) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "BSYNCMANAGER CREATE");
            }

            mContext = serviceManager.getContext();
            new AppConfig(mContext.getResources());
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // Not reference counted, so the single release in launchSync undoes an acquire even if
            // an earlier acquire was never released.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SyncManagerWakeLock");
            mWakeLock.setReferenceCounted(false);
            mConnectorFactory = getConnectorFactory(configParams);
            
            // Picks the product line string given to the launcher and the static BACKUP_PRODUCT
            // flag; an absent key means backup.
            if (Boolean.parseBoolean(configParams.get("ProductLineSync"))) {
                AppConfig.BACKUP_PRODUCT = false;
                mProductLine = "sync";
            } else {
                AppConfig.BACKUP_PRODUCT = true;
                mProductLine = "backup";
            }

            mSyncCaresBatteryLevel = Boolean.parseBoolean(configParams.get("StopSyncLowBattery"));
            mSimSwapManagement = Boolean.parseBoolean(configParams.get("SimSwap"));

            mAccountLogin = configParams.get("AccountLogin");
            mAccountPassword = configParams.get("AccountPassword");

            mbModeAppStatus = Boolean.parseBoolean(configParams.get("ModeAppStatus"));

            // These two flags default to true, and only a present key can turn them off.
            String strAllowSyncAdapterRemoval = configParams.get("AllowSyncAdapterRemoval");
    		if (strAllowSyncAdapterRemoval != null) {
    			mAllowSyncAdapterRemoval = Boolean.parseBoolean(strAllowSyncAdapterRemoval);
    		}
    		
            String strProxyManagementEnabled = configParams.get("ProxyManagementEnabled");
    		if (strProxyManagementEnabled != null) {
    			mProxyManagementEnabled = Boolean.parseBoolean(strProxyManagementEnabled);
    		}
    		
            // The adapter is built only for the value "true" in any letter case; when it is built
            // but reports itself unusable, it is kept for close and onBind while
            // mUseNatifSyncAdapter stays false.
            String tmp = configParams.get("NatifSyncAdapter");
            if (tmp != null && tmp.equalsIgnoreCase("true")) {
            	mSyncAdapterInterfaces = SyncAdapterFactory.getInstance(mContext, this, mAllowSyncAdapterRemoval);
            	mUseNatifSyncAdapter = mSyncAdapterInterfaces.isUsable();
            }
            
            mRefreshIfEmpty = true;
            String param = configParams.get("RefreshIfEmpty");
            if (param != null) {
            	mRefreshIfEmpty=Boolean.parseBoolean(param);
            }
            
            mLight = true;
            param = configParams.get("Light");
            if (param != null) {
            	mLight = Boolean.parseBoolean(param);
            }

            // A non-numeric value throws NumberFormatException out of create; the same holds for
            // the integer keys below.
            param = configParams.get("SyncRetryMinInterval");
            if (param != null) {
                mRetrySyncMinInterval = Long.parseLong(param) * ONE_MIN_INTERVAL;
            }

            // Connection timeout in milliseconds, 60000 unless SyncConnectionTimeout is set; it
            // goes both into the transport parameters and into the launcher constructor.
            int timeout = 60000;
            param = configParams.get("SyncConnectionTimeout");
            if (param != null) {
                timeout = Integer.parseInt(param);
            }

            param = configParams.get("MaxMsgSize");
            if (param != null) {
                mMaxMsgSize = Integer.parseInt(param);
            }

            param = configParams.get("MaxMsgSizeWifi");
            if (param != null) {
                mMaxMsgSizeWifi = Integer.parseInt(param);
            }

            param = configParams.get("SyncConnectionRetries");
            if (param != null) {
                mConnectionRetries = Integer.parseInt(param);
            }

            param = configParams.get("RetryDelay");
            if (param != null) {
                mRetryDelay = Integer.parseInt(param);
            }

            // ShowSyncNotification can only disable, and NotifyUserOnSyncError can only enable;
            // any value other than the exact word, in any case, leaves the default.
            tmp = configParams.get("ShowSyncNotification");
    		if (tmp != null && tmp.equalsIgnoreCase("false")) {
    			mShowSyncNotification = false;
    		}
    		
            tmp = configParams.get("NotifyUserOnSyncError");
    		if(tmp != null && tmp.equalsIgnoreCase("true")) {
    			mNotifyUserOnSyncError = true;
    		}

    		mCookiesEnabled = Boolean.parseBoolean(configParams.get("CookiesEnabled"));
            // Transport settings the engine uses for each HTTP exchange, installed into the
            // launcher's sync infos right after the launcher exists.
            BBasicTransportParams httpParams = new BBasicTransportParams();
            httpParams.setUserAgent(getUserAgent(mContext));
            
            httpParams.setHeaders(mHttpHeaders);
            httpParams.setProxyManagementEnabled(mProxyManagementEnabled);
            httpParams.setMaxSize(mMaxMsgSize);
            httpParams.setMaxSizeWifi(mMaxMsgSizeWifi);
            httpParams.setConnectionRetries(mConnectionRetries);
            httpParams.setConnectionTimeout(timeout);
            httpParams.setRetryDelay(mRetryDelay);
            httpParams.setCookiesEnabled(mCookiesEnabled);
            
            mUiFromService = new UiFromService(mContext);
            // The launcher gets this object as its event listener, so its progress reaches event()
            // and then eventThread.
            mRemoteSyncManager = new BSyncLauncher(mContext, Boolean.parseBoolean(configParams.get("EnableAuthMD5")), mProductLine, "en", 2, mConnectorFactory, this, Boolean.parseBoolean(configParams.get("WhiteMark")), timeout);
            mRemoteSyncManager.getSyncInfos().setHttpParams(httpParams);
            
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Makes sure the default account exists and has server URLs before the first request;
            // the boolean result is ignored here and checked again on every start.
            checkAccount();
            // Clears the account's syncing flag, which the static isSyncing(Context) reads, so a
            // flag left by an earlier process does not report a sync that is not running.
            TVoxSyncAccount.setSyncing(mContext, false);

            // Shared objects from other components, looked up by name; a missing entry stays null.
            // canLaunchSync dereferences mPhoneStateShareObject, so starting a sync requires
            // PhoneStateShareObject to be present.
            mPhoneStateShareObject = (PhoneStateManager.PhoneStateShareObject) a_ShareObjects.get("PhoneStateShareObject");
            mNetworkEventRegister = (NetworkManager.INetworkEventRegister) a_ShareObjects.get("NetworkShareObject");
            mBatteryExEventRegister = (BatteryExManager.IBatteryExEventRegister) a_ShareObjects.get("BatteryExShareObject");
            if(mNetworkEventRegister != null) {
            	mNetworkEventRegister.registerNetworkEvent(this);
            }
            // Registers the broadcast receiver and the network and battery listeners; from here on
            // requests can arrive.
            registerContentObserver();

            // Exposes the SyncState view of this instance to other components through
            // getShareObject.
            mSyncShareObject = new SyncShareObject(SYNC_SHARE_OBJECT, this);
            mFilesUploaderEvent = new BUploaderEvent(mContext);
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
        if (AppConfig.DEBUG) {
        	Log.d("PHONEBOOK", TAG + "onUpgrade a_OldVersion " + a_OldVersion + "a_NewVersion " + a_NewVersion);
        }

        if ((a_OldVersion <= 211) && (a_NewVersion > 211)) {
            if ("phonebook".equals("mydigit")) {
                ConnectorParamFactory.getInstance(mContext).forceDevInfExchange(mContext);
            }
        }
    }

    /**
     * Opens the native adapter only when it is in use; otherwise nothing needs opening.
     */
    public void open() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "BSYNCMANAGER OPEN");
        }
        if(mUseNatifSyncAdapter) {
        	mSyncAdapterInterfaces.open(mContext);
        }
    }

    @Override
    public void onDestroy() {
        mStarted = false;
        close();
    }

    @Override
    public ShareObject getShareObject() {
        return mSyncShareObject;
    }

    @Override
    public Object onBind(Object a_Intent) {
        // Binding is served by the adapter's binder when an adapter was built in create, and
        // returns null otherwise.
        return mSyncAdapterInterfaces != null ? mSyncAdapterInterfaces.getBinder((Intent)a_Intent) : null;
    }
    
    @Override
    public void onStart(Object a_Params) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "BSYNCMANAGER ONSTART");
        }
        mStarted = true;
        open();
    }

    @Override
    public boolean isStarted() {
        return mStarted;
    }

    /**
     * Rebuilds a start broadcast from the last sync handed to the engine, with SYNC_SERVICE_RESUME
     * true. Extras not copied here fall back to TSyncParam defaults in the new request: RetrySync
     * false, SuspendAllowed true, Detach false and no item or folder fields.
     */
    public void resumeLastSync() {
        if (mOngoingSyncParam != null) {
            Intent i = new Intent(ACTION_START_SYNC);
            i.putExtra(SYNC_CMD, mOngoingSyncParam.SyncCmd);
            i.putExtra(SYNC_SERVICE_DATABASES, mOngoingSyncParam.DbIds);
            i.putExtra(SYNC_SERVICE_MODES, mOngoingSyncParam.SyncModes);
            i.putExtra(SYNC_SERVICE_RESUME, true);
            i.putExtra(SYNC_SERVICE_ROAMING, mOngoingSyncParam.Roaming);
            i.putExtra(SYNC_SERVICE_SYNC_TYPE, mOngoingSyncParam.SyncType);
            i.putExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, mOngoingSyncParam.StopIfNoChange);
            mContext.sendBroadcast(i);
        }
    }

    /**
     * Uses the notification id R.string.service_sync_started, which hideNotification and
     * eventThread also use, so each call replaces the same entry. The progress bar object is
     * created once and reused, with only its time refreshed. FLAG_UPDATE_CURRENT with request code
     * 0 makes the pending intent carry the current SYNC_CMD.
     */
    public void showNotification(String a_Msg) {
        if (mShowSyncNotification) {
	        if(mMyNotificationProgressBar == null) {
                mMyNotificationProgressBar = new MyNotificationProgressBar(R.drawable.icon_status_bar, a_Msg, System.currentTimeMillis());
            } else {
                mMyNotificationProgressBar.when = System.currentTimeMillis();
            }
            Intent intent = null;
            intent = new Intent(ACTION_NOTIFICATION_CLICKED);
            if (mSyncParam != null) {
                intent.putExtra(SYNC_CMD, mSyncParam.SyncCmd);
            }
            intent.putExtra(SYNC_IN_PROGRESS, true);
            mMyNotificationProgressBar.setLatestEventInfo(mContext, mContext.getResources().getString(R.string.service_sync_label), a_Msg, PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar);
        } else {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK", TAG + "showNotification disabled");
            }
        }
    }

    /**
     * Posts the warning notification under id R.string.app_name; tapping it opens the activity for
     * ACTION_NOTIFICATION_CLICKED with SYNC_IN_PROGRESS false and the return code, so the screen
     * can explain the failure.
     */
    public void showSimpleNotification(String a_Msg, int a_RetCode) {

        Notification notification = new Notification(R.drawable.icon_status_bar_warning, a_Msg, 0);
        Intent intent = new Intent(ACTION_NOTIFICATION_CLICKED);
        // Before any start request has been accepted, mSyncParam is null and SYNC_CMD_MULTI_DBS is
        // reported.
        intent.putExtra(SYNC_CMD, mSyncParam != null ? mSyncParam.SyncCmd : SYNC_CMD_MULTI_DBS);
        intent.putExtra(SYNC_IN_PROGRESS, false);
        intent.putExtra(SYNC_RET_ERROR, a_RetCode);
        notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg, PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        mNotificationManager.notify(R.string.app_name, notification);
    }

    /**
     * Without a caller intent, a broadcast pending intent over an empty Intent is used so that the
     * notification still has a content intent; with one, tapping it starts that activity.
     */
    public void showSimpleNotification(String a_Msg, Intent a_Intent) {

        Notification notification = new Notification(R.drawable.icon_status_bar_warning, a_Msg, 0);
        if (a_Intent == null) {
            notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg, PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
        } else {
            notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg, PendingIntent.getActivity(mContext, 0, a_Intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        mNotificationManager.notify(R.string.app_name, notification);
    }

    public void hideSimpleNotification() {
        mNotificationManager.cancel(R.string.app_name);
    }

    public void hideNotification() {
        if (mShowSyncNotification) {
        	mNotificationManager.cancel(R.string.service_sync_started);
        } else {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK", TAG + "hideNotification disabled");
            }
        }
    }

    /**
     * The receiver is registered with AppConfig.PERMISSION_BROADCAST, so only senders that hold it
     * reach mBroadcastReceiver. mRegistered records the registration so that
     * unregisterContentObserver unregisters it once.
     */
    protected void registerContentObserver() {
        IntentFilter filter = new IntentFilter(ACTION_START_SYNC);
        filter.addAction(ACTION_STOP_SYNC);
        filter.addAction(ACTION_CLEAN_SERVICE);
        filter.addAction(ACTION_RESET_SYNC_INFO);
        filter.addAction(ACTION_RESUME_LAST_SYNC);
        filter.addAction(ACTION_ENABLE_AUTO_SYNC);
        filter.addAction(ACTION_CONTACT_MODIFIED);
        filter.addAction(ACTION_HIDE_NOTIFICATION);
        filter.addAction(ACTION_ACCOUNT_UPDATED);
        if (AppConfig.DEBUG) {
            filter.addAction(ACTION_SET_ACCOUNT_SETTINGS);
        }

        mContext.registerReceiver(mBroadcastReceiver, filter, AppConfig.PERMISSION_BROADCAST, null);
        mRegistered = true;
        if(mNetworkEventRegister != null) {
        	mNetworkEventRegister.registerNetworkEvent(this);
        }
        if(mBatteryExEventRegister != null) {
        	mBatteryExEventRegister.registerBatteryEventListener(this);
        }
    }

    /**
     * The mRegistered guard matters because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private void unregisterContentObserver() {
        if (mRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }
        if(mNetworkEventRegister != null) {
        	mNetworkEventRegister.unregisterNetworkEvent(this);
        }
        if(mBatteryExEventRegister != null) {
        	mBatteryExEventRegister.unregisterBatteryEventListener(this);
        }
    }

    /**
     * Closes the adapter, drops the listeners and removes the pending event runnable, so no
     * notification update runs after the component is gone.
     */
    public void close() {
        if (mSyncAdapterInterfaces != null) {
        	mSyncAdapterInterfaces.close();
        }
        if(mNetworkEventRegister != null) {
        	mNetworkEventRegister.unregisterNetworkEvent(this);
        }

        unregisterContentObserver();

        // Removes only the runnable currently held in mManageEventThread; an earlier instance that
        // event() replaced is not removed by this call.
        mHandler.removeCallbacks(mManageEventThread);
    }

    @Override
    public int stopSync() {
        stopSync(false);
        return 0;
    }

    protected PowerManager.WakeLock mWakeLock;

    /**
     * Acts only while a sync runs. mSyncStopping is set before the engine is asked to stop, so
     * that isSyncing turns false at once, a waiting start request reports STOPPED and launchSync
     * records the interruption.
     */
    public void stopSync(boolean a_ForceCloseConnection) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "stopSync ");
        }
        if (mSyncStarted) {
        	mSyncStopping = true;
        	mRemoteSyncManager.stopSync(a_ForceCloseConnection, true);
        }
    }

    /**
     * Blocks the calling thread, a StartSync worker, by polling mSyncStarted every 100 ms until
     * the running sync ends; mWaiting marks this so that startSync(Intent) refuses any other
     * request meanwhile. Sleep interruptions are ignored and the loop continues.
     */
    public void waitEndSync() {
        if (mSyncStarted) {
            mWaiting = true;
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "startSync - sync already started, wait the end");
            }
            do {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    // nothing to do
                }
            } while (mSyncStarted);

            mWaiting = false;
        }
    }

    /**
     * Sends the given intent as it is, so the caller must have set ACTION_START_SYNC and the
     * request extras.
     */
    public static void startSync(Context a_Context, Intent a_Intent) {
    	a_Context.sendBroadcast(a_Intent);
    }
/**
 * Method started from the sync adapter interface ({@link IABSyncLauncher}).
 */
    @Override
    public void startSync(String a_Authority, Bundle a_Extras) {
    	// The authority is ignored; the adapter's extras are turned into a normal start request.
    	startSync(a_Extras);    	
    }

    /**
     * Method for starting SyncAdapter. 
     */
    private void startSync(Bundle a_Extras) {
        // Turns sync adapter extras into a full start intent for the contact database. Missing
        // values get defaults: SYNC_CMD_MULTI_DBS, client alert, and the roaming permission from
        // the system setting. Resume is forced to true and retry to false.
        boolean bSyncWhileRoaming = syncWhileRoaming();
        Intent oIntent = new Intent(ACTION_START_SYNC).putExtra(SYNC_CMD, SYNC_CMD_MULTI_DBS)
        		.putExtra(SYNC_SERVICE_DATABASES, new int[] { getContactDBId() });
        if (a_Extras != null) {
            if (a_Extras.getInt(SYNC_CMD, -1) == -1) {
                a_Extras.putInt(SYNC_CMD, SYNC_CMD_MULTI_DBS);
            }
            a_Extras.putBoolean(SYNC_SERVICE_RESUME, true);
            a_Extras.putBoolean(SYNC_SERVICE_ROAMING, bSyncWhileRoaming);
            if (a_Extras.getInt(SYNC_SERVICE_SYNC_TYPE, -1) == -1) {
                a_Extras.putInt(SYNC_SERVICE_SYNC_TYPE, SYNC_TYPE_CLIENT_ALERT);
            }
            a_Extras.putBoolean(SYNC_SERVICE_RETRY_SYNC, false);
            // stopIfNoChange can be set either with stopifnochange, or with force param, or upload param
            if (!a_Extras.containsKey(SYNC_SERVICE_STOP_IF_NO_CHANGE)) {
                boolean bStopIfNotChange;
                if (a_Extras.containsKey("force")) {
                    if (a_Extras.getBoolean("force") == false) {
                        bStopIfNotChange = true;
                    }
                    else {
                        bStopIfNotChange = false;
                    }
                }
                else if (!a_Extras.containsKey("upload")){
                    bStopIfNotChange = true;
                }
                else {
                    bStopIfNotChange = a_Extras.getBoolean("upload");
                }
                a_Extras.putBoolean(SYNC_SERVICE_STOP_IF_NO_CHANGE, bStopIfNotChange);
            }

            // The modes array comes from the single SYNC_SERVICE_MODE, 200 by default. putExtras
            // runs last, so any key in the extras, including an explicit modes or databases array,
            // overwrites what was set just before.
            oIntent.putExtra(SYNC_SERVICE_MODES, new int[] { a_Extras.getInt(SYNC_SERVICE_MODE, 200) }).putExtras(a_Extras);
        }
        else {
            // Without extras the request is the default one: contact database, mode 200, resume,
            // client alert, no retry, stop if nothing changed.
            oIntent.putExtra(SYNC_SERVICE_MODES, new int[] { 200 })
                   .putExtra(SYNC_SERVICE_RESUME, true)
                   .putExtra(SYNC_SERVICE_ROAMING, bSyncWhileRoaming)
                   .putExtra(SYNC_SERVICE_SYNC_TYPE, SYNC_TYPE_CLIENT_ALERT)
                   .putExtra(SYNC_SERVICE_RETRY_SYNC, false)
                   .putExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, true);
        }
        // Runs on the caller's thread; it returns only after the sync ends or the request is
        // refused.
        startSync(oIntent);
    }

    /**
     * Accepts or refuses one start request. Every refusal broadcasts ACTION_SYNC_CANNOT_START with
     * the request's databases, modes, cookie and retry permission, so the requester can match it.
     * An accepted request broadcasts ACTION_SYNC_STARTED and then runs the whole sync on this
     * thread through launchSync.
     */
    public void startSync(Intent a_Intent) {
        if (AppConfig.DEBUG) {
            Log.i("PHONEBOOK", TAG + "startSync - " + a_Intent.toString());
        }
        TSyncParam oSyncParam = new TSyncParam(a_Intent);

        // A request that arrives while a sync runs and is not stopping is refused at once; while a
        // stop is in progress it goes on and waits for the running sync to end.
        if(!mSyncStopping && mSyncStarted) {
            if (AppConfig.DEBUG) {
                Log.i("PHONEBOOK", TAG + "startSync - sync already started");
            }
            mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START).putExtra(SYNC_RET_ERROR, CLIENTENUM.RetCode.SYNC_ALREADY_STARTED)
                    .putExtra(SYNC_DBS, oSyncParam.DbIds).putExtra(SYNC_MODES, oSyncParam.SyncModes).putExtra(SYNC_COOKIES, oSyncParam.Cookie)
                    .putExtra(SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));
        } else {

            // Clears the stopping flag so that a stop issued during the coming wait can be
            // detected afterwards.
            mSyncStopping = false;
            mSyncParam = oSyncParam;

            if (AppConfig.DEBUG) {
                Log.i("PHONEBOOK", TAG + "startSync - " + mSyncParam.SyncCmd + " - " + mSyncParam.SyncModes.toString());
            }

            // Only one request may wait; a second one is refused even though mSyncParam was
            // already replaced by it.
            if(mWaiting) {
                if (AppConfig.DEBUG) {
                    Log.i("PHONEBOOK", TAG + "startSync - sync already waiting");
                }
                mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START).putExtra(SYNC_RET_ERROR, CLIENTENUM.RetCode.SYNC_ALREADY_STARTED)
                                            .putExtra(SYNC_DBS, oSyncParam.DbIds).putExtra(SYNC_MODES, oSyncParam.SyncModes)
                                            .putExtra(SYNC_COOKIES, oSyncParam.Cookie).putExtra(SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));
            } else {
                // Returns at once when no sync is running.
                waitEndSync();
                // A stop arrived while this request waited, so the stop also cancels it.
                if(mSyncStopping) {
                    if (AppConfig.DEBUG) {
                        Log.i("PHONEBOOK", TAG + "startSync - sync stopped");
                    }
                    mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START).putExtra(SYNC_RET_ERROR, CLIENTENUM.RetCode.STOPPED)
                                .putExtra(SYNC_DBS, oSyncParam.DbIds).putExtra(SYNC_MODES, oSyncParam.SyncModes)
                                .putExtra(SYNC_COOKIES, oSyncParam.Cookie).putExtra(SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));
                } else {

                    // Another start request may have got here first
                    synchronized (this) {
                        if (mSyncStarted) {
                            mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START).putExtra(SYNC_RET_ERROR, CLIENTENUM.RetCode.SYNC_ALREADY_STARTED)
                                    .putExtra(SYNC_DBS, oSyncParam.DbIds).putExtra(SYNC_MODES, oSyncParam.SyncModes).putExtra(SYNC_COOKIES, oSyncParam.Cookie)
                                    .putExtra(SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));
                            return;
                        }
                        mSyncStarted = true;
                    }

                    // Check if user has an account
                    if (!checkAccount()) {
                        if (AppConfig.DEBUG) {
                            Log.i("PHONEBOOK", TAG + "startSync - no account we do nothing");
                        }
                        mSyncStarted = false;
                        mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START).putExtra(SYNC_RET_ERROR, 8205)
                                .putExtra(SYNC_DBS, oSyncParam.DbIds).putExtra(SYNC_MODES, oSyncParam.SyncModes)
                                .putExtra(SYNC_COOKIES, oSyncParam.Cookie).putExtra(SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));
                    } else {

                        if (oSyncParam.RetrySync) {

                            // Throttles retry requests. With a 5-minute interval (300000 ms) and
                            // the last accepted retry 120000 ms ago, the request is refused. The
                            // first retry, with mLastRetrySyncTime 0, is accepted and records the
                            // current time.
                            if ( (mLastRetrySyncTime > 0) && ((System.currentTimeMillis() - mLastRetrySyncTime) < mRetrySyncMinInterval) ) {
                                mSyncStarted = false;
                                mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START).putExtra(SYNC_RET_ERROR, CLIENTENUM.RetCode.SYNC_ALREADY_STARTED)
                                        .putExtra(SYNC_DBS, oSyncParam.DbIds).putExtra(SYNC_MODES, oSyncParam.SyncModes)
                                        .putExtra(SYNC_COOKIES, oSyncParam.Cookie).putExtra(SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));
                                return;
                            } else {
                                mLastRetrySyncTime = System.currentTimeMillis();
                            }
                        }
                        // Any type other than SYNC_TYPE_MANUAL is passed as an automatic sync; a
                        // non-zero result is a RetCode that names the refusal.
                        int iRet = canLaunchSync(oSyncParam.Roaming, (mSyncParam.SyncType == SYNC_TYPE_MANUAL ? false : true));
                        if (iRet == 0) {
                            // Sent before the engine runs; it carries the cookie and the item LUID
                            // so that listeners can tie later state broadcasts to this request.
                            mContext.sendBroadcast(new Intent(ACTION_SYNC_STARTED).putExtra(SYNC_COOKIES, oSyncParam.Cookie).putExtra(SYNC_SERVICE_ITEM_LUID, oSyncParam.ItemLuid));
                            launchSync(mSyncParam);
                        } else {
                            if (AppConfig.DEBUG) {
                                Log.i("PHONEBOOK", TAG + "startSync - cannot launch the sync");
                            }
                            mContext.sendBroadcast(new Intent(ACTION_SYNC_CANNOT_START).putExtra(SYNC_RET_ERROR, iRet).putExtra(SYNC_DBS, oSyncParam.DbIds)
                                    .putExtra(SYNC_MODES, oSyncParam.SyncModes)
                                    .putExtra(SYNC_COOKIES, oSyncParam.Cookie)
                                    .putExtra(SYNC_TYPE, oSyncParam.SyncType)
                                    .putExtra(SYNC_SERVICE_RETRY_ALLOWED, oSyncParam.RetryAllowed));
                            mSyncStarted = false;

                            // setSyncType runs first so that the history entry saved right after
                            // records the last sync type matching the refused modes, with the
                            // refusal code as its error.
                            setSyncType(mRemoteSyncManager, mSyncParam.SyncModes);
                            SyncProvider.saveHistory(mContext, 0, System.currentTimeMillis(), 0,
                                    mRemoteSyncManager.getSyncInfos().getLastSyncInfos().getLastSyncType(),
                                    (mSyncParam.SyncType == SYNC_TYPE_MANUAL ? false : true), iRet, 0, null, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the sync in the calling thread while holding the wake lock,
     * then broadcasts its result.
     */
    protected void launchSync(final TSyncParam a_SyncParam) {
    			try {

    	            int retCode;
    	            boolean result = false;

    	            // Cleared before the run and set to 1 afterwards only when the sync was
    	            // suspended or stopped, so the preference reflects the latest run.
    	            PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "syncinterrupted", 0);
    	            // Headers must be ready before the engine opens its first connection.
    	            setHttpHeader(a_SyncParam);
    	            
    	            if (AppConfig.DEBUG) {
    	                Log.v("PHONEBOOK", TAG + "launchSync Acquire WakeLock " + mWakeLock.toString());
    	            }
    	            // The finally block releases the wake lock whatever happens in the run.
    	            mWakeLock.acquire();
    	            SyncContactObserver.unsetObserver(mContext);
    	            SyncEventsManager.unsetObserver(mContext);
    	            if (AppConfig.DEBUG) {
                    Log.v("PHONEBOOK", TAG + "startSync - multi databases");
    	            }
    	            // Recorded before the run so that a network loss during it can be resumed
    	            // through resumeLastSync.
    	            mOngoingSyncParam = a_SyncParam;
    	            retCode = startSync(a_SyncParam);

                    if (mSyncSuspended || mSyncStopping) {
                        PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "syncinterrupted", 1);
                    }
                    // BAD_AUTHENTICATION, when not authenticating by MSISDN, sets backupmode to 1
                    // and turns the reminder on, but only if backupmode was not already 1.
                    if (retCode == CLIENTENUM.RetCode.BAD_AUTHENTICATION && !AppConfig.AUTH_MSISDN) {
                        if (PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1) != 1) {
                        	PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1);
                        	PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "reminder", true);
                        }
                    } else if (retCode == CLIENTENUM.RetCode.NOT_ALLOWED) {
        				PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);
                    	PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "reminder", false);
                    	PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", 1);  
                    } else if (retCode == CLIENTENUM.RetCode.TOKEN_EXPIRED) {
                        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                        // non-activity context.
                        Intent intent = new Intent(ACTION_VIEW_MESSAGE_TOKEN_EXPIRED);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mContext.startActivity(intent);
                    }
    	                
    	            SyncContactObserver.setObserver(mContext);
    	            SyncEventsManager.setObserver(mContext);
    	            
    	            SyncScheduleManager.resetSchedule(mContext, false);

    	            // On success the code reported in the broadcast becomes the engine's last sync
    	            // error, while SYNC_OK stays true, so listeners see both the overall result
    	            // and the recorded error.
    	            if (retCode == 0) {

    	                result = true;
    	                retCode = mRemoteSyncManager.getSyncInfos().getLastSyncInfos().getLastSyncError();
    	            }
    	            else if (retCode == CLIENTENUM.RetCode.FORBIDDEN) {
    	                enableAutoSync(false, false);
    	                SyncAppStatusManager.setBlacklistedStatus(mContext);
    	            } else if (retCode == CLIENTENUM.RetCode.SIM_SWAP_FORBIDDEN) {
                        enableAutoSync(false, false);
                        SyncAppStatusManager.reset(mContext);
                    } else if (retCode == CLIENTENUM.RetCode.UNKNOWN_DEVICE) {
                        if (AppConfig.DEBUG) {
                            Log.v("PHONEBOOK", TAG + "launchSync - UNKNOWN_DEVICE disable auto sync");
                        }
                        enableAutoSync(false, true);
                    } else if (retCode == CLIENTENUM.RetCode.NEW_CRITICAL_VERSION) {
                        setNewVersionAvailable(2);
                    }
    	            
                    if (AppConfig.DEBUG) {
                        Log.i("PHONEBOOK", TAG + "startSync - sync finished with " + (result ? "success" : "failure") + " - retCode : " + retCode);
                    }

                    // A wifi authentication request is forwarded only while on wifi; in every
                    // other case ACTION_SYNC_TERMINATED is sent.
                    if ((retCode == CLIENTENUM.RetCode.WIFI_AUTH_REQUESTED) && PhoneStateManager.isWifiNetWork(mContext)) {
                        mContext.sendBroadcast(new Intent(ACTION_WIFI_AUTH_REQUESTED).putExtra(PARAM_SOURCE, SOURCE_SYNC).putExtra(SYNC_COOKIES, a_SyncParam.Cookie));
                    }
    	            else {
    	                BLastSyncInfos infos = mRemoteSyncManager.getSyncInfos().getLastSyncInfos();
    	                // Parallel arrays: listDB[i] and listResults[i] come from the same
    	                // database entry of the last sync infos.
    	                int[] listDB = new int[infos.getNbDatabases()];
    	                int[] listResults = new int[listDB.length];
                    for (int i = 0; i < listDB.length; i++) {
                        listDB[i] = infos.getDatabase(i).DbId;
                        listResults[i] = infos.getDatabase(i).LastError;
                    }
                    mContext.sendBroadcast(new Intent(ACTION_SYNC_TERMINATED).putExtra(SYNC_OK, result).putExtra(SYNC_LIST_DB, listDB).putExtra(SYNC_LIST_RESULTS, listResults)
                            .putExtra(SYNC_RET_ERROR, retCode).putExtra(SYNC_DBS, a_SyncParam.DbIds)
                            .putExtra(SYNC_MODES, a_SyncParam.SyncModes).putExtra(SYNC_COOKIES, a_SyncParam.Cookie)
                            .putExtra(SYNC_TYPE, a_SyncParam.SyncType).putExtra(SYNC_SERVICE_RETRY_ALLOWED, a_SyncParam.RetryAllowed));
    	            }
    	            
                    	// The progress notification is hidden through a broadcast, which the
                    	// receiver handles on the main thread, and then the started flag is
                    	// cleared so that a waiting request can proceed.
                    	hideNotification(mContext, false);
    	            mSyncStarted = false;

    	        } catch (Exception ex) {
    	            if (AppConfig.DEBUG) {
    	                Log.e("PHONEBOOK", TAG + "launchSync failed exception", ex);
    	            }
    	        } finally {
    	            if (AppConfig.DEBUG) {
    	                Log.v("PHONEBOOK", TAG + "launchSync Release WakeLock " + mWakeLock.toString());
    	            }
    	            mWakeLock.release();
    	        }
    }

    /**
     * Points the update notification at the configured APK URL when there is one, otherwise at a
     * market search for this package. Type 1 shows the normal text, type 2 the critical text, and
     * any other value shows nothing.
     */
    private void showNewVersionNotification(int a_NewVersionType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (AppConfig.APK_DOWNLOAD_URL != null && AppConfig.APK_DOWNLOAD_URL.length() > 0 ) {
            intent.setData(Uri.parse(AppConfig.APK_DOWNLOAD_URL));
        }
        else {
            intent.setData(Uri.parse("market://search?q=pname:" + mContext.getPackageName()));
        }

        switch (a_NewVersionType) {
        case 1:
            showSimpleNotification(mContext.getString(R.string.update_available_text), intent);
            break;
        case 2:
            showSimpleNotification(mContext.getString(R.string.update_critical_text), intent);
            break;
        default:
            break;
        }
    }

    @Override
    public boolean event(int a_nSyncState, int a_nDbId, String a_sParam, long a_lParam1, long a_lParam2, long a_lParam3, long a_lParam4) {
        if (mHandler != null && mManageEventThread != null) {
            if (mManageEventThread.mFinished) {
                mManageEventThread.mFinished = false;
            } else {
                mManageEventThread = new ManageEventThread();
            }
            mManageEventThread.mnSyncState = a_nSyncState;
            mManageEventThread.mnDbId = a_nDbId;
            mManageEventThread.msParam = a_sParam;
            mManageEventThread.mlParam1 = a_lParam1;
            mManageEventThread.mlParam2 = a_lParam2;
            mManageEventThread.mlParam3 = a_lParam3;
            mManageEventThread.mlParam4 = a_lParam4;
            mHandler.post(mManageEventThread);
        }
        // Returns true for every event.
        return true;
    }

    /**
     * Handles one engine event on the handler thread. It fills an ACTION_SYNC_STATE broadcast with
     * state-specific extras and sends it for every state. Progress notifications are updated only
     * when no native adapter is used, because with one the method runs in silent mode.
     */
    public boolean eventThread(int a_nSyncState, int a_nDbId, String a_sParam, long a_lParam1, long a_lParam2, long a_lParam3, long a_lParam4) {
        
        StringBuilder strTitle = new StringBuilder(200);
        boolean bSilentMode = (mUseNatifSyncAdapter && (mSyncAdapterInterfaces != null));
    	
        Intent i = new Intent(ACTION_SYNC_STATE);
        i.putExtra(SYNC_STATE, a_nSyncState);

        switch (a_nSyncState) {
        // lParam1 is the current size, lParam2 the total size and lParam3 the current item index,
        // as the extra keys they are stored under show.
        case CLIENTENUM.SyncState.SENDING_ITEMS: { // sending items
                if (AppConfig.DEBUG) {
                    Log.w("PHONEBOOK", TAG + "CLIENTENUM.SyncState.SENDING_ITEMS - a_sParam" + a_sParam + " a_lParam1 " + a_lParam1 + " a_lParam2 " + a_lParam2);
                }
                i.putExtra(ITEM_NAME, a_sParam);
                i.putExtra(CURRENT_ITEM, a_lParam3);
                i.putExtra(CURRENT_SIZE, a_lParam1);
                i.putExtra(SIZE, a_lParam2);
                // While sending, the notification changes only once an item is complete, when the
                // current size equals the total; for example 4096 of 4096 updates it and 1024 of
                // 4096 does not. It is posted again only when setProgression returns true.
                if (!bSilentMode && (a_lParam1 == a_lParam2)) {
                    strTitle.append(getTextSyncNotification(mContext.getString(R.string.sync_sending), a_nDbId));
                    if (a_sParam != null)
                        strTitle.append(" (").append(a_sParam).append(")");
                    if (mMyNotificationProgressBar != null) {
                        if (mMyNotificationProgressBar.setProgression(strTitle, a_lParam3)) {
                            mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar);
                        }
                    } else {
                        if (AppConfig.DEBUG) {
                            Log.v("PHONEBOOK", TAG + "mMyNotificationProgressBar FAILED null");
                        }
                    }
                }
                break;
            }

        // Unlike sending, every receiving event updates the notification text, again posted only
        // when setProgression returns true.
        case CLIENTENUM.SyncState.RECEIVING_ITEMS: { // receiving items
                i.putExtra(ITEM_NAME, a_sParam);
                i.putExtra(CURRENT_ITEM, a_lParam3);
                i.putExtra(CURRENT_SIZE, a_lParam1);
                i.putExtra(SIZE, a_lParam2);
                if (AppConfig.DEBUG) {
                    Log.w("PHONEBOOK", TAG + "CLIENTENUM.SyncState.SENDING_ITEMS - a_sParam" + a_sParam + " a_lParam1 " + a_lParam1 + " a_lParam2 " + a_lParam2);
                }
                if (!bSilentMode) {
                    strTitle.append(getTextSyncNotification(mContext.getString(R.string.sync_receiving), a_nDbId));
                    if (a_sParam != null)
                        strTitle.append(" (").append(a_sParam).append(")");
                    if (mMyNotificationProgressBar != null) {
                        if (mMyNotificationProgressBar.setProgression(strTitle, a_lParam3)) {
                            mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar);
                        }
                    }
                    else {
                    	if (AppConfig.DEBUG) {
                            Log.v("PHONEBOOK", TAG + "mMyNotificationProgressBar FAILED null");
                    	}
                    }
                }
                break;
            }

        case CLIENTENUM.SyncState.SUSPENDING: // sync suspending
            if (!bSilentMode) {
                showNotification(mContext.getString(R.string.sync_sync_suspending));
            }
            break;
        case CLIENTENUM.SyncState.SUSPENDED: // sync suspended
            if (!bSilentMode) {
                showNotification(mContext.getString(R.string.sync_suspended));
            }
            break;

        // lParam1 is the item count, lParam2 the size and lParam3 the database id; the text and
        // notification change only when there is at least one item to send.
        case CLIENTENUM.SyncState.SENDING_NUMBER_OF_CHANGES: { // local database size
                i.putExtra(ITEM_COUNT, a_lParam1);
                i.putExtra(SIZE, a_lParam2);
                i.putExtra(DATABASE_ID, a_lParam3);

                if (!bSilentMode) {
                    if(mMyNotificationProgressBar != null) {
                        mMyNotificationProgressBar.setItemCount(a_lParam1);
                        if(a_lParam1 > 0) {
                            mMyNotificationProgressBar.updateText(getTextSyncNotification(mContext.getString(R.string.sync_sending), a_nDbId));
                            mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar);
                        }
                    } else {
                        if (AppConfig.DEBUG) {
                            Log.v("PHONEBOOK", TAG + "mMyNotificationProgressBar FAILED null");
                        }
                    }
                }

                break;
            }

        // Same as the local case, with the receiving label.
        case CLIENTENUM.SyncState.RECEIVING_NUMBER_OF_CHANGES: { // remote database size
                i.putExtra(ITEM_COUNT, a_lParam1);
                i.putExtra(SIZE, a_lParam2);
                i.putExtra(DATABASE_ID, a_lParam3);
                if (!bSilentMode) {
                    if(mMyNotificationProgressBar != null) {
                        mMyNotificationProgressBar.setItemCount(a_lParam1);
                        if(a_lParam1 > 0) {
                            mMyNotificationProgressBar.updateText(getTextSyncNotification(mContext.getString(R.string.sync_receiving), a_nDbId));
                            mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar);
                        }
                    } else {
                        if (AppConfig.DEBUG) {
                            Log.v("PHONEBOOK", TAG + "mMyNotificationProgressBar FAILED null");
                        }
                    }
                }

                break;
            }

        case CLIENTENUM.SyncState.FINALIZING: // finalizing
            if (!bSilentMode) {
            	if(mMyNotificationProgressBar != null) {
	            	mMyNotificationProgressBar.updateText(mContext.getString(R.string.sync_finalizing));
	            	mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar);
	            } else {
	                if (AppConfig.DEBUG) {
	                    Log.v("PHONEBOOK", TAG + "mMyNotificationProgressBar FAILED null");
	                }
	            }
            }
            break;

        // Authentication succeeded, so the progress notification is created or refreshed with the
        // start text.
        case CLIENTENUM.SyncState.AUTHENTICATED: // sync starting
            if (!bSilentMode) {
                showNotification(mContext.getString(R.string.service_sync_started));
            }
            break;
        case CLIENTENUM.SyncState.NEW_VERSION_AVAILABLE: { // new version available
                // A new version reported during a sync is a normal update, type 1.
                setNewVersionAvailable();
                break;
            }
            case CLIENTENUM.SyncState.RENEW_TOKEN: // token renewal needed
            	// The token renewal notification opens the system wifi settings when tapped.
            	showSimpleNotification(mContext.getString(R.string.sync_renew_token), new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
        default:
                break;
        }

        mContext.sendBroadcast(i);

        return true;
    }

    /**
     * Makes sure the default account (index 0) exists and has both server URLs. A missing account
     * is created from the config; an existing one gets at most one missing URL filled per call,
     * the main URL before the wifi URL. It returns false only when account index 1 has a username
     * and label but no matching contact account exists.
     */
    protected boolean checkAccount() {
        TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(mContext, 0);
        if (syncAccount == null) {
            syncAccount = new TVoxSyncAccount(mAccountLogin, mAccountPassword, getSyncServerUrl(), getSyncServerUrlWifi(), getContactDBName(), AppConfig.SYNC_WHILE_ROAMING, AppConfig.SYNC_OVER_WIFI, false);
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "checkAccount - create account");
            }
            syncAccount.create(mContext);
        } else {
            if (syncAccount.SyncServerUrl == null || syncAccount.SyncServerUrl.length() == 0) {
                syncAccount.SyncServerUrl = getSyncServerUrl();
                syncAccount.save(mContext);
            } else if (syncAccount.SyncServerUrlWifi == null || syncAccount.SyncServerUrlWifi.length() == 0) {
                syncAccount.SyncServerUrlWifi = getSyncServerUrlWifi();
                syncAccount.save(mContext);
            }
        }

        syncAccount = TVoxSyncAccount.getDefault(mContext, 1);
        if ( (syncAccount != null) && (syncAccount.Username != null && syncAccount.Label != null) ) {
        	ContactAccount contactAccount = ContactAccountFactory.createEmpty(mContext);
            contactAccount.name = syncAccount.Username;
            contactAccount.type = syncAccount.Label;
            if ( !contactAccount.exist()) {
                // The receiver reads PARAM_AUTOSYNC and PARAM_SYNCABLE, both absent from this
                // intent, so it calls enableAutoSync(false, false).
                mContext.sendBroadcast(new Intent(ACTION_ENABLE_AUTO_SYNC).putExtra(PARAM_VALUE, false));
                return false;
            }
        }
        return true;
    }

    /**
     * Updates the default account, changing only the values that are not null. When there is no
     * account, it creates one with the given login and password and the given URL, or the
     * configured URL when that is null.
     */
    protected void setAccountSettings(String a_Login, String a_Password, String a_Url) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "setAccountSettings() - login = " + a_Login + " url = " + a_Url);
        }

        TVoxSyncAccount acc = TVoxSyncAccount.getDefault(mContext, 0);
        if (acc != null) {
            if (a_Login != null) {
                acc.Username = a_Login;
            }

            if (a_Password != null) {
                acc.Password = a_Password;
            }

            if (a_Url != null) {
                acc.SyncServerUrl = a_Url;
            }

            acc.save(mContext);
        } else {
            acc = new TVoxSyncAccount(a_Login, a_Password, (a_Url != null ? a_Url : getSyncServerUrl()), getSyncServerUrlWifi(), getContactDBName(), AppConfig.SYNC_WHILE_ROAMING, AppConfig.SYNC_OVER_WIFI,
                    false);
            acc.create(mContext);
        }
    }

    /**
     * Returns 0 when a sync may start, otherwise the RetCode of the first failed check, in this
     * order: first use, SIM swap, low battery, no connectivity, then the network type. The first
     * two can notify the user and show a toast; the others first remove any earlier simple
     * notification.
     */
    public int canLaunchSync(boolean a_SyncWhileRoaming, boolean a_AutoSync) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "canLaunchSync");
        }
        int iRet = 0;

        if (isFirstUse()) {
            iRet = CLIENTENUM.RetCode.NOT_INITIALIZED;
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK", TAG + "canLaunchSync - isFirstUse");
            }

            if (mbModeAppStatus) {
                mContext.sendBroadcast(new Intent("com.dalvato.syncappstatusmanager.phonebook.actiongetappstatus"));
            } else {
                mContext.sendBroadcast(new Intent("com.dalvato.SyncFirstUseManager.phonebook.SYNC_FIRST_USE"));
            }

            if(mNotifyUserOnSyncError) {
                showSimpleNotification(mContext.getResources().getString(R.string.sync_first_use), CLIENTENUM.RetCode.NOT_INITIALIZED);
                if (mUiFromService != null) {
                    mUiFromService.makeText(mContext, mContext.getResources().getString(R.string.sync_first_use_toast), Toast.LENGTH_SHORT);
                }
            }

        } else if (mSimSwapManagement && mPhoneStateShareObject.getSimSwapped()) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK", TAG + "canLaunchSync - SIM has been swapped");
            }
            iRet = CLIENTENUM.RetCode.SIM_SWAP_FORBIDDEN;
            if(mNotifyUserOnSyncError) {
                showSimpleNotification(mContext.getResources().getString(R.string.sim_swap), CLIENTENUM.RetCode.SIM_SWAP_FORBIDDEN);
                if (mUiFromService != null) {
                    mUiFromService.makeText(mContext, mContext.getResources().getString(R.string.sim_swap_toast), Toast.LENGTH_SHORT);
                }
            }

        } else {

            hideSimpleNotification();
            if ( (mSyncCaresBatteryLevel) && (BatteryExManager.isBatteryLevelBad()) ) {
                if (AppConfig.DEBUG) {
                    Log.w("PHONEBOOK", TAG + "canLaunchSync - Battery level is too low");
                }
                iRet = CLIENTENUM.RetCode.LOW_BATTERY;
            }
            else {
                if (!mPhoneStateShareObject.getConnected()) {
                   iRet = CLIENTENUM.RetCode.NETWORK_UNAVAILABLE;
                   if (AppConfig.DEBUG) {
                       Log.w("PHONEBOOK", TAG + "canLaunchSync - No Connectivity");
                   }
                } else if ((syncOverWifi() && PhoneStateManager.isWifiNetWork(mContext)) || a_SyncWhileRoaming || !mPhoneStateShareObject.getRoaming()) {
                   // Even when roaming is allowed, a wifi connection is refused with NETWORK_WIFI
                   // if syncing over wifi is not allowed.
                   if (!syncOverWifi() && PhoneStateManager.isWifiNetWork(mContext)) {
                       iRet = CLIENTENUM.RetCode.NETWORK_WIFI;
                       if (AppConfig.DEBUG) {
                           Log.w("PHONEBOOK", TAG + "canLaunchSync - Wifi is activated");
                       }
                   } else {
                       if (AppConfig.DEBUG) {
                           Log.v("PHONEBOOK", TAG + "canLaunchSync = true");
                       }
                       iRet = 0;
                   }
                } else {
                    iRet = CLIENTENUM.RetCode.NETWORK_ROAMING;
                    if (AppConfig.DEBUG) {
                        Log.w("PHONEBOOK", TAG + "canLaunchSync - NetWork is roaming");
                    }
                }
            }
        }

        return iRet;
    }

    public void cleanMapping(int[] a_DbIds) {
        mRemoteSyncManager.removeMapping(a_DbIds);
    }

    /**
     * Delegates to the engine; no local state changes.
     */
    public void cleanPersistentInfos() {
        mRemoteSyncManager.cleanPersistentInfos();
    }

    /**
     * Uses every database id the connector factory declares, not only the databases of the last
     * sync.
     */
    public void cleanMapping() {
        mRemoteSyncManager.removeMapping(mConnectorFactory.getDeclaredDbIds());
    }

    /**
     * Clears the interruption and popup preferences and broadcasts ACTION_CLEAN_SERVICE, which the
     * receiver handles later on the main thread. With resetUrl it also rewrites both server URLs
     * of the default account from resources or config.
     */
    private void resetSyncInfos(boolean resetUrl) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "resetSyncInfos");
        }
        PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "syncinterrupted", 0);
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "popupAfterNChanges", false);
        cleanService(mContext);
        if (resetUrl) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "resetSyncInfos + resetUrl");
            }
            TVoxSyncAccount acc = TVoxSyncAccount.getDefault(mContext, 0);
            acc.SyncServerUrl = getServerUrl(mContext);
            acc.SyncServerUrlWifi = getServerUrlWifi(mContext);
            acc.save(mContext);
        }
    }

    /**
     * Builds the notification title. For the contact database the label is put before the contact
     * text, with a space between them; for any other database the label alone is used. An empty
     * label with a non-contact database gives an empty title.
     */
    private CharSequence getTextSyncNotification(String a_Str, int a_nDbId) {
        StringBuilder strTitle = new StringBuilder(200);
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getTextSyncNotification a_nDbId " + a_nDbId);
        }
        int dbID = getContactDBId();
        if (a_nDbId == dbID) {
            strTitle.append(mContext.getText(R.string.service_sync_contact));
        }

        if (!TextUtils.isEmpty(a_Str)) {
            if (!TextUtils.isEmpty(strTitle)) {
                strTitle.insert(0, a_Str + " ");
            } else {
                strTitle.append(a_Str);
            }
        }
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getTextSyncNotification strTitle " + strTitle);
        }

        return strTitle;
    }

    /**
     * True only between an accepted start and either the end of the sync or a stop request.
     */
    public boolean isSyncing() {
        return mSyncStarted && !mSyncStopping;
    }

    /**
     * Reads the syncing flag stored with the account, not the flags of this instance, so it can be
     * called without a reference to the component.
     */
    public static boolean isSyncing(Context aContext) {
        return TVoxSyncAccount.isSyncing(aContext);
    }

    /**
     * View of this instance that other components get through getShareObject; each method
     * delegates to the outer SyncManager and reads its live state.
     */
    public class SyncShareObject extends ShareObject implements SyncState {

    	public SyncShareObject(String name, Object object) {
            super(name, object);
        }
    	
    	@Override
        public int getCanLaunchSync(boolean a_SyncWhileRoaming, boolean a_AutoSync) {
            return canLaunchSync(a_SyncWhileRoaming, a_AutoSync);
        }

        @Override
        public int getModificationNumber() {
            return getModificationNb();
        }

        @Override
        public boolean getSyncing() {
            return isSyncing();
        }

        @Override
        public String getContactDBNameEx() {
            return getContactDBName();
        }

		@Override
		public String getSyncServerUrlEx() {
			return getSyncServerUrl();
		}

		@Override
		public String getSyncServerUrlWifiEx() {
			return getSyncServerUrlWifi();
		}

		@Override
		public void hideUINotification() {
			SyncManager.this.hideNotification();
		}

		@Override
		public void showUINotification(String msg, Intent a_Intent) {
			showSimpleNotification(msg, a_Intent);
		}

		@Override
		public boolean checkAccountSettings() {
			return checkAccount();
		}

		@Override
		public void cleanMappingForDbs(int[] a_DbIds) {
			cleanMapping(a_DbIds);
		}

		@Override
		public boolean isNatifSyncAdapter() {			
			return mUseNatifSyncAdapter;
		}
		
		/**
		 * Reads the auth token from the launcher's sync infos; it is null when the launcher has
		 * not been created.
		 */
		@Override
		public String getWifiTokenValue() {

            String authToken;

            if (mRemoteSyncManager != null) {

                authToken = mRemoteSyncManager.getSyncInfos().getAuthToken();
            }
            else {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG + "getClientID mRemoteSyncManager NULL");
                }
                authToken = null;
            }

            return authToken;
		}

        @Override
        public void setWifiTokenValue(String a_TokenValue) {

            // Stores the token in the launcher's sync infos; the call is dropped, with a debug
            // log, when the launcher is missing.
            if (mRemoteSyncManager != null) {

                mRemoteSyncManager.getSyncInfos().setAuthToken(a_TokenValue);
            }
            else {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG + "setWifiTokenValue mRemoteSyncManager NULL");
                }
            }
        }

        /**
         * Returns null when the launcher is missing or reading the client id throws IOException.
         */
        @Override
        public String getClientID() {

            String clientId = null;
            
            if (mRemoteSyncManager != null) {

                try {
                    clientId = mRemoteSyncManager.getSyncInfos().getClientId();
                } catch (IOException e) {
                    if (AppConfig.DEBUG) {
                        Log.e("PHONEBOOK", TAG + "getClientID IOException" + e.getMessage());
                    }
                    e.printStackTrace();
                }
            }
            else {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG + "getClientID mRemoteSyncManager NULL");
                }
            }

            return clientId;
        }
    }

    /**
     * Operations that the sync share object offers to other components.
     */
    public static interface SyncState {
        public int getCanLaunchSync(boolean a_SyncWhileRoaming, boolean a_AutoSync);
        public int getModificationNumber();
        public boolean getSyncing();
        public String getContactDBNameEx();
		public String getSyncServerUrlEx();
		public String getSyncServerUrlWifiEx();
		public void hideUINotification();
		public void showUINotification(String msg, Intent a_Intent);
		public boolean checkAccountSettings();
		public void cleanMappingForDbs(int[] a_DbIds);
		public boolean isNatifSyncAdapter();
		public String getWifiTokenValue();
        public void setWifiTokenValue(String clientToken);
        public String getClientID();
    }

    @Override
    public void networkSwitch() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "networkSwitch");
        }
        networkConnected();
    }

    @Override
    public void networkDisConnected() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "networkDisConnected");
        }

        if (isSyncing()) {
            mSyncSuspended = true;
            stopSync(mContext, true);
        }
    }

    @Override
    public void networkConnected() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "networkConnected");
        }
        boolean wifi = false;
        boolean roaming = false;
        if (!syncOverWifi() && PhoneStateManager.isWifiNetWork(mContext)) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK", TAG + "networkConnected WIFI network stop the sync");
            }
            stopSync(mContext, true);
            wifi = true;
        }

        if (!syncWhileRoaming() && (mPhoneStateShareObject != null) && (mPhoneStateShareObject.getRoaming())) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK", TAG + "networkConnected Roaming network stop the sync");
            }
            stopSync(mContext, true);
            roaming = true;
        }
        if (mSyncSuspended) {
            if (!wifi && !roaming) {
                resumeLastSync();
            }
            mSyncSuspended = false;
        }
    }

    @Override
    public void batteryLevelBad() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "batteryLevelBad");
        }
        if (isSyncing()) {
            if (mSyncCaresBatteryLevel) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "batteryLevelBad stopping current sync");
                }
                stopSync(false);
            } else {
                if (AppConfig.DEBUG) {
                    Log.w("PHONEBOOK", TAG + "batteryLevelBad no setting stop sync when battery is low");
                }
            }

        } else {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK", TAG + "batteryLevelBad no current sync");
            }
        }
    }

    @Override
    public void batteryLevelGood() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "batteryLevelGood");
        }
    }

    /**
     * Snapshot of one start request parsed from intent extras; the same object stays in mSyncParam
     * and mOngoingSyncParam for notifications and resume.
     */
    public class TSyncParam implements Cloneable {
        public int SyncCmd; // 0 for contact, 1 for multiple DBs
        public long Cookie;
        public int[] DbIds;
        public int[] SyncModes;
        public int Count;
        public boolean Resume;
        public boolean Roaming;
        public boolean StopIfNoChange;
        public long[] PhotoIds;
        public long[] VideoIds;
        public String FolderName;
        public String FolderGuid;
        public String ItemName;
        public String ItemLuid;
        public String ItemGuid;
        public int StartPos;
        public int Width;
        public int Height;
        public int Type;
        public int SyncType;
        public boolean RetrySync;
        public boolean RetryAllowed;
        public boolean SuspendAllowed;
        public boolean Detach;

        /**
         * Missing extras take these defaults: SyncCmd 0, Type -1, SyncType manual, SuspendAllowed
         * and RetryAllowed true, all other flags false, and arrays and strings null.
         * startSync(TSyncParam) rejects null or empty database or mode arrays with INTERNAL.
         */
        public TSyncParam(Intent a_Intent) {
            SyncCmd = a_Intent.getIntExtra(SYNC_CMD, 0);
            Cookie = a_Intent.getLongExtra(SYNC_COOKIES, 0);
            DbIds = a_Intent.getIntArrayExtra(SYNC_SERVICE_DATABASES);
            SyncModes = a_Intent.getIntArrayExtra(SYNC_SERVICE_MODES);
            Count = a_Intent.getIntExtra(SYNC_SERVICE_COUNT, 0);
            Resume = a_Intent.getBooleanExtra(SYNC_SERVICE_RESUME, false);
            SuspendAllowed = a_Intent.getBooleanExtra(SYNC_SERVICE_SUSPEND_ALLOWED, true);
            Roaming = a_Intent.getBooleanExtra(SYNC_SERVICE_ROAMING, false); // by default, doesn't sync while roaming
            StopIfNoChange = a_Intent.getBooleanExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, false); // by default, always do the exchange
            PhotoIds = a_Intent.getLongArrayExtra(PHOTO_IDS);
            VideoIds = a_Intent.getLongArrayExtra(VIDEO_IDS);
            FolderName = a_Intent.getStringExtra(SYNC_SERVICE_FOLDER_NAME);
            FolderGuid = a_Intent.getStringExtra(SYNC_SERVICE_FOLDER_GUID);
            ItemName = a_Intent.getStringExtra(SYNC_SERVICE_ITEM_NAME);
            ItemLuid = a_Intent.getStringExtra(SYNC_SERVICE_ITEM_LUID);
            ItemGuid = a_Intent.getStringExtra(SYNC_SERVICE_ITEM_GUID);
            StartPos = a_Intent.getIntExtra(SYNC_SERVICE_START_POS, 0);
            Width = a_Intent.getIntExtra(SYNC_SERVICE_WIDTH, 0);
            Height = a_Intent.getIntExtra(SYNC_SERVICE_HEIGHT, 0);
            Type = a_Intent.getIntExtra(SYNC_SERVICE_MEDIA_TYPE, -1);
            SyncType = a_Intent.getIntExtra(SYNC_SERVICE_SYNC_TYPE, SYNC_TYPE_MANUAL);
            RetrySync = a_Intent.getBooleanExtra(SYNC_SERVICE_RETRY_SYNC, false);
            RetryAllowed = a_Intent.getBooleanExtra(SYNC_SERVICE_RETRY_ALLOWED, true);
            Detach = a_Intent.getBooleanExtra(SYNC_SERVICE_DETACH, false);
        }

        @Override
        public Object clone() {
            TSyncParam syncParam = null;
            try {
                syncParam = (TSyncParam) super.clone();
                syncParam.SyncCmd = SyncCmd;
                syncParam.Cookie = Cookie;
                syncParam.DbIds = DbIds;
                syncParam.SyncModes = SyncModes;
                syncParam.Count = Count;
                syncParam.Resume = Resume;
                syncParam.Roaming = Roaming;
                syncParam.StopIfNoChange = StopIfNoChange;
                syncParam.PhotoIds = PhotoIds;
                syncParam.VideoIds = VideoIds;
                syncParam.FolderName = FolderName;
                syncParam.FolderGuid = FolderGuid;
                syncParam.ItemName = ItemName;
                syncParam.ItemLuid = ItemLuid;
                syncParam.ItemGuid = ItemGuid;
                syncParam.StartPos = StartPos;
                syncParam.Width = Width;
                syncParam.Height = Height;
                syncParam.Type = Type;
                syncParam.SyncType = SyncType;
                syncParam.RetrySync = RetrySync;
                syncParam.RetryAllowed = RetryAllowed;
            } catch (CloneNotSupportedException e) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", "TSyncParam - clone " + e);
                }
            }
            return syncParam;
        }

    }

    /**
     * On success, stores the current time under "photo" and/or "video" in the preflastsync
     * preferences, depending on which id lists are non-empty.
     */
    private void saveLastFileUploadTime(TSyncParam a_SyncParam, int a_RetCode) {
        if (a_RetCode == 0) {
            long now = System.currentTimeMillis();
            if (a_SyncParam.PhotoIds != null && a_SyncParam.PhotoIds.length > 0) {
                PreferencesManager.setLong(mContext, "preflastsync", "photo", now);
            }
            if (a_SyncParam.VideoIds != null && a_SyncParam.VideoIds.length > 0) {
                PreferencesManager.setLong(mContext, "preflastsync", "video", now);
            }
        }
    }

    /**
     * Needs both the folder and the item name. The path is the folder and item joined by "/",
     * prefixed with the photo path when TFileParams classifies the item as a photo and with the
     * music path otherwise; for a photo "x.jpg" in "A" that is PHOTO_PATH + "A/x.jpg".
     */
    private void sendMediaRefreshBroadcast(TSyncParam a_SyncParam) {
        if (a_SyncParam.FolderName != null && a_SyncParam.ItemName != null) {
            String file = a_SyncParam.FolderName + "/" + a_SyncParam.ItemName;
            if (TFileParams.getFileType(a_SyncParam.ItemName) == TFileParams.TYPE_PHOTO) {
                file = BFileConnector.PHOTO_PATH + file;
            } else {
                file = BFileConnector.MUSIC_PATH + file;
            }
            Intent i = new Intent("ActionRefreshMedia").putExtra("MediaFilename", file);
            i = i.putExtra("MediaContentType", (String) null);
            mContext.sendBroadcast(i);
        }
    }

    /**
     * Runs one engine sync and returns its RetCode. Requests with missing databases or modes fail
     * with INTERNAL. A first mode of 2001 or 2003 needs an ItemGuid and returns -1 without calling
     * the engine when it is null. In all other cases the engine runs with the same arguments.
     */
    protected int startSync(TSyncParam a_SyncParam) {
        int retCode;
        if (a_SyncParam.DbIds == null || a_SyncParam.DbIds.length == 0 || a_SyncParam.SyncModes == null || a_SyncParam.SyncModes.length == 0) {
            retCode = CLIENTENUM.RetCode.INTERNAL;
        } else {
            if ((a_SyncParam.SyncModes[0] == 2001) || (a_SyncParam.SyncModes[0] == 2003)) {
                if (a_SyncParam.ItemGuid == null) {
                    retCode = -1;   // just not calling the sync
                    if (AppConfig.DEBUG) {
                        Log.w("PHONEBOOK", TAG + "startSync - ItemGuid is null, won't sync");
                    }
                } else {
                    setSyncType(mRemoteSyncManager, a_SyncParam.SyncModes);
                    String[] dbNames = getDatabasesNames(a_SyncParam.DbIds);
                    Object[] conParameters = getConnectorParams(a_SyncParam);
                    // An item GUID limits the sync to that single item, given as a one-by-one
                    // array.
                    String[][] uids = null;
                    if (a_SyncParam.ItemGuid != null) {
                        uids = new String[][] { { a_SyncParam.ItemGuid } };
                    }

                    // Blocks until the engine finishes; Resume and SuspendAllowed are passed
                    // negated, and the current network type comes from PhoneStateManager.
                    retCode = mRemoteSyncManager.startSync(a_SyncParam.DbIds, a_SyncParam.SyncModes, dbNames, conParameters, uids, false, a_SyncParam.StopIfNoChange ,
                                                           a_SyncParam.Detach, mLight, !a_SyncParam.Resume, !a_SyncParam.SuspendAllowed, PhoneStateManager.getNetWorkType(mContext));

                    // COMMUNICATION marks the sync suspended for resumption; STOPPED keeps the
                    // current flag, so a stop caused by a network loss stays suspended; any other
                    // result clears it.
                    if (retCode == CLIENTENUM.RetCode.COMMUNICATION) {
                        mSyncSuspended = true;
                    } else if (retCode != CLIENTENUM.RetCode.STOPPED) {
                        mSyncSuspended = false;
                    }
                    saveLastFileUploadTime(a_SyncParam, retCode);
                    sendMediaRefreshBroadcast(a_SyncParam);

                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBOOK", TAG + "startSync - return " + retCode);
                        if (retCode == CLIENTENUM.RetCode.UNKNOWN_DEVICE) {
                            Log.v("PHONEBOOK", TAG + "startSync failed - UNKNOWN_DEVICE");
                        } else if (retCode == CLIENTENUM.RetCode.BAD_AUTHENTICATION) {
                            Log.v("PHONEBOOK", TAG + "startSync failed - BAD_AUTHENTICATION");
                        }
                    }
                    // Drops a queued progress event so that it cannot update the notification
                    // after it has been hidden.
                    mHandler.removeCallbacks(mManageEventThread);
                    
                    hideNotification(mContext, false);
                }
            } else {
                setSyncType(mRemoteSyncManager, a_SyncParam.SyncModes);
                String[] dbNames = getDatabasesNames(a_SyncParam.DbIds);
                Object[] conParameters = getConnectorParams(a_SyncParam);
                String[][] uids = null;
                if (a_SyncParam.ItemGuid != null) {
                    uids = new String[][] { { a_SyncParam.ItemGuid } };
                }
                retCode = mRemoteSyncManager.startSync(a_SyncParam.DbIds, a_SyncParam.SyncModes, dbNames, conParameters, uids, false, a_SyncParam.StopIfNoChange, 
                        a_SyncParam.Detach, mLight, !a_SyncParam.Resume, !a_SyncParam.SuspendAllowed, PhoneStateManager.getNetWorkType(mContext));
                if (retCode == CLIENTENUM.RetCode.COMMUNICATION) {
                    mSyncSuspended = true;
                } else { 
                    if (retCode != CLIENTENUM.RetCode.STOPPED) {
                        mSyncSuspended = false;
                    }
                }
                saveLastFileUploadTime(a_SyncParam, retCode);
                sendMediaRefreshBroadcast(a_SyncParam);
                if (AppConfig.DEBUG) {
                    Log.v("PHONEBOOK", TAG + "startSync - return " + retCode);
                    if (retCode == CLIENTENUM.RetCode.UNKNOWN_DEVICE) {
                        Log.v("PHONEBOOK", TAG + "startSync failed - UNKNOWN_DEVICE");
                    } else if (retCode == CLIENTENUM.RetCode.BAD_AUTHENTICATION) {
                        Log.v("PHONEBOOK", TAG + "startSync failed - BAD_AUTHENTICATION");
                    }

                }
                mHandler.removeCallbacks(mManageEventThread);
                
                hideNotification(mContext, false);
            }
        }
        return retCode;
    }

    /**
     * Number of pending changes in the contact database, computed by the engine with a fresh
     * contact connector parameter.
     */
    public int getModificationNb() {
        return SyncLauncher.getNumberOfChanges(mContext, mConnectorFactory, new TPimConnectorParameters(mContext, null), getContactDBId());
    }

    /**
     * One engine event waiting for the handler thread. mFinished is set after the event has been
     * handled so that event() can reuse the object.
     */
    private class ManageEventThread implements Runnable {

        boolean mFinished;
        int mnSyncState;
        int mnDbId;
        String msParam;
        long mlParam1;
        long mlParam2;
        long mlParam3;
        long mlParam4;

        @Override
        public void run() {
            eventThread(mnSyncState, mnDbId, msParam, mlParam1, mlParam2, mlParam3, mlParam4);
            mFinished = true;
        }
    }

    /**
     * Hook for subclasses; returning true enables the ACTION_CONTACT_MODIFIED sync.
     */
    protected boolean isSynclaunchedOnContactModification() {
        return false;
    }

    /**
     * First use lasts while the firstLaunch preference is true, its default, so a fresh install
     * counts as first use; without a context it returns false.
     */
    protected boolean isFirstUse() {
    	return mContext != null ? PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true) : false;
    }

    /**
     * Rebuilds the header map for one sync. x-vox-syncmode comes from SyncType, with unknown
     * values treated as manual, and x-vox-db-names is the comma-separated list of names.
     * x-vox-first-sync is added only when some database has its first sync. For DbIds {CONTACT,
     * SMS} where only SMS is new, the names are "contact,sms" and the first sync "sms".
     * addSpecificHttpHeader then lets subclasses add their own headers.
     */
    protected void setHttpHeader(TSyncParam a_SyncParam) {
        if (mHttpHeaders == null) {
            mHttpHeaders = new HashMap<String, String>();
        } else {
            mHttpHeaders.clear();
        }

        String syncMode;
        switch (a_SyncParam.SyncType) {
        case SYNC_TYPE_SCHEDULED:
            syncMode = SYNC_MODE_SCHEDULED;
            break;
        case SYNC_TYPE_CLIENT_ALERT:
            syncMode = SYNC_MODE_CLIENT_ALERT;
            break;
        case SYNC_TYPE_SERVER_ALERT:
            syncMode = SYNC_MODE_SERVER_ALERT;
            break;
        default:
            // SYNC_TYPE_MANUAL
            syncMode = SYNC_MODE_MANUAL;
            break;
        }
        mHttpHeaders.put("x-vox-syncmode", syncMode);

        if (mHttpHeaders == null) {
            mHttpHeaders = new HashMap<String, String>();
        }
        mHttpHeaders.put("x-vox-db-names", getDatabasesAsString(a_SyncParam.DbIds));
        String temp = getFirstSyncDatabasesAsString(a_SyncParam.DbIds);
        if (temp != null) {
            mHttpHeaders.put("x-vox-first-sync", temp);
        }

        addSpecificHttpHeader(a_SyncParam);
    }

    /**
     * Comma-separated names in request order, with no trailing comma; null for a null or empty
     * array.
     */
    public String getDatabasesAsString(int[] a_DBId) {
        String s = null;
        if (a_DBId != null && a_DBId.length != 0) {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < a_DBId.length; i++) {
                buffer.append(getDatabaseName(a_DBId[i]));
                if (i < a_DBId.length - 1) {
                    buffer.append(",");
                }
            }
            if(buffer.length() > 0) {
                s = buffer.toString();
            }
        }
        return s;
    }

    /**
     * Only databases whose first sync is pending are listed; it returns null when there are none,
     * so the header is then left out.
     */
    public String getFirstSyncDatabasesAsString(int[] a_DBId) {
        String s = null;
        if (a_DBId != null && a_DBId.length != 0) {
            StringBuilder buffer = new StringBuilder();
            for (int i = 0; i < a_DBId.length; i++) {
                if (mRemoteSyncManager.getSyncInfos().isDatabaseFirstSync(a_DBId[i])) {
                    if (buffer.length() > 0) {
                        buffer.append(",");
                    }
                    
                    buffer.append(getDatabaseName(a_DBId[i]));
                }
            }
            if(buffer.length() > 0) {
                s = buffer.toString();
            }
        }
        return s;
    }

    /**
     * Header names for database ids; any id not listed becomes "undefined".
     */
    private String getDatabaseName(int a_DbId) {
        String s;
        switch (a_DbId) {
        case BConnectorFactory.LIST:
            s = "list";
            break;
        case BConnectorFactory.ALBUM:
            s = "folder";
            break;
        case BConnectorFactory.SMS:
            s = "sms";
            break;
        case BConnectorFactory.FILE:
            s = "photo";
            break;
        case BConnectorFactory.CONTACT:
            s = "contact";
            break;
        case BConnectorFactory.SN:
            s = "socialnetwork";
            break;
        case BConnectorFactory.APPS:
            s = "apps";
            break;
        default:
            s = "undefined";
            break;
        }
        return s;
    }

    public Map<String, String> getHeaders() {
        return mHttpHeaders;
    }

    /**
     * Update Sync type information.
     */
    protected void setSyncType(BSyncLauncher a_SyncLauncher, int[] a_SyncModes) {
        String sSyncType = SYNC_TYPE_BACKUP;
        int iSyncType = 0;

        for (int syncMode : a_SyncModes) {
            if ( (syncMode == 204) ||
                 (syncMode == 205) || 
                 (syncMode == 209) ||
                 (syncMode == 210) ) {
                sSyncType = SYNC_TYPE_RETORE;
                iSyncType = 1;
            }
        }
        a_SyncLauncher.getSyncInfos().setSyncType(sSyncType);
        a_SyncLauncher.getSyncInfos().getLastSyncInfos().setLastSyncType(iSyncType);
    }

    private boolean syncWhileRoaming() {
        return syncWhileRoaming(mContext);
    }

    /**
     * Allows syncing while roaming only when AppConfig permits it and the system data roaming
     * setting equals 1. A missing setting leaves the value 0, so the result is false.
     */
    public static boolean syncWhileRoaming(Context a_Context) {
        boolean z;
        if (AppConfig.SYNC_WHILE_ROAMING) {
            long roaming = 0;
            try {
                roaming = android.provider.Settings.Secure.getLong(a_Context.getContentResolver(), android.provider.Settings.Secure.DATA_ROAMING);
            } catch (Settings.SettingNotFoundException e) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "syncWhileRoaming", e);
                }
            }
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "syncWhileRoaming = " + (roaming == 1));
            }
            z = (roaming == 1) ? true : false;
        } else {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "syncWhileRoaming = false");
            }
            z = false;
        }
        return z;
    }

    /**
     * Hook; the wifi permission comes from AppConfig unless a subclass overrides it.
     */
    protected boolean syncOverWifi() {
        return AppConfig.SYNC_OVER_WIFI;
    }

    protected void addSpecificHttpHeader(TSyncParam syncParam) {
    }

    protected void setNewVersionAvailable() {
        setNewVersionAvailable(1);
    }

    
    /**
     * Shows the update notification and stores the version type together with the current version
     * name, so a later run can compare against it; a lookup failure only skips the version name.
     */
    protected void setNewVersionAvailable(int a_NewVersionType) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "setNewVersionAvailable - new version type: " + a_NewVersionType);
        }

        showNewVersionNotification(a_NewVersionType);
        PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "newversion", a_NewVersionType);
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            PreferencesManager.setString(mContext, PreferencesManager.PREFS_NAME, "oldversionnumber", packageInfo.versionName);
        } catch (Exception e) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "new available version", e);
            }
        }
    }

    /**
     * Hook so that subclasses can supply their own connector factory; it is called once in create.
     */
    protected IConnectorFactory getConnectorFactory(ServiceParserConfig.TServiceParameters a_ConfigParam) {
        return new BConnectorFactory(a_ConfigParam);
    }

    /**
     * Builds one connector parameter per database, index for index with DbIds. The FILE and LIST
     * entries read SyncModes[i], so for those databases SyncModes must be at least as long as
     * DbIds.
     */
    protected Object[] getConnectorParams(TSyncParam a_SyncParam) {
        Object[] conParameters = new Object[a_SyncParam.DbIds.length];
        for (int i = 0; i < a_SyncParam.DbIds.length; i++) {
        	boolean dbFirstSync = mRemoteSyncManager.getSyncInfos().isDatabaseFirstSync(a_SyncParam.DbIds[i]);
            switch (a_SyncParam.DbIds[i]) {
            case BConnectorFactory.CONTACT:
            case BConnectorFactory.EVENT:
                conParameters[i] = BConnectorFactory.newConnectorParameter(a_SyncParam.DbIds[i], mContext, null, mRefreshIfEmpty, dbFirstSync);
                break;

            case BConnectorFactory.FILE: {
                    // Mode 203 uploads the selected photos and videos and reports progress through
                    // mFilesUploaderEvent; any other mode restores into the given folder.
                    if (a_SyncParam.SyncModes[i] == 203) {

                        /* File upload */
                        conParameters[i] = new TFileParams(mContext, BConnectorFactory.getDataBaseName(BConnectorFactory.FILE), a_SyncParam.Type, getFileIds(a_SyncParam.PhotoIds, a_SyncParam.VideoIds),
                                mFilesUploaderEvent);
                    } else {
                        /* File restore */
                        conParameters[i] = new TFileParams(mContext, BConnectorFactory.getDataBaseName(BConnectorFactory.FILE), a_SyncParam.FolderGuid, a_SyncParam.FolderName);
                    }
                    break;
                }

            case BConnectorFactory.ALBUM: {
                    /* Folder browsing */
                    conParameters[i] = new TFolderParameters(mContext, BConnectorFactory.getDataBaseName(BConnectorFactory.ALBUM), a_SyncParam.Type);
                    break;
                }

            case BConnectorFactory.LIST: {
                    // Mode 2003 gets plain file parameters. Any other mode gets a get request
                    // built from the item, folder, paging and size fields of the request, and mode
                    // 205 also adds fixed query options, with no body when Type is 1.
                    if (a_SyncParam.SyncModes[i] == 2003) {
                        conParameters[i] = new TFileParams(mContext, BConnectorFactory.getDataBaseName(BConnectorFactory.FILE), null, null);
                    } else {
                        TGetParameters getParam = new TGetParameters();
                        getParam.DatabaseName = BConnectorFactory.getDataBaseName(BConnectorFactory.FILE);
                        getParam.Extensions = TFileParams.getExtensions(a_SyncParam.Type);
                        getParam.FolderGuid = a_SyncParam.FolderGuid;
                        getParam.ItemGuid = a_SyncParam.ItemGuid;
                        getParam.ItemLuid = a_SyncParam.ItemLuid;
                        getParam.Start = a_SyncParam.StartPos;
                        getParam.Number = a_SyncParam.Count;
                        getParam.Width = a_SyncParam.Width;
                        getParam.Height = a_SyncParam.Height;
                        getParam.Context = mContext;

                        if (a_SyncParam.SyncModes[i] == 205) {
                            getParam.DbParameters = "?hierachical=false&mapping=false";

                            if (a_SyncParam.Type == 1) {
                                getParam.NoBody = true;
                            }
                        }

                        conParameters[i] = getParam;
                    }
                    break;
                }

            default:
                conParameters[i] = BConnectorFactory.newConnectorParameter(a_SyncParam.DbIds[i], mContext, null, false, dbFirstSync);
                break;
            }
        }
        return conParameters;
    }

    /**
     * Starts the uploader event and returns photos first, then videos, with their types. For
     * example photos {10, 11} and videos {20} give [10 photo, 11 photo, 20 video]; a null list
     * contributes nothing.
     */
    private TFileId[] getFileIds(long[] a_PhotoIds, long[] a_VideoIds) {
        TFileId[] ids;
        if (a_PhotoIds == null) {
            mFilesUploaderEvent.start(null, a_VideoIds);
            ids = new TFileId[a_VideoIds.length];

            for (int i = 0; i < ids.length; i++) {
                ids[i] = new TFileId(a_VideoIds[i], TFileParams.TYPE_VIDEO);
            }
        } else if (a_VideoIds == null) {
            mFilesUploaderEvent.start(a_PhotoIds, null);
            ids = new TFileId[a_PhotoIds.length];

            for (int i = 0; i < ids.length; i++) {
                ids[i] = new TFileId(a_PhotoIds[i], TFileParams.TYPE_PHOTO);
            }
        } else {
            mFilesUploaderEvent.start(a_PhotoIds, a_VideoIds);
            ids = new TFileId[a_VideoIds.length + a_PhotoIds.length];
            for (int i = 0; i < ids.length; i++) {
                if (i < a_PhotoIds.length) {
                    ids[i] = new TFileId(a_PhotoIds[i], TFileParams.TYPE_PHOTO);
                } else {
                    ids[i] = new TFileId(a_VideoIds[i - a_PhotoIds.length], TFileParams.TYPE_VIDEO);
                }
            }
        }
        return ids;
    }

    /**
     * Engine database names, index for index with the given ids.
     */
    protected String[] getDatabasesNames(int[] a_DbIds) {
        String[] dbNmaes = new String[a_DbIds.length];
        for (int i = 0; i < a_DbIds.length; i++) {
            dbNmaes[i] = BConnectorFactory.getDataBaseName(a_DbIds[i]);
        }
        return dbNmaes;
    }

    /**
     * Hooks that choose which database counts as the contact database for default requests, titles
     * and change counts.
     */
    protected int getContactDBId() {
        return BConnectorFactory.CONTACT;
    }

    protected String getContactDBName() {
        return BConnectorFactory.getDataBaseName(BConnectorFactory.CONTACT);
    }
    
    protected String getSyncServerUrl() {
    	return getServerUrl(mContext);
	}

    /**
     * The resource string wins; when it is empty, AppConfig.SYNC_SERVER_URL is used.
     */
    public static String getServerUrl(Context a_Context) {
        String strRet = a_Context.getResources().getString(R.string.sync_server_url);
        if (TextUtils.isEmpty(strRet)) {
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "getServerUrl - set from AppConfig");
            }
            strRet = AppConfig.SYNC_SERVER_URL;
        }
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getServerUrl - strRet " + strRet);
        }
        return strRet;
    }

    protected String getSyncServerUrlWifi() {
    	return getServerUrlWifi(mContext);
	}

    /**
     * Falls back in turn from the resource string to the configured wifi URL and then to the main
     * server URL, so an unset wifi URL reuses the main one.
     */
    public static String getServerUrlWifi(Context a_Context) {
        String strRet = a_Context.getResources().getString(R.string.sync_server_url_wifi);
        if (TextUtils.isEmpty(strRet)) {
            strRet = AppConfig.SYNC_SERVER_WIFI_URL;
            if (TextUtils.isEmpty(strRet)) {
                strRet = AppConfig.SYNC_SERVER_URL;
            }
        }
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getServerUrlWifi - strRet " + strRet);
        }
        return strRet;
    }
    
    /**
     * Auto sync is turned on only when the synconceperday preference is 0, its default; any other
     * value leaves it off while syncability is set as given.
     */
    public static void enableSyncable(Context a_Context, boolean a_Syncable) {
        int frequency = PreferencesManager.getInt(a_Context, PreferencesManager.PREFS_UI_NAME, "synconceperday", 0);
        enableAutoSync(a_Context, (frequency == 0 ? true : false), a_Syncable);
    }

    /**
     * Does nothing without a context; otherwise the receiver applies the change on a worker
     * thread.
     */
    public static void enableAutoSync(Context a_Context, boolean a_AutoSync, boolean a_Syncable) {
        if (a_Context != null) {
            a_Context.sendBroadcast(new Intent(ACTION_ENABLE_AUTO_SYNC).putExtra(PARAM_AUTOSYNC, a_AutoSync).putExtra(PARAM_SYNCABLE, a_Syncable));
        }
    }

    /**
     * Applies both flags to the contact account of account index 1 and does nothing when that
     * account does not exist.
     */
    private void enableAutoSync(boolean a_AutoSync, boolean a_Syncable) {
        if (AppConfig.DEBUG) {
            Log.i("PHONEBOOK", TAG + "enableAutoSync - AutoSync = " + a_AutoSync + " - Syncable = " + a_Syncable);
        }

        TVoxSyncAccount acc = TVoxSyncAccount.getDefault(mContext, 1);
        if (acc != null) {
            mAccount = ContactAccountFactory.createEmpty();
            mAccount.name = acc.Username;
            mAccount.type = acc.Label;
            if (mAccount != null) {
                mAccount.enableAutoSync(a_AutoSync);
                mAccount.enableSyncable(a_Syncable);
            }
        }
    }

    public String getUserAgent(Object a_Context) {   	
    	if ("phonebook".equals("mydigit") && (a_Context != null)) {
    		return getUserAgentForMyDigit("SyncClient", (Context) a_Context);
    	}
    	else {
    		return getUserAgent("SyncClient");
    	}
	}
    
    /**
     * The fields are joined with "/", with the app name last; for example "SyncClient" gives
     * brand/model/fingerprint/release/SyncClient.
     */
    public static String getUserAgent(String a_AppName) {
        return Build.BRAND + '/' + Build.MODEL + '/' + Build.FINGERPRINT + '/' + Build.VERSION.RELEASE + '/' + a_AppName;
    }

    /**
     * Appends the app name, version name, model and OS release to a fixed prefix, then a network
     * label: WIFI, 2G for GPRS or EDGE, 3G for UMTS, UNKNOWN otherwise or when there is no active
     * network. If the package lookup fails, only the prefix is returned; any other exception
     * appends UNKNOWN.
     */
    public static String getUserAgentForMyDigit(String a_AppName, Context a_Context) {
       	String ua = "BYTEL/";
    	PackageManager pm = a_Context.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(a_Context.getPackageName(), 0);
			ua += a_Context.getResources().getString(R.string.app_name) + "/" + pi.versionName + "/"+ Build.MODEL + "/"+ Build.VERSION.RELEASE+"/";
		    ConnectivityManager connectivityManager = (ConnectivityManager) a_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		    if(networkInfo != null) {
		    	String networkType = networkInfo.getTypeName();
		    	if(networkType.compareTo("WIFI") == 0) {
		    		ua += "WIFI";
		    	}
		    	else if(networkType.compareTo("MOBILE") == 0) {
			        TelephonyManager tm = (TelephonyManager) a_Context.getSystemService(Context.TELEPHONY_SERVICE);
			        int phoneType = tm.getNetworkType();
			        switch(phoneType) {
			        case TelephonyManager.NETWORK_TYPE_GPRS:
			        case TelephonyManager.NETWORK_TYPE_EDGE:
			        	ua += "2G";
			        	break;
			        case TelephonyManager.NETWORK_TYPE_UMTS:
			        	ua += "3G";
			        	break;
			        default:
			        	ua += "UNKNOWN";
			        	break;
			        }
		    	}
		    	else {
		    		ua += "UNKNOWN";
		    	}
		    }
		    else {
		    	ua += "UNKNOWN";
		    }
		}
		catch(PackageManager.NameNotFoundException e) {
			if (AppConfig.DEBUG) {
	            Log.d("PHONEBOOK", TAG + "getUserAgent ", e);
	        }
		}
		catch(Exception e) {
			if (AppConfig.DEBUG) {
	            Log.e("PHONEBOOK", TAG + "getUserAgent ", e);
	        }
			ua += "UNKNOWN";
		}
		return ua;
    }

	/**
	 * Transport settings read from the config in create, exposed for other components.
	 */
	public boolean isProxyManagementEnabled() {
		return mProxyManagementEnabled;
	}
	
	public int getConnectionReties() {
		return mConnectionRetries;
	}
	
	public int getMaxSize() {
		return mMaxMsgSize;
	}
	
	public int getMaxSizeWifi() {
		return mMaxMsgSizeWifi;
	}

	public int getRetryDelay() {
		return mRetryDelay;
	}
	
	public boolean areCookiesEnabled() {
		return mCookiesEnabled;
	}

	/**
	 * Contributes one database component, the SyncProvider that stores the sync history saved in
	 * startSync(Intent).
	 */
	@Override
    public List<IDatabaseComponent> getDatabaseComponents() {
		ArrayList<IDatabaseComponent> components = new ArrayList<IDatabaseComponent>(1);
		components.add(new SyncProvider());
	    return components;
    }

}
