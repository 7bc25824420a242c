/*
 * Implements both the RCS event listener and the video engine, logging callbacks through
 * AbstractIMPManager's static logger. When a video call rings, it accepts the call on a background
 * thread and passes itself as the engine. It then serves a fixed H.263 SDP offer, built by
 * testBuildSessionDescription around the IP passed to getSessionDocument. The other engine and
 * session callbacks only log.
 */
package com.dalvato.presence;

import static com.dalvato.presence.AbstractIMPManager.logd;
import static com.dalvato.presence.AbstractIMPManager.logi;

import com.dalvato.presence.session.ISession;
import com.dalvato.presence.session.IVideoEngine;
import com.dalvato.presence.simple.SipSimpleManager;
import com.dalvato.presence.simple.rls.IRLSPresenceInfo;
import com.dalvato.presence.simple.watcher.IWatcherInfo;

import java.util.Date;

import javax2.sdp.SessionDescription;

public class DebugEventListener implements IRCSEventListener,IVideoEngine {

	/**
	 * Used only to accept ringing video calls.
	 */
	private SipSimpleManager manager;

	
	public DebugEventListener(SipSimpleManager manager) {
		this.manager = manager;
	}
	@Override
	public void messageReceived(String from, String body, long sent,String id) {
		logd("DebugEventListener", "Message received from:" + from+" - body:"+body+"at: "+new Date(sent));
	}
	@Override
	public void rosterChanged() {
		logd("DebugEventListener", "Roster changed callback:");
	}
	@Override
	public void stateChanged(int stateCode, String stateMessage, Object[] optionalField) {
		// Reads optionalField[0] to [2], so the array must be non-null with at least three entries
		// or this throws.
		logd("DebugEventListener", "stateChanged called, type:"+stateCode+"arg1:"+stateMessage+"arg2[0]:"+optionalField[0]+"arg2[1]:"+optionalField[1]+"arg2[2]:"+optionalField[2]);
	}
	public void invitationReceived(String participant, Object[] invitation) {
		// The same three-entry requirement applies to invitation.
		logd("DebugEventListener", "invitationReceived callback: from="+participant+"args:args[0]:"+invitation[0]+"args[1]:"+invitation[1]+"args[2]:"+invitation[2]);
	}
	@Override
	public void messageReceived(IMPMessage message, String group) {
		logd("DebugEventListener", "Message received from:"+message.getFrom()+" - id:"+message.getId()+" - body:"+message.getBody()+"at: "+new Date(message.getSentDateMillis()));
	}
	@Override
	public void presenceChanged(IRLSPresenceInfo presence) {
		logi("DebugEventListener","RCS presence changed:"+presence.toString());
	}
	@Override
	public void watchersChanged(IWatcherInfo watchers) {
		logi("DebugEventListener","RCS watcher info changed: watcher list is ="+watchers.toString());
	}
	public String ringingVideocall(String peer, String callId) {
		logd("DebugEventListener", "ringingVideocall peer::"+peer+"SDP document= - id:"+callId);
		// Always returns null.
		return null;
	}
	public void terminatedVideocall(String callId) {
		logd("DebugEventListener", "ringingVideocall callid::"+callId);
	}
	@Override
	public void ringingVideocall(final String peer, final SessionDescription sdpCapabilities, 
			final String callId) {
		logd("DebugEventListener", "ringingVideocall peer::"+peer);
		// A separate thread lets this callback return before acceptVideoCall runs, so the caller
		// is not held while the call is set up.
		Thread t=new Thread(){
			@Override
			public void run() {
				try {
					logd("SipSimpleManager", "TEST NEW THREAD WITH Accept");
					manager.acceptVideoCall(callId, DebugEventListener.this);
				} catch (Throwable e) {					
					logd("SipSimpleManager", "TEST NEWTHREAD WITH",e);
				} 
			}					
		};
		// Lowest priority, so the accept competes least with other threads.
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		
	}
	@Override
	public String getSessionDocument(String IP) {
		logd("Test Video Engine", "getSessionDocument, IP="+IP);
		String ret=null;
		try {
			// The SDP carries the given IP. On IMPException
			// this returns null.
			ret = testBuildSessionDescription(IP);
		} catch (IMPException e) {
			e.printStackTrace();
		}
		return ret;
	}
	private int getLocalRtpAudioPort() {
		return 8550;
	}
	private int getLocalRtpVideoPort() {
		return 10550;		
	}
	
