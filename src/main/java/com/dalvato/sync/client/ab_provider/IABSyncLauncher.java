package com.dalvato.sync.client.ab_provider;

import android.os.Bundle;

/**
 * What the Android sync adapter asks of the sync service.
 */
public interface IABSyncLauncher {
	public void startSync(String a_Authority, Bundle a_Extras);

	public int stopSync();
}
