/*
 * Holds one editable contact field, such as a phone, email, postal address, organization, note,
 * website, IM, nickname, birthday or ringtone, together with the view that shows it. It converts
 * between that view, a Parcel and ContentValues. Static factory methods build each kind with its
 * kind code, hints, length limits and input style. While a view is attached and syncDataWithView
 * is set, getData and toValues read the current text from the view instead of the stored fields.
 * The Parcel form carries the editing state but not the Context or the view, so both must be set
 * again after restoring.
 */
package com.dalvato.contactui;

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
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebook2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Represents an entry's field and the view displaying the field.
 */
public class EditEntry extends ContactEntryAdapter.Entry implements Parcelable {
	@SuppressWarnings("unused")
	private static final String TAG = "EditEntry";

	/**
	 * Input styles stored in keyListener; each factory picks one, e.g. INPUT_DIALER for phone,
	 * INPUT_TEXT_SENTENCES for notes and INPUT_BIRTHDAY for birthday.
	 */
	protected static final int INPUT_TEXT = 1;
	protected static final int INPUT_TEXT_WORDS = 2;
	protected static final int INPUT_TEXT_SENTENCES = 3;
	protected static final int INPUT_DIALER = 4;
	protected static final int INPUT_BIRTHDAY = 5;

	/**
	 * Used to load strings, and in bindLabel it is cast to View.OnClickListener for the label, so
	 * a Context that does not implement that interface fails there; it is not written to the
	 * parcel.
	 */
	public Context activity;

	/**
	 * Reads the fields in exactly the order writeToParcel writes them, with booleans stored as 1
	 * or 0 and the inherited fields last; changing the order on one side without the other shifts
	 * every later value.
	 */
	public static final Parcelable.Creator<EditEntry> CREATOR = new Parcelable.Creator<EditEntry>() {
		public EditEntry createFromParcel(Parcel in) {
			// The private constructor leaves activity and view null, so a restored entry needs
			// both set before bindLabel or any view-based read.
			EditEntry res = new EditEntry();

			// Input & Hint
			res.hint = in.readString();
			res.hint2 = in.readString();
			res.hint3 = in.readString();
			res.hint4 = in.readString();
			res.data2 = in.readString();
			res.data3 = in.readString();
			res.data4 = in.readString();

			res.keyListener = in.readInt();

			// Entry
			res.type = in.readInt();
			res.protocol = in.readInt();
			res.isStructured = in.readInt() == 1;
			res.lines = in.readInt();
			res.maxChar = in.readInt();
			res.isPrimary = in.readInt() == 1;
			res.isDeleted = in.readInt() == 1;
			res.isEditable = in.readInt() == 1;
			res.isStaticLabel = in.readInt() == 1;
			res.syncDataWithView = in.readInt() == 1;
			res.time = in.readLong();

			res.readFromParcel(in);

			return res;
		}

		@Override
		public EditEntry[] newArray(int size) {
			return new EditEntry[size];
		}
	};

	// Input
	public int keyListener;

	// Entry EntryField
	public String hint;
	/**
	 * Extra text slots: data2 is the city of a structured address, the title of an organization
	 * and the custom protocol of an IM entry; data3 and data4 are the postcode and country, and
	 * hint2 to hint4 are their placeholder texts.
	 */
	public String hint2;
	public String hint3;
	public String hint4;
	public String data2;
	public String data3;
	public String data4;

	/**
	 * Zero means a custom type whose text lives in label; nickname and website entries use -1.
	 */
	public int type;
	public int protocol; // IM protocol
	public boolean isStructured = false;
	public boolean isEditable = true;
	public boolean isPrimary;
	public boolean isStaticLabel = false;
	public boolean isDeleted = false;
	/**
	 * When false, getData and toValues ignore the view's text and use the stored fields; birthday
	 * and ringtone entries set it false.
	 */
	public boolean syncDataWithView = true;

	public int lines = 1;
	public int maxChar = 256;

	/**
	 * Birthday in milliseconds, or 0 when no date was parsed.
	 */
	public long time;

	// View
	/** A view displaying this data. */
	public View view;

