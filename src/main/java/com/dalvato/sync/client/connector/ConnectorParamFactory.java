package com.dalvato.sync.client.connector;

import android.content.Context;

/**
 * Gives the one IConnectorParam of the application, read from its preferences.
 */
public class ConnectorParamFactory {
	private static IConnectorParam mInstance;

	public static synchronized IConnectorParam getInstance(Context a_Context) {
		if (mInstance == null) {
			mInstance = new ConnectorParam();
		}
		mInstance.updateExchangeDevInf(a_Context);
		return mInstance;
	}
}
