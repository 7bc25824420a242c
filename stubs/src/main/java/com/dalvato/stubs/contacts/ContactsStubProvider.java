package com.dalvato.stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Android contacts provider (authority com.android.contacts), which Robolectric
 * does not ship. It keeps contacts, raw contacts, data rows, groups, settings and aggregation
 * exceptions in an in-memory SQLite database, with the URIs and columns the app uses:
 * contacts (/#, /lookup/*, /filter/*, /group/*, /#/photo, /as_vcard/* read as a file), raw_contacts, data, groups, settings,
 * phone_lookup/*, aggregation_exceptions, batches with back-references (ContentProvider's own
 * applyBatch), caller_is_syncadapter (real delete instead of the deleted flag) and the limit
 * parameter. Aggregation: a raw contact joins the contact of the same name, and aggregation
 * exceptions keep two raw contacts together or apart. The contact's display name, photo id and phone flag are computed from its
 * data rows after every write.
 */
public class ContactsStubProvider extends ContentProvider
{
	public static final String AUTHORITY = ContactsContract.AUTHORITY;

	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int CONTACTS_LOOKUP = 3;
	private static final int CONTACTS_LOOKUP_ID = 4;
	private static final int CONTACTS_FILTER = 5;
	private static final int CONTACTS_FILTER_ALL = 6;
	private static final int CONTACTS_GROUP = 7;
	private static final int CONTACTS_ID_PHOTO = 8;
	private static final int CONTACTS_AS_VCARD = 9;
	private static final int RAW_CONTACTS = 10;
	private static final int RAW_CONTACTS_ID = 11;
	private static final int DATA = 20;
	private static final int DATA_ID = 21;
	private static final int PHONES = 22;
	private static final int EMAILS = 23;
	private static final int GROUPS = 30;
	private static final int GROUPS_ID = 31;
	private static final int SETTINGS = 40;
	private static final int PHONE_LOOKUP = 50;
	private static final int AGGREGATION_EXCEPTIONS = 60;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		MATCHER.addURI(AUTHORITY, "contacts", CONTACTS);
		MATCHER.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
		MATCHER.addURI(AUTHORITY, "contacts/#/photo", CONTACTS_ID_PHOTO);
		MATCHER.addURI(AUTHORITY, "contacts/lookup/*", CONTACTS_LOOKUP);
		MATCHER.addURI(AUTHORITY, "contacts/as_vcard/*", CONTACTS_AS_VCARD);
		MATCHER.addURI(AUTHORITY, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
		MATCHER.addURI(AUTHORITY, "contacts/filter", CONTACTS_FILTER_ALL);
		MATCHER.addURI(AUTHORITY, "contacts/filter/*", CONTACTS_FILTER);
		MATCHER.addURI(AUTHORITY, "contacts/group/*", CONTACTS_GROUP);
		MATCHER.addURI(AUTHORITY, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
		MATCHER.addURI(AUTHORITY, "data", DATA);
		MATCHER.addURI(AUTHORITY, "data/#", DATA_ID);
		MATCHER.addURI(AUTHORITY, "data/phones", PHONES);
		MATCHER.addURI(AUTHORITY, "data/emails", EMAILS);
		MATCHER.addURI(AUTHORITY, "groups", GROUPS);
		MATCHER.addURI(AUTHORITY, "groups/#", GROUPS_ID);
		MATCHER.addURI(AUTHORITY, "settings", SETTINGS);
		MATCHER.addURI(AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
		MATCHER.addURI(AUTHORITY, "aggregation_exceptions", AGGREGATION_EXCEPTIONS);
	}

	private static final String CONTACT_COLUMNS = "_id, display_name, display_name AS display_name_alt, display_name AS sort_key, lookup, starred, "
			+ "times_contacted, last_time_contacted, custom_ringtone, send_to_voicemail, photo_id, has_phone_number, 1 AS in_visible_group, "
			+ "NULL AS photo_uri, NULL AS photo_thumb_uri, NULL AS contact_presence, NULL AS contact_status";

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate()
	{
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1)
		{
			@Override
			public void onCreate(SQLiteDatabase a_Db)
			{
				a_Db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, lookup TEXT, starred INTEGER DEFAULT 0, "
						+ "times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0, "
						+ "photo_id INTEGER, has_phone_number INTEGER DEFAULT 0)");
				a_Db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, account_name TEXT, account_type TEXT, "
						+ "sourceid TEXT, version INTEGER DEFAULT 1, dirty INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0, "
						+ "times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER, custom_ringtone TEXT, send_to_voicemail INTEGER DEFAULT 0, "
						+ "aggregation_mode INTEGER DEFAULT 0, sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
				final StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, "
						+ "mimetype TEXT NOT NULL, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0");
				for (int i = 1; i <= 14; i++)
				{
					data.append(", data").append(i).append(" TEXT");
				}
				data.append(", data15 BLOB, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
				a_Db.execSQL(data.toString());
				a_Db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, account_name TEXT, account_type TEXT, "
						+ "sourceid TEXT, system_id TEXT, notes TEXT, group_visible INTEGER DEFAULT 1, deleted INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1, "
						+ "dirty INTEGER DEFAULT 0, version INTEGER DEFAULT 1)");
				a_Db.execSQL("CREATE TABLE settings (account_name TEXT, account_type TEXT, ungrouped_visible INTEGER DEFAULT 0, should_sync INTEGER DEFAULT 1)");
				a_Db.execSQL("CREATE TABLE aggregation_exceptions (_id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, raw_contact_id1 INTEGER, raw_contact_id2 INTEGER)");
				final StringBuilder view = new StringBuilder("CREATE VIEW view_data AS SELECT data._id AS _id, data.raw_contact_id AS raw_contact_id, "
						+ "raw_contacts.contact_id AS contact_id, mimetype, is_primary, is_super_primary, data_version");
				for (int i = 1; i <= 15; i++)
				{
					view.append(", data").append(i);
				}
				view.append(", data_sync1, data_sync2, data_sync3, data_sync4, raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type, "
						+ "raw_contacts.sourceid AS sourceid, contacts.display_name AS display_name, contacts.lookup AS lookup, contacts.starred AS starred, "
						+ "contacts.photo_id AS photo_id, contacts.has_phone_number AS has_phone_number, contacts.times_contacted AS times_contacted, "
						+ "contacts.last_time_contacted AS last_time_contacted, contacts.custom_ringtone AS custom_ringtone, "
						+ "contacts.send_to_voicemail AS send_to_voicemail, 1 AS in_visible_group, NULL AS mode, NULL AS status "
						+ "FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id JOIN contacts ON raw_contacts.contact_id = contacts._id "
						+ "WHERE raw_contacts.deleted = 0");
				a_Db.execSQL(view.toString());
			}

			@Override
			public void onUpgrade(SQLiteDatabase a_Db, int a_Old, int a_New)
			{
			}
		};
		return true;
	}

	@Override
	public String getType(Uri a_Uri)
	{
		switch (MATCHER.match(a_Uri))
		{
			case CONTACTS_ID:
			case CONTACTS_LOOKUP:
			case CONTACTS_LOOKUP_ID:
				return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
			case RAW_CONTACTS_ID:
				return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
			case RAW_CONTACTS:
				return ContactsContract.RawContacts.CONTENT_TYPE;
			case DATA_ID:
				return ContactsContract.Data.CONTENT_TYPE.replace(".dir/", ".item/");
			case DATA:
				return ContactsContract.Data.CONTENT_TYPE;
			case GROUPS:
				return ContactsContract.Groups.CONTENT_TYPE;
			case CONTACTS_AS_VCARD:
				return ContactsContract.Contacts.CONTENT_VCARD_TYPE;
			default:
				return ContactsContract.Contacts.CONTENT_TYPE;
		}
	}

	@Override
	public Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_SortOrder)
	{
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		String table;
		String selection = a_Selection;
		String[] args = a_SelectionArgs;
		switch (MATCHER.match(a_Uri))
		{
			case CONTACTS:
			case CONTACTS_FILTER_ALL:
				table = "(SELECT " + CONTACT_COLUMNS + " FROM contacts)";
				break;
			case CONTACTS_ID:
				table = "(SELECT " + CONTACT_COLUMNS + " FROM contacts)";
				selection = and("_id=?", selection);
				args = prepend(a_Uri.getLastPathSegment(), args);
				break;
			case CONTACTS_LOOKUP:
				table = "(SELECT " + CONTACT_COLUMNS + " FROM contacts)";
				selection = and("lookup=?", selection);
				args = prepend(a_Uri.getPathSegments().get(2), args);
				break;
			case CONTACTS_LOOKUP_ID:
				table = "(SELECT " + CONTACT_COLUMNS + " FROM contacts)";
				selection = and("(lookup=? OR _id=?)", selection);
				args = prepend(a_Uri.getPathSegments().get(2), prepend(a_Uri.getLastPathSegment(), args));
				// the key wins over the id, as the real lookup does
				a_SortOrder = "lookup=" + android.database.DatabaseUtils.sqlEscapeString(a_Uri.getPathSegments().get(2)) + " DESC";
				break;
			case CONTACTS_FILTER:
				table = "(SELECT " + CONTACT_COLUMNS + " FROM contacts)";
				selection = and("(display_name LIKE ? OR display_name LIKE ?)", selection);
				args = prepend(a_Uri.getLastPathSegment() + "%", prepend("% " + a_Uri.getLastPathSegment() + "%", args));
				break;
			case CONTACTS_GROUP:
				table = "(SELECT " + CONTACT_COLUMNS + " FROM contacts WHERE _id IN (SELECT contact_id FROM view_data WHERE mimetype='"
						+ ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE + "' AND data1 IN (SELECT _id FROM groups WHERE title=?)))";
				args = prepend(a_Uri.getLastPathSegment(), args);
				break;
			case CONTACTS_ID_PHOTO:
				table = "view_data";
				selection = and("_id=(SELECT photo_id FROM contacts WHERE _id=?)", selection);
				args = prepend(a_Uri.getPathSegments().get(1), args);
				break;
			case RAW_CONTACTS:
				table = "raw_contacts";
				break;
			case RAW_CONTACTS_ID:
				table = "raw_contacts";
				selection = and("_id=?", selection);
				args = prepend(a_Uri.getLastPathSegment(), args);
				break;
			case DATA:
				table = "view_data";
				break;
			case DATA_ID:
				table = "view_data";
				selection = and("_id=?", selection);
				args = prepend(a_Uri.getLastPathSegment(), args);
				break;
			case PHONES:
				table = "view_data";
				selection = and("mimetype='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", selection);
				break;
			case EMAILS:
				table = "view_data";
				selection = and("mimetype='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'", selection);
				break;
			case GROUPS:
				table = "groups";
				break;
			case GROUPS_ID:
				table = "groups";
				selection = and("_id=?", selection);
				args = prepend(a_Uri.getLastPathSegment(), args);
				break;
			case SETTINGS:
				table = "settings";
				break;
			case AGGREGATION_EXCEPTIONS:
				table = "aggregation_exceptions";
				break;
			case PHONE_LOOKUP:
				return phoneLookup(db, a_Uri.getLastPathSegment(), a_Projection);
			default:
				throw new IllegalArgumentException("Unknown URI " + a_Uri);
		}
		final String limit = a_Uri.getQueryParameter(ContactsContract.LIMIT_PARAM_KEY);
		final Cursor cursor = db.query(table, a_Projection, selection, args, null, null, localized(a_SortOrder), limit);
		cursor.setNotificationUri(getContext().getContentResolver(), a_Uri);
		return cursor;
	}

	/** the contacts (PhoneLookup columns) having a phone number equal to a_Number */
	private Cursor phoneLookup(SQLiteDatabase a_Db, String a_Number, String[] a_Projection)
	{
		final String[] columns = a_Projection != null ? a_Projection : new String[] { "_id", "display_name", "lookup", "number", "type", "label", "photo_id", "starred" };
		final MatrixCursor result = new MatrixCursor(columns);
		final Cursor phones = a_Db.rawQuery("SELECT contact_id, display_name, lookup, data1, data2, data3, photo_id, starred, custom_ringtone, "
				+ "send_to_voicemail, times_contacted, last_time_contacted, has_phone_number FROM view_data WHERE mimetype=?",
				new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE });
		try
		{
			while (phones.moveToNext())
			{
				if (PhoneNumberUtils.compare(a_Number, phones.getString(3)))
				{
					final Object[] row = new Object[columns.length];
					for (int i = 0; i < columns.length; i++)
					{
						row[i] = phoneLookupValue(phones, columns[i]);
					}
					result.addRow(row);
				}
			}
		}
		finally
		{
			phones.close();
		}
		return result;
	}

	private static Object phoneLookupValue(Cursor a_Phone, String a_Column)
	{
		final String[] names = { "_id", "display_name", "lookup", "number", "type", "label", "photo_id", "starred", "custom_ringtone", "send_to_voicemail",
				"times_contacted", "last_time_contacted", "has_phone_number" };
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].equals(a_Column))
			{
				return a_Phone.getString(i);
			}
		}
		return null;
	}

	/** contacts/as_vcard/<lookup>: the contact's vCard, read through openAssetFile (its default calls this) */
	@Override
	public ParcelFileDescriptor openFile(Uri a_Uri, String a_Mode) throws FileNotFoundException
	{
		final String vcard = MATCHER.match(a_Uri) == CONTACTS_AS_VCARD ? vcard(mHelper.getWritableDatabase(), a_Uri.getLastPathSegment()) : null;
		if (vcard == null)
		{
			throw new FileNotFoundException(a_Uri.toString());
		}
		try
		{
			final File file = File.createTempFile("contact", ".vcf", getContext().getCacheDir());
			final FileOutputStream out = new FileOutputStream(file);
			out.write(vcard.getBytes("UTF-8"));
			out.close();
			final ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			file.delete();
			return descriptor;
		}
		catch (IOException e)
		{
			throw new FileNotFoundException(e.toString());
		}
	}

	/** the vCard 3.0 of the contact with this lookup key, from its name, phone and email rows; null for no such contact */
	private static String vcard(SQLiteDatabase a_Db, String a_LookupKey)
	{
		final Cursor contact = a_Db.rawQuery("SELECT display_name FROM contacts WHERE lookup=?", new String[] { a_LookupKey });
		final String displayName = contact.moveToFirst() ? contact.getString(0) : null;
		final boolean found = contact.getCount() > 0;
		contact.close();
		if (!found)
		{
			return null;
		}
		String name = ";;;;";
		final StringBuilder lines = new StringBuilder();
		final Cursor rows = a_Db.rawQuery("SELECT mimetype, data1, data2, data3, data4, data5, data6 FROM view_data WHERE lookup=? ORDER BY raw_contact_id, _id",
				new String[] { a_LookupKey });
		while (rows.moveToNext())
		{
			final String mimetype = rows.getString(0);
			final int type = rows.isNull(2) ? 0 : rows.getInt(2);
			if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) && name.equals(";;;;"))
			{
				// family;given;middle;prefix;suffix
				name = vcardText(rows.getString(3)) + ";" + vcardText(rows.getString(2)) + ";" + vcardText(rows.getString(5)) + ";"
						+ vcardText(rows.getString(4)) + ";" + vcardText(rows.getString(6));
			}
			else if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimetype) && !TextUtils.isEmpty(rows.getString(1)))
			{
				final String[] types = { "VOICE", "HOME", "CELL", "WORK", "WORK;TYPE=FAX", "HOME;TYPE=FAX", "PAGER" };
				lines.append("TEL;TYPE=").append(types[type < types.length ? type : 0]).append(':').append(vcardText(rows.getString(1))).append("\r\n");
			}
			else if (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimetype) && !TextUtils.isEmpty(rows.getString(1)))
			{
				final String[] types = { "INTERNET", "HOME", "WORK", "INTERNET", "CELL" };
				lines.append("EMAIL;TYPE=").append(types[type < types.length ? type : 0]).append(':').append(vcardText(rows.getString(1))).append("\r\n");
			}
		}
		rows.close();
		return "BEGIN:VCARD\r\nVERSION:3.0\r\nN:" + name + "\r\nFN:" + vcardText(displayName) + "\r\n" + lines + "END:VCARD\r\n";
	}

	/** a vCard 3.0 text value: backslash, comma, semicolon and line breaks escaped */
	private static String vcardText(String a_Value)
	{
		return a_Value == null ? "" : a_Value.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\r\n", "\\n").replace("\n", "\\n");
	}

	@Override
	public Uri insert(Uri a_Uri, ContentValues a_Values)
	{
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		final ContentValues values = a_Values == null ? new ContentValues() : new ContentValues(a_Values);
		Uri result;
		switch (MATCHER.match(a_Uri))
		{
			case RAW_CONTACTS:
			{
				final ContentValues contact = new ContentValues();
				contact.put("starred", values.getAsInteger("starred") != null ? values.getAsInteger("starred") : 0);
				final long contactId = db.insert("contacts", null, contact);
				values.put("contact_id", contactId);
				final long rawId = db.insert("raw_contacts", null, values);
				final ContentValues lookup = new ContentValues();
				lookup.put("lookup", "lk" + rawId);
				db.update("contacts", lookup, "_id=?", new String[] { String.valueOf(contactId) });
				result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, rawId);
				break;
			}
			case DATA:
			{
				fillNameDisplay(values);
				final long id = db.insert("data", null, values);
				joinSameName(db, values);
				result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
				break;
			}
			case GROUPS:
				result = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI, db.insert("groups", null, values));
				break;
			case SETTINGS:
				db.insert("settings", null, values);
				result = a_Uri;
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + a_Uri);
		}
		aggregate(db);
		notifyChange();
		return result;
	}

	@Override
	public int update(Uri a_Uri, ContentValues a_Values, String a_Selection, String[] a_SelectionArgs)
	{
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		final ContentValues values = new ContentValues(a_Values);
		int count;
		switch (MATCHER.match(a_Uri))
		{
			case CONTACTS:
				count = updateContacts(db, values, a_Selection, a_SelectionArgs);
				break;
			case CONTACTS_ID:
				count = updateContacts(db, values, and("_id=?", a_Selection), prepend(a_Uri.getLastPathSegment(), a_SelectionArgs));
				break;
			case RAW_CONTACTS:
				count = db.update("raw_contacts", values, a_Selection, a_SelectionArgs);
				break;
			case RAW_CONTACTS_ID:
				count = db.update("raw_contacts", values, and("_id=?", a_Selection), prepend(a_Uri.getLastPathSegment(), a_SelectionArgs));
				break;
			case DATA:
				count = updateData(db, values, a_Selection, a_SelectionArgs);
				break;
			case DATA_ID:
				count = updateData(db, values, and("_id=?", a_Selection), prepend(a_Uri.getLastPathSegment(), a_SelectionArgs));
				break;
			case GROUPS:
				count = db.update("groups", values, a_Selection, a_SelectionArgs);
				break;
			case GROUPS_ID:
				count = db.update("groups", values, and("_id=?", a_Selection), prepend(a_Uri.getLastPathSegment(), a_SelectionArgs));
				break;
			case SETTINGS:
				count = db.update("settings", values, a_Selection, a_SelectionArgs);
				break;
			case AGGREGATION_EXCEPTIONS:
				count = updateAggregationException(db, values);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + a_Uri);
		}
		aggregate(db);
		notifyChange();
		return count;
	}

	/** contact columns go to the contacts, and starred also to their raw contacts */
	private int updateContacts(SQLiteDatabase a_Db, ContentValues a_Values, String a_Selection, String[] a_Args)
	{
		final List<Long> ids = ids(a_Db, "contacts", a_Selection, a_Args);
		for (long id : ids)
		{
			a_Db.update("contacts", a_Values, "_id=?", new String[] { String.valueOf(id) });
			if (a_Values.containsKey("starred"))
			{
				final ContentValues starred = new ContentValues();
				starred.put("starred", a_Values.getAsInteger("starred"));
				a_Db.update("raw_contacts", starred, "contact_id=?", new String[] { String.valueOf(id) });
			}
		}
		return ids.size();
	}

	/** the selection may name the columns of the data view (contact_id, ...) */
	private int updateData(SQLiteDatabase a_Db, ContentValues a_Values, String a_Selection, String[] a_Args)
	{
		final List<Long> ids = ids(a_Db, "view_data", a_Selection, a_Args);
		for (long id : ids)
		{
			final ContentValues values = new ContentValues(a_Values);
			if (!values.containsKey("data1"))
			{
				// a name changed in parts gets its display name again
				final Cursor row = a_Db.query("data", null, "_id=?", new String[] { String.valueOf(id) }, null, null, null);
				if (row.moveToFirst())
				{
					final ContentValues name = new ContentValues();
					name.put("mimetype", row.getString(row.getColumnIndex("mimetype")));
					for (String column : new String[] { "data2", "data3", "data4", "data5", "data6" })
					{
						name.put(column, values.containsKey(column) ? values.getAsString(column) : row.getString(row.getColumnIndex(column)));
					}
					fillNameDisplay(name);
					if (name.containsKey("data1"))
					{
						values.put("data1", name.getAsString("data1"));
					}
				}
				row.close();
			}
			a_Db.update("data", values, "_id=?", new String[] { String.valueOf(id) });
		}
		return ids.size();
	}

	private int updateAggregationException(SQLiteDatabase a_Db, ContentValues a_Values)
	{
		final long raw1 = a_Values.getAsLong("raw_contact_id1");
		final long raw2 = a_Values.getAsLong("raw_contact_id2");
		a_Db.delete("aggregation_exceptions", "raw_contact_id1=? AND raw_contact_id2=?", new String[] { String.valueOf(raw1), String.valueOf(raw2) });
		a_Db.insert("aggregation_exceptions", null, a_Values);
		final ContentValues contact = new ContentValues();
		if (a_Values.getAsInteger("type") == ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER)
		{
			contact.put("contact_id", contactOf(a_Db, raw1));
		}
		else if (contactOf(a_Db, raw1) == contactOf(a_Db, raw2))
		{
			contact.put("contact_id", a_Db.insert("contacts", null, new ContentValues()));
			final ContentValues lookup = new ContentValues();
			lookup.put("lookup", "lk" + raw2);
			a_Db.update("contacts", lookup, "_id=?", new String[] { contact.getAsString("contact_id") });
		}
		if (contact.size() > 0)
		{
			a_Db.update("raw_contacts", contact, "_id=?", new String[] { String.valueOf(raw2) });
		}
		return 1;
	}

	@Override
	public int delete(Uri a_Uri, String a_Selection, String[] a_SelectionArgs)
	{
		final SQLiteDatabase db = mHelper.getWritableDatabase();
		final boolean syncAdapter = "true".equals(a_Uri.getQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER));
		int count;
		switch (MATCHER.match(a_Uri))
		{
			case CONTACTS:
				count = deleteRawContacts(db, "contact_id IN (SELECT _id FROM contacts" + (a_Selection != null ? " WHERE " + a_Selection : "") + ")",
						a_SelectionArgs, syncAdapter);
				break;
			case CONTACTS_ID:
			case CONTACTS_LOOKUP_ID:
				count = deleteRawContacts(db, "contact_id=?", new String[] { a_Uri.getLastPathSegment() }, syncAdapter) > 0 ? 1 : 0;
				break;
			case CONTACTS_LOOKUP:
				count = deleteRawContacts(db, "contact_id IN (SELECT _id FROM contacts WHERE lookup=?)", new String[] { a_Uri.getLastPathSegment() },
						syncAdapter) > 0 ? 1 : 0;
				break;
			case RAW_CONTACTS:
				count = deleteRawContacts(db, a_Selection, a_SelectionArgs, syncAdapter);
				break;
			case RAW_CONTACTS_ID:
				count = deleteRawContacts(db, and("_id=?", a_Selection), prepend(a_Uri.getLastPathSegment(), a_SelectionArgs), syncAdapter);
				break;
			case DATA:
				count = deleteIds(db, "data", ids(db, "view_data", a_Selection, a_SelectionArgs));
				break;
			case DATA_ID:
				count = deleteIds(db, "data", ids(db, "view_data", and("_id=?", a_Selection), prepend(a_Uri.getLastPathSegment(), a_SelectionArgs)));
				break;
			case GROUPS:
				count = db.delete("groups", a_Selection, a_SelectionArgs);
				break;
			case GROUPS_ID:
				count = db.delete("groups", and("_id=?", a_Selection), prepend(a_Uri.getLastPathSegment(), a_SelectionArgs));
				break;
			case SETTINGS:
				count = db.delete("settings", a_Selection, a_SelectionArgs);
				break;
			default:
				throw new IllegalArgumentException("Unknown URI " + a_Uri);
		}
		aggregate(db);
		notifyChange();
		return count;
	}

	/** a sync adapter removes the rows; anyone else only sets the deleted flag */
	private int deleteRawContacts(SQLiteDatabase a_Db, String a_Selection, String[] a_Args, boolean a_SyncAdapter)
	{
		final List<Long> ids = ids(a_Db, "raw_contacts", a_Selection, a_Args);
		for (long id : ids)
		{
			final String[] arg = new String[] { String.valueOf(id) };
			if (a_SyncAdapter)
			{
				a_Db.delete("data", "raw_contact_id=?", arg);
				a_Db.delete("raw_contacts", "_id=?", arg);
			}
			else
			{
				final ContentValues deleted = new ContentValues();
				deleted.put("deleted", 1);
				a_Db.update("raw_contacts", deleted, "_id=?", arg);
			}
		}
		return ids.size();
	}

	private static int deleteIds(SQLiteDatabase a_Db, String a_Table, List<Long> a_Ids)
	{
		for (long id : a_Ids)
		{
			a_Db.delete(a_Table, "_id=?", new String[] { String.valueOf(id) });
		}
		return a_Ids.size();
	}

	/**
	 * Aggregation: a raw contact alone in its contact that gets a name joins the contact of the same
	 * name (ignoring case), unless an exception keeps the two apart.
	 */
	private void joinSameName(SQLiteDatabase a_Db, ContentValues a_Name)
	{
		if (!ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(a_Name.getAsString("mimetype")) || TextUtils.isEmpty(a_Name.getAsString("data1")))
		{
			return;
		}
		final String raw = a_Name.getAsString("raw_contact_id");
		final String contact = String.valueOf(contactOf(a_Db, Long.parseLong(raw)));
		if (count(a_Db, "SELECT COUNT(*) FROM raw_contacts WHERE contact_id=? AND deleted=0", new String[] { contact }) != 1)
		{
			return;
		}
		final Cursor same = a_Db.rawQuery("SELECT DISTINCT contact_id FROM view_data WHERE mimetype=? AND data1=? COLLATE NOCASE AND contact_id<>? "
				+ "AND raw_contact_id NOT IN (SELECT raw_contact_id1 FROM aggregation_exceptions WHERE raw_contact_id2=? AND type=2) "
				+ "AND raw_contact_id NOT IN (SELECT raw_contact_id2 FROM aggregation_exceptions WHERE raw_contact_id1=? AND type=2) LIMIT 1",
				new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, a_Name.getAsString("data1"), contact, raw, raw });
		try
		{
			if (same.moveToFirst())
			{
				final ContentValues join = new ContentValues();
				join.put("contact_id", same.getLong(0));
				a_Db.update("raw_contacts", join, "_id=?", new String[] { raw });
			}
		}
		finally
		{
			same.close();
		}
	}

	/** Recomputes every contact from its raw contacts and drops the contacts left without one. */
	private void aggregate(SQLiteDatabase a_Db)
	{
		a_Db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts WHERE deleted=0)");
		final Cursor contacts = a_Db.rawQuery("SELECT _id FROM contacts", null);
		try
		{
			while (contacts.moveToNext())
			{
				final String[] id = new String[] { contacts.getString(0) };
				final ContentValues values = new ContentValues();
				values.put("display_name", displayName(a_Db, id[0]));
				values.put("has_phone_number", count(a_Db, "SELECT COUNT(*) FROM view_data WHERE contact_id=? AND mimetype='"
						+ ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'", id) > 0 ? 1 : 0);
				final Cursor photo = a_Db.rawQuery("SELECT _id FROM view_data WHERE contact_id=? AND mimetype='"
						+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "' AND data15 IS NOT NULL ORDER BY is_super_primary DESC, _id LIMIT 1", id);
				if (photo.moveToFirst())
				{
					values.put("photo_id", photo.getLong(0));
				}
				else
				{
					values.putNull("photo_id");
				}
				photo.close();
				values.put("starred", count(a_Db, "SELECT MAX(starred) FROM raw_contacts WHERE contact_id=? AND deleted=0", id));
				a_Db.update("contacts", values, "_id=?", id);
			}
		}
		finally
		{
			contacts.close();
		}
	}

	/** the name of the contact: structured name, else nickname, organization, email, phone */
	private static String displayName(SQLiteDatabase a_Db, String a_ContactId)
	{
		final String[] mimetypes = { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE };
		for (String mimetype : mimetypes)
		{
			final Cursor cursor = a_Db.rawQuery("SELECT data1 FROM view_data WHERE contact_id=? AND mimetype=? AND data1 IS NOT NULL AND data1<>'' "
					+ "ORDER BY raw_contact_id, _id LIMIT 1", new String[] { a_ContactId, mimetype });
			try
			{
				if (cursor.moveToFirst())
				{
					return cursor.getString(0);
				}
			}
			finally
			{
				cursor.close();
			}
		}
		return null;
	}

	/** a structured name without display name gets "prefix given middle family suffix" */
	private static void fillNameDisplay(ContentValues a_Values)
	{
		if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(a_Values.getAsString("mimetype"))
				&& TextUtils.isEmpty(a_Values.getAsString("data1")))
		{
			final StringBuilder name = new StringBuilder();
			for (String column : new String[] { "data4", "data2", "data5", "data3", "data6" })
			{
				final String part = a_Values.getAsString(column);
				if (!TextUtils.isEmpty(part))
				{
					name.append(name.length() > 0 ? " " : "").append(part);
				}
			}
			if (name.length() > 0)
			{
				a_Values.put("data1", name.toString());
			}
		}
	}

	private static long contactOf(SQLiteDatabase a_Db, long a_RawContactId)
	{
		return count(a_Db, "SELECT contact_id FROM raw_contacts WHERE _id=?", new String[] { String.valueOf(a_RawContactId) });
	}

	private static long count(SQLiteDatabase a_Db, String a_Sql, String[] a_Args)
	{
		final Cursor cursor = a_Db.rawQuery(a_Sql, a_Args);
		try
		{
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		}
		finally
		{
			cursor.close();
		}
	}

	private static List<Long> ids(SQLiteDatabase a_Db, String a_Table, String a_Selection, String[] a_Args)
	{
		final List<Long> ids = new ArrayList<Long>();
		final Cursor cursor = a_Db.query(a_Table, new String[] { "_id" }, a_Selection, a_Args, null, null, null);
		while (cursor.moveToNext())
		{
			ids.add(cursor.getLong(0));
		}
		cursor.close();
		return ids;
	}

	private void notifyChange()
	{
		final Context context = getContext();
		context.getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
		context.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		context.getContentResolver().notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
		context.getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
	}

	/** the Android collation LOCALIZED becomes NOCASE */
	private static String localized(String a_SortOrder)
	{
		return a_SortOrder == null ? null : a_SortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
	}

	private static String and(String a_Condition, String a_Selection)
	{
		return TextUtils.isEmpty(a_Selection) ? a_Condition : a_Condition + " AND (" + a_Selection + ")";
	}

	private static String[] prepend(String a_Arg, String[] a_Args)
	{
		final String[] args = new String[(a_Args == null ? 0 : a_Args.length) + 1];
		args[0] = a_Arg;
		if (a_Args != null)
		{
			System.arraycopy(a_Args, 0, args, 1, a_Args.length);
		}
		return args;
	}
}
