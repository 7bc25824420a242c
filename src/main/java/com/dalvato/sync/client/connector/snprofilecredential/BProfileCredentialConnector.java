/*
 * Exposes the profile-type social network accounts stored on the phone to the sync engine as sync
 * items. Ids and modification dates are read through a cursor into a list that createListIds turns
 * into an iterator for hasNextId and nextSyncId. getEntry loads one account into a TProfileAccount
 * and encodes it to WBXML. addEntry and replaceEntry parse incoming WBXML back into a
 * TProfileAccount and write it to the accounts provider, and deleteEntry removes an account by id.
 * The methods that touch accounts take their Android context from mParameters, so init must run
 * before them.
 */
package com.dalvato.sync.client.connector.snprofilecredential;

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
 * Profile Credential Connector (password & login for social networks) :
 * Direct access to user's social network profile credential save on the phone
 */
public class BProfileCredentialConnector implements IDataConnector {
	/**
	 * Log tag
	 */
	private static final String TAG = "BSNCredentialConnector - ";

	/**
	 * Projection used to read profile credentials
	 */
	private static String[] PROFILE_ID_PROJECTION = { "_id", "modified" };

	/**
	 * Id index in {@link #PROFILE_ID_PROJECTION}
	 */
	private static final int INDEX_ID = 0;
	/**
	 * Modification date index in {@link #PROFILE_ID_PROJECTION}
	 */
	private static final int INDEX_MODIF_DATE = 1;

	/**
	 * Iterator over mIds used by hasNextId and nextSyncId; it stays null until a non-empty list
	 * has been loaded, and hasNextId treats null as no ids.
	 */
	private Iterator mIdsEnum;
	/**
	 * Counts createListIds calls within the current pair; it is 0 or 1 between calls.
	 */
	private int mListIdCount;
	/**
	 * Set by init from the "UI" entry; its mContext is cast to Context for each account query or
	 * write.
	 */
	private TConnectorParameters mParameters;
	/**
	 * TSyncId list from loadIds; null when there are no profile accounts, and cleared after every
	 * second createListIds call.
	 */
	private List mIds;
	private TConnectorCapabilities mCapabilities = new TConnectorCapabilities();
	
	/**
	 * Mapping is on, while hash codes, soft delete, hierarchy and truncated items are off.
	 * ContentType matches the encoding type that addEntry and replaceEntry require.
	 */
	public BProfileCredentialConnector() {
		mCapabilities.UseHashCode = false;
		mCapabilities.UseMapping = true;
		mCapabilities.UseSoftDelete = false;
		mCapabilities.IsHierarchical = false;
		mCapabilities.OneItemPerPackage = false;
		mCapabilities.SupportTruncatedItem = false;
		mCapabilities.FolderContentType = null;
		mCapabilities.ContentType = BProfileCredentialObjectEncoder.CONTENT_TYPE;
	}

	public final TConnectorCapabilities getCapabilities() {
		return mCapabilities;
	}

	/**
	 * Only the "UI" entry is read and the stream is ignored; a value of another type there makes
	 * the cast throw ClassCastException.
	 */
	public void init(HashMap a_Parameters, DataInputStream a_DataInput) throws SyncException {
		mParameters = (TConnectorParameters) a_Parameters.get("UI");
	}

	public void terminate() {
	}

	/**
	 * Returns true only for the modes that isSlowMode accepts; nothing else is prepared here.
	 */
	public boolean open(int a_SyncMode) throws SyncException {
		return PARSERENUM.SyncMode.isSlowMode(a_SyncMode);
	}

	public void close(DataOutputStream a_DataOutput) throws SyncException {
	}

	/**
	 * A new datastore is built on each call. DecodingPref is the same TEncodingInf object as
	 * EncodingPref, so changing one changes both.
	 */
	public TDataStore getDataStore() {
		TDataStore datastore = new TDataStore();

		datastore.SourceRef = getLocalName();
		datastore.EncodingPref = new TEncodingInf();
		datastore.EncodingPref.ContentType = BProfileCredentialObjectEncoder.CONTENT_TYPE;
		datastore.EncodingPref.Version = BProfileCredentialObjectEncoder.CONTENT_VERSION;
		datastore.DecodingPref = datastore.EncodingPref;
		datastore.SyncModes = new int[] { PARSERENUM.SyncMode.CLIENT_2WAY_SYNC, PARSERENUM.SyncMode.SERVER_REFRESH_SYNC, PARSERENUM.SyncMode.SERVER_1WAY_SYNC };
		datastore.SupportHierarchicalSync = false;
		datastore.MaxGuidSize = 0;
		datastore.Memory = null;

		return datastore;
	}
	
