/*
 * Keeps a SIP subscription to the watcher-information event and reports changes to it.
 * sendWinfoSubscribe sends a SUBSCRIBE inside the held dialog, or opens a new dialog when none is
 * held, and stop cancels with an expiry of 0. handleRequest takes each NOTIFY and either passes a
 * parsed WIDocument to the event listener or, on termination, drops the dialog and tells the
 * refresher whether to resubscribe. The dialog field and the inherited termination-requested flag
 * are the state these paths share.
 */
package com.dalvato.presence.simple.watcher;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IRCSEventListener;
import com.dalvato.presence.simple.NotifyManager;
import com.dalvato.presence.simple.SipSimpleManager;

import java.io.StringReader;
import java.text.ParseException;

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

public class WLNotifyManager extends NotifyManager {

	/**
	 * Expiry given to the producer for every SUBSCRIBE built by newRequest; stop passes 0 instead
	 * to end the subscription.
	 */
	public final static int DEFAULT_SUBSCRIBE_WINFO_EXPIRES = 1200;

	public String LOGTAG = "VSIP/WLNotifyManager";

	// this value is incremented each time a new subscribe is requested.
	private long seqNum = 1;

	// SUBSCRIBE method
	private Dialog dialog = null;

	public WLNotifyManager(SipSimpleManager manager) {
		super(manager);
	}
	/**
	 * Post-increment: the request takes the current seqNum and the next request gets one more,
	 * e.g. 1 for the first, then 2.
	 */
	private Request newRequest(String callId) throws InvalidArgumentException, ParseException {
		return manager.getProducer().prepareSubscribeWinfoRequest(callId, DEFAULT_SUBSCRIBE_WINFO_EXPIRES, seqNum++);
	}

	public void stop() {
		try {
			String s = dialog==null ? null : dialog.getCallId().getCallId();
			Request subRequest = manager.getProducer().prepareSubscribeWinfoRequest(s, 0, seqNum++);
			manager.sendRequest(subRequest, dialog);
			dialog = null;
			// Marks the end as requested, so the terminated NOTIFY that follows makes
			// handleRequest clear the refresher's retry instead of setting it.
			setTerminationRequested(true);
		} catch (InvalidArgumentException e) {
			AbstractIMPManager.loge(LOGTAG, "Error while canceling watcher sub", e);
		} catch (ParseException e) {
			AbstractIMPManager.loge(LOGTAG, "Parse Error while canceling watcher sub", e);
		} catch (SipException e) {
			AbstractIMPManager.logd(LOGTAG, "Sip Error while canceling watcher sub", e);
			manager.onErrorStopStack("WLNotifyManager Error raised by the SIP stack ==> FATAL  ==> stopping stack", e);
		} 
	}

	public void sendWinfoSubscribe(String callId, Header header) throws ParseException, SipException, InvalidArgumentException {
		// Clearing the flag first means a later unrequested termination triggers a resubscribe
		// again.
		this.setTerminationRequested(false);
		// A null callId with a held dialog reuses that dialog's call ID, so refreshes stay on the
		// same call; an explicit callId takes precedence.
		Request subRequest = newRequest(callId==null && dialog!=null ? dialog.getCallId().getCallId() : callId);
		if(header!=null)
			subRequest.addHeader(header);
		dialog = manager.sendRequest(subRequest, dialog);
	}

	public void sendWinfoSubscribe(boolean retry) throws ParseException, SipException, InvalidArgumentException {
		String callId = null;
		if (retry) {
			// A retry discards the old dialog, so the request goes out with a null call ID and
			// starts a new dialog.
			dialog = null;
		}
		if (dialog == null) {
			AbstractIMPManager.logi(LOGTAG, "New dialog will be created for this Watcher info Subscribe");
		} else {
			callId = dialog.getCallId().getCallId();
		}
		sendWinfoSubscribe(callId, null);
	}

	public void setDialog(Dialog dia) {
		if (dia == null) {
			AbstractIMPManager.logw(LOGTAG, "WLNotifyManager setting dialog to null!!");
		}
		this.dialog = dia;
	}

	public int handleRequest(RequestEvent requestEvent, SubscriptionStateHeader se,String fromAddr) {
		// Refreshes the inherited subState before it is read below; states other than active and
		// terminated only update it, and every path returns OK.
		setState(se);
		int responseCode = Response.OK;
		Request request = requestEvent.getRequest();
		FromHeader fromHeader = (FromHeader)request.getHeader(FromHeader.NAME);
		Address fromAddress = fromHeader.getAddress();
		if (subState.getState().equalsIgnoreCase("active")) {
			AbstractIMPManager.logd(LOGTAG,"WLNotifyManager("+fromAddress+")" + ".processRequest:  NOTIFY Active!");
			int expires = subState.getExpires();
			AbstractIMPManager.logd(LOGTAG,"WLNotifyManager("+fromAddress+")" + ".processRequest:  NOTIFY Expiry = " + expires);
			try {
				String content = "";
				if ( request.getContent() != null ) {
					content = new String( (byte [])request.getContent() );
				}

				// An empty body is skipped, so the listener hears of a change only when the NOTIFY
				// carries a watcherinfo document.
				if (content.length()>0) {
					WIParser parser = new WIParser();
					WIDocument watcherDoc = parser.parse(new StringReader(content));
					IRCSEventListener ev = (IRCSEventListener) getManager().getAggregatedEventListener();
					ev.watchersChanged(watcherDoc);
				}
				if (expires == 0) {
					AbstractIMPManager.logd(LOGTAG,"SimpleListener("+fromAddress+")" + ".processRequest:  Notify headers states the subscription has terminated");
				}
			} catch (Exception ex) {		
				AbstractIMPManager.loge(LOGTAG,"SimpleListener("+fromAddress+")" + ".processRequest:  Exception occured " +
						"when processing NOTIFY packet...", ex);
			}
		} else if (subState.getState().equalsIgnoreCase("terminated")) {			
			AbstractIMPManager.logd(LOGTAG,"SimpleListener("+fromAddress+")" + ".processRequest:  Notify headers : subscription terminated...");
			dialog = null;
			if (!terminationRequestedByUser()) {
				AbstractIMPManager.logd(LOGTAG, "Termination NOT requested by user => try to recreate one");
				// need to rewrite subscribe
				getManager().getRefresher().setRetryWL(true);
			} else {
				getManager().getRefresher().setRetryWL(false);
			}
		}
		return responseCode;
	}
	
	public void clean() {
		dialog = null;
	}

}
