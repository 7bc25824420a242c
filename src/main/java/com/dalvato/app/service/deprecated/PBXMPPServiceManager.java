/*
 * Runs the phonebook's XMPP connection as a subclass of BXMPPServiceManager and receives its
 * aggregated events. connect() works on a new background thread: it checks the preference-based
 * connection conditions, initializes the manager once under a lock, resolves the account and
 * password, and opens the connection. stateChanged() updates the connection notifications and
 * writes contacts' presence, availability and activity to the providers. messageReceived() stores
 * each incoming chat as an Event row and raises a new-message notification. A broadcast, or an
 * opened connection, posts one shared runnable to mHandler that subscribes to contacts that are
 * not yet subscribed.
 */
package com.dalvato.app.service.deprecated;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.api.ContactManager;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook.tools.GenTools;
import com.dalvato.phonebook.tools.RegistrationTools;
import com.dalvato.phonebook.ui.MainActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.presence.IMPAggregatedEventListener;
import com.dalvato.presence.IMPMessage;
import com.dalvato.presence.xmpp.XMPPConnectionConfiguration;
import com.dalvato.provider.User;
import com.dalvato.provider.UserTools;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
import com.dalvato.service.im.BIMReceiver;
import com.dalvato.service.im.provider.ContactIMTools;
import com.dalvato.service.im.provider.ContactInfoTools;
import com.dalvato.service.im.provider.PresenceTools;
import com.dalvato.service.im.xmpp.BXMPPServiceManager;
import com.dalvato.tools.PreferencesManager;

import java.util.Map;

public class PBXMPPServiceManager  extends BXMPPServiceManager implements IMPAggregatedEventListener {

	/** Log message prefix */
	private static final String 	TAG = "XMPPServiceManager - ";
	

	/**
	 * Uses the action constant below; initManager registers this object as a receiver for it.
	 */
	private final IntentFilter 		mIntentFilterActionGetUnsubscribedContacts = new IntentFilter(PB_ACTION_GET_UNSUBSCRIBED_CONTACTS);
	/**
	 * One shared instance, so close() can drop a pending post with removeCallbacks and repeated
	 * posts reuse the same object.
	 */
	private final GetUnsubscribedContactsRunnable mProcessGetUnsubscribedContacts = new GetUnsubscribedContactsRunnable();

	/**
	 * Receiving this action makes onReceive post mProcessGetUnsubscribedContacts to mHandler.
	 */
	public static final String 		PB_ACTION_GET_UNSUBSCRIBED_CONTACTS = "com.dalvato.app.service.phonebook.xmppservicemanager.getunsubscribedcontacts";
	
	/**
	 * Null until initManager runs. It is shared with mManager, connect() writes the account JID
	 * into it, and stateChanged uses it for availability and activity updates.
	 */
	private ContactManager			mContactManager;

	@Override
	public String getBroadcastMessageResetNewMessageNotification() {
		return "com.dalvato.app.service.phonebook.imservicemanager.resetnewmessagenotification";
	}

	@Override
	public void onCreate(IServiceManager a_Controller, ServiceParserConfig.TServiceParameters a_ServiceParameters, Map a_ShareObjects) 
	{
		super.onCreate(a_Controller, a_ServiceParameters, a_ShareObjects);
	}

	
	@Override	
	protected void initManager() {
		// Must run first, because the next lines dereference mManager, and connect() calls this
		// method only while mManager is null.
		super.initManager();
		// Registers this object so the manager delivers connection, presence and message events to
		// stateChanged and messageReceived.
		mManager.addAggregatedEventListener(this);
		mContactManager = new ContactManager(mContext);		
		mManager.setContactManager(mContactManager);

		// Lets onReceive see PB_ACTION_GET_UNSUBSCRIBED_CONTACTS broadcasts.
		mContext.registerReceiver(this, mIntentFilterActionGetUnsubscribedContacts);
	}

	@Override
	protected boolean canConnectWhenWifiOff() {
		return PreferencesManager.isUseDataConnectWhenWifiOff(mContext);
	}
	
