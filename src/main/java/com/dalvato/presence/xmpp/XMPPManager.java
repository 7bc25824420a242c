/*
 * Bridges the presence layer to a Smack XMPP connection. connect opens the socket, builds the
 * presence, MUC, PEP and chat helpers in prepareConnection, logs in, may send an initial presence
 * and finally registers the connection listener through setConnection. Chat, room, publishing and
 * roster calls are forwarded to those helpers or to the live connection, so they need a completed
 * connect first. The configuration, username and password of the open link are kept in fields and
 * compared by connect and createAccount to decide whether that link can be reused or must be
 * dropped. Logging goes through one static ILogger shared by all instances.
 */
package com.dalvato.presence.xmpp;

import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IActivity;
import com.dalvato.presence.IAvailability;
import com.dalvato.presence.IConnectionConfiguration;
import com.dalvato.presence.IContactManager;
import com.dalvato.presence.IICon;
import com.dalvato.presence.ILogger;
import com.dalvato.presence.IMPAggregatedEventListener;
import com.dalvato.presence.IPlace;
import com.dalvato.presence.IVcard;
import com.dalvato.presence.xmpp.pep.OnPepManager;
import com.dalvato.presence.xmpp.pep.standard.MoodPepItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionBridge;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

public class XMPPManager extends AbstractIMPManager {
	private String username;
	private String password;
	private String resource;
	private ConnectionConfiguration currentConnectionConfiguration;
	private XMPPConnection connection = null;
	/**
	 * Together with OPEN_INVITE mode, makes setConnection switch the roster to manual subscription
	 * handling.
	 */
	private boolean queryRoster = false;
	private XMPPConnectionListener connListener = new XMPPConnectionListener(
			this);
	private IContactManager contactManager;
	private String conferenceServer;

	private static ILogger logger;

	/**
	 * The three helpers are created anew by each connect in prepareConnection and stay null until
	 * then; disconnect destroys them but leaves the references set.
	 */
	private MucManager omuc = null;
	private OnPepManager pep = null;
	private SimpleChatManager chatMgr = null;

	private IMPAggregatedEventListener eventListener;
	/**
	 * Read when the presence manager is built and in setConnection, so changing it later does not
	 * affect helpers already created.
	 */
	private PresenceAndSubManager.SubRosterMode mode = PresenceAndSubManager.SubRosterMode.NOSUB_NOROSTER;
	private boolean keepMessagesLocally;

	public XMPPManager(PresenceAndSubManager.SubRosterMode mode) {

		this.mode = mode;
		// Both values are in milliseconds and are global SmackConfiguration settings, so they
		// apply to every connection in the JVM: 30 s to wait for a reply packet, 2 min between
		// keep-alives.
		SmackConfiguration.setPacketReplyTimeout(30000);
		SmackConfiguration.setKeepAliveInterval(120000);

		this.keepMessagesLocally = false;
		XMPPManager.logi("XMPPManager", "contructor called");
	}

	public XMPPManager() {
		this(PresenceAndSubManager.SubRosterMode.NOSUB_NOROSTER);
	}

	public void setKeepMessageLocally(boolean keep) {
		this.keepMessagesLocally = keep;
	}

	public void init(IResourceWrapper wrapper) {
		wrapper.init();
	}

	/**
	 * The logger is static, so one call serves all instances; it must not be null because its
	 * class name is read and set as Smack's debugger class property.
	 */
	public static void setLogger(ILogger logger) {
		XMPPManager.logger = logger;
		System.getProperties().put("smack.debuggerClass",
				logger.getClass().getName());
	}

	/**
	 * Each log helper silently drops the message while no logger has been set.
	 */
	public static void logd(String category, String message) {
		if (logger != null) {
			logger.debug(category, message);
		}
	}

	public static void logd(String category, String message, Exception e) {
		if (logger != null) {
			logger.debug(category, message, e);
		}
	}

	public static void logi(String category, String message) {
		if (logger != null) {
			logger.info(category, message);
		}
	}

	public static void logi(String category, String message, Exception e) {
		if (logger != null) {
			logger.info(category, message, e);
		}
	}

	public static void logw(String category, String message) {
		if (logger != null) {
			logger.warn(category, message);
		}
	}

