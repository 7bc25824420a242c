package com.dalvato.service.rcs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvato.app.service.PhonebookServiceFactory;
import com.dalvato.common.presence.android.AndroidLogger;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactProviders;
import com.dalvato.phonebook.contact.ui.ContactCardActivity;
import com.dalvato.phonebook.contact.ui.ContactConversationActivity;
import com.dalvato.phonebook.im.ui.DeleteAccountActivity;
import com.dalvato.phonebook.im.ui.IMActivity;
import com.dalvato.phonebook.im.ui.RegistrationActivity;
import com.dalvato.phonebook.ui.EventListActivity;
import com.dalvato.phonebook.videocall.ui.ContactCallActivity;
import com.dalvato.phonebook.videocall.ui.VideoCallSimulateIncommingActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IMPAggregatedEventListener;
import com.dalvato.presence.IMPMessage;
import com.dalvato.presence.IRCSEventListener;
import com.dalvato.presence.session.ISession;
import com.dalvato.presence.simple.SimpleConnectionConfiguration;
import com.dalvato.presence.simple.SipSimpleManager;
import com.dalvato.presence.simple.rls.IRLSPresenceInfo;
import com.dalvato.presence.simple.watcher.IWatcherInfo;
import com.dalvato.service.event.Event;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.service.im.provider.ContactInfo;
import com.dalvato.provider.UserTools;
import com.dalvato.stubs.rcs.SipStandInServer;
import com.dalvato.stubs.rcs.XcapStandInServer;

