package com.dalvato.phonebook.profile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import com.dalvato.app.StartHost;
import com.dalvato.phonebook2.R;
import com.dalvato.provider.User;
import com.dalvato.provider.UserTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * My profile: the first save creates the user row with the display name and web site, a later
 * one edits it.
 */
@RunWith(RobolectricTestRunner.class)
public class EditMyProfileTest
{
    @Before
    public void setUp()
    {
        StartHost.startApplication();
    }

    private static EditMyProfileActivity open()
    {
        EditMyProfileActivity profile = Robolectric.buildActivity(EditMyProfileActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditMyProfileActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return profile;
    }

    private static String[] userRow()
    {
        Cursor user = RuntimeEnvironment.getApplication().getContentResolver().query(User.CONTENT_URI, UserTools.USER_PROFILEINFO_PROJECTION, null, null, "");
        assertTrue(user.moveToFirst());
        String[] row = { user.getString(1), user.getString(3) };
        user.close();
        return row;
    }

    @Test
    public void profileIsCreatedThenEdited()
    {
        EditMyProfileActivity profile = open();
        ((EditText) profile.findViewById(R.id.displayname)).setText("Me");
        ((EditText) profile.findViewById(R.id.weburl)).setText("http://example.org/me");
        profile.findViewById(R.id.yes_button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertEquals("Me", userRow()[0]);
        assertEquals("http://example.org/me", userRow()[1]);

        profile = open();
        EditText name = (EditText) profile.findViewById(R.id.displayname);
        assertEquals("Me", name.getText().toString());
        name.setText("Me again");
        profile.findViewById(R.id.yes_button).performClick();
        assertEquals("Me again", userRow()[0]);
    }
}
