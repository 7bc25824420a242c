/*
 * Debounces contact-database change notifications and, once they settle, either starts the
 * scheduled action or asks the subclass to prompt the user for a sync. A nested ContentObserver
 * forwards each change to launchWithDelay, which starts one background wait thread; later changes
 * add further waits, up to two pending five-second periods. When the wait ends, run compares the
 * sync manager's modification count with the subclass threshold and acts through the schedule
 * manager. Broadcasts, including those sent by the static helpers, register or suspend the content
 * observer at runtime. Three abstract methods let a subclass decide whether to observe, how to
 * prompt, and how many changes trigger action.
 */
package com.dalvato.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;

import java.util.List;
import java.util.Map;

public abstract class ContactObserver extends BroadcastReceiver implements Runnable, IServiceComponent {
    private IntentFilter mIntentFilter;
    protected Context mContext;
    private static final String TAG = "ContactObserver - ";
    private static final String ACTION_SET_OBSERVER = "com.dalvato.sync.client.phonebook.setObsever";
    private static final String ACTION_SUSPEND_OBSERVER = "com.dalvato.sync.client.phonebook.suspendObsever";
    private boolean mPromptAtChange;
    private boolean mObserverRegistered;
    private ContactObserver.ChangeContactObserver mChangeObserver;
    private BSyncManager.SyncShareObject mSyncManager;
    private BScheduleManager.ScheduleShareObject mScheduleManager;
    private static final int CHECK_INTERVAL = 5000;
    private boolean mCheckDelay;
    /**
     * Remaining five-second waits for the wait thread. It is volatile because run reads it outside
     * the lock in its loop condition, while increments and decrements happen under the lock.
     */
    private volatile int mCptSyncAuto;
    private Thread mCheckThread;

    /**
     * Broadcasts the action that onReceive maps to registerContentObserver, so every
     * ContactObserver registered in onCreate re-enables observation, still subject to
     * haveToObserverContactDB.
     */
    public static void setObserver(Context a_Context) {
        Intent oIntent = new Intent("com.dalvato.sync.client.phonebook.setObsever");
        a_Context.sendBroadcast(oIntent);
    }

    /**
     * Broadcasts the action that onReceive maps to unregistering the content observer and clearing
     * the sync prompt.
     */
    public static void unsetObserver(Context a_Context) {
        Intent oIntent = new Intent("com.dalvato.sync.client.phonebook.suspendObsever");
        a_Context.sendBroadcast(oIntent);
    }

    /**
     * Coalesces bursts of changes into one check. The first change sets the counter to 1 and
     * starts a thread; changes during the wait raise it to at most 2. Example: changes at 0 s and
     * 2 s give a counter of 2, so run sleeps until 5 s (counter 1) and 10 s (counter 0) and then
     * checks once. A change at 7 s would raise the counter from 1 back to 2 and add one more
     * period.
     */
    private synchronized void launchWithDelay() {
        if(this.mCheckDelay) {
            if(this.mCptSyncAuto < 2) {
                ++this.mCptSyncAuto;
                if(AppConfig.DEBUG) {
                    Log.v("PHONEBOOK", "ContactObserver - launchWithDelay, add a delay");
                }
            }
        } else {
            this.mCptSyncAuto = 1;
            this.mCheckDelay = true;
            this.mCheckThread = new Thread(this);
            this.mCheckThread.start();
        }

    }

    public void run() {
        if(AppConfig.DEBUG) {
            Log.v("PHONEBOOK", "ContactObserver - launchWithDelay.run, we wait for check, cptSyncAuto = " + this.mCptSyncAuto);
        }

        // Each pass sleeps one five-second period and consumes one count, so the wait lasts as
        // long as changes keep arriving, with at most two periods queued at any time. An interrupt
        // only shortens the current sleep.
        while(this.mCptSyncAuto > 0) {
            try {
                Thread.sleep(5000L);
            } catch (Exception e) {
                ;
            }

            synchronized(this) {
                --this.mCptSyncAuto;
            }
            if(AppConfig.DEBUG) {
                Log.v("PHONEBOOK", "ContactObserver - launchWithDelay.run, cptSyncAuto = " + this.mCptSyncAuto);
            }
        }

        // A threshold of zero or less does nothing. A threshold of 1 without prompting runs the
        // action directly, because any change already meets it; other cases compare against the
        // modification count.
        if(this.getChangesNumberBeforeAction() > 0) {
            if(this.getChangesNumberBeforeAction() == 1 && !this.mPromptAtChange) {
                SharedPreferences oSharedPref = this.mContext.getSharedPreferences("Settings", 0);
                if(this.mScheduleManager.getCanLaunchAction(this.mContext, oSharedPref)) {
                    this.mScheduleManager.runAction(this.mContext, oSharedPref);
                }
            } else {
                this.checkModificationNumber();
            }
        }

        // Clears the running state under the same lock that launchWithDelay uses. A change that
        // arrives after the loop ends but before this block raises the counter while mCheckDelay
        // is still true, so it is detected here and a new wait is started instead of being lost.
        synchronized(this) {
            this.mCheckDelay = false;
            this.mCheckThread = null;
            if(this.mCptSyncAuto > 0) {
                this.launchWithDelay();
            }
        }
    }

