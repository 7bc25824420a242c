package com.dalvato.presence.simple.videovoice;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IMPException;
import com.dalvato.presence.IRCSEventListener;
import com.dalvato.presence.session.IMPSession;
import com.dalvato.presence.session.ISession;
import com.dalvato.presence.session.IVideoEngine;
import com.dalvato.presence.simple.SipSimpleManager;

import javax2.sdp.SessionDescription;
import javax2.sip.RequestEvent;
import javax2.sip.address.URI;
import javax2.sip.message.Response;

/**
 * Holds the INVITE's request event so that accept and refuse can answer on that request's server
 * transaction.
 */
public class VideoSession extends IMPSession {
	private IVideoEngine vengine;
	private RequestEvent requestEvent;
	
	public VideoSession(URI peer, ISession.SessionType type, SipSimpleManager manager, IVideoEngine ve, RequestEvent re) {
		super(peer, type, manager);
		this.vengine=ve;
		this.requestEvent = re;
	}
	
	public void setRequestEvent(RequestEvent re) {
		this.requestEvent = re;
	}
	
	@Override
	public String buildSessionDescription(String localIP) throws IMPException {
		// Needs a non-null vengine. Sessions created by startRequested get a null engine until the
		// deprecated accept(IVideoEngine) sets one.
		return vengine.getSessionDocument(localIP);
	}
	
	@Override
	public void closeSession() {
		// The guard is needed because vengine is null for incoming sessions that were never given
		// an engine.
		if(vengine!=null) {
			vengine.stop();
		}
	}

	@Deprecated
	public void accept(IVideoEngine ve) {
		this.vengine=ve;
		String localSDP = vengine.getSessionDocument(manager.getOwnAddress());
		manager.sendResponse(Response.OK, requestEvent.getRequest(), requestEvent.getServerTransaction(),false, localSDP, "application", "sdp");
		AbstractIMPManager.logd("VideoSession", "Sent 200 OK to " + getCallId() + "with SDP document" + localSDP);
		// The video does not start here. It starts in connect(), once the ACK for this 200 OK
		// arrives.
		setState(ISession.SDPSessionStatus.WAITING_ACK);
	}
	
	@Override
	public void accept(String localSDP) {
		manager.sendResponse(Response.OK, requestEvent.getRequest(), requestEvent.getServerTransaction(),false, localSDP, "application", "sdp");
		AbstractIMPManager.logd("VideoSession", "Sent 200 OK to " + getCallId() + "with SDP document" + localSDP);
		setState(ISession.SDPSessionStatus.WAITING_ACK);
	}
	
	@Override
	public void refuse() {
		// 603 is Decline. The session is marked TERMINATED straight away, since no ACK-driven
		// start follows a refusal.
		manager.sendResponse(Response.DECLINE, requestEvent.getRequest(), requestEvent.getServerTransaction(),false);
		AbstractIMPManager.logd("VideoSession", "Sent DECLINE to " + getCallId());
		setState(ISession.SDPSessionStatus.TERMINATED);
	}
	
	
	
	public void setup(SessionDescription sd) {
		AbstractIMPManager.logd("VideoSession", "Session initialized callid="+getCallId()+ " remoteSd="+sd);
		vengine.init(sd);
	}
	
	@Override
	public boolean connect() throws IMPException {
		AbstractIMPManager.logd("VideoSession", "ACK was received or sent: can start the video now callid= "+getCallId());
		IRCSEventListener evli = (IRCSEventListener) manager.getAggregatedEventListener();
	    evli.startedCall(getCallId(), getType());
		vengine.start();
		return true;
	}
	
	@Override
	public void update(SessionDescription sd, RequestEvent requestEvent) throws IMPException {
		AbstractIMPManager.logd("VideoSession","Session update, new SDP="+sd + "callid=" + getCallId());
		// A re-INVITE carries a new server transaction, so later responses must use this event
		// rather than the first one.
		this.requestEvent = requestEvent;
		vengine.update(sd);
	}

	@Override
	public void cancel() {
		// Uses the contact set in acknowledgedStart, so it relies on that having run first.
		manager.sendCancel(getPeer(), getContact(), getCallId());
	}
}
