package com.dalvato.phonebook.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactProviders;
import com.dalvato.phonebook2.R;
import com.dalvato.service.event.Event;
import com.dalvato.service.im.BMessageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * The chat with a contact (the contact card's chat tab): a message typed and sent becomes a chat
 * event handed to the message manager, and shows in the conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactConversationActivityTest {

    @Test
    public void aSentMessageBecomesAChatEvent() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContactProviders.register();
        ContactHandle anne = ContactProviders.addContact(context, "Anne", "Martin", "+33611111111");
        Intent intent = new Intent(Intent.ACTION_VIEW, anne.getContactBasedUri());
        intent.putExtra("EXTRA_URI", "sip:+33611111111@rcs.test");
        ContactConversationActivity activity = Robolectric.buildActivity(ContactConversationActivity.class, intent)
                .setup().get();

        ((TextView) activity.findViewById(R.id.conv_field)).setText("hello Anne");
        activity.findViewById(R.id.conv_send).performClick();
        ShadowLooper.idleMainLooper();

        Cursor c = context.getContentResolver().query(Event.CONTENT_URI,
                new String[] { "_id", "_type", "_status", "_data", "_msisdn", "_contactid" }, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(103, c.getInt(1));
        assertEquals(0, c.getInt(2));
        assertEquals("hello Anne", c.getString(3));
        assertEquals("sip:+33611111111@rcs.test", c.getString(4));
        assertEquals(anne.ContactId, c.getLong(5));
        long id = c.getLong(0);
        c.close();

        // handed to the message manager
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent send = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.dalvato.phonebook.message", send.getAction());
        assertEquals(id, send.getLongExtra(BMessageManager.PARAM_MESSAGE_ID, -1));

        // and shown in the conversation
        for (int i = 0; i < 500 && ((ListView) activity.findViewById(R.id.conversation_list)).getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, ((ListView) activity.findViewById(R.id.conversation_list)).getAdapter().getCount());
    }

    @Test
    public void theHeaderNamesTheContact() throws Exception {
        ContactProviders.register();
        ContactHandle yann = ContactProviders.addContact(RuntimeEnvironment.getApplication(), "Yann", "Le Goff", "+33644444444");
        final ContactConversationActivity activity = ScreenHost.start(ContactConversationActivity.class,
                new Intent(Intent.ACTION_VIEW, yann.getContactBasedUri()));
        final TextView name = (TextView) activity.findViewById(R.id.contact_name);
        ScreenHost.waitFor(new ScreenHost.Condition() {
            public boolean holds() {
                return name.getText().toString().startsWith("Yann");
            }
        });
        assertEquals("Yann Le Goff", name.getText().toString());
    }

    private static void addMessage(Context a_Context, String a_From, String a_Text) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("_type", 103);
        values.put("_status", 1);
        values.put("_msisdn", a_From);
        values.put("_data", a_Text);
        values.put("_begin", System.currentTimeMillis());
        values.put("_created", System.currentTimeMillis());
        a_Context.getContentResolver().insert(Event.CONTENT_URI, values);
    }

    @Test
    public void anUnknownBuddysConversationMatchesItsNumberInAnyForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContactProviders.register();
        addMessage(context, "sip:+33622222222@rcs.test", "one");
        addMessage(context, "tel:+33622222222", "two");
        addMessage(context, "sip:+33633333333@rcs.test", "someone else");
        Intent intent = new Intent();
        intent.putExtra("EXTRA_URI", "sip:+33622222222@rcs.test");
        ContactConversationActivity activity = Robolectric.buildActivity(ContactConversationActivity.class, intent)
                .setup().get();
        ListView list = (ListView) activity.findViewById(R.id.conversation_list);
        for (int i = 0; i < 500 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, list.getAdapter().getCount());
    }
}
