package com.dalvato.contact;

import android.content.AsyncQueryHandler;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import com.dalvato.account.ContactAccount;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
    Interface for contact access
    - ContactHandle are used to consider optimized functions only when a contact is in specific use (not available on ContactField)
    - ContactField interface are used for standard cases (Number, Email, Note, Url)
    - ContactField and function using folowing abstract concept to add but not update field (addField, updateField, deleteField) (not available on ContactHandle)
        - Kind can be : KIND_EMAIL, KIND_POSTAL, KIND_IM, KIND_ORGANIZATION, KIND_PHONE, KIND_NAME, KIND_NICKNAME, KIND_BIRTHDAY
        - Type can be : see constants listed under (android.provider.ContactsContract.CommonDataKinds.xxx.TYPE_xxx)
            - Phone : see android.provider.ContactsContract.CommonDataKinds.Phone.TYPE_xxx
	- Data1, Data2, Data3 : Meaning of these value is depending on the Kind of the ContactField
        - Phone : Data1 = phone number, Data2 = type, Data3 = label read only, if needed, see android.provider.ContactsContract.CommonDataKinds.Phone._ID
*/
public abstract class ContactAccess
{
    /**
        Callback receiving the results of asynchronous queries
     */
    public interface QueryHandler
    {
        /**
         * Same signature as AsyncQueryHandler.onQueryComplete, so ASyncQueryHandler forwards
         * token, cookie and cursor unchanged. The cursor can be null when the query failed.
         */
        void onQueryComplete(int token, Object cookie, Cursor cursor); //AsyncQueryHandler extension
    }

    /**
        A single field of a contact
     */
    public static class ContactField implements Parcelable
    {
        public long Id;
        public Uri FieldUri; // Null if ContactField  not yet saved
        /**
         * A single KIND_* value. It decides how Data1 to Data9 are read, as described in the class
         * comment.
         */
        public int Kind;

        /**
         * A TYPE_* value. The default 0 is TYPE_CUSTOM, not "unset".
         */
        public int Type;
        public String Label;

        public String Data1;
        public String Data2;
        public String Data3;
        public String Data4;
        public String Data5;
        public String Data6;
        public String Data7;
        public String Data8;
        public String Data9;

        /**
         * getMainPhone returns the first field with this flag set before it looks at Type.
         */
        public boolean IsPrimary;
        public byte[] Blob;

        /**
         * An IM_PROTOCOL_* value. Custom is -1, so the default 0 reads as IM_PROTOCOL_AIM.
         */
        public int Protocol;
        public String AccountName;
        public String AccountType;
        public long RawContactId;

        public static final Parcelable.Creator<ContactField> CREATOR = new Parcelable.Creator<ContactField>() {
            public ContactField createFromParcel(Parcel a_In) {
                final ContactField field = new ContactField();
                field.Id = a_In.readLong();
                field.FieldUri = a_In.readParcelable(Uri.class.getClassLoader());
                field.Kind = a_In.readInt();
                field.Type = a_In.readInt();
                field.Label = a_In.readString();
                field.Data1 = a_In.readString();
                field.Data2 = a_In.readString();
                field.Data3 = a_In.readString();
                field.Data4 = a_In.readString();
                field.Data5 = a_In.readString();
                field.Data6 = a_In.readString();
                field.Data7 = a_In.readString();
                field.Data8 = a_In.readString();
                field.Data9 = a_In.readString();
                field.IsPrimary = a_In.readInt() == 1;
                field.Blob = a_In.createByteArray();
                field.Protocol = a_In.readInt();
                field.AccountName = a_In.readString();
                field.AccountType = a_In.readString();
                field.RawContactId = a_In.readLong();
                return field;
            }

            public ContactField[] newArray(int a_Size) {
                return new ContactField[a_Size];
            }
        };

        public int describeContents() {
            return 0;
        }

        /** The read order of CREATOR must match. */
        public void writeToParcel(Parcel a_Out, int a_Flags) {
            a_Out.writeLong(Id);
            a_Out.writeParcelable(FieldUri, a_Flags);
            a_Out.writeInt(Kind);
            a_Out.writeInt(Type);
            a_Out.writeString(Label);
            a_Out.writeString(Data1);
            a_Out.writeString(Data2);
            a_Out.writeString(Data3);
            a_Out.writeString(Data4);
            a_Out.writeString(Data5);
            a_Out.writeString(Data6);
            a_Out.writeString(Data7);
            a_Out.writeString(Data8);
            a_Out.writeString(Data9);
            a_Out.writeInt(IsPrimary ? 1 : 0);
            a_Out.writeByteArray(Blob);
            a_Out.writeInt(Protocol);
            a_Out.writeString(AccountName);
            a_Out.writeString(AccountType);
            a_Out.writeLong(RawContactId);
        }
    }

    /**
        Iterator on the fields of a contact, to be closed after use
     */
    public interface ContactFieldsIterator extends Iterator<ContactField>
    {
        int getCount();
        /**
         * Release the iterator when done, also when leaving the loop early. getMainPhone does this
         * in a finally block.
         */
        void close();
    }

    //------------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------------

    private static final String TAG = ContactAccess.class.getSimpleName() + " - ";
    /**
     * The fully qualified class name plus a dot, so ACTION_CREATE_CONTACT becomes
     * "com.dalvato.contact.ContactAccess.ACTION_CREATE_CONTACT". This keeps these actions apart
     * from actions named by other classes.
     */
    private static final String ACTION_PREFIX = ContactAccess.class.getName() + ".";

    /**
     * Static, so one empty handle is shared by every ContactAccess instance, and each constructor
     * rebinds its context.
     */
    protected static final ContactHandle mEmptyContactHandle = ContactAccessFactory.createEmpty();

    public static final String ACTION_CREATE_CONTACT = ACTION_PREFIX + "ACTION_CREATE_CONTACT";
    public static final String ACTION_UPDATE_CONTACT = ACTION_PREFIX + "ACTION_UPDATE_CONTACT";
    public static final String ACTION_DELETE_CONTACT = ACTION_PREFIX + "ACTION_DELETE_CONTACT";
    /** Sent with the contact Uri when the editor saved a birthday */
    public static final String ACTION_UPDATE_CONTACT_BIRTHDAY = ACTION_PREFIX + "ACTION_UPDATE_CONTACT_BIRTHDAY";

