/*
 * Watches battery broadcasts and turns each one into a good or bad notification to registered
 * listeners, while keeping the latest verdict in a static flag that isBatteryLevelBad reads. open
 * registers the instance as a receiver with the stored context, and close unregisters it and
 * removes every listener, so close must follow a matching open. The bad threshold is a quarter of
 * the reported scale. A good notification needs more than ten units above it, or external power,
 * and levels in between change nothing. Listeners are called from onReceive on every qualifying
 * broadcast, not only when the state changes.
 */
package com.dalvato.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * This manager tracks only positive and negative edges from the android BATTERY_CHANGED intent.
 * Single actions can than be made according to the battery current state when registering a 
 * BatteryEventListener.
 */
public class BatteryExManager extends BroadcastReceiver {

	public interface BatteryEventListener {
		void batteryLevelBad();

		void batteryLevelGood();
	}

	private final static String TAG = "BatteryExManager - ";


	private final IntentFilter mIntentFilterBatteryChanged = new IntentFilter(
			Intent.ACTION_BATTERY_CHANGED);
	private Context mContext = null;
	private List<BatteryEventListener> mBatteryEventListenerList = null;

	/**
	 * Static, so it is shared by every instance and keeps its value after close.
	 */
	private static boolean mbBadLevel = false;
		
