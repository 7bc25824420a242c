/*
 * Runs the content query for one contact's message events in the background and hands the
 * resulting cursor to a list container. startQueries marks the container as loading, cancels any
 * pending query, builds a selection, and starts a query with the adapter's PROJECTION sorted by
 * creation time. When the query finishes, the cursor is stored by token. If the container is still
 * active, it receives the cursor, loading is cleared and focus is set; otherwise every stored
 * cursor is closed.
 */
package com.dalvato.phonebook.ui;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.im.ui.IListContainer;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;

import java.util.HashMap;
import java.util.Map;

public class ContactMessageEventQueryHandler extends AsyncQueryHandler {

	private static final String TAG = "ContactMessageEventQueryHandler - ";

	/**
	 * The only token used, so cancelQueries and the completion lookup both depend on it.
	 */
	private static final int QUERY_TOKEN_EVENT = 70;

	/**
	 * Completed cursors keyed by token; emptied by clear and cancelQueries.
	 */
	private Map<Integer, Cursor> mQueriesCompleted = new HashMap<Integer, Cursor>();

	private IListContainer mListContainer;

	public ContactMessageEventQueryHandler(Context a_Context, IListContainer a_ListContainer) {
		super(a_Context.getContentResolver());

		mListContainer = a_ListContainer;

	}

	public void clear() {
		mQueriesCompleted.clear();
	}

	@Override
	protected void onQueryComplete(int a_Token, final Object a_Cookie, final Cursor a_Cursor) {
		onQueriesComplete(a_Token, a_Cookie, a_Cursor);
	}

	/**
	 * Synchronized, so a completion updates the map and the container as one step.
	 */
	protected synchronized void onQueriesComplete(final int a_Token, final Object a_Cookie, final Cursor a_Cursor) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG
					+ "onQueryComplete, token = " + a_Token);
		}

		mQueriesCompleted.put(a_Token, a_Cursor);


		// The container is asked whether it is finishing. If it is, the cached cursors are closed
		// here, since none of them is handed on.
		if ( !mListContainer.isFinishing( this ) ) {

			Cursor event = mQueriesCompleted.get( QUERY_TOKEN_EVENT );
			if (event != null) {
				if (AppConfig.DEBUG ) { Log.d("PHONEBOOK", TAG + "onQueriesComplete"); }
				mListContainer.setLoading( this , false );
				mListContainer.changeCursor( this, event );
			}
			// Focus and endQueries run even when no event cursor has been stored yet.
			mListContainer.setListFocus( this, true );
			// End search when query is complete
			mListContainer.endQueries( this );

		} else {
		// Close cached cursors
			for( Cursor cursor : mQueriesCompleted.values() ) {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

	}

	public void cancelQueries() {
		cancelOperation(QUERY_TOKEN_EVENT);
		clear();
	}

	public void startQueries( final Uri a_ContactUri , final String a_MSISDN ) {

		mListContainer.setLoading( this, true );

		cancelQueries();

		StringBuilder where = null ;

		ContactHandle oContactHandle = ContactAccessFactory.create(a_ContactUri);
	
		// Selection order: a positive contact id gives, for example, _contactid=42. Otherwise a
		// null MSISDN selects rows whose _mergeid equals TEvent.getMeKey(). Otherwise the number
		// is quoted with single quotes doubled, so O'Neil becomes _msisdn='O''Neil'.
		if(oContactHandle.ContactId > 0 ) {
			where = new StringBuilder("_contactid");
			where.append("=");
			where.append(oContactHandle.ContactId);
		} else {
			if( a_MSISDN == null ) {
				where = new StringBuilder("_mergeid") ;
				where.append("='");
				where.append(TEvent.getMeKey());
				where.append("'") ;				
			}
			else {
				where = new StringBuilder("_msisdn");
				where.append("='");
				// Escape quotes so the number stays a literal
				where.append(a_MSISDN.replace("'", "''"));
				where.append("'");									
			}
		}

		/*
		* Start the query on the messages of the contact
		*/
		if( AppConfig.DEBUG ) { Log.d("PHONEBOOK", TAG + "startQueries for message"); }

		// Null cookie and no selection arguments; rows come back oldest first.
		startQuery(QUERY_TOKEN_EVENT, null,
				Event.CONTENT_FILTER_MESSAGE_URI,
				ContactMessageEventAdapter.PROJECTION,
				where.toString(),
				null,
				"_created ASC");
	}

}
