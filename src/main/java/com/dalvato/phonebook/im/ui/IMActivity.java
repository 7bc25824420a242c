/*
 * Shows one list of instant-messaging contacts, picked by a mode that comes from the launching
 * intent or falls back to AppConfig.IM_MODE. Data flows through startQuery, which asks
 * QueryHandler for an asynchronous content query built for the current mode. onQueryComplete then
 * hands the resulting cursor to IMContactListAdapter and restores the list position. A requery is
 * triggered by onResume, by MessageEventObserver when anything under Event.CONTENT_URI changes,
 * and by the adapter's content-changed callback. The observer is registered in onResume and
 * dropped in onPause, onDestroy or on entering a conversation, with mObserverRegistred guarding
 * each removal. The options and context menus depend on the mode and on the connection and
 * registration state inherited from IMBaseActivity.
 */
package com.dalvato.phonebook.im.ui;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook.contact.ui.ContactConversationActivity;
import com.dalvato.phonebook.settings.ui.SettingsRcsActivity;
import com.dalvato.phonebook.tools.RegistrationTools;
import com.dalvato.phonebook.videocall.ui.VideoCallSimulateIncommingActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.service.event.Event;
import com.dalvato.service.im.provider.ContactInfo;
import com.dalvato.service.rcs.RcsManager;
import com.dalvato.service.rcs.RcsReceiver;
import com.dalvato.service.rcs.RcsVideoEngine;

/**
 * class used to displays list of conversations instant messages
 */
