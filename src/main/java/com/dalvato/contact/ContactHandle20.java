/*
 * Resolves a contact in the Android contacts provider by moving between raw contact id, contact id
 * and lookup key, using the fields kept by ContactHandle (ContactId, RawContactId, LookupKey,
 * mContext, mContactAccount). Each setter fills one field by querying from another, so its source
 * must be set first: setContactId needs RawContactId, setLookupKey needs ContactId, and
 * setRawContactId needs ContactId and picks a raw contact by account. The URI builders return
 * raw-contact or aggregate-contact URIs, resolving through the lookup key when one is known.
 * Failed id lookups yield -1, failed key and URI lookups yield null.
 */
package com.dalvato.contact;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccount20;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;

public class ContactHandle20 extends ContactHandle {

	private static final String TAG = "ContactHandle20 - ";

	private static final boolean DEBUG = true;

	public ContactHandle20() {
		super();
	}

	public ContactHandle20(Parcel a_In) {
		super(a_In);
	}

	public ContactHandle20(Context a_Context, long a_ContactId) {
		super(a_Context, a_ContactId);
	}

	protected ContactHandle20(Context a_Context, long a_ContactId, long a_RawContactId, String a_LookupKey) {
		super(a_Context, a_ContactId, a_RawContactId, a_LookupKey);
	}

	/**
	 * Only the context and the key are set before retrieveData runs; every other field keeps what
	 * the implicit no-argument base constructor leaves.
	 */
	public ContactHandle20(Context a_Context, String a_LookupKey) {
		mContext = a_Context;
		LookupKey = a_LookupKey;
		retrieveData();
	}

	public ContactHandle20(Context a_Context, long a_ContactId, long a_RawContactId) {
		super(a_Context, a_ContactId, a_RawContactId);
	}

	public ContactHandle20(Context a_Context, long a_ContactId, boolean a_WritableOnly) {
		super(a_Context, a_ContactId, a_WritableOnly);
	}

	public ContactHandle20(Context a_Context, long a_ContactId, ContactAccount a_ContactAccount) {
		super(a_Context, a_ContactId, a_ContactAccount);
	}

	public ContactHandle20(Context a_Context, Uri a_Uri) {
		super(a_Context, a_Uri);
	}

	/**
	 * With no context, no positive RawContactId or no matching row, ContactId is overwritten with
	 * -1.
	 */
	@Override
	public void setContactId() {
		// do it from RawContact id
		ContactId = queryContactIdFromRawContactId();
	}

	@Override
	public void setLookupKey() {
		LookupKey = queryLookupKey();
	}

	@Override
	public String getUID() {
		// The lookup key serves as the identifier, so this is null until a key is set or queried.
		return LookupKey;
	}

	@Override
	public Uri getUri() {
		return RawContacts.CONTENT_URI;
	}

