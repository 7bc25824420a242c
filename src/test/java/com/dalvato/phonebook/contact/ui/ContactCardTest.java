package com.dalvato.phonebook.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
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

/**
 * The contact card opened on its details tab (toolbarItemId 2, as the activity list's "view
 * contact" does): header, the fields, and the edit and delete options of the tab.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactCardTest
{
    private Context mContext;
    private ContactHandle mAda;

    @Before
    public void setUp()
    {
        ContactProviders.register();
        mContext = RuntimeEnvironment.getApplication();
        mAda = ContactProviders.addContact(mContext, "Ada", "Lovelace", "+33611111111");
    }

    private ContactViewActivityEx openDetails(final ContactCardActivity[] a_Card) throws InterruptedException
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, mAda.getContactBasedUri(), mContext, ContactCardActivity.class);
        intent.putExtra(ContactCardActivity.EXTRA_TOOLBAR_ITEM_ID, ContactCardActivity.EDIT_CONTACT_ID);
        final ContactCardActivity card = ScreenHost.start(ContactCardActivity.class, intent);
        a_Card[0] = card;
        ScreenHost.waitFor(new ScreenHost.Condition()
        {
            public boolean holds()
            {
                return ((TextView) card.findViewById(R.id.contact_name)).getText().length() > 0;
            }
        });
        return (ContactViewActivityEx) card.getLocalActivityManager().getCurrentActivity();
    }

    @Test
    public void detailsTabShowsTheContactAndOpensTheEditor() throws Exception
    {
        ContactCardActivity[] card = new ContactCardActivity[1];
        ContactViewActivityEx details = openDetails(card);

        assertEquals("Ada Lovelace", ((TextView) card[0].findViewById(R.id.contact_name)).getText().toString());
        java.util.List<String> texts = new java.util.ArrayList<String>();
        com.dalvato.app.StartHost.visibleTexts(details.getWindow().getDecorView(), texts);
        boolean phoneShown = texts.toString().contains("+33611111111");
        assertTrue(phoneShown);

        shadowOf(details).clickMenuItem(R.id.menu_edit);
        Intent edit = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals(EditContactActivityEx.class.getName(), edit.getComponent().getClassName());
    }

    @Test
    public void everyTabOfTheCardOpens() throws Exception
    {
        ContactCardActivity[] card = new ContactCardActivity[1];
        openDetails(card);
        Class<?>[] tabs = { ContactPadActivity.class, ContactEventListActivity.class, ContactViewActivityEx.class,
                ContactConversationActivity.class, ContactProfilesActivity.class };
        com.dalvato.widget.ToolbarHost host = card[0].getTabHost();
        assertEquals(tabs.length, host.getTabCount());
        for (int i = 0; i < tabs.length; i++)
        {
            host.setCurrentTab(i);
            ShadowLooper.idleMainLooper();
            Activity tab = card[0].getLocalActivityManager().getCurrentActivity();
            assertEquals(tabs[i], tab.getClass());
            assertTrue(tabs[i].getSimpleName(), !tab.isFinishing());
        }
    }

    @Test
    public void deleteFromTheDetailsTabRemovesTheContact() throws Exception
    {
        ContactViewActivityEx details = openDetails(new ContactCardActivity[1]);
        shadowOf(details).clickMenuItem(R.id.menu_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(0, ContactAccessFactory.create(mContext).getCount());
    }
}
