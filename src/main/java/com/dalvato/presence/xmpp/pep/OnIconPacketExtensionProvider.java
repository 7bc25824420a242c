/*
 * Reads one icon PEP item from the pull parser. It collects the item id and any date, hash and uri
 * text, then builds an OnIconPepItem when the closing item tag arrives.
 */
package com.dalvato.presence.xmpp.pep;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses an icon PEP item, e.g.:
	<item id='bed0e9b856556f31'>
	<icon xmlns='http://process-one.net/protocol/icon'>
	<binval/>
	<date>2009-10-17T12:10:03Z</date>
	</icon>
	</item>
 */
public class OnIconPacketExtensionProvider implements
		PacketExtensionProvider {
	
	/* (non-Javadoc)
	 * @see org.jivesoftware.smack.provider.PacketExtensionProvider#parseExtension(org.xmlpull.v1.XmlPullParser)
	 */
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		OnIconPepItem ret = null;
		boolean done = false;
		
		String itemId = null;
		String hash = null;
		String uri = null;
		String date = null;
		
		while (!done) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				String nodeName = parser.getName();
				// Tags are matched by name at any depth, so a date, hash or uri anywhere inside
				// the item counts, and a later one overwrites an earlier one.
				if (nodeName.equals("item")) {
					itemId = parser.getAttributeValue("", "id");
				} else if (nodeName.equals("date")) {
					date = parser.nextText();
				} else if (nodeName.equals("hash")) {
					hash = parser.nextText();
				} else if (nodeName.equals("uri")) {
					uri = parser.nextText();
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				// A missing date becomes 0 through utcToMillis. No binval element is read, so the
				// item built here carries a hash and uri but no image data.
				if (parser.getName().equals("item")) {
					// Item complete
					ret = new OnIconPepItem(itemId, OnItem.utcToMillis(date), hash, uri);
					done = true;
				}
			}
		}
		return ret;
	}
}
