package com.orangelabs.rcs.core.ims.protocol.rtp.codec.video.h263.decoder;

/**
 * Stand-in for the native H.263 decoder (RCS core codec library, not published in any registry), in
 * pure Java: reads the pictures NativeH263Encoder writes (picture start code 00 00 8x, temporal
 * reference, then the luma plane subsampled 4x4) into a gray RGB frame of 176x144.
 */
public class NativeH263Decoder {

	static final int SUB = 4;

	private static int sWidth;
	private static int sHeight;

	public static int InitDecoder(int a_Width, int a_Height) {
		sWidth = a_Width;
		sHeight = a_Height;
		return 1;
	}

	public static int DeinitDecoder() {
		sWidth = 0;
		return 1;
	}

	/**
	 * @return 1 when a_Rgb holds a frame, 0 when a_Frame is not a picture
	 */
	public static int DecodeAndConvert(byte[] a_Frame, int[] a_Rgb, long a_TimeStamp) {
		return decode(a_Frame, a_Rgb, sWidth > 0 ? sWidth : 176, sHeight > 0 ? sHeight : 144);
	}

	/** Picture of a YUV420SP frame: start code, temporal reference, subsampled luma */
	public static byte[] picture(byte[] a_Yuv, int a_Width, int a_Height, long a_TimeStamp) {
		int cw = a_Width / SUB;
		int ch = a_Height / SUB;
		byte[] out = new byte[4 + cw * ch];
		out[0] = 0;
		out[1] = 0;
		out[2] = (byte) 0x80;
		out[3] = (byte) (a_TimeStamp / 33);
		for (int y = 0; y < ch; y++) {
			for (int x = 0; x < cw; x++) {
				int i = y * SUB * a_Width + x * SUB;
				out[4 + y * cw + x] = a_Yuv != null && i < a_Yuv.length ? a_Yuv[i] : 0;
			}
		}
		return out;
	}

	public static int decode(byte[] a_Frame, int[] a_Rgb, int a_Width, int a_Height) {
		if (a_Frame == null || a_Frame.length < 4 || a_Frame[0] != 0 || a_Frame[1] != 0
				|| (a_Frame[2] & 0xfc) != 0x80) {
			return 0;
		}
		int cw = a_Width / SUB;
		for (int y = 0; y < a_Height; y++) {
			for (int x = 0; x < a_Width; x++) {
				int i = 4 + (y / SUB) * cw + x / SUB;
				int l = i < a_Frame.length ? a_Frame[i] & 0xff : 0;
				int p = y * a_Width + x;
				if (p < a_Rgb.length) {
					a_Rgb[p] = 0xff000000 | (l << 16) | (l << 8) | l;
				}
			}
		}
		return 1;
	}
}
