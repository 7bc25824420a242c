/*
 * Ties one SIP-negotiated chat session to an MSRP connection: setup (also reached through update)
 * reads the remote SDP, connect opens an MSRP client session to the host, port and path found
 * there, and sends, report options and close are delegated to the wrapped MSRPSession. Messages
 * queued before the connection exists are kept in a list and flushed by connect once the client
 * session is created. Incoming MSRP data arrives through the MsrpEventListener callbacks, where
 * plain text and CPIM payloads become messages for the manager's aggregated event listener. On the
 * SIP side the stored request is answered with 200 OK plus a local SDP offer or with a decline, or
 * a cancel is sent.
 */
package com.dalvato.presence.simple.msrp;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IMPAggregatedEventListener;
import com.dalvato.presence.IMPException;
import com.dalvato.presence.session.IMPSession;
import com.dalvato.presence.session.IMPSessionException;
import com.dalvato.presence.session.ISession;
import com.dalvato.presence.simple.CpimMessage;
import com.dalvato.presence.simple.SipSimpleManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax2.sdp.MediaDescription;
import javax2.sdp.SdpException;
import javax2.sdp.SdpParseException;
import javax2.sdp.SessionDescription;
import javax2.sip.RequestEvent;
import javax2.sip.address.URI;
import javax2.sip.header.CallIdHeader;
import javax2.sip.message.Response;

import msrp.protocol.MSRPSession;
import msrp.protocol.MsrpEventListener;
import msrp.protocol.MsrpException;
import msrp.protocol.MsrpInternalSession;

/**
 * Encapsulates an MSRP session
 */
public class IMPMsrpSession extends IMPSession implements MsrpEventListener {
    
    public String LOGTAG =  "VSIP/IMPMsrpSession";
    
    /**
     * The remote host, path and port are written only by setup, after all three have been
     * validated, and connect refuses to run while the host or path is still null.
     */
    private String remoteHost;
    
    private String remoteMsrpPath;
    
    /**
     * Stays at the int default of 0 until setup stores the port from the media line.
     */
    private int remotePort;
    
    // Queue of messages not sent because the MSRP session is not yet opened
    private List<MSRPMessage> messagesToSend= new ArrayList<MSRPMessage>();
    
    /**
     * The request this session answers: given at construction, replaced by update, and read by
     * accept and refuse for the request and its server transaction.
     */
    private RequestEvent requestEvent;
    
    /**
     * MSRP engine bound to the local MSRP address and port at construction; the remote side is
     * attached later through createMsrpClientSession.
     */
    private MSRPSession session;
         
	/**
	 * The engine is created right away, so the local port and path can be queried for
	 * buildSessionDescription before any remote SDP is known.
	 */
	public IMPMsrpSession(SipSimpleManager manager, URI peer, String localMsrpAddress, int loclaMsrpPort,
													RequestEvent requestEvent, ISession.SessionType type) {
		super(peer, type,manager);
		this.requestEvent = requestEvent;
		session = new MSRPSession(localMsrpAddress, loclaMsrpPort);
	}
	
	/** Set the session timeout */
	public static void setSessionTimeoutSec(int timeoutSec) {
	    // Writes a static field of MSRPSession, so the value is shared by every MSRPSession rather
	    // than set per session.
	    MSRPSession.TIMEOUT = timeoutSec;
	}
	
	public int getLocalMsrpPort() {
	    return session.getLocalMsrpPort();
	}
	
	public String getLocalMsrpPath() {
	    return session.getLocalMsrpPath();
	}

