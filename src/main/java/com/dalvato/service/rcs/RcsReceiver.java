/*
 * Connects the rest of the app to RcsManager through broadcasts. The static helpers wrap a request
 * or event in an Intent whose action starts with RcsManager's class name, and then broadcast it.
 * An instance registers itself in its constructor for those actions and turns each one into a call
 * on the manager. onReceive hands every broadcast to a new LowPriorityThread and chooses the
 * manager call by comparing the action with the known strings. Connection state goes back out as a
 * status broadcast and an ongoing notification, and an RcsAvailabilityRevokeManager keeps its
 * observers registered while a connection is reported; close() undoes the registration and drops
 * those observers.
 */
package com.dalvato.service.rcs;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook.videocall.ui.ContactCallActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.provider.UserTools;
import com.dalvato.service.im.BIMReceiver;
import com.dalvato.service.im.provider.ContactInfoTools;
import com.dalvato.tools.LowPriorityThread;

import java.util.ArrayList;

public class RcsReceiver extends BIMReceiver {

	/**
	 * The log tag is built from RcsManager's simple name, so lines logged here carry the same
	 * prefix as that class.
	 */
	private static final String TAG = RcsManager.class.getSimpleName() + " - ";

	/*
	 * CONSTANT
	 */
	private static final String ACTION_PREFIX = RcsManager.class.getName() + ".";
	/**
	 * Every action is ACTION_PREFIX plus a suffix, and ACTION_PREFIX is RcsManager's fully
	 * qualified name followed by a dot. The public actions can be referenced by other classes that
	 * build intents for this receiver.
	 */
	public static final String ACTION_SEND_INVITATION = ACTION_PREFIX + "ACTION_SEND_INVITATION";
	public static final String ACTION_SEND_NOTE = ACTION_PREFIX + "ACTION_SEND_NOTE";
	/**
	 * sendInvitation broadcasts this action, and onReceive passes it to the manager's
	 * newInvitation. ACTION_SEND_INVITATION goes to the manager's sendInvitation with a contact
	 * handle instead.
	 */
	private static final String ACTION_RECEIVE_INVITATION = ACTION_PREFIX + "ACTION_RECEIVE_INVITATION";
	public static final String ACTION_RECEIVE_PERSON_INFOS = ACTION_PREFIX + "ACTION_RECEIVE_PERSON_INFOS";

	private static final String ACTION_ADD_TO_BUDDY_LIST = ACTION_PREFIX + "ACTION_ADD_TO_BUDDY_LIST";
	private static final String ACTION_ADD_TO_BLOCKED_LIST = ACTION_PREFIX + "ACTION_ADD_TO_BLOCKED_LIST";
	private static final String ACTION_ADD_TO_REVOKED_LIST = ACTION_PREFIX + "ACTION_ADD_TO_REVOKED_LIST";
	private static final String ACTION_SEND_USER_INFO_UPDATED = ACTION_PREFIX + "ACTION_USER_INFO_UPDATE";
	private static final String ACTION_REMOVE_FROM_BLOCKED_LIST = ACTION_PREFIX + "ACTION_REMOVE_FROM_BLOCKED_LIST";

	private static final String ACTION_CONNECTED = ACTION_PREFIX + "ACTION_CONNECTED";
	private static final String ACTION_RECEIVE_MESSAGE = ACTION_PREFIX + "ACTION_RECEIVE_MESSAGE";
	private static final String ACTION_MESSAGE_SENT = ACTION_PREFIX + "ACTION_MESSAGE_SENT";
	/**
	 * publishStatus broadcasts this action, but registerReceiver does not add it to the filter, so
	 * this receiver does not handle it.
	 */
	public static final String ACTION_PUBLISH_SENT = ACTION_PREFIX + "ACTION_PUBLISH_SENT";

	public static final String ACTION_REVOKE_MISSING_CONTACTS = ACTION_PREFIX + "ACTION_REVOKE_MISSING_CONTACTS";

	private static final String ACTION_SAVE_SIP_ETAG = ACTION_PREFIX + "ACTION_SAVE_SIP_ETAG";

	public static final String ACTION_PRESENCE_CAPABILITIES = ACTION_PREFIX + "ACTION_PRESENCE_CAPABILITIES";

