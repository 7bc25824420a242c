package com.dalvato.service.event;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.TWbXmlExtension;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.util.Hashtable;

/**
 * WBXML parser of a feed or message sync item into an event (the format BFeedObjectEncoder
 * writes). Tags absent from the item leave their fields as they were.
 */
public class BFeedObjectParser extends BSyncMLCommonReader implements IWbXmlEvent
{
	private static final TWbXmlExtension FEED_EXTENSION = new TWbXmlExtension(BFeedObjectEncoder.FEED_PUBLIC_ID,
			BFeedObjectEncoder.FEED_PAGE);

	private TEvent mItem;

	private WbXmlParser mWbxmlParser;

	public BFeedObjectParser(TEvent a_Item)
	{
		mWbxmlParser = new WbXmlParser(this, FEED_EXTENSION);
		mItem = a_Item;
	}

	public void close()
	{
	}

	public void parse(byte[] a_Data) throws SyncException
	{
		try
		{
			mWbxmlParser.parseBuffer(a_Data, a_Data.length);
		}
		catch (IOException e)
		{
			BSyncDBLogger.error(e);
			throw new SyncException(SyncException.ITEM_PARSING_ERROR);
		}
		catch (NumberFormatException e)
		{
			BSyncDBLogger.error(e);
			throw new SyncException(SyncException.ITEM_PARSING_ERROR);
		}
	}

	public void start(int a_TagId)
	{
		_currentTag = a_TagId;
	}

	public void end(int a_TagId)
	{
		_currentTag = 0;
	}

	public boolean data(String a_Data)
	{
		switch (_currentTag)
		{
			case BFeedObjectEncoder.TAG_TYPE:
				mItem.Type = Integer.parseInt(a_Data);
				break;
			case BFeedObjectEncoder.TAG_STATUS:
				mItem.Status = Integer.parseInt(a_Data);
				break;
			case BFeedObjectEncoder.TAG_READ:
				mItem.Read = Integer.parseInt(a_Data);
				break;
			case BFeedObjectEncoder.TAG_PRIORITY:
				mItem.Priority = Integer.parseInt(a_Data);
				break;
			case BFeedObjectEncoder.TAG_BEGIN:
				mItem.Begin = BUtils.toLong(a_Data);
				break;
			case BFeedObjectEncoder.TAG_END:
				mItem.End = BUtils.toLong(a_Data);
				break;
			case BFeedObjectEncoder.TAG_MSISDN:
				mItem.Msisdn = a_Data;
				break;
			case BFeedObjectEncoder.TAG_DATA:
				mItem.Data = a_Data;
				break;
			case BFeedObjectEncoder.TAG_LPARAM:
				mItem.LParam = Long.parseLong(a_Data);
				break;
			case BFeedObjectEncoder.TAG_CONTACT_GUID:
				mItem.ContactGUID = Long.parseLong(a_Data);
				break;
			case BFeedObjectEncoder.TAG_SERVICE:
				mItem.Service = a_Data;
				break;
			case BFeedObjectEncoder.TAG_CREATED:
				mItem.Created = BUtils.toLong(a_Data);
				break;
			case BFeedObjectEncoder.TAG_MODIFIED:
				mItem.Modified = BUtils.toLong(a_Data);
				break;
			case BFeedObjectEncoder.TAG_XMPP_ID:
				mItem.XmppId = a_Data;
				break;
			default:
				break;
		}
		return false;
	}

	public TOutputStream startElement(int a_Ext, boolean a_RootExt, int a_Id, Hashtable a_Attributes) throws IOException
	{
		int id = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
		if (id != 0)
		{
			start(id);
		}
		return null;
	}

	public void endElement(int a_Ext, int a_Id) throws IOException
	{
		int id = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);
		if (id != 0)
		{
			end(id);
		}
	}

	public boolean dataElement(String a_Data) throws IOException
	{
		return a_Data != null && a_Data.length() > 0 ? data(a_Data) : false;
	}

	public void dataElement(byte[] a_Data) throws IOException
	{
	}

	public void dataElement(byte[] a_Data, int a_Size) throws IOException
	{
	}
}
