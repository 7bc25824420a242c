package com.dalvato.presence.simple.rls;

import java.util.Map;

/**
 * Read-only view of one dm:person. PidfDocument.toXML writes only the overriding willingness,
 * activities, status icon, homepage and notes; the other values are kept but not serialized.
 */
public interface IPidfPersonInfo {
	
	/* possible values for overridingWillingness: open, closed... */
	public String getOverridingWillingness();
	
	/* date */
	public String getOverridingWillingnessUntil();

	/* unique id attribute associated to the person */
	public String getId();

	/* attribute defining the homepage for this person */
	public String getHomepage();

	/**
	 * content of "note" elements that provide same information for the person,
	 * alternative names, surnames, titles or honorifics
	 */
	public String[] getNote();

	/**
	 * timestamp indicating when the document was formed. The zone is also
	 * indicated
	 */
	public String getTimestamp();

	/**
	 * Person activities with their 'timestamp'
	 * 
	 * @return name/value
	 */
	public Map<String, String> getActivities();

	/**
	 * It is used to declare and express the information class of the person.
	 * For example the class of a person could be "home" or "social".
	 */
	public String getClassOfPerson();

	/**
	 * Mood with their timestamp
	 * 
	 * @return name/value
	 */
	public Map<String, String> getMood();

	/**
	 * place-is, map sub-elements with person
	 */
	public Map<String, String> getPlaceIs();

	/**
	 * Place type with timestamp
	 */
	public Map<String, String> getInPlaceType();

	/**
	 * Privacy with timestamp
	 */
	public Map<String, String> getPrivacy();

	/**
	 * Sphere with timestamp
	 */
	public Map<String, String> getSphere();

	/**
	 * The presentity's status-icon
	 */
	public String getStatusIcon();

	/**
	 * Etag of the statusIcon resource
	 */
	public String getStatusIconEtag();

	/**
	 * Time offset
	 * 
	 * presentity's time zone
	 */
	public String getTimeOffset();
	
	/**
	 * The presentity's user input
	 */
	public String getUserInput();
}