    public static final String EXTRA_CONTACT_HANDLE = ACTION_PREFIX + "EXTRA_CONTACT_HANDLE";
    
    // Constants to define filtering factors (when reading contact list)
    public static final int FILTER_GROUP_ALL = 0;
    public static final int FILTER_GROUP_WITH_PHONES = 1;
    public static final int FILTER_GROUP_MY_CONTACTS = 2;
    public static final int FILTER_GROUP_STARRED = 3;
    public static final int FILTER_GROUP_USER = 4;
	public static final int FILTER_GROUP_MOST_FREQUENTLY_USED = 5;
	public static final int FILTER_GROUP_FROM_CONTACT = 6;
	public static final int FILTER_BIRTHDAYS = 7;

    // Constants to define sorting factors (when reading contact list)
    public static final int SORT_GROUP_STARRED = 0;
	public static final int SORT_GROUP_MOST_FREQUENTLY_USED = 1;
    public static final int SORT_GROUP_DEFAULT = 2;

    // Column of the managed groups
    public static final int GROUPS_COLUMN_INDEX_NAME = 0;

    // Columns of the birthdays cursor
    public static final int BIRTHDAY_COLUMN_ID = 0;
    public static final int BIRTHDAY_COLUMN_CONTACT_ID = 1;
    public static final int BIRTHDAY_COLUMN_DATA = 2;

    /** Format of a birthday with a known year */
    public static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";
	
    /** The contact id */
    public static final int CONTACT_LIST_COLUMN_ID = 0;
    /** The display name of the contact */
	public static final int CONTACT_LIST_COLUMN_DISPLAY_NAME = 1;
    /*
     * Flag indicatint if the contact is in a favorite list
     * If it's one, then this is a favorite user name,
     * otherwise, it's item of the most frequently used items list
     */
    public static final int CONTACT_LIST_COLUMN_STARRED = 2;
	/** The photo data id of the contact, or null (read by the contact list rows) */
	public static final int CONTACT_LIST_COLUMN_PHOTO_ID = 3;
	/** The phone number */
	public static final int CONTACT_LIST_COLUMN_NUMBER = 4;
	/** The type of the phone number */
	public static final int CONTACT_LIST_COLUMN_TYPE = 5;
	/** The custom name for a phone number, or null if not set */
	public static final int CONTACT_LIST_COLUMN_LABEL = 6;
	/** The data id of the phone in the contact */
    public static final int CONTACT_LIST_COLUMN_PHONE_ID = 7;
    /** The times the contact has been contacted */
	public static final int CONTACT_LIST_TIMES_CONTACTED = 8;

    /** Various labels constant according to concrete implementation on different SDK versions */
    public static final String VALUE_KING = "KING";
    public static final String VALUE_STARRED = "STARRED";
    public static final String VALUE_PHOTO = "PHOTO";
	public static final String VALUE_NOTE = "NOTE";
	public static final String VALUE_URL = "URL";
	public static final String VALUE_NICKNAME = "NICKNAME";
	public static final String VALUE_BIRTHDAY = "BIRTHDAY";
	public static final String VALUE_NAME_FORMATTED_NAME = "NAME_FORMATTED_NAME";
    public static final String VALUE_NAME_MIDDLE_NAME = "NAME_MIDDLE_NAME";
    public static final String VALUE_NAME_FAMILY_NAME = "NAME_FAMILY_NAME";
    public static final String VALUE_NAME_GIVEN_NAME = "NAME_GIVEN_NAME";
    public static final String VALUE_NAME_PREFIX = "NAME_PREFIX";
    public static final String VALUE_NAME_SUFFIX = "NAME_SUFFIX";
    public static final String VALUE_PHONE_NUMBER = "PHONE_NUMBER";
    public static final String VALUE_PHONE_TYPE = "PHONE_TYPE";
    public static final String VALUE_PHONE_LABEL = "PHONE_LABEL";
    public static final String VALUE_EMAIL_DATA = "EMAIL_DATA";
    public static final String VALUE_EMAIL_TYPE = "EMAIL_TYPE";
    public static final String VALUE_EMAIL_LABEL = "EMAIL_LABEL";
    public static final String VALUE_POSTAL_TYPE = "POSTAL_TYPE";
    public static final String VALUE_POSTAL_LABEL = "POSTAL_LABEL";
    public static final String VALUE_POSTAL_STREET = "POSTAL_STREET";
    public static final String VALUE_POSTAL_POBOX = "POSTAL_POBOX";
    public static final String VALUE_POSTAL_CITY = "POSTAL_CITY";
    public static final String VALUE_POSTAL_REGION = "POSTAL_REGION";
    public static final String VALUE_POSTAL_POSTCODE = "POSTAL_POSTCODE";
    public static final String VALUE_POSTAL_COUNTRY = "POSTAL_COUNTRY";
    public static final String VALUE_IM_DATA = "IM_DATA";
    public static final String VALUE_IM_TYPE = "IM_TYPE";
    public static final String VALUE_IM_LABEL = "IM_LABEL";
    public static final String VALUE_IM_PROTOCOL = "IM_PROTOCOL";
    /**
     * The constant name is spelled differently from its value. Anything matching on the string
     * must use "IM_CUSTOM_PROTOCOL".
     */
    public static final String VALUE_IM_CUTOM_PROTOCOL = "IM_CUSTOM_PROTOCOL";
    public static final String VALUE_ORGANIZATION_TYPE = "ORGANIZATION_TYPE";
    public static final String VALUE_ORGANIZATION_COMPANY = "ORGANIZATION_COMPANY";
    public static final String VALUE_ORGANIZATION_LABEL = "ORGANIZATION_LABEL";
    public static final String VALUE_ORGANIZATION_TITLE = "ORGANIZATION_TITLE";

