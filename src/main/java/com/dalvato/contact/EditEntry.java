package com.dalvato.contact;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A class to present an entry in the {@link EditContactActivity} activity. It
 * carry the data of the field and the view to update. This entry can describe
 * both field that have a label(e-mail or phone number for example) or a label
 * less field like row to take notes.
 */
public class EditEntry extends ContactEntryAdapter.Entry implements Parcelable {

	/** The label used by logging messages */
	private static final String TAG = "EditEntry";

	/**
	 * Input types of the entry fields
	 */
	protected static final int INPUT_TEXT = 1;
	protected static final int INPUT_TEXT_WORDS = 2;
	protected static final int INPUT_TEXT_SENTENCES = 3;
	protected static final int INPUT_DIALER = 4;
	protected static final int INPUT_BIRTHDAY = 5;

	/** Reference to the parent activity. */
	public EditContactActivity activity;

	/** Views */
	public View view;
	public String hint;
	public String hint2;
	public String hint3;
	public String hint4;

	/** Data */
	public String data2;
	public String data3;
	public String data4;
	public int keyListener;

	/** Properties */
	public int type;
	public boolean isStructured = false;
	public int lines = 1;
	public int maxChar = 256;
	public boolean isDeleted = false;
	public boolean isStaticLabel = false;
	public boolean syncDataWithView = true;
	public boolean isPrimary;

	/** A temporary variable to keep the datetime long value */
	public long time;

	// //////////////////////////////////////////////////////////////////////////////////
	// Constructors
	// //////////////////////////////////////////////////////////////////////////////////
	/**
	 * Private constructor used only with {@link Parcelable}
	 */
	private EditEntry() {

	}

	/**
	 * EditEntry constructor
	 * 
	 * @param a_activity
	 *            <br>
	 *            reference to the activity container
	 */
	public EditEntry(EditContactActivity a_activity) {
		this.activity = a_activity;
	}

	/**
	 * EditEntry constructor
	 * 
	 * @param a_activity
	 *            <br>
	 *            reference to the activity container
	 * @param a_label
	 *            <br>
	 *            the entry label
	 * @param a_type
	 *            <br>
	 *            the entry type
	 * @param a_data
	 *            <br>
	 *            the entry data
	 * @param a_id
	 *            <br>
	 *            the entry id
	 */
	public EditEntry(EditContactActivity a_activity, String a_label, int a_type, String a_data, long a_id) {
		this.activity = a_activity;
		this.isPrimary = false;
		this.label = a_label;
		this.type = a_type;
		this.data = a_data;
		this.id = a_id;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// Parcelable
	// //////////////////////////////////////////////////////////////////////////////////
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Refresh data from the view first so the parcel carries the text currently typed rather
		// than the value the entry was built with.
		this.data = getData();

		// The write order here must match the read order in createFromParcel field for field;
		// adding, removing or reordering one write shifts every value read after it.
		dest.writeString(this.hint);
		dest.writeString(this.hint2);
		dest.writeString(this.hint3);
		dest.writeString(this.hint4);
		dest.writeString(this.data2);
		dest.writeString(this.data3);
		dest.writeString(this.data4);

		dest.writeInt(this.keyListener);
		dest.writeInt(this.type);
		// Booleans travel as 1 or 0 and are read back by comparing with 1.
		dest.writeInt(this.isStructured ? 1 : 0);
		dest.writeInt(this.lines);
		dest.writeInt(this.maxChar);
		dest.writeInt(this.isPrimary ? 1 : 0);
		dest.writeInt(this.isDeleted ? 1 : 0);
		dest.writeInt(this.isStaticLabel ? 1 : 0);
		dest.writeInt(this.syncDataWithView ? 1 : 0);
		dest.writeLong(this.time);

		// The base class fields go last, matching readFromParcel being called last on the read
		// side.
		super.writeToParcel(dest);
	}

