package com.dalvato.service.rcs;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IMPException;
import com.dalvato.presence.session.IVideoEngine;

import java.util.Map;

/**
 * Abstract Simple IMP manager.
 */
public abstract class AbstractSimpleManager extends AbstractIMPManager {

	/**
	 * Publishes the user's simple presence information. Does nothing by default.
	 */
	public void setSimplePresence(String entity, String status, long until, String statusIconUrl, String statusIconETag, String website, String note, Map<String, String> device) {
		
	}

	/**
	 * Disconnects a session of the RCS presence.
	 */
	public void stopRCSSession() {
	}

	/**
	 * Gets the context.
	 * 
	 * @return The matching context.
	 */
	public Map<String, Object> getContext() {
		// The base manager keeps no context, so this default always returns null. Callers must
		// check for null before reading entries, because any subclass that does not override this
		// method hands back no map at all.
		return null;
	}

	/**
	 * Subscribes to the given buddies.
	 *  
	 * @param aBuddys
	 *            A list of buddy's ID.
	 */
	@Override
	public void subscribeToBuddies(String[] aBuddys) {
		
	}
	
	/**
	 * Stops video calls
	 */
	public void stopVideocall(String callId) throws IMPException {}
	
	/**
	 * Accepts a VideoCall
	 * @param callId the call identifier
	 * @param a_VideoEngine the configured videoEngine
	 */
	public void acceptVideoCall(String callId, IVideoEngine a_VideoEngine) throws IMPException {
	}
		
	/**
	 * Refuses a videocall
	 * @param callId the call identifier
	 */
	public void refuseVideoCall(String callId) throws IMPException {}
	
	/**
	 * Cancels an outgoing video call invitation
	 * @param callId the call identifier
	 */
	public void cancelVideoCall(String callId) throws IMPException {}

	/**
	 * Invite someone to a videocall
	 * @param a_Uri
	 * 			Uri of the invited IMP account
	 * @param a_VideoEngine
	 * 			Connected VideoEngine instance
	 */
	public void inviteToVideoCall(String a_Uri, IVideoEngine a_VideoEngine) throws IMPException{
	}

	/**
	 * Re Invite someone to a videocall
	 * @param a_Uri
	 * 			Uri of the invited IMP account
	 * @param a_VideoEngine
	 * 			Connected VideoEngine instance
	 */
	public void reInviteToVideoCall(String a_Uri, IVideoEngine a_VideoEngine, String a_CallId) throws IMPException{
	}
	
	  /**
     * Stops chat sessions.
     * @param msrpSessionId the chat session identifier
     */
    public void stopChat(String msrpSessionId) {}
    
    /**
     * Discovers user's presence
     * @param a_Uri user's RCS URI
     */
	public abstract void discoverPresence(String a_Uri) throws IMPException;
	
	/**
     * Broadcast a display name for our user
     * @param a_DisplayName the display name
     */
    public abstract void setDisplayName(String a_DisplayName);
    
    /**
     * Discovers video capabilities for a given URI.
     * @param a_Uri uri to check
     */
	public void discoverVideoCaps(String a_Uri) throws IMPException{
	}
	

}
