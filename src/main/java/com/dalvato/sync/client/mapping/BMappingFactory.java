package com.dalvato.sync.client.mapping;

import com.dalvato.sync.client.engine.engineclient.IMapping;

/**
 * Creates the mapping of a database, and records a server id outside a sync.
 */
public class BMappingFactory {

	public static IMapping create(Object a_Context, int a_DbId, boolean a_Server) {
		return new BMapping(a_Context, a_DbId, a_Server);
	}

	/** Records the server id of a local item. */
	public static void update(Object a_Context, int a_DbId, String a_LocalId, String a_ServerId) {
		BMapping mapping = new BMapping(a_Context, a_DbId, false);
		String oldItem = mapping.getItemIdWithSyncId(a_ServerId);
		if (oldItem != null && !oldItem.equals(a_LocalId)) {
			mapping.removeWithValue(a_ServerId);
		}
		mapping.updateSyncId(a_LocalId, a_ServerId);
	}
}
