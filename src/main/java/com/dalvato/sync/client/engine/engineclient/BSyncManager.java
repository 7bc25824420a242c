package com.dalvato.sync.client.engine.engineclient;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.connection.BConnectionFactory;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.SYNCMLENUM;
import com.dalvato.sync.client.engine.parser.WbXmlWriter;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.MD5;

import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The SyncML 1.2 exchange driver. For the databases of the sync infos it alerts the server with
 * the sync modes and anchors, sends the local changes (split over several messages above the
 * maximum message size), applies the server's changes, maps the ids of the items the server
 * added, and records the results in the last sync infos.
 */
public class BSyncManager {
	private static final String TAG = "BSyncManager - ";
	private static final String PREFS = "BSyncManager";
	private static final String PREF_SUSPENDED = "suspended";
	/** the server's last NextNonce (b64), for the auth-md5 credentials */
	private static final String PREF_NONCE = "nonce";

	/** The local side of one database in this sync. */
	private static class TDb {
		TDataBaseParameters Params;
		BDataManager Data;
		int Mode;
		String LocalName;
		int Changes;
		int Sent;
		HashMap<String, String> Maps = new HashMap<String, String>();
	}

	/** An item command sent and waiting for its status. */
	private static class TSent {
		TDb Db;
		TSyncId Id;
		int Type;
	}

	private IConnectorFactory mConnectorFactory;
	private ISyncEvent mSyncEvent;
	private BSyncInfos mSyncInfos;
	private ArrayList<TDb> mDbs = new ArrayList<TDb>();
	private BConnectionManager mConnection;
	private boolean mStop;
	private boolean mSuspendedByServer;
	private boolean mSaveSuspendInfos = true;
	private int mMsgId;
	private int mCmdId;
	private String mSessionId;
	private String mUrl;
	private HashMap<Integer, TSent> mSent = new HashMap<Integer, TSent>();
	private ArrayList<Object[]> mStatuses = new ArrayList<Object[]>();
	private int mError;
	/** true once the server accepted the credentials of this session */
	private boolean mAuthenticated;
	/** true when the server refused the credentials with an auth-md5 challenge (a new nonce) */
	private boolean mChallenged;

	/**
	 * @param a_ConnectorFactory null for an instance that only reads the saved suspend state
	 */
	public BSyncManager(IConnectorFactory a_ConnectorFactory, ISyncEvent a_SyncEvent, BSyncInfos a_SyncInfos) {
		mConnectorFactory = a_ConnectorFactory;
		mSyncEvent = a_SyncEvent;
		mSyncInfos = a_SyncInfos;
	}

