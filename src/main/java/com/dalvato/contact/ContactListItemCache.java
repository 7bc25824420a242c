package com.dalvato.contact;

import android.database.CharArrayBuffer;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * A cache of the data and views used to display a contact in a list.
 */
public class ContactListItemCache {
    public Uri ContactUri;
    public long ContactId;
    public TextView nameView;
    public TextView labelView;
    public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
    public ImageView photoView ;
    public CallerInfoQuery ci;

    @Override
    public String toString()
    {
        // Returns "null" while ContactUri is unset, as it stays for the
        // create-contact header row built by ContactPickerActivity.
        return String.valueOf(ContactUri);
    }

    public static class CallerInfoQuery {
        public Uri Uri;
        public long ContactId;
    }
}