import android.database.Cursor;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import javax2.sdp.SessionDescription;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The RCS jobs through the RcsManager the service host creates from servicefactory, driven by the
 * screens and the broadcasts they send, against the SIP/IMS and XCAP stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class RcsJobsTest {

	private static final String ACTION_CONNECT = "com.dalvato.app.service.phonebook.imservicemanager.connect";
	private static final String ACTION_CONNECTION = "com.dalvato.app.service.phonebook.imservicemanager.connection";
	private static final String ACTION_CONNECTED = "com.dalvato.service.rcs.RcsManager.ACTION_CONNECTED";

	private XcapStandInServer mXcap;
	private int mSipPort;
	private SipStandInServer mSip;
	private Application mApp;
	private ServiceController<PhonebookServiceFactory> mService;
	/** Alice's number in this test: each test has its own SIP stack, named after the user */
	private static String sAlice;
	private static int sRun;
	private final LinkedBlockingQueue<Intent> mConnection = new LinkedBlockingQueue<Intent>();
	/** The error codes alice's client reported with its connection state (3: its SIP stack stopped) */
	private final LinkedBlockingQueue<Integer> mClientReports = new LinkedBlockingQueue<Integer>();

	@Before
	public void setUp() throws Exception {
		// stand-ins on free ports, given to the app through its RCS settings (SettingsRcsActivity's preferences)
		java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		mSipPort = free.getLocalPort();
		free.close();
		mXcap = new XcapStandInServer(0, "xcap");
		mSip = new SipStandInServer(mSipPort, "rcs.test", mXcap);
		RuntimeEnvironment.getApplication().getSharedPreferences("rcs", Context.MODE_PRIVATE).edit()
				.putString("proxy_port", String.valueOf(mSipPort))
				.putString("xdms_port", String.valueOf(mXcap.getPort())).commit();
		sAlice = "3360000" + (1000 + (++sRun));
		mSip.addUser(sAlice, "secret");
		sBob = "3360000" + (2000 + sRun);
		BOB = "sip:" + sBob + "@rcs.test";
		mSip.addUser(sBob, "pw-bob");
		sCarol = "3360000" + (3000 + sRun);
		mSip.addUser(sCarol, "pw-carol");
		mXcap.start();
		mSip.start();
		ContactProviders.register();
		// the service host the application starts, kept to be destroyed after the test
		mApp = RuntimeEnvironment.getApplication();
		mService = Robolectric.buildService(PhonebookServiceFactory.class,
				Shadows.shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper();
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context a_Context, Intent a_Intent) {
				mConnection.add(a_Intent);
			}
		}, new IntentFilter(ACTION_CONNECTION));
		mApp.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context a_Context, Intent a_Intent) {
				mClientReports.add(Integer.valueOf(a_Intent.getIntExtra(RcsReceiver.EXTRA_ERROR, 0)));
			}
		}, new IntentFilter(ACTION_CONNECTED));
		// the registration screen keeps the user's record
		UserTools.saveUser(mApp, "Alice", "A", sAlice, "secret", false, true, true, sAlice + "@rcs.test", sAlice,
				"secret", null);
	}

	@After
	public void tearDown() throws Exception {
		for (final Object[] peer : mPeers) {
			((SipSimpleManager) peer[0]).stopStack();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ((LinkedBlockingQueue<?>) peer[1]).contains(Integer.valueOf(
							IMPAggregatedEventListener.EventType.STACK_SHUTDOWN.intValue()));
				}
			});
		}
		// RcsManager unregisters (and its SIP stack stops) when the service host goes
		mService.destroy();
		// until alice's SIP stack has stopped and reported it (late, that report would disconnect the next test's client)
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mClientReports.contains(Integer.valueOf(3));
			}
		}, 60000));
		// until its SIP port (the client's first, 5061) is free for the next test's client
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				try {
					new java.net.ServerSocket(5061).close();
					return true;
				} catch (java.io.IOException e) {
					return false;
				}
			}
		});
		mSip.stop();
		mXcap.stop();
	}

	/** Waits up to 20 s (running the main looper) until a_Check is true */
	static boolean waitFor(Callable<Boolean> a_Check) throws Exception {
		return waitFor(a_Check, 20000);
	}

	/** Waits up to a_Millis (running the main looper) until a_Check is true */
	static boolean waitFor(Callable<Boolean> a_Check, long a_Millis) throws Exception {
		long end = System.currentTimeMillis() + a_Millis;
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

	
	/** Bob, a second user: his own number in each test too */
	private static String sBob;
	private static String BOB;
	private SipSimpleManager mBob;
	private final LinkedBlockingQueue<Object> mBobEvents = new LinkedBlockingQueue<Object>();
	/** Carol, a third user */
	private static String sCarol;
	/** The other users' clients of this test, with their events */
	private final java.util.List<Object[]> mPeers = new java.util.ArrayList<Object[]>();

	/** Bob: a second user, on a plain SIP/SIMPLE client of his own (SIP port 5070) */
	private void bob() throws Exception {
		mBob = peer(sBob, "pw-bob", 9, mBobEvents);
	}

	/** Another user on a plain SIP/SIMPLE client of his own (SIP port 5061 + a_Port), registered */
	private SipSimpleManager peer(final String a_User, String a_Password, int a_Port,
			final LinkedBlockingQueue<Object> a_Events) throws Exception {
		AbstractIMPManager.setLogger(new AndroidLogger());
		SipSimpleManager peer = new SipSimpleManager();
		java.lang.reflect.Method port = SipSimpleManager.class.getDeclaredMethod("generateListenerPort");
		port.setAccessible(true);
		for (int i = 0; i < a_Port; i++) {
			port.invoke(peer);
		}
		peer.addAggregatedEventListener(new IRCSEventListener() {
			public void messageReceived(String a_From, String a_Body, long a_Sent, String a_Id) { a_Events.add(a_Body); }
			public void rosterChanged() { }
			public void stateChanged(int a_Code, String a_Msg, Object[] a_Fields) { a_Events.add(Integer.valueOf(a_Code)); }
			public void messageReceived(IMPMessage a_Message, String a_Room) { a_Events.add(a_Message.getBody()); }
			public void watchersChanged(IWatcherInfo a_Watchers) { }
			public void presenceChanged(IRLSPresenceInfo a_Presence) { a_Events.add(a_Presence); }
			public void capabilitiesReceived(String a_Peer, String a_Sdp) { }
			public void ringingVideocall(String a_Peer, SessionDescription a_Sdp, String a_CallId) { }
			public void startedCall(String a_CallId, ISession.SessionType a_Type) { }
			public void terminatedCall(String a_CallId, ISession.SessionType a_Type) { }
		});
		mPeers.add(new Object[] { peer, a_Events });
		peer.setSimplePresence("sip:" + a_User + "@rcs.test", "open", 0, null, null, null, new String[] { "free" }, null);
		peer.connect(new SimpleConnectionConfiguration("127.0.0.1", String.valueOf(mSipPort), "rcs.test"), a_User, null,
				a_Password, null, "rcs.test", null);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mSip.isRegistered(a_User);
			}
		}));
		return peer;
	}

	/** That user's buddy list on the XDMS (as his own phone wrote it): alice */
	private void listsAlice(String a_User) throws Exception {
		java.net.HttpURLConnection put = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:"
				+ mXcap.getPort() + "/xcap/resource-lists/users/" + a_User + "/index").openConnection();
		put.setRequestMethod("PUT");
		put.setDoOutput(true);
		put.getOutputStream().write(("<?xml version=\"1.0\"?><resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\">"
				+ "<list name=\"rcs\"><entry uri=\"sip:" + sAlice + "@rcs.test\"/></list></resource-lists>").getBytes("UTF-8"));
		assertEquals(2, put.getResponseCode() / 100);
	}

	private void connected() throws Exception {
		connect(sAlice, "secret");
		Intent status = nextConnection();
		assertTrue(status.getBooleanExtra("statusconnection", false));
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

	/** The Chat tab the login started from */
	private org.robolectric.android.controller.ActivityController<IMActivity> mChat;

	/** The Chat tab's login form, filled with that user's account and password, sent */
	private RegistrationActivity login(String a_User, String a_Password) throws Exception {
		// Chat tab, not connected yet: its login button opens the login form
		mChat = Robolectric.buildActivity(IMActivity.class).setup();
		IMActivity chat = mChat.get();
		// the tab asked the service for the connection state; its answer (not connected) comes before the login's
		assertFalse(nextConnection().getBooleanExtra("statusconnection", true));
		chat.findViewById(R.id.buttonLogin).performClick();
		Intent form = Shadows.shadowOf(chat).getNextStartedActivity();
		assertEquals(RegistrationActivity.class.getName(), form.getComponent().getClassName());
		RegistrationActivity login = Robolectric.buildActivity(RegistrationActivity.class, form).setup().get();
		((EditText) login.findViewById(R.id.editTextContactPoint)).setText(a_User);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(a_Password);
		((EditText) login.findViewById(R.id.private_id)).setText(a_User + "@rcs.test");
		((EditText) login.findViewById(R.id.xcap_username)).setText(a_User);
		((EditText) login.findViewById(R.id.xcap_password)).setText(a_Password);
		login.findViewById(R.id.yes_button).performClick();
		return login;
	}

	/** @return whether that form comes to finish, its answer taken */
	private boolean finishes(final Activity a_Form) throws Exception {
		return waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a_Form.isFinishing();
			}
		});
	}

	@Test
	public void wrongPasswordIsRefusedAndShown() throws Exception {
		final RegistrationActivity login = login(sAlice, "not-the-password");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the wait dialog of the form, then the error
				return ShadowAlertDialog.getLatestAlertDialog() != null && !login.getString(R.string.please_wait)
						.equals(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			}
		}));
		assertEquals(login.getString(R.string.error_message_badaccount),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(login.isFinishing());
		assertFalse(mSip.isRegistered(sAlice));
	}

	/** @return the row of that Chat tab (laid out as shown) showing all those texts, null if none */
	private static View chatRow(IMActivity a_Chat, String... a_Texts) {
		ListView list = a_Chat.getListView();
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		for (int i = 0; i < list.getChildCount(); i++) {
			java.util.List<String> texts = new java.util.ArrayList<String>();
			com.dalvato.app.StartHost.visibleTexts(list.getChildAt(i), texts);
			if (texts.containsAll(java.util.Arrays.asList(a_Texts))) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/** The context menu of that buddy's row in that Chat tab: its item at a_Item */
	private static void contextMenu(final IMActivity a_Chat, final String a_Name, int a_Item) throws Exception {
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chatRow(a_Chat, a_Name) != null;
			}
		}));
		chatRow(a_Chat, a_Name).showContextMenu();
		Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(a_Item);
	}

	/** The Chat tab's options menu, as the device builds it: its item a_Id, once enabled */
	private void chatMenu(int a_Id) throws Exception {
		final android.view.Menu menu = new org.robolectric.fakes.RoboMenu(mApp);
		final IMActivity chat = mChat.get();
		chat.onCreateOptionsMenu(menu);
		final android.view.MenuItem item = menu.findItem(a_Id);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				chat.onPrepareOptionsMenu(menu);
				return item.isEnabled();
			}
		}));
		chat.onOptionsItemSelected(item);
	}

	/** Waits for the screen of that type the app starts (the screens it started before passed over) */
	private Intent started(final Class<? extends Activity> a_Type) throws Exception {
		final Intent[] started = new Intent[1];
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = Shadows.shadowOf(mApp).getNextStartedActivity();
				return started[0] != null && a_Type.getName().equals(started[0].getComponent().getClassName());
			}
		}));
		return started[0];
	}

	/** The user opens that contact's card, which looks up whether he has RCS, and invites him from it */
	private void inviteFromTheCard(ContactHandle a_Contact, final String a_Uri) throws Exception {
		org.robolectric.android.controller.ActivityController<ContactCardActivity> card = Robolectric.buildActivity(
				ContactCardActivity.class, new Intent(Intent.ACTION_VIEW, a_Contact.getContactBasedUri())).setup();
		final View invite = card.get().getLocalActivityManager().getCurrentActivity().findViewById(R.id.invitation_button);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return invite.getVisibility() == View.VISIBLE;
			}
		}));
		invite.performClick();
		card.pause().stop().destroy();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return stored(a_Uri, 1) && mXcap.inList(sAlice, "rcs", a_Uri);
			}
		}));
	}

	/** A user's run from the Chat tab's login to deleting the account, the screens left and shown again between jobs */
	@Test
	public void fromLoginToDeletingTheAccount() throws Exception {
		final RegistrationActivity login = login(sAlice, "secret");
		assertTrue(finishes(login));
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(login).getResultCode());
		// bob and carol, online, have alice in their lists; the user leaves the Chat tab for their cards
		listsAlice(sBob);
		listsAlice(sCarol);
		bob();
		peer(sCarol, "pw-carol", 10, new LinkedBlockingQueue<Object>());
		mChat.pause().stop();
		final String carol = "sip:" + sCarol + "@rcs.test";
		ContactHandle bob = ContactProviders.addContact(mApp, "Bob", "B", sBob);
		inviteFromTheCard(bob, BOB);
		inviteFromTheCard(ContactProviders.addContact(mApp, "Carol", "C", sCarol), carol);
		// back in the Chat tab: both rows; then bob turns busy, and his row shows it
		mChat.restart().resume();
		final IMActivity chat = mChat.get();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chat.getListView().getChildCount() == 2 && chatRow(chat, "Bob B") != null && chatRow(chat, "Carol C") != null;
			}
		}));
		mBob.setSimplePresence(BOB, "closed", 0, null, null, null, new String[] { "busy" }, null);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chatRow(chat, "Bob B", chat.getString(R.string.mode_unavailable)) != null;
			}
		}));
		// the Chat tab's menu: availability, "unavailable", seen by bob
		chatMenu(1);
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.mode_unavailable_radiobutton).performClick();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Object o : mBobEvents) {
					if (o instanceof IRLSPresenceInfo && ((IRLSPresenceInfo) o).getPresenceSet() != null
							&& ((IRLSPresenceInfo) o).getPresenceSet().size() == 1
							&& "closed".equals(((IRLSPresenceInfo) o).getPresenceSet().get(0).getPersons().get(0)
									.getOverridingWillingness())) {
						return true;
					}
				}
				return false;
			}
		}));
		// bob's row opens the conversation: a message to bob, his answer shown
		View row = chatRow(chat, "Bob B");
		chat.getListView().performItemClick(row, chat.getListView().getPositionForView(row), 0);
		org.robolectric.android.controller.ActivityController<ContactConversationActivity> conversation = Robolectric
				.buildActivity(ContactConversationActivity.class, started(ContactConversationActivity.class)).setup();
		final ListView messages = (ListView) conversation.get().findViewById(R.id.conversation_list);
		((android.widget.TextView) conversation.get().findViewById(R.id.conv_field)).setText("hello bob");
		conversation.get().findViewById(R.id.conv_send).performClick();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mBobEvents.contains("hello bob");
			}
		}));
		mBob.talk("sip:" + sAlice + "@rcs.test", "hello alice", null);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return messages.getAdapter().getCount() == 2;
			}
		}));
		conversation.pause().stop().destroy();
		// carol revoked from her row's context menu
		contextMenu(chat, "Carol C", 2);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mXcap.inList(sAlice, "rcs_revokedcontacts", carol) && !mXcap.inList(sAlice, "rcs", carol);
			}
		}));
		// the Chat tab's debug menu: a call from bob's number opens the call screen
		chatMenu(31);
		VideoCallSimulateIncommingActivity simulate = Robolectric.buildActivity(VideoCallSimulateIncommingActivity.class,
				started(VideoCallSimulateIncommingActivity.class)).setup().get();
		((EditText) simulate.findViewById(R.id.msisdn_edit_text)).setText("+" + sBob);
		simulate.findViewById(R.id.yes_button).performClick();
		Intent call = started(ContactCallActivity.class);
		assertEquals(BOB, call.getStringExtra("EXTRA_URI"));
		assertEquals(bob.getContactBasedUri(), call.getData());
		// no call yet: the screen's start button invites bob, whose answer starts the call
		org.robolectric.android.controller.ActivityController<ContactCallActivity> screen = Robolectric
				.buildActivity(ContactCallActivity.class, call).setup();
		surfaceUp(screen.get());
		screen.get().findViewById(R.id.videocall_action).performClick();
		assertEquals(BOB, started(ContactCallActivity.class).getStringExtra("EXTRA_REMOTE_URI"));
		screen.pause().stop().destroy();
		// a status note, posted as the status screen does: on a worker thread, through the social network service
		Cursor account = SocialNetworkAccess.create(mApp).getAccountsByType(SocialNetworkType.fromId(2008));
		assertTrue(account.moveToFirst());
		final long accountId = account.getLong(0);
		account.close();
		final Object[] result = new Object[1];
		new Thread() {
			@Override
			public void run() {
				try {
					SocialNetworkService.getInstance(mApp).postStatus(accountId, "at the beach");
					result[0] = "posted";
				} catch (Exception e) {
					result[0] = e;
				}
			}
		}.start();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return result[0] != null;
			}
		}));
		assertEquals("posted", result[0]);
		assertTrue(mSip.getDocument(sAlice).contains("at the beach"));
		// the Chat tab's menu: disconnect, then delete the account
		chatMenu(20);
		chatMenu(10);
		DeleteAccountActivity delete = Robolectric.buildActivity(DeleteAccountActivity.class,
				started(DeleteAccountActivity.class)).setup().get();
		delete.findViewById(R.id.yes_button).performClick();
		assertTrue(delete.isFinishing());
		assertFalse(mSip.isRegistered(sAlice));
		assertEquals(404, xcapStatus("resource-lists/users/@XUI@/index"));
		assertEquals(404, xcapStatus("org.openmobilealliance.pres-rules/users/@XUI@/pres-rules"));
		assertFalse(UserTools.isLocalRegistered(mApp.getContentResolver()));
		// another user logs in from a new Chat tab: he registers
		mChat.pause().stop().destroy();
		// the connection states sent so far are passed over: the new tab's answer comes next
		mConnection.clear();
		String dave = "3360000" + (4000 + sRun);
		mSip.addUser(dave, "pw-dave");
		final RegistrationActivity again = login(dave, "pw-dave");
		assertTrue(finishes(again));
		assertTrue(mSip.isRegistered(dave));
	}

	/** @return whether that buddy is in that list of the local repository */
	private boolean stored(String a_Uri, int a_List) {
		Cursor c = mApp.getContentResolver().query(ContactInfo.CONTENT_URI, new String[] { "_id" },
				"_uri=? AND _listid=" + a_List, new String[] { a_Uri }, null);
		boolean stored = c.moveToFirst();
		c.close();
		return stored;
	}

	/** adds bob to the buddy list, as the Chat tab does, and waits until he is stored and in the XCAP list */
	private void addToBuddyList(ContactHandle a_Bob) throws Exception {
		RcsReceiver.addToBuddyList(mApp, BOB, "Bob", a_Bob);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return stored(BOB, 1) && mXcap.inList(sAlice, "rcs", BOB);
			}
		}));
	}

	@Test
	public void buddyAddedBlockedUnblockedAndRevoked() throws Exception {
		connected();
		final ContactHandle bob = ContactProviders.addContact(mApp, "Bob", "B", "+" + sBob);
		addToBuddyList(bob);
		RcsReceiver.block(mApp, bob);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mXcap.inList(sAlice, "rcs_blockedcontacts", BOB) && !mXcap.inList(sAlice, "rcs", BOB);
			}
		}));
		RcsReceiver.unblock(mApp, bob);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !mXcap.inList(sAlice, "rcs_blockedcontacts", BOB) && !stored(BOB, 1) && !stored(BOB, 2);
			}
		}));
		// added again, then revoked: out of the buddy list, into the revoked list until unrevoked
		addToBuddyList(bob);
		RcsReceiver.revoke(mApp, bob);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mXcap.inList(sAlice, "rcs_revokedcontacts", BOB) && !mXcap.inList(sAlice, "rcs", BOB);
			}
		}));
	}

	@Test
	public void blockedUsersWithoutPhoneContactsEachShowTheirOwnName() throws Exception {
		connected();
		// two people not in the phone book, blocked as an invitation of theirs is
		RcsReceiver.block(mApp, "sip:" + sCarol + "@rcs.test", "Carol");
		RcsReceiver.block(mApp, BOB, "Bob");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return stored("sip:" + sCarol + "@rcs.test", 2) && stored(BOB, 2);
			}
		}));
		final IMActivity blocked = Robolectric.buildActivity(IMActivity.class,
				new Intent(mApp, IMActivity.class).putExtra(IMActivity.PARAM_MODE, IMActivity.MODE_RCS_BLOCKED)).setup().get();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chatRow(blocked, "Carol") != null && chatRow(blocked, "Bob") != null;
			}
		}));
	}

	@Test
	public void buddyWithAnAmpersandInHisNameAdded() throws Exception {
		connected();
		ContactHandle bob = ContactProviders.addContact(mApp, "Bob", "B", "+" + sBob);
		RcsReceiver.addToBuddyList(mApp, BOB, "Bob & Co", bob);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return stored(BOB, 1) && mXcap.inList(sAlice, "rcs", BOB);
			}
		}));
	}

	@Test
	public void videoCallSendsVideoThenHangsUp() throws Exception {
		connected();
		final ContactHandle bob = ContactProviders.addContact(mApp, "Bob", "B", "+" + sBob);
		addToBuddyList(bob);
		// the Chat tab: bob's row, its context menu, "video call"
		final org.robolectric.android.controller.ActivityController<IMActivity> chat = Robolectric.buildActivity(
				IMActivity.class).setup();
		contextMenu(chat.get(), "Bob B", 0);
		chat.pause().stop();
		// INVITE answered: the call screen comes up with the peer's address
		org.robolectric.android.controller.ActivityController<ContactCallActivity> screen = Robolectric
				.buildActivity(ContactCallActivity.class, started(ContactCallActivity.class)).setup();
		ContactCallActivity call = screen.get();
		// the screen shows the contact called
		assertEquals(bob.getContactBasedUri(), call.getIntent().getData());
		// the caller's preview and recording start with the surface, then the camera gives frames
		surfaceUp(call);
		final org.robolectric.shadows.ShadowCamera camera = Shadows.shadowOf(
				(android.hardware.Camera) org.robolectric.util.ReflectionHelpers.getField(call, "mCamera"));
		assertTrue(camera.isPreviewing());
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				camera.invokePreviewCallback(new byte[176 * 144 * 3 / 2]);
				return mSip.getRtpPackets() >= 3;
			}
		}));
		// hang up: BYE, and the screen goes
		call.findViewById(R.id.videocall_reject).performClick();
		assertTrue(call.isFinishing());
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mSip.getByes() == 1;
			}
		}));
		// the 200 to the BYE ends the call in the client too
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// a copy: the app's threads go on sending broadcasts while it is read
				for (Intent i : Shadows.shadowOf(mApp).getBroadcastIntents().toArray(new Intent[0])) {
					if (i != null && RcsVideoEngine.ACTION_VIDEO_CALL_TERMINATED.equals(i.getAction())) {
						return true;
					}
				}
				return false;
			}
		}));
		screen.pause().stop().destroy();
	}

	@Test
	public void aRingingChatInviteIsCancelledOnItsOwnTransaction() throws Exception {
		connected();
		// a SIP server of the test's own, where the called side rings (180) and stays ringing
		java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int port = free.getLocalPort();
		free.close();
		java.util.Properties properties = new java.util.Properties();
		properties.setProperty("javax2.sip.STACK_NAME", "ringing-" + sRun);
		final javax2.sip.SipStack stack = javax2.sip.SipFactory.getInstance().createSipStack(properties);
		final javax2.sip.message.MessageFactory messages = javax2.sip.SipFactory.getInstance().createMessageFactory();
		final javax2.sip.SipProvider server = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", port, "tcp"));
		// the Via branch of the last request of each method the server received
		final java.util.Map<String, String> branches = new java.util.concurrent.ConcurrentHashMap<String, String>();
		server.addSipListener(new javax2.sip.SipListener() {
			public void processRequest(javax2.sip.RequestEvent a_Ev) {
				javax2.sip.message.Request r = a_Ev.getRequest();
				try {
					if (!r.getMethod().equals("ACK")) {
						javax2.sip.message.Response answer = messages.createResponse(r.getMethod().equals("INVITE") ? 180 : 200, r);
						((javax2.sip.header.ToHeader) answer.getHeader("To")).setTag("ringing");
						(a_Ev.getServerTransaction() != null ? a_Ev.getServerTransaction() : server.getNewServerTransaction(r)).sendResponse(answer);
					}
					branches.put(r.getMethod(), ((javax2.sip.header.ViaHeader) r.getHeader("Via")).getBranch());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			public void processResponse(javax2.sip.ResponseEvent a_Ev) { }
			public void processTimeout(javax2.sip.TimeoutEvent a_Ev) { }
			public void processIOException(javax2.sip.IOExceptionEvent a_Ev) { }
			public void processTransactionTerminated(javax2.sip.TransactionTerminatedEvent a_Ev) { }
			public void processDialogTerminated(javax2.sip.DialogTerminatedEvent a_Ev) { }
		});
		stack.start();
		// bob's client (SIP port 5072) on that server invites alice to a chat and cancels it while it rings
		SipSimpleManager bob = new SipSimpleManager();
		java.lang.reflect.Method nextPort = SipSimpleManager.class.getDeclaredMethod("generateListenerPort");
		nextPort.setAccessible(true);
		for (int i = 0; i < 11; i++) {
			nextPort.invoke(bob);
		}
		bob.connect(new SimpleConnectionConfiguration("127.0.0.1", String.valueOf(port), "rcs.test"), sBob, null, "pw-bob",
				null, "rcs.test", null);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return branches.containsKey("REGISTER");
			}
		}));
		final ISession chat = bob.sendInviteToChat(bob.getAddressFactory().createURI("sip:" + sAlice + "@rcs.test"), null);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return chat.getDialog() != null && chat.getDialog().getState() == javax2.sip.DialogState.EARLY;
			}
		}));
		bob.cancelCall(chat.getCallId(), ISession.SessionType.CHAT);
		boolean cancelled = waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return branches.containsKey("CANCEL");
			}
		});
		bob.stopStack();
		stack.stop();
		// the CANCEL reaches the server with the INVITE's branch, by which it is matched to the INVITE
		assertTrue(cancelled);
		assertEquals(branches.get("INVITE"), branches.get("CANCEL"));
	}

	@Test
	public void remoteVideoFramesArrivingTogetherAreEachShown() throws Exception {
		connected();
		final java.util.List<Integer> shown = new java.util.ArrayList<Integer>();
		com.dalvato.video.player.VideoPlayer player = new com.dalvato.video.player.VideoPlayer();
		player.setRenderer(new com.dalvato.video.VideoSurfaceView(mApp) {
			@Override
			public void setImage(android.graphics.Bitmap a_Image) {
				shown.add(Integer.valueOf(a_Image.getPixel(0, 0) & 0xff));
			}
		});
		player.start((com.dalvato.rtp.RtpSocket) null, null);
		// two pictures (gray 10, then gray 20) come in before the first is drawn
		player.writeFrame(new byte[] { 0, 0, (byte) 0x80, 1, 10 }, 5, 33);
		player.writeFrame(new byte[] { 0, 0, (byte) 0x80, 2, 20 }, 5, 66);
		ShadowLooper.idleMainLooper();
		assertEquals(java.util.Arrays.asList(Integer.valueOf(10), Integer.valueOf(20)), shown);
		player.stop();
	}

	@Test
	@org.robolectric.annotation.Config(shadows = ShadowPreviewFailingCamera.class)
	public void callScreenGivesBackTheCameraWhosePreviewFails() throws Exception {
		connected();
		org.robolectric.android.controller.ActivityController<ContactCallActivity> screen = Robolectric
				.buildActivity(ContactCallActivity.class, new Intent(mApp, ContactCallActivity.class)).setup();
		surfaceUp(screen.get());
		// the camera is released, so other apps can open it
		assertTrue(ShadowPreviewFailingCamera.sCamera.isReleased());
		screen.pause().stop().destroy();
	}

	@Test
	@org.robolectric.annotation.Config(shadows = ShadowPreviewSizeCheckingCamera.class)
	public void callScreenGoesOnWithACameraWithoutTheQcifPreviewSize() throws Exception {
		connected();
		org.robolectric.android.controller.ActivityController<ContactCallActivity> screen = Robolectric
				.buildActivity(ContactCallActivity.class, new Intent(mApp, ContactCallActivity.class)).setup();
		// Robolectric's camera offers 320x240 and 640x480: the screen stays, the camera refused is released
		surfaceUp(screen.get());
		assertFalse(screen.get().isFinishing());
		assertTrue(ShadowPreviewSizeCheckingCamera.sCamera.isReleased());
		screen.pause().stop().destroy();
	}

	@Test
	public void callScreenOfAContactWithNoRawContactSaysSoAndCloses() throws Exception {
		connected();
		Intent intent = new Intent(mApp, ContactCallActivity.class).putExtra("EXTRA_URI", BOB).setData(
				android.content.ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, 999999));
		final ContactCallActivity call = Robolectric.buildActivity(ContactCallActivity.class, intent).setup().get();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return call.isFinishing();
			}
		}));
		assertEquals(mApp.getString(R.string.unknown_contact), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** @return the HTTP status of the XDMS document of alice at that path */
	private int xcapStatus(String a_Path) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + mXcap.getPort() + "/xcap/"
				+ a_Path.replace("@XUI@", sAlice)).openConnection();
		return c.getResponseCode();
	}

	/** @return the id of the first event of that type, -1 if none */
	private long event(int a_Type) {
		Cursor c = mApp.getContentResolver().query(Event.CONTENT_URI, new String[] { "event._id" }, "event._type=?",
				new String[] { String.valueOf(a_Type) }, null);
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return id;
	}

	@Test
	public void invitationAcceptedFromTheTimeline() throws Exception {
		ContactProviders.addContact(mApp, "Bob", "B", "+" + sBob);
		connected();
		// bob puts alice in his buddy list and subscribes: alice is invited
		listsAlice(sBob);
		bob();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return event(8) > 0;
			}
		}));
		// the Activity tab shows the invitation with its accept button
		final EventListActivity timeline = Robolectric.buildActivity(EventListActivity.class).setup().get();
		final View[] accept = new View[1];
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ListView list = timeline.getListView();
				list.measure(0, 0);
				list.layout(0, 0, 480, 800);
				for (int i = 0; i < list.getChildCount(); i++) {
					View b = list.getChildAt(i).findViewById(R.id.buttonAccept);
					if (b != null && b.getVisibility() == View.VISIBLE && b.isEnabled()) {
						accept[0] = b;
					}
				}
				return accept[0] != null;
			}
		}));
		accept[0].performClick();
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mXcap.inList(sAlice, "rcs", BOB);
			}
		}));
	}

	/** A device camera whose preview fails to start */
	@org.robolectric.annotation.Implements(android.hardware.Camera.class)
	public static class ShadowPreviewFailingCamera extends org.robolectric.shadows.ShadowCamera {
		static ShadowPreviewFailingCamera sCamera;

		@Override
		@org.robolectric.annotation.Implementation
		protected void startPreview() {
			sCamera = this;
			throw new RuntimeException("startPreview failed");
		}
	}

	/** A device camera that refuses a preview size it does not offer */
	@org.robolectric.annotation.Implements(android.hardware.Camera.class)
	public static class ShadowPreviewSizeCheckingCamera extends org.robolectric.shadows.ShadowCamera {
		static ShadowPreviewSizeCheckingCamera sCamera;

		@Override
		@org.robolectric.annotation.Implementation
		protected void setParameters(android.hardware.Camera.Parameters a_Params) {
			sCamera = this;
			if (!a_Params.getSupportedPreviewSizes().contains(a_Params.getPreviewSize())) {
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(a_Params);
		}
	}

	/** The device: the call screen's preview surface comes up (Robolectric's camera opens on it) */
	private static void surfaceUp(ContactCallActivity a_Call) {
		org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = Shadows
				.shadowOf((android.view.SurfaceView) a_Call.findViewById(R.id.camera_preview)).getFakeSurfaceHolder();
		for (android.view.SurfaceHolder.Callback c : new java.util.ArrayList<android.view.SurfaceHolder.Callback>(
				holder.getCallbacks())) {
			c.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(android.graphics.ImageFormat.NV21, 176, 144);
		ShadowLooper.idleMainLooper();
	}
}
