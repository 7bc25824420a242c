/*
 * Runs a contact import on a worker thread as a service component and reports its count, progress,
 * text and end to the UI through broadcasts. onCreate must run first: it sets the context, the
 * default account and the ContactImport object that every later step uses. An import starts from
 * onStart when it gets a non-null Bundle, or from an import-start broadcast once open() has
 * registered the receiver. Status, cancel and close broadcasts act on the same import object.
 * Import state is kept in a preference file, written by saveProcessStatus only while
 * mbManageProcessStatus is true, and read by other code through getProcessStatus.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactImport;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.DeviceService;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.PreferencesManager;

import java.util.List;
import java.util.Map;

/**
 * Acts as the IImportListener of its ContactImport, so the import reports back through the send
 * methods below.
 */
public class ContactImportManager extends BAbstractServiceComponent implements BImportAbstract.IImportListener
{
	public static final String PREFIX = "com.dalvato.phonebook.ContactImportManager.";
	public static final String NAME = "ContactImportManager";
	private static final String TAG = NAME + " - ";

	/**
	 * Values for PARAM_LAUNCH_IMPORT_PROCESS; in startImport they only pick a log message, and
	 * SECOND_LEVEL on a start broadcast also restores the configured filter and limit.
	 */
	public static final int LAUNCH_IMPORT_NO_LEVEL = -1; 
	public static final int LAUNCH_IMPORT_FIRST_LEVEL = 1; 
	public static final int LAUNCH_IMPORT_SECOND_LEVEL = 2; 

	/**
	 * Values written to SETTINGS_PROCESS_STATUS; NOT_STARTED is also written on cancel.
	 */
	public static final int PROCESS_STATUS_NOT_STARTED = 0; 
	public static final int PROCESS_STATUS_STARTED = 1; 
	public static final int PROCESS_STATUS_DONE = 2; 

	/**
	 * Actions handled by mBroadcastReceiver; onReceive compares them without regard to case.
	 */
	public static final String ACTION_IMPORT_START      = PREFIX + "action.importstart";
	public static final String ACTION_IMPORT_CANCEL     = PREFIX + "action.importcancel";
	public static final String ACTION_IMPORT_STOP       = PREFIX + "action.importclose";
	public static final String ACTION_IMPORT_STATUS     = PREFIX + "action.importstatus";
	public static final String PARAM_IMPORT_FILTER  	 = PREFIX + "msg.importfilter";
	public static final String PARAM_REMOVE_DATABASE   = PREFIX + "msg.importremovedatabase";
	public static final String PARAM_SILENT_MODE        = PREFIX + "msg.importsilentmode";
	public static final String PARAM_PERSON_ID          = PREFIX + "msg.importpersonid";
	public static final String PARAM_LAUNCH_IMPORT_PROCESS = PREFIX + "msg.launchimportprocessat";  
	public static final String PARAM_MANAGE_PROCESS_STATUS = PREFIX + "msg.manageprocessstatus";  
	public static final String EXTRA_UNREGISTERRECEIVER = PREFIX + "msg.unregisterreciever";  

	private static final String PREFS_NAME = "ContactImportManagerSettings";
	public static final String SETTINGS_PROCESS_STATUS = "ContactImportManagerProcessStatus";
	public static final String SETTINGS_INVISIBLE_FOR_SYNC = "ContactImportManagerInvisibleForSync";

	/**
	 * Set by cancel() and cleared by init() just before each import; startImport checks it only
	 * once, before it begins.
	 */
	private boolean         mCanceled = false;
	private boolean         mbSilentMode = false;
	private long            miFromPersonId = -1;
	private boolean         mbRemoveDatabase = true;
	/**
	 * Gates every write in saveProcessStatus; set back to true after an import ends, after an
	 * empty-account run and on cancel.
	 */
	private boolean         mbManageProcessStatus = true;
	private Context			mContext = null;
	private boolean			mbStarted = false;
	private boolean			mbUIUnRegisterReceiver = true;
	/**
	 * Keeps registerBroadcast and unregisterBroadcast from registering or unregistering the
	 * receiver twice.
	 */
	private boolean			mbRegisteredReceiver = false;
	/**
	 * Set in start() before the worker thread exists and cleared when the thread finishes, so a
	 * second start during an import is dropped.
	 */
	private boolean 		mbImportIsRunning = false;
	private int				miLaunchImportProcessLevel = LAUNCH_IMPORT_NO_LEVEL;
	private int				mImportFilter = 0;
	private int 			mImportLimit = -1;
	/**
	 * Filter read from the service parameters in onCreate, kept so a SECOND_LEVEL start can
	 * restore it after getParams has changed mImportFilter.
	 */
	private int				mInitialImportFilter = 0;

