package com.dalvato.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.dalvato.app.AppConfig;
import com.dalvato.app.StartHost;
import com.dalvato.provider.UserTools;
import com.dalvato.stubs.shell.UserApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;

/**
 * The user API calls of ApiManager (register, test login, password remind) against the user API
 * stand-in the config points at, each answered by its broadcast; and the api_sig rule.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

	private UserApiStandIn mServer;
	private Application mApp;
	private String mKey;

	@Before
	public void setUp() throws Exception {
		// the application and its service (which sets up the device the HTTP calls go through)
		mApp = StartHost.startApplication();
		mKey = AppConfig.SIGNATURE_MD5KEY;
		AppConfig.SIGNATURE_MD5KEY = "shared-key";
		mServer = new UserApiStandIn(new URL(AppConfig.SYNC_SERVER_API_URL).getPort(), "shared-key");
		// what the account settings store for the API URL shown from the config
		UserTools.setApiUrl(mApp, AppConfig.SYNC_SERVER_API_URL);
	}

	@After
	public void tearDown() {
		AppConfig.SIGNATURE_MD5KEY = mKey;
		mServer.stop();
	}

	/** Waits (bounded) for the broadcast a_Action. */
	private Intent await(String a_Action) throws InterruptedException {
		final Intent[] received = new Intent[1];
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context a_Context, Intent a_Intent) {
				received[0] = a_Intent;
			}
		}, new IntentFilter(a_Action));
		return received(received);
	}

	private Intent received(Intent[] a_Received) throws InterruptedException {
		for (int i = 0; i < 200 && a_Received[0] == null; i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		return a_Received[0];
	}

	private Intent register(String a_Login, String a_Password) throws InterruptedException {
		final Intent[] received = new Intent[1];
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context a_Context, Intent a_Intent) {
				received[0] = a_Intent;
			}
		};
		mApp.registerReceiver(receiver, new IntentFilter(ApiManager.ACTION_REGISTRATION));
		ApiManager.register(mApp, a_Login, a_Password, "Ada", "Lovelace", "GB", "en");
		final Intent answer = received(received);
		mApp.unregisterReceiver(receiver);
		return answer;
	}

	@Test
	public void registerCreatesTheUserAndReportsAnExistingLogin() throws Exception {
		final Intent created = register("+441234567", "secret");
		assertTrue(created.getBooleanExtra("REGISTRATION", false));
		assertTrue(mServer.hasUser("+441234567", "secret"));

		final Intent again = register("+441234567", "other");
		assertFalse(again.getBooleanExtra("REGISTRATION", true));
		assertEquals(RegistrationConnector.ERROR_USER_ALREADY_EXIST, again.getIntExtra("ERROR", -1));
		assertEquals("user already exists", again.getStringExtra(ApiManager.ERROR_MESSAGE));
	}

	@Test
	public void testLoginAcceptsTheServersUserAndRefusesABadPassword() throws Exception {
		mServer.addUser("ada@example.org", "secret");

		ApiManager.testLogin(mApp, "ada@example.org", "wrong");
		final Intent refused = await(ApiManager.ACTION_TESTLOGIN);
		assertFalse(refused.getBooleanExtra(ApiManager.LOGINTEST, true));

		ApiManager.testLogin(mApp, "ada@example.org", "secret");
		final Intent accepted = await(ApiManager.ACTION_TESTLOGIN);
		assertTrue(accepted.getBooleanExtra(ApiManager.LOGINTEST, false));
	}

	@Test
	public void passwordRemindReportsAnUnknownContactPoint() throws Exception {
		mServer.addUser("ada@example.org", "secret");

		ApiManager.passwordRemind(mApp, "ada@example.org");
		assertEquals("0", await(ApiManager.ACTION_PASSWORD_REMIND).getStringExtra("RESULT"));

		ApiManager.passwordRemind(mApp, "nobody@example.org");
		final Intent unknown = await(ApiManager.ACTION_PASSWORD_REMIND);
		assertEquals("3", unknown.getStringExtra("RESULT"));
		assertEquals("unknown contact point", unknown.getStringExtra(ApiManager.ERROR_MESSAGE));
	}

	@Test
	public void requestsSignedWithAnotherKeyAreRefused() throws Exception {
		AppConfig.SIGNATURE_MD5KEY = "another-key";
		final Intent refused = register("+449999", "secret");
		assertFalse(refused.getBooleanExtra("REGISTRATION", true));
		assertFalse(mServer.hasUser("+449999", "secret"));
	}
}
