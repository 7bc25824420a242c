package com.dalvato.service.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;


import com.dalvato.app.service.PBEventsManager;
import com.dalvato.app.service.PhonebookServiceFactory;
import com.dalvato.stubs.events.CallLogStubProvider;
import com.dalvato.stubs.events.SmsStubProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The call log and SMS import of the events manager, run by the service host as configured in
 * R.xml.servicefactory: event types and statuses, the refresh watermark, unknown numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class EventImportTest {

    private Context mContext;
    private long mNow;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(CallLogStubProvider.class, CallLogStubProvider.AUTHORITY);
        Robolectric.setupContentProvider(SmsStubProvider.class, SmsStubProvider.AUTHORITY);
        mNow = System.currentTimeMillis();
    }

    static void addCall(Context a_Context, String a_Number, int a_Type, long a_Date, long a_Duration, int a_New) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, a_Number);
        values.put(CallLog.Calls.TYPE, a_Type);
        values.put(CallLog.Calls.DATE, a_Date);
        values.put(CallLog.Calls.DURATION, a_Duration);
        values.put(CallLog.Calls.NEW, a_New);
        a_Context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    static void addSms(Context a_Context, String a_Folder, String a_Address, long a_Date, int a_Read, String a_Body) {
        ContentValues values = new ContentValues();
        values.put("address", a_Address);
        values.put("date", a_Date);
        values.put("read", a_Read);
        values.put("body", a_Body);
        a_Context.getContentResolver().insert(Uri.parse("content://sms/" + a_Folder), values);
    }

    /** the event rows: type, status, read, msisdn, data, lparam, contactid, exid, mergeid; oldest first */
    static List<Object[]> events(Context a_Context) {
        List<Object[]> rows = new ArrayList<Object[]>();
        Cursor c = a_Context.getContentResolver().query(Event.CONTENT_URI, new String[] { "_type", "_status", "_read",
                "_msisdn", "_data", "_lparam", "_contactid", "_exid", "_mergeid" }, null, null, "_begin ASC");
        while (c.moveToNext()) {
            rows.add(new Object[] { c.getInt(0), c.getInt(1), c.getInt(2), c.getString(3), c.getString(4), c.getLong(5),
                    c.getLong(6), c.getLong(7), c.getString(8) });
        }
        c.close();
        return rows;
    }

    /** Waits (main looper running) until the event table holds a_Count rows. */
    static List<Object[]> waitForEvents(Context a_Context, int a_Count) throws InterruptedException {
        List<Object[]> rows = events(a_Context);
        for (int i = 0; i < 200 && rows.size() < a_Count; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            rows = events(a_Context);
        }
        return rows;
    }

    private ServiceController<PhonebookServiceFactory> mService;

    /** Starts the service host, which creates and starts the events manager of R.xml.servicefactory. */
    private void startServices() {
        mService = Robolectric.buildService(PhonebookServiceFactory.class).create().startCommand(0, 1);
    }

    /** Stops the service host and waits for the importers' threads, so none outlives the test. */
    @After
    public void stopServices() throws InterruptedException {
        if (mService != null) {
            mService.destroy();
            mService = null;
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("refresh ")) {
                thread.join(15000);
            }
        }
    }

    @Test
    public void callsAndSmsOfTheDeviceBecomeEvents() throws Exception {
        addCall(mContext, "+33611111111", CallLog.Calls.INCOMING_TYPE, mNow - 50000, 65, 0);
        addCall(mContext, "+33622222222", CallLog.Calls.MISSED_TYPE, mNow - 40000, 0, 1);
        addCall(mContext, "+33633333333", CallLog.Calls.OUTGOING_TYPE, mNow - 30000, 12, 0);
        addSms(mContext, "inbox", "+33644444444", mNow - 20000, 0, "hello");
        addSms(mContext, "sent", "+33644444444", mNow - 10000, 1, "hi there");

        startServices();

        List<Object[]> rows = waitForEvents(mContext, 5);
        assertEquals(5, rows.size());
        // calls: type 100, status 1 in / 3 missed / 4 out, duration in _lparam
        assertEquals(100, rows.get(0)[0]);
        assertEquals(1, rows.get(0)[1]);
        assertEquals(65L, rows.get(0)[5]);
        assertEquals(3, rows.get(1)[1]);
        assertEquals(4, rows.get(2)[1]);
        // SMS: type 101, status 1 received (unread: _read 1, _exid = SMS id) / 2 sent, body in _data
        assertEquals(101, rows.get(3)[0]);
        assertEquals(1, rows.get(3)[1]);
        assertEquals(1, rows.get(3)[2]);
        assertEquals("hello", rows.get(3)[4]);
        assertTrue((Long) rows.get(3)[7] > 0);
        assertEquals(2, rows.get(4)[1]);
        assertEquals(0, rows.get(4)[2]);
        assertEquals("hi there", rows.get(4)[4]);
    }

    @Test
    public void aRestartImportsOnlyWhatIsNewer() throws Exception {
        addCall(mContext, "+33611111111", CallLog.Calls.INCOMING_TYPE, mNow - 50000, 65, 0);
        addSms(mContext, "inbox", "+33644444444", mNow - 20000, 1, "hello");
        startServices();
        assertEquals(2, waitForEvents(mContext, 2).size());
        // the refresh dates are saved once each import is done (calls: PBEventsManager, SMS: SyncEventsManager)
        SharedPreferences prefs = mContext.getSharedPreferences("PBEventsManager", 0);
        SharedPreferences sms = mContext.getSharedPreferences(com.dalvato.service.sync.SyncEventsManager.class.getName(), 0);
        for (int i = 0; i < 500 && (prefs.getLong("LastCallRefreshDate", 0) == 0 || sms.getLong("LastSentRefreshDate", 0) == 0); i++) {
            Thread.sleep(50);
        }

        addCall(mContext, "+33622222222", CallLog.Calls.OUTGOING_TYPE, mNow - 1000, 5, 0);
        stopServices();
        startServices();
        List<Object[]> rows = waitForEvents(mContext, 3);
        Thread.sleep(500);
        rows = events(mContext);
        assertEquals(3, rows.size());
        assertEquals("+33622222222", rows.get(2)[3]);
    }

    @Test
    public void unknownAndHiddenNumbersAreKeptApartByNumber() throws Exception {
        addCall(mContext, "+33611111111", CallLog.Calls.INCOMING_TYPE, mNow - 50000, 1, 0);
        addCall(mContext, "+33611111111", CallLog.Calls.OUTGOING_TYPE, mNow - 40000, 1, 0);
        addCall(mContext, "+33699999999", CallLog.Calls.INCOMING_TYPE, mNow - 30000, 1, 0);
        addCall(mContext, "-2", CallLog.Calls.MISSED_TYPE, mNow - 20000, 0, 0);
        // an address that is no number is left out (NormalizedMsisdnOnly)
        addCall(mContext, "someone@example.com", CallLog.Calls.INCOMING_TYPE, mNow - 10000, 1, 0);
        startServices();

        List<Object[]> rows = waitForEvents(mContext, 4);
        Thread.sleep(300);
        rows = events(mContext);
        assertEquals(4, rows.size());
        for (Object[] row : rows) {
            assertEquals(-1L, row[6]);
        }
        assertEquals(rows.get(0)[8], rows.get(1)[8]);
        assertTrue(!rows.get(0)[8].equals(rows.get(2)[8]));
        assertEquals("-2", rows.get(3)[3]);
    }

    @Test
    public void aMissedCallArrivingLaterIsImportedUnread() throws Exception {
        addCall(mContext, "+33611111111", CallLog.Calls.MISSED_TYPE, mNow - 50000, 0, 1);
        startServices();
        List<Object[]> rows = waitForEvents(mContext, 1);
        // calls missed before the first import are not news
        assertEquals(0, rows.get(0)[2]);
        // the importer watches the call log once its first import is done
        for (int i = 0; i < 200 && org.robolectric.Shadows.shadowOf(mContext.getContentResolver()).getContentObservers(CallLog.Calls.CONTENT_URI).isEmpty(); i++) {
            Thread.sleep(50);
        }

        addCall(mContext, "+33622222222", CallLog.Calls.MISSED_TYPE, System.currentTimeMillis(), 0, 1);
        rows = waitForEvents(mContext, 2);
        assertEquals(2, rows.size());
        assertEquals(3, rows.get(1)[1]);
        assertEquals(1, rows.get(1)[2]);
    }

    @Test
    public void aCallGoingOnDuringTheImportIsImportedOnceLogged() throws Exception {
        // the call log is empty at the first import
        startServices();
        for (int i = 0; i < 200 && org.robolectric.Shadows.shadowOf(mContext.getContentResolver()).getContentObservers(CallLog.Calls.CONTENT_URI).isEmpty(); i++) {
            Thread.sleep(50);
        }

        // a call that began before that import is logged when it ends
        addCall(mContext, "+33611111111", CallLog.Calls.INCOMING_TYPE, mNow - 1000, 30, 0);
        List<Object[]> rows = waitForEvents(mContext, 1);
        assertEquals(1, rows.size());
        assertEquals("+33611111111", rows.get(0)[3]);
    }
}