	/** Creator */
	public static final Parcelable.Creator<EditEntry> CREATOR = new Parcelable.Creator<EditEntry>() {

		public EditEntry createFromParcel(Parcel source) {
			// The activity and view are not written to the parcel, so a restored entry has
			// them null until they are set again. With no view, getData falls back to the
			// stored data.
			EditEntry entry = new EditEntry();

			entry.hint = source.readString();
			entry.hint2 = source.readString();
			entry.hint3 = source.readString();
			entry.hint4 = source.readString();
			entry.data2 = source.readString();
			entry.data3 = source.readString();
			entry.data4 = source.readString();

			entry.keyListener = source.readInt();
			entry.type = source.readInt();
			entry.isStructured = source.readInt() == 1;
			entry.lines = source.readInt();
			entry.maxChar = source.readInt();
			entry.isPrimary = source.readInt() == 1;
			entry.isDeleted = source.readInt() == 1;
			entry.isStaticLabel = source.readInt() == 1;
			entry.syncDataWithView = source.readInt() == 1;
			entry.time = source.readLong();

			// Must stay after the subclass fields to mirror writeToParcel.
			entry.readFromParcel(source);

			return entry;
		}

		public EditEntry[] newArray(int size) {
			return new EditEntry[size];
		}
	};

	/**
	 * The entry management
	 */
	/**
	 * Set the label for this entry and bind it to view
	 * 
	 * @param a_context
	 *            <br>
	 *            the current Context object
	 * @param a_type
	 *            <br>
	 *            the label type
	 * @param a_label
	 *            <br>
	 *            the label itself
	 */
	public void setLabel(Context a_context, int a_type, String a_label) {
		type = a_type;
		label = a_label;
		if (view != null) {
			bindLabel(a_context);
		}
	}

	/**
	 * Returns the label to display: the system label for a non-custom type,
	 * otherwise the custom label (or an empty string).
	 */
	public static final CharSequence getDisplayLabel(Context a_context, int a_Kind, int a_Type, String a_Label,
			CharSequence[] a_SystemTypes) {
		CharSequence l_Label = "";
		// A type of 0 means a custom label: the text given is shown as is, or an empty string when
		// it is null or empty. Any other type is resolved by ContactAccess.
		if (a_Type != 0) {
			ContactAccess l_ContactAccess = ContactAccessFactory.create(a_context);
			l_Label = l_ContactAccess.getDisplayLabel(a_Kind, a_Type, a_Label);
		} else if (!TextUtils.isEmpty(a_Label)) {
			l_Label = a_Label;
		}
		return l_Label;
	}

	public void bindLabel(Context a_Context) {
		TextView l_Label = (TextView) view.findViewById(R.id.label);
		// A static label is shown verbatim and is not clickable. Kind 1024 keeps whatever label
		// the layout already holds, and no click listener is attached.
		if (isStaticLabel) {
			l_Label.setText(label);
		} else {
			CharSequence[] l_SystemTypes = null;
			switch (kind) {
			case 1024:
				// nop
				break;
			default:
				l_Label.setText(getDisplayLabel(a_Context, kind, type, label, l_SystemTypes));
				l_Label.setOnClickListener(activity);
			}
		}
	}

	/**
	 * return the text value into the current field
	 * 
	 * @return the text value into the current field view
	 */
	public String getData() {
		// The view text wins only when a view is bound and syncDataWithView is set. Birthday and
		// ringtone entries clear that flag, so they always return their stored data, which may be
		// null.
		if (view != null && syncDataWithView) {
			CharSequence l_DataCS = ((TextView) view.findViewById(R.id.data)).getText();
			if (l_DataCS != null) {
				String l_Return = l_DataCS.toString();
				return l_Return;
			}
		}
		return (data != null) ? data : null;
	}

