package com.dalvato.sync.client.engine.engineserver.comparison;

import com.dalvato.sync.client.engine.engineclient.TSyncItem;

/**
 * This class describes the result of a comparison between a client item
 * and the server items.
 */
public class BComparisonResult {

	/**
     * The client item to be added to the server data store.
     */
	public TSyncItem mClientAdd;

	/**
	 * The client item that replaces its server counterpart.
	 */
	public TSyncItem mClientReplace;

	/**
	 * The client item in error.
	 */
	public TSyncItem mClientError;

	/**
     * The item identical on the client and on the server.
     */
	public TSyncItem mIdentical;

	/**
     * The server item to be added on the client side.
     */
	public TSyncItem mServerAdd;

	/**
     * The server item that is cancelled.
     */
	public TSyncItem mServerCancel;

	/**
     * The server item that must replace the client item
     * in the client data store.
     */
	public TSyncItem mServerReplace;

}
