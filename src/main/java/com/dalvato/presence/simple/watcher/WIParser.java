/*
 * Turns a watcherinfo XML body into a WIDocument tree using an XmlPull parser. parse builds a
 * fresh parser for the reader and walks its events. The root element supplies version and state,
 * and each watcher-list element goes to parseWatcherList, which hands each watcher element to
 * parseWatcher. Each nested method consumes events up to its own element's end tag, so the
 * caller's loop resumes after that element.
 */
package com.dalvato.presence.simple.watcher;

import com.dalvato.presence.AbstractIMPManager;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WIParser
{
	public final static String SAMPLE_XML =
		"<?xml version=\"1.0\" encoding=\"UTF-8\"?> " +
		"<watcherinfo xmlns=\"urn:ietf:params:xml:ns:watcherinfo\" version=\"0\" state=\"full\"> " +
			"\t <watcher-list resource=\"sip:toto@sip.example\" package=\"presence\"/>" +
		"\t</watcherinfo>";

	private XmlPullParser parser;

	/**
	 * With namespace processing on, getName yields the local name, so prefixed elements still
	 * match the plain names compared below.
	 */
	private void resetParser(Reader reader)
	{
		try
		{
			parser = new MXParser();

			parser.setFeature (
				XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput ( reader );
		}
		catch(XmlPullParserException xppe)
		{
			xppe.printStackTrace();
			AbstractIMPManager.logd("WIParser", "Cannot initialize xmlpull parser  ", xppe);
		}
	}

	/**
	 * A new parser is built on every call, so one WIParser can be reused for successive bodies;
	 * the field is overwritten each time.
	 */
	public WIDocument parse(Reader reader) throws XmlPullParserException, IOException
	{
		resetParser(reader);
		return processDocument();
	}

	public WIDocument processDocument() throws XmlPullParserException, IOException
	{
		int eventType = parser.getEventType ();
		WIDocument wiDoc = new WIDocument();

		do
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				String elementName = parser.getName();
				parser.getNamespace();

				if ("watcherinfo".equals(elementName))
				{
					wiDoc.version = parser.getAttributeValue("", "version");
					wiDoc.state = parser.getAttributeValue("", "state");
				}
				else if ("watcher-list".equals(elementName))
				{
					wiDoc.addWatcherList( parseWatcherList(parser) );
				}
			}
			eventType = parser.next();
		}
		while (eventType != XmlPullParser.END_DOCUMENT);

		return wiDoc;
	}

	/**
	 * Stops at the END_TAG named watcher-list. An empty element such as the sample's self-closing
	 * watcher-list yields START_TAG then END_TAG, so the loop exits at once and getWatchers stays
	 * null.
	 */
	public WIWatcherList parseWatcherList(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		WIWatcherList wli = new WIWatcherList();
		wli.resource = parser.getAttributeValue("", "resource");
		wli.wpackage = parser.getAttributeValue("", "package");
		boolean done = false;

		while(!done)
		{
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG)
			{
				String elementName = parser.getName();
				parser.getNamespace();

				if ("watcher".equals(elementName))
				{
					wli.addWatcher(parseWatcher(parser));
				}
			}
			else if (eventType == XmlPullParser.END_TAG)
			{
				if (parser.getName().equals("watcher-list"))
				{
					done = true;
				}
			}
		}
		return wli;
	}

	public WIWatcher parseWatcher(XmlPullParser parser) throws XmlPullParserException, IOException
	{
		WIWatcher wa = new WIWatcher();
		wa.id = parser.getAttributeValue("", "id");
		wa.status = parser.getAttributeValue("", "status");
		wa.event = parser.getAttributeValue("", "event");
		wa.displayName = parser.getAttributeValue("", "display-name");
		// A missing expiration or duration-subscribed attribute leaves the int at 0; a non-numeric
		// value throws NumberFormatException out of parse.
		String value = parser.getAttributeValue("", "expiration");
		if (value != null)
		{
			wa.expirationSec = Integer.parseInt(value);
		}
		value = parser.getAttributeValue("", "duration-subscribed");
		if (value != null)
		{
			wa.durationSubscribedSec = Integer.parseInt(value);
		}
		// nextText returns the element's text as the URI and leaves the parser on the watcher end
		// tag, which parseWatcherList then passes over because its name is not watcher-list.
		wa.uri = parser.nextText();
		return wa;
	}

	public void processStartElement(XmlPullParser xpp)
	{
		String name = xpp.getName();
		String uri = xpp.getNamespace();
		if ("".equals (uri))
		{
			AbstractIMPManager.logd("WIParser", "Start element: " + name);
		}
		else
		{
			AbstractIMPManager.logd("WIParser", "Start element: {"+uri+"}"+name);
		}
	}

	public static void main (String[] args) throws XmlPullParserException, IOException
	{
		WIParser parser = new WIParser();
		System.out.println("Parsing simple sample XML");
		WIDocument doc = parser.parse(new StringReader(SAMPLE_XML));
		System.out.println(doc);
	}
}
