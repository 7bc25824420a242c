package com.dalvato.rtcp;

/**
 * RTCP packet: a source description (SDES).
 */
public class RtcpSdesPacket extends RtcpPacket {
}
