package com.dalvato.socialnetwork.client.myspace;

/**
 * The Exception type thrown by the MySpace API client.
 */
public class MySpaceException extends RuntimeException {
    /**
     * Unchecked, so callers need not declare it. The message-only constructor leaves code at 0,
     * which matches none of the constants below, and response null.
     */
    private static final long serialVersionUID = 1L;

    /** Description of error by REST service */
    protected String response;

    /** Code of error */
    protected int code;

    /** A token is needed for user's authentication */
    public static final int TOKEN_REQUIRED = 1;
    /** Remote service return an error */
    public static final int REMOTE_ERROR = 2;
    /** Bad request */
    public static final int REQUEST_FAILED = 3;
    /** Could not connect to remote server */
	public static final int CONNECT_FAILED = 4;

    /** Constructor for description error */
    public MySpaceException(String message) {
        super(message);
    }

    /** Construct a MySpaceException with code error */
    public MySpaceException(String message, int code) {
        // Constructors chain, so each one sets only the field it adds.
        this(message);
        this.code = code;
    }

    /** Construct a MySpaceException with code error and with response of request */
    public MySpaceException(String message, int code, String response) {
        this(message, code);
        this.response = response;
    }
}
