/*
 * Drives contact synchronisation for the phonebook. startContactSync (static) broadcasts a start
 * request. onCreate reads the config map to pick the contact group and the product line.
 * launchSync runs a sync command on its own thread while holding a partial wake lock. For command
 * 0 it suspends contact observers, syncs three databases through the remote sync manager,
 * re-enables the observers and resets the schedule. It then broadcasts the result and return code
 * and clears mSyncStarted.
 */
package com.dalvato.app.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.custom.SyncServerManager;
import com.dalvato.service.BScheduleManager;
import com.dalvato.service.BSyncManager;
import com.dalvato.service.ContactObserver;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.connector.factory.BConnectorFactory;
import com.dalvato.sync.client.connector.pim.TPimConnectorParameters;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.parser.PARSERENUM;

import java.util.Map;

public class PBSyncManager extends BSyncManager {
	private static final String TAG = "SyncManager - ";

	/**
	 * DBIDS and DBNAMES are parallel arrays: entry i of DBNAMES is the name of id i.
	 * startContactSync passes them in this order with matching modes and parameters, and
	 * cleanMapping removes the mapping for all three.
	 */
	private static final int[] DBIDS = new int[] { 32, 2, 8 };
	private static final String[] DBNAMES = new String[] { BConnectorFactory.getDataBaseName(32),
			BConnectorFactory.getDataBaseName(2), BConnectorFactory.getDataBaseName(8) };

	/**
	 * The broadcast always carries synccmd 0 and database 2. These are the command that launchSync
	 * handles and the id that getContactDBId returns.
	 */
	public static void startContactSync(int a_SyncMode, Context a_Context, boolean a_Resume, boolean a_Roaming,
			boolean a_StopIfNoChange) {
		Intent i = new Intent("com.dalvato.sync.client.phonebook.startsync");
		i.putExtra("synccmd", 0);
		i.putExtra("database", 2);
		i.putExtra("syncmode", a_SyncMode);
		i.putExtra("resume", a_Resume);
		i.putExtra("roaming", a_Roaming);
		i.putExtra("stopifnochange", a_StopIfNoChange);

		a_Context.sendBroadcast(i);
	}

	@Override
	public void onCreate(IServiceManager a_ServiceManager,
			Map<String, String> a_ConfigParams, Map<String, ShareObject> a_ShareObjects) {

		// Integer.parseInt throws NumberFormatException when the key is missing or not numeric. A
		// number outside 0 to 3 falls back to "allContacts".
		switch (Integer.parseInt(a_ConfigParams.get("SyncContactGroup"))) {
		case 0:
			mSyncContactGroup = "allContacts";
			break;
		case 1:
			mSyncContactGroup = "allContactsWithPhones";
			break;
		case 2:
			mSyncContactGroup = "Contacts";
			break;
		case 3:
			mSyncContactGroup = "Starred in Android";
			break;
		default:
			mSyncContactGroup = "allContacts";
			break;
		}

		mConnectorFactory = getConnectorFactory();
		
		// Boolean.parseBoolean returns false for null or any text other than "true" (case
		// ignored), so a missing key selects the backup product line.
		if(Boolean.parseBoolean(a_ConfigParams.get("ProductLineSync"))) {
			AppConfig.BACKUP_PRODUCT = false;
			mProductLine = "sync";
		} else {
			AppConfig.BACKUP_PRODUCT = true;
			mProductLine = "backup";
		}
		
		super.onCreate(a_ServiceManager, a_ConfigParams, a_ShareObjects);
	}

	@Override
	protected void setNewVersionAvailable() {
	}

