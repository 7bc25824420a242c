package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.util.Map;

/**
 * Base class for all services context managers
 */
public abstract class BServiceManager extends BroadcastReceiver
{
    //===========================================================================
    // Constants
    //===========================================================================
    private final static String TAG                     = "BServiceManager - ";

    /** Display the error when no Network available */
    protected static final int ERROR_NONETWORK = 0;
    /** Display the error when  Roaming */
    protected static final int ERROR_ROAMING = 1;
    /** Display the error when no battery  */
    protected static final int ERROR_NOBATTERY = 2;
    /** Display the error when  Waiting for update  */
    protected static final int ERROR_UPDATE = 3;


    //===========================================================================
    // Members
    //===========================================================================

    /** The context for the service */
    protected Context mContext;

    /** Reference to the connectivitty manager, to get some information of the current connection*/
    private ConnectivityManager mConnectivityManager;

    /** Reference to the TelephonyManager*/
    private TelephonyManager mTelephonyManager;

    //===========================================================================
    // Construction
    //===========================================================================
    /**
     * Base constructor
     */
    public BServiceManager()
    {
    }

    /**
     * Base constructor
     * @param a_Context the context
     */
    public BServiceManager(Context a_Context)
    {
        if (a_Context != null)
        {
            mContext = a_Context;

            mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            mTelephonyManager    = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        }
        else
        {
        if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "BServiceManager FAILED null parameter");
        }
    }

    /**
     * @see com.dalvato.service.IServiceComponent#onCreate
     */
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters a_ConfigParams,Map<String, ShareObject> a_ShareObjects)
    {
        mContext = serviceManager.getContext();
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelephonyManager    = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * @see com.dalvato.service.IServiceComponent#onDestroy
     */
    public void onDestroy()
    {

    }

    /**
     * Binding is not supported
     * @return null
     */
    public Object onBind(Intent intent)
    {
        return null;
    }

    /**
     * Indicates if the user allows the network connection behavior when roaming
     * @return true if connection allowed when roaming
     */
    abstract protected boolean canConnectWhileRoaming();

    /**
     * Indicates if the user allows the network connection behavior with low battery
     * @return true if connection allowed with low battery
     */
    abstract protected boolean canConnectWhenBatteryLow();

    /**
     * Indicates if the user allows the network connection behavior when wifi is not available
     * @return true if connection allowed when wify off
     */
    abstract protected boolean canConnectWhenWifiOff();

    /**
     * Indicates if the user allows the network connection behavior when asked to wait for applying updates
     * @return true if connection allowed when asked to wait for updates
     */
    protected abstract boolean canConnectWhileWaitingForUpdate();

    /**
     * Display notification that could not connect to network
     * @param a_ErrorType the cause of the network absence
     * @see BServiceManager#ERROR_NOBATTERY
     * @see BServiceManager#ERROR_ROAMING
     * @see BServiceManager#ERROR_NONETWORK
     * @see BServiceManager#ERROR_UPDATE
     */
    protected abstract void displayUI(int a_ErrorType);

    /**
     * Check conditions for data connction
     * @return TRUE if the current parameters allows data connection
     * @see BServiceManager#ERROR_NOBATTERY
     * @see BServiceManager#ERROR_ROAMING
     * @see BServiceManager#ERROR_NONETWORK
     */
    protected boolean canConnect()
    {
        return canConnect(canConnectWhenWifiOff(), canConnectWhileRoaming() ,canConnectWhenBatteryLow(),
                          canConnectWhileWaitingForUpdate());
    }

    /**
     * Check conditions for data connection
     * @param a_UseDataConnectWhenWifiOff if true this API will return true if Data Connection is currently available when WIFI is off, false otherwise
     * @param a_DataWhileRoaming if true, this API will consider Network connection will be allowed while roaming, false otherwise
     * @param a_DataWithLowBattery if true, this API will consider connection is allowed with low battery, false otherwise
     * @param a_canConnectWhileWaitingForUpdate true or false (depending on application) this parameter indicate if connection is allowed while the user
     * have not selected update.
     * @return true if wifi is up or if non-wifi connection is available and if the roaming setting permits it, false otherwise
     * @see BServiceManager#ERROR_NOBATTERY
     * @see BServiceManager#ERROR_ROAMING
     * @see BServiceManager#ERROR_NONETWORK
     * @see BServiceManager#ERROR_UPDATE
     */
    protected boolean canConnect(boolean a_UseDataConnectWhenWifiOff, boolean a_DataWhileRoaming, boolean a_DataWithLowBattery,
                                 boolean a_canConnectWhileWaitingForUpdate)
    {
        boolean hasConnection = false;

       if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canConnect");

        if (mConnectivityManager == null)
        {
            // something unexpected and bad has happened.   Nothing more we can do
           if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "canConnect - No ConnectivityManager");

            displayUI(ERROR_NONETWORK);
        }
        else
        {
            NetworkInfo info = mConnectivityManager.getActiveNetworkInfo();
            if (info == null)
            {
                if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "canConnect - No ActiveNetworkInfo");
            }
            else
            {
                if (info.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canConnect - NetWork on WIFI");

                   // On WIFI, only the connected state needs to be checked
                   hasConnection         = info.isConnected();
                }
                else if (!a_UseDataConnectWhenWifiOff)
                {
                    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canConnect - No WIFI and no data connection");

                    // if Wifi is down and the parameter is false, we consider no connection is allowed

                }
                else if (info.isConnected())
                {
                    int iNetworkType = mTelephonyManager.getNetworkType();
                    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canConnect - NetWork type " +  iNetworkType);

                    if (iNetworkType == TelephonyManager.NETWORK_TYPE_UNKNOWN)
                    {
                        if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "canConnect - NetWork type unavailable "+ iNetworkType);

                    }
                    // roaming
                    else if ( !a_DataWhileRoaming && ( ( mTelephonyManager != null) && (mTelephonyManager.isNetworkRoaming() ) ))
                    {
                        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canConnect - NetWork is roaming");

                        // not allowed right now because of network roaming
                        displayUI(ERROR_ROAMING);
                    }
                    else if (!a_DataWithLowBattery && BatteryExManager.isBatteryLevelBad())
                    {
                        // We can't connect because of Low Battery
                        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canConnect - Battery is low");

                        displayUI(ERROR_NOBATTERY);
                    }
                    else if ( !a_canConnectWhileWaitingForUpdate)
                    {
                        // No connection
                        // we have to wainting for the user to update
                        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canConnect - Wainting for update");

                            displayUI(ERROR_UPDATE);

                    }
                    else
                    {
                        hasConnection = true;
                        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canConnect = " + hasConnection);
                    }
                }
                else
                {
                    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canConnect - NetWork is unavailable");
                    displayUI(ERROR_NONETWORK);
                }
            }
        }
        return hasConnection;
    }
}
