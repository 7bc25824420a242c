package com.dalvato.socialnetwork;

/**
 * Thrown when credentials of the Reference User have expired on a social
 * network.
 * 
 * @see SocialNetworkException
 */
public class CredentialsExpiredSocialNetworkException extends SocialNetworkException {

    /**
     * Keep this value fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 3556028437183946053L;

    /**
     * Initializes a {@link CredentialsExpiredSocialNetworkException}.
     * 
     * @param detailMessage
     *            the detail message.
     * @param throwable
     *            the cause of this exception.
     */
    public CredentialsExpiredSocialNetworkException(String detailMessage,
            Throwable throwable) {
        // Message and cause are passed unchanged to SocialNetworkException.
        super(detailMessage, throwable);
    }

    /**
     * Initializes a {@link CredentialsExpiredSocialNetworkException}.
     * 
     * @param detailMessage
     *            the detail message.
     */
    public CredentialsExpiredSocialNetworkException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Initializes a {@link CredentialsExpiredSocialNetworkException}.
     * 
     * @param throwable
     *            the cause of this exception.
     */
    public CredentialsExpiredSocialNetworkException(Throwable throwable) {
        super(throwable);
    }
}
