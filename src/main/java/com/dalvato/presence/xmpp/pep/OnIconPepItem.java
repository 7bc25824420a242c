package com.dalvato.presence.xmpp.pep;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.PEPItemBridge;

/**
 *
 * <item id='bed0e9b856556f71'>
      <icon xmlns='http://process-one.net/protocol/icon'>
        <binval/>
      </icon>
    </item>
    or
    <item id="b9d2cb45d133325c4e2b78e549314aca22e09895">
    <icon xmlns="http://process-one.net/protocol/icon"><hash>b9d2cb45d133325c4e2b78e549314aca22e09895</hash><uri>
    http://jabberd.sourceforge.net/test.png
     </uri></icon></item>

 */
public class OnIconPepItem extends PEPItemBridge {


	private String itemId;
	private long date;

	/**
	 * Set by the binval constructor, which OnPepManager uses when publishing. Hash and uri are set
	 * by the other constructor, used for received items.
	 */
	private String binval64;
	private String hash;
	private String uri;
	/**
	 * @param id
	 */
	public OnIconPepItem(String id) {
		// Leaves every field null and date 0.
		super(id);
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
	 * @param date the publish date
	 * @param binval64 the image encoded in base 64
	 */
	public OnIconPepItem(String itemId, long date, String binval64) {
		super(itemId);
		this.itemId = itemId;
		this.binval64 = binval64;
		this.date = date;
	}

	/**
	 * Constructor
	 * @param itemId The Id of the PEP item.
	 * @param date the publish date
	 * @param hash the hash
	 * @param uri the uri
	 */
	protected OnIconPepItem(String itemId, long date, String hash, String uri) {
		// Protected, yet still reachable from the icon parser because it is in the same package.
		super(itemId);
		this.itemId = itemId;
		this.hash = hash;
		this.uri = uri;
		this.date = date;
	}

	public String getBinval64() {
		return binval64;
	}

	public void setBinval64(String binval64) {
		this.binval64 = binval64;
	}

	public String getHash() {
		return this.hash;
	}
	
	public String getUri() {
		return this.uri;
	}
	
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	/**
	 * Returns the path of the node where it is expected that the listener
	 * will publish the event.  For example:
	 * http://jabber.org/protocol/mood
	 * @return The node path
	 */
	@Override
	public String getNode() {
		return "http://process-one.net/protocol/icon";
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
		return "http://jabber.org/protocol/pubsub#event";
	}

	/* (non-Javadoc)
	 * @see org.jivesoftware.smackx.packet.PEPItem#toXML()
	 */
	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<item id=\"").append(StringUtils.escapeForXML(itemId)).append("\" >");
		buf.append("<icon xmlns=\"http://process-one.net/protocol/icon\">");
		// Only binval and date are written. Hash and uri never appear in the output.
		buf.append("<binval>").append(StringUtils.escapeForXML(binval64)).append("</binval>");
		if (date != 0) buf.append("<date>").append(OnItem.millisToUtc(date)).append("</date>");
		buf.append("</icon>");
		buf.append("</item>");
		return buf.toString();
	}

	@Override
	public String toString() {
		
		// Shows the uri, which is null for items built from a base64 image.
		return "Icon uri/" + itemId + ":" + uri;
	}
}
