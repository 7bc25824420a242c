/*
 * Abstract send-and-invite contract; MucManager implements it for multi-user chat rooms.
 */
package com.dalvato.presence.xmpp;

public abstract class ConversationMgr {
	public abstract String talk(String toJid, String message, String room);
	public abstract int invite(String target);
}
