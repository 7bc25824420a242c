/*
 * Runs the message query for one conversation through AsyncQueryHandler and passes the resulting
 * cursor to an IListContainer. startQueries marks the container as loading and cancels any pending
 * query. It then filters by contact id, by the "me" merge key, or by msisdn, limited to _type 103
 * and ordered by _created ascending, using the adapter's PROJECTION. On completion the cursor is
 * stored by token. A container that is not finishing then receives the cursor and ends its loading
 * state; otherwise every stored cursor is closed.
 */
package com.dalvato.phonebook.contact.ui;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook.im.ui.IListContainer;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;

import java.util.HashMap;
import java.util.Map;

public class ContactMessageEventQueryHandler extends AsyncQueryHandler {

    private static final String TAG = "ContactMessageEventQueryHandler - ";

    /**
     * The token for the query to fetch Messages.
     */
    private static final int QUERY_TOKEN_EVENT = 70;

    private IListContainer mListContainer;

    /**
     * Completed cursors keyed by token; clear() empties the map without closing them.
     */
    private Map<Integer, Cursor> mQueriesCompleted = new HashMap<Integer, Cursor>();

    public ContactMessageEventQueryHandler(final Context a_Context, final IListContainer a_ListContainer) {
        super(a_Context.getContentResolver());
        mListContainer = a_ListContainer;
    }

    public void clear() {
        mQueriesCompleted.clear();
    }

    @Override
    protected void onQueryComplete(final int token, final Object cookie, final Cursor a_Cursor) {
        onQueriesComplete(token, cookie, a_Cursor);
    }

    /**
     * Synchronized so that storing a result and handing it over happen under one lock.
     */
    protected synchronized void onQueriesComplete(final int token, final Object cookie, final Cursor a_Cursor) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onQueryComplete, token = " + token);
        }

        mQueriesCompleted.put(token, a_Cursor);
        // Only a container that is still active receives the cursor; otherwise the cursors are
        // closed because nothing will take ownership of them.
        if (!mListContainer.isFinishing(this)) {
            final Cursor oCursorAll = mQueriesCompleted.get(QUERY_TOKEN_EVENT);
            // A null cursor skips the hand-over and leaves loading set, but focus and endQueries
            // below still run.
            if (oCursorAll != null) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "onQueriesComplete");
                }

                mListContainer.setLoading(this, false);
                mListContainer.changeCursor(this, oCursorAll);
            }

            mListContainer.setListFocus(this, true);
            mListContainer.endQueries(this);
        } else {
            // clean up by closing all cursors
            for (final Cursor oCursor : mQueriesCompleted.values()) {
                if (oCursor != null) {
                    oCursor.close();
                }
            }
        }
    }

    public void cancelQueries() {
        cancelOperation(QUERY_TOKEN_EVENT);
        clear();
    }

    public void startQueries(Uri a_ContactUri, final String fromUri) {
        mListContainer.setLoading(this, true);
        // Runs after setLoading, so a query that has not yet started for the previous contact is
        // dropped and its stored result forgotten before the new one is issued.
        cancelQueries();

        StringBuilder oWhereClause = null;
        final ContactHandle oContactHandle = ContactAccessFactory.create(a_ContactUri);
        // A positive contact id selects by contact; otherwise fromUri decides between the user's
        // own merge key and a phone number.
        if (oContactHandle.ContactId > 0) {
            oWhereClause = new StringBuilder("_contactid");
            oWhereClause.append("=");
            oWhereClause.append(oContactHandle.ContactId);
        } else {
            if (fromUri == null) {
                oWhereClause = new StringBuilder("_mergeid");
                oWhereClause.append("='");
                oWhereClause.append(TEvent.getMeKey());
                oWhereClause.append("'");
            } else {
                oWhereClause = new StringBuilder("_msisdn");
              // In RCS mode the number is turned into a LIKE pattern by TEvent; in other modes it
              // is matched exactly.
              if (AppConfig.IM_MODE == AppConfig.IM_MODE_RCS) {
                oWhereClause.append(" like '");
                oWhereClause.append(TEvent.extractNumberForLikeQuery(fromUri));
                oWhereClause.append("'");
              } else {
                oWhereClause.append("='");
                // escape quotes so the value stays inside the SQL literal
                oWhereClause.append(fromUri.replace("'", "''"));
                oWhereClause.append("'");
              }
            }
        }
        // Appended in every branch, so only events of type 103 are returned.
        oWhereClause.append(" and _type=103");

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "startQueries for message");
        }

        // The result arrives in onQueryComplete under QUERY_TOKEN_EVENT, with rows oldest first.
        startQuery(QUERY_TOKEN_EVENT, null, Event.CONTENT_FILTER_MESSAGE_URI, ContactMessageEventAdapter.PROJECTION,
                oWhereClause.toString(), null, "_created ASC");
    }
}
