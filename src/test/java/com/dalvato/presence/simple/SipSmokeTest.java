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

	@Test
	public void register() throws Exception {
		AbstractIMPManager.setLogger(new AndroidLogger());
		XcapStandInServer xcap = new XcapStandInServer(0, "xcap");
		SipStandInServer sip = new SipStandInServer(15060, "rcs.test", xcap);
		sip.addUser("alice", "secret");
		xcap.start();
		sip.start();
		SipSimpleManager m = new SipSimpleManager();
		L l = new L();
		m.addAggregatedEventListener(l);
		m.connect(new SimpleConnectionConfiguration("127.0.0.1", "15060", "rcs.test"), "alice", null, "secret", null, "rcs.test", null);
		for (int i = 0; i < 20; i++) {
			String s = l.q.poll(1, TimeUnit.SECONDS);
			System.out.println("EVENT " + s + " " + m.getLoginStatus());
		}
		assertEquals(TransportLoginStatus.LOGGED_IN, m.getLoginStatus());
	}
}
