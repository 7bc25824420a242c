package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BatteryExManager extends BAbstractServiceComponent {

	public interface IBatteryExEventRegister {
		public void registerBatteryEventListener(BatteryEventListener a_BatteryEventListener);
		public void unregisterBatteryEventListener(BatteryEventListener a_BatteryEventListener);
	}
	
	public interface BatteryEventListener {
		/**Battery level is Bad, phone need a plugged charger*/
		public void batteryLevelBad();
		/**Battery level is good*/
		public void batteryLevelGood();
	}
    public static final String BATTERY_EX_SHARE_OBJECT      = "BatteryExShareObject";

	private static final String TAG        = "BatteryExManager - ";
    private static final String EXTRA_PLUGGED = "plugged"; // From BatteryManager
    private static final String EXTRA_LEVEL = "level";     // From BatteryManager
    private static final String EXTRA_SCALE = "scale";     // From BatteryManager
    /** ratio between battery level limit and max battery level <br>
     *  bat limit = battery_max_level / RATIO_BATTERY_LIMIT, => 100/4 = 25 % */
    private static final int RATIO_BATTERY_LIMIT = 4 ;
	
    private Context                mContext;
    private BatteryExShareObject   mBatteryExShareObject;
    // Tell the status of the state of this service
    private boolean                mbStarted = false;
    // true while the battery level is low and no charger is plugged
    private static boolean                mbBadLevel = false;
    private final IntentFilter     mIntentFilterBatteryChanged = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    private List<BatteryEventListener> mBatteryEventListenerList = null;
    private final ExecutorService mBroadcastExecutor = Executors.newSingleThreadExecutor();
    
    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
    	if (AppConfig.VERBOSE) Log.d("PHONEBOOK", TAG +"onCreate");
    	
        mContext = a_ServiceManager.getContext();
        mBatteryEventListenerList = new CopyOnWriteArrayList<BatteryEventListener>();
        mBatteryExShareObject = new BatteryExShareObject(BATTERY_EX_SHARE_OBJECT, this);
    }

    public void open() {
    }

    public void onStart(Object a_BundleParams) {
		if (AppConfig.DEBUG) {
			Log.v("PHONEBOOK", TAG + "onStart");
		}

		mbStarted = true;

        if (mContext != null) {
            mContext.registerReceiver(mBroadcastReceiver, mIntentFilterBatteryChanged);         
        } else {
            if (AppConfig.DEBUG)
                Log.e("PHONEBOOK", TAG +"onStart mContext null");
        }
    }

    public void onDestroy() {
        if (AppConfig.DEBUG){
            Log.v("PHONEBOOK", TAG + "onDestroy");
        }
        
        if (mContext != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        } else {
            if (AppConfig.DEBUG)
                Log.e("PHONEBOOK", TAG +"onDestroy mContext null");
        }
        mbStarted = false;
    }

    public boolean isStarted() {
        return mbStarted;
    }

	public Object onBind(Object a_Intent) {
		return null;
	}

	public ShareObject getShareObject() {
        return mBatteryExShareObject;
    }
	
	public static boolean isBatteryLevelBad() {
		return mbBadLevel;
	}
	
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context a_Context, Intent a_Intent) {

			if (AppConfig.VERBOSE) Log.d("PHONEBOOK" , TAG + "onReceive " + a_Intent.toString());

			final Intent oIntent = a_Intent;
			Thread t = new Thread()
			{
				public void run()
				{
					if (oIntent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
						
						if (AppConfig.VERBOSE) Log.d("PHONEBOOK" , TAG + "onReceive " + oIntent.toString());
						
						int iMaxBatLevel = oIntent.getExtras().getInt(EXTRA_SCALE);
						int iBatLevel = oIntent.getExtras().getInt(EXTRA_LEVEL);
						if (AppConfig.VERBOSE) Log.d("PHONEBOOK" , TAG + "onReceive ACTION_BATTERY_CHANGED battery level " + iBatLevel + " iMaxBatLeval " + iMaxBatLevel);
						
						iMaxBatLevel = iMaxBatLevel/RATIO_BATTERY_LIMIT;
						if (AppConfig.VERBOSE) Log.d("PHONEBOOK" , TAG + "onReceive ACTION_BATTERY_CHANGED battery level limit " + iMaxBatLevel);
						
						int chargePlug = oIntent.getExtras().getInt(EXTRA_PLUGGED);
	                    if (chargePlug == 0) {
	                    	if (iBatLevel > iMaxBatLevel) { // batteryLevelGood
	                    		if (AppConfig.DEBUG) Log.d("PHONEBOOK" , TAG + "onReceive ACTION_BATTERY_CHANGED " + "batteryLevelGood ");
	                    		if (iBatLevel > (iMaxBatLevel + 10)) { // 10 above the limit before reporting good again
	                    			mbBadLevel = false;
	                    			if (mBatteryEventListenerList != null ) {
	                    				for (BatteryEventListener aBatteryEventListener : mBatteryEventListenerList) {
											aBatteryEventListener.batteryLevelGood();
										}
	                    			}         				
	                    		}
	                    	} else {
	                    		if (AppConfig.DEBUG) Log.d("PHONEBOOK" , TAG + "onReceive ACTION_BATTERY_CHANGED " + "batteryLevelBad");
	                			mbBadLevel = true;
	                			if (mBatteryEventListenerList != null ) {
	                				for (BatteryEventListener aBatteryEventListener : mBatteryEventListenerList) {
	                					aBatteryEventListener.batteryLevelBad();
									}
	                			}
	                    	}
	                    } else {
	                    	if (AppConfig.VERBOSE) Log.w("PHONEBOOK" , TAG + "onReceive ACTION_BATTERY_CHANGED " + "SUB/ AC plugged");
	                        mbBadLevel = false;
	        				if (mBatteryEventListenerList != null ) {
	        					for (BatteryEventListener aBatteryEventListener : mBatteryEventListenerList) {
	        						aBatteryEventListener.batteryLevelGood();
								}
	        				}
	                    }
					}
				} // end run
			};
			mBroadcastExecutor.execute(t);
		}
	};


	private class BatteryExShareObject extends ShareObject implements IBatteryExEventRegister {

		public BatteryExShareObject(String name, Object object) {
			super(name, object);
		}

		public void registerBatteryEventListener(BatteryEventListener a_BatteryEventListener) {
			if (AppConfig.DEBUG) Log.w("PHONEBOOK",TAG + "registerEventListener");
			if (mBatteryEventListenerList != null) {
				if (a_BatteryEventListener != null) {
					if ( mBatteryEventListenerList.add(a_BatteryEventListener) == false) {
						if (AppConfig.DEBUG) Log.e("PHONEBOOK",TAG + "registerEventListener FAILED to add event listener");
					}
				}
				else
				{
					if (AppConfig.DEBUG) Log.e("PHONEBOOK",TAG + "registerEventListener FAILED listener null"); 		
				}
			}
			else
			{
				if (AppConfig.DEBUG) Log.e("PHONEBOOK",TAG + "setEventListener FAILED mBatteryEventListenerList null"); 	
			}

		}

		public void unregisterBatteryEventListener(BatteryEventListener a_BatteryEventListener) {
			if (AppConfig.DEBUG) Log.w("PHONEBOOK",TAG + "unregisterEventListener");

			if (mBatteryEventListenerList != null) {
				if (a_BatteryEventListener != null) {
					if ( mBatteryEventListenerList.remove(a_BatteryEventListener) == false) {
						if (AppConfig.DEBUG) Log.e("PHONEBOOK",TAG + "unregisterEventListener FAILED to remove event listener");
					}
				}
				else
				{
					mBatteryEventListenerList.clear();
				}
			}
			else
			{
				if (AppConfig.DEBUG) Log.e("PHONEBOOK",TAG + "unregisterEventListener FAILED mBatteryEventListenerList null"); 	
			}
		}

	}
}
