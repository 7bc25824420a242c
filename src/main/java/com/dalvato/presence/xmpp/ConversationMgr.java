package com.dalvato.presence.xmpp;

public abstract class ConversationMgr {
	public abstract String talk(String fromJid, String message, String receipt);
	public abstract int invite(String target);
}
