/*
 * Turns XML responses built from fault, param, struct, member, name, string and int elements into
 * friends, statuses and plain values for the social network client. Each public getter first hands
 * the raw response to parseInput, which builds a DOM or throws ParserConfigurationException, and
 * then walks the tree by tag name. For structured replies, getDataMap flattens each struct's
 * members into a name-to-text map, and the getter picks keys from that map to build
 * SocialNetworkFriend or Status objects. Status lists are sorted oldest first with
 * COMPARATOR_MAIL_TIMESTAMP, which is the only state the parser keeps between calls.
 */
package com.dalvato.socialnetwork.client.skyrock;

import android.util.Log;

import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.Status;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SkyrockXmlParser {
	/**
	 * Prefix put on every log message; every message is logged under the fixed "PHONEBOOK" tag.
	 */
	private static final String TAG = SkyrockXmlParser.class.getSimpleName()
			+ " - ";

	/**
	 * Orders statuses by ascending date, so sorted lists run oldest first. It is an instance
	 * field, so each parser has its own comparator.
	 */
	public Comparator<Status> COMPARATOR_MAIL_TIMESTAMP = new Comparator<Status>() {

		public int compare(Status object1, Status object2) {
			return object1.date.compareTo(object2.date);
		}
	};

	/**
	 * Parses the whole response, held in memory through a StringReader, into a namespace-aware
	 * DOM. It either returns the Document or throws.
	 */
	private Document parseInput(String res) throws ParserConfigurationException {
		Document mDocument = null;
		DocumentBuilder db;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		// refuse DOCTYPE declarations where the parser supports it
		try {
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		}
		catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		// The builder is created after the feature attempt, so it picks up the DOCTYPE setting
		// whenever that setting took effect.
		db = dbf.newDocumentBuilder();

		InputSource mInputSource = new InputSource();
		mInputSource.setCharacterStream(new StringReader(res));
		try {
			// A parse failure is logged and rethrown as a ParserConfigurationException.
			mDocument = db.parse(mInputSource);

		}
		catch (Exception e) {
			// The parser's own exception is only logged here. The rethrown exception carries a
			// fixed message, and every caller wraps it again, so the original cause reaches only
			// the log.
			Log.e("PHONEBOOK", TAG
					+ "Parser error. Cannot parse the response.", e);
			e.printStackTrace();
			throw new ParserConfigurationException("Cannot parse the response.");
		}
		return mDocument;
	}

	/**
	 * get the text of an XML node
	 */
	private String getCharacterDataFromElement(Element e) {
		// Returns the first child's data only when that child is text or CDATA. An empty element,
		// or one whose first child is another element, yields the empty string. Text split across
		// several child nodes, such as text followed by a CDATA section, returns only its first
		// piece.
		String data = "";
		Node child = e.getFirstChild();

		if (child instanceof CharacterData) {
			CharacterData cd = (CharacterData) child;
			data = cd.getData();
		}
		return data;
	}

	/**
	 * Returns a one-entry map from fault code to fault text. It returns null when there is no
	 * fault element or when both values are null or blank. Example: faultCode 4 with faultString
	 * "Bad key" gives {"4"="Bad key"}, and a reply with only a string maps the null key to it.
	 */
	public Map<String, String> getExceptions(String res)
			throws ParserConfigurationException {
		String faultCode = null;
		String faultText = null;
		Map<String, String> exceptionMap = null;
		Document mDocument;

		try {
			mDocument = parseInput(res);
		}
		catch (Exception e) {
			Log.e("PHONEBOOK", TAG
					+ "Request error. Cannot get response from the site.", e);
			e.printStackTrace();
			throw new ParserConfigurationException();
		}

		// Only the first fault element in the document is read.
		NodeList faultParamList = mDocument.getElementsByTagName("fault");
		Element faultParam = (Element) faultParamList.item(0);
		if (faultParam == null) {
			return null;
		}
		NodeList faultMemberList = faultParam.getElementsByTagName("member");
		for (int i = 0; i < faultMemberList.getLength(); i++) {
			Element faultMember = (Element) faultMemberList.item(i);

			// get the fault name
			NodeList faultElementList = faultMember
					.getElementsByTagName("name");
			Element faultElement = (Element) faultElementList.item(0);
			String memberName = this.getCharacterDataFromElement(faultElement);

			// Member names are matched ignoring case, so "faultcode" also counts.
			if (memberName.equalsIgnoreCase("faultCode")) {
				// get the fault code
				NodeList faultCodeList = faultMember
						.getElementsByTagName("int");
				Element faultCodeElement = (Element) faultCodeList.item(0);
				if (faultCodeElement != null) {
					faultCode = getCharacterDataFromElement(faultCodeElement);
				}
			}
			else if (memberName.equalsIgnoreCase("faultString")) {
				// get the fault text
				NodeList faultTextList = faultMember
						.getElementsByTagName("string");
				Element faultTextElement = (Element) faultTextList.item(0);
				if (faultTextElement != null) {
					faultText = getCharacterDataFromElement(faultTextElement);
				}
			}
		}

		if (isValid(faultCode) || isValid(faultText)) {
			exceptionMap = new HashMap<String, String>();
			exceptionMap.put(faultCode, faultText);
		}

		return exceptionMap;
	}

	/**
	 * Returns the text of the first string element under the first param element. It returns null
	 * when either element is missing and "" when the string element is empty.
	 */
	public String getSessionKey(String res)
			throws ParserConfigurationException {
		Document document;

		try {
			document = parseInput(res);
		}
		catch (Exception e) {
			Log.e("PHONEBOOK", TAG
					+ "Request error. Cannot get response from the site.", e);
			e.printStackTrace();
			throw new ParserConfigurationException();
		}

		NodeList paramList = document.getElementsByTagName("param");
		Element paramElement = (Element) paramList.item(0);
		if (paramElement == null) {
			return null;
		}
		NodeList keyList = paramElement.getElementsByTagName("string");
		Element keyElement = (Element) keyList.item(0);
		if (keyElement != null) {
			return getCharacterDataFromElement(keyElement);
		}
		return null;
	}

	/**
	 * Returns the first int under the first param as a number, or -1 when there is no param or no
	 * int. Non-numeric text makes Integer.parseInt throw NumberFormatException, which is not
	 * wrapped.
	 */
	public int getSetStatusCode(String res)
			throws ParserConfigurationException {
		Document document;

		try {
			document = parseInput(res);
		}
		catch (Exception e) {
			Log.e("PHONEBOOK", TAG
					+ "Request error. Cannot get response from the site.", e);
			e.printStackTrace();
			throw new ParserConfigurationException();
		}

		NodeList paramList = document.getElementsByTagName("param");
		Element paramElement = (Element) paramList.item(0);
		if (paramElement != null) {
			NodeList keyList = paramElement.getElementsByTagName("int");
			Element keyElement = (Element) keyList.item(0);
			if (keyElement != null) {
				return Integer.parseInt(getCharacterDataFromElement(keyElement));
			}
		}
		return -1;
	}

	/**
	 * Builds a friend from userid, nickname, firstname and lastname. Each struct that has members
	 * replaces the previous result, so the last such struct in document order wins. It returns
	 * null when no struct has members, and keys missing from a struct become null fields.
	 */
	public SocialNetworkFriend getUserProfile(String res)
			throws ParserConfigurationException {
		Document mDocument;
		SocialNetworkFriend socialNetworkFriend = null;
		try {
			mDocument = parseInput(res);
		}
		catch (Exception e) {
			Log.e("PHONEBOOK", TAG
					+ "Request error. Cannot get response from the site.", e);
			e.printStackTrace();
			throw new ParserConfigurationException();
		}

		// The tag search returns every struct at any depth, nested ones included, in document
		// order.
		NodeList structList = mDocument
				.getElementsByTagName("struct");
		if (structList != null && structList.getLength() > 0) {
			for (int i = 0; i < structList.getLength(); i++) {

				final Element structValueElement = (Element) structList.item(i);
				final Map<String, String> parameters = this
						.getDataMap(structValueElement);

				if (parameters == null || parameters.isEmpty()) {
					continue;
				}

				String idValue = parameters.get("userid");
				String displayName = parameters.get("nickname");
				String firstName = parameters.get("firstname");
				String lastName = parameters.get("lastname");

				socialNetworkFriend = new SocialNetworkFriend(idValue,
						displayName, firstName, lastName, null, null, null,
						null, null, null, null, null, null, null);
			}
		}
		return socialNetworkFriend;
	}

	/**
	 * Adds one friend for each struct with a non-blank user_id, taking user_name and avatar_url.
	 * The friends go into a HashSet, so whether repeats collapse depends on SocialNetworkFriend's
	 * equals and hashCode.
	 */
	public HashSet<SocialNetworkFriend> getUserContacts(String res)
			throws ParserConfigurationException {
		Document mDocument;
		HashSet<SocialNetworkFriend> friends = new HashSet<SocialNetworkFriend>();

		try {
			mDocument = parseInput(res);
		}
		catch (Exception e) {
			Log.e("PHONEBOOK", TAG
					+ "Request error. Cannot get response from the site.", e);
			e.printStackTrace();
			throw new ParserConfigurationException();
		}

		NodeList structList = mDocument
				.getElementsByTagName("struct");
		if (structList != null && structList.getLength() > 0) {
			for (int i = 0; i < structList.getLength(); i++) {

				final Element structValueElement = (Element) structList.item(i);
				final Map<String, String> parameters = this
						.getDataMap(structValueElement);

				if (parameters == null || parameters.isEmpty()) {
					continue;
				}

				String idValue = parameters.get("user_id");
				String displayName = parameters.get("user_name");
				String photoUrl = parameters.get("avatar_url");

				if (isValid(idValue)) {
					SocialNetworkFriend socialNetworkFriend = new SocialNetworkFriend(
							idValue, displayName, null, null, photoUrl, null,
							null, null, null, null, null, null, null, null);
					friends.add(socialNetworkFriend);
				}
			}
		}
		return friends;
	}

	/**
	 * Returns the user's own statuses from structs that have a non-blank date, oldest first. The
	 * list is empty when no struct qualifies.
	 */
	public ArrayList<Status> getUserMoods(String res)
			throws ParserConfigurationException {
		Document document;
		ArrayList<Status> arrayListfeeds = new ArrayList<Status>();

		try {
			document = parseInput(res);
		}
		catch (Exception e) {
			Log.e("PHONEBOOK", TAG
					+ "Request error. Cannot get response from the site.", e);
			e.printStackTrace();
			throw new ParserConfigurationException();
		}

		NodeList structList = document
				.getElementsByTagName("struct");
		if (structList != null && structList.getLength() > 0) {
			for (int i = 0; i < structList.getLength(); i++) {

				final Element structValueElement = (Element) structList.item(i);
				final Map<String, String> parameters = this
						.getDataMap(structValueElement);

				if (parameters == null || parameters.isEmpty()) {
					continue;
				}

				String statusText = parameters.get("message");
				String statusTime = parameters.get("date");

				if (isValid(statusTime)) {
					// The date is read as seconds and scaled to milliseconds, so "1300000000"
					// becomes 1300000000000. A non-numeric value throws NumberFormatException. The
					// raw seconds string also serves as the status id, so two statuses stamped in
					// the same second share an id.
					Long statusDate = Long.parseLong(statusTime) * 1000;
					String statusId = statusTime;

					Status status = new Status(statusId, null, statusText,
							null, statusDate, 0, null);
					arrayListfeeds.add(status);
				}
			}
		}
		if (arrayListfeeds.size() > 0) {
			Collections.sort(arrayListfeeds, COMPARATOR_MAIL_TIMESTAMP);
		}
		return arrayListfeeds;
	}

	/**
	 * Keeps only statuses from structs whose user_name equals displayName ignoring case. Each kept
	 * status is tagged with friendId, and the list is returned oldest first.
	 */
	public ArrayList<Status> getFriendsMoods(String res, String friendId,
			String displayName, long sinceDate)
			throws ParserConfigurationException {
		Document document;
		ArrayList<Status> arrayListfeeds = new ArrayList<Status>();

		try {
			document = parseInput(res);
		}
		catch (Exception e) {
			Log.e("PHONEBOOK", TAG
					+ "Request error. Cannot get response from the site.", e);
			e.printStackTrace();
			throw new ParserConfigurationException();
		}

		NodeList structList = document
				.getElementsByTagName("struct");
		if (structList != null && structList.getLength() > 0) {
			for (int i = 0; i < structList.getLength(); i++) {

				final Element structValueElement = (Element) structList.item(i);
				final Map<String, String> parameters = this
						.getDataMap(structValueElement);

				if (parameters == null || parameters.isEmpty()) {
					continue;
				}

				String nickName = parameters.get("user_name");
				if (!isValid(nickName) || !nickName.equalsIgnoreCase(displayName)) {
					continue;
				}

				String statusText = parameters.get("status");
				String statusTime = parameters.get("update_date");

				if (isValid(statusTime)) {
					Long statusDate = Long.parseLong(statusTime) * 1000;
					String statusId = statusTime;
					Status status = new Status(statusId, friendId, statusText,
							null, statusDate, 0, null);
					// The comparison is strictly later, so a status stamped exactly at sinceDate
					// in milliseconds is dropped. Passing the newest date already seen therefore
					// skips that status on the next call.
					if (status.date > sinceDate){
						arrayListfeeds.add(status);
					}
				}
			}
		}
		if (arrayListfeeds.size() > 0) {
			Collections.sort(arrayListfeeds, COMPARATOR_MAIL_TIMESTAMP);
		}
		return arrayListfeeds;
	}

	/**
	 * Returns user_url from the struct whose user_id matches friendId ignoring case. If several
	 * structs match, the last one wins. The result is null when none matches or the match has no
	 * user_url.
	 */
	public String getUserProfileUrl(String res, String friendId)
			throws ParserConfigurationException {
		String profileUrl = null;
		Document document;

		try {
			document = parseInput(res);
		}
		catch (Exception e) {
			Log.e("PHONEBOOK", TAG
					+ "Request error. Cannot get response from the site.", e);
			e.printStackTrace();
			throw new ParserConfigurationException();
		}

		NodeList structList = document
				.getElementsByTagName("struct");
		if (structList != null && structList.getLength() > 0) {
			for (int i = 0; i < structList.getLength(); i++) {

				final Element structValueElement = (Element) structList.item(i);
				final Map<String, String> parameters = this
						.getDataMap(structValueElement);

				if (parameters == null || parameters.isEmpty()) {
					continue;
				}

				String idValue = parameters.get("user_id");

				if (idValue != null && idValue.equalsIgnoreCase(friendId)) {
					profileUrl = parameters.get("user_url");
				}
			}
		}
		return profileUrl;
	}

	/**
	 * Flattens the members under a struct into a name-to-value map, or returns null when the
	 * struct has no member descendants. Because the tag search looks at all descendants, an outer
	 * struct also takes in the members of any nested struct, and a later member with the same name
	 * replaces an earlier one.
	 */
	public Map<String, String> getDataMap(Element structValueElement) {
		Map<String, String> dataParams = null;

		NodeList memberList = structValueElement
				.getElementsByTagName("member");
		if (memberList == null || memberList.getLength() <= 0) {
			return dataParams;
		}

		dataParams = new HashMap<String, String>(memberList.getLength());
		for (int i = 0; i < memberList.getLength(); i++) {

			Element paramMember = (Element) memberList.item(i);

			// get the param name
			NodeList memberNameList = paramMember
					.getElementsByTagName("name");
			// The first name element found inside the member is used as the key.
			Element memberNameElement = (Element) memberNameList.item(0);
			String memberName = getCharacterDataFromElement(memberNameElement);

			// get the param value (can be string or int)
			String memberValue = null;
			NodeList memberStrinValueList = paramMember
					.getElementsByTagName("string");
			Element memberStringValueElement = (Element) memberStrinValueList
					.item(0);

			// A string value is preferred over an int, and a member with neither maps its name to
			// null.
			if (memberStringValueElement != null) {
				memberValue = getCharacterDataFromElement(memberStringValueElement);
			}
			else {
				NodeList memberIntValueList = paramMember
						.getElementsByTagName("int");
				Element memberIntValueElement = (Element) memberIntValueList
						.item(0);

				if (memberIntValueElement != null) {
					memberValue = this
							.getCharacterDataFromElement(memberIntValueElement);
				}
			}

			// Members whose names are null or blank are left out of the map.
			if (isValid(memberName)) {
				dataParams.put(memberName, memberValue);
			}
		}

		return dataParams;
	}

	/**
	 * True only for non-null text that has at least one non-whitespace character, so both "  " and
	 * "" are false.
	 */
	public boolean isValid(String s) {
		return (s != null && s.trim().length() > 0);
	}
}
