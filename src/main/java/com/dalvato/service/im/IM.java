package com.dalvato.service.im;

import com.dalvato.contact.ContactHandle;

/**
 * Interface for managing IM service object
 *
 */
public interface IM {
    public static final String IM_SHARE_OBJECT = "IMShareObject";

    /**
     * Get the IM connection status
     * @return true if connected else false
     */
    boolean getConnectionStatus();

    /**
     * Send an IM message
     * @param a_ContactHandle the contact handle
     * @param a_Uri the uri
     * @param a_strMessage the text message
     * @param a_iID the message id, -1 if none
     */
    void sendIMMessage(ContactHandle a_ContactHandle, String a_Uri, String a_strMessage, long a_iID);

    /**
     * Send Bye
     */
    void sendBye(String a_strUri);
}
