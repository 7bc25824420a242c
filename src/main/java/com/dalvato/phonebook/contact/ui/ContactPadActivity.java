/*
 * Shows one contact as a pad of call, text and email buttons, plus the latest social-network
 * status, the latest call or SMS, and the birthday, address and web URL rows. onCreate wires the
 * views and loads the linked social-network friends once, or, for an unknown contact, only wires
 * an add button. Each onResume reloads the rest, mostly in AsyncTasks whose results reach the UI
 * through onPostExecute. onPause sets mPaused, cancels every task, unregisters observers and
 * receivers and closes the status cursor; late callbacks check mPaused or isCancelled before
 * touching views. Button taps start the intent of a resolved contact point, or open the contact
 * point panel from the superclass.
 */
package com.dalvato.phonebook.contact.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook.im.ui.IMConnectionStatus;
import com.dalvato.phonebook.im.ui.IMConnectionStatus.SetConnectionStatusListener;
import com.dalvato.phonebook.maps.ui.MapActivity;
import com.dalvato.phonebook.socialnetwork.ui.PickSocialNetworkTypeActivity;
import com.dalvato.phonebook.socialnetwork.ui.SocialNetworkConfigureWizardActivity;
import com.dalvato.phonebook.socialnetwork.ui.SocialNetworkFriendLinkActivity;
import com.dalvato.phonebook.ui.PhoneBookActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.service.event.Event;
import com.dalvato.service.im.provider.ContactInfoTools;
import com.dalvato.service.rcs.PersonInfos;
import com.dalvato.service.rcs.RcsManager;
import com.dalvato.service.rcs.RcsReceiver;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.tools.ContactCallTools;
import com.dalvato.tools.DateTools;
import org.apache.commons.lang3.StringUtils;
import com.dalvato.tools_ex.LayoutTools;
import com.dalvato.widget_ex.BubbleTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

/**
 * Displays a contact pad
 * 
 */
