package com.dalvato.sync.client.engine.encoder.pim;

import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.IDevice;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.utils.BUtils;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Text encoder of PIM items (vCard, vCalendar): one "NAME;ATTRIBUTES:value" line per field
 * value between a header and a footer. The property names come from the device (IDevice.getFields)
 * in a BFields table. Subclasses adapt the value access through the protected hooks.
 */
public abstract class BPimObjectEncoder {

	protected PIMItem _pimItem;
	protected PIMList _pimList;
	protected BFields _fields;
	private String mHeader;
	private String mFooter;
	private int mListType;

	/**
	 * @param a_ListType the list type given to IDevice.getFields (1 contacts)
	 */
	public BPimObjectEncoder(PIMList a_PimList, String a_Header, String a_Footer, int a_ListType, int a_Unused1, int a_Unused2,
			int a_Unused3) {
		_pimList = a_PimList;
		mHeader = a_Header;
		mFooter = a_Footer;
		mListType = a_ListType;
		_fields = new BFields(a_PimList);
		IDevice device = DeviceFactory.getInstance();
		if (device != null) {
			device.getFields(a_PimList, _fields, a_ListType);
		}
	}

	public BFields getFields() {
		return _fields;
	}

	protected abstract String getDbId();

	/** @return the type of the item being encoded (used by subclasses) */
	protected int getItemType() {
		return mListType;
	}

	/** @return the field holding the revision date */
	protected abstract int getRevisionId();

	/** @return the fields of the item to write */
	protected int[] getFilledFields() {
		return _pimItem.getFields();
	}

	/** @return the PIM data type of a field (PIMItem.BINARY ... STRING_ARRAY) */
	protected int getFieldType(int a_FieldId) {
		return _pimList.getFieldDataType(a_FieldId);
	}

	protected int getAttributes(int a_FieldId, int a_Pos) {
		return _pimItem.getAttributes(a_FieldId, a_Pos);
	}

	protected int countValues(int a_FieldId) {
		return _pimItem.countValues(a_FieldId);
	}

	protected void removeField(int a_FieldId) {
		for (int i = countValues(a_FieldId) - 1; i >= 0; i--) {
			_pimItem.removeValue(a_FieldId, i);
		}
	}

	public String getFieldName(int a_FieldId) {
		return _fields.getFieldName(a_FieldId);
	}

	public String getAttributesName(int a_FieldId, int a_AttributesId) {
		return _fields.getAttributesName(a_FieldId, a_AttributesId);
	}

	public boolean isSupported(int a_FieldId, int a_AttributesId) {
		return _fields.isSupported(a_FieldId, a_AttributesId);
	}

	protected long getDate(int a_FieldId, int a_Index) {
		return _pimItem.getDate(a_FieldId, a_Index);
	}

	protected static String dateToUTC(long a_Date) {
		return BUtils.dateToUTC(a_Date);
	}

	protected static Date UTCToDate(String a_Value) {
		return BUtils.UTCToDate(a_Value);
	}

	private static String escape(String a_Value) {
		return a_Value.replace("\\", "\\\\").replace(";", "\\;").replace("\r\n", "\\n").replace("\n", "\\n");
	}

	/**
	 * @return a value as text for the item being encoded, null for no line
	 */
	protected String get(int a_FieldType, int a_FieldId, int a_Index) throws SyncException {
		switch (a_FieldType) {
		case PIMItem.BINARY:
			return new String(Base64.encodeBase64(_pimItem.getBinary(a_FieldId, a_Index)));
		case PIMItem.BOOLEAN:
		case 6:
			return _pimItem.getBoolean(a_FieldId, a_Index) ? "TRUE" : "FALSE";
		case PIMItem.DATE:
			return dateToUTC(getDate(a_FieldId, a_Index));
		case PIMItem.INT:
			return Integer.toString(_pimItem.getInt(a_FieldId, a_Index));
		case PIMItem.STRING_ARRAY: {
			String[] values = _pimItem.getStringArray(a_FieldId, a_Index);
			if (values == null) {
				return null;
			}
			StringBuilder result = new StringBuilder();
			for (int i = 0; i < values.length; i++) {
				if (i > 0) {
					result.append(';');
				}
				if (values[i] != null) {
					result.append(escape(values[i]));
				}
			}
			return result.toString();
		}
		default: {
			String value = _pimItem.getString(a_FieldId, a_Index);
			return (value == null) ? null : escape(value);
		}
		}
	}

