package com.dalvato.socialnetwork;

import android.net.Uri;

/**
 * Thrown when credentials provided for the Reference User are invalid on a
 * social network.
 * 
 * @see SocialNetworkException
 */
public class InvalidCredentialsSocialNetworkException extends SocialNetworkException {

    private static final long serialVersionUID = 7258955567500227821L;

    /**
     * The account concerned with this exception.
     */
    private Uri mAccount;

    /**
     * Initializes a {@link InvalidCredentialsSocialNetworkException}.
     * 
     * @param cause
     *            the cause of this exception.
     */
    public InvalidCredentialsSocialNetworkException(Throwable cause) {
        // Only a cause can be supplied. The account has to be attached afterwards with setAccount.
        super(cause);
    }

    /**
     * Gets the account the exception is bring on.
     * 
     * @return the exception's account.
     */
    public Uri getAccount() {
        return mAccount;
    }

    /**
     * Sets the account this exception is bring on.
     * 
     * @param account
     *            the exception's account.
     */
    public void setAccount(Uri account) {
        mAccount = account;
    }
}
