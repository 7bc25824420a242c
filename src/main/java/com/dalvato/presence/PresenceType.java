package com.dalvato.presence;

/**
 * The presence states an entity can be in.
 */
public enum PresenceType {
	/**
	 * The declaration order fixes each constant's ordinal(), so reordering changes those values.
	 */
	available, // online and available
	away, // away
	xa, // eXtended Away state
	dnd, // Do Not Disturb state
	chat, // Available to chat state
	unavailable, // not connected
	unknown // presence state not defined
}
