package com.dalvato.phonebook.contact.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook2.R;
import com.dalvato.tools.ContactPhotoTools;

/**
 * The header of a contact card (contact_card_header layout): photo and name of the contact, or the
 * number of an unknown one, and the progress of a running task.
 */
public class ContactCardHeader
{
    private static final String TAG = "ContactCardHeader - ";

    public ContactAccess mContactAccess;
    public Uri mContactUri;
    public boolean mUnknownContact = false;
    public ContactHandle mContactHandle;
    /** number shown for an unknown contact */
    public String mMSISDN;

    private final Activity mActivity;

    public ContactCardHeader(Activity a_Activity)
    {
        mActivity = a_Activity;
    }

    public void onCreate(Bundle a_SavedInstanceState)
    {
        if (mMSISDN == null)
        {
            mMSISDN = mActivity.getIntent().getStringExtra(ContactCardActivity.EXTRA_PHONE_NUMBER);
        }
        // callers may set only mContactUri: no Uri is an unknown contact, else it is read through the contact access
        if (mContactUri == null) mUnknownContact = true;
        if (mContactAccess == null) mContactAccess = ContactAccessFactory.create(mActivity);
        setProgress(false);
        if (mUnknownContact)
        {
            setName(mMSISDN);
        }
    }

    /** Shows the name and photo of mContactHandle (resolved by the card beforehand). */
    public void onResume()
    {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onResume " + mContactHandle);
        final ImageView photo = (ImageView) mActivity.findViewById(R.id.photo);
        if (mUnknownContact || mContactHandle == null || mContactAccess == null)
        {
            setName(mMSISDN);
            if (photo != null) photo.setImageBitmap(ContactPhotoTools.getDefaultPhotoManThumbnail(mActivity));
            return;
        }
        setName(mContactAccess.getName(mContactHandle));
        if (photo != null)
        {
            final Bitmap bitmap = mContactAccess.getPhoto(mContactHandle);
            photo.setImageBitmap(bitmap != null ? bitmap : ContactPhotoTools.getDefaultPhotoManThumbnail(mActivity));
        }
    }

    public void onPause()
    {
    }

    public void setProgress(boolean a_Active)
    {
        final View progress = mActivity.findViewById(R.id.progressBar);
        if (progress != null)
        {
            progress.setVisibility(a_Active ? View.VISIBLE : View.GONE);
        }
    }

    private void setName(String a_Name)
    {
        final TextView name = (TextView) mActivity.findViewById(R.id.contact_name);
        if (name != null)
        {
            name.setText(TextUtils.isEmpty(a_Name) ? mActivity.getString(R.string.unknown_contact) : a_Name);
        }
    }
}