	/**
	 * Accepts only an SDP with a connection address and exactly one media description, taking the
	 * port from that media line and the MSRP path from its path attribute. Any missing piece or
	 * SDP parse error becomes an IMPSessionException with SESSION_NOT_ACCEPTABLE, and because the
	 * fields are assigned only after every check passes, a rejected SDP leaves the previous remote
	 * endpoint in place.
	 */
	public void setup(SessionDescription sd) throws IMPException {
	    String remoteHost;
	    int remotePortInt;
	    String path;
	    try {
    	    remoteHost = sd.getConnection().getAddress();
    	    Vector<?> media =   sd.getMediaDescriptions(false);
    	    // Zero media lines or two or more media lines are rejected in the same way as a
    	    // missing host.
    	    if (media == null || remoteHost == null || media.size() != 1) {
    	        AbstractIMPManager.loge(LOGTAG,"Missing  or incorrecy information in SD");
    	        throw new IMPSessionException(IMPSessionException.SipResponseCode.SESSION_NOT_ACCEPTABLE, "Missing  or incorrect information in SD");
    	    }
    	    MediaDescription md = (MediaDescription) media.get(0);
    	    remotePortInt = md.getMedia().getMediaPort();    
    	    path = md.getAttribute("path");
	    }
	    catch(SdpParseException e) {
	        throw new IMPSessionException(IMPSessionException.SipResponseCode.SESSION_NOT_ACCEPTABLE, "Missing  or incorrect information in SD", e);
	    } 
	    catch(SdpException e) {
	        throw new IMPSessionException(IMPSessionException.SipResponseCode.SESSION_NOT_ACCEPTABLE, "Missing  or incorrect information in SD", e);
	    }      
	    // A port of -1 or a media line without a path attribute fails here, after parsing, as a
	    // value check rather than a parse error.
	    if (remotePortInt ==-1 || remoteHost == null || path == null){
	        throw new IMPSessionException(IMPSessionException.SipResponseCode.SESSION_NOT_ACCEPTABLE, "Remote host or remote port are not provided in SD document, cannot connect to peer");
	    }
	    this.remoteHost = remoteHost;
	    remotePort = remotePortInt;
	    remoteMsrpPath = path;
	    AbstractIMPManager.logi(LOGTAG, "Session setuped host:" + remoteHost +" port:" + remotePortInt+"local path" + path);
	}
	

	@Override
	public boolean connect() throws IMPException {
	    
	    // Requires a successful setup beforehand.
	    if (remoteHost==null || remotePort ==-1 || remoteMsrpPath == null) {
	        throw new IMPException("IMPMSRPSession: cannot connect, the session wan not initialized (missing remote host,port or msrp path)");
	    }
	    // Reconnecting closes the current MSRP connection first, so calling connect after update
	    // switches to the new remote endpoint.
	    if (isOpened()) {
	        AbstractIMPManager.logi(LOGTAG, "Changing MSRP connection=> first close connection");
	        session.closeSession();
	        AbstractIMPManager.logi(LOGTAG, "Changing MSRP connection=> connection closed, can restart one" );
	    }   
	    try {
	        session.createMsrpClientSession(remoteHost, remotePort, remoteMsrpPath, this);
	        // An empty packet goes out right after the client session is created and before any
	        // queued message.
	        sendEmptyPacket();
	    } 
	    catch (MsrpException e) {
	        throw new IMPException("MSRP protocol error: cannot connect", e);
	    }
	    boolean ret = true;
	     
        // Runs outside the try, so a send failure propagates as the IMPException from sendMessage,
        // with the unsent messages still queued.
        sendWaitingMessages();
        return ret;
    } 
	
	public void createMsrpClientSession(String remoteHost, int remotePort, String path, MsrpEventListener msrpEventListener) 
															throws MsrpException {
        session.createMsrpClientSession(remoteHost, remotePort, path, msrpEventListener);
	}
	
	public MsrpInternalSession createMsrpServerSession(String remoteMsrpPath, MsrpEventListener msrpEventListener) 
    												throws MsrpException {
        return session.createMsrpServerSession(remoteMsrpPath, msrpEventListener);
	}
	
    /**
     * totalBytes is the byte length of the stream content, as sendMessage computes it from the
     * UTF-8 encoding.
     */
    public void sendChunks(InputStream inputStream, String applicationMediaType, long totalBytes, String messageId) throws MsrpException  {
        session.sendChunks(inputStream, applicationMediaType, totalBytes, messageId);
    }
	
	/**
	 * Judged only by whether the wrapped engine currently holds an internal MSRP session.
	 */
	public boolean isOpened() {
        return (session.getMsrpSession()!=null);
	}
	
	public void sendEmptyPacket() throws MsrpException {
        session.sendEmptyPacket();
	}
	
	@Override
	public synchronized void closeSession() {
	    session.closeSession();
	}
	
    public void setFailureReportOption(boolean done) {
        session.setFailureReportOption(done);
    }
    
    public void setSuccessReportOption(boolean done) {
        session.setSuccessReportOption(done);
    }
    
    public String getTo() {
        // Returns null instead of failing when no internal MSRP session exists yet.
        return (session!=null)?((session.getMsrpSession()!=null)?session.getMsrpSession().getTo():null):null;
    }
    
    public String getFrom() {
        return (session!=null)?((session.getMsrpSession()!=null)?session.getMsrpSession().getFrom():null):null;
    }

