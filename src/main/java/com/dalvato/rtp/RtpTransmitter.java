/*
 * Splits encoded frames into RTP packets and sends them through an RtpSocket. The payload in each
 * packet is at most FRAME_SIZE bytes and follows a two-byte prefix. open must run first; until a
 * socket is set, sendFrame and sendKeepAlive do nothing. open either creates and owns the socket,
 * or borrows a caller's socket that close then leaves open. The sequence number carries across
 * frames and wraps after 65535.
 */
package com.dalvato.rtp;

import android.util.Log;

import com.dalvato.rtcp.RtcpEventListener;
import com.dalvato.rtcp.RtcpPacketReceiver;
import com.dalvato.rtcp.RtcpPacketTransmitter;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class RtpTransmitter
{
	private static final String TAG = "RTPTransmitter - ";

	/**
	 * Most payload bytes per packet, not counting the 12-byte header or the 2-byte prefix.
	 */
	private static final int FRAME_SIZE = 1400;

	private RtpSocket mRtpSocket;

	private RtcpPacketTransmitter mRtcpTransmitter;
	private RtcpPacketReceiver mRtcpReceiver;
	private RtcpEventListener mRtcpEventListener;

	private long mSscr = 0;
	private int mSequence = 0;
	private int mLocalPort;
	/**
	 * True only when open created the socket; close shuts the socket down only in that case.
	 */
	private boolean mOurRtpSocket;

	private byte[] mBuffer;
	private RtpPacket mRtpPacket;

	public RtpTransmitter(long a_Sscr, int a_LocalPort)
	{
		mLocalPort = a_LocalPort;
		mSscr = a_Sscr;
		// Holds the 12-byte header, the 2-byte prefix and up to 1400 payload bytes, so 1414 in
		// all.
		mBuffer = new byte[FRAME_SIZE + 14];
		// The packet wraps mBuffer, so the writes into mBuffer in sendFrame change the packet
		// contents directly. The header fields set here are reused for every send.
		mRtpPacket = new RtpPacket(mBuffer, 0);
		mRtpPacket.setVersion(2);
		mRtpPacket.setPayloadType(96);
		mRtpPacket.setSscr(mSscr);
	}

	public void open(String a_RemoteIp, int a_RemotePort, RtcpEventListener a_RtcpEventListener)
	{
		mRtcpEventListener = a_RtcpEventListener;

		// A second open is ignored, although the listener above has already been replaced.
		if (null != mRtpSocket)	{
			Log.e("PHONEBOOK", TAG + "open, already opened");
			return;
		}

		try {
			// If the address fails to parse or the local port is busy, the exception is only
			// logged and mRtpSocket stays null, so sends are silently skipped.
			InetAddress remoteAddress = toInetAddress(a_RemoteIp);
			mRtpSocket = new RtpSocket (new DatagramSocket(mLocalPort), remoteAddress, a_RemotePort);
			mOurRtpSocket = true;

        } catch (Exception ex) {
        	Log.e("PHONEBOOK", TAG , ex);
        }
	}

	public void open(String a_RemoteIp, int a_RemotePort, RtpSocket a_RtpSocket, RtcpEventListener a_RtcpEventListener)
	{
		mRtcpEventListener = a_RtcpEventListener;

		if (null != mRtpSocket)	{
			Log.e("PHONEBOOK", TAG + "open, already opened");
			return;
		}

		try {
			mRtpSocket = a_RtpSocket;
			mOurRtpSocket = false;
        } catch (Exception ex) {
        	Log.e("PHONEBOOK", TAG , ex);
        }
	}

	public void close()
	{
		try {
			if ( (null != mRtpSocket) && (true == mOurRtpSocket) ) {
				mRtpSocket.close();
			}

			if (null != mRtcpReceiver) {
				mRtcpReceiver.close();
			}

			if (null != mRtcpTransmitter) {
				mRtcpTransmitter.close();
			}
		} catch (Exception ex) {
			Log.e("PHONEBOOK", TAG, ex);
		}

		// Clearing the socket lets a later open succeed and makes sendFrame return at once.
		mRtpSocket = null;
		mRtcpReceiver = null;
		mRtcpTransmitter = null;
		mRtcpEventListener = null;
	}

	private InetAddress toInetAddress(String a_IpAddress) throws IOException
	{
		String[] block = a_IpAddress.split("[.]");

		byte[] ip = new byte[] {Integer.valueOf(block[0]).byteValue(),
								Integer.valueOf(block[1]).byteValue(),
								Integer.valueOf(block[2]).byteValue(),
								Integer.valueOf(block[3]).byteValue()};
		return InetAddress.getByAddress(ip);
	}

	public void sendFrame(byte[] a_EncodedFrame, long a_TimeStamp)
	{
		if (null == mRtpSocket)	{
			return;
		}

		// Every fragment of one frame carries the same timestamp.
		mRtpPacket.setTimestamp(a_TimeStamp);
		int offset = 0;
		boolean isLastFrame = false;

		// The prefix bytes are 4,0 on the first fragment only; the loop sets them to 0,0 for the
		// fragments after it.
		mBuffer[12] = 4;
		mBuffer[13] = 0;

		do	{
			int payloadSize = 0;

			// For a 3000-byte frame this gives 1400, 1400 and 200 bytes, with the marker set only
			// on the third. A frame of exactly 1400 bytes goes out as a single packet. An empty
			// frame still sends one packet carrying only the prefix.
			if (a_EncodedFrame.length - offset > FRAME_SIZE) {
				payloadSize = FRAME_SIZE;
				isLastFrame = false;
			}
			else {
				payloadSize = a_EncodedFrame.length - offset;
				isLastFrame = true;
			}

			System.arraycopy(a_EncodedFrame, offset, mBuffer, 14, payloadSize);
			mRtpPacket.setPayloadLength(payloadSize + 2);
			// Post-increment: the packet gets the old value. The reset below keeps the counter
			// within 16 bits, so 65535 is followed by 0.
			mRtpPacket.setSequenceNumber(mSequence++);

			if (mSequence > 65535) {
				mSequence = 0;
			}

			mRtpPacket.setMarker(isLastFrame);

			if (null != mRtpSocket) {
				try {
					mRtpSocket.send(mRtpPacket);
				} catch (Exception e) {
					Log.e(TAG, "startVideoRecording, len = " + mRtpPacket.mPacketLen, e);
					// A failed send drops the rest of the frame; the sequence numbers already used
					// are not reused.
					return;
				}
			}

			offset += payloadSize;

			mBuffer[12] = 0;
			mBuffer[13] = 0;

		} while (!isLastFrame && null != mRtpSocket);
	}

	public void sendKeepAlive()
	{
		if (null != mRtpSocket) {
			// A bare 12-byte header with payload type 125; send failures are ignored.
			RtpPacket keepalive = new RtpPacket(new byte[12], 0);
			keepalive.setVersion(2);
			keepalive.setPayloadType(125);

			try {
				mRtpSocket.send(keepalive);
			} catch (IOException ioe) {

			}
		}
	}
}
