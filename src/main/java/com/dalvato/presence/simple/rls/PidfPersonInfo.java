/*
 * Mutable holder for one person's presence data. PidfDocument.toXML reads it through the
 * IPidfPersonInfo getters, and toString prints it. The willingness pair, activities, status icon
 * with its etag, homepage and notes reach the XML; the other fields appear only in toString. The
 * maps start empty rather than null, with activities a LinkedHashMap so that its insertion order
 * becomes element order. Every setter stores what it is given, null included, and getters and
 * setters hand the stored objects straight through.
 */
package com.dalvato.presence.simple.rls;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PidfPersonInfo implements IPidfPersonInfo {

	/* possible values for overridingWillingness: open, closed... */
	protected String overridingWillingness;
	/**
	 * When non-null, toXML writes this value escaped as the opd:until attribute of
	 * op:overriding-willingness; when null, the element has no attribute.
	 */
	protected String overridingWillingnessUntil;
	
	/* unique id attribute associated to the person */
	protected String id;

	/* attribute defining the homepage for this person */
	protected String homepage;

	/**
	 * content of "note" elements that provide same information for the person,
	 * alternative names, surnames, titles or honorifics
	 */
	protected String[] note;

	/**
	 * timestamp indicating when the document was formed. The zone is also
	 * indicated
	 */
	protected String timestamp;

	/** Person activities with their 'timestamp' */
	protected Map<String, String> activities = new LinkedHashMap<String, String>();

	/**
	 * It is used to declare and express the information class of the person.
	 * For example the class of a person could be "home" or "social".
	 */
	protected String classOfPerson;

	/** Mood with their timestamp */
	protected Map<String, String> mood = new HashMap<String, String>();

	/**
	 * place-is, map sub-elements with person
	 */
	protected Map<String, String> placeIs = new HashMap<String, String>();

	/** Place type with timestamp */
	protected Map<String, String> inPlaceType = new HashMap<String, String>();

	/** Privacy with timestamp */
	protected Map<String, String> privacy = new HashMap<String, String>();

	/** Sphere with timestamp */
	protected Map<String, String> sphere = new HashMap<String, String>();

	/**
	 * The presentity's status-icon
	 */
	protected String statusIcon;

	/** Etag of the statusIcon resource */
	protected String statusIconEtag;

	/**
	 * Time offset
	 * 
	 * presentity's time zone
	 */
	protected String timeOffset;

	/**
	 * The presentity's user input
	 */
	protected String userInput;

	public void validate() throws RLMIParserException {
	}

	@Override
	public String getOverridingWillingness() {
		return overridingWillingness;
	}

	@Override
	public String getOverridingWillingnessUntil() {
		return overridingWillingnessUntil;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getHomepage() {
		return homepage;
	}

	@Override
	public String[] getNote() {
		// Returns the stored array itself. Each entry, null ones included, becomes one dm:note
		// element, in array order.
		return note;
	}

	@Override
	public String getTimestamp() {
		return timestamp;
	}

	@Override
	public Map<String, String> getActivities() {
		// Returns the live map, so entries a caller puts here are rendered by the next toXML call.
		return activities;
	}

	@Override
	public String getClassOfPerson() {
		return classOfPerson;
	}

	@Override
	public Map<String, String> getMood() {
		return mood;
	}

	@Override
	public Map<String, String> getPlaceIs() {
		return placeIs;
	}

	@Override
	public Map<String, String> getInPlaceType() {
		return inPlaceType;
	}

	@Override
	public Map<String, String> getPrivacy() {
		return privacy;
	}

	@Override
	public Map<String, String> getSphere() {
		return sphere;
	}

	@Override
	public String getStatusIcon() {
		return statusIcon;
	}

	@Override
	public String getStatusIconEtag() {
		return statusIconEtag;
	}

	@Override
	public String getTimeOffset() {
		return timeOffset;
	}

	@Override
	public String getUserInput() {
		return userInput;
	}

	/**
	 * This value goes inside op:basic in the XML; a null value is written there as the text null.
	 */
	public void setOverridingWillingness(String overridingWillingness) {
		this.overridingWillingness = overridingWillingness;
	}

	public void setOverridingWillingnessUntil(String overridingWillingnessUntil) {
		this.overridingWillingnessUntil = overridingWillingnessUntil;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setHomepage(String homepage) {
		this.homepage = homepage;
	}

	/**
	 * Keeps the caller's array reference, so later changes to that array change the output.
	 */
	public void setNote(String[] note) {
		this.note = note;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * Replacing the default LinkedHashMap with an unordered map leaves the order of activity
	 * elements unspecified. Null makes toXML skip the activities block and toString skip its
	 * activities section.
	 */
	public void setActivities(Map<String, String> activities) {
		this.activities = activities;
	}

	public void setClassOfPerson(String classOfPerson) {
		this.classOfPerson = classOfPerson;
	}

	/**
	 * Null is accepted here and in the other map setters below; toString then leaves out that
	 * map's section.
	 */
	public void setMood(Map<String, String> mood) {
		this.mood = mood;
	}

	public void setPlaceIs(Map<String, String> placeIs) {
		this.placeIs = placeIs;
	}

	public void setInPlaceType(Map<String, String> inPlaceType) {
		this.inPlaceType = inPlaceType;
	}

	public void setPrivacy(Map<String, String> privacy) {
		this.privacy = privacy;
	}

	public void setSphere(Map<String, String> sphere) {
		this.sphere = sphere;
	}

	/**
	 * Setting an icon makes toXML write rpid:status-icon with an etag attribute, so set the etag
	 * as well or it is written as null.
	 */
	public void setStatusIcon(String statusIcon) {
		this.statusIcon = statusIcon;
	}

	public void setStatusIconEtag(String statusIconEtag) {
		this.statusIconEtag = statusIconEtag;
	}

	public void setTimeOffset(String timeOffset) {
		this.timeOffset = timeOffset;
	}

	public void setUserInput(String userInput) {
		this.userInput = userInput;
	}
	
	@Override
	public String toString() {
		// Prints the fields in declaration order as name:value, and each map's pairs as
		// key->value,. For example, activities {away=null} print as activities:[away->null,]. Null
		// scalar fields print as null instead of being skipped.
		StringBuilder buf = new StringBuilder(300);
		buf.append("id:").append(id).append(',');
		buf.append("overridingWillingness:").append(overridingWillingness).append(",until:").append(
				overridingWillingnessUntil).append(',');
		buf.append("homepage:").append(homepage).append(',');
		// Notes are numbered by index, for example note[0]:x,.
		if (note != null) {
			for (int i = 0; i < note.length; i++) {
				buf.append("note[").append(i).append("]:").append(note[i]).append(',');
			}
		}
		buf.append("timestamp:").append(timestamp).append(',');
		// Each map section is guarded because the setters can store null.
		if (activities != null) {
			buf.append("activities:[");
			Iterator<Map.Entry<String,String>> it = activities.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String,String> actEntry = it.next();
				buf.append(actEntry.getKey()).append("->").append(actEntry.getValue()).append(',');
			}
			buf.append(']');
		}
		buf.append("class:").append(this.classOfPerson).append(',');
		if (mood != null) {
			buf.append("Mood:[");
			Iterator<Map.Entry<String,String>> itm = mood.entrySet().iterator();
			while (itm.hasNext()) {
				Map.Entry<String,String> mEntry = itm.next();
				buf.append(mEntry.getKey()).append("->").append(mEntry.getValue()).append(',');
			}
			buf.append("]");
		}
		if (placeIs != null) {
			buf.append("Place-is:[");
			Iterator<Map.Entry<String,String>> it = placeIs.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String,String> entry = it.next();
				buf.append(entry.getKey()).append("->").append(entry.getValue()).append(',');
			}
			buf.append(']');
		}
		if (inPlaceType != null) {
			buf.append("In Place Type:[");
			Iterator<Map.Entry<String,String>> it = inPlaceType.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String,String> entry = it.next();
				buf.append(entry.getKey()).append("->").append(entry.getValue()).append(',');
			}
			buf.append(']');
		}
		if (privacy != null) {
			buf.append("Privacy:[");
			Iterator<Map.Entry<String,String>> it = privacy.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String,String> entry = it.next();
				buf.append(entry.getKey()).append("->").append(entry.getValue()).append(',');
			}
			buf.append(']');
		}
		if (sphere != null) {
			buf.append("Sphere:[");
			Iterator<Map.Entry<String,String>> it = sphere.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String,String> entry = it.next();
				buf.append(entry.getKey()).append("->").append(entry.getValue()).append(',');
			}
			buf.append(']');
		}
		// Icon and etag share one entry, printed as statusIcon:icon etag=tag.
		buf.append("statusIcon:").append(statusIcon).append(" etag=").append(statusIconEtag).append(",");
		buf.append("timeOffset:").append(timeOffset).append(",");
		buf.append("userInput:").append(userInput).append(",");
		buf.append('}');
		return buf.toString();
	}
}
