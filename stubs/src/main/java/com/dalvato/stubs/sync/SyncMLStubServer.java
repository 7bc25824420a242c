package com.dalvato.stubs.sync;

import com.dalvato.stubs.sync.WbXml.Node;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the operator's SyncML data-sync server: a SyncML 1.2 server over HTTP (WBXML),
 * on 127.0.0.1. It checks the credentials of the header: basic ones (HTTP 401 when wrong) or
 * auth-md5 ones against the nonce it last gave the device (status 401 with a challenge of a new
 * nonce when wrong, and a new nonce for the next session when right). It agrees the
 * sync mode of each alerted database (508 and a slow sync when the device's anchor is not the one
 * it kept), stores the items the device adds, replaces and deletes (returning a server id for each
 * add), sends back its own changes since the device's last sync (everything in a slow or refresh
 * sync), asks for the next message (alert 222) while the device's package is not final, and
 * records the device's Map of the items it sent.
 */
public class SyncMLStubServer {

	/** One stored item. */
	public static class Item {
		public String type;
		public byte[] data;
		long seq;
		String writer;
	}

	/** What the server keeps of one database for one user. */
	static class Store {
		LinkedHashMap<String, Item> items = new LinkedHashMap<String, Item>();
		/** deleted server ids with their sequence number */
		LinkedHashMap<String, Long> deleted = new LinkedHashMap<String, Long>();
	}

	/** What the server keeps of one device and database: its anchor, its last sync, its ids. */
	static class DeviceDb {
		String anchor;
		long lastSeq;
		HashMap<String, String> serverToClient = new HashMap<String, String>();
	}

	/** A sync session in progress. */
	static class Session {
		String user;
		String device;
		HashMap<String, Integer> modes = new LinkedHashMap<String, Integer>();
		HashMap<String, String> localNames = new HashMap<String, String>();
		HashMap<String, String> nextAnchors = new HashMap<String, String>();
		boolean syncReceived;
		boolean changesSent;
		int msgId;
		long startSeq;
	}

	private HttpServer mServer;
	private final Map<String, String> mPasswords = new HashMap<String, String>();
	private final Map<String, Store> mStores = new HashMap<String, Store>();
	private final Map<String, DeviceDb> mDevices = new HashMap<String, DeviceDb>();
	private final Map<String, Session> mSessions = new HashMap<String, Session>();
	/** the auth-md5 nonce last given to each device */
	private final Map<String, byte[]> mNonces = new HashMap<String, byte[]>();
	private long mSeq;
	private String mAuthType;
	private int mNextId = 1;
	private int mRequests;

	public SyncMLStubServer addUser(String a_User, String a_Password) {
		synchronized (this) {
			mPasswords.put(a_User, a_Password);
		}
		return this;
	}

