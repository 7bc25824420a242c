package com.dalvato.service.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.StartHost;
import com.dalvato.app.service.PhonebookServiceFactory;
import com.dalvato.contact.ContactProviders;
import com.dalvato.phonebook.settings.ui.HistoryListActivity;
import com.dalvato.phonebook.settings.ui.SettingsMenuSyncActivity;
import com.dalvato.phonebook.settings.ui.SettingsModeActivity;
import com.dalvato.phonebook.settings.ui.SyncHistoryActivity;
import com.dalvato.phonebook.ui.PhoneBookActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.stubs.events.SmsStubProvider;
import com.dalvato.stubs.sync.AppStatusStubServer;
import com.dalvato.stubs.sync.SyncMLStubServer;
import com.dalvato.sync.client.connector.snprofilecredential.BProfileCredentialObjectEncoder;
import com.dalvato.sync.client.connector.snprofilecredential.TProfileAccount;
import com.dalvato.sync.client.engine.engineclient.BSyncInfos;
import com.dalvato.sync.client.engine.engineclient.BSyncManager;
import com.dalvato.sync.client.engine.engineclient.IConnectorFactory;
import com.dalvato.sync.client.engine.engineclient.SyncLauncher;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.provider.SyncProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sync jobs through the app's own sync service (SyncManager started by the service host from
 * servicefactory.xml) against the SyncML stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

	private SyncMLStubServer mServer;
	private AppStatusStubServer mAppStatus;
	private Application mApp;
	private final List<Intent> mTerminated = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		mServer = new SyncMLStubServer().start(0).addUser("user", "password");
		ContactProviders.register();
		Robolectric.setupContentProvider(SmsStubProvider.class, SmsStubProvider.AUTHORITY);
		mApp = StartHost.startApplication();
		pointAt(mServer);
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context a_Context, Intent a_Intent) {
				mTerminated.add(a_Intent);
			}
		}, new IntentFilter(SyncManager.ACTION_SYNC_TERMINATED));
	}

	/** The sync account's server address, as the account settings screen sets it. */
	private void pointAt(SyncMLStubServer a_Server) {
		TVoxSyncAccount account = TVoxSyncAccount.getDefault(mApp, 0);
		account.SyncServerUrl = a_Server.getUrl();
		account.SyncServerUrlWifi = a_Server.getUrl();
		account.save(mApp);
	}

	@After
	public void tearDown() {
		mServer.release();
		mServer.stop();
		if (mAppStatus != null) {
			mAppStatus.stop();
		}
	}

	/** Waits for the end of the sync the last a_Before ones. */
	private Intent waitEnd(int a_Before) throws InterruptedException {
		for (int n = 0; n < 400 && mTerminated.size() == a_Before; n++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue("the sync ended", mTerminated.size() > a_Before);
		return mTerminated.get(mTerminated.size() - 1);
	}

	/** Waits for the end of the sync of exactly a_Dbs (another sync's end does not count). */
	private Intent waitEndOf(int[] a_Dbs) throws InterruptedException {
		for (int n = 0; n < 400; n++) {
			for (Intent end : mTerminated) {
				if (Arrays.equals(a_Dbs, end.getIntArrayExtra(SyncManager.SYNC_DBS))) {
					return end;
				}
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		throw new AssertionError("no end of the sync of " + Arrays.toString(a_Dbs));
	}

	/** "Sync now" as the Contacts tab sends it, after the first use; waits for the end of the sync. */
	private Intent syncNow() throws InterruptedException {
		int before = mTerminated.size();
		startSyncNow();
		return waitEnd(before);
	}

	private void startSyncNow() {
		PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		Intent i = new Intent(SyncManager.ACTION_START_SYNC);
		i.putExtra("synccmd", 1);
		i.putExtra("databases", new int[] { 32, 2 });
		i.putExtra("syncmodes", mApp.getResources().getIntArray(R.array.databasesSyncSyncModes));
		i.putExtra("resume", true);
		i.putExtra("roaming", true);
		i.putExtra("synctype", 0);
		i.putExtra("stopifnochange", false);
		mApp.sendBroadcast(i);
	}

	private static String vcard(String a_Family, String a_Given, String a_Phone) {
		return "BEGIN:VCARD\r\nVERSION:2.1\r\nN:" + a_Family + ";" + a_Given + ";;;\r\nTEL;CELL:" + a_Phone + "\r\nEND:VCARD\r\n";
	}

	private List<String> phoneNumbers() {
		List<String> numbers = new ArrayList<String>();
		Cursor c = mApp.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data.DATA1 },
				ContactsContract.Data.MIMETYPE + "=?", new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null);
		while (c.moveToNext()) {
			numbers.add(c.getString(0));
		}
		c.close();
		return numbers;
	}

	@Test
	public void firstUseEndsWithTheFirstSync() throws Exception {
		ContactProviders.addContact(mApp, "Ann", "Archer", "0601020304");
		StartHost.passFirstUse(StartHost.launch());
		assertEquals(0, waitEnd(0).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		assertEquals(1, mServer.getItems("user", "./Address").size());
	}

	@Test
	public void backupAndRestoreOfContacts() throws Exception {
		ContactProviders.addContact(mApp, "Ann", "Archer", "0601020304");
		ContactProviders.addContact(mApp, "Bob", "Baker", "0605060708");

		// the sync's start (state 21), when the server takes the login
		final android.app.NotificationManager notifications = (android.app.NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		final List<Intent> starts = new ArrayList<Intent>();
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context a_Context, Intent a_Intent) {
				if (a_Intent.getIntExtra(SyncManager.SYNC_STATE, 0) == 21) {
					starts.add(a_Intent);
				}
			}
		}, new IntentFilter(SyncManager.ACTION_SYNC_STATE));
		// "Sync now" of the Contacts tab's menu: the account check passes and hands its result back
		PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		Activity contacts = Robolectric.buildActivity(PhoneBookActivity.class).setup().get();
		shadowOf(contacts).clickMenuItem(PhoneBookActivity.MENU_SYNC_NOW);
		StartHost.returnResult(StartHost.startedBy(contacts), contacts);
		// the sync, one main-thread task at a time: the progress notification's text and bar after each
		List<String> progress = new ArrayList<String>();
		String title = null;
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		for (int n = 0; n < 400 && mTerminated.isEmpty(); n++) {
			while (!main.isIdle()) {
				main.runOneTask();
				android.app.Notification shownNow = shadowOf(notifications).getNotification(R.string.service_sync_started);
				if (shownNow != null) {
					View view = shownNow.contentView.apply(mApp, null);
					title = ((TextView) view.findViewById(R.id.title)).getText().toString();
					ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressbar);
					progress.add(((TextView) view.findViewById(R.id.textnotification)).getText() + " " + bar.getProgress() + "/" + bar.getMax());
				}
			}
			Thread.sleep(50);
		}
		Intent end = waitEnd(0);
		assertEquals(0, end.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		// the sync's start, once; then the sending count reaches the two contacts, the last one named
		assertEquals(1, starts.size());
		assertTrue(progress.toString(), progress.contains("Sending Contacts (Bob Baker) 2/2"));
		assertEquals(mApp.getString(R.string.service_sync_label), title);
		Map<String, SyncMLStubServer.Item> stored = mServer.getItems("user", "./Address");
		assertEquals(2, stored.size());
		StringBuilder all = new StringBuilder();
		for (SyncMLStubServer.Item item : stored.values()) {
			assertEquals("text/x-vcard", item.type);
			all.append(new String(item.data, StandardCharsets.UTF_8));
		}
		assertTrue(all.toString(), all.toString().contains("N:Archer;Ann") && all.toString().contains("0605060708"));

		// a contact added on the server side (another device) comes to the phone
		mServer.putItem("user", "./Address", null, "text/x-vcard", vcard("Carter", "Cid", "0611223344").getBytes(StandardCharsets.UTF_8));
		end = syncNow();
		assertEquals(0, end.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		assertTrue(phoneNumbers().toString(), phoneNumbers().contains("0611223344"));
		assertEquals(3, mServer.getItems("user", "./Address").size());

		// the history list opens the last sync: one contact added on the device, none on the server
		Activity history = lastHistory();
		assertEquals(mApp.getString(R.string.history_status_ok), text(history, R.id.history_status));
		assertEquals(mApp.getString(R.string.history_contact), text(history, R.id.history_item));
		assertEquals("1", text(history, R.id.history_added_device));
		assertEquals("0", text(history, R.id.history_added_server));
	}

	/** @return the history screen of the last sync, opened from the history list */
	private Activity lastHistory() {
		Activity list = Robolectric.buildActivity(HistoryListActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		ListView rows = (ListView) list.findViewById(R.id.sync_history_list);
		int last = 0;
		for (int i = 1; i < rows.getCount(); i++) {
			if (rows.getItemIdAtPosition(i) > rows.getItemIdAtPosition(last)) {
				last = i;
			}
		}
		rows.performItemClick(null, last, rows.getItemIdAtPosition(last));
		Intent open = shadowOf(list).getNextStartedActivity();
		return Robolectric.buildActivity(SyncHistoryActivity.class, open).setup().get();
	}

	private static String text(Activity a_Activity, int a_Id) {
		return ((TextView) a_Activity.findViewById(a_Id)).getText().toString();
	}

	@Test
	public void contactEditedAndDeletedOnThePhoneAreReplacedAndDeletedOnTheServer() throws Exception {
		long ann = ContactProviders.addContact(mApp, "Ann", "Archer", "0601020304").RawContactId;
		long bob = ContactProviders.addContact(mApp, "Bob", "Baker", "0605060708").RawContactId;
		syncNow();
		int requests = mServer.getRequestCount();
		ContentValues number = new ContentValues();
		number.put(ContactsContract.CommonDataKinds.Phone.NUMBER, "0699999999");
		mApp.getContentResolver().update(ContactsContract.Data.CONTENT_URI, number,
				ContactsContract.Data.RAW_CONTACT_ID + "=? AND " + ContactsContract.Data.MIMETYPE + "=?",
				new String[] { Long.toString(ann), ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE });
		mApp.getContentResolver().delete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, bob), null, null);

		assertEquals(0, syncNow().getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		Map<String, SyncMLStubServer.Item> stored = mServer.getItems("user", "./Address");
		assertEquals(1, stored.size());
		String card = new String(stored.values().iterator().next().data, StandardCharsets.UTF_8);
		assertTrue(card, card.contains("0699999999") && card.contains("Archer"));
		// a fast sync: alerts, changes, map; the auth-md5 login takes the nonce the server gave at the last sync
		assertEquals("syncml:auth-md5", mServer.getAuthType());
		assertEquals(3, mServer.getRequestCount() - requests);
	}

	@Test
	public void contactReplacedOnTheServerKeepsItsAddressOnThePhone() throws Exception {
		long ann = ContactProviders.addContact(mApp, "Ann", "Archer", "0601020304").RawContactId;
		ContentValues address = new ContentValues();
		address.put(ContactsContract.Data.RAW_CONTACT_ID, ann);
		address.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
		address.put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, "1 Main Street");
		mApp.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, address);
		syncNow();
		String id = mServer.getItems("user", "./Address").keySet().iterator().next();
		mServer.putItem("user", "./Address", id, "text/x-vcard", vcard("Archer", "Ann", "0699999999").getBytes(StandardCharsets.UTF_8));

		assertEquals(0, syncNow().getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		assertEquals(Arrays.asList("0699999999"), phoneNumbers());
		Cursor c = mApp.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data.DATA1 },
				ContactsContract.Data.MIMETYPE + "=?", new String[] { ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE }, null);
		assertTrue(c.moveToFirst());
		assertEquals("1 Main Street", c.getString(0));
		c.close();
	}

	@Test
	public void serverThatLostItsAnchorsGetsASlowSync() throws Exception {
		ContactProviders.addContact(mApp, "Ann", "Archer", "0601020304");
		syncNow();
		// a new server: it knows neither the device's anchors nor its items
		mServer.stop();
		mServer = new SyncMLStubServer().start(0).addUser("user", "password");
		pointAt(mServer);
		assertEquals(0, syncNow().getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		assertEquals(1, mServer.getItems("user", "./Address").size());
	}

	@Test
	public void changesAboveTheMaximumMessageSizeGoOverSeveralMessages() throws Exception {
		for (int i = 0; i < 150; i++) {
			ContactProviders.addContact(mApp, "Given" + i, "Family" + i, "06000000" + (10 + i % 90));
		}
		assertEquals(0, syncNow().getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		assertEquals(150, mServer.getItems("user", "./Address").size());
		// alerts, the changes over more than one message, then the map
		assertTrue("requests " + mServer.getRequestCount(), mServer.getRequestCount() > 3);
	}

	@Test
	public void contactChangeTriggersTheContactAutoSync() throws Exception {
		PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		// settings: back up at each change (backup mode 5), after one change (appconfig AfterNChanges)
		AppConfig.AFTER_N_CHANGES = 1;
		PreferencesManager.setInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 5);
		SyncContactObserver.setObserver(mApp);
		// the phone started more than a minute ago
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		ShadowLooper.idleMainLooper();
		ContactProviders.addContact(mApp, "Ann", "Archer", "0601020304");
		assertEquals(0, waitEnd(0).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		assertEquals(1, mServer.getItems("user", "./Address").size());
	}

	/**
	 * The WAP push of a SyncML DS 1.2 notification: digest, version 1.2, server "srv", one two-way alert (206) of a_Uri.
	 * Its sender holds BROADCAST_WAP_PUSH, as the phone's WAP push dispatcher does.
	 */
	private Intent sanPush(String a_Uri) {
		shadowOf(mApp).grantPermissions("android.permission.BROADCAST_WAP_PUSH");
		byte[] uri = a_Uri.getBytes(StandardCharsets.US_ASCII);
		java.io.ByteArrayOutputStream san = new java.io.ByteArrayOutputStream();
		san.write(new byte[16], 0, 16);
		san.write(new byte[] { 3, 0, 0, 0, 0, 0, 1, 3, 's', 'r', 'v', 0x10, 0x60, 'x', '-', 'v', (byte) uri.length }, 0, 17);
		san.write(uri, 0, uri.length);
		Intent push = new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED");
		push.setType("application/vnd.syncml.ds.notification");
		push.putExtra("data", san.toByteArray());
		return push;
	}

	@Test
	public void serverAlertedPushStartsASync() throws Exception {
		PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		ContactProviders.addContact(mApp, "Ann", "Archer", "0601020304");
		mApp.sendBroadcast(sanPush("./Address"));
		assertEquals(0, waitEnd(0).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		assertEquals(1, mServer.getItems("user", "./Address").size());
	}

	/** @return the text of the SMS events of a status (1 received, 2 sent) */
	private List<String> smsEvents(int a_Status) {
		List<String> texts = new ArrayList<String>();
		Cursor c = mApp.getContentResolver().query(com.dalvato.service.event.Event.CONTENT_URI, new String[] { "_data" },
				"_type=101 AND _status=?", new String[] { Integer.toString(a_Status) }, null);
		while (c.moveToNext()) {
			texts.add(c.getString(0));
		}
		c.close();
		return texts;
	}

	/** An SMS a_Body from +33644444444 arrives on the phone (the SMS provider's inbox). */
	private void receiveSms(String a_Body) throws InterruptedException {
		// the watcher is on once the SMS already on the phone are imported (their refresh dates saved)
		for (int n = 0; n < 200 && mApp.getSharedPreferences(SyncEventsManager.class.getName(), 0).getLong("LastSentRefreshDate", 0) == 0; n++) {
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
		ContentValues sms = new ContentValues();
		sms.put("address", "+33644444444");
		sms.put("date", System.currentTimeMillis());
		sms.put("read", 1);
		sms.put("body", a_Body);
		mApp.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
	}

	@Test
	public void smsDatabaseSyncsBothWays() throws Exception {
		PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		// an SMS received on the phone: the events manager takes it into the event table
		receiveSms("see you at noon");
		for (int n = 0; n < 200 && smsEvents(1).isEmpty(); n++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		// one the user sent from another phone, on the server
		mServer.putItem("user", "./Sms", null, "text/x-vMessage", ("BEGIN:VMSG\r\nVERSION:1.1\r\nX-IRMC-BOX:OUTBOX\r\nBEGIN:VCARD\r\n"
				+ "VERSION:2.1\r\nTEL:+33655555555\r\nEND:VCARD\r\nBEGIN:VENV\r\nBEGIN:VBODY\r\nDate:20261201T100000Z\r\n\r\n"
				+ "on my way\r\nEND:VBODY\r\nEND:VENV\r\nEND:VMSG\r\n").getBytes(StandardCharsets.UTF_8));
		// the server alerts the SMS database
		mApp.sendBroadcast(sanPush("./Sms"));
		assertEquals(0, waitEnd(0).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		String sent = null;
		for (SyncMLStubServer.Item item : mServer.getItems("user", "./Sms").values()) {
			String data = new String(item.data, StandardCharsets.UTF_8);
			if (data.contains("see you at noon")) {
				sent = data;
			}
		}
		assertTrue(sent, sent != null && sent.contains("X-IRMC-BOX:INBOX") && sent.contains("TEL:+33644444444"));
		assertEquals(Arrays.asList("on my way"), smsEvents(2));
	}

	@Test
	public void smsReceivedInTheAtEveryChangeModeStartsTheSmsSync() throws Exception {
		PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		// the schedule settings: back up at each change, saved after the account check
		Activity mode = Robolectric.buildActivity(SettingsModeActivity.class).setup().get();
		((android.widget.RadioButton) mode.findViewById(R.id.buttonmodeatchanges)).setChecked(true);
		mode.findViewById(R.id.yes_button).performClick();
		StartHost.returnResult(StartHost.startedBy(mode), mode);
		receiveSms("running late");
		assertEquals(0, waitEndOf(new int[] { 64 }).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		String stored = "";
		for (SyncMLStubServer.Item item : mServer.getItems("user", "./Sms").values()) {
			stored += new String(item.data, StandardCharsets.UTF_8);
		}
		assertTrue(stored, stored.contains("running late"));
	}

	/**
	 * The service host with the app-status first use switched on as the README says: ModeAppStatus
	 * true in the SyncManager entry, the SyncFirstUseManager entry above PhoneStateManager.
	 */
	public static class AppStatusHost extends PhonebookServiceFactory {
		@Override
		public List<ServiceParserConfig.TServiceComponentClass> loadConfig() {
			List<ServiceParserConfig.TServiceComponentClass> list = super.loadConfig();
			int phoneState = -1;
			int firstUse = -1;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i)._name.equals("SyncManager")) {
					Map<String, String> on = new HashMap<String, String>();
					on.put("value", "true");
					list.get(i)._parameters._parameters.put("ModeAppStatus", on);
				}
				phoneState = list.get(i)._name.equals("PhoneStateManager") ? i : phoneState;
				firstUse = list.get(i)._name.equals("SyncFirstUseManager") ? i : firstUse;
			}
			list.add(phoneState, list.remove(firstUse));
			return list;
		}
	}

	/**
	 * The app starts again, before its first use, with the app-status first use on: the SIM (one
	 * contact) is ready, and the app-status stand-in answers a_Status for the device.
	 */
	private void restartWithAppStatus(int a_Status) throws Exception {
		mAppStatus = new AppStatusStubServer().start(0);
		mAppStatus.setStatus("356938035643809", a_Status);
		SyncProvider.TSettingsServiceInfo settings = SyncProvider.TSettingsServiceInfo.getDefault(mApp);
		settings.SyncAppStatusServerUrl = mAppStatus.getUrl();
		settings.SyncAppStatusServerUrlWifi = mAppStatus.getUrl();
		settings.save(mApp);
		ContentValues entry = new ContentValues();
		entry.put("tag", "Bob");
		entry.put("number", "0611111111");
		mApp.getContentResolver().insert(Uri.parse("content://icc/adn"), entry);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setDeviceId("356938035643809");
		phone.setSimSerialNumber("8933150319000000001");
		phone.setSimState(TelephonyManager.SIM_STATE_READY);
		StartHost.stopApplication();
		Robolectric.buildService(AppStatusHost.class).create().startCommand(0, 1);
	}

	@Test
	public void appStatusFirstUseOfADeviceTheServerDoesNotKnowImportsTheSimAndSyncs() throws Exception {
		restartWithAppStatus(SyncAppStatusManager.APP_STATUS_NOT_FOUND);
		assertEquals(0, waitEnd(0).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		Map<String, SyncMLStubServer.Item> stored = mServer.getItems("user", "./Address");
		assertEquals(1, stored.size());
		String card = new String(stored.values().iterator().next().data, StandardCharsets.UTF_8);
		assertTrue(card, card.contains("Bob") && card.contains("0611111111"));
	}

	@Test
	public void appStatusFirstUseOfABlacklistedDeviceEndsWithoutASync() throws Exception {
		restartWithAppStatus(SyncAppStatusManager.APP_STATUS_BLACKLISTED);
		// the first use ends (SIM imported, auto-sync off)
		for (int n = 0; n < 400 && PreferencesManager.getBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", true); n++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(phoneNumbers().contains("0611111111"));
		assertEquals(SyncAppStatusManager.APP_STATUS_BLACKLISTED,
				PreferencesManager.getInt(mApp, PreferencesManager.PREFS_SRV_NAME, "AppStatus", 0));
		assertEquals(0, mServer.getRequestCount());
		assertTrue(mTerminated.isEmpty());
	}

	@Test
	public void syncNowFromTheSyncSettings() throws Exception {
		PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		ContactProviders.addContact(mApp, "Ann", "Archer", "0601020304");
		Activity settings = Robolectric.buildActivity(SettingsModeActivity.class).setup().get();
		shadowOf(settings).clickMenuItem(SettingsMenuSyncActivity.MENU_SYNC_NOW);
		// the account check passes and hands its result back
		Activity checker = StartHost.startedBy(settings);
		assertTrue(checker.isFinishing());
		StartHost.returnResult(checker, settings);
		assertEquals(0, waitEnd(0).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		assertEquals(1, mServer.getItems("user", "./Address").size());
	}

	@Test
	public void cancelStopsARunningSync() throws Exception {
		ContactProviders.addContact(mApp, "Ann", "Archer", "0601020304");
		mServer.hold();
		startSyncNow();
		for (int n = 0; n < 100 && !SyncManager.isSyncing(mApp); n++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		// the sync settings screen offers Cancel while the sync runs
		Activity settings = Robolectric.buildActivity(SettingsModeActivity.class).setup().get();
		shadowOf(settings).clickMenuItem(SettingsMenuSyncActivity.MENU_SYNC_CANCEL);
		ShadowLooper.idleMainLooper();
		mServer.release();
		assertEquals(8197, waitEnd(0).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		assertEquals(0, mServer.getItems("user", "./Address").size());
	}

	@Test
	public void syncStoppedByTheClientRunsWholeWhenResumed() throws Exception {
		ContactProviders.addContact(mApp, "Ann", "Archer", "0601020304");
		syncNow();
		ContactProviders.addContact(mApp, "Bob", "Baker", "0605060708");
		// the manager of the app's sync launcher, on its sync infos and connector factory
		java.lang.reflect.Field infos = SyncLauncher.class.getDeclaredField("_syncInfos");
		java.lang.reflect.Field factory = SyncLauncher.class.getDeclaredField("_connectorFactory");
		infos.setAccessible(true);
		factory.setAccessible(true);
		BSyncManager manager = new BSyncManager((IConnectorFactory) factory.get(SyncLauncher.getInstance()), null,
				(BSyncInfos) infos.get(null));
		manager.initialize();
		manager.stop(false);
		assertEquals(8197, manager.synchronise());

		manager.resume(new java.util.Hashtable());
		assertEquals(0, manager.synchronise());
		assertEquals(2, mServer.getItems("user", "./Address").size());
	}

	@Test
	public void scheduledSyncFiresFromTheScheduleSettings() throws Exception {
		PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		ContactProviders.addContact(mApp, "Ann", "Archer", "0601020304");
		// the schedule settings: a daily backup, saved after the account check
		Activity mode = Robolectric.buildActivity(SettingsModeActivity.class).setup().get();
		((android.widget.RadioButton) mode.findViewById(R.id.buttonmodedaily)).setChecked(true);
		mode.findViewById(R.id.yes_button).performClick();
		StartHost.returnResult(StartHost.startedBy(mode), mode);
		ShadowLooper.idleMainLooper();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		PendingIntent reminder = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (SyncScheduleManager.ACTION_REMINDER_ALARM.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				reminder = alarm.operation;
			}
		}
		assertTrue(reminder != null);
		// the day comes
		ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
		reminder.send();
		assertEquals(0, waitEnd(0).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		assertEquals(1, mServer.getItems("user", "./Address").size());
		// the alarm starts one sync (a second start would run on after the test, or be retried)
		int starts = 0;
		// a copy: the sync's thread still sends its last broadcasts after the end
		for (Intent sent : shadowOf(mApp).getBroadcastIntents().toArray(new Intent[0])) {
			starts += sent != null && SyncManager.ACTION_START_SYNC.equals(sent.getAction()) ? 1 : 0;
		}
		assertEquals(1, starts);
	}

	/** A GSM SMS-DELIVER PDU of a text in the default alphabet (digits, letters and = here). */
	private static byte[] smsPdu(String a_Text) {
		java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
		pdu.write(new byte[] { 0x00, 0x04, 0x04, (byte) 0x81, 0x21, 0x43, 0x00, 0x00, 0x52, 0x21, 0x51, 0x21, 0x00, 0x00, 0x00,
				(byte) a_Text.length() }, 0, 16);
		int bits = 0;
		int value = 0;
		for (char c : a_Text.toCharArray()) {
			value |= (c & 0x7F) << bits;
			bits += 7;
			while (bits >= 8) {
				pdu.write(value & 0xFF);
				value >>>= 8;
				bits -= 8;
			}
		}
		if (bits > 0) {
			pdu.write(value & 0xFF);
		}
		return pdu.toByteArray();
	}

	@Test
	public void operatorSmsAlertStartsASync() throws Exception {
		PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		ContactProviders.addContact(mApp, "Ann", "Archer", "0601020304");
		// alert 004F, version 1.1, fast sync (08) of all the databases (00), no expiry (00)
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { smsPdu("004F312E31080000") });
		sms.putExtra("format", "3gpp");
		mApp.sendBroadcast(sms);
		// the alert's own sync: contacts, events and SMS
		assertEquals(0, waitEndOf(new int[] { 2, 2048, 64 }).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		assertEquals(1, mServer.getItems("user", "./Address").size());
	}

	@Test
	public void operatorSmsAlertOfTheSmsConnectorStartsItsSync() throws Exception {
		PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		// alert 004F, version 1.1, fast sync (08) of one connector (01): the SMS one (hex 00000080), the alert's mode
		// (00000000), no parameter (00); no expiry (00)
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { smsPdu("004F312E31080100000080000000000000") });
		sms.putExtra("format", "3gpp");
		mApp.sendBroadcast(sms);
		assertEquals(0, waitEndOf(new int[] { 64 }).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
	}

	@Test
	public void operatorSmsRestoreReplacesThePhoneContactsWithTheServerOnes() throws Exception {
		PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		ContactProviders.addContact(mApp, "Zed", "Local", "0600000001");
		mServer.putItem("user", "./Address", null, "text/x-vcard", vcard("Carter", "Cid", "0611223344").getBytes(StandardCharsets.UTF_8));
		mServer.putItem("user", "./Address", null, "text/x-vcard", vcard("Dean", "Dora", "0655667788").getBytes(StandardCharsets.UTF_8));
		// alert 004F, version 1.1, restore (02) of all the databases (00): a refresh from the server
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { smsPdu("004F312E31020000") });
		sms.putExtra("format", "3gpp");
		mApp.sendBroadcast(sms);
		assertEquals(0, waitEnd(0).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		List<String> numbers = phoneNumbers();
		assertEquals(numbers.toString(), 2, numbers.size());
		assertTrue(numbers.toString(), numbers.contains("0611223344") && numbers.contains("0655667788"));
	}

	@Test
	public void operatorSettingsSmsSetsAWeeklySchedule() throws Exception {
		// settings 0051, version 1.1, in base64: replace (01) two scheduler (0D) settings, the mode (65)
		// weekly (4) and the day (66) Wednesday (2, Monday first); the end 00
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
		sms.putExtra("pdus", new Object[] { smsPdu("0051312E31AAECDWUCAQQNZgIBAg==00") });
		sms.putExtra("format", "3gpp");
		mApp.sendBroadcast(sms);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm weekly = null;
		for (int n = 0; n < 200 && weekly == null; n++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
				if (SyncScheduleManager.ACTION_REMINDER_ALARM.equals(shadowOf(alarm.operation).getSavedIntent().getAction())
						&& alarm.getIntervalMs() == 604800000L) {
					weekly = alarm;
				}
			}
		}
		assertTrue(weekly != null);
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.setTimeInMillis(weekly.getTriggerAtMs());
		assertEquals(java.util.Calendar.WEDNESDAY, day.get(java.util.Calendar.DAY_OF_WEEK));
	}

	@Test
	public void socialNetworkAccountsReachTheServer() throws Exception {
		// the sn database syncs the accounts of the networks the server supports (socialnetworkconfig.xml)
		com.dalvato.socialnetwork.SocialNetworkAccess.create(mApp).createAccount(com.dalvato.socialnetwork.SocialNetworkType.TWITTER,
				new com.dalvato.socialnetwork.client.Credentials("ann", "token", "secret", "", "", "", "42"));
		assertEquals(0, syncNow().getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		String twitter = null;
		for (SyncMLStubServer.Item item : mServer.getItems("user", "./Account").values()) {
			assertEquals("application/dalvato-snaccount+wbxml", item.type);
			String data = new String(item.data, StandardCharsets.ISO_8859_1);
			if (data.contains("1000") && data.contains("ann") && data.contains("token")) {
				twitter = data;
			}
		}
		assertTrue(twitter != null);
		// the account keeps the id the server gave it
		Cursor c = com.dalvato.socialnetwork.SocialNetworkAccess.create(mApp).getAccountsByType(com.dalvato.socialnetwork.SocialNetworkType.TWITTER);
		assertTrue(c.moveToFirst());
		assertTrue(c.getLong(c.getColumnIndexOrThrow("server_id")) > 0);
		c.close();
	}

	@Test
	public void profileAddedOnTheServerCreatesTheProfileAccount() throws Exception {
		PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		// the operator profile of the user, as the server keeps it (credentials1: the profile id)
		TProfileAccount profile = new TProfileAccount();
		profile.mType = com.dalvato.socialnetwork.SocialNetworkType.PROFILE.getId();
		profile.mCredential1 = "17";
		profile.mServerID = 7;
		mServer.putItem("user", "./Profile", "7", "application/dalvato-profile+wbxml",
				new BProfileCredentialObjectEncoder(profile).encode(false));
		// the server alerts the profile database
		mApp.sendBroadcast(sanPush("./Profile"));
		assertEquals(0, waitEnd(0).getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		Cursor c = com.dalvato.socialnetwork.SocialNetworkAccess.create(mApp).getAccountsByType(com.dalvato.socialnetwork.SocialNetworkType.PROFILE);
		assertTrue(c.moveToFirst());
		assertEquals("17", c.getString(c.getColumnIndexOrThrow("credentials1")));
		assertEquals(7, c.getLong(c.getColumnIndexOrThrow("server_id")));
		assertEquals(1, c.getCount());
		c.close();
	}

	@Test
	public void wrongPasswordGivesBadAuthentication() throws Exception {
		mServer.addUser("user", "another password");
		// a weekly auto-sync
		PreferencesManager.setInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 3);
		ContactProviders.addContact(mApp, "Ann", "Archer", "0601020304");
		Intent end = syncNow();
		// the shipped config logs in with auth-md5 (EnableAuthMD5)
		assertEquals("syncml:auth-md5", mServer.getAuthType());
		assertEquals(8209, end.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
		assertEquals(0, mServer.getItems("user", "./Address").size());
		// its message, on the history screen
		assertEquals(mApp.getString(R.string.history_status_ko), text(lastHistory(), R.id.history_status));
		// the mode goes back to manual, with the reminder on
		assertEquals(1, PreferencesManager.getInt(mApp, PreferencesManager.PREFS_NAME, "backupmode", 0));
		assertTrue(PreferencesManager.getBoolean(mApp, PreferencesManager.PREFS_NAME, "reminder", false));
	}
}
