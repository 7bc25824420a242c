package com.dalvato.contact;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dalvato.account.ContactAccount;

/**
 * This class contains information identifying a contact. It can be used to
 * easily set/update relative information from other contact identifiers.
 */
public abstract class ContactHandle implements Parcelable {

	/** debug prefix */
	private static final String TAG = "ContactHandle - ";

	/** {@link ContactId} */
	public long ContactId = -1;

	/** {@link LookupKey} */
	public String LookupKey = null;

	/** {@link RawContactId} */
	public long RawContactId = -1;

	/** current context */
	protected Context mContext = null;

	/** account the {@link RawContactId} is taken from (null: the default account) */
	public ContactAccount mContactAccount = null;

	/** take the {@link RawContactId} only from a writable account */
	protected boolean LoadWritableOnly = false;

	/**
	 * Unparceling goes through the factory, so the concrete subclass is chosen by the SDK of the
	 * reading process, not by the subclass that wrote the parcel. The context is never parceled,
	 * so the result has none until setContext is called.
	 */
	public static final Parcelable.Creator<ContactHandle> CREATOR = new Parcelable.Creator<ContactHandle>() {
		@Override
		public ContactHandle createFromParcel(Parcel a_In) {
			return ContactAccessFactory.createFromParcel(a_In);
		}

		@Override
		public ContactHandle[] newArray(int size) {
			return new ContactHandle[size];
		}
	};

	/**
	 * Default constructor. Creates an empty ContactHandle.
	 */
	protected ContactHandle() {
		reset();
	}

	/**
	 * Constructor with a context & the {@link ContactId}.
	 * 
	 * @param a_Context
	 *            current {@link Context}
	 * @param a_ContactId
	 *            associated {@link ContactId}
	 */
	protected ContactHandle(final Context a_Context, final long a_ContactId) {
		mContext = a_Context;
		ContactId = a_ContactId;

		// Lookups run only with a context and a positive ContactId. Otherwise the given ContactId
		// is kept with LookupKey null and RawContactId -1; for example (null, 12) gives
		// RawContactId -1, ContactId 12, LookupKey null.
		if (mContext != null && ContactId > 0) {
			setLookupKey();
			setRawContactId();
		} else {
			LookupKey = null;
			RawContactId = -1;
		}
	}

	/**
	 * Constructor with a context & the {@link ContactId}, the {@link RawContactId} taken from a
	 * writable account only if a_WritableOnly.
	 */
	protected ContactHandle(final Context a_Context, final long a_ContactId, final boolean a_WritableOnly) {
		this(a_Context, a_ContactId, a_WritableOnly, null);
	}

	/**
	 * Constructor with a context & the {@link ContactId}, the {@link RawContactId} taken from
	 * the given account.
	 */
	protected ContactHandle(final Context a_Context, final long a_ContactId, final ContactAccount a_ContactAccount) {
		this(a_Context, a_ContactId, false, a_ContactAccount);
	}

	private ContactHandle(final Context a_Context, final long a_ContactId, final boolean a_WritableOnly, final ContactAccount a_ContactAccount) {
		LoadWritableOnly = a_WritableOnly;
		mContactAccount = a_ContactAccount;
		mContext = a_Context;
		ContactId = a_ContactId;
		LookupKey = null;
		RawContactId = -1;
		if (mContext != null && ContactId > 0) {
			setLookupKey();
			setRawContactId();
		}
	}

	/**
	 * Constructor with a context & both the {@link ContactId} and
	 * {@link RawContactId}. The missing data is retrieved if a context is
	 * given.
	 * 
	 * @param a_Context
	 *            current {@link Context}
	 * @param a_ContactId
	 *            associated {@link ContactId}
	 * @param a_RawContactId
	 *            default {@link RawContactId}
	 */
	protected ContactHandle(final Context a_Context, final long a_ContactId, final long a_RawContactId) {
		mContext = a_Context;

		RawContactId = a_RawContactId;
		ContactId = a_ContactId;
		LookupKey = null;

		// Without a context the IDs stay exactly as given and LookupKey stays null. With one,
		// retrieveData keeps a RawContactId above 0 and fills in only what is missing.
		if (mContext != null) {
			retrieveData();
		}
	}

