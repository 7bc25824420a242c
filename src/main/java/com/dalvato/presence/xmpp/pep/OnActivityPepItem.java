package com.dalvato.presence.xmpp.pep;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.PEPItemBridge;

/**
 *
 * <item id='bed0e9b856556f31'>
      <activity xmlns="http://process-one.net/protocol/activity">
        <text>Added his own provider</text>
        <date>2001-10-22T12:32:50Z</date>
      </activity>
    </item>

 */
public class OnActivityPepItem extends PEPItemBridge {


	/**
	 * Mirrors the id given to PEPItem so that toXML and the getters can read it.
	 */
	private String itemId;
	private long date;

	private String activityText;

	/**
	 * @param id
	 */
	public OnActivityPepItem(String id) {
		// Leaves itemId null, date 0 and text null. Only itemId and text have setters.
		super(id);
	}

	public String getItemId() {
		return itemId;
	}

	public long getDate() {
		return date;
	}

	/**
	 * Constructor. In case of error, null or empty values are accepted.
	 * @param itemId the Id of the PEP item.
	 * @param date the date
	 * @param activityText text describing the activity
	 */
	public OnActivityPepItem(String itemId, long date, String activityText) {
		super(itemId);
		this.itemId = itemId;
		this.date = date;
		this.activityText = activityText;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setActivitytext(String activityText) {
		this.activityText = activityText;
	}

	/**
	 * Returns the path of the node where it is expected that the listener
	 * will publish the event.  For example:
	 * http://jabber.org/protocol/mood
	 * @return The node path
	 */
	@Override
	public String getNode() {
		// Node namespace. OnPepManager registers the activity parser under this same string, so
		// the two must stay equal.
		return "http://process-one.net/protocol/activity";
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
		// Element name and namespace together form the key under which OnPepManager registers the
		// PEPProvider.
		return "event";
	}

	/**
	 * The namespace for the element bounding the XML data
	 *
   * @return a string containing the namespace for the element bounding the XML data
	 */
	@Override
	public String getNamespace() {
		return "http://jabber.org/protocol/pubsub#event";
	}

	public String getActivityText() {
		return activityText;
	}

	/* (non-Javadoc)
	 * @see org.jivesoftware.smackx.packet.PEPItem#toXML()
	 */
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<item id=\"").append(StringUtils.escapeForXML(itemId)).append("\" >");
		buf.append("<activity xmlns=\"http://process-one.net/protocol/activity\">");
		buf.append("<text>").append(StringUtils.escapeForXML(activityText)).append("</text>");
		// A date of 0 means none, so the element is left out. Otherwise the compact form is
		// written, e.g. 20011022T123250Z, which utcToMillis reads back.
		if (date != 0) buf.append("<date>").append(OnItem.millisToUtc(date)).append("</date>");
		buf.append("</activity>");
		buf.append("</item>");
		return buf.toString();
	}

	@Override
	public String toString() {
		return "Activity/" + itemId + ":" + activityText;
	}

}
