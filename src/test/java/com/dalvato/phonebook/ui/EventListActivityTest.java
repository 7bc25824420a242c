package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.dalvato.app.service.PhonebookServiceFactory;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactProviders;
import com.dalvato.phonebook.contact.ui.ContactCardActivity;
import com.dalvato.phonebook.contact.ui.ContactConversationActivity;
import com.dalvato.phonebook.contact.ui.ContactEventListActivity;
import com.dalvato.phonebook.socialnetwork.ui.StatusCommentListActivity;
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
 * The Activity tab: the calls and SMS of the device (imported by the events manager of the
 * service host) grouped by day, type and contact, what a tap and a long press open, and the
 * clear-logs and mark-read options.
 */
@RunWith(RobolectricTestRunner.class)
public class EventListActivityTest {

    private static final long DAY = 24L * 3600 * 1000;

    private Context mContext;
    private ServiceController<PhonebookServiceFactory> mService;
    private ContactHandle mAnne;
    private long mNow;

    private void addCall(String a_Number, int a_Type, long a_Date, int a_New) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, a_Number);
        values.put(CallLog.Calls.TYPE, a_Type);
        values.put(CallLog.Calls.DATE, a_Date);
        values.put(CallLog.Calls.DURATION, a_Type == CallLog.Calls.MISSED_TYPE ? 0 : 42);
        values.put(CallLog.Calls.NEW, a_New);
        mContext.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
    }

    private void addSms(String a_Folder, String a_Address, long a_Date, int a_Read, String a_Body) {
        ContentValues values = new ContentValues();
        values.put("address", a_Address);
        values.put("date", a_Date);
        values.put("read", a_Read);
        values.put("body", a_Body);
        mContext.getContentResolver().insert(Uri.parse("content://sms/" + a_Folder), values);
    }

    private int count(String a_Where) {
        Cursor c = mContext.getContentResolver().query(Event.CONTENT_URI, new String[] { "_id" }, a_Where, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /** Runs the main looper until a_Condition holds (10 s at most). */
    private static void waitUntil(java.util.concurrent.Callable<Boolean> a_Condition) throws Exception {
        for (int i = 0; i < 200 && !a_Condition.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        ContactProviders.register();
        Robolectric.setupContentProvider(CallLogStubProvider.class, CallLogStubProvider.AUTHORITY);
        Robolectric.setupContentProvider(SmsStubProvider.class, SmsStubProvider.AUTHORITY);
        mAnne = ContactProviders.addContact(mContext, "Anne", "Martin", "+33611111111");
        mNow = System.currentTimeMillis();
        // today: two calls with Anne, a missed call of an unknown number, an SMS in and one out
        addCall("+33611111111", CallLog.Calls.INCOMING_TYPE, mNow - 50000, 0);
        addCall("+33611111111", CallLog.Calls.OUTGOING_TYPE, mNow - 40000, 0);
        addCall("+33699999999", CallLog.Calls.MISSED_TYPE, mNow - 30000, 0);
        addSms("inbox", "+33611111111", mNow - 20000, 0, "are you there?");
        addSms("sent", "+33611111111", mNow - 10000, 1, "yes");
        // two days ago: a call of an unknown number
        addCall("+33688888888", CallLog.Calls.INCOMING_TYPE, mNow - 2 * DAY, 0);
        mService = Robolectric.buildService(PhonebookServiceFactory.class).create().startCommand(0, 1);
        waitUntil(() -> count(null) == 6);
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

    private EventListActivity show() throws Exception {
        final EventListActivity activity = Robolectric.buildActivity(EventListActivity.class).setup().get();
        waitUntil(() -> activity.getListAdapter() != null && activity.getListView().getChildCount() > 0);
        return activity;
    }

    private static String text(View a_Row, int a_Id) {
        TextView view = (TextView) a_Row.findViewById(a_Id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void theDevicesCallsAndSmsAreGroupedByDayTypeAndContact() throws Exception {
        // the Activity tab of the main screen, as the call log view opens it
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType(CallLog.Calls.CONTENT_TYPE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        final EventListActivity tab = (EventListActivity) main.getLocalActivityManager().getCurrentActivity();
        waitUntil(() -> tab.getListAdapter() != null && tab.getListView().getChildCount() > 0);
        ListView list = tab.getListView();
        assertEquals(4, list.getAdapter().getCount());
        // newest first: Anne's SMS (2, one unread), the missed call, Anne's calls (2); then 2 days ago
        View sms = list.getChildAt(0);
        assertEquals("Today", text(sms, R.id.separator));
        assertEquals("2 SMS", text(sms, R.id.count));
        assertEquals("1", text(sms, R.id.unreadEventCount));
        View missed = list.getChildAt(1);
        assertEquals("", text(missed, R.id.separator));
        assertEquals("Missed call", text(missed, R.id.contextualInfo));
        assertEquals("2 calls", text(list.getChildAt(2), R.id.count));
        assertEquals("2 days ago", text(list.getChildAt(3), R.id.separator));
    }

    @Test
    public void aTapOpensTheContactTheSmsReplyOrTheNumbersHistory() throws Exception {
        EventListActivity activity = show();
        ListView list = activity.getListView();

        shadowOf(list).performItemClick(0);
        Intent reply = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, reply.getAction());
        assertEquals("sms", reply.getData().getScheme());
        waitUntil(() -> count("_read=1") == 0);
        assertEquals(0, count("_read=1"));

        shadowOf(list).performItemClick(1);
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactEventListActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("+33699999999", history.getStringExtra("EXTRA_PHONE_NUMBER"));

        shadowOf(list).performItemClick(2);
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(mAnne.ContactId, Long.parseLong(card.getData().getLastPathSegment()));
    }

    @Test
    public void aChatOrAStatusOpensTheConversationOrItsComments() throws Exception {
        ContentValues im = new ContentValues();
        im.put("_type", 103);
        im.put("_status", 1);
        im.put("_contactid", mAnne.ContactId);
        im.put("_msisdn", "sip:+33611111111@rcs.test");
        im.put("_data", "hi");
        im.put("_begin", System.currentTimeMillis());
        mContext.getContentResolver().insert(Event.CONTENT_URI, im);
        ContentValues status = new ContentValues();
        status.put("_type", 9);
        status.put("_service", 1000);
        status.put("_exid", 5);
        status.put("_contactid", mAnne.ContactId);
        status.put("_data", "on holiday");
        status.put("_begin", System.currentTimeMillis() + 1000);
        mContext.getContentResolver().insert(Event.CONTENT_URI, status);
        EventListActivity activity = show();

        shadowOf(activity.getListView()).performItemClick(0);
        Intent comments = shadowOf(activity).getNextStartedActivity();
        assertEquals(StatusCommentListActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals("5", comments.getData().getLastPathSegment());

        shadowOf(activity.getListView()).performItemClick(1);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("sip:+33611111111@rcs.test", chat.getStringExtra("EXTRA_URI"));
    }

    /** the context menu of row a_Position, as a long press builds it */
    private static ContextMenu contextMenu(EventListActivity a_Activity, int a_Position) {
        ListView list = a_Activity.getListView();
        ContextMenuBuilder menu = new ContextMenuBuilder(a_Activity);
        a_Activity.onCreateContextMenu(menu, list, info(list, a_Position));
        return menu;
    }

    private static ContextMenu.ContextMenuInfo info(ListView a_List, int a_Position) {
        return new AdapterView.AdapterContextMenuInfo(a_List.getChildAt(a_Position), a_Position,
                a_List.getAdapter().getItemId(a_Position));
    }

    private static MenuItem item(final ListView a_List, int a_Id, final int a_Position) {
        return new RoboMenuItem(a_Id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info(a_List, a_Position);
            }
        };
    }

    @Test
    public void aLongPressCallsBackStarsOrRemoves() throws Exception {
        EventListActivity activity = show();
        ListView list = activity.getListView();

        // call back the unknown number, no star for it
        ContextMenu menu = contextMenu(activity, 1);
        Intent call = menu.findItem(R.id.menu_callNumber).getIntent();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("+33699999999", call.getData().getSchemeSpecificPart());
        assertTrue(!menu.findItem(R.id.menu_addStar).isVisible());
        assertTrue(menu.findItem(R.id.menu_addToContact).isVisible());
        // text it
        activity.onContextItemSelected(item(list, R.id.menu_sendSMS, 1));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("+33699999999", sms.getData().getSchemeSpecificPart());

        // star Anne
        menu = contextMenu(activity, 2);
        assertTrue(menu.findItem(R.id.menu_addStar).isVisible());
        activity.onContextItemSelected(item(list, R.id.menu_addStar, 2));
        assertTrue(ContactAccessFactory.create(mContext).isStarred(mAnne));

        // remove all Anne's calls
        activity.onContextItemSelected(item(list, R.id.menu_removeFromList_all, 2));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, count("_type=100 AND _contactid=" + mAnne.ContactId));
        assertEquals(2, count("_type=100"));
    }

    @Test
    public void removingAllCallsOfAnUnknownNumberKeepsTheOtherNumbers() throws Exception {
        EventListActivity activity = show();
        ListView list = activity.getListView();
        activity.onContextItemSelected(item(list, R.id.menu_removeFromList_all, 1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, count("_msisdn='+33699999999'"));
        assertEquals(1, count("_msisdn='+33688888888'"));
    }

    @Test
    public void removingAllAsksAboutTheTypeOfTheRowPressed() throws Exception {
        EventListActivity activity = show();
        ListView list = activity.getListView();
        // the missed call's question, answered no
        activity.onContextItemSelected(item(list, R.id.menu_removeFromList_all, 1));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // then Anne's SMS: the question names the SMS
        activity.onContextItemSelected(item(list, R.id.menu_removeFromList_all, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.eventList_confirmation_removeFromList, activity.getString(R.string.eventType_sms)),
                shadowOf(dialog).getMessage().toString());
    }

    private void clearLogs(EventListActivity a_Activity, int a_Mode) {
        a_Activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_clearAllLogs));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(a_Mode);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void clearingTheLogsTakesTheChosenTypeAndKeepsStatuses() throws Exception {
        ContentValues status = new ContentValues();
        status.put("_type", 9);
        status.put("_contactid", mAnne.ContactId);
        status.put("_begin", mNow);
        status.put("_service", 1000);
        mContext.getContentResolver().insert(Event.CONTENT_URI, status);
        EventListActivity activity = show();

        clearLogs(activity, 0);
        assertEquals(0, count("_type=101"));
        assertEquals(4, count("_type=100"));
        clearLogs(activity, 2);
        assertEquals(1, count(null));
        assertEquals(1, count("_type=9"));
        // the device's logs stay, and the watermark keeps them from coming back
        Cursor calls = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, null);
        assertEquals(4, calls.getCount());
        calls.close();
    }

    @Test
    public void markAllReadClearsTheUnreadBadges() throws Exception {
        EventListActivity activity = show();
        assertEquals(1, count("_read=1"));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_mark_read));
        waitUntil(() -> count("_read=1") == 0);
        assertEquals(0, count("_read=1"));
    }
}
