/*
 * Fast sync pass for BSyncMode: processAll first applies the client-side deletions, then adds or
 * replaces the new server items taken from mDataServer, and returns true unless an exception is
 * thrown.
 */
package com.dalvato.sync.client.engine.engineserver;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineserver.comparison.IItemStrategy;

import java.io.IOException;

public class BFastSyncMode extends BSyncMode
{
	public BFastSyncMode(int a_SyncMode,
								IItemStrategy a_ItemStrategy,
								BSyncServerDataAccess a_ServerDataAccess,
								BSyncClientDataAccess a_ClientDataAccess)
	{
		super(a_SyncMode, a_ItemStrategy, a_ServerDataAccess, a_ClientDataAccess);
	}
	
	@Override
	public boolean processAll () throws SyncException, IOException
	{
		//process the client deletions
		processClientDeleted();

		//process the new server items
		processAddReplace(mDataServer.getAndRemoveNewItems());
	
		return true;
	}
}
