package com.dalvato.sync.client.engine.encoder.pim;

import com.dalvato.sync.client.engine.engineclient.BPersistentObject;
import com.dalvato.sync.client.engine.pim.api.IFields;
import com.dalvato.sync.client.engine.pim.api.PIMList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class implements IFields API.<br>
 * It manages the fields, attributes and components of a PIM list
 * and which of them are supported.<br>
 * Interface contract between the encoder and the PIM API.
 *
 */
public class BFields extends BPersistentObject implements IFields
{
	/**
	 * Pairs an id with its name and a supported flag. It is used for fields, attributes and
	 * components alike.
	 */
	private static class TNamedId
	{
		private TNamedId (int a_Id, String a_Name, boolean a_Supported)
		{
			Id = a_Id;
			Name = a_Name;
			Supported = a_Supported;
		}

		/** Translated Identifier. */
		private int Id;

		/** Translated Name identifier. */
		private String Name;

		/** Indicate if the identifier is supported by the device. */
		private boolean Supported;
	}
	/**
	 * Per-field entry shared by _fieldsById and _fieldsByName, so a change made through one map
	 * shows through the other.
	 */
	static class TField
	{
		/** Translated identifier of the data item (VCARD). */
		private TNamedId Field;

		/** A HashMap of the Attributes by id. */
		private HashMap AttributesById;

		/** A HashMap of the Attributes by name. */
		private HashMap AttributesByName;

		/** A PREFERRED data item. */
		private boolean HasPreferred;

		/** A list of Components. */
		private TNamedId[] Components;

		/**true if the field is an extended one false if not*/
		private boolean Extended;
	}

	/** Object ID. */
	private String _objectId;

	/** HashMap by NAME of TFields info (name, id, attributes, components...). */
	private HashMap _fieldsByName;

	/** HashMap by INT ID of TFields info (name, id, attributes, components...). */
	private HashMap _fieldsById;

	/** The PIM list handled. */
	private PIMList _pimList;

	/**
	 * Constructs a BF object which is able to manage a field store and its contents.
	 *
	 * @param a_PimList the PIM list whose fields are managed
	 */
	public BFields(PIMList a_PimList)
	{
		super(a_PimList.getParameters());

		_pimList = a_PimList;

			_fieldsById = new HashMap();
			_fieldsByName = new HashMap();
	}


	/**
	 * Possibility to set the VUID of the items of the list.
	 *
	 * @param a_ObjetctId the VUID to set
	 */
	public void setObjectId(String a_ObjetctId)
	{
		_objectId = a_ObjetctId;
	}

	/**
	 * Indicate a base Contact attribute.
	 *
	 * @param a_Id Fields Identifier
	 * @param a_Name Field Name
	 *
	 * @return true on success, false on error.
	 *
	 * @see #addExtendedField(int a_Id, String a_Name)
	 */
	public boolean addField(int a_Id, String a_Name)
	{
		return addField(a_Id, a_Name, false);
	}

	/**
	 * Indicate an extended Contact attribute.
	 *
	 * @param a_Id Fields Identifier
	 * @param a_Name Field Name
	 *
	 * @return true on success, false on error.
	 *
	 * @see #addField(int a_Id, String a_Name)
	 */
	public boolean addExtendedField(int a_Id, String a_Name)
	{
		return addField(a_Id, a_Name, true);
	}

	/**
	 * Indicate a Contact attribute.
	 *
	 * @param a_Id Fields Identifier
	 * @param a_Name Field Name
	 * @param a_Extended true if it's an extended field, false if not
	 *
	 * @return true on success, false on error.
	 *
	 * @see #addField(int a_Id, String a_Name)
	 * @see #addExtendedField(int a_Id, String a_Name)
	 */
	private boolean addField(int a_Id, String a_Name, boolean a_Extended)
	{
		TField field = null;

		// Empty names and negative ids are rejected before touching the maps.
		if (a_Name == null || a_Name.length() < 1 || a_Id < 0)
		{
			return false;
		}

		// Extended fields skip the platform check; base fields are kept only if the PIM list
		// reports them as supported.
		if (a_Extended || _pimList.isSupportedField(a_Id))
		{
			// A fresh entry replaces any earlier one with the same id or name, dropping its
			// attributes and components. Re-adding an id under another name leaves the old name
			// still mapped to the old entry.
			field = new TField();
			// A newly added field starts as supported; resetSupported and the stream reader may
			// clear the flag later.
			field.Field       = new TNamedId(a_Id, a_Name, true);
			field.HasPreferred = false;
			field.Extended = a_Extended;

			_fieldsById.put(a_Id, field);
			_fieldsByName.put(a_Name, field);
		}
		else
		{
			return false;
		}

		return true;
	}