    //------------------------------------------------------------------------------
    // Kind constants
    //------------------------------------------------------------------------------

    /** Kind for email field from @see ContactField#Kind */
    public static final int KIND_EMAIL = 0x1;
    /** Kind for postal address field from @see ContactField#Kind */
    public static final int KIND_POSTAL = 0x2;
    /** Kind for instant messanging address field from @see ContactField#Kind */
    public static final int KIND_IM = 0x4;
    /** Kind for organisiation field from @see ContactField#Kind */
    public static final int KIND_ORGANIZATION = 0x8;
    /** Kind for phone field from @see ContactField#Kind */
    public static final int KIND_PHONE = 0x10;
    /** Kind for note address field from @see ContactField#Kind */
    public static final int KIND_NOTE = 0x20;
    /** Kind for nick name field from @see ContactField#Kind */
    public static final int KIND_NICKNAME = 0x40;
    /** Kind for name details field from @see ContactField#Kind */
    public static final int KIND_NAME = 0x80;
    /** Kind for photo field from @see ContactField#Kind */
    public static final int KIND_PHOTO = 0x100;
    /** Kind for website field from @see ContactField#Kind */
    public static final int KIND_WEBSITE = 0x200;
    /** Kind for birthday field from @see ContactField#Kind */
    public static final int KIND_BIRTHDAY = 0x400;
    /** Kind for other events field from @see ContactField#Kind */
    public static final int KIND_OTHER_EVENT = 0x800;
    /** Kind for ringtone field from @see ContactField#Kind */
    public static final int KIND_RINGTONE = 0x1000;
    /** Kind for voicemail field */
    public static final int KIND_VOICEMAIL = 0x2000;
    /** When no sub kind selected (or all possible selected) */
    public static final int KIND_ALL = 0x1fff;

    //------------------------------------------------------------------------------
    // Type constants
    //------------------------------------------------------------------------------
    /** Type code for free entry */
    public static final int TYPE_CUSTOM = 0;
    /** Type code for HOME */
    public static final int TYPE_HOME = 0x1;
    /** Type code for MOBILE */
    public static final int TYPE_MOBILE = 0x2;
    /** Type code for WORK */
    public static final int TYPE_WORK = 0x3;
    /** Type code for FAX_WORK */
    public static final int TYPE_FAX_WORK = 0x4;
    /** Type code for FAX_HOME */
    public static final int TYPE_FAX_HOME = 0x5;
    /** Type code for PAGER */
    public static final int TYPE_PAGER = 0x6;
    /** Type code for OTHER */
    public static final int TYPE_OTHER = 0x7;

    //------------------------------------------------------------------------------
    // IM Protocol constants
    //------------------------------------------------------------------------------
    /** Type code for free entry */
    public static final int IM_PROTOCOL_CUSTOM = -1;
    /** Type code for AIM */
    public static final int IM_PROTOCOL_AIM = 0;
    /** Type code for MSN */
    public static final int IM_PROTOCOL_MSN = 0x1;
    /** Type code for YAHOO */
    public static final int IM_PROTOCOL_YAHOO = 0x2;
    /** Type code for SKYPE */
    public static final int IM_PROTOCOL_SKYPE = 0x3;
    /** Type code for QQ */
    public static final int IM_PROTOCOL_QQ = 0x4;
    /** Type code for GOOGLE TALK */
    public static final int IM_PROTOCOL_GOOGLE_TALK = 0x5;
    /** Type code for ICQ */
    public static final int IM_PROTOCOL_ICQ = 0x6;
    /** Type code for JABBER */
    public static final int IM_PROTOCOL_JABBER = 0x7;
    /** Type code for NETMEETING */
    public static final int IM_PROTOCOL_NETMEETING = 0x8;

    //------------------------------------------------------------------------------
    // Members
    //------------------------------------------------------------------------------

    /** Application local context */
    protected Context mContext;
    /** Query handler set from user interface class implementing QueryHandler */
	protected QueryHandler mQueryHandler;
    /** Asynchronous query handler */
    protected ASyncQueryHandler mNativeQueryHandler;

    //------------------------------------------------------------------------------
    // Constructors and public methods
    //------------------------------------------------------------------------------

    //------------------------------------------------------------------------------
    /**
        Constructor
    */
    public ContactAccess(Context a_Context)
    {
        mContext = a_Context;
        // Rebinds the shared static empty handle to this context. With several instances alive,
        // the one built last decides which context it holds.
        mEmptyContactHandle.setContext(mContext, false);
    }

    /** @return the application context the contacts are read with */
    public Context getContext()
    {
        return mContext;
    }

    //------------------------------------------------------------------------------
    /**
        Set the query handler to be used
    */
    public void setQueryHandler(QueryHandler a_Handler)
    {
        // Null is allowed; see ASyncQueryHandler.onQueryComplete.
        mQueryHandler = a_Handler;
    }

	//------------------------------------------------------------------------------
    /**
        Iterate on all fields of given a_ContactHandle
        @param a_ContactHandle associated contact
        @return iterator on all field values of given phonebook contact
    */
    public ContactFieldsIterator getFields(ContactHandle a_ContactHandle)
    {
		// KIND_ALL (0x1fff) is the OR of every kind from KIND_EMAIL (0x1) up to KIND_RINGTONE
		// (0x1000). The int widens to the long a_Kind parameter.
		return getFields(a_ContactHandle, KIND_ALL);
    }

    //------------------------------------------------------------------------------
    /**
        Update contact fields linked to given a_ContactHandle according to given ContentValues
        @param a_ContactHandle associated contact
        @param a_CoreValues core values to be applied to the contact
        @param a_DataKingValues data values to be applied to the contact fields
        @return true if successfull, false elsewhere
    */
    public boolean update(ContactHandle a_ContactHandle, ContentValues a_CoreValues, List<ContentValues> a_DataKingValues)
    {
        // false: the plain update does not ask for the display name handling used on rename.
        return update(a_ContactHandle, a_CoreValues, a_DataKingValues, false);
    }

