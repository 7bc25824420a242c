package com.dalvato.sync.client.connector.pim;

import com.dalvato.sync.client.connector.TConnectorParameters;

/**
 * Internal structure to store the parameters of a connector.
 * 
 */
public class TPimConnectorParameters extends TConnectorParameters {

    /**
     * Parameter is set to TRUE if the FormattedName field must not be reversed.
     */
    public boolean DontReverseFormattedName;

    /**
     * The group ID of the parameter.
     */
    public String GroupId;

    public TPimConnectorParameters(Object a_Context, String a_GroupId) {
        // DontReverseFormattedName, RefreshIfEmpty and DatabaseFirstSync stay false.
        super(a_Context);
        GroupId = a_GroupId;
    }

    public TPimConnectorParameters(Object a_Context, String a_GroupId,
            boolean a_DontReverseFormattedName, boolean a_RefreshIfEmpty) {
        // DatabaseFirstSync is not set through this constructor and stays false.
        super(a_Context, a_RefreshIfEmpty);
        GroupId = a_GroupId;
        DontReverseFormattedName = a_DontReverseFormattedName;
    }
}
