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

import com.dalvato.app.service.PhonebookServiceFactory;
import com.dalvato.common.presence.android.AndroidLogger;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactProviders;
import com.dalvato.phonebook.videocall.ui.ContactCallActivity;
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
import com.dalvato.service.event.TEvent;
import com.dalvato.service.im.BMessageManager;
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
	private ServiceController<PhonebookServiceFactory> mService;
	/** Alice's number in this test: each test has its own SIP stack, named after the user */
	private static String sAlice;
	private static int sRun;
	private final LinkedBlockingQueue<Intent> mConnection = new LinkedBlockingQueue<Intent>();

	@Before
	public void setUp() throws Exception {
		mXcap = new XcapStandInServer(8089, "xcap");
		mSip = new SipStandInServer(5060, "rcs.test", mXcap);
		sAlice = "3360000" + (1000 + (++sRun));
		mSip.addUser(sAlice, "secret");
		mSip.addUser("33600000002", "pw-bob");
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
		// the registration screen keeps the user's record
		UserTools.saveUser(mApp, "Alice", "A", sAlice, "secret", true, true, true, null, null, null, null);
	}

	@After
	public void tearDown() throws Exception {
		if (mBob != null) {
			mBob.stopStack();
		}
		// RcsManager unregisters (and its SIP stack stops) when the service host goes
		mService.destroy();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Intent status = mConnection.poll();
				return status != null && !status.getBooleanExtra("statusconnection", true);
			}
		});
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

	
	private static final String BOB = "sip:33600000002@rcs.test";
	private SipSimpleManager mBob;
	private final LinkedBlockingQueue<Object> mBobEvents = new LinkedBlockingQueue<Object>();

	/** Bob: a second user, on a plain SIP/SIMPLE client of his own (SIP port 5070) */
	private void bob() throws Exception {
		AbstractIMPManager.setLogger(new AndroidLogger());
		mBob = new SipSimpleManager();
		java.lang.reflect.Method port = SipSimpleManager.class.getDeclaredMethod("generateListenerPort");
		port.setAccessible(true);
		for (int i = 0; i < 9; i++) {
			port.invoke(mBob);
		}
		mBob.addAggregatedEventListener(new IRCSEventListener() {
			public void messageReceived(String a_From, String a_Body, long a_Sent, String a_Id) { mBobEvents.add(a_Body); }
			public void rosterChanged() { }
			public void stateChanged(int a_Code, String a_Msg, Object[] a_Fields) { mBobEvents.add(Integer.valueOf(a_Code)); }
			public void messageReceived(IMPMessage a_Message, String a_Room) { mBobEvents.add(a_Message.getBody()); }
			public void watchersChanged(IWatcherInfo a_Watchers) { }
			public void presenceChanged(IRLSPresenceInfo a_Presence) { }
			public void capabilitiesReceived(String a_Peer, String a_Sdp) { }
			public void ringingVideocall(String a_Peer, SessionDescription a_Sdp, String a_CallId) { }
			public void startedCall(String a_CallId, ISession.SessionType a_Type) { }
			public void terminatedCall(String a_CallId, ISession.SessionType a_Type) { }
		});
		mBob.setSimplePresence(BOB, "open", 0, null, null, null, new String[] { "free" }, null);
		mBob.connect(new SimpleConnectionConfiguration("127.0.0.1", "5060", "rcs.test"), "33600000002", null,
				"pw-bob", null, "rcs.test", null);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mSip.isRegistered("33600000002");
			}
		}));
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

	@Test
	public void register() throws Exception {
		connect(sAlice, "secret");
		Intent status = nextConnection();
		assertNotNull(status);
		assertTrue(status.getBooleanExtra("statusconnection", false));
		assertTrue(mSip.isRegistered(sAlice));
	}

	@Test
	public void availabilityIsPublished() throws Exception {
		connected();
		// the availability dialog's broadcast: busy (2), with a note
		mApp.sendBroadcast(new Intent("com.dalvato.app.service.phonebook.imservicemanager.user")
				.putExtra("availability", 2).putExtra("status", "in a meeting"));
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				String doc = mSip.getDocument(sAlice);
				return doc != null && doc.contains("in a meeting") && doc.contains("closed");
			}
		}));
	}

	@Test
	public void buddyAddedBlockedAndUnblocked() throws Exception {
		connected();
		final ContactHandle bob = ContactProviders.addContact(mApp, "Bob", "B", "+33600000002");
		RcsReceiver.addToBuddyList(mApp, BOB, "Bob", bob);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = mApp.getContentResolver().query(ContactInfo.CONTENT_URI, new String[] { "_id" },
						"_uri=? AND _listid=1", new String[] { BOB }, null);
				boolean stored = c.moveToFirst();
				c.close();
				return stored && mXcap.inList(sAlice, "rcs", BOB);
			}
		}));
		RcsReceiver.block(mApp, bob);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mXcap.inList(sAlice, "rcs_blockedcontacts", BOB) && !mXcap.inList(sAlice, "rcs", BOB);
			}
		}));
		RcsReceiver.unblock(mApp, bob);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !mXcap.inList(sAlice, "rcs_blockedcontacts", BOB);
			}
		}));
	}

	@Test
	public void chatBothWays() throws Exception {
		bob();
		connected();
		// as the conversation screen sends: an IM event to send (status 0), then its id to the message manager
		TEvent message = new TEvent();
		message.Data = "hello bob";
		message.Msisdn = BOB;
		message.Type = 103;
		message.Priority = 3;
		message.ExId = -1L;
		message.Begin = message.Created = message.Modified = System.currentTimeMillis();
		android.net.Uri uri = mApp.getContentResolver().insert(Event.CONTENT_URI, message.toValues(false));
		BMessageManager.sendMessage(mApp, BMessageManager.ACTION_SEND_MESSAGE, Long.parseLong(uri.getLastPathSegment()));
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return mBobEvents.contains("hello bob");
			}
		}));
		mBob.talk("sip:" + sAlice + "@rcs.test", "hello alice", null);
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Cursor c = mApp.getContentResolver().query(Event.CONTENT_URI, new String[] { "event._data" },
						"event._type=?", new String[] { "103" }, null);
				boolean found = false;
				while (c.moveToNext()) {
					found |= "hello alice".equals(c.getString(0));
				}
				c.close();
				return found;
			}
		}));
	}

	@Test
	public void videoCallStartsTheCallScreen() throws Exception {
		connected();
		mApp.sendBroadcast(new Intent(RcsVideoEngine.ACTION_VIDEO_CALL_INVITE).putExtra("EXTRA_URI", BOB));
		final Intent[] started = new Intent[1];
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = Shadows.shadowOf(mApp).getNextStartedActivity();
				return started[0] != null;
			}
		}));
		assertEquals(ContactCallActivity.class.getName(), started[0].getComponent().getClassName());
		assertEquals("127.0.0.1", started[0].getStringExtra("EXTRA_REMOTE_IP"));
		assertTrue(started[0].getIntExtra("EXTRA_REMOTE_PORT", -1) > 0);
	}
}