	public static void logw(String category, String message, Exception e) {
		if (logger != null) {
			logger.warn(category, message, e);
		}
	}

	public static void loge(String category, String message) {
		if (logger != null) {
			logger.error(category, message);
		}
	}

	public static void loge(String category, String message, Exception e) {
		if (logger != null) {
			logger.error(category, message, e);
		}
	}

	public void setContactManager(IContactManager contactManager) {
		this.contactManager = contactManager;
	}

	public IContactManager getContactManager() {
		return this.contactManager;
	}

	/**
	 * A non-null room routes the text to the MUC manager, otherwise to the one-to-one chat
	 * manager; both exist only after connect, and the result is null in every case.
	 */
	@Override
	public String talk(String toJid, String text, String room) {
		String res = null;
		if (room != null) {
			this.omuc.talk(toJid, text, room);
		} else {
			this.chatMgr.talk(toJid, text, room);
		}
		return res;
	}

	@Override
	public String joinRoom(String jid, String nickname,
			String room, boolean instantMuc, boolean createRoom) {
		String roomNickname = null;
		// A null or empty nickname falls back to the contact manager's full name for jid.
		if (nickname == null || nickname.equals("")) {
			roomNickname = getContactManager().getFullname(jid);
		} else {
			roomNickname = nickname;
		}
		return this.omuc.extendedJoinRoom(jid, roomNickname, room, instantMuc,
				createRoom);
	}

	/**
	 * The return code comes from whichever helper handles the invitation; mucTitle is not used.
	 */
	public int invite(String jid, boolean isMuc, String mucTitle) {
		int ret = -2;
		if (isMuc) {
			ret = this.omuc.invite(jid);
		} else {
			ret = this.chatMgr.invite(jid);
		}
		return ret;
	}

	/*----------------------------------------------------------------------*/
	/* CONNECTION METHODS */
	/*----------------------------------------------------------------------*/

	@Override
	public void connect(IConnectionConfiguration conf, String localdomain,
			String username, String password, String resource,
			String conferenceServer, Map<String, Object> extendedProperties) {
		// conf must be an XMPPConnectionConfiguration or the cast throws ClassCastException;
		// localdomain and extendedProperties are not used.
		connect(((XMPPConnectionConfiguration) conf).getSmackConf(), username,
				password, resource, conferenceServer);
	}

