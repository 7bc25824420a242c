/*
 * Exposes the device's social network accounts to the sync engine as items of the
 * BSNCredentialObjectEncoder content type. init stores the UI parameters whose mContext every
 * account-touching method casts to a Context, so init must run before those methods. open accepts
 * only slow sync modes; createListIds then snapshots account ids with their modification times,
 * which hasNextId and nextSyncId walk. getEntry encodes a stored account to WBXML, while addEntry
 * and replaceEntry parse incoming WBXML into a TSNAccount and write it to the account store;
 * itemStatus records the id the server assigned to a sent account.
 */
package com.dalvato.sync.client.connector.sncredential;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalvato.app.AppConfig;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.engine.engineclient.BConnectorFactoryBase;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TProperty;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Social network credential connector
 */
public class BSNCredentialConnector implements IDataConnector {
    private static final String TAG = "BSNCredentialConnector - ";
    /**
     * This connector capabilities
     */
    private TConnectorCapabilities mCapabilities;
    private TConnectorParameters mParameters;
    /**
     * Counts createListIds calls in the current pair; the id list loaded on the first call is
     * reused by the second and then dropped.
     */
    private int mListIdCount;
    /**
     * Iterator over mIds consumed by hasNextId and nextSyncId; null until createListIds finds at
     * least one id.
     */
    private Iterator mIdsEnum;
    private List mIds;
    private static final int INDEX_ID = 0;
    private static final int INDEX_MODIF_DATE = 1;
    /**
     * Column positions match INDEX_ID and INDEX_MODIF_DATE, which loadIds reads by index.
     */
    private static String[] SN_ID_PROJECTION = new String[]{
            "_id",
            "modified"
    };

    /**
     * Default constructor
     */
    public BSNCredentialConnector() {
        mCapabilities = new TConnectorCapabilities();

        // This connector doesn't use a hash code
        mCapabilities.UseHashCode = false;
        mCapabilities.UseMapping = true;

        // This connector doesn't support soft delete
        mCapabilities.UseSoftDelete = false;

        // This connector is not an hierarchical connector
        mCapabilities.IsHierarchical = false;

        // A package can contain more than one item
        mCapabilities.OneItemPerPackage = false;

        // This connector doesn't accept truncated items
        mCapabilities.SupportTruncatedItem = false;

        // This connector has no folder content type
        mCapabilities.FolderContentType = null;

        // This connector content type
        mCapabilities.ContentType = BSNCredentialObjectEncoder.CONTENT_TYPE;
    }

    public final TConnectorCapabilities getCapabilities() {
        return mCapabilities;
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#init(java.util.HashMap, java.io.DataInputStream)
     */
    public void init(HashMap a_Parameters, DataInputStream a_DataInput)
            throws SyncException {
        // The engine must pass a TConnectorParameters under the key UI, since later methods read
        // mParameters.mContext from it.
        mParameters = (TConnectorParameters) a_Parameters.get("UI");
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#terminate()
     */
    public void terminate() {
    }

    public boolean open(int a_SyncMode) throws SyncException {
        // Returns true only for modes that PARSERENUM.SyncMode.isSlowMode reports as slow; any
        // other mode is refused.
        return PARSERENUM.SyncMode.isSlowMode(a_SyncMode);
    }

    /* (non-Javadoc)
     * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#close(java.io.DataOutputStream)
     */
    public void close(DataOutputStream a_DataOutput) throws SyncException {
    }

    public TDataStore getDataStore() {
        TDataStore datastore = new TDataStore();

        // Fill the source reference
        datastore.SourceRef = getLocalName();

        // Fill the encoding pref
        datastore.EncodingPref = new TEncodingInf();
        datastore.EncodingPref.ContentType = BSNCredentialObjectEncoder.CONTENT_TYPE;
        datastore.EncodingPref.Version = BSNCredentialObjectEncoder.CONTENT_VERSION;
        // Decoding shares the same TEncodingInf object as encoding, so changing one changes both.
        datastore.DecodingPref = datastore.EncodingPref;

        // Fill the available sync modes
        int[] syncModes = new int[3];
        syncModes[0] = PARSERENUM.SyncMode.CLIENT_2WAY_SYNC;
        syncModes[1] = PARSERENUM.SyncMode.SERVER_REFRESH_SYNC;
        syncModes[2] = PARSERENUM.SyncMode.SERVER_1WAY_SYNC;
        datastore.SyncModes = syncModes;

        // Fill the hierarchical flag
        datastore.SupportHierarchicalSync = false;

        // Fill the maximum size
        datastore.MaxGuidSize = 0;

        // Fill max memory size
        datastore.Memory = null;

        return datastore;
    }

    /**
     * The data store passed in is ignored; getDataStore builds a fresh one on each call.
     */
    public void setDataStore(TDataStore a_DataStore) {
    }

    /**
     * Returns null, not an empty list, when the query gives no cursor or no rows; createListIds
     * treats both cases alike.
     */
    private List loadIds() {
        SocialNetworkAccess snManager = SocialNetworkAccess.create((Context) mParameters.mContext);
        Cursor cursor = snManager.getAccountsIncluding(SocialNetworkType.getSupportedOnServerTypes(),
                SN_ID_PROJECTION);

        ArrayList ids = null;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Sized to the row count; each row becomes a TSyncId whose id is the numeric _id
                // as a decimal string, e.g. 42 becomes "42", with the modified column as its time.
                ids = new ArrayList<TSyncId>(cursor.getCount());

                do {
                    String id = Long.toString(cursor.getLong(INDEX_ID));
                    long modifiedTime = cursor.getLong(INDEX_MODIF_DATE);
                    TSyncId syncId = new TSyncId(id, modifiedTime, null);

                    ids.add(syncId);
                } while (cursor.moveToNext());

                cursor.close();
            } else {
                cursor.close();
            }
        }

        return ids;
    }