public class ContactPadActivity extends ContactPointPanelActivity implements
        OnClickListener, OnLongClickListener, OnTouchListener, SetConnectionStatusListener {
    /**
     * Log cat tag
     */
    private static final String TAG = ContactPadActivity.class.getSimpleName()
            + " - ";

    /**
     * Contact row taken from the launching intent's data; its last path segment or parsed id is
     * the contact id used by the event, status and linked-friend queries.
     */
    private Uri mContactUri;

    /**
     * Query projection for the communication events cursor
     */
    private static final String[] PROJECTION = new String[] {
            "_type", "_begin", "_status" };

    /**
     * Bubble window in days on each side of the birthday: a difference strictly between -4 and 4
     * shows a bubble, so -3..3 qualify and ±4 does not.
     */
    private static final int NB_DAYS_DISPLAY_BUBBLE = 4;

    /**
     * Dialog Identifiers
     */
    private static final int DIALOG_DELETE = 0;

    /**
     * Request identifiers for sub-activity chaining
     */
    public static final int REQUEST_EDIT_CONTACT = 10;

    /** current Position in the cursor */
    private int miPosition = 0;

    /**
     * Type label inside the call button; set from the call entry's label once the button state
     * task resolves it.
     */
    private TextView mButtonCallType;

    /**
     * Type label inside the text button, filled the same way from the text entry.
     */
    private TextView mButtonTextType;

    /**
     * Type label inside the email button, filled the same way from the email entry.
     */
    private TextView mButtonEmailType;

    /**
     * Content resolver used to register and unregister the status observer.
     */
    private ContentResolver mResolver;

    /**
     * Shown only while a panel opened by a down button is up; tapping it hides the panel and
     * recomputes the button states.
     */
    private Button mButtonCloseContactPointPanel;

    /**
     * Main call button: a tap starts the call entry's intent, a long press opens the call panel.
     */
    private View mButtonCall;

    /**
     * Opens the call panel and disables the text and email controls until the close button is
     * tapped.
     */
    private View mButtonCallDown;

    /**
     * Main email button, handled like the call button with the email entry.
     */
    private View mButtonEmail;

    /**
     * Opens the email panel and disables the call and text controls.
     */
    private View mButtonEmailDown;

    /**
     * Main text button, handled like the call button with the text entry.
     */
    private View mButtonText;

    /**
     * Opens the text panel and disables the call and email controls.
     */
    private View mButtonTextDown;

    /**
     * Assigned only when invitations are enabled; the presence receiver makes it visible after a
     * matching, timely presence reply.
     */
    private View mInvitationButton;

    /**
     * Assigned only when location sending is enabled; it stays null otherwise, and every use is
     * guarded by the same flag.
     */
    private View mButtonSendLocation;

    /** Bubble text calculation */
    private Calendar now1970Calendar = Calendar.getInstance();

    /**
     * Created only when chat is enabled; it calls setConnectionStatus back, and updateInvitation
     * reads its misConnected flag.
     */
    private IMConnectionStatus mIMConnectionStatus;

    /**
     * Call contact point resolved in the background by manageStateofButton; null disables the call
     * buttons and makes startAct do nothing.
     */
    private ViewEntry mCallEntry;

    /**
     * Email contact point, resolved and used the same way as the call entry.
     */
    private ViewEntry mEmailEntry;

    /**
     * Text contact point, resolved and used the same way as the call entry.
     */
    private ViewEntry mTextEntry;

    /**
     * Day of year of today once moved to 1970; the birthday bubble subtracts a birthday's 1970 day
     * of year from it.
     */
    int mNowDayOfYear;

    /**
     * Chooses the onResume path: true reloads the buttons through dataChanged(true), false takes
     * the other branch and then sets it back to true.
     */
    protected boolean mReload;

    /**
     * Social-network data source for linked friends, statuses, accounts and the web URL.
     */
    private SocialNetworkAccess mSocialNetworkAccess;

    /**
     * Statuses of this contact; it is also the lock shared by the background requery and the UI
     * update so that both never touch it at once.
     */
    private Cursor mStatusCursor;

    /** Text colours of the communication details view as the layout defines them. */
    private ColorStateList mCommunicationDetailsColors;

    /**
     * Linked friends of this contact, loaded once in onCreate and read by the link button; it is
     * closed in onDestroy.
     */
    private Cursor mLinkedFriendCursor;

    /**
     * Field accessor used for the birthday, address and phone lookups and for resolving contact
     * points.
     */
    private ContactAccess mContactAccess;

    /**
     * Handle of this contact built from mContactUri, passed to every field lookup.
     */
    private ContactHandle mContactHandle;

    /**
     * URI of an unknown contact from the EXTRA_URI extra; used to add the contact and, on request
     * 1010, to update the buddy's contact id.
     */
    private String mBuddyUri;

    /**
     * Tasks
     */
    private AsyncTask<Void, Void, ?> mLinkedFriendsTask = null;
    /**
     * Each task is kept in a field only so onPause can cancel it.
     */
    private AsyncTask<Void, Void, ?> mStatusesTask = null;
    private AsyncTask<Void, Void, ?> mStatusRequeryTask = null;
    private AsyncTask<Void, Void, ?> mCommunicationDetailsTask = null;
    private AsyncTask<Void, Void, ?> mButtonStateTask = null;
    /**
     * Set at the start of onPause and cleared in onResume; onPostExecute callbacks and the link
     * button check it to avoid updating a paused screen.
     */
    private boolean mPaused;

    /**
     * Registered on the status content URI once the statuses load; each change starts a new
     * requery task that replaces mStatusRequeryTask.
     */
    private final ContentObserver mStatusContentObserver = new ContentObserver(
            new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // The observer behavior is onChange(true) when data is modified.
            mStatusRequeryTask = new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    // Locking the cursor keeps the requery from overlapping updateLatestStatus
                    // running on the UI thread.
                    synchronized (mStatusCursor) {
                        mStatusCursor.requery();
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Void result) {
                    // A pause may have closed the cursor, so the view is left alone then.
                    if (mPaused || isCancelled()) {
                        return;
                    }
                    synchronized (mStatusCursor) {
                        updateLatestStatus();
                    }
                }

                @Override
                protected void onCancelled() {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG
                                + "AsyncTask2 onCancelled");
                    }
                    // On cancel the shared status cursor is closed here; onPause closes it too
                    // when still open.
                    if (mStatusCursor != null) {
                        mStatusCursor.close();
                    }
                }
            };
            mStatusRequeryTask.execute();
        }
    };

    /**
     * Delivers self notifications but does nothing on change; it is only unregistered in onPause
     * and onDestroy.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
        }
    };

    /**
     * Opens the social-network type picker, excluding the types this contact is already linked to;
     * the result comes back as request 1001.
     */
    private final OnClickListener mLinkOnClickListener = new OnClickListener() {

        public void onClick(View a_View) {
            // Ignored while paused.
            if (mPaused) {
                return;
            }
            // Linking is refused during a sync; a toast asks the user to wait.
            if (SyncManager.isSyncing(ContactPadActivity.this)) {
                Toast.makeText(ContactPadActivity.this,
                        R.string.toast_please_wait_sync_end, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Intent intent = new Intent(ContactPadActivity.this,
                    PickSocialNetworkTypeActivity.class);
            // Build list of social network ids already linked
            HashSet<Integer> excludedSocialNetworkTypeIds = new HashSet<Integer>(
                    mLinkedFriendCursor.getCount());
            // The cursor is reused on every click, so it is rewound to before the first row before
            // iterating.
            mLinkedFriendCursor.moveToPosition(-1);
            while (mLinkedFriendCursor.moveToNext()) {
                // Get account id
                long accountId = mLinkedFriendCursor
                        .getLong(LinkedFriendQuery.ACCOUNT_ID);
                // Each linked friend's account id is mapped to its network type; unknown accounts
                // return null and are skipped, and the set drops duplicate type ids.
                SocialNetworkType socialNetworkType = mSocialNetworkAccess
                        .getAccountType(accountId);
                if (socialNetworkType != null) {
                    excludedSocialNetworkTypeIds.add(socialNetworkType.getId());
                }
            }
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "excludedIds="
                        + excludedSocialNetworkTypeIds);
            }
            intent
                    .putExtra(
                            "EXTRA_IN_EXCLUDE_SOCIAL_NETWORK_TYPE_IDS",
                            excludedSocialNetworkTypeIds);
            // False asks the picker not to exclude types that are already configured.
            intent
                    .putExtra(
                            "EXTRA_IN_EXCLUDE_CONFIGURED",
                            false);
            startActivityForResult(intent, 1001);
        }
    };

    /*
     * Internal query constants for the status cursor are listed below. These
     * must match the order in the projection
     */
    private interface StatusQuery {

        /**
         * Column indexes in the cursor from getStatusesForAndroidContactId, read by
         * updateLatestStatus.
         */
        int TYPE = 6;

        int TEXT = 7;

        int DATE = 8;

    }

    /*
     * Internal query constants for
     * SocialNetworkAccess.getLinkedFriendsForAndroidContactUri() are listed
     * below. These must match the order in the projection
     */
    private interface LinkedFriendQuery {

        /**
         * Column of the account id in the linked-friends cursor, read by the link button listener.
         */
        int ACCOUNT_ID = 1;

    }

    /**
     * Milliseconds a presence reply may take after the anonymous subscribe: a reply 4000 ms later
     * shows the invite button, one 12000 ms later is ignored.
     */
    private static final int ANONYMOUS_SUBSCRIBE_TIMEOUT = 10000;

    /** Anonymous subscribe URI */
    private String mAnonymousSubscribeUri;

    /** Subscription time */
    private long mAnonymousSubscribeWhen;

    /**
     * Sets up the pad views once; data that can change is loaded in onResume.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        // Assigned before super.onCreate runs, so any use of the layout id inside the superclass's
        // onCreate sees the pad layout.
        miLayoutId = R.layout.contact_pad;

        super.onCreate(icicle);

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onCreate");
        }

        // For an unknown contact only the add button is wired and all other setup is skipped;
        // onResume, onPause and onDestroy check the same flag.
        if (mUnknownContact) {
            mBuddyUri = getIntent()
                    .getStringExtra("EXTRA_URI");
            findViewById(R.id.button_add).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    UnknownContactUtils.addContact(ContactPadActivity.this,
                            mBuddyUri);
                }
            });
            return;
        }
        mReload = true;
        // Today at midnight moved to 1970, so both sides of the bubble subtraction use the same
        // non-leap calendar.
        now1970Calendar.set(Calendar.HOUR, 0);
        now1970Calendar.set(Calendar.MINUTE, 0);
        now1970Calendar.set(Calendar.SECOND, 0);
        now1970Calendar.set(Calendar.MILLISECOND, 0);
        now1970Calendar.set(Calendar.YEAR, 1970);
        mNowDayOfYear = now1970Calendar.get(Calendar.DAY_OF_YEAR);

        if (AppConfig.ENABLE_CHAT) {
            mIMConnectionStatus = new IMConnectionStatus(this, this);
        }

        // Get a reference to the required GUI components
        mButtonCall = findViewById(R.id.contact_pad_button_call);
        mButtonText = findViewById(R.id.contact_pad_button_text);
        mButtonEmail = findViewById(R.id.contact_pad_button_email);
        mButtonCallDown = findViewById(R.id.contact_pad_button_call_down);
        mButtonTextDown = findViewById(R.id.contact_pad_button_text_down);
        mButtonEmailDown = findViewById(R.id.contact_pad_button_email_down);

        // Always hide the invitation button
        findViewById(R.id.contact_pad_button_invitation).setVisibility(View.GONE);

        // The invitation button gets a listener only when the feature is on; the container is
        // hidden above and shown later by updateInvitation or the presence receiver.
        if (AppConfig.INVITATION_ENABLED) {
            // Set up invite button
            mInvitationButton = findViewById(R.id.invitation_button);
            mInvitationButton.setOnClickListener(this);
        }

        if (AppConfig.ENABLE_SEND_LOCATION) {
            findViewById(R.id.separator_button_send_location).setVisibility(
                    View.VISIBLE);
            findViewById(R.id.contact_pad_button_send_location).setVisibility(
                    View.VISIBLE);
            // Set up send location button
            mButtonSendLocation = findViewById(R.id.send_location_button);
            mButtonSendLocation.setOnClickListener(this);
        }

        // Each main button contains the same type, icon and action child views, so each is looked
        // up inside its own button.
        mButtonCallType = (TextView) mButtonCall
                .findViewById(R.id.contact_pad_button_type);
        mButtonTextType = (TextView) mButtonText
                .findViewById(R.id.contact_pad_button_type);

        mButtonEmailType = (TextView) mButtonEmail
                .findViewById(R.id.contact_pad_button_type);

        mButtonCloseContactPointPanel = (Button) findViewById(R.id.contact_point_panel_close_button);

        // Set onclick listener on the buttons so that user can make an action
        mButtonCall.setOnClickListener(this);
        mButtonText.setOnClickListener(this);
        mButtonEmail.setOnClickListener(this);
        // Set onlongclick listener on the buttons so that user can open the
        // contact point panel
        mButtonCall.setOnLongClickListener(this);
        mButtonText.setOnLongClickListener(this);
        mButtonEmail.setOnLongClickListener(this);

        mButtonCallDown.setOnClickListener(this);
        mButtonTextDown.setOnClickListener(this);
        mButtonEmailDown.setOnClickListener(this);

        // Set onclick listener on the buttons so that user can abort an action
        // or
        // exit the pad
        mButtonCloseContactPointPanel.setOnClickListener(this);

        ((ImageView) mButtonCall.findViewById(R.id.contact_pad_button_icon))
                .setImageResource(R.drawable.btn_call);
        ((ImageView) mButtonText.findViewById(R.id.contact_pad_button_icon))
                .setImageResource(R.drawable.btn_msg);
        ((ImageView) mButtonEmail.findViewById(R.id.contact_pad_button_icon))
                .setImageResource(R.drawable.btn_email);

        ((TextView) mButtonCall.findViewById(R.id.contact_pad_button_action))
                .setText(R.string.btn_call);
        ((TextView) mButtonText.findViewById(R.id.contact_pad_button_action))
                .setText(R.string.btn_msg);
        ((TextView) mButtonEmail.findViewById(R.id.contact_pad_button_action))
                .setText(R.string.btn_email);

        // The contact URI must be set before the tasks and handles below use it.
        mContactUri = getIntent().getData();

        mResolver = getContentResolver();

        mSocialNetworkAccess = SocialNetworkAccess.create(this);

        // Loads the linked friends off the UI thread; the link button gets its listener only once
        // the cursor exists, so the listener never sees a null cursor.
        mLinkedFriendsTask = new AsyncTask<Void, Void, Cursor>() {

            private Cursor mResult;

            @Override
            protected Cursor doInBackground(Void... params) {
                mResult = mSocialNetworkAccess
                        .getLinkedFriendsForAndroidContactUri(mContactUri);
                return mResult;
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                // A task cancelled after its query finished still owns the cursor, so it is closed
                // here instead of being kept.
                if (isCancelled() && cursor != null) {
                    cursor.close();
                    return;
                }
                mLinkedFriendCursor = cursor;
                findViewById(R.id.link).setOnClickListener(
                        mLinkOnClickListener);
            }

            @Override
            protected void onCancelled() {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG
                            + "AsyncTask1 onCancelled");
                }
                if (mResult != null) {
                    mResult.close();
                }
            }
        };
        mLinkedFriendsTask.execute();

        mContactAccess = ContactAccessFactory.create(this);

        mContactHandle = ContactAccessFactory.create(this, mContactUri);

        // Hide contact point panel title that is not used in contact pad
        findViewById(R.id.contact_point_panel_title).setVisibility(View.GONE);
        // The layout's colours are captured once so each update can restore them after a missed
        // call has recoloured the text.
        mCommunicationDetailsColors = ((TextView) findViewById(R.id.communicationDetails)).getTextColors();
    }

    /**
     * Reloads everything that can change while the pad was hidden; most of it runs in tasks that
     * onPause cancels.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onResume");
        }

        mPaused = false;

        // An unknown contact has no loaded data, so everything below is skipped.
        if (mUnknownContact) {
            return;
        }

        // resume monitoring
        if (mIMConnectionStatus != null) {
            // Monitoring restarts here because onPause unregisters it.
            mIMConnectionStatus.registerReceiver();
            mIMConnectionStatus.isConnected();
        }

        // True resets miPosition and recomputes the buttons; otherwise dataChanged(false) changes
        // nothing and the buttons are recomputed directly.
        if (mReload) {
            dataChanged(true);
        } else {
            mReload = true;
            dataChanged(false);
            // Update the state of the action buttons
            manageStateofButton();
        }

        // Clears the previous subscription so a late presence reply from before the pause cannot
        // show the invite button.
        mAnonymousSubscribeUri = null;
        updateInvitation();

        // A new statuses task on each resume, since onPause closes the status cursor.
        mStatusesTask = new AsyncTask<Void, Void, Cursor>() {

            private Cursor mResult;

            @Override
            protected Cursor doInBackground(Void... params) {
                mResult = mSocialNetworkAccess
                        .getStatusesForAndroidContactId(ContentUris
                                .parseId(mContactUri));
                return mResult;
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                if (isCancelled() && cursor != null) {
                    cursor.close();
                    return;
                }
                // The cursor is stored before the observer is registered, so a change notification
                // always finds a cursor to requery.
                mStatusCursor = cursor;
                updateLatestStatus();
                mResolver.registerContentObserver(
                        SocialNetworkContentProvider.StatusColumns.CONTENT_URI,
                        true, mStatusContentObserver);
            }

            @Override
            protected void onCancelled() {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG
                            + "AsyncTask2 onCancelled");
                }
                if (mResult != null) {
                    mResult.close();
                }
            }
        };
        mStatusesTask.execute();
        // Runs as its own task; it writes mCommunicationDetailsTask.
        updateCommunicationDetails();

        /*
         * Set action for the weburl element
         */
        updateWebUrl();

        /*
         * Set action for the birthday element
         */
        updateBirthday();

        /*
         * Set action for the address element
         */
        updateAddress();

        /* Check if we have to monitor persons presence */
        if (RcsManager.ENABLE_ANONYMOUS_SUBSCRIBE) {
            // Receives the presence replies to the anonymous subscribe made by updateInvitation.
            registerPresenceReceiver();
        }
    }

    /**
     * Sets mPaused first so that callbacks already queued return early, then cancels tasks and
     * releases observers, receivers and the status cursor.
     */
    @Override
    protected void onPause() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onPause");
        }

        mPaused = true;

        if (mLinkedFriendsTask != null) {
            mLinkedFriendsTask.cancel(true);
        }
        if (mStatusesTask != null) {
            mStatusesTask.cancel(true);
        }
        if (mStatusRequeryTask != null) {
            mStatusRequeryTask.cancel(true);
        }
        if (mCommunicationDetailsTask != null) {
            mCommunicationDetailsTask.cancel(true);
        }
        if (mButtonStateTask != null) {
            mButtonStateTask.cancel(true);
        }

        // These were registered only for a known contact, so an unknown contact skips the
        // unregistering.
        if (!mUnknownContact) {
            mResolver.unregisterContentObserver(mObserver);
            mResolver.unregisterContentObserver(mStatusContentObserver);
            if (mIMConnectionStatus != null) {
                mIMConnectionStatus.unregisterReceiver();
            }
        }

        if (RcsManager.ENABLE_ANONYMOUS_SUBSCRIBE && !mUnknownContact) {
            unregisterPresenceReceiver();
        }

        // A new status cursor is loaded on the next resume, so this one is closed now.
        if (mStatusCursor != null && !mStatusCursor.isClosed()) {
            mStatusCursor.close();
        }

        super.onPause();
    }

    /**
     * Releases what onCreate acquired; the linked-friend cursor lives for the whole activity
     * because the link button reads it.
     */
    @Override
    protected void onDestroy() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onDestroy");
        }

        if (!mUnknownContact) {
            mResolver.unregisterContentObserver(mObserver);
            mResolver.unregisterContentObserver(mStatusContentObserver);
            if (mIMConnectionStatus != null) {
                mIMConnectionStatus.unregisterReceiver();
            }
        }
        if (mLinkedFriendCursor != null && !mLinkedFriendCursor.isClosed()) {
            mLinkedFriendCursor.close();
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onSaveInstanceState");
        }

        // Saved under cursor_position and read back in onRestoreInstanceState.
        icicle.putInt("cursor_position", miPosition);
        super.onSaveInstanceState(icicle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);

        if (AppConfig.DEBUG) {
            Log.w("PHONEBOOK", TAG + "onRestoreInstanceState");
        }

        miPosition = icicle.getInt("cursor_position");
    }

    /**
     * Fills the status area from the first row of mStatusCursor; with no rows the link button is
     * shown instead.
     */
    private void updateLatestStatus() {
        if (mStatusCursor.getCount() == 0) {
            LayoutTools.setVisibility(findViewById(R.id.linkButton), View.VISIBLE);
            LayoutTools.setVisibility(findViewById(R.id.latestStatus), View.GONE);
        } else {
            LayoutTools.setVisibility(findViewById(R.id.linkButton), View.GONE);
            LayoutTools.setVisibility(findViewById(R.id.latestStatus), View.VISIBLE);
            // Only the first row is shown, in the order the provider returned the rows.
            mStatusCursor.moveToFirst();
            SocialNetworkType socialNetworkType = SocialNetworkType
                    .fromId(mStatusCursor.getInt(StatusQuery.TYPE));
            ((ImageView) findViewById(R.id.socialNetworkIcon))
                    .setImageResource(socialNetworkType.getResource()
                            .mDrawableResourceIdSmall);
            ((TextView) findViewById(R.id.text))
                    .setText(mStatusCursor.getString(StatusQuery.TEXT));
            ((TextView) findViewById(R.id.date))
                    .setText(StringUtils.capitalize(DateTools
                            .formatTodayYesterdayDateTime(this,
                                    mStatusCursor.getLong(StatusQuery.DATE))));
            // The click handler reads the permalink from the cursor when tapped, not at binding
            // time, and does nothing when it is null.
            findViewById(R.id.status).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String permaLink = mStatusCursor.getString(SocialNetworkContentProvider.StatusColumns.INDEX_PERMALINK);
                    if (permaLink != null) {
                        startActivity(new Intent(
                                Intent.ACTION_VIEW).setData(Uri
                                .parse(permaLink)));
                    }
                }
            });
        }
    }

    /**
     * Update latest communication details in the contact pad
     */
    private void updateCommunicationDetails() {
        // Queries the latest call or SMS event of the contact and shows a one-line summary; the
        // cursor is closed in onPostExecute or onCancelled.
        mCommunicationDetailsTask = new AsyncTask<Void, Void, Cursor>() {

            private Cursor mResult;

            @Override
            protected Cursor doInBackground(Void... arg0) {
                // Latest call (100) or SMS (101) event of the contact
                String selection = "_contactid=? and _type in (100, 101)";
                // The contact id is the last path segment of the contact URI, passed as a bound
                // argument.
                String[] args = new String[] { mContactUri.getLastPathSegment() };
                mResult = getContentResolver().query(
                        Event.CONTENT_URI, PROJECTION, selection,
                        args, "_begin desc");
                return mResult;
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                // A cancelled task that still received a cursor closes it instead of showing it.
                if (isCancelled() && cursor != null) {
                    cursor.close();
                    return;
                }
                try {
                    // With the query sorted by _begin descending, the first row is the newest
                    // event; with no rows the view keeps its layout state.
                    if (cursor.moveToFirst()) {
                        TextView view = (TextView) findViewById(R.id.communicationDetails);
                        view.setVisibility(View.VISIBLE);
                        // Colours are reset before the switch so an earlier missed-call colour
                        // does not carry over.
                        view.setTextColor(mCommunicationDetailsColors);
                        // Indexes 0, 1 and 2 follow the order of PROJECTION: type, begin time,
                        // status.
                        int evtType = cursor.getInt(0);
                        long date = cursor.getLong(1);
                        int status = cursor.getInt(2);
                        switch (evtType) {
                        case 100:
                            // Call: status 3 is a missed call
                            if (status == 3) {
                                view.setText(getString(
                                        R.string.contactPad_communicationDetails_callMissed,
                                        DateTools
                                                .formatTodayYesterdayDateTime(
                                                        ContactPadActivity.this,
                                                        date)));
                                view.setTextColor(getResources().getColor(
                                        R.color.contactEventItem_call_text_missed));
                            } else {
                                view.setText(getString(
                                        R.string.contactPad_communicationDetails_callIncominOutgoing,
                                        DateTools
                                                .formatTodayYesterdayDateTime(
                                                        ContactPadActivity.this,
                                                        date)));
                            }
                            break;
                        case 101:
                            // SMS: status 2 is a sent message
                            if (status == 2) {
                                view.setText(getString(
                                        R.string.contactPad_communicationDetails_smsOutbox,
                                        DateTools
                                                .formatTodayYesterdayDateTime(
                                                        ContactPadActivity.this,
                                                        date)));
                            } else {
                                view.setText(getString(
                                        R.string.contactPad_communicationDetails_smsInbox,
                                        DateTools
                                                .formatTodayYesterdayDateTime(
                                                        ContactPadActivity.this,
                                                        date)));
                            }
                            break;
                        default:
                            break;
                        }
                    }
                } finally {
                    // The cursor is closed whether or not it had rows.
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            }

            @Override
            protected void onCancelled() {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "AsyncTask onCancelled");
                }
                if (mResult != null) {
                    mResult.close();
                }
            }
        };
        mCommunicationDetailsTask.execute();

    }

    /**
     * Decides whether to offer an invitation for this contact's phone number; it runs on resume
     * and on each connection-status callback.
     */
    private void updateInvitation() {
        if (!AppConfig.INVITATION_ENABLED) {
            return;
        }

        // Nothing changes while the IM connection is down.
        if (!mIMConnectionStatus.misConnected) {
            return;
        }
        // Hidden first, so it is shown again only when the checks below pass.
        findViewById(R.id.contact_pad_button_invitation).setVisibility(View.GONE);

        // retrieve the mobile phone number:
        String number = null;
        // Only the first field returned for the phone kind with type 2 is used; the iterator is
        // closed after reading.
        if (mContactHandle != null && mContactAccess != null) {
            ContactAccess.ContactFieldsIterator iter =
                    mContactAccess.getAllFields(mContactHandle,
                            ContactAccess.KIND_PHONE, 2, null);
            if (iter != null) {
                if (iter.getCount() > 0) {
                    ContactAccess.ContactField field = iter.next();
                    number = field.Data1;
                }
                iter.close();
            }
        }
        if (number != null) {
            long listId = ContactInfoTools.getListId(this, mContactHandle);
            // Only list ids 0 and 2 lead to an invitation; any other id leaves the container
            // hidden.
            switch ((int) listId) {
            case 0:
            case 2:
                if (RcsManager.ENABLE_ANONYMOUS_SUBSCRIBE) {
                    // The domain comes from the rcs preferences under the uri key, with the app
                    // default when unset.
                    SharedPreferences prefs = getSharedPreferences(
                            "rcs", 0);
                    String domain = prefs.getString(
                            "uri",
                            AppConfig.RCS_DEFAULT_URI);
                    // The SIP URI and time are stored so the presence receiver can match the reply
                    // and apply the timeout.
                    mAnonymousSubscribeUri = RcsManager.toSipUri(number, domain);
                    mAnonymousSubscribeWhen = System.currentTimeMillis();
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "onClick uri="
                                + mAnonymousSubscribeUri);
                    }
                    RcsReceiver.presenceCapabilities(this,
                            mAnonymousSubscribeUri);
                } else {
                    // Without anonymous subscribe the invitation is offered directly, without
                    // waiting for presence.
                    findViewById(R.id.contact_pad_button_invitation).setVisibility(
                            View.VISIBLE);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Shows the first birthday field as a date without year plus age, with a bubble near the day;
     * no field hides the row.
     */
    private void updateBirthday() {
        String birthday = null;
        ContactAccess.ContactFieldsIterator cit = mContactAccess.getAllFields(mContactHandle,
                ContactAccess.KIND_BIRTHDAY, null);
        try {
            if (cit.hasNext()) {
                birthday = cit.next().Data1;
            }
        } finally {
            cit.close();
        }
        if (birthday == null) {
            findViewById(R.id.contact_pad_birthday).setVisibility(View.GONE);
        } else {
            // Birthdays are expected in yyyy-MM-dd; any other format logs and returns, leaving the
            // row as the layout set it.
            SimpleDateFormat parseBirthday = new SimpleDateFormat("yyyy-MM-dd");
            Date birthdate;
            try {
                birthdate = parseBirthday.parse(birthday);
            } catch (ParseException e) {
                Log.w("PHONEBOOK", TAG + "unparseable birthday: "
                        + birthday);
                return;
            }

            View view = findViewById(R.id.contact_pad_birthday);
            view.setVisibility(View.VISIBLE);
            findViewById(R.id.separator_birthday).setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.icon))
                    .setImageResource(R.drawable.icon_small_birthday);
            ((TextView) view.findViewById(R.id.contact_pad_clickable_text1))
                    .setText(R.string.contactPad_birthday_text1);
            TextView textView = (TextView) view
                    .findViewById(R.id.contact_pad_clickable_text2);
            String bdate = DateUtils.formatDateTime(this,
                    birthdate.getTime(), DateUtils.FORMAT_NO_YEAR);
            String age = DateTools.getAgeStr(this, birthdate);
            textView.setText(bdate + " - " + age);

            BubbleTextView bubble = (BubbleTextView) view
                    .findViewById(R.id.bubbleText);
            String text = getBubbleTextString(birthdate);
            // getBubbleTextString returns null outside the window; null, empty and a single space
            // all hide the bubble.
            if (!TextUtils.isEmpty(text) && !" ".equals(text)) {
                bubble.setVisibility(View.VISIBLE);
                bubble.setText(text);
            } else {
                bubble.setVisibility(View.GONE);
            }
        }
    }

    /**
     * @param a_Birthday
     * @return null if not between 0 and bubbling time, else the string with
     *         the day difference well formatted
     */
    private String getBubbleTextString(Date a_Birthday) {
        // Compares days of year after moving the birthday to 1970, the year mNowDayOfYear also
        // uses, so the birth year does not matter.
        String result = null;

        // A null date returns null.
        if (a_Birthday != null) {

            // Number of days
            Calendar birthdayCalendar = Calendar.getInstance();
            birthdayCalendar.setTime(a_Birthday);

            // Years between the birthday and today
            int diffYears = Calendar.getInstance().get(
                    Calendar.YEAR)
                    - birthdayCalendar.get(Calendar.YEAR);

            // We calculate the day diff
            birthdayCalendar.set(Calendar.YEAR, 1970);
            // Example: today is day 100 and the birthday day 102, so diffDays is -2 and the bubble
            // is the day string followed by -2.
            int tmpDayOfYear = birthdayCalendar.get(Calendar.DAY_OF_YEAR);

            // we've got today, birthday, so we just have to make the substract
            // backwards, ie from birthday to today, that will gives the day
            // passed
            int diffDays = mNowDayOfYear - tmpDayOfYear;

            // A negative diffYears means a birth year after this year; that logs and returns null.
            if (diffYears >= 0) {
                if (diffDays < 0) {
                    // Negative values from -1 to -3 give the day string followed by the negative
                    // number, which supplies its own minus sign.
                    if (diffDays > -NB_DAYS_DISPLAY_BUBBLE) {
                        // Birthday next 4 days, ie : Birthday in 2 days
                        result = getApplication().getString(R.string.day)
                                + String.valueOf(diffDays);
                    }
                } else if (diffDays == 0) {
                    // Well it's today
                    result = getApplication().getString(R.string.day);
                } else if (diffDays > 0 && diffDays < NB_DAYS_DISPLAY_BUBBLE) {
                    // last 4 days, ie 2 days passed since birthday, we display
                    // it
                    result = getApplication().getString(R.string.day) + "+"
                            + String.valueOf(diffDays);
                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "Birthday in the future");
                }
            }
        }
        return result;
    }

    /**
     * Shows the web URL of the friend linked to the contact in the RCS account
     */
    private void updateWebUrl() {

        // The row appears only when chat is enabled, an RCS account exists and the linked friend
        // on it has a non-empty website.
        if (AppConfig.ENABLE_CHAT) {
            String strWebUrl = null;

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "updateWebUrl");
            }

            if (mSocialNetworkAccess != null) {

                // Only the first account of RCS type is consulted.
                Long accountId = mSocialNetworkAccess
                        .getFirstAccountIdForType(SocialNetworkType.RCS);
                if (AppConfig.DEBUG) {
                    Log
                            .d("PHONEBOOK", TAG
                                    + "updateWebUrl accountId " + accountId);
                }

                if (accountId != null) {

                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG
                                + "updateWebUrl getLinkedFriendForAndroidContactId "
                                + mContactHandle.ContactId);
                    }

                    // Let's get the linked friend
                    Cursor snCursor = mSocialNetworkAccess
                            .getLinkedFriendForAndroidContactId(accountId,
                                    mContactHandle.ContactId);
                    // The friend cursor is closed after reading, whether or not it had a row.
                    if (snCursor != null && !snCursor.isClosed()) {
                        if (snCursor.moveToFirst()) {
                            strWebUrl = snCursor.getString(SocialNetworkContentProvider.FriendColumns.INDEX_WEBSITE);

                            if (AppConfig.DEBUG) {
                                Log.d("PHONEBOOK", TAG
                                        + "updateWebUrl strWebUrl " + strWebUrl);
                            }
                        }

                        snCursor.close();

                        if (!TextUtils.isEmpty(strWebUrl)) {
                            // Display the LinearLayout
                            View view = findViewById(R.id.contact_pad_weburl);
                            view.setVisibility(View.VISIBLE);
                            // Copied into a final local so the click listener can capture it.
                            final String strTemp = strWebUrl;
                            view.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    String strTemp2 = strTemp;

                                    if (TextUtils.indexOf(strTemp, "http://", 0) < 0
                                            && TextUtils.indexOf(strTemp, "https://", 0) < 0) {
                                        strTemp2 = "http://" + strTemp;
                                    }

                                    startActivity(new Intent(
                                            Intent.ACTION_VIEW, Uri
                                                    .parse(strTemp2)));

                                }
                            });

                            // Set the labels
                            int iconRes = R.drawable.icon_small_website;
                            int labelRes = R.string.website_label_favorite;

                            ((ImageView) view.findViewById(R.id.icon))
                                    .setImageResource(iconRes);

                            ((TextView) view
                                    .findViewById(R.id.contact_pad_clickable_text1))
                                    .setText(labelRes);

                            TextView textView = (TextView) view
                                    .findViewById(R.id.contact_pad_clickable_text2);
                            // Newlines become spaces so the URL shows on one line.
                            textView.setText(strWebUrl.replace("\n",
                                    " "));
                            findViewById(R.id.separator_weburl).setVisibility(
                                    View.VISIBLE);
                        } else {
                            if (AppConfig.DEBUG) {
                                Log.w("PHONEBOOK", TAG
                                        + "updateWebUrl strWebUrl empty");
                            }
                        }
                    } else {
                        if (AppConfig.DEBUG) {
                            Log.e("PHONEBOOK", TAG
                                    + "updateWebUrl accountId null");
                        }
                    }
                } else {
                    if (AppConfig.DEBUG) {
                        Log.e("PHONEBOOK", TAG
                                + "updateWebUrl snCursor null");
                    }
                }
            }
        }
    }

    /**
     * Shows the first postal address with a home or work label and opens a map on tap; with no
     * field, or a null value, the row keeps its layout state.
     */
    private void updateAddress() {
        final ContactAccess.ContactField contactField;
        ContactAccess.ContactFieldsIterator cit = mContactAccess.getAllFields(mContactHandle,
                ContactAccess.KIND_POSTAL, null);
        try {
            // The assignment inside the condition gives the final field the listener captures;
            // when hasNext is false it is never assigned and the block is skipped.
            if (cit.hasNext() && (contactField = cit.next()).Data1 != null) {
                View view = findViewById(R.id.contact_pad_address);
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ContactCallTools.showMap(ContactPadActivity.this,
                                contactField.Data1);
                    }
                });
                findViewById(R.id.separator_address).setVisibility(View.VISIBLE);

                // Set the labels, type 3 is a work address
                int iconRes = R.drawable.icon_small_home;
                int labelRes = R.string.phone_label_home;
                // Any type other than work keeps the home icon and label.
                if (contactField.Type == ContactAccess.TYPE_WORK) {
                    iconRes = R.drawable.icon_small_work;
                    labelRes = R.string.phone_label_work;
                }
                ((ImageView) view.findViewById(R.id.icon))
                        .setImageResource(iconRes);
                ((TextView) view
                        .findViewById(R.id.contact_pad_clickable_text1))
                        .setText(labelRes);
                TextView textView = (TextView) view
                        .findViewById(R.id.contact_pad_clickable_text2);
                textView.setText(contactField.Data1.replace("\n", " "));
            }
        } finally {
            // The iterator is closed whether or not a field was shown.
            cit.close();
        }
    }

    /**
     * Handles taps on the pad buttons, the panel close button, and the invitation and
     * send-location buttons, switching on the view id.
     */
    public void onClick(View a_v) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onClick");
        }

        switch (a_v.getId()) {
        case R.id.contact_pad_button_call:
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "onClick tap_contact_button_call");
            }
            // startAct finishes the pad once the entry's intent is started; a null entry does
            // nothing.
            startAct(mCallEntry);
            break;
        case R.id.contact_pad_button_text:
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "onClick tap_contact_button_text");
            }
            startAct(mTextEntry);
            break;
        case R.id.contact_pad_button_email:
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "onClick tap_contact_button_im");
            }
            startAct(mEmailEntry);
            break;
        case R.id.contact_pad_button_call_down:
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG
                        + "onClick tap_contact_button_call_down");
            }
            // A down button opens the panel and disables the other two actions' buttons so only
            // one panel is in use; close undoes this.
            displayContactPointPanel(CONTACT_POINT_ACTION_CALL);

            mButtonText.setEnabled(false);
            mButtonEmail.setEnabled(false);

            mButtonTextDown.setEnabled(false);
            mButtonEmailDown.setEnabled(false);

            mButtonCloseContactPointPanel.setVisibility(View.VISIBLE);
            break;
        case R.id.contact_pad_button_text_down:
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG
                        + "onClick tap_contact_button_text_down");
            }
            displayContactPointPanel(CONTACT_POINT_ACTION_TEXT);

            mButtonCall.setEnabled(false);
            mButtonEmail.setEnabled(false);

            mButtonCallDown.setEnabled(false);
            mButtonEmailDown.setEnabled(false);

            mButtonCloseContactPointPanel.setVisibility(View.VISIBLE);
            break;
        case R.id.contact_pad_button_email_down:
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG
                        + "onClick tap_contact_button_im_down");
            }
            displayContactPointPanel(CONTACT_POINT_ACTION_EMAIL);
            mButtonCall.setEnabled(false);
            mButtonText.setEnabled(false);
            mButtonCallDown.setEnabled(false);
            mButtonTextDown.setEnabled(false);
            mButtonCloseContactPointPanel.setVisibility(View.VISIBLE);
            break;
        case R.id.contact_point_panel_close_button:
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG
                        + "onClick contact_point_panel_close_button");
            }
            // The buttons are recomputed from scratch because the down branches disabled some
            // without saving their earlier state.
            hideContactPointPanel();
            manageStateofButton();
            mButtonCloseContactPointPanel.setVisibility(View.GONE);
            break;
        case R.id.invitation_button:
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG
                        + "onClick contact_pad_button_invitation");
            }
            Toast.makeText(this, R.string.invitation_sent_information,
                    Toast.LENGTH_SHORT).show();
            RcsManager.sendInvitation(this, mContactHandle);
            // INVISIBLE keeps the container's space, unlike the GONE used elsewhere.
            findViewById(R.id.contact_pad_button_invitation).setVisibility(
                    View.INVISIBLE);
            break;

        case R.id.send_location_button:
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "onClick contact_pad_send_location_button");
            }
            startActivity(new Intent(this, MapActivity.class));
            break;
        default:
            break;
        }

        return;
    }

    /**
     * A long press on a main button opens the panel for that action without disabling the other
     * buttons.
     */
    public boolean onLongClick(View a_Btn) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onLongClick");
        }

        switch (a_Btn.getId()) {
        case R.id.contact_pad_button_call:
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG
                        + "onLongClick tap_contact_button_call");
            }
            displayContactPointPanel(CONTACT_POINT_ACTION_CALL);
            break;
        case R.id.contact_pad_button_text:
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG
                        + "onLongClick tap_contact_button_nudge");
            }
            displayContactPointPanel(CONTACT_POINT_ACTION_TEXT);
            break;
        case R.id.contact_pad_button_email:
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG
                        + "onLongClick tap_contact_button_im");
            }
            displayContactPointPanel(CONTACT_POINT_ACTION_EMAIL);
            break;
        default:
            break;
        }

        // Returning true consumes the long click, so no click follows when the finger is released.
        return true;
    }

    /**
     * Logs, then defers to the superclass's panel handling.
     */
    @Override
    protected void displayContactPointPanel(int typeActionContactPoint) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG
                    + "onLongClick displayContactPointPanel");
        }
        super.displayContactPointPanel(typeActionContactPoint);
    }

    /**
     * 
     * This method is called by the onClick method of buttons displayed in the
     * pad. If the entry and its intent are not null, it launches the intent
     * and finishes the pad.
     * 
     * @param a_Entry
     *            : the contact point entry holding the intent to launch
     */
    private void startAct(ViewEntry a_Entry) {

        // When the intent is set the pad finishes even if no activity handled it; the failure is
        // only logged.
        if (a_Entry != null) {
            Intent intent = a_Entry.intent;
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("PHONEBOOK", TAG
                            + "No activity found for intent: " + intent);
                }
                finish();
            }
        }
    }

    /**
     * With a_Reload true the saved position returns to 0 and updateData recomputes the buttons;
     * with false it only logs.
     */
    private void dataChanged(boolean a_Reload) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "dataChanged");
        }

        if (a_Reload) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG
                        + "dataChanged mCursorExtra.requery()");
            }
            miPosition = 0;
        }
        updateData(a_Reload);
    }

    /**
     * Create the menu items
     */
    @Override
    public boolean onCreateOptionsMenu(Menu a_Menu) {
        // The superclass is called before and after inflating the contact_view menu; the second
        // call's result is returned.
        super.onCreateOptionsMenu(a_Menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_view, a_Menu);

        return super.onCreateOptionsMenu(a_Menu);
    }

    /**
     * Edit opens the edit activity for a result; delete shows the confirmation dialog. The method
     * returns false for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem a_Item) {
        switch (a_Item.getItemId()) {
        case R.id.menu_edit:
            editContact();
            break;
        case R.id.menu_delete:
            showDialog(DIALOG_DELETE);
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * Create the delete confirmation dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case DIALOG_DELETE:
            // Yes deletes the contact, reports RESULT_DELETED to the caller and closes the pad; No
            // only dismisses.
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(R.string.action_contact_delete);
            alertDialog.setPositiveButton(R.string.question_response_yes,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            deleteContact();
                            setResult(PhoneBookActivity.RESULT_DELETED);
                            finish();
                        }
                    });
            alertDialog.setNegativeButton(R.string.question_response_no, null);
            dialog = alertDialog.create();

            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * The resolver deletes the contact row, then a broadcast tells the sync client the contact
     * changed.
     */
    protected void deleteContact() {
        getContentResolver().delete(mContactUri, null, null);
        // Update sync db
        sendBroadcast(new Intent("com.dalvato.sync.client.phonebook.contactmodified"));
    }

    /**
     * Explicit edit intent for the same contact URI; its result arrives as REQUEST_EDIT_CONTACT.
     */
    private void editContact() {
        Intent i = new Intent(Intent.ACTION_EDIT, mContactUri, this,
                EditContactActivityEx.class);
        startActivityForResult(i, REQUEST_EDIT_CONTACT);
    }

    /**
     * A cancelled result is ignored for every request code; past that point the data intent is
     * read without a null check.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_CANCELED) {
            return;
        }

        switch (requestCode) {
        case 1:
            finish();
            break;
        case REQUEST_EDIT_CONTACT:
            // After an edit the buttons are recomputed and the caller receives RESULT_OK.
            dataChanged(true);
            setResult(RESULT_OK);
            break;
        case 1001:
            // A missing extra gives -1, which is passed to SocialNetworkType.fromId as is.
            int pickedSocialNetworkType = data
                    .getIntExtra(
                            "EXTRA_OUT_PICKED_SOCIAL_NETWORK_TYPE_ID",
                            -1);
            Cursor accountCursor = mSocialNetworkAccess
                    .getAccountsByType(SocialNetworkType
                            .fromId(pickedSocialNetworkType));
            try {
                // With no account of the picked type the configuration wizard starts; otherwise
                // the first account is linked to the contact.
                if (accountCursor.getCount() == 0) {
                    SocialNetworkConfigureWizardActivity
                            .startSocialNetworkConfigureActivity(this,
                                    pickedSocialNetworkType, null);
                } else {
                    accountCursor.moveToFirst();
                    long accountId = accountCursor
                            .getLong(SocialNetworkContentProvider.AccountColumns.INDEX_ID);
                    Uri accountUri = Uri.withAppendedPath(
                            SocialNetworkContentProvider.AccountColumns.CONTENT_URI,
                            String.valueOf(accountId));
                    startFriendLinkingActivity(accountUri);
                }
            } finally {
                if (accountCursor != null) {
                    accountCursor.close();
                }
            }
            break;
        case 1003:
            // The data URI is the created account, passed straight to friend linking.
            Uri accountUri = data.getData();
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "ACCOUNT WAS CREATED: "
                        + accountUri);
            }
            startFriendLinkingActivity(accountUri);
            break;

        // After an unknown contact is added, the buddy's contact id is updated and the parent's
        // intent is restarted with the new contact URI.
        case 1010:
            Uri contactUri = data.getData();
            // Update the contact id of the buddy
            UnknownContactUtils.updateContactId(this, mBuddyUri, contactUri);
            finish();
            Intent intent = getParent().getIntent();
            intent.setData(contactUri);
            startActivity(intent);
            break;
        default:
            break;
        }
    }

    /**
     * Starts friend linking for one account, with the account URI as data and this contact's URI
     * as an extra; no result is expected.
     */
    private void startFriendLinkingActivity(Uri accountUri) {
        Intent intent = new Intent(ContactPadActivity.this,
                SocialNetworkFriendLinkActivity.class);
        intent.setData(accountUri);
        intent.putExtra("EXTRA_CONTACT_URI",
                mContactUri);
        ContactPadActivity.this.startActivity(intent);
    }

    /**
     * Back closes with RESULT_OK, the call key starts the call entry, and delete is consumed so
     * nothing else handles it; other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            setResult(RESULT_OK);
            finish();
            consumed = true;
            break;
        case KeyEvent.KEYCODE_CALL:
            startAct(mCallEntry);
            consumed = true;
            break;

        case KeyEvent.KEYCODE_DEL:
            consumed = true;
            break;
        default:
            consumed = super.onKeyDown(keyCode, event);
        }

        return consumed;
    }

    /**
     * Resolves the three contact points off the UI thread and enables each pair of buttons only
     * when its entry exists.
     */
    private void manageStateofButton() {

        mButtonStateTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                // All six buttons are disabled before the lookup so no tap can use an entry that
                // is being replaced.
                mButtonCall.setEnabled(false);
                mButtonCallDown.setEnabled(false);
                mButtonText.setEnabled(false);
                mButtonTextDown.setEnabled(false);
                mButtonEmail.setEnabled(false);
                mButtonEmailDown.setEnabled(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The entries are written here on the background thread and read on the UI thread
                // only after onPostExecute runs.
                mCallEntry = getContactPointInfos(getApplicationContext(),
                        mContactAccess, mContactUri, CONTACT_POINT_ACTION_CALL);
                mTextEntry = getContactPointInfos(getApplicationContext(),
                        mContactAccess, mContactUri, CONTACT_POINT_ACTION_TEXT);
                mEmailEntry = getContactPointInfos(getApplicationContext(),
                        mContactAccess, mContactUri, CONTACT_POINT_ACTION_EMAIL);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // When paused the buttons stay disabled; the next resume starts a new task.
                if (mPaused) {
                    return;
                }

                if (mCallEntry == null) {
                    mButtonCall.setEnabled(false);
                    mButtonCallDown.setEnabled(false);
                } else {
                    mButtonCall.setEnabled(true);
                    mButtonCallDown.setEnabled(true);
                    // An empty label leaves the type text already shown in place.
                    if (mCallEntry.label.length() > 0) {
                        mButtonCallType.setText(mCallEntry.label);
                    }
                }
                if (mTextEntry == null) {
                    mButtonText.setEnabled(false);
                    mButtonTextDown.setEnabled(false);
                } else {
                    mButtonText.setEnabled(true);
                    mButtonTextDown.setEnabled(true);
                    if (mTextEntry.label.length() > 0) {
                        mButtonTextType.setText(mTextEntry.label);
                    }
                }
                if (mEmailEntry == null) {
                    mButtonEmail.setEnabled(false);
                    mButtonEmailDown.setEnabled(false);
                } else {
                    mButtonEmail.setEnabled(true);
                    mButtonEmailDown.setEnabled(true);
                    if (mEmailEntry.label.length() > 0) {
                        mButtonEmailType.setText(mEmailEntry.label);
                    }
                }

                // Send location depends on the text or email entry; the call entry does not count.
                if (AppConfig.ENABLE_SEND_LOCATION) {
                    // Active send location button if there's one contact point
                    // at
                    // least
                    mButtonSendLocation.setEnabled(mTextEntry != null
                            || mEmailEntry != null);
                }
            }
        };
        mButtonStateTask.execute();
    }

    /**
     * Only a reload recomputes the buttons; otherwise nothing changes.
     */
    private void updateData(boolean a_Reload) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "updateData");
        }
        if (a_Reload) {
            manageStateofButton();
        }
    }

    /**
     * Treats touch release as a click on the same view; returning false lets the view's own touch
     * handling continue.
     */
    public boolean onTouch(View a_v, MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
            onClick(a_v);
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * Called back by IMConnectionStatus; the argument is unused because updateInvitation reads
     * misConnected itself.
     */
    @Override
    public void setConnectionStatus(boolean connectionStatus) {
        updateInvitation();
    }

    /**
     * Registered in onResume and unregistered in onPause, both only when anonymous subscribe is
     * enabled.
     */
    private void registerPresenceReceiver() {
        IntentFilter filter = new IntentFilter(
                RcsReceiver.ACTION_RECEIVE_PERSON_INFOS);
        registerReceiver(mPresenceBroadcastReceiver, filter);
    }

    private void unregisterPresenceReceiver() {
        unregisterReceiver(mPresenceBroadcastReceiver);
    }

    /**
     * Shows the invite button when a presence reply for the anonymous subscribe URI arrives within
     * ANONYMOUS_SUBSCRIBE_TIMEOUT of the subscribe.
     */
    private final BroadcastReceiver mPresenceBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "onReceive intent="
                        + intent);
            }

            // Anonymous subscribe ?
            if (mAnonymousSubscribeUri != null) {

                ArrayList<PersonInfos> personsInfos = intent
                        .getParcelableArrayListExtra("EXTRA_PERSONS");
                if (personsInfos != null) {
                    for (PersonInfos info : personsInfos) {

                        // Is it the person expected ?
                        if (mAnonymousSubscribeUri.equals(info.Uri)) {

                            // Check subscription if not Timeout
                            long now = System.currentTimeMillis();
                            long diff = now - mAnonymousSubscribeWhen;

                            // A match that arrives too late is skipped and the loop keeps
                            // scanning; the first timely match shows the button and stops the
                            // loop.
                            if (diff < ANONYMOUS_SUBSCRIBE_TIMEOUT) {

                                // Display invite button
                                if (AppConfig.DEBUG) {
                                    Log.d("PHONEBOOK", TAG
                                            + "Received a notify for "
                                            + info.Uri + ": show invite button");
                                }

                                LayoutTools.setVisibility(mInvitationButton,
                                        View.VISIBLE);
                                break;
                            }
                        }
                    }
                }
            }
        }
    };
};
