package com.dalvato.sync.client.pim20;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.dalvato.app.AppConfig;
import com.dalvato.service.devices.IAndroidDevice;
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
 * ContactList over Android contacts. Category, label and matching-enumeration queries return fixed
 * null, false or 0 values. Items are reached through ids and getItem.
 */
public class BContactList implements ContactList {

	private static final String TAG = "BContactList - ";

	/** Database Id. */
	protected int mDbId;
	/** Active Android syncAdapter */
	protected IAndroidDevice mIAndroidDevice;
	protected int[] mSupportedFields;
	/* map to optimize the method isSupportedField() */
	protected SparseBooleanArray mSupportedFieldsMap;
	protected SparseIntArray mVersionMap;

	protected Account mAccount;
	/**
	 * To call the static part of the contact we must have the context of the
	 * application.
	 */
	protected Context _context = null;

	/**
	 * To prevent reverse of the formatted name.
	 */
	protected boolean mDontReverseFormattedName;

	/**
	 * Instantiates a new b contact list.
	 *
	 * @param a_DbId the a_db id
	 * @param a_Param the a_param
	 * @param a_AndroidDevice the a_android device
	 */
	public BContactList(int a_DbId, Object a_Param, Map<String, String> a_XmlParams, IAndroidDevice a_AndroidDevice) {
		this(a_DbId, a_Param, a_AndroidDevice);
	}

	public BContactList(int a_DbId, Object a_Param, IAndroidDevice a_AndroidDevice) {
		// a_Param must be a Context, or the cast throws ClassCastException.
		this._context = (Context) a_Param;
		mDbId = a_DbId;
		mIAndroidDevice = a_AndroidDevice;
        // The first account of type "com.dalvato" becomes mAccount. With none, mAccount stays
        // null and getAccount returns null.
        AccountManager accountManager = AccountManager.get(_context);
        Account[] accounts = accountManager.getAccountsByType("com.dalvato");
        if(accounts != null && accounts.length > 0) {
        	mAccount = accounts[0];
        }

		// Must run after mIAndroidDevice is set, because the field map only takes fields the
		// device supports.
		this.buildSupportedFields();
	}

	@Override
	public boolean usePersonalSyncAdapter() {
		return false;
	}

	/**
	 * Gets the db id.
	 *
	 * @return the db id
	 * @see com.dalvato.sync.client.engine.pim.api.ContactList#getDbId()
	 */
	public int getDbId() {
		return mDbId;
	}

	/**
	 * Gets the parameters.
	 *
	 * @return the parameters
	 * @see com.dalvato.sync.client.engine.pim.api.ContactList#getParameters()
	 */
	public Object getParameters() {
		return _context;
	}

	public IAndroidDevice getIAndroidDevice() {
		return mIAndroidDevice;
	}

	/**
	 * Gets the dont reverse formatted name.
	 *
	 * @return the dont reverse formatted name
	 * @see com.dalvato.sync.client.engine.pim.api.ContactList#getDontReverseFormattedName()
	 */
	public boolean getDontReverseFormattedName() {
		return mDontReverseFormattedName;
	}

	/**
	 * Sets the dont reverse formatted name.
	 *
	 * @param a_DontReverseFormattedName
	 *            the new dont reverse formatted name
	 * @see com.dalvato.sync.client.engine.pim.api.ContactList#setDontReverseFormattedName(boolean)
	 */
	public void setDontReverseFormattedName(boolean a_DontReverseFormattedName) {
		mDontReverseFormattedName = a_DontReverseFormattedName;
	}

	/**
	 * Sets the group id.
	 *
	 * @param a_GroupId
	 *            the a_group id
	 * @see com.dalvato.sync.client.engine.pim.api.ContactList#setGroupId(java.lang.String)
	 */
	public void setGroupId(String a_GroupId) {

	}

	/**
	 * Gets the group id.
	 *
	 * @return the group id
	 */
	public String getGroupId() {
		return null;
	}

	/**
	 * Close.
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#close()
	 */
	public void close() {

	}

	/**
	 * Adds the category.
	 *
	 * @param a_Category
	 *            the a_category
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#addCategory(java.lang.String)
	 */
	public void addCategory(String a_Category) {

	}