	/**
	 * Indicate a Contact attribute's type.
	 *
	 * @param a_FieldId Fields Identifier
	 * @param a_AttributesId Attribute Identifier
	 * @param a_AttributesName Type value (WORK, HOME...)
	 *
	 * @return true on success, false on error.
	 *
	 */
	public boolean addAttributes(int a_FieldId, int a_AttributesId, String a_AttributesName)
	{
		TField field = null;
		TNamedId attributes = null;
		int I = 0;
		int id = 0;

		if ((a_FieldId < 0) || (a_AttributesId < 0) || (a_AttributesName == null) || (a_AttributesName.length() < 1))
			return false;

		field = (TField)_fieldsById.get(new Integer(a_FieldId));

		if(field == null)
			return false;

        // The attribute is accepted only if the platform lists it for this field.
        int[] attr = _pimList.getSupportedAttributes(a_FieldId);

        if(attr != null)
        {
            for(I=0; I < attr.length; I++)
            {
                if(a_AttributesId == attr[I])
                {
                    id = attr[I];
                    break;
                }
            }
        }

        // an attribute id of 0 is accepted even if not listed as supported
        if(id != a_AttributesId)
        {
            return false;
        }

        attributes = new TNamedId(a_AttributesId, a_AttributesName, true);

		if(field.AttributesById == null){
			field.AttributesById = new HashMap();
		}

		// Both attribute maps are filled together so lookups by id and by name stay consistent. A
		// repeated name or id overwrites the previous attribute.
		field.AttributesById.put(new Integer(a_AttributesId),attributes);

		if(field.AttributesByName == null)
		{
			field.AttributesByName = new HashMap();
		}

		field.AttributesByName.put(a_AttributesName,attributes);

		return true;
	}

	/**
	 * Indicate items attributes' type.
	 *
	 * @param a_FieldId Fields Identifier
	 * @param a_Components the component names, indexed by component id
	 *
	 * @return true on success, false on error.
	 *
	 */
	public boolean setComponents(int a_FieldId, String[] a_Components)
	{
		TField field;

		if ((a_FieldId < 0) || (a_Components == null))
			return false;

		field = (TField)_fieldsById.get(a_FieldId);

		if(field == null)
		{
			return false;
		}

		// Replaces any earlier components. The component id is its array index, so names =
		// {"A","B"} gives ids 0 and 1.
		field.Components = new TNamedId[a_Components.length];

		for(int I=0; I < a_Components.length; I++)
		{
			// Components start unsupported. Only setSupportedComponents or
			// readInfosFromInputStream turn them on.
			field.Components[I] = new TNamedId(I, a_Components[I], false);
		}

		return true;
	}

	/**
	 * Set PREFERRED access to the items of the list.
	 *
	 * @param a_FieldId Fields Identifier
	 * @param a_Preferred value true if the List is accessible attributes as PREFERRED
	 *
	 * @return true on success, false on error.
	 *
	 */
	public boolean setPreferred(int a_FieldId, boolean a_Preferred)
	{
		TField field;

		if (a_FieldId < 0)
			return false;

		field = (TField)_fieldsById.get(a_FieldId);

		if(field == null)
		{
			return false;
		}

		field.HasPreferred = a_Preferred;

		return true;
	}


	/**
	 * Indicate if the Field has the attribute Preferred.
	 *
	 * @param a_FieldId Fields Identifier
	 * @param a_AttributesId not used
	 *
	 * @return true if Field has preferred element otherwise false
	 */
	public boolean hasPreferred(int a_FieldId, int a_AttributesId)
	{
		TField field;

		if (a_FieldId < 0)
			return false;

		field = (TField)_fieldsById.get(a_FieldId);

		if(field == null)
		{
			return false;
		}

		return field.HasPreferred;
	}

