/*
 * Immutable record pairing a device contact (its id and display name) with a social-network friend
 * and an integer distance, passed across processes as list elements in IMatchingService replies.
 * CREATOR rebuilds an instance by reading fields in the same order writeToParcel writes them.
 * COMPARATOR orders matches by ascending distance, then by display name.
 */
package com.dalvato.socialnetwork.matching;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalvato.socialnetwork.client.SocialNetworkFriend;

import java.util.Comparator;

public final class Match implements Parcelable {

	/**
	 * The read order here (long, parcelable, int, string) must mirror writeToParcel exactly, or
	 * every later field is misread.
	 */
	public static final Creator<Match> CREATOR = new Creator<Match>() {

		@Override
		public Match createFromParcel(Parcel in) {
			long androidContactId = in.readLong();
			// readParcelable loads the stored class by name, so it needs a class loader that can
			// see SocialNetworkFriend.
			SocialNetworkFriend socialNetworkFriend = in.readParcelable(SocialNetworkFriend.class.getClassLoader());
			int distance = in.readInt();
			String androidContactDisplayName = in.readString();
			return new Match(androidContactId, socialNetworkFriend, distance, androidContactDisplayName);
		}

		@Override
		public Match[] newArray(int size) {
			return new Match[size];
		}
	};

	public static final Comparator<Match> COMPARATOR = new Comparator<Match>() {

		@Override
		public int compare(Match object1, Match object2) {
			// Comparing instead of subtracting keeps the result correct even when the distances
			// are far apart enough for their difference to overflow an int.
			if (object1.distance < object2.distance) {
				return -1;
			} else if (object1.distance > object2.distance) {
				return 1;
			} else {
				// Equal distances fall back to String ordering, so display names must be non-null
				// here; for example, distance 2 with "Ann" against distance 2 with "Bob" gives a
				// negative result, so Ann sorts first.
				return object1.androidContactDisplayName.compareTo(object2.androidContactDisplayName);
			}
		}
	};

	public final long androidContactId;
	
	public final SocialNetworkFriend socialNetworkFriend;
	
	public final int distance;
	
	public final String androidContactDisplayName;
	
	public Match(long androidContactId, SocialNetworkFriend socialNetworkFriend, int distance, String androidContactDisplayName) {
		super();
		this.androidContactId = androidContactId;
		this.socialNetworkFriend = socialNetworkFriend;
		this.distance = distance;
		this.androidContactDisplayName = androidContactDisplayName;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(androidContactId);
		// writeParcelable records the friend's class name before its data and also accepts null,
		// which CREATOR then reads back as null.
		dest.writeParcelable(socialNetworkFriend, flags);
		dest.writeInt(distance);
		dest.writeString(androidContactDisplayName);
	}

	@Override
	public String toString() {
		return "Match [androidContactId=" + androidContactId
				+ ", socialNetworkFriend=" + socialNetworkFriend
				+ ", distance=" + distance + ", androidContactDisplayName="
				+ androidContactDisplayName + "]";
	}
}
