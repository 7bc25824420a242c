package com.dalvato.phonebook.contact.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.GridView;
import android.widget.EditText;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactProviders;
import com.dalvato.phonebook2.R;
import com.dalvato.tools.ContactPhotoTools;
import com.dalvato.widget.AddPhotoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The contact photo of the editor: an avatar picked through AddPhotoActivity and the avatar
 * library (reached by the PICK_AVATAR action), and the reset by a long press.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPhotoTest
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
        return ScreenHost.next(ScreenHost.start(EditContactActivityEx.class, a_Intent));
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

    /** the result of a_Child handed back to a_Parent, as the system does when it finishes */
    private static void returnResult(Activity a_Child, Activity a_Parent)
    {
        shadowOf(a_Parent).receiveResult(a_Child.getIntent(), shadowOf(a_Child).getResultCode(), shadowOf(a_Child).getResultIntent());
    }

    @Test
    public void avatarFromTheLibraryBecomesTheContactPhoto() throws Exception
    {
        Activity editor = openEditor(new Intent(Intent.ACTION_INSERT));
        ((EditText) editor.findViewById(R.id.contact_edit_first_name)).setText("Linus");
        editor.findViewById(R.id.contact_edit_photo).performClick();

        AddPhotoActivity addPhoto = (AddPhotoActivity) ScreenHost.next(editor);
        assertEquals(3, addPhoto.getListAdapter().getCount());
        shadowOf(addPhoto.getListView()).performItemClick(2);

        Intent pickAvatar = shadowOf(addPhoto).peekNextStartedActivity();
        ResolveInfo library = addPhoto.getPackageManager().resolveActivity(pickAvatar, 0);
        assertEquals(BAvatarLibraryView.class.getName(), library.activityInfo.name);
        Intent started = shadowOf(addPhoto).getNextStartedActivity();
        Activity avatars = ScreenHost.start(BAvatarLibraryView.class, new Intent(started));
        GridView grid = (GridView) avatars.findViewById(R.id.myGrid);
        shadowOf(grid).performItemClick(4);
        assertEquals(R.drawable.avatar_60_05, shadowOf(avatars).getResultIntent().getIntExtra("EXTRA_AVATAR_ID", -1));

        shadowOf(addPhoto).receiveResult(started, shadowOf(avatars).getResultCode(), shadowOf(avatars).getResultIntent());
        returnResult(addPhoto, editor);
        save(editor);

        Uri created = shadowOf(editor).getResultIntent().getData();
        ContactHandle handle = ContactAccessFactory.create(RuntimeEnvironment.getApplication(), created);
        assertNotNull(mAccess.getPhoto(handle));
    }

    @Test
    public void galleryPictureIsCroppedIntoTheContactPhoto() throws Exception
    {
        // the picture the gallery returns: a 400x300 image in the app's files
        java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "gallery.png");
        android.graphics.Bitmap image = android.graphics.Bitmap.createBitmap(400, 300, android.graphics.Bitmap.Config.ARGB_8888);
        image.eraseColor(0xFF3366CC);
        java.io.FileOutputStream out = new java.io.FileOutputStream(picture);
        image.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        Activity editor = openEditor(new Intent(Intent.ACTION_INSERT));
        ((EditText) editor.findViewById(R.id.contact_edit_first_name)).setText("Margaret");
        editor.findViewById(R.id.contact_edit_photo).performClick();
        AddPhotoActivity addPhoto = (AddPhotoActivity) ScreenHost.next(editor);
        shadowOf(addPhoto.getListView()).performItemClick(0);
        Intent gallery = shadowOf(addPhoto).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(addPhoto).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Activity crop = ScreenHost.next(addPhoto);
        crop.findViewById(R.id.buttonOk).performClick();
        returnResult(crop, addPhoto);
        assertEquals(2, shadowOf(addPhoto).getResultCode());
        returnResult(addPhoto, editor);
        save(editor);

        Uri created = shadowOf(editor).getResultIntent().getData();
        assertNotNull(mAccess.getPhoto(ContactAccessFactory.create(RuntimeEnvironment.getApplication(), created)));
    }

    @Test
    public void cameraPictureThatCannotBeOpenedAnswersAnError() throws Exception
    {
        Activity editor = openEditor(new Intent(Intent.ACTION_INSERT));
        editor.findViewById(R.id.contact_edit_photo).performClick();
        AddPhotoActivity addPhoto = (AddPhotoActivity) ScreenHost.next(editor);

        // the camera (request 1) answers with the address of a picture that is not there; the
        // camera itself is not started, as the host has no media provider to hand it the output
        java.io.File missing = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "missing.jpg");
        shadowOf(addPhoto).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));

        assertEquals(AddPhotoActivity.SELECT_PHOTO_ERROR, shadowOf(addPhoto).getResultCode());
        assertEquals(true, addPhoto.isFinishing());
    }

    @Test
    public void longPressResetsThePhoto() throws Exception
    {
        ContactHandle handle = ContactProviders.addContact(RuntimeEnvironment.getApplication(), "Ken", "Thompson", "+1555");
        byte[] photo = com.dalvato.tools.ImageTools.bitmapToByteArray(
                ContactPhotoTools.getDefaultPhotoManThumbnail(RuntimeEnvironment.getApplication()), android.graphics.Bitmap.CompressFormat.PNG, 100);
        ContactPhotoTools.setContactPhoto(RuntimeEnvironment.getApplication(), mAccess, handle.ContactId, photo);
        assertNotNull(mAccess.getPhoto(handle));

        Uri uri = ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath(String.valueOf(handle.ContactId)).build();
        Activity editor = openEditor(new Intent(Intent.ACTION_EDIT, uri));
        editor.findViewById(R.id.contact_edit_photo).performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        save(editor);

        assertNull(mAccess.getPhoto(handle));
    }
}
