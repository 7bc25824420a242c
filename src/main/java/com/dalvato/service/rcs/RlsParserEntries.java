/*
 * Pulls entry elements from an XML document into the TRlsEntries supplied by the caller, creating
 * one TRlsEntry per <entry> that holds its uri attribute and display-name text. The caller owns
 * the collection and reads the results from it after parse returns.
 */
package com.dalvato.service.rcs;

import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RlsParserEntries implements XcapResponse.IParseResponse {

	private static final int TAG_UNKNOWN = 0;
	private static final int TAG_ENTRY = 1;
	private static final int TAG_DISPLAY_NAME = 2;

	/**
	 * Owned by the caller; parse only appends to it and never clears it.
	 */
	private TRlsEntries mEntries;

	public RlsParserEntries(TRlsEntries a_Entries) {
		mEntries = a_Entries;
	}

	@Override
	public boolean parse(Reader a_Input) {
		int currentTag = TAG_UNKNOWN;
		TRlsEntry rlsEntry = null;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(a_Input);
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = xpp.getName();
					if (name != null && name.equalsIgnoreCase("entry")) {
						currentTag = TAG_ENTRY;
						rlsEntry = new TRlsEntry();
						for (int i = 0; i < xpp.getAttributeCount(); ++i) {
							// Only the first attribute named "uri" (case-insensitive) is used; an
							// entry without one keeps a null Uri.
							if (xpp.getAttributeName(i).equalsIgnoreCase("uri")) {
								rlsEntry.Uri = xpp.getAttributeValue(i);
								break;
							}
						}
					} else if (name != null && name.equalsIgnoreCase("display-name")) {
						currentTag = TAG_DISPLAY_NAME;
					}
					break;
				case XmlPullParser.END_TAG:
					// The entry is added at the first end tag after <entry>. In
					// <entry><display-name>x</display-name></entry>, it is added when
					// </display-name> closes, after its text has been set, and the later </entry>
					// finds nothing to add.
					if (rlsEntry != null) {
						mEntries.add(rlsEntry);
						rlsEntry = null;
					}
					currentTag = TAG_UNKNOWN;
					break;
				case XmlPullParser.TEXT:
					switch (currentTag) {
					case TAG_UNKNOWN:
					case TAG_ENTRY:
						// Nothing TODO
						break;
					case TAG_DISPLAY_NAME:
						if (rlsEntry != null) {
							rlsEntry.DisplayName = xpp.getText();
						}
						break;
					}
					break;
				}
				eventType = xpp.next();
			}

			// False on I/O or XML errors. Entries added before the error stay in mEntries.
			return true;
		} catch (IOException e) {
			if (AppConfig.DEBUG)
				Log.e("PHONEBOOK", "SyncConfig", e);
		} catch (XmlPullParserException e) {
			if (AppConfig.DEBUG)
				Log.e("PHONEBOOK", "SyncConfig", e);
		}

		return false;
	}

}
