/*
 * Tracks the SIM card and network state for a service component and reports it to the rest of the
 * app through broadcasts and a shared object. onCreate reads the SIM serial and operator code,
 * compares the serial with the one saved in preferences to detect a SIM swap, and broadcasts the
 * swap flag and an internal country code. A broadcast receiver handles later SIM state changes and
 * the app's own request actions; each one runs on its own thread and holds the instance lock while
 * it reads or changes the shared SIM fields. Static helpers send those request actions, and others
 * query connectivity directly from any Context. PhoneStateShareObject exposes the live wifi,
 * roaming, connection, swap and IMSI values to other components.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.tools.PreferencesManager;

import java.util.List;
import java.util.Map;

/**
 * PhoneStateManager <br>
 * <p>
 * Track some information about phone
 */
public class PhoneStateManager extends BAbstractServiceComponent
        implements NetworkManager.NetworkEventListener {

    /**
     * Prefix for every log line, all of which use the "PHONEBOOK" tag.
     */
    private static final String TAG = "PhoneStateManager - ";

    /**
     * Compared with the first three characters of the SIM operator code in sendSimMcc to choose
     * the internal country code.
     */
    public static final String SIM_MCC_208 = "208";
    public static final String SIM_MCC_234 = "234";
    public static final String SIM_MCC_260 = "260";
    public static final String SIM_MCC_647 = "647";

    /**
     * Actions sent by this class's static helpers and handled by mBroadcastReceiver once onCreate
     * has registered it.
     */
    public static final String ACTION_CHECK_SIM_SWAP = "com.dalvato.service.phonebook.checksimswap";
    public static final String ACTION_DEACTIVATE_WIFI = "com.dalvato.service.phonebook.deactivatewifi";
    public static final String ACTION_ACTIVATE_WIFI = "com.dalvato.service.phonebook.activatewifi";
    public static final String ACTION_RESET_SIM_SWAP = "com.dalvato.service.phonebook.resetsimswap";
    public static final String ACTION_RESET_SIM_NUMBER = "com.dalvato.service.phonebook.resetsimnumber";
    public static final String ACTION_GET_SIM_MCC = "com.dalvato.service.phonebook.getsimmcc";
    /**
     * System broadcast sent when the SIM state changes; it drives the late reading of the serial
     * and operator code when the SIM is not ready during onCreate.
     */
    public static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
    /**
     * Result broadcasts: the SIM swap flag under MESSAGE_SIM_SWAP and the country code under
     * MESSAGE_SIM_COUNTRY.
     */
    public static final String ACTION_SIM_READY_RESULT = "com.dalvato.service.phonebook.simready";
    public static final String MESSAGE_SIM_SWAP = "simswap";
    public static final String ACTION_SIM_MCC_RESULT = "com.dalvato.service.phonebook.mccresult";
    public static final String MESSAGE_SIM_COUNTRY = "simCountry";
    public static final String MESSAGE_SIM_NUMBER = "simnumber";
    public static final String ACTION_3G_NETWORK_ACTIVATED = "com.dalvato.service.phonebook.3gnetworkactivated";

    protected Context mContext;
    /**
     * Serial read from the current SIM, and the serial saved in preferences at startup; a swap is
     * a non-empty saved value that differs, ignoring case, from a non-empty current one.
     */
    protected String mSimNumber;
    protected String mOldSimNumber;
    protected String mSimMccMnc;
    /**
     * Each ready flag goes true once its value is known, or at once when no SIM is present, and
     * stays true for the life of the instance.
     */
    protected boolean mSimSwap;
    protected boolean mSimNumberReady;
    protected boolean mSimMccReady;
    protected PhoneStateShareObject mPhoneStateShareObject;

    protected ConnectivityManager mConnectivityManager;
    protected TelephonyManager mTelManager;
    protected WifiManager mWifiManager;
    /**
     * Set once the receiver is registered, so close unregisters it only once even if called again.
     */
    protected boolean mRegistered;
    public static final String PHONESTATE_SHARE_OBJECT = "PhoneStateShareObject";

    /**
     * Taken from the shared objects under "NetworkShareObject"; when absent, networkConnected is
     * never called.
     */
    private NetworkManager.INetworkEventRegister mNetworkEventRegister;

    public PhoneStateManager() {
        super();
    }

    /**
     * Registers the receiver, looks up the system services, then reads the SIM state once;
     * services must be looked up before the SIM checks below because those checks use mTelManager.
     */
    @Override
    public void onCreate(IServiceManager a_ServiceManager,
                         ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {

        // The context (Basic context for the service)
        mContext = a_ServiceManager.getContext();

        // Register for action
        IntentFilter oFilter = new IntentFilter(ACTION_GET_SIM_MCC);
        oFilter.addAction(ACTION_SIM_STATE_CHANGED);
        oFilter.addAction(ACTION_CHECK_SIM_SWAP);
        oFilter.addAction(ACTION_RESET_SIM_SWAP);
        oFilter.addAction(ACTION_RESET_SIM_NUMBER);
        oFilter.addAction(ACTION_DEACTIVATE_WIFI);
        oFilter.addAction(ACTION_ACTIVATE_WIFI);
        // On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps
        // cannot deliver these actions to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mBroadcastReceiver, oFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // the system's SIM state change comes from the phone process, which lacks the app's permission
            mContext.registerReceiver(mBroadcastReceiver, oFilter, AppConfig.PERMISSION_BROADCAST, null);
            mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_SIM_STATE_CHANGED));
        }
        // Set right after registration so close can tell whether unregisterReceiver is needed.
        mRegistered = true;

        // System wifi service
        mWifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);

        mTelManager = (TelephonyManager) mContext
                .getSystemService(Context.TELEPHONY_SERVICE);

        // Registering here means networkConnected will be called on this instance until close
        // unregisters it.
        mNetworkEventRegister = (NetworkManager.INetworkEventRegister) a_ShareObjects
                .get("NetworkShareObject");
        if (mNetworkEventRegister != null) {
            mNetworkEventRegister.registerNetworkEvent(this);
        }

        mConnectivityManager = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get Previous Sim
        mOldSimNumber = getPreviousSimNumber();

        // With no SIM there is nothing to wait for, so both values count as ready; mSimMccMnc is
        // still null, so sendSimMcc broadcasts country 0.
        if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            mSimNumberReady = true;
            mSimMccReady = true;
            sendSimMcc(mContext);
        }
        // If the SIM is ready check if the SIM is swapped
        else if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
            // Returns the operator code as digits, whose first three characters are the MCC that
            // sendSimMcc tests.
            mSimMccMnc = mTelManager.getSimOperator();
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "MCC+MNC : " + mSimMccMnc);
            }

            // The serial is the SIM's identity for swap detection; if it comes back null or empty,
            // mSimNumberReady stays false and the receiver tries again on the next
            // SIM_STATE_CHANGED.
            mSimNumber = mTelManager.getSimSerialNumber();

            if (mSimNumber != null && mSimNumber.length() > 0) {
                // Example: saved "A1", current "B2" gives a swap; saved "" gives no swap, because
                // there is nothing to compare with.
                if (mOldSimNumber != null && mOldSimNumber.length() != 0
                        && mSimNumber != null
                        && !mSimNumber.equalsIgnoreCase(mOldSimNumber)) {
                    mSimSwap = true;
                }
                mSimNumberReady = true;

                // On first run the current serial becomes the saved baseline; after a swap the old
                // value is kept until ACTION_RESET_SIM_SWAP saves the new one.
                if (mOldSimNumber == null || mOldSimNumber.length() == 0) {
                    saveSimNumber(mSimNumber);
                }

                // Send result to services If a SIM is enable
                sendSimSwap(mContext);
            }

            // debugSimMCC lets a subclass force the country broadcast even without an operator
            // code, in which case sendSimMcc reports 0.
            if (debugSimMCC() || (mSimMccMnc != null && mSimMccMnc.length() > 0)) {
                mSimMccReady = true;
                sendSimMcc(mContext);
            }

        }

        // Created last, so getShareObject returns null until onCreate has finished.
        mPhoneStateShareObject = new PhoneStateShareObject(
                PHONESTATE_SHARE_OBJECT, this);
    }

    /**
     * Each getter reads the outer instance's current state at call time; nothing is cached in the
     * share object.
     */
    public class PhoneStateShareObject extends ShareObject implements
            PhoneState {
        public PhoneStateShareObject(String name, Object object) {
            super(name, object);
        }

        @Override
        public boolean getWifi() {
            return PhoneStateManager.this.isWifi();
        }

        @Override
        public boolean getRoaming() {
            return PhoneStateManager.this.isRoaming();
        }

        @Override
        public boolean getConnected() {
            return PhoneStateManager.this.isConnected();
        }

        @Override
        public boolean getSimSwapped() {
            return PhoneStateManager.this.isSimSwapped();
        }

        /**
         * Not part of PhoneState, so callers need the PhoneStateShareObject type to reach it.
         */
        public String getIMSI() {
            return PhoneStateManager.this.getIMSI();
        }

    }

    /**
     * Reply to network state
     */
    public interface PhoneState {
        /**
         * Is the network connected
         *
         * @return TRUE if we are connected otherwise FALSE
         */
        public boolean getConnected();

        /**
         * If there are on roaming mode.
         *
         * @return TRUE if we are on roaming mode otherwise FALSE
         */
        public boolean getRoaming();

        /**
         * Is SIM has changed.
         *
         * @return TRUE if SIM has changed otherwise FALSE.
         */
        public boolean getSimSwapped();

        /**
         * Is Wifi enable
         *
         * @return TRUE if Wifi is enable
         */
        public boolean getWifi();

    }

    /**
     * Releases the receiver and the network listener by way of close.
     */
    @Override
    public void onDestroy() {
        close();
    }

    @Override
    public ShareObject getShareObject() {
        return mPhoneStateShareObject;
    }

    /**
     * Can be called more than once: the receiver is unregistered only while mRegistered is true.
     */
    public void close() {
        if (AppConfig.VERBOSE) {
            Log.d("PHONEBOOK", TAG + "close");
        }
        if (mNetworkEventRegister != null) {
            mNetworkEventRegister.unregisterNetworkEvent(this);
        }

        if (mRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }
    }

    /**
     * True only when an active network exists and reports itself connected; a missing
     * ConnectivityManager counts as not connected.
     */
    private boolean isConnected() {

        if (mConnectivityManager == null) {
            return false;
        }

        NetworkInfo oActiveNetworkInfo = mConnectivityManager
                .getActiveNetworkInfo();

        if (oActiveNetworkInfo == null) {
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "canLaunchSync - No ActiveNetworkInfo");
            }
            return false;
        }

        // Check the active network is connected
        if (!oActiveNetworkInfo.isConnected()) {
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "canLaunchSync - NetWork is unavailable");
            }
            return false;
        }

        return true;
    }

    /**
     * Returns the TelephonyManager's roaming flag for the network the phone is registered on.
     */
    private boolean isRoaming() {

        boolean oIsRoaming = false;

        oIsRoaming = mTelManager.isNetworkRoaming();

        return oIsRoaming;
    }

    /**
     * Looks only at the type of the active network: true when it is wifi, false when there is no
     * manager or no active network.
     */
    private boolean isWifi() {

        boolean oIsWifiNetwork = false;

        if (null == mConnectivityManager) {
            return false;
        }

        NetworkInfo oActiveNetworkInfo = mConnectivityManager
                .getActiveNetworkInfo();
        if (null == oActiveNetworkInfo) {
            return false;
        }

        // Check Wifi connection
        if (oActiveNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            oIsWifiNetwork = true;
        }

        return oIsWifiNetwork;
    }

    /**
     * A swap is only reported once the serial has been read; both flags must be true.
     */
    protected boolean isSimSwapped() {
        return mSimNumberReady & mSimSwap;
    }

    private String getIMSI() {
        return mTelManager.getSubscriberId();
    }

    /**
     * Each broadcast is handled on a new thread so onReceive returns at once; the lock on the
     * outer instance lets only one handler at a time touch the SIM fields, though handlers may run
     * in a different order from the one the broadcasts arrived in.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context a_Context, Intent a_Intent) {

            final Intent oIntent = a_Intent;

            Thread t = new Thread() {
                @Override
                public void run() {
                  synchronized (PhoneStateManager.this) {

                    // Replies only when the MCC is known; otherwise the reply comes later from the
                    // SIM_STATE_CHANGED branch.
                    if (oIntent.getAction().equalsIgnoreCase(ACTION_GET_SIM_MCC)) {
                        if (AppConfig.DEBUG) {
                            Log.v("PHONEBOOK", TAG + "onReceive GET_SIM_MCC");
                        }
                        if (mSimMccReady) {
                            sendSimMcc(mContext);
                        }
                    } else if (oIntent.getAction().equalsIgnoreCase(ACTION_SIM_STATE_CHANGED)) {
                        if (AppConfig.DEBUG) {
                            Log.v("PHONEBOOK", TAG + "onReceive SIM_STATE_CHANGED");
                        }
                        // The SIM may be removed after startup; both values then count as ready
                        // and country 0 is broadcast.
                        if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                            if (AppConfig.DEBUG) {
                                Log.v("PHONEBOOK", TAG + "SIM state absent");
                            }
                            mSimNumberReady = true;
                            mSimMccReady = true;
                            sendSimMcc(mContext);
                        }
                        // Check SIM Phone state
                        else if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                            // The serial is read only until it is first obtained, so a later SIM
                            // change in the same session is not picked up here.
                            if (!mSimNumberReady) {
                                mSimNumber = mTelManager.getSimSerialNumber();
                                if (AppConfig.DEBUG) {
                                    Log.v("PHONEBOOK", TAG + "SIM serial number: "
                                            + mSimNumber);
                                }
                                // Same swap and baseline rules as in onCreate; see the example
                                // there.
                                if (mSimNumber != null && mSimNumber.length() > 0) {
                                    // SIM Number is Ready
                                    mSimNumberReady = true;

                                    if (mOldSimNumber != null
                                            && mOldSimNumber.length() != 0
                                            && !mSimNumber.equalsIgnoreCase(mOldSimNumber)) {
                                        mSimSwap = true;
                                    }

                                    if (mOldSimNumber == null
                                            || mOldSimNumber.length() == 0) {
                                        saveSimNumber(mSimNumber);
                                    }

                                    // Send result to services if a SIM is
                                    // enable
                                    sendSimSwap(mContext);
                                }
                            }
                            // MCC + MNC Network
                            if (!mSimMccReady) {
                                // Read only until a non-empty operator code is first obtained,
                                // after which the country code is not recomputed by this branch.
                                mSimMccMnc = mTelManager.getSimOperator();
                                if (AppConfig.DEBUG) {
                                    Log.v("PHONEBOOK", TAG + "MCC+MNC: " + mSimMccMnc);
                                }
                                if (mSimMccMnc != null && mSimMccMnc.length() > 0) {
                                    mSimMccReady = true;
                                    sendSimMcc(mContext);
                                }
                            }
                        }

                    } else if (oIntent.getAction().equalsIgnoreCase(ACTION_CHECK_SIM_SWAP)) {
                        if (AppConfig.VERBOSE) {
                            Log.v("PHONEBOOK", TAG + "onReceive ACTION_CHECK_SIM_SWAP");
                        }
                        if (mSimNumberReady) {
                            sendSimSwap(mContext);
                        }
                    } else if (oIntent.getAction().equalsIgnoreCase(ACTION_RESET_SIM_SWAP)) {
                        // Accepting the swap: the current serial becomes the new baseline, so
                        // later startups with this SIM report no swap.
                        mSimSwap = false;
                        saveSimNumber(mSimNumber);
                    } else if (oIntent.getAction().equalsIgnoreCase(ACTION_RESET_SIM_NUMBER)) {
                        // Clearing the saved serial makes the next onCreate treat the SIM as seen
                        // for the first time, so no swap is reported and the current serial is
                        // saved.
                        saveSimNumber("");
                    } else if (oIntent.getAction().equalsIgnoreCase(ACTION_DEACTIVATE_WIFI)) {
                        // Runs on the handler thread while the instance lock is held.
                        deactvateWifi();
                    } else if (oIntent.getAction().equalsIgnoreCase(ACTION_ACTIVATE_WIFI)) {
                        actvateWifi();
                    }
                  }
                }
            };
            t.start();
        }
    };

    /**
     * Reset current SIM card number to default value.
     *
     * @param a_Context
     *            is the context
     */
    public static void resetSimNumber(Context a_Context) {
        // Handled by mBroadcastReceiver on a running instance; nothing happens if no instance has
        // registered it.
        a_Context.sendBroadcast(new Intent(ACTION_RESET_SIM_NUMBER));
    }

    /**
     * Reset SIM switch features
     *
     * @param a_Context
     *            is the context
     */
    public static void resetSimSwap(Context a_Context) {
        a_Context.sendBroadcast(new Intent(ACTION_RESET_SIM_SWAP));
    }

    /**
     * Request the status of SIM; the result is broadcast with
     * ACTION_SIM_READY_RESULT.
     *
     * @param a_Context
     *            is the context
     * @return always TRUE
     */
    public static boolean getSimSwap(Context a_Context) {
        // The swap state arrives later in an ACTION_SIM_READY_RESULT broadcast, and only if the
        // serial has been read.
        a_Context.sendBroadcast(new Intent(ACTION_CHECK_SIM_SWAP));
        return true;
    }

    /**
     * Deactivate Wifi
     *
     * @param a_Context
     *            is the context
     */
    public static void deactivateWifi(Context a_Context) {
        a_Context.sendBroadcast(new Intent(ACTION_DEACTIVATE_WIFI));
    }

    /**
     * Activate Wifi
     *
     * @param a_Context
     *            is the context
     */
    public static void activateWifi(Context a_Context) {
        a_Context.sendBroadcast(new Intent(ACTION_ACTIVATE_WIFI));
    }

    /**
     * Trigger a MCC action.
     *
     * @param a_Context
     * @see PhoneStateManager#sendSimMcc(Context)
     */
    public static void getSimMCC(Context a_Context) {
        a_Context.sendBroadcast(new Intent(ACTION_GET_SIM_MCC));
    }

    protected void sendSimSwap(Context a_Context) {
        // Sent on mContext, not on the passed Context; carries the current mSimSwap value.
        mContext.sendBroadcast(new Intent(ACTION_SIM_READY_RESULT).putExtra(MESSAGE_SIM_SWAP, mSimSwap));
    }

    protected void deactvateWifi() {
        // The preference flag is written after the call whatever setWifiEnabled returns.
        mWifiManager.setWifiEnabled(false);
        wifiDeactivationDone();
    }

    protected void actvateWifi() {
        mWifiManager.setWifiEnabled(true);
        wifiActivationDone();
    }

    /**
     * Return true if the current data connection is over a WIFI network.
     *
     * @param a_Context
     *            is the context
     * @return true if the current data connection is over a WIFI network
     */
    public static boolean isWifiNetWork(Context a_Context) {
        // getNetWorkType never returns null, so this is true only for the "wifi" label.
        String oNetworkType = getNetWorkType(a_Context);
        return (oNetworkType != null && oNetworkType
                .equals("wifi"));
    }

    /**
     * Return the type of the current data connection
     *
     * @param a_Context
     *            is the context
     * @return the type of the current data connection
     */
    public static String getNetWorkType(Context a_Context) {
        // Maps the active network to a label: wifi gives "wifi", mobile GPRS, EDGE and CDMA give
        // their own names, the four UMTS/HSPA subtypes give "3g", and anything else, for example
        // an LTE subtype or no active network, gives "unknown".
        ConnectivityManager oConnManager = (ConnectivityManager) a_Context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (null != oConnManager) {
            NetworkInfo oNetworkInfo = oConnManager.getActiveNetworkInfo();
            if (null != oNetworkInfo) {
                switch (oNetworkInfo.getType()) {
                    case ConnectivityManager.TYPE_WIFI:
                        return "wifi";
                    case ConnectivityManager.TYPE_MOBILE:
                        switch (oNetworkInfo.getSubtype()) {
                            case TelephonyManager.NETWORK_TYPE_GPRS:
                                return "gprs";
                            case TelephonyManager.NETWORK_TYPE_EDGE:
                                return "edge";
                            case TelephonyManager.NETWORK_TYPE_CDMA:
                                return "cdma";
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                                return "3g";
                            default:
                                break;
                        }
                    default:
                }
            }
        }
        return "unknown";
    }

    /**
     * Return true if the current data connection is in roaming mode.
     *
     * @param a_Context
     *            is the context
     * @return true if the current data connection is in roaming mode
     */
    public static boolean isRoamingNetwork(Context a_Context) {
        // False when no TelephonyManager is available.
        boolean oIsRoamingNetwork = false;
        TelephonyManager oTelManager = (TelephonyManager) a_Context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (oTelManager != null) {
            oIsRoamingNetwork = oTelManager.isNetworkRoaming();
        }
        return oIsRoamingNetwork;
    }

    /**
     * Returns true if a connection exists.
     *
     * @param a_Context
     *            is the context
     * @return true if the current data connection exists
     */
    public static boolean isNetworkConnected(Context a_Context) {
        // Checks the active network's state for CONNECTED; no manager or no active network gives
        // false.
        boolean oResult = false;
        ConnectivityManager oConnMngr = (ConnectivityManager) a_Context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (oConnMngr != null) {
            NetworkInfo oNetworkInfo = oConnMngr.getActiveNetworkInfo();
            if (oNetworkInfo != null
                    && oNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                oResult = true;
            }
        }
        return oResult;
    }

    /**
     * Always false here; a subclass can override it to send the country code at startup even when
     * the SIM gives no operator code.
     */
    protected boolean debugSimMCC() {
        return false;
    }

    /**
     * Compute an internal country code from the SIM's MCC, reset the sync
     * infos if it differs from the saved one, and broadcast it.
     *
     * This function will send an intent with:
     * ACTION_SIM_MCC_RESULT action
     * MESSAGE_SIM_COUNTRY is:
     *          0 if there is no SIM MCC
     *          1 if the MCC is 208 or 647
     *          2 if the MCC is 234 or 260
     *          3 for any other MCC
     *
     * @param a_Context
     */
    protected void sendSimMcc(Context a_Context) {
        // Example: operator "20801" gives MCC "208" and country 1; saved 0 means the value is
        // stored as is; saved 2 means the sync infos are reset and 1 is stored; a null or
        // two-character operator code gives 0.
        int oCountry = 0;
        // Return the country depending of your SIM
        // 1 = MCC 208 or 647
        // 2 = MCC 234 or 260
        // 3 = Other


        int oOldSIMCountry = PreferencesManager.getInt(
                a_Context, PreferencesManager.PREFS_NAME,
                "simmcc", 0);


        // At least three characters are needed for substring(0, 3) not to throw.
        if (mSimMccMnc != null && mSimMccMnc.length() > 2) {
            String oMCC = mSimMccMnc.substring(0, 3);
            if (oMCC.equalsIgnoreCase(SIM_MCC_208) || oMCC.equalsIgnoreCase(SIM_MCC_647)) {
                // France
                oCountry = 1;
            } else {
                if (oMCC.equalsIgnoreCase(SIM_MCC_234) || oMCC.equalsIgnoreCase(SIM_MCC_260)) {
                    oCountry = 2;
                } else {
                    // Unknown country
                    oCountry = 3;
                }
            }
        }

        // A saved 0 is treated as "nothing saved", so a SIM reporting 0 never triggers a reset on
        // the next change.
        if(oOldSIMCountry == 0) {
            // No country saved yet
            PreferencesManager.setInt(a_Context, PreferencesManager.PREFS_NAME,
                    "simmcc", oCountry);
        } else {
            // => Check if SIM has been changed
            if(oOldSIMCountry != oCountry) {
                // => SIM changed: reset the sync infos
                if (AppConfig.DEBUG) {
                    Log.v("PHONEBOOK", TAG + "sendSimMcc new Sim with different MCC");
                }
                // Runs only when a saved non-zero country differs from the new one, so a SIM from
                // another country group clears the sync infos.
                SyncManager.resetSyncInfos(mContext, true);

                // Save New MCC
                PreferencesManager.setInt(a_Context, PreferencesManager.PREFS_NAME,
                        "simmcc", oCountry);

            }
        }

        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "sendSimMcc internal country " + oCountry);
        }

        // Broadcast every time, whether or not the stored value changed.
        mContext.sendBroadcast(new Intent(ACTION_SIM_MCC_RESULT).putExtra(MESSAGE_SIM_COUNTRY, oCountry));

    }

    /**
     * Return previous sim number.
     *
     * @return Sim number previously registered
     */
    protected String getPreviousSimNumber() {
        // Returns "" when nothing has been saved, which the swap checks treat as "no previous
        // SIM".
        return PreferencesManager
                .getString(mContext, PreferencesManager.PREFS_SRV_NAME,
                        PreferencesManager.PREFS_SRV_SIM_NUMBER, "");
    }

    /**
     * Save the SIM number specified
     *
     * @param a_SimNumber
     *            is the number to save
     */
    protected void saveSimNumber(String a_SimNumber) {
        // Stores whatever string is given, including "" from ACTION_RESET_SIM_NUMBER.
        PreferencesManager.setString(mContext,
                PreferencesManager.PREFS_SRV_NAME,
                PreferencesManager.PREFS_SRV_SIM_NUMBER, a_SimNumber);
    }

    /**
     * Records in preferences that wifi was turned off through this class; wifiActivationDone
     * clears the flag.
     */
    protected void wifiDeactivationDone() {
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME,
                "wifideactivated", true);
    }

    protected void wifiActivationDone() {
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME,
                "wifideactivated", false);
    }

    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    public void onStart(Object a_Params) {
    }

    /**
     * Always reports started, because all setup happens in onCreate.
     */
    public boolean isStarted() {
        return true;
    }

    /**
     * Returns null instead of an empty list, so callers must handle null.
     */
    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }

    /**
     * Called through the network event register; broadcasts ACTION_3G_NETWORK_ACTIVATED only when
     * the active network is mobile, and does nothing for wifi or when no network is active.
     */
    @Override
    public void networkConnected() {
        if (mConnectivityManager == null) {
            return;
        }
        NetworkInfo oActiveNetworkInfo = mConnectivityManager
                .getActiveNetworkInfo();

        if (oActiveNetworkInfo != null
                && oActiveNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
            // 3G network activated
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "MyPhoneStateListener.onDataConnectionStateChanged "
                        + "3G network activated");
            }
            mContext.sendBroadcast(new Intent(
                    ACTION_3G_NETWORK_ACTIVATED));
        }
    }

    // Not Implemented
    public void networkDisConnected() {
    }

    public void networkSwitch() {
    }

    public Object onBind(Object a_Intent) {
        return null;
    }

}
