/*
 * Shows the event history (calls, SMS and social network statuses) of one contact given by the
 * intent's data URI, or of one phone number given by EXTRA_PHONE_NUMBER; when neither is given it
 * shows a screen offering to add the unknown buddy instead. onCreate picks the layout, builds a
 * query on Event.CONTENT_URI using PROJECTION, with an optional type filter taken from this intent
 * or the parent's, and hands the managed cursor to EventAdapter, which binds each row according to
 * its type (9, 100 or 101). List clicks, context menu items and the call key all branch on
 * mContactUri being null: without a URI they act on the raw mPhoneNumber, otherwise on the contact
 * handle held by mContactCallTools. The clear-all-logs dialog records the chosen mode in
 * mClearAllLogsMode, and clearAllLogs turns that mode into a delete; mPaused is shared with the
 * repost task so it does not toast after the activity is paused.
 */
package com.dalvato.phonebook.contact.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook.socialnetwork.ui.StatusCommentListActivity;
import com.dalvato.phonebook.tools.ContactPhotoCache;
import com.dalvato.phonebook.ui.AboutActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.tools.ContactCallTools;
import com.dalvato.tools.CursorTools;
import com.dalvato.tools.DateTools;
import com.dalvato.tools.ImageTools;
import org.apache.commons.lang3.StringUtils;
import com.dalvato.tools_ex.LayoutTools;

/**
 * ContactEventListActivity.
 */
public class ContactEventListActivity extends ListActivity {
    /** Log tag prefix. */
    private static final String TAG = ContactEventListActivity.class.getSimpleName() + " - ";

    /** Intent Extra: filter type . */
    public static final String EXTRA_FILTER_TYPE = "EXTRA_FILTER_TYPE";

    /** dialog clear all logs. */
    private static final int DIALOG_CLEAR_ALL_LOGS = 0;

    /** projection. */
    private static final String PROJECTION[] = new String[] {
        "_id", // 0 
        "_type", // 1
        "_status", // 2
        "_begin", // 3
        "_data", // 4 
        "_lparam", // 5 
        "_exid", // 6
        "_service", // 7
        "_read", // 8
        "_contactid", // 9
        "_msisdn", // 10 (phone number)
    };

    /** index in projection. */
    private static final int INDEX_ID = 0;
    /**
     * Each INDEX_ constant is a position in PROJECTION, so reordering or inserting a PROJECTION
     * column means shifting every index after it, or the adapter and menus will read the wrong
     * column.
     */
    private static final int INDEX_TYPE = 1;
    private static final int INDEX_STATUS = 2;
    private static final int INDEX_BEGIN = 3;
    private static final int INDEX_DATA = 4;
    private static final int INDEX_LPARAM = 5;
    private static final int INDEX_EX_ID = 6;
    private static final int INDEX_SERVICE = 7;
    private static final int INDEX_READ = 8;
    private static final int INDEX_CONTACT_ID = 9;
    private static final int INDEX_MSISDN = 10;

    /** ContactCallTools. */
    private ContactCallTools mContactCallTools;
    
    /** URI. */
    private Uri mContactUri;

    /** phone number. */
    private String mPhoneNumber;

    /** Contact name. */
    protected String mContactName;

    /** buddy uri. */
    private String mBuddyUri;

    /** Activity is paused. */
    private boolean mPaused;

    /** Is the contact unknown. */
    protected boolean mUnknownContact;

    /** clear all logs mode. */
    protected int mClearAllLogsMode;

    /** cursor. */
    private Cursor mCursor;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null data URI means there is no contact record, and the activity then works from a
        // phone number or a buddy URI instead.
        mContactUri = getIntent().getData();
        if (mContactUri == null) {
            // mUnknownContact is set only here, so it is true exactly when no data URI was given.
            mUnknownContact = true;
        }