	private ContactImport	mContactImport = null;
	private ContactAccount	mContactAccount = null;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context a_Context, Intent a_Intent)
		{
			if(a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_START))
			{
				if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onReceive(): action import start");

				// Each start broadcast overwrites these fields; a missing extra falls back to the
				// same default as the field's initial value.
				mbSilentMode = a_Intent.getBooleanExtra(PARAM_SILENT_MODE, false);
				miFromPersonId = a_Intent.getLongExtra(PARAM_PERSON_ID, -1);
				mbRemoveDatabase = a_Intent.getBooleanExtra(PARAM_REMOVE_DATABASE, true);
				mbUIUnRegisterReceiver = a_Intent.getBooleanExtra(EXTRA_UNREGISTERRECEIVER, true);
				mbManageProcessStatus = a_Intent.getBooleanExtra(PARAM_MANAGE_PROCESS_STATUS, true);
				miLaunchImportProcessLevel = a_Intent.getIntExtra(PARAM_LAUNCH_IMPORT_PROCESS, LAUNCH_IMPORT_NO_LEVEL);
				// Only SECOND_LEVEL resets filter and limit; other levels reuse whatever the last
				// onCreate or getParams left, e.g. filter 0 if a Bundle without the filter key was
				// read.
				if(miLaunchImportProcessLevel == LAUNCH_IMPORT_SECOND_LEVEL)
				{
					mImportFilter = mInitialImportFilter;
					mImportLimit = -1;					
				}
				// Replaces the context with the receiver's, which later broadcasts and preference
				// writes use.
				mContext = a_Context;
				start();
			}
			else if(a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_STATUS))
			{
				// Lets a UI that reattaches catch up: count and current progress are sent again,
				// and silent mode is updated first so the progress re-send obeys it.
				mbSilentMode = a_Intent.getBooleanExtra(PARAM_SILENT_MODE, false);
				if(mContactImport != null)
				{
					mContactImport.sendCount();
					mContactImport.sendCurrentProgress();				
				}
				if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onReceive(): action import already started ");

			}
			else if(a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_CANCEL))
			{
				if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onReceive(): action import cancel");
				cancel();
			}
			else if(a_Intent.getAction().equalsIgnoreCase(ACTION_IMPORT_STOP))
			{
				if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onReceive(): action import close");
				close();
			}
		}
	};

	private void registerBroadcast()
	{
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "registerBroadcast()");
		if(mbRegisteredReceiver == false)
		{
			IntentFilter filter = new IntentFilter(ACTION_IMPORT_START);
			filter.addAction(ACTION_IMPORT_CANCEL);
			filter.addAction(ACTION_IMPORT_STOP);
			filter.addAction(ACTION_IMPORT_STATUS);
			// On API 33 and later a runtime receiver must declare its export state; NOT_EXPORTED
			// limits it to broadcasts from this app.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				mContext.registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			}
			else
			{
				mContext.registerReceiver(mBroadcastReceiver, filter);
			}
			mbRegisteredReceiver = true;
		}
	}

	private void unregisterBroadcast()
	{
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "unregisterBroadcast()");
		if(mbRegisteredReceiver == true)
		{
			mContext.unregisterReceiver(mBroadcastReceiver);
			mbRegisteredReceiver = false;
		}
	}

	@Override
	public void sendCount(int a_Count)
	{
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "sendCount() count=" + a_Count);
		// must be sending even if we are in silent mode UI needs it if we re-sync 
		Intent intent = new Intent("com.dalvato.phonebook.UIImportBroadcastReceiver.action.sendcount");
		intent.putExtra("com.dalvato.phonebook.UIImportBroadcastReceiver.msg.sendcount", a_Count);
		mContext.sendBroadcast(intent);
	}

	@Override
	public void sendEnd(int a_Count)
	{
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "sendEnd() count=" + a_Count);
		Intent intent = new Intent("com.dalvato.phonebook.UIImportBroadcastReceiver.action.importend");
		intent.putExtra("com.dalvato.phonebook.UIImportBroadcastReceiver.msg.sendcount",  a_Count);
		// Tells the UI whether to unregister its own receiver, taken from EXTRA_UNREGISTERRECEIVER
		// of the last start broadcast (true by default).
		intent.putExtra("com.dalvato.phonebook.UIImportBroadcastReceiver.msg.unregisterReciever", mbUIUnRegisterReceiver);
		mContext.sendBroadcast(intent);
	}

	@Override
	public void sendEnd()
	{
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "sendEnd()");
		Intent intent = new Intent("com.dalvato.phonebook.UIImportBroadcastReceiver.action.importend");
		intent.putExtra("com.dalvato.phonebook.UIImportBroadcastReceiver.msg.unregisterReciever", mbUIUnRegisterReceiver);
		mContext.sendBroadcast(intent);
	}

	@Override
	public void sendText(int a_Res)
	{
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "sendText()");
		// Silent mode suppresses only text and progress updates; count and end are always sent.
		if(!mbSilentMode)
		{
			Intent intent = new Intent("com.dalvato.phonebook.UIImportBroadcastReceiver.action.updatetext");
			intent.putExtra("com.dalvato.phonebook.UIImportBroadcastReceiver.msg.updatetext",  a_Res);
			mContext.sendBroadcast(intent);
		}
	}

	@Override
	public void sendItemName(String itemName)
	{
	}

	@Override
	public void sendProgress(int a_Progress)
	{
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG  + "sendProgress() progress=" + a_Progress);

		if(!mbSilentMode)
		{
			Intent intent = new Intent("com.dalvato.phonebook.UIImportBroadcastReceiver.action.updateprogress");
			intent.putExtra("com.dalvato.phonebook.UIImportBroadcastReceiver.msg.updateprogress",  a_Progress);
			mContext.sendBroadcast(intent);
		}
	}

	@Override
	public ShareObject getShareObject() {
		return null;
	}

	@Override
	public Object onBind(Object a_params) {
		return null;
	}

	/**
	 * Parameters are decimal strings parsed with Integer.parseInt, so a non-numeric value throws
	 * NumberFormatException; e.g. ImportContact "3" sets both mImportFilter and
	 * mInitialImportFilter to 3.
	 */
	@Override
	public void onCreate(IServiceManager a_ServiceMgr, ServiceParserConfig.TServiceParameters a_Parameters, Map a_ShareObjectList) {

		mContext = a_ServiceMgr.getContext();
		mContactAccount = ContactAccountFactory.createDefaultAccount();

		if(a_Parameters != null)
		{
			String sFilter = a_Parameters.get("ImportContact");
			if(TextUtils.isEmpty(sFilter) == false)
			{
				mImportFilter = Integer.parseInt(sFilter);
				mInitialImportFilter = mImportFilter;
			}

			sFilter = a_Parameters.get("ImportLimit");
			if(TextUtils.isEmpty(sFilter) == false)
			{
				mImportLimit = Integer.parseInt(sFilter);
			}			
		}

		// The filter given here is only the starting one; start() pushes the current filter,
		// limit, person id and removal flag again before each run.
		mContactImport = new ContactImport(mContext, getThis(), mContactAccount, mImportFilter);
		// mbManageProcessStatus is still true here, so the stored status is reset to NOT_STARTED
		// on every creation.
		saveProcessStatus(PROCESS_STATUS_NOT_STARTED);
		if(AppConfig.DEBUG)
		{
			Log.d("PHONEBOOK", TAG + "Paramater of Import: ImportFilter=" + mImportFilter + 
					" mImportLimit = " + mImportLimit);
		}
	}

	@Override
	public boolean isStarted() {
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "isStarted mbStarted " + mbStarted);
		return mbStarted;
	}


	@Override
	public void onStart(Object a_Params) {

		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onStart");
		open();
		if(getParams((android.os.Bundle) a_Params))
		{
			start();
		}
	}

	@Override
	public void onDestroy() {

		// close() calls cancel(), which also stores NOT_STARTED when status management is on.
		unregisterBroadcast();
		close();
	}

	protected void open() {

		mbStarted = true;
		registerBroadcast();
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {

		return null;
	}


	@Override
	public void onUpgrade(int a_oldVersion, int a_newVersion) {
	}

	private void start()
	{
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "startImport()");
		// Reached both from onStart and from start broadcasts; the running flag makes the later
		// call return without effect.
		if(mbImportIsRunning == true)
		{// invoke from service as a result the import is not performed
			if(AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "import already started");
			return;
		}
		mbImportIsRunning = true;

		//startQuery and import in another thread 
		Thread t = new Thread(){
			public void run(){
				// Stores NOT_STARTED before the run, then copies the current parameters into the
				// shared ContactImport so this run uses the latest request.
				saveProcessStatus(PROCESS_STATUS_NOT_STARTED);
				mContactImport.setFromPersonId(miFromPersonId);
				mContactImport.setImportFilter(mImportFilter);
				mContactImport.setImportLimit(mImportLimit);
				mContactImport.setRemoveDatabase(mbRemoveDatabase);
				// Need to reset the import process before we startImport
				if(mContactAccount.isEmpty() == false)
				{
					ContactImportManager.this.init();
					ContactImportManager.this.startImport(mContactImport);
				}
				else
				{
					if(AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "startImport() empty default account, so no import");
					// save the process status, so notify observer the import is done successfully.
					saveProcessStatus(PROCESS_STATUS_DONE);
					mbManageProcessStatus = true;
					mContactImport.sendEnd();
				}
				mbImportIsRunning = false;
			}
		};
		t.start();
	}

	private ContactImportManager getThis()
	{
		return this;
	}

	private void init()
	{
		mCanceled = false;
	}

	/**
	 * Order matters: STARTED is stored, the query runs, the count is sent, the rows are imported,
	 * then end is sent and DONE stored. An InterruptedException skips the remaining steps, so DONE
	 * is not written and only the stack trace is printed.
	 */
	private void startImport(BImportAbstract a_ImportObj)
	{
		if(!mCanceled)
		{
			try
			{
				saveProcessStatus(PROCESS_STATUS_STARTED);
				a_ImportObj.startQuery();
				a_ImportObj.sendCount();
				a_ImportObj.invokeImport();
				a_ImportObj.sendEnd();
				// save the process status, so notify observer the import is done successfully.
				saveProcessStatus(PROCESS_STATUS_DONE);// even if at the end, every thing resets mbManageProcessStatus it is possible that it returns before this instruction.
				mbManageProcessStatus = true;
				// The launch level only selects a log line here; no further import is started.
				switch(miLaunchImportProcessLevel)
				{
					case LAUNCH_IMPORT_FIRST_LEVEL:
					{
						if(AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "startImport() LAUNCH_IMPORT_FIRST_LEVEL launch import the contact, event...");
						break;
					}
					case LAUNCH_IMPORT_SECOND_LEVEL:
					{
						if(AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "startImport() LAUNCH_IMPORT_SECOND_LEVEL launch import the contact");
						break;
					}
					default:
					{
						if(AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "startImport() default nothing to do");
						break;
					}
				}
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}

		}
		else
		{
			if(AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "startImport() canceled or already in progress");
		}
	}

	/**
	 * Cancels, closes the import object and clears mbStarted so isStarted() reports false; the
	 * receiver stays registered until onDestroy.
	 */
	private void close()
	{
		cancel();
		
		if(mContactImport != null)
		{
			mContactImport.close();
		}

		mbStarted = false;
	}

	/**
	 * Stores NOT_STARTED before the import object is told to cancel, then re-enables status
	 * management for later writes.
	 */
	private void cancel()
	{
		mCanceled = true;
		saveProcessStatus(PROCESS_STATUS_NOT_STARTED);//canceled

		if(mContactImport != null)
		{
			mContactImport.cancel();
		}
		mbManageProcessStatus = true;
	}

	/**
	 * Returns false only for a null Bundle. The filter key has no default here, so Bundle.getInt
	 * yields 0 when it is absent and overrides the configured filter; the limit and the
	 * UI-unregister flag are not touched.
	 */
	private boolean getParams(android.os.Bundle a_Params)
	{
		boolean bOK = false;

		if(a_Params != null)
		{
			mbSilentMode = a_Params.getBoolean(PARAM_SILENT_MODE, false);
			miFromPersonId = a_Params.getLong(PARAM_PERSON_ID, -1);
			mbRemoveDatabase = a_Params.getBoolean(PARAM_REMOVE_DATABASE, true);
			mImportFilter = a_Params.getInt(PARAM_IMPORT_FILTER);
			miLaunchImportProcessLevel = a_Params.getInt(PARAM_LAUNCH_IMPORT_PROCESS, LAUNCH_IMPORT_NO_LEVEL);
			bOK = true;
		}

		return(bOK);
	}

	private void saveProcessStatus(int a_iStatus)
	{
		if(mbManageProcessStatus)
		{
			PreferencesManager.setInt(mContext, PREFS_NAME, SETTINGS_PROCESS_STATUS, a_iStatus);
		}
	}

	/**
	 * Returns NOT_STARTED when nothing has been stored yet, e.g. after clearPreferences.
	 */
	public static int getProcessStatus(Context a_Context)
	{
		return(PreferencesManager.getInt(a_Context, PREFS_NAME, SETTINGS_PROCESS_STATUS, PROCESS_STATUS_NOT_STARTED));
	}

	/**
	 * Builds a non-silent request with no launch level and no filter key, and hands it to
	 * DeviceService under this component's name.
	 */
	public static void startServiceAndImport(Context a_Context)
	{
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "startServiceAndImport()");
		android.os.Bundle a_Params = new android.os.Bundle();
		a_Params.putBoolean(ContactImportManager.PARAM_SILENT_MODE, false);
		a_Params.putInt(
				ContactImportManager.PARAM_LAUNCH_IMPORT_PROCESS, 	
				ContactImportManager.LAUNCH_IMPORT_NO_LEVEL);

		DeviceService.startService(a_Context, 
				ContactImportManager.NAME,
				a_Params);
	}

	/**
	 * Removes every key in this component's preference file, status included; a null context is
	 * ignored.
	 */
	public static void clearPreferences(Context a_Context)
	{
		if(a_Context != null)
		{
			PreferencesManager.clear(a_Context, PREFS_NAME);
		}
	}
}
