/*
 * Receives every callback of a SIP stack for one user and routes it to the manager passed at
 * construction and to the helpers that manager exposes. Incoming requests are dispatched by
 * method: MESSAGE bodies become CPIM or pager messages for the aggregated listener, NOTIFY goes to
 * the notify manager matching its event type, session methods go to the session broker, and
 * OPTIONS is answered directly. Each response first updates the external address learned from its
 * Via header. It then passes through checkAuth, which resends a challenged request with
 * credentials, and only after that updates registration, subscription, publication or session
 * state according to its CSeq method. Retry and refresh flags on the manager's refresher are the
 * state shared across these steps. Timeouts on client dialogs lead to session teardown by Call-ID,
 * and the other stack events are only logged.
 */
package com.dalvato.presence.simple;

import static com.dalvato.presence.AbstractIMPManager.logd;
import static com.dalvato.presence.AbstractIMPManager.loge;
import static com.dalvato.presence.AbstractIMPManager.logi;
import static com.dalvato.presence.AbstractIMPManager.logw;

import com.dalvato.presence.ErrorStatus;
import com.dalvato.presence.IMPAggregatedEventListener;
import com.dalvato.presence.IMPException;
import com.dalvato.presence.IMPMessage;
import com.dalvato.presence.TransportLoginStatus;
import com.dalvato.presence.session.IMPSessionException;
import com.dalvato.presence.simple.conference.ConferenceContext;

import javax2.sip.ClientTransaction;
import javax2.sip.Dialog;
import javax2.sip.DialogTerminatedEvent;
import javax2.sip.IOExceptionEvent;
import javax2.sip.RequestEvent;
import javax2.sip.ResponseEvent;
import javax2.sip.ServerTransaction;
import javax2.sip.SipListener;
import javax2.sip.TimeoutEvent;
import javax2.sip.TransactionTerminatedEvent;
import javax2.sip.address.Address;
import javax2.sip.address.SipURI;
import javax2.sip.address.URI;
import javax2.sip.header.AcceptHeader;
import javax2.sip.header.AuthenticationInfoHeader;
import javax2.sip.header.CSeqHeader;
import javax2.sip.header.CallIdHeader;
import javax2.sip.header.ContactHeader;
import javax2.sip.header.ContentTypeHeader;
import javax2.sip.header.EventHeader;
import javax2.sip.header.ExpiresHeader;
import javax2.sip.header.FromHeader;
import javax2.sip.header.Header;
import javax2.sip.header.SIPETagHeader;
import javax2.sip.header.SubscriptionStateHeader;
import javax2.sip.header.ToHeader;
import javax2.sip.header.ViaHeader;
import javax2.sip.message.Request;
import javax2.sip.message.Response;

/**
 * Implements the SipListener callbacks. Every handler reaches its collaborators through the single
 * manager given at construction, so the listener keeps no protocol state of its own apart from the
 * user id captured then.
 */
public class SimpleListener implements SipListener {

    /* DEBUG */
    public String LOGTAG = "VSIP/SimpleListener";

    /* IMP SIP MANAGER */
    private SipSimpleManager manager;

    /**
     * SIP id read once from the manager in the constructor. It appears only in log text, so a
     * later change of the manager's id does not show up here.
     */
    private String myUsername;

    /**
     * Constructor
     * 
     * @param manager
     *            The IMP SIP manager
     * 
     */
    public SimpleListener(SipSimpleManager manager) {
        // The id is read right after the manager is stored, so the manager should already know its
        // SIP id when the listener is created; otherwise the logs show whatever getSipId returned
        // then.
        this.manager = manager;
        this.myUsername = manager.getSipId();
    }

    /**
     * Returns the same instance the private field holds, so handlers that use the field directly
     * and those that call this accessor reach the same manager.
     */
    public SipSimpleManager getManager() {
        return manager;
    }

