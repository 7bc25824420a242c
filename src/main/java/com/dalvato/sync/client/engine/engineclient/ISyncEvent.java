package com.dalvato.sync.client.engine.engineclient;

/**
 * Receives the engine's progress (CLIENTENUM.SyncState); returning false from START_SYNC vetoes
 * the sync.
 */
public interface ISyncEvent {
	public boolean event(int a_SyncState, int a_DbId, TSyncInf a_Inf);
}
