package com.dalvato.service;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;

/**
 * The class is responsible to create the correct ContactHandle based on the
 * current SDK version. It uses builders (or constructor) to do the logic.
 *
 * @see ContactHandle20
 * @see ContactHandle15
 */
public class ContactHandleFactory
{

    /**
     * Every method here picks the implementation from Build.VERSION.SDK, a string parsed to an int
     * on each call. ECLAIR is API level 5, so levels 5 and above get ContactHandle20 and earlier
     * levels get ContactHandle15.
     */
    public static ContactHandle createEmpty()
    {
        ContactHandle oHandle;

        if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR)
        {
            oHandle = new ContactHandle20();
        }
        else
        {
            oHandle = new ContactHandle15();
        }
        return oHandle;
    }

    /**
     * The parcel carries no context, so call setContext on the result before anything that needs a
     * query.
     */
    public static ContactHandle createFromParcel(final Parcel a_In)
    {
        ContactHandle oHandle;

        if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR)
        {
            oHandle = new ContactHandle20(a_In);
        }
        else
        {
            oHandle = new ContactHandle15(a_In);
        }
        return oHandle;
    }

    public static ContactHandle create(final Context a_Context, final long a_ContactId)
    {
        ContactHandle oHandle;

        if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR)
        {
            oHandle = new ContactHandle20(a_Context, a_ContactId);
        }
        else
        {
            oHandle = new ContactHandle15(a_Context, a_ContactId);
        }
        return oHandle;
    }

    /**
     * Without a context nothing is queried. The result holds only ContactId, with RawContactId -1
     * and LookupKey null.
     */
    public static ContactHandle create(final long a_ContactId)
    {
        ContactHandle oHandle;

        if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR)
        {
            oHandle = new ContactHandle20(null, a_ContactId);
        }
        else
        {
            oHandle = new ContactHandle15(null, a_ContactId);
        }
        return oHandle;
    }
    public static ContactHandle create(final Context a_Context, final long a_ContactId, final long a_RawContactId)
    {
        ContactHandle oHandle;

        if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR)
        {
            oHandle = new ContactHandle20(a_Context, a_ContactId, a_RawContactId);
        }
        else
        {
            oHandle = new ContactHandle15(a_Context, a_ContactId, a_RawContactId);
        }
        return oHandle;
    }

    /**
     * Without a context both IDs are kept as given and LookupKey stays null.
     */
    public static ContactHandle create(final long a_ContactId, final long a_RawContactId)
    {
        ContactHandle oHandle;

        if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR)
        {
            oHandle = new ContactHandle20(null, a_ContactId, a_RawContactId);
        }
        else
        {
            oHandle = new ContactHandle15(null, a_ContactId, a_RawContactId);
        }
        return oHandle;
    }

    /**
     * The values are kept as given, without any check and without a context.
     */
    public static ContactHandle create(final long a_ContactId, final long a_RawContactId,
        final String a_LookupKey)
    {
        ContactHandle oHandle;

        if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR)
        {
            oHandle = new ContactHandle20(null, a_ContactId, a_RawContactId, a_LookupKey);
        }
        else
        {
            oHandle = new ContactHandle15(null, a_ContactId, a_RawContactId, a_LookupKey);
        }
        return oHandle;
    }

    public static ContactHandle create(final Context a_Context, final Uri a_Uri)
    {
        ContactHandle oHandle;

        if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR)
        {
            oHandle = new ContactHandle20(a_Context, a_Uri);
        }
        else
        {
            oHandle = new ContactHandle15(a_Context, a_Uri);
        }
        return oHandle;
    }

    /**
     * Without a context only the ID parsed from the Uri is set. On ContactHandle20 it goes to
     * RawContactId or ContactId depending on the Uri; on ContactHandle15 it always goes to
     * RawContactId.
     */
    public static ContactHandle create(final Uri a_Uri)
    {
        ContactHandle oHandle;

        if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR)
        {
            oHandle = new ContactHandle20(null, a_Uri);
        }
        else
        {
            oHandle = new ContactHandle15(null, a_Uri);
        }
        return oHandle;
    }

    /**
     * On ContactHandle15 the key must be a numeric contact ID, otherwise parsing it throws
     * NumberFormatException.
     */
    public static ContactHandle create(final Context a_Context, final String a_LookupKey)
    {
        ContactHandle oHandle;

        if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR)
        {
            oHandle = new ContactHandle20(a_Context, a_LookupKey);
        }
        else
        {
            oHandle = new ContactHandle15(a_Context, a_LookupKey);
        }
        return oHandle;
    }

    public static ContactHandle create(final Context a_Context, final long a_ContactId, final long a_RawContactId,
        final String a_LookupKey)
    {
        ContactHandle oHandle;

        if (Integer.parseInt(Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR)
        {
            oHandle = new ContactHandle20(a_Context, a_ContactId, a_RawContactId, a_LookupKey);
        }
        else
        {
            oHandle = new ContactHandle15(a_Context, a_ContactId, a_RawContactId, a_LookupKey);
        }
        return oHandle;
    }
}
