package com.dalvato.sync.client.engine.parser;

/**
 * One DevInf DataStore: what a connector's database accepts and sends.
 */
public class TDataStore {
	public String SourceRef;
	public TEncodingInf EncodingPref;
	public TEncodingInf DecodingPref;
	public TEncodingInf FilterRx;
	public TFilterCapabilities FilterCapabilities;
	public int[] SyncModes;
	public TSyncCapabilities[] SyncCapabilities;
	public boolean SupportHierarchicalSync;
	public int MaxGuidSize;
	public Object Memory;
}
