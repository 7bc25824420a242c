package com.dalvato.presence.simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dalvato.common.presence.android.AndroidLogger;
import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IMPAggregatedEventListener;
import com.dalvato.presence.IMPMessage;
import com.dalvato.presence.IRCSEventListener;
import com.dalvato.presence.session.ISession;
import com.dalvato.presence.simple.rls.IPidfDocument;
import com.dalvato.presence.simple.rls.IRLSPresenceInfo;
import com.dalvato.presence.simple.rls.RLMIResource;
import com.dalvato.presence.simple.watcher.IWIWatcher;
import com.dalvato.presence.simple.watcher.IWatcherInfo;
import com.dalvato.stubs.rcs.SipStandInServer;
import com.dalvato.stubs.rcs.XcapStandInServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax2.sdp.SessionDescription;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The presence rules of the RCS client (SipSimpleManager, as PresenceClient drives it) between two
 * users of the SIP/IMS and XCAP stand-ins: availability seen by a buddy, a buddy pending until the
 * watcher is accepted. Registration and the app's jobs: RcsJobsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SipSimpleJobsTest {

	private static final String DOMAIN = "rcs.test";
	/** The SIP stand-in's port in this test: a free one */
	private int mSipPort;

	/** Events of one client, in order */
	static class Events implements IRCSEventListener {
		final LinkedBlockingQueue<Object> mQueue = new LinkedBlockingQueue<Object>();
		public void messageReceived(String a_From, String a_Body, long a_Sent, String a_Id) { mQueue.add(a_Body); }
		public void rosterChanged() { }
		public void stateChanged(int a_Code, String a_Msg, Object[] a_Fields) { mQueue.add(Integer.valueOf(a_Code)); }
		public void messageReceived(IMPMessage a_Message, String a_Room) { mQueue.add(a_Message); }
		public void watchersChanged(IWatcherInfo a_Watchers) { mQueue.add(a_Watchers); }
		public void presenceChanged(IRLSPresenceInfo a_Presence) { mQueue.add(a_Presence); }
		public void capabilitiesReceived(String a_Peer, String a_Sdp) { }
		public void ringingVideocall(String a_Peer, SessionDescription a_Sdp, String a_CallId) { }
		public void startedCall(String a_CallId, ISession.SessionType a_Type) { }
		public void terminatedCall(String a_CallId, ISession.SessionType a_Type) { }

		/** The next event of that type accepted by the check, within 15 s */
		<T> T next(Class<T> a_Type, Check<T> a_Check) throws InterruptedException {
			long end = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < end) {
				Object o = mQueue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
				if (a_Type.isInstance(o) && a_Check.ok(a_Type.cast(o))) {
					return a_Type.cast(o);
				}
			}
			return null;
		}
	}

	interface Check<T> {
		boolean ok(T a_Value);
	}

	private XcapStandInServer mXcap;
	private SipStandInServer mSip;
	private static int sRun;

	/** The user of that name in this test */
	private static String u(String a_Name) {
		return a_Name + sRun;
	}

	/** Clients made so far in this JVM: each takes the next SIP port */
	private static int sClients;

	@Before
	public void setUp() throws Exception {
		AbstractIMPManager.setLogger(new AndroidLogger());
		mXcap = new XcapStandInServer(0, "xcap");
		java.net.ServerSocket free = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		mSipPort = free.getLocalPort();
		free.close();
		mSip = new SipStandInServer(mSipPort, DOMAIN, mXcap);
		// a client's SIP stack is named after its user and outlives the test: new names per test
		sRun++;
		mSip.addUser(u("alice"), "secret");
		mSip.addUser(u("bob"), "pw-bob");
		mSip.addUser(u("carol"), "pw-carol");
		mXcap.start();
		mSip.start();
	}

	/** Clients of this test, with their events */
	private final java.util.List<Object[]> mClients = new java.util.ArrayList<Object[]>();

	@After
	public void tearDown() throws Exception {
		// their SIP ports are free again for the next tests
		for (Object[] c : mClients) {
			((SipSimpleManager) c[0]).stopStack();
			((Events) c[1]).next(Integer.class, is(IMPAggregatedEventListener.EventType.STACK_SHUTDOWN));
		}
		mSip.stop();
		mXcap.stop();
	}

	/** A client of the user, on its own SIP port, with its availability and note set */
	private SipSimpleManager client(String a_User, String a_Password, String a_Willingness, String a_Note,
			Events a_Events) {
		SipSimpleManager m = new SipSimpleManager();
		for (int i = 0; i < sClients; i++) {
			m.generateListenerPort();
		}
		sClients++;
		m.addAggregatedEventListener(a_Events);
		m.setSimplePresence("sip:" + a_User + "@" + DOMAIN, a_Willingness, 0, null, null, null,
				new String[] { a_Note }, null);
		m.connect(new SimpleConnectionConfiguration("127.0.0.1", String.valueOf(mSipPort), DOMAIN), a_User, null,
				a_Password, null, DOMAIN, null);
		mClients.add(new Object[] { m, a_Events });
		return m;
	}

	private void putList(String a_User, String... a_Buddies) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><resource-lists "
				+ "xmlns=\"urn:ietf:params:xml:ns:resource-lists\"><list name=\"rcs\">");
		for (String b : a_Buddies) {
			xml.append("<entry uri=\"sip:").append(b).append("@").append(DOMAIN).append("\"/>");
		}
		xml.append("</list><list name=\"rcs_blockedcontacts\"/></resource-lists>");
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + mXcap.getPort()
				+ "/xcap/resource-lists/users/sip:" + a_User + "@" + DOMAIN + "/index").openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.getOutputStream().write(xml.toString().getBytes("UTF-8"));
		assertEquals(2, c.getResponseCode() / 100);
	}

	private static Check<Integer> is(final IMPAggregatedEventListener.EventType a_Type) {
		return new Check<Integer>() {
			public boolean ok(Integer a_Code) {
				return a_Code.intValue() == a_Type.intValue();
			}
		};
	}

	private static Check<IRLSPresenceInfo> presences(final int a_Count) {
		return new Check<IRLSPresenceInfo>() {
			public boolean ok(IRLSPresenceInfo a_Info) {
				return a_Info.getPresenceSet().size() == a_Count;
			}
		};
	}

	@Test
	public void availabilityPublishedIsSeenByBuddy() throws Exception {
		putList(u("alice"), u("bob"));
		putList(u("bob"), u("alice"));
		Events bobEvents = new Events();
		client(u("bob"), "pw-bob", "closed", "in a meeting", bobEvents);
		assertNotNull(bobEvents.next(Integer.class, is(IMPAggregatedEventListener.EventType.CONNECTION_OPENED)));
		Events aliceEvents = new Events();
		client(u("alice"), "secret", "open", "hi", aliceEvents);
		IRLSPresenceInfo info = aliceEvents.next(IRLSPresenceInfo.class, presences(1));
		assertNotNull(info);
		IPidfDocument bob = info.getPresenceSet().get(0);
		assertEquals("closed", bob.getPersons().get(0).getOverridingWillingness());
		assertEquals("in a meeting", bob.getPersons().get(0).getNote()[0]);
	}

	@Test
	public void accentedNoteIsSeenByBuddy() throws Exception {
		putList(u("alice"), u("bob"));
		putList(u("bob"), u("alice"));
		Events bobEvents = new Events();
		client(u("bob"), "pw-bob", "open", "au café", bobEvents);
		assertNotNull(bobEvents.next(Integer.class, is(IMPAggregatedEventListener.EventType.CONNECTION_OPENED)));
		Events aliceEvents = new Events();
		client(u("alice"), "secret", "open", "hi", aliceEvents);
		IRLSPresenceInfo info = aliceEvents.next(IRLSPresenceInfo.class, presences(1));
		assertNotNull(info);
		assertEquals("au café", info.getPresenceSet().get(0).getPersons().get(0).getNote()[0]);
	}

	@Test
	public void buddyPendingUntilTheWatcherIsAccepted() throws Exception {
		putList(u("alice"), u("bob"), u("carol"));
		Events carolEvents = new Events();
		client(u("carol"), "pw-carol", "open", "free", carolEvents);
		assertNotNull(carolEvents.next(Integer.class, is(IMPAggregatedEventListener.EventType.CONNECTION_OPENED)));
		Events aliceEvents = new Events();
		client(u("alice"), "secret", "open", "hi", aliceEvents);
		IRLSPresenceInfo first = aliceEvents.next(IRLSPresenceInfo.class, new Check<IRLSPresenceInfo>() {
			public boolean ok(IRLSPresenceInfo a_Info) {
				return a_Info.getRlmiDocument() != null && a_Info.getRlmiDocument().resources.size() == 2;
			}
		});
		assertNotNull(first);
		for (RLMIResource r : first.getRlmiDocument().resources) {
			assertEquals(RLMIResource.STATE_PENDING, r.instanceState);
		}
		// carol learns that alice watches her, and accepts by adding alice to her own list
		IWatcherInfo winfo = carolEvents.next(IWatcherInfo.class, new Check<IWatcherInfo>() {
			public boolean ok(IWatcherInfo a_Info) {
				return !a_Info.getWatcherLists().get(0).getWatchers().isEmpty();
			}
		});
		assertNotNull(winfo);
		IWIWatcher watcher = winfo.getWatcherLists().get(0).getWatchers().get(0);
		assertEquals("sip:" + u("alice") + "@" + DOMAIN, watcher.getUri());
		putList(u("carol"), u("alice"));
		IRLSPresenceInfo after = aliceEvents.next(IRLSPresenceInfo.class, presences(1));
		assertNotNull(after);
		assertEquals("free", after.getPresenceSet().get(0).getPersons().get(0).getNote()[0]);
	}
}
