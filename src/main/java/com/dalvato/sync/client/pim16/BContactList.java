package com.dalvato.sync.client.pim16;

import android.content.Context;
import android.database.Cursor;
import android.util.SparseBooleanArray;

import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactList;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.pim.ContactFactory;

import java.util.Enumeration;
import java.util.Map;

/**
 * Object that define and handle Android Contact List.
 */
public class BContactList implements ContactList {
    // ///////////////////////////////////////////////////////////////////
    // MEMBERS
    // ///////////////////////////////////////////////////////////////////

    /** XML parameter loaded. */
    protected Map<String, String> mStrXMLParam;

    /** Context needed to query phone DB. */
    protected Context _context;

    /** List database ID. */
    protected int mDbId;

    /**
     * Whether the formatted name must not be reversed
     * (firstName lastName or lastName firstName).
     */
    protected boolean mDontReverseFormattedName;

    /** Supported fields. */
    protected int[] mSupportedFields;

    /** <b>Map for field/value associations /!\ Insertion on build only /!\</b>. */
    protected SparseBooleanArray mSupportedFieldsMap;

    /**
     * Group filter that count() passes to the contact query. It stays null until setGroupId is
     * called.
     */
    protected String _groupId;

    // ///////////////////////////////////////////////////////////////////
    // METHODS
    // ///////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     *
     * @param a_DbId      : The PIMList Id
     * @param a_Param     : The parameters needed for the PIMList constructor
     * @param a_strXMLParam The XML parameter from load
     */
    public BContactList(int a_DbId, Object a_Param,
            Map<String, String> a_strXMLParam) {
        // a_Param must be a Context, or this cast throws ClassCastException.
        _context = (Context) a_Param;
        mDbId = a_DbId;
        mStrXMLParam = a_strXMLParam;
        // Must run in the constructor: isSupportedField reads mSupportedFieldsMap, which stays
        // null until this call.
        buildSupportedFields();
    }

    /** @return false Not used by Android. */
    public boolean usePersonalSyncAdapter() {
        // Always false, whatever the XML parameters hold; the event list reads "valueSyncAdapter"
        // instead.
        return false;
    }

    /** @return the DbId list. */
    public int getDbId() {
        return mDbId;
    }

    /** @return the Context. */
    public Object getParameters() {
        return _context;
    }

    /**
     * @return <i>Should return true if dont reverse formatted name
     *         (firstname + lastname <-> lastName + firstName) else false.</i>
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#getDontReverseFormattedName()
     */
    public boolean getDontReverseFormattedName() {
        return this.mDontReverseFormattedName;
    }

    /**
     * @param a_DontReverseFormattedName The mDontReverseFormattedName to set.
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#setDontReverseFormattedName(boolean)
     */
    public void setDontReverseFormattedName(boolean a_DontReverseFormattedName) {
        mDontReverseFormattedName = a_DontReverseFormattedName;
    }

    /**
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#setGroupId(java.lang.String)
     */
    public void setGroupId(String a_GroupId) {
        _groupId = a_GroupId;
    }

    /**
     * @return groupId.
     */
    public String getGroupId() {
        return _groupId;
    }

    /** Not used by Android. */
    public void addCategory(String a_Category) {

    }

    /** Not used by Android. */
    public void close() {
    }

    /** Not used. */
    public void deleteCategory(String category, boolean deleteUnassignedItems) {

    }

    /**
     * Not used by Android.
     *
     * @param stringArrayField
     *            Field of type string array. <br>
     * @param arrayElement
     *            One of the supported element of the <code>stringArrayField</code>.
     * @return always null
     */
    public String getArrayElementLabel(int stringArrayField, int arrayElement) {
        return null;
    }

    /**
     * Not used by Android.
     *
     * @param attribute
     *            not used
     * @return always null
     */
    public String getAttributeLabel(int attribute) {
        return null;
    }

    /**
     * Not used.
     */
    public String[] getCategories() {
        return null;
    }

