package com.dalvato.sync.client.engine.engineclient;

/**
 * The server redirected the request: the package must be sent again to getUrl().
 */
public class HttpRedirectException extends SyncException {
	private static final long serialVersionUID = 1L;
	private String mUrl;

	public HttpRedirectException(int a_Type, String a_Url) {
		super(a_Type, a_Url);
		mUrl = a_Url;
	}

	public String getUrl() {
		return mUrl;
	}
}
