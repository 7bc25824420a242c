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
import java.util.HashMap;

/**
 * Wrapper class for all access to client data
 */
public class BSyncClientDataAccess
{
	private static final String TAG = "BSyncClientDataAccess - ";
	
	/** Pointer on the DataManager */
	private BDataManager mDataManager;
	
	/** Local database parameters */
	private TDataBaseParameters mDatabaseParameters;
	
	/** Total number of items */
	private int mTotalItem;

	/** current number of items */
	private int mItemCount;

	/** Pointer on the client events */
	private ISyncEvent mSyncEvent;

	/** true if doing a slow sync */
	private boolean mSlowSync;
	
	private TSyncItem mNextReplacedItem;
	private TSyncItem mNextDeletedItem;
	
	/**
	 * Constructor for the Client DataAccess
	 * Prepare access to a database 
	 * @param a_Database		Local database parameters
	 * @param a_SyncId		unique session identifier
	 * @throws SyncException is thrown if the local database cannot be opened
	 */
	public BSyncClientDataAccess(IConnectorFactory a_ConnectorFactory, TDataBaseParameters a_Database, String a_SyncId, Object a_Context)throws IOException, SyncException
	{
		if (AppConfig.DEBUG)
			BSyncDBLogger.debug(TAG);
		// The connector parameters are passed under "UI" only when present.
		mDatabaseParameters = a_Database;

		//Pass connector parameters to data manager
		HashMap connectorParameters = new HashMap();
		if (mDatabaseParameters.ConnectorParameters != null)
		{
			connectorParameters.put("UI", mDatabaseParameters.ConnectorParameters);
		}
		
		mDataManager = new BDataManager(a_ConnectorFactory, null, false, a_Database.DbId, connectorParameters, null, a_SyncId, a_Context);
		try
		{
			//open the local database
			mDataManager.open(mDatabaseParameters.nSyncTask, false);
		}
		catch (Exception e)
		{
			// On open failure the manager is closed with action 1, then SyncException(5) is thrown
			// without the original cause.
			close(1);
			throw new SyncException(SyncException.DATABASE_OPEN_ERROR);
		}
	}

	public int getDbId()
	{
		return mDatabaseParameters.DbId;
	}

	/**
	 * Returns the total number of items to synchronize
	 */
	public int getNumberOfChanges()
	{
		return mTotalItem;
	}
	
	/**
	 * Returns the last sync to compare for delete
	 * @return Last sync date
	 */
	public long getLastsyncDate()
	{
		return mDataManager.getLastSyncDate();
	}

	/**
	 * Passes the status of an item to the data manager
	 */
	public void itemStatus(TSyncId a_Id, int a_nError)
	{
		mDataManager.itemStatus(a_Id, a_nError);
	}

	/**
	 * Called after the connection was established
	 * Retrieve all the information to proceed with the sync
	 * @param a_SyncEvent	Graphic or non graphic client
	 * @param a_SyncMode		Sync mode
	 * @throws SyncException is thrown if the data manager fails
	 */
	public void open(ISyncEvent a_SyncEvent, int a_SyncMode) throws SyncException
	{
		mSyncEvent = a_SyncEvent;
		
		mSlowSync = false;
		if (PARSERENUM.SyncMode.isSlowMode(a_SyncMode))
		{
			//prepare data to compare items before looking for changed items
			mSlowSync = true;
			mDataManager.prepareItems();
		}
		
		//prepare for changes
		mDataManager.checkModifications(false);
		mTotalItem = mDataManager.getItemsChanges();

		// Event 12 fires once per open. With no changes nothing is peeked, so hasNextReplaced and
		// hasNextDeleted stay false.
		if(mTotalItem == 0)
		{
			if (mSyncEvent != null)
			{
				TSyncInf eventInf = new TSyncInf();
				mSyncEvent.event(CLIENTENUM.SyncState.SENDING_NUMBER_OF_CHANGES, mDatabaseParameters.DbId, eventInf);
			}
		}
		else
		{
			if (!PARSERENUM.SyncMode.isSlowMode(a_SyncMode))
			{
				//commit all changes before peeking items
				mDataManager.commitAll();
			}
			
			//peek next item
			getNextReplacedItem();
			
			//peek next delete unless we are slow synching
			if (!PARSERENUM.SyncMode.isSlowMode(a_SyncMode))
			{
				getNextDeletedItem();
			}
			
			if (mSyncEvent != null)
			{
				TSyncInf eventInf = new TSyncInf();
				eventInf.ItemCount = mTotalItem;
				mSyncEvent.event(CLIENTENUM.SyncState.SENDING_NUMBER_OF_CHANGES, mDatabaseParameters.DbId, eventInf);
			}
		}
	}

