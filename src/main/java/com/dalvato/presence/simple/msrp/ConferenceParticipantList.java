/*
 * Keeps participant URIs in an ArrayList in the order they are added, duplicates included;
 * getParticipants hands out that same list, so callers can change it.
 */
package com.dalvato.presence.simple.msrp;

import java.util.ArrayList;
import java.util.List;

public class ConferenceParticipantList {

	private List<String> participants;

	public ConferenceParticipantList() {
		participants = new ArrayList<String>();
	}

	public void addParticipant(String uri, String displayName) {
		participants.add(uri);
	}

	public List<String> getParticipants() {
		return participants;
	}
}
