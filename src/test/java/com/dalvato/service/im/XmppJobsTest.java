package com.dalvato.service.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.PhonebookServiceFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactProviders;
import com.dalvato.phonebook.contact.ui.ContactConversationActivity;
import com.dalvato.phonebook.im.ui.IMActivity;
import com.dalvato.phonebook.im.ui.PickBuddyListActivity;
import com.dalvato.phonebook.im.ui.RegistrationActivity;
import com.dalvato.phonebook.ui.EventListActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.provider.UserTools;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
import com.dalvato.service.im.provider.ContactInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The jobs of the xmpp IM mode, from the service host (servicefactory with ImMode xmpp: the
 * XMPPServiceManager entry on, RcsManager off) and the IM screens, against a real prosody; the
 * buddy is a second plain Smack client.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppJobsTest {

	private static final String IM = "com.dalvato.app.service.phonebook.imservicemanager.";

	static ProsodyServer sServer;
	static String sImMode = "xmpp";
	private static int sRun;

	/** the service host as servicefactory.xml reads once switched to a_Entry, on the test server's port */
	public static class XmppHost extends PhonebookServiceFactory {
		static String sEntry = "XMPPServiceManager";

		@Override
		public List<ServiceParserConfig.TServiceComponentClass> loadConfig() {
			List<ServiceParserConfig.TServiceComponentClass> list = super.loadConfig();
			for (ServiceParserConfig.TServiceComponentClass c : list) {
				if (c._name.equals("RcsManager")) {
					c._enable = false;
				} else if (c._name.equals(sEntry)) {
					c._enable = true;
					Map<String, String> port = new HashMap<String, String>();
					port.put("value", Integer.toString(sServer.port));
					c._parameters._parameters.put("XMPPServerPort", port);
				}
			}
			return list;
		}
	}

	Application mApp;
	private ServiceController<XmppHost> mHost;
	final LinkedBlockingQueue<Intent> mReplies = new LinkedBlockingQueue<Intent>();
	/** the app user's phone number, its JID's localpart, the buddy's */
	String mPhone, mUser, mBuddyUser;
	XMPPConnection mBuddy;
	/** whether the last connection state the app broadcast was connected */
	boolean mOnline;

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new ProsodyServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		sServer.stop();
	}

	@Before
	public void setUp() throws Exception {
		sRun++;
		mPhone = "06 11 22 33 " + (10 + sRun);
		mUser = "6112233" + (10 + sRun);
		mBuddyUser = "6998877" + (10 + sRun);
		mApp = RuntimeEnvironment.getApplication();
		ContactProviders.register();
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		BroadcastReceiver replies = new BroadcastReceiver() {
			public void onReceive(Context a_Context, Intent a_Intent) {
				mReplies.add(a_Intent);
				mOnline = a_Intent.getBooleanExtra("statusconnection", mOnline);
			}
		};
		mApp.registerReceiver(replies, new IntentFilter(IM + "createaccount"));
		mApp.registerReceiver(replies, new IntentFilter(IM + "connection"));
		mHost = Robolectric.buildService(XmppHost.class).create().startCommand(0, 1);
		// ImMode as appconfig.xml gives it (the host's sync manager reads appconfig.xml again)
		new AppConfig(mApp.getResources()).parameter("ImMode", sImMode);
		// the start-up connect attempt (no user yet) creates the manager on its own thread
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !shadowOf(mApp).getReceiversForIntent(
						new Intent("com.dalvato.app.service.phonebook.xmppservicemanager.getunsubscribedcontacts")).isEmpty();
			}
		}));
	}

	@After
	public void tearDown() throws Exception {
		if (mHost != null) {
			stopHost();
		}
		if (mBuddy != null) {
			mBuddy.disconnect();
		}
		XmppHost.sEntry = "XMPPServiceManager";
		sImMode = "xmpp";
		new AppConfig(mApp.getResources()).parameter("ImMode", "rcs");
	}

	/** Stops the service host as the system does; the disconnect it starts on its own thread ends within the test */
	void stopHost() throws Exception {
		mReplies.clear();
		mHost.destroy();
		mHost = null;
		if (mOnline) {
			assertTrue(connection(false));
		}
	}

	/** Waits up to 20 s (running the main looper, its clock kept with the real one) until a_Check is true */
	static boolean waitFor(Callable<Boolean> a_Check) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			if (a_Check.call()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	/** the next reply of the service ending with a_Action (the others skipped) */
	Intent reply(String a_Action) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			Intent intent = mReplies.poll(50, TimeUnit.MILLISECONDS);
			if (intent != null && intent.getAction().endsWith(a_Action)) {
				return intent;
			}
		}
		throw new AssertionError("no reply " + a_Action);
	}

	/** waits for the connection status a_Connected among the service's replies (the others skipped) */
	boolean connection(final boolean a_Connected) throws Exception {
		return waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Intent intent = mReplies.poll(); intent != null; intent = mReplies.poll()) {
					if (intent.getAction().endsWith("connection") && intent.getBooleanExtra("statusconnection", !a_Connected) == a_Connected) {
						return true;
					}
				}
				return false;
			}
		});
	}

	static ConnectionConfiguration config() {
		return new ConnectionConfiguration("127.0.0.1", sServer.port, "localhost");
	}

	/** a plain Smack client with a new account a_User */
	static XMPPConnection client(String a_User) throws Exception {
		XMPPConnection connection = new XMPPConnection(config());
		connection.connect();
		connection.getAccountManager().createAccount(a_User, "pw");
		connection.login(a_User, "pw", "peer");
		return connection;
	}

	/** the app user, created and logged in through the connect broadcast the login form sends */
	void loggedIn() throws Exception {
		XMPPConnection account = client(mUser);
		account.disconnect();
		UserTools.saveUser(mApp, "Me", "", mPhone, "pw", false, true, true, null, null, null, null);
		mApp.sendBroadcast(new Intent(IM + "connect").putExtra("ACCOUNT_USERNAME", mPhone).putExtra("ACCOUNT_PASSWORD", "pw"));
		assertTrue(connection(true));
	}

	/** the buddy, online, in the phone book as a_Name with its phone number, and in the user's roster */
	ContactHandle buddy(String a_Name) throws Exception {
		ContactHandle handle = ContactProviders.addContact(mApp, a_Name, "Buddy", "06 99 88 77 " + mBuddyUser.substring(7));
		mBuddy = client(mBuddyUser);
		mBuddy.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
		mBuddy.getRoster().createEntry(mUser + "@localhost", a_Name, null);
		// the app accepts (open invite) and subscribes back
		assertTrue(buddySeesTheUser(true));
		return handle;
	}

	Activity screen(Class<? extends Activity> a_Type, Intent a_Intent) {
		return Robolectric.buildActivity(a_Type, a_Intent).setup().get();
	}

	/** @return the texts of a_List, once it shows one row */
	private static java.util.List<String> oneRowTexts(final ListView a_List) throws Exception {
		final java.util.List<String> texts = new java.util.ArrayList<String>();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				texts.clear();
				com.dalvato.app.StartHost.visibleTexts(a_List, texts);
				return a_List.getAdapter() != null && a_List.getAdapter().getCount() == 1 && !texts.isEmpty();
			}
		}));
		return texts;
	}

	/** @return the texts of the Chat tab's list, once it shows one row */
	private java.util.List<String> chatTabTexts() throws Exception {
		return oneRowTexts((ListView) screen(IMActivity.class, new Intent(mApp, IMActivity.class)).findViewById(R.id.contact_list));
	}

	private void fill(Activity a_Form, int a_Id, String a_Text) {
		((EditText) a_Form.findViewById(a_Id)).setText(a_Text);
	}

	/** the sign-up form, filled with a_Phone and a_Password and sent */
	private Activity signUp(String a_Phone, String a_Password) throws Exception {
		Activity form = screen(RegistrationActivity.class, new Intent(mApp, RegistrationActivity.class));
		fill(form, R.id.editTextNickname, "Me");
		fill(form, R.id.editTextContactPoint, a_Phone);
		fill(form, R.id.editTextPassword, a_Password);
		fill(form, R.id.editTextConfirmPassword, a_Password);
		form.findViewById(R.id.yes_button).performClick();
		return form;
	}

	/** @return whether the screen finishes (waits for it) */
	private boolean finishes(final Activity a_Form) throws Exception {
		return waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a_Form.isFinishing();
			}
		});
	}

	private static String dialogText() {
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		return dialog.getMessage().toString();
	}

	@Test
	public void signUpCreatesTheAccountInBandAndAnExistingNameIsRefused() throws Exception {
		final Activity form = signUp(mPhone, "secret");
		assertTrue(finishes(form));
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals(mPhone, UserTools.getLogin(mApp.getContentResolver()));
		XMPPConnection check = new XMPPConnection(config());
		check.connect();
		check.login(mUser, "secret", "check");
		check.disconnect();

		mReplies.clear();
		final Activity again = signUp("+33 6 11 22 33 " + (10 + sRun), "other");
		assertEquals(-2, reply("createaccount").getIntExtra("statuscreateaccount", 0));
		ShadowLooper.idleMainLooper();
		assertFalse(again.isFinishing());
		assertEquals(mApp.getString(R.string.popup_create_account_error_text), dialogText());
	}

	@Test
	public void signUpOverMobileDataCreatesTheAccount() throws Exception {
		// not on wifi, the port and proxy are looked up in the current APN, which this device doesn't give
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf((android.telephony.TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE))
				.setNetworkType(android.telephony.TelephonyManager.NETWORK_TYPE_UMTS);
		assertTrue(finishes(signUp(mPhone, "secret")));
	}

	@Test
	public void aRefusedSignUpShowsNoWaitAfterLeavingAndComingBack() throws Exception {
		client(mUser).disconnect();
		ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class,
				new Intent(mApp, RegistrationActivity.class)).setup();
		Activity form = controller.get();
		fill(form, R.id.editTextNickname, "Me");
		fill(form, R.id.editTextContactPoint, mPhone);
		fill(form, R.id.editTextPassword, "secret");
		fill(form, R.id.editTextConfirmPassword, "secret");
		form.findViewById(R.id.yes_button).performClick();
		assertEquals(-2, reply("createaccount").getIntExtra("statuscreateaccount", 0));
		ShadowLooper.idleMainLooper();

		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		Dialog latest = ShadowDialog.getLatestDialog();
		assertFalse(latest instanceof ProgressDialog && latest.isShowing());
	}

	@Test
	public void loginFormReportsAWrongPasswordThenLogsIn() throws Exception {
		client(mUser).disconnect();
		Intent login = new Intent(mApp, RegistrationActivity.class).putExtra("LOGIN", true);
		final Activity form = screen(RegistrationActivity.class, login);
		fill(form, R.id.editTextContactPoint, mPhone);
		fill(form, R.id.editTextPassword, "wrong");
		form.findViewById(R.id.yes_button).performClick();
		assertTrue(connection(false));
		ShadowLooper.idleMainLooper();
		assertEquals(mApp.getString(R.string.popup_login_error_text), dialogText());

		fill(form, R.id.editTextPassword, "pw");
		form.findViewById(R.id.yes_button).performClick();
		assertTrue(finishes(form));
		assertEquals(mPhone, UserTools.getLogin(mApp.getContentResolver()));
	}

	@Test
	public void connectFromTheChatTabAfterSignUp() throws Exception {
		final Activity form = signUp(mPhone, "pw");
		assertTrue(finishes(form));
		// the Chat tab offers Connect (not an empty list as if logged in), and Connect logs in
		Activity chat = screen(IMActivity.class, new Intent(mApp, IMActivity.class));
		assertTrue(chat.findViewById(R.id.buttonConnect).isShown());
		assertFalse(connectedShown());
		mReplies.clear();
		chat.findViewById(R.id.buttonConnect).performClick();
		assertTrue(connection(true));
		assertTrue(connectedShown());
	}

	/** whether a notification says the XMPP connection is up */
	private boolean connectedShown() {
		boolean shown = false;
		for (android.app.Notification n : shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			shown |= mApp.getString(R.string.service_xmpp_connected).equals(String.valueOf(shadowOf(n).getContentText()));
		}
		return shown;
	}

	/** the contactinfo row of a_Handle's contact: availability and unread count as the Chat tab reads them */
	private int availability(ContactHandle a_Handle) {
		Cursor c = mApp.getContentResolver().query(ContactInfo.CONTENT_URI, new String[] { "_availability" },
				"_userid=?", new String[] { a_Handle.LookupKey }, null);
		int availability = c.moveToFirst() ? c.getInt(0) : -1;
		c.close();
		return availability;
	}

	@Test
	public void chatTabListsTheBuddyWithPresenceAndUnreadCount() throws Exception {
		loggedIn();
		final ContactHandle handle = buddy("Bob");
		mBuddy.getChatManager().createChat(mUser + "@localhost", null).sendMessage("are you there?");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count("event._type=103") == 1 && availability(handle) > 0;
			}
		}));
		java.util.List<String> texts = chatTabTexts();
		assertTrue(texts.toString(), texts.contains("Bob Buddy"));
		assertTrue(texts.toString(), texts.contains("1"));
		assertTrue(texts.toString(), texts.contains(mApp.getString(R.string.mode_available)));
	}

	@Test
	public void aReceivedChatIsInTheActivityTab() throws Exception {
		loggedIn();
		buddy("Bob");
		mBuddy.getChatManager().createChat(mUser + "@localhost", null).sendMessage("see the timeline");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count("event._type=103") == 1;
			}
		}));
		EventListActivity timeline = (EventListActivity) screen(EventListActivity.class, new Intent(mApp, EventListActivity.class));
		assertTrue(oneRowTexts(timeline.getListView()).contains("see the timeline"));
	}

	int count(String a_Where) {
		Cursor c = mApp.getContentResolver().query(Event.CONTENT_URI, new String[] { "event._id" }, a_Where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void availabilitySetInTheChatTabReachesTheBuddyAndTheBuddysIsStored() throws Exception {
		loggedIn();
		final ContactHandle handle = buddy("Bob");
		Activity chat = screen(IMActivity.class, new Intent(mApp, IMActivity.class));
		shadowOf(chat).clickMenuItem(1);
		((RadioButton) ShadowAlertDialog.getLatestDialog().findViewById(R.id.mode_unavailable_radiobutton)).setChecked(true);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Presence p = mBuddy.getRoster().getPresence(mUser + "@localhost");
				return p.isAvailable() && p.getMode() == Presence.Mode.dnd;
			}
		}));
		final int before = availability(handle);
		mBuddy.sendPacket(new Presence(Presence.Type.available, "out", 0, Presence.Mode.away));
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return availability(handle) != before;
			}
		}));
	}

	@Test
	public void phoneContactsAreSubscribedAfterLogin() throws Exception {
		ContactProviders.addContact(mApp, "Bob", "Buddy", "06 99 88 77 " + mBuddyUser.substring(7));
		mBuddy = client(mBuddyUser);
		final LinkedBlockingQueue<String> asked = new LinkedBlockingQueue<String>();
		mBuddy.addPacketListener(new PacketListener() {
			public void processPacket(Packet a_Packet) {
				if (((Presence) a_Packet).getType() == Presence.Type.subscribe) {
					asked.add(a_Packet.getFrom());
				}
			}
		}, new PacketTypeFilter(Presence.class));
		loggedIn();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return (mUser + "@localhost").equals(asked.peek());
			}
		}));
	}

	/** an IM event to a_Handle as the conversation screen stores it (to send: status 0), handed to the message manager */
	private void sendAsTheConversationScreen(ContactHandle a_Handle, String a_Text) {
		TEvent message = new TEvent();
		message.Data = a_Text;
		message.ContactId = a_Handle.ContactId;
		message.ContactLookupKey = a_Handle.LookupKey;
		message.RawContactId = a_Handle.RawContactId;
		message.Begin = message.Created = message.Modified = System.currentTimeMillis();
		message.Type = 103;
		message.Read = 1;
		message.Priority = 3;
		message.Status = 0;
		message.ExId = -1L;
		android.net.Uri uri = mApp.getContentResolver().insert(Event.CONTENT_URI, message.toValues(false));
		BMessageManager.sendMessage(mApp, "com.dalvato.phonebook.message", Long.parseLong(uri.getLastPathSegment()));
	}

	@Test
	public void aByeWithNoImServiceOnIsIgnored() throws Exception {
		// no IM entry on: the message manager gets no IM share object
		mHost.destroy();
		XmppHost.sEntry = "none";
		mHost = Robolectric.buildService(XmppHost.class).create().startCommand(0, 1);
		BMessageManager.sendBye(mApp, "sip:" + mBuddyUser + "@localhost");
		ShadowLooper.idleMainLooper();
	}

	/** The bodies of the messages that the buddy receives from now on. */
	private LinkedBlockingQueue<String> messagesToTheBuddy() {
		final LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
		mBuddy.addPacketListener(new PacketListener() {
			public void processPacket(Packet a_Packet) {
				got.add(((Message) a_Packet).getBody());
			}
		}, new PacketTypeFilter(Message.class));
		return got;
	}

	@Test
	public void chatBothWaysQueuedWhileOfflineAndNotified() throws Exception {
		loggedIn();
		ContactHandle handle = buddy("Bob");
		final LinkedBlockingQueue<String> got = messagesToTheBuddy();
		sendAsTheConversationScreen(handle, "hello bob");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "hello bob".equals(got.peek()) && count("event._type=103 AND event._status=2") == 1;
			}
		}));

		mBuddy.getChatManager().createChat(mUser + "@localhost", null).sendMessage("hello me");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count("event._type=103 AND event._data='hello me'") == 1;
			}
		}));
		final NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				boolean notified = false;
				for (android.app.Notification n : shadowOf(notifications).getAllNotifications()) {
					notified |= mApp.getString(R.string.xmpp_messagereceived).equals(String.valueOf(shadowOf(n).getContentText()));
				}
				return notified;
			}
		}));

		// offline: kept (status 0) and sent once connected again
		mApp.sendBroadcast(new Intent(IM + "disconnect"));
		assertTrue(connection(false));
		sendAsTheConversationScreen(handle, "while offline");
		ShadowLooper.idleMainLooper();
		assertEquals(1, count("event._type=103 AND event._status=0"));
		mApp.sendBroadcast(new Intent(IM + "reconnect"));
		assertTrue(connection(true));
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return got.contains("while offline") && count("event._type=103 AND event._status=0") == 0;
			}
		}));
	}

	@Test
	public void messagesQueuedWhileOfflineAreSentWhenANewOneFollowsTheReconnect() throws Exception {
		loggedIn();
		ContactHandle handle = buddy("Bob");
		final LinkedBlockingQueue<String> got = messagesToTheBuddy();
		mApp.sendBroadcast(new Intent(IM + "disconnect"));
		assertTrue(connection(false));
		sendAsTheConversationScreen(handle, "while offline");
		ShadowLooper.idleMainLooper();
		mApp.sendBroadcast(new Intent(IM + "reconnect"));
		assertTrue(connection(true));
		// sent while the reconnect's pass over the queued messages is still waiting
		sendAsTheConversationScreen(handle, "just after");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return got.contains("while offline") && got.contains("just after");
			}
		}));
	}

	@Test
	public void eachNewMessageNotificationOpensItsSendersConversation() throws Exception {
		loggedIn();
		ContactHandle bob = buddy("Bob");
		XMPPConnection bobClient = mBuddy;
		mBuddyUser = "6998877" + (50 + sRun);
		ContactHandle carl = buddy("Carl");
		bobClient.getChatManager().createChat(mUser + "@localhost", null).sendMessage("from bob");
		mBuddy.getChatManager().createChat(mUser + "@localhost", null).sendMessage("from carl");
		final org.robolectric.shadows.ShadowNotificationManager notifications = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE));
		final int bobsId = (int) bob.ContactId, carlsId = (int) carl.ContactId;
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return notifications.getNotification(bobsId) != null && notifications.getNotification(carlsId) != null;
			}
		}));
		for (ContactHandle sender : new ContactHandle[] { bob, carl }) {
			Intent opens = shadowOf(notifications.getNotification((int) sender.ContactId).contentIntent).getSavedIntent();
			assertEquals(sender.ContactId, ((ContactHandle) opens.getParcelableExtra(BIMReceiver.EXTRA_CONTACT_HANDLE)).ContactId);
		}
		bobClient.disconnect();
	}

	@Test
	public void groupChatInvitationAcceptedAndItsMessagesStored() throws Exception {
		loggedIn();
		buddy("Bob");
		final MultiUserChat room = new MultiUserChat(mBuddy, "party" + sRun + "@conference.localhost");
		room.join("bob");
		room.invite(mUser + "@localhost", "join us");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return room.getOccupantsCount() == 2;
			}
		}));
		room.sendMessage("welcome");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count("event._type=103 AND event._data='welcome' AND event._xmppid='party" + sRun + "@conference.localhost'") == 1;
			}
		}));
	}

	@Test
	public void buddiesPickedForAConversation() throws Exception {
		loggedIn();
		ContactHandle handle = buddy("Bob");
		Activity pick = screen(PickBuddyListActivity.class, new Intent(mApp, PickBuddyListActivity.class).putExtra("EXTRA_MULTIPLE", true));
		ListView list = (ListView) pick.findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		pick.findViewById(R.id.yes_button).performClick();
		assertTrue(pick.isFinishing());
		assertEquals(java.util.Arrays.asList(handle.LookupKey),
				shadowOf(pick).getResultIntent().getStringArrayListExtra("EXTRA_LOOKUP_KEY"));
	}

	/** @return whether the buddy comes to see the user available (or unavailable) on the server */
	private boolean buddySeesTheUser(final boolean a_Available) throws Exception {
		return waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mBuddy.getRoster().getPresence(mUser + "@localhost").isAvailable() == a_Available;
			}
		});
	}

	@Test
	public void disconnectAndReconnect() throws Exception {
		loggedIn();
		buddy("Bob");
		mApp.sendBroadcast(new Intent(IM + "disconnect"));
		assertTrue(connection(false));
		assertTrue(buddySeesTheUser(false));
		mApp.sendBroadcast(new Intent(IM + "reconnect"));
		assertTrue(connection(true));
		assertTrue(buddySeesTheUser(true));
	}

	@Test
	public void availableAgainAfterPublishingUnavailable() throws Exception {
		loggedIn();
		buddy("Bob");
		com.dalvato.service.im.xmpp.BXMPPServiceManager.sendPresence(mApp, IM + "user", 0, false, 4, null);
		assertTrue(buddySeesTheUser(false));
		com.dalvato.service.im.xmpp.BXMPPServiceManager.sendPresence(mApp, IM + "user", 0, true, 4, null);
		assertTrue(buddySeesTheUser(true));
	}

	@Test
	public void theServerSeesTheUserOfflineOnceTheServiceStops() throws Exception {
		loggedIn();
		buddy("Bob");
		stopHost();
		assertTrue(buddySeesTheUser(false));
	}

	@Test
	public void facebookModeLogsInAsTheAccountsUserAndAFriendsChatIsInItsConversation() throws Exception {
		// ImMode fb: the XMPPFacebookServiceManager entry on instead
		mHost.destroy();
		XmppHost.sEntry = "XMPPFacebookServiceManager";
		sImMode = "fb";
		String uid = "100" + sRun;
		XMPPConnection account = new XMPPConnection(config());
		account.connect();
		account.getAccountManager().createAccount("-" + uid, "token");
		// the Facebook friend in the user's roster
		account.login("-" + uid, "token", "web");
		account.getRoster().createEntry("-" + mBuddyUser + "@localhost", "Bob Friend", null);
		account.disconnect();
		com.dalvato.socialnetwork.SocialNetworkAccess.create(mApp).createAccount(com.dalvato.socialnetwork.SocialNetworkType.FACEBOOK,
				new com.dalvato.socialnetwork.client.Credentials(uid, "", "", "", "", "token", uid));
		mHost = Robolectric.buildService(XmppHost.class).create().startCommand(0, 1);
		new AppConfig(mApp.getResources()).parameter("ImMode", sImMode);
		assertTrue(connection(true));
		// the Chat tab (Facebook list) shows the roster
		java.util.List<String> texts = chatTabTexts();
		assertTrue(texts.toString(), texts.contains("Bob Friend"));

		mBuddy = client("-" + mBuddyUser);
		mBuddy.getChatManager().createChat("-" + uid + "@localhost", null).sendMessage("hi from facebook");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return count("event._type=103 AND event._data='hi from facebook'") == 1;
			}
		}));
		// the friend (no phone contact), opened from the Chat tab: the chat is in its conversation
		Activity chat = screen(IMActivity.class, new Intent(mApp, IMActivity.class));
		ListView friends = (ListView) chat.findViewById(R.id.contact_list);
		oneRowTexts(friends);
		// a sender with no phone contact gets no new-message notification (before its conversation clears it; none titled "null")
		for (android.app.Notification n : shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			assertFalse(String.valueOf(shadowOf(n).getContentTitle()),
					mApp.getString(R.string.xmpp_messagereceived).equals(String.valueOf(shadowOf(n).getContentText())));
		}
		shadowOf(friends).performItemClick(0);
		Activity conversation = screen(ContactConversationActivity.class, shadowOf(chat).getNextStartedActivity());
		String shown = oneRowTexts((ListView) conversation.findViewById(R.id.conversation_list)).toString();
		assertTrue(shown, shown.contains(": hi from facebook"));
	}
}
