/*
 * Shows the social-network friends linked to the contact whose URI arrives as the intent data, one
 * row each with the network icon, name, latest status and photo. The link button opens a
 * network-type picker that leaves out the types already linked. Its result either starts the
 * account wizard, when no account of that type exists, or links a friend through the first such
 * account. A request-1003 result carrying an account URI also leads to friend linking. The refresh
 * menu item runs on a background thread and posts back to the UI thread to clear the progress
 * shown by the parent, which must be a ContactCardActivity.
 */
package com.dalvato.phonebook.ui;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.socialnetwork.ui.PickSocialNetworkTypeActivity;
import com.dalvato.phonebook.socialnetwork.ui.SocialNetworkAccountListActivity;
import com.dalvato.phonebook.socialnetwork.ui.SocialNetworkConfigureWizardActivity;
import com.dalvato.phonebook.socialnetwork.ui.SocialNetworkFriendLinkActivity;
import com.dalvato.phonebook.tools.ContactPhotoCache;
import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkManager;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.ImageTools;
import com.dalvato.tools.LowPriorityThread;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;

/**
 * Activity to display the social network profiles linked to a contact
 * (with their latest status).
 */
public class ContactProfilesActivity extends ListActivity {
    private static final String TAG = ContactProfilesActivity.class.getSimpleName() + " - ";

