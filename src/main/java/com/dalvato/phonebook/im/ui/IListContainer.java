package com.dalvato.phonebook.im.ui;

import android.database.Cursor;
import android.os.Parcelable;
import android.widget.BaseAdapter;
import android.widget.ListView;

/**
 * Callbacks a list query uses to reach its screen. The token or cookie says which list a call
 * concerns, so one container can serve several lists.
 */
public interface IListContainer {

	/**
	 * Get the adapter containing all cursor
	 * @return the adapter
	 */
	public BaseAdapter getAdapter(Object token);
	
	/**
	 * Change the cursor to the adapter
	 * @param cookie : the cookie used at startQuery
	 * @param newCursor : the matched cursor
	 */
	public void changeCursor(Object cookie, Cursor newCursor);
	
	/**
	 * Marks whether the list identified by token is still waiting for its query results.
	 */
	public void setLoading(Object token, boolean loading);

	/**
	 * Indicate if the main list has the focus on screen
	 * @param cookie : the cookie used at startQuery
	 * @return true is has focus on screen, else false
	 */
	public boolean isListHasFocus(Object cookie);

	/**
	 * User to set the focus of list
	 * @param isFocus : give an indicator base on the input
	 */
	public void setListFocus(Object cookie, boolean isFocus);

	/**
	 * Use to indicate if the container is finishing
	 * @return boolean return true if container is finishing, else false
	 */
	public boolean isFinishing(Object token);

	/**
	 * Use to stop the query
	 */
	public void endQueries(Object token);

	/**
	 * Use to get the list state for restoring
	 */
	public Parcelable getListState(Object token);

	/**
	 * Use to set the list state for restoring
	 * @param listState state to send
	 */
	public void setListState(Object token, Parcelable listState);

	/**
	 * Returns the view that shows the list identified by token.
	 */
	public ListView getListView(Object token);

}
