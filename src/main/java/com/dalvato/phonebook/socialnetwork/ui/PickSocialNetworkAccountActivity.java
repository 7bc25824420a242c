/*
 * Lists the configured social network accounts, minus any ids passed in EXTRA_EXCLUDE_ACCOUNT_IDS,
 * and returns the tapped account to the caller. onCreate queries the accounts into a cursor bound
 * to the list; a tap finishes with RESULT_OK and the account's content URI as the result data.
 */
package com.dalvato.phonebook.socialnetwork.ui;

import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;

public class PickSocialNetworkAccountActivity extends ListActivity {

    private static final String TAG = PickSocialNetworkAccountActivity.class.getSimpleName()
            + " - ";

    /**
     * Account ids to be excluded (as a long[])
     * 
     */
    public static final String EXTRA_EXCLUDE_ACCOUNT_IDS = "EXTRA_EXCLUDE_ACCOUNT_IDS";

    private SocialNetworkAccess mSocialNetworkAccess;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_social_network_account);
        mSocialNetworkAccess = SocialNetworkAccess.create(this);
        // The extra may be absent, in which case null is passed to getAccountsExcluding.
        long[] excludedAccounts = getIntent().getLongArrayExtra(EXTRA_EXCLUDE_ACCOUNT_IDS);
        Cursor accountCursor = mSocialNetworkAccess.getAccountsExcluding(excludedAccounts);
        // Lets the activity deactivate and close the cursor along with its own lifecycle.
        startManagingCursor(accountCursor);
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + +accountCursor.getCount() + " configured accounts");
        }
        SocialNetworkAccountListAdapter adapter = new SocialNetworkAccountListAdapter(this,
                R.layout.common_list_2_item, accountCursor);
        setListAdapter(adapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // id is the row id supplied by the cursor adapter, so appending it to the accounts URI
        // yields that account's URI; for example, id 5 gives the accounts URI ending in /5.
        setResult(RESULT_OK, new Intent().setData(ContentUris.withAppendedId(
                SocialNetworkContentProvider.AccountColumns.CONTENT_URI, id)));
        finish();
    }

    private static class SocialNetworkAccountListAdapter extends ResourceCursorAdapter {

        public SocialNetworkAccountListAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Each row shows the network type's medium logo and name, read from the type column,
            // not a per-account name.
            int socialNetworkTypeId = cursor.getInt(SocialNetworkContentProvider.AccountColumns.INDEX_TYPE);
            SocialNetworkType socialNetworkType = SocialNetworkType.fromId(socialNetworkTypeId);
            ImageView logo = (ImageView) view.findViewById(R.id.icon);
            logo.setImageResource(socialNetworkType.getResource().mDrawableResourceIdMedium);

            TextView name = (TextView) view.findViewById(R.id.text);
            name.setText(socialNetworkType.getName());
        }
    }
}
