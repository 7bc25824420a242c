/*
 * Publishes the local user's presence as a PIDF document through SIP PUBLISH requests that the
 * manager's producer builds and the manager sends. setSimplePresence or setUserPresence stores the
 * document. Every sendPublish overload funnels into sendPublish(int, String, Header), which
 * prepares the request with the stored dialog, entity tag and a rising sequence number, attaches
 * any authorization header and the XML body, sends it, and keeps the returned dialog and the
 * request. A refresh inside an existing dialog reuses the last request's expiry and the stored
 * authorization header, and stop sends an expiry of zero to withdraw the publication.
 */
package com.dalvato.presence.simple;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IMPException;
import com.dalvato.presence.PresenceUtils;
import com.dalvato.presence.TransportLoginStatus;
import com.dalvato.presence.simple.rls.IPidfDocument;
import com.dalvato.presence.simple.rls.IPidfTupleInfo;
import com.dalvato.presence.simple.rls.PidfDocument;
import com.dalvato.presence.simple.rls.PidfPersonInfo;
import com.dalvato.presence.simple.rls.PidfTupleInfo;

import gov.nist.javax.sip.header.Expires;

import java.text.ParseException;
import java.util.Map;

import javax2.sip.Dialog;
import javax2.sip.InvalidArgumentException;
import javax2.sip.SipException;
import javax2.sip.header.AuthorizationHeader;
import javax2.sip.header.ContentTypeHeader;
import javax2.sip.header.Header;
import javax2.sip.message.Request;

public class Publisher
{
	public String	 LOGTAG			   = "VSIP/Publisher";

	/**
	 * The value is in seconds, as SIP Expires values are, so 10800 is three hours; it is used for
	 * first publishes and for newRequest.
	 */
	public static final int DEFAULT_PUBLISH_EXPIRES = 10800;
	private Dialog dialog;
	/**
	 * This entity tag is passed to the producer with every prepared PUBLISH; only setSipEtag
	 * changes it, and clean keeps it.
	 */
	private String sipEtag = null;
	private SipSimpleManager manager;
	/**
	 * Holds the sequence number for the next prepared PUBLISH, starting at 1. Each preparation
	 * consumes one, including newRequest, so the requests actually sent may skip numbers.
	 */
	private long seqNum = 1;

	private IPidfDocument userPresence;
	private Request lastRequest = null;

	@SuppressWarnings("unused")
	private int grantedExpires = 0;
	private boolean terminationRequested = false;

    /**
     * Set by sendPublish(String, Header) and reused by the other publish paths until
     * clearAuthHeader drops it.
     */
    private Header lastAuthHeader = null;

	public Publisher(SipSimpleManager manager)
	{
		this.manager = manager;
	}

	/**
	 * Resets the dialog, last request and termination flag so the next publish is sent without a
	 * dialog and with the default expiry. The entity tag, sequence number, stored auth header and
	 * presence document are kept.
	 */
	public void clean()
	{
		dialog = null;
		lastRequest = null;
		terminationRequested = false;
	}

	public void setTerminationRequested(boolean terminate)
	{
		terminationRequested = terminate;
	}
	public boolean terminationRequestedByUser()
	{
		return terminationRequested;
	}

	public void sendPublish(String callId, Header authHeader)
			throws ParseException, SipException, InvalidArgumentException
	{
		int expires = DEFAULT_PUBLISH_EXPIRES;
		// Only a refresh with a known call id keeps the previous request's expiry; otherwise the
		// default applies. The previous request must carry an Expires header, since getExpires is
		// called on it directly.
		if (callId != null && lastRequest != null) {
			Expires exp = (Expires)lastRequest.getHeader("Expires");
			expires = exp.getExpires();
		}
		// Storing the header here is what lets sendPublish(boolean), setSimplePresence and stop
		// resend it later.
		lastAuthHeader = authHeader;
		sendPublish(expires, callId, authHeader);
	}

    /**
     * Clear any stored authorization header for 401 responses
     */
    public void clearAuthHeader() {
        lastAuthHeader = null;
    }

    /**
     * Returns the stored authorization header for reuse, or null if there is none.
     * @return the stored header
     */
    private Header lastAuthHeader() {
        if (null == lastAuthHeader) {
            return null;
        }
        AbstractIMPManager.logi(LOGTAG, "Reusing auth header");
        // Because incrementNC is fixed to false, the nonce-count branch is skipped and the stored
        // header is returned unchanged after logging.
        boolean incrementNC = false;
        if (incrementNC && lastAuthHeader instanceof AuthorizationHeader) {
            AuthorizationHeader pah = (AuthorizationHeader)lastAuthHeader;
            int nc = pah.getNonceCount();
            nc++;
            try {
                pah.setNonceCount(nc);
            } catch (ParseException e) {
                AbstractIMPManager.loge(LOGTAG, "Error in building authorization header");
            }
        } else {
            AbstractIMPManager.loge(LOGTAG,
                    "Unexpected Header type:" + lastAuthHeader.getClass().getName());
        }
        return lastAuthHeader;
    }

