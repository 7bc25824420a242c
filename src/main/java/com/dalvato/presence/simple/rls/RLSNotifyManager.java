package com.dalvato.presence.simple.rls;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IMPException;
import com.dalvato.presence.IRCSEventListener;
import com.dalvato.presence.simple.NotifyManager;
import com.dalvato.presence.simple.SipSimpleManager;

import java.io.ByteArrayInputStream;
import java.text.ParseException;

import javax2.sip.Dialog;
import javax2.sip.InvalidArgumentException;
import javax2.sip.RequestEvent;
import javax2.sip.SipException;
import javax2.sip.address.Address;
import javax2.sip.header.CallIdHeader;
import javax2.sip.header.FromHeader;
import javax2.sip.header.Header;
import javax2.sip.header.SubscriptionStateHeader;
import javax2.sip.header.ToHeader;
import javax2.sip.message.Request;
import javax2.sip.message.Response;

/**
 * NOTIFY manager for the RLS subscription. NOTIFY are received
 * asynchronously and nothing is expected when they are received. We just
 * process the received NOTIFY and call the aggregated listener presenceChanged.
 */
public class RLSNotifyManager extends NotifyManager {
	public String LOGTAG = "VSIP/RLSNotifyManager";
	public static final int DEFAULT_SUBSCRIBE_RLS_EXPIRES = 1200;
	
	long seqNum=1;
	
	private Dialog dialog = null;
	
	public RLSNotifyManager(SipSimpleManager mySimpleManager) {
		super(mySimpleManager);
	}
	
	public void setDialog(Dialog dia){
		if (dia==null){
			AbstractIMPManager.logw(LOGTAG, "RLSNotifyManager setting dialog to null!!");
		}
		this.dialog=dia;
	}
	
	
	/**
	 * Always answers 200, even when the body fails to parse. The subscription state is stored
	 * first because the checks below read it from the field.
	 */
	public int handleRequest(RequestEvent requestEvent, SubscriptionStateHeader se, String fromAddr){
		subState = se;
		int responseCode=Response.OK;
		Request request = requestEvent.getRequest();
		FromHeader fromHeader = (FromHeader) request.getHeader(FromHeader.NAME);
		Address fromAddress = fromHeader.getAddress();

			// parse body of Notify
			String content="";
			if (request.getContent() != null) {
				content = new String((byte[]) request.getContent());
			}

			// An empty body skips parsing, but the Subscription-State handling below still runs.
			if (content.length() > 0) {
				RLSNotifyParser parser = new RLSNotifyParser();
				RLSNotify res=null;
				try {
					// The parser receives the whole request text, headers included, not just the
					// body.
					res = parser.parse(new ByteArrayInputStream(request.toString().getBytes("UTF-8")));
				} catch (Exception ex) {
					// The parse error is logged and swallowed so that the subscription-state
					// handling still runs. Presence from this NOTIFY is dropped.
					AbstractIMPManager.loge(LOGTAG,"Exception occured when processing RLS NOTIFY packet: presence info is lost but processing is pursued",ex);
				} 
				if (res!=null){
					AbstractIMPManager.logd(LOGTAG, "Received and parsed RLS Notify :!  " + res);
				}else{
					AbstractIMPManager.logd(LOGTAG, "Received and parsed RLS Notify :!  "+"NULL");
				}
				
				IRCSEventListener evli=(IRCSEventListener)(getManager().getAggregatedEventListener());
				//pushing info to eventlistener
				if (res!=null) {
					evli.presenceChanged(res);
					AbstractIMPManager.logd(LOGTAG, "Presence info pushed to aggregated event listener");
				}
			

			}// end of case with body!=null
			
			// An active state means the subscription exists, so retries stop. A non-positive
			// expires value is only logged and changes nothing.
			if (subState.getState().equalsIgnoreCase(
					SubscriptionStateHeader.ACTIVE)) {
				//rls subscription has actually been created/refreshed ==> no more retry
				getManager().getRefresher().setRetryRLS(false);
				if (subState.getExpires() <= 0) {
					AbstractIMPManager
							.loge(LOGTAG,
									"Notify headers states the RLS subscription has expired, estimating end of sub by client");
				}
			} else if (subState.getState().equalsIgnoreCase(
					SubscriptionStateHeader.TERMINATED)) {
				AbstractIMPManager.logd(LOGTAG,
						"RLSNotifyManager(" + fromAddress
								+ ").processRequest:  Notify headers : subscription terminated...");
				// The dialog is dropped so that the next SUBSCRIBE starts a new one.
				dialog = null;
				
				ToHeader th = (ToHeader)requestEvent.getRequest().getHeader(ToHeader.NAME);
				Address adr = th.getAddress();
				
				// Retry is off if the user asked for termination, or if the To URI contains
				// "anonymous" and its display name is "Anonymous". Both anonymous tests must hold.
				if( terminationRequestedByUser() || (adr.getURI().toString().contains("anonymous") && "Anonymous".equalsIgnoreCase(adr.getDisplayName())) ){
					// terminated by the user or anonymous subscription: do not recreate
					getManager().getRefresher().setRetryRLS(false);
					
				} else{
					//not an anonymous request and deactivated not requested by the user
					//==> recreate !!
					AbstractIMPManager.logd(LOGTAG, "Termination NOT requested by user and not anonymous requested=> recreate one");
					getManager().getRefresher().setRetryRLS(true);
				}
				
			}
		return responseCode;
	}
	
	
	
