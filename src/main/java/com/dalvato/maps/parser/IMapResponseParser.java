package com.dalvato.maps.parser;

/**
 * Interface for geolocation engine response parsers, which get information from a geolocation server
 */
public interface IMapResponseParser {
	
	/**
	 * Parses a sent response and stores information in this object
	 * 
	 * @param String
	 *            the received response
	 */
	public abstract void parse(final String response);
	
	/**
	 * Retrieves the map url, if any has been found
	 * 
	 * @return String the URL or null if none available
	 */
	public abstract String getMapUrl();
}
