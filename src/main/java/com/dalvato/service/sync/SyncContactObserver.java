package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebook2.R;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BScheduleManager;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.tools.PreferencesManager;

import java.util.List;
import java.util.Map;

/**
 * The service used to observe the Contact modification, and launch the sync
 * process.
 */
public class SyncContactObserver extends BAbstractServiceComponent implements Runnable
{
    /** Debug - Release */
    private static final String TAG = "SyncContactObserver - ";

    private static final String ACTION_SET_OBSERVER = "com.dalvato.contact.phonebook.setContactObserver"; //$NON-NLS-1$

    private static final String ACTION_SUSPEND_OBSERVER = "com.dalvato.contact.phonebook.suspendContactObserver"; //$NON-NLS-1$

    public static final String ACTION_SET_SCHEDULE = "com.dalvato.contact.phonebook.setschedule"; //$NON-NLS-1$

    /** delay after a change to observe another change **/
    private static final int CHECK_INTERVAL = 5000;

    /** The Application context */
    protected Context mContext;

    /** True if a prompt will be displayed to the user */
    private boolean mPromptAtChange;

    /** Change Observer */
    private ChangeContactObserver mChangeObserver;

    /** True when an event is observed and is waiting to check another change */
    private boolean mCheckDelay;

    /** The thread being executed */
    private Thread mCheckThread;

    /** number of delay periods left to wait before the check */
    private volatile int mCptSyncAuto;

    /** True if the observer is registered **/
    private boolean mObserverRegistered;

    /** the share object of the sync manager */
    private SyncManager.SyncShareObject mSyncManager;

    /** True if the broadcast receiver is registered */
    private boolean mRegistered;

    /** IntentFilter on different actions */
    private IntentFilter mIntentFilter;

    /** To manage the schedule periods */
    private BScheduleManager.ScheduleShareObject mScheduleManager;

    /**
     * Runs on the main thread. Register and unregister check their own conditions, so SET_OBSERVER
     * may still register nothing if preferences or the native sync adapter rule it out.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent)
        {

            if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_SCHEDULE))
            {
                if (haveToObserverContactDB())
                {
                    if (!mObserverRegistered) registerContentObserver();
                }
                else
                    unregisterContentObserver();
            }
            else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_OBSERVER))
            {
                // re-registering to this observer
                registerContentObserver();
            }
            else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SUSPEND_OBSERVER))
            {
                unregisterContentObserver();
                // The popup flag is cleared when observation is suspended, so no prompt stays
                // pending.
                setPromptUserForSync(false);
            }
        }
    };

    /**
     * To know the prompt receiver mode
     * @return the number of changes before the action
     */
    protected int getChangesNumberBeforeAction()
    {
        // A value of 0 or less means nothing is done when the delay ends. A value of 1 without
        // prompting launches directly. Anything else is compared with the modification count.
        return AppConfig.AFTER_N_CHANGES;
    }

