package com.dalvato.presence.simple;

import com.dalvato.presence.AbstractIMPManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import gov.nist.javax.sip.stack.SIPDialog;

import javax2.sip.ClientTransaction;
import javax2.sip.Dialog;
import javax2.sip.InvalidArgumentException;
import javax2.sip.SipException;
import javax2.sip.address.Address;
import javax2.sip.address.AddressFactory;
import javax2.sip.address.SipURI;
import javax2.sip.address.URI;
import javax2.sip.header.CSeqHeader;
import javax2.sip.header.CallIdHeader;
import javax2.sip.header.ContactHeader;
import javax2.sip.header.ContentTypeHeader;
import javax2.sip.header.FromHeader;
import javax2.sip.header.HeaderFactory;
import javax2.sip.header.MaxForwardsHeader;
import javax2.sip.header.ToHeader;
import javax2.sip.header.ViaHeader;
import javax2.sip.message.MessageFactory;
import javax2.sip.message.Request;

/**
 * Builds every SIP request the client sends (REGISTER, PUBLISH, SUBSCRIBE, MESSAGE, OPTIONS,
 * INVITE, BYE, CANCEL) with the Via, From, To, Contact, Call-ID and CSeq of the current account.
 * A request of a known Call-ID keeps the From tag first used with it, so it fits its dialog.
 */
public class SipMessageProducer {

	public String LOGTAG = "VSIP/SipMessageProducer";

	/** List name of the buddies in the resource list server (rls_index) */
	public static final String RLS_LIST = "rcs";

	private final SipSimpleManager mManager;
	private final MessageFactory mMessageFactory;
	private final AddressFactory mAddressFactory;
	private final HeaderFactory mHeaderFactory;
	/** From tag used per Call-ID */
	private final Map<String, String> mTags = new HashMap<String, String>();

	public SipMessageProducer(SipSimpleManager a_Manager, MessageFactory a_MessageFactory,
			AddressFactory a_AddressFactory, HeaderFactory a_HeaderFactory) {
		mManager = a_Manager;
		mMessageFactory = a_MessageFactory;
		mAddressFactory = a_AddressFactory;
		mHeaderFactory = a_HeaderFactory;
	}

	private SipURI ownUri() throws ParseException {
		return mAddressFactory.createSipURI(mManager.getSipId(), mManager.getDomain());
	}

	private URI toUri(String a_Dest) throws ParseException, InvalidArgumentException {
		if (a_Dest.startsWith("sip:") || a_Dest.startsWith("tel:")) {
			return mAddressFactory.createURI(a_Dest);
		}
		String[] parts = SipUtils.disassembleUri(a_Dest, mManager.getDomain());
		return mAddressFactory.createSipURI(parts[0], parts[1]);
	}

	private synchronized String tagFor(String a_CallId) {
		String tag = mTags.get(a_CallId);
		if (tag == null) {
			tag = Long.toHexString(Double.doubleToLongBits(Math.random()));
			mTags.put(a_CallId, tag);
		}
		return tag;
	}

	/**
	 * A request outside any dialog: own From, given To, new or given Call-ID.
	 */
	private Request newRequest(String a_Method, URI a_RequestUri, Address a_From, URI a_To,
			String a_CallId, long a_CSeq) throws ParseException, InvalidArgumentException {
		CallIdHeader callId = a_CallId == null ? mManager.getDefaultProvider().getNewCallId()
				: mHeaderFactory.createCallIdHeader(a_CallId);
		FromHeader from = mHeaderFactory.createFromHeader(a_From, tagFor(callId.getCallId()));
		ToHeader to = mHeaderFactory.createToHeader(mAddressFactory.createAddress(a_To), null);
		CSeqHeader cseq = mHeaderFactory.createCSeqHeader(a_CSeq, a_Method);
		MaxForwardsHeader maxForwards = mHeaderFactory.createMaxForwardsHeader(70);
		List<ViaHeader> vias = new ArrayList<ViaHeader>();
		vias.add(mHeaderFactory.createViaHeader(mManager.getOwnAddress(), mManager.getOwnPort(),
				mManager.getPreferredTransport().toString().toLowerCase(), null));
		Request request = mMessageFactory.createRequest(a_RequestUri, a_Method, callId, cseq, from,
				to, vias, maxForwards);
		request.addHeader(contactHeader());
		return request;
	}

	private Request newRequest(String a_Method, URI a_To, String a_CallId, long a_CSeq)
			throws ParseException, InvalidArgumentException {
		Address from = mAddressFactory.createAddress(ownUri());
		if (mManager.getDisplayName() != null) {
			from.setDisplayName(mManager.getDisplayName());
		}
		return newRequest(a_Method, a_To, from, a_To, a_CallId, a_CSeq);
	}

