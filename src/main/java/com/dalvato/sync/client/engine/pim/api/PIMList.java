package com.dalvato.sync.client.engine.pim.api;

import com.dalvato.sync.client.engine.engineclient.TSyncId;

import java.util.Enumeration;

/**
 * A PIM database (JSR-75 shape) with the sync extensions: item ids with change detectors,
 * item access by id, count and delete by id.
 */
public interface PIMList {
	public static final String UNCATEGORIZED = null;

	public void addCategory(String a_Category) throws PIMException;

	public void close() throws PIMException;

	public void deleteCategory(String a_Category, boolean a_DeleteUnassignedItems) throws PIMException;

	public String getArrayElementLabel(int a_StringArrayField, int a_ArrayElement);

	public String getAttributeLabel(int a_Attribute);

	public String[] getCategories() throws PIMException;

	public int getFieldDataType(int a_Field);

	public String getFieldLabel(int a_Field);

	public String getName();

	public int[] getSupportedArrayElements(int a_StringArrayField);

	public int[] getSupportedAttributes(int a_Field);

	public int[] getSupportedFields();

	public boolean isCategory(String a_Category) throws PIMException;

	public boolean isSupportedArrayElement(int a_StringArrayField, int a_ArrayElement);

	public boolean isSupportedAttribute(int a_Field, int a_Attribute);

	public boolean isSupportedField(int a_Field);

	public Enumeration<PIMItem> items() throws PIMException;

	public Enumeration<PIMItem> items(PIMItem a_MatchingItem) throws PIMException;

	public Enumeration<PIMItem> items(String a_MatchingValue) throws PIMException;

	public Enumeration<PIMItem> itemsByCategory(String a_Category) throws PIMException;

	public int maxCategories();

	public int maxValues(int a_Field);

	public void renameCategory(String a_CurrentCategory, String a_NewCategory) throws PIMException;

	public int stringArraySize(int a_StringArrayField);

	public int getDbId();

	public Object getParameters();

	public boolean getDontReverseFormattedName();

	public void setDontReverseFormattedName(boolean a_DontReverseFormattedName);

	public void setGroupId(String a_GroupId);

	/**
	 * @param a_FillMode 0: ids with their hash codes, else ids with their loaded items
	 */
	public Enumeration<TSyncId> ids(int a_FillMode, IFields a_Fields) throws PIMException;

	public PIMItem getItem(long a_Id, boolean a_Load, IFields a_Fields);

	public int count();

	public void delete(String a_Id);

	/** @return true when ids() gives change detectors (hash codes) */
	public boolean supportDetectionModifications();

	public boolean usePersonalSyncAdapter();
}
