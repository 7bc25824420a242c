package com.dalvato.presence.simple;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IMPException;
import com.dalvato.presence.IRCSEventListener;
import com.dalvato.presence.session.IMPSessionException;
import com.dalvato.presence.session.IMPSessionException.SipResponseCode;
import com.dalvato.presence.session.ISession.SessionType;
import com.dalvato.presence.session.ISessionManager;
import com.dalvato.presence.simple.msrp.ConferenceParticipantList;
import com.dalvato.presence.simple.msrp.ImInvitationInfo;
import com.dalvato.presence.simple.msrp.ResourceListParser;
import com.dalvato.presence.simple.rls.IPidfTupleInfo.RCSServiceId;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax2.sdp.MediaDescription;
import javax2.sdp.SdpException;
import javax2.sdp.SdpFactory;
import javax2.sdp.SdpParseException;
import javax2.sdp.SessionDescription;
import javax2.sip.Dialog;
import javax2.sip.InvalidArgumentException;
import javax2.sip.RequestEvent;
import javax2.sip.ResponseEvent;
import javax2.sip.SipException;
import javax2.sip.Transaction;
import javax2.sip.address.Address;
import javax2.sip.address.URI;
import javax2.sip.header.CSeqHeader;
import javax2.sip.header.CallIdHeader;
import javax2.sip.header.ContactHeader;
import javax2.sip.header.ContentTypeHeader;
import javax2.sip.header.FromHeader;
import javax2.sip.header.ToHeader;
import javax2.sip.message.Message;
import javax2.sip.message.Response;

import org.simpleframework.http.Part;
import org.simpleframework.http.core.MultipartParser;

/**
 * Class used to route and manipulate sip sessions, it has the responsibility
 * of assigning each SIP request (message) to the correct session and of
 * doing SIP related functions (timeout, handling errors, etc).
 * 
 * Concrete session managers must be registered through {@link #registerSMgr(String, ISessionManager)}.
 * 
 */
public class SipSessionBroker {
	public String LOGTAG = "VSIP/SipSessionBroker";
	
	/** Map from service name to rcs service, ISessionManager pairs */
	private Map<String, ISessionManager> registry;

	/** Link to parent SipSimpleManager so that we can use upper layer sip functions */
	private SipSimpleManager manager;

	/**
	 * Create a new broker
	 * @param manager the parent SIP manager
	 */
	SipSessionBroker(SipSimpleManager manager) {
		this.manager = manager;
		// Keys are the string values of RCSServiceId, because getService looks them up with
		// type.getValue(); a manager registered under any other string is never chosen for an
		// INVITE.
		registry = new HashMap<String, ISessionManager>();
	}
	
	/**
	 * Register / link a sub-service
	 * TODO: better to use an enum for service type rather than strings ???
	 * @param type the type of service to register
	 * @param sessionMgr the session manager to which incoming SIP messages
	 * related to this service should be forwarded to
	 */
	public void registerSMgr(String type, ISessionManager sessionMgr) {
		// Registering the same type again replaces the earlier manager.
		registry.put(type,sessionMgr);
	}
	
	/**
	 * Return the session manager registered for the given service type, or null
	 */
	public ISessionManager getService(RCSServiceId type) {
        // Null when nothing is registered under this value; handleInvite answers 606 in that case.
        return registry.get(type.getValue());
	}

	/**
	 * Map the service type to the type of this call/chat/sub-service session
	 * 
	 * @param service the service type previously determined
	 * @return the type of the session associated to this service, UNKNOWN if not mapped.
	 * @throws IMPException
	 */
	private SessionType determineSessionType(RCSServiceId service) throws IMPException {
        // A service id without a case below keeps UNKNOWN.
        SessionType type = SessionType.UNKNOWN;
        switch(service) {
        case UNKNOWN: 
            type = SessionType.UNKNOWN;
        break;
        case IM_SESSION: 
            type = SessionType.CHAT;
        break;
        case VIDEOSHARE:
            type = SessionType.VIDEOSHARING;
        break;
        case VIDEOTELEPHONY:
            type = SessionType.VIDEOTELEPHONY;
        break;
        case FILE_TRANSFER:
            type = SessionType.FILE_TRANSFER;
        break;
        }
		return type;
	}
	
