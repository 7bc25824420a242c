package com.dalvato.socialnetwork.client.myspace;

import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.commonshttp.HttpRequestAdapter;
import oauth.signpost.http.HttpRequest;

import org.apache.http.client.methods.HttpGet;

/**
 * OAuth 1.0a provider for MySpace: as {@link CommonsHttpOAuthProvider}, but the
 * request token and access token are asked for with GET requests.
 */
public class HttpGetOAuthProvider extends CommonsHttpOAuthProvider {

	private static final long serialVersionUID = 1L;

	/**
	 * Initializes a provider on the three OAuth endpoints.
	 * 
	 * @param a_RequestTokenUrl the request token endpoint
	 * @param a_AccessTokenUrl the access token endpoint
	 * @param a_AuthorizeUrl the user authorization page
	 */
	public HttpGetOAuthProvider(String a_RequestTokenUrl, String a_AccessTokenUrl, String a_AuthorizeUrl) {
		super(a_RequestTokenUrl, a_AccessTokenUrl, a_AuthorizeUrl);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HttpRequest createRequest(String a_EndpointUrl) throws Exception {
		return new HttpRequestAdapter(new HttpGet(a_EndpointUrl));
	}
}
