/*
 * Base activity for a phone book screen that shows a cursor-backed contact list with a search
 * field, context and option menus, and a screen wake lock held while a sync is running. onCreate
 * builds the views, the adapter and the wake lock, and each onResume starts an asynchronous list
 * query through mContactAccess. Its result arrives in onQueryComplete, which swaps the cursor,
 * restores the saved list state and scroll position, refreshes the title and reapplies any search
 * text. Typing in the search field goes through onTextChanged to the adapter's filter, which calls
 * runQuery. mSelectedContact, mDeleteUri and mAddress carry the chosen contact from menu or key
 * handling to later dialogs and activity results, and subclasses supply showHelp, viewContact and
 * deleteContact.
 */
package com.dalvato.contact;

import android.app.Activity;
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
import android.provider.ContactsContract.CommonDataKinds.Phone;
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

/**
 * <p>Description: Class used to display a list of contacts</p>
 *
 */
public abstract class ContactsActivity extends Activity implements AdapterView.OnItemClickListener,
                                                          TextWatcher, FilterQueryProvider, ContactAccess.QueryHandler {
    
    /**
     * Message code the adapter can post through mHandler; handleMessage answers it by recomputing
     * the title.
     */
    protected static final int REFRESH_TITLE = 1;
    /**
     * Prefix added to every log message of this class.
     */
    private static final String TAG = "ContactsActivity - ";

    // Saved instance state keys.
    /**
     * Number of the first contact displayed in the list
     */
    private static final String LIST_FIRST_VISIBLE_POS = "listfirstvisiblepos";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onRestoreInstanceState.
     */
    private static final String FOCUS_KEY = "listfocused";
    private static final String LIST_STATE_KEY = "liststate";
    /** Position of the first contact displayed at the top of the list */
    protected int mFirstVisiblePos;

    /**
     * Created in onCreate and used for list queries, field lookups and deletions; because this
     * activity registers itself as query handler, query results come back through onQueryComplete.
     */
    protected ContactAccess mContactAccess;

    /** Layout containing the contact list */
    protected LinearLayout mContactsList;
    /** 
     * List view displaying the contacts.
     */
    protected ListView mListView;

    // Used to save the focus.
    protected Parcelable mListState = null;
    /**
     * Restored from the bundle and used once, with mListState, by onQueryComplete, which then
     * resets both.
     */
    protected boolean mListHasFocus;

    /**
     * List header that shows the contact count; it also takes focus so the search field does not
     * start focused.
     */
    private TextView mTitle;

    /**
     * True while the search field holds text; set in onTextChanged and checked by dispatchKeyEvent
     * to decide what the back key does.
     */
    public boolean mSearchActivated;
    private EditText mEditTextSearch;

    /**
     * Set when the delete item of the context menu is chosen, then deleted in onActivityResult
     * once the confirm-delete request returns RESULT_OK.
     */
    private Uri mDeleteUri;

    /**
     * Stays null if createAdapter finds no contacts_list container in the layout.
     */
    protected ContactListAdapter mAdapter;

    /**
     * Token passed to startContactListQuery; onQueryComplete only logs it and treats every
     * completion the same way.
     */
    private static final int QUERY_TOKEN = 42;

    /**
     * Row cache of the contact last picked through the context menu or the call key;
     * onCreateDialog and the edit result read it.
     */
    protected ContactListItemCache mSelectedContact;

    /**
     * False until EndSyncReceiver first fires; while it is false, onResume acquires the wake lock.
     */
    public boolean mSyncTerminated;
    protected EndSyncReceiver mEndSyncReceiver;

    /** Wake lock keeping the screen on during sync */
    public PowerManager.WakeLock mWakeLock;
    /**
     * Call helper that builds dialogs for onCreateDialog and places calls from the call key.
     */
    private ContactCallTools mCallTools;

    /**
     * Dialog ids; onCreateDialog passes any id on to mCallTools along with the selected contact's
     * name.
     */
    public static final int DIALOG_PHONES_LIST = 1;
    public static final int DIALOG_EMAILS_LIST = 2;
    public static final int DIALOG_DELETE = 3;
    public static final int DIALOG_DELETE_SMS = 4;
    public static final int MENU_FOREIGN = 0;
    /**
     * Option menu item ids; onCreateOptionsMenu adds the help, add and delete items and
     * onOptionsItemSelected dispatches on them.
     */
    public static final int MENU_HELP = 1;
    public static final int MENU_ADD_CONTACT = 2;
    public static final int MENU_MULTIPLE_DELETE = 3;
    /**
     * Request codes; onActivityResult handles confirm-delete, edit and multiple-delete, and passes
     * every other code to the superclass.
     */
    public static final int REQUEST_CODE_SHOW_CONTACT = 4;
    public static final int REQUEST_CODE_CALL = 13;
    public static final int REQUEST_CODE_HELP = 12;
    // Request code used to edit a contact (can be add a new contact or not)
    public static final int REQUEST_CODE_EDIT_CONTACT = 19;
    public static final int REQUEST_CODE_ADD_CONTACT = 21;
    public static final int REQUEST_CODE_CONFIRM_DELETE = 18;
    public static final int REQUEST_CODE_DELETE_CONTACTS = 20;
    /**
     * Context menu item ids; the order values given in onCreateContextMenu (10 to 60) set their
     * display order.
     */
    private static final int MENU_ITEM_VIEW_CONTACT = 1;
    private static final int MENU_ITEM_CALL = 2;
    private static final int MENU_ITEM_SEND_SMS = 4;
    private static final int MENU_ITEM_LOCALIZE = 6;
    private static final int MENU_ITEM_EDIT_CONTACT = 8;
    private static final int MENU_ITEM_DELETE_CONTACT = 9;
    
    /**
     * First non-empty postal address of the contact whose context menu was built last, or null;
     * used by the localize item.
     */
    private String mAddress;

    // On a successful delete, close this activity
    public static final int RESULT_DELETED = 5;
    
    private static final String GROUP_WITH_PHONES = "android_smartgroup_phone";

    /**
     * Only the first broadcast has any effect: it marks the sync as finished, releases the wake
     * lock and clears the adapter cache, and later broadcasts are ignored because mSyncTerminated
     * is already true.
     */
    public class EndSyncReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "EndSyncReceiver");
          if (!mSyncTerminated) {
              mSyncTerminated = true;
              mWakeLock.release();
              if (mAdapter != null) {
                  mAdapter.clearCache();
              }
          }
      }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The title is displayed by the activity layout
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features must be requested before content is set, so this call has to follow
        // requestWindowFeature.
        setContentView(R.layout.contact_activity);

        // Must exist before createAdapter runs, which registers this activity as its query
        // handler.
        mContactAccess = ContactAccessFactory.create(this);
        mCallTools = new ContactCallTools(this);

        mTitle = (TextView) findViewById(R.id.list_header);
        mEditTextSearch = (EditText) findViewById(R.id.filter_text);

        // Each edit to the search text reaches onTextChanged, which filters the list.
        mEditTextSearch.addTextChangedListener(this);

        // Tapping or focusing the search field shows the keyboard, and losing focus hides it.
        mEditTextSearch.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                ContactsActivity.this.openSearch();
            }}
        );
        mEditTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ContactsActivity.this.openSearch();
                } else {
                    ContactsActivity.this.hideKeyBoard();
                }
            }}
        );

        // Moves the focus to the title to avoid having the focus
        // on the edit text field
        mTitle.requestFocus();
        
        // Runs after the views and mContactAccess are set up, since it needs both.
        createAdapter();
        
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The flags keep the screen bright while the lock is held, turn the screen on when it is
        // acquired, and keep it on for a short while after release.
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                "SyncUIWakeLock"); //$NON-NLS-1$
        // Without reference counting, a single release undoes any number of acquires, so repeated
        // acquires from onResume are matched by the single release in onPause or in the receiver.
        mWakeLock.setReferenceCounted(false);
    }
    
    /**
     * Creates the adapter and attaches it to the list.
     */
    protected void createAdapter() {
        // If the layout has no contacts_list container, all list setup is skipped and mListView
        // and mAdapter stay null.
        mContactsList = (LinearLayout) findViewById(R.id.contacts_list);
        if (mContactsList != null) {
            mListView = (ListView) findViewById(android.R.id.list);
            mListView.setOnItemClickListener(this);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

            // The empty view is inflated without a parent and shown by the list whenever the
            // adapter has no rows.
            mListView.setEmptyView(inflater.inflate(R.layout.contact_empty_view, null, false));

            // The adapter starts with no cursor; onQueryComplete gives it one, and mHandler lets
            // it post REFRESH_TITLE.
            mAdapter = new ContactListAdapter(this, R.layout.contacts_list_item, null, mHandler, true);

            // With this provider, filtering calls runQuery, so every search hits the contact
            // provider.
            mAdapter.setFilterQueryProvider(this);
            setListAdapter(mAdapter);

            // The list does not save its own state; onSaveInstanceState stores it and
            // onQueryComplete applies it once the new cursor is in place.
            getListView().setSaveEnabled(false);
            getListView().setTextFilterEnabled(true);
            getListView().setOnCreateContextMenuListener(this);

            // Routes query results to onQueryComplete.
            mContactAccess.setQueryHandler(this);
        }
    }

    protected void openSearch() {
        showKeyBoard(this, mEditTextSearch);
    }

    protected void hideKeyBoard() {
        hideSoftInput(this, mEditTextSearch);
    }

    /**
     * Returns null when createAdapter skipped setup.
     */
    public ListView getListView() {
        return mListView;
    }

    public void setListAdapter(ListAdapter a_Adapter) {
        mListView.setAdapter(a_Adapter);
    }
    
    /**
     * Use to edit a contact, start the edition.
     * @param a_ContactUri is used to tell wich contact to edit
     */
    protected void editContact(Uri a_ContactUri) {
        // The result comes back under REQUEST_CODE_EDIT_CONTACT, and onActivityResult then clears
        // the adapter cache for mSelectedContact.
        Intent i = new Intent(this, EditContactActivity.class)
                                    .setAction(Intent.ACTION_EDIT)
                                    .setData(a_ContactUri);
        startActivityForResult(i, REQUEST_CODE_EDIT_CONTACT);
    }
    
    /**
     * Handle the selection of a context menu item.
     * 
     * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
         //Get menu info
        boolean result;
        AdapterView.AdapterContextMenuInfo info;
        try {
            // If the menu info is not adapter info, the item is reported as not handled.
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
         } catch (ClassCastException e) {
            result = false;
            return result;
         }
         // Column 0 of the row at the long-pressed position is used as the contact id when
         // building handles below.
         Cursor cursor = (Cursor) getListView().getAdapter().getItem(info.position);
         // Process current element.
         switch (item.getItemId()) {
             case MENU_ITEM_VIEW_CONTACT: {
                 final ContactHandle handle =
                     ContactAccessFactory.create(this, cursor.getLong(0));
                 viewContact(handle.getRawContactBasedUri());
                 result = true;
                 break;
             }
             case MENU_ITEM_LOCALIZE:
                 // Uses the address found when this contact's context menu was built.
                 ContactCallTools.showMap(this, mAddress);
                 result = true;
                 break;
            case MENU_ITEM_DELETE_CONTACT:
                 // Kept in a field so the confirm-delete result in onActivityResult can delete the
                 // same contact.
                 mDeleteUri =
                     ContactAccessFactory.create(this, cursor.getLong(0)).getRawContactBasedUri();
                 deleteContact(mDeleteUri);
                 result = true;
                 break;
             case MENU_ITEM_EDIT_CONTACT: {
                 final ContactHandle handle =
                     ContactAccessFactory.create(this, cursor.getLong(0));
                 editContact(handle.getRawContactBasedUri());
                 result = true;
                 break;
            }
             default:
                 // Covers the call and SMS items as well; Activity's default returns false, so the
                 // system then starts the intent attached to the item.
                 result = super.onContextItemSelected(item);
                 break;
         }
         return result;
    }

    /**
     * Create the context menu for the currently selected contact
     * @param menu is the menu to build
     * @param view is the list view
     * @param menuInfo
     * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     * 
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;
        try {
            // Menu info from a non-adapter view leaves the menu empty.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }

        ListAdapter adapter = getListView().getAdapter();
        Cursor cursor = (Cursor) adapter.getItem(info.position);
        // A null row means no header and no items are added.
        if (cursor != null) { // Security test but should not be null
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View name = inflater.inflate(R.layout.context_menu_header, null, false);
            final TextView nameView = (TextView) name.findViewById(R.id.context_menu_text);
            // Column 1 of the row is the header text.
            nameView.setText(cursor.getString(1));
            menu.setHeaderView(name);
       
            // Passing a null convertView makes the adapter build a fresh row view just to read its
            // tag, the row cache that holds the contact id and URI.
            View cachedView = adapter.getView(info.position, null, null);
            mSelectedContact = (ContactListItemCache) cachedView.getTag();
            long contactId = mSelectedContact.ContactId;
            // Returns an iterator of the contact's fields, or null, in which case no phone or
            // address is found.
            ContactAccess.ContactFieldsIterator iterator =
                mContactAccess.getFields(
                    ContactAccessFactory.create(this, contactId),
                    18L
                );
            
            Uri contactUri = null;
            int type = Phone.TYPE_OTHER;
            String contactLabel = null;
            String phoneNumber = null;
            // Cleared so an address from a previously long-pressed contact cannot appear in this
            // menu.
            mAddress = null;
            
            if (iterator != null) {
                // Search for primary phone number. If none, take the first one
                // Kind 2: postal address, kind 16: phone
                ContactAccess.ContactField nextField = iterator.next();
                while (nextField != null) {
                    // Only the first non-empty address is kept; once it is set, later address
                    // fields fall into the else branch and fail its phone check.
                    if (mAddress == null && nextField.Kind == 2) {
                        if (nextField.Data1 != null && nextField.Data1.length() > 0) {
                            mAddress = nextField.Data1;
                        }
                    } else {
                        // The first non-empty phone is taken, and any later non-empty primary
                        // phone replaces it; for phones A, B (primary) and C (primary), A is
                        // picked first, then B, and finally C.
                        if (nextField.Kind == 16 && 
                           (contactUri == null || nextField.IsPrimary)) {
                            if (nextField.Data1 != null && nextField.Data1.length() > 0) {
                                type = nextField.Type;
                                contactLabel = nextField.Label;
                                contactUri = nextField.FieldUri;
                                phoneNumber = nextField.Data1; 
                            }
                        }
                    }
                    nextField = iterator.next();
                }
                // The iterator is closed once all fields have been read.
                iterator.close();
            }
            
            // Call and SMS items exist only when a non-empty phone was found.
            if (contactUri != null) {
                // Prepare a new label with the type
                contactLabel = mContactAccess.getDisplayLabel(16,
                                                              type, contactLabel);
                // Uses the phone field's own URI as the call target.
                final Intent intent = new Intent(Intent.ACTION_CALL, contactUri);
                menu.add(Menu.NONE, MENU_ITEM_CALL, 10, getString(R.string.menu_callNumber) + " " + contactLabel)
                    .setIntent(intent);
                // The raw number is the scheme-specific part of an sms: URI, so the SMS app opens
                // addressed to it.
                menu.add(Menu.NONE, MENU_ITEM_SEND_SMS, 20, R.string.menu_sendSMS)
                    .setIntent(new Intent (Intent.ACTION_SENDTO, Uri.fromParts("sms", phoneNumber, null)));
            }

            // Localize is offered only when an address was found.
            if (mAddress != null) {
                menu.add(Menu.NONE, MENU_ITEM_LOCALIZE, 30, R.string.menu_localizeContact);
            }
            
            // Edit, view and delete are added for every non-null row.
            menu.add(Menu.NONE, MENU_ITEM_EDIT_CONTACT, 40, R.string.menu_edit_contact);
            menu.add(Menu.NONE, MENU_ITEM_VIEW_CONTACT, 50, R.string.menu_viewContact);
            menu.add(Menu.NONE, MENU_ITEM_DELETE_CONTACT, 60, R.string.menu_deleteContact);            
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onResume");

        // The lock is acquired on each resume until the sync ends, and onPause releases it.
        if (!mSyncTerminated) {
            // Hold the screen on during sync
            mWakeLock.acquire();
        }

        // Reset some states to redraw the adapter
        mAdapter.mPreDrawListener = null;
        // Moves the focus to the title to avoid having the focus
        // on the edit text field
        mTitle.requestFocus();

        // Requeries on every resume; startQuery first records the scroll position so the list can
        // return to it.
        startQuery();
        
        // Setting empty text calls onTextChanged, which clears mSearchActivated and resets the
        // filter.
        mEditTextSearch.setText("");
    }

    @Override
    protected void onPause() {

        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onPause");

        // close the keyboard
        hideKeyBoard();

        // Because the lock is not reference-counted, this release works whether or not onResume
        // acquired it.
        mWakeLock.release();

        super.onPause();
    }

    @Override 
    protected void onDestroy() {
        if (mAdapter != null) {
            // Adapter processing stops before the cursor is closed, and a cursor that is already
            // closed is left alone.
            mAdapter.stopRequestProcessing();
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        // Clear state of first list item.
        mFirstVisiblePos = 0;

        super.onDestroy();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu a_Menu) {
        // The order values 0 to 2 put add, delete and help in that sequence.
        a_Menu.add(Menu.NONE, MENU_ADD_CONTACT, 0, R.string.menu_add_contact)
              .setIcon(R.drawable.menu_icon_add);
        a_Menu.add(Menu.NONE, MENU_MULTIPLE_DELETE, 1, R.string.menu_delete)
              .setIcon(R.drawable.menu_icon_delete);
        a_Menu.add(Menu.NONE, MENU_HELP, 2, R.string.menu_help)
              .setIcon(R.drawable.menu_icon_help);
        
        super.onCreateOptionsMenu(a_Menu);
        // Returning true makes the menu show.
        return true;
    }

    /**
     * Handle item selection on an option menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem a_Item) {
        boolean result;
        
        switch (a_Item.getItemId()) {
            case MENU_HELP:
                showHelp();
                result = true;
                break;
            
            case MENU_ADD_CONTACT:
                addContact();
                result = true;
                break;
                
            case MENU_MULTIPLE_DELETE:
                deleteContacts();
                result = true;
                break;
                
            default:
                result = super.onOptionsItemSelected(a_Item);
                break;
        }
        
        return result;
    }

    /**
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;
        // Only key-down events are checked; every key-up event goes to the default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back with non-empty search text only clears the text and is consumed; once the field
            // is empty, back behaves normally.
            if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && 
                (mSearchActivated && !(mEditTextSearch.getText() == null || 
                                      mEditTextSearch.getText().length() == 0))) {
                    mEditTextSearch.setText("");
                    result = true;
            } else {
                result = super.dispatchKeyEvent(event);
            }
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

    /**
     * Once loading is finished, sets the title to the number of contacts.
     */
    protected void setDefaultTitle() {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK",
                TAG + "setDefaultTitle loading " + mAdapter.isLoading() + " count " + mAdapter.getCount());
        // Nothing changes while the adapter is still loading; afterwards a count of 42 shows as
        // "42" followed by the contact_number_suffix string.
        if ((mTitle != null) && !mAdapter.isLoading()) {
            mTitle.setText(mAdapter.getCount() + getString(R.string.contact_number_suffix));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> a_Parent, View a_View, int a_Position, long a_Id) {
        // Each row view carries its cache as tag, and its ContactUri is handed to viewContact.
        ContactListItemCache cache = (ContactListItemCache) a_View.getTag();
        viewContact(cache.ContactUri);
    }

    protected abstract void showHelp();

    protected void addContact() {
        // An insert uses the edit request code too, so its result is handled by the edit case of
        // onActivityResult.
        Intent i = new Intent(this, EditContactActivity.class)
                                .setAction(Intent.ACTION_INSERT);
        startActivityForResult(i, REQUEST_CODE_EDIT_CONTACT);
    }

    protected void deleteContacts() {
        // The picker is expected to return the chosen ids as a long array extra named contactIds.
        final Intent intent =
            new Intent(this, ContactPickerActivity.class)
              .putExtra("displayPhotos", true);
        startActivityForResult(intent, REQUEST_CODE_DELETE_CONTACTS);
    }

    protected abstract void deleteContact(Uri a_Uri);
    
    protected abstract void viewContact(Uri a_Uri);

    /**
     * @see android.app.Activity#onActivityResult(int,int,android.content.Intent) {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
        long[] contactIds;
        switch(a_RequestCode) {
            case REQUEST_CODE_CONFIRM_DELETE:
                if (a_ResultCode == Activity.RESULT_OK) {
                    // mDeleteUri was set when the delete item of the context menu was chosen.
                    getContentResolver().delete(mDeleteUri, null, null);
                }
            break;
                
            case REQUEST_CODE_EDIT_CONTACT:
                // Only the cached data of mSelectedContact is cleared; without a selected contact,
                // a successful edit leaves the cache as it is.
                if (a_ResultCode == Activity.RESULT_OK && mSelectedContact != null) {
                    // invalidate the cached contact data
                    mAdapter.clearCache(mSelectedContact.ContactUri);
                }
            break;

            case REQUEST_CODE_DELETE_CONTACTS:
                if (a_ResultCode == Activity.RESULT_OK) {
                    // A null or empty id array deletes nothing; otherwise every id becomes a
                    // handle and all of them are deleted in a single call.
                    contactIds = a_Data.getLongArrayExtra("contactIds");
                    if (contactIds != null && contactIds.length > 0) {
                        final ContactHandle handles[] = new ContactHandle[contactIds.length];
                        for (int i = 0; i < contactIds.length; i++) {
                            handles[i] = ContactAccessFactory.create(this, contactIds[i]);
                        }

                        mContactAccess.delete(handles);
                    }
                }
            break;
                
            default:
                super.onActivityResult(a_RequestCode, a_ResultCode, a_Data);
                break;
        }
    }
    
    @Override
    public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
        boolean result;
        
        switch(a_KeyCode) {
            // The call key dials the selected row's contact; with no selected row or no row cache,
            // the key goes to the default handling.
            case KeyEvent.KEYCODE_CALL:
                if (getListView() != null &&
                    getListView().getSelectedView() != null) {
                    // Also stores the contact for later dialogs.
                    mSelectedContact =
                        (ContactListItemCache) getListView().getSelectedView().getTag();
                    
                    if (mSelectedContact == null) {
                        result = super.onKeyDown(a_KeyCode, a_Event);
                    } else {
                        mCallTools.setContactHandle(
                               ContactAccessFactory.create(this, mSelectedContact.ContactId));
                        mCallTools.call();
                        result = true;
                    }
                } else {
                    result = super.onKeyDown(a_KeyCode, a_Event);
                }
                break;

            default:
                result = super.onKeyDown(a_KeyCode, a_Event);
                break;
        }
        
        return result;
    }
    
    /**
     * Records the current scroll position and closes the current cursor, then starts an
     * asynchronous query whose cursor arrives in onQueryComplete.
     */
    public void startQuery() {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "startQuery");
        if (mAdapter != null) {
            Cursor cursor = mAdapter.getCursor();
            if (cursor != null && !cursor.isClosed()) {
               mFirstVisiblePos = getListView().getFirstVisiblePosition();
               cursor.close(); 
            }
        }
        mContactAccess.startContactListQuery(QUERY_TOKEN, null, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle icicle) {
        // Stores the list's own state, whether it had focus, and its first visible position under
        // the keys above.
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onSaveInstanceState");

        super.onSaveInstanceState(icicle);
        if (getListView() != null) {
            if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onSaveInstanceState, portrait");
            icicle.putParcelable(LIST_STATE_KEY, getListView().onSaveInstanceState());
            icicle.putBoolean(FOCUS_KEY, getListView().hasFocus());
            // Save current scroll position of the list.
            mFirstVisiblePos = getListView().getFirstVisiblePosition();
            icicle.putInt(LIST_FIRST_VISIBLE_POS, mFirstVisiblePos);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onRestoreInstanceState");
        super.onRestoreInstanceState(icicle);
        // The restored values are applied in onQueryComplete, once the list has a cursor again.
        mFirstVisiblePos = icicle.getInt(LIST_FIRST_VISIBLE_POS);
        mListState = icicle.getParcelable(LIST_STATE_KEY);
        mListHasFocus = icicle.getBoolean(FOCUS_KEY);
    }
    
    @Override
    protected Dialog onCreateDialog(int a_Id) {
        // Returns null when no contact has been selected yet, and otherwise lets mCallTools build
        // the dialog using the contact's displayed name.
        return mSelectedContact != null ? 
                   mCallTools.onCreateDialog(a_Id, mSelectedContact.nameView.getText()) :
                   null;
    }

    /**
     * Notification received when the a change occurs in the phone book
     * @param a_Count is the total contact number in the phone book
     */
    public void onNewMainEvent(int a_Count) {
        // Requeries on each phone book change unless the activity is finishing; a_Count is not
        // used.
        if (!isFinishing()) {
            startQuery();
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Filtering runs asynchronously through runQuery, and the list view, as filter listener, is
     * told when it ends.
     */
    public void onTextChanged(CharSequence a_CharSequence, int a_Start, int a_Before, int a_Count) {
        Filter f = mAdapter.getFilter();

        // Set before the filter check, so the back-key logic follows the text even if the
        // exception below is thrown.
        mSearchActivated = a_CharSequence != null && a_CharSequence.length() > 0;
        if (f == null) {
            throw new IllegalStateException("You cannot call onTextChanged with a non filterable adapter");
        }
        f.filter(a_CharSequence, mListView);
    }

    public void afterTextChanged(Editable s) {
    }

    /**
     * @See android.widget.FilterQueryProvider#runQuery(CharSequence) {@inheritDoc}
     */
    public Cursor runQuery(CharSequence a_Constraint) {
        // The constraint's text goes to queryContactList, and the cursor it returns replaces the
        // adapter's cursor.
        return mContactAccess.queryContactList(a_Constraint.toString());
    }

    public boolean showKeyBoard(Context a_Context, View a_View) {
        InputMethodManager imm =
            (InputMethodManager) a_Context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Returns the input manager's answer to the show request.
        return imm.showSoftInput(a_View, 0);
    }

    /**
     * Does nothing for a null context or view; any exception while hiding is swallowed and is only
     * logged in debug builds.
     */
    public void hideSoftInput(Context a_Context, View a_View) {
        // test null parameters
        if (a_Context == null || a_View == null) {
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager)
                a_Context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(a_View.getWindowToken(), 0);
        } catch (Exception ex) {
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", "hideSoftInput", ex);
            }
        }
    }
    
    /**
     * Created as the activity is constructed, so it handles messages on that thread's looper.
     */
    protected final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message a_Msg) {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "handleMessage");

            switch(a_Msg.what) {
                // Any other message code is ignored.
                case REFRESH_TITLE:
                    setDefaultTitle();
                    break;

                default:
                    break;
            }
        }
    };
    

    /* (non-Javadoc)
     * @see com.dalvato.contact.ContactAccess$QueryHandler#onQueryComplete(int, java.lang.Object, android.database.Cursor)
     */
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (AppConfig.DEBUG) Log.d("QueryHandler", "onQueryComplete, token = " + token);
        // While the activity is running, the new cursor replaces the old one in the adapter; if it
        // is finishing, the cursor is closed instead.
        if (!isFinishing()) {
            // All has been loaded
            mAdapter.setLoading(false);
            // Update the contact list and swap cursor
            mAdapter.changeCursor(cursor);

            // Restore list instance state after init adapter.
            if (mListState != null) {
                // The saved list state is applied once, after the cursor is in place, and is then
                // cleared so later queries skip this block.
                getListView().onRestoreInstanceState(mListState);
                if (mListHasFocus) {
                    // request list focus back
                    getListView().requestFocus();
                }
                mListHasFocus = false;
                mListState = null;
            }
            setDefaultTitle();
            // This runs on every query completion, so a requery goes back to mFirstVisiblePos
            // (last set in startQuery, onSaveInstanceState or onRestoreInstanceState, or 0 after
            // onDestroy), the scroll the list had when the query started.
            if (mFirstVisiblePos > -1) {
                // For example, if row 12 was first visible when startQuery ran, row 12 is placed
                // at the top of the list with no offset; this runs after the restore above.
                getListView().setSelectionFromTop(mFirstVisiblePos, 0);
            }

            // The new cursor is unfiltered, so any search text still in the field is reapplied to
            // filter the fresh list.
            if (mEditTextSearch.getText() != null &&
                mEditTextSearch.getText().length() > 0) {
                onTextChanged(mEditTextSearch.getText(), 0, 0, mEditTextSearch.getText().length());
            }
        } else {
            // The cursor is closed here because no adapter will take it.
            cursor.close();
        }
    }
}
