/*
 * Pulls image bytes out of an XML response. parse reads the document with an XmlPullParser, tracks
 * which of four known elements is open, and base64-decodes text inside a data element into mData,
 * which getData returns; call parse first, since mData stays null until such text is seen.
 */
package com.dalvato.service.rcs;

import android.util.Log;

import com.dalvato.app.AppConfig;
import org.apache.commons.codec.binary.Base64;

import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PhotoParser implements XcapResponse.IParseResponse
{
	private byte[] mData;

	private final static int TAG_UNKNOWN = 0;
	private final static int TAG_MIME_TYPE = 1;
	private final static int TAG_ENCODING = 2;
	private final static int TAG_DESCRIPTION = 3;
	private final static int TAG_DATA = 4;

	public byte[] getData()
	{
		return mData;
	}

	public boolean parse(Reader a_Input)
	{
		boolean ret = false;
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(a_Input);

			// Every end tag resets this to TAG_UNKNOWN, so text that follows a nested element's
			// close inside data is not decoded.
			int current_tag = TAG_UNKNOWN;
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
				case XmlPullParser.START_TAG:
				{
					String name = xpp.getName();
					if (name != null)
					{
						if (name.equalsIgnoreCase("mime-type"))
						{
							current_tag = TAG_MIME_TYPE;
						}
						else if (name.equalsIgnoreCase("encoding"))
						{
							current_tag = TAG_ENCODING;
						}
						else if (name.equalsIgnoreCase("description"))
						{
							current_tag = TAG_DESCRIPTION;
						}
						else if (name.equalsIgnoreCase("data"))
						{
							current_tag = TAG_DATA;
						}
					}
				}
				break;

				case XmlPullParser.END_TAG:
				{
					current_tag = TAG_UNKNOWN;
				}
				break;

				case XmlPullParser.TEXT:
					// Only the base64 encoded data is kept
					switch (current_tag)
					{
					case TAG_DATA:
						String data = xpp.getText();
						if (data != null)
						{
							// Each data text event overwrites mData, so with several data elements
							// or split text only the last piece survives.
							mData = Base64.decodeBase64(data.getBytes());
						}
						break;
					}
					break;
				}
				eventType = xpp.next();
			}
			// True only means the document was read without an exception, even if no data element
			// appeared; on failure it stays false while mData keeps anything decoded earlier.
			ret = true;
		}
		catch (IOException ex)
		{
			if (AppConfig.DEBUG)
			{
				Log.e("PHONEBOOK", "SyncConfig", ex);
			}
		}
		catch (XmlPullParserException ex)
		{
			if (AppConfig.DEBUG)
			{
				Log.e("PHONEBOOK", "SyncConfig", ex);
			}
		}
		return ret;
	}
}