	/**
	 * A request inside the given dialog when it is established, else a new one.
	 */
	private Request dialogRequest(Dialog a_Dialog, String a_Method, URI a_To, String a_CallId,
			long a_CSeq) throws ParseException, InvalidArgumentException {
		if (a_Dialog != null && a_Dialog.getRemoteTag() != null) {
			try {
				Request request = a_Dialog.createRequest(a_Method);
				if (request.getHeader(ContactHeader.NAME) == null) {
					request.addHeader(contactHeader());
				}
				return request;
			} catch (SipException e) {
				AbstractIMPManager.logw(LOGTAG, "Dialog cannot make a " + a_Method + ", new request made");
			}
		}
		return newRequest(a_Method, a_To, a_CallId, a_CSeq);
	}

	private ContactHeader contactHeader() throws ParseException {
		SipURI contactUri = mAddressFactory.createSipURI(mManager.getSipId(), mManager.getOwnAddress());
		contactUri.setPort(mManager.getOwnPort());
		contactUri.setTransportParam(mManager.getPreferredTransport().toString().toLowerCase());
		return mHeaderFactory.createContactHeader(mAddressFactory.createAddress(contactUri));
	}

	public ContentTypeHeader getContentTypeHeader(String a_Type, String a_SubType) {
		try {
			return mHeaderFactory.createContentTypeHeader(a_Type, a_SubType);
		} catch (ParseException e) {
			AbstractIMPManager.loge(LOGTAG, "Bad content type " + a_Type + "/" + a_SubType, e);
			return null;
		}
	}

	public Request prepareRegisterRequest(long a_CSeq, int a_Expires, String a_CallId)
			throws ParseException {
		try {
			URI registrar = mAddressFactory.createSipURI(null, mManager.getDomain());
			Address aor = mAddressFactory.createAddress(ownUri());
			if (mManager.getDisplayName() != null) {
				aor.setDisplayName(mManager.getDisplayName());
			}
			Request request = newRequest(Request.REGISTER, registrar, aor, ownUri(), a_CallId, a_CSeq);
			request.addHeader(mHeaderFactory.createExpiresHeader(a_Expires));
			return request;
		} catch (InvalidArgumentException e) {
			throw new ParseException(e.getMessage(), 0);
		}
	}

	public Request preparePublishRequest(Dialog a_Dialog, int a_Expires, long a_CSeq,
			String a_SipEtag, String a_CallId) {
		try {
			Request request = dialogRequest(a_Dialog, Request.PUBLISH, ownUri(), a_CallId, a_CSeq);
			request.addHeader(mHeaderFactory.createEventHeader("presence"));
			request.addHeader(mHeaderFactory.createExpiresHeader(a_Expires));
			if (a_SipEtag != null) {
				request.addHeader(mHeaderFactory.createSIPIfMatchHeader(a_SipEtag));
			}
			return request;
		} catch (Exception e) {
			AbstractIMPManager.loge(LOGTAG, "Unable to build PUBLISH", e);
			return null;
		}
	}

	public Request prepareSubscribeWinfoRequest(String a_CallId, int a_Expires, long a_CSeq)
			throws InvalidArgumentException, ParseException {
		Request request = newRequest(Request.SUBSCRIBE, ownUri(), a_CallId, a_CSeq);
		request.addHeader(mHeaderFactory.createEventHeader("presence.winfo"));
		request.addHeader(mHeaderFactory.createExpiresHeader(a_Expires));
		request.addHeader(mHeaderFactory.createAcceptHeader("application", "watcherinfo+xml"));
		return request;
	}

	/**
	 * @return the URI of the buddy list in the resource list server: sip:user@rlshost;pres-list=rcs
	 */
	public SipURI getRlsUri() throws ParseException {
		SipURI uri = mAddressFactory.createSipURI(mManager.getSipId(), mManager.getRlsHost());
		uri.setParameter("pres-list", RLS_LIST);
		return uri;
	}

	public Request prepareRlsSubscribeRequest(Dialog a_Dialog, String a_CallId, int a_Expires,
			long a_CSeq) throws InvalidArgumentException, ParseException {
		Request request = dialogRequest(a_Dialog, Request.SUBSCRIBE, getRlsUri(), a_CallId, a_CSeq);
		request.addHeader(mHeaderFactory.createEventHeader("presence"));
		request.addHeader(mHeaderFactory.createExpiresHeader(a_Expires));
		request.addHeader(mHeaderFactory.createSupportedHeader("eventlist"));
		request.addHeader(mHeaderFactory.createAcceptHeader("application", "pidf+xml"));
		request.addHeader(mHeaderFactory.createAcceptHeader("application", "rlmi+xml"));
		request.addHeader(mHeaderFactory.createAcceptHeader("multipart", "related"));
		return request;
	}

	public Request prepareSubscribeConferenceRequest(String a_ConfUri, String a_CallId, int a_Expires,
			long a_CSeq) throws InvalidArgumentException, ParseException {
		Request request = newRequest(Request.SUBSCRIBE, toUri(a_ConfUri), a_CallId, a_CSeq);
		request.addHeader(mHeaderFactory.createEventHeader("conference"));
		request.addHeader(mHeaderFactory.createExpiresHeader(a_Expires));
		request.addHeader(mHeaderFactory.createAcceptHeader("application", "conference-info+xml"));
		return request;
	}

