package com.dalvato.sync.client.engine.parser;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Writes a WBXML 1.2 document (charset UTF-8) of SYNCMLENUM.TagTable ids: switches code page
 * where a tag needs it, inline strings and opaque data. Numeric public ids name the credential
 * documents; public id 0 names the SyncML (page 0) or DevInf (page 2) document in the string table.
 */
public class WbXmlWriter {

	private ByteArrayOutputStream mOut;
	private int mDocumentPage;
	private int mCurrentPage;

	public WbXmlWriter(int a_Size) {
		mOut = new ByteArrayOutputStream(a_Size);
	}

	/**
	 * @param a_Page first code page of the document
	 * @param a_PublicId numeric WBXML public id, 0 for the SyncML / DevInf documents
	 * @param a_Embedded true to write no header (a document inside another one's opaque data)
	 */
	public void startDocument(int a_Page, int a_PublicId, boolean a_Embedded) {
		mDocumentPage = a_Page;
		mCurrentPage = a_Page;
		if (a_Embedded) {
			return;
		}
		mOut.write(0x02); // WBXML 1.2
		if (a_PublicId != 0) {
			writeInteger(a_PublicId);
			writeInteger(106);
			writeInteger(0);
		} else {
			byte[] publicId = (a_Page == SYNCMLENUM.PAGE_DEVINF ? SYNCMLENUM.DEVINF_PUBLIC_ID : SYNCMLENUM.SYNCML_PUBLIC_ID)
					.getBytes();
			mOut.write(0);
			writeInteger(0); // index of the public id in the string table
			writeInteger(106);
			writeInteger(publicId.length + 1);
			mOut.write(publicId, 0, publicId.length);
			mOut.write(0);
		}
		if (a_Page != 0) {
			// the parser starts on the page the public id names
			mCurrentPage = a_Page;
		}
	}

	private void writeInteger(int a_Value) {
		byte[] buf = new byte[5];
		int idx = buf.length - 1;
		buf[idx] = (byte) (a_Value & 0x7F);
		int value = a_Value >>> 7;
		while (value != 0) {
			buf[--idx] = (byte) ((value & 0x7F) | 0x80);
			value >>>= 7;
		}
		mOut.write(buf, idx, buf.length - idx);
	}

	private void writeTag(int a_Tag, boolean a_Content) {
		int page = SYNCMLENUM.TagTable.getPage(a_Tag, mDocumentPage);
		if (page != mCurrentPage) {
			mOut.write(WbXmlParser.SWITCH_PAGE);
			mOut.write(page);
			mCurrentPage = page;
		}
		int token = SYNCMLENUM.TagTable.getToken(a_Tag, page);
		mOut.write(a_Content ? (token | 0x40) : token);
	}

	/** Opens an element that will have content. */
	public void startElement(int a_Tag) {
		writeTag(a_Tag, true);
	}

	/** Writes an element with no content. */
	public void emptyElement(int a_Tag) {
		writeTag(a_Tag, false);
	}

	/** Writes an element holding a string (nothing when a_Value is null). */
	public void element(int a_Tag, String a_Value) {
		if (a_Value == null) {
			return;
		}
		writeTag(a_Tag, true);
		writeString(a_Value);
		mOut.write(WbXmlParser.END);
	}

	/** Writes an element holding opaque bytes. */
	public void opaqueElement(int a_Tag, byte[] a_Data) {
		writeTag(a_Tag, true);
		mOut.write(WbXmlParser.OPAQUE);
		writeInteger(a_Data.length);
		mOut.write(a_Data, 0, a_Data.length);
		mOut.write(WbXmlParser.END);
	}

	private void writeString(String a_Value) {
		try {
			byte[] bytes = a_Value.getBytes("UTF-8");
			mOut.write(WbXmlParser.STR_I);
			mOut.write(bytes, 0, bytes.length);
			mOut.write(0);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Closes the element a_Tag. */
	public void endElement(int a_Tag) {
		mOut.write(WbXmlParser.END);
	}

	public void endDocument() {
	}

	/** @return the bytes written so far */
	public int size() {
		return mOut.size();
	}

	public byte[] getData() {
		return mOut.toByteArray();
	}
}
