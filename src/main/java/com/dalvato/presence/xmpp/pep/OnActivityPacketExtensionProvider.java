package com.dalvato.presence.xmpp.pep;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses an activity PEP item, e.g.:
<item id='bed0e9b856556f31'>
<activity xmlns="http://process-one.net/protocol/activity">
<text>Added his own provider</text>
<date>2001-10-22T12:32:50Z</date>
</activity>
</item>
 */
public class OnActivityPacketExtensionProvider implements
		PacketExtensionProvider {

	/* (non-Javadoc)
	 * @see org.jivesoftware.smack.provider.PacketExtensionProvider#parseExtension(org.xmlpull.v1.XmlPullParser)
	 */
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		OnActivityPepItem ret = null;
		boolean done = false;
		boolean inAvailabilityTag = false;
		
		
		String itemId = null;
		String text = null;
		String date = null;

		// The loop ends only when the closing item tag is read, and the parser is left on that
		// tag.
		while (!done) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				String nodeName = parser.getName();
				// Outside activity, item supplies the id and a date element is read. Inside
				// activity, text and date are taken.
				if (!inAvailabilityTag) {
					if (nodeName.equals("item")) {
						itemId = parser.getAttributeValue("", "id");
					} else if (nodeName.equals("date")) {
						date = parser.nextText();
					} else if (nodeName.equals("activity")) {
						// We are in activity
						inAvailabilityTag = true;
					}
				} else {
					if (nodeName.equals("text"))  {
						text = parser.nextText();
					} else if (nodeName.equals("date")) {
						date = parser.nextText();
					}
				}
				
			} else if (eventType == XmlPullParser.END_TAG) {
				String nodeName = parser.getName();
				if (nodeName.equals("activity")) {
					// We are no longer in activity
					inAvailabilityTag = false;
				} else if (parser.getName().equals("item")) {
					// Item complete
					ret = new OnActivityPepItem(itemId, OnItem.utcToMillis(date), text);
					done = true;
				}
			}
		}
		return ret;
	}


}