	/**
	 * Divisor applied to the scale; it stays at 4 because nothing here changes it.
	 */
	private int mRatioBatteryLimitForAutoDisconnect = RATIO_BATTERY_LIMIT;
	
	
	public BatteryExManager(Context a_Context) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "constructor");
		}

		mContext = a_Context;
		mBatteryEventListenerList = new ArrayList<BatteryEventListener>();
	}

	public void open() {
		if (AppConfig.DEBUG) {
			Log.v("PHONEBOOK", TAG + "open");
		}
		
		if (mContext != null) {
			mContext.registerReceiver(this, mIntentFilterBatteryChanged);
		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "open mContext null");
			}
		}
	}
	
    /**
     * Android throws IllegalArgumentException when unregistering a receiver that is not
     * registered, so calling close without open, or calling it twice, fails. After that,
     * unregisterEventListener(null) clears the listener list.
     */
    public void close() {
		if (AppConfig.DEBUG) {
			Log.v("PHONEBOOK", TAG + "close");
		}
		if (mContext != null) {
			mContext.unregisterReceiver(this);
		} else {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "close mContext null");
			}
		}
		unregisterEventListener(null);
	}
	
	/**
	 * to detect the charging/discharging edge and give it back to the executive
	 * asap
	 */
	@Override
	public void onReceive(Context a_Context, Intent a_Intent) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "onReceive " + a_Intent.toString());
		}
		
		if (a_Intent.getAction().equalsIgnoreCase(Intent.ACTION_BATTERY_CHANGED)) {
			if (AppConfig.VERBOSE) {
				Log.d("PHONEBOOK", TAG + "onReceive " + a_Intent.toString());
			}

			// A missing key reads as 0 from the Bundle; with a scale of 0 the limit is 0.
			final int iMaxBatLeval = a_Intent.getExtras().getInt(EXTRA_SCALE);

			final int iBatLevel = a_Intent.getExtras().getInt(EXTRA_LEVEL);
			if (AppConfig.VERBOSE) {
				Log.d("PHONEBOOK", TAG + "onReceive ACTION_BATTERY_CHANGED battery level "	+ iBatLevel + " iMaxBatLeval "+ iMaxBatLeval);
			}
			
			// Threshold
			int batLevelLimit= iMaxBatLeval/mRatioBatteryLimitForAutoDisconnect;

			if (AppConfig.VERBOSE) {
				Log.d("PHONEBOOK", TAG + "onReceive ACTION_BATTERY_CHANGED battery level limit "	+ batLevelLimit);
			}
			
			// A non-zero plugged extra means external power, which reports good at any level.
			if(a_Intent.getExtras().getInt(EXTRA_PLUGGED) == 0) {
	
				// Example with scale 100: the limit is 25 by integer division. A level of 25 or
				// lower reports bad, 26 to 35 reports nothing and keeps the previous flag, and 36
				// or more reports good.
				if (iBatLevel > batLevelLimit) {
	
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "onReceive ACTION_BATTERY_CHANGED batteryLevelGood ");
					}
	
					// adding hysteresis to avoid bad/good continuous notifications
					if (iBatLevel > (batLevelLimit + 10)) {
						mbBadLevel = false;
						if (mBatteryEventListenerList != null) {
							// Listeners must not register or unregister from inside a callback,
							// since the list is iterated directly and an ArrayList iterator throws
							// ConcurrentModificationException on such a change.
							for (BatteryEventListener aBatteryEventListener : mBatteryEventListenerList) {
								aBatteryEventListener.batteryLevelGood();
							}
						}
					}
	
				} else {				
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "onReceive ACTION_BATTERY_CHANGED batteryLevelBad");
					}					
					mbBadLevel = true;
					if (mBatteryEventListenerList != null) {
						for (BatteryEventListener aBatteryEventListener : mBatteryEventListenerList) {
							aBatteryEventListener.batteryLevelBad();
						}
					}
				}
	
			} else {
				if (AppConfig.VERBOSE) {
					Log.w("PHONEBOOK", TAG + "onReceive ACTION_BATTERY_CHANGED SUB/ AC plugged");
				}
				mbBadLevel = false;
				if (mBatteryEventListenerList != null) {
					for (BatteryEventListener aBatteryEventListener : mBatteryEventListenerList) {
						aBatteryEventListener.batteryLevelGood();
					}
				}
			}
		}
	}
	
	/**
	 * Reflects the last broadcast seen by any instance; false until a bad reading arrives.
	 */
	public static boolean isBatteryLevelBad() {

		return mbBadLevel;
	}

    /**
     * Duplicates are not checked, so a listener added twice is called twice per event; null is
     * rejected with only a log entry.
     */
    public void registerEventListener(BatteryEventListener a_BatteryEventListener) {
    	if (AppConfig.DEBUG) {
    		Log.w("PHONEBOOK", TAG + "registerEventListener");
    	}    	

    	if (mBatteryEventListenerList != null) {
    		
	    	if (a_BatteryEventListener != null) {
	    	
		    	boolean addResult = mBatteryEventListenerList.add(a_BatteryEventListener);
		    	
		    	if (!addResult){
			    	if (AppConfig.DEBUG) {
			    		Log.e("PHONEBOOK", TAG + "registerEventListener FAILED to add event listener");
			    	}
		    	}
	    	} else {
	    		if (AppConfig.DEBUG) {
	    			Log.e("PHONEBOOK", TAG + "registerEventListener FAILED listener null");
	    		}
	    	}
    	}else{
    		if (AppConfig.DEBUG) {
    			Log.e("PHONEBOOK", TAG + "setEventListener FAILED mBatteryEventListenerList null");
    		}
    	}
    }
    
    /**
     * Passing null removes every listener; otherwise only the first matching entry is removed.
     */
    public void unregisterEventListener(BatteryEventListener a_BatteryEventListener) {
    	if (AppConfig.DEBUG) {
    		Log.w("PHONEBOOK", TAG + "unregisterEventListener");
    	}    	

    	if (mBatteryEventListenerList != null) {
    		
    		if (a_BatteryEventListener != null) {
	    		boolean removeResult = mBatteryEventListenerList.remove(a_BatteryEventListener);
		    	
		    	if (!removeResult){
			    	if (AppConfig.DEBUG) {
			    		Log.e("PHONEBOOK", TAG + "unregisterEventListener FAILED to remove event listener");
			    	}
		    	}
	    	} else {
	    		mBatteryEventListenerList.clear();
	    	}
    	}else{
    		if (AppConfig.DEBUG) {
    			Log.e("PHONEBOOK", TAG + "unregisterEventListener FAILED mBatteryEventListenerList null");
    		}
    	}    	
    }
    

	/***************************************************************************
	 * Private members
	 **************************************************************************/

	private static final int RATIO_BATTERY_LIMIT = 4;
	private static final String EXTRA_SCALE = "scale";
	private static final String EXTRA_PLUGGED = "plugged";
	private static final String EXTRA_LEVEL = "level";
}
