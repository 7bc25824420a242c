package com.dalvato.service.event;

import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.utils.BUtils;

/**
 * WBXML encoder of an event for the feed and message sync stores ("application/dalvato-feed+wbxml"
 * 1.0): public id FEED_PUBLIC_ID, code page 9, the tag ids below (read back by BFeedObjectParser).
 */
public class BFeedObjectEncoder
{
	/** WBXML public id of the feed items */
	public static final int FEED_PUBLIC_ID = 0x120B;
	/** code page of the feed items (tag ids from 202, as the credential items) */
	public static final int FEED_PAGE = 9;

	static final int TAG_FEED = 202;
	static final int TAG_TYPE = 203;
	static final int TAG_STATUS = 204;
	static final int TAG_READ = 205;
	static final int TAG_PRIORITY = 206;
	static final int TAG_BEGIN = 207;
	static final int TAG_END = 208;
	static final int TAG_MSISDN = 209;
	static final int TAG_DATA = 210;
	static final int TAG_LPARAM = 211;
	static final int TAG_CONTACT_GUID = 212;
	static final int TAG_SERVICE = 213;
	static final int TAG_CREATED = 214;
	static final int TAG_MODIFIED = 215;
	static final int TAG_XMPP_ID = 216;

	private TEvent mItem;

	public BFeedObjectEncoder(TEvent a_Item)
	{
		mItem = a_Item;
	}

	/**
	 * Writes every field of the event; the strings only when set, the contact GUID only when
	 * known. The service goes out as its social network name, or its number for other services.
	 */
	public byte[] encode(boolean a_Partial) throws SyncException
	{
		WbXmlWriter writer = new WbXmlWriter(200);
		writer.startDocument(FEED_PAGE, FEED_PUBLIC_ID, false);
		writer.startElement(TAG_FEED);
		writer.element(TAG_TYPE, Integer.toString(mItem.Type));
		writer.element(TAG_STATUS, Integer.toString(mItem.Status));
		writer.element(TAG_READ, Integer.toString(mItem.Read));
		writer.element(TAG_PRIORITY, Integer.toString(mItem.Priority));
		writer.element(TAG_BEGIN, BUtils.dateToUTC(mItem.Begin));
		writer.element(TAG_END, BUtils.dateToUTC(mItem.End));
		writer.element(TAG_MSISDN, mItem.Msisdn);
		writer.element(TAG_DATA, mItem.Data);
		writer.element(TAG_LPARAM, Long.toString(mItem.LParam));
		if (mItem.ContactGUID > 0)
		{
			writer.element(TAG_CONTACT_GUID, Long.toString(mItem.ContactGUID));
		}
		if (mItem.iService != 0)
		{
			String strService = Integer.toString(mItem.iService);
			try
			{
				SocialNetworkType type = SocialNetworkType.fromId(mItem.iService);
				if (SocialNetworkType.fromName(type.getName()) == type)
				{
					strService = type.getName();
				}
			}
			catch (IllegalArgumentException e)
			{
				// not a social network: the number goes out
			}
			writer.element(TAG_SERVICE, strService);
		}
		writer.element(TAG_CREATED, BUtils.dateToUTC(mItem.Created));
		writer.element(TAG_MODIFIED, BUtils.dateToUTC(mItem.Modified));
		writer.element(TAG_XMPP_ID, mItem.XmppId);
		writer.endElement(TAG_FEED);
		writer.endDocument();

		return writer.getData();
	}
}
