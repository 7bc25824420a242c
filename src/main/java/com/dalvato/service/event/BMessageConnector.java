/*
 * Connects the sync engine to the event content provider for the "./messages" store, covering rows
 * with _type>100 whose _source is not 1. On type this is the complement of the feed connector's
 * _type<=100 filter. The flow matches the feed connector: init supplies the context, createListIds
 * snapshots ids for nextSyncId, getEntry encodes a TEvent with BFeedObjectEncoder, and addEntry
 * and replaceEntry parse with BFeedObjectParser before writing to the provider. Contact linking
 * works through ContactId rather than RawContactId, and it runs only when getIEventConnector
 * returns a connector.
 */
package com.dalvato.service.event;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.utils.BSyncDBLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BMessageConnector implements IDataConnector
{

	private ContactAccess _contactAccess;
	private TConnectorParameters _parameters;
	/**
	 * Iterator served by nextSyncId; it stays null until createListIds finds rows.
	 */
	private Iterator<TSyncId> _idsEnum;
	/**
	 * Counts createListIds calls in pairs; 0 means the next call queries the provider again.
	 */
	private int  _listIdCount;
	/**
	 * Snapshot reused by the second createListIds call of a pair, then dropped.
	 */
	private List<TSyncId> _ids;
	private TConnectorCapabilities _capabilities;
	
	/**
	 * Returns null here, so every interact-guarded branch below is skipped unless a subclass
	 * supplies a connector.
	 */
	public IEventConnector getIEventConnector()
	{
		return null;
	}
	/**
	 * Capabilities use the same content type as the feed connector; only the store name and the
	 * row filter tell the two apart.
	 */
	public BMessageConnector()
	{
		_capabilities = new TConnectorCapabilities();
		_capabilities.UseHashCode = false;
		_capabilities.UseMapping = true;
		_capabilities.UseSoftDelete = false;
		_capabilities.IsHierarchical = false;
		_capabilities.OneItemPerPackage = false;
		_capabilities.SupportTruncatedItem = false;
		_capabilities.FolderContentType = null;
		_capabilities.ContentType = "application/dalvato-feed+wbxml";
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#initConnector(java.lang.Object, int, java.util.Map, java.lang.Object)
	 */
	public void initConnector(Object a_Param, int a_DbId, Map a_StrXMLParam, Object a_AdditionalParam) throws IOException
	{
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#useNatifSyncAdapter()
	 */
	public boolean useNatifSyncAdapter()
	{
		return false;
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getCapabilities()
	 */
	public final TConnectorCapabilities getCapabilities()
	{
		return _capabilities;
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#init(java.util.HashMap, java.io.DataInputStream)
	 */
	public void init(HashMap a_Parameters, DataInputStream a_DataInput) throws SyncException
	{
		// The "UI" entry must be a TConnectorParameters; every later provider call goes through
		// its mContext.
		_parameters = (TConnectorParameters) a_Parameters.get("UI");
        _contactAccess = ContactAccessFactory.create((Context)_parameters.mContext);
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#terminate()
	 */
	public void terminate()
	{
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#open(int)
	 */
	public boolean open(int sync_mode) throws SyncException
	{
		// Accepts only modes that isSlowMode reports as slow; any other mode returns false.
		return PARSERENUM.SyncMode.isSlowMode(sync_mode);
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#close(java.io.DataOutputStream)
	 */
	public void close(DataOutputStream a_DataOutput) throws SyncException
	{
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getDataStore()
	 */
	public TDataStore getDataStore()
	{
		// A fresh descriptor is built on each call, and SourceRef matches getLocalName.
		TDataStore dataStore;
		
		dataStore = new TDataStore();
		dataStore.SourceRef="./messages";
		dataStore.EncodingPref=new TEncodingInf();
		dataStore.EncodingPref.ContentType="application/dalvato-feed+wbxml";
		dataStore.EncodingPref.Version="1.0";
		// Decoding reuses the encoding TEncodingInf object, so the two preferences cannot differ.
		dataStore.DecodingPref=dataStore.EncodingPref;
		dataStore.SyncModes=new int[]{200, 205};
		dataStore.SupportHierarchicalSync=false;
		dataStore.MaxGuidSize=0;
		dataStore.Memory=null;
		
		return dataStore;
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#setDataStore(com.dalvato.sync.client.engine.parser.TDataStore)
	 */
	public void setDataStore(TDataStore a_DataStore)
	{
	}
	
	/**
	 * Returns null when the query yields no rows or no cursor, never an empty list; each TSyncId
	 * holds _id as a string plus _modified.
	 */
	private List<TSyncId> loadIds()
	{
		Cursor rows;
		List<TSyncId> ids;
		
		// Keeps message rows (_type>100) but leaves out those with _source equal to 1.
		rows = ((Context)_parameters.mContext).getContentResolver().query(Event.CONTENT_URI, new String[]{"_id", "_modified"}, "_type>100 AND _source<>1", null, null);
		if (rows != null)
		{
			if (rows.moveToFirst())
			{
				ids = new ArrayList<TSyncId>(rows.getCount());
				do
				{
					ids.add(new TSyncId(Long.toString(rows.getLong(0)), rows.getLong(1),null));
				}
				while(rows.moveToNext());
				rows.close();
			}
			else
			{
				ids = null;
				rows.close();
			}
		}
		else ids = null;
		return ids;
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#createListIds(boolean, boolean, long)
	 */
	public void createListIds(boolean a_SlowSync,  boolean a_Refresh,  long a_LastSync)	throws SyncException
	{
		// The first call of a pair queries; the second reuses the same list with a new iterator,
		// then clears the list and resets the count to 0, so the third call queries again.
		if (_listIdCount==0)
		{
			_ids = loadIds();
		}
		if ((_ids != null) && (_ids.size() > 0))
        {
			_idsEnum = _ids.iterator();
        }
        _listIdCount++;
	    if(_listIdCount==2)
	    {
	    	_ids = null;
	    	_listIdCount= 0;
	    }	    	    
	}
	
	
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getParameters()
	 */
	public String getParameters()
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getLocalName()
	 */
	public String getLocalName()
	{
		return "./messages";
	}
	
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#hasNextFolderId()
	 */
	public boolean hasNextFolderId()
	{
		return false;
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextFolderId()
	 */
	public TSyncId nextFolderId()
	{
		return null;
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#hasNextId()
	 */
	public boolean hasNextId()
	{
		// A null iterator reads as no more ids.
		return (_idsEnum == null) ? false : _idsEnum.hasNext();
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextSyncId(boolean)
	 */
	public TSyncId nextSyncId(boolean a_ExitOnError)
	{
		// Returns null once the snapshot is used up.
		return !hasNextId() ? null : _idsEnum.next();
	}

	public void itemStatus(TSyncId id, String serverId, int status)
	{
	}
	
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextId()
	 */
	public String nextId()
	{
		return null;
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#deleteEntry(java.lang.String)
	 */
	public void deleteEntry(String a_Id)	throws SyncException
	{
		Uri uri;
		int count;
				
		// The id is appended as a path segment to target a single row.
		uri = Uri.withAppendedPath(Event.CONTENT_URI, a_Id);
		count = ((Context)_parameters.mContext).getContentResolver().delete(uri, null, null);
		// Zero deleted rows throws ITEM_NOT_FOUND, so the debug log is written only on success.
		if (count <= 0)
		{
			throw new SyncException(SyncException.ITEM_NOT_FOUND);
		}
		
		if(AppConfig.DEBUG) 
			BSyncDBLogger.debug("BMessageConnector, deleteEntry, id = " 
				+ a_Id);
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#moveEntry(com.dalvato.sync.client.engine.engineclient.TSyncId, com.dalvato.sync.client.engine.engineclient.TSyncId)
	 */
	public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException
	{
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getEntry(java.lang.String[], int)
	 */
	public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException
	{
		return null;
	}
	
	/**
	 * Columns that getEntry passes to TEvent.load.
	 */
	public String[] getProjectionSync()
	{
		return TEvent.PROJECTION_SYNC;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#getEntry(com.dalvato.sync.client.engine.engineclient.TSyncId, int, boolean)
	 */
	public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException
	{
		BFeedObjectEncoder encoder;
		TEvent object;
		TSyncItem item;
		
		// A null id gives a null item, not an exception.
		if (a_Id == null)
		{
			if(AppConfig.DEBUG) BSyncDBLogger.debug("bad id");
			item = null;
		}
		else
		{
			object = new TEvent();
			IEventConnector interact = getIEventConnector();
			
			//we try to load it
			if (object.load(((Context)_parameters.mContext), getProjectionSync(), a_Id.getId()) == false)
				throw new SyncException(SyncException.ITEM_NOT_FOUND);
			// relink the message to a contact through its phone number
			if (object.ContactId <= 0 && !TextUtils.isEmpty(object.Msisdn) && interact!=null) {
				ContactHandle contactHandle = _contactAccess
						.getContactHandleWithPhoneNumber(object.Msisdn);
				// Only a positive ContactId from the phone lookup is copied onto the object and
				// written back to the row through updateContactIds.
				if (contactHandle.ContactId > 0) {
					object.ContactId = contactHandle.ContactId;
					TEvent.updateContactIds(((Context) _parameters.mContext),
							Long.parseLong(a_Id.getId()), contactHandle);
				}
			}
			// ContactGUID is filled only when a contact id is known, either stored or just
			// relinked; unlike the feed connector there is no Begin fallback.
			if (object.ContactId > 0 && interact!=null)
			{
				object.ContactGUID = interact.getContactGUID(((Context)_parameters.mContext), object.ContactId);
			}
			
			encoder = new BFeedObjectEncoder(object);
		
			item = new TSyncItem();
			item.EncodingType="application/dalvato-feed+wbxml";
			// ClientId is the provider _id string, reused later by replace and delete.
			item.ClientId=a_Id.getId();
			item.Data=encoder.encode(true);
		}	
		return item;
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#replaceEntry(com.dalvato.sync.client.engine.engineclient.TSyncId, com.dalvato.sync.client.engine.engineclient.TSyncItem)
	 */
	public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException
	{
		BFeedObjectParser parser;
		Uri uri;
		TEvent object;
		IEventConnector interact;

		// Rejects items whose content type is missing or different.
		if (a_Entry.EncodingType==null || a_Entry.EncodingType.equals("application/dalvato-feed+wbxml")==false)
			throw new SyncException(SyncException.ITEM_INVALID);
		
		object = new TEvent();		
		interact = getIEventConnector();
		parser = new BFeedObjectParser(object);
		parser.parse(a_Entry.Data);
		parser.close();
		
		// Unlike feeds, every message type needs a contact GUID or a phone number.
		if (object.ContactGUID <= 0 && TextUtils.isEmpty(object.Msisdn)) {
			throw new SyncException(SyncException.ITEM_INVALID);
		}
		if ((object.ContactGUID > 0) && (interact!=null))
		{
			object.setContactHandle(interact.getContactHandle(((Context)_parameters.mContext), object.ContactGUID, _contactAccess));
		}
		
		// the referenced contact may no longer exist
		if (object.ContactId <= 0 && TextUtils.isEmpty(object.Msisdn)) {		
			// Second check after resolution: an item that passed on its GUID but has no ContactId
			// and no Msisdn is rejected.
			throw new SyncException(SyncException.ITEM_INVALID);
		}

		// Targets the row named by the item's ClientId. The update count is ignored and neither
		// serviceToInt nor a listener call happens here.
		uri = Uri.withAppendedPath(Event.CONTENT_URI, a_Entry.ClientId);
		((Context)_parameters.mContext).getContentResolver().update(uri, object.toValues(), null, null);
		
		// Returns 0 whatever the update result.
		return 0;
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#addEntry(com.dalvato.sync.client.engine.engineclient.TSyncId, com.dalvato.sync.client.engine.engineclient.TSyncItem)
	 */
	public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException
	{
		TSyncId id;
		Uri uri;
		BFeedObjectParser parser;
		TEvent object;
		
		// Same content-type guard as replaceEntry.
		if (a_Entry.EncodingType==null || a_Entry.EncodingType.equals("application/dalvato-feed+wbxml")==false)
			throw new SyncException(SyncException.ITEM_INVALID);
		
		object = new TEvent();
		IEventConnector interact = getIEventConnector();

		parser = new BFeedObjectParser(object);
		parser.parse(a_Entry.Data);
		parser.close();
		
		// Same GUID-or-phone rule as replaceEntry; there is no second ContactId check in this
		// path.
		if (object.ContactGUID <= 0 && TextUtils.isEmpty(object.Msisdn)) {
			throw new SyncException(SyncException.ITEM_INVALID);
		}
		if ((object.ContactGUID > 0) && (interact!=null))
		{
			object.setContactHandle(interact.getContactHandle(((Context)_parameters.mContext), object.ContactGUID, _contactAccess));
		}
		// Uses the toValues(true) overload, unlike the feed connector's toValues(). No listener is
		// called and the type-based Status and Created rules do not apply.
		uri=((Context)_parameters.mContext).getContentResolver().insert(Event.CONTENT_URI, object.toValues(true));
		if (uri != null)
		{
			// The new id is the last URI segment; a null URI returns a null id.
			id = new TSyncId(uri.getLastPathSegment(), null);
		}
		else
		{
			id = null;
		}
		
		return id;
	}
	
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#hasMoreData()
	 */
	public boolean hasMoreData()
	{
		return false;
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#deleteEntry(com.dalvato.sync.client.engine.engineclient.TSyncId)
	 */
	public void deleteEntry(TSyncId a_Id) throws SyncException
	{
		Uri uri;
		
		// The delete count is ignored, so a missing row raises no error here, unlike the string
		// variant.
		uri = Uri.withAppendedPath(Event.CONTENT_URI, a_Id.getId());
		((Context)_parameters.mContext).getContentResolver().delete(uri, null, null);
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
	
	public void itemStatus(TSyncId id, int status) {
	}
	
	public int getCount() {
		int count = 0;
		Cursor rows;

		// Same filter as loadIds, so it reports how many rows a listing would return; a null
		// cursor gives 0.
		rows = ((Context)_parameters.mContext).getContentResolver().query(Event.CONTENT_URI, new String[]{"_id"}, "_type>100 AND _source<>1", null, null);
		if (rows != null)
		{
			count = rows.getCount();
			rows.close();
		}
		return count;
		}

}
