package com.dalvato.presence.xmpp.pep;

import com.dalvato.presence.IAvailability;
import com.dalvato.presence.xmpp.XMPPManager;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses an availability PEP item, e.g.:
  
 <event xmlns='http://jabber.org/protocol/pubsub#event'>
  <items node='para'>
    <item id='ae890ac52d0df67ed7cfdf51b644e901'>
      <availability xmlns='http://process-one.net/protocol/availability'>
        <xa/>
        <date>2000-05-22T17:03:29Z</date>
      </availability>
    </item>
  </items>
</event>
			
 */
public class OnAvailabilityPacketExtensionProvider implements
		PacketExtensionProvider {

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
		OnAvailabilityPepItem ret = null;
		boolean done = false;
		boolean inAvailabilityTag = false;
		
		
		String itemId = null;
		IAvailability.AvailabilityElement aElem = null;
		String date = null;

		// Any exception, including an element name with no matching constant, is logged here. Null
		// is then returned instead of the exception being thrown.
		try {
			while (!done) {
				int eventType = parser.next();
	
				if (eventType == XmlPullParser.START_TAG) {
					String nodeName = parser.getName();
					if (!inAvailabilityTag) {
						if (nodeName.equals("item")) {
							itemId = parser.getAttributeValue("", "id");
						} else if (nodeName.equals("availability")) {
							// We are in availability
							inAvailabilityTag = true;
						}
					} else {
						if (nodeName.equals("date"))  {
							date = parser.nextText();
						} else {
							// Every child of availability other than date is taken as a constant
							// name. valueOf is case-sensitive, and if several children appear the
							// last one wins.
							aElem = IAvailability.AvailabilityElement.valueOf(nodeName);
						}
					}
					
				} else if (eventType == XmlPullParser.END_TAG) {
					String nodeName = parser.getName();
					if (nodeName.equals("availability")) {
						// We are no longer in availability
						inAvailabilityTag = false;
					} else if (parser.getName().equals("item")) {
						// Item complete
						long dateTS = OnItem.utcToMillis(date);
						ret = new OnAvailabilityPepItem(itemId, dateTS, aElem);
						done = true;
					}
				}
			}
		} catch (Exception e) {
			// If anything goes wrong while parsing, the event is ignored.
			XMPPManager.loge("OnAvailabilityPacketExtensionProvider", "Error occurred while trying to parse PEP packet extension. Event will be ignored.", e);
		}
		
		return ret;
	}


}
