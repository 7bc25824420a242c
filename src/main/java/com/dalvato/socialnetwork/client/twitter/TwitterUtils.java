package com.dalvato.socialnetwork.client.twitter;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.socialnetwork.client.Credentials;

/**
 * Twitter utility methods.
 */
public class TwitterUtils {
	private static final String TAG = TwitterUtils.class.getSimpleName() + " - ";

	public static final String URL_OAUTH_REQUEST_TOKEN = "https://api.twitter.com/oauth/request_token";
	public static final String URL_OAUTH_ACCESS_TOKEN = "https://api.twitter.com/oauth/access_token";
	public static final String URL_OAUTH_AUTHORIZE = "https://api.twitter.com/oauth/authorize";
	/** Root of the REST API v1. */
	public static final String URL_API = "https://api.twitter.com/1";

	/**
	 * Base URL (scheme://host[:port][/prefix]) that replaces the host of every Twitter URL, from the
	 * TwitterBaseUrl parameter; null keeps the network's own hosts.
	 */
	private static String sBaseUrl;

	/**
	 * Gives the URL to call for one of the Twitter URLs: the same path on the configured base URL, or
	 * the URL itself when no base URL is set.
	 */
	public static String getUrl(String a_DefaultUrl) {
		if (sBaseUrl == null) {
			return a_DefaultUrl;
		}
		int pathStart = a_DefaultUrl.indexOf('/', a_DefaultUrl.indexOf("//") + 2);
		return sBaseUrl + (pathStart < 0 ? "" : a_DefaultUrl.substring(pathStart));
	}

	/**
	 * OAuth redirection URL.
	 */
	public static final String URL_REDIRECT = "http://app.example";

	/**
	 * Static and shared by all clients. Written only by loadConfig.
	 */
	private static String sConsumerKey;
	private static String sConsumerSecret;

	/**
	 * Tells if the {@link #loadConfig(ServiceParserConfig.TServiceParameters)} has been called.
	 */
	private static boolean sConfigLoaded = false;

	/**
	 * Build credentials from given access token and given access token secret.
	 */
	public static Credentials getCredentials(String accessTokenKey, String accessTokenSecret) {
		// The token goes in credentials1 and the secret in credentials2. getAccessTokenKey and
		// getAccessTokenSecret read them back from those slots.
		return new Credentials(accessTokenKey, accessTokenSecret, null, null, null, null, null);
	}

	/**
	 * Get access token from given credentials.
	 */
	public static String getAccessTokenKey(Credentials credentials) {
		return credentials.credentials1;
	}

	/**
	 * Get access token secret from given credentials.
	 */
	public static String getAccessTokenSecret(Credentials credentials) {
		return credentials.credentials2;
	}

	/**
	 * Load configuration.
	 */
	public static void loadConfig(ServiceParserConfig.TServiceParameters pParams) {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "loadConfig");
		sConsumerKey = pParams.get("TwitterConsumerKey");
		sConsumerSecret = pParams.get("TwitterConsumerSecret");
		sBaseUrl = pParams.get("TwitterBaseUrl");
		// Set even if the parameters are absent. A later call overwrites both values.
		sConfigLoaded = true;
	}

	/**
	 * Get the consumer key.
	 * 
	 * @return the key.
	 */
	public static String getConsumerKey() {
		if (!sConfigLoaded) {
			// The exception is created only to log a stack trace. Nothing is thrown.
			Log.e("PHONEBOOK", TAG + "loadConfig() has not been called", new IllegalStateException());
			// Returns an empty string rather than null before configuration, so the OAuth client
			// is still built.
			return "";
		}
		return sConsumerKey;
	}

	/**
	 * Get the consumer secret.
	 * 
	 * @return the secret.
	 */
	public static String getConsumerSecret() {
		if (!sConfigLoaded) {
			Log.e("PHONEBOOK", TAG + "loadConfig() has not been called", new IllegalStateException());
			return "";
		}
		return sConsumerSecret;
	}

}
