/*
 * Connects the app to an RCS/SIMPLE presence server through a manager object and turns the
 * manager's callbacks into broadcasts, through RcsReceiver helpers or plain Intents. connect()
 * stores the account, sets the user's presence with updateUserInfo() and starts the manager. After
 * that, stateChanged() moves the flags mConnect, mConnected and mConnectionLost as connection
 * events arrive. Incoming presence documents, watcher lists and messages are filtered before being
 * forwarded to the app. Video calls keep their state (caller id, URIs, video engine) in fields
 * shared by the invite/answer methods and the startedCall/terminatedCall callbacks, so only one
 * call's state is held at a time.
 */
package com.dalvato.service.rcs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.common.presence.android.AndroidLogger;
import com.dalvato.presence.AbstractIMPManager;
import com.dalvato.presence.IMPAggregatedEventListener;
import com.dalvato.presence.IMPException;
import com.dalvato.presence.IMPMessage;
import com.dalvato.presence.IRCSEventListener;
import com.dalvato.presence.PresenceUtils;
import com.dalvato.presence.session.ISession;
import com.dalvato.presence.simple.SimpleConnectionConfiguration;
import com.dalvato.presence.simple.rls.IPidfDocument;
import com.dalvato.presence.simple.rls.IPidfPersonInfo;
import com.dalvato.presence.simple.rls.IRLSPresenceInfo;
import com.dalvato.presence.simple.rls.RLMIDocument;
import com.dalvato.presence.simple.rls.RLMIResource;
import com.dalvato.presence.simple.watcher.IWIWatcher;
import com.dalvato.presence.simple.watcher.IWIWatcherList;
import com.dalvato.presence.simple.watcher.IWatcherInfo;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax2.sdp.SessionDescription;

/**
 * Receives every aggregated manager event because the constructor registers this instance as the
 * listener; all state is protected so subclasses can reuse it.
 */
public class PresenceClient implements IRCSEventListener {
	/** Class TAG. */
	protected static final String TAG = PresenceClient.class.getSimpleName() + " - ";

	/**
	 * When true, the constructor builds a TestSimpleManager instead of the real SimpleManager; the
	 * value is fixed from AppConfig.ENABLE_RCS_STUB.
	 */
	protected static final boolean BOUCHON = AppConfig.ENABLE_RCS_STUB;

	/** Main simple manager. */
	protected AbstractSimpleManager mSimpleManager;

	/** Context android. */
	protected Context mContext;

	/** Caller Id = SessionId of the current call. */
	protected String mCallerId;
	/** Video engine of the current call. */
	protected RcsVideoEngine mRcsVideoEngine;
	/** Caller Sip uri. */
	protected String mCallerUri;
	/** True if requested for connect else false. */
	protected boolean mConnect;
	/** True if connected, false if disconnected. */
	protected boolean mConnected;
	/** True if requested for close else false. */
	protected boolean mClose;
	/** True if Connection Lost. */
	protected boolean mConnectionLost;
	/**
	 * Uri given to inviteToVideoCall for an outgoing call; null for an incoming call, where
	 * mCallerUri holds the peer instead.
	 */
	protected String mRemoteCallUri;

	/**
	 * Own address built by connect, e.g. login bob and domain d give sip:bob@d; it is the
	 * presentity published by updateUserInfo and the only resource accepted by watchersChanged.
	 */
	protected String mSipUri;
	/**
	 * Account credentials kept from the last connect call and passed as they are to the manager's
	 * connect.
	 */
	protected String mLogin;
	protected String mPrivateId;
	protected String mPassword;
	protected String mDomain;

	/**
	 * Sets the library-wide logger before the manager is created, then subscribes to its events;
	 * no network activity starts until connect().
	 */
	public PresenceClient(Context a_Context) {
		AbstractIMPManager.setLogger(new AndroidLogger());
		mContext = a_Context;
		mConnect = false;
		mClose = false;

		if (BOUCHON == false) {
			mSimpleManager = new SimpleManager();
		} else {
			mSimpleManager = new TestSimpleManager();
		}
		mSimpleManager.addAggregatedEventListener(this);
	}

	/**
	 * Returns the request flag, not mConnected, so it is true from the moment connect() starts
	 * until a close, error or shutdown event clears it, even before the server confirms.
	 */
	public boolean isConnected() {
		return mConnect;
	}