	/**
	 * Connects and logs against the given server. Password is mandatory.
	 * 
	 * @param conf
	 *          the configuration defining the server host and port
	 * @param username
	 *          the login the user
	 * @param password
	 *          the password of the user
	 * @param resource
	 *          the resource, i.e. the name of the device to use for this
	 *          connection. Should not be null.
	 * @param conferenceServer
	 */
	private void connect(ConnectionConfiguration conf, String username,
			String password, String resource, String conferenceServer) {

		if (isConnected()) {
			XMPPManager.logw("XMPPManager", "Already connected");
			// An open link is kept only when host, port, service name, username and password all
			// match; username and password must be non-null here because equals is called on them.
			if ((conf.getHost().equals(
					currentConnectionConfiguration.getHost()))
					&& (conf.getPort() == currentConnectionConfiguration
							.getPort())
					&& (conf.getServiceName()
							.equals(currentConnectionConfiguration
									.getServiceName()))
					&& (username.equals(this.username))
					&& (password.equals(this.password))) {
				/* The active connection is right */
				return;
			} else {
				/* Need to drop connection and create a new one */
				XMPPManager.logw("XMPPManager", "Other config: disconnecting");
				// Any difference drops the old link, including its helpers, before a new one is
				// built.
				disconnect();
			}
		}

		this.currentConnectionConfiguration = conf;
		// The field is replaced before connect so the catch block can inspect and close this new
		// link.
		this.connection = new XMPPConnection(conf);
		this.conferenceServer = conferenceServer;
		try {
			this.connection.connect();
			XMPPManager.logi("XMPPManager", "[SettingsDialog] Connected to "
					+ this.connection.getHost());

			// Listeners are registered after the socket is up but before login, so presence and
			// groupchat packets that arrive right after login already reach the helpers.
			prepareConnection(this.connection);
			// The login resource is taken from the contact manager, replacing the resource
			// argument.
			resource = getContactManager().getResource();
			this.connection.login(username, password, resource);
			XMPPManager.logi("XMPPManager", "Logged in as "
					+ this.connection.getUser());

			// With SASL the user id reported by the connection replaces the given username. Either
			// is pushed to the MUC manager built in prepareConnection, whose nickname is still
			// null then.
			if (conf.isSASLAuthenticationEnabled()) {
				this.username = this.connection.getUser();
			} else {
				this.username = username;
			}
			if (omuc != null) {
				omuc.setUsername(this.username);
			}
			this.password = password;
			this.resource = resource;
			this.conferenceServer = conferenceServer;

			// When ConnectionBridge.isSendPresence returns false for this configuration, an
			// available presence with priority 1 is sent here, carrying the user's nickname in a
			// nick extension when the contact manager has one.
			if (!ConnectionBridge.isSendPresence(this.currentConnectionConfiguration)) {
				Presence presMsg = new Presence(Presence.Type.available, null, 1, null);

				String fromNick = getContactManager().getUserName();
				if (fromNick != null) {
					// TODO: send extension from all XEP-0172 namespaces
					DefaultPacketExtension pe = new DefaultPacketExtension(
							"nick", "http://jabber.org/protocol/nick");
					pe.setValue("CDATA", fromNick);
					presMsg.addExtension(pe);
				}

				this.getConnection().sendPacket(presMsg);
			}

			// Only a successful login registers the connection listener; the catch branch passes
			// null instead.
			setConnection(this.connection);

			XMPPManager.logi("XMPPManager",
					"Connected and logged to "
							+ this.connection.getHost() + "and logged as"
							+ this.connection.getUser());
		} catch (XMPPException ex) {
			XMPPManager.loge("XMPPManager",
					"Failed to connect to "
							+ this.connection.getHost());
			XMPPManager.loge("XMPPManager", ex.toString());
			// If the socket opened but login failed, the link is still up and is closed with an
			// unavailable presence before the field is cleared.
			if (this.connection.isConnected()) {
				this.connection.disconnect(new Presence(Presence.Type.unavailable));
			}
			setConnection(null);
		}
	}

	/**
	 * The helpers receive the username field as it stands before login, which is null on a first
	 * connect; the MUC manager is updated after login.
	 */
	private void prepareConnection(XMPPConnection connection) {
		// Create the xmpp roster listener, and register it with the
		// Connection
		this.rlis = new PresenceAndSubManager(this, mode);
		// Every Presence packet goes to the presence and subscription manager.
		PacketFilter presencePacketFilter = new PacketTypeFilter(Presence.class);
		connection.addPacketListener(rlis, presencePacketFilter);

		// Create the xmpp muc listener, and register it with the
		// Connection
		omuc = new MucManager(this, username, username, conferenceServer,
				keepMessagesLocally, 0);
		// The MUC manager receives groupchat messages and, through a second registration, any
		// packet carrying a jabber:x:conference extension, the direct room invitation format.
		PacketFilter f = new MessageTypeFilter(Message.Type.groupchat);
		connection.addPacketListener(omuc, f);

		PacketFilter fConf = new PacketExtensionFilter("x", "jabber:x:conference");
		connection.addPacketListener(omuc, fConf);

		// Create the xmpp PEP set
		pep = new OnPepManager(this);

		// The chat manager is not registered as a packet listener here.
		chatMgr = new SimpleChatManager(this, username, username,
				keepMessagesLocally);

		XMPPManager.logi("XMPPManager",
				"Connection prepared to "
						+ connection.getHost() + "and logged as"
						+ connection.getUser());
	}

	/*----------------------------------------------------------------------*/
	/* PUBLIC METHODS */
	/*----------------------------------------------------------------------*/

	public boolean getQueryRoster() {
		return this.queryRoster;
	}

	public void setQueryRoster(boolean qr) {
		this.queryRoster = qr;
	}

