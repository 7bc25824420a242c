package com.dalvato.phonebook.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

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

/**
 * The dialer of the Contacts tab: dial the typed number, and save it into a contact picked in
 * the contact selection (an existing one, or the "new contact" line).
 */
@RunWith(RobolectricTestRunner.class)
public class DialerTest
{
    private ContactAccess mAccess;
    private ContactHandle mAda;

    @Before
    public void setUp()
    {
        ContactProviders.register();
        mAccess = ContactAccessFactory.create(RuntimeEnvironment.getApplication());
        mAda = ContactProviders.addContact(RuntimeEnvironment.getApplication(), "Ada", "Lovelace", "+33611111111");
    }

    private static DialerActivity dial(String a_Keys)
    {
        DialerActivity dialer = ScreenHost.start(DialerActivity.class, new Intent(RuntimeEnvironment.getApplication(), DialerActivity.class));
        int[] keys = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine };
        for (char c : a_Keys.toCharArray())
        {
            dialer.findViewById(keys[c - '0']).performClick();
        }
        return dialer;
    }

    /** picks the line a_Position of the contact selection the dialer's save button opens */
    private static Activity pick(final Activity a_Dialer, int a_Position) throws Exception
    {
        a_Dialer.findViewById(R.id.saveButton).performClick();
        final Activity selection = ScreenHost.next(a_Dialer);
        final ListView list = (ListView) selection.findViewById(R.id.list1);
        ScreenHost.waitFor(new ScreenHost.Condition()
        {
            public boolean holds()
            {
                return list.getAdapter().getCount() > 1;
            }
        });
        shadowOf(list).performItemClick(a_Position);
        selection.findViewById(R.id.yes_button).performClick();
        shadowOf(a_Dialer).receiveResult(selection.getIntent(), shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        return ScreenHost.next(ScreenHost.next(a_Dialer));
    }

    private static void save(final Activity a_Editor) throws InterruptedException
    {
        a_Editor.findViewById(R.id.yes_button).performClick();
        ScreenHost.waitFor(new ScreenHost.Condition()
        {
            public boolean holds()
            {
                return a_Editor.isFinishing();
            }
        });
    }

    @Test
    public void typedNumberIsCalled()
    {
        DialerActivity dialer = dial("0612");
        assertEquals("0612", ((EditText) dialer.findViewById(R.id.digits)).getText().toString());
        assertTrue(dialer.findViewById(R.id.call).isEnabled());
        dialer.findViewById(R.id.call).performClick();

        Intent call = shadowOf(dialer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0612", call.getDataString());
    }

    @Test
    public void numberIsSavedIntoAnExistingContact() throws Exception
    {
        Activity editor = pick(dial("0140000000"), 1);
        assertEquals(Intent.ACTION_EDIT, editor.getIntent().getAction());
        save(editor);

        ContactAccess.ContactFieldsIterator phones = mAccess.getAllFields(mAda, ContactAccess.KIND_PHONE, null);
        assertEquals(2, phones.getCount());
    }

    @Test
    public void numberIsSavedAsANewContact() throws Exception
    {
        Activity editor = pick(dial("0140000000"), 0);
        assertEquals(Intent.ACTION_INSERT, editor.getIntent().getAction());
        ((EditText) editor.findViewById(R.id.contact_edit_first_name)).setText("Front desk");
        save(editor);

        ContactHandle desk = mAccess.getContactHandleWithPhoneNumber("0140000000");
        assertEquals("Front desk", mAccess.getName(desk));
        assertEquals(2, mAccess.getCount());
    }
}
