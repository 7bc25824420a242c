package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.event.BEventsManager;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.tools.PreferencesManager;

import java.util.Map;

/**
 * The events manager that launches the SMS sync when events are added
 * <p>It implements the INewEvent to be able to perform actions when an event
 * has been added</p>
 */
public class SyncEventsManager extends BEventsManager implements BEventsManager.INewEvent
{

    /** A unique id for the class */
    private static final String PREFS_NAME = SyncEventsManager.class.getName();

    /** Debug - Release */
    private static final String TAG = PREFS_NAME + " - ";
    
    /** the mode used for the 2way SMS synchronisation **/
    private boolean mSyncSmsMode2Way;

    /**
     * To update the activation after a schedule change
     */
    public static final String ACTION_SET_SCHEDULE = "com.dalvato.SyncEventsManager.phonebook.SyncEventsManager.setschedule"; //$NON-NLS-1$
    private IntentFilter mIntentFilter;

    private static final String ACTION_SET_OBSERVER = "com.dalvato.SyncEventsManager.phonebook.setSmsObsever"; //$NON-NLS-1$
    private static final String ACTION_SUSPEND_OBSERVER = "com.dalvato.SyncEventsManager.phonebook.suspendSmsObsever"; //$NON-NLS-1$
    private ActivationObserver mObserver;
    private boolean mActivated;

