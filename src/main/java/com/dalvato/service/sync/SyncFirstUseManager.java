package com.dalvato.service.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebook2.R;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.DeviceService;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.BImportAbstract;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.UIImportBroadcastReceiver;

import java.util.List;
import java.util.Map;

/**
 * This class is the first use manager
 * ACTION_SYNC_FIRST_USE => sends ACTION_LAUNCH_MODE
 * based on extra of ACTION_LAUNCH_MODE do what we want
 * (contacts deletion, SIM copy, auto sync disabling, sync start)
 */
public class SyncFirstUseManager extends BAbstractServiceComponent implements BImportAbstract.IImportUIListener {

	private static final String TAG = "SyncFirstUseManager - ";

	public static final String ACTION_SYNC_FIRST_USE = "com.dalvato.SyncFirstUseManager.phonebook.SYNC_FIRST_USE"; //$NON-NLS-1$

	public final static String ACTION_LAUNCH_MODE = "com.dalvato.SyncFirstUseManager.phonebook.LAUNCH_MODE"; //$NON-NLS-1$

	public static final String MODE_LAUNCH_SYNC = "launchsync"; //$NON-NLS-1$

	public static final String MODE_DISABLE_AUTO_SYNC = "disableautosync"; //$NON-NLS-1$

	// Bool to say that the auto sync have to be disabled
	private boolean mDisableAutoSync = false;

	public static final String MODE_DELETE_CONTACTS = "deletecontacts"; //$NON-NLS-1$

	// Bool to say that contacts have to be deleted
	private boolean mDeleteContacts = false;

	public static final String MODE_SIM_IMPORT = "simimport"; //$NON-NLS-1$

	// Bool to say that sim copy have to be done
	private boolean mSimCopy = false;

	// Bool to say that start sync have to be done
	private boolean mStartSync = false;

	// Accounts
	private ContactAccount mAccount;

