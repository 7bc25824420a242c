/*
 * Manages SIP subscriptions to conference state, with one ConferenceContext per conference URI in
 * a map. sendConferenceSubscribe creates the context when needed and sends a SUBSCRIBE, reusing
 * the stored dialog and its call id when there is one. The dialog the manager returns is stored
 * back in the context. stop() sends a SUBSCRIBE with expiry 0 and clears the dialog. Incoming
 * NOTIFYs go to handleRequest, which looks up the context by the From URI and parses the body.
 * handleChanges then merges or replaces the stored info and reports each user whose status changed
 * as a room presence event.
 */
package com.dalvato.presence.simple.conference;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IMPAggregatedEventListener;
import com.dalvato.presence.simple.NotifyManager;
import com.dalvato.presence.simple.SipSimpleManager;

import java.io.StringReader;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

import javax2.sip.Dialog;
import javax2.sip.InvalidArgumentException;
import javax2.sip.RequestEvent;
import javax2.sip.SipException;
import javax2.sip.address.Address;
import javax2.sip.header.FromHeader;
import javax2.sip.header.Header;
import javax2.sip.header.SubscriptionStateHeader;
import javax2.sip.message.Request;
import javax2.sip.message.Response;

public class ConferenceNotifyManager extends NotifyManager
{
	public String LOGTAG = "VSIP/ConferenceNotifyManager";

	public static final int DEFAULT_SUBSCRIBE_CONFERENCE_EXPIRES = 1200;
	/**
	 * Shared by every conference; each subscribe, including an unsubscribe, takes the current
	 * value and increments it, so the first request uses 1.
	 */
	private long seqNum = 1;
	
	/**
	 * Keyed by conference contact URI, the same string stored inside each context and read from
	 * the From header of incoming NOTIFYs.
	 */
	private Map<String, ConferenceContext> conferenceContexts = new HashMap<String, ConferenceContext>();

	/**
	 * Creates a new instance of ConferenceNotifyManager.
	 * 
	 * @param manager The associated SIP SIMPLE manager.
	 */
	public ConferenceNotifyManager(SipSimpleManager manager) {
		super(manager);
	}

	/**
	 * Creates the conference subscribe request.
	 * 
	 * @param conferenceContactURI The conference uri address.
	 * @param callId The call id to use, may be null.
	 * @return The prepared subscribe request.
	 */
	private Request newRequest(String conferenceContactURI, String callId) throws InvalidArgumentException, ParseException {
				
		return manager.getProducer().prepareSubscribeConferenceRequest(conferenceContactURI, callId, DEFAULT_SUBSCRIBE_CONFERENCE_EXPIRES, seqNum++);
	}

	/**
	 * stop(String) does not change the map, so iterating the values while calling it is allowed.
	 */
	public void stop() {
		for (ConferenceContext ctx : conferenceContexts.values()) {
			stop(ctx.getConferenceContactURI());
		}
	}
	
	/**
	 * Does nothing but log when the URI has no context. A SipException is treated as fatal and
	 * stops the stack, while argument and parse errors are only logged.
	 */
	public void stop(String conferenceContactURI) {

		try {
			AbstractIMPManager.logi(LOGTAG, "Request termination of conference subscription " + conferenceContactURI);
			
			ConferenceContext ctx = conferenceContexts.get(conferenceContactURI);
			
			if (ctx == null) {
				// no context
				AbstractIMPManager.loge(LOGTAG, "Conference sub to be stopped has no context, conference subscription " + conferenceContactURI);
			}
			else {
				// set termination flag 
				Dialog dialog = ctx.getDialog();
				// With no dialog, a null call id is passed, so the producer builds the request
				// outside any existing dialog.
				String s = dialog == null ? null : dialog.getCallId().getCallId();
				Request subRequest = manager.getProducer()
						.prepareSubscribeConferenceRequest(conferenceContactURI, s, 0, seqNum++);
				manager.sendRequest(subRequest, dialog);
				// set dialog to null so that further requests will be sent 
				// out of new dialogs only 
				ctx.setDialog(null);
				ctx.setTerminationRequested(true);
			}

		} catch (InvalidArgumentException e) {
			AbstractIMPManager.loge(LOGTAG, "Error while canceling conference sub " + conferenceContactURI, e);
		} catch (ParseException e) {
			AbstractIMPManager.loge(LOGTAG, "Parse Error while canceling conference sub " + conferenceContactURI, e);
		} catch (SipException e) {
			AbstractIMPManager.logd(LOGTAG, "Sip Error while canceling conference sub " + conferenceContactURI, e);
			manager.onErrorStopStack("ConferenceNotifyManager Error raised by the SIP stack ==> FATAL "
					+ " ==> stopping stack", e);
		}
	}

