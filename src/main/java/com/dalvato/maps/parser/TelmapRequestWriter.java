/*
 * Builds the query strings for Telmap XML requests. Each request method rebuilds one XML document
 * in a shared builder: the fixed declaration, root and header, then a typed body, then the closing
 * root. formatRequest then URL-encodes that document into the requestXML parameter, behind
 * json=true and the server id once one is set. The session and server ids are set from outside, by
 * the response parser after login, so map requests need a parsed login response first.
 */
package com.dalvato.maps.parser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * This class writes up Telmap XML requests
 */
public class TelmapRequestWriter implements IMapRequestWriter {
	
	private static final String TAG = "TelmapLocationParser - ";
	private static final String XML_DECLARATION = "<?xml version='1.0' encoding='UTF-8'?>";
	private static final String XML_ROOT_START = "<root:tmApiRoot xmlns:root='http://www.telmap.com/xmlapi/v7/apiroot' xmlns='http://www.telmap.com/xmlapi/v7/general' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>";
	private static final String XML_ROOT_END = "</root:tmApiRoot>";
	private static final String XML_BODY_LOGIN_START = "<root:body xsi:type='tmLoginRequest'>";
	private static final String XML_BODY_MAP_START = "<root:body xsi:type='tmMapRequest'>";
	private static final String XML_BODY_END = "</root:body>";
	private static final String XML_HEADER = "<root:header><root:bodyVersion>0</root:bodyVersion>"
			+ "<root:apiFamily>GENERAL</root:apiFamily></root:header>";
	/**
	 * The returned query starts with '?' from this constant, and every later parameter starts with
	 * '&'.
	 */
	private static final String PARAM_JSON = "?json=true";
	private static final String PARAM_REQUEST_XML = "&requestXML=";
	private static final String PARAM_LOGIN_REQUEST = "tmLoginRequest";
	private static final String PARAM_SERVER_ID = "&sid=";
	private static final String TAG_APP_NAME = "appName";
	private static final String TAG_USERNAME = "userName";
	private static final String TAG_PASSWORD = "password";
	private static final String TAG_SESSION_ID = "sessionId";
	private static final String TAG_IMAGE_FORMAT = "imageFormat";
	private static final String TAG_PIXEL_WIDTH = "pixelWidth";
	private static final String TAG_PIXEL_HEIGHT = "pixelHeight";
	private static final String TAG_LOCATION = "location";
	private static final String TAG_GEO_POINT = "geoPoint";
	private static final String TAG_LATITUDE = "latitude";
	private static final String TAG_LONGITUDE = "longitude";
	private static final String TAG_MAP_WIDTH_IN_METERS = "mapWidthInMeters";
	private static final String TAG_SHOW_SCALE = "showScale";
	private static final String TAG_SHOW_COMPASS = "showCompass";
	
	/**
	 * Holds the XML of the request being built; each public request method replaces it before the
	 * private helpers append to it.
	 */
	private StringBuilder mRequestXml;
	/**
	 * Both ids stay null until set, and formatRequest adds sid only when mServerId is non-null.
	 */
	private String mSessionId;
	private String mServerId;
	
	/**
	 * Set the session id to be used in map requests
	 * 
	 * @param String
	 *            the session id
	 */
	public void setSessionId(final String sessionId) {
		mSessionId = sessionId;
	}
	
	/**
	 * Set the server id to be used in subsequent requests
	 * 
	 * @param String
	 *            the server id
	 */
	public void setServerId(final String serverId) {
		mServerId = serverId;
	}
	
	/**
	 * Returns a new map on each call holding one pair: the requestXML parameter constant,
	 * including its '&' and '=', mapped to the login request type name.
	 */
	@Override
	public Map<String, String> getLoginParameters() {
		HashMap<String, String> parameters = new HashMap<String, String>();
		parameters.put(PARAM_REQUEST_XML, PARAM_LOGIN_REQUEST);
		return parameters;
	}
	