	// Intent receiver
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context a_Context, Intent a_Intent) {
			// Display broadcast
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG +"onReceive action " + a_Intent.getAction()); //$NON-NLS-1$
			}

			if (a_Intent.getAction().equalsIgnoreCase("com.dalvato.service.phonebook.simready")) {
				if (AppConfig.DEBUG) {
					Log.i("PHONEBOOK", TAG+"onReceive ACTION_SIM_READY_RESULT"); //$NON-NLS-1$
				}
				if (isFirstUse()) {
					if (AppConfig.DEBUG) {
						Log.i("PHONEBOOK", TAG+"onReceive - First use"); //$NON-NLS-1$
					}
					// Reset sim swap flag because it is the first use
					resetSimSwap(mContext);

					if (isConnected()) {
						mContext.sendBroadcast(new Intent("com.dalvato.syncappstatusmanager.phonebook.actiongetappstatus"));
					} else {
						mActionToDoWhenConnected = "com.dalvato.syncappstatusmanager.phonebook.actiongetappstatus";
					}
				} else if (a_Intent.getBooleanExtra("simswap", true)) {
					// Not first use and sim swap
					// We reset sync data
					if (AppConfig.DEBUG) {
						Log.i("PHONEBOOK", TAG+"onReceive - Sim swap"); //$NON-NLS-1$
					}

					SyncManager.cleanService(mContext);

					if (isConnected()) {
						mContext.sendBroadcast(new Intent("com.dalvato.syncupappstatusmanager.phonebook.actionresetandgetappstatus"));
					} else {
						mActionToDoWhenConnected = "com.dalvato.syncupappstatusmanager.phonebook.actionresetandgetappstatus";
					}
				}
			} else if (a_Intent.getAction().equals("com.dalvato.service.phonebook.3gnetworkactivated")) {
				if (mActionToDoWhenConnected != null) {
					// Connected
					if (AppConfig.DEBUG) {
						Log.i("PHONEBOOK", TAG+"Connected => sending action "+mActionToDoWhenConnected); //$NON-NLS-1$
					}

					mContext.sendBroadcast(new Intent(mActionToDoWhenConnected));
					mActionToDoWhenConnected = null;
				}
			} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_LAUNCH_MODE)) {
				if (AppConfig.DEBUG) {
					Log.i("PHONEBOOK", TAG+"onReceive ACTION_LAUNCH_MODE"); //$NON-NLS-1$
				}

				// Do the treatment in a thread
				final Intent intent = a_Intent;
				Thread treatFirstUse = new Thread() {
					@Override					
					public void run() {
						// Default contact sync account
						TVoxSyncAccount oSyncAccount = TVoxSyncAccount.getDefault(mContext, 1);

						if (oSyncAccount != null) {
							// delete Contacts if mode is delete
							if (intent.getBooleanExtra(MODE_DELETE_CONTACTS, false)) {
								mAccount = ContactAccountFactory.createEmpty();
								mAccount.name = oSyncAccount.Username;
								mAccount.type = oSyncAccount.Label;

								// Delete contacts only if the account has some
								mDeleteContacts = mContactAccess.getCount(mAccount) > 0;
							}
						}

						mDisableAutoSync = intent.getBooleanExtra(MODE_DISABLE_AUTO_SYNC, false);
						mSimCopy = intent.getBooleanExtra(MODE_SIM_IMPORT, false);
						mStartSync = intent.getBooleanExtra(MODE_LAUNCH_SYNC, false);

						// Do first step
						treatNextStep();
					}
				};
				treatFirstUse.start();
			} else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SYNC_FIRST_USE)) {
				if (AppConfig.DEBUG) {
					Log.i("PHONEBOOK", TAG+"onReceive ACTION_LAUNCH_MODE"); //$NON-NLS-1$
				}
				mContext.sendBroadcast(new Intent(SyncFirstUseManager.ACTION_LAUNCH_MODE));
			}
		}
	};

	private boolean mRegistered;
	// Action that haven't be executed on connecting
	private String mActionToDoWhenConnected;
	private ContactAccess mContactAccess;
	private Context mContext;
	private UIImportBroadcastReceiver mImportBroadcastReceiver = null;

	protected final static int NEXT_STEP = 1;

	protected final Handler mStepHandler = new Handler() {

		@Override
		public void handleMessage(Message a_Msg) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG+"handleMessage"); //$NON-NLS-1$
			}

			switch (a_Msg.what) {
			case NEXT_STEP:
				treatNextStep();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams, Map a_ShareObjects) {
		mContext = serviceManager.getContext();		

		// Register receiver
		IntentFilter filter = new IntentFilter("com.dalvato.service.phonebook.simready");
		filter.addAction("com.dalvato.service.phonebook.3gnetworkactivated");
		filter.addAction(ACTION_LAUNCH_MODE);
		filter.addAction(ACTION_SYNC_FIRST_USE);
		mContext.registerReceiver(mBroadcastReceiver, filter, AppConfig.PERMISSION_BROADCAST, null);
		mRegistered = true;

		// Contacts accesss
		mContactAccess = ContactAccessFactory.create(mContext);
	}

	/**
	 * {@inheritDoc}
	 */
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
		// No upgrade
	}

	/**
	 * {@inheritDoc}
	 */
	public void onDestroy() {
		// Clean
		close();
	}

	/**
	 * {@inheritDoc}
	 */
	public void onStart(Object a_UserData) {
	}

	/**
	 * {@inheritDoc}
	 */
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isStarted() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	public ShareObject getShareObject() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object onBind(Object a_Intent) {
		return null;
	}

	/**
	 * Close manager
	 */
	public void close() {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG+"close"); //$NON-NLS-1$
		}

		if (mRegistered) {
			mContext.unregisterReceiver(mBroadcastReceiver);
			mRegistered = false;
		}
	}

	// /////////////////
	// Private methods

	/**
	 * Say if the application is connected to a data network
	 * 
	 * @return True if connected
	 */
	private boolean isConnected() {
		boolean ret = true;
		NetworkInfo oNetworkInfo;

		final ConnectivityManager oConnectivityManager = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (oConnectivityManager == null) {
			ret = false;
		} else {
			// Get network info
			oNetworkInfo = oConnectivityManager.getActiveNetworkInfo();

			if (oNetworkInfo == null) {
				// Log
				if (AppConfig.DEBUG) {
					Log.v("PHONEBOOK", TAG+"isConnected - No ActiveNetworkInfo"); //$NON-NLS-1$
				}

				ret = false;
			} else {
				ret = oNetworkInfo.isConnected();

				if (!ret) {
					// Log
					if (AppConfig.DEBUG) {
						Log.v("PHONEBOOK", TAG+"isConnected - NetWork is unavailable"); //$NON-NLS-1$
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Treat the next step
	 */
	private void treatNextStep() {
		// Work
		if (mDeleteContacts) {
			mDeleteContacts = false;

			// Delete contacts
			deleteContacts();			
		} else if (mSimCopy) {
			mSimCopy = false;

			// Copy SIM contacts
			copySimContacts();			
		} else if (mDisableAutoSync) {
			unsetFirstUse();

			SyncManager.hideNotification(mContext, true);
			SyncManager.enableAutoSync(mContext, false, false);
			mDisableAutoSync = false;			
		} else if (mStartSync) {
			mStartSync = false;

			unsetFirstUse();			
			SyncManager.enableSyncable(mContext, true);
			SyncManager.hideNotification(mContext, true);
			startSync();			
		}
	}

	private void deleteContacts() {
		// Do the treatment in a thread
		Thread deleteThreat = new Thread() {
			@Override
			public void run() {
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG+"deleteContacts - doInBackground"); //$NON-NLS-1$
				}

				mContactAccess.deleteAllContacts(mAccount);

				// Go to next step
				Message msg = new Message();
				msg.what = NEXT_STEP;
				mStepHandler.sendMessage(msg);

				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG+"deleteContacts - /doInBackground"); //$NON-NLS-1$
				}
			}
		};
		deleteThreat.start();
	}

	private void copySimContacts() {
		// Register broadcast receiver
		mImportBroadcastReceiver = new UIImportBroadcastReceiver(mContext, this);

		// Use Service to import
		DeviceService.startService(mContext, "SimManager", null);		
	}

	/**
	 * Say if first use
	 * 
	 * @return True or false
	 */
	private boolean isFirstUse() {
		return PreferencesManager.getBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", true);
	}

	/**
	 * First use done
	 */
	private void unsetFirstUse() {
		PreferencesManager.setBoolean(mContext, PreferencesManager.PREFS_NAME, "firstLaunch", false);
	}

	/**
	 * Reset sim swap
	 */
	public static void resetSimSwap(Context a_Context) {
		PreferencesManager.setBoolean(a_Context, PreferencesManager.PREFS_UI_NAME, "SimSwap", false);
		PhoneStateManager.resetSimSwap(a_Context);
	}

	/**
	 * Start sync
	 */
	private void startSync() {
		if (AppConfig.DEBUG) {
			Log.v("PHONEBOOK",TAG+"startSync");
		}
		// Sync all
		final Intent i = new Intent("com.dalvato.sync.client.phonebook.startsync");
		i.putExtra("synccmd", SyncManager.SYNC_CMD_MULTI_DBS);
		i.putExtra("databases",
				new int[] { BConnectorFactory.SN, BConnectorFactory.CONTACT });
		i.putExtra("syncmodes", mContext.getResources().getIntArray(R.array.databasesSyncSyncModes));
		// Sync mode - resume
		i.putExtra("resume", true);
		// Sync mode - roaming
		i.putExtra("roaming", SyncManager.syncWhileRoaming(mContext));
		// Sync type
		i.putExtra("synctype", SyncManager.SYNC_TYPE_MANUAL);

		// Do not retry sync if any error occured
		// Do not stop sync if there is no change
		// Sync
		i.putExtra("retrysync", false);
		i.putExtra("stopifnochange", false);

		mContext.sendBroadcast(i);		
	}

	public void ImportEnd(int success) {
		// Go to next step
		Message msg = new Message();
		msg.what = NEXT_STEP;
		mStepHandler.sendMessage(msg);

		// close
		mImportBroadcastReceiver.close();
	}

	/**
	 * Not used methods
	 */
	public void ImportsetText(int stringId) {
	}

	public void ImportsetCount(int total) {
	}

	public void ImportsetItemName(String a_szNameItem) {
	}

	public void ImportIncrementProgressBy(int increment) {
	}

	public void ImportStep() {
	}
}
