/*
 * Watches ContactsContract raw contacts and forwards every change to a ContactContentObserver
 * callback. Callers create the object and then call register with a Context.
 */
package com.dalvato.app.service;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class ChangeContactObserver20 extends ContentObserver {
	private static final String TAG = "ChangeContactObserver20 - ";

	private final ContactContentObserver mObserver;

	public ChangeContactObserver20(ContactContentObserver a_Observer) {
		// The no-argument Handler uses the constructing thread's looper, so construction must
		// happen on a looper thread. onChange runs there.
		super(new Handler());
		this.mObserver = a_Observer;
	}

	@Override
	public boolean deliverSelfNotifications() {
		return false;
	}

	@Override
	public void onChange(boolean selfChange) {
		if (AppConfig.DEBUG) {
			Log.v("PHONEBOOK", TAG + "onChange = " + selfChange);
		}

		mObserver.onContactContentChanged();
	}

	public void register(Context a_Context) {
		ContentResolver cr = a_Context.getContentResolver();
		// With descendants included, an edit to any single raw contact URI also triggers onChange.
		cr.registerContentObserver(ContactsContract.RawContacts.CONTENT_URI, true, this);
	}
}
