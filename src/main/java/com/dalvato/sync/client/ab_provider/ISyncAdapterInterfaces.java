package com.dalvato.sync.client.ab_provider;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The Android sync adapter and account authenticator the sync service binds.
 */
public interface ISyncAdapterInterfaces {
	public boolean isUsable();

	/** @return the binder of the sync adapter or the authenticator, by the intent's action */
	public IBinder getBinder(Intent a_Intent);

	public void open(Context a_Context);

	public void close();

	public void requestSync(Context a_Context, Intent a_Intent);
}
