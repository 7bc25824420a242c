/*
 * An Android screen that shows one contact, taken from the launching intent's data URI, with call,
 * text and email buttons and extra rows. The rows are the latest social network status, the newest
 * call or SMS event, an RCS web address, the birthday and the first address. Each onResume
 * rebuilds the button entries through the superclass's getContactPointInfos and refreshes every
 * row. A main button launches its entry's intent and finishes the activity; a drop-down arrow or a
 * long press opens the superclass's contact point panel for type 1, 2 or 3. An observer on the
 * status table waits one second after a change, then requeries the status cursor and redraws on
 * the UI thread. The menu edits or deletes the contact, and the link button chains a network
 * picker (request 1001) into either a configuration wizard or a friend linking screen.
 */
package com.dalvato.phonebook.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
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
import com.dalvato.phonebook.im.ui.IMConnectionStatus;
import com.dalvato.phonebook.im.ui.IMConnectionStatus.SetConnectionStatusListener;
import com.dalvato.phonebook.socialnetwork.ui.PickSocialNetworkTypeActivity;
import com.dalvato.phonebook.socialnetwork.ui.SocialNetworkConfigureWizardActivity;
import com.dalvato.phonebook.socialnetwork.ui.SocialNetworkFriendLinkActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccess.ContactField;
import com.dalvato.contact.ContactAccess.ContactFieldsIterator;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.event.Event;
import com.dalvato.service.im.provider.ContactInfoTools;
import com.dalvato.service.rcs.RcsManager;
import com.dalvato.socialnetwork.SocialNetworkManager;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.tools.ContactCallTools;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.LowPriorityThread;
import org.apache.commons.lang3.StringUtils;
import com.dalvato.tools_ex.LayoutTools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The Class ContactPadActivity.
 */