	private EditEntry() {
	}

	public EditEntry(Context activity) {
		this.activity = activity;
	}

	public EditEntry(Context activity, String label, int type, String data, long id) {
		this.activity = activity;
		this.isPrimary = false;
		this.label = label;
		this.type = type;
		this.data = data;
		this.id = id;
	}

	public EditEntry(Context activity, String label, int type, int protocol, String data2String, String data, long id) {
		this(activity, label, type, data, id);
		this.protocol = protocol;
		this.data2 = data2String;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Pulls the current text from the view first, so edits in progress are kept in the parcel.
		this.data = this.getData();

		// Input & Hint
		dest.writeString(hint);
		dest.writeString(hint2);
		dest.writeString(hint3);
		dest.writeString(hint4);
		dest.writeString(data2);
		dest.writeString(data3);
		dest.writeString(data4);

		dest.writeInt(keyListener);

		// Entry
		dest.writeInt(type);
		dest.writeInt(protocol);
		dest.writeInt(isStructured ? 1 : 0);
		dest.writeInt(lines);
		dest.writeInt(maxChar);
		dest.writeInt(isPrimary ? 1 : 0);
		dest.writeInt(isDeleted ? 1 : 0);
		dest.writeInt(isEditable ? 1 : 0);
		dest.writeInt(isStaticLabel ? 1 : 0);
		dest.writeInt(syncDataWithView ? 1 : 0);
		dest.writeLong(time);

		super.writeToParcel(dest);
	}

	/**
	 * Relabels the view only when one exists; otherwise the new type and label take effect the
	 * next time bindLabel runs.
	 */
	public void setLabel(Context pActivity, int pType, String pLabel) {
		type = pType;
		label = pLabel;
		if (view != null) {
			bindLabel(pActivity);
		}
	}

	/**
	 * Yields ContactAccess's label for any nonzero type, the custom label for type 0, or an empty
	 * string when type is 0 and the label is empty.
	 */
	public static final CharSequence getDisplayLabel(Context ctx, int kind, int type, String label, CharSequence[] labelArray) {
		CharSequence displayLabel = "";
		if (type != 0) {
			ContactAccess cac = ContactAccessFactory.create(ctx);
			displayLabel = cac.getDisplayLabel(kind, type, label);
		} else if (!TextUtils.isEmpty(label)) {
			// Custom type: show the user-entered label
			displayLabel = label;
		}
		return displayLabel;
	}

	public void bindLabel(Context pActivity) {
		final TextView label = (TextView) view.findViewById(R.id.label);
		// Static labels, such as notes and ringtone, show the fixed label text and get no click
		// listener.
		if (isStaticLabel) {
			label.setText(this.label);
		} else {
			switch (kind) {
			// Birthday entries (kind 1024) get neither label text nor a click listener here.
			case 1024:
				break;
			default:
				label.setText(getDisplayLabel(pActivity, kind, type, this.label, null));
				label.setOnClickListener((View.OnClickListener) activity);
			}
		}
	}

	/**
	 * With a view attached and syncing on, returns the text of the data TextView; otherwise, or
	 * when that text is null, it returns the stored data.
	 */
	public String getData() {
		if (view != null && syncDataWithView) {
			CharSequence charSeq = ((TextView) view.findViewById(R.id.data)).getText();
			if (charSeq != null) {
				return charSeq.toString();
			}
		}
		return data != null ? data : null;
	}

