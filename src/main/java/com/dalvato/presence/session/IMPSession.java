package com.dalvato.presence.session;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IMPException;
import com.dalvato.presence.simple.SipSimpleManager;

import javax2.sdp.SessionDescription;
import javax2.sip.Dialog;
import javax2.sip.RequestEvent;
import javax2.sip.address.URI;

/**
 * Represents a SIP session
 *
 */
public abstract class IMPSession implements ISession {

	/** The log tag. */
	public String LOGTAG = "VSIP/IMPSession";
	 /** The contact of the session. */
	private String contact;

	/** The status of the SDP session. */
	private SDPSessionStatus status;

	/** The peer uri. */
	protected URI peer;

	/** the callId of the associated Dialog */
	private String callId;

	/** The dialog. */
	protected Dialog dialog;

	/** The session type */
	private SessionType type;

	/** SIP Facade */
	protected SipSimpleManager manager;

	/**
	 * Constructor.
	 *
	 * @param peer the peer record
	 * @param type the session type
	 * @param manager the manager that owns this session
	 */
	public IMPSession(URI peer, SessionType type, SipSimpleManager manager) {
		// A new session starts INACTIVE with no callId. The callId stays null until setCallId
		// binds it to a dialog.
		this.status = SDPSessionStatus.INACTIVE;
		this.peer = peer;
		this.callId = null;
		this.type = type;
		this.manager = manager;
	}

	/**
	 * Gets the session status.
	 *
	 * @return the status
	 */
	public SDPSessionStatus getSessionStatus() {
		return status;
	}

	/**
	 * Updates the session status.
	 *
	 * @param status the new status
	 */
	public void setSessionStatus(SDPSessionStatus status) {
		this.status = status;
	}

	/**
	 * Gets the peer.
	 *
	 * @return the peer
	 */
	public URI getPeer() {
		return peer;
	}

	/**
	 * Returns the associated Dialog callId
	 */
	public String getCallId() {
		return callId;
	}

	/**
	 * Sets the associated Dialog callId
	 */
	public void setCallId(String callId) {
		this.callId = callId;
	}

	/**
	 * Gets the session type.
	 *
	 * @return the session type
	 */
	public SessionType getType() {
		return this.type;
	}

	/**
     * @param dia the dialog to set
     */
    public void setDialog(Dialog dia) {
    	// A null dialog is still stored, and only a warning is logged, so getDialog may return
    	// null afterwards.
    	if (dia == null) {
    		AbstractIMPManager.logw(LOGTAG, "warning: dialog set is null;");
    	}
        dialog = dia;
    }

	/**
     * @return the dialog
     */
    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Each subclass must handle the remote SDP together with the request that carried it.
     */
    public abstract void update(SessionDescription remoteSDP,
			RequestEvent request) throws IMPException;

	/**
	 * @param ctc the contact to set
	 */
	public void setContact(String ctc) {
		contact = ctc;
	}

	/**
	 * @return the contact
	 */
	public String getContact() {
		return contact;
	}

	/**
	 * Sets the state of the session
	 *
	 * @param state
	 * @return the previous state (in case it needs to be reseted)
	 */
	public SDPSessionStatus setState(SDPSessionStatus state) {
		// This returns the replaced status so a caller can restore it. setSessionStatus makes the
		// same change but returns nothing. Neither setter checks whether the transition is
		// allowed.
		SDPSessionStatus old = status;
		status = state;
		return old;
	}

}
