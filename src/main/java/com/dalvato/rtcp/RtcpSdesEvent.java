/*
 * An RtcpEvent built from an RTCP SDES packet.
 */
package com.dalvato.rtcp;

public class RtcpSdesEvent extends RtcpEvent {

	public RtcpSdesEvent(RtcpSdesPacket a_Packet) {
		super(a_Packet);
	}
}