	//------------------------------------------------------------------------------
    /**
        Get localized label for given kind/type pair. If type is custom, returned label will be the one given
        @param a_Kind field kind
        @param a_Type field type
        @param a_CustomLabel field label
        @return displayable label
    */
    public abstract String getDisplayLabel(int a_Kind, int a_Type, String a_CustomLabel);

	//------------------------------------------------------------------------------
    /**
        Update a contact field
        @param a_FieldValues the new field values
        @return true is successfull, false elsewhere
    */
    public abstract boolean updateField(ContactField a_FieldValues);

	//------------------------------------------------------------------------------
    /**
        Updates first field matching given ContactField Kind and picks
        any new value of other compatible fields to replace old ones (phone number, email...).
        If no phone number was matching, add one
        @param a_FieldValues the new field values
        @return true is successfull, false elsewhere
    */
    public abstract boolean updateFirstField(ContactField a_FieldValues);

	//------------------------------------------------------------------------------
    /**
        Deletes the given ContactField from the DB
        @param a_FieldKind the kind of the field to delete
        @param a_FieldUri the URI of the field to delete
        @return true is successfull, false elsewhere
    */
    public abstract boolean deleteField(int a_FieldKind, Uri a_FieldUri);

	//------------------------------------------------------------------------------
    /**
        Set the field Uri to the contact based Uri of a_ContactHandle, then update the field
        @param a_FieldValues the new field values
        @param a_ContactHandle associated contact
        @return true is successfull, false elsewhere (also when a_ContactHandle is null)
    */
    public boolean updateField(ContactField a_FieldValues, ContactHandle a_ContactHandle)
    {
        boolean ret = false;

        // A null handle returns false without touching a_FieldValues. A null a_FieldValues with a
        // non-null handle throws NullPointerException.
        if (a_ContactHandle!=null)
        {
            // Overwrites the caller's FieldUri in place. After the call the object holds the
            // contact-based Uri, whether or not the update succeeds.
            a_FieldValues.FieldUri = a_ContactHandle.getContactBasedUri();
            ret = updateField(a_FieldValues);
        }

        return ret;
    }

	//------------------------------------------------------------------------------
    /**
        Create a ContactField with initialized Kind and FieldUri
        @param a_Kind Kind to be set
        @param a_FieldUri FieldUri to be set
        @return the new ContactField initialized
    */
    public ContactField newField(int a_Kind, Uri a_FieldUri)
    {
        // Only Kind and FieldUri are set, and the rest keep Java defaults. Type 0 is TYPE_CUSTOM,
        // Protocol 0 is IM_PROTOCOL_AIM, IsPrimary is false, and strings and Blob are null, so
        // callers set Type and Protocol themselves.
        ContactField ret = new ContactField();
        ret.Kind = a_Kind;
        ret.FieldUri = a_FieldUri;
        return ret;
    }
	
	//------------------------------------------------------------------------------
    /**
        Create a contact
        @param a_CoreValues the values common to all concrete implementation, as defined above
        @param a_DataKingValues the data values of the contact
		@return the handle to the contact created, null if failed
    */
    public abstract ContactHandle add(ContentValues a_CoreValues, List<ContentValues> a_DataKingValues);

	//------------------------------------------------------------------------------
    /**
        Add a contact field
        @param a_ContactHandle the handle to the contact for which the field will be created. If not yet added, consider that nothing will happen
        @param a_FieldValues the field values
        @return Uri of the contact field (for potentially future update or delete)
    */
    public abstract Uri addField(ContactHandle a_ContactHandle, ContactField a_FieldValues);

	//------------------------------------------------------------------------------
    /**
        Delete a contact
        @param a_ContactHandle the handle to the contact to delete. If not yet added, consider that nothing will happen
		@return numbers of contacts deleted
    */
    public abstract int delete(final ContactHandle a_ContactHandle);

	//------------------------------------------------------------------------------
    /**
        Delete contacts
        @param a_ContactHandles the handles to the contacts to delete. If an alement is not yet added, consider that nothing will happen for this element
    */
    public abstract void delete(ContactHandle[] a_ContactHandles);

	//------------------------------------------------------------------------------
    /**
        Get iterator on all fields of given a_ContactHandle matching given a_Kind
        @param a_ContactHandle associated contact
        @param a_Kind the sub kind of value to get (for instance KIND_PHONE, KIND_EMAIL, KIND_IM). Can be a mix of several kinds (bitwise OR)
        @return iterator on all field values of given phonebook contact
    */
    public abstract ContactFieldsIterator getFields(ContactHandle a_ContactHandle, long a_Kind);

	//------------------------------------------------------------------------------
    /**
        Get iterator on all fields of given a_ContactHandle matching given a_Kind
        @param a_ContactHandle associated contact
        @param a_Kind the sub kind of value to get (for instance KIND_PHONE, KIND_EMAIL, KIND_IM). Can be a mix of several kinds (bitwise OR)
        @param a_MaxItemCount maximum number of items to be read, -1 for unlimited
        @return iterator on fields of given phonebook contact matching given selection
    */
    public abstract ContactFieldsIterator getFields(ContactHandle a_ContactHandle, long a_Kind, int a_MaxItemCount);

    //------------------------------------------------------------------------------
    /**
        Retrieve from native phone address book a contact that wears the requested phone number
        @param a_Number the phone number to search for
        @return corresponding contact, or null if no contact has been found
    */
    public abstract ContactHandle getContactHandleWithPhoneNumber(String a_Number);

    //------------------------------------------------------------------------------
    /**
        Perform the same query as getContactHandleWithPhoneNumber, excluding the prefix in the phone number
        @param a_Number the phone number to search for
        @return corresponding contact, or null if no contact has been found
        @see getContactHandleWithPhoneNumber
    */
    public abstract ContactHandle getContactHandleWithPhoneNoPrefix(String a_Number);

    //------------------------------------------------------------------------------
    /**
        Perform the same query as getContactHandleWithPhoneNumber, excluding the prefix (or without cut it).
    */
    public abstract String[] getUnsubscribedContactPhones(String jid);

