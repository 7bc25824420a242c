/*
 * Mutable holder for one location: label, coordinates, street line, town, state, zip code,
 * country, last-seen time and accuracy, all kept as nullable strings behind getters and setters.
 * toString and toXml both skip null fields. toXml emits one escaped child element per set field
 * with no enclosing element, leaving that to the caller. reset nulls every field so an instance
 * can be reused.
 */
package com.dalvato.presence;

/**
 * The bean used to store the location information
 */
public class OnPlaceBean {
	protected String label;
	/**
	 * Coordinates are stored as given and never parsed or range-checked.
	 */
	protected String latitude;
	protected String longitude;
	/**
	 * Exposed as getStreet/setStreet but written as line in both renderings.
	 */
	protected String line;
	protected String town;
	protected String state;
	protected String zipcode;
	protected String country;
	protected String lastSeenTime;
	protected String accuracy;

	public String getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(String accuracy) {
		this.accuracy = accuracy;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLastSeenTime() {
		return lastSeenTime;
	}

	public void setLastSeenTime(String lst) {
		lastSeenTime = lst;
	}

	public String getLat() {
		return latitude;
	}

	public void setLat(String lat) {
		this.latitude = lat;
	}

	public String getLon() {
		return longitude;
	}

	public void setLon(String lon) {
		this.longitude = lon;
	}

	public String getStreet() {
		return line;
	}

	public void setStreet(String street) {
		this.line = street;
	}

	public String getTown() {
		return town;
	}

	public void setTown(String town) {
		this.town = town;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	
	

	/**
	 * Nulls all ten fields, so afterwards toString gives "{PLACE: }" and toXml gives an empty
	 * string.
	 */
	public void reset() {
		this.label = null;
		this.latitude = null;
		this.longitude = null;
		this.line = null;
		this.town = null;
		this.state = null;
		this.zipcode = null;
		this.country = null;
		this.lastSeenTime = null;
		this.accuracy = null;
	}

	// Overrides -----------------------------------------------

	/**
	 * Return the text representation of the place
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Each set field is written as name:value followed by ", ", except accuracy, so with only
		// label "Home" set the result is "{PLACE: label:Home, }".
		StringBuilder buf = new StringBuilder();
		buf.append("{PLACE: ");
		if (label != null)
			buf.append("label:").append(label).append(", ");
		if (latitude != null)
			buf.append("latitude:").append(latitude).append(", ");
		if (longitude != null)
			buf.append("longitude:").append(longitude).append(", ");
		if (line != null)
			buf.append("line:").append(line).append(", ");
		if (town != null)
			buf.append("town:").append(town).append(", ");
		if (state != null)
			buf.append("state:").append(state).append(", ");
		if (zipcode != null)
			buf.append("zip-code:").append(zipcode).append(", ");
		if (country != null)
			buf.append("country:").append(country).append(", ");
		if (lastSeenTime != null)
			buf.append("last-seen-time:").append(lastSeenTime).append(", ");
		if (accuracy != null)
			buf.append("accuracy:").append(accuracy);
		buf.append("}");
		return buf.toString();
	}

	/**
	 * Return the XML representation of the place
	 * 
	 * @return the XML representation of the place, string type
	 */
	public String toXml() {
		// Element order differs from toString: zip-code comes before town.
		StringBuilder buf = new StringBuilder();
		if (label != null)
			buf.append("<label>").append(xmlEscape(label)).append("</label>");
		if (latitude != null)
			buf.append("<latitude>").append(xmlEscape(latitude)).append("</latitude>");
		if (longitude != null)
			buf.append("<longitude>").append(xmlEscape(longitude)).append("</longitude>");
		if (line != null)
			buf.append("<line>").append(xmlEscape(line)).append("</line>");
		if (zipcode != null)
			buf.append("<zip-code>").append(xmlEscape(zipcode)).append("</zip-code>");
		if (town != null)
			buf.append("<town>").append(xmlEscape(town)).append("</town>");
		if (state != null)
			buf.append("<state>").append(xmlEscape(state)).append("</state>");
		if (country != null)
			buf.append("<country>").append(xmlEscape(country)).append("</country>");
		if (lastSeenTime != null)
			buf.append("<last-seen-time>").append(xmlEscape(lastSeenTime)).append("</last-seen-time>");
		if (accuracy != null)
			buf.append("<accuracy>").append(xmlEscape(accuracy)).append("</accuracy>");
		return buf.toString();
	}

	/**
	 * Ampersands are replaced first so that entities made by later steps are not escaped twice;
	 * for example, "<" becomes "&lt;" rather than "&amp;lt;". s must be non-null, which each
	 * caller checks.
	 */
	private static String xmlEscape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
