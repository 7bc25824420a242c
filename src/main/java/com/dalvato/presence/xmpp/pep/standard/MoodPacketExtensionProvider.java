package com.dalvato.presence.xmpp.pep.standard;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses a mood PEP item (see MoodPepItem) into a MoodPepItem; reads up to the closing item tag.
 * A mood name outside XEP-0107 leaves the mood null.
 */
public class MoodPacketExtensionProvider implements PacketExtensionProvider {

	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		MoodPepItem ret = null;
		boolean done = false;
		boolean inMoodTag = false;
		String itemId = null;
		String text = null;
		MoodPepItem.PublicMoodElement mood = null;

		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String nodeName = parser.getName();
				if (!inMoodTag) {
					if (nodeName.equals("item")) {
						itemId = parser.getAttributeValue("", "id");
					} else if (nodeName.equals("mood")) {
						inMoodTag = true;
					}
				} else if (nodeName.equals("text")) {
					text = parser.nextText();
				} else {
					try {
						mood = MoodPepItem.PublicMoodElement.valueOf(nodeName);
					} catch (IllegalArgumentException e) {
						mood = null;
					}
				}
			} else if (eventType == XmlPullParser.END_TAG) {
				String nodeName = parser.getName();
				if (nodeName.equals("mood")) {
					inMoodTag = false;
				} else if (nodeName.equals("item")) {
					ret = new MoodPepItem(itemId, mood, text);
					done = true;
				}
			}
		}
		return ret;
	}

}
