package com.dalvato.sync.client.engine.engineserver;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.CLIENTENUM;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncInf;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.engineserver.comparison.BComparisonResult;
import com.dalvato.sync.client.engine.engineserver.comparison.IItemStrategy;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.utils.BSyncDBLogger;

import java.io.IOException;

/**
 * The abstract class <code>BSyncMode</code> defines the base of the sync modes.<br>
 * It implements the algorithm common to all sync modes.
 * See {@link SRVENUM.AlertMode}
 */
public abstract class BSyncMode
{
/**
 * Debug tag.
 */
	private static final String TAG = "BSyncMode - ";

	/**
	 * Sync mode.
	 */
	protected int mSyncMode;

	/**
	 * Synchronization event.
	 */
	protected ISyncEvent mSyncEvent;

	/**
	 * Manage all remote request.
	 */
	protected BSyncServerDataAccess mDataServer;

	/**
	 * Manage all local request.
	 */
	protected BSyncClientDataAccess mDataClient;

	/**
	 * Decides, per client add or replace, which side's version wins; its results drive processAdd
	 * and processReplace.
	 */
	protected IItemStrategy mItemStrategy;

	/**
	 * Number of item send. (for event)
	 * @see ISyncEvent
	 */

	protected int mItemCount;
	/**
	 * true if NOC is already send.
	 */
	protected boolean mNocSended;

	/**
	 * Construct an sync mode
	 * @param a_SyncMode The sync mode of construct
	 * @param a_ItemStrategy The strategy used to compare items
	 * @param a_ServerDataAccess The remote server data access
	 * @param a_ClientDataAccess The local client data access.
	 * See {@link SRVENUM.AlertMode}
	 */
	public BSyncMode(int a_SyncMode, IItemStrategy a_ItemStrategy, BSyncServerDataAccess a_ServerDataAccess, BSyncClientDataAccess a_ClientDataAccess)
	{
		mSyncMode = a_SyncMode;
		mDataServer = a_ServerDataAccess;
		mDataClient = a_ClientDataAccess;
		mItemStrategy = a_ItemStrategy;
	}

	/**
	 * Open the manager.
	 * @param a_SyncEvent the synchronisation event.
	 * @throws SyncException
	 */
	public void open(ISyncEvent a_SyncEvent) throws SyncException
	{
		if (AppConfig.DEBUG)
		{
			BSyncDBLogger.debug(TAG + "open remote connector");
		}
		mSyncEvent = a_SyncEvent;
		// Progress counting restarts at zero for each opened sync.
		mItemCount = 0;
		mNocSended = false;

		try
		{
			mDataServer.open(mSyncMode);
		}
		catch (SyncException ex)
		{
			// Only the remote side is open at this point, so it alone is closed with action 2
			// before the error is rethrown.
			mDataServer.close(2);
			throw ex;
		}

		if (AppConfig.DEBUG)
		{
			BSyncDBLogger.debug(TAG + "open local connector");
		}

		try
		{
			mDataClient.open(mSyncEvent, mSyncMode);
		}
		catch (SyncException ex)
		{
			// The remote side is already open, so both sides are closed with action 2 before the
			// error is rethrown.
			mDataServer.close(2);
			mDataClient.close(2);
			throw ex;
		}
	}

	/**
	 * Close the manager.
	 * @param a_Action Action done. (commit or cancel)
	 */
	public void close(int a_Action)
	{
		mDataServer.close(a_Action);
		mDataClient.close(a_Action);
	}

	/**
	 * Method for the algorithm of sync.
	 * @return true if success
	 * @throws SyncException
	 * @throws IOException
	 */
	public abstract boolean processAll() throws SyncException, IOException;

	/**
	 * Status hook, does nothing here.
	 * May be overridden by a subclass.
	 * @param a_SyncItem Informations about the item.
	 * @param a_Equal TRUE if compared items are equals.
	 */
	protected void addStatus(TSyncItem a_SyncItem, boolean a_Equal)
	{

	}