	/**
	 * Analyse the SessionDescription defined in the body of the SIP request
	 * and define the type of Service that it is requesting.
	 * @param sd the SessionDescription to extract type info from
	 * @return the service requested [i.e. unknown, video-telephony, video-share...]
	 * @throws IMPException if the media descriptions cannot be fetched.
	 */
	private RCSServiceId determineServiceType(SessionDescription sd) throws IMPException {
		// With no video and no message media the result stays UNKNOWN; audio alone does not select
		// a service.
		RCSServiceId service = RCSServiceId.UNKNOWN;
		try {
			Vector<?> medias = sd.getMediaDescriptions(false);

			boolean hasVideo = false, hasAudio = false;
			// When several message media are present, the last one decides between file transfer
			// and chat.
			for (Iterator<?> iterator = medias.iterator(); iterator.hasNext();) {
				MediaDescription media = (MediaDescription) iterator.next();
				if (media.getMedia().getMediaType().equalsIgnoreCase("video")) {
					hasVideo = true;
				} else if (media.getMedia().getMediaType().equalsIgnoreCase("audio")) {
					hasAudio = true;
				} else if (media.getMedia().getMediaType().equalsIgnoreCase("message")) {
					// A file-selector attribute marks a file transfer offer; a message media
					// without it is a chat.
					if (media.getAttribute("file-selector")!= null) {
						service = RCSServiceId.FILE_TRANSFER;
					} else {
						service = RCSServiceId.IM_SESSION;
					}
				}
			}
			// Video is checked after the loop, so it overrides any message-media result. For
			// example, video plus audio gives VIDEOTELEPHONY, video plus a file-selector message
			// gives VIDEOSHARE, and audio plus message gives IM_SESSION.
			if (hasVideo && hasAudio) {
				service = RCSServiceId.VIDEOTELEPHONY;
			} else if (hasVideo) {
				service = RCSServiceId.VIDEOSHARE;
			}
		} catch (SdpException e) {
			throw new IMPException("Cannot fetch media descriptions from SDP body", e);
		}
		
		return service;
	}
	
	/**
	 * Find the {@link ISessionManager} owning the session with the given id
	 * @param callId
	 * @return the owning {@link ISessionManager} or null
	 */
    private ISessionManager getAssociatedSM(String callId){
        // Returns the first manager whose ownsSession is true, and HashMap value order is not
        // fixed, so a call id should be owned by at most one manager.
        ISessionManager manager = null;
        for (Iterator<ISessionManager> iterator = registry.values().iterator(); iterator.hasNext();) {
            manager = iterator.next();
            if (manager.ownsSession(callId)) {
                 return manager;
            }
       }
       return null;
    }
    
    /**
     * Handle an incoming INVITE sip message, find out the type of the sub-service requested
     * and dispatch it to the associated session manager.
     * 
     * The session will be in a WAITING_USER_ACCEPT state after this method, the UI should then be
     * notified and will respond / call startSessionResp().
     * 
     * @param requestEvent the sip message
     * @throws IMPException if parsing or forwarding of message failed
     */
	public void handleInvite(RequestEvent requestEvent) throws IMPException {
		// The SDP may arrive alone or inside a multipart/mixed body with a resource list;
		// parseBody handles both forms.
		ImInvitationInfo iif = parseBody(requestEvent.getRequest());
		SessionDescription sd = iif == null ? null : iif.getSessionDescription();
		RCSServiceId serviceType = sd == null ? RCSServiceId.UNKNOWN : determineServiceType(sd);
		ISessionManager sm = sd == null ? null : getService(serviceType);
		// No SDP offer was found, or no registered manager serves the offered media. The request gets the global failure 606
		// here, so the server transaction does not stay open.
		if (sm == null) {
		    manager.sendResponse(Response.SESSION_NOT_ACCEPTABLE, requestEvent.getRequest(),
		            requestEvent.getServerTransaction(), false);
		    AbstractIMPManager.loge(LOGTAG, "Cannot handle INVITE, unknown SDP document received.");
		    return;
		}
		URI from = SipUtils.getFrom(requestEvent.getRequest());
		String cid = ((CallIdHeader) requestEvent.getRequest().getHeader(CallIdHeader.NAME))
		.getCallId();
		try {
			// On success no final response is sent here; the session waits for the user's accept
			// or refuse.
			sm.startRequested(from, determineSessionType(serviceType), sd, cid, requestEvent, null);
			AbstractIMPManager.loge(LOGTAG, "UI is notified that this call invite was received and should accept or refuse the call");
			// The UI should then call startSessionResp() to accept or not the call.
		} catch (IMPSessionException e) {
			// An IMPSessionException carries the SIP status to answer with; any other IMPException
			// is answered with SERVER_INTERNAL_ERROR.
			AbstractIMPManager.loge(LOGTAG, e.getMessage(), e.getCause());
			manager.sendResponse(e.getCodeAsInt(), requestEvent.getRequest(), requestEvent.getServerTransaction(), false);
		} catch (IMPException e) {
			AbstractIMPManager.loge(LOGTAG, "Unexpected exception", e);
			manager.sendResponse(SipResponseCode.SERVER_INTERNAL_ERROR.getValue(), requestEvent
					.getRequest(), requestEvent.getServerTransaction(), false);
		}
	}

