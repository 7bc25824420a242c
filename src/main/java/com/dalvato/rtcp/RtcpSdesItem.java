package com.dalvato.rtcp;

/**
 * One item (type and text) of a source description block.
 */
public class RtcpSdesItem {

	public int type;
	public String text;
}
