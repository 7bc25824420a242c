package com.dalvato.sync.client.pim.event;

import android.content.Context;
import android.database.Cursor;

import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.pim.api.Event;
import com.dalvato.sync.client.engine.pim.api.EventList;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;

import java.util.Enumeration;
import java.util.Map;

/**
 * Calendar event list. Only count, ids(int, IFields), getItem, createEvent and the supported-field
 * queries read anything; every other PIMList method here does nothing or returns null, 0 or false.
 */
public class BEventList implements EventList {

	private static final String TAG = "BEventList - ";
	/** Context needed to query phone DB. */
	protected Context mContext;
	/** XML parameter loaded. */
	protected Map<String, String> mStrXMLParam;
	/** Use Personal Sync Adapter attribute. */
	protected boolean mUsePersonalSyncAdapter;

	/**
	 * Constructor.
	 * 
	 * @param a_Param
	 *            Object needed for the constructor.
	 * @param a_StrXMLParam
	 *            XML parameter loaded.
	 */
	public BEventList(final Object a_Param,
			final Map<String, String> a_StrXMLParam) {
		// Boolean.parseBoolean yields false for null, so a missing "valueSyncAdapter" key leaves
		// this false. The map itself must not be null, or the get call throws.
		mUsePersonalSyncAdapter = false;
		// a_Param must be a Context, or this cast throws ClassCastException. It is also what
		// getParameters hands back.
		mContext = (Context) a_Param;
		mStrXMLParam = a_StrXMLParam;
		mUsePersonalSyncAdapter = Boolean.parseBoolean(mStrXMLParam
				.get("valueSyncAdapter"));
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getParameters()
	 */
	public Object getParameters() {
		return mContext;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#usePersonalSyncAdapter()
	 */
	public boolean usePersonalSyncAdapter() {
		return mUsePersonalSyncAdapter;
	}

	/**
	 * Creation of an event.
	 * 
	 * @return The created event.
	 */
	public Event createEvent() {
		// Delegates with -1L as the id, the value this class passes for an event created without a
		// calendar id.
		return createEvent(-1L);
	}

	/**
	 * Creation of an event with a_EventId param.
	 * 
	 * @param a_EventId
	 *            the ID of the the Android calendar's event.
	 * 
	 * @return The created event.
	 */
	public Event createEvent(final long a_EventId) {
		return new BEvent(mContext, a_EventId);
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.EventList#getSupportedRepeatRuleFields(int)
	 */
	public int[] getSupportedRepeatRuleFields(final int frequency) {
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.EventList#importEvent(com.dalvato.sync.client.engine.pim.api.Event)
	 */
	public Event importEvent(final Event event) {
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.EventList#removeEvent(com.dalvato.sync.client.engine.pim.api.Event)
	 */
	public void removeEvent(final Event event) throws PIMException {
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#addCategory(java.lang.String)
	 */
	public void addCategory(final String category) {
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#close()
	 */
	public void close() throws PIMException {
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#count()
	 */
	public int count() {
		int number;
		// Runs the full event query just to count rows. A null cursor counts as 0, and a non-null
		// cursor is closed right after counting so none stays open.
		Cursor managedCursor = EventEnumeration.getList(mContext);
		if (managedCursor == null) {
			number = 0;
		} else {
			number = managedCursor.getCount();
			managedCursor.close();
		}
		return number;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#delete(java.lang.String)
	 */
	public void delete(final String id) {
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#deleteCategory(java.lang.String,
	 *      boolean)
	 */
	public void deleteCategory(final String category,
			final boolean deleteUnassignedItems) {
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getArrayElementLabel(int,
	 *      int)
	 */
	public String getArrayElementLabel(final int stringArrayField,
			final int arrayElement) {
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getAttributeLabel(int)
	 */
	public String getAttributeLabel(final int attribute) {
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getCategories()
	 */
	public String[] getCategories() {
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getDbId()
	 */
	public int getDbId() {
		// Fixed database id for this list. It never varies per instance, unlike the contact list,
		// which takes its id from the constructor.
		return BConnectorFactoryBase.EVENT;
	}

	/**
	 * @return Always false.
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getDontReverseFormattedName()
	 */
	public boolean getDontReverseFormattedName() {
		return false;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getFieldDataType(int)
	 */
	public int getFieldDataType(final int a_Field) {
		int dataType;
		// Any field without a case falls to 4, so a new field with another data type needs its own
		// case above the default.
		switch (a_Field) {
		case Event.END:
		case Event.START:
			dataType = PIMItem.DATE;
			break;

		case Event.REVISION:
			dataType = PIMItem.INT;
			break;

		default:
			dataType = PIMItem.STRING;
			break;
		}
		return dataType;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getFieldLabel(int)
	 */
	public String getFieldLabel(final int field) {
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getItem(long,
	 *      boolean, IFields)
	 */
	public PIMItem getItem(final long a_Id, final boolean a_Load,
			final IFields a_Fields) {
		// The cast holds because createEvent(long) in this class builds a BEvent. A subclass
		// override returning another Event type would throw ClassCastException here.
		final BEvent event = (BEvent) createEvent(a_Id);
		// With a_Load false the returned event carries only its id; no fields are read from the
		// calendar.
		if (a_Load) {
			event.load(a_Fields);
		}
		return event;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getName()
	 */
	public String getName() {
		return "./Event";
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getSupportedArrayElements(int)
	 */
	public int[] getSupportedArrayElements(final int stringArrayField) {
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getSupportedAttributes(int)
	 */
	public int[] getSupportedAttributes(final int field) {
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#getSupportedFields()
	 */
	public int[] getSupportedFields() {
		// The same static array object is returned on every call, so a caller that writes into it
		// changes the result for all lists.
		return BEvent.mSupportedFields;
	}

	/**
	 * Enumeration of the item IDs; not implemented for events.
	 * 
	 * @param a_FillMode
	 *            a mode indicating what must be buffered while reading the
	 *            device.
	 * @param a_MakeHashCode
	 *            a value indicating if the hashCode must be computed by the
	 *            enumeration.
	 * @return always null.
	 * @exception PIMException
	 *                declared by the interface.
	 */
	public Enumeration<TSyncId> ids(final int a_FillMode,
			final boolean a_MakeHashCode) throws PIMException {
		// This overload always yields null; only ids(int, IFields) produces an enumeration of
		// events.
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#ids(int,
	 *      com.dalvato.sync.client.engine.pim.api.IFields)
	 */
	public Enumeration<TSyncId> ids(final int a_FillMode, IFields a_Fields)
			throws PIMException {
		// Each call starts a new query; the enumeration releases its cursor once it has been read
		// to the end.
		return new EventEnumeration(mContext, this, a_FillMode, a_Fields);
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#isCategory(java.lang.String)
	 */
	public boolean isCategory(final String category) {
		return false;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#isSupportedArrayElement(int,
	 *      int)
	 */
	public boolean isSupportedArrayElement(final int stringArrayField,
			final int arrayElement) {
		return false;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#isSupportedAttribute(int,
	 *      int)
	 */
	public boolean isSupportedAttribute(final int field, final int attribute) {
		// Answers true for every field and attribute pair, even though getSupportedAttributes
		// returns null.
		return true;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#isSupportedField(int)
	 */
	public boolean isSupportedField(final int a_Field) {
		// Linear scan of the supported-field array on every call; the result tracks whatever
		// BEvent.mSupportedFields holds at call time.
		final int[] fields = getSupportedFields();
		int slength = fields.length;
		for (int i = 0; i < slength; i++) {
			if (a_Field == fields[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#items()
	 */
	public Enumeration<PIMItem> items() throws PIMException {
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#items(PIMItem)
	 */
	public Enumeration<PIMItem> items(final PIMItem matchingItem)
			throws PIMException {
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#items(String)
	 */
	public Enumeration<PIMItem> items(final String matchingValue)
			throws PIMException {
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#itemsByCategory(java.lang.String)
	 */
	public Enumeration<PIMItem> itemsByCategory(final String category)
			throws PIMException {
		return null;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#maxCategories()
	 */
	public int maxCategories() {
		return 0;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#maxValues(int)
	 */
	public int maxValues(final int field) {
		return 0;
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#renameCategory(java.lang.String,
	 *      java.lang.String)
	 */
	public void renameCategory(final String currentCategory,
			final String newCategory) {
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#setDontReverseFormattedName(boolean)
	 */
	public void setDontReverseFormattedName(boolean reverseFormattedName) {
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#setGroupId(java.lang.String)
	 */
	public void setGroupId(final String groupId) {
	}

	/**
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#stringArraySize(int)
	 */
	public int stringArraySize(final int stringArrayField) {
		return 0;
	}

	/**
	 * @return always false.
	 * @see com.dalvato.sync.client.engine.pim.api.PIMList#supportDetectionModifications()
	 */
	public boolean supportDetectionModifications() {
		return false;
	}
}