	public void sendPublish(boolean reinitializeDialog) throws ParseException,
			SipException, InvalidArgumentException, IMPException
	{
	    String callId = null;// retry; new dialog, if dialog is null
		// Dropping the dialog leaves callId null, so the publish uses the default expiry and is
		// sent without a dialog.
		if (reinitializeDialog)
			dialog = null;
		if (dialog == null) {
			AbstractIMPManager.logi(LOGTAG, "New dialog will be created for this Watcher iinfo Subscribe");
		} else {
			callId = dialog.getCallId().getCallId();
		}
		sendPublish(callId, lastAuthHeader());
	}

	public Request getLastRequest() {
		return lastRequest;
	}

	public void setDialog(Dialog dia)
	{
		if (dialog != null){
			AbstractIMPManager.logw(LOGTAG, "Existing dialog will be overriden");
		}
		dialog = dia;
	}

	public Request newRequest(String recipientId) {
		// Prepares the request but neither sends nor stores it, while still consuming a sequence
		// number.
		return manager.getProducer().preparePublishRequest(dialog,
				DEFAULT_PUBLISH_EXPIRES, seqNum++, sipEtag, recipientId);
	}

	public void sendPublish(int expires, String recipientId, Header authHeader)
		throws ParseException, SipException, InvalidArgumentException
	{
		// A nonzero expiry means a live publish, so any earlier termination request is cleared; an
		// expiry of 0 leaves the flag for stop to set.
		if (expires != 0)
			setTerminationRequested(false);
		if ((recipientId == null) && (dialog == null)) {
			AbstractIMPManager.logi(LOGTAG, "Publish to be sent, but no dialog  established");
		}
		// Without an explicit id, the current dialog's Call-ID is used, or null when there is no
		// dialog.
		if (recipientId == null) {
			recipientId = (dialog == null) ? null : dialog.getCallId().getCallId();
		}
		Request publishRequest= manager.getProducer().preparePublishRequest(dialog,
				expires, seqNum++, sipEtag, recipientId);

		// userPresence must already be set by setSimplePresence or setUserPresence, because toXML
		// is called on it directly.
		String presenceContent = userPresence.toXML();

		if (null != authHeader) {
			publishRequest.addHeader(authHeader);
		}
		ContentTypeHeader contentTypeHeader = manager.getProducer().getContentTypeHeader("application", "pidf+xml");
		// A removal publish with expires 0 carries no PIDF body, only headers.
		if (expires != 0) {
			publishRequest.setContent(presenceContent, contentTypeHeader);
		}
		// The dialog returned by the manager replaces the stored one; setDialog logs an override
		// when one already exists.
		Dialog d = manager.sendRequest(publishRequest, dialog);
		this.setDialog(d);
		lastRequest = publishRequest;
	}

	public IPidfDocument getCurrentPresence() {
		return userPresence;
	}

	/**
	 * Withdraws the publication with expiry 0, then drops the dialog and marks termination. A SIP
	 * stack error is treated as fatal and stops the stack, while the other errors are only logged.
	 */
	public void stop()
	{
	    try {
	        sendPublish(0, null, lastAuthHeader());
	        setDialog(null);
	        setTerminationRequested(true);
	    } catch (InvalidArgumentException e) {
	        AbstractIMPManager.loge(LOGTAG, "Error while canceling Publish ", e);
	    } catch (ParseException e) {
	        AbstractIMPManager.loge(LOGTAG, "Parse Error while canceling Publish", e);
	    } catch (SipException e) {
	        AbstractIMPManager.logd(LOGTAG, "Sip Error while canceling Publish", e);
	        manager.onErrorStopStack("Publisher Error raised by the SIP stack ==> FATAL  ==> stopping stack", e);
	    }
	}

