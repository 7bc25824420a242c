package com.dalvato.phonebook.contact.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebook.ui.AboutActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.widget.MyListView;

/**
 * Activity for the contact list under the Contact tab. It support several mode
 * defined by intent's extra EXTRA_MODE.
 */
public class ContactListActivity extends ListActivity implements ContactListAdapter.AdapterContentObserver,
		ContactMenu.ContactMenuCallback {

	/**
	 * Extra intent key for defined the mode.
	 */
	public static final String EXTRA_MODE = "EXTRA_MODE";

	/**
	 * Mode: Most frequently called.
	 */
	public static final int MODE_MOST_FREQUENTLY_CALLED = 1;

	/**
	 * Mode: Birthday list.
	 */
	public static final int MODE_BIRTHDAY = 2;

	/**
	 * Mode : Insert or edit a contact.
	 */
	private static final int MODE_INSERT_OR_EDIT_CONTACT = 0;

	/** query identifier to track query type */
	private static final int QUERY_TOKEN = 0;

	/*
	 * Menu constants
	 */
	private static final int MENU_ABOUT = Menu.FIRST;

	private static final int MENU_CLEAN = Menu.FIRST + 1;

	private static final int DIALOG_CONFIRM_CLEAN = 0;

	/*
	 * TAG
	 */
	private static final String TAG = ContactListActivity.class.getSimpleName()
			+ " - ";

	/**
	 * Mode of the activity.
	 */
	private int mMode = MODE_INSERT_OR_EDIT_CONTACT;

	/**
	 * References to UI components.
	 */
	private TextView mTitle;

	/**
	 * Number of elements in the view.
	 */
	private int mCount;

	/**
	 * Objects used for access to the Android contact list.
	 */
	private ContactAccess mContactAccess;	
	

	/**
	 * Custom adapter. Manage display of item depending on the mode.
	 */
	private ContactListAdapter mAdapter;

	/**
	 * Contact menu (control display and clicks).
	 */
	private ContactMenu mContactMenu;

	/** Called when a query complete */
	private final ContactAccess.QueryHandler mQueryHandler = new ContactAccess.QueryHandler() {

		@Override
		public void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// While finishing, no adapter will take this cursor, so it is closed here. Otherwise
			// ownership passes to the adapter below, which then closes it.
			if (isFinishing()) {
				// close the cursor if we are already finished (return an
				// unexpected event)
				if (null != cursor) {
					cursor.close();
				}
			} else {
				// keep the number of elements in the view
				if (null != cursor) {
					// mCount feeds setTitle(). A null cursor leaves the previous count and title
					// in place.
					mCount = cursor.getCount();
					setTitle();
				}

				// Birthday mode builds a fresh ContactBirthdayListAdapter for each result and
				// replaces mAdapter as the list adapter. The context menu is repointed at it so
				// that menu positions resolve against the rows actually shown.
				if (mMode == MODE_BIRTHDAY) {
					ListAdapter oldAdapter = getListAdapter();
					ListAdapter adapter = new ContactBirthdayListAdapter(
							ContactListActivity.this, cursor,
							R.layout.contacts_list_item_call);
					setListAdapter(adapter);
					mContactMenu.setAdapter(adapter);
					if (oldAdapter != mAdapter && oldAdapter instanceof CursorAdapter) {
						((CursorAdapter) oldAdapter).changeCursor(null);
					}
				} else {

					// set the loading state to false
					mAdapter.setLoading(false);

					// change the adapter : display the cursor content
					mAdapter.changeCursor(cursor);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contact_list);

		// create object to access contact through the API related to OS
		mContactAccess = ContactAccessFactory.create(this);

		// retrieve extras.
		final Intent intent = getIntent();
		String action = intent.getAction();

		// ACTION_INSERT_OR_EDIT always forces the insert/edit mode, whatever extras are present.
		// Any other action reads EXTRA_MODE, and birthday mode applies when that extra is absent.
		if (Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
			mMode = MODE_INSERT_OR_EDIT_CONTACT;
		} else {
			mMode = intent.getIntExtra(EXTRA_MODE, MODE_BIRTHDAY);
		}

		// create References to UI components.
		mTitle = (TextView) findViewById(R.id.title);
		// No query has run yet and mCount is 0, so this shows the bare title without a count.
		setTitle();

		// Create a new adapter.
		int layoutID = R.layout.contacts_list_item_call;
		// Only the insert/edit mode uses the simple item layout. The other modes use the call
		// layout.
		if (mMode == ContactListActivity.MODE_INSERT_OR_EDIT_CONTACT) {
			// Use layout for simple view type.
			layoutID = R.layout.contacts_list_item;
		}

		mAdapter = ContactListAdapter.newInstance(this, layoutID, null, mMode,
				this, mContactAccess);

		// Contact menu for this view
		mContactMenu = new ContactMenu(this, this, mAdapter);

		// set the list view
		MyListView listView = (MyListView) getListView();

		// The header exists only in this mode and takes list position 0, which onListItemClick
		// relies on. On older Android releases it must be added before setListAdapter.
		if (mMode == MODE_INSERT_OR_EDIT_CONTACT) {
			// add group list entry "Create new Contact" at top
			// Inflate one view item
			View wCommonListItem = this.getLayoutInflater().inflate(
					R.layout.common_list_2_item, listView, false);

			TextView textView = (TextView) wCommonListItem
					.findViewById(R.id.text);
			textView.setText(R.string.pickerNewContactHeader);
			textView.setTextColor(getResources().getColor(R.color.list_item_name_text_color));
			ImageView icon = (ImageView) wCommonListItem
					.findViewById(R.id.icon);
			icon.setImageResource(R.drawable.bt1_icon_add);

			listView.addHeaderView(wCommonListItem);
		}
		setListAdapter(mAdapter);
		// The adapter is also the scroll listener, which is why onResume resets its mScrollState.
		getListView().setOnScrollListener(mAdapter);
		getListView().setOnCreateContextMenuListener(this);

		// Queries only start in onResume, after mAdapter and mContactMenu exist, because
		// onQueryComplete uses both.
		mContactAccess.setQueryHandler(mQueryHandler);
	}

	@Override
	protected void onResume() {
		// Caches and scroll state are reset, and the list is re-queried, every time the activity
		// returns to the foreground.
		super.onResume();

		// reset the adapter fields
		mAdapter.clearPhotoCache();
		mAdapter.clearEventCache();
		mAdapter.mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

		startQuery();
	}

	@Override
	protected void onPause() {
		if (null != mAdapter) {
			mAdapter.clearImageFetching();

			// clean the pending or in progress action into the Handler
			mAdapter.clearDelayedRunner();
		}

		// A pending query is cancelled so no result arrives while paused. onResume starts a new
		// one.
		mContactAccess.cancelOperation(QUERY_TOKEN);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (null != mAdapter) {
			// Detach our cursor from the ListView, since we are finished with
			// it
			Cursor oCursor = mAdapter.getCursor();
			// The cursor is closed first, and only if still open. The adapter is then put in the
			// loading state and detached from it.
			if (null != oCursor && false == oCursor.isClosed()) {
				oCursor.close();
			}
			mAdapter.setLoading(true);
			mAdapter.changeCursor(null);

			// Stop the image fetching
			mAdapter.clearImageFetching();
			mAdapter.unregisterEventObserver();
		}

		ListAdapter listAdapter = getListAdapter();
		if (listAdapter != mAdapter && listAdapter instanceof CursorAdapter) {
			((CursorAdapter) listAdapter).changeCursor(null);
		}

		mAdapter = null;
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch (mMode) {
		case MODE_MOST_FREQUENTLY_CALLED: {
			showContact(id);
			break;
		}

		case MODE_BIRTHDAY: {
			// retrieve the contact ID
			final Cursor oCursor = (Cursor) getListAdapter().getItem(position);
			// Column 0 of the birthday cursor holds the contact id. The row id passed in is not
			// used here.
			final long contactId = oCursor.getLong(0);
			showContact(contactId);
			break;
		}

		case MODE_INSERT_OR_EDIT_CONTACT: {
			Intent intent;
			// Position 0 is the "new contact" header added in onCreate.
			if (position == 0) { // # 0 reserved for New contact
				intent = new Intent(Intent.ACTION_INSERT, null, this,
						EditContactActivityEx.class);
			} else {
				Uri uri = ContactAccessFactory.create(this, id)
						.getContactBasedUri();
				intent = new Intent(Intent.ACTION_EDIT, uri, this,
						EditContactActivityEx.class);
			}
			// FORWARD_RESULT sends the editor's result straight to this activity's caller. That is
			// why this picker can finish right after starting it.
			intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			// All extras of the incoming intent are forwarded to the editor.
			Bundle explicitExtras = getIntent().getExtras();
			if (explicitExtras != null) {
				intent.putExtras(explicitExtras);
			}
			if (position != 0) {
				// Editing an existing contact: drop the given and formatted
				// name extras.
				intent.removeExtra("NAME_GIVEN_NAME");
				intent.removeExtra("NAME_FORMATTED_NAME");
			}
			startActivity(intent);
			finish();
			break;
		}

		default:
			break;
		}
	}

	/**
	 * Show the contact card for the individual with the given id.
	 * 
	 * @param id
	 */
	protected void showContact(long id) {
		Uri uri = ContactAccessFactory.create(this, id).getContactBasedUri();
		Intent intent = new Intent(Intent.ACTION_VIEW, uri, this,
				ContactCardActivity.class);
		intent.putExtra("toolbarItemId", ContactCardActivity.PAD_ID);
		startActivity(intent);
	}

	/**
	 * Start retrieving contacts, depending on the mode.
	 */
	public void startQuery() {
		// Any running query is cancelled so that only one result for QUERY_TOKEN arrives. Each
		// case sets the menu's birthday mode before that result comes in.
		mContactAccess.cancelOperation(QUERY_TOKEN);

		switch (mMode) {
		case MODE_INSERT_OR_EDIT_CONTACT:
			mContactMenu.setBirthdayMode(false);
			mContactAccess.startContactListQuery(QUERY_TOKEN, null, null);
			break;

		case MODE_MOST_FREQUENTLY_CALLED:
			mContactMenu.setBirthdayMode(false);
			mContactAccess.getContactsOfGroup(QUERY_TOKEN, null,
					ContactAccess.FILTER_GROUP_MOST_FREQUENTLY_USED, null,
					null);
			break;

		case MODE_BIRTHDAY:
			mContactMenu.setBirthdayMode(true);
			mContactAccess.getContactsOfGroup(QUERY_TOKEN, null,
					ContactAccess.FILTER_BIRTHDAYS, null, null);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The clear item is offered only in the most-frequently-called mode.
		switch (mMode) {
		case MODE_MOST_FREQUENTLY_CALLED:
			menu.add(0, MENU_CLEAN, 0, R.string.menu_clear).setIcon(
					R.drawable.menu_delete);
			break;
		}

		menu.add(0, MENU_ABOUT, 0, R.string.menu_about).setIcon(
				R.drawable.menu_about).setIntent(
				new Intent(this, AboutActivity.class));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for About lets the system launch the intent attached to that item.
		boolean isDisplayed = false;
		switch (item.getItemId()) {
		case MENU_CLEAN:
			showDialog(DIALOG_CONFIRM_CLEAN);
			isDisplayed = true;
			break;
		}
		return isDisplayed;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.confirmation);
		builder.setNegativeButton(R.string.question_response_no, null);
		switch (id) {
		case DIALOG_CONFIRM_CLEAN:
			builder.setMessage(R.string.action_contact_clear);
			builder.setPositiveButton(R.string.question_response_yes,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mContactAccess.resetTimesContacted();
						}
					});
			break;
		}

		return builder.create();
	}

	public void onAdapterContentChanged(CharSequence aTextFilter) {
		// Nothing to do
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onCreateContextMenu");
		}
		mContactMenu.onCreateContextMenu(menu, view, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onContextItemSelected");
		}
		boolean wHasBeenConsumed = mContactMenu.onContextItemSelected(item);
		return wHasBeenConsumed || super.onContextItemSelected(item);
	}

	@Override
	public void deleteContactCallback(final long contactId) {
		// Ignored once finishing. After the delete, a sync broadcast goes out and the list is
		// re-queried so the row disappears.
		if (!isFinishing()) {
			// delete the contact
			mContactAccess.deleteContact(ContactAccessFactory.create(contactId));

			// broadcast synchro
			sendBroadcast(new Intent(
					"com.dalvato.sync.client.phonebook.contactmodified"));

			startQuery();
		}
	}

	/**
	 * Set the Text of the activity title depending on the mode.
	 */
	private void setTitle() {
		// A non-zero count is appended as "Title (n)", e.g. 12 rows give "… (12)". A count of 0
		// shows the bare title, so an empty list and a not-yet-loaded list look the same.
		if (mCount == 0) {
			switch (mMode) {
			case MODE_MOST_FREQUENTLY_CALLED:
				mTitle.setText(R.string.phonebook_title_most_call);
				break;

			case MODE_BIRTHDAY:
				mTitle.setText(R.string.phonebook_title_birthday);
				break;

			case MODE_INSERT_OR_EDIT_CONTACT:
				mTitle.setText(R.string.phonebook_title_all_contacts);
				break;

			default:
				break;
			}
		} else {
			StringBuilder sb = new StringBuilder();
			switch (mMode) {
			case MODE_MOST_FREQUENTLY_CALLED:
				sb.append(getResources().getString(
						R.string.phonebook_title_most_call));
				break;

			case MODE_BIRTHDAY:
				sb.append(getResources().getString(
						R.string.phonebook_title_birthday));
				break;

			case MODE_INSERT_OR_EDIT_CONTACT:
				sb.append(getResources().getString(
						R.string.phonebook_title_all_contacts));
				break;

			default:
				break;
			}

			sb.append(" (");
			sb.append(mCount);
			sb.append(")");

			mTitle.setText(sb);
		}
	}
}
