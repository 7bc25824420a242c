/*
 * Declares a session that offers an id, a time difference, logout and close.
 */
package com.dalvato.sync.client.engine.engineserver;

public interface IRemoteSession {
	public String getSessionId();
	public long getTimeDiff();
	public void logout(Object uiContext);
	public void close();
}
