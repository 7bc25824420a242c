package com.dalvato.sync.client.engine.engineclient;

/**
 * A server item id named in a get or delete request.
 */
public class TUids {
	public String ServerUid;
}
