package com.dalvato.widget_ex;

import android.database.Cursor;
import android.database.MergeCursor;

/**
 * A MergeCursor over cursors whose date columns have different names: column index DATE_COLUMN
 * (-1002) reads the date of the current row from its own cursor's date column.
 */
public class MyMergeCursor extends MergeCursor {

	public static final int DATE_COLUMN = -1002;

	private final String[] mDateColumns;
	private final Cursor[] mCursors;

	/**
	 * @param a_Cursors the cursors, in order.
	 * @param a_DateColumns the date column name of each cursor.
	 */
	public MyMergeCursor(final Cursor[] a_Cursors, final String[] a_DateColumns) {
		super(a_Cursors);
		mDateColumns = a_DateColumns;
		mCursors = a_Cursors;
	}

	@Override
	public long getLong(final int a_Column) {
		if (a_Column == DATE_COLUMN) {
			// MergeCursor moves the cursor that holds the current row; find it.
			int position = getPosition();
			for (int i = 0; i < mCursors.length; i++) {
				if (mCursors[i] == null) continue;
				final int count = mCursors[i].getCount();
				if (position < count) {
					return mCursors[i].getLong(mCursors[i].getColumnIndexOrThrow(mDateColumns[i]));
				}
				position -= count;
			}
		}
		return super.getLong(a_Column);
	}
}