public class IMActivity extends IMBaseActivity 
		implements AdapterView.OnItemClickListener, IMContactListAdapter.AdapterContentObserver,
		DialogInterface.OnClickListener {
	/**
	 * Prefix added to every log message, which is written under the shared "PHONEBOOK" log tag.
	 */
	private static final String TAG = "IMActivity - ";
	
	/**
	 * Intent extra key read in onCreate; when absent the mode defaults to AppConfig.IM_MODE.
	 * MENU_BLOCKED_LIST uses it to open a second instance of this activity in blocked mode.
	 */
	public static final String PARAM_MODE = "mode";

	public static final int REQUEST_CODE_ADD_CONTACT = 5;
	public static final int REQUEST_CODE_VIEW_PROFILE = 6;
	public static final int REQUEST_CODE_PREFERENCES = 7;
	/**
	 * Passed to startActivityForResult by deleteAccount.
	 */
	public static final int REQUEST_CODE_DELETE_ACCOUNT = 8;

	/**
	 * constant to indicate the current mode.<br>
	 * When in this mode, the IMActivity will be start in XMPP mode
	 */
	public static final int MODE_XMPP = 0;
	/**
	 * constant to indicate the current mode.<br>
	 * When in this mode, the IMActivity will be start in RCS BLOCKED mode
	 */
	public static final int MODE_RCS_BLOCKED = 1;
	/**
	 * constant to indicate the current mode.<br>
	 * When in this mode, the IMActivity will be start in RCS BUDDY mode
	 */
	public static final int MODE_RCS_BUDDY = 2;
	
	/**
	 * constant to indicate the current mode.<br>
	 * When in this mode, the IMActivity will be start in FB XMPP mode
	 */
	public static final int MODE_FB_XMPP = 4;
	
	/**
	 * Single token for the list query, so cancelOperation(QUERY_TOKEN) can drop a pending query
	 * before a new one starts or when the activity pauses.
	 */
	private static final int QUERY_TOKEN = 42;

	/**
	 * Option item ids, matched in onOptionsItemSelected; they must stay distinct because the
	 * switch there relies on them.
	 */
	private static final int MENU_SET_AVAILABILITY     = 1;
	private static final int MENU_ITEM_DISCONNECT      = 2;
	private static final int MENU_CHANGE_ACCOUNT       = 3;
	private static final int MENU_REGISTRATION         = 4;
	private static final int MENU_REGISTRATION_RESET   = 5;
	private static final int MENU_ITEM_RUN_UNSUBSCRIBED_CONTACTS = 6;
	private static final int MENU_BLOCKED_LIST         = 8;
	private static final int MENU_EXIT                 = 9;
	private static final int MENU_ITEM_DELETE_ACCOUNT = 10;
	private static final int MENU_RCS_SETTINGS		   = 11;
	private static final int MENU_SIMULATE_VIDEOCALL   = 30;
	private static final int MENU_SIMULATE_INCOMMING_VIDEOCALL   = 31;

	private ListView mContactListView;
	private RelativeLayout mContactListLayout;
	/**
	 * When set, the restored list also takes focus; onQueryComplete consumes it once and resets it
	 * to false.
	 */
	private boolean mListHasFocus;
	/**
	 * Saved list scroll state, applied by the next completed query and then cleared, so later
	 * requeries do not jump back to it.
	 */
	private Parcelable mListState = null;
	private QueryHandler mQueryHandler;
	private IMContactListAdapter mAdapter;
	private MenuItem mAvailabilityMenuItem;
	private MenuItem mBlockedListMenuItem;
	private MenuItem mDeleteAccountMenuItem;
	private MenuItem mLoginMenuItem;
	private MenuItem mSimulateIncommingVideoCallMenuItem;
	
	private AvailabilityDialog mSetModeAlertDialog;
	/**
	 * Position of the last clicked row, reapplied after each query. The int field starts at 0, so
	 * before any click the check mSelectedPos > -1 passes and the list is set to row 0.
	 */
	private int mSelectedPos;
	/**
	 * One of the MODE_ constants; it picks the query, the menus and whether row clicks do
	 * anything.
	 */
	private int mMode;
	private MessageEventObserver mMessageEventObserver;
	/**
	 * True only while mMessageEventObserver is registered; it keeps onPause, onDestroy and
	 * onItemClick from unregistering twice.
	 */
	private boolean mObserverRegistred;
	
	/**
	 * Runs the list query off the UI thread through AsyncQueryHandler and delivers the cursor to
	 * onQueryComplete on the thread that created the handler, which here is the main thread in
	 * onCreate.
	 */
	private final class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(Context a_Context) {
			super(a_Context.getContentResolver());
		}
		
		/**
		 * {@inheritDoc}
		 */
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "onQueryComplete, token = " + token);
			// A query that finishes after the activity started finishing is not bound to the
			// adapter, so its cursor is closed here rather than leaked.
			if (!isFinishing()) {
				mAdapter.setLoading(false);

				// The adapter's map is cleared before the new cursor is bound, so the rebuilt rows
				// start from an empty map.
				mAdapter.clearMap();
				mAdapter.changeCursor(cursor);

				// The saved state is restored at most once and then discarded.
				if (mListState != null) {
					getListView().onRestoreInstanceState(mListState);
					if (mListHasFocus) {
						getListView().requestFocus();
					}
					mListHasFocus = false;
					mListState = null;
				}
				// Keeps the last clicked row in view after a refresh. For example, after a click
				// on row 5 and a return from the conversation, the new cursor is shown with row 5
				// selected.
				if (mSelectedPos > -1) {
					getListView().setSelection(mSelectedPos);
				}
			} else {
				// activity is finishing: release the cursor
				cursor.close();
			}
		}
	}

	/**
	 * Gives access to the contact list view that onCreate took from the layout.
	 */
	public ListView getListView() {
		return mContactListView;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "onCreate");
		// Must come before setContentView, because Android rejects window features once content
		// has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// initialize UI
		setContentView(R.layout.im_activity);
		
		TextView header = ((TextView)findViewById(R.id.header));
		// The first title follows the app-wide default mode, not the intent extra; the switch
		// below changes it for the blocked list.
		if (AppConfig.IM_MODE == MODE_RCS_BUDDY){
			header.setText(R.string.im_title_rcs);
		}
		else{
			header.setText(R.string.im_title);
		}	
		
		// From here on, the mode from the intent decides behaviour.
		mMode = getIntent().getIntExtra(PARAM_MODE, AppConfig.IM_MODE);
		
		mMessageEventObserver = new MessageEventObserver();
		mObserverRegistred = false;
		
		switch (mMode){
		case MODE_RCS_BLOCKED:
			header.setText(R.string.title_sync_rcs_blocked);
			break;
		}
		
		LayoutInflater inflater = LayoutInflater.from(this);

		
		// contact list layout and adapter
		mAdapter = new IMContactListAdapter(this, R.layout.contacts_im_list_item,
				null, 0, this);
		// The adapter starts with no cursor; rows first appear when the query started in onResume
		// completes.
		mAdapter.setMode(mMode);
		
		mContactListLayout = (RelativeLayout)findViewById(R.id.contact_list_layout);
		// Whether the layout is shown is later toggled by enableNormalLayout and
		// disableNormalLayout.
		mContactListLayout.setEnabled(false);
		mContactListView = (ListView)findViewById(R.id.contact_list);
		
		// empty view is configured so it is no avaliable until initialization is completed
		mContactListView.setEmptyView(inflater.inflate(R.layout.empty_view, null, false));
		
		mContactListView.setAdapter(mAdapter);
		mContactListView.setOnItemClickListener(this);
		// The list does not save its own state on its own; any scroll restore goes through
		// mListState in onQueryComplete.
		mContactListView.setSaveEnabled(false);
		mContactListView.setTextFilterEnabled(true);

        // Notify the context menu
        mContactListView.setOnCreateContextMenuListener(this);
		// contact query handler to manage asynchronous query
		mQueryHandler = new QueryHandler(this);
		
		// no availability dialog open yet
		mSetModeAlertDialog = null;
		
		// Hides the layout's own empty placeholder so it does not appear before the list is set
		// up.
		findViewById(android.R.id.empty).setVisibility(View.GONE);
		
		// setup for registration
        setupRegistrationViews();
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		// Nothing is queried or observed unless chat is enabled. The observer watches descendants
		// too, so a change to any event URI below Event.CONTENT_URI starts a requery.
		super.onResume();
		if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "onResume");
		
		if (AppConfig.ENABLE_CHAT){
			startQuery();
			
			// register ContactInfo Observer into Event Content Resolver
			getContentResolver().registerContentObserver(Event.CONTENT_URI, true, mMessageEventObserver);
			mObserverRegistred = true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		// Undoes onResume: it cancels a pending query, removes the observer and closes the
		// adapter's cursor. The next onResume queries again, so the list is refilled on return.
		if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "onPause");
		if (AppConfig.ENABLE_CHAT){
			if (mQueryHandler != null) {
				mQueryHandler.cancelOperation(QUERY_TOKEN);
			}
	
			if (mObserverRegistred){
				getContentResolver().unregisterContentObserver(mMessageEventObserver);
				mObserverRegistred = false;
			}
	
			// clean up cursor
			if (mAdapter != null) {
				Cursor cur = mAdapter.getCursor();
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Repeats the onPause cleanup. The flag and the isClosed check make it harmless if onPause
		// has already done this.
		if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "onDestroy");
		if (AppConfig.ENABLE_CHAT){
			if (mQueryHandler != null) {
				mQueryHandler.cancelOperation(QUERY_TOKEN);
			}
	
			if (mObserverRegistred){
				getContentResolver().unregisterContentObserver(mMessageEventObserver);
				mObserverRegistred = false;
			}
			// clean up cursor
			if (mAdapter != null) {
				Cursor cur = mAdapter.getCursor();
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
		}
		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "onCreateOptionsMenu");
		super.onCreateOptionsMenu(menu);
		// With chat disabled, or on the blocked list, no items are added, and the item fields stay
		// null for onPrepareOptionsMenu.
		if (AppConfig.ENABLE_CHAT && mMode != MODE_RCS_BLOCKED){
			// set availability
			mAvailabilityMenuItem = menu.add(0, MENU_SET_AVAILABILITY, 0, getString(R.string.menu_set_availability));

			// Only the buddy list offers blocked list, delete account and exit. The fields are
			// kept so their enabled state can be updated before each display.
			if (mMode == MODE_RCS_BUDDY){
				// blocked list
				mBlockedListMenuItem = menu.add(0, MENU_BLOCKED_LIST, 0, getString(R.string.menu_blocked_list));
				
				// delete account
				mDeleteAccountMenuItem = menu.add(0, MENU_ITEM_DELETE_ACCOUNT, 0, getString(R.string.delete_account_title));
				
				// exit
				menu.add(0, MENU_EXIT, 0, "Exit");
			}
			// The order value 1, rather than 0, places this after the items added with order 0.
			menu.add(0, MENU_RCS_SETTINGS, 1, "RCS Settings");
			
			//
			// DEBUG FEATURE
			//
			if (AppConfig.MENU_DEBUG) {
				// change account
				mLoginMenuItem = menu.add(0, MENU_CHANGE_ACCOUNT, 1, getString(R.string.menu_change_account));

				// simulate incoming video call
				mSimulateIncommingVideoCallMenuItem = menu.add(0, MENU_SIMULATE_INCOMMING_VIDEOCALL, 0, "Simulate incoming Video Call");

				menu.add(0, MENU_SIMULATE_VIDEOCALL, 0, "Simulate Video Call");
			}
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "onPrepareOptionsMenu");
		super.onPrepareOptionsMenu(menu);

		// A null availability item means onCreateOptionsMenu added nothing, so there is nothing to
		// update.
		if (AppConfig.ENABLE_CHAT && mAvailabilityMenuItem != null){
			mAvailabilityMenuItem.setEnabled(mImConnectionStatus.misConnected);
			
			if (mLoginMenuItem != null) {
				mLoginMenuItem.setEnabled(!mImConnectionStatus.misConnected);
			}

			if (mSimulateIncommingVideoCallMenuItem != null) {
				mSimulateIncommingVideoCallMenuItem.setEnabled(mImConnectionStatus.misConnected);
			}
			
			if (mBlockedListMenuItem != null){
				mBlockedListMenuItem.setEnabled(mImConnectionStatus.misConnected);
			}

			if (mDeleteAccountMenuItem != null){
				// Delete account is enabled only when registered and disconnected. For example,
				// registered and connected gives disabled, and not registered gives disabled
				// whatever the connection.
				if (mIsRegistered){
					// enable delete account if activity is not in connected status
					mDeleteAccountMenuItem.setEnabled(!mImConnectionStatus.misConnected);
				}
				else {
					mDeleteAccountMenuItem.setEnabled(false);
				}
			}
		}
		
		return true;
	}
	
	@Override
   public boolean onOptionsItemSelected(MenuItem item) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "onOptionsItemSelected");
		// Cases that return true stop here; cases that break fall through to the superclass result
		// at the end.
		switch (item.getItemId()) {
		case MENU_SET_AVAILABILITY:
			// The dialog is kept in a field so disableNormalLayout can dismiss it.
			mSetModeAlertDialog = new AvailabilityDialog(this, mImConnectionStatus);
			mSetModeAlertDialog.show();
			break;
			
		case MENU_ITEM_DISCONNECT:
			// Acts only while connected; connect from the base class is followed by updateLayout.
			if (mImConnectionStatus != null && mImConnectionStatus.misConnected) {
				connect();
				updateLayout();
			}
			return true;
			
		case MENU_CHANGE_ACCOUNT:
			login();
			return true;
			
		case MENU_ITEM_RUN_UNSUBSCRIBED_CONTACTS:
			// Fire-and-forget broadcast; this activity expects no reply.
			Intent intent = new Intent("com.dalvato.app.service.phonebook.xmppservicemanager.getunsubscribedcontacts");
			sendBroadcast(intent);
			break;
		case MENU_REGISTRATION:
			// launch registration
			registration();
			return true;
			
		case MENU_REGISTRATION_RESET:
			// For debug of registration
			RegistrationTools.registrationReset(getBaseContext());

            // After the registration reset, connect is called only while connected, but the layout
            // is refreshed either way.
            if (mImConnectionStatus != null && mImConnectionStatus.misConnected) {
                connect();
            }
			updateLayout();
			return true;
		
		case MENU_BLOCKED_LIST:
			// go to blocked list page
			startActivity(new Intent(this, IMActivity.class).putExtra(IMActivity.PARAM_MODE, IMActivity.MODE_RCS_BLOCKED));
			break;
		case MENU_ITEM_DELETE_ACCOUNT:
			// delete user account
			deleteAccount();					
			return true;
		case MENU_EXIT:
			RcsManager.exit(this);
			break;
	
		case MENU_RCS_SETTINGS:
			startActivity(new Intent(this, SettingsRcsActivity.class));
			break;
		case MENU_SIMULATE_VIDEOCALL:
		{
			// Send a video call started to the back
			sendBroadcast(new Intent(RcsVideoEngine.ACTION_VIDEO_CALL_STARTED));
			break;
		}
		case MENU_SIMULATE_INCOMMING_VIDEOCALL:
		{
			startActivity(new Intent(this, VideoCallSimulateIncommingActivity.class));
			break;
		}
			
		}
	
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only create a context menu for the RCS buddy and blocked lists
        if (mMode == MODE_RCS_BUDDY || mMode == MODE_RCS_BLOCKED) {
        	getMenuInflater().inflate(R.menu.im_list_item, menu);
        	if (mMode == MODE_RCS_BUDDY) {
    			menu.findItem(R.id.menu_unblock).setVisible(false);
    		} else {
    			menu.findItem(R.id.menu_blocked).setVisible(false);
    			menu.findItem(R.id.menu_revoked).setVisible(false);
    		}
        }
    }
	
	/**
	 * Get the lookup key from the IMActivity context menu
	 * @param a_Item IMActivity context menu Item
	 * @return The lookup key associated with the IMActivity context menu item 
	 */
	private String getLookupKey(MenuItem a_Item) {
		// Finds the row from the context menu info and reads column 1 of the adapter's cursor at
		// that position. It returns null when there is no menu info. It moves the same cursor the
		// adapter draws from.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)a_Item.getMenuInfo();
		
		String strLookupKey = null;

        if (info != null) {
            Cursor cursor = mAdapter.getCursor();
            cursor.moveToPosition(info.position);
            // column 1 holds the lookup key
            strLookupKey = cursor.getString(1);
        }
		return strLookupKey;
	}
	
	/**
	 * Get the URI from the IMActivity context menu
	 * @param a_Item IMActivity context menu Item
	 * @return The URI associated with the IMActivity context menu item 
	 */
	private String getUri(MenuItem a_Item) {
		// Same lookup as getLookupKey but reads column 8. This relies on the projection used by
		// the current mode having the URI at index 8.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)a_Item.getMenuInfo();
		
		String strUri = null;

        if (info != null) {
            Cursor cursor = mAdapter.getCursor();
            cursor.moveToPosition(info.position);
            // column 8 holds the URI
            strUri = cursor.getString(8);
        }
		return strUri;
	}
	
	/**
     * delete the RCS account
     */
    private void deleteAccount(){
    	Intent intent = new Intent(this, DeleteAccountActivity.class);
    	// Tells DeleteAccountActivity, under the "CONNECTED" extra, whether the IM connection is
    	// currently up.
    	intent.putExtra("CONNECTED", mImConnectionStatus.misConnected);
		startActivityForResult(intent, REQUEST_CODE_DELETE_ACCOUNT);
    }

	
	/**
	 * {@inheritDoc}
	 */
	public boolean onContextItemSelected(MenuItem a_Item) {
		// Each action acts only when a value could be read for the pressed row. Video call
		// broadcasts an invite carrying the URI. Block, revoke and unblock build a contact access
		// object from the lookup key with both ids set to 0L and pass it to RcsReceiver.
		switch (a_Item.getItemId()) {
			case R.id.menu_videocall :
		    	String strUri = getUri(a_Item);
		    	
				if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "onContextItemSelected menu_videocall URI " + strUri);
		    	
		    	if (strUri != null) {
			    	Intent i = new Intent(RcsVideoEngine.ACTION_VIDEO_CALL_INVITE);
			    	i.putExtra("EXTRA_URI", strUri);
			    	sendBroadcast(i);
		    	}
				break;
			case R.id.menu_blocked :
		    	String strLookupKey = getLookupKey(a_Item);
		    	if (strLookupKey != null) {
		    		RcsReceiver.block(this, ContactAccessFactory.create(this, 0L, 0L, strLookupKey));
		    	}
				break;
			case R.id.menu_revoked :
		    	strLookupKey = getLookupKey(a_Item);
		    	if (strLookupKey != null) {
		    		RcsReceiver.revoke(this, ContactAccessFactory.create(this, 0L, 0L, strLookupKey));
		    	}
				break;
			case R.id.menu_unblock :
		    	strLookupKey = getLookupKey(a_Item);
		    	if (strLookupKey != null) {
		    		RcsReceiver.unblock(this, ContactAccessFactory.create(this, 0L, 0L, strLookupKey));
		    	}
				break;
		}
		
		return super.onContextItemSelected(a_Item);
	}	
	
	/**
	 * {@inheritDoc}
	 */
	public void onClick(View v){
		if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "onClick");
		// The connect, register and login buttons are handled by IMBaseActivity; any other id is
		// only logged.
		switch (v.getId()){
		case R.id.buttonConnect:
			super.onClick(v);
			break;
		case R.id.buttonRegister:
			super.onClick(v);
			break;
		case R.id.buttonLogin:
			super.onClick(v);
			break;
		default: 
			if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "onClick: unknown button");
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void onClick(DialogInterface a_Dialog, int a_Id) {
		// empty implementation
	}

	/**
	 * {@inheritDoc}
	 */
	protected void disableNormalLayout() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "disableNormalLayout");
		// Hides the list, and closes the availability dialog if one was ever opened, so it does
		// not stay over the non-normal layout.
		mContactListLayout.setVisibility(View.GONE);
		
		// if there is an open dialog then close it
		if (mSetModeAlertDialog != null){
			mSetModeAlertDialog.dismiss();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	protected void enableNormalLayout() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "enableNormalLayout");
		mContactListLayout.setVisibility(View.VISIBLE);
	}
	

	/**
	 * {@inheritDoc}
	 */
	public void onItemClick(AdapterView<?> parent, View view, int a_Position, long a_Id) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "onItemClick");
		// The position is recorded even on the blocked list, where no other action follows.
		mSelectedPos = a_Position;
		// no action on a line of the blocked list
		if (mMode != MODE_RCS_BLOCKED) {
			// unregister before entering conversation
			if (mObserverRegistred){
				getContentResolver().unregisterContentObserver(mMessageEventObserver);
				mObserverRegistred = false;
			}			
			
			// The adapter stores this cache as the row view's tag.
			IMContactListAdapter.ContactListItemCache cache = (IMContactListAdapter.ContactListItemCache) view.getTag();

			// set the context of the contact handle before resolving its contact URI
			cache.contactHandle.setContext(this, true);

			// A contact-based URI means the row maps to a known contact, so the conversation opens
			// on that contact. Otherwise it opens with only the event URI. Both paths use request
			// code 4.
			if (cache.contactHandle.getContactBasedUri() != null) {
				showContact(cache.contactHandle, cache.uri);
			}
			else {
		        Intent i = new Intent(IMActivity.this, ContactConversationActivity.class);
				// put the uri of the event to retrieve it in the conversation activity.
		        i.putExtra("EXTRA_URI", cache.uri);
		        startActivityForResult(i, 4);    		
			}
		}
	}

	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
		// An OK result from a conversation clears the adapter's map; the list itself is reloaded
		// by onResume.
		if (a_RequestCode == 4 && a_ResultCode == Activity.RESULT_OK) {
			mAdapter.clearMap();
			// don't register the message event observer here as onResume is always called when returning from conversation
		}
	}
	
	protected void showContact(ContactHandle a_ContactHandle, String a_Uri) {
		// Resets the handle's context, with false this time, and re-reads the URI before starting
		// the conversation with the contact as data and the event URI as extra.
		a_ContactHandle.setContext(IMActivity.this, false);
		Uri contactUri = a_ContactHandle.getContactBasedUri();
		if (contactUri == null) {
			Log.e("PHONEBOOK", TAG + "contactUri=null, this should never happen!");
		}
		else {
			if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "showContact, contact = " + a_ContactHandle.toString() + ", contacturi = " + contactUri + "uri = " + a_Uri);

			Intent i = new Intent(this, ContactConversationActivity.class);
			i.setData(contactUri);
			i.putExtra("EXTRA_URI", a_Uri);
			startActivityForResult(i, 4);
		}
	}


	/**
	 * {@inheritDoc}
	 */
	public void onAdapterContentChanged() {
		// Callback from the adapter; any content change it reports is answered with a full
		// requery.
		if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "onAdapterContentChanged");
		startQuery();
	}

	/**
	 * Cancels any outstanding query with the same token so only the latest result reaches
	 * onQueryComplete. All modes sort by _presence then _availability, both descending. Before
	 * onCreate the handler is null, and a mode with no case here, such as 3, starts no query.
	 */
	public void startQuery() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK",TAG + "startQuery");
		if (mQueryHandler != null) {
			mQueryHandler.cancelOperation(QUERY_TOKEN);
			
			switch (mMode){
			case MODE_XMPP:
				mQueryHandler.startQuery(QUERY_TOKEN, null, ContactInfo.CONTENT_FILTER_MESSAGEEVENT_URI,
						IMContactListAdapter.AVAILABILITY_PROJECTION, null, null, "_presence DESC, _availability DESC");
				break;
			case MODE_FB_XMPP:
				mQueryHandler.startQuery(QUERY_TOKEN, null, ContactInfo.CONTENT_FILTER_MESSAGEEVENT_URI,
						IMContactListAdapter.RCS_AVAILABILITY_PROJECTION_WITH_UNREADEVENT, null, null, "_presence DESC, _availability DESC");
				break;
			case MODE_RCS_BUDDY:
				// contacts of list 1
				mQueryHandler.startQuery(QUERY_TOKEN, null, ContactInfo.CONTENT_FILTER_MESSAGEEVENT_URI,
						IMContactListAdapter.RCS_AVAILABILITY_PROJECTION_WITH_UNREADEVENT, "_listid=?",
						new String[] {Integer.toString(ContactInfo.BUDDY_LIST)}, "_presence DESC, _availability DESC");
				break;
			case MODE_RCS_BLOCKED:
				// contacts of list 2
				mQueryHandler.startQuery(QUERY_TOKEN, null, ContactInfo.CONTENT_URI,
						IMContactListAdapter.RCS_AVAILABILITY_PROJECTION, "_listid=?",
						new String[] {Integer.toString(ContactInfo.BLOCKED_LIST)}, "_presence DESC, _availability DESC");
				break;
			}
		}
	}

	/**
	 * class for observe content change of events<br>
	 * When there is a new content, we need to refresh content of list of events
	 */
	private class MessageEventObserver extends ContentObserver {

		/**
		 * initialize a new content observer
		 */
		public MessageEventObserver() {
			// With no Handler, onChange runs on the thread that delivers the notification.
			// startQuery still posts its result back to the main thread through AsyncQueryHandler.
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			if (AppConfig.VERBOSE) Log.v("PHONEBOOK",TAG + "MessageEventObserver onChange");
			startQuery();
		}
	}
}
