package com.dalvato.phonebook.socialnetwork.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.ListView;

import com.dalvato.app.StartHost;
import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.stubs.social.SocialNetworksStandIn;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The social network jobs from the app's start, against the social networks stand-in the
 * shipped configuration points at.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialNetworkJobsTest {

	private SocialNetworksStandIn mStandIn;

	@Before
	public void setUp() throws Exception {
		mStandIn = new SocialNetworksStandIn(SocialNetworksStandIn.DEFAULT_PORT).start();
		StartHost.startApplication();
	}

	@After
	public void tearDown() {
		mStandIn.stop();
	}

	/** Runs the main looper until a_Condition holds (background tasks post back to it). */
	static void waitFor(Callable<Boolean> a_Condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!a_Condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** The sign-in page's redirect (the WebView of the host loads nothing; it would escape the '|'). */
	static String redirectOf(String a_Url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(a_Url.replace("|", "%7C")).openConnection();
		connection.setInstanceFollowRedirects(false);
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		return location;
	}

	/**
	 * The wizard up to the sign-in screen of a_TypeId: picks the type in the list.
	 */
	private Activity[] pickType(int a_TypeId) throws Exception {
		Activity wizard = org.robolectric.Robolectric.buildActivity(SocialNetworkConfigureWizardActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SocialNetworkConfigureWizardActivity.class)).setup().get();
		final Activity pick = StartHost.startedBy(wizard);
		ListView list = ((PickSocialNetworkTypeActivity) pick).getListView();
		int position = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((SocialNetworkType) list.getAdapter().getItem(i)).getId() == a_TypeId) {
				position = i;
			}
		}
		shadowOf(list).performItemClick(position);
		assertTrue(pick.isFinishing());
		StartHost.returnResult(pick, wizard);
		return new Activity[] { wizard, StartHost.startedBy(wizard) };
	}

	/** Signs in on a WebView sign-in screen: the authorize page's redirect goes to its client. */
	private static void webSignIn(final Activity a_SignIn) throws Exception {
		final WebView webView = (WebView) a_SignIn.findViewById(R.id.webView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String url = shadowOf(webView).getLastLoadedUrl();
				return url != null && url.startsWith("http://127.0.0.1");
			}
		});
		String redirect = redirectOf(shadowOf(webView).getLastLoadedUrl());
		shadowOf(webView).getWebViewClient().onPageStarted(webView, redirect, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a_SignIn.isFinishing();
			}
		});
	}

	/** The display name stored for the account's own user (the -2 friend row). */
	static String userName(android.net.Uri a_Account) {
		Cursor user = SocialNetworkAccess.create(RuntimeEnvironment.getApplication()).getLinkedFriendForAndroidContactId(
				android.content.ContentUris.parseId(a_Account), -2L);
		try {
			return user.moveToFirst() ? user.getString(9) : null;
		} finally {
			user.close();
		}
	}

	@Test
	public void addTwitterAccountThroughTheWizard() throws Exception {
		Activity[] screens = pickType(SocialNetworkType.ID_TWITTER);
		assertTrue(screens[1] instanceof TwitterSocialNetworkConfigureActivity);
		webSignIn(screens[1]);
		assertEquals(Activity.RESULT_OK, shadowOf(screens[1]).getResultCode());
		StartHost.returnResult(screens[1], screens[0]);
		// account stored with the user's name; the wizard goes on to matching the friends
		Intent match = shadowOf(screens[0]).getNextStartedActivity();
		assertEquals(SocialNetworkMatchActivity.class.getName(), match.getComponent().getClassName());
		assertEquals("Alice Martin", userName(match.getData()));
	}

	/** Signs in on the screen of a_TypeId (web sign-in, or the Skyrock login form). */
	private static void signIn(Activity a_SignIn, int a_TypeId, String a_Password) throws Exception {
		if (a_TypeId == SocialNetworkType.ID_SKYROCK) {
			((android.widget.EditText) a_SignIn.findViewById(R.id.profile_login)).setText("alice");
			((android.widget.EditText) a_SignIn.findViewById(R.id.profile_password)).setText(a_Password);
			a_SignIn.findViewById(R.id.yes_button).performClick();
			final Activity signIn = a_SignIn;
			final android.app.Dialog before = ShadowDialog.getLatestDialog();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return signIn.isFinishing() || ShadowDialog.getLatestDialog() != before;
				}
			});
		} else {
			webSignIn(a_SignIn);
		}
	}

	@Test
	public void addAnAccountOnEachNetwork() throws Exception {
		String[][] networks = { { "1100", "facebook" }, { "2000", "linkedin" }, { "2002", "myspace" },
				{ "2006", "yahoo" }, { "2200", "skyrock" } };
		for (String[] network : networks) {
			Activity[] screens = pickType(Integer.parseInt(network[0]));
			signIn(screens[1], Integer.parseInt(network[0]), "secret");
			assertEquals(network[1], Activity.RESULT_OK, shadowOf(screens[1]).getResultCode());
			StartHost.returnResult(screens[1], screens[0]);
			Intent match = shadowOf(screens[0]).getNextStartedActivity();
			assertEquals(network[1], SocialNetworkMatchActivity.class.getName(), match.getComponent().getClassName());
			assertTrue(network[1], userName(match.getData()).startsWith("Alice"));
		}
	}

	@Test
	public void refusedSignInCreatesNoAccount() throws Exception {
		mStandIn.data("linkedin").refuseSignIn = true;
		final Activity[] screens = pickType(SocialNetworkType.ID_LINKEDIN);
		final WebView webView = (WebView) screens[1].findViewById(R.id.webView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String url = shadowOf(webView).getLastLoadedUrl();
				return url != null && url.startsWith("http://127.0.0.1");
			}
		});
		shadowOf(webView).getWebViewClient().onPageStarted(webView, redirectOf(shadowOf(webView).getLastLoadedUrl()), null);
		// the access token is refused: the error dialog shows and the screen stays
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null;
			}
		});
		assertTrue(!screens[1].isFinishing());
		Cursor accounts = SocialNetworkAccess.create(RuntimeEnvironment.getApplication()).getAccountsByType(
				SocialNetworkType.LINKEDIN);
		assertEquals(0, accounts.getCount());
		accounts.close();

		// Skyrock: a wrong password
		Activity[] skyrock = pickType(SocialNetworkType.ID_SKYROCK);
		signIn(skyrock[1], SocialNetworkType.ID_SKYROCK, "wrong");
		assertTrue(!skyrock[1].isFinishing());
		accounts = SocialNetworkAccess.create(RuntimeEnvironment.getApplication()).getAccountsByType(
				SocialNetworkType.SKYROCK);
		assertEquals(0, accounts.getCount());
		accounts.close();
	}
}