    /**
     * @return <i>Get the PIMItem.XXXX field type.</i>
     */
    public int getFieldDataType(int a_Field) {
        int DataType;

        // Unlisted fields fall to 4. Fields 100 and 106 share type 5, and 101 and 114 share type
        // 2.
        switch (a_Field) {
            case 100:
            case 106:
                DataType = 5;
                break;
            case 101:
            case 114:
                DataType = 2;
                break;
            case 102:
                DataType = 3;
                break;
            case 110:
                DataType = 0;
                break;
            case 1315:
                DataType = 1;
                break;
            default:
                DataType = 4;
                break;
        }
        return DataType;
    }

    /**
     * @return null Not used by Android.
     */
    public String getFieldLabel(int field) {
        return null;
    }

    /**
     * @return A String - the Database name.
     */
    public String getName() {
        return ContactFactory.getDatabaseName();
    }

    /**
     * @param arrayField
     *            One of stringArrayField supported
     * @return null, Not used by Android.
     */
    public int[] getSupportedArrayElements(int arrayField) {
        return null;
    }

    /**
     * @param a_Field
     *            One of supported fields.
     * @return the supported attributes of the field, or null
     */
    public int[] getSupportedAttributes(int a_Field) {
        int[] result;

        // A new array is built on each call, so callers may change the result. Fields 100 and 103
        // share one set, and unlisted fields get null.
        switch (a_Field) {
            case 100:
                result = new int[]
                        {32, 8, 512};
                break;
            case 103:
                result = new int[]
                        {32, 8, 512};
                break;
            case 110:
                result = new int[] {1, 2};
                break;
            case 115:
                result = new int[]
                        {8, 16, 512, 64, 32, 516, 12};
                break;
            default:
                result = null;
                break;
        }
        return result;
    }

    /**
     * Fill map for field/value associations <i>insertion on build only</i>.
     */
    public void buildSupportedFields() {
        int size;

        // Keeps a reference to BContact's array, not a copy. A later write to it shows in
        // getSupportedFields but not in mSupportedFieldsMap, which is only filled here.
        mSupportedFields = BContact._supportedFields;

        // Fill mMap for field/value associations
        size = mSupportedFields.length;
        // Initial capacity equals the field count. A duplicate field in the array collapses to a
        // single key.
        mSupportedFieldsMap = new SparseBooleanArray(size);

        for (int field : mSupportedFields) {
            mSupportedFieldsMap.put(field, true);
        }
    }

    /**
     * Get supported fields.
     *
     * @return array of supported int value as field
     */
    public int[] getSupportedFields() {
        return mSupportedFields;
    }

    /**
     * @param category
     *            Not Used by Android.
     * @return <i>always False</i><br>
     */
    public boolean isCategory(String category) {
        return false;
    }

    /**
     * @param stringArrayField : Not used by Android.
     * @param arrayElement     : Not used by Android.
     * @return always false
     */
    public boolean isSupportedArrayElement(int stringArrayField,
            int arrayElement) {
        return false;
    }

    /**
     * @return always false
     */
    public boolean isSupportedAttribute(int field, int attribute) {
        // Always false, even for fields where getSupportedAttributes returns a non-null set.
        return false;
    }

    /**
     * @return <i>true is field exist</i>.
     */
    public boolean isSupportedField(int a_Field) {
        // SparseBooleanArray.get returns false for an absent key, so unknown fields need no
        // special case.
        return mSupportedFieldsMap.get(a_Field);
    }

    /** @return null Not used by Android. */
    public Enumeration<PIMItem> items() {
        return null;
    }

    /**
     * Creates a new enumeration of the item IDs.
     *
     * @param a_FillMode an integer providing a mode used to accessing the item (ID
     *                   only, aslo hashcode and item complete).<br>
     * @param a_Fields   the fields used for filling the <code>PIMItem</code>.
     * @return the enumeration of TSyncId (item ID).
     * @throws PIMException declared by the interface.
     */
    public Enumeration<TSyncId> ids(int a_FillMode, IFields a_Fields)
            throws PIMException {
        return new ContactIdEnumeration(_context, this, a_FillMode, a_Fields);
    }

    /**
     * @param a_MatchingItem Not used by Android.
     * @return null
     */
    public Enumeration<PIMItem> items(PIMItem a_MatchingItem) {
        return null;
    }

