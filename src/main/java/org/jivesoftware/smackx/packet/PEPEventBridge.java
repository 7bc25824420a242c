package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.provider.PEPProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Bridge to Smack 3.1.0's PEPEvent: its item is package-private, and PEPProvider hands back the
 * bare item where PEPManager's listener looks for a PEPEvent in "http://jabber.org/protocol/pubsub#event".
 * Provider wraps each parsed item into such an event; getPepItem(PEPEvent) reads the item back.
 */
public class PEPEventBridge extends PEPEvent {

	public PEPEventBridge(PEPItem a_Item) {
		super(a_Item);
	}

	@Override
	public String getNamespace() {
		return "http://jabber.org/protocol/pubsub#event";
	}

	/**
	 * @return the item carried by the event.
	 */
	public static PEPItem getPepItem(PEPEvent a_Event) {
		return a_Event.item;
	}

	/**
	 * PEPProvider whose parsed items come wrapped into a PEPEventBridge.
	 */
	public static class Provider extends PEPProvider {
		@Override
		public PacketExtension parseExtension(XmlPullParser a_Parser) throws Exception {
			PacketExtension item = super.parseExtension(a_Parser);
			return (item instanceof PEPItem) ? new PEPEventBridge((PEPItem) item) : item;
		}
	}
}
