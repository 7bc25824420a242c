/*
 * Shows a history of calls, SMS, social network statuses, birthdays, invitations, "contact me"
 * events and IM messages, split into dated sections with header rows. doQueries runs one grouped
 * query per date range, writes the range's index into a literal column, and merges the results
 * into one cursor. QueryAsyncTask builds that cursor and the adapter on the first resume.
 * RequeryAsyncTask swaps in a new cursor on later resumes, on event changes and when the IM
 * connection comes back. EventItemAdapter draws each row, using the range index to decide where a
 * header goes. Click handlers, context menus and dialogs all reposition the shared mCursor, or
 * read the mSelected* fields, to find the row they act on.
 */
package com.dalvato.phonebook.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MergeCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook.contact.ui.ContactCardActivity;
import com.dalvato.phonebook.contact.ui.ContactConversationActivity;
import com.dalvato.phonebook.contact.ui.ContactEventListActivity;
import com.dalvato.phonebook.contact.ui.ContactListActivity;
import com.dalvato.phonebook.contact.ui.ContactPhotoAndNameHelper;
import com.dalvato.phonebook.contact.ui.EditContactActivityEx;
import com.dalvato.phonebook.im.ui.IMConnectionStatus;
import com.dalvato.phonebook.socialnetwork.ui.StatusCommentListActivity;
import com.dalvato.phonebook.tools.ContactPhotoCache;
import com.dalvato.phonebook2.R;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.IEventContext;
import com.dalvato.service.event.TEvent;
import com.dalvato.service.event.UIEventContextProvider;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.rcs.UIRcsEvent;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.tools.ContactCallTools;
import com.dalvato.tools.DelayedContentObserver;
import org.apache.commons.lang3.StringUtils;
import com.dalvato.tools_ex.LayoutTools;
import com.dalvato.tools_ex.NotificationTools;
import com.dalvato.widget.BActivityLauncher;

import java.util.ArrayList;

/**
 * Implements the IM connection listener so that setConnectionStatus can requery the list once
 * invitation buttons, drawn while the connection was down, can be enabled.
 */
public class EventListActivity extends ListActivity implements IMConnectionStatus.SetConnectionStatusListener {

    /**
     * Prefix joined to every log message; the log tag itself is always "PHONEBOOK".
     */
    private static final String TAG = EventListActivity.class.getSimpleName() + " - ";

    // Dialog
    private static final int DIALOG_DELETE_CONTACT = 0;
    /**
     * Ids handled by onCreateDialog itself; any other id given to showDialog goes to
     * ContactCallTools.onCreateDialog.
     */
    private static final int DIALOG_DELETE_EVENT = 1;
    private static final int DIALOG_CLEAR_ALL_LOGS = 2;

    // Activity request codes
    private static final int REQUEST_ACTIVITYLAUNCHER = 1000;

    // Query indexes
    private static final int INDEX_ID = 0;
    /**
     * Each index is the previous one plus one, so these must follow the order of PROJECTION
     * exactly; inserting a column there means shifting every index after it.
     */
    private static final int INDEX_TYPE = INDEX_ID + 1;
    private static final int INDEX_STATUS = INDEX_TYPE + 1;
    private static final int INDEX_BEGIN = INDEX_STATUS + 1;
    private static final int INDEX_DATA = INDEX_BEGIN + 1;
    private static final int INDEX_LPARAM = INDEX_DATA + 1;
    private static final int INDEX_EX_ID = INDEX_LPARAM + 1;
    private static final int INDEX_SERVICE = INDEX_EX_ID + 1;
    private static final int INDEX_CONTACT_ID = INDEX_SERVICE + 1;
    private static final int INDEX_MSISDN = INDEX_CONTACT_ID + 1;
    private static final int INDEX_READ = INDEX_MSISDN + 1;
    /**
     * Column 11 of PROJECTION, count(*), holds how many events were folded into the row; the call,
     * SMS and IM binders show it when it is above 1.
     */
    private static final int INDEX_COUNT = INDEX_READ + 1;
    /**
     * Index of the literal column that addCursor overwrites with the date range number; it selects
     * the entry of mSeparators used as the row's header.
     */
    private static final int INDEX_SEPARATOR = INDEX_COUNT + 1;
    private static final int INDEX_DISPLAY_NAME = INDEX_SEPARATOR + 1;
    /**
     * sum(_read) counts the grouped events with _read set to 1, which the adapter shows as the
     * unread badge; for example three grouped SMS, two of them with _read 1, show "2".
     */
    private static final int INDEX_COUNT_READ = INDEX_DISPLAY_NAME + 1;

    /**
     * Template projection for the grouped event query, mixing plain columns with the aggregates
     * count(*) and sum(_read); addCursor clones it per date range instead of changing this shared
     * array.
     */
    private static final String[] PROJECTION = new String[] { "_id", // 0
            "_type", // 1
            "_status", // 2
            "_begin", // 3
            "_data", // 4
            "_lparam", // 5
            "_exid", // 6
            "_service", // 7
            "_contactid", // 8
            "_msisdn", // 9
            "_read", // 10
            "count(*)", // 11
            "0", // 12, separator index
            "_display_name", // 13, display name
            "sum(_read)" // 14, count unread
    };

