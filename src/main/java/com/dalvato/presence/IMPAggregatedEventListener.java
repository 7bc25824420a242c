/*
 * Callbacks for a manager's registered listener: one-to-one and group-chat messages, roster
 * changes and numbered state changes. EventType maps each event name to a fixed int code grouped
 * by tens: connection 10–15, room 21, PEP 31–35, presence 41, invitation 51, and async, stop,
 * shutdown and MSRP acknowledgement 61–66. intValue returns that code, not the ordinal.
 */
package com.dalvato.presence;

public interface IMPAggregatedEventListener {
	public abstract void messageReceived(String from, String body, long sent, String id);

	public abstract void rosterChanged();
	
	public abstract void stateChanged(int stateCode, String stateMessage, Object[] optionalFields);
	
	public abstract void messageReceived(IMPMessage message, String groupChatRoom);

	
	public static enum EventType
	{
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
		ROOM_INVITATION_RECEIVED(51),
		ASYNC_MESSAGE_SENT(61),
		ASYNC_PUBLISH_SENT(62),
		ASYNC_PUBLISH_STATUS(63),
		STOPPING_ON_ERROR(64),
		STACK_SHUTDOWN(65),
		MSRP_MESSAGE_ACK_RECEIPT(66);
		
		private final int type;
		
		private EventType(int type)
		{
			this.type = type;
		}
		
		public int intValue()
		{
			return this.type;
		}
	}

}