	/**
	 * Called at the end of the synchronization with a set of end parameters
	 * Release all acquired ressources
	 */
	public void close(int a_Action)
	{
		mDataManager.close(a_Action, null, null, null);
		
		if (AppConfig.DEBUG)
		{
			BSyncDBLogger.debug(TAG + "DUMP MAPPING LOCAL");
			mDataManager.dumpMapping();
		}
	}
	
	/*
	 * peek the next replaced item
	 * If a SyncException is catched then the next item is peeked
	 */
	private void getNextReplacedItem()
	{
		// Failed peeks count toward mItemCount, which bounds the retries by mTotalItem. With
		// mTotalItem 3, three errors in a row end the loop with null.
		mNextReplacedItem = null;

		boolean isError;
		do
		{
			isError = false;
			try
			{
				mNextReplacedItem = mDataManager.getNextReplaced(-1);
				
				if (mSlowSync)
				{
					//commit after each peeked item in slow mode
					mDataManager.commitAll();
				}
			}
			catch (SyncException ex)
			{
				if (AppConfig.DEBUG)
					BSyncDBLogger.error(ex);
				mItemCount++;
				mNextReplacedItem = null;
				isError = true;
			}
		} while (isError && mItemCount < mTotalItem); //loop on error if we can still peek 
	}
	
	/*
	 * peek the next deleted item
	 */
	private void getNextDeletedItem()
	{
		TSyncId id = mDataManager.getNextDeleted();
		if (id != null)
		{
			mNextDeletedItem = new TSyncItem();
			mNextDeletedItem.ClientId = id.getId();
		}
		else
			mNextDeletedItem = null;
	}
	
	public boolean hasNextDeleted()
	{
		return (mNextDeletedItem != null);
	}
	
	public boolean hasNextReplaced()
	{
		return (mNextReplacedItem != null);
	}
	
	/**
	 * Returns the peeked item, then peeks ahead so hasNextDeleted describes the following call.
	 */
	public TSyncItem getNextDeleted()
	{
		TSyncItem item = mNextDeletedItem;
		//then peek next deleted
		getNextDeletedItem();

		return item;
	}
	
	/**
	 * Same peek-ahead as getNextDeleted; a failed peek may skip items before the next one is
	 * found.
	 */
	public TSyncItem getNextReplaced()
	{
		TSyncItem item = mNextReplacedItem;
		//then peek next replaced
		getNextReplacedItem();

		return item;
	}
	
	/**
	 * Add and replace both go through replaceEntry.
	 */
	public int add(TSyncItem a_Item)throws IOException
	{
		if (AppConfig.DEBUG)
			BSyncDBLogger.debug(TAG + "add");

		//delegate to data manager
		return mDataManager.replaceEntry(a_Item);
	}
	
	public int replace(TSyncItem a_Item)throws IOException
	{
		if (AppConfig.DEBUG)
			BSyncDBLogger.debug(TAG + "replace " + a_Item.ClientId);

		return mDataManager.replaceEntry(a_Item);
	}
	
	public int delete(TSyncItem a_Item)throws IOException
	{
		if (AppConfig.DEBUG)
			BSyncDBLogger.debug(TAG + "delete " + a_Item.ClientId);

		return mDataManager.deleteEntry(a_Item.ClientId);
	}
}
