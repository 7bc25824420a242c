package com.dalvato.sync.client.engine.engineclient;

import java.io.IOException;

/**
 * Interface definition of a connector factory (a "connector" represents a given
 * "backend" - i.e. the base that will either be used to store the data, or to
 * send them and retrieve items that are to be stored in a local base -
 * use IConnecor (and consequently IDataConnector) to fit your particual needs.
 * 
 * A Connector Factory returns the appropriate Connector for a given database ID
 * Note that the IConnectorFactory servers also like a connector "bundle'.
 * Look at the definition IConnector for details.
 */
public interface IConnectorFactory {
    /**
     * Returns the connector for the given database id.
     * 
     * @param dbId
     *            Id of the database we need a connector for.
     * @param engine
     *            Callback object for the transfer monitoring. The engine
     *            supports the IRequestNotifier interface. Can be set to null.
     * @return The soughtafter connector.
     */
    IDataConnector newConnector(int dbId, Object engine) throws IOException;

    /**
     * Retrieve the array of declared databases for the connector bundle
     * -- this is used by the engine client in order to do look ups for a given
     * database type ID, and get the appropriate connector.
     * @return array of database IDs.
     */
    int[] getDeclaredDbIds();

}
