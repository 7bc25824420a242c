/*
 * Shows the phone book as a contact list with a group picker, a dialpad or name search, and menu
 * actions that edit contacts or start a multi-database sync. Each list refresh goes through
 * startQuery, which picks one of three sources from mFilterGroup and mSearchActivated: a
 * social-network friends task, a filtered-contact task fed by dialpad characters, or a group query
 * whose cursor returns through onQueryComplete. The chosen group is saved to default preferences
 * on each new pick and reread by setDefaultMode. The activity must be hosted by MainActivity,
 * whose toolbar it hides and shows and whose events it registers for.
 */
package com.dalvato.phonebook.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebook.contact.ui.ContactCardActivity;
import com.dalvato.phonebook.contact.ui.ContactListActivity;
import com.dalvato.phonebook.contact.ui.ContactListAdapter;
import com.dalvato.phonebook.contact.ui.ContactMenu;
import com.dalvato.phonebook.contact.ui.DialerActivity;
import com.dalvato.phonebook.contact.ui.EditContactActivityEx;
import com.dalvato.phonebook.settings.ui.SettingsAccountActivity;
import com.dalvato.phonebook.settings.ui.SettingsCheckerActivity;
import com.dalvato.phonebook.widget.PopupActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider.AccountColumns;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.ContactCallTools;
import com.dalvato.tools.Utils;
import com.dalvato.tools_ex.FileUtils;
import com.dalvato.widget.MyLinearLayout;
import com.dalvato.widget.MyListView;
import com.dalvato.widget_ex.ActivityTracker;

import java.util.ArrayList;

/**
 * Acts as its own listener for list clicks and selection, view clicks and long clicks, dialog
 * choices, adapter content changes, contact query results, context-menu deletions, name-filter
 * text changes and filter queries, so most UI events land in methods of this one class.
 */