	/**
	 * Builds the SDP line by line, each line ended by CRLF as SDP requires: version, origin,
	 * session name, connection, timing, then one video media section with its attributes. localIP
	 * appears in both the o= and c= lines.
	 */
	public String testBuildSessionDescription(String localIP) throws IMPException {
		StringBuilder sessionInfo = new StringBuilder(100);

		
		// ==============================================
		// SDP version
		sessionInfo.append("v=0\r\n");
		
		// ===============================================
		/*
		The "o=" field gives the originator of the session (her username
		and the address of the user's host)
		*/
		long sid = System.currentTimeMillis();
		// Origin fields in order are username "-", a session id from the current time in
		// milliseconds, session version 1234, then network type, address type and address; two
		// calls in the same millisecond get the same id.
		sessionInfo.append("o=")
				.append("-").append(' ')
				.append(sid).append(' ')
				.append("1234").append(' ')
				.append("IN IP4 ")
				.append(localIP)
				.append("\r\n");
		
		// ===============================================
		// SDP Session name
		sessionInfo.append("s=-\r\n");

		// ===============================================
		// IP of the client to receive the RTP stream
		sessionInfo.append("c=IN IP4 ").append(localIP).append("\r\n");

		// ============================================
		// Time for the active session
		sessionInfo.append("t=0 0\r\n");

		// Media declaration : video
		sessionInfo.append("m=video ").append(10000).append(" RTP/AVP 96\r\n");
		// Binds payload type 96 from the m= line (port 10000, RTP/AVP) to H263-2000 with a 90000
		// Hz RTP clock; the fmtp line below sets profile 0, level 10 for the same type.
		sessionInfo.append("a=rtpmap:96 h263-2000/90000\r\n");
		// 176x144 frames at 8 per second.
		sessionInfo.append("a=framesize:96 176-144\r\n");
	
		sessionInfo.append("a=framerate:8\r\n");
		sessionInfo.append("a=fmtp:96 profile=0;level=10\r\n");
		// sendonly: this side offers to send video and not to receive it.
		sessionInfo.append("a=sendonly\r\n");
		sessionInfo.append("a=X-type:videolive\r\n");
		return sessionInfo.toString();
	}
	/**
	 * The engine lifecycle callbacks init, start, stop and update only log; no media is sent or
	 * received here.
	 */
	@Override
	public void init(SessionDescription remoteSDP) {
		logd("DebugEventListener", "Enginge INIT :: with remote SDP="+remoteSDP);

	}
	@Override
	public void start() {
		logd("DebugEventListener", "Enginge START ::");
	}
	@Override
	public void stop() {
		logd("DebugEventListener", "Enginge STOP ::");
	}
	@Override
	public void startedCall(String callId, ISession.SessionType type) {
		logd("DebugEventListener", "startedCall callid::"+callId+"type="+type);
	}
	@Override
	public void capabilitiesReceived(String from, String capabilities) {
		logd("DebugEventListener", "Capabilities received from:"+from+"are:"+capabilities);
	}
	@Override
	public void update(SessionDescription remoteSDP) {
		logd("DebugEventListener", "Session UPDATE new SDP:"+remoteSDP);
	}
	
	@Override
	public void terminatedCall(String callId, ISession.SessionType type) {
		logd("DebugEventListener", "terminatedCall callId="+callId+"type="+type);

	}

}
