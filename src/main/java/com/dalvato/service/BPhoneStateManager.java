/*
 * Tracks SIM readiness and whether the SIM serial has changed since it was stored, handles wifi
 * on/off requests, and announces when a mobile network becomes active. Static helpers broadcast
 * request actions, and onReceive, registered in onCreate, answers them with further broadcasts or
 * subclass hooks. onCreate and onReceive share the mSimReady, mSimSwap and mSimNumber state:
 * onCreate sets it from the current SIM, and SIM_STATE_CHANGED fills it in if the SIM was not
 * ready yet. Subclasses store the serial, send the MCC and get told when a wifi toggle is done.
 * The share object exposes connection, roaming, wifi and swap queries.
 */
package com.dalvato.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.List;
import java.util.Map;

public abstract class BPhoneStateManager extends BroadcastReceiver implements IServiceComponent, NetworkManager.NetworkEventListener {
	private static final String TAG = "BPhoneStateManager - ";

	public static final String PHONESTATE_SHARE_OBJECT = "PhoneStateShareObject";
	
	/**
	 * Request actions sent by the static helpers below and dispatched in onReceive.
	 */
	public static final String ACTION_CHECK_SIM_SWAP = "com.dalvato.service.phonebook.checksimswap";
	public static final String ACTION_RESET_SIM_SWAP = "com.dalvato.service.phonebook.resetsimswap";
	public static final String ACTION_SIM_MCC_RESULT = "com.dalvato.service.phonebook.simready";
	public static final String ACTION_GET_SIM_MCC = "com.dalvato.service.phonebook.getsimmcc";
	public static final String ACTION_DEACTIVATE_WIFI = "com.dalvato.service.phonebook.deactivatewifi";
	public static final String ACTION_ACTIVATE_WIFI = "com.dalvato.service.phonebook.activatewifi";
	public static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
	public static final String ACTION_3G_NETWORK_ACTIVATED = "com.dalvato.service.phonebook.3gnetworkactivated";
	
	/**
	 * Reply action for the swap check, carrying the mSimSwap boolean under MESSAGE_SIM_SWAP.
	 */
	public static final String ACTION_SIM_READY_RESULT = "com.dalvato.service.phonebook.simready";
	public static final String MESSAGE_SIM_SWAP = "simswap";
	public static final String MESSAGE_SIM_NUMBER = "simnumber";
	public static final String MESSAGE_SIM_COUNTRY = "simCountry";
	
    /**
     * Set once registration succeeds, so close() unregisters the receiver only once even if called
     * again.
     */
    protected boolean mRegistered;
    
    // SIM Card serial number and MCC
    protected String mOldSimNumber;
    protected String mSimNumber;
    protected String mSimMccMnc;
    /**
     * Set when the current serial differs from the stored one; cleared only by
     * ACTION_RESET_SIM_SWAP.
     */
    protected boolean mSimSwap;
	/**
	 * Gates the replies to GET_SIM_MCC and CHECK_SIM_SWAP. It is never set back to false, so once
	 * it is true, SIM_STATE_CHANGED no longer re-checks the SIM.
	 */
	protected boolean mSimReady;

    // Connect manager
    protected ConnectivityManager mConnectivityManager;
    protected TelephonyManager mTelManager; // Call State Service
    protected WifiManager mWifiManager;
    
    protected Context mContext;
    
	protected PhoneStateShareObject mPhoneStateShareObject;
	
	public static void resetSimSwap(Context a_Context) {
		a_Context.sendBroadcast(new Intent(ACTION_RESET_SIM_SWAP));
	}
	
	/**
	 * Returns true without waiting. The real answer arrives later as an ACTION_SIM_READY_RESULT
	 * broadcast, and only if the SIM is ready.
	 */
	public static boolean getSimSwap(Context a_Context) {
		// Ask for Data
		a_Context.sendBroadcast(new Intent(ACTION_CHECK_SIM_SWAP));
		return true;
	}
	
