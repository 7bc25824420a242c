package com.dalvato.sync.client.engine.engineserver;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.BDataManager;
import com.dalvato.sync.client.engine.engineclient.CLIENTENUM;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncInf;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.utils.BSyncDBLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * The class <code>BSyncServerDataAccess</code> manages a remote server.<br>
 * It implements all the necessary access to a remote server.
 * 
 */
public class BSyncServerDataAccess
{
	private static final String TAG = "BSyncServerDataAccess - ";
	/**
	 * The database manager.
	 */
	private BDataManager mDataManager;

	/**
	 * Flag to indicate that a slow sync is done.
	 */
	private boolean mSlowSync;
	/**
	 * Map cmds key is an id local
	 */
	private HashMap<String, TSyncItem> mClientIdCmdsMap;

	/**
	 * Total items number.
	 */
	private int mTotalItem;

	/**
	 * Number of send item.
	 */
	private int mItemCount;

	/**
	 * Suspend the get all item.
	 */
	private boolean mSuspend;

	/**
	 * Database parameters.
	 * @see TDataBaseParameters
	 */
	private TDataBaseParameters mDatabaseParameters;

	/**
	 * Event informations.
	 * @see TSyncInf
	 * @see ISyncEvent
	 */
	private TSyncInf mEventInf;

	/**
	 * Synchronisation events.
	 */
	private ISyncEvent mSyncEvent;

	/**
	 * New items loaded.
	 * @see TSyncItem
	 */
	private ArrayList<TSyncItem> mNewItems;

	/**
	 * Constructs a remote server data access.
	 * @param a_ConnectorFactory Connector factory to access the database.
	 * @param a_Database The current database.
	 * @param a_ConnectionId A connectionId.
	 * @param a_UI A user interface object (may be null)
	 * @throws IOException
	 * @throws SyncException if open failed
	 * @see IConnectorFactory
	 * @see TDataBaseParameters
	 */
	public BSyncServerDataAccess(IConnectorFactory a_ConnectorFactory, TDataBaseParameters a_Database,
			String a_ConnectionId, Object a_UI) throws IOException, SyncException
	{
		if (AppConfig.DEBUG)
		{
			BSyncDBLogger.debug(TAG);
		}
		mDatabaseParameters = a_Database;

		HashMap<String, Object> connectProp = new HashMap<String, Object>();

		if (mDatabaseParameters.ConnectorParameters != null)
		{
			// Connector parameters are handed to the data manager under the key "UI".
			connectProp.put("UI", mDatabaseParameters.ConnectorParameters);
		}
		mDataManager = new BDataManager(a_ConnectorFactory, null, true, a_Database.DbId, connectProp,
				null, a_ConnectionId, a_UI);

		try
		{
			mDataManager.open(mDatabaseParameters.nSyncTask, false);
		}
		catch (Exception e)
		{
			// On a failed open the manager is closed with action 1, and any exception is replaced
			// by SyncException(5).
			close(1);
			throw new SyncException(SyncException.DATABASE_OPEN_ERROR);
		}
	}

	/**
	 * Get the current database id.
	 * @return The database is.
	 */
	public int getDbId()
	{
		return mDatabaseParameters.DbId;
	}

	/**
	 * Number of items.
	 * @return The number of items on this database.
	 */
	public int getNumberOfChanges()
	{
		return mTotalItem;
	}

	/**
	 * Get the last synchronisation date
	 * @return the last synchronisation date.
	 */
	public long getLastsyncDate()
	{
		return mDataManager.getLastSyncDate();
	}

	/**
	 * Is this is a resuming.
	 * @return always FALSE, no resume.
	 */
	public boolean isResuming()
	{
		return false;
	}

	/**
	 * Open the data access.
	 * @param a_SyncMode The sync modes.
	 * @throws SyncException
	 */
	public void open(int a_SyncMode) throws SyncException
	{
		// Slow mode creates no map, so deleted items are not loaded, non-new changes are dropped
		// in loadItems and getAndRemoveItem returns null.
		if (PARSERENUM.SyncMode.isSlowMode(a_SyncMode))
		{
			mSlowSync = true;
			mDataManager.prepareItems();
		}
		else
		{
			mSlowSync = false;

			mClientIdCmdsMap = new HashMap<String, TSyncItem>();
		}

		mDataManager.checkModifications(false);
		mTotalItem = mDataManager.getItemsChanges();

		// With no changes nothing is loaded and the new-item list stays empty.
		if (mTotalItem == 0)
		{
			mNewItems = new ArrayList<TSyncItem>();
		}
		else
		{
			mNewItems = new ArrayList<TSyncItem>(mTotalItem);

			if (!PARSERENUM.SyncMode.isSlowMode(a_SyncMode))
			{
				mDataManager.commitAll();
				loadDeletedItems();
			}
			loadItems();
		}
	}

