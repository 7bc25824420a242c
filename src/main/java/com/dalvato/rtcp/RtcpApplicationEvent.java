/*
 * An RtcpEvent built from an RTCP application-defined packet.
 */
package com.dalvato.rtcp;

public class RtcpApplicationEvent extends RtcpEvent {

	public RtcpApplicationEvent(RtcpAppPacket a_Packet) {
		super(a_Packet);
	}
}
