package com.dalvato.phonebook.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactProviders;
import com.dalvato.phonebook2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Create and edit a contact through the editor the app starts (EditContactActivityEx, which
 * hands over to ContactEditActivityEx20), and the refused empty save.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactEditorTest
{
    private ContactAccess mAccess;

    @Before
    public void setUp()
    {
        ContactProviders.register();
        mAccess = ContactAccessFactory.create(RuntimeEnvironment.getApplication());
    }

    private static Activity openEditor(Intent a_Intent) throws Exception
    {
        Activity chooser = ScreenHost.start(EditContactActivityEx.class, a_Intent);
        assertTrue(chooser.isFinishing());
        return ScreenHost.next(chooser);
    }

    /** the controller of the editor the chooser hands a_Intent over to, created and resumed */
    private static ActivityController<? extends Activity> editorController(Intent a_Intent) throws Exception
    {
        Activity chooser = ScreenHost.start(EditContactActivityEx.class, a_Intent);
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** the EditTexts of the editor named a_Id, in layout order */
    private static List<EditText> fields(View a_Root, int a_Id)
    {
        List<EditText> found = new ArrayList<EditText>();
        collect(a_Root, a_Id, found);
        return found;
    }

    private static void collect(View a_View, int a_Id, List<EditText> a_Found)
    {
        if (a_View.getId() == a_Id && a_View instanceof EditText)
        {
            a_Found.add((EditText) a_View);
        }
        if (a_View instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) a_View).getChildCount(); i++)
            {
                collect(((ViewGroup) a_View).getChildAt(i), a_Id, a_Found);
            }
        }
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
    public void createContactWithNameTwoPhonesAndEmail() throws Exception
    {
        Activity editor = openEditor(new Intent(Intent.ACTION_INSERT));
        ((EditText) editor.findViewById(R.id.contact_edit_first_name)).setText("Grace");
        ((EditText) editor.findViewById(R.id.contact_edit_last_name)).setText("Hopper");
        View phones = editor.findViewById(R.id.contact_edit_container_phones);
        fields(phones, R.id.contact_edit_data).get(0).setText("+33611111111");
        fields(editor.findViewById(R.id.contact_edit_container_emails), R.id.contact_edit_data).get(0).setText("grace@example.org");

        // "add more": a second phone, of the third phone type (work)
        LinearLayout editorView = (LinearLayout) ((ViewGroup) editor.findViewById(R.id.contact_edit_editors)).getChildAt(0);
        editorView.getChildAt(editorView.getChildCount() - 1).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ExpandableListView types = (ExpandableListView) shadowOf(dialog).getView();
        types.expandGroup(0);
        types.performItemClick(null, types.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 2)), 0);
        fields(phones, R.id.contact_edit_data).get(1).setText("+33622222222");

        save(editor);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Uri created = shadowOf(editor).getResultIntent().getData();
        ContactHandle handle = ContactAccessFactory.create(RuntimeEnvironment.getApplication(), created);
        assertEquals("Grace Hopper", mAccess.getName(handle));
        ContactAccess.ContactFieldsIterator saved = mAccess.getAllFields(handle, ContactAccess.KIND_PHONE, null);
        assertEquals(2, saved.getCount());
        // the types chosen in the editor come back as ContactAccess types
        ContactAccess.ContactField first = saved.next();
        ContactAccess.ContactField second = saved.next();
        assertEquals("+33611111111", first.Data1);
        assertEquals(ContactAccess.TYPE_MOBILE, first.Type);
        assertEquals("+33622222222", second.Data1);
        assertEquals(ContactAccess.TYPE_WORK, second.Type);
        ContactAccess.ContactFieldsIterator emails = mAccess.getAllFields(handle, ContactAccess.KIND_EMAIL, null);
        assertEquals("grace@example.org", emails.next().Data1);
    }

    @Test
    public void editContactChangesItsNameAndKeepsItsPhone() throws Exception
    {
        ContactHandle handle = ContactProviders.addContact(RuntimeEnvironment.getApplication(), "Alan", "Turing", "+441111111");
        Uri uri = ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath(String.valueOf(handle.ContactId)).build();

        Activity editor = openEditor(new Intent(Intent.ACTION_EDIT, uri));
        EditText first = (EditText) editor.findViewById(R.id.contact_edit_first_name);
        assertEquals("Alan", first.getText().toString());
        first.setText("Alan M.");
        save(editor);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Alan M. Turing", mAccess.getName(handle));
        assertEquals("+441111111", mAccess.getAllFields(handle, ContactAccess.KIND_PHONE, null).next().Data1);
    }

    @Test
    public void emptyNewContactIsNotSaved() throws Exception
    {
        Activity editor = openEditor(new Intent(Intent.ACTION_INSERT));
        save(editor);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertEquals(0, mAccess.getCount());
    }

    @Test
    public void saveEndingWhileTheEditorIsPausedFinishesItOnResume() throws Exception
    {
        ActivityController<? extends Activity> controller = editorController(new Intent(Intent.ACTION_INSERT));
        Activity editor = controller.get();
        ((EditText) editor.findViewById(R.id.contact_edit_first_name)).setText("Edsger");
        // the save runs at once; its end waits on the main thread while the user is away
        ShadowPausedAsyncTask.overrideExecutor(new Executor()
        {
            public void execute(Runnable a_Command)
            {
                a_Command.run();
            }
        });
        editor.findViewById(R.id.yes_button).performClick();
        controller.pause();
        ShadowLooper.idleMainLooper();
        controller.resume();

        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(1, mAccess.getCount());
    }
}
