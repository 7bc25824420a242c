/*
 * Watches incoming WAP push broadcasts for SyncML data-sync notifications and turns each one into
 * a sync start request. onCreate stores the context and registers a receiver; the receiver parses
 * the push payload with a BSanParser and hands the resulting sync parameters to launchSync.
 * launchSync translates each parameter into a database id and an internal sync mode, and
 * broadcasts the same startsync action that SyncRetryManager uses, but as a server-alerted,
 * non-resumed, non-retry sync. close, reached from onDestroy, unregisters the receiver only if
 * registration succeeded.
 */
package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BSanParser;
import com.dalvato.sync.client.connector.BConnectorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  SyncSanObserver is responsible to observe incoming data
 *  to detect if this message is a SAN and to initiate a sync
 * 
 */
public class SyncSanObserver extends BAbstractServiceComponent {
	//-----------------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------------
    /** log tag */
    private static final String                         TAG                          = "SyncSanObserver - ";
	
	//-----------------------------------------------------------------------------------
	// Constants 
	//-----------------------------------------------------------------------------------
    /** sms push content type for ds san */
    private static final String                         TYPE                         = "application/vnd.syncml.ds.notification";
    /** action generated when ssp received with content type ds san */
    private static final String                         ACTION                       = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	
    //-----------------------------------------------------------------------------------
    // Memebrs
    //-----------------------------------------------------------------------------------
  	/**
  	 * Application context
  	 */
	protected  Context     			mContext;
	/** register content observer state */
	private boolean					mRegistered;
	/** Parser for San ssp */
	private BSanParser				mSanParser;
	    
