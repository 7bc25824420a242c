/*
 * Service component that reads its configuration parameters, creates call and SMS trackers, opens
 * them on a background thread when started, and stores their refresh dates in the shared
 * preferences named by the INewEvent callback. getManageNewEvent returns null here, so subclasses
 * must supply the callback; without it, open only marks the component started. open and close are
 * synchronized, so a close waits for an open in progress. Static helpers look up, touch and insert
 * rows under Event.CONTENT_URI through the content resolver.
 */
package com.dalvato.service.event;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

////////////////////////////////////////////////////////////////////////////////
public class BEventsManager extends BAbstractServiceComponent {
    private static final String TAG = "BEventsManager - ";


    // call
    protected BEventCalls 		mEventCalls;
    // sms
    protected BEventSms 		mEventSms;

    ////////////////////////////////////////////////////////////////////////////
    // VARIABLEs
    private boolean				mbStarted = false;
    // context
    protected Context mContext = null;


    ////////////////////////////////////////////////////////////////////////////
    // INTERFACE
    public interface INewEvent
    {
        public void manageIncomingProcess(ContactHandle a_ContactHandle, String a_Data);
        public void increaseNumberofConversation(ContactHandle a_ContactHandle);
        public void onProgress(int step);
        public void onImportStart(int step);
        /**
         * Called with the inbox and sent cursor row counts before the per-row onProgress(1) calls.
         */
        public void onImportInbox(int inboxSize);
        public void onImportSent(int sentSize);
        /**
         * Called between the inbox import and the sent import.
         */
        public void onImportStep();
        /**
         * Name of the shared preferences file that holds the refresh dates and the database
         * version marker.
         */
        public String getPreferredName();
        /**
         * Called after imports that added rows; BEventSms labels this as launching the sync.
         */
        public void updateUI();
    }

    ////////////////////////////////////////////////////////////////////////////
    // A SURCHARGER

    /**
     * On DOIT les initialiser ici
     */
    public BEventsManager.INewEvent getManageNewEvent()
    {
        // Subclasses override this. It is called again for each tracker in onCreate and repeatedly
        // in open and saveSettings.
        return(null);
    }