	/**
	 * Delete category.
	 *
	 * @param category
	 *            the category
	 * @param deleteUnassignedItems
	 *            the delete unassigned items
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#deleteCategory(java.lang.String,
	 *      boolean)
	 */
	public void deleteCategory(String category, boolean deleteUnassignedItems) {

	}

	/**
	 * Gets the array element label.
	 *
	 * @param stringArrayField
	 *            the string array field
	 * @param arrayElement
	 *            the array element
	 * @return the array element label
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getArrayElementLabel(int,
	 *      int)
	 */
	public String getArrayElementLabel(int stringArrayField, int arrayElement) {

		return null;
	}

	/**
	 * Gets the attribute label.
	 *
	 * @param attribute
	 *            the attribute
	 * @return the attribute label
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getAttributeLabel(int)
	 */
	public String getAttributeLabel(int attribute) {
		return null;
	}

	/**
	 * Gets the categories.
	 *
	 * @return the categories
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getCategories()
	 */
	public String[] getCategories() {
		return null;
	}

	/**
	 * Gets the field data type.
	 *
	 * @param a_Field
	 *            the a_field
	 * @return the field data type
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getFieldDataType(int)
	 */
	public int getFieldDataType(int a_Field) {
		// Maps field ids to data type codes. Any id not listed gets 4.
		switch (a_Field) {
		case Contact.ADDR:
		case Contact.NAME:
			return PIMItem.STRING_ARRAY;

		case Contact.BIRTHDAY:
		case Contact.REVISION:
			return PIMItem.DATE;

		case Contact.CLASS:
			return PIMItem.INT;

		case Contact.PHOTO:
			return PIMItem.BINARY;

		default:
			return PIMItem.STRING;
		}
	}

