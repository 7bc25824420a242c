package com.dalvato.sync.client.connector.pim;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.engine.encoder.pim.BPimObjectEncoder;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.sync.client.engine.pim.api.PIMException;
import com.dalvato.sync.client.engine.pim.api.PIMItem;
import com.dalvato.sync.client.engine.pim.api.PIMList;
import com.dalvato.sync.client.pim.ListIAdditionalPIM;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.HashMap;

/**
 * A connector over a PIM list: lists its items with hash codes as change detectors, and reads,
 * writes and deletes them as encoded text (BPimObjectEncoder). Subclasses name the list, create
 * and delete its items and build the encoder.
 */
public abstract class BPimConnector implements IDataConnector {
	private static final String TAG = "BPimConnector - ";

	protected String _clientDbName;
	protected String _encodingContentType;
	protected String _encodingVersion;
	protected int _revisionIndex;
	protected ListIAdditionalPIM _ListIAdditionalPIM;
	protected PIMList _pimList;
	protected BPimObjectEncoder _pimObjectEncoder;
	protected TConnectorParameters _parameters;
	private Enumeration<TSyncId> mIds;
	private TConnectorCapabilities mCapabilities;

	protected abstract PIMItem createItem();

	protected abstract void deleteItem(PIMItem a_PimItem) throws SyncException;

	protected abstract String getDisplayName(PIMItem a_PimItem);

	protected abstract String getDeterminingFieldsHashCode(PIMItem a_PimItem);

	protected abstract void initEncoder();

	protected abstract PIMItem convertItemAfterDecode(int a_DatabaseType, PIMItem a_PimItem) throws SyncException;

	protected abstract String getExtendedFieldValue(PIMItem a_PimItem, int a_FieldId);

	public int getAttributes(PIMItem a_PimItem, int a_FieldId, int a_ValueIndex) {
		return a_PimItem.getAttributes(a_FieldId, a_ValueIndex);
	}

	/** @return the change detector of an item */
	protected long getHashCode(PIMItem a_PimItem, boolean a_MayNeedReload) {
		return a_PimItem.hashCode();
	}

	public TConnectorCapabilities getCapabilities() {
		if (mCapabilities == null) {
			mCapabilities = new TConnectorCapabilities();
			mCapabilities.UseHashCode = true;
			mCapabilities.UseMapping = true;
			mCapabilities.ContentType = _encodingContentType;
		}
		return mCapabilities;
	}

	public void init(HashMap a_Parameters, DataInputStream a_DataInput) throws SyncException {
		Object parameters = (a_Parameters == null) ? null : a_Parameters.get("UI");
		if (parameters instanceof TConnectorParameters) {
			_parameters = (TConnectorParameters) parameters;
		}
		if (parameters instanceof TPimConnectorParameters) {
			TPimConnectorParameters pimParameters = (TPimConnectorParameters) parameters;
			_pimList.setGroupId(pimParameters.GroupId);
			_pimList.setDontReverseFormattedName(pimParameters.DontReverseFormattedName);
		}
		if (_parameters == null) {
			_parameters = new TConnectorParameters(_pimList.getParameters());
		}
		initEncoder();
	}

	public void terminate() {
		try {
			_pimList.close();
		} catch (PIMException e) {
			if (AppConfig.DEBUG) BSyncDBLogger.error(TAG + "terminate", e);
		}
	}

	/** @return true when the list can't tell its changes: a slow sync is needed */
	public boolean open(int a_SyncMode) throws SyncException {
		return !_pimList.supportDetectionModifications();
	}

	public void close(DataOutputStream a_DataOutput) throws SyncException {
	}

	public TDataStore getDataStore() {
		TDataStore dataStore = new TDataStore();
		dataStore.SourceRef = getLocalName();
		dataStore.EncodingPref = new TEncodingInf();
		dataStore.EncodingPref.ContentType = _encodingContentType;
		dataStore.EncodingPref.Version = _encodingVersion;
		dataStore.DecodingPref = dataStore.EncodingPref;
		dataStore.SyncModes = new int[] { PARSERENUM.SyncMode.CLIENT_2WAY_SYNC, PARSERENUM.SyncMode.SLOW_SYNC, PARSERENUM.SyncMode.CLIENT_1WAY_SYNC, PARSERENUM.SyncMode.CLIENT_REFRESH_SYNC, PARSERENUM.SyncMode.SERVER_1WAY_SYNC, PARSERENUM.SyncMode.SERVER_REFRESH_SYNC };
		return dataStore;
	}

