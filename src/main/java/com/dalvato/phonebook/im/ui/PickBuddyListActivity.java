package com.dalvato.phonebook.im.ui;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebook2.R;
import com.dalvato.service.im.provider.ContactInfo;

import java.util.ArrayList;

/**
 * Lets the user pick IM buddies (contactinfo rows): one by a tap, or several with the OK button
 * when started with EXTRA_MULTIPLE. Returns their lookup keys in EXTRA_LOOKUP_KEY.
 */
public class PickBuddyListActivity extends ListActivity implements View.OnClickListener {
	private static final String TAG = "PickBuddyListActivity - ";

	private static final String[] PROJECTION = new String[] {
		ContactInfo._ID, ContactInfo.USERID, ContactInfo.DISPLAY_NAME, ContactInfo.URI };

	private boolean mbMultiple;

	@Override
	protected void onCreate(Bundle a_SavedInstanceState) {
		super.onCreate(a_SavedInstanceState);
		setContentView(R.layout.pick_buddy_list);
		mbMultiple = getIntent().getBooleanExtra("EXTRA_MULTIPLE", false);

		Cursor cursor = managedQuery(ContactInfo.CONTENT_URI, PROJECTION, null, null, ContactInfo.DISPLAY_NAME);
		final ContactAccess contactAccess = ContactAccessFactory.create(this);
		setListAdapter(new ResourceCursorAdapter(this, R.layout.pick_buddy_list_item, cursor, 0) {
			@Override
			public void bindView(View a_View, Context a_Context, Cursor a_Cursor) {
				String strName = contactAccess.getName(ContactAccessFactory.create(a_Context, a_Cursor.getString(1)));
				if (TextUtils.isEmpty(strName)) {
					strName = TextUtils.isEmpty(a_Cursor.getString(2)) ? a_Cursor.getString(3) : a_Cursor.getString(2);
				}
				((CheckedTextView) a_View).setText(strName);
			}
		});
		getListView().setChoiceMode(mbMultiple ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);
		View okButton = findViewById(R.id.yes_button);
		okButton.setVisibility(mbMultiple ? View.VISIBLE : View.GONE);
		okButton.setOnClickListener(this);
	}

	@Override
	protected void onListItemClick(ListView a_List, View a_View, int a_Position, long a_Id) {
		if (!mbMultiple) {
			ArrayList<String> keys = new ArrayList<String>();
			keys.add(getLookupKey(a_Position));
			finishWith(keys);
		}
	}

	/**
	 * OK: returns the checked buddies.
	 */
	public void onClick(View a_View) {
		ArrayList<String> keys = new ArrayList<String>();
		SparseBooleanArray checked = getListView().getCheckedItemPositions();
		for (int i = 0; checked != null && i < checked.size(); i++) {
			if (checked.valueAt(i)) {
				keys.add(getLookupKey(checked.keyAt(i)));
			}
		}
		finishWith(keys);
	}

	private String getLookupKey(int a_Position) {
		Cursor cursor = (Cursor) getListAdapter().getItem(a_Position);
		return cursor.getString(1);
	}

	private void finishWith(ArrayList<String> a_LookupKeys) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "picked " + a_LookupKeys);
		setResult(Activity.RESULT_OK, new Intent().putStringArrayListExtra("EXTRA_LOOKUP_KEY", a_LookupKeys));
		finish();
	}
}
