/*
 * Turns smack connection callbacks into aggregated-listener events. Each callback sends exactly
 * one event type, with at most a short string as the second argument and never a third.
 * setConnection supplies the opened event, which no smack callback here produces.
 */
package com.dalvato.presence.xmpp;

import com.dalvato.presence.IMPAggregatedEventListener;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

/**
 * Xmpp connection events listener. Used to adapt xmpp connection events
 * to only connection opened, connection closed and retried events.
 */
public class XMPPConnectionListener implements ConnectionListener {

	XMPPManager manager;

	public XMPPConnectionListener(XMPPManager manager) {
		this.manager = manager;
	}

	static final int MAX_RETRIES = 3;

	int retries = 0;

	/**
	 * The current connection.
	 */
	XMPPConnection connection = null;

	/**
	 * Call this once the connection is up, since it both records the connection and announces
	 * CONNECTION_OPENED.
	 */
	public void setConnection(XMPPConnection co) {
		connection = co;
		// notifies the application that the connection is opened
		manager.getAggregatedEventListener().stateChanged(
				IMPAggregatedEventListener.EventType.CONNECTION_OPENED.intValue(), null,
				null);
	}

	@Override
	public void connectionClosed() {
		XMPPManager.logw("XMPPConnectionListener", " [connectionClosed]");
		manager.getAggregatedEventListener().stateChanged(
				IMPAggregatedEventListener.EventType.CONNECTION_CLOSED.intValue(), null,
				null);
	}

	@Override
	public void connectionClosedOnError(Exception e) {
		// The exception is not passed on, so the application receives only the event type.
		XMPPManager.logi("XMPPConnectionListener", " [connectionClosed]");
		manager.getAggregatedEventListener().stateChanged(
				IMPAggregatedEventListener.EventType.CONNECTION_CLOSED_ON_ERROR.intValue(),
				null, null);
	}

	@Override
	public void reconnectingIn(int seconds) {
		XMPPManager.logi("XMPPConnectionListener", "reconnectingIn ..."
				+ seconds + "secs ");
		// The delay travels as a decimal string in the second argument; for example, 5 seconds
		// becomes "5".
		manager.getAggregatedEventListener().stateChanged(
				IMPAggregatedEventListener.EventType.CONNECTION_RETRY.intValue(),
				"" + seconds, null);
	}

	@Override
	public void reconnectionSuccessful() {
		XMPPManager.logi("XMPPConnectionListener", "reconnectionSuccessful ...");
		manager.getAggregatedEventListener().stateChanged(
				IMPAggregatedEventListener.EventType.CONNECTION_RETRY_SUCCEEDED.intValue(),
				"connection retry sucess", null);
	}

	@Override
	public void reconnectionFailed(Exception e) {
		manager.getAggregatedEventListener().stateChanged(
				IMPAggregatedEventListener.EventType.CONNECTION_RETRY_FAILED.intValue(),
				null, null);
		XMPPManager.logi("XMPPConnectionListener", "reconnectionFailed ... ");
	}
}
