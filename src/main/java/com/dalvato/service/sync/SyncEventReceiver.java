package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.ArrayList;

/**
 * Class that notifies multiple UI listeners of the sync events
 */
public class SyncEventReceiver extends BroadcastReceiver
{

    /** Log TAG */
    private static final String TAG = "SyncEventReceiver - ";

    /**
     * Callbacks are made from a worker thread, so UI listeners must switch to the main thread
     * themselves.
     */
    public interface ISyncEventListener
    {
        public void onSyncStarted();

        public void onSyncEnded(Context a_Context, Intent a_Intent);
    }

    /** Context */
    private Context mContext;

    /** Array to store the observers */
    private ArrayList mSyncEventListeners;

    /**
     * Static so that every instance, and any listener added later, sees whether a sync is in
     * progress.
     */
    private static boolean msSyncStarted = false;

    /** Indicate if the observer is registered */
    private boolean mObserverRegistered = false;

    /** Intent Filter */
    private IntentFilter mIntentFilter;

    /**
     * Constructor
     * @param a_Context
     */
    public SyncEventReceiver(Context a_Context)
    {
        mContext = a_Context;
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("com.dalvato.sync.client.phonebook.syncstarted");
        mIntentFilter.addAction("com.dalvato.sync.client.phonebook.syncterminated");
        mSyncEventListeners = new ArrayList();
    }

    /*********** PUBLIC ACCESSOR ************/
    /**
     * Open the observer, it should be call after setting the listener
     */
    public void open()
    {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "open"); //$NON-NLS-1$
        if (mContext != null)
        {
            // Register the reception of intents
            mObserverRegistered = true;
            // Each open() must be matched by one close(); registering twice without closing leaves
            // an extra registration.
            mContext.registerReceiver(this, mIntentFilter);
        }
        else
            // Debug
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "open context is null"); //$NON-NLS-1$
    }

    /**
     * Close the observer
     */
    public void close()
    {
        // close() also removes every listener, so they must be registered again after the next
        // open().
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "close"); //$NON-NLS-1$
        // Unregistering only when registered avoids the IllegalArgumentException of a second
        // unregister.
        if (mContext != null && mObserverRegistered)
        {
            mContext.unregisterReceiver(this);
            mObserverRegistered = false;
        }
        else
            // Debug
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "close context is null"); //$NON-NLS-1$

        // RAZ the list
        unregisterSyncListener(null);
    }

    /**
     * Add a UI observer to this observer
     * @param a_UISyncEventObserver
     */
    public void registerSyncListener(ISyncEventListener a_UISyncEventObserver)
    {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "registerSyncObserver"); //$NON-NLS-1$
        if (a_UISyncEventObserver != null)
        {
            // Duplicate listeners are ignored, so each one is notified once per event.
            if (mSyncEventListeners.indexOf(a_UISyncEventObserver) == -1)
            {
                mSyncEventListeners.add(a_UISyncEventObserver);
            }
            // A listener added while a sync runs is told at once that it has started.
            if (msSyncStarted)
                a_UISyncEventObserver.onSyncStarted();
        }
        else if (AppConfig.DEBUG)
        {
            Log.e("PHONEBOOK", TAG + "registerSyncObserver a_UISyncEventObserver == null"); //$NON-NLS-1$
        }
    }

    /**
     * Remove a UI Observer
     * @param a_UISyncEventObserver
     */
    public void unregisterSyncListener(ISyncEventListener a_UISyncEventObserver)
    {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "unregisterSyncObserver"); //$NON-NLS-1$
        // Debug
        if (mSyncEventListeners != null)
        {
            // A null argument clears all listeners instead of removing one.
            if (a_UISyncEventObserver != null)
            {
                if (!mSyncEventListeners.remove(a_UISyncEventObserver))
                    if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG
                        + "unregisterEventListener FAILED to remove event listener"); //$NON-NLS-1$
            }
            // else remove all listeners
            else
                mSyncEventListeners.clear();
        }
        else if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG
            + "unregisterEventListener FAILED a_UISyncEventObserver null"); //$NON-NLS-1$
    }

    /*********** OVERRIDING METHODS *********/
    /**
     * Catch broadcast intent
     * @param a_Context
     * @param a_Intent
     */
    public void onReceive(final Context a_Context, final Intent a_Intent)
    {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onReceive"); //$NON-NLS-1$
        final Intent oIntent = a_Intent;
        final Context oContext = a_Context;
        // Listeners are copied here, on the receiving thread, so the worker never reads the live list.
        final Object[] oListeners = mSyncEventListeners.toArray();
        // The flag is set here in broadcast order, not on the unordered worker threads.
        if (oIntent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebook.syncstarted"))
            msSyncStarted = true;
        else if (oIntent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebook.syncterminated"))
            msSyncStarted = false;
        // Each broadcast is handled on its own new thread, so onReceive returns immediately.
        Thread t = new Thread()
        {
            public void run()
            {
                if (oIntent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebook.syncstarted"))
                {
                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG
                        + "onReceive Sync started"); //$NON-NLS-1$
                    // Notify all observers
                    for (int u = 0; u < oListeners.length; u++)
                    {
                        ISyncEventListener eventObserver = (ISyncEventListener)oListeners[u];
                        // Null entries are skipped rather than stopping the notification loop.
                        if (eventObserver != null)
                        {
                            eventObserver.onSyncStarted();
                        }
                    }
                }
                else
                    if (oIntent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebook.syncterminated"))
                    {
                        // Notify all observers
                        for (int u = 0; u < oListeners.length; u++)
                        {
                            ISyncEventListener eventObserver = (ISyncEventListener)oListeners[u];
                            if (eventObserver != null)
                                eventObserver.onSyncEnded(oContext, oIntent);
                        }
                    }
            }
        };
        t.start();
    }
}
