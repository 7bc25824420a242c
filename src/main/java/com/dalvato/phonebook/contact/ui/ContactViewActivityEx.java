/*
 * Extends the base contact view screen. An add button appears for unknown buddies, and options
 * edit or delete the contact after a confirmation dialog. Email, phone and postal rows can be
 * marked primary, and the call key dials. After request 1010 returns a contact, that contact is
 * tied to the buddy and the parent screen reloads with it. The base class provides
 * mUnknownContact, mContactUri, mContactHandle, mContactAccess and mContactCallTools.
 */
package com.dalvato.phonebook.contact.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contactui.ContactViewActivity;
import com.dalvato.phonebook2.R;

public class ContactViewActivityEx extends ContactViewActivity {

	private static final String TAG = ContactViewActivityEx.class
			.getSimpleName()
			+ " - ";

	private String mBuddyUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the value is already in place while the base class
		// creates the screen.
		mUnknownContactLayoutResId = R.layout.contact_unknown_add;
		super.onCreate(savedInstanceState);
		// mUnknownContact is only known after the base onCreate has run, so the add button is
		// wired afterwards.
		if (mUnknownContact) {
			mBuddyUri = getIntent().getStringExtra("EXTRA_URI");
			findViewById(R.id.button_add).setOnClickListener(
					new View.OnClickListener() {
						/**
						 * {@inheritDoc}
						 */
						@Override
						public void onClick(View v) {
							UnknownContactUtils.addContact(
									ContactViewActivityEx.this, mBuddyUri);
						}
					});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.contact_view, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_edit:
			// Opens the edit screen explicitly on this contact's URI with ACTION_EDIT.
			Intent intent = new Intent(Intent.ACTION_EDIT, mContactUri, this,
					EditContactActivityEx.class);
			startActivity(intent);
			break;
		case R.id.menu_delete:
			showDialog(DIALOG_DELETE);
			break;
		}

		return false;
	}

	/**
	 * Id 0 is the only dialog built here; every other id goes to mContactCallTools.
	 */
	private static final int DIALOG_DELETE = 0;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DELETE:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

			alertDialog.setMessage(R.string.action_contact_delete);

			alertDialog.setPositiveButton(R.string.question_response_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Deletes the contact, broadcasts the contact-modified action so
							// listeners can react, and closes this view because its contact no
							// longer exists.
							mContactAccess.delete(mContactHandle);
							sendBroadcast(new Intent(
									"com.dalvato.sync.client.phonebook.contactmodified"));
							finish();
						}
					});
			// No listener is given, so "no" just dismisses the dialog.
			alertDialog.setNegativeButton(R.string.question_response_no, null);
			dialog = alertDialog.create();
			break;
		default:
			// Other dialog ids are built by the call tools with the call button's label.
			dialog = mContactCallTools.onCreateDialog(id, getString(R.string.btn_call));
			break;
		}
		return dialog;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Each list item is taken to be a ContactFieldContactElement. Only email, phone and postal
		// fields get the "set as primary" item; other kinds leave the menu empty.
		Object element = getListAdapter().getItem(
				((AdapterView.AdapterContextMenuInfo) menuInfo).position);
		ContactAccess.ContactField contactField = ((ContactViewActivity.ContactFieldContactElement) element)
				.getContactField();
		if (contactField.Kind == ContactAccess.KIND_EMAIL || contactField.Kind == ContactAccess.KIND_PHONE
				|| contactField.Kind == ContactAccess.KIND_POSTAL) {
			menu.add(0, 0, 0, R.string.contactPad_menu_setAsPrimary);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();

		// Only one context item is ever added, so any selection marks this row's field primary and
		// saves it through updateField.
		Object element = getListAdapter().getItem(menuInfo.position);
		ContactAccess.ContactField contactField = ((ContactViewActivity.ContactFieldContactElement) element)
				.getContactField();
		contactField.IsPrimary = true;
		mContactAccess.updateField(contactField);

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean result;

		// Unknown contacts get the default key handling; for a known contact the call key starts a
		// call and is consumed.
		if (mUnknownContact) {
			result = super.onKeyDown(keyCode, keyEvent);
		} else if (keyCode == KeyEvent.KEYCODE_CALL) {
			mContactCallTools.call();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, keyEvent);
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// if not cancelled
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			// Same handling as request 1010 in ContactProfilesActivity: tie the new contact to the
			// buddy, then reload through the parent's intent.
			case 1010:
				Uri contact = data.getData();
				UnknownContactUtils.updateContactId(this, mBuddyUri, contact);
				// Reload contact
				finish();
				Intent intent = getParent().getIntent();
				intent.setData(contact);
				startActivity(intent);
				break;
			}
		}
	}

}
