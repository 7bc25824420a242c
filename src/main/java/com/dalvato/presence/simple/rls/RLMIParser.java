/*
 * Turns resource-list (RLMI) XML and PIDF presence XML into RLMIDocument and PidfDocument objects
 * by walking the events of a pull parser held in a field. parseRlmi and parsePidf each build a
 * fresh namespace-aware parser over the given reader, then loop until the closing list or presence
 * tag. The nested readers for resource, tuple and person take the parser sitting on their start
 * tag and consume events through their own end tag, so the calling loop resumes after that
 * element. Tuple and person parsing track which container is open with boolean flags, and both
 * PIDF levels end by calling validate on what they built.
 */
package com.dalvato.presence.simple.rls;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.PresenceUtils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.ArrayList;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RLMIParser {

	/**
	 * Sample list of four resources used by main: two carry an active instance, one has only a
	 * name, and one has two names in different languages.
	 */
	public static final String SAMPLE_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<list xmlns=\"urn:ietf:params:xml:ns:rlmi\""
			+ "      uri=\"sip:adam-friends@pres.vancouver.example.com\""
			+ "      version=\"1\" fullState=\"true\">"
			+ "  <name xml:lang=\"en\">Buddy List at COM</name>"
			+ "  <resource uri=\"sip:bob@vancouver.example.com\">"
			+ "    <name>Bob Smith</name>"
			+ "    <instance id=\"juwigmtboe\" state=\"active\""
			+ "              cid=\"bUZBsM@pres.vancouver.example.com\"/>"
			+ "  </resource>"
			+ "  <resource uri=\"sip:dave@vancouver.example.com\">"
			+ "    <name>Dave Jones</name>"
			+ "    <instance id=\"hqzsuxtfyq\" state=\"active\""
			+ "              cid=\"ZvSvkz@pres.vancouver.example.com\"/>"
			+ "  </resource>"
			+ "  <resource uri=\"sip:ed@dallas.example.net\">"
			+ "    <name>Ed at NET</name>"
			+ "  </resource>"
			+ "  <resource uri=\"sip:adam-friends@stockholm.example.org\">"
			+ "    <name xml:lang=\"en\">My Friends at ORG</name>"
			+ "    <name xml:lang=\"de\">Meine Freunde an ORG</name>"
			+ "  </resource>" + " </list>";

	/**
	 * Every parse method reads this field, and each parseRlmi or parsePidf call replaces it, so
	 * one instance can run only one parse at a time.
	 */
	private XmlPullParser parser;

	void parseMultipartRelated() {

	}

	/**
	 * Namespace processing is turned on so getName gives local names without prefixes, which is
	 * why the parse methods compare against bare names such as "basic". A failure here is printed
	 * and logged, not rethrown.
	 */
	private void resetParser(Reader reader) {
		try {
			parser = new MXParser();
			parser
					.setFeature(
							"http://xmlpull.org/v1/doc/features.html#process-namespaces",
							true);
			parser.setInput(reader);
		}
		catch (XmlPullParserException xppe) {
			xppe.printStackTrace();
			AbstractIMPManager.logd("RLMIParser", "Cannot initialize xmlpull parser  ", xppe);
		}

	}

	/**
	 * RLMI parsing method
	 */
	public RLMIDocument parseRlmi(Reader reader) throws XmlPullParserException,
			IOException {

		// Must come before processRlmiDocument, which reads the parser field rather than the
		// reader.
		resetParser(reader);

		return processRlmiDocument();
	}

	public IPidfDocument parsePidf(Reader reader)
			throws XmlPullParserException, IOException, ParseException,
			RLMIParserException {

		resetParser(reader);

		return parsePidfPresence(parser);
	}

	/**
	 * Parse the RLMI
	 */
	public RLMIDocument processRlmiDocument() throws XmlPullParserException,
			IOException {

		// Reads from the current parser position until the list end tag. Attributes of list fill
		// uri, version and fullState, each resource is handed to parseResource, and any name
		// reached at this level sets rlmiDoc.name, with the last one winning.
		RLMIDocument rlmiDoc = new RLMIDocument();

		boolean done = false;
		while (!done) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();
				if (elementName.equals("list")) {
					rlmiDoc.uri = parser.getAttributeValue("", "uri");
					rlmiDoc.version = parser.getAttributeValue("", "version");
					// parseBoolean yields false for a missing attribute or for any value other
					// than "true" ignoring case.
					rlmiDoc.fullState = Boolean.parseBoolean(parser
							.getAttributeValue("", "fullState"));

				}
				else if (elementName.equals("resource")) {
					// parseResource consumes through the resource end tag, so names inside a
					// resource never reach the name branch below.
					rlmiDoc.resources.add(parseResource(parser));

				}
				else if (elementName.equals("name")) {
					rlmiDoc.name = parser.nextText();
				}

			}
			else if (eventType == XmlPullParser.END_TAG) {

				// End tags of name elements never arrive here because nextText already consumed
				// them.
				if (parser.getName().equals("list")) {
					done = true;
				}

			}

		}

		return rlmiDoc;

	}

	public RLMIResource parseResource(XmlPullParser parser)
			throws XmlPullParserException, IOException {

		RLMIResource resource = new RLMIResource();

		// Read before advancing, which requires the parser to sit on the resource start tag.
		resource.uri = parser.getAttributeValue("", "uri");

		boolean done = false;
		while (!done) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();
				parser.getNamespace();

				if (elementName != null && elementName.equals("name")) {
					// Repeated names overwrite each other: the sample's fourth resource ends up
					// with its German name.
					resource.name = parser.nextText();
				}
				else if (elementName != null && elementName.equals("instance")) {

					// Any of the four instance attributes that is absent comes back null.
					resource.instanceId = parser.getAttributeValue("", "id");
					resource.instanceState = parser
							.getAttributeValue("", "state");
					resource.instanceCid = parser.getAttributeValue("", "cid");

					resource.instanceReason = parser.getAttributeValue("",
							"reason");

				}

			}
			else if (eventType == XmlPullParser.END_TAG) {

				// The END_TAG reported for an empty instance element falls through here without
				// effect.
				if (parser.getName().equals("resource")) {
					done = true;
				}

			}

		}

		return resource;
	}

	public IPidfDocument parsePidfPresence(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException,
			RLMIParserException {
		// Loops from the current position until the presence end tag, adding each tuple and person
		// through their own parsers.
		PidfDocument pidf = new PidfDocument();

		boolean done = false;
		while (!done) {
			int eventType = parser.next();
			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();
				parser.getNamespace();
				if ("presence".equals(elementName)) {
					pidf.presenceEntity = parser.getAttributeValue("", "entity");
				}
				else if ("tuple".equals(elementName)) {
					pidf.addTuple(parsePidfTuple(parser));
				}
				else if ("person".equals(elementName)) {
					pidf.addPerson(parsePidfPerson(parser));
				}
			}
			else if (eventType == XmlPullParser.END_TAG) {
				if (parser.getName().equals("presence")) {
					done = true;
				}
			}
		}
		// validate runs only after the whole presence element has been read, on the assembled
		// document.
		pidf.validate();
		return pidf;
	}

	public IPidfTupleInfo parsePidfTuple(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException,
			RLMIParserException {
		PidfTupleInfo tuple = new PidfTupleInfo();

		// Taken from the tuple start tag before the loop moves the parser on.
		tuple.id = parser.getAttributeValue("", "id");

		boolean done = false;

		// Each flag is set by its container's start tag and cleared by its end tag, so a "basic"
		// reads as status or willingness, and a "version" or "service-id" counts only inside
		// service-description.
		boolean inStatus = false;
		boolean inServiceDescription = false;
		boolean inWillingness = false;
		boolean inRelationship = false;
		boolean inServcaps = false;

		while (!done) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();
				String elementNamespace = parser.getNamespace();

				if ("status".equals(elementName)) {
					inStatus = true;

				}
				else if ("timestamp".equals(elementName)) {
					// The UTC text is passed to PresenceUtils.utcToMillis and its millisecond
					// result is stored.
					String dateUtc = parser.nextText();
					tuple.timestamp = PresenceUtils.utcToMillis(dateUtc);
				}
				else if ("service-description".equals(elementName)) {
					inServiceDescription = true;
				}
				else if ("contact".equals(elementName)) {
					tuple.contact = parser.nextText();
				}
				else if ("note".equals(elementName)) {
					tuple.note = parser.nextText();
				}
				else if (inRelationship) {
					// Tested before the willingness and relationship branches, so inside
					// relationship each nested element not caught above overwrites relationship
					// with its own name: a family child yields relationship "family".
					tuple.relationship = elementName;
				}
				else if ("willingness".equals(elementName)) {
					inWillingness = true;
				}
				else if ("relationship".equals(elementName)) {
					inRelationship = true;
				}
				else if ("basic".equals(elementName) && inWillingness) {
					tuple.willingness = parser.nextText();
				}
				else if ("service-id".equals(elementName)
						&& inServiceDescription) {
					tuple.serviceId = parser.nextText();
				}
				else if ("deviceID".equals(elementName)) {
					tuple.deviceID = parser.nextText();
				}
				else if ("version".equals(elementName) && inServiceDescription) {
					tuple.serviceVersion = parser.nextText();
				}
				else if ("servcaps".equals(elementName)) {
					// Branches above this one, and the status basic test below, still apply inside
					// servcaps; for example, a note there still sets tuple.note.
					inServcaps = true;
					// Elements inside servcaps are not stored as extensions
					AbstractIMPManager.logd("RLMIParser", "Servcaps tuple information is ignored in pidf document.");
				}
				else if ("basic".equals(elementName) && inStatus) {
					tuple.status = parser.nextText();
				}
				else if (!inServcaps && elementName != null) {
					// Catch-all: any other element is stored under its local name with its
					// namespace URI and text. nextText throws XmlPullParserException if such an
					// element has child elements.
					tuple.addExtension(elementName, new String[] {
							elementNamespace, parser.nextText() });
				}

			}
			else if (eventType == XmlPullParser.END_TAG) {

				// Leaf elements read with nextText never produce an END_TAG here; only containers,
				// empty elements and the tuple itself do.
				if (parser.getName().equals("tuple")) {
					done = true;
				}
				else if (parser.getName().equals("status")) {
					inStatus = false;
				}
				else if (parser.getName().equals("service-description")) {
					inServiceDescription = false;
				}
				else if (parser.getName().equals("willingness")) {
					inWillingness = false;
				}
				else if (parser.getName().equals("relationship")) {
					inRelationship = false;
				}
				else if (parser.getName().equals("servcaps")) {
					inServcaps = false;
				}
			}

		}

		tuple.validate();
		return tuple;
	}

	public IPidfPersonInfo parsePidfPerson(XmlPullParser parser)
			throws XmlPullParserException, IOException, ParseException,
			RLMIParserException {
		PidfPersonInfo person = new PidfPersonInfo();

		// A nested id element later replaces this with that element's own id attribute, or with
		// null if it has none.
		person.id = parser.getAttributeValue("", "id");

		boolean done = false;

		// The flags work as in parsePidfTuple, but here each child of an open container goes into
		// a map keyed by local name, with null for an empty element and its text otherwise.
		boolean inActivities = false;
		boolean inMood = false;
		boolean inPlaceIs = false;
		boolean inVideo = false;
		boolean inAudio = false;
		boolean inText = false;
		boolean inPlaceType = false;
		boolean inPrivacy = false;
		boolean inSphere = false;
		boolean inOverridingWillingness = false;

		// Notes from anywhere inside person gather here and are copied to person.note as an array
		// at the person end tag; with no notes it becomes an empty array.
		ArrayList<String> notes = new ArrayList<String>(2);

		while (!done) {
			int eventType = parser.next();

			if (eventType == XmlPullParser.START_TAG) {
				String elementName = parser.getName();
				parser.getNamespace();

				// Branch order matters: the leaf tests near the top (note, timestamp, homepage and
				// others) win even inside an open container, so a note within activities still
				// lands in notes.
				if ("overriding-willingness".equals(elementName)) {
					inOverridingWillingness = true;
					person.overridingWillingnessUntil = parser
							.getAttributeValue(
									"urn:oma:xml:pde:pidf:ext",
									"until");
				}
				else if ("basic".equals(elementName) &&
						inOverridingWillingness) {
					person.overridingWillingness = parser.nextText();
				}
				else if ("status-icon".equals(elementName)) {
					// The etag attribute is matched by local name in any namespace, then the
					// element text becomes the icon value.
					person.statusIconEtag = findAttribute(parser, "etag");
					person.statusIcon = parser.nextText();
					AbstractIMPManager.logd("RLMIParser", "Icon etag:" + person.statusIconEtag
							+ "+ url:" + person.statusIcon);
				}
				else if ("id".equals(elementName)) {
					person.id = parser.getAttributeValue("", "id");
				}
				else if ("homepage".equals(elementName)) {
					person.homepage = parser.nextText();
				}
				else if ("note".equals(elementName)) {
					notes.add(parser.nextText());
				}
				else if ("timestamp".equals(elementName)) {
					person.timestamp = parser.nextText();
				}
				else if (inActivities) {
					if (parser.isEmptyElementTag()) {
						person.activities.put(elementName, null);
					}
					else {
						person.activities.put(elementName, parser.nextText());
					}
				}
				else if ("activities".equals(elementName)) {
					inActivities = true;
					parser.getAttributeValue("", "from");
					parser.getAttributeValue("", "to");
				}
				else if ("class".equals(elementName)) {
					person.classOfPerson = parser.nextText();
				}
				else if (inMood) {
					if (parser.isEmptyElementTag()) {
						person.mood.put(elementName, null);
					}
					else {
						person.mood.put(elementName, parser.nextText());
					}
				}
				else if ("mood".equals(elementName)) {
					inMood = true;
					parser.getAttributeValue("", "from");
					parser.getAttributeValue("", "to");
				}
				else if (inPlaceIs && "video".equals(elementName)) {
					inVideo = true;
				}
				else if (inPlaceIs && "audio".equals(elementName)) {
					inAudio = true;
				}
				else if (inPlaceIs && "text".equals(elementName)) {
					inText = true;
				}
				else if (inPlaceIs && !(inVideo || inAudio || inText)) {
					if (parser.isEmptyElementTag()) {
						person.placeIs.put(elementName, null);
					}
					else {
						person.placeIs.put(elementName, parser.nextText());
					}
				}
				else if (inVideo) {
					// Children of a sub-section are keyed with its name as prefix, so noisy under
					// audio is stored as "audio.noisy".
					if (parser.isEmptyElementTag()) {
						person.placeIs.put("video." + elementName, null);
					}
					else {
						person.placeIs.put("video." + elementName, parser
								.nextText());
					}
				}
				else if (inAudio) {
					if (parser.isEmptyElementTag()) {
						person.placeIs.put("audio." + elementName, null);
					}
					else {
						person.placeIs.put("audio." + elementName, parser
								.nextText());
					}
				}
				else if (inText) {
					if (parser.isEmptyElementTag()) {
						person.placeIs.put("text." + elementName, null);
					}
					else {
						person.placeIs.put("text." + elementName, parser
								.nextText());
					}
				}
				else if ("place-is".equals(elementName)) {
					inPlaceIs = true;
					parser.getAttributeValue("", "from");
					parser.getAttributeValue("", "to");
				}
				else if (inPlaceType) {
					if (parser.isEmptyElementTag()) {
						person.inPlaceType.put(elementName, null);
					}
					else {
						person.inPlaceType.put(elementName, parser.nextText());
					}
				}
				else if ("place-type".equals(elementName)) {
					inPlaceType = true;
					parser.getAttributeValue("", "from");
					parser.getAttributeValue("", "to");
				}
				else if ("privacy".equals(elementName)) {
					inPrivacy = true;
					parser.getAttributeValue("", "from");
					parser.getAttributeValue("", "to");
				}
				else if (inPrivacy) {
					if (parser.isEmptyElementTag()) {
						person.privacy.put(elementName, null);
					}
					else {
						person.privacy.put(elementName, parser.nextText());
					}
				}
				else if (inSphere) {
					if (parser.isEmptyElementTag()) {
						person.sphere.put(elementName, null);
					}
					else {
						person.sphere.put(elementName, parser.nextText());
					}
				}
				else if ("sphere".equals(elementName)) {
					inSphere = true;
					parser.getAttributeValue("", "from");
					parser.getAttributeValue("", "to");
				}
				else if ("time-offset".equals(elementName)) {
					person.timeOffset = parser.nextText();
				}
				else if ("user-input".equals(elementName)) {
					person.userInput = parser.nextText();
				}
				else if ("".equals(elementName)) {

				}
			}
			else if (eventType == XmlPullParser.END_TAG) {
				String elementName = parser.getName();

				if (parser.getName().equals("person")) {
					person.note = new String[notes.size()];
					notes.toArray(person.note);

					done = true;
				}
				else if ("activities".equals(elementName)) {
					inActivities = false;
				}
				else if ("mood".equals(elementName)) {
					inMood = false;
				}
				else if ("place-is".equals(elementName)) {
					inPlaceIs = false;
				}
				else if (inPlaceIs && "video".equals(elementName)) {
					inVideo = false;
				}
				else if (inPlaceIs && "text".equals(elementName)) {
					inText = false;
				}
				else if (inPlaceIs && "audio".equals(elementName)) {
					inAudio = false;
				}
				else if ("place-type".equals(elementName)) {
					inPlaceType = false;
				}
				else if ("privacy".equals(elementName)) {
					inPrivacy = false;
				}
				else if ("sphere".equals(elementName)) {
					inSphere = false;
				}
				else if ("overriding-willingness".equals(elementName)) {
					inOverridingWillingness = false;
				}

			}

		}

		person.validate();
		return person;
	}

	/**
	 * Scans attributes in order and returns the value of the first whose local name equals
	 * attName, or null when none does; each name examined is logged.
	 */
	private String findAttribute(XmlPullParser parser, String attName) {
		String val = null;
		AbstractIMPManager.logd("RLMIParser", "PArsing:  " + parser.getName() + "att count"
				+ parser.getAttributeCount());
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			AbstractIMPManager.logd("RLMIParser", "Attribut:  " + parser.getAttributeName(i));
			if (parser.getAttributeName(i).equals(attName)) {
				val = parser.getAttributeValue(i);
				AbstractIMPManager.logd("RLMIParser", "Val:  " + val);
				break;
			}
		}
		return val;
	}

	/**
	 * Runs parseRlmi on SAMPLE_XML and prints the resulting document.
	 */
	public static void main(String[] args) throws XmlPullParserException,
			IOException {

		RLMIParser parser = new RLMIParser();

		System.out.println("Parsing simple sample XML");
		RLMIDocument doc = parser.parseRlmi(new StringReader(SAMPLE_XML));
		System.out.println(doc);

		new RLSNotifyParser();

	}
}
