/*
 * Holds a contact's fields grouped by kind (birthdays, emails, names, notes, organizations,
 * phones, photos, postal addresses) and carries them across a Parcel. writeToParcel packs all
 * eight lists into one Bundle, each under the name of its kind. CREATOR hands the Parcel to the
 * private constructor, which reads them back with the same keys, so a key renamed on one side only
 * leaves that list null after unparceling. toString prints only the lists that are non-null and
 * non-empty.
 */
package com.dalvato.contactui;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalvato.contact.ContactAccess;

import java.util.ArrayList;

public class ContactFields implements Parcelable {

	/**
	 * These capacities only size the backing arrays; each list still grows past them as entries
	 * are added.
	 */
	ArrayList<ContactAccess.ContactField> birthdays = new ArrayList<ContactAccess.ContactField>(1);
	ArrayList<ContactAccess.ContactField> emails = new ArrayList<ContactAccess.ContactField>(5);
	ArrayList<ContactAccess.ContactField> names = new ArrayList<ContactAccess.ContactField>(1);
	ArrayList<ContactAccess.ContactField> notes = new ArrayList<ContactAccess.ContactField>(2);
	ArrayList<ContactAccess.ContactField> organizations = new ArrayList<ContactAccess.ContactField>(2);
	ArrayList<ContactAccess.ContactField> phones = new ArrayList<ContactAccess.ContactField>(5);
	ArrayList<ContactAccess.ContactField> photos = new ArrayList<ContactAccess.ContactField>(1);
	ArrayList<ContactAccess.ContactField> postals = new ArrayList<ContactAccess.ContactField>(3);

	public ContactFields() {
	}

	/**
	 * The class loader lets the Bundle rebuild the ContactField elements. A key that is missing
	 * from the Bundle gives null here, replacing the empty list set by the field initializer.
	 */
	private ContactFields(Parcel in) {
		Bundle bundle = in.readBundle(ContactFields.class.getClassLoader());
		this.birthdays = bundle.getParcelableArrayList("birthdays");
		this.emails = bundle.getParcelableArrayList("emails");
		this.names = bundle.getParcelableArrayList("names");
		this.notes = bundle.getParcelableArrayList("notes");
		this.organizations = bundle.getParcelableArrayList("organizations");
		this.phones = bundle.getParcelableArrayList("phones");
		this.photos = bundle.getParcelableArrayList("photos");
		this.postals = bundle.getParcelableArrayList("postals");
	}

	/**
	 * Android finds this static field by name when it rebuilds a ContactFields from a Parcel, so
	 * it must stay public, static and named CREATOR.
	 */
	public static final Parcelable.Creator<ContactFields> CREATOR = new Parcelable.Creator<ContactFields>() {
		@Override
		public ContactFields createFromParcel(Parcel in) {
			return new ContactFields(in);
		}

		@Override
		public ContactFields[] newArray(int size) {
			return new ContactFields[size];
		}
	};

	@Override
	public String toString() {
		// Each entry is followed by ", " except postals. For example, with only emails filled the
		// result is "ContactFields [\n\temails=[...], ]".
		return "ContactFields [" 
				+ (birthdays != null && !birthdays.isEmpty() ? "\tbirthdays=" + birthdays + ", " : "")
				+ (emails != null && !emails.isEmpty() ? "\n\temails=" + emails + ", " : "")
				+ (names != null && !names.isEmpty() ? "\n\tnames=" + names + ", " : "")
				+ (notes != null && !notes.isEmpty() ? "\n\tnotes=" + notes + ", " : "")
				+ (organizations != null && !organizations.isEmpty() ? "\n\torganizations=" + organizations + ", " : "")
				+ (phones != null && !phones.isEmpty() ? "\n\tphones=" + phones + ", " : "")
				+ (photos != null && !photos.isEmpty() ? "\n\tphotos=" + photos + ", " : "")
				+ (postals != null && !postals.isEmpty() ? "\n\tpostals=" + postals : "") + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Storing each list under a key means the read side does not depend on the order in which
		// lists are written.
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("birthdays", this.birthdays);
		bundle.putParcelableArrayList("emails", this.emails);
		bundle.putParcelableArrayList("names", this.names);
		bundle.putParcelableArrayList("notes", this.notes);
		bundle.putParcelableArrayList("organizations", this.organizations);
		bundle.putParcelableArrayList("phones", this.phones);
		bundle.putParcelableArrayList("photos", this.photos);
		bundle.putParcelableArrayList("postals", this.postals);
		dest.writeBundle(bundle);
	}

}
