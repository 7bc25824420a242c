package com.dalvato.presence.simple;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.ErrorStatus;
import com.dalvato.presence.IConnectionConfiguration;
import com.dalvato.presence.IMPAggregatedEventListener;
import com.dalvato.presence.IMPException;
import com.dalvato.presence.TransportLoginStatus;
import com.dalvato.presence.session.ISession;
import com.dalvato.presence.session.ISession.SessionType;
import com.dalvato.presence.session.IVideoEngine;
import com.dalvato.presence.simple.auth.DigestClientAuthenticationMethod;
import com.dalvato.presence.simple.conference.ConferenceNotifyManager;
import com.dalvato.presence.simple.msrp.IMPMsrpSession;
import com.dalvato.presence.simple.msrp.MSRPManager;
import com.dalvato.presence.simple.rls.IPidfDocument;
import com.dalvato.presence.simple.rls.IPidfTupleInfo;
import com.dalvato.presence.simple.rls.RLSNotifyManager;
import com.dalvato.presence.simple.videovoice.VideoSession;
import com.dalvato.presence.simple.videovoice.VideoVoiceManager;
import com.dalvato.presence.simple.watcher.WLNotifyManager;

import gov.nist.javax.sip.ListeningPointImpl;
import gov.nist.javax.sip.header.ContentType;
import gov.nist.javax.sip.header.ProxyAuthenticate;
import gov.nist.javax.sip.header.WWWAuthenticate;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TooManyListenersException;

import javax2.sip.ClientTransaction;
import javax2.sip.Dialog;
import javax2.sip.InvalidArgumentException;
import javax2.sip.ListeningPoint;
import javax2.sip.ServerTransaction;
import javax2.sip.SipException;
import javax2.sip.SipFactory;
import javax2.sip.SipProvider;
import javax2.sip.SipStack;
import javax2.sip.TransactionState;
import javax2.sip.address.Address;
import javax2.sip.address.AddressFactory;
import javax2.sip.address.SipURI;
import javax2.sip.address.URI;
import javax2.sip.header.AuthorizationHeader;
import javax2.sip.header.CSeqHeader;
import javax2.sip.header.CallIdHeader;
import javax2.sip.header.ContactHeader;
import javax2.sip.header.ExpiresHeader;
import javax2.sip.header.Header;
import javax2.sip.header.HeaderFactory;
import javax2.sip.header.ProxyAuthorizationHeader;
import javax2.sip.header.ViaHeader;
import javax2.sip.message.MessageFactory;
import javax2.sip.message.Request;
import javax2.sip.message.Response;

/**
 * <h1>/!\ NOT Thread safe class /!\</h1>
 * <h3>SIP "Simple" implementation of AbstractImpManager interface.
 * This implementation is NOT a fully fleshed implementation of the SIP specification and covers ONLY the
 * IP Messaging (IMS) part.</h3>
 * 
 */
public class SipSimpleManager extends AbstractIMPManager {
	/**
	 * TCP OR UDP ? TCP is preferred for SIP signaling <br>
	 * The preferred transport is referenced in the OUTBOUND_PROXY property.
	 */
	static public SipTransport preferredTransport = SipTransport.TCP;
	public String LOGTAG = "VSIP/SipSimpleManager";
	/**
	 * mostly for debug for alu compliancy in order to send Expire header.
	 * <p>
	 * In order to send multiple chat sessions from one UE to another, the
	 * INVITEs to chat sessions should include an Expires header: Expires: 0
	 * Then, the chat session INVITEs will be treated as a pager mode IM and
	 * establish a chat session between them respectively
	 * </p>
	 * <p>
	 * for debugging purposes it is better set this to false for "normal"
	 * (through internet and not lan) envs, as it may cause problems through the
	 * proxy..
	 * </p>
	 */
	public static final boolean ALU_COMPLIANCY = false;
	public static final boolean RETRY_REGISTER = false;
	public static final boolean USE_EXTERNAL_DISCOVERED_IP_PORT = false;
	/**
	 * ms to sleep between sending unsubscribe and sending unresgister requests
	 * needed, as if both are send too close one to another, the unsubscribe
	 * requests sometimes never get answer and notify
	 */
	public static final int DELAY_SLEEP_BEFORE_REG_OUT_MILLIS = 7000;
	private SipSessionBroker broker = null;
	/**
	 * Stores the last sip entity <etag> attribute received in response to the
	 * last PUBLISH sent, in order to be able to re-publish/re-start from the
	 * previous state/etag
	 */
	public static final String CONTEXT_KEY_SIPETAG = "lastPublishedSipEtag";
	/**
	 * Default value for chat mode (see {@see ChatType})
	 */
	public ChatType chatMode = ChatType.CHAT_SESSION;

	/**
	 * Values of SDP Session Type.
	 */
	public enum SdpSessionType {
		MSRP, VIDEOSHARING
	};

	/**
	 * SIP Transport types
	 */
	public enum SipTransport {
		UDP, TCP
	};

	/**
	 * Values of chat mode.
	 */
	public enum ChatType {
		CHAT_PAGER, CHAT_SESSION
	};

	private String conferenceServer = "Conference-Factory";

	/**
	 * Each method keeps its own CSeq counter starting at 1, shared by every call and dialog of
	 * that method.
	 */
	private long seqNumInvite = 1;

	private long seqAnonymousPresenceSub = 1;
	private String realm;
	private Request registerRequest;
	private AddressFactory addressFactory;
	private String displayName;
	private HeaderFactory headerFactory;
	private MessageFactory messageFactory;
	private SimpleListener myListener;
	private String nextNonce;
	/** Password */
	private String password;
	private SipMessageProducer producer;

	private SipProvider tcpSipProvider;
	private SipProvider udpSipProvider;
	/** User sip id */
	private String sipId;
	/** Listening port of the current stack */
	private int sipPort;
	/** Sip stack */
	private SipStack sipStack;
	private Thread terminationThread;
	// Conference support
	private ConferenceNotifyManager conferenceNotifyManager = new ConferenceNotifyManager(this);
	// End of Conference support
	/**
	 * User presence publisher
	 */
	private Publisher publisher = new Publisher(this);
	/**
	 * Watcher List notifications manager <br>
	 * Handles subscribing to and receiving notifications of from the server
	 * about who is watching the current user's presence
	 */
	private WLNotifyManager wiNotifMgr = new WLNotifyManager(this);
	/**
	 * Resource List notifications manager <br>
	 * Handles subscribing to and receiving notifications of the presence states
	 * of ALL watched resources.
	 */
	private RLSNotifyManager rlsNotifMgr = new RLSNotifyManager(this);
	/**
	 * Map containing persistent information used for 3GPP ALU
	 */
	HashMap<String, Object> context = new HashMap<String, Object>();
	private RefreshTask refresher = new RefreshTask(this);

	public RefreshTask getRefresher() {
		return refresher;
	}

	public Publisher getPublisher() {
		return publisher;
	}

	void setRealm(String realm) {
		this.realm = realm;
	}

	private String msrpRelayIP = "203.0.113.10";
	private String msrpRelayPort = "2855";
	private MSRPManager msrpManager = null;

	MSRPManager getMsrpManager() {
		return msrpManager;
	}

	private VideoVoiceManager vvManager = null;

	/**
	 * Private Identity
	 */
	private String privateIdentity = null;
	private SipFactory sipFactory = null;

	private String sipHost = null;
	private String rlsHost = null;
	private String proxyHostPort = null;

	private String callId = null;
	private long seqNumRegister = 1;
	private ListeningPoint udp = null;
	private ListeningPoint tcp = null;
	private Timer timer = null;
	/**
	 * This is the current status of the Registration
	 */
	private TransportLoginStatus loginStatus = TransportLoginStatus.LOGGED_OUT;
	private ErrorStatus errorStatus = ErrorStatus.NO_ERROR;

	/**
	 * Default expires value for REGISTER requests (in seconds)
	 */
	public final static int DEFAULT_REGISTER_EXPIRES = 3600;
	/**
	 * Default expires value for INVITE request to chat (in seconds)
	 */
	public final static int DEFAULT_INVITE_CHAT_SESSION_EXPIRES_SECS = 1800;
	/**
	 * Default value for retransmit timer for requests
	 */
	public final static int DEFAULT_RETRANSMIT_MILLIS = 5 * 1000;
	/**
	 * Value for refresh expires for subscribes and publish requests
	 */
	public final static int REFRESH_EXPIRES_SEC = 3600;

	/**
	 * Period of the refresh task.
	 */
	public final static int REFRESH_RETRY_PERIOD_MILLIS = 60000;
	/**
	 * Margin taken before expiration when refreshing
	 */
	public final static int REFRESH_MARGIN_MILLIS = 1 * 1000;
	int portOffset = 0;

	synchronized int generateListenerPort() {
		// Pre-increment: the first call returns 5061, the second 5062, and 5060 is never returned.
		// synchronized so two callers never get the same offset.
		return ++portOffset + 5060;
	}

	public SipTransport getPreferredTransport() {
		return preferredTransport;
	}

	String localIP = null;

	public String getConferenceServer() {
		return conferenceServer;
	}

	public String getConferenceServerUri() {
		// For example the default server and domain d give "sip:Conference-Factory@d".
		return "sip:" + getConferenceServer() + "@" + getDomain();
	}

	public String getMsrpRelayIP() {
		return msrpRelayIP;
	}

	public void setMsrpRelayIP(String relayIP) {
		msrpRelayIP = relayIP;
	}

	public String getMsrpRelayPort() {
		return msrpRelayPort;
	}

	public void setMsrpRelayPort(String relayPort) {
		msrpRelayPort = relayPort;
	}

	/**
	 * Method to be invoked by SimpleListener when we get 200ok to register; In
	 * order to store and check if user is already logged in and not retry to
	 * login again
	 * 
	 * @param req
	 * @param trans
	 */
	public void setSuccessfulRegisterRequest(Request req,
			ClientTransaction trans) {
		// This request is the template bisRegister clones for re-registers and unregisters. The
		// transaction is the one an unregister from outside LOGGED_IN may terminate.
		registerRequest = req;
		regTrans = trans;
	}

