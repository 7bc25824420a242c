package com.dalvato.presence.session;

import com.dalvato.presence.IMPException;

import java.util.Map;

import javax2.sdp.SessionDescription;
import javax2.sip.Dialog;
import javax2.sip.RequestEvent;
import javax2.sip.address.URI;

/**
 * ISessionManager defines what is needed from a Session Manager for a SIP Simple Facade.
 *
 */
public interface ISessionManager {

	String getSessionId(String peer) throws IMPException;

	/**
     * Gets the service capabilities returned in the SDP body
     */
    String getServiceCapsSDP();

	/**
	 * Extra response headers are passed as an untyped map. Keys and values are plain Objects.
	 */
	int startSessionResp(URI aPeer, String contact, Dialog dialog, SessionDescription sd,
	        Map<Object, Object> extraResponseHeaders) throws IMPException;
	/**
	 * This method stops the session which type is the given type
	 *
	 * @param PeerURI the peer id
	 * @param type of the session
	 * @throws IMPException If a problem occurs
	 */
	int stopSession(URI PeerURI, ISession.SessionType type) throws IMPException;
	/**
	 * This overload locates the session by Dialog callId and returns it, unlike the peer/type
	 * variant, which returns an int.
	 */
	ISession stopSession(String ownerCallId) throws IMPException;
	/**
	 * This method stops a session by callId
	 *
	 * @param ownerCallId the callId
	 * @throws IMPException If a problem occurs
	 */
	void stopRequested(String ownerCallId) throws IMPException;

	/**
	 * To be called by SipSimpleManager contextually to onAckReceived callback
	 */
	void acknowledgedStart(String ownerCallId, URI aPeer, String contact)
	        throws IMPException;


    void stop() throws IMPException;
    void startRequested(URI aPeer, ISession.SessionType typeOfSession,
	        SessionDescription sdpDescription, String contact,
	        RequestEvent requestEvent,
	        Map<Object, Object> extraResponseHeaders) throws IMPException;

	/**
	 * Answers whether the session keyed by this Dialog callId belongs to this manager.
	 */
	boolean ownsSession(String callId);
}
