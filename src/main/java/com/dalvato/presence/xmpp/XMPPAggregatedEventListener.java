package com.dalvato.presence.xmpp;

import com.dalvato.presence.IMPMessage;

/**
 * Receives aggregated XMPP events. EventType codes are grouped by tens: 1x connection, 2x room
 * presence, 3x PEP, 4x XMPP presence, 5x invitations.
 */
public interface XMPPAggregatedEventListener {
	
	/**
	 * the different events type needed
	 */
	public enum EventType {
		
		CONNECTION_OPENED(10),
		CONNECTION_CLOSED(11),
		CONNECTION_CLOSED_ON_ERROR(12),
		CONNECTION_RETRY(13),
		CONNECTION_RETRY_FAILED(14),
		CONNECTION_RETRY_SUCCEEDED(15),
		ROOM_PRESENCE_CHANGED(21),
		PEP_AVAIL_CHANGED(31),
		PEP_ACTIVITY_CHANGED(32),
		PEP_PLACE_CHANGED(33),
		PEP_ICON_CHANGED(34),
		PEP_MOOD_CHANGED(35),
		XMPP_PRESENCE_CHANGED(41),
		ROOM_INVITATION_RECEIVED(51);
		
		// Declare the variable 'type' of the enum
		private final int type;
		
		// Associate an int value.
		private EventType(int val) {
			this.type = val;
		}
		
		/**
		 * Returns the fixed code, not ordinal(). The codes have gaps, so the two differ:
		 * ROOM_PRESENCE_CHANGED has ordinal 6 but code 21.
		 */
		public int intValue() {
			return this.type;
		}
	}
	
	/**
	 * updates the received state
	 * @param state the internal id of the state
	 * @param message the received message
	 * @param info info
	 */
	public void stateChanged(int state, String message, Object[] info);
	
	/**
	 * updates the received xmpp message
	 * @param message the received message
	 * @param from JID
	 */
	void messageReceived(IMPMessage message, String from);
	
	/**
	 * updates the received instant message
	 * @param message the received message
	 * @param a_From JID
	 * @param a_Date the reception date
	 * @param a_Type the message type
	 */
	void messageReceived(String message, String a_From, long a_Date, String a_Type);
	
	/**
	 * Callback for roster changes
	 */
	void rosterChanged();
	
}
