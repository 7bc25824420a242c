package com.dalvato.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;

import com.dalvato.account.ContactAccountFactory;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules of the contact core the screens rest on: fields of all raw contacts, list selections,
 * deleting a whole contact.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactAccessTest
{
    private Context mContext;
    private ContactAccess mAccess;

    @Before
    public void setUp()
    {
        ContactProviders.register();
        mContext = RuntimeEnvironment.getApplication();
        mAccess = ContactAccessFactory.create(mContext);
    }

    @Test
    public void addedContactIsListedWithItsFieldsAndDeletedWhole()
    {
        ContactHandle handle = ContactProviders.addContact(mContext, "Ada", "Lovelace", "+33611111111", "+33622222222");
        assertFalse(handle.isEmpty());

        assertEquals("Ada Lovelace", mAccess.getName(handle));
        ContactAccess.ContactFieldsIterator phones = mAccess.getAllFields(ContactAccessFactory.create(handle.ContactId), ContactAccess.KIND_PHONE, null);
        assertEquals(2, phones.getCount());
        phones.close();

        Cursor withPhones = mAccess.queryContactList(new int[] { 1 }, null, "ada");
        assertEquals(1, withPhones.getCount());
        withPhones.close();

        assertEquals(1, mAccess.deleteContact(ContactAccessFactory.create(handle.ContactId)));
        assertEquals(0, mAccess.getCount());
    }

    @Test
    public void nameWithoutPhonesStaysListedAfterAnEarlierPhoneOfAnotherContact()
    {
        MatrixCursor names = new MatrixCursor(new String[] { "_id", "DISPLAY_NAME", "STARRED", "PHOTO_ID" });
        names.addRow(new Object[] { 2L, "Bob", 0, null });
        MatrixCursor phones = new MatrixCursor(new String[] { "_id", "DISPLAY_NAME", "STARRED", "PHOTO_ID", "NUMBER", "TYPE", "LABEL", "PHONE_ID" });
        phones.addRow(new Object[] { 1L, "Al", 0, null, "+33611111111", 2, null, 10L });

        Cursor merged = mAccess.mergeNameAndPhoneCursor(names, phones);
        assertEquals(2, merged.getCount());
        merged.moveToPosition(1);
        assertEquals("Bob", merged.getString(ContactAccess.CONTACT_LIST_COLUMN_DISPLAY_NAME));
        merged.close();
    }

    @Test
    public void onlyMobilePhonesGiveUnsubscribedIds()
    {
        ContactHandle handle = ContactProviders.addContact(mContext, "Ada", "Lovelace", "+33611111111");
        ContentValues email = new ContentValues();
        email.put(ContactsContract.Data.RAW_CONTACT_ID, handle.RawContactId);
        email.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        email.put(ContactsContract.CommonDataKinds.Email.DATA, "ada@work.example");
        email.put(ContactsContract.CommonDataKinds.Email.TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, email);

        assertEquals(Arrays.asList("611111111@server"), Arrays.asList(mAccess.getUnsubscribedContactPhones("server")));
    }

    @Test
    public void contactReceiverIsToldOfADeletion()
    {
        ContactHandle handle = ContactProviders.addContact(mContext, "Ada", "Lovelace", "+33611111111");
        final List<String> actions = new ArrayList<String>();
        mAccess.registerContactBroadcastReceiver(new BroadcastReceiver()
        {
            public void onReceive(Context a_Context, Intent a_Intent) { actions.add(a_Intent.getAction()); }
        });

        mAccess.deleteContact(ContactAccessFactory.create(handle.ContactId));
        ShadowLooper.idleMainLooper();
        assertTrue(actions.contains(ContactAccess.ACTION_DELETE_CONTACT));
    }

    @Test
    public void defaultAccountSkipsTheSettingsRowWithoutAccount()
    {
        ContentValues local = new ContentValues();
        local.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
        mContext.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, local);
        ContentValues google = new ContentValues();
        google.put(ContactsContract.Settings.ACCOUNT_NAME, "ada@gmail.com");
        google.put(ContactsContract.Settings.ACCOUNT_TYPE, "com.google");
        mContext.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, google);

        assertEquals(new Account("ada@gmail.com", "com.google"), ContactAccountFactory.getDefaultAccount(mContext));
    }
}
