package com.dalvato.rtcp;

/**
 * RTCP packet: a sender report (SR).
 */
public class RtcpSenderReportPacket extends RtcpPacket {
}
