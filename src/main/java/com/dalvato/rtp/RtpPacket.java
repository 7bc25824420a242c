package com.dalvato.rtp;

/**
 * An RTP packet (RFC 3550) over a byte buffer: the 12-byte fixed header (version, marker, payload
 * type, sequence number, timestamp, SSRC) followed by the payload. The video payload starts with
 * two bytes, the first being 4 on the first packet of a frame.
 */
public class RtpPacket {

	private static final int HEADER_LENGTH = 12;

	public byte[] mPacket;
	public int mPacketLen;

	public RtpPacket(byte[] a_Buffer, int a_Length) {
		mPacket = a_Buffer;
		mPacketLen = Math.max(a_Length, Math.min(HEADER_LENGTH, a_Buffer.length));
	}

	public RtpPacket(byte[] a_Data) {
		this(a_Data, a_Data.length);
	}

	public byte[] getPacket() {
		return mPacket;
	}

	public int getLength() {
		return mPacketLen;
	}

	public int getHeaderLength() {
		return HEADER_LENGTH + 4 * (mPacket[0] & 0x0f);
	}

	public int getPayloadLength() {
		return mPacketLen - getHeaderLength();
	}

	public void setPayloadLength(int a_Length) {
		mPacketLen = getHeaderLength() + a_Length;
	}

	public int getVersion() {
		return (mPacket[0] >> 6) & 0x03;
	}

	public void setVersion(int a_Version) {
		mPacket[0] = (byte) ((mPacket[0] & 0x3f) | ((a_Version & 0x03) << 6));
	}

	public boolean hasMarker() {
		return (mPacket[1] & 0x80) != 0;
	}

	public void setMarker(boolean a_Marker) {
		mPacket[1] = (byte) (a_Marker ? mPacket[1] | 0x80 : mPacket[1] & 0x7f);
	}

	public int getPayloadType() {
		return mPacket[1] & 0x7f;
	}

	public void setPayloadType(int a_Type) {
		mPacket[1] = (byte) ((mPacket[1] & 0x80) | (a_Type & 0x7f));
	}

	public int getSequenceNumber() {
		return ((mPacket[2] & 0xff) << 8) | (mPacket[3] & 0xff);
	}

	public void setSequenceNumber(int a_Seq) {
		mPacket[2] = (byte) (a_Seq >> 8);
		mPacket[3] = (byte) a_Seq;
	}

	public long getTimestamp() {
		return getLong(4);
	}

	public void setTimestamp(long a_Timestamp) {
		setLong(4, a_Timestamp);
	}

	public long getSscr() {
		return getLong(8);
	}

	public void setSscr(long a_Sscr) {
		setLong(8, a_Sscr);
	}

	/**
	 * @return true on the first packet of a video frame (payload header byte 4)
	 */
	public boolean isFirstPacket() {
		return mPacketLen > getHeaderLength() && mPacket[getHeaderLength()] == 4;
	}

	private long getLong(int a_Offset) {
		long v = 0;
		for (int i = 0; i < 4; i++) {
			v = (v << 8) | (mPacket[a_Offset + i] & 0xff);
		}
		return v;
	}

	private void setLong(int a_Offset, long a_Value) {
		for (int i = 3; i >= 0; i--) {
			mPacket[a_Offset + i] = (byte) a_Value;
			a_Value >>= 8;
		}
	}

	@Override
	public String toString() {
		return "RtpPacket v=" + getVersion() + " pt=" + getPayloadType() + " seq=" + getSequenceNumber()
				+ " ts=" + getTimestamp() + " marker=" + hasMarker() + " len=" + mPacketLen;
	}
}