	/**
	 * Status hook, does nothing here.
	 * May be overridden by a subclass.
	 * @param a_SyncItem Informations about the item.
	 * @param a_RetCode The status code.
	 */
	protected void addStatus(TSyncItem a_SyncItem, int a_RetCode)
	{
	}

	/**
	 * Status hook, does nothing here.
	 * May be overridden by a subclass.
	 * @param a_SyncItem Result item.
	 */
	protected void addStatus(TSyncItem a_SyncItem)
	{

	}

	/**
	 * Apply a server item on the client.
	 * Used by the subclass.
	 * @param a_AddToClient Information about the item to add on client.
	 * @throws IOException
	 */
	protected void processOnClient(TSyncItem a_AddToClient) throws IOException
	{
		if (a_AddToClient != null)
		{
			// Event 13 is sent before the first item applied on the client, carrying the server
			// change total; open() clears the flag for the next sync.
			if (!mNocSended)
			{
				mNocSended = true;

				if (mSyncEvent != null)
				{
					TSyncInf oInf = new TSyncInf();
					oInf.ItemCount = mDataServer.getNumberOfChanges();
					mSyncEvent.event(CLIENTENUM.SyncState.RECEIVING_NUMBER_OF_CHANGES, mDataServer.getDbId(), oInf);
				}
			}

			// A null ClientId means the client has no copy yet, so the item is added; state 3
			// deletes; any other state replaces.
			if (a_AddToClient.ClientId == null)
			{
				mDataClient.add(a_AddToClient);
			}
			else if (a_AddToClient.State == 3)
			{
				mDataClient.delete(a_AddToClient);
			}
			else
			{
				mDataClient.replace(a_AddToClient);
			}

			if (mSyncEvent != null)
			{
				TSyncInf oInf = new TSyncInf();
				oInf.ItemCount = mDataServer.getNumberOfChanges();
				oInf.SendedItem = mItemCount;
				oInf.Display = a_AddToClient.Display;

				mSyncEvent.event(CLIENTENUM.SyncState.RECEIVING_ITEMS, mDataServer.getDbId(), oInf);
				// The count only grows when a listener is set.
				mItemCount++;
			}
		}
	}

	/**
	 * Apply server items on the client.
	 * Used by the subclass.
	 * @param a_AddToClient An array of item to update on client
	 * @throws IOException
	 */
	protected void processOnClient(TSyncItem[] a_AddToClient) throws IOException
	{
		if (a_AddToClient != null)
		{
			if (AppConfig.DEBUG)
			{
				BSyncDBLogger.debug(TAG + "processOnClient - count = " + a_AddToClient.length);
			}
			for (int i = 0; i < a_AddToClient.length; i++)
			{
				// Ids are switched to the client's view before each item is applied.
				a_AddToClient[i].setIdForClient();
				processOnClient(a_AddToClient[i]);
			}
		}
	}

	/**
	 * Add an item on the remote.
	 * Used internally.
	 * @param a_CmdClient Information about the item to add.
	 * @throws IOException
	 */
	private void processAdd(TSyncItem a_CmdClient) throws IOException
	{
		if (AppConfig.DEBUG)
		{
			BSyncDBLogger.debug(TAG + "processAdd - serverAdd, localId = " + a_CmdClient.ClientId);
		}

		// Ids are switched to the server's view before the remote add; addMapEntry does nothing in
		// BSyncServerDataAccess.
		a_CmdClient.setIdForServer();
		addOnRemote(a_CmdClient);
		mDataServer.addMapEntry(a_CmdClient);
	}

	/**
	 * Add an item on the remote and report its status to the client.
	 * Used internally.
	 * @param a_CmdClient Information about the item to add.
	 * @throws IOException
	 */
	private void addOnRemote(TSyncItem a_CmdClient) throws IOException
	{
		int retCode = mDataServer.addItem(a_CmdClient);
		// The remote add's return code is reported back to the client as this item's status.
		mDataClient.itemStatus(new TSyncId(a_CmdClient.ClientId, a_CmdClient.SyncId, 0, false, true), retCode);

		if (mSyncEvent != null)
		{
			TSyncInf oInf = new TSyncInf();
			oInf.ItemCount = mDataClient.getNumberOfChanges();
			oInf.SendedItem = mItemCount;
			oInf.Display = a_CmdClient.Display;
			mSyncEvent.event(CLIENTENUM.SyncState.SENDING_ITEMS, mDataClient.getDbId(), oInf);
			mItemCount++;
		}
	}

