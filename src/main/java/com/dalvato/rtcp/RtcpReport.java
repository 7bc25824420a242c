package com.dalvato.rtcp;

public class RtcpReport {

	/**
	 * Reception report block of an RTCP sender or receiver report.
	 */
	public long lastseq; // (Extended highest sequence number received) indicates the most recent sequence number received in an RTP data packet from the source.  
	/**
	 * Stored as int, but getSSRC and toString widen it with sign extension. An SSRC with the top
	 * bit set reads back negative, and Long.toHexString prints 0x80000001 as ffffffff80000001.
	 */
	public int ssrc;
	public int fractionlost; // 8-bit field expressing the fraction of packets lost since the previous report.
	public int packetslost; // 24-bit field expressing the cumulative number of packets lost since the beginning of reception.
	public int jitter; // estimate of the statistical variance of the RTP data packet interarrival time.
	public long lsr;
	public long dlsr;
	public long receiptTime;

	public long getDLSR() {
		return this.dlsr;
	}
	
	public int getFractionLost() {
		return this.fractionlost;
	}
	
	public long getJitter() {
		return this.jitter;
	}
	
	public long getLSR() {
		return this.lsr;
	}
	
	/**
	 * Returns the stored value unchanged; no 24-bit masking is applied here.
	 */
	public long getNumLost() {
		return this.packetslost;
	}
	
	public long getSSRC() {
		return this.ssrc;
	}

	public long getXtndSeqNum() {
		return this.lastseq;
	}
	
	public String toString() {
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("ssrc = ").append(Long.toHexString(this.ssrc)).append(", ");
		builder.append("lastseq = ").append(Long.toHexString(this.lastseq)).append(", ");
		builder.append("fractionlost = ").append(this.fractionlost).append(", ");
		builder.append("packetslost = ").append(this.packetslost).append(", ");
		builder.append("jitter = ").append(this.jitter).append(", ");
		builder.append("receiptTime = ").append(this.receiptTime).append(", ");
		builder.append("lsr = ").append(this.lsr).append(", ");
		builder.append("dlsr = ").append(this.dlsr);
		
		return builder.toString();
	}
}