    //------------------------------------------------------------------------------
    /**
        Perform the same query as getContactHandleWithPhoneNumber, with special rules for Domain contacts
        @param a_IMPAddress the Im protocol address to search for
        @return corresponding contact, or null if no contact has been found
        @see getContactHandleWithPhoneNumber
    */
    public abstract ContactHandle getContactHandleWithIm(String a_IMPAddress);

    //------------------------------------------------------------------------------
    /**
        Retrieve from native phone address book the contact name, or phone number otherwise (or 'No Name' if no contact).
		@param a_ContactHandle  the contact corresponding name
    */
    public abstract String getName(ContactHandle a_ContactHandle);

    //------------------------------------------------------------------------------
    /**
    	Return true if the given parameter is a contact present in the phone book
		@param a_ContactHandle  the contact corresponding name
    */
	public abstract boolean isContactExist(ContactHandle a_ContactHandle);

    //------------------------------------------------------------------------------
    /**
    	Return true if the given contact is a favorite or not.
		@param a_ContactHandle  the contact corresponding name
    */
    public abstract boolean isStarred(ContactHandle a_ContactHandle);

    //------------------------------------------------------------------------------
    /**
    	Set a contact as favorite or not
		@param a_ContactHandle  the contact corresponding name
		@param a_Starred A boolean indicating if we want him as favorite or not
    */
    public abstract boolean setStarred(ContactHandle a_ContactHandle, boolean a_Starred);

    //------------------------------------------------------------------------------
    /**
    	Get the contacts of the given group type
		@param a_GroupType  the the type of the contacts to retrieve, can be several sum of top constants FILTER_GROUP_*
		@param a_Cookie A cookie object you get in the callback
		@param a_FilterType  the the type of group to filter upon
		@param a_FilterParameter  a string contining the caracters to filter upon
    */
    public abstract void getContactsOfGroup(int a_GroupType, Object a_Cookie, int a_FilterType, String a_FilterParameter, String a_Language);

    /**
    	Get the groups of contact to display on top lines of the screen. must never be called on main graphical thread
    */
    public abstract Cursor getGroups(boolean a_ForCallDialer, boolean a_ForBlindTransfer);

	//------------------------------------------------------------------------------
	public abstract Cursor queryBirthdays();

	//------------------------------------------------------------------------------
    public abstract Cursor queryContactList(String a_Filter);

	//------------------------------------------------------------------------------
    public abstract Cursor queryContactList(int[] a_Columns, String[] a_SelectionArgs, int a_Order);

	//------------------------------------------------------------------------------
    /**
        Query contacts which are not in given contactIdFilter vector.
        @param a_ContactIdFilter set of values of contacs id to be excluded from query
        @param a_Projection given columns for query projection (can be null for default projection)
        @return cursor on results where contacts are not in contactIdFilter
    */
    public abstract Cursor queryPerfectMatches(Set<Long> a_ContactIdFilter, String[] a_Projection);

    //------------------------------------------------------------------------------
    /**
        Query contacts which IS in given contactIdFilter vector.
        @param a_ContactIdFilter set of values of contacs id to be included in query
        @return cursor on results for contacts where id is in contactIdFilter
    */
    public abstract Cursor queryPartialMatches(Set<Long> a_ContactIdFilter);

	//------------------------------------------------------------------------------
    /**
        Cancel pending query corresponding to given token
        @param a_Token the token used to recognize this operation
    */
    public abstract void cancelOperation(int a_Token);

	//------------------------------------------------------------------------------
    /**
        Add a BroadcastReceiver for contact create, update, delete
        @param a_Receiver receiver to be added
    */
    public abstract void registerContactBroadcastReceiver(BroadcastReceiver a_Receiver);

	//------------------------------------------------------------------------------
    /**
        Remove a BroadcastReceiver for contact create, update, delete
        @param a_Receiver receiver to be removed
    */
	public void unregisterContactBroadcastReceiver(BroadcastReceiver a_Receiver)
    {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Call this once for each matching registerContactBroadcastReceiver.
        mContext.unregisterReceiver(a_Receiver);
    }

	//------------------------------------------------------------------------------
    /**
        Add a BroadcastReceiver for ACTION_UPDATE_CONTACT_BIRTHDAY
        @param a_Receiver receiver to be added
    */
    public abstract void registerContactBirthdayBroadcastReceiver(BroadcastReceiver a_Receiver);

	//------------------------------------------------------------------------------
    /**
        Iterate on the fields of the given kinds of all raw contacts of the contact
        @param a_Accounts only the raw contacts of these accounts, all when null
    */
    public ContactFieldsIterator getAllFields(ContactHandle a_ContactHandle, long a_Kind, ContactAccount[] a_Accounts)
    {
        return getAllFields(a_ContactHandle, a_Kind, -1, a_Accounts);
    }

    /**
        Same, with at most a_MaxCount fields (all when a_MaxCount <= 0)
    */
    public abstract ContactFieldsIterator getAllFields(ContactHandle a_ContactHandle, long a_Kind, int a_MaxCount, ContactAccount[] a_Accounts);

    /**
        Add several fields to the raw contact of a_ContactHandle (null entries are skipped)
        @return true if every field was added
    */
    public boolean addField(ContactHandle a_ContactHandle, ContactField[] a_FieldValues)
    {
        boolean bAdded = true;
        for (ContactField field : a_FieldValues) {
            if (field != null && addField(a_ContactHandle, field) == null) {
                bAdded = false;
            }
        }
        return bAdded;
    }

    /**
        Delete the contact: all its raw contacts
        @return the number of raw contacts deleted
    */
    public abstract int deleteContact(ContactHandle a_ContactHandle);

    public void deleteContact(ContactHandle[] a_ContactHandles)
    {
        for (ContactHandle handle : a_ContactHandles) {
            deleteContact(handle);
        }
    }

    /**
        Delete all raw contacts of an account
    */
    public abstract void deleteAllContacts(ContactAccount a_ContactAccount);

    /**
        @return the number of contacts having a raw contact in the account
    */
    public abstract int getCount(ContactAccount a_ContactAccount);

