/*
 * Holds the session id and clock offset that BRemoteConnection.login copies in after a login;
 * close and logout do nothing, so it is a plain value holder.
 */
package com.dalvato.sync.client.connectoron.userprofile;

import com.dalvato.sync.client.engine.engineserver.IRemoteSession;

public class BRemoteSession implements IRemoteSession {
	private String _url;
	private String _sessionId;
	/**
	 * Server time minus local time in milliseconds, as computed from the login reply.
	 */
	private long _timeDiff;
	
	// Constructor --------------------------------------------------------------
	public BRemoteSession(String a_Url) {
		_url = a_Url;
	}
	
	protected void finalize()  throws Throwable
	{
		close();
		super.finalize();
	}
	
	public void close() {

	}

	
	public void setSessionId(String a_SessionId) {
		_sessionId = a_SessionId;
	}
	
	public void setTimeDiff(long a_TimeDiff) {
		_timeDiff = a_TimeDiff;
	}
	
	public String  getSessionId() {
		return _sessionId;
	}
	
	public long getTimeDiff() {
		return _timeDiff;
	}
	
	
	// interface IRemoteSession -------------------------------------------------
	public void logout(Object oContext) {
	}
}