	/**
	 * Close the data access.
	 * @param a_Action The action to do : commit or cancel the database.
	 */
	public void close(int a_Action)
	{
		mDataManager.close(a_Action, null, null, null);

		if (AppConfig.DEBUG)
		{
			BSyncDBLogger.debug(TAG + "DUMP MAPPING REMOTE");
			mDataManager.dumpMapping();
		}
	}

	/**
	 * Load all deleted items.
	 * Used internally
	 * @see TSyncId
	 */
	private void loadDeletedItems()
	{
		TSyncId syncId = mDataManager.getNextDeleted();

		if (syncId != null)
		{
			do
			{
				TSyncItem cmdsServer = new TSyncItem();
				cmdsServer.ClientId = syncId.getId();
				cmdsServer.SyncId = syncId.mSyncId;
				cmdsServer.State = 3;

				if (AppConfig.DEBUG)
				{
					BSyncDBLogger.debug(TAG + "loadDeletedItems, localId = " + cmdsServer.SyncId
							+ ", remoteId = " + cmdsServer.ClientId);
				}
				// Keyed by SyncId, the id shared with the client, so getAndRemoveItem can look
				// items up by the client's id.
				mClientIdCmdsMap.put(cmdsServer.SyncId, cmdsServer);
				syncId = mDataManager.getNextDeleted();
			} while (syncId != null);
		}
	}

	/**
	 * Load new items and replaced items.
	 * Used internally
	 */
	private void loadItems()
	{
		TSyncItem cmdsServer = null;
		boolean bErreur;
		// A SyncException on one item counts it as processed and fetches the next; the loop ends
		// on the first fetch without error, including a null end-of-items.
		do
		{
			bErreur = false;
			try
			{
				cmdsServer = mDataManager.getNextReplaced(-1);
				// In slow mode each fetched item is committed at once.
				if (mSlowSync)
				{
					mDataManager.commitAll();
				}
			}
			catch (SyncException ex)
			{
				if (AppConfig.DEBUG)
				{
					BSyncDBLogger.error(ex);
				}
				mItemCount++;
				bErreur = true;
			}
		} while (bErreur);

		if (cmdsServer != null)
		{
			// The first item is counted unless it is the one mEventInf already reported.
			if (cmdsServer.ClientId != null
					&& (mEventInf == null || mEventInf.ItemId == null || !mEventInf.ItemId
							.equals(cmdsServer.ClientId)))
			{
				mItemCount++;
			}
		}

		if (cmdsServer != null)
		{
			do
			{
				if (cmdsServer != null)
				{
					if (mEventInf != null)
					{
						mEventInf.Display = cmdsServer.Display;
						mEventInf.ItemId = cmdsServer.ClientId;
					}
					// State 1 items go to the new-item list; others are keyed by SyncId, or
					// dropped with a warning when there is no map or no SyncId.
					if (cmdsServer.State == 1)
					{
						mNewItems.add(cmdsServer);
					}
					else if (mClientIdCmdsMap == null || cmdsServer.SyncId == null)
					{
						if (AppConfig.DEBUG)
						{
							BSyncDBLogger.debug(TAG + "loadItems WARNING UNKNOWN SYNCID, remoteId = "
									+ cmdsServer.ClientId + "syncId = " + cmdsServer.SyncId);
						}
					}
					else
					{
						mClientIdCmdsMap.put(cmdsServer.SyncId, cmdsServer);
					}
				}
				if (mEventInf != null)
				{
					mEventInf.SendedItem = mItemCount;
					mEventInf.ItemCount = mTotalItem;
				}

				if (mSyncEvent != null)
				{
					mSyncEvent.event(CLIENTENUM.SyncState.SENDING_ITEMS,
							mDatabaseParameters.DbId, mEventInf);
				}
				if (mEventInf != null)
				{
					mEventInf.clear();
				}
				do
				{
					bErreur = false;
					try
					{
						cmdsServer = mDataManager.getNextReplaced(-1);
						if (mSlowSync)
						{
							mDataManager.commitAll();
						}
					}
					catch (SyncException ex)
					{
						if (AppConfig.DEBUG)
						{
							BSyncDBLogger.error(ex);
						}
						mItemCount++;
						bErreur = true;
					}
				} while (bErreur);

				if (cmdsServer != null)
				{
					mItemCount++;
				}
			} while ((cmdsServer != null) && !mSuspend);

			// Progress is raised to the total at the end so the listener sees completion, e.g. 8
			// counted of 10 becomes 10.
			if ((cmdsServer == null) && (mItemCount < mTotalItem))
			{
				mItemCount = mTotalItem;
			}
		}
	}

	/**
	 * Get all new item receives.
	 * @return An array of items, may be null.
	 */
	public TSyncItem[] getAndRemoveNewItems()
	{
		TSyncItem cmdsServer[] = null;
		if (mNewItems == null || mNewItems.size() == 0)
		{
			cmdsServer = null;
		}
		else
		{
			cmdsServer = new TSyncItem[mNewItems.size()];
			mNewItems.toArray(cmdsServer);
			// The list is dropped after the first call, so later calls return null.
			mNewItems = null;
		}
		return cmdsServer;
	}

