package com.dalvato.stubs.rcs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax2.sip.ClientTransaction;
import javax2.sip.Dialog;
import javax2.sip.DialogTerminatedEvent;
import javax2.sip.IOExceptionEvent;
import javax2.sip.ListeningPoint;
import javax2.sip.RequestEvent;
import javax2.sip.ResponseEvent;
import javax2.sip.ServerTransaction;
import javax2.sip.SipFactory;
import javax2.sip.SipListener;
import javax2.sip.SipProvider;
import javax2.sip.SipStack;
import javax2.sip.TimeoutEvent;
import javax2.sip.TransactionTerminatedEvent;
import javax2.sip.address.AddressFactory;
import javax2.sip.address.SipURI;
import javax2.sip.address.URI;
import javax2.sip.header.AuthorizationHeader;
import javax2.sip.header.ContactHeader;
import javax2.sip.header.ContentTypeHeader;
import javax2.sip.header.EventHeader;
import javax2.sip.header.ExpiresHeader;
import javax2.sip.header.FromHeader;
import javax2.sip.header.HeaderFactory;
import javax2.sip.header.SIPIfMatchHeader;
import javax2.sip.header.SubscriptionStateHeader;
import javax2.sip.header.ToHeader;
import javax2.sip.header.WWWAuthenticateHeader;
import javax2.sip.message.MessageFactory;
import javax2.sip.message.Request;
import javax2.sip.message.Response;

/**
 * Stand-in for the SIP/IMS core of an RCS network (registrar, presence server and resource list
 * server), on 127.0.0.1 over TCP, with the XDMS of XcapStandInServer. Answers:
 * REGISTER with an MD5 digest challenge (qop=auth) checked against the accounts added with addUser
 * (403 on a wrong password); PUBLISH of PIDF documents with SIP-ETag (412 on an unknown
 * SIP-If-Match), kept for the watchers; SUBSCRIBE presence.winfo with NOTIFYs of the users that have
 * the subscriber in their buddy list ("rcs") and their status (active when in the subscriber's buddy
 * list, terminated when blocked, else pending); SUBSCRIBE presence to the buddy list with
 * multipart/related NOTIFYs (RLMI + one PIDF per buddy that accepted, rejected when blocked);
 * anonymous SUBSCRIBE with one terminated NOTIFY; OPTIONS with 200. New NOTIFYs go out when a
 * document is published or a list changes. Chat INVITEs (m=message) are relayed: the caller gets
 * 200 with a path of the MSRP relay (MsrpRelayStandIn), the callee, at its registered contact, an
 * INVITE with the other path of the same chat (480 when not registered). Video INVITEs are answered
 * by the stand-in itself as the called party: 200 with an SDP whose video port is a UDP socket that
 * counts the RTP video packets received; BYE (counted) and CANCEL get 200.
 */
public class SipStandInServer implements SipListener, XcapStandInServer.ChangeListener {

	private final String mDomain;
	private final SipStack mStack;
	private final SipProvider mProvider;
	private final MessageFactory mMessages;
	private final HeaderFactory mHeaders;
	private final AddressFactory mAddresses;
	private final XcapStandInServer mXcap;

	private final Map<String, String> mPasswords = new HashMap<String, String>();
	private final Set<String> mNonces = new HashSet<String>();
	/** Registered contact by user */
	private final Map<String, String> mContacts = new HashMap<String, String>();
	/** Published PIDF by user, and the etag of each publication */
	private final Map<String, String> mDocuments = new HashMap<String, String>();
	private final Map<String, String> mEtags = new HashMap<String, String>();
	/** Active subscriptions by user: event package -> dialog */
	private final Map<String, Map<String, Dialog>> mSubscriptions = new HashMap<String, Map<String, Dialog>>();
	private int mVersion;
	private final MsrpRelayStandIn mRelay;
	private final DatagramSocket mRtp;
	private int mRtpPackets;
	private int mByes;