	/**
	 * 
	 * @param conferenceContactURI
	 * @param create create this context, if not found
	 * @return that stored context
	 */
	public ConferenceContext getConferenceContext(String conferenceContactURI, boolean create) {
		// With create false this only looks up and may return null; with create true it returns
		// the existing context or stores a new one.
		ConferenceContext ctx = conferenceContexts.get(conferenceContactURI);
		
		if (ctx == null && create) {
			ctx = new ConferenceContext(conferenceContactURI);
			conferenceContexts.put(conferenceContactURI, ctx);
			AbstractIMPManager.logi(LOGTAG, "New conference context (new subscription) for uri " + conferenceContactURI);
		}
		
		return ctx;
	}

	/**
	 * 
	 * @param conferenceContactURI the conference chat room key (and uri), for which subscription context must be removed from 
	 * internal contexts map
	 * @return removed context 
	 */
	public ConferenceContext removeConferenceContext(String conferenceContactURI) {
		ConferenceContext removed = conferenceContexts.remove(conferenceContactURI);
		AbstractIMPManager.logi(LOGTAG, "Context removed from map: " + conferenceContactURI);
		return removed;
	}

	public void sendConferenceSubscribe(String conferenceContactURI, String callId, Header header) throws ParseException, SipException, InvalidArgumentException
	{		
		// Clears the flag only if a context already exists; a context created on the next line
		// starts with false anyway.
		setTerminationRequested(conferenceContactURI, false);
		ConferenceContext ctx = getConferenceContext(conferenceContactURI, true);
		Dialog dialog = ctx.getDialog();
		
		Request subRequest = newRequest(conferenceContactURI, 
				callId == null && dialog != null ? dialog.getCallId().getCallId() : callId);
		
		if(header != null) {
			subRequest.addHeader(header);
		}
		
		// The dialog returned by sendRequest replaces the stored one, so the next subscribe for
		// this URI reuses it.
		dialog = manager.sendRequest(subRequest, dialog);
		ctx.setDialog(dialog);
	}

	public void sendConferenceSubscribe(boolean retry, String conferenceContactURI) throws ParseException, SipException, InvalidArgumentException {
		String callId = null;
		ConferenceContext ctx = getConferenceContext(conferenceContactURI, true);
		
		// Dropping the dialog before reading it means the call id stays null, so a retry starts a
		// fresh dialog.
		if (retry) {
			ctx.setDialog(null);
		}		

		Dialog dialog = ctx.getDialog();
		if (dialog != null) {
			callId = dialog.getCallId().getCallId();
		}
		sendConferenceSubscribe(conferenceContactURI, callId, null);			
	}

	/**
	 * For each stored context calls sendConferenceSubscribe(retry, uri); this reuses existing
	 * contexts and adds no new map entries.
	 */
	public void sendGlobalConferenceSubscribe(boolean retry) throws ParseException, SipException, InvalidArgumentException {
		for (ConferenceContext ctx : conferenceContexts.values()) {
			AbstractIMPManager.logw(LOGTAG, "ConferenceNotifyManager massive subscribe:" + ctx.getConferenceContactURI());
			sendConferenceSubscribe(retry, ctx.getConferenceContactURI());						
		}
	}

	public void setTerminationRequested(String conferenceContactURI, boolean terminate) {
		ConferenceContext ctx = conferenceContexts.get(conferenceContactURI);
		if (ctx != null) {
			ctx.setTerminationRequested(terminate);
		}
	}

	@Override
	public void setTerminationRequested(boolean terminate) {
		for (ConferenceContext context:conferenceContexts.values()) {
			context.setTerminationRequested(terminate);
		}
	}
	
