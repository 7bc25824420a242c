package com.dalvato.sync.client.pim.event;

import android.content.Context;
import android.database.Cursor;

import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.IFields;

import java.util.Enumeration;

/**
 * Walks one cursor over all calendar events and yields a TSyncId per row. The cursor is closed and
 * the context dropped as soon as no row is left, including at construction when the query returns
 * null or no rows.
 */
public class EventEnumeration implements Enumeration<TSyncId> {

	protected EventEnumeration() {
	}

	/** Context needed for the query. */
	protected Context mContext;

	/** Cursor on the content of the phone DB. */
	protected Cursor mManagedCursor;

	/** Indicates if the Enumeration has next element. */
	protected boolean mHasNext;

	/** Fill mode of the Enumeration. */
	protected int mFillMode;

	/** Calendar list. */
	protected BEventList mPimList;

	/** Fields to fill if necessary. */
	protected IFields mFields;

	/**
	 * Constructor.
	 * 
	 * @param a_Context
	 *            context.
	 * @param a_PimList
	 *            calendar list.
	 * @param a_FillMode
	 *            fill mode.
	 * @param a_Fields
	 *            list of fields.
	 */
	public EventEnumeration(final Context a_Context, final BEventList a_PimList,
			final int a_FillMode, final IFields a_Fields) {
		mContext = a_Context;
		mPimList = a_PimList;
		mFillMode = a_FillMode;
		mFields = a_Fields;
		mManagedCursor = getList(mContext);
		// An empty or null result closes everything at once, so hasMoreElements is false from the
		// start and nextElement returns null.
		if (mManagedCursor != null && mManagedCursor.moveToFirst()) {
			mHasNext = true;
		} else {
			mHasNext = false;
			if (mManagedCursor != null) {
				mManagedCursor.close();
			}
			mManagedCursor = null;
			mContext = null;
		}
	}

	/**
	 * Retrieve a cursor on the events of the phone DB.
	 * 
	 * @param a_Context
	 *            context.
	 * @return requested cursor.
	 */
	public static Cursor getList(final Context a_Context) {
		// No selection and no sort order: every event row is read, in whatever order the provider
		// returns them. a_Context must not be null.
		return a_Context.getContentResolver().query(
				CalendarTools.getEventsUri(),
				CalendarTools.EVENTS_PROJECTION, null, null, null);
	}

	/**
	 * Returns the size of the query.
	 * 
	 * @return the size of the query, or -1 when there is no cursor.
	 */
	public int getCount() {
		return (mManagedCursor != null) ? mManagedCursor.getCount() : -1;
	}

	/**
	 * @see java.util.Enumeration#hasMoreElements()
	 */
	public boolean hasMoreElements() {
		return mHasNext;
	}

	/**
	 * @see java.util.Enumeration#nextElement()
	 */
	public TSyncId nextElement() {
		TSyncId syncId = null;
		if (mHasNext && (mManagedCursor != null)) {
			// Both branches load the full event from the current row. Mode 0 keeps only its id and
			// hash code; any other mode keeps the loaded event in the id.
			if (mFillMode == 0) {
				BEvent event = BEvent.createAndLoad(mContext, mManagedCursor,
						mFields);
				syncId = new TSyncId(event.getId(), 0L, event.hashCode());
			} else {
				BEvent event = BEvent.createAndLoad(mContext, mManagedCursor,
						mFields);
				syncId = new TSyncId(event.getId(), event);
			}
			// Advances only after the current row is consumed. After the last row the cursor is
			// closed, and further calls return null.
			mHasNext = mManagedCursor.moveToNext();
			if (!mHasNext) {
				mManagedCursor.close();
				mManagedCursor = null;
				mContext = null;
			}
		}
		return syncId;
	}
}