	public SipStandInServer(int a_SipPort, String a_Domain, XcapStandInServer a_Xcap) throws Exception {
		mDomain = a_Domain;
		mXcap = a_Xcap;
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		Properties p = new Properties();
		p.setProperty("javax2.sip.STACK_NAME", "rcs-standin-" + a_SipPort);
		p.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE", "4");
		p.setProperty("gov.nist.javax.sip.REENTRANT_LISTENER", "true");
		mStack = factory.createSipStack(p);
		mMessages = factory.createMessageFactory();
		mHeaders = factory.createHeaderFactory();
		mAddresses = factory.createAddressFactory();
		ListeningPoint lp = mStack.createListeningPoint("127.0.0.1", a_SipPort, "tcp");
		mProvider = mStack.createSipProvider(lp);
		mProvider.addSipListener(this);
		if (mXcap != null) {
			mXcap.setChangeListener(this);
		}
		mRelay = new MsrpRelayStandIn();
		mRtp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread rtp = new Thread("rtp-sink") {
			@Override
			public void run() {
				DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
				try {
					while (true) {
						mRtp.receive(p);
						// video packets (payload type 96), not the keep-alives (125)
						if (p.getLength() > 12 && (p.getData()[1] & 0x7f) == 96) {
							synchronized (SipStandInServer.this) {
								mRtpPackets++;
							}
						}
					}
				} catch (IOException e) {
					// stopped
				}
			}
		};
		rtp.setDaemon(true);
		rtp.start();
	}

	/** @return the chat messages the MSRP relay passed on so far */
	public List<String> getRelayedMessages() {
		return mRelay.getRelayed();
	}

	/** @return the RTP video packets received on the video port */
	public synchronized int getRtpPackets() {
		return mRtpPackets;
	}

	/** @return the BYEs received so far */
	public synchronized int getByes() {
		return mByes;
	}

	public void start() throws Exception {
		mStack.start();
	}

	public void stop() {
		mStack.stop();
		mRelay.stop();
		mRtp.close();
	}

	public synchronized void addUser(String a_User, String a_Password) {
		mPasswords.put(a_User, a_Password);
	}

	public synchronized boolean isRegistered(String a_User) {
		return mContacts.containsKey(a_User);
	}

	public synchronized String getDocument(String a_User) {
		return mDocuments.get(a_User);
	}

	private static String user(URI a_Uri) {
		return XcapStandInServer.userOf(a_Uri.toString());
	}