    /**
     * {@inheritDoc}
     */
    public void processRequest(RequestEvent requestEvent) {

        // Any Throwable from the dispatch below is logged and swallowed, including a
        // ClassCastException or NullPointerException from a missing header. The stack never sees
        // the failure, and this method sends no error response for that request.
        try {
            // The event may carry no server transaction. The dialog then stays null, is shown as
            // "-" in the log, and the null transaction is still handed to sendResponse below.
            ServerTransaction serverTransaction = requestEvent
                    .getServerTransaction();
            Dialog dialog = null;
            if (serverTransaction != null) {
                dialog = serverTransaction.getDialog();
            }

            // default response success status
            int responseCode = Response.OK;
            // Stays empty when the request has no From header or its address has no URI, and
            // handlers below then receive an empty sender.
            String fromAddr = "";

            Request request = requestEvent.getRequest();

            logd(LOGTAG, "-------------------------------------\n" + "[IN REQ:"
                    + request.getMethod() + " [" + (dialog == null ? "-" :
                    dialog.getDialogId()) + "]:");
            logd(LOGTAG, request.toString());

            // A SIP URI is reduced to user and host, dropping port and parameters: a From of user
            // u on host h with a transport parameter becomes "u@h". A non-SIP URI, such as a tel
            // URI, is kept whole in its string form.
            if (request.getHeader("From") != null) {
                FromHeader fromHeader = (FromHeader) request.getHeader("From");
                Address from = fromHeader.getAddress();
                from.getDisplayName();
                URI uri = from.getURI();

                if (uri != null) {
                    if (uri.isSipURI()) {
                        SipURI sipUri = (SipURI) uri;
                        fromAddr = sipUri.getUser() + "@"
                                + sipUri.getHost();
                    } else {
                        fromAddr = uri.toString();
                    }
                }
            }

            /*
             * Request is MESSAGE
             */
            if (request.getMethod().equals(Request.MESSAGE)) {

                // The body is cast to a byte array and decoded with the platform default charset.
                // A MESSAGE with no body passes the cast as null, and the String constructor then
                // throws; the outer catch logs that, and no 200 is sent.
                String msgContent = new String((byte[]) request.getContent());
                logd(LOGTAG, "SimpleListener(" + myUsername
                        + ").processRequest:  Forwarding MESSAGE "
                        + ", setting from = " + fromAddr + " and content = '"
                        + msgContent + "'");

                // The Via branch is used as the message id
                ViaHeader via = (ViaHeader) request.getHeader("Via");

                // Holds either a CPIM or a pager message. Both get the Via branch as id and the
                // reduced From address as sender, so listeners see the same id and sender form for
                // both kinds.
                IMPMessage msg;

                ContentTypeHeader ct = (ContentTypeHeader) request
                        .getHeader("Content-Type");

                // Only a Content-Type of message/cpim is parsed as CPIM, and every other type is
                // wrapped as a pager message. A MESSAGE with no Content-Type header leaves ct null
                // and throws here, before any response.
                if (ct.getContentType().equals("message")
                        && ct.getContentSubType().equals("cpim")) {
                    CpimMessage message = CpimMessage
                            .readFromString(msgContent);
                    // Id and sender are set after parsing, so the message carries the SIP-level
                    // branch and From address.
                    message.setId(via.getBranch());
                    message.setFrom(fromAddr);
                    msg = message;
                } else {
                    msg = new PagerMessage(via.getBranch(), fromAddr, msgContent);
                }

                // Listeners are told before the 200 is sent, so a listener that blocks or throws
                // delays or prevents the response. The second argument is always null in this
                // path.
                getManager().getAggregatedEventListener().messageReceived(
                        msg, null);
                getManager().sendResponse(responseCode, request,
                        serverTransaction, false);
            }

            else if (request.getMethod().equals(Request.NOTIFY)) {
                // The Subscription-State header may be null. It is passed on unchecked, and the
                // chosen notify manager decides the response code.
                SubscriptionStateHeader subscriptionStateHeader = (SubscriptionStateHeader) request
                        .getHeader("Subscription-State");

                EventHeader eh = (EventHeader) request.getHeader("Event");
                // Dispatch uses the exact event type. An unknown type is only logged and still
                // gets the default 200, while a NOTIFY with no Event header throws here and is
                // never answered.
                if (eh.getEventType().equals("presence.winfo")) {
                    responseCode = getManager().getWLNotifyManager()
                            .handleRequest(requestEvent,
                            subscriptionStateHeader, fromAddr);
                } else if (eh.getEventType()
                        .equals("presence")) {
                    responseCode = getManager().getRLSNotifyManager()
                            .handleRequest(requestEvent,
                            subscriptionStateHeader, fromAddr);
                } else if (eh.getEventType().equals("conference")) {
                    responseCode = getManager().getConferenceNotifyManager()
                            .handleRequest(requestEvent,
                            subscriptionStateHeader, fromAddr);
                } else {
                    loge(LOGTAG, "SimpleListener(" + myUsername
                            + ").processRequest:  "
                            + "ignoring unknown NOTIFY event type " + eh);
                }
                // Sent in every NOTIFY case that reaches this point, with the code returned by the
                // chosen manager.
                getManager().sendResponse(responseCode, request,
                        serverTransaction, false);
            }

            else if (request.getMethod().equals(Request.SUBSCRIBE)) {
                // No response is sent for an incoming SUBSCRIBE; it is only logged.
                logd(LOGTAG, "SimpleListener for " + myUsername
                        + ":  SUBSCRIBE request NOT IMPLEMENTED.");
            }

            else if (request.getMethod().equals(Request.INVITE)) {
                logi(LOGTAG, "RECEIVED: INVITE request .");
                // The session broker gets the whole event and is left to answer it; nothing is
                // sent from this listener for INVITE, ACK or BYE.
                getManager().getSessionBroker().handleInvite(requestEvent);
            }

            else if (request.getMethod().equals(Request.ACK)) {
                logi(LOGTAG, "RECEIVED: ACK request .");
                getManager().getSessionBroker().handleAck(requestEvent);
            }

            else if (request.getMethod().equals(Request.BYE)) {
                logi(LOGTAG, "RECEIVED: BYE request .");
                getManager().getSessionBroker().handleBye(requestEvent);
            }

            else if (request.getMethod().equals(Request.OPTIONS)) {
                // Only the first Accept header is checked, and only application/sdp gets the
                // capability SDP in the body. Any other OPTIONS, including one without Accept,
                // gets a bare 200.
                AcceptHeader ach = (AcceptHeader) request.getHeader("Accept");
                if (ach != null && ach.getContentType().equals("application")
                        && ach.getContentSubType().equals("sdp")) {
                    logi(LOGTAG,
                            "RECEIVED: OPTION request requesting for cabilities");
                    String capabSDP = manager.getSessionBroker()
                            .getServiceCapsSDP();
                    // The capability SDP string and its type and subtype become the body of the
                    // 200.
                    getManager()
                            .sendResponse(Response.OK, request,
                                    serverTransaction, true, capabSDP,
                                    "application", "sdp");
                    logi(LOGTAG, "Sent response with capabilities");
                } else {
                    logi(LOGTAG, "RECEIVED: OPTION request .");
                    getManager().sendResponse(Response.OK, request,
                            serverTransaction, true);
                }
            }

            else if (request.getMethod().equals(Request.CANCEL)) {
                // CANCEL is handed to the session broker as well. Methods matched by no branch,
                // such as INFO or UPDATE, fall through with no log and no response.
                logi(LOGTAG, "RECEIVED: CANCEL request .");
                getManager().getSessionBroker().handleCancel(requestEvent);
            }
        } catch (Throwable t) {
            // Last resort for the whole request path: the error is logged with its stack trace,
            // and the request stays unanswered unless a response was already sent.
            loge(LOGTAG, "An error has occurred while processing incoming request", t);
        }
    }

