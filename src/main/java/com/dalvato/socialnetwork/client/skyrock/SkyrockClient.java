package com.dalvato.socialnetwork.client.skyrock;

import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * A session key retrieved after authentication transaction needs to be stored in
 * this object to be used for making subsequent server requests.
 */
public class SkyrockClient {

    /** Tag for trace. @{ */
    private static final String TAG = SkyrockClient.class.getSimpleName() + " - ";
    /** @} */

    /** An user agent to be used as an Http header. */
    private static final String DEFAULT_USER_AGENT =
        "Mozilla/5.0 (Linux; U; Android 1.5; en-us; google_sdk Build/CUPCAKE) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1";

    /** Session key of the user. */
    private String sessionKey;

    /** User agent. */
    private String userAgent;

    /**
     * Constructor.
     *
     * @param sessionKey Session key of an user.
     */
    public SkyrockClient(String sessionKey) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "SkyrockClient");
            Log.d("PHONEBOOK", TAG + "SkyrockClient, sessionKey=" + 
                    (sessionKey != null ? "***" : null));
        }
        this.sessionKey = sessionKey;
        this.userAgent = DEFAULT_USER_AGENT;
    }

    /**
     * Set the session key to connect to the service.
     *
     * @param sessionKey The session key to use when connecting to the service.
     */
    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }
    
    public String getSessionKey() {
        return this.sessionKey;
    }

    /**
     * Set user agent.
     *
     * @param userAgent String to send in the User-Agent http header on request.
     */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