	/**
	 * Indicate if a field is supported by the device.
	 *
	 * @param a_FieldId the field id to check
	 * @param a_AttributesId the attribute id to check
	 *
	 * @return <ul>
	 *            <li>false in the case of an error due to a bad input parameter or if any of the field id or attribute id is not supported by the device</li>
	 *            <li>true otherwise</li>
	 *         </ul>
	 *
	 * @see com.dalvato.sync.client.engine.pim.api.IFields#isSupported(int a_FieldId, int a_AttributesId)
	 */
	@Override
	public boolean isSupported(int a_FieldId, int a_AttributesId)
	{
		TField field = null;
		TNamedId attributes = null;

		if (a_FieldId < 0)
		{
			return false;
		}

		field = (TField)_fieldsById.get(a_FieldId);
		if(field == null || field.Field == null || !field.Field.Supported)
		{
			return false;
		}

		// Attribute id 0 asks about the field alone, so no attribute lookup is done.
		if(a_AttributesId == 0)
		{
			return true;
		}

		if(field.AttributesById == null)
		{
			return false;
		}

		attributes =((TNamedId)field.AttributesById.get(a_AttributesId));

		if (attributes == null)
		{
			return false;
		}

		return attributes.Supported;
	}

	/**
	 * Indicate if it's an extended field (based on INTERNAL Id).
	 *
	 * @param a_FieldId Fields Identifier
	 *
	 * @return true if it's an extended field, false if not.
	 *
	 */
	public boolean isExtended(int a_FieldId)
	{
		TField field;

		if (a_FieldId < 0)
			return false;

		field = (TField)_fieldsById.get(a_FieldId);

		if(field == null)
		{
			return false;
		}

		return field.Extended;
	}

	/**
	 * Get the field name label based on the PIM INTERNAL id.
	 *
	 * @param a_FieldId Fields VCARD Identifier
	 *
	 * @return the PIM field name label, null if an error occurs (invalid parameters or no field label found for id).
	 *
	 */
	public String getFieldName(int a_FieldId)
	{
		TField field;

		if (a_FieldId < 0)
			return null;

		field = (TField)_fieldsById.get(a_FieldId);
		if(field == null)
		{
			return null;
		}

		return field.Field.Name;
	}

	/**
	 * Get the INTERNAL Id based on the field name label.
	 *
	 * @param a_FieldName Fields Name Identifier
	 *
	 * @return the PIM INTERNAL Id if String is valid, -1 if an error occurs (invalid parameters or no label found for field name).
	 *
	 */
	public int getFieldId(String a_FieldName)
	{
		TField field;

		if (a_FieldName == null || a_FieldName.length() < 1)
			return -1;

		field = (TField)_fieldsByName.get(a_FieldName);
		if(field == null)
		{
			return -1;
		}

		return field.Field.Id;
	}

	/**
	 * Get the attribute label based on the PIM INTERNAL id.
	 *
	 * @param a_FieldId Fields Identifier
	 * @param a_AttributesId Attributes Identifier
	 *
	 * @return the PIM attribute label, null if an error occurs (invalid parameters or no label found for attributes id).
	 *
	 */
	public String getAttributesName(int a_FieldId, int a_AttributesId)
	{
		TField field;
		TNamedId attributes;

		if ((a_FieldId < 0) || (a_AttributesId < 0))
			return null;

		field = (TField)_fieldsById.get(new Integer(a_FieldId));

		if(field == null)
		{
			return null;
		}
		if(field.AttributesById == null)
		{
			return null;
		}
		attributes =((TNamedId)field.AttributesById.get(a_AttributesId));

		if (attributes == null)
		{
			return null;
		}

		return attributes.Name;
	}