	@Override
	protected boolean canConnectWhileRoaming() {
		return PreferencesManager.isSyncWhileRoaming(mContext);
	}
	
	@Override
	protected boolean canConnectWhenBatteryLow() {
		// the preference stops the connection when the battery is low
		return !PreferencesManager.isStopSyncWhenBatteryLow(mContext);
	}
	
	@Override
	protected boolean canConnectWhileWaitingForUpdate() {
		// Always true, so a pending update never blocks a connection.
		return true;
	}
	
	@Override
	protected PendingIntent getPendingIntent() {
		// Builds an intent that opens MainActivity.
		return PendingIntent.getActivity(mContext, 0, new Intent(mContext, MainActivity.class), 0);
	}
		
	@Override
	protected boolean isUserRegistred()
	{
		// Reads the local registration flag through the content resolver.
		return RegistrationTools.isLocalRegistered(mContext.getContentResolver()); 
	}
	

	/**
	 * Takes the id from UserTools. If that is empty it falls back to mUserId, then to
	 * mstrUserAccount, and returns the result in JID form via ContactAccess.getJID. For example,
	 * an empty stored id with mUserId "alice" yields getJID("alice").
	 */
	private String getUserId() {
		String strRet = UserTools.getUserId(mContext);

		if(TextUtils.isEmpty(strRet)) {
			if(!TextUtils.isEmpty(mUserId))
				strRet = mUserId;
			else
				strRet = mstrUserAccount;
		}

		return ContactAccess.getJID(strRet);
	}

	@Override	
	public void connect()
	{
		if(AppConfig.DEBUG) Log.v("PHONEBOOK", "XMPPServiceManager - connect");
		
		// Each call starts a new thread and returns at once, so callers never learn the outcome
		// directly; it arrives through stateChanged and the notifications.
		Thread t = new Thread(){
			@Override
			public void run() {
				
				// All four preference checks feed canConnect; if it refuses, the thread ends
				// without touching the notification.
				if(canConnect(canConnectWhenWifiOff(), canConnectWhileRoaming(), canConnectWhenBatteryLow(), canConnectWhileWaitingForUpdate()))
        		{
					// Read before taking the lock, because it is used both inside the lock and in
					// the failure branch below.
					boolean bRegistered = isUserRegistred();
					
	                // Locks the outer instance so two concurrent connect threads cannot both see
	                // mManager as null and initialize twice.
	                synchronized(PBXMPPServiceManager.this) {
	                if(mManager == null && mContext != null)
			        {
	                	initManager();
			        	if(bRegistered) {
			        		showNotificationXmppConnection(R.drawable.status_icon_availability_offline, mContext.getText(R.string.service_xmpp_disconnected_plus), true);
			        	}
			        }
	                }
	                
	                // Credentials are loaded only while no account is set, so later connects reuse
	                // the account and password cached here.
	                if(mstrUserAccount == null || TextUtils.isEmpty(mstrUserAccount)) {
	                	mstrUserAccount = getUserId();
	                	mstrUserPassword = UserTools.getPassword(mContext.getContentResolver());
	                	if(AppConfig.DEBUG) Log.d("PHONEBOOK", "XMPPServiceManager - connect set userAccount=" + mstrUserAccount);
	                }
	                
					if(mstrUserAccount != null && !TextUtils.isEmpty(mstrUserAccount)) {
						if(AppConfig.DEBUG) Log.d("PHONEBOOK", "XMPPServiceManager - connect , userId = " + mstrUserAccount + ", registered = " + bRegistered);
						
			            try 
			            {
			            	// Marks an attempt as running. It is cleared on the failure paths here
			            	// and by every stateChanged event.
			            	mbConnecting = true;
			            	// Normalizes the account to JID form and hands the same value to the
			            	// contact manager.
			            	mstrUserAccount = ContactAccess.getJID(mstrUserAccount);
			            	mContactManager.mUserId = mstrUserAccount;
			            	mManager.connect(new XMPPConnectionConfiguration(getConfig()), 
        							null, 
        							mstrUserAccount, 
        							mstrUserPassword, 
        							GenTools.getDeviceID(mContext),
        							mstrXMPPServerConferenceServer,
        							null);

		                    // If the connection is still down after mManager.connect returns, it
		                    // registers for user broadcasts and flags that the receiver is now
		                    // registered. A registered user sees the offline notification; an
		                    // unregistered one sees none.
		                    if(!isConnected())
		                    {
		                        mContext.registerReceiver(PBXMPPServiceManager.this, mIntentFilterActionUser);
		                        mObserverRegistered = true;
		                        mbConnecting = false;

		                        if(bRegistered) {
		                        	showNotificationXmppConnection(R.drawable.status_icon_availability_offline, mContext.getText(R.string.service_xmpp_disconnected_plus), true);
		                        }
		                        else {
		                        	hideNotificationXmppConnection();
		                        }
		                        
		            			NotificationStatusConnection(false);
		                        
		                    }
		                    else {
		                    	if(AppConfig.DEBUG) Log.d("PHONEBOOK", "XMPPServiceManager - connect, getUnsubscribedContact with mUserId=" + mUserId);
		                    }
		                }
		                catch (Exception ex) 
		                {
		                	// A failed attempt is only logged; mbConnecting is cleared and the
		                	// status is set to disconnected.
		                	Log.e("PHONEBOOK", "XMPPServiceManager - connect", ex);
		                	mbConnecting = false;
	            			NotificationStatusConnection(false);		                }
						
			            // Set after any attempt with an account, whether or not it succeeded.
			            mbFirstConnectionDone = true;
					}		
					else {
						// Without an account, no attempt is made and the connection notification
						// is hidden.
						hideNotificationXmppConnection();
					}
				}
			}
		};

		t.start();

	}