        // Unknown contact without phone number: offer to add it
        if (mUnknownContact && getIntent().getStringExtra("EXTRA_PHONE_NUMBER") == null) {
            // The buddy URI is kept in a field because onActivityResult (request 1010) later uses
            // it to link the buddy to the contact the user picks.
            mBuddyUri = getIntent().getStringExtra("EXTRA_URI");
            setContentView(R.layout.contact_unknown_add);
            findViewById(R.id.button_add).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The add button hands the stored buddy URI to UnknownContactUtils.addContact
                    // together with this activity.
                    UnknownContactUtils.addContact(ContactEventListActivity.this, mBuddyUri);
                }
            });
        } else {
            // Event list of a contact or of a phone number
            setContentView(R.layout.contact_event_list);
            // mContactCallTools is created only in the event-list branch; in the add-contact
            // layout it stays null, as do mCursor and the list adapter.
            mContactCallTools = new ContactCallTools(this);
            // -1 stands for "no filter": the queries below then match every type (phone number
            // view) or the three listed types (contact view).
            int filterType = getIntent().getIntExtra(EXTRA_FILTER_TYPE, -1);
            // Otherwise take the filter type of the parent activity
            if (filterType == -1 && getParent() != null) {
                // When this activity is embedded in another one, getParent() is non-null and its
                // intent may carry the filter instead.
                filterType = getParent().getIntent().getIntExtra(EXTRA_FILTER_TYPE, -1);
            }

            if (mContactUri == null) {
                mPhoneNumber = getIntent().getStringExtra("EXTRA_PHONE_NUMBER");
                if (mPhoneNumber == null) {
                    mPhoneNumber = "";
                }
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "phoneNumber=" + mPhoneNumber);
                }
                
                // The header with a title is made visible only in the phone-number view; in the
                // contact view it is left as the layout defines it.
                findViewById(R.id.header).setVisibility(View.VISIBLE);
                
                // if voicemail contact
                final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // getVoiceMailNumber may return null; mPhoneNumber.equals(null) is then false and
                // the header simply shows the name.
                final String voiceMailNumber = telephonyManager.getVoiceMailNumber();
                
                // With no contact record, the phone number itself is used as the display name,
                // both for the header and for the call dialogs in onCreateDialog.
                mContactName = mPhoneNumber;
                
                // unknown name
                if ("-2".equals(mContactName) || "-1".equals(mContactName)) {
                    // These two values are replaced by the localized unknown_name string, so the
                    // header never shows them raw.
                    mContactName = getString(R.string.unknown_name);
                }
                
                 
                // The voicemail number gets the voicemail label instead of the number or name.
                if (mPhoneNumber.equals(voiceMailNumber)) {
                    ((TextView) findViewById(R.id.headerTitle)).setText(R.string.voicemail);
                } else {
                    ((TextView) findViewById(R.id.headerTitle)).setText(mContactName);
                }

                if (filterType == -1) {
                    // Phone-number view, unfiltered: every event type for this _msisdn, newest
                    // first by _begin.
                    mCursor = getContentResolver().query(Event.CONTENT_URI, PROJECTION,
                            "_msisdn = ? ",
                            new String[] { mPhoneNumber },
                            "_begin DESC");
                } else {
                    // The filter type is passed as a string argument; for example, filterType 101
                    // gives "_msisdn = ? and _type = ?" with arguments [number, "101"].
                    mCursor = getContentResolver().query(Event.CONTENT_URI, PROJECTION,
                            "_msisdn = ? and _type = ?",
                            new String[] { mPhoneNumber, String.valueOf(filterType)},
                            "_begin DESC");
                }
            } else {
                // Create the ContactHandle to allow calling
                final ContactHandle contactHandle = ContactAccessFactory.create(this, mContactUri);
                // Giving the handle to mContactCallTools lets the call() and sendSms() calls below
                // act on the contact without passing a number.
                mContactCallTools.setContactHandle(contactHandle);

                // Unlike the phone-number view, the unfiltered contact view is limited to types
                // 100, 101 and 9.
                if (filterType == -1) {
                    // Calls, SMS and social network statuses of the contact
                    mCursor = getContentResolver().query(Event.CONTENT_URI, PROJECTION,
                            "_type in ( 100, 101, 9 ) and _contactid = ?",
                            new String[] { mContactUri.getLastPathSegment() },
                            "_begin DESC");
                } else {
                    // The contact id is the last path segment of the URI; for example, a URI
                    // ending in /42 queries _contactid = "42".
                    mCursor = getContentResolver().query(Event.CONTENT_URI, PROJECTION, 
                            "_contactid = ? and _type = ?",
                            new String[] { mContactUri.getLastPathSegment(), String.valueOf(filterType)},
                            "_begin DESC");
                }

            }
            // Handing the cursor to the activity ties its deactivate, requery and close to the
            // activity lifecycle.
            startManagingCursor(mCursor);

            // Set adapter
            setListAdapter(new EventAdapter(this, R.layout.contact_event_list_item, mCursor, mContactUri));
            // Long presses on rows are routed to this activity's onCreateContextMenu.
            getListView().setOnCreateContextMenuListener(this);

            // Set empty view
            ((TextView) findViewById(android.R.id.empty)).setText(R.string.contactEventList_noActivity);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        // The repost task's onPostExecute reads mPaused to skip its result toast while the
        // activity is not in the foreground.
        mPaused = true;
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared after super.onResume so toasts from finished reposts show again once the
        // activity is visible.
        mPaused = false;
    }

    /** {@inheritDoc} */
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onListItemClick");
        }

        // Get the event type
        mCursor.moveToPosition(position);
        // The adapter wraps this same cursor, so a list position equals a cursor position; the
        // type decides the action and exId is the row's _exid column.
        final int type = mCursor.getInt(INDEX_TYPE);
        final long exId = mCursor.getLong(INDEX_EX_ID);

        // Depending on the event type
        switch (type) {
        case 9:
            // Social network status: open its comments
            final Uri statusUri = ContentUris.withAppendedId(SocialNetworkContentProvider.StatusColumns.CONTENT_URI, exId);
            // For a status row (type 9), _exid is used as the status id to build the status URI
            // that StatusCommentListActivity opens.
            startActivity(new Intent(this, StatusCommentListActivity.class).setData(statusUri));
            break;
        case 100:
            // Without a contact URI the stored number is dialled directly; otherwise the contact
            // handle set in onCreate is used.
            if (mContactUri == null) {
                ContactCallTools.callNumber(this, mPhoneNumber);
            } else {
                // Call
                mContactCallTools.call();
            }
            break;
        // The SMS is addressed to the row's own _msisdn column, not to mPhoneNumber, so it also
        // works in the contact view.
        case 101:
            // SMS
            startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", mCursor.getString(INDEX_MSISDN), null)));
            break;
        default:
            break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.contact_event_list, menu);
        // The About item starts AboutActivity through its attached intent, so
        // onOptionsItemSelected does not need a case for it.
        menu.findItem(R.id.menu_about).setIntent(new Intent(this, AboutActivity.class));
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem deleteMenuItem = menu.findItem(R.id.menu_clearAllLogs);
        // Clear-all is enabled only when rows are shown; the null check covers the add-contact
        // layout, where mCursor is never set.
        deleteMenuItem.setEnabled(mCursor != null && mCursor.getCount() > 0);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
        case R.id.menu_clearAllLogs:
            // The framework calls onCreateDialog the first time this id is shown and reuses that
            // dialog afterwards.
            showDialog(DIALOG_CLEAR_ALL_LOGS);
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // CursorAdapter.getItem moves the adapter's cursor to the long-pressed row and returns
        // that cursor, so the reads below refer to that row.
        final Cursor eventCursor = (Cursor)getListAdapter().getItem(info.position);
        final int type = eventCursor.getInt(INDEX_TYPE);

        switch (type) {
        case 9:
            getMenuInflater().inflate(R.menu.contact_event_list_item_status, menu);
            // Repost only for Twitter
            menu.findItem(R.id.menu_retweet).setVisible(eventCursor.getLong(INDEX_SERVICE) == SocialNetworkType.TWITTER.getId());
            // Comment only for Facebook
            menu.findItem(R.id.menu_comment).setVisible(eventCursor.getLong(INDEX_SERVICE) == SocialNetworkType.FACEBOOK.getId());
            break;
        case 100:
        case 101:
            getMenuInflater().inflate(R.menu.contact_event_list_item_callsms, menu);
            // No usable number: cannot call or text
            if ("-2".equals(mPhoneNumber)) {
                menu.findItem(R.id.menu_callNumber).setVisible(false);
                menu.findItem(R.id.menu_sendSMS).setVisible(false);
            }
            break;
        default:
            break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean result = true;
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // getItem also repositions mCursor, since it is the adapter's cursor; this is why the
        // retweet and comment cases below can read mCursor directly and still get the long-pressed
        // row.
        final Cursor eventCursor = (Cursor)getListAdapter().getItem(info.position);

        // Common items
        switch (item.getItemId()) {
        // Call: general menu
        case R.id.menu_callNumber:
            if (mContactUri == null) {
                ContactCallTools.callNumber(this, mPhoneNumber);
            } else {
                mContactCallTools.call();
            }
            break;
        // SMS: general menu
        case R.id.menu_sendSMS:
            if (mContactUri == null) {
                ContactCallTools.sendSms(this, mPhoneNumber);
            } else {
                mContactCallTools.sendSms();
            }
            break;
        case R.id.menu_removeFromList:
            // info.id is the row's _id, so exactly that event is deleted from the event provider.
            getContentResolver().delete(ContentUris.withAppendedId(Event.CONTENT_URI, info.id), null, null);
            break;
        // The status id is read on the UI thread before the task starts, because the shared cursor
        // may be moved by later list activity.
        case R.id.menu_retweet:
            // Get the status id
            final long statusId = mCursor.getLong(INDEX_EX_ID);

            // Start repost asynchronously (with Toast)
            new AsyncTask<Long, Void, Boolean>() {
                /** {@inheritDoc} */
                @Override
                protected void onPreExecute() {
                    // Runs on the UI thread before doInBackground, so the user sees feedback while
                    // the repost is in progress.
                    Toast.makeText(ContactEventListActivity.this, R.string.eventList_retweet_pre, Toast.LENGTH_LONG).show();
                }

                /** {@inheritDoc} */
                @Override
                protected Boolean doInBackground(final Long... params) {
                    boolean result;
                    try {
                        // Runs off the UI thread; a SocialNetworkException is logged and turned
                        // into a false result rather than thrown.
                        SocialNetworkService.getInstance(ContactEventListActivity.this).repostStatus(params[0]);
                        result = true;
                    } catch (SocialNetworkException e) {
                        Log.e("PHONEBOOK", TAG + "Cannot repost", e);
                        result = false;
                    }
                    return result;
                }

                /** {@inheritDoc} */
                @Override
                protected void onPostExecute(final Boolean result) {
                    // The result toast is dropped while the activity is paused.
                    if (!mPaused) {
                        Toast.makeText(ContactEventListActivity.this,
                                result.booleanValue() ? R.string.eventList_retweet_success : R.string.eventList_retweet_failure,
                                        Toast.LENGTH_LONG).show();
                    }
                }
            }.execute(statusId);
            // The task runs with statusId as params[0].
            break;
        case R.id.menu_comment:
            // Get the status id
            final long statusId2 = mCursor.getLong(INDEX_EX_ID);
            // Same action as tapping a status row: the status URI built from _exid opens the
            // comment list.
            final Uri statusUri = ContentUris.withAppendedId(SocialNetworkContentProvider.StatusColumns.CONTENT_URI, statusId2);
            startActivity(new Intent(this, StatusCommentListActivity.class).setData(statusUri));
            break;
        case R.id.menu_goToWebsite:
            // Column 13 of the status holds its permalink
            final String permanentLink = CursorTools.getFirstStringAndClose(SocialNetworkAccess.create(this).getStatus(eventCursor.getLong(INDEX_EX_ID)), SocialNetworkContentProvider.StatusColumns.INDEX_PERMALINK);
            // getFirstStringAndClose closes the status cursor it reads from; when the status has
            // no permalink, nothing is opened.
            if (permanentLink != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(permanentLink)));
            }
            break;
        default:
            // Unhandled items fall through to the framework and report its result.
            result = super.onContextItemSelected(item);
            break;
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog result;
        switch (id) {
        case DIALOG_CLEAR_ALL_LOGS:
            final AlertDialog.Builder clearAllLogsBuilder = new AlertDialog.Builder(this);
            clearAllLogsBuilder.setTitle(R.string.menu_clearAllLogs);
            // The checked item starts at index 0, which matches the field's default value of 0, so
            // pressing OK without touching the list clears SMS only.
            clearAllLogsBuilder.setSingleChoiceItems(R.array.event_clearAllLogs_items, 0,
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        // whichButton is the index in the item array; clearAllLogs maps 0 to SMS,
                        // 1 to calls and 2 to everything but statuses.
                        mClearAllLogsMode = whichButton;
                    }
                });
            clearAllLogsBuilder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    // OK applies whichever mode was last selected in the list.
                    clearAllLogs();
                }
            });
            clearAllLogsBuilder.setNegativeButton(R.string.button_cancel, null);
            result = clearAllLogsBuilder.create();
            break;
        default:
            // Take the contact name from the parent activity if needed
            if (mContactName == null && getParent() != null) {
                // Get the contact name view
                final TextView tv = (TextView) getParent().findViewById(R.id.contact_name);
                // The parent's contact_name view is used only if it exists and the name was not
                // already set from the phone number in onCreate.
                if (tv != null) {
                    mContactName = tv.getText().toString();
                }
            }
            // Call dialog
            result = mContactCallTools.onCreateDialog(id, mContactName);
            break;
        }
        return result;
    }

    /**
     * Clear all logs.
     */
    private void clearAllLogs() {
        String column;
        String parameter;
        // The rows are selected by the same key the onCreate query used: the number without a
        // contact URI, or the contact id from its last path segment.
        if (mContactUri == null) {
            column = "_msisdn";
            parameter = mPhoneNumber;
        } else {
            column = "_contactid";
            parameter = mContactUri.getLastPathSegment();
        }

        String operator = null;
        int type = 0;
        switch (mClearAllLogsMode) {
        case 0:
            // SMS only
            operator = " = ?";
            type = 101;
            break;
        case 1:
            // Calls only
            operator = " = ?";
            type = 100;
            break;
        case 2:
            // All but social network statuses
            operator = " <> ?";
            type = 9;
            break;
        default:
            break;
        }

        // Example: contact 42 with mode 2 gives "_contactid = ? and _type <> ?" with arguments
        // ["42", "9"], which deletes calls and SMS but keeps statuses.
        getContentResolver().delete(Event.CONTENT_URI, column + " = ? and _type" + operator, new String[] { parameter, String.valueOf(type) });
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result;
        // If Call key down
        if (keyCode == KeyEvent.KEYCODE_CALL) {
            // The hardware call key dials in the same way a click on a call row does, and consumes
            // the event.
            if (mContactUri == null) {
                ContactCallTools.callNumber(this, mPhoneNumber);
            } else {
                mContactCallTools.call();
            }
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Cancelled results are ignored, so data is read only after a non-cancelled result.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
            // Contact selected to be linked to the buddy
            case 1010:
                // The picked contact's URI both links the buddy and becomes the data URI of the
                // restarted intent.
                final Uri uri = data.getData();
                UnknownContactUtils.updateContactId(this, mBuddyUri, uri);
                // After linking, this activity closes and the parent's intent (its own when it has
                // no parent) is restarted with the linked contact's URI. The new instance then
                // opens on the known contact.
                finish();
                final Intent intent = getParent() != null ? getParent().getIntent() : getIntent();
                intent.setData(uri);
                startActivity(intent);
                break;
            default:
                break;
            }
        }
    }

    /**
     * EventAdapter.
     */
    private static class EventAdapter extends ResourceCursorAdapter {
        /** Context. */
        private final Context mContext;

        /** Resources. */
        private final Resources mResources;

        /** Social Network access (for status pictures). */
        private final SocialNetworkAccess mSocialNetworkAccess;

        /** Contact photo. */
        private final Bitmap mContactPhoto;

        /** color call text. */
        private final ColorStateList mColorCallText;
        /** color missed call text. */
        private final ColorStateList mColorCallTextMissed;
        /** color call date. */
        private final ColorStateList mColorCallDate;
        /** color SMS text. */
        private final ColorStateList mColorSmsText;

        /** color SMS date. */
        private final ColorStateList mColorSmsDate;
        /** color SN text. */
        private final ColorStateList mColorSnText;
        /** color SN date. */
        private final ColorStateList mColorSnDate;

        /** text duration. */
        private final String mTextDuration;

        /** padding. */
        private final int mPadding;

        /**
         * constructor.
         * @param context context 
         * @param layout layout
         * @param c cursor
         * @param contactUri contactUri
         */
        public EventAdapter(final Context context, final int layout, final Cursor c, final Uri contactUri) {
            // ResourceCursorAdapter inflates the given row layout in super.newView; the rest of
            // this constructor loads everything the rows share, once.
            super(context, layout, c);
            mContext = context;
            mResources = context.getResources();
            // Used only by bindViewSn to fetch pictures attached to statuses.
            mSocialNetworkAccess = SocialNetworkAccess.create(context);

            // Get contact photo
            if (contactUri == null) {
                // With no contact URI, every incoming row shows the default avatar.
                mContactPhoto = BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.avatar_default_man_60);
            } else {
                final ContactAccess contactAccess = ContactAccessFactory.create(context);
                // The contact photo is loaded once here and shared by every row, instead of being
                // fetched on each bind.
                mContactPhoto = ContactPhotoCache.getPhoto(mContext, contactAccess, ContentUris.parseId(contactUri), false);
            }

            // Get colors
            mColorCallText = mResources.getColorStateList(R.color.contactEventItem_call_text);
            mColorCallTextMissed = mResources.getColorStateList(R.color.contactEventItem_call_text_missed);
            mColorCallDate = mResources.getColorStateList(R.color.contactEventItem_call_date);
            mColorSmsText = mResources.getColorStateList(R.color.contactEventItem_sms_text);
            mColorSmsDate = mResources.getColorStateList(R.color.contactEventItem_sms_date);
            mColorSnText = mResources.getColorStateList(R.color.contactEventItem_sn_text);
            mColorSnDate = mResources.getColorStateList(R.color.contactEventItem_sn_date);

            // Get other resources
            mTextDuration = mResources.getString(R.string.time_for);

            // Padding
            mPadding = LayoutTools.dipToPx(context, 6);
        }

        /** {@inheritDoc} */
        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            // Holder pattern: child views are looked up once per inflated row, and bindView reuses
            // them through the view's tag.
            final View result = super.newView(context, cursor, parent);

            final Holder holder = new Holder();
            holder.photoRight = (ImageView) result.findViewById(R.id.photoRight);
            holder.photoLeft = (ImageView) result.findViewById(R.id.photoLeft);
            holder.container = result.findViewById(R.id.container);
            // The icon, text, date and picture views are looked up inside the container, which
            // bindView styles with a background.
            holder.socialNetworkIcon = (ImageView) holder.container.findViewById(R.id.socialNetworkIcon);
            holder.text = (TextView) holder.container.findViewById(R.id.text);
            holder.date = (TextView) holder.container.findViewById(R.id.date);
            holder.picture = (ImageView) holder.container.findViewById(R.id.picture);

            result.setTag(holder);
            return result;
        }

        /** {@inheritDoc} */
        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            // bindView also runs on recycled rows, so each bind method resets the icon, the
            // picture and the photo visibility rather than relying on the layout defaults.
            final Holder holder = (Holder) view.getTag();
            // Only call and SMS rows go through the read handling below; status rows never do.
            boolean manageEvent = false;

            // Get the type
            final int type = cursor.getInt(INDEX_TYPE);

            // Depending on the type
            switch (type) {
            case 9:
                // Social Network
                bindViewSn(cursor, holder);
                break;
            case 100:
                // Call
                bindViewCall(cursor, holder);
                manageEvent = true;
                break;
            case 101:
                // SMS
                bindViewSms(cursor, holder);
                manageEvent = true;
                break;
            default:
                break;
            }

            if (manageEvent) {
                // read
                final int read = cursor.getInt(INDEX_READ);
                // Rows whose _read is 1 are passed to TEvent.setAsRead with their _id, _exid and
                // type.
                if (read == 1) {
                    TEvent.setAsRead(mContext, cursor.getLong(INDEX_ID), cursor.getLong(INDEX_EX_ID), type, true);
                }
            }
        }

        /**
         * bindViewCall.
         * @param cursor cursor
         * @param holder holder
         */
        private void bindViewCall(final Cursor cursor, final Holder holder) {
            // The status picks the row style: 1 and 3 show the contact photo with the call_in or
            // call_missed background, and 4 shows the user's own avatar with call_out; any other
            // status leaves the text and photo from the previous use of the row.
            final int status = cursor.getInt(INDEX_STATUS);
            // For call rows, _lparam holds the duration that getDate appends to the date.
            final long duration = cursor.getLong(INDEX_LPARAM);
            final long date = cursor.getLong(INDEX_BEGIN);

            // Date
            holder.date.setText(getDate(date, duration));
            holder.date.setTextColor(mColorCallDate);

            // Social Network icon - invisible
            holder.socialNetworkIcon.setVisibility(View.GONE);

            // No attached picture
            holder.picture.setPadding(0, 0, 0, 0);
            // The picture is cleared because a recycled row may last have shown a status picture.
            holder.picture.setImageBitmap(null);

            // Alignment
            switch (status) {
            case 1:
                holder.text.setText(R.string.contact_one_call);
                holder.text.setTextColor(mColorCallText);

                // Fixed alignment
                if (holder.photoLeft != null) {
                    // photoLeft is null when the row layout has no left photo; then only the right
                    // photo is set and the container background is left as it is.
                    holder.photoLeft.setVisibility(View.VISIBLE);
                    holder.photoRight.setVisibility(View.GONE);
                    holder.photoLeft.setImageBitmap(mContactPhoto);
                    holder.container.setBackgroundDrawable(mResources.getDrawable(R.drawable.activity_call_in));
                } else {
                    holder.photoRight.setVisibility(View.VISIBLE);
                    holder.photoRight.setImageBitmap(mContactPhoto);
                }
                break;
            case 3:
                holder.text.setText(R.string.contact_one_missed_call);
                holder.text.setTextColor(mColorCallTextMissed);

                // Fixed alignment
                if (holder.photoLeft != null) {
                    holder.photoLeft.setVisibility(View.VISIBLE);
                    holder.photoRight.setVisibility(View.GONE);
                    holder.photoLeft.setImageBitmap(mContactPhoto);
                    holder.container.setBackgroundDrawable(mResources.getDrawable(R.drawable.activity_call_missed));
                } else {
                    holder.photoRight.setVisibility(View.VISIBLE);
                    holder.photoRight.setImageBitmap(mContactPhoto);
                }
                break;
            case 4:
                holder.text.setText(R.string.contact_one_call);
                holder.text.setTextColor(mColorCallText);

                // Fixed alignment
                if (holder.photoLeft != null) {
                    holder.photoLeft.setVisibility(View.GONE);
                    holder.photoRight.setVisibility(View.VISIBLE);
                    // Outgoing calls show the user's own avatar on the right instead of the
                    // contact photo.
                    holder.photoRight.setImageResource(R.drawable.avatars32x32_me);
                    holder.container.setBackgroundDrawable(mResources.getDrawable(R.drawable.activity_call_out));
                } else {
                    holder.photoRight.setVisibility(View.VISIBLE);
                    holder.photoRight.setImageResource(R.drawable.avatars32x32_me);
                }
                break;
            default:
                break;
            }
        }

        /**
         * bindViewSms.
         * @param cursor cursor
         * @param holder holder
         */
        private void bindViewSms(final Cursor cursor, final Holder holder) {
            final int status = cursor.getInt(INDEX_STATUS);
            final long date = cursor.getLong(INDEX_BEGIN);
            
            // The text is copied into the holder's reusable buffer instead of allocating a String;
            // the buffer's array is replaced if the text is longer than it.
            cursor.copyStringToBuffer(INDEX_DATA, holder.textBuffer);
            holder.date.setText(StringUtils.capitalize(DateTools.formatTodayYesterdayDateTime(mContext, date)));
            holder.date.setTextColor(mColorSmsDate);
            
            // Only sizeCopied characters are shown, because the array may still hold leftover
            // characters from a longer earlier text.
            holder.text.setText(holder.textBuffer.data, 0, holder.textBuffer.sizeCopied);
            holder.text.setTextColor(mColorSmsText);

            // Social Network icon - invisible
            holder.socialNetworkIcon.setVisibility(View.GONE);

            // No attached picture
            holder.picture.setPadding(0, 0, 0, 0);
            holder.picture.setImageBitmap(null);

            // Alignment
            switch (status) {
            // Status 1 shows the contact photo on the left with the text_in background, status 2
            // shows the user's avatar on the right with text_out.
            case 1:
                // Fixed alignment
                if (holder.photoLeft != null) {
                    holder.photoLeft.setVisibility(View.VISIBLE);
                    holder.photoRight.setVisibility(View.GONE);
                    holder.photoLeft.setImageBitmap(mContactPhoto);
                    holder.container.setBackgroundDrawable(mResources.getDrawable(R.drawable.activity_text_in));
                } else {
                    holder.photoRight.setVisibility(View.VISIBLE);
                    holder.photoRight.setImageBitmap(mContactPhoto);
                }

                break;
            case 2:
                // Fixed alignment
                if (holder.photoLeft != null) {
                    holder.photoLeft.setVisibility(View.GONE);
                    holder.photoRight.setVisibility(View.VISIBLE);
                    holder.photoRight.setImageResource(R.drawable.avatars32x32_me);
                    holder.container.setBackgroundDrawable(mResources.getDrawable(R.drawable.activity_text_out));
                } else {
                    holder.photoRight.setVisibility(View.VISIBLE);
                    holder.photoRight.setImageResource(R.drawable.avatars32x32_me);
                }
                break;
            default:
                break;
            }
        }

        /**
         * bindViewSn.
         * @param cursor cursor
         * @param holder holder
         */
        private void bindViewSn(final Cursor cursor, final Holder holder) {
            final int service = cursor.getInt(INDEX_SERVICE);
            
            cursor.copyStringToBuffer(INDEX_DATA, holder.textBuffer);
            final long date = cursor.getLong(INDEX_BEGIN);
            // For status rows, _lparam is a flag: 1 means a picture is attached, any other value
            // means none.
            final boolean hasPicture = cursor.getInt(INDEX_LPARAM) == 1;
            holder.text.setText(holder.textBuffer.data, 0, holder.textBuffer.sizeCopied);
            holder.text.setTextColor(mColorSnText);
            holder.socialNetworkIcon.setVisibility(View.VISIBLE);
            // The small icon comes from the SocialNetworkType that matches the row's _service id.
            holder.socialNetworkIcon.setImageResource(SocialNetworkType.fromId(service).getResource().mDrawableResourceIdSmall);
            holder.date.setText(StringUtils.capitalize(DateTools.formatTodayYesterdayDateTime(mContext, date)));
            holder.date.setTextColor(mColorSnDate);

            // Picture attached
            if (hasPicture) {
                // The picture bytes are fetched by the status's _exid during binding; a null
                // result is handled like a status without a picture.
                final byte [] picture = mSocialNetworkAccess.getStatusPicture(cursor.getLong(INDEX_EX_ID));
                if (picture != null) {
                    // The padding is set together with the bitmap so that rows without a picture
                    // collapse to no padding.
                    holder.picture.setPadding(0, mPadding, 0, mPadding);
                    holder.picture.setImageBitmap(ImageTools.retryDecodeByteArray(picture, 0, picture.length));
                } else {
                    holder.picture.setPadding(0, 0, 0, 0);
                    holder.picture.setImageBitmap(null);
                }
            } else {
                holder.picture.setPadding(0, 0, 0, 0);
                holder.picture.setImageBitmap(null);
            }

            // Status rows always use the contact photo, on the left when the layout has one.
            if (holder.photoLeft != null) {
                // Fixed alignment
                holder.photoLeft.setVisibility(View.VISIBLE);
                holder.photoRight.setVisibility(View.GONE);
                holder.photoLeft.setImageBitmap(mContactPhoto);
                holder.container.setBackgroundDrawable(mResources.getDrawable(R.drawable.activity_sn));
            } else {
                holder.photoRight.setVisibility(View.VISIBLE);
                holder.photoRight.setImageBitmap(mContactPhoto);
            }

        }

        /**
         * getDate.
         * @param a_Date date
         * @param a_Duration duration
         * @return the formatted date, followed by the duration if any
         */
        private String getDate(final long a_Date, final long a_Duration) {
            // Example: with a duration of 0, only the capitalized date is returned; with a
            // positive duration, the result is the date, then the time_for text, then
            // DateTools.getDuration of that value.
            String result;
            result = StringUtils.capitalize(DateTools.formatTodayYesterdayDateTime(mContext, a_Date));
            if (a_Duration > 0) {
                result += mTextDuration + DateTools.getDuration(mContext, a_Duration);
            }

            return result;
        }

        /**
         * Holder class, to keep widgets from being lookup of screen.
         */
        private static class Holder {
            /** Container. */
            public View container;

            /** social network icon. */
            public ImageView socialNetworkIcon;

            /** text. */
            public TextView text;

            /** text buffer. */
            public CharArrayBuffer textBuffer = new CharArrayBuffer(100);

            /** date. */
            public TextView date;

            /** photo left. */
            public ImageView photoLeft;

            /** photo right. */
            public ImageView photoRight;
            /** picture. */
            public ImageView picture;

        }
    }
}
