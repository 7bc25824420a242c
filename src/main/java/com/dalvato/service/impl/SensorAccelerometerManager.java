/*
 * Watches the device accelerometer and calls a listener when the x-axis reading drops sharply
 * between two samples, using a low and a high threshold. open records the current time and
 * registers this object for accelerometer events at the UI rate. onSensorChanged then compares
 * each sample with the previous one and calls sensorAccelerometerLevelLow or
 * sensorAccelerometerLevelHigh, each at most once per 2000 ms window. close unregisters the sensor
 * and clears the listener, and getIntent builds an intent carrying a level value.
 */
package com.dalvato.service.impl;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Manage Sensor Accelerometer and send Alert Level to User Application
 * 
 */
public class SensorAccelerometerManager implements SensorEventListener {
    private static final String TAG = "SensorAccelerometerManager - ";

    // --------------------------------------------------------
    // Exported Constants
    // --------------------------------------------------------

    /** Accelerometer levels **/

    public static final int ACCELERATION_LEVEL_LOW = 0;
    /**
     * Level codes for the Level extra that getIntent sets; the listener callbacks themselves carry
     * no level value.
     */
    public static final int ACCELERATION_LEVEL_HIGH = 1;

    /** Action Sensor Accelerometer Level intent **/
    public static final String ACTION_ACCELEROMETER_LEVEL = "com.dalvato.on.sensoraccelerometer.level";

    public static final String INTENT_EXTRA_LEVEL = "Level";

    /**
     * Default accelerometer limits
     **/
    private static final double ACCELERATION_LOW_LIMIT = 1.1;
    private static final double ACCELERATION_HIGH_LIMIT = 2.5;
    /**
     * Minimum gap between two callbacks of the same level; both per-level delays start at this
     * value and have no setter.
     */
    private static final int EVENT_DELAY = 2000; // milliseconds

    // --------------------------------------------------------
    // Variables
    // --------------------------------------------------------
    private final Context mContext;

    private SensorAccelerometerEventListener mSensorAccelerometerEventListener = null;

    private SensorManager mSensorManager = null;

    private double miLowLimit = ACCELERATION_LOW_LIMIT;
    private double miHighLimit = ACCELERATION_HIGH_LIMIT;

    private int miEventLowDelay = EVENT_DELAY;    
    private int miEventHighDelay = EVENT_DELAY;

    /**
     * Last sample, used as the reference for the next one; only x takes part in the comparison.
     */
    private float mxValue = 0;
    private float myValue = 0;
    private float mzValue = 0;

    /**
     * Times of the last low and high callbacks, seeded by open so that neither level fires in the
     * first 2000 ms after open.
     */
    private long mEventLowSentTime = 0;
    private long mEventHighSentTime = 0;

    // --------------------------------------------------------
    // Constructor
    // --------------------------------------------------------
    /**
     * Contructor
     */
    public SensorAccelerometerManager(final Context a_Context) {
        if (AppConfig.VERBOSE) {
            Log.d("PHONEBOOK", TAG + "constructor");
        }
        mContext = a_Context;
    }

    // --------------------------------------------------------
    // Public Methods
    // --------------------------------------------------------