	/**
	 * Returns false when the entry is deleted or has nothing worth saving, so the caller can skip
	 * it. It returns true once values holds the columns for the kind, and unknown kinds return
	 * true without adding anything.
	 */
	public boolean toValues(ContentValues values, ContactAccess cac) {
		if (isDeleted) {
			return false;
		}

		// Bind from the view
		String label = null;
		if (view != null) {
			final View txt = view.findViewById(R.id.label);
			if (txt != null) {
				label = ((TextView) txt).getText().toString();
			}
		}

		// The data2 to data4 views are read only if the layout has them, so a non-structured
		// postal layout leaves those fields as they were.
		if (view != null && syncDataWithView) {
			data = ((TextView) view.findViewById(R.id.data)).getText().toString();
			View v = view.findViewById(R.id.data2);
			if (v != null) {
				data2 = ((TextView) v).getText().toString();
			}
			v = view.findViewById(R.id.data3);
			if (v != null) {
				data3 = ((TextView) v).getText().toString();
			}
			v = view.findViewById(R.id.data4);
			if (v != null) {
				data4 = ((TextView) v).getText().toString();
			}
		}

		switch (kind) {
		case 2: { // postal
			// The address is saved if any part has text: the street needs a non-whitespace
			// character, while the other parts only need to be non-empty. Empty parts are written
			// as null columns.
			if (!TextUtils.isGraphic(data) && TextUtils.isEmpty(data2) && TextUtils.isEmpty(data3)
					&& TextUtils.isEmpty(data4)) {
				return false;
			}

			// A custom label is stored only for type 0; typed entries store null.
			values.put("POSTAL_LABEL", type == 0 ? label : null);
			values.put("KING", 2);
			values.put("CONTACT_ACCESS_TYPE", type);
			if (!TextUtils.isGraphic(data)) {
				values.putNull("POSTAL_STREET");
			} else {
				values.put("POSTAL_STREET", data);
			}
			if (TextUtils.isEmpty(data2)) {
				values.putNull("POSTAL_CITY");
			} else {
				values.put("POSTAL_CITY", data2);
			}
			if (TextUtils.isEmpty(data3)) {
				values.putNull("POSTAL_POSTCODE");
			} else {
				values.put("POSTAL_POSTCODE", data3);
			}
			if (TextUtils.isEmpty(data4)) {
				values.putNull("POSTAL_COUNTRY");
			} else {
				values.put("POSTAL_COUNTRY", data4);
			}
		}
			return true;

		case 16: // phone
			if (!TextUtils.isGraphic(data)) {
				return false;
			}

			values.put("PHONE_LABEL", type == 0 ? label : null);
			values.put("KING", 16);
			values.put("CONTACT_ACCESS_TYPE", type);
			values.put("PHONE_NUMBER", data);
			return true;

		case 1: // email
			if (!TextUtils.isGraphic(data)) {
				return false;
			}

			values.put("EMAIL_LABEL", type == 0 ? label : null);
			values.put("KING", 1);
			values.put("CONTACT_ACCESS_TYPE", type);
			values.put("EMAIL_DATA", data);
			return true;

		case 8: // organization
			// Kept if either the company or the title has visible text; the empty one is written
			// as a null column.
			if (!TextUtils.isGraphic(data) && !TextUtils.isGraphic(data2)) {
				return false;
			}

			values.put("KING", 8);
			values.put("ORGANIZATION_LABEL", type == 0 ? label : null);
			values.put("CONTACT_ACCESS_TYPE", type);
			if (!TextUtils.isGraphic(data)) {
				values.putNull("ORGANIZATION_COMPANY");
			} else {
				values.put("ORGANIZATION_COMPANY", data);
			}
			if (!TextUtils.isGraphic(data2)) {
				values.putNull("ORGANIZATION_TITLE");
			} else {
				values.put("ORGANIZATION_TITLE", data2);
			}
			return true;

		case 32: // note
			if (!TextUtils.isGraphic(data)) {
				return false;
			}

			values.put("KING", 32);
			values.put("NOTE", data);
			return true;

		case 512: // website
			if (!TextUtils.isGraphic(data)) {
				return false;
			}

			values.put("KING", 512);
			values.put("URL", data);
			return true;

		// IM entries are always written, even with empty data, and they use the stored label
		// rather than the one shown in the view.
		case 4: // IM
			values.put("KING", 4);
			values.put("CONTACT_ACCESS_TYPE", type);
			values.put("IM_PROTOCOL", protocol);
			values.put("IM_CUSTOM_PROTOCOL", data2);
			values.put("IM_LABEL", this.label);
			values.put("IM_DATA", data);
			return true;

		case 64: // nickname
			if (!TextUtils.isGraphic(data)) {
				return false;
			}

			values.put("KING", 64);
			values.put("NICKNAME", data);
			return true;

		case 1024: // birthday
			// Uses time, not data, because birthday entries do not sync data with the view. time
			// stays 0 when no date was parsed, in which case the stored text is kept as it is.
			if (time == 0) {
				if (!TextUtils.isGraphic(data)) {
					return false;
				}
				values.put("KING", 1024);
				values.put("BIRTHDAY", data);
				return true;
			}
			values.put("KING", 1024);
			// Formats back to the pattern used for parsing, e.g. a time parsed from 1980-03-15 is
			// written as 1980-03-15 again.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String b = sdf.format(new Date(time));
			values.put("BIRTHDAY", b);
			return true;

		default: {
			if (AppConfig.DEBUG)
				Log.w("PHONEBOOK", "EditEntryunknown kind " + kind);
			return true;
		}

		}
	}