	public void setDataStore(TDataStore a_DataStore) {
	}

	public void createListIds(boolean a_SlowSync, boolean a_Refresh, long a_LastSync) throws SyncException {
		try {
			mIds = _pimList.ids(1, _pimObjectEncoder.getFields());
		} catch (PIMException e) {
			throw new SyncException(SyncException.LIST_IDS_ERROR, e.getMessage());
		}
	}

	public boolean hasNextId() {
		return (mIds != null) && mIds.hasMoreElements();
	}

	public TSyncId nextSyncId(boolean a_ExitOnError) {
		TSyncId id = mIds.nextElement();
		if (id != null && id.mItem instanceof PIMItem) {
			PIMItem item = (PIMItem) id.mItem;
			if (_ListIAdditionalPIM != null) {
				_ListIAdditionalPIM.load(item);
			}
			id.mHashcode = getHashCode(item, false);
			id.mItem = null;
		}
		return id;
	}

	public boolean hasNextFolderId() {
		return false;
	}

	public TSyncId nextFolderId() {
		return null;
	}

	public String nextId() {
		return null;
	}

	private PIMItem loadItem(String a_Id) {
		PIMItem item = _pimList.getItem(Long.parseLong(a_Id), true, _pimObjectEncoder.getFields());
		if (item != null && _ListIAdditionalPIM != null) {
			_ListIAdditionalPIM.load(item);
		}
		return item;
	}

	/** Decodes an entry into an item and writes it; @return the item's new change detector */
	private long write(PIMItem a_Item, boolean a_Update, TSyncItem a_Entry) throws SyncException {
		_pimObjectEncoder.decode(a_Update, a_Entry.Data, a_Item);
		PIMItem item = convertItemAfterDecode(0, a_Item);
		try {
			item.commit(_pimObjectEncoder.getFields());
		} catch (PIMException e) {
			throw new SyncException(SyncException.ITEM_CREATION_ERROR, e.getMessage());
		}
		if (_ListIAdditionalPIM != null) {
			_ListIAdditionalPIM.save(item, true);
		}
		return getHashCode(loadItem(item.getId()), true);
	}

	public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException {
		PIMItem item = _pimList.getItem(Long.parseLong(a_Id._id), false, _pimObjectEncoder.getFields());
		if (item == null) {
			throw new SyncException(SyncException.ITEM_NOT_FOUND);
		}
		return write(item, true, a_Entry);
	}

	public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException {
		PIMItem item = createItem();
		long hash = write(item, false, a_Entry);
		return new TSyncId(item.getId(), 0L, hash);
	}

	public void deleteEntry(TSyncId a_Id) throws SyncException {
		deleteEntry(a_Id._id);
	}

	public void deleteEntry(String a_Id) throws SyncException {
		PIMItem item = _pimList.getItem(Long.parseLong(a_Id), false, _pimObjectEncoder.getFields());
		if (item == null) {
			throw new SyncException(SyncException.ITEM_NOT_FOUND);
		}
		deleteItem(item);
	}

	public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException {
	}

	public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException {
		PIMItem item = loadItem(a_Id._id);
		if (item == null) {
			return null;
		}
		TSyncItem entry = new TSyncItem();
		entry.ClientId = a_Id._id;
		entry.Data = _pimObjectEncoder.encode(item);
		entry.EncodingType = _encodingContentType;
		entry.Display = getDisplayName(item);
		return entry;
	}

	public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException {
		return null;
	}

	public void itemStatus(TSyncId a_Id, int a_Status) {
	}

	public void itemStatus(TSyncId a_Id, String a_ServerId, int a_Status) {
	}

	public String getFilterRecord() {
		return null;
	}

	public TProperty[] getFilterFields() {
		return null;
	}

	public boolean sendDevInf() {
		return true;
	}

	public Object getParameters() {
		return _parameters;
	}

	public int getCount() {
		return _pimList.count();
	}

	public String getLocalName() {
		return _clientDbName;
	}

	public boolean hasMoreData() {
		return false;
	}
}
