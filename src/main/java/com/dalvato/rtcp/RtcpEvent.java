package com.dalvato.rtcp;

/**
 * An RTCP packet received, handed to an RtcpEventListener.
 */
public class RtcpEvent {

	private final RtcpPacket mPacket;

	public RtcpEvent(RtcpPacket a_Packet) {
		mPacket = a_Packet;
	}

	public RtcpPacket getPacket() {
		return mPacket;
	}
}