	@Override
	protected boolean isRawBasedUri(Uri a_ContactUri) {
		boolean oRet = false;
		if (a_ContactUri != null) {

			// The last path segment is parsed as an id and rebuilt as a Contacts URI; for example
			// contacts/42 matches itself and gives false, while raw_contacts/42 differs and gives
			// true. A non-numeric last segment makes parseLong throw NumberFormatException.
			Uri oContactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(a_ContactUri.getLastPathSegment()));

			oRet = (a_ContactUri.equals(oContactUri) ? false : true);
		}
		return oRet;

	}
	
	@Override
	public Uri getRawContactBasedUri() {
		Uri oRet = null;
		
		// Ids of 0 or -1 give null rather than a URI.
		if( RawContactId > 0 ) {
			oRet = ContentUris.withAppendedId(RawContacts.CONTENT_URI, RawContactId);
		}
		
		return oRet;
	}

	@Override
	public Uri getContactBasedUri() {
		Uri oRet = null;
		if ((LookupKey != null) && (mContext != null)) {
			// When both are known, the lookup URI carries the id and the key, and lookupContact
			// resolves it to the contact's current content URI, or null if it cannot be found.
			if (ContactId > 0) {
				Uri oUri = Contacts.getLookupUri(ContactId, LookupKey);
				oRet = Contacts.lookupContact(mContext.getContentResolver(), oUri);
			} else {
				Uri oUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, LookupKey);
				oRet = Contacts.lookupContact(mContext.getContentResolver(), oUri);
			}
		} else if (ContactId > 0) {

			// Without a key or context the plain id URI is returned without checking that the
			// contact exists.
			oRet = ContentUris.withAppendedId(Contacts.CONTENT_URI, ContactId);
		} else {
			Log.e("PHONEBOOK", TAG + "getContactBasedUri, no ContactId and LookupKey = " + LookupKey + ", Context = " + mContext);
		}
		return oRet;
	}

	/**
	 * Query Contact Id from raw contact informations
	 * @return contact id
	 */
	protected long queryContactIdFromRawContactId() {
		long lRet = -1;
		if ((mContext != null) && (RawContactId > 0)) {
			StringBuilder selection = new StringBuilder();
			// Data._ID and RawContacts._ID are both the "_id" column, so this filters raw contacts
			// by their own id.
			selection.append(Data._ID);
			selection.append("=?");
			Cursor cur = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID }, selection.toString(),
					new String[] { String.valueOf(RawContactId) }, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					lRet = cur.getLong(0);
				}
				cur.close();
			}
		}
		return lRet;
	}

	/**
	 * Query Contact id from lookup key
	 * @return contact id
	 */
	protected long queryContactIdFromLookupKey() {
		long lRet = -1;

		if ((mContext != null) && (TextUtils.isEmpty(LookupKey) == false)) {
			Uri oUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, LookupKey);
			oUri = Contacts.lookupContact(mContext.getContentResolver(), oUri);
			if (oUri != null) {
				// The resolved content URI ends in the contact id, which is also stored in
				// ContactId, a side effect the other query methods do not have.
				lRet = Long.parseLong(oUri.getLastPathSegment());
				ContactId = lRet;
			}
		}
		return lRet;
	}

	/**
	 * Query Lookup key from contact informations
	 * @return lookup key
	 */
	protected String queryLookupKey() {
		String sRet = null;

		if ((mContext != null) && (ContactId > 0)) {
			Cursor cur = mContext.getContentResolver().query(ContentUris.withAppendedId(Contacts.CONTENT_URI, ContactId), new String[] { Contacts.LOOKUP_KEY }, null, null, null);
			if (cur != null) {
				if (cur.moveToFirst()) {
					sRet = cur.getString(0);
				}
				cur.close();
			}
		}
		return sRet;
	}

	/**
	 * Set Raw contact id using account information
	 */
	@Override
	protected void setRawContactId() {
		StringBuilder selection = new StringBuilder();

		if ((ContactId > 0) && (mContext != null)) {

			// Construct the query selection on the database depending on the account

			if (mContactAccount == null) {
				if (AppConfig.DEBUG == true) {
					Log.d("PHONEBOOK", TAG + "setRawContactId loadFirstValidAccountAndUpdateContact mContactAccount = ContactAccountFactory.createDefaultAccount");
				}

				// A default account is created lazily and kept in mContactAccount for later calls.
				mContactAccount = ContactAccountFactory.createDefaultAccount(mContext);
			}

			if (mContactAccount.isEmpty() == true) {
				// cant find any account - load account with first rawcontact

				if (AppConfig.DEBUG == true) {
					Log.d("PHONEBOOK", TAG + "setRawContactId loadFirstValidAccountAndUpdateContact for ContactId " + ContactId);
				}

				// The handle itself is passed in, so the account loader can set RawContactId on
				// it.
				mContactAccount.loadFirstValidAccountAndUpdateContact(this);

				// If still unset, the selection is either the account's first-writable filter or
				// any raw contact of the contact, for example "contact_id=42".
				if (RawContactId == -1) {
					if (LoadWritableOnly) {
						selection.append(mContactAccount.getQuerySelectionFirstWritableAccount(ContactId));
					} else {
						selection.append(RawContacts.CONTACT_ID).append("=").append(ContactId);
					}
				}
			} else {
				// account set

				if (AppConfig.DEBUG == true) {
					Log.d("PHONEBOOK", TAG + "setRawContactId Use Default account for ContactId " + ContactId + " account name " + mContactAccount.name + " type " + mContactAccount.type);
				}

				// The account is treated as a ContactAccount20 and its selection builder replaces
				// the empty one.
				selection = ((ContactAccount20) mContactAccount).getQuerySelection(ContactId);
			}

			// Any RawContactId other than -1, set before this call or by the loader, is kept and
			// the query is skipped.
			if (RawContactId == -1) {
				// RawContactId is not set by loadFirstValidAccountAndUpdateContact 

				if (AppConfig.DEBUG == true) {
					Log.d("PHONEBOOK", TAG + "setRawContactId Use default selection for ContactId " + ContactId + " selection " + selection.toString());
				}

				// The selection is inline, with no arguments; when several raw contacts match, the
				// first row wins, and no match leaves -1.
				Cursor cursor = mContext.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID }, selection.toString(), null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						RawContactId = cursor.getLong(0);
					}
					cursor.close();
				}
			}
		}
	}
}
