package com.dalvato.socialnetwork.client.yahoo;

import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Yahoo http client
 */
public class YahooClient {
	private static final String TAG = YahooClient.class.getSimpleName() + " - ";

	/**
	 * Token, secret and session handle are set only by the constructor. The logged user id can
	 * later be replaced through setLoggedUserUid.
	 */
	private String accessToken;

	private String accessTokenSecret;

	private String loggedUserUid;

	private String sessionHandle;

	private String userAgent;

	/** The default user agent for Yahoo queries. */
	private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 1.5; en-us; google_sdk Build/CUPCAKE) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1";

	/**
	 * Creates a Yahoo http client
	 * 
	 * @param accessToken
	 *            Yahoo access token
	 * @param accessTokenSecret
	 *            Yahoo access token secret
	 * @param loggedUserUid
	 *            Yahoo guid of the logged user
	 * @param sessionHandle
	 *            Yahoo session handle
	 */
	public YahooClient(String accessToken, String accessTokenSecret, String loggedUserUid,
			String sessionHandle) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "YahooClient");
			// The guid is logged only in debug builds.
			Log.d("PHONEBOOK", TAG + "YahooClient, guid=" + loggedUserUid);
		}

		this.accessToken = accessToken;
		this.accessTokenSecret = accessTokenSecret;
		this.loggedUserUid = loggedUserUid;
		this.sessionHandle = sessionHandle;
		// The default stays in place until setUserAgent is called.
		userAgent = DEFAULT_USER_AGENT;
	}

	/**
	 * @return Yahoo access token key
	 */
	public String getAccessTokenKey() {
		return accessToken;
	}

	/**
	 * @return Yahoo access secret
	 */
	public String getAccessTokenSecret() {
		return accessTokenSecret;
	}

	/**
	 * @return Yahoo guid of the logged user
	 */
	public String getLoggedUserUid() {
		return loggedUserUid;
	}

	/**
	 * @param userAgent
	 *            Yahoo user Agent
	 */
	public void setUserAgent(String userAgent) {
		// No check is made, so null replaces the default agent.
		this.userAgent = userAgent;
	}

	/**
	 * @param loggedUserUid
	 *            Yahoo guid of the logged user
	 */
	public void setLoggedUserUid(String loggedUserUid) {
		this.loggedUserUid = loggedUserUid;
	}

	/**
	 * @return Yahoo session handle
	 */
	public String getSessionHandle() {
		return sessionHandle;
	}
}
