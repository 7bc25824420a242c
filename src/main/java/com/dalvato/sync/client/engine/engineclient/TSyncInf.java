package com.dalvato.sync.client.engine.engineclient;

/**
 * Progress information handed with an ISyncEvent.
 */
public class TSyncInf {
	public int ItemCount;
	public int SendedItem;
	public long SendedSize;
	public long Size;
	public String Display;
	public String ItemId;

	public void clear() {
		ItemCount = 0;
		SendedItem = 0;
		SendedSize = 0;
		Size = 0;
		Display = null;
		ItemId = null;
	}
}
