package com.dalvato.service.im.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.common.presence.android.AndroidLogger;
import com.dalvato.common.presence.android.AndroidSmackConfigurationWrapper;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook2.R;
import com.dalvato.presence.xmpp.PresenceAndSubManager;
import com.dalvato.presence.xmpp.XMPPManager;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.event.TEvent;
import com.dalvato.service.im.BIMReceiver;
import com.dalvato.service.im.IM;
import com.dalvato.service.im.provider.IMProvider;
import com.dalvato.service.impl.BServiceManager;
import com.dalvato.service.impl.BatteryExManager;
import com.dalvato.service.impl.NetworkManager;
import com.dalvato.service.impl.PhoneCallManager;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.impl.ScreenSaverManager;
import com.dalvato.tools_ex.Apn;
import com.dalvato.tools_ex.ApnParserConfig;
import com.dalvato.widget_ex.UiFromService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.proxy.ProxyInfo;

/**
 * XMPP components connect / disconnect management
 * 
 */
public abstract class BXMPPServiceManager extends BServiceManager implements IServiceComponent,
        NetworkManager.NetworkEventListener, BatteryExManager.BatteryEventListener,
        ScreenSaverManager.ScreenSaverEventListener, PhoneCallManager.IPhoneCallDataConnectionEventListener {
    /** Debug tag */
    private static final String TAG = "BXMPPServiceManager - ";

    /** Reset action */
    public static final String ACTION_RESET = "com.dalvato.app.service.phonebook.xmppservicemanager.reset";

    /** User available */
    protected static final String USER_PRESENCE_AVAILABLE = "available";

    /** User unavailable */
    protected static final String USER_PRESENCE_UNAVAILABLE = "unavailable";

    /** Available mode */
    protected static final String USER_AV_STRING_AVAILABLE = "available";

    /** OFFLINE mode */
    protected static final String USER_AV_STRING_XA = "xa";

    /** DND mode */
    protected static final String USER_AV_STRING_DND = "dnd";

    /** AWAY mode */
    protected static final String USER_AV_STRING_AWAY = "away";

    /** CHAT mode */
    protected static final String USER_AV_STRING_CHAT = "chat";

    /** Connection status none */
    protected static final int USER_AV_CON_NONE = 0;

    /** Connection status offline */
    protected static final int USER_AV_CON_OFFLINE = 1;

    /** Connection status busy */
    protected static final int USER_AV_CON_BUSY = 2;

    /** Connection status away */
    protected static final int USER_AV_CON_AWAY = 3;

    /** Connection status available */
    protected static final int USER_AV_CON_AVAILABLE = 4;

    /** Connection status chat */
    protected static final int USER_AV_CON_CHAT = 5;
    
    /** Notification id for STATUS XMPP Manager */
    private static final int NOTIFICATION_XMPP_MANAGER = 115;
    
    /** Notification id for NEW MESSAGE XMPP Manager */
    private static final int NOTIFICATION_XMPP_MANAGER_NEW_MESSAGE = 116;
    
    /** Instance of Xmpp manager */
    protected XMPPManager mManager;

    /** Instance to notification manager */
    private NotificationManager mNotificationManager;

    /** Xmpp payload used for disconnect by battery level */
    protected boolean mbAutoDisconnectBattery = false;

    /** Are we currently try to connect ? */
    protected boolean mbConnecting = false;

    /** Is the first connection done? (to avoid reconnect before user make it) */
    protected boolean mbFirstConnectionDone = false;

    // String used for Debug
    protected String mUserId;

    // Instance of UI From Service.
    protected UiFromService mUiFromService;
    // CONFIG VALUES
    /**
     * Stores xmpp server host
     */
    protected String mstrXMPPServerHost = "";

    /**
     * Stores xmpp server port
     */
    protected String mstrDefaultXMPPServerPort = "";

    /**
     * Stores xmpp server port
     */
    protected String mstrXMPPServerPort = "";

    /**
     * Stores xmpp server service
     */
    protected String mstrXMPPServerService = "";

    /**
     * Stores xmpp server server
     */
    protected String mstrXMPPServerConferenceServer = "";

    /**
     * Stores Is Reconnection Allowed
     */
    protected boolean mbXMPPReconnectionAllowed = false;

    /**
     * Stores Is Roster Loaded At Login
     */
    protected boolean mbXMPPRosterLoadedAtLogin = false;

    /**
     * Stores Is Rebind Allowed
     */
    protected boolean mbXMPPRebindAllowed = false;

    /**
     * Stores Is Ping Enabled
     */
    protected boolean mbXMPPPingEnabled = false;

    /**
     * Stores Is Send Presence
     */
    protected boolean mbXMPPSendPresence = false;

    /**
     * Stores if we keep message locally
     */
    protected boolean mbKeepMessageLocally = false;

    /**
     * Stores history max stanza
     */
    protected int miHistoryMaxStanzasy = 0;

    /**
     * Stores if we QueryRoster at connection time
     */
    protected boolean mbQueryRoster = false;

    /** Xmpp jid of user*/
    protected String mstrUserAccount = "";

    /** Xmpp user password */
    protected String mstrUserPassword = "";

    /** Xmpp user ressource */
    protected String mstrUserRessource = "";
    
    /** Does current action run in silent mode */
    protected boolean mbSilentMode = false;
    
    /** Does the receiver of event is currently registered */
    protected boolean mObserverRegistered;    
    
    /** Handler for messages */
    protected final Handler mHandler = new Handler();

    /** Process connect runnable */
    private final ConnectionRunnable mProcessConnect = new ConnectionRunnable();

    /** Process reset runnable */
    private final ResetRunnable mProcessReset = new ResetRunnable();

    /** Process create account runnable */
    private final CreateAccountRunnable mProcessCreateAccount = new CreateAccountRunnable();

    /** Process reconnect runnable*/
    private final ReconnectRunnable mProcessReconnect = new ReconnectRunnable();

    /** Process disconnect */
    private final DisconnectRunnable mProcessDisconnect = new DisconnectRunnable();

    /** Current presence of the user */
    private String mPresence = "available";

    /** Current availability mode of the user */
    private String mMode = "xa";

    /** Current status of the user */
    private String mStatus = "";

    /** Is the manager started */
    private boolean mbStarted = false;

    /**
     * Intent filter to listen for XMPPServiceManager Reset intent.
     */
    private final IntentFilter mIntentFilterActionReset;
    
    /** Intent filter for user availability change */
    protected final IntentFilter mIntentFilterActionUser;

    /** Intent filter to connect to xmpp */
    protected final IntentFilter mIntentFilterActionConnect;
    
    /** Intent filter to reconnect to xmpp */
    protected final IntentFilter mIntentFilterActionReConnect;
    
    /** Intent filter to disconnect to xmpp */
    protected final IntentFilter mIntentFilterActionDisconnect;

    /** Intent filter to create xmpp account*/
    private final IntentFilter mIntentFilterActionCreateAccount;

    /**Intent filter broadcast status */
    private final IntentFilter mIntentFilterActionGetStatusConnection;

    /** Intent filter to reset notification for new message xmpp */
    private final IntentFilter mIntentFilterActionResetNotification;

    private NetworkManager.INetworkEventRegister mNetworkEventRegister;

    private BatteryExManager.IBatteryExEventRegister mBatteryExEventRegister;

    private ScreenSaverManager.IScreenSaverEventRegister mScreenSaverEventRegister;

    /** Apn resource parser instance */
    private ApnParserConfig mApnParserConfig;

    /** Phone call event register listener */
    private PhoneCallManager.IPhoneCallEventRegister mPhoneCallEventRegister = null;
    
    // /////////////////////////////////////////////////////////////////////////
    // Internal classes.
    // /////////////////////////////////////////////////////////////////////////
    /**
     * Connection runner.
     */
    private class ConnectionRunnable implements Runnable {
        /**
         * Main method.
         */
        public void run() {
            if (!mbConnecting) {
                // indicate that we want to hide notification messages
                // concerning Xmpp conenction
                hideNotificationXmppConnection();
                
                if (!isConnected()) {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG
                                + "ConnectionRunnable try to connect");
                    }
                    connect();
                } else {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG
                                + "ConnectionRunnable try to disconnect");
                    }
                    disconnect(true);
                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG
                            + "ConnectionRunnable already connecting...");
                }
            }
        }
    }

    /**
     * Reset runner .
     */
    private class ResetRunnable implements Runnable {
        /**
         * Main method.
         */
        public void run() {
            // indicate that we want to hide notification messages concerning
            // Xmpp connection
            hideNotificationXmppConnection();
            // first make sure we are not connecting
            if (!mbConnecting) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG
                            + "ResetRunnable try to disconnect");
                }
                if (mManager != null) {
                    //force disconnection before reconnecting
                    mManager.disconnect(false);
                }
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG
                            + "ResetRunnable try to reconnect");
                }
                resetInfo();
                // now try to reconnect
                connect();
            } else {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG
                            + "ResetRunnable already connecting...");
                }
            }
            // broadcast the action terminated
            mContext.sendBroadcast(new Intent(getActionTerminated()));
        }
    }

    /** 
     * Disconnect runner 
     */
    private class DisconnectRunnable implements Runnable {
        /**
         * Main method.
         */
        public void run() {
            // indicate that we want to hide notification messages concerning
            // Xmpp connection
            hideNotificationXmppConnection();
            // try to disconnect
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG
                        + "DisconnectRunnable try to disconnect");
            }
            if (mManager != null) {
                //force disconnection
                mManager.disconnect(false);
            }
        }
    }
    
    /**
     * Reconnect runner 
     */
    private class ReconnectRunnable implements Runnable {
        /**
         * Main method.
         */
        public void run() {
            // indicate that we want to hide notification messages concerning
            // Xmpp connection
            hideNotificationXmppConnection();
            // first make sure we are not connecting
            if (!mbConnecting) {
                // try to disconnect
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG
                            + "ReconnectRunnable try to disconnect");
                }
                if (mManager != null) {
                    //force disconnection
                    mManager.disconnect(false);
                }
                // try to reconnect
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG
                            + "ReconnectRunnable try to reconnect");
                }
                connect();
            } else {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG
                            + "ReconnectRunnable already connecting...");
                }
            }
        }
    }

    /**
     * Create account runner.
     */
    private class CreateAccountRunnable implements Runnable {
        /**
         * Main method.
         */
        public void run() {
            // indicate that we want to hide notification messages concerning
            // Xmpp connection
            hideNotificationXmppConnection();
            createAccount();
        }
    }

    /**
     * Default constructor.
     */
    public BXMPPServiceManager() {
        super();
        // init member with default values
        mstrXMPPServerHost = "";
        mstrXMPPServerPort = "";
        mstrDefaultXMPPServerPort  = "";
        mstrXMPPServerService = "";
        mstrXMPPServerConferenceServer  = "";
        mbXMPPReconnectionAllowed = false;
        mbXMPPRosterLoadedAtLogin = false;
        mbXMPPRebindAllowed = false;
        mbXMPPPingEnabled = false;
        mbXMPPSendPresence = false;
        mbKeepMessageLocally = false;
        miHistoryMaxStanzasy = 0;
        mbQueryRoster = false;
        mIntentFilterActionReset = new IntentFilter(
                getBroadcastMessageActionReset());     
        mIntentFilterActionUser = new IntentFilter(
                 getBroadcastMessageActionUser());      
        mIntentFilterActionConnect = new IntentFilter(
                getBroadcastMessageActionConnect());
        mIntentFilterActionReConnect = new IntentFilter(
                getBroadcastMessageActionReConnect());
        mIntentFilterActionDisconnect = new IntentFilter(
                getBroadcastMessageActionDisconnect()); 
        mIntentFilterActionCreateAccount =new IntentFilter(        
                getBroadcastMessageActionCreateAccount());
        mIntentFilterActionGetStatusConnection = new IntentFilter(
                getBroadcastMessageActionGetStatusConnection());
        mIntentFilterActionResetNotification = new IntentFilter(
                getBroadcastMessageResetNewMessageNotification());
    }

    // /////////////////////////////////////////////////////////////////////////
    // Implementation of IServiceComponent
    // /////////////////////////////////////////////////////////////////////////
    public void onCreate(IServiceManager a_ServiceManager,
            ServiceParserConfig.TServiceParameters a_ServiceParameters, Map a_ShareObjects) {
        //call super implementation
        super.onCreate(a_ServiceManager, a_ServiceParameters,
                a_ShareObjects);

        if (a_ServiceParameters != null) {
            mContext = a_ServiceManager.getContext();
            //get phone call event registration
            mPhoneCallEventRegister = (PhoneCallManager.IPhoneCallEventRegister) a_ShareObjects.get("PhoneCallShareObject");
            //get network event listener registration
            mNetworkEventRegister = (NetworkManager.INetworkEventRegister) a_ShareObjects.get("NetworkShareObject");
            //get battery ex event listener registration
            mBatteryExEventRegister = (BatteryExManager.IBatteryExEventRegister) a_ShareObjects.get("BatteryExShareObject");
            //get screen saver event listener registration.
            mScreenSaverEventRegister = (ScreenSaverManager.IScreenSaverEventRegister) a_ShareObjects.get("ScreenSaverShareObject");

            if (AppConfig.DEBUG) {
                XMPPManager.setLogger(new AndroidLogger());
            }
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mbFirstConnectionDone = false;
            
            //get result string from service parameters
            mstrXMPPServerHost = a_ServiceParameters.get("XMPPServerHost");
            mstrDefaultXMPPServerPort  = a_ServiceParameters.get("XMPPServerPort");
            mstrXMPPServerService = a_ServiceParameters.get("XMPPServerService");
            mstrXMPPServerConferenceServer = a_ServiceParameters.get("XMPPServerConferenceServer");
            mbXMPPReconnectionAllowed = Boolean.parseBoolean(a_ServiceParameters.get("XMPPReconnectionAllowed"));
            mbXMPPRosterLoadedAtLogin = Boolean.parseBoolean(a_ServiceParameters.get("XMPPRosterLoadedAtLogin"));
            mbXMPPRebindAllowed = Boolean.parseBoolean(a_ServiceParameters.get("XMPPRebindAllowed"));
            mbXMPPPingEnabled = Boolean.parseBoolean(a_ServiceParameters.get("XMPPPingEnabled"));
            mbXMPPSendPresence = Boolean.parseBoolean(a_ServiceParameters.get("XMPPSendPresence"));
            mbKeepMessageLocally = Boolean.parseBoolean(a_ServiceParameters.get("KeepMessageLocally"));
            miHistoryMaxStanzasy = Integer.parseInt(a_ServiceParameters.get("HistoryMaxStanzasy"));
            mbQueryRoster = Boolean.parseBoolean(a_ServiceParameters.get("QueryRoster"));
            //get UI enabled parameter
            String isUiEnabledParam = a_ServiceParameters.get("EnableUI");
            boolean isUiEnabled = true;
            if (!TextUtils.isEmpty(isUiEnabledParam)) {
                isUiEnabled = Boolean.parseBoolean(isUiEnabledParam);
            }
            //is UI enabled
            if (isUiEnabled) {
                //create toaster for popup
                mUiFromService = new UiFromService(mContext);
            }
            //initialize apn parser
            mApnParserConfig = new ApnParserConfig();
            //check for validity
            if (mApnParserConfig != null) {
                //load the apn resources files
                mApnParserConfig.loadAndParse(mContext);
            }
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    // /////////////////////////////////////////////////////////////////////////
    public void onStart(final Object a_BundleParams) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onStart");
        }
        // open the manager in a separate thread
        new Thread(){
            @Override
            public void run() {
                open();
            }
        }.start();
    }

    @Override
    public boolean isStarted() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "isStarted" + " mbStarted " + mbStarted);
        }
        return mbStarted;
    }

    // /////////////////////////////////////////////////////////////////////////
    public void onDestroy() {
        super.onDestroy();
        close();
    }

    // /////////////////////////////////////////////////////////////////////////
    // Getters
    // /////////////////////////////////////////////////////////////////////////
    /**
     * Return reset broadcast message (use with care in particular with handheld
     * shake (panic) because when doing reset, i.e. disconnecting from xmpp, you
     * are not reachable or able to send messages).
     * 
     * @return receive broadcast message.
     */
    public String getBroadcastMessageActionReset() {
        return ACTION_RESET;
    }

    /**
     * Returns broadcast message for user availability change.
     * 
     * @return the broadcast message
     */
    public String getBroadcastMessageActionUser() {
        return "com.dalvato.app.service.phonebook.imservicemanager.user";
    }

    /**
     * Returns broadcast message for connect from the contact list ui.
     * 
     * @return the broadcast message
     */
    public String getBroadcastMessageActionConnect() {
        return "com.dalvato.app.service.phonebook.imservicemanager.connect";
    }

    /**
     * Returns broadcast message for reconnect from the contact list ui.
     * 
     * @return the broadcast message
     */
    public String getBroadcastMessageActionReConnect() {
        return "com.dalvato.app.service.phonebook.imservicemanager.reconnect";
    }
    
    /**
     * Returns broadcast message for disconnect from the contact list ui.
     * 
     * @return the broadcast message
     */
    public String getBroadcastMessageActionDisconnect() {
        return "com.dalvato.app.service.phonebook.imservicemanager.disconnect";
    }
    
    
    /**
     * Returns broadcast message for CREATE ACCOUNT
     * 
     * @return
     */
    public String getBroadcastMessageActionCreateAccount() {
        return "com.dalvato.app.service.phonebook.imservicemanager.xmpp_createaccount";
    }
    
    /**
     * Returns broadcast message for connection status
     * 
     * @return
     */
    public String getBroadcastMessageActionStatusConnection() {
        return "com.dalvato.app.service.phonebook.imservicemanager.connection";
    }

    /**
     * Returns broadcast message request connection status.
     * 
     * @return receive broadcast message.
     */
    public String getBroadcastMessageActionGetStatusConnection() {
        return "com.dalvato.app.service.phonebook.imservicemanager.getstatusconnection";
    }

    /**
     * Returns broadcast message for StatusCreateAccount
     * 
     * @return
     */
    public String getBroadcastMessageActionStatusCreateAccount() {
        return "com.dalvato.app.service.phonebook.imservicemanager.createaccount";
    }

    /**
     * Returns broadcast message for resetting xmpp new message notification
     * 
     * @return
     */
    public String getBroadcastMessageResetNewMessageNotification() {
        return "com.dalvato.app.service.phonebook.imservicemanager.resetnewmessagenotification";
    }

    /**
     * Open manager
     */
    protected void open() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "open");
        }
        mbStarted = true;
        registerContentObserver();
        connect();
    }

    /**
     * Display UI interception from broadcast receiver
     * 
     * @param a_TypeMessage
     *            type of message to display
     */
    @Override
    protected void displayUI(int a_TypeMessage) {
        switch (a_TypeMessage) {
            case ERROR_ROAMING:
                if (isUserRegistred())
                    // show disconnected (roaming) notification
                    showNotificationXmppConnection(
                            R.drawable.status_icon_availability_offline,
                            mContext.getText(R.string.service_xmpp_disconnected_roaming),
                            true);
                break;
            case ERROR_NOBATTERY:
                if (isUserRegistred())
                    // show disconnected (low battery) notification
                    showNotificationXmppConnection(
                            R.drawable.status_icon_availability_offline,
                            mContext.getText(R.string.service_xmpp_disconnected_auto_battery),
                            true);
                break;
            case ERROR_UPDATE:
                if (isUserRegistred())
                    // show disconnected (waiting for update) notification
                    showNotificationXmppConnection(
                            R.drawable.status_icon_availability_offline,
                            mContext.getText(R.string.service_xmpp_disconnected_update),
                            true);
                break;
            default:
                break;
        }
    }

    /**
     * Init xmpp communication manager
     */
    protected void initManager() {
        mManager = new XMPPManager();
        // init xmpp
        mManager
                .init(new AndroidSmackConfigurationWrapper(mContext
                        .getResources()));
        // the connect, reconnect, disconnect and create-account receivers were registered by open()
        // set internals
        mManager.setKeepMessageLocally(mbKeepMessageLocally);
        mManager.setHistoryMaxStanzas(miHistoryMaxStanzasy);
        mManager.setQueryRoster(mbQueryRoster);
        // change sub roster mode
        mManager.setSubRosterMode(PresenceAndSubManager.SubRosterMode.OPEN_INVITE);
    }

    /**
     * Default implementation to get configuration parameters from a Wrapper
     * 
     * @return
     */
    protected ConnectionConfiguration getConfig() {        
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "getConfig");
        }
        // when not on wifi, look for port and proxy in the current APN
        mstrXMPPServerPort = "";
        ProxyInfo oApnProxyInfo = null;
        if (!PhoneStateManager.isWifiNetWork(mContext)) {
            Apn oCurrentApn = new Apn(mContext);
            // load the current APN (port, host, user, password)
            if (oCurrentApn.loadCurrent() == true) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "current APN is "
                            + oCurrentApn.mName);
                }
    
                if (mApnParserConfig != null) {
                    // check if we are matching apn resource files
                    Apn oTempApn = mApnParserConfig.match(oCurrentApn);
                    if (oTempApn != null) {
    
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK",
                                    TAG + "apn match from resource file "
                                            + oCurrentApn.mName);
                        }
                        mstrXMPPServerPort = oTempApn.mPort;
                        // do we have to use a proxy
                        if (TextUtils.isEmpty(oTempApn.mProxy) == false
                                && TextUtils.isEmpty(mstrXMPPServerPort) == false) {
                            // yes, instantiate the proxy
                            oApnProxyInfo = new ProxyInfo(ProxyInfo.ProxyType.HTTP /*
                             * specify
                             * HTTP
                             * Proxy
                             * as
                             * type
                             */,
                                    oTempApn.mProxy,
                                    Integer.parseInt(mstrXMPPServerPort) /* default port */,
                                    oTempApn.mUser, oTempApn.mPassword);
    
                            if (AppConfig.DEBUG) {
                                Log.d("PHONEBOOK", TAG
                                        + "use proxy with this apn "
                                        + oCurrentApn.mProxy);
                            }
                        }
                    } else {
                        if (AppConfig.DEBUG) {
                            Log.e("PHONEBOOK", TAG
                                    + "no apn match from resource file "
                                    + oCurrentApn.mName);
                        }
                    }
                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG + "failed to load current");
                }
            }
        }
        // check if we have to use default value
        if (TextUtils.isEmpty(mstrXMPPServerPort) == true) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "use default port from config "
                        + mstrDefaultXMPPServerPort);
            }
            mstrXMPPServerPort = mstrDefaultXMPPServerPort;
        }
        if (AppConfig.DEBUG) {
            Log.w("PHONEBOOK", TAG + "port used " + mstrXMPPServerPort);
        }
        // now create correct configuration object
        ConnectionConfiguration connConfig;
        if (oApnProxyInfo == null) {
            connConfig = new ConnectionConfiguration(mstrXMPPServerHost,
                Integer.parseInt(mstrXMPPServerPort), mstrXMPPServerService);
        } else {
            connConfig = new ConnectionConfiguration(mstrXMPPServerHost,
                Integer.parseInt(mstrXMPPServerPort), mstrXMPPServerService,
                    oApnProxyInfo);
        }

        // if config specify that reconnection is allow, set value in smack config
        connConfig.setReconnectionAllowed(mbXMPPReconnectionAllowed);
        connConfig.setRosterLoadedAtLogin(mbXMPPRosterLoadedAtLogin);
        // Smack 3.1.0 has no ping or rebind setting: mbXMPPPingEnabled and mbXMPPRebindAllowed stay unused
        connConfig.setSendPresence(mbXMPPSendPresence);
        //set security mode
        connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
        // debug for smack enabled
        connConfig.setDebuggerEnabled(AppConfig.DEBUG);
        return connConfig;
    }

    /**
     * Perform account creation.
     */
    private void createAccount() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "createAccount");
        }

        // check parameters
        if (TextUtils.isEmpty(mstrUserAccount) == true) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "createAccount FAILED user empty");
            }
            return;
        }

        // Check phone is connected.
        if (!canConnect(canConnectWhenWifiOff(), canConnectWhileRoaming(),
                canConnectWhenBatteryLow(), canConnectWhileWaitingForUpdate())) {
            return;
        }
        // hide connection status
        hideNotificationXmppConnection();

        // check parameter and initialize manager if needed
        if (mManager == null && mContext != null) {
            initManager();
        }

        // initiate connection
        int iRes;
        try {
            // Format userjid according to normalization rule (fix when adding '@' char)
            mstrUserAccount = ContactAccess.getJID(mstrUserAccount);
            iRes = mManager.createAccount(getConfig(), mstrUserAccount,
                    mstrUserPassword, mstrUserRessource,
                    new HashMap<String, String>());

            if (iRes != 0) {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG + "createAccount FAILED iRes "
                            + iRes);
                }
            }

            // Send notification of result.
            NotificationStatusCreationAccount(iRes);
        } catch (Exception ex) {
            Log.e("PHONEBOOK", TAG + "connect", ex);
        }
        
        // flag that first connection has been done
        mbFirstConnectionDone = true;
    }

    /**
     * Perform connection. MUST be called in separated thread
     */
    public void connect() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "connect");
        }
    }

    /**
     * Register all observers and broadcast receiver.
     * 
     */
    protected void registerContentObserver() {
        mContext.registerReceiver(this, mIntentFilterActionUser);
        mContext.registerReceiver(this, mIntentFilterActionConnect, AppConfig.PERMISSION_BROADCAST, null);
        mContext.registerReceiver(this, mIntentFilterActionReConnect);
        mContext.registerReceiver(this, mIntentFilterActionDisconnect);
        mContext.registerReceiver(this, mIntentFilterActionCreateAccount, AppConfig.PERMISSION_BROADCAST, null);
        mContext.registerReceiver(this, mIntentFilterActionGetStatusConnection);
        mContext.registerReceiver(this, mIntentFilterActionResetNotification);
        mContext.registerReceiver(this, mIntentFilterActionReset);
        
        // register network manager facility
        if (mNetworkEventRegister != null) {
            mNetworkEventRegister.registerNetworkEvent(this);
        }

        // register battery manager facility
        if (mBatteryExEventRegister != null) {
            mBatteryExEventRegister.registerBatteryEventListener(this);
        }
        // register screensaver facility
        if (mScreenSaverEventRegister != null) {
            mScreenSaverEventRegister
                    .registerScreenSaverEventListener(this);
        }
        //register phone call facility
        if (mPhoneCallEventRegister != null) {
            mPhoneCallEventRegister.registerDataConnectionEventListener(this);
        }
        mObserverRegistered = true;
    }

    /** Unregister all observers and broadcast receiver. */
    protected void unregisterContentObserver() {
        if (mObserverRegistered) {
            mContext.unregisterReceiver(this);
            mObserverRegistered = false;
        }
        //unregister Phone call facility
        if (mPhoneCallEventRegister != null) {
            mPhoneCallEventRegister.unregisterDataConnectionEventListener(this);
        }
        // unregister network manager facility
        if (mNetworkEventRegister != null) {
            mNetworkEventRegister.unregisterNetworkEvent(this);
        }

        // unregister battery manager facility
        if (mBatteryExEventRegister != null) {
            mBatteryExEventRegister.unregisterBatteryEventListener(this);
        }
        // unregister screen saver facility
        if (mScreenSaverEventRegister != null) {
            mScreenSaverEventRegister
                    .unregisterScreenSaverEventListener(this);
        }
    }

    // /////////////////////////////////////////////////////////////////////////
    // Specialisation of BServiceManager
    // /////////////////////////////////////////////////////////////////////////
    public void onReceive(Context a_Context, Intent a_Intent) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onReceive " + a_Intent.toString());
        }
        if (a_Intent.getAction().equalsIgnoreCase(getBroadcastMessageActionReset())) {
            // XMPP connection reset
            mHandler.post(mProcessReset);
        } else if (a_Intent.getAction().equalsIgnoreCase(getBroadcastMessageActionUser())) {
            // user availability change
            publish(a_Intent);
        } else if (a_Intent.getAction().equalsIgnoreCase(getBroadcastMessageActionConnect())) {
            // Connect button: Connected state and function change to
            // disconnect and inverse
            displayUIConnection();
            mstrUserAccount = a_Intent
                    .getStringExtra("ACCOUNT_USERNAME");
            mstrUserPassword = a_Intent
                    .getStringExtra("ACCOUNT_PASSWORD");
            mHandler.post(mProcessConnect);
        } else if (a_Intent.getAction().equalsIgnoreCase(getBroadcastMessageActionReConnect())) {
            // Reconnect
            mbSilentMode  = a_Intent.getBooleanExtra("SILENT_MODE", false);
            mHandler.post(mProcessReconnect);
        } else if (a_Intent.getAction().equalsIgnoreCase(getBroadcastMessageActionDisconnect())) {
            // Disconnect
            mbSilentMode  = a_Intent.getBooleanExtra("SILENT_MODE", false);
            mHandler.post(mProcessDisconnect);
        } else if (a_Intent.getAction().equalsIgnoreCase(
                        getBroadcastMessageActionGetStatusConnection())) {
            boolean bConnected = false;
            if (mManager != null) {
                bConnected = mManager.isConnected();
            }
            NotificationStatusConnection(bConnected);
        } else if (a_Intent.getAction().equalsIgnoreCase(
                        getBroadcastMessageResetNewMessageNotification())) {
            hideNotificationXmppNewMessage();
        } else if (a_Intent.getAction().equalsIgnoreCase(getBroadcastMessageActionCreateAccount())) {
            // Create account with the given credentials
            mstrUserAccount = a_Intent
                    .getStringExtra("ACCOUNT_USERNAME");
            mstrUserPassword = a_Intent
                    .getStringExtra("ACCOUNT_PASSWORD");
            mstrUserRessource = a_Intent
                    .getStringExtra("ACCOUNT_RESSOURCE");

            mHandler.post(mProcessCreateAccount);
        } else {// should never happen
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "onReceive, unknown action: "
                                + a_Intent.toString());
            }
        }
    }

    /**
     * Hook to reset default user info; the default implementation only logs.
     */
    public void resetInfo() {
        if (AppConfig.DEBUG) {
            Log.w("PHONEBOOK", TAG + "resetInfo");
        }
    }

    public void publish(Intent a_Intent) {
        // Ignore this command during IM disconnection
        if (a_Intent == null || !isConnected()) {
            return;
        }

        boolean bAlive = a_Intent.getBooleanExtra("presence", true);
        if (!bAlive) {
            mPresence = USER_PRESENCE_UNAVAILABLE;
        } else {
            mPresence = USER_PRESENCE_AVAILABLE;
        }
        mMode = USER_AV_STRING_XA; // default value
        // Get user desired availability intent parameter.
        int iMode = a_Intent.getIntExtra("availability", USER_AV_CON_NONE);
        switch (iMode) {
            case USER_AV_CON_NONE: // keep default value
                if (AppConfig.DEBUG) {
                    Log.w("PHONEBOOK", TAG + "publish: param_mode=USER_AV_CON_NONE");
                }
                break;
            case USER_AV_CON_OFFLINE:
                disconnect(false);
                return;
            case USER_AV_CON_BUSY:
                mMode = USER_AV_STRING_DND;
                break;
            case USER_AV_CON_AWAY:
                mMode = USER_AV_STRING_AWAY;
                break;
            case USER_AV_CON_AVAILABLE:
                mMode = USER_AV_STRING_AVAILABLE;
                break;
            case USER_AV_CON_CHAT:
                mMode = USER_AV_STRING_CHAT;
                break;
            default:
                mMode = USER_AV_STRING_AVAILABLE;
                break;
        }
        // Get status
        String strstatus;
        strstatus = a_Intent.getStringExtra("status");
        if (strstatus != null) {
            mStatus = strstatus;
        }
        // Send presence information.
        mManager.publishPresence(mPresence, mMode, mStatus, 0);
    }

    protected void disconnect(final boolean bAbort) {
        if (AppConfig.DEBUG) {
            Log.w("PHONEBOOK", TAG + "disconnect");
        }
        // disconnect in a separate thread the manager of now (close() sets mManager to null meanwhile)
        final XMPPManager manager = mManager;
        Thread t = new Thread(){
            @Override
            public void run() {
                if (manager != null) {
                    manager.disconnect(bAbort);
                }
            }
        };
        t.start();
    }

    protected void close() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "close");
        }
        unregisterContentObserver();
        
        //remove Runnable
        mHandler.removeCallbacks(mProcessConnect);
        mHandler.removeCallbacks(mProcessCreateAccount);
        mHandler.removeCallbacks(mProcessReconnect);
        mHandler.removeCallbacks(mProcessReset);     
        
        if (isConnected()) {
            disconnect(false);
        }
            
        mManager = null;
        hideNotificationXmppConnection();
        mbStarted = false;
    }
    
    /**
     * Called when the state of the xmpp connection changes.
     */
    public abstract void stateChanged(int a_Type, String a_Message, Object[] a_Args);
    
    public void messageReceived(final String from, final String body,
            final long when, final String room) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "messageReceived from " + from
                            + " body " + body + " when " + when + " room " + room);
        }

        // New message received from the xmpp community.
        BIMReceiver.notificationNewMessage(mContext, R.drawable.status_icon_msg_chat, from,
                mContext.getText(R.string.xmpp_messagereceived), null, from);
    }

    public void rosterChanged() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "rosterChanged");
        }
    }

    public boolean isConnected() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "isConnected");
        }
        boolean bConnected = false;
        if (mManager != null) {
            bConnected = mManager.isConnected();
        } else {
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK",
                        TAG
                                + "isConnected return NOT connected due to mManager not initialised");
            }
        }
        return bConnected;
    }
    
    /**
     * make JID correct before sending using an external manager
     * @param a_ContactHandle
     * @param a_Uri
     * @return
     */
    protected abstract String formatXMPPUserId(ContactHandle a_ContactHandle, String a_Uri);
    
    public static void sendPresence(Context a_Context, String a_BroadcastMessage,
            long a_UserId, boolean a_bPresence, int a_Mode, String a_Status) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "sendPresence "
                            + " a_bPresence " + a_bPresence + " a_Status "
                            + a_Status + " a_Activity " + a_Status);
        }
        Intent intent = new Intent(a_BroadcastMessage).putExtra("userid",
                a_UserId).putExtra("presence", a_bPresence).putExtra(
                "availability", a_Mode);
        // There is a status
        if (!TextUtils.isEmpty(a_Status)) {
            intent = intent.putExtra("status", a_Status);
        }
        a_Context.sendBroadcast(intent);
    }
    
    /**
     * Compute a xmpp message id out of ContactHandle and messageId
     * @param a_ContactHandle
     * @param a_MessageId
     * @return
     */
    protected String getXMPPMessageId(ContactHandle a_ContactHandle, long a_MessageId) {
        if (AppConfig.DEBUG) {
            Log.e("PHONEBOOK", TAG + "getXMPPMessageId MUST bE IMPLEMENTED in ETXTENDED class"); 
        }
        return null;
    }
    
    public void sendMessage(ContactHandle a_ContactHandle, String a_Uri, String a_Data, long a_MessageId) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "sendMessage strJid "
                            + (a_ContactHandle != null ? a_ContactHandle.ContactId : null) + "data " + a_Data + "a_MessageId "+ a_MessageId);
        }
        if (isConnected() && a_ContactHandle != null) {
            //try to format correctly xmpp userid (externally)
            String strJid = formatXMPPUserId(a_ContactHandle, a_Uri);
            //send message 
            mManager.talk(strJid, a_Data, null);
            // mark the message as sent
            if (a_MessageId > 0) {
                TEvent.setAsSent(mContext, a_MessageId);
            } 
            else {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG + "not set as SENT becuase message is undefined"); 
                }
            }
        }
    }
    
    /**
    * Display notification on Xmpp connection.
    * 
    * @param a_bPresence Presence flag.
    * @param a_iMode Availability mode.
    */
    public void showNotificationXmppConnection(boolean a_bPresence, int a_iMode) {
        CharSequence iResTitle = mContext.getText(R.string.service_xmpp_disconnected);
        int iResIcon = R.drawable.status_icon_availability_online;
        // Connected
        if (a_bPresence) {
            iResTitle = mContext.getText(R.string.service_xmpp_connected);
        }
        switch (a_iMode) {
            case USER_AV_CON_NONE:
                iResIcon = R.drawable.status_icon_availability_offline;
                break;
            case USER_AV_CON_OFFLINE:
                iResIcon = R.drawable.status_icon_availability_offline;
                break;
            case USER_AV_CON_BUSY:
                iResIcon = R.drawable.status_icon_availability_busy;
                break;
            case USER_AV_CON_AWAY:
                iResIcon = R.drawable.status_icon_availability_away;
                break;
            case USER_AV_CON_AVAILABLE:
                iResIcon = R.drawable.status_icon_availability_online;
                break;
            case USER_AV_CON_CHAT:
                iResIcon = R.drawable.status_icon_availability_online;
                break;
            default:
                break;
        }
        showNotificationXmppConnection(iResIcon, iResTitle , true);
    }
    
    /**
     * Display notification on Xmpp connection.
     * 
     * @param iResIconId Resource id for the icon.
     * @param a_Msg Message
     * @param bBroadcastMsg Whether a click on the notification opens the settings.
     */
    public void showNotificationXmppConnection(int iResIconId, CharSequence a_Msg, boolean bBroadcastMsg) {
    	if (!mbSilentMode) {
	    //Notification info
	    Notification notification = new Notification(iResIconId, a_Msg, 0);
	    notification.flags = Notification.FLAG_NO_CLEAR;
	    PendingIntent contentIntent;
	    if (bBroadcastMsg) {
	    	// open these settings on user clics on the notification
	    	contentIntent = getPendingIntent();
	    } else {
	    	// do not open any settings on user clics on the notification
	    	contentIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(), 0);
	    }
	    notification.setLatestEventInfo(mContext, mContext.getText(R.string.app_name), a_Msg,
	    	contentIntent);
	    // display
	    mNotificationManager.notify(NOTIFICATION_XMPP_MANAGER, notification);
    	} else if (AppConfig.DEBUG) {
    		Log.w("PHONEBOOK", TAG + "showNotificationXmppConnection silent mode");
    	}
    }
    
    /**
    * Return a pending Intent to open XMPP CONNECTION.
    * 
    * @return Returns
    * - Pending intent
    */
    protected abstract PendingIntent getPendingIntent();
    
    /** 
     * Returns the action terminated.
     * 
     * @return
     *     - Returns the action terminated.
     */
    protected abstract String getActionTerminated();
    
    /**
     * Cancel notification on Xmpp connection.
     */
     public void hideNotificationXmppConnection() {
    	 if (!mbSilentMode) {
    		 mNotificationManager.cancel(NOTIFICATION_XMPP_MANAGER);
    	 } else if (AppConfig.DEBUG) {
    		 Log.w("PHONEBOOK", TAG + "hideNotificationXmppConnection silent mode");
    	 }
     }
    
    /**
     * Cancel notification on new message.
     */
     public void hideNotificationXmppNewMessage() {
         mNotificationManager.cancel(NOTIFICATION_XMPP_MANAGER_NEW_MESSAGE);
     }
     
     /**
      * Send notification on xmpp status.
      * @param bConnected Presence flag.
      */
     public void NotificationStatusConnection(boolean bConnected) {
         mContext.sendBroadcast(new Intent(getBroadcastMessageActionStatusConnection()).putExtra(
                         "statusconnection", bConnected));
     }
     
     /**
      * Send notification on xmpp status create account.
      * @param iRes : Operation result.
      */
     public void NotificationStatusCreationAccount(int iRes) {
         mContext.sendBroadcast(new Intent(getBroadcastMessageActionStatusCreateAccount()).putExtra(
                         "statuscreateaccount", iRes));
     }

     /**
      * Send notification on user updates.
      * @param a_Presence Presence flag.
      * @param a_Mode Availability mode.
      * @param a_Status Status string.
      */
     public void NotificationInfoUser(String a_Presence,
                     String a_Mode, String a_Status) {
         boolean iPresence = false;
         int iMode = USER_AV_CON_AVAILABLE;

         if (AppConfig.DEBUG) {
             Log.d("PHONEBOOK", TAG + "NotificationInfoUser " + "a_Presence "
                             + a_Presence + "a_Mode " + a_Mode + "a_Activity " + a_Status);
         }
         if ((a_Presence != null) && (a_Presence
                 .compareToIgnoreCase(USER_PRESENCE_AVAILABLE) == 0)) {
             iPresence = true;
         }
         if (!TextUtils.isEmpty(a_Mode)) {
             iMode = convertMode(a_Mode);
         }
         mPresence = a_Presence;
         mMode = a_Mode;
         mStatus = a_Status;
         mContext.sendBroadcast(new Intent(getBroadcastMessageActionStatusConnection()).putExtra(
                         "statusconnection", iPresence).putExtra("presence", iPresence).putExtra(
                         "availability", iMode).putExtra("status", a_Status));

         showNotificationXmppConnection(iPresence, iMode);
     }

    /**
     * Returns whether the user is registered.
     */
    protected abstract boolean isUserRegistred();
    
    /**
     * Try to reconnect xmpp communication manager
     */
    private void trytoreconnect() {
        if (!isConnected() && mbFirstConnectionDone == true) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG
                        + "trytoreconnect we try to connect");
            }
            displayUIConnection();
            mHandler.post(mProcessConnect);
        }
    }
    
    /**
     * Try to disconnect xmpp communication manager
     */
    private void trytodisconnect() {
        if (isConnected() && mbFirstConnectionDone == true) {
            displayUIConnection();
            // the connection runnable disconnects when already connected
            mHandler.post(mProcessConnect);
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG
                        + "trytodisconnect we try to disconnect");
            }
        }
    }
 
    public void networkSwitch() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "networkSwitch ");
        } 
        //switching happens when the network changes from one to another: reconnect the xmpp connection
        mHandler.post(mProcessReconnect);
    }
    
    /**
     * {@inheritDoc}
     * @see NetworkManager.NetworkEventListener#networkConnected()
     */
    public void networkConnected() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "networkConnected ");
        } 
        //try to reconnect xmpp connection
        trytoreconnect();
    }

    /**
     * {@inheritDoc}
     * @see NetworkManager.NetworkEventListener#networkDisConnected()
     */
    public void networkDisConnected() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "networkDisConnected ");
        } 
        //try to disconnect xmpp connection
        trytodisconnect();
    }

    /**
     * {@inheritDoc}
     * @see BatteryExManager.BatteryEventListener#batteryLevelBad()
     */
    public void batteryLevelBad() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG
                    + "batteryLevelBad ");
        }
        
        if (isConnected() && mbFirstConnectionDone == true && !canConnectWhenBatteryLow()) {
            mbAutoDisconnectBattery = true;
            displayUIConnection();
            mHandler.post(mProcessConnect);
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG
                        + "batteryLevelBad we try to disconnect");
            }
        }
    }

    /**
     * {@inheritDoc}
     * @see BatteryExManager.BatteryEventListener#batteryLevelGood()
     */
    public void batteryLevelGood() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG
                    + "batteryLevelGood ");
        }
        
        if (!isConnected() && mbFirstConnectionDone == true) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG
                        + "batteryLevelGood we try to connect");
            }
            mbAutoDisconnectBattery = false;
            displayUIConnection();
            mHandler.post(mProcessConnect);
        }
    }

    /**
     * {@inheritDoc}
     * @see ScreenSaverManager.ScreenSaverEventListener#sleep()
     */
    public void sleep() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "sleep ");
        } 
        trytodisconnect();
    }

    /**
     * {@inheritDoc}
     * @see ScreenSaverManager.ScreenSaverEventListener#awake()
     */
    public void awake() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "awake ");
        } 
        trytoreconnect();
    }
    
    /**
     * Display message on UI for user information
     */
    protected void displayUIConnection() {
        // display information to user
    	if (!mbSilentMode) {
	        if (!isConnected()) {
	            if (AppConfig.DEBUG) {
	                Log.d("PHONEBOOK", TAG
	                        + "DisplayUIConnection !isConnected()");
	            }
	            if (mUiFromService != null) {
	                mUiFromService.makeText(mContext, mContext
	                        .getResources().getString(R.string.xmpp_connecting),
	                        Toast.LENGTH_SHORT);
	            }
	        } else {
	            if (AppConfig.DEBUG) {
	                Log.d("PHONEBOOK", TAG
	                        + "DisplayUIConnection isConnected()");
	            }
	            if (mUiFromService != null) {
	                mUiFromService.makeText(mContext, mContext
	                        .getResources().getString(R.string.xmpp_disconnecting),
	                        Toast.LENGTH_SHORT);
	            }
	        }
        } else if (AppConfig.DEBUG) {
        	Log.w("PHONEBOOK", TAG + "DisplayUIConnection silent mode");
        }
    }
    
    /**
     * @see com.dalvato.service.IServiceComponent#onBind(java.lang.Object)
     */
    public Object onBind(Object intent) {
        return null;
    }
    
    /**
     * Implementation of ShareObject.
     * 
     * @return Instance of ShareObject.
     */
    public ShareObject getShareObject() {
        return new ShareObject("IMShareObject", new IMShareObject());
    }

    /**
     * Implementation of IM interface.
     */
    private class IMShareObject implements IM {

        /** {@inheritDoc}
         * @see IM#getConnectionStatus()
         */
        public boolean getConnectionStatus() {
            return isConnected();
        }

        /** {@inheritDoc}
         * @see IM#sendIMMessage(ContactHandle, String, String, long)
         */
        public void sendIMMessage(ContactHandle a_ContactHandle, String a_Uri, String a_Data, long a_MessageId) {
            sendMessage(a_ContactHandle, a_Uri, a_Data, a_MessageId);
        }

        public void sendBye(String uri) {
            
        }
    }
    
    /**
     * Disconnects the xmpp service while roaming.
     * @see BServiceManager#disableServiceWhileRoaming()
     */
    public void disableServiceWhileRoaming() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "disableServiceWhileRoaming");
        }
        networkDisConnected();
        
    }

    /**
     * Called when roaming is disabled; only logs.
     * @see BServiceManager#roamingDisabled()
     */
    public void roamingDisabled() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "roamingDisabled");
        }
    }

    /**
     * Reconnects the xmpp service when roaming is enabled.
     * @see BServiceManager#roamingEnabled()
     */
    public void roamingEnabled() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "roamingEnabled");
        }
        //reconnect
        networkConnected();
        
    }
    
    /**
     * Convert string to integer (XMPP status)
     * @param a_strMode
     * @return
     */
    protected int convertMode(String a_strMode) {
        int iRet = USER_AV_CON_OFFLINE;
        if ((a_strMode != null) && !TextUtils.isEmpty(a_strMode)) {
            if (a_strMode.compareToIgnoreCase(USER_AV_STRING_AVAILABLE) == 0) {
                iRet = USER_AV_CON_AVAILABLE;
            } else if (a_strMode.compareToIgnoreCase(USER_AV_STRING_AWAY) == 0) {
                iRet = USER_AV_CON_AWAY;
            } else if (a_strMode.compareToIgnoreCase(USER_AV_STRING_DND) == 0) {
                iRet = USER_AV_CON_BUSY;
            } else if (a_strMode.compareToIgnoreCase(USER_AV_STRING_XA) == 0) {
                iRet = USER_AV_CON_OFFLINE;
            } else if (a_strMode.compareToIgnoreCase(USER_AV_STRING_CHAT) == 0) {
                iRet = USER_AV_CON_CHAT;
            }
        }
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "convertStatus a_strMode " + a_strMode
                            + " iRet=" + iRet);
        }
        return iRet;
    }
    
    /* (non-Javadoc)
    * @see com.dalvato.service.IServiceComponent#getDatabaseComponents()
    */
   public List<IDatabaseComponent> getDatabaseComponents() {
       // return the provider
       ArrayList<IDatabaseComponent> components = new ArrayList<IDatabaseComponent>(
               1);
       components.add(new IMProvider());
       return components;
   }
}
