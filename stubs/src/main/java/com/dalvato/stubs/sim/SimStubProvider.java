package com.dalvato.stubs.sim;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the SIM phonebook of the device (authority icc, path adn): the abbreviated dialing
 * numbers held on the SIM card. Entries are added as the telephony provider takes them (values
 * "tag", "number", "emails") and read with the columns name, number, emails, _id.
 */
public class SimStubProvider extends ContentProvider
{
	public static final String AUTHORITY = "icc";

	/** one entry of the SIM: name, number, comma-separated emails */
	private final List<String[]> mEntries = new ArrayList<String[]>();

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public synchronized Cursor query(Uri a_Uri, String[] a_Projection, String a_Selection, String[] a_SelectionArgs, String a_SortOrder)
	{
		checkAdn(a_Uri);
		final String[] all = { "name", "number", "emails", "_id" };
		final String[] columns = a_Projection != null ? a_Projection : all;
		final MatrixCursor cursor = new MatrixCursor(columns);
		for (int id = 0; id < mEntries.size(); id++)
		{
			final Object[] row = new Object[columns.length];
			for (int i = 0; i < columns.length; i++)
			{
				for (int c = 0; c < all.length; c++)
				{
					if (all[c].equals(columns[i]))
					{
						row[i] = c < 3 ? mEntries.get(id)[c] : Integer.valueOf(id + 1);
					}
				}
			}
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override
	public synchronized Uri insert(Uri a_Uri, ContentValues a_Values)
	{
		checkAdn(a_Uri);
		mEntries.add(new String[] { a_Values.getAsString("tag"), a_Values.getAsString("number"), a_Values.getAsString("emails") });
		return ContentUris.withAppendedId(a_Uri, mEntries.size());
	}

	@Override
	public int update(Uri a_Uri, ContentValues a_Values, String a_Selection, String[] a_SelectionArgs)
	{
		throw new UnsupportedOperationException("SIM entries are only added and read here");
	}

	@Override
	public int delete(Uri a_Uri, String a_Selection, String[] a_SelectionArgs)
	{
		throw new UnsupportedOperationException("SIM entries are only added and read here");
	}

	@Override
	public String getType(Uri a_Uri)
	{
		return "vnd.android.cursor.dir/sim-contact";
	}

	private static void checkAdn(Uri a_Uri)
	{
		if (!"adn".equals(a_Uri.getPathSegments().isEmpty() ? null : a_Uri.getPathSegments().get(0)))
		{
			throw new IllegalArgumentException("Unknown URI " + a_Uri);
		}
	}
}