public class ContactPadActivity extends ContactPointPanelActivity implements
        OnClickListener, OnLongClickListener, OnTouchListener, SetConnectionStatusListener {

    /** Tag for traces. */
    private static final String TAG = "TapContactActivity - ";
    
    /**
     * Request code used by editContact; onActivityResult reloads the buttons and reports RESULT_OK
     * when that activity returns anything but RESULT_CANCELED.
     */
    public static final int REQUEST_EDIT_CONTACT = 10;

    /** Widgets to contact by phone. */
    private View mButtonCall;

    /** Widgets to contact by SMS. */
    private View mButtonText;

    /** Widgets to contact by EMAIL. */
    private View mButtonEmail;

    /** Widgets to drop down the call panel. */
    private View mButtonCallDown;

    /** Widgets to drop down the text panel. */
    private View mButtonTextDown;

    /** Widgets to drop down the email panel. */
    private View mButtonEmailDown;

    /** Text label for call contact panel. */
    private TextView mButtonCallType;

    /** Text label for text contact panel. */
    private TextView mButtonTextType;

    /** Text label for email contact panel. */
    private TextView mButtonEmailType;

    /**
     * Shown only while a panel opened from a drop-down arrow is up, and hidden again by its own
     * click in onClick.
     */
    private Button mButtonCloseContactPointPanel;

    /** Widgets to invite the user by RCS. */
    private View mInvitationButton;

    /** Position in the cursor for the item to edit. */
    private int miPosition = 0;

    /** Whether the data has to be fully reloaded on resume. */
    protected boolean mReload;

    /** The structure to log the call point information. */
    private ViewEntry mCallEntry;

    /** The structure to log the text point information. */
    private ViewEntry mTextEntry;

    /** The structure to log the email point information. */
    private ViewEntry mEmailEntry;

    /** URI of the contact to display information. */
    private Uri mContactUri;

    /** Resolver for the contact content provider. */
    private ContentResolver mResolver;

    /** Main handler for the thread. */
    private final Handler mHandler = new Handler();

    /**
     * Content observer; its notifications are ignored.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        // Self-notifications are accepted here, but onChange below has an empty body, so no
        // notification leads to any work; onPause and onDestroy both unregister this observer.
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
        }

    };

    /**The structure to operate contact. */
    private ContactAccess mContactAccess;

    /** URI of the contact to operate the info of contact. */
    private ContactHandle mContactHandle;

    /** internal IM listener */
    private IMConnectionStatus mIMConnectionStatus;

    /** Social network provider manager */
    private SocialNetworkManager mSocialNetworkManager;

    /**
     * Batches bursts of status table changes into one refresh. The first change sets mIsWaiting
     * and starts a thread that sleeps one second; changes arriving meanwhile only log. For
     * example, changes at 0 ms, 200 ms and 700 ms cause a single requery at about 1000 ms, while a
     * change at 1200 ms starts a new wait.
     */
    private final ContentObserver mStatusContentObserver = new ContentObserver(new Handler()) {

        // Volatile because the waiting thread clears it while onChange reads and sets it on the
        // observer's handler thread.
        private volatile boolean mIsWaiting = false;

        @Override
        public void onChange(boolean selfChange) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "onChange");
            if (mIsWaiting) {
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "mIsWaiting=true");
            } else {
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "mIsWaiting=false");
                mIsWaiting = true;
                new LowPriorityThread() {
                    @Override
                    public void run() {
                        if (AppConfig.DEBUG)
                            Log.d("PHONEBOOK", TAG + "waiting...");
                        try {
                            // An interrupt only ends the wait early; the refresh below still
                            // happens.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        if (AppConfig.DEBUG)
                            Log.d("PHONEBOOK", TAG + "finished waiting");
                        // Cleared before the refresh is posted, so a change that lands while the
                        // refresh is queued starts another wait instead of being lost.
                        mIsWaiting = false;
                        // The requery and the view update both run through mHandler below, because
                        // the cursor is also read and requeried on the UI thread, and the views
                        // may be touched only from the thread that created them.
                        if (AppConfig.DEBUG)
                            Log.d("PHONEBOOK", TAG + "refreshing");
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mStatusCursor.requery();
                                updateLatestStatus();
                            }
                        });
                    };
                }.start();
            }
        }

    };

    /**
     * Linked friends of this contact, managed by the activity; mLinkOnClickListener reads column 1
     * of each row as an account id.
     */
    private Cursor mLinkedFriendCursor;

    /**
     * Statuses for this contact id; updateLatestStatus shows only the first row, and
     * mStatusContentObserver requeries it on the UI thread.
     */
    private Cursor mStatusCursor;

    /** Text colours of the communication details view as defined by the layout. */
    private ColorStateList mCommunicationDetailsColors;

    /**
     * Sets the layout, wires the three button groups, opens the two social network cursors and the
     * contact access objects, and registers the status observer; the data itself is first filled
     * in by onResume.
     */
    @Override
    protected void onCreate(Bundle icicle) {
        // Assigned before super.onCreate so the value is already in place while the superclass's
        // onCreate runs.
        miLayoutId = R.layout.contact_pad;
        super.onCreate(icicle);
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onCreate");
        }

        // Makes the first onResume take the full reload path through dataChanged(true).
        mReload = true;
        // With chat disabled this stays null, which the lifecycle methods check before using it.
        if (AppConfig.ENABLE_CHAT) {
            mIMConnectionStatus = new IMConnectionStatus(this, this);
        }

        // Get the main widgets from the UI
        mButtonCall = findViewById(R.id.contact_pad_button_call);
        mButtonText = findViewById(R.id.contact_pad_button_text);
        mButtonEmail = findViewById(R.id.contact_pad_button_email);
        mButtonCallDown = findViewById(R.id.contact_pad_button_call_down);
        mButtonTextDown = findViewById(R.id.contact_pad_button_text_down);
        mButtonEmailDown = findViewById(R.id.contact_pad_button_email_down);

        // Hidden here and shown later only by updateInvitation when its conditions hold.
        findViewById(R.id.contact_pad_button_invitation).setVisibility(View.GONE);
        // Without this flag the invitation button gets no listener, so its case in onClick is
        // never reached.
        if (AppConfig.INVITATION_ENABLED) {
            mInvitationButton = findViewById(R.id.invitation_button);
            mInvitationButton.setOnClickListener(this);
        }

        // To make phone list panel
        mButtonCallType = (TextView) mButtonCall.findViewById(R.id.contact_pad_button_type);
        // The three buttons share the same inner ids, so each lookup is scoped to its own button
        // view to get that button's label.
        mButtonTextType = (TextView) mButtonText.findViewById(R.id.contact_pad_button_type);
        mButtonEmailType = (TextView) mButtonEmail.findViewById(R.id.contact_pad_button_type);

        mButtonCloseContactPointPanel = (Button) findViewById(R.id.contact_point_panel_close_button);

        // To manage call button interaction
        mButtonCall.setOnClickListener(this);
        mButtonText.setOnClickListener(this);
        mButtonEmail.setOnClickListener(this);

        mButtonCall.setOnLongClickListener(this);
        mButtonText.setOnLongClickListener(this);
        mButtonEmail.setOnLongClickListener(this);

        mButtonCallDown.setOnClickListener(this);
        mButtonTextDown.setOnClickListener(this);
        mButtonEmailDown.setOnClickListener(this);

        mButtonCloseContactPointPanel.setOnClickListener(this);

        ((ImageView)mButtonCall.findViewById(R.id.contact_pad_button_icon)).setImageResource(R.drawable.btn_call);
        ((ImageView)mButtonText.findViewById(R.id.contact_pad_button_icon)).setImageResource(R.drawable.btn_msg);
        ((ImageView)mButtonEmail.findViewById(R.id.contact_pad_button_icon)).setImageResource(R.drawable.btn_email);
        
        ((TextView)mButtonCall.findViewById(R.id.contact_pad_button_action)).setText(R.string.btn_call);
        ((TextView)mButtonText.findViewById(R.id.contact_pad_button_action)).setText(R.string.btn_msg);
        ((TextView)mButtonEmail.findViewById(R.id.contact_pad_button_action)).setText(R.string.btn_email);
        
        // Retrieve the content of the URI
        mContactUri = getIntent().getData();
        // The intent data must be a contact URI ending in a numeric id; ContentUris.parseId below
        // and the event query in updateCommunicationDetails both read that last segment.
        mResolver = getContentResolver();

        mSocialNetworkManager = SocialNetworkManager.getInstance(this);

        mLinkedFriendCursor = mSocialNetworkManager.getLinkedFriendsForAndroidContactUri(mContactUri);
        // Managed cursors are tied to the activity lifecycle, so they are not closed by hand
        // anywhere in this class.
        startManagingCursor(mLinkedFriendCursor);
        
        mStatusCursor = mSocialNetworkManager.getStatusesForAndroidContactId(ContentUris.parseId(mContactUri));
        startManagingCursor(mStatusCursor);
        
        // notifyForDescendants is true, so changes to any URI under the status URI reach the
        // observer; it is removed only in onDestroy, so refreshes keep running while the activity
        // is paused.
        mResolver.registerContentObserver(SocialNetworkContentProvider.StatusColumns.CONTENT_URI, true, mStatusContentObserver);
        
        mContactAccess = ContactAccessFactory.create(this);
        // The handle's ContactId is what updateWebUrl uses to find the linked RCS friend.
        mContactHandle = ContactAccessFactory.create(this, mContactUri);
        
        findViewById(R.id.contact_point_panel_title).setVisibility(View.GONE);
        // Saved so updateCommunicationDetails can put back the layout's colours after an earlier
        // missed call had painted the text in the missed-call colour.
        mCommunicationDetailsColors = ((TextView) findViewById(R.id.communicationDetails)).getTextColors();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onResume");
        }
        if (null != mIMConnectionStatus) {
            mIMConnectionStatus.registerReceiver();
            mIMConnectionStatus.isConnected();
        }
        
        // Both branches end with the button entries rebuilt; the first also resets miPosition to
        // 0, while the second keeps it and sets mReload back to true for the next resume.
        if (mReload) {
            dataChanged(true); // Fill info in the panel
        } else {
            mReload = true;
            dataChanged(false);
            manageStateofButton();
        }

        // Every row is refreshed on each resume, so changes made in the edit screen or elsewhere
        // appear on return; these methods only ever show rows or update their content.
        updateInvitation();

        updateLatestStatus();

        updateCommunicationDetails();
        
        updateWebUrl();

        updateBirthday();

        updateAddress();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // The status observer is left registered here and is removed only in onDestroy.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onPause");
        }
        mResolver.unregisterContentObserver(mObserver);
        if (null != mIMConnectionStatus) {
            mIMConnectionStatus.unregisterReceiver();
        }
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onDestroy");
        }
        mResolver.unregisterContentObserver(mObserver);
        // Removed here rather than in onPause, matching its registration in onCreate.
        mResolver.unregisterContentObserver(mStatusContentObserver);
        if (null != mIMConnectionStatus) {
            mIMConnectionStatus.unregisterReceiver();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onSaveInstanceState");
        }
        // Saved under the same key that onRestoreInstanceState reads back.
        outState.putInt("cursor_position", miPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        // Runs before onResume, whose dataChanged(true) sets miPosition to 0 again whenever
        // mReload is true.
        super.onRestoreInstanceState(inState);
        if (AppConfig.DEBUG)
            Log.w("PHONEBOOK", TAG + "onRestoreInstanceState");
        miPosition = inState.getInt("cursor_position");
    }
    
    /**
     * With no status row the link button is shown and wired to mLinkOnClickListener; otherwise the
     * first row fills the icon, text and date and the row opens its permalink. It runs on resume
     * and after each debounced requery.
     */
    private void updateLatestStatus() {
        if (mStatusCursor.getCount() == 0) {
            LayoutTools.setVisibility(findViewById(R.id.linkButton), View.VISIBLE);
            LayoutTools.setVisibility(findViewById(R.id.latestStatus), View.GONE);
            findViewById(R.id.link).setOnClickListener(mLinkOnClickListener);
        } else {
            LayoutTools.setVisibility(findViewById(R.id.linkButton), View.GONE);
            LayoutTools.setVisibility(findViewById(R.id.latestStatus), View.VISIBLE);
            mStatusCursor.moveToFirst();
            // Column 6 holds the network type id, 7 the status text, 8 the time in milliseconds
            // and 13 the permalink.
            SocialNetworkType socialNetworkType = SocialNetworkType.fromId(mStatusCursor.getInt(6));
            ((ImageView)findViewById(R.id.socialNetworkIcon)).setImageResource(socialNetworkType.getDrawableResourceIdSmall());
            ((TextView)findViewById(R.id.text)).setText(mStatusCursor.getString(7));
            ((TextView)findViewById(R.id.date)).setText(StringUtils.capitalize(DateTools.formatTodayYesterdayDateTime(this, mStatusCursor.getLong(8))));
            findViewById(R.id.status).setOnClickListener(new OnClickListener () {
                @Override
                public void onClick(View v) {
                    // Read when the row is tapped, not when it was drawn, so a requery in between
                    // changes which permalink is opened; a null permalink makes the tap do
                    // nothing.
                    String permaLink = mStatusCursor.getString(13);
                    if (permaLink != null) {
                        startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(permaLink)));
                    }
                }
            });
        }
    }
    
    /**
     * Updates last call Date/Time
     */
    private void updateCommunicationDetails() {
        // Queries this contact's events of type 100 and 101, newest first, and fills the text from
        // the first row only; with no rows the view is left as it was.
        String[] projection = { "_type",
                "_begin", "_status" };
        String selection = "_contactid=? and _type in (100, 101)";
        // The contact id is the URI's last path segment, passed as a string bound to the single
        // placeholder.
        String[] selectionArgs = { mContactUri.getLastPathSegment() };
        Cursor eventCursor = getContentResolver().query(Event.CONTENT_URI,
                projection, selection,
                selectionArgs, "_begin desc");
        try {
            if (eventCursor.moveToFirst()) {
                TextView communicationDetailsTextView = (TextView) findViewById(R.id.communicationDetails);
                communicationDetailsTextView.setVisibility(View.VISIBLE);
                // Colours are reset before choosing a message, so only a missed call leaves the
                // text in the missed-call colour.
                communicationDetailsTextView.setTextColor(mCommunicationDetailsColors);
                int type = eventCursor.getInt(0);
                long begin = eventCursor.getLong(1);
                int status = eventCursor.getInt(2);
                switch(type) {
                case 100:
                    // Type 100 uses the call strings and status 3 selects the missed-call text and
                    // colour; any other status gets the shared incoming and outgoing text.
                    if (status == 3) {
                        communicationDetailsTextView
                                .setText(getString(
                                        R.string.contactPad_communicationDetails_callMissed,
                                        DateTools.formatTodayYesterdayDateTime(this,
                                                begin)));
                        communicationDetailsTextView.setTextColor(getResources().getColor(R.color.contactEventItem_call_text_missed));
                    } else {
                        communicationDetailsTextView
                                .setText(getString(
                                        R.string.contactPad_communicationDetails_callIncominOutgoing,
                                        DateTools.formatTodayYesterdayDateTime(this,
                                                begin)));
                    }
                    break;
                case 101:
                    // For type 101, status 2 selects the outbox text and every other status the
                    // inbox text; any other type leaves the view visible with its previous text.
                    if (status == 2) {
                        communicationDetailsTextView
                                .setText(getString(
                                        R.string.contactPad_communicationDetails_smsOutbox,
                                        DateTools.formatTodayYesterdayDateTime(this,
                                                begin)));
                    } else {
                        communicationDetailsTextView
                                .setText(getString(
                                        R.string.contactPad_communicationDetails_smsInbox,
                                        DateTools.formatTodayYesterdayDateTime(this,
                                                begin)));
                    }
                    break;
                }
            }
        } finally {
            if (eventCursor != null) {
                eventCursor.close();
            }
        }
    }

    /**
     * Updates the invitation button.
     */
    private void updateInvitation() {
        // Called on resume and from setConnectionStatus. The invitation row is shown only when the
        // contact has at least one field from the lookup below, IM is connected, and the list id
        // from ContactInfoTools is neither 1 nor 3.
        if (AppConfig.INVITATION_ENABLED) {
            boolean bMobilePhone = false;
            if ((null != mContactHandle) && (null != mContactAccess)) {
                // bMobilePhone becomes true when this iterator reports at least one field; the
                // iterator is closed right after the count is read.
                ContactFieldsIterator contactFieldsIterator = mContactAccess.getFields(mContactHandle, 16L, 2);
                if (contactFieldsIterator != null) {
                    if (contactFieldsIterator.getCount() > 0) {
                        bMobilePhone = true;
                    }
                    // clean
                    contactFieldsIterator.close();
                } else {
                    Log.w("PHONEBOOK", TAG + "updateInvitation contactFieldsIterator null ");

                }
            } else {
                Log.w("PHONEBOOK", TAG + "mContactHandle mContactAccess null ");
            }

            if (bMobilePhone && mIMConnectionStatus.misConnected) {
                final long lListId = ContactInfoTools.getListId(this, mContactHandle);
                // The long list id is narrowed to int only to switch on it; ids 1 and 3 hide the
                // row and every other value shows it.
                switch ((int) lListId) {
                    case 1:
                    case 3:
                        findViewById(R.id.contact_pad_button_invitation).setVisibility(View.GONE);
                        break;
                    default: {
                        findViewById(R.id.contact_pad_button_invitation).setVisibility(View.VISIBLE);
                        break;
                    }
                }
            } else {
                findViewById(R.id.contact_pad_button_invitation).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the first field from the 1024L lookup as a birthday row with month and day plus an age
     * string; no field leaves the row untouched.
     */
    private void updateBirthday() {
        String birthday = null;

        ContactFieldsIterator contactFieldsIterator =
                mContactAccess.getFields(mContactHandle, 1024L);
        try {
            // Only the first field is used, and the iterator is closed in finally even if reading
            // it throws.
            if (contactFieldsIterator.hasNext()) {
                ContactField contactField = contactFieldsIterator.next();
                birthday = contactField.Data1;
            }
        } finally {
            contactFieldsIterator.close();
        }

        Date birthdate = null;
        if (birthday != null) {
            // SimpleDateFormat is lenient by default, so "1980-13-01" is accepted and becomes 1
            // January 1981 rather than failing.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            try {
                birthdate = format.parse(birthday);
            } catch (ParseException e) {
                Log.w("PHONEBOOK", TAG + "unparseable birthday: " + birthday);
                // An unparseable value returns before the row is made visible, so the row stays in
                // its layout state.
                return;
            }
            View layout = findViewById(R.id.contact_pad_birthday);
            layout.setVisibility(View.VISIBLE);
            findViewById(R.id.separator_birthday).setVisibility(View.VISIBLE);
            int iconRes = R.drawable.icon_small_birthday;
            int labelRes = R.string.contactPad_birthday_text1;
            ((ImageView) layout.findViewById(R.id.icon)).setImageResource(iconRes);
            ((TextView)layout.findViewById(R.id.contact_pad_clickable_text1)).setText(labelRes);
            TextView textView = (TextView)layout.findViewById(R.id.contact_pad_clickable_text2);
            // FORMAT_NO_YEAR keeps only month and day; for example "1980-03-14" gives the local
            // month-and-day text, then " - " and the age string from DateTools.
            final String birthdayStr = DateUtils.formatDateTime(this, birthdate.getTime(), DateUtils.FORMAT_NO_YEAR);
            String age = DateTools.getAgeStr(this, birthdate);
            textView.setText(birthdayStr + " - " + age);
        }
    }

    /**
     * Only with chat enabled. It finds the first RCS account, looks up this contact's linked
     * friend on it, and shows column 14 as a tappable web address row; each missing step just logs
     * in debug builds.
     */
    private void updateWebUrl() {
        if (AppConfig.ENABLE_CHAT) {
            String strWebUrl = null;
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "updateWebUrl");
            }
            if (null != mSocialNetworkManager) {
                // Null means no RCS account is configured, and then no friend lookup is made.
                final Long accountId = mSocialNetworkManager.getFirstAccountIdForType(SocialNetworkType.RCS);
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "updateWebUrl accountId " + accountId);
                }
                if (null != accountId) {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "updateWebUrl getLinkedFriendForAndroidContactId " + mContactHandle.ContactId);
                    }
                    // The cursor is closed as soon as the single value is read, before the views
                    // are built.
                    final Cursor snCursor = mSocialNetworkManager.getLinkedFriendForAndroidContactId(accountId, mContactHandle.ContactId);
                    if (null != snCursor && !snCursor.isClosed()) {
                        if (snCursor.moveToFirst()) {
                            strWebUrl = snCursor.getString(14);
                            if (AppConfig.DEBUG) {
                                Log.d("PHONEBOOK", TAG + "updateWebUrl strWebUrl " + strWebUrl);
                            }
                        }
                        snCursor.close();

                        if (!TextUtils.isEmpty(strWebUrl)) {
                            final String strTemp = strWebUrl;
                            final View layout = findViewById(R.id.contact_pad_weburl);
                            layout.setVisibility(View.VISIBLE);
                            layout.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String strTemp2 = strTemp;
                                    if (TextUtils.indexOf(strTemp, "http://", 0) < 0
                                            && TextUtils.indexOf(strTemp, "https://", 0) < 0){
                                        strTemp2 = "http://" + strTemp;
                                    }
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strTemp2)));
                                }
                            });

                            final int iconRes = R.drawable.icon_small_website;
                            final int labelRes = R.string.website_label_favorite;
                            ((ImageView) layout.findViewById(R.id.icon)).setImageResource(iconRes);
                            ((TextView) layout.findViewById(R.id.contact_pad_clickable_text1)).setText(labelRes);
                            TextView textView = (TextView) layout.findViewById(R.id.contact_pad_clickable_text2);
                            // Line breaks are flattened only for display; the tap handler uses the
                            // unchanged value.
                            textView.setText(strWebUrl.replace("\n", " "));
                            findViewById(R.id.separator_weburl).setVisibility(View.VISIBLE);

                        } else {
                            if (AppConfig.DEBUG) {
                                Log.e("PHONEBOOK", TAG + "updateWebUrl strWebUrl empty");
                            }
                        }

                    } else {
                        if (AppConfig.DEBUG) {
                            Log.e("PHONEBOOK", TAG + "updateWebUrl snCursor null");
                        }
                    }
                } else {
                    if (AppConfig.DEBUG) {
                        Log.e("PHONEBOOK", TAG + "updateWebUrl accountId null");
                    }
                }
            }
        }
    }

    /**
     * Shows only the first field from the 2L lookup as the address row; tapping it opens a map for
     * Data1 through ContactCallTools.
     */
    private void updateAddress() {
        ContactFieldsIterator contactFieldsIterator =
            mContactAccess.getFields(mContactHandle, 2L);
        final ContactField contactField;
        try {
            // we display only first address
            if (contactFieldsIterator.hasNext()) {
                final View layout = findViewById(R.id.contact_pad_address);
                // Captured in a final field so the click listener can read the same field after
                // the iterator is closed.
                contactField = contactFieldsIterator.next();
                layout.setVisibility(View.VISIBLE);
                layout.setOnClickListener(new OnClickListener () {
                    @Override
                    public void onClick(View v) {
                        ContactCallTools.showMap(ContactPadActivity.this, contactField.Data1);
                    }});
                findViewById(R.id.separator_address).setVisibility(View.VISIBLE);
                int iconRes = R.drawable.icon_small_home;
                int labelRes = R.string.phone_label_home;
                // Type 3 switches to the work icon and label; every other type keeps the home
                // ones.
                if (contactField.Type == 3) {
                    iconRes = R.drawable.icon_small_work;
                    labelRes = R.string.phone_label_work;
                }
                ((ImageView)layout.findViewById(R.id.icon)).setImageResource(iconRes);
                ((TextView)layout.findViewById(R.id.contact_pad_clickable_text1)).setText(labelRes);
                TextView textView = (TextView)layout.findViewById(R.id.contact_pad_clickable_text2);
                textView.setText(contactField.Data1.replace("\n", " "));
            }
        } finally {
            contactFieldsIterator.close();
        }
    }

    /**
     * Manages the click on one of the contact point
     */
    public void onClick(View view) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onClick");
        }
        
        // A main button launches its entry and finishes through startAct. A drop-down arrow opens
        // panel 1, 2 or 3, disables the other two buttons and their arrows, and shows the close
        // button, which undoes this.
        switch (view.getId()) {
            case R.id.contact_pad_button_call:
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "onClick tap_contact_button_call");
                }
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
                    Log.d("PHONEBOOK", TAG + "onClick tap_contact_button_call_down");
                }
                
                displayContactPointPanel(1);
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
                
                displayContactPointPanel(2);

                mButtonCall.setEnabled(false);
                mButtonEmail.setEnabled(false);
                mButtonCallDown.setEnabled(false);
                mButtonEmailDown.setEnabled(false);
                mButtonCloseContactPointPanel.setVisibility(View.VISIBLE);
                break;
            case R.id.contact_pad_button_email_down:
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "onClick tap_contact_button_im_down");
                }
                
                displayContactPointPanel(3);

                mButtonCall.setEnabled(false);
                mButtonText.setEnabled(false);
                mButtonCallDown.setEnabled(false);
                mButtonTextDown.setEnabled(false);
                mButtonCloseContactPointPanel.setVisibility(View.VISIBLE);
                break;
            case R.id.contact_point_panel_close_button:
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "onClick contact_point_panel_close_button");
                }
                hideContactPointPanel();
                // Buttons are re-enabled through manageStateofButton rather than setEnabled(true),
                // so a button whose entry is null stays disabled after the panel closes.
                manageStateofButton();
                mButtonCloseContactPointPanel.setVisibility(View.GONE);
                break;
            case R.id.invitation_button:
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "onClick contact_pad_button_invitation");
                }
                Toast.makeText(this, R.string.invitation_sent_information, Toast.LENGTH_SHORT).show();
                // The toast is shown before the invitation is sent, whatever the send does.
                RcsManager.sendInvitation(this, mContactHandle);
                // INVISIBLE keeps the row's space in the layout; the next updateInvitation call
                // may show it again or hide it with GONE.
                findViewById(R.id.contact_pad_button_invitation).setVisibility(View.INVISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Manage the long click which corresponds to the drop down number
     */
    @Override
    public boolean onLongClick(View view) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onLongClick");

        // A long press opens the same panel as the matching arrow but, unlike onClick, leaves the
        // other buttons enabled and the close button hidden.
        switch (view.getId()) {
            case R.id.contact_pad_button_call:
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "onLongClick tap_contact_button_call");
                }
                
                displayContactPointPanel(1);
                break;
            case R.id.contact_pad_button_text:
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "onLongClick tap_contact_button_nudge");
                }
                
                displayContactPointPanel(2);
                break;
            case R.id.contact_pad_button_email:
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "onLongClick tap_contact_button_im");
                }
                
                displayContactPointPanel(3);
                break;
        }
        // Returning true consumes the long press, so no click is delivered when the finger is
        // released.
        return true;
    }

    @Override
    protected void displayContactPointPanel(int aTypeActionContactPoint) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onLongClick displayContactPointPanel");
        }

        // The override adds only a debug log before the superclass shows the panel.
        super.displayContactPointPanel(aTypeActionContactPoint);
    }

    private void startAct(ViewEntry a_Entry) {
        // A null entry, which manageStateofButton stores when a contact point is missing, or an
        // entry without an intent makes this a no-op and keeps the activity open.
        if (null != a_Entry) {
        	Intent intent = a_Entry.intent;
        	if (null != intent) {
                try {
                	startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e("PHONEBOOK", TAG + "No activity found for intent: " + intent);
                }
                // The screen finishes whether or not an activity was found for the intent.
                finish();
            }
        }
    }

    /**
     * Refreshes the displayed contact data.
     * 
     * @param a_Reload
     *        true to reset the position and refresh the button states
     */
    private void dataChanged(boolean a_Reload) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "dataChanged");
        }
        // A true argument resets miPosition to 0 and makes updateData rebuild the button entries;
        // false leaves both alone.
        if (a_Reload) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "dataChanged mCursorExtra.requery()");
            }
            miPosition = 0;
        }
        updateData(a_Reload);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu a_Menu) {
        super.onCreateOptionsMenu(a_Menu);

        // super.onCreateOptionsMenu is called twice, and the second call's return value decides
        // whether the menu is shown.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.contact_view, a_Menu);
        return super.onCreateOptionsMenu(a_Menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem a_Item) {
        switch (a_Item.getItemId()) {
            case R.id.menu_edit:
                editContact();
                break;
            case R.id.menu_delete:
                showDialog(DIALOG_DELETE);
                break;
        }

        // Returns false even for handled items.
        return false;
    }

    /**
     * Id of the delete confirmation built by onCreateDialog; showDialog creates it once and then
     * reuses it.
     */
    private static final int DIALOG_DELETE = 0;

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
        // Only DIALOG_DELETE is built here; other ids fall through to the superclass.
        switch (id) {
	        case DIALOG_DELETE:
	        	AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
	        	alertDialog.setMessage(R.string.action_contact_delete);
	        	alertDialog.setPositiveButton(R.string.question_response_yes,
	        			new DialogInterface.OnClickListener() {
							/**
							 * {@inheritDoc}
							 */
							@Override
							public void onClick(DialogInterface dialog, int which) {
                                // "Yes" deletes the contact, hands result code 5 to the caller and
                                // closes the screen; "No" has no listener and only dismisses the
                                // dialog.
                                deleteContact();
                                setResult(5);
                                finish();
							}
				});
	        	alertDialog.setNegativeButton(R.string.question_response_no, null);
	        	dialog = alertDialog.create();
	        	break;
	        default:
	            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Deletes the current contact
     */
    protected void deleteContact() {
    	// Deletes by the contact URI alone, with no selection, so exactly the row the URI names is
    	// targeted.
    	getContentResolver().delete(mContactUri, null, null);
    }

	/**
     * Edit the contact
     */
    private void editContact() {
        // Launch activity to view/edit the currently selected item
        final Intent intent = new Intent(Intent.ACTION_EDIT, mContactUri, this, EditContactActivity.class);
        // The result comes back in onActivityResult under REQUEST_EDIT_CONTACT.
        startActivityForResult(intent, REQUEST_EDIT_CONTACT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored for every request code. Code 1 closes the screen, an edit
        // reloads the buttons, 1001 follows a network pick from mLinkOnClickListener, and 1003
        // carries a new account URI as its data.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case 1:
                    finish();
                    break;
                case REQUEST_EDIT_CONTACT:
                    dataChanged(true);
                    setResult(RESULT_OK);
                    break;
                case 1001: {
                    // A missing extra gives -1, which is passed to SocialNetworkType.fromId
                    // unchanged.
                    final int pickedSocialNetworkType = data.getIntExtra("EXTRA_OUT_PICKED_SOCIAL_NETWORK_TYPE_ID", -1);
                    final Cursor accountCursor = mSocialNetworkManager.getAccountsByType(SocialNetworkType.fromId(pickedSocialNetworkType));
                    try {
                        // No account of the picked type starts the configuration wizard; otherwise
                        // the first account is used for linking.
                        if (accountCursor.getCount() == 0) {
                            SocialNetworkConfigureWizardActivity.startSocialNetworkConfigureActivity(this, pickedSocialNetworkType, null);
                        } else {
                            accountCursor.moveToFirst();
                            final long accountId = accountCursor.getLong(0);
                            // For example, account id 7 gives the account content URI with "/7"
                            // appended.
                            final Uri accountUri = Uri.withAppendedPath(SocialNetworkContentProvider.AccountColumns.CONTENT_URI, String.valueOf(accountId));
                            startFriendLinkingActivity(accountUri);
                        }
                    } finally {
                        if (accountCursor != null) {
                            accountCursor.close();
                        }
                    }
                    break;
                }
                case 1003: {
                    final Uri accountUri = data.getData();
                    if (AppConfig.DEBUG)
                        Log.d("PHONEBOOK", TAG + "ACCOUNT WAS CREATED: " + accountUri);
                    // The new account's URI goes straight to the friend linking screen without
                    // another account lookup.
                    startFriendLinkingActivity(accountUri);
                    break;
                }
            }
        }
    }

    private void startFriendLinkingActivity(Uri accountUri) {
        // The account URI travels as the intent data and the contact URI as an extra, so the
        // linking screen gets both sides of the link.
        final Intent intent = new Intent(this, SocialNetworkFriendLinkActivity.class);
        intent.setData(accountUri);
        intent.putExtra("EXTRA_CONTACT_URI", mContactUri);
        startActivity(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// DEL is swallowed, CALL acts like the call button, BACK reports RESULT_OK and finishes,
    	// and every other key goes to the superclass.
    	boolean a_bConsumed = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                break;

            case KeyEvent.KEYCODE_CALL:
                startAct(mCallEntry);
                break;
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                a_bConsumed = super.onKeyDown(keyCode, event);
                break;
        }
        return a_bConsumed;
    }

    /**
     * Set up the buttons states between disable or enable according to the
     * content of the contact
     */
    private void manageStateofButton() {
        // Update buttons state
        mCallEntry = ContactPointPanelActivity.getContactPointInfos(getApplicationContext(),
                mContactAccess, mContactUri, 1);
        // Each lookup uses the same type number, 1, 2 or 3, as the matching panel; a null result
        // disables both the button and its arrow, and startAct then has nothing to launch.
        if (null == mCallEntry) {
            mButtonCall.setEnabled(false);
            mButtonCallDown.setEnabled(false);
        } else {
            mButtonCall.setEnabled(true);
            mButtonCallDown.setEnabled(true);

            // An empty label keeps whatever text the type view already showed.
            if (mCallEntry.label.length() > 0) {
            	mButtonCallType.setText(mCallEntry.label);
            }
        }

        mTextEntry = ContactPointPanelActivity.getContactPointInfos(getApplicationContext(),
                mContactAccess, mContactUri, 2);
        if (null == mTextEntry) {
            mButtonText.setEnabled(false);
            mButtonTextDown.setEnabled(false);
        } else {
            mButtonText.setEnabled(true);
            mButtonTextDown.setEnabled(true);
            if (mTextEntry.label.length() > 0) {
            	mButtonTextType.setText(mTextEntry.label);
            }
        }

        mEmailEntry = ContactPointPanelActivity.getContactPointInfos(getApplicationContext(),
                mContactAccess, mContactUri, 3);
        if (null == mEmailEntry) {
            mButtonEmail.setEnabled(false);
            mButtonEmailDown.setEnabled(false);
        } else {
            mButtonEmail.setEnabled(true);
            mButtonEmailDown.setEnabled(true);
            if (mEmailEntry.label.length() > 0) {
            	mButtonEmailType.setText(mEmailEntry.label);
            }
        }

    }

    /**
     * Prepare data to display before to show UI
     * 
     * @param a_Reload
     *        true to refresh the button states
     */
    private void updateData(boolean a_Reload) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "updateData");
        }

        // Only the button entries depend on the flag; the other rows are refreshed separately by
        // onResume.
        if (a_Reload) {
            manageStateofButton();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
    	// A finger lifted on the view is treated as a click on it, and false is returned so the
    	// view's own touch handling still runs.
    	switch (event.getAction()) {
        case MotionEvent.ACTION_UP:
        	// treat the release as a click
            onClick(view);
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     * called through IMConnectionStatus callback updates the state according to cnx status and line status
     */
    @Override
    public void setConnectionStatus(boolean connectionStatus) {
    	// The boolean is not used; updateInvitation reads mIMConnectionStatus.misConnected itself.
    	updateInvitation();
    }

    /**
     * Collects the network type of every linked friend's account, so the picker started with
     * request 1001 can exclude types already linked. A type appears once per linked friend, so two
     * friends on accounts of the same type add that id twice.
     */
    private final OnClickListener mLinkOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(ContactPadActivity.this, PickSocialNetworkTypeActivity.class);
            final ArrayList<Integer> excludedSocialNetworkTypeIds = new  ArrayList<Integer>(mLinkedFriendCursor.getCount());
            // Reset to before the first row, so moveToNext starts at row 0 wherever an earlier
            // read left the cursor.
            mLinkedFriendCursor.moveToPosition(-1);
            while (mLinkedFriendCursor.moveToNext()) {
                excludedSocialNetworkTypeIds.add(mSocialNetworkManager.getAccountType(mLinkedFriendCursor.getLong(1)).getId());
            }
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "excludedIds=" + excludedSocialNetworkTypeIds);
            intent.putIntegerArrayListExtra("EXTRA_IN_EXCLUDE_SOCIAL_NETWORK_TYPE_IDS", excludedSocialNetworkTypeIds);
            intent.putExtra("EXTRA_IN_EXCLUDE_CONFIGURED", false);
            startActivityForResult(intent, 1001);
        }
    };
}