	/**
	 * This constructor should be used to init a ContactHandle with default data
	 * (I.E. from database data). Don't use this constructor by itself unless
	 * you assure the data you provide are valid.
	 * 
	 * @param a_Context
	 *            current {@link Context}
	 * @param a_ContactId
	 *            associated {@link ContactId}
	 * @param a_RawContactId
	 *            default {@link RawContactId}
	 * @param a_LookupKey
	 *            associated {@link LookupKey}
	 */
	protected ContactHandle(final Context a_Context, final long a_ContactId, final long a_RawContactId, final String a_LookupKey) {
		// No query and no check here: the three values are taken as given, even if they disagree
		// with each other.
		mContext = a_Context;
		RawContactId = a_RawContactId;
		ContactId = a_ContactId;
		LookupKey = a_LookupKey;
	}

	/**
	 * Constructor with a context and an {@link Uri}. If the {@link Uri} is a
	 * raw contact based Uri, the {@link RawContactId} is taken from it,
	 * otherwise the {@link ContactId} is. If a context is given, the other
	 * IDs are then retrieved.
	 * <p>
	 * Use either {@link ContactHandle#getContactBasedUri()} or
	 * {@link ContactHandle#getRawContactBasedUri()} to retrieve a complete Uri
	 * if necessary.
	 * 
	 * @param a_Context
	 *            current {@link Context}
	 * @param a_Uri
	 *            {@link Uri}
	 */
	protected ContactHandle(final Context a_Context, final Uri a_Uri) {
		reset();

		mContext = a_Context;
		if (a_Uri != null) {
			if (isRawBasedUri(a_Uri)) {
				// The last path segment must be a decimal number. Long.parseLong throws
				// NumberFormatException otherwise, including for a Uri with no path.
				RawContactId = Long.parseLong(a_Uri.getLastPathSegment());
				if (mContext != null) {
					// ContactId must be resolved first because the lookup key is queried from it.
					setContactId();
					setLookupKey();
				}
			} else {
				ContactId = Long.parseLong(a_Uri.getLastPathSegment());
				if (mContext != null) {
					// Both queries derive from ContactId, which is already set at this point.
					setRawContactId();
					setLookupKey();
				}
			}
		}
	}

	/**
	 * Constructor with a parcel.
	 * 
	 * @param a_In
	 *            {@link Parcelable}
	 */
	protected ContactHandle(final Parcel a_In) {
		// The read order must match writeToParcel: RawContactId, ContactId, then LookupKey.
		RawContactId = a_In.readLong();
		ContactId = a_In.readLong();
		LookupKey = a_In.readString();
	}

	/**
	 * Retrieve data from database.
	 */
	protected void retrieveData() {
		if (mContext != null) {
			// A lone lookup key is the only case where ContactId is resolved from the key. If that
			// fails, ContactId becomes -1, and in both implementations here RawContactId also ends
			// up -1.
			if (ContactId <= 0 && RawContactId <= 0 && !TextUtils.isEmpty(LookupKey)) {
				// we only have the lookup key and can't retrieve raw contact id
				// first
				ContactId = queryContactIdFromLookupKey();
				setRawContactId();
			} else {
				// A positive ContactId takes precedence, and the lookup key is queried again from
				// it, replacing any key already held.
				if (ContactId > 0) {
					// we get the lookup key from the contact id
					setLookupKey();
				} else if (RawContactId >= 0) {
					// we retrieve the contact id from the raw contact id
					setContactId();
					// setContactId may leave ContactId at -1; in that case the lookup key is left
					// as it was.
					if (ContactId > 0) {
						// we get the lookup key from the contact id
						setLookupKey();
					}
				}
				// A RawContactId above 0 is kept. Otherwise the default raw contact of ContactId
				// replaces it.
				if (RawContactId <= 0) {
					// we retrieve the default raw contact id
					setRawContactId();
				}
			}
		}
	}

