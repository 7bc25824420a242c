/*
 * Declares a connector whose login turns a UI context and two parameter maps into an
 * IRemoteSession, or throws SyncException.
 */
package com.dalvato.sync.client.engine.engineserver;

import com.dalvato.sync.client.engine.engineclient.SyncException;

import java.util.Map;

public interface IRemoteConnector {
	public final static String LOGIN = "login";
	public final static String PASSWORD = "password";
	public IRemoteSession login(Object uiContext, Map<String, String> loginParam, Map<String, ?> params) throws SyncException;
	public void close();
}