	/** Starts listening on 127.0.0.1 (port 0: any free port). */
	public SyncMLStubServer start(int a_Port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", a_Port), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange a_Exchange) throws IOException {
				serve(a_Exchange);
			}
		});
		mServer.start();
		return this;
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/sync";
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	public synchronized int getRequestCount() {
		return mRequests;
	}

	/** @return the type of the last credentials a device sent (syncml:auth-basic or syncml:auth-md5) */
	public synchronized String getAuthType() {
		return mAuthType;
	}

	private Store store(String a_User, String a_Db) {
		String key = a_User + "|" + a_Db;
		Store store = mStores.get(key);
		if (store == null) {
			store = new Store();
			mStores.put(key, store);
		}
		return store;
	}

	private DeviceDb device(String a_User, String a_Device, String a_Db) {
		String key = a_User + "|" + a_Device + "|" + a_Db;
		DeviceDb device = mDevices.get(key);
		if (device == null) {
			device = new DeviceDb();
			mDevices.put(key, device);
		}
		return device;
	}

	/** @return the items a user has in a database, by server id */
	public synchronized Map<String, Item> getItems(String a_User, String a_Db) {
		return new LinkedHashMap<String, Item>(store(a_User, a_Db).items);
	}

	/** Adds or replaces an item on the server side, as another device would. @return its server id */
	public synchronized String putItem(String a_User, String a_Db, String a_ServerId, String a_Type, byte[] a_Data) {
		String id = (a_ServerId != null) ? a_ServerId : Integer.toString(mNextId++);
		Item item = new Item();
		item.type = a_Type;
		item.data = a_Data;
		item.seq = ++mSeq;
		item.writer = "server";
		store(a_User, a_Db).items.put(id, item);
		return id;
	}

	private final Object mGate = new Object();
	private boolean mHeld;

	/** Holds the next requests unanswered until release(), as a slow network would. */
	public void hold() {
		synchronized (mGate) {
			mHeld = true;
		}
	}

	public void release() {
		synchronized (mGate) {
			mHeld = false;
			mGate.notifyAll();
		}
	}

	private void serve(HttpExchange a_Exchange) throws IOException {
		byte[] request = readAll(a_Exchange.getRequestBody());
		synchronized (mGate) {
			while (mHeld) {
				try {
					mGate.wait();
				} catch (InterruptedException e) {
					break;
				}
			}
		}
		byte[] reply;
		int code = 200;
		synchronized (this) {
			mRequests++;
			try {
				Node message = WbXml.parse(request);
				reply = (message == null) ? null : handle(message);
				if (reply == null) {
					code = 401;
				}
			} catch (RuntimeException e) {
				reply = null;
				code = 400;
			}
		}
		if (code != 200) {
			a_Exchange.sendResponseHeaders(code, -1);
			a_Exchange.close();
			return;
		}
		a_Exchange.getResponseHeaders().set("Content-Type", "application/vnd.syncml+wbxml");
		a_Exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = a_Exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private static byte[] readAll(InputStream a_In) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = a_In.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static Node locItem(String a_Tag, String a_Uri) {
		return new Node(a_Tag).add("LocURI", a_Uri);
	}

	private int mCmdId;

	private Node status(String a_MsgRef, String a_CmdRef, String a_Cmd, String a_TargetRef, String a_SourceRef, int a_Code) {
		Node status = new Node("Status").add("CmdID", Integer.toString(++mCmdId)).add("MsgRef", a_MsgRef).add("CmdRef", a_CmdRef)
				.add("Cmd", a_Cmd);
		status.add("TargetRef", a_TargetRef).add("SourceRef", a_SourceRef).add("Data", Integer.toString(a_Code));
		return status;
	}

	/** @return the reply, null for a refused login */
	private byte[] handle(Node a_Message) {
		Node hdr = a_Message.child("SyncHdr");
		Node body = a_Message.child("SyncBody");
		String sessionId = hdr.text("SessionID");
		String msgId = hdr.text("MsgID");
		String device = hdr.text("Source", "LocURI");
		String sessionKey = device + "|" + sessionId;
		Session session = mSessions.get(sessionKey);
		Node challenge = null;
		if (session == null) {
			mAuthType = hdr.text("Cred", "Meta", "MetInf:Type");
			boolean md5 = "syncml:auth-md5".equals(mAuthType);
			String user = md5 ? checkMd5(hdr.text("Source", "LocName"), device, hdr.text("Cred", "Data"))
					: checkCredentials(hdr.text("Cred", "Data"));
			if (md5) {
				challenge = challenge(device);
			}
			if (user == null && md5) {
				// refused: a status 401 with the nonce to log in with
				Node refused = status(msgId, "0", "SyncHdr", hdr.text("Target", "LocURI"), device, 401);
				refused.children.add(refused.children.size() - 1, challenge);
				return reply(hdr, "1", new Node("SyncBody").add(refused).add(new Node("Final")));
			}
			if (user == null) {
				return null;
			}
			session = new Session();
			session.user = user;
			session.device = device;
			session.startSeq = mSeq;
			mSessions.put(sessionKey, session);
		}
		mCmdId = 0;
		Node replyBody = new Node("SyncBody");
		Node hdrStatus = status(msgId, "0", "SyncHdr", hdr.text("Target", "LocURI"), device, 212);
		if (challenge != null) {
			// the nonce of the next session
			hdrStatus.children.add(hdrStatus.children.size() - 1, challenge);
		}
		replyBody.add(hdrStatus);
		boolean isFinal = body.child("Final") != null;
		boolean alerted = false;
		for (Node cmd : body.children) {
			if (cmd.name.equals("Alert")) {
				alerted |= alert(session, cmd, msgId, replyBody);
			} else if (cmd.name.equals("Sync")) {
				sync(session, sessionKey, cmd, msgId, replyBody);
			} else if (cmd.name.equals("Map")) {
				map(session, cmd, msgId, replyBody);
			}
		}
		boolean replyFinal = true;
		if (!isFinal) {
			// the device has more to send: ask for its next message
			replyBody.add(new Node("Alert").add("CmdID", Integer.toString(++mCmdId)).add("Data", "222"));
			replyFinal = false;
		} else if (session.syncReceived && !session.changesSent) {
			sendChanges(session, sessionKey, replyBody);
			session.changesSent = true;
		} else if (session.changesSent && !alerted) {
			// the last package: the session ends, the device's anchors and sequence are kept
			for (Map.Entry<String, Integer> mode : session.modes.entrySet()) {
				DeviceDb deviceDb = device(session.user, device, mode.getKey());
				deviceDb.anchor = session.nextAnchors.get(mode.getKey());
				deviceDb.lastSeq = mSeq;
			}
			mSessions.remove(sessionKey);
		}
		if (replyFinal) {
			replyBody.add(new Node("Final"));
		}
		return reply(hdr, Integer.toString(++session.msgId), replyBody);
	}

	private static byte[] reply(Node a_Hdr, String a_MsgId, Node a_Body) {
		Node replyHdr = new Node("SyncHdr").add("VerDTD", "1.2").add("VerProto", "SyncML/1.2").add("SessionID", a_Hdr.text("SessionID"))
				.add("MsgID", a_MsgId).add(locItem("Target", a_Hdr.text("Source", "LocURI")))
				.add(locItem("Source", a_Hdr.text("Target", "LocURI")));
		return WbXml.write(new Node("SyncML").add(replyHdr).add(a_Body));
	}

	/** @return a Chal of auth-md5 with a new nonce for the device */
	private Node challenge(String a_Device) {
		byte[] nonce = ("nonce-" + (++mSeq)).getBytes(StandardCharsets.US_ASCII);
		mNonces.put(a_Device, nonce);
		return new Node("Chal").add(new Node("Meta").add("MetInf:Type", "syncml:auth-md5").add("MetInf:Format", "b64")
				.add("MetInf:NextNonce", Base64.getEncoder().encodeToString(nonce)));
	}

	/** @return the user when a_Data is b64(md5(b64(md5(user:password)):nonce)) with the device's nonce */
	private String checkMd5(String a_User, String a_Device, String a_Data) {
		String password = (a_User == null) ? null : mPasswords.get(a_User);
		byte[] nonce = mNonces.get(a_Device);
		if (password == null || nonce == null || a_Data == null) {
			return null;
		}
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] inner = Base64.getEncoder().encode(md5.digest((a_User + ":" + password).getBytes(StandardCharsets.UTF_8)));
			md5.update(inner);
			md5.update((byte) ':');
			md5.update(nonce);
			return Base64.getEncoder().encodeToString(md5.digest()).equals(a_Data.trim()) ? a_User : null;
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	private String checkCredentials(String a_Data) {
		if (a_Data == null) {
			return null;
		}
		String login = new String(Base64.getDecoder().decode(a_Data.trim()), StandardCharsets.UTF_8);
		int colon = login.indexOf(':');
		if (colon < 0) {
			return null;
		}
		String user = login.substring(0, colon);
		String password = mPasswords.get(user);
		return (password != null && password.equals(login.substring(colon + 1))) ? user : null;
	}

	/** @return true for a sync alert (not a next-message one) */
	private boolean alert(Session a_Session, Node a_Alert, String a_MsgId, Node a_Reply) {
		int mode = Integer.parseInt(a_Alert.text("Data"));
		Node item = a_Alert.child("Item");
		if (item == null || mode == 222) {
			a_Reply.add(status(a_MsgId, a_Alert.text("CmdID"), "Alert", null, null, 200));
			return false;
		}
		String db = item.text("Target", "LocURI");
		String local = item.text("Source", "LocURI");
		String last = item.text("Meta", "MetInf:Anchor", "MetInf:Last");
		String next = item.text("Meta", "MetInf:Anchor", "MetInf:Next");
		DeviceDb deviceDb = device(a_Session.user, a_Session.device, db);
		int code = 200;
		if ((mode == 200 || mode == 202 || mode == 204) && (deviceDb.anchor == null || !deviceDb.anchor.equals(last))) {
			// the anchors disagree: a slow sync of the same direction
			code = 508;
			mode = mode == 200 ? 201 : mode + 1;
		}
		a_Session.modes.put(db, mode);
		a_Session.localNames.put(db, local);
		a_Session.nextAnchors.put(db, next);
		a_Reply.add(status(a_MsgId, a_Alert.text("CmdID"), "Alert", db, local, code));
		Node anchor = new Node("MetInf:Anchor").add("MetInf:Last", deviceDb.anchor).add("MetInf:Next", next);
		a_Reply.add(new Node("Alert").add("CmdID", Integer.toString(++mCmdId)).add("Data", Integer.toString(mode))
				.add(new Node("Item").add(locItem("Target", local)).add(locItem("Source", db)).add(new Node("Meta").add(anchor))));
		if (mode == 203) {
			// refresh from the device: what the server had is replaced
			Store store = store(a_Session.user, db);
			for (String id : store.items.keySet()) {
				store.deleted.put(id, ++mSeq);
			}
			store.items.clear();
			deviceDb.serverToClient.clear();
		}
		return true;
	}

	private void sync(Session a_Session, String a_SessionKey, Node a_Sync, String a_MsgId, Node a_Reply) {
		String db = a_Sync.text("Target", "LocURI");
		a_Session.syncReceived = true;
		a_Reply.add(status(a_MsgId, a_Sync.text("CmdID"), "Sync", db, a_Sync.text("Source", "LocURI"), 200));
		Store store = store(a_Session.user, db);
		DeviceDb deviceDb = device(a_Session.user, a_Session.device, db);
		for (Node cmd : a_Sync.children) {
			if (!cmd.name.equals("Add") && !cmd.name.equals("Replace") && !cmd.name.equals("Delete")) {
				continue;
			}
			String type = cmd.text("Meta", "MetInf:Type");
			for (Node item : cmd.all("Item")) {
				String clientId = item.text("Source", "LocURI");
				String serverId = item.text("Target", "LocURI");
				if (serverId == null) {
					for (Map.Entry<String, String> entry : deviceDb.serverToClient.entrySet()) {
						if (entry.getValue().equals(clientId)) {
							serverId = entry.getKey();
						}
					}
				}
				int code;
				if (cmd.name.equals("Delete")) {
					code = (serverId != null && store.items.remove(serverId) != null) ? 200 : 211;
					if (serverId != null) {
						store.deleted.put(serverId, ++mSeq);
						deviceDb.serverToClient.remove(serverId);
					}
				} else {
					boolean add = serverId == null || !store.items.containsKey(serverId);
					if (serverId == null) {
						serverId = Integer.toString(mNextId++);
					}
					Item stored = new Item();
					stored.type = (type != null) ? type : item.text("Meta", "MetInf:Type");
					Node data = item.child("Data");
					stored.data = (data == null) ? new byte[0] : data.bytes();
					stored.seq = ++mSeq;
					stored.writer = a_SessionKey;
					store.items.put(serverId, stored);
					deviceDb.serverToClient.put(serverId, clientId);
					code = add ? 201 : 200;
				}
				a_Reply.add(status(a_MsgId, cmd.text("CmdID"), cmd.name, serverId, clientId, code));
			}
		}
	}

	private void sendChanges(Session a_Session, String a_SessionKey, Node a_Reply) {
		for (Map.Entry<String, Integer> entry : a_Session.modes.entrySet()) {
			String db = entry.getKey();
			int mode = entry.getValue();
			Store store = store(a_Session.user, db);
			DeviceDb deviceDb = device(a_Session.user, a_Session.device, db);
			boolean all = mode == 201 || mode == 205;
			boolean sends = mode == 200 || mode == 201 || mode == 204 || mode == 205;
			List<Node> commands = new ArrayList<Node>();
			if (sends) {
				for (Map.Entry<String, Item> stored : store.items.entrySet()) {
					Item item = stored.getValue();
					if (a_SessionKey.equals(item.writer) || (!all && item.seq <= deviceDb.lastSeq)) {
						continue;
					}
					String clientId = (mode == 205) ? null : deviceDb.serverToClient.get(stored.getKey());
					Node data = new Node("Data");
					data.data = item.data;
					Node itemNode = new Node("Item");
					if (clientId != null) {
						itemNode.add(locItem("Target", clientId));
					}
					itemNode.add(locItem("Source", stored.getKey())).add(data);
					commands.add(new Node(clientId != null ? "Replace" : "Add").add("CmdID", Integer.toString(++mCmdId))
							.add(new Node("Meta").add("MetInf:Type", item.type)).add(itemNode));
				}
				if (!all) {
					for (Map.Entry<String, Long> deleted : store.deleted.entrySet()) {
						String clientId = deviceDb.serverToClient.get(deleted.getKey());
						if (deleted.getValue() > deviceDb.lastSeq && clientId != null) {
							commands.add(new Node("Delete").add("CmdID", Integer.toString(++mCmdId))
									.add(new Node("Item").add(locItem("Target", clientId)).add(locItem("Source", deleted.getKey()))));
							deviceDb.serverToClient.remove(deleted.getKey());
						}
					}
				}
			}
			Node sync = new Node("Sync").add("CmdID", Integer.toString(++mCmdId)).add(locItem("Target", a_Session.localNames.get(db)))
					.add(locItem("Source", db)).add("NumberOfChanges", Integer.toString(commands.size()));
			sync.children.addAll(commands);
			a_Reply.add(sync);
		}
	}

	private void map(Session a_Session, Node a_Map, String a_MsgId, Node a_Reply) {
		String db = a_Map.text("Target", "LocURI");
		DeviceDb deviceDb = device(a_Session.user, a_Session.device, db);
		for (Node mapItem : a_Map.all("MapItem")) {
			deviceDb.serverToClient.put(mapItem.text("Target", "LocURI"), mapItem.text("Source", "LocURI"));
		}
		a_Reply.add(status(a_MsgId, a_Map.text("CmdID"), "Map", db, a_Map.text("Source", "LocURI"), 200));
	}

	/** Runs the server: arguments port, user, password. */
	public static void main(String[] a_Args) throws IOException {
		int port = a_Args.length > 0 ? Integer.parseInt(a_Args[0]) : 18380;
		SyncMLStubServer server = new SyncMLStubServer().start(port);
		server.addUser(a_Args.length > 1 ? a_Args[1] : "user", a_Args.length > 2 ? a_Args[2] : "password");
		System.out.println("SyncML stand-in server on " + server.getUrl());
	}
}