    /**
        @return the photo of the contact, null if it has none
    */
    public abstract Bitmap getPhoto(ContactHandle a_ContactHandle);

    public abstract boolean supportVcard();

    /**
        Share the contact as a vCard
    */
    public abstract void sendAsVcard(ContactHandle a_ContactHandle);

    public abstract boolean supportQuickContact();

    /**
        Show the system quick contact badge of the contact under a_View
    */
    public abstract void showQuickContact(View a_View, ContactHandle a_ContactHandle);

    /**
        Contact ids (with name and starred) selected by the codes of queryContactList(int[], String[], int),
        code 1 keeping the contacts with phone numbers, filtered by name when a_NameFilter is not empty
    */
    public abstract Cursor queryContactList(int[] a_Selection, String[] a_SelectionArgs, String a_NameFilter);

    public Cursor queryContactList(int[] a_Selection, int a_SortOrder)
    {
        return queryContactList(a_Selection, null, a_SortOrder, -1);
    }

    public Cursor queryContactList(int[] a_Selection, int a_SortOrder, int a_Limit)
    {
        return queryContactList(a_Selection, null, a_SortOrder, a_Limit);
    }

    /**
        queryContactList(int[], String[], int) with at most a_Limit rows (all when a_Limit <= 0)
    */
    public abstract Cursor queryContactList(int[] a_Selection, String[] a_SelectionArgs, int a_SortOrder, int a_Limit);

    /**
        Ids of the contacts having a raw contact in one of the accounts
    */
    public abstract Cursor queryContactList(ContactAccount[] a_Accounts, String[] a_SelectionArgs, int a_SortOrder, int a_Limit);

	//------------------------------------------------------------------------------
    /**
        Clear the DB from the timeContact ever set.
	*/
	public abstract int resetTimesContacted();

	//------------------------------------------------------------------------------
    /**
        Return the number of contact in the phone book.
	*/
	public abstract int getCount();

	//------------------------------------------------------------------------------
    /**
        Return the cursor for filtered contact list.
	*/
	public abstract Cursor getFilteredContactList(ArrayList<char[]> a_Keypad, char[] a_Match);

	//------------------------------------------------------------------------------
    /**
        Return true if it is possible to query contact with their phone numbers. It is a wrapper for SDK compatibility
	*/
	public abstract boolean isPhoneAvailableInQueries();

	//------------------------------------------------------------------------------
    /**
        Return true if the given contact has one or more valid phone numbers
		@param a_ContactHandle  the contact corresponding name
	*/
	public abstract boolean hasPhoneNumber(ContactHandle a_ContactHandle);

    //------------------------------------------------------------------------------
    /**
    Return the unique display number for the given contact: the primary phone if any,
    otherwise the first mobile phone, otherwise the first other phone (null if no phone).
    */
    public ContactField getMainPhone(ContactHandle a_ContactHandle)
    {
        // Order of preference is the first primary phone, else the first mobile, else the first
        // other phone. Example: work, mobile, home (primary) gives home; work, mobile gives
        // mobile; work, home gives work.
        ContactFieldsIterator lIterator = getFields(a_ContactHandle, KIND_PHONE);
        ContactField lMobilePhone = null;
        ContactField lFirstPhone = null;
        // The finally block also closes the iterator on the early return of a primary phone.
        try
        {
            while (lIterator.hasNext())
            {
                ContactField lField = lIterator.next();
                if (lField.IsPrimary)
                {
                    // A primary phone wins wherever it sits in the iteration order.
                    return lField;
                }
                if (lField.Type == TYPE_MOBILE)
                {
                    if (lMobilePhone == null)
                    {
                        lMobilePhone = lField;
                    }
                }
                else if (lFirstPhone == null)
                {
                    lFirstPhone = lField;
                }
            }
        }
        finally
        {
            lIterator.close();
        }
        // Null when the contact has no phone field.
        return (lMobilePhone != null) ? lMobilePhone : lFirstPhone;
    }

    //------------------------------------------------------------------------------
    /**
        Format a birthday as yyyy-MM-dd, or as --MM-dd when the year is unknown (-1).
    */
    public static String formatBirthday(int a_Year, int a_Month, int a_Day)
    {
        // -1 marks an unknown year. Month and day are written as passed with no offset, so a
        // 0-based Calendar month must be incremented first. Example: (1980, 3, 7) gives
        // "1980-03-07", and (-1, 3, 7) gives "--03-07".
        if(a_Year == -1){
            return String.format("--%02d-%02d", a_Month, a_Day);
        }else{
            // %04d pads short years, so 5 gives "0005". Years above 9999 print all their digits.
            return String.format("%04d-%02d-%02d", a_Year, a_Month, a_Day);
        }
    }

    //------------------------------------------------------------------------------
    /**
        Compute the JID (XMMP id) from a phone number: it removes spaces and dashes, then the leading 0 or the country code.
    */
    public static String getJID(String a_Number)
    {
        String ret = null;
        // A null number is logged in debug builds only, and null is returned.
        if(a_Number == null)
        {
            if(AppConfig.DEBUG)
                Log.e("PHONEBOOK", TAG + "getJID: phoneNumber IS NULL");
        }
        else
        {
            // Only spaces and dashes are removed. Dots, parentheses and other separators stay.
            ret = a_Number.replace(" ", "");
            ret = ret.replace("-", "");
            // Only one leading 0 is cut. "0612345678" gives "612345678", while "0033612345678"
            // gives "033612345678".
            if(ret.startsWith("0")){
                ret = ret.substring(1);
            }else if(ret.startsWith("+") && ret.length() > 3){
                ret = ret.substring(3);
            }
        }
        return ret;
    }

    //------------------------------------------------------------------------------
    /**
        Specifie if the phonebook supports the structured name.
    */
    public abstract boolean supportStructuredName();

    //------------------------------------------------------------------------------
    /**
        Specifie if the phonebook supports storage of multiple notes.
    */
    public abstract boolean supportMultiNotes();

    //------------------------------------------------------------------------------
    /**
        Specifie if the phonebook supports the structured postal address.
    */
    public abstract boolean supportStructuredPostal();

