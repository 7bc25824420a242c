/*
 * Bridges the app to the sync engine: the constructor sets up logging, the device singleton and a
 * BSyncInfos built from an AppSyncConfig, loads it and registers it with SyncLauncher, so it must
 * finish before startSync is called. startSync fills that shared BSyncInfos with account
 * credentials, server URLs and the database list, then either resumes a suspended session or
 * starts a new one. The engine calls back through event, which clears the account's syncing flag
 * on end or suspend, condenses progress into numbers and forwards them to the ISyncLauncherEvent
 * listener.
 */
package com.dalvato.sync.client.launcher;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.config.AndroidDBLogger;
import com.dalvato.sync.client.config.AppSyncConfig;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.sync.client.engine.engineclient.BDataManager;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.BSyncManager;
import com.dalvato.sync.client.engine.engineclient.BUserInfos;
import com.dalvato.sync.client.engine.engineclient.CLIENTENUM;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.ISyncEvent;
import com.dalvato.sync.client.engine.engineclient.SyncLauncher;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.engine.engineclient.TDeviceInfo;
import com.dalvato.sync.client.engine.engineclient.TSyncInf;
import com.dalvato.sync.client.engine.engineclient.TUids;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.tools.VersionTools;
import com.dalvato.utils.BSyncDBLogger;

import java.io.IOException;

public class BSyncLauncher implements ISyncEvent {

	/**
	 * Shared sync state created in the constructor; every other method reads or changes it.
	 */
	private BSyncInfos _SyncInfos;

	private IConnectorFactory _connectorFactory;

	private ISyncLauncherEvent _event;

	private Object _Context;

	public BSyncLauncher(Object Context, boolean secure, String product, String productLanguage, int DBS, IConnectorFactory connectorFactory,
			ISyncLauncherEvent event, boolean WhiteMark, int syncTimeout) {
		_connectorFactory = connectorFactory;
		_event = event;
		_Context = Context;

		// The logger is initialised first, so the BSyncDBLogger.error call in the catch below has
		// a backend.
		BSyncDBLogger.init(new AndroidDBLogger());

		// The device singleton must exist before getInstance is called on the next line.
		DeviceFactory.createInstance(Context, product, WhiteMark);
		TDeviceInfo minfo = DeviceFactory.getInstance().getSystemInfo();
		if (AppConfig.DEBUG)Log.d("PHONEBOOK", "BSyncLauncher - deviceId = " + minfo.TEL_DEVICE_ID);
		if (AppConfig.DEBUG)Log.d("PHONEBOOK", "BSyncLauncher - deviceSoftwareVersion = " + minfo.TEL_SOFTWARE_VERSION);
		if (AppConfig.DEBUG)Log.d("PHONEBOOK", "BSyncLauncher - build version = " + minfo.VERSION_RELEASE);
		if (AppConfig.DEBUG)Log.d("PHONEBOOK", "BSyncLauncher - build sdk = " + minfo.VERSION_SDK);
		if (AppConfig.DEBUG)Log.d("PHONEBOOK", "BSyncLauncher - build incremental = " + minfo.VERSION_INCREMENTAL);
		if (AppConfig.DEBUG)Log.d("PHONEBOOK", "BSyncLauncher - id = " + minfo.ID);
		if (AppConfig.DEBUG)Log.d("PHONEBOOK", "BSyncLauncher - device = " + minfo.DEVICE);
		if (AppConfig.DEBUG)Log.d("PHONEBOOK", "BSyncLauncher - board = " + minfo.BOARD);
		if (AppConfig.DEBUG)Log.d("PHONEBOOK", "BSyncLauncher - brand = " + minfo.MANUFACTURER);
		if (AppConfig.DEBUG)Log.d("PHONEBOOK", "BSyncLauncher - fingerprint = " + minfo.FINGERPRINT);
		if (AppConfig.DEBUG)Log.d("PHONEBOOK", "BSyncLauncher - model = " + minfo.MODEL);
		if (AppConfig.DEBUG)Log.d("PHONEBOOK", "BSyncLauncher - product = " + minfo.PRODUCT);
		if (AppConfig.DEBUG)Log.d("PHONEBOOK", "BSyncLauncher - host = " + minfo.HOST);
		if (AppConfig.DEBUG)Log.d("PHONEBOOK", "BSyncLauncher - model = " + minfo.MODEL);

		String version = null;

		// Software version is a '/' separated string; the second part is extracted
		String temp = minfo.TEL_SOFTWARE_VERSION;
		if (temp != null) {
			String[] vals = temp.split("/");
			if (vals != null && vals.length > 1) {
				 version = vals[1];
			}
		}

		version = VersionTools.getVersionName(_Context);

		// Fresh config: no databases marked synced yet, no adaptive delay, MD5 authentication
		// following the secure flag and the connection timeout taken from syncTimeout.
		AppSyncConfig appConfig = new AppSyncConfig();
		appConfig.DBS = DBS;
		appConfig.DBS_SYNCED = 0;
		appConfig.DBS_AUTO_SYNCED = "";
		appConfig.PRODUCT_NAME = product;
		appConfig.VERSION = version;
		appConfig.LANGUAGE = productLanguage;
		appConfig.ADD_MSG_ID_PARAMETER = true;
		appConfig.CONNECTION_TIME_OUT = syncTimeout;
		appConfig.ADAPTATIVE_DELAY = 0;
		appConfig.AUTH_MD5 = secure;

		// An IOException here is logged and rethrown unchecked, so construction fails instead of
		// leaving _SyncInfos null.
		try {
			_SyncInfos = new BSyncInfos(new BUserInfos(Context), appConfig, Context);
		} catch (IOException e) {
			BSyncDBLogger.error(e);
			throw new IllegalStateException(e);
		}

		// Persisted infos are loaded before the object is handed to SyncLauncher, so the engine
		// starts from the stored state.
		_SyncInfos.load();

		SyncLauncher.newInstance(_SyncInfos);
	}

