package com.dalvato.sync.client.engine.engineclient;

/**
 * Result of one item in a sync: its type (CLIENTENUM.ResultType) and its SyncML status.
 */
public class TSyncResult {
	public int Type;
	public int nError;
}
