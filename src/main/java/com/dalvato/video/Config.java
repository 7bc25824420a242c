/*
 * Holds constants shared by the video code: RTP ports, codec identifiers and the default codec,
 * the datagram size, QCIF frame dimensions, and the frame rate and bit rate.
 */
package com.dalvato.video;

public class Config {
	
	public final static int RTP_PORT_CALLER = 10550;
	/**
	 * The receiver port is two above the caller port, which gives 10552.
	 */
	public final static int RTP_PORT_RECEIVER = RTP_PORT_CALLER + 2;

	public final static int VIDEO_CODEC_H264 = 0;
	public final static int VIDEO_CODEC_H263 = 1;

	public final static int DEFAULT_CODEC = VIDEO_CODEC_H263;
    	

	public final static int DEFAULT_DATAGRAM_SIZE = 4096;
	
	public final static int VIDEO_QCIF_WIDTH = 176;
	public final static int VIDEO_QCIF_HEIGHT = 144;
	public final static int VIDEO_WIDTH = 176;
	public final static int VIDEO_HEIGHT = 144;
	public final static int VIDEO_FRAME_RATE = 20;
	public final static int VIDEO_BIT_RATE = 244000;	
	
	public static final String PARAM_ERROR = "error";

}