    //------------------------------------------------------------------------------
    // Protected functions
    //------------------------------------------------------------------------------

	//------------------------------------------------------------------------------
    /**
        Forwards the results of asynchronous queries to the query handler
     */
    protected class ASyncQueryHandler extends AsyncQueryHandler
    {
		/**
            Constructor
		*/
        public ASyncQueryHandler(Context a_Context)
        {
            // AsyncQueryHandler is a Handler, so this must be built on a thread with a Looper.
            // onQueryComplete then runs on that thread.
            super(a_Context.getContentResolver());
        }

        @Override
		protected void onQueryComplete(int a_Token, Object a_Cookie, Cursor a_Cursor)
        {
            if(AppConfig.DEBUG) Log.d("ASyncQueryHandler", "ContactAccess.onQueryComplete, token = " + a_Token);

            // mQueryHandler is read when the result arrives, so a handler set or cleared after the
            // query started decides where the result goes. With null the result is dropped.
            if (mQueryHandler!=null)
            {
                mQueryHandler.onQueryComplete(a_Token, a_Cookie, a_Cursor);
            }
        }
    }; // class ASyncQueryHandler

    //------------------------------------------------------------------------------
    /**
        Update contact fields according to given ContentValues
        @param a_ContactHandle associated contact
        @param a_CoreValues core values to be applied to the contact
        @param a_DataKingValues data values to be applied to the contact fields
        @param a_UpdateDisplayName to indicate when rename contact, to avoid drawing errors
        @return true if successfull, false elsewhere
    */
    public abstract boolean update(ContactHandle a_ContactHandle, ContentValues a_CoreValues, List<ContentValues> a_DataKingValues, boolean a_UpdateDisplayName);

    //------------------------------------------------------------------------------
    /**
        Asynchronously query contacts 
        @param a_Token the token used to recognize this operation
        @param a_Cookie object left at the discreation of the client, will be returned through onQueryComplete callback
        @param a_Selection the selection clause to be used
    */
    public abstract void startContactListQuery(int a_Token, Object a_Cookie, String a_Selection);

