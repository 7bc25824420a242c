/*
 * Forwards each AbstractSimpleManager operation to a single SipSimpleManager created in the
 * constructor, so presence, chat, room, connection and video-call calls all share that one
 * instance's state. Arguments and return values pass through unchanged, except that
 * setSimplePresence wraps its single note in an array. IMPException thrown by the delegate
 * propagates to the caller as is.
 */
package com.dalvato.service.rcs;

import com.dalvato.presence.IConnectionConfiguration;
import com.dalvato.presence.IMPAggregatedEventListener;
import com.dalvato.presence.IMPException;
import com.dalvato.presence.session.IVideoEngine;
import com.dalvato.presence.simple.SipSimpleManager;

import java.util.Map;

public class SimpleManager extends AbstractSimpleManager {
	
	/**
	 * Created once per SimpleManager; listeners, sessions and context all live in this delegate.
	 */
	private SipSimpleManager mSipSimpleManager;
	
	public SimpleManager() {
		mSipSimpleManager = new SipSimpleManager();
	}

	@Override
	public void addAggregatedEventListener(IMPAggregatedEventListener a_El) {
		// Listeners are registered on the delegate, so they hear events from every operation
		// forwarded below.
		mSipSimpleManager.addAggregatedEventListener(a_El);
	}

	@Override
	public void setSimplePresence(String entity, String overridingWillingness, long overridingWillingnessUntil, String statusIconUri, String statusIconEtag, String homepage, String note, Map<String, String> activities) {
		// The note becomes a one-element array, so a null note becomes an array holding null
		// rather than a null array.
		mSipSimpleManager.setSimplePresence(entity, overridingWillingness, overridingWillingnessUntil, statusIconUri, statusIconEtag, homepage, new String[] { note }, activities);
	}

	@Override
	public String talk(String to, String text, String room) {
		return mSipSimpleManager.talk(to, text, room);
	}

	@Override
	public void stopChat(String uri) {
		mSipSimpleManager.stopChat(uri);
	}

	@Override
	public void connect(IConnectionConfiguration conf, String publicIdentity, String privateIdentity, String password, String res, String conferenceServer, Map<String, Object> context) {
		// Every identity, server and context argument is handed over unchanged.
		mSipSimpleManager.connect(conf, publicIdentity, privateIdentity, password, res, conferenceServer, context);
	}

	@Override
	public void stopRCSSession() {
		mSipSimpleManager.stopRCSSession();
	}

	@Override
	public Map<String, Object> getContext() {
		// Returns whatever map the delegate returns.
		return mSipSimpleManager.getContext();
	}

	@Override
	public void subscribeToBuddies(String[] ids) {
		// The ids array is passed as given.
		mSipSimpleManager.subscribeToBuddies(ids);
	}

	@Override
	public void setDisplayName(String dname) {
		mSipSimpleManager.setDisplayName(dname);
	}

	@Override
	public void stopVideocall(String callId) throws IMPException {
		// The delegate's method is stopVideoCall; the call id passes through untouched.
		mSipSimpleManager.stopVideoCall(callId);
	}

	@Override
	public void acceptVideoCall(String callId, IVideoEngine ve) throws IMPException {
		// The video engine given here goes to the delegate as is.
		mSipSimpleManager.acceptVideoCall(callId, ve);
	}

	@Override
	public void refuseVideoCall(String callId) throws IMPException {
		mSipSimpleManager.refuseVideoCall(callId);
	}

	@Override
	public void cancelVideoCall(String callId) throws IMPException {
		mSipSimpleManager.cancelVideoCall(callId);
	}

	@Override
	public void inviteToVideoCall(String a_Uri, IVideoEngine a_VideoEngine)
			throws IMPException {
		// The delegate's method is spelled inviteToVideocall.
		mSipSimpleManager.inviteToVideocall(a_Uri, a_VideoEngine);
	}

	@Override
	public String joinRoom(String id, String nickname, String room, boolean instantMuc, boolean createRoom) {
		return mSipSimpleManager.joinRoom(id, nickname, room, instantMuc, createRoom);
	}

	@Override
	public void reInviteToVideoCall(String a_Uri, IVideoEngine a_VideoEngine,
			String a_CallId) throws IMPException {
		// Takes the existing call id in addition to the URI and video engine; the delegate's
		// method is spelled reInviteToVideocall.
		mSipSimpleManager.reInviteToVideocall(a_Uri, a_VideoEngine, a_CallId);
	}

	@Override
	public void discoverVideoCaps(String a_Uri) throws IMPException {
		// The URI is passed through and any IMPException propagates.
		mSipSimpleManager.discoverVideoCaps(a_Uri);
	}

	@Override
	public void discoverPresence(String a_Uri) throws IMPException {
		mSipSimpleManager.discoverPresence(a_Uri);
	}


}
