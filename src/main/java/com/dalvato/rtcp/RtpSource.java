/*
 * Static CNAME and SSRC values, plus a helper that truncates the millisecond clock to an int.
 */
package com.dalvato.rtcp;

public class RtpSource {

	public static String CNAME = "anonymous@127.0.0.1";
	public static int SSRC = -1025420383;
	
	private static int generateSSRC() {
		long currentTime = System.currentTimeMillis();
		return (int) currentTime;
	}
}