	@Override
	protected void launchSync(TSyncParam a_SyncParam) {
		// The sync runs on a new thread so that launchSync returns immediately.
		Thread t = new Thread() {
			@Override
			public void run() {
				boolean result = false;
				int retCode = -1;
				setHttpHeader(new int[]{a_SyncParam.DbId});

				// Wake lock to not shutdown the device
				PowerManager m = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				// A partial wake lock keeps the CPU running while the screen may turn off. Because
				// it is not reference counted, one release frees it.
				PowerManager.WakeLock wakeLock = m.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ReminderWakeLock");
				wakeLock.setReferenceCounted(false);

				if(AppConfig.DEBUG) {
					Log.v("PHONEBOOK", TAG + "launchSync Acquire WakeLock " + wakeLock.toString());
				}
				wakeLock.acquire();

				switch (a_SyncParam.SyncCmd) {
				case 0:
					// disable contact observers
					ContactObserver.unsetObserver(mContext);

					SharedPreferences settings = mContext.getSharedPreferences("Settings", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = settings.edit();
					// "syncinterrupted" is reset to 0 before the sync starts. commit writes it
					// synchronously.
					editor.putInt("syncinterrupted", 0);
					editor.commit();

					if(AppConfig.DEBUG) {
						Log.v("PHONEBOOK", TAG + "startSync - contact");
					}

					retCode = startContactSync(a_SyncParam.SyncMode, a_SyncParam.Resume, a_SyncParam.StopIfNoChange);

					// 8209 is the code logged as BAD_AUTHENTICATION. If AUTH_MSISDN is off and the
					// stored backupmode is not 1, the code writes backupmode 1 and reminder true.
					// A missing key reads as 1, so nothing is written.
					if (retCode == 8209) {
						// if the account is invalid, force the backup mode
						if (!AppConfig.AUTH_MSISDN) {
							if (settings.getInt("backupmode", 1) != 1) {
								editor = settings.edit();
								editor.putInt("backupmode", 1);
								editor.putBoolean("reminder", true);
								editor.commit();
							}
						}
					}

					// enable contact observers
					ContactObserver.setObserver(mContext);
					
					// reset the schedule
					BScheduleManager.resetSchedule(mContext);
					
					// refresh the social network accounts
					SocialNetworkService.refreshAccounts(mContext, false);
					
					break;

				default:
					break;
				}

				// Only return code 0 counts as success. For any SyncCmd other than 0, retCode
				// stays -1 and is reported as a failure.
				switch (retCode) {
				case 0:
					result = true;
					break;
				}

				if (result) {
					if(AppConfig.DEBUG) {
						Log.v("PHONEBOOK", TAG + "startSync - sync finished with success");
					}
				} else {
					if(AppConfig.DEBUG) {
						Log.v("PHONEBOOK", TAG + "startSync - sync finished with failure");
					}
				}

				// The termination broadcast carries the success flag, the raw return code, the
				// database id and the request's cookie.
				Intent intent = new Intent("com.dalvato.sync.client.phonebook.syncterminated").putExtra(
						"syncok", result).putExtra("syncretcode", retCode).putExtra(
								"syncdb", a_SyncParam.DbId).putExtra("cookies", a_SyncParam.Cookie);
				mContext.sendBroadcast(intent);

				hideNotification();
				// mSyncStarted is cleared on every path that reaches here, including a failed or
				// skipped sync.
				mSyncStarted = false;
				if (wakeLock.isHeld()) {
					if(AppConfig.DEBUG) {
						Log.v("PHONEBOOK", TAG + "launchSync Release WakeLock " + wakeLock.toString());
					}
					wakeLock.release();
				}
			}
		};
		t.start();
	}

	@Override
	protected int startContactSync(int a_SyncMode, boolean a_Resume, boolean a_StopIfNoChange) {
		// the same parameters are shared by the first and the last database
		TConnectorParameters l_ConnectorParams = new TConnectorParameters(mContext);
		// The contact database, which sits in the middle of DBIDS, gets the PIM parameters built
		// with the group chosen in onCreate.
		TPimConnectorParameters l_ContactParams = new TPimConnectorParameters(mContext, mSyncContactGroup);

		// All three databases use the same sync mode, and the slow-mode flag is derived from that
		// mode. The resume flag is passed inverted, so a_Resume true sends false.
		int retCode = mRemoteSyncManager.startSync(
				DBIDS,
				new int[]{
						a_SyncMode, a_SyncMode, a_SyncMode
				},
				DBNAMES,
				new Object[] {
						l_ConnectorParams, l_ContactParams, l_ConnectorParams
				},
				(String[][]) null,
				PARSERENUM.SyncMode.isSlowMode(a_SyncMode),
				a_StopIfNoChange, false, false, !a_Resume, false);

		// This block only logs. The return code is passed back unchanged.
		if(AppConfig.DEBUG) {
			Log.v("PHONEBOOK", TAG + "startSync - return " + retCode);
			switch(retCode) {
				case 8210:
					Log.v("PHONEBOOK", TAG + "startSync failed - UNKNOWN_DEVICE");
					break;
				case 8209:
					Log.v("PHONEBOOK", TAG + "startSync failed - BAD_AUTHENTICATION");
					break;
				default:
					break;
			}
		}

		return retCode;
	}

	@Override
	public void cleanMapping() {
		// Mapping is removed for all three ids in DBIDS, not only the contact database.
		mRemoteSyncManager.removeMapping(DBIDS);
	}

	@Override
	protected IConnectorFactory getConnectorFactory() {
		return new BConnectorFactory();
	}

	@Override
	protected int getContactDBId() {
		return 2;
	}

	@Override
	protected String getContactDBName() {
		// This yields the same name as DBNAMES[1], because both use id 2.
		return BConnectorFactory.getDataBaseName(2);
	}

	@Override
	protected String getSyncServerUrl() {
		return SyncServerManager.getServerUrl(mContext);
	}

	@Override
	protected String getServiceStatusServerUrl() {
		return null;
	}

	@Override
	protected boolean syncOverWifi() {
		return AppConfig.SYNC_OVER_WIFI;
	}

	@Override
	protected void setHttpHeader(int[] a_DBIds) {
	}
}
