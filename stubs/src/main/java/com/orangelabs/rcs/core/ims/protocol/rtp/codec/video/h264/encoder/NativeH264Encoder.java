package com.orangelabs.rcs.core.ims.protocol.rtp.codec.video.h264.encoder;

import com.orangelabs.rcs.core.ims.protocol.rtp.codec.video.h263.decoder.NativeH263Decoder;

/**
 * Stand-in for the native H.264 encoder (RCS core codec library, not published in any registry), in
 * pure Java: writes the same subsampled-luma pictures as the H.263 stand-in.
 */
public class NativeH264Encoder {

	private static int sWidth;
	private static int sHeight;

	public static int InitEncoder(int a_Width, int a_Height, int a_FrameRate) {
		sWidth = a_Width;
		sHeight = a_Height;
		return 1;
	}

	public static byte[] EncodeFrame(byte[] a_Yuv420sp, long a_TimeStampMs) {
		return NativeH263Decoder.picture(a_Yuv420sp, sWidth > 0 ? sWidth : 176, sHeight > 0 ? sHeight : 144, a_TimeStampMs);
	}

	public static int DeinitEncoder() {
		sWidth = 0;
		return 1;
	}
}
