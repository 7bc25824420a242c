/*
 * Copies call-log rows into the app's event store as TEvent records and keeps the date of the
 * newest imported call in shared preferences. open(SharedPreferences) loads that date, imports
 * every newer call as an initial pass, and then registers the observer on the call log if one was
 * requested. Each change notification starts or extends a low-priority thread. That thread waits
 * in five-second steps, imports calls newer than the saved date, saves the date and, when events
 * were added, asks the manager to update the UI. open(long, boolean) imports calls relative to a
 * given date without moving the saved date, and close() unregisters the observer.
 */
package com.dalvato.service.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.tools.Utils;

public class BEventCalls {

    private static final String TAG = "BEventCalls - ";

    public final static String MSISDN_UNKNOWN = "-1";
    public final static String MSISDN_HIDDEN = "-2";
        
    /**
     * Column order here must match the index constants below; the _ID column at index 0 is fetched
     * but not read.
     */
    private static final String[] CALL_LOGS_PROJECTION = new String[] {
        android.provider.CallLog.Calls._ID,
        android.provider.CallLog.Calls.DATE,
        android.provider.CallLog.Calls.NUMBER,
        android.provider.CallLog.Calls.TYPE,
        android.provider.CallLog.Calls.DURATION,
        android.provider.CallLog.Calls.NEW
    };

    private static final int DATE_COLUMN_INDEX = 1;
    private static final int NUMBER_COLUMN_INDEX = 2;
    private static final int TYPE_COLUMN_INDEX = 3;
    private static final int DURATION_COLUMN_INDEX = 4;
    private static final int NEW_COLUMN_INDEX = 5; 

    public static final String SETTINGS_CALL_LAST_REFRESH = "LastCallRefreshDate";

    private ChangeObserver mCallObserver; 
    private boolean mCallObserverRegistered = false;
    private static final long REFRESH_DELAY_AFTER_NOTIFICATION = 5 * 1000; // 5seconds

    /**
     * Watermark: the date in milliseconds of the newest call imported by a watermark-driven
     * refresh. It is 0 before any save, so the first refresh selects every call dated after the
     * epoch.
     */
    protected long mLastCallRefreshDate;
    protected Context mContext;
    protected BEventsManager.INewEvent mIManager;
    private ContactAccess mContactAccess;

    /**
     * When true, rows whose number Utils.isEmailAdr accepts are skipped entirely.
     */
    private boolean mNormalizedMsisdnOnly = false; // This field indicates if we should only get normalized msisdns.
    
    
    /**
     * Without a manager, saveSettings() only logs and refreshCall skips every manager callback; no
     * observer is created.
     */
    public BEventCalls(final Context a_Context) {
        mContext = a_Context;
        mContactAccess = ContactAccessFactory.create(a_Context);
    }

    /**
     * a_bObserver only creates the observer; it is registered in open(SharedPreferences), not
     * here.
     */
    public BEventCalls(final Context a_Context, final BEventsManager.INewEvent a_Manager, final boolean a_bObserver, final boolean normMsisdn) {
        mContext = a_Context;
        mIManager = a_Manager;
        mNormalizedMsisdnOnly = normMsisdn;
        if (a_bObserver) {
            mCallObserver = new ChangeObserver();
        }
        mContactAccess = ContactAccessFactory.create(a_Context);
    }
            
    /**
     * The initial import runs before the observer is registered, with bInitialProcess true, so no
     * manageIncomingProcess call is made for these rows.
     */
    public void open(final SharedPreferences a_Settings) {
        
        mLastCallRefreshDate = a_Settings.getLong(SETTINGS_CALL_LAST_REFRESH, 0);
        
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "open, " + mLastCallRefreshDate);
        
        refreshCall(mContext, true);
        