	/**
	 * Add an item on the server after comparison with the server items.
	 * Used internally.
	 * @param a_CmdsServer Items on the server
	 * @param a_CmdClient Information about the item to add on the server after comparison with items
	 *        on server
	 * @param a_ModificationRule Rule for modification (date modification for example)
	 * @throws IOException
	 */
	private void processAdd(TSyncItem[] a_CmdsServer, TSyncItem a_CmdClient, int a_ModificationRule)
			throws IOException
	{
		// Each non-null field of the result is handled on its own, in this order; several may be
		// set for one client item.
		BComparisonResult result = mItemStrategy.compare(a_ModificationRule, a_CmdClient, a_CmdsServer);

		if (result.mClientError != null)
		{
			addStatus(result.mClientError, CLIENTENUM.SyncRetCode.SML_RESP_CONFLICT);
		}

		if (result.mServerCancel != null)
		{
			addStatus(result.mServerCancel, CLIENTENUM.SyncRetCode.SML_RESP_NOT_EXECUTED);
		}

		if (result.mIdentical != null)
		{
			if (AppConfig.DEBUG)
			{
				BSyncDBLogger.debug(TAG + "processAdd - identical, localId = " + result.mIdentical.SyncId
						+ ", remoteId = " + result.mIdentical.ClientId);
			}
			mDataServer.replaceMapEntry(result.mIdentical);
			addStatus(result.mIdentical, true);
		}

		if (result.mClientReplace != null)
		{
			if (AppConfig.DEBUG)
			{
				BSyncDBLogger.debug(TAG + "processAdd - clientReplace, localId = "
						+ result.mClientReplace.SyncId + ", remoteId = " + result.mClientReplace.ClientId);
			}
			// processOnClient reads ClientId as the client item id, so ClientId takes SyncId for
			// that call and gets its saved value back afterwards; ServerId keeps that value.
			String subId = result.mClientReplace.ClientId;
			result.mClientReplace.ServerId = subId;

			result.mClientReplace.ClientId = result.mClientReplace.SyncId;
			processOnClient(result.mClientReplace);
			result.mClientReplace.ClientId = subId;

			if (result.mClientReplace.ConflictResolution != 0)
			{
				addStatus(result.mClientReplace);
			}

			// Only in slow sync mode for this sync
			if (PARSERENUM.SyncMode.isSlowMode(mSyncMode))
			{
				// The mapping is only rewritten here in slow sync mode.
				mDataServer.replaceMapEntry(result.mClientReplace);
			}
		}

		if (result.mClientAdd != null)
		{
			if (AppConfig.DEBUG)
			{
				BSyncDBLogger.debug(TAG + "processAdd - clientAdd, remoteId = " + result.mClientAdd.ClientId);
			}
			// A null ClientId makes processOnClient add a new client item; whatever ClientId holds
			// after the add becomes SyncId, then ClientId is restored so the map pairs both ids.
			String subId = result.mClientAdd.ClientId;
			result.mClientAdd.ServerId = subId;
			result.mClientAdd.ClientId = null;
			processOnClient(result.mClientAdd);
			result.mClientAdd.SyncId = result.mClientAdd.ClientId;
			result.mClientAdd.ClientId = subId;
			mDataServer.replaceMapEntry(result.mClientAdd);
		}

		if (result.mServerAdd != null)
		{
			if (AppConfig.DEBUG)
			{
				BSyncDBLogger.debug(TAG + "processAdd - serverAdd, localId = " + result.mServerAdd.SyncId
						+ ", remoteId = " + result.mServerAdd.ClientId);
			}
			result.mServerAdd.setIdForServer();
			addOnRemote(result.mServerAdd);
		}

		if (result.mServerReplace != null)
		{
			if (AppConfig.DEBUG)
			{
				BSyncDBLogger.debug(TAG + "processAdd - serverReplace, localId = " + result.mServerReplace.SyncId
						+ ", remoteId = " + result.mServerReplace.ClientId);
			}

			mDataServer.updateItem(result.mServerReplace);
			mDataServer.replaceMapEntry(result.mServerReplace);
		}
	}

