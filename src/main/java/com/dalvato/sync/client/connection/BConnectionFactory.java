package com.dalvato.sync.client.connection;

import com.dalvato.sync.client.connection.android.BHttpConnection;
import com.dalvato.sync.client.engine.engineclient.BConnectionManager;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;
import com.dalvato.utils.ITransportParams;

/**
 * Creates the transport the engine sends its packages through (HTTP).
 */
public class BConnectionFactory {

	public static BConnectionManager createConnectionManager(BSyncInfos a_SyncInfos, byte[] a_Buffer, ISyncEvent a_SyncEvent,
			ITransportParams a_TransportParams) {
		return new BHttpConnection(a_SyncInfos, a_Buffer, a_SyncEvent, a_TransportParams);
	}
}
