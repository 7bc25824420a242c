/*
 * Contact editor that launches AddPhotoActivity, passing the app's avatar setting, in place of the
 * parent's photo picker.
 */
package com.dalvato.phonebook.contact.ui;

import android.content.Intent;

import com.dalvato.app.AppConfig;
import com.dalvato.contactui.ContactEditActivity20;
import com.dalvato.widget.AddPhotoActivity;

public class ContactEditActivityEx20 extends ContactEditActivity20
{
    @Override
    protected void startPickPhotoActivityForResult()
    {
        Intent intent = new Intent(this, AddPhotoActivity.class);
        intent.putExtra("EXTRA_WITH_AVATAR", AppConfig.ENABLE_PHOTO_WITH_AVATAR);
        // Uses the parent's REQUEST_CODE_SELECT_PHOTO as the request code for the result.
        startActivityForResult(intent, REQUEST_CODE_SELECT_PHOTO);
    }
}
