package com.dalvato.phonebook.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The contact pad, the card's first tab: call, text and email the main contact points, and the
 * contact-point panel listing every number.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPadTest
{
    private Context mContext;
    private ContactHandle mAda;

    @Before
    public void setUp()
    {
        ContactProviders.register();
        mContext = RuntimeEnvironment.getApplication();
        mAda = ContactProviders.addContact(mContext, "Ada", "Lovelace", "+33611111111");
        ContactAccess.ContactField work = new ContactAccess.ContactField();
        work.Kind = ContactAccess.KIND_PHONE;
        work.Type = android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        work.Data1 = "+33140000000";
        ContactAccessFactory.create(mContext).addField(mAda, work);
        ContactAccess.ContactField email = new ContactAccess.ContactField();
        email.Kind = ContactAccess.KIND_EMAIL;
        email.Type = android.provider.ContactsContract.CommonDataKinds.Email.TYPE_HOME;
        email.Data1 = "ada@example.org";
        ContactAccessFactory.create(mContext).addField(mAda, email);
    }

    private ContactPadActivity openPad() throws InterruptedException
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, mAda.getContactBasedUri(), mContext, ContactCardActivity.class);
        ContactCardActivity card = ScreenHost.start(ContactCardActivity.class, intent);
        final ContactPadActivity pad = (ContactPadActivity) card.getLocalActivityManager().getCurrentActivity();
        ScreenHost.waitFor(new ScreenHost.Condition()
        {
            public boolean holds()
            {
                return pad.findViewById(R.id.contact_pad_button_call).isEnabled()
                        && pad.findViewById(R.id.contact_pad_button_email).isEnabled();
            }
        });
        return pad;
    }

    private static Intent clicked(Activity a_Pad, int a_Button)
    {
        a_Pad.findViewById(a_Button).performClick();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(a_Pad).getNextStartedActivity();
        if (started == null)
        {
            started = shadowOf(a_Pad.getParent()).getNextStartedActivity();
        }
        assertNotNull(started);
        return started;
    }

    @Test
    public void padCallsTextsAndEmailsTheContact() throws Exception
    {
        ContactPadActivity pad = openPad();

        Intent call = clicked(pad, R.id.contact_pad_button_call);
        // the mobile number is the main one
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel", call.getData().getScheme());
        assertEquals("+33611111111", call.getData().getSchemeSpecificPart());

        Intent text = clicked(pad, R.id.contact_pad_button_text);
        assertEquals(Intent.ACTION_SENDTO, text.getAction());
        assertEquals("+33611111111", text.getData().getSchemeSpecificPart());

        Intent mail = clicked(pad, R.id.contact_pad_button_email);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("ada@example.org", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void callPanelListsEveryNumber() throws Exception
    {
        ContactPadActivity pad = openPad();
        pad.findViewById(R.id.contact_pad_button_call_down).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, pad.findViewById(R.id.contact_point_layout).getVisibility());
        ListView numbers = pad.getListView();
        assertEquals(2, numbers.getAdapter().getCount());
    }

    @Test
    public void longPressOnCallOpensThePanelAndCallsNobody() throws Exception
    {
        ContactPadActivity pad = openPad();
        View call = pad.findViewById(R.id.contact_pad_button_call);
        long down = SystemClock.uptimeMillis();
        call.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ShadowLooper.idleMainLooper(2 * ViewConfiguration.getLongPressTimeout(), TimeUnit.MILLISECONDS);
        call.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();

        assertEquals(View.VISIBLE, pad.findViewById(R.id.contact_point_layout).getVisibility());
        assertNull(shadowOf(pad).getNextStartedActivity());
        assertNull(shadowOf(pad.getParent()).getNextStartedActivity());
    }
}
