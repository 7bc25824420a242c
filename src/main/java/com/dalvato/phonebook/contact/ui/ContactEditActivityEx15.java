/*
 * Contact editor whose photo tap opens AddPhotoActivity, passing the app's avatar setting, while
 * every other click goes to ContactEditActivity15.
 */
package com.dalvato.phonebook.contact.ui;

import android.content.Intent;
import android.view.View;

import com.dalvato.app.AppConfig;
import com.dalvato.contactui.ContactEditActivity15;
import com.dalvato.phonebook2.R;
import com.dalvato.widget.AddPhotoActivity;

/**
 * Extend ContactEditActivity15
 *
 */
public class ContactEditActivityEx15 extends ContactEditActivity15
{
    /**
     * Only the photo view is intercepted; all other ids reach the parent so its own buttons keep
     * working.
     */
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
        case R.id.photoImage:
            // Change photo
            Intent intent = new Intent(this, AddPhotoActivity.class);
            intent.putExtra("EXTRA_WITH_AVATAR", AppConfig.ENABLE_PHOTO_WITH_AVATAR);
            startActivityForResult(intent, 11);
            break;
            
        default:
            super.onClick(v);
        }
    }
}
