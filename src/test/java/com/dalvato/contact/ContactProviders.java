package com.dalvato.contact;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;

import com.dalvato.stubs.contacts.ContactsStubProvider;
import com.dalvato.stubs.sim.SimStubProvider;

import org.robolectric.Robolectric;

/**
 * Registers the contacts and SIM stand-in providers under Robolectric, and adds contacts the way
 * the app's own editor does (ContactAccess.add).
 */
public final class ContactProviders
{
    private ContactProviders()
    {
    }

    public static void register()
    {
        Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(SimStubProvider.class, SimStubProvider.AUTHORITY);
    }

    /** a contact with a given name, a family name and the mobile numbers given */
    public static ContactHandle addContact(Context a_Context, String a_Given, String a_Family, String... a_Phones)
    {
        ContentValues core = new ContentValues();
        core.put(ContactAccess.VALUE_NAME_GIVEN_NAME, a_Given);
        core.put(ContactAccess.VALUE_NAME_FAMILY_NAME, a_Family);
        java.util.List<ContentValues> fields = new java.util.ArrayList<ContentValues>();
        for (String phone : a_Phones)
        {
            ContentValues value = new ContentValues();
            value.put(ContactAccess.VALUE_KING, ContactAccess.KIND_PHONE);
            value.put(ContactAccess.VALUE_PHONE_NUMBER, phone);
            value.put("CONTACT_ACCESS_TYPE", ContactAccess.TYPE_MOBILE);
            fields.add(value);
        }
        return ContactAccessFactory.create(a_Context).add(core, fields);
    }
}