	public static void deactivateWifi(Context context) {
		context.sendBroadcast(new Intent(ACTION_DEACTIVATE_WIFI));
	}

	public static void activateWifi(Context context) {
		context.sendBroadcast(new Intent(ACTION_ACTIVATE_WIFI));
	}
	
	public static void getSimMCC(Context a_Context) {
		a_Context.sendBroadcast(new Intent(ACTION_GET_SIM_MCC));
	}
	
	/**
	 * False when the connectivity service or the active network is missing, so "no network" reads
	 * as "not wifi".
	 */
	public static boolean isWifiNetWork(Context a_Context) {
		boolean bIsWifi = false;

		ConnectivityManager conManager = (ConnectivityManager) a_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conManager != null)
		{
			NetworkInfo netInfo = conManager.getActiveNetworkInfo();
			if (netInfo != null)
			{
				if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
				{
					bIsWifi = true;
				}
			}
		}

		return bIsWifi;
	}

	public static boolean isRoamingNetwork(Context a_Context)
	{
		boolean bIsRoaming = false;
		
		TelephonyManager telManager = (TelephonyManager) a_Context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telManager != null) {
			bIsRoaming = telManager.isNetworkRoaming();
		}
		
		return bIsRoaming;
	}

	@Override
	public void onCreate(IServiceManager a_ServiceManager, Map<String, String> a_ConfigureParams, Map<String, ShareObject> a_ShareObjects) {
		mContext = a_ServiceManager.getContext();
		
		// Register for the SIM and wifi actions handled in onReceive
		IntentFilter filter = new IntentFilter(ACTION_GET_SIM_MCC);
		filter.addAction(ACTION_SIM_STATE_CHANGED);
		filter.addAction(ACTION_CHECK_SIM_SWAP);
		filter.addAction(ACTION_RESET_SIM_SWAP);
		filter.addAction(ACTION_DEACTIVATE_WIFI);
		filter.addAction(ACTION_ACTIVATE_WIFI);

		// From API 33, runtime receivers must declare an export flag. On older versions the
		// receiver is registered twice, and the single unregisterReceiver in close() removes both
		// registrations.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			// the system's SIM state change comes from the phone process, which lacks the app's permission
			mContext.registerReceiver(this, filter, AppConfig.PERMISSION_BROADCAST, null);
			mContext.registerReceiver(this, new IntentFilter(ACTION_SIM_STATE_CHANGED));
		}
		mRegistered = true;

		mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		mTelManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		((IServiceManager) mContext).registerNetworkEvent(this);
		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Get any previous Sim card number
		mOldSimNumber = getPreviousSimNumber();

		// An absent SIM counts as ready, so MCC requesters get a reply instead of waiting forever.
		if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
			mSimReady = true;
			sendSimMcc(mContext);
		} else if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			mSimMccMnc = mTelManager.getSimOperator();

			if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "MCC+MNC : " + mSimMccMnc);
			
			mSimNumber = mTelManager.getSimSerialNumber();
			
			// A swap needs both serials to be non-empty and different, ignoring case. Example:
			// stored "" and current serial S means no swap, and S is saved as the baseline.
			if ((mSimNumber!=null) && (mSimNumber.length() > 0)) {
				if ((mOldSimNumber!=null) && (mOldSimNumber.length() != 0)) {
					if (mSimNumber!=null && !mSimNumber.equalsIgnoreCase(mOldSimNumber)) {
						mSimSwap = true;
					}
				}
				
				mSimReady = true;
				if ((mOldSimNumber==null) || (mOldSimNumber.length() == 0))
					saveSimNumber(mSimNumber);
			}

			// debugSimMCC lets a subclass force the MCC reply even with an empty operator. If the
			// serial and the operator are both empty, mSimReady stays false and SIM_STATE_CHANGED
			// tries again.
			if (debugSimMCC() || (mSimMccMnc!=null && mSimMccMnc.length() > 0)) {
				mSimReady = true;
				sendSimMcc(mContext);
			}
		}
		
		// Created last, so getShareObject returns null until onCreate finishes.
		mPhoneStateShareObject = new PhoneStateShareObject(PHONESTATE_SHARE_OBJECT,this);
	}

	@Override
	public void onStart(Bundle a_Params) {
		
	}

	@Override
	public void onDestroy() {
		close();
	}
	
	@Override
	public ShareObject getShareObject() {
		return mPhoneStateShareObject;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}
	@Override
	public boolean isStarted()
	{
		// Always reports started, because registration happens in onCreate and onStart does
		// nothing.
		return true;
	}
	
	public void close() {
		if (AppConfig.VERBOSE) 
			Log.d("PHONEBOOK", TAG + "close");
		
    	IServiceManager serviceManager = (IServiceManager) mContext;
    	// The network listener is removed on every close() call, unlike the receiver, which is
    	// guarded by mRegistered.
    	serviceManager.unregisterNetworkEvent(this);
    	
		if (mRegistered) {
			mContext.unregisterReceiver(this);
			mRegistered = false;
		}
	}
	
	
	// Handles the SIM and wifi requests broadcast to this component
	@Override
	public void onReceive(Context a_Context, Intent a_Intent) {
		// Action names are compared ignoring case.
		if (a_Intent.getAction().equalsIgnoreCase(ACTION_GET_SIM_MCC)) {
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onReceive GET_SIM_MCC");
			
			// Quickly respond by sending the MCC
			if (mSimReady)
				sendSimMcc(mContext);
		} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SIM_STATE_CHANGED)) { // When the sim state is changed check the sim to determine if the sim number has changed since last time
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onReceive SIM_STATE_CHANGED");
			
			// Only evaluated until the SIM first becomes ready, so a swap is detected at most once
			// for each instance.
			if (!mSimReady) {
				if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
					mSimReady = true;
					sendSimMcc(mContext);
				} else if (mTelManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
					mSimNumber = mTelManager.getSimSerialNumber();
					
					if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "SIM serial number: " + mSimNumber);
					
					if ((mSimNumber!=null) && (mSimNumber.length() > 0)) { // Force the serial number to be known
						mSimReady = true;
						if ((mOldSimNumber!=null) && (mOldSimNumber.length() != 0)) { 
							if (mSimNumber!=null && !mSimNumber.equalsIgnoreCase(mOldSimNumber)) // Different serial then...
								mSimSwap = true;
						} 
						
						if ((mOldSimNumber==null) || (mOldSimNumber.length() == 0))
							saveSimNumber(mSimNumber);
							
						// The swap result is pushed right away, so listeners learn it without
						// sending CHECK_SIM_SWAP.
						sendSimSwap(mContext);
					}

					// The operator is read even when the serial was empty; either one can mark the
					// SIM ready.
					mSimMccMnc = mTelManager.getSimOperator();	
					
					if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "MCC+MNC: " + mSimMccMnc);
					
					if (mSimMccMnc!=null && mSimMccMnc.length() > 0) {
						mSimReady = true;
						sendSimMcc(mContext);
					}
				}
			}
		} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_CHECK_SIM_SWAP)) {
			if (AppConfig.VERBOSE) Log.v("PHONEBOOK", "PhoneStateManager onReceive ACTION_CHECK_SIM_SWAP");
			if (mSimReady) 
				sendSimSwap(mContext);
		} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_RESET_SIM_SWAP)) {
			// The current serial becomes the new baseline, so the same SIM is not reported as
			// swapped again.
			mSimSwap = false;
			
			saveSimNumber(mSimNumber);
		}else if (a_Intent.getAction().equalsIgnoreCase(ACTION_DEACTIVATE_WIFI)) {
			// The subclass hook runs straight after the setWifiEnabled request, and the request's
			// result is not checked.
			deactvateWifi();
		} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_ACTIVATE_WIFI)) {
			actvateWifi();
		}
	}
	    
    /*
	 * Interface to BPhoneState and its methods
	 */
	
	/* Check for connected state */
	private boolean isConnected()
	{
		boolean bIsConnected = false;
		
		if(mConnectivityManager == null)
		{
			bIsConnected = false;
		}
		else
		{
			// Get current network status
			NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();

			if(netInfo == null)
			{
				// Check if active network info is populated
				if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canLaunchSync - No ActiveNetworkInfo");
				bIsConnected = false;
			}
			else if(!netInfo.isConnected())
			{
				if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "canLaunchSync - NetWork is unavailable");
				bIsConnected = false;
			}
			else
			{
				bIsConnected = true;
			}
		}

		return bIsConnected;
	}
	
	/* Check for wifi state */
	private boolean isWifi() {
		
		boolean bIsWifi = false;
		
		if (mConnectivityManager != null)
		{
			NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
			if (netInfo != null)
			{
				if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
				{
					bIsWifi = true;

				}
			}
		}

		return bIsWifi;
	}
	
	private boolean isRoaming()
	{
		return mTelManager.isNetworkRoaming();
	}
	
	protected boolean isSimSwapped() {
		// The non-short-circuit & on booleans is true only when the SIM is ready and a swap was
		// found.
		return (mSimReady & mSimSwap);
	}
	
	protected void sendSimSwap(Context a_Context) {
		mContext.sendBroadcast(
				new Intent(ACTION_SIM_READY_RESULT).putExtra(MESSAGE_SIM_SWAP, mSimSwap));
	}
	
	protected void deactvateWifi() {
		mWifiManager.setWifiEnabled(false);
		wifiDeactivationDone();
	}
	
	protected void actvateWifi() {
		mWifiManager.setWifiEnabled(true);
		wifiActivationDone();
	}
	
	/**
	 * Each getter queries the live managers or flags on every call, so no value is cached.
	 */
	public class PhoneStateShareObject extends ShareObject implements PhoneState
	{
		public PhoneStateShareObject(String a_sName,Object a_ShareObject)
		{
			super(a_sName,a_ShareObject);
		}

		@Override
		public boolean getWifi() {
			return isWifi();
		}

		@Override
		public boolean getRoaming() {
			return isRoaming();
		}

		@Override
		public boolean getConnected() {
			return isConnected();
		}

		@Override
		public boolean getSimSwapped() {
			return isSimSwapped();
		}
	}

	public interface PhoneState {
		boolean getConnected();

		boolean getRoaming();

		boolean getSimSwapped();

		boolean getWifi();
	}

	/**
	 * Subclass hooks: debugSimMCC forces the MCC reply, the wifi hooks run after a toggle, and the
	 * remaining three store the serial and send the MCC.
	 */
	protected abstract boolean debugSimMCC();

	protected abstract void wifiActivationDone();

	protected abstract void wifiDeactivationDone();

	protected abstract String getPreviousSimNumber();

	protected abstract void saveSimNumber(String a_SimNumber);

	protected abstract void sendSimMcc(Context a_Context);
	
	/**
	 * Fires ACTION_3G_NETWORK_ACTIVATED only when the active network is mobile; wifi connections
	 * are ignored.
	 */
	@Override
	public void networkConnected() {
		// Only notify when the active network is a mobile one
		if (mConnectivityManager != null) 
		{
			NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
			if (netInfo != null) 
			{
				if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
				{
					if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "MyPhoneStateListener.onDataConnectionStateChanged 3G network activated");

					mContext.sendBroadcast(new Intent(ACTION_3G_NETWORK_ACTIVATED));
				}
			}
		}
	}

	@Override
	public void networkDisConnected() {
		// Nothing to do
	}

	@Override
	public void networkSwitch() {
		// Nothing to do
	}
}