    private static final String ACTION_WAS_BLOCKED = ACTION_PREFIX + "ACTION_WAS_BLOCKED";

	
	/**
	 * Extra keys are plain, unprefixed strings, so any class that builds intents for the public
	 * actions must use these same keys.
	 */
	private static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	private static final String EXTRA_CONNECTED = "EXTRA_CONNECTED";
	public static final String EXTRA_ERROR = "EXTRA_ERROR";
	public static final String EXTRA_SIP_ETAG = "EXTRA_SIP_ETAG";
	
	public static final String EXTRA_CONTACT_HANDLE = "EXTRA_CONTACT_HANDLE";
	public static final String EXTRA_DO_NOT_SEND = "EXTRA_DO_NOT_SEND";
	
	private static final String EXTRA_MESSAGE_ID = "EXTRA_MESSAGE_ID";
	private static final String EXTRA_URI = "EXTRA_URI";
	private static final String EXTRA_DISPLAY_NAME = "EXTRA_DISPLAY_NAME";
	
	/**
	 * This key carries a long user id. sendUserInfoUpdated writes it, and onReceive reads it back
	 * with a default of 1.
	 */
	private static final String EXTRA_USER_URI = "EXTRA_USER_URI";
	private static final String EXTRA_USER_PHOTO_UPDATED = "EXTRA_USER_PHOTO_UPDATED";
	
	public static final String EXTRA_PERSONS = "EXTRA_PERSONS";
	private static final String EXTRA_NOTE = "EXTRA_NOTE";
	
	private static final String EXTRA_PERSON = "EXTRA_PERSON";
	public static final String EXTRA_USER = "EXTRA_USER";

	/* Members */
	private RcsManager mManager;
	/**
	 * Non-null only from an ACTION_CONNECTED that reports a connection until the next one that
	 * reports none, or until close. It is guarded by this receiver's monitor because the connected
	 * handler and close can run on different threads.
	 */
	private RcsAvailabilityRevokeManager mRcsAvailabilityRevokeManager;
	
	/*
	 * PUBLIC
	 */
	public static void addToBuddyList(Context a_Context, String a_Uri, String a_DisplayName, ContactHandle a_ContactHandle) {
		// The contact handle may be null. It is still put on the intent, and the manager receives
		// the uri, display name and null handle as given; the null case is only logged, and only
		// in debug builds.
		Intent i = new Intent(ACTION_ADD_TO_BUDDY_LIST);
		if (a_ContactHandle != null) {
			if(AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "SEND ACTION_ADD_TO_BUDDY_LIST, contact = " + a_ContactHandle.toString());
		}else{
			if(AppConfig.DEBUG)Log.e("PHONEBOOK", TAG +"SEND ACTION_ADD_TO_BUDDY_LIST, contact null ");
		}
		
		i = i.putExtra(EXTRA_DISPLAY_NAME, a_DisplayName).putExtra(EXTRA_URI, a_Uri).putExtra(EXTRA_CONTACT_HANDLE, a_ContactHandle);
		a_Context.sendBroadcast(i);
	}
	
	/**
	 * When this action carries a handle, onReceive blocks by handle. This overload and the uri
	 * overload below feed the two branches there.
	 */
	public static void block(Context a_Context, ContactHandle a_ContactHandle) {
		Intent i = new Intent(ACTION_ADD_TO_BLOCKED_LIST).putExtra(EXTRA_CONTACT_HANDLE, a_ContactHandle);
		a_Context.sendBroadcast(i);
	}
	
	/**
	 * Without a contact handle, onReceive blocks by uri and display name, and drops the request if
	 * the uri is null.
	 */
	public static void block(Context a_Context, String uri, String displayName) {
		Intent i = new Intent(ACTION_ADD_TO_BLOCKED_LIST)
		.putExtra(EXTRA_URI, uri)
		.putExtra(EXTRA_DISPLAY_NAME, displayName);

		a_Context.sendBroadcast(i);
	}

	/**
	 * onReceive ignores this request when the handle is null.
	 */
	public static void unblock(Context a_Context, ContactHandle a_ContactHandle) {
		Intent i = new Intent(ACTION_REMOVE_FROM_BLOCKED_LIST).putExtra(EXTRA_CONTACT_HANDLE, a_ContactHandle);
		a_Context.sendBroadcast(i);
	}
	
	/**
	 * onReceive ignores this request when the handle is null.
	 */
	public static void revoke(Context a_Context, ContactHandle a_ContactHandle) {
		Intent i = new Intent(ACTION_ADD_TO_REVOKED_LIST).putExtra(EXTRA_CONTACT_HANDLE, a_ContactHandle);
		a_Context.sendBroadcast(i);
	}
	
