/*
 * Serializes one TSNAccount into a WBXML document whose root element 202 wraps one child element
 * per field, using the same element codes that BSNCredentialObjectParser's data switch reads back,
 * for example 203 for the type and 210 for the server id. Type, server id, modification date and
 * account id are written on every call; each of the six credentials is written only when non-null,
 * so a null credential is absent rather than empty.
 */
package com.dalvato.sync.client.connector.sncredential;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.utils.BUtils;

/**
 * Social Network Credential WBXML encoder
 */
public class BSNCredentialObjectEncoder {
    private TSNAccount mItem;
    public static final String CONTENT_TYPE = "application/dalvato-snaccount+wbxml";
    public static final String CONTENT_VERSION = "1.0";

    /**
     * Standard constructor
     *
     * @param a_Item the SN object
     */
    public BSNCredentialObjectEncoder(TSNAccount a_Item) {
        mItem = a_Item;
    }

    public byte[] encode(boolean a_Partial) throws SyncException {
        WbXmlWriter writer = new WbXmlWriter(100);
        writer.startDocument(9, 4617, false);
        writer.startElement(202);
        writer.element(203, Integer.toString(mItem.mType));
        writer.element(210, Long.toString(mItem.mServerID));
        if (mItem.mCredential1 != null) {
            writer.element(204, mItem.mCredential1);
        }
        if (mItem.mCredential2 != null) {
            writer.element(205, mItem.mCredential2);
        }
        if (mItem.mCredential3 != null) {
            writer.element(206, mItem.mCredential3);
        }
        if (mItem.mCredential4 != null) {
            writer.element(207, mItem.mCredential4);
        }
        if (mItem.mCredential5 != null) {
            writer.element(208, mItem.mCredential5);
        }
        if (mItem.mCredential6 != null) {
            writer.element(209, mItem.mCredential6);
        }

        // The modification time goes out as text from BUtils.dateToUTC, which the parser reads
        // back through BUtils.toLong.
        writer.element(211, BUtils.dateToUTC(mItem.mModificationDate));
        writer.element(229, mItem.mAccoundId);

        writer.endElement(202);
        writer.endDocument();

        return writer.getData();
    }
}
