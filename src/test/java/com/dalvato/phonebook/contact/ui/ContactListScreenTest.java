package com.dalvato.phonebook.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactProviders;
import com.dalvato.phonebook2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/**
 * ContactListActivity as the More tab and the "add to contact" actions open it: the most called
 * list and its reset, the birthday list, and the insert-or-edit chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListScreenTest
{
    private Context mContext;
    private ContactHandle mAda;
    private ContactHandle mBob;

    @Before
    public void setUp()
    {
        ContactProviders.register();
        mContext = RuntimeEnvironment.getApplication();
        mAda = ContactProviders.addContact(mContext, "Ada", "Lovelace", "+33611111111");
        mBob = ContactProviders.addContact(mContext, "Bob", "Kahn", "+33622222222");
    }

    private static ContactListActivity open(Intent a_Intent) throws InterruptedException
    {
        final ContactListActivity list = ScreenHost.start(ContactListActivity.class, a_Intent);
        ScreenHost.waitFor(new ScreenHost.Condition()
        {
            public boolean holds()
            {
                return list.getListAdapter().getCount() > 0;
            }
        });
        return list;
    }

    private void setTimesContacted(ContactHandle a_Handle, int a_Times)
    {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.TIMES_CONTACTED, a_Times);
        mContext.getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + "=?",
                new String[] { String.valueOf(a_Handle.ContactId) });
    }

    @Test
    public void mostCalledListsByCallCountAndIsReset() throws Exception
    {
        setTimesContacted(mAda, 3);
        setTimesContacted(mBob, 7);
        ContactListActivity list = open(new Intent(mContext, ContactListActivity.class).putExtra(ContactListActivity.EXTRA_MODE, 1));

        assertEquals(2, list.getListAdapter().getCount());
        assertEquals(mBob.ContactId, list.getListAdapter().getItemId(0));
        ListView view = list.getListView();
        assertEquals("7", ((TextView) view.getChildAt(0).findViewById(R.id.message_icon_text)).getText().toString());

        shadowOf(list).clickMenuItem(android.view.Menu.FIRST + 1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Cursor mostCalled = ContactAccessFactory.create(mContext).queryContactList(new int[] { 5 }, new String[] { "0" }, 0);
        assertEquals(0, mostCalled.getCount());
        mostCalled.close();
    }

    @Test
    public void birthdaysAreListedAndOpenTheCard() throws Exception
    {
        ContactAccess.ContactField birthday = new ContactAccess.ContactField();
        birthday.Kind = ContactAccess.KIND_BIRTHDAY;
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DAY_OF_YEAR, 3);
        birthday.Data1 = String.format("%04d-%02d-%02d", 1980, soon.get(Calendar.MONTH) + 1, soon.get(Calendar.DAY_OF_MONTH));
        ContactAccessFactory.create(mContext).addField(mAda, birthday);

        ContactListActivity list = open(new Intent(mContext, ContactListActivity.class).putExtra(ContactListActivity.EXTRA_MODE, 2));
        assertEquals(1, list.getListAdapter().getCount());
        ListView view = list.getListView();
        assertEquals("Ada Lovelace", ((TextView) view.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // date and age beside the days left, in a row of normal height
        TextView dateAndAge = (TextView) view.getChildAt(0).findViewById(R.id.message_text);
        assertTrue(dateAndAge.getWidth() > 0 && dateAndAge.getLineCount() <= 2);
        assertTrue(view.getChildAt(0).getHeight() < view.getHeight() / 4);

        shadowOf(view).performItemClick(0);
        Intent card = shadowOf(list).getNextStartedActivity();
        assertEquals(ContactCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(mAda.ContactId, Long.parseLong(card.getData().getLastPathSegment()));
    }

    @Test
    public void insertOrEditChooserForwardsTheNumber() throws Exception
    {
        Intent chooser = new Intent(Intent.ACTION_INSERT_OR_EDIT, null, mContext, ContactListActivity.class).putExtra("PHONE_NUMBER", "0140000000");
        ContactListActivity list = open(chooser);
        shadowOf(list.getListView()).performItemClick(0);
        Intent insert = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("0140000000", insert.getStringExtra("PHONE_NUMBER"));

        list = open(chooser);
        shadowOf(list.getListView()).performItemClick(2);
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(mBob.ContactId, Long.parseLong(edit.getData().getLastPathSegment()));
        assertEquals(EditContactActivityEx.class.getName(), edit.getComponent().getClassName());
    }
}
