/*
 * Immutable friend profile that can be passed between Android components through Parcelable.
 * writeToParcel and CREATOR.createFromParcel must handle the fields in exactly the same order. The
 * nullable birthday parts and lastUpdate cannot be written as null primitives, so they are encoded
 * as -1 and decoded back to null. toString shortens the photo bytes to their first ten values, and
 * the display-name comparator sorts friends case-insensitively.
 */
package com.dalvato.socialnetwork.client;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Represents a friend from social network.
 */
public final class SocialNetworkFriend implements Parcelable {

	public final String snFriendId;

	public final String displayName;

	public final String firstName;
	public final String lastName;
	public final String photoUrl;
	/**
	 * May be null; writeByteArray and createByteArray carry a null array through the parcel
	 * unchanged.
	 */
	public final byte[] photoData; //nullable

	/**
	 * Each birthday part may be null. The parcel uses -1 to mean null, so a real value of -1 would
	 * come back as null.
	 */
	public final Integer birthDayYear;
	public final Integer birthDayMonth;
	public final Integer birthDayDay;

	public final String website;
	public final String extra1;
	public final String extra2;
	public final String extra3;

	/**
	 * Parcelled as milliseconds, with -1 meaning null. A Date at exactly -1 ms would therefore
	 * come back as null.
	 */
	public final Date lastUpdate;

	public SocialNetworkFriend(final String snFriendId, final String displayName, final String firstName, final String lastName, final String photoUrl, final byte[] photoData,
			final Integer birthDayYear, final Integer birthDayMonth, final Integer birthDayDay, final String website, final String extra1, final String extra2, final String extra3, final Date lastUpdate) {
		this.snFriendId = snFriendId;
		this.displayName = displayName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.photoUrl = photoUrl;
		this.photoData = photoData;
		this.birthDayYear = birthDayYear;
		this.birthDayMonth = birthDayMonth;
		this.birthDayDay = birthDayDay;
		this.website = website;
		this.extra1 = extra1;
		this.extra2 = extra2;
		this.extra3 = extra3;
		this.lastUpdate = lastUpdate;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("SocialNetworkFriend [snFriendId=");
		builder.append(this.snFriendId);
		builder.append(", displayName=");
		builder.append(this.displayName);
		builder.append(", firstName=");
		builder.append(this.firstName);
		builder.append(", lastName=");
		builder.append(this.lastName);
		builder.append(", photoUrl=");
		builder.append(this.photoUrl);
		builder.append(", photoData=");
		// A null array prints as "null". Otherwise at most ten bytes are shown; a 500-byte photo
		// shows only its first ten values.
		builder.append(this.photoData != null ? this.arrayToString(this.photoData, this.photoData.length, 10) : null);
		builder.append(", birthDayYear=");
		builder.append(this.birthDayYear);
		builder.append(", birthDayMonth=");
		builder.append(this.birthDayMonth);
		builder.append(", birthDayDay=");
		builder.append(this.birthDayDay);
		builder.append(", website=");
		builder.append(this.website);
		builder.append(", extra1=");
		builder.append(this.extra1);
		builder.append(", extra2=");
		builder.append(this.extra2);
		builder.append(", extra3=");
		builder.append(this.extra3);
		builder.append(", lastUpdate=");
		builder.append(this.lastUpdate);
		builder.append("]");
		return builder.toString();
	}

	/**
	 * Prints at most maxLen elements in brackets with no marker for the rest: len 25 and maxLen 10
	 * give ten comma-separated values. Only byte arrays have their elements printed.
	 */
	private String arrayToString(final Object array, final int len, final int maxLen) {
		final StringBuilder builder = new StringBuilder();
		builder.append("[");
		// The bound is the smaller of the real length and the cap, so short arrays are never read
		// past their end.
		for (int i = 0, l = Math.min(len, maxLen); i < l; i++) {
			if (i > 0) {
				builder.append(", ");
			}
			if (array instanceof byte[]) {
				builder.append(((byte[]) array)[i]);
			}
		}
		builder.append("]");
		return builder.toString();
	}

	public static final Parcelable.Creator<SocialNetworkFriend> CREATOR = new Parcelable.Creator<SocialNetworkFriend>() {

		@Override
		public SocialNetworkFriend createFromParcel(final Parcel source) {
			final String snFriendId = source.readString();
			final String displayName = source.readString();
			final String firstName = source.readString();
			final String lastName = source.readString();
			final String photoUrl = source.readString();
			// Returns null when writeToParcel wrote a null array.
			final byte[] photoData = source.createByteArray();
			// The sentinel -1 written for a missing value turns back into null here; the month and
			// day below follow the same rule.
			Integer birthDayYear = Integer.valueOf(source.readInt());
			if (birthDayYear.intValue() == -1) {
				birthDayYear = null;
			}
			Integer birthDayMonth = Integer.valueOf(source.readInt());
			if (birthDayMonth.intValue() == -1) {
				birthDayMonth = null;
			}
			Integer birthDayDay = Integer.valueOf(source.readInt());
			if (birthDayDay.intValue() == -1) {
				birthDayDay = null;
			}
			final String website = source.readString();
			final String extra1 = source.readString();
			final String extra2 = source.readString();
			final String extra3 = source.readString();
			Date lastUpdate = null;
			// -1L is the null sentinel written by writeToParcel; any other value becomes a Date.
			final long lastUpdateLong = source.readLong();
			if (lastUpdateLong != -1L) {
				lastUpdate = new Date(lastUpdateLong);
			}

			// The argument order matches the order in which the fields were read.
			return new SocialNetworkFriend(snFriendId, displayName, firstName, lastName, photoUrl, photoData, birthDayYear, birthDayMonth, birthDayDay, website, extra1, extra2, extra3, lastUpdate);
		}

		@Override
		public SocialNetworkFriend[] newArray(final int size) {
			return new SocialNetworkFriend[size];
		}
	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The write order here must match the read order in createFromParcel exactly; adding or
		// reordering a field means changing both places.
		dest.writeString(this.snFriendId);
		dest.writeString(this.displayName);
		dest.writeString(this.firstName);
		dest.writeString(this.lastName);
		dest.writeString(this.photoUrl);
		dest.writeByteArray(this.photoData);
		// A null birthday part is written as -1, which createFromParcel turns back into null.
		dest.writeInt(this.birthDayYear != null ? this.birthDayYear.intValue() : -1);
		dest.writeInt(this.birthDayMonth != null ? this.birthDayMonth.intValue() : -1);
		dest.writeInt(this.birthDayDay != null ? this.birthDayDay.intValue() : -1);
		dest.writeString(this.website);
		dest.writeString(this.extra1);
		dest.writeString(this.extra2);
		dest.writeString(this.extra3);
		dest.writeLong(this.lastUpdate != null ? this.lastUpdate.getTime() : -1L);
	}

	/** Sort using an alphabetical order (on display name). */
	public final static Comparator<SocialNetworkFriend> COMPARATOR_DISPLAY_NAME = new Comparator<SocialNetworkFriend>() {
		@Override
		public int compare(final SocialNetworkFriend object1, final SocialNetworkFriend object2) {
			// Case-insensitive comparison, so "alice" sorts before "Bob". Both display names must
			// be non-null.
			return object1.displayName.compareToIgnoreCase(object2.displayName);
		}
	};

	public static void sortByDisplayName(final List<SocialNetworkFriend> toSort) {
		// Sorts the given list in place, so it must be modifiable. Collections.sort is stable, so
		// names that differ only in case keep their existing order.
		Collections.sort(toSort, COMPARATOR_DISPLAY_NAME);
	}

}