	/**
	 * Starts with no label, data or title and an id of 0; the short phone, email, postal and
	 * birthday overloads follow the same pattern.
	 */
	public static final EditEntry newOrganizationEntry(Context activity, int ContactAccessType) {
		return newOrganizationEntry(activity, null, ContactAccessType, null, null, 0);
	}

	public static final EditEntry newOrganizationEntry(Context activity, String label, int ContactAccessType,
			String data, String data2, long id) {
		EditEntry entry = new EditEntry(activity, label, ContactAccessType,
				data, id);
		entry.maxChar = 60;
		entry.hint = activity.getString(R.string.ghostData_company);
		entry.hint2 = activity.getString(R.string.ghostData_title);
		entry.data2 = data2;
		entry.kind = 8;
		entry.keyListener = INPUT_TEXT_WORDS;
		return entry;
	}

	public static final EditEntry newNotesEntry(Context activity, String data) {
		EditEntry entry = new EditEntry(activity);
		entry.label = activity.getString(R.string.label_notes);
		entry.hint = activity.getString(R.string.ghostData_notes);
		entry.data = data;
		entry.maxLines = 10;
		entry.maxChar = 256;
		entry.lines = 2;
		entry.id = 0;
		entry.kind = 32;
		entry.keyListener = INPUT_TEXT_SENTENCES;
		entry.isStaticLabel = true;
		return entry;
	}

	public static final EditEntry newBirthdaysEntry(Context activity) {
		return newBirthdaysEntry(activity, null, 0);
	}

	/**
	 * Parses yyyy-MM-dd text. On success, data becomes a localized date with an abbreviated month
	 * for display, and time holds the milliseconds of that day's midnight in the default zone,
	 * e.g. for 1980-03-15. On a parse failure, data is kept as given and time stays 0.
	 */
	public static final EditEntry newBirthdaysEntry(Context activity, String data, long id) {
		Date d = null;
		if (data != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			try {
				d = sdf.parse(data);
				data = DateUtils.formatDateTime(activity, d.getTime(), DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_MONTH);
			} catch (ParseException pe) {
				Log.w("PHONEBOOK", "EditEntryCouldn't parse birtdhay: '" + data + "'", pe);
			}
		}

		EditEntry entry = new EditEntry(activity, activity.getString(R.string.label_birthdays),
				0, data, id);
		entry.hint = activity.getString(R.string.ghostData_birthdays);
		entry.maxLines = 1;
		entry.lines = 1;
		entry.maxChar = 20;
		entry.kind = 1024;
		entry.keyListener = INPUT_BIRTHDAY;
		entry.isStaticLabel = false;
		// The view shows the formatted text, so it is not read back; toValues relies on time
		// instead.
		entry.syncDataWithView = false;
		if (d != null) {
			entry.time = d.getTime();
		}
		return entry;
	}

	public static final EditEntry newRingtoneEntry(Context activity, String data) {
		EditEntry entry = new EditEntry(activity);
		entry.label = activity.getString(R.string.label_ringtone);
		entry.data = data;
		entry.kind = 4096;
		entry.isStaticLabel = true;
		entry.syncDataWithView = false;
		entry.lines = -1;
		return entry;
	}

