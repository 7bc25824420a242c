package com.dalvato.sync.client.engine.pim.api;

/**
 * One PIM item (JSR-75 shape): multi-valued fields by numeric id, each value with attributes;
 * commit(IFields) writes the item back to its list.
 */
public interface PIMItem {
	public static final int BINARY = 0;
	public static final int BOOLEAN = 1;
	public static final int DATE = 2;
	public static final int INT = 3;
	public static final int STRING = 4;
	public static final int STRING_ARRAY = 5;
	public static final int ATTR_NONE = 0;
	public static final int EXTENDED_FIELD_MIN_VALUE = 0x1000000;
	public static final int EXTENDED_ATTRIBUTE_MIN_VALUE = 0x1000000;

	public void addBinary(int a_Field, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length);

	public void addBoolean(int a_Field, int a_Attributes, boolean a_Value);

	public void addDate(int a_Field, int a_Attributes, long a_Value);

	public void addInt(int a_Field, int a_Attributes, int a_Value);

	public void addString(int a_Field, int a_Attributes, String a_Value);

	public void addStringArray(int a_Field, int a_Attributes, String[] a_Value);

	public void addToCategory(String a_Category) throws PIMException;

	public void commit(IFields a_Fields) throws PIMException;

	public int countValues(int a_Field);

	public int getAttributes(int a_Field, int a_Index);

	public byte[] getBinary(int a_Field, int a_Index);

	public boolean getBoolean(int a_Field, int a_Index);

	public String[] getCategories();

	public long getDate(int a_Field, int a_Index);

	public int[] getFields();

	public int getInt(int a_Field, int a_Index);

	public PIMList getPIMList();

	public String getString(int a_Field, int a_Index);

	public String[] getStringArray(int a_Field, int a_Index);

	public boolean isModified();

	public int maxCategories();

	public void removeFromCategory(String a_Category);

	public void removeValue(int a_Field, int a_Index);

	public void setBinary(int a_Field, int a_Index, int a_Attributes, byte[] a_Value, int a_Offset, int a_Length);

	public void setBoolean(int a_Field, int a_Index, int a_Attributes, boolean a_Value);

	public void setDate(int a_Field, int a_Index, int a_Attributes, long a_Value);

	public void setInt(int a_Field, int a_Index, int a_Attributes, int a_Value);

	public void setString(int a_Field, int a_Index, int a_Attributes, String a_Value);

	public void setStringArray(int a_Field, int a_Index, int a_Attributes, String[] a_Value);

	/** @return the local id of the item, null before its first commit */
	public String getId();

	public String getUid();
}
