/*
 * Watches the platform's connectivity-change broadcasts and turns them into connected,
 * disconnected or switch callbacks for registered listeners. onCreate gets the context and
 * ConnectivityManager, builds the listener list and creates the share object through which other
 * components register and unregister listeners. onStart registers the broadcast receiver and
 * onDestroy unregisters it, so onCreate must run first for a context to exist. The receiver hands
 * each broadcast to a single-thread executor, which compares the broadcast's network type with the
 * last connected type to choose the callback.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NetworkManager extends BAbstractServiceComponent {
	private static final String TAG = "NetworkManager - ";

	/**
	 * Set true by onStart and false by onDestroy and reported by isStarted; the receiver does not
	 * check it.
	 */
	private boolean mbStarted = false;
	public static final String NETWORK_SHARE_OBJECT = "NetworkShareObject";
	
	/**
	 * Set in onCreate; the receiver only checks that it is non-null, and reads the network state
	 * from the broadcast's extra instead.
	 */
	public ConnectivityManager mConnectivityManager;
	private Context mContext;
	
	/**
	 * Holds the type of the last broadcast that arrived connected, or -1 before the first one.
	 */
	private int miCurrentNetworkType = -1;

    /** Network Event listener */
    private List<NetworkEventListener> mNetworkEventListenerList = null;
    
	/**
	 * Matches only the connectivity action and is used for the registration in onStart.
	 */
	private final IntentFilter mIntentFilterConnectivitChanged = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

	/**
	 * Only tasks on this executor read or write miCurrentNetworkType, one at a time, so each
	 * broadcast sees the type recorded by the one before it.
	 */
	private final ExecutorService mBroadcastExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Created in onCreate and handed out by getShareObject; null before onCreate.
	 */
	private NetworkShareObject mNetworkShareObject;

	/**
	 * Contract other components obtain from the share object to subscribe to connectivity changes;
	 * NetworkShareObject is its implementation here.
	 */
	public interface INetworkEventRegister {
    	/**
         * Register a NetworkEventListener to get notification when
         * the network connectivity changes.
         *
         * @param a_NetworkEventListener the listener
         */
    	public void registerNetworkEvent(NetworkEventListener a_NetworkEventListener);
    	
    	/**
    	 * unregister a NetworkEventListener, or all listeners when null
    	 * 
    	 * @param a_NetworkEventListener the listener
    	 */
    	public void unregisterNetworkEvent(NetworkEventListener a_NetworkEventListener);
	}
    
	
	/**
	 * Inner class that works directly on the outer listener list, so before onCreate creates that
	 * list both methods only log.
	 */
	private class NetworkShareObject extends ShareObject implements INetworkEventRegister {

		public NetworkShareObject(String a_BundleName, Object a_Service) {
			super(a_BundleName, a_Service);
		}
		
		/**
		 * A null listener is rejected, but duplicates are not checked: registering the same
		 * listener twice adds it twice, and it then gets every callback twice.
		 */
		public void registerNetworkEvent(NetworkEventListener a_NetworkEventListener) {
	        if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "registerEventListener");
	        
	        if (mNetworkEventListenerList != null) {
	            if (a_NetworkEventListener != null) {
	                if (!mNetworkEventListenerList.add(a_NetworkEventListener)) {
	                    if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "registerEventListener FAILED to add event listener");
	                }
	            } else {
	                if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "registerEventListener FAILED listener null");
	            }
	        } else {
	            if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "setEventListener FAILED mBatteryEventListenerList null");
	        }
		}
		
		/**
		 * remove takes out only the first matching entry, so a listener registered twice needs two
		 * calls.
		 */
		public void unregisterNetworkEvent(NetworkEventListener a_NetworkEventListener) {
			if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "unregisterEventListener");
			
			if (mNetworkEventListenerList != null) {
			    if (a_NetworkEventListener != null) {
			        if (!mNetworkEventListenerList.remove(a_NetworkEventListener)) {
			            if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "unregisterEventListener FAILED to remove event listener");
			        }
			    } else {
			        mNetworkEventListenerList.clear();
			    }
			} else {
			    if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "unregisterEventListener FAILED mBatteryEventListenerList null");
			}
		}
	}
	
	/**
	 * Callbacks run on the executor's worker thread.
	 */
	public interface NetworkEventListener {
	    public void networkConnected();
	    public void networkDisConnected();
	    public void networkSwitch();
	}
	
	@Override
	public void onCreate(IServiceManager a_ServiceManager,
			ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
	    if (AppConfig.VERBOSE) Log.d("PHONEBOOK", TAG + "onCreate");

		mContext = a_ServiceManager.getContext();
		
		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// create network event listener list
		mNetworkEventListenerList = new CopyOnWriteArrayList<NetworkEventListener>();
		
		// The share object is built after the list, so registrations through it work as soon as
		// onCreate returns.
		mNetworkShareObject = new NetworkShareObject(NETWORK_SHARE_OBJECT, this);
	}

	@Override
	public void onDestroy() {
	    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onDestroy");
	    if (mContext != null) {
	        // Assumes onStart registered the receiver before this call.
	        mContext.unregisterReceiver(mBroadcastReceiver);
	    } else {
	        if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "onDestroy mContext null");
	    }
		mbStarted = false;
	}

	@Override
	public void onStart(Object a_BundleParams) {
	    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onStart");
		mbStarted = true;
		
		if (mContext != null) {
		    // Broadcasts for the filter go to mBroadcastReceiver.
		    mContext.registerReceiver(mBroadcastReceiver, mIntentFilterConnectivitChanged);
		} else {
            if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "onStart mContext null");		    
		}
	}

	@Override
	public boolean isStarted() {
		return mbStarted;
	}

	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	@Override
	public ShareObject getShareObject() {
		return mNetworkShareObject;
	}

	@Override
	public Object onBind(Object a_Intent) {
		return null;
	}
	
	 /** Receives Intent used to know network state */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onReceive " + a_Intent.toString());
            
            // Copied into a final local so the anonymous task can capture it.
            final Intent oIntent = a_Intent; 
            
            // Each broadcast is queued to a single worker thread so onReceive returns at once; listener
            // callbacks therefore run on that worker thread, in arrival order, never on the main thread.
            Thread t = new Thread() {
                public void run() {
                    if (oIntent.getAction().equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    	if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onReceive ConnectivityManager.CONNECTIVITY_ACTION");
                    	if (mConnectivityManager != null) {
	                    	NetworkInfo oNetworkInfo = oIntent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
	                    	
	                    	// The type distinguishes networks such as Wi-Fi and mobile; comparing
	                    	// it with the stored type tells a switch from a change on the same
	                    	// network.
	                    	int iNetworkInfoType = oNetworkInfo.getType();
	                    	
	                    	if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetworkInfoType" + iNetworkInfoType);
	                    	
	                    	// Example: start at -1; Wi-Fi arrives connected, so networkConnected
	                    	// fires and Wi-Fi is stored; mobile arrives connected, so the type
	                    	// differs from a stored value and networkSwitch fires, storing mobile;
	                    	// mobile then arrives disconnected, so the type matches and
	                    	// networkDisConnected fires; Wi-Fi then arrives disconnected, so the
	                    	// type differs and nothing fires.
	                    	if (miCurrentNetworkType != iNetworkInfoType) { 
	                    		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetwork not same network as previous");
	                    		if (oNetworkInfo.isConnected()) {
	                    			// -1 means no connected broadcast has been seen yet, so the
	                    			// first connected one is reported as a connect, not a switch.
	                    			if (miCurrentNetworkType != -1){
	                    				if (AppConfig.DEBUG) Log.i("PHONEBOOK", TAG + "onReceive update CurrentNetworkType " + miCurrentNetworkType) ;
                    					
	                    				if (mNetworkEventListenerList != null) {
		                    				// The list is a CopyOnWriteArrayList, so this loop
		                    				// walks a snapshot and registrations from other
		                    				// threads during it do not disturb the iteration.
		                    				for (NetworkEventListener aNetworkEventListener: mNetworkEventListenerList) {
		                    				    aNetworkEventListener.networkSwitch();
		                    				}
	                    				}
	                    			} else {
	                    				if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onReceive ConnectivityManager.CONNECTIVITY_ACTION miCurrentNetworkType == -1");
	                    				
	                    				if (mNetworkEventListenerList != null) {
		                    				for (NetworkEventListener aNetworkEventListener: mNetworkEventListenerList) {
		                    				    aNetworkEventListener.networkConnected();
		                    				}
	                    				}
	                    			}
	                    			// Only a type that arrives connected is recorded, so a later drop
	                    			// of that type reaches the unchanged-type branch and fires
	                    			// networkDisConnected.
	                    			miCurrentNetworkType = iNetworkInfoType;
								} else {
		   	                    	// A type change that arrives disconnected notifies no
		   	                    	// listener and is not recorded.
		   	                    	if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onReceive ConnectivityManager.CONNECTIVITY_ACTION iNetwork not same network as previous and NOT connected");
		                    	}
							} else { // iNetworkInfo have not changed just upadte connection if needed
								// A repeated connected broadcast for the stored type fires
								// networkConnected again, so listeners can get several connects in
								// a row.
								if ( oNetworkInfo.isConnected()) {
									if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "onReceive oNetworkInfo Connected()");
									if (mNetworkEventListenerList != null) {
	                    				for (NetworkEventListener aNetworkEventListener: mNetworkEventListenerList) {
	                    				    aNetworkEventListener.networkConnected();
	                    				}
	                    			}
   	                    		} else {
	                   	     		if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "onReceive oNetworkInfo NOT Connected()");
	                   	     		if (mNetworkEventListenerList != null) {
	                    				for (NetworkEventListener aNetworkEventListener: mNetworkEventListenerList) {
	                    				    // The stored type is kept after a disconnect, so
	                    				    // reconnecting on the same type later reaches the
	                    				    // branch above and fires networkConnected.
	                    				    aNetworkEventListener.networkDisConnected();
	                    				}
	                   	     		}
	                    		}
	                    	}
                    	} else {
                    		// Without a ConnectivityManager the broadcast is only logged and no
                    		// listener is told.
                    		if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "onReceive ConnectivityManager.CONNECTIVITY_ACTION create ConnectivityManager fail");
                    	}
                    }
                }
            };
            // The Thread object is never started; the executor's own thread calls its run method.
            mBroadcastExecutor.execute(t);
        }    
    };
}