	/**
	 * creates a Simple Presence document from the entity and the given person fields
	 *
	 * @param entity the entity (sip uri) of the presence
	 * @param overridingWillingness the overridingWillingness
	 * @param overridingWillingnessUntil
     * @param statusIconUri url for status icon
     * @param statusIconEtag etag for thes status icon
     * @param homepage homepage
     * @param note optional status notes
     * @param activities the person's activities
	 */
	IPidfDocument buildPresence(String entity,
	        String overridingWillingness,
	        long overridingWillingnessUntil,
	        String statusIconUri,
	        String statusIconEtag,
	        String homepage,
	        String[] note,
	        Map<String, String> activities)
	{
		PidfDocument presence = new PidfDocument();

		PidfPersonInfo person = new PidfPersonInfo();
		person.setOverridingWillingness(overridingWillingness);

		// The UTC text is always computed but set only when the time is positive, so 0 means no
		// until-date; 0 itself would format as 1970-01-01T00:00:00Z.
		String untilStr =  PresenceUtils.millisToUtc(overridingWillingnessUntil);
		if (overridingWillingnessUntil > 0) {
			person.setOverridingWillingnessUntil(untilStr);
		}
        person.setStatusIcon(statusIconUri);
        person.setStatusIconEtag(statusIconEtag);
        person.setHomepage(homepage);
        person.setNote(note);
		// Stamps the person element with the build time in UTC, in the same form.
		person.setTimestamp(PresenceUtils.millisToUtc(System.currentTimeMillis()));
		person.setActivities(activities);
		presence.addPerson(person);
		presence.setPresenceEntity(entity);

		// Five service tuples follow, each open, at version 1.0 and with the entity as contact,
		// differing only in id and service; another service would need another block like these.
		PidfTupleInfo tuple = new PidfTupleInfo();
		tuple.setId("tea1c9r5");
        tuple.setServiceId(IPidfTupleInfo.RCSServiceId.SPEECH);
		tuple.setStatus("open"); // This means: open/closed, not available/unavailable
		tuple.setServiceVersion("1.0");
        tuple.setContact(entity);
		presence.addTuple(tuple);

		PidfTupleInfo tupleChat = new PidfTupleInfo();
		tupleChat.setId("ac1n6j5");
        tupleChat.setServiceId(IPidfTupleInfo.RCSServiceId.IM_PAGER);
		tupleChat.setStatus("open");
		tupleChat.setServiceVersion("1.0");
        tupleChat.setContact(entity);
		presence.addTuple(tupleChat);

        PidfTupleInfo tupleSessionChat = new PidfTupleInfo();
	    tupleSessionChat.setId("vox.im-session");
        tupleSessionChat.setServiceId(IPidfTupleInfo.RCSServiceId.IM_SESSION);
        tupleSessionChat.setStatus("open");
        tupleSessionChat.setServiceVersion("1.0");
        tupleSessionChat.setContact(entity);
        presence.addTuple(tupleSessionChat);

        PidfTupleInfo tupleFileTransfer = new PidfTupleInfo();
        tupleFileTransfer.setId("vox.file-transfer");
        tupleFileTransfer.setServiceId(IPidfTupleInfo.RCSServiceId.FILE_TRANSFER);
        tupleFileTransfer.setStatus("open");
        tupleFileTransfer.setServiceVersion("1.0");
        tupleFileTransfer.setContact(entity);
        presence.addTuple(tupleFileTransfer);

        PidfTupleInfo tupleVideoShare = new PidfTupleInfo();
        tupleVideoShare.setId("vox.videoshare");
        tupleVideoShare.setServiceId(IPidfTupleInfo.RCSServiceId.VIDEOSHARE);
        tupleVideoShare.setStatus("open");
        tupleVideoShare.setServiceVersion("1.0");
        tupleVideoShare.setContact(entity);
        presence.addTuple(tupleVideoShare);

		return presence;
	}

	public void setSimplePresence(String entity,
            String overridingWillingness,
            long overridingWillingnessUntil,
            String statusIconUri,
            String statusIconEtag,
            String homepage,
            String[] note,
            Map<String, String> activities)
	{
		userPresence = buildPresence(entity,
		        overridingWillingness,
		        overridingWillingnessUntil,
		        statusIconUri,
		        statusIconEtag,
		        homepage,
		        note,
		        activities);

		try {
			// Publishing happens only when logged in; otherwise the document is still stored and
			// goes out with the next publish.
			if (manager.getLoginStatus() == TransportLoginStatus.LOGGED_IN) {
				sendPublish(DEFAULT_PUBLISH_EXPIRES, null, lastAuthHeader());
			} else {
				AbstractIMPManager.loge(LOGTAG, "Not logged in, cannot publish. Status is "+ manager.getLoginStatus());
			}
		} catch (ParseException e){
        	AbstractIMPManager.loge(LOGTAG, "Unable to publish.",e);
        } catch (SipException e) {
        	// A SIP stack failure here stops the whole stack, as in stop, while parse and argument
        	// errors are only logged.
        	manager.onErrorStopStack("Publisher: Error raised by the SIP stack ==> FATAL  ==> stopping stack",e );
		} catch (InvalidArgumentException e) {
        	AbstractIMPManager.loge(LOGTAG, "Unable to publish .",e);
		}
	}


	public String getSipEtag() {
		return sipEtag;
	}

	public void setSipEtag(String se) {
		sipEtag = se;
	}


	/**
	 * Swaps the document without publishing and returns the previous one so a caller can restore
	 * it.
	 */
	IPidfDocument setUserPresence(IPidfDocument pres) {
		IPidfDocument previous = userPresence;
		userPresence = pres;
		return previous;
	}



    public void setGrantedExpires(int expires) {
        grantedExpires = expires;
    }
}
