package com.dalvato.rtcp;

/**
 * Base of the RTCP packets (RFC 3550 section 6) a video session reports on.
 */
public class RtcpPacket {

	/** SSRC of the packet's sender */
	public int ssrc;
}
