package com.dalvato.service.rcs;

import android.os.Parcel;
import android.os.Parcelable;

public class Message  implements Parcelable {

	public String From;
	public String Body;
	public long When;

	/**
	 * Instantiate message item
	 * @param a_From		Distant from user
	 * @param a_Body		Text to send
	 * @param a_When		Time of message
	 */
	public Message(String a_From, String a_Body, long a_When)
	{
		// Add SIP scheme when necessary
		From = a_From != null && !a_From.startsWith("sip:") && !a_From.startsWith("tel:")? "sip:" + a_From : a_From;
		Body = a_Body;
		When = a_When;
	}

	public int describeContents()
	{
		return 0;
	}

	public void writeToParcel( Parcel a_Out, int a_Flags ) {
		// The write order From, When, Body must match the read order in Message(Parcel).
		a_Out.writeString(From);
		a_Out.writeLong(When);
		a_Out.writeString(Body);
	}

	public static final Parcelable.Creator<Message> CREATOR
	= new Parcelable.Creator<Message>() {
		public Message createFromParcel(Parcel a_In) {
			return new Message(a_In);
		}

		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	protected Message(Parcel a_In) {
		// The parcel constructor does not add the "sip:" scheme, so From is restored exactly as it
		// was written.
		From = a_In.readString();
		When = a_In.readLong();
		Body = a_In.readString();
	}

	/**
	 * toString()
	 */
	public String toString()
	{
		return "[From = " + From + ", Body = " + Body + ", When = " + When + "]";
	}
}