    /**
     * Acts only when the sync manager reports at least the threshold number of modifications. In
     * prompt mode it also unregisters the content observer, so no further checks run until a
     * setObsever broadcast or a schedule change registers it again.
     */
    private void checkModificationNumber() {
        int iDoSync = this.mSyncManager.getModificationNumber();
        if(AppConfig.DEBUG) {
            Log.v("PHONEBOOK", "ContactObserver - getModificationNumber - return " + iDoSync);
        }

        if(iDoSync >= this.getChangesNumberBeforeAction()) {
            if(this.mPromptAtChange) {
                if(AppConfig.VERBOSE) {
                    Log.v("PHONEBOOK", "ContactObserver - onReceive at least N changes");
                }

                this.setPromptUserForSync(true);
                this.unregisterContentObserver();
            } else {
                SharedPreferences oSharedPref = this.mContext.getSharedPreferences("Settings", 0);
                if(this.mScheduleManager.getCanLaunchAction(this.mContext, oSharedPref)) {
                    this.mScheduleManager.runAction(this.mContext, oSharedPref);
                }
            }
        }

    }

    /**
     * Context and both share objects must be set before the receiver and content observer are
     * registered, because a broadcast or change can call into run and checkModificationNumber
     * right away. A missing PromptAtChanges entry parses as false. The two share objects are
     * looked up by name and cast, so the map must hold those types under those keys.
     */
    public void onCreate(IServiceManager aServiceManager, Map<String, String> configParams, Map<String, ShareObject> shareObjects) {
        this.mContext = aServiceManager.getContext();
        if(configParams != null) {
            this.mPromptAtChange = Boolean.parseBoolean((String)configParams.get("PromptAtChanges"));
        }

        this.mSyncManager = (BSyncManager.SyncShareObject)shareObjects.get("SyncShareObject");
        this.mScheduleManager = (BScheduleManager.ScheduleShareObject)shareObjects.get("ScheduleShareObject");
        this.mIntentFilter = new IntentFilter("com.dalvato.app.service.phonebook.schedulemanager.setschedule");
        this.mIntentFilter.addAction("com.dalvato.sync.client.phonebook.setObsever");
        this.mIntentFilter.addAction("com.dalvato.sync.client.phonebook.suspendObsever");
        this.mContext.registerReceiver(this, this.mIntentFilter);
        this.registerContentObserver();
    }

    /**
     * Removes the content observer before removing the broadcast receiver.
     */
    public void onDestroy() {
        this.close();
        this.mContext.unregisterReceiver(this);
    }

    public ShareObject getShareObject() {
        return null;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The flag stops a second observer from being registered on top of the first. The subclass can
     * veto observation, in which case nothing is registered and the flag stays false.
     */
    private synchronized void registerContentObserver() {
        if(!this.mObserverRegistered && this.haveToObserverContactDB()) {
            this.mChangeObserver = new ContactObserver.ChangeContactObserver(this, this.mContext);
            this.mChangeObserver.register(this.mContext);
            this.mObserverRegistered = true;
        }

    }

    /**
     * Unregisters through the content resolver and clears both the reference and the flag, so a
     * later registerContentObserver creates a fresh observer.
     */
    private synchronized void unregisterContentObserver() {
        if(this.mObserverRegistered && this.mChangeObserver != null) {
            this.mContext.getContentResolver().unregisterContentObserver(this.mChangeObserver);
            this.mChangeObserver = null;
            this.mObserverRegistered = false;
        }

    }

    public void close() {
        this.unregisterContentObserver();
    }

    /**
     * The schedule action re-evaluates haveToObserverContactDB and registers or unregisters to
     * match. setObsever registers and suspendObsever unregisters. Action names are compared
     * without regard to case.
     */
    public void onReceive(Context a_Context, Intent a_Intent) {
        if(a_Intent.getAction().equalsIgnoreCase("com.dalvato.app.service.phonebook.schedulemanager.setschedule")) {
            if(this.haveToObserverContactDB()) {
                if(!this.mObserverRegistered) {
                    this.registerContentObserver();
                }
            } else {
                this.unregisterContentObserver();
            }
        } else if(a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebook.setObsever")) {
            this.registerContentObserver();
        } else if(a_Intent.getAction().equalsIgnoreCase("com.dalvato.sync.client.phonebook.suspendObsever")) {
            this.unregisterContentObserver();
            this.setPromptUserForSync(false);
        }

    }

    public void onContactContentChanged() {
        this.launchWithDelay();
    }

    protected abstract boolean haveToObserverContactDB();

    protected abstract void setPromptUserForSync(boolean a_Prompt);

    protected abstract int getChangesNumberBeforeAction();

    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }

    public boolean isStarted() {
        return true;
    }

    public void onStart(Bundle a_Parameters) {
    }

    /**
     * Watches the contact URI and its descendants and forwards every change to the owning
     * ContactObserver. The Handler is created on the constructing thread, so onChange runs on that
     * thread's Looper.
     */
    public static class ChangeContactObserver extends ContentObserver {
        private static final String TAG = "ChangeContactObserver - ";
        private final ContactObserver mObserver;
        private final Uri mContactUri;

        public ChangeContactObserver(ContactObserver a_Observer, Context a_Context) {
            super(new Handler());
            this.mObserver = a_Observer;
            // The URI comes from an empty contact access object, so it is the collection URI
            // rather than a single contact.
            this.mContactUri = ContactAccessFactory.createEmpty().getUri();
        }

        public boolean deliverSelfNotifications() {
            return false;
        }

        public void onChange(boolean selfChange) {
            if(AppConfig.DEBUG) {
                Log.v("PHONEBOOK", "ChangeContactObserver - onChange = " + selfChange);
            }

            this.mObserver.onContactContentChanged();
        }

        public void register(Context a_Context) {
            a_Context.getContentResolver().registerContentObserver(this.mContactUri, true, this);
        }
    }
}
