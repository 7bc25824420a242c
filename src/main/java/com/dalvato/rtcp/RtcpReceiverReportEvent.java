/*
 * An RtcpEvent built from an RTCP receiver report packet.
 */
package com.dalvato.rtcp;

public class RtcpReceiverReportEvent extends RtcpEvent {

	public RtcpReceiverReportEvent(RtcpReceiverReportPacket a_Packet) {
		super(a_Packet);
	}
}