	/**
	 * Gets the field label.
	 *
	 * @param field
	 *            the field
	 * @return the field label
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getFieldLabel(int)
	 */
	public String getFieldLabel(int field) {
		return null;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getName()
	 */
	public String getName() {
		return ContactFactory.getDatabaseName();
	}

	/**
	 * Gets the supported array elements.
	 *
	 * @param stringArrayField
	 *            the string array field
	 * @return the supported array elements
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getSupportedArrayElements(int)
	 */
	public int[] getSupportedArrayElements(int stringArrayField) {
		return null;
	}

	/**
	 * Gets the supported attributes.
	 *
	 * @param a_Field
	 *            the a_field
	 * @return the supported attributes
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getSupportedAttributes(int)
	 */
	public int[] getSupportedAttributes(int a_Field) {
		// Fields without a listed attribute set return null, so callers must handle null.
		int[] list;

		switch (a_Field) {
		case Contact.ADDR:
			list = new int[] { 32, 8, 512 };
			break;

		case Contact.EMAIL:
			list = new int[] { 32, 8, 512, 16 };
			break;

		case Contact.PHOTO:
			list = new int[] { 1, 2 };
			break;

		case Contact.TEL:
			list = new int[] { 8, 16, 512, 516, 12, 64, 32, 2, 1024, 36, 528, 576, 2048, 4608, 4096, 8192, 16384,
					32768, 1, 65536 };
			break;

		default:
			list = null;
			break;
		}

		return list;
	}

	/**
	 * Builds the supported fields.
	 */
	public void buildSupportedFields() {
		// getSupportedFields returns this same array, so a caller writing into it changes
		// BContact._supportedFields.
		final int[] supportedFieldsList = BContact._supportedFields;
		mSupportedFields = supportedFieldsList;
		/* optimization */
		mSupportedFieldsMap = new SparseBooleanArray(mSupportedFields.length);

        // With no device the map stays empty, so isSupportedField is false for every field while
        // getSupportedFields still lists them all.
        for (int field : supportedFieldsList) {
          if ((mIAndroidDevice != null) && (mIAndroidDevice.supportField(field))) {
            mSupportedFieldsMap.put(field, true);
          }
        }

	}

	/**
	 * Gets the supported fields.
	 *
	 * @return the supported fields
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getSupportedFields()
	 */
	public int[] getSupportedFields() {
		return mSupportedFields;
	}

	/**
	 * Checks if is category.
	 *
	 * @param category
	 *            the category
	 * @return true, if is category
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#isCategory(java.lang.String)
	 */
	public boolean isCategory(String category) {
		return false;
	}

	/**
	 * Checks if is supported array element.
	 *
	 * @param stringArrayField
	 *            the string array field
	 * @param arrayElement
	 *            the array element
	 * @return true, if is supported array element
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#isSupportedArrayElement(int,
	 *      int)
	 */
	public boolean isSupportedArrayElement(int stringArrayField,
			int arrayElement) {
		return false;
	}

	/**
	 * Checks if is supported attribute.
	 *
	 * @param field
	 *            the field
	 * @param attribute
	 *            the attribute
	 * @return true, if is supported attribute
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#isSupportedAttribute(int,
	 *      int)
	 */
	public boolean isSupportedAttribute(int field, int attribute) {
		return false;
	}

	/**
	 * Checks if is supported field.
	 *
	 * @param a_Field
	 *            the a_field
	 * @return true, if is supported field
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#isSupportedField(int)
	 */
	public boolean isSupportedField(int a_Field) {
		/* Use mSupportedFieldsMap to optimize its treatment. */
		return mSupportedFieldsMap.get(a_Field);
	}

	/** @see com.dalvato.sync.client.engine.pim.api.PIMList#items() */
	public Enumeration<PIMItem> items() {
		return null;
	}

	/**
	 * Ids.
	 *
	 * @param a_FillMode the a_fill mode
	 * @param a_Fields the a_fields
	 * @return Enumeration containing TSyncId values.
	 * @throws PIMException the pIM exception
	 */
	public Enumeration<TSyncId> ids(int a_FillMode, IFields a_Fields) throws PIMException {
		// Yields TSyncId values. Fill mode and fields are passed on unchanged.
		return new ContactIdEnumeration(_context, this, a_FillMode, a_FillMode == 0, a_Fields);
	}

	/** @see com.dalvato.sync.client.engine.pim.api.PIMList#items(PIMItem) */
	public Enumeration<PIMItem> items(PIMItem a_MatchingItem) {
		return null;
	}

	/**
	 * Returns the contact of the a_DbId specified.
	 *
	 * @param a_RawContactId the a_db id
	 * @param a_Load the a_load
	 * @param a_Fields the a_fields
	 * @return BContact
	 * @throws PIMException the pIM exception
	 */
	public BContact getContact(long a_RawContactId, boolean a_Load, IFields a_Fields) throws PIMException {
		// With a_Load the contact is loaded with mask 0x1f. Otherwise it is only marked for
		// update, without reading stored data.
		BContact contact = (BContact) createContact(a_RawContactId);

		if (a_Load) {
			contact.load(0x1f, a_Fields);
		} else {
			contact.setForUpdate(true);
		}

		return contact;
	}

	/** @see com.dalvato.sync.client.engine.pim.api.PIMList#items(String) */
	public Enumeration<PIMItem> items(String a_MatchingValue) {
		return null;
	}

	/** @see com.dalvato.sync.client.engine.pim.api.PIMList#itemsByCategory(String) */
	public Enumeration<PIMItem> itemsByCategory(String a_Category) {
		return null;
	}

	/**
	 * Max categories.
	 *
	 * @return the int
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#maxCategories()
	 */
	public int maxCategories() {
		return 0;
	}

	/**
	 * Max values.
	 *
	 * @param field
	 *            the field
	 * @return the int
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#maxValues(int)
	 */
	public int maxValues(int field) {
		return 0;
	}

	/**
	 * Rename category.
	 *
	 * @param a_CurrentCategory
	 *            the curent category
	 * @param a_NewCategory
	 *            the new category
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#renameCategory(java.lang.String,
	 *      java.lang.String)
	 */
	public void renameCategory(String a_CurrentCategory, String a_NewCategory) {

	}

	/**
	 * String array size.
	 *
	 * @param a_StringArrayField
	 *            the string array field
	 * @return the int
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#stringArraySize(int)
	 */
	public int stringArraySize(int a_StringArrayField) {
		// Component counts for the array fields 100 and 106, which getFieldDataType also gives
		// type 5. All other fields get 0.
		int size = 0;

		switch (a_StringArrayField) {
		case Contact.ADDR:
			size = 7;
			break;

		case Contact.NAME:
			size = 5;
			break;
		default:
			size = 0;
			break;
		}
		return size;
	}
	/**
	 * Creates a new Contact instance. This does not add the instance to the
	 * persistent store. The commit method of the PIMItem instance must be used
	 * to add an item once all of the data has been set on the item. When this
	 * method is called, the list is used as a template to determine which
	 * fields should be initially populated.
	 *
	 * @return the contact
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#createContact()
	 */
	public Contact createContact() {
		Contact contact = null;
		try {
			// Uses raw id -1. A PIMException is logged in debug builds only, and null is returned.
			contact = createContact(-1);
		} catch(PIMException pe) {
			if(AppConfig.DEBUG)
			{Log.d("PHONEBOOK", TAG + " createContact" ,pe);}
		}
		return contact;
	}

	/**
	 * Creates a new Contact instance.
	 * This does not add the instance to the persistent store.
	 * The commit function must be used to add an item
	 * once all of the data has been set on the item.
	 * When this function is called, the list is used as a template
	 * to determine which fields should be initially populated.
	 * @param a_RawContactId Android PIM database Id
	 */
	public Contact createContact(long a_RawContactId) throws PIMException {

		return new BContact(_context, a_RawContactId, this);
	}

	/**
	 * Imports a contact.
	 *
	 * @param contact as the source of the imported contact.
	 *
	 * @return the imported contact.
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#importContact(com.dalvato.sync.client.engine.pim.api.Contact)
	 */
	public BContact importContact(Contact contact) {
		return null;
	}

	/**
	 *Removes the contact from the contact list.
	 *
	 * @param a_Contact as a PIMitem.
	 * @throws PIMException the pIM exception
	 */
	public void removeContact(Contact a_Contact) throws PIMException {

		// A Contact that is not a BContact throws ClassCastException.
		BContact contact = (BContact) a_Contact;
		contact.deleteContact();
	}

	@Override
	public void delete(String a_Id) {
		// a_Id must parse as a long, or NumberFormatException is thrown.
		BContact.deleteContact(_context, this, Long.parseLong(a_Id));
	}

	@Override
	public void updateContactUID(String a_Id, String a_ServerId) {

	}

	@Override
	public void deleteContactExtraInfo(String a_Id) {
		// Removing extra info deletes the whole contact.
		delete(a_Id);
	}

	/**
	 * Count.
	 *
	 * @return the int
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#count()
	 */
	public int count() {
		return Math.max(0, new ContactIdEnumeration(_context, this, 0, false, null).getCount());
	}

	/**
	 * Gets the item.
	 *
	 * @param a_RawContactId the a_db id
	 * @param a_Load the a_load
	 * @param a_Fields the a_fields
	 * @return the item
	 */
	public PIMItem getItem(long a_RawContactId, boolean a_Load, IFields a_Fields) {
		BContact contact = null;
		try {
			// A PIMException is logged in debug builds only, and null is returned instead of
			// throwing.
			contact = this.getContact(a_RawContactId, a_Load, a_Fields);
		} catch (PIMException e) {
			if (AppConfig.DEBUG)
			{Log.d("PHONEBOOK", TAG + "getItem ", e);}
		}
		return contact;
	}

	/**
	 * Add the parameter caller_is_syncadapter to an URI
	 *
	 * @param uri
	 *            Uri
	 * @return This URI with the caller_is_syncadapter parameter
	 */
	public static Uri addCallerIsSyncAdapter(Uri uri) {
		// The CALLER_IS_SYNCADAPTER=true parameter tells the contacts provider the write comes
		// from a sync adapter, so the change is not flagged as a local edit waiting to be synced.
		return uri.buildUpon()
				.appendQueryParameter(
						android.provider.ContactsContract.CALLER_IS_SYNCADAPTER,
						"true").build();
	}

	public Account getAccount() {
		return mAccount;
	}

  @Override
  public boolean supportDetectionModifications() {
    return true;
  }
}