    /**
     * To set the prompt to the user into the shared prefs
     * @param a_Prompt true if it is a prompt
     */
    protected void setPromptUserForSync(boolean a_Prompt)
    {
        PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "popupAfterNChanges", a_Prompt);
    }

    /**
     * Return true if we have to observe the contact DB
     * @return true if the contact DB must be observed
     */
    protected boolean haveToObserverContactDB()
    {
        // The default mode 1 means contacts are not observed until the backup mode preference is
        // set to 5.
        int lBackupMode = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "backupmode",
                1);

        int lBackupDBsAtChanges = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME,
                "dbsatchanges", 0xFFFFFFFF);
        // 0xFFFFFFFF is the default, meaning no preference was stored. Otherwise bit 2 selects
        // contacts. For example, 6 & 2 = 2 gives true, while 4 & 2 = 0 gives false.
        if (lBackupMode == 5
                && (lBackupDBsAtChanges == 0xFFFFFFFF
                || ((lBackupDBsAtChanges & BConnectorFactory.CONTACT) > 0)))
            return true;
        return false;
    }

    /**
     * Launch the sync action
     * @param a_Context
     */
    protected void launchAction(Context a_Context)
    {
        int[] lDBs = new int[1];
        int[] lSyncModes = new int[1];

        String[] lDBStrings = mContext.getResources().getStringArray(R.array.databasesForContactAutoSync);
        int[] lSyncModeStrings = mContext.getResources().getIntArray(R.array.databasesContactAutoSyncSyncModes);

        // Database names come from resources and are turned into ids. The sync modes are used as
        // they are, in the same order.
        if (lDBStrings.length > 0 && lSyncModeStrings.length > 0)
        {
            lDBs = new int[lDBStrings.length];
            lSyncModes = lSyncModeStrings;

            for (int i = 0; i < lDBStrings.length; i++)
                lDBs[i] = BConnectorFactory.getDataBaseId(lDBStrings[i]);
        }
        else
        {
            // Fallback with a single database, id 2. It uses the backup product sync type, or 200
            // otherwise.
            lSyncModes[0] =
                AppConfig.BACKUP_PRODUCT ? AppConfig.BACKUP_SYNC_TYPE : 200;
            lDBs[0] = BConnectorFactory.CONTACT;
        }

        Intent lIntent = new Intent("com.dalvato.sync.client.phonebook.startsync");
        lIntent.putExtra("synccmd", SyncManager.SYNC_CMD_MULTI_DBS);
        lIntent.putExtra("databases", lDBs);
        lIntent.putExtra("syncmodes", lSyncModes);
        lIntent.putExtra("resume", true);
        lIntent.putExtra("roaming", SyncManager.syncWhileRoaming(mContext));
        lIntent.putExtra("synctype", SyncManager.SYNC_TYPE_CLIENT_ALERT);
        lIntent.putExtra("stopifnochange", true);
        lIntent.putExtra("retrysync", false);
        mContext.sendBroadcast(lIntent);
    }


    /**
     * Set the contact content observer
     * @param a_Context the context from which the broadcast is sent
     */
    public static void setObserver(Context a_Context)
    {
        a_Context.sendBroadcast(new Intent(ACTION_SET_OBSERVER));
    }

    /**
     * Unset the contact content observer
     * @param a_Context the context from which the broadcast is sent
     */
    public static void unsetObserver(Context a_Context)
    {
        a_Context.sendBroadcast(new Intent(ACTION_SUSPEND_OBSERVER));
    }

    /**
     * To launch backup with a delay, during the delay, we observe another
     * change
     */
    private synchronized void launchWithDelay()
    {
        // A change during a pending wait extends it. The counter never goes above 2, so a burst of
        // changes inside one period adds at most one extra 5 s period.
        if (mCheckDelay)
        {
            // we are already delaying a wait with another change
            if (mCptSyncAuto < 2) // can't wait for ever !
            {
                ++mCptSyncAuto;
                if (AppConfig.DEBUG)
                    Log.v("PHONEBOOK", TAG + "launchWithDelay, add a delay");
            }
        }
        else
        {
            // Initiate a thread to delay the modification to be taken into
            // account
            mCptSyncAuto = 1;
            // Set before the thread starts, so changes arriving from now on only extend the wait
            // and never start a second thread.
            mCheckDelay = true;
            mCheckThread = new Thread(this);
            mCheckThread.start();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run()
    {

        if (AppConfig.DEBUG)
            Log.v("PHONEBOOK", TAG + "launchWithDelay.run, we wait for check, cptSyncAuto = "
                    + mCptSyncAuto);
        // wait for a new change
        while (mCptSyncAuto > 0)
        {
            try
            {
                // An interrupted sleep still counts as one finished period.
                Thread.sleep(CHECK_INTERVAL);
            }
            catch (Exception e)
            {
            }
            synchronized (this)
            {
                --mCptSyncAuto;
            }
            if (AppConfig.DEBUG)
                Log.v("PHONEBOOK", TAG + "launchWithDelay.run, cptSyncAuto = "
                        + mCptSyncAuto);
        }
        if (getChangesNumberBeforeAction() > 0)
        {
            if (getChangesNumberBeforeAction() == 1 && !mPromptAtChange)
            {
                // Even after the delay, the schedule manager decides whether a sync may start now.
                if (mScheduleManager.getCanLaunchAction(mContext))
                    launchAction(mContext);
            }
            else
                // we want to have the number of changes
                checkModificationNumber();
        }
        // Reset only after the check, so the next change starts a fresh waiting thread. A change
        // that came during the check starts it here.
        synchronized (this)
        {
            mCheckDelay = false;
            mCheckThread = null;
            if (mCptSyncAuto > 0)
                launchWithDelay();
        }
    }

    /**
     * Check the number of changes into the DB
     */
    private void checkModificationNumber()
    {
        int lNumberOfModif = mSyncManager != null ? mSyncManager.getModificationNumber() : 0;
        if (AppConfig.DEBUG)
            Log.v("PHONEBOOK", TAG + "getModificationNumber - return " + lNumberOfModif);
        if (lNumberOfModif >= getChangesNumberBeforeAction())
        {
            if (mPromptAtChange)
            {
                if (AppConfig.VERBOSE)
                    Log.v("PHONEBOOK", TAG + "onReceive at least N changes");
                // In prompt mode the flag is stored for the UI and observation stops. It resumes
                // only through SET_OBSERVER or SET_SCHEDULE.
                setPromptUserForSync(true);
                unregisterContentObserver();
            }
            else
            {
                if (mScheduleManager.getCanLaunchAction(mContext))
                    launchAction(mContext);
            }
        }
    }


    /*
     * (non-Javadoc)
     * @see
     * com.dalvato.service.BAbstractServiceComponent#onCreate(com.dalvato
     * .service.IServiceManager,
     * com.dalvato.service.ServiceParserConfig.TServiceParameters,
     * java.util.Map)
     */
    @Override
    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ServiceConfig,
            Map a_ShareObjects)
    {
        // retrieve the parameters for this service from the service
        // configuration file
        mContext = a_ServiceManager.getContext();
        // Without a service config, mPromptAtChange stays false and changes launch the sync
        // directly.
        if (a_ServiceConfig != null)
            mPromptAtChange = Boolean.parseBoolean(a_ServiceConfig.get("PromptAtChanges"));

        // mSyncManager may be null. Register and unregister treat that as "no native sync
        // adapter".
        mSyncManager = (SyncManager.SyncShareObject)a_ShareObjects.get("SyncShareObject");
        mScheduleManager =
            (BScheduleManager.ScheduleShareObject)a_ShareObjects.get("ScheduleShareObject");

        mIntentFilter = new IntentFilter(ACTION_SET_SCHEDULE);
        mIntentFilter.addAction(ACTION_SET_OBSERVER);
        mIntentFilter.addAction(ACTION_SUSPEND_OBSERVER);
        // The receiver is registered before the observer, so later schedule and observer
        // broadcasts can re-arm it.
        mContext.registerReceiver(mBroadcastReceiver, mIntentFilter);
        mRegistered = true;

        registerContentObserver();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dalvato.service.BAbstractServiceComponent#onUpgrade(int, int)
     */
    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion)
    {
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.service.BAbstractServiceComponent#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        close();
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dalvato.service.BAbstractServiceComponent#getShareObject()
     */
    @Override
    public ShareObject getShareObject()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dalvato.service.BAbstractServiceComponent#onBind(java.lang.Object)
     */
    @Override
    public Object onBind(Object a_Object)
    {
        return null;
    }

    /**
     * To register an observer on the contact modification
     */
    private synchronized void registerContentObserver()
    {
        // Repeated calls do nothing, so at most one observer is ever registered.
        if (!mObserverRegistered)
        {
            // With the native sync adapter, contacts are never observed from here.
            if (mSyncManager == null || !mSyncManager.isNatifSyncAdapter())
            {
                if (haveToObserverContactDB())
                {
                    mChangeObserver = new ChangeContactObserver(this, mContext);
                    // Register to be notified of change to the Contact table
                    mChangeObserver.register(mContext);
                    mObserverRegistered = true;
                }
            }
            else
            {
                // the native sync adapter is used so no need to observe for a
                // backup in case of contact changes
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG
                            + "registerContentObserver no sens to do that for sync adadter");
            }
        }
    }

    /**
     * To unregister an observer on the contact modification
     */
    private synchronized void unregisterContentObserver()
    {
        // Mirrors registerContentObserver: with the native sync adapter nothing was registered, so
        // there is nothing to remove.
        if (mSyncManager != null && mSyncManager.isNatifSyncAdapter())
        {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG
                        + "unregisterContentObserver no sens to do that for sync adadter");
        }
        else
        {

            if (mObserverRegistered)
            {
                if (mChangeObserver != null)
                {
                    mContext.getContentResolver().unregisterContentObserver(mChangeObserver);
                    mChangeObserver = null;
                    mObserverRegistered = false;
                }
            }
        }
    }

    /**
     * Unregister the content observer and the broadcast receiver
     */
    public void close()
    {
        unregisterContentObserver();
        if (mRegistered)
        {
            // The flag keeps a second close() from unregistering again, which would throw
            // IllegalArgumentException.
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }
    }

    /**
     * called when contact content has changed
     */
    public void onContactContentChanged()
    {
        // We delay the launch so that further changes are taken into account
        // together.
        launchWithDelay();
    }


    /*
     * (non-Javadoc)
     * @see
     * com.dalvato.service.IServiceComponent#getDatabaseComponents()
     */
    public List<IDatabaseComponent> getDatabaseComponents()
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dalvato.service.BAbstractServiceComponent#isStarted()
     */
    @Override
    public boolean isStarted()
    {
        return true;
    }

    public void onStart(Object object)
    {
    }

    /*
     * ////////////////////////// ChangeContactObserver //////////////////////////
     */
    /**
     * the class use to observer the contact modification
     */
    public static class ChangeContactObserver extends ContentObserver
    {
        /** DEBUG */
        private static final String TAG = "ChangeContactObserver - ";

        /** Our Observer */
        private final SyncContactObserver mObserver;

        /** Uri of the table to observe */
        private final Uri mContactUri;

        /**
         * Constructor with a field to the caller component
         * @param a_Observer the component notified of the changes
         */
        public ChangeContactObserver(SyncContactObserver a_Observer, android.content.Context a_Context)
        {
            // The Handler binds to the Looper of the constructing thread, and onChange is
            // delivered on that thread.
            super(new Handler());
            mObserver = a_Observer;
            mContactUri = ContactAccessFactory.createEmpty().getUri();
        }

        /*
         * (non-Javadoc)
         * @see android.database.ContentObserver#deliverSelfNotifications()
         */
        @Override
        public boolean deliverSelfNotifications()
        {
            // Notifications caused by this observer's own changes are not delivered.
            return false;
        }

        /*
         * (non-Javadoc)
         * @see android.database.ContentObserver#onChange(boolean)
         */
        @Override
        public void onChange(boolean selfChange)
        {
            if (AppConfig.DEBUG)
                Log.v("PHONEBOOK", TAG + "onChange = " + selfChange);
            mObserver.onContactContentChanged();

        }

        /**
         * Register the observer
         */
        public void register(Context a_Context)
        {
            // The true argument also reports changes to any URI below mContactUri.
            a_Context.getContentResolver().registerContentObserver(mContactUri, true, this);
        }

    }
}
