/*
 * Holds one parsed conference-info document. It carries the version, the entity, the document
 * state (full or partial), the connection state, the user count and the participants keyed by
 * endpoint entity. The parser fills it through the string setters, which map text onto the enums.
 * The notify manager then merges partial documents into the stored instance by replacing
 * participants that share an endpoint entity.
 */
package com.dalvato.presence.simple.conference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ConferenceInfo 
{
	public enum DocumentState
	{
		FULL,
		PARTIAL,
		UNKNOWN 
	}
	
	public enum ConferenceConnectionState
	{
		UNKNOWN,
		CONNECTED,
		DISCONNECTED
	}
	
	private String entity;
	private String version; 
	/**
	 * Set twice while parsing, from the conference-info and users elements, so the users value
	 * wins when both are present.
	 */
	private DocumentState usersState;
	private ConferenceConnectionState state;
	private int userCount;
	
	/**
	 * Keyed by endpoint entity, so two users with the same entity keep only the last one added.
	 */
	private Map<String, ConferenceUser> participants;

	public ConferenceInfo()	{
		userCount = 0;
		participants = new HashMap<String, ConferenceUser>();
		state = ConferenceConnectionState.UNKNOWN;
	}
	
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(300);
		buf.append("ConferenceInfo: version=").append(version).append(", entity=").append(entity).append(", state=").append(state);
		
		Iterator<ConferenceUser> iterator = participants.values().iterator();
		while (iterator.hasNext()) {
			ConferenceUser usr = iterator.next();
			buf.append("user:[").append(usr != null ? usr.toString() : "null").append("]\n");
		}
		
		buf.append("]");
		
		return buf.toString(); 
	}
	
	public Map<String, ConferenceUser> getParticipants(){
		return participants;
	}
	
	public String getEntity() {
		return entity;
	}
	
	public ConferenceConnectionState getState() {
		return state;
	}

	public String getVersion() {
		return version;
	}

	public void setParticipants(Map<String, ConferenceUser> participants) {
		this.participants = participants;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}
	
	public DocumentState getUsersState() {
		return usersState;
	}

	/**
	 * Matching ignores case, so "Partial" gives PARTIAL; any other text gives UNKNOWN. ustate must
	 * not be null, because equalsIgnoreCase is called on it.
	 */
	public void setUsersState(String ustate) {
		if(ustate.equalsIgnoreCase("partial")) {
			this.usersState = DocumentState.PARTIAL;
		}
		else if(ustate.equalsIgnoreCase("full")) {
			this.usersState = DocumentState.FULL;
		}
		else {
			this.usersState = DocumentState.UNKNOWN;
		}
	}
	
	/**
	 * Works like setUsersState: "Connected" gives CONNECTED, and any unmatched text gives UNKNOWN.
	 */
	public void setState(String state) {
		if(state.equalsIgnoreCase("connected")) {
			this.state = ConferenceConnectionState.CONNECTED;
		}
		else if(state.equalsIgnoreCase("disconnected")) {
			this.state = ConferenceConnectionState.DISCONNECTED;
		}
		else {
			this.state = ConferenceConnectionState.UNKNOWN;
		}
	}
	
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Uses the entity as the key, so adding a user whose entity is already present replaces the
	 * earlier entry.
	 */
	public void addParticipant(ConferenceUser user) {
		participants.put(user.getEndpointEntity(), user);
	}

	public void removeParticipant(ConferenceUser user) {
		participants.remove(user.getEndpointEntity());
	}

	public ConferenceUser getParticipant(String uri) {
		return participants.get(uri);
	}
	
	/**
	 * Integer.valueOf throws NumberFormatException for non-numeric text such as "" or "3 ".
	 * Surrounding whitespace is therefore not trimmed away.
	 */
	void setUserCount(String count) {
		userCount = Integer.valueOf(count);
	}
	
	public int getUserCount() {
		return userCount;
	}
}
