/*
 * Adapts a database cursor to a list and can insert a date separator row before each group of rows
 * that share a relative day. When a date column is given, checkDistinctDates walks the cursor and
 * records separator positions in mPositionToDate, and getCount, getItem, getItemId and getView
 * translate list positions back to cursor rows. ChangeObserver requeries on content changes,
 * throttled by mChangeInterval or paused by suspendObservers, while MyDataSetObserver forwards the
 * cursor's own data-set events. Subclasses draw both kinds of row through bindView, and filtering
 * goes through MyCursorFilter back to runQueryOnBackgroundThread.
 */
package com.dalvato.widget_ex;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.Filterable;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.DateTools;

import java.util.Iterator;
import java.util.LinkedHashMap;

public abstract class MyResourceCursorAdapter extends BaseAdapter implements Filterable, MyCursorFilter.CursorFilterClient {

	private static final String TAG = "MyResourceCursorAdapter - ";

	/**
	 * One date header row: Id is the value DateTools.getRelativeTimeByDay returned for the group,
	 * and Value is the boxed date of the group's first row.
	 */
	public static class Separator {

		public int Id;
		public Object Value;

		public Separator(final int a_Id, final Object a_Value) {
			Id = a_Id;
			Value = a_Value;
		}
	}

	private class ChangeObserver extends ContentObserver {

		public ChangeObserver() {
			// A Handler built with no arguments uses the looper of the constructing thread, so
			// onChange runs on the thread that called init.
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			return true;
		}

