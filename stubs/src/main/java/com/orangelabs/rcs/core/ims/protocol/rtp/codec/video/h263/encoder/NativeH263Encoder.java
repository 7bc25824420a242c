package com.orangelabs.rcs.core.ims.protocol.rtp.codec.video.h263.encoder;

import com.orangelabs.rcs.core.ims.protocol.rtp.codec.video.h263.decoder.NativeH263Decoder;

/**
 * Stand-in for the native H.263 encoder (RCS core codec library, not published in any registry), in
 * pure Java: each YUV420SP frame becomes a picture starting with the H.263 picture start code and
 * carrying the luma plane subsampled 4x4 (44x36 bytes), which NativeH263Decoder reads back.
 */
public class NativeH263Encoder {

	private static int sWidth;
	private static int sHeight;

	public static int InitEncoder(NativeH263EncoderParams a_Params) {
		sWidth = a_Params.getEncWidth();
		sHeight = a_Params.getEncHeight();
		return 1;
	}

	public static byte[] EncodeFrame(byte[] a_Yuv420sp, long a_TimeStampMs) {
		int w = sWidth > 0 ? sWidth : 176;
		int h = sHeight > 0 ? sHeight : 144;
		return NativeH263Decoder.picture(a_Yuv420sp, w, h, a_TimeStampMs);
	}

	public static int DeinitEncoder() {
		sWidth = 0;
		sHeight = 0;
		return 1;
	}
}