	/**
	 * Does nothing if _SyncInfos is null.
	 */
	public void clean() {
		if (_SyncInfos != null) {
			_SyncInfos.clean();
		}
	}

	public int startSync(int[] DbIds, int[] synModes, String[] LocalDatabaseNames, Object[] configuration, String[][] _ids,
			boolean forceSlowSync, boolean stopIfNoChange, boolean UI, boolean light, boolean noResume, boolean noSuspend,
			String networkType) {
		if (AppConfig.DEBUG)Log.v("PHONEBOOK", "BSyncLauncher - StartSync");

		// Set before anything else; event clears it again on END or SUSPENDED.
		TVoxSyncAccount.setSyncing(_Context, true);

		// Engine flags are combined from the booleans; for example stopIfNoChange true, UI true
		// and noSuspend false give just STOP_IF_NO_CHANGES, while UI false also adds NO_THREAD.
		int mask = 0;

		if (stopIfNoChange) {
			mask |= SyncLauncher.STOP_IF_NO_CHANGES;
		}

		if (!UI) {
			mask |= SyncLauncher.NO_THREAD;
		}
		if (noSuspend) {
			mask |= SyncLauncher.NO_SUSPEND;
		}

		// Credentials and server URLs are copied from the default account on every call, so
		// account changes apply to the next sync.
		TVoxSyncAccount Account = TVoxSyncAccount.getDefault(this._Context, 0);

		BUserInfos userInfos = _SyncInfos.getUserInfos();
		userInfos.setLogin(Account.Username);
		userInfos.setPassword(Account.Password);

		_SyncInfos.setSequential(true);

		_SyncInfos.setNetworkType(networkType);
		// The database set is stored as the OR of all ids, for example ids 1 and 4 give 5; ids
		// sharing bits merge together.
		int dbIds = 0;
		for (int i = 0; i < DbIds.length; i++)
			dbIds |= DbIds[i];

		_SyncInfos.setSyncMlLight(light);
		_SyncInfos.setDatabasesSynced(dbIds);
		_SyncInfos.setServerURLs(Account.SyncServerUrl, Account.SyncServerUrlWifi);

		// Clears the previous database list before this call's databases are added.
		_SyncInfos.getLastSyncInfos().freeDataBases();
		// DbIds, synModes, LocalDatabaseNames and configuration are read in parallel and must each
		// hold at least DbIds.length entries; _ids may be null or contain null rows, which leaves
		// uids null for that database.
		for (int i = 0; i < DbIds.length; i++) {
			TUids[] uids = null;
			if (_ids != null && _ids[i] != null) {
				uids = new TUids[_ids[i].length];
				for (int j = 0; j < _ids[i].length; j++) {
					uids[j] = new TUids();
					uids[j].ServerUid = _ids[i][j];
				}
			}

			// With forceSlowSync every requested mode is converted by toSlowSync before being
			// registered.
			int m = forceSlowSync ? PARSERENUM.SyncMode.toSlowSync(synModes[i]) : synModes[i];
			_SyncInfos.addDatabase(LocalDatabaseNames[i], DbIds[i], m, configuration[i], uids);
		}

		// Records whether this run was started manually or automatically.
		if (_SyncInfos.getStartSyncMode() == BSyncInfos.START_SYNC_MANUAL) {
			_SyncInfos.getLastSyncInfos().setLastSyncAuto(false);
		} else {
			_SyncInfos.getLastSyncInfos().setLastSyncAuto(true);
		}

		_SyncInfos.setNewVersion(null);

		int res = 0;

		// Resumes only when resuming is allowed, no slow sync is forced and the engine reports a
		// suspended session; otherwise a fresh sync starts. The engine's result is returned
		// unchanged.
		if (!noResume && !forceSlowSync && SyncLauncher.isSuspended()) {
			if (AppConfig.DEBUG)Log.v("PHONEBOOK", "BSyncLauncher - Resume");
			res = SyncLauncher.getInstance().resume(_connectorFactory, this, mask);
		} else {
			if (AppConfig.DEBUG)Log.v("PHONEBOOK", "BSyncLauncher - Start");
			res = SyncLauncher.getInstance().start(_connectorFactory, this, mask);
		}

		return res;

	}

