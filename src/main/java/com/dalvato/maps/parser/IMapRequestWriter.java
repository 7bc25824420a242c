package com.dalvato.maps.parser;

import java.util.Map;

/**
 * Interface of map request writers, which write up requests to a Geolocation engine
 */
public interface IMapRequestWriter {
	
	/**
	 * Returns the login REST request URL (without server address)
	 * 
	 * @param String
	 *            the project name provided by the geolocation engine
	 * @param String
	 *            the username provided by the geolocation engine
	 * @param String
	 *            the password provided by the geolocation engine
	 */
	public abstract String getLoginRequest(final String projectName, final String username, final String password)
			throws Exception;
	
	/**
	 * Returns the login parameters as name-to-value pairs.
	 */
	public abstract Map<String, String> getLoginParameters();
	
	/**
	 * Returns the map REST request URL (without server address)
	 * 
	 * @param double
	 *            the latitude
	 * @param double
	 *            the longitude
	 * @param int
	 *            the horizontal size in meters
	 * @param int
	 *            the map image width in pixels
	 * @param int
	 *            the map image height in pixels
	 * @param String
	 *            the map picture format requested
	 */
	public abstract String getMapRequest(final double latitude, final double longitude, final int scale,
			final int width, final int height, final String imageFormat) throws Exception;
	
}
