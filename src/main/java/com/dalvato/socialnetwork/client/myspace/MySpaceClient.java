/*
 * Holds one MySpace session's OAuth access token and secret, which are fixed when the object is
 * built, plus a user-agent string and the logged user's id, which can be set later. The id stays
 * null until setLoggedUserUid is called.
 */
package com.dalvato.socialnetwork.client.myspace;

import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * MySpaceClient holds the OAuth access token and secret of the logged MySpace user.
 * 
 */
public class MySpaceClient {
    private static final String TAG = MySpaceClient.class.getSimpleName() + " - ";
    private String accessToken;
    private String accessTokenSecret;

    /**
     * Set to DEFAULT_USER_AGENT by the constructor; setUserAgent replaces it with whatever it is
     * given, null included.
     */
    private String userAgent;

    private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 1.5; en-us; google_sdk Build/CUPCAKE) " +
        "AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1";

    /**
     * Null until setLoggedUserUid is called; getLoggedUserUid returns it unchanged.
     */
    private String loggedUserUid;

    public MySpaceClient(String accessToken, String accessTokenSecret) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "MySpaceClient");
            // The debug logs show only whether each token is non-null, so the token values never
            // reach the log.
            Log.d("PHONEBOOK", TAG + "MySpaceClient, accessToken set=" + (accessToken != null));
            Log.d("PHONEBOOK", TAG + "MySpaceClient, accessTokenSecret set=" + (accessTokenSecret != null));
        }

        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;

        // force the default user agent
        userAgent = DEFAULT_USER_AGENT;
    }

    public String getAccessTokenKey() {
        return accessToken;
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret;
    }

    public String getLoggedUserUid() {
        return loggedUserUid;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setLoggedUserUid(String loggedUserUid) {
        this.loggedUserUid = loggedUserUid;
    }
}
