package com.dalvato.service.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.dalvato.app.StartHost;
import com.dalvato.contact.ContactProviders;
import com.dalvato.phonebook2.R;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.stubs.sync.SyncMLStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The sync jobs through the app's own sync service (SyncManager started by the service host from
 * servicefactory.xml) against the SyncML stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

	private SyncMLStubServer mServer;
	private Application mApp;
	private final List<Intent> mTerminated = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		mServer = new SyncMLStubServer().start(18380).addUser("user", "password");
		ContactProviders.register();
		mApp = StartHost.startApplication();
		// the first-use sequence is passed
		PreferencesManager.setBoolean(mApp, PreferencesManager.PREFS_NAME, "firstLaunch", false);
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context a_Context, Intent a_Intent) {
				mTerminated.add(a_Intent);
			}
		}, new IntentFilter(SyncManager.ACTION_SYNC_TERMINATED));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** "Sync now" as the Contacts tab sends it; waits for the end of the sync. */
	private Intent syncNow() throws InterruptedException {
		int before = mTerminated.size();
		Intent i = new Intent(SyncManager.ACTION_START_SYNC);
		i.putExtra("synccmd", 1);
		i.putExtra("databases", new int[] { 32, 2 });
		i.putExtra("syncmodes", mApp.getResources().getIntArray(R.array.databasesSyncSyncModes));
		i.putExtra("resume", true);
		i.putExtra("roaming", true);
		i.putExtra("synctype", 0);
		i.putExtra("stopifnochange", false);
		mApp.sendBroadcast(i);
		for (int n = 0; n < 300 && mTerminated.size() == before; n++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue("the sync ended", mTerminated.size() > before);
		return mTerminated.get(mTerminated.size() - 1);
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
	public void backupAndRestoreOfContacts() throws Exception {
		ContactProviders.addContact(mApp, "Ann", "Archer", "0601020304");
		ContactProviders.addContact(mApp, "Bob", "Baker", "0605060708");

		Intent end = syncNow();
		assertEquals(0, end.getIntExtra(SyncManager.SYNC_RET_ERROR, -1));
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
	}
}