    private SocialNetworkManager mSocialNetworkManager;
    /**
     * Shared by the list adapter, the link button and the type lookup; the button walks this same
     * cursor, so its position is never relied on between uses.
     */
    private Cursor mLinkedFriendCursor;
    private Uri mContactUri;
    /**
     * Created while the activity is constructed on the main thread, so runnables the refresh
     * thread posts here run on the UI thread.
     */
    private final Handler mHandler = new Handler();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contact_profiles);
        
        findViewById(R.id.link).setOnClickListener(mLinkOnClickListener);

        mSocialNetworkManager = SocialNetworkManager.getInstance(this);
        
        // The contact URI drives the linked-friend query, is passed to the linking screen, and is
        // the key for a refresh.
        mContactUri = getIntent().getData();
        mLinkedFriendCursor = mSocialNetworkManager.getLinkedFriendsForAndroidContactUri(mContactUri);
        
        // The activity then owns the cursor's lifecycle and closes it on destroy, so it is never
        // closed by hand here.
        startManagingCursor(mLinkedFriendCursor);
        
        // The link text is chosen once, from the row count at creation.
        if (mLinkedFriendCursor.getCount() > 0) {
            ((TextView) findViewById(R.id.link_text1)).setText(R.string.contactProfiles_link_text1_linked);
        }
        
        setListAdapter(new LinkedFriendListAdapter(
                this, // context
                R.layout.contact_profile_list_item, // layout
                mLinkedFriendCursor)); // cursor
        // Long-pressing a row opens the menu built in onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);
    }
    
    private final View.OnClickListener mLinkOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Intent intent = new Intent(ContactProfilesActivity.this, PickSocialNetworkTypeActivity.class);

            // generate a list of social network type IDs to exclude
            final ArrayList<Integer> excludedSocialNetworkTypeIds = new ArrayList<Integer>(mLinkedFriendCursor.getCount());
            // The adapter moves this cursor while binding rows, so it is rewound to before the
            // first row; otherwise moveToNext could skip rows.
            mLinkedFriendCursor.moveToPosition(-1);
            while (mLinkedFriendCursor.moveToNext()) {
                // Column 1 is read as the account id and mapped to its network type; two friends
                // on the same network add the same id twice.
                excludedSocialNetworkTypeIds.add(
                        mSocialNetworkManager.getAccountType(mLinkedFriendCursor.getLong(1)).getId());
            }

            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "excludedIds=" + excludedSocialNetworkTypeIds);
            intent.putIntegerArrayListExtra("EXTRA_IN_EXCLUDE_SOCIAL_NETWORK_TYPE_IDS",
                    excludedSocialNetworkTypeIds);
            
            // Passes false for the extra that excludes configured types, so networks whose
            // accounts already exist can still be picked.
            intent.putExtra("EXTRA_IN_EXCLUDE_CONFIGURED", false);
            
            startActivityForResult(intent, REQUEST_PICK_SOCIAL_NETWORK_TYPE);
        }
    };
    
    /**
     * Binds each linked-friend cursor row to a contact_profile_list_item view, running extra
     * queries per row.
     */
    private static class LinkedFriendListAdapter extends ResourceCursorAdapter {
        private final SocialNetworkManager mSocialNetworkManager;
        
        public LinkedFriendListAdapter(Context context, int layout, Cursor c) {
            super(context, layout, c);
            
            mSocialNetworkManager = SocialNetworkManager.getInstance(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ImageView friendPhoto = (ImageView) view.findViewById(R.id.friendPhoto);
            ImageView socialNetworkIcon = (ImageView) view.findViewById(R.id.socialNetworkIcon);
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView statusText = (TextView) view.findViewById(R.id.statusText);
            TextView date = (TextView) view.findViewById(R.id.date);
            
            // Column 1 of the linked-friend row is used as the account id, which picks the small
            // network icon.
            final long accountId = cursor.getLong(1);
            final SocialNetworkType socialNetworkType = mSocialNetworkManager.getAccountType(accountId);
            socialNetworkIcon.setImageResource(socialNetworkType.getDrawableResourceIdSmall());
            
            name.setText(cursor.getString(9));
            
            final long friendId = cursor.getLong(0);
            // One status query per bound row; only the first row returned fills the status and
            // date, and the cursor is closed in finally even if formatting throws.
            final Cursor statusCursor = mSocialNetworkManager.getStatusesForFriendId(friendId);
            try {
                if (statusCursor.moveToFirst()) {
                    statusText.setText(statusCursor.getString(7));
                    final long dateUnix = statusCursor.getLong(8);
                    
                    final String dateStr = DateTools.formatTodayYesterdayDateTime(context, dateUnix);
                    date.setText(StringUtils.capitalize(dateStr));
                }
            } finally {
                if (statusCursor != null) {
                    statusCursor.close();
                }
            }

            {
                // Column 5 holds the photo bytes; with no blob the shared default photo is used,
                // otherwise the bytes are decoded and passed through the 128 mask.
                final byte[] data = cursor.getBlob(5);
                if (data == null) {
                    friendPhoto.setImageBitmap(ContactPhotoCache.getDefaultPhoto(context));
                } else {
                    Bitmap photoBitmap = ImageTools.retryDecodeByteArray(data, 0, data.length);
                    photoBitmap = ImageTools.createMaskBitmap128(photoBitmap);
                    friendPhoto.setImageBitmap(photoBitmap);
                }
            }
        }
    }

    private static final int REQUEST_PICK_SOCIAL_NETWORK_TYPE = 1001;
    private static final int REQUEST_CONFIGURE_ACCOUNT = 1003;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled child returns early, so both cases below read data assuming a result was
        // set.
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
        case REQUEST_PICK_SOCIAL_NETWORK_TYPE: {
            // A missing extra yields -1, which is handed unchanged to SocialNetworkType.fromId.
            final int pickedSocialNetworkType = data.getIntExtra(
                    "EXTRA_OUT_PICKED_SOCIAL_NETWORK_TYPE_ID", -1);

            final Cursor accountCursor = mSocialNetworkManager.getAccountsByType(
                        SocialNetworkType.fromId(pickedSocialNetworkType));
            
            try {
                // No account of the picked type starts the configure wizard with a null third
                // argument; otherwise only the first account row is used.
                if (accountCursor.getCount() == 0) {
                    SocialNetworkConfigureWizardActivity.startSocialNetworkConfigureActivity(this,
                            pickedSocialNetworkType, null);
                } else {
                    accountCursor.moveToFirst();
                    final long accountId = accountCursor.getLong(0);
                    // The account id from column 0 is appended as a path segment, so id 7 becomes
                    // the account content URI followed by /7.
                    final Uri accountUri = Uri.withAppendedPath(SocialNetworkContentProvider.AccountColumns.CONTENT_URI,
                            String.valueOf(accountId));
                    startFriendLinkingActivity(accountUri);
                }
            } finally {
                if (accountCursor != null) {
                    accountCursor.close();
                }
            }
            break;
        }
        case REQUEST_CONFIGURE_ACCOUNT: {
            // The account URI comes back as the result's data and goes straight to friend linking.
            final Uri accountUri = data.getData();
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "ACCOUNT WAS CREATED: " + accountUri);
            startFriendLinkingActivity(accountUri);
            break;
        }
        default:
        }
    }
    
    /**
     * The account URI goes in as data and the contact URI as an extra, telling the linking screen
     * which account to search and which contact to link.
     */
    private void startFriendLinkingActivity(Uri accountUri) {
        final Intent intent = new Intent(this, SocialNetworkFriendLinkActivity.class);
        intent.setData(accountUri);
        intent.putExtra("EXTRA_CONTACT_URI", mContactUri);
        startActivity(intent);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // For a cursor adapter the id is the row id, used here as the linked friend id.
        goToPublicProfile(id);
    }
    
    private void goToPublicProfile(long linkedFriendId) {
        // Reads the friend's account id from column 1 and its network-side friend id from column
        // 2, asks the manager for the public profile URL, and opens it with ACTION_VIEW.
        final Cursor friendCursor = mSocialNetworkManager.getLinkedFriend(linkedFriendId);
        try {
            friendCursor.moveToFirst();

            final long accountId = friendCursor.getLong(1);
            final String socialNetworkFriendId = friendCursor.getString(2);
            
            final String profileUrl = mSocialNetworkManager.getPublicProfileUrlForFriendId(
                    accountId, socialNetworkFriendId);

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(profileUrl)));
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
    }
    
       
    //////////////////////////
    ////// OPTIONS MENU //////
    //////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_profiles, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case R.id.menu_my_social_networks:
            startActivity(new Intent(this, SocialNetworkAccountListActivity.class));
            result = true;
            break;

        case R.id.menu_refresh_now:
            // Progress is switched on before the thread starts; the posted runnable switches it
            // off.
            setProgress(true);
            // The network refresh runs off the UI thread so the screen stays responsive.
            new LowPriorityThread(mRefreshSocialNetworksRunnable).start();
            result = true;
            break;

        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private final Runnable mRefreshSocialNetworksRunnable = new Runnable() {
        public void run() {
            try {
                // A SocialNetworkException is only logged; the done runnable is posted in both
                // cases, so the progress indicator is always cleared.
                mSocialNetworkManager.refreshFriend(mContactUri);
            } catch (SocialNetworkException e) {
                Log.e("PHONEBOOK", TAG + "refreshFriend", e);
            }
            mHandler.post(mRefreshSocialNetworksSuccessRunnable);
        }
    };

    private final Runnable mRefreshSocialNetworksSuccessRunnable = new Runnable() {
        public void run() {
            setProgress(false);
        }
    };

    //////////////////////////
    ///// CONTEXT MENU ///////
    //////////////////////////

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.contact_profiles_item, menu);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean result;
        switch (item.getItemId()) {
        case R.id.menu_goToWebsite:
            goToPublicProfile(info.id);
            result = true;
            break;

        case R.id.menu_unattach:
            // The row id from the menu info is taken as the linked friend id to unlink.
            mSocialNetworkManager.unlinkFriendForLinkedFriendId(info.id);
            result = true;
            break;

        default:
            result = false;
            
        }
        return result;
    }
    
    /**
     * Set progression state
     */
    private void setProgress(boolean progress) {
        ((ContactCardActivity) getParent()).setProgress(progress);
    }
}
