package com.dalvato.service.event;

import android.net.Uri;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * Uris of the event table held by EventProvider (provider id "events"), one per filter the
 * provider knows: feeds (_type<=6), links (7..99), conversations (>=100), messages (>=101), their
 * distinct (one row per _mergeid) forms, the sync join and the timeline grouped by type.
 */
public final class Event
{
	public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri(EventProvider.PROVIDER_ID, "event");

	public static final Uri CONTENT_FILTER_FEED_URI = Uri.withAppendedPath(CONTENT_URI, "feed");

	public static final Uri CONTENT_SYNC_URI = Uri.withAppendedPath(CONTENT_URI, "feed_sync");

	public static final Uri CONTENT_FILTER_LINK_URI = Uri.withAppendedPath(CONTENT_URI, "link");

	public static final Uri CONTENT_FILTER_FEED_AND_LINK_URI = Uri.withAppendedPath(CONTENT_URI, "feedandlink");

	public static final Uri CONTENT_FILTER_CONVERSATON_AND_FEED_URI = Uri.withAppendedPath(CONTENT_URI, "conversationandfeed");

	public static final Uri CONTENT_FILTER_CONVERSATION_AND_LINK_URI = Uri.withAppendedPath(CONTENT_URI, "conversationandlink");

	public static final Uri CONTENT_FILTER_MESSAGE_URI = Uri.withAppendedPath(CONTENT_URI, "message");

	public static final Uri CONTENT_FILTER_CONVERSATION_URI = Uri.withAppendedPath(CONTENT_URI, "conversation");

	public static final Uri CONTENT_DISTINCT_URI = Uri.withAppendedPath(CONTENT_URI, "distinct");

	public static final Uri CONTENT_FILTER_FEED_DISTINCT_URI = Uri.withAppendedPath(CONTENT_URI, "feed_distinct");

	public static final Uri CONTENT_FILTER_LINK_DISTINCT_URI = Uri.withAppendedPath(CONTENT_URI, "link_distinct");

	public static final Uri CONTENT_FILTER_MESSAGE_DISTINCT_URI = Uri.withAppendedPath(CONTENT_URI, "message_distinct");

	public static final Uri CONTENT_FILTER_CONVERSATION_DISTINCT_URI = Uri.withAppendedPath(CONTENT_URI, "conversation_distinct");

	public static final Uri CONTENT_FILTER_CONVERSATION_AND_LINK_DISTINCT_URI = Uri.withAppendedPath(CONTENT_URI, "conversationandlink_distinct");

	public static final Uri CONTENT_GROUP_BY_TYPE_URI = Uri.withAppendedPath(CONTENT_URI, "group_by_type");

	private Event()
	{
	}
}
