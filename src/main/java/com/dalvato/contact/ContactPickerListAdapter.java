package com.dalvato.contact;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.contact.ContactAccessFactory;

import java.lang.ref.SoftReference;

/**
 * The cursor adapter for the contact picker list.
 */
public class ContactPickerListAdapter
    extends
        ContactListAdapter
{

    private ContactPickerActivity.PickerInf mPickerInf;

    /**
     * Used for debugging purpose
     */
    private static final String TAG = "ContactListExtraAdapter - ";

    public ContactPickerListAdapter()
    {
        super();
    }

    public ContactPickerListAdapter(
            Activity a_Activity,
            int a_Resource,
            Cursor a_Cursor,
            final Handler a_Handler,
            ContactPickerActivity.PickerInf a_PickerInf,
            boolean a_DisplayPhoto)
    {
        super(a_Activity, a_Resource, a_Cursor, a_Handler, a_DisplayPhoto);

        mPickerInf = a_PickerInf;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated against the parent for its layout parameters, but not attached; the list
        // attaches it.
        View itemView = mInflater.inflate(mLayout, parent, false);
        PickerContactListItemCache cache = new PickerContactListItemCache();
        // set view node
        cache.photoView = (ImageView) itemView.findViewById(R.id.photo);
        // GONE, so the hidden photo takes no space in the row.
        if (!mDisplayPhoto)
            cache.photoView.setVisibility(View.GONE);
        cache.nameView = (TextView) itemView.findViewById(R.id.name);
        cache.labelView = (TextView) itemView.findViewById(R.id.message_text);
        cache.iconTickBoxView = (ImageView)itemView.findViewById(R.id.icon_tick);
        itemView.setTag(cache);

        return itemView;
    }

    @Override
    public void bindView(View itemView, Context a_Context, Cursor cursor) {
        final PickerContactListItemCache cache = (PickerContactListItemCache) itemView.getTag();

        // Rows are recycled; this clears drawables a previous bind may have left on the label.
        cache.labelView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);


        // Get relative data to build the view
        cache.ContactId =  cursor.getLong(0);
        cache.ContactUri = ContactAccessFactory.create(null, cache.ContactId).getContactBasedUri();
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "bindView, ContactId = " + cache.ContactId);

        // Get and set cache node name
        cursor.copyStringToBuffer(1,
                cache.nameBuffer);
        int size = cache.nameBuffer.sizeCopied;
        // An empty name shows the unknown-name text.
        if (size != 0) {
            cache.nameView.setText(cache.nameBuffer.data, 0, size);
        } else {
            cache.nameView.setText(mUnknownNameText);
        }

        // Get and set cache node photo
        if (mDisplayPhoto) {
            Bitmap photo = null;
            boolean requestProcessing = false;

            // Retrieve item photo in the cache
            SoftReference<Bitmap> photoRef;
            synchronized (mPhotoCache) {
                photoRef = mPhotoCache.get(cache.ContactUri.hashCode());
            }
            if (photoRef != null) {
                photo = photoRef.get();
            }

            if (photo == null) {
                // The photo has not been fetched yet. Check the
                // negative cache to see whether the contact has
                // no photo.
                synchronized (mNoPhotoPresent) {
                    requestProcessing = !mNoPhotoPresent.get(cache.ContactUri
                            .hashCode());
                }
            }

            if (photo != null) {
                cache.photoView.setImageBitmap(photo);
            } else {
                // Placeholder until the queued load delivers a photo.
                cache.photoView.setImageResource(R.drawable.avatar_default_man_60);
            }

            if (requestProcessing) {
                // Queue a request to load the photo
                cache.ci = enqueueRequest(cache);
            }
        }

        // Get and set cache node label
        String label = null;
        // The label is read only when the cursor has more than three columns.
        if (cursor.getColumnCount() > 3) {
            label = cursor.getString(3);
        }

        if (label != null && label.length() > 0)
        {
            cache.labelView.setText(label);
            cache.labelView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the row layout the same with or without a label.
            cache.labelView.setVisibility(View.INVISIBLE);
        }

        // Get and set cache node icon
        if (mPickerInf.isChecked(cache.ContactId))
        {
            cache.iconTickBoxView.setImageResource(R.drawable.btn_check_on);
        } else
        {
            cache.iconTickBoxView.setImageResource(R.drawable.btn_check_off);
        }

        // Monitor item views to detect when they are drawn on the screen
        if (mPreDrawListener == null)
        {
            mFirst = true;
            mPreDrawListener = this;
            itemView.getViewTreeObserver().addOnPreDrawListener(this);
        }
    }


    /**
     * A cache of the PickerContactListItem
     */
    static class PickerContactListItemCache extends ContactListItemCache {
        public ImageView iconTickBoxView;
    }

}