	@Override
	protected void unregisterContentObserver() {
		super.unregisterContentObserver();
	}

	@Override
	protected void registerContentObserver() {
		super.registerContentObserver();
	}

	/**
	 * Runs on mHandler. It asks ContactAccess for the phones of contacts not yet subscribed on
	 * mstrXMPPServerService and passes them to mManager.subscribeToBuddies. A null result is only
	 * logged and nothing is subscribed.
	 */
	private class GetUnsubscribedContactsRunnable implements Runnable 
	{
		public void run() 
		{
			if(AppConfig.DEBUG) Log.d("PHONEBOOK", "XMPPServiceManager - GetUnsubscribedContactsRunnable");
			ContactAccess contactAccess = ContactAccessFactory.create(mContext);
			String jidTab[] = contactAccess.getUnsubscribedContactPhones(mstrXMPPServerService);
			
			if(jidTab != null)
			{
				if(AppConfig.DEBUG) Log.d("PHONEBOOK", "XMPPServiceManager - GetUnsubscribedContactsRunnable: jidTab size=" + jidTab.length);
				mManager.subscribeToBuddies(jidTab);
			}
            else
            {
            	if(AppConfig.DEBUG) Log.w("PHONEBOOK", "XMPPServiceManager - GetUnsubscribedContactsRunnable: jidTab is null");
            }
		}
	}

	@Override
	public void onReceive(Context a_Context, Intent a_Intent) {

		if(AppConfig.DEBUG) Log.d("PHONEBOOK", "XMPPServiceManager - onReceive " + a_Intent.toString());
		// Matches the action ignoring case; every other action goes to the base class.
		if(a_Intent.getAction().equalsIgnoreCase(PB_ACTION_GET_UNSUBSCRIBED_CONTACTS))
		{
			mHandler.post(mProcessGetUnsubscribedContacts);
		}
		else {
			super.onReceive(a_Context, a_Intent);
		}
	}
	
