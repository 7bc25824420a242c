package com.dalvato.sync.client.connector;

/**
 * Whether the next sync must send the device information (DevInf) to the server.
 */
public interface IConnectorParam {
	public void forceDevInfExchange(Object a_Context);

	public boolean needDevInfExchange();

	public void resetDevInfExchange(Object a_Context);

	public void updateExchangeDevInf(Object a_Context);
}