	public static final EditEntry newPhoneEntry(Context activity, int ContactAccessType) {
		return newPhoneEntry(activity, null, ContactAccessType, null, 0);
	}

	public static final EditEntry newPhoneEntry(Context activity, String label, int ContactAccessType,
			String data, long id) {
		EditEntry entry = new EditEntry(activity, label, ContactAccessType,
				data, id);
		entry.maxChar = 30;
		entry.hint = activity.getString(R.string.ghostData_phone);
		entry.kind = 16;
		entry.keyListener = INPUT_DIALER;
		return entry;
	}

	public static final EditEntry newEmailEntry(Context activity, int ContactAccessType) {
		return newEmailEntry(activity, null, ContactAccessType, null, 0);
	}

	public static final EditEntry newEmailEntry(Context activity, String label, int ContactAccessType,
			String data, long id) {
		EditEntry entry = new EditEntry(activity, label, ContactAccessType,
				data, id);
		entry.maxChar = 256;
		entry.hint = activity.getString(R.string.ghostData_email);
		entry.kind = 1;
		entry.keyListener = INPUT_TEXT;
		return entry;
	}

	public static final EditEntry newStructuredPostalEntry(Context activity, boolean supportsStructured,
			int ContactAccessType) {
		return newStructuredPostalEntry(activity, supportsStructured, null, ContactAccessType, null, null, null, null,
				0);
	}

	/**
	 * @param supportsStructured
	 *            Whether to display each field of the address seprately
	 *            (Structured), or instead only display a multiline field
	 *            (Non-Structured)
	 */
	public static final EditEntry newStructuredPostalEntry(Context activity, boolean supportsStructured, String label,
			int ContactAccessType, String data, String data2, String data3, String data4, long id) {
		// Structured entries get four single-line fields with a 60-character limit; non-structured
		// ones get one two-line field of 256 characters that holds the whole address in data.
		EditEntry entry = new EditEntry(activity, label, ContactAccessType,
				data, id);
		entry.kind = 2;
		entry.keyListener = INPUT_TEXT_WORDS;
		entry.maxLines = 4;
		entry.isStructured = supportsStructured;
		if (supportsStructured) {
			entry.maxChar = 60;
			entry.data2 = data2;
			entry.data3 = data3;
			entry.data4 = data4;

			entry.hint = activity.getString(R.string.ghostData_postal_street);
			entry.hint2 = activity.getString(R.string.ghostData_postal_city);
			entry.hint3 = activity.getString(R.string.ghostData_postal_postcode);
			entry.hint4 = activity.getString(R.string.ghostData_postal_country);

			entry.lines = 1;

		} else {
			entry.maxChar = 256;
			entry.hint = activity.getString(R.string.ghostData_postal);
			entry.lines = 2;
		}
		return entry;
	}

	public static final EditEntry newImEntry(Context activity, String label, int ContactAccessType, int protocol,
			String customProtocol, String data, long id) {
		EditEntry entry = new EditEntry(activity, label, ContactAccessType, protocol, customProtocol,
				data, id);
		entry.maxChar = 256;
		entry.hint = activity.getString(R.string.ghostData_im);
		entry.kind = 4;
		entry.keyListener = INPUT_TEXT;
		return entry;
	}

	public static final EditEntry newNicknameEntry(Context activity, String data, long id) {
		// Type -1 is nonzero, so getDisplayLabel asks ContactAccess for the label rather than
		// using the null custom label.
		EditEntry entry = new EditEntry(activity, null, -1, data, id);
		entry.maxChar = 256;
		entry.hint = activity.getString(R.string.ghostData_nickanme);
		entry.kind = 64;
		entry.keyListener = INPUT_TEXT;
		return entry;
	}

	public static final EditEntry newWebSiteEntry(Context activity, String data, long id) {
		EditEntry entry = new EditEntry(activity, null, -1, data, id);
		entry.maxChar = 256;
		entry.hint = activity.getString(R.string.ghostData_website);
		entry.kind = 512;
		entry.keyListener = INPUT_TEXT;
		return entry;
	}
}
