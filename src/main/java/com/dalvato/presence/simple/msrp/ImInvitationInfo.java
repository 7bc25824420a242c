/*
 * Pairs an invitation's session description with its conference participant list; the two-argument
 * constructor sets both at once, while the empty constructor leaves both null until the setters
 * fill them.
 */
package com.dalvato.presence.simple.msrp;

import javax2.sdp.SessionDescription;

public class ImInvitationInfo {

	private SessionDescription sessionDesc;

	private ConferenceParticipantList participants;

	public ImInvitationInfo() {
	}

	public ImInvitationInfo(SessionDescription sd, ConferenceParticipantList participants) {
		sessionDesc = sd;
		this.participants = participants;
	}

	public void setSessionDesc(SessionDescription sessionDesc) {
		this.sessionDesc = sessionDesc;
	}

	public void setParticipants(ConferenceParticipantList participants) {
		this.participants = participants;
	}

	public SessionDescription getSessionDescription() {
		return sessionDesc;
	}

	public ConferenceParticipantList getParticipants() {
		return participants;
	}
}