    //-----------------------------------------------------------------------------------
    // Public Implementation
    //-----------------------------------------------------------------------------------
	public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams, Map a_ShareObjects)
	{
		// The context must be set before registering, since registration and every later broadcast
		// go through it.
		mContext = serviceManager.getContext();
		
		// Registration ContentObserver
		registerContentObserver();
	}
	
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
		// Do nothing
	}

	public void onDestroy() {
		close();
	}

	public ShareObject getShareObject() {
		return null; // No share object
	}

	public Object onBind(Object a_Extra) {
		// Nothing
		return null;
	}
    
	//-----------------------------------------------------------------------------------
	// Private Implementation
	//-----------------------------------------------------------------------------------
	/**
	 * receiver for SAN WAP push messages
	 */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() 
    {
        @Override 
        public void onReceive(Context a_Context, final Intent a_Intent)
        {
        	if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"onReceive ="+a_Intent.describeContents());
        	if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"a_Intent.getAction() ="+a_Intent.getAction());
        	if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"a_Intent.getType() ="+a_Intent.getType());
        	// Both the action and the MIME type must match exactly, because equals is
        	// case-sensitive; any other push content is ignored silently.
        	if(a_Intent.getAction().equals(ACTION) && a_Intent.getType().equals(TYPE))
        	{
        		byte[] l_Data = a_Intent.getByteArrayExtra("data");
        		if(l_Data != null && l_Data.length > 0)
        		{
        			// A new parser is built for each message and kept in the field, so SyncParams
        			// always reflects the latest payload parsed; a sync starts only when parsing
        			// yields at least one parameter.
        			mSanParser = new BSanParser();
        			mSanParser.parse(l_Data);
        			if(mSanParser.SyncParams != null && mSanParser.SyncParams.length > 0)
        			{
        				launchSync(mSanParser.SyncParams);
        			}
        		}
        		else
        		{
                	if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"no data");
        		}
        	}
        }
     };
     
     /**
      * register receiver for SAN WAP push
      */
 	protected void registerContentObserver() {
 		if(AppConfig.DEBUG) Log.d("PHONEBOOK",TAG+"registerContentObserver");
 		try
 		{
 	        IntentFilter l_filter = new IntentFilter(ACTION, TYPE);        
 			// Passing the permission string means only senders holding BROADCAST_WAP_PUSH are
 			// delivered to this receiver; the null handler makes onReceive run on the main thread.
 			mContext.registerReceiver(mBroadcastReceiver, l_filter, "android.permission.BROADCAST_WAP_PUSH", null);
 			// Set only after registration succeeds, so a MalformedMimeTypeException leaves it
 			// false and unregisterContentObserver skips unregisterReceiver, which would otherwise
 			// throw for a receiver that was never registered.
 			mRegistered = true;
 		}
 		catch (IntentFilter.MalformedMimeTypeException e)
 		{
 			if(AppConfig.DEBUG) Log.d("PHONEBOOK",TAG+"registerContentObserver Exception ", e);
 		}
 	}
 	
     /**
      * unregister SAN WAP push receiver
      */
 	protected void unregisterContentObserver() {
 		// Clearing the flag afterward makes repeated close calls harmless.
 		if(mRegistered)
 		{
 			mContext.unregisterReceiver(mBroadcastReceiver);
 			mRegistered=false;
 		}
 	}
 	
    /**
     * close observer
     */
 	public void close() {
 		unregisterContentObserver();
	}

	public List<IDatabaseComponent> getDatabaseComponents() {
		// Nothing
		return null;
	}
	
	public boolean isStarted() {
		return true;
	}
	
	public void onStart(Object a_Params) {
		// Not used
	}
	
	/**
	 * map SAN sync params to databases and sync modes and start the sync
	 */
	protected void launchSync(BSanParser.TSyncParam[] a_SyncParams)
	{
		// The two lists are filled together below, so the mode at index i always belongs to the
		// database at index i.
		ArrayList<Integer>	l_Dbs = new ArrayList<Integer>(a_SyncParams.length);
		ArrayList<Integer>	l_Modes = new ArrayList<Integer>(a_SyncParams.length);
		int					l_SyncMode;
		
		for(BSanParser.TSyncParam l_SyncParam : a_SyncParams)
		{
			// Modes 206 to 210 map to 200, 202, 203, 204 and 205 respectively; any other value
			// falls to the default and becomes 0.
			switch(l_SyncParam.SyncMode)
			{
	   			case 206 :
	   				if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"2 way sync");
	   				l_SyncMode = 200;
	   				break;
	   			case 207 :
	   				if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"1 way client");
	   				l_SyncMode = 202;
	   				break;
	   			case 208 :
	   				if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"client refresh");
	   				l_SyncMode = 203;
	   				break;
	   			case 209 :
	   				if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"1 way server");
	   				l_SyncMode = 204;
	   				break;
	   			case 210 :
	   				if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"server refresh");
	   				l_SyncMode = 205;
	   				break;
		   		default :
		   			if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"sync mode NOT SUPPORTED");
		   			l_SyncMode = 0;
		   			break;
			}
			// 0 marks an unsupported mode, so that parameter is dropped. For example, parameters
			// {206, uriA} and {211, uriB}, with uriA resolving to id 3, produce databases [3] and
			// modes [200].
			if(l_SyncMode != 0)
			{
	   			int l_Db = BConnectorFactory.getDataBaseId(l_SyncParam.ServerUri);
	   			// getDataBaseId returns -1 for a URI it does not recognise, so a supported mode on
	   			// an unknown database is also dropped.
	   			if(l_Db != -1)
	   			{
	   				l_Dbs.add(l_Db);
	   				l_Modes.add(l_SyncMode);
	   			}
	   			// database not supported
	   			else
	   			{
		   			if(AppConfig.DEBUG) Log.v("PHONEBOOK", "SanObserver - Sync database "+l_SyncParam.ServerUri+" Not supported");
	   			}
			}
		}
		
		// if at least one database to sync start sync internal
		if(l_Dbs.size() > 0)
		{
			// Intent extras take primitive int arrays, so the aligned lists are copied by a shared
			// position counter.
			int l_dbPos = 0;
			int[] l_Databases = new int[l_Dbs.size()];
			int[] l_SyncModes = new int[l_Modes.size()];
			for(Integer l_Db : l_Dbs)
			{
				l_Databases[l_dbPos] = l_Db.intValue();
				l_SyncModes[l_dbPos] = l_Modes.get(l_dbPos).intValue();
				if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"launchSync db : "+l_Databases[l_dbPos]+" mode : "+l_SyncModes[l_dbPos]);
				l_dbPos++;
			}
	   		// Syncing is enabled before the start request is broadcast, so the receiver of
	   		// startsync sees it on.
	   		SyncManager.enableSyncable(mContext,true);
			Intent l_Intent = new Intent("com.dalvato.sync.client.phonebook.startsync");
			l_Intent.putExtra("synccmd", SyncManager.SYNC_CMD_MULTI_DBS);
			l_Intent.putExtra("databases", l_Databases);
			l_Intent.putExtra("syncmodes", l_SyncModes);
			// Unlike the retry launch in SyncRetryManager, which sends resume and retrysync as
			// true with SYNC_TYPE_SCHEDULED, a server alert starts fresh and is tagged as
			// SYNC_TYPE_SERVER_ALERT.
			l_Intent.putExtra("resume", false);
			l_Intent.putExtra("roaming", SyncManager.syncWhileRoaming(mContext));
			l_Intent.putExtra("synctype", SyncManager.SYNC_TYPE_SERVER_ALERT);
			l_Intent.putExtra("retrysync", false);
			l_Intent.putExtra("stopifnochange",false);
			mContext.sendBroadcast(l_Intent);
		}
		else
		{
			if(AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"launchSync nothing to sync");
		}
	}
}