        if (mCallObserver != null) {
            mContext.getContentResolver().registerContentObserver(android.provider.CallLog.Calls.CONTENT_URI, true, mCallObserver);
            mCallObserverRegistered = true;
        }
    }
    
    /**
     * Imports calls after a_StartDate, or at or before it when a_Older is true; the watermark is
     * not moved unless a_StartDate is -1.
     */
    public void open(final long a_StartDate, final boolean a_Older) {
        
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "open, a_StartDate " + a_StartDate + " a_Older " + a_Older);
        refreshCall(mContext, true, a_StartDate, a_Older);
    }

    /**
     * Unregisters only if open(SharedPreferences) registered the observer, then drops it, so a
     * later open() on this instance registers nothing.
     */
    public void close() {

        if (mCallObserver != null) {
            // unregisterContentObserver
            if (mCallObserverRegistered) {
                mContext.getContentResolver().unregisterContentObserver(mCallObserver);
                mCallObserverRegistered = false;
            }
            mCallObserver = null;
        }
    }
    
    /**
     * Writes to the preferences file named by the manager and commits synchronously on the calling
     * thread, which is the observer thread after a change.
     */
    public void saveSettings() {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "saveSettings");
        
        if (mIManager != null) {
            final SharedPreferences l_Settings = mContext.getSharedPreferences(mIManager.getPreferredName(), 0);
            final SharedPreferences.Editor l_Editor = l_Settings.edit();
            saveSettings(l_Editor);
            l_Editor.commit();
        }
        else
            if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "saveSettings getManageNewEvent NULL");
    }
    
    public void saveSettings(final SharedPreferences.Editor a_Editor) {
        a_Editor.putLong(SETTINGS_CALL_LAST_REFRESH, mLastCallRefreshDate);
    }
    
    
    private int refreshCall(final Context a_Context, final boolean bInitialProcess) {
        // -1 means the stored watermark is used as the bound and may advance.
        return refreshCall(a_Context, bInitialProcess, -1, false);
    }

    /**
     * Returns the number of events inserted. For example, with the watermark at 1000 and calls
     * dated 1200 and 1500, both rows are read in ascending order, modified ends at 1500 and the
     * watermark moves to 1500. Rows skipped as email addresses are not counted and leave modified
     * unchanged.
     */
    private int refreshCall(final Context a_Context, final boolean bInitialProcess, final long a_StartDate, final boolean a_Older) {
        
        // if we don't get any call, keep the last refresh date
        long modified = mLastCallRefreshDate;
                 
        int newEvent = 0;
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshCall");
        

        String l_Selection;
        
        if (!a_Older)
            l_Selection = CallLog.Calls.DATE + ">?";
        else
            l_Selection = CallLog.Calls.DATE + "<=?";
        
        String[] l_SelectionArgs;
        
        if (a_StartDate == -1)
            l_SelectionArgs = new String[] { Long.toString(mLastCallRefreshDate) };
        else
            l_SelectionArgs = new String[] { Long.toString(a_StartDate) }; 
        
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshCall selection = " + l_Selection + " selectionArgs = " + l_SelectionArgs.toString());
        
        // Ascending date order makes the last row the newest call, so modified ends at the latest
        // date and isLast() marks that row.
        final Cursor cursor = a_Context.getContentResolver().query(CallLog.Calls.CONTENT_URI, CALL_LOGS_PROJECTION, l_Selection, l_SelectionArgs, CallLog.Calls.DATE + " ASC"); 

        if (cursor != null) {
            if (mIManager != null) {
                // report the number of element to import
                mIManager.onImportStart(cursor.getCount());
            }
                        
            while(cursor.moveToNext()) {
                // get the phone number
                String l_MSISDN = cursor.getString(NUMBER_COLUMN_INDEX);
                
                if (mNormalizedMsisdnOnly && Utils.isEmailAdr(l_MSISDN)) {
                    if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "refreshCall skip this item due to msisdn = " + l_MSISDN);
                    continue;
                }
                
                // get the date
                modified = cursor.getLong(DATE_COLUMN_INDEX);

                // get the call type
                final int folderType = cursor.getInt(TYPE_COLUMN_INDEX);
                
                // get the call duration
                final long duration = cursor.getLong(DURATION_COLUMN_INDEX);
                
                // get contact information for this phone number
                final ContactHandle contactHandle = mContactAccess.getContactHandleWithPhoneNumber(l_MSISDN);

                // create a new event which will be saved in the data base
                final TEvent evt = new TEvent();
                evt.Type = 100;

                // check the new flag
                final int iNew = cursor.getInt(NEW_COLUMN_INDEX);
                evt.Read = (iNew > 0) ? 1 : 0;

                // set the status from the call type
                if(folderType == android.provider.CallLog.Calls.MISSED_TYPE) {
                    // Status becomes 3 for missed, 1 for incoming and 4 for any other type. A
                    // missed call gets Read 0 in the initial pass and 1 in observer refreshes,
                    // while the other types always get Read 0.
                    evt.Status = 3;
                    
                    if (bInitialProcess) {
                        evt.Read = 0;
                    } else {
                        evt.Read = 1;
                    }
                } else if (folderType == android.provider.CallLog.Calls.INCOMING_TYPE) {
                    evt.Status = 1;
                    evt.Read = 0;
                } else {
                    evt.Status = 4;
                    evt.Read = 0;
                }
                
                evt.Priority = 3;
                evt.ContactId = contactHandle.ContactId;
                evt.RawContactId = contactHandle.RawContactId;
                evt.ContactLookupKey = contactHandle.LookupKey;

                evt.Msisdn = l_MSISDN;
                evt.Modified = modified;
                // Modified, Begin and Created all hold the call date, and LParam carries the call
                // duration in seconds.
                evt.Begin = modified;
                evt.Created = modified;
                evt.LParam = duration;
                evt.sMergeId = TEvent.createMergeId(contactHandle.ContactId, l_MSISDN);

                // notify only for the last imported call
                boolean bNotify = false;
                // Only the last row requests a notification, so one refresh notifies at most once.
                if (cursor.isLast()) {
                    bNotify = true;
                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshCall set the notification");
                }
                evt.insertInDatabase(mContext, bNotify);
                
                // The manager handles a missed call only for a known contact (ContactId above 0),
                // with the NEW flag set and outside the initial pass.
                if (folderType == CallLog.Calls.MISSED_TYPE) {
                    if (contactHandle.ContactId > 0) {
                        if (iNew > 0) {
                            if (!bInitialProcess)
                            {
                                if (mIManager != null)
                                    mIManager.manageIncomingProcess(contactHandle, l_MSISDN);
                            }
                        }
                    }
                }
                
                if (folderType == CallLog.Calls.INCOMING_TYPE) {
                    // A zero-duration incoming call passes the same checks as a missed call before
                    // reaching the manager.
                    if (duration == 0)
                    {
                        // an incoming call without duration is handled like a missed call
                        if (contactHandle.ContactId > 0) {
                            if (iNew > 0) {
                                if (!bInitialProcess)
                                {
                                    if (mIManager != null)
                                        mIManager.manageIncomingProcess(contactHandle, l_MSISDN);
                                }
                            }
                        } 
                    }
                }
                
                // Progress is reported once per inserted row, and the conversation count only
                // grows for rows matched to a raw contact.
                if (mIManager != null) {
                    // report one more element
                    mIManager.onProgress(1);

                    // and increase of one the number of conversation of this person
                    if(contactHandle.RawContactId > 0) {
                        mIManager.increaseNumberofConversation(contactHandle);
                    }
                }
                newEvent++;                                    
            }
            cursor.close();
        }

        // The watermark only moves forward and only for watermark-driven refreshes; open(5000,
        // true), for example, imports calls up to 5000 without changing it.
        if (a_StartDate == -1 && modified > mLastCallRefreshDate) {
            mLastCallRefreshDate = modified;    
        }                        
        return newEvent;
    }
            
    public interface ICallImportObserver {
     
        /**
         * start of import event
         * @param a_Size number of events which will be imported
         */
        public void onImportStart (int a_Size);
        
        /**
         * import event have been imported
         * @param a_Size number of events which have been just imported
         */
        public void onProgress (int a_Size);
        
        /**
         * the import event is ending
         */
        public void onImportEnd();
    }
    
    
    
    
    
    /**
     * Observer to detect modification in the call log
     */
    private class ChangeObserver extends ContentObserver implements Runnable {
        
        /**
         * Number of five-second waits the refresh thread still owes. It is written under the lock
         * and read outside it, hence volatile.
         */
        private volatile int mCptEvent; 
        /**
         * Time of the notification that started the current wait; later notifications do not
         * update it.
         */
        private long mLastEvent;
        /**
         * True from thread start until the state is reset after the refresh, so notifications in
         * between only adjust the count.
         */
        private boolean mWaiting;
        private volatile boolean mCancelEvent;
        
        public ChangeObserver() {
            // new Handler() binds to the constructing thread's Looper, so the observer must be
            // built on a thread that has one, and onChange runs there.
            super(new Handler());
        }
        
        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }
        
        @Override
        public void onChange(final boolean selfChange) {
            if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onChange");
            launchWithDelay();
        }
        
        /**
         * Example: a first change at t=0 starts the thread owing one wait. One at t=1s adds
         * nothing because it falls within 2.5 s of t=0. One at t=3s adds a second wait, delaying
         * the refresh to about t=10s. A change during the refresh itself, more than 2.5 s after
         * t=0, raises the count and triggers another pass.
         */
        private synchronized void launchWithDelay() {
            mCancelEvent = false;
            if (mWaiting) {
                final long delay = System.currentTimeMillis();
                if (delay - mLastEvent > REFRESH_DELAY_AFTER_NOTIFICATION/2) {
                    ++mCptEvent;
                    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "launchWithDelay, add a delay");
                } else {
                    if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "launchWithDelay, we wait for a sync");
                }
            } else {
                mLastEvent = System.currentTimeMillis();
                mCptEvent = 1;
                mWaiting = true;
                final Thread oThread = new Thread(this, "refresh calls");
                oThread.setPriority(Thread.MIN_PRIORITY);
                oThread.start();
            }
        }
        
        @Override
        public void run() {
            if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "launchWithDelay.run, cptEvent = " + mCptEvent);
        
            // wait for one or more calls
            while (!mCancelEvent && mCptEvent > 0) {
                // Each pass sleeps five seconds and then pays one wait, even if the sleep was
                // interrupted; the loop exits once the count reaches 0.
                try {
                    Thread.sleep(REFRESH_DELAY_AFTER_NOTIFICATION);
                } catch (Exception e) {
                    if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "launchWithDelay.run, exception = " + e);
                }
                synchronized (this) {
                    --mCptEvent;
                }
                if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "launchWithDelay.run, cptEvent = " + mCptEvent);
            }

            // bInitialProcess false lets missed and zero-duration incoming calls reach the
            // manager; the new watermark is then saved at once.
            final int newEvent = refreshCall(mContext, false);
            saveSettings();
            
            final boolean pending;
            synchronized (this) {
                // a change that arrived during the refresh needs another pass
                pending = mCptEvent > 0;
                mCancelEvent = false;
                mCptEvent = 0;
                mLastEvent = 0;
                mWaiting = false;
            }
            // The state is reset before relaunching, so launchWithDelay starts a fresh thread
            // rather than treating this one as still waiting.
            if (pending) {
                launchWithDelay();
            }

            if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "refresh events, count = " + newEvent);
            if ((newEvent > 0) && mIManager != null) {
                mIManager.updateUI();
            }                
        }
    }
    
}
