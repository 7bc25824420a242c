/*
 * Connects the sync engine to the event content provider for the "./feeds" store. init must run
 * first, because every provider call reads the context held in _parameters. createListIds then
 * takes a snapshot of row ids and modification stamps, and hasNextId and nextSyncId walk that
 * snapshot. getEntry loads a TEvent, may relink it to a contact and encodes it with
 * BFeedObjectEncoder. addEntry and replaceEntry go the other way: they parse incoming data with
 * BFeedObjectParser, check it, then insert or update provider rows, and the contact-related steps
 * run only when getIEventConnector supplies a connector.
 */
package com.dalvato.service.event;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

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

/**
 * Sync connector for the "./feeds" store. It covers the Event.CONTENT_URI rows with _type<=100 and
 * exchanges them as "application/dalvato-feed+wbxml" items keyed by the row _id.
 */
public class BFeedConnector implements IDataConnector
{

	private ContactAccess _contactAccess;
	private TConnectorParameters _parameters;
	/**
	 * Iterator that nextSyncId hands out; it stays null until createListIds sees a non-empty
	 * snapshot.
	 */
	private Iterator<TSyncId> _idsEnum;
	/**
	 * Counts createListIds calls in pairs; 0 means the next call queries the provider again.
	 */
	private int  _listIdCount;
	/**
	 * Snapshot shared by the two createListIds calls of a pair; it is dropped after the second
	 * call.
	 */
	private List<TSyncId> _ids;
	private TConnectorCapabilities _capabilities;
	
	/**
	 * Returns null here, so every branch guarded by interact != null is skipped unless a subclass
	 * returns a connector.
	 */
	public IEventConnector getIEventConnector()
	{
		return null;
	}
	/**
	 * Capabilities are built once and returned by getCapabilities; ContentType is the same string
	 * that addEntry and replaceEntry require and that getEntry stamps on items.
	 */
	public BFeedConnector()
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
		// The "UI" entry must be a TConnectorParameters: a different type throws
		// ClassCastException, and a missing entry fails on the mContext access, so no provider
		// method works until this succeeds.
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
		// Builds a fresh descriptor on each call, with source ref and content type matching
		// getLocalName and the capabilities.
		TDataStore dataStore;
		
