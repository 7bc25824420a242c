package com.dalvato.presence.simple.msrp;

import java.io.IOException;
import java.io.Reader;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the participants (entry uri and display-name) of a resource-lists+xml document sent with a
 * group chat INVITE.
 */
public class ResourceListParser {

	public ConferenceParticipantList parseResourceList(Reader a_Reader)
			throws XmlPullParserException, IOException {
		ConferenceParticipantList list = new ConferenceParticipantList();
		XmlPullParser parser = new MXParser();
		parser.setInput(a_Reader);
		String uri = null;
		String displayName = null;
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				if ("entry".equals(parser.getName())) {
					uri = parser.getAttributeValue(null, "uri");
					displayName = null;
				} else if ("display-name".equals(parser.getName()) && uri != null) {
					displayName = parser.nextText();
				}
			} else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName())) {
				if (uri != null) {
					list.addParticipant(uri, displayName);
				}
				uri = null;
			}
		}
		return list;
	}
}
