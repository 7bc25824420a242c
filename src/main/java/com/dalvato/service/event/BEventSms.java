/*
 * Imports SMS from the system inbox and sent folders into the event store as TEvent rows, matching
 * each number to a contact. open(settings) reads the two last-refresh dates, imports newer inbox
 * and then sent messages, advances the dates and, when built with an observer, registers it on
 * SmsTools.SMS_URI. open(long, boolean) imports relative to a given date without touching the
 * stored dates. The observer merges bursts of change notifications on a worker thread, then reruns
 * the date-based import and saves the dates.
 */
package com.dalvato.service.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.tools.SmsTools;

////////////////////////////////////////////////////////////////////////////////
/**
 * BEventSms class to manage SMS events.<br>
 * Step : <br>
 * - create the object<br>
 * - call open(settings) -> cela chargera les derniers SMS
 */
public class BEventSms
{
    private static final String TAG = "BEventSms - ";
    // delay before refreshing after a change notification
    private static final long REFRESH_DELAY_AFTER_NOTIFICATION = 5000;

    // sms
    protected long 		mLastInboxRefreshDate;
    protected long 		mLastSentRefreshDate;

    // constant
    public static final String SETTINGS_INBOX_LAST_REFRESH = "LastInboxRefreshDate";   // ind on msec
    public static final String SETTINGS_SENT_LAST_REFRESH = "LastSentRefreshDate";     // ind on msec


    // context
    protected Context mContext;
    /**
     * Receives progress, conversation and UI callbacks. It is null after the one-argument
     * constructor, in which case every callback is skipped and saveSettings() only logs.
     */
    protected BEventsManager.INewEvent 	mIManager;


    // indique si on verifie que les numéros de telephones sont bien indexé ou pas
    private boolean				mNormalizedMsisdnOnly;

    // event
    private ChangeObserver 		mSmsObserver;
    /**
     * When true, open triggers updateUI once, but only if it imported at least one message.
     */
    private boolean             mSyncAfterImport;
    /**
     * Guards close so that unregisterContentObserver is called only after open(SharedPreferences)
     * has registered the observer.
     */
    private boolean             mSmsObserverRegistered = false;

    /**
     * Resolves each imported row's number to a contact handle. The refresh loops read the returned
     * handle's fields directly.
     */
    private ContactAccess mContactAccess;

    ////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTEUR

    /**
     * Constructor
     */
    public BEventSms(Context a_Context)
    {
        // Minimal construction: there is no manager, no observer and mSyncAfterImport is false, so
        // open only imports and advances the dates.
        mContext = a_Context;
        mContactAccess = ContactAccessFactory.create(a_Context);
    }

    /**
     * Constructor
     */
    public BEventSms(Context a_Context, BEventsManager.INewEvent a_Manager, boolean a_bObserver, boolean bNormalizedMsisdnOnly, boolean a_SyncAfterImport)
    {
        mContext = a_Context;
        mIManager = a_Manager;

        mNormalizedMsisdnOnly = bNormalizedMsisdnOnly;

        mSyncAfterImport = a_SyncAfterImport;


        // The observer is only created here. It is registered later, in open(SharedPreferences).
        if( a_bObserver )
        {
             mSmsObserver = new ChangeObserver();
        }

        mContactAccess = ContactAccessFactory.create(a_Context);
    }


    ////////////////////////////////////////////////////////////////////////////
    // MECANIQUE GENERALE

    /**
     * Open the manager
     */
    public void open(SharedPreferences a_Settings)
    {
        int 				dbCount = 0;

        // récupère la dernière date de refresh des sms
        mLastInboxRefreshDate = a_Settings.getLong(SETTINGS_INBOX_LAST_REFRESH, 0);
        mLastSentRefreshDate  = a_Settings.getLong(SETTINGS_SENT_LAST_REFRESH, 0);

        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "open, " + mLastInboxRefreshDate + "/" + mLastSentRefreshDate);

        // Inbox is imported before sent, with onImportStep marking the boundary. The counts are
        // summed only to decide whether to trigger updateUI.
        dbCount += refreshInboxSms(mContext);
        if( mIManager != null )
            mIManager.onImportStep();
        dbCount += refreshSentSms(mContext);

        if( mSmsObserver != null )
        {
            // Registered after both imports, so its refreshes continue from the dates just
            // advanced. The true flag also delivers changes on descendant URIs.
            mContext.getContentResolver().registerContentObserver(SmsTools.SMS_URI, true, mSmsObserver);
            mSmsObserverRegistered = true;
        }

