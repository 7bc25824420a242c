/*
 * Watches the device accelerometer and tells one registered listener when the x reading falls
 * sharply between two consecutive sensor events. open registers this object with the system sensor
 * service, after which onSensorChanged compares each reading with the previous one against a low
 * and a high limit, each level with its own minimum gap between notifications. close unregisters
 * and drops the listener. The limits can be raised with whole-number setters, and getIntent wraps
 * a level constant in an intent with the level action.
 */
package com.dalvato.service;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class SensorAccelerometerManager implements SensorEventListener {

    private static final String TAG = "SensorAccelerometerManager - ";
    /**
     * Minimum milliseconds between two notifications of the same level; one is sent only when
     * strictly more than this has passed.
     */
    private static final int EVENT_DELAY = 2000;
    
    // ##################### INTENT FILTER ###################################
    public static final String ACTION_ACCELEROMETER_LEVEL = "com.dalvato.on.sensoraccelerometer.level";

    public static final String INTENT_EXTRA_LEVEL = "Level";
    
    // values to differentiate the two accelerometer values with associated services
    public static final  int ACCELERATION_LEVEL_LOW = 0;
    public static final  int ACCELERATION_LEVEL_HIGH = 1;
    
    // limit to know which value to send 
    private static final double ACCELERATION_LOW_LIMIT = 1.1;
    /**
     * Because onSensorChanged floors the difference before comparing, the low limit 1.1 needs a
     * drop of at least 2.0 and the high limit 2.5 a drop of at least 3.0.
     */
    private static final double ACCELERATION_HIGH_LIMIT = 2.5;

    
	// ##################### INTERFACES  ###################################
    /** This interface defines what type of messages can be communicated to an accelerometer manager listener. */
    public interface SensorAccelerometerEventListener {
        void sensorAccelerometerLevelLow();
        void sensorAccelerometerLevelHigh();
    }
    
    // ##################### Members ###################################

    /** Listener for Accelerometer event */
    private SensorAccelerometerEventListener mSensorAccelerometerEventListener = null;	 
    private SensorManager mSensorManager = null;
    private Context mContext;
    
    private double miLowLimit =ACCELERATION_LOW_LIMIT;
    private double miHighLimit = ACCELERATION_HIGH_LIMIT;
    private int miEventLowDelay = EVENT_DELAY;
    private int miEventHighDelay = EVENT_DELAY;
    
    private float mxValue = 0;
    private float myValue = 0;
    private float mzValue = 0;
    
    private long mEventLowSentTime=0;
    private long mEventHighSentTime=0;
    
    // ##################### Constructor ##################################### 
    /** Constructor */    
    public SensorAccelerometerManager(Context a_Context) {
        if (AppConfig.VERBOSE) Log.d("PHONEBOOK", TAG + "constructor");  
        mContext = a_Context;
     } 

    // ##################### Public Method #####################################
    public void open(){
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG +"open");
        // Starting both clocks at now means no notification of either level can be sent during the
        // first 2000 ms after opening.
        mEventLowSentTime=System.currentTimeMillis();
        mEventHighSentTime=System.currentTimeMillis();
        if (mContext != null) {
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            // Registering this object is what starts the onSensorChanged calls; open needs a
            // non-null context, otherwise nothing is registered.
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);            
        }else if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "open mContext null");
    }
 
    public void close(){
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG +"close");
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }else if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "close mContext null");
        // With the listener cleared, any event that still arrives updates the stored readings but
        // notifies nobody.
        setEventListener(null);
        mSensorManager = null;
    }
    
    /**
     * Set the low accelerometer limit.
     * @param a_iLimitLow The accelerometer limit to set.
     */
    public void setLimitLow(int a_iLimitLow) {
        if (AppConfig.VERBOSE) Log.d("PHONEBOOK", TAG +"setLimitLow");
        // Zero and negative values are ignored and the previous limit stays; since the argument is
        // an int, a limit of 2 means the floored drop must be 3 or more.
        if (a_iLimitLow > 0) {
            miLowLimit = a_iLimitLow;
        }else if (AppConfig.VERBOSE) Log.e("PHONEBOOK", TAG + "setLimitLow bad value");  
    }   

    public void setLimitHigh(int a_iLimitHigh) {
        if (AppConfig.VERBOSE) Log.d("PHONEBOOK", TAG +"setLimitHigh");
        if (a_iLimitHigh > 0) {
            miHighLimit = a_iLimitHigh;
        }else if (AppConfig.VERBOSE) Log.e("PHONEBOOK", TAG + "setLimitHigh bad value");   
    }   

    public void setEventListener(SensorAccelerometerEventListener a_SensorAccelerometerEventListener) {
        mSensorAccelerometerEventListener = a_SensorAccelerometerEventListener;
        // Only a non-null listener restarts the comparison from zero; passing null leaves the last
        // readings in place.
        if (a_SensorAccelerometerEventListener != null) {
        	resetFlag();
        }
    }
    /**
     * After a reset the next event is compared with 0, so a first reading of x = -3.0 gives a drop
     * of 3.0 and can trigger both levels.
     */
    public void resetFlag() {
        mxValue = 0;
        myValue = 0;
        mzValue = 0;
    }

    // ##################### SensorListener #####################################
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    /**
     * Compares the new x value with the previous one and notifies the listener when the
     * difference exceeds the low or high limit, at most once per delay for each level.
     * @param event The sensor event carrying the new values
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
    	if (event != null ) {
	    	// Previous minus new, so only a fall in x gives a positive difference and rises never
	    	// notify. Example: 5.0 then 1.5 gives 3.5, floored to 3, which passes both 1.1 and
	    	// 2.5, so both levels fire if their delays have elapsed.
	    	float iDiff = mxValue - event.values[0];
	        if (Math.floor(iDiff) > miLowLimit) {
	        	if (mSensorAccelerometerEventListener != null){
	        		if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG +"onSensorChanged send sensorAccelerometerLevelLow" );
	        		double iDiffl = Math.floor(System.currentTimeMillis() - mEventLowSentTime ); 
		        	if (iDiffl  > miEventLowDelay){
		        		if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG +"onSensorChanged send sensorAccelerometerLevelLow iDiff " +iDiffl );	
		        		mEventLowSentTime=System.currentTimeMillis();
		        		mSensorAccelerometerEventListener.sensorAccelerometerLevelLow();
		        	}
	       		}
	        }
	        // Checked independently of the low level, so one large drop can send both
	        // notifications from a single event, low first.
	        if (Math.floor(iDiff) > miHighLimit) {
	        	if (mSensorAccelerometerEventListener != null){
	        		if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG +"onSensorChanged send sensorAccelerometerLevelHigh" );
	        		double iDiffl = Math.floor(System.currentTimeMillis() - mEventHighSentTime ); 
		        	if (iDiffl  > miEventHighDelay){
		        		if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG +"onSensorChanged send sensorAccelerometerLevelHigh iDiff " +iDiffl );
		        		mEventHighSentTime=System.currentTimeMillis();
		        		mSensorAccelerometerEventListener.sensorAccelerometerLevelHigh();
		        	}
	       		}
	        }
	        // Stored after the checks, whether or not anything was sent, so the next event is
	        // compared with this one.
	        mxValue = event.values[0];
	        myValue = event.values[1];
	        mzValue = event.values[2];
    	}
    }

    // ##################### Public Method #####################################    

    /** Build Intent with action field */ 
    public Intent getIntent(int a_iLevel){
        // Any int is accepted as the level extra; ACCELERATION_LEVEL_LOW and
        // ACCELERATION_LEVEL_HIGH are the defined values.
        Intent intent = new Intent(ACTION_ACCELEROMETER_LEVEL);
        intent.putExtra(INTENT_EXTRA_LEVEL,a_iLevel);
        return intent;
    }   
}