	/**
	 * Add an entry in the map. Does nothing.
	 * @param a_Items The item to add in the map.
	 * @see TSyncItem
	 */
	public void addMapEntry(TSyncItem a_Items)
	{
	}

	/**
	 * Replace an item in a map.
	 * @param a_Item The right entry.
	 * @see TSyncItem
	 */
	public void replaceMapEntry(TSyncItem a_Item)
	{
		if (AppConfig.DEBUG)
		{
			BSyncDBLogger.debug(TAG + "replaceMapEntry, localId = " + a_Item.SyncId + ", remoteId = "
					+ a_Item.ClientId);
		}
		mDataManager.replaceMapEntry(a_Item.ClientId, a_Item.SyncId, 0, 0);
	}

	/**
	 * Remove an entry in the map. Does nothing.
	 * @param a_Item The right entry.
	 * @see TSyncItem
	 */
	public void removeMapEntry(TSyncItem a_Item)
	{
	}

	/**
	 * Add a new new item locally on the remote server.
	 * @param a_Item The right entry.
	 * @return The item return code {@link BSyncClientDataAccess}
	 * @throws IOException
	 * @see TSyncItem
	 */
	public int addItem(TSyncItem a_Item) throws IOException
	{
		if (AppConfig.DEBUG)
		{
			BSyncDBLogger.debug(TAG + "add " + a_Item.SyncId);
		}
		int retCode = mDataManager.replaceEntry(a_Item);

		// The item goes back into the map so getItems later sends it to the client.
		if (a_Item.UpdateClientItem && mClientIdCmdsMap != null)
		{
			if (AppConfig.DEBUG)
			{
				BSyncDBLogger.debug(TAG + "update after add localId = " + a_Item.SyncId);
			}
			mClientIdCmdsMap.put(a_Item.SyncId, a_Item);
		}

		return retCode;
	}

	/**
	 * Update an new item locally on the server.
	 * @param a_Item The right entry.
	 * @return The item return code {@link BSyncClientDataAccess}
	 * @throws IOException
	 * @see TSyncItem
	 */
	public int updateItem(TSyncItem a_Item) throws IOException
	{
		if (AppConfig.DEBUG)
		{
			BSyncDBLogger.debug(TAG + "updateItem " + a_Item.ClientId);
		}

		// A missing ClientId is looked up from SyncId through the mapping.
		if (a_Item.ClientId == null)
		{
			if (AppConfig.DEBUG)
			{
				BSyncDBLogger.debug(TAG + "update after update localId = " + a_Item.SyncId);
			}

			a_Item.ClientId = mDataManager.getItemIdWithSyncId(a_Item.SyncId);
		}

		int retCode = mDataManager.replaceEntry(a_Item);

		if (a_Item.UpdateClientItem && mClientIdCmdsMap != null)
		{
			mClientIdCmdsMap.put(a_Item.SyncId, a_Item);
		}
		return retCode;
	}

	/**
	 * Delete an item locally on the server.
	 * @param a_Item The right entry.
	 * @return The item return code {@link BSyncClientDataAccess}
	 * @throws IOException
	 */
	public int deleteItem(TSyncItem a_Item) throws IOException
	{
		a_Item.setIdForServer();

		String itemId = mDataManager.getItemIdWithSyncId(a_Item.SyncId);

		if (AppConfig.DEBUG)
		{
			BSyncDBLogger.debug(TAG + "deleteItem localId = " + a_Item.SyncId + ", remoteId = " + itemId);
		}

		return mDataManager.deleteEntry(itemId);
	}

	/**
	 * Get an item thru its database identifier and remove this item of the map.
	 * @param a_ClientId Id the client item.
	 * @return The item inside the map, may be null.
	 * @see TSyncItem
	 */
	public TSyncItem getAndRemoveItem(String a_ClientId)
	{
		// Always null in slow mode or after getItems, since the map is then null.
		return mClientIdCmdsMap == null ? null : mClientIdCmdsMap.remove(a_ClientId);
	}

	/**
	 * Get the remaining items in the map.
	 * @return An array of items, may be null.
	 * @see TSyncItem
	 */
	public TSyncItem[] getItems()
	{
		TSyncItem[] cmdsServer;

		if (mClientIdCmdsMap == null)
		{
			cmdsServer = null;
		}
		else
		{
			Collection<TSyncItem> c = mClientIdCmdsMap.values();
			// An empty map gives null, not an empty array.
			if (c.size() > 0)
			{
				cmdsServer = new TSyncItem[c.size()];
				c.toArray(cmdsServer);
			}
			else
			{
				cmdsServer = null;
			}
			// The map is released, so later getAndRemoveItem and getItems calls return null.
			mClientIdCmdsMap = null;
		}
		return cmdsServer;
	}
}
