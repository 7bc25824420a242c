package com.dalvato.service.rcs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Person information
 */
public class PersonInfos implements Parcelable
{
	public String Uri;
	public String IconUrl;
	public String IconVersion;
	public String Website;
	public String Note;
	public String DisplayName;
	public long Date;
	public int Availability;
	public long UntilDate;
	public byte[] Photo;

	/**
	 * Instantiate a person
	 * @param a_Uri					Uri of the user (URI, telephone number)
	 * @param a_DisplayName			Display name given by the user for the contact
	 * @param a_Timestamp			"Since when ?". For display or note modification
	 * @param a_Note				Note from the distant user
	 * @param a_IconUrl				URL of the person's icon
	 * @param a_IconVersion			Version of the person's icon
	 * @param a_Website				Website of a user.
	 */
	public PersonInfos(String a_Uri, String a_DisplayName, long a_Timestamp, String a_Note, String a_IconUrl, String a_IconVersion, String a_Website, int a_Activity, long a_Until)
	{
		Uri = filterNull(a_Uri);
		Date = a_Timestamp;
		Note = filterNull(a_Note);
		IconUrl = filterNull(a_IconUrl);
		IconVersion = filterNull(a_IconVersion);
		Website = filterNull(a_Website);
		DisplayName = a_DisplayName;
		Availability = a_Activity;
		UntilDate = a_Until;
	}

	/**
	 * Filter to null string
	 * @param a_Value		Value to filter
	 * @return				Value or null
	 */
	private String filterNull(String a_Value)
	{
		// Only the exact, case-sensitive text "null" becomes a real null. For example, "NULL" and
		// "" are kept unchanged.
		return (a_Value != null && a_Value.equals("null")? null : a_Value);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * toString()
	 */
	public String toString()
	{
		return "[Uri = " + Uri + ", DisplayName = " + DisplayName + ", Date = " + Date + ", Note = " + Note + ", IconUrl = " + IconUrl + ", IconVersion = " + IconVersion + ", Website = " + Website + ", Activity = " + Availability + ", Until = " + UntilDate + "]"	;
	}

	/**
	 * Store data to parcel
	 * @param a_Out			Destination parcel
	 * @param a_Flags		Write flags
	 */
	public void writeToParcel(Parcel a_Out, int a_Flags)
	{
		// The write order is Uri, Date, Note, IconUrl, IconVersion, Website, Availability,
		// UntilDate, DisplayName. It must stay identical to the read order in PersonInfos(Parcel), or every
		// later field is read with the wrong type or value.
		a_Out.writeString(Uri);
		a_Out.writeLong(Date);
		a_Out.writeString(Note);
		a_Out.writeString(IconUrl);
		a_Out.writeString(IconVersion);
		a_Out.writeString(Website);
		a_Out.writeInt(Availability);
		a_Out.writeLong(UntilDate);
		a_Out.writeString(DisplayName);
	}

	/** Creator for parcelable use */
	public static final Parcelable.Creator<PersonInfos> CREATOR = new Parcelable.Creator<PersonInfos>()
	{
		public PersonInfos createFromParcel(Parcel a_In)
		{
			return new PersonInfos(a_In);
		}
		public PersonInfos[] newArray(int aSize)
		{
			return new PersonInfos[aSize];
		}
	};

	/**
	 * Instantiate from parcel
	 * @param a_In		Source parcel
	 */
	protected PersonInfos(Parcel a_In)
	{
		// Strings read back from the parcel, except DisplayName, go through filterNull again, so a "null" text value
		// comes back as a real null, just as it does in the public constructor.
		Uri = filterNull(a_In.readString());
		Date = a_In.readLong();
		Note = filterNull(a_In.readString());
		IconUrl = filterNull(a_In.readString());
		IconVersion = filterNull(a_In.readString());
		Website = filterNull(a_In.readString());
		Availability = a_In.readInt();
		UntilDate = a_In.readLong();
		DisplayName = a_In.readString();
	}
}
