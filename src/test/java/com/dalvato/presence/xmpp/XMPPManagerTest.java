package com.dalvato.presence.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.dalvato.app.api.ContactManager;
import com.dalvato.common.presence.android.AndroidSmackConfigurationWrapper;
import com.dalvato.contact.ContactAccess;
import com.dalvato.presence.IMPAggregatedEventListener;
import com.dalvato.presence.IMPMessage;
import com.dalvato.service.im.ProsodyServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.PEPItemBridge;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules under the XMPP jobs: the username rule, and the place and mood PEP items' XML round trip
 * from a buddy (a plain Smack client) to XMPPManager's listener, against a real prosody.
 */
@RunWith(RobolectricTestRunner.class)
public class XMPPManagerTest {

	private static ProsodyServer sServer;
	private static int sUser = 0;

	private final BlockingQueue<String> mEvents = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void startServer() throws Exception {
		sServer = new ProsodyServer();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		sServer.stop();
	}

	private ConnectionConfiguration config() {
		ConnectionConfiguration conf = new ConnectionConfiguration("127.0.0.1", sServer.port, "localhost");
		conf.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		conf.setSendPresence(false);
		conf.setDebuggerEnabled(true);
		return conf;
	}

	/** the app side, as BXMPPServiceManager.initManager sets it up */
	private XMPPManager newManager() {
		Context context = RuntimeEnvironment.getApplication();
		XMPPManager.setLogger(new com.dalvato.common.presence.android.AndroidLogger());
		XMPPManager manager = new XMPPManager();
		manager.init(new AndroidSmackConfigurationWrapper(context.getResources()));
		manager.setQueryRoster(true);
		manager.setSubRosterMode(PresenceAndSubManager.SubRosterMode.OPEN_INVITE);
		manager.setContactManager(new ContactManager(context));
		manager.addAggregatedEventListener(new IMPAggregatedEventListener() {
			public void messageReceived(String from, String body, long sent, String room) {
				mEvents.add("message " + from + " " + body + " " + room);
			}
			public void rosterChanged() {
			}
			public void stateChanged(int code, String message, Object[] fields) {
				mEvents.add("state " + code + " " + message + " "
						+ (fields == null ? "" : java.util.Arrays.toString(fields)));
			}
			public void messageReceived(IMPMessage message, String room) {
				messageReceived(message.getFrom(), message.getBody(), message.getSentDateMillis(), room);
			}
		});
		return manager;
	}

	/** a new account, created in-band by the app, then logged in */
	private XMPPManager loggedIn(String a_User) throws Exception {
		XMPPManager manager = newManager();
		assertEquals(0, manager.createAccount(config(), a_User, "secret", null, new java.util.HashMap<String, String>()));
		manager.disconnect();
		manager.connect(new XMPPConnectionConfiguration(config()), null, a_User, "secret", null, "conference.localhost", null);
		assertTrue(manager.isConnected());
		return manager;
	}

	/** the buddy: a plain Smack client with its own new account */
	private XMPPConnection buddy(String a_User) throws Exception {
		XMPPConnection connection = new XMPPConnection(config());
		connection.connect();
		connection.getAccountManager().createAccount(a_User, "secret");
		connection.login(a_User, "secret", "peer");
		return connection;
	}

	private String nextUser() {
		return ContactAccess.getJID("06 12-34-56 " + (10 + sUser++));
	}

	/** waits for an event starting with a_Prefix, skipping the others */
	private String await(String a_Prefix) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		for (String e; (e = mEvents.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (e.startsWith(a_Prefix)) {
				return e;
			}
		}
		throw new AssertionError("no event " + a_Prefix);
	}

	@Test
	public void usernameIsThePhoneNumberWithoutLeadingZeroOrCountryCode() {
		assertEquals("612345678", ContactAccess.getJID("06 12-34-56-78"));
		assertEquals("612345678", ContactAccess.getJID("+33612345678"));
		assertEquals("612345678", ContactAccess.getJID("612345678"));
	}

	@Test
	public void placeAndMoodPepEventsReachTheListener() throws Exception {
		String user = nextUser();
		XMPPManager manager = loggedIn(user);
		XMPPConnection buddy = buddy(nextUser());

		Message event = new Message(user + "@localhost", Message.Type.headline);
		event.addExtension(pepEvent(new com.dalvato.presence.xmpp.pep.OnPlacePepItem("p1", 1000000000000L, place())));
		buddy.sendPacket(event);
		String placeEvent = await("state " + IMPAggregatedEventListener.EventType.PEP_PLACE_CHANGED.intValue());
		assertTrue(placeEvent, placeEvent.contains("Place/p1:{PLACE: label:Home, latitude:48.85, longitude:2.35, town:Paris"));

		Message mood = new Message(user + "@localhost", Message.Type.headline);
		mood.addExtension(pepEvent(new com.dalvato.presence.xmpp.pep.standard.MoodPepItem(
				"m1", com.dalvato.presence.xmpp.pep.standard.MoodPepItem.PublicMoodElement.happy, "sunny")));
		buddy.sendPacket(mood);
		assertTrue(await("state " + IMPAggregatedEventListener.EventType.PEP_MOOD_CHANGED.intValue()).contains("Mood/m1:happy:sunny"));
		manager.disconnect();
		buddy.disconnect();
	}

	/** the notification a PEP service sends for the item's node */
	private static PacketExtension pepEvent(final PEPItemBridge a_Item) {
		return new PacketExtension() {
			public String getElementName() {
				return "event";
			}
			public String getNamespace() {
				return "http://jabber.org/protocol/pubsub#event";
			}
			public String toXML() {
				return "<event xmlns='" + getNamespace() + "'><items node='" + a_Item.getNode() + "'>" + a_Item.toXML()
						+ "</items></event>";
			}
		};
	}

	private static com.dalvato.presence.OnPlaceBean place() {
		com.dalvato.presence.OnPlaceBean bean = new com.dalvato.presence.OnPlaceBean();
		bean.setLabel("Home");
		bean.setLat("48.85");
		bean.setLon("2.35");
		bean.setTown("Paris");
		return bean;
	}
}