		@Override
		public void onChange(final boolean selfChange) {

			// While suspended, changes are dropped rather than counted, so they are not replayed
			// when resetObservers lifts the suspension.
			if ((mCursor.isClosed() == false) && (mObserverSuspended == false)) {

				++mChangeCount;

				// With mChangeInterval 3, only the 3rd, 6th, 9th change requeries; the default of
				// 1 acts on every change.
				if ((mChangeCount % mChangeInterval) == 0) {

					mChangeCount = 0;

					if (mAutoRequery && (mCursor != null)) {

						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK", "MyResourceCursorAdapter - Auto requerying " + mCursor + " due to update");
						}
						mDataValid = mCursor.requery();
						// The separator map must be rebuilt after a requery, because row dates and
						// counts may have moved.
						if (mDateColumn != -1) {
							checkDistinctDates();
							notifyDataSetChanged();
						}
					}

					// Subclass hook; it runs on each acted-on change even when auto requery is
					// off.
					contentObserverChange();
				}
			}
		}
	}

	private class MyDataSetObserver extends DataSetObserver {

		/**
		 * Forwards the cursor's own change and invalidate events to the list, tracking whether the
		 * data may be read.
		 */
		@Override
		public void onChanged() {

			mDataValid = true;
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {

			mDataValid = false;
			notifyDataSetInvalidated();
		}
	}

	private int mLayout;
	private LayoutInflater mInflater;

	protected Cursor mCursor;
	protected Context mContext;
	protected int mRowIDColumn;
	/**
	 * Explicit row id column; a negative value means the "_id" column is looked up in each new
	 * cursor.
	 */
	protected int mIdColumn;
	/**
	 * Column holding each row's date; -1 turns separators off and makes list positions equal
	 * cursor positions.
	 */
	protected int mDateColumn;
	protected boolean mDataValid;

	protected boolean mAutoRequery;

	protected MyCursorFilter mCursorFilter;

	protected FilterQueryProvider mFilterQueryProvider;

	protected ChangeObserver mChangeObserver;
	protected DataSetObserver mDataSetObserver = new MyDataSetObserver();

	protected boolean mObserverSuspended = false;
	protected boolean mObserverRegistered = false;

	protected int mChangeCount;
	/**
	 * Number of content changes per requery; slowDownObservers raises it and resetObservers sets
	 * it back to 1.
	 */
	protected int mChangeInterval = 1;

	/**
	 * Sorted separator positions, built lazily by getCursorPosition and cleared whenever the
	 * separator map is rebuilt.
	 */
	private int[] mSeparatorPositions;
	private int mDatesCount;

	/**
	 * Keys are list positions of separator rows, in ascending insertion order.
	 */
	protected LinkedHashMap<Integer, Separator> mPositionToDate;

	/**
	 * Leaves the cursor, context, inflater and layout unset until init or changeCursor supplies
	 * them.
	 */
	public MyResourceCursorAdapter() {
		mDateColumn = -1;
	}

	public MyResourceCursorAdapter(final Context context, final int layout, final Cursor c, final int a_DateColumn) {

		this(context, layout, c, a_DateColumn, -1);
	}

	public MyResourceCursorAdapter(final Context context, final int layout, final Cursor c, final int a_DateColumn, final int a_IdColumn) {

		// init() builds the date separators from mDateColumn, so it has to be set first
		mDateColumn = a_DateColumn;
		init(context, c, true, a_IdColumn);
		mLayout = layout;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	protected void init(final Context a_Context, final Cursor a_Cursor, final boolean a_AutoRequery, final int a_IdColumn) {

		final boolean cursorPresent = a_Cursor != null;

		mIdColumn = a_IdColumn;
		mAutoRequery = a_AutoRequery;
		mCursor = a_Cursor;
		// Data counts as valid only when a cursor exists, so getCount returns 0 for a null cursor.
		mDataValid = cursorPresent;
		mContext = a_Context;

		if (a_IdColumn >= 0) {
			mRowIDColumn = a_IdColumn;
		} else {
			// getColumnIndexOrThrow throws when the cursor has no "_id" column and no explicit id
			// column was given.
			mRowIDColumn = cursorPresent ? a_Cursor.getColumnIndexOrThrow("_id") : -1;
		}

		mChangeObserver = new ChangeObserver();

		if (cursorPresent) {
			// Registration here sets mObserverRegistered so that registerObservers does not
			// register the same observers twice, which the platform observable rejects.
			a_Cursor.registerContentObserver(mChangeObserver);
			a_Cursor.registerDataSetObserver(mDataSetObserver);
			mObserverRegistered = true;
		}

		if (mDateColumn != -1) {
			checkDistinctDates();
		}
	}

	protected void onContentChanged() {

		// Unlike ChangeObserver.onChange, this path neither rebuilds the separators nor notifies
		// the list itself.
		if (mAutoRequery && (mCursor != null) && (mCursor.isClosed() == false)) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", "MyResourceCursorAdapter - Auto requerying " + mCursor + " due to update");
			}
			mDataValid = mCursor.requery();
		}
	}

	/**
	 * Walks the cursor and records a separator position each time the
	 * relative day of the rows changes.
	 */
	private void checkDistinctDates() {

		final long now = System.currentTimeMillis();
		int position = 0;
		int lastDate = -1;
		boolean isMergeCursor = false;

		mPositionToDate = new LinkedHashMap<Integer, Separator>();
		mSeparatorPositions = null;
		mDatesCount = 0;

		// The map is already reset, so an invalid or missing cursor leaves zero separators and
		// getCount falls back to 0.
		if ((mDataValid == false) || (mCursor == null)) return;

		// Merged cursors keep their date at MyMergeCursor.DATE_COLUMN rather than at mDateColumn.
		if (mCursor instanceof MyMergeCursor) {
			isMergeCursor = true;
		}

		while (mCursor.moveToNext()) {

			long date;
			if (isMergeCursor) {
				date = mCursor.getLong(MyMergeCursor.DATE_COLUMN);
			} else {
				date = mCursor.getLong(mDateColumn);
			}

			final int resId = DateTools.getRelativeTimeByDay(now, date);

			// A separator is added only when the day value rises. Rows with values 0,0,1,1,2 give
			// separators at list positions 0, 3 and 6 and rows at 1, 2, 4, 5 and 7, eight list
			// items in all.
			if (resId > lastDate) {
				// The post-increment gives the separator its own list slot, so the row is counted
				// at the next position.
				mPositionToDate.put(position++, new Separator(resId, date));
				lastDate = resId;
			}

			++position;
		}

		mDatesCount = mPositionToDate.size();
	}

	/**
	 * Converts a list position into a cursor position by skipping the
	 * separators placed before it.
	 */
	private int getCursorPosition(final int a_Position) {

		// Counts separators at or before the list position. With separators at 0, 3 and 6,
		// position 4 has two before it and maps to cursor row 2.
		int count = 0;

		if (mSeparatorPositions == null) {
			mSeparatorPositions = new int[mPositionToDate.size()];
			int i = 0;
			final Iterator<Integer> iterator = mPositionToDate.keySet().iterator();
			for (; iterator.hasNext();) {
				mSeparatorPositions[i] = iterator.next();
				if (mSeparatorPositions[i] <= a_Position) {
					count++;
				}
				++i;
			}
		} else {
			// The array is ascending, so the scan can stop at the first separator beyond the
			// position.
			for (int i = 0; i < mSeparatorPositions.length; i++) {
				if (mSeparatorPositions[i] > a_Position) {
					break;
				}
				count++;
			}
		}

		return a_Position - count;
	}

	public Cursor getCursor() {

		return mCursor;
	}

	private int toCursorPosition(final int a_Position) {

		return (mDateColumn == -1) ? a_Position : getCursorPosition(a_Position);
	}

	/**
	 * @see android.widget.ListAdapter#getCount()
	 */
	public int getCount() {

		if (mDataValid && (mCursor != null)) {
			// Each separator adds one list item on top of the cursor rows.
			return mDatesCount + mCursor.getCount();
		} else {
			return 0;
		}
	}

	/**
	 * @see android.widget.ListAdapter#getItem(int)
	 */
	public final Object getItem(final int position) {

		if (mDataValid && (mCursor != null)) {
			// Separator positions yield the Separator itself; any other position yields the shared
			// cursor moved to its row, so the caller must read it before another move.
			if ((mDateColumn != -1) && mPositionToDate.containsKey(position)) return mPositionToDate.get(position);
			mCursor.moveToPosition(toCursorPosition(position));
			return mCursor;
		}

		return null;
	}

	/**
	 * @see android.widget.ListAdapter#getItemId(int)
	 */
	public final long getItemId(final int position) {

		if (mDataValid && (mCursor != null)) {
			// Returns 0 for separator rows, when the cursor can't reach the position or the data is invalid.
			if ((mDateColumn != -1) && mPositionToDate.containsKey(position)) return 0;
			if (mCursor.moveToPosition(toCursorPosition(position))) {
				return mCursor.getLong(mRowIDColumn);
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	/**
	 * @see android.widget.Adapter#hasStableIds()
	 */
	@Override
	public boolean hasStableIds() {

		return true;
	}

	public boolean areAllItemsSelectable() {

		// Reported as all selectable only when there are no separator rows.
		return mDatesCount <= 0;
	}

	@Override
	public boolean isEnabled(final int a_Position) {

		// Separator rows are disabled. Checking mDatesCount first avoids reading mPositionToDate
		// when no separators were built.
		return (mDatesCount <= 0) || (mPositionToDate.containsKey(a_Position) == false);
	}

	/**
	 * @see android.widget.ListAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(final int a_Position, final View a_ConvertView, final ViewGroup a_Parent) {

		if (mDataValid == false) throw new IllegalStateException("this should only be called when the cursor is valid");

		// Without separators the list position is the cursor position, so the move happens here,
		// before the view is bound.
		if ((mDateColumn == -1) && (mCursor.moveToPosition(a_Position) == false)) throw new IllegalStateException("couldn't move cursor to position " + a_Position);

		View v;
		// Separators and data rows share one layout, so a recycled view of either kind can be
		// handed to bindView for the other.
		if (a_ConvertView == null) {
			v = newView(mContext, a_Parent);
		} else {
			v = a_ConvertView;
		}

		if (mDateColumn == -1) {
			bindView(v, mContext, mCursor, null);
		} else {
			final Separator separator = mPositionToDate.get(a_Position);
			if (separator != null) {
				// For a separator the cursor argument is null. For a data row the separator
				// argument is null.
				bindView(v, mContext, null, separator);
			} else {
				final int cursorPosition = getCursorPosition(a_Position);
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", "MyResourceCursorAdapter - position = " + a_Position + " getCursorPosition = " + cursorPosition);
				}
				if (mCursor.moveToPosition(cursorPosition) == false) throw new IllegalStateException("couldn't move cursor to position " + cursorPosition);
				bindView(v, mContext, mCursor, null);
			}
		}
		return v;
	}

	/**
	 * Uses the same view as {@link #getView(int, View, ViewGroup)}.
	 * 
	 * @see android.widget.SpinnerAdapter#getDropDownView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getDropDownView(final int a_Position, final View a_ConvertView, final ViewGroup a_Parent) {

		return getView(a_Position, a_ConvertView, a_Parent);
	}

	public void changeCursor(final Cursor cursor) {

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "changeCursor");
		}

		if (mCursor != null) {
			// Observers come off the old cursor before it is closed, and the new cursor gets fresh
			// registrations below.
			unregisterObservers();
			mCursor.close();
		}
		mCursor = cursor;
		if (cursor != null) {
			cursor.registerContentObserver(mChangeObserver);
			cursor.registerDataSetObserver(mDataSetObserver);
			mObserverRegistered = true;
			if (mIdColumn >= 0) {
				mRowIDColumn = mIdColumn;
			} else {
				// Throws when the new cursor lacks "_id" and no explicit id column was set.
				mRowIDColumn = cursor.getColumnIndexOrThrow("_id");
			}
			mDataValid = true;

			if (mDateColumn != -1) {
				checkDistinctDates();
			}

			// notify the observers about the new cursor
			notifyDataSetChanged();
		} else {
			mRowIDColumn = -1;
			mDataValid = false;
			// notify the observers about the lack of a data set
			notifyDataSetInvalidated();
		}
	}

	/**
	 * @see android.widget.CursorAdapter#convertToString(android.database.Cursor)
	 */
	@Override
	public CharSequence convertToString(final Cursor cursor) {

		return cursor == null ? "" : cursor.toString();
	}

	@Override
	public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {

		if (mFilterQueryProvider != null) return mFilterQueryProvider.runQuery(constraint);

		// With no provider the current cursor is returned unchanged, so filtering yields the same
		// rows.
		return mCursor;
	}

	@Override
	public Filter getFilter() {

		if (mCursorFilter == null) {
			// Created once and reused; the filter calls back into this adapter as its client.
			mCursorFilter = new MyCursorFilter(this);
		}

		return mCursorFilter;
	}

	/**
	 * Returns the query filter provider used for filtering. When the
	 * provider is null, no filtering occurs.
	 * 
	 * @return The current filter query provider.
	 * 
	 * @see #setFilterQueryProvider(android.widget.FilterQueryProvider)
	 * @see #runQueryOnBackgroundThread(CharSequence)
	 * @see #getFilter()
	 * @see #convertToString(Cursor)
	 */
	public FilterQueryProvider getFilterQueryProvider() {
		return mFilterQueryProvider;
	}

	/**
	 * <p>Sets the query filter provider used to filter the current
	 * Cursor. The provider's
	 * {@link android.widget.FilterQueryProvider#runQuery(CharSequence)}
	 * method is invoked when filtering is requested by a client of
	 * this adapter.</p>
	 * 
	 * @param a_FilterQuery the filter query provider or null to remove it
	 * @see #getFilterQueryProvider()
	 * @see #runQueryOnBackgroundThread(CharSequence)
	 * @see #getFilter()
	 * @see #convertToString(Cursor)
	 */
	public void setFilterQueryProvider(final FilterQueryProvider a_FilterQuery) {

		mFilterQueryProvider = a_FilterQuery;
	}

	/**
	 * Draws one list item. Exactly one of cursor and a_Separator is non-null, as getView passes
	 * them.
	 */
	public abstract void bindView(final View view, final Context context, final Cursor cursor, final Separator a_Separator);

	/**
	 * Makes a new view from the adapter's layout.
	 * 
	 * @param a_Context Interface to application's global information
	 * @param a_Parent The parent to which the new view is attached to
	 * @return the newly created view.
	 */
	public View newView(final Context a_Context, ViewGroup a_Parent) {

		return mInflater.inflate(mLayout, a_Parent, false);
	}

	public void suspendObservers() {

		mObserverSuspended = true;
	}

	public void slowDownObservers(final int a_Interval) {

		mChangeCount = 0;

		// Zero or negative intervals are ignored, leaving the previous interval in force, though
		// the change count is still reset.
		if (a_Interval > 0) {
			mChangeInterval = a_Interval;
		} else if (AppConfig.DEBUG) {
			Log.e("PHONEBOOK", TAG + "reduceObservers invalid interval " + a_Interval);
		}
	}

	public void resetObservers() {

		mChangeCount = 0;
		mChangeInterval = 1;

		mObserverSuspended = false;
	}

	public void registerObservers() {

		if (AppConfig.DEBUG) {
			Log.e("PHONEBOOK", TAG + "registerObservers on cursor " + mCursor);
		}

		if ((mCursor != null) && (mObserverRegistered == false)) {
			mCursor.registerContentObserver(mChangeObserver);
			mCursor.registerDataSetObserver(mDataSetObserver);
			mObserverRegistered = true;
		}
	}

	public void unregisterObservers() {

		if (AppConfig.DEBUG) {
			Log.e("PHONEBOOK", TAG + "unregisterObservers on cursor " + mCursor);
		}

		if ((mCursor != null) && (mObserverRegistered == true)) {
			mCursor.unregisterContentObserver(mChangeObserver);
			mCursor.unregisterDataSetObserver(mDataSetObserver);
			mObserverRegistered = false;
		}
	}

	/**
	 * Empty hook, called from ChangeObserver after every mChangeInterval-th change.
	 */
	public void contentObserverChange() {

	}
}
