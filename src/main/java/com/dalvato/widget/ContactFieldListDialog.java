/*
 * Shows a dialog listing contact fields, each row with its Data1 text and an icon chosen from the
 * field's Kind and Type, and records which row was tapped. A tap stores the position and dismisses
 * the dialog. The caller therefore reads getSelectedContactField after dismissal, getting null
 * when the dialog closed without a choice.
 */
package com.dalvato.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.contact.ContactAccess;
import com.dalvato.phonebook2.R;

import java.util.ArrayList;

/**
 * Displays a list of phone numbers / emails and returns the selected one.
 *
 */
public class ContactFieldListDialog extends Dialog implements AdapterView.OnItemClickListener {

    private final CharSequence mTitle;
    private final ArrayList<ContactAccess.ContactField> mContactFields;
    private final Context mContext;
    private int mSelectedPos;

    public ContactFieldListDialog(Context context, CharSequence title, ArrayList<ContactAccess.ContactField> a_ContactFields) {
        super(context);
        this.mContext = context;
        this.mTitle = title;
        this.mContactFields = a_ContactFields;
        // -1 marks that nothing has been chosen yet, and it is the value getSelectedContactField
        // tests for.
        this.mSelectedPos = -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.methods_list_dlg);
        // The layout must provide android.R.id.title and android.R.id.list. The title is styled in
        // opaque white at size 22 only when a title was supplied.
        if ( mTitle != null ) {
            //set the title :
            final TextView title = (TextView) findViewById(android.R.id.title);
            title.setText(mTitle);
            title.setTextSize(22);
            title.setTextColor(0xffffffff);
        }

        //set the list :
        final ListView list = (ListView) findViewById(android.R.id.list);
        final PhoneNumberAdapter newAdapter = new PhoneNumberAdapter(mContext, mContactFields);
        list.setAdapter(newAdapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mContactFields directly because the adapter shows that list in
        // order.
        mSelectedPos = position;
        dismiss();
    }

    public ContactAccess.ContactField getSelectedContactField() {
        // Meant to be read after dismissal; it returns null when the dialog was dismissed without
        // a row tap.
        return (mSelectedPos == -1)?null:mContactFields.get(mSelectedPos);
    }

    public static class PhoneNumberAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;
        private final ArrayList<ContactAccess.ContactField> mContactFields;

        public PhoneNumberAdapter(Context context, ArrayList<ContactAccess.ContactField> a_ContactFields) {
            this.mContactFields = a_ContactFields;
            this.mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mContactFields.size();
        }

        /**
         * getItem returns the position rather than the field, so callers index mContactFields
         * themselves.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View res;
            ViewHolder holder;
            // Rows are inflated once and their child views cached in a ViewHolder tag. Recycled
            // rows reuse that holder, and only the text and icon are reset.
            if (convertView == null) {
                res = mInflater.inflate(R.layout.methods_list_item, null);
                holder = new ViewHolder();
                holder.text = (TextView) res.findViewById(R.id.text);
                holder.icon = (ImageView) res.findViewById(R.id.icon);
                res.setTag(holder);
            } else {
                res = convertView;
                holder = (ViewHolder) res.getTag();
            }
            holder.text.setText(mContactFields.get(position).Data1);
            int ressourceId = getIconForContactField(mContactFields.get(position));
            holder.icon.setImageResource(ressourceId);
            return res;
        }

        private static int getIconForContactField(ContactAccess.ContactField contactField) {
            int iconResource = 0;
            // Phone fields get the home or work icon for TYPE_HOME and TYPE_WORK, and the mobile
            // icon for TYPE_MOBILE and any other type. Every other Kind is treated as email, where
            // Type 1 gets the home icon, Type 3 the work icon and the rest the default email icon.
            // For example, a phone field of TYPE_WORK shows icon_small_work.
            switch (contactField.Kind) {
                case ContactAccess.KIND_PHONE: // phone number
                    switch (contactField.Type) {
                        case ContactAccess.TYPE_HOME:
                            iconResource = R.drawable.icon_small_home;
                            break;
                        case ContactAccess.TYPE_WORK:
                            iconResource = R.drawable.icon_small_work;
                            break;
                        case ContactAccess.TYPE_MOBILE:
                        default:
                            iconResource = R.drawable.icon_small_mobile;
                            break;
                    }
                    break;
                default: // email
                    switch (contactField.Type) {
                        case 1:
                            iconResource = R.drawable.icon_small_home;
                            break;
                        case 3:
                            iconResource = R.drawable.icon_small_work;
                            break;
                        default:
                            iconResource = R.drawable.icon_small_default_email;
                            break;
                    }
                    break;
            }
            return iconResource;
        }

        private static class ViewHolder {
            public TextView text;
            public ImageView icon;
        }
    }
}
