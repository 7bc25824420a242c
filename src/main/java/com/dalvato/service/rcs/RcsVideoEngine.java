/*
 * Builds a local SDP offer that advertises audio and video on one freshly bound UDP port, and
 * reads the peer's video address and port from a remote SessionDescription. getSessionDocument
 * opens a new DatagramSocket and publishes it and its port through static fields, so code outside
 * the instance can reach the socket. init and update both pass the remote description to parseSdp,
 * and update also raises the send-receive flag. getRemoteId and getRemotePort then report what the
 * latest parse found.
 */
package com.dalvato.service.rcs;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.presence.session.IVideoEngine;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Vector;

import javax2.sdp.Connection;
import javax2.sdp.Media;
import javax2.sdp.MediaDescription;
import javax2.sdp.Origin;
import javax2.sdp.SessionDescription;

public class RcsVideoEngine implements IVideoEngine {

	/**
	 * The class's fully qualified name serves as the log prefix and as the namespace of the action
	 * strings, so ACTION_VIDEO_CALL_STARTED becomes the class name followed by
	 * ".ACTION_VIDEO_CALL_STARTED".
	 */
	private static final String TAG = RcsVideoEngine.class.getName() + " - ";
	private static final String ACTION_PREFIX = RcsVideoEngine.class.getName() + ".";

	/**
	 * Every SDP line built below ends with CR LF.
	 */
	private static final String CRLF = "\r\n";

	/**
	 * Set to true by update, and also settable through setSendReceive.
	 */
	private boolean mSendReceive;
	private boolean mCalling;
	/**
	 * Filled only by parseSdp, and it stays null until a parse finds a connection or origin
	 * address.
	 */
	private String mRemoteIp;
	/**
	 * Filled only from a video media line, and it stays 0 until one is parsed.
	 */
	private int mRemotePort;

	/**
	 * These fields are static, so all instances share them, and each getSessionDocument call
	 * replaces both with its newest socket and that socket's port.
	 */
	public static DatagramSocket gDatagramSocket;
	public static int gRtpPort;

	public static final String EXTRA_REMOTE_URI = "EXTRA_REMOTE_URI";
	public static final String EXTRA_REMOTE_IP = "EXTRA_REMOTE_IP";
	public static final String EXTRA_REMOTE_PORT = "EXTRA_REMOTE_PORT";
	public static final String EXTRA_URI = "EXTRA_URI";
	public static final String EXTRA_HANGUP_PHONE_CALL = "EXTRA_HANGUP_PHONE_CALL";

	public static final String EXTRA_VIDEO_SUPPORTED = "EXTRA_VIDEO_SUPPORTED";

	public static final String ACTION_VIDEO_CALL_RINGING = ACTION_PREFIX
			+ "ACTION_VIDEO_CALL_RINGING";

	public static final String ACTION_VIDEO_CALL_STARTED = ACTION_PREFIX
			+ "ACTION_VIDEO_CALL_STARTED";

	public static final String ACTION_VIDEO_CALL_UPDATED = ACTION_PREFIX
			+ "ACTION_VIDEO_CALL_UPDATED";

	public static final String ACTION_VIDEO_CALL_TERMINATED = ACTION_PREFIX
			+ "ACTION_VIDEO_CALL_TERMINATED";

	public static final String ACTION_VIDEO_CALL_ACCEPTED = ACTION_PREFIX
			+ "ACTION_VIDEO_CALL_ACCEPTED";
	
	public static final String ACTION_VIDEO_CALL_REFUSED = ACTION_PREFIX
	+ "ACTION_VIDEO_CALL_REFUSED";
	
	public static final String ACTION_VIDEO_CALL_HANGUP = ACTION_PREFIX
	+ "ACTION_VIDEO_CALL_HANGUP";
	
	public static final String ACTION_VIDEO_CALL_INVITE = ACTION_PREFIX
	+ "ACTION_VIDEO_CALL_INVITE";
	
	public static final String ACTION_VIDEO_CALL_CAPABILITIES = ACTION_PREFIX
	+ "ACTION_VIDEO_CALL_CAPABILITIES";

	public static final String ACTION_CALL_CAPABILITIES = ACTION_PREFIX
			+ "ACTION_CALL_CAPABILITIES";


	/**
	 * Constructor.
	 * 
	 * @param a_ForCalling True if video engine is used for calling, false if it is called
	 */
	public RcsVideoEngine(boolean a_ForCalling) {
		mCalling = a_ForCalling;
	}

