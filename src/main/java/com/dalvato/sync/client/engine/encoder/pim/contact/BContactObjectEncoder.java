package com.dalvato.sync.client.engine.encoder.pim.contact;

import com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.Contact;
import com.dalvato.sync.client.engine.pim.api.ContactEx;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;

/**
 * vCard 2.1 encoder of contacts. The additional PIM data (social-network friend links,
 * profile) go as extended fields, e.g. "X-VOX-SN-FRIEND:accountId;friendId".
 */
public class BContactObjectEncoder extends BPimObjectEncoder {
	private static final String DB_ID = "contact";

	private ListIAdditionalPIM mAdditional;

	public BContactObjectEncoder(PIMList a_PimList, ListIAdditionalPIM a_Additional) {
		super(a_PimList, "BEGIN:VCARD\r\nVERSION:2.1\r\n", "END:VCARD\r\n", 1, 0, 0, 0);
		mAdditional = a_Additional;
		if (mAdditional != null) {
			mAdditional.getFields(_fields);
		}
	}

	@Override
	protected String getDbId() {
		return DB_ID;
	}

	@Override
	protected int getRevisionId() {
		return Contact.REVISION;
	}

	private static boolean isAdditional(int a_FieldId) {
		return a_FieldId >= ContactEx.X_ADDITIONAL_PIM_START;
	}

	/** @return the item's fields, then the additional fields filled for it */
	@Override
	protected int[] getFilledFields() {
		int[] fields = super.getFilledFields();
		if (mAdditional == null) {
			return fields;
		}
		int[] all = new int[fields.length + 32];
		System.arraycopy(fields, 0, all, 0, fields.length);
		int count = mAdditional.getFilledFields(all, fields.length);
		int[] result = new int[count];
		System.arraycopy(all, 0, result, 0, count);
		return result;
	}

	@Override
	protected int getFieldType(int a_FieldId) {
		return isAdditional(a_FieldId) ? PIMItem.STRING_ARRAY : super.getFieldType(a_FieldId);
	}

	@Override
	protected int countValues(int a_FieldId) {
		return isAdditional(a_FieldId) ? (mAdditional == null ? 0 : mAdditional.countValues(a_FieldId)) : super.countValues(a_FieldId);
	}

	@Override
	protected int getAttributes(int a_FieldId, int a_Pos) {
		return isAdditional(a_FieldId) ? mAdditional.getAttributes(a_FieldId, a_Pos) : super.getAttributes(a_FieldId, a_Pos);
	}

	@Override
	protected String get(int a_FieldType, int a_FieldId, int a_Index) throws SyncException {
		if (!isAdditional(a_FieldId)) {
			return super.get(a_FieldType, a_FieldId, a_Index);
		}
		String[] values = mAdditional.getStringArray(a_FieldId, a_Index);
		if (values == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				result.append(';');
			}
			if (values[i] != null) {
				result.append(values[i]);
			}
		}
		return result.toString();
	}

	@Override
	protected void setStringArray(int a_FieldId, int a_AttributesId, String a_Value) {
		if (isAdditional(a_FieldId)) {
			if (mAdditional != null) {
				mAdditional.setStringArray(a_FieldId, mAdditional.countValues(a_FieldId), a_AttributesId, a_Value.split(";", -1));
			}
		} else {
			super.setStringArray(a_FieldId, a_AttributesId, a_Value);
		}
	}
}
