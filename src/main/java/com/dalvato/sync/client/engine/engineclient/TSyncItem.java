package com.dalvato.sync.client.engine.engineclient;

/**
 * One item exchanged with the server: its ids, its encoded data and its state.
 */
public class TSyncItem {
	public String ClientId;
	public String SyncId;
	public String ServerId;
	public String Uid;
	public String Display;
	public String EncodingType;
	public byte[] Data;
	public int State;
	public int ConflictResolution;
	public boolean Folder;
	public boolean Truncated;
	public boolean UpdateClientItem;

	/** Makes SyncId the client-side id (the view of the client data access). */
	public void setIdForClient() {
		SyncId = ClientId;
	}

	/** Makes SyncId the server-side id (the view of the server data access). */
	public void setIdForServer() {
		SyncId = ServerId;
	}
}
