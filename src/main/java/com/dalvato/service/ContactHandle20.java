package com.dalvato.service;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.provider.BaseColumns;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * ContactHandle implementation for Android 2.0 and higher.
 */
public class ContactHandle20 extends ContactHandle
{
    /** debug prefix */
    private static final String       TAG = "ContactHandle20 - ";

    /**
     * Default constructor. Creates an empty ContactHandle.
     */
    public ContactHandle20()
    {
    }

    /**
     * Create a contact handle from a parcelable object.
     *
     * @param a_In
     *            Parcelable
     */
    public ContactHandle20(final Parcel a_In)
    {
        super(a_In);
    }

    /**
     * Create a contact handle from a context and a lookup key.
     *
     * @param a_Context
     *            the current context
     * @param a_LookupKey
     *            the lookup key
     */
    public ContactHandle20(final Context a_Context, final String a_LookupKey)
    {
    	mContext = a_Context;
    	LookupKey = a_LookupKey;

        retrieveData();
    }

    /**
     * Create a contact handle from a context and an Uri.
     *
     * @param a_Context
     *            the current context
     * @param a_Uri
     *            the Uri identifying a contact
     */
    public ContactHandle20(final Context a_Context, final Uri a_Uri)
    {
        super(a_Context, a_Uri);
    }

    /**
     * Create a contact handle from a context and a contact ID.
     *
     * @param a_Context
     *            the current context
     * @param a_ContactId
     *            the contact ID
     */
    public ContactHandle20(final Context a_Context, final long a_ContactId)
    {
        super(a_Context, a_ContactId);
    }

    /**
     * Create a contact handle from a context and a contact ID.
     *
     * @param a_Context
     *            the current context
     * @param a_ContactId
     *            the contact ID
     * @param a_RawContactId
     *            the raw contact ID
     */
    public ContactHandle20(final Context a_Context, final long a_ContactId, final long a_RawContactId)
    {
        super(a_Context, a_ContactId, a_RawContactId);
    }

    /**
     * This constructor should be used to init a ContactHandle with default data
     * (I.E. from database data). Don't use this constructor by itself unless
     * you assure the data you provide are valid.
     *
     * @param a_Context
     *            current context
     * @param a_ContactId
     *            The contact ID
     * @param a_RawContactId
     *            The default {@link RawContactId}
     * @param a_LookupKey
     *            The associated {@link LookupKey}
     */
    protected ContactHandle20(final Context a_Context, final long a_ContactId, final long a_RawContactId, final String a_LookupKey)
    {
        super(a_Context, a_ContactId, a_RawContactId, a_LookupKey);
    }

    /**
     * Set the contact ID on the identifier from {@link RawContactId}.
     */
    @Override
    public void setContactId()
    {
    	ContactId = queryContactIdFromRawContactId();
    }

    /**
     * Set the {@link RawContactId} on the identifier.
     */
    @Override
    public void setRawContactId()
    {
    	RawContactId = queryDefaultRawContactId();
    }

    /**
     * Query the lookup key from the {@link ContactId}.
     */
    @Override
    public void setLookupKey()
    {
        LookupKey = queryLookupKey();
    }

    /**
     * Return the lookup key, if any. Return null otherwise.
     *
     * @return {@link LookupKey}
     */
    @Override
    public String getUID()
    {
        // Null until a lookup key has been set or resolved; unlike ContactHandle15, there is no
        // fallback to ContactId.
        return LookupKey;
    }

    @Override
    public Uri getUri()
    {
        return RawContacts.CONTENT_URI;
    }

