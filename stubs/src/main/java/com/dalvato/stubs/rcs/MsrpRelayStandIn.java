package com.dalvato.stubs.rcs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the MSRP relay of an RCS network (RFC 4975 over TCP, on 127.0.0.1): each chat is a
 * pair of legs, one path per party; every SEND received on one leg is answered with 200 OK and
 * sent on as a SEND to the other leg, once that party has connected (kept until then). Responses
 * and empty SENDs end at the relay.
 */
public class MsrpRelayStandIn {

	/** One party of a chat: its relay path id, its connection, the path it gave */
	private static class Leg {
		final String mId = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
		Leg mPeer;
		OutputStream mOut;
		String mPartyPath;
		final List<String[]> mWaiting = new ArrayList<String[]>();
	}

	private final ServerSocket mServer;
	private final Map<String, Leg> mLegs = new HashMap<String, Leg>();
	private int mTid;
	/** Bodies relayed so far */
	private final List<String> mRelayed = new ArrayList<String>();

	public MsrpRelayStandIn() throws IOException {
		mServer = new ServerSocket();
		mServer.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0));
		Thread t = new Thread("msrp-relay") {
			@Override
			public void run() {
				accept();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	/** @return the relay paths of a new chat's two legs (caller's, callee's) */
	public synchronized String[] newChat() {
		Leg a = new Leg();
		Leg b = new Leg();
		a.mPeer = b;
		b.mPeer = a;
		mLegs.put(a.mId, a);
		mLegs.put(b.mId, b);
		return new String[] { path(a), path(b) };
	}

	public synchronized List<String> getRelayed() {
		return new ArrayList<String>(mRelayed);
	}

	private String path(Leg a_Leg) {
		return "msrp://127.0.0.1:" + getPort() + "/" + a_Leg.mId + ";tcp";
	}

	public void stop() {
		try {
			mServer.close();
		} catch (IOException e) {
			// closed
		}
	}

	private void accept() {
		try {
			while (true) {
				final Socket s = mServer.accept();
				Thread t = new Thread("msrp-relay-leg") {
					@Override
					public void run() {
						read(s);
					}
				};
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// relay stopped
		}
	}

	private static String readLine(InputStream a_In) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = a_In.read()) >= 0;) {
			if (c == '\n') {
				String s = line.toString("UTF-8");
				return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
			}
			line.write(c);
		}
		return line.size() > 0 ? line.toString("UTF-8") : null;
	}

	private void read(Socket a_Socket) {
		try {
			InputStream in = a_Socket.getInputStream();
			OutputStream out = a_Socket.getOutputStream();
			for (String start; (start = readLine(in)) != null;) {
				String[] first = start.split(" ", 3);
				if (first.length < 3 || !first[0].equals("MSRP")) {
					continue;
				}
				String end = "-------" + first[1];
				Map<String, String> headers = new HashMap<String, String>();
				StringBuilder body = null;
				for (String line; (line = readLine(in)) != null;) {
					if (line.startsWith(end) && line.length() == end.length() + 1) {
						break;
					}
					if (body != null) {
						body.append(body.length() > 0 ? "\r\n" : "").append(line);
					} else if (line.length() == 0) {
						body = new StringBuilder();
					} else if (line.indexOf(':') > 0) {
						headers.put(line.substring(0, line.indexOf(':')).trim().toLowerCase(),
								line.substring(line.indexOf(':') + 1).trim());
					}
				}
				if (first[2].equals("SEND")) {
					send(out, headers, body, first[1]);
				}
			}
		} catch (IOException e) {
			// leg closed
		}
	}

	private void send(OutputStream a_Out, Map<String, String> a_Headers, StringBuilder a_Body, String a_Tid)
			throws IOException {
		String to = a_Headers.get("to-path");
		String id = to == null ? "" : to.substring(to.lastIndexOf('/') + 1).replace(";tcp", "");
		Leg leg;
		List<String[]> flush = new ArrayList<String[]>();
		synchronized (this) {
			leg = mLegs.get(id);
			if (leg == null) {
				write(a_Out, "MSRP " + a_Tid + " 481 No session\r\nTo-Path: " + a_Headers.get("from-path")
						+ "\r\nFrom-Path: " + to + "\r\n-------" + a_Tid + "$\r\n");
				return;
			}
			leg.mOut = a_Out;
			leg.mPartyPath = a_Headers.get("from-path");
			write(a_Out, "MSRP " + a_Tid + " 200 OK\r\nTo-Path: " + leg.mPartyPath + "\r\nFrom-Path: " + path(leg)
					+ "\r\n-------" + a_Tid + "$\r\n");
			if (a_Body != null) {
				String type = a_Headers.get("content-type");
				leg.mPeer.mWaiting.add(new String[] { a_Headers.get("message-id"), type == null ? "text/plain" : type,
						a_Body.toString() });
				mRelayed.add(a_Body.toString());
			}
			// what waited for this party, and what the other party can take now
			for (Leg l : new Leg[] { leg, leg.mPeer }) {
				if (l.mOut != null) {
					for (String[] m : l.mWaiting) {
						flush.add(new String[] { l.mId, m[0], m[1], m[2] });
					}
					l.mWaiting.clear();
				}
			}
			for (String[] m : flush) {
				Leg l = mLegs.get(m[0]);
				String tid = "r" + (++mTid);
				byte[] data = m[3].getBytes("UTF-8");
				write(l.mOut, "MSRP " + tid + " SEND\r\nTo-Path: " + l.mPartyPath + "\r\nFrom-Path: " + path(l)
						+ "\r\nMessage-ID: " + m[1] + "\r\nByte-Range: 1-" + data.length + "/" + data.length
						+ "\r\nContent-Type: " + m[2] + "\r\n\r\n" + m[3] + "\r\n-------" + tid + "$\r\n");
			}
		}
	}

	private static void write(OutputStream a_Out, String a_Text) throws IOException {
		a_Out.write(a_Text.getBytes("UTF-8"));
		a_Out.flush();
	}
}
