package com.dalvato.phonebook.im.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.tools.RegistrationTools;

/**
 * Receives the IM server connection status and forwards it to a listener.
 */
public class IMConnectionStatus extends BroadcastReceiver {

	/** Tag used in traces */
	private static final String TAG = "IMConnectionStatus - ";

	/**
	 * Listener to get connection status.
	 */
	public interface SetConnectionStatusListener {

		/**
		 * Set connection status
		 * 
		 * @param connectionStatus
		 *            IM server connection status
		 */
		public void setConnectionStatus(boolean connectionStatus);
	}

	/** IM server connection status */
	public boolean misConnected = false;
	/** Availability mode of the person */
	public int miUserMode = 4;
	/** Connection error code */
	public int miErrorCode = -1;
	/** User status message */
	public String msUserActivity = "";

	/** Android context */
	private Context mContext;
	/** Intent filter used to register receiver on connection action */
	private IntentFilter mIntentFilter = null;
	/** Flag to know if the receiver is registered */
	private boolean mbRegisterReceiver = false;
	/** Flag to know if the user is registered */
	private boolean mbUserRegistered = false;

	private SetConnectionStatusListener mConnectionStatusListener;

	/**
	 * Constructor
	 * 
	 * @param aContext
	 *            Android context
	 */
	public IMConnectionStatus(Context aContext,
			SetConnectionStatusListener aSetConnectionStatusListener) {
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "IMConnectionStatus");

		mContext = aContext;

		mConnectionStatusListener = aSetConnectionStatusListener;

		// Create the intent filter for connection status broadcasts
		mIntentFilter = new IntentFilter("com.dalvato.app.service.phonebook.imservicemanager.connection");
	}

	/**
	 * BroadcastReceiver on receiving notification.
	 */
	@Override
	public void onReceive(Context aContext, Intent aIntent) {
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "ConnectionActionEndedObserver.onReceive: "
				+ aIntent.toString());

		if (aIntent.getAction().equalsIgnoreCase("com.dalvato.app.service.phonebook.imservicemanager.connection")) {
			misConnected = aIntent.getBooleanExtra("statusconnection", false);
			miErrorCode = aIntent.getIntExtra("statusconnectionerrorcode", -1);

			miUserMode = aIntent.getIntExtra("availability", 4);
			msUserActivity = aIntent.getStringExtra("status");

			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "ConnectionActionEndedObserver.onReceive: isConnected "
						+ misConnected + " miUserStatus " + miUserMode + " msUserActivity "
						+ msUserActivity);
			}
			
			if( null != mConnectionStatusListener )
			{
				mConnectionStatusListener.setConnectionStatus( misConnected );
			}
		}
	}

	/**
	 * Register receiver
	 */
	public void registerReceiver() {
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "registerReceiver");

		// Register receiver
		if (null != mContext && !mbRegisterReceiver) {
			mContext.registerReceiver(this, mIntentFilter);
			mbRegisterReceiver = true;
		}
	}

	/**
	 * Unregister receiver
	 */
	public void unregisterReceiver() {
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "unregisterReceiver");

		if (null != mContext && mbRegisterReceiver) {
			mContext.unregisterReceiver(this);
			mbRegisterReceiver = false;
		}
	}

	/**
	 * Send an intent to get IM server connection status
	 */
	public void isConnected() {
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "isConnected");

		if (!mbUserRegistered) {
			if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "isConnected retrieve isLocalRegistered");
			mbUserRegistered = RegistrationTools.isLocalRegistered(mContext.getContentResolver());
		}

		if (mbUserRegistered) {
			if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "isConnected send ACTION_GET_STATUS_CONNECTION");

			// if registered, send a broadcast
			Intent intent = new Intent("com.dalvato.app.service.phonebook.imservicemanager.getstatusconnection");
			mContext.sendBroadcast(intent);
		} else {
			misConnected = false;
			
			if( null != mConnectionStatusListener )
			{
				mConnectionStatusListener.setConnectionStatus( misConnected );
			}

			if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "isConnected NOT registered");
		}
	}
}
