package com.dalvato.phonebook.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalvato.app.service.PhonebookServiceFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactProviders;
import com.dalvato.phonebook2.R;
import com.dalvato.service.event.Event;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The history of one contact (the contact card's activity tab) or of one unknown number.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactEventListActivityTest {

    private Context mContext;
    private ServiceController<PhonebookServiceFactory> mService;
    private ContactHandle mAnne;

    private void addCall(String a_Number, int a_Type, long a_Date) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, a_Number);
        values.put(CallLog.Calls.TYPE, a_Type);
        values.put(CallLog.Calls.DATE, a_Date);
        values.put(CallLog.Calls.DURATION, 30);
        mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    private void addSms(String a_Address, long a_Date) {
        ContentValues values = new ContentValues();
        values.put("address", a_Address);
        values.put("date", a_Date);
        values.put("read", 1);
        values.put("body", "see you");
        mContext.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }

    private int count(String a_Where) {
        Cursor c = mContext.getContentResolver().query(Event.CONTENT_URI, new String[] { "_id" }, a_Where, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        ContactProviders.register();
        Robolectric.setupContentProvider(CallLogStubProvider.class, CallLogStubProvider.AUTHORITY);
        Robolectric.setupContentProvider(SmsStubProvider.class, SmsStubProvider.AUTHORITY);
        mAnne = ContactProviders.addContact(mContext, "Anne", "Martin", "+33611111111");
        long now = System.currentTimeMillis();
        addCall("+33611111111", CallLog.Calls.INCOMING_TYPE, now - 30000);
        addSms("+33611111111", now - 20000);
        addCall("+33699999999", CallLog.Calls.MISSED_TYPE, now - 10000);
        mService = Robolectric.buildService(PhonebookServiceFactory.class).create().startCommand(0, 1);
        for (int i = 0; i < 200 && count(null) < 3; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Stops the service host and waits for the importers' threads, so none outlives the test. */
    @After
    public void tearDown() throws InterruptedException {
        mService.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("refresh ")) {
                thread.join(15000);
            }
        }
    }

    private ContactEventListActivity show(Intent a_Intent) {
        ContactEventListActivity activity = Robolectric.buildActivity(ContactEventListActivity.class, a_Intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** the item a_Id of the context menu of row a_Position */
    static MenuItem contextItem(int a_Id, ListView a_List, int a_Position) {
        final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(a_List.getChildAt(a_Position),
                a_Position, a_List.getAdapter().getItemId(a_Position));
        return new RoboMenuItem(a_Id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    @Test
    public void showsTheContactsEventsAndCallsBack() {
        ContactEventListActivity activity = show(new Intent(Intent.ACTION_VIEW, mAnne.getContactBasedUri()));
        ListView list = activity.getListView();
        assertEquals(2, list.getAdapter().getCount());

        // the newest first: the SMS, then the call; tapping the call calls the contact back
        shadowOf(list).performItemClick(1);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("+33611111111", call.getData().getSchemeSpecificPart());

        // remove from list: that event only
        activity.onContextItemSelected(contextItem(R.id.menu_removeFromList, list, 1));
        assertEquals(0, count("_type=100 AND _contactid=" + mAnne.ContactId));
        assertEquals(1, count("_type=101"));
        assertEquals(1, count("_type=100"));
    }

    @Test
    public void anUnknownNumbersHistoryIsThatNumbersOnly() {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_PHONE_NUMBER", "+33699999999");
        ContactEventListActivity activity = show(intent);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header).getVisibility());
        assertEquals(1, activity.getListView().getAdapter().getCount());
    }

    @Test
    public void clearingTheLogsKeepsStatusesAndOtherNumbers() {
        ContentValues status = new ContentValues();
        status.put("_type", 9);
        status.put("_contactid", mAnne.ContactId);
        status.put("_begin", System.currentTimeMillis());
        status.put("_service", 1000);
        status.put("_data", "on holiday");
        mContext.getContentResolver().insert(Event.CONTENT_URI, status);
        ContactEventListActivity activity = show(new Intent(Intent.ACTION_VIEW, mAnne.getContactBasedUri()));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clearAllLogs));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, count("_type<>9 AND _contactid=" + mAnne.ContactId));
        assertEquals(1, count("_type=9"));
        assertEquals(1, count("_msisdn='+33699999999'"));
    }
}