    /**
     * Handle an incoming ACK sip message, find out the type of the sub-service requested
     * and dispatch it to the associated session manager.
     * 
     * @param requestEvent the sip ack message
     * @throws IMPException if parsing or forwarding of message failed
     */
	public void handleAck(RequestEvent requestEvent) throws IMPException {
		String cid = ((CallIdHeader) requestEvent.getRequest().getHeader(CallIdHeader.NAME))
		.getCallId();

        // Contact is optional; without it a null contact URI is passed to acknowledgedStart.
        ContactHeader ch = (ContactHeader) requestEvent.getRequest().getHeader(ContactHeader.NAME);
        String confContactUri = null;
        if (ch != null) {
            confContactUri = ch.getAddress().getURI().toString();
        }
        
        // An ACK is never answered in SIP, so lookup or session failures here are only logged.
        ISessionManager sm= getAssociatedSM(cid);
        if (sm == null) {
            AbstractIMPManager.loge(LOGTAG, "Received unexpected ACK -> ignored, session not found:"+requestEvent.getRequest());
		} else {
			try {
	            sm.acknowledgedStart(confContactUri, SipUtils.getFrom(requestEvent.getRequest()), cid);
			} catch (IMPSessionException e) {
				AbstractIMPManager.loge(LOGTAG, e.getMessage(), e.getCause());
			} catch (IMPException e) {
				AbstractIMPManager.loge(LOGTAG, "Unexpected exception", e);
			}			
		}
	}

	/**
	 * Common implementation for {@link #handleBye(RequestEvent)} and {@link #handleCancel(RequestEvent)}
     * 
     * @param requestEvent the sip bye or cancel message
     * @throws IMPException if parsing or forwarding of message failed
	 */
	private void handleByeOrCancel(RequestEvent requestEvent) throws IMPException {		
		String cid = ((CallIdHeader) requestEvent.getRequest().getHeader(CallIdHeader.NAME))
		.getCallId();
		ISessionManager sm = getAssociatedSM(cid);
		
		if (sm == null) {
			AbstractIMPManager.loge(LOGTAG, " Cannot stop session associated to callid "+
					cid+" manager owning this session was not found");
		} else {
	        // Read before stopRequested runs, so the conference subscription below is stopped with
	        // the value the session had before stopping.
	        String confContactUri = sm.getSessionId(cid);
	
			try {
				sm.stopRequested(cid);
				manager.sendResponse(Response.OK, requestEvent.getRequest(), requestEvent.getServerTransaction(), false);
			} catch (IMPSessionException e) {
				AbstractIMPManager.loge(LOGTAG, " Cannot stop session associated to "+cid+
						" with error +"+e.getMessage(), e.getCause());
				manager.sendResponse(e.getCodeAsInt(), requestEvent.getRequest(), requestEvent.getServerTransaction(), false);
			} catch (Throwable e) {
				AbstractIMPManager.loge(LOGTAG, " Cannot stop session associated to "+cid+
						" with error "+e.getMessage(), e);
				manager.sendResponse(SipResponseCode.SERVER_INTERNAL_ERROR.getValue(), requestEvent
						.getRequest(), requestEvent.getServerTransaction(), false);
			}
	        // If this is a conference then end the conference subscription
	        // TODO: do we have to end the group subscription if a cancel is received in other
	        // circumstances ??
	        Address fromAddress = ((FromHeader) requestEvent.getRequest().getHeader(FromHeader.NAME)).getAddress();
	        javax2.sip.address.URI fromUri = fromAddress.getURI();
	        if (fromUri.toString().equals(manager.getConferenceServerUri())) {
				AbstractIMPManager.logi(LOGTAG, " Conference detected=>end subscription to conference, conference uri="+confContactUri);
	            manager.getConferenceNotifyManager().stop(confContactUri);
	        }    
		}
	}
	