    /** If true, the list must be requeried once the IM connection is up. */
    private boolean mbNeededRequery = false;
    /**
     * Created in onCreate with REQUEST_ACTIVITYLAUNCHER; onActivityResult forwards every result to
     * it, and invitation actions start their activities through it.
     */
    private BActivityLauncher mActivityLauncher;
    private EventItemAdapter mEventItemAdapter = null;
    /**
     * The cursor bound to the adapter; click and context menu handlers move its position, so it
     * must always be the same cursor the list shows.
     */
    private Cursor mCursor;
    /**
     * Kept so onPause can cancel it; RequeryAsyncTask instances are not stored and instead check
     * mPaused when they finish.
     */
    private QueryAsyncTask mQueryAsyncTask = null;
    private RefreshAsyncTask mRefreshAsyncTask = null;
    private ContactCallTools mContactCallTools;
    private ContactPhotoAndNameHelper mContactPhotoAndNameHelper;
    private ContactAccess mContactAccess;
    /**
     * Title passed to ContactCallTools when it builds dialogs for ids this class does not handle;
     * set from the row's number or the contact name in onContextItemSelected.
     */
    private CharSequence mCallDialogTitle;
    /**
     * Set in onPause and cleared at the end of onResume; background tasks and the content observer
     * check it before touching the UI or requerying.
     */
    private boolean mPaused;
    /**
     * True until QueryAsyncTask has installed the adapter; while it stays true, onResume runs the
     * full first query again instead of a requery.
     */
    private boolean mFirstTime;
    /**
     * Selection saved from the context menu so that dialog callbacks, which run later, know which
     * contact, number and event type to delete; -1 means the row has no contact.
     */
    private long mSelectedContactId;
    private String mSelectedMsisdn;
    /**
     * Kept across calls so onContextItemSelected can still find the row when the menu item carries
     * no AdapterContextMenuInfo.
     */
    private int mSelectedPosition;
    private int mSelectedType;
    /**
     * Option picked in the clear-all-logs dialog, starting at 0 to match the dialog's preselected
     * item; clearAllLogs maps 0, 1 and 2 to its three delete queries.
     */
    private int mClearAllLogsMode;
    /**
     * Header texts indexed by the separator column, filled by initSeparators with one entry per
     * date range that doQueries queries.
     */
    private String[] mSeparators;
    private IMConnectionStatus mIMConnectionStatus;
    private UIEventContextProvider mUIEventContextProvider;
    private SocialNetworkService mSocialNetworkService;
    private ProgressBar mProgressBar;
    private ImageButton mButtonRefresh;
    /**
     * Registered in onCreate and removed in onDestroy, so it also fires while paused; any of the
     * three refresh result actions ends the refresh state started by RefreshAsyncTask.
     */
    private final BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "onReceive intent=" + intent);
            }

            // Undoes the button-to-spinner swap made in RefreshAsyncTask.onPreExecute and
            // onResume.
            LayoutTools.setVisibility(mButtonRefresh, View.VISIBLE);
            LayoutTools.setVisibility(mProgressBar, View.GONE);
        }
    };

    /**
     * Observes changes to the events.
     */
    private final DelayedContentObserver mContentObserver = new DelayedContentObserver(new Handler(), 2500, new Runnable() {
        // Runs on event changes below Event.CONTENT_URI while the observer is registered between
        // onResume and onPause.
        public void run() {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "Event changed, mPaused=" + mPaused);
            }
            // Skipped while paused, because onResume requeries anyway; forcing the helper to work
            // now makes photos and names load for the new rows without waiting for scrolling.
            if (!mPaused) {
                mContactPhotoAndNameHelper.setForceWorkNow(true);
                requery();
            }
        }
    });

    /**
     * Sets up helpers, the refresh button and receiver, the event context provider and the scroll
     * listener; the event query itself waits for onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_list);
        mContactAccess = ContactAccessFactory.create(this);
        mContactCallTools = new ContactCallTools(this);
        mContactPhotoAndNameHelper = new ContactPhotoAndNameHelper(this);
        // Lets onCreateContextMenu build the per-row menu on a long press.
        getListView().setOnCreateContextMenuListener(this);
        mFirstTime = true;
        if (AppConfig.ENABLE_CHAT) {
            // Without chat enabled this stays null, and invitation buttons are then always
            // disabled.
            mIMConnectionStatus = new IMConnectionStatus(this, this);
        }
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mButtonRefresh = (ImageButton) findViewById(R.id.buttonRefresh);
        mButtonRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // A new task per click because an AsyncTask can run only once; the field keeps the
                // latest one so onPause can cancel it.
                mRefreshAsyncTask = new RefreshAsyncTask();
                mRefreshAsyncTask.execute();
            }
        });

        // Any of these three refresh outcomes restores the refresh button through
        // mRefreshBroadcastReceiver.
        final IntentFilter filter = new IntentFilter(SocialNetworkService.ACTION_REFRESH_ACCOUNTS_ALL);
        filter.addAction(SocialNetworkService.ACTION_REFRESH_ACCOUNTS_PARTIAL);
        filter.addAction(SocialNetworkService.ACTION_REFRESH_ACCOUNTS_NONE);
        registerReceiver(mRefreshBroadcastReceiver, filter);

        // Must run before any row is bound, since bindView indexes into mSeparators.
        initSeparators();
        mUIEventContextProvider = new UIEventContextProvider();
        // The provider is later asked for an IEventContext by service id when an invitation button
        // is tapped.
        mUIEventContextProvider.register(new UIRcsEvent(this));

        mActivityLauncher = new BActivityLauncher(this, REQUEST_ACTIVITYLAUNCHER);
        // The helper gets scroll events so it can pace its photo and name loading.
        getListView().setOnScrollListener(mContactPhotoAndNameHelper);
        mSocialNetworkService = SocialNetworkService.getInstance(EventListActivity.this);
    }

    /**
     * Registers the observers, loads or reloads the list, restores the refresh indicator from the
     * service and clears the missed-call notification; mPaused is cleared only at the end.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onResume mFirstTime=" + mFirstTime);
        }
        // Registered with descendants so that changes to any event URI under CONTENT_URI reach the
        // observer; onPause unregisters it.
        getContentResolver().registerContentObserver(Event.CONTENT_URI, true, mContentObserver);
        if (mIMConnectionStatus != null) {
            mIMConnectionStatus.registerReceiver();
            // Asks for the current connection state; the result is expected back through
            // setConnectionStatus.
            mIMConnectionStatus.isConnected();
        }
        // The first load hides the list behind the please-wait view and builds the adapter; later
        // resumes only swap the adapter's cursor in the background.
        if (mFirstTime) {
            mQueryAsyncTask = new QueryAsyncTask();
            mQueryAsyncTask.execute();
        } else {
            requery();
        }

        // The indicator is rebuilt from the service's state, since a refresh may have started or
        // ended while another screen was shown.
        if (mSocialNetworkService.isRefreshing()) {
            LayoutTools.setVisibility(mButtonRefresh, View.GONE);
            LayoutTools.setVisibility(mProgressBar, View.VISIBLE);
        } else {
            LayoutTools.setVisibility(mButtonRefresh, View.VISIBLE);
            LayoutTools.setVisibility(mProgressBar, View.GONE);
        }
        if ((mEventItemAdapter != null) && (AppConfig.ENABLE_CHAT)) {
            mEventItemAdapter.registerContactMapInfoObserver();
        }

        // Opening the event list counts as seeing missed calls, so both the notification and the
        // missed-call read state are cleared.
        NotificationTools.cancelMissedCallsNotification((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        NotificationTools.setMissedCallsRead(getApplicationContext());
        mPaused = false;
    }

    /**
     * Each call starts a new, untracked task; its onPostExecute decides whether the result is
     * still wanted.
     */
    private void requery() {
        new RequeryAsyncTask().execute();
    }

    /**
     * Sets mPaused first so tasks that finish during teardown see it, then cancels the tracked
     * tasks and removes the observers added in onResume.
     */
    @Override
    protected void onPause() {
        mPaused = true;
        if (mQueryAsyncTask != null) {
            mQueryAsyncTask.cancel(true);
        }
        if (mRefreshAsyncTask != null) {
            mRefreshAsyncTask.cancel(true);
        }
        // After this no event change triggers a requery until onResume registers the observer
        // again.
        getContentResolver().unregisterContentObserver(mContentObserver);

        if (mIMConnectionStatus != null) {
            mIMConnectionStatus.unregisterReceiver();
        }
        if ((mEventItemAdapter != null) && (AppConfig.ENABLE_CHAT)) {
            mEventItemAdapter.unregisterContactMapInfoObserver();
        }

        super.onPause();
    }

    /**
     * Closes the current cursor and releases the receivers and the photo helper that were set up
     * in onCreate.
     */
    @Override
    protected void onDestroy() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onDestroy");
        }

        if (mCursor != null && !mCursor.isClosed()) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "mCursor != null && !mCursor.isClosed() => calling mCursor.close()");
            }
            mCursor.close();
        }

        if ((mEventItemAdapter != null) && (AppConfig.ENABLE_CHAT)) {
            mEventItemAdapter.unregisterContactMapInfoObserver();
        }

        if (mIMConnectionStatus != null) {
            mIMConnectionStatus.unregisterReceiver();
        }
        // Pairs with registerReceiver in onCreate; the refresh receiver is the only one kept
        // registered across pauses.
        unregisterReceiver(mRefreshBroadcastReceiver);
        mContactPhotoAndNameHelper.dispose();
        super.onDestroy();
    }

    /**
     * Fills one label per date range, in the same order as the addCursor calls in doQueries, so a
     * row's separator value picks its header directly.
     */
    private void initSeparators() {
        final Resources res = getResources();

        // 17 entries match the 17 addCursor calls in doQueries, which number their ranges 0 to 16;
        // adding a range needs both an entry here and a query there.
        mSeparators = new String[17];

        mSeparators[0] = getString(R.string.eventList_separator_today);
        mSeparators[1] = getString(R.string.eventList_separator_yesterday);
        mSeparators[2] = res.getString(R.string.eventList_separator_daysAgo, 2);
        mSeparators[3] = res.getString(R.string.eventList_separator_daysAgo, 3);
        mSeparators[4] = res.getString(R.string.eventList_separator_daysAgo, 4);
        mSeparators[5] = res.getString(R.string.eventList_separator_daysAgo, 5);
        mSeparators[6] = res.getString(R.string.eventList_separator_daysAgo, 6);
        mSeparators[7] = getString(R.string.eventList_separator_lastWeek);
        mSeparators[8] = res.getString(R.string.eventList_separator_weeksAgo, 2);
        mSeparators[9] = res.getString(R.string.eventList_separator_weeksAgo, 3);
        mSeparators[10] = res.getString(R.string.eventList_separator_weeksAgo, 4);
        mSeparators[11] = getString(R.string.eventList_separator_lastMonth);
        mSeparators[12] = res.getString(R.string.eventList_separator_monthsAgo, 2);
        mSeparators[13] = res.getString(R.string.eventList_separator_monthsAgo, 3);
        mSeparators[14] = res.getString(R.string.eventList_separator_monthsAgo, 4);
        mSeparators[15] = res.getString(R.string.eventList_separator_monthsAgo, 5);
        mSeparators[16] = res.getString(R.string.eventList_separator_monthsAgo, 6);
    }

    /**
     * Runs on a worker thread from the query tasks. It issues one grouped query per date range,
     * newest range first, so the merged cursor lists rows from today back to seven months ago,
     * each tagged with its range index. Ranges with no events give empty cursors and add no rows.
     */
    private Cursor doQueries() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "doQueries");
        }

        // Sized above the 17 cursors added below, so the list never has to grow.
        final ArrayList<Cursor> listCursor = new ArrayList<Cursor>(20);
        int separatorIndex = 0;

        // Today
        addCursor(listCursor, null, null, separatorIndex++);

        // From today to yesterday
        addCursor(listCursor, "-1 day", null, separatorIndex++);
        // From yesterday to 2 days ago
        addCursor(listCursor, "-2 day", "-1 day", separatorIndex++);
        // From 2 days ago to 3 days ago
        addCursor(listCursor, "-3 day", "-2 day", separatorIndex++);
        // From 3 days ago to 4 days ago
        addCursor(listCursor, "-4 day", "-3 day", separatorIndex++);
        // From 4 days ago to 5 days ago
        addCursor(listCursor, "-5 day", "-4 day", separatorIndex++);
        // From 5 days ago to 6 days ago
        addCursor(listCursor, "-6 day", "-5 day", separatorIndex++);
        // From last week to 2 weeks ago
        addCursor(listCursor, "-14 day", "-6 day", separatorIndex++);
        // From 2 weeks ago to 3 weeks ago
        addCursor(listCursor, "-21 day", "-14 day", separatorIndex++);
        // From 3 weeks ago to 4 weeks ago
        addCursor(listCursor, "-28 day", "-21 day", separatorIndex++);
        // From 4 weeks ago to 34 days ago
        addCursor(listCursor, "-34 day", "-28 day", separatorIndex++);
        // From last month to 2 months ago
        addCursor(listCursor, "-2 month", "-34 day", separatorIndex++);
        // From 2 months ago to 3 months ago
        addCursor(listCursor, "-3 month", "-2 month", separatorIndex++);
        // From 3 months ago to 4 months ago
        addCursor(listCursor, "-4 month", "-3 month", separatorIndex++);
        // From 4 months ago to 5 months ago
        addCursor(listCursor, "-5 month", "-4 month", separatorIndex++);
        // From 5 months ago to 6 months ago
        addCursor(listCursor, "-6 month", "-5 month", separatorIndex++);
        // From 6 months ago to 7 months ago
        addCursor(listCursor, "-7 month", "-6 month", separatorIndex++);

        Cursor res;
        if (listCursor.size() == 0) {
            res = getContentResolver().query(Event.CONTENT_GROUP_BY_TYPE_URI, PROJECTION, null, null, null);
        } else {
            // MergeCursor concatenates the per-range cursors in list order; its own getCount adds
            // up every sub-cursor on each call.
            final MergeCursor mc = new MergeCursor(listCursor.toArray(new Cursor[listCursor.size()]));
            // Hack to avoid getCount recompute
            final CursorWrapper wrapper = new CursorWrapper(mc) {
                int mCount = -1;

                @Override
                public int getCount() {
                    // -1 marks "not yet counted"; the first call stores the sum so later calls
                    // from the list and the options menu return the cached value.
                    if (mCount == -1) {
                        mCount = super.getCount();
                    }
                    return mCount;
                }
            };
            // Forces the count here on the worker thread, so the list's first getCount on the UI
            // thread does not run the sub-queries.
            wrapper.getCount();
            res = wrapper;
        }

        return res;
    }

    private void addCursor(final ArrayList<Cursor> cursors, final String begin, final String end, final int separatorIndex) {
        // The separator column of a copy of PROJECTION holds this bucket's index, so every row of
        // this sub-query carries it as a literal column. For example, the third call sends "2" in
        // place of "0", and rows from two days ago read back 2 at INDEX_SEPARATOR.
        final String[] projection = PROJECTION.clone();
        projection[INDEX_SEPARATOR] = String.valueOf(separatorIndex);
        // Rows within a range come newest first by _begin; the content URI is expected to group
        // them, while count(*) and sum(_read) give the per-group totals.
        final Cursor cursor = getContentResolver().query(Event.CONTENT_GROUP_BY_TYPE_URI, projection,
                formatWhere(begin, end), null, "_begin desc");

        cursors.add(cursor);
    }

    /**
     * Builds the SQL selection for one date range. _begin is divided by 1000 to turn milliseconds
     * into Unix seconds, and both bounds are local start-of-day times. For begin "-2 day" and end
     * "-1 day" the result ends with between datetime('now', 'localtime', '-2 day', 'start of day')
     * and datetime('now', 'localtime', '-1 day', 'start of day'). doQueries never passes a null
     * begin with a non-null end.
     */
    private static String formatWhere(final String begin, final String end) {
        final StringBuilder res = new StringBuilder("_type");
        res.append(" in (").append(100);
        res.append(", ").append(101);
        res.append(", ").append(9);
        // Only the call with no bounds, the today range, adds type 10 to the type list.
        if (begin == null && end == null) { // Birthdays are only listed for today
            res.append(", ");
            res.append(10);
        }
        res.append(", ").append(8);
        res.append(", ").append(11);
        res.append(", ").append(103);
        // SQLite's datetime with 'unixepoch' and 'localtime' converts the stored timestamp so it
        // can be compared against local day boundaries.
        res.append(") and datetime(");
        res.append("_begin").append("/1000, 'unixepoch', 'localtime') between ");
        if (begin == null) {
            if (end == null) {
                // From the start of today to tomorrow
                res.append("datetime('now', 'localtime', 'start of day') and ")
                        .append("datetime('now', 'localtime', '+1 day', 'start of day')");
            } else {
                // From the start of today to DATE
                res.append("datetime('now', 'localtime', 'start of day') and ");
                res.append("datetime('now', 'localtime', '").append(end).append("', 'start of day')");
            }
        } else {
            // A begin offset such as "-1 day" with a null end gives the span from the start of
            // yesterday to the start of today.
            res.append("datetime('now', 'localtime', '").append(begin).append("', 'start of day')");
            if (end == null) {
                // From DATE to the start of today
                res.append(" and datetime('now', 'localtime', 'start of day')");
            } else {
                res.append(" and datetime('now', 'localtime', '").append(end).append("', 'start of day')");
            }
        }
        return res.toString();
    }

    /**
     * Builds the three dialogs owned by this class. showDialog caches them, so anything read at
     * creation time, such as mSelectedType for the delete message, stays fixed unless the dialog
     * is removed first.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final Dialog dialog;

        switch (id) {
            case DIALOG_DELETE_CONTACT:
                builder.setMessage(R.string.action_contact_delete);
                builder.setPositiveButton(R.string.question_response_yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int arg1) {
                        // Deletes by the contact id saved in onContextItemSelected, then purges
                        // social network data for deleted contacts and drops the helper's cached
                        // photo and name for that contact.
                        mContactAccess.delete(ContactAccessFactory.create(getBaseContext(), mSelectedContactId));
                        SocialNetworkAccess.create(EventListActivity.this).purgeDeletedContacts();
                        mContactPhotoAndNameHelper.removeCache(mSelectedContactId);
                        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                        // Tells other components that a phonebook contact changed.
                        sendBroadcast(new Intent("com.dalvato.sync.client.phonebook.contactmodified"));
                    }
                });
                builder.setNegativeButton(R.string.question_response_no, null);
                dialog = builder.create();
                break;

            case DIALOG_DELETE_EVENT:
                builder.setTitle(R.string.menu_removeFromList);
                // Stays empty for types other than call and SMS, so the confirmation text then has
                // a blank type name.
                String typeStr = "";
                switch (mSelectedType) {
                    case 100: // call
                        typeStr = getString(R.string.eventType_call);
                        break;
                    case 101: // SMS
                        typeStr = getString(R.string.eventType_sms);
                        break;
                }
                builder.setMessage(getString(R.string.eventList_confirmation_removeFromList, typeStr));
                builder.setPositiveButton(R.string.question_response_yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int arg1) {
                        // Deletes every event of this type for the selected contact, not just the
                        // clicked row; without a contact (-1), those of the selected number.
                        if (mSelectedContactId == -1L) {
                            getContentResolver().delete(Event.CONTENT_URI, "_type=? and _msisdn=?",
                                    new String[] { String.valueOf(mSelectedType), mSelectedMsisdn });
                        } else {
                            getContentResolver().delete(Event.CONTENT_URI, "_type=? and _contactid=?",
                                    new String[] { String.valueOf(mSelectedType), String.valueOf(mSelectedContactId) });
                        }
                        // Drops the cached dialog so the next removal builds it again with the
                        // then-selected type.
                        EventListActivity.this.removeDialog(DIALOG_DELETE_EVENT);
                    }
                });
                builder.setNegativeButton(R.string.question_response_no, null);
                dialog = builder.create();
                break;
            case DIALOG_CLEAR_ALL_LOGS:
                builder.setTitle(R.string.menu_clearAllLogs);
                // Item 0 starts checked, matching the initial mClearAllLogsMode; the chosen item
                // is stored immediately and applied only on OK.
                builder.setSingleChoiceItems(R.array.event_clearAllLogs_items, 0, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        mClearAllLogsMode = whichButton;
                    }
                });
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        // Runs the delete for whichever item was last checked; cancelling leaves
                        // mClearAllLogsMode set but deletes nothing.
                        clearAllLogs();
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, null);
                dialog = builder.create();
                break;
            default:
                // Any other id is a dialog owned by ContactCallTools, titled with mCallDialogTitle
                // from the last context menu.
                dialog = mContactCallTools.onCreateDialog(id, mCallDialogTitle);
        }

        return dialog;
    }

    /**
     * Runs the delete on the calling thread; the content observer then triggers a requery that
     * removes the rows from the list.
     */
    private void clearAllLogs() {
        switch (mClearAllLogsMode) {
            case 0:
                // Mode 0 deletes all type 101 (SMS) events and mode 1 all type 100 (call) events.
                getContentResolver().delete(Event.CONTENT_URI, "_type = ?", new String[] { String.valueOf(101) });
                break;
            case 1:
                getContentResolver()
                        .delete(Event.CONTENT_URI, "_type = ?", new String[] { String.valueOf(100) });
                break;
            case 2:
                // Mode 2 deletes every event except type 9 (social network status).
                getContentResolver().delete(Event.CONTENT_URI, "_type <> ?",
                        new String[] { String.valueOf(9) });
                break;
        }
    }

    /**
     * Opens the screen that fits the tapped row's event type, then marks the row's event as read.
     * Invitation rows hide their right zone in bindViewInvitation, which is one way the first
     * branch is taken.
     */
    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // In case of the right zone is not visible and if we are on a message event,
        // we go directly on the contact form or the events list for this contact
        final boolean bRightZoneGone = v.findViewById(R.id.rightZone).getVisibility() == View.GONE;
        // When the right zone of the tapped row is hidden and it has a message icon, a tap on the
        // row acts like a tap on the right zone.
        if (bRightZoneGone && v.findViewById(R.id.message_icon) != null) {
            manageRightZoneClickEvent(position);
        } else {

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "onListItemClick");
            }
            // The list is backed by mCursor, so the list position is also the cursor position.
            mCursor.moveToPosition(position);
            final int type = mCursor.getInt(INDEX_TYPE);
            final long exId = mCursor.getLong(INDEX_EX_ID);
            switch (type) {
                case 100: // call
                case 10: // birthday
                    long contactId = mCursor.getLong(INDEX_CONTACT_ID);
                    final Intent intent;
                    // A contact id of -1 means no contact is linked, so the per-number event list
                    // is opened instead of a contact card.
                    if (contactId == -1L) {
                        intent = new Intent(this, ContactEventListActivity.class);
                        intent.putExtra("EXTRA_PHONE_NUMBER", mCursor.getString(INDEX_MSISDN));
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, ContactAccessFactory.create(this, contactId).getContactBasedUri(),
                                this, ContactCardActivity.class);
                        intent.putExtra("toolbarItemId", 0);

                    }
                    startActivity(intent);
                    break;

                case 101: // SMS
                    // Opens an SMS compose screen addressed to the row's number through an sms:
                    // URI.
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms", mCursor.getString(INDEX_MSISDN),
                            null)));
                    break;

                case 8: // invitation
                    // Nothing to do
                    break;
                case 11: // contact me
                    contactId = mCursor.getLong(INDEX_CONTACT_ID);
                    final Intent contacMeIntent = new Intent(Intent.ACTION_VIEW, ContactAccessFactory.create(
                            EventListActivity.this, contactId).getContactBasedUri(), EventListActivity.this,
                            ContactCardActivity.class);
                    startActivity(contacMeIntent);
                    break;
                case 9: // social network status
                    final Uri statusUri = ContentUris.withAppendedId(SocialNetworkContentProvider.StatusColumns.CONTENT_URI,
                            exId);
                    final int service = mCursor.getInt(INDEX_SERVICE);
                    // RCS statuses have no comment thread here, so they open the contact card
                    // instead.
                    if (service == SocialNetworkType.RCS.getId()) {
                        // If this is a RCS status, open the contact in the phonebook
                        contactId = mCursor.getLong(INDEX_CONTACT_ID);
                        final Intent cintent = new Intent(Intent.ACTION_VIEW, ContactAccessFactory.create(this, contactId)
                                .getContactBasedUri(), this, ContactCardActivity.class);
                        startActivity(cintent);
                    } else {
                        // Otherwise, open social network comments
                        startActivity(new Intent(this, StatusCommentListActivity.class).setData(statusUri));
                    }
                    break;

                case 103: // IM
                    // The conversation screen gets the contact URI as data and the row's _msisdn
                    // value as the EXTRA_URI extra.
                    final long contactId2 = mCursor.getLong(INDEX_CONTACT_ID);
                    final Intent contactConversationIntent = new Intent(this, ContactConversationActivity.class);
                    contactConversationIntent.setData(ContactAccessFactory.create(this, contactId2).getContactBasedUri());
                    contactConversationIntent.putExtra("EXTRA_URI", mCursor.getString(INDEX_MSISDN));
                    startActivity(contactConversationIntent);
                    break;
            }

            // Runs for every type handled here, including invitations, after the new activity has
            // been started.
            TEvent.setAsRead(this, mCursor.getLong(INDEX_ID), exId, type, true);
        }
    }

    /**
     * Builds the long-press menu by looking up the row's contact: header title, call and SMS
     * items, email, star, edit, delete, add and the remove-from-list items. Visibility depends on
     * whether the contact exists, what fields it has and the event type.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // The adapter item at the position is its cursor moved to that row, so the column reads
        // below come from the pressed row.
        final Cursor callLogCursor = (Cursor) getListAdapter().getItem(info.position);

        getMenuInflater().inflate(R.menu.event_list_item, menu);

        String contactName = null;
        String number = callLogCursor.getString(INDEX_MSISDN);
        boolean hasEmail = false;
        boolean contactExists = false;

        final int type = callLogCursor.getInt(INDEX_TYPE);
        final ContactHandle oContactHandle;

        final long contactId = callLogCursor.getLong(INDEX_CONTACT_ID);
        oContactHandle = ContactAccessFactory.create(this, contactId);
        // A row with contact id -1, or one whose contact was deleted, gets the number-only form of
        // the menu.
        contactExists = mContactAccess.isContactExist(oContactHandle);

        if (contactExists) {
            // email (1) and name (128) fields
            final int kinds = 129;

            final ContactAccess.ContactFieldsIterator contactFieldsIterator = mContactAccess.getAllFields(oContactHandle,
                    kinds, null);
            while (contactFieldsIterator.hasNext()) {
                final ContactAccess.ContactField field = contactFieldsIterator.next();
                switch (field.Kind) {
                    case ContactAccess.KIND_EMAIL:
                        hasEmail = true;
                        break;
                    case ContactAccess.KIND_NAME:
                        contactName = field.Data1;
                        break;
                }
            }
            contactFieldsIterator.close();
        }

        if (contactName == null) {
            if ("-2".equals(number) || "-1".equals(number)) {
                // Secret number
                menu.setHeaderTitle(R.string.unknown_name);
            } else {
                menu.setHeaderTitle(number);
            }
        } else {
            menu.setHeaderTitle(contactName);
        }

        // After the title is set, hidden numbers are treated as absent, so they get neither a call
        // nor an SMS item.
        if ("-2".equals(number)
                || "-1".equals(number)) {
            number = null;
        }

        final MenuItem itemCallNumber = menu.findItem(R.id.menu_callNumber);
        // Three cases: no contact with a known number calls that number; no contact with a hidden
        // number hides call and SMS; an existing contact uses its main phone, or hides both items
        // if it has none.
        if (!contactExists && number != null) {
            itemCallNumber.setVisible(true);
            itemCallNumber.setIntent(ContactCallTools.getIntentCallNumber(number));
            menu.findItem(R.id.menu_sendSMS).setVisible(true);
        } else if (!contactExists) {
            itemCallNumber.setVisible(false);
            menu.findItem(R.id.menu_sendSMS).setVisible(false);
        } else {
            final ContactAccess.ContactField mainPhone = mContactAccess.getMainPhone(oContactHandle);
            if (mainPhone != null) {
                menu.findItem(R.id.menu_sendSMS).setVisible(true);

                final String phoneNumber = mainPhone.Data1;
                final String label = mContactAccess.getDisplayLabel(ContactAccess.KIND_PHONE, mainPhone.Type, mainPhone.Label);

                itemCallNumber.setVisible(true);
                // Titles the item with the menu_callNumber string followed by a space and the
                // phone's display label, and dials the main phone rather than the row's number.
                itemCallNumber.setTitle(getString(R.string.menu_callNumber) + " " + label);
                itemCallNumber.setIntent(ContactCallTools.getIntentCallNumber(phoneNumber));
            } else {
                itemCallNumber.setVisible(false);
                menu.findItem(R.id.menu_sendSMS).setVisible(false);
            }
        }
        menu.findItem(R.id.menu_sendEmail).setVisible(hasEmail);

        // Exactly one of add star and remove star shows for an existing contact; neither shows
        // when there is no contact.
        menu.findItem(R.id.menu_addStar).setVisible(contactExists && !mContactAccess.isStarred(oContactHandle));
        menu.findItem(R.id.menu_removeStar).setVisible(contactExists && mContactAccess.isStarred(oContactHandle));

        menu.findItem(R.id.menu_editContact).setVisible(contactExists);
        menu.findItem(R.id.menu_deleteContact).setVisible(contactExists);
        menu.findItem(R.id.menu_viewContact).setVisible(contactExists);
        menu.findItem(R.id.menu_addToContact).setVisible(!contactExists);

        // Statuses and birthdays cannot be removed from the list; the other types can.
        menu.findItem(R.id.menu_removeFromList).setVisible(
                type != 9 && type != 10);

        String typeStr = "";
        switch (type) {
            case 100: // call
                typeStr = getString(R.string.eventType_call);
                break;
            case 101: // SMS
                typeStr = getString(R.string.eventType_sms);
                break;
        }
        // The type name from the switch above goes into both remove titles; for types other than
        // call and SMS it is empty.
        menu.findItem(R.id.menu_removeFromList_last).setTitle(getString(R.string.menu_removeFromList_last, typeStr));
        menu.findItem(R.id.menu_removeFromList_all).setTitle(getString(R.string.menu_removeFromList_all, typeStr));
        // Retweet shows only for Twitter statuses and comment only for Facebook statuses, matched
        // by service id.
        menu.findItem(R.id.menu_retweet).setVisible(
                type == 9 && callLogCursor.getLong(INDEX_SERVICE) == SocialNetworkType.TWITTER.getId());
        menu.findItem(R.id.menu_comment).setVisible(
                type == 9 && callLogCursor.getLong(INDEX_SERVICE) == SocialNetworkType.FACEBOOK.getId());
    }

    /**
     * Runs the chosen context menu action on the row at mSelectedPosition, after saving the row's
     * contact, type and dialog title for dialogs and ContactCallTools.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // When the item has no menu info, the position saved by the last call is used again.
        if (info != null) {
            mSelectedPosition = info.position;
        }

        // Moves the shared cursor, so every column read in this method comes from the selected
        // row.
        mCursor.moveToPosition(mSelectedPosition);
        final ContactHandle oContactHandle = ContactAccessFactory.create(this, mCursor.getLong(INDEX_CONTACT_ID));
        final String msisdn = mCursor.getString(INDEX_MSISDN);

        boolean res;
        mSelectedType = mCursor.getInt(INDEX_TYPE);

        boolean contactExists;
        // ContactCallTools gets a contact handle only when the contact exists; the number-only
        // branches below use the static helpers with the raw number.
        contactExists = mContactAccess.isContactExist(oContactHandle);

        if (!contactExists) {
            mCallDialogTitle = msisdn;
        } else {
            mCallDialogTitle = mContactPhotoAndNameHelper.getContactName(oContactHandle);
            mContactCallTools.setContactHandle(oContactHandle);
        }

        final String phoneNumber = mCursor.getString(INDEX_MSISDN);
        // Each handled item returns true; items not listed fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_sendSMS:
                if (!contactExists) {
                    ContactCallTools.sendSms(this, phoneNumber);
                } else {
                    mContactCallTools.sendSms();
                }
                res = true;
                break;

            case R.id.menu_retweet:
                final long statusId = mCursor.getLong(INDEX_EX_ID);
                // Reposts off the UI thread with the status id taken before the task starts, so
                // later cursor moves do not change which status is reposted.
                new AsyncTask<Long, Void, Boolean>() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    protected void onPreExecute() {
                        Toast.makeText(EventListActivity.this, R.string.eventList_retweet_pre, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    protected Boolean doInBackground(final Long... params) {
                        Boolean res;
                        try {
                            mSocialNetworkService.repostStatus(params[0]);
                            res = true;
                        } catch (final SocialNetworkException e) {
                            Log.e("PHONEBOOK", TAG + "Cannot repost", e);
                            res = false;
                        }
                        return res;
                    }

                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    protected void onPostExecute(final Boolean result) {
                        // The result toast is skipped if the activity was paused in the meantime;
                        // a failure is logged either way.
                        if (!mPaused) {
                            Toast.makeText(EventListActivity.this,
                                    result ? R.string.eventList_retweet_success : R.string.eventList_retweet_failure,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }.execute(statusId);
                res = true;
                break;

            case R.id.menu_comment:
                final long statusId2 = mCursor.getLong(INDEX_EX_ID);
                final Uri statusUri = ContentUris.withAppendedId(SocialNetworkContentProvider.StatusColumns.CONTENT_URI,
                        statusId2);
                startActivity(new Intent(this, StatusCommentListActivity.class).setData(statusUri));
                res = true;
                break;

            case R.id.menu_sendEmail:
                mContactCallTools.sendEmail();
                res = true;
                break;

            case R.id.menu_addStar:
                mContactAccess.setStarred(oContactHandle, true);
                res = true;
                break;

            case R.id.menu_removeStar:
                mContactAccess.setStarred(oContactHandle, false);
                res = true;
                break;

            case R.id.menu_editContact:
                final Uri contactUri = oContactHandle.getContactBasedUri();
                startActivity(new Intent(Intent.ACTION_EDIT, contactUri, this, EditContactActivityEx.class));
                res = true;
                break;

            case R.id.menu_deleteContact:
                // Saved for the confirm dialog, whose Yes handler deletes the contact by this id.
                mSelectedContactId = oContactHandle.ContactId;
                showDialog(DIALOG_DELETE_CONTACT);
                res = true;
                break;

            case R.id.menu_viewContact:
                final Uri contactUri2 = oContactHandle.getContactBasedUri();
                final Intent viewContactIntent = new Intent(Intent.ACTION_VIEW, contactUri2, this, ContactCardActivity.class);
                viewContactIntent.putExtra("toolbarItemId", 2);
                startActivity(viewContactIntent);
                res = true;
                break;

            case R.id.menu_addToContact:
                final Intent addtoContactIntent = new Intent(Intent.ACTION_INSERT_OR_EDIT, null, this, ContactListActivity.class);
                addtoContactIntent.putExtra("PHONE_NUMBER", msisdn);
                startActivity(addtoContactIntent);
                res = true;
                break;
            case R.id.menu_removeFromList_last:
                // Deletes only the event whose _id this grouped row carries; the rest of the group
                // stays.
                getContentResolver().delete(Event.CONTENT_URI, "_id=?",
                        new String[] { String.valueOf(mCursor.getLong(INDEX_ID)) });
                res = true;
                break;
            case R.id.menu_removeFromList_all:
                // The number is saved as well, because the delete dialog matches by number when
                // the contact id is -1.
                mSelectedContactId = oContactHandle.ContactId;
                mSelectedMsisdn = msisdn;
                // Removing first forces onCreateDialog to rebuild the message with the type just
                // stored in mSelectedType.
                removeDialog(DIALOG_DELETE_EVENT);
                showDialog(DIALOG_DELETE_EVENT);
                res = true;
                break;
            default:
                res = super.onContextItemSelected(item);
                break;
        }
        return res;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.event_list, menu);
        menu.findItem(R.id.menu_about).setIntent(new Intent(this, AboutActivity.class));

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Clear-all-logs is enabled only when the list has rows; the count comes from the cached
        // wrapper count, so no query runs here.
        menu.findItem(R.id.menu_clearAllLogs).setEnabled(mCursor != null && mCursor.getCount() > 0);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_clearAllLogs:
                // The chosen action runs later from the dialog's OK button.
                showDialog(DIALOG_CLEAR_ALL_LOGS);
                break;
            case R.id.menu_mark_read:
                // Marks all events read on a worker thread; the change reaches the list through
                // the content observer.
                new MarkEventReadAsyncTask().execute();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every result goes to the launcher, which was created with REQUEST_ACTIVITYLAUNCHER for
        // invitation actions.
        mActivityLauncher.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Has no onPostExecute; the list refresh comes from the content observer.
     */
    private class MarkEventReadAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            TEvent.setAllAsRead(EventListActivity.this);
            return null;
        }

    }

    /**
     * First load: hides the list behind the please-wait view, builds the merged cursor in the
     * background and creates the adapter afterwards. If it is cancelled or the activity pauses
     * first, mFirstTime stays true and onResume starts the load again.
     */
    private class QueryAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so the empty list is never shown while
            // the queries run.
            findViewById(android.R.id.list).setVisibility(View.GONE);
            findViewById(R.id.pleaseWait).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Assigns the shared field from the worker thread; the adapter is created from it only
            // in onPostExecute.
            mCursor = doQueries();
            mContactPhotoAndNameHelper.clearCache();
            mContactPhotoAndNameHelper.setForceWorkNow(true);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            // cancel(true) routes the task to onCancelled instead of here, and the mPaused check
            // covers a pause that came without a cancel.
            if (!mPaused && !isCancelled()) {
                findViewById(android.R.id.list).setVisibility(View.VISIBLE);
                findViewById(R.id.pleaseWait).setVisibility(View.GONE);

                mEventItemAdapter = new EventItemAdapter(EventListActivity.this, mCursor);
                setListAdapter(mEventItemAdapter);
                // From now on onResume uses requery.
                mFirstTime = false;
            }
        }

        @Override
        protected void onCancelled() {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "QueryAsyncTask onCancelled");
            }
            // Closes the cursor built by doInBackground so it does not stay open after
            // cancellation.
            if (mCursor != null) {
                mCursor.close();
                if (getListAdapter() != null) {
                    ((CursorAdapter) getListAdapter()).changeCursor(null);
                }

            }
        }
    }

    /**
     * Reload used after the first load. It builds a fresh merged cursor in the background, then
     * either swaps it into the adapter or discards it if the screen is no longer active.
     */
    private class RequeryAsyncTask extends AsyncTask<Void, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Void... params) {
            final Cursor res = doQueries();
            mContactPhotoAndNameHelper.setForceWorkNow(true);
            return res;
        }

        @Override
        protected void onPostExecute(final Cursor result) {
            // The old cursor is closed before the new one replaces it, so each reload leaves only
            // one merged cursor open.
            if (mCursor != null && !mCursor.isClosed()) {
                mCursor.close();
            }

            // The adapter may not exist yet if the first load has not finished; without it, or
            // when paused, finishing or cancelled, the new cursor is not used.
            if (!mPaused && getListAdapter() != null && !isFinishing() && !isCancelled()) {
                ((CursorAdapter) getListAdapter()).changeCursor(result);
                mCursor = result;
            } else {
                // Closes the unused cursor and detaches the adapter from the already closed old
                // one; the next onResume reloads.
                result.close();
                if (getListAdapter() != null) {
                    ((CursorAdapter) getListAdapter()).changeCursor(null);
                }
            }
        }

        /**
         * Closes a cursor finished by a cancelled run and unbinds the adapter.
         */
        protected void onCancelled(final android.database.Cursor result) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "RequeryAsyncTask onCancelled");
            }
            if (result != null) {
                result.close();
                ((CursorAdapter) getListAdapter()).changeCursor(null);
            }
        };

    }

    /**
     * Starts a social network account refresh on a worker thread. The spinner it shows is hidden
     * again by mRefreshBroadcastReceiver, not by this task.
     */
    private class RefreshAsyncTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Without a network connection only a toast is shown, and the refresh button stays
            // visible.
            if (PhoneStateManager.isNetworkConnected(EventListActivity.this)) {
                LayoutTools.setVisibility(mButtonRefresh, View.GONE);
                LayoutTools.setVisibility(mProgressBar, View.VISIBLE);
            } else {
                Toast.makeText(EventListActivity.this, R.string.refresh_nonetworkavailable, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Connectivity is checked again on the worker thread; the photo and name cache is
            // cleared so rows reload them after the refresh.
            if (PhoneStateManager.isNetworkConnected(EventListActivity.this)) {
                SocialNetworkService.refreshAccounts(EventListActivity.this, false);
                mContactPhotoAndNameHelper.clearCache();
            }
            return null;
        }

    }

    /**
     * Binds one list row per grouped event: an optional date header, photo and name, date and
     * time, type-specific text, icons and counts, and an unread badge. Rows are recycled, so every
     * bind resets each view it may have changed for another type.
     */
    private class EventItemAdapter extends ResourceCursorAdapter {
        private final Context mContext;

        /**
         * Colour lists read once in the constructor and shared by every bind.
         */
        private final ColorStateList mColorCallSms;
        private final ColorStateList mColorCallMissed;
        private final ColorStateList mColorSn;
        private final ColorStateList mColorBirthday;
        private final ColorStateList mColorInvitation;
        private final ColorStateList mColorNameNormal;
        private final ColorStateList mColorNameInvitation;

        /**
         * Full row heights in pixels: item plus divider, or item plus separator; bindView picks
         * one per row before the invitation binder adds its extra height.
         */
        private final int mHeightNoSeparator;
        private final int mHeightSeparator;

        @SuppressWarnings("deprecation")
        public EventItemAdapter(final Context context, final Cursor cursor) {
            // The last argument turns off the adapter's own requery; reloads come only from
            // RequeryAsyncTask swapping cursors.
            super(context, R.layout.event_list_item, cursor, false);

            mContext = context;
            final Resources res = context.getResources();
            mColorCallSms = res.getColorStateList(R.color.list_item_message_text_color);
            mColorCallMissed = res.getColorStateList(R.color.list_item_missed_text_color);
            mColorSn = res.getColorStateList(R.color.list_item_sn_status_text_color);
            mColorBirthday = res.getColorStateList(R.color.list_item_birthday_text_color);
            mColorInvitation = res.getColorStateList(R.color.list_item_birthday_text_color);
            mColorNameNormal = res.getColorStateList(R.color.list_item_name_text_color);
            mColorNameInvitation = res.getColorStateList(R.color.list_item_name_invitation_text_color);

            final int heightItem = res.getDimensionPixelSize(R.dimen.event_list_item_height);
            final int heightSeparator = res.getDimensionPixelSize(R.dimen.event_list_item_separator_height);
            final int heightDivider = res.getDimensionPixelSize(R.dimen.event_list_item_divider_height);

            // For example, an item height of 60 px with a 1 px divider and a 20 px separator gives
            // 61 and 80.
            mHeightNoSeparator = heightItem + heightDivider;
            mHeightSeparator = heightItem + heightSeparator;
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            final View res = super.newView(context, cursor, parent);

            // The holder is created once per new view and reused on every later bind of that view.
            res.setTag(new Holder(res));

            return res;
        }

        /**
         * Binds one row. The separator column of this row is compared with the previous row's to
         * decide whether to show a header. Contact photo and name come from the helper, or from
         * the row for unlinked invitations. Type binders then fill the right-hand part, and calls
         * and birthdays are marked read once shown.
         */
        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {
            final Holder holder = (Holder) view.getTag();
            // Stored on every bind because recycled views change rows; the holder's click
            // listeners use it to reposition mCursor.
            holder.position = cursor.getPosition();
            final long eventId = cursor.getLong(INDEX_ID);

            holder.contactPicture.setTag(Long.valueOf(eventId));

            // Separator management
            String separatorText = null;
            // The first row always gets a header.
            if (holder.position == 0) {
                separatorText = mSeparators[cursor.getInt(INDEX_SEPARATOR)];
            } else {
                final int currentSeparatorIndex = cursor.getInt(INDEX_SEPARATOR);
                // Steps back to read the previous row's range, then moves forward again, because
                // the rest of this method reads columns at the current position. For example, if
                // rows 3 and 4 hold 0 and 1, row 4 gets the header mSeparators[1] and row 3 gets
                // none.
                cursor.moveToPrevious();
                final int previousSeparatorIndex = cursor.getInt(INDEX_SEPARATOR);
                if (currentSeparatorIndex != previousSeparatorIndex) {
                    separatorText = mSeparators[currentSeparatorIndex];
                }
                cursor.moveToNext();
            }

            // The height is set on every bind, which also resets any extra height a recycled
            // invitation row added.
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (separatorText != null) {
                holder.separator.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.GONE);
                holder.separator.setText(separatorText);
                layoutParams.height = mHeightSeparator;
            } else {
                holder.separator.setVisibility(View.GONE);
                holder.divider.setVisibility(View.VISIBLE);
                layoutParams.height = mHeightNoSeparator;
            }
            view.setLayoutParams(layoutParams);

            // Avatar + Name management
            final String msisdn = cursor.getString(INDEX_MSISDN);
            final long contactId = cursor.getLong(INDEX_CONTACT_ID);
            final int type = cursor.getInt(INDEX_TYPE);
            // An invitation with no linked contact shows its stored display name, or its number if
            // that is empty, and the default photo.
            if (type == 8 && contactId == -1L) {
                final String displayName = cursor.getString(INDEX_DISPLAY_NAME);

                if (TextUtils.isEmpty(displayName)) {
                    // Display the msisdn if the display name could not be queried.
                    holder.contactName.setText(msisdn);
                } else {
                    holder.contactName.setText(displayName);
                }
                holder.contactPicture.setImageBitmap(ContactPhotoCache.getDefaultPhoto(mContext));
            } else {
                mContactPhotoAndNameHelper.setImageAndName(eventId, holder.contactPicture, holder.contactName, contactId,
                        msisdn);
            }

            // Date/Time management
            final long begin = cursor.getLong(INDEX_BEGIN);
            // Today's events show relative time against now with minimum resolution 0 and no
            // flags; older events show date, weekday and time, first letter capitalised.
            if (DateUtils.isToday(begin)) {
                holder.dateTime.setText(DateUtils.getRelativeTimeSpanString(begin, System.currentTimeMillis(), 0, 0));
            } else {
                holder.dateTime.setText(StringUtils.capitalize(DateUtils.formatDateTime(mContext, begin,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME)));
            }

            // Reset for every row because bindViewInvitation hides the right zone and the arrow on
            // recycled views.
            holder.rightZone.setVisibility(View.VISIBLE);
            view.findViewById(R.id.moreArrow).setVisibility(View.VISIBLE);

            // Reset to normal so no other style carries over from a recycled row.
            holder.contextualInfo.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));

            // Event type management (Right part and contextual information: color, icon, text)
            boolean markAsRead = false;
            // Any type not listed leaves the type-specific views as the recycled row had them and
            // is logged in debug builds.
            switch (type) {
                case 8: // invitation
                    bindViewInvitation(holder, cursor, view);
                    break;
                case 100: // call
                    bindViewCall(holder, cursor, msisdn);
                    markAsRead = true;
                    break;
                case 101: // SMS
                    bindViewSms(holder, cursor);
                    break;
                case 9: // social network status
                    bindViewSnStatus(holder, cursor);
                    break;
                case 11: // contact me
                    bindViewContactMe(holder);
                    break;
                case 10: // birthday
                    bindViewBirthday(holder);
                    markAsRead = true;
                    break;
                case 103: // IM
                    bindViewIm(holder, cursor);
                    break;
                default:
                    if (AppConfig.DEBUG) {
                        Log.e("PHONEBOOK", TAG + "bindView type " + type);
                    }
                    break;
            }

            // Type 11 rows get their own background and name colour; all other rows get the
            // defaults back.
            if (type == 11) {
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_bck_hyperavailable));
                holder.contactName.setTextColor(mColorNameInvitation);
            } else {
                view.setBackgroundDrawable(getResources().getDrawable(R.drawable.list_bck));
                holder.contactName.setTextColor(mColorNameNormal);
            }

            // Hidden when sum(_read) is zero, so rows with nothing unread show no badge.
            final int unreadEventCount = cursor.getInt(INDEX_COUNT_READ);
            if (unreadEventCount > 0) {
                holder.unreadEventCount.setVisibility(View.VISIBLE);
                holder.unreadEventCount.setText("" + unreadEventCount);
            } else {
                holder.unreadEventCount.setVisibility(View.GONE);
            }

            // compute mark as read for call and birthday entries
            if (markAsRead) {
                // Only calls and birthdays reach here; if the row's _read is 1, TEvent.setAsRead
                // is called with false, unlike the click handler, which passes true.
                final int read = cursor.getInt(INDEX_READ);
                if (read == 1) {
                    TEvent.setAsRead(mContext, cursor.getLong(INDEX_ID), cursor.getLong(INDEX_EX_ID), type, false);
                }
            }

        }

        /**
         * Fills a call row: an "N calls" count when the group holds more than one, then text,
         * colour and icon from the call status.
         */
        private void bindViewCall(final Holder holder, final Cursor cursor, final String msisdn) {
            holder.dateTime.setVisibility(View.VISIBLE);
            holder.invitation.setVisibility(View.GONE);

            final int status = cursor.getInt(INDEX_STATUS);
            final int count = cursor.getInt(INDEX_COUNT);

            // For example a count of 3 gives "3 " followed by the activity_calls string; a single
            // call shows no count.
            if (count > 1) {
                holder.count.setText(String.valueOf(count) + " " + mContext.getString(R.string.activity_calls));
            } else {
                holder.count.setText(null);
            }
            // Incoming calls from a hidden number ("-1" or "-2") show the unknown name text
            // instead of the number; missed calls show a fixed text in the missed colour.
            switch (status) {
                case 1: // incoming
                    if ("-2".equals(msisdn)
                            || "-1".equals(msisdn)) {
                        holder.contextualInfo.setText(R.string.unknown_name);
                    } else {
                        holder.contextualInfo.setText(msisdn);
                    }
                    holder.contextualInfo.setTextColor(mColorCallSms);
                    holder.rightIcon.setImageResource(R.drawable.icon_small_call_incoming);
                    break;

                case 3: // missed
                    holder.contextualInfo.setText(R.string.eventList_missedCall);
                    holder.contextualInfo.setTextColor(mColorCallMissed);
                    holder.rightIcon.setImageResource(R.drawable.icon_small_call_missed);
                    break;

                case 4: // outgoing
                    holder.contextualInfo.setText(msisdn);
                    holder.contextualInfo.setTextColor(mColorCallSms);
                    holder.rightIcon.setImageResource(R.drawable.icon_small_call_outgoing);
                    break;
            }
        }

        /**
         * Fills an SMS row with the message text from _data, an "N SMS" count when grouped, and a
         * sent, unread or received icon.
         */
        private void bindViewSms(final Holder holder, final Cursor cursor) {
            holder.dateTime.setVisibility(View.VISIBLE);
            holder.invitation.setVisibility(View.GONE);
            // Copies into the holder's reusable buffer instead of creating a String;
            // Cursor.copyStringToBuffer allocates a larger array if the text does not fit.
            cursor.copyStringToBuffer(INDEX_DATA, holder.textBuffer);
            holder.contextualInfo.setText(holder.textBuffer.data, 0, holder.textBuffer.sizeCopied);
            holder.contextualInfo.setTextColor(mColorCallSms);

            final int count = cursor.getInt(INDEX_COUNT);

            if (count > 1) {
                holder.count.setText(String.valueOf(count) + " " + mContext.getString(R.string.activity_sms));
            } else {
                holder.count.setText(null);
            }

            final int status = cursor.getInt(INDEX_STATUS);
            // Status 2 decides the sent icon before _read is looked at; for other statuses _read 1
            // gives the unread icon.
            if (status == 2) { // sent
                holder.rightIcon.setImageResource(R.drawable.icon_small_sms_sent);
            } else {
                final int read = cursor.getInt(INDEX_READ);
                if (read == 1) {
                    holder.rightIcon.setImageResource(R.drawable.icon_small_sms_unread);
                } else {
                    holder.rightIcon.setImageResource(R.drawable.icon_small_sms_received);
                }
            }
        }

        /**
         * Fills a status row with the status text in the social network colour and no count.
         */
        private void bindViewSnStatus(final Holder holder, final Cursor cursor) {
            holder.dateTime.setVisibility(View.VISIBLE);
            holder.invitation.setVisibility(View.GONE);
            cursor.copyStringToBuffer(INDEX_DATA, holder.textBuffer);
            holder.contextualInfo.setText(holder.textBuffer.data, 0, holder.textBuffer.sizeCopied);
            holder.contextualInfo.setTextColor(mColorSn);
            holder.count.setText(null);

            // Puts the social network icon
            final int service = cursor.getInt(INDEX_SERVICE);
            // The small icon of the network whose id is in _service is set only while the icon
            // view is visible.
            if (holder.rightIcon.getVisibility() == View.VISIBLE) {
                holder.rightIcon.setImageResource(SocialNetworkType.fromId(service).getResource().mDrawableResourceIdSmall);
            }
        }

        /**
         * Birthday rows hide the time and use a fixed "today" text, since birthdays are only
         * queried for today's range.
         */
        private void bindViewBirthday(final Holder holder) {
            holder.dateTime.setVisibility(View.GONE);
            holder.invitation.setVisibility(View.GONE);
            holder.count.setText(null);
            holder.contextualInfo.setText(R.string.eventList_birthdayToday);
            holder.contextualInfo.setTextColor(mColorBirthday);
            holder.rightIcon.setImageResource(R.drawable.icon_small_birthday);
        }

        /**
         * Shows the accept, reject and ignore strip and hides the right zone and arrow. The
         * buttons are hidden once the invitation is accepted. The row is made taller by the invite
         * dimension on top of the height bindView already set.
         */
        private void bindViewInvitation(final Holder holder, final Cursor cursor, final View view) {
            holder.dateTime.setVisibility(View.GONE);
            holder.invitation.setVisibility(View.VISIBLE);
            // Hiding the right zone also makes onListItemClick take its right-zone branch when the
            // row layout has a message icon view.
            holder.rightZone.setVisibility(View.GONE);
            view.findViewById(R.id.moreArrow).setVisibility(View.INVISIBLE);
            holder.initInvitationButtons(view);

            int iStatus = 6;
            if (null != cursor) {

                iStatus = cursor.getInt(INDEX_STATUS);
            }

            // Status 5 hides all three buttons; any other status shows them, enabled or not as
            // initInvitationButtons decided.
            if (iStatus == 5) { // accepted

                holder.contextualInfo.setText(R.string.eventList_invitation_accepted_contextualInfo);
                holder.buttonAccept.setVisibility(View.GONE);
                holder.buttonReject.setVisibility(View.GONE);
                holder.buttonIgnore.setVisibility(View.GONE);
            } else {

                holder.contextualInfo.setText(R.string.eventList_invitation_contextualInfo);
                holder.buttonAccept.setVisibility(View.VISIBLE);
                holder.buttonReject.setVisibility(View.VISIBLE);
                holder.buttonIgnore.setVisibility(View.VISIBLE);
            }
            holder.count.setText(null);
            holder.contextualInfo.setTextColor(mColorInvitation);
            holder.rightIcon.setImageResource(R.drawable.icon_small_rcs);
            // Adds to the height chosen in bindView, which resets it on every bind so the extra
            // height does not build up on recycled views.
            final int additionalHeightInviteItem = mContext.getResources().getDimensionPixelSize(
                    R.dimen.event_list_item_invite_additional_height);
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            layoutParams.height += additionalHeightInviteItem;
            view.setLayoutParams(layoutParams);
        }

        /**
         * Contact-me rows use the mode_contactme text in the hyper-availability colour with the
         * RCS icon; the name colour and background are set in bindView.
         */
        private void bindViewContactMe(final Holder holder) {
            holder.dateTime.setVisibility(View.VISIBLE);
            holder.invitation.setVisibility(View.GONE);
            holder.contextualInfo.setText(R.string.mode_contactme);
            holder.contextualInfo.setTextColor(getResources().getColor(R.color.text_hyper_availability));
            holder.count.setText(null);
            holder.rightIcon.setImageResource(R.drawable.icon_small_rcs);
        }

        /**
         * Fills an IM row with the message text, the chat icon and an "N" plus activity_im count
         * when the group has more than one message.
         */
        private void bindViewIm(final Holder holder, final Cursor cursor) {
            holder.dateTime.setVisibility(View.VISIBLE);
            holder.invitation.setVisibility(View.GONE);
            cursor.copyStringToBuffer(INDEX_DATA, holder.textBuffer);
            holder.contextualInfo.setText(holder.textBuffer.data, 0, holder.textBuffer.sizeCopied);
            holder.contextualInfo.setTextColor(mColorSn);
            holder.rightIcon.setImageResource(R.drawable.icon_chat_notif);
            final int count = cursor.getInt(INDEX_COUNT);
            if (count > 1) {
                holder.count.setText(String.valueOf(count) + " " + mContext.getString(R.string.activity_im));
            } else {
                holder.count.setText(null);
            }
        }

        public void registerContactMapInfoObserver() {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "registerContactMapInfoObserver");
            }
        }

        public void unregisterContactMapInfoObserver() {

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "unregisterContentObserver");
            }
        }

        /**
         * Holds the views of an event list item.
         */
        private class Holder {

            /**
             * The cursor position of the row this view last showed; the right-zone and invitation
             * listeners read it when tapped.
             */
            public int position;
            public final TextView separator;
            public final ImageView contactPicture;
            public final TextView contactName;
            public final ImageView availabilityIcon;
            public final TextView contextualInfo;
            public final TextView dateTime;
            public final TextView unreadEventCount;
            public final TextView count;
            public final ImageView rightIcon;
            public final View divider;
            public final View rightZone;
            public View invitation;
            public final View hyperAvailabilityView;
            public Button buttonAccept;
            public Button buttonReject;
            public Button buttonIgnore;
            /**
             * Reused by the SMS, status and IM binders to avoid a String per bind; 255 is only the
             * starting capacity.
             */
            public CharArrayBuffer textBuffer = new CharArrayBuffer(255);

            /**
             * Created once per holder; because position is read at click time, it stays correct
             * after the view is reused for another row.
             */
            private final View.OnClickListener mRightZoneOnClickListener = new View.OnClickListener() {
                public void onClick(final View v) {
                    manageRightZoneClickEvent(position);
                }
            };

            /**
             * Shared by the three invitation buttons; the tapped button's id picks action 0
             * (accept), 1 (reject) or 2 (ignore) for the event context.
             */
            private final View.OnClickListener mInvitationButtonOnClickListener = new View.OnClickListener() {
                public void onClick(final View v) {
                    // Works only while chat is enabled and connected; otherwise only a toast
                    // explains that the invitation cannot be answered.
                    if (mIMConnectionStatus != null && mIMConnectionStatus.misConnected == true) {
                        // Moves the shared cursor to this holder's row so the service and event id
                        // are those of the tapped invitation.
                        mCursor.moveToPosition(position);

                        final int service = mCursor.getInt(INDEX_SERVICE);
                        final long eventId = mCursor.getLong(INDEX_ID);

                        int actionType = -1;
                        switch (v.getId()) {
                            case R.id.buttonAccept:
                                if (AppConfig.DEBUG) {
                                    Log.d("PHONEBOOK", TAG + "accept invitation");
                                }
                                actionType = 0;
                                break;

                            case R.id.buttonReject:
                                if (AppConfig.DEBUG) {
                                    Log.d("PHONEBOOK", TAG + "reject invitation");
                                }
                                actionType = 1;
                                break;

                            case R.id.buttonIgnore:
                                if (AppConfig.DEBUG) {
                                    Log.d("PHONEBOOK", TAG + "ignore invitation");
                                }
                                actionType = 2;
                                break;
                        }
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK", TAG + "service=" + service);
                        }
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK", TAG + "mUIEventContextProvider=" + mUIEventContextProvider);
                        }
                        // Looks up the handler registered for the row's service, such as the
                        // UIRcsEvent added in onCreate; with no handler registered nothing
                        // happens.
                        final IEventContext eventContext = mUIEventContextProvider.getEventContext(service);
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK", TAG + "eventContext=" + eventContext);
                        }
                        if (eventContext != null) {
                            // Passes mActivityLauncher so any activity the action starts reports
                            // back through onActivityResult.
                            eventContext.action(mActivityLauncher, actionType, eventId);
                        }

                    } else {

                        // Toast
                        String msg = getApplicationContext().getString(R.string.event_invitation_notconnected_toast);
                        final Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            };

            /**
             * Looks up the row's child views once; the invitation buttons are looked up later by
             * initInvitationButtons, only for rows that show an invitation.
             */
            public Holder(final View view) {
                separator = (TextView) view.findViewById(R.id.separator);
                contactPicture = (ImageView) view.findViewById(R.id.contactPicture);
                contactName = (TextView) view.findViewById(R.id.contactName);
                availabilityIcon = (ImageView) view.findViewById(R.id.icon_chat_notif);
                contextualInfo = (TextView) view.findViewById(R.id.contextualInfo);
                dateTime = (TextView) view.findViewById(R.id.dateTime);
                count = (TextView) view.findViewById(R.id.count);
                unreadEventCount = (TextView) view.findViewById(R.id.unreadEventCount);
                rightIcon = (ImageView) view.findViewById(R.id.rightIcon);
                divider = view.findViewById(R.id.divider);
                rightZone = view.findViewById(R.id.rightZone);
                rightZone.setOnClickListener(mRightZoneOnClickListener);
                invitation = view.findViewById(R.id.invitation);
                hyperAvailabilityView = view.findViewById(R.id.presence);
            }

            /**
             * Looks up and wires the three buttons the first time this holder shows an invitation,
             * then enables them to match the IM connection on every bind.
             */
            public void initInvitationButtons(final View view) {
                // A null accept button means this holder has not been set up yet, so the lookup
                // runs only once per view.
                if (buttonAccept == null) {
                    buttonAccept = (Button) view.findViewById(R.id.buttonAccept);
                    buttonAccept.setOnClickListener(mInvitationButtonOnClickListener);
                    buttonReject = (Button) view.findViewById(R.id.buttonReject);
                    buttonReject.setOnClickListener(mInvitationButtonOnClickListener);
                    buttonIgnore = (Button) view.findViewById(R.id.buttonIgnore);
                    buttonIgnore.setOnClickListener(mInvitationButtonOnClickListener);
                    invitation = view.findViewById(R.id.invitation);
                }

                // When chat is disabled and the status object is null, the buttons are always
                // disabled.
                if (mIMConnectionStatus != null) {
                    buttonAccept.setEnabled(mIMConnectionStatus.misConnected);
                    buttonReject.setEnabled(mIMConnectionStatus.misConnected);
                    buttonIgnore.setEnabled(mIMConnectionStatus.misConnected);
                    // Records that rows were drawn with disabled buttons, so setConnectionStatus
                    // requeries once the connection comes up.
                    if (mIMConnectionStatus.misConnected == false) {

                        mbNeededRequery = true;
                    }

                } else {
                    buttonAccept.setEnabled(false);
                    buttonReject.setEnabled(false);
                    buttonIgnore.setEnabled(false);
                }
            }

        }

    }

    /**
     * Requeries only when the connection is up and a bind has set mbNeededRequery; the flag is
     * cleared first so one reconnection causes one reload.
     */
    @Override
    public void setConnectionStatus(boolean connectionStatus) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "setConnectionStatus");
        }
        if ((connectionStatus == true) && (mbNeededRequery == true)) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "setConnectionStatus start requery");
            }
            mbNeededRequery = false;
            requery();

        } else {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "setConnectionStatus requery not needed");
            }
        }
    }

    /**
     * Opens the contact card if the row's contact exists, or the per-number event list otherwise.
     * It is used by the right-zone listener and by row taps whose right zone is hidden.
     */
    private void manageRightZoneClickEvent(final int position) {
        final Intent intent;
        mCursor.moveToPosition(position);
        final long contactId = mCursor.getLong(INDEX_CONTACT_ID);
        final int type = mCursor.getInt(INDEX_TYPE);
        final ContactHandle oContactHandle = ContactAccessFactory.create(this, contactId);

        // Uses isContactExist instead of the -1 check in onListItemClick, so rows whose contact
        // was deleted also open the per-number list.
        if (!mContactAccess.isContactExist(oContactHandle)) {
            intent = new Intent(this, ContactEventListActivity.class);
            intent.putExtra("EXTRA_PHONE_NUMBER", mCursor.getString(INDEX_MSISDN));
        } else {
            intent = new Intent(Intent.ACTION_VIEW, oContactHandle.getContactBasedUri(), this, ContactCardActivity.class);
            // The card opens on toolbar item 0 for birthdays and 1 for every other type; the
            // context menu's view action uses 2.
            if (type == 10) { // birthday
                intent.putExtra("toolbarItemId", 0);
            } else {
                intent.putExtra("toolbarItemId", 1);
            }
        }
        startActivity(intent);
    }
}
