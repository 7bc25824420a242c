/*
 * Holds the account list for a host activity that drives it. setAccountFilter and mReadOnlyFilter
 * are applied before onCreate, and onCreate queries ContactAccountFactory into mContactAccounts.
 * createAdapter wraps that list for display, and managedCheckedItem turns checked list positions
 * into accounts for the IActionClick callback. Both createAdapter and managedCheckedItem read
 * mContactAccounts, so onCreate must run first.
 */
package com.dalvato.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base interface for controlling the contact account choice. <br>
 */
public class BContactAccountChooserActivity {

    /**
     * The tag used to filter the logs
     */
    private final static String TAG = BContactAccountChooserActivity.class.getSimpleName() + " - ";

    /**
     * The default account filter to display
     */
    private final static String DEFAULT_ACCOUNT_FILTER_STRING = ".voxsyncadapter";
    /**
     * The current account filter to display
     */
    private String mAccountFilter = DEFAULT_ACCOUNT_FILTER_STRING;

    /**
     * The filter used to display only non read-only accounts
     */
    public boolean mReadOnlyFilter = false;

    /**
     * The parent activity
     */
    protected Activity mParent;

    /**
     * All the accounts filtered with the current account filter
     */
    public ArrayList<ContactAccount> mContactAccounts;

    /**
     * The click and data interface provider
     */
    protected IActionClick mIActionClick;

    /**
     * Set the account filter.
     * <p>
     * The accounts having an account type ending with the suffix set in parameter will be returned in the queries.
     * 
     * @param a_AccountFilter the account filter suffix
     */
    public void setAccountFilter(String a_AccountFilter) {
        // Null or empty input is ignored, and the previous filter, which starts as the default
        // suffix, stays in effect.
        if (!TextUtils.isEmpty(a_AccountFilter)) {
            mAccountFilter= a_AccountFilter;
        } else {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "setAccountFilter unable to set empty account filter");
        }
    }

    /**
     * Shorthand that passes false for a_AccountsNotEmpty.
     */
    public boolean onCreate(Bundle savedInstanceState, Activity a_Parent, IActionClick a_IActionClick, ContactAccountParserConfig a_ContactAccountParserConfig) {
        return onCreate(savedInstanceState, a_Parent, a_IActionClick, a_ContactAccountParserConfig, false);
    }

    public boolean onCreate(Bundle savedInstanceState, Activity a_Parent, IActionClick a_IActionClick, ContactAccountParserConfig a_ContactAccountParserConfig, boolean a_AccountsNotEmpty) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreate");
        mParent = a_Parent;

        mIActionClick = a_IActionClick;

        // The filter, the read-only flag and the parser config are used as they stand at this
        // moment. Changing them later has no effect until onCreate runs again.
        mContactAccounts = ContactAccountFactory.queryContactAccounts(mParent, mAccountFilter, mReadOnlyFilter, a_ContactAccountParserConfig, a_AccountsNotEmpty);

        // Returns true only when the query yields at least one account. A null result and an empty
        // list both return false, and the debug logs treat either as a reason to finish.
        if (mContactAccounts == null) {
            if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "onCreate contactAccount null, so finish");
            return false;
        } else if (mContactAccounts.size() > 0) {
            // Success
            return true;
        }
        if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "onCreate no contactAccount available, so finish");
        return false;
    }

    public void managedCheckedItem(SparseBooleanArray a_CheckedItemPositions) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "managedCheckedItem");

        if (a_CheckedItemPositions == null) {
            if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "managedCheckedItem FAILED invalid parameter");
        } else {
            // Collect the checked accounts
            final ContactAccount[] selectedContactAccount = new ContactAccount[mContactAccounts.size()];
            int selectedIndex = 0;
            for (int i = 0;  i < mContactAccounts.size(); i++) {
                if (a_CheckedItemPositions.get(i)) {
                    selectedContactAccount[selectedIndex] = mContactAccounts.get(i);
                    selectedIndex++;
                }
            }

            // With no callback set, the selection is computed and then dropped. When no item is
            // checked, the callback receives an empty array.
            if (mIActionClick != null) {
                mIActionClick.saveSelectedData(Arrays.copyOf(selectedContactAccount, selectedIndex));
            }
        }
    }

    public ContactAccountAdapter createAdapter(Context a_Context, int a_idRes) {
        return createAdapter(a_Context, a_idRes, false);
    }

    /**
     * a_Exploded switches the row display: when true, the account type is shown and the name is
     * shown for every account.
     */
    public ContactAccountAdapter createAdapter(Context a_Context, int a_idRes, boolean a_Exploded) {
        return new ContactAccountAdapter(a_Context, a_idRes, mContactAccounts, a_Exploded);
    }

    private static class ContactAccountAdapter extends ArrayAdapter {

        private int midRes = -1;
        private List<ContactAccount> mListContactAccounts;
        private final LayoutInflater mInflater;
        private boolean mExploded;

        public ContactAccountAdapter(Context context, int a_idRes, List<ContactAccount> objects, boolean a_Exploded) {
            super(context, a_idRes, objects);
            midRes = a_idRes;
            mListContactAccounts = objects;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mExploded = a_Exploded;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            // A recycled row already carries its Holder from newView, so only rows created fresh
            // are inflated. Every row, new or recycled, is re-bound for its position.
            if (convertView == null) {
                v = newView(position, parent);
            } else {
                v = convertView;
            }
            bindView(v, position);
            return v;
        }

        public View newView(int position, ViewGroup parent) {
            // Inflating against the parent without attaching gives the row the parent's layout
            // parameters while leaving its addition to the list view.
            View res = mInflater.inflate(midRes, parent, false);
            res.setTag(new Holder(res));
            return res;
        }

        public void bindView(View view, int position) {
            final Holder holder = (Holder)view.getTag();

            // Each Holder field is null when the row layout lacks that id, so each view is filled
            // only if it is present.
            if (holder.name != null) {
                holder.name.setText(mListContactAccounts.get(position).displayLabel);
            }
            if (holder.details != null) {
                // In non-exploded mode, an account whose name is not flagged visible gets an empty
                // details line. Setting "" also clears text left over from a recycled row.
                if (!mExploded && !mListContactAccounts.get(position).isNameVisible()) {
                    holder.details.setText("");
                } else {
                    holder.details.setText(mListContactAccounts.get(position).name);
                }
            }

            if (holder.type != null) {
                if (mExploded) {
                    holder.type.setText(mListContactAccounts.get(position).type);
                } else {
                    holder.type.setVisibility(View.GONE);
                }
            }

            if (holder.icon != null) {
                holder.icon.setImageDrawable(mListContactAccounts.get(position).icon);
            }
        }

        private static class Holder {

            public TextView name;
            public ImageView icon;
            public TextView details;
            public TextView type;

            public Holder(View v) {
                name = (TextView)v.findViewById(R.id.name);
                icon = (ImageView)v.findViewById(R.id.icon);
                details = (TextView)v.findViewById(R.id.details);
                type = (TextView)v.findViewById(0);
            }
        }
    }

    /**
     * Implemented by the host. managedCheckedItem passes the checked accounts to saveSelectedData
     * in list order.
     */
    public interface IActionClick {

        public void saveSelectedData(ContactAccount[] a_SelectedData);
        public ContactAccount[] loadSelectedData();
    }
}
