/*
 * Manages video sessions with peers over SIP, keeping them in the inherited sessions map as a list
 * per peer id, which SipUtils derives from the peer URI. An incoming INVITE goes through
 * startRequested, which updates or replaces any session of that type, binds the session to its
 * call ID and dialog, and tells the event listener the call is ringing. The answer to an outgoing
 * INVITE reaches startSessionResp, and the ACK reaches acknowledgedStart. Both of these and the
 * accept and refuse methods find the session by call ID, so attaching that ID must come first.
 */
package com.dalvato.presence.simple.videovoice;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IMPException;
import com.dalvato.presence.IRCSEventListener;
import com.dalvato.presence.session.ISession;
import com.dalvato.presence.session.ISessionManager;
import com.dalvato.presence.session.IVideoEngine;
import com.dalvato.presence.simple.RCSServiceManager;
import com.dalvato.presence.simple.SipSimpleManager;
import com.dalvato.presence.simple.SipUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax2.sdp.SessionDescription;
import javax2.sip.Dialog;
import javax2.sip.RequestEvent;
import javax2.sip.address.URI;

public class VideoVoiceManager extends RCSServiceManager implements ISessionManager {
	
	// the sip stack manager
	private SipSimpleManager manager;
	     
	/**
	 * Returns the first session in the peer's list with a matching type. If none matches and
	 * create is true, it builds a VideoSession from the engine and request event and appends it; a
	 * peer with no list gets a new one, stored only once it holds that session. Returns null when
	 * nothing matches and create is false.
	 */
	public ISession getSession(URI recipient, ISession.SessionType type, IVideoEngine ve, RequestEvent re, boolean create) {
		List<ISession> list= sessions.get(SipUtils.idFromUri(recipient.toString()));
		ISession theSession = null;
		if(list!=null) {
			Iterator<ISession> it = list.iterator();
			while(it.hasNext()) {
				ISession item = it.next();
				if(item.getType() == type) {
					theSession=item;
					break;
				}
			}
			if(theSession==null && create) {
				//Alright then, create a new session, attach it to the hashmap and return it
				theSession = new VideoSession(recipient, type, manager, ve ,re);
				list.add(theSession);
				printSessions();
			}
		} else {
			if(create) {
				list = new ArrayList<ISession>(2);
				theSession= new VideoSession(recipient, type, manager, ve, re);
				list.add(theSession);
				sessions.put(SipUtils.idFromUri(recipient.toString()), list);
				printSessions();
			}
		}
		return (VideoSession)theSession;
	}
	
	public VideoVoiceManager(SipSimpleManager manager) {
		super(manager);
		this.manager=manager;
	}
	
	/**
	 * Lookup only: never creates, so the result is null when the peer has no session of this type.
	 */
	@Override
	public ISession getSession(URI recipient, ISession.SessionType type) {
		return getSession(recipient, type, null, null, false);
	}
	
	@Override
	public void startRequested(URI initiator, ISession.SessionType type, SessionDescription sdp, String cid, RequestEvent requestEvent, Map<Object, Object> extra) 
		throws IMPException {
		// An existing session with the same call ID makes this INVITE a re-INVITE on the current
		// call. Any other call ID means a second call with the peer, so the old session is stopped
		// first.
		VideoSession session = (VideoSession) getSession(initiator, type);
		if(session !=null ) {
			if(Objects.equals(cid, session.getCallId())) {
				AbstractIMPManager.logi("MSRPManager","Session UPDATE (RE-INVITE) " + initiator + ":" + type);
				session.update(sdp, requestEvent);
			} else {
				AbstractIMPManager.logw("VideoVoiceManager", "A single session is allowed per peer and per type, killing existing one "+initiator+":"+type);
				// Stopping by call ID is tried first; if the manager returns null, stopping by
				// peer URI follows, and a negative result from that is only logged.
				ISession s=manager.stopSessionByCallid(session.getCallId(), ISession.SessionType.VIDEOSHARING);
				if (s == null) {
					AbstractIMPManager.logw("VideoVoiceManager", "Failed to stop session by callid" + session.getCallId() + " try "
							+ "to stop by uri: " + initiator + "and type:" + type);
					int ret = stopSession(initiator, ISession.SessionType.VIDEOSHARING);
					if (ret < 0) {
						AbstractIMPManager.logw("VideoVoiceManager", "Failed to stop session by uri");
					}
				}
			}
		}
		// For a re-INVITE this returns the same session again; otherwise it returns a new
		// VideoSession unless the stopped one is still listed for the peer.
		session=(VideoSession)getSession(initiator, type, null, requestEvent, true);
		session.setRequestEvent(requestEvent);
		session.setCallId(cid);
		Dialog dia = requestEvent.getDialog();
		// Binding call ID and dialog here is what lets the accept, refuse, response and ACK
		// handlers find this session through getSessionByCallId.
		attachSessionToCall(session, cid, dia);
		printSessions();
		session.setSessionStatus(ISession.SDPSessionStatus.WAITING_UI_RESPONSE);
		IRCSEventListener evli = (IRCSEventListener) getManager().getAggregatedEventListener();
	    evli.ringingVideocall(initiator.toString(), sdp, cid);
	}
	
	@Deprecated
	public void acceptVideoCall(String callId, IVideoEngine ve) throws IMPException {
		VideoSession sess= (VideoSession)getSessionByCallId(callId);
		if(sess!=null) {
			sess.accept(ve);
		} else {
			throw(new IMPException("VideoVoiceManager: no such session. Acceptation came too late for callid "+ callId));
		}
	}
	
	@Deprecated
	public void refuseVideoCall(String callId) throws IMPException {
		VideoSession sess = (VideoSession)getSessionByCallId(callId);
		if(sess!=null) {
			sess.refuse();
		} else {
			throw(new IMPException("VideoVoiceManager: no such session. Refusal came too late for callid "+ callId));
		}
	}	
	
	@Override
	public int startSessionResp(URI peer, String callId, Dialog dia, SessionDescription sdp, Map <Object, Object> extra) throws IMPException {
		VideoSession session = (VideoSession) this.getSessionByCallId(callId);
		if(session!=null) {
			attachSessionToCall(session, callId, dia);
			session.setup(sdp);
			return 0;
		} else {
			AbstractIMPManager.loge("VideoVoiceManager","Received a response to INVITE but session was garbaged. Message ignored.");
			return -1;
		}
	}
	
	@Override
	public void acknowledgedStart(String id, URI peer, String callId) throws IMPException {
		VideoSession sess= (VideoSession) this.getSessionByCallId(callId);
		if(sess==null) {
			AbstractIMPManager.loge("VideoVoiceManager", "ACK rteceived but associated session was not found (already destroyed?) peer uri=" + peer);
		} else {
			sess.setContact(id);
			AbstractIMPManager.loge("VideoVoiceManager", "ACK RECEIVED => WILL START  SESSION=" + peer);
			sess.connect();
		}
	}
	
	
	@Override
	public String getServiceCapsSDP() {
		StringBuilder buf = new StringBuilder(100);
		buf.append("m=video 0 RTP/AVP 96\r\n");
		buf.append("a=rtpmap:96 h263-2000\r\n");
		return buf.toString();
	}

}