    ////////////////////////////////////////////////////////////////////////////
    // MECANIQUE GENERALE
    @Override
    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_Parameters, Map a_ShareObject) {
        boolean manageCall;
        boolean manageSms;
        boolean bNormalizedMsisdnOnly = false;
        boolean syncAfterImport;
        String strTmp;


        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreate");
        // get the android context
        mContext = a_ServiceManager.getContext();

        // Boolean.parseBoolean gives false for a null value or anything other than "true", so each
        // feature stays off unless configured. NormalizedMsisdnOnly is parsed the same way, but
        // only when the key is present.
        manageCall = Boolean.parseBoolean(a_Parameters.get("ManageCall"));
        manageSms = Boolean.parseBoolean(a_Parameters.get("ManageSMS"));

        syncAfterImport = Boolean.parseBoolean(a_Parameters.get("SyncAfterImport"));

        strTmp = a_Parameters.get("NormalizedMsisdnOnly");
        if (strTmp != null)
            bNormalizedMsisdnOnly = Boolean.parseBoolean(strTmp);

        // Both trackers are built with their observer enabled. They import and observe only once
        // open runs.
        if (manageCall)
            mEventCalls = new BEventCalls(mContext, getManageNewEvent(), true, bNormalizedMsisdnOnly);
        else
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onCreate call observer disabled");
        if (manageSms)
            mEventSms = new BEventSms(mContext, getManageNewEvent(), true, bNormalizedMsisdnOnly, syncAfterImport);
        else
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onCreate sms observer disabled");
    }


    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }


    /**
     * Method onDestroy
     */
    @Override
    public void onDestroy() {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onDestroy");
        // call, ... release observer
        close();
    }


    @Override
    public void onStart(Object a_BundleParams) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onStart");

        // open in a background thread
        new Thread() {
            @Override
            public void run() {
                // Runs off the caller's thread because open performs the full call and SMS import.
                open();
            }
        }.start();
    }


    @Override
    public boolean isStarted() {
        // True as soon as open has begun, even while the import is still running or when
        // getManageNewEvent is null.
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "isStarted mbStarted " + mbStarted);
        return (mbStarted);
    }

    /**
     * Method close
     */
    protected synchronized void close() {
        // Trackers are closed and dropped, so a later open has nothing to open until onCreate
        // builds them again.
        mbStarted = false;
        // release observer
        if (mEventCalls != null) {
            mEventCalls.close();
            mEventCalls = null;
        }
        // idem sms
        if (mEventSms != null) {
            mEventSms.close();
            mEventSms = null;
        }
    }


    ////////////////////////////////////////////////////////////////////////////////

    /**
     * Load settings and open the call and sms managers
     */
    protected synchronized void open() {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "loadSettings");
        mbStarted = true;

        if (getManageNewEvent() != null) {
            String strPreferedName = getManageNewEvent().getPreferredName();

            SharedPreferences settings = mContext.getSharedPreferences(strPreferedName, 0);
            if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "loadSettings check ForceReloadEventDone settings");


            // A missing key reads as -1.
            int manifest_version = settings.getInt("version", -1);

            // si la version de la database a changé ET la database est vide,
            // on repart à zero


            // The count comes first: it opens the database, whose upgrade sets EVENT_DATABASE_VERSION.
            if (TEvent.getEventCount(mContext) == 0 && manifest_version < EventProvider.EVENT_DATABASE_VERSION) {
                if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "loadSettings ForceReloadEventDone");


                // On the first open of a freshly built BEventSms, its dates are still 0. This
                // write therefore resets the stored SMS dates together with the version marker,
                // and the opens below import from them.
                SharedPreferences.Editor settingsEditor = settings.edit();

                settingsEditor.putInt("version", EventProvider.EVENT_DATABASE_VERSION);

                if (mEventCalls != null)
                    mEventCalls.saveSettings(settingsEditor);
                if (mEventSms != null)
                    mEventSms.saveSettings(settingsEditor);
                settingsEditor.commit();

            }

            // Each tracker imports using the stored dates. This call blocks until both trackers
            // finish.
            if (mEventCalls != null)
                mEventCalls.open(settings);

            if (mEventSms != null)
                mEventSms.open(settings);


            // Persists the dates that the imports advanced.
            saveSettings();
        } else if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "end open getManageNewEvent NULL");
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "end open ");
    }

    /**
     * Save last date settings
     */
    public void saveSettings() {
        // Writes both trackers' dates through one editor and a single commit.
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "saveSettings");
        if (getManageNewEvent() != null) {
            SharedPreferences settings = mContext.getSharedPreferences(getManageNewEvent().getPreferredName(), 0);
            SharedPreferences.Editor settingsEditor = settings.edit();


            if (mEventCalls != null)
                mEventCalls.saveSettings(settingsEditor);

            if (mEventSms != null)
                mEventSms.saveSettings(settingsEditor);


            // Commit the edits!
            settingsEditor.commit();
        } else if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "saveSettings getManageNewEvent NULL");
    }
    ////////////////////////////////////////////////////////////////////////////

    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        // Returns a new EventProvider instance on every call.
        ArrayList<IDatabaseComponent> components = new ArrayList<IDatabaseComponent>(1);
        components.add(new EventProvider());
        return components;
    }

    /**
     * search a particuliere event
     *
     * @return event id, or 0
     */
    public static long getEvent(Context a_Context, int a_EventType, int a_Status, String a_Uri) {
        Cursor oCursor;

        long oEventId;
        oEventId = 0;

        // Values are passed as selection arguments, with type and status converted to strings.
        oCursor = a_Context.getContentResolver().query(Event.CONTENT_URI, new String[]{"_id"}, "_xmppid=? AND _type=? AND _status=?",
                new String[]{a_Uri, String.valueOf(a_EventType), String.valueOf(a_Status)},
                null);
        if (oCursor != null) {
            // Only the first matching row is used. No match, or a null cursor, returns 0.
            if (oCursor.moveToFirst())
                oEventId = oCursor.getLong(0);

            oCursor.close();
        }

        return (oEventId);
    }

    /**
     * updateEvent
     */
    public static void updateEvent(Context a_Context, long a_Id) {
        ContentValues oContentValues;
        Uri oUri;

        // Only _modified changes, and it is set to the current time.
        oContentValues = new ContentValues(1);
        oContentValues.put("_modified", System.currentTimeMillis());
        oUri = ContentUris.withAppendedId(Event.CONTENT_URI, a_Id);
        a_Context.getContentResolver().update(oUri, oContentValues, null, null);
    }

    public static void newEvent(Context a_Context, int a_EventType, int a_Service, String a_DisplayName, String a_Uri, String a_Msisdn, ContactHandle a_ContactHandle) {
        ContentValues oContentValues;

        long lNow;

        oContentValues = new ContentValues(15);

        lNow = System.currentTimeMillis();

        // A null handle is replaced by an empty one, so the contact fields and the merge id can
        // still be filled.
        if (a_ContactHandle == null)
            a_ContactHandle = ContactAccessFactory.createEmpty();

        oContentValues.put("_type", a_EventType);
        oContentValues.put("_status", 6);
        oContentValues.put("_read", 0);
        oContentValues.put("_priority", 3);
        oContentValues.put("_contactid", a_ContactHandle.ContactId);
        oContentValues.put("_contactlookupkey", a_ContactHandle.LookupKey);
        oContentValues.put("_rawcontactid", a_ContactHandle.RawContactId);
        oContentValues.put("_msisdn", a_Msisdn);
        oContentValues.put("_modified", lNow);
        // Begin, created and modified all share one timestamp.
        oContentValues.put("_begin", lNow);
        oContentValues.put("_created", lNow);
        oContentValues.put("_xmppid", a_Uri);
        oContentValues.put("_service", a_Service);
        oContentValues.put("_display_name", a_DisplayName);
        oContentValues.put("_mergeid", TEvent.createMergeId(a_ContactHandle.ContactId, a_Msisdn));

        // on déclenche la notification immediatement
        a_Context.getContentResolver().insert(EventProvider.appendNotification(Event.CONTENT_URI, true), oContentValues);
    }

}