	/**
	 * Get the attribute INTERNAL Id based on the field name label and the attribute name label.
	 *
	 * @param a_FieldName Fields Name Identifier
	 * @param a_AttributesName Attributes Name Identifier (e.g WORK, HOME...)
	 *
	 * @return the attribute INTERNAL Id if String is valid, -1 if an error occurs (invalid parameters or no label found for field name).
	 *
	 */
	public int getAttributesId(String a_FieldName, String a_AttributesName)
	{
		TField field;
		TNamedId attributes;

		if (a_FieldName == null || a_FieldName.length() < 1 || a_AttributesName == null || a_AttributesName.length() < 1)
			return -1;

		field = (TField)_fieldsByName.get(a_FieldName);
		if(field == null)
		{
			return -1;
		}
		if(field.AttributesByName == null)
		{
			return -1;
		}
		attributes =((TNamedId)field.AttributesByName.get(a_AttributesName));

		if (attributes == null)
		{
			return -1;
		}

		return attributes.Id;
	}

	/**
	 * Get the list of the SUPPORTED fields.
	 *
	 * @return an array containing the supported INTERNAL field Identifiers.<br>
	 * 			If the method fails (an error or no supported field),
	 * 		the method returns NULL.
	 *
	 */
	public int[] getSupportedFields()
	{
		Iterator item = null;
		ArrayList list = null;
		Iterator I = null;
		TField val = null;
		int[] result = null;
		int J=0;
		TNamedId field;

		if(_fieldsById == null)
		{
			return null;
		}

		// Order follows HashMap iteration, not the order fields were added.
		I = _fieldsById.values().iterator();
		if(I == null)
		{
			return null;
		}

		list = new ArrayList();

		while(I.hasNext() == true)
		{
			val = (TField)I.next();
			if(val != null && val.Field != null && val.Field.Supported)
			{
				list.add(val.Field);
			}
		}

		if (list.size() < 1)
		{
			return null;
		}

		result = new int[list.size()];
		item   = list.iterator();

		while(item.hasNext() == true)
		{
			field = (TNamedId)item.next();
			result[J++] = field.Id;
		}

		return result;
	}

	/**
	 * Check if the field object is supported or not.
	 *
	 * @param a_FieldId Fields Identifier
	 *
	 * @return null if the operation failed, a boolean[length items] array with true/false.
	 */
	@Override
	public boolean[] getSupportedComponents(int a_FieldId)
	{
		boolean[] supported;
		TField field = null;

		if (a_FieldId < 0)
		{
			return null;
		}

		field = (TField)_fieldsById.get(a_FieldId);

		// A field without components yields null rather than an empty array.
		if(field == null || field.Components == null ||field.Components.length < 1)
		{
			return null;
		}

		supported = new boolean[field.Components.length];

		for(int I = 0; I < field.Components.length; I++)
		{
			// A null component leaves its slot false.
			if(field.Components[I] != null)
			{
				supported[I] = field.Components[I].Supported;
			}
		}

		return supported;
	}

	/**
	 * Get the names of the SUPPORTED components of a field.
	 *
	 * @param a_FieldId Fields Identifier
	 *
	 * @return null if the operation failed, a String array if the operation succeed.
	 */
	public String[] getSupportedComponentsName(int a_FieldId)
	{
		String[] result;
		TField field         = null;
		int count            = 0;
		int K                = 0;
		if (a_FieldId < 0)
		{
			return null;
		}

		field = (TField)_fieldsById.get(a_FieldId);
		if(field == null || field.Components == null || field.Components.length < 1)
		{
			return null;
		}
		// First pass sizes the result array exactly; the second pass fills it in the same order.
		for(int I = 0; I < field.Components.length; I++)
		{
			if(field.Components[I] != null && field.Components[I].Supported){
				count++;
			}
		}
		if (count == 0)
		{
			return null;
		}
		result = new String[count];
		K = 0;
		for(int I = 0; I < field.Components.length; I++)
		{
			if(field.Components[I] != null && field.Components[I].Supported)
			{
				result[K++] = field.Components[I].Name;
			}
		}
		return result;
	}

