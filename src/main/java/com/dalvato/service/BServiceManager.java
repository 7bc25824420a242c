package com.dalvato.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.Map;

/**
 * This class should be used to access the network. It is the agreed entry
 * point as a BroadcastReceiver (to be potentially started by an Intent).
 *
 * Required methods to be overloaded:
 *   canConnectWhileRoaming()
 *   canConnectWhenBatteryLow()
 *   canConnectWhenWifiOff()
 *   displayUI()
 *
 * Method that can be used from children classes (protected) :
 *   canConnect() --> check if the initialisation was right, and if we have the right to connect
 */
public abstract class BServiceManager extends BroadcastReceiver {

    /** Tag for this class */
    private static final String TAG = "BServiceManager - ";

    /** Network error */
    protected static final int ERROR_NONETWORK = 0;
    /** Roaming error */
    protected static final int ERROR_ROAMING   = 1;
    /** Low battery level error */
    protected static final int ERROR_NOBATTERY = 2;

    /** Context */
    protected Context mContext;

    /** Connectivity manager */
    private ConnectivityManager mConnectivityManager = null;

    /** Telephony manager */
    private TelephonyManager mTelephonyManager = null;

    /**
     * Default Constructor
     */
    public BServiceManager() {}

    /**
     * Constructor for initialisation in the case where it is used outside of an
     * Android BroadcastReceiver.
     * If this constructor is used within an Android BroadcastReceiver, it is recommended to use "this".
     * @param a_Context Context
     */
    public BServiceManager(final Context a_Context) {
        if (null != a_Context) {
            mContext = a_Context;
            // Connectivity Manager
            mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Telephony Manager
            mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        } else {
            if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "BServiceManager FAILED null parameter");
        }
    }

    public void onCreate(IServiceManager serviceManager, Map<String, String> configParams, Map<String, ShareObject> a_ShareObjects) {
        mContext = serviceManager.getContext();

        // Connectivity Manager
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Telephony Manager
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDestroy() {
    }

    /**
     * Exposes the check of connectivity stated as various rules.
     * This check is done using methods that have to be overloaded when
     * instantiating this class
     * @return true if the synchronization can go on normally; false if it has to abord
     */
    protected boolean canConnect() {
        return canConnect(canConnectWhenWifiOff(),
                          canConnectWhileRoaming(),
                          canConnectWhenBatteryLow());
    }

    /**
     * Check conditions to know if a new synchronisation can be launched
     * @param a_UseDataConnectWhenWifiOff if true activate synchronisation in Data mode
     * @param a_DataWhileRoaming if true data may be used while roaming
     * @param a_DataWithLowBattery if true data may be used when the battery is low
     * @return true if all thresholds are respected, false otherwise
     */
    protected boolean canConnect(final boolean a_UseDataConnectWhenWifiOff,
                                 final boolean a_DataWhileRoaming,
                                 final boolean a_DataWithLowBattery) {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canConnect");
        boolean bStatus = false;

        do {
            // Check if ConnectivityManager exists.
            if (null == mConnectivityManager) {
                if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "canConnect - No ConnectivityManager");
                displayUI(ERROR_NONETWORK);
                break;
            }

            // Check if Network is available and accessible by the
            // requesting entity.
            final NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
            if (null == ni) {
                if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "canConnect - No ActiveNetworkInfo");
                break;
            }

            // If we are using WI-FI, there is no need to manage Roaming or Battery.
            if (ConnectivityManager.TYPE_WIFI == ni.getType()) {
                if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canConnect - NetWork on WIFI");

                // No need to check Roaming or Battery.
                bStatus = ni.isConnected();
                break;
            }

            // If we don't want to sync through data when wifi is not available :
            if (!a_UseDataConnectWhenWifiOff) {
                if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canConnect - No WIFI and no data connection");
                // No wifi, no sync
                break;
            }

            // We are not in WI-FI, check if network is available
            if (!ni.isConnected()) {
                if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canConnect - NetWork is unavailable");
                displayUI(ERROR_NONETWORK);
                break;
            }

            // The network type must not be unknown
            final int networkType = mTelephonyManager.getNetworkType();
            if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canConnect - NetWork type " + networkType);
            if (TelephonyManager.NETWORK_TYPE_UNKNOWN == networkType) {
                if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "canConnect - NetWork type unavailable " + networkType);
                break;
            }

            // Check if network is roaming
            if ((false == a_DataWhileRoaming)
                && (mTelephonyManager != null)
                && (mTelephonyManager.isNetworkRoaming())) {
                if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canConnect - NetWork is roaming");
                displayUI(ERROR_ROAMING);
                break;
            }

            // Check if battery level is good enough
            if ((false == a_DataWithLowBattery) && BatteryExManager.isBatteryLevelBad()) {
                if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canConnect - Battery is low");
                displayUI(ERROR_NOBATTERY);
                break;
            }

            // All right.
            if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canConnect = true");
            bStatus = true;

        } while (false);

        return bStatus;
    }

    /**
     * To override in order to check if connection is allowed in the case of a changing in roaming mode
     * @return true if connection is allowed
     */
    protected abstract boolean canConnectWhileRoaming();

    /**
     * To override in order to check if connection is allowed in the case of a changing in
     * Battery Level
     * @return true if connection is allowed
     */
    protected abstract boolean canConnectWhenBatteryLow();

    /**
     * To override in order to check if it is possible to use Data when WIFI is turned off
     * @return true if it is possible to use Data
     */
    protected abstract boolean canConnectWhenWifiOff();

    /**
     * Send a UI according to the thrown error to the method
     * @param a_ErrorType Type of the error
     */
    protected abstract void displayUI(int a_ErrorType);
}
