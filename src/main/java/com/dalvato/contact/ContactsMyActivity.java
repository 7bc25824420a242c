/*
 * Shows the device's contacts as a searchable list, with per-contact context actions and an
 * options menu, and leaves the help, view and delete actions to subclasses. onCreate builds the
 * views, the adapter and a wake lock; onResume calls startQuery, which closes the old cursor and
 * starts an asynchronous query whose cursor comes back in onQueryComplete. onQueryComplete gives
 * that cursor to the adapter, restores any saved list position, refreshes the count title and
 * reapplies the search text. Text typed in the search field goes through the adapter's Filter to
 * runQuery, which fetches a filtered cursor from mContactAccess. mSelectedContact and mDeleteUri
 * are set when a row's context menu is built or an item chosen, and are read later when edit or
 * delete results return in onActivityResult.
 */
package com.dalvato.contact;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.tools.ContactCallTools;
import com.dalvato.widget.MyActivity;
import com.dalvato.widget.MyMenu;

/**
 * Base activity displaying the contact list.
 */
public abstract class ContactsMyActivity extends MyActivity implements
        AdapterView.OnItemClickListener, TextWatcher, FilterQueryProvider, ContactAccess.QueryHandler {

    /**
     * Message code handled by mHandler; the handler is passed to ContactListAdapter in
     * createAdapter, so the adapter can post it to recompute the title.
     */
    protected static final int REFRESH_TITLE = 1;
    private static final String TAG = "ContactsMyActivity - ";

    /**
     * Options menu item ids, matched in onOptionsItemSelected; MENU_FOREIGN is not added by this
     * class.
     */
    public static final int MENU_FOREIGN = 0;
    public static final int MENU_HELP = 1;
    public static final int MENU_ADD_CONTACT = 2;
    public static final int MENU_MULTIPLE_DELETE = 3;

    // Dialog Id
    public static final int DIALOG_PHONES_LIST = 1;
    public static final int DIALOG_EMAILS_LIST = 2;
    public static final int DIALOG_DELETE = 3;
    public static final int DIALOG_DELETE_SMS = 4;

    /**
     * Request codes for started activities. Adding and editing share REQUEST_CODE_EDIT_CONTACT, so
     * both results take the same branch in onActivityResult.
     */
    public static final int REQUEST_CODE_SHOW_CONTACT = 4;
    public static final int RESULT_DELETED = 5;
    public static final int REQUEST_CODE_CALL = 13;
    public static final int REQUEST_CODE_HELP = 12;
    public static final int REQUEST_CODE_ADD_CONTACT = 21;
    public static final int REQUEST_CODE_CONFIRM_DELETE = 18;
    public static final int REQUEST_CODE_DELETE_CONTACTS = 20;
    public static final int REQUEST_CODE_EDIT_CONTACT = 19;

    // Menu id
    private static final int MENU_ITEM_VIEW_CONTACT = 1;
    /**
     * Context menu item ids. Their on-screen order comes from separate order values (10 to 60)
     * given in onCreateContextMenu.
     */
    private static final int MENU_ITEM_CALL = 2;
    private static final int MENU_ITEM_SEND_SMS = 4;
    private static final int MENU_ITEM_LOCALIZE = 6;
    private static final int MENU_ITEM_EDIT_CONTACT = 8;
    private static final int MENU_ITEM_DELETE_CONTACT = 9;

    /**
     * Passed to startContactListQuery and echoed back as the token in onQueryComplete, where it is
     * only logged.
     */
    private static final int QUERY_TOKEN = 42;

    /**
     * Created in onCreate from mContext. It runs the list query, the filter queries, the field
     * lookups for the context menu and batch deletes, and reports list results back to this
     * activity as its QueryHandler.
     */
    protected ContactAccess mContactAccess;

    private ContactCallTools mCallTools;
    protected LinearLayout mContactsList;
    protected ListView mListView;
    /**
     * Stays null if the layout has no contacts_list container; its cursor is swapped by startQuery
     * and onQueryComplete and closed in onDestroy.
     */
    public ContactListAdapter mAdapter;
    private EditText mEditTextSearch;
    private TextView mTitle;
    /**
     * True while the search field holds text. Set in onTextChanged and read by dispatchKeyEvent to
     * decide whether Back clears the search.
     */
    public boolean mSearchActivated;
    /**
     * Row cache of the contact last chosen through a context menu or the call key;
     * onActivityResult clears its adapter cache after an edit, and onCreateDialog uses its name.
     */
    protected ContactListItemCache mSelectedContact;

    /**
     * Raw-contact URI chosen for deletion from the context menu; kept so a RESULT_OK for
     * REQUEST_CODE_CONFIRM_DELETE can delete it.
     */
    private Uri mDeleteUri;
    /**
     * First non-empty address of the contact whose context menu was built last, or null; the
     * Localize item shows it on a map.
     */
    private String mAddress;

    /**
     * Saved ListView state from onRestoreInstanceState. It is applied once, after data arrives in
     * onQueryComplete, then set back to null.
     */
    protected Parcelable mListState = null;
    private static final String LIST_STATE_KEY = "liststate";
    private static final String FOCUS_KEY = "listfocused";
    private static final String LIST_FIRST_VISIBLE_POS = "listfirstvisiblepos";

    /**
     * Whether the list had focus when state was saved; consumed together with mListState.
     */
    protected boolean mListHasFocus;
    /**
     * Row to scroll to after each query completes. Values above -1 trigger setSelectionFromTop;
     * onDestroy sets it to 0 so a restart shows the top.
     */
    protected int mFirstVisiblePos;

    /**
     * Acquired in onResume until sync ends; not reference counted, so one release undoes any
     * number of acquires.
     */
    public PowerManager.WakeLock mWakeLock;

    /**
     * Runs on the thread that creates the activity, so setDefaultTitle touches the views on the UI
     * thread.
     */
    public final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "handleMessage");
            }

            switch (msg.what) {

                case REFRESH_TITLE:
                    setDefaultTitle();
                    break;
            }
        };
    };

    /**
     * Set once by EndSyncReceiver. While false, each onResume takes the wake lock again.
     */
    public boolean mSyncTerminated;
    protected EndSyncReceiver mEndSyncReceiver;

    /**
     * Called when the activity is starting. This is where most initialization
     * should go
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set view
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.contact_activity);

        // Created before createAdapter, which registers this activity as its query handler.
        mContactAccess = ContactAccessFactory.create(mContext);

        mCallTools = new ContactCallTools(mContext);

        mTitle = (TextView) findViewById(R.id.list_header);

        mEditTextSearch = (EditText) findViewById(R.id.filter_text);

        // Every edit of the search text reaches onTextChanged and so the adapter filter.
        mEditTextSearch.addTextChangedListener(this);

        // A click on an already focused field raises no focus change, so the keyboard is also
        // requested here.
        mEditTextSearch.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                openSearch();
            }
        });

        // Gaining focus shows the keyboard and losing it hides it.
        mEditTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {

                    openSearch();
                } else {

                    hideKeyBoard();
                }
            }
        });

        // Focus goes to the header instead of the search field; onResume repeats this.
        mTitle.requestFocus();

        // Initialize the list
        createAdapter();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Bright screen wake lock that also turns the screen on when acquired and keeps it lit
        // briefly after release.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "SyncUIWakeLock");

        mWakeLock.setReferenceCounted(false);
    }

    /**
     * On créé l'adapter pour récupérer les données à afficher
     */
    protected void createAdapter() {

        // All list setup depends on this container being in the layout; without it mListView and
        // mAdapter are left unset.
        mContactsList = (LinearLayout) findViewById(R.id.contacts_list);
        if (mContactsList != null) {

            mListView = (ListView) findViewById(android.R.id.list);
            mListView.setOnItemClickListener(this);

            LayoutInflater factory = (LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Shown by the ListView while the adapter has no rows, including while the first query
            // is still running.
            mListView.setEmptyView(factory.inflate(R.layout.contact_empty_view,
                    null, false));

            // Starts with a null cursor; the real cursor arrives through onQueryComplete.
            mAdapter = new ContactListAdapter(mContext,
                    R.layout.contacts_list_item, null, mHandler, true);

            // Filtering calls runQuery on this activity, so filtered rows come from mContactAccess
            // rather than from the adapter's current cursor.
            mAdapter.setFilterQueryProvider(this);
            setListAdapter(mAdapter);
            // The ListView does not save its own state. onSaveInstanceState stores it explicitly
            // and onQueryComplete restores it only once rows exist to scroll to.
            getListView().setSaveEnabled(false);
            getListView().setTextFilterEnabled(true);
            getListView().setOnCreateContextMenuListener(this);

            // Completed list queries are delivered to onQueryComplete.
            mContactAccess.setQueryHandler(this);
        }
    }

    /**
     * 点击搜索
     */
    protected void openSearch() {
        // Returns the showSoftInput result only to the caller of showKeyBoard; this wrapper
        // ignores it.
        showKeyBoard(mContext, mEditTextSearch);
    }

    protected void hideKeyBoard() {
        hideSoftInput(mContext, mEditTextSearch);
    }

    /**
     * Provide access to the ListView being used by this activity.
     * 
     * @return the ListView used by this activity
     */
    public ListView getListView() {
        return mListView;
    }

    /**
     * Attaches a ListAdapter to the ListView being used by this activity.
     * 
     * @param adapter
     */
    public void setListAdapter(ListAdapter adapter) {

        mListView.setAdapter(adapter);
    }

    /**
     * Edition de la fiche du contact séléctionné
     * 
     * @param contactUri
     */
    protected void editContact(final Uri contactUri) {

        // The result comes back under REQUEST_CODE_EDIT_CONTACT, where the adapter cache of
        // mSelectedContact is cleared so the row reloads.
        Intent i = new Intent(mContext, EditContactActivity.class).setAction(
                Intent.ACTION_EDIT).setData(contactUri);
        startActivityForResult(i, REQUEST_CODE_EDIT_CONTACT);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo menuInfo;
        try {
            // Items without adapter context info are not handled here, so false is returned.
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        }
        catch (ClassCastException e) {

            return false;
        }

        boolean result = false;

        // Get the cursor for the selected list item.
        Cursor cursor = (Cursor) getListView().getAdapter().getItem(
                menuInfo.position);

        // Column 0 of the row cursor holds the contact id, used to build a handle for each action.
        switch (item.getItemId()) {

            case MENU_ITEM_VIEW_CONTACT:
                // Viewing and editing use the contact-based URI, built without a Context.
                viewContact(ContactAccessFactory.create(null,
                        cursor.getLong(0)).getContactBasedUri());
                result = true;
                break;

            case MENU_ITEM_DELETE_CONTACT:
                // Deletion uses the raw-contact-based URI, stored in mDeleteUri for the
                // confirmation result; the subclass decides how deleteContact proceeds.
                mDeleteUri = ContactAccessFactory.create(mContext,
                        cursor.getLong(0)).getRawContactBasedUri();
                deleteContact(mDeleteUri);
                result = true;
                break;

            case MENU_ITEM_EDIT_CONTACT:
                editContact(ContactAccessFactory.create(null, cursor.getLong(0))
                        .getContactBasedUri());
                result = true;
                break;

            case MENU_ITEM_LOCALIZE:
                // mAddress was filled when this menu was built in onCreateContextMenu.
                ContactCallTools.showMap(mContext, mAddress);
                result = true;
                break;

            default:
                result = super.onContextItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        }
        catch (ClassCastException e) {
            return;
        }

        // Same adapter row lookup as in onContextItemSelected; a null cursor means no menu is
        // built.
        Cursor cursor = (Cursor) getListView().getAdapter().getItem(
                info.position);

        if (cursor == null) {
            // For some reason the requested item isn't available, do nothing
            return;
        }

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View header = inflater.inflate(R.layout.context_menu_header, null,
                false);

        TextView textView = (TextView) header
                .findViewById(R.id.context_menu_text);
        // Column 1 of the row cursor provides the header text.
        textView.setText(cursor.getString(1));
        menu.setHeaderView(header);

        // A new row view is built only to read its ContactListItemCache tag, which becomes
        // mSelectedContact.
        View view = getListView().getAdapter().getView(info.position, null,
                null);
        mSelectedContact = (ContactListItemCache) view.getTag();
        // The value 18 passed below is the sum of the two field kinds, 2 and 16, tested in the
        // loop.
        long id = mSelectedContact.ContactId;
        ContactAccess.ContactFieldsIterator contacts;
        // Fetch address (2) and phone (16) fields
        contacts = mContactAccess.getFields(ContactAccessFactory.create(
                mContext, id), 18L);

        ContactAccess.ContactField field;

        // Phone choice keeps the first non-empty number and lets a later primary one replace it.
        // Example: mobile, then work marked primary, then home gives work, because home is neither
        // first nor primary.
        Uri defaultPhoneUri = null;
        String defaultPhoneLabel = null;
        String defaultPhoneNumber = null;
        int defaultPhoneType = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;

        // Reset so a contact without an address does not inherit the previous contact's address
        // for the Localize item.
        mAddress = null;
        if (contacts != null) {

            field = contacts.next();
            while (field != null) {

                // Only the first non-empty address is kept; once mAddress is set, later address
                // fields fall to the phone test and are ignored there because their kind is not
                // 16.
                if (mAddress == null
                        && field.Kind == 2) {

                    if (field.Data1 != null && field.Data1.length() > 0) {

                        mAddress = field.Data1;
                    }
                } else if (field.Kind == 16
                        && (defaultPhoneUri == null || field.IsPrimary)
                        && field.Data1 != null && field.Data1.length() > 0) {

                    defaultPhoneType = field.Type;
                    defaultPhoneLabel = field.Label;
                    defaultPhoneUri = field.FieldUri;
                    defaultPhoneNumber = field.Data1;
                }

                field = contacts.next();
            }

            // The iterator is closed once every field has been read.
            contacts.close();
        }

        // Call and SMS items are added only when a usable phone number was found.
        if (defaultPhoneUri != null) {

            // Build a nice label using type and/or label
            defaultPhoneLabel = mContactAccess.getDisplayLabel(16,
                    defaultPhoneType, defaultPhoneLabel);

            // Calls the chosen phone data URI directly with ACTION_CALL.
            Intent phoneIntent = new Intent(Intent.ACTION_CALL,
                    defaultPhoneUri);
            // Menu order values run 10, 20, 30 up to 60 so items keep a fixed order whether or not
            // the optional ones are present.
            menu.add(0, MENU_ITEM_CALL,
                    10,
                    getString(R.string.menu_callNumber) + " "
                            + defaultPhoneLabel).setIntent(phoneIntent);

            // SMS item opens a sendto intent on an sms URI built from the chosen number.
            menu.add(
                    0,
                    MENU_ITEM_SEND_SMS,
                    20,
                    R.string.menu_sendSMS).setIntent(
                    new Intent(android.content.Intent.ACTION_SENDTO, Uri
                            .fromParts("sms", defaultPhoneNumber, null)));
        }

        // Localize appears only when a non-empty address was found.
        if (mAddress != null) {

            menu.add(0, MENU_ITEM_LOCALIZE, 30, R.string.menu_localizeContact);
        }

        // Edit, view and delete are added for every contact that has a row.
        menu.add(0, MENU_ITEM_EDIT_CONTACT, 40, R.string.menu_edit_contact);
        menu.add(0, MENU_ITEM_VIEW_CONTACT, 50, R.string.menu_viewContact);
        menu.add(0, MENU_ITEM_DELETE_CONTACT, 60, R.string.menu_deleteContact);
    }

    /**
     * Called when the activity is becoming visible to the user
     */
    @Override
    protected void onResume() {

        super.onResume();
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onResume");
        }

        // Keeps the screen awake while sync has not ended; EndSyncReceiver releases it.
        if (!mSyncTerminated) {

            mWakeLock.acquire();
        }

        // Clears the adapter's pre-draw listener before the list is reloaded.
        mAdapter.mPreDrawListener = null;
        mTitle.requestFocus();
        // Each resume reloads the list, so changes made in other activities appear.
        startQuery();
        // Clearing the field fires onTextChanged, which resets mSearchActivated and filters with
        // an empty string.
        mEditTextSearch.setText("");
    }

    /**
     * Called to save UI state changes at the end of the life of an activity
     */
    @Override
    protected void onPause() {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onPause");
        }

        // The keyboard is hidden before the activity leaves the screen.
        hideKeyBoard();
        // Because the lock is not reference counted, this one release ends any hold from onResume.
        mWakeLock.release();
        super.onPause();
    }

    /**
     * The final call you receive before your activity is destroyed
     */
    @Override
    protected void onDestroy() {

        // Request processing is stopped and the cursor closed only if the adapter was created.
        if (mAdapter != null) {

            mAdapter.stopRequestProcessing();

            Cursor cursor = mAdapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {

                cursor.close();
            }
        }

        // Reset the first visible position to avoid having the list restored
        // to the middle when the activity is next restarted.
        mFirstVisiblePos = 0;
        super.onDestroy();
    }

    /**
     * Report the creation of the menu
     */
    @Override
    public boolean onCreateOptionsMenu(MyMenu menu) {

        // Same three items, in the same order, as onPrepareOptionsMenu, for the custom MyMenu.
        menu.add(MENU_ADD_CONTACT, 0,
                R.string.menu_add_contact).setIcon(R.drawable.menu_icon_add);
        menu.add(MENU_MULTIPLE_DELETE, 1,
                R.string.menu_delete).setIcon(R.drawable.menu_icon_delete);
        menu.add(MENU_HELP, 2, R.string.menu_help)
                .setIcon(R.drawable.menu_icon_help);
        return true;
    }

    /**
     * Rebuild the menu before it is shown
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // The menu is cleared and rebuilt on each display, so items never pile up; ids are the
        // MENU_ constants matched in onOptionsItemSelected.
        menu.clear();
        menu.add(0, MENU_ADD_CONTACT, 0, R.string.menu_add_contact).setIcon(
                R.drawable.menu_icon_add);
        menu.add(0, MENU_MULTIPLE_DELETE, 1, R.string.menu_delete).setIcon(
                R.drawable.menu_icon_delete);
        menu.add(0, MENU_HELP, 2, R.string.menu_help).setIcon(
                R.drawable.menu_icon_help);
        return true;
    }

    /**
     * Called to take the option made by user
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        // Add, multiple delete and help are handled here; other ids go to the superclass.
        switch (item.getItemId()) {

            case MENU_ADD_CONTACT:
                addContact();
                result = true;
                break;

            case MENU_MULTIPLE_DELETE:
                deleteContacts();
                result = true;
                break;

            case MENU_HELP:
                showHelp();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Initialise dispatchKeyEvent qui permet de controler l'action de la touche
     * pressee
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean result = false;

        switch (event.getAction()) {

            case KeyEvent.ACTION_DOWN:

                switch (event.getKeyCode()) {

                    case KeyEvent.KEYCODE_BACK:

                        // On back key down, the search text is cleared and the key consumed when
                        // the search is active and the field is not empty. All other keys and
                        // actions go to the default handling.
                        if (mSearchActivated && mEditTextSearch.getText() != null
                                && mEditTextSearch.getText().length() > 0) {

                            // Clearing fires onTextChanged, which sets mSearchActivated to false,
                            // so the next Back press reaches default handling.
                            mEditTextSearch.setText("");
                            result = true;
                            break;

                        } else {
                            result = super.dispatchKeyEvent(event);
                        }
                        break;

                    default:
                        result = super.dispatchKeyEvent(event);
                        break;
                }
                break;

            default:
                result = super.dispatchKeyEvent(event);
                break;
        }

        return result;
    }

    protected void setDefaultTitle() {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "setDefaultTitle loading "
                    + mAdapter.isLoading() + " count " + mAdapter.getCount());
        }
        // The title is only changed once loading has ended; for example 12 rows give "12" followed
        // by the contact_number_suffix string.
        if (mTitle != null && !mAdapter.isLoading()) {

            final int count = mAdapter.getCount();
            mTitle.setText(count + getString(R.string.contact_number_suffix));
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
     * .AdapterView, android.view.View, int, long)
     */
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {

        // Each row view carries a ContactListItemCache tag, whose ContactUri is passed to the
        // subclass's viewContact.
        ContactListItemCache cache = (ContactListItemCache) view.getTag();

        viewContact(cache.ContactUri);
    }

    /**
     * Subclasses supply help, viewing and single deletion; the base class only routes menu choices
     * and clicks to them.
     */
    abstract protected void showHelp();

    abstract protected void viewContact(Uri contactUri);

    protected void addContact() {

        // Insert has no data URI; the result shares the edit branch, which clears the cache only
        // if a contact was selected earlier.
        Intent i = new Intent(mContext, EditContactActivity.class).setAction(
                Intent.ACTION_INSERT);
        startActivityForResult(i, REQUEST_CODE_EDIT_CONTACT);
    }

    protected void deleteContacts() {

        // Opens a picker showing photos. Its result must carry a long array under "contactIds",
        // read in onActivityResult.
        startActivityForResult(new Intent(mContext, ContactPickerActivity.class)
                .putExtra("displayPhotos", true),
                REQUEST_CODE_DELETE_CONTACTS);
    }

    abstract protected void deleteContact(Uri deleteUri);

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            case REQUEST_CODE_CONFIRM_DELETE:
                if (resultCode == RESULT_OK) {

                    // Deletes the URI chosen in the context menu, but only after the confirmation
                    // returns RESULT_OK.
                    getContentResolver().delete(mDeleteUri, null, null);
                }
                break;

            case REQUEST_CODE_EDIT_CONTACT:

                // Only the edited contact's row cache is dropped, so that row reloads its data.
                if (resultCode == RESULT_OK && mSelectedContact != null) {

                    mAdapter.clearCache(mSelectedContact.ContactUri);
                }
                break;

            case REQUEST_CODE_DELETE_CONTACTS:

                if (resultCode == RESULT_OK) {

                    // An absent or empty id array deletes nothing.
                    long[] list = data
                            .getLongArrayExtra("contactIds");
                    if (list != null && list.length > 0) {

                        // Each picked id becomes a handle, and all are deleted in one batch call.
                        ContactHandle[] handles = new ContactHandle[list.length];
                        for (int i = 0; i < list.length; i++) {

                            handles[i] = ContactAccessFactory.create(mContext,
                                    list[i]);
                        }

                        mContactAccess.delete(handles);
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = false;

        switch (keyCode) {

            case KeyEvent.KEYCODE_CALL:

                // The call key acts on the row selected with keys or trackball; with no selected
                // row it goes to default handling.
                if (getListView() != null && getListView().getSelectedView() != null) {

                    // A selected row without a cache tag also falls back to default handling.
                    mSelectedContact = (ContactListItemCache) getListView().getSelectedView().getTag();
                    if (mSelectedContact == null) {

                        result = super.onKeyDown(keyCode, event);
                        break;
                    }

                    // Calling goes through the shared ContactCallTools instance, pointed at the
                    // selected contact first.
                    mCallTools.setContactHandle(ContactAccessFactory.create(mContext, mSelectedContact.ContactId));
                    mCallTools.call();
                    result = true;

                } else {

                    result = super.onKeyDown(keyCode, event);
                }
                break;

            default:
                result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    public void startQuery() {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "startQuery");
        }

        if (mAdapter != null) {

            // The old cursor is detached from the adapter and closed before the new query starts,
            // the adapter marked loading until the replacement arrives in onQueryComplete.
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {

                // The scroll position is recorded before the cursor is dropped, so onQueryComplete
                // can return to it.
                mFirstVisiblePos = getListView().getFirstVisiblePosition();
                mAdapter.setLoading(true);
                mAdapter.changeCursor(null);
            }
        }
        // Runs asynchronously with no selection arguments; the cursor arrives in onQueryComplete
        // under QUERY_TOKEN.
        mContactAccess.startContactListQuery(QUERY_TOKEN, null, null);
    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(Bundle icicle) {

        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "onSaveInstanceState");
        }

        super.onSaveInstanceState(icicle);

        if (getListView() != null) {

            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "onSaveInstanceState, portrait");
            }

            // Saved manually because the ListView's own state saving is off.
            icicle.putParcelable(LIST_STATE_KEY,
                    getListView().onSaveInstanceState());

            icicle.putBoolean(FOCUS_KEY, getListView().hasFocus());

            // Also copied to the field so a query finishing before restore uses the same position.
            mFirstVisiblePos = getListView().getFirstVisiblePosition();

            icicle.putInt(LIST_FIRST_VISIBLE_POS, mFirstVisiblePos);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onRestoreInstanceState(Bundle icicle) {

        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "onRestoreInstanceState");
        }

        super.onRestoreInstanceState(icicle);
        // getInt returns 0 when the key is missing. These values take effect on the next
        // onQueryComplete.
        mFirstVisiblePos = icicle.getInt(LIST_FIRST_VISIBLE_POS);
        mListState = icicle.getParcelable(LIST_STATE_KEY);
        mListHasFocus = icicle.getBoolean(FOCUS_KEY);

    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id) {

        // No dialog is built without a selected contact; otherwise ContactCallTools builds it for
        // the given id with the contact's name.
        return mSelectedContact != null ? mCallTools.onCreateDialog(id, mSelectedContact.nameView.getText()) : null;
    }

    public void onNewMainEvent(int event) {

        // Any new main event reloads the list unless the activity is finishing.
        if (!isFinishing()) {

            startQuery();
        }
    }

    /**
     * Receives the end of synchronization and releases the wake lock.
     */
    public class EndSyncReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "EndSyncReceiver");
            }
            // Guards against repeated broadcasts: the wake lock is released and the cache cleared
            // only on the first one.
            if (!mSyncTerminated) {
                mSyncTerminated = true;
                mWakeLock.release();
                if (mAdapter != null) {
                    // The whole row cache is cleared so rows reload data written by the sync.
                    mAdapter.clearCache();
                }
            }

        }

    }

    /**
     * BEGIN TextWatcher
     */
    /*
     * (non-Javadoc)
     * 
     * @see
     * android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int,
     * int, int)
     */
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int,
     * int)
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        Filter f = mAdapter.getFilter();

        // Computed before the null check, so the flag is updated even when the exception below is
        // thrown.
        mSearchActivated = s != null && s.length() > 0;

        if (f == null) {
            // Search requires a filterable adapter; mAdapter's filter uses this activity as its
            // query provider.
            throw new IllegalStateException(
                    "You cannot call onTextChanged with a non filterable adapter"
                            );
        }

        // The ListView is passed as the filter listener, so it is told when filtering finishes;
        // the query itself runs in runQuery.
        f.filter(s, mListView);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    public void afterTextChanged(Editable s) {

    }

    /**
     * END TextWatcher
     */

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.FilterQueryProvider#runQuery(java.lang.CharSequence)
     */
    public Cursor runQuery(CharSequence s) {

        // An empty search text queries with an empty string, so clearing the field brings back the
        // list.
        return mContactAccess.queryContactList(s.toString());
    }

    public boolean showKeyBoard(Context ctx, View view) {

        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(
                Context.INPUT_METHOD_SERVICE);

        // Flags 0 request the keyboard without forcing it.
        return imm.showSoftInput(view, 0);
    }

    public void hideSoftInput(Context ctx, View view) {

        // Null context or view is ignored, and any exception is swallowed and logged only in debug
        // builds.
        if (ctx != null && view != null) {
            try {
                InputMethodManager imm = (InputMethodManager) ctx.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            catch (Exception ex) {
                if (AppConfig.DEBUG) {
                    Log.v("PHONEBOOK", "hideSoftInput", ex);
                }
            }
        }
    }

    /** {@inheritDoc} */
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {

        if (AppConfig.DEBUG) {

            Log.d("QueryHandler", "onQueryComplete, token = " + token);
        }

        // A finishing activity never shows the result, so its cursor is closed here instead of
        // being handed to the adapter.
        if (!isFinishing()) {

            // Loading is turned off before the cursor change, so setDefaultTitle below writes the
            // new count.
            mAdapter.setLoading(false);

            mAdapter.changeCursor(cursor);

            // Saved list state and focus are applied once, after the rows exist, then cleared so
            // later reloads keep the current position.
            if (mListState != null) {

                getListView().onRestoreInstanceState(mListState);

                if (mListHasFocus) {

                    getListView().requestFocus();
                }
                mListHasFocus = false;
                mListState = null;
            }

            setDefaultTitle();

            // Scrolls to the remembered row; after onDestroy this is 0, the top of the list.
            if (mFirstVisiblePos > -1) {

                getListView().setSelectionFromTop(mFirstVisiblePos, 0);
            }

            // The new cursor is unfiltered, so non-empty search text is applied again through
            // onTextChanged.
            if (mEditTextSearch.getText() != null
                    && mEditTextSearch.getText().length() > 0) {

                onTextChanged(mEditTextSearch.getText(), 0, 0, mEditTextSearch
                        .getText().length());
            }
        } else {
            // Closed here because no adapter takes ownership of it.
            cursor.close();
        }
    }
}