	/**
	 * Get local Ip Address.
	 * 
	 * @return Local Ip address
	 */
	private InetAddress getLocalIpAddress() {
		// Walks the interfaces and their addresses in enumeration order and returns the first
		// non-loopback address, which may be IPv4 or IPv6. It returns null if no such address
		// exists or if enumeration throws.
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						return inetAddress;
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("PHONEBOOK", TAG + "getLocalIpAddress", ex);
		}
		return null;
	}

	@Override
	public String getSessionDocument(String a_IpAddress) {
		// The caller's address goes verbatim into both the origin line and the connection line,
		// and both declare IN IP4, so the value is written as an IPv4 literal.
		final String localId = a_IpAddress;
		String tmp = null;
		try {
			StringBuilder sdp = new StringBuilder();

			// A DatagramSocket built without arguments binds to a free port that the system
			// chooses, and that port is the one the media lines advertise.
			gDatagramSocket = new DatagramSocket();
			gRtpPort = gDatagramSocket.getLocalPort();

			sdp.append("v=0").append(CRLF);

			sdp.append("o=+33100000000 3501933286 3501933286 IN IP4 ").append(localId).append(CRLF);
			sdp.append("s=-").append(CRLF);
			sdp.append("c=IN IP4 ").append(localId).append(CRLF);
			sdp.append("t=0 0").append(CRLF);

			// Audio and video both advertise gRtpPort, so the peer is asked to send both streams
			// to the same socket. Each payload number in "0 8 2 96 101" gets an rtpmap line below.
			sdp.append("m=audio ").append(gRtpPort).append(" RTP/AVP 0 8 2 96 101").append(CRLF);
			sdp.append("b=AS:64").append(CRLF);
			sdp.append("a=rtpmap:0 PCMU/8000/1").append(CRLF);
			sdp.append("a=rtpmap:8 PCMA/8000/1").append(CRLF);
			sdp.append("a=rtpmap:2 G726-32/8000/1").append(CRLF);
			sdp.append("a=rtpmap:96 EVRC/8000/1").append(CRLF);
			sdp.append("a=rtpmap:101 telephone-event/8000/1").append(CRLF);
			sdp.append("a=fmtp:96 maxinterleave=0").append(CRLF);
			// Declares that payload 101 carries telephone events 0 through 15.
			sdp.append("a=fmtp:101 0-15").append(CRLF);
			sdp.append("a=sendrecv").append(CRLF);
			sdp.append("a=silenceSupp:off - - - -").append(CRLF);
			// The video stream offers only payload 96, which the next line maps to H.263-2000 with
			// a 90000 Hz clock.
			sdp.append("m=video ").append(gRtpPort).append(" RTP/AVP 96").append(CRLF);
			sdp.append("a=rtpmap:96 h263-2000/90000").append(CRLF);
			// Fixed values: the frame size is written as "176-144" and the frame rate as 20.
			sdp.append("a=framesize:96 ").append(176).append("-").append(144).append(CRLF);
			sdp.append("a=framerate:").append(20).append(CRLF);
			sdp.append("a=fmtp:96 profile=0;level=10").append(CRLF);
			sdp.append("a=sendrecv").append(CRLF);

			tmp = sdp.toString();
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "getSessionDocument, sdp = " + tmp);
			}
		} catch (Exception ex) {
			Log.e("PHONEBOOK", TAG + "getSessionDocument", ex);
			tmp = null;
		}
		return tmp;
	}

	@Override
	public void init(SessionDescription a_RemoteSDP) {
		// Only parses the remote description; unlike update, it leaves mSendReceive unchanged.
		parseSdp(a_RemoteSDP);
	}

	/**
	 * The remote IP comes from the connection line of the video media or of the session, or from
	 * the origin line when there is no connection line. The port comes from the
	 * last video media line. If there is no video line, mRemotePort keeps its previous value (0
	 * before any parse). Errors are only logged, and fields set before the failure stay set.
	 */
	protected void parseSdp(SessionDescription a_RemoteSDP) {
		try {
			Origin origin = a_RemoteSDP.getOrigin();
			Vector medias;
			medias = a_RemoteSDP.getMediaDescriptions(false);

			// The session-level connection takes precedence over the origin address. A connection
			// on a video media line later overrides both.
			Connection connection = a_RemoteSDP.getConnection();
			if (connection != null) {
				mRemoteIp = connection.getAddress();
			} else if (origin != null) {
				mRemoteIp = origin.getAddress();
			}

			if (medias != null) {
				MediaDescription mediaDesc;
				Media media;

				// Every video line overwrites the port, and also the IP when that line has its own
				// connection, so the last video line wins. Lines of other media types are ignored.
				for (int i = 0; i < medias.size(); ++i) {
					mediaDesc = (MediaDescription) medias.get(i);
					media = mediaDesc.getMedia();

					if (media != null && "video".equals(media.getMediaType())) {
						mRemotePort = media.getMediaPort();
						Connection mediaConnection = mediaDesc.getConnection();
						if (mediaConnection != null) {
							mRemoteIp = mediaConnection.getAddress();
						}
					}
				}
			}
		} catch (Exception ex) {
			// The log tag reads "init" even when update is the caller.
			Log.e("PHONEBOOK", TAG + "init", ex);
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "init, ip = " + mRemoteIp + ", port = " + mRemotePort);
		}

	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {

	}

	@Override
	public void update(SessionDescription a_RemoteSDP) {
		// The flag is set before parsing, so it is true even if parsing fails.
		mSendReceive = true;
		parseSdp(a_RemoteSDP);
	}

	/**
	 * @return the remoteIp
	 */
	public String getRemoteId() {
		// Returns the remote IP found by parseSdp, or null if none was found.
		return mRemoteIp;
	}

	/**
	 * @return the remotePort
	 */
	public int getRemotePort() {
		return mRemotePort;
	}

	/**
	 * @param a_SendReceive the mSendReceive to set
	 */
	public void setSendReceive(boolean a_SendReceive) {
		mSendReceive = a_SendReceive;
	}

	/**
	 * @return the mSendReceive
	 */
	public boolean isSendReceive() {
		return mSendReceive;
	}

}
