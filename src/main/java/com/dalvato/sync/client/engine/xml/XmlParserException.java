package com.dalvato.sync.client.engine.xml;

/**
 * The stream given to BXmlParser could not be read or is not well-formed XML.
 */
public class XmlParserException extends Exception {
	private static final long serialVersionUID = 1L;

	public XmlParserException(final String a_Message) {
		super(a_Message);
	}

	public XmlParserException(final Throwable a_Cause) {
		super(a_Cause);
	}
}