	/**
	 * Get the list of fields supported by the PIM API embedded in the BF.<br>
	 * Extended fields are always listed, base fields only if supported
	 * through the device specific PIM API.
	 *
	 */
	public String[] getFieldsList()
	{
		ArrayList list = null;
		String[] result = null;
		Iterator I = null;
		TField val = null;

		if(_fieldsByName == null)
		{
			return null;
		}

		I = _fieldsByName.values().iterator();

		if(I == null)
		{
			return null;
		}

		list = new ArrayList();

		while(I.hasNext() == true)
		{
			val = (TField)I.next();
			if(val!= null && val.Field != null && val.Field.Name != null)
			{
				// This list ignores the stored Supported flag and asks the platform again for base
				// fields.
				if(val.Extended || _pimList.isSupportedField(val.Field.Id))
				list.add(val.Field.Name);
			}
		}

		if (list.size() < 1)
		{
			return null;
		}

		result = new String[list.size()];
		list.toArray(result);
		return result;
	}

	/**
	 * Return the list of attributes (e.g WORK, HOME...) supported by the specified field.
	 *
	 * @param a_FieldName Fields Name Identifier
	 *
	 * @return null if the operation fails, an array of Strings containing attribute names
	 *         if the method succeed.
	 */
	public String[] getAttributesList(String a_FieldName)
	{
		ArrayList list = null;

		TField field = null;
		TNamedId attr = null;

		String[] result = null;

		int[] supported = null;

		field = (TField)_fieldsByName.get(a_FieldName);

		if(field == null || field.AttributesByName == null)
		{
			return null;
		}

		Iterator item = field.AttributesByName.values().iterator();

		if(item == null)
		{
			return null;
		}

		// The attribute ids are treated as bit masks here.
		supported = _pimList.getSupportedAttributes(field.Field.Id);

		if(supported == null || supported.length < 1)
		{
			return null;
		}

		// merge all supported attribute bits into the first entry
		for(int I = 1; I < supported.length; I++)
		{
			supported[0] |= supported[I];
		}

		list = new ArrayList();

		while(item.hasNext() == true)
		{
			attr = null;
			attr = (TNamedId)item.next();
			if(attr != null && attr.Name != null)
			{
				// An attribute is kept only if all its bits lie in the merged mask. With supported
				// {1,4} the mask is 5, so ids 1, 4 and 5 pass and 2 does not.
				if((attr.Id & supported[0]) == attr.Id)
				{
					list.add(attr.Name);
				}
			}
		}

		if (list.size() < 1)
		{
			return null;
		}
		result = new String[list.size()];
		list.toArray(result);
		return result;
	}

	/**
	 * Get the list of fields (index names) supported by the specified field and the specified PIM platform.
	 *
	 * @param a_FieldName Fields Name Identifier
	 *
	 * @return null if the operation fails, an array of Strings containing components field names
	 * 		   if the method succeed.
	 */
	public String[] getComponentsList(String a_FieldName)
	{
		String[] result;
		ArrayList list;
		TField field     = null;

		field = (TField)_fieldsByName.get(a_FieldName);

		if(field == null || (field.Components == null && !field.HasPreferred))
		{
			return null;
		}

		list = new ArrayList();

		// PREFERRED, when set, always comes before the component names.
		if(field.HasPreferred)
		{
			list.add("PREFERRED");
		}

		if(field.Components != null)
		{
			for(int I = 0; I < field.Components.length; I++)
			{
				// Components are filtered by the platform, not by their stored Supported flag.
				if(field.Components[I] != null &&
				   field.Components[I].Name != null &&
				   _pimList.isSupportedArrayElement(field.Field.Id, field.Components[I].Id)){
					list.add(field.Components[I].Name);
				}
			}
		}
		if (list.size() < 1)
		{
			return null;
		}
		result = new String[list.size()];
		list.toArray(result);
		return result;
	}

	/**
	 * Reset all supported information of the device.
	 * This is mainly use by the PIM subsystem to populate the list once a platform is ready
	 */
	public void resetSupported()
	{
		Iterator II = null;
		TField field = null;
		TNamedId attr = null;
		Iterator JJ = null;

		// Clears every field, attribute and component flag, then marks the object changed so the
		// new state is persisted.
		if(_fieldsById == null || _fieldsById.size() < 1)
		{
			return;
		}

		II = _fieldsById.values().iterator();

		while(II.hasNext() == true)
		{
			field = (TField)II.next();
			if(field != null)
			{
				if(field.Field != null)
				{
					field.Field.Supported = false;
				}

				if(field.AttributesById != null && field.AttributesById.size() > 0)
				{
					JJ = field.AttributesById.values().iterator();
					while(JJ.hasNext())
					{
						attr = (TNamedId)JJ.next();
						{
							if(attr != null)
							{
								attr.Supported = false;
							}
						}
					}
				}

				if(field.Components != null)
				{

					for(int I=0; I < field.Components.length; I++)
					{
						if(field.Components[I] != null){
							field.Components[I].Supported = false;
						}
					}
				}
			}
		}

		// Runs only when at least one field exists; an empty store returns early without marking a
		// change.
		setHasChanged(true);
	}

