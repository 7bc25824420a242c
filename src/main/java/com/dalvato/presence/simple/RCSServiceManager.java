package com.dalvato.presence.simple;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IMPException;
import com.dalvato.presence.IRCSEventListener;
import com.dalvato.presence.session.ISession;
import com.dalvato.presence.session.ISessionManager;
import com.dalvato.presence.simple.videovoice.VideoSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax2.sip.Dialog;
import javax2.sip.address.URI;

/**
 *
 * RCSServiceManager that allows to manage sessions
 *
 */
public abstract class RCSServiceManager implements ISessionManager
{

    public String LOGTAG = "VSIP/RCSServiceManager";
    protected SipSimpleManager manager;
    /**
     * Sessions are indexed twice. This map is keyed by the id SipUtils.idFromUri derives from the
     * peer URI and holds every session with that peer. sessionsByCallid holds only sessions passed
     * to attachSessionToCall, so a session can sit here before it has a call id.
     */
    protected Map<String, List<ISession>> sessions = null;
    protected Map<String, ISession> sessionsByCallid = null;

    /**
     * Constructor
     *
     * @param manager The sipSimpleManager
     */
    public RCSServiceManager(SipSimpleManager manager)
    {
        this.manager = manager;
        this.sessions = new HashMap<String, List<ISession>>();
        this.sessionsByCallid = new HashMap<String, ISession>();
    }

    /**
     * Gets the SIP manager
     *
     * @return the SipSimpleManager
     */
    public SipSimpleManager getManager()
    {
        return manager;
    }

    /**
     * Closes all sessions
     */
    protected void closeAllSessions()
    {
        // Closes every session of every peer but leaves both maps filled. Entries stay until
        // stopSession removes them.
        Iterator<List<ISession>> iter = sessions.values().iterator();
        while (iter.hasNext())
        {
            List<ISession> ls = iter.next();
            Iterator<ISession> iterSession = ls.iterator();
            while (iterSession.hasNext())
            {
                ISession session = iterSession.next();
                // Null entries in a peer list are skipped rather than closed.
                if (session != null)
                {
                    session.closeSession();
                    AbstractIMPManager.logd(LOGTAG, "MSRP session has been closed:" + session.toString());
                }
            }
        }
        printSessions();
    }

    /**
     * Prints all sessions
     *
     * @return the sessions bufferized as a string
     */
    protected String printSessions()
    {
        StringBuilder buf = new StringBuilder(100);
        buf.append("----- SESSIONS ------");
        for (List<ISession> ls : sessions.values())
        {
            for (ISession session : ls)
            {
                buf.append(session);
            }
        }
        // The escaped string prints as four backslashes.
        buf.append("----- \\\\\\\\ ------");
        AbstractIMPManager.logd(LOGTAG, buf.toString());
        return buf.toString();
    }

    /**
     * Gets a session by call identifier
     *
     * @param cid the call identifier
     * @return the session
     */
    protected ISession getSessionByCallId(String cid)
    {
        // Returns null when the call id was never attached or has already been removed.
        return sessionsByCallid.get(cid);
    }

    /**
     * Attach a session to a call
     *
     * @param session the session
     * @param callId the callId
     * @param dialog the dialog
     */
    public void attachSessionToCall(ISession session, String callId, Dialog dialog)
    {
        // A null session is ignored. Only the call-id index is updated here. The per-peer list in
        // sessions is left as is, and put replaces any session already attached to the same call
        // id.
        if (session != null)
        {
            session.setCallId(callId);
            session.setDialog(dialog);
            sessionsByCallid.put(callId, session);
            printSessions();
            AbstractIMPManager.logi(LOGTAG, "ATTACHED seesion recipient:" + session.getPeer().toString() + " to callid " + callId);
        }
    }

    /**
     * Terminate the session
     *
     * @param callId the callId
     * @throws IMPException
     */
    public void terminateSession(String callId) throws IMPException
    {
        // Expects callId to be attached. The session is marked TERMINATED and a BYE is sent, but
        // it stays in both maps until stopSession removes it.
        ISession sess = getSessionByCallId(callId);
        sess.setSessionStatus(ISession.SDPSessionStatus.TERMINATED);
        AbstractIMPManager.logi(LOGTAG, "Session will be terminated:" + sess.getPeer().toString() + " to callid " + callId);
        manager.sendBye(sess.getPeer(), sess.getDialog(), sess.getContact(), callId);
    }

