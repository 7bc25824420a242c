package com.dalvato.presence.session;

import com.dalvato.presence.IMPException;

import javax2.sdp.SessionDescription;
import javax2.sip.Dialog;
import javax2.sip.RequestEvent;
import javax2.sip.address.URI;

/**
 * Represents an IMP session
 *
 */
public interface ISession {

	/** The type of session. */
	public enum SessionType {
        /**
         * UNKNOWN is declared first, so it has ordinal 0.
         */
        UNKNOWN,
		CHAT,
		FILE_TRANSFER,
		VIDEOSHARING,
		VIDEOTELEPHONY
	}

	/** The state of the session. */
	public enum SDPSessionStatus {
		/**
		 * IMPSession starts every session in INACTIVE. The shown setters accept any of these
		 * values in any order, with no transition rules.
		 */
		INACTIVE, WAITING_ACK, ACTIVE, UNKNOWN,
		WAITING_UI_RESPONSE, // to start an asynchronous action before answering
		/**
		 * TERMINATED is declared last. Nothing in the shown setters stops a session from leaving
		 * it.
		 */
		TERMINATED
	}

	/** Gets the session status */
	SDPSessionStatus getSessionStatus();
	/** Sets the session status */
	void setSessionStatus(SDPSessionStatus status);
	/** Gets the peer identification */
	URI getPeer();
	/** Gets the callId of the associated Dialog */
	String getCallId();
	/** Sets the callId of the associated Dialog */
	void setCallId(String callId);
	/** Gets the session type */
	SessionType getType();
	/** Sets the dialog */
    void setDialog(Dialog dia);
	/** Gets the dialog */
    Dialog getDialog();
    /** Sets the contact */
	void setContact(String contactUri);
	/** Gets the contact */
	String getContact();

	/** Builds the session description that will be sent as the body of the INVITE */
	String buildSessionDescription(String localIp) throws IMPException;

	/**
	 * Connect to the IMP session server.
	 */
	boolean connect() throws IMPException;

	/**
	 * Update the IMP session with a notification from the server.
	 */
	void update(SessionDescription remoteSDP, RequestEvent request) throws IMPException;

	/**
	 * Accepts a session from the other peer.
	 * @param localIp IP address
	 */
	void accept(String localIp) throws IMPException;

	/**
	 * Refuses a session from the other peer.
	 */
	void refuse() throws IMPException;

	/**
	 * Cancels a session from the other peer.
	 */
	void cancel() throws IMPException;

	/**
	 * Closes the IMP session.
	 */
	void closeSession();

}
