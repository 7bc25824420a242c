package com.dalvato.phonebook.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactProviders;
import com.dalvato.phonebook.ui.MainActivity;
import com.dalvato.phonebook.ui.PhoneBookActivity;
import com.dalvato.phonebook2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Contacts tab (PhoneBookActivity): the list, the search-and-dial keypad (or, with the market
 * mode off, the dialpad that opens the dialer), opening a card, adding a contact, and the context
 * menu of a row (favourite, delete, send as vCard).
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookTest
{
    private Context mContext;
    private ContactAccess mAccess;
    private ContactHandle mAda;
    private ContactHandle mBob;

    @Before
    public void setUp()
    {
        ContactProviders.register();
        mContext = RuntimeEnvironment.getApplication();
        mAccess = ContactAccessFactory.create(mContext);
        mAda = ContactProviders.addContact(mContext, "Ada", "Lovelace", "+33611111111");
        mBob = ContactProviders.addContact(mContext, "Bob", "Kahn", "+33622222222");
    }

    private static PhoneBookActivity open() throws InterruptedException
    {
        final PhoneBookActivity tab = ScreenHost.start(PhoneBookActivity.class, new Intent(RuntimeEnvironment.getApplication(), PhoneBookActivity.class));
        waitForRows(tab, 2);
        return tab;
    }

    private static void waitForRows(final PhoneBookActivity a_Tab, final int a_Rows) throws InterruptedException
    {
        ScreenHost.waitFor(new ScreenHost.Condition()
        {
            public boolean holds()
            {
                return list(a_Tab).getAdapter().getCount() == a_Rows;
            }
        });
    }

    private static ListView list(PhoneBookActivity a_Tab)
    {
        return (ListView) a_Tab.findViewById(android.R.id.list);
    }

    private static String name(PhoneBookActivity a_Tab, int a_Row)
    {
        ShadowLooper.idleMainLooper();
        return ((TextView) list(a_Tab).getChildAt(a_Row).findViewById(R.id.name)).getText().toString();
    }

    /** long press on a row, then the context menu item titled a_Title */
    private static void contextItem(PhoneBookActivity a_Tab, int a_Row, int a_Title)
    {
        ShadowLooper.idleMainLooper();
        View row = list(a_Tab).getChildAt(a_Row);
        row.performLongClick();
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++)
        {
            if (items.getItem(i).toString().startsWith(a_Tab.getString(a_Title)))
            {
                shadowOf(menu.getListView()).performItemClick(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no item " + a_Tab.getString(a_Title));
    }

    @Test
    public void listsTheContactsAndOpensTheCard() throws Exception
    {
        PhoneBookActivity tab = open();
        assertEquals("Ada Lovelace", name(tab, 0));
        assertEquals("Bob Kahn", name(tab, 1));
        // the A-Z index: B starts at the second row, Z after the last one
        android.widget.SectionIndexer index = (android.widget.SectionIndexer) list(tab).getAdapter();
        assertEquals(1, index.getPositionForSection(1));
        assertEquals(2, index.getPositionForSection(25));

        shadowOf(list(tab)).performItemClick(1);
        Intent card = shadowOf(tab).getNextStartedActivity();
        assertEquals(ContactCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(mBob.ContactId, Long.parseLong(card.getData().getLastPathSegment()));
    }

    @Test
    public void fastScrollLetterIsTheRowsSection() throws Exception
    {
        ContactProviders.addContact(mContext, "Yusuf", "Demir", "+33633333333");
        PhoneBookActivity tab = ScreenHost.start(PhoneBookActivity.class, new Intent(mContext, PhoneBookActivity.class));
        waitForRows(tab, 3);
        android.widget.SectionIndexer index = (android.widget.SectionIndexer) list(tab).getAdapter();
        assertEquals(1, index.getSectionForPosition(1));
        assertEquals(24, index.getSectionForPosition(2));
    }

    @Test
    public void photoClickShowsTheQuickContact() throws Exception
    {
        MainActivity main = ScreenHost.start(MainActivity.class, new Intent(mContext, MainActivity.class));
        PhoneBookActivity tab = (PhoneBookActivity) main.getLocalActivityManager().getCurrentActivity();
        waitForRows(tab, 2);
        ShadowLooper.idleMainLooper();
        list(tab).getChildAt(1).findViewById(R.id.photo).performClick();
        Intent quick = shadowOf(tab).getNextStartedActivity();
        assertEquals(android.provider.ContactsContract.QuickContact.ACTION_QUICK_CONTACT, quick.getAction());
        assertEquals(mBob.ContactId, Long.parseLong(quick.getData().getLastPathSegment()));
    }

    @Test
    public void searchAndDialKeepsTheMatchingNames() throws Exception
    {
        // the search hides the main screen's tab bar, so the tab runs inside MainActivity
        MainActivity main = ScreenHost.start(MainActivity.class, new Intent(mContext, MainActivity.class));
        PhoneBookActivity tab = (PhoneBookActivity) main.getLocalActivityManager().getCurrentActivity();
        waitForRows(tab, 2);
        tab.findViewById(R.id.title_button_search).performClick();
        tab.findViewById(R.id.two).performClick();
        tab.findViewById(R.id.three).performClick();
        waitForRows(tab, 1);
        assertEquals(mAda.ContactId, list(tab).getAdapter().getItemId(0));
    }

    @Test
    public void groupChoiceShowsTheFavouritesOnly() throws Exception
    {
        mAccess.setStarred(mBob, true);
        PhoneBookActivity tab = open();
        tab.findViewById(R.id.title_layout).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog groups = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(tab.getString(R.string.filter_starredInAndroid), groups.getListView().getAdapter().getItem(3).toString());
        shadowOf(groups.getListView()).performItemClick(3);
        waitForRows(tab, 1);
        assertEquals(mBob.ContactId, list(tab).getAdapter().getItemId(0));
    }

    @Test
    public void theTitleBarOpensTheGroupsAgainAfterTheBackKey() throws Exception
    {
        PhoneBookActivity tab = open();
        tab.findViewById(R.id.title_layout).performClick();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(tab.findViewById(R.id.title_layout).isEnabled());
    }

    @Test
    public void aClosedTabNoLongerWatchesTheEvents() throws Exception
    {
        int watchers = shadowOf(mContext.getContentResolver()).getContentObservers(com.dalvato.service.event.Event.CONTENT_URI).size();
        org.robolectric.android.controller.ActivityController<PhoneBookActivity> tab =
                org.robolectric.Robolectric.buildActivity(PhoneBookActivity.class, new Intent(mContext, PhoneBookActivity.class)).setup();
        waitForRows(tab.get(), 2);
        tab.pause().stop().destroy();
        assertEquals(watchers, shadowOf(mContext.getContentResolver()).getContentObservers(com.dalvato.service.event.Event.CONTENT_URI).size());
    }

    @Test
    public void addButtonOpensTheEditor() throws Exception
    {
        PhoneBookActivity tab = open();
        tab.findViewById(R.id.title_button_add).performClick();
        Intent insert = shadowOf(tab).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(EditContactActivityEx.class.getName(), insert.getComponent().getClassName());
    }

    @Test
    public void contextMenuStarsDeletesAndSendsAsVcard() throws Exception
    {
        PhoneBookActivity tab = open();
        contextItem(tab, 0, R.string.menu_addStar);
        assertTrue(mAccess.isStarred(mAda));

        contextItem(tab, 0, R.string.menu_vcardSendto);
        Intent chooser = shadowOf(tab).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().contains("as_vcard/" + mAda.LookupKey));
        // what the receiving app reads there
        java.io.InputStream in = mContext.getContentResolver().openInputStream((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        String vcard = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        assertTrue(vcard, vcard.startsWith("BEGIN:VCARD\r\n") && vcard.contains("\r\nN:Lovelace;Ada;;;\r\nFN:Ada Lovelace\r\n")
                && vcard.contains("\r\nTEL;TYPE=CELL:+33611111111\r\n") && vcard.endsWith("END:VCARD\r\n"));

        contextItem(tab, 1, R.string.menu_deleteContact);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(mAccess.isContactExist(mBob));
        assertEquals(1, mAccess.getCount());
    }

    @Test
    public void callKeyCallsTheNumberPickedOfTwo() throws Exception
    {
        ContactProviders.addContact(mContext, "Cleo", "Moreau", "+33633333333", "+33644444444");
        MainActivity main = ScreenHost.start(MainActivity.class, new Intent(mContext, MainActivity.class));
        PhoneBookActivity tab = (PhoneBookActivity) main.getLocalActivityManager().getCurrentActivity();
        waitForRows(tab, 3);
        // the keypad moves the selection to Cleo's row, the Call key opens the chooser of her numbers
        list(tab).requestFocus();
        for (int i = 0; i < 2; i++)
        {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        }
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
        ShadowLooper.idleMainLooper();
        ListView numbers = (ListView) ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        assertEquals("+33644444444", ((TextView) numbers.getChildAt(1).findViewById(R.id.text)).getText().toString());
        shadowOf(numbers).performItemClick(1);
        ShadowLooper.idleMainLooper();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("+33644444444", call.getData().getSchemeSpecificPart());
    }

    @Test
    public void withTheMarketModeOffTheDialpadOpensTheDialer() throws Exception
    {
        boolean market = AppConfig.SEARCH_N_DIAL_MODE_MARKET;
        AppConfig.SEARCH_N_DIAL_MODE_MARKET = false;
        try
        {
            // a user's finger: the screen is in touch mode, the list keeps no selection
            org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
            MainActivity main = ScreenHost.start(MainActivity.class, new Intent(mContext, MainActivity.class));
            PhoneBookActivity tab = (PhoneBookActivity) main.getLocalActivityManager().getCurrentActivity();
            waitForRows(tab, 2);
            // a finger on the middle of the dialpad, where its keys are
            View dialpad = tab.findViewById(R.id.dialpad);
            int[] at = new int[2];
            dialpad.getLocationInWindow(at);
            float x = at[0] + dialpad.getWidth() / 2f;
            float y = at[1] + dialpad.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            main.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
            ShadowLooper.idleMainLooper();
            assertTrue(ScreenHost.next(main) instanceof DialerActivity);
        }
        finally
        {
            AppConfig.SEARCH_N_DIAL_MODE_MARKET = market;
        }
    }
}
