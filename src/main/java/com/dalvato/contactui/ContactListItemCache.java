package com.dalvato.contactui;

import android.database.CharArrayBuffer;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views and data cached for an item in the contact list, including the Uri
 * of the contact used to look up its photo.
 */
public class ContactListItemCache {

	/** The view displaying the photo of the current contact. */
	public ImageView photoView;

	/** The view displaying the name of the current contact. */
	public TextView nameView;

	/** The view displaying the label of the current contact. */
	public TextView labelView;
	
	/** The favorite icon. */
	public ImageView favoriteView;

	/** Buffer used to copy the name from the cursor. */
	public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
	/** Uri of the contact, used as cache key. */
	public Uri ContactUri;

	/**
	 * Taken from cursor column 0 and copied into each queued request.
	 */
	public long ContactId;

	public boolean IsFavorite;

	/**
	 * The request queued by the latest bind that needed one.
	 */
	public CallerInfoQuery ci;

	/**
	 * One photo and number lookup that the adapter's worker thread handles.
	 */
	public static class CallerInfoQuery {

		/** Uri of the contact, used as cache key. */
		public Uri Uri;

		public long ContactId;

	}
	
	@Override
	public String toString() {
		// "null" until bindView has set ContactUri, as for the create-contact header row.
		return String.valueOf(ContactUri);
	}
}
