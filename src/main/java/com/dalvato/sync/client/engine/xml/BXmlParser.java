package com.dalvato.sync.client.engine.xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an XML stream and gives each element to an IXmlEvent: start (with its attributes), text, end.
 */
public class BXmlParser {
	private final IXmlEvent mEvent;

	public BXmlParser(final IXmlEvent a_Event) {
		mEvent = a_Event;
	}

	public void parseStream(final InputStream a_Stream) throws XmlParserException {
		try {
			final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(a_Stream, null);
			for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
				if (type == XmlPullParser.START_TAG) {
					final Map<String, String> attributes = new HashMap<String, String>();
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					mEvent.startElement(parser.getName(), attributes);
				} else if (type == XmlPullParser.TEXT) {
					mEvent.dataElement(parser.getText());
				} else if (type == XmlPullParser.END_TAG) {
					mEvent.endElement(parser.getName());
				}
			}
		} catch (XmlPullParserException e) {
			throw new XmlParserException(e);
		} catch (IOException e) {
			throw new XmlParserException(e);
		}
	}
}
