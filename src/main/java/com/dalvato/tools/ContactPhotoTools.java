package com.dalvato.tools;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccess.ContactField;
import com.dalvato.contact.ContactAccess.ContactFieldsIterator;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook2.R;

/**
 * Reads and writes the photo of a contact in the contacts provider, and gives the default photo.
 */
public class ContactPhotoTools
{
	private static Bitmap DEFAULT_MAN_THUMBNAIL = null;

	/**
	 * @return the photo of the photo data row a_PhotoId, null when it has none
	 */
	public static Bitmap getContactPhotoAsBitmapFromPhotoId(ContactAccess a_ContactAccess, long a_PhotoId, BitmapFactory.Options a_Options)
	{
		final Cursor cursor = a_ContactAccess.getContext().getContentResolver().query(ContentUris.withAppendedId(Data.CONTENT_URI, a_PhotoId),
				new String[] { Photo.PHOTO }, null, null, null);
		final byte[] data = CursorTools.getFirstBlobAndClose(cursor, 0);
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length, a_Options);
	}

	/** @return the photo shown for a contact that has none (cached) */
	public static Bitmap getDefaultPhotoManThumbnail(Context a_Context)
	{
		if (DEFAULT_MAN_THUMBNAIL == null)
		{
			final Drawable drawable = a_Context.getResources().getDrawable(R.drawable.avatar_default_man_60);
			final int width = Math.max(1, drawable.getIntrinsicWidth());
			final int height = Math.max(1, drawable.getIntrinsicHeight());
			final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			drawable.setBounds(0, 0, width, height);
			drawable.draw(new Canvas(bitmap));
			DEFAULT_MAN_THUMBNAIL = bitmap;
		}
		return DEFAULT_MAN_THUMBNAIL;
	}

	/** Writes a_Photo as the photo of the default raw contact of the contact. */
	public static void setContactPhoto(Context a_Context, ContactAccess a_ContactAccess, long a_ContactId, byte[] a_Photo)
	{
		final ContactHandle handle = ContactAccessFactory.create(a_Context, a_ContactId);
		final ContactField field = new ContactField();
		field.Kind = ContactAccess.KIND_PHOTO;
		field.Blob = a_Photo;
		field.RawContactId = handle.RawContactId;
		a_ContactAccess.updateFirstField(field);
	}

	/** @return the photo of the contact, null when it has none */
	public static byte[] getContactPhotoAsByteArray(Context a_Context, ContactAccess a_ContactAccess, long a_ContactId)
	{
		byte[] photo = null;
		final ContactFieldsIterator fields = a_ContactAccess.getFields(ContactAccessFactory.create(a_Context, a_ContactId), ContactAccess.KIND_PHOTO);
		try
		{
			while (photo == null && fields.hasNext())
			{
				photo = fields.next().Blob;
			}
		}
		finally
		{
			fields.close();
		}
		return photo;
	}
}
