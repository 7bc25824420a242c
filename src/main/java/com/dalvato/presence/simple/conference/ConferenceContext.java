/*
 * Holds the state of one conference subscription, stored in the notify manager's map under its
 * contact URI. The manager reads and replaces the dialog so that later SUBSCRIBE requests reuse
 * it, or clears it to force a new one. It keeps the last merged conference info between NOTIFY
 * messages, along with the granted expiry and a flag that is set before an unsubscribe is sent.
 */
package com.dalvato.presence.simple.conference;

import javax2.sip.Dialog;

public  class ConferenceContext 
 {
	private ConferenceInfo conferenceInfo;
	private Dialog dialog;
	private int grantedExpires;
	/**
	 * False until set; the manager sets it true in stop() and resets it to false at the start of
	 * each sendConferenceSubscribe call.
	 */
	protected boolean terminationRequested = false;
	/**
	 * Also the key of this context in the manager's map, so changing it here does not move the
	 * entry.
	 */
	private String conferenceContactURI;

	/**
	 * creates a new conference context, for a given conference URI
	 */
	public ConferenceContext(String conferenceContactURI)	{
		this.conferenceContactURI = conferenceContactURI;
	}

	public ConferenceInfo getConferenceInfo() {
		return conferenceInfo;
	}

	public Dialog getDialog() {
		return dialog;
	}

	public void setConferenceInfo(ConferenceInfo conferenceInfo) {
		this.conferenceInfo = conferenceInfo;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	/**
	 * @return the conferenceContactURI
	 */
	public String getConferenceContactURI() {
		return conferenceContactURI;
	}

	/**
	 * @param conferenceContactURI
	 *            the conferenceContactURI to set
	 */
	public void setConferenceContactURI(String conferenceContactURI) {
		this.conferenceContactURI = conferenceContactURI;
	}

	public void setTerminationRequested(boolean terminate) {
		terminationRequested = terminate;
	}

	public boolean terminationRequestedByUser() {
		return terminationRequested;
	}

	/**
	 * @return the grantedExpires
	 */
	public int getGrantedExpires() {
		return grantedExpires;
	}

	/**
	 * @param grantedExpires
	 *            the grantedExpires to set
	 */
	public void setGrantedExpires(int grantedExpires) {
		this.grantedExpires = grantedExpires;
	}
}