	private static String md5(String a_Text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(a_Text.getBytes("UTF-8"))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	private ServerTransaction transaction(RequestEvent a_Ev) throws Exception {
		ServerTransaction st = a_Ev.getServerTransaction();
		return st != null ? st : mProvider.getNewServerTransaction(a_Ev.getRequest());
	}

	private Response response(int a_Code, Request a_Request) throws Exception {
		Response r = mMessages.createResponse(a_Code, a_Request);
		ToHeader to = (ToHeader) r.getHeader(ToHeader.NAME);
		if (to.getTag() == null && a_Code > 100) {
			to.setTag(UUID.randomUUID().toString().substring(0, 8));
		}
		return r;
	}

	public void processRequest(RequestEvent a_Ev) {
		Request req = a_Ev.getRequest();
		String m = req.getMethod();
		try {
			if (m.equals(Request.REGISTER)) {
				register(a_Ev);
			} else if (m.equals(Request.PUBLISH)) {
				publish(a_Ev);
			} else if (m.equals(Request.SUBSCRIBE)) {
				subscribe(a_Ev);
			} else if (m.equals(Request.INVITE)) {
				invite(a_Ev);
			} else if (m.equals(Request.ACK)) {
				return;
			} else if (m.equals(Request.BYE) || m.equals(Request.CANCEL)) {
				if (m.equals(Request.BYE)) {
					synchronized (this) {
						mByes++;
					}
				}
				transaction(a_Ev).sendResponse(response(200, req));
			} else {
				transaction(a_Ev).sendResponse(response(m.equals(Request.OPTIONS) ? 200 : 501, req));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void register(RequestEvent a_Ev) throws Exception {
		Request req = a_Ev.getRequest();
		ServerTransaction st = transaction(a_Ev);
		String user = user(((ToHeader) req.getHeader(ToHeader.NAME)).getAddress().getURI());
		AuthorizationHeader auth = (AuthorizationHeader) req.getHeader(AuthorizationHeader.NAME);
		String password;
		synchronized (this) {
			password = mPasswords.get(user);
		}
		if (password == null) {
			st.sendResponse(response(404, req));
			return;
		}
		boolean knownNonce;
		synchronized (this) {
			knownNonce = auth != null && mNonces.remove(auth.getNonce());
		}
		if (!knownNonce) {
			String nonce = UUID.randomUUID().toString().replace("-", "");
			synchronized (this) {
				mNonces.add(nonce);
			}
			Response r = response(401, req);
			WWWAuthenticateHeader www = mHeaders.createWWWAuthenticateHeader("Digest");
			www.setRealm(mDomain);
			www.setNonce(nonce);
			www.setAlgorithm("MD5");
			www.setQop("auth");
			r.addHeader(www);
			st.sendResponse(r);
			return;
		}
		String ha1 = md5(auth.getUsername() + ":" + auth.getRealm() + ":" + password);
		String ha2 = md5(Request.REGISTER + ":" + auth.getURI());
		String expected = auth.getQop() == null ? md5(ha1 + ":" + auth.getNonce() + ":" + ha2)
				: md5(ha1 + ":" + auth.getNonce() + ":" + String.format("%08x", auth.getNonceCount()) + ":"
						+ auth.getCNonce() + ":" + auth.getQop() + ":" + ha2);
		if (!expected.equals(auth.getResponse()) || !mDomain.equals(auth.getRealm())) {
			st.sendResponse(response(403, req));
			return;
		}
		ContactHeader contact = (ContactHeader) req.getHeader(ContactHeader.NAME);
		ExpiresHeader eh = req.getExpires();
		int expires = contact != null && contact.getExpires() >= 0 ? contact.getExpires()
				: eh != null ? eh.getExpires() : 3600;
		Response r = response(200, req);
		synchronized (this) {
			if (expires == 0) {
				mContacts.remove(user);
			} else if (contact != null) {
				mContacts.put(user, contact.getAddress().getURI().toString());
			}
		}
		if (contact != null) {
			ContactHeader c = (ContactHeader) contact.clone();
			c.setExpires(expires);
			r.addHeader(c);
		}
		r.addHeader(mHeaders.createExpiresHeader(expires));
		st.sendResponse(r);
	}

	private void publish(RequestEvent a_Ev) throws Exception {
		Request req = a_Ev.getRequest();
		ServerTransaction st = transaction(a_Ev);
		String user = user(((FromHeader) req.getHeader(FromHeader.NAME)).getAddress().getURI());
		SIPIfMatchHeader ifMatch = (SIPIfMatchHeader) req.getHeader(SIPIfMatchHeader.NAME);
		ExpiresHeader eh = req.getExpires();
		int expires = eh == null ? 3600 : eh.getExpires();
		String etag = UUID.randomUUID().toString().substring(0, 10);
		synchronized (this) {
			if (ifMatch != null && !ifMatch.getETag().equals(mEtags.get(user))) {
				st.sendResponse(response(412, req));
				return;
			}
			if (expires == 0) {
				mDocuments.remove(user);
				mEtags.remove(user);
			} else {
				if (req.getRawContent() != null) {
					mDocuments.put(user, new String(req.getRawContent(), "UTF-8"));
				}
				mEtags.put(user, etag);
			}
		}
		Response r = response(200, req);
		if (expires != 0) {
			r.addHeader(mHeaders.createSIPETagHeader(etag));
		}
		r.addHeader(mHeaders.createExpiresHeader(expires));
		st.sendResponse(r);
		notifyWatchersOf(user);
	}

	private void subscribe(RequestEvent a_Ev) throws Exception {
		Request req = a_Ev.getRequest();
		ServerTransaction st = transaction(a_Ev);
		EventHeader event = (EventHeader) req.getHeader(EventHeader.NAME);
		String pkg = event == null ? "" : event.getEventType();
		FromHeader from = (FromHeader) req.getHeader(FromHeader.NAME);
		String subscriber = user(from.getAddress().getURI());
		String target = user(req.getRequestURI());
		ExpiresHeader eh = req.getExpires();
		int expires = eh == null ? 3600 : eh.getExpires();
		boolean anonymous = from.getAddress().getURI().toString().contains("anonymous");
		if (!pkg.equals("presence") && !pkg.equals("presence.winfo")) {
			st.sendResponse(response(489, req));
			return;
		}
		Response r = response(200, req);
		r.addHeader(mHeaders.createExpiresHeader(expires));
		SipURI contact = mAddresses.createSipURI(null, "127.0.0.1");
		contact.setPort(mProvider.getListeningPoint("tcp").getPort());
		contact.setTransportParam("tcp");
		r.addHeader(mHeaders.createContactHeader(mAddresses.createAddress(contact)));
		st.sendResponse(r);
		Dialog dialog = st.getDialog();
		if (anonymous) {
			sendNotify(dialog, pkg, "terminated", 0, anonymousPresence(target));
			return;
		}
		synchronized (this) {
			Map<String, Dialog> subs = mSubscriptions.get(subscriber);
			if (subs == null) {
				subs = new HashMap<String, Dialog>();
				mSubscriptions.put(subscriber, subs);
			}
			if (expires == 0) {
				subs.remove(pkg);
			} else {
				subs.put(pkg, dialog);
			}
		}
		sendNotify(dialog, pkg, expires == 0 ? "terminated" : "active", expires,
				pkg.equals("presence") ? buddyPresence(subscriber) : watcherInfo(subscriber));
	}

	/** [content type, body] of the anonymous fetch of one user's presence */
	private String[] anonymousPresence(String a_User) {
		List<String> one = new ArrayList<String>();
		one.add("sip:" + a_User + "@" + mDomain);
		return multipart("sip:" + a_User + "@" + mDomain, one, null);
	}

	/** [content type, body] of the watcher information of a_User */
	private synchronized String[] watcherInfo(String a_User) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		sb.append("<watcherinfo xmlns=\"urn:ietf:params:xml:ns:watcherinfo\" version=\"").append(++mVersion)
				.append("\" state=\"full\">\r\n");
		sb.append("<watcher-list resource=\"sip:").append(a_User).append("@").append(mDomain)
				.append("\" package=\"presence\">\r\n");
		for (String other : mPasswords.keySet()) {
			if (other.equals(a_User) || !mXcap.inList(other, "rcs", a_User)) {
				continue;
			}
			String status = mXcap.inList(a_User, "rcs_blockedcontacts", other) ? "terminated"
					: mXcap.inList(a_User, "rcs", other) ? "active" : "pending";
			sb.append("<watcher id=\"w-").append(other).append("\" status=\"").append(status)
					.append("\" event=\"subscribe\">sip:").append(other).append("@").append(mDomain)
					.append("</watcher>\r\n");
		}
		sb.append("</watcher-list>\r\n</watcherinfo>\r\n");
		return new String[] { "application/watcherinfo+xml", sb.toString() };
	}

	/** [content type, body] of the presence of a_User's buddies */
	private String[] buddyPresence(String a_User) {
		return multipart("sip:" + a_User + "@" + mDomain + ";pres-list=rcs", mXcap.getList(a_User, "rcs"), a_User);
	}

	/**
	 * RLMI list of the resources plus one PIDF part per resource whose presence a_Watcher may see
	 * (all of them for an anonymous fetch, a_Watcher null).
	 */
	private synchronized String[] multipart(String a_ListUri, List<String> a_Resources, String a_Watcher) {
		String boundary = "b" + UUID.randomUUID().toString().replace("-", "");
		StringBuilder rlmi = new StringBuilder();
		StringBuilder parts = new StringBuilder();
		rlmi.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		rlmi.append("<list xmlns=\"urn:ietf:params:xml:ns:rlmi\" uri=\"").append(a_ListUri).append("\" version=\"")
				.append(++mVersion).append("\" fullState=\"true\">\r\n");
		int i = 0;
		for (String uri : a_Resources) {
			String buddy = XcapStandInServer.userOf(uri);
			String cid = "p" + (++i) + "@" + mDomain;
			rlmi.append("<resource uri=\"").append(uri).append("\">");
			String state;
			String reason = null;
			if (a_Watcher != null && mXcap.inList(buddy, "rcs_blockedcontacts", a_Watcher)) {
				state = "terminated";
				reason = "rejected";
			} else if (a_Watcher != null && !mXcap.inList(buddy, "rcs", a_Watcher)) {
				state = "pending";
			} else {
				state = "active";
			}
			rlmi.append("<instance id=\"i").append(i).append("\" state=\"").append(state).append("\"");
			String doc = mDocuments.get(buddy);
			if (state.equals("active") && doc != null) {
				rlmi.append(" cid=\"").append(cid).append("\"");
				parts.append("--").append(boundary).append("\r\n");
				parts.append("Content-Transfer-Encoding: binary\r\nContent-ID: <").append(cid).append(">\r\n");
				parts.append("Content-Type: application/pidf+xml;charset=\"UTF-8\"\r\n\r\n");
				parts.append(doc.trim()).append("\r\n");
			}
			if (reason != null) {
				rlmi.append(" reason=\"").append(reason).append("\"");
			}
			rlmi.append("/></resource>\r\n");
		}
		rlmi.append("</list>\r\n");
		StringBuilder body = new StringBuilder();
		body.append("--").append(boundary).append("\r\n");
		body.append("Content-Transfer-Encoding: binary\r\nContent-ID: <list@").append(mDomain).append(">\r\n");
		body.append("Content-Type: application/rlmi+xml;charset=\"UTF-8\"\r\n\r\n");
		body.append(rlmi).append("\r\n").append(parts);
		body.append("--").append(boundary).append("--\r\n");
		return new String[] { "multipart/related;type=\"application/rlmi+xml\";start=\"<list@" + mDomain
				+ ">\";boundary=\"" + boundary + "\"", body.toString() };
	}

	private void sendNotify(Dialog a_Dialog, String a_Package, String a_State, int a_Expires, String[] a_Body) {
		try {
			Request notify = a_Dialog.createRequest(Request.NOTIFY);
			notify.addHeader(mHeaders.createEventHeader(a_Package));
			SubscriptionStateHeader ss = mHeaders.createSubscriptionStateHeader(a_State);
			if (a_State.equals("active")) {
				ss.setExpires(a_Expires);
			}
			notify.addHeader(ss);
			if (a_Body[0].startsWith("multipart")) {
				notify.addHeader(mHeaders.createRequireHeader("eventlist"));
			}
			String[] type = a_Body[0].split("[/;]", 3);
			ContentTypeHeader cth = mHeaders.createContentTypeHeader(type[0], type[1]);
			if (type.length > 2) {
				for (String param : type[2].split(";")) {
					int eq = param.indexOf('=');
					if (eq > 0) {
						cth.setParameter(param.substring(0, eq), param.substring(eq + 1));
					}
				}
			}
			notify.setContent(a_Body[1], cth);
			ClientTransaction ct = mProvider.getNewClientTransaction(notify);
			a_Dialog.sendRequest(ct);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the new presence of a_User to every subscriber whose buddy list holds a_User.
	 */
	private void notifyWatchersOf(String a_User) {
		List<String> watchers = new ArrayList<String>();
		synchronized (this) {
			for (String w : mSubscriptions.keySet()) {
				if (mSubscriptions.get(w).containsKey("presence") && mXcap.inList(w, "rcs", a_User)) {
					watchers.add(w);
				}
			}
		}
		for (String w : watchers) {
			notifyPresence(w);
		}
	}

	private void notifyPresence(String a_User) {
		Dialog d;
		synchronized (this) {
			Map<String, Dialog> subs = mSubscriptions.get(a_User);
			d = subs == null ? null : subs.get("presence");
		}
		if (d != null) {
			sendNotify(d, "presence", "active", 3600, buddyPresence(a_User));
		}
	}

	private void notifyWinfo(String a_User) {
		Dialog d;
		synchronized (this) {
			Map<String, Dialog> subs = mSubscriptions.get(a_User);
			d = subs == null ? null : subs.get("presence.winfo");
		}
		if (d != null) {
			sendNotify(d, "presence.winfo", "active", 3600, watcherInfo(a_User));
		}
	}

	/**
	 * A user's lists changed: new buddy presence for that user, new watcher info and presence for
	 * the users in or out of them.
	 */
	public void documentChanged(String a_User) {
		notifyPresence(a_User);
		List<String> others;
		synchronized (this) {
			others = new ArrayList<String>(mPasswords.keySet());
		}
		for (String other : others) {
			if (!other.equals(a_User)) {
				notifyWinfo(other);
				notifyPresence(other);
			}
		}
	}

	private void invite(RequestEvent a_Ev) throws Exception {
		Request req = a_Ev.getRequest();
		ServerTransaction st = transaction(a_Ev);
		String sdp = req.getRawContent() == null ? "" : new String(req.getRawContent(), "UTF-8");
		String id = String.valueOf(System.currentTimeMillis());
		String answer;
		if (sdp.contains("m=message")) {
			String callee = user(req.getRequestURI());
			String contact;
			synchronized (this) {
				contact = mContacts.get(callee);
			}
			if (contact == null) {
				st.sendResponse(response(480, req));
				return;
			}
			String[] paths = mRelay.newChat();
			inviteCallee(req, contact, chatSdp(id, paths[1]));
			answer = chatSdp(id, paths[0]);
		} else {
			answer = "v=0\r\no=- " + id + " " + id + " IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
					+ "m=audio " + mRtp.getLocalPort() + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n"
					+ "m=video " + mRtp.getLocalPort() + " RTP/AVP 96\r\na=rtpmap:96 H263-2000/90000\r\n";
		}
		Response r = response(200, req);
		r.addHeader(mHeaders.createContactHeader(mAddresses.createAddress(ownUri())));
		r.setContent(answer, mHeaders.createContentTypeHeader("application", "sdp"));
		st.sendResponse(r);
	}

	private SipURI ownUri() throws Exception {
		SipURI contact = mAddresses.createSipURI(null, "127.0.0.1");
		contact.setPort(mProvider.getListeningPoint("tcp").getPort());
		contact.setTransportParam("tcp");
		return contact;
	}

	private static String chatSdp(String a_Id, String a_Path) {
		String port = a_Path.substring(a_Path.lastIndexOf(':') + 1, a_Path.indexOf('/', a_Path.lastIndexOf(':')));
		return "v=0\r\no=- " + a_Id + " " + a_Id + " IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
				+ "m=message " + port + " TCP/MSRP *\r\na=accept-types:message/cpim text/plain\r\n"
				+ "a=setup:passive\r\na=path:" + a_Path + "\r\n";
	}

	/** The relay's INVITE to the callee's contact, from the caller */
	private void inviteCallee(Request a_Req, String a_Contact, String a_Sdp) throws Exception {
		FromHeader from = (FromHeader) a_Req.getHeader(FromHeader.NAME);
		ToHeader to = (ToHeader) a_Req.getHeader(ToHeader.NAME);
		List<javax2.sip.header.ViaHeader> via = new ArrayList<javax2.sip.header.ViaHeader>();
		via.add(mHeaders.createViaHeader("127.0.0.1", mProvider.getListeningPoint("tcp").getPort(), "tcp", null));
		Request invite = mMessages.createRequest(mAddresses.createURI(a_Contact), Request.INVITE,
				mProvider.getNewCallId(), mHeaders.createCSeqHeader(1L, Request.INVITE),
				mHeaders.createFromHeader(from.getAddress(), UUID.randomUUID().toString().substring(0, 8)),
				mHeaders.createToHeader(to.getAddress(), null), via, mHeaders.createMaxForwardsHeader(70));
		invite.addHeader(mHeaders.createContactHeader(mAddresses.createAddress(ownUri())));
		invite.setContent(a_Sdp, mHeaders.createContentTypeHeader("application", "sdp"));
		mProvider.getNewClientTransaction(invite).sendRequest();
	}

	public void processResponse(ResponseEvent a_Ev) {
		Response r = a_Ev.getResponse();
		javax2.sip.header.CSeqHeader cseq = (javax2.sip.header.CSeqHeader) r.getHeader(javax2.sip.header.CSeqHeader.NAME);
		if (r.getStatusCode() / 100 == 2 && cseq.getMethod().equals(Request.INVITE) && a_Ev.getDialog() != null) {
			try {
				a_Ev.getDialog().sendAck(a_Ev.getDialog().createAck(cseq.getSeqNumber()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void processTimeout(TimeoutEvent a_Ev) {
	}

	public void processIOException(IOExceptionEvent a_Ev) {
	}

	public void processTransactionTerminated(TransactionTerminatedEvent a_Ev) {
	}

	public void processDialogTerminated(DialogTerminatedEvent a_Ev) {
	}

	/**
	 * Runs the stand-ins: SIP on 127.0.0.1:5060 and XCAP on 127.0.0.1:8089 (root "xcap"), domain
	 * "rcs.test"; arguments user:password add accounts.
	 */
	public static void main(String[] a_Args) throws Exception {
		XcapStandInServer xcap = new XcapStandInServer(8089, "xcap");
		SipStandInServer sip = new SipStandInServer(5060, "rcs.test", xcap);
		for (String a : a_Args) {
			sip.addUser(a.substring(0, a.indexOf(':')), a.substring(a.indexOf(':') + 1));
		}
		xcap.start();
		sip.start();
	}
}
