package com.dalvato.socialnetwork;

/**
 * Thrown when an IO error occurs while contacting the social network, or
 * something unexpected or unavoidable can occur.
 * <p>
 * See the {@link Throwable#getCause()} for more details.
 */
public class IOSocialNetworkException extends SocialNetworkException {

    /**
     * Keep this value fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 8938322588337387121L;

    /**
     * Initializes a {@link IOSocialNetworkException}.
     * 
     * @param cause
     *            the cause of this exception.
     */
    public IOSocialNetworkException(Throwable cause) {
        // The only constructor, so a cause is always supplied.
        super(cause);
    }
}
