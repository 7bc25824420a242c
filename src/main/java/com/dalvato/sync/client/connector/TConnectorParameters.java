package com.dalvato.sync.client.connector;

/**
 * Internal structure to store the parameters of a connector.
 * 
 */

public class TConnectorParameters {

    /**
     * Indicate a Context Object.
     */
    public Object mContext;

    /** Specifies if a force refresh is asked if database is empty */
    public boolean RefreshIfEmpty;

    /** First sync of this device */
    public boolean DatabaseFirstSync;

    /**
     * Create a connector parameter structure without specifying parameter.
     * 
     * @param a_Context
     *            Context to access the ContentProvider of the Connector
     */
    public TConnectorParameters(Object a_Context) {
        // RefreshIfEmpty and DatabaseFirstSync keep their default false.
        mContext = a_Context;
    }

    /**
     * Create a structure with the relevant parameters.
     * 
     * @param a_Context
     *            the parameter context
     * @param a_RefreshIfEmpty
     *            If set to TRUE will refresh if the database is empty
     * @param a_DatabaseFirstSync
     *            The first sync of this device
     */
    public TConnectorParameters(Object a_Context, boolean a_RefreshIfEmpty,
            boolean a_DatabaseFirstSync) {
        mContext = a_Context;
        // All fields are public and can be changed by any holder after construction.
        RefreshIfEmpty = a_RefreshIfEmpty;
        DatabaseFirstSync = a_DatabaseFirstSync;
    }

    /**
     * Create a structure with the relevant parameters.
     * 
     * @param a_Context
     *            the parameter context
     * @param a_RefreshIfEmpty
     *            If set to TRUE will refresh if the database is empty
     */
    public TConnectorParameters(Object a_Context, boolean a_RefreshIfEmpty) {
        // DatabaseFirstSync is not set by this constructor and stays false.
        mContext = a_Context;
        RefreshIfEmpty = a_RefreshIfEmpty;
    }
}
