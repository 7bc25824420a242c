/*
 * Enumerates the raw contacts of a contact list as sync ids, choosing the query from the list's
 * group id and walking one cursor row per element. The constructor runs the query and moves to the
 * first row. Each nextElement reads the current row, either as a bare id with an optional hash
 * code or as a fully loaded contact, then advances. When the cursor runs out it is closed and the
 * context dropped, so hasMoreElements and getCount then report the exhausted state.
 */
package com.dalvato.sync.client.pim20;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;

import java.util.Enumeration;

public class ContactIdEnumeration implements Enumeration<TSyncId>
{
	protected Context _context;
	protected BContactList _pimList;
	protected Cursor _managedCursor;
	/**
	 * Zero yields id-only sync ids; any other value attaches the loaded contact to each sync id.
	 */
	protected int mFillMode;
	protected boolean _makeHashCode;
	protected IFields mFields;
	protected boolean _hasNext;

	protected ContactIdEnumeration() { }

	/** Constructor.
	 * @param a_Context Context to query
	 * @param a_PimList Contact list
	 * @param a_FillMode 0 to return ids (and optionally hash codes), otherwise the loaded contacts
	 * @param a_MakeHashCode If fill mode is 0, calculate hash code ?
	 * @param a_Fields Minimum fields to load
	 */
	public ContactIdEnumeration(Context a_Context, BContactList a_PimList, int a_FillMode,
			boolean a_MakeHashCode, IFields a_Fields)
	{
		String groupName = a_PimList.getGroupId();

		_context = a_Context;
		_pimList = a_PimList;
		mFillMode = a_FillMode;
		_makeHashCode = a_MakeHashCode;

		mFields = a_Fields;

		// A null or empty group name, or "allContacts", takes every non-deleted raw contact. Any
		// group name not listed here leaves the cursor null, which the check below turns into an
		// empty enumeration.
		if ((groupName == null)
				|| (groupName.length() == 0)
				|| groupName.equals("allContacts")) {
			// allContacts (using RawContact database)
			_managedCursor = _context.getContentResolver().query(
					BContactList.addCallerIsSyncAdapter(RawContacts.CONTENT_URI),
					new String[] {"_id", "starred"},
					RawContacts.DELETED + " <>1", null, null);
		} else if (groupName.equals("allContactsWithPhones")) {
			// allContactsWithPhones (using RawContact database)
			_managedCursor = _context.getContentResolver().query(
					BContactList.addCallerIsSyncAdapter(RawContacts.CONTENT_URI),
					new String[] {"_id", "starred"},
					RawContacts._ID + " IN (" + rawContactIdsWithPhones() + ") AND " +
					RawContacts.DELETED + " <>1", null, null);
		} else if (groupName.equals("allContactsStarred")) {
			// allContactsStarred (using RawContact database)
			_managedCursor = _context.getContentResolver().query(
					BContactList.addCallerIsSyncAdapter(RawContacts.CONTENT_URI),
					new String[] {"_id", "starred"},
					RawContacts.STARRED + "=1" + " AND " +
					RawContacts.DELETED + " <>1", null, null);
		}

		// Moving to the first row here lets nextElement read the current row before advancing, and
		// an empty result closes the cursor at once.
		if (_managedCursor != null && _managedCursor.moveToFirst())
		{
			_hasNext = true;
		}
		else
		{
			_hasNext = false;
			if (_managedCursor != null)
				_managedCursor.close();
			_managedCursor = null;
			_context = null;
		}
	}

	/**
	 * Collects the raw contact id of every phone data row as a comma list for the SQL IN clause,
	 * e.g. rows 12, 15, 15 give "12,15,15". A contact with two phones appears twice, which IN
	 * tolerates. The constructor sets _context before calling this.
	 */
	private String rawContactIdsWithPhones()
	{
		StringBuilder ids = new StringBuilder();
		Cursor cursor = _context.getContentResolver().query(Data.CONTENT_URI,
				new String[] {Data.RAW_CONTACT_ID},
				Data.MIMETYPE + "=?", new String[] {Phone.CONTENT_ITEM_TYPE}, null);

		if (cursor != null)
		{
			try
			{
				while (cursor.moveToNext())
				{
					if (ids.length() > 0)
						ids.append(',');
					ids.append(cursor.getLong(0));
				}
			}
			finally
			{
				cursor.close();
			}
		}

		return ids.toString();
	}

	public int getCount()
	{
		// -1 means there is no open cursor: either nothing matched or the enumeration is
		// exhausted.
		int count = -1;

		if (_managedCursor != null)
		{
			count = _managedCursor.getCount();
		}

		return count;
	}

	/**@inheritDoc */
	@Override
	public boolean hasMoreElements()
	{
		return _hasNext;
	}

	/**@inheritDoc */
	@Override
	public TSyncId nextElement()
	{
		TSyncId syncId = null;
		BContact contact;
		if (_hasNext && _managedCursor != null)
		{
			if (mFillMode == 0)
			{
				long id = 0, hashCode =0;

				if (_makeHashCode)
				{
					contact = BContact.createAndLoad(_context, _pimList, _managedCursor, mFields);
					id = contact._id;
					hashCode = contact.hashCode();
				}
				else
				{
					// Column 0 is the _id of the projection used by every query in the
					// constructor.
					id = _managedCursor.getLong(0);
				}

				syncId = new TSyncId(Long.toString(id), 0L, hashCode);
			}
			else
			{
				contact = BContact.createAndLoad(_context, _pimList, _managedCursor, mFields);

				syncId = new TSyncId(Long.toString(contact._id), contact);
			}

			// Advancing only after reading the row means the next call sees the following row.
			_hasNext = _managedCursor.moveToNext();

			if (!_hasNext)
			{
				_managedCursor.close();
				_managedCursor = null;
				_context = null;
			}
		}

		return syncId;
	}

}