	/**
	 * Handle an incoming CANCEL request event. Lookup the owning session
	 * and call {@link ISessionManager#stopRequested(String)}. If lookup fails, log error.
	 * Send appropriate 200 OK / error response to input
	 * @param requestEvent the {@link RequestEvent} copy owning the CANCEL
	 * method.
	 * @throws IMPException if a response error occurs
	 */
	public void handleCancel(RequestEvent requestEvent) throws IMPException {
		handleByeOrCancel(requestEvent);
	}

	/**
	 * Handle an incoming BYE request event. Lookup the owning session
	 * and call {@link ISessionManager#stopRequested(String)}. If lookup fails, log error.
	 * Send appropriate 200 OK / error response to input
	 * @param requestEvent the {@link RequestEvent} copy owning the BYE
	 * method.
	 * @throws IMPException if a response error occurs
	 */
	public void handleBye(RequestEvent requestEvent) throws IMPException {
		handleByeOrCancel(requestEvent);
	}

	/**
	 * Handle many errors when these errors are linked to no response being received
	 * by the stack.
	 * Timers B & F, Transport errors, Tr Error...
	 * @param cid the call id of the session
	 * @throws IMPException
	 */
	public void handleTimeoutOrError(String cid) throws IMPException {
        // An unknown call id is ignored. No response is sent, since this path handles a request
        // that got none; stop failures are only logged.
        ISessionManager sm = getAssociatedSM(cid);
        if (sm != null){
		    try {
    			sm.stopRequested(cid);
    		} catch (IMPSessionException e) {
    			AbstractIMPManager.loge(LOGTAG, " Cannot stop session associated to "+cid+
    					" with error +"+e.getMessage(), e.getCause());
    		} catch (Throwable e) {
    			AbstractIMPManager.loge(LOGTAG, " Cannot stop session associated to "+cid+
    					" with error +"+e.getMessage(), e);
    		}
        }
	}

	/**
	 * Parses the incoming multi-part MIME body Resource-list
	 * document/application &  SDP document into their respective
	 * parsers and return a beans containing the results.
	 * @return a {@link ImInvitationInfo} bean containing the results
	 * or null if msg is empty/no content is defined
	 * @throws IMPException if a part type is unknown, or
	 *	parser fails
	 */
	public ImInvitationInfo parseBody(Message msg) throws IMPException {
		// Null when the message has no content. A Content-Type header is required when there is
		// content. Any content type other than multipart/mixed or application/sdp yields a bean
		// with no session description.
		ImInvitationInfo info = new ImInvitationInfo();
		if (msg.getContent() !=null){
            String content = new String((byte[])msg.getContent());
            
            ContentTypeHeader cth = (ContentTypeHeader) msg.getHeader(ContentTypeHeader.NAME);
            SessionDescription sd;
            if (cth.getContentType().equals("multipart") &&
                    cth.getContentSubType().equals("mixed")) {
            
                try {
                    InputStream in = new ByteArrayInputStream(msg.toString().getBytes("UTF-8"));
                    MultipartParser mpParser = new MultipartParser();
                    mpParser.parse(in);
                    for (Part bodyPart : mpParser.getParts()) {
                        String partContentType = bodyPart.getContentType().getSecondary();
                        // Only resource-lists+xml and sdp parts are accepted; any other subtype
                        // aborts the whole body. That exception is rewrapped by the catch below as
                        // a multipart parse failure, with the original as cause.
                        if (partContentType.equals("resource-lists+xml")) {
                            ResourceListParser parser = new ResourceListParser();
                            ConferenceParticipantList participants = parser.parseResourceList(
                                    new StringReader(bodyPart.getContent().toString()));
                            info.setParticipants(participants);
                            
                        } else if (partContentType.equals("sdp")) {
                            SdpFactory sdpFactory = SdpFactory.getInstance();
                            // If several sdp parts are present, the last one is kept.
                            sd = sdpFactory.createSessionDescription(bodyPart.getContent().toString());
              		     	info.setSessionDesc(sd);  
                        }
                        else {
                            throw new IMPException("Unknown part type in message body"+partContentType);
                        }
                        
                    }
                } catch (Exception e) {
                    throw new IMPException("Cannot parse multipart message", e);
                }
            } else if (cth.getContentType().equals("application") &&
                        cth.getContentSubType().equals("sdp")) {
                 try {
                    SdpFactory sdpFactory = SdpFactory.getInstance();
                    sd = sdpFactory.createSessionDescription(content);
          		     	info.setSessionDesc(sd);
                 } catch (SdpParseException e) {
                     throw new IMPException("Cannot parse SDP body", e);
                 }
            }
		}
		else 
		    info=null;

		return info;
	}

