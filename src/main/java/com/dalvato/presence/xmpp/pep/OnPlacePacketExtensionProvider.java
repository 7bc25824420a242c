package com.dalvato.presence.xmpp.pep;

import com.dalvato.presence.OnPlaceBean;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a place PEP item (see OnPlacePepItem) into an OnPlacePepItem; reads up to the closing item
 * tag.
 */
public class OnPlacePacketExtensionProvider implements PacketExtensionProvider {

	/* (non-Javadoc)
	 * @see org.jivesoftware.smack.provider.PacketExtensionProvider#parseExtension(org.xmlpull.v1.XmlPullParser)
	 */
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		OnPlacePepItem ret = null;
		boolean done = false;
		String itemId = null;
		String date = null;
		OnPlaceBean bean = new OnPlaceBean();

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String nodeName = parser.getName();
				if (nodeName.equals("item")) {
					itemId = parser.getAttributeValue("", "id");
				} else if (nodeName.equals("date")) {
					date = parser.nextText();
				} else if (nodeName.equals("label")) {
					bean.setLabel(parser.nextText());
				} else if (nodeName.equals("latitude")) {
					bean.setLat(parser.nextText());
				} else if (nodeName.equals("longitude")) {
					bean.setLon(parser.nextText());
				} else if (nodeName.equals("line")) {
					bean.setStreet(parser.nextText());
				} else if (nodeName.equals("zip-code")) {
					bean.setZipcode(parser.nextText());
				} else if (nodeName.equals("town")) {
					bean.setTown(parser.nextText());
				} else if (nodeName.equals("state")) {
					bean.setState(parser.nextText());
				} else if (nodeName.equals("country")) {
					bean.setCountry(parser.nextText());
				} else if (nodeName.equals("last-seen-time")) {
					bean.setLastSeenTime(parser.nextText());
				} else if (nodeName.equals("accuracy")) {
					bean.setAccuracy(parser.nextText());
				}
			} else if (eventType == XmlPullParser.END_TAG && parser.getName().equals("item")) {
				// Item complete
				ret = new OnPlacePepItem(itemId, OnItem.utcToMillis(date), bean);
				done = true;
			}
		}
		return ret;
	}

}