	/**
	 * Fills the values with the entry content.
	 * 
	 * @return false if the entry is deleted or holds no valid data
	 */
	public boolean toValues(ContentValues a_Values, ContactAccess a_ContactAccess) {
		// Deleted entries never produce a row.
		if (isDeleted) {
			return false;
		}

		String l_Label = null;
		// The label is read from the label widget, not from the label field, so a label edited on
		// screen is what gets stored.
		if (view != null) {
			View l_LabelWidgetToto = (View) view.findViewById(R.id.label);
			if (l_LabelWidgetToto != null) {
				l_Label = ((TextView) l_LabelWidgetToto).getText().toString();
			}
		}

		if (view != null && syncDataWithView) {
			this.data = ((TextView) view.findViewById(R.id.data)).getText().toString();
			View l_Data2 = (View) view.findViewById(R.id.data2);
			if (l_Data2 != null) {
				this.data2 = ((TextView) l_Data2).getText().toString();
			}
			View l_Data3 = (View) view.findViewById(R.id.data3);
			if (l_Data3 != null) {
				this.data3 = ((TextView) l_Data3).getText().toString();
			}
			View l_Data4 = (View) view.findViewById(R.id.data4);
			if (l_Data4 != null) {
				this.data4 = ((TextView) l_Data4).getText().toString();
			}
		}

		// Write row to content provider only if entry data is valid
		switch (kind) {
		case 1:
			if (!TextUtils.isGraphic(data)) {
				return false;
			}
			// Only a custom type (0) stores label text. For a system type the label column is put
			// as null.
			if (type != 0)
				l_Label = null;
			a_Values.put("KING", 1);
			a_Values.put("EMAIL_LABEL", l_Label);
			a_Values.put("EMAIL_TYPE", type);
			a_Values.put("EMAIL_DATA", data);
			break;

		case 16:
			if (!TextUtils.isGraphic(data)) {
				return false;
			}
			if (type != 0)
				l_Label = null;
			a_Values.put("KING", 16);
			a_Values.put("PHONE_LABEL", l_Label);
			a_Values.put("PHONE_TYPE", type);
			a_Values.put("PHONE_NUMBER", data);
			break;

		case 2:
			// A postal row is kept if any of its four parts has content. The street must contain a
			// visible character, so "  " counts as empty. The other parts only need to be
			// non-empty.
			if (!TextUtils.isGraphic(data) && TextUtils.isEmpty(data2) && TextUtils.isEmpty(data3)
					&& TextUtils.isEmpty(data4)) {
				return false;
			}
			if (type != 0)
				l_Label = null;
			a_Values.put("KING", 2);
			if (!TextUtils.isGraphic(data)) {
				a_Values.putNull("POSTAL_STREET");
			} else {
				a_Values.put("POSTAL_STREET", data);
			}
			if (TextUtils.isEmpty(data2)) {
				a_Values.putNull("POSTAL_CITY");
			} else {
				a_Values.put("POSTAL_CITY", data2);
			}
			if (TextUtils.isEmpty(data3)) {
				a_Values.putNull("POSTAL_POSTCODE");
			} else {
				a_Values.put("POSTAL_POSTCODE", data3);
			}
			if (TextUtils.isEmpty(data4)) {
				a_Values.putNull("POSTAL_COUNTRY");
			} else {
				a_Values.put("POSTAL_COUNTRY", data4);
			}
			a_Values.put("POSTAL_LABEL", l_Label);
			a_Values.put("POSTAL_TYPE", type);
			break;

		case 8:
			// An organization row is kept when either the company or the title has a visible
			// character.
			if (!TextUtils.isGraphic(data) && !TextUtils.isGraphic(data2)) {
				return false;
			}
			if (type != 0)
				l_Label = null;
			a_Values.put("KING", 8);
			if (!TextUtils.isGraphic(data)) {
				a_Values.putNull("ORGANIZATION_COMPANY");
			} else {
				a_Values.put("ORGANIZATION_COMPANY", data);
			}
			if (!TextUtils.isGraphic(data2)) {
				a_Values.putNull("ORGANIZATION_TITLE");
			} else {
				a_Values.put("ORGANIZATION_TITLE", data2);
			}
			a_Values.put("ORGANIZATION_LABEL", l_Label);
			a_Values.put("ORGANIZATION_TYPE", type);
			break;

		case 32:
			if (!TextUtils.isGraphic(data)) {
				return false;
			}
			a_Values.put("KING", 32);
			a_Values.put("NOTE", data);
			break;

		case 1024:
			// Birthdays are written only when time is set, and are taken from time, not
			// from data, because the view is not synced for this kind.
			if (time == 0) {
				return false;
			}
			a_Values.put("KING", 1024);
			final SimpleDateFormat l_YearFormat = new SimpleDateFormat("yyyy-MM-dd");
			a_Values.put("BIRTHDAY", l_YearFormat.format(new Date(time)));
			break;

		case 4:
			// An IM entry holds its protocol in type; its label is the stored one, not the view
			// text.
			if (!TextUtils.isGraphic(data)) {
				return false;
			}
			a_Values.put("KING", 4);
			a_Values.put("IM_PROTOCOL", type);
			a_Values.put("IM_LABEL", this.label);
			a_Values.put("IM_DATA", data);
			break;

		// Kinds with no case here, such as 4096 created below, put no values yet still return
		// true.
		default:
			if (AppConfig.DEBUG) {
				Log.w("PHONEBOOK", "EditEntry" + "unknown kind " + this.kind);
			}
		}
		return true;
	}