	/**
	 * Connection au serveur RCS.
	 *
	 * @param displayName Nom affiche.
	 * @param a_Login Le login du compte sip.
	 * @param a_PrivateId PrivateId du compte sip.
	 * @param a_Password Le mot de passe du compte sip.
	 * @param a_Domain Le domain serveur.
	 * @param a_SipEtag Dernier SIP Etag publie.
	 * @param a_Note Message
	 * @param a_PhotoUrl Url
	 * @return false si deja connecte, true sinon.
	 */
	public boolean connect(String displayName, String a_Login, String a_PrivateId, String a_Password, String a_Domain, String a_SipEtag, String a_Note,
			String a_PhotoUrl, String a_PhotoEtag, String a_Website, int a_Availability, long a_Until) {
		// The account fields and mSipUri are overwritten before the already-connected check, so
		// even a call that returns false changes the identity used later by updateUserInfo and
		// watchersChanged.
		mLogin = a_Login;
		mPrivateId = a_PrivateId;
		mPassword = a_Password;
		mDomain = a_Domain;

		mSipUri = "sip:" + a_Login + "@" + a_Domain;

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "connect with : " + mSipUri + ", session = " + a_SipEtag);
		}

		// A second connect while a request is active stops the session and returns false without
		// reconnecting; the caller has to call connect again after that.
		if (mConnect) {
			Log.e("PHONEBOOK", TAG + "connect, already connected !!!!");
			close();
			return false;
		}

		// The previous Etag goes into the manager context under the same key that close() reads
		// back from the manager's context.
		Map<String, Object> ctx = new HashMap<String, Object>();
		if (a_SipEtag != null) {
			ctx.put("lastPublishedSipEtag", a_SipEtag);
		}

		// Presence is handed to the manager before it connects, using the mSipUri just computed
		// above.
		updateUserInfo(displayName, a_Note, a_PhotoUrl, a_PhotoEtag, a_Website, a_Availability, a_Until);

		// Proxy address and port come from the private "rcs" preferences, falling back to the
		// AppConfig defaults when they were never saved.
		SharedPreferences settings = mContext.getSharedPreferences("rcs", Context.MODE_PRIVATE);
		String proxy_ip = settings.getString("proxy_ip", AppConfig.RCS_DEFAULT_PROXY_IP);
		String proxy_port = settings.getString("proxy_port", AppConfig.RCS_DEFAULT_PROXY_PORT);

		// mConnect marks a pending request; mConnected stays false until stateChanged receives
		// CONNECTION_OPENED, and mClose is reset so a later close() works again.
		mConnect = true;
		mConnected = false;
		mClose = false;
		mConnectionLost = false;
		mSimpleManager.connect(new SimpleConnectionConfiguration(proxy_ip, proxy_port, mDomain), mLogin, mPrivateId, mPassword, null, mDomain, ctx);
		return true;
	}

	/**
	 * Destruction de la connexion serveur.
	 *
	 * @return le dernier SIP Etag publie, ou null si deja ferme.
	 */
	public String close() {
		// mClose makes close idempotent: only the first call after a connect stops the session,
		// later calls return null.
		if (mClose) {
			return null;
		} else {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "close SipManager");
			}
			// The context is fetched before stopping the session so the last Etag can still be
			// read; the result is null if none was ever stored.
			Map<String, Object> ctx = mSimpleManager.getContext();
			mSimpleManager.stopRCSSession();
			mClose = true;

			return (String) ctx.get("lastPublishedSipEtag");
		}
	}

	/**
	 * Mise a jour des informations utilisateur.
	 */
	public void updateUserInfo(String displayName, String a_Note, String a_PhotoUrl, String a_PhotoEtag, String a_Website, int a_Availability,
			long a_Until) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "updateUserInfo, note = " + a_Note + ", photoUrl = " + a_PhotoUrl + ", photoEtag = " + a_PhotoEtag
					+ ", website = " + a_Website + ", availability = " + a_Availability);
		}
		// -1 means no end time; it is only replaced for availability 10.
		long until = -1;
		String overridingWillingness = null;
		// Availability 2 gives "closed", 4 gives "open", 10 gives "open" with an end time, and any
		// other value leaves the willingness null. For example, 10 with a_Until 0 becomes now +
		// RCS_HYPERAVAILABILITY_TIMEOUT, while 10 with a nonzero a_Until keeps that value.
		switch (a_Availability) {
		case 2:
			overridingWillingness = "closed";
			break;
		case 4:
			overridingWillingness = "open";
			break;
		case 10:
			overridingWillingness = "open";
			until = a_Until;

			if (until == 0) {
				long currentTimeMillis = System.currentTimeMillis();
				until = currentTimeMillis + AppConfig.RCS_HYPERAVAILABILITY_TIMEOUT;
			}
			break;

		default:
			break;
		}

		// The literal "empty" (any case) for photo url or etag is turned into null before
		// publishing.
		if (a_PhotoUrl != null && a_PhotoUrl.equalsIgnoreCase("empty")) {
			a_PhotoUrl = null;
		}
		if (a_PhotoEtag != null && a_PhotoEtag.equalsIgnoreCase("empty")) {
			a_PhotoEtag = null;
		}

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "updateUserInfo, overridingWillingness = " + overridingWillingness + ", until = "
					+ new Date(until).toString());
		}

		mSimpleManager.setDisplayName(displayName);
		mSimpleManager.setSimplePresence(mSipUri, overridingWillingness, until, a_PhotoUrl, a_PhotoEtag, a_Website, a_Note, null);
	}

	/**
	 * Send a text message.
	 *
	 * @param a_Uri URI of the destinator. This can be a tel: or a sip: URI
	 * @param a_Message Text message
	 * @return id of the sent message
	 */
	public String sendMessage(String a_Uri, String a_Message) {
		// The id is returned straight away; delivery is reported separately when stateChanged
		// receives ASYNC_MESSAGE_SENT.
		String messageId = mSimpleManager.talk(a_Uri, a_Message, null);
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "sendMessage, messageId = " + messageId);
		}
		return messageId;
	}

	/**
	 * Stops the chat with the given URI.
	 *
	 * @param uri URI of the receiver. This can be a tel: or a sip: URI
	 */
	public void sendBye(String uri) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "sendBye uri=" + uri);
		}
		mSimpleManager.stopChat(uri);
	}

	@Override
	public void presenceChanged(IRLSPresenceInfo a_Pi) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "presenceChanged = " + a_Pi.toString());
		}

		RLMIDocument rlmiDocument = a_Pi.getRlmiDocument();
		if (rlmiDocument != null && rlmiDocument.resources.size() > 0) {
			for (RLMIResource resource : rlmiDocument.resources) {
				// Only a resource that is both terminated and rejected (case-insensitive) is
				// reported as blocked.
				if ("terminated".equalsIgnoreCase(resource.instanceState) && "rejected".equalsIgnoreCase(resource.instanceReason)) {
					RcsReceiver.wasBlocked(mContext, resource.uri);
				}
			}
		}

		List<IPidfDocument> presence = a_Pi.getPresenceSet();
		if (presence != null) {
			ArrayList<PersonInfos> persons = new ArrayList<PersonInfos>();
			// Within one document the person with the newest timestamp wins. Because the test is
			// >=, ties go to the later person, and a timestamp that fails to parse counts as 0.
			// For example, parsed times 5, bad, 5 select the third person.
			for (IPidfDocument pidfDocument : presence) {
				// Seule la personne la plus recente de chaque pidf est gardee
				long latestTimestamp = 0;
				IPidfPersonInfo latestPerson = null;

				List<IPidfPersonInfo> personInfos = pidfDocument.getPersons();
				if (personInfos != null) {
					for (IPidfPersonInfo person : personInfos) {
						String timestamp = person.getTimestamp();
						long t = 0;
						try {
							t = PresenceUtils.utcToMillis(timestamp);
						} catch (ParseException e) {
							Log.e("PHONEBOOK", TAG, e);
						}
						if (t >= latestTimestamp) {
							latestTimestamp = t;
							latestPerson = person;
						}
					}
					if (latestPerson != null) {
						IPidfPersonInfo person = latestPerson;

						// The timestamp is parsed again; if it fails, t and until both stay 0 and
						// the person is still sent.
						String timestamp = person.getTimestamp();
						long t = 0;
						long until = 0;
						try {
							t = PresenceUtils.utcToMillis(timestamp);

							// An expiry of 0 is treated as no expiry; a parsed expiry earlier than
							// now makes continue skip this whole document, so that entity gets no
							// update.
							if(person.getOverridingWillingnessUntil() != null) {
								until = PresenceUtils.utcToMillis(person.getOverridingWillingnessUntil());
								if (AppConfig.DEBUG) {
									Log.d("PHONEBOOK", TAG + "presenceChanged: ignoring presence info because until=" + until
											+ " is already passed");
								}

								if (until != 0 && until < System.currentTimeMillis()) {
									continue;
								}
							}
						} catch (ParseException e) {
							Log.e("PHONEBOOK", TAG, e);
						}

						String entity = pidfDocument.getEntity();
						// until is passed both to toActivity, where a positive value selects 10,
						// and as the stored end time.
						PersonInfos pers = new PersonInfos(entity, null, t, getNote(person), person.getStatusIcon(), person.getStatusIconEtag(),
								person.getHomepage(), toActivity(person.getOverridingWillingness(), until), until);

						persons.add(pers);
					} else {
						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK", TAG + "presenceChanged, lastPerson is null");
						}
					}
				} else {
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "presenceChanged, personInfos is null");
					}
				}

			}
			// Nothing is broadcast when every document was skipped or had no persons.
			if (persons.size() > 0) {
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "presenceChanged, persons.size() = " + persons.size());
				}
				RcsReceiver.sendPersonInfo(mContext, persons);
			}
		}
	}

	/**
	 * Returns the first non-null note not starting with "in communication" (compared lowercased),
	 * or null. For example, ["In communication", "Busy"] gives "Busy".
	 */
	protected String getNote(IPidfPersonInfo a_Person) {
		String[] note = a_Person.getNote();
		if (note != null) {
			for (int i = 0; i < note.length; ++i) {
				if (note[i] != null && !note[i].toLowerCase().startsWith("in communication")) {
					return note[i];
				}
			}
		}
		return null;
	}

	/**
	 * Converti les activites de rcs pour qu'elle puisse etre comprises
	 *
	 * @param a_OverridingWillingness willingness rcs
	 * @param until fin de la willingness
	 * @return activite comprise par l'appli
	 */
	protected int toActivity(String a_OverridingWillingness, long until) {
		// Reverses updateUserInfo's mapping: "open" with a positive until gives 10, "open"
		// otherwise gives 4, and any other value, null included, gives 2.
		if ("open".equalsIgnoreCase(a_OverridingWillingness)) {
			return until > 0 ? 10 : 4;
		} else {
			return 2;
		}
	}

	@Override
	public void watchersChanged(IWatcherInfo a_Wi) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "watchersChanged = " + a_Wi.toString());
		}

		if (a_Wi.getWatcherLists() != null) {
			for (IWIWatcherList watcherList : a_Wi.getWatcherLists()) {
				if ((watcherList != null) && (watcherList.getResource() != null)) {
					if (!watcherList.getResource().equalsIgnoreCase(mSipUri)) {
						Log.e("PHONEBOOK", TAG + "bad ressource = " + watcherList.getResource());
						continue;
					}

					if (watcherList.getWatchers() != null) {
						for (IWIWatcher watcher : watcherList.getWatchers()) {
							// Both subscribe and confirm events are accepted
							if (watcher.getEvent() != null && (watcher.getEvent().equalsIgnoreCase("subscribe") || watcher.getEvent().equalsIgnoreCase("confirm"))
									&& watcher.getStatus().equalsIgnoreCase("pending")) {
								RcsReceiver.sendInvitation(mContext, watcher.getUri(), watcher.getDisplayName());
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void messageReceived(String a_From, String a_Body, long a_When, String a_Room) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "messageReceived, from = " + a_From + ", Body = " + a_Body + ", when = " + a_When + ", room = " + a_Room);
		}
	}

	@Override
	public void messageReceived(IMPMessage a_Msg, String a_Room) {
		if (a_Msg != null) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "messageReceived, msg = " + a_Msg.toString() + ", room = " + a_Room);
			}

			// Without a sent date, the current time is used
			long when = 0;
			if (a_Msg.getSentDateMillis() == 0) {
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "messageReceived, no time we set the current time");
				}
				when = System.currentTimeMillis();
			} else {
				when = a_Msg.getSentDateMillis();
			}
			RcsReceiver.sendMessage(mContext, new Message(a_Msg.getFrom(), a_Msg.getBody(), when));
		} else {
			Log.e("PHONEBOOK", TAG + "messageReceived, receive null message");
		}
	}

	@Override
	public void rosterChanged() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "rosterChanged");
		}
	}

	@Override
	public void stateChanged(int a_Type, String a_Arg1, Object[] a_Arg2) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "stateChanged, type = " + a_Type + ", arg1 = " + a_Arg1);
		}
		// The connected notification is sent once per connect: repeats are ignored through
		// mConnected, and an open event with no pending request is only logged.
		if (a_Type == IMPAggregatedEventListener.EventType.CONNECTION_OPENED.intValue()) {
			if (mConnected) {
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "stateChanged, already connected");
				}
			} else if (mConnect) {
				RcsReceiver.notificationConnected(mContext, true, RcsReceiver.ERROR_NONE);
				mConnected = true;
			} else {
				Log.e("PHONEBOOK", TAG + "stateChanged, not connected");
			}
		} else if (a_Type == IMPAggregatedEventListener.EventType.CONNECTION_CLOSED_ON_ERROR.intValue()) {
			if (mConnect) {
				RcsReceiver.notificationConnected(mContext, false, RcsReceiver.ERROR_BAD_ACCOUNT);
				mConnect = false;
				mConnected = false;
			} else {
				Log.e("PHONEBOOK", TAG + "stateChanged, not connected");
			}
		} else if (a_Type == IMPAggregatedEventListener.EventType.CONNECTION_CLOSED.intValue()) {
			if (mConnect) {
				RcsReceiver.notificationConnected(mContext, false, RcsReceiver.ERROR_NONE);
			} else {
				Log.w("PHONEBOOK", TAG + "stateChanged, not connected");
			}
			mConnect = false;
			mConnected = false;
		} else if (a_Type == IMPAggregatedEventListener.EventType.ASYNC_MESSAGE_SENT.intValue()) {
			if ((a_Arg2 != null) && (a_Arg2.length > 0)) {
				RcsReceiver.messageSent(mContext, (String) a_Arg2[0]);
			}
		} else if (a_Type == IMPAggregatedEventListener.EventType.ASYNC_PUBLISH_STATUS.intValue()) {
			RcsReceiver.saveSipEtag(mContext, a_Arg1);
			RcsReceiver.publishStatus(mContext, (String) a_Arg2[0]);
		} else if (a_Type == IMPAggregatedEventListener.EventType.STOPPING_ON_ERROR.intValue()) {
			if (mConnect || mConnected) {
				RcsReceiver.notificationConnected(mContext, false, RcsReceiver.ERROR_CONNECTION_LOST);
				mConnected = false;
				mConnectionLost = true;
			} else {
				Log.e("PHONEBOOK", TAG + "stateChanged, not connected");
			}
		} else if (a_Type == IMPAggregatedEventListener.EventType.STACK_SHUTDOWN.intValue()) {
			RcsReceiver.notificationConnected(mContext, false, RcsReceiver.ERROR_SHUTDOWN);
			mConnect = false;
			mConnectionLost = false;
			mConnected = false;
		}
	}

	@Override
	public void ringingVideocall(String a_Uri, SessionDescription a_Sd, String a_CallId) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "ringingVideocall, uri = " + a_Uri);
		}
		mCallerId = a_CallId;
		mCallerUri = a_Uri;
		mRemoteCallUri = null;

		// Incoming calls are accepted automatically
		mRcsVideoEngine = new RcsVideoEngine(false);
		mRcsVideoEngine.init(a_Sd);
		videoCallAnswer(true);
	}

	/**
	 * Uses mCallerId and mRcsVideoEngine set by ringingVideocall; failures from the manager are
	 * logged, not thrown.
	 */
	public void videoCallAnswer(boolean a_Accepted) {
		try {
			if (a_Accepted) {
				mSimpleManager.acceptVideoCall(mCallerId, mRcsVideoEngine);
			} else {
				mSimpleManager.refuseVideoCall(mCallerId);
			}
		} catch (Exception e) {
			Log.e("PHONEBOOK", TAG + "videoCall", e);
		}
	}

	/**
	 * Clears the incoming-call fields so startedCall broadcasts a null EXTRA_URI and the invited
	 * uri as EXTRA_REMOTE_URI.
	 */
	public void inviteToVideoCall(String a_SipUri) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "inviteToVideoCall, uri = " + a_SipUri);
		}
		try {
			mCallerId = null;
			mCallerUri = null;

			mRcsVideoEngine = new RcsVideoEngine(true);
			mRemoteCallUri = a_SipUri;
			mSimpleManager.inviteToVideoCall(mRemoteCallUri, mRcsVideoEngine);
		} catch (Exception e) {
			Log.e("PHONEBOOK", TAG + "inviteToVideoCall", e);
		}
	}

	@Override
	public void capabilitiesReceived(String a_Peer, String a_SDPCapabilities) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "capabilitiesReceived, uri = " + a_Peer + ", sdp = " + a_SDPCapabilities);
		}

		Intent i = new Intent(RcsVideoEngine.ACTION_CALL_CAPABILITIES);
		if ((a_SDPCapabilities != null) && (a_SDPCapabilities.contains("m=video"))) {
			i.putExtra("EXTRA_VIDEO_SUPPORTED", true);
		} else {
			i.putExtra("EXTRA_VIDEO_SUPPORTED", false);
		}

		mContext.sendBroadcast(i);
	}

	@Override
	public void startedCall(String a_CallId, ISession.SessionType a_Type) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "startedVideocall, callId = " + a_CallId + ", remoteIp = " + mRcsVideoEngine.getRemoteId() + ", CallerUri = "
					+ mCallerUri);
		}

		// Replaces the stored id with the one from the started session; stopVideoCall relies on
		// it.
		mCallerId = a_CallId;

		Intent i;
		if (mRcsVideoEngine.isSendReceive()) {
			// A dialog already exists for this call: tell the application that the video call was changed
			i = new Intent(RcsVideoEngine.ACTION_VIDEO_CALL_UPDATED);
		} else {
			// This is the first call
			i = new Intent(RcsVideoEngine.ACTION_VIDEO_CALL_STARTED);
		}

		i.putExtra("EXTRA_URI", mCallerUri);
		i.putExtra("EXTRA_REMOTE_URI", mRemoteCallUri);
		i.putExtra("EXTRA_REMOTE_IP", mRcsVideoEngine.getRemoteId());
		i.putExtra("EXTRA_REMOTE_PORT", mRcsVideoEngine.getRemotePort());
		mContext.sendBroadcast(i);
	}

	@Override
	public void terminatedCall(String a_CallId, ISession.SessionType a_Type) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "terminatedCall");
		}

		// All per-call state is dropped, so a later stopVideoCall passes a null id until a new
		// call starts.
		mRcsVideoEngine = null;
		mCallerId = null;
		mCallerUri = null;
		mRemoteCallUri = null;

		Intent i = new Intent(RcsVideoEngine.ACTION_VIDEO_CALL_TERMINATED);
		mContext.sendBroadcast(i);
	}

	/**
	 * Manager failures are logged and swallowed, like in the other call-control methods.
	 */
	public void stopVideoCall() {
		try {
			mSimpleManager.stopVideocall(mCallerId);
		} catch (Exception e) {
			Log.e("PHONEBOOK", TAG + "stopVideoCall", e);
		}
	}

	/**
	 * Results arrive asynchronously through capabilitiesReceived, which broadcasts whether the
	 * peer supports video.
	 */
	public void videoCallCapabilities(String a_SipUri) {
		try {
			mSimpleManager.discoverVideoCaps(a_SipUri);
		} catch (Exception e) {
			Log.e("PHONEBOOK", TAG + "discoverVideoCaps", e);
		}
	}

	/**
	 * Only IMPException is caught here; any other exception from the manager reaches the caller.
	 */
	public void presenceCapabilities(String uri) {
		try {
			mSimpleManager.discoverPresence(uri);
		} catch (IMPException e) {
			Log.e("PHONEBOOK", TAG + "discoverPresence", e);
		}
	}
}