	/** Encodes an item. */
	public byte[] encode(PIMItem a_PimItem) throws SyncException {
		_pimItem = a_PimItem;
		StringBuilder text = new StringBuilder(mHeader);
		int[] fields = getFilledFields();
		for (int i = 0; fields != null && i < fields.length; i++) {
			int field = fields[i];
			String name = getFieldName(field);
			if (name == null) {
				continue;
			}
			int type = getFieldType(field);
			int count = countValues(field);
			for (int j = 0; j < count; j++) {
				String value = get(type, field, j);
				if (value == null) {
					continue;
				}
				text.append(name);
				int attributes = getAttributes(field, j);
				String attributesName = (attributes == 0) ? null : getAttributesName(field, attributes);
				if (attributesName != null) {
					text.append(';').append(attributesName);
				}
				if (!isAscii(value)) {
					text.append(";CHARSET=UTF-8");
				}
				text.append(':').append(value).append("\r\n");
			}
		}
		text.append(mFooter);
		try {
			return text.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new SyncException(SyncException.BAD_FORMAT, e.toString());
		}
	}

	private static boolean isAscii(String a_Value) {
		for (int i = 0; i < a_Value.length(); i++) {
			if (a_Value.charAt(i) > 127) {
				return false;
			}
		}
		return true;
	}

