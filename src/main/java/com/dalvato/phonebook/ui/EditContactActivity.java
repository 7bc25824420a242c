/*
 * Adjusts the shared contact editor: the back key only finishes, and a click on the photo opens
 * AddPhotoActivity with the avatar extra set to true, under request code 11. Every other key and
 * click goes to the superclass.
 */
package com.dalvato.phonebook.ui;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.dalvato.contact.AddPhotoActivity;
import com.dalvato.phonebook2.R;

public class EditContactActivity extends com.dalvato.contact.EditContactActivity {

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			result = true;
			break;

		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.photoImage:
			final Intent addAvatarActivity = new Intent(this, AddPhotoActivity.class);
			addAvatarActivity.putExtra("EXTRA_WITH_AVATAR", true);

			startActivityForResult(addAvatarActivity, 11);
			break;

		default:
			super.onClick(v);
		}
	}
}