	public void stopSync(boolean forceCloseConnection, boolean saveSuspendInfos) {
		if (AppConfig.DEBUG)Log.v("PHONEBOOK", "BSyncLauncher - StopSync - " + saveSuspendInfos);
		SyncLauncher.getInstance().stop(forceCloseConnection);
	}

	/**
	 * Returns the listener's answer to the engine, or true when no listener was given.
	 */
	@Override
	public boolean event(int SyncState, int DbId, TSyncInf EventInf) {
		String display = null;
		// -1 marks values the current state does not supply; they are forwarded as is.
		long send_size = -1;
		long size = -1;
		long send_number = -1;
		long number = -1;

		// The description string is built only in debug builds.
		if (AppConfig.DEBUG) {

			StringBuffer tempBufer = new StringBuffer();
			tempBufer.append("event(");
			tempBufer.append("a_nSyncState=").append(SyncState);
			tempBufer.append(", _nDbId=").append(DbId);
			if (EventInf != null) {
				tempBufer.append(", EventInf: ");
				tempBufer.append("SendedItem=").append(EventInf.SendedItem);
				tempBufer.append(", ItemCount=").append(EventInf.ItemCount);
				tempBufer.append(", SendedSize=").append(EventInf.SendedSize);
				tempBufer.append(", Size=").append(EventInf.Size);
				tempBufer.append(", Display=").append(EventInf.Display);
			} else {
				tempBufer.append(", a_EventInf=null");
			}
			tempBufer.append(")");
			if (AppConfig.DEBUG)AndroidDBLogger.debug(tempBufer.toString());
		}

		switch (SyncState) {
		case CLIENTENUM.SyncState.SUSPENDED:
		case CLIENTENUM.SyncState.END:
			TVoxSyncAccount.setSyncing(this._Context, false);

			int nbDB = _SyncInfos.getLastSyncInfos().getNbDatabases();

			for (int i = 0; i < nbDB; i++) {

				// First-sync flags are cleared for all recorded databases only when DbId is 0; for
				// any other DbId the loop changes nothing.
				if (DbId == 0) {

					TDataBaseParameters dp = _SyncInfos.getLastSyncInfos().getLastDatabase(i);
					_SyncInfos.unsetDatabaseFirstSync(dp.DbId);
				}
			}
			break;
		// For change counts ItemCount goes into send_size and the database id into send_number, so
		// the listener must read these slots differently than for item progress.
		case CLIENTENUM.SyncState.SENDING_NUMBER_OF_CHANGES:
		case CLIENTENUM.SyncState.RECEIVING_NUMBER_OF_CHANGES:
			if (EventInf != null) {
				send_size = EventInf.ItemCount;
				size = EventInf.Size;
				send_number = DbId;
			}
			break;
		// Item progress is passed straight through; for example SendedItem 3 and ItemCount 10
		// arrive as send_number 3 and number 10.
		case CLIENTENUM.SyncState.SENDING_ITEMS:
		case CLIENTENUM.SyncState.RECEIVING_ITEMS:
			if (EventInf != null) {
				display = EventInf.Display;
				send_size = EventInf.SendedSize;
				size = EventInf.Size;
				send_number = EventInf.SendedItem;
				number = EventInf.ItemCount;
			}
			
			break;
		}

		return (_event == null ? true : _event.event(SyncState, DbId, display, send_size, size, send_number, number));
	}

	/**
	 * A null array is ignored; otherwise each listed database id has its mapping removed.
	 */
	public void removeMapping(int[] dbs) {
		if (dbs != null) {
			for (int i = 0; i < dbs.length; i++) {
				BDataManager.removeMapping(this._Context, dbs[i]);
			}
		}

	}

	/**
	 * Clears the sync infos, first-sync flags, user and last-sync data, then removes stored
	 * suspend data through BSyncManager.
	 */
	public void cleanPersistentInfos() {
		_SyncInfos.clean();

		_SyncInfos.resetFirstSync();
		_SyncInfos.getUserInfos().clean();
		_SyncInfos.getLastSyncInfos().clean();

		BSyncManager.removeSuspendedInfos(this._connectorFactory, _SyncInfos);

	}

	public BSyncInfos getSyncInfos() {
		return _SyncInfos;
	}


	/**
	 * The boolean returned by event becomes the return value that BSyncLauncher.event gives back
	 * to the engine.
	 */
	public interface ISyncLauncherEvent {
		/***
		 * Receives sync state and progress events.
		 * 
		 * @param SyncState
		 * @param DbId
		 * @param Message
		 * @param send_size
		 * @param size
		 * @param send_number
		 * @param number
		 */
		public boolean event(int SyncState, int DbId, String Message, long send_size, long size, long send_number, long number);
	}

	

}