	/**
	 * Reset all containing IDs to the default value (-1 or null for
	 * {@link LookupKey}).
	 */
	public void reset() {
		ContactId = -1;
		LookupKey = null;
		RawContactId = -1;
	}

	/**
	 * Indicates if the data is set or not.
	 * 
	 * @return True if any of the IDs is not set, false otherwise.
	 */
	public boolean isEmpty() {
		// True as soon as any single ID is missing. For example, ContactId 12 and RawContactId 30
		// with a null key still count as empty.
		return (ContactId == -1 || RawContactId == -1 || TextUtils.isEmpty(LookupKey));
	}

	/**
	 * @param a_Context
	 *            the context to set
	 * @param a_bRretrieveData
	 *            If true and an ID is set, the function will retrieved all
	 *            data. If false this function SHOULD NOT be called after an
	 *            empty constructor. You need to manually call the correct
	 *            "setter".
	 */
	public void setContext(final Context a_Context, final boolean a_bRretrieveData) {
		mContext = a_Context;

		if (a_bRretrieveData && mContext != null) {
			// A handle with no ID at all is left untouched, so no query ever runs on an empty
			// handle.
			if (ContactId > 0 || RawContactId > 0 || !TextUtils.isEmpty(LookupKey)) {
				retrieveData();
			}
		}
	}

	/**
	 * Retrieve the contact id identifying the contact from the
	 * {@link RawContactId}.
	 * 
	 * @return the associated {@link ContactId}
	 */
	protected abstract long queryContactIdFromRawContactId();

	/**
	 * Retrieve the contact id from the lookup key.
	 * 
	 * @return Return the contact ID or -1 if nothing is found.
	 */
	protected abstract long queryContactIdFromLookupKey();

	/**
	 * Retrieve the lookup key associated to the contact ID.
	 * 
	 * @return Return the {@link LookupKey} or null if nothing found.
	 */
	protected abstract String queryLookupKey();

	/**
	 * Set the contact ID on the identifier from {@link RawContactId}.
	 */
	public void setContactId() {
		// These setters always overwrite the field, even when the query finds nothing, leaving -1
		// or null.
		ContactId = queryContactIdFromRawContactId();
	}

	/**
	 * Set the {@link RawContactId} on the identifier: the default raw contact of the contact.
	 * Depending on account restriction, there may be multiple raw contact for one contact.
	 */
	protected abstract void setRawContactId();

	/**
	 * Query the lookup key from the {@link ContactId}.
	 */
	public void setLookupKey() {
		this.LookupKey = queryLookupKey();
	}

	/**
	 * Return the unique identifier of the contact.
	 * 
	 * @return the contact identifier
	 */
	public abstract String getUID();

	/**
	 * Return the content Uri of the contacts handled by this implementation.
	 */
	public abstract Uri getUri();
	
	/**
	 * Return the associated contact Uri from the {@link ContactId}.
	 * 
	 * @return {@link Uri} based on a contact If no {@link ContactId} can be
	 *         get, return null.
	 */
	public abstract Uri getContactBasedUri();

	/**
	 * Get the default raw contact ID Uri. Use {@link RawContactId} to generate
	 * the Uri.
	 * 
	 * @return the {@link Uri} of the default raw contact
	 */
	public abstract Uri getRawContactBasedUri();

	/**
	 * Check if the provide Uri is based on a contact Uri or a raw contact Uri
	 * and return true if it's a raw based Uri.
	 * 
	 * @param a_Uri
	 *            the current {@link Uri} to check
	 * @return True if the Uri is based on a raw contacts Uri, false otherwise.
	 */
	protected abstract boolean isRawBasedUri(final Uri a_Uri);

	@Override
	public String toString() {
		return "ContactHandle [RawContactId=" + RawContactId + ", ContactId=" + ContactId + ", LookupKey=" + LookupKey + "]";
	}

	@Override
	public void writeToParcel(final Parcel a_Out, final int a_Flags) {
		// The Parcel constructor reads in this same order, so the two must change together.
		a_Out.writeLong(RawContactId);
		a_Out.writeLong(ContactId);
		a_Out.writeString(LookupKey);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