	// //////////////////////////////////////////////////////////////////////////////////
	// SPECIAL ENTRIES CREATION
	// //////////////////////////////////////////////////////////////////////////////////
	public static final EditEntry newOrganizationEntry(EditContactActivity a_activity, int a_type) {
		return newOrganizationEntry(a_activity, null, a_type, null, null, 0);
	}

	public static final EditEntry newOrganizationEntry(EditContactActivity a_activity, String a_label, int a_type,
			String a_data, String a_data2, long a_id) {
		EditEntry entry = new EditEntry(a_activity, a_label, a_type, a_data, a_id);
		// Organization, phone, email and IM entries start as editable fields, since isStaticLabel
		// and syncDataWithView keep their defaults.
		entry.maxChar = 60;
		entry.hint = a_activity.getString(R.string.ghostData_company);
		entry.hint2 = a_activity.getString(R.string.ghostData_title);
		entry.data2 = a_data2;
		entry.kind = 8;
		entry.keyListener = INPUT_TEXT_WORDS;

		return entry;
	}

	public static final EditEntry newNotesEntry(EditContactActivity a_activity, String a_data) {
		EditEntry entry = new EditEntry(a_activity);
		entry.label = a_activity.getString(R.string.label_notes);
		entry.hint = a_activity.getString(R.string.ghostData_notes);
		entry.data = a_data;
		entry.maxLines = 10;
		entry.maxChar = 256;
		entry.lines = 2;
		entry.id = 0;
		entry.kind = 32;
		entry.keyListener = INPUT_TEXT_SENTENCES;
		entry.isStaticLabel = true;

		return entry;
	}

	public static final EditEntry newBirthdaysEntry(EditContactActivity a_activity) {
		return newBirthdaysEntry(a_activity, null, 0);
	}

	/**
	 * a_data is expected as yyyy-MM-dd. On success, data becomes the localized short form, for
	 * example "1980-03-15" shown with an abbreviated month, and time holds the parsed millis.
	 */
	public static final EditEntry newBirthdaysEntry(EditContactActivity a_activity, String a_data, long a_id) {
		Date l_Birthday = null;
		final SimpleDateFormat l_DateFormat = new SimpleDateFormat("yyyy-MM-dd");
		if (a_data != null) {
			try {
				l_Birthday = l_DateFormat.parse(a_data);
				a_data = DateUtils.formatDateTime(a_activity, l_Birthday.getTime(), DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_MONTH);
			} catch (ParseException e) {
				// On a parse failure the raw string is kept as data and time stays 0.
				Log.w("PHONEBOOK", "EditEntry" + "Couldn't parse birtdhay: '" + a_data + "'", e);
			}
		}
		EditEntry entry = new EditEntry(a_activity, a_activity.getString(R.string.label_birthdays), 0,
				a_data, a_id);
		entry.hint = a_activity.getString(R.string.ghostData_birthdays);
		entry.maxLines = 1;
		entry.lines = 1;
		entry.maxChar = 20;
		entry.kind = 1024;
		entry.keyListener = INPUT_BIRTHDAY;
		entry.isStaticLabel = false;
		// Edits in the birthday view are not read back as text; callers must update time for a
		// change to be saved.
		entry.syncDataWithView = false;
		if (l_Birthday != null) {
			entry.time = l_Birthday.getTime();
		}

		return entry;
	}

