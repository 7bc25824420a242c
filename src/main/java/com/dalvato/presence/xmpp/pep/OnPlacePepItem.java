package com.dalvato.presence.xmpp.pep;

import com.dalvato.presence.OnPlaceBean;

import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.PEPItemBridge;

/**
 *
 * <item id='bed0e9b856556f31'>
      <place xmlns="http://process-one.net/protocol/place">
        <label>Home</label>
        <latitude>48.85</latitude>
        <longitude>2.35</longitude>
        <date>20011022T123250Z</date>
      </place>
    </item>

 */
public class OnPlacePepItem extends PEPItemBridge {

	private String itemId;
	private long date;

	private OnPlaceBean placeBean;

	/**
	 * Constructor. In case of error, null or empty values are accepted.
	 * @param itemId the Id of the PEP item.
	 * @param date the date
	 * @param placeBean the place
	 */
	public OnPlacePepItem(String itemId, long date, OnPlaceBean placeBean) {
		super(itemId);
		this.itemId = itemId;
		this.date = date;
		this.placeBean = placeBean;
	}

	public String getItemId() {
		return itemId;
	}

	public long getDate() {
		return date;
	}

	public OnPlaceBean getPlaceBean() {
		return placeBean;
	}

	/**
	 * Node namespace. OnPepManager registers the place parser under this same string.
	 */
	@Override
	public String getNode() {
		return "http://process-one.net/protocol/place";
	}

	@Override
	public String getItemDetailsXML() {
		return "not-used";
	}

	@Override
	public String getElementName() {
		return "event";
	}

	@Override
	public String getNamespace() {
		return "http://jabber.org/protocol/pubsub#event";
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<item id=\"").append(StringUtils.escapeForXML(itemId)).append("\" >");
		buf.append("<place xmlns=\"http://process-one.net/protocol/place\">");
		if (placeBean != null) buf.append(placeBean.toXml());
		// A date of 0 means none, so the element is left out.
		if (date != 0) buf.append("<date>").append(OnItem.millisToUtc(date)).append("</date>");
		buf.append("</place>");
		buf.append("</item>");
		return buf.toString();
	}

	@Override
	public String toString() {
		return "Place/" + itemId + ":" + placeBean;
	}

}
