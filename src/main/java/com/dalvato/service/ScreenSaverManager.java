/*
 * Turns screen-off and screen-on broadcasts into sleep and awake callbacks with a grace period.
 * Screen off posts a delayed message; when it fires, the Handler calls sleep on every listener.
 * Screen on cancels that message if it is still pending, so a short screen-off produces no
 * callbacks at all; otherwise it calls awake. open and close register and unregister the receiver,
 * and close also clears the listener list.
 */
package com.dalvato.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScreenSaverManager extends BroadcastReceiver {
    private static final String TAG = "ScreenSaverManager - ";
    private Context mContext;
    protected List<ScreenSaverManager.ScreenSaverEventListener> mScreenSaverEventListenerList = null;
    /**
     * Created while the object is constructed, so it binds to the constructing thread's Looper and
     * sleep runs on that thread. dispatchMessage is overridden, so any message it dispatches calls
     * sleep regardless of its what value.
     */
    private Handler mHandler = new Handler() {
        public void dispatchMessage(Message msg) {
            if(ScreenSaverManager.this.mScreenSaverEventListenerList != null) {
                Iterator aRandomIterator = ScreenSaverManager.this.mScreenSaverEventListenerList.iterator();

                while(aRandomIterator.hasNext()) {
                    ScreenSaverManager.ScreenSaverEventListener oEventListener = (ScreenSaverManager.ScreenSaverEventListener)aRandomIterator.next();
                    oEventListener.sleep();
                }
            }

        }
    };

    public ScreenSaverManager(Context a_Context) {
        if(AppConfig.VERBOSE) {
            Log.d("PHONEBOOK", "ScreenSaverManager - constructor");
        }

        this.mContext = a_Context;
        // Replaces the null set at declaration; every add, remove and notify path also checks for
        // null.
        this.mScreenSaverEventListenerList = new ArrayList();
    }

    public void open() {
        if(AppConfig.DEBUG) {
            Log.v("PHONEBOOK", "ScreenSaverManager - open");
        }

        // Both actions are needed: SCREEN_OFF starts the countdown to sleep and SCREEN_ON cancels
        // it or triggers awake.
        IntentFilter mIntentFilterScreenSaver = new IntentFilter("android.intent.action.SCREEN_OFF");
        mIntentFilterScreenSaver.addAction("android.intent.action.SCREEN_ON");
        if(this.mContext != null) {
            this.mContext.registerReceiver(this, mIntentFilterScreenSaver);
        } else if(AppConfig.DEBUG) {
            Log.e("PHONEBOOK", "ScreenSaverManager - open mContext null");
        }

    }

    public void close() {
        if(AppConfig.DEBUG) {
            Log.v("PHONEBOOK", "ScreenSaverManager - close");
        }

        if(this.mContext != null) {
            this.mContext.unregisterReceiver(this);
        } else if(AppConfig.DEBUG) {
            Log.e("PHONEBOOK", "ScreenSaverManager - close mContext null");
        }

        // A null argument clears all listeners.
        this.unregisterEventListener((ScreenSaverManager.ScreenSaverEventListener)null);
    }

    public void onReceive(Context context, Intent a_Intent) {
        if(AppConfig.DEBUG) {
            Log.d("PHONEBOOK", "ScreenSaverManager - onReceive " + a_Intent.toString());
        }

        if(this.mScreenSaverEventListenerList != null) {
            if(a_Intent.getAction().equalsIgnoreCase("android.intent.action.SCREEN_OFF")) {
                // With a delay of zero or less no sleep message is posted, so sleep is never
                // called and every SCREEN_ON calls awake.
                if(AppConfig.SCREEN_SAVER_SHUTDOWN_DELAY > 0) {
                    if(AppConfig.VERBOSE) {
                        Log.d("PHONEBOOK", "ScreenSaverManager - onReceive ACTION_SCREEN_OFF postdelayMessage");
                    }

                    // Message 1 fires after the delay, given in seconds. Example: a delay of 30
                    // posts it 30000 ms after screen off.
                    this.mHandler.sendEmptyMessageDelayed(1, (long)(AppConfig.SCREEN_SAVER_SHUTDOWN_DELAY * 1000));
                }
            } else if(a_Intent.getAction().equalsIgnoreCase("android.intent.action.SCREEN_ON")) {
                // A pending message means the screen came back within the grace period, so it is
                // cancelled and awake is not sent. Example with a 30 s delay: off at 0 s and on at
                // 10 s gives no callbacks; off at 0 s and on at 40 s gives sleep at 30 s, then
                // awake at 40 s.
                if(this.mHandler.hasMessages(1)) {
                    if(AppConfig.VERBOSE) {
                        Log.d("PHONEBOOK", "ScreenSaverManager - onReceive ACTION_SCREEN_ON removePendingMessage");
                    }

                    this.mHandler.removeMessages(1);
                } else {
                    if(AppConfig.VERBOSE) {
                        Log.d("PHONEBOOK", "ScreenSaverManager - onReceive ACTION_SCREEN_ON parse listener");
                    }

                    if(this.mScreenSaverEventListenerList != null) {
                        Iterator aRandomIterator = this.mScreenSaverEventListenerList.iterator();

                        while(aRandomIterator.hasNext()) {
                            ScreenSaverManager.ScreenSaverEventListener oEventListener = (ScreenSaverManager.ScreenSaverEventListener)aRandomIterator.next();
                            if(AppConfig.VERBOSE) {
                                Log.d("PHONEBOOK", "ScreenSaverManager - onReceive ACTION_SCREEN_ON invoke awake");
                            }

                            oEventListener.awake();
                        }
                    }
                }
            }
        }

    }

    /**
     * A null listener is ignored, and a listener added twice receives each callback twice.
     */
    public void registerEventListener(ScreenSaverManager.ScreenSaverEventListener a_EventListener) {
        if(AppConfig.DEBUG) {
            Log.w("PHONEBOOK", "ScreenSaverManager - registerEventListener");
        }

        if(this.mScreenSaverEventListenerList != null) {
            if(a_EventListener != null) {
                if(!this.mScreenSaverEventListenerList.add(a_EventListener) && AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", "ScreenSaverManager - registerEventListener FAILED to add event listener");
                }
            } else if(AppConfig.DEBUG) {
                Log.e("PHONEBOOK", "ScreenSaverManager - registerEventListener FAILED listener null");
            }
        } else if(AppConfig.DEBUG) {
            Log.e("PHONEBOOK", "ScreenSaverManager - setEventListener FAILED mBatteryEventListenerList null");
        }

    }

    /**
     * A non-null listener removes its first occurrence only; null clears all listeners.
     */
    public void unregisterEventListener(ScreenSaverManager.ScreenSaverEventListener a_EventListener) {
        if(AppConfig.DEBUG) {
            Log.w("PHONEBOOK", "ScreenSaverManager - unregisterEventListener");
        }

        if(this.mScreenSaverEventListenerList != null) {
            if(a_EventListener != null) {
                if(!this.mScreenSaverEventListenerList.remove(a_EventListener) && AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", "ScreenSaverManager - unregisterEventListener FAILED to remove event listener");
                }
            } else {
                this.mScreenSaverEventListenerList.clear();
            }
        } else if(AppConfig.DEBUG) {
            Log.e("PHONEBOOK", "ScreenSaverManager - unregisterEventListener FAILED mBatteryEventListenerList null");
        }

    }

    /**
     * Calls are paired by the grace period: sleep after the screen has stayed off for the full
     * delay, and awake on the next screen-on after that.
     */
    public interface ScreenSaverEventListener {
        void awake();

        void sleep();
    }
}
