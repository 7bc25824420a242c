package com.dalvato.tools;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Contacts;
import android.text.TextUtils;

import com.dalvato.phonebook2.R;

import java.util.ArrayList;

/**
 * TMethodsField represents a method (not defined in Android API) :
 * a phone number, an (email) address, an ...
 */
@Deprecated
public class TMethodsField implements Parcelable {
	
	/**
	 * Constant for the method king
	 * Address
	 */
	public static final int KING_ADDRESS = 2;
	
	/**
	 * Constant for the method king
	 * Address location
	 */
	public static final int KING_ADDRESS_LOCATION = 4;
	
	/**
	 * Constant for the method king
	 * Birthday
	 */
	public static final int KING_BIRTHDAY = 7;

	/**
	 * Constant for the method king
	 * Company
	 */
	public static final int KING_COMPANY = 5;

	/**
	 * Constant for the method king
	 * Email
	 */
	public static final int KING_EMAIL = 3;

	/**
	 * Constant for the method king
	 * No king
	 */
	public static final int KING_NONE = 0;
	
	/**
	 * Constant for the method king
	 * Number
	 */
	public static final int KING_NUMBER = 1;

	/**
	 * Constant for the method king
	 * Tagline
	 */
	public static final int KING_TAGLINE = 256;
	
	/**
	 * Constant for the method king
	 * Title
	 */
	public static final int KING_TITLE = 6;

	/**
	 * Constant for the method king
	 * Url
	 */
	public static final int KING_URL = 8;
	

	// Methods stuff
	public static final int METHODS_ID_COLUMN = 0;
	/**
	 * Column indexes into METHODS_PROJECTION; they must follow the order of that array.
	 */
	public static final int METHODS_KING_COLUMN = 1;
	public static final int METHODS_TYPE_COLUMN = 2;
	public static final int METHODS_DATA_COLUMN = 3;
	public static final String[] METHODS_PROJECTION = new String[] {
		Contacts.ContactMethods._ID,
		Contacts.ContactMethods.KIND,
		Contacts.ContactMethods.TYPE,
		Contacts.ContactMethods.DATA,
	};
	
	// Phones Stuff
	public static final int PHONES_ID_COLUMN = 0;
	/**
	 * Column indexes into PHONES_PROJECTION; they must follow the order of that array.
	 */
	public static final int PHONES_NUMBER_COLUMN = 1;
 	public static final int PHONES_TYPE_COLUMN = 2;
 	public static final int PHONES_LABEL_COLUMN = 3;
 	public static final int PHONES_ISPRIMARY_COLUMN = 4;
	public static final String[] PHONES_PROJECTION = new String[] {
		Contacts.Phones._ID,
		Contacts.Phones.NUMBER,
		Contacts.Phones.TYPE
	};
	
	
	/**
	 * Icon id to be displayed (Work, Home, ...)
	 */
	public int IconId;
	/**
	 * uri of the field
	 */
	public Uri uri;
	/**
	 * The icon bitmap
	 */
	public Bitmap Icon;
	/**
	 * The string value of the field (the value that must be displayed).
	 */
	public String Value;
	/**
	 * Type of method (Work Email, Home Address, Mobile, ...)
	 */
	public int Type;
	/**
	 * Id of the field in the database
	 */
	public long Id;
	/**
	 * King of the field (Phone, Email, Address...)
	 */
	public int King;
	/**
	 * Friend id
	 */
	public String FriendId;
	/**
	 * Date of the method
	 */
	public long Date;
	
	/**
	 * Constructor
	 */
	@Deprecated
	public TMethodsField(){
	
	}
	
	/**
	 * Constructor
	 * @param a_Value Value
	 * @param a_King King of method
	 * @param a_Type Type of method
	 */
	@Deprecated
	public TMethodsField(String a_Value,int a_King,int a_Type){
		// Icon mapping depends on the king: numbers use phone type icons, every other king uses
		// method type icons.
		Value=a_Value;
		if(a_King == KING_NUMBER){
			IconId = getPhonesIconId(a_Type);
		} else {
			IconId = getMethodsIconId(a_Type);
		}
		Type = a_Type;
		King = a_King;
	}
	
	//
	// Statics
	//
	