    /**
     * process a response authentification
     * 
     * @param responseEvent
     *            The SIP response event.
     * 
     * @throws IMPException
     *             SIP message error.
     */
    public void checkAuth(ResponseEvent responseEvent) throws IMPException {
        Response response = responseEvent.getResponse();
        ClientTransaction tid = responseEvent.getClientTransaction();

        // Read outside the try, so a response without CSeq leaves cseq null. On a challenge that
        // null throws inside the try and is wrapped.
        CSeqHeader cseq = (CSeqHeader) response.getHeader("CSeq");
        try {
            // ///////////////////////////////////
            // / Error on authentication request
            // //////////////////////////////////
            if (response.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED
                    || response.getStatusCode() == Response.UNAUTHORIZED) {

                // The challenged transaction's request URI is handed to the manager together with
                // the response, and the returned header is added on resend. A response with no
                // client transaction throws here and is wrapped.
                URI uriReq = tid.getRequest().getRequestURI();
                String callId = ((CallIdHeader) response
                        .getHeader("Call-ID")).getCallId();
                Header authheader = getManager().
                        processResponseAuthorization(response, uriReq);

                // The stored next nonce is cleared before the REGISTER resend. The 2xx path in
                // processResponse sets it again from Authentication-Info.
                if (cseq.getMethod().equals(Request.REGISTER)) {
                    // reset the nextnonce
                    manager.setNextNonce(null);
                    // resend with the authorization information
                    ExpiresHeader eh = (ExpiresHeader) responseEvent
                            .getClientTransaction().getRequest()
                            .getHeader(ExpiresHeader.NAME);
                    // The resent REGISTER keeps the expiry requested by the challenged one. If
                    // that request had no Expires header, this throws and is wrapped.
                    int originalRequestExpires = eh.getExpires();
                    getManager().reregister(authheader,
                            originalRequestExpires,
                            responseEvent.getClientTransaction().getRequest());
                } else if (cseq.getMethod().equals(Request.SUBSCRIBE)) {

                    // RLS and watcher-info resends draw on separate retry budgets kept by the
                    // refresher. When a budget is spent, the IMPException thrown below is wrapped
                    // again by the catch at the end, and processResponse then stops the session.
                    Request lastReqSent = responseEvent.getClientTransaction()
                            .getRequest();
                    if (lastReqSent == null) {
                        loge(LOGTAG,
                                "Last Request sent for the callid cannot be found, cannot pursue...)");
                    } else {
                        EventHeader event = (EventHeader) lastReqSent
                                .getHeader(EventHeader.NAME);
                        // A challenged SUBSCRIBE whose request has no Event header returns
                        // quietly, without a resend and without stopping anything.
                        if (event == null) {
                            loge(LOGTAG,
                                    "Last Request sent for the callid cannot be found, cannot pursue...)");
                            return;
                        }

                        // Only presence and presence.winfo subscriptions are resent. A challenged
                        // conference SUBSCRIBE falls to the final else, so it is only logged and
                        // not resent.
                        if (event.getEventType().equals(
                                "presence")) {

                            // The resend reuses the Call-ID of the challenged response, so the new
                            // SUBSCRIBE stays in the same call.
                            if (getManager().getRefresher().retryRLS()) {
                                getManager().getRLSNotifyManager()
                                        .sendRlsSubscribe(callId, authheader);
                            } else {
                                throw new IMPException(
                                        "SimpleListener: Max retry of RLS Subscribre reached");
                            }
                        } else if (event.getEventType().equals(
                                "presence.winfo")) {
                            if (getManager().getRefresher().retryWL()) {
                                getManager().getWLNotifyManager()
                                        .sendWinfoSubscribe(callId, authheader);
                            } else {
                                throw new IMPException(
                                        "SimpleListener: Max retry of Watcher Info Subscribre reached");
                            }
                        } else {
                            loge(LOGTAG,
                                    "Unexpêcted event type in resending challenged request:"
                                            + event.getName());
                        }
                    }
                } else if (cseq.getMethod().equals(Request.PUBLISH)) {
                    // PUBLISH has its own retry budget and is resent under the same Call-ID with
                    // the new credentials.
                    if (getManager().getRefresher().retryPub()) {
                        getManager().getPublisher().sendPublish(callId,
                                authheader);
                    } else {
                        throw new IMPException(
                                "SimpleListener: Max retry of Publish reached:");
                    }
                } else if (cseq.getMethod().equals(Request.OPTIONS)) { // resend
                    Request req = responseEvent.getClientTransaction()
                            .getRequest();
                    // OPTIONS, INVITE, BYE and CANCEL are resent with no retry check here, so any
                    // limit on repeated challenges for them rests with the manager.
                    manager.resendOption(req, authheader);
                } else if (cseq.getMethod().equals(Request.INVITE)) { // resend
                    Request req = responseEvent.getClientTransaction()
                            .getRequest();
                    manager.resendInvite(req, authheader);
                } else if (cseq.getMethod().equals(Request.BYE)) { // resend
                    Request req = responseEvent.getClientTransaction()
                            .getRequest();
                    manager.resendBye(req, authheader);

                } else if (cseq.getMethod().equals(Request.CANCEL)) { // resend
                    Request req = responseEvent.getClientTransaction()
                            .getRequest();
                    manager.resendCancel(req, authheader);

                } else {
                    // A challenge to any other method, such as MESSAGE, is logged and not resent.
                    loge(LOGTAG,
                            "Unexpected challenge 407 / 401 - "
                                    + "PROXY_AUTHENTICATION_REQUIRED/UNAUTHORIZED "
                                    + "for unknown request type: "
                                    + cseq.getMethod() + " ...Ignoring.");
                }

            }

        } catch (Exception ex) {
            // One wrapper for every failure above, including the IMPExceptions thrown for
            // exhausted retries, so callers always get this message with the original error as its
            // cause.
            throw new IMPException(
                    "Failure in authentication management (probably fatal) ", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void processResponse(ResponseEvent responseEvent) {
        // Runs in a fixed order: address learning, then the challenge resend, then per-method
        // state updates. A 401 or 407 therefore reaches the method branches after its resend has
        // already been issued.
        try {

            // Assigned only after the client transaction check below, so the log line that follows
            // shows "-" for the dialog.
            Dialog clientDialog = null;
            logd(LOGTAG, "-------------------------------------\n"
                    + "[IN RESP:[" + ((clientDialog == null) ? "-" :
                    clientDialog.getDialogId()) + "]:"
                    + responseEvent.getResponse().toString());

            // Retrieve external own ip from the via header (received attribute)
            ViaHeader via = (ViaHeader) responseEvent.getResponse().getHeader(
                    "Via");
            // The received and rport parameters of this Via give the address and port the server
            // saw. getReceived gives null when the parameter is absent, and that null is still
            // passed to the manager.
            if (via != null) {
                getManager().setExternalOwnIP(via.getReceived());

                // Set the external own port using the rport attribute
                if (via.getRPort() != -1) {
                    getManager().setExternalOwnPort(via.getRPort());
                }
            }

            try {
                // An authentication failure, such as an exhausted retry count, stops the session
                // but does not end this method. The response still goes through the per-method
                // handling below.
                this.checkAuth(responseEvent);
            } catch (IMPException e) {
                loge(LOGTAG, "FATAL Error in authorization", e);
                getManager().stopRCSSession();
            }

            // A response that the stack matched to no client transaction skips all state handling
            // and is only logged.
            if (responseEvent.getClientTransaction() != null) {

                ClientTransaction clientTransaction = responseEvent
                        .getClientTransaction();
                clientDialog = clientTransaction.getDialog();

                /* Debug */
                getManager().getProducer().printDialog(clientDialog);

                Request originalRequest = clientTransaction.getRequest();

                Response response = responseEvent.getResponse();

                // Dispatch uses the CSeq method of the response, and a response without CSeq
                // passes through none of the branches.
                if (response.getHeader("CSeq") != null) {

                    String method = ((CSeqHeader) response
                            .getHeader("CSeq")).getMethod();

                    // ///////////////////////////////////
                    // / Register REQUEST
                    // //////////////////////////////////
                    if (method.equals(Request.REGISTER)) {

                        // REGISTER 200 OK
                        if (response.getStatusCode() / 100 == 2) {

                            // A 2xx may carry a next nonce, which is kept on the manager; a later
                            // REGISTER challenge clears it in checkAuth.
                            AuthenticationInfoHeader aih = (AuthenticationInfoHeader) response
                                    .getHeader(AuthenticationInfoHeader.NAME);
                            if (aih != null) {
                                logi(LOGTAG,
                                        "Received a next nonce in response to REGISTER, remember it");
                                manager.setNextNonce(aih.getNextNonce());
                            }

                            // Now correct register
                            if (getManager().getRefresher() != null) {
                                // A successful REGISTER ends any pending register retry. The
                                // refresher may be absent, so it is null-checked here.
                                getManager().getRefresher()
                                        .setRetryRegister(false);
                            }

                            // A 2xx while already logged in is logged as unexpected, but
                            // processing goes on, so a register refresh is handled the same way as
                            // the first login.
                            if (manager.getLoginStatus() == TransportLoginStatus.LOGGED_IN) {
                                loge(LOGTAG,
                                        "Received a 200 OK response to a REGSITER "
                                                + "whereas the resgistration is "
                                                + "already created: IGNORED");
                                // We handle it anyway...
                            }
                            // Stored for every 2xx, including the unregister case below, together
                            // with the transaction that produced it.
                            manager.setSuccessfulRegisterRequest(
                                    originalRequest,
                                    responseEvent.getClientTransaction());

                            // When a Contact header carries an expires parameter, it decides the
                            // lifetime, and the Expires header is read when there is no Contact or
                            // no such parameter. If neither header gives a value, expires stays -1
                            // and the response goes down the unregister path.
                            int expires = -1;
                            if (response.getHeader(ContactHeader.NAME) != null) {
                                expires = ((ContactHeader) response
                                        .getHeader(ContactHeader.NAME))
                                        .getExpires();
                            }
                            // For example, a Contact with expires 3600 gives 3600 even when
                            // Expires says 600. A Contact without the parameter gives -1, and an
                            // Expires of 600 then gives 600.
                            if (expires < 0 && response.getHeader(ExpiresHeader.NAME) != null) {
                                expires = ((ExpiresHeader) response
                                        .getHeader(ExpiresHeader.NAME))
                                        .getExpires();
                            }

                            // A non-positive expires means an UNREGISTER 200 OK
                            if (expires > 0) {

                                logd(LOGTAG, "SimpleListener(" + myUsername
                                        + ").processResponse:  "
                                        + getManager().getSipId()
                                        + " log in successful!");

                                // The manager is told of the login before the dialog and the
                                // granted expiry are stored on the next lines.
                                getManager().sipUserLoggedIn();

                                // Store the SIP Dialog
                                getManager().setDialog(
                                        responseEvent.getDialog());
                                // The server-granted lifetime is stored and register refresh is
                                // switched on. With no refresher, the login still counts but
                                // nothing is switched on here.
                                getManager().setGrantedRegisterExpires(expires);

                                if (getManager().getRefresher() != null) {
                                    getManager().getRefresher()
                                            .setRefreshRegister(true);
                                }
                            } else {

                                logd(LOGTAG, "Unregister sucessful");
                                // Register refresh is switched off first; after that the logout is
                                // reported and the stack is stopped.
                                getManager().getRefresher()
                                        .setRefreshRegister(false);

                                // A login state other than LOGGING_OUT is only logged; the 2xx is
                                // still treated as an unregister.
                                if (!getManager().getLoginStatus().equals(
                                        TransportLoginStatus.LOGGING_OUT)) {
                                    loge(LOGTAG,
                                            "... but state should be LOGGING_OUT and is "
                                                    + getManager()
                                                            .getLoginStatus());
                                }

                                getManager().sipUserLoggedOut();

                                getManager().stopStack();
                            }
                        } else if (response.getStatusCode() != Response.TRYING) {

                            // 100 Trying was filtered out above. 403 and 501 are treated as final
                            // authentication failures and stop the stack at once; because this
                            // check comes first, 403 never reaches the general 4xx branch.
                            if (response.getStatusCode() == Response.FORBIDDEN
                                    || response.getStatusCode() == Response.NOT_IMPLEMENTED) {

                                loge(LOGTAG,
                                        "Receive Register response forbidden"
                                                + "...will stop stack");

                                manager.setLoginStatus(
                                        TransportLoginStatus.CONNECTION_FAILED,
                                        ErrorStatus.REGISTER_AUTHENTICATION_FAILED);

                                manager.stopStack();
                            }

                            // REGISTER 4xx
                            else if (response.getStatusCode() / 100 == 4) {

                                // REGISTER 401 or 407
                                if (response.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED
                                        || response.getStatusCode() == Response.UNAUTHORIZED) {

                                    // Nothing to do here because checkAuth has already resent the
                                    // REGISTER with credentials, and the login carries on.
                                    logd(LOGTAG,
                                            "Registration was challenged by server");

                                    // login continue
                                    // nothing to do
                                }
                                // Other message error
                                else {
                                    // Any other 4xx, such as 404, ends the login attempt: the
                                    // status becomes CONNECTION_FAILED and the stack is stopped
                                    // with no retry.
                                    manager.setLoginStatus(
                                            TransportLoginStatus.CONNECTION_FAILED,
                                            ErrorStatus.REGISTER_REASON_NOT_SPECIFIED);

                                    loge(LOGTAG,
                                            "Receive Register response error: "
                                                    + response.getStatusCode()
                                                    + " will NOT retry and will stop stack");

                                    manager.stopStack();
                                }
                            } else {
                                // 1xx other than 100, 3xx, 5xx and 6xx replies are only logged, so
                                // a 503, for example, neither retries nor stops the registration.
                                loge(LOGTAG,
                                        "Error in Register response: "
                                                + response.getStatusCode());
                            }
                        }
                    }

                    // ///////////////////////////////////
                    // / Subscribe REQUEST
                    // //////////////////////////////////
                    else if (method.equals(Request.SUBSCRIBE)) {
                        // SUBSCRIBE
                        EventHeader event = (EventHeader) originalRequest
                                .getHeader(EventHeader.NAME);

                        // The Event header is taken from the original request, not the response.
                        // The matching subscription manager is chosen by that event type.
                        if (response.getStatusCode() / 100 == 2) {

                            // Unlike REGISTER, expires starts at 0, and a present Expires header
                            // overrides the Contact value. Contact 300 with Expires 600 gives 600,
                            // and with neither header it stays 0, which the branches below treat
                            // as a terminated subscription.
                            int expires = 0;
                            if (response.getHeader(ContactHeader.NAME) != null) {
                                expires = ((ContactHeader) response
                                        .getHeader(ContactHeader.NAME))
                                        .getExpires();
                            }
                            if (response.getHeader(ExpiresHeader.NAME) != null) {
                                expires = ((ExpiresHeader) response
                                        .getHeader(ExpiresHeader.NAME))
                                        .getExpires();
                            }

                            if (originalRequest == null) {
                                loge(LOGTAG,
                                        "Previous request recorded is null, cannot");
                            } else {

                                // Renew
                                if (event.getEventType().equals(
                                        "presence.winfo")) {
                                    // Dialog and granted expiry are stored before the refresh
                                    // flags change. The retry flag is cleared on any 2xx, and
                                    // refresh is switched on only for a positive lifetime.
                                    getManager().getWLNotifyManager()
                                            .setDialog(
                                                    responseEvent.getDialog());
                                    getManager().getWLNotifyManager()
                                            .setGrantedExpires(expires);
                                    getManager().getRefresher().setRetryWL(
                                            false);
                                    if (expires > 0) {
                                        getManager().getRefresher()
                                                .setRefreshWL(true);
                                    } else {
                                        getManager().getRefresher()
                                                .setRefreshWL(false);
                                        logw(LOGTAG,
                                                "WI Subscribe session is terminated");
                                    }

                                } else if (event.getEventType().equals(
                                        "presence")) {
                                    // Same sequence for the RLS presence subscription, with its
                                    // own retry and refresh flags.
                                    getManager().getRLSNotifyManager()
                                            .setDialog(
                                                    responseEvent.getDialog());
                                    getManager().getRLSNotifyManager()
                                            .setGrantedExpires(expires);
                                    getManager().getRefresher().setRetryRLS(
                                            false);
                                    if (expires > 0) {
                                        getManager().getRefresher()
                                                .setRefreshRLS(true);
                                    } else {
                                        getManager().getRefresher()
                                                .setRefreshRLS(false);
                                        logw(LOGTAG,
                                                "RLS Subscribe session is terminated");
                                    }

                                } else if (event.getEventType().equals(
                                        "conference")) {
                                    logd(LOGTAG,
                                            "Received response to coneference SUBSCRIBE!!");
                                    // The conference is looked up by the string form of the
                                    // response's To URI. A null context only logs and leaves all
                                    // conference state unchanged.
                                    ToHeader toHeader = (ToHeader) response
                                            .getHeader(ToHeader.NAME);
                                    URI cfuri = toHeader.getAddress().getURI();
                                    String conferenceUri = cfuri.toString();
                                    ConferenceContext ctx = getManager()
                                            .getConferenceNotifyManager()
                                            .getConferenceContext(
                                                    conferenceUri, false);
                                    if (ctx == null) {
                                        logd(LOGTAG,
                                                "Received response to not registered conference subscribe "
                                                        + conferenceUri);
                                    } else {
                                        // The dialog is stored per conference URI, while the
                                        // granted expiry and the refresh flag are set without a
                                        // URI. Unlike the other two branches, no conference retry
                                        // flag is cleared.
                                        getManager()
                                                .getConferenceNotifyManager()
                                                .setDialog(
                                                        responseEvent
                                                                .getDialog(),
                                                        conferenceUri);
                                        getManager()
                                                .getConferenceNotifyManager()
                                                .setGrantedExpires(expires);
                                        if (expires > 0) {
                                            getManager().getRefresher()
                                                    .setRefreshConference(true);
                                        } else {
                                            getManager().getRefresher()
                                                    .setRefreshConference(
                                                            false);
                                            logw(LOGTAG,
                                                    "Conference Subscription  is terminated");
                                        }
                                    }
                                } else {
                                    // Returns early, so the closing "Handled" log line is skipped
                                    // for unknown event types.
                                    logw(LOGTAG,
                                            "Received unexpected response for subscribe req, event= "
                                                    + event.toString()
                                                    + "... skipping");
                                    return;
                                }

                                logd(LOGTAG, "SimpleListener for " + myUsername
                                        + ":  Handled SUBSCRIBE response!!");
                            }
                        } else if (response.getStatusCode() / 100 == 4) { // 4XX
                            // A 401 or 407 also lands here after checkAuth has resent the request.
                            // The retry flag is set only for watcher-info and presence
                            // subscriptions, not for conference ones.
                            loge(LOGTAG,
                                    "Received Error response for SUBSCRIBE=> retry");
                            ((CallIdHeader) response
                                    .getHeader("Call-ID")).getCallId();
                            // Renew
                            if (event.getEventType().equals(
                                    "presence.winfo")) {
                                getManager().getRefresher().setRetryWL(true);
                            } else if (event.getEventType().equals(
                                    "presence")) {
                                getManager().getRefresher().setRetryRLS(true);
                            }
                        } else {
                            // 1xx, 3xx, 5xx and 6xx replies to SUBSCRIBE are all logged as errors,
                            // with no change of state.
                            loge(LOGTAG, "Error in Subscribe response: "
                                    + response.getStatusCode());
                        }
                    }

                    // ///////////////////////////////////
                    // / PUBLISH REQUEST
                    // //////////////////////////////////
                    else if (method.equals(Request.PUBLISH)) {
                        // PUBLISH

                        int expires = 0;

                        // Stays null when the response has no SIP-ETag, and that null is what
                        // listeners and, on a 2xx, the publisher receive.
                        String sipEtag = null;

                        if (response.getHeader(ContactHeader.NAME) != null) {
                            expires = ((ContactHeader) response
                                    .getHeader(ContactHeader.NAME)).getExpires();
                        }
                        // Same precedence as for SUBSCRIBE: Expires overrides Contact, and the
                        // default is 0.
                        if (response.getHeader(ExpiresHeader.NAME) != null) {
                            expires = ((ExpiresHeader) response
                                    .getHeader(ExpiresHeader.NAME)).getExpires();
                        }
                        if (response.getHeader(SIPETagHeader.NAME) != null) {
                            sipEtag = ((SIPETagHeader) response
                                    .getHeader(SIPETagHeader.NAME)).getETag();
                        }

                        // Only 407 is withheld from listeners. Every other code, 401 included, is
                        // reported as a one-element string array alongside the entity tag.
                        if (response.getStatusCode() == IMPSessionException.SipResponseCode.PROXY_AUTHENTICATION_REQUIRED.getValue()) {
                            logw(LOGTAG, "Publish request was challenged...");
                        } else {
                            getManager()
                                    .getAggregatedEventListener()
                                    .stateChanged(
                                            IMPAggregatedEventListener.EventType.ASYNC_PUBLISH_STATUS.intValue(),
                                            sipEtag,
                                            new String[] { ""
                                                    + response.getStatusCode() });

                        }
                        if (response.getStatusCode() / 100 == (2)) {

                            // On 2xx the retry is cleared, then dialog, entity tag and granted
                            // expiry are stored for the next refresh. Refresh runs only while the
                            // lifetime is positive.
                            getManager().getRefresher().setRetryPublish(false);

                            // Store the SIP Dialog
                            getManager().getPublisher().setDialog(
                                    responseEvent.getDialog());
                            getManager().getPublisher().setSipEtag(sipEtag);
                            getManager().getPublisher().setGrantedExpires(
                                    expires);
                            if (expires > 0) {
                                getManager().getRefresher().setRefreshPublish(
                                        true);
                            } else {
                                getManager().getRefresher().setRefreshPublish(
                                        false);
                                logw(LOGTAG, "Publish session is terminated");
                            }

                        } else {
                            loge(LOGTAG,
                                    "Error in publish response: "
                                            + response.getStatusCode()
                                            + " Will retry");

                            // 412 means the server rejected the stored entity tag, so the tag is
                            // cleared before the retry flag is set.
                            if (response.getStatusCode() == Response.CONDITIONAL_REQUEST_FAILED) {
                                logw(LOGTAG,
                                        "Publish response is Conditional Request Failed - resetting Sip Etag");
                                getManager().getPublisher().setSipEtag(null);
                            }
                            getManager().getRefresher().setRetryPublish(true);
                        }
                    }
                    // ///////////////////////////////////
                    // / OPTION REQUEST
                    // //////////////////////////////////
                    else if (method.equals(Request.OPTIONS)) {
                        // Any response to OPTIONS marks the keep-alive as answered, error codes
                        // and provisional replies included. Only a 2xx carrying an application/sdp
                        // body is also passed on as a capabilities answer.
                        if (response.getStatusCode() / 100 == 2) {
                            getManager().getRefresher()
                                    .setOptionsKeepAliveResponseReceived();

                            ContentTypeHeader cth = (ContentTypeHeader) response
                                    .getHeader(ContentTypeHeader.NAME);

                            if (cth != null
                                    && cth.getContentType().equals(
                                            "application")
                                    && cth.getContentSubType().equals("sdp")) {
                                // This is a response to options to verify
                                // service caps
                                manager.getSessionBroker()
                                        .capabilitiesReceived(response);
                            }
                        } else {
                            // Keep alive failures are only logged, the
                            // keep alive goes on
                            logw(LOGTAG,
                                    "Keep alive Options failed (response is +"
                                            + response.getStatusCode()
                                            + ") keep trying...");
                            // Counted as a reply even though it failed, so a failing status does
                            // not by itself end the keep-alive.
                            getManager().getRefresher()
                                    .setOptionsKeepAliveResponseReceived();
                        }
                    }

                    // ////////////////////////////////
                    // MESSAGE
                    // ////////////////////////////////
                    else if (method.equals(Request.MESSAGE)) {
                        // The recipient comes from the To header of the request that was sent, not
                        // from the response.
                        String to = ((ToHeader) originalRequest
                                .getHeader(ToHeader.NAME)).getAddress()
                                .getURI().toString();
                        if (response.getStatusCode() / 100 == 2) {
                            // The client transaction's branch id is reported as the message
                            // identifier, the same kind of value that incoming messages get as
                            // their id above. Failed sends are only logged, and listeners are not
                            // told.
                            manager.getAggregatedEventListener().stateChanged(
                                    IMPAggregatedEventListener.EventType.ASYNC_MESSAGE_SENT
                                            .intValue(),
                                    to,
                                    new Object[] { responseEvent
                                            .getClientTransaction()
                                            .getBranchId() });

                        } else {
                            loge(LOGTAG, "Error " + response.getStatusCode()
                                    + " while sending message to " + to);
                        }

                    }
                    // ////////////////////////////////
                    // / INVITE
                    // /////////////////////////////////
                    else if (method.equals(Request.INVITE)) {
                        // 401 and 407 are kept from the session broker, because checkAuth has
                        // already resent the INVITE.
                        if (response.getStatusCode() == IMPSessionException.SipResponseCode.PROXY_AUTHENTICATION_REQUIRED.getValue()
                                || response.getStatusCode() == Response.UNAUTHORIZED) {
                            logw(LOGTAG,
                                    "INVITE request was challenged and challenged response has already been sent Sam...");
                        } else {
                            // Every other INVITE response, provisional ones included, is passed to
                            // the session broker as it arrives.
                            getManager().getSessionBroker().handleInviteRsp(
                                    responseEvent);
                        }
                    }
                    // //////////////////////////////
                    // / ACK
                    // /////////////////////////////
                    else if (method.equals(Request.ACK)) {
                        // Only logged; no state depends on it.
                        logi(LOGTAG, "RECEIVED response to ACK");
                    }
                    // ///////////////////////////////
                    // / BYE
                    // //////////////////////////////
                    else if (method.equals(Request.BYE)) {
                        logi(LOGTAG,
                                "RECEIVED response to BYE ==> can terminate session");
                        // Close the session in case of a 2xx response
                        if (response.getStatusCode() / 100 == 2) {
                            // The session is stopped by the Call-ID of the response only on a 2xx.
                            // A failed BYE leaves the session in place.
                            String callId = ((CallIdHeader) response
                                    .getHeader(CallIdHeader.NAME)).getCallId();

                            manager.stopSessionByCallid(callId);
                        }
                    }

                    else {
                        // Responses to methods this listener never handles, such as NOTIFY or
                        // CANCEL, are logged and dropped.
                        loge(LOGTAG,
                                "Error (will be ignored): "
                                        + "received response for unexpected method: "
                                        + method);
                    }
                }
            } else {
                // No state changes for such responses, not even the address learning that ran
                // above.
                loge(LOGTAG, "RESPONSE WITHOUT TRANSACT IS NOT MANAGED => skipped");
            }
        } catch (Throwable t) {
            // Logs and swallows any failure, so the stack keeps delivering later events.
            loge(LOGTAG, "Error in response manager: ", t);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void processTimeout(TimeoutEvent timeoutEvent) {
        // Stays null for server transaction timeouts and for client transactions without a dialog,
        // and in both cases nothing beyond logging happens.
        Dialog dia = null;

        // Debug
        if (timeoutEvent.getClientTransaction() != null) {
            dia = timeoutEvent.getClientTransaction().getDialog();
            logd(LOGTAG, "SimpleListener for " + myUsername
                    + " received a timeout event:  " + timeoutEvent.toString()
                    + "\n" + "\t\tdialog=[" + (dia == null ? "null id" : dia.getDialogId()) + "]");
        }

        // Both a dialog and a session broker are needed. The session is found by the dialog's
        // Call-ID, so a timed-out request outside any dialog removes nothing.
        if (dia != null && getManager().getSessionBroker() != null) {
            // Retrieve the call id of the call that has timeouted
            String cid = dia.getCallId().getCallId();
            /*
             * Notify the session broker that a timeout or an error occurs on a
             * given call id
             */
            logi(LOGTAG,
                    "Removing the session associated to the timeouted call .");

            try {
                // Failures from the broker are logged, and the timeout event is still treated as
                // handled.
                getManager().getSessionBroker().handleTimeoutOrError(cid);
            } catch (IMPException e) {
                loge(LOGTAG, "Error in handling timeout", e);
            }
            logi(LOGTAG,
                    "Removing the session associated to the timeouted call .");
        }

    }

    /**
     * {@inheritDoc}
     */
    public void processIOException(IOExceptionEvent iOExceptionEvent) {

        // Transport errors are only logged; no session or registration state changes here.
        logd(LOGTAG, "SimpleListener for " + myUsername
                + " received an IOException event:  "
                + iOExceptionEvent.toString());
    }

    /**
     * {@inheritDoc}
     */
    public void processTransactionTerminated(
            TransactionTerminatedEvent transactionTerminatedEvent) {

        // Only the event's hash code is logged, which tells events apart in the log without
        // describing them.
        logd(LOGTAG, "SimpleListener(" + myUsername
                + "):  Received a TransactionTerminatedEvent ["
                + transactionTerminatedEvent.hashCode() + "]");
    }

    /**
     * {@inheritDoc}
     */
    public void processDialogTerminated(
            DialogTerminatedEvent dialogTerminatedEvent) {

        // Only logged; dialog cleanup is left to the handlers above.
        logd(LOGTAG, "SimpleListener for " + myUsername
                + " received a dialog terminated event:  "
                + dialogTerminatedEvent.getDialog().getDialogId());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finalize() {

        // Runs only if and when the garbage collector finalizes this object, so the shutdown
        // message may never appear. A failure in the superclass finalizer is logged, and the
        // message is still written.
        try {
            super.finalize();
        } catch (Throwable e) {
            logd(LOGTAG, "Error in finalize for " + myUsername, e);
        }
        logd(LOGTAG, "SimpleListener for " + myUsername
                + " is being shut down!!");
    }
}
