/*
 * Parses an XML resource-lists document with a pull parser and keeps only lists named "rcs",
 * "rcs_blockedcontacts" or "rcs_revokedcontacts", case-insensitively. Each recognized <list>
 * starts a TListEntry whose Id comes from getListId. Each <entry> gives a TRlsEntry that holds its
 * uri attribute and display-name text, and it is added to the current list when </entry> closes.
 * When </list> closes, the list is stored in resourceLists at the slot given by
 * TListEntry.getListPos. Entries of lists with other names are dropped.
 */
package com.dalvato.service.rcs;

import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.IOException;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * ResourceListsParser parse the ressource-lists xcap response. This is the FriendLists, the BlockedContacts and the
 * RevokedContacts
 * 
 */
public class ResourceListsParser implements XcapResponse.IParseResponse {
	/**
	 * Tracks which element the next text event belongs to. Only TAG_DISPLAY_NAME consumes text.
	 */
	private static final int TAG_UNKNOWN = 0;
	private static final int TAG_LIST = 1;
	private static final int TAG_ENTRY = 2;
	private static final int TAG_DISPLAY_NAME = 3;

	/**
	 * Holds three slots, one per recognized list; a slot stays null if its list is absent. parse
	 * never clears the slots, so a reused parser keeps earlier lists until they are replaced.
	 */
	private TListEntry[] resourceLists = new TListEntry[3];
	private static String LIST_RCS = "rcs";
	private static String LIST_BLOCKED = "rcs_blockedcontacts";
	private static String LIST_REVOKED = "rcs_revokedcontacts";

	/**
	 * Maps names case-insensitively: "rcs" to 1, "rcs_blockedcontacts" to 2, "rcs_revokedcontacts"
	 * to 3, and any other name to 0.
	 */
	private long getListId(String a_ListName) {
		if (a_ListName.equalsIgnoreCase(LIST_RCS)) {
			return 1L;
		} else if (a_ListName.equalsIgnoreCase(LIST_BLOCKED)) {
			return 2L;
		} else if (a_ListName.equalsIgnoreCase(LIST_REVOKED)) {
			return 3L;
		}
		return 0L;
	}

	/**
	 * getResourceLists return resourceLists.
	 * 
	 * @return Tlist Entries resourceLists
	 */
	public TListEntry[] getResourceLists() {
		return resourceLists;
	}

	@Override
	public boolean parse(Reader a_Input) {
		int currentTag = TAG_UNKNOWN;
		TRlsEntry rlsEntry = null;
		String listName = null;
		TListEntry listEntry = null;

		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();

			xpp.setInput(a_Input);
			int eventType = xpp.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					String name = xpp.getName();
					if (name != null) {
						if (name.equalsIgnoreCase("list")) {
							currentTag = TAG_LIST;
							// Reset here so that a list without a name attribute is not classified
							// by the previous list's name.
							listName = null;

							for (int i = 0; i < xpp.getAttributeCount(); ++i) {
								String paramName = xpp.getAttributeName(i);
								if (paramName.equalsIgnoreCase("name")) {
									listName = xpp.getAttributeValue(i);
									break;
								}
							}

							// For other names no TListEntry is created, so listEntry stays null
							// and the entries of that list are not added anywhere.
							if (listName != null && (listName.equalsIgnoreCase(LIST_RCS) || listName.equalsIgnoreCase(LIST_BLOCKED) || listName.equalsIgnoreCase(LIST_REVOKED))) {
								listEntry = new TListEntry();
								listEntry.Id = getListId(listName);
								listEntry.Entries = new TRlsEntries();
							}
						} else if (name.equalsIgnoreCase("entry")) {
							currentTag = TAG_ENTRY;
							rlsEntry = new TRlsEntry();

							for (int i = 0; i < xpp.getAttributeCount(); ++i) {
								String paramName = xpp.getAttributeName(i);
								if (paramName.equalsIgnoreCase("uri")) {
									rlsEntry.Uri = xpp.getAttributeValue(i);
									break;
								}
							}
						} else if (name.equalsIgnoreCase("display-name")) {
							currentTag = TAG_DISPLAY_NAME;
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = xpp.getName();

					if (name != null) {
						if (name.equalsIgnoreCase("list") && listEntry != null) {
							// A second list with the same name lands in the same slot and replaces
							// the first.
							resourceLists[TListEntry.getListPos(listEntry.Id)] = listEntry;
							listEntry = null;
						} else if (name.equalsIgnoreCase("entry") && rlsEntry != null && listEntry != null) {
							listEntry.Entries.add(rlsEntry);
							rlsEntry = null;
						}
					}
					// Any end tag resets the state, so text after </display-name> is not taken as
					// a display name.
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

			// True only when the document end is reached. I/O and XML errors return false and are
			// logged only in debug builds; lists completed before the error remain in
			// resourceLists.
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