	private static String unescape(String a_Value) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < a_Value.length(); i++) {
			char c = a_Value.charAt(i);
			if (c == '\\' && i + 1 < a_Value.length()) {
				char next = a_Value.charAt(++i);
				result.append((next == 'n' || next == 'N') ? '\n' : next);
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	/** Splits on the separators that no backslash escapes, and unescapes the parts. */
	private static String[] splitEscaped(String a_Value, char a_Separator) {
		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < a_Value.length(); i++) {
			char c = a_Value.charAt(i);
			if (c == '\\') {
				i++;
			} else if (c == a_Separator) {
				parts.add(unescape(a_Value.substring(start, i)));
				start = i + 1;
			}
		}
		parts.add(unescape(a_Value.substring(start)));
		return parts.toArray(new String[parts.size()]);
	}

	private static String decodeQuotedPrintable(String a_Value, String a_Charset) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < a_Value.length(); i++) {
			char c = a_Value.charAt(i);
			if (c == '=' && i + 2 < a_Value.length()) {
				try {
					out.write(Integer.parseInt(a_Value.substring(i + 1, i + 3), 16));
					i += 2;
					continue;
				} catch (RuntimeException e) {
					// not an escape: kept as it is
				}
			}
			out.write(c);
		}
		try {
			return new String(out.toByteArray(), a_Charset == null ? "UTF-8" : a_Charset);
		} catch (UnsupportedEncodingException e) {
			return new String(out.toByteArray());
		}
	}

	protected void setString(int a_FieldId, int a_AttributesId, String a_Value) {
		_pimItem.addString(a_FieldId, a_AttributesId, unescape(a_Value));
	}

	protected void setBoolean(int a_FieldId, int a_AttributesId, String a_Value) {
		_pimItem.addBoolean(a_FieldId, a_AttributesId, "TRUE".equalsIgnoreCase(a_Value) || "1".equals(a_Value));
	}

	protected void setInt(int a_FieldId, int a_AttributesId, String a_Value) {
		try {
			_pimItem.addInt(a_FieldId, a_AttributesId, Integer.parseInt(a_Value.trim()));
		} catch (NumberFormatException e) {
			// not a number: no value
		}
	}

	protected void setDate(int a_FieldId, int a_AttributesId, String a_Value) {
		Date date = UTCToDate(a_Value);
		if (date != null) {
			_pimItem.addDate(a_FieldId, a_AttributesId, date.getTime());
		}
	}

	protected void setStringArray(int a_FieldId, int a_AttributesId, String a_Value) {
		String[] parts = splitEscaped(a_Value, ';');
		String[] values = new String[Math.max(_pimList.stringArraySize(a_FieldId), parts.length)];
		for (int i = 0; i < parts.length; i++) {
			values[i] = parts[i].length() == 0 ? null : parts[i];
		}
		_pimItem.addStringArray(a_FieldId, a_AttributesId, values);
	}

	protected void setBinary(int a_FieldId, int a_AttributesId, String a_Value) {
		byte[] data = Base64.decodeBase64(a_Value.getBytes());
		_pimItem.addBinary(a_FieldId, a_AttributesId, data, 0, data.length);
	}

	/**
	 * Decodes text into an item.
	 *
	 * @param a_Update true when the item had values: the fields of the text replace them
	 * @return 0
	 */
	public int decode(boolean a_Update, byte[] a_Data, PIMItem a_PimItem) throws SyncException {
		_pimItem = a_PimItem;
		String text;
		try {
			text = new String(a_Data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new SyncException(SyncException.BAD_FORMAT, e.toString());
		}
		if (a_Update) {
			int[] fields = a_PimItem.getFields();
			for (int i = 0; fields != null && i < fields.length; i++) {
				removeField(fields[i]);
			}
		}
		// unfold the continuation lines; a line ending with '=' goes on only in a quoted-printable value (its
		// soft line break, from its property's head or from the end of the previous break)
		text = text.replace("\r\n", "\n").replace("\n ", "").replace("\n\t", "")
				.replaceAll("(?imd)((?:^[^:\n]*;(?:ENCODING=)?QUOTED-PRINTABLE[;:]|(?!\\A)\\G)[^\n]*?)=\n", "$1=\r");
		for (String line : text.split("\n")) {
			int colon = line.indexOf(':');
			if (colon <= 0) {
				continue;
			}
			String[] head = line.substring(0, colon).split(";");
			String name = head[0].toUpperCase();
			int fieldId = _fields.getFieldId(name);
			if (fieldId < 0 || "BEGIN".equals(name) || "END".equals(name) || "VERSION".equals(name)) {
				continue;
			}
			String value = line.substring(colon + 1);
			String charset = null;
			boolean qp = false;
			StringBuilder attributes = new StringBuilder();
			for (int i = 1; i < head.length; i++) {
				String param = head[i].toUpperCase();
				if (param.startsWith("CHARSET=")) {
					charset = head[i].substring(8);
				} else if (param.equals("ENCODING=QUOTED-PRINTABLE") || param.equals("QUOTED-PRINTABLE")) {
					qp = true;
				} else if (!param.startsWith("ENCODING=") && !param.equals("BASE64")) {
					if (attributes.length() > 0) {
						attributes.append(';');
					}
					attributes.append(param.startsWith("TYPE=") ? param.substring(5) : param);
				}
			}
			if (qp) {
				value = decodeQuotedPrintable(value.replace("=\r", ""), charset);
			}
			int attributesId = 0;
			if (attributes.length() > 0) {
				attributesId = _fields.getAttributesId(name, attributes.toString());
				if (attributesId < 0) {
					attributesId = 0;
				}
			}
			switch (getFieldType(fieldId)) {
			case PIMItem.BINARY:
				setBinary(fieldId, attributesId, value);
				break;
			case PIMItem.BOOLEAN:
			case 6:
				setBoolean(fieldId, attributesId, value);
				break;
			case PIMItem.DATE:
				setDate(fieldId, attributesId, value);
				break;
			case PIMItem.INT:
				setInt(fieldId, attributesId, value);
				break;
			case PIMItem.STRING_ARRAY:
				setStringArray(fieldId, attributesId, value);
				break;
			default:
				setString(fieldId, attributesId, value);
				break;
			}
		}
		return 0;
	}
}
