package com.dalvato.sync.client.engine.engineclient;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.mapping.BMappingFactory;
import com.dalvato.utils.BSyncDBLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The local side of one database in a sync: its connector, its mapping (the ids and change
 * detectors of the last sync) and the changes found since: items added or updated, items deleted.
 */
public class BDataManager {
	private static final String TAG = "BDataManager - ";

	private IConnectorFactory mConnectorFactory;
	private boolean mServerMode;
	private int mDbId;
	private HashMap mParameters;
	private Object mContext;
	private IDataConnector mConnector;
	private IMapping mMapping;
	private TConnectorCapabilities mCapabilities;
	private int mSyncMode;
	private boolean mSlow;
	private ArrayList<TSyncId> mChanged = new ArrayList<TSyncId>();
	private ArrayList<TSyncId> mDeleted = new ArrayList<TSyncId>();
	private int mNextChanged;
	private int mNextDeleted;
	private long mStartDate;

	/**
	 * @param a_Parameters "UI" → connector parameters, "SYNC" → Boolean
	 * @param a_Context the android Context, handed to the connector
	 */
	public BDataManager(IConnectorFactory a_ConnectorFactory, Object a_Engine, boolean a_ServerMode, int a_DbId,
			Map a_Parameters, Object a_Unused, String a_ConnectionId, Object a_Context) {
		mConnectorFactory = a_ConnectorFactory;
		mServerMode = a_ServerMode;
		mDbId = a_DbId;
		mParameters = (a_Parameters == null) ? new HashMap() : new HashMap(a_Parameters);
		mContext = a_Context;
	}

	public int getDbId() {
		return mDbId;
	}

	public IDataConnector getConnector() {
		return mConnector;
	}

	/**
	 * Opens the connector and the mapping for a sync mode.
	 *
	 * @return true when the connector asks for a slow sync
	 */
	public boolean open(int a_SyncMode, boolean a_Resume) throws SyncException {
		mSyncMode = a_SyncMode;
		mStartDate = System.currentTimeMillis();
		try {
			mConnector = mConnectorFactory.newConnector(mDbId, mContext);
		} catch (IOException e) {
			throw new SyncException(SyncException.DATABASE_OPEN_ERROR, e.toString());
		}
		if (mConnector == null) {
			throw new SyncException(SyncException.DATABASE_NOT_FOUND);
		}
		mConnector.init(mParameters, null);
		mCapabilities = mConnector.getCapabilities();
		boolean slow = mConnector.open(a_SyncMode);
		mMapping = BMappingFactory.create(mContext, mDbId, mServerMode);
		mMapping.load();
		mSlow = PARSERENUM.SyncMode.isSlowMode(a_SyncMode);
		return slow;
	}

	public TConnectorCapabilities getCapabilities() {
		return mCapabilities;
	}

	/** The next pass sends every item (slow sync). */
	public void prepareItems() {
		mSlow = true;
	}

	public boolean isSlow() {
		return mSlow;
	}

	/**
	 * Lists the connector's items and compares them with the mapping: new ids are added items,
	 * other change detectors are updated items, ids no longer listed are deleted items. In a
	 * slow sync every item counts as updated and none as deleted.
	 */
	public void checkModifications(boolean a_Slow) throws SyncException {
		boolean slow = a_Slow || mSlow;
		mChanged.clear();
		mDeleted.clear();
		mNextChanged = 0;
		mNextDeleted = 0;
		mMapping.load();
		// the connectors are built to list twice in a pass: a first listing, then the one read
		mConnector.createListIds(slow, false, mMapping.getLastEndSyncDate());
		mConnector.createListIds(slow, false, mMapping.getLastEndSyncDate());
		TSyncId id;
		while (mConnector.hasNextId()) {
			id = mConnector.nextSyncId(false);
			if (id == null) {
				continue;
			}
			TSyncId old = mMapping.getAndRemove(id._id);
			if (old != null) {
				id.mSyncId = old.mSyncId;
			}
			if (slow) {
				id._state = (old == null) ? 1 : 2;
				mChanged.add(id);
			} else if (old == null) {
				id._state = 1;
				mChanged.add(id);
			} else if (old.getHashcode() != id.getHashcode()) {
				id._state = 2;
				mChanged.add(id);
			}
		}
		Iterator it = mMapping.getLastEntries();
		if (!slow && it != null) {
			while (it.hasNext()) {
				id = (TSyncId) it.next();
				id._state = 3;
				mDeleted.add(id);
			}
		}
		if (AppConfig.DEBUG) BSyncDBLogger.debug(TAG + mDbId + " changes: " + mChanged.size() + " / deletes: " + mDeleted.size());
	}

