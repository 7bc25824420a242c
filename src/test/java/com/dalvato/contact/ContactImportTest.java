package com.dalvato.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.app.service.PhonebookServiceFactory;
import com.dalvato.service.DeviceService;
import com.dalvato.service.impl.ContactImportManager;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.UIImportBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The two imports of the service host: the device contacts copied into the app's account
 * (ContactImportManager) and the SIM contacts (SimManager), both started by name as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactImportTest
{
    private Context mContext;
    private ContactAccess mAccess;
    private int mEnds;

    @Before
    public void setUp()
    {
        mContext = RuntimeEnvironment.getApplication();
        ContactProviders.register();
        mAccess = ContactAccessFactory.create(mContext);
        Robolectric.buildService(PhonebookServiceFactory.class).create().startCommand(0, 1);
        new UIImportBroadcastReceiver(mContext, new BImportAbstract.IImportUIListener()
        {
            public void ImportEnd(int a_Result) { mEnds++; }
            public void ImportIncrementProgressBy(int a_Number) { }
            public void ImportsetCount(int a_Count) { }
            public void ImportsetItemName(String a_Text) { }
            public void ImportsetText(int a_RessourceID) { }
            public void ImportStep() { }
        });
    }

    private void startAndWaitForEnd(String a_Name, Bundle a_Params) throws InterruptedException
    {
        DeviceService.startService(mContext, a_Name, a_Params);
        for (int i = 0; i < 500 && mEnds == 0; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("the import ends", mEnds > 0);
    }

    @Test
    public void deviceContactsAreCopiedIntoTheAppAccount() throws Exception
    {
        AccountManager.get(mContext).addAccountExplicitly(new Account(AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE), null, null);
        ContactProviders.addContact(mContext, "Ada", "Lovelace", "+33611111111");
        ContactProviders.addContact(mContext, "Charles", "Babbage", "+33622222222");

        Bundle params = new Bundle();
        params.putInt(ContactImportManager.PARAM_LAUNCH_IMPORT_PROCESS, ContactImportManager.LAUNCH_IMPORT_NO_LEVEL);
        // "my contacts" (selection code 2); the device has no such group, so the import takes all
        params.putInt(ContactImportManager.PARAM_IMPORT_FILTER, ContactAccess.FILTER_GROUP_MY_CONTACTS);
        startAndWaitForEnd(ContactImportManager.NAME, params);

        ContactAccount appAccount = ContactAccountFactory.createDefaultAccount(mContext);
        assertEquals(2, mAccess.getCount(appAccount));
        // each copy joins its original: still two contacts, and the copy carries the phone
        assertEquals(2, mAccess.getCount());
        ContactHandle ada = mAccess.getContactHandleWithPhoneNumber("+33611111111");
        ContactHandle handle = ContactAccessFactory.create(mContext, ada.ContactId);
        assertEquals("+33611111111", mAccess.getFields(handle, ContactAccess.KIND_PHONE).next().Data1);
    }

    @Test
    public void simContactsAreCopiedWithTheirTypesAndEmails() throws Exception
    {
        Uri adn = Uri.parse("content://icc/adn");
        ContentValues entry = new ContentValues();
        entry.put("tag", "Office/W");
        entry.put("number", "0140000000");
        entry.put("emails", "desk@example.org,boss@example.org");
        mContext.getContentResolver().insert(adn, entry);
        entry = new ContentValues();
        entry.put("tag", "Bob");
        entry.put("number", "0611111111");
        mContext.getContentResolver().insert(adn, entry);

        startAndWaitForEnd("SimManager", null);

        assertEquals(2, mAccess.getCount());
        ContactHandle office = mAccess.getContactHandleWithPhoneNumber("0140000000");
        assertEquals("Office", mAccess.getName(office));
        ContactAccess.ContactFieldsIterator phones = mAccess.getAllFields(office, ContactAccess.KIND_PHONE, null);
        assertEquals(ContactAccess.TYPE_WORK, phones.next().Type);
        assertEquals(2, mAccess.getAllFields(office, ContactAccess.KIND_EMAIL, null).getCount());
        ContactHandle bob = mAccess.getContactHandleWithPhoneNumber("0611111111");
        assertEquals(ContactAccess.TYPE_MOBILE, mAccess.getAllFields(bob, ContactAccess.KIND_PHONE, null).next().Type);
    }
}