	/**
	 * Routed to the manager's newInvitation, the incoming-invitation path, and not to its
	 * sendInvitation.
	 */
	public static void sendInvitation(Context a_Context, String a_Uri, String a_DisplayName) {
		Intent i = new Intent(ACTION_RECEIVE_INVITATION).putExtra(EXTRA_DISPLAY_NAME, a_DisplayName).putExtra(EXTRA_URI, a_Uri);
		a_Context.sendBroadcast(i);
	}
	
	/**
	 * A null list arrives in onReceive as a missing extra and is skipped there.
	 */
	public static void sendPersonInfo(Context a_Context, ArrayList<PersonInfos> a_PersonInfos) {
		Intent i = new Intent(ACTION_RECEIVE_PERSON_INFOS).putParcelableArrayListExtra(EXTRA_PERSONS, a_PersonInfos);
		a_Context.sendBroadcast(i);
	}
	
	public static void sendNote(Context a_Context, String a_Note) {
		Intent i = new Intent(ACTION_SEND_NOTE).putExtra(EXTRA_NOTE, a_Note);
		a_Context.sendBroadcast(i);
	}

	/**
	 * The id goes under EXTRA_USER_URI, and onReceive reads it back with getLongExtra, using 1 as
	 * the default.
	 */
	public static void sendUserInfoUpdated(Context a_Context, long a_Id, boolean bPhotoUpdated) {
		Intent i = new Intent(ACTION_SEND_USER_INFO_UPDATED).putExtra(EXTRA_USER_URI, a_Id).putExtra(EXTRA_USER_PHOTO_UPDATED, bPhotoUpdated);
		a_Context.sendBroadcast(i);
	}
	
	public static void sendMessage(Context a_Context, Message a_Message) {
		// setPackage restricts delivery to receivers in this app's own package.
		Intent i = new Intent(ACTION_RECEIVE_MESSAGE).putExtra(EXTRA_MESSAGE, a_Message).setPackage(a_Context.getPackageName());
		a_Context.sendBroadcast(i);
	}

	public static void saveSipEtag(Context a_Context, String a_SipEtag) {
		Intent i = new Intent(ACTION_SAVE_SIP_ETAG).putExtra(EXTRA_SIP_ETAG, a_SipEtag);
		a_Context.sendBroadcast(i);
	}

	/**
	 * Broadcasts the connection state on the imservicemanager connection action, with the
	 * connected flag, the error code and an availability, and then refreshes the ongoing
	 * notification. onReceive's worker thread calls it after ACTION_CONNECTED and on a status
	 * request.
	 */
	public void notificationStatusConnection(Context a_Context, boolean a_bConnected, int a_Error)
	{
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "notificationStatusConnection : " + a_bConnected + ", error = " + a_Error);

		Intent i = new Intent("com.dalvato.app.service.phonebook.imservicemanager.connection").putExtra("statusconnection", a_bConnected).putExtra("statusconnectionerrorcode", a_Error);
		// Availability falls back to 1 while disconnected; only a connected state reads the stored
		// availability of user 1 through UserTools. For example, a disconnect with error 0
		// broadcasts statusconnection false, error 0 and availability 1.
		int iAvailability = 1;
		if (a_bConnected) {
			iAvailability = UserTools.getAvailability(a_Context, 1L);
		}
		i = i.putExtra("availability", iAvailability);
		a_Context.sendBroadcast(i);