public class PhoneBookActivity extends ActivityTracker implements AdapterView.OnItemClickListener,
        MainActivity.ActivityEvent, View.OnClickListener, View.OnLongClickListener, DialogInterface.OnClickListener,
        MyLinearLayout.ISizeChanged, ContactListAdapter.AdapterContentObserver, AdapterView.OnItemSelectedListener,
        ContactAccess.QueryHandler, ContactMenu.ContactMenuCallback, TextWatcher, FilterQueryProvider {

    /**
     * Prefix for log text; every log call here uses the PHONEBOOK tag and puts this before the
     * message.
     */
    private static final String TAG = PhoneBookActivity.class.getSimpleName() + " - ";

    /**
     * Request codes for startActivityForResult; onActivityResult reacts only to
     * REQUEST_EDIT_CONTACT, REQUEST_CODE_SHOW_CONTACT, REQUEST_CODE_ADD_CONTACT,
     * REQUEST_CODE_CHECK_ACCOUNT and REQUEST_CODE_VERSION_CRITICAL.
     */
    public static final int REQUEST_SUBACTIVITY_NEW_CONTACT = 1;
    public static final int REQUEST_EDIT_CONTACT = 2;

    public static final int REQUEST_CODE_SHOW_CONTACT = 4;
    public static final int REQUEST_CODE_ADD_CONTACT = 5;
    /**
     * Used for both the About screen and the sync settings screen; neither result is acted on.
     */
    public static final int REQUEST_CODE_ABOUT = 12;
    public static final int REQUEST_CODE_CHECK_ACCOUNT = 20;
    public static final int REQUEST_CODE_VERSION_CRITICAL = 30;
    /**
     * Sent with the save-number request; its result falls to the default branch of
     * onActivityResult.
     */
    public static final int REQUEST_CODE_ADD_TO_CONTACT = 15;
    public static final int REQUEST_INSERT_OR_EDIT_CONTACT = 17;

    /**
     * Dialog ids for showDialog; any other id that reaches onCreateDialog is handed to
     * ContactCallTools.
     */
    private static final int DIALOG_ROAMING = 0;
    private static final int DIALOG_SEARCH_AND_DIAL_TIP = 1;

    /**
     * Fixed row indices of the group dialog, added in this order by setGroupEntries, and also the
     * mFilterGroup values of these built-in filters; user groups follow from row 4, then
     * social-network accounts.
     */
    private static final int FILTER_GROUP_INDEX_ALL = 0;
    private static final int FILTER_GROUP_INDEX_WITH_PHONES = 1;
    private static final int FILTER_GROUP_INDEX_MY_CONTACTS = 2;
    private static final int FILTER_GROUP_INDEX_STARRED = 3;
    /**
     * An mFilterGroup value, not a dialog row, marking a social-network account group; startQuery
     * then loads linked friends instead of contacts.
     */
    private static final int FILTER_GROUP_SN_USER = 1000;

    /**
     * Default-preference keys written together by the dialog onClick and read by setDefaultMode:
     * the dialog row, the group name, the account user name and the mFilterGroup value.
     */
    private static final String PREF_FILTER_INDEX_GROUP_SELECTION = "PREF_FILTER_INDEX_GROUP_SELECTION";
    private static final String PREF_FILTER_GROUP_NAME = "PREF_FILTER_GROUP_NAME";
    private static final String PREF_FILTER_GROUP_USERNAME = "PREF_FILTER_GROUP_USERNAME";
    private static final String PREF_FILTER_GROUP = "PREF_FILTER_GROUP";

    /**
     * Bundle key for mDisplayGroupCurrentSelection, the only saved value that
     * onRestoreInstanceState reads back.
     */
    private static final String GROUP_SELECTION_KEY = "group_selection";

    /**
     * Bundle keys for the list state, its focus and its selected row, written in
     * onSaveInstanceState.
     */
    private static final String LIST_STATE_KEY = "liststate";
    private static final String FOCUS_KEY = "listfocused";
    private static final String LIST_SELECTED_POS = "listselectedpos";

    public static final int RESULT_DELETED = 5;

    /**
     * Options menu item ids dispatched by onOptionsItemSelected.
     */
    public static final int MENU_ADD = 0;
    public static final int MENU_ABOUT = 1;
    public static final int MENU_SYNC_SETTINGS = 2;
    public static final int MENU_SYNC_NOW = 3;
    public static final int MENU_GROUP = 6;

    // --- test menu
    private static final int MENU_COPY_DB_SDCARD = 29;
    /**
     * Debug-only menu items, added only when AppConfig.MENU_DEBUG is set.
     */
    private static final int MENU_TST_API = 30;
    // ---

    // Query token
    private static final int QUERY_TOKEN = 44;

    /**
     * Cap on dialpad characters in the search field: addNumberToFilter appends only while the text
     * is shorter than 15.
     */
    private static final int SEARCH_FILTER_MAX_SIZE = 15;

    /**
     * The social network query task; mSearchQueryTask runs the search query. onPause cancels both.
     */
    private AsyncTask mSocialNetworkQueryTask = null;
    private AsyncTask mSearchQueryTask = null;
    private MyListView mListView;
    /**
     * The contacts_list container; when the layout lacks it, onCreate wires none of the list,
     * title or search views.
     */
    private ViewGroup mContactList;

    /**
     * Adapter behind the list; onDestroy sets it to null, which onQueryComplete and the search
     * task check before using it.
     */
    private ContactListAdapter mAdapter;

    /**
     * Row cache of the item last picked with the call key; onCreateDialog passes its name to
     * ContactCallTools.
     */
    private ContactListAdapter.ContactListItemCache mSelectedContact;

    /**
     * Row labels of the group dialog, rebuilt by setGroupEntries each time the dialog opens; the
     * dialog onClick maps the chosen row back to a group name through this array.
     */
    private CharSequence[] mDisplayGroups;
    private int mDisplayGroupCurrentSelection; // Index of mDisplayGroups
                                               // array, current selection
    private int mDisplayGroupOriginalSelection; // Index of mDisplayGroups
                                                // array, original selection

    private int miIndexSNGroupMin;
    /**
     * Bounds of the social-network account rows in mDisplayGroups: the minimum is the first
     * account row and the maximum the list size after the accounts, or -1 when no account was
     * added so no row can fall in the range.
     */
    private int miIndexSNGroupMax;

    /**
     * Active filter: a FILTER_GROUP_INDEX value, ContactAccess.FILTER_GROUP_USER or
     * FILTER_GROUP_SN_USER, set by the group dialog or restored by setDefaultMode.
     */
    private int mFilterGroup;
    /**
     * Name of the user group, or for FILTER_GROUP_SN_USER the social-network type name that
     * startQuery turns into a SocialNetworkType; null for the all and with-phones filters.
     */
    private String mFilterGroupName;
    /**
     * Account user name shown in brackets in the title for social-network groups; cleared on each
     * dialog click.
     */
    private String mFilterGroupUserName = null;
    private SocialNetworkAccess mSocialNetworkAccess;

    private ContactAccess mContactAccess;
    private ContactCallTools mContactCallTools;
    /**
     * Set when the list may be stale (contact edited, added or deleted, or a context item not
     * handled by ContactMenu); onResume clears it and requeries.
     */
    private boolean mReload;
    /**
     * Syncing state as last shown on the sync menu item; onPrepareOptionsMenu flips it when
     * SyncManager reports a change.
     */
    private boolean mWasSyncing;
    /**
     * Last selected list row, starting at -1, so onItemSelected can tell a downward move.
     */
    private int mPreviousSelectedItemPosition;

    private ContactMenu mContactMenu;

    private RelativeLayout mTitleLayout;
    private TextView mTitle;
    private View mAdd;
    private View mBackspace;

    private TextView mTextViewSearch;
    private View mSearchAndDialBar;

    /**
     * Non-market mode only: whether the typed name filter field is shown; toggled by the search
     * key and the search button.
     */
    private boolean mSearchEnable = false;

    private View mSearch;
    private View mDialer;
    private View mDialpad;
    private ImageButton mHideDialpad;
    private View mCall;
    private ImageButton mSaveNumber;
    private TextView mSearchInstructionTextView;
    /**
     * True while a search is active: in market mode while the search-and-dial bar is open, in the
     * other mode while the name filter holds text. startQuery then loads filtered contacts, and
     * setDefaultMode closes the search UI before restoring the group.
     */
    private boolean mSearchActivated;

    // Search TextBox in Tittle layout
    private EditText mSearchFilterText;

    /**
     * Requests a sync of two databases by broadcast rather than a direct call; the intent carries
     * the database ids, the sync modes from the databasesSyncSyncModes array resource, and the
     * resume, roaming, stop-if-no-change and sync-type flags. The roaming flag is passed true only
     * from the roaming dialog's Yes button.
     */
    public static void startAllBasesSync(Context a_Context, boolean a_Resume, boolean a_Roaming, boolean a_StopIfNoChange,
            int a_SyncType) {
        Intent i = new Intent("com.dalvato.sync.client.phonebook.startsync");
        i.putExtra("synccmd", SyncManager.SYNC_CMD_MULTI_DBS);
        int[] databases = new int[] {
            32, 2
        };
        i.putExtra("databases", databases);
        int[] syncModes = a_Context.getResources().getIntArray(R.array.databasesSyncSyncModes);

        i.putExtra("syncmodes", syncModes);
        i.putExtra("resume", a_Resume);
        i.putExtra("roaming", a_Roaming);
        i.putExtra("synctype", a_SyncType);
        i.putExtra("stopifnochange", a_StopIfNoChange);
        a_Context.sendBroadcast(i);
    }

    @Override
    public void onCreate(Bundle icicle) {
        // Layout and helpers are set up once here; the first data load waits for onResume.
        super.onCreate(icicle);
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onCreate" + (icicle == null ? "null" : ""));
        }
        setContentView(R.layout.phonebook);

        mContactCallTools = new ContactCallTools(this);

        // Starts true so the first onResume runs the initial query.
        mReload = true;
        mPreviousSelectedItemPosition = -1;
        mSearchActivated = false;

        // Init query handler
        mContactAccess = ContactAccessFactory.create(this);
        // Query results of this access object come back in onQueryComplete; the social-network
        // access below reports to the same handler.
        mContactAccess.setQueryHandler(this);

        mSocialNetworkAccess = SocialNetworkAccess.create(this);
        mSocialNetworkAccess.setQueryHandler(this);

        mContactList = (ViewGroup) findViewById(R.id.contacts_list);
        if (mContactList != null) {

            mListView = (MyListView) findViewById(android.R.id.list);
            mListView.setOnItemClickListener(this);
            mListView.setOnItemSelectedListener(this);
            // Long-press menus are built in onCreateContextMenu, which passes the work to
            // ContactMenu.
            mListView.setOnCreateContextMenuListener(this);
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            mListView.setEmptyView(inflater.inflate(R.layout.empty_view, null, false));

            mTitleLayout = (RelativeLayout) findViewById(R.id.title_layout);
            mTitle = (TextView) findViewById(R.id.title_text);
            mAdd = findViewById(R.id.title_button_add);
            if (mAdd != null) {
                mAdd.setOnClickListener(this);
            }

            mBackspace = findViewById(R.id.title_button_backspace);
            if (mBackspace != null) {
                mBackspace.setOnClickListener(this);
                mBackspace.setOnLongClickListener(this);
            }
            // Built with no cursor, so the list stays empty until the first query result reaches
            // changeCursor.
            mAdapter = ContactListAdapter.newInstance(this, R.layout.contacts_list_item, null, 0, this, mContactAccess);
                        
            if(!AppConfig.SEARCH_N_DIAL_MODE_MARKET){ 
                // In the name-filter mode, adapter filter requests are answered by runQuery.
                mAdapter.setFilterQueryProvider(this);
            }

            // ContactMenu shares the adapter and reports deletions back through
            // deleteContactCallback.
            mContactMenu = new ContactMenu(this, this, mAdapter);

            // Display list
            mListView.setAdapter(mAdapter);
            // The adapter also tracks scroll state; onResume resets that state to idle.
            mListView.setOnScrollListener(mAdapter);
            // Automatic list state saving is off; onSaveInstanceState stores the list state under
            // LIST_STATE_KEY itself.
            mListView.setSaveEnabled(false);

            if (!AppConfig.SEARCH_N_DIAL_MODE_MARKET) {
                mListView.setTextFilterEnabled(true);
            }

            // The title stays hidden until updateTitle shows it after a query; tapping it opens
            // the group dialog.
            mTitleLayout.setVisibility(View.INVISIBLE);
            mTitleLayout.setOnClickListener(this);

            // filter_text is the same view that mSearchFilterText takes in the non-market mode; in
            // market mode a tap on it calls the typed number or shows a tip.
            mTextViewSearch = (TextView) findViewById(R.id.filter_text);
            mTextViewSearch.setOnClickListener(this);

            if (!AppConfig.SEARCH_N_DIAL_MODE_MARKET) {

                mSearchFilterText = (EditText) findViewById(R.id.filter_text);
                if (mSearchFilterText != null) {
                    mSearchFilterText.addTextChangedListener(this);
                    // Here the field is the name filter: typed into, not tapped to call.
                    mSearchFilterText.setOnClickListener(null);
                    mSearchFilterText.setFocusableInTouchMode(true);
                }

                // The dialpad view is looked up here as mDialer and below as mDialpad; in this
                // mode its click opens DialerActivity.
                mDialer = findViewById(R.id.dialpad);
                if (mDialer != null) {
                    mDialer.setVisibility(View.VISIBLE);
                    mDialer.setOnClickListener(this);
                }

            }

            mSearch = findViewById(R.id.title_button_search);
            if (mSearch != null) {
                mSearch.setVisibility(View.VISIBLE);
                mSearch.setOnClickListener(this);
            }

            // The layout must provide these search-and-dial views: they are used here and in the
            // search methods without null checks.
            mSearchInstructionTextView = (TextView) findViewById(R.id.search_instruction_text);
            mSearchInstructionTextView.setOnClickListener(this);

            mSearchAndDialBar = findViewById(R.id.search_and_dial_bar);

            mDialpad = findViewById(R.id.dialpad);
            mDialpad.setOnClickListener(this);

            mHideDialpad = (ImageButton) findViewById(R.id.hide_keypad);
            mHideDialpad.setOnClickListener(this);

            mCall = findViewById(R.id.call);
            mCall.setOnClickListener(this);

            mSaveNumber = (ImageButton) findViewById(R.id.save_number);
            mSaveNumber.setOnClickListener(this);
        }

        // Registers for MainActivity events such as onNewMainEvent; onDestroy removes the
        // registration.
        MainActivity.registerCallback(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onResume");

        }

        // Photo and event caches are dropped on each resume so rows reload them.
        mAdapter.clearPhotoCache();

        mAdapter.clearEventCache();

        // Treats the list as idle on return, whatever scroll state was last reported.
        mAdapter.mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

        // A search left open is closed on return: setDefaultMode tears down the search UI and
        // restores the saved group, then the list is requeried.
        if (mSearchActivated) {
            setDefaultMode();
            startQuery();
        }

        // See if we need to reload the contact list
        if (mReload) {

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "onResume:onReload");
            }
            // Cleared before the query so a later resume reloads only if something marks the list
            // stale again; after a closed search this makes a second startQuery.
            mReload = false;
            startQuery();
        }

        // The contact map observer lives only between onResume and onPause.
        if (AppConfig.ENABLE_CHAT) {
            mAdapter.registerContactMapInfoObserver();
        }
    }

    @Override
    protected void onPause() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onPause");
        }

        // Cancelling makes the tasks close any cursor they already hold in onCancelled instead of
        // handing it to the adapter.
        if (mSocialNetworkQueryTask != null) {
            mSocialNetworkQueryTask.cancel(true);
        }

        if (mSearchQueryTask != null) {
            mSearchQueryTask.cancel(true);
        }

        // cancel pending operations
        mContactAccess.cancelOperation(QUERY_TOKEN);

        // The pending group query was cancelled just above; here pending image loads and delayed
        // adapter work are dropped.
        if (mAdapter != null) {
            mAdapter.clearImageFetching();
            mAdapter.clearDelayedRunner();
            if (AppConfig.ENABLE_CHAT) {
                mAdapter.unregisterContactMapInfoObserver();
            }
        }

        // Hides the name filter and clears its text, which also resets the adapter filter.
        if (!AppConfig.SEARCH_N_DIAL_MODE_MARKET) {
            mSearchEnable = false;
            openSearch(mSearchEnable);
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {

        // Unregistered first so no MainActivity event starts a query during teardown.
        MainActivity.unRegisterCallback(this);

        if (mAdapter != null) {

            // The current cursor is closed before the adapter is detached from it.
            Cursor cursor = mAdapter.getCursor();
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
            mAdapter.setLoading(true);

            mAdapter.changeCursor(null);
            mAdapter.clearImageFetching();
            mAdapter.unregisterEventObserver();

            if (AppConfig.ENABLE_CHAT) {
                mAdapter.unregisterContactMapInfoObserver();
            }

        }
        // A group query still running is cancelled; if one still completes, onQueryComplete finds
        // the adapter null and closes its cursor.
        mContactAccess.cancelOperation(QUERY_TOKEN);

        mAdapter = null;

        super.onDestroy();

    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {

        if (AppConfig.VERBOSE) {
            Log.v("PHONEBOOK", TAG + "onSaveInstanceState");
        }

        // save list view state
        icicle.putParcelable(LIST_STATE_KEY, mListView.onSaveInstanceState());
        // Focus and the selected row are stored with the list state, but onRestoreInstanceState
        // reads none of these three back.
        icicle.putBoolean(FOCUS_KEY, mListView.hasFocus());

        // save the current list selection, this serves the dialpad locating
        // feature
        icicle.putInt(LIST_SELECTED_POS, mListView.getSelectedItemPosition());

        // save the current selection
        icicle.putInt(GROUP_SELECTION_KEY, mDisplayGroupCurrentSelection);

        // setDefaultMode later overwrites the group selection from preferences in each known group
        // case.
        super.onSaveInstanceState(icicle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);

        // Restores only the preselected dialog row; the group itself comes back from preferences.
        mDisplayGroupCurrentSelection = icicle.getInt(GROUP_SELECTION_KEY);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean ret;
        // Delegate context menu callback
        if (mContactMenu.onContextItemSelected(item)) {
            // ContactMenu handled the item, so the list is not marked stale.
            ret = true;
        } else {
            // Items ContactMenu did not handle go to the base class, and the list is requeried on
            // next resume.
            mReload = true;
            ret = super.onContextItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // ContactMenu builds the menu for the long-pressed row.
        mContactMenu.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected Dialog onCreateDialog(int a_Id) {
        // Managed dialogs are created once per id and reused on later showDialog calls, so these
        // builders run only the first time.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        Dialog dialog;
        switch (a_Id) {
            case DIALOG_ROAMING:
                alertDialog.setMessage(R.string.popup_roaming);
                alertDialog.setPositiveButton(R.string.question_response_yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes restarts the sync with roaming allowed; No only closes the dialog.
                        startAllBasesSync(PhoneBookActivity.this, true, true, false, SyncManager.SYNC_TYPE_MANUAL);
                    }

                });

                alertDialog.setNegativeButton(R.string.question_response_no, null);

                dialog = alertDialog.create();
                break;
            case DIALOG_SEARCH_AND_DIAL_TIP:
                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.dialog_search_and_dial_tip, null);

                alertDialog.setView(layout);
                dialog = alertDialog.create();
                break;
            default:
                // Other ids belong to ContactCallTools and need a contact picked with the call
                // key; with none, no dialog is created.
                dialog = (mSelectedContact != null) ? mContactCallTools.onCreateDialog(a_Id, mSelectedContact.mainnameView.getText())
                        : null;
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu a_Menu) {
        super.onCreateOptionsMenu(a_Menu);

        a_Menu.add(Menu.NONE, MENU_ADD, Menu.NONE, R.string.menu_addcontact).setIcon(R.drawable.menu_add);

        a_Menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.menu_info).setIcon(R.drawable.menu_about);

        // Sync items exist only with AppConfig.ENABLE_SYNC.
        if (AppConfig.ENABLE_SYNC) {
            a_Menu.add(Menu.NONE, MENU_SYNC_SETTINGS, Menu.NONE, R.string.menu_sync_settings)
                    .setIcon(R.drawable.icon_settings_normal);

            // Sync now is added only if a network is connected when the menu is first created.
            if (PhoneStateManager.isNetworkConnected(this)) {
                a_Menu.add(Menu.NONE, MENU_SYNC_NOW, Menu.NONE, R.string.menu_sync_now).setIcon(R.drawable.icon_sync_normal);
            }
        }

        if (AppConfig.MENU_DEBUG) {
            a_Menu.add(Menu.NONE, MENU_COPY_DB_SDCARD, Menu.NONE, "Copy db to sdcard");
            a_Menu.add(Menu.NONE, MENU_TST_API, Menu.NONE, "Test API");
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The XOR is true only when the live syncing state differs from mWasSyncing. Example:
        // false with a sync running gives true, so the flag becomes true and the item reads stop
        // sync; on the next open with the sync still running the XOR is false and nothing changes.
        if (AppConfig.ENABLE_SYNC && (mWasSyncing ^ SyncManager.isSyncing(this))) {
            MenuItem syncMenu = menu.findItem(MENU_SYNC_NOW);
            mWasSyncing = !mWasSyncing;
            // the sync item is only present when a network was connected
            if (syncMenu != null) {
                if (mWasSyncing) {
                    syncMenu.setTitle(R.string.action_stop_sync);
                } else {
                    syncMenu.setTitle(R.string.menu_sync_now);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem a_Item) {
        boolean handled = true;

        // Handle all of the possible menu actions.
        switch (a_Item.getItemId()) {

            case MENU_ADD:
                newContact();
                break;

            // Opens the group dialog but reports the item as not handled.
            case MENU_GROUP:
                showGroups();
                handled = false;
                break;

            case MENU_ABOUT:
                showAbout();
                break;

            case MENU_SYNC_SETTINGS:
                startActivityForResult(new Intent(this, SettingsAccountActivity.class), REQUEST_CODE_ABOUT);
                break;

            case MENU_SYNC_NOW:
                // mWasSyncing matches the title last shown, so when the item read stop sync it
                // stops a running sync.
                if (mWasSyncing) {
                    if (SyncManager.isSyncing(this)) {
                        SyncManager.stopSync(this, false);
                    }
                } else {
                    if (mWasSyncing) {
                        if (SyncManager.isSyncing(this)) {
                            SyncManager.stopSync(this, false);
                        }
                    } else if (AppConfig.ENABLE_ROAMING_POPUP) {
                        // The account is checked first; on RESULT_OK onActivityResult posts
                        // mDisplayPopupOrSync.
                        startActivityForResult(new Intent(this, SettingsCheckerActivity.class), REQUEST_CODE_CHECK_ACCOUNT);
                    } else {
                        SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);
                        // When the stored newversion value is 2, a critical update popup is shown
                        // instead of syncing; accepting it downloads the new version and finishes
                        // this activity in onActivityResult.
                        if (settings.getInt("newversion", 0) == 2) {
                            PopupActivity.launchPopup(this, R.string.update_title, R.string.update_critical_text,
                                    R.string.button_yes, R.string.button_no, REQUEST_CODE_VERSION_CRITICAL);
                        } else {
                            startAllBasesSync(this, true, false, false, SyncManager.SYNC_TYPE_MANUAL);
                        }
                    }
                }
                break;

            case MENU_COPY_DB_SDCARD:
                // Debug actions return false, leaving the item open to other handlers.
                FileUtils.runCopyFile(this);
                handled = false;
                break;

            case MENU_TST_API:
                testApi();
                handled = false;
                break;

            default:
                handled = false;
                break;
        }

        return handled;
    }

    /**
     * Builds the group dialog rows: the four built-in filters at rows 0 to 3, then group names
     * from ContactAccess not already listed, then one row per social-network account, with
     * mDisplayGroupCurrentSelection as the checked row.
     */
    private void setGroupEntries(AlertDialog.Builder builder) {

        ArrayList<CharSequence> groups = new ArrayList<CharSequence>(8);
        groups.add(FILTER_GROUP_INDEX_ALL, getString(R.string.filter_contact_all));
        groups.add(FILTER_GROUP_INDEX_WITH_PHONES, getString(R.string.filter_contact_with_phonenumbers));
        groups.add(FILTER_GROUP_INDEX_MY_CONTACTS, getString(R.string.groupNameMyContacts));
        groups.add(FILTER_GROUP_INDEX_STARRED, getString(R.string.filter_starredInAndroid));

        // The cursor is closed in finally, even if reading a name throws.
        final Cursor cursor = mContactAccess.getGroups(true, true);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String groupName = cursor.getString(ContactAccess.GROUPS_COLUMN_INDEX_NAME);
                    // A group name already in the list, built-in label included, is not added
                    // twice.
                    if (!groups.contains(groupName)) {
                        groups.add(groupName);
                    }
                }
            } finally {
                cursor.close();
            }
        }

        // Reset before the accounts are read, so a null SocialNetworkAccess leaves an empty
        // account range.
        miIndexSNGroupMax = -1;
        // Add the social network accounts
        if (mSocialNetworkAccess != null) {
            Cursor cursorContactSN = null;
            cursorContactSN = mSocialNetworkAccess.getAccounts();
            try {
                String strAccountName;
                // First account row. Example: 4 built-in rows plus 2 groups puts it at 6.
                miIndexSNGroupMin = groups.size();
                while (cursorContactSN.moveToNext()) {
                    // column 1: account type, column 0: account id
                    strAccountName = mSocialNetworkAccess.getAccountDisplayName(
                            SocialNetworkType.fromId(cursorContactSN.getInt(AccountColumns.INDEX_TYPE)),
                            cursorContactSN.getInt(AccountColumns.INDEX_ID));
                    // Each account row shows the display name for its type and id.
                    groups.add(strAccountName);
                }
            } finally {
                if (cursorContactSN != null) {
                    cursorContactSN.close();
                }
                // Example: a minimum of 6 with two accounts gives 8; with no account both are
                // equal and the maximum becomes -1.
                miIndexSNGroupMax = groups.size();
                if (miIndexSNGroupMin == miIndexSNGroupMax) {
                    miIndexSNGroupMax = -1;
                }
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "setGroupEntries mSocialNetworkAccess null");
            }
        }

        mDisplayGroups = groups.toArray(new CharSequence[groups.size()]);

        // This activity is the listener, so a row tap arrives in onClick(DialogInterface, int).
        builder.setSingleChoiceItems(mDisplayGroups, mDisplayGroupCurrentSelection, this);
    }

    /**
     * Returns to the saved group: closes any open search and requeries.
     */
    private void updateGroup() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "updateGroup");
        }
        setDefaultMode();
        startQuery();
    }

    /**
     * Closes an active search, then reloads mFilterGroup, its name and the dialog row from
     * preferences; with nothing stored it falls back to all contacts.
     */
    private void setDefaultMode() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "setDefaultMode");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Closing comes first: closeDialer and closeSearch clear mSearchActivated and call
        // updateTitle, so the search UI is gone before the group fields change.
        if (mSearchActivated) {
            if (!AppConfig.SEARCH_N_DIAL_MODE_MARKET) {
                closeDialer();
            } else {
                closeSearch();
            }
        }

        mFilterGroup = prefs.getInt(PREF_FILTER_GROUP, FILTER_GROUP_INDEX_ALL);
        switch (mFilterGroup) {
            case FILTER_GROUP_INDEX_ALL:
                mFilterGroupName = null;
                mDisplayGroupCurrentSelection = FILTER_GROUP_INDEX_ALL;
                break;
            case FILTER_GROUP_INDEX_WITH_PHONES:
                mFilterGroupName = null;
                mDisplayGroupCurrentSelection = FILTER_GROUP_INDEX_WITH_PHONES;
                break;
            case FILTER_GROUP_INDEX_MY_CONTACTS:
                mFilterGroupName = getString(R.string.groupNameMyContacts);
                mDisplayGroupCurrentSelection = FILTER_GROUP_INDEX_MY_CONTACTS;
                break;
            case FILTER_GROUP_INDEX_STARRED:
                mFilterGroupName = getString(R.string.filter_starredInAndroid);
                mDisplayGroupCurrentSelection = FILTER_GROUP_INDEX_STARRED;
                break;
            // For user and social-network groups the saved dialog row is reused, or -1 when none
            // was stored.
            case ContactAccess.FILTER_GROUP_USER: // other contact group
                mFilterGroupName = prefs.getString(PREF_FILTER_GROUP_NAME, null);
                mDisplayGroupCurrentSelection = prefs.getInt(PREF_FILTER_INDEX_GROUP_SELECTION, -1);
                break;
            case FILTER_GROUP_SN_USER:
                mFilterGroupName = prefs.getString(PREF_FILTER_GROUP_NAME, null);
                mFilterGroupUserName = prefs.getString(PREF_FILTER_GROUP_USERNAME, null);
                mDisplayGroupCurrentSelection = prefs.getInt(PREF_FILTER_INDEX_GROUP_SELECTION, -1);
                break;
            // An unknown stored value leaves the name and row as they were.
            default:
                break;
        }
    }

    /**
     * Show a group selection dialog.
     */
    public void showGroups() {
        // Cancel and back both re-enable the title, which the title click disabled; a row choice
        // re-enables it in the dialog onClick.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "showGroups");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(R.string.select_group_title);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                findViewById(R.id.title_layout).setEnabled(true);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                findViewById(R.id.title_layout).setEnabled(true);
            }
        });
        setGroupEntries(builder);
        builder.show();
    }

    private void updateTitle() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "updateTitle");
        }
        String title;
        // During a search the title is removed from the layout and its text is not changed.
        if (mSearchActivated) {
            mTitleLayout.setVisibility(View.GONE);
        } else {
            switch (mFilterGroup) {
                case FILTER_GROUP_INDEX_ALL:
                    title = getResources().getString(R.string.phonebook_title_all_contacts);
                    break;
                case FILTER_GROUP_INDEX_WITH_PHONES:
                    title = getResources().getString(R.string.phonebook_title_phone_only);
                    break;
                case FILTER_GROUP_INDEX_MY_CONTACTS:
                    title = getResources().getString(R.string.groupNameMyContacts);
                    break;
                case FILTER_GROUP_INDEX_STARRED:
                    title = getResources().getString(R.string.filter_starredInAndroid);
                    break;
                case ContactAccess.FILTER_GROUP_USER: // other contact group
                    title = mFilterGroupName;
                    break;
                case FILTER_GROUP_SN_USER:
                    // Example: name Acct and user jo show as Acct (jo), the same form the dialog
                    // row had before onClick split it.
                    if ((mFilterGroupUserName != null) && !TextUtils.isEmpty(mFilterGroupUserName)) {
                        title = mFilterGroupName + " (" + mFilterGroupUserName + ")";
                    } else {
                        title = mFilterGroupName;
                    }
                    break;
                default:
                    title = mFilterGroupName;
                    break;
            }

            mTitleLayout.setVisibility(View.VISIBLE);

            TextView titleFilterCount = (TextView) findViewById(R.id.title_filter_count_text);
            // The count comes from the adapter behind the list. Example: 12 rows give the suffix
            // (12), and zero rows show no suffix.
            int count = mListView.getAdapter().getCount();
            if (count > 0) {
                mTitle.setText(title);
                titleFilterCount.setText(" (" + count + ")");
            } else {
                mTitle.setText(title);
                titleFilterCount.setText("");
            }
        }
    }

    /**
     * Gets the resource id of the label to display as the back label for the
     * page.
     */
    public int getBackRes() {
        // Always the all-contacts back label, whatever group is shown.
        return R.string.phonebook_back_all_contacts;
    }

    /**
     * Show a contact.
     * 
     * @param a_Id the contact id
     */
    protected void showContact(long a_Id) {
        // Hides the name filter first so it is not left open behind the contact card.
        if (mSearchEnable) {
            mSearchEnable = false;
            openSearch(mSearchEnable);
        }

        // The contact URI comes from a handle built with a null context for this id; the card
        // opens with toolbar item 0.
        Intent i = new Intent(Intent.ACTION_VIEW, ContactAccessFactory.create(null, a_Id).getContactBasedUri(), this,
                ContactCardActivity.class);
        i.putExtra("toolbarItemId", 0);

        startActivity(i);
    }

    private void showAbout() {
        startActivityForResult(new Intent(PhoneBookActivity.this, AboutActivity.class), REQUEST_CODE_ABOUT);
    }

    private void newContact() {
        // RESULT_OK from the editor sets mReload so onResume requeries.
        startActivityForResult(new Intent(Intent.ACTION_INSERT, null, this, EditContactActivityEx.class), REQUEST_CODE_ADD_CONTACT);
    }

    private void openDialer() {
        // The name filter is hidden before the separate dialer screen starts.
        openSearch(false);
        startActivity(new Intent(this, DialerActivity.class));
    }

    /**
     * Leaves search in non-market mode: clears the adapter's matched characters, hides the
     * search-and-dial widgets, shows the search button and title, and clears mSearchActivated
     * before updateTitle so the group title is drawn.
     */
    private void closeDialer() {
        mAdapter.clearCharToMatchingTab();

        mSearchAndDialBar.setVisibility(View.GONE);
        closeDialpad();
        mSearchInstructionTextView.setVisibility(View.GONE);
        mTextViewSearch.setVisibility(View.GONE);
        mBackspace.setVisibility(View.GONE);

        if (mSearch != null) {
            mSearch.setVisibility(View.VISIBLE);
        }
        mTitleLayout.setVisibility(View.VISIBLE);
        mSearchActivated = false;

        // getParent() must be a MainActivity for the toolbar call below; the cast throws
        // otherwise.
        updateTitle();

        // Restore the mainMenu
        ((MainActivity) getParent()).showToolbar();
    }

    /**
     * Shows and focuses the typed name filter, or clears it through resetSearch and hides it; it
     * relies on mSearchFilterText, which onCreate sets only in non-market mode.
     */
    private void openSearch(boolean a_Enable) {
        if (a_Enable) {
            mSearchFilterText.setVisibility(View.VISIBLE);
            mSearchFilterText.requestFocus();
        } else {
            resetSearch();
            mSearchFilterText.setVisibility(View.GONE);
        }

    }

    /**
     * Market-mode search-and-dial: hides MainActivity's toolbar, the title and add button, shows
     * an empty number field with instructions and backspace, wires the dialpad keys and opens the
     * dialpad. It sets mSearchActivated but starts no query, so the list keeps its rows until the
     * first digit.
     */
    private void openSearch() {
        mAdapter.clearCharToMatchingTab();

        // Remove the mainMenu
        ((MainActivity) getParent()).hideToolbar();

        if (mSearch != null) {
            mSearch.setVisibility(View.GONE);
        }
        mTitleLayout.setVisibility(View.GONE);

        if (mAdd != null) {
            mAdd.setVisibility(View.GONE);
        }

        mSearchInstructionTextView.setVisibility(View.VISIBLE);

        mTextViewSearch.setVisibility(View.VISIBLE);
        mTextViewSearch.setText("");

        mBackspace.setVisibility(View.VISIBLE);

        // disable call and save button until one number is entered
        mCall.setEnabled(false);
        // Save also gets its disabled icon; addNumberToFilter restores the normal one on the first
        // digit.
        mSaveNumber.setEnabled(false);
        mSaveNumber.setImageResource(R.drawable.bt1_icon_save_disabled);

        // Keys are wired only when the layout has the digit buttons.
        View view = findViewById(R.id.one);
        if (view != null) {
            setupDialpad();
        }

        mSearchAndDialBar.setVisibility(View.VISIBLE);
        openDialpad();

        mSearchActivated = true;

    }

    /**
     * Reverse of openSearch(): clears matched characters, hides the search widgets, restores the
     * search button, title and, in market mode, the add button, and clears mSearchActivated before
     * updateTitle so the title is drawn.
     */
    private void closeSearch() {
        mAdapter.clearCharToMatchingTab();

        mSearchAndDialBar.setVisibility(View.GONE);
        closeDialpad();
        mSearchInstructionTextView.setVisibility(View.GONE);
        mTextViewSearch.setVisibility(View.GONE);
        mBackspace.setVisibility(View.GONE);

        if (mSearch != null) {
            mSearch.setVisibility(View.VISIBLE);
        }

        mTitleLayout.setVisibility(View.VISIBLE);

        if (AppConfig.SEARCH_N_DIAL_MODE_MARKET && mAdd != null) {
            mAdd.setVisibility(View.VISIBLE);
        }
        mSearchActivated = false;

        updateTitle();

        // Restore the mainMenu
        ((MainActivity) getParent()).showToolbar();
    }

    /**
     * Acts only on a change, keeping the toggle icon in step: collapse icon while open, expand
     * icon while closed.
     */
    private void openDialpad() {
        if (mDialpad.getVisibility() != View.VISIBLE) {
            mDialpad.setVisibility(View.VISIBLE);
            mHideDialpad.setImageResource(R.drawable.bt1_icon_dialer_collapse);
        }
    }

    private void closeDialpad() {
        if (mDialpad.getVisibility() != View.GONE) {
            mDialpad.setVisibility(View.GONE);
            mHideDialpad.setImageResource(R.drawable.bt1_icon_dialer_expand);
        }
    }

    /**
     * setup the dialer
     */
    private void setupDialpad() {
        // Each key reports to onClick; one and zero also take long presses, for voice mail and for
        // a plus sign.
        View view;

        view = findViewById(R.id.one);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        findViewById(R.id.two).setOnClickListener(this);
        findViewById(R.id.three).setOnClickListener(this);
        findViewById(R.id.four).setOnClickListener(this);
        findViewById(R.id.five).setOnClickListener(this);
        findViewById(R.id.six).setOnClickListener(this);
        findViewById(R.id.seven).setOnClickListener(this);
        findViewById(R.id.eight).setOnClickListener(this);
        findViewById(R.id.nine).setOnClickListener(this);
        findViewById(R.id.star).setOnClickListener(this);

        view = findViewById(R.id.zero);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);

        findViewById(R.id.pound).setOnClickListener(this);
    }

    /**
     * Opens the contact card of the clicked list item.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int a_Position, long a_Id) {
        // Rows carry their ContactListItemCache as tag; a row without one is ignored.
        final ContactListAdapter.ContactListItemCache cache = (ContactListAdapter.ContactListItemCache) view.getTag();
        if (cache != null) {
            showContact(cache.contactInfos.contactId);
        }
    }

    /**
     * Called from myLinearLayout when it has changed by layout
     * 
     * @param w Current width of the view.
     * @param h Current height of the view.
     * @param oldw Old width of the view.
     * @param oldh Old height of the view.
     */
    @Override
    public void onMyLinearLayoutSizeChanged(int w, int h, int oldw, int oldh) {
    }

    @Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
        // Only RESULT_OK changes anything; other results for these requests are ignored.
        switch (a_RequestCode) {
            case REQUEST_EDIT_CONTACT:
            case REQUEST_CODE_SHOW_CONTACT:
            case REQUEST_CODE_ADD_CONTACT:
                // Contact changes only mark the list stale; onResume runs on return and does the
                // requery.
                if (a_ResultCode == RESULT_OK) {
                    mReload = true;
                }
                break;
            case REQUEST_CODE_CHECK_ACCOUNT:
                if (a_ResultCode == RESULT_OK) {
                    // Posted rather than run inline, so it runs after this callback returns.
                    mHandler.post(mDisplayPopupOrSync);
                }
                break;
            case REQUEST_CODE_VERSION_CRITICAL:
                if (a_ResultCode == RESULT_OK) {
                    MainActivity.startDownloadNewVersion(this);
                    // The activity finishes with RESULT_CANCELED once the download is started.
                    setResult(RESULT_CANCELED);
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handler on the thread that creates the activity, used to post mDisplayPopupOrSync.
     */
    private final Handler mHandler = new Handler();

    /**
     * Starts a manual sync unless the device is roaming without the stored roaming permission, in
     * which case DIALOG_ROAMING asks first.
     */
    private final Runnable mDisplayPopupOrSync = new Runnable() {
        @Override
        public void run() {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "mDisplayPopupOrSync.run()");
            }

            SharedPreferences settings = getSharedPreferences("Settings", Context.MODE_PRIVATE);

            // With AppConfig.SYNC_OVER_WIFI, a Wi-Fi connection skips the roaming check.
            if (AppConfig.SYNC_OVER_WIFI && PhoneStateManager.isWifiNetWork(PhoneBookActivity.this)) {
                startAllBasesSync(PhoneBookActivity.this, true, false, false, SyncManager.SYNC_TYPE_MANUAL);
            } else if (settings.getBoolean("roaming", false) || !PhoneStateManager.isRoamingNetwork(PhoneBookActivity.this)) {
                startAllBasesSync(PhoneBookActivity.this, true, false, false, SyncManager.SYNC_TYPE_MANUAL);
            } else {
                showDialog(DIALOG_ROAMING);
            }
        }
    };

    @Override
    public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
        boolean ret;
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onKeyDown=" + a_KeyCode);
        }

        switch (a_KeyCode) {
            // Market mode opens search-and-dial; otherwise the name filter toggles only for the
            // groups runQuery can filter (all, with phones, starred) and is forced closed for the
            // rest.
            case KeyEvent.KEYCODE_SEARCH:
                if (AppConfig.SEARCH_N_DIAL_MODE_MARKET) {
                    openSearch();

                } else {
                    switch (mFilterGroup) {
                        case FILTER_GROUP_INDEX_ALL:
                        case FILTER_GROUP_INDEX_WITH_PHONES:
                        case FILTER_GROUP_INDEX_STARRED:
                            mSearchEnable = !mSearchEnable;
                            openSearch(mSearchEnable);
                            break;
                        default:
                            if (mSearchEnable) {
                                mSearchEnable = false;
                                openSearch(mSearchEnable);
                            }
                            break;
                    }
                }

                ret = true;
                break;

            case KeyEvent.KEYCODE_BACK:
                if (mSearchActivated) {
                    // updateGroup runs while mSearchActivated is still true, so setDefaultMode
                    // closes the search UI before restoring the group.
                    updateGroup();

                    mSearchActivated = false;
                    if (!AppConfig.SEARCH_N_DIAL_MODE_MARKET) {
                        openSearch(false);
                    }

                    ret = true;
                } else {
                    ret = super.onKeyDown(a_KeyCode, a_Event);
                }
                break;

            case KeyEvent.KEYCODE_CALL:
                // Calls the contact of the selected row; with no selected row the key is still
                // consumed.
                if ((mListView != null) && (mListView.getSelectedView() != null)) {
                    mSelectedContact = (ContactListAdapter.ContactListItemCache) mListView.getSelectedView().getTag();

                    // It is possible for there to be no selection on the phone
                    // book, in which case
                    // the current view will be null. We will simply do nothing.
                    if (mSelectedContact == null) {
                        return true;
                    }

                    mContactCallTools.setContactHandle(ContactAccessFactory.create(this, mSelectedContact.contactInfos.contactId));
                    mContactCallTools.call();
                }
                ret = true;
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "onKeyDown up");
                }
                // reopen the dialpad when going up from the first item
                if ((mListView.getSelectedItemPosition() == 0) && mSearchActivated) {
                    openDialpad();
                    ret = true;
                } else {
                    // Returning false lets the list move its selection.
                    ret = false;
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "onKeyDown down");
                }
                // Moving down always collapses the dialpad and leaves the key to the list.
                closeDialpad();
                ret = false;
                break;

            default:
                ret = super.onKeyDown(a_KeyCode, a_Event);
                break;
        }
        return ret;

    }

    @Override
    public void onItemSelected(AdapterView<?> a_Parent, View a_View, int a_Position, long a_Id) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onItemSelected, pos=" + a_Position + ", previous pos=" + mPreviousSelectedItemPosition);
        }
        // Collapses an open dialpad when the selection moves down. Example: previous -1 and
        // position 0 closes it on the first selection; a move from 3 to 2 leaves it open.
        if ((a_Position > mPreviousSelectedItemPosition) && (mDialpad.getVisibility() == View.VISIBLE)) {
            closeDialpad();
        }
        mPreviousSelectedItemPosition = a_Position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> a_Arg0) {
    }

    /**
     * Handles clicks on the title bar, the dialpad and the search and dial
     * buttons.
     */
    @Override
    public void onClick(View view) {
        // Digit keys append to the search field through addNumberToFilter; the other ids drive
        // search, dialpad, calling and saving.
        switch (view.getId()) {

            case R.id.dialpad: {
                if (!AppConfig.SEARCH_N_DIAL_MODE_MARKET) {
                    // In non-market mode the dialpad view opens the separate dialer.
                    openDialer();
                }
                break;
            }
            case R.id.one: {
                addNumberToFilter("1");
                break;
            }
            case R.id.two: {
                addNumberToFilter("2");
                break;
            }
            case R.id.three: {
                addNumberToFilter("3");
                break;
            }
            case R.id.title_button_search: {
                if (AppConfig.SEARCH_N_DIAL_MODE_MARKET) {
                    openSearch();
                } else {
                    // Same rules as the search key in onKeyDown; return ends the method here.
                    switch (mFilterGroup) {
                        case FILTER_GROUP_INDEX_ALL:
                        case FILTER_GROUP_INDEX_WITH_PHONES:
                        case FILTER_GROUP_INDEX_STARRED:
                            mSearchEnable = !mSearchEnable;
                            openSearch(mSearchEnable);
                            return;
                        default:
                            if (mSearchEnable) {
                                mSearchEnable = false;
                                openSearch(mSearchEnable);
                            }
                            return;
                    }
                }
                break;
            }
            case R.id.title_layout: {
                // The title stays disabled while the dialog is up; each way out of the dialog
                // re-enables it.
                findViewById(R.id.title_layout).setEnabled(false);
                showGroups();
                break;
            }

            case R.id.filter_text: {
                String phoneNumber = mTextViewSearch.getText().toString();

                // An empty field shows the usage tip; otherwise the typed number is called.
                if (TextUtils.isEmpty(phoneNumber)) {
                    showDialog(DIALOG_SEARCH_AND_DIAL_TIP);
                } else {
                    ContactCallTools.callNumber(this, phoneNumber);
                }
                break;
            }

            case R.id.title_button_add: {
                newContact();
                break;
            }
            case R.id.title_button_backspace: {
                // Example: 512 becomes 51 and the adapter drops its last matching character; 5
                // becomes empty, length minus one is 0, so instructions return and call and save
                // are disabled. An empty field leaves the adapter as is but still resets the
                // buttons.
                char[] currentText = mTextViewSearch.getText().toString().toCharArray();
                if (currentText.length > 0) {
                    mTextViewSearch.setText(currentText, 0, currentText.length - 1);
                    mAdapter.deleteCharToMatchingTab();
                }

                if ((currentText.length - 1) <= 0) {
                    mSearchInstructionTextView.setVisibility(View.VISIBLE);
                    mSaveNumber.setEnabled(false);
                    mCall.setEnabled(false);
                }
                // Requeries even when nothing was removed.
                startQuery();

                break;
            }
            case R.id.four: {
                addNumberToFilter("4");
                break;
            }
            case R.id.five: {
                addNumberToFilter("5");
                break;
            }
            case R.id.six: {
                addNumberToFilter("6");
                break;
            }
            case R.id.seven: {
                addNumberToFilter("7");
                break;
            }
            case R.id.eight: {
                addNumberToFilter("8");
                break;
            }
            case R.id.nine: {
                addNumberToFilter("9");
                break;
            }
            case R.id.star: {
                addNumberToFilter("*");
                break;
            }

            case R.id.zero: {
                addNumberToFilter("0");
                break;
            }

            case R.id.pound: {
                addNumberToFilter("#");
                break;
            }

            case R.id.hide_keypad: {
                if (mDialpad.getVisibility() == View.GONE) {
                    openDialpad();
                } else {
                    closeDialpad();
                }
                break;
            }
            case R.id.call: {
                // An empty field makes the call button do nothing.
                if (!TextUtils.isEmpty(mTextViewSearch.getText())) {
                    ContactCallTools.callNumber(this, mTextViewSearch.getText().toString());
                }
                break;
            }

            case R.id.save_number: {
                String phoneNumber = mTextViewSearch.getText().toString();

                if (!TextUtils.isEmpty(phoneNumber)) {
                    // Opens the contact list in insert-or-edit mode with the number, to add it to
                    // a new or existing contact.
                    Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT, null, this, ContactListActivity.class);
                    intent.putExtra("PHONE_NUMBER", phoneNumber);
                    startActivityForResult(intent, REQUEST_CODE_ADD_TO_CONTACT);
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // True marks the long press handled, so no click follows for these keys.
        boolean ret = false;
        switch (v.getId()) {
            case R.id.one:
                ret = true;
                // A long press on one calls voice mail instead of adding a digit.
                ContactCallTools.callVoiceMail(this);
                break;

            case R.id.zero:
                ret = true;
                addNumberToFilter("+");
                break;

            case R.id.title_button_backspace:
                ret = true;
                // Clears the whole number and the adapter's matched characters, and resets the
                // widgets as if nothing were typed; no query is started here.
                mTextViewSearch.setText("");
                mAdapter.clearCharToMatchingTab();
                mSearchInstructionTextView.setVisibility(View.VISIBLE);
                mSaveNumber.setEnabled(false);
                mCall.setEnabled(false);

            default:
                break;
        }
        return ret;
    }

    private void addNumberToFilter(String number) {
        int filterSize = mTextViewSearch.getText().length();
        // The first character enables call and save, restores the save icon and hides the
        // instructions.
        if (filterSize == 0) {
            mSearchInstructionTextView.setVisibility(View.GONE);
            mCall.setEnabled(true);
            mSaveNumber.setEnabled(true);
            mSaveNumber.setImageResource(R.drawable.bt1_icon_save);
        }

        // Example: at 14 characters the key is appended, giving 15; at 15 further keys change
        // nothing. Only the first character of the key string is matched, and each accepted key
        // requeries.
        if (filterSize < SEARCH_FILTER_MAX_SIZE) {
            mTextViewSearch.append(number);
            mAdapter.addCharToMatchingTab(number.charAt(0));
            startQuery();
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int a_Which) {

        // This cleanup runs for every click: title re-enabled, name filter closed, keyboard hidden
        // and user name cleared.
        findViewById(R.id.title_layout).setEnabled(true);

        if (!AppConfig.SEARCH_N_DIAL_MODE_MARKET) {

            mSearchEnable = false;
            openSearch(mSearchEnable);
        }
        Utils.hideKeyBoard(this, mTitle);
        mFilterGroupUserName = null;
        // A negative button value is not a row, so it ends here.
        if (a_Which == DialogInterface.BUTTON_NEGATIVE) {
            return;
        }
        mDisplayGroupOriginalSelection = mDisplayGroupCurrentSelection;
        // a_Which is the tapped row in mDisplayGroups.
        mDisplayGroupCurrentSelection = a_Which;

        // Only a changed row updates and saves the filter; picking the same row requeries just
        // when a search is active.
        if (mDisplayGroupOriginalSelection != mDisplayGroupCurrentSelection) {
            if (mDisplayGroupCurrentSelection == FILTER_GROUP_INDEX_ALL) { // "All contacts"
                mFilterGroup = FILTER_GROUP_INDEX_ALL;
                mFilterGroupName = null;

            } else if (mDisplayGroupCurrentSelection == FILTER_GROUP_INDEX_WITH_PHONES) { // "All contacts
                                                             // with phones"
                mFilterGroup = FILTER_GROUP_INDEX_WITH_PHONES;
                mFilterGroupName = null;
            } else if (mDisplayGroupCurrentSelection == FILTER_GROUP_INDEX_MY_CONTACTS) { // "My contacts"
                mFilterGroup = FILTER_GROUP_INDEX_MY_CONTACTS;
                mFilterGroupName = getString(R.string.groupNameMyContacts);
            } else if (mDisplayGroupCurrentSelection == FILTER_GROUP_INDEX_STARRED) { // "Starred contacts"
                mFilterGroup = FILTER_GROUP_INDEX_STARRED;
                mFilterGroupName = getString(R.string.filter_starredInAndroid);
            } else if ((mDisplayGroupCurrentSelection >= miIndexSNGroupMin) && (mDisplayGroupCurrentSelection <= miIndexSNGroupMax)) {
                // The row lies in the social-network account range set by setGroupEntries.
                mFilterGroup = FILTER_GROUP_SN_USER;
                mFilterGroupName = mDisplayGroups[mDisplayGroupCurrentSelection].toString();

                // Splits a label such as Acct (jo): the ( is at 5 and the ) at 8, so the user name
                // is jo and the name is the text before index 4, Acct, without the space before
                // the bracket.
                int pos = mFilterGroupName.indexOf("(");
                int pos2 = mFilterGroupName.lastIndexOf(")");
                if ((pos > 0) && (pos2 > 0)) {
                    mFilterGroupUserName = mFilterGroupName.substring(pos + 1, pos2);
                    mFilterGroupName = mFilterGroupName.substring(0, pos - 1);
                }
            } else {
                // Any other row is a user group, identified by its label.
                mFilterGroup = ContactAccess.FILTER_GROUP_USER; // other contact group
                mFilterGroupName = mDisplayGroups[mDisplayGroupCurrentSelection].toString();
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // Saved with commit so setDefaultMode restores this group later.
            prefs.edit().putInt(PREF_FILTER_GROUP, mFilterGroup).putString(PREF_FILTER_GROUP_NAME, mFilterGroupName)
                    .putInt(PREF_FILTER_INDEX_GROUP_SELECTION, mDisplayGroupCurrentSelection)
                    .putString(PREF_FILTER_GROUP_USERNAME, mFilterGroupUserName).commit();
            startQuery();
        } else {
            if (mSearchActivated) {
                startQuery();
            }
        }
        // Tapping a single-choice row does not close the dialog by itself, so it is dismissed
        // here.
        dialogInterface.dismiss();
     }

    /**
     * Reloads the list from the source chosen by mFilterGroup and mSearchActivated, and sets the
     * search button's visibility for that source.
     */
    private void startQuery() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "startQuery");
        }

        // Social-network group: search is turned off and hidden, and a background task loads the
        // friends linked to the account type named by mFilterGroupName.
        if (mFilterGroup == FILTER_GROUP_SN_USER) {
            mSearchActivated = false;

            if (mSearch != null) {
                mSearch.setVisibility(View.INVISIBLE);
            }

            mSocialNetworkQueryTask = new AsyncTask<Void, Void, Cursor>() {
                private Cursor mResult;

                @Override
                protected Cursor doInBackground(Void... params) {
                    // A name that maps to no type yields no cursor, and onPostExecute then leaves
                    // the list unchanged.
                    SocialNetworkType socialNetworkType = SocialNetworkType.fromName(mFilterGroupName);
                    Cursor cursor;
                    if (socialNetworkType == null) {
                        cursor = null;
                    } else {
                        mResult = mSocialNetworkAccess.getLinkedFriendsForAccountTypeWithContactInfo(socialNetworkType.getId());
                        cursor = mResult;
                    }
                    return cursor;
                }

                @Override
                protected void onPostExecute(Cursor result) {
                    // The result is closed when the activity is finishing or the task was
                    // cancelled; otherwise the adapter takes it and the title count is refreshed.
                    if (isFinishing() || (result == null)) {
                        if (result != null) {
                            result.close();
                        }
                    } else if (isCancelled() && (result != null)) {
                        result.close();
                    } else {
                        mAdapter.changeCursor(result);
                        updateTitle();
                    }
                }

                @Override
                protected void onCancelled() {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "onCancelled");
                    }
                    if (mResult != null) {
                        mResult.close();
                    }
                }

            }.execute();
        } else {
            // Market mode shows the search button whenever no search is open; the other mode shows
            // it only for groups runQuery can filter.
            if (AppConfig.SEARCH_N_DIAL_MODE_MARKET) {

                if (!mSearchActivated && (mSearch != null)) {
                    mSearch.setVisibility(View.VISIBLE);
                }

            } else {
                switch (mFilterGroup) {
                    case FILTER_GROUP_INDEX_ALL:
                    case FILTER_GROUP_INDEX_WITH_PHONES:
                    case FILTER_GROUP_INDEX_STARRED:
                        if (mSearch != null) {
                            mSearch.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        if (mSearch != null) {
                            mSearch.setVisibility(View.INVISIBLE);
                        }
                        break;
                }
            }

            if (mSearchActivated) {

                // Matches contacts against the adapter's matched characters and the digits in the
                // search field.
                mSearchQueryTask = new AsyncTask<Void, Void, Cursor>() {
                    private Cursor mResult;

                    @Override
                    protected Cursor doInBackground(Void... params) {
                        Cursor cursor;
                        if (mAdapter == null) {
                            cursor = mResult = null;
                        } else {
                            mResult = mContactAccess.getFilteredContactList(mAdapter.getMatchingCharacters(), mTextViewSearch.getText()
                                    .toString().toCharArray());
                            cursor = mResult;
                        }
                        return cursor;
                    }

                    @Override
                    protected void onPostExecute(Cursor result) {
                        // While the activity is paused the result is closed; a null result leaves
                        // the list as it was.
                        if (isPaused()) {
                            if (result != null) {
                                result.close();
                            }
                        } else if (isCancelled() && (result != null)) {
                            result.close();
                        } else if (result != null) {
                            mAdapter.changeCursor(result);
                        }
                    }

                    @Override
                    protected void onCancelled() {
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK", TAG + "onCancelled");
                        }
                        if (mResult != null) {
                            mResult.close();
                        }
                    }

                }.execute();
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "startQuery, filter=" + mFilterGroup + ", filtername=" + mFilterGroupName);
                }
                // Group query under QUERY_TOKEN, which onPause and onDestroy cancel; its cursor
                // arrives in onQueryComplete.
                mContactAccess.getContactsOfGroup(QUERY_TOKEN, null, mFilterGroup, mFilterGroupName, null);
            }
        }
    }

    @Override
    public void onNewMainEvent(int a_Count) {
        // Each main event from MainActivity refreshes the list unless the activity is finishing.
        if (!isFinishing()) {
            startQuery();
        }
    }

    @Override
    public void onNewEvent(int a_Count) {
    }

    @Override
    public void onDeletedEvents() {

    }

    @Override
    public void onDeletedContactEvents(boolean a_ReloadEvents) {

    }

    @Override
    public void onAdapterContentChanged(CharSequence a_TextFilter) {
        // The title count is refreshed first, then the list is requeried.
        updateTitle();
        startQuery();
    }

    public static void doResetSyncInfo(Context a_Context, boolean resetUrl) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "doResetSyncInfo");
        }
        // Clears the stored interruption marker and the popup-after-changes flag, then cleans the
        // sync service.
        SharedPreferences settings = a_Context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("syncinterrupted", 0);
        editor.putBoolean("popupAfterNChanges", false);
        editor.commit();

        SyncManager.cleanService(a_Context);

        // With resetUrl, the default account at index 0 takes the server URL SyncManager gives and
        // is saved.
        if (resetUrl) {
            TVoxSyncAccount syncAccount = TVoxSyncAccount.getDefault(a_Context, 0);
            syncAccount.SyncServerUrl = SyncManager.getServerUrl(a_Context);
            syncAccount.save(a_Context);
        }

    }

    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (AppConfig.DEBUG) {
            if (cursor == null) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "onQueryComplete token=" + token + ", cursor null");
                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "onQueryComplete token=" + token + ", " + cursor.getCount() + " elts");
                }
            }
        }

        // A result arriving after finish or onDestroy is closed, since no adapter takes it.
        if (isFinishing() || (mAdapter == null)) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }

        // Clears the loading state and reattaches adapter and scroll listener before the cursor is
        // swapped in.
        mAdapter.setLoading(false);
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(mAdapter);

        mAdapter.changeCursor(cursor);

        // set the title
        updateTitle();
    }

    /**
     * Test API ...
     */
    public void testApi() {
        // Debug menu hook; it only logs.
        if (AppConfig.DEBUG) {
            Log.d("QueryHandler", TAG + "TestApi");
        }
    }

    @Override
    public void deleteContactCallback(long contactId) {
        // Deletes the contact, broadcasts the change for the sync client and requeries now;
        // mReload also makes the next resume requery.
        if (!isFinishing()) {
            mContactAccess.deleteContact(ContactAccessFactory.create(contactId));
            mReload = true;
            sendBroadcast(new Intent("com.dalvato.sync.client.phonebook.contactmodified"));
            startQuery();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Non-market name filter: each edit sets mSearchActivated from whether text remains, then
        // filters through the adapter, whose query provider is runQuery.
        Filter f = mAdapter.getFilter();
        mSearchActivated = (s != null) && (s.length() > 0);
        // The adapter must supply a Filter; otherwise this throws.
        if (f == null) {
            throw new IllegalStateException("You cannot call onTextChanged with a non "
                    + "filterable adapter");
        }

        f.filter(s, mListView);

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    // Clears the search filter and its text
    private void resetSearch() {
        // Filters with empty text first; setText then notifies the text watcher, so onTextChanged
        // runs with empty text and clears mSearchActivated.
        Filter f = mAdapter.getFilter();
        f.filter("", mListView);
        mSearchFilterText.setText("");
    }

    @Override
    public Cursor runQuery(CharSequence constraint) {
        Cursor cursor;

        // Only the all, with-phones and starred groups are queried with the typed constraint,
        // matching the groups where the name filter can be opened.
        switch (mFilterGroup) {
            case FILTER_GROUP_INDEX_ALL:
                cursor = mContactAccess.queryContactList(null, null, constraint.toString());
                break;

            case FILTER_GROUP_INDEX_WITH_PHONES:
                cursor = mContactAccess.queryContactList(new int[] {
                    1
                }, null, constraint.toString());
                break;

            case FILTER_GROUP_INDEX_STARRED:
                cursor = mContactAccess.queryContactList(new int[] {
                    3
                }, null, constraint.toString());
                break;

            // Other groups return the adapter's current cursor, so filtering leaves the list as it
            // is.
            default:
                cursor = mAdapter.getCursor();
                break;
        }

        return cursor;
    }

}