	/**
	 * Passing null only clears the field. A non-null connection gets the shared connection
	 * listener, and in OPEN_INVITE mode with queryRoster set, subscription requests are left to
	 * manual handling instead of being answered by Smack.
	 */
	public void setConnection(XMPPConnection conn) {
		this.connection = conn;
		if (this.connection != null) {
			this.connection.addConnectionListener(this.connListener);
			this.connListener.setConnection(this.connection);
			if (mode == PresenceAndSubManager.SubRosterMode.OPEN_INVITE
					&& this.getQueryRoster()) {
				connection.getRoster().setSubscriptionMode(
						Roster.SubscriptionMode.manual);
			}
		}
	}

	/**
	 * Each publish method is a no-op until a connect has created the PEP manager.
	 */
	public void publishMood(String profileId,
			MoodPepItem.PublicMoodElement moodElem, String moodText) {
		if (pep != null) {
			pep.publishMood(profileId, moodElem, moodText);
		}
	}

	public void publishAvailability(IAvailability av) {
		if (pep != null) {
			pep.publishAvailability(av);
		}
	}

	public void publishActivity(IActivity ac) {
		if (pep != null) {
			pep.publishActivity(ac);
		}
	}

	public void publishPlace(IPlace place) {
		if (pep != null) {
			pep.publishPlace(place);
		}
	}

	public void publishIcon(IICon icon) {
		if (pep != null) {
			pep.publishIcon(icon);
		}
	}

	/**
	 * presence and mode must be exact Smack enum names: ("available", "dnd", "Busy", 0) sends an
	 * available presence with mode dnd, status Busy and priority 0. An unknown name or a null
	 * presence makes valueOf throw, which is caught and reported as false.
	 */
	public boolean publishPresence(String presence, String mode, String status,
			int priority) {
		if (!this.isConnected()) {
			return false;
		}
		try {
			Presence.Type presType = Presence.Type.valueOf(presence);
			Presence pres = new Presence(presType, null, priority, null);
			if (mode != null) {
				Presence.Mode presMode = Presence.Mode.valueOf(mode);
				pres.setMode(presMode);
			}
			if (status != null) {
				pres.setStatus(status);
			}
			this.connection.sendPacket(pres);
			XMPPManager.logd("XMPPManager", "Presence message sent: "
					+ presence + ", " + mode + ", " + status);
			return true;
		} catch (Exception ex) {
			XMPPManager
					.loge("XMPPManager",
							"invalid presence publishing parameters: "
									+ presence + ", " + mode + ", " + status);
			return false;
		}

	}

	public IMPAggregatedEventListener getAggregatedEventListener() {
		return this.eventListener;
	}

	/**
	 * Only one listener is held; each call replaces the previous one.
	 */
	public void addAggregatedEventListener(IMPAggregatedEventListener listener) {
		this.eventListener = listener;
	}

	/**
	 * Loads the logged-in user's own vCard; a load failure is logged and the avatar of the
	 * unfilled card is returned.
	 */
	public byte[] fetchUserIcon() {
		VCard userCard = new VCard();
		try {
			userCard.load(this.connection);
		} catch (XMPPException e1) {
			XMPPManager.loge("XMPPManager",
					"Exception while loading user vcard", e1);
			e1.printStackTrace();
		}

		return userCard.getAvatar();
	}

	public XMPPConnection getConnection() {
		return this.connection;
	}

	/**
	 * True only with a connection object whose socket is up; a dropped link still held in the
	 * field reads as false.
	 */
	public boolean isConnected() {
		return (this.connection != null && this.connection.isConnected());
	}

	/**
	 * Get the status of the current connection If the connection is null we
	 * return something different.
	 * 
	 * @return 	0 if connection is null <br>
	 * 			1 if connected <br>
	 * 			2 if disconnected
	 *    
	 */
	public int getConnectionStatus() {
		int ret = -1;
		if (this.connection == null) {
			ret = 0;
		} else {
			if (this.connection != null && this.connection.isConnected()) {
				ret = 1;
			} else {
				// Status 2, a connection object whose socket has dropped, is the only state
				// rebind() acts on.
				if (this.connection != null && !this.connection.isConnected()) {
					ret = 2;
				}
			}
		}
		return ret;
	}

