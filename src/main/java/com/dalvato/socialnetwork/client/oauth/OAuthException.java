package com.dalvato.socialnetwork.client.oauth;

/**
 * <code>OAuthException</code>
 * OAuthException is raised when an error occures
 *
 */
public class OAuthException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Authentication error.
     */
    public static final int TOKEN_REQUIRED = 1;
    /**
     * Server-side error.
     */
    public static final int REMOTE_ERROR = 2;
    /**
     * Request failed.
     */
    public static final int REQUEST_FAILED = 3;
    /**
     * Failed to connect.
     */
    public static final int CONNECT_FAILED = 4;
    protected int code;
    protected String response;

    /**
     * Create a <code>OAuthException</code> from an <code>Exception</code>.
     *
     * @param cause An exception that caused this exception.
     */
    public OAuthException(Exception cause) {
        super(cause);
    }

    /**
     * Create a <code>OAuthException</code> from an message.
     *
     * @param msg
     */
    public OAuthException(String msg) {
        super(msg);
    }

    /**
     * Create a <code>OAuthException</code> from an message.
     *
     * @param msg
     */
    public OAuthException(String msg, int code) {
        this(msg);
        this.code = code;
    }

    /**
     * Create a <code>OAuthException</code> from an message.
     *
     * @param msg
     */
    public OAuthException(String msg, int code, String response) {
        this(msg, code);
        this.response = response;
    }
}