	//------------------------------------------------------------------------------
    /**
        Build a merged cursor containing the contact list
    */
	protected MatrixCursor mergeNameAndPhoneCursor(Cursor a_Names, Cursor a_Phones)
    {
        // Walks both cursors by position index. a_Names gives contact rows and a_Phones gives
        // phone rows, and both are treated as sorted by display name in String.compareTo order,
        // with each contact's phones next to each other. Every phone row is written exactly once.
        // A name row gets a row of its own only when its pass wrote none of its own phones.
        int curPhoneIndex = 0;
        boolean continueCurPhoneReading;
        boolean contactAdded;
        long curNameContatId;
        String curNameDisplayName;
        int  starred;
        long curPhoneContactId;
        String  curPhoneDisplayName;
        int curNameIndex = 0;

		// Column order must follow CONTACT_LIST_COLUMN_ID to CONTACT_LIST_COLUMN_PHONE_ID (0 to
		// 7), because those constants index both the input cursors and lTab.
		// CONTACT_LIST_TIMES_CONTACTED (8) has no column here.
		MatrixCursor lMC = new MatrixCursor(new String[] {"_id", "DISPLAY_NAME", "STARRED", "PHOTO_ID", "NUMBER", "TYPE", "LABEL", "PHONE_ID"});
		// One array is reused for every row. Each path below assigns all seven entries before
		// addRow, so a new column must be set on all three paths or it repeats the previous row's
		// value.
		Object lTab[] = new Object[lMC.getColumnCount()];

        // moveToPosition returns false past the last row, which ends the loop. An empty a_Names
        // goes straight to the final loop, which copies every phone.
        while(a_Names.moveToPosition(curNameIndex))
        {
            contactAdded = false;
            continueCurPhoneReading = true;
            curNameContatId = a_Names.getLong(ContactAccess.CONTACT_LIST_COLUMN_ID);
            curNameDisplayName = a_Names.getString(ContactAccess.CONTACT_LIST_COLUMN_DISPLAY_NAME);
            starred = a_Names.getInt(ContactAccess.CONTACT_LIST_COLUMN_STARRED);

            // find if there is phone numbers for the current contact
            while(a_Phones.moveToPosition(curPhoneIndex) && continueCurPhoneReading)
            {
                // A phone row is taken when it belongs to the current contact, or when its display
                // name sorts before the current name. Display names must be non-null, because
                // compareTo runs whenever the ids differ.
                curPhoneContactId = a_Phones.getLong(ContactAccess.CONTACT_LIST_COLUMN_ID);
                curPhoneDisplayName = a_Phones.getString(ContactAccess.CONTACT_LIST_COLUMN_DISPLAY_NAME);

                // The phone columns are read before the decision. When the row is not taken, they
                // are overwritten before the next addRow.
                lTab[CONTACT_LIST_COLUMN_PHOTO_ID] = a_Phones.getString(CONTACT_LIST_COLUMN_PHOTO_ID);
                lTab[CONTACT_LIST_COLUMN_NUMBER] = a_Phones.getString(CONTACT_LIST_COLUMN_NUMBER);
                lTab[CONTACT_LIST_COLUMN_TYPE] = a_Phones.getInt(CONTACT_LIST_COLUMN_TYPE);
                lTab[CONTACT_LIST_COLUMN_LABEL] = a_Phones.getString(CONTACT_LIST_COLUMN_LABEL);
                lTab[CONTACT_LIST_COLUMN_PHONE_ID] = a_Phones.getLong(CONTACT_LIST_COLUMN_PHONE_ID);

                /* index a_Names cursors is constanly increasing, so we must be sure we consider
                only phones of the precedent searched concept
                if not, we are not sure to found the phone corresponding to the precedent contact name */
                if(
                    (curPhoneContactId == curNameContatId)
					||
                    (
                        (curPhoneContactId != curNameContatId)
                        && (curNameDisplayName.compareTo(curPhoneDisplayName) > 0)
                    )
                )
                {
		// Example: names "Bob" (id 2); phones "Al" (1), "Bob" (2), "Carl" (3). Al is taken because
		// it sorts before Bob, and Bob matches. Carl ends the pass and is appended by the final
		// loop, so the output is Al, Bob, Carl.
		if(curPhoneContactId == curNameContatId)
		{
                        // A matching row takes its id, name and starred flag from the name cursor.
                        lTab[CONTACT_LIST_COLUMN_ID] = curNameContatId;
                        lTab[CONTACT_LIST_COLUMN_DISPLAY_NAME] = curNameDisplayName;
                        lTab[CONTACT_LIST_COLUMN_STARRED] = starred;
		}
		else
		{
                        // A phone of another contact keeps its own id, name and starred flag.
                        lTab[CONTACT_LIST_COLUMN_ID] = a_Phones.getLong(CONTACT_LIST_COLUMN_ID);
                        lTab[CONTACT_LIST_COLUMN_DISPLAY_NAME] = a_Phones.getString(CONTACT_LIST_COLUMN_DISPLAY_NAME);
                        lTab[CONTACT_LIST_COLUMN_STARRED] = a_Phones.getInt(CONTACT_LIST_COLUMN_STARRED);
		}

		lMC.addRow(lTab);
        contactAdded |= (curPhoneContactId == curNameContatId);
                    // The index moves only when the row is taken, so the row that ended the pass
                    // is checked again against the next name.
                    curPhoneIndex++;
                }
                else
                {
                    // As contact has no more phone numbers we must exit the loop reading the curPhone table
                    continueCurPhoneReading = false;
                }
            }
            // Reached when the inner loop wrote no phone of this contact during this name's pass.
            if(!contactAdded)
            {
                    lTab[CONTACT_LIST_COLUMN_ID] = curNameContatId;
                    lTab[CONTACT_LIST_COLUMN_DISPLAY_NAME] = curNameDisplayName;
                    lTab[CONTACT_LIST_COLUMN_STARRED] = starred;
                    lTab[CONTACT_LIST_COLUMN_PHOTO_ID] = a_Names.getString(CONTACT_LIST_COLUMN_PHOTO_ID);

                // When the names cursor carries phone columns at the same indexes, they are copied
                // from it.
                if (a_Names.getColumnCount()>=7)
                {
                        lTab[CONTACT_LIST_COLUMN_NUMBER] = a_Names.getString(CONTACT_LIST_COLUMN_NUMBER);
                        lTab[CONTACT_LIST_COLUMN_TYPE] = a_Names.getInt(CONTACT_LIST_COLUMN_TYPE);
                        lTab[CONTACT_LIST_COLUMN_LABEL] = a_Names.getString(CONTACT_LIST_COLUMN_LABEL);
                        lTab[CONTACT_LIST_COLUMN_PHONE_ID] = a_Names.getLong(CONTACT_LIST_COLUMN_PHONE_ID);
                }
                else    // The names cursor does not hold the phone columns: fill them with "non null" values
                {
                    lTab[CONTACT_LIST_COLUMN_NUMBER] = "";
                    lTab[CONTACT_LIST_COLUMN_TYPE] = "";
                    lTab[CONTACT_LIST_COLUMN_LABEL] = "";
                        // -1 in PHONE_ID marks a row without a phone.
                        lTab[CONTACT_LIST_COLUMN_PHONE_ID] = -1;
                }

                lMC.addRow(lTab);
            }
            curNameIndex++;
        }
        // append the remaining phones
        while(a_Phones.moveToPosition(curPhoneIndex))
        {
            lTab[ContactAccess.CONTACT_LIST_COLUMN_ID] = a_Phones.getLong(ContactAccess.CONTACT_LIST_COLUMN_ID);
            lTab[ContactAccess.CONTACT_LIST_COLUMN_DISPLAY_NAME] = a_Phones.getString(ContactAccess.CONTACT_LIST_COLUMN_DISPLAY_NAME);
            lTab[ContactAccess.CONTACT_LIST_COLUMN_STARRED] = a_Phones.getInt(ContactAccess.CONTACT_LIST_COLUMN_STARRED);
            lTab[ContactAccess.CONTACT_LIST_COLUMN_PHOTO_ID] = a_Phones.getString(ContactAccess.CONTACT_LIST_COLUMN_PHOTO_ID);
            lTab[ContactAccess.CONTACT_LIST_COLUMN_NUMBER] = a_Phones.getString(ContactAccess.CONTACT_LIST_COLUMN_NUMBER);
            lTab[ContactAccess.CONTACT_LIST_COLUMN_TYPE] = a_Phones.getInt(ContactAccess.CONTACT_LIST_COLUMN_TYPE);
            lTab[ContactAccess.CONTACT_LIST_COLUMN_LABEL] = a_Phones.getString(ContactAccess.CONTACT_LIST_COLUMN_LABEL);
            lTab[ContactAccess.CONTACT_LIST_COLUMN_PHONE_ID] = a_Phones.getLong(ContactAccess.CONTACT_LIST_COLUMN_PHONE_ID);
            lMC.addRow(lTab);
            curPhoneIndex++;
        }
		
		// Neither input cursor is closed here.
		return lMC;
    	
	}
    
	//------------------------------------------------------------------------------
    /**
        Append a_String to a_Buffer, doubling every single quote (SQL escaping)
    */
    protected static void doubleQuote(StringBuilder a_Buffer, String a_String)
    {
        // Escapes only single quotes, so "O'Neil" becomes "O''Neil". The caller writes the
        // surrounding quotes. LIKE wildcards such as % and _ pass through unchanged, and a null
        // a_String throws NullPointerException.
        char c;
        int len;
        len = a_String.length();
        for (int i = 0; i < len; i++) {
            c = a_String.charAt(i);
            if (c == '\'')
            {
                a_Buffer.append("''");
            }
            else
            {
                a_Buffer.append(c);
            }
        }
    }

    //------------------------------------------------------------------------------
    protected void sendBroadcast(Intent a_Intent)
    {
        if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "broadcast " + a_Intent);
        mContext.sendBroadcast(a_Intent);
    }

}; // class ContactAccess
