/*
 * Holds the tuples, persons and entity of one presence document and turns them into PIDF XML.
 * Callers fill it through setPresenceEntity, setPersons, addTuple and addPerson, in any order, and
 * then call toXML. toXML writes the tuples first and then the persons, passing every text value
 * and attribute through escapeXml. The lists stay null until the first add or set, and toXML and
 * toString treat null the same as empty. The getters return the stored lists themselves, so
 * changes made through them show up in later output.
 */
package com.dalvato.presence.simple.rls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PidfDocument implements IPidfDocument {

	/**
	 * containts elements <status>, <service-description>, <contact>
	 */
	protected List<IPidfTupleInfo> tuples;

	/** containts elements: dm:person -> <overriding-willingness> */
	protected List<IPidfPersonInfo> persons;

	/** presentity */
	protected String presenceEntity;

	@Override
	public List<IPidfTupleInfo> getTuples() {
		return tuples;
	}

	@Override
	public List<IPidfPersonInfo> getPersons() {
		return persons;
	}
	
	/**
	 * Replaces the person list outright, and later addPerson calls append to the list given here;
	 * null sends the document back to creating its list on the next add.
	 */
	public void setPersons(List<IPidfPersonInfo> pers) {
		this.persons=pers;
	}

	public void validate() throws RLMIParserException {
	}

	@Override
	public String getEntity() {
		return presenceEntity;
	}

	public void setPresenceEntity(String entity) {
		this.presenceEntity = entity;
	}

	/**
	 * The list is created on first use, so a document with no tuples keeps tuples null. Duplicates
	 * are kept, and each added tuple becomes its own tuple element.
	 */
	public void addTuple(IPidfTupleInfo t) {
		if (tuples == null) {
			tuples = new ArrayList<IPidfTupleInfo>();
		}
		tuples.add(t);

	}

	public void addPerson(IPidfPersonInfo p) {
		if (persons == null) {
			persons = new ArrayList<IPidfPersonInfo>();
		}
		persons.add(p);
	}

	private String getEightLength(int hash) {
		StringBuffer buffer = new StringBuffer(Integer.toHexString(hash));
		while (buffer.length() < 8) {
			buffer.insert(0, "0");
		}
		return new String(buffer);
	}

	/**
	 * Replaces the five XML special characters with entities, so a<b & 'c' becomes a&lt;b &amp;
	 * &apos;c&apos;. Escaping the apostrophe matters because toXML quotes every attribute with
	 * single quotes. Null input gives null, which StringBuilder.append writes as the text null.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&apos;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Writes one element per activity under the given prefix, in the map's iteration order. With
	 * prefix rpid, an ordered map {away=null, meeting=x} gives
	 * <rpid:away/><rpid:meeting>x</rpid:meeting>. Keys are used unescaped as element names, so
	 * they must already be valid XML names; only values are escaped.
	 */
	private String buildActivitiesBuf(IPidfPersonInfo person, String prefix) {
		StringBuilder activitiesBuf = new StringBuilder();
		Iterator<String> is = person.getActivities().keySet().iterator();
		while (is.hasNext()) {
			String elem = is.next();

			String val = person.getActivities().get(elem);
			if (val == null) {
				activitiesBuf.append("<").append(prefix).append(":")
						.append(elem).append("/>");
			} else {
				activitiesBuf.append("<").append(prefix).append(":")
						.append(elem).append(">");
				activitiesBuf.append(escapeXml(val));
				activitiesBuf.append("</").append(prefix).append(":")
						.append(elem).append(">");
			}
		}
		return activitiesBuf.toString();
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		// The root declares every prefix used below (dm, op, opd, rpid, c), so an element with a
		// new prefix also needs its declaration here.
		buf.append("<?xml version='1.0' encoding='UTF-8'?>");
		buf.append("<presence xmlns='urn:ietf:params:xml:ns:pidf'");
		buf.append(" xmlns:dm='urn:ietf:params:xml:ns:pidf:data-model'");
		buf.append(" xmlns:op='urn:oma:xml:prs:pidf:oma-pres'");
		buf.append(" xmlns:opd='urn:oma:xml:pde:pidf:ext'");
		buf.append(" xmlns:rpid='urn:ietf:params:xml:ns:pidf:rpid'");
		buf.append(" xmlns:c='urn:ietf:params:xml:ns:pidf:cipid'");
		buf.append("   entity='").append(escapeXml(getEntity())).append("'>");

		// tuples
		if (tuples != null && tuples.size() != 0) {
			System.currentTimeMillis();
			for (IPidfTupleInfo tuple : tuples) {
				// A tuple without an id gets a fixed literal id instead of being skipped.
				buf
						.append("<tuple id='")
						.append(tuple.getId() == null ? "tea1c9r5"
								: escapeXml(tuple.getId())).append("'>");

				// status + basic
				buf.append("<status><basic>");
				buf.append(escapeXml(tuple.getStatus())).append("</basic></status>");

				// service description
				if (tuple.getServiceId() != null) {
					buf.append("<op:service-description>");
					buf.append("<op:service-id>").append(escapeXml(tuple.getServiceId()))
							.append("</op:service-id>");
					if (tuple.getServiceVersion() != null) {
						buf.append("<op:version>")
								.append(escapeXml(tuple.getServiceVersion()))
								.append("</op:version>");
					}
					buf.append("</op:service-description>");
				}

				// contact
				if (tuple.getContact() != null) {
					buf.append("<contact>").append(escapeXml(tuple.getContact())).append(
							"</contact>");
				}

				buf.append("</tuple>");
			}
		}

		// dm:person
		if (persons != null && persons.size() != 0) {
			for (IPidfPersonInfo person : persons) {
				// Every person element gets the same fixed id literal; person.getId() is not read
				// here.
				buf.append("<dm:person id='pea1c9r5'>");
				// The until attribute is added only when it is set. The willingness value itself
				// is always written, and comes out as the text null when unset.
				if (person.getOverridingWillingnessUntil() != null) {
					buf.append("<op:overriding-willingness opd:until='").append(
							escapeXml(person.getOverridingWillingnessUntil()))
							.append("'>");
				} else {
					buf.append("<op:overriding-willingness>");
				}
				buf.append("<op:basic>").append(
						escapeXml(person.getOverridingWillingness())).append(
						"</op:basic></op:overriding-willingness>");
				// Of the person's maps, only activities go into the XML; mood, place, privacy and
				// sphere are left out.
				if (person.getActivities() != null
						&& person.getActivities().size() != 0) {
					buf.append("<rpid:activities>").append(
							buildActivitiesBuf(person, "rpid")).append(
							"</rpid:activities>");
				}

				// The etag attribute is written whenever an icon is present, even if the etag is
				// null.
				if (person.getStatusIcon() != null) {
					buf
							.append("<rpid:status-icon opd:etag='")
							.append(
									escapeXml(person.getStatusIconEtag())).append("'>").append(
									escapeXml(person.getStatusIcon())).append(
									"</rpid:status-icon>");
				}

				if (person.getHomepage() != null) {
					buf.append("<c:homepage>").append(escapeXml(person.getHomepage()))
							.append("</c:homepage>");
				}

				if (person.getNote() != null) {
					for (int i = 0; i < person.getNote().length; i++) {
						buf.append("<dm:note>").append(escapeXml(person.getNote()[i])).append(
								"</dm:note>");
					}
				}

				buf.append("</dm:person>");
			}
		}

		buf.append("</presence>");

		return buf.toString();
	}

	@Override
	public String toString() {
		// Debug text: the entity, then each person and each tuple through their own toString in
		// brackets. A null or empty list adds nothing after its label.
		StringBuilder buf = new StringBuilder(300);
		buf.append("PIDF DOCUMENT:{ presenceEntity:\n").append(this.presenceEntity)
				.append(',');
		buf.append("");
		buf.append("\nPIDF DOCUMENT:}");
		buf.append("person(s):");
		if (this.persons == null || this.persons.size() == 0) {

		} else {
			Iterator<IPidfPersonInfo> it = this.persons.iterator();
			while (it.hasNext()) {
				IPidfPersonInfo person = it.next();
				buf.append("[").append(person == null ? "null" : person.toString()).append("]");
			}
		}
		buf.append("TUPLES:\n");
		if (this.tuples == null || this.tuples.size() == 0) {

		} else {
			Iterator<IPidfTupleInfo> it = this.tuples.iterator();
			while (it.hasNext()) {
				IPidfTupleInfo tuple = it.next();
				buf.append("[").append(tuple == null ? "null" : tuple.toString()).append("]");
			}
		}
		return buf.toString();
	}
}
