package com.dalvato.widget_ex;

import android.database.Cursor;
import android.widget.Filter;

/**
 * Filter of a cursor adapter: runs the client's query for the constraint in the background and
 * hands the new cursor to the client.
 */
public class MyCursorFilter extends Filter {

	/**
	 * The adapter side of the filter.
	 */
	public interface CursorFilterClient {
		CharSequence convertToString(Cursor a_Cursor);

		Cursor runQueryOnBackgroundThread(CharSequence a_Constraint);

		Cursor getCursor();

		void changeCursor(Cursor a_Cursor);
	}

	private final CursorFilterClient mClient;

	public MyCursorFilter(final CursorFilterClient a_Client) {
		mClient = a_Client;
	}

	@Override
	public CharSequence convertResultToString(final Object a_ResultValue) {
		return mClient.convertToString((Cursor) a_ResultValue);
	}

	@Override
	protected FilterResults performFiltering(final CharSequence a_Constraint) {
		final Cursor cursor = mClient.runQueryOnBackgroundThread(a_Constraint);
		final FilterResults results = new FilterResults();
		if (cursor != null) {
			results.count = cursor.getCount();
			results.values = cursor;
		} else {
			results.count = 0;
			results.values = null;
		}
		return results;
	}

	@Override
	protected void publishResults(final CharSequence a_Constraint, final FilterResults a_Results) {
		final Cursor oldCursor = mClient.getCursor();
		if (a_Results.values != null && a_Results.values != oldCursor) {
			mClient.changeCursor((Cursor) a_Results.values);
		}
	}
}
