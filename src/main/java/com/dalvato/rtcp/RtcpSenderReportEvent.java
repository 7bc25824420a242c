/*
 * An RtcpEvent built from an RTCP sender report packet.
 */
package com.dalvato.rtcp;

public class RtcpSenderReportEvent extends RtcpEvent {

	public RtcpSenderReportEvent(RtcpSenderReportPacket a_Packet) {
		super(a_Packet);
	}
}