    public void createListIds(boolean a_SlowSync, boolean a_Refresh,
                              long a_LastSync) throws SyncException {
        // Worked order: call one (count 0) loads ids, builds an iterator and sets count to 1; call
        // two reuses the same list with a fresh iterator, then count reaches 2 and resets to 0
        // with mIds cleared; call three loads again.
        if (mListIdCount == 0) {
            mIds = loadIds();
        }

        // A new iterator is built only when there is at least one id.
        if (mIds != null && mIds.size() > 0) {
            // Create an enumeration of ids
            mIdsEnum = mIds.iterator();
        }

        // Increment the list identification counter

        // There are 2 identification list
        mListIdCount++;
        if (mListIdCount == 2) {
            // Reset the identification list counter
            mListIdCount = 0;
            // Clearing mIds only drops this field's reference; the iterator built above still
            // walks the list.
            mIds = null;
        }
    }

    public boolean hasNextId() {
        // False until an id list with at least one entry has been built.
        return mIdsEnum == null ? false : mIdsEnum.hasNext();
    }

    public TSyncId nextSyncId(boolean a_ExitOnError) {
        // Check if there is more data to process
        if (!hasNextId()) {
            return null;
        }

        return (TSyncId) mIdsEnum.next();
    }

    public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry)
            throws SyncException {
        // Rejects items of any other content type before parsing, so the parser only sees account
        // WBXML.
        if (a_Entry.EncodingType == null ||
                !a_Entry.EncodingType.equals(BSNCredentialObjectEncoder.CONTENT_TYPE)) {
            throw new SyncException(SyncException.ITEM_INVALID);
        }

        // Parse the item
        TSNAccount snAccount = new TSNAccount();

        BSNCredentialObjectParser parser = new BSNCredentialObjectParser(snAccount);
        parser.parse(a_Entry.Data);
        parser.close();

        //Update entry
        SocialNetworkService snService = SocialNetworkService.getInstance((Context) mParameters.mContext);
        // The local row is addressed by the item's ClientId, which must be the numeric account id;
        // a non-numeric value makes Long.parseLong throw NumberFormatException.
        Uri accountUri = ContentUris.withAppendedId(SocialNetworkContentProvider.AccountColumns.CONTENT_URI,
                Long.parseLong(a_Entry.ClientId));
        Long serverId = new Long(snAccount.mServerID);
        // Writes the parsed credentials and server id onto the existing row; the method then
        // returns 0.
        snService.updateAccountAndServerId(accountUri, snAccount.toCredential(), serverId);
        return 0;
    }

    public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry)
            throws SyncException {
        if (a_Entry.EncodingType == null ||
                !a_Entry.EncodingType.equals(BSNCredentialObjectEncoder.CONTENT_TYPE)) {
            throw new SyncException(SyncException.ITEM_INVALID);
        }

        // Parse the item
        TSNAccount snAccount = new TSNAccount();

        BSNCredentialObjectParser parser = new BSNCredentialObjectParser(snAccount);
        parser.parse(a_Entry.Data);
        parser.close();

        // check if an account for this social network type exists in database
        SocialNetworkAccess snAccess = SocialNetworkAccess.create((Context) mParameters.mContext);
        // Only one account per social network type is accepted: if any row of the parsed type
        // exists, the cursor is closed and the item is rejected as ITEM_INVALID.
        if (snAccess != null) {
            Cursor cur = snAccess.getAccountsByType(snAccount.mType);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    if (AppConfig.DEBUG) {
                        AndroidDBLogger.debug("BSNCredentialConnector, addEntry, account type = " +
                                snAccount.mType +
                                " already in database");
                    }
                    cur.close();
                    throw new SyncException(SyncException.ITEM_INVALID);
                } else {
                    cur.close();
                }
            }
        }

        Uri uri;
        try {
            // Any IllegalArgumentException thrown in this block is reported as an unknown type,
            // while a known but disabled type is rejected with its own message.
            SocialNetworkType type = SocialNetworkType.fromId(snAccount.mType);
            if (type.isEnabled()) {
                uri = snAccess.createAccount(type, snAccount.toCredential(), new Long(snAccount.mServerID));
            } else {
                throw new SyncException(SyncException.ITEM_INVALID,
                        "SocialNetworkType with id " +
                                snAccount.mType + " is not enabled/supported");
            }
        } catch (IllegalArgumentException e) {
            throw new SyncException(SyncException.ITEM_INVALID,
                    "SocialNetworkType with id " +
                            snAccount.mType + " is unknown");
        }
        // The new local id is the last path segment of the created account URI, e.g. a URI ending
        // in /7 gives the id 7.
        return new TSyncId(uri.getLastPathSegment(), null);
    }

    public void deleteEntry(TSyncId a_Id) throws SyncException {
        SocialNetworkAccess snAccess = SocialNetworkAccess.create((Context) mParameters.mContext);
        Uri uri = Uri.withAppendedPath(SocialNetworkContentProvider.AccountColumns.CONTENT_URI,
                a_Id.getId());
        // Unlike the String overload, exceptions here propagate unchanged.
        snAccess.deleteAccount(uri);
    }

    public void deleteEntry(String a_Id) throws SyncException {
        try {
            SocialNetworkAccess snAccess = SocialNetworkAccess.create((Context) mParameters.mContext);
            Uri uri = Uri.withAppendedPath(SocialNetworkContentProvider.AccountColumns.CONTENT_URI, a_Id);
            snAccess.deleteAccount(uri);
            if (AppConfig.DEBUG) {
                AndroidDBLogger.debug("BSNCredentialConnector, deleteEntry, id = " + a_Id);
            }
        } catch (Exception e) {
            if (AppConfig.DEBUG) {
                AndroidDBLogger.error(e);
            }
            throw new SyncException(SyncException.ITEM_NOT_FOUND);
        }
    }

    public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException {
    }

    public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial)
            throws SyncException {
        TSyncItem item = null;
        // A null id only logs and returns null instead of throwing.
        if (a_Id == null) {
            AndroidDBLogger.debug("bad id");
        } else {
            TSNAccount snAccount = new TSNAccount();
            // The id must parse as a long, since TSNAccount.load passes it to Long.parseLong.
            if (snAccount.load((Context) mParameters.mContext, a_Id.getId())) {
                BSNCredentialObjectEncoder encoder = new BSNCredentialObjectEncoder(snAccount);
                // Fill a TItem object
                item = new TSyncItem();
                item.EncodingType = BSNCredentialObjectEncoder.CONTENT_TYPE;
                item.ClientId = a_Id.getId();

                // Encode the item to a WBXML event stream
                item.Data = encoder.encode(true);
            } else {
                throw new SyncException(SyncException.ITEM_NOT_FOUND);
            }
        }

        return item;
    }

    public boolean hasNextFolderId() {
        // This method is not used in a non hierarchical connector
        return false;
    }

    public TSyncId nextFolderId() {
        // This method is not used in a non hierarchical connector
        return null;
    }

    public TSyncItem getEntry(String[] a_Ids, int a_SizeMax)
            throws SyncException {
        // This method is not implemented in this connector
        return null;
    }

    public String nextId() {
        return null;
    }

    public void itemStatus(TSyncId a_Id, int a_nError) {
    }

    public String getFilterRecord() {
        return null;
    }

    public TProperty[] getFilterFields() {
        return null;
    }

    public boolean sendDevInf() {
        return false;
    }

    public String getParameters() {
        return null;
    }

    /**
     * Counts rows of the same query loadIds runs, so the count matches the ids createListIds would
     * list; zero when the cursor is null.
     */
    public int getCount() {
        int dataDirLength = 0;
        SocialNetworkAccess snManager = SocialNetworkAccess.create((Context) mParameters.mContext);
        Cursor cursor = snManager.getAccountsIncluding(SocialNetworkType.getSupportedOnServerTypes(),
                SN_ID_PROJECTION);

        if (cursor != null) {
            dataDirLength = cursor.getCount();
            cursor.close();
        }
        return dataDirLength;
    }

    public String getLocalName() {
        return BConnectorFactoryBase.getDataBaseName(BConnectorFactoryBase.SN);
    }

    public boolean hasMoreData() {
        return false;
    }

    public void itemStatus(TSyncId a_SyncId, String a_ServerId, int error) {
        AndroidDBLogger.debug("BSNCredentialConnector - itemStatus");
        // Only when the id's _state is 1 and the server supplied an id is that server id stored on
        // the local row; both the local _id and the server id must parse as longs.
        if (a_SyncId._state == 1) {
            if (a_ServerId != null) {
                SocialNetworkAccess snAccess = SocialNetworkAccess.create((Context) mParameters.mContext);
                Uri uri = ContentUris.withAppendedId(SocialNetworkContentProvider.AccountColumns.CONTENT_URI,
                        Long.parseLong(a_SyncId._id));
                snAccess.updateAccountServerId(uri, new Long(Long.parseLong(a_ServerId)));
            }
        }
    }

    public void initConnector(Object a_Param, int a_DbId, Map a_XmlStrParam, Object a_AdditionalParam) throws IOException {
    }

    public boolean useNatifSyncAdapter() {
        return false;
    }
}
