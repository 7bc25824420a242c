/*
 * Static helpers for Facebook login and API access: they build the OAuth login and token URLs,
 * read the uid, id and token slots of a Credentials object, hold per-id application keys from the
 * service configuration, and assemble REST method URLs through Params. loadConfig must run before
 * any key getter; until then the getters log an IllegalStateException and return an empty string.
 * All URLs built here pass through getUrl, so one FacebookBaseUrl setting redirects every request
 * to another host while keeping the path.
 */
package com.dalvato.socialnetwork.client.facebook;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.dalvato.app.AppConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FacebookUtils {
    private static final String TAG = FacebookUtils.class.getSimpleName() + " - ";
    public static final String URL_REST_SERVER = "https://api.facebook.com/method/";
    public static final String URL_RESET = "/reset.php";
    public static final String URL_SIGNUP = "/r.php";
    public static final String URL_APPLICATION = "/application.php";

    

    /**
     * Decodes the whole URL, then returns the text after the first "code=" up to the next "&". For
     * example, a callback ending in "?code=abc&state=1" yields "abc". If "code=" is absent,
     * indexOf returns -1 and the result starts at index 4 of the decoded URL.
     */
    public static String extractTokenFromLoginSuccessUrl(String url) {
        try {
            url = URLDecoder.decode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // The Java platform always supports UTF-8, so this branch cannot be reached in
            // practice.
            throw new AssertionError(e);
        }
        final String requestTokenName = "code=";
        String requestToken = url.substring(url.indexOf(requestTokenName) + requestTokenName.length());
        if (requestToken.contains("&")) {
            requestToken = requestToken.substring(0, requestToken.indexOf("&"));
        }
        return requestToken;
    }
    
	/**
	 * The permission scope that is appended unencoded to every login URL.
	 */
	private static final String EXTENDED_PERMISSIONS = "friends_birthday,offline_access,read_stream,status_update,publish_stream,xmpp_login";

    private static final String URL_LOGIN_MOBILE = "https://graph.facebook.com/oauth/authorize?client_id=%s&" +
			"redirect_uri=%s&display=touch&scope=" + EXTENDED_PERMISSIONS;
	
	/**
	 * Both values are URL-encoded before they are formatted into the template, so a redirect URI
	 * containing "?" or "&" does not break the query.
	 */
	public static String getUrlLoginMobile(String clientId, String redirectUri) {
		try {
			clientId = URLEncoder.encode(clientId, "utf-8");
			redirectUri = URLEncoder.encode(redirectUri, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		return getUrl(String.format(URL_LOGIN_MOBILE, clientId, redirectUri));
	}

    /**
     * Clears all WebView cookies before loading, so the login page starts with no stored session.
     * The CookieSyncManager instance is created first because older Android versions require it
     * before CookieManager is used.
     */
    public static void loadLoginPage(WebView webView) {
		final String url = getUrlLoginMobile(getDefaultApiKey(), URL_CALLBACK);
    	CookieSyncManager.createInstance(webView.getContext());
    	CookieManager.getInstance().removeAllCookie();
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "loading login url: " + url);
    	}
		webView.loadUrl(url);
	}

	public static final String URL_CALLBACK = "http://www.facebook.com/connect/login_success.html";
    
    public final static String URL_OAUTH_ACCESS_TOKEN = "https://graph.facebook.com/oauth/access_token?client_id=%s&redirect_uri=%s&client_secret=%s&code=%s";
    public final static String QUERY_PARAM_CODE = "code";
    public final static String QUERY_PARAM_ERROR_REASON = "error_reason";
    
    public static String getUrlOauthAccessToken(String clientId, String clientSecret, String code, String redirectUri) {
		try {
			clientId = URLEncoder.encode(clientId, "utf-8");
			clientSecret = URLEncoder.encode(clientSecret, "utf-8");
			code = URLEncoder.encode(code, "utf-8");
			redirectUri = URLEncoder.encode(redirectUri, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
		// The template takes its arguments in the order client id, redirect URI, secret, code,
		// which is not the order of the method's parameters.
		return getUrl(String.format(URL_OAUTH_ACCESS_TOKEN, clientId, redirectUri, clientSecret, code));
	}
    
    /**
     * Builds Credentials with the user's uid, display name, configuration id and access token. The
     * accessors below read these values back from credentials1, credentials5 and credentials6.
     */
    public static Credentials getCredentials(String accessToken, SocialNetworkFriend user, String id) {
    	return new Credentials(user.snFriendId, null, null, user.displayName, id, accessToken, null);
    }

    public static String getLoggedUserUid(Credentials credentials) {
    	return credentials.credentials1;
    }
    
    public static String getAccessToken(Credentials credentials) {
		return credentials.credentials6;
	}
	
    public static String getId(Credentials credentials) {
		return credentials.credentials5;
	}
    
    /**
     * Set only at the end of loadConfig; each getter below checks it.
     */
    private static boolean sConfigLoaded = false;
    /**
     * Replaced by the FacebookDefaultApplicationId parameter when loadConfig runs.
     */
    private static String sDefaultId = "0";
    /**
     * The three maps are keyed by the suffix after the first "-" of their parameter names, and
     * loadConfig adds to them without clearing them.
     */
    private final static HashMap<String, String> sApiKeys = new HashMap<String, String>();
    private final static HashMap<String, String> sApplicationIds = new HashMap<String, String>();
    private final static HashMap<String, String> sApplicationSecrets = new HashMap<String, String>();
    
	/**
	 * Base URL (scheme://host[:port][/prefix]) that replaces the host of every Facebook URL, from the
	 * FacebookBaseUrl parameter; null keeps the network's own hosts.
	 */
	private static String sBaseUrl;

	/**
	 * Gives the URL to call for one of the Facebook URLs: the same path on the configured base URL, or
	 * the URL itself when no base URL is set.
	 */
	public static String getUrl(String a_DefaultUrl) {
		if (sBaseUrl == null) {
			return a_DefaultUrl;
		}
		// Finds the first "/" after the scheme's "//", which is where the path begins. A URL whose
		// path is "/method/" becomes the base URL followed by "/method/"; a URL with no path gives
		// just the base URL.
		int pathStart = a_DefaultUrl.indexOf('/', a_DefaultUrl.indexOf("//") + 2);
		return sBaseUrl + (pathStart < 0 ? "" : a_DefaultUrl.substring(pathStart));
	}

	/**
	 * Reads the default id and base URL, then sorts the prefixed parameters into the key maps. For
	 * example, "FacebookAppSecret-2" stores its "value" entry under id "2".
	 */
	public static void loadConfig(ServiceParserConfig.TServiceParameters configParams) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "loadConfig");
		}
		sDefaultId = configParams.get("FacebookDefaultApplicationId");
		sBaseUrl = configParams.get("FacebookBaseUrl");
		for (Map.Entry<String, Map<String, String>> entry
				: (Set<Map.Entry<String, Map<String, String>>>) configParams._parameters.entrySet()) {
			final String identifier = entry.getKey();
			final String value = entry.getValue().get("value");
			if (identifier.startsWith("FacebookAPIKey-")) {
				final String id = identifier.substring(identifier.indexOf("-") + 1);
				sApiKeys.put(id, value);
			} else if (identifier.startsWith("FacebookAppId-")) {
            	final String id = identifier.substring(identifier.indexOf("-") + 1);
                sApplicationIds.put(id, value);
            } else if (identifier.startsWith("FacebookAppSecret-")) {
                final String id = identifier.substring(identifier.indexOf("-") + 1);
                sApplicationSecrets.put(id, value);
            }
		}
		sConfigLoaded = true;
	}
	
	public static String getDefaultId() {
		// Reports the call-order error without throwing and returns an empty string; the other
		// getters do the same.
		if (!sConfigLoaded) {
			Log.e("PHONEBOOK", TAG + "loadConfig() has not been called", new IllegalStateException());
			return "";
		}
		return sDefaultId;
	}
	
	public static String getDefaultApiKey() {
		if (!sConfigLoaded) {
			Log.e("PHONEBOOK", TAG + "loadConfig() has not been called", new IllegalStateException());
			return "";
		}
		// HashMap.get gives null when no API key was configured for the default id.
		return sApiKeys.get(sDefaultId);
	}
	
	public static String getDefaultApplicationSecret() {
	    if (!sConfigLoaded) {
            Log.e("PHONEBOOK", TAG + "loadConfig() has not been called", new IllegalStateException());
            return "";
        }
	    return sApplicationSecrets.get(sDefaultId);
	}
	
	public static String getDefaultApplicationId() {
        if (!sConfigLoaded) {
            Log.e("PHONEBOOK", TAG + "loadConfig() has not been called", new IllegalStateException());
            return "";
        }
        return sApplicationIds.get(sDefaultId);
    }
	
	public static String getApiKey(String id) {
		if (!sConfigLoaded) {
			Log.e("PHONEBOOK", TAG + "loadConfig() has not been called", new IllegalStateException());
			return "";
		}
		return sApiKeys.get(id);
	}
	
	public static String getApplicationSecret(String id) {
        if (!sConfigLoaded) {
            Log.e("PHONEBOOK", TAG + "loadConfig() has not been called", new IllegalStateException());
            return "";
        }
	    return sApplicationSecrets.get(id);
	}
	
	public static String getApplicationId(String id) {
        if (!sConfigLoaded) {
            Log.e("PHONEBOOK", TAG + "loadConfig() has not been called", new IllegalStateException());
            return "";
        }
        return sApplicationIds.get(id);
    }
	
	/**
	 * Collects the method name and the query parameters of one REST call. The TreeMap keeps the
	 * keys sorted, so the URL lists them in alphabetical order.
	 */
	public static class Params {
		private String methodName;
		private final TreeMap<String, String> paramMap = new TreeMap<String, String>();

		public void setMethodName(String methodName) {
			this.methodName = methodName;
		}

		public Params put(String key, String value) {
			this.paramMap.put(key, value);
			return this;
		}

		/**
		 * Appends the method name to the REST base URL, puts "?" before the first parameter and
		 * "&" before the rest, and URL-encodes only the values. For example, method "m" with
		 * params b=2 and a=1 ends in "m?a=1&b=2".
		 */
		public String toUrl() {
			final StringBuilder paramsStr = new StringBuilder(getUrl(URL_REST_SERVER));
			paramsStr.append(methodName);
			int index = 0;
			for (final Map.Entry<String, String> entry : paramMap.entrySet()) {
				if (index == 0) {
					paramsStr.append("?");
				} else {
					paramsStr.append("&");
				}
				paramsStr.append(entry.getKey());
				paramsStr.append("=");
				try {
					// A null value is logged with its key before it reaches the encoder.
					if (entry.getValue() == null) {
						Log.e("PHONEBOOK", TAG + "toUrl entry.getValue() == null for key=" + entry.getKey());
					}
					paramsStr.append(URLEncoder.encode(entry.getValue(), "utf-8"));
				} catch (UnsupportedEncodingException e) {
					throw new AssertionError(e);
				}
				index++;
			}
			return paramsStr.toString();
		}
		
		public Map<String, String> asMap() {
			// TreeMap.clone makes a shallow copy, so changing the returned map does not change
			// this builder's parameters.
			return (Map<String, String>) paramMap.clone();
		}
	}

}
