/*
 * Watches telephony events for a service component and turns data-connection changes into roaming
 * notifications. onCreate gets the TelephonyManager and builds a listener; open() subscribes it,
 * and close() unsubscribes it and drops it, so open needs onCreate to have run first. Other
 * components register PhoneCallEventListener objects through the share object. When a data
 * connection comes up, the phone-state listener walks that list and may send
 * ACTION_DATA_CONNECTION_CHANGED. Subclasses decide the roaming preferences through four abstract
 * hooks.
 */
package com.dalvato.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BPhoneCallManager extends BAbstractServiceComponent {
	private static final String TAG = "BPhoneCallManager - ";
	
	/**
	 * Name under which getShareObject's object is known to other components.
	 */
	public static final String PHONECALL_SHARE_OBJECT = "PhoneCallShareObject";
	/**
	 * Action broadcast when the data connection comes up while roaming
	 */
	public static final String ACTION_DATA_CONNECTION_CHANGED = "com.dalvato.sync.client.phonebook.dataconnection";
	
	/**
	 * The share object adds and removes entries, and MyPhoneStateListener iterates over them. It
	 * is built in the constructor and never reassigned in this class, so the null checks below
	 * only matter if a subclass clears it.
	 */
	protected List<PhoneCallEventListener> mPhoneCallEventListenerList = null;
	
	protected TelephonyManager mTelManager; // Call State Service
    protected MyPhoneStateListener mPhoneStateListener;
    
    protected Context mContext;
    
	/**
	 * Built once in the constructor and handed out by getShareObject, so registration works before
	 * onCreate or open.
	 */
	private PhoneCallShareObject mPhoneCallShareObject = null;
	
	/**
	 * True from open() until close(), and reported by isStarted.
	 */
	private boolean mbStarted = false;
	
	public BPhoneCallManager()
	{
		if (AppConfig.VERBOSE) Log.d("PHONEBOOK", TAG + "constructor");
		// The list is built before the share object because the share object's methods use it.
		mPhoneCallEventListenerList = new ArrayList<PhoneCallEventListener>();
		mPhoneCallShareObject = new PhoneCallShareObject(PHONECALL_SHARE_OBJECT,this);
	}
	
	@Override
	public void onCreate(IServiceManager a_ServiceManager, Map a_ConfigureParams, Map a_ShareObjects)
	{
		if (AppConfig.VERBOSE) Log.d("PHONEBOOK", TAG + "onCreate");
		
		// Kept for the listener callbacks, which use it to broadcast and to query the roaming
		// hooks.
		mContext = a_ServiceManager.getContext();
		
		mTelManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		// The listener is only built here; no events arrive until open() subscribes it.
		createPhoneStateListener();
	}

	@Override
	public void onStart(Bundle a_Params)
	{
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onStart");
		open();
	}

	@Override
	public boolean isStarted()
	{
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "isStarted mbStarted " + mbStarted);
		return mbStarted;
	}

	@Override
	public void onDestroy()
	{
		if (AppConfig.VERBOSE) Log.d("PHONEBOOK", TAG + "onDestroy");
		close();
	}
	
	public void close()
	{
		if (AppConfig.VERBOSE) Log.d("PHONEBOOK", TAG + "close");
		
		if (mPhoneStateListener != null)
		{
			// LISTEN_NONE ends the subscription. Clearing the reference makes the next open()
			// build a fresh listener, so m_bStartEndCallActivity starts false again.
			mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mPhoneStateListener = null;
		}
		mbStarted = false;
	}
	
	public void open()
	{
		if (AppConfig.VERBOSE) Log.d("PHONEBOOK", TAG + "begin open");
		
		// Set before subscribing, so isStarted reports true even while listen is still being
		// called.
		mbStarted = true;
        
		// Reuses the listener from onCreate, or rebuilds it after close() has nulled it.
		if (mPhoneStateListener == null)
		{
			createPhoneStateListener();
		}
		// Combining the three flags with OR subscribes to service, call and data-connection state
		// in one call. A repeated listen with the same listener replaces its earlier mask.
		mTelManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_SERVICE_STATE |
				PhoneStateListener.LISTEN_CALL_STATE |
		        PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		
    	if (AppConfig.VERBOSE) Log.d("PHONEBOOK", TAG + "end open ");
    }

	protected void createPhoneStateListener()
	{	
		mPhoneStateListener = new MyPhoneStateListener();	
	}

	@Override
	public ShareObject getShareObject()
	{
		return mPhoneCallShareObject;
	}

	/**
	 * Roaming preference hooks, used only by onDataConnectionStateChanged; the subclass chooses
	 * where these values are stored.
	 */
	protected abstract boolean isRoamingPopupDontPrompt(Context context);

	protected abstract boolean isSyncWhileRoaming(Context mContext);

	protected abstract boolean isRoamingPopupValidated(Context mContext);

	protected abstract void setRoamingPopupValidated(Context mContext, boolean b);
	
	/**
	 * PhoneCallEventListener handler allows client to be notify when special network event occur
	 */
	public interface PhoneCallEventListener{
		public void roamingEnabled();
		public void roamingDisabled();
		public void disableServiceWhileRoaming();
	}
	
	public interface PhoneCallEventRegister{
		public void registerEventListener(PhoneCallEventListener a_PhoneCallEventListener);
		public void unregisterEventListener(PhoneCallEventListener a_PhoneCallEventListener);
	}
	/**
	 * Registration is forwarded to the outer listener list. A null listener is logged and ignored
	 * on register, but on unregister it clears every listener.
	 */
	private class PhoneCallShareObject extends ShareObject implements PhoneCallEventRegister
	{
		public PhoneCallShareObject(String a_szName,Object a_ShareObject)
		{
			super(a_szName,a_ShareObject);
		}

		public void registerEventListener(PhoneCallEventListener a_PhoneCallEventListener) {
			if(AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "registerEventListener");
			
			if(mPhoneCallEventListenerList != null)
			{
				if(a_PhoneCallEventListener != null)
				{
					// ArrayList.add accepts duplicates and returns true. A listener registered
					// twice therefore gets each event twice.
					if (!mPhoneCallEventListenerList.add(a_PhoneCallEventListener)) {
						if(AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "registerEventListener FAILED to add event listener");
					}
				}
				else
				{
					if(AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "registerEventListener FAILED listener null");
				}
			}
			else
			{
				if(AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "setEventListener FAILED mBatteryEventListenerList null");
			}
		}

		public void unregisterEventListener(PhoneCallEventListener a_PhoneCallEventListener) {
			if(AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "unregisterEventListener");
			
			if(mPhoneCallEventListenerList != null)
			{
				if(a_PhoneCallEventListener != null)
				{
					// remove drops only the first matching entry, so a listener added twice needs
					// two unregister calls.
					if (!mPhoneCallEventListenerList.remove(a_PhoneCallEventListener)) {
						if(AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "unregisterEventListener FAILED to remove event listener");
					}
				}
				else
				{
					// Automatically remove all listener because listener == null
					mPhoneCallEventListenerList.clear();
				}
			}
			else
			{
				if(AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "unregisterEventListener FAILED mBatteryEventListenerList null");
			}			
		}
		
	}

	protected class MyPhoneStateListener extends PhoneStateListener {
		/**
		 * Set when the phone rings and not cleared anywhere in this class; only a new listener
		 * starts it at false again.
		 */
		protected boolean m_bStartEndCallActivity = false;

		public void onCallForwardingIndicatorChanged(boolean a_Cfi) {
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", "MyPhoneStateListener.onCallForwardingIndicatorChanged = " + a_Cfi);
		}

		public void onCallStateChanged(int a_State, String incomingNumber) {
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", "MyPhoneStateListener.onCallStateChanged = " + a_State);
			// Only RINGING changes state; IDLE and OFFHOOK are just logged.
			switch (a_State) {
				/*
				 * CALL_STATE_IDLE 	 int
				 * State of the phone is neither ringing nor in a call 
				 * Constant Value: 0 (0x00000000)
				 */
				case TelephonyManager.CALL_STATE_IDLE:
					if (AppConfig.DEBUG) Log.v("PHONEBOOK", "MyPhoneStateListener.onCallStateChanged CALL_STATE_IDLE incomingNumber" + incomingNumber);
					break;

				/*
				 * CALL_STATE_OFFHOOK 	 int
				 * State of the phone is off hook
				 * Constant Value: 2 (0x00000002) 
				 */
				case TelephonyManager.CALL_STATE_OFFHOOK:
					if (AppConfig.DEBUG) Log.v("PHONEBOOK", "MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK" + incomingNumber);
					break;
					
				/*
				 * CALL_STATE_RINGING 	 int
				 * State of the phone is ringing
				 * Constant Value: 1 (0x00000001) 
				 */
				case TelephonyManager.CALL_STATE_RINGING:
					if (AppConfig.DEBUG) Log.v("PHONEBOOK", "MyPhoneStateListener.onCallStateChanged CALL_STATE_RINGING incomingNumber " + incomingNumber);
					m_bStartEndCallActivity = true;
					break;

				default:
					break;
			}
		}

		public void onCellLocationChanged(CellLocation a_Location) {
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", "MyPhoneStateListener.onCellLocationChanged = " + a_Location.toString());
		}

		public void onDataActivity(int a_Direction) {
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", "MyPhoneStateListener.onDataActivity = " + a_Direction);
		}

		public void onDataConnectionStateChanged(int a_State) {
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", "MyPhoneStateListener.onDataConnectionStateChanged = " + a_State);
			
			// Only DATA_CONNECTED leads to notifications or broadcasts; the disconnected and
			// suspended states are only logged.
			if (a_State == TelephonyManager.DATA_DISCONNECTED) {
				if (AppConfig.DEBUG) Log.v("PHONEBOOK", "MyPhoneStateListener.onDataConnectionStateChanged DATA_DISCONNECTED");
			} else if (a_State == TelephonyManager.DATA_CONNECTED) {
				if (AppConfig.DEBUG) Log.v("PHONEBOOK", "MyPhoneStateListener.onDataConnectionStateChanged DATA_CONNECTED");
				// Roaming is checked at the moment the connection comes up, not tracked from
				// service-state events.
				if (mTelManager.isNetworkRoaming()) {
					if (mPhoneCallEventListenerList != null) {
						for (PhoneCallEventListener aPhoneCallEventListener : mPhoneCallEventListenerList) {
							// Every listener hears roamingEnabled before the preference checks,
							// whatever those checks decide.
							aPhoneCallEventListener.roamingEnabled();
						}
					}
					
					// Check if Sync While Roaming is checkbox is checked
					if (isSyncWhileRoaming(mContext)) {
						// Check if "don't prompt again" checkbox is not checked
						if (!isRoamingPopupDontPrompt(mContext)) {
							mContext.sendBroadcast(new Intent(ACTION_DATA_CONNECTION_CHANGED));
						}
					} else { // Sync While Roaming is checkbox is not checked
						// Check if the roaming popup has not been validated yet
						if (!isRoamingPopupValidated(mContext)) {
							mContext.sendBroadcast(new Intent(ACTION_DATA_CONNECTION_CHANGED));
							if (mPhoneCallEventListenerList != null) {
								for (PhoneCallEventListener aPhoneCallEventListener : mPhoneCallEventListenerList) {
									aPhoneCallEventListener.disableServiceWhileRoaming();
								}
							}
						}
					}
					
				} else {
					// Leaving roaming resets the validation. With sync off, the next roaming
					// connection therefore broadcasts and disables service again.
					setRoamingPopupValidated(mContext, false);
					if (mPhoneCallEventListenerList != null) {
						for (PhoneCallEventListener aPhoneCallEventListener : mPhoneCallEventListenerList) {
							aPhoneCallEventListener.roamingDisabled();
						}
					}
				}
			}
			else if (a_State == TelephonyManager.DATA_SUSPENDED) {
				if (AppConfig.DEBUG) Log.v("PHONEBOOK", "MyPhoneStateListener.onDataConnectionStateChanged DATA_SUSPENDED");
			}
		}

	}

	
}
