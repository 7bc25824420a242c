package com.dalvato.rtcp;

/**
 * RTCP packet: a goodbye (BYE).
 */
public class RtcpByePacket extends RtcpPacket {
}
