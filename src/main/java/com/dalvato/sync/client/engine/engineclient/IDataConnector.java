package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TProperty;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * One local database as the sync engine sees it: lists its item ids, reads, writes and deletes
 * its items, and hears the server's status for each item sent.
 */
public interface IDataConnector {

	public TConnectorCapabilities getCapabilities();

	/** @param a_Parameters "UI" → connector parameters, "SYNC" → Boolean */
	public void init(HashMap a_Parameters, DataInputStream a_DataInput) throws SyncException;

	public void terminate();

	/** @return true when the connector wants a slow sync (it can't tell its changes) */
	public boolean open(int a_SyncMode) throws SyncException;

	public void close(DataOutputStream a_DataOutput) throws SyncException;

	public TDataStore getDataStore();

	public void setDataStore(TDataStore a_DataStore);

	public void createListIds(boolean a_SlowSync, boolean a_Refresh, long a_LastSync) throws SyncException;

	public boolean hasNextId();

	public TSyncId nextSyncId(boolean a_ExitOnError);

	public boolean hasNextFolderId();

	public TSyncId nextFolderId();

	public String nextId();

	public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException;

	public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException;

	public void deleteEntry(TSyncId a_Id) throws SyncException;

	public void deleteEntry(String a_Id) throws SyncException;

	public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException;

	public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException;

	public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException;

	public void itemStatus(TSyncId a_Id, int a_Status);

	public void itemStatus(TSyncId a_Id, String a_ServerId, int a_Status);

	public String getFilterRecord();

	public TProperty[] getFilterFields();

	public boolean sendDevInf();

	public Object getParameters();

	public int getCount();

	public String getLocalName();

	public boolean hasMoreData();

	public void initConnector(Object a_Context, int a_DbId, Map a_XmlParams, Object a_Additional) throws IOException;

	public boolean useNatifSyncAdapter();
}