	/**
	 * Replace an item on the server, resolving conflicts with server changes.
	 * Used internally.
	 * @param a_CmdClient Information about the item received from the local.
	 * @param a_ModificationRule Rule for modification (date modification for example)
	 * @throws IOException
	 */
	private void processReplace(TSyncItem a_CmdClient, int a_ModificationRule) throws IOException
	{
		if (AppConfig.DEBUG)
		{
			BSyncDBLogger.debug(TAG + "processReplace - clientReplace, localId = " + a_CmdClient.ClientId);
		}

		// Removing the server entry keeps getItems from sending it to the client again at the end
		// of processAddReplace.
		TSyncItem pOldCmdsServer = mDataServer.getAndRemoveItem(a_CmdClient.ClientId);

		if (pOldCmdsServer != null)
		{
			//Modification sur le server differente de la suppresion
			if (pOldCmdsServer.State == 2)
			{
				// Codes used below: 0 applies the resolved item on both sides, 1 on the client
				// only, 2 on the server only, 3 keeps both versions, 4 only reports status 200.
				TSyncItem resolveEntry = mItemStrategy.resolveConflict(pOldCmdsServer, a_CmdClient, a_ModificationRule);

				switch (resolveEntry.ConflictResolution)
				{
					case 0:
					{
						// Replace client by server and update the server
						String subId = resolveEntry.ClientId;
						resolveEntry.ServerId = subId;
						resolveEntry.ClientId = resolveEntry.SyncId;
						processOnClient(resolveEntry);
						resolveEntry.ClientId = subId;
						mDataServer.updateItem(resolveEntry);
						break;
					}
					case 1:
					{
						// Replace client by server only
						addStatus(resolveEntry, CLIENTENUM.SyncRetCode.SML_RESP_OK);
						String subId = resolveEntry.ClientId;
						resolveEntry.ServerId = subId;
						resolveEntry.ClientId = resolveEntry.SyncId;
						processOnClient(resolveEntry);
						resolveEntry.ClientId = subId;
						break;
					}
					case 2:
						mDataServer.updateItem(resolveEntry);
						break;
					case 3:
						// Both versions are kept: the server's goes to the client and the client's
						// is added on the remote.
						processOnClient(pOldCmdsServer);
						addOnRemote(a_CmdClient);
						break;
					case 4:
						addStatus(resolveEntry, CLIENTENUM.SyncRetCode.SML_RESP_OK);
						break;
					default:
						break;
				}
			}
			else
			{
				// The server entry is a delete, so the client's version is added back on the
				// remote.
				addStatus(a_CmdClient, CLIENTENUM.SyncRetCode.SML_RESP_OK);
				a_CmdClient.setIdForServer();
				addOnRemote(a_CmdClient);
				mDataServer.replaceMapEntry(a_CmdClient);
			}
		}
		else
		{
			// No pending server change for this item, so the client's replace goes straight to the
			// server.
			a_CmdClient.setIdForServer();
			mDataServer.updateItem(a_CmdClient);
		}

		if (mSyncEvent != null)
		{
			TSyncInf oInf = new TSyncInf();
			oInf.ItemCount = mDataClient.getNumberOfChanges();
			oInf.SendedItem = mItemCount;
			mSyncEvent.event(CLIENTENUM.SyncState.SENDING_ITEMS, mDataClient.getDbId(), oInf);
			mItemCount++;
		}
	}

