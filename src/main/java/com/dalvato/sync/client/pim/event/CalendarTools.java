package com.dalvato.sync.client.pim.event;

import android.net.Uri;
import android.provider.CalendarContract;

/**
 * Where the calendar events are and the columns BEvent reads, in its order.
 */
public class CalendarTools {

	/** _id, title, eventLocation, description, dtstart, dtend, allDay, duration, rrule */
	public static final String[] EVENTS_PROJECTION = { CalendarContract.Events._ID, CalendarContract.Events.TITLE,
			CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.DTSTART,
			CalendarContract.Events.DTEND, CalendarContract.Events.ALL_DAY, CalendarContract.Events.DURATION,
			CalendarContract.Events.RRULE };

	public static Uri getEventsUri() {
		return CalendarContract.Events.CONTENT_URI;
	}
}
