package com.dalvato.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.sync.client.connector.pim.TPimConnectorParameters;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.SyncLauncher;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.launcher.BSyncLauncher;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.SyncProvider;
import com.dalvato.widget.MyNotificationProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Basic BSyncManager. Implements all treatments to manage the synchronisation.
 * It must be inherited to implement the customer particularities.
 */
public abstract class BSyncManager extends BroadcastReceiver
        implements BSyncLauncher.ISyncLauncherEvent, NetworkManager.NetworkEventListener, IServiceComponent,
        BatteryExManager.BatteryEventListener, BSyncInfos.IHttpParams {

    /**
     * Class which implements the Runnable interface to handle the sync engine events on the handler thread.
     *
     */
    private class ManageEventThread implements Runnable {
        int mnSyncState;
        int mnDbId;
        String msParam;
        long mlParam1;
        long mlParam2;
        long mlParam3;
        long mlParam4;

        /** 
         * Function run here.
         * 
         * @return None.
         */
        public void run() {
            eventThread(mnSyncState, mnDbId, msParam, mlParam1, mlParam2, mlParam3, mlParam4);
        }
    }

    /**
     * Parameters of a synchronization request.
     */
    public class TSyncParam {
        public int SyncCmd;
        public long Cookie;
        public int DbId;
        public int SyncMode;
        public int Count;
        public boolean Resume;
        public boolean Roaming;
        public boolean StopIfNoChange;
        public long[] PhotoIds;
        public long[] VideoIds;
        // For MediaBackup
        public String FolderName;
        public String FolderGuid;
        public String ItemName;
        public String ItemLuid;
        public String ItemGuid;
        public int StartPos;
        public int Width;
        public int Height;
        public int Type;

        /** 
         * Class constructor.
         * <p/>
         * Initialization of class parameters if the intent has valued them.
         * <p/>
         * a_Intent : intent.
         */
        public TSyncParam(Intent a_Intent) {
            SyncCmd = a_Intent.getIntExtra(BSyncManager.SYNC_CMD, BSyncManager.SYNC_CMD_CONTACT);
            Cookie = a_Intent.getLongExtra(BSyncManager.SYNC_COOKIES, 0);
            DbId = a_Intent.getIntExtra(BSyncManager.SYNC_SERVICE_DATABASE, 0);
            SyncMode = a_Intent.getIntExtra(SYNC_SERVICE_MODE, 201);
            Count = a_Intent.getIntExtra(BSyncManager.SYNC_SERVICE_COUNT, 0);
            Resume = a_Intent.getBooleanExtra(SYNC_SERVICE_RESUME, false);
            Roaming = a_Intent.getBooleanExtra(SYNC_SERVICE_ROAMING, false);
            StopIfNoChange = a_Intent.getBooleanExtra(SYNC_SERVICE_STOP_IF_NO_CHANGE, false);
            PhotoIds = a_Intent.getLongArrayExtra(PHOTO_IDS);
            VideoIds = a_Intent.getLongArrayExtra(VIDEO_IDS);
            // For MediaBackup
            FolderName = a_Intent.getStringExtra(SYNC_SERVICE_FOLDER_NAME);
            FolderGuid = a_Intent.getStringExtra(SYNC_SERVICE_FOLDER_GUID);
            ItemName = a_Intent.getStringExtra(SYNC_SERVICE_ITEM_NAME);
            ItemLuid = a_Intent.getStringExtra(SYNC_SERVICE_ITEM_LUID);
            ItemGuid = a_Intent.getStringExtra(SYNC_SERVICE_ITEM_GUID);
            StartPos = a_Intent.getIntExtra(SYNC_SERVICE_START_POS, 0);
            Width = a_Intent.getIntExtra(SYNC_SERVICE_WIDTH, 0);
            Height = a_Intent.getIntExtra(SYNC_SERVICE_HEIGHT, 0);
            Type = a_Intent.getIntExtra(SYNC_SERVICE_FOLDER_TYPE, -1);
        }
    }

    /**
     * Accessor.
     */
    public interface SyncState {
        /** 
         * Function to know if the application can currently launch the synchronization.
         * <p/>
         * a_SyncWhileRoaming : SyncWhileRoaming.
         *
         * Returns the flag indicated if the application can lauch the synchronization.
         */
        public boolean getCanLaunchSync(boolean a_SyncWhileRoaming);

        /** 
         * Function to get the synchronizable modification number.
         * 
         * Returns the flag indicated the value of the synchronizable modification number.
         */
        public int getModificationNumber();

        /** 
         * Function to know if the application is synchronising.
         *
         * Returns the flag indicated if the application is synchronising.
         */
        public boolean getSyncing();
    }

    /**
     * Share object giving access to the sync state.
     */
    public class SyncShareObject extends ShareObject implements SyncState {

        /** 
         * Class constructor.
         * <p/>
         * a_Name : Name.
         * a_Parent : Parent.
         */
        public SyncShareObject(String a_Name, Object a_Parent) {
            super(a_Name, a_Parent);
        }

        /** 
         * Function SyncState.
         * <p/>
         * a_SyncWhileRoaming : SyncWhileRoaming.
         * 
         * Returns the flag indicated if the application can launch the synchronization.
         */
        public boolean getCanLaunchSync(boolean a_SyncWhileRoaming) {
            return canLaunchSync(a_SyncWhileRoaming);
        }

        /** 
         * Function SyncState.
         * 
         * Returns the flag indicated the value of the synchronizable modification number.
         */
        public int getModificationNumber() {
            return getModificationNb();
        }

        /** 
         * Function SyncState.
         * 
         * Returns the flag indicated if the application is synchronising.
         */
        public boolean getSyncing() {
            return isSyncing();
        }
    }

    private static final String TAG = "BSyncManager - ";

    /** SyncContact */
    public static final String ACTION_START_SYNC = "com.dalvato.sync.client.phonebook.startsync";
    /** Stop the Sync */
    public static final String ACTION_STOP_SYNC = "com.dalvato.sync.client.phonebook.stopsync";

    /** Clean persistent informations and mapping on server. */
    public static final String ACTION_CLEAN_SERVICE =
        "com.dalvato.sync.client.phonebook.cleanservice";
    /** Sync cannot start */
    public static final String ACTION_SYNC_CANNOT_START =
        "com.dalvato.sync.client.phonebook.synccannotstart";

    /** The synchronization engine has start the sync */
    public static final String ACTION_SYNC_STARTED =
        "com.dalvato.sync.client.phonebook.syncstarted";

    /** The synchronization engine has stop the sync */
    public static final String ACTION_SYNC_TERMINATED =
        "com.dalvato.sync.client.phonebook.syncterminated";

    /** Actions for the synchronization engine states */
    public static final String ACTION_SYNC_STATE = "com.dalvato.sync.client.phonebook.syncstate";
    /** Database */
    public static final String SYNC_DB = "syncdb";

    /** Sync state */
    public static final String SYNC_STATE = "syncstate";

    /** SyncInfo param */
    public static final String PREFS_LAST_SYNC = "preflastsync";

    /** Extra Intent get Type */
    public static final String SYNC_CMD = "synccmd";
    /** Extra Intent get for Code */
    public static final String SYNC_OK = "syncok";
    /** Extra Intent get for ret code */
    public static final String SYNC_RET_ERROR = "syncretcode";
    /** Extra Intent Cookies */
    public static final String SYNC_COOKIES = "cookies";

    /** Message types */
    public static final int SYNC_CMD_CONTACT = 0;

    /** Database to sync param */
    public static final String SYNC_SERVICE_DATABASE = "database";

    /** Current item name */
    public static final String ITEM_NAME = "itemname";

    /** Photo */
    public static final String PHOTO_IDS = "photoids";

    /** Video */
    public static final String VIDEO_IDS = "videoids";

    /** Count */
    public static final String ITEM_COUNT = "itemcount";

    /** Current */
    public static final String CURRENT_ITEM = "currentitem";

    /** Current */
    public static final String CURRENT_SIZE = "currentsize";

    /** Current */
    public static final String SIZE = "size";

    /** SyncMode param */
    public static final String SYNC_SERVICE_MODE = "syncmode";

    /** Count param */
    public static final String SYNC_SERVICE_COUNT = "count";

    /** Resume param */
    public static final String SYNC_SERVICE_RESUME = "resume";

    /** Roaming param */
    public static final String SYNC_SERVICE_ROAMING = "roaming";

    /** Stop if no change param */
    public static final String SYNC_SERVICE_STOP_IF_NO_CHANGE = "stopifnochange";

    // Get number of modified contacts
    /** Flag to see if we want to check contact modification */
    public static final int CHECK_MODIFICATION_CMD = 1;

    /** Used with message to know the number of modification */
    public static final String CHECK_MOD_OK = "checkModOk";

    /** Used with message to know the number of modification */
    public static final String CHECK_MOD_NB = "checkModNb";

    /** Param for MediaBackup */
    public static final String SYNC_SERVICE_FOLDER_NAME = "foldername";
    public static final String SYNC_SERVICE_FOLDER_GUID = "folderguid";
    public static final String SYNC_SERVICE_ITEM_NAME = "itemname";
    public static final String SYNC_SERVICE_ITEM_LUID = "itemluid";
    public static final String SYNC_SERVICE_ITEM_GUID = "itemguid";
    public static final String SYNC_SERVICE_START_POS = "startpos";
    public static final String SYNC_SERVICE_WIDTH = "width";
    public static final String SYNC_SERVICE_HEIGHT = "height";
    public static final String SYNC_SERVICE_FOLDER_TYPE = "foldertype";
    /** SyncShareObject tag */
    public static final String SYNC_SHARE_OBJECT = "SyncShareObject";

    protected static final String SYNC_TYPE_BACKUP = "backup";
    protected static final String SYNC_TYPE_RETORE = "restore";

    public static final int AUTO_SYNC_INTERVAL = 0x3A98;

    private final Handler mHandler = new Handler();
    private final ManageEventThread mManageEventThread = new ManageEventThread();
    
    // Notification
    /** notification manager. */
    protected NotificationManager mNotificationManager;

    private MyNotificationProgressBar mMyNotificationProgressBar;

    private boolean mRegistered;
    private volatile boolean mWaiting;
    /** The sychronisation is started. */
    public volatile boolean mSyncStarted;
    private volatile boolean mSyncStopping;
    private final Object mStartLock = new Object();
    private TSyncParam mSyncParam;
    /** A reference of Context */
    protected Context mContext;
    private BPhoneStateManager.PhoneStateShareObject mPhoneStateShareObject;

    /** A reference of BSyncLauncher */
    public BSyncLauncher mRemoteSyncManager;
    private SyncShareObject mSyncShareObject;

    /** Param has a refresh if empty. */
    protected boolean mRefreshIfEmpty;
    /** Param has a ConnectorFactory. */
    protected IConnectorFactory mConnectorFactory;

    /**
     * ProductLine of the terminal, given to the sync launcher.
     */
    protected String mProductLine;

    // account
    /**
     * login of the current account.
     */
    protected String mAccountLogin;

    /**
     * password of the current account.
     */
    protected String mAccountPassword;

    /** Contact group to sync. */
    protected String mSyncContactGroup;

    /** Param to stop the sync when the battery level is low */
    protected boolean mSyncCaresBatteryLevel;

    /** Param to know if the synchro has been suspended. */
    protected boolean mSyncSuspended;

    /** 
     * Function broadcasting a request to stop the current sync.
     * <p/>
     * a_Context : saved context.
     *
     * No return value.
     */
    public static void stopSync(Context a_Context) {
        a_Context.sendBroadcast(new Intent(ACTION_STOP_SYNC));
    }

    /** 
     * Function for cleaning servicer.
     * <p/>
     * a_Context : saved context.
     *
     * No return value.
     */
    public static void cleanService(Context a_Context) {
        a_Context.sendBroadcast(new Intent(ACTION_CLEAN_SERVICE));
    }

    /**
     * Init the android local contacts to be sync.
     * <p/>
     *  Implement the IServiceComponent interface.
     * <p/>
     * a_ServiceManager : ServiceManager.
     * a_Config : Config.
     * a_ShareObjects : ShareObjects.
     *
     * No return value.
     */
    public void onCreate(IServiceManager a_ServiceManager, Map<String, String> a_Config,
            Map<String, ShareObject> a_ShareObjects) {
        open(a_ServiceManager, a_Config, a_ShareObjects);
    }

    /**
     * Init the android local contacts to be sync.
     * <p/>
     * a_ServiceManager : ServiceManager.
     * a_Config : Config.
     * a_ShareObjects : ShareObjects.
     *
     * No return value.
     */
    public void open(IServiceManager a_ServiceManager, Map<String, String> a_Config,
            Map<String, ShareObject> a_ShareObjects) {
        mContext = a_ServiceManager.getContext();

        new AppConfig(mContext.getResources());

        String lStopSyncLowBattery = a_Config.get("StopSyncLowBattery");
        mSyncCaresBatteryLevel = Boolean.parseBoolean(lStopSyncLowBattery);

        mAccountLogin = a_Config.get("AccountLogin");
        mAccountPassword = a_Config.get("AccountPassword");

        mRefreshIfEmpty = true;

        String refreshIfEmpty = a_Config.get("RefreshIfEmpty");
        if (refreshIfEmpty != null) {
            mRefreshIfEmpty = Boolean.parseBoolean(refreshIfEmpty);
        }

        String lSyncConnectionTimeOut;
        int lTimeOut = 60000;
        lSyncConnectionTimeOut = a_Config.get("SyncConnectionTimeout");
        if (lSyncConnectionTimeOut != null) {
            lTimeOut = Integer.parseInt(lSyncConnectionTimeOut);
        }

        mRemoteSyncManager = new BSyncLauncher(mContext, Boolean.parseBoolean(a_Config.get("EnableAuthMD5")), mProductLine,
                "en", 2, mConnectorFactory, this, Boolean.parseBoolean(a_Config.get("WhiteMark")), lTimeOut);
        mRemoteSyncManager.getSyncInfos().setHttpParams(this);

        mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        checkAccount();
        TVoxSyncAccount.setSyncing(mContext, false);

        ((IServiceManager) mContext).registerNetworkEvent(this);
        registerContentObserver();

        mSyncShareObject = new SyncShareObject(SYNC_SHARE_OBJECT, this);
        mPhoneStateShareObject =
                (BPhoneStateManager.PhoneStateShareObject)a_ShareObjects.get("PhoneStateShareObject");

    }

    /** 
     * Implement the IServiceComponent interface.
     *
     * No return value.
     */
    public void onDestroy() {
        close();
    }

    /** 
     * Function to get the share object of the sync manager.
     *
     * Returns the SyncShareObject.
     */
    public ShareObject getShareObject() {
        return mSyncShareObject;
    }

    /** 
     * Function connection.
     *
     * Returns null.
     */
    public IBinder onBind(Intent a_Intent) {
        return null;
    }

    /** 
     * Function start.
     * <p/>
     * a_Params : Params.
     *
     * No return value.
     */
    public void onStart(Bundle a_Params) {
    }

    /** 
     * Function in order to know that the engine is started or not.
     * <p/>
     *
     * Returns true.
     */
    public boolean isStarted() {
        return true;
    }

    /** 
     * Function notification with text specified.
     *
     * a_Msg : notification text.
     *
     * No return value.
     */
    public void showNotification(CharSequence a_Msg) {
        if (mMyNotificationProgressBar == null) {
            mMyNotificationProgressBar = new MyNotificationProgressBar(R.drawable.icon_status_bar, a_Msg,
                    System.currentTimeMillis());
        }
        else {
            mMyNotificationProgressBar.when = System.currentTimeMillis();
        }

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                new Intent(), 0);

        // Set the info for the views that show in the notification panel.
        mMyNotificationProgressBar.setLatestEventInfo(mContext, mContext.getResources().getString(R.string.service_sync_label), a_Msg,
                contentIntent);

        // Send the notification.
        // We use a string id because it is a unique number. We use it later to cancel.
        mNotificationManager.notify(R.string.service_sync_started, mMyNotificationProgressBar);
    }

    /** 
     * Function hideNotification.
     *
     * No return value.
     */
    public void hideNotification() {
        mNotificationManager.cancel(R.string.service_sync_started);
    }

    /**
     * Register the receiver to listen to the sync actions.
     * <p/>
     * No parameter.
     *
     * No return value.
     */
    private void registerContentObserver() {
        // Starts listening to the start, stop and clean actions
        IntentFilter intentFilter = new IntentFilter(BSyncManager.ACTION_START_SYNC);
        intentFilter.addAction(BSyncManager.ACTION_STOP_SYNC);
        intentFilter.addAction(BSyncManager.ACTION_CLEAN_SERVICE);
        mContext.registerReceiver(this, intentFilter, AppConfig.PERMISSION_BROADCAST, null);
        mRegistered = true;
    }

    /**
     * Unregister the receiver no more listen.
     * <p/>
     * No parameter.
     *
     * No return value.
     */
    private void unregisterContentObserver() {
        mContext.unregisterReceiver(this);
    }

    /** 
     * Implement the IServiceComponent interface
     *
     * No return value.
     */
    public void close() {
        ((IServiceManager) mContext).unregisterNetworkEvent(this);

        if (mRegistered) {
            unregisterContentObserver();
            mRegistered = false;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * We receive intent : start or stop Sync.
     *
     * a_Context : current context.
     * a_Intent : current intent.
     */
    @Override
    public void onReceive(final Context a_Context, final Intent a_Intent) {
        if (a_Intent.getAction().equalsIgnoreCase(ACTION_START_SYNC)) {
            final TSyncParam syncParam = new TSyncParam(a_Intent);
            Thread starterThread = new Thread(new Runnable() {
                public void run() {
                    synchronized (mStartLock) {
                        startSync(syncParam);
                    }
                }
            });
            starterThread.setName("StartSync");
            starterThread.start();
        }
        else if (a_Intent.getAction().equalsIgnoreCase(ACTION_STOP_SYNC)) {
            if (mSyncStarted) {
                stopSync();
            }
        }
        else if (a_Intent.getAction().equalsIgnoreCase(ACTION_CLEAN_SERVICE)) {
            cleanMapping();
            cleanPersistentInfos();
        }
    }

    /**
     * Stop the current sync.
     * <p/>
     * No parameter.
     * <p/>
     * No return value.
     */
    public void stopSync() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "stopSync ");
        }
        if (mSyncStarted) {
            mSyncStopping = true;
            mRemoteSyncManager.stopSync(true);
        }
    }

    /**
     * Wait for end of sync.
     * <p/>
     * No parameter.
     * <p/>
     * No return value.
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
                }
                catch (Exception e) {
                    // keep trying
                }
            }
            while (mSyncStarted);
            mWaiting = false;
        }
    }

    /**
     * Start the sync.
     * <p/>
     * a_SyncParam : parameters of the SyncParam.
     * <p/>
     * No return value.
     */
    private void startSync(TSyncParam a_SyncParam) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "startSync - " + a_SyncParam.SyncCmd + " - " + a_SyncParam.SyncMode);
        }
        // If the sync is already started : don't start it again
        if (mSyncStopping || !mSyncStarted) {
            mSyncStopping = false;

            mSyncParam = a_SyncParam;

            if (mWaiting) {
                if (AppConfig.DEBUG) {
                    Log.v("PHONEBOOK", TAG + "startSync - sync already waiting");
                }

                mContext.sendBroadcast(new Intent(
                        BSyncManager.ACTION_SYNC_CANNOT_START).putExtra(
                        BSyncManager.SYNC_DB, a_SyncParam.DbId));
            }
            else {
                waitEndSync();

                if (mSyncStopping) {
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBOOK", TAG + "startSync - sync stopped");
                    }
                    mContext.sendBroadcast(new Intent(
                            BSyncManager.ACTION_SYNC_CANNOT_START).putExtra(
                            BSyncManager.SYNC_DB, a_SyncParam.DbId));
                }
                else {
                    // Mark the sync as started
                    mSyncStarted = true;

                    if (!checkAccount()) {
                        if (AppConfig.DEBUG) {
                            Log.v("PHONEBOOK", TAG + "startSync - no account we do nothing");
                        }
                        mSyncStarted = false;
                        mContext.sendBroadcast(new Intent(
                                BSyncManager.ACTION_SYNC_CANNOT_START).putExtra(
                                BSyncManager.SYNC_DB, a_SyncParam.DbId));
                    }
                    // Ensure that the sync is allowed.
                    else if (canLaunchSync(a_SyncParam.Roaming)) {
                        launchSync(mSyncParam);
                        mContext.sendBroadcast(new Intent(
                                BSyncManager.ACTION_SYNC_STARTED)
                                .putExtra(BSyncManager.SYNC_COOKIES, a_SyncParam.Cookie)
                                .putExtra(BSyncManager.SYNC_SERVICE_ITEM_LUID, a_SyncParam.ItemLuid));
                    }
                    else {
                        if (AppConfig.DEBUG) {
                            Log.v("PHONEBOOK", TAG + "startSync - cannot launch the sync");
                        }
                        mContext.sendBroadcast(new Intent(
                                BSyncManager.ACTION_SYNC_CANNOT_START).putExtra(
                                BSyncManager.SYNC_DB, a_SyncParam.DbId));

                        mSyncStarted = false;
                        SyncProvider.saveHistory(mContext, 0, System.currentTimeMillis(), 0,
                                a_SyncParam.SyncMode, false, 8218, 0,
                                null, true);
                    }
                }
            }
        }
        else {
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "startSync - sync already started");
            }
            mContext.sendBroadcast(new Intent(BSyncManager.ACTION_SYNC_CANNOT_START).putExtra(
                    BSyncManager.SYNC_DB, a_SyncParam.DbId));
        }
    }

    /** Function.
     * <p/>
     * No parameter.
     * <p/>
     * Returns the number or modifications.
     */
    public int getModificationNb() {
        return SyncLauncher.getNumberOfChanges(mContext, getConnectorFactory(),
                new TPimConnectorParameters(mContext, mSyncContactGroup), getContactDBId());
    }

    /** To sync contacts between the mobile and the PIM server.
     * <p/>
     * a_SyncMode : synchronisation mode.
     * a_Resume : flag indicate that the application resume.
     * a_StopIfNoChange : flag indicate that the synchronisation stop in now change.
     *
     * Returns the result of the commadn startSync.
     */
    //=======================================================================================
    // Contacts
    //=======================================================================================
    protected int startContactSync(int a_SyncMode, boolean a_Resume,
            boolean a_StopIfNoChange) {
        // Start PIM sync        
        setSyncType(mRemoteSyncManager, new int[]{a_SyncMode});
        int lRet = mRemoteSyncManager.startSync(new int[]{getContactDBId()},
                new int[]{a_SyncMode}, new String[]{getContactDBName()},
                new Object[]{new TPimConnectorParameters(mContext, mSyncContactGroup, false,
                        mRefreshIfEmpty)}, (String[][])null,
                PARSERENUM.SyncMode.isSlowMode(a_SyncMode), a_StopIfNoChange, false, 
                false, !a_Resume, false);

        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "startSync - return " + lRet);
            if (lRet == 8210)
                Log.v("PHONEBOOK", TAG + "startSync failed - UNKNOWN_DEVICE");
            else if (lRet == 8209)
                Log.v("PHONEBOOK", TAG + "startSync failed - BAD_AUTHENTICATION");
        }
        return lRet;
    }

    /** @see #ISyncLauncherEvent */
    public boolean event(final int a_nSyncState, final int a_nDbId, final String a_sParam,
            final long a_lParam1, final long a_lParam2, final long a_lParam3, final long a_lParam4) {
        if (mHandler != null && mManageEventThread != null) {
            ManageEventThread lEvent = new ManageEventThread();
            lEvent.mnSyncState = a_nSyncState;
            lEvent.mnDbId = a_nDbId;
            lEvent.msParam = a_sParam;
            lEvent.mlParam1 = a_lParam1;
            lEvent.mlParam2 = a_lParam2;
            lEvent.mlParam3 = a_lParam3;
            lEvent.mlParam4 = a_lParam4;
            mHandler.post(lEvent);
        }
        return true;
    }

    /** 
     * To make a treatment of the event sent by the synchronisation engine.
     * <p/>
     * a_nSyncState : state of the synchronisation.
     * a_nDbId : data base Id.
     * a_sParam : parameters.
     * a_lParam1 : a first long suplementary parameter.
     * a_lParam2 : a second long suplementary parameter.
     * a_lParam3 : a third long suplementary parameter.
     * a_lParam4 : a fourth long suplementary parameter (by default set to 0).
     *
     * Returns true.
     */
    public boolean eventThread(final int a_nSyncState, final int a_nDbId, final String a_sParam,
            final long a_lParam1, final long a_lParam2, final long a_lParam3, final long a_lParam4) {
        StringBuilder strTitle = new StringBuilder(200);

        // Send a broadcast for syncstate
        Intent i = new Intent(ACTION_SYNC_STATE);
        i.putExtra(SYNC_STATE, a_nSyncState);

        switch (a_nSyncState) {
            case 21: {
                showNotification(mContext.getText(R.string.service_sync_started));
                break;
            }

            case 12:
                i.putExtra(ITEM_COUNT, a_lParam1);
                i.putExtra(SIZE, a_lParam2);
                if (mMyNotificationProgressBar != null) {
                    mMyNotificationProgressBar.setItemCount(a_lParam1);
                    if (a_lParam1 > 0) {
                        mMyNotificationProgressBar.updateText(getTextSyncNotification(
                                mContext.getString(R.string.sync_sending), a_nDbId));
                        mNotificationManager.notify(R.string.service_sync_started,
                                mMyNotificationProgressBar);
                    }
                }
                else {
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBOOK", TAG + "mMyNotificationProgressBar FAILED null");
                    }
                }
                break;

            case 13:
                i.putExtra(ITEM_COUNT, a_lParam1);
                i.putExtra(SIZE, a_lParam2);
                if (mMyNotificationProgressBar != null) {
                    mMyNotificationProgressBar.setItemCount(a_lParam1);
                    if (a_lParam1 > 0) {
                        mMyNotificationProgressBar.updateText(getTextSyncNotification(
                                mContext.getString(R.string.sync_receiving), a_nDbId));
                        mNotificationManager.notify(R.string.service_sync_started,
                                mMyNotificationProgressBar);
                    }
                }
                else {
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBOOK", TAG + "mMyNotificationProgressBar FAILED null");
                    }
                }
                break;

            // Sending items
            case 4: {
                if (AppConfig.DEBUG) {
                    Log.w("PHONEBOOK", TAG + "CLIENTENUM.SyncState.SENDING_ITEMS - a_sParam" + a_sParam + " a_lParam1 " + a_lParam1 +
                            " a_lParam2 " + a_lParam2);
                }
                i.putExtra(ITEM_NAME, a_sParam);
                i.putExtra(CURRENT_ITEM, a_lParam3);
                i.putExtra(CURRENT_SIZE, a_lParam1);
                i.putExtra(SIZE, a_lParam2);

                if (a_lParam1 == a_lParam2) {
                	strTitle.append(getTextSyncNotification(mContext.getString(R.string.sync_sending), a_nDbId));

                    if (a_sParam != null) {
                        strTitle.append(" (").append(a_sParam).append(")");
                    }

                    if (mMyNotificationProgressBar != null) {
                        if (mMyNotificationProgressBar.increaseProgression(strTitle)) {
                            mNotificationManager.notify(R.string.service_sync_started,
                                    mMyNotificationProgressBar);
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

            // Receiving items
            case 5: {
                i.putExtra(ITEM_NAME, a_sParam);
                i.putExtra(CURRENT_ITEM, a_lParam3);
                i.putExtra(CURRENT_SIZE, a_lParam1);
                i.putExtra(SIZE, a_lParam2);

                if (AppConfig.DEBUG) {
                    Log.w("PHONEBOOK", TAG + "CLIENTENUM.SyncState.SENDING_ITEMS - a_sParam" + a_sParam + " a_lParam1 " + a_lParam1 +
                            " a_lParam2 " + a_lParam2);
                }
                strTitle.append(getTextSyncNotification(mContext.getString(R.string.sync_receiving), a_nDbId));
                if (a_sParam != null) {
                    strTitle.append(" (").append(a_sParam).append(")");
                }
                if (mMyNotificationProgressBar != null) {
                    if (mMyNotificationProgressBar.increaseProgression(strTitle)) {
                        mNotificationManager.notify(R.string.service_sync_started,
                                mMyNotificationProgressBar);
                    }
                }
                else {
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBOOK", TAG + "mMyNotificationProgressBar FAILED null");
                    }
                }
                break;
            }
            case 14: {
                if (mMyNotificationProgressBar != null) {
                    mMyNotificationProgressBar.updateText(
                            mContext.getString(R.string.sync_finalizing));
                    mNotificationManager.notify(R.string.service_sync_started,
                            mMyNotificationProgressBar);
                }
                else {
                    if (AppConfig.DEBUG) {
                        Log.v("PHONEBOOK", TAG + "mMyNotificationProgressBar FAILED null");
                    }
                }
                break;
            }
            case 6: {
                showNotification(mContext.getString(R.string.sync_sync_suspending));
                break;
            }
            case 7: {
                showNotification(mContext.getString(R.string.sync_suspended));
                break;
            }

            case 22:
                setNewVersionAvailable();
                break;
            default:
                break;
        }

        mContext.sendBroadcast(i);
        return true;
    }

    /**
     * Check account.
     * <p/>
     * No parameter.
     *
     * Returns true of the account exists.
     */
    protected boolean checkAccount() {
        // Only 1 PIM account allowed
        // If pim account does not exist we create one
        TVoxSyncAccount pimAccount = TVoxSyncAccount.getDefault(mContext);

        if (pimAccount == null) {
            String accountName = mAccountLogin;
            String passWord = mAccountPassword;

            pimAccount = new TVoxSyncAccount(accountName, passWord, getSyncServerUrl(), getServiceStatusServerUrl(), getContactDBName(), false, true, false);
            pimAccount.create(mContext);
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "checkAccount - create account");
            }
        }
        else {
            if ((pimAccount.SyncServerUrl == null)
                    || (pimAccount.SyncServerUrl.length() == 0)) {
                // Fill in the missing sync server url
                pimAccount.SyncServerUrl = getSyncServerUrl();
                pimAccount.save(mContext);
            }
        }

        return true;
    }

    /**
     * Check the application can launch the sync.
     * <p/>
     * Returns true if the sync can be launch.
     */
    public boolean canLaunchSync(boolean a_SyncWhileRoaming) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "canLaunchSync");
        }

        if (mSyncCaresBatteryLevel && BatteryExManager.isBatteryLevelBad()) {
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "canLaunchSync - Battery level is too low");
            }
            return false;
        }

        if (!mPhoneStateShareObject.getConnected()) {
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "canLaunchSync - No Connectivity");
            }
            return false;
        }

        if ((syncOverWifi() && BPhoneStateManager.isWifiNetWork(mContext))
                || a_SyncWhileRoaming
                || !mPhoneStateShareObject.getRoaming()) {
            // Do not sync over wifi when it is not allowed
            if (!syncOverWifi() && BPhoneStateManager.isWifiNetWork(mContext)) {
                if (AppConfig.DEBUG) {
                    Log.v("PHONEBOOK", TAG + "canLaunchSync - Wifi is activated");
                }
                return false;
            }

            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "canLaunchSync = true");
            }
            return true;
        }

        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "canLaunchSync - NetWork is roaming");
        }
        return false;
    }

    private CharSequence getTextSyncNotification(String a_Str, int a_nDbId) {
        CharSequence text;
        StringBuilder strTitle = new StringBuilder(200);

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getTextSyncNotification a_nDbId " + a_nDbId);
        }
        
        if (a_nDbId == getContactDBId()) {
            strTitle.append(mContext.getText(R.string.service_sync_contact));
        }

        if (!TextUtils.isEmpty(a_Str)) {
            if (!TextUtils.isEmpty(strTitle)) {
                strTitle.insert(0, a_Str + " ");
            }
            else {
                strTitle.append(a_Str);
            }
        }

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getTextSyncNotification strTitle " + strTitle);
        }

        text = strTitle;
        return text;
    }

    /** @see #NetworkEventListener */
    public void networkSwitch() {
    }

    /** @see #NetworkEventListener */
    public void networkDisConnected() {
        if (isSyncing()) {
            mSyncSuspended = true;
            stopSync(mContext);
        }
    }

    /** @see #NetworkEventListener */
    public void networkConnected() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "networkConnected DATA_CONNECTED");
        }

        boolean lStoppedByWifi = false;
        boolean lStoppedByRoaming = false;

        if (!syncOverWifi() && BPhoneStateManager.isWifiNetWork(mContext)) {
            //Stop sync
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "networkConnected WIFI network stop the sync");
            }
            stopSync(mContext);
            lStoppedByWifi = true;
        }

        if ((mPhoneStateShareObject != null) && (mPhoneStateShareObject.getRoaming())) {
            //Stop sync
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "networkConnected Roaming network stop the sync");
            }
            stopSync(mContext);
            lStoppedByRoaming = true;
        }

        if (mSyncSuspended) {
            if (!lStoppedByWifi && !lStoppedByRoaming) {
                // Prepare to auto start again.
                Intent i = new Intent(ACTION_START_SYNC);
                i.putExtra(BSyncManager.SYNC_CMD, BSyncManager.SYNC_CMD_CONTACT); //cmd
                i.putExtra(BSyncManager.SYNC_SERVICE_DATABASE,
                        getContactDBId()); //dbid
                i.putExtra(BSyncManager.SYNC_SERVICE_MODE, 200);
                i.putExtra(BSyncManager.SYNC_SERVICE_RESUME, true);
                mContext.sendBroadcast(i);
            }

            mSyncSuspended = false;
        }
    }

    /** @see #BatteryEventListener */
    public void batteryLevelBad() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "batteryLevelBad");
        }

        if (isSyncing()) {
            if (mSyncCaresBatteryLevel) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "batteryLevelBad stopping current sync");
                }
                stopSync();
            }
            else {
                if (AppConfig.DEBUG) {
                    Log.w("PHONEBOOK", TAG + "batteryLevelBad no setting stop sync when battery is low");
                }
            }
        }
        else {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK", TAG + "batteryLevelBad no current sync");
            }
        }
    }

    /** @see #BatteryEventListener */
    public void batteryLevelGood() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "batteryLevelGood");
        }
    }

    /**
     * Clean the mapping to restart totally a sync.
     * <p/>
     * No parameter.
     * <p/>
     * no return value.
     */
    public void cleanMapping() {
        mRemoteSyncManager.removeMapping(new int[]{getContactDBId()});
    }

    /**
     * Clean the persistent informations to restart totally a sync.
     * <p/>
     * No parameter.
     * <p/>
     * no return value.
     */
    public void cleanPersistentInfos() {
        mRemoteSyncManager.cleanPersistentInfos();
    }

    /**
     * To know if the sync may run over wifi.
     * <p/>
     * Returns true if the sync is allowed over wifi.
     */
    protected abstract boolean syncOverWifi();

    /**
     * Get the id of the contact database.
     * <p/>
     * Returns the contact database id.
     */
    protected abstract int getContactDBId();

    /**
     * Implement the the databse name.
     * <p/>
     * Returns the database name.
     */
    protected abstract String getContactDBName();

    /**
     * Implement the sync server URL.
     * <p/>
     * Returns the sync Server Url.
     */
    protected abstract String getSyncServerUrl();
    
    /**
     * Implement the getServiceStatusServerUrl.
     * <p/>
     * Returns the getServiceStatusServerUrl
     */
    protected abstract String getServiceStatusServerUrl();

    /**
     * Implement the connector factory.
     * <p/>
     * @returns the connector factory used for contacts
     */
    protected abstract IConnectorFactory getConnectorFactory();

    /**
     * Implement the http header for the given sync modes.
     * <p/>
     * a_SyncMode : sync modes.
     * <p/>
     */
    protected abstract void setHttpHeader(int[] a_SyncMode);

    /**
     * Call when the sync is started.
     * <p/>
     * a_SyncParam : parameters of the SyncParam.
     *
     * no return value.
     */
    protected abstract void launchSync(TSyncParam a_SyncParam);

    /**
     * Function to know if the application is synchronising.
     * <p/>
     * Returns true if the current sync is running.
     */
    public boolean isSyncing() {
        return (mSyncStarted && !mSyncStopping);
    }

    /**
     * Called when the sync engine reports that a new version is available.
     */
    protected abstract void setNewVersionAvailable();

    /** @see #IHttpParams */
    public Map<String, String> getHeaders() {
        return null;
    }

    /** @see #IHttpParams */
    public String getUserAgent(Object context) {
        return Build.BRAND + "/" + Build.MODEL + "/" + Build.FINGERPRINT + "/" +
                Build.VERSION.RELEASE + "/SyncClient";
    }
    
    /** @see #IServiceComponent */
    public List<IDatabaseComponent> getDatabaseComponents() {
        List<IDatabaseComponent> components = new ArrayList<IDatabaseComponent>(1);
        components.add(new SyncProvider());
        return components;
    }

    /**
     * Set the synchronising type in the sync infos.
     * <p/>
     * a_SyncLauncher : Is the sync launcher.
     * a_SyncModes : Is a table of type of sync mode.
     *
     * no return value.
     */
    protected void setSyncType(BSyncLauncher a_SyncLauncher, int[] a_SyncModes) {
        String syncType = SYNC_TYPE_BACKUP;

        for (int i = 0; i < a_SyncModes.length; i++) {
            if ((a_SyncModes[i] == 204)
                    || (a_SyncModes[i] == 205)
                    || (a_SyncModes[i] == 209)
                    || (a_SyncModes[i] == 210)) {
                // Sync modes receiving data from the server are restores
                syncType = SYNC_TYPE_RETORE;
            }
        }
        a_SyncLauncher.getSyncInfos().setSyncType(syncType);
    }
}
