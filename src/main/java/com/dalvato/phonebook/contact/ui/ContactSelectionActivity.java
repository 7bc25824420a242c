/*
 * A contact picker that keeps all of ContactPickerActivity's behaviour and, after the base setup,
 * paints the R.id.root view with the app's background gradient colours and positions.
 */
package com.dalvato.phonebook.contact.ui;

import android.os.Bundle;
import android.view.View;

import com.dalvato.contactui.ContactPickerActivity;
import com.dalvato.phonebook.widget.Background;
import com.dalvato.phonebook2.R;
import com.dalvato.widget.MyGradient;

public class ContactSelectionActivity extends ContactPickerActivity {

	private static final String TAG = "ContactSelectionActivity" + " - ";

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		View v = findViewById(R.id.root);

		MyGradient d = new MyGradient(this, Background.getBackgroundColors(this),
				Background.getBackgroundPositions());
		v.setBackgroundDrawable(d);
	}
}