    /**
     *
     * @see com.dalvato.service.event.BEventsManager.INewEvent
     */
    public INewEvent getManageNewEvent()
    {
        return this;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dalvato.service.BAbstractServiceComponent#onCreate(IServiceManager,
     * ServiceParserConfig.TServiceParameters, Map)
     */
    @Override
    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ServiceParams, Map a_ShareObjects)
    {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreate"); //$NON-NLS-1$
        super.onCreate(a_ServiceManager, a_ServiceParams, a_ShareObjects);
        
        // Any value other than "true", ignoring case, selects the one-way branch in updateUI.
        mSyncSmsMode2Way = Boolean.parseBoolean(a_ServiceParams.get("SyncSmsMode2Way")); //$NON-NLS-1$

        // Evaluated once here. After that, only the ActivationObserver broadcasts change it.
        mActivated = haveToObserverEventDB();

        mObserver = new ActivationObserver();

        mIntentFilter = new IntentFilter(ACTION_SET_SCHEDULE);
        mIntentFilter.addAction(ACTION_SET_OBSERVER);
        mIntentFilter.addAction(ACTION_SUSPEND_OBSERVER);
        // Registered here and unregistered in onDestroy before the superclass is torn down.
        mContext.registerReceiver(mObserver, mIntentFilter);
    }

    /*
     * (non-Javadoc)
     * @see com.dalvato.service.BAbstractServiceComponent#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // Setting the field to null makes a second onDestroy skip the unregister, which would
        // throw.
        if (mObserver != null)
        {
            mContext.unregisterReceiver(mObserver);
            mObserver = null;
        }

        super.onDestroy();
    }

    /**
     * Return true if we have to observe the event DB
     * @return true if the event DB must be observed
     */
    protected boolean haveToObserverEventDB()
    {
        int lBackupMode = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "backupmode",
                1); //$NON-NLS-1$

        int lBackupDBsAtChanges = PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME,
                "dbsatchanges",
                -1); //$NON-NLS-1$

        // The default -1 equals 0xFFFFFFFF, so with no stored preference, mode 5 alone activates.
        // Otherwise bit 0x40 selects events. For example, 0x42 activates both this and the contact
        // observer, while 0x02 activates contacts only.
        if (lBackupMode == 5
                && (lBackupDBsAtChanges == 0xFFFFFFFF || ((lBackupDBsAtChanges & BConnectorFactory.SMS) > 0)))
            return true;
        return false;
    }

    /**
     * Register an observer on the Event modification
     */
    public static void setObserver(Context a_Context)
    {
        a_Context.sendBroadcast(new Intent(ACTION_SET_OBSERVER));
    }

    /**
     * UnRegister an observer on the event modification
     */
    public static void unsetObserver(Context a_Context)
    {
        a_Context.sendBroadcast(new Intent(ACTION_SUSPEND_OBSERVER));
    }

    public void manageIncomingProcess(ContactHandle a_ContactId, String a_NewMsisdn)
    {
    }

    /**
     * Launch the SMS sync if the observation is activated
     */
    public void updateUI()
    {
        // Nothing is sent unless the preferences allowed observation and no suspend broadcast has
        // come since.
        if (mActivated)
        {
            // Both branches sync database id 64 with synccmd 1 and synctype 2. The two-way branch
            // uses mode 200 with retryallowed false. The other uses mode 202 with resume, roaming
            // and stopifnochange false.
            if (mSyncSmsMode2Way) {
            	Intent lIntent = new Intent("com.dalvato.sync.client.phonebook.startsync");
                lIntent.putExtra("synccmd", SyncManager.SYNC_CMD_MULTI_DBS); //$NON-NLS-1$
                lIntent.putExtra("databases", new int[] {BConnectorFactory.SMS}); //$NON-NLS-1$ //$NON-NLS-2$
                lIntent.putExtra("syncmodes", new int[] {200}); //$NON-NLS-1$ //$NON-NLS-2$
                lIntent.putExtra("synctype", SyncManager.SYNC_TYPE_CLIENT_ALERT); //$NON-NLS-1$
                lIntent.putExtra("retryallowed", false); //$NON-NLS-1$
                mContext.sendBroadcast(lIntent);
            }
            else {
                Intent lIntent = new Intent("com.dalvato.sync.client.phonebook.startsync");
                lIntent.putExtra("synccmd", SyncManager.SYNC_CMD_MULTI_DBS); //$NON-NLS-1$
                lIntent.putExtra("databases", new int[] {BConnectorFactory.SMS}); //$NON-NLS-1$ //$NON-NLS-2$
                lIntent.putExtra("syncmodes", new int[] {202}); //$NON-NLS-1$ //$NON-NLS-2$
                lIntent.putExtra("resume", true); //$NON-NLS-1$ //$NON-NLS-2$
                // Roaming is read here straight from the "roaming" preference.
                lIntent.putExtra("roaming", PreferencesManager
                        .getBoolean(mContext, PreferencesManager.PREFS_NAME, "roaming", false)); //$NON-NLS-1$ //$NON-NLS-2$
                lIntent.putExtra("synctype", SyncManager.SYNC_TYPE_CLIENT_ALERT); //$NON-NLS-1$
                lIntent.putExtra("stopifnochange", false); //$NON-NLS-1$
                mContext.sendBroadcast(lIntent);
            }
        }
    }

    public void increaseNumberofConversation(ContactHandle aContactId)
    {
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dalvato.service.event.BEventsManager.INewEvent#onImportInbox(int)
     */
    public void onImportInbox(int a_Progression)
    {
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dalvato.service.event.BEventsManager.INewEvent#onImportSent(int)
     */
    public void onImportSent(int a_Progression)
    {
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dalvato.service.event.BEventsManager.INewEvent#onImportStart(int)
     */
    public void onImportStart(int a_Progression)
    {
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dalvato.service.event.BEventsManager.INewEvent#onImportStep()
     */
    public void onImportStep()
    {
    }

    /*
     * (non-Javadoc)
     * @see
     * com.dalvato.service.event.BEventsManager.INewEvent#onProgress(int)
     */
    public void onProgress(int a_Progression)
    {
    }

    /**
     * The preference name is this class's fully qualified name.
     */
    public String getPreferredName(){
        return PREFS_NAME;
    }

    ////////////////////////////////////////////////////////////////////
    // inner class ActivationObserver
    ////////////////////////////////////////////////////////////////////
    public class ActivationObserver extends BroadcastReceiver
    {

        /**
         * Runs on the main thread. SET_SCHEDULE and SET_OBSERVER both re-read the preferences,
         * while SUSPEND forces deactivation until one of them arrives.
         */
        public void onReceive(Context a_Context, Intent a_Intent)
        {

            if (AppConfig.DEBUG)
                Log.v("PHONEBOOK", TAG + "ActivationObserver::onReceive "
                        + a_Intent.getAction());

            if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_SCHEDULE))
                mActivated = haveToObserverEventDB();
            else
                if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_OBSERVER))
                {
                    mActivated = haveToObserverEventDB();
                }
                else
                    if (a_Intent.getAction().equalsIgnoreCase(ACTION_SUSPEND_OBSERVER))
                    {
                        mActivated = false;
                    }

        }
    }//end ActivationObserver
}