    // Builds the session description offered to the SIP peer
	@Override
    public String buildSessionDescription(String ownAddress) throws IMPException {
		
        StringBuilder sessionInfo = new StringBuilder(100);
        sessionInfo.append("v=0\r\n");
        long sid = System.currentTimeMillis();
        sessionInfo.append("o=").append("-").append(' ').append(sid).append(' ').append("1234").append(' ').append("IN IP4 ").append(ownAddress).append("\r\n");
        sessionInfo.append("s=Dalvato_Session\r\n");
        sessionInfo.append("c=IN IP4 ").append(ownAddress).append("\r\n");
        sessionInfo.append("t=0 0\r\n");
        
        sessionInfo.append("m=message "+ getLocalMsrpPort() + " TCP/MSRP *\r\n");
        
        // Media is both sent and received
        sessionInfo.append("a=sendrecv\r\n");
        // msrpDataReceived handles text/plain and message/cpim among these types and only logs any
        // other.
        sessionInfo.append("a=accept-types:message/cpim text/plain application/octet application/conference-info+xml\r\n");
        sessionInfo.append("a=accept-wrapped-types:text/plain image/jpeg image/gif image/bmp image/png\r\n");
        // setup:active declares that this side opens the TCP connection, which matches connect
        // creating a client session.
        sessionInfo.append("a=setup:active\r\n");
        sessionInfo.append("a=connection:new\r\n");
        // The path attribute carries getLocalMsrpPath so the peer can address this endpoint.
        sessionInfo.append("a=path:" + getLocalMsrpPath()).append("\r\n");
        return sessionInfo.toString();
	}
	