	/** @return the number of changes found by checkModifications */
	public int getItemsChanges() {
		return mChanged.size() + mDeleted.size();
	}

	public boolean hasNextReplaced() {
		return mNextChanged < mChanged.size();
	}

	/**
	 * @return the next added or updated item with its data, null at the end
	 */
	public TSyncItem getNextReplaced(int a_SizeMax) throws SyncException {
		while (mNextChanged < mChanged.size()) {
			TSyncId id = mChanged.get(mNextChanged++);
			TSyncItem item = mConnector.getEntry(id, a_SizeMax, false);
			if (item == null) {
				continue;
			}
			item.ClientId = id._id;
			item.ServerId = id.mSyncId;
			item.State = id._state;
			if (item.EncodingType == null && mCapabilities != null) {
				item.EncodingType = mCapabilities.ContentType;
			}
			return item;
		}
		return null;
	}

	/** @return the id of an item sent before, found by getNextReplaced or getNextDeleted */
	public TSyncId getSentId(String a_ClientId) {
		for (TSyncId id : mChanged) {
			if (id._id.equals(a_ClientId)) {
				return id;
			}
		}
		for (TSyncId id : mDeleted) {
			if (id._id.equals(a_ClientId)) {
				return id;
			}
		}
		return null;
	}

	public boolean hasNextDeleted() {
		return mNextDeleted < mDeleted.size();
	}

	/** @return the next deleted item's id, null at the end */
	public TSyncId getNextDeleted() {
		return (mNextDeleted < mDeleted.size()) ? mDeleted.get(mNextDeleted++) : null;
	}

	/** The server's status for an item sent: a success updates the mapping. */
	public void itemStatus(TSyncId a_Id, int a_Status) {
		itemStatus(a_Id, null, a_Status);
	}

	/** The server's status for an item sent, with the server id it gave it. */
	public void itemStatus(TSyncId a_Id, String a_ServerId, int a_Status) {
		if (a_Status >= 200 && a_Status < 300) {
			if (a_ServerId != null) {
				a_Id.mSyncId = a_ServerId;
			}
			if (a_Id._state == 3) {
				mMapping.delete(a_Id);
			} else {
				mMapping.update(a_Id);
			}
		}
		mConnector.itemStatus(a_Id, a_Status);
		mConnector.itemStatus(a_Id, a_ServerId, a_Status);
	}

	/**
	 * Writes an item the server sent: an update when its local id is known, else an add.
	 *
	 * @return the SyncML status: 200 updated, 201 added, 500 failed
	 */
	public int replaceEntry(TSyncItem a_Item) {
		try {
			String clientId = a_Item.ClientId;
			if (clientId == null && a_Item.ServerId != null) {
				clientId = mMapping.getItemIdWithSyncId(a_Item.ServerId);
			}
			if (clientId != null && mMapping.exist(clientId)) {
				a_Item.ClientId = clientId;
				TSyncId id = new TSyncId(clientId, a_Item.ServerId, 2, false, false);
				id.mHashcode = mConnector.replaceEntry(id, a_Item);
				mMapping.update(id);
				return PARSERENUM.RetCode.STATUS_OK;
			}
			TSyncId id = mConnector.addEntry(null, a_Item);
			if (id == null) {
				return PARSERENUM.RetCode.COMMAND_FAILED;
			}
			a_Item.ClientId = id._id;
			id.mSyncId = a_Item.ServerId;
			id._state = 1;
			mMapping.update(id);
			return PARSERENUM.RetCode.ADDED;
		} catch (SyncException e) {
			if (AppConfig.DEBUG) BSyncDBLogger.error(TAG + "replaceEntry", e);
			return PARSERENUM.RetCode.COMMAND_FAILED;
		}
	}