    public void open() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "open");
        }
        //Init
        mEventLowSentTime = System.currentTimeMillis();
        mEventHighSentTime = System.currentTimeMillis();
        // Register for the accelerometer sensor
        if (mContext != null) {
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
            // The listener is this object itself, so onSensorChanged receives every sample.
            mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_UI);
        } else {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "open mContext null");
            }
        }

    }

    public void close() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "close");
        }
        // Unregister from the accelerometer sensor
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        } else {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "close mContext null");
            }
        }
        // Clearing the listener stops the callbacks. setEventListener(null) skips resetFlag, so
        // the last sample stays stored until a new listener is set.
        this.setEventListener(null);
        mSensorManager = null;
    }

    /**
     * Set the low acceleration limit
     * 
     * @param a_iLimitLow
     */
    public void setLimitLow(int a_iLimitLow) {
        if (AppConfig.VERBOSE) {
            Log.d("PHONEBOOK", TAG + "setLimitLow");
        }
        // Only positive whole numbers are accepted; 0 or less is logged and the previous limit is
        // kept. Because the drop is floored first, a limit of n needs a drop of at least n + 1, so
        // a limit of 2 needs 3.0.
        if (a_iLimitLow > 0) {
            miLowLimit = a_iLimitLow;
        } else {
            if (AppConfig.VERBOSE) {
                Log.e("PHONEBOOK", TAG + "setLimitLow bad value");
            }
        }
    }

    public void setLimitHigh(int a_iLimitHigh) {
        if (AppConfig.VERBOSE) {
            Log.d("PHONEBOOK", TAG + "setLimitHigh");
        }
        // Same rule as setLimitLow. The two limits are checked independently, so a drop above both
        // fires both callbacks.
        if (a_iLimitHigh > 0) {
            miHighLimit = a_iLimitHigh;
        } else {
            if (AppConfig.VERBOSE) {
                Log.e("PHONEBOOK", TAG + "setLimitHigh bad value");
            }
        }
    }

    /*
     * set the event listener
     */
    public void setEventListener(final SensorAccelerometerEventListener a_SensorAccelerometerEventListener) {
        mSensorAccelerometerEventListener = a_SensorAccelerometerEventListener;
        // A new listener starts from reset values
        if (mSensorAccelerometerEventListener != null) {
            this.resetFlag();
        }
    }

    /**
     * Sets the stored sample to zero, so the next sample is compared with 0: an x reading of -3.5
     * counts as a drop of 3.5 and passes both default limits.
     */
    public void resetFlag() {
        mxValue = 0;
        myValue = 0;
        mzValue = 0;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event != null) {
            // compare old values with new values and send event
            float iDiff = mxValue - event.values[0];

            // Previous x minus new x, so only a decrease counts. With the defaults, 9.8 to 6.5
            // gives 3.3, floored to 3, which exceeds both 1.1 and 2.5, so both levels fire if
            // their windows have passed; 9.8 to 7.5 gives 2.3, floored to 2, which sends low only.
            if (Math.floor(iDiff) > miLowLimit) {
                if (mSensorAccelerometerEventListener != null) {
                    if (AppConfig.DEBUG) {
                        Log.w("PHONEBOOK", TAG + "onSensorChanged send sensorAccelerometerLevelLow");
                    }
                    // The time since the last low callback must exceed miEventLowDelay. The
                    // timestamp is updated only when the callback is sent, so a steady stream of
                    // drops yields one call per window.
                    double iDiffl = Math.floor((System.currentTimeMillis() - mEventLowSentTime));
                    if (iDiffl > miEventLowDelay) {
                        if (AppConfig.DEBUG) {
                            Log.w("PHONEBOOK", TAG + "onSensorChanged send sensorAccelerometerLevelLow iDiff " + iDiffl);
                        }
                        mEventLowSentTime = System.currentTimeMillis();
                        mSensorAccelerometerEventListener.sensorAccelerometerLevelLow();
                    }
                }
            }

            if (Math.floor(iDiff) > miHighLimit) {
                if (mSensorAccelerometerEventListener != null) {
                    if (AppConfig.DEBUG) {
                        Log.w("PHONEBOOK", TAG + "onSensorChanged send sensorAccelerometerLevelHigh");
                    }
                    double iDiffl = Math.floor((System.currentTimeMillis() - mEventHighSentTime));
                    if (iDiffl > miEventHighDelay) {
                        if (AppConfig.DEBUG) {
                            Log.w("PHONEBOOK", TAG + "onSensorChanged send sensorAccelerometerLevelHigh iDiff " + iDiffl);
                        }
                        mEventHighSentTime = System.currentTimeMillis();
                        mSensorAccelerometerEventListener.sensorAccelerometerLevelHigh();
                    }
                }
            }

            // assign new eventy values
            mxValue = event.values[0];
            // Stored even when no listener is set or no callback was sent, so each comparison uses
            // the immediately preceding sample unless resetFlag runs in between.
            myValue = event.values[1];
            mzValue = event.values[2];

        }
    }

    /**
     * Builds an ACTION_ACCELEROMETER_LEVEL intent whose Level extra carries a_iLevel, such as
     * ACCELERATION_LEVEL_LOW or ACCELERATION_LEVEL_HIGH; the intent is only returned, not sent.
     */
    public Intent getIntent(final int a_iLevel) {
        Intent oIntent = new Intent(ACTION_ACCELEROMETER_LEVEL);
        oIntent.putExtra(INTENT_EXTRA_LEVEL, a_iLevel);
        return oIntent;
    }

    // --------------------------------------------------------
    // Embedded classes
    // --------------------------------------------------------
    /**
     * Sensor Accelerometer Event listener sends to the user application
     * 
     */
    public interface SensorAccelerometerEventListener {
        /**
         * Called from onSensorChanged when a drop passes the low limit and the low window has
         * elapsed.
         */
        public void sensorAccelerometerLevelLow();
        /**
         * Called from onSensorChanged when a drop passes the high limit and the high window has
         * elapsed.
         */
        public void sensorAccelerometerLevelHigh();
    }

}
