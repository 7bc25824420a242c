package com.dalvato.contactui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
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
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.tools.ContactCallTools;
import com.dalvato.widget.MyMenu;

import java.util.ArrayList;

/**
 * Activité de gestion de la liste des contacts.
 *
 */
public class ContactsActivityBase implements AdapterView.OnItemClickListener, View.OnClickListener,
        View.OnCreateContextMenuListener, TextWatcher, FilterQueryProvider,
        ContactAccess.QueryHandler, DialogInterface.OnClickListener {

    private static final String TAG = "ContactsActivityBase - ";

    /**
     * Boite de dialogue de choix de téléphone.
     */
    public final static int DIALOG_PHONES_LIST = 1;

    /**
     * Boite de dialogue de choix d'email.
     */
    public final static int DIALOG_EMAILS_LIST = 2;

    private static final String LIST_FIRST_VISIBLE_POS = "listfirstvisiblepos";

    /**
     * Label use to save current group selection.
     */
    private static final String GROUP_SELECTION_KEY = "group_selection";

    private static final String LIST_STATE_KEY = "liststate";

    private static final String FOCUS_KEY = "listfocused";

    private static final String SEARCH_ACTIVATED_KEY = "search_activated";

    private static final String SEARCH_VISIBLE_KEY = "search_visible";

    public static final int ADAPTER_CONTACT = 0;

    public static final int ADAPTER_SN_CONTACT = 1;

    protected static final int REFRESH_TITLE = 1;

    public final static int FILTER_GROUP_INDEX_ALL = 0;

    public final static int FILTER_GROUP_INDEX_STARRED = 1;

    public final static int FILTER_GROUP_SN_USER = 1000;

    public final static int MENU_FOREIGN = 0;

    public final static int MENU_HELP = 1;

    public final static int REQUEST_CODE_SHOW_CONTACT = 4;

    public final static int REQUEST_CODE_CALL = 13;

    public final static int REQUEST_CODE_HELP = 12;

    public final static int REQUEST_CODE_ADD_CONTACT = 21;

    public final static int REQUEST_CODE_EDIT_CONTACT = 19;

    public final static int MENU_ADD_CONTACT = 2;

    public final static int MENU_MULTIPLE_DELETE = 3;

    public final static int DIALOG_DELETE = 3;

    public final static int RESULT_DELETED = 5;

    public final static int REQUEST_CODE_CONFIRM_DELETE = 18;

    public final static int DIALOG_DELETE_SMS = 4;

    /**
     * To identify the menu items on contact lists.
     */
    private static final int MENU_ITEM_VIEW_CONTACT = 1;

    private static final int MENU_ITEM_CALL = 2;

    private static final int MENU_ITEM_SEND_SMS = 4;

    private static final int MENU_ITEM_UNSET_FAVE = 5;

    private static final int MENU_ITEM_SET_FAVE = 6;

    private static final int MENU_ITEM_LOCALIZE = 7;

    private static final int MENU_ITEM_EDIT_CONTACT = 8;

    private static final int MENU_ITEM_DELETE_CONTACT = 9;

    // Id for the query is a constant
    public final static int QUERY_TOKEN = 42;

    private String mAddress;

    /**
     * whether the list had the focus when its state was saved
     */
    protected boolean mListHasFocus;

    // contact list state is saved to be set again after resume
    protected Parcelable mListState = null;

    /// instance dependencies capabilités de joindre le contact
    private ContactCallTools mCallTools;

    // We ask for the filter type when listing the contacts
    private int mFilterGroup;

    /**
     * Nom du groupe affiché
     */
    protected String mFilterGroupName;

    /**
     * Id of the group filtered.
     */
    protected long mFilterGroupId = -1;

    /**
     * Index of the selected entry in the group selection dialog.
     */
    protected int mDisplayGroupCurrentSelection;

    // Position in the contact list
    protected int mFirstVisiblePos;

    // The list of display groups
    protected CharSequence[] mDisplayGroups;

    /**
     * EditText used for search
     */
    protected EditText mEditTextSearch;

    /**
     * Container of the contact list (the listview).
     */
    protected LinearLayout mContactsList;

    // the wake lock held until the sync is terminated
    public PowerManager.WakeLock mWakeLock;

    // List adpater object
    public ContactListAdapter mAdapter;

    // List SN adpater object
    protected ContactSnListAdapter mSNContactAdapter;

    /**
     * the list view displaying the contacts
     */
    protected ListView mListView;

    // Object for querying contact
    protected ContactAccess mContactAccess;

    protected SocialNetworkAccess mSocialNetworkAccess;

    /**
     * One past the last social network entry in mDisplayGroups; -1 when there is none.
     */
    protected int miIndexSNGroupMax;

    protected int miIndexSNGroupMin;

    public boolean mSyncTerminated;

    protected EndSyncReceiver mEndSyncReceiver;

    /**
     * Handler() binds to the looper of the thread that builds this object, so instances must be
     * created on the UI thread; REFRESH_TITLE messages then update the title there.
     */
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message a_Msg) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "handleMessage");
            }
            switch (a_Msg.what) {
            case REFRESH_TITLE:
                setDefaultTitle();
                break;
            }
        }
    };

    protected String[] mFilterGroups;

    /**
     * ADAPTER_CONTACT or ADAPTER_SN_CONTACT; chooses the adapter in onQueryComplete and the name
     * source in the context menu.
     */
    protected int miModeAdapter;

    /**
     * Contact selectionné
     */
    protected ContactListItemCache mSelectedContact;

    public boolean mSearchActivated;

    /**
     * Whether the search box is shown, which can be true while mSearchActivated is false because
     * the box is empty.
     */
    protected boolean mSearchVisible;

    private Activity mContext;

    private TextView mTitle;

    private String mDisplayGroupName;

    private int mDisplayGroupOriginalSelection;

    protected ContactHandle mDeleteContact;

    /**
     * Fenêtre de gestion de la liste des contacts.
     */
    private IContactsActivity mContactsActivity;

    /**
     * Constructor.
     * @param a_ContactsActivity fenêtre affichant la listview.
     */
    public ContactsActivityBase(IContactsActivity a_ContactsActivity) {
        this.mContactsActivity = a_ContactsActivity;
    }

    /**
     * Called when the activity is first created.
     * @param icicle the default bundle.
     */
    public void onCreate(Bundle icicle) {

        // default features

        mContactsActivity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // set the content view

        mContactsActivity.setContentView(R.layout.contact_activity);

        // contact access

        mContactAccess = ContactAccessFactory.create(mContext);

        // get social Network access
        mSocialNetworkAccess = SocialNetworkAccess.create(mContext);
        // set Query Handler on social network access
        mSocialNetworkAccess.setQueryHandler(this);

        // Call dependencies

        mCallTools = new ContactCallTools(mContext);

        // define the layout access

        mTitle = (TextView) mContactsActivity.findViewById(R.id.list_header);

        // search toggle button
        View title = mContactsActivity.findViewById(R.id.title_button_search);
        title.setOnClickListener(this);

        // composer button
        title = mContactsActivity.findViewById(R.id.title_button_add);
        title.setOnClickListener(this);

        // group selection button
        title = mContactsActivity.findViewById(R.id.title_layout);
        title.setOnClickListener(this);

        // the access to the search edit text
        mEditTextSearch = (EditText) mContactsActivity
                .findViewById(R.id.filter_text);
        mEditTextSearch.addTextChangedListener(this);

        mTitle.requestFocus();

        // mContext is used below and in the factories above, so setContext must be called before
        // onCreate.
        mContactsActivity.createAdapter();

        // the wake lock to hold the screen

        mWakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE, "SyncUIWakeLock");
        // Not reference counted: one release() undoes any number of acquire() calls, and releasing
        // an unheld lock does nothing, which lets onPause release unconditionally.
        mWakeLock.setReferenceCounted(false);
    }

    protected void createAdapter() {

        mContactsList = (LinearLayout) mContactsActivity
                .findViewById(R.id.contacts_list);
        if (mContactsList == null) {
            return;
        }

        mListView = (ListView) mContactsActivity
                .findViewById(android.R.id.list);

        mListView.setOnItemClickListener(this);

        // view shown when the list is empty
        LayoutInflater inf = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListView.setEmptyView(inf.inflate(R.layout.contact_empty_view, null,
                false));

        // Create adapter
        mAdapter = new ContactListAdapter(mContext,
                R.layout.contacts_list_item, null, mHandler, true);
        // Typing in the search box reaches runQuery through this provider.
        mAdapter.setFilterQueryProvider(this);
        // adapter to display SN contact
        mSNContactAdapter = new ContactSnListAdapter(mContext,
                R.layout.contacts_list_item, null, mHandler, true);

        setListAdapter(mAdapter);

        // List state is saved and restored by onSaveInstanceState and onQueryComplete instead.
        getListView().setSaveEnabled(false);

        getListView().setTextFilterEnabled(true);

        getListView().setOnCreateContextMenuListener(this);

        // Both the contact access and the social network access report to onQueryComplete on this
        // object.
        mContactAccess.setQueryHandler(this);
    }

    public void selectGroup() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "selectGroup");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(R.string.select_group_title);
        builder.setNegativeButton(android.R.string.cancel, null);

        mContactsActivity.setGroupEntries(builder);

        builder.show();
    }

    public void setGroupEntries(AlertDialog.Builder builder) {
        // groups holds the dialog labels and filters holds the matching filter names; both lists
        // must stay index-aligned, since onClick reads mFilterGroups with the dialog index.
        ArrayList<CharSequence> groups = new ArrayList<CharSequence>(3);
        ArrayList<String> filters = new ArrayList<String>(3);
        String strTempTitle, strTempName;
        // add(index, ...) needs the list size to equal the index, so the fixed entries must be
        // added in constant order: ALL (0), then STARRED (1).
        groups.add(FILTER_GROUP_INDEX_ALL, mContext
                .getString(R.string.filter_contact_all));
        filters.add(FILTER_GROUP_INDEX_ALL, mContext
                .getString(R.string.filter_contact_all));
        groups.add(FILTER_GROUP_INDEX_STARRED, mContext
                .getString(R.string.filter_starredInAndroid));
        filters.add(FILTER_GROUP_INDEX_STARRED, mContext
                .getString(R.string.filter_starredInAndroid));

        miIndexSNGroupMax = -1;
        miIndexSNGroupMax = -1;
        // update group with social network
        if (mSocialNetworkAccess != null) {
            Cursor cursor = mSocialNetworkAccess.getAccounts();
            try {
                // Social network entries start right after the fixed entries, at index 2.
                miIndexSNGroupMin = groups.size();
                while (cursor.moveToNext()) {
                    // Column 0 is the account id and column 1 is the social network type id.
                    strTempName = mSocialNetworkAccess.getAccountDisplayName(
                            SocialNetworkType.fromId(cursor.getInt(1)), cursor
                                    .getInt(0));
                    // The account id is appended so onClick can parse it back out of the selected
                    // entry.
                    strTempName += " (" + cursor.getInt(0) + ")";
                    // prepare title name
                    switch (SocialNetworkType.fromId(cursor.getInt(1)).getId()) {
                    case 1100:
                        strTempTitle = mContext
                                .getString(R.string.filter_facebook_contact);
                        break;
                    case 1510:
                        strTempTitle = mContext
                                .getString(R.string.filter_facebook_contact);
                        break;
                    default:
                        strTempTitle = mContext
                                .getString(R.string.filter_facebook_contact);
                        break;
                    }
                    groups.add(strTempTitle);
                    filters.add(strTempName);
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                // One past the last social network entry; with no accounts it equals
                // miIndexSNGroupMin.
                miIndexSNGroupMax = groups.size();

                // if no SN Contact were found, remove the current menu
                if (miIndexSNGroupMin == miIndexSNGroupMax) {
                    miIndexSNGroupMax = -1;
                    miIndexSNGroupMax = -1;
                }
            }

        }
        else if (AppConfig.DEBUG) {
            Log.e("PHONEBOOK", TAG + "setGroupEntries mSocialNetworkAccess null");
        }
        // Rebuilt on every dialog opening, so the indices always match the accounts read this
        // time.
        mFilterGroups = filters.toArray(new String[filters.size()]);
        mDisplayGroups = groups.toArray(new CharSequence[groups.size()]);
        // The checked entry is mDisplayGroupCurrentSelection, and item clicks arrive in
        // onClick(DialogInterface, int).
        builder.setSingleChoiceItems(mDisplayGroups,
                mDisplayGroupCurrentSelection, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.title_button_add:
            mContactsActivity.launchComposer();
            break;
        case R.id.title_layout:
        case R.id.title_filter_drawable:
            selectGroup();
            break;
        case R.id.title_button_search:
            toggleSearchView();
            break;
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int a_Which) {
        // Item clicks pass the entry index (0 or more); button constants are negative.
        if (a_Which != DialogInterface.BUTTON_NEGATIVE) {
            mDisplayGroupOriginalSelection = mDisplayGroupCurrentSelection;
            mDisplayGroupCurrentSelection = a_Which;

            // Picking the already selected entry keeps the filter, but the search is still cleared
            // and the list re-queried below.
            if (mDisplayGroupOriginalSelection != mDisplayGroupCurrentSelection) {
                if (mDisplayGroupCurrentSelection == FILTER_GROUP_INDEX_ALL) {
                    // all contacts
                    mFilterGroup = 0;
                } else if (mDisplayGroupCurrentSelection == FILTER_GROUP_INDEX_STARRED) {
                    // starred contacts
                    mFilterGroup = 3;
                    mFilterGroupName = mContext
                            .getString(R.string.filter_starredInAndroid);
                } else if ((mDisplayGroupCurrentSelection >= miIndexSNGroupMin)
                        && (mDisplayGroupCurrentSelection <= miIndexSNGroupMax)) {
                    mFilterGroup = FILTER_GROUP_SN_USER;
                    mFilterGroupName = mFilterGroups[mDisplayGroupCurrentSelection]
                            .toString();
                    // split the "name (account id)" entry
                    int iPos = mFilterGroupName.indexOf("(");
                    int iPost2 = mFilterGroupName.lastIndexOf(")");
                    // Without both brackets, mFilterGroupId keeps its previous value and the name
                    // is kept whole.
                    if (iPos > 0 && iPost2 > 0) {
                        mFilterGroupId = Long.parseLong(mFilterGroupName
                                .substring(iPos + 1, iPost2));
                        mFilterGroupName = mFilterGroupName.substring(0,
                                iPos - 1);
                    }
                    mDisplayGroupName = mDisplayGroups[mDisplayGroupCurrentSelection]
                            .toString();
                }
            }
            // Leaving the search must come before startQuery so the reloaded list is not
            // re-filtered by stale text in onQueryComplete.
            mEditTextSearch.setVisibility(View.GONE);
            mEditTextSearch.setText("");
            hideKeyBoard();
            mSearchVisible = false;
            mSearchActivated = false;

            startQuery();
            dialogInterface.dismiss();
        }
    }

    private void hideSearchView() {
        mEditTextSearch.setVisibility(View.GONE);
        mEditTextSearch.setText("");
        hideKeyBoard();
    }

    private void showSearchView() {
        // filter to all contacts so we dont mess up
        if (mFilterGroup != 0) {
            mDisplayGroupCurrentSelection = 0;
            mFilterGroup = 0;
            // query for results again...
            startQuery();
        }
        mEditTextSearch.setVisibility(View.VISIBLE);
        mEditTextSearch.requestFocus();
        showKeyBoard();
    }

    /**
     * Update view to show/hide the search view.
     */
    protected void toggleSearchView() {
        if (mSearchVisible) {
            hideSearchView();
        } else {
            showSearchView();
        }
        // The flag is flipped here, not in show/hide, so onResume can call showSearchView without
        // changing it.
        mSearchVisible = !mSearchVisible;
    }

    protected void showKeyBoard() {
        showKeyBoard(mContext, mEditTextSearch);
    }

    public void hideKeyBoard() {
        hideSoftInput(mContext, mEditTextSearch);
    }

    /**
     * Provide the cursor for the list view.
     */
    public void setListAdapter(ListAdapter a_Adapter) {
        mListView.setAdapter(a_Adapter);
    }

    /**
     * Start edit contact activity.
     * @param a_ContactUri Uri du contact.
     */
    protected void editContact(Uri a_ContactUri) {
        Intent viewContactIntent = new Intent(mContext,
                EditContactActivity.class).setAction(Intent.ACTION_EDIT)
                .setData(a_ContactUri);
        mContext.startActivityForResult(viewContactIntent,
                REQUEST_CODE_EDIT_CONTACT);
    }

    public boolean onContextItemSelected(MenuItem item) {
        // Look for the selected item
        boolean bItemSelected = true;
        AdapterView.AdapterContextMenuInfo menuInfo;
        // A menu item without adapter info is not handled here, so false lets other handlers see
        // it.
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }

        // Process the selected menu item
        switch (item.getItemId()) {
        // The actions below act on mSelectedContact, which onCreateContextMenu set for the
        // long-pressed row.
        case MENU_ITEM_UNSET_FAVE:
            setContactAsFavorite(ContactAccessFactory.create(mContext,
                    mSelectedContact.ContactId), false);
            break;

        case MENU_ITEM_SET_FAVE:
            setContactAsFavorite(ContactAccessFactory.create(mContext,
                    mSelectedContact.ContactId), true);
            break;

        case MENU_ITEM_LOCALIZE:
            // On affiche la position du contact sur une carte Gmap
            ContactCallTools.showMap(mContext, mAddress);
            break;
        case MENU_ITEM_EDIT_CONTACT:
            mContactsActivity.editContact(ContactAccessFactory.create(null,
                            mSelectedContact.ContactId).getContactBasedUri());
            break;
        case MENU_ITEM_DELETE_CONTACT:
            // Kept so the contact can still be deleted when REQUEST_CODE_CONFIRM_DELETE returns.
            mDeleteContact = ContactAccessFactory.create(null,
              mSelectedContact.ContactId);
            mContactsActivity.deleteContact(mDeleteContact);
            break;
        case MENU_ITEM_VIEW_CONTACT:
            mContactsActivity.viewContact(ContactAccessFactory.create(
                    null, mSelectedContact.ContactId).getContactBasedUri());

            break;
        default:
            bItemSelected = false;
            break;
        }

        return bItemSelected;
    }

    private void setContactAsFavorite(ContactHandle a_ContactHandle,
            boolean a_Favorite) {
        // Save list state
        mFirstVisiblePos = getListView().getFirstVisiblePosition();

        // Update the database
        mContactAccess.setContactStarred(a_ContactHandle, a_Favorite);

        // Restart query
        startQuery();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }

        // Retrieve the cursor
        Cursor cursor = (Cursor) getListView().getAdapter().getItem(
                info.position);
        if (cursor == null) {
            // For some reason the requested item isn't available, do nothing
            return;
        }

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View headerView = inflater.inflate(R.layout.context_menu_header, null,
                false);
        TextView text = (TextView) headerView
                .findViewById(R.id.context_menu_text);

        menu.setHeaderView(headerView);

        // A fresh row view is built only to read its tag, the cached item for that position; the
        // visible row is left untouched.
        View view = getListView().getAdapter().getView(info.position, null,
                null);
        mSelectedContact = (ContactListItemCache) view.getTag();
        long id = mSelectedContact.ContactId;

        if (miModeAdapter == ADAPTER_CONTACT) {
            // display name column
            text.setText(cursor.getString(1));
        } else {
            text.setText(mSelectedContact.nameBuffer.data, 0,
                    mSelectedContact.nameBuffer.sizeCopied);
        }

        // Add items to the context menu based on the fields of the contact
        // (phone numbers and postal address)

        Intent intent;

        // postal (2) and phone (16) fields
        ContactAccess.ContactFieldsIterator contacts = mContactAccess.getFields(
                ContactAccessFactory.create(mContext, id), 18L);

        Uri numberUri = null;
        int numberPosition = -1;
        String numberCustomString = null;
        String numberString = null;
        mAddress = null;

        if (contacts != null) {
            ContactAccess.ContactField contact = contacts.next();

            while (contact != null) {

                // We search for the first postal address. This address will
                // be used to show the contact on a map
                if ((mAddress == null)
                        && (contact.Kind == 2)) {
                    if ((contact.Data1 != null) && (contact.Data1.length() > 0)) {
                        mAddress = contact.Data1;
                    }
                } else if ((contact.Kind == 16)
                        && (contact.Data1 != null)
                        && (contact.Data1.length() > 0)) {
                    // We need to keep the uri of one number for the call button
                    // if user want to call the given number
                    if ((numberUri == null)
                            || contact.IsPrimary) {
                        numberUri = contact.FieldUri;
                        numberPosition = contact.Type;
                        numberCustomString = contact.Label;
                    }
                    // We keep a mobile number for the SMS, preferring the
                    // primary one
                    if (((numberString == null) || contact.IsPrimary)
                            && ((contact.Type == 2) || (contact.Type == 18))) {
                        numberString = contact.Data1;
                    }
                }

                contact = contacts.next();
            }

            contacts.close();
        }

        // We have a phone number. We add a call menu item for it.
        if (numberUri != null) {
            CharSequence type = mContactAccess.getDisplayLabel(
                    16, numberPosition, numberCustomString);

            intent = new Intent(Intent.ACTION_CALL, numberUri);
            // Orders 10 to 60 fix the menu order whichever optional items are present.
            menu.add(0, MENU_ITEM_CALL, 10,
                    mContext.getString(R.string.menu_callNumber) + " " + type)
                    .setIntent(intent);
        }

        if (numberString != null) {
            intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("sms",
                    numberString, null));
            menu.add(0, MENU_ITEM_SEND_SMS, 20, R.string.menu_sendSMS)
                    .setIntent(intent);
        }

        // Exactly one of set or unset favorite is offered, matching the contact's current state.
        if (mSelectedContact.IsFavorite) {
            menu.add(0, MENU_ITEM_UNSET_FAVE, 28,
                    R.string.contact_unset_favorite);
        } else {
            menu.add(0, MENU_ITEM_SET_FAVE, 28, R.string.contact_set_favorite);
        }

        // We have an address. We add a locate menu item.
        if (mAddress != null) {
            menu.add(0, MENU_ITEM_LOCALIZE, 30, R.string.menu_localizeContact);
        }

        menu.add(0, MENU_ITEM_EDIT_CONTACT, 40, R.string.menu_edit_contact);

        menu.add(0, MENU_ITEM_VIEW_CONTACT, 50, R.string.menu_viewContact);

        menu.add(0, MENU_ITEM_DELETE_CONTACT, 60, R.string.menu_deleteContact);
    }

    /*
     * setup the list.
     */
    protected void onResume() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onResume");
        }

        // acquire the wake lock if needed

        if (!mSyncTerminated) {
            // The lock is held only while a sync is running; once EndSyncReceiver has set
            // mSyncTerminated, resuming no longer acquires it.
            mWakeLock.acquire();
        }

        mAdapter.mPreDrawListener = null;

        // force the focus to be given to the title section

        mTitle.requestFocus();

        // reload the list

        startQuery();

        // restore visual search view

        if (mSearchVisible) {
            showSearchView();
            if (mSearchActivated) {
                // Setting the same text again fires the TextWatcher, which re-runs the filter on
                // the restored text.
                String text = mEditTextSearch.getText().toString();
                if (!TextUtils.isEmpty(text)) {
                    mEditTextSearch.setText(text);
                }
            }
        } else {
            hideSearchView();
        }
    }

    /*
     * release the wake lock
     */
    protected void onPause() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onPause");
        }

        hideKeyBoard();
        // release the wake lock (allows the phone to go to sleep)

        mWakeLock.release();
    }

    /**
     * Called when the activity is finished.
     */
    protected void onDestroy() {
        if (mAdapter != null) {
            // Request processing stops before the cursors close, so no pending work uses a closed
            // cursor.
            mAdapter.stopRequestProcessing();
            Cursor cursor = mAdapter.getCursor();
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Close the SN cursor
        if (mSNContactAdapter != null) {
            mSNContactAdapter.stopRequestProcessing();
            Cursor cursor = mSNContactAdapter.getCursor();
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Reset list first visible position
        mFirstVisiblePos = 0;
    }

    public boolean onCreateOptionsMenu(MyMenu a_Menu) {
        a_Menu.add(MENU_ADD_CONTACT, 0,
                R.string.menu_add_contact).setIcon(
                R.drawable.menu_add);

        a_Menu.add(MENU_MULTIPLE_DELETE, 1,
                R.string.menu_delete).setIcon(R.drawable.menu_delete);

        a_Menu.add(MENU_HELP, 2, R.string.menu_help)
                .setIcon(R.drawable.menu_help);

        return true;
    }

    /*
     * Rebuild the option menu items.
     */
    public boolean onPrepareOptionsMenu(Menu a_Menu) {
        // The menu is rebuilt on every preparation, so the items and their order (3, 4, 5) stay
        // fixed.
        a_Menu.clear();
        a_Menu.add(0, MENU_ADD_CONTACT, 3, R.string.menu_add_contact).setIcon(
                R.drawable.menu_add);
        a_Menu.add(0, MENU_MULTIPLE_DELETE, 4, R.string.menu_delete).setIcon(
                R.drawable.menu_delete);
        a_Menu.add(0, MENU_HELP, 5, R.string.menu_help).setIcon(
                R.drawable.menu_help);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem a_Item) {
        boolean bRetCode = true;

        switch (a_Item.getItemId()) {
        case MENU_ADD_CONTACT:
            mContactsActivity.addContact();
            break;
        case MENU_MULTIPLE_DELETE:
            mContactsActivity.deleteContacts();
            break;
        case MENU_HELP:
            mContactsActivity.showHelp();
            break;
        default:
            bRetCode = false;
            break;
        }
        return bRetCode;
    }

    /**
     * @param a_KeyEvent
     *            current key down event
     * @return true if search is activated and the user pressed back: in this
     *         case we clear the search box.
     */
    public boolean dispatchKeyEvent(KeyEvent a_KeyEvent) {
        // Back only clears the text, which sets mSearchActivated back to false through
        // onTextChanged; the box stays visible, and a second Back goes to the activity.
        if ((a_KeyEvent.getAction() == KeyEvent.ACTION_DOWN)
                && (a_KeyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK)
                && mSearchActivated) {
            mEditTextSearch.setText("");
            return true;
        }
        return false;
    }

    /**
     * Update the title with the proper text.
     */
    protected void setDefaultTitle() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "setDefaultTitle loading "
                    + mAdapter.isLoading() + " count " + mAdapter.getCount());
        }
        // The title changes only once loading has ended; until then the previous text stays.
        if ((mContext != null) && (mTitle != null) && !mAdapter.isLoading()) {
            if (mFilterGroup == 0) {
                mTitle.setText(R.string.filter_contact_all);
            } else if (mFilterGroup == 3) {
                mTitle.setText(R.string.filter_starredInAndroid);
            } else {// means a SN group contact filter
                mTitle.setText(mDisplayGroupName);
            }
        }
    }

    /**
     * Handle click on a contact.
     */
    public void onItemClick(AdapterView<?> a_Parent, View a_View,
            int a_Position, long a_Id) {
        // The row tag is the cached item; its uri opens the contact, and it stays selected for the
        // edit result.
        mSelectedContact = (ContactListItemCache) a_View.getTag();
        mContactsActivity.viewContact(mSelectedContact.ContactUri);
    }

    /**
     * Start contact creation activity.
     */
    protected void addContact() {
        Intent i = new Intent(mContext, EditContactActivity.class).setAction(
                Intent.ACTION_INSERT);
        mContext.startActivityForResult(i, REQUEST_CODE_EDIT_CONTACT);
    }

    protected void deleteContacts() {
        mContext.startActivity(new Intent(mContext, ContactPickerActivity.class)
                .putExtra("displayPhotos", true).setAction(
                        "pickMultipleForDelete"));
    }

    protected void onActivityResult(int a_RequestCode, int a_ResultCode,
            Intent a_Data) {
        switch (a_RequestCode) {
        case REQUEST_CODE_CONFIRM_DELETE:
            // Deletion happens only on an explicit OK, using the contact stored when the delete
            // item was picked.
            if (a_ResultCode == Activity.RESULT_OK) {
                mContactAccess.deleteContact(mDeleteContact);
            }
            break;
        case REQUEST_CODE_EDIT_CONTACT:
            // Both adapters may have cached the edited contact, so both caches are cleared for its
            // uri.
            if ((a_ResultCode == Activity.RESULT_OK)
                    && (mSelectedContact != null)) {
                // We want to clear the local cache in the adapter, so that the
                // list can be refreshed to view the updated informations
                mAdapter.clearCache(mSelectedContact.ContactUri);
                mSNContactAdapter.clearCache(mSelectedContact.ContactUri);
            }
            break;
        default:
            break;
        }
    }

    /**
     * call one number when CALL button is pressed.
     * @param a_KeyCode Id KEYCODE_CALL
     * @param a_KeyEvent Event Down
     */
    public boolean onKeyDown(int a_KeyCode, KeyEvent a_KeyEvent) {
        boolean bReturn = true;

        switch (a_KeyCode) {

        case KeyEvent.KEYCODE_CALL:
            // Calling needs a selected row (keyboard or trackball focus); with none, false lets
            // the key go to default handling.
            if ((getListView() != null)
                    && (getListView().getSelectedView() != null)) {
                // Retrieve the selected contact
                mSelectedContact = (ContactListItemCache) getListView()
                        .getSelectedView().getTag();

                // A selected view without a cached item gives nothing to call, so the key is not
                // consumed.
                if (mSelectedContact == null) {
                    // The selected view is wrong, so do nothing
                    bReturn = false;
                } else {
                    mCallTools.setContactHandle(ContactAccessFactory.create(
                            mContext, mSelectedContact.ContactId));
                    mCallTools.call();
                }
            } else {
                bReturn = false;
            }
            break;

        default:
            bReturn = false;
            break;
        }

        return bReturn;
    }

    /**
     * Query the database for contact list. The query is tagged so that
     * onQueryComplete can be be called when the query has been executed
     */
    public void startQuery() {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "startQuery");
        }

        // Close the current cursor

        if (mAdapter != null) {
            // Cursors are closed before the new query; each adapter still points at its closed
            // cursor until onQueryComplete swaps in the result.
            Cursor cursor = mAdapter.getCursor();
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }

        // Close the current SN cursor

        if (mSNContactAdapter != null) {
            Cursor cursor = mSNContactAdapter.getCursor();
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // detect Social Network Contact Filter
        if (mFilterGroup == FILTER_GROUP_SN_USER) {
            // The social network path sets miModeAdapter itself, and only when it actually starts
            // a query.
            mContactsActivity.startSNContactQuery();
        }
        else {
            // continue classical process
            miModeAdapter = ADAPTER_CONTACT;

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "startQuery, filter="
                        + mFilterGroup + ", filtername=" + mFilterGroupName);
            }

            mContactAccess.getContactsOfGroup(QUERY_TOKEN, null, mFilterGroup,
                    mFilterGroupName, null);
        }
    }

    // start query social Network contact
    public void startSNContactQuery() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "startSNContactQuery");
        }
        // A query runs only if the name maps to a network type and an account id was parsed;
        // otherwise the list keeps its closed cursor.
        if (mSocialNetworkAccess != null && mFilterGroupName != null) {
            SocialNetworkType oSocialNetworkType = SocialNetworkType
                    .fromName(mFilterGroupName);
            if (oSocialNetworkType != null) {
                // get accountId
                long lAccountID = mFilterGroupId;
                if (lAccountID != -1) {
                    // The search is turned off because social network lists cannot be
                    // text-filtered (see runQuery).
                    mSearchActivated = false;
                    mSearchVisible = false;
                    mEditTextSearch.setVisibility(View.GONE);
                    mEditTextSearch.setText("");
                    hideKeyBoard();

                    miModeAdapter = ADAPTER_SN_CONTACT;

                    // retrieve contact
                    mSocialNetworkAccess.getAsyncLinkedFriendsForAccountId(
                            QUERY_TOKEN, null, lAccountID,
                            "latest_user_status_date DESC");
                } else {
                    if (AppConfig.DEBUG) {
                        Log.e("PHONEBOOK", TAG
                                + "startSNContactQuery lAccountID invalid");
                    }
                }

            } else {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG
                            + "startSNContactQuery oSocialNetworkType invalid");
                }
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG
                        + "startSNContactQuery, a_SocialNetworkType null");
            }
        }

    }

    /**
     * Save the state of the list and of the search view.
     * @param icicle bundle receiving view content of this activity.
     */
    protected void onSaveInstanceState(Bundle icicle) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "onSaveInstanceState");
        }
        // save the list state and the current position in the list.

        if (getListView() != null) {
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG
                        + "onSaveInstanceState, portrait");
            }
            // Stored by hand because automatic state saving is turned off on the list in
            // createAdapter.
            icicle.putParcelable(LIST_STATE_KEY, getListView()
                    .onSaveInstanceState());
            icicle.putBoolean(FOCUS_KEY, getListView().hasFocus());
            mFirstVisiblePos = getListView().getFirstVisiblePosition();
            icicle.putInt(LIST_FIRST_VISIBLE_POS, mFirstVisiblePos);
        }
        icicle.putInt(GROUP_SELECTION_KEY, mDisplayGroupCurrentSelection);
        icicle.putBoolean(SEARCH_ACTIVATED_KEY, mSearchActivated);
        icicle.putBoolean(SEARCH_VISIBLE_KEY, mSearchVisible);
    }

    /**
     * Restore the state the phonebook
     * @param icicle bundle containing view of the view content.
     */
    protected void onRestoreInstanceState(Bundle icicle) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG
                    + "onRestoreInstanceState");
        }
        // Missing keys read as 0 or false, so a bundle without list data restores position 0 and
        // an unfocused list.
        mFirstVisiblePos = icicle.getInt(LIST_FIRST_VISIBLE_POS);
        Object obj = icicle.get(LIST_STATE_KEY);
        if (obj instanceof Parcelable) {
            mListState = (Parcelable) obj;
        }
        mListHasFocus = icicle.getBoolean(FOCUS_KEY);
        mDisplayGroupCurrentSelection = icicle.getInt(GROUP_SELECTION_KEY);
        if (mDisplayGroupCurrentSelection == FILTER_GROUP_INDEX_STARRED) {
            mFilterGroup = 3;
            mFilterGroupName = mContext
                    .getString(R.string.filter_starredInAndroid);
        }
        mSearchActivated = icicle.getBoolean(SEARCH_ACTIVATED_KEY);
        mSearchVisible = icicle.getBoolean(SEARCH_VISIBLE_KEY);
    }

    /**
     * Show dialog with numbers list.
     * @param a_Id Id of the dialog.
     */
    protected Dialog onCreateDialog(int a_Id) {
        // No dialog without a selected contact; mCallTools builds it for the selected contact's
        // name.
        return (mSelectedContact != null) ? mCallTools.onCreateDialog(a_Id,
                mSelectedContact.nameView.getText()) : null;
    }

    /**
     * A new sync data has been receive, update the display.
     * @param a_Count number of contact
     */
    public void onNewMainEvent(int a_Count) {

        // Sync events that arrive while finishing do not start a query.
        if (!isFinishing()) {
            startQuery();
        }
    }

    private boolean isFinishing() {
        // Without a context the activity is treated as finishing, so queries stop and their
        // cursors are closed.
        return (mContext != null) ? mContext.isFinishing() : true;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Filter
        Filter f = mAdapter.getFilter();

        // True only while the box holds text; dispatchKeyEvent consumes Back only in that state.
        mSearchActivated = (s != null) && (s.length() > 0);

        // The filter comes from mAdapter even when the social network adapter is shown, so text
        // typed then goes through runQuery with a social network filter group.
        if (f == null) {
            throw new IllegalStateException(
                    "You cannot call onTextChanged with a non filterable adapter");
        }
        f.filter(s, mListView);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Only the "all" (0) and "starred" (3) filters are re-queried with the typed text; for any
     * other group, including the social network one, the adapter's current cursor is returned
     * unchanged, so typing does not narrow that list.
     */
    @Override
    public Cursor runQuery(CharSequence filter) {
        // all contacts
        return (mFilterGroup == 0) ? mContactAccess
                .queryContactList(null, null, filter.toString()) :
        // starred contacts
                (mFilterGroup == 3) ? mContactAccess
                        .queryContactList(new int[] { 3 },
                                new String[] { "0" }, filter.toString())
                        :
                        // else return the default cursor from the adapter
                        mAdapter.getCursor();
    }

    /**
     * Show the keyboard on the view.
     * @param a_Context Current context.
     * @param a_View View to associate with the keyboard.
     * @return true if the keyboard show have been launched
     */
    public boolean showKeyBoard(Context a_Context, View a_View) {
        boolean bIsShow = false;
        InputMethodManager imm = (InputMethodManager) a_Context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        bIsShow = imm.showSoftInput(a_View, 0);

        return bIsShow;
    }

    /**
     * hidesoftInput.
     * @param a_Context: context
     * @param a_View: view.
     */
    public void hideSoftInput(Context a_Context, View a_View) {
        // A missing context or view is ignored, and any error from the input method manager is
        // logged in debug builds only.
        if ((a_Context == null) || (a_View == null)) {
            return;
        } else {
            try {
                InputMethodManager imm = (InputMethodManager) a_Context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(a_View.getWindowToken(), 0);
            } catch (Exception ex) {
                if (AppConfig.DEBUG) {
                    Log.v("PHONEBOOK", "hideSoftInput", ex);
                }
            }
        }
    }

    /**
     * Called when a query is complete.
     * @param a_Token Token of the query completed, use to differentiate queries
     * @param a_Cookie The cookie object that's passed in from startQuery
     * @param a_Cursor The cursor holding the results from the
     *            <code>ContentProvider</code>
     */
    @Override
    public void onQueryComplete(int a_Token, Object a_Cookie, Cursor a_Cursor) {
        if (AppConfig.DEBUG) {
            Log.d("QueryHandler", "onQueryComplete, token = " + a_Token);
        }
        if (!isFinishing()) {

            // miModeAdapter was set by the code that started the query; both queries share
            // QUERY_TOKEN, so the mode, not the token, picks the adapter.
            switch (miModeAdapter) {
            // Any unknown mode falls through to the contact adapter.
            default:
            case ADAPTER_CONTACT:
                mAdapter.setLoading(false);
                mListView.setAdapter(mAdapter);
                mAdapter.changeCursor(a_Cursor);
                break;

            case ADAPTER_SN_CONTACT:
                mSNContactAdapter.setLoading(false);
                mListView.setAdapter(mSNContactAdapter);
                mSNContactAdapter.changeCursor(a_Cursor);
                break;
            }

            // The saved list state is applied once, by the first query that completes after a
            // restore, then dropped so later queries keep the live scroll position.
            if (mListState != null) {
                getListView().onRestoreInstanceState(mListState);
                if (mListHasFocus) {
                    getListView().requestFocus();
                }
                mListHasFocus = false;
                mListState = null;
            }

            setDefaultTitle();
            // Applied once, then reset to -1; onDestroy resets the position to 0, and
            // setContactAsFavorite and onSaveInstanceState record it before a requery.
            if (mFirstVisiblePos > -1) {
                getListView().setSelectionFromTop(mFirstVisiblePos, 0);
                mFirstVisiblePos = -1;
            }

            // search textview box is visible and as got text look for it.
            if (mEditTextSearch.getText() != null) {
                if (mEditTextSearch.getText().length() > 0) {
                    onTextChanged(mEditTextSearch.getText(), 0, 0,
                            mEditTextSearch.getText().length());
                }
            }

        } else {
            // No adapter takes the cursor when finishing, so it must be closed here or it leaks.
            a_Cursor.close();
        }
    }

    /**
     * Observer to know when the end sync message is received. When it is
     * received wake lock must be release.
     */
    public class EndSyncReceiver extends BroadcastReceiver {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "EndSyncReceiver");
            }
            // Only the first end-of-sync broadcast releases the lock and clears the adapter cache;
            // later ones are ignored.
            if (!mSyncTerminated) {
                mSyncTerminated = true;
                // release the wake lock (allows the phone to go to sleep)
                mWakeLock.release();
                if (mAdapter != null) {
                    mAdapter.clearCache();
                }
            }
        }
    }

    /**
     * @param a_Context the mContext to set
     */
    public void setContext(Activity a_Context) {
        mContext = a_Context;
    }

    /**
     * @return the mSyncTerminated
     */
    public boolean isSyncTerminated() {
        return mSyncTerminated;
    }

    /**
     * @param a_SyncTerminated the mSyncTerminated to set
     */
    public void setSyncTerminated(boolean a_SyncTerminated) {
        this.mSyncTerminated = a_SyncTerminated;
    }

    /**
     * @return the mWakeLock
     */
    public PowerManager.WakeLock getWakeLock() {
        return mWakeLock;
    }

    /**
     * @return the mContactsList
     */
    public LinearLayout getContactsList() {
        return mContactsList;
    }

    /**
     * @param a_ContactsList the mContactsList to set
     */
    public void setContactsList(LinearLayout a_ContactsList) {
        this.mContactsList = a_ContactsList;
    }

    /**
     * @return the mAdapter
     */
    public ContactListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * @param a_Adapter the mAdapter to set
     */
    public void setAdapter(ContactListAdapter a_Adapter) {
        this.mAdapter = a_Adapter;
    }

    /**
     * @return the mSNContactAdapter
     */
    public ContactSnListAdapter getSNContactAdapter() {
        return mSNContactAdapter;
    }

    /**
     * @param a_SNContactAdapter the mSNContactAdapter to set
     */
    public void setSNContactAdapter(ContactSnListAdapter a_SNContactAdapter) {
        this.mSNContactAdapter = a_SNContactAdapter;
    }

    /**
     * @return the mListView
     */
    public ListView getListView() {
        return mListView;
    }

    /**
     * @param a_ListView the mListView to set
     */
    public void setListView(ListView a_ListView) {
        this.mListView = a_ListView;
    }

    /**
     * @return the mContactAccess
     */
    public ContactAccess getContactAccess() {
        return mContactAccess;
    }

    /**
     * @param a_ContactAccess the mContactAccess to set
     */
    public void setContactAccess(ContactAccess a_ContactAccess) {
        this.mContactAccess = a_ContactAccess;
    }

    /**
     * @return the mHandler
     */
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * @return the miIndexSNGroupMin
     */
    public int getIndexSNGroupMin() {
        return miIndexSNGroupMin;
    }

    /**
     * @param a_IndexSNGroupMin the miIndexSNGroupMin to set
     */
    public void setIndexSNGroupMin(int a_IndexSNGroupMin) {
        this.miIndexSNGroupMin = a_IndexSNGroupMin;
    }

    /**
     * @return the miIndexSNGroupMax
     */
    public int getIndexSNGroupMax() {
        return miIndexSNGroupMax;
    }

    /**
     * @param a_IndexSNGroupMax the miIndexSNGroupMax to set
     */
    public void setIndexSNGroupMax(int a_IndexSNGroupMax) {
        this.miIndexSNGroupMax = a_IndexSNGroupMax;
    }

    /**
     * @return the mDisplayGroups
     */
    public CharSequence[] getDisplayGroups() {
        return mDisplayGroups;
    }

    /**
     * @param a_DisplayGroups the mDisplayGroups to set
     */
    public void setDisplayGroups(CharSequence[] a_DisplayGroups) {
        this.mDisplayGroups = a_DisplayGroups;
    }

    /**
     * @return the mDisplayGroupCurrentSelection
     */
    public int getDisplayGroupCurrentSelection() {
        return mDisplayGroupCurrentSelection;
    }

    /**
     * @return the mSocialNetworkAccess
     */
    public SocialNetworkAccess getSocialNetworkAccess() {
        return mSocialNetworkAccess;
    }

    /**
     * @param a_FilterGroups the mFilterGroups to set
     */
    public void setFilterGroups(String[] a_FilterGroups) {
        this.mFilterGroups = a_FilterGroups;
    }

    /**
     * @return the mFilterGroupId
     */
    public long getFilterGroupId() {
        return mFilterGroupId;
    }

    /**
     * @return the mEditTextSearch
     */
    public EditText getEditTextSearch() {
        return mEditTextSearch;
    }

    /**
     * @param a_ModeAdapter the miModeAdapter to set
     */
    public void setModeAdapter(int a_ModeAdapter) {
        this.miModeAdapter = a_ModeAdapter;
    }

    /**
     * @return the mSearchActivated
     */
    public boolean isSearchActivated() {
        return mSearchActivated;
    }

    /**
     * @param a_SearchActivated the mSearchActivated to set
     */
    public void setSearchActivated(boolean a_SearchActivated) {
        this.mSearchActivated = a_SearchActivated;
    }

    /**
     * @param a_SearchVisible the mSearchVisible to set
     */
    public void setSearchVisible(boolean a_SearchVisible) {
        this.mSearchVisible = a_SearchVisible;
    }

    /**
     * @return the mDeleteContact
     */
    public ContactHandle getDeleteContact() {
        return mDeleteContact;
    }

    /**
     * @return the mSelectedContact
     */
    public ContactListItemCache getSelectedContact() {
        return mSelectedContact;
    }
}
