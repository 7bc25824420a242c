package com.dalvato.sync.client.pim20;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.engine.pim.api.UnsupportedFieldException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * A contact of the Android address book (one raw contact and its data rows) as a JSR-75 Contact:
 * formatted name, name, phones, e-mails, organization, title and note. hashCode() covers every
 * value: it is the change detector of the sync.
 */
public class BContact implements Contact {

	/** The fields a contact holds. */
	public static int[] _supportedFields = { FORMATTED_NAME, NAME, TEL, EMAIL, ORG, TITLE, NOTE };

	private static final int[][] PHONE_TYPES = { { Phone.TYPE_HOME, ATTR_HOME }, { Phone.TYPE_MOBILE, ATTR_MOBILE },
			{ Phone.TYPE_WORK, ATTR_WORK }, { Phone.TYPE_FAX_WORK, ATTR_WORK | ATTR_FAX }, { Phone.TYPE_FAX_HOME, ATTR_HOME | ATTR_FAX },
			{ Phone.TYPE_PAGER, ATTR_PAGER }, { Phone.TYPE_OTHER, ATTR_OTHER }, { Phone.TYPE_CAR, ATTR_AUTO } };
	private static final int[][] EMAIL_TYPES = { { Email.TYPE_HOME, ATTR_HOME }, { Email.TYPE_WORK, ATTR_WORK },
			{ Email.TYPE_OTHER, ATTR_OTHER }, { Email.TYPE_MOBILE, ATTR_MOBILE } };

	/** One value of a field. */
	private static class TValue {
		int Attributes;
		Object Value;

		TValue(int a_Attributes, Object a_Value) {
			Attributes = a_Attributes;
			Value = a_Value;
		}
	}

	public long _id;
	private Context mContext;
	private BContactList mList;
	private TreeMap<Integer, ArrayList<TValue>> mValues = new TreeMap<Integer, ArrayList<TValue>>();
	private boolean mModified;
	private boolean mForUpdate;

	public BContact(Context a_Context, long a_RawId, BContactList a_List) {
		mContext = a_Context;
		_id = a_RawId;
		mList = a_List;
	}

	/** Creates the contact of the cursor's row (_id first) and loads it. */
	public static BContact createAndLoad(Context a_Context, BContactList a_List, Cursor a_Cursor, IFields a_Fields) {
		BContact contact = new BContact(a_Context, a_Cursor.getLong(0), a_List);
		contact.load(0x1f, a_Fields);
		return contact;
	}

	private static int toAttributes(int[][] a_Table, int a_Type) {
		for (int[] pair : a_Table) {
			if (pair[0] == a_Type) {
				return pair[1];
			}
		}
		return ATTR_OTHER;
	}

	private static int toType(int[][] a_Table, int a_Attributes) {
		int attributes = a_Attributes & ~ATTR_PREFERRED;
		for (int[] pair : a_Table) {
			if (pair[1] == attributes) {
				return pair[0];
			}
		}
		return a_Table == PHONE_TYPES ? Phone.TYPE_OTHER : Email.TYPE_OTHER;
	}