    @Override
    protected boolean isRawBasedUri(final Uri a_ContactUri)
    {
        boolean bRet = false;

        if (a_ContactUri != null)
        {
            // This rebuilds Contacts.CONTENT_URI with the same trailing ID and compares. For
            // example, .../contacts/7 matches and is contact based, while .../raw_contacts/7 or
            // any other form counts as raw based. A non-numeric last segment makes Long.parseLong
            // throw NumberFormatException.
            final Uri oContactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI,
                    Long.parseLong(a_ContactUri.getLastPathSegment()));

            bRet = !a_ContactUri.equals(oContactUri);
        }
        return bRet;
    }

    /**
     * Get the default raw contact ID Uri. Use {@link RawContactId} to generate
     * the Uri.
     *
     * @return the {@link Uri} of the default raw contact
     */
    @Override
    public Uri getRawContactBasedUri()
    {
        Uri oUri = null;

        if (RawContactId > 0)
        {
            oUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                    RawContactId);
        }
        return oUri;
    }

    /**
     * Return the associated contact Uri. If a lookup key and a context are
     * available, the contact is looked up with them, otherwise the
     * {@link ContactId} is used.
     *
     * @return {@link Uri} based on a contact If no {@link ContactId} can be get,
     *         return null.
     */
    @Override
    public Uri getContactBasedUri()
    {
        Uri oUri = null;

        // lookupContact resolves through the provider and returns null if no contact matches. The
        // ID in the returned Uri comes from the provider, and the ContactId field is not updated
        // from it.
        if (LookupKey != null && mContext != null)
        {
            if (ContactId > 0)
            {
                // Look up with both the ID and the lookup key
                oUri = Contacts.lookupContact(mContext.getContentResolver(),
                        Contacts.getLookupUri(ContactId, LookupKey));
            }
            else
            {
                // Look up with the lookup key only
                oUri = Contacts.lookupContact(mContext.getContentResolver(),
                        Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI,
                                LookupKey));
            }
        }
        else if (ContactId > 0)
        {
        	// Without a key or a context, the Uri is built from ContactId alone, with no check
        	// that the contact still exists.
        	oUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, ContactId);
        }
        else
        {
            // With neither a positive ContactId nor both a key and a context, null is returned
            // after logging.
            Log.e("PHONEBOOK", TAG + "getContactBasedUri, no ContactId and LookupKey = " + LookupKey + ", Context = " + mContext);
        }
        return oUri;
    }

    @Override
    protected long queryContactIdFromRawContactId()
    {
        long lRet = -1;

        if (mContext != null && RawContactId > 0)
        {
            final StringBuilder sbWhere = new StringBuilder();

            sbWhere.append(BaseColumns._ID);
            sbWhere.append("=?");

            // The ID is bound as a selection argument and the first row wins. -1 is returned when
            // there is no context, no positive RawContactId, no cursor or no row.
            final Cursor cur = mContext.getContentResolver().query(
                    RawContacts.CONTENT_URI, new String[] { RawContacts.CONTACT_ID },
                    sbWhere.toString(), new String[] { String.valueOf(RawContactId) }, null);

            if (cur != null)
            {
                if (cur.moveToFirst())
                {
                    lRet = cur.getLong(0);
                }
                cur.close();
            }
        }

        return lRet;
    }

    @Override
    protected long queryContactIdFromLookupKey()
    {
        long lRet = -1;

        if (mContext != null && !TextUtils.isEmpty(LookupKey))
        {
            final StringBuilder sbWhere = new StringBuilder();

            sbWhere.append(Contacts.LOOKUP_KEY);
            sbWhere.append("=?");

            // This is an exact match on LOOKUP_KEY; if several contacts match, the first row
            // returned is used.
            final Cursor cur = mContext.getContentResolver().query(Contacts.CONTENT_URI,
                    new String[] { BaseColumns._ID }, sbWhere.toString(),
                    new String[] { LookupKey }, null);

            if (cur != null)
            {
                if (cur.moveToFirst())
                {
                    lRet = cur.getLong(0);
                }
                cur.close();
            }
        }

        return lRet;
    }

    @Override
    protected String queryLookupKey()
    {
        String sRet = null;

        if (mContext != null && ContactId > 0)
        {
            // The query targets the contact's own item Uri, so at most one row is read.
            final Cursor cur = mContext.getContentResolver().query(
                    ContentUris.withAppendedId(Contacts.CONTENT_URI, ContactId),
                    new String[] { Contacts.LOOKUP_KEY }, null, null, null);

            if (cur != null)
            {
                if (cur.moveToFirst())
                {
                    sRet = cur.getString(0);
                }
                cur.close();
            }
        }

        return sRet;
    }

    @Override
    protected long queryDefaultRawContactId()
    {
        long lRet = -1;
        if (ContactId > 0 && mContext != null)
        {
            Cursor cur;
            final StringBuilder sbWhere = new StringBuilder();
            final ArrayList<String> aArgs = new ArrayList<String>();
            final Account []aAccounts;

            // Accounts are tried in the order getOrderedAccounts returns them. The first account
            // holding a raw contact of this contact decides the result.
            aAccounts = ContactAccount.getOrderedAccounts(mContext);

            // Search a raw contact of this contact in each account, in order
            for (Account oAccount : aAccounts)
            {
                // The builder and argument list are reused across accounts, so both must be
                // cleared on every pass.
                sbWhere.delete(0, sbWhere.length());
                aArgs.clear();

                sbWhere.append(RawContacts.CONTACT_ID);
                sbWhere.append("=");
                // ContactId is a long appended directly; only account names and types go through
                // selection arguments.
                sbWhere.append(ContactId);
                sbWhere.append(" AND ");
                sbWhere.append(RawContacts.ACCOUNT_NAME);
                // A name equal to "emptyaccountname", ignoring case, matches rows whose account
                // name is NULL. No argument is added in that case, which keeps the argument count
                // equal to the number of ? placeholders.
                if ("emptyaccountname".equalsIgnoreCase(oAccount.name))
                {
                    sbWhere.append(" IS NULL");
                 }
                else
                {
                    sbWhere.append("=?");
                    aArgs.add(oAccount.name);
                }
                sbWhere.append(" AND ");
                sbWhere.append(RawContacts.ACCOUNT_TYPE);
                // The same rule applies to the type: "emptyaccounttype" matches a NULL account
                // type and adds no argument.
                if ("emptyaccounttype".equalsIgnoreCase(oAccount.type))
                {
                    sbWhere.append(" IS NULL");
                }
                else
                {
                    sbWhere.append("=?");
                    aArgs.add(oAccount.type);
                }

                cur = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
                        new String[] { BaseColumns._ID },
                        sbWhere.toString(), aArgs.toArray(new String[aArgs.size()]), null);

                if (cur != null)
                {
                    if (cur.moveToFirst())
                    {
                        lRet = cur.getLong(0);
                    }
                    cur.close();
                }
                // Stop at the first account that yields a raw contact, so earlier accounts win.
                if (lRet != -1)
                {
                    break;
                }
            }

            // If no listed account holds one, or the account list is empty, fall back to any raw
            // contact of this contact. With no sort order given, the provider's row order decides
            // which one.
            if (lRet == -1)
            {
                // If not found, then get the contact even if we do not have
                // an explicit raw contact in the current account
                sbWhere.delete(0, sbWhere.length());
                sbWhere.append(RawContacts.CONTACT_ID);
                sbWhere.append("=");
                sbWhere.append(ContactId);

                cur = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
                        new String[] { BaseColumns._ID },
                        sbWhere.toString(), null, null);

                if (cur != null)
                {
                    if (cur.moveToFirst())
                    {
                        lRet = cur.getLong(0);
                    }
                    cur.close();
                }
            }
        }
        return lRet;
    }
}