	/**
	 * Deletes an item the server deleted.
	 *
	 * @return the SyncML status: 200 deleted, 211 not found, 500 failed
	 */
	public int deleteEntry(String a_ClientId) {
		if (a_ClientId == null || !mMapping.exist(a_ClientId)) {
			return 211;
		}
		try {
			mConnector.deleteEntry(a_ClientId);
			mMapping.delete(new TSyncId(a_ClientId, null, 3, false, false));
			return PARSERENUM.RetCode.STATUS_OK;
		} catch (SyncException e) {
			if (AppConfig.DEBUG) BSyncDBLogger.error(TAG + "deleteEntry", e);
			return PARSERENUM.RetCode.COMMAND_FAILED;
		}
	}

	/** Deletes every local item (refresh from server). */
	public void deleteAll() throws SyncException {
		mConnector.createListIds(true, true, 0);
		mConnector.createListIds(true, true, 0);
		ArrayList<String> ids = new ArrayList<String>();
		while (mConnector.hasNextId()) {
			TSyncId id = mConnector.nextSyncId(false);
			if (id != null) {
				ids.add(id._id);
			}
		}
		for (String id : ids) {
			mConnector.deleteEntry(id);
		}
		mMapping.removeAll();
	}

	/** Records the server id of a local item. */
	public void replaceMapEntry(String a_ClientId, String a_SyncId, int a_Hashcode, int a_State) {
		TSyncId id = new TSyncId(a_ClientId, a_SyncId, a_State, false, false);
		id.mHashcode = a_Hashcode;
		mMapping.update(id);
	}

	public String getItemIdWithSyncId(String a_SyncId) {
		return mMapping.getItemIdWithSyncId(a_SyncId);
	}

	public void commitAll() {
		mMapping.commit();
	}

	public long getLastSyncDate() {
		return mMapping == null ? 0 : mMapping.getLastEndSyncDate();
	}

	/** @return the anchor of the last sync (its start date), 0 before the first one */
	public long getLastAnchor() {
		return mMapping == null ? 0 : mMapping.getLastStartSyncDate();
	}

	/** @return the anchor of this sync (its start date) */
	public long getNextAnchor() {
		return mStartDate;
	}

	public void dumpMapping() {
		if (mMapping != null) {
			mMapping.dump();
		}
	}

	/**
	 * Closes the database.
	 *
	 * @param a_Action 0: the sync ended, its dates are saved; else the connector only closes
	 */
	public void close(int a_Action, Object a_Unused1, Object a_Unused2, Object a_Unused3) {
		if (mConnector == null) {
			return;
		}
		try {
			if (a_Action == 0 && mMapping != null) {
				mMapping.commit();
				mMapping.setLastStartSyncDate(mStartDate);
				mMapping.setLastEndSyncDate(System.currentTimeMillis());
				mMapping.save();
			}
			mConnector.close(null);
		} catch (SyncException e) {
			if (AppConfig.DEBUG) BSyncDBLogger.error(TAG + "close", e);
		}
		mConnector.terminate();
		mConnector = null;
	}

	/** Forgets the mapping of a database: its next sync is a slow one. */
	public static void removeMapping(Object a_Context, int a_DbId) {
		BMappingFactory.create(a_Context, a_DbId, false).removeAll();
	}
}
