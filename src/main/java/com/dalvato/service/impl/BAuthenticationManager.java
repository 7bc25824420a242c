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

/**
 * Base class for the authentication manager. All authentication manager should inherit from this one.
 */
public abstract class BAuthenticationManager extends BAbstractServiceComponent {

    /**
     * Any broadcast with this action calls launchAction while the receiver is registered.
     */
    public static final String ACTION_AUTHENTICATION_FAILED = "com.dalvato.phonebook.authenticationfailed";

    private static final String TAG = "BAuthenticationManager - ";

    /**
     * Saved Context
     */
    protected Context mContext;

    /**
     * True if component already started
     */
    private boolean mbStarted = false;

    /**
     * True if broadcast are registered
     */
    private boolean mBroadcastRegistered;

    /**
     * A broadcast receiver for service events.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "onReceive");
            }

            String action = a_Intent.getAction();

            // The filter admits only this action, so the check holds for every delivery.
            if (action.equalsIgnoreCase(ACTION_AUTHENTICATION_FAILED)) {
            	launchAction();
            }
        }
    };

    /**
     * Do nothing
     */
    public void onUpgrade(int a_iOldVersion, int a_iNewVersion) {

    }

    /**
     * @see IDatabaseComponent interface
     */
    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }

    /**
     * @see BAbstractServiceComponent interface
     */
    @Override
    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {
        // The context saved here is what open() registers the receiver on, so onCreate must run
        // before onStart.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "OnCreate");
        }
	    // Save context
	    mContext = a_ServiceManager.getContext();
    }

    /**
     * @see IServiceComponent interface
     */
    public void onStart(Object a_BundleParams) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onStart");
        }
	    // Repeated starts do not register the receiver twice, because registerBroadcast checks its
	    // flag.
	    open();
    }

    /**
     * @see IServiceComponent interface
     */
    public boolean isStarted() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "isStarted mbStarted " + mbStarted);
        }

        return mbStarted;
    }

    /**
     * @see IServiceComponent interface
     */
    public void onDestroy() {
        // Unregisters before clearing the started flag; if onStart never ran, no receiver is
        // removed.
        unregisterBroadcast();
        close();
    }

    /**
     * @see IServiceComponent interface
     */
    public Object onBind(Object a_Intent) {
        return null;
    }

    /**
     * @see IServiceComponent interface
     */
    public ShareObject getShareObject() {
        return null;
    }

    /**
     * Register all broadcasts
     */
    private void registerBroadcast() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "registerBroadcast");
        }

        // The flag prevents a second registration of the same receiver.
        if (!mBroadcastRegistered) {
            IntentFilter filter = new IntentFilter(ACTION_AUTHENTICATION_FAILED);

            mContext.registerReceiver(mBroadcastReceiver, filter);
            mBroadcastRegistered = true;
        }
    }

    /**
     * Unregister previously registered broadcasts
     */
    private void unregisterBroadcast() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "unregisterBroadcast");
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the flag avoids that.
        if (mBroadcastRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastRegistered = false;
        }
    }


    /**
     * Mark the component as started and listen for authentication failures
     */
    protected void open() {
        mbStarted = true;
        // Register broadcast receivers
        registerBroadcast();
    }

    private void close() {
        // Does not unregister; only onDestroy does both.
        mbStarted = false;
    }
    
    /**
     * Callback called when an authentication failure is broadcast
     */
    public abstract void launchAction();
}
