package com.dalvato.phonebook.socialnetwork.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.im.ui.AvailabilityDialog;
import com.dalvato.phonebook.im.ui.AvailabilityView;
import com.dalvato.phonebook.im.ui.IMConnectionStatus;
import com.dalvato.phonebook.im.ui.IMConnectionStatus.SetConnectionStatusListener;
import com.dalvato.phonebook.profile.ui.EditMyProfileActivity;
import com.dalvato.phonebook.tools.ContactPhotoCache;
import com.dalvato.phonebook2.R;
import com.dalvato.provider.User;
import com.dalvato.provider.UserTools;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.socialnetwork.InvalidCredentialsSocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.tools.CursorTools;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.ImageTools;
import com.dalvato.tools.LowPriorityThread;
import org.apache.commons.lang3.StringUtils;
import com.dalvato.tools_ex.LayoutTools;
import com.dalvato.widget.AddPhotoActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Manages the list of statuses retrieved from the social network accounts of the user.
 */
@SuppressWarnings("boxing")
public class UserStatusListActivity
        extends ListActivity
        implements SetConnectionStatusListener, OnClickListener {
    /** Tag used for traces. */
    private static final String TAG = UserStatusListActivity.class.getSimpleName()
            + " - ";

    /** Index of the status text column in the statuses cursor (to be used with
     * {@link Cursor#getString(int)}). */
    private static final int INDEX_TEXT = 1;

    /** Index of the comment count column in the statuses cursor. */
    private static final int INDEX_COMMENT_COUNT = 2;

    /** Index of the picture thumbnail column in the statuses cursor (to be used with
     * {@link Cursor#getBlob(int)}). */
    private static final int INDEX_PICTURE_THUMBNAIL = 3;

    /** Index of the date column in the statuses cursor (to be used with
     * {@link Cursor#getLong(int)}). */
    private static final int INDEX_DATE = 4;

    /** Index of the display name column in the statuses cursor (to be used with
     * {@link Cursor#getString(int)}). */
    private static final int INDEX_DISPLAY_NAME = 9;

    /** Index of the photo column in the statuses cursor (to be used with
     * {@link Cursor#getBlob(int)}) (Profile of the friend who posted). */
    private static final int INDEX_PHOTO = 10;

    /** Index of the account id column in the statuses cursor (to be used with
     * {@link Cursor#getLong(int)}). */
    private static final int INDEX_ACCOUNT_ID = 6;

    /** Id for "goto website" menu for social network accounts in the context menu on statuses. */
    private static final int MENU_GOTO_WEBSITE = 0;

    /** Id for mask for "unlink account" menu for social network accounts in the context menu on
     * statuses. */
    private static final int MENU_UNLINK_ACCOUNT = 1 << 16;

    /** Mask for the menu action part of the item id in the context menu on statuses. */
    private static final int MENU_MASK = 0xffff << 16;

    /** Filter for Android Broadcasts related to the SocialNetworkService. */
    private static IntentFilter sSocialNetworkIntentFilter;

    /** Request code for {@link SocialNetworkAccountListActivity}. */
    private static final int SOCIAL_NETWORK_LIST = 1;

    /** Dialog id for pick social networks dialog (to post a status). */
    private static final int DIALOG_PICK_SN_ACCOUNTS_FOR_STATUS = 0;

    /** Dialog id for pick social networks dialog (to update profile picture). */
    private static final int DIALOG_PICK_SN_ACCOUNTS_FOR_PROFILE_PICTURE = 1;

    /** Dialog id for problem posting dialog. */
    private static final int DIALOG_PROBLEM_STATUS = 2;

    /** Dialog id for problem profile picture update dialog. */
    private static final int DIALOG_PROBLEM_PROFILE_PICTURE = 3;

    /** Dialog id for filter dialog. */
    private static final int DIALOG_FILTER = 4;

    /** Dialog id for delete confirmation. */
    private static final int DIALOG_CONFIRM_DELETE_ACCOUNT = 5;

    /** Dialog id for invalid credentials dialog. */
    private static final int DIALOG_PROBLEM_CREDENTIALS = 6;

    /** The handler of the activity, used to run code in the UI thread. */
    private final Handler mHandler = new Handler();

    /** The progress bar on top of the screen that indicates we retrieve social networks updates.
     * @see #setProgress(boolean) */
    private ProgressBar mProgressBar;

    /** The {@link SocialNetworkAccess} instance used to access the social networks. */
    private SocialNetworkAccess mSocialNetworkAccess;

    /** The {@link SocialNetworkService} instance used to access the social networks. */
    private SocialNetworkService mSocialNetworkService;

    /** The {@link EditText} where the user types the status. */
    private EditText mStatusTextView;

    /** The button to share the status. */
    private Button mButtonShare;

    /** The button to change the picture to be shared with the status. */
    private ImageButton mButtonPicture;

    /** Cursor used by the statuses list. */
    private Cursor mStatusCursor;

    /** Filter variable used for queries to the DB. */
    private long mAccountFilter = -1;

    /** Name of the filtered account. */
    private String mAccountNameFilter = null;

    /** Checked account in Filter dialog. */
    private int mCheckedAccount = 0;

    /** Marker indicating if we have to verify if the switched account still exists or not. */
    private boolean mVerifySnExist = false;

    /** Dialog where the user chooses the accounts to post the status to. */
    private PickSocialNetworkAccountsDialog mStatusPickSnAccountsDialog;

    /** Dialog where the user chooses where he wants to update his profile picture. */
    private PickSocialNetworkAccountsDialog mProfilePicturePickSnAccountsDialog;

    /** Bitmap that we will upload as the new profile picture.
     * @see #mProfilePicturePickSnAccountsDialog */
    private Bitmap mProfilePictureBitmap;

    /** Bitmap that we will upload with the status the user posts. */
    private Bitmap mStatusPictureBitmap;

    /** Layout to display user profile information. */
    private View mViewMyProfile;

    /** TextView to display the user's name. */
    private TextView mDisplayNameView;

    /** ImageButton to access to availability dialog box. */
    private ImageButton mButtonAvailability;

    /** AvailabilityView widget. */
    private AvailabilityView mAvailability;

    /** Managed IMConnectionStatus. */
    private IMConnectionStatus mIMConnectionStatus;

    /** User's account whose credentials were rejected. */
    private Uri mInvalidCredentialsAccount;

    /** Boolean indicating whether the content observer is registered. */
    private boolean mObserverRegistred;

    /** ImageView to display user photo. */
    private ImageView mPhotoImage;

    /** Title TextView. */
    private TextView mTitleTextView;

    /** Current toast, cancelled before a new one is shown. */
    private Toast mToast;

    /** Pause boolean. */
    private boolean mPaused;

    /** BroadcastReceiver is registred. */
    private boolean mIsBroadcastReceiverRegistred;

    /** Variable for storing selected account id. */
    private long mSelectedAccountId;

    /** Key for filter in settings. */
    private static final String ACCOUNT_FILTER_KEY = "UserStatusAccountFilter";

    /** Name for key filter in settings. */
    private static final String ACCOUNT_FILTER_NAME_KEY = "UserStatusAccountFilterName";

    /** Checked account in Filter dialog in settings. */
    private static final String CHECKED_ACCOUNT_KEY = "UserStatusCheckedAccount";

    /** The observer that will monitor changes on the {@link User#CONTENT_URI} table. */
    private final ContentObserver mUserObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true means notifications that name this observer as their origin also
            // refresh the profile.
            return true;
        }

        @Override
        public void onChange(boolean bSelfChange) {
            if (AppConfig.VERBOSE) {
                Log.v("PHONEBOOK", TAG + "UserObserver onChange");
            }
            // The observer's Handler is created with the activity, so onChange runs on the UI
            // thread and may touch views.
            updateMyProfile();
        }
    };

    /** The click listener for the "choose an account" filter button. */
    private final OnClickListener mShowFilterOnClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            showDialog(DIALOG_FILTER);
        }
    };

    /** The click listener used for the filter dialog option.
     * @see #buildFilterItems() */
    private final DialogInterface.OnClickListener mSetFilterOnClickListener =
            new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // which is the dialog row: 0 for all statuses, 1 and up for accounts in
            // buildFilterItems order.
            setSelectedAccountFilter(which);
            dialog.dismiss();
            // After removal, onCreateDialog builds the dialog again next time with fresh items and
            // the new checked row.
            removeDialog(DIALOG_FILTER);
        }
    };

    /** The click listener for the button that launches the configuration wizard. */
    private final OnClickListener mLaunchWizardOnClickListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            startActivity(new Intent(UserStatusListActivity.this,
                    SocialNetworkConfigureWizardActivity.class));
        }
    };

    /** The click listener used for the status picture button. */
    private final OnClickListener mButtonPictureOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(UserStatusListActivity.this, AddPhotoActivity.class);
            // Status pictures offer no avatars and no cropping, unlike the profile picture request
            // in the options menu.
            intent.putExtra("EXTRA_WITH_AVATAR", false);
            intent.putExtra("EXTRA_CROP", false);
            // 1004 is matched in onActivityResult, which stores the picked image in
            // mStatusPictureBitmap.
            startActivityForResult(intent, RequestCodes.PICK_PICTURE);
        }
    };

    /** The click listener used for the "social network picked" dialog displayed when the pick profile
     * picture social network button is pressed. */
    private final DialogInterface.OnClickListener mSocialNetworkPickedForProfilePictureOnClickListener =
            new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK",
                        TAG + "picked account ids: "
                                + mProfilePicturePickSnAccountsDialog.getPickedSocialNetworkAccountIds());
            }

            // The progress bar stays visible until one of the profile picture outcome runnables
            // hides it.
            setProgress(true);
            showToast(R.string.userStatusList_toast_profilePicture_inProgress);

            // Run a new runnable to try to update the profile picture
            new LowPriorityThread(mUpdateProfilePictureRunnable).start();
        }
    };

    /** The {@link Runnable} that will attempt to update the profile picture on the social networks
     * selected by the user in the "pick social network" dialog. */
    private final Runnable mUpdateProfilePictureRunnable = new Runnable() {

        @Override
        public void run() {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "mUpdateProfilePictureRunnable");
            }

            // Try to update the profile picture
            boolean problem = false;
            // Runs on a LowPriorityThread. Every picked account is tried even after one fails, and
            // a single failure reports failure for the whole update.
            for (Long accountId : mProfilePicturePickSnAccountsDialog.getPickedSocialNetworkAccountIds()) {
                try {
                    // mProfilePictureBitmap is read here off the UI thread. The outcome runnables
                    // clear it on the UI thread, after this loop has ended.
                    mSocialNetworkService.updateProfilePhoto(accountId, mProfilePictureBitmap);
                } catch (SocialNetworkException e) {
                    Log.e("PHONEBOOK", TAG + "mUpdateProfilePictureRunnable", e);
                    problem = true;
                }
            }

            // Update the UI at success or failure
            if (problem) {
                // Outcome handlers touch views, so they are posted to the UI thread.
                mHandler.post(mUpdateProfilePictureFailureRunnable);
            } else {
                mHandler.post(mUpdateProfilePictureSuccessRunnable);
            }
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "mUpdateProfilePictureRunnable END");
            }
        }
    };

    /** The {@link Runnable} executed in case of success when updating a the profile picture. */
    private final Runnable mUpdateProfilePictureSuccessRunnable = new Runnable() {

        @Override
        public void run() {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "mUpdateProfilePictureSuccessRunnable");
            }

            setProgress(false);
            // The picture is dropped after either outcome, so a new upload needs a new pick.
            mProfilePictureBitmap = null;
            showToast(R.string.userStatusList_toast_profilePicture_success);
            mStatusCursor.requery();
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "mUpdateProfilePictureSuccessRunnable END");
            }
        }
    };

    /** The {@link Runnable} executed in case of failure when updating a the profile picture. */
    private final Runnable mUpdateProfilePictureFailureRunnable = new Runnable() {

        @Override
        public void run() {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "mUpdateProfilePictureFailureRunnable");
            }

            setProgress(false);
            mProfilePictureBitmap = null;
            showToast(R.string.userStatusList_toast_profilePicture_failure);
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "mUpdateProfilePictureFailureRunnable END");
            }
        }
    };

    /** The {@link TextWatcher} that watches every change to the status text, to enable/disable the
     * share button. */
    private final TextWatcher mStatusTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(final CharSequence text, final int start, final int before,
                final int count) {
            // Same condition as in manageButtonState.
            mButtonShare.setEnabled(text.length() > 0 || mStatusPictureBitmap != null);
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count,
                final int after) {
        }

        @Override
        public void afterTextChanged(final Editable s) {
        }
    };

    /** The click listener for the "share" button. */
    private final OnClickListener mButtonShareOnClickListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            // With more than one account the user picks the targets first. Otherwise doPost runs
            // at once and mPostStatusRunnable picks the target itself.
            if (mSocialNetworkAccess.getAccountCount() > 1) {
                showDialog(DIALOG_PICK_SN_ACCOUNTS_FOR_STATUS);
            } else {
                // There is only one account, we must select it ; so auto-submit the form
                doPost();
            }
        }
    };

    /** The click listener used for the "social network picked" dialog displayed when the share
     * status button is pressed. */
    private final DialogInterface.OnClickListener mSocialNetworkPickedForStatusOnClickListener =
            new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "picked account ids: "
                        + mStatusPickSnAccountsDialog.getPickedSocialNetworkAccountIds());
            }

            // mPostStatusRunnable reads the picked ids from this same dialog instance, which
            // onCreateDialog keeps in mStatusPickSnAccountsDialog.
            doPost();
        }
    };

    /** The {@link Runnable} that will attempt to submit the status on the social networks selected by
     * the user in the "pick social network" dialog. */
    private final Runnable mPostStatusRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                // The count is read again on the worker thread. With one account, the id in column
                // 0 of the first account row is used and the picker is ignored.
                if (mSocialNetworkAccess.getAccountCount() == 1) {
                    // If there is only one account, we post directly to it
                    final long userId = CursorTools.getFirstLongAndClose(
                            mSocialNetworkAccess.getAccounts(), SocialNetworkContentProvider.AccountColumns.INDEX_ID);

                    // If the only account cannot take pictures, the picture is dropped and only
                    // the text is posted.
                    if (mStatusPictureBitmap != null
                            && mSocialNetworkService.isPostPictureSupported(userId)) {
                        mSocialNetworkService.postPicture(userId, mStatusPictureBitmap,
                                mStatusTextView.getText().toString()
                                );
                    } else {
                        mSocialNetworkService.postStatus(userId, mStatusTextView.getText().toString());
                    }
                } else {
                    // The picture goes to every picked account in one call; onPrepareDialog sets
                    // the picker to STATUS_WITH_PICTURE for this case.
                    if (mStatusPictureBitmap != null) {
                        mSocialNetworkService.postPicture(
                                mStatusPickSnAccountsDialog.getPickedSocialNetworkAccountIds(),
                                mStatusPictureBitmap,
                                mStatusTextView.getText().toString()
                                );
                    } else {
                        // There are more than one accounts, we can have to post the user's status to
                        // many social networks
                        mSocialNetworkService.postStatus(
                                mStatusPickSnAccountsDialog.getPickedSocialNetworkAccountIds(),
                                mStatusTextView.getText().toString());
                    }
                }

                // Update the UI at success or failure
                mHandler.post(mPostStatusSuccessRunnable);
            } catch (InvalidCredentialsSocialNetworkException e) {
                // Unlike other failures, this keeps the typed text and picture.
                // mInvalidCredentialsAccount is read later, when the credentials dialog's positive
                // button is pressed.
                Log.w("PHONEBOOK", TAG + "mPostStatusRunnable", e);
                mInvalidCredentialsAccount = e.getAccount();
                mHandler.post(mPostStatusCredentialsFailureRunnable);
            } catch (SocialNetworkException e) {
                Log.e("PHONEBOOK", TAG + "mPostStatusRunnable", e);
                mHandler.post(mPostStatusFailureRunnable);
            }
        }
    };

    /** The {@link Runnable} executed in case of success when the status is posted. */
    private final Runnable mPostStatusSuccessRunnable = new Runnable() {

        @Override
        public void run() {
            // The toast depends on mStatusPictureBitmap, so it must be chosen before the bitmap is
            // cleared below.
            setProgress(false);
            if (mStatusPictureBitmap != null) {
                showToast(R.string.userStatusList_toast_statusPostTextPicture_success);
            } else {
                showToast(R.string.userStatusList_toast_statusPostText_success);
            }
            // Resets the composer; share stays disabled until the user types again.
            mStatusTextView.setText(null);
            mButtonPicture.setImageResource(R.drawable.attach_picture);
            mStatusPictureBitmap = null;
            mButtonShare.setEnabled(false);
            mStatusCursor.requery();
        }
    };

    /** The {@link Runnable} executed in case of failure when the status is posted. */
    private final Runnable mPostStatusFailureRunnable = new Runnable() {

        @Override
        public void run() {
            setProgress(false);
            // On a generic failure the text and picture are discarded too.
            showDialog(DIALOG_PROBLEM_STATUS);
            mStatusTextView.setText(null);
            mButtonPicture.setImageResource(R.drawable.attach_picture);
            mStatusPictureBitmap = null;
            mButtonShare.setEnabled(false);
        }
    };

    /** The {@link Runnable} executed in case of credentials failure when the status is posted. */
    private final Runnable mPostStatusCredentialsFailureRunnable = new Runnable() {

        @Override
        public void run() {
            setProgress(false);
            showDialog(DIALOG_PROBLEM_CREDENTIALS);
        }
    };

    /** The {@link Runnable} that will retrieve all social networks updates (including statuses and
     * contacts). */
    private final Runnable mRefreshSocialNetworksRunnable = new Runnable() {

        @Override
        public void run() {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "mRefreshSocialNetworksRunnable");
            }
            // Nothing is posted back from here. mRefreshSocialNetworksSuccessRunnable hides the
            // progress bar when the service broadcasts one of the ACTION_REFRESH_ACCOUNTS_*
            // actions.
            mSocialNetworkService.refreshAccounts();
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "mRefreshSocialNetworksRunnable END");
            }
        }
    };

    /** The {@link Runnable} executed when a refresh of the social network accounts is broadcast. */
    private final Runnable mRefreshSocialNetworksSuccessRunnable = new Runnable() {

        @Override
        public void run() {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "mRefreshSocialNetworksSuccessRunnable");
            }

            // Runs for all three refresh outcomes alike.
            setProgress(false);
            // Notify the adapter that data has changed, this makes the list view refresh
            ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
            // Requery will refresh managed cursors
            mStatusCursor.requery();
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "mRefreshSocialNetworksSuccessRunnable END");
            }
        }
    };

    /** The click listener used for the positive button of the delete account confirmation dialog. */
    private final DialogInterface.OnClickListener mDeleteAccountOnClickListener = new
            DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            // Run on a separate thread to avoid taking time from the UI thread
            new AsyncTask<Void, Void, Void>() {
                /** The "wait" dialog. */
                ProgressDialog mProgressDialog;

                @Override
                protected void onPreExecute() {
                    // Indeterminate and not cancellable, so the wait dialog stays up while the
                    // deletion runs.
                    mProgressDialog = ProgressDialog.show(UserStatusListActivity.this, null,
                            getString(R.string.wait_msg), true, false);
                }

                @Override
                protected Void doInBackground(final Void... params) {
                    // mSelectedAccountId was set from the context menu before the confirmation
                    // dialog was shown.
                    mSocialNetworkAccess.deleteAccount(mSelectedAccountId);
                    return null;
                }

                @Override
                protected void onPostExecute(final Void result) {
                    // The wait dialog is always dismissed; the rest is skipped while paused.
                    mProgressDialog.dismiss();
                    if (!mPaused) {
                        // Notify the adapter that data has changed, this makes the list view
                        // refresh
                        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                        // Deleting the last account switches to the wizard layout, as onResume
                        // does when there are no accounts.
                        if (mSocialNetworkAccess.getAccountCount() == 0) {
                            findViewById(R.id.wizard_illus).setVisibility(View.VISIBLE);
                            findViewById(R.id.statusPostingAndList).setVisibility(View.GONE);
                            findViewById(R.id.title_layout).setBackgroundDrawable(null);
                            mTitleTextView.setOnClickListener(null);
                            mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        } else {
                            // Requery will refresh managed cursors
                            mStatusCursor.requery();
                        }
                    }
                }
            }.execute();
        }
    };

    /** The {@link BroadcastReceiver} that will be triggered in case of an update of the social
     * networks. */
    private final BroadcastReceiver mSocialNetworkBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // onReceive only forwards; the refresh runs as a message posted to mHandler on the UI
            // thread.
            mHandler.post(mRefreshSocialNetworksSuccessRunnable);
        }
    };

    static {
        // One filter shared by all instances and built once, when the class loads.
        sSocialNetworkIntentFilter = new IntentFilter();
        sSocialNetworkIntentFilter.addAction(SocialNetworkService.ACTION_REFRESH_ACCOUNTS_NONE);
        sSocialNetworkIntentFilter.addAction(SocialNetworkService.ACTION_REFRESH_ACCOUNTS_PARTIAL);
        sSocialNetworkIntentFilter.addAction(SocialNetworkService.ACTION_REFRESH_ACCOUNTS_ALL);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onCreate");
        }

        mIsBroadcastReceiverRegistred = false;
        setContentView(R.layout.user_status_list);

        mButtonPicture = (ImageButton) findViewById(R.id.button_picture);
        mButtonPicture.setOnClickListener(mButtonPictureOnClickListener);
        // A long press on the picture button opens the menu that removes the attached picture.
        registerForContextMenu(mButtonPicture);

        mButtonShare = (Button) findViewById(R.id.button_share);
        mButtonShare.setOnClickListener(mButtonShareOnClickListener);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mSocialNetworkService = SocialNetworkService.getInstance(this);
        mSocialNetworkAccess = SocialNetworkAccess.create(this);

        mStatusTextView = (EditText) findViewById(R.id.edit_status);
        mStatusTextView.addTextChangedListener(mStatusTextWatcher);
        // Unfiltered statuses; onResume swaps in the filtered cursor when a filter name is stored.
        mStatusCursor = mSocialNetworkAccess.getGroupedStatusesAndFriendForUser();

        findViewById(R.id.button_next).setOnClickListener(mLaunchWizardOnClickListener);

        mViewMyProfile = findViewById(R.id.statusheadermyprofile);
        mViewMyProfile.setOnClickListener(this);
        mDisplayNameView = (TextView) findViewById(R.id.user_status_myprofile_name);
        mPhotoImage = (ImageView) findViewById(R.id.photoImage);
        mAvailability = (AvailabilityView) findViewById(R.id.user_status_myprofile_availability);
        mTitleTextView = (TextView) findViewById(R.id.title_text);
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + mStatusCursor.getCount() + " statuses");
        }

        // The adapter starts on the unfiltered cursor; onResume and setSelectedAccountFilter
        // replace it with changeCursor.
        final StatusAdapter adapter =
                new StatusAdapter(UserStatusListActivity.this, R.layout.status_list_item,
                        mStatusCursor);
        setListAdapter(adapter);

        if (AppConfig.ENABLE_CHAT) {
            // mIMConnectionStatus exists only when chat is enabled.
            mIMConnectionStatus = new IMConnectionStatus(this, this);
        }
        mButtonAvailability = (ImageButton) findViewById(R.id.button_availability);
        // The availability button may be absent from the layout.
        if (mButtonAvailability != null) {
            mButtonAvailability.setOnClickListener(this);
        }
        registerForContextMenu(getListView());

        // Must run before onResume, which reads the restored filter.
        loadFromSettings();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onResume");
        }
        mPaused = false;
        if (AppConfig.ENABLE_CHAT) {
            // Registered only while resumed and only with chat enabled; mObserverRegistred makes
            // sure onPause and onDestroy unregister at most once.
            getContentResolver().registerContentObserver(User.CONTENT_URI, true, mUserObserver);
            mObserverRegistred = true;
        }

        if (mIMConnectionStatus != null) {
            mIMConnectionStatus.registerReceiver();
            mIMConnectionStatus.isConnected();
        }
        // The flag prevents a second registration. Unregistering a receiver that is not registered
        // throws IllegalArgumentException, which is why onPause and onDestroy check the flag too.
        if (!mIsBroadcastReceiverRegistred) {
            registerReceiver(mSocialNetworkBroadcastReceiver, sSocialNetworkIntentFilter);
            mIsBroadcastReceiverRegistred = true;
        }

        // loadFromSettings falls back to "" rather than null, so after onCreate this branch runs
        // on every resume and re-queries with the saved account id. The current cursor is closed
        // first because setAccountFilter replaces it without closing.
        if (mAccountNameFilter != null) {
            // Re-apply the saved account filter
            mStatusCursor.close();
            setAccountFilter(mAccountNameFilter);
            ((StatusAdapter) getListAdapter()).changeCursor(mStatusCursor);
        }
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onResume startManagingCursor");
        }
        // Called after the filter may have replaced mStatusCursor, so the cursor now shown is the
        // one tied to the activity lifecycle.
        startManagingCursor(mStatusCursor);
        // Run in asyncTask to avoid taking time from the UI thread
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(final Void... params) {
                return mSocialNetworkAccess.getAccountCount();
            }

            @Override
            protected void onPostExecute(final Integer result) {
                // The count comes from a background thread and may arrive after the activity was
                // paused; views are only touched while resumed.
                if (!mPaused) {

                    // With no account, the wizard illustration replaces the posting area and the
                    // title loses its filter arrow and click listener.
                    if (result == 0) {
                        findViewById(R.id.wizard_illus).setVisibility(View.VISIBLE);
                        findViewById(R.id.statusPostingAndList).setVisibility(View.GONE);
                        findViewById(R.id.title_layout).setBackgroundDrawable(null);
                        mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        mTitleTextView.setText(R.string.userStatusList_title);
                        mTitleTextView.setOnClickListener(null);

                    } else {

                        // With accounts, the title gets the filter arrow and opens the filter
                        // dialog on click.
                        findViewById(R.id.wizard_illus).setVisibility(View.GONE);
                        findViewById(R.id.statusPostingAndList).setVisibility(View.VISIBLE);
                        findViewById(R.id.title_layout).setBackgroundResource(
                                R.drawable.shape_header_text_bck);
                        mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.filter_arrow, 0);
                        mTitleTextView.setText(R.string.userStatusList_title);

                        mTitleTextView.setOnClickListener(
                                mShowFilterOnClickListener);

                    }
                    // Runs on both paths once the account count is known.
                    updateMyProfile();
                }
            }
        }.execute();

        // Run in asyncTask to avoid taking time from the UI thread
        new AsyncTask<Void, Void, Boolean>() {
            /** {@inheritDoc} */
            @Override
            protected Boolean doInBackground(final Void... params) {
                // The picture button is shown if at least one account can post pictures; the loop
                // stops at the first one found.
                boolean isPostPictureSupported = false;
                /* Let's iterate over accounts to check if we at least one that supports picture
                 * upload. */
                Cursor accountCursor = mSocialNetworkAccess.getAccounts();
                try {
                    while (accountCursor.moveToNext()) {
                        final long accountId = accountCursor.getLong(SocialNetworkContentProvider.AccountColumns.INDEX_ID);
                        if (mSocialNetworkService.isPostPictureSupported(accountId)) {
                            isPostPictureSupported = true;
                            break;
                        }
                    }
                } finally {
                    if (accountCursor != null) {
                        accountCursor.close();
                    }
                }

                return isPostPictureSupported;
            }

            /** {@inheritDoc} */
            @Override
            protected void onPostExecute(final Boolean result) {
                if (!mPaused) {
                    mButtonPicture.setVisibility(result ? View.VISIBLE : View.GONE);
                }
            }
        }.execute();
    }

    @Override
    protected void onPause() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onPause");
        }
        // Set first, so that AsyncTask callbacks finishing after this point leave the views alone.
        mPaused = true;

        // The receiver is dropped while paused, so refresh broadcasts sent in that time are not
        // seen. The progress bar started by "refresh now" stays visible until another broadcast
        // arrives after resume.
        if (mIsBroadcastReceiverRegistred) {
            unregisterReceiver(mSocialNetworkBroadcastReceiver);
            mIsBroadcastReceiverRegistred = false;
        }

        if (AppConfig.ENABLE_CHAT) {
            if (mObserverRegistred) {
                getContentResolver().unregisterContentObserver(mUserObserver);
                mObserverRegistred = false;
            }
        }
        if (mIMConnectionStatus != null) {
            mIMConnectionStatus.unregisterReceiver();
        }

        // Removing the managed dialog makes the next showDialog rebuild it with the current
        // accounts and checked row.
        removeDialog(DIALOG_FILTER);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onDestroy");
        }

        // onPause has normally unregistered already; the flag makes this a no-op then.
        if (mIsBroadcastReceiverRegistred) {
            unregisterReceiver(mSocialNetworkBroadcastReceiver);
            mIsBroadcastReceiverRegistred = false;
        }

        if (AppConfig.ENABLE_CHAT) {
            if (mObserverRegistred) {
                getContentResolver().unregisterContentObserver(mUserObserver);
                mObserverRegistred = false;
            }
        }
        if (mIMConnectionStatus != null) {
            mIMConnectionStatus.unregisterReceiver();
        }

        super.onDestroy();
    }

    /** Updates my user profile section.<br>
     * Fields loaded :
     * <ul>
     *     <li>Display name</li>
     *     <li>Image</li>
     *     <li>Availability</li>
     * </ul> */
    private void updateMyProfile() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "updateMyProfile");
        }

        // Without chat, or while not connected, only the share button and header visibility follow
        // the social network accounts.
        if (AppConfig.ENABLE_CHAT) {
            if (mIMConnectionStatus.misConnected) {

                // manageButtonState shows or hides the header. A missing profile row hides it
                // again below.
                manageButtonState();

                Cursor oCursor = getContentResolver().query(
                        User.CONTENT_URI,
                        UserTools.USER_PROFILEINFO_PROJECTION,
                        null,
                        null,
                        ""
                        );

                if (oCursor != null) {

                    if (oCursor.moveToFirst()) {
                        // Columns 1, 4 and 5 of USER_PROFILEINFO_PROJECTION are read as display
                        // name, photo blob and availability.
                        mDisplayNameView.setText(oCursor.getString(UserTools.DISPLAYNAME_COLUMN_INDEX));
                        // Photo
                        byte[] oPhoto = oCursor.getBlob(UserTools.PHOTO_COLUMN_INDEX);
                        Drawable oPhotoDrawable = null;
                        // With no photo blob, the default avatar is shown.
                        if (oPhoto != null) {
                            final InputStream is = new ByteArrayInputStream(oPhoto);
                            oPhotoDrawable = new BitmapDrawable(ImageTools.retryDecodeStream(is));
                        }
                        if (oPhotoDrawable == null) {
                            mPhotoImage.setBackgroundResource(R.drawable.avatar_default_man_60);
                        } else {
                            mPhotoImage.setBackgroundDrawable(oPhotoDrawable);
                        }

                        //Set status switch button
                        int iPresence = 0;
                        if (mIMConnectionStatus.misConnected) {
                            iPresence = 1;
                        }
                        int availaibility = oCursor.getInt(UserTools.AVAILABILITY_COLUMN_INDEX);
                        mAvailability.setDataViews(availaibility, iPresence, null);

                    } else {
                        // Without a profile row the header is hidden, whatever manageButtonState
                        // chose.
                        mViewMyProfile.setVisibility(View.GONE);
                    }

                    oCursor.close();
                    manageButtonAvailabilityState();
                }
            } else {
                manageButtonState();
            }
        } else {
            manageButtonState();
        }
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "updateMyProfile end");
        }
    }

    /** Modify display depending on accounts defined. */
    private void manageButtonState() {
        if (mSocialNetworkAccess != null) {
            // Sharing is possible only while at least one account is connected.
            Set<Long> arraySNAccountConnected = mSocialNetworkService.getAccountsConnected();
            if (arraySNAccountConnected != null && arraySNAccountConnected.size() > 0) {
                mButtonShare.setEnabled(
                        mStatusTextView.length() > 0 || mStatusPictureBitmap != null);
                // The profile header is shown only when the first RCS account is among the
                // connected ones.
                if (arraySNAccountConnected.contains(mSocialNetworkAccess
                        .getFirstAccountIdForType(SocialNetworkType.RCS))) {
                    mViewMyProfile.setVisibility(View.VISIBLE);
                } else {
                    mViewMyProfile.setVisibility(View.GONE);
                }
            } else {
                mViewMyProfile.setVisibility(View.GONE);
                mButtonShare.setEnabled(false);
            }
        } else {
            mViewMyProfile.setVisibility(View.GONE);
            mButtonShare.setEnabled(false);
        }

    }

    /** Enable or disable the availability button depending on the IM connection status. */
    private void manageButtonAvailabilityState() {
        if ((mIMConnectionStatus == null) || (!mIMConnectionStatus.misConnected)) {
            mButtonAvailability.setEnabled(false);
        } else {
            mButtonAvailability.setEnabled(true);
        }
    }

    /**
     * Load values from settings.
     */
    private void loadFromSettings() {
        SharedPreferences settings =
                getApplicationContext().getSharedPreferences("Settings", MODE_PRIVATE);
        // Defaults are -1 (no account filter) and row 0 ("All statuses").
        mAccountFilter = settings.getLong(ACCOUNT_FILTER_KEY, -1);
        // The default name is "", never null.
        mAccountNameFilter = settings.getString(ACCOUNT_FILTER_NAME_KEY, "");
        mCheckedAccount = settings.getInt(CHECKED_ACCOUNT_KEY, 0);
    }

    /**
     * Save values in settings.
     */
    private void saveInSettings() {
        SharedPreferences settings =
                getApplicationContext().getSharedPreferences("Settings", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(ACCOUNT_FILTER_KEY, mAccountFilter);
        editor.putString(ACCOUNT_FILTER_NAME_KEY, mAccountNameFilter);
        editor.putInt(CHECKED_ACCOUNT_KEY, mCheckedAccount);
        // commit() writes to storage before returning.
        editor.commit();
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position,
            final long id) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onListItemClick");
        }
        // The row's account decides whether comments are supported; a click on an unsupported row
        // does nothing.
        mStatusCursor.moveToPosition(position);
        Uri statusUri = ContentUris.withAppendedId(
                SocialNetworkContentProvider.StatusColumns.CONTENT_URI, id);
        if (mSocialNetworkService.isUserStatusCommentsSupported(
                mStatusCursor.getLong(INDEX_ACCOUNT_ID))) {
            startActivity(
                    new Intent(UserStatusListActivity.this, StatusCommentListActivity.class)
                            .setData(statusUri)
                            .putExtra("EXTRA_NO_REPOST", true));
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onActivityResult");
        }
        switch (requestCode) {
            case SOCIAL_NETWORK_LIST:
                // The check itself happens in setAccountFilter on the next resume.
                if (resultCode == RESULT_OK) {
                    /* The accounts may have changed, at the onResume we will verify that the
                     * filtered account still exists. */
                    mVerifySnExist = true;
                }
                break;
            case RequestCodes.CONFIGURE_SOCIAL_NETWORK:
                if (resultCode == RESULT_OK) {
                    // Show to Toast to indicate credentials have been updated
                    showToast(R.string.userStatusList_toast_credentialsUpdated);
                }
                break;
            case RequestCodes.PICK_PICTURE:
                // Result code 1 carries a built-in avatar resource id in EXTRA_AVATAR_ID and 2
                // carries a bitmap in EXTRA_BITMAP. Any other code, including cancel, clears the
                // picture.
                if (resultCode == AddPhotoActivity.SELECT_PHOTO_AVATAR) {
                    final int resId = data.getIntExtra("EXTRA_AVATAR_ID", -1);
                    mStatusPictureBitmap = BitmapFactory.decodeResource(getResources(), resId);
                    mButtonPicture.setImageResource(resId);
                } else if (resultCode == AddPhotoActivity.SELECT_PHOTO_LOCAL) {
                    mStatusPictureBitmap = data.getParcelableExtra("EXTRA_BITMAP");
                    mButtonPicture.setImageBitmap(mStatusPictureBitmap);
                } else {
                    mStatusPictureBitmap = null;
                }
                // Enabled after any return from the picker, with or without a picture.
                mButtonShare.setEnabled(true);
                break;
            case RequestCodes.PICK_PROFILE_PICTURE:
                // Same result codes as for 1004, applied to the profile picture.
                if (resultCode == AddPhotoActivity.SELECT_PHOTO_AVATAR) {
                    final int resId = data.getIntExtra("EXTRA_AVATAR_ID", -1);
                    mProfilePictureBitmap = BitmapFactory.decodeResource(getResources(), resId);
                } else if (resultCode == AddPhotoActivity.SELECT_PHOTO_LOCAL) {
                    mProfilePictureBitmap = data.getParcelableExtra("EXTRA_BITMAP");
                } else {
                    mProfilePictureBitmap = null;
                }
                // The account picker opens only when there is a picture; the upload starts from
                // its confirm button.
                if (mProfilePictureBitmap != null) {
                    // We display the social network selection dialog only if we have a picture
                    showDialog(DIALOG_PICK_SN_ACCOUNTS_FOR_PROFILE_PICTURE);
                }
                break;
            default:
                break;
        }
        if (AppConfig.DEBUG) {
            Log.w("PHONEBOOK", TAG + "onActivityResult END");
        }
    }

    /** Build the list of strings for the filter alert dialog.
     * @return The list of strings. */
    private String[] buildFilterItems() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "buildFilterItems");
        }
        final List<String> res = new ArrayList<String>();

        // Add the "All statuses" item
        res.add(getString(R.string.userStatusList_dialog_filter_allStatuses));

        // Add the accounts
        final Cursor accountCursor =
                mSocialNetworkAccess.getAccounts(new String[] {
                        "type",
                        "user_display_name"
                });
        try {
            while (accountCursor.moveToNext()) {
                // PROFILE accounts are labelled "<type name> (<user display name>)", other types
                // show only the type name. setSelectedAccountFilter builds the same labels in the
                // same order.
                if (accountCursor.getInt(0) == SocialNetworkType.PROFILE.getId()) {
                    res.add(SocialNetworkType.fromId(accountCursor.getInt(0)).getName()
                            + " (" + accountCursor.getString(1) + ")");
                } else {
                    res.add(SocialNetworkType.fromId(accountCursor.getInt(0)).getName());
                }
            }
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "buildFilterItems END");
            }
            // The finally block still closes the cursor after the array is returned.
            return res.toArray(new String[res.size()]);
        } finally {
            if (accountCursor != null) {
                accountCursor.close();
            }
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "buildFilterItems END");
            }
        }
    }

    /**
     * Uses the value in parameters to filter the statuses listed in the view depending on the user
     * choice (cf. {@link #buildFilterItems()}).
     * @param which The filter.
     */
    private void setSelectedAccountFilter(final int which) {
        // This row is preselected the next time the filter dialog is built.
        mCheckedAccount = which;
        String chosenType = null;
        if (which == 0) {
            // If it's "All statuses", we use the query having no account id specified in parameter
            mAccountFilter = -1;
        } else {
            // Transforms "which" in account id, walking the accounts in the same order as the
            // filter items
            final Cursor accountCursor =
                    mSocialNetworkAccess.getAccounts(new String[] {
                            "_id",
                            "type", "user_display_name"
                    });
            try {
                // Row 0 of the filter dialog is "All statuses", so account rows start at 1: which
                // = 2 selects the second account row. The walk must visit the accounts in the same
                // order as buildFilterItems.
                int i = 1;
                while (accountCursor.moveToNext()) {
                    if (which == i) {
                        mAccountFilter = accountCursor.getLong(0);
                        // The label is built exactly as in buildFilterItems, so the title and the
                        // saved name match the dialog entry.
                        if (accountCursor.getInt(1) == SocialNetworkType.PROFILE.getId()) {
                            chosenType =
                                    SocialNetworkType.fromId(accountCursor.getInt(1)).getName()
                                            + " (" + accountCursor.getString(2) + ")";
                        } else {
                            chosenType = SocialNetworkType.fromId(accountCursor.getInt(1))
                                    .getName();
                        }
                        break;
                    }
                    i++;
                }
            } finally {
                if (accountCursor != null) {
                    accountCursor.close();
                }
            }
        }

        // chosenType is null for "All statuses". It is also null when which exceeds the number of
        // accounts, and then mAccountFilter keeps its previous value.
        setAccountFilter(chosenType);

        // Manage and display the new filtered cursor
        startManagingCursor(mStatusCursor);
        ((StatusAdapter) getListAdapter()).changeCursor(mStatusCursor);

        // Add the filter to settings
        mAccountNameFilter = chosenType;
        // Account id, label and dialog row are saved together; loadFromSettings restores all
        // three.
        saveInSettings();
    }

    /** Set account for the filter and change cursor.
     * @param chosenType Type of the account chosen. */
    public void setAccountFilter(final String chosenType) {
        // This replaces mStatusCursor without closing the previous one. onResume closes it first,
        // and changeCursor on the adapter closes the cursor it held before. -1 means no account
        // filter.
        if (mAccountFilter == -1) {
            mStatusCursor = mSocialNetworkAccess
                    .getGroupedStatusesAndFriendForUser();
            mTitleTextView.setText(R.string.userStatusList_dialog_filter_allStatuses);
        } else {
            if (mVerifySnExist && SocialNetworkType.fromName(chosenType) == null) {
                // The selected account filter doesn't exist anymore
                setSelectedAccountFilter(0);
            } else {
                mStatusCursor =
                        mSocialNetworkAccess.getStatusesAndFriendForUser(mAccountFilter);
                mTitleTextView.setText(chosenType);
            }
            // The existence check is done once per return from the account list and is cleared
            // even when the account is still there.
            mVerifySnExist = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.user_status_list, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.menu_my_social_networks:
                startActivityForResult(
                        new Intent(UserStatusListActivity.this,
                                SocialNetworkAccountListActivity.class),
                        SOCIAL_NETWORK_LIST);
                handled = true;
                break;
            case R.id.menu_refresh_now:
                setProgress(true);

                // Run a new runnable to refresh the social networks
                new LowPriorityThread(mRefreshSocialNetworksRunnable).start();
                handled = true;
                break;
            case R.id.menu_profile_picture:
                final Intent intent =
                        new Intent(UserStatusListActivity.this, AddPhotoActivity.class);
                intent.putExtra("EXTRA_WITH_AVATAR",
                        AppConfig.ENABLE_PHOTO_WITH_AVATAR);
                intent.putExtra("EXTRA_CROP", true);
                startActivityForResult(intent,
                        RequestCodes.PICK_PROFILE_PICTURE);
                handled = true;
                break;
            case R.id.menu_profile:
                startActivityForResult(
                        new Intent(UserStatusListActivity.this, EditMyProfileActivity.class),
                        RequestCodes.UPDATE_PROFILE);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // If we have no accounts, we return false to indicate the menu cannot be opened ;
        // else we return true
        // Enables/disables menu items that depends on whether or not we can refresh social networks
        boolean handled;
        // Returning false when there is no account keeps the options menu from opening.
        if (mSocialNetworkAccess.getAccountCount() == 0) {
            handled = false;
        } else {
            boolean isUpdateProfilePhotoSupported = false;
            Cursor accountCursor = mSocialNetworkAccess.getAccounts();
            try {
                while (accountCursor.moveToNext()) {
                    final long accountId = accountCursor.getLong(SocialNetworkContentProvider.AccountColumns.INDEX_ID);
                    if (mSocialNetworkService.isUpdateProfilePhotoSupported(accountId)) {
                        isUpdateProfilePhotoSupported = true;
                        break;
                    }
                }
            } finally {
                if (accountCursor != null) {
                    accountCursor.close();
                }
            }

            // Enabled if at least one account supports a profile photo update.
            menu
                    .findItem(R.id.menu_profile_picture)
                    .setEnabled(isUpdateProfilePhotoSupported);
            menu.findItem(R.id.menu_refresh_now)
                    .setEnabled(!mSocialNetworkService.isRefreshing() && !mSocialNetworkService.isPosting());

            if (AppConfig.ENABLE_CHAT) {
                menu.findItem(R.id.menu_profile).setVisible(true);
                // Editing the profile needs an IM connection.
                if (mIMConnectionStatus == null || !mIMConnectionStatus.misConnected) {
                    menu.findItem(R.id.menu_profile).setEnabled(false);
                } else {
                    menu.findItem(R.id.menu_profile).setEnabled(true);
                }
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
            final android.view.ContextMenu.ContextMenuInfo menuInfo) {
        if (v == mButtonPicture) {
            getMenuInflater().inflate(R.menu.user_status_list_picture, menu);
        } else if (v == getListView()) {
            final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            mStatusCursor.moveToPosition(info.position);
            final SocialNetworkType[] socialNetworkTypes =
                    mSocialNetworkAccess.getSocialNetworkTypesForStatus(mStatusCursor);

            // With one network, the static menu with fixed ids is used and its items act on the
            // account in the status row. Types that are not visible get no items.
            if (socialNetworkTypes.length == 1) {
                if (socialNetworkTypes[0].isVisible()) {
                    menu.setHeaderTitle(socialNetworkTypes[0].getName());
                    getMenuInflater().inflate(R.menu.user_status_list_item, menu);

                    // Unlinking is disabled while a sync runs, in both forms of the menu.
                    if (SyncManager.isSyncing(this)) {
                        menu.findItem(R.id.userStatusList_menu_unlinkAccount).setEnabled(false);
                    }
                }
            } else {
                for (int i = 0; i < socialNetworkTypes.length; i++) {
                    final SocialNetworkType socialNetworkType = socialNetworkTypes[i];

                    if (socialNetworkType.isVisible()) {
                        // Action in the high 16 bits, i in the low 16 bits, decoded in
                        // onContextItemSelected; i must stay below 65536 to fit under MENU_MASK.
                        menu.add(0, (MENU_GOTO_WEBSITE | i), 0,
                                getString(R.string.userStatusList_menu_gotoWebsiteParam,
                                        socialNetworkType.getName()));
                        menu.add(0, (MENU_UNLINK_ACCOUNT | i), 0,
                                getString(R.string.userStatusList_menu_unlinkAccountParam,
                                        socialNetworkType.getName()))
                                .setEnabled(!SyncManager.isSyncing(this));
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.userStatusList_menu_gotoWebsite:
                final AdapterView.AdapterContextMenuInfo infoGo = (AdapterView.AdapterContextMenuInfo) item
                        .getMenuInfo();
                mStatusCursor.moveToPosition(infoGo.position);
                // With a single network the account id comes straight from the status row.
                mSelectedAccountId = mStatusCursor.getLong(INDEX_ACCOUNT_ID);
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(mSocialNetworkService
                                .getPublicProfileUrlForUser(mSelectedAccountId))));
                break;
            case R.id.userStatusList_menu_unlinkAccount:
                final AdapterView.AdapterContextMenuInfo infoUnlink = (AdapterView.AdapterContextMenuInfo) item
                        .getMenuInfo();
                mStatusCursor.moveToPosition(infoUnlink.position);
                mSelectedAccountId = mStatusCursor.getLong(INDEX_ACCOUNT_ID);
                showDialog(DIALOG_CONFIRM_DELETE_ACCOUNT);
                break;
            case R.id.userStatusList_menu_removeStatusPicture:
                mStatusPictureBitmap = null;
                mButtonPicture.setImageResource(R.drawable.attach_picture);
                break;
            default:
                // Ids of the dynamic items carry the action in the high 16 bits and the social
                // network type index in the low 16 bits. For example, "unlink" on the third type
                // has id (1 << 16) | 2 = 65538. Masking with MENU_MASK gives 65536
                // (MENU_UNLINK_ACCOUNT) and the low bits give 2. "Goto website" on the first type
                // has id 0.
                final int menuItem = item.getItemId() & MENU_MASK;
                // snIndex indexes the array rebuilt below from the same cursor row. It only points
                // at the chosen type while getSocialNetworkTypesForStatus returns the types in the
                // same order as when the menu was built.
                final int snIndex = item.getItemId() & ~MENU_MASK;
                final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                final SocialNetworkType[] socialNetworkTypes;
                final SocialNetworkType socialNetworkType;
                // We get all the social network types for this status
                mStatusCursor.moveToPosition(info.position);
                socialNetworkTypes =
                        mSocialNetworkAccess.getSocialNetworkTypesForStatus(mStatusCursor);
                // We get the social network type of the chosen item
                socialNetworkType = socialNetworkTypes[snIndex];
                // We get the first account with this social network type
                mSelectedAccountId =
                        mSocialNetworkAccess
                                .getFirstAccountIdForType(socialNetworkType);
                switch (menuItem) {
                    case MENU_GOTO_WEBSITE:
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK", TAG + "goToWebsite mSelectedAccountId="
                                    + mSelectedAccountId);
                        }
                        // If it is "goto website", we open a web browser (we don't care about
                        // status id)
                        startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(mSocialNetworkService
                                        .getPublicProfileUrlForUser(mSelectedAccountId))));
                        break;
                    case MENU_UNLINK_ACCOUNT:
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK", TAG + "unlinkAccount mSelectedAccountId="
                                    + mSelectedAccountId);
                        }
                        // For unlink, we show the confirmation dialog
                        showDialog(DIALOG_CONFIRM_DELETE_ACCOUNT);
                        break;
                    default:
                        break;
                }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_PICK_SN_ACCOUNTS_FOR_STATUS:
                // The pickers are created once per activity and kept in fields, because the
                // posting and upload runnables read the picked ids from them after they close.
                if (mStatusPickSnAccountsDialog == null) {
                    mStatusPickSnAccountsDialog =
                            new PickSocialNetworkAccountsDialog(this,
                                    R.string.userStatusList_dialog_pickSnAccountsForStatus_title,
                                    mSocialNetworkPickedForStatusOnClickListener);
                    mStatusPickSnAccountsDialog
                            .setWarning(R.string.userStatusList_dialog_pickSnAccountsPicture_warning);
                }
                dialog = mStatusPickSnAccountsDialog;
                break;
            case DIALOG_PICK_SN_ACCOUNTS_FOR_PROFILE_PICTURE:
                if (mProfilePicturePickSnAccountsDialog == null) {
                    mProfilePicturePickSnAccountsDialog =
                            new PickSocialNetworkAccountsDialog(this,
                                    R.string.userStatusList_dialog_pickSnAccountsForProfilePicture_title,
                                    mSocialNetworkPickedForProfilePictureOnClickListener);
                    mProfilePicturePickSnAccountsDialog
                            .setType(PickSocialNetworkAccountsDialog.Type.PROFILE_PICTURE);
                    mProfilePicturePickSnAccountsDialog
                            .setWarning(R.string.userStatusList_dialog_pickSnAccountsPicture_warning);
                }
                dialog = mProfilePicturePickSnAccountsDialog;
                break;
            case DIALOG_PROBLEM_STATUS: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.userStatusList_dialog_problem_title);
                builder.setMessage(R.string.userStatusList_dialog_problem_statusPost_message);
                builder.setNeutralButton(R.string.button_ok, null);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                dialog = builder.create();
            } break;
            case DIALOG_PROBLEM_PROFILE_PICTURE: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.userStatusList_dialog_problem_title);
                builder.setMessage(R.string.userStatusList_dialog_problem_profilePicture_message);
                builder.setNeutralButton(R.string.button_ok, null);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                dialog = builder.create();
            } break;
            case DIALOG_FILTER: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.userStatusList_dialog_filter_title);
                // mCheckedAccount preselects the saved row. The dialog is removed after each
                // choice and in onPause, so its items always come from the current accounts.
                builder.setSingleChoiceItems(buildFilterItems(), mCheckedAccount,
                        mSetFilterOnClickListener);
                dialog = builder.create();
            } break;
            case DIALOG_CONFIRM_DELETE_ACCOUNT: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.userStatusList_dialog_confirmDeleteAccount_title);
                builder.setMessage(R.string.userStatusList_dialog_confirmDeleteAccount_message);
                builder.setNegativeButton(R.string.button_no, null);

                // Yes deletes mSelectedAccountId.
                builder.setPositiveButton(R.string.button_yes,
                        mDeleteAccountOnClickListener);
                dialog = builder.create();
            } break;
            case DIALOG_PROBLEM_CREDENTIALS: {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.userStatusList_dialog_problem_title);
                builder.setMessage(R.string.userStatusList_dialog_problem_invalidCredentials_message);
                builder.setPositiveButton(
                        R.string.userStatusList_dialog_problem_invalidCredentials_positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // mInvalidCredentialsAccount was set by mPostStatusRunnable before
                                // this dialog was shown.
                                final int socialNetworkTypeId =
                                        mSocialNetworkAccess
                                                .getAccountType(mInvalidCredentialsAccount).getId();
                                SocialNetworkConfigureWizardActivity
                                        .startSocialNetworkConfigureActivity(
                                                UserStatusListActivity.this, socialNetworkTypeId,
                                                mInvalidCredentialsAccount);
                            }
                        });
                builder.setNegativeButton(
                        R.string.userStatusList_dialog_problem_invalidCredentials_negative, null);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                dialog = builder.create();
            } break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        switch (id) {
            case DIALOG_PICK_SN_ACCOUNTS_FOR_STATUS:
                // We update the list of social networks to submit the status upon (we compute it
                // each time because it can change if we add or remove an account)
                mStatusPickSnAccountsDialog.resetList();
                // The type follows whether a picture is attached, matching the branch
                // mPostStatusRunnable takes.
                if (mStatusPictureBitmap != null) {
                    mStatusPickSnAccountsDialog
                            .setType(PickSocialNetworkAccountsDialog.Type.STATUS_WITH_PICTURE);
                } else {
                    mStatusPickSnAccountsDialog
                            .setType(PickSocialNetworkAccountsDialog.Type.STATUS);
                }
                break;
            default:
                break;
        }
        super.onPrepareDialog(id, dialog);
    }

    /** Do the post, by running {@link #mPostStatusRunnable} on a low priority thread. */
    private void doPost() {
        // setProgress(true) disables share, so the same text cannot be posted twice while this
        // post runs.
        setProgress(true);
        showToast(R.string.userStatusList_toast_statusPost_inProgress);
        new LowPriorityThread(mPostStatusRunnable).start();
    }

    /**
     * Sets the state of the progress bar (displayed on top of the screen) and the "share" button.
     * @param progress {@code true} if we have to show that we are retrieving social networks updates
     * (statuses, contact list, etc.), {@code false} otherwise.
     */
    private void setProgress(final boolean progress) {
        // Hiding the bar leaves the share button untouched; callers set it themselves.
        if (progress) {
            mButtonShare.setEnabled(false);
        }
        LayoutTools.setVisibility(mProgressBar, progress
                ? View.VISIBLE
                : View.GONE);
    }

    /** Shows a toast with a specific message.
     * @param resId The message resource ID. */
    private void showToast(final int resId) {
        // Cancelling the previous toast replaces it instead of queueing the new one behind it.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(getApplicationContext(), resId, Toast.LENGTH_LONG);
        mToast.show();
    }

    /** Refreshes my profile section when the IM connection status changes. */
    @Override
    public void setConnectionStatus(final boolean connectionStatus) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "setConnectionStatus");
        }
        // Connection changes can arrive while the activity is finishing; the profile is left alone
        // then.
        if (!isFinishing()) {
            updateMyProfile();
        }

    }

    /** {@inheritDoc} */
    @Override
    public void onClick(final View v) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onClick");
        }
        switch (v.getId()) {
            case R.id.statusheadermyprofile:

                startActivityForResult(
                        new Intent(this, EditMyProfileActivity.class),
                        RequestCodes.UPDATE_PROFILE);
                break;

            case R.id.button_availability:

                AvailabilityDialog dialog = new AvailabilityDialog(this, mIMConnectionStatus);
                dialog.show();

                break;

            default:
                break;
        }
    }

    /**
     * Adapter for the list of statuses.
     */
    private static class StatusAdapter extends ResourceCursorAdapter {
        /** Default picture to be displayed when none. */
        private static Bitmap sDefaultPhoto;

        /** The {@link SocialNetworkAccess} instance used to get the {@link SocialNetworkType}
         * associated to a status. */
        private final SocialNetworkAccess mSocialNetworkAccess;

        /**
         * Creates a {@link StatusAdapter} instance.
         * @param context The context, used to create {@link SocialNetworkAccess} and get a default
         * photo for the statuses lists.
         * @param layout The layout for the row.
         * @param c The cursor.
         */
        public StatusAdapter(final Context context, final int layout, final Cursor c) {
            // autoRequery is true, so the adapter requeries when the cursor's content changes.
            super(context, layout, c, true);
            this.mSocialNetworkAccess = SocialNetworkAccess.create(context);
            // The default photo is static, shared by all adapter instances and loaded only once.
            if (sDefaultPhoto == null) {
                sDefaultPhoto = ContactPhotoCache.getDefaultPhoto(context);
            }
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            final View res = super.newView(context, cursor, parent);
            // The holder is attached once per new row view and reused by bindView when the row is
            // recycled.
            res.setTag(new Holder(res));
            return res;
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            final Holder holder = (Holder) view.getTag();

            // Message
            holder.statusText.setText(cursor.getString(INDEX_TEXT));

            // Hide the comment count
            holder.commentCount.setBackgroundDrawable(null);
            // The comment count is cleared for every row.
            holder.commentCount.setText(null);

            // Picture
            final byte[] statusPictureData = cursor.getBlob(INDEX_PICTURE_THUMBNAIL);
            // Rows are recycled, so a row without a picture must clear the bitmap left from its
            // previous use.
            if (statusPictureData == null) {
                holder.statusPicture.setImageBitmap(null);
            } else {
                holder.statusPicture.setImageBitmap(ImageTools.retryDecodeByteArray(statusPictureData, 0,
                        statusPictureData.length));
            }

            // Date
            final long postedDate = cursor.getLong(INDEX_DATE);
            holder.date.setText(StringUtils.capitalize(DateTools.formatTodayYesterdayDateTime(
                    context, postedDate)));

            // Display name
            holder.name.setText(cursor.getString(INDEX_DISPLAY_NAME));

            // Icons (logo from social network)
            final SocialNetworkType[] socialNetworkTypes =
                    mSocialNetworkAccess.getSocialNetworkTypesForStatus(cursor);
            final LinearLayout layout = holder.socialNetworkIconList;
            final LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
            // Removes icons from the row's previous binding.
            layout.removeAllViews();
            // Several networks: one small logo per type and no date padding. A single network uses
            // socialNetworkTypes[0], so at least one type is expected, and the date gets 5dp of
            // bottom padding.
            if (socialNetworkTypes.length > 1) {
                final int iconMargin = LayoutTools.dipToPx(context, 4);
                holder.date.setPadding(0, 0, 0, 0);
                holder.postedOn.setVisibility(View.GONE);
                int i = 0;
                for (SocialNetworkType socialNetworkType : socialNetworkTypes) {
                    // A 4dp right margin is set before adding each icon except the last.
                    if (i != socialNetworkTypes.length - 1) {
                        params.setMargins(0, 0, iconMargin, 0);
                    }
                    final ImageView imageView = new ImageView(context);
                    imageView.setImageResource(socialNetworkType.getResource().mDrawableResourceIdSmall);
                    layout.addView(imageView, params);
                    i++;
                }
            } else {
                final ImageView imageView = new ImageView(context);
                imageView.setImageResource(socialNetworkTypes[0].getResource().mDrawableResourceIdSmall);
                layout.addView(imageView, params);
                final int fiveDipInPx = LayoutTools.dipToPx(context, 5);

                holder.date.setPadding(0, 0, 0, fiveDipInPx);
                holder.postedOn.setVisibility(View.GONE);
            }

            // Photo of the friend who posted
            final byte[] photoData = cursor.getBlob(INDEX_PHOTO);
            Bitmap friendPhoto = null;
            if (photoData != null) {
                friendPhoto = ImageTools.retryDecodeByteArray(photoData, 0, photoData.length);
            }
            // A missing or undecodable photo falls back to the shared default photo.
            if (friendPhoto == null) {
                holder.friendPhoto.setImageBitmap(sDefaultPhoto);
            } else {
                holder.friendPhoto.setImageBitmap(friendPhoto);
            }
        }

        /**
         * Class implementing the Holder pattern.
         * Useful for performance, in particular in the {@link StatusAdapter#bindView(View,
         * Context, Cursor)} method, since the views may be in the cache, in that case it is useless
         * to use the various {@link View#findViewById(int)} since we can get the views from the holder.
         */
        private static final class Holder {

            /** @see R.id#statusText. */
            public final TextView statusText;

            /** @see R.id#statusPicture. */
            public final ImageView statusPicture;

            /** @see R.id#commentCount. */
            public final TextView commentCount;

            /** @see R.id#socialNetworkIconList. */
            public final LinearLayout socialNetworkIconList;

            /** @see R.id#date. */
            public final TextView date;

            /** @see R.id#postedOn. */
            public final TextView postedOn;

            /** @see R.id#name. */
            public final TextView name;

            /** @see R.id#friendPhoto. */
            public final ImageView friendPhoto;

            /**
             * Gets and stores references to all the views in the row.
             * @param view The view on which to call {@link View#findViewById(int)} to get the views.
             */
            public Holder(final View view) {
                // The views are looked up only once per row view.
                this.friendPhoto = (ImageView) view.findViewById(R.id.friendPhoto);
                this.socialNetworkIconList = (LinearLayout) view.findViewById(R.id.socialNetworkIconList);
                this.statusPicture = (ImageView) view.findViewById(R.id.statusPicture);
                this.statusText = (TextView) view.findViewById(R.id.statusText);
                this.name = (TextView) view.findViewById(R.id.name);
                this.commentCount = (TextView) view.findViewById(R.id.commentCount);
                this.date = (TextView) view.findViewById(R.id.date);
                this.postedOn = (TextView) view.findViewById(R.id.postedOn);
            }
        }
    }

}
