package com.dalvato.socialnetwork.client.yahoo;

import android.util.Log;

import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.Status;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM parser of the Yahoo social API answers: the user profile, contacts and connections, the
 * YQL contact guid, the updates feed, the presence status and the error description. Element
 * names are matched by local name; the tag names are those of {@link YahooClientImpl}.
 */
public class YahooXmlParser {
	private static final String TAG = YahooXmlParser.class.getSimpleName() + " - ";

	/**
	 * Tells whether a value read from an answer can be used: not null and not empty.
	 */
	public static boolean isValid(String a_Value) {
		return a_Value != null && a_Value.trim().length() > 0;
	}

	private Document parseInput(String a_Xml) throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		try {
			// Rejecting DOCTYPE stops the response from pulling in external entities.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		if (!isValid(a_Xml)) {
			return null;
		}
		try {
			InputSource source = new InputSource(new StringReader(a_Xml));
			return db.parse(source);
		} catch (Exception e) {
			// A parse failure is logged and null is returned, not thrown.
			Log.e("PHONEBOOK", TAG + "Parser error. Cannot parse the response.", e);
			return null;
		}
	}

	/** The first descendant of a_Parent with this local name, any namespace, or null. */
	private static Element first(Node a_Parent, String a_LocalName) {
		NodeList list = a_Parent instanceof Document ? ((Document) a_Parent).getElementsByTagNameNS("*", a_LocalName)
				: ((Element) a_Parent).getElementsByTagNameNS("*", a_LocalName);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	/** The text of the first descendant with this local name, or null. */
	private static String text(Node a_Parent, String a_LocalName) {
		Element e = first(a_Parent, a_LocalName);
		return e == null ? null : e.getTextContent().trim();
	}

	private static Integer toInteger(String a_Value) {
		try {
			return isValid(a_Value) ? Integer.valueOf(a_Value.trim()) : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * The text of the first element of this local name in this namespace, or null.
	 */
	public String getElementByTagNameNS(String a_Xml, String a_LocalName, String a_NsUri)
			throws ParserConfigurationException {
		Document doc = parseInput(a_Xml);
		if (doc == null) {
			return null;
		}
		NodeList list = doc.getElementsByTagNameNS(a_NsUri, a_LocalName);
		return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
	}

	/**
	 * The value of an attribute of the first element with this local name, or null.
	 */
	public String getValueOfAttributeByTagNameNS(String a_Xml, String a_Tag, String a_Attribute)
			throws ParserConfigurationException {
		Document doc = parseInput(a_Xml);
		Element e = doc == null ? null : first(doc, a_Tag);
		return e == null || !e.hasAttribute(a_Attribute) ? null : e.getAttribute(a_Attribute);
	}

	/**
	 * Same as {@link #getValueOfAttributeByTagNameNS(String, String, String)}, for the updates total.
	 */
	public String getUpdateCount(String a_Xml, String a_Tag, String a_Attribute) throws ParserConfigurationException {
		return getValueOfAttributeByTagNameNS(a_Xml, a_Tag, a_Attribute);
	}

	/**
	 * The user of a profile answer: guid, nickname, names, image, profile URL and birth date.
	 */
	public SocialNetworkFriend getUserProfile(String a_Xml) throws ParserConfigurationException {
		Document doc = parseInput(a_Xml);
		Element profile = doc == null ? null : first(doc, "profile");
		if (profile == null || !isValid(text(profile, YahooClientImpl.tagId))) {
			return null;
		}
		Integer day = null;
		Integer month = null;
		Element birthdate = first(profile, YahooClientImpl.profilebirthDate);
		if (birthdate != null) {
			day = toInteger(text(birthdate, YahooClientImpl.tagbirthDay));
			month = toInteger(text(birthdate, YahooClientImpl.tagbirthMonth));
		}
		String nickname = text(profile, YahooClientImpl.tagDisplayName);
		String given = text(profile, YahooClientImpl.tagFirstName);
		String family = text(profile, YahooClientImpl.tagLastName);
		return new SocialNetworkFriend(text(profile, YahooClientImpl.tagId), displayName(nickname, given, family), given,
				family, text(profile, YahooClientImpl.tagPictureUrl), null,
				toInteger(text(profile, YahooClientImpl.profilebirthYear)), month, day,
				text(profile, YahooClientImpl.tagPublicProfileUrl), null, null, null, null);
	}

	private static String displayName(String a_Nickname, String a_Given, String a_Family) {
		if (isValid(a_Given) || isValid(a_Family)) {
			return ((isValid(a_Given) ? a_Given : "") + " " + (isValid(a_Family) ? a_Family : "")).trim();
		}
		return a_Nickname;
	}

	/**
	 * The connection at a_Index of a connections answer, as a map contact id to guid (empty when
	 * it is not a connection or lacks either value).
	 */
	public Map<String, String> getConnections(String a_Xml, int a_Index) throws ParserConfigurationException {
		Map<String, String> map = new HashMap<String, String>();
		Document doc = parseInput(a_Xml);
		NodeList list = doc == null ? null : doc.getElementsByTagNameNS("*", YahooClientImpl.tagConnection);
		if (list == null || a_Index >= list.getLength()) {
			return map;
		}
		Element connection = (Element) list.item(a_Index);
		String contactId = text(connection, "contactId");
		String guid = text(connection, YahooClientImpl.tagId);
		if (isValid(contactId) && isValid(guid) && !"false".equals(text(connection, YahooClientImpl.isConnected))) {
			map.put(contactId, guid);
		}
		return map;
	}

	/**
	 * The contact at a_Index of a contacts answer. Its id is the contact id; its fields give the
	 * names, nickname, image, profile URL and birthday. The guid of a connected contact
	 * (from a_Guids) goes to extra1.
	 */
	public SocialNetworkFriend getFriends(String a_Xml, int a_Index, Map<String, String> a_Guids)
			throws ParserConfigurationException {
		Document doc = parseInput(a_Xml);
		NodeList list = doc == null ? null : doc.getElementsByTagNameNS("*", YahooClientImpl.tagPerson);
		if (list == null || a_Index >= list.getLength()) {
			return null;
		}
		Element contact = (Element) list.item(a_Index);
		String id = text(contact, YahooClientImpl.tagBuddyId);
		if (!isValid(id)) {
			return null;
		}
		String given = null;
		String family = null;
		String nickname = null;
		String imageUrl = null;
		String profileUrl = null;
		Integer year = null;
		Integer month = null;
		Integer day = null;
		NodeList fields = contact.getElementsByTagNameNS("*", YahooClientImpl.fields);
		for (int i = 0; i < fields.getLength(); i++) {
			Element field = (Element) fields.item(i);
			String type = text(field, YahooClientImpl.type);
			Element value = first(field, YahooClientImpl.value);
			if (type == null || value == null) {
				continue;
			}
			if ("name".equals(type)) {
				given = text(value, YahooClientImpl.tagFirstName);
				family = text(value, YahooClientImpl.tagLastName);
			} else if (YahooClientImpl.tagDisplayName.equals(type)) {
				nickname = value.getTextContent().trim();
			} else if ("image".equals(type)) {
				imageUrl = value.getTextContent().trim();
			} else if ("link".equals(type)) {
				profileUrl = value.getTextContent().trim();
			} else if ("birthday".equals(type)) {
				year = toInteger(text(value, YahooClientImpl.tagbirthYear));
				month = toInteger(text(value, YahooClientImpl.tagbirthMonth));
				day = toInteger(text(value, YahooClientImpl.tagbirthDay));
			}
		}
		String guid = a_Guids == null ? null : a_Guids.get(id);
		return new SocialNetworkFriend(id, displayName(nickname, given, family), given, family, imageUrl, null, year,
				month, day, profileUrl, guid, null, null, null);
	}

	/**
	 * The guid of the contact of a YQL social.contacts answer (its profile_guid, else its guid
	 * field), or null.
	 */
	public String getGUID(String a_Xml) throws ParserConfigurationException {
		Document doc = parseInput(a_Xml);
		if (doc == null) {
			return null;
		}
		String guid = text(doc, YahooClientImpl.tagProfileGUID);
		if (isValid(guid)) {
			return guid;
		}
		NodeList fields = doc.getElementsByTagNameNS("*", YahooClientImpl.fields);
		for (int i = 0; i < fields.getLength(); i++) {
			Element field = (Element) fields.item(i);
			if (YahooClientImpl.tagId.equals(text(field, YahooClientImpl.type))) {
				return text(field, YahooClientImpl.value);
			}
		}
		return null;
	}

	/**
	 * The update at a_Index of an updates answer: id suid, friend the profile guid, text the
	 * short form (else the one-word form), date lastUpdatedTime (seconds) in milliseconds.
	 */
	public Status getUpdates(String a_Xml, int a_Index) throws ParserConfigurationException {
		Document doc = parseInput(a_Xml);
		NodeList list = doc == null ? null : doc.getElementsByTagNameNS("*", YahooClientImpl.tagUpdate);
		if (list == null || a_Index >= list.getLength()) {
			return null;
		}
		Element update = (Element) list.item(a_Index);
		String text = text(update, YahooClientImpl.tagUpdateText);
		if (!isValid(text)) {
			text = text(update, YahooClientImpl.tagUpdateType);
		}
		String time = text(update, YahooClientImpl.tagUpdateDate);
		long date;
		try {
			date = Long.parseLong(time) * 1000L;
		} catch (Exception e) {
			return null;
		}
		return new Status(text(update, YahooClientImpl.tagUpdateId), text(update, YahooClientImpl.tagProfileGUID), text,
				null, date, 0, null);
	}

	/**
	 * The status posted on the presence of a_Uid: its text and start time (seconds; now when
	 * absent). The start time in milliseconds is its id.
	 */
	public Status getSetStatus(String a_Xml, String a_Uid) {
		String text = null;
		long date = System.currentTimeMillis();
		try {
			Document doc = parseInput(a_Xml);
			if (doc != null) {
				text = text(doc, YahooClientImpl.tagStatus);
				String start = text(doc, YahooClientImpl.tagStatusDate);
				if (isValid(start)) {
					date = Long.parseLong(start) * 1000L;
				}
			}
		} catch (Exception e) {
			Log.e("PHONEBOOK", TAG + "Parser error. Cannot read the posted status.", e);
		}
		return new Status(String.valueOf(date), a_Uid, text, null, date, 0, null);
	}
}
