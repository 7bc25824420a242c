package com.dalvato.presence.simple.msrp;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IMPException;
import com.dalvato.presence.session.ISession;
import com.dalvato.presence.simple.RCSServiceManager;
import com.dalvato.presence.simple.SipSimpleManager;
import com.dalvato.presence.simple.SipUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax2.sdp.SessionDescription;
import javax2.sip.Dialog;
import javax2.sip.RequestEvent;
import javax2.sip.address.URI;

/**
 * Chat sessions over MSRP: one session per peer, opened by an INVITE (outgoing) or accepted at once
 * (incoming). Messages sent before the session is connected wait in the session's queue.
 */
public class MSRPManager extends RCSServiceManager {

	public String LOGTAG = "VSIP/MSRPManager";

	public MSRPManager(SipSimpleManager a_Manager) {
		super(a_Manager);
	}

	/**
	 * Sends a text to a peer in session mode: through its open session, else queued in a new
	 * session that an INVITE opens.
	 *
	 * @return the id of the message, null if it could not be handed on
	 */
	public String sendMessageSession(String a_Dest, String a_Text) {
		MSRPMessage msg = new MSRPMessage(a_Text, manager.getSipId(), a_Dest, new Date());
		try {
			URI uri = toUri(a_Dest);
			IMPMsrpSession sess = (IMPMsrpSession) getSession(uri, ISession.SessionType.CHAT);
			if (sess != null && sess.isOpened()) {
				sess.sendMessage(msg);
			} else if (sess != null && sess.getCallId() != null
					&& sess.getSessionStatus() != ISession.SDPSessionStatus.TERMINATED) {
				sess.queueMessage(msg);
			} else {
				sess = manager.sendInviteToChat(uri, null);
				sess.queueMessage(msg);
			}
			return msg.getId();
		} catch (Exception e) {
			AbstractIMPManager.loge(LOGTAG, "Unable to send message to " + a_Dest, e);
			return null;
		}
	}

	/**
	 * Group chat: the message is queued in the session of the conference, opened by a group INVITE
	 * when there is none.
	 */
	public String sendGroupChatMessage(String a_Dest, String a_Text, String a_Room) {
		MSRPMessage msg = new MSRPMessage(a_Text, manager.getSipId(), a_Room, new Date());
		try {
			URI uri = toUri(a_Room);
			IMPMsrpSession sess = (IMPMsrpSession) getSession(uri, ISession.SessionType.CHAT);
			if (sess != null && sess.isOpened()) {
				sess.sendMessage(msg);
			} else {
				sess = manager.sendInviteToChat(uri, new String[] { a_Dest });
				sess.queueMessage(msg);
			}
			return msg.getId();
		} catch (Exception e) {
			AbstractIMPManager.loge(LOGTAG, "Unable to send group message to " + a_Room, e);
			return null;
		}
	}

	private URI toUri(String a_Dest) throws ParseException, javax2.sip.InvalidArgumentException {
		if (a_Dest.startsWith("sip:") || a_Dest.startsWith("tel:")) {
			return manager.getAddressFactory().createURI(a_Dest);
		}
		String[] parts = SipUtils.disassembleUri(a_Dest, manager.getDomain());
		return manager.getAddressFactory().createSipURI(parts[0], parts[1]);
	}

	/**
	 * The session of that peer and type, made (with its local MSRP end) when create is true.
	 */
	public ISession getSession(URI a_Peer, ISession.SessionType a_Type, RequestEvent a_Re, boolean a_Create) {
		String id = SipUtils.idFromUri(a_Peer.toString());
		List<ISession> list = sessions.get(id);
		if (list != null) {
			for (ISession s : list) {
				if (s.getType() == a_Type) {
					return s;
				}
			}
		}
		if (!a_Create) {
			return null;
		}
		if (list == null) {
			list = new ArrayList<ISession>(2);
			sessions.put(id, list);
		}
		ISession sess = new IMPMsrpSession(manager, a_Peer, manager.getOwnAddress(), 0, a_Re, a_Type);
		list.add(sess);
		printSessions();
		return sess;
	}

	@Override
	public ISession getSession(URI a_Peer, ISession.SessionType a_Type) {
		return getSession(a_Peer, a_Type, null, false);
	}

	@Override
	public String getServiceCapsSDP() {
		StringBuilder buf = new StringBuilder(100);
		buf.append("m=message 0 TCP/MSRP *\r\n");
		buf.append("a=accept-types:message/cpim text/plain\r\n");
		return buf.toString();
	}

	/**
	 * An incoming chat INVITE: a new session for the peer (the previous one is closed) is set up from
	 * the offer and accepted at once; the MSRP connection opens on the ACK.
	 */
	@Override
	public void startRequested(URI a_Initiator, ISession.SessionType a_Type, SessionDescription a_Sdp,
			String a_CallId, RequestEvent a_RequestEvent, Map<Object, Object> a_Extra) throws IMPException {
		ISession old = getSession(a_Initiator, a_Type);
		if (old != null) {
			stopSession(a_Initiator, a_Type, false);
		}
		IMPMsrpSession sess = (IMPMsrpSession) getSession(a_Initiator, a_Type, a_RequestEvent, true);
		sess.setup(a_Sdp);
		attachSessionToCall(sess, a_CallId, a_RequestEvent.getDialog());
		sess.setSessionStatus(ISession.SDPSessionStatus.WAITING_UI_RESPONSE);
		sess.accept(null);
	}

	@Override
	public int startSessionResp(URI a_Peer, String a_CallId, Dialog a_Dialog, SessionDescription a_Sdp,
			Map<Object, Object> a_Extra) throws IMPException {
		ISession sess = getSessionByCallId(a_CallId);
		if (sess == null) {
			AbstractIMPManager.loge(LOGTAG, "Received a response to INVITE but session was garbaged. Message ignored.");
			return -1;
		}
		attachSessionToCall(sess, a_CallId, a_Dialog);
		((IMPMsrpSession) sess).setup(a_Sdp);
		return 0;
	}

	@Override
	public void acceptCall(String a_CallId, String a_PeerSdp) throws IMPException {
		ISession sess = getSessionByCallId(a_CallId);
		if (sess == null) {
			throw new IMPException("MSRPManager: no such session. Acceptation came too late for callid " + a_CallId);
		}
		sess.accept(a_PeerSdp);
	}

	@Override
	public void refuseCall(String a_CallId) throws IMPException {
		ISession sess = getSessionByCallId(a_CallId);
		if (sess == null) {
			throw new IMPException("MSRPManager: no such session. Refusal came too late for callid " + a_CallId);
		}
		sess.refuse();
	}
}
