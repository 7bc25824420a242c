/*
 * An RtcpEvent built from an RTCP BYE packet.
 */
package com.dalvato.rtcp;

public class RtcpByeEvent extends RtcpEvent {

	public RtcpByeEvent(RtcpByePacket a_Packet) {
		super(a_Packet);
	}
}
