package com.dalvato.presence.xmpp.pep;

import com.dalvato.presence.IAvailability;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.PEPItemBridge;

/**
 *
 * <item id='79dd06dd0564c8fff33b'>
        <availability xmlns='http://process-one.net/protocol/availability'>
          <xa/>
          <date>2013-05-22T17:03:29Z</date>
        </availability>
 </item>

 */
public class OnAvailabilityPepItem extends PEPItemBridge {


	private String itemId;
	private long date;

	private IAvailability.AvailabilityElement availabilityElement;

	/**
	 * Leaves itemId null, date 0 and the element null.
	 */
	public OnAvailabilityPepItem(String itemId) {
		super(itemId);
	}

	public String getItemId() {
		return itemId;
	}

	public long getDate() {
		return date;
	}

	/**
	 * Constructor
	 * @param itemId The Id of the PEP item.
	 * @param date the date
	 * @param availabilityElement the element representing the user's availability: e.g. DND, AWAY etc.
	 */
	public OnAvailabilityPepItem(String itemId, long date, IAvailability.AvailabilityElement availabilityElement) {
		super(itemId);
		this.itemId = itemId;
		this.date = date;
		this.availabilityElement = availabilityElement;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setAvailabilityElement(IAvailability.AvailabilityElement availabilityElement) {
		this.availabilityElement = availabilityElement;
	}

	/**
	 * Returns the path of the node where it is expected that the listener
	 * will publish the event.  For example:
	 * http://jabber.org/protocol/mood
	 * @return The node path
	 */
	@Override
	public String getNode() {
		// Node namespace. It must match the string the availability parser is registered under in
		// OnPepManager.
		return "http://process-one.net/protocol/availability";
	}

	/* (non-Javadoc)
	 * @see org.jivesoftware.smackx.packet.PEPItem#getItemDetailsXML()
	 */
	@Override
	public String getItemDetailsXML() {
		return "not-used";
	}

	/* (non-Javadoc)
	 * @see org.jivesoftware.smackx.packet.PEPItem#getElementName()
	 */
	@Override
	public String getElementName() {
		return "event";
	}

	/**
	 * The namespace for the element bounding the XML data
	 *
   * @return a string containing the namespace for the element bounding the XML data
	 */
	@Override
	public String getNamespace() {
		// Together with getElementName, this is the ProviderManager key registered in
		// OnPepManager.
		return "http://jabber.org/protocol/pubsub#event";
	}

	public IAvailability.AvailabilityElement getAvailabilityElement() {
		return availabilityElement;
	}

	/* (non-Javadoc)
	 * @see org.jivesoftware.smackx.packet.PEPItem#toXML()
	 */
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<item id=\"").append(StringUtils.escapeForXML(itemId)).append("\" >");
		buf.append("<availability xmlns=\"http://process-one.net/protocol/availability\">");
		// Written as an empty tag named by the element's string form. The parser maps that name
		// back with valueOf.
		buf.append("<").append(availabilityElement).append("/>");
		// A date of 0 means none and is left out.
		if (date != 0) buf.append("<date>").append(OnItem.millisToUtc(date)).append("</date>");
		buf.append("</availability>");
		buf.append("</item>");
		return buf.toString();
	}

	@Override
	public String toString() {
		return "Availibility/" + itemId + ":" + availabilityElement;
	}

}
