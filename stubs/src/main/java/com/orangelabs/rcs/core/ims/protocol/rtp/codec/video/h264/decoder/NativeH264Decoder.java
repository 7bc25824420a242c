package com.orangelabs.rcs.core.ims.protocol.rtp.codec.video.h264.decoder;

import com.orangelabs.rcs.core.ims.protocol.rtp.codec.video.h263.decoder.NativeH263Decoder;

/**
 * Stand-in for the native H.264 decoder (RCS core codec library, not published in any registry), in
 * pure Java: reads the pictures of the encoder stand-ins into a 176x144 RGB frame.
 */
public class NativeH264Decoder {

	public static int InitDecoder() {
		return 1;
	}

	public static int DeinitDecoder() {
		return 1;
	}

	public static int DecodeAndConvert(byte[] a_Frame, int[] a_Rgb) {
		return NativeH263Decoder.decode(a_Frame, a_Rgb, 176, 144);
	}
}
