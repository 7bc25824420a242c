/*
 * Receives incoming SMS messages from an SMS observer, recognises this application's coded
 * messages by a four-character prefix, and turns them into actions. Alert messages start a
 * multi-database sync by broadcast, settings messages update the sync account and the backup
 * schedule preferences, and stimulation messages start an activity. onCreate must run first: it
 * takes the sync and SMS observer share objects from the shared map and registers this component
 * as a listener, and onDestroy unregisters it. For each message handleSms builds a new inner
 * BVoxSmsParser, whose public fields hold the decoded result, then acts on its message type. The
 * static nested classes hold the field widths and code values of the message formats.
 */
package com.dalvato.service.sync;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BSmsObserver;
import com.dalvato.sync.client.connector.BConnectorFactory;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;
import org.apache.commons.codec.binary.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class BVoxSmsManager extends BAbstractServiceComponent implements BSmsObserver.ISmsEventListener {

	private static final String TAG = "BVoxSmsManager - ";

	// TYPES
	/** The shared objects */
	// sync service
	private SyncManager.SyncShareObject mSyncManager;

	// sms
	private BSmsObserver.SmsObserverShareObject mSmsObserverShareObject;

	/** The context */
	private Context mContext;

	/** ======================================== <br> 
	 * Broadcast actions <br>
	 * ======================================== <br> */
	public static final String ACTION_SMS_STIMULATION_RECEIVED = "com.dalvato.phonebook.intent.action.SMS_STIMULATION_RECEIVED";
	/**
	 * Broadcast by saveAccountSettings before the account is updated or created, so it is sent
	 * whether or not an account already exists.
	 */
	public static final String ACTION_SMS_CONFIG_RECEIVED = "com.dalvato.service.sync.smsconfigreceived";
	/**
	 * Extra key for the mapped stimulation type set by launchStimulation: 1, 2 or 3, or 0 for an
	 * unrecognised type.
	 */
	public static final String PARAM_STIMULATION_TYPE = "stimulationtype";
	/**
	 * Extra key for the OR of BConnectorFactory ids built by launchStimulation from the SMS
	 * database flags.
	 */
	public static final String PARAM_STIMULATION_DBIDS = "stimulationdbids";

	/**
	 * Both share objects are looked up by these exact keys and cast, so a missing or mistyped
	 * entry fails here; the observer entry is dereferenced at once to register this listener.
	 */
	@Override
	public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams,
	        Map a_ShareObjects) {

		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "onCreate");
		}

		// get the global context for launching the intent for sync service etc..
		mContext = a_ServiceManager.getContext();
		mSyncManager = (SyncManager.SyncShareObject) a_ShareObjects.get("SyncShareObject");

		mSmsObserverShareObject = (BSmsObserver.SmsObserverShareObject) a_ShareObjects
		        .get("SmsObserverShareObject");
		mSmsObserverShareObject.registerSmsEventListener(this);
	
	}

	public void onUpgrade(int a_OldVersion, int a_NewVersion) {
	}

	/**
	 * Reports started unconditionally, without checking that onCreate has run.
	 */
	public boolean isStarted() {
		return true;
	}

	/**
	 * Must follow onCreate, because the observer share object is only stored there.
	 */
	public void onDestroy() {
		mSmsObserverShareObject.unregisterSmsEventListener(this);
	}

	public ShareObject getShareObject() {
		return null;
	}

	public void onStart(Object a_Params) {

	}

	public Object onBind(Object a_Intent) {
		return null;
	}

	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	/**
	 * Returns true only when the parser recognised one of its own messages, which tells the
	 * observer this SMS was consumed; ordinary SMS return false.
	 */
	@Override
	public boolean handleSms(SmsMessage a_SmsMessage) {
		boolean lHandled = false;
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "handleSms");
		}

		// A null body skips parsing entirely and the message is reported as not handled.
		final String lMsgText = a_SmsMessage.getMessageBody();
		if (null != lMsgText) {
			// A new parser per message keeps decoded fields from an earlier SMS out of this one.
			BVoxSmsParser decipher = new BVoxSmsParser();
			try {
				decipher.parse(lMsgText);
			} catch (StringIndexOutOfBoundsException e) {
				if (AppConfig.DEBUG) {
					Log.v("PHONEBOOK", TAG + "parse exception " + e);
				}
			}

			// An alert with a valid version but a non-zero expiry flag still sets mIsVoxSms, so it
			// is reported as handled even though it launches nothing.
			if (decipher.mIsVoxSms) {

				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "handleSms - the message received is a Vox SMS");
				}

				switch (decipher.mMessageType) {
					case BVoxSmsParser.TYPE_SMS_ALERT:
						// mConnectorSyncSize stays 0 for an expired alert, which is how expired
						// alerts skip the sync.
						if (decipher.mConnectorSyncSize > 0) {
							launchSync(decipher.mConnectorSync);
						}
						break;

					case BVoxSmsParser.TYPE_SMS_SETTINGS:
						// Each field keeps its default (null or -1) unless the settings payload
						// set it, so any single received account value is enough to trigger the
						// save.
						if (decipher.mLogin != null || decipher.mPassword != null
						        || decipher.mUrl != null || decipher.mRoaming != -1) {
							saveAccountSettings(decipher.mLogin, decipher.mPassword, decipher.mUrl, decipher.mRoaming);
						}

						// The -1 checks match SmsSettingsSchedulingModes.NOT_SET, the parser's
						// default for all three schedule fields.
						if (decipher.mScheduleDayOfWeek != -1 || decipher.mScheduleDayOfMonth != -1
						        || decipher.mScheduleType != -1) {
							saveScheduleSettings(decipher.mScheduleType, decipher.mScheduleDayOfWeek,
							        decipher.mScheduleDayOfMonth);
						}

						// The arrays stay null unless at least one database group carried an
						// auto-sync setting.
						if (decipher.mAutoSyncAddDbs != null || decipher.mAutoSyncRemoveDbs != null) {
							saveAutoSyncDBs(decipher.mAutoSyncAddDbs, decipher.mAutoSyncRemoveDbs);
						}
						break;

					case BVoxSmsParser.TYPE_SMS_STIMULATION:
						launchStimulation(decipher.mStimulationType, decipher.mDbIds);
						break;

					default:
						break;
				}
				// Reached only for alert, settings and stimulation messages; a FORMAT message
				// leaves mIsVoxSms false because processCurrentMessage has no branch for it.
				lHandled = true;
			}
		}

		return lHandled;
	}

	/**
	 * Builds two parallel lists, database ids and sync modes at matching indexes, then sends them
	 * in one broadcast. Example: a single entry with connector ALL and TWO_WAY_SYNC yields
	 * CONTACT, EVENT and SMS, each with mode 200; an entry CONTACT with BACKUP yields CONTACT with
	 * the mode from getSyncMode(100, BConnectorFactory.CONTACT).
	 */
	protected void launchSync(BConnectorSync[] a_ConnectorSync) {
		// 0 means no supported sync mode was found
		int lSyncMode = 0;

		// Add all the databases from the SMS
		ArrayList<Integer> lArraydatabases = new ArrayList<Integer>(a_ConnectorSync.length);
		// Index i of this list is the sync mode for index i of lArraydatabases; the two are always
		// appended together.
		ArrayList<Integer> lArraysyncmodes = new ArrayList<Integer>(a_ConnectorSync.length);

		for (int i = 0; i < a_ConnectorSync.length; i++) {
			// Reset for each entry so an unsupported mode cannot inherit the mode of the previous
			// connector.
			lSyncMode = 0;

			// NOT_SET, OWNER_SYNC and IMPORT_SYNC fall to the default branch, leave lSyncMode at
			// 0, and the entry is dropped below.
			switch (a_ConnectorSync[i].syncMode) {
				case SmsAlertSyncModes.TWO_WAY_SYNC:
					if (AppConfig.DEBUG) {
						Log.v("PHONEBOOK", TAG + "launchSync 2 way sync");
					}
					lSyncMode = 200;
					break;
				case SmsAlertSyncModes.SLOW_SYNC:
					if (AppConfig.DEBUG) {
						Log.v("PHONEBOOK", TAG + "launchSync slow sync");
					}
					lSyncMode = 201;
					break;
				case SmsAlertSyncModes.ONE_WAY_CLIENT:
					if (AppConfig.DEBUG) {
						Log.v("PHONEBOOK", TAG + "launchSync client 1 way");
					}
					lSyncMode = 202;
					break;
				case SmsAlertSyncModes.REFRESH_CLIENT:
					if (AppConfig.DEBUG) {
						Log.v("PHONEBOOK", TAG + "launchSync refresh client");
					}
					lSyncMode = 203;
					break;
				case SmsAlertSyncModes.ONE_WAY_SERVER:
					if (AppConfig.DEBUG) {
						Log.v("PHONEBOOK", TAG + "launchSync 1 way server");
					}
					lSyncMode = 204;
					break;
				case SmsAlertSyncModes.REFRESH_SERVER:
					if (AppConfig.DEBUG) {
						Log.v("PHONEBOOK", TAG + "launchSync refresh server");
					}
					lSyncMode = 205;
					break;
				case SmsAlertSyncModes.BACKUP:
				case SmsAlertSyncModes.RESTORE:
					// Backup and restore modes depend on the database. For ALL, getConnectorId
					// returns CONTACT, so the mode looked up for contacts is then applied to all
					// three databases.
					lSyncMode = getSyncMode(a_ConnectorSync[i].syncMode, getConnectorId(a_ConnectorSync[i].connectorId));
					break;
				default:
					if (AppConfig.DEBUG) {
						Log.v("PHONEBOOK", TAG + "launchSync sync mode NOT SUPPORTED");
					}
					break;
			}

			// A mode of 0 drops only this entry; the remaining connectors are still processed.
			if (lSyncMode == 0) {
				if (AppConfig.DEBUG) {
					Log.v("PHONEBOOK", TAG + "launchSync Sync type Not supported");
				}
			} else {
				// Add the database to the intent
				switch (a_ConnectorSync[i].connectorId) {
					// Only CONTACT, EVENT, SMS and ALL are accepted; TASK, EMAIL, FILE and the
					// media ids are dropped even with a valid mode.
					case SmsAlertConnectorsIds.CONTACT:
					case SmsAlertConnectorsIds.EVENT:
					case SmsAlertConnectorsIds.SMS:
						lArraydatabases.add(getConnectorId(a_ConnectorSync[i].connectorId));
						lArraysyncmodes.add(lSyncMode);
						break;
					case SmsAlertConnectorsIds.ALL:
						// contact, event and SMS databases
						lArraydatabases.add(BConnectorFactory.CONTACT);
						lArraysyncmodes.add(lSyncMode);
						lArraydatabases.add(BConnectorFactory.EVENT);
						lArraysyncmodes.add(lSyncMode);
						lArraydatabases.add(BConnectorFactory.SMS);
						lArraysyncmodes.add(lSyncMode);
						break;
					default:
						if (AppConfig.DEBUG) {
							Log.v("PHONEBOOK", TAG + "launchSync database not supported");
						}
						break;
				}
			}
		}

		// If there is something to sync
		if (lArraydatabases.size() > 0) {

			// Put the database into the intent data
			int i = 0;
			// Both arrays have the same length because every add to one list was paired with an
			// add to the other.
			int[] lDatabases = new int[lArraydatabases.size()];
			int[] lSyncModes = new int[lArraysyncmodes.size()];

			// The shared counter i indexes both the database array and the sync-mode list in step.
			for (Integer lDatabase : lArraydatabases) {
				lDatabases[i] = lDatabase;
				lSyncModes[i] = lArraysyncmodes.get(i);
				if (AppConfig.DEBUG) {
					Log.v("PHONEBOOK", TAG + "launchSync db : " + lDatabases[i] + " mode : " + lSyncModes[i]);
				}

				i++;
			}

			// Launch the synchronization
			Intent lSync = new Intent("com.dalvato.sync.client.phonebook.startsync");
			// The receiver gets the arrays under "databases" and "syncmodes"; roaming is read from
			// the current preference when the broadcast is built, not from the SMS.
			lSync.putExtra("synccmd", SyncManager.SYNC_CMD_MULTI_DBS);
			lSync.putExtra("databases", lDatabases);
			lSync.putExtra("syncmodes", lSyncModes);
			lSync.putExtra("resume", false);
			lSync.putExtra("roaming", SyncManager.syncWhileRoaming(mContext));
			lSync.putExtra("synctype", SyncManager.SYNC_TYPE_CLIENT_ALERT);
			lSync.putExtra("retrysync", false);
			lSync.putExtra("stopifnochange", false);
			// Sent as a broadcast, not an activity start, so no exception arises when nothing is
			// listening.
			mContext.sendBroadcast(lSync);
		} else {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", TAG + "launchSync nothing to sync");
			}
		}
	}

	/**
	 * Maps an SMS alert connector id to the local database id.
	 * 
	 * @param a_SanConnectorId the connector id received in the SMS
	 * @return the database id, or 0 if the connector is not supported
	 */
	private int getConnectorId(int a_SanConnectorId) {
		// Returns 0 for any unrecognised id. ALL deliberately maps to CONTACT here, which
		// getSyncMode uses as the database name for backup and restore lookups.
		int lConnectorId = 0;

		switch (a_SanConnectorId) {

			case SmsAlertConnectorsIds.CONTACT:
			case SmsAlertConnectorsIds.ALL:
				lConnectorId = BConnectorFactory.CONTACT;
				break;

			case SmsAlertConnectorsIds.EVENT:
				lConnectorId = BConnectorFactory.EVENT;
				break;

			case SmsAlertConnectorsIds.SMS:
				lConnectorId = BConnectorFactory.SMS;
				break;

			default:
				break;
		}

		return lConnectorId;
	}

	/**
	 * get the data sync mode from the SAN.
	 * 
	 * @param a_SanSyncMode the sync mode received in the SMS
	 * @param a_DbId the database id
	 * @return the sync mode to use, or 0 if not supported
	 */
	public int getSyncMode(int a_SanSyncMode, int a_DbId) {
		// Plain modes map to the same codes as launchSync. BACKUP starts at 202 and RESTORE at
		// 204, then takes the mode from the resource arrays when the database name matches.
		// Example: if databasesToBackup holds two names and the second matches case-insensitively,
		// the second value of databasesBackupSyncModes is returned. A name with no match keeps 202
		// or 204, and unknown SMS modes return 0.
		int lSyncMode = 0;
		String[] lBackupDbNames = null;
		int[] lBackupSyncModesValues = null;

		switch (a_SanSyncMode) {
			case SmsAlertSyncModes.TWO_WAY_SYNC:
				lSyncMode = 200;
				break;
			case SmsAlertSyncModes.SLOW_SYNC:
				lSyncMode = 201;
				break;
			case SmsAlertSyncModes.ONE_WAY_CLIENT:
				lSyncMode = 202;
				break;
			case SmsAlertSyncModes.REFRESH_CLIENT:
				lSyncMode = 203;
				break;
			case SmsAlertSyncModes.ONE_WAY_SERVER:
				lSyncMode = 204;
				break;
			case SmsAlertSyncModes.REFRESH_SERVER:
				lSyncMode = 205;

				break;
			case SmsAlertSyncModes.BACKUP:
				lSyncMode = 202;
				// The name and mode arrays are paired by index, so the mode array must have at
				// least as many entries as the name array up to any matching name.
				lBackupDbNames = mContext.getResources().getStringArray(R.array.databasesToBackup);
				lBackupSyncModesValues = mContext.getResources().getIntArray(R.array.databasesBackupSyncModes);
				break;
			case SmsAlertSyncModes.RESTORE:
				lSyncMode = 204;
				lBackupDbNames = mContext.getResources().getStringArray(R.array.databasesToRestore);
				lBackupSyncModesValues = mContext.getResources().getIntArray(R.array.databasesRestoreSyncModes);
				break;
		}

		// Only BACKUP and RESTORE load the arrays, so every other mode skips the name lookup.
		if (lBackupDbNames != null && lBackupSyncModesValues != null) {
			int i = 0;
			String lDbName = BConnectorFactory.getDataBaseName(a_DbId);
			for (String dbName : lBackupDbNames) {
				if (dbName.equalsIgnoreCase(lDbName)) {
					// The first matching name wins; later duplicates in the resource array are
					// ignored.
					lSyncMode = lBackupSyncModesValues[i];
					break;
				}

				i++;
			}
		}

		return lSyncMode;
	}

	/**
	 * Maps the parser's stimulation types to the values the activity receives: USER_INACTIVITY to
	 * 3, NEVER_USED to 1, NON_USAGE to 2, and anything else to 0. Database flags are translated
	 * bit by bit; for example 0x2001 (CONTACT plus PHOTO) becomes BConnectorFactory.CONTACT |
	 * BConnectorFactory.FILE. EVENT, TASK and MUSIC flags are not carried over.
	 */
	protected void launchStimulation(int a_StimulationType, int a_StimulationDbIds) {
		int lDbIds = 0;
		int lStimulationType = 0;

		switch (a_StimulationType) {
			case BVoxSmsParser.SMS_STIMULATION_TYPE_USER_INACTIVITY:
				lStimulationType = 3;
				break;

			case BVoxSmsParser.SMS_STIMULATION_TYPE_NEVER_USED:
				lStimulationType = 1;
				break;

			case BVoxSmsParser.SMS_STIMULATION_TYPE_NON_USAGE:
				lStimulationType = 2;
				break;
		}

		// The flags are small positive bits, so a non-zero AND is always greater than 0.
		if ((a_StimulationDbIds & SmsStimulationDbIds.CONTACT) > 0) {
			lDbIds = lDbIds | BConnectorFactory.CONTACT;
		}

		if ((a_StimulationDbIds & SmsStimulationDbIds.PHOTO) > 0) {
			lDbIds = lDbIds | BConnectorFactory.FILE;
		}

		// PHOTO and VIDEO both map to FILE, so receiving both sets FILE only once.
		if ((a_StimulationDbIds & SmsStimulationDbIds.VIDEO) > 0) {
			lDbIds = lDbIds | BConnectorFactory.FILE;
		}

		try {
			Intent lIntent = new Intent(
			        BVoxSmsManager.ACTION_SMS_STIMULATION_RECEIVED);
			lIntent.putExtra(BVoxSmsManager.PARAM_STIMULATION_TYPE, lStimulationType);
			lIntent.putExtra(BVoxSmsManager.PARAM_STIMULATION_DBIDS, lDbIds);
			// This flag lets the activity start from a context that is not itself an activity.
			lIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(lIntent);
		} catch (ActivityNotFoundException e) {
			if (AppConfig.DEBUG) {
				Log.w("PHONEBOOK", TAG + "Found no activity handling "
				        + BVoxSmsManager.ACTION_SMS_STIMULATION_RECEIVED);
			}
		}
	}

	/**
	 * Maps the scheduling code from the SMS to the stored backup mode: NONE 1, DAILY 2, WEEKLY 3,
	 * MONTHLY 4, AT_ANY_CHANGE 5. WARNING_MESSAGE and NOT_SET leave "backupmode" untouched. Day of
	 * week and day of month are written independently, so a message may change any subset of the
	 * three preferences.
	 */
	protected void saveScheduleSettings(int a_ScheduleType, int a_ScheduleDayOfWeek, int a_ScheduleDayOfMonth) {

		int lScheduleType = -1;
		int lScheduleDayOfWeek = -1;

		switch (a_ScheduleType) {
			case SmsSettingsSchedulingModes.NONE:
				lScheduleType = 1;
				break;
			case SmsSettingsSchedulingModes.DAILY:
				lScheduleType = 2;
				break;
			case SmsSettingsSchedulingModes.WEEKLY:
				lScheduleType = 3;
				break;
			case SmsSettingsSchedulingModes.MONTHLY:
				lScheduleType = 4;
				break;
			case SmsSettingsSchedulingModes.AT_ANY_CHANGE:
				lScheduleType = 5;
				break;
		}

		// -1 here means the code matched none of the cases, so the stored mode is kept.
		if (lScheduleType != -1) {
			PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "backupmode", lScheduleType);
		}

		// Received days start on Monday (0); stored days follow java.util.Calendar (Sunday = 1)
		switch (a_ScheduleDayOfWeek) {
			// Example: a received 0 becomes Calendar.MONDAY and 6 becomes Calendar.SUNDAY; values
			// outside 0 to 6 write nothing.
			case 0:
				lScheduleDayOfWeek = Calendar.MONDAY;
				break;
			case 1:
				lScheduleDayOfWeek = Calendar.TUESDAY;
				break;
			case 2:
				lScheduleDayOfWeek = Calendar.WEDNESDAY;
				break;
			case 3:
				lScheduleDayOfWeek = Calendar.THURSDAY;
				break;
			case 4:
				lScheduleDayOfWeek = Calendar.FRIDAY;
				break;
			case 5:
				lScheduleDayOfWeek = Calendar.SATURDAY;
				break;
			case 6:
				lScheduleDayOfWeek = Calendar.SUNDAY;
				break;
		}

		if (lScheduleDayOfWeek != -1) {
			PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofweek", lScheduleDayOfWeek);
		}

		// if we receive a day of month below 28, we keep the received value
		// if we receive a day of month greater than 28, we keep the max (28) value
		if (a_ScheduleDayOfMonth != -1) {
			// Example: 31 is stored as 28 and 15 is stored as 15.
			PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "autonewsyncdayofmonth", Math.min(
			        a_ScheduleDayOfMonth, 28));
		}

		// Runs after all the preference writes, whether or not any of them took place.
		SyncScheduleManager.resetSchedule(mContext, false);
	}

	protected void saveAutoSyncDBs(int[] dbsAdded, int[] dbsRemoved) {
	}

	/**
	 * Updates the default account in place when one exists, changing only the values present in
	 * the SMS. Otherwise it creates a new account from the received values, filling the URL, Wi-Fi
	 * URL and contact database name from the sync manager. Roaming maps ALLOW (3) to true and any
	 * other received value to false; -1 keeps the stored value or the application default.
	 */
	protected void saveAccountSettings(String a_Login, String a_Password, String a_Url, int a_Roaming) {

		if (AppConfig.DEBUG) {
			Log.v("PHONEBOOK", TAG + "SAVEACCOUNTSETTINGS received");
		}

		Intent lIntent = new Intent(BVoxSmsManager.ACTION_SMS_CONFIG_RECEIVED);
		mContext.sendBroadcast(lIntent);

		// Looks up the default account with index 0; a null result sends execution to the creation
		// branch.
		TVoxSyncAccount account = TVoxSyncAccount.getDefault(mContext, 0);

		if (account != null) {

			if (a_Login != null) {
				account.Username = a_Login;
			}

			if (a_Password != null) {
				account.Password = a_Password;

			}
			if (a_Url != null) {
				account.SyncServerUrl = a_Url;
			}

			if (a_Roaming != -1) {
				account.SyncWhileRoaming = (a_Roaming == SmsSettingsRaomingModes.ALLOW);
			}

			// Saved once after all fields are applied, so partial updates are written together.
			account.save(mContext);

		} else {
			// Without a received roaming value the new account uses AppConfig.SYNC_WHILE_ROAMING.
			boolean lSyncWhileRoaming;
			if (a_Roaming != -1) {
				lSyncWhileRoaming = (a_Roaming == SmsSettingsRaomingModes.ALLOW);
			} else {
				lSyncWhileRoaming = AppConfig.SYNC_WHILE_ROAMING;
			}

			// Login and password are passed exactly as received, null included; only the URL has a
			// fallback. This branch also depends on mSyncManager having been set in onCreate.
			TVoxSyncAccount acc = new TVoxSyncAccount(a_Login, a_Password, (a_Url != null ? a_Url : mSyncManager
			        .getSyncServerUrlEx()), mSyncManager.getSyncServerUrlWifiEx(), mSyncManager.getContactDBNameEx(),
			        lSyncWhileRoaming, AppConfig.SYNC_OVER_WIFI, false);
			acc.create(mContext);
		}
	}

	/**
	 * Inner class whose public fields are the parse result read by handleSms. parse classifies the
	 * message by its prefix, then runs one format-specific parser, and any exception is caught on
	 * the way. mIsVoxSms is the flag that marks a recognised message; the other fields are
	 * meaningful only for the matching message type.
	 */
	public class BVoxSmsParser {

		private static final String TAG = "BVoxSmsParser - ";

		/**
		 * Kept by parse so that setCurrentMessage and processCurrentMessage work on the same text.
		 */
		private String mCurrentMessage;
		/**
		 * Filled only by alert parsing; it stays null for other types and for expired alerts.
		 */
		public BConnectorSync[] mConnectorSync;
		public int mMessageType;
		/**
		 * Number of valid entries in mConnectorSync. A received count of 0 becomes 1 (a single ALL
		 * entry), and it is reset to 0 when an alert is parsed.
		 */
		public int mConnectorSyncSize;
		/**
		 * False until a parser accepts the message version; handleSms acts only when this is true.
		 */
		public boolean mIsVoxSms;

		/**
		 * Set by setCurrentMessage when no prefix matches; parse then skips processing.
		 */
		public static final int TYPE_SMS_UNKNOWN = -1;
		public static final int TYPE_SMS_ALERT = 1;
		public static final int TYPE_SMS_SETTINGS = 0;
		public static final int TYPE_SMS_STIMULATION = 3;
		public static final int TYPE_SMS_FORMAT = 2;

		// Stimulation type
		public static final int SMS_STIMULATION_TYPE_USER_INACTIVITY = 1;
		public static final int SMS_STIMULATION_TYPE_NEVER_USED = 2;
		public static final int SMS_STIMULATION_TYPE_NON_USAGE = 3;
		/**
		 * Stays 0 unless a stimulation message with a known type is parsed.
		 */
		public int mStimulationType;
		/**
		 * OR of every database flag listed in a stimulation message, reset to 0 before the loop.
		 */
		public int mDbIds;

		// SMS settings

		public int[] mAutoSyncAddDbs;
		/**
		 * Both lists hold raw settings group ids; each stays null unless at least one id was
		 * collected.
		 */
		public int[] mAutoSyncRemoveDbs;

		//mandatory settings
		public String mLogin;
		/**
		 * Login, password and URL stay null unless a GLOBAL-group string setting carries them.
		 */
		public String mPassword;
		public String mUrl;

		//optional settings
		public int mRoaming = SmsSettingsRaomingModes.NOT_SET;
		/**
		 * The -1 defaults are the sentinels that handleSms tests to decide whether schedule
		 * settings arrived.
		 */
		public int mScheduleType = SmsSettingsSchedulingModes.NOT_SET;
		public int mScheduleDayOfWeek = SmsSettingsSchedulingModes.NOT_SET;

		public int mScheduleDayOfMonth = SmsSettingsSchedulingModes.NOT_SET;

		public BVoxSmsParser() {
		}

		/**
		 * Parse the SMS
		 * 
		 * @param aMessage
		 */
		public void parse(String aMessage) {

			if (aMessage == null) {
				if (AppConfig.DEBUG) {
					Log.v("PHONEBOOK", "messageBody is null");
				}
				return;
			}
			mCurrentMessage = aMessage;
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", "messageBody length : " + mCurrentMessage.length());
			}

			// setCurrentMessage must run first because processCurrentMessage branches on the type
			// it sets.
			setCurrentMessage();
			if (mMessageType != -1) {
				processCurrentMessage();
			}
		}

		/**
		 * Set current message parsing method
		 */
		private void setCurrentMessage() {
			// The default type is unknown
			mMessageType = TYPE_SMS_UNKNOWN;

			// Text shorter than the prefix leaves the type unknown, so substring is never called
			// out of range.
			if ((mCurrentMessage != null) && (mCurrentMessage.length() >= SmsSignatures.SIZE)) {
				String signature = mCurrentMessage.substring(0, SmsSignatures.SIZE);

				if (AppConfig.DEBUG) {
					Log.v("PHONEBOOK", TAG + "setCurrentMessage signature is : " + signature);
				}
				// The prefix comparison ignores case, so a lower-case hex prefix is accepted too.
				if (signature.equalsIgnoreCase(SmsSignatures.ALERT)) {
					mMessageType = TYPE_SMS_ALERT;
				} else if (signature.equalsIgnoreCase(SmsSignatures.SETTINGS)) {
					mMessageType = TYPE_SMS_SETTINGS;
				} else if (signature.equalsIgnoreCase(SmsSignatures.FORMAT)) {
					mMessageType = TYPE_SMS_FORMAT;
				} else if (signature.equalsIgnoreCase(SmsSignatures.STIMULATION)) {
					mMessageType = TYPE_SMS_STIMULATION;
				}

				if (AppConfig.DEBUG) {
					Log.v("PHONEBOOK", "the message type is " + mMessageType);
				}
			} else {
				if (AppConfig.DEBUG) {
					Log.v("PHONEBOOK", "Error the message type is -1");
				}
			}
		}

		/**
		 * Parse the incoming SMS according to it's type
		 */
		public void processCurrentMessage() {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", "processCurrentMessage");
			}

			// Any exception from the format parsers, such as a bad number or reading past the end,
			// is logged and swallowed here, leaving whatever fields were already set.
			try {
				switch (mMessageType) {
					case TYPE_SMS_ALERT:
						parseSmsAlert(mCurrentMessage);
						break;
					case TYPE_SMS_SETTINGS:
						parseSmsSettings(mCurrentMessage);
						break;
					case TYPE_SMS_STIMULATION:
						parseSmsStimulation(mCurrentMessage);
						break;
					default:
						if (AppConfig.DEBUG) {
							Log.v("PHONEBOOK", "SMS type not supported");
						}
						break;
				}
			} catch (Exception e) {
				if (AppConfig.DEBUG) {
					Log.v("PHONEBOOK", "Can not parse SMS", e);
				}
			}
		}

		/**
		 * Parse the sms corresponding to a SMS alert.
		 * 
		 * @param sMessage The SMS received
		 */
		protected void parseSmsAlert(String sMessage) {
			// Reads the alert as fixed-width text: prefix (4), version (6), command (2 decimal
			// digits), connector count (2 decimal digits), then per connector an id (8 hex
			// digits), a sync mode (8 decimal digits), a parameter length (2 hex digits) and the
			// parameter. The last 2 characters are an expiry flag read from the end. mIsVoxSms is
			// set last, so an exception part way through leaves it false.
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", "Parsing SMS alert");
			}

			int nPos = SmsSignatures.SIZE;
			int lSyncMode = 0;
			mConnectorSyncSize = 0;

			if (sMessage.length() < SmsVersions.SIZE) {
				if (AppConfig.DEBUG) {
					Log.v("PHONEBOOK", "BVoxSanParser - parseSmsAlert : wrong size");
				}
			} else if (sMessage.substring(nPos, nPos + SmsVersions.SIZE).equals(SmsVersions.V1_1)) {
				// After this step nPos points just past the prefix and version, at the command
				// field.
				nPos += SmsVersions.SIZE;

				// If bExpiracy == 1 this SMS is not valid anymore
				String bExpiracy = sMessage.substring(sMessage.length() - SmsAlertsSizes.END_CHARACTER, sMessage
				        .length());
				// Any value other than 0 skips all command and connector parsing, but the message
				// still counts as recognised.
				int iExpiracy = Integer.parseInt(bExpiracy);
				if (iExpiracy == 0) {
					// Message command type
					int bCommand = Integer.parseInt(sMessage.substring(nPos, nPos + SmsAlertCommands.SIZE));
					// Commands 1, 2, 4 and 8 select BACKUP, RESTORE, SLOW_SYNC and TWO_WAY_SYNC;
					// any other value leaves the default mode 0, which launchSync later drops.
					nPos += SmsAlertCommands.SIZE;

					// Find the command type
					switch (bCommand) {
						case SmsAlertCommands.BACKUP:
							lSyncMode = SmsAlertSyncModes.BACKUP;
							break;
						case SmsAlertCommands.FAST_SYNC:
							lSyncMode = SmsAlertSyncModes.TWO_WAY_SYNC;
							break;
						case SmsAlertCommands.RESTORE:
							lSyncMode = SmsAlertSyncModes.RESTORE;
							break;
						case SmsAlertCommands.SLOW_SYNC:
							lSyncMode = SmsAlertSyncModes.SLOW_SYNC;
							break;
					}

					// Connector to synchronize number
					mConnectorSyncSize = Integer.parseInt(sMessage.substring(nPos, nPos + SmsAlertsSizes.CONNECTOR_NUMBER));
					// A count of 0 is turned into a single ALL entry below instead of an empty
					// array.
					nPos += SmsAlertsSizes.CONNECTOR_NUMBER;

					/*
					 * '''''''''''''''''''''''''''''''''''''''''''
					 * If the connector size is set to 0, we just create an object where the connector
					 * id is the "ALL" value and the expected sync mode is the one found in the SMS
					 * '''''''''''''''''''''''''''''''''''''''''''
					 */
					if (mConnectorSyncSize == 0) {
						// The one ALL entry uses the mode from the command field, and launchSync
						// expands it to three databases.
						mConnectorSyncSize = 1;
						mConnectorSync = new BConnectorSync[mConnectorSyncSize];
						mConnectorSync[0] = new BConnectorSync();
						mConnectorSync[0].connectorId = SmsAlertConnectorsIds.ALL;
						mConnectorSync[0].syncMode = lSyncMode;
						mConnectorSync[0].connectorDataType = 0;
						mConnectorSync[0].connectorParamLength = 0;
					}
					/*
					 * '''''''''''''''''''''''''''''''''''''''''''
					 * Otherwise We get each connector for which we have to launch a synchronization
					 * '''''''''''''''''''''''''''''''''''''''''''
					 */
					else {
						mConnectorSync = new BConnectorSync[mConnectorSyncSize];
						for (int i = 0; i < mConnectorSyncSize; i++) {

							mConnectorSync[i] = new BConnectorSync();

							// The id field has the same 8-character width as SYNC_MODE and
							// SmsAlertConnectorsIds.SIZE.
							String smsDbId = sMessage.substring(nPos, nPos + SmsAlertsSizes.SYNC_MODE);
							// Parsed as hexadecimal: "00000080" gives 128, which is
							// SmsAlertConnectorsIds.SMS.
							int connectorId = Integer.parseInt(smsDbId, 16);
							mConnectorSync[i].connectorId = connectorId;

							nPos += SmsAlertsSizes.SYNC_MODE;

							// Parsed as decimal, unlike the id: "00000100" gives 100, which is
							// BACKUP.
							int baseSyncMode = Integer.parseInt(sMessage.substring(nPos, nPos + SmsAlertsSizes.SYNC_MODE));

							nPos += SmsAlertsSizes.SYNC_MODE;

							// A per-connector mode of NOT_SET (0) falls back to the mode from the
							// command field.
							if (baseSyncMode != SmsAlertSyncModes.NOT_SET) {
								mConnectorSync[i].syncMode = baseSyncMode;
							} else {
								mConnectorSync[i].syncMode = lSyncMode;
							}

							int smsParam = Integer.parseInt((sMessage.substring(nPos, nPos + SmsAlertsSizes.PARAM_LENGTH)), 16);
							// The low 7 bits count character pairs. Example: "83" gives 0x83 &
							// 0x7F = 3, so 6 parameter characters are read and the top bit is
							// ignored.
							int nSize = (smsParam & 0x7F) * 2;
							mConnectorSync[i].connectorParamLength = nSize;
							nPos += SmsAlertsSizes.PARAM_LENGTH;

							mConnectorSync[i].connectorParam = sMessage.substring(nPos, nPos + nSize);
							// Advances past the parameter so the next connector starts right after
							// it.
							nPos += nSize;
						}
					}

				}

				// Set for any alert with the expected version, whether or not it had expired.
				mIsVoxSms = true;
			}
		}

		/**
		 * Parse the sms corresponding to a use stimulation.
		 * 
		 * @param a_Message The SMS received
		 * @throws Exception
		 */
		public void parseSmsStimulation(String a_Message) throws Exception {

			// Convert from an hexadecimal string to an array of bytes
			byte[] lSourceBytes = hexStringToBytesArray(a_Message);

			// Create the tokenizer
			Tokenizer tokenizer = new Tokenizer(lSourceBytes);

			// The whole text, prefix included, is converted from hex pairs into bytes before
			// reading. The layout is 2 prefix bytes, a 3-byte version that must read "1.0", a
			// 1-byte type, a 1-byte database count, then that many 4-byte big-endian database
			// flags. The text must also end with the two characters in SmsValues.END.
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", "Parsing SMS usage stimulation");
			}

			// Check if the last byte is the 0x00 terminator
			if (a_Message.regionMatches(false, a_Message.length() - SmsValues.END_SIZE, SmsValues.END, 0,
			        SmsValues.END_SIZE)) {
				// Skip the 2 bytes of the signature
				tokenizer.incrementPos(SmsStimulationSizes.SIGNATURE);

				// Check the version of the SMS. (Only 1.0 is supported for the moment)
				String lVersion = tokenizer.nextString(SmsVersionsBinary.SIZE);
				// Any other version leaves mIsVoxSms false and the message is not handled.
				if (lVersion.equals(SmsVersionsBinary.V1_0)) {

					// Parse the stimulation type
					int lStimulation = tokenizer.nextInteger(SmsStimulationTypes.SIZE);
					// Set before the switch so that only an unknown type byte clears it again.
					mIsVoxSms = true;
					// Wire values 0, 1 and 2 map to the parser constants 1, 2 and 3, which
					// launchStimulation maps once more.
					switch (lStimulation) {
						case SmsStimulationTypes.USER_INACTIVITY:
							mStimulationType = SMS_STIMULATION_TYPE_USER_INACTIVITY;
							break;
						case SmsStimulationTypes.NEVER_USED:
							mStimulationType = SMS_STIMULATION_TYPE_NEVER_USED;
							break;
						case SmsStimulationTypes.NON_USAGE:
							mStimulationType = SMS_STIMULATION_TYPE_NON_USAGE;
							break;
						default:
							mIsVoxSms = false;
							break;
					}

					// Parse the concerned databases
					int nDbCount = tokenizer.nextInteger(SmsStimulationSizes.DB_COUNT);
					int nDbId;
					mDbIds = 0;
					// Example: a count of 2 with flags 0x0001 and 0x2000 gives mDbIds = 0x2001.
					for (int i = 0; i < nDbCount; i++) {
						nDbId = tokenizer.nextInteger(SmsStimulationDbIds.SIZE);
						mDbIds = mDbIds | nDbId;
					}
				}
			}
		}

		/**
		 * Parse the sms corresponding to a settings SMS.
		 * 
		 * @param a_Message The SMS received
		 */
		public void parseSmsSettings(String a_Message) {
			// Checks the terminator and the version text at offset 4, then hands the Base64 text
			// between the version and the terminator to parseSmsSettings1_1. Example: with the
			// 4-character prefix, the 6-character version and a 2-character terminator, a
			// 30-character message passes characters 10 to 27.
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "Parsing SMS settings");
			}

			// Catching Throwable here covers decoding and index errors alike, and resets mIsVoxSms
			// so handleSms ignores any fields filled before the failure.
			try {
				// Check if the last byte is the 0x00 terminator
				if (a_Message.regionMatches(false, a_Message.length() - SmsValues.END_SIZE, SmsValues.END, 0,
				        SmsValues.END_SIZE)) {
					// Check the version of the SMS.
					if (a_Message.regionMatches(false, SmsSignatures.SIZE, SmsVersions.V1_0, 0, SmsVersions.SIZE)) {
						// The older version is only logged; mIsVoxSms stays false, so the message
						// is not handled.
						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK", TAG + "SMS Settings V1.0 is not supported, please use V1.1");
						}
					} else if (a_Message.regionMatches(false, SmsSignatures.SIZE, SmsVersions.V1_1, 0,
					        SmsVersions.SIZE)) {

						// Remove the signature, version and terminator bytes
						parseSmsSettings1_1(a_Message.substring((SmsSignatures.SIZE + SmsVersions.SIZE),
						        (a_Message.length() - SmsValues.END_SIZE)));
					}
				}
			} catch (Throwable t) {
				mIsVoxSms = false;
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "Error parsing SMS Settings: " + t);
				}
			}

		}

		/**
		 * Once a version 1.1 SMS is detected, each parameter in it will be received under the following format:
		 * [Group Id] [Settings Id] [Value type] [Value size] [Value]
		 * 
		 * @param a_Message The base64binary sig
		 * @throws Exception
		 */
		protected void parseSmsSettings1_1(String a_Message) throws Exception {
			// Decode the base64 binary
			byte[] lSourceBytes = Base64.decodeBase64(a_Message.getBytes());

			// Payload layout after decoding: one skipped byte, a 1-byte operation type, a 1-byte
			// settings count, then per setting a group byte, a setting byte, a value-type byte, a
			// value-length byte and the value bytes.
			Tokenizer tokenizer = new Tokenizer(lSourceBytes);

			// Database group ids are gathered in these lists during the loop and copied into the
			// int-array fields at the end.
			ArrayList<Integer> lAutoSyncDbs = new ArrayList<Integer>(2);
			ArrayList<Integer> lRemoveAutoSyncDbs = new ArrayList<Integer>(2);

			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "SMS settings version 1.1");
			}

			// Set before reading, but parseSmsSettings clears it again if anything below throws.
			mIsVoxSms = true;

			// Move 1 byte further since it contains the operation type
			tokenizer.incrementPos(SmsSettingsOperations.SIZE);
			// The operation type is read with the NUMBER_OF_SETTINGS width, which is also 1 byte.
			int nOperationType = tokenizer.nextInteger(SmsSettingsGlobalSizes.NUMBER_OF_SETTINGS);

			switch (nOperationType) {
				// REPLACE is the only accepted operation; any other value throws and the whole
				// message is rejected.
				case SmsSettingsOperations.REPLACE:
					// The break after the for loop leaves this while loop after a single batch of
					// settings.
					while (true) {
						// Get the number of settings
						int nNumberOfSettings = tokenizer.nextInteger(SmsSettingsGlobalSizes.NUMBER_OF_SETTINGS);

						for (int i = 0; i < nNumberOfSettings; i++) {
							// Each value local starts at a default, so a setting whose value type
							// differs from what its id expects receives null, -1 or false. For
							// example, ALLOW_ROAMING sent as an integer becomes FORBID.
							String lStrValue = null;
							int lIntValue = -1;
							boolean lBoolValue = false;

							// Get the group Id (contact, event, etc...)
							int nGroupId = tokenizer.nextInteger(SmsSettingsGroupIds.SIZE);

							// Get the setting Id (Login, password, etc...)
							int nSettingsId = tokenizer.nextInteger(SmsSettingsSettingsIds.SIZE);

							// 1: String, 2: integer, 3: boolean
							int nSettingsValueType = tokenizer.nextInteger(SmsSettingsValueTypes.SIZE);

							// The size of the value
							int nValueSize = tokenizer.nextInteger(SmsSettingsGlobalSizes.VALUE_LENGTH);

							if (AppConfig.DEBUG) {
								Log.d("PHONEBOOK", TAG + "numberOfSettings = " + nNumberOfSettings + ", groupId = "
								        + nGroupId + ", settingsId = " + nSettingsId + ", settingsValueType = "
								        + nSettingsValueType + ", valueSize = " + nValueSize);
							}

							// The value type chooses how nValueSize bytes are read: as UTF-8 text,
							// as a big-endian integer, or as a boolean taken from the first byte.
							switch (nSettingsValueType) {
								case SmsSettingsValueTypes.STRING:
									lStrValue = tokenizer.nextString(nValueSize);
									break;
								case SmsSettingsValueTypes.INTEGER:
									lIntValue = tokenizer.nextInteger(nValueSize);
									break;
								case SmsSettingsValueTypes.BOOLEAN:
									lBoolValue = tokenizer.nextBoolean(nValueSize);
									break;
							}

							switch (nGroupId) {
								case SmsSettingsGroupIds.GLOBAL:
									switch (nSettingsId) {
										case SmsSettingsSettingsIds.LOGIN:
											mLogin = lStrValue;
											break;
										case SmsSettingsSettingsIds.PASSWORD:
											mPassword = lStrValue;
											break;
										case SmsSettingsSettingsIds.URL:
											mUrl = lStrValue;
											break;
										// A true boolean is stored as ALLOW (3) and false as
										// FORBID (0), and saveAccountSettings turns these back
										// into a boolean.
										case SmsSettingsSettingsIds.ALLOW_ROAMING:
											if (lBoolValue) {
												mRoaming = SmsSettingsRaomingModes.ALLOW;
											} else {
												mRoaming = SmsSettingsRaomingModes.FORBID;
											}
											break;
										default:
											if (AppConfig.DEBUG) {
												Log
												        .d(
												                "PHONEBOOK",
												                TAG
												                        + "Error parsing SMS Settings - unknown settings Id for global group: "
												                        + nSettingsId);
											}
									}
									break;

								case SmsSettingsGroupIds.DB_CONTACT:
								case SmsSettingsGroupIds.DB_EVENT:
								case SmsSettingsGroupIds.DB_TASK:
								case SmsSettingsGroupIds.DB_PHOTO:
								case SmsSettingsGroupIds.DB_VIDEO:
								case SmsSettingsGroupIds.DB_MUSIC:
									switch (nSettingsId) {
										case SmsSettingsSettingsIds.AUTO_SYNC_TASK:
											// An auto-sync value of 0 queues the group for
											// removal; any other integer, including the -1 left by
											// a non-integer type, queues it for adding.
											if (lIntValue == 0) {
												lRemoveAutoSyncDbs.add(nGroupId);
											} else {
												lAutoSyncDbs.add(nGroupId);
											}
											break;
										default:
											if (AppConfig.DEBUG) {
												Log
												        .d(
												                "PHONEBOOK",
												                TAG
												                        + "Error parsing SMS Settings - unknown settings Id for database group: "
												                        + nSettingsId);
											}
									}
									break;

								case SmsSettingsGroupIds.SCHEDULER:
									switch (nSettingsId) {
										case SmsSettingsSettingsIds.SCHEDULING_MODE:
											// Stored as the raw wire code; saveScheduleSettings
											// maps it to the stored backup mode later.
											mScheduleType = lIntValue;
											if (AppConfig.DEBUG) {
												Log.d("PHONEBOOK", TAG + "SMS Settings - schedule type : "
												        + mScheduleType);
											}
											break;
										case SmsSettingsSettingsIds.DAY_OF_WEEK:
											mScheduleDayOfWeek = lIntValue;
											break;
										case SmsSettingsSettingsIds.DAY_OF_MONTH:
											// Stored unclamped; the limit of 28 is applied when
											// saving.
											mScheduleDayOfMonth = lIntValue;
											break;
										default:
											if (AppConfig.DEBUG) {
												Log
												        .d(
												                "PHONEBOOK",
												                TAG
												                        + "Error parsing SMS Settings - unknown settings Id for scheduler group: "
												                        + nSettingsId);
											}
									}
									break;

								default:
									if (AppConfig.DEBUG) {
										Log.d("PHONEBOOK", TAG
										        + "Error parsing SMS Settings - unknown group Id: " + +nGroupId);
									}
									break;
							}
						}
						break;
					}

					// Convert both lists into an int array
					if (!lAutoSyncDbs.isEmpty()) {
						// Arrays are created only for non-empty lists, which keeps the null checks
						// in handleSms meaningful.
						mAutoSyncAddDbs = new int[lAutoSyncDbs.size()];
						for (int i = 0; i < lAutoSyncDbs.size(); i++) {
							mAutoSyncAddDbs[i] = lAutoSyncDbs.get(i);
						}
					}

					if (!lRemoveAutoSyncDbs.isEmpty()) {
						mAutoSyncRemoveDbs = new int[lRemoveAutoSyncDbs.size()];
						for (int i = 0; i < lRemoveAutoSyncDbs.size(); i++) {
							mAutoSyncRemoveDbs[i] = lRemoveAutoSyncDbs.get(i);
						}
					}
					break;

				default:
					throw new Exception("Unknown operation type: " + nOperationType);
			}
		}

		/**
		 * Transform a hexadecimal string into an array of bytes.
		 * 
		 * @param theHexString The hexadecimal string to convert.
		 * @return The array of bytes.
		 */
		public byte[] hexStringToBytesArray(String theHexString) {

			// Each pair of hex characters becomes one byte; with an odd length the last character
			// is dropped. Example: "0A1B" gives the bytes 0x0A and 0x1B.
			byte[] theResult = new byte[theHexString.length() / 2];

			for (int i = 0; (i + 2) <= theHexString.length(); i += 2) {
				theResult[i / 2] = hexStringToByte(theHexString.substring(i, i + 2));
			}

			return theResult;
		}

		/**
		 * Transform a hexadecimal string into one byte.
		 * 
		 * @param theByteHexString The hexadecimal string to convert.
		 * @return The converted byte.
		 */
		public byte hexStringToByte(String theByteHexString) {
			// Two hex digits parse to 0 to 255, and the cast wraps the upper half: "FF" gives 255
			// and then the byte -1. Any non-hex character throws NumberFormatException.
			return (byte) Integer.parseInt(theByteHexString, 16);
		}
	}

	/**
	 * One alert entry. connectorId is the raw SmsAlertConnectorsIds value and syncMode a
	 * SmsAlertSyncModes value, both translated later by launchSync.
	 */
	public static class BConnectorSync {
		public int connectorId;
		public int syncMode;
		public int connectorDataType;
		/**
		 * Length of connectorParam in characters, which is twice the pair count read from the
		 * message.
		 */
		protected int connectorParamLength;
		protected String connectorParam;
	}

	/**
	 * Field widths in characters of the text alert format.
	 */
	public static class SmsAlertsSizes {
		public static final int SYNC_MODE = 8;
		public static final int PARAM_LENGTH = 2;
		public static final int CONNECTOR_NUMBER = 2;
		/**
		 * The expiry flag is read from this many characters at the very end of the alert.
		 */
		public static final int END_CHARACTER = 2;
		public static final int PARAM_TYPE = 1;
	}

	/**
	 * Terminator that settings and stimulation messages must end with, compared as text before any
	 * decoding.
	 */
	public static class SmsValues {
		public static final String END = "00";
		public static final int END_SIZE = END.length();
	}

	/**
	 * Prefix codes compared case-insensitively against the first SIZE characters of every SMS.
	 */
	public static class SmsSignatures {
		public static final int SIZE = 4;
		public static final String ALERT = "004F";
		public static final String SETTINGS = "0051";
		public static final String FORMAT = "0053";
		public static final String STIMULATION = "0055";
	}

	/**
	 * Version field of text messages, found directly after the 4-character prefix in alerts and
	 * settings messages.
	 */
	public static class SmsVersions {
		public static final int SIZE = 6;
		public static final String V1_0 = "312E30";
		public static final String V1_1 = "312E31";
	}

	/**
	 * Version as read in stimulation messages after hex-to-byte conversion and UTF-8 decoding.
	 */
	public static class SmsVersionsBinary {
		public static final int SIZE = 3;
		public static final String V1_0 = "1.0";
	}

	/**
	 * Modes as they arrive in alerts. Modes 1 to 6 map directly to 200 to 205, BACKUP and RESTORE
	 * are resolved through resources, and 0, 7 and 8 produce no sync.
	 */
	public static class SmsAlertSyncModes {
		public static final int NOT_SET = 0;
		public static final int TWO_WAY_SYNC = 1;
		public static final int SLOW_SYNC = 2;
		public static final int ONE_WAY_CLIENT = 3;
		public static final int REFRESH_CLIENT = 4;
		public static final int ONE_WAY_SERVER = 5;
		public static final int REFRESH_SERVER = 6;
		public static final int OWNER_SYNC = 7;
		public static final int IMPORT_SYNC = 8;
		public static final int BACKUP = 100;
		public static final int RESTORE = 101;
	}

	/**
	 * Decimal codes of the 2-digit alert command field, each choosing the default sync mode for
	 * its connectors.
	 */
	public static class SmsAlertCommands {
		public static final int SIZE = 2;
		public static final int NONE = 0;
		public static final int BACKUP = 1;
		public static final int RESTORE = 2;
		public static final int SLOW_SYNC = 4;
		public static final int FAST_SYNC = 8;
	}

	/**
	 * ALL (0xE08F) equals the OR of CONTACT, EVENT, TASK, EMAIL, SMS, PHOTO, VIDEO and MUSIC, but
	 * launchSync treats it as a separate id rather than a mask. FILE and PHOTO share one value.
	 */
	public static class SmsAlertConnectorsIds {
		public static final int SIZE = 8;
		public static final int CONTACT = 0x01;
		public static final int EVENT = 0x02;
		public static final int TASK = 0x04;
		public static final int SMS = 0x80;
		public static final int AGENDA = 0x06;
		public static final int EMAIL = 0x08;
		public static final int FILE = 0x2000;
		public static final int PHOTO = 0x2000;
		public static final int MUSIC = 0x8000;
		public static final int VIDEO = 0x4000;
		public static final int ALL = 0xE08F;
	}

	public static class SmsSettingsSizes {
		public static final int VALUE_LENGTH = 2;
		public static final int SETTING_NUMBER = 2;
	}

	public static class SmsSettingsCommands {
		public static final int SIZE = 2;
		public static final int REPLACE = 0;
	}

	public static class SmsSettingsIds {
		public static final int SIZE = 2;
		public static final int LOGIN = 0x0001;
		public static final int PASSWORD = 0x0002;
		public static final int URL = 0x0003;
	}

	public static class SmsSettingsTypes {
		public static final int SIZE = 2;
		public static final int UTF8 = 1;
		public static final int ASCII = 1;
	}

	/**
	 * Byte widths inside the decoded settings payload.
	 */
	public static class SmsSettingsGlobalSizes {
		public static final int NUMBER_OF_SETTINGS = 1;
		public static final int SETTINGS_VALUE_SIZE = 1;
		public static final int END = 1;
		public static final int VALUE_LENGTH = 1;
	}

	/**
	 * SIZE is the leading byte skipped before the operation type; REPLACE is the only operation
	 * parseSmsSettings1_1 accepts.
	 */
	public static class SmsSettingsOperations {
		public static final int SIZE = 1;
		public static final int REPLACE = 1;
	}

	/**
	 * Group byte values; the database groups are copied raw into the auto-sync lists.
	 */
	public static class SmsSettingsGroupIds {
		public static final int SIZE = 1;
		public static final int GLOBAL = 0;
		public static final int DB_CONTACT = 1;
		public static final int DB_EVENT = 2;
		public static final int DB_TASK = 3;
		public static final int DB_PHOTO = 14;
		public static final int DB_VIDEO = 15;
		public static final int DB_MUSIC = 16;

		public static final int SCHEDULER = 13;
	}

	/**
	 * Setting ids are interpreted per group, so the same byte can mean different things under
	 * GLOBAL, a database group or SCHEDULER.
	 */
	public static class SmsSettingsSettingsIds {
		public static final int SIZE = 1;
		public static final int AUTO_SYNC_TASK = 0x13;
		public static final int ALLOW_ROAMING = 0x05;
		public static final int SCHEDULING_MODE = 101;
		public static final int LOGIN = 0x00;
		public static final int PASSWORD = 0x01;
		public static final int URL = 0x02;

		public static final int DAY_OF_WEEK = 102;
		public static final int DAY_OF_MONTH = 103;
	}

	/**
	 * Decides which Tokenizer reader consumes the value bytes.
	 */
	public static class SmsSettingsValueTypes {
		public static final int SIZE = 1;
		public static final int STRING = 1;
		public static final int INTEGER = 2;
		public static final int BOOLEAN = 3;
	}

	/**
	 * Wire codes for the scheduling mode; NOT_SET (-1) is also the default for the day-of-week and
	 * day-of-month fields.
	 */
	public static class SmsSettingsSchedulingModes {
		public static final int NONE = 0;
		public static final int DAILY = 3;
		public static final int WEEKLY = 4;
		public static final int MONTHLY = 5;
		public static final int AT_ANY_CHANGE = 6;
		public static final int WARNING_MESSAGE = 7;
		public static final int NOT_SET = -1;
	}

	/**
	 * Only ALLOW becomes true when saved; NOT_SET leaves the account's roaming flag as it was.
	 */
	public static class SmsSettingsRaomingModes {
		public static final int FORBID = 0;
		public static final int ALLOW = 3;
		public static final int NOT_SET = -1;
	}

	public static class SmsStimulationTypes {
		public static final int SIZE = 1;
		public static final int USER_INACTIVITY = 0;
		public static final int NEVER_USED = 1;
		public static final int NON_USAGE = 2;
	}

	/**
	 * Byte widths after hex conversion: the 4-character prefix takes 2 bytes.
	 */
	public static class SmsStimulationSizes {
		public static final int SIGNATURE = 2;
		public static final int DB_COUNT = 1;
	}

	/**
	 * Bit flags in stimulation messages, each sent in SIZE bytes and combined with OR.
	 */
	public static class SmsStimulationDbIds {
		public static final int SIZE = 4;
		public static final int CONTACT = 1;
		public static final int EVENT = 2;
		public static final int TASK = 4;
		public static final int PHOTO = 0x2000;
		public static final int VIDEO = 0x4000;
		public static final int MUSIC = 0x8000;
	}

	/**
	 * Class used to read an array of bytes. The object first has to be initialized with an array of bytes. Then, each
	 * parameter is returned
	 * depending on it's size.
	 * 
	 */
	private static class Tokenizer {
		/**
		 * Not copied; the tokenizer reads the caller's array directly. There are no bounds checks,
		 * so reading past the end throws, and the calling parsers' catch blocks absorb it.
		 */
		private final byte[] _message;
		/**
		 * Index of the next unread byte; every read and skip advances it by the requested size.
		 */
		private int _pos;

		/**
		 * Constructor
		 * 
		 * @param a_Message
		 */
		public Tokenizer(byte[] a_Message) {

			_message = a_Message;
			_pos = 0;
		}

		/**
		 * Increment the current position by a given size
		 * 
		 * @param a_Size
		 */
		public void incrementPos(int a_Size) {
			// Skips bytes without reading them, as for the prefix and the leading settings byte.
			_pos += a_Size;
		}

		/**
		 * Return the next int parameter
		 * 
		 * @param a_Size
		 * @return
		 */
		public int nextInteger(int a_Size) {
			// Reads a_Size bytes as a big-endian unsigned value. Example: bytes 0x01 and 0x02 with
			// size 2 give 0x0102 = 258. Four bytes whose first byte has its top bit set give a
			// negative int, and size 0 returns 0 without advancing.
			int nResult = 0;

			for (int i = _pos; i < (_pos + a_Size); i++) {
				nResult |= (_message[i] & 0xff);
				// No shift after the last byte, so the final byte stays in the lowest 8 bits.
				if (i < (_pos + a_Size - 1)) {
					nResult = nResult << 8;
				}
			}

			_pos += a_Size;
			return nResult;
		}

		/**
		 * Return the next string parameter
		 * 
		 * @param a_Size
		 * @return
		 * @throws UnsupportedEncodingException
		 */
		public String nextString(int a_Size) throws UnsupportedEncodingException {
			// Decodes exactly a_Size bytes as UTF-8; reading beyond the array throws
			// IndexOutOfBoundsException.
			String strResult = new String(_message, _pos, a_Size, "UTF-8");
			_pos += a_Size;
			return strResult;
		}

		/**
		 * Return the next boolean parameter
		 * 
		 * @param a_Size
		 * @return
		 */
		public boolean nextBoolean(int a_Size) {
			boolean bResult;

			// Only the first byte is tested, any non-zero value meaning true; all a_Size bytes are
			// still skipped.
			bResult = (_message[_pos] != 0);
			_pos += a_Size;

			return bResult;
		}
	}
}
