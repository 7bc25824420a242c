package com.dalvato.presence.simple;

/**
 * REGISTER status change event
 */
class RegistrationStateChangeEvent
{
    /*
     * Reasons for changing registration status
     */
    public static final int REASON_USER_REQUEST = 0; // used also for end user
                                                     // requested REGISTER

    public static final int REASON_AUTHENTICATION_FAILED = 1;

    public static final int REASON_MULTIPLE_LOGINS = 2;

    public static final int REASON_NON_EXISTING_USER_ID = 3;

    public static final int REASON_CLIENT_LIMIT_REACHED_FOR_IP = 4;

    public static final int REASON_RECONNECTION_RATE_LIMIT_EXCEEDED = 5;

    /**
     * Codes are not contiguous: 7 is unused, SERVER_NOT_FOUND is 8, and -1 marks an unspecified
     * reason, which is the field's default.
     */
    public static final int REASON_INTERNAL_ERROR = 6; // if generic error for
                                                       // instance
    public static final int REASON_NOT_SPECIFIED = -1;

    public static final int REASON_SERVER_NOT_FOUND = 8;

    /*
     * Registration error code
     */
    private int reasonCode = REASON_NOT_SPECIFIED;
}