	/**
	 * Reconciles the connection with the first User row. When connected and either _userid or
	 * _registered is zero or less, it disconnects. When disconnected and both are positive, it
	 * connects. For example, userId 5 with registered 0 while connected leads to
	 * disconnect(false).
	 */
	private void checkAccount() {		
		Cursor cursor = mContext.getContentResolver().query(User.CONTENT_URI, new String[] {"_userid", "_registered"}, null, null, "");
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				long userId = cursor.getLong(0);
				int registered = cursor.getInt(1);
				if(AppConfig.DEBUG) Log.d("PHONEBOOK", "XMPPServiceManager - checkAccount, userId = " + userId + ", registered = " + registered + ",connected = " + isConnected());
				
				if(isConnected()) {
					if(userId <= 0 || registered <= 0) {
						disconnect(false);
					}
				}
				else {
					if(userId > 0 && registered > 0) {
						connect();
					}
				}

			}
			// Closes the cursor even when it has no rows.
			cursor.close();
		}
	}

	@Override
	public void close() {
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", "XMPPServiceManager - close");

		// Sets every contact's availability to 1 before the connection is torn down.
		ContactInfoTools.setAllAvailability(mContext, 1);
		// Removes a pending subscription run so it cannot use the manager after close.
		mHandler.removeCallbacks(mProcessGetUnsubscribedContacts);
		super.close();
	}

	/**
	 * Logs the event and clears mbConnecting for every event type. It then acts on the type and
	 * clears mbSilentMode at the end.
	 */
	@Override
	public void stateChanged(int type, String arg1, Object[] arg2) {

		
		if(arg2 == null){
			if(AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "stateChanged " + type + " arg1 " + arg1);
			}
		}
		else {
			if(arg2.length >= 3) {
				if(AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "stateChanged " + type + " arg1 " + arg1 + " arg2 has 3 elts, arg2[0] " + arg2[0] + " arg2[1] " + arg2[1] + " arg2[2] " + arg2[2]);
				}				
			}
			else if(arg2.length >= 2) {
				if(AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "stateChanged " + type + " arg1 " + arg1 + " arg2 has 2 elts, arg2[0] " + arg2[0] + " arg2[1] " + arg2[1]);
				}				
				
			}
			else if(arg2.length >= 1) {
				if(AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "stateChanged " + type + " arg1 " + arg1 + " arg2 has 1 elt, arg2[0] " + arg2[0]);
				}
			}
			
		}

		mbConnecting = false;
		
		if(type == EventType.CONNECTION_OPENED.intValue() ||
				type == EventType.CONNECTION_RETRY_SUCCEEDED.intValue())
		{
			if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged CONNECTION_OPENED or CONNECTION_RETRY_SUCCEEDED");

			// On an opened or restored connection, queues the subscription of unsubscribed
			// contacts, broadcasts the message action, and switches the notification to online.
			mHandler.post(mProcessGetUnsubscribedContacts);
			mContext.sendBroadcast(new Intent("com.dalvato.phonebook.message"));
			showNotificationXmppConnection(R.drawable.status_icon_availability_online, mContext.getText(R.string.service_xmpp_connected), true);
			NotificationStatusConnection(true);
		}
		else if(type == EventType.XMPP_PRESENCE_CHANGED.intValue()){
			
			if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged XMPP_PRESENCE_CHANGED " + arg1);			
			// Splits the event JID into its user id and resource; the resource is kept with the
			// stored presence.
			String sUserid = ContactManager.getId(arg1);
			String sResourceid = ContactManager.getResource(arg1);
			if(!TextUtils.isEmpty(sUserid)) {
				// Refreshes mUserId on every presence event, so the comparison below uses the
				// current own JID.
				mUserId = getUserId();
				
				// The case-insensitive comparison separates other users' presence from the local
				// user's own presence.
				if(sUserid.compareToIgnoreCase(mUserId) != 0) {

					ContactHandle oContactHandle = ContactIMTools.getContactWithJID(mContext, arg1);				
					long lContactId = oContactHandle.ContactId;
					// Only a contact with a positive id and a lookup key is updated. PresenceTools
					// is keyed by the numeric id, while ContactInfoTools and ContactManager take
					// the lookup key.
					if(lContactId > 0) {
						if(oContactHandle.LookupKey != null){
							if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged XMPP_PRESENCE_CHANGED for one contact lContactId " + lContactId);
							
							String strContactId = oContactHandle.LookupKey;
							if(arg2 != null){
								// arg2 is read as [0] presence, [1] availability mode and [2]
								// activity. Empty entries 1 and 2 are ignored.
								// stored under the contact id, the key isAvailable reads it by
								PresenceTools.updatePresence(mContext, (String)arg2[0], String.valueOf(lContactId), sResourceid);
								
								// Availability is recomputed from the presence just stored for
								// this contact id.
								ContactInfoTools.updatePresence(mContext, strContactId, PresenceTools.isAvailable(mContext, lContactId));
				
								// The raw mode string goes through convertMode before it reaches
								// the contact manager.
								if(arg2[1] != null && !TextUtils.isEmpty((CharSequence) arg2[1])){
									if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged XMPP_PRESENCE_CHANGED avaibility " + arg2[1]);
									
									if(mContactManager != null)
										mContactManager.updateAvailability(strContactId, convertMode((String)arg2[1]));
									else if(AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "stateChanged XMPP_PRESENCE_CHANGED FAILED mContactManager NULL");
								}
								if(arg2[2] != null && !TextUtils.isEmpty((CharSequence) arg2[2])){
									if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged XMPP_PRESENCE_CHANGED activity " + arg2[2]);
									
									if(mContactManager != null)
										mContactManager.updateActivity(strContactId, (String)arg2[2]);
									else if(AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "stateChanged XMPP_PRESENCE_CHANGED FAILED mContactManager NULL");
								}
							}
							else {								
								if(AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "stateChanged FAILED arg2 null");
							}
						}				
					}
					else {
						if(AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "stateChanged cannot find contact with jid=" + arg1);						
					}
				}
				else {
					if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged XMPP_PRESENCE_CHANGED for the own user");
					// The local user's own presence, mode and activity go to the user notification
					// instead of the contact tables.
					if(arg2 != null)
						NotificationInfoUser((String)arg2[0], (String)arg2[1], (String)arg2[2]);
				}
			}			
		} else if(type == EventType.CONNECTION_CLOSED.intValue()) {
			if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged CONNECTION_CLOSED");
			// A close caused by the battery guard shows its own message, and the flag is reset so
			// the next close uses the ordinary text.
			if(mbAutoDisconnectBattery) {
	            if(isUserRegistred()) {
	                   showNotificationXmppConnection(R.drawable.status_icon_availability_offline, mContext.getText(R.string.service_xmpp_disconnected_auto_battery), false);
	            }

	            mbAutoDisconnectBattery = false;			
			}
			else
			{
				if(isUserRegistred()) {
					showNotificationXmppConnection(R.drawable.status_icon_availability_offline, mContext.getText(R.string.service_xmpp_disconnected_plus), true);
				}
			}
			NotificationStatusConnection(false);
		} else if(type == EventType.CONNECTION_CLOSED_ON_ERROR.intValue()) {
			if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged CONNECTION_CLOSED_ON_ERROR");
			if(isUserRegistred()) {
				showNotificationXmppConnection(R.drawable.status_icon_availability_offline, mContext.getText(R.string.service_xmpp_disconnected_plus), true);
			}
			NotificationStatusConnection(false);
		} else if(type == EventType.CONNECTION_RETRY.intValue()) {
			if(AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "stateChanged CONNECTION_RETRY");
			}
			// During a retry the connection notification is hidden and the status is set to
			// disconnected.
			hideNotificationXmppConnection();
			NotificationStatusConnection(false);
		} else if(type == EventType.CONNECTION_RETRY_FAILED.intValue()) {
			if(AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "stateChanged CONNECTION_RETRY_FAILED");
			}
			if(isUserRegistred()) {
				showNotificationXmppConnection(R.drawable.status_icon_availability_offline, mContext.getText(R.string.service_xmpp_disconnected_plus), true);
			}
			NotificationStatusConnection(false);
		} else if(type == EventType.ROOM_PRESENCE_CHANGED.intValue()) {
			if(AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "stateChanged ROOM_PRESENCE_CHANGED " + arg1);
			}
		} else if(type == EventType.XMPP_PRESENCE_CHANGED.intValue()) {
			if(AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "stateChanged XMPP_PRESENCE_CHANGED " + arg1);
			}
		} else if(type == EventType.ROOM_INVITATION_RECEIVED.intValue()) {
			if(AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "stateChanged ROOM_INVITATION_RECEIVED " + arg1);
			}
		}

		mbSilentMode = false;
	}
	
	@Override
	public void messageReceived(String a_From, String a_Body, long a_When, String a_Room) {
		if(AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "messageReceived from " + a_From + " body " + a_Body + " when " + a_When + " room " + a_Room);
		}
		String header = "";
		long lContactId = -1;
		ContactHandle contactHandle = null;
		
		TEvent oEvent = new TEvent();		
		if(a_Body != null) {
			oEvent.Data = a_Body;
		}

		if(a_From != null) {

			if(AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "messageReceived from userid " + a_From);
			}
			// A non-null but empty sender skips the contact lookup; it is stored as Msisdn and
			// used as the header.
			if(!TextUtils.isEmpty(a_From)) {
				
				lContactId = ContactManager.getContact(mContext, a_From).ContactId;			
				contactHandle = ContactAccessFactory.create(mContext, lContactId);
				ContactAccess contactAccess = ContactAccessFactory.create(mContext);

				oEvent.setContactHandle(contactHandle);
				oEvent.ContactId =  lContactId;				
				if(AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "messageReceived from a_ContactId " + lContactId);
				}				
				// The header is the contact's name when ContactAccess is available, otherwise the
				// raw sender JID.
				if(contactAccess != null) {
					header = contactAccess.getName(contactHandle);
				}
				else {
					header = a_From;
				}
			}
			else {
				oEvent.Msisdn = a_From;
				header = a_From;

				if(AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "messageReceived from a_ContactId " + oEvent.Msisdn);
				}				
			}
		}
		if(a_Room != null) {
			if(AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "messageReceived from room " + a_Room);
			}
			// Group messages keep the room in XmppId.
			oEvent.XmppId = a_Room;
		}
		

		// All three timestamps take the message time.
		oEvent.Modified = a_When;
		oEvent.Created = a_When;
		oEvent.Begin = a_When;
		oEvent.Type =  103;
		oEvent.Read = 1;
		oEvent.Priority = 3;
		oEvent.Status = 1;
		oEvent.ExId = -1;

		// A failed insert is only logged; the notification step below still runs.
		Uri u = mContext.getContentResolver().insert(Event.CONTENT_URI, oEvent.toValues(false));

		if(u == null) {
			if(AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "messageReceived insert failed");
			}
		}

		if(a_From != null && lContactId > 0){

			BIMReceiver.notificationNewMessage(mContext, R.drawable.status_icon_msg_chat, 
	                header,
	                mContext.getText(R.string.xmpp_messagereceived),
	                contactHandle, a_From);
		}
		else {
			if(AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "received message from an unknown contact, from=" + a_From + " contactId=" + lContactId);						
			}
		}
	}

	@Override
	public void messageReceived(IMPMessage a_Message, String a_Room) {
		// Uses the message's sent time as the event time.
		messageReceived(a_Message.getFrom(), a_Message.getBody(), a_Message.getSentDateMillis(), a_Room);
	}


	@Override
	protected String formatXMPPUserId(ContactHandle a_ContactHandle, String a_Uri) {

		String userJID = ContactIMTools.getJIDWithContact(mContext, a_ContactHandle);
		
		if(userJID == null){
			if(AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "formatXMPPUserId invalid user id " + a_ContactHandle);
			}
			userJID = "";
		}
		else if(userJID.indexOf("@", 0) == -1) {
			userJID = userJID +  "@" + mstrXMPPServerService;
		}
		
		
		return userJID;
	}

	@Override
	protected String getActionTerminated() {
		// No terminated action is defined for this manager.
		return null;
	}	
}
