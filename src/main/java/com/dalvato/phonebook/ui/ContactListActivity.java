/*
 * Shows a contact list in one of three modes taken from the launching intent: picking a contact to
 * insert or edit, most frequently called contacts, or contacts with a birthday. onCreate fixes the
 * mode, title, row layout, optional header and adapter, then registers mQueryHandler with the
 * contact access object. onResume starts an asynchronous query whose result reaches mQueryHandler,
 * which either builds a fresh birthday adapter or hands the cursor to the shared mAdapter. onPause
 * stops scroll handling and cancels the pending query, so each resume queries again.
 */
package com.dalvato.phonebook.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.phonebook2.R;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.widget.MyListView;
import com.dalvato.widget.ScrollListManager;

/**
 * Lists contacts either to pick one for insert or edit, or to show the most
 * frequently called contacts or the contacts with a birthday.
 */
public class ContactListActivity extends ListActivity implements
    ContactListAdapter.AdapterContentObserver {

  private static final String TAG = ContactListActivity.class.getSimpleName() + " - ";

  private ContactAccess mContactAccess;
  private ContactListAdapter mAdapter;
  private ScrollListManager mScrollListManager;
  /**
   * Cursor behind the birthday adapter currently installed, kept so it can be closed when a newer
   * query result replaces it.
   */
  private Cursor mBirthdayCursor;

  /**
   * Only a default; onCreate always overwrites it from the intent.
   */
  private int mMode = MODE_INSERT_OR_EDIT_CONTACT;

  private TextView mTitle;

  public static final int MODE_MOST_FREQUENTLY_CALLED = 1;
  public static final int MODE_BIRTHDAY = 2;

  /**
   * The insert-or-edit mode is also chosen in onCreate when the intent action is
   * ACTION_INSERT_OR_EDIT, whatever EXTRA_MODE says.
   */
  private static final int MODE_INSERT_OR_EDIT_CONTACT = 0;

  public final static String EXTRA_MODE = "EXTRA_MODE";

  // We don't use token in our case
  private final static int QUERY_TOKEN = 0;

  // Menu
  private static final int MENU_ABOUT = Menu.FIRST + 0;
  private final static int MENU_CLEAN = Menu.FIRST + 1;

  // Dialogs
  private static final int DIALOG_CONFIRM_CLEAN = 0;

  /**
   * Receives every query result started by startQuery, on the handler registered at the end of
   * onCreate.
   */
  private final ContactAccess.QueryHandler mQueryHandler = new ContactAccess.QueryHandler() {

    /** {@inheritDoc} */
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {

      // A finishing activity will never show the cursor, so it is closed here instead of being
      // leaked.
      if (!ContactListActivity.this.isFinishing()) {

        if (ContactListActivity.this.mMode == MODE_BIRTHDAY) {
          // The old cursor is read before the field is overwritten so it can be closed once the
          // new adapter is installed; the identity check stops the cursor just installed from
          // being closed.
          Cursor previous = ContactListActivity.this.mBirthdayCursor;
          ContactListActivity.this.mBirthdayCursor = cursor;
          ContactListActivity.this.setListAdapter(new ContactBirthdayListAdapter(
              ContactListActivity.this, cursor, R.layout.contacts_list_item_call));
          // The replaced adapter's cursor is no longer used.
          if (previous != null && previous != cursor) {
            previous.close();
          }
        } else {
          // Restarts the scroll handling that onPause stopped; the null check covers modes without
          // a manager.
          if (ContactListActivity.this.mScrollListManager != null) {
            ContactListActivity.this.mScrollListManager.start(false);
          }

          ContactListActivity.this.mAdapter.setLoading(false);
          ContactListActivity.this.mAdapter.changeCursor(cursor);
        }
      } else {
        cursor.close();
      }
    }
  };

  ///////////////////////////////////////
  /// Activity attributes and methods ///
  ///////////////////////////////////////

  @Override
  protected void onCreate(Bundle icicle) {

    super.onCreate(icicle);

    // Window features must be requested before setContentView, so this order cannot be swapped.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    // set layout
    setContentView(R.layout.contact_list);

    this.mContactAccess = ContactAccessFactory.create(this);

    // get value
    Intent intent = getIntent();
    String action = intent.getAction();

    // Special case that overrides the call method to determine the mode
    if (Intent.ACTION_INSERT_OR_EDIT.equals(action)) {
      this.mMode = MODE_INSERT_OR_EDIT_CONTACT;
    } else {
      // Without EXTRA_MODE the list opens in birthday mode; a value such as 3 matches no case
      // below, so the title stays unset and the call row layout is used.
      this.mMode = intent.getIntExtra(EXTRA_MODE, MODE_BIRTHDAY);
    }

    // set the title
    this.mTitle = (TextView) findViewById(R.id.title);

    switch (this.mMode) {
      case MODE_INSERT_OR_EDIT_CONTACT:
        this.mTitle.setText(R.string.phonebook_title_all_contacts);
        break;
      case MODE_MOST_FREQUENTLY_CALLED:
        this.mTitle.setText(R.string.phonebook_title_most_call);
        break;
      case MODE_BIRTHDAY:
        this.mTitle.setText(R.string.phonebook_title_birthday);
        break;
    }

    // choose the item layout
    int itemLayout = R.layout.contacts_list_item_call;
    // Only the picker mode uses the plain row layout; both other modes share the call layout.
    if (this.mMode == MODE_INSERT_OR_EDIT_CONTACT) {
      itemLayout = R.layout.contacts_list_item;
    }

    // add List Adapter
    this.mAdapter = ContactListAdapter.newInstance(this, itemLayout, null,
            this.mMode, this, this.mContactAccess);

    // add ListView Listener
    final MyListView lv = (MyListView) getListView();

    // add the "new contact" header
    if (this.mMode == MODE_INSERT_OR_EDIT_CONTACT) {
      // The header occupies list position 0, which onListItemClick treats as a request to create a
      // new contact.
      LayoutInflater inflater = getLayoutInflater();

      View header = inflater.inflate(R.layout.common_list_2_item, lv, false);

      TextView tv = (TextView) header.findViewById(R.id.text);
      tv.setText(R.string.pickerNewContactHeader);

      ImageView iv = (ImageView) header.findViewById(R.id.icon);
      iv.setImageResource(R.drawable.bt1_icon_add);

      // The header is added before setListAdapter below, an order older ListView versions require.
      lv.addHeaderView(header);
    }

    // Birthday mode gets no scroll manager, which is why onPause and the query handler test it for
    // null.
    if (this.mMode != MODE_BIRTHDAY) {
      this.mScrollListManager = new ScrollListManager(this, lv, this.mAdapter);

      lv.setOnScrollListener(this.mScrollListManager);
      lv.setListener(this.mScrollListManager);
    }

    setListAdapter(this.mAdapter);

    // Get notified when the context menu is opened on this list
    getListView().setOnCreateContextMenuListener(this);

    // set handler
    mContactAccess.setQueryHandler(this.mQueryHandler);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Queries on every resume, so the list reflects changes made while another screen was in
    // front.
    startQuery();
  }

  @Override
  protected void onPause() {

    if (this.mScrollListManager != null) {
      this.mScrollListManager.stop();
    }
    // Cancels the outstanding query so no result is delivered while the activity is in the
    // background.
    this.mContactAccess.cancelOperation(QUERY_TOKEN);

    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // Detaches the adapter's observer before the activity goes away.
    this.mAdapter.unregisterEventObserver();
    super.onDestroy();
  }

  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {

    switch (this.mMode) {

      case MODE_INSERT_OR_EDIT_CONTACT:

        Intent intent;
        // Position 0 is the header added in onCreate; any other position edits the contact whose
        // row id arrives as id.
        if (position == 0) {
          intent = new Intent(Intent.ACTION_INSERT, null, this,
              EditContactActivity.class);
        } else {
          intent = new Intent(Intent.ACTION_EDIT,
              ContactAccessFactory.create(this, id).getContactBasedUri(), this,
              EditContactActivity.class);
        }

        // Forward the result to the calling activity
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);

        // copy bundele value from this intent.
        Bundle bundele = getIntent().getExtras();
        // Caller extras are copied so the editor receives whatever data started this picker.
        if (bundele != null) {
          intent.putExtras(bundele);
        }

        // For an existing contact the caller's name extras are dropped, so only a new contact is
        // given them.
        if (position != 0) {
          intent.removeExtra("NAME_GIVEN_NAME");
          intent
              .removeExtra("NAME_FORMATTED_NAME");
        }

        // With FLAG_ACTIVITY_FORWARD_RESULT and finish right after, the editor answers the
        // original caller directly.
        startActivity(intent);
        finish();

        break;
      case MODE_MOST_FREQUENTLY_CALLED:

        // id contact
        showContact(id);
        break;
      case MODE_BIRTHDAY:
        // Birthday rows come from a cursor whose column 1 holds the contact id, so the list row id
        // is replaced before opening the card.
        Cursor c = (Cursor) getListAdapter().getItem(position); // get cursor

        // id contact
        id = c.getLong(1);
        showContact(id);
        break;
    }
  }

  /**
   * Opens the contact card for a contact id, without finishing this list.
   */
  protected void showContact(long id) {

    // show contact card
    Intent i = new Intent(Intent.ACTION_VIEW,
        ContactAccessFactory.create(this, id).getContactBasedUri(), this,
        ContactCardActivity.class);

    // Passes 0 under the "toolbarItemId" key to the card activity.
    i.putExtra("toolbarItemId", 0);

    startActivity(i);
  }

  // ////////////////////////
  // / Contacts methods ///
  // ////////////////////////

  public void startQuery() {

    // Cancelling first leaves at most one query in flight for the shared token.
    this.mContactAccess.cancelOperation(QUERY_TOKEN);

    switch (this.mMode) {
      case MODE_INSERT_OR_EDIT_CONTACT:
        this.mContactAccess.startContactListQuery(QUERY_TOKEN, null, null);
        break;
      // The most frequently called and birthday modes both ask for a group of contacts, differing
      // only in the group number passed.
      case MODE_MOST_FREQUENTLY_CALLED:
        // most frequently called group
        this.mContactAccess.getContactsOfGroup(QUERY_TOKEN, null,
            5, null, null);
        break;
      case MODE_BIRTHDAY:
        // birthday group
        this.mContactAccess.getContactsOfGroup(QUERY_TOKEN, null,
            7, null, null);
        break;
    }
  }

  ////////////////
  //// Optionals Menus
  ////////////////

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // The clear entry appears only in the most frequently called mode.
    switch (this.mMode) {
      case MODE_MOST_FREQUENTLY_CALLED:
        menu
            .add(0, MENU_CLEAN, 0, R.string.menu_clear)
            .setIcon(R.drawable.menu_icon_delete);
        break;

      default:
        break;
    }

    // About
    menu.add(0, MENU_ABOUT, 0, R.string.menu_about).setIcon(
        R.drawable.menu_icon_about).setIntent(
        new Intent(this, AboutActivity.class));

    // Last thing is parent to materialize menu items
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean result = false;

    // Only the clear entry is handled; returning false for About lets the framework start the
    // intent attached to it in onCreateOptionsMenu.
    switch (item.getItemId()) {
      case MENU_CLEAN:
        showDialog(DIALOG_CONFIRM_CLEAN);
        result = true;
        break;
    }

    return result;
  }

  @Override
  protected Dialog onCreateDialog(int id) {

    // Every dialog gets the title and No button; an unknown id yields a dialog with no message and
    // no Yes button.
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle(R.string.confirmation);
    builder.setNegativeButton(R.string.question_response_no, null);

    switch (id) {
      case DIALOG_CONFIRM_CLEAN:
        builder.setMessage(R.string.action_contact_clear);
        builder.setPositiveButton(R.string.question_response_yes,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                // Reset the call counts
                ContactListActivity.this.mContactAccess.resetTimesContacted();
              }
            });
        break;

      default:
        break;
    }

    return builder.create();
  }

  /**
   * Filter changes need no action in this activity.
   */
  @Override
  public void onAdapterContentChanged(CharSequence aTextFilter) {
  }
}
