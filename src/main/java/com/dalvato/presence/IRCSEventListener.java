package com.dalvato.presence;

import com.dalvato.presence.session.ISession;
import com.dalvato.presence.simple.rls.IRLSPresenceInfo;
import com.dalvato.presence.simple.watcher.IWatcherInfo;

import javax2.sdp.SessionDescription;

/**
 * {@link IRCSEventListener} is an extension of the classic {@link IMPAggregatedEventListener} interface,
 * adding presence, watcher, capabilities and call session callbacks.
 */
public interface IRCSEventListener extends IMPAggregatedEventListener {
	
	/**
	 * Called when the watcher info changes
	 * @param watchers
	 */
	abstract public void watchersChanged(IWatcherInfo watchers);
	
	/**
	 * Called when presence status of a subscribed buddy has changed
	 * @param presence
	 */
	abstract public void presenceChanged(IRLSPresenceInfo presence);
	
	/**
	 * Used to inform upper layer that peer capabilities are available.
	 * @param peerIdentity the peer identity
	 * @param SDPCapabilities the SDP containing capabilities.
	 */
	public void capabilitiesReceived(String peerIdentity, String SDPCapabilities);

	/** - Called when an incoming video call is ringing.<br/>
	 * @param videocallPeer the calling peer.
	 * @param remoteSDP the SDP given by the remote peer for this call.
	 * @param callId the session id.
	 */
	public void ringingVideocall(String videocallPeer, SessionDescription remoteSDP, final String callId);			
	
	/** 
	 * - Called when a call session has started.
	 * @param callId the session id.
	 * @param type the session type.
	 */
	public void startedCall(String callId, ISession.SessionType type);

	/** - Called when a call session has terminated.<br/>
	 * @param callId the session id.
	 * @param type the session type.
	 */
	public void terminatedCall(String callId, ISession.SessionType type);


}