	/**
	 * Unlike sendConferenceSubscribe, this never creates a context, so an unknown URI is only
	 * logged.
	 */
	public void setDialog(Dialog dia, String conferenceContactURI) 
	{
		if(dia == null) {
			AbstractIMPManager.logw(LOGTAG, "ConferenceNotifyManager setting dialog to null!!");
		}
		ConferenceContext ctx = getConferenceContext(conferenceContactURI, false); 		
		if (ctx == null) {
			AbstractIMPManager.loge(LOGTAG, "No such context: conference subscription not registered " + conferenceContactURI);
		}
		else {
			ctx.setDialog(dia);
		}
	}
	
	/**
	 * Example with old info {alice: connected, bob: connected} and a PARTIAL new document {bob:
	 * disconnected}. merge is true and the result is the old object. alice, absent from the new
	 * document, is untouched. bob is replaced and reported as unavailable. With a FULL document
	 * the new info replaces the old one whole, and users missing from it get no event.
	 */
	private ConferenceInfo handleChanges(String conferenceContactURI, ConferenceInfo oldinfo, ConferenceInfo newinfo)
	{		
		// getUsersState must not be null here, or equals throws.
		boolean merge = newinfo.getUsersState().equals(ConferenceInfo.DocumentState.PARTIAL) && oldinfo != null;

		ConferenceInfo mergedInfo = newinfo;
		
		// we need to perform reconsiliation processing only if new info state is partial			
		if(merge)
			mergedInfo = oldinfo;
		
		for(ConferenceUser user:newinfo.getParticipants().values()) {
			ConferenceUser olduser = null;
			
			if (oldinfo != null) {
				olduser = oldinfo.getParticipant(user.getEndpointEntity());
			}
			
			// Unchanged users get no event. An old user with a null status always counts as
			// changed, and so does a new null status, because equalsIgnoreCase(null) is false.
			if(olduser != null && olduser.getEndpointStatus() != null && olduser.getEndpointStatus().equalsIgnoreCase(user.getEndpointStatus())) {
				continue;
			}
			
			if(merge) {
				if(olduser == null)
					oldinfo.addParticipant(user);
				else {
					// Removing before adding keeps the map entry keyed by the new user's entity.
					// Both users share that entity, since the lookup above used it.
					oldinfo.removeParticipant(olduser);
					oldinfo.addParticipant(user);
				}
			}
			
			AbstractIMPManager.logi(LOGTAG, "user " + user.getEndpointEntity() + "+ status changed, old:" +
					((olduser != null && olduser.getEndpointStatus() !=null) ? olduser.getEndpointStatus(): "<none>") + "-- new: " + user.getEndpointStatus());
			
			/*
			 * If status is "connected" then he/she is in the room! else
			 * unavailable...
			 */
			String s = ("connected".equals(user.getEndpointStatus()) ? "available"
					: "unavailable");
			
			manager.getAggregatedEventListener().stateChanged(
					IMPAggregatedEventListener.EventType.ROOM_PRESENCE_CHANGED.intValue(), user
							.getEndpointEntity(),
					new String[] { s, conferenceContactURI.toString() });

			
		}
		
		return mergedInfo;
	}
	
