package msrp.protocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the MSRP library's session (package msrp.protocol, not published in any registry): a
 * real MSRP session (RFC 4975) over TCP. The local end listens on its own port (path
 * msrp://addr:port/id;tcp); a client session connects to the remote path, a server session takes
 * the first connection made to the local port. SEND requests go out in chunks of CHUNK_SIZE bytes,
 * each answered by 200 OK; SEND requests received are answered with 200 OK and their chunks joined
 * and handed to the listener.
 */
public class MSRPSession {

	/** Session timeout in seconds (connect timeout) */
	public static int TIMEOUT = 30;

	public static final int CHUNK_SIZE = 2048;

	private final String mLocalAddress;
	private final String mSessionId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
	private ServerSocket mServer;
	private Socket mSocket;
	private OutputStream mOut;
	private MsrpInternalSession mSession;
	private MsrpEventListener mListener;
	private boolean mSuccessReport;
	private boolean mFailureReport = true;
	private int mTid;
	/** Bytes of messages being sent, by transaction id of their last chunk */
	private final Map<String, long[]> mPending = new HashMap<String, long[]>();
	/** Chunks received so far, by Message-ID */
	private final Map<String, ByteArrayOutputStream> mReceived = new HashMap<String, ByteArrayOutputStream>();

	public MSRPSession(String a_LocalAddress, int a_LocalPort) {
		mLocalAddress = a_LocalAddress;
		try {
			mServer = new ServerSocket();
			mServer.bind(new InetSocketAddress(InetAddress.getByName(a_LocalAddress), a_LocalPort));
		} catch (IOException e) {
			mServer = null;
		}
	}

	public int getLocalMsrpPort() {
		return mServer == null ? 0 : mServer.getLocalPort();
	}

	public String getLocalMsrpPath() {
		return "msrp://" + mLocalAddress + ":" + getLocalMsrpPort() + "/" + mSessionId + ";tcp";
	}

	public MsrpInternalSession getMsrpSession() {
		return mSession;
	}

	public void setFailureReportOption(boolean a_Report) {
		mFailureReport = a_Report;
	}

	public void setSuccessReportOption(boolean a_Report) {
		mSuccessReport = a_Report;
	}

	/**
	 * Connects to the remote end and starts reading what it sends.
	 */
	public void createMsrpClientSession(String a_Host, int a_Port, String a_RemotePath,
			MsrpEventListener a_Listener) throws MsrpException {
		try {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(a_Host, a_Port), TIMEOUT * 1000);
			start(socket, a_RemotePath, a_Listener);
		} catch (IOException e) {
			throw new MsrpException("Cannot connect to " + a_Host + ":" + a_Port, e);
		}
	}

	/**
	 * Waits (up to TIMEOUT) for the remote end to connect to the local port.
	 */
	public MsrpInternalSession createMsrpServerSession(String a_RemotePath, MsrpEventListener a_Listener)
			throws MsrpException {
		if (mServer == null) {
			throw new MsrpException("No local MSRP port");
		}
		try {
			mServer.setSoTimeout(TIMEOUT * 1000);
			start(mServer.accept(), a_RemotePath, a_Listener);
			return mSession;
		} catch (IOException e) {
			throw new MsrpException("No MSRP connection from " + a_RemotePath, e);
		}
	}

	private synchronized void start(Socket a_Socket, String a_RemotePath, MsrpEventListener a_Listener)
			throws IOException {
		mSocket = a_Socket;
		mOut = a_Socket.getOutputStream();
		mListener = a_Listener;
		mSession = new MsrpInternalSession(a_RemotePath, getLocalMsrpPath());
		final InputStream in = a_Socket.getInputStream();
		Thread reader = new Thread("msrp-" + mSessionId) {
			@Override
			public void run() {
				read(in);
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private String nextTid() {
		return "t" + mSessionId.substring(0, 6) + (++mTid);
	}

	/**
	 * Sends the stream as one message in chunks.
	 */
	public void sendChunks(InputStream a_In, String a_MimeType, long a_Total, String a_MessageId)
			throws MsrpException {
		if (mSession == null) {
			throw new MsrpException("MSRP session not connected");
		}
		try {
			byte[] buf = new byte[CHUNK_SIZE];
			long sent = 0;
			int n;
			do {
				n = 0;
				for (int r; n < buf.length && (r = a_In.read(buf, n, buf.length - n)) > 0;) {
					n += r;
				}
				boolean last = sent + n >= a_Total || n < buf.length;
				sendSend(a_MessageId, a_MimeType, buf, n, sent + 1, a_Total, last, sent + n);
				sent += n;
			} while (sent < a_Total && n > 0);
		} catch (IOException e) {
			throw new MsrpException("Cannot send MSRP chunks", e);
		}
	}

	/**
	 * Sends a SEND without body, that binds the connection to the session (RFC 4975 7.1.1).
	 */
	public void sendEmptyPacket() throws MsrpException {
		try {
			sendSend("empty" + mSessionId, null, new byte[0], 0, 1, 0, true, 0);
		} catch (IOException e) {
			throw new MsrpException("Cannot send MSRP empty packet", e);
		}
	}

	private synchronized void sendSend(String a_MessageId, String a_MimeType, byte[] a_Data, int a_Len,
			long a_Start, long a_Total, boolean a_Last, long a_End) throws IOException {
		String tid = nextTid();
		StringBuilder sb = new StringBuilder();
		sb.append("MSRP ").append(tid).append(" SEND\r\n");
		sb.append("To-Path: ").append(mSession.getTo()).append("\r\n");
		sb.append("From-Path: ").append(mSession.getFrom()).append("\r\n");
		sb.append("Message-ID: ").append(a_MessageId).append("\r\n");
		if (mSuccessReport) {
			sb.append("Success-Report: yes\r\n");
		}
		if (!mFailureReport) {
			sb.append("Failure-Report: no\r\n");
		}
		sb.append("Byte-Range: ").append(a_Start).append("-").append(a_Len == 0 ? 0 : a_Start + a_Len - 1)
				.append("/").append(a_Total).append("\r\n");
		if (a_MimeType != null) {
			sb.append("Content-Type: ").append(a_MimeType).append("\r\n\r\n");
		}
		mOut.write(sb.toString().getBytes("UTF-8"));
		if (a_MimeType != null) {
			mOut.write(a_Data, 0, a_Len);
			mOut.write("\r\n".getBytes("UTF-8"));
		}
		mOut.write(("-------" + tid + (a_Last ? "$" : "+") + "\r\n").getBytes("UTF-8"));
		mOut.flush();
		if (a_Last && a_MimeType != null) {
			mPending.put(tid, new long[] { a_End, a_Total });
		}
	}

	private synchronized void respond(String a_Tid, String a_FromPath) throws IOException {
		String r = "MSRP " + a_Tid + " 200 OK\r\nTo-Path: " + a_FromPath + "\r\nFrom-Path: "
				+ mSession.getFrom() + "\r\n-------" + a_Tid + "$\r\n";
		mOut.write(r.getBytes("UTF-8"));
		mOut.flush();
	}

	private static String readLine(InputStream a_In) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = a_In.read()) >= 0;) {
			if (c == '\n') {
				byte[] b = line.toByteArray();
				int len = b.length > 0 && b[b.length - 1] == '\r' ? b.length - 1 : b.length;
				return new String(b, 0, len, "UTF-8");
			}
			line.write(c);
		}
		return line.size() > 0 ? line.toString("UTF-8") : null;
	}

	private void read(InputStream a_In) {
		try {
			for (String start; (start = readLine(a_In)) != null;) {
				String[] first = start.split(" ", 4);
				if (first.length < 3 || !first[0].equals("MSRP")) {
					continue;
				}
				String tid = first[1];
				String end = "-------" + tid;
				Map<String, String> headers = new HashMap<String, String>();
				String line;
				char flag = '$';
				StringBuilder body = null;
				while ((line = readLine(a_In)) != null) {
					if (line.startsWith(end) && line.length() == end.length() + 1) {
						flag = line.charAt(end.length());
						break;
					}
					if (body != null) {
						if (body.length() > 0) {
							body.append("\r\n");
						}
						body.append(line);
					} else if (line.length() == 0) {
						body = new StringBuilder();
					} else {
						int colon = line.indexOf(':');
						if (colon > 0) {
							headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
						}
					}
				}
				if (first[2].equals("SEND")) {
					received(tid, headers, body, flag);
				} else if (first[2].matches("\\d{3}")) {
					long[] pending = mPending.remove(tid);
					if (pending != null && mListener != null) {
						if (first[2].equals("200")) {
							mListener.msrpTransferProgress(pending[0], pending[1]);
							mListener.msrpDataTransfered();
						} else {
							mListener.msrpTransferError(first[2] + (first.length > 3 ? " " + first[3] : ""));
						}
					}
				}
			}
		} catch (IOException e) {
			// connection closed
		}
		if (mListener != null && !mPending.isEmpty()) {
			mListener.msrpTransferAborted();
		}
	}

	private void received(String a_Tid, Map<String, String> a_Headers, StringBuilder a_Body, char a_Flag)
			throws IOException {
		if (!"no".equals(a_Headers.get("failure-report"))) {
			respond(a_Tid, a_Headers.get("from-path"));
		}
		if (a_Body == null) {
			return;
		}
		String id = a_Headers.get("message-id");
		ByteArrayOutputStream data = mReceived.get(id);
		if (data == null) {
			data = new ByteArrayOutputStream();
			mReceived.put(id, data);
		}
		data.write(a_Body.toString().getBytes("UTF-8"));
		if (a_Flag == '$') {
			mReceived.remove(id);
			String type = a_Headers.get("content-type");
			if (mListener != null) {
				mListener.msrpDataReceived(data.toByteArray(), type == null ? "text/plain" : type);
			}
		} else if (a_Flag == '#') {
			mReceived.remove(id);
			if (mListener != null) {
				mListener.msrpTransferAborted();
			}
		}
	}

	/**
	 * Closes the connection and the local port.
	 */
	public synchronized void closeSession() {
		try {
			if (mSocket != null) {
				mSocket.close();
			}
			if (mServer != null) {
				mServer.close();
			}
		} catch (IOException e) {
			// already closed
		}
		mSession = null;
	}
}