	/**
	 * Mark a field as supported.
	 *
	 * @param a_FieldName Fields Name Identifier
	 */
	public void setSupportedField(String a_FieldName)
	{
		TField field;

		if(_fieldsByName != null)
		{
			field = (TField)_fieldsByName.get(a_FieldName);
			if(field != null && field.Field != null)
			{
				field.Field.Supported = true;
			}
		}
	}

	/**
	 * Set SUPPORTED attribute component.
	 *
	 * @param a_FieldName Fields Name Identifier
	 * @param a_AttributesNames List of string names (e.g WORK, HOME...)
	 */
	public void setSupportedAttributes(String a_FieldName, String[] a_AttributesNames)
	{
		TField field = null;
		TNamedId attr = null;
		StringBuilder tmp = null;
		String tmpAttributeName = null;

		if(_fieldsByName != null)
		{
			field = (TField)_fieldsByName.get(a_FieldName);

			if(field == null || field.AttributesByName == null)
			{
				return;
			}

			for(int I = 0; I < a_AttributesNames.length; I++)
			{
				tmpAttributeName = a_AttributesNames[I];

				// TEL attributes are stored with an extra type
				if(a_FieldName.equalsIgnoreCase("TEL"))
				{
					if(a_AttributesNames[I].equalsIgnoreCase("HOME"))
					{
						tmpAttributeName = "HOME,VOICE";
					}
					else if(a_AttributesNames[I].equalsIgnoreCase("WORK"))
					{
						tmpAttributeName = "WORK,VOICE";
					}
					else if(a_AttributesNames[I].equalsIgnoreCase("CELL"))
					{
						tmpAttributeName = "X-UNTYPED,CELL";
					}
				}

				String[] splItems = tmpAttributeName.split(",");
				// A single name is looked up as given.
				if(splItems.length == 1)
				{
					attr = (TNamedId)field.AttributesByName.get(a_AttributesNames[I]);
				}
				else
				{
					// Only the first two comma parts are used. They are tried in the given order
					// and then reversed, so "WORK,VOICE" also matches a stored "VOICE,WORK".
					tmp = new StringBuilder(tmpAttributeName.length()+1);

					tmp.append(splItems[0]);
					tmp.append(',');
					tmp.append(splItems[1]);

					attr = (TNamedId)field.AttributesByName.get(tmp.toString());

					if(attr == null)
					{
						tmp = new StringBuilder(tmpAttributeName.length()+1);
						tmp.append(splItems[1]);
						tmp.append(',');
						tmp.append(splItems[0]);
						attr = (TNamedId)field.AttributesByName.get(tmp.toString());
					}
				}

				// Unknown names are ignored silently; this method never clears a flag.
				if(attr != null)
				{
					attr.Supported = true;
				}
			}
		}
	}

	/**
	 * Set SUPPORTED sub items of the Fields based on the FIELDS identifiers.
	 *
	 * @param a_FieldName Fields Name Identifier
	 * @param a_Components a list of string that specify the component to set
	 *
	 */
	public void setSupportedComponents(String a_FieldName, String[] a_Components)
	{
		TField field = null;

		if(_fieldsByName != null)
		{
			field = (TField)_fieldsByName.get(a_FieldName);

			if(field == null || field.Components == null)
			{
				return;
			}

			// Matching is by exact, case-sensitive name; each stored component is marked at most
			// once.
			for(int I = 0; I < field.Components.length; I++)
			{
				for(int J = 0; J < a_Components.length; J++)
				{
					if(field.Components[I] != null && field.Components[I].Name != null && field.Components[I].Name.equals(a_Components[J]))
					{
						field.Components[I].Supported = true;
						break;
					}
				}
			}
		}
	}

