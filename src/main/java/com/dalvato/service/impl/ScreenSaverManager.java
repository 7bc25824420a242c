/*
 * Turns the system screen-off and screen-on broadcasts into sleep and awake callbacks for
 * registered listeners, with sleep delayed by a configurable number of seconds. onCreate reads the
 * SleepDelay parameter and creates both the listener list and the share object through which
 * clients register. onStart registers the broadcast receiver, and onDestroy unregisters it and
 * drops any pending sleep. Each broadcast goes to a single-thread executor, which either posts a
 * delayed message to the handler or cancels it; when the message is delivered, the handler calls
 * sleep on every listener. A screen-on that finds no pending message calls awake on every listener
 * instead.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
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

public class ScreenSaverManager  extends BAbstractServiceComponent {

    private static final 	String 	TAG								= "ScreenSaverManager - ";

    /**
     * Default sleep delay in seconds, copied into mSleepDelay when no SleepDelay parameter is
     * given; at 0 a screen-off schedules nothing, so sleep is never called.
     */
    private static int 		SCREEN_SAVER_SHUTDOWN_DELAY			= 0;

    /**
     * Set by onStart and cleared by onDestroy; isStarted reports it.
     */
    private boolean 	mbStarted 			= false;
    private Context 	mContext;

    ///// Share Object Management

    public static final String SCREEN_SAVER_SHARE_OBJECT = "ScreenSaverShareObject";


    /**
     * Handed out by getShareObject; null until onCreate runs.
     */
    private ScreenSaverShareObject mScreenSaverShareObject;


    /**
     * Created in onCreate as a CopyOnWriteArrayList, so the handler thread and the broadcast
     * worker iterate over a snapshot while register and unregister calls change the list from
     * other threads without a ConcurrentModificationException. While the list is null or empty,
     * broadcasts are ignored.
     */
    protected List<ScreenSaverEventListener> mScreenSaverEventListenerList = null;

    /**
     * Seconds to wait after screen-off before sleep; it is multiplied by 1000 when the message is
     * posted, so a value of 5 gives a 5000 ms delay.
     */
    private int 	mSleepDelay = SCREEN_SAVER_SHUTDOWN_DELAY;

    /**
     * A single worker handles all broadcasts in turn; only the run method of each Thread object
     * passed in is executed on it.
     */
    private final ExecutorService mBroadcastExecutor = Executors.newSingleThreadExecutor();

    /**
     * Created without a Looper argument, so it is bound to the Looper of the thread that
     * constructs this component. dispatchMessage is overridden and ignores the message contents,
     * so any message delivered here calls sleep on every listener; message what 1 is the one the
     * receiver posts and removes.
     */
    private final Handler mHandler = new Handler() {

        public void dispatchMessage(Message msg) {
            if (null != mScreenSaverEventListenerList) {
                for (ScreenSaverEventListener aScreenSaverEventListener : mScreenSaverEventListenerList) {
                    aScreenSaverEventListener.sleep();
                }
            }
        }

    };


    /** Broadcast receiver for Screen On/Off Broadcast. **/
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Only logs and queues the work; the decision between sleep and awake is made on the
        // executor thread.
        @Override
        public void onReceive(final Context a_Context, final Intent a_Intent) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK",TAG+ "onReceive " +a_Intent.toString());
            }
            final Intent oIntent = a_Intent;
            // Each broadcast is handled on a worker thread, so awake() runs off the handler thread,
            // and broadcasts are handled one at a time in the order they arrive.
            Thread t = new Thread() {
                @Override
                public void run(){
                    // Nothing happens without listeners: a screen-off while the list is empty
                    // schedules no sleep, and a later screen-on then calls awake on whatever
                    // listeners have been added by then.
                    if (null != mScreenSaverEventListenerList && !mScreenSaverEventListenerList.isEmpty()) {
                        if( oIntent.getAction().equalsIgnoreCase( Intent.ACTION_SCREEN_OFF )) {
                            //Allows the user a limited time before the ScreenSaver is launched
                            if (mSleepDelay > 0) {
                                if (AppConfig.DEBUG) {
                                    Log.d("PHONEBOOK",TAG+ "onReceive ACTION_SCREEN_OFF postdelayMessage mSleepDelay " +mSleepDelay);
                                }
                                // Example: SleepDelay 10 posts message 1 for delivery 10000 ms
                                // later; a screen-on within those 10 seconds removes it, and
                                // neither sleep nor awake is called.
                                mHandler.sendEmptyMessageDelayed(1, mSleepDelay*1000);
                            }
                        } else if( oIntent.getAction().equalsIgnoreCase( Intent.ACTION_SCREEN_ON )) {
                            // A pending message means sleep has not fired yet, so cancelling it is
                            // enough; otherwise sleep either already ran or was never scheduled
                            // because the delay is 0, and the listeners are woken.
                            if(mHandler.hasMessages(1) ) {
                                if (AppConfig.VERBOSE) {
                                    Log.d("PHONEBOOK",TAG+ "onReceive ACTION_SCREEN_ON removePendingMessage");
                                }
                                mHandler.removeMessages(1);
                            } else {
                                if (AppConfig.VERBOSE) {
                                    Log.d("PHONEBOOK",TAG+ "onReceive ACTION_SCREEN_ON parse listener");
                                }
                                if (mScreenSaverEventListenerList != null) {
                                    for (ScreenSaverEventListener aScreenSaverEventListener : mScreenSaverEventListenerList) {
                                        if (AppConfig.VERBOSE) {
                                            Log.d("PHONEBOOK",TAG+ "onReceive ACTION_SCREEN_ON invoke awake");
                                        }
                                        aScreenSaverEventListener.awake();
                                    }
                                }
                            }
                        }
                    }
                }
            };
            mBroadcastExecutor.execute(t);
        }
    };

    /**
     * Must run before onStart, because it sets mContext, which onStart needs to register the
     * receiver, and creates the listener list that registration and the broadcasts use.
     */
    @Override
    public void onCreate(final IServiceManager a_ServiceManager, final ServiceParserConfig.TServiceParameters a_ConfigParams, final Map a_ShareObjects) {
        if (AppConfig.VERBOSE) {
            Log.d("PHONEBOOK",TAG+ "onCreate");
        }

        mContext = a_ServiceManager.getContext();

        /// Share Object management
        mScreenSaverEventListenerList = new CopyOnWriteArrayList<ScreenSaverEventListener>();

        mScreenSaverShareObject = this.new ScreenSaverShareObject(SCREEN_SAVER_SHARE_OBJECT,this);

        // Sleep Delay
        mSleepDelay = SCREEN_SAVER_SHUTDOWN_DELAY;
        // The SleepDelay parameter overrides the default. A value that is not a decimal integer
        // makes Integer.parseInt throw NumberFormatException, and a negative value behaves like 0,
        // because only positive delays schedule a sleep.
        String param = a_ConfigParams.get("SleepDelay");
        if (param != null) {
            mSleepDelay = Integer.parseInt(param);
        }
    }

    public void close() {
    }

    @Override
    public void onStart(final Object a_BundleParams) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK",TAG+ "onStart");
        }
        mbStarted = true;

        // One filter covers both actions that the receiver handles.
        IntentFilter oOutputCallFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        oOutputCallFilter.addAction(Intent.ACTION_SCREEN_ON);

        if(mContext!=null)
        {
        	mContext.registerReceiver(mBroadcastReceiver, oOutputCallFilter);
        }
        else
        {
        	if (AppConfig.DEBUG) {
        		Log.e("PHONEBOOK",TAG+ "onStart mContext null");
        	}
        }
    }

    @Override
    public void onDestroy() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK",TAG+ "onDestroy");
        }
        // unregister the screen on/off receiver
        if(mContext!=null)
        {
        	mContext.unregisterReceiver(mBroadcastReceiver);
        }
        else
        {
        	if (AppConfig.DEBUG) {
        		Log.e("PHONEBOOK",TAG+ "onDestroy mContext null");
        	}
        }
        // Drops a sleep still waiting for its delay, so listeners are not put to sleep after the
        // component is destroyed.
        mHandler.removeMessages(1);

        mbStarted = false;
    }

    @Override
    public void onUpgrade(final int a_OldVersion, final int a_NewVersion) {
    }

    @Override
    public boolean isStarted() {
        return mbStarted;
    }

    @Override
    public ShareObject getShareObject() {
        return mScreenSaverShareObject;
    }

    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }

    @Override
    public Object onBind(final Object a_Intent) {
        return null;
    }


    /////////////////////////////////////////////////////////////////////////
    // 	Application Interface
    /////////////////////////////////////////////////////////////////////////
    public interface ScreenSaverEventListener {
        /**
         * Called on the broadcast executor's thread when the screen turns on with no sleep
         * pending.
         */
        public void awake();

        /**
         * Called on the handler's thread once the sleep delay after a screen-off has passed
         * without a screen-on.
         */
        public void sleep();
    }

    /**
     * Implemented by the share object that getShareObject returns.
     */
    public interface IScreenSaverEventRegister {
        public void registerScreenSaverEventListener(final ScreenSaverEventListener a_EventListener);

        public void unregisterScreenSaverEventListener(final ScreenSaverEventListener a_EventListener);
    }


    /////////////////////////////////////////////////////////////////////////
    //ShareObject Management
    /////////////////////////////////////////////////////////////////////////
    /** ShareObject definition
     * 
     */
    private class ScreenSaverShareObject extends ShareObject implements IScreenSaverEventRegister {

        /**
         * @param a_strObjectName
         *            Name of the share object.
         * @param a_soHost
         *            Host (owner) of this share object.
         */
        public ScreenSaverShareObject(final String a_strObjectName,final Object a_soHost) {
            super(a_strObjectName,a_soHost);
        }

        @Override
        public void registerScreenSaverEventListener(final ScreenSaverEventListener a_EventListener) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK",TAG+ "registerEventListener");
            }
            // Registration only works after onCreate has created the list; a null listener is
            // rejected with a log entry and is not added.
            if (mScreenSaverEventListenerList != null) {
                if (a_EventListener != null) {
                    // The list accepts duplicates. A listener added twice gets every callback
                    // twice and needs two unregister calls.
                    if (!mScreenSaverEventListenerList.add(a_EventListener)) {
                        if (AppConfig.DEBUG) {
                            Log.e("PHONEBOOK",TAG+ "registerEventListener FAILED to add event listener");
                        }
                    }
                } else {
                    if (AppConfig.DEBUG) {
                        Log.e("PHONEBOOK",TAG+ "registerEventListener FAILED listener null");
                    }
                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG+ "setEventListener FAILED mBatteryEventListenerList null");
                }
            }
        }

        @Override
        public void unregisterScreenSaverEventListener(final ScreenSaverEventListener a_EventListener) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK",TAG+ "unregisterEventListener");
            }
            if (mScreenSaverEventListenerList != null) {
                if (a_EventListener != null) {
                    // Removes one occurrence of the listener; a listener that is not in the list
                    // only produces a log entry.
                    if (!mScreenSaverEventListenerList.remove(a_EventListener)) {
                        if (AppConfig.DEBUG) {
                            Log.e("PHONEBOOK",TAG+ "unregisterEventListener FAILED to remove event listener");
                        }
                    }
                } else {
                    // Passing null removes every registered listener at once.
                    mScreenSaverEventListenerList.clear();
                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK",TAG+ "unregisterEventListener FAILED mBatteryEventListenerList null");
                }
            }
        }
    }

}