	public void setDataStore(TDataStore a_DataStore) {
	}
	
	/**
	 * Returns null rather than an empty list when the cursor is null or has no rows. Each row
	 * becomes a TSyncId that holds the _id as a string and the modified value.
	 */
	private List loadIds() {
		List list = null;
		
		SocialNetworkAccess snManager = SocialNetworkAccess.create((Context) mParameters.mContext);
		
		// Only accounts of the single type built from id 3000 are listed, and getCount counts
		// the same accounts.
		Cursor cursor = snManager.getAccountsIncluding(new SocialNetworkType[]{SocialNetworkType.fromId(SocialNetworkType.ID_PROFILE)}, PROFILE_ID_PROJECTION);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The row count is only used as the initial capacity.
				list = new ArrayList(cursor.getCount());
				do {
					list.add(new TSyncId(Long.toString(cursor.getLong(INDEX_ID)), cursor.getLong(INDEX_MODIF_DATE), null));
				} while (cursor.moveToNext());
			}
			// Closed whether or not the cursor had rows.
			cursor.close();
		}
		
		return list;
	}

	/**
	 * The flags and a_LastSync are ignored. Trace: the first call loads the list and the count
	 * becomes 1. The second call reuses that list, the count reaches 2, and mIds is cleared with
	 * the count reset to 0, so the third call queries again.
	 */
	public void createListIds(boolean a_SlowSync, boolean a_Refresh, long a_LastSync) throws SyncException {
		if (mListIdCount == 0) {
			mIds = loadIds();
		}
		if (mIds != null && mIds.size() > 0) {
			// A fresh iterator on each call restarts the enumeration at the first id. The second
			// call's iterator still walks the list after mIds is cleared.
			mIdsEnum = mIds.iterator();
		}
		
		// The id list is loaded once and shared by two consecutive calls
		mListIdCount++;
		if (mListIdCount == 2) {
			mIds = null;
			mListIdCount = 0;
		}
	}

	public boolean hasNextFolderId() {
		return false;
	}

	public TSyncId nextFolderId() {
		return null;
	}

	public boolean hasNextId() {
		return (mIdsEnum == null ? false : mIdsEnum.hasNext());
	}

	/**
	 * Returns null once the ids are used up; a_ExitOnError is not used.
	 */
	public TSyncId nextSyncId(boolean a_ExitOnError) {
		return (!hasNextId() ? null : (TSyncId) mIdsEnum.next());
	}

	public String nextId() {
		return null;
	}

	/**
	 * a_Id is not used. The target row comes from a_Entry.ClientId, which must be a decimal number
	 * or parseLong throws. Returns 0 after the update.
	 */
	public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException {
		if ((a_Entry.EncodingType == null) || (a_Entry.EncodingType.equals(BProfileCredentialObjectEncoder.CONTENT_TYPE) == false)) {
			throw new SyncException(SyncException.ITEM_INVALID);
		}

		TProfileAccount credential = new TProfileAccount();
		// The parser fills the credential object in place through its callbacks.
		BProfileCredentialObjectParser parser = new BProfileCredentialObjectParser(credential);
		parser.parse(a_Entry.Data);
		parser.close();
		
		SocialNetworkService snService = SocialNetworkService.getInstance((Context) mParameters.mContext);
		snService.updateAccountAndServerId(
				ContentUris.withAppendedId(SocialNetworkContentProvider.AccountColumns.CONTENT_URI, Long.parseLong(a_Entry.ClientId)), 
				credential.toCredential(), 
				new Long(credential.mServerID));

		return 0;
	}

	/**
	 * a_ParentId is ignored. The account type comes from the parsed type field. The returned id is
	 * the new row's last URI segment, or null if createAccount returned no URI.
	 */
	public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException {
		if ((a_Entry.EncodingType == null) || (a_Entry.EncodingType.equals(BProfileCredentialObjectEncoder.CONTENT_TYPE) == false)) {
			throw new SyncException(SyncException.ITEM_INVALID);
		}

		TProfileAccount item = new TProfileAccount();
		BProfileCredentialObjectParser parser = new BProfileCredentialObjectParser(item);
		parser.parse(a_Entry.Data);
		parser.close();

		Uri uri = null;
		try {
			SocialNetworkAccess snAccess = SocialNetworkAccess.create((Context) mParameters.mContext);
			SocialNetworkType type = SocialNetworkType.fromId(item.mType);
			if (type.isEnabled()) {
				uri = snAccess.createAccount(type, item.toCredential(), new Long(item.mServerID));
			} else {
				throw new SyncException(SyncException.ITEM_INVALID, "SocialNetworkType with id " + item.mType + " is not enabled/supported");
			}
		} catch (IllegalArgumentException e) {
			throw new SyncException(SyncException.ITEM_INVALID, "SocialNetworkType with id " + item.mType + " is unknown");
		}

		return (uri != null ? new TSyncId(uri.getLastPathSegment(), null) : null);
	}

	/**
	 * Exceptions from the delete propagate as thrown, unlike the String overload, which turns
	 * every failure into ITEM_NOT_FOUND.
	 */
	public void deleteEntry(TSyncId a_Id) throws SyncException {
		SocialNetworkAccess snAccess = SocialNetworkAccess.create((Context) mParameters.mContext);
		snAccess.deleteAccount(
				Uri.withAppendedPath(SocialNetworkContentProvider.AccountColumns.CONTENT_URI, a_Id.getId()));
	}

	/**
	 * Any exception is logged in debug builds only and rethrown as ITEM_NOT_FOUND.
	 */
	public void deleteEntry(String a_Id) throws SyncException {
		try {
			SocialNetworkAccess snAccess = SocialNetworkAccess.create((Context) mParameters.mContext);
			snAccess.deleteAccount(
					Uri.withAppendedPath(SocialNetworkContentProvider.AccountColumns.CONTENT_URI, a_Id));
			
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

	public TSyncItem getEntry(String a_Id[], int a_SizeMax) throws SyncException {
		return null;
	}

	/**
	 * a_SizeMax and a_Partial are ignored, and the encoder is always asked for partial output. A
	 * null id only logs and returns null, and an account that fails to load throws ITEM_NOT_FOUND.
	 */
	public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException {
		TSyncItem syncItem = null;
		
		if (a_Id == null) {
			AndroidDBLogger.debug("bad id");
		} else {
			final TProfileAccount profile = new TProfileAccount();
				if (profile.load((Context) mParameters.mContext, a_Id.getId())) {
					BProfileCredentialObjectEncoder encoder = new BProfileCredentialObjectEncoder(profile);
										
					syncItem = new TSyncItem();
					syncItem.EncodingType = BProfileCredentialObjectEncoder.CONTENT_TYPE;
					syncItem.ClientId = a_Id.getId();
					syncItem.Data = encoder.encode(true);
				} else {
					throw new SyncException(SyncException.ITEM_NOT_FOUND);
				}
		}
		
		return syncItem;
	}

	public boolean hasMoreData() {
		return false;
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
	 * Runs the same query as loadIds but only counts rows; returns 0 when the cursor is null.
	 */
	public int getCount() {
		int count = 0;
		SocialNetworkAccess snManager = SocialNetworkAccess.create((Context) mParameters.mContext);
		
		Cursor cursor = snManager.getAccountsIncluding(new SocialNetworkType[]{SocialNetworkType.fromId(SocialNetworkType.ID_PROFILE)}, PROFILE_ID_PROJECTION);

		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}

	public String getLocalName() {
		return BConnectorFactoryBase.getDataBaseName(BConnectorFactoryBase.PROFILE);
	}

	public void initConnector(Object a_Param, int dbId, Map a_Params, Object a_AdditionalParam) throws IOException {
	}

	public boolean useNatifSyncAdapter() {
		return false;
	}

	/**
	 * Only a client add (_state 1) that received a server id is handled. For example, _id "42"
	 * with server id "1007" stores 1007 on the account at the accounts URI plus /42; both strings
	 * must parse as longs.
	 */
	public void itemStatus(TSyncId a_SyncId, String a_ServerId, int a_Error) {
		AndroidDBLogger.debug(TAG + "itemStatus");
		if (a_SyncId._state == 1 && a_ServerId != null) {
			// Client Add - Update the social network account with the server
			// new id received
			SocialNetworkAccess snAccess = SocialNetworkAccess.create((Context) mParameters.mContext);
			Uri uri = ContentUris.withAppendedId(SocialNetworkContentProvider.AccountColumns.CONTENT_URI, Long.parseLong(a_SyncId._id));
			snAccess.updateAccountServerId(uri, new Long(Long.parseLong(a_ServerId)));
		}
	}
}