		// The notification is only touched while a manager exists and reports that it can connect;
		// otherwise only the broadcast is sent.
		if (mManager != null && mManager.canConnect()) {
			showNotificationConnection(a_bConnected, iAvailability);
		}
	}

	/**
	 * Posts ACTION_CONNECTED instead of the status broadcast. Its handler first updates the
	 * manager and the revoke observers, and then calls notificationStatusConnection.
	 */
	public static void notificationConnected(Context a_Context, boolean a_bConnected, int a_ErrorCode) {
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "notificationStatusConnection : " + a_bConnected + ", error = " + a_ErrorCode);
		a_Context.sendBroadcast(new Intent(ACTION_CONNECTED).putExtra(EXTRA_CONNECTED,  a_bConnected).putExtra(EXTRA_ERROR, a_ErrorCode));
	}
	
	public static void messageSent(Context a_Context, String a_MessageId) {
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "messageSent : " + a_MessageId);
		a_Context.sendBroadcast(new Intent(ACTION_MESSAGE_SENT).putExtra(EXTRA_MESSAGE_ID,  a_MessageId));
	}

	/**
	 * The error string is passed as is, including null.
	 */
	public static void publishStatus(Context a_Context, String a_Error) {
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "publishSent : " + a_Error);
		a_Context.sendBroadcast(new Intent(ACTION_PUBLISH_SENT).putExtra(EXTRA_ERROR,  a_Error));
	}

	public static void presenceCapabilities(Context a_Context, String sipUri) {
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "presenceCapabilities sipUri=" + sipUri);
		a_Context.sendBroadcast(new Intent(ACTION_PRESENCE_CAPABILITIES).putExtra(EXTRA_URI, sipUri));
	}

	/**
	 * onReceive does not filter this action: the uri reaches the manager's wasBlocked whether or
	 * not it is null.
	 */
	public static void wasBlocked(Context context, String uri) {
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "wasBlocked uri=" + uri);
		context.sendBroadcast(new Intent(ACTION_WAS_BLOCKED).putExtra(EXTRA_URI, uri));
	}

	/**
	 * Registration happens inside the constructor, so the instance receives broadcasts as soon as
	 * it exists. The inherited mNotificationManager is filled in before registration so that
	 * handlers can show notifications.
	 */
	public RcsReceiver(Context a_Context, RcsManager a_Manager) {
		super(a_Context);
		mManager = a_Manager;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		registerReceiver();
	}

	/**
	 * Call this once per instance. The platform's unregisterReceiver throws
	 * IllegalArgumentException for a receiver that is not registered, so a second close fails
	 * before reaching the cleanup below. Handlers already running on their own threads are not
	 * stopped and may still call the manager.
	 */
	public void close() {
		unregisterReceiver();
		// Locks the same monitor as the ACTION_CONNECTED handler, so this null check and reset
		// cannot interleave with that handler's register or unregister.
		synchronized (this) {
			if (mRcsAvailabilityRevokeManager != null) {
				mRcsAvailabilityRevokeManager.unregisterObservers();
				mRcsAvailabilityRevokeManager = null;
			}
		}
		hideNotificationConnection();
	}

	private void registerReceiver() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "registerReceiver, " +  ACTION_RECEIVE_INVITATION);
		// Every action that onReceive dispatches must be listed here, because an action missing
		// from the filter is never delivered.
		IntentFilter filter = new IntentFilter(ACTION_RECEIVE_INVITATION);
		filter.addAction(ACTION_SEND_INVITATION);
		filter.addAction(ACTION_RECEIVE_PERSON_INFOS);
		filter.addAction(ACTION_SEND_NOTE);
		filter.addAction(ACTION_ADD_TO_BUDDY_LIST);
		filter.addAction(ACTION_ADD_TO_BLOCKED_LIST);
		filter.addAction(ACTION_ADD_TO_REVOKED_LIST);
		filter.addAction(ACTION_REMOVE_FROM_BLOCKED_LIST);
		filter.addAction(ACTION_SEND_USER_INFO_UPDATED);
		
		// These literal actions have no sender in this class. onReceive compares actions ignoring
		// case, but the filter matches actions exactly, so senders must use these strings
		// character for character.
		filter.addAction("com.dalvato.app.service.phonebook.imservicemanager.connect");
		filter.addAction("com.dalvato.app.service.phonebook.imservicemanager.getstatusconnection");
        filter.addAction("com.dalvato.app.service.phonebook.imservicemanager.user");
		filter.addAction(ACTION_CONNECTED);
		filter.addAction(ACTION_RECEIVE_MESSAGE);
		filter.addAction(ACTION_MESSAGE_SENT);
		filter.addAction("com.dalvato.app.service.phonebook.imservicemanager.resetnewmessagenotification");
		filter.addAction(ACTION_SAVE_SIP_ETAG);

		// The video call actions are defined by RcsVideoEngine and RcsVideoCallManager; this
		// receiver only relays them to the manager or to ContactCallActivity.
		filter.addAction(RcsVideoEngine.ACTION_VIDEO_CALL_ACCEPTED);
		filter.addAction(RcsVideoEngine.ACTION_VIDEO_CALL_REFUSED);
		filter.addAction(RcsVideoEngine.ACTION_VIDEO_CALL_INVITE);
		filter.addAction(RcsVideoEngine.ACTION_VIDEO_CALL_HANGUP);
		filter.addAction(RcsVideoEngine.ACTION_VIDEO_CALL_CAPABILITIES);
		filter.addAction(RcsVideoEngine.ACTION_VIDEO_CALL_STARTED);
		filter.addAction(RcsVideoCallManager.ACTION_VIDEO_CALL);

		filter.addAction(ACTION_REVOKE_MISSING_CONTACTS);
		
		filter.addAction(ACTION_PRESENCE_CAPABILITIES);
        filter.addAction(ACTION_WAS_BLOCKED);
		
		// The overload that takes a flag exists from API 33, and RECEIVER_NOT_EXPORTED keeps
		// broadcasts from other apps out. Older versions use the two-argument form, which
		// registers an exported receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(this, filter);
		}
	}

	private void unregisterReceiver() {
		mContext.unregisterReceiver(this);
	}

	/**
	 * Runs on the main thread, since no handler was given at registration. The work moves to a new
	 * LowPriorityThread for each broadcast so that onReceive returns at once. As a result, two
	 * broadcasts can be handled at the same time or finish out of order.
	 */
	@Override
	public void onReceive(Context context, final Intent a_Intent) {
		if(AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "onReceive : " + a_Intent.getAction());

		new LowPriorityThread() {
			@Override
			public void run() {
				/*
				 * ACTION_RECEIVE_INVITATION
				 */
				if(a_Intent.getAction().equalsIgnoreCase(ACTION_RECEIVE_INVITATION)) {
					String displayName = a_Intent.getStringExtra(EXTRA_DISPLAY_NAME);
					String uri = a_Intent.getStringExtra(EXTRA_URI);

					mManager.newInvitation(displayName, uri);
				}
				else if(a_Intent.getAction().equalsIgnoreCase("com.dalvato.app.service.phonebook.imservicemanager.resetnewmessagenotification")) { 
					// The extra key here is the literal "contact_handle", not
					// EXTRA_CONTACT_HANDLE, so senders of this action must use that literal.
					ContactHandle contactHandle = a_Intent.getParcelableExtra("contact_handle");
					hideNotificationNewMessageContact(contactHandle);
				}
				/*
				 * ACTION_SEND_INVITATION
				 */
				else if(a_Intent.getAction().equalsIgnoreCase(ACTION_SEND_INVITATION)) {
					ContactHandle contactHandle = a_Intent.getParcelableExtra(EXTRA_CONTACT_HANDLE);
					mManager.sendInvitation(contactHandle);
				}
				else if(a_Intent.getAction().equalsIgnoreCase(ACTION_ADD_TO_BUDDY_LIST)) {
					String displayName = a_Intent.getStringExtra(EXTRA_DISPLAY_NAME);
					String uri = a_Intent.getStringExtra(EXTRA_URI);
					ContactHandle contactHandle  = a_Intent.getParcelableExtra(EXTRA_CONTACT_HANDLE);
					if(AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "RECEIVE ACTION_ADD_TO_BUDDY_LIST, contact = " + contactHandle);
					// The handle is passed on even when it is null; only the log shows it.
					mManager.addToBuddyList(uri, displayName, contactHandle);
				}
				else if(a_Intent.getAction().equalsIgnoreCase(ACTION_ADD_TO_BLOCKED_LIST)) {
					ContactHandle contactHandle  = a_Intent.getParcelableExtra(EXTRA_CONTACT_HANDLE);
					// The handle wins when present. Otherwise the uri and display name from
					// block(uri, displayName) are used, and a request with neither does nothing.
					if (contactHandle != null) {
						mManager.block(contactHandle);
					}
					else {
						String uri = a_Intent.getStringExtra(EXTRA_URI);
						String displayName = a_Intent.getStringExtra(EXTRA_DISPLAY_NAME);
						if (uri != null) {
							mManager.block(uri, displayName);
						}
					}
				}
				else if(a_Intent.getAction().equalsIgnoreCase(ACTION_ADD_TO_REVOKED_LIST)) {
					ContactHandle contactHandle  = a_Intent.getParcelableExtra(EXTRA_CONTACT_HANDLE);
					if (contactHandle != null) {
						mManager.revoke(contactHandle);
					}
				}
				else if(a_Intent.getAction().equalsIgnoreCase(ACTION_REMOVE_FROM_BLOCKED_LIST)) {
					ContactHandle contactHandle  = a_Intent.getParcelableExtra(EXTRA_CONTACT_HANDLE);
					if (contactHandle != null) {
						mManager.unBlock(contactHandle);
					}
				}
				/*
				 * ACTION_CONNECT
				 */
				else if(a_Intent.getAction().equalsIgnoreCase("com.dalvato.app.service.phonebook.imservicemanager.connect"))
				{
					String userName = a_Intent.getStringExtra("ACCOUNT_USERNAME");
					String password = a_Intent.getStringExtra("ACCOUNT_PASSWORD");
					String privateid = a_Intent.getStringExtra("ACCOUNT_PRIVATE_ID");
					String xcapUsername = a_Intent.getStringExtra("ACCOUNT_XCAP_USERNAME");
					String xcapPassword = a_Intent.getStringExtra("ACCOUNT_XCAP_PASSWORD");

					// ACCOUNT_CHANGED defaults to false and MANUAL_MODE defaults to true, so an
					// intent without MANUAL_MODE is treated as manual.
					boolean newAccount = a_Intent.getBooleanExtra("ACCOUNT_CHANGED", false);
					boolean manualMode = a_Intent.getBooleanExtra("MANUAL_MODE", true);
					
					if(AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "ACTION_CONNECT, user = " + userName + ", newAccount = " + newAccount + ", privateid = " + privateid);
					
					// When a user name is supplied, the notification switches to disconnected
					// first, before any login or close.
					if (userName != null && userName.length() > 0) {
						showNotificationConnection(R.drawable.status_icon_availability_offline, mContext.getText(R.string.service_xmpp_disconnected), false);
					}
					
					if (mManager != null) {
						// A connect request while connected acts as a disconnect: the login is
						// reset first when the mode is manual, and then the manager is closed. No
						// login follows within the same broadcast.
						if (mManager.isConnected()) {
							if(AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "close");
							
                            if (manualMode) {
                                mManager.resetLogin();
                            }
							mManager.close();
						}
						else if (!mManager.mustWaitForConnect()) {
							// A missing or empty user name falls back to login() without
							// arguments, instead of the credentials carried by the intent.
							if(userName != null && userName.length() > 0) {
								mManager.login(userName, privateid, password, xcapUsername, xcapPassword, newAccount);
							}
							else {
								mManager.login();
							}
						}
						else {
							// While mustWaitForConnect holds, the request is only logged and
							// dropped, so the sender must send it again later.
							if(AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "Please wait a moment while disconnecting");
						}
					}
				}
				/*
				 * ACTION_GET_STATUS_CONNECTION
				 */
				else if(a_Intent.getAction().equalsIgnoreCase("com.dalvato.app.service.phonebook.imservicemanager.getstatusconnection")) {
					if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "ACTION_GET_STATUS_CONNECTION : ");
					boolean bConnected = false;
					if(mManager != null){
						bConnected = mManager.isConnected();
					}
					// Replies by broadcasting the current state with ERROR_NONE; with no manager
					// it reports disconnected.
					notificationStatusConnection(mContext, bConnected, ERROR_NONE);
				}
				/*
				 * ACTION_USER
				 */
				else if(a_Intent.getAction().equalsIgnoreCase("com.dalvato.app.service.phonebook.imservicemanager.user")) {
					if(AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "ACTION_USER : ");

					// Availability updates are dropped while disconnected. When the extra is
					// missing, availability defaults to 0.
					if (mManager != null && mManager.isConnected()) {
						int availability = a_Intent.getIntExtra("availability", 0);
						String status = a_Intent.getStringExtra("status");
						
						boolean doNotSend = a_Intent.getBooleanExtra(EXTRA_DO_NOT_SEND, false);
						
						// EXTRA_DO_NOT_SEND only skips the manager's sendActivity; the
						// notification is still refreshed with the new availability.
						if (!doNotSend) {
							mManager.sendActivity(availability, status);
						}
						
						showNotificationConnection(mManager.isConnected(), availability);
					}
					else {
						if(AppConfig.DEBUG)Log.e("PHONEBOOK", TAG + "ACTION_USER : NOT CONNECTED");
					}
				}
				/*
				 * ACTION_CONNECTED
				 */
				else if(a_Intent.getAction().equalsIgnoreCase(ACTION_CONNECTED)) {
					boolean connected = a_Intent.getBooleanExtra(EXTRA_CONNECTED, false);
					int error = a_Intent.getIntExtra(EXTRA_ERROR, 0);

					if(AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "connection : " + connected + ", error = " + error);

                    // A lost connection and a shutdown each go to their own manager call instead
                    // of setConnected. The shutdown error is cleared to ERROR_NONE, so for example
                    // connected false with ERROR_SHUTDOWN broadcasts statusconnection false with
                    // ERROR_NONE, while a lost connection keeps its code.
                    if (error == ERROR_CONNECTION_LOST) {
                        mManager.connectionLost();
                    }
                    else if (error == ERROR_SHUTDOWN) {
                        mManager.shutDown();
                        error = ERROR_NONE;
                    }
                    else {
                        mManager.setConnected(connected);
                    }

					// Observers are registered once per connected period. A repeated connected
					// event finds the field already set and does nothing, and a disconnect
					// unregisters and clears it so the next connect registers again.
					synchronized (RcsReceiver.this) {
						if (connected) {
							if (mRcsAvailabilityRevokeManager == null) {
								mRcsAvailabilityRevokeManager = RcsAvailabilityRevokeManager.getIntance(mContext);
								mRcsAvailabilityRevokeManager.registerObservers();
							}
						}
						else if (mRcsAvailabilityRevokeManager != null) {
							mRcsAvailabilityRevokeManager.unregisterObservers();
							mRcsAvailabilityRevokeManager = null;
						}
					}
					
					// The status goes out after the manager and the observers have been updated,
					// so listeners see a state that is already applied.
					notificationStatusConnection(mContext, connected, error);
				}
				/*
				 * ACTION_RECEIVE_PERSON_INFOS
				 */
				else if(a_Intent.getAction().equalsIgnoreCase(ACTION_RECEIVE_PERSON_INFOS)) {
					if(AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "ACTION_RECEIVE_PERSON_INFOS : ");

					ArrayList<PersonInfos> persons = a_Intent.getParcelableArrayListExtra(EXTRA_PERSONS);
					// A missing list is skipped, so the manager never receives null here.
					if (persons != null) {
						if(AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "ACTION_RECEIVE_PERSON_INFOS, persons.size() = " + persons.size());
						mManager.newPersonInfos(persons);
					}
				}
				/*
				 * ACTION_SEND_NOTE
				 */
				else if(a_Intent.getAction().equalsIgnoreCase(ACTION_SEND_NOTE)) {
					if(AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "ACTION_SEND_NOTE : ");

					String note = a_Intent.getStringExtra(EXTRA_NOTE);
					if (note != null) {
						mManager.sendNote(note);
					}
				}
				else if(a_Intent.getAction().equalsIgnoreCase(ACTION_SEND_USER_INFO_UPDATED)) {
					if(AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "ACTION_SEND_USER_INFO_UPDATED : ");

					// A missing id defaults to 1, the same user whose availability
					// notificationStatusConnection reads.
					long userid = a_Intent.getLongExtra(EXTRA_USER_URI, 1L);
					boolean photoUpdated = a_Intent.getBooleanExtra(EXTRA_USER_PHOTO_UPDATED, false);
					mManager.updateUserInfo(userid, photoUpdated);
				}
				else if(a_Intent.getAction().equalsIgnoreCase(ACTION_RECEIVE_MESSAGE)) {
					Message message = a_Intent.getParcelableExtra(EXTRA_MESSAGE);
					// The message is passed on even when the extra is missing and it is null.
					mManager.newMessage(message);
				}
				else if(a_Intent.getAction().equalsIgnoreCase(ACTION_MESSAGE_SENT)) {
					String messageId = a_Intent.getStringExtra(EXTRA_MESSAGE_ID);
					// A missing id is skipped, so the manager never receives null here.
					if(messageId != null) {
						mManager.messageSent(messageId);
					}
				}
				else if(a_Intent.getAction().equalsIgnoreCase(RcsVideoEngine.ACTION_VIDEO_CALL_ACCEPTED))
				{
					if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "ACTION_VIDEO_CALL_ACCEPTED");
					mManager.videoCallAnswer(true);
				}
				else if(a_Intent.getAction().equalsIgnoreCase(RcsVideoEngine.ACTION_VIDEO_CALL_REFUSED))
				{
					if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "ACTION_VIDEO_CALL_REFUSED");
					mManager.videoCallAnswer(false);
				}
				else if(a_Intent.getAction().equalsIgnoreCase(RcsVideoEngine.ACTION_VIDEO_CALL_INVITE))
				{
					String sipUri = a_Intent.getStringExtra(EXTRA_URI);
					if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "ACTION_VIDEO_CALL_INVITE, uri = " + sipUri);
					// A missing uri is logged even in release builds, because this Log.e is not
					// gated by AppConfig.DEBUG, and no call is made.
					if(sipUri != null)
					{
						mManager.inviteToVideoCall(sipUri);
					}
					else
					{
						Log.e("PHONEBOOK", TAG + "ACTION_VIDEO_CALL_INVITE, no uri");
					}
				}
				else if(a_Intent.getAction().equalsIgnoreCase(RcsVideoEngine.ACTION_VIDEO_CALL_HANGUP))
				{
					// The hang-up extra key is a literal and defaults to false when absent.
					boolean bHangPhoneCall = a_Intent.getBooleanExtra("EXTRA_HANGUP_PHONE_CALL", false);
					if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "ACTION_VIDEO_CALL_HANGUP bHangPhoneCall " + bHangPhoneCall);
					mManager.stopVideoCall(bHangPhoneCall);
				}
				else if(a_Intent.getAction().equalsIgnoreCase(RcsVideoEngine.ACTION_VIDEO_CALL_CAPABILITIES))
				{
					String sipUri = a_Intent.getStringExtra(EXTRA_URI);
					if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "ACTION_VIDEO_CALL_CAPABILITIES, uri = " + sipUri);
					// As with the invite branch, a missing uri is logged in every build and no
					// call is made.
					if(sipUri != null)
					{
						mManager.videoCallCapabilities(sipUri);
					}
					else
					{
						Log.e("PHONEBOOK", TAG + "ACTION_VIDEO_CALL_CAPABILITIES, no uri");
					}
				}
				else if (ACTION_REVOKE_MISSING_CONTACTS.equals(a_Intent.getAction())) {
					// The user id is a String here and may be null; it is passed on as is.
					String userid = a_Intent.getStringExtra(EXTRA_USER);
					mManager.revokeMissingContacts(userid);
				}
				else if (ACTION_SAVE_SIP_ETAG.equals(a_Intent.getAction())) {
					// This branch and the next two pass their extra straight to the manager
					// without checking for null.
					mManager.saveSipEtag(a_Intent.getStringExtra(EXTRA_SIP_ETAG));
				}
				else if (ACTION_PRESENCE_CAPABILITIES.equals(a_Intent.getAction())) {
					String sipUri = a_Intent.getStringExtra(EXTRA_URI);
					mManager.presenceCapabilities(sipUri);
				}
                else if (ACTION_WAS_BLOCKED.equals(a_Intent.getAction())) {
                    String sipUri = a_Intent.getStringExtra(EXTRA_URI);
                    mManager.wasBlocked(sipUri);
                }
				else if (RcsVideoEngine.ACTION_VIDEO_CALL_STARTED.equals(a_Intent.getAction())) {
					// the call screen, with the uri, remote ip and port of the call, and the contact called (or the caller of an accepted call)
					String remoteUri = a_Intent.getStringExtra(RcsVideoEngine.EXTRA_REMOTE_URI);
					// Either extra may carry the remote party, and EXTRA_REMOTE_URI wins. With
					// neither, callee stays null and the screen opens without data.
					if (remoteUri == null) remoteUri = a_Intent.getStringExtra(RcsVideoEngine.EXTRA_URI);
					ContactHandle callee = remoteUri == null ? null : ContactInfoTools.getContactHandle(mContext, remoteUri);
					// Copying the broadcast intent keeps all of its extras for the call screen,
					// and setClass makes it an explicit activity intent. FLAG_ACTIVITY_NEW_TASK
					// lets the activity start from a context that is not an activity.
					mContext.startActivity(new Intent(a_Intent).setClass(mContext, ContactCallActivity.class)
							.setData(callee == null ? null : callee.getContactBasedUri())
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
				else if (RcsVideoCallManager.ACTION_VIDEO_CALL.equals(a_Intent.getAction())) {
					// a video call can be offered to this contact: the call screen, before the call
					ContactHandle contactHandle = a_Intent.getParcelableExtra(RcsVideoCallManager.EXTRA_CONTACT_HANDLE);
					// Unlike the branch above, this builds a fresh intent, so only the uri and
					// MSISDN extras reach the screen, and the uri goes under the literal key
					// "EXTRA_URI".
					mContext.startActivity(new Intent(mContext, ContactCallActivity.class)
							.setData(contactHandle.getContactBasedUri())
							.putExtra("EXTRA_URI", a_Intent.getStringExtra(RcsVideoCallManager.EXTRA_URI))
							.putExtra(ContactCallActivity.MSISDN, a_Intent.getStringExtra(RcsVideoCallManager.EXTRA_MSISDN))
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
			}
		}.start();
	}
}
