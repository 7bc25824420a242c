/*
 * Serves the SQLite "event" table through content URIs. A static UriMatcher turns each path under
 * the events provider into an integer code. Query, insert, update and delete switch on that code
 * to choose the table, a WHERE fragment over ranges of event._type, an optional GROUP BY on
 * event._mergeid, and the URI to notify. The type ranges used are _type<=6 for feed, 7 to 99 for
 * link, >=100 for conversation and >=101 for message. Writes pass through setModifiedValue, which
 * stamps _modified unless the URI says modified is not "true". onCreate and onUpgrade build the
 * table and its three indexes, or drop and rebuild them, which discards every stored row.
 */
package com.dalvato.service.event;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BAbstractDatabaseComponent;

public class EventProvider extends BAbstractDatabaseComponent
{// EventProvider
	/**
	 * tag for trace
	 */
	private static final String TAG = "eventprovider - ";

	/**
	 * First path segment of every pattern registered below; getProviderId returns it.
	 */
	public static final String PROVIDER_ID = "events";

	/**
	 * Query parameter name that appendModified writes and setModifiedValue reads.
	 */
	public static final String MODIFIED_QUERY_PARAMETER = "modified";

	/**
	 * Mutable static; it keeps 0 until onUpgrade stores the new version in it.
	 */
	public static int EVENT_DATABASE_VERSION = 0;

	/**
	 * Match codes returned by URL_MATCHER. Each switch below lists the codes it accepts one by
	 * one, so a new code has to be added to every switch that should handle it; otherwise
	 * getTableName, delete, update and getContentUri throw IllegalArgumentException for it.
	 */
	protected static final int EVENT_FILTER_FEED = 100;

	protected static final int EVENT_FILTER_FEED_ID = 101;

	protected static final int EVENT_FILTER_CONVERSATION = 102;

	protected static final int EVENT_FILTER_CONVERSATION_ID = 103;

	protected static final int EVENT_FILTER_FEED_DISTINCT = 104;

	protected static final int EVENT_FILTER_CONVERSATION_DISTINCT = 105;

	protected static final int EVENT_FILTER_FEED_DISTINCT_ID = 106;

	protected static final int EVENT_FILTER_CONVERSATION_DISTINCT_ID = 107;

	protected static final int EVENT = 108;

	protected static final int EVENT_ID = 109;

	protected static final int EVENT_DISTINCT = 110;

	protected static final int EVENT_DISTINCT_ID = 111;

	protected static final int EVENT_FILTER_LINK = 112;

	protected static final int EVENT_FILTER_LINK_ID = 113;

	protected static final int EVENT_FILTER_LINK_DISTINCT = 114;

	protected static final int EVENT_FILTER_LINK_DISTINCT_ID = 115;

	protected static final int EVENT_GROUP_BY_TYPE = 117;

	protected static final int EVENT_FILTER_FEED_AND_LINK = 126;

	protected static final int EVENT_FILTER_FEED_SYNC = 127;

	protected static final int EVENT_FILTER_FEED_SYNC_ID = 128;

	protected static final int EVENT_FILTER_MESSAGE = 130;

	protected static final int EVENT_FILTER_MESSAGE_ID = 131;

	protected static final int EVENT_FILTER_MESSAGE_DISTINCT = 132;

	protected static final int EVENT_FILTER_MESSAGE_DISTINCT_ID = 133;

	protected static final int EVENT_FILTER_CONVERSATION_AND_FEED = 134;

	protected static final int EVENT_FILTER_CONVERSATION_AND_LINK = 135;

	protected static final int EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT = 136;

	/**
	 * Built once in the static block and only read afterwards; every method here routes on its
	 * match result.
	 */
	protected static final UriMatcher URL_MATCHER;

	static
	{
		// NO_MATCH (-1) is returned for any URI outside the patterns. That value falls to the
		// default branches, which throw, except in getType and getDefaultSortOrder, which return
		// null.
		URL_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		// Base collection path events/event. dbQuery has no case for this code, so it takes the
		// default branch: table "event" with no type filter.
		URL_MATCHER
				.addURI("com.dalvato.phonebook.provider", PROVIDER_ID + "/event", EVENT);
		// "#" matches only a numeric segment, so events/event/42 matches but events/event/abc does
		// not. The ID cases below rely on this when they read the last segment as the row id.
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/#", EVENT_ID);

		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/feed", EVENT_FILTER_FEED);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/feed/#", EVENT_FILTER_FEED_ID);

