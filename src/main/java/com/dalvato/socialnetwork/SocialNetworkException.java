package com.dalvato.socialnetwork;

/**
 * Base of every error raised while talking to a social network: IO problems,
 * invalid or expired credentials, or an unexpected answer. It may carry the id
 * of the account being processed when it was raised.
 * 
 * @see IOSocialNetworkException
 * @see InvalidCredentialsSocialNetworkException
 * @see CredentialsExpiredSocialNetworkException
 */
public class SocialNetworkException extends Exception {

    /**
     * Keep this value fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = -2412386312497562907L;

    /**
     * The id of the account concerned, or -1 when unknown.
     */
    private long mAccountId = -1;

    /**
     * Initializes a {@link SocialNetworkException}.
     * 
     * @param detailMessage
     *            the detail message.
     */
    public SocialNetworkException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Initializes a {@link SocialNetworkException}.
     * 
     * @param throwable
     *            the cause of this exception.
     */
    public SocialNetworkException(Throwable throwable) {
        super(throwable);
    }

    /**
     * Initializes a {@link SocialNetworkException}.
     * 
     * @param detailMessage
     *            the detail message.
     * @param throwable
     *            the cause of this exception.
     */
    public SocialNetworkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    /**
     * Gets the id of the account this exception was raised for.
     * 
     * @return the account id, or -1 when unknown.
     */
    public long getAccountId() {
        return mAccountId;
    }

    /**
     * Sets the id of the account this exception was raised for.
     * 
     * @param a_AccountId
     *            the account id.
     */
    public void setAccountId(long a_AccountId) {
        mAccountId = a_AccountId;
    }
}