	public static final EditEntry newRingtoneEntry(EditContactActivity a_activity, String a_data) {
		EditEntry entry = new EditEntry(a_activity);
		entry.label = a_activity.getString(R.string.label_ringtone);
		entry.data = a_data;
		entry.kind = 4096;
		entry.isStaticLabel = true;
		entry.syncDataWithView = false;
		entry.lines = -1;

		return entry;
	}

	public static final EditEntry newPhoneEntry(EditContactActivity a_activity, int a_type) {
		return newPhoneEntry(a_activity, null, a_type, null, 0);
	}

	public static final EditEntry newPhoneEntry(EditContactActivity a_activity, String a_label, int a_type,
			String a_data, long a_id) {
		EditEntry entry = new EditEntry(a_activity, a_label, a_type, a_data, a_id);
		entry.maxChar = 30;
		entry.hint = a_activity.getString(R.string.ghostData_phone);
		entry.kind = 16;
		entry.keyListener = INPUT_DIALER;

		return entry;
	}

	public static final EditEntry newEmailEntry(EditContactActivity a_activity, int a_type) {
		return newEmailEntry(a_activity, null, a_type, null, 0);
	}

	public static final EditEntry newEmailEntry(EditContactActivity a_activity, String a_label, int a_type,
			String a_data, long a_id) {
		EditEntry entry = new EditEntry(a_activity, a_label, a_type, a_data, a_id);
		entry.maxChar = 256;
		entry.hint = a_activity.getString(R.string.ghostData_email);
		entry.kind = 1;
		entry.keyListener = INPUT_TEXT;

		return entry;
	}

	public static final EditEntry newStructuredPostalEntry(EditContactActivity a_activity, boolean a_SupportStructured,
			int a_type) {
		return newStructuredPostalEntry(a_activity, a_SupportStructured, null, a_type, null, null, null, null, 0);
	}

	public static final EditEntry newStructuredPostalEntry(EditContactActivity a_activity, boolean a_SupportStructured,
			String a_label, int a_type, String a_data, String a_data2, String a_data3, String a_data4, long a_id) {
		EditEntry entry = new EditEntry(a_activity, a_label, a_type, a_data, a_id);
		entry.kind = 2;
		entry.keyListener = INPUT_TEXT_WORDS;
		entry.maxLines = 4;
		// data2 to data4 and the extra hints are only taken when structured. Otherwise the whole
		// address is one two-line field, and the given data2 to data4 are dropped.
		entry.isStructured = a_SupportStructured;

		if (a_SupportStructured) {
			entry.maxChar = 60;
			entry.data2 = a_data2;
			entry.data3 = a_data3;
			entry.data4 = a_data4;
			entry.hint = a_activity.getString(R.string.ghostData_postal_street);
			entry.hint2 = a_activity.getString(R.string.ghostData_postal_city);
			entry.hint3 = a_activity.getString(R.string.ghostData_postal_postcode);
			entry.hint4 = a_activity.getString(R.string.ghostData_postal_country);
			entry.lines = 1;
		} else {
			entry.maxChar = 256;
			entry.hint = a_activity.getString(R.string.ghostData_postal);
			entry.lines = 2;
		}
		return entry;
	}

	public static final EditEntry newImEntry(EditContactActivity a_activity, String a_label, int a_Protocol,
			String a_data, long a_id) {
		// The protocol is stored in type, so it is passed through the label logic the same way as
		// a type.
		EditEntry entry = new EditEntry(a_activity, a_label, a_Protocol, a_data, a_id);
		entry.maxChar = 256;
		entry.hint = a_activity.getString(R.string.ghostData_im);
		entry.kind = 4;
		entry.keyListener = INPUT_TEXT;

		return entry;
	}
}