	/**
	 * Process add/replace of item modified.
	 * Used internally.
	 * @param a_CmdsServer An array of new item on server
	 * @throws IOException
	 */
	protected void processAddReplace(TSyncItem[] a_CmdsServer) throws IOException
	{
		int modificationRule = SRVENUM.AlertMode.getModificationRule(mSyncMode);
		TSyncItem cmdServer;

		// No new item on the server
		if ((a_CmdsServer == null) || (a_CmdsServer.length == 0))
		{
			if (AppConfig.DEBUG)
			{
				BSyncDBLogger.debug(TAG + "processAddReplace, new server item = 0");
			}

			// Without new server items, client adds go straight to the remote with no comparison.
			while (mDataClient.hasNextReplaced())
			{
				TSyncItem cmdClient = mDataClient.getNextReplaced();
				if (cmdClient.State == 1)
				{
					processAdd(cmdClient);
				}
				else
				{
					processReplace(cmdClient, modificationRule);
				}
			}
		}
		else
		{
			if (AppConfig.DEBUG)
			{
				BSyncDBLogger.debug(TAG + "processAddReplace, new server item = " + a_CmdsServer.length);
			}

			while (mDataClient.hasNextReplaced())
			{
				TSyncItem cmdClient = mDataClient.getNextReplaced();
				if (cmdClient.State == 1)
				{
					processAdd(a_CmdsServer, cmdClient, modificationRule);
				}
				else
				{
					processReplace(cmdClient, modificationRule);
				}
			}

			// Server items still in the array are added on the client; null entries are skipped.
			for (int i = 0; i < a_CmdsServer.length; i++)
			{
				cmdServer = a_CmdsServer[i];
				if (cmdServer != null)
				{
					if (AppConfig.DEBUG)
					{
						BSyncDBLogger.debug(TAG + "processAdd - clientAdd, remoteId = " + cmdServer.ClientId);
					}
					String subId = cmdServer.ClientId;
					cmdServer.ServerId = subId;
					cmdServer.ClientId = null;
					processOnClient(cmdServer);
					cmdServer.SyncId = cmdServer.ClientId;
					cmdServer.ClientId = subId;
					mDataServer.replaceMapEntry(cmdServer);
				}
			}
		}
		// Send the remaining server changes to the client
		TSyncItem[] servItems = mDataServer.getItems();
		// Items never taken by getAndRemoveItem reach the client here; getItems also drops the
		// map, so this works only once per sync.
		processOnClient(servItems);
	}

	/**
	 * Process the received array of deleted items.
	 * Used internally.
	 * @throws IOException
	 */
	protected void processClientDeleted() throws IOException
	{
		// The outer check only lets the debug line be logged once.
		if (mDataClient.hasNextDeleted())
		{
			if (AppConfig.DEBUG)
			{
				BSyncDBLogger.debug(TAG + "processClientDeleted");
			}

			while (mDataClient.hasNextDeleted())
			{
				TSyncItem cmdClient = mDataClient.getNextDeleted();
				// Verify that the item has been already update on the server
				TSyncItem cmdServer = mDataServer.getAndRemoveItem(cmdClient.ClientId);

				if (cmdServer != null)
				{
					// Deleted on both sides: status 211 is reported to the client.
					if (cmdServer.State == 3)
					{
						// Already deleted on the server
						addStatus(cmdClient, 211);
					}
					else
					{
						// Modified on the server: add it back on the client
						String subId = cmdServer.ClientId;
						// A server modification wins over a client delete: the item is re-added on
						// the client and the mapping rewritten with the new client id.
						cmdServer.setIdForClient();
						mDataClient.add(cmdServer);

						// result from the computation of map (on client ids)
						cmdServer.SyncId = cmdServer.ClientId;
						cmdServer.ClientId = subId;
						mDataServer.replaceMapEntry(cmdServer);
					}
				}
				else
				{
					// No server change for this item, so the delete is applied on the server.
					mDataServer.deleteItem(cmdClient);
				}

				if (mSyncEvent != null)
				{
					TSyncInf oInf = new TSyncInf();
					oInf.ItemCount = mDataClient.getNumberOfChanges();
					oInf.SendedItem = mItemCount;
					mSyncEvent.event(CLIENTENUM.SyncState.SENDING_ITEMS, mDataClient.getDbId(), oInf);
					mItemCount++;
				}
			}
		}
	}
}
