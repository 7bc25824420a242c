package com.dalvato.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactProviders;
import com.dalvato.service.event.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Birthdays of the contacts as events of the events manager, run by the service host.
 */
@RunWith(RobolectricTestRunner.class)
public class PBEventsManagerTest {

    private Context mContext;
    private ServiceController<PhonebookServiceFactory> mService;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        ContactProviders.register();
    }

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
    }

    private void addBirthday(ContactHandle a_Contact, String a_Date) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, a_Contact.RawContactId);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
        values.put(ContactsContract.CommonDataKinds.Event.START_DATE, a_Date);
        mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /** the contact ids of the birthday events, after the manager's start-up refresh */
    private String birthdayContacts() throws InterruptedException {
        String contacts = "";
        for (int i = 0; i < 500 && contacts.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            Cursor c = mContext.getContentResolver().query(Event.CONTENT_URI, new String[] { "_contactid" }, "_type=10",
                    null, "_contactid");
            while (c.moveToNext()) {
                contacts += c.getLong(0) + " ";
            }
            c.close();
        }
        return contacts.trim();
    }

    @Test
    public void aBirthdayTodayGivesItsEventAndNotification() throws Exception {
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat format = new SimpleDateFormat("-MM-dd");
        ContactHandle anne = ContactProviders.addContact(mContext, "Anne", "Martin", "+33611111111");
        ContactHandle bob = ContactProviders.addContact(mContext, "Bob", "Durand", "+33622222222");
        addBirthday(anne, (today.get(Calendar.YEAR) - 30) + format.format(today.getTime()));
        addBirthday(bob, (today.get(Calendar.YEAR) - 30) + format.format(tomorrow.getTime()));

        mService = Robolectric.buildService(PhonebookServiceFactory.class).create().startCommand(0, 1);

        assertEquals(String.valueOf(anne.ContactId), birthdayContacts());
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // the notification follows the event
        for (int i = 0; i < 500 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertTrue(shadowOf(nm).getAllNotifications().get(0).tickerText.toString().contains("Anne"));
    }

    @Test
    public void aBirthdayMovedFromTodayLosesItsEvent() throws Exception {
        Calendar today = Calendar.getInstance();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        SimpleDateFormat format = new SimpleDateFormat("-MM-dd");
        ContactHandle anne = ContactProviders.addContact(mContext, "Anne", "Martin", "+33611111111");
        addBirthday(anne, (today.get(Calendar.YEAR) - 30) + format.format(today.getTime()));
        mService = Robolectric.buildService(PhonebookServiceFactory.class).create().startCommand(0, 1);
        assertEquals(String.valueOf(anne.ContactId), birthdayContacts());

        // the contact editor saves the birthday moved to tomorrow and tells so (the type as the system resolves it)
        ContentValues moved = new ContentValues();
        moved.put(ContactsContract.CommonDataKinds.Event.START_DATE, (today.get(Calendar.YEAR) - 30) + format.format(tomorrow.getTime()));
        mContext.getContentResolver().update(ContactsContract.Data.CONTENT_URI, moved, ContactsContract.Data.MIMETYPE + "=?",
                new String[] { ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE });
        mContext.sendBroadcast(new Intent(ContactAccess.ACTION_UPDATE_CONTACT_BIRTHDAY).setDataAndType(
                Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(anne.ContactId)),
                ContactsContract.Contacts.CONTENT_ITEM_TYPE));
        ShadowLooper.idleMainLooper();
        Cursor c = mContext.getContentResolver().query(Event.CONTENT_URI, new String[] { "_id" }, "_type=10", null, null);
        assertEquals(0, c.getCount());
        c.close();
    }
}
