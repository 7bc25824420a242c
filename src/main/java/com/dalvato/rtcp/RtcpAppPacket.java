package com.dalvato.rtcp;

/**
 * RTCP packet: an application-defined (APP).
 */
public class RtcpAppPacket extends RtcpPacket {
}
