/*
 * Fills a caller-supplied TSNAccount from WBXML bytes. WbXmlParser calls startElement, dataElement
 * and endElement as it reads; startElement translates each extension tag through
 * SYNCMLENUM.TagTable and stores it in the inherited _currentTag, dataElement routes non-empty
 * text by that tag into the matching account field, and endElement clears the tag. Fields whose
 * elements are absent keep whatever the TSNAccount already held, and unrecognised tags are
 * ignored.
 */
package com.dalvato.sync.client.connector.sncredential;

import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.parser.BSyncMLCommonReader;
import com.dalvato.sync.client.engine.parser.IWbXmlEvent;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.TOutputStream;
import com.dalvato.sync.client.engine.parser.WbXmlParser;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.IOException;
import java.util.Hashtable;

/**
 * SocialNetwork Credential parser
 */
public class BSNCredentialObjectParser
        extends
        BSyncMLCommonReader
        implements
        IWbXmlEvent {

    /**
     * The item parsed
     */
    private TSNAccount mItem;

    /**
     * The WBXML parser
     */
    private WbXmlParser mWbxmlParser;

    /**
     * Standard constructor
     *
     * @param a_Item   the item parsed
     */
    public BSNCredentialObjectParser(TSNAccount a_Item)
    {
        mWbxmlParser = new WbXmlParser(this, SYNCMLENUM.SnCredentialExtension);
        mItem = a_Item;
    }

    /**
     * Returns the item data
     *
     * @return the item data
     */
    public TSNAccount getItem()
    {
        return mItem;
    }

    /**
     * Closes this parser
     */
    public void close()
    {
    }

    public void parse(byte[] a_Data) throws SyncException {
        try {
            // Only IOException is converted to ITEM_PARSING_ERROR; a null buffer fails on
            // a_Data.length before parsing starts.
            mWbxmlParser.parseBuffer(a_Data, a_Data.length);
        }
        catch (IOException e) {
            BSyncDBLogger.error(e);
            throw new SyncException(SyncException.ITEM_PARSING_ERROR);
        }
    }

    public void start(int a_tagId) {
        // Set the current tag.
        _currentTag = a_tagId;
    }

    public void end(int a_tagId) {
        // Reset the current tag code.
        _currentTag = 0;
    }

    /**
     * Numeric tags are parsed strictly: text such as "abc" under 203 or 210 makes parseInt or
     * parseLong throw NumberFormatException. Text arriving while _currentTag is 0, between
     * elements, matches no case and is dropped.
     */
    public boolean data(String a_Data) {
        switch (_currentTag) {
            case 203:
                mItem.mType = Integer.parseInt(a_Data);
                break;
            case 204:
                mItem.mCredential1 = a_Data;
                break;
            case 205:
                mItem.mCredential2 = a_Data;
                break;
            case 206:
                mItem.mCredential3 = a_Data;
                break;
            case 207:
                mItem.mCredential4 = a_Data;
                break;
            case 208:
                mItem.mCredential5 = a_Data;
                break;
            case 209:
                mItem.mCredential6 = a_Data;
                break;
            case 210:
                mItem.mServerID = Long.parseLong(a_Data);
                break;
            case 211:
                mItem.mModificationDate = BUtils.toLong(a_Data);
                break;
            case 229:
                mItem.mAccoundId = a_Data;
                break;
            default:
                break;
        }

        return false;
    }

    public TOutputStream startElement(
            int a_Ext,
            boolean a_rootExt,
            int a_Id,
            Hashtable a_Attributes)
            throws IOException {
        // Tags that map to id 0 are skipped, so _currentTag keeps its previous value instead of
        // being set.
        int id = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);

        if (id != 0) {
            start(id);
        }
        return null;
    }

    public void endElement(int a_Ext, int a_Id) throws IOException {
        int id = SYNCMLENUM.TagTable.getSyncMlId(a_Ext, a_Id);

        // An end tag mapping to 0 leaves _currentTag unchanged.
        if (id != 0) {
            end(id);
        }
    }

    public boolean dataElement(String a_Data) throws IOException {
        // Empty data is ignored
        return a_Data != null && a_Data.length() > 0 ? data(a_Data)
                : false;
    }

    /**
     * Binary content is ignored; only text content fills account fields.
     */
    public void dataElement(byte[] a_Data) throws IOException {
    }

    public void dataElement(byte[] a_Data, int a_Size) throws IOException {
    }
}