	public Request prepareAnonymousPresenceSubscribeRequest(String a_Uri, String a_CallId,
			int a_Expires, long a_CSeq) throws InvalidArgumentException, ParseException {
		Address anonymous = mAddressFactory.createAddress("\"Anonymous\" <sip:anonymous@anonymous.invalid>");
		URI to = toUri(a_Uri);
		Request request = newRequest(Request.SUBSCRIBE, to, anonymous, to, a_CallId, a_CSeq);
		request.addHeader(mHeaderFactory.createEventHeader("presence"));
		request.addHeader(mHeaderFactory.createExpiresHeader(a_Expires));
		request.addHeader(mHeaderFactory.createAcceptHeader("application", "pidf+xml"));
		return request;
	}

	public Request prepareMessageRequest(String a_CallId, long a_CSeq, String a_Text, String a_DestId)
			throws InvalidArgumentException, ParseException {
		Request request = newRequest(Request.MESSAGE, toUri(a_DestId), a_CallId, a_CSeq);
		request.setContent(a_Text, getContentTypeHeader("text", "plain"));
		return request;
	}

	/**
	 * @param a_Peer null for a keep-alive to the server, else the peer whose capabilities are asked
	 */
	public Request prepareOptionsRequest(String a_Peer, String a_CallId, long a_CSeq)
			throws InvalidArgumentException, ParseException {
		URI to = a_Peer == null ? mAddressFactory.createSipURI(null, mManager.getDomain()) : toUri(a_Peer);
		Request request = newRequest(Request.OPTIONS, to, a_CallId, a_CSeq);
		if (a_Peer != null) {
			request.addHeader(mHeaderFactory.createAcceptHeader("application", "sdp"));
		}
		return request;
	}

	public Request prepareInviteRequest(String a_CallId, long a_CSeq, URI a_To, String a_Sdp)
			throws InvalidArgumentException, ParseException {
		Request request = newRequest(Request.INVITE, a_To, a_CallId, a_CSeq);
		request.setContent(a_Sdp, getContentTypeHeader("application", "sdp"));
		return request;
	}

	public Request prepareGroupInviteRequest(String a_CallId, long a_CSeq, String a_Sdp,
			String[] a_Participants) throws InvalidArgumentException, ParseException {
		Request request = newRequest(Request.INVITE, toUri(mManager.getConferenceServerUri()), a_CallId, a_CSeq);
		String boundary = UUID.randomUUID().toString().replace("-", "");
		StringBuilder list = new StringBuilder();
		list.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
		list.append("<resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\"><list>\r\n");
		for (String p : a_Participants) {
			list.append("<entry uri=\"").append(toUri(p)).append("\"/>\r\n");
		}
		list.append("</list></resource-lists>\r\n");
		StringBuilder body = new StringBuilder();
		body.append("--").append(boundary).append("\r\n");
		body.append("Content-Type: application/sdp\r\n\r\n").append(a_Sdp).append("\r\n");
		body.append("--").append(boundary).append("\r\n");
		body.append("Content-Type: application/resource-lists+xml\r\n");
		body.append("Content-Disposition: recipient-list\r\n\r\n").append(list);
		body.append("--").append(boundary).append("--\r\n");
		ContentTypeHeader cth = getContentTypeHeader("multipart", "mixed");
		cth.setParameter("boundary", boundary);
		request.setContent(body.toString(), cth);
		return request;
	}

	public Request prepareByeRequest(URI a_Peer, String a_Contact, Dialog a_Dialog, String a_CallId,
			long a_CSeq) throws InvalidArgumentException, ParseException {
		return dialogRequest(a_Dialog, Request.BYE, a_Contact == null ? a_Peer : toUri(a_Contact), a_CallId, a_CSeq);
	}

	/**
	 * @param a_Dialog the dialog of the INVITE to cancel: the CANCEL is made by that INVITE's client
	 *            transaction, so it has the INVITE's Request-URI, Call-ID, From, To, CSeq number and
	 *            its single Via with the same branch (RFC 3261 9.1)
	 */
	public Request prepareCancelRequest(URI a_Peer, String a_Contact, Dialog a_Dialog, String a_CallId,
			long a_CSeq) throws SipException {
		return ((ClientTransaction) ((SIPDialog) a_Dialog).getFirstTransactionInt()).createCancel();
	}

	public void printDialog(Dialog a_Dialog) {
		if (a_Dialog == null) {
			AbstractIMPManager.logd(LOGTAG, "Dialog: none");
			return;
		}
		AbstractIMPManager.logd(LOGTAG, "Dialog " + a_Dialog.getDialogId() + " state=" + a_Dialog.getState()
				+ " callid=" + a_Dialog.getCallId().getCallId() + " local=" + a_Dialog.getLocalParty()
				+ " remote=" + a_Dialog.getRemoteParty() + " localseq=" + a_Dialog.getLocalSeqNumber());
	}
}
