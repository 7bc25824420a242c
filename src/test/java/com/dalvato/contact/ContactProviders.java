package com.dalvato.contact;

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

    /** a device contact (no account) with a given name, a family name and the mobile numbers given */
    public static ContactHandle addContact(Context a_Context, String a_Given, String a_Family, String... a_Phones)
    {
        java.util.List<ContactAccess.ContactField> fields = new java.util.ArrayList<ContactAccess.ContactField>();
        ContactAccess.ContactField name = new ContactAccess.ContactField();
        name.Kind = ContactAccess.KIND_NAME;
        name.Data2 = a_Given;
        name.Data3 = a_Family;
        fields.add(name);
        for (String phone : a_Phones)
        {
            ContactAccess.ContactField field = new ContactAccess.ContactField();
            field.Kind = ContactAccess.KIND_PHONE;
            field.Type = android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            field.Data1 = phone;
            fields.add(field);
        }
        ContactAccess20 access = (ContactAccess20) ContactAccessFactory.create(a_Context);
        ContactHandle handle = access.createRawContact(com.dalvato.account.ContactAccountFactory.createEmpty(a_Context),
                fields.toArray(new ContactAccess.ContactField[fields.size()]));
        return ContactAccessFactory.create(a_Context, handle.ContactId);
    }
}