	/**
	 * Does nothing unless connected, so a dropped link is neither closed nor cleared. Helpers are
	 * shut down before the unavailable presence is sent, and nulling the field makes
	 * getConnectionStatus return 0.
	 */
	public void disconnect() {
		if (isConnected()) {

			XMPPManager.logi("XMPPManager", "disconnect");

			final Presence unavailablePresence = new Presence(
					Presence.Type.unavailable);

			if (omuc != null) {
				omuc.destroy();
				omuc.closeMuc();
			}
			if (chatMgr != null) {
				chatMgr.destroy();
			}

			if (pep != null) {
				pep.destroy();
			}
			if (this.connection != null) {
				this.connection.disconnect(unavailablePresence);
				this.connection = null;
			}

		}
	}

	/**
	 * Same as disconnect(); Smack 3.1.0's disconnect has no abort flag.
	 */
	public void disconnect(boolean abort) {

		if (isConnected()) {

			XMPPManager.logi("XMPPManager", "disconnect");

			final Presence unavailablePresence = new Presence(
					Presence.Type.unavailable);

			if (omuc != null) {
				omuc.destroy();
				omuc.closeMuc();
			}
			if (chatMgr != null) {
				chatMgr.destroy();
			}

			if (pep != null) {
				pep.destroy();
			}
			if (this.connection != null) {
				this.connection.disconnect(unavailablePresence);
				this.connection = null;
			}

		}
	}

	/**
	 * Unlike disconnect(), sends the unavailable presence without destroying the helpers or
	 * clearing the field, and needs a non-null connection.
	 */
	public void shutdown() {
		connection.disconnect(new Presence(Presence.Type.unavailable));
	}

	/*----------------------------------------------------------------------*/
	/* CHAT METHODS */
	/*----------------------------------------------------------------------*/

	public ArrayList<com.dalvato.presence.xmpp.XMPPMessage> getCurrentMucMessages() {
		// These room accessors dereference the MUC manager directly, so they need a prior connect.
		return omuc.getMucMessages();
	}

	public ArrayList<String> getJoinedRooms() {
		return omuc.getJoinedRooms();
	}

	/**
	 * Get messages of current room
	 * 
	 * @return an array of messages in the form sender:\nbody
	 *         <p>
	 *         null if group chat is not supported.
	 */
	public String[] getLastMessages() {
		String[] res = null;

		if (omuc == null) {
			/* MUC not supported */
			res = null;
		} else {
			ArrayList<com.dalvato.presence.xmpp.XMPPMessage> msg = omuc
					.getMucMessages();

			// Each sender has the current room's "room/" prefix stripped: with current room r, a
			// message from r/alice saying hi becomes alice, a colon, a line break and hi.
			res = new String[msg.size()];
			int ctr = 0;
			for (com.dalvato.presence.xmpp.XMPPMessage message : msg) {
				/* TODO: use message sentdate */
				res[ctr++] = message.getFrom().replace(
						omuc.getCurrentRoom() + "/", "")
						+ ":" + "\n" + message.getBody();
			}
		}
		return res;
	}

	/**
	 * Both return null while no MUC manager exists, otherwise the manager's answer.
	 */
	public String getCurrentRoom() {
		return omuc == null ? null : omuc.getCurrentRoom();
	}

	public String leaveRoom(String roomName) {
		return omuc == null ? null : omuc.leaveRoom(roomName);
	}

	/**
	 * Silently ignored before the first connect has created the MUC manager.
	 */
	public void setHistoryMaxStanzas(int max) {
		if (omuc == null) {
			/* MUC not supported */
		} else {
			omuc.setHistoryMaxStanzas(max);
		}
	}

	/**
	 * Returns false before the first connect, otherwise the MUC manager's result.
	 */
	public boolean removeMember(String remote) {
		boolean ret = false;
		if (omuc == null) {
			/* MUC not supported */
		} else {
			ret = omuc.removeMember(remote);
		}
		return ret;
	}

	/**
	 * Reopens only a connection object whose socket has dropped (status 2); returns -1 in any
	 * other state, 0 on success and -2 if connect throws. Only the socket is reopened; no login is
	 * made here.
	 */
	public int rebind() {
		// Try to use the connection ..
		int ret = -2;

		if (getConnectionStatus() != 2) {
			ret = -1;
		} else {

			try {
				connection.connect();
				ret = 0;
			} catch (XMPPException e) {
				XMPPManager.loge("XMPPManager",
						"Exception while rebind", e);
			}

		}

		return ret;
	}

