/*
 * Read-only view of one chat room occupant, implemented by MucOccupant.
 */
package com.dalvato.presence.xmpp;

public interface IMucOccupant {
	public String getAffiliation();

	public String getJid();

	public String getNickname();
}
