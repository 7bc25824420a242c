package com.dalvato.service.rcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalvato.app.StartHost;
import com.dalvato.provider.UserTools;
import com.dalvato.stubs.rcs.SipStandInServer;
import com.dalvato.stubs.rcs.XcapStandInServer;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The RCS jobs through the RcsManager the service host creates from servicefactory, driven by the
 * broadcasts the screens send, against the SIP/IMS and XCAP stand-ins at the addresses of appconfig.
 */
@RunWith(RobolectricTestRunner.class)
public class RcsJobsTest {

	private static final String ACTION_CONNECT = "com.dalvato.app.service.phonebook.imservicemanager.connect";
	private static final String ACTION_CONNECTION = "com.dalvato.app.service.phonebook.imservicemanager.connection";

	private XcapStandInServer mXcap;
	private SipStandInServer mSip;
	private Application mApp;
	private final LinkedBlockingQueue<Intent> mConnection = new LinkedBlockingQueue<Intent>();

	@Before
	public void setUp() throws Exception {
		mXcap = new XcapStandInServer(8089, "xcap");
		mSip = new SipStandInServer(5060, "rcs.test", mXcap);
		mSip.addUser("33600000001", "secret");
		mSip.addUser("33600000002", "pw-bob");
		mXcap.start();
		mSip.start();
		mApp = StartHost.startApplication();
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context a_Context, Intent a_Intent) {
				mConnection.add(a_Intent);
			}
		}, new IntentFilter(ACTION_CONNECTION));
		// the registration screen keeps the user's record
		UserTools.saveUser(mApp, "Alice", "A", "33600000001", "secret", true, true, true, null, null, null, null);
	}

	@After
	public void tearDown() {
		mSip.stop();
		mXcap.stop();
	}

	/** Waits up to 20 s (running the main looper) until a_Check is true */
	static boolean waitFor(Callable<Boolean> a_Check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (a_Check.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	private void connect(String a_User, String a_Password) {
		mApp.sendBroadcast(new Intent(ACTION_CONNECT).putExtra("ACCOUNT_USERNAME", a_User)
				.putExtra("ACCOUNT_PASSWORD", a_Password).putExtra("ACCOUNT_PRIVATE_ID", a_User + "@rcs.test")
				.putExtra("ACCOUNT_XCAP_USERNAME", a_User).putExtra("ACCOUNT_XCAP_PASSWORD", a_Password));
	}

	private Intent nextConnection() throws Exception {
		final Intent[] got = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				got[0] = mConnection.poll();
				return got[0] != null;
			}
		});
		return got[0];
	}

	@Test
	public void register() throws Exception {
		connect("33600000001", "secret");
		Intent status = nextConnection();
		assertNotNull(status);
		assertTrue(status.getBooleanExtra("statusconnection", false));
		assertTrue(mSip.isRegistered("33600000001"));
	}
}