    /**
     * Finds and remove the session by call identifier
     *
     * @param callId the call identifier
     * @return the Session
     */
    private ISession findAndRemoveSessionByCallId(String callId)
    {
        // A null call id is only logged. The lookup still runs with the null key, which HashMap
        // accepts.
        if (callId == null)
        {
            AbstractIMPManager.loge(LOGTAG, "Cannot stop sesson by callid,callid is NULL ");
        }
        ISession sess = sessionsByCallid.get(callId);
        int ret = 0;
        if (sess == null)
        {
            AbstractIMPManager.logw(LOGTAG, "Cannot delete sesison by callid,Unable to find session by callid " + callId);
        }
        else
        {
            // Find the listSession and remove it
            String recipient = sess.getPeer().toString();

            // The peer list is found with the same id derivation that stopSession(URI, ...) uses
            // to drop it. Every entry with this call id is removed, so duplicates go too.
            List<ISession> listSess = sessions.get(SipUtils.idFromUri(recipient));
            if (listSess != null)
            {
                Iterator<ISession> iterator = listSess.iterator();
                while (iterator.hasNext())
                {
                    ISession session = iterator.next();
                    if (session.getCallId() != null && session.getCallId().equals(callId))
                    {
                        iterator.remove();
                        ret++;
                    }
                }
            }
            sessionsByCallid.remove(callId);
        }

        // Returns null when nothing was attached under this call id.
        return sess;
    }

    @Override
    public ISession stopSession(String callId) throws IMPException
    {
        // Removal from both indexes happens before closing, so the call id no longer resolves
        // while the listener is notified.
        ISession sess = findAndRemoveSessionByCallId(callId);
        if (sess == null) {
            // not a session of this manager: SipSimpleManager.stopSessionByCallid tries the next one
            return null;
        }
        sess.closeSession();

        // notify the listener that the call is terminated
        IRCSEventListener ev = (IRCSEventListener) manager.getAggregatedEventListener();
        ev.terminatedCall(callId, sess.getType());
        printSessions();
        return sess;
    }

    /**
     * Finds and remove sessions by sip URI
     *
     * @param peer the Uri's recipient
     * @param ssType the session type
     * @return the list of sessions removed
     */
    protected Collection<ISession> findAndRemoveByPeerUri(URI peer, ISession.SessionType ssType)
    {
        // Scans only the call-id index, so sessions never attached to a call are not returned.
        // Removal goes through the iterator so the scan can continue. Per-peer lists are not
        // touched here.
        ArrayList<ISession> list = new ArrayList<ISession>();
        Iterator<?> iterator = sessionsByCallid.values().iterator();
        while (iterator.hasNext())
        {
            ISession session = (ISession) iterator.next();
            if (session.getPeer().equals(peer) && session.getType().equals(ssType))
            {
                list.add(session);
                iterator.remove();
                AbstractIMPManager.logi(LOGTAG, "Removed session " + session.toString());
            }
        }
        printSessions();
        return list;
    }

    @Override
    public int stopSession(URI peer, ISession.SessionType type) throws IMPException
    {
        // Defaults to sending a BYE for each removed session.
        return stopSession(peer, type, true);
    }

