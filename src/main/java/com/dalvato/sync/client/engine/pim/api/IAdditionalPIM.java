package com.dalvato.sync.client.engine.pim.api;

import com.dalvato.sync.client.engine.encoder.pim.BFields;

import java.util.Map;

/**
 * Common interface for extra PIM.
 */
public interface IAdditionalPIM {
	/**
	 * Configuration of the PIM.
	 * @param params Configuration to set.
	 */
	public void configure(Map params);

	/**
	 * Delete the given PIM item from the data source.
	 * 
	 * @param item Item to delete.
	 */
	public void delete(PIMItem item);

	/**
	 * Delete a PIM item from the data source.
	 * 
	 * @param uid Id of the item to delete.
	 */
	public void delete(final String uid);

	/**
	 * Return type of the PIM.
	 * 
	 * @return Type of the PIM.
	 */
	public int getType();

	/**
	 * Return hash code value of the Addtitional PIM.
	 * 
	 * @return Hash code value of the Addtitional PIM.
	 */
	@Override
	public int hashCode();

	/**
	 * To initialize the storage used by this PIM.
	 * 
	 * @param extData Object (database connection) used.
	 */
	public void init(Object extData);

	/**
	 * Return the attributes of a field.
	 * 
	 * @param id Field to read.
	 * @param offset Offset of the field to read.
	 * @return Attributes of the field.
	 */
	public int getAttributes(int id, int offset);

	/**
	 * Return the number of occurences of the specified field.
	 * 
	 * @param field Field (e.g. EMAIL) from which the number of occurences is
	 *            requested.
	 * @return The number of occurences of the specified field.
	 */
	public int countValues(int field);

	/**
	 * Return true if the specified field is compound.
	 * 
	 * @param fieldId Field
	 * @return True if the specified field is compound.
	 */
	public boolean isCompound(int fieldId);

	/**
	 * Return true if the specified field is supported.
	 * 
	 * @param fieldId Field supported
	 * @param att Attributes
	 * @return True if the specified field is supported.
	 */
	public boolean isSupported(int fieldId, int att);

	/**
	 * Return an array of string for the fieldId.
	 * 
	 * @param fieldId
	 * @param index
	 * @return an array of string.
	 */
	public String[] getStringArray(int fieldId, int index);

	/**
	 * Set an array of string to the fieldId.
	 * 
	 * @param fieldId
	 * @param index
	 * @param att
	 * @param val
	 */
	public void setStringArray(int fieldId, int index, int att, String[] val);

	/**
	 * Return the string array size for the fieldId
	 * 
	 * @param fieldId
	 * @return string array size
	 */
	public int stringArraySize(int fieldId);

	/**
	 * Return the number of fields supported by this Addtional PIM.
	 * 
	 * @return the number of fields supported.
	 */
	public int supportedFieldsCount();

	/**
	 * To get which values are supported by this PIM.
	 * 
	 * @param fields Container for the fields supported by this PIM.
	 */
	public void getFields(BFields fields);

	/**
	 * Retrive the filled fields by this PIM.
	 * 
	 * @param fields Container for the update fields.
	 * @param maxSize Max fields size nedded.
	 * @return Number of filled fields.
	 */
	public int getFilledFields(int[] fields, int maxSize);

	/**
	 * Retrieves the data type for the field.
	 * 
	 * @param id Field.
	 * @return Field's type.
	 */
	public int getFieldDataType(int id);

	/**
	 * Load datas in the PIM Item.
	 * 
	 * @param item Item to load.
	 */
	public void load(PIMItem item);

	/**
	 * Save datas in the PIM Item.
	 * 
	 * @param item Item in which data will be saved.
	 * @param isCurrent True if Item is the current one.
	 */
	public void save(PIMItem item, boolean isCurrent);

}
