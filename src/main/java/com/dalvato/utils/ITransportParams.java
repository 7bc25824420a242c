package com.dalvato.utils;

import java.util.Map;

/**
 * Settings a connection manager reads for one request, plus two slots it writes back: response
 * headers and response code. The response code stays meaningful only for HTTP modules;
 * BBasicTransportParams keeps -1 for the others. getUserAgent receives a context that
 * implementations may ignore. The transport type is one of TRANSPORT_ANY (0), TRANSPORT_WIFI (1)
 * or TRANSPORT_CELLULAR (2). The POST and PUT flags are separate, so both can report true.
 * getContentType and getUserAgent may return null.
 */
public interface ITransportParams {

	/**
	 * Value of the Content-Type HTTP header or null
	 * 
	 * @return the type
	 */
	public abstract String getContentType();

	/**
	 * Value the connection timeout
	 * 
	 * @return the timeout in milliseconds
	 */
	public abstract int getConnectionTimeout();

	/**
	 * Are cookies enabled
	 * 
	 * @return the enabled
	 */
	public abstract boolean areCookiesEnabled();

	/**
	 * Number of retries
	 * 
	 * @return the retries
	 */
	public abstract int getConnectionRetries();

	/**
	 * Get the HTTP headers
	 * 
	 * @return the headers
	 */
	public abstract Map getHeaders();

	/**
	 * Get the maximum size of a packet
	 * 
	 * @return the maxSize
	 */
	public abstract int getMaxSize();

	/**
	 * Get the maximum size of a packet (with WIFI network)
	 * 
	 * @return the maxSize for Wifi
	 */
	public abstract int getMaxSizeWifi();

	/**
	 * Are we accepting an empty response?
	 * 
	 * @return true if empty response is authorized
	 */
	public abstract boolean allowsEmptyResponse();
	
	/**
	 * Get the delay between two retries
	 * 
	 * @return the retryDelay
	 */
	public abstract int getRetryDelay();

	/**
	 * Get the user agent to use for the HTTP connection
	 * 
	 * @return the userAgent or null
	 */
	public abstract String getUserAgent(Object aContext);

	/**
	 * Is proxy management enabled?
	 * 
	 * @return the proxyManagementEnabled
	 */
	public abstract boolean isProxyManagementEnabled();

	/**
	 * Store the response headers
	 * 
	 * @param a_Map
	 *            map of the response headers
	 */
	public abstract void setResponseHeaders(Map a_Map);

	/**
	 * Response headers map
	 * 
	 * @return the map or null
	 */
	public abstract Map getResponseHeaders();

	/**
	 * For HTTP based modules, records the HTTP response code.
	 */
	public abstract void setResponseCode(int aResponseCode);

	/**
	 * Get the HTTP response code (relevant only if the module is a HTTP based
	 * module. Otherwise this method should be ignored.)
	 * 
	 * @return the code set in {@link #setResponseCode(int)}
	 */
	public abstract int getResponseCode();

	/**
	 * Should we force the use of HTTP POST method instead of the default GET
	 * method?
	 * 
	 * @return true if POST is required
	 */
	public abstract boolean getForcePOST();

	/**
	 * Should we force the use of HTTP PUT method instead of the default GET
	 * method?
	 * 
	 * @return true if PUT is required
	 */
	public abstract boolean getForcePUT();

	/**
	 * Retrieve server response headers?
	 * 
	 * @return true if response headers MUST be read
	 */
	public abstract boolean requireResponseHeaders();

	/**
	 * No transport model associated to this connection instance
	 */
	public static final int TRANSPORT_ANY = 0;
	/**
	 * Force transport over Wi-Fi
	 */
	public static final int TRANSPORT_WIFI = 1;
	/**
	 * Force transport over the cellular network
	 */
	public static final int TRANSPORT_CELLULAR = 2;

	/**
	 * Return the transport type to use for this connection instance
	 * 
	 * @return one of TRANSPORT_ANY, TRANSPORT_WIFI or TRANSPORT_CELLULAR
	 */
	public int transportType();

}
