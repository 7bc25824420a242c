package com.dalvato.presence.xmpp;

/**
 * Describes a XMPP roster item.
 */
public class RosterItem {
	/**
	 * Both fields are set only in the constructor. Either may be null, since nothing checks them.
	 */
	private String jid;
	private String displayName;
	/**
	 * @param jid The JID of the roster item (smack type).
	 * @param displayName The display name that the roster item should have.
	 */
	public RosterItem(String jid, String displayName) {
		this.jid = jid;
		this.displayName = displayName;
	}

	/**
	 * @return The JID of this roster item.
	 */
	public String getJid() {
		return jid;
	}

	/**
	 * @return The display name of this roster item.
	 */
	public String getDisplayName() {
		return displayName;
	}
}
