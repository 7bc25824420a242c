package com.dalvato.rtcp;

/**
 * RTCP packet: a receiver report (RR).
 */
public class RtcpReceiverReportPacket extends RtcpPacket {
}
