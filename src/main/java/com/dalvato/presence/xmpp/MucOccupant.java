/*
 * Wraps a Smack Occupant and forwards each IMucOccupant getter to it.
 */
package com.dalvato.presence.xmpp;

import org.jivesoftware.smackx.muc.Occupant;

public class MucOccupant implements IMucOccupant {
	Occupant occupant;

	MucOccupant(Occupant occ) {
		occupant = occ;
	}

	@Override
	public String getAffiliation() {
		return occupant.getAffiliation();
	}

	@Override
	public String getJid() {
		return occupant.getJid();
	}

	@Override
	public String getNickname() {
		// Maps the interface's getNickname onto Smack's getNick accessor.
		return occupant.getNick();
	}
}
