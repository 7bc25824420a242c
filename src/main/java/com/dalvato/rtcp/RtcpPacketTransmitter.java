package com.dalvato.rtcp;

/**
 * RTCP packet transmitter of an RTP session; the client sends and reads no RTCP, so it only holds
 * its state until closed.
 */
public class RtcpPacketTransmitter {

	private boolean mClosed;

	public void close() {
		mClosed = true;
	}

	public boolean isClosed() {
		return mClosed;
	}
}
