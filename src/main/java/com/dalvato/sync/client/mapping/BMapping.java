package com.dalvato.sync.client.mapping;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.BMappingBase;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.provider.Sync;
import com.dalvato.utils.BSyncDBLogger;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The mapping of one database kept in SyncProvider: per local item its server id and change
 * detector (Sync.Ids), and the dates of the last sync (Sync.LastSyncInf).
 */
public class BMapping extends BMappingBase {
	private static final String TAG = "BMapping - ";
	private static final String[] IDS_PROJECTION = { Sync.Ids.ITEMID, Sync.Ids.SYNCID, Sync.Ids.HASHCODE, Sync.Ids.STATUS };

	private ContentResolver mResolver;
	private int mDb;

	public BMapping(Object a_Context, int a_DbId, boolean a_Server) {
		super(a_Context, a_DbId, a_Server);
		mResolver = ((Context) a_Context).getContentResolver();
		mDb = a_DbId;
	}

	private String[] dbArgs() {
		return new String[] { mDbId };
	}

	private String[] itemArgs(String a_Id) {
		return new String[] { mDbId, a_Id };
	}

	private static final String WHERE_DB = Sync.Ids.DB_ID + "=?";
	private static final String WHERE_ITEM = Sync.Ids.DB_ID + "=? AND " + Sync.Ids.ITEMID + "=?";

	/** Reads the ids of the last sync into the map getAndRemove() and getLastEntries() use. */
	public void load() {
		_syncIdsMap = new HashMap();
		Cursor cursor = mResolver.query(Sync.Ids.CONTENT_URI, IDS_PROJECTION, WHERE_DB, dbArgs(), null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				TSyncId id = new TSyncId(cursor.getString(0), cursor.getString(1), cursor.getInt(3), false, false);
				id.mHashcode = cursor.getLong(2);
				_syncIdsMap.put(id._id, id);
			}
			cursor.close();
		}
		_empty = _syncIdsMap.isEmpty();
		cursor = mResolver.query(Sync.LastSyncInf.CONTENT_URI,
				new String[] { Sync.LastSyncInf.LAST_START_SYNC, Sync.LastSyncInf.LAST_END_SYNC }, Sync.LastSyncInf.DB_ID + "=?",
				dbArgs(), null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				_lastStartSyncDate = cursor.getLong(0);
				_lastEndSyncDate = cursor.getLong(1);
			}
			cursor.close();
		}
	}

	/** Saves the dates of the sync. */
	public void save() {
		ContentValues values = new ContentValues();
		values.put(Sync.LastSyncInf.LAST_START_SYNC, _lastStartSyncDate);
		values.put(Sync.LastSyncInf.LAST_END_SYNC, _lastEndSyncDate);
		if (mResolver.update(Sync.LastSyncInf.CONTENT_URI, values, Sync.LastSyncInf.DB_ID + "=?", dbArgs()) == 0) {
			values.put(Sync.LastSyncInf.DB_ID, mDb);
			mResolver.insert(Sync.LastSyncInf.CONTENT_URI, values);
		}
	}

	public void dump() {
		Cursor cursor = mResolver.query(Sync.Ids.CONTENT_URI, IDS_PROJECTION, WHERE_DB, dbArgs(), null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (AppConfig.DEBUG) BSyncDBLogger.debug(TAG + mDbId + ": " + cursor.getString(0) + " -> " + cursor.getString(1)
						+ " hash " + cursor.getLong(2));
			}
			cursor.close();
		}
	}

	public void add(TSyncId a_SyncId) {
		update(a_SyncId);
	}

	public void delete(TSyncId a_SyncId) {
		mResolver.delete(Sync.Ids.CONTENT_URI, WHERE_ITEM, itemArgs(a_SyncId._id));
	}

	public void removeAll() {
		mResolver.delete(Sync.Ids.CONTENT_URI, WHERE_DB, dbArgs());
		mResolver.delete(Sync.LastSyncInf.CONTENT_URI, Sync.LastSyncInf.DB_ID + "=?", dbArgs());
		_lastStartSyncDate = 0;
		_lastEndSyncDate = 0;
		_empty = true;
	}

	public void removeWithValue(String a_Value) {
		mResolver.delete(Sync.Ids.CONTENT_URI, WHERE_DB + " AND " + Sync.Ids.SYNCID + "=?", new String[] { mDbId, a_Value });
	}

	/**
	 * Writes one item's row, created when missing.
	 *
	 * @param a_Key local id
	 * @param a_SyncId server id (kept when null)
	 * @param a_Hashcode change detector
	 * @param a_Status item state
	 */
	public void update(String a_Key, String a_SyncId, long a_Hashcode, int a_Status) {
		ContentValues values = new ContentValues();
		if (a_SyncId != null) {
			values.put(Sync.Ids.SYNCID, a_SyncId);
		}
		values.put(Sync.Ids.HASHCODE, a_Hashcode);
		values.put(Sync.Ids.STATUS, a_Status);
		if (mResolver.update(Sync.Ids.CONTENT_URI, values, WHERE_ITEM, itemArgs(a_Key)) == 0) {
			values.put(Sync.Ids.DB_ID, mDb);
			values.put(Sync.Ids.ITEMID, a_Key);
			mResolver.insert(Sync.Ids.CONTENT_URI, values);
		}
		_empty = false;
	}

	@Override
	public void update(TSyncId a_SyncId) {
		update(a_SyncId.getId(), a_SyncId.mSyncId, a_SyncId.getHashcode(), a_SyncId.getStatus());
	}

	/** Writes every buffered change. */
	public void commit() {
		Iterator it = new HashMap(_syncIds).keySet().iterator();
		while (it.hasNext()) {
			commit((String) it.next());
		}
	}

	/** Sets the server id of a local item that has a row. */
	public void updateSyncId(String a_Key, String a_SyncId) {
		ContentValues values = new ContentValues();
		values.put(Sync.Ids.SYNCID, a_SyncId);
		mResolver.update(Sync.Ids.CONTENT_URI, values, WHERE_ITEM, itemArgs(a_Key));
	}

	public boolean exist(String a_Key) {
		Cursor cursor = mResolver.query(Sync.Ids.CONTENT_URI, IDS_PROJECTION, WHERE_ITEM, itemArgs(a_Key), null);
		boolean exist = false;
		if (cursor != null) {
			exist = cursor.getCount() > 0;
			cursor.close();
		}
		return exist;
	}

	public String getItemIdWithSyncId(String a_SyncId) {
		String itemId = null;
		Cursor cursor = mResolver.query(Sync.Ids.CONTENT_URI, IDS_PROJECTION, WHERE_DB + " AND " + Sync.Ids.SYNCID + "=?",
				new String[] { mDbId, a_SyncId }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				itemId = cursor.getString(0);
			}
			cursor.close();
		}
		return itemId;
	}
}