	@Override
	public String getLoginRequest(final String projectName, final String username, final String password)
			throws Exception {
		// A fresh builder drops any earlier request's XML, so the documents never mix.
		mRequestXml = new StringBuilder();
		startRequestXml();
		mRequestXml.append(XML_BODY_LOGIN_START);
		addElement(TAG_APP_NAME, projectName);
		addElement(TAG_USERNAME, username);
		addElement(TAG_PASSWORD, password);
		mRequestXml.append(XML_BODY_END);
		endRequestXml();
		
		return formatRequest();
	}
	
	@Override
	public String getMapRequest(final double latitude, final double longitude, final int scale, final int width,
			final int height, final String imageFormat) throws Exception {
		mRequestXml = new StringBuilder();
		startRequestXml();
		mRequestXml.append(XML_BODY_MAP_START);
		addElement(TAG_SESSION_ID, mSessionId);
		startElement(TAG_LOCATION);
		startElement(TAG_GEO_POINT);
		addElement(TAG_LATITUDE, Double.toString(latitude));
		addElement(TAG_LONGITUDE, Double.toString(longitude));
		endElement(TAG_GEO_POINT);
		// The scale argument is sent as the map width in meters inside location, after geoPoint
		// has closed.
		addElement(TAG_MAP_WIDTH_IN_METERS, Integer.toString(scale));
		endElement(TAG_LOCATION);
		mRequestXml.append('\n');
		addElement(TAG_IMAGE_FORMAT, imageFormat);
		addElement(TAG_PIXEL_HEIGHT, Integer.toString(height));
		addElement(TAG_PIXEL_WIDTH, Integer.toString(width));
		// The scale bar and compass are always turned off in the requested image.
		addElement(TAG_SHOW_SCALE, "false");
		addElement(TAG_SHOW_COMPASS, "false");
		mRequestXml.append(XML_BODY_END);
		endRequestXml();
		
		return formatRequest();
	}
	
	private void startRequestXml() {
		mRequestXml.append(XML_DECLARATION);
		mRequestXml.append(XML_ROOT_START);
		mRequestXml.append(XML_HEADER);
	}
	
	private void endRequestXml() {
		mRequestXml.append(XML_ROOT_END);
	}
	
	/**
	 * Example: with server id 7 and XML x, the result is ?json=true&sid=7&requestXML= followed by
	 * x percent-encoded as UTF-8; with no server id the sid part is left out, and the server id
	 * itself is never encoded.
	 */
	private String formatRequest() throws UnsupportedEncodingException {
		StringBuilder sbRequest = new StringBuilder();
		sbRequest.append(PARAM_JSON);
		if (mServerId != null) {
			sbRequest.append(PARAM_SERVER_ID);
			sbRequest.append(mServerId);
		}
		sbRequest.append(PARAM_REQUEST_XML);
		// URLEncoder uses form encoding, so spaces become '+' and characters such as '<', '>', '='
		// and quotes become percent escapes.
		sbRequest.append(URLEncoder.encode(mRequestXml.toString(), "UTF-8"));
		return sbRequest.toString();
	}
	
	private void startElement(final String tag) {
		mRequestXml.append("<").append(tag).append(">");
	}
	
	private void endElement(final String tag) {
		mRequestXml.append("</").append(tag).append(">");
	}
	
	/**
	 * Values go through escapeXml, but tag names are appended exactly as given.
	 */
	private void addElement(final String tag, final String value) {
		mRequestXml.append("<").append(tag).append(">").append(escapeXml(value)).append("</").append(tag)
				.append(">");
	}
	
	// Escapes XML special characters so values cannot alter the request structure
	private static String escapeXml(final String value) {
		// Null is returned unchanged, and StringBuilder.append then writes it as the text null,
		// which is what a map request built before login sends as its session id.
		if (value == null)
			return null;
		StringBuilder sbValue = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				// Example: the value a<b&c becomes a&lt;b&amp;c. Replacing '&' with its entity
				// leaves the other entities unchanged.
				case '&': sbValue.append("&amp;"); break;
				case '<': sbValue.append("&lt;"); break;
				case '>': sbValue.append("&gt;"); break;
				// Both kinds of quote are escaped, so the values would also be valid inside
				// attributes quoted either way.
				case '\'': sbValue.append("&apos;"); break;
				case '"': sbValue.append("&quot;"); break;
				default: sbValue.append(c);
			}
		}
		return sbValue.toString();
	}
	
}
