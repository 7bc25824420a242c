/*
 * Holds a session key, secret and user id, and turns them into one pipe-separated string and back
 * again.
 */
package com.dalvato.socialnetwork.client.facebook;

public final class Session {
    public final String sessionKey;
    public final String secret;
    public final String loggedUserUid;

    public Session(String sessionKey, String secret, String loggedUserUid) {
        this.sessionKey = sessionKey;
        this.secret = secret;
        this.loggedUserUid = loggedUserUid;
    }

    public String encode() {
        return sessionKey + "|" + secret + "|" + loggedUserUid;
    }

    public static Session decode(String encoded) {
        // The pipe is escaped because split takes a regex. Fields must not contain a pipe, and
        // trailing empty tokens are dropped, so an empty user id leaves fewer than three tokens
        // and throws ArrayIndexOutOfBoundsException.
        String[] tokenized = encoded.split("\\|");
        return new Session(tokenized[0], tokenized[1], tokenized[2]);
    }

    @Override
    public String toString() {
        return "Session [sessionKey=" + sessionKey + ", secret=" + secret + ", loggedUserUid=" + loggedUserUid + "]";
    }
}
