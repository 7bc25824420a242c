package com.dalvato.contact;

import android.content.Context;
import android.net.Uri;
import com.dalvato.account.ContactAccount;
import android.os.Parcel;

/**
 * The class is responsible to create the ContactAccess and the ContactHandle of the
 * ContactsContract (SDK >= 5) path. It uses builders (or constructor) to do the logic.
 *
 * @see ContactAccess20
 * @see ContactHandle20
 */
public class ContactAccessFactory
{

    public static ContactAccess create(Context a_Context)
    {
        return new ContactAccess20(a_Context);
    }

    public static ContactHandle createEmpty()
    {
        return new ContactHandle20();
    }

    /**
     * The parcel carries no context, so call setContext on the result before anything that needs a
     * query.
     */
    public static ContactHandle createFromParcel(final Parcel a_In)
    {
        return new ContactHandle20(a_In);
    }

    public static ContactHandle create(final Context a_Context, final long a_ContactId)
    {
        return new ContactHandle20(a_Context, a_ContactId);
    }

    /**
     * Without a context nothing is queried. The result holds only ContactId, with RawContactId -1
     * and LookupKey null.
     */
    public static ContactHandle create(final long a_ContactId)
    {
        return new ContactHandle20(null, a_ContactId);
    }
    public static ContactHandle create(final Context a_Context, final long a_ContactId, final long a_RawContactId)
    {
        return new ContactHandle20(a_Context, a_ContactId, a_RawContactId);
    }

    /**
     * Without a context both IDs are kept as given and LookupKey stays null.
     */
    public static ContactHandle create(final long a_ContactId, final long a_RawContactId)
    {
        return new ContactHandle20(null, a_ContactId, a_RawContactId);
    }

    /**
     * The values are kept as given, without any check and without a context.
     */
    public static ContactHandle create(final long a_ContactId, final long a_RawContactId,
        final String a_LookupKey)
    {
        return new ContactHandle20(null, a_ContactId, a_RawContactId, a_LookupKey);
    }

    public static ContactHandle create(final Context a_Context, final Uri a_Uri)
    {
        return new ContactHandle20(a_Context, a_Uri);
    }

    /**
     * Without a context only the ID parsed from the Uri is set. It goes to
     * RawContactId or ContactId depending on the Uri.
     */
    public static ContactHandle create(final Uri a_Uri)
    {
        return new ContactHandle20(null, a_Uri);
    }

    public static ContactHandle create(final Context a_Context, final String a_LookupKey)
    {
        return new ContactHandle20(a_Context, a_LookupKey);
    }

    public static ContactHandle create(final Context a_Context, final long a_ContactId, final long a_RawContactId,
        final String a_LookupKey)
    {
        return new ContactHandle20(a_Context, a_ContactId, a_RawContactId, a_LookupKey);
    }

    public static ContactHandle create(final Context a_Context, final long a_ContactId, final ContactAccount a_Account)
    {
        return new ContactHandle20(a_Context, a_ContactId, a_Account);
    }
}
