package com.dalvato.sync.client.engine.parser;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Events of WbXmlParser: elements by (code page, token), string and opaque data.
 */
public interface IWbXmlEvent {

	/** @return a stream to receive the element's opaque data, or null to receive it as bytes */
	public TOutputStream startElement(int a_Page, boolean a_RootExtension, int a_Token, Hashtable a_Attributes) throws IOException;

	public void endElement(int a_Page, int a_Token) throws IOException;

	/** @return true to suspend the parsing */
	public boolean dataElement(String a_Data) throws IOException;

	public void dataElement(byte[] a_Data) throws IOException;

	public void dataElement(byte[] a_Data, int a_Total) throws IOException;
}