	/**
	 * @return the sipId;
	 */
	public String getSipId() {
		return sipId;
	}

	public void setDisplayName(String dname) {
		displayName = dname;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getLocalIP() {
		return localIP;
	}

	/**
	 * @return the sipHost
	 */
	public String getSipHost() {
		return sipHost;
	}

	public String getDomain() {
		return sipHost;
	}

	public String getPrivateIdentity() {
		// Falls back to the public identity at the domain, e.g. sipId "user1" and domain d give
		// "user1@d".
		return privateIdentity == null ? sipId + "@" + getDomain()
				: privateIdentity;
	}

	public void setPrivateIdentity(String privId) {
		privateIdentity = privId;
	}

	public String getOwnAddress() {
		// In this class getExternalOwnIP() returns null, so this is always the local IP.
		return getExternalOwnIP() == null ? getLocalIP() : getExternalOwnIP();
	}

	public int getOwnPort() {
		return getExternalOwnPort() == -1 ? getSipPort() : getExternalOwnPort();
	}

	public String getSipUri() {
		return sipId + "@" + getDomain();
	}

	public int getSipPort() {
		return sipPort;
	}

	public String getRlsHost() {
		return rlsHost;
	}

	public SipProvider getUdpSipProvider() {
		return udpSipProvider;
	}

	/**
	 * @return the SIP message producer
	 */
	public SipMessageProducer getProducer() {
		return producer;
	}

	/**
	 * In seconds
	 */
	private int grantedRegisterExpires = 0;

	public void setGrantedRegisterExpires(int expires) {
		grantedRegisterExpires = expires;
	}

	public int getGrantedRegisterExpires() {
		return grantedRegisterExpires;
	}

	public SipFactory getSipFactory() {
		return sipFactory;
	}

	public AddressFactory getAddressFactory() {
		return addressFactory;
	}

	public int getDefaultInviteToChatSessionExpiresSecs() {
		return DEFAULT_INVITE_CHAT_SESSION_EXPIRES_SECS;
	}

	public String getExternalOwnIP() {
		return null;
	}

	public int getExternalOwnPort() {
		return -1;
	}

	/**
	 * This will be null if rport external address discovery is disabled or
	 * still not done
	 */
	private String externalOwnIP = null;

	/**
	 * This will be -1 if rport external address discovery is disabled or still
	 * not done
	 */
	private int externalOwnPort = -1;

	void setExternalOwnIP(String ip) {
		externalOwnIP = ip;
	}

	void setExternalOwnPort(int port) {
		externalOwnPort = port;
	}

	WLNotifyManager getWLNotifyManager() {
		return wiNotifMgr;
	}

	RLSNotifyManager getRLSNotifyManager() {
		return rlsNotifMgr;
	}

	public ConferenceNotifyManager getConferenceNotifyManager() {
		return conferenceNotifyManager;
	}
	/**
	 * This set information within this class to indicate if user has requested
	 * to deregister.
	 */
	protected boolean terminationRequested = false;

	public void setTerminationRequested(boolean terminate) {
		terminationRequested = terminate;
	}

	public boolean terminationRequestedByUser() {
		return terminationRequested;
	}

	private Dialog dialog = null;
	private long seqNumOptions = 1;
	private long seqNumMsg = 1;
	private IConnectionConfiguration conf = null;
	private long seqNumBye = 1;
	private long seqNumCancel = 1;
	ClientTransaction regTrans = null;

	VideoVoiceManager getVideoVoiceManager() {
		return vvManager;
	}

	SipSessionBroker getSessionBroker() {
		return broker;
	}

	/**
	 * Manager constructor. Instantiates the session managers and registers them
	 * in the session broker for the RCS services they handle
	 */
	public SipSimpleManager() {
		msrpManager = new MSRPManager(this);
		broker = new SipSessionBroker(this);
		vvManager = new VideoVoiceManager(this);
		broker.registerSMgr(IPidfTupleInfo.RCSServiceId.IM_SESSION.getValue(), msrpManager);
		broker.registerSMgr(IPidfTupleInfo.RCSServiceId.FILE_TRANSFER.getValue(), msrpManager);
		broker.registerSMgr(IPidfTupleInfo.RCSServiceId.VIDEOSHARE.getValue(), vvManager);
		broker.registerSMgr(IPidfTupleInfo.RCSServiceId.VIDEOTELEPHONY.getValue(), vvManager);
	}

	private String sendMessage(String destId, String message, String room) {
		// Pager mode sends a SIP MESSAGE. Session mode uses MSRP: one-to-one when room is null,
		// group chat otherwise.
		return chatMode == ChatType.CHAT_PAGER ? sendMessagePager(destId,
				message)
				: room == null ? getMsrpManager().sendMessageSession(destId,
						message) : getMsrpManager().sendGroupChatMessage(
						destId, message, room);
	}

	/**
	 * Discover if peer has session capabilities
	 * 
	 * @param uri
	 * @throws IMPException
	 */
	public void discoverPresence(String uri) throws IMPException {
		try {
			Request req = getProducer().prepareAnonymousPresenceSubscribeRequest(
					uri, null, 0, seqAnonymousPresenceSub++);
			sendRequest(req, null);
			logi(LOGTAG, "Anonymous SUBSCRIBE sent to" + uri);
		} catch (InvalidArgumentException e) {
			throw new IMPException(
					"SipSimpleManager unable to prepare anonymous SUBSCRIBE",
					e);
		} catch (ParseException e) {
			throw new IMPException(
					"SipSimpleManager unable to prepare anonymous SUBSCRIBE",
					e);
		} catch (SipException e) {
			throw new IMPException(
					"SipSimpleManager unable to send anonymous SUBSCRIBE", e);
		}
	}

	/**
	 * Sends a SIP MESSAGE to a user in pager mode
	 * 
	 * @param destId
	 *            the id of the destination client
	 * @param message
	 *            the content of the message
	 * @return the message id or null in case of error when the message sending
	 *         failed (request creation / sending failed)
	 */
	private String sendMessagePager(String destId, String message) {
		logd(LOGTAG, "send message begin");
		String id = null;
		// Uses the call id of the last successful REGISTER, else the callId field. The Via branch
		// is returned as the message id; the result is null on failure.
		String lastCallId = callId;
		if (registerRequest != null) {
			CallIdHeader idh = (CallIdHeader) registerRequest
					.getHeader(CallIdHeader.NAME);
			if (idh != null) {
				lastCallId = idh.getCallId();
			}
		}
		try {
			Request request = producer.prepareMessageRequest(lastCallId,
					seqNumMsg++, message, destId);
			sendRequest(request, dialog);
			ViaHeader via = (ViaHeader) request.getHeader(ViaHeader.NAME);
			if (via != null) {
				id = via.getBranch();
			}
		} catch (Exception e) {
			logd(LOGTAG, "Unable to send message", e);
		}
		return id;
	}

	/**
	 * Sends a SIP OPTIONS request for 3gpp ALU compliancy
	 */
	public void sendOptions() {
		logd(LOGTAG, "Sending OPTIONS message");
		try {
			Request request = producer.prepareOptionsRequest(null, callId,
					seqNumOptions++);
			sendRequest(request, this.dialog);
		} catch (Exception e) {
			logd(LOGTAG, "Unable to send OPTIONS message", e);
		}
	}

	public void resendOption(Request req, Header authheader) {
		resendChallangedRequest(req, authheader, seqNumOptions++, dialog);
	}

	public void resendInvite(Request origReq, Header authheader) {
		String cid = ((CallIdHeader) (origReq.getHeader(CallIdHeader.NAME)))
				.getCallId();
		ISession sess = findSessionByCallid(cid);
		if (sess == null) {
			loge(LOGTAG,
					"Unable to send challenged INVITE, session not registered by callid="
							+ cid);
		} else {
			resendChallangedRequest(origReq, authheader, seqNumInvite++,
					sess.getDialog());
		}
	}

	public void resendBye(Request origReq, Header authheader) {
		String cid = ((CallIdHeader) (origReq.getHeader(CallIdHeader.NAME)))
				.getCallId();
		ISession sess = findSessionByCallid(cid);
		if (sess == null) {
			loge(LOGTAG,
					"Unable to send challenged BYE, session not registered by callid="
							+ cid);
		} else {
			resendChallangedRequest(origReq, authheader, seqNumBye++,
					sess.getDialog());
		}
	}

	public void resendCancel(Request origReq, Header authheader) {
		String cid = ((CallIdHeader) (origReq.getHeader(CallIdHeader.NAME)))
				.getCallId();
		ISession sess = findSessionByCallid(cid);
		if (sess == null) {
			loge(LOGTAG,
					"Unable to send challenged CANCEL, session not registered by callid="
							+ cid);
		} else {
			resendChallangedRequest(origReq, authheader, seqNumCancel++,
					sess.getDialog());
		}
	}

	private void resendChallangedRequest(Request origReq, Header authheader,
			long seqNum, Dialog dia) {
		// The original is cloned so it stays as it was sent. The copy gets the caller's next CSeq,
		// because the retry after a 401/407 is a new transaction and needs a higher sequence
		// number.
		Request req = (Request) origReq.clone();
		CSeqHeader cseq = (CSeqHeader) req
				.getHeader(CSeqHeader.NAME);
		try {
			cseq.setSeqNumber(seqNum);
		} catch (InvalidArgumentException e1) {
			loge(LOGTAG, "Unable to send challenged request "
					+ req.getMethod(), e1);
			return;
		}
		// With no branch the stack gives the copy a new transaction id. Keeping it would map the
		// retry onto the transaction that was just challenged.
		ViaHeader via = (ViaHeader) req.getHeader(ViaHeader.NAME);
		if (via != null) {
			via.removeParameter("branch");
		}
		req.addHeader(authheader);
		try {
			sendRequest(req, dia);
			logi(LOGTAG, "Challenged request " + req.getMethod() + " sent");
		} catch (SipException e) {
			loge(LOGTAG, "Unable to send challenged request "
					+ req.getMethod(), e);
		}
	}

	/**
	 * Builds a REGISTER request with given expires value, adding an
	 * authorization header if a next nonce was memorized
	 * 
	 * @param expires
	 *            The expires delay in seconds. 0 to unregister
	 * @return the request, or null if already logged in
	 */
	private Request newRegisterRequest(String callId, int expires)
			throws ParseException, IMPException {
		Request regRequest = null;
		// Returns null while LOGGED_IN without building anything.
		if (isLoggedIn())
			return regRequest;
		regRequest = producer.prepareRegisterRequest(seqNumRegister++, expires,
				callId);
		callId = ((CallIdHeader) regRequest.getHeader(CallIdHeader.NAME))
				.getCallId();
		// A memorized nonce is used once: it signs this REGISTER and is then cleared.
		if (nextNonce != null) {
			try {
				AuthorizationHeader header = buildAuthHeader("Digest",
						nextNonce, regRequest.getRequestURI(), Request.REGISTER);
				regRequest.addHeader(header);
				setNextNonce(null);
			} catch (Exception e) {
				throw new IMPException(
						"Cannot rebuild Auth header with previously provided nextNonce");
			}
		}
		return regRequest;
	}

	/**
	 * Sends SIP Registration request with the default expires amount, reusing
	 * the current dialog's callid unless the dialog is reset.
	 * 
	 * @param proxyAutheader
	 * @param resetDialog
	 * @throws IMPException
	 */
	public void register(Header proxyAutheader, boolean resetDialog)
			throws IMPException {
		String callid = null;
		if (resetDialog) {
			// resetDialog drops the dialog, so the producer gets a null call id. Otherwise the
			// dialog's call id is reused.
			dialog = null;
		}
		if (dialog == null) {
			logi(LOGTAG, "New dialog will be created for this REGISTER");
		} else {
			callid = dialog.getCallId().getCallId();
		}
		int expiresSecs = RefreshTask.getRefreshRegPeriodMillis()
				/ 1000 - 1;
		// Always DEFAULT_REGISTER_EXPIRES, 3600 s.
		int expires = DEFAULT_REGISTER_EXPIRES;
		register(callid, proxyAutheader, expires);
	}

	/**
	 * Send a REGISTER request, with given expires value <br>
	 * If there is some existing dialog in this manager, we will send the
	 * request through this last dialog
	 * 
	 * @param expires
	 *            The expires delay in seconds. 0 to unregister
	 */
	public void register(String callid, Header proxyAutheader, int expires)
			throws IMPException {
		// Only a non-zero expires while not LOGGED_IN moves to LOGGING_IN; an unregister leaves
		// the status as it is.
		if (expires != 0 && !isLoggedIn()) {
			setLoginStatus(TransportLoginStatus.LOGGING_IN);
		}
		logd(LOGTAG, "SipSimpleManager(" + sipId
				+ ").login:  Start register ");
		try {
			Request regRequest = newRegisterRequest(callid, expires);
			if (proxyAutheader != null) {
				regRequest.addHeader(proxyAutheader);
			}
			// The returned dialog replaces the stored one, even when it is null.
			Dialog dialog = sendRequest(regRequest, this.dialog);
			setDialog(dialog);
		} catch (ParseException e1) {
			logd(LOGTAG, "SipSimpleManager(" + sipId
					+ ").login:  Unable to build end register request.", e1);
			throw new IMPException("Unable to register.", e1);
		} catch (Exception e) {
			loge(LOGTAG, "SipSimpleManager(" + sipId
					+ ").login:  Unable to send login packet.", e);
			// Any send failure is reported as LOGGED_OUT before the exception is rethrown.
			this.setLoginStatus(TransportLoginStatus.LOGGED_OUT,
					ErrorStatus.REGISTER_REASON_NOT_SPECIFIED);
			throw new IMPException("Unable to register.", e);
		}
	}

	public void reregister(Header authorizationSubHeader, int expires,
			Request originalRequest) {

		bisRegister(expires == 0, authorizationSubHeader, expires,
				originalRequest);
	}

	/**
	 * Re-register as scheduled (refreshing the reg)
	 */
	public void reregister() {
		bisRegister(false, null, -1, null);
	}

	/**
	 * UN-register from sip core
	 */
	public void unregister() {
		bisRegister(true, null, -1, null);
	}

	/**
	 * Used to un-register or re-register by clonning a previous register
	 * request. WARNING: unless an original request is passed, this REQUIRES
	 * that a previous registration succeeded; otherwise the stack is stopped.
	 * Errors are logged by the method itself.
	 */
	public void bisRegister(boolean unregister, Header authorizationSubHeader,
			int expires, Request originalRequest) {
		// Nothing is sent while LOGGED_OUT, and the caller gets no error back, only a debug log.
		if (getLoginStatus() == TransportLoginStatus.LOGGED_OUT) {
			logd(LOGTAG,
					"Trying to unregister or re-register when already unresgistered");
			return;
		}
		Request nReq = null;
		if (originalRequest != null) {
			logd(LOGTAG, "Re/Un-register using passed original request");
			nReq = (Request) originalRequest.clone();
			// WARNING this is set only if set register is called when some
			// registration succeeded, otherwise register request is null
		} else if (registerRequest == null) {
			// sToop sipstack and send failure
			loge(LOGTAG,
					"Couldn't find the initial register request, cannot unregister or re-register. Will stop stack;");
			// Without a request to clone there is nothing to refresh or withdraw, so
			// CONNECTION_FAILED is reported and the stack is stopped.
			setLoginStatus(TransportLoginStatus.CONNECTION_FAILED,
					ErrorStatus.REGISTER_INTERNAL_ERROR);
			stopStack();
			return;
		} else {
			logd(LOGTAG,
					"Re/Un-register using passed persistd last successful request");
			nReq = (Request) registerRequest.clone();
		}
		// attach an authorization header
		if (authorizationSubHeader != null) {
			// Removed first, so the clone carries a single header of that name.
			nReq.removeHeader(authorizationSubHeader.getName());
			nReq.addHeader(authorizationSubHeader);
		} else if (nextNonce != null) {
			try {
				nReq.removeHeader(AuthorizationHeader.NAME);
				nReq.addHeader(buildAuthHeader("Digest", nextNonce,
						nReq.getRequestURI(), Request.REGISTER));
			} catch (Exception ex) {
				loge(LOGTAG,
						"Unable to build auth header from memorized nonce. Continuing without this header, hoping the req will be challenged");
			}
		}
		try {
			if (unregister) {
				// Expires 0 here, plus the Contact expires parameter set below, turns the cloned
				// REGISTER into a removal of the binding.
				nReq.getExpires().setExpires(0);
			}
			CSeqHeader cSeqHeader = ((CSeqHeader) nReq
					.getHeader(CSeqHeader.NAME));

			// / We can only increment cseq
			cSeqHeader.setSeqNumber(seqNumRegister++);

			ViaHeader via = (ViaHeader) nReq.getHeader(ViaHeader.NAME);
			if (via != null) {
				via.removeParameter("branch");
			}
			// In this class getExternalOwnIP() returns null and getExternalOwnPort() returns -1.
			// The Via and Contact rewrites below take effect only when those methods are
			// overridden.
			if (getExternalOwnIP() != null
					&& !via.getHost().equals(getExternalOwnIP())) {
				try {
					via.setHost(getExternalOwnIP());
				} catch (ParseException e) {
					loge(LOGTAG,
							"Failed to set via header with new rport-discovere IP."
									+ "RE-UN register will probably fail..");
				}
				if (getExternalOwnPort() != -1
						&& via.getPort() != getExternalOwnPort()) {
					via.setPort(getExternalOwnPort());
				}
			}
		} catch (InvalidArgumentException ex) {
			loge(LOGTAG,
					"Unable to set Expires Header in Un/Re-regsiter request, cannot Un/Re-register. Will stop stack.",
					ex);
			setLoginStatus(TransportLoginStatus.CONNECTION_FAILED,
					ErrorStatus.REGISTER_INTERNAL_ERROR);
			stopStack();
			return;
		}
		ContactHeader contact = (ContactHeader) nReq
				.getHeader(ContactHeader.NAME);
		if (unregister) {
			try {
				contact.setExpires(0);
			} catch (InvalidArgumentException exc) {
				logw(LOGTAG,
						"Failed to add an expires param to a contact header."
								+ "will ignore error", exc);
			}
		}
		SipURI uri = (SipURI) (contact.getAddress().getURI());
		if (getExternalOwnIP() != null
				&& !uri.getHost().equals(getExternalOwnIP())) {
			try {
				uri.setHost(getExternalOwnIP());
			} catch (ParseException e) {
				loge(LOGTAG, "Failed to update IP in REGISTER request:"
						+ getExternalOwnIP()
						+ ". UN/RE REGISTER may fail.");
			}
			logd(LOGTAG, "IP updated in REGISTER request:"
					+ getExternalOwnIP());
		}
		if (getExternalOwnPort() != -1 && uri.getPort() != getExternalOwnPort()) {
			uri.setPort(getExternalOwnPort());
			logd(LOGTAG, "Port updated in REGISTER request:"
					+ getExternalOwnPort());
		}

		/**
		 * The request is sent even for the case of a Register with expires 0
		 */
		// In order to debug and check if it is not returned the same, when UN
		// or RE register
		CallIdHeader ci;
		try {
			ci = (CallIdHeader) nReq.getHeader(CallIdHeader.NAME);
			logd(LOGTAG, "CALLID UN/RE REGISTER is: " + ci.getCallId());
			sendRequest(nReq, this.dialog);
			logd(LOGTAG, "sent UNREGISTER/RE-REGISTER request: ");
		} catch (Exception ex) {
			loge(
					LOGTAG,
					"Unable to create a Unregister or Re-register transaction or send request. Will stop stack.",
					ex);
			setLoginStatus(TransportLoginStatus.CONNECTION_FAILED,
					ErrorStatus.REGISTER_INTERNAL_ERROR);
			stopStack();
			return;
		}
		try {
			// After sending, a scheduled re-register (no auth header) becomes RECONNECTING with
			// REGISTER_RECONNECTING. That keeps CONNECTION_FAILED silent and lets sipUserLoggedIn
			// go straight back to LOGGED_IN. A challenged retry (with auth header) stays or
			// becomes LOGGING_IN.
			if (!unregister) {
				if (authorizationSubHeader == null) {
					setLoginStatus(
							TransportLoginStatus.RECONNECTING,
							ErrorStatus.REGISTER_RECONNECTING);
				} else if (!isLoggedIn()) {
					setLoginStatus(TransportLoginStatus.LOGGING_IN);
				}
			} else if (!getLoginStatus().equals(TransportLoginStatus.LOGGED_IN)) {
				logd(LOGTAG,
						"Setting state to UNREGISTERED without waiting for response since we are not registered.");
				setLoginStatus(TransportLoginStatus.LOGGED_OUT,
						ErrorStatus.REGISTER_INTERNAL_ERROR);
				ClientTransaction tran = regTrans;
				if (tran != null
						&& tran.getState().getValue() <= TransactionState.PROCEEDING
								.getValue()) {
					logd(LOGTAG, "Will try to terminate reg tran ...");
					tran.terminate();
					logd(LOGTAG, "Transaction sucessfully terminated!");
				}
			} else {
				// An unregister from LOGGED_IN waits for its reply as LOGGING_OUT; setLoginStatus
				// cancels the refresh timer on that state.
				setLoginStatus(TransportLoginStatus.LOGGING_OUT);
			}
		} catch (SipException ex) {
			loge(LOGTAG, "Failed to send unregister or re-register request",
					ex);
			if (unregister) {
				setLoginStatus(TransportLoginStatus.LOGGED_OUT,
						ErrorStatus.REGISTER_INTERNAL_ERROR);
			}
		}
	}

	public void sipUserLoggedIn() {
		// A login that ends a reconnect only switches back to LOGGED_IN. The existing publication,
		// subscriptions and refresh timer are kept, and startRCSSession is not called.
		if (getErrorStatus() == ErrorStatus.REGISTER_RECONNECTING) {
			logi(LOGTAG, "RECONNECTING STATE....");
			setLoginStatus(TransportLoginStatus.LOGGED_IN,
					ErrorStatus.NO_ERROR);
			return;
		}
		// startRCSSession sends three requests and builds a timer, so it runs on its own
		// low-priority thread, not the caller's. Throwable is caught, so a failure there is only
		// logged.
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					logd(LOGTAG, "START RCS SESSION LAUNCHED");
					startRCSSession();
					logd(LOGTAG, "END START RCS SESSION");
				} catch (Throwable e) {
					logd(LOGTAG, "RCS SESSION LAUNCH EXCEPTION", e);
				}
			}
		};
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Sets the last dialog used
	 * 
	 * @param dialog
	 */
	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}

	public void onErrorStopStack(String message, Exception e) {
		loge(LOGTAG, message, e);
		setLoginStatus(TransportLoginStatus.STOPPING_STACK_ON_ERROR,
				ErrorStatus.NO_ERROR);
		stopStack();
	}

	public void sipUserLoggedOut() {
		setLoginStatus(TransportLoginStatus.LOGGED_OUT, ErrorStatus.NO_ERROR);
	}

	public static final int NB_RETRY_ACK = 1;

	public boolean stackIsUp() {
		boolean isUp = true;
		isUp = isUp && (sipStack != null);
		return isUp;
	}

	/**
	 * Stops the current stack and remove all listeners, in a dedicated thread
	 */
	public void stopStack() {
		logi(LOGTAG, "----- STOPPING STACK  REQUESTED --------!");
		if (sipStack == null) {
			logi(LOGTAG, "----- STACK was already stopped, skipping ... --------!");
			return;
		}
		// A second call while the termination thread is alive returns at once. After it ends,
		// sipStack is null and the first check returns.
		if ((terminationThread != null) && (terminationThread.isAlive())) {
			logi(LOGTAG, "----- STACK IS ALREADY  STOPPING ---!");

			return;
		}
		terminationThread = new Thread() {
			@Override
			public void run() {
				logi(LOGTAG, "----- TERMINATION THREAD  ()--------!");
				boolean withError = false;
				try {
					// Teardown order matters: listener removed, provider deleted, then its
					// listening point, then the stack stopped. JAIN SIP refuses to delete a
					// listening point still in use by a provider. Only the preferred transport's
					// objects are released.
					if ((tcpSipProvider != null)
							&& (getPreferredTransport() == SipSimpleManager.SipTransport.TCP)) {
						tcpSipProvider.removeSipListener(myListener);
					}
					if ((udpSipProvider != null)
							&& (getPreferredTransport() == SipSimpleManager.SipTransport.UDP)) {
						udpSipProvider.removeSipListener(myListener);
					}
					myListener = null;
					logd(LOGTAG, "stopStack...has their listeners removed.");
					if (getPreferredTransport() == SipSimpleManager.SipTransport.TCP) {
						sipStack.deleteSipProvider(tcpSipProvider);
					} else if (getPreferredTransport() == SipSimpleManager.SipTransport.UDP) {
						sipStack.deleteSipProvider(udpSipProvider);
					}
					logd(LOGTAG, "SipSimpleManager(" + sipId
							+ ").shutdown:  SIP Providers deleted.");
					if (getPreferredTransport() == SipSimpleManager.SipTransport.TCP) {
						sipStack.deleteListeningPoint(tcp);
						tcpSipProvider = null;
						tcp = null;
					} else if (getPreferredTransport() == SipSimpleManager.SipTransport.UDP) {
						sipStack.deleteListeningPoint(udp);
						udpSipProvider = null;
						udp = null;
					}
					logd(LOGTAG, "SipSimpleManager(" + sipId
							+ ").shutdown:  Listening points deleted.");
					sipStack.stop();
					sipStack = null;
					logd(LOGTAG, "SipSimpleManager(" + sipId
							+ ").shutdown:  Stack stop required.");
					if (publisher != null) {
						publisher.clean();
					}
					if (rlsNotifMgr != null) {
						rlsNotifMgr.clean();
					}
					if (wiNotifMgr != null) {
						wiNotifMgr.clean();
					}
					if (conferenceNotifyManager != null) {
						conferenceNotifyManager.clean();
					}
					logd(LOGTAG, "SipSimpleManager(" + sipId
							+ ").shutdown:  Managers cleared.");
					// Empties the shared context, including the stored etag.
					context.clear();
				} catch (Throwable ex) {
					loge(LOGTAG, "SipSimpleManager for " + sipId
							+ " is unable to gracefully shut down.", ex);
					withError = true;
					// If shutdown failed before sipStack was cleared, the stack is stopped again
					// here and the field cleared.
					if (sipStack != null) {
						loge(LOGTAG, "SipStack didn't stop, trying again!.", ex);
						sipStack.stop();
						sipStack = null;
					}
				} finally {
					// Sent whether or not shutdown failed; the one argument is "true" or "false"
					// for withError.
					getAggregatedEventListener().stateChanged(
							IMPAggregatedEventListener.EventType.STACK_SHUTDOWN.intValue(), getSipUri(),
							new String[] { Boolean.toString(withError) });
					logi(LOGTAG, "----- STOPPED STACK witherror=" + withError
							+ "----------");
				}
			}
		};
		terminationThread.start();
		logi(LOGTAG, "----- Termination THREAD  launched()--------!");
	}

	public Dialog sendRequest(Request request, Dialog dialog)
			throws SipException {
		Dialog usedDialog = null;

		boolean sent = false;
		SipProvider provider = getDefaultProvider();
		// Only the default provider's listening point for the preferred transport is checked. With
		// none, a SipException is thrown and nothing is sent.
		if (provider.getListeningPoint(getPreferredTransport().toString()) != null) {
			ClientTransaction transaction = provider
					.getNewClientTransaction(request);
			// Retransmissions of this transaction start from 5000 ms.
			transaction.setRetransmitTimer(DEFAULT_RETRANSMIT_MILLIS);
			// With a dialog the request goes inside it. Otherwise the new transaction's dialog is
			// returned, which may be null for methods that create none.
			if (dialog != null) {
				dialog.sendRequest(transaction);
				usedDialog = dialog;
			} else {
				transaction.sendRequest();
				usedDialog = transaction.getDialog();
			}
			sent = true;
			logd(LOGTAG, "-------------------------------------\n[OUT REQ:"
					+ request.getMethod() + "["
					+ (usedDialog == null ? "-" : usedDialog.getDialogId())
					+ "]\n" + request.toString() + "\n");
		}

		if (!sent) {
			loge(LOGTAG, "SipSimpleManager(" + sipId
					+ "):  No SipProvider found for that transport!");
			throw new SipException(
					"Request cannot be sent: no SipProvider found for that transport");
		} else {
			logd(LOGTAG, "======\n");
		}
		return usedDialog;
	}

	/**
	 * Sends the INVITE of a session, attached to its call id by its manager before sending too:
	 * the answer can come back before sendRequest returns.
	 */
	private void sendInvite(RCSServiceManager sessionManager, ISession session, Request request)
			throws SipException {
		String cid = ((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId();
		sessionManager.attachSessionToCall(session, cid, session.getDialog());
		sessionManager.attachSessionToCall(session, cid, sendRequest(request, session.getDialog()));
	}

	public ServerTransaction sendResponse(int status, Request request,
			ServerTransaction serverTransaction, boolean withOptions) {
		return sendResponseInt(status, request, serverTransaction, withOptions,
						null, null, null);
	}

	public ServerTransaction sendResponse(int status, Request request,
			ServerTransaction serverTransaction, boolean withOptions,
			String body, String contentType, String contentSubtype) {
		return sendResponseInt(status, request, serverTransaction, withOptions,
						body, contentType, contentSubtype);
	}

	/**
	 * Sends a response to any sip request in a established dialog (?) or not
	 * 
	 * @param status
	 * @param request
	 * @param serverTransaction
	 * @param withOptions
	 * @param body
	 * @param contentType
	 * @param contentSubtype
	 * @return null if an error occured
	 */
	private ServerTransaction sendResponseInt(int status, Request request,
			ServerTransaction serverTransaction, boolean withOptions,
			String body, String contentType, String contentSubtype) {
		ServerTransaction transaction = null;
		try {
			logd(LOGTAG, "SipSimpleManager(" + sipId
					+ ").sendResponse:  Starting response sending process.");
			// A request that came without a server transaction gets one here before answering.
			if (serverTransaction == null) {
				serverTransaction = getDefaultProvider().getNewServerTransaction(
						request);
			}
			Response response = messageFactory.createResponse(status, request);
			if (withOptions) {
				response.addHeader(headerFactory
						.createAllowHeader(Request.MESSAGE));
				response.addHeader(headerFactory
						.createAllowHeader(Request.NOTIFY));
				response.addHeader(headerFactory
						.createAllowHeader(Request.OPTIONS));
			}
			// The request's Expires header is copied unchanged into the response.
			if (request.getHeader(ExpiresHeader.NAME) != null) {
				response.setHeader(request.getHeader(ExpiresHeader.NAME));
			}
			logd(LOGTAG, "SipSimpleManager(" + sipId
					+ ").sendResponse:  Preparing \"Contact\" header...");
			// A failure building Contact is only logged. The body set after it is then skipped
			// too, but the response still goes out.
			try {
				SipURI contactURI = addressFactory
						.createSipURI(null, getOwnAddress());
				contactURI
						.setPort(getExternalOwnPort() == -1 ? getSipPort()
								: getExternalOwnPort());
				Address contactAddress = addressFactory.createAddress(contactURI);
				ContactHeader contactHeader = headerFactory
						.createContactHeader(contactAddress);
				response.addHeader(contactHeader);
				if (body != null) {
					response.setContent(body, new ContentType(contentType,
							contentSubtype));
				}
			} catch (Exception e) {
				logd(LOGTAG, "SipSimpleManager(" + sipId
						+ ").sendResponse:  Exception occurred when adding ContactHeader.", e);
			}

			logd(LOGTAG, "SipSimpleManager(" + sipId
					+ ").sendResponse:  Sending response...  ");
			serverTransaction.sendResponse(response);
			logd(LOGTAG, "SipSimpleManager(" + sipId
					+ ").sendResponse:  Response sent!");
			Dialog usedDialog = serverTransaction.getDialog();
			logd(LOGTAG, "-------------------------------------\n[OUT RESP:"
					+ request.getMethod() + "["
					+ (usedDialog == null ? "-" : usedDialog.getDialogId()) + "]"
					+ response.toString());
			transaction = serverTransaction;

		} catch (Exception ex) {
			loge(LOGTAG, "SipSimpleManager(" + sipId + ").sendResponse ERROR  ", ex);
		}
		// Null after any failure; a non-null result means the response was handed to the
		// transaction.
		return transaction;
	}

	/**
	 * Sets the login status of this Manager
	 * 
	 * @param status
	 *            The new status
	 */
	public void setLoginStatus(TransportLoginStatus status) {
		setLoginStatus(status, null);
	}

	/**
	 * Sets the login status to a new value, and broadcasts the status change
	 * 
	 * @param status
	 *            The new status
	 * @param error
	 *            The new error status, or null to keep the current one
	 */
	public void setLoginStatus(TransportLoginStatus status, ErrorStatus error) {
		// A null error keeps the previous error status.
		logi(LOGTAG, "[STATUS CHANGE: Old Loginstatus]:" + loginStatus
				+ "/ErrorStatus:" + errorStatus + ",\n[New status is]:" + status
				+ ", New error status :" + (error == null ? errorStatus : error));
		loginStatus = status;
		if (error != null) {
			errorStatus = error;
		}
		if (status == TransportLoginStatus.LOGGED_IN) {
			getAggregatedEventListener().stateChanged(
					IMPAggregatedEventListener.EventType.CONNECTION_OPENED.intValue(), getSipUri(), null);
		}
		if (status == TransportLoginStatus.LOGGED_OUT) {
			getAggregatedEventListener().stateChanged(
					IMPAggregatedEventListener.EventType.CONNECTION_CLOSED.intValue(), getSipUri(), null);
		}
		// CONNECTION_FAILED is not announced while the error status is REGISTER_RECONNECTING.
		if (status == TransportLoginStatus.CONNECTION_FAILED
				&& errorStatus != ErrorStatus.REGISTER_RECONNECTING) {
			getAggregatedEventListener().stateChanged(
					IMPAggregatedEventListener.EventType.CONNECTION_CLOSED_ON_ERROR.intValue(),
					getSipUri(), null);
		}
		if (status == TransportLoginStatus.STOPPING_STACK_ON_ERROR) {
			getAggregatedEventListener().stateChanged(
					IMPAggregatedEventListener.EventType.STOPPING_ON_ERROR.intValue(), getSipUri(), null);
		}
		// LOGGING_OUT cancels the refresher and its timer. The cancelled refresher cannot be
		// scheduled again; startRCSSession handles that by cloning it.
		if (loginStatus == TransportLoginStatus.LOGGING_OUT) {
			logi(LOGTAG, "Status is LOGGING_OUT => Canceling timer");
			if (timer != null) {
				refresher.cancel();
				timer.cancel();
				timer = null;
			}
		} else if (loginStatus == TransportLoginStatus.LOGGING_IN
				&& errorStatus != ErrorStatus.REGISTER_RECONNECTING) {
			logi(LOGTAG,
					"Status is LOGGING_IN and not RECONNECTING => Launching timer");
		} else if (loginStatus == TransportLoginStatus.RECONNECTING) {
			logi(LOGTAG, "Status is RECONNECTING");
		}
	}

	/**
	 * @return current login status
	 */
	public TransportLoginStatus getLoginStatus() {
		return loginStatus;
	}

	/**
	 * @return current error status
	 */
	public ErrorStatus getErrorStatus() {
		return errorStatus;
	}

	/**
	 * Returns "true" if we are currently logged in
	 */
	public Boolean isLoggedIn() {
		return loginStatus == TransportLoginStatus.LOGGED_IN;
	}

	/** {@inheritDoc} */
	@Override
	public void subscribeToBuddies(String[] buddies) {
	}

	/**
	 * Sends <strong>one</strong> text message
	 * 
	 * @param to
	 *            user we are talking to
	 * @param text
	 *            The message to send
	 * @param room
	 *            the group chat room, or null for a one to one message
	 * @return the message id, or null if error
	 */
	@Override
	public String talk(String to, String text, String room) {
		return sendMessage(to, text, room);
	}

	/**
	 * Stops the current peer to peer session (if any) for a given peer URI <br>
	 * This methods is to be used to stop sessions for which we know they exist
	 * and by which type; Otherwise avoid using this method and use the ones by
	 * callid
	 * 
	 * @throws IMPException
	 */
	public void stopCall(URI peer, ISession.SessionType sessionType)
			throws IMPException {
		if (sessionType.equals(SessionType.CHAT)
				|| sessionType.equals(SessionType.FILE_TRANSFER)) {
			getMsrpManager().stopSession(peer, sessionType, true);
		} else if (sessionType.equals(SessionType.VIDEOSHARING)
				|| sessionType.equals(SessionType.VIDEOTELEPHONY)) {
			getVideoVoiceManager().stopSession(peer, sessionType, true);
		} else {
			logd(LOGTAG, "Cannot stop call, session type not handled "
					+ sessionType);
		}
	}

	public void stopChat(String peerStr) {
		URI peer = null;
		try {
			peer = msrpManager.getManager().getAddressFactory()
					.createURI(peerStr);
			stopCall(peer, ISession.SessionType.CHAT);
		} catch (ParseException e) {
			loge(LOGTAG, "Cannot convert recipient " + peerStr, e);
		} catch (IMPException e) {
			loge(LOGTAG, "Cannot stop session " + peer, e);
		}
	}

	/**
	 * @return the first non loopback host/ip adress, or null if none
	 * @throws IMPException
	 * 
	 */
	public String discoverHost() throws IMPException {
		try {
			String ipAddress = null;
			Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces();
			// Returns the first non-loopback IPv4 address in enumeration order (the SDP and the
			// listening point take IPv4), or the loopback address when there is none.
			ipAddress = "127.0.0.1";
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();

					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress().toString();
					}
				}
			}
			return ipAddress;
		} catch (SocketException ex) {
			throw new IMPException("Error while trying to determine localhost ip", ex);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void connect(IConnectionConfiguration conf, String publicIdentity,
			String privateIdentity, String password, String res, String realm,
			Map<String, Object> context) {
		this.conf = conf;
		// A failure to set up or register is not passed to the caller. The stack is stopped and
		// the outcome shows only through status events.
		try {
			this.realm = realm;
			connectSip(conf, publicIdentity, privateIdentity, password, realm,
					context);
			register(null, false);
		} catch (IMPException e) {
			loge(LOGTAG, "Error in connect, will stop stack", e);
			stopStack();
		}
	}

	AuthorizationHeader buildAuthHeader(String scheme, String nonce,
			URI uriReq, String method) throws Exception {
		AuthorizationHeader authHeader;

		// REGISTER answers a WWW-Authenticate challenge with Authorization; any other method
		// answers Proxy-Authenticate with Proxy-Authorization. Both use MD5, qop=auth, the private
		// identity as user name and the realm given at connect, not the challenge's realm.
		if (method.equals(Request.REGISTER)) {
			AuthorizationHeader pauthheader = headerFactory
					.createAuthorizationHeader(scheme);
			pauthheader.setRealm(realm);
			pauthheader.setNonce(nonce);
			pauthheader.setAlgorithm("MD5");
			pauthheader.setUsername(getPrivateIdentity());
			pauthheader.setURI(uriReq);
			DigestClientAuthenticationMethod dcam = new DigestClientAuthenticationMethod();
			// The cnonce is the current time in ms. The nonce count is always 1: it is written as
			// "00000001" (8 hex digits) for the digest and as 1 in the header, so the two must
			// change together.
			String cnonce = "" + System.currentTimeMillis();
			pauthheader.setCNonce(cnonce);
			pauthheader.setQop("auth");
			pauthheader.setNonceCount(1);
			dcam.initialize(realm, getPrivateIdentity(), uriReq.toString(),
					nonce, password, method, cnonce, "MD5");
			dcam.initializeExtra("00000001", "auth");
			logd(LOGTAG, "Proxy Response before update : "
					+ pauthheader.getResponse());
			String updatedResponse = dcam.generateResponse();
			pauthheader.setResponse(updatedResponse);
			authHeader = pauthheader;
		} else {
			ProxyAuthorizationHeader proxyAuthheader = headerFactory
					.createProxyAuthorizationHeader(scheme);
			proxyAuthheader.setRealm(realm);
			proxyAuthheader.setNonce(nonce);
			proxyAuthheader.setAlgorithm("MD5");
			proxyAuthheader.setUsername(getPrivateIdentity());
			proxyAuthheader.setURI(uriReq);
			DigestClientAuthenticationMethod dcam = new DigestClientAuthenticationMethod();
			String cnonce = "" + System.currentTimeMillis();
			proxyAuthheader.setCNonce(cnonce);
			proxyAuthheader.setQop("auth");
			proxyAuthheader.setNonceCount(1);
			dcam.initialize(realm, getPrivateIdentity(), uriReq.toString(),
					nonce, password, method, cnonce, "MD5");
			dcam.initializeExtra("00000001", "auth");
			logd(LOGTAG, "Proxy Response before update : "
					+ proxyAuthheader.getResponse());
			String updatedResponse = dcam.generateResponse();
			proxyAuthheader.setResponse(updatedResponse);
			authHeader = proxyAuthheader;
		}
		return authHeader;
	}

	public Header processResponseAuthorization(Response response,
			URI uriReq) throws IMPException {
		Header authHeader = null;
		try {
			logd(LOGTAG, "processResponseAuthorization()");
			// Proxy-Authenticate is read first, WWW-Authenticate only when it is absent. The kind
			// of header built follows the CSeq method, not which challenge was found.
			Header headerChallenge = response
					.getHeader(ProxyAuthenticate.NAME);
			String scheme = null;
			String nonce = null;
			if (headerChallenge != null) {
				scheme = ((ProxyAuthenticate) headerChallenge).getScheme();
				nonce = ((ProxyAuthenticate) headerChallenge).getNonce();
			} else if (headerChallenge == null) {
				headerChallenge = response
						.getHeader(WWWAuthenticate.NAME);
				// Caught below like every failure in this block: callers get null, never this
				// exception.
				if (headerChallenge == null) {
					throw new IMPException("Protocol Error, request unathorize but "
									+ "challenge header was missing (Proxy-Authenticate or WWW-Authenticate).");
				}
				scheme = ((WWWAuthenticate) headerChallenge).getScheme();
				nonce = ((WWWAuthenticate) headerChallenge).getNonce();
			}
			if (scheme == null || nonce == null) {
				throw new IMPException("Cannot respond to SIP Auth challenge, schema and"
								+ " nonce not found");
			}
			String method = ((CSeqHeader) response.getHeader(CSeqHeader.NAME))
					.getMethod();
			authHeader = buildAuthHeader(scheme, nonce, uriReq, method);
		} catch (ParseException pa) {
			logd(LOGTAG, "processResponseAuthorization() ParseException:", pa);
		} catch (Exception ex) {
			logd(LOGTAG, "processResponseAuthorization() Exception:", ex);
		}
		return authHeader;
	}

	String getProxyHostPort() {
		return this.proxyHostPort;
	}

	public SipProvider getDefaultProvider() {
		// Null when no provider has a listening point for the preferred transport.
		return getProvider(getPreferredTransport());
	}

	public ListeningPoint getDefaultListeningPoint() {
		return getPreferredTransport() == SipTransport.UDP ? udp : tcp;
	}

	/**
	 * @param stran
	 * @return the default provider to be used
	 */
	private SipProvider getProvider(SipTransport stran) {
		SipProvider sp = null;
		// Returns the first provider with a listening point for the transport, or null. Needs the
		// stack; after stopStack sets sipStack to null this throws NullPointerException.
		Iterator<?> sipProviderIterator = sipStack.getSipProviders();
		while (sipProviderIterator.hasNext()) {
			SipProvider sipProvider = (SipProvider) sipProviderIterator.next();
			if (sipProvider.getListeningPoint(stran.toString()) != null) {
				sp = sipProvider;
				break;
			}
		}
		return sp;
	}

	public static void main(String[] args) {
	}

	private void connectSip(IConnectionConfiguration conf, String publicIdentity,
			String privateIdentity, String password, String realm,
			Map<String, Object> context) throws IMPException {
		this.sipId = publicIdentity;
		this.privateIdentity = privateIdentity;
		this.sipHost = conf.getServiceName();
		rlsHost = conf.getServiceName();
		proxyHostPort = conf.getHost() + ":" + conf.getPort();

		// Provisional port from generateListenerPort (5061 on the first connect). It is replaced
		// by the port of the listening point reused or created below.
		sipPort = generateListenerPort();
		this.realm = realm;
		this.password = password;
		if (context != null) {
			String lastPersistedSipEtag = (String) context
					.get(CONTEXT_KEY_SIPETAG);
			publisher.setSipEtag(lastPersistedSipEtag);
		}
		sipFactory = SipFactory.getInstance();
		/**
		 * Make sure the factory uses the gov.nist stack implementation.
		 */
		if (sipFactory.getPathName() == null
				|| !sipFactory.getPathName().equals("gov.nist")) {
			// Set before any create call, since the factory builds every stack, header, address
			// and message object from this path.
			sipFactory.setPathName("gov.nist");
		}
		Properties properties = new Properties();
		// The stack is named after the public identity. createSipStack may return a stack already
		// made under that name, so existing listening points and providers are looked up before
		// new ones are created.
		properties.setProperty("javax2.sip.STACK_NAME", sipId);
		// This is the proxy/outbound proxy of the client, to be connected to...
		properties
				.setProperty("javax2.sip.OUTBOUND_PROXY", conf.getHost() + ":"+ conf.getPort() + "/" + getPreferredTransport());
		properties.setProperty("gov.nist.javax.sip.TRACE_LEVEL",
				"ERROR");
		properties.setProperty("gov.nist.javax.sip.THREAD_POOL_SIZE",
				"4");
		// The stack may call the listener from several of its 4 pool threads at once.
		properties.setProperty("gov.nist.javax.sip.REENTRANT_LISTENER",
				"true");

		properties
				.setProperty(
						"LogWriterImpl",
						"com.dalvato.common.presence.android.LogWriter");
		properties
				.setProperty(
						"gov.nist.javax.sip.STACK_LOGGER",
						"com.dalvato.common.presence.android.LogWriter");
		try {
			localIP = discoverHost();
			sipStack = sipFactory.createSipStack(properties);
			headerFactory = sipFactory.createHeaderFactory();
			addressFactory = sipFactory.createAddressFactory();
			messageFactory = sipFactory.createMessageFactory();

			Iterator listeningPointIterator = sipStack.getListeningPoints();
			while (listeningPointIterator.hasNext()) {
				ListeningPoint listeningPoint = (ListeningPoint) listeningPointIterator
						.next();
				if (getPreferredTransport() == SipTransport.TCP) {
					if (listeningPoint.getIPAddress() != null
							&& listeningPoint.getIPAddress().equals(localIP)
							&& listeningPoint.getTransport().equals("TCP")) {
						tcp = listeningPoint;
						sipPort = tcp.getPort();
					}
				} else if (getPreferredTransport() == SipTransport.UDP) {
					if (listeningPoint.getIPAddress() != null
							&& listeningPoint.getIPAddress().equals(localIP)
							&& listeningPoint.getTransport().equals("UDP")) {
						udp = listeningPoint;
						sipPort = udp.getPort();
						// A reused UDP listening point still bound to a provider is detached
						// first. The provider search below then misses it and a new provider is
						// created for it.
						ListeningPointImpl udpbis = (ListeningPointImpl)udp;
						SipProvider associatedSipprovider = udpbis.getProvider();
						if(associatedSipprovider != null) {
							loge(LOGTAG,"Listening point seems to have still atached provider, invoking sipStack.deleteSipProvider() to dettach");
							sipStack.deleteSipProvider(associatedSipprovider);
						}
					}
				} else {
					throw new IMPException("SipSimpleManager: Unknown defined transport "
									+ getPreferredTransport()
									+ " cannot start stack");
				}
		    }
			if ((tcp == null) && (getPreferredTransport() == SipTransport.TCP)) {
				tcp = sipStack
						.createListeningPoint(localIP, sipPort, "TCP");
				sipPort = tcp.getPort();
			}
			if ((udp == null) && (getPreferredTransport() == SipTransport.UDP)) {
				udp = sipStack
						.createListeningPoint(localIP, sipPort, "UDP");
				sipPort = udp.getPort();
			}

			Iterator sipProviderIterator = sipStack.getSipProviders();
			// In case we already started another session on another thread
			while (sipProviderIterator.hasNext()) {
				SipProvider sipProvider = (SipProvider) sipProviderIterator
						.next();
				if (sipProvider.getListeningPoint("TCP") != null) {
					tcpSipProvider = sipProvider;
					tcpSipProvider.removeSipListener(null);
				}
				if (sipProvider.getListeningPoint("UDP") != null) {
					udpSipProvider = sipProvider;
					udpSipProvider.removeSipListener(null);
				}
			}

			if ((tcpSipProvider == null)
					&& (getPreferredTransport() == SipTransport.TCP)) {
				tcpSipProvider = sipStack.createSipProvider(tcp);
			}
			if ((udpSipProvider == null)
					&& (getPreferredTransport() == SipTransport.UDP)) {
				udpSipProvider = sipStack.createSipProvider(udp);
			}
		} catch (Exception ex) {
			loge(LOGTAG, "Error in session creation", ex);
			throw new IMPException("Error in session creation", ex);
		}
		try {
			// The listener goes only on the preferred transport's provider; stopStack removes it
			// from the same one.
			myListener = new SimpleListener(this);
			if (getPreferredTransport() == SipTransport.TCP) {
				tcpSipProvider.addSipListener(myListener);
			} else if (getPreferredTransport() == SipTransport.UDP) {
				udpSipProvider.addSipListener(myListener);
			}
		} catch (TooManyListenersException ex) {
			loge(LOGTAG, "TooManyListenersException Error in session creation", ex);
			throw new IMPException("TooManyListenersException Error in session creation",
							ex);
		}
		try {

			// The stack is started only after the listener is attached.
			sipStack.start();
		} catch (SipException ex) {
			loge(LOGTAG, " Error in sip stack start", ex);
			throw new IMPException("Error in sip stack start", ex);
		}
		// The producer is made last. Until connectSip completes, getProducer() returns null and no
		// request can be built.
		producer = new SipMessageProducer(this, messageFactory, addressFactory,
				headerFactory);

	}

	// invoked to publish the simple presence of the current user
	public void setSimplePresence(String entity, String overridingWillingness,
			long overridingWillingnessUntil, String statusIconUri,
			String statusIconEtag, String homepage, String[] note,
			Map<String, String> activities) {
		publisher.setSimplePresence(entity, overridingWillingness,
				overridingWillingnessUntil,statusIconUri,
				statusIconEtag, homepage, note,
				activities);
	}

	// / This will be executed when a login response is received.
	public void startRCSSession() {
		// Runs only on the first change to LOGGED_IN. Another login response while already
		// LOGGED_IN skips the PUBLISH and both SUBSCRIBEs. The status is set before sending, so
		// isLoggedIn() is already true while they are built.
		if (getLoginStatus() != TransportLoginStatus.LOGGED_IN) {
			setLoginStatus(TransportLoginStatus.LOGGED_IN);
			try {
				// PUBLISH, watcher-info SUBSCRIBE and RLS SUBSCRIBE go out in this order. If one
				// throws, the rest and the refresh timer are skipped. Only a SipException stops
				// the stack; ParseException and InvalidArgumentException are logged and leave the
				// session LOGGED_IN with no refresh.
				publisher.sendPublish(null, null);
				wiNotifMgr.sendWinfoSubscribe(null, null);
				rlsNotifMgr.sendRlsSubscribe(null, null);
				try {
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					logd(LOGTAG, "Session will start: will create Timer");
					// A daemon timer, so a pending refresh never keeps the JVM alive. Any previous
					// timer is cancelled just above, so one refresh timer runs at a time.
					timer = new Timer(true);
					logd(LOGTAG, "Timer created :" + timer.hashCode());
					logd(LOGTAG,
							"Scheduling Timer task for refresh on timer "
									+ timer.hashCode());
					// The refresher is one TimerTask instance. java.util.Timer throws
					// IllegalStateException for a task that was already scheduled or cancelled,
					// and LOGGING_OUT cancels it in setLoginStatus. So from the second session on,
					// a copy from cloneRefresher() is scheduled instead. The first run comes after
					// 60001 ms, then one every 60000 ms.
					try {
						timer.schedule(refresher, REFRESH_RETRY_PERIOD_MILLIS
								+ 1, SipSimpleManager.REFRESH_RETRY_PERIOD_MILLIS);
					} catch (IllegalStateException e) {
						loge(LOGTAG,
								"Exception while scheduling task, cloning existing one");
						timer.schedule(refresher.cloneRefresher(),
								REFRESH_RETRY_PERIOD_MILLIS + 1,
								REFRESH_RETRY_PERIOD_MILLIS);
					}
				} catch (IllegalArgumentException e) {
					loge(LOGTAG,
							"Problem when scheduling refresh task. Refresh (subsc & pubs) won't happen!!",
							e);
				}
			} catch (ParseException e) {
				loge(LOGTAG, "Error in SIP PUBLISH or RLS SUBSCRIBE(" + sipId
						+ ")", e);
			} catch (SipException e) {
				loge(LOGTAG, "Error in SIP PUBLISH or RLS SUBSCRIBE(" + sipId
						+ ")", e);
				onErrorStopStack("SipSimpleManager: Error in SIP PUBLISH or RLS SUBSCRIBE ==> FATAL "
								+ " ==> stopping stack", e);
			} catch (InvalidArgumentException e) {
				loge(LOGTAG, "Error in SIP PUBLISH or RLS SUBSCRIBE(" + sipId
						+ ")", e);
			}
		} else {
			logi(LOGTAG,
					"Received response to regsiter but already registered, "
							+ "skipping publish and subscribe to wls/rls");
		}
	}

	public void restartFork() {

		// Etag and presence are read before stopRCSSession unsubscribes and unregisters. The new
		// connection gets them through a fresh context holding only CONTEXT_KEY_SIPETAG, which
		// connectSip passes to the publisher.
		final String lastSpEtagPublished = publisher.getSipEtag();
		final IPidfDocument currentPresence = publisher.getCurrentPresence();
		final IConnectionConfiguration theConfig = conf;
		final String theUsername = sipId;
		final String thePrivateId = privateIdentity;
		final String thePassword = password;
		final String theRealm = realm;
		final HashMap<String, Object> theCtx = new HashMap<String, Object>();
		stopRCSSession();
		// The error status is cleared, so the next login takes sipUserLoggedIn's full path and
		// publishes, subscribes and starts the refresh timer again.
		setLoginStatus(TransportLoginStatus.RECONNECTING,
				ErrorStatus.NO_ERROR);
		publisher.setUserPresence(currentPresence);
		theCtx.put(CONTEXT_KEY_SIPETAG, lastSpEtagPublished);
		// connect runs on a new thread, so restartFork returns once the status is set;
		// stopRCSSession has already blocked the caller for its sleep.
		final Thread t = new Thread() {
			@Override
			public void run() {
				logi(LOGTAG, "------->Re-Starting<------");
				connect(theConfig, theUsername, thePrivateId, thePassword, null,
						theRealm, theCtx);

			}
		};
		t.start();
	}

	public void stopRCSSession() {
		// Acts only when LOGGED_IN. It unsubscribes, sleeps DELAY_SLEEP_BEFORE_REG_OUT_MILLIS (7
		// s) on the calling thread, unregisters, then stops the MSRP and video managers. Any
		// exception, including an interrupt during the sleep, forces stopStack and LOGGED_OUT.
		if (getLoginStatus() == TransportLoginStatus.LOGGED_IN) {
			try {
				wiNotifMgr.stop();
				rlsNotifMgr.stop();
				conferenceNotifyManager.stop();
				// waiting for unsubscribe responses to arrive
				loge(LOGTAG,
						"Waiting (sleeping) in order for sub 0 response and notify to arrive");
				Thread.sleep(DELAY_SLEEP_BEFORE_REG_OUT_MILLIS);
				loge(LOGTAG, "End of sleep: waked up");
				unregister();
				if (msrpManager != null) {
					logi(LOGTAG, "Will stop MSRP manager...");
					msrpManager.stop();
					logi(LOGTAG, "Stopped MSRP manager");
				}
				if (vvManager != null) {
					logi(LOGTAG, "Will stop VideoVoice  manager...");
					vvManager.stop();
					logi(LOGTAG, "Stopped VideoVoice manager");
				}
			} catch (Exception e) {
				loge(LOGTAG, "Error while stopping session...forcing stack stop...", e);
				stopStack();
				loge(LOGTAG, "...Stopped", e);
				setLoginStatus(TransportLoginStatus.LOGGED_OUT,
						ErrorStatus.REGISTER_INTERNAL_ERROR);
			}
		}
	}

	/**
	 * The etag is copied in on each call. The map returned is the internal field itself, which
	 * stopStack empties.
	 */
	public Map<String, Object> getContext() {
		if (publisher != null) {
			logd(LOGTAG, ".Context.put lastsipetag:" + publisher.getSipEtag());
			context.put(CONTEXT_KEY_SIPETAG, publisher.getSipEtag());
		}
		return context;
	}

	public void reInviteToVideocall(String peer, IVideoEngine ve, String callId)
			throws IMPException {
		logd(LOGTAG, "SipSimpleManager: REINVITE to vdieo share to" + peer
				+ " relying on previous session " + callId);
		inviteToVideocall(peer, ve, callId);
	}

	public void inviteToVideocall(String peer, IVideoEngine ve)
			throws IMPException {
		logd(LOGTAG, "SipSimpleManager: First INVITE to video share to " + peer);
		inviteToVideocall(peer, ve, null);
	}

	private void inviteToVideocall(String peer, IVideoEngine ve, String callId)
			throws IMPException {
		logd(LOGTAG, "SipSimpleManager: INVITE to vdieo share");
		// / Prepare peer
		URI recipientURI;
		URI destUri;
		try {
			destUri = getAddressFactory().createURI(peer);
		} catch (ParseException e1) {
			throw new IMPException("Invalid peer uri " + peer, e1);
		}
		recipientURI = destUri;
		VideoSession sess;
		// Without a call id, a pending session with this peer is stopped and a new one created.
		// With a call id the existing session is reused and the INVITE goes to its contact instead
		// of peer.
		if (callId == null) {
			VideoSession pendingSession = (VideoSession) getVideoVoiceManager()
					.getSession(destUri, ISession.SessionType.VIDEOSHARING, ve,
							null, false);
			if (pendingSession != null) {
				logd(LOGTAG,
						"There is a pending session with thos peer: closing it");
				getVideoVoiceManager().stopSession(recipientURI,
						ISession.SessionType.VIDEOSHARING);
			}
			sess = (VideoSession) getVideoVoiceManager().getSession(destUri,
					ISession.SessionType.VIDEOSHARING, ve, null, true);
		} else {
			sess = (VideoSession) getVideoVoiceManager().getSessionByCallId(
					callId);
			try {
				recipientURI = getAddressFactory().createURI(
						sess.getContact());
			} catch (ParseException e) {
				throw new IMPException("Invalid session contact uri " + peer, e);
			}
		}
		String sd = sess.buildSessionDescription(getOwnAddress());
		// Errors building or sending the INVITE are only logged.
		try {
			Request request = producer.prepareInviteRequest(callId, seqNumInvite++,
							recipientURI, sd);
			// Every video INVITE carries Accept-Contact with +g.3gpp.cs-voice.
			Header acceptContactHeader = headerFactory.createHeader(
							"Accept-Contact", "*;+g.3gpp.cs-voice");
			request.setHeader(acceptContactHeader);
			sendInvite(getVideoVoiceManager(), sess, request);
		} catch (Exception e) {
			loge(LOGTAG, "Unable to send INVITE message", e);
		}
	}

	/**
	 * Accepts an incoming video call
	 * 
	 * @param callid
	 * @param ve
	 * @throws IMPException 
	 */
	@Deprecated
	public void acceptVideoCall(String callid, IVideoEngine ve) throws IMPException {
		getVideoVoiceManager().acceptVideoCall(callid, ve);
	}

	@Deprecated
	public void refuseVideoCall(String callid) throws IMPException {
		getVideoVoiceManager().refuseVideoCall(callid);
	}

	@Deprecated
	public void cancelVideoCall(String callid) throws IMPException {
		getVideoVoiceManager().cancelSession(callid);
	}

	/**
	 * Used to stop a given video call after it is established
	 * 
	 * @param callid
	 * @throws IMPException
	 */
	@Deprecated
	public void stopVideoCall(String callid) throws IMPException {
		getVideoVoiceManager().terminateSession(callid);
	}

	/**
	 * @param sdp
	 *            session description of the answer
	 * @param sessionType
	 * @throws IMPException
	 */
	public void acceptCall(String callId, String sdp, ISession.SessionType sessionType)
			throws IMPException {
		if (sessionType.equals(SessionType.CHAT)
				|| sessionType.equals(SessionType.FILE_TRANSFER)) {
			getMsrpManager().acceptCall(callId, sdp);
		} else if (sessionType.equals(SessionType.VIDEOSHARING)
				|| sessionType.equals(SessionType.VIDEOTELEPHONY)) {
			getVideoVoiceManager().acceptCall(callId, sdp);
		} else {
			logd(LOGTAG, "Cannot accep call , session type not handled:"
					+ sessionType);
		}
	}

	/**
	 * @param callId
	 * @param sessionType
	 * @throws IMPException
	 */
	public void refuseCall(String callId, ISession.SessionType sessionType) throws IMPException {
		if (sessionType.equals(SessionType.CHAT)
				|| sessionType.equals(SessionType.FILE_TRANSFER)) {
			getMsrpManager().refuseCall(callId);
		} else if (sessionType.equals(SessionType.VIDEOSHARING)
				|| sessionType.equals(SessionType.VIDEOTELEPHONY)) {
			getVideoVoiceManager().refuseCall(callId);
		} else {
			logd(LOGTAG, "Cannot refuse call, session type not handled: "
					+ sessionType);
		}
	}

	/**
	 * @param callId
	 * @param sessionType
	 * @throws IMPException
	 */
	public void cancelCall(String callId, ISession.SessionType sessionType)
			throws IMPException {
		if (sessionType.equals(SessionType.CHAT)
				|| sessionType.equals(SessionType.FILE_TRANSFER)) {
			getMsrpManager().cancelSession(callId);
		} else if (sessionType.equals(SessionType.VIDEOSHARING)
				|| sessionType.equals(SessionType.VIDEOTELEPHONY)) {
			getVideoVoiceManager().cancelSession(callId);
		} else {
			logd(LOGTAG, "Cannot cancel call, session type not handled: "
					+ sessionType);
		}
	}

	/**
	 * @param callId
	 * @param sessionType
	 * @throws IMPException 
	 */
	public void stopCall(String callId, SessionType sessionType) throws IMPException {
		if (sessionType.equals(SessionType.CHAT)
				|| sessionType.equals(SessionType.FILE_TRANSFER)) {
			getMsrpManager().terminateSession(callId);
		} else if (sessionType.equals(SessionType.VIDEOSHARING)
				|| sessionType.equals(SessionType.VIDEOTELEPHONY)) {
			getVideoVoiceManager().terminateSession(callId);
		} else {
			logd(LOGTAG, "Cannot stop call, session type not handled "
					+ sessionType);
		}
		// After the manager ends the call, the session is also removed by call id.
		stopSessionByCallid(callId, sessionType);
	}

	/**
	 * Call ids are looked up in the MSRP manager first, then in the video manager.
	 */
	private ISession findSessionByCallid(String cid) {
		ISession sess = msrpManager.getSessionByCallId(cid);
		if (sess == null) {
			sess = vvManager.getSessionByCallId(cid);
		}
		return sess;
	}

	public void discoverVideoCaps(String peer) throws IMPException {
		logd("VideoVoiceManager",
				"Sending OPTIONS message for discovering capabilities");
		try {
			Request request = producer.prepareOptionsRequest(peer, callId,
					seqNumOptions++);
			sendRequest(request, this.dialog);
		} catch (Exception e) {
			logd(LOGTAG, "Unable to send OPTIONS message", e);
		}
	}

	/**
	 * Called when stopping a session for which we know the type
	 */
	public ISession stopSessionByCallid(String callId, ISession.SessionType type)
			throws IMPException {
		ISession sess = null;
		if (type.equals(SessionType.CHAT)
				|| type.equals(SessionType.FILE_TRANSFER)) {
			sess = getMsrpManager().stopSession(callId);
		} else if (type.equals(SessionType.VIDEOSHARING)
				|| type.equals(SessionType.VIDEOTELEPHONY)) {
			sess = getVideoVoiceManager().stopSession(callId);
		} else {
			logd(LOGTAG, "Cannot stop session for callid  " + callId
					+ ", session type not handled:" + type);
		}
		return sess;
	}

	/**
	 * Called when terminating a call for which we don't now its type
	 */
	public ISession stopSessionByCallid(String callId) throws IMPException {
		ISession sess = getMsrpManager().stopSession(callId);
		if (sess == null) {
			sess = getVideoVoiceManager().stopSession(callId);
		}
		return sess;
	}

	/**
	 * To start and invite someone to a MUC, it can be with several
	 * participants!!
	 * 
	 * @param recipientURI
	 * @param participants
	 * @return the chat session
	 * @throws IMPException
	 */
	public IMPMsrpSession sendInviteToChat(URI recipientURI,
			String[] participants) throws IMPException {
		logd(LOGTAG, "SipSimpleManager: INVITE to GROUP chat");
		IMPMsrpSession sess = (IMPMsrpSession) getMsrpManager().getSession(recipientURI,
						ISession.SessionType.CHAT, null, false);
		// At most one pending CHAT session per recipient: an existing one is stopped before the
		// new one is made.
		if (sess != null) {
			loge(LOGTAG, "There is a pending session for this peer, will stop it - callid="
							+ sess.getCallId());
			getMsrpManager().stopSession(recipientURI, ISession.SessionType.CHAT);
		}
		sess = (IMPMsrpSession) getMsrpManager().getSession(recipientURI,
						ISession.SessionType.CHAT, null, true);
		String sd = sess.buildSessionDescription(getOwnAddress());
		try {
			Request request;
			// Without participants the INVITE gets a new call id, since null is passed. A group
			// INVITE reuses the session's call id. The session is returned even if sending failed.
			if (participants == null) {
				request = producer.prepareInviteRequest(null, seqNumInvite++,
								recipientURI, sd);
			} else {
				request = producer.prepareGroupInviteRequest(sess.getCallId(),
						seqNumInvite++, sd, participants);
			}

			sendInvite(getMsrpManager(), sess, request);
		} catch (Exception e) {
			loge(LOGTAG, "Unable to send INVITE message", e);
		}
		return sess;
	}

	/**
	 * Re-invite to a chat session: not implemented, only logs an error
	 */
	public void sendReInviteToChat(URI recipientURI,
			String[] participants) throws IMPException {
		loge(LOGTAG, "SipSimpleManager: RE-INVITE NOT IMPLEMENTED YET FOR MSRP");
	}

	public void sendBye(URI peer, Dialog dia,
			String sessionContactId, String callId) {
		logd(LOGTAG, "Sending BYE message");
		try {
			Request request = producer.prepareByeRequest(peer, sessionContactId,
					dia, callId, seqNumBye++);
			sendRequest(request, dia);
		} catch (Exception e) {
			logd(LOGTAG, "Unable to send BYE message", e);
		}
		logi(LOGTAG, "SENT BYE " + peer + " - " + sessionContactId);
	}

	public void sendCancel(URI peer, String sessionContactId,
			String callId) {
		logd(LOGTAG, "Sending CANCEL message");
		try {
			Request request = producer.prepareCancelRequest(peer, sessionContactId,
					findSessionByCallid(callId).getDialog(), callId, seqNumCancel++);
			sendRequest(request, this.dialog);
		} catch (Exception e) {
			logd(LOGTAG, "Unable to send CANCEL message", e);
		}
		logi(LOGTAG, "SENT CANCEL " + peer + " - " + sessionContactId);
	}

	/**
	 * Sends the SIP ACK to an established dialog
	 * 
	 * @throws ParseException
	 * @throws SipException
	 * @throws InvalidArgumentException
	 * 
	 */
	public void sendAck(Dialog dialog, long cseqNumber)
			throws InvalidArgumentException, SipException,
			ParseException {
		// NB_RETRY_ACK is 1, so one ACK is built and sent per call.
		for (int i = 0; i < NB_RETRY_ACK; i++) {
			Request request = dialog.createAck(cseqNumber);
			logd(LOGTAG, "-------------------------------------\n[OUT REQ:"
					+ request.getMethod() + "["
					+ (dialog == null ? "-" : dialog.getDialogId()) + "]\n"
					+ request.toString() + "\n");
			dialog.sendAck(request);
		}
	}

	@Override
	public String joinRoom(String id, String nickname, String room,
			boolean instantMuc, boolean createRoom) {
		return null;
	}

	/**
	 * Invites the given participants to a group chat through the conference
	 * factory, using an INVITE and the creation of an MSRP session
	 * 
	 * @throws IMPException
	 *             if unable to build the conference factory uri
	 * @param participants
	 * @return always null
	 */
	public String inviteToGroupChat(String[] participants) throws IMPException {
		SipURI uri;
		try {
			// With domain d this is sip:Conference-Factory@d, the same URI as
			// getConferenceServerUri().
			uri = getAddressFactory().createSipURI(getConferenceServer(),
					getDomain());
		} catch (ParseException e) {
			throw new IMPException("SipSimpleManager: Unable to build uri, bad conference-factory or domain",
							e);
		}
		sendInviteToChat(uri, participants);
		return null;
	}

	/**
	 * Stores the nonce to use for the authorization of the next REGISTER
	 */
	void setNextNonce(String nextNonce) {
		this.nextNonce = nextNonce;
	}

}
