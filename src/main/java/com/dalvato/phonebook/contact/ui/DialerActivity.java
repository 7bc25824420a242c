/*
 * A dialer screen that skips wallpaper and call logs and blurs whatever is behind its window. Save
 * and call are enabled only while digits are entered. Picking a contact opens the edit screen on
 * that contact with the typed number, or an insert screen when no contact came back.
 */
package com.dalvato.phonebook.contact.ui;

import android.content.Intent;
import android.text.Editable;
import android.view.WindowManager;

import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.widget.DialerAbstractActivity;

public class DialerActivity extends DialerAbstractActivity {

	@Override
	public void afterTextChanged(Editable digits) {
		// Every edit of the digits re-evaluates the button states.
		manageButtonsState();
	}

	@Override
	protected int getContentViewResource() {
		return 0;
	}

	@Override
	protected void setWallpaper() {
		// Do nothing
	}

	@Override
	protected void setBlurEffect() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
				WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
	}

	@Override
	protected void launchCallLogs() {
		// Do nothing
	}

	@Override
	protected void manageButtonsState() {
		// Both buttons are enabled exactly when at least one digit is present; null checks cover
		// layouts without them.
		Boolean enable = mDigits.getText().length() > 0;
		if (mButtonSave != null)
			mButtonSave.setEnabled(enable);
		if (mButtonCall != null)
			mButtonCall.setEnabled(enable);
	}

	@Override
	protected Intent getSelectContactIntent() {
		// Asks the selection screen to pick one contact for update, with photos shown.
		return new Intent(DialerActivity.this,
				ContactSelectionActivity.class).setAction("pickOneForUpdate")
				.putExtra("displayPhotos", true);
	}

	@Override
	protected void createOrUpdateContact(Intent data) {
		// Only the first picked id is used; a missing or empty array leaves 0, which means insert
		// a new contact.
		long[] contactIds = data.getLongArrayExtra("contactIds");
		long contactId = 0;
		if (contactIds != null && contactIds.length > 0)
			contactId = contactIds[0];
		createContact(contactId);
	}

	protected void createContact(long contactId) {
		Intent intent = new Intent(this, EditContactActivityEx.class);
		// An id of 0 inserts a new contact; any other id edits that contact through its
		// contact-based URI.
		if (contactId == 0) {
			intent.setAction(Intent.ACTION_INSERT);
		} else {
			intent.setAction(Intent.ACTION_EDIT);
			intent.setData(ContactAccessFactory.create(this, contactId)
					.getContactBasedUri());
		}
		intent.putExtra("PHONE_NUMBER", mDigits.getText().toString());
		intent.putExtra("CONTACT_ACCESS_TYPE", 2);
		startActivity(intent);
	}
}
