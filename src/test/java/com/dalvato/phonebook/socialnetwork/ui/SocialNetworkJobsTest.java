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
import com.dalvato.contact.ContactProviders;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.provider.UserTools;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.stubs.shell.UserApiStandIn;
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

	/** The app's service host, with the networks' hosts of servicefactory on the test stand-in's port. */
	public static class SocialHost extends com.dalvato.app.service.PhonebookServiceFactory {
		static String sBaseUrl;

		@Override
		public java.util.List<com.dalvato.service.ServiceParserConfig.TServiceComponentClass> loadConfig() {
			java.util.List<com.dalvato.service.ServiceParserConfig.TServiceComponentClass> list = super.loadConfig();
			for (com.dalvato.service.ServiceParserConfig.TServiceComponentClass c : list) {
				if (c._name.equals("SocialNetworkService")) {
					for (Object entry : c._parameters._parameters.entrySet()) {
						java.util.Map.Entry<String, java.util.Map<String, String>> parameter = (java.util.Map.Entry<String, java.util.Map<String, String>>) entry;
						String url = parameter.getValue().get("value");
						if (parameter.getKey().endsWith("BaseUrl")) {
							parameter.getValue().put("value", sBaseUrl + url.substring(url.lastIndexOf('/')));
						}
					}
				}
			}
			return list;
		}
	}

	@Before
	public void setUp() throws Exception {
		mStandIn = new SocialNetworksStandIn(0).start();
		SocialHost.sBaseUrl = mStandIn.baseUrl();
		ContactProviders.register();
		// the service the application starts
		org.robolectric.Robolectric.buildService(SocialHost.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
	}

	@After
	public void tearDown() throws Exception {
		// the screens leave refreshes running in the background: they end before the next test
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				SocialNetworkService service = SocialNetworkService.getInstance(context());
				return !service.isRefreshing() && !service.isPosting();
			}
		});
		Thread.sleep(200);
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

	/** The WebView goes to a_Url: its client may take the navigation over, else the page starts. */
	@SuppressWarnings("deprecation")
	private static void navigate(WebView a_WebView, String a_Url) {
		android.webkit.WebViewClient client = shadowOf(a_WebView).getWebViewClient();
		if (!client.shouldOverrideUrlLoading(a_WebView, a_Url)) {
			client.onPageStarted(a_WebView, a_Url, null);
		}
	}

	/** Once a sign-in screen's WebView has loaded the authorize page, hands its redirect to the WebView's client. */
	private static void followRedirect(Activity a_SignIn) throws Exception {
		final WebView webView = (WebView) a_SignIn.findViewById(R.id.webView);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String url = shadowOf(webView).getLastLoadedUrl();
				return url != null && url.startsWith("http://127.0.0.1");
			}
		});
		navigate(webView, redirectOf(shadowOf(webView).getLastLoadedUrl()));
	}

	/** Signs in on a WebView sign-in screen: the authorize page's redirect goes to its client. */
	private static void webSignIn(final Activity a_SignIn) throws Exception {
		followRedirect(a_SignIn);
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
		for (String[] network : NETWORKS) {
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
	public void aSignInThatEndsWhileTheScreenIsPausedStillReturnsTheAccount() throws Exception {
		for (String[] network : NETWORKS) {
			final int typeId = Integer.parseInt(network[0]);
			if (typeId == SocialNetworkType.ID_SKYROCK || typeId == SocialNetworkType.ID_FACEBOOK) {
				continue;
			}
			Intent open = SocialNetworkConfigureWizardActivity.getConfigureIntent(context(), typeId, null);
			org.robolectric.android.controller.ActivityController<? extends Activity> screen = org.robolectric.Robolectric
					.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup();
			final Activity signIn = screen.get();
			followRedirect(signIn);
			// the user switches away before the account is made
			screen.pause();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return signIn.isFinishing();
				}
			});
			assertEquals(network[1], Activity.RESULT_OK, shadowOf(signIn).getResultCode());
			assertTrue(network[1], userName(shadowOf(signIn).getResultIntent().getData()).startsWith("Alice"));
		}
	}

	@Test
	public void aSignInPageThatArrivesWhileTheScreenIsPausedLoadsOnResume() throws Exception {
		for (int typeId : new int[] { SocialNetworkType.ID_TWITTER, SocialNetworkType.ID_LINKEDIN, SocialNetworkType.ID_MYSPACE,
				SocialNetworkType.ID_YAHOO }) {
			Intent open = SocialNetworkConfigureWizardActivity.getConfigureIntent(context(), typeId, null);
			final org.robolectric.android.controller.ActivityController<? extends Activity> screen = org.robolectric.Robolectric
					.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open);
			endWhilePaused(screen, new Runnable() {
				public void run() {
					screen.setup();
				}
			});
			String url = shadowOf((WebView) screen.get().findViewById(R.id.webView)).getLastLoadedUrl();
			assertTrue(typeId + ": " + url, url != null && url.startsWith("http://127.0.0.1"));
		}
	}

	/** Type id and stand-in name of the six networks. */
	private static final String[][] NETWORKS = { { "1000", "twitter" }, { "1100", "facebook" }, { "2000", "linkedin" },
			{ "2002", "myspace" }, { "2006", "yahoo" }, { "2200", "skyrock" } };

	@Test
	public void refusedSignInIsReportedAndCreatesNoAccount() throws Exception {
		for (String[] network : NETWORKS) {
			final int typeId = Integer.parseInt(network[0]);
			mStandIn.data(network[1]).refuseSignIn = true;
			final Activity[] screens = pickType(typeId);
			final android.app.Dialog before = ShadowDialog.getLatestDialog();
			if (typeId == SocialNetworkType.ID_SKYROCK) {
				signIn(screens[1], typeId, "secret");
			} else {
				followRedirect(screens[1]);
				waitFor(new Callable<Boolean>() {
					public Boolean call() {
						return screens[1].isFinishing() || ShadowDialog.getLatestDialog() != before;
					}
				});
			}
			// an error dialog on the sign-in screen, or (a refusal on the network's page) the screen
			// closes as cancelled
			if (screens[1].isFinishing()) {
				assertEquals(network[1], Activity.RESULT_CANCELED, shadowOf(screens[1]).getResultCode());
			} else {
				assertTrue(network[1], ShadowDialog.getLatestDialog() != before);
			}
			Cursor accounts = SocialNetworkAccess.create(RuntimeEnvironment.getApplication()).getAccountsByType(
					SocialNetworkType.fromId(typeId));
			assertEquals(network[1], 0, accounts.getCount());
			accounts.close();
		}
	}

	/** Adds an account through the wizard and its sign-in screen; gives its Uri. */
	private android.net.Uri addAccount(int a_TypeId) throws Exception {
		Activity[] screens = pickType(a_TypeId);
		signIn(screens[1], a_TypeId, "secret");
		StartHost.returnResult(screens[1], screens[0]);
		return shadowOf(screens[0]).getNextStartedActivity().getData();
	}

	private static android.content.Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A contact of the phone in the app's default account (R.xml.account). */
	private static long addContact(String a_Given, String a_Family) {
		android.content.ContentResolver resolver = context().getContentResolver();
		android.content.ContentValues values = new android.content.ContentValues();
		values.put(android.provider.ContactsContract.RawContacts.ACCOUNT_NAME, "Phonebook");
		values.put(android.provider.ContactsContract.RawContacts.ACCOUNT_TYPE, "com.dalvato");
		long rawId = android.content.ContentUris.parseId(resolver.insert(android.provider.ContactsContract.RawContacts.CONTENT_URI, values));
		values = new android.content.ContentValues();
		values.put(android.provider.ContactsContract.Data.RAW_CONTACT_ID, rawId);
		values.put(android.provider.ContactsContract.Data.MIMETYPE,
				android.provider.ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
		values.put(android.provider.ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, a_Given);
		values.put(android.provider.ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, a_Family);
		values.put(android.provider.ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, a_Given + " " + a_Family);
		resolver.insert(android.provider.ContactsContract.Data.CONTENT_URI, values);
		Cursor raw = resolver.query(android.content.ContentUris.withAppendedId(
				android.provider.ContactsContract.RawContacts.CONTENT_URI, rawId),
				new String[] { android.provider.ContactsContract.RawContacts.CONTACT_ID }, null, null, null);
		raw.moveToFirst();
		long contactId = raw.getLong(0);
		raw.close();
		return contactId;
	}

	/** A contact of the phone linked to the friend a_FriendId of the account. */
	private long linkToNewContact(android.net.Uri a_Account, String a_FriendId, String a_Given, String a_Family)
			throws Exception {
		long contactId = addContact(a_Given, a_Family);
		for (SocialNetworkFriend friend : SocialNetworkService.getInstance(context()).retrieveFriends(a_Account)) {
			if (friend.snFriendId.equals(a_FriendId)) {
				SocialNetworkService.getInstance(context()).linkFriend(a_Account, contactId, friend, true, false, false);
			}
		}
		return contactId;
	}

	/** The texts of the stored statuses. */
	private static java.util.List<String> storedStatuses() {
		java.util.List<String> texts = new java.util.ArrayList<String>();
		Cursor statuses = context().getContentResolver().query(SocialNetworkContentProvider.StatusColumns.CONTENT_URI,
				SocialNetworkContentProvider.StatusColumns.PROJECTION, null, null, null);
		while (statuses.moveToNext()) {
			texts.add(statuses.getString(SocialNetworkContentProvider.StatusColumns.INDEX_TEXT));
		}
		statuses.close();
		return texts;
	}

	/** Sends a_Intent and waits for one of a_Actions; gives the intent received. */
	private static Intent broadcastAndWait(Runnable a_Send, String... a_Actions) throws Exception {
		final Intent[] received = new Intent[1];
		android.content.IntentFilter filter = new android.content.IntentFilter();
		for (String action : a_Actions) {
			filter.addAction(action);
		}
		context().registerReceiver(new android.content.BroadcastReceiver() {
			@Override
			public void onReceive(android.content.Context a_Context, Intent a_Intent) {
				received[0] = a_Intent;
			}
		}, filter);
		a_Send.run();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return received[0] != null;
			}
		});
		return received[0];
	}

	private static void refreshAccounts() throws Exception {
		broadcastAndWait(new Runnable() {
			public void run() {
				SocialNetworkService.refreshAccounts(context(), false);
			}
		}, SocialNetworkService.ACTION_REFRESH_ACCOUNTS_ALL, SocialNetworkService.ACTION_REFRESH_ACCOUNTS_PARTIAL,
				SocialNetworkService.ACTION_REFRESH_ACCOUNTS_NONE);
	}

	@Test
	public void refreshAccountsStoresTheLinkedFriendsNewStatuses() throws Exception {
		android.net.Uri twitter = addAccount(SocialNetworkType.ID_TWITTER);
		linkToNewContact(twitter, "bob_t", "Bob", "Durand");
		mStandIn.data("twitter").addPost("bob_t", "fresh news", System.currentTimeMillis() / 1000L);
		refreshAccounts();
		assertTrue(storedStatuses().toString(), storedStatuses().contains("fresh news"));
		assertTrue(storedStatuses().contains("Bob says hello from twitter"));
	}

	/** The texts of the Activity tab, once its delayed event rebuild and requery have had their time. */
	private static String activityTexts(com.dalvato.phonebook.ui.EventListActivity a_Tab) {
		ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
		java.util.List<String> texts = new java.util.ArrayList<String>();
		StartHost.visibleTexts(a_Tab.getListView(), texts);
		return texts.toString();
	}

	@Test
	public void aStatusOfALaterRefreshShowsInTheActivityTab() throws Exception {
		android.net.Uri twitter = addAccount(SocialNetworkType.ID_TWITTER);
		linkToNewContact(twitter, "bob_t", "Bob", "Durand");
		refreshAccounts();
		final com.dalvato.phonebook.ui.EventListActivity tab = org.robolectric.Robolectric.buildActivity(
				com.dalvato.phonebook.ui.EventListActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activityTexts(tab).contains("Bob says hello from twitter");
			}
		});
		mStandIn.data("twitter").addPost("bob_t", "later news", System.currentTimeMillis() / 1000L);
		refreshAccounts();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activityTexts(tab).contains("later news");
			}
		});
	}

	@Test
	public void invalidCredentialsBringTheReconfigureNotification() throws Exception {
		addAccount(SocialNetworkType.ID_TWITTER);
		android.net.Uri facebook = addAccount(SocialNetworkType.ID_FACEBOOK);
		mStandIn.data("facebook").revokeTokens();
		try {
			// Facebook's error 190 on a revoked token
			SocialNetworkService.getInstance(context()).retrieveFriends(facebook);
			org.junit.Assert.fail();
		} catch (com.dalvato.socialnetwork.InvalidCredentialsSocialNetworkException e) {
			// expected
		}
		mStandIn.data("twitter").revokeTokens();
		refreshAccounts();
		android.app.NotificationManager manager = (android.app.NotificationManager) context().getSystemService(
				android.content.Context.NOTIFICATION_SERVICE);
		android.app.Notification notification = shadowOf(manager).getNotification(SocialNetworkService.NOTIFICATION_ID);
		assertNotNull(notification);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SocialNetworkService.ACTION_CONFIGURE_ACCOUNT, intent.getAction());
		// the manifest filter leads it to the wizard, which goes straight to the sign-in screen
		intent.setDataAndType(intent.getData(), context().getContentResolver().getType(intent.getData()));
		assertEquals(SocialNetworkConfigureWizardActivity.class.getName(), context().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name);
	}

	@Test
	public void friendRowsLeftByAGoneAccountTakeNoLinkOfAnotherAccount() throws Exception {
		android.net.Uri twitter = addAccount(SocialNetworkType.ID_TWITTER);
		android.net.Uri linkedIn = addAccount(SocialNetworkType.ID_LINKEDIN);
		long bob = linkToNewContact(twitter, "bob_t", "Bob", "Durand");
		for (SocialNetworkFriend friend : SocialNetworkService.getInstance(context()).retrieveFriends(linkedIn)) {
			if (friend.snFriendId.equals("li-bob")) {
				SocialNetworkService.getInstance(context()).linkFriend(linkedIn, bob, friend, true, false, false);
			}
		}
		// the LinkedIn account row is gone while its friend rows stay: the refresh purges them
		context().getContentResolver().delete(SocialNetworkContentProvider.AccountColumns.CONTENT_URI, "_id = ?",
				new String[] { linkedIn.getLastPathSegment() });
		refreshAccounts();
		Cursor linked = SocialNetworkAccess.create(context()).getLinkedFriendsForAndroidContactId(bob);
		assertEquals(1, linked.getCount());
		linked.close();
	}

	@Test
	public void linkOneFriendThenUnlinkIt() throws Exception {
		android.net.Uri linkedIn = addAccount(SocialNetworkType.ID_LINKEDIN);
		long contactId = addContact("Carol", "Petit");
		Intent link = new Intent(context(), SocialNetworkFriendLinkActivity.class).setData(linkedIn)
				.putExtra("EXTRA_CONTACT_URI", android.content.ContentUris.withAppendedId(
						android.provider.ContactsContract.Contacts.CONTENT_URI, contactId));
		final SocialNetworkFriendLinkActivity linkScreen = org.robolectric.Robolectric.buildActivity(
				SocialNetworkFriendLinkActivity.class, link).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return linkScreen.getListAdapter() != null;
			}
		});
		ListView list = linkScreen.getListView();
		int carol = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("li-carol".equals(((SocialNetworkFriend) list.getAdapter().getItem(i)).snFriendId)) {
				carol = i;
			}
		}
		shadowOf(list).performItemClick(carol);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
				.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return linkScreen.isFinishing();
			}
		});
		SocialNetworkAccess access = SocialNetworkAccess.create(context());
		Cursor linked = access.getLinkedFriendsForAndroidContactId(contactId);
		assertEquals(1, linked.getCount());
		linked.close();

		SocialNetworkFriendUnlinkActivity unlink = org.robolectric.Robolectric.buildActivity(
				SocialNetworkFriendUnlinkActivity.class, new Intent(context(), SocialNetworkFriendUnlinkActivity.class)
						.setData(linkedIn)).setup().get();
		assertEquals(1, unlink.getListView().getCount());
		shadowOf(unlink).clickMenuItem(R.id.menu_checkAll);
		unlink.findViewById(R.id.yes_button).performClick();
		assertEquals(0, unlink.getListView().getCount());
		linked = access.getLinkedFriendsForAndroidContactId(contactId);
		assertEquals(0, linked.getCount());
		linked.close();
	}

	/** The Uri of the stored status with this text. */
	private static android.net.Uri statusUri(String a_Text) {
		Cursor statuses = context().getContentResolver().query(SocialNetworkContentProvider.StatusColumns.CONTENT_URI,
				SocialNetworkContentProvider.StatusColumns.PROJECTION, null, null, null);
		try {
			while (statuses.moveToNext()) {
				if (a_Text.equals(statuses.getString(SocialNetworkContentProvider.StatusColumns.INDEX_TEXT))) {
					return android.content.ContentUris.withAppendedId(SocialNetworkContentProvider.StatusColumns.CONTENT_URI,
							statuses.getLong(0));
				}
			}
			return null;
		} finally {
			statuses.close();
		}
	}

	@Test
	public void viewAStatusWithItsCommentsCommentAndRepost() throws Exception {
		android.net.Uri linkedIn = addAccount(SocialNetworkType.ID_LINKEDIN);
		android.net.Uri twitter = addAccount(SocialNetworkType.ID_TWITTER);
		linkToNewContact(linkedIn, "li-carol", "Carol", "Petit");
		linkToNewContact(twitter, "bob_t", "Bob", "Durand");
		final com.dalvato.stubs.social.SocialData li = mStandIn.data("linkedin");
		final com.dalvato.stubs.social.SocialData.Post carolPost = li.postsOf("li-carol").get(0);
		li.addComment(carolPost, "li-bob", "well said");
		refreshAccounts();

		final StatusCommentListActivity comments = org.robolectric.Robolectric.buildActivity(StatusCommentListActivity.class,
				new Intent(context(), StatusCommentListActivity.class).setData(statusUri("Carol says hello from linkedin")))
				.setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return comments.getListAdapter().getCount() == 1;
			}
		});
		((android.widget.EditText) comments.findViewById(R.id.edit_comment)).setText("thanks Carol");
		comments.findViewById(R.id.button_post).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return carolPost.comments.size() == 2;
			}
		});
		assertEquals("thanks Carol", carolPost.comments.get(1).text);

		final StatusCommentListActivity tweet = org.robolectric.Robolectric.buildActivity(StatusCommentListActivity.class,
				new Intent(context(), StatusCommentListActivity.class).setData(statusUri("Bob says hello from twitter")))
				.setup().get();
		assertEquals(android.view.View.VISIBLE, tweet.findViewById(R.id.button_repost).getVisibility());
		tweet.findViewById(R.id.button_repost).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mStandIn.data("twitter").postsOf("alice_t").get(0).text.startsWith("RT @bob_t");
			}
		});
	}

	/**
	 * Runs a_Start with the screen's background work held, pauses the screen, lets the work end
	 * while it is paused, then resumes it.
	 */
	private static void endWhilePaused(org.robolectric.android.controller.ActivityController<?> a_Screen, Runnable a_Start) {
		final java.util.List<Runnable> held = new java.util.ArrayList<Runnable>();
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
			public void execute(Runnable a_Command) {
				held.add(a_Command);
			}
		});
		a_Start.run();
		a_Screen.pause();
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
		for (Runnable command : held) {
			command.run();
		}
		ShadowLooper.idleMainLooper();
		a_Screen.resume();
	}

	@Test
	public void commentsLoadedWhileTheScreenIsPausedShowOnResume() throws Exception {
		android.net.Uri linkedIn = addAccount(SocialNetworkType.ID_LINKEDIN);
		linkToNewContact(linkedIn, "li-carol", "Carol", "Petit");
		com.dalvato.stubs.social.SocialData li = mStandIn.data("linkedin");
		li.addComment(li.postsOf("li-carol").get(0), "li-bob", "well said");
		refreshAccounts();
		final org.robolectric.android.controller.ActivityController<StatusCommentListActivity> screen = org.robolectric.Robolectric
				.buildActivity(StatusCommentListActivity.class, new Intent(context(), StatusCommentListActivity.class)
						.setData(statusUri("Carol says hello from linkedin")));
		endWhilePaused(screen, new Runnable() {
			public void run() {
				screen.setup();
			}
		});
		assertEquals(1, screen.get().getListAdapter().getCount());
		assertEquals(android.view.View.GONE, screen.get().findViewById(R.id.progressBar).getVisibility());
		assertTrue(screen.get().findViewById(R.id.edit_comment).isEnabled());
	}

	@Test
	public void aRepostEndingWhileTheScreenIsPausedLetsTheUserRepostAgainOnResume() throws Exception {
		android.net.Uri twitter = addAccount(SocialNetworkType.ID_TWITTER);
		linkToNewContact(twitter, "bob_t", "Bob", "Durand");
		refreshAccounts();
		org.robolectric.android.controller.ActivityController<StatusCommentListActivity> screen = org.robolectric.Robolectric
				.buildActivity(StatusCommentListActivity.class, new Intent(context(), StatusCommentListActivity.class)
						.setData(statusUri("Bob says hello from twitter"))).setup();
		final StatusCommentListActivity tweet = screen.get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tweet.findViewById(R.id.progressBar).getVisibility() == android.view.View.GONE;
			}
		});
		endWhilePaused(screen, new Runnable() {
			public void run() {
				tweet.findViewById(R.id.button_repost).performClick();
			}
		});
		assertTrue(mStandIn.data("twitter").postsOf("alice_t").get(0).text.startsWith("RT @bob_t"));
		assertEquals(android.view.View.GONE, tweet.findViewById(R.id.progressBar).getVisibility());
		assertTrue(tweet.findViewById(R.id.button_repost).isEnabled());
	}

	@Test
	public void theHourlyAlarmRefreshesTheAccounts() throws Exception {
		android.net.Uri twitter = addAccount(SocialNetworkType.ID_TWITTER);
		linkToNewContact(twitter, "carol_t", "Carol", "Petit");
		mStandIn.data("twitter").addPost("carol_t", "hourly news", System.currentTimeMillis() / 1000L);
		android.app.AlarmManager alarms = (android.app.AlarmManager) context().getSystemService(
				android.content.Context.ALARM_SERVICE);
		Intent alarm = null;
		for (org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm scheduled : shadowOf(alarms).getScheduledAlarms()) {
			Intent intent = shadowOf(scheduled.operation).getSavedIntent();
			if (intent.getAction() != null && intent.getAction().contains("SocialNetworkScheduleManager")) {
				assertEquals(3600000L, scheduled.getIntervalMs());
				alarm = intent;
			}
		}
		assertNotNull(alarm);
		final Intent fired = alarm;
		broadcastAndWait(new Runnable() {
			public void run() {
				context().sendBroadcast(fired);
			}
		}, SocialNetworkService.ACTION_REFRESH_ACCOUNTS_ALL, SocialNetworkService.ACTION_REFRESH_ACCOUNTS_PARTIAL,
				SocialNetworkService.ACTION_REFRESH_ACCOUNTS_NONE);
		assertTrue(storedStatuses().contains("hourly news"));
	}

	/**
	 * Plays the device's binding: a bind to the service host gets the binder of the component
	 * named in the intent (here the matching service).
	 */
	private static void bindServiceHost(String a_Name) {
		Intent intent = new Intent(context(), com.dalvato.app.service.PhonebookServiceFactory.class).putExtra("serviceName",
				a_Name);
		SocialHost host = org.robolectric.Robolectric.buildService(SocialHost.class, intent).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new android.content.ComponentName(context(), com.dalvato.app.service.PhonebookServiceFactory.class),
				host.onBind(intent));
	}

	/** Waits for the match screen to propose a_FriendId alone, then presses OK and confirms. */
	private static void confirmList(final SocialNetworkMatchActivity a_Match, final String a_FriendId, boolean a_Check)
			throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a_Match.getListAdapter() != null && a_Match.getListAdapter().getCount() == 1
						&& a_Match.getListAdapter().getItem(0) instanceof com.dalvato.socialnetwork.matching.Match
						&& a_FriendId.equals(((com.dalvato.socialnetwork.matching.Match) a_Match.getListAdapter().getItem(0)).socialNetworkFriend.snFriendId)
						&& a_Match.findViewById(R.id.yes_button).getVisibility() == android.view.View.VISIBLE
						&& a_Match.findViewById(R.id.yes_button).isEnabled();
			}
		});
		if (a_Check) {
			// the user taps the proposed match
			shadowOf(a_Match.getListView()).performItemClick(0);
		}
		a_Match.findViewById(R.id.yes_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
				.performClick();
	}

	@Test
	public void matchFriendsToContactsPerfectPartialAndImport() throws Exception {
		long bob = addContact("Bob", "Durand");
		long carole = addContact("Carole", "Petit");
		android.net.Uri linkedIn = addAccount(SocialNetworkType.ID_LINKEDIN);
		SocialNetworkMatchActivity match = matchScreen(linkedIn);
		// perfect: Bob Durand; partial (one letter apart): Carol Petit - Carole Petit
		confirmList(match, "li-bob", false);
		confirmList(match, "li-carol", true);
		// the rest is imported as new contacts
		waitForImport(match);
		match.findViewById(R.id.import_button_all).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog().isShowing();
			}
		});
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
				.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return match.isFinishing();
			}
		});
		SocialNetworkAccess access = SocialNetworkAccess.create(context());
		Cursor linked = access.getLinkedFriendsForAccountUri(linkedIn);
		java.util.Map<String, Long> links = new java.util.HashMap<String, Long>();
		while (linked.moveToNext()) {
			links.put(linked.getString(SocialNetworkContentProvider.FriendColumns.INDEX_SN_FRIEND_ID),
					linked.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_ANDROID_CONTACT_ID));
		}
		linked.close();
		assertEquals(Long.valueOf(bob), links.get("li-bob"));
		assertEquals(Long.valueOf(carole), links.get("li-carol"));
		assertNotNull(links.get("li-dave"));
		assertTrue(links.get("li-dave") != bob && links.get("li-dave") != carole);
		// photo and birthday were left chosen: the refresh after the links copies them to the contact
		final com.dalvato.contact.ContactAccess contacts = com.dalvato.contact.ContactAccessFactory.create(context());
		final long bobId = bob;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return com.dalvato.tools.ContactPhotoTools.getContactPhotoAsByteArray(context(), contacts, bobId) != null;
			}
		});
		com.dalvato.contact.ContactAccess.ContactFieldsIterator birthday = contacts.getAllFields(
				com.dalvato.contact.ContactAccessFactory.create(context(), bob), 1024L, null);
		assertTrue(birthday.hasNext());
		assertEquals(com.dalvato.contact.ContactAccess.formatBirthday(1981, 4, 11), birthday.next().Data1);
		birthday.close();
	}

	@Test
	public void aPartialMatchIsFoundAfterAFriendThatMatchesNothing() throws Exception {
		// the only contact is one letter from Carol, who comes after Bob in the friends
		long carole = addContact("Carole", "Petit");
		android.net.Uri twitter = addAccount(SocialNetworkType.ID_TWITTER);
		SocialNetworkMatchActivity match = matchScreen(twitter);
		confirmList(match, "carol_t", true);
		waitForImport(match);
		Cursor linked = SocialNetworkAccess.create(context()).getLinkedFriendsForAndroidContactId(carole);
		assertEquals(1, linked.getCount());
		linked.close();
	}

	@Test
	public void expiredCredentialsAreRenewedOnceAndTheCallRetried() throws Exception {
		long yahoo = android.content.ContentUris.parseId(addAccount(SocialNetworkType.ID_YAHOO));
		Cursor before = SocialNetworkAccess.create(context()).getAccount(yahoo);
		before.moveToFirst();
		String token = before.getString(SocialNetworkContentProvider.AccountColumns.INDEX_CREDENTIALS1);
		before.close();
		mStandIn.data("yahoo").expireTokens();
		SocialNetworkService.getInstance(context()).postStatus(yahoo, "after renewal");
		assertEquals("after renewal", mStandIn.data("yahoo").postsOf("YGUIDALICE").get(0).text);
		Cursor after = SocialNetworkAccess.create(context()).getAccount(yahoo);
		after.moveToFirst();
		assertTrue(!token.equals(after.getString(SocialNetworkContentProvider.AccountColumns.INDEX_CREDENTIALS1)));
		after.close();
	}

	@Test
	public void networkFlagsComeFromTheParsedConfiguration() {
		// the service parsed R.xml.socialnetworkconfig at start: the six networks on, MSN and the
		// "coming soon" ones off, whenever the types were first touched
		for (SocialNetworkType type : new SocialNetworkType[] { SocialNetworkType.TWITTER, SocialNetworkType.FACEBOOK,
				SocialNetworkType.LINKEDIN, SocialNetworkType.MYSPACE, SocialNetworkType.YAHOO, SocialNetworkType.SKYROCK }) {
			assertTrue(type.getName(), type.isEnabled());
		}
		assertTrue(!SocialNetworkType.fromId(SocialNetworkType.ID_MSN).isEnabled());
		assertTrue(!SocialNetworkType.fromId(SocialNetworkType.ID_FLICKR).isEnabled());
	}

	@Test
	public void aNameTooFarFromEveryContactIsNotProposed() throws Exception {
		// "Dave Moreau" is more than MaxMatchDistance (4) away from "Davina Morel"
		addContact("Davina", "Morel");
		android.net.Uri twitter = addAccount(SocialNetworkType.ID_TWITTER);
		SocialNetworkMatchActivity match = matchScreen(twitter);
		// no perfect and no partial match: straight to the import of the friends
		waitForImport(match);
		Cursor linked = SocialNetworkAccess.create(context()).getLinkedFriendsForAccountUri(twitter);
		assertEquals(0, linked.getCount());
		linked.close();
	}

	/** The match screen of an account, bound to the matching service. */
	private static SocialNetworkMatchActivity matchScreen(android.net.Uri a_Account) {
		bindServiceHost("MatchingService");
		return org.robolectric.Robolectric.buildActivity(SocialNetworkMatchActivity.class,
				new Intent(context(), SocialNetworkMatchActivity.class).setData(a_Account)).setup().get();
	}

	/** Waits until the match screen has gone on to the import of the friends left. */
	private static void waitForImport(final SocialNetworkMatchActivity a_Match) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a_Match.findViewById(R.id.import_intro).getVisibility() == android.view.View.VISIBLE;
			}
		});
	}

	/** The context menu item a_ItemId of row a_Position of a list screen, as a long press gives it. */
	private static boolean contextItem(android.app.ListActivity a_Screen, int a_Position, int a_ItemId) {
		ListView list = a_Screen.getListView();
		final android.widget.AdapterView.AdapterContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(
				null, a_Position, list.getAdapter().getItemId(a_Position));
		return a_Screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(a_ItemId) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	@Test
	public void listMyAccountsRefreshUpdateTheProfilePictureAndDeleteOne() throws Exception {
		addAccount(SocialNetworkType.ID_TWITTER);
		addAccount(SocialNetworkType.ID_LINKEDIN);
		final SocialNetworkAccountListActivity accounts = accountListOfTwo();
		int twitterRow = ((Cursor) accounts.getListAdapter().getItem(0)).getInt(1) == SocialNetworkType.ID_TWITTER ? 0 : 1;

		// refresh now: the new status of the user shows
		mStandIn.data("twitter").addPost("alice_t", "my latest", System.currentTimeMillis() / 1000L);
		shadowOf(accounts).clickMenuItem(R.id.menu_refresh_now);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return storedStatuses().contains("my latest");
			}
		});

		// update the profile picture: the picker's bitmap goes to the network
		String before = mStandIn.data("twitter").me().photo;
		contextItem(accounts, twitterRow, 4);
		Intent pick = shadowOf(accounts).getNextStartedActivityForResult().intent;
		shadowOf(accounts).receiveResult(pick, 2, new Intent().putExtra("EXTRA_BITMAP",
				android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888)));
		final String old = before;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !old.equals(mStandIn.data("twitter").me().photo);
			}
		});

		// delete the LinkedIn account after the confirmation
		contextItem(accounts, 1 - twitterRow, 3);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
				.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Cursor left = SocialNetworkAccess.create(context()).getAccountsByType(SocialNetworkType.LINKEDIN);
				int count = left.getCount();
				left.close();
				return count == 0;
			}
		});
	}

	@Test
	public void theAccountListShowsTheUsersOwnStatusOfEachNetwork() throws Exception {
		addAccount(SocialNetworkType.ID_TWITTER);
		addAccount(SocialNetworkType.ID_YAHOO);
		refreshAccounts();
		final SocialNetworkAccountListActivity accounts = accountListOfTwo();
		java.util.List<String> texts = new java.util.ArrayList<String>();
		for (int i = 0; i < 2; i++) {
			android.view.View row = accounts.getListAdapter().getView(i, null, accounts.getListView());
			texts.add(((android.widget.TextView) row.findViewById(R.id.statusText)).getText().toString());
		}
		assertTrue(texts.toString(), texts.contains("My first status on twitter") && texts.contains("My first status on yahoo"));
	}

	/** My accounts screen, once it lists the two accounts added. */
	private SocialNetworkAccountListActivity accountListOfTwo() throws Exception {
		bindServiceHost("MatchingService");
		final SocialNetworkAccountListActivity accounts = org.robolectric.Robolectric.buildActivity(
				SocialNetworkAccountListActivity.class).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return accounts.getListAdapter() != null && accounts.getListAdapter().getCount() == 2;
			}
		});
		return accounts;
	}

	/** Ticks exactly a_Accounts in the account picker of My status and confirms. */
	private static void tick(android.app.AlertDialog a_Pick, java.util.List<Long> a_Accounts) {
		ListView list = (ListView) a_Pick.findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.isItemChecked(i) != a_Accounts.contains(list.getAdapter().getItem(i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		a_Pick.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Shares a_Text (and the picture picked before) from My status to a_Accounts, and waits for the
	 * screen to take the post back: it empties its composer once the post has ended.
	 */
	private static void share(UserStatusListActivity a_Status, java.util.List<Long> a_Accounts, String a_Text)
			throws Exception {
		final android.widget.EditText text = (android.widget.EditText) a_Status.findViewById(R.id.edit_status);
		text.setText(a_Text);
		a_Status.findViewById(R.id.button_share).performClick();
		ShadowLooper.idleMainLooper();
		tick((android.app.AlertDialog) ShadowDialog.getLatestDialog(), a_Accounts);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.length() == 0;
			}
		});
	}

	@Test
	public void myStatusPostsATextAndAPictureToTwoAccounts() throws Exception {
		// only these two accounts are ticked: the RCS account of the running RcsManager is listed too
		final java.util.List<Long> accounts = java.util.Arrays.asList(
				Long.valueOf(addAccount(SocialNetworkType.ID_FACEBOOK).getLastPathSegment()),
				Long.valueOf(addAccount(SocialNetworkType.ID_MYSPACE).getLastPathSegment()));
		final UserStatusListActivity status = org.robolectric.Robolectric.buildActivity(UserStatusListActivity.class)
				.setup().get();
		share(status, accounts, "hello both");
		assertEquals("hello both", mStandIn.data("facebook").postsOf("500100").get(0).text);
		assertEquals("hello both", mStandIn.data("myspace").postsOf("myspace.com.person.1").get(0).text);

		// a picture from the picker, with a caption
		status.findViewById(R.id.button_picture).performClick();
		Intent picker = shadowOf(status).getNextStartedActivityForResult().intent;
		shadowOf(status).receiveResult(picker, 2, new Intent().putExtra("EXTRA_BITMAP",
				android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888)));
		share(status, accounts, "a picture");
		assertEquals("a picture", mStandIn.data("facebook").postsOf("500100").get(0).text);
		assertNotNull(mStandIn.data("facebook").postsOf("500100").get(0).picture);
		assertNotNull(mStandIn.data("myspace").postsOf("myspace.com.person.1").get(0).picture);
	}

	@Test
	public void theOperatorProfileAccountRefreshesPostsAndTakesAProfilePicture() throws Exception {
		UserApiStandIn api = new UserApiStandIn(0, null);
		try {
			api.addUser("alice@example.org", "secret");
			UserApiStandIn.Profile me = api.addProfile("alice@example.org", "Alice at work");
			api.setActivity(me, "set on the web");
			UserApiStandIn.Profile bob = api.addProfile("bob@example.org", "Bob");
			api.setActivity(bob, "Bob is at the office");
			UserApiStandIn.Contact bobContact = api.addContact("alice@example.org", "Bob", "Durand", bob);
			// the account settings: the user API and the login
			UserTools.setApiUrl(context(), api.getUrl());
			UserTools.setLogin(context(), "alice@example.org");
			UserTools.setPassword(context(), "secret");
			// the profile account as the sync of the accounts adds it: credentials1 is the profile id
			android.net.Uri profile = SocialNetworkAccess.create(context()).createAccount(SocialNetworkType.PROFILE,
					new Credentials(String.valueOf(me.id), null, null, null, null, null, null), Long.valueOf(7));
			linkToNewContact(profile, String.valueOf(bobContact.id), "Bob", "Durand");

			// the refresh reads the profile, its own statuses and the linked contact's
			refreshAccounts();
			assertEquals("Alice at work", userName(profile));
			assertTrue(storedStatuses().toString(), storedStatuses().contains("set on the web"));
			assertTrue(storedStatuses().contains("Bob is at the office"));

			// My status: a status, then the profile picture, to the profile account only
			java.util.List<Long> accounts = java.util.Arrays.asList(android.content.ContentUris.parseId(profile));
			UserStatusListActivity status = org.robolectric.Robolectric.buildActivity(UserStatusListActivity.class)
					.setup().get();
			share(status, accounts, "at the desk");
			assertEquals("at the desk", me.activities.get(0).value);
			shadowOf(status).clickMenuItem(R.id.menu_profile_picture);
			Intent picker = shadowOf(status).getNextStartedActivityForResult().intent;
			shadowOf(status).receiveResult(picker, 2, new Intent().putExtra("EXTRA_BITMAP",
					android.graphics.Bitmap.createBitmap(16, 16, android.graphics.Bitmap.Config.ARGB_8888)));
			tick((android.app.AlertDialog) ShadowDialog.getLatestDialog(), accounts);
			final UserApiStandIn.Profile mine = me;
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return mine.avatar != null;
				}
			});
			assertEquals("image/jpeg", me.avatar.mime);
			// the next refresh downloads it as the user's photo, logging in again once the server
			// has ended the session
			api.endSessions();
			refreshAccounts();
			Cursor user = SocialNetworkAccess.create(context()).getLinkedFriendForAndroidContactId(
					android.content.ContentUris.parseId(profile), -2L);
			assertTrue(user.moveToFirst());
			assertEquals(me.avatar.data.length,
					user.getBlob(SocialNetworkContentProvider.FriendColumns.INDEX_PHOTO).length);
			user.close();
		} finally {
			api.stop();
		}
	}

	/** The operator profile client of alice (password "secret") on the given user API. */
	private com.dalvato.socialnetwork.client.profile.ProfileSocialNetWorkClient operatorProfileClient(UserApiStandIn api,
			UserApiStandIn.Profile me) {
		UserTools.setApiUrl(context(), api.getUrl());
		UserTools.setLogin(context(), "alice@example.org");
		UserTools.setPassword(context(), "secret");
		com.dalvato.socialnetwork.client.profile.ProfileSocialNetWorkClient client =
				new com.dalvato.socialnetwork.client.profile.ProfileSocialNetWorkClient();
		client.init(context(), new com.dalvato.socialnetwork.client.SocialNetworkClientContext(),
				new Credentials(String.valueOf(me.id), null, null, null, null, null, null), 255);
		return client;
	}

	@Test
	public void theOperatorProfileGivesNoUserOnceTheNewLoginIsRefused() throws Exception {
		UserApiStandIn api = new UserApiStandIn(0, null);
		try {
			api.addUser("alice@example.org", "secret");
			UserApiStandIn.Profile me = api.addProfile("alice@example.org", "Alice at work");
			com.dalvato.socialnetwork.client.profile.ProfileSocialNetWorkClient client = operatorProfileClient(api, me);
			assertEquals("Alice at work", client.retrieveUser(null).displayName);
			// the session ends and the password was changed on the web: the new login is refused
			api.endSessions();
			api.addUser("alice@example.org", "changed");
			org.junit.Assert.assertNull(client.retrieveUser(null));
		} finally {
			api.stop();
		}
	}

	@Test
	public void theOperatorProfilePhotoUploadGivesTheNewPhotosId() throws Exception {
		UserApiStandIn api = new UserApiStandIn(0, null);
		try {
			api.addUser("alice@example.org", "secret");
			UserApiStandIn.Profile me = api.addProfile("alice@example.org", "Alice at work");
			com.dalvato.socialnetwork.client.profile.ProfileSocialNetWorkClient client = operatorProfileClient(api, me);
			String photoId = client.updateProfilePhoto(new java.io.ByteArrayInputStream(new byte[] { 1, 2, 3 }), "image/jpeg");
			assertNotNull(me.avatar);
			assertEquals(String.valueOf(me.avatar.id), photoId);
		} finally {
			api.stop();
		}
	}

	@Test
	public void theContactsProfilesTabShowsTheLinkedFriendsLatestStatus() throws Exception {
		android.net.Uri twitter = addAccount(SocialNetworkType.ID_TWITTER);
		long contactId = linkToNewContact(twitter, "bob_t", "Bob", "Durand");
		refreshAccounts();
		bindServiceHost("MatchingService");
		com.dalvato.phonebook.contact.ui.ContactProfilesActivity profiles = org.robolectric.Robolectric.buildActivity(
				com.dalvato.phonebook.contact.ui.ContactProfilesActivity.class,
				new Intent().setData(android.content.ContentUris.withAppendedId(
						android.provider.ContactsContract.Contacts.CONTENT_URI, contactId))).setup().get();
		ListView list = profiles.getListView();
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bob Durand", ((android.widget.TextView) row.findViewById(R.id.name)).getText().toString());
		assertEquals("Bob says hello from twitter",
				((android.widget.TextView) row.findViewById(R.id.statusText)).getText().toString());
	}
}
