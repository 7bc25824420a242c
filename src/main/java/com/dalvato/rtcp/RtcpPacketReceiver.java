package com.dalvato.rtcp;

/**
 * RTCP packet receiver of an RTP session; the client sends and reads no RTCP, so it only holds
 * its state until closed.
 */
public class RtcpPacketReceiver {

	private boolean mClosed;

	public void close() {
		mClosed = true;
	}

	public boolean isClosed() {
		return mClosed;
	}
}