		dataStore = new TDataStore();
		dataStore.SourceRef="./feeds";
		dataStore.EncodingPref=new TEncodingInf();
		dataStore.EncodingPref.ContentType="application/dalvato-feed+wbxml";
		dataStore.EncodingPref.Version="1.0";
		// Decoding and encoding preferences share one TEncodingInf object, so a change to either
		// shows up in both.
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
	 * Queries _id and _modified for rows with _type<=100 and wraps each row as a TSyncId. It
	 * returns null both for an empty result and for a null cursor, never an empty list.
	 */
	private List<TSyncId> loadIds()
	{
		Cursor rows;
		List<TSyncId> ids;
		
		rows = ((Context)_parameters.mContext).getContentResolver().query(Event.CONTENT_URI, new String[]{"_id", "_modified"}, "_type<=100", null, null);
		if (rows != null)
		{
			if (rows.moveToFirst())
			{
				ids = new ArrayList<TSyncId>(rows.getCount());
				do
				{
					// Column 0 is _id, turned into the string id used everywhere else; column 1 is
					// _modified.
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
		// Two calls share one query. First call: count 0, load, iterator built, count 1. Second
		// call: no reload, a fresh iterator over the same list, count 2, then the list is cleared
		// and the count reset to 0.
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
		return "./feeds";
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
		// A null iterator, meaning nothing was listed, reads as no more ids.
		return (_idsEnum == null) ? false : _idsEnum.hasNext();
	}
	/* (non-Javadoc)
	 * @see com.dalvato.sync.client.engine.engineclient.IDataConnector#nextSyncId(boolean)
	 */
	public TSyncId nextSyncId(boolean a_ExitOnError)
	{
		// Returns null instead of throwing once the snapshot is used up.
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
				
		// The string id is appended as a path segment to address a single provider row.
		uri = Uri.withAppendedPath(Event.CONTENT_URI, a_Id);
		count = ((Context)_parameters.mContext).getContentResolver().delete(uri, null, null);
		// When no row was deleted it throws ITEM_NOT_FOUND, so the debug log below is written only
		// on success.
		if (count <= 0)
		{
			throw new SyncException(SyncException.ITEM_NOT_FOUND);
		}
		
		if(AppConfig.DEBUG) 
			BSyncDBLogger.debug("BFeedConnector, deleteEntry, id = " 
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
		
		// A null id yields a null item rather than an exception.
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
			// relink the event to a contact through its phone number
			if (object.RawContactId <= 0 && !TextUtils.isEmpty(object.Msisdn) && interact!=null) {
				ContactHandle contactHandle = _contactAccess
						.getContactHandleWithPhoneNumber(object.Msisdn);
				// Only a positive RawContactId from the phone lookup is used; it is copied onto
				// the object and written back to the row through updateContactIds.
				if (contactHandle.RawContactId > 0) {
					object.RawContactId = contactHandle.RawContactId;
					TEvent.updateContactIds(((Context) _parameters.mContext),
							Long.parseLong(a_Id.getId()), contactHandle);
				}
			}
			// ContactGUID is filled only for events that have a raw contact, either stored or just
			// relinked above.
			if (object.RawContactId > 0 && interact!=null)
			{
				object.ContactGUID = interact.getContactGUID(((Context)_parameters.mContext), object.RawContactId);
			}			
			// Events with no start time are sent with their creation time instead; for example
			// Begin 0 and Created 1500 encode as Begin 1500.
			if (object.Begin <= 0)
			{
				object.Begin = object.Created;
			}
			encoder = new BFeedObjectEncoder(object);
		
			item = new TSyncItem();
			item.EncodingType="application/dalvato-feed+wbxml";
			// ClientId is the provider _id string, the same id that the delete and replace paths
			// append to the content URI.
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
		int count;
		Uri uri;
		TEvent object;
		IEventConnector interact;

		// Only items in this connector's content type are accepted; a null type fails the same
		// way.
		if (a_Entry.EncodingType==null || a_Entry.EncodingType.equals("application/dalvato-feed+wbxml")==false)
			throw new SyncException(SyncException.ITEM_INVALID);
		
		object = new TEvent();		
		interact = getIEventConnector();
		parser = new BFeedObjectParser(object);
		parser.parse(a_Entry.Data);
		parser.close();
		
		// Type 100 items need either a contact GUID or a phone number; for example GUID 0 with an
		// empty Msisdn is rejected, while another type with the same fields passes.
		if (object.Type == 100 && object.ContactGUID <= 0
				&& TextUtils.isEmpty(object.Msisdn)) {
			throw new SyncException(SyncException.ITEM_INVALID);
		}

		if ((object.ContactGUID > 0) && (interact!=null))
		{
			object.setContactHandle(interact.getContactHandle(((Context)_parameters.mContext), object.ContactGUID, _contactAccess));
		}
		// Applied before toValues, in the same order as in addEntry.
		object.serviceToInt();
		// The row is taken from the item's ClientId, not from a_Id.
		uri = Uri.withAppendedPath(Event.CONTENT_URI, a_Entry.ClientId);
		count = ((Context)_parameters.mContext).getContentResolver().update(uri, object.toValues(), null, null);
		// A count of 0 means no row matched. The listener is told only about real updates, and Id
		// is set from ClientId because parsing does not supply the row id.
		if (count != 0 && interact != null)
		{
			object.Id = Long.parseLong(a_Entry.ClientId);
			interact.onUpdateEntry(((Context)_parameters.mContext), object);
		}
		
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
		if(AppConfig.DEBUG) Log.i("PHONEBOOK", "BFeedConnector--------------ADD ENTRY-------------------");
		if(AppConfig.DEBUG) Log.i("PHONEBOOK", "BFeedConnectoraddEntry type:"+object.Type);
		if(AppConfig.DEBUG) Log.i("PHONEBOOK", "BFeedConnectoraddEntry Msisdn:"+object.Msisdn);
		if(AppConfig.DEBUG) Log.i("PHONEBOOK", "BFeedConnectoraddEntry GUID:"+object.ContactGUID);
		// First check, before contact resolution, with the same rule as in replaceEntry.
		if (object.Type == 100 && object.ContactGUID <= 0
				&& TextUtils.isEmpty(object.Msisdn)) {
			throw new SyncException(SyncException.ITEM_INVALID);
		}

		if(AppConfig.DEBUG) Log.i("PHONEBOOK", "BFeedConnectorContactGUID:"+object.ContactGUID);
		if ((object.ContactGUID > 0) && (interact!=null))
		{
			if(AppConfig.DEBUG) Log.i("PHONEBOOK", "BFeedConnectorfeed.ContactGUID > 0 && iIEventConnector != null");
			object.setContactHandle(interact.getContactHandle(((Context)_parameters.mContext), object.ContactGUID, _contactAccess));
			if(AppConfig.DEBUG) Log.i("PHONEBOOK", "BFeedConnectorfeed.ContactId:"+object.ContactId);
		}
		// the referenced contact may no longer exist
		if (object.Type == 100 && object.ContactId <= 0
				&& TextUtils.isEmpty(object.Msisdn)) {
			// Second check after resolution: ContactId may have been filled by setContactHandle,
			// so a type 100 item that passed on its GUID but ends with no contact id and no phone
			// number is still rejected.
			throw new SyncException(SyncException.ITEM_INVALID);
		}
		// Type 1 is always stored with Status 1. Types 3 and 100 with a positive Begin take it as
		// Created, for example Begin 250 gives Created 250, and other types keep their parsed
		// values.
		if(object.Type == 1){
        	object.Status = 1;
        }else if(object.Type == 3 ||
        		object.Type == 100){
        	// use the start time as creation date
        	if(object.Begin > 0 ){
        		object.Created = object.Begin;
        	}
        }
		if(AppConfig.DEBUG) Log.i("PHONEBOOK", "BFeedConnectorfeed.Status:"+object.Status);
		object.serviceToInt();
		uri=((Context)_parameters.mContext).getContentResolver().insert(Event.CONTENT_URI, object.toValues());
		if(AppConfig.DEBUG) Log.i("PHONEBOOK", "BFeedConnectorresult:" + uri);
		if(AppConfig.DEBUG) Log.i("PHONEBOOK", "BFeedConnector--------------END ADD ENTRY-------------------");
		// A null insert result yields a null id and no listener call.
		if (uri != null)
		{
			// The new row id is the last URI segment, for example ".../42" gives 42; a non-numeric
			// segment would throw NumberFormatException.
			object.Id = Long.parseLong(uri.getLastPathSegment());
			if (interact != null)
				interact.onInsertEntry(((Context)_parameters.mContext), object);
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
		int count;
				
		uri = Uri.withAppendedPath(Event.CONTENT_URI, a_Id.getId());
		count = ((Context)_parameters.mContext).getContentResolver().delete(uri, null, null);
		// Same rule as the string variant, ITEM_NOT_FOUND when nothing was deleted, but without
		// the debug log.
		if (count<=0)
		{
			throw new SyncException(SyncException.ITEM_NOT_FOUND);
		}
	}
public void itemStatus(TSyncId id, int status)
{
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

/**
 * Uses the same _type<=100 filter as loadIds, so it counts the rows a listing would return at that
 * moment; a null cursor gives 0.
 */
public int getCount() {
	int count = 0;
	Cursor rows;

	rows = ((Context)_parameters.mContext).getContentResolver().query(Event.CONTENT_URI, new String[]{"_id"}, "_type<=100", null, null);
	if (rows != null)
	{
		count = rows.getCount();
		rows.close();
	}
	return count;
	}
}
