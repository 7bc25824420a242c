package com.dalvato.sync.client.engine.engineclient;

/**
 * Identity of one item in a sync: its local id, its server id, its change state (1 added,
 * 2 updated, 3 deleted) and what detects its changes (a modification date or a hash code).
 */
public class TSyncId {
	public String _id;
	public String mSyncId;
	public int _state;
	public boolean mUseServerId;
	public long mDate;
	public long mHashcode;
	/** the loaded item, when the connector read it while listing ids */
	public Object mItem;

	public TSyncId(String a_Id, long a_Date, long a_Hashcode) {
		_id = a_Id;
		mDate = a_Date;
		mHashcode = a_Hashcode;
	}

	/** Date-detected item (the third argument is unused). */
	public TSyncId(String a_Id, long a_Date, Object a_Unused) {
		this(a_Id, a_Date, 0L);
	}

	/** Item whose hash code is the item's own. */
	public TSyncId(String a_Id, Object a_Item) {
		_id = a_Id;
		mItem = a_Item;
		mHashcode = (a_Item == null) ? 0 : a_Item.hashCode();
	}

	public TSyncId(String a_Id, String a_SyncId, int a_State, boolean a_UseServerId, boolean a_Unused) {
		_id = a_Id;
		mSyncId = a_SyncId;
		_state = a_State;
		mUseServerId = a_UseServerId;
	}

	public String getId() {
		return _id;
	}

	/** @return the change detector: the hash code, or the modification date when no hash is kept */
	public long getHashcode() {
		return (mHashcode != 0) ? mHashcode : mDate;
	}

	public int getStatus() {
		return _state;
	}
}
