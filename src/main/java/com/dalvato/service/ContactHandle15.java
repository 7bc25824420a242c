package com.dalvato.service;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.provider.Contacts;
import android.text.TextUtils;

/**
 * ContactHandle implementation for SDK versions below 5.
 */
public class ContactHandle15 extends ContactHandle
{
    /** debug prefix */
    private static final String       TAG = "ContactHandle15 - ";

    /**
     * Default constructor. Create an empty ContactHandle.
     */
    public ContactHandle15()
    {
    }

    /**
     * Create a contact handle from a parcelable object.
     *
     * @param a_In
     *          Parcelable
     */
    public ContactHandle15(final Parcel a_In)
    {
        super(a_In);
    }

    /**
     * Create a contact handle from a context and a lookup key.
     *
     * @param a_Context
     *          the current context
     * @param a_LookupKey
     *          the lookup key; NOTE: it can be the contact ID and it will work
     */
    public ContactHandle15(final Context a_Context, final String a_LookupKey)
    {
        // The implicit super() has already reset the IDs. retrieveData then parses the key as the
        // contact ID, so "42" gives ContactId 42 and RawContactId 42.
        super.mContext = a_Context;
        super.LookupKey = a_LookupKey;

        retrieveData();
    }

    /**
     * Create a contact handle from a context and an Uri.
     *
     * @param a_Context
     *          the current context
     * @param a_Uri
     *          the Uri identifying a contact
     */
    public ContactHandle15(final Context a_Context, final Uri a_Uri)
    {
        super(a_Context, a_Uri);
    }

    /**
     * Create a contact handle from a context and a contact ID.
     *
     * @param a_Context
     *          the current context
     * @param a_ContactId
     *          the contact ID
     */
    public ContactHandle15(final Context a_Context, final long a_ContactId)
    {
        super(a_Context, a_ContactId);
    }

    /**
     * Create a contact handle from a context and a contact ID.
     *
     * @param a_Context
     *          the current context
     * @param a_ContactId
     *          the contact ID
     * @param a_RawContactId
     *          the raw contact ID
     */
    public ContactHandle15(final Context a_Context, final long a_ContactId, final long a_RawContactId)
    {
        super(a_Context, a_ContactId, a_RawContactId);
    }

    /**
     * This constructor should be used to init a ContactHandle with default data (I.E. from database data).
     * Don't use this constructor by itself unless you assure the data you provide are valid.
     *
     * @param a_Context
     *          current context
     * @param a_ContactId
     *          The contact ID
     * @param a_RawContactId
     *          The default {@link RawContactId}
     * @param a_LookupKey
     *          The associated {@link LookupKey}
     */
    protected ContactHandle15(final Context a_Context, final long a_ContactId, final long a_RawContactId, final String a_LookupKey)
    {
        super(a_Context, a_ContactId, a_RawContactId, a_LookupKey);
    }

    @Override
    public Uri getUri()
    {
        return Contacts.People.CONTENT_URI;
    }

    /**
     * Return the lookup key, which is the contact ID as a string here.
     *
     * @return {@link LookupKey}
     */
    @Override
    public String getUID()
    {
        // The lookup key is filled from ContactId on the first call and kept, so ContactId 42
        // gives "42". If this is called while ContactId is -1, "-1" is stored.
        if (LookupKey == null)
        {
            LookupKey = String.valueOf(ContactId);
        }
        return LookupKey;
    }

    @Override
    protected boolean isRawBasedUri(final Uri a_Uri)
    {
        // Every Uri counts as raw based here. The Uri constructor therefore always stores the last
        // segment as RawContactId and then copies it into ContactId.
        return true;
    }

    @Override
    public Uri getContactBasedUri()
    {
        Uri oUri = null;

        if (ContactId > 0)
        {
            oUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, ContactId);
        }

        return oUri;
    }

    @Override
    public Uri getRawContactBasedUri()
    {
        Uri oUri = null;

        if (RawContactId > 0)
        {
            // Raw and contact IDs are the same number in this implementation, so both Uris are
            // built on People.CONTENT_URI.
            oUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, RawContactId);
        }
        return oUri;
    }

    @Override
    protected long queryDefaultRawContactId()
    {
        // No account restriction
        return ContactId;
    }

    @Override
    protected long queryContactIdFromLookupKey()
    {
        long lRet = -1;

        // The lookup key is the contact ID
        if (mContext != null && !TextUtils.isEmpty(LookupKey))
        {
            // The key must be a decimal contact ID; a non-numeric key makes Long.parseLong throw
            // NumberFormatException.
            lRet = Long.parseLong(LookupKey);
        }
        return lRet;
    }

    @Override
    protected long queryContactIdFromRawContactId()
    {
        // Raw contacts map one to one onto contacts here, so the ID is returned unchanged.
        return RawContactId;
    }

    @Override
    protected String queryLookupKey()
    {
        // The lookup key is ContactId as text, so ContactId -1 yields "-1" rather than null.
        return String.valueOf(ContactId);
    }
}
