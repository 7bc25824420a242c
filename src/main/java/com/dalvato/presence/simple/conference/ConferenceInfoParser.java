/*
 * Turns a conference-info XML body into a ConferenceInfo by walking pull-parser events. parse()
 * must run first, because it builds the parser that processDocument() and parseConferenceUser()
 * read from. While processDocument() walks the document, each user element inside users is handed
 * to parseConferenceUser(). That method advances the shared parser to the user's end tag, so the
 * outer loop resumes after it. Only the version, state, user-count and per-user endpoint, status
 * and display text are kept.
 */
package com.dalvato.presence.simple.conference;

import com.dalvato.presence.AbstractIMPManager;

import java.io.IOException;
import java.io.Reader;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConferenceInfoParser 
{
	private XmlPullParser parser;
	
	public String LOGTAG = "VSIP/ConferenceInfoParser";

	/**
	 * A new MXParser is built for each call, so one instance can parse many bodies in sequence.
	 * Namespace processing makes getName() return local names, so prefixed tags still match.
	 */
	private void resetParser(Reader reader) {
		try {
			parser = new MXParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(reader);
		} catch (XmlPullParserException xppe) {
			xppe.printStackTrace();
			AbstractIMPManager.logd(LOGTAG, "Cannot initialize xmlpull parser  ", xppe);
		}
	}

	public ConferenceInfo parse(Reader reader) throws XmlPullParserException, IOException {
		resetParser(reader);
		return processDocument();
	}
	
	/**
	 * Tracks two flags: user elements count only while inside users, and user-count only after
	 * conference-state has opened. The conference-state flag is never cleared.
	 */
	public ConferenceInfo processDocument() throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		ConferenceInfo confceInfo = new ConferenceInfo();
		boolean inUsers = false;
		boolean inConferenceState = false;

		do {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				String elementName = parser.getName();

				if("conference-info".equals(elementName)) {
					confceInfo.setVersion(parser.getAttributeValue("", "version"));
					confceInfo.setUsersState(parser.getAttributeValue("", "state"));	
				}
				else if("conference-state".equals(elementName)) {
					inConferenceState= true;
				}
				else if ("users".equals(elementName)) {
					inUsers= true;
					confceInfo.setUsersState(parser.getAttributeValue("", "state"));
				}
				else if(inUsers && "user".equals(elementName)) {	
					// parseConferenceUser consumes events through the matching user end tag, so
					// the next parser.next() below reads past it.
					confceInfo.addParticipant(parseConferenceUser(parser));
				}
				else
					if(inConferenceState && "user-count".equals(elementName)) {
						// nextText moves the parser to the end tag of user-count, so that end tag
						// is not seen by this loop.
						confceInfo.setUserCount(parser.nextText());
					}
				break;
			case XmlPullParser.END_TAG:
				if(parser.getName().equals("users")) {
					inUsers = false;
				}
				break;
			}
			eventType = parser.next();
		} while (eventType != XmlPullParser.END_DOCUMENT);

		return confceInfo;
	}
	
	/**
	 * Reads events until the end tag named user. The endpoint entity attribute becomes the
	 * participant key. status counts only between the endpoint start and end tags, while
	 * display-text is taken anywhere inside the user. Other start tags are only logged, and their
	 * children are still walked.
	 */
	public ConferenceUser parseConferenceUser(XmlPullParser parser) throws XmlPullParserException, IOException {
		int eventType;
		ConferenceUser usr = new ConferenceUser();
		boolean done = false;
		
		boolean inEndpoint = false;
		
		while(!done) {
			eventType = parser.next();
			
			if(eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();

				if("endpoint".equals(elementName)) {
					inEndpoint = true;
					usr.setEndpointEntity(parser.getAttributeValue("", "entity"));
				}
				else 
					if("display-text".equals(elementName)) {
						// nextText leaves the parser on the display-text end tag, which the
						// END_TAG branch then ignores.
						usr.setDisplayName(parser.nextText());
					}
					else
						if(inEndpoint && "status".equals(elementName)) {
							usr.setEndpointStatus(parser.nextText());
						}
						else {
							AbstractIMPManager.logd(LOGTAG, "Unknown element in Conference Notify body:" + elementName);
						}
			}
			else if (eventType == XmlPullParser.END_TAG) {
				if(parser.getName().equals("user")) {
					done = true;
				}else
					if(parser.getName().equals("endpoint"))
						inEndpoint = false;
			}
		}
		return usr;
	}
}
