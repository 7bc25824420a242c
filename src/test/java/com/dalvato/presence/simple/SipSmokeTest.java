package com.dalvato.presence.simple;

import static org.junit.Assert.*;

import com.dalvato.common.presence.android.AndroidLogger;
import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IMPMessage;
import com.dalvato.presence.IRCSEventListener;
import com.dalvato.presence.TransportLoginStatus;
import com.dalvato.presence.session.ISession;
import com.dalvato.presence.simple.rls.IRLSPresenceInfo;
import com.dalvato.presence.simple.watcher.IWatcherInfo;
import com.dalvato.stubs.rcs.SipStandInServer;
import com.dalvato.stubs.rcs.XcapStandInServer;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax2.sdp.SessionDescription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SipSmokeTest {
	static class L implements IRCSEventListener {
		LinkedBlockingQueue<String> q = new LinkedBlockingQueue<String>();
		public void messageReceived(String from, String body, long sent, String id) { q.add("msg " + body); }
		public void rosterChanged() {}
		public void stateChanged(int c, String m, Object[] o) { q.add("state " + c + " " + m); }
		public void messageReceived(IMPMessage message, String room) { q.add("msg " + message.getBody()); }
		public void watchersChanged(IWatcherInfo w) { q.add("winfo " + w); }
		public void presenceChanged(IRLSPresenceInfo p) { q.add("presence " + p); }
		public void capabilitiesReceived(String p, String s) {}
		public void ringingVideocall(String p, SessionDescription s, String c) {}
		public void startedCall(String c, ISession.SessionType t) {}
		public void terminatedCall(String c, ISession.SessionType t) {}
	}

	static void xcapPut(int port, String path, String body) throws Exception {
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://127.0.0.1:" + port + "/xcap/" + path).openConnection();
		c.setRequestMethod("PUT");
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		System.out.println("XCAP " + c.getResponseCode());
	}

	@Test
	public void register() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		AbstractIMPManager.setLogger(new AndroidLogger());
		XcapStandInServer xcap = new XcapStandInServer(0, "xcap");
		SipStandInServer sip = new SipStandInServer(15060, "rcs.test", xcap);
		sip.addUser("alice", "secret");
		sip.addUser("bob", "pw");
		xcap.start();
		sip.start();
		SipSimpleManager b = new SipSimpleManager();
		L lb = new L();
		b.addAggregatedEventListener(lb);
		b.setSimplePresence("sip:bob@rcs.test", "open", 0, null, null, null, new String[] {"hello"}, null);
		b.generateListenerPort();
		b.connect(new SimpleConnectionConfiguration("127.0.0.1", "15060", "rcs.test"), "bob", null, "pw", null, "rcs.test", null);
		xcapPut(xcap.getPort(), "resource-lists/users/sip:alice@rcs.test/index", "<?xml version=\"1.0\"?><resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\"><list name=\"rcs\"><entry uri=\"sip:bob@rcs.test\"/></list></resource-lists>");
		xcapPut(xcap.getPort(), "resource-lists/users/sip:bob@rcs.test/index", "<?xml version=\"1.0\"?><resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\"><list name=\"rcs\"><entry uri=\"sip:alice@rcs.test\"/></list></resource-lists>");
		SipSimpleManager m = new SipSimpleManager();
		L l = new L();
		m.addAggregatedEventListener(l);
		m.setSimplePresence("sip:alice@rcs.test", "open", 0, null, null, null, new String[] {"hi"}, null);
		m.connect(new SimpleConnectionConfiguration("127.0.0.1", "15060", "rcs.test"), "alice", null, "secret", null, "rcs.test", null);
		for (int i = 0; i < 12; i++) {
			String s = l.q.poll(1, TimeUnit.SECONDS);
			System.out.println("EVENT " + s + " " + m.getLoginStatus());
		}
		assertEquals(TransportLoginStatus.LOGGED_IN, m.getLoginStatus());
	}
}