	/**
	 * Given a sip response, check the body in order to create an  {@link ImInvitationInfo}.
	 * Find the associated session and call {@link ISessionManager#startSessionResp()}.
	 * Send an ACK
	 * 
	 */

	public void handleInviteRsp(ResponseEvent responseEvent) {
		Response resp = responseEvent.getResponse();
		String cid = ((CallIdHeader)resp.getHeader(CallIdHeader.NAME)).getCallId();
		ISessionManager sm = getAssociatedSM(cid);
		if (sm == null)
			AbstractIMPManager.loge(LOGTAG, "Unexpected fatal error, receive response for invite but session not registered!");
		else {
			URI to = SipUtils.getTo(resp);
			try {
				// Move the check in the FSM, here it awkward
				if (resp.getStatusCode() / 100 == 1) {
					AbstractIMPManager.logi(LOGTAG, "Provisional response received, just doing nothing..."+resp.getStatusCode());
				} else if (resp.getStatusCode() / 100 == 2) {
		            SessionDescription sd = parseBody(resp).getSessionDescription();
					Transaction tid = responseEvent.getClientTransaction();
				    Dialog dialog = tid.getDialog();
		            // startSessionResp runs before the ACK, so if it throws, no ACK is sent.
		            sm.startSessionResp(to, cid, dialog, sd,null);
					CSeqHeader cseq = (CSeqHeader)resp.getHeader(CSeqHeader.NAME);
			        // The ACK for a 2xx reuses the CSeq number of the INVITE it answers.
			        manager.sendAck(dialog, cseq.getSeqNumber());
			        
			        // The Contact of the 2xx is passed as the contact URI, matching what handleAck
			        // passes for incoming sessions.
			        String contactH = ((ContactHeader)resp.getHeader(ContactHeader.NAME)).getAddress().
			        getURI().toString();
			        sm.acknowledgedStart(contactH, to, cid);
		        } else {
		        	AbstractIMPManager.logi(LOGTAG, "Peer did not accept INVITE, code="+
		                    resp.getStatusCode());
					if (sm != null)
						sm.stopRequested(cid);
					
				}
			} catch (IMPSessionException e) {
				AbstractIMPManager.loge(LOGTAG, "Error in startSessionResp(), ACK not sent: "+e.getMessage(), e.getCause());
			} catch (IMPException e) {
				AbstractIMPManager.loge(LOGTAG, "Error in startSessionResp(), ACK not sent: ", e);
			} catch (InvalidArgumentException e) {
				AbstractIMPManager.loge(LOGTAG, "Error in startSessionResp(), cannot build ACK, (ACK not sent): ", e);
			} catch (SipException e) {
				AbstractIMPManager.loge(LOGTAG, "Error in startSessionResp(), cannot build ACK, (ACK not sent):", e);
			} catch (ParseException e) {
				AbstractIMPManager.loge(LOGTAG, "Error in startSessionResp(), cannot build ACK, (ACK not sent):", e);
			}
		}
	}

	public String getServiceCapsSDP() {

		StringBuilder buf = new StringBuilder(100);

		StringBuilder sessionInfo = new StringBuilder(100);

		sessionInfo.append("v=0\r\n");
		long sid = System.currentTimeMillis();
      	sessionInfo.append("o=").append("-").append(' ').append(sid).append(' ').append("1234")
				.append(' ').append("IN IP4 ").append(manager.getOwnAddress()).append("\r\n");

		sessionInfo.append("s=Sample_Session\r\n");
		sessionInfo.append("c=IN IP4 ").append(manager.getOwnAddress()).append("\r\n");
		sessionInfo.append("t=0 0\r\n");
		// Media ( chat ) Sdp

		buf.append(sessionInfo);

		// Each manager appends its own media section after the session-level lines; their order
		// follows HashMap iteration and is not fixed.
		for ( ISessionManager smg : registry.values() ) {
			buf.append(smg.getServiceCapsSDP());
		}
		
		return buf.toString();
	}

	public void capabilitiesReceived(Response rsp) {
	    ToHeader th = (ToHeader) rsp.getHeader(ToHeader.NAME);
        // Nothing is reported when the response has no body or no To header. The listener receives
        // the whole To header text, not just its URI.
        if (rsp.getContent()!= null && th != null){
            String content =  new String((byte[])rsp.getContent());
    		IRCSEventListener evli = (IRCSEventListener) manager.getAggregatedEventListener();
    		evli.capabilitiesReceived(th.toString(), content);
        }
	}
}