	/** Reads the contact's data rows. */
	public void load(int a_Mask, IFields a_Fields) {
		mValues.clear();
		Cursor cursor = mContext.getContentResolver().query(Data.CONTENT_URI,
				new String[] { Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA6 },
				Data.RAW_CONTACT_ID + "=?", new String[] { Long.toString(_id) }, Data._ID);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String mime = cursor.getString(0);
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
					if (cursor.getString(1) != null) {
						addValue(FORMATTED_NAME, 0, cursor.getString(1));
					}
					// family, given, middle, prefix, suffix
					addValue(NAME, 0, new String[] { cursor.getString(3), cursor.getString(2), cursor.getString(5), cursor.getString(4),
							cursor.getString(6) });
				} else if (Phone.CONTENT_ITEM_TYPE.equals(mime)) {
					addValue(TEL, toAttributes(PHONE_TYPES, cursor.getInt(2)), cursor.getString(1));
				} else if (Email.CONTENT_ITEM_TYPE.equals(mime)) {
					addValue(EMAIL, toAttributes(EMAIL_TYPES, cursor.getInt(2)), cursor.getString(1));
				} else if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
					if (cursor.getString(1) != null) {
						addValue(ORG, 0, cursor.getString(1));
					}
					if (cursor.getString(4) != null) {
						addValue(TITLE, 0, cursor.getString(4));
					}
				} else if (Note.CONTENT_ITEM_TYPE.equals(mime)) {
					addValue(NOTE, 0, cursor.getString(1));
				}
			}
			cursor.close();
		}
		mModified = false;
	}

	/** The next commit replaces the stored values without reading them first. */
	public void setForUpdate(boolean a_ForUpdate) {
		mForUpdate = a_ForUpdate;
	}

	private Uri uri(Uri a_Uri) {
		return BContactList.addCallerIsSyncAdapter(a_Uri);
	}

	/** Writes the contact: a new raw contact, or its data rows of the kinds it holds replaced (the others are kept). */
	public void commit(IFields a_Fields) throws PIMException {
		ContentResolver resolver = mContext.getContentResolver();
		if (_id < 0) {
			ContentValues values = new ContentValues();
			if (mList != null && mList.getAccount() != null) {
				values.put(RawContacts.ACCOUNT_NAME, mList.getAccount().name);
				values.put(RawContacts.ACCOUNT_TYPE, mList.getAccount().type);
			}
			Uri uri = resolver.insert(uri(RawContacts.CONTENT_URI), values);
			if (uri == null) {
				throw new PIMException("raw contact not created", 1);
			}
			_id = ContentUris.parseId(uri);
		} else {
			resolver.delete(uri(Data.CONTENT_URI), Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + " IN (?,?,?,?,?)", new String[] {
					Long.toString(_id), StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
					Organization.CONTENT_ITEM_TYPE, Note.CONTENT_ITEM_TYPE });
		}
		String[] name = countValues(NAME) > 0 ? getStringArray(NAME, 0) : new String[5];
		String formatted = countValues(FORMATTED_NAME) > 0 ? getString(FORMATTED_NAME, 0) : null;
		if (formatted != null || countValues(NAME) > 0) {
			ContentValues values = row(StructuredName.CONTENT_ITEM_TYPE);
			values.put(StructuredName.DISPLAY_NAME, formatted);
			values.put(StructuredName.FAMILY_NAME, name[NAME_FAMILY]);
			values.put(StructuredName.GIVEN_NAME, name[NAME_GIVEN]);
			values.put(StructuredName.MIDDLE_NAME, name[NAME_OTHER]);
			values.put(StructuredName.PREFIX, name[NAME_PREFIX]);
			values.put(StructuredName.SUFFIX, name[NAME_SUFFIX]);
			resolver.insert(uri(Data.CONTENT_URI), values);
		}
		for (int i = 0; i < countValues(TEL); i++) {
			ContentValues values = row(Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, getString(TEL, i));
			values.put(Phone.TYPE, toType(PHONE_TYPES, getAttributes(TEL, i)));
			resolver.insert(uri(Data.CONTENT_URI), values);
		}
		for (int i = 0; i < countValues(EMAIL); i++) {
			ContentValues values = row(Email.CONTENT_ITEM_TYPE);
			values.put(Email.ADDRESS, getString(EMAIL, i));
			values.put(Email.TYPE, toType(EMAIL_TYPES, getAttributes(EMAIL, i)));
			resolver.insert(uri(Data.CONTENT_URI), values);
		}
		if (countValues(ORG) > 0 || countValues(TITLE) > 0) {
			ContentValues values = row(Organization.CONTENT_ITEM_TYPE);
			values.put(Organization.COMPANY, countValues(ORG) > 0 ? getString(ORG, 0) : null);
			values.put(Organization.TITLE, countValues(TITLE) > 0 ? getString(TITLE, 0) : null);
			resolver.insert(uri(Data.CONTENT_URI), values);
		}
		if (countValues(NOTE) > 0) {
			ContentValues values = row(Note.CONTENT_ITEM_TYPE);
			values.put(Note.NOTE, getString(NOTE, 0));
			resolver.insert(uri(Data.CONTENT_URI), values);
		}
		mModified = false;
		mForUpdate = false;
	}

	private ContentValues row(String a_MimeType) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, _id);
		values.put(Data.MIMETYPE, a_MimeType);
		return values;
	}

	/** Deletes the contact from the address book. */
	public void deleteContact() {
		deleteContact(mContext, mList, _id);
	}

	public static void deleteContact(Context a_Context, BContactList a_List, long a_RawId) {
		a_Context.getContentResolver().delete(ContentUris.withAppendedId(BContactList.addCallerIsSyncAdapter(RawContacts.CONTENT_URI), a_RawId),
				null, null);
	}

	// ------------------------------------------------------------------ values

	private ArrayList<TValue> values(int a_Field) {
		if (Arrays.binarySearch(sortedFields(), a_Field) < 0) {
			throw new UnsupportedFieldException("field " + a_Field);
		}
		ArrayList<TValue> list = mValues.get(a_Field);
		if (list == null) {
			list = new ArrayList<TValue>();
			mValues.put(a_Field, list);
		}
		return list;
	}

	private static int[] mSorted;

	private static int[] sortedFields() {
		if (mSorted == null) {
			int[] sorted = _supportedFields.clone();
			Arrays.sort(sorted);
			mSorted = sorted;
		}
		return mSorted;
	}

	private TValue value(int a_Field, int a_Index) {
		ArrayList<TValue> list = values(a_Field);
		if (a_Index < 0 || a_Index >= list.size()) {
			throw new IndexOutOfBoundsException("field " + a_Field + " index " + a_Index);
		}
		return list.get(a_Index);
	}

	private void addValue(int a_Field, int a_Attributes, Object a_Value) {
		values(a_Field).add(new TValue(a_Attributes, a_Value));
		mModified = true;
	}

	private void setValue(int a_Field, int a_Index, int a_Attributes, Object a_Value) {
		TValue value = value(a_Field, a_Index);
		value.Attributes = a_Attributes;
		value.Value = a_Value;
		mModified = true;
	}

	public void addBinary(int a_Field, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
		addValue(a_Field, a_Attributes, Arrays.copyOfRange(a_Value, a_Offset, a_Offset + a_Length));
	}

	public void addBoolean(int a_Field, int a_Attributes, boolean a_Value) {
		addValue(a_Field, a_Attributes, Boolean.valueOf(a_Value));
	}

	public void addDate(int a_Field, int a_Attributes, long a_Value) {
		addValue(a_Field, a_Attributes, Long.valueOf(a_Value));
	}

	public void addInt(int a_Field, int a_Attributes, int a_Value) {
		addValue(a_Field, a_Attributes, Integer.valueOf(a_Value));
	}

	public void addString(int a_Field, int a_Attributes, String a_Value) {
		addValue(a_Field, a_Attributes, a_Value);
	}

	public void addStringArray(int a_Field, int a_Attributes, String[] a_Value) {
		addValue(a_Field, a_Attributes, a_Value);
	}

	public void addToCategory(String a_Category) {
	}

	public int countValues(int a_Field) {
		ArrayList<TValue> list = mValues.get(a_Field);
		return (list == null) ? 0 : list.size();
	}

	public int getAttributes(int a_Field, int a_Index) {
		return value(a_Field, a_Index).Attributes;
	}

	public byte[] getBinary(int a_Field, int a_Index) {
		return (byte[]) value(a_Field, a_Index).Value;
	}

	public boolean getBoolean(int a_Field, int a_Index) {
		return ((Boolean) value(a_Field, a_Index).Value).booleanValue();
	}

	public String[] getCategories() {
		return new String[0];
	}

	public long getDate(int a_Field, int a_Index) {
		return ((Long) value(a_Field, a_Index).Value).longValue();
	}

	/** @return the fields that hold a value */
	public int[] getFields() {
		ArrayList<Integer> fields = new ArrayList<Integer>();
		for (Integer field : mValues.keySet()) {
			if (countValues(field) > 0) {
				fields.add(field);
			}
		}
		int[] result = new int[fields.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = fields.get(i);
		}
		return result;
	}

	public int getInt(int a_Field, int a_Index) {
		return ((Integer) value(a_Field, a_Index).Value).intValue();
	}

	public PIMList getPIMList() {
		return mList;
	}

	public String getString(int a_Field, int a_Index) {
		return (String) value(a_Field, a_Index).Value;
	}

	public String[] getStringArray(int a_Field, int a_Index) {
		return (String[]) value(a_Field, a_Index).Value;
	}

	public boolean isModified() {
		return mModified;
	}

	public int maxCategories() {
		return 0;
	}

	public void removeFromCategory(String a_Category) {
	}

	public void removeValue(int a_Field, int a_Index) {
		values(a_Field).remove(a_Index);
		mModified = true;
	}

	public void setBinary(int a_Field, int a_Index, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length) {
		setValue(a_Field, a_Index, a_Attributes, Arrays.copyOfRange(a_Value, a_Offset, a_Offset + a_Length));
	}

	public void setBoolean(int a_Field, int a_Index, int a_Attributes, boolean a_Value) {
		setValue(a_Field, a_Index, a_Attributes, Boolean.valueOf(a_Value));
	}

	public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value) {
		setValue(a_Field, a_Index, a_Attributes, Long.valueOf(a_Value));
	}

	public void setInt(int a_Field, int a_Index, int a_Attributes, int a_Value) {
		setValue(a_Field, a_Index, a_Attributes, Integer.valueOf(a_Value));
	}

	public void setString(int a_Field, int a_Index, int a_Attributes, String a_Value) {
		setValue(a_Field, a_Index, a_Attributes, a_Value);
	}

	public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Value) {
		setValue(a_Field, a_Index, a_Attributes, a_Value);
	}

	public String getId() {
		return (_id < 0) ? null : Long.toString(_id);
	}

	public String getUid() {
		return getId();
	}

	/** @return a hash of every value and its attributes */
	@Override
	public int hashCode() {
		int hash = 17;
		for (java.util.Map.Entry<Integer, ArrayList<TValue>> entry : mValues.entrySet()) {
			for (TValue value : entry.getValue()) {
				hash = hash * 31 + entry.getKey();
				hash = hash * 31 + value.Attributes;
				hash = hash * 31 + ((value.Value instanceof String[]) ? Arrays.hashCode((String[]) value.Value)
						: (value.Value == null ? 0 : value.Value.hashCode()));
			}
		}
		return hash;
	}
}