	/**
	 * Returns 200 in every case except a NOTIFY for a URI with no context, which gets 500. Parse
	 * failures inside an active NOTIFY are logged and still answered with 200.
	 */
	public int handleRequest(RequestEvent requestEvent, SubscriptionStateHeader se, String fromAddr) {
		subState = se;
		
		int responseCode = Response.OK;
		Request request = requestEvent.getRequest();

		FromHeader fromHeader = (FromHeader) request.getHeader( FromHeader.NAME);
		Address fromAddress = fromHeader.getAddress();
        // The From URI is the key used to find the context, so it must match the URI used when
        // subscribing.
        String conferenceContactURI  = fromAddress.getURI().toString();
		ConferenceContext ctx = getConferenceContext(conferenceContactURI, false);
		
		if(ctx == null) {
			AbstractIMPManager.loge(LOGTAG, "No such context: received NOTIFY but conference subscription not registered anymore " + conferenceContactURI); 
			responseCode = Response.SERVER_INTERNAL_ERROR;
		}
		else
			if(subState.getState().equalsIgnoreCase("active")) {			
				AbstractIMPManager.logd(LOGTAG, "ConferenceNotifyManager(" + fromAddress + ").processRequest: "
						+ " NOTIFY Active!");
				int expires = subState.getExpires();
				AbstractIMPManager.logd(LOGTAG, "ConferenceNotifyManager(" + fromAddress + ").processRequest: "
						+ " NOTIFY Expiry = " + expires);
				
				try {
					String content = ""; 

					if (request.getContent() != null) {
						// The content must be a byte array; it is decoded with the platform
						// default charset.
						content = new String((byte[]) request.getContent());
					}
					
					// An empty or absent body keeps the previously stored conference info
					// unchanged.
					if (content.length() > 0) {
						
						ConferenceInfoParser parser = new ConferenceInfoParser();
				
						ConferenceInfo conferenceInfo = parser.parse(new StringReader(content));
	
						// The stored info may be null on the first NOTIFY; handleChanges then uses
						// the new info as it is.
						ConferenceInfo mergedCI = handleChanges(conferenceContactURI, 
								ctx.getConferenceInfo(), 
								conferenceInfo);
						
						ctx.setConferenceInfo(mergedCI);
						
						AbstractIMPManager.logd(LOGTAG, "New conference info is " + mergedCI.toString());
					}

					// Only logged; the context and dialog are left in place.
					if (expires == 0) {
						/*
						 * this means the subscription has failed or
						 * terminated...
						 */
						AbstractIMPManager.logd(LOGTAG, "SimpleListener(" + fromAddress + ").processRequest:  "
								+ "Notify headers states the subscription has terminated");
					}

				} catch (Exception ex) {
					AbstractIMPManager.loge(LOGTAG, "SimpleListener(" + fromAddress + ").processRequest: "
							+ " Exception occured when processing NOTIFY packet...", ex);
				}
			}
			else
				if(subState.getState().equalsIgnoreCase("terminated")) {
					//remove from internal conf room map --> when subscribing again, subscribe as if never existed
					AbstractIMPManager.logd(LOGTAG, "Received Notify with state terminated: will unregister context now");
					// Removed whatever the cause, so a later subscribe builds a fresh context and
					// a new dialog.
					removeConferenceContext(conferenceContactURI);
					
					if(!terminationRequestedByUser()) {
						AbstractIMPManager.logd(LOGTAG, "Termination NOT requested by user => but WON'T try to recreate one");				
					}
					else
						AbstractIMPManager.logd(LOGTAG, "Termination requested by user");
				}//else other cases ==> to be ignored...
						
		return responseCode;
	}

	/**
	 * Keeps the context and its conference info and clears only the dialog, so the next subscribe
	 * opens a new dialog.
	 */
	private void clean(String conferenceContactURI) {
		ConferenceContext ctx = conferenceContexts.get(conferenceContactURI);
		if (ctx != null) {
			ctx.setDialog(null);
		}
		else {
			AbstractIMPManager.loge(LOGTAG, "No such subscription context found " + conferenceContactURI); 
		}
	}
	
	public void clean()	{
		for (ConferenceContext ctx : conferenceContexts.values()) {
			clean(ctx.getConferenceContactURI());
		}
	}

	public void setGrantedExpires(String conferenceContactURI, int expires) {
		ConferenceContext ctx = conferenceContexts.get(conferenceContactURI);
		if (ctx != null) {
			ctx.setGrantedExpires(expires);
		}
		else {
			AbstractIMPManager.loge(LOGTAG, "No such subscription context found " + conferenceContactURI); 
		}
	}

	public int getGrantedExpires(String conferenceContactURI) {
		// -1 tells the caller that no context exists for this URI.
		int exp = -1;
		ConferenceContext ctx = conferenceContexts.get(conferenceContactURI);
		if (ctx != null) {
			exp = ctx.getGrantedExpires();
		}
		else {
			AbstractIMPManager.loge(LOGTAG, "No such subscription context found " + conferenceContactURI); 
		}
		
		return exp;
	}

}