		// feed_sync paths are handled in dbQuery as a join of event with syncids rather than as a
		// type range.
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/feed_sync", EVENT_FILTER_FEED_SYNC);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/feed_sync/#", EVENT_FILTER_FEED_SYNC_ID);

		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/link", EVENT_FILTER_LINK);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/link/#", EVENT_FILTER_LINK_ID);

		// The combined filters (feedandlink, conversationandfeed, conversationandlink) are
		// registered without a "#" id form.
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/feedandlink", EVENT_FILTER_FEED_AND_LINK);

		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/conversationandfeed", EVENT_FILTER_CONVERSATION_AND_FEED);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/conversationandlink", EVENT_FILTER_CONVERSATION_AND_LINK);

		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/message", EVENT_FILTER_MESSAGE);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/message/#", EVENT_FILTER_MESSAGE_ID);

		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/conversation", EVENT_FILTER_CONVERSATION);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/conversation/#", EVENT_FILTER_CONVERSATION_ID);

		// The *_distinct paths add GROUP BY event._mergeid in dbQuery, giving one result row per
		// _mergeid value.
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/distinct", EVENT_DISTINCT);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/distinct/#", EVENT_DISTINCT_ID);

		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/feed_distinct", EVENT_FILTER_FEED_DISTINCT);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/feed_distinct/#", EVENT_FILTER_FEED_DISTINCT_ID);

		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/link_distinct", EVENT_FILTER_LINK_DISTINCT);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/link_distinct/#", EVENT_FILTER_LINK_DISTINCT_ID);

		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/message_distinct", EVENT_FILTER_MESSAGE_DISTINCT);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/message_distinct/#", EVENT_FILTER_MESSAGE_DISTINCT_ID);
		
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/conversation_distinct",
				EVENT_FILTER_CONVERSATION_DISTINCT);
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/conversation_distinct/#",
				EVENT_FILTER_CONVERSATION_DISTINCT_ID);

		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/conversationandlink_distinct",
				EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT);
		// group_by_type has no id form; dbQuery wraps the caller's selection in a subquery for it.
		URL_MATCHER.addURI("com.dalvato.phonebook.provider", PROVIDER_ID
				+ "/event/group_by_type", EVENT_GROUP_BY_TYPE);
	}

	/**
	 * Returns a new URI built from a copy of a_Uri, with a_StrParam=true or a_StrParam=false
	 * appended; a null URI gives null. Appending does not replace an earlier parameter of the same
	 * name, and Uri.getQueryParameter returns the first one. Example: events/event with "notify"
	 * and false becomes events/event?notify=false.
	 */
	protected static Uri appendUriParameter(Uri a_Uri, String a_StrParam, boolean bNotificationEnabled)
	{
		Uri oResultUri = null;
		if (a_Uri != null)
		{
			Uri.Builder oBuilder = a_Uri.buildUpon();

			if (bNotificationEnabled)
			{
				oBuilder.appendQueryParameter(a_StrParam,
						"true");
			}
			else
			{
				oBuilder.appendQueryParameter(a_StrParam,
						"false");
			}

			oResultUri = oBuilder.build();
		}

		return oResultUri;
	}

	/**
	 * Adds notify=true or notify=false to a copy of the URI.
	 */
	public static Uri appendNotification(Uri a_Uri, boolean bNotificationEnabled)
	{
		return EventProvider.appendUriParameter(a_Uri, "notify",
				bNotificationEnabled);
	}

	/**
	 * Adds modified=true or modified=false. With false, setModifiedValue skips the _modified
	 * timestamp for writes made through the returned URI.
	 */
	public static Uri appendModified(Uri a_Uri, boolean bModifiedEnabled)
	{
		return EventProvider.appendUriParameter(a_Uri,
				EventProvider.MODIFIED_QUERY_PARAMETER, bModifiedEnabled);
	}

	/**
	 * Builds the query on a SQLiteQueryBuilder. The match code sets the table or join, a fixed
	 * WHERE fragment, an optional GROUP BY and the notification URI. The caller's selection, args
	 * and sort are then applied, and the notification URI is attached to the cursor.
	 */
	public Cursor dbQuery(Uri a_Url, String[] a_Projection,
			String a_Selection, String[] a_SelectionArgs, String a_Sort)
	{// dbQuery
		Cursor           oCursor;
		SQLiteQueryBuilder qb               = new SQLiteQueryBuilder();
		String           strOrderBy;
		Uri              oNotificationUri = null;
		String           strGroupBy = null;

		// _openHelper comes from the base class; queries only need a readable handle.
		SQLiteDatabase   db                 = _openHelper.getReadableDatabase();

		// Generate the body of the query.
		int              iMatch             = EventProvider.URL_MATCHER
												                    .match(a_Url);
		switch (iMatch)
		{
			case EVENT_FILTER_FEED:
				// getTableName returns "event" for every registered code, so this sets the single
				// event table; the WHERE fragments qualify columns with "event.".
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("event._type<=6");
				oNotificationUri = Event.CONTENT_URI;
				break;
			case EVENT_FILTER_FEED_ID:
				qb.setTables(getTableName(a_Url));
				// appendWhere joins fragments with no separator, so the second fragment starts
				// with " AND ". Example: events/event/feed/42 gives _id=42 AND event._type<=6.
				// SQLiteQueryBuilder puts the appended text in parentheses before ANDing the
				// caller's selection.
				qb.appendWhere("_id="
				                                   + a_Url.getLastPathSegment());
				qb.appendWhere(" AND event._type<=6");
				oNotificationUri = a_Url;
				break;

			case EVENT_FILTER_FEED_SYNC:
				// LEFT OUTER JOIN keeps event rows that have no matching syncids.itemId, with
				// syncids columns null for them. No _type range is added, so all event types are
				// returned.
				qb.setTables("event LEFT OUTER JOIN syncids ON (event._contactid = syncids.itemId)");

				oNotificationUri = Event.CONTENT_URI;
				break;

			case EVENT_FILTER_FEED_SYNC_ID:
				qb.setTables("event LEFT OUTER JOIN syncids ON (event._contactid = syncids.itemId)");
				// The key is written as event._id so the filter names the event table's column
				// inside the join.
				qb.appendWhere("event._id="
				                                   + a_Url.getLastPathSegment());
				oNotificationUri = Event.CONTENT_URI;
				break;

			case EVENT_FILTER_CONVERSATION: {
				qb.setTables(getTableName(a_Url));
				// >=100 also includes the message types (>=101), which EVENT_FILTER_MESSAGE
				// selects on their own.
				qb.appendWhere("event._type>=100");
				oNotificationUri = Event.CONTENT_URI;
				break;
			}
			case EVENT_FILTER_CONVERSATION_ID: {
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("_id="
				                                   + a_Url.getLastPathSegment());
				qb.appendWhere(" AND event._type>=100");
				oNotificationUri = a_Url;
				break;
			}

			case EVENT_FILTER_FEED_DISTINCT: {
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("event._type<=6");
				
				// GROUP BY without aggregates collapses rows that share a _mergeid into one row
				// per merge id.
				strGroupBy = "event._mergeid";
				oNotificationUri = Event.CONTENT_URI;
				break;
			}

			case EVENT_FILTER_CONVERSATION_DISTINCT: {
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("event._type>=100");
				
				strGroupBy = "event._mergeid";
				// Unlike the feed distinct case, the cursor here watches the request URI rather
				// than Event.CONTENT_URI.
				oNotificationUri = a_Url;
				break;
			}
			

			case EVENT_FILTER_FEED_DISTINCT_ID: {
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("_id="
				                                   + a_Url.getLastPathSegment());
				qb.appendWhere(" AND event._type<=6");
				
				strGroupBy = "event._mergeid";
				oNotificationUri = a_Url;
				break;
			}
			case EVENT_FILTER_CONVERSATION_DISTINCT_ID: {
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("_id="
				                                   + a_Url.getLastPathSegment());
				qb.appendWhere(" AND event._type>=100");
				
				strGroupBy = "event._mergeid";
				oNotificationUri = a_Url;
				break;
			}

			case EVENT_ID: {
				qb.setTables(getTableName(a_Url));
				// For events/event/42 the segments are events, event, 42; size 3 takes this branch
				// and filters _id=42. The other branch reads the segment at index 1.
				if (a_Url.getPathSegments().size() > 2)
				{
					qb.appendWhere("_id="
					                                   + a_Url.getLastPathSegment());
				}
				else
				{
					qb.appendWhere("_id="
					                                   + a_Url.getPathSegments().get(1));
				}
				oNotificationUri = a_Url;
				break;
			}

			case EVENT_DISTINCT: {
				qb.setTables(getTableName(a_Url));
				// No type range here; every event row is grouped by _mergeid.
				strGroupBy = "event._mergeid";
				
				oNotificationUri = Event.CONTENT_URI;
				break;
			}
			case EVENT_DISTINCT_ID: {
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("_id="
				                                   + a_Url.getLastPathSegment());
				strGroupBy = "event._mergeid";
				
				oNotificationUri = a_Url;
				break;
			}

			case EVENT_FILTER_LINK: {
				qb.setTables(getTableName(a_Url));
				// Link rows lie strictly between the two bounds: type 6 and type 100 are excluded,
				// while 7 and 99 are included.
				qb.appendWhere("event._type>6");
				qb.appendWhere(" AND event._type<100");
				
				oNotificationUri = Event.CONTENT_URI;
				break;
			}
			case EVENT_FILTER_FEED_AND_LINK: {
				qb.setTables(getTableName(a_Url));
				// <100 covers both the feed range (<=6) and the link range (7..99) in one
				// condition.
				qb.appendWhere("event._type<100");
				oNotificationUri = Event.CONTENT_URI;
				break;
			}
			

			case EVENT_FILTER_CONVERSATION_AND_FEED: {
				qb.setTables(getTableName(a_Url));
				// The builder wraps this OR expression in parentheses before ANDing the caller's
				// selection, so the OR does not bind to the caller's terms.
				qb.appendWhere("event._type>=100 OR event._type<=6");
				oNotificationUri = Event.CONTENT_URI;
				break;
			}

			case EVENT_FILTER_CONVERSATION_AND_LINK: {
				qb.setTables(getTableName(a_Url));
				// >=7 covers the link range and the conversation range together.
				qb.appendWhere("event._type>=7");
				
				oNotificationUri = Event.CONTENT_URI;
				break;
			}

			case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			{
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("event._type>=7");
				
				strGroupBy = "event._mergeid";
				oNotificationUri = a_Url;
				break;
			}

			case EVENT_FILTER_LINK_DISTINCT: {
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("event._type>6");
				qb.appendWhere(" AND event._type<100");
				
				strGroupBy = "event._mergeid";
				oNotificationUri = Event.CONTENT_URI;
				break;
			}
			case EVENT_FILTER_LINK_DISTINCT_ID: {
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("_id="
				                                   + a_Url.getLastPathSegment());
				qb.appendWhere(" AND event._type>6");
				qb.appendWhere(" AND event._type<100");
				
				strGroupBy = "event._mergeid";
				oNotificationUri = a_Url;
				break;
			}

			case EVENT_FILTER_MESSAGE: {
				qb.setTables(getTableName(a_Url));
				// Starts at 101, so type 100 is excluded here although the conversation filter
				// includes it.
				qb.appendWhere("event._type>=101");
				oNotificationUri = Event.CONTENT_URI;
				break;
			}
			
			case EVENT_FILTER_MESSAGE_ID: {
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("_id="
				                                   + a_Url.getLastPathSegment());
				qb.appendWhere(" AND event._type>=101");
				oNotificationUri = a_Url;
				break;
			}
			
			case EVENT_FILTER_MESSAGE_DISTINCT:
			{
				// The derived table keeps, per _mergeid, the latest _begin among rows of type
				// >=101. The join keeps the event rows whose _begin equals that maximum, and the
				// outer GROUP BY reduces ties to one row. Example: merge id 5 with _begin values
				// 10 and 20 yields only the row with 20.
				qb.setTables("event JOIN (SELECT event._mergeid as mergeid, MAX(event._begin) as maxdate "
						+ " FROM event WHERE event._type>=101 GROUP BY event._mergeid ) groupevent"
						+ " ON (event._mergeid = groupevent.mergeid AND event._begin = groupevent.maxdate)");
				strGroupBy = "event._mergeid";
				
				oNotificationUri = a_Url;
				break;
			}
			
			case EVENT_FILTER_MESSAGE_DISTINCT_ID:
			{
				qb.setTables(getTableName(a_Url));
				qb.appendWhere("_id="
				                                   + a_Url.getLastPathSegment());
				qb.appendWhere(" AND event._type>=101");
				strGroupBy = "event._mergeid";
				oNotificationUri = a_Url;
				break;
			}
			case EVENT_GROUP_BY_TYPE:
			{
				// The caller's selection runs in an inner query over event ordered by _begin, and
				// the outer query groups the result by _type, _service, _contactid and _mergeid.
				SQLiteQueryBuilder subqueryBuilder = new SQLiteQueryBuilder();
				subqueryBuilder.setTables("event");
				String[] subQueryProjection = new String[1];
				subQueryProjection[0] = "*";
				String subQueryWhere = a_Selection;
				String[] subQueryWhereValues = a_SelectionArgs;
				String subQueryGroupBy = null;
				// Uses the buildQuery overload whose last argument is the limit slot; it gets
				// null, so the inner query has neither limit nor grouping. The inner SQL keeps the
				// caller's "?" placeholders.
				String subQuery = subqueryBuilder.buildQuery(subQueryProjection, subQueryWhere, subQueryWhereValues,
		                   null, null, "_begin", subQueryGroupBy);	

				// build main query
				qb.setTables(" ( " + subQuery + " ) ");
				// The selection already lives in the inner query, so it is cleared to avoid
				// applying it twice. The args stay and are passed to the outer query, where they
				// bind to the inner placeholders.
				a_Selection = null;
				a_SelectionArgs = subQueryWhereValues;
				strGroupBy = "_type, _service, _contactid, _mergeid";
								
				oNotificationUri = Event.CONTENT_URI;

				break;
			}


			default:
			{
				// Reached for EVENT and for unmatched URIs; for the latter getTableName throws
				// IllegalArgumentException before any query runs.
				qb.setTables(getTableName(a_Url));
				oNotificationUri = a_Url;
			}
		} // switch

		// With no caller sort, getDefaultSortOrder gives "" for most codes and null for
		// group_by_type. The builder adds an ORDER BY only for non-empty text, so such queries
		// stay unsorted.
		if (!TextUtils.isEmpty(a_Sort))
		{
			strOrderBy = a_Sort;
		}
		else
		{
			strOrderBy = getDefaultSortOrder(a_Url);
		}

		// Run the query
		oCursor = qb.query(db, a_Projection, a_Selection, a_SelectionArgs,
		        strGroupBy, null, strOrderBy);

		// Every branch above sets oNotificationUri, so the log branch is reached only when the
		// cursor is null and DEBUG is on.
		if ((oCursor != null) && (oNotificationUri != null))
		{
			// Tell the cursor what uri to watch, so it knows when its source
			// data changes
			oCursor.setNotificationUri(getContext().getContentResolver(),
			        oNotificationUri);
		}
		else if (AppConfig.DEBUG)
		{
			Log.e("ERROR", "InfoProvider dbQuery cursor NULL");
		}

		return oCursor;
	}// dbQuery

	/**
	 * Deletes from "event". For feed and link the type range is prepended to the caller's where;
	 * for id codes "_id=<last segment>" is prepended. Any caller where is added in parentheses
	 * after " AND ". Returns the row count from SQLiteDatabase.delete.
	 */
	@Override
	public int delete(Uri a_Url, String where, String[] whereArgs)
	{
		final SQLiteDatabase db          = _openHelper.getWritableDatabase();
		int              count;

		if (AppConfig.VERBOSE)
		{
			Log.v("PHONEBOOK", TAG + "delete " + a_Url.toString());
		}

		Uri notifyUri;
		
		switch (URL_MATCHER.match(a_Url))
		{
			case EVENT_FILTER_FEED:
			{
				notifyUri = a_Url;
				// Example: events/event/feed with where "_read=1" becomes event._type<=6 AND
				// (_read=1); with an empty where only the range remains.
				count = db.delete(getTableName(a_Url), "event._type<=6"
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
						whereArgs);
				break;
			}

			case EVENT_FILTER_LINK:
			{
				notifyUri = a_Url;
				count = db.delete(getTableName(a_Url), "event._type>6 AND event._type<100"
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
						whereArgs);
				break;
			}

			// These codes pass the caller's where and args unchanged, with no _type range added.
			case EVENT_FILTER_CONVERSATION:
			case EVENT_FILTER_FEED_DISTINCT:
			case EVENT_FILTER_CONVERSATION_DISTINCT:
			case EVENT:
			case EVENT_DISTINCT:
			case EVENT_FILTER_LINK_DISTINCT:
			case EVENT_FILTER_FEED_AND_LINK:
			case EVENT_FILTER_FEED_SYNC:
			case EVENT_FILTER_MESSAGE:
			case EVENT_FILTER_CONVERSATION_AND_FEED:
			case EVENT_FILTER_CONVERSATION_AND_LINK:
			case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			{
				notifyUri = a_Url;
				count = db.delete(getTableName(a_Url), where, whereArgs);
				break;
			}

			// The id comes from the last segment, which the "#" pattern limits to digits.
			case EVENT_FILTER_FEED_ID:
			case EVENT_FILTER_FEED_DISTINCT_ID:
			case EVENT_FILTER_CONVERSATION_ID:
			case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			// group_by_type and message_distinct are not listed in this switch, so deleting
			// through them reaches the throwing default.
			case EVENT_DISTINCT_ID:
			case EVENT_FILTER_LINK_ID:
			case EVENT_FILTER_LINK_DISTINCT_ID:
			case EVENT_FILTER_FEED_SYNC_ID:
			case EVENT_FILTER_MESSAGE_ID:
			case EVENT_FILTER_MESSAGE_DISTINCT_ID:
			{
				final String segment = a_Url.getLastPathSegment();
				notifyUri = a_Url;
				count = db.delete(getTableName(a_Url), "_id="
				                                   + segment
				                                   + (!TextUtils.isEmpty(where) ? " AND ("
				                                                                   + where
				                                                                   + ')'
				                                                                   : ""),
				        whereArgs);
				break;
			}

			case EVENT_ID:
			{
				final String segment = a_Url.getLastPathSegment();
				// Single-row deletes through events/event/# notify the base collection URI, not
				// the item URI.
				notifyUri = Event.CONTENT_URI;
				count = db.delete(getTableName(a_Url), "_id="
						                            + segment
						                            + (!TextUtils.isEmpty(where) ? " AND ("
						                                                           + where
						                                                           + ')'
						                                                           : ""),
			        whereArgs);
				break;
			}
			
			default:
			{
				throw new IllegalArgumentException("Unknown URL " + a_Url);
			}
		}

		// Runs with the chosen URI whenever the switch completes, even when count is 0.
		sendNotify(notifyUri);

		return count;
	}

	/**
	 * Returns one MIME string for every registered code and null for URIs that do not match.
	 */
	@Override
	public String getType(Uri a_Url)
	{
		String result = null;

		switch (URL_MATCHER.match(a_Url))
		{
			case EVENT_FILTER_FEED:
			case EVENT_FILTER_FEED_ID:
			case EVENT_FILTER_CONVERSATION:
			case EVENT_FILTER_CONVERSATION_ID:
			case EVENT_FILTER_FEED_DISTINCT:
			case EVENT_FILTER_CONVERSATION_DISTINCT:
			case EVENT_FILTER_FEED_DISTINCT_ID:
			case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			case EVENT:
			case EVENT_ID:
			case EVENT_DISTINCT:
			case EVENT_DISTINCT_ID:
			case EVENT_FILTER_LINK:
			case EVENT_FILTER_LINK_ID:
			case EVENT_FILTER_LINK_DISTINCT:
			case EVENT_FILTER_LINK_DISTINCT_ID:
			case EVENT_GROUP_BY_TYPE:
			case EVENT_FILTER_FEED_AND_LINK:
			case EVENT_FILTER_FEED_SYNC:
			case EVENT_FILTER_FEED_SYNC_ID:
			case EVENT_FILTER_MESSAGE:
			case EVENT_FILTER_MESSAGE_ID:
			case EVENT_FILTER_MESSAGE_DISTINCT:
			case EVENT_FILTER_MESSAGE_DISTINCT_ID:
			case EVENT_FILTER_CONVERSATION_AND_FEED:
			case EVENT_FILTER_CONVERSATION_AND_LINK:
			case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			{
				result = "vnd.info.cursor.dir/vnd.EVENT";
				break;
			}
		}

		return result;
	}

	@Override
	public String getProviderId()
	{
		return PROVIDER_ID;
	}

	/**
	 * Stamps _modified with the current time in a_Values when the modified parameter is absent or
	 * exactly "true" (case-sensitive). Any other value, such as "false" or "TRUE", skips it. The
	 * put changes the ContentValues object the caller passed in.
	 */
	protected void setModifiedValue(Uri a_Url, ContentValues a_Values)
	{
		String modified = a_Url
		        .getQueryParameter(MODIFIED_QUERY_PARAMETER);
		
		if (modified != null && !"true".equals(modified))
		{
			if(AppConfig.VERBOSE)
				Log.v("PHONEBOOK", TAG + "setModifiedValue false " + a_Url.toString());
		}
		else
		{
			if(AppConfig.VERBOSE)
				Log.v("PHONEBOOK", TAG + "setModifiedValue true" + a_Url.toString());

			// feed_sync, feed_sync/# and group_by_type are not listed, so writes through them are
			// never stamped.
			switch (URL_MATCHER.match(a_Url))
			{
				case EVENT_FILTER_FEED:
				case EVENT_FILTER_FEED_ID:
				case EVENT_FILTER_CONVERSATION:
				case EVENT_FILTER_CONVERSATION_ID:
				case EVENT_FILTER_FEED_DISTINCT:
				case EVENT_FILTER_CONVERSATION_DISTINCT:
				case EVENT_FILTER_FEED_DISTINCT_ID:
				case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
				case EVENT:
				case EVENT_ID:
				case EVENT_DISTINCT:
				case EVENT_DISTINCT_ID:
				case EVENT_FILTER_LINK:
				case EVENT_FILTER_LINK_ID:
				case EVENT_FILTER_LINK_DISTINCT:
				case EVENT_FILTER_LINK_DISTINCT_ID:
				case EVENT_FILTER_FEED_AND_LINK:
				case EVENT_FILTER_MESSAGE:
				case EVENT_FILTER_MESSAGE_ID:
				case EVENT_FILTER_MESSAGE_DISTINCT:
				case EVENT_FILTER_MESSAGE_DISTINCT_ID:
				case EVENT_FILTER_CONVERSATION_AND_FEED:
				case EVENT_FILTER_CONVERSATION_AND_LINK:
				case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
				{
					// Milliseconds since the epoch; it overwrites any _modified value the caller
					// supplied.
					a_Values.put("_modified", System
					        .currentTimeMillis());
					break;
				}
			}
		}
	}

	@Override
	public Cursor query(Uri a_Url, String[] a_Projection, String a_Selection,
	        String[] a_SelectionArgs, String a_Sort)
	{
		return dbQuery(a_Url, a_Projection, a_Selection, a_SelectionArgs,
		        a_Sort);
	}

	/**
	 * Applies a_Values to "event" and returns the changed row count. Collection codes use the
	 * caller's where as given; id codes prefix "_id=<id>". Exceptions from the database are caught
	 * and logged, leaving cnt at 0.
	 */
	@Override
	public int update(Uri a_Url, ContentValues a_Values, String a_Where,
	        String[] a_WhereArgs)
	{

		int cnt = 0;
		final SQLiteDatabase db     = _openHelper.getWritableDatabase();

		if (AppConfig.VERBOSE)
		{
			Log.v("PHONEBOOK", TAG + "update" + a_Url.toString());
		}

		switch (URL_MATCHER.match(a_Url))
		{
			case EVENT_FILTER_FEED:
			case EVENT_FILTER_CONVERSATION:
			case EVENT_FILTER_FEED_DISTINCT:
			case EVENT_FILTER_CONVERSATION_DISTINCT:
			case EVENT:
			case EVENT_DISTINCT:
			case EVENT_FILTER_LINK:
			case EVENT_FILTER_LINK_DISTINCT:
			case EVENT_FILTER_FEED_AND_LINK:
			case EVENT_FILTER_FEED_SYNC:
			case EVENT_FILTER_MESSAGE:
			case EVENT_FILTER_CONVERSATION_AND_FEED:
			case EVENT_FILTER_CONVERSATION_AND_LINK:
			case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			{
				// Runs before the update so the timestamp is written in the same statement as the
				// caller's values.
				setModifiedValue(a_Url, a_Values);
				try
				{
					cnt = db.update(getTableName(a_Url), a_Values, a_Where,
					        a_WhereArgs);
				}
				catch (Exception err)
				{
					Log.e(TAG, err.getMessage());
				}
				
				// Runs after the try block, so a notification is sent even when the update threw
				// or changed nothing.
				sendNotify(a_Url);
				
				break;
			}

			case EVENT_FILTER_FEED_ID:
			case EVENT_FILTER_CONVERSATION_ID:
			case EVENT_FILTER_FEED_DISTINCT_ID:
			case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			case EVENT_ID:
			case EVENT_DISTINCT_ID:
			case EVENT_FILTER_LINK_ID:
			case EVENT_FILTER_LINK_DISTINCT_ID:
			case EVENT_FILTER_FEED_SYNC_ID:
			case EVENT_FILTER_MESSAGE_ID:
			case EVENT_FILTER_MESSAGE_DISTINCT_ID:
			{
				setModifiedValue(a_Url, a_Values);
				final String segment = a_Url.getLastPathSegment();
				try
				{
					// Example: events/event/feed/42 with where "_read=0" gives _id=42 AND
					// (_read=0). Unlike the query for the same URI, no _type range is added.
					cnt = db.update(getTableName(a_Url), a_Values,
					        "_id=" + segment
					                                + (!TextUtils.isEmpty(a_Where) ? " AND ("
					                                                                 + a_Where
					                                                                 + ')'
					                                                                 : ""),
					        a_WhereArgs);
				}
				catch (Exception err)
				{
					Log.e(TAG, err.getMessage());
				}
				
				sendNotify(a_Url);
				break;
			}

			// group_by_type, message_distinct and unmatched URIs reach this default and throw.
			default:
				throw new IllegalArgumentException("Unknown URL "
				        + a_Url);
		}

		return cnt;
	}

	/**
	 * Returns "event" for every registered code and throws IllegalArgumentException otherwise.
	 * Query, insert, update and delete use it as the table name, and insert also passes it as the
	 * null-column hack.
	 */
	public String getTableName(Uri url)
	{
		switch (URL_MATCHER.match(url))
		{
			case EVENT_FILTER_FEED:
			case EVENT_FILTER_FEED_ID:
			case EVENT_FILTER_CONVERSATION:
			case EVENT_FILTER_CONVERSATION_ID:
			case EVENT_FILTER_FEED_DISTINCT:
			case EVENT_FILTER_CONVERSATION_DISTINCT:
			case EVENT_FILTER_FEED_DISTINCT_ID:
			case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			case EVENT:
			case EVENT_ID:
			case EVENT_DISTINCT:
			case EVENT_DISTINCT_ID:
			case EVENT_FILTER_LINK:
			case EVENT_FILTER_LINK_ID:
			case EVENT_FILTER_LINK_DISTINCT:
			case EVENT_FILTER_LINK_DISTINCT_ID:
			case EVENT_GROUP_BY_TYPE:
			case EVENT_FILTER_FEED_AND_LINK:
			case EVENT_FILTER_FEED_SYNC:
			case EVENT_FILTER_FEED_SYNC_ID:
			case EVENT_FILTER_MESSAGE:
			case EVENT_FILTER_MESSAGE_ID:
			case EVENT_FILTER_MESSAGE_DISTINCT:
			case EVENT_FILTER_MESSAGE_DISTINCT_ID:
			case EVENT_FILTER_CONVERSATION_AND_FEED:
			case EVENT_FILTER_CONVERSATION_AND_LINK:
			case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
				return "event";
		}

		throw new IllegalArgumentException("Unknown URL " + url);
	}

	/**
	 * Returns "" for the listed codes and null for the rest, including group_by_type and unmatched
	 * URIs; dbQuery consults it only when the caller gives no sort.
	 */
	public String getDefaultSortOrder(Uri url)
	{
		switch (URL_MATCHER.match(url))
		{
			case EVENT_FILTER_FEED:
			case EVENT_FILTER_FEED_ID:
			case EVENT_FILTER_CONVERSATION:
			case EVENT_FILTER_CONVERSATION_ID:
			case EVENT_FILTER_FEED_DISTINCT:
			case EVENT_FILTER_CONVERSATION_DISTINCT:
			case EVENT_FILTER_FEED_DISTINCT_ID:
			case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			case EVENT:
			case EVENT_ID:
			case EVENT_DISTINCT:
			case EVENT_DISTINCT_ID:
			case EVENT_FILTER_LINK:
			case EVENT_FILTER_LINK_ID:
			case EVENT_FILTER_LINK_DISTINCT:
			case EVENT_FILTER_LINK_DISTINCT_ID:
			case EVENT_FILTER_FEED_AND_LINK:
			case EVENT_FILTER_FEED_SYNC:
			case EVENT_FILTER_FEED_SYNC_ID:
			case EVENT_FILTER_MESSAGE:
			case EVENT_FILTER_MESSAGE_ID:
			case EVENT_FILTER_MESSAGE_DISTINCT:
			case EVENT_FILTER_MESSAGE_DISTINCT_ID:
			case EVENT_FILTER_CONVERSATION_AND_FEED:
			case EVENT_FILTER_CONVERSATION_AND_LINK:
			case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
				return "";
		}

		return null;
	}

	/**
	 * Maps each code to its collection URI on Event; an id form maps to the same URI as its
	 * collection. insert appends the new row id to the result. group_by_type and unmatched URIs
	 * throw.
	 */
	public Uri getContentUri(Uri url)
	{
		switch (URL_MATCHER.match(url))
		{
			case EVENT_FILTER_FEED:
			case EVENT_FILTER_FEED_ID:
			{
				return Event.CONTENT_FILTER_FEED_URI;
			}

			case EVENT_FILTER_CONVERSATION:
			case EVENT_FILTER_CONVERSATION_ID:
			{
				return Event.CONTENT_FILTER_CONVERSATION_URI;
			}

			case EVENT_FILTER_FEED_DISTINCT:
			case EVENT_FILTER_FEED_DISTINCT_ID:
			{
				return Event.CONTENT_FILTER_FEED_DISTINCT_URI;
			}

			case EVENT_FILTER_CONVERSATION_DISTINCT:
			case EVENT_FILTER_CONVERSATION_DISTINCT_ID:
			{
				return Event.CONTENT_FILTER_CONVERSATION_DISTINCT_URI;
			}

			case EVENT:
			case EVENT_ID:
			{
				return Event.CONTENT_URI;
			}

			case EVENT_DISTINCT:
			case EVENT_DISTINCT_ID:
			{
				return Event.CONTENT_DISTINCT_URI;
			}

			case EVENT_FILTER_LINK:
			case EVENT_FILTER_LINK_ID:
			{
				return Event.CONTENT_FILTER_LINK_URI;
			}

			case EVENT_FILTER_LINK_DISTINCT:
			case EVENT_FILTER_LINK_DISTINCT_ID:
			{
				return Event.CONTENT_FILTER_LINK_DISTINCT_URI;
			}

			case EVENT_FILTER_FEED_AND_LINK:
			{
				return Event.CONTENT_FILTER_FEED_AND_LINK_URI;
			}

			case EVENT_FILTER_FEED_SYNC:
			case EVENT_FILTER_FEED_SYNC_ID:
			{
				return Event.CONTENT_SYNC_URI;
			}
			case EVENT_FILTER_MESSAGE:
			case EVENT_FILTER_MESSAGE_ID:
			{
				return Event.CONTENT_FILTER_MESSAGE_URI;
			}

			case EVENT_FILTER_MESSAGE_DISTINCT:
			case EVENT_FILTER_MESSAGE_DISTINCT_ID:
			{
				return Event.CONTENT_FILTER_MESSAGE_DISTINCT_URI;
			}
			
			case EVENT_FILTER_CONVERSATION_AND_FEED:
			{
				return Event.CONTENT_FILTER_CONVERSATON_AND_FEED_URI;
			}

			case EVENT_FILTER_CONVERSATION_AND_LINK:
			{
				return Event.CONTENT_FILTER_CONVERSATION_AND_LINK_URI;
			}
			case EVENT_FILTER_CONVERSATION_AND_LINK_DISTINCT:
			{
				return Event.CONTENT_FILTER_CONVERSATION_AND_LINK_DISTINCT_URI;
			}

			default:
			{
				throw new IllegalArgumentException("Unknown URL " + url);
			}
		}
	}

	/**
	 * Inserts one row into "event" and returns the collection URI for the request with the new row
	 * id appended. A null a_InitialValues is replaced by an empty ContentValues so
	 * setModifiedValue has something to write into.
	 */
	@Override
	public Uri insert(Uri a_Url, ContentValues a_InitialValues)
	{
		ContentValues values;
		long          rowID;
		Uri           uri = null;

		if (AppConfig.VERBOSE)
		{
			Log.v("PHONEBOOK", TAG + "insert " + a_Url.toString());
		}

		if (a_InitialValues != null)
		{
			values = a_InitialValues;
		}
		else
		{
			values = new ContentValues();
		}

		final SQLiteDatabase db     = _openHelper.getWritableDatabase();
		// Stamps _modified before the insert, subject to the modified parameter.
		setModifiedValue(a_Url, values);
		rowID = db.insert(getTableName(a_Url), getTableName(a_Url), values);
		// SQLiteDatabase.insert returns -1 on failure, so only positive ids go on to build a URI.
		if (rowID > 0)
		{
			uri = getContentUri(a_Url);
		}

		// getContentUri throws instead of returning null for unmapped codes, so uri is null here
		// only when the insert failed; that case is raised as SQLException.
		if (uri == null)
		{
			throw new SQLException("Failed to insert row into " + a_Url);
		}
		// Example: a new row 42 inserted through events/event/feed returns
		// Event.CONTENT_FILTER_FEED_URI followed by /42.
		uri = Uri.withAppendedPath(uri, Long.toString(rowID));

		// The notification uses the request URI, not the returned item URI.
		sendNotify(a_Url);

		return uri;
	}

	/**
	 * With a_DatabaseAlreadyExist false, creates the table and its three indexes. With true, it
	 * drops them and calls itself with false, so existing rows are lost. SQLException is caught
	 * and logged, leaving any steps already run in place.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, boolean a_DatabaseAlreadyExist)
	{
		try
		{
			if (!a_DatabaseAlreadyExist)
			{
				if (AppConfig.DEBUG)
				{
					Log.d("PHONEBOOK", TAG + "Create event table");
				}
				// IF NOT EXISTS keeps this statement from failing when the table exists;
				// _datasizemax defaults to 4000 on rows inserted without it.
				db.execSQL("create table IF NOT EXISTS event ("
				        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				        + "_mergeid INTEGER, "
				        + "_type INTEGER, "
				        + "_read INTEGER, "
				        + "_status INTEGER, "
				        + "_priority INTEGER, "
				        + "_begin INTEGER, "
				        + "_end INTEGER, "
				        + "_msisdn TEXT, "
				        + "_data TEXT, "
				        + "_datasizemax INTEGER default '4000', "
				        + "_lparam INTEGER, "
				        + "_created INTEGER, "
				        + "_modified INTEGER, "
				        + "_contactid INTEGER, "
				        + "_profileid INTEGER, "
				        + "_exid INTEGER, "
				        + "_service INTEGER, "
				        + "_source INTEGER, "
				        + "_display_name TEXT, "
				        + "_rawcontactid INTEGER, "
				        + "_contactlookupkey TEXT, "
				        + "_xmppid TEXT"
				        + ");");

				// These indexes cover _mergeid, used by the GROUP BY and the message join, _type,
				// used by the range filters, and _contactid, used by the syncids join. CREATE
				// INDEX has no IF NOT EXISTS, so an existing index raises SQLException, which the
				// catch below logs.
				db.execSQL("CREATE INDEX eventIndex ON event ("
				        + "_mergeid" + ");");
				db.execSQL("CREATE INDEX eventIndexType ON event ("
				        + "_type" + ");");
				db.execSQL("CREATE INDEX eventIndexContactId ON event ("
				        + "_contactid" + ");");
			}
			else
			{
				// In SQLite, dropping a table also drops its indexes, so the DROP INDEX IF EXISTS
				// statements that follow finish without error.
				db.execSQL("DROP TABLE IF EXISTS event");
				db.execSQL("DROP INDEX IF EXISTS eventIndexType");
				db.execSQL("DROP INDEX IF EXISTS eventIndexContactId");
				db.execSQL("DROP INDEX IF EXISTS eventIndex");
				onCreate(db, false);
			}
		}
		catch (SQLException e)
		{
			Log.e("ERROR", e.toString());
		}
	}

	/**
	 * Records a_newVersion in EVENT_DATABASE_VERSION on every call, then drops and rebuilds the
	 * table only when the version rises; an equal or lower version leaves the data as it is. This
	 * method has no try block, so a SQLException from the drops reaches the caller, while errors
	 * inside onCreate are caught there.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase a_Db, int a_oldVersion,
	        int a_newVersion)
	{// onUpgrade
		if (AppConfig.DEBUG)
		{
			Log.d("PHONEBOOK", TAG + "Upgrading database from version "
			        + a_oldVersion + " to " + a_newVersion
			        + ", which will destroy all old data");
		}

		EVENT_DATABASE_VERSION = a_newVersion;

		if (a_oldVersion < a_newVersion)
		{
			a_Db.execSQL("DROP TABLE IF EXISTS event");
			a_Db.execSQL("DROP INDEX IF EXISTS eventIndexType");
			a_Db.execSQL("DROP INDEX IF EXISTS eventIndexContactId");
			a_Db.execSQL("DROP INDEX IF EXISTS eventIndex");

			onCreate(a_Db, false);
		}
	}// onUpgrade

}// EventProvider
