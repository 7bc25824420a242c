/*
 * Immutable status posted by the user or a friend. COMPARATOR_DATE and sortByDate order statuses
 * by ascending date. withUpdatedDate builds a copy that differs in its date and comment count.
 */
package com.dalvato.socialnetwork.client;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A status posted by the user or a friend.
 */
public final class Status {

	public final String statusId;
	public final String friendId;

	public final String text;
	public final String pictureThumbnailUrl;

	/**
	 * Boxed Long timestamp that the date comparators read to order statuses.
	 */
	public final Long date;

	/**
	 * Deprecated count; withUpdatedDate does not copy it but sets it to 0.
	 */
	@Deprecated
	public final int commentCount;

	public final String permalink;

	public Status(final String statusId, final String friendId, final String text, final String pictureThumbnailUrl, final Long date, final int commentCount, final String permalink) {
		this.statusId = statusId;
		this.friendId = friendId;
		this.text = text;
		this.pictureThumbnailUrl = pictureThumbnailUrl;
		this.date = date;
		this.commentCount = commentCount;
		this.permalink = permalink;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("Status [statusId=");
		builder.append(this.statusId);
		builder.append(", friendId=");
		builder.append(this.friendId);
		builder.append(", text=");
		builder.append(this.text);
		builder.append(", pictureThumbnailUrl=");
		builder.append(this.pictureThumbnailUrl);
		builder.append(", date=");
		builder.append(this.date);
		builder.append(", commentCount=");
		builder.append(this.commentCount);
		builder.append(", permalink=");
		builder.append(this.permalink);
		builder.append("]");
		return builder.toString();
	}

	public final static Comparator<Status> COMPARATOR_DATE = new Comparator<Status>() {
		@Override
		public int compare(final Status object1, final Status object2) {
			// Uses Long.compareTo for ascending order: dates 100 and 200 put the first status
			// ahead of the second.
			return object1.date.compareTo(object2.date);
		}
	};

	public static void sortByDate(final List<Status> toSort) {
		// Sorts the given list in place. Collections.sort is stable, so statuses with equal dates
		// keep their relative order.
		Collections.sort(toSort, COMPARATOR_DATE);
	}

	public static Status withUpdatedDate(final Status from, final Long newDate) {
		// Copies id, friend, text, thumbnail and permalink, takes the new date, and resets
		// commentCount to 0 instead of copying it.
		return new Status(from.statusId, from.friendId, from.text, from.pictureThumbnailUrl, newDate, 0, from.permalink);
	}

}
