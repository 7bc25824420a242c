package com.dalvato.widget;

import android.database.Cursor;

/**
 * Finds, in a cursor sorted on a text column, the first row of each letter of an alphabet, and the
 * letter of a row (the A-Z index of the contact list).
 */
public class AlphabetIndexer
{
	private Cursor mCursor;
	private final int mColumn;
	private final String[] mAlphabet;

	public AlphabetIndexer(Cursor a_Cursor, int a_Column, String[] a_Alphabet)
	{
		mCursor = a_Cursor;
		mColumn = a_Column;
		mAlphabet = a_Alphabet;
	}

	public void setCursor(Cursor a_Cursor)
	{
		mCursor = a_Cursor;
	}

	/**
	 * @return the position of the first row whose text starts with the letter a_Section or a later
	 *         one (the row count when none does)
	 */
	public int indexOf(int a_Section)
	{
		if (mCursor == null || mCursor.isClosed() || mAlphabet == null || mAlphabet.length == 0)
		{
			return 0;
		}
		final String letter = mAlphabet[Math.max(0, Math.min(a_Section, mAlphabet.length - 1))];
		final int savedPosition = mCursor.getPosition();
		int position = 0;
		try
		{
			for (mCursor.moveToFirst(); !mCursor.isAfterLast(); mCursor.moveToNext(), position++)
			{
				final String name = mCursor.getString(mColumn);
				if (name != null && name.length() > 0 && name.substring(0, 1).compareToIgnoreCase(letter) >= 0)
				{
					break;
				}
			}
		}
		finally
		{
			mCursor.moveToPosition(savedPosition);
		}
		return position;
	}

	/**
	 * @return the section of the row a_Position: the last letter of the alphabet at or before its
	 *         text's first letter (0 for a text before the first letter)
	 */
	public int sectionOf(int a_Position)
	{
		if (mCursor == null || mCursor.isClosed() || mAlphabet == null || mAlphabet.length == 0)
		{
			return 0;
		}
		final int savedPosition = mCursor.getPosition();
		try
		{
			final String name = mCursor.moveToPosition(a_Position) ? mCursor.getString(mColumn) : null;
			int section = mAlphabet.length - 1;
			while (section > 0 && (name == null || name.length() == 0 || name.substring(0, 1).compareToIgnoreCase(mAlphabet[section]) < 0))
			{
				section--;
			}
			return section;
		}
		finally
		{
			mCursor.moveToPosition(savedPosition);
		}
	}
}