	public Request newRequest(String callId)
									throws InvalidArgumentException,
									ParseException {
								
									// Every request uses up one sequence number. The first request
									// sent gets 1.
									Request req=manager.getProducer().prepareRlsSubscribeRequest(dialog, callId, DEFAULT_SUBSCRIBE_RLS_EXPIRES, seqNum++);
							
								
								return req;
								
							}
	
	
	public void sendRlsSubscribe(String callId, Header header) throws ParseException, SipException, InvalidArgumentException { 
		{
			// The flag is cleared first, so a later terminated NOTIFY is treated as unrequested
			// and turns retry back on.
			setTerminationRequested(false);
			// A null callId is replaced by the existing dialog's Call-ID so the request stays in
			// that dialog. It stays null only when there is no dialog.
			if (callId==null){
				if (dialog==null){
					callId=null; // will be set in newRequest method
				}else{
					//dialog exists! but the dialog needs to be included in the request=> CallIdHeader
					CallIdHeader callIDHeader=dialog.getCallId();
					callId=callIDHeader.getCallId();
				}
			}
			Request subRequest=newRequest(callId); //will allocate a callId
			
			if (header!=null){
				subRequest.addHeader(header);
			}
			
			// The dialog is replaced by whatever sendRequest returns for this request.
			dialog=manager.sendRequest(subRequest, dialog); 
			
		}

	}
	

	/**
	 * With retry true, the current dialog is discarded, so the request is sent with no dialog and
	 * a null callId.
	 */
	public void sendRlsSubscribe(boolean retry) throws ParseException, SipException, InvalidArgumentException, IMPException{
		if (retry){
			dialog=null;
		}

		if (dialog==null){
			//if the dialog argument is null, the request will be processed as a new subscription. 
			AbstractIMPManager.logi(LOGTAG, "New dialog will be created for this RLS Subscribe");
		}

		String callId=null;
		if (dialog==null){
			callId=null; // will be set in newRequest method
		}else{
			//dialog exists! but the dialog needs to be included in the request=> CallIdHeader
			CallIdHeader callIDHeader=dialog.getCallId();
			callId=callIDHeader.getCallId();
		}
		sendRlsSubscribe(callId, null);

	}

	
	
	
	
	/**
	 * Sends a SUBSCRIBE with expires 0 to end the RLS subscription. The dialog is cleared and
	 * termination marked only if sending succeeds. On any caught error, both stay unchanged.
	 */
	public void stop() {
		try{
			String callId=null;
			if (dialog==null){
				callId=null;
			}else{
				//dialog exists! but the dialog needs to be included in the request=> CallIdHeader
				CallIdHeader callIDHeader=dialog.getCallId();
				callId=callIDHeader.getCallId();
			}
			// expires 0 cancels the RLS subscription
			Request subRequest=manager.getProducer().prepareRlsSubscribeRequest(dialog, callId, 0, seqNum++);
			
			manager.sendRequest(subRequest, dialog);
			this.dialog=null;
			setTerminationRequested(true);
			
		} catch(InvalidArgumentException e) {
			AbstractIMPManager.loge(LOGTAG, "Error while canceling RLS sub", e);
		} catch (ParseException e) {
			AbstractIMPManager.loge(LOGTAG, "Parse Error while canceling RLS sub", e);
		} catch (SipException e) {
			AbstractIMPManager.loge(LOGTAG, "Sip Error while canceling RLS sub", e);
			// Only a SipException also stops the stack. Argument and parse errors are just logged.
			manager.onErrorStopStack("RLSNotifyManager Error raised by the SIP stack ==> FATAL  ==> stopping stack", e);
		}
	}
	
	/**
	 * Drops the dialog locally. No request is sent.
	 */
	public void clean(){
		dialog=null;
	}
	
}
