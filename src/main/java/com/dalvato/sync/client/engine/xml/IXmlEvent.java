package com.dalvato.sync.client.engine.xml;

import java.util.Map;

/**
 * Receives the elements read by BXmlParser.
 */
public interface IXmlEvent {
	/**
	 * @param a_Attributes attribute name to String value
	 */
	void startElement(String a_Name, Map a_Attributes);

	void endElement(String a_Name);

	void dataElement(String a_Text);
}