    /**
     * Dispatches on the MIME type's prefix, so a parameterized type such as
     * text/plain;charset=UTF-8 still matches text/plain. Every delivered message goes to the
     * aggregated event listener, with the contact returned by getContact passed as the room.
     */
    @Override
    public void msrpDataReceived(byte[] data, String mimeType){
    	AbstractIMPManager.logi(LOGTAG, "msrpDataReceived");
        
    	String room = getContact();
    	
        if (mimeType.startsWith("text/plain")) {
        	String body = parseMessageBody(data);
        	// Plain text is wrapped as an MSRPMessage from the peer to the manager's own SIP id,
        	// stamped with the time it was received.
        	manager.getAggregatedEventListener().messageReceived(new MSRPMessage(body,peer.toString(),manager.getSipId(),new Date(System.currentTimeMillis())),room);

        } else if (mimeType.startsWith("message/cpim")) {
        	CpimMessage msg = null;
        	try {
                msg = CpimMessage.readFromString(new String(data, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                AbstractIMPManager.loge(LOGTAG, "message/cpim encoding is not utf-8, message received lost", e);
            } catch (IMPException e) {
                AbstractIMPManager.loge(LOGTAG, "cannot read cpim message from stream,message received lost ", e);
            }
            // A CPIM payload that fails decoding or parsing has been logged above and is dropped
            // without any notification.
            if (msg != null) {
                manager.getAggregatedEventListener().messageReceived(msg,room);
            }

        }
        else {
        	
            AbstractIMPManager.loge(LOGTAG, "Received MSRP data in unknown format" + mimeType);	
        }
    }
    
    /**
     * Decodes the bytes as UTF-8 and returns null if that charset is unsupported.
     */
    private String parseMessageBody(byte[] data) {
    	String body = null;
    	try {
			body = new String(data,"utf-8");
		} catch (UnsupportedEncodingException e) {
			AbstractIMPManager.loge(LOGTAG, "Error while reading MSRP data, charset issue",e);
		}
		return body;
    }
    
    /**
     * This callback and the transfer callbacks after it only log; they change no session state and
     * notify no listener.
     */
    @Override
    public void msrpDataTransfered() {
        AbstractIMPManager.logi(LOGTAG, "msrpDataTransfered");
        
    }

    @Override
    public void msrpTransferAborted() {
       AbstractIMPManager.logi(LOGTAG, "msrpTransferAborted");
        
    }

    @Override
    public void msrpTransferError(String error) {
        AbstractIMPManager.logi(LOGTAG, "msrpTransferError");
        
    }

    @Override
    public void msrpTransferProgress(long currentSize, long totalSize) {
        AbstractIMPManager.logi(LOGTAG, "msrpTransferProgress");
        
    }
    
    @Override
    public String toString() {
        return "Session: type:"+ getType() +" peer=" + peer + " callid:" + getCallId() + " dialog:" + dialog;
    }

    /**
     * Appends without sending; only sendWaitingMessages drains the list, and connect calls it
     * after opening the session.
     */
    public void queueMessage(MSRPMessage msg) {
    	messagesToSend.add(msg);
    	AbstractIMPManager.logi(LOGTAG,"queues waiting for MSRP session to be  established ...");
    }
    
    /**
     * Sends in queue order and removes each message only after sendMessage returns, so when an
     * exception is thrown the failed message and every later one stay queued for the next attempt.
     */
    public void sendWaitingMessages() throws IMPException {
        AbstractIMPManager.logi(LOGTAG, "Sending messages backlog for session"+session.toString());
        Iterator<MSRPMessage> it = messagesToSend.iterator();
        while (it.hasNext()){
            MSRPMessage m = it.next();
            sendMessage(m);
            it.remove();
            AbstractIMPManager.logd("MSRPManager","Message sent and removed");
        }
    }

    /**
     * Sends a message over the MSRP session
     * 
     * @param message Message to send
     */
    public void sendMessage(MSRPMessage message) throws IMPException  {
        
        // A null message or body is logged and skipped instead of being raised as an error.
        if (message == null || message.getBody() == null) {
            AbstractIMPManager.logw("MSRPManager", "Invalid parameters in sendMessage, nothing sent");
            return;
        }

        // The body is encoded as UTF-8, and the total passed must be the byte
        // count, not the char count: "héllo" is 5 chars but 6 bytes in UTF-8.
        byte[] bodyBytes;
        try {
            bodyBytes = message.getBody().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IMPException("Error in sendMessage",e);
        }
        ByteArrayInputStream sbio = new ByteArrayInputStream(bodyBytes);
        try {
            sendChunks(sbio, "text/plain", bodyBytes.length,message.getId());
            // ASYNC_MESSAGE_SENT is raised only after sendChunks returns without an MsrpException,
            // and it carries the recipient and the message id.
            manager.getAggregatedEventListener().stateChanged(IMPAggregatedEventListener.EventType.ASYNC_MESSAGE_SENT.intValue(), message.getTo(), new Object[] { message.getId() });
        } catch (MsrpException e) {
        	throw new IMPException("Error in sendMessage",e);
        }
    }
    
    /**
     * The remote SDP is applied first, so an invalid offer throws before the stored request event
     * is replaced.
     */
    @Override
    public void update(SessionDescription remoteSDP, RequestEvent requestEvent) throws IMPException {
    	setup(remoteSDP);
    	this.requestEvent = requestEvent;
        buildSessionDescription(manager.getOwnAddress());
    }
    
    /**
     * Sends 200 OK only when the stored request carries a Call-ID equal to this session's, and
     * throws before any response goes out otherwise. The SDP that is sent is always rebuilt from
     * the manager's own address, and afterwards the session waits for the ACK.
     */
    @Override
    public void accept(String localSDP) throws IMPException {
    		//Sends a SIP 200OK response
            localSDP = buildSessionDescription(manager.getOwnAddress());
            if (requestEvent == null 
				|| requestEvent.getRequest()==null 
				|| requestEvent.getRequest().getHeader("Call-ID")==null) {
    		loge(LOGTAG, "########### CHECK FOR Callid consistence failed");
    		throw new IMPException("Call-ID consistency check failed");
    	    }
    	    String cid=((CallIdHeader)requestEvent.getRequest().getHeader("Call-ID")).getCallId();
    	    if (cid==null || !getCallId().equals(cid)){
    		loge(LOGTAG, "########### CHECK FOR Callid consistence failed");
    		throw new IMPException("Call-ID consistency check failed");
    	    }
    	    AbstractIMPManager.logd(LOGTAG,"Sent 200 OK to " + getCallId() + "with SDP document" + localSDP) ;
    	    // The SDP goes out as the response body with content type application/sdp.
    	    manager.sendResponse(Response.OK, requestEvent.getRequest(), requestEvent.getServerTransaction(), false, localSDP, "application", "sdp");
    	    AbstractIMPManager.logd(LOGTAG,"Sent 200 OK to " + getCallId() + "with SDP document" + localSDP) ;
    	    setState(ISession.SDPSessionStatus.WAITING_ACK);
    	
    }

    private static void loge(String tag, String msg) {
        AbstractIMPManager.loge(tag, msg);
    }
    
    /**
     * Answers the stored request event, so one must be set; the session is marked TERMINATED right
     * after the response.
     */
    @Override
    public void refuse() {
        // Sends a SIP 603 DECLINE response
        manager.sendResponse(Response.DECLINE,requestEvent.getRequest(),requestEvent.getServerTransaction(),false);
        AbstractIMPManager.logd(LOGTAG,"Sent DECLINE to " + getCallId()) ;
        setState(ISession.SDPSessionStatus.TERMINATED);
    }

    @Override
    public void cancel() {
        // Passes the peer, contact and Call-ID to the manager for the CANCEL; no local state is
        // changed here.
        manager.sendCancel(getPeer(),getContact(),getCallId()); 
    }

}