	private static SharedPreferences prefs(BSyncInfos a_SyncInfos) {
		return ((Context) a_SyncInfos.getContext()).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void removeSuspendedInfos(IConnectorFactory a_ConnectorFactory, BSyncInfos a_SyncInfos) {
		prefs(a_SyncInfos).edit().remove(PREF_SUSPENDED).commit();
	}

	public void setSaveSuspendInfos(boolean a_Save) {
		mSaveSuspendInfos = a_Save;
	}

	/** @return true when a sync was interrupted and not finished since */
	public boolean isSuspended() {
		return prefs(mSyncInfos).getBoolean(PREF_SUSPENDED, false);
	}

	/** @return true when this sync was stopped by the client */
	public boolean isSuspendedByClient() {
		return mStop;
	}

	/** @return true when the server suspended this sync (alert 224) */
	public boolean isSuspendedByServer() {
		return mSuspendedByServer;
	}

	private boolean event(int a_State, int a_DbId, TSyncInf a_Inf) {
		return (mSyncEvent == null) || mSyncEvent.event(a_State, a_DbId, a_Inf);
	}

	/** Opens every database of the sync and looks for its local changes. */
	public void initialize() {
		mDbs.clear();
		Iterator it = mSyncInfos.getLastSyncInfos().getDatabases();
		int stage = 0;
		while (it != null && it.hasNext()) {
			TDataBaseParameters params = (TDataBaseParameters) it.next();
			TDb db = new TDb();
			db.Params = params;
			db.Mode = params.nSyncTask;
			HashMap parameters = new HashMap();
			parameters.put("SYNC", Boolean.TRUE);
			if (params.ConnectorParameters != null) {
				parameters.put("UI", params.ConnectorParameters);
			}
			event(CLIENTENUM.SyncState.INIT_NEXT_STAGE, stage++, null);
			try {
				db.Data = new BDataManager(mConnectorFactory, this, false, params.DbId, parameters, null, null, mSyncInfos.getContext());
				db.Data.open(db.Mode, false);
				db.LocalName = db.Data.getConnector().getLocalName();
				if (db.Mode == PARSERENUM.SyncMode.CLIENT_2WAY_SYNC && db.Data.getLastSyncDate() == 0) {
					db.Mode = PARSERENUM.SyncMode.SLOW_SYNC;
					db.Data.prepareItems();
				}
				if (sendsItems(db.Mode)) {
					db.Data.checkModifications(false);
					db.Changes = db.Data.getItemsChanges();
				}
				params.LastError = 0;
			} catch (SyncException e) {
				if (AppConfig.DEBUG) BSyncDBLogger.error(TAG + "initialize " + params.DbId, e);
				params.ItemsStatus = new HashMap();
				if (e.getExceptionType() == SyncException.DATABASE_NOT_FOUND) {
					// no connector is configured for the database: it takes no part
					params.LastError = 0;
					continue;
				}
				params.LastError = CLIENTENUM.RetCode.DATABASE_NOT_FOUND;
				db.Data = null;
			}
			params.ItemsStatus = new HashMap();
			mDbs.add(db);
			event(CLIENTENUM.SyncState.INIT_NEXT_VALUE, stage, null);
		}
	}

	/** Resumes an interrupted sync: it is run again from its start. */
	public void resume(Hashtable a_ConnectorParameters) {
		mStop = false;
		initialize();
	}

	public int[] getDbIds() {
		int[] ids = new int[mDbs.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = mDbs.get(i).Params.DbId;
		}
		return ids;
	}

	private TDb findDb(int a_DbId) {
		for (TDb db : mDbs) {
			if (db.Params.DbId == a_DbId) {
				return db;
			}
		}
		return null;
	}

	public int getNumberOfChanges(int a_DbId) {
		TDb db = findDb(a_DbId);
		return (db == null) ? 0 : db.Changes;
	}

	/** @return true when the database is empty on the device: a sync brings its items back */
	public boolean refreshIfEmptyChanges(int a_DbId) {
		TDb db = findDb(a_DbId);
		return (db != null) && (db.Data != null) && receivesItems(db.Mode) && db.Data.getConnector().getCount() == 0;
	}

	private static boolean sendsItems(int a_Mode) {
		return a_Mode == PARSERENUM.SyncMode.CLIENT_2WAY_SYNC || a_Mode == PARSERENUM.SyncMode.SLOW_SYNC || a_Mode == PARSERENUM.SyncMode.CLIENT_1WAY_SYNC || a_Mode == PARSERENUM.SyncMode.CLIENT_REFRESH_SYNC;
	}

	private static boolean receivesItems(int a_Mode) {
		return a_Mode == PARSERENUM.SyncMode.CLIENT_2WAY_SYNC || a_Mode == PARSERENUM.SyncMode.SLOW_SYNC || a_Mode == PARSERENUM.SyncMode.SERVER_1WAY_SYNC || a_Mode == PARSERENUM.SyncMode.SERVER_REFRESH_SYNC;
	}

	/** Stops the sync at the next step; a_ForceClose also cuts the connection. */
	public void stop(boolean a_ForceClose) {
		mStop = true;
		if (a_ForceClose && mConnection != null) {
			mConnection.stop();
		}
	}

	// ---------------------------------------------------------------- messages

	private WbXmlWriter startMessage() throws IOException {
		WbXmlWriter w = new WbXmlWriter(4096);
		w.startDocument(SYNCMLENUM.PAGE_SYNCML, 0, false);
		w.startElement(SYNCMLENUM.SyncML.SyncML);
		w.startElement(SYNCMLENUM.SyncML.SyncHdr);
		w.element(SYNCMLENUM.SyncML.VerDTD, "1.2");
		w.element(SYNCMLENUM.SyncML.VerProto, "SyncML/1.2");
		w.element(SYNCMLENUM.SyncML.SessionID, mSessionId);
		w.element(SYNCMLENUM.SyncML.MsgID, Integer.toString(++mMsgId));
		boolean md5 = mSyncInfos.getApplicationConfig().AUTH_MD5;
		BUserInfos user = mSyncInfos.getUserInfos();
		// auth-md5 names the user in the header's Source LocName: its credentials do not hold it
		writeTargetSource(w, mSyncInfos.getServerURL(), mSyncInfos.getClientId(), md5 ? user.getLogin() : null);
		if (!mAuthenticated) {
			byte[] login = (user.getLogin() + ":" + user.getPassword()).getBytes("UTF-8");
			byte[] cred;
			if (md5) {
				// SyncML 1.2: b64(md5(b64(md5(user:password)) ":" nonce))
				ByteArrayOutputStream digest = new ByteArrayOutputStream();
				digest.write(Base64.encodeBase64(new MD5(login).getDigest()));
				digest.write(':');
				digest.write(Base64.decodeBase64(prefs(mSyncInfos).getString(PREF_NONCE, "").getBytes("UTF-8")));
				cred = Base64.encodeBase64(new MD5(digest.toByteArray()).getDigest());
			} else {
				cred = Base64.encodeBase64(login);
			}
			w.startElement(SYNCMLENUM.SyncML.Cred);
			w.startElement(SYNCMLENUM.SyncML.Meta);
			w.element(SYNCMLENUM.MetInf.Format, "b64");
			w.element(SYNCMLENUM.MetInf.Type, md5 ? "syncml:auth-md5" : "syncml:auth-basic");
			w.endElement(SYNCMLENUM.SyncML.Meta);
			w.element(SYNCMLENUM.SyncML.Data, new String(cred, "UTF-8"));
			w.endElement(SYNCMLENUM.SyncML.Cred);
		}
		w.startElement(SYNCMLENUM.SyncML.Meta);
		w.element(SYNCMLENUM.MetInf.MaxMsgSize, Integer.toString(mSyncInfos.getMaxMsgSize()));
		w.endElement(SYNCMLENUM.SyncML.Meta);
		w.endElement(SYNCMLENUM.SyncML.SyncHdr);
		w.startElement(SYNCMLENUM.SyncML.SyncBody);
		// the statuses owed for the server's last message
		for (Object[] status : mStatuses) {
			writeStatus(w, status);
		}
		mStatuses.clear();
		return w;
	}

	private void writeStatus(WbXmlWriter a_Writer, Object[] a_Status) {
		a_Writer.startElement(SYNCMLENUM.SyncML.Status);
		a_Writer.element(SYNCMLENUM.SyncML.CmdID, Integer.toString(++mCmdId));
		a_Writer.element(SYNCMLENUM.SyncML.MsgRef, (String) a_Status[0]);
		a_Writer.element(SYNCMLENUM.SyncML.CmdRef, (String) a_Status[1]);
		a_Writer.element(SYNCMLENUM.SyncML.Cmd, (String) a_Status[2]);
		a_Writer.element(SYNCMLENUM.SyncML.TargetRef, (String) a_Status[4]);
		a_Writer.element(SYNCMLENUM.SyncML.SourceRef, (String) a_Status[5]);
		a_Writer.element(SYNCMLENUM.SyncML.Data, Integer.toString((Integer) a_Status[3]));
		a_Writer.endElement(SYNCMLENUM.SyncML.Status);
	}

	private void addStatus(String a_MsgRef, String a_CmdRef, String a_Cmd, int a_Status, String a_TargetRef, String a_SourceRef) {
		mStatuses.add(new Object[] { a_MsgRef, a_CmdRef, a_Cmd, Integer.valueOf(a_Status), a_TargetRef, a_SourceRef });
	}

	private byte[] endMessage(WbXmlWriter a_Writer, boolean a_Final) {
		if (a_Final) {
			a_Writer.emptyElement(SYNCMLENUM.SyncML.Final);
		}
		a_Writer.endElement(SYNCMLENUM.SyncML.SyncBody);
		a_Writer.endElement(SYNCMLENUM.SyncML.SyncML);
		a_Writer.endDocument();
		return a_Writer.getData();
	}

	/** Sends a message and reads the reply, following a redirection once. */
	private BSyncMLNode exchange(byte[] a_Message) throws IOException, SyncException {
		int size;
		try {
			size = mConnection.sendPackage(mUrl, a_Message);
		} catch (HttpRedirectException e) {
			mUrl = e.getUrl();
			mSyncInfos.setLastServerURL(mUrl);
			size = mConnection.sendPackage(mUrl, a_Message);
		}
		if (mStop) {
			throw new SyncException(SyncException.CONNECTION_ERROR, "stopped");
		}
		BSyncMLNode reply = BSyncMLNode.parse(mConnection.getResult(), size);
		if (reply == null) {
			throw new SyncException(SyncException.BAD_FORMAT);
		}
		return reply;
	}

	private static int toInt(String a_Value, int a_Default) {
		try {
			return Integer.parseInt(a_Value.trim());
		} catch (Exception e) {
			return a_Default;
		}
	}

	/** @return the engine return code of a SyncML status of the header, 0 when it passes */
	static int headerStatusToRetCode(int a_Status) {
		switch (a_Status) {
		case PARSERENUM.RetCode.STATUS_OK:
		case PARSERENUM.RetCode.AUTH_OK:
			return 0;
		case PARSERENUM.RetCode.NOT_AUTHORIZED:
		case PARSERENUM.RetCode.AUTHENTICATION_REQUIRED:
			return CLIENTENUM.RetCode.BAD_AUTHENTICATION;
		case PARSERENUM.RetCode.FORBIDDEN:
			return CLIENTENUM.RetCode.FORBIDDEN;
		case PARSERENUM.RetCode.SERVICE_UNAVAILABLE:
			return CLIENTENUM.RetCode.SERVICE_UNAVAILABLE;
		case PARSERENUM.RetCode.GATEWAY_TIMEOUT:
			return CLIENTENUM.RetCode.GATEWAY_TIMEOUT;
		case PARSERENUM.RetCode.ROAMING_NOT_ALLOWED:
			return CLIENTENUM.RetCode.ROAMING_NOT_ALLOWED;
		case PARSERENUM.RetCode.SIM_SWAP_FORBIDDEN:
			return CLIENTENUM.RetCode.SIM_SWAP_FORBIDDEN;
		case 603:
			return 8229;
		default:
			return CLIENTENUM.RetCode.SERVER;
		}
	}

	/** @return the engine return code of a SyncException */
	static int exceptionToRetCode(SyncException a_Exception) {
		switch (a_Exception.getExceptionType()) {
		case SyncException.UNAUTHORIZED:
			return CLIENTENUM.RetCode.BAD_AUTHENTICATION;
		case SyncException.FORBIDDEN:
			return CLIENTENUM.RetCode.FORBIDDEN;
		case SyncException.CONNECTION_ERROR:
		case SyncException.CONNECTION_NO_RETRY:
			return CLIENTENUM.RetCode.COMMUNICATION;
		default:
			return CLIENTENUM.RetCode.INTERNAL;
		}
	}

	/**
	 * Reads the header and the statuses of a server message and queues the statuses owed to it.
	 *
	 * @return 0, or the return code that ends the sync
	 */
	private int readHeaderAndStatuses(BSyncMLNode a_Reply) {
		BSyncMLNode hdr = a_Reply.child(SYNCMLENUM.SyncML.SyncHdr);
		String msgId = (hdr == null) ? "0" : hdr.text(SYNCMLENUM.SyncML.MsgID);
		String respUri = (hdr == null) ? null : hdr.text(SYNCMLENUM.SyncML.RespURI);
		if (respUri != null && respUri.length() > 0) {
			mUrl = respUri;
		}
		addStatus(msgId, "0", "SyncHdr", PARSERENUM.RetCode.STATUS_OK, null, null);
		BSyncMLNode body = a_Reply.child(SYNCMLENUM.SyncML.SyncBody);
		if (body == null) {
			return CLIENTENUM.RetCode.SERVER;
		}
		for (BSyncMLNode status : body.children(SYNCMLENUM.SyncML.Status)) {
			String cmd = status.text(SYNCMLENUM.SyncML.Cmd);
			int code = toInt(status.text(SYNCMLENUM.SyncML.Data), PARSERENUM.RetCode.COMMAND_FAILED);
			int cmdRef = toInt(status.text(SYNCMLENUM.SyncML.CmdRef), -1);
			if ("SyncHdr".equals(cmd)) {
				// the server's challenge: the nonce of the next auth-md5 credentials
				String nonce = status.text(SYNCMLENUM.SyncML.Chal, SYNCMLENUM.SyncML.Meta, SYNCMLENUM.MetInf.NextNonce);
				if (nonce != null) {
					prefs(mSyncInfos).edit().putString(PREF_NONCE, nonce).commit();
				}
				mChallenged = (nonce != null) && (code == PARSERENUM.RetCode.NOT_AUTHORIZED || code == PARSERENUM.RetCode.AUTHENTICATION_REQUIRED);
				int ret = headerStatusToRetCode(code);
				if (ret != 0) {
					return ret;
				}
				if (!mAuthenticated) {
					// the session's start: the first header status the server gives without an error
					event(CLIENTENUM.SyncState.AUTHENTICATED, 0, null);
				}
				mAuthenticated = true;
			} else if ("Alert".equals(cmd)) {
				TSent sent = mSent.remove(cmdRef);
				if (sent != null && code == PARSERENUM.RetCode.REFRESH_REQUIRED) {
					// the server lost the anchors: redo as a slow sync
					sent.Db.Mode = PARSERENUM.SyncMode.SLOW_SYNC;
				}
			} else if ("Add".equals(cmd) || "Replace".equals(cmd) || "Delete".equals(cmd)) {
				TSent sent = mSent.remove(cmdRef);
				if (sent != null && sent.Db.Data != null) {
					sent.Db.Data.itemStatus(sent.Id, status.text(SYNCMLENUM.SyncML.TargetRef), code);
					addResult(sent.Db, "s" + sent.Id._id, sent.Type, code);
				}
			}
		}
		return 0;
	}

	private void addResult(TDb a_Db, String a_Key, int a_Type, int a_Status) {
		TSyncResult result = new TSyncResult();
		result.Type = a_Type;
		result.nError = a_Status;
		a_Db.Params.ItemsStatus.put(a_Key, result);
	}

	/** Applies the server's alerts: the agreed sync mode of each database. */
	private void readAlerts(BSyncMLNode a_Body, String a_MsgId) {
		for (BSyncMLNode alert : a_Body.children(SYNCMLENUM.SyncML.Alert)) {
			int mode = toInt(alert.text(SYNCMLENUM.SyncML.Data), 0);
			BSyncMLNode item = alert.child(SYNCMLENUM.SyncML.Item);
			String target = (item == null) ? null : item.text(SYNCMLENUM.SyncML.Target, SYNCMLENUM.SyncML.LocURI);
			String source = (item == null) ? null : item.text(SYNCMLENUM.SyncML.Source, SYNCMLENUM.SyncML.LocURI);
			addStatus(a_MsgId, alert.text(SYNCMLENUM.SyncML.CmdID), "Alert", PARSERENUM.RetCode.STATUS_OK, target, source);
			if (mode == PARSERENUM.SyncMode.SUSPEND) {
				mSuspendedByServer = true;
				continue;
			}
			for (TDb db : mDbs) {
				if (db.Data != null && (db.LocalName.equals(target) || db.Params.RemoteName.equals(source))) {
					if (mode != db.Mode && PARSERENUM.SyncMode.isSlowMode(mode)) {
						db.Data.prepareItems();
						event(CLIENTENUM.SyncState.SLOW_SYNC, db.Params.DbId, null);
					}
					db.Mode = mode;
				}
			}
		}
	}

	/**
	 * Applies the server's Sync commands.
	 */
	private void readSyncs(BSyncMLNode a_Body, String a_MsgId) {
		for (BSyncMLNode sync : a_Body.children(SYNCMLENUM.SyncML.Sync)) {
			String target = sync.text(SYNCMLENUM.SyncML.Target, SYNCMLENUM.SyncML.LocURI);
			String source = sync.text(SYNCMLENUM.SyncML.Source, SYNCMLENUM.SyncML.LocURI);
			addStatus(a_MsgId, sync.text(SYNCMLENUM.SyncML.CmdID), "Sync", PARSERENUM.RetCode.STATUS_OK, target, source);
			TDb db = null;
			for (TDb d : mDbs) {
				if (d.Data != null && (d.LocalName.equals(target) || d.Params.RemoteName.equals(source))) {
					db = d;
				}
			}
			if (db == null) {
				continue;
			}
			TSyncInf inf = new TSyncInf();
			inf.ItemCount = toInt(sync.text(SYNCMLENUM.SyncML.NumberOfChanges), 0);
			event(CLIENTENUM.SyncState.RECEIVING_NUMBER_OF_CHANGES, db.Params.DbId, inf);
			for (BSyncMLNode cmd : sync.Children) {
				if (cmd.Tag != SYNCMLENUM.SyncML.Add && cmd.Tag != SYNCMLENUM.SyncML.Replace && cmd.Tag != SYNCMLENUM.SyncML.Delete) {
					continue;
				}
				String cmdName = cmd.Tag == SYNCMLENUM.SyncML.Add ? "Add" : (cmd.Tag == SYNCMLENUM.SyncML.Replace ? "Replace" : "Delete");
				String type = cmd.text(SYNCMLENUM.SyncML.Meta, SYNCMLENUM.MetInf.Type);
				for (BSyncMLNode item : cmd.children(SYNCMLENUM.SyncML.Item)) {
					String serverId = item.text(SYNCMLENUM.SyncML.Source, SYNCMLENUM.SyncML.LocURI);
					String clientId = item.text(SYNCMLENUM.SyncML.Target, SYNCMLENUM.SyncML.LocURI);
					int status;
					if (cmd.Tag == SYNCMLENUM.SyncML.Delete) {
						if (clientId == null && serverId != null) {
							clientId = db.Data.getItemIdWithSyncId(serverId);
						}
						status = db.Data.deleteEntry(clientId);
						addResult(db, "c" + clientId, CLIENTENUM.ResultType.DELETE_ON_CLIENT, status == 211 ? PARSERENUM.RetCode.STATUS_OK : status);
					} else {
						TSyncItem syncItem = new TSyncItem();
						syncItem.ServerId = serverId;
						syncItem.ClientId = clientId;
						syncItem.EncodingType = (type != null) ? type : item.text(SYNCMLENUM.SyncML.Meta, SYNCMLENUM.MetInf.Type);
						BSyncMLNode data = item.child(SYNCMLENUM.SyncML.Data);
						syncItem.Data = (data == null) ? new byte[0] : data.getBytes();
						syncItem.State = cmd.Tag == SYNCMLENUM.SyncML.Add ? 1 : 2;
						status = db.Data.replaceEntry(syncItem);
						clientId = syncItem.ClientId;
						if (status == PARSERENUM.RetCode.ADDED && serverId != null) {
							db.Maps.put(clientId, serverId);
						}
						addResult(db, "c" + (serverId != null ? serverId : clientId),
								status == PARSERENUM.RetCode.ADDED ? CLIENTENUM.ResultType.ADD_ON_CLIENT : CLIENTENUM.ResultType.UPDATE_ON_CLIENT, status);
					}
					inf.SendedItem++;
					event(CLIENTENUM.SyncState.RECEIVING_ITEMS, db.Params.DbId, inf);
					addStatus(a_MsgId, cmd.text(SYNCMLENUM.SyncML.CmdID), cmdName, status, clientId, serverId);
				}
			}
		}
	}

	/**
	 * Writes the next local changes of the databases into a message, up to the maximum size.
	 *
	 * @return true when every change is written
	 */
	private boolean writeChanges(WbXmlWriter a_Writer) throws SyncException {
		int maxSize = mSyncInfos.getMaxMsgSize();
		for (TDb db : mDbs) {
			if (db.Data == null || db.Sent < 0) {
				continue;
			}
			a_Writer.startElement(SYNCMLENUM.SyncML.Sync);
			a_Writer.element(SYNCMLENUM.SyncML.CmdID, Integer.toString(++mCmdId));
			writeTargetSource(a_Writer, db.Params.RemoteName, db.LocalName);
			boolean sends = sendsItems(db.Mode);
			if (db.Sent == 0) {
				TSyncInf inf = new TSyncInf();
				inf.ItemCount = sends ? db.Changes : 0;
				a_Writer.element(SYNCMLENUM.SyncML.NumberOfChanges, Integer.toString(inf.ItemCount));
				event(CLIENTENUM.SyncState.SENDING_NUMBER_OF_CHANGES, db.Params.DbId, inf);
			}
			boolean full = false;
			while (sends && !full) {
				TSyncId deleted = null;
				TSyncItem item = db.Data.getNextReplaced(maxSize);
				if (item == null) {
					deleted = db.Data.getNextDeleted();
					if (deleted == null) {
						break;
					}
				}
				TSent sent = new TSent();
				sent.Db = db;
				int cmdTag;
				if (item != null) {
					sent.Id = db.Data.getSentId(item.ClientId);
					boolean add = item.State == 1 || item.ServerId == null;
					cmdTag = add ? SYNCMLENUM.SyncML.Add : SYNCMLENUM.SyncML.Replace;
					sent.Type = add ? CLIENTENUM.ResultType.ADD_ON_SERVER : CLIENTENUM.ResultType.UPDATE_ON_SERVER;
				} else {
					sent.Id = deleted;
					cmdTag = SYNCMLENUM.SyncML.Delete;
					sent.Type = CLIENTENUM.ResultType.DELETE_ON_SERVER;
				}
				a_Writer.startElement(cmdTag);
				a_Writer.element(SYNCMLENUM.SyncML.CmdID, Integer.toString(++mCmdId));
				mSent.put(mCmdId, sent);
				if (item != null) {
					a_Writer.startElement(SYNCMLENUM.SyncML.Meta);
					a_Writer.element(SYNCMLENUM.MetInf.Type, item.EncodingType);
					a_Writer.endElement(SYNCMLENUM.SyncML.Meta);
				}
				a_Writer.startElement(SYNCMLENUM.SyncML.Item);
				if (sent.Id.mSyncId != null && cmdTag != SYNCMLENUM.SyncML.Add) {
					a_Writer.startElement(SYNCMLENUM.SyncML.Target);
					a_Writer.element(SYNCMLENUM.SyncML.LocURI, sent.Id.mSyncId);
					a_Writer.endElement(SYNCMLENUM.SyncML.Target);
				}
				a_Writer.startElement(SYNCMLENUM.SyncML.Source);
				a_Writer.element(SYNCMLENUM.SyncML.LocURI, sent.Id._id);
				a_Writer.endElement(SYNCMLENUM.SyncML.Source);
				if (item != null && item.Data != null) {
					a_Writer.opaqueElement(SYNCMLENUM.SyncML.Data, item.Data);
				}
				a_Writer.endElement(SYNCMLENUM.SyncML.Item);
				a_Writer.endElement(cmdTag);
				db.Sent++;
				TSyncInf inf = new TSyncInf();
				inf.ItemCount = db.Changes;
				inf.SendedItem = db.Sent;
				inf.Display = (item == null) ? null : item.Display;
				inf.ItemId = sent.Id._id;
				// the item goes whole into the message: its sent size is its size
				inf.Size = (item == null || item.Data == null) ? 0 : item.Data.length;
				inf.SendedSize = inf.Size;
				event(CLIENTENUM.SyncState.SENDING_ITEMS, db.Params.DbId, inf);
				full = a_Writer.size() >= maxSize;
			}
			a_Writer.endElement(SYNCMLENUM.SyncML.Sync);
			if (full) {
				return false;
			}
			db.Sent = -1;
		}
		return true;
	}

	/** Writes the Target and Source elements, each with its LocURI. */
	private static void writeTargetSource(WbXmlWriter a_Writer, String a_Target, String a_Source) {
		writeTargetSource(a_Writer, a_Target, a_Source, null);
	}

	/** Writes the Target and Source elements, each with its LocURI, the Source with a_SourceName as LocName. */
	private static void writeTargetSource(WbXmlWriter a_Writer, String a_Target, String a_Source, String a_SourceName) {
		a_Writer.startElement(SYNCMLENUM.SyncML.Target);
		a_Writer.element(SYNCMLENUM.SyncML.LocURI, a_Target);
		a_Writer.endElement(SYNCMLENUM.SyncML.Target);
		a_Writer.startElement(SYNCMLENUM.SyncML.Source);
		a_Writer.element(SYNCMLENUM.SyncML.LocURI, a_Source);
		if (a_SourceName != null) {
			a_Writer.element(SYNCMLENUM.SyncML.LocName, a_SourceName);
		}
		a_Writer.endElement(SYNCMLENUM.SyncML.Source);
	}

	/** Writes the Map commands of the items the server added. */
	private void writeMaps(WbXmlWriter a_Writer) {
		for (TDb db : mDbs) {
			if (db.Maps.isEmpty()) {
				continue;
			}
			a_Writer.startElement(SYNCMLENUM.SyncML.Map);
			a_Writer.element(SYNCMLENUM.SyncML.CmdID, Integer.toString(++mCmdId));
			writeTargetSource(a_Writer, db.Params.RemoteName, db.LocalName);
			for (java.util.Map.Entry<String, String> map : db.Maps.entrySet()) {
				a_Writer.startElement(SYNCMLENUM.SyncML.MapItem);
				writeTargetSource(a_Writer, map.getValue(), map.getKey());
				a_Writer.endElement(SYNCMLENUM.SyncML.MapItem);
			}
			a_Writer.endElement(SYNCMLENUM.SyncML.Map);
			db.Maps.clear();
		}
	}

	/**
	 * Runs the exchange.
	 *
	 * @return 0, or a CLIENTENUM.RetCode
	 */
	public int synchronise() {
		long start = System.currentTimeMillis();
		BLastSyncInfos last = mSyncInfos.getLastSyncInfos();
		int ret;
		mSuspendedByServer = false;
		mSent.clear();
		mStatuses.clear();
		mMsgId = 0;
		mCmdId = 0;
		mAuthenticated = false;
		mSessionId = Long.toString(start % 100000);
		mUrl = mSyncInfos.getServerURL();
		mConnection = BConnectionFactory.createConnectionManager(mSyncInfos, null, mSyncEvent, mSyncInfos.getHttpParams());
		mConnection.setSyncType(mSyncInfos.getSyncType());
		mConnection.setResume(isSuspended());
		if (mSaveSuspendInfos) {
			prefs(mSyncInfos).edit().putBoolean(PREF_SUSPENDED, true).commit();
		}
		try {
			ret = exchangeAll();
		} catch (SyncException e) {
			if (AppConfig.DEBUG) BSyncDBLogger.error(TAG + "synchronise", e);
			ret = exceptionToRetCode(e);
		} catch (IOException e) {
			if (AppConfig.DEBUG) BSyncDBLogger.error(TAG + "synchronise", e);
			ret = CLIENTENUM.RetCode.COMMUNICATION;
		}
		if (mStop) {
			ret = CLIENTENUM.RetCode.STOPPED;
		}
		boolean keepSuspended = mSaveSuspendInfos && (ret == CLIENTENUM.RetCode.COMMUNICATION || ret == CLIENTENUM.RetCode.STOPPED);
		event(CLIENTENUM.SyncState.FINALIZING, 0, null);
		for (TDb db : mDbs) {
			if (db.Data != null) {
				db.Data.close(ret == 0 ? 0 : 2, null, null, null);
			}
			if (ret != 0 && db.Params.LastError == 0) {
				db.Params.LastError = ret;
			}
		}
		if (!keepSuspended) {
			removeSuspendedInfos(mConnectorFactory, mSyncInfos);
		}
		last.setLastSyncDate(start);
		last.setLastSyncDuration(System.currentTimeMillis() - start);
		last.setLastSyncSize(mConnection.getSizeSent() + mConnection.getSizeReceived());
		last.setLastSyncError(ret);
		last.setLastSyncType(BSyncInfos.RESTORE.equals(mSyncInfos.getSyncType()) ? CLIENTENUM.SyncTypes.RESTORE
				: CLIENTENUM.SyncTypes.BACKUP);
		last.determineSyncResult();
		last.save();
		mSyncInfos.save();
		if (ret == 0) {
			mSyncInfos.unsetFirstSync();
		}
		mConnection.close();
		return ret == 0 ? last.getLastSyncError() : ret;
	}

	/** @return package 1: the alerts of the databases */
	private byte[] alertMessage() throws IOException {
		WbXmlWriter w = startMessage();
		for (TDb db : mDbs) {
			if (db.Data == null) {
				continue;
			}
			w.startElement(SYNCMLENUM.SyncML.Alert);
			w.element(SYNCMLENUM.SyncML.CmdID, Integer.toString(++mCmdId));
			TSent sent = new TSent();
			sent.Db = db;
			mSent.put(mCmdId, sent);
			w.element(SYNCMLENUM.SyncML.Data, Integer.toString(db.Mode));
			w.startElement(SYNCMLENUM.SyncML.Item);
			writeTargetSource(w, db.Params.RemoteName, db.LocalName);
			w.startElement(SYNCMLENUM.SyncML.Meta);
			w.startElement(SYNCMLENUM.MetInf.Anchor);
			w.element(SYNCMLENUM.MetInf.Last, Long.toString(db.Data.getLastAnchor()));
			w.element(SYNCMLENUM.MetInf.Next, Long.toString(db.Data.getNextAnchor()));
			w.endElement(SYNCMLENUM.MetInf.Anchor);
			w.endElement(SYNCMLENUM.SyncML.Meta);
			w.endElement(SYNCMLENUM.SyncML.Item);
			w.endElement(SYNCMLENUM.SyncML.Alert);
		}
		return endMessage(w, true);
	}

	private int exchangeAll() throws IOException, SyncException {
		event(CLIENTENUM.SyncState.CONNECTING, 0, null);
		byte[] alerts = alertMessage();
		event(CLIENTENUM.SyncState.SENDING_INFOS, 0, null);
		BSyncMLNode reply = exchange(alerts);
		int ret = readHeaderAndStatuses(reply);
		if (ret == CLIENTENUM.RetCode.BAD_AUTHENTICATION && mChallenged) {
			// auth-md5 with a nonce the server no longer takes: once again with the one it sent
			reply = exchange(alertMessage());
			ret = readHeaderAndStatuses(reply);
		}
		if (ret != 0) {
			return ret;
		}
		WbXmlWriter w;
		String msgId = reply.text(SYNCMLENUM.SyncML.SyncHdr, SYNCMLENUM.SyncML.MsgID);
		readAlerts(reply.child(SYNCMLENUM.SyncML.SyncBody), msgId);
		if (mSuspendedByServer) {
			return 0;
		}
		for (TDb db : mDbs) {
			if (db.Data == null) {
				continue;
			}
			if (db.Mode == PARSERENUM.SyncMode.SERVER_REFRESH_SYNC) {
				db.Data.deleteAll();
			}
			if (sendsItems(db.Mode)) {
				db.Data.checkModifications(PARSERENUM.SyncMode.isSlowMode(db.Mode));
				db.Changes = db.Data.getItemsChanges();
			}
		}
		// package 3: the local changes, over as many messages as they need
		boolean done = false;
		while (!done) {
			if (mStop) {
				return CLIENTENUM.RetCode.STOPPED;
			}
			w = startMessage();
			done = writeChanges(w);
			reply = exchange(endMessage(w, done));
			ret = readHeaderAndStatuses(reply);
			if (ret != 0) {
				return ret;
			}
			msgId = reply.text(SYNCMLENUM.SyncML.SyncHdr, SYNCMLENUM.SyncML.MsgID);
			if (!done) {
				// the server asks for the next message (alert 222)
				for (BSyncMLNode alert : reply.child(SYNCMLENUM.SyncML.SyncBody).children(SYNCMLENUM.SyncML.Alert)) {
					addStatus(msgId, alert.text(SYNCMLENUM.SyncML.CmdID), "Alert", PARSERENUM.RetCode.STATUS_OK, null, null);
				}
			}
		}
		// package 4: the server's changes, until its final message
		while (true) {
			BSyncMLNode body = reply.child(SYNCMLENUM.SyncML.SyncBody);
			readSyncs(body, msgId);
			boolean last = body.child(SYNCMLENUM.SyncML.Final) != null;
			if (mStop) {
				return CLIENTENUM.RetCode.STOPPED;
			}
			// package 5: statuses and maps
			w = startMessage();
			if (last) {
				writeMaps(w);
			} else {
				w.startElement(SYNCMLENUM.SyncML.Alert);
				w.element(SYNCMLENUM.SyncML.CmdID, Integer.toString(++mCmdId));
				w.element(SYNCMLENUM.SyncML.Data, Integer.toString(PARSERENUM.SyncMode.NEXT_PACKAGE));
				w.endElement(SYNCMLENUM.SyncML.Alert);
			}
			reply = exchange(endMessage(w, last));
			ret = readHeaderAndStatuses(reply);
			if (ret != 0) {
				return ret;
			}
			msgId = reply.text(SYNCMLENUM.SyncML.SyncHdr, SYNCMLENUM.SyncML.MsgID);
			if (last) {
				break;
			}
		}
		return 0;
	}
}