	/**
	 * Load the phones of the contact
	 * @param a_Context  the context
	 * @param a_ContactUri contact uri the contact whose phones are to be retrieved
	 * @return the phones of the contact, or null if there are none
	 */
	@Deprecated
	public static TMethodsField[] loadPhones(Context a_Context, Uri a_ContactUri) {
		// Rows are sorted primary first, so a contact's primary number, when it has one, becomes
		// element 0 of the result.
		Uri phones = Uri.withAppendedPath(a_ContactUri, Contacts.People.Phones.CONTENT_DIRECTORY);
		Cursor phonesCursor = a_Context.getContentResolver().query(
				phones,
				PHONES_PROJECTION,
				null,
				null,
				Contacts.Phones.ISPRIMARY + " DESC");

		ArrayList<TMethodsField> selectedPhones = new ArrayList<TMethodsField>(3);
		if (phonesCursor != null) {
			int type;
			String value;
			TMethodsField methodsField;
			while (phonesCursor.moveToNext()) {
				type = phonesCursor.getInt(PHONES_TYPE_COLUMN);
				value = phonesCursor.getString(PHONES_NUMBER_COLUMN);
				// Rows with a null or empty number are skipped, so the result can be shorter than
				// the cursor.
				if (!TextUtils.isEmpty(value)){
					methodsField = new TMethodsField();
					methodsField.IconId = getPhonesIconId(type);
					methodsField.Value = value;
					methodsField.Type = type;
					methodsField.King = KING_NUMBER;
					methodsField.uri = android.content.ContentUris.withAppendedId(phones, phonesCursor.getLong(PHONES_ID_COLUMN));
					selectedPhones.add(methodsField);
				}	
			}
			phonesCursor.close();
		}

		// Null rather than an empty array when no usable number exists; callers must check for
		// null.
		TMethodsField[] phoneFields = null;
		if (selectedPhones.size() > 0) {
			phoneFields = new TMethodsField[selectedPhones.size()];
			selectedPhones.toArray(phoneFields);
		}
		
		return phoneFields;
	}

	/**
	 * Load the emails and addresses of the contact
	 * @param a_Context the context
	 * @param a_ContactUri the contact uri
	 * @param a_Emails list of emails
	 * @param a_Address list of addresses 
	 * @return the number of methods of the contact, -1 if the query failed
	 */
	@Deprecated
	public static int loadMethods(Context a_Context, Uri a_ContactUri, ArrayList<TMethodsField> a_Emails,ArrayList<TMethodsField> a_Address) {
		Uri uri = a_ContactUri.buildUpon().appendPath(Contacts.People.ContactMethods.CONTENT_DIRECTORY).build();
		String where = null;
		Cursor cursor = a_Context.getContentResolver().query(uri, METHODS_PROJECTION, where, null,null);
		// -1 means no cursor came back, 0 means no rows. Otherwise this is the raw row count,
		// which also counts rows of other kinds and rows dropped because their list is null, so it
		// can exceed the items added.
		int count = -1;
		if (cursor == null) {
			// query failed: count stays -1
		} else if (!cursor.moveToFirst()) {
			count = 0;
			cursor.close();
		} else {
			count = cursor.getCount();
			int kind;
			TMethodsField methodsField;
			do {
				kind = cursor.getInt(METHODS_KING_COLUMN);
				// A field is built for every row, but only email and postal rows are kept.
				methodsField= new TMethodsField();
				methodsField.Type = cursor.getInt(METHODS_TYPE_COLUMN);
				// Emails and postal addresses share the same method icon mapping.
				methodsField.IconId = getMethodsIconId(methodsField.Type);
				methodsField.Value = cursor.getString(METHODS_DATA_COLUMN);
				methodsField.uri = ContentUris.withAppendedId(uri, cursor.getLong(METHODS_ID_COLUMN));
				// A null list means rows of that kind are read but not kept.
				if (a_Emails != null && kind == Contacts.KIND_EMAIL) {
					methodsField.King = KING_EMAIL;
					a_Emails.add(methodsField);
				} else if (a_Address != null && kind == Contacts.KIND_POSTAL) {
					methodsField.King = KING_ADDRESS;
					a_Address.add(methodsField);
				}
			} while (cursor.moveToNext());
			cursor.close();
		}
		return count;
	}

