/*
 * Pairs one SSRC with its array of SDES items as public fields.
 */
package com.dalvato.rtcp;

public class RtcpSdesBlock {

	public int ssrc;
	public RtcpSdesItem items[];
}