	/**
	 * Reuses a matching live connection or creates a new one, and disconnects once the account is
	 * created or refused; returns 0 on success and -2 on XMPPException. resource is not used.
	 */
	public int createAccount(ConnectionConfiguration conf, String username,
			String password, String resource, Map attributes) {

		boolean connectionEstablished = false;

		// The same five-field match as in connect decides whether the open link is reused.
		if (isConnected()) {
			XMPPManager.logw("XMPPManager", "Already connected");
			if ((conf.getHost().equals(
					currentConnectionConfiguration.getHost()))
					&& (conf.getPort() == currentConnectionConfiguration
							.getPort())
					&& (conf.getServiceName()
							.equals(currentConnectionConfiguration
									.getServiceName()))
					&& (username.equals(this.username))
					&& (password.equals(this.password))) {

				connectionEstablished = true;
			} else {
				/* Need to drop connection and create a new one */
				XMPPManager.logw("XMPPManager", "Other config: disconnecting");
				disconnect();
			}
		}

		if (!connectionEstablished) {
			this.currentConnectionConfiguration = conf;
			this.connection = new XMPPConnection(conf);
		}

		int ret;
		try {
			this.connection.connect();
			XMPPManager.logi("XMPPManager", "[SettingsDialog] Connected to "
					+ this.connection.getHost());

			// attributes are handed to Smack's account manager as extra registration fields
			// alongside username and password.
			this.connection.getAccountManager().createAccount(username,
					password, attributes);
			ret = 0;
		} catch (XMPPException e) {
			XMPPManager.loge("XMPPManager",
					"Exception in createAccount()", e);
			ret = -2;
			e.printStackTrace();
		}
		// not logged in: drop the connection, so the next connect logs in
		disconnect();

		return ret;
	}

	/**
	 * subscribe to buddies.
	 * 
	 * @param buddies
	 *            the identities you want to subscribe to.
	 */
	public void subscribeToBuddies(String[] buddies) {
		// rlis exists only after a connect, so calling this earlier fails.
		rlis.subscribeToBuddies(buddies);
	}

	/**
	 * Takes effect for helpers built on the next connect and later setConnection calls, not for
	 * the current presence manager.
	 */
	public void setSubRosterMode(PresenceAndSubManager.SubRosterMode newMode) {
		this.mode = newMode;
	}

	/**
	 * Created in prepareConnection and registered for every Presence packet.
	 */
	private PresenceAndSubManager rlis;

	/**
	 * Returns null when not connected, an empty list for an empty roster, otherwise one RosterItem
	 * per entry with its user JID and display name.
	 */
	public List<RosterItem> getRoster() {
		List<RosterItem> list = null;
		if (!isConnected()) {
			XMPPManager
					.logi("XMPPManager",
							"Request for roster while not connected, will return null.");
		} else {
			list = new ArrayList<RosterItem>();
			Roster roster = getConnection().getRoster();
			Collection<RosterEntry> entries = roster.getEntries();
			for (RosterEntry rosterEntry : entries) {
				list.add(new RosterItem(rosterEntry.getUser(), rosterEntry
						.getName()));
			}
		}
		return list;
	}

	/**
	 * Retreive public vCard from a given contact.
	 * 
	 * @param jid
	 * @return the vCard if any, <code>null</code> otherwise.
	 */
	IVcard getBuddyVcard(String jid) {
		// Both the offline case and a failed load return null; a load failure is logged at info
		// level.
		XMPPVCard vc = null;
		if (!isConnected()) {
			XMPPManager
					.logi("XMPPManager",
							"Request for vcard while not connected, will return null.");
		} else {
			vc = null;
			try {
				VCard buddycard = new VCard();
				buddycard.load(connection, jid);
				vc = new XMPPVCard(buddycard);
			} catch (XMPPException e) {
				XMPPManager.logi("XMPPManager",
						"Error while fetching buddy vcard.", e);
			}
		}
		return vc;

	}

}
