/*
 * Holds the LinkedIn access token and secret given at construction, along with a logged-in user
 * uid and a user agent string. The uid is set separately through setLoggedUserUid, and the user
 * agent starts at a fixed default until setUserAgent replaces it.
 */
package com.dalvato.socialnetwork.client.linkedin;

import android.util.Log;

import com.dalvato.app.AppConfig;

public class LinkedInClient  {

    private static final String TAG =
        LinkedInClient.class.getSimpleName() + " - ";
    
    // Default user agent...
    private static final String DEFAULT_USER_AGENT =
    	"Mozilla/5.0 (Linux; U; Android 1.5; en-us; google_sdk Build/CUPCAKE) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1";

	private String accessToken;
    private String accessTokenSecret;

    private String loggedUserUid;

    private String userAgent;
    
    public LinkedInClient(final String accessToken, final String accessTokenSecret) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "LinkedInClient");
        // Logs only whether each credential is present, so the token values never reach the log.
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "LinkedInClient, accessToken set=" + (accessToken != null));
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "LinkedInClient, accessTokenSecret set=" + (accessTokenSecret != null));
        
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
        userAgent = DEFAULT_USER_AGENT;
    }

    public String getAccessTokenKey() {
        return accessToken;
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret;
    }

    public String getLoggedUserUid() {
        // Stays null until setLoggedUserUid is called, since the constructor does not set it.
        return loggedUserUid;
    }
    
    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    public void setLoggedUserUid(final String loggedUserUid) {
    	this.loggedUserUid = loggedUserUid;
    }
}