	/**
	 * Returns null for null or empty input, otherwise one Value per element in the same order. A
	 * null element throws NullPointerException.
	 */
	@Deprecated
	public static String[] toString(TMethodsField[] a_MethodsField) {
		String[] results = null; 
		if (a_MethodsField != null && a_MethodsField.length > 0) {
			results = new String[a_MethodsField.length];
			for (int i = 0; i < a_MethodsField.length; i++)
				results[i] = a_MethodsField[i].Value;
		}
		return results;

	}


	/**
	 * Custom, other and unknown types fall back to the mobile icon.
	 */
	@Deprecated
	public static int getPhonesIconId(int a_Type) {
		int retValue = R.drawable.icon_small_mobile;
		switch (a_Type) {
		case Contacts.Phones.TYPE_HOME:
			retValue = R.drawable.icon_small_home;
			break;
		case Contacts.Phones.TYPE_MOBILE:
			retValue = R.drawable.icon_small_mobile;
			break;
		case Contacts.Phones.TYPE_WORK:
			retValue = R.drawable.icon_small_work;
			break;
		case Contacts.Phones.TYPE_CUSTOM:
		case Contacts.Phones.TYPE_OTHER:
		default:
			retValue = R.drawable.icon_small_mobile;
			break;
		}
		return retValue;
	}
	
	/**
	 * Custom, other and unknown types all resolve to the home label string.
	 */
	@Deprecated
	public static String getPhoneLabel(Context aContext, int a_Type) {
		int retValue = R.string.phone_label_mobile;
		switch (a_Type) {
		case Contacts.Phones.TYPE_HOME:
			retValue = R.string.phone_label_home;
			break;
		case Contacts.Phones.TYPE_MOBILE:
			retValue = R.string.phone_label_mobile;
			break;
		case Contacts.Phones.TYPE_WORK:
			retValue = R.string.phone_label_work;
			break;
		case Contacts.Phones.TYPE_CUSTOM:
		case Contacts.Phones.TYPE_OTHER:
		default:
			retValue = R.string.phone_label_home;
			break;
		}
		
		return aContext.getResources().getString(retValue);
	}
	
	/**
	 * Custom, other and unknown types get the default email icon, and postal addresses use this
	 * mapping too.
	 */
	@Deprecated
	public static int getMethodsIconId(int a_Type) {
		int retValue = R.drawable.icon_small_default_email;
		switch (a_Type) {
		case Contacts.ContactMethodsColumns.TYPE_HOME:
			retValue = R.drawable.icon_small_home;
			break;
		case Contacts.ContactMethodsColumns.TYPE_WORK:
			retValue = R.drawable.icon_small_work;
			break;
		case Contacts.ContactMethodsColumns.TYPE_CUSTOM:
		case Contacts.ContactMethodsColumns.TYPE_OTHER:
		default:
			retValue = R.drawable.icon_small_default_email;
			break;
		}
		return retValue;
	}
	//
	// Parcelable implementation
	//
	@Deprecated
	public int describeContents() {
		return 0;
	}
	
	@Deprecated
	public void writeToParcel(Parcel out, int flags) {
	    // Write order must match the Parcel constructor exactly. uri and Icon are not written, so
	    // they are null after unparcelling.
	    out.writeString(Value);
	    out.writeInt(IconId);
	    out.writeInt(Type);
	    out.writeLong(Id);
	    out.writeInt(King);
	    out.writeString(FriendId);
	    out.writeLong(Date);
	}
	
	@Deprecated
    public static final Parcelable.Creator<TMethodsField> CREATOR
            = new Parcelable.Creator<TMethodsField>() {
        public TMethodsField createFromParcel(Parcel in) {
            return new TMethodsField(in);
        }
        @Override
		public TMethodsField[] newArray(int size) {
            return new TMethodsField[size];
        }
    };
	
    @Deprecated
    private TMethodsField(Parcel in) {
	    // Read order mirrors writeToParcel; changing one without the other misaligns every field.
	    Value = in.readString();
	    IconId = in.readInt();
	    Type = in.readInt();
	    Id = in.readLong();
	    King = in.readInt();
	    FriendId = in.readString();
	    Date = in.readLong();
	}

}
