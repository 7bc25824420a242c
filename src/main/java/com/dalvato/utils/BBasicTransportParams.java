package com.dalvato.utils;

import java.util.Map;

/**
 * Holds the settings a connection manager reads for one request, and also receives the server's
 * reply headers and response code afterwards. Reuse an instance only if stale reply fields are
 * acceptable.
 */
public class BBasicTransportParams implements ITransportParams {
	private boolean _cookiesEnabled = false;
	private int _connectionRetries = 0;
	private Map _headers = null;
	private int _maxSize = -1;
	private int _maxSizeWifi = -1;
	private int _retryDelay = 0;
	/**
	 * Starts as an empty string, not null, but the setter stores whatever it is given, null
	 * included.
	 */
	private String _userAgent = "";
	private boolean _proxyManagementEnabled = false;
	/**
	 * Milliseconds; the same value as the timeout BHttpUtils sets for multipart posts.
	 */
	private int _connectionTimeout = 30000;
	private String _contentType = null;
	private boolean _allowEmptyResponse = false;
	private boolean _forcePOST = false;
	private boolean _forcePUT = false;
	private boolean _requireResponseHeaders = false;
	/**
	 * The constant TRANSPORT_ANY is 0, so a fresh instance puts no constraint on the network used.
	 */
	private int _transportType = TRANSPORT_ANY;
	/**
	 * Stays null until a transport calls setResponseHeaders.
	 */
	private Map _replyHeaders = null;
	private int _responseCode = -1; // HTTP response code (-1 default value is for non-HTTP modules)

	public void setCookiesEnabled(boolean a_bEnabled) {
		_cookiesEnabled = a_bEnabled;
	}
	
	public void setConnectionRetries(int a_nRetries) {
		_connectionRetries=a_nRetries;
	}
	
	public void setHeaders(Map a_Headers) {
		// Stores the caller's map itself, so later changes to that map show through getHeaders.
		_headers = a_Headers;
	}

	public void setMaxSize(int a_MaxSize) {
		_maxSize = a_MaxSize;
	}

	public void setMaxSizeWifi(int a_MaxSizeWifi) {
		_maxSizeWifi = a_MaxSizeWifi;
	}
	
	public void setRetryDelay(int a_RetryDelay) {
		_retryDelay=a_RetryDelay;
	}
	
	public void setUserAgent(String a_UserAgent) {
		_userAgent = a_UserAgent ;
	}
	
	public void setProxyManagementEnabled(boolean a_bEnabled) {
		_proxyManagementEnabled = a_bEnabled;
	}

	public void setConnectionTimeout(int a_MilliSeconds) {
		_connectionTimeout = a_MilliSeconds;
	}
	
	public void setContentType(String a_ContentType) {
		_contentType = a_ContentType;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#getContentType()
	 */
	public String getContentType() {
		return _contentType;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#getConnectionTimeout()
	 */
	public int getConnectionTimeout() {
		return _connectionTimeout;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#areCookiesEnabled()
	 */
	public boolean areCookiesEnabled() {
		return _cookiesEnabled ;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#getConnectionRetries()
	 */
	public int getConnectionRetries() {
		return _connectionRetries;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#getHeaders()
	 */
	public Map getHeaders() {
		return _headers ;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#getMaxSize()
	 */
	public int getMaxSize() {
		return _maxSize;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#getMaxSizeWifi()
	 */
	public int getMaxSizeWifi() {
		return _maxSizeWifi;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#getRetryDelay()
	 */
	public int getRetryDelay() {
		return _retryDelay;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#getUserAgent(java.lang.Object)
	 */
	public String getUserAgent(Object aContext) {
		// The context is ignored; every caller gets the same string.
		return _userAgent;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#isProxyManagementEnabled()
	 */
	public boolean isProxyManagementEnabled() {
		return _proxyManagementEnabled ;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#allowsEmptyResponse()
	 */
	public boolean allowsEmptyResponse() {
		return _allowEmptyResponse;
	}
	
	public void setAllowEmptyResponse(boolean a_AllowEmptyResponse) {
		_allowEmptyResponse = a_AllowEmptyResponse;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#setResponseHeaders(java.util.Map)
	 */
	public void setResponseHeaders(Map a_Map) {
		_replyHeaders = a_Map;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#getResponseHeaders()
	 */
	public Map getResponseHeaders() {
		return _replyHeaders;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#setResponseCode(int)
	 */
	public void setResponseCode(int aResponseCode) {
		_responseCode = aResponseCode;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#getResponseCode()
	 */
	public int getResponseCode() {
		return _responseCode;
	}
	
	/**
	 * Force the use of HTTP POST method
	 */
	public void forcePOST() {
		// This is one-way: nothing here clears the flag, and it can be true together with the PUT
		// flag.
		_forcePOST = true;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#getForcePOST()
	 */
	public boolean getForcePOST() {
		return _forcePOST;
	}
	
	/**
	 * Force the use of HTTP PUT method
	 */
	public void forcePUT() {
		// This is one-way: nothing here clears the flag, and it can be true together with the POST
		// flag.
		_forcePUT = true;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#getForcePUT()
	 */
	public boolean getForcePUT() {
		return _forcePUT;
	}
	
	/**
	 * Retrieve server response headers?
	 * 
	 * @param aRequire
	 *            true if response headers must be read
	 */
	public void requireResponseHeaders(boolean aRequire) {
		_requireResponseHeaders = aRequire;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#requireResponseHeaders()
	 */
	public boolean requireResponseHeaders() {
		return _requireResponseHeaders;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.utils.ITransportParams#transportType()
	 */
	public int transportType() {
		return _transportType;
	}
	
	/**
	 * Sets the transport layer to use
	 * 
	 * @param a_Type
	 * 		one of TRANSPORT_ANY, TRANSPORT_WIFI or TRANSPORT_CELLULAR
	 */
	public void transportType(int a_Type)  {
		// The value is not checked against the three TRANSPORT_ constants.
		_transportType = a_Type;
	}

}