    /**
     * Retrieve a contact.
     *
     * @param a_Id   is the contact <code>Unique identifier</code>.
     * @param a_Load If <code>true</code> then load the Contact fields,
     *               otherwise mark it for update
     * @param a_Fields the fields list
     * @return return the Contact.
     */
    public BContact getContact(long a_Id, boolean a_Load, IFields a_Fields) {
        BContact contact;

        contact = (BContact) createContact(a_Id);
        if (a_Load) {
            // With a_Load true the fields are loaded with mode 31. Otherwise nothing is read and
            // the contact is only flagged for update.
            contact.load(31, a_Fields);
        } else {
            contact.setForUpdate(true);
        }
        return contact;
    }

    /**
     * Not used by Android.
     *
     * @param a_MatchingValue Not used by Android.
     * @return return always null.
     */
    public Enumeration<PIMItem> items(String a_MatchingValue) {
        return null;
    }

    /**
     * @param a_Category Not used by Android.
     * @return Always null.
     */
    public Enumeration<PIMItem> itemsByCategory(String a_Category) {
        return null;
    }

    /**
     * @return Always 0.
     */
    public int maxCategories() {
        return 0;
    }

    /**
     * @param field : Not used.
     * @return Always 0.
     */
    public int maxValues(int field) {
        return 0;
    }

    /** Not used by Android. */
    public void renameCategory(String a_CurrentCategory, String a_NewCategory) {

    }

    /**
     * @param a_StringArrayField the string array field.
     * @return 7 for field 100, 5 for field 106, otherwise 0.
     */
    public int stringArraySize(int a_StringArrayField) {
        int size;

        // Field 100 has 7 elements and 106 has 5; any other field reports 0.
        switch (a_StringArrayField) {
            case 100:
                size = 7;
                break;
            case 106:
                size = 5;
                break;
            default:
                size = 0;
                break;
        }
        return size;
    }

    public Contact createContact() {
        // Delegates with -1L as the id, the value this class passes for a contact created without
        // one.
        return createContact(-1L);
    }

    public Contact createContact(long a_Id) {
        return new BContact(_context, a_Id, this);
    }

    public BContact importContact(Contact contact) {
        return null;
    }

    public void removeContact(Contact a_Contact) throws PIMException {
        ((BContact) a_Contact).deleteContact();
    }

    /**
     * @param a_Id
     *            : the persistent id of the pim item to be deleted. (id is a Long
     *            string. See {@link PIMItem#getId()} <br>
     */
    public void delete(String a_Id) {
        // a_Id must be a decimal long string; Long.parseLong throws NumberFormatException for null
        // or non-numeric input.
        BContact.deleteContact(_context, Long.parseLong(a_Id));
    }

    public void updateContactUID(String localId, String remoteId) {

    }

    public void deleteContactExtraInfo(String a_Id) {
        // Same parsing rule as delete. This overload also passes the list itself to
        // BContact.deleteContact.
        BContact.deleteContact(_context, this, Long.parseLong(a_Id));
    }

    public int count() {
        int number;
        // The count is limited by the current group id, so it changes with the last setGroupId
        // call. A null cursor counts as 0, and a non-null cursor is closed after counting.
        Cursor managedCursor = ContactIdEnumeration.getList(_context,
                this, getGroupId());

        if (managedCursor == null) {
            number = 0;
        } else {
            number = managedCursor.getCount();
            managedCursor.close();
        }
        return number;
    }

    /**
     * Retrive a contact.
     *
     * @param a_Id   is the contact <code>Unique identifier</code>.
     * @param a_Load
     *            If <code>true</code> then load the Contact fields else fields
     *            are not loaded.
     * @param a_Fields the fields list to be filled
     */
    public PIMItem getItem(long a_Id, boolean a_Load, IFields a_Fields) {
        return getContact(a_Id, a_Load, a_Fields);
    }

    /**
     * Not applicable.
     *
     * @return always <code>false</code>
     * @see com.dalvato.sync.client.engine.pim.api.PIMList#supportDetectionModifications()
     */
    public boolean supportDetectionModifications() {
        return false;
    }
}