        // Example: 3 inbox rows and 0 sent rows give dbCount 3, so with sync enabled and a manager
        // present updateUI runs once. If nothing was imported, it does not run.
        if( mSyncAfterImport && dbCount > 0 && mIManager != null )
        {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "import finished, launching sync if enabled");
            mIManager.updateUI(); // launch the sync
        }
    }

    /**
     * Imports relative to an explicit date, passing a_Older through to SmsTools. It never
     * registers the observer, and it leaves the stored dates unchanged unless a_StartDate is -1,
     * which the refresh methods treat as date-based mode.
     */
    public void open(long a_StartDate, boolean a_Older)
    {
        int 				dbCount = 0;


        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "open, a_StartDate " + a_StartDate +" a_Older "+ a_Older);

        dbCount += refreshInboxSms(mContext, a_StartDate, a_Older);
        if( mIManager != null )
            mIManager.onImportStep();
        dbCount += refreshSentSms(mContext, a_StartDate, a_Older);

        if( mSyncAfterImport && dbCount > 0 && mIManager != null )
        {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "import finished, launching sync if enabled");
            mIManager.updateUI(); // launch the sync
        }
    }

    /**
     * Close the manager, release observer
     */
    public void close()
    {
        // Unregisters only if open registered the observer, then drops it. A second close, or a
        // later open, no longer touches an observer.
        if( mSmsObserver != null )
        {
            if( mSmsObserverRegistered )
            {
                mContext.getContentResolver().unregisterContentObserver(mSmsObserver);
                mSmsObserverRegistered = false;
            }
            mSmsObserver = null;
        }
    }


    /**
     * Save last date settings
     */
    public void saveSettings()
    {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "saveSettings");
        if( mIManager != null )
        {
            // Mode 0 is Context.MODE_PRIVATE. The file name comes from the manager, the same file
            // BEventsManager reads in open. commit writes synchronously.
            SharedPreferences 	settings = mContext.getSharedPreferences(mIManager.getPreferredName(), 0);
            SharedPreferences.Editor 		settingsEditor = settings.edit();

            saveSettings(settingsEditor);

            // Commit the edits!
            settingsEditor.commit();
        }
		else
		if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "saveSettings getManageNewEvent NULL");
    }

    /**
     * Save last date settings
     */
    public void saveSettings(SharedPreferences.Editor a_Editor)
    {
        // Only puts the values; the caller owns the editor and must commit it.
        a_Editor.putLong(SETTINGS_INBOX_LAST_REFRESH, mLastInboxRefreshDate);
        a_Editor.putLong(SETTINGS_SENT_LAST_REFRESH, mLastSentRefreshDate);
    }
    ////////////////////////////////////////////////////////////////////////////
    // SMS manager

    /**
     * Refresh the sent sms since the last refresh date
     */
    private int refreshSentSms(Context a_Context)
    {
        // -1 is the sentinel that selects the stored mLastSentRefreshDate and lets that date
        // advance afterwards.
        return(refreshSentSms(a_Context, -1, false));
    }

    private int refreshSentSms(Context a_Context, long a_StartDate, boolean a_Older)
    {
        ContactHandle 	oContactHandle;
        TEvent 			oEvent;
        Cursor 			oCursor;
        int 			iCount;
        String 			strPhoneNumber;
        // Initialised to now. When the cursor has no rows, the update after the loop therefore
        // still moves mLastSentRefreshDate up to the current time.
        long			lDate = System.currentTimeMillis();

        boolean         bNotify;

        iCount = 0;
        bNotify = false;
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshSentSms");
        if( a_StartDate == -1 )
            oCursor = SmsTools.searchSentByDate(a_Context, mLastSentRefreshDate);
        else
            oCursor = SmsTools.searchSentByDate(a_Context, a_StartDate, a_Older);
        // A null cursor imports nothing and leaves the stored date as it was.
        if( oCursor == null)
        {
            iCount = 0;
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshSentSms cursor is null");
        }
        else
        {
            // Reports the row count up front, before one onProgress(1) call per row.
            if( mIManager != null )
                mIManager.onImportSent(oCursor.getCount());
            while( oCursor.moveToNext() )
            {
                // Column 2 is read as the phone number and column 3 as the message time. The date
                // kept after the loop is that of the final row read, so the new refresh date
                // follows the cursor's order.
                strPhoneNumber = oCursor.getString(2);
                lDate = oCursor.getLong(3);
                oContactHandle = mContactAccess.getContactHandleWithPhoneNumber(strPhoneNumber);

                oEvent = new TEvent();
                oEvent.Type = 101;
                oEvent.Read = 0;
                oEvent.Status = 2;
                oEvent.Priority = 3;
                oEvent.ContactId = oContactHandle.ContactId;
                oEvent.RawContactId = oContactHandle.RawContactId;
                oEvent.ContactLookupKey = oContactHandle.LookupKey;
                oEvent.Msisdn = strPhoneNumber;
                oEvent.Begin = lDate;
                oEvent.Data = oCursor.getString(6);				// message content


                oEvent.Modified = lDate;
                oEvent.Created = lDate;

                // Built from the resolved contact id and the raw number, the same pair that
                // BEventsManager.newEvent uses.
                oEvent.sMergeId = TEvent.createMergeId(oContactHandle.ContactId, strPhoneNumber);

                // notification only for the last event
                if( oCursor.isLast() )
                {
                    bNotify = true;
                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshSentSms set the notification");
                }

                // bNotify becomes true only on the final row. Of N inserts, only the last asks for
                // a notification; a single-row cursor notifies on its one insert.
                oEvent.insertInDatabase(mContext, bNotify);
                iCount++;

                if( mIManager != null )
				{
					mIManager.onProgress(1);

                    // Rows whose number matched no contact (id 0 or less) still report progress
                    // but do not count toward a conversation.
                    if( oContactHandle.ContactId > 0)
                        mIManager.increaseNumberofConversation(oContactHandle);
                }
            }

            oCursor.close();
            // Explicit-date imports leave the stored date alone. The date-based import only moves
            // it forward.
            if( a_StartDate == -1 )
            {
                if( lDate > mLastSentRefreshDate)
                {
                    mLastSentRefreshDate = lDate;
                }
            }
        }



        return( iCount );
    }

    /**
     * Refresh the received sms since the last refresh date
     */
    private int refreshInboxSms(Context a_Context)
    {
        return(refreshInboxSms(a_Context, -1, false));
    }

    /**
     * Same flow as refreshSentSms, but for the inbox. Read state comes from column 4, the status
     * value differs, and the provider row id is kept in ExId.
     */
    private int refreshInboxSms(Context a_Context, long a_StartDate, boolean a_Older)
    {
        ContactHandle 	oContactHandle;
        TEvent 			oEvent;
        Cursor 			oCursor;
        int 			iCount, iRead;
        String 			strPhoneNumber;
        long			lDate = System.currentTimeMillis();
        boolean         bNotify;

        iCount = 0;
        bNotify = false;
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshInboxSms");
        if( a_StartDate == -1 )
            oCursor = SmsTools.searchInboxByDate(a_Context, mLastInboxRefreshDate);
        else
            oCursor = SmsTools.searchInboxByDate(a_Context, a_StartDate, a_Older);
        if( oCursor == null)
        {
            iCount = 0;
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshInboxSms cursor is null");
        }
        else
        {
            if( mIManager != null )
                mIManager.onImportInbox(oCursor.getCount());
            while( oCursor.moveToNext() )
            {
                strPhoneNumber = oCursor.getString(2);
                lDate = oCursor.getLong(3);
                oContactHandle = mContactAccess.getContactHandleWithPhoneNumber(strPhoneNumber);

                oEvent = new TEvent();
                oEvent.Type = 101;
                iRead = oCursor.getInt(4);
                // A positive value in column 4 stores 0; zero stores 1.
                oEvent.Read = iRead > 0 ? 0 : 1;
                oEvent.Status = 1;
                oEvent.Priority = 3;
                oEvent.ContactId = oContactHandle.ContactId;
                oEvent.RawContactId = oContactHandle.RawContactId;
                oEvent.ContactLookupKey = oContactHandle.LookupKey;
                oEvent.Msisdn = strPhoneNumber;
                oEvent.Begin = lDate;
                oEvent.Data = oCursor.getString(6);				// message content


                oEvent.Modified = lDate;
                oEvent.Created = lDate;

                oEvent.sMergeId = TEvent.createMergeId(oContactHandle.ContactId, strPhoneNumber);
                // Column 0 is kept as ExId only for inbox rows; sent rows leave it unset.
                oEvent.ExId = oCursor.getLong(0);

                // notification only for the last event
                if( oCursor.isLast() )
                {
                    bNotify = true;
                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshInboxSms set the notification");
                }

                oEvent.insertInDatabase(mContext, bNotify);
                iCount++;

                if( mIManager != null )
                {
                    mIManager.onProgress(1);

                    if( oContactHandle.ContactId > 0)
                        mIManager.increaseNumberofConversation(oContactHandle);
                }
            }

            oCursor.close();
            if( a_StartDate == -1 )
            {
                if( lDate > mLastInboxRefreshDate)
                {
                    mLastInboxRefreshDate = lDate;
                }
            }
        }



        return( iCount );
    }

    /**
     * permet de spécifier la dernière date de refresh.
     *
     * @param a_RefreshDate
     */
    public void setLastSentRefreshDate(long a_RefreshDate)
    {
        // Moves the sent date forward only. A date at or before the current one is ignored and
        // nothing is written. The write goes through saveSettings(), so it persists only when a
        // manager is present.
        if( a_RefreshDate > mLastSentRefreshDate )
        {
            mLastSentRefreshDate = a_RefreshDate;
            saveSettings();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // CLASSE INTERNE


    /**
     * Class ChangeObserver
     * Value Change observer for the sms
     */
    private class ChangeObserver extends ContentObserver implements Runnable
    {

        /**
         * Number of further REFRESH_DELAY_AFTER_NOTIFICATION sleeps the worker must make before
         * refreshing. It changes under the observer's lock and is read by the worker loop.
         */
        private volatile int 		mCptEvent;
        /**
         * Time of the notification that started the current wait, or of a restart after a refresh.
         * Later notifications do not update it.
         */
        private long 		mLastEvent;
        /**
         * True from the first notification until a refresh finds no pending count. While it is
         * true, notifications extend the count instead of starting a thread.
         */
        private boolean 	mWaiting;
        private volatile boolean 	mCancelEvent;

        public ChangeObserver()
        {
            // new Handler() binds to the Looper of the constructing thread, so onChange is
            // dispatched there; that thread must have a Looper.
            super(new Handler());

        }


        @Override
        public boolean deliverSelfNotifications()
        {
            // Changes that this observer itself causes are not delivered to it.
            return(false);
        }

        /**
         * Method onChange
         *
         * @param selfChange - boolean
         */
        @Override
        public void onChange(boolean selfChange)
        {
            if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onChange");
            // Runs on the Handler's thread, so it only schedules the work; the import happens on a
            // worker thread.
            launchWithDelay();
        }

        /**
         * Method launchWithDelay
         */
        private synchronized void launchWithDelay()
        {
            long 				lCurrentTime;

            mCancelEvent = false;
            // Example: notifications at 0, 1000 and 3000 ms. The first starts the worker with
            // count 1. The second is ignored because it falls within 2500 ms of mLastEvent. The
            // third raises the count to 2, so the worker sleeps twice and refreshes at about 10000
            // ms.
            if( mWaiting )
            {
                lCurrentTime = System.currentTimeMillis();
                // s'il y 2.5sec d'interval, on repousse
                if( lCurrentTime - mLastEvent > REFRESH_DELAY_AFTER_NOTIFICATION / 2 )
                {
                    mCptEvent++;
                    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "launchWithDelay, add a delay");
                }
                else
                {
                    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "launchWithDelay, we wait for a sync");
                }
            }
            else
            {
                mLastEvent = System.currentTimeMillis();
                mCptEvent = 1;
                mWaiting = true;

                Thread oThread;

                // Low-priority worker whose run() waits and then refreshes. While mWaiting stays
                // true, no second worker is started from a notification.
                oThread = new Thread(this, "refresh SMS");
                oThread.setPriority(Thread.MIN_PRIORITY);
                oThread.start();
            }
        }

        public void run()
        {
            int 	iCount;

            if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "launchWithDelay.run, cptEvent = " + mCptEvent);

            // boucle d'attente
            while( !mCancelEvent && mCptEvent > 0 )
            {
                try
                {
                    // A sleep that ends early with an exception still decrements the count, which
                    // shortens that step.
                    Thread.sleep(REFRESH_DELAY_AFTER_NOTIFICATION);
                }
                catch( Exception e )
                {
                    if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "launchWithDelay.run, exception = " + e);
                }

                synchronized( this )
                {
                    // Decremented under the same lock as launchWithDelay, so a concurrent
                    // increment is not lost.
                    mCptEvent--;
                }
                if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "launchWithDelay.run, cptEvent = " + mCptEvent);
            }

            // Date-based refreshes, so both stored dates advance and are then written out.
            iCount = refreshInboxSms(mContext);
            iCount += refreshSentSms(mContext);
            saveSettings();

            synchronized( this )
            {
                // A count above zero here means notifications arrived during the refresh. mWaiting
                // stays true and a new worker waits that many delays before refreshing again;
                // otherwise all state is reset for the next notification.
                if( mCptEvent > 0 )
                {
                    // changes arrived during the refresh: wait again and refresh once more
                    mLastEvent = System.currentTimeMillis();
                    Thread oThread = new Thread(this, "refresh SMS");
                    oThread.setPriority(Thread.MIN_PRIORITY);
                    oThread.start();
                }
                else
                {
                    mCancelEvent = false;
                    mCptEvent = 0;
                    mLastEvent = 0;
                    mWaiting = false;
                }
            }
            if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "refresh events, count = "+iCount );

            // Triggers the UI update only when this round imported at least one message.
            if( iCount > 0 && mIManager != null )
			{
        		mIManager.updateUI();
			}
        }


    }// ChangeObserver
    ////////////////////////////////////////////////////////////////////////////

}
