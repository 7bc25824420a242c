package com.dalvato.phonebook.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactProviders;
import com.dalvato.phonebook2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Which accounts the editor offers for a new contact: the device's contact accounts, without the
 * read-only ones and without the excluded ones of R.xml.excluded_account (the app's own account),
 * labelled from R.xml.account.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactAccountChoiceTest
{
    private Context mContext;

    @Before
    public void setUp()
    {
        ContactProviders.register();
        mContext = RuntimeEnvironment.getApplication();
        ShadowContentResolver.setSyncAdapterTypes(new SyncAdapterType[] {
                new SyncAdapterType(ContactsContract.AUTHORITY, "com.google", true, true),
                new SyncAdapterType(ContactsContract.AUTHORITY, AppConfig.SYNC_ACCOUNT_TYPE, true, true),
                new SyncAdapterType(ContactsContract.AUTHORITY, "org.example.directory", true, false) });
        shadowOf(AccountManager.get(mContext)).addAccount(new Account("me@example.com", "com.google"));
        shadowOf(AccountManager.get(mContext)).addAccount(new Account(AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE));
        shadowOf(AccountManager.get(mContext)).addAccount(new Account("staff", "org.example.directory"));
    }

    @Test
    public void newContactGoesToTheOnlyWritableAccountNotExcluded() throws Exception
    {
        final Activity editor = ScreenHost.next(ScreenHost.start(EditContactActivityEx.class, new Intent(Intent.ACTION_INSERT)));
        ViewGroup editors = (ViewGroup) editor.findViewById(R.id.contact_edit_editors);
        assertEquals(1, editors.getChildCount());
        assertEquals("me@example.com", ((TextView) editor.findViewById(R.id.contact_edit_header_account_name)).getText().toString());
        assertEquals(editor.getString(R.string.contact_edit_account_type, "Google"),
                ((TextView) editor.findViewById(R.id.contact_edit_header_account_type)).getText().toString());

        ((EditText) editor.findViewById(R.id.contact_edit_first_name)).setText("Grace");
        editor.findViewById(R.id.yes_button).performClick();
        ScreenHost.waitFor(new ScreenHost.Condition()
        {
            public boolean holds()
            {
                return editor.isFinishing();
            }
        });

        Cursor raw = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE },
                null, null, null);
        assertEquals(1, raw.getCount());
        raw.moveToFirst();
        assertEquals("me@example.com", raw.getString(0));
        assertEquals("com.google", raw.getString(1));
        raw.close();
    }
}