	/**
	 * Get ID.
	 *
	 * @return the id
	 */
	@Override
	public String getObjectId() {
		return _objectId;
	}

    @Override
	public void setDefaultValues() {


	}

	/**
	 * Read the supported information: for each field its id, then the supported
	 * attribute ids ended by -1, then the supported component ids ended by -1.
	 */
	@Override
	public void readInfosFromInputStream( DataInputStream a_DS) throws IOException{

		boolean found = false;
		boolean atLeastOne = false;
		int id;

		if(_fieldsById == null)
		{
			setLoadedSuccesfully(false);
			return;
		}

		// Starting from a cleared state means anything missing from the stream ends up
		// unsupported.
		resetSupported();
		// available() > 3 means at least one 4-byte int remains. A trailing fragment of 1 to 3
		// bytes is left unread.
		while(a_DS.available() > 3)
		{
			found = false;
			id = a_DS.readInt();
			// An unknown field id still has its two lists consumed below, so the stream stays
			// aligned.
			TField attrs = (TField)_fieldsById.get(new Integer(id));
			if(attrs != null && attrs.Field != null){
				found = true;
			}

			if(found)
			{
				attrs.Field.Supported = true;
				atLeastOne = true;
			}
			// Attribute ids up to the -1 marker. They count only if the field is known and has
			// attributes.
			while(a_DS.available() > 3)
			{
				id= a_DS.readInt();
				if(id ==-1)
				{
					break;
				}

				if(found && attrs.AttributesById != null)
				{
					TNamedId attr = (TNamedId)attrs.AttributesById.get(id);

					if(attr != null)
					{
						attr.Supported = true;
					}
				}
			}

			// Component ids up to the second -1 marker; each is matched against component ids,
			// which are array indexes.
			while(a_DS.available() > 3)
			{
				id = a_DS.readInt();
				if(id ==-1)
				{
					break;
				}

				if(found && attrs.Components != null)
				{
					for(int J=0; J < attrs.Components.length; J++)
					{
						if(attrs.Components[J] != null){
							if(attrs.Components[J].Id == id){
								attrs.Components[J].Supported = true;
							}
						}
					}
				}
			}
		}//while
		 // The load counts as failed only if no known field id was found.
		 if(!atLeastOne)
		 {
			 setLoadedSuccesfully(false);
		 }
	}

	@Override
	public void writeInfosToOutputStream( DataOutputStream a_DataOutputStream) throws IOException
	{
		Iterator vals = null;
		Iterator strs = null;
		TField attrs = null;
		TNamedId attr = null;

		if(_fieldsById == null)
		{
			return;
		}

		// Layout mirrors readInfosFromInputStream. Each supported field writes its id, then its
		// supported attribute ids and -1, then its supported component ids and -1. Unsupported
		// fields are not written at all.
		vals = _fieldsById.values().iterator();

		if(vals == null)
		{
			return;
		}

		while(vals.hasNext() == true)
		{
			attrs = (TField)vals.next();

			if(attrs != null && attrs.Field != null && attrs.Field.Supported)
			{
				a_DataOutputStream.writeInt(attrs.Field.Id);

				if(attrs.AttributesById != null)
				{
					strs = attrs.AttributesById.values().iterator();

					if(strs != null)
					{
						while(strs.hasNext() == true)
						{
							attr = (TNamedId)strs.next();

							if(attr != null && attr.Supported)
							{
								a_DataOutputStream.writeInt(attr.Id);
							}
						}
					}
				}


				// This -1 is written even when the field has no attributes, since the reader
				// always expects the marker.
				a_DataOutputStream.writeInt(-1);

				if(attrs.Components != null)
				{
					for(int J=0; J<attrs.Components.length; J++){

						if(attrs.Components[J]!= null && attrs.Components[J].Supported){
							a_DataOutputStream.writeInt(attrs.Components[J].Id);
						}
					}
				}
				// This closing -1 is always written too, so every field record has exactly two
				// markers.
				a_DataOutputStream.writeInt(-1);
			}
		}
	}
}