    /**
     * Stops a session with indication to send a BYE or not
     *
     * @param peer the Uri's recipient
     * @param type the session type
     * @param bye do we send a BYE or not
     * @return the number of sessions removed
     * @throws IMPException
     */
    public int stopSession(URI peer, ISession.SessionType type, boolean bye) throws IMPException
    {
        AbstractIMPManager.logi(LOGTAG, "Stop session uri= " + peer + " type=" + type.toString());
        int numberOfSessionsRemoved = 0;

        if (peer != null)
        {
            // The looked-up session only gates the removal loop. The peer's entry in sessions is
            // dropped below even when no session of this type is found.
            ISession sess = getSession(peer, type);
            // Delete any session concerning this peer
            if (sess != null)
            {
                Collection<ISession> sessList = findAndRemoveByPeerUri(peer, type);
                Iterator<ISession> i = sessList.iterator();
                while (i.hasNext())
                {
                    ISession s = i.next();
                    s.closeSession();
                    // A BYE is sent only when asked, and only for sessions that carry a call id.
                    if (bye && s.getCallId() != null)
                    {
                        // terminate the session with a BYE when requested
                        s.setSessionStatus(ISession.SDPSessionStatus.TERMINATED);
                        manager.sendBye(s.getPeer(), s.getDialog(), s.getContact(), s.getCallId());
                    }
                    numberOfSessionsRemoved++;
                }
            }
            // Drops the whole list for this peer id, whatever session types it holds, not only the
            // type just stopped.
            sessions.remove(SipUtils.idFromUri(peer.toString()));
            AbstractIMPManager.logi(LOGTAG, "Removed session from sessions table " + peer);
        }
        else
        {
            AbstractIMPManager.loge(LOGTAG, "Trying to stop a session identified by noth null callid and peer uri, nothing done ");
        }
        AbstractIMPManager.logi(LOGTAG, "Stopped " + numberOfSessionsRemoved + " sessions.");
        printSessions();
        return numberOfSessionsRemoved;
    }

    @Override
    public void acknowledgedStart(final String id, final URI peer, final String callId) throws IMPException
    {

        // The contact id must be stored before connect so that later getSessionId calls return it.
        ISession sess = getSessionByCallId(callId);
        if (sess == null)
        {
            AbstractIMPManager.loge(LOGTAG,
                    "ACK rteceived but associated session was not found (already destroyed?) peer uri=" + peer);
        }
        else
        {
            // memorize the contact
            sess.setContact(id);

            // start the session
            AbstractIMPManager.loge(LOGTAG, "ACK RECEIVED => WILL START  SESSION=" + peer);
            sess.connect();
        }
    }

    @Override
    public abstract String getServiceCapsSDP();

    @Override
    public void stop()
    {
        closeAllSessions();
    }

    @Override
    public boolean ownsSession(String callId)
    {
        // True only between attachSessionToCall and removal by call id or peer.
        return sessionsByCallid.get(callId) != null;
    }

    @Override
    public String getSessionId(String callId) throws IMPException
    {
        ISession session = sessionsByCallid.get(callId);
        return (session == null) ? null : session.getContact();
    }

    @Override
    public void stopRequested(String callId) throws IMPException
    {
        ISession session = sessionsByCallid.get(callId);
        stopSession(callId);
    }

    /**
     * Gets a Session by uri recipient and session type
     *
     * @param peer the recipient
     * @param type the session type
     * @return the session
     */
    public abstract ISession getSession(URI peer, ISession.SessionType type);

    /**
     * Accept a call
     *
     * @param callId the call identifier
     * @param peerSdp the peer SDP
     * @throws IMPException
     */
    public void acceptCall(String callId, String peerSdp) throws IMPException
    {

        // The cast succeeds on null, which then reaches the check below. A non-null session of
        // another class throws ClassCastException instead of IMPException.
        ISession sess = (VideoSession) getSessionByCallId(callId);
        if (sess == null)
        {
            throw new IMPException("RCSServiceManager: no such session. " + "Acceptation came too late for callid " + callId);
        }
        sess.accept(peerSdp);
    }

    /**
     * Refuses a call
     *
     * @param callId the call identifier
     * @throws IMPException
     */
    public void refuseCall(String callId) throws IMPException
    {
        ISession sess = (VideoSession) getSessionByCallId(callId);
        if (sess == null)
        {
            throw new IMPException("RCSServiceManager: no such session. " + "Refusal came too late for callid " + callId);
        }
        sess.refuse();
    }

    /**
     * Cancel
     *
     * @param callId the call identifier
     * @throws IMPException
     */
    public void cancelSession(String callId) throws IMPException
    {
        ISession sess = getSessionByCallId(callId);
        if (sess == null)
        {
            throw new IMPException("RCSServiceManager: no such session. " + "Refusal came too late for callid " + callId);
        }
        sess.cancel();
    }
}
