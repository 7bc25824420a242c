/*
 * Specializes a base XMPP service manager for the phonebook app: connection policy comes from
 * preferences, registration and credentials come from user tools, and XMPP events are mapped onto
 * local contact data. connect() does its work on a background thread: it checks the policy,
 * creates the manager under the object lock if there is none, turns the stored account into a JID
 * and connects, showing an offline notification if the connection is not up afterwards.
 * stateChanged() posts a runnable that subscribes to contacts not yet subscribed once a connection
 * opens, and writes presence updates either to the matching contact or to the own-user
 * notification. The same runnable also runs when the PB_ACTION_GET_UNSUBSCRIBED_CONTACTS broadcast
 * arrives, and close() removes any pending copy of it. Incoming messages are stored as rows in the
 * Event provider, with a notification raised only when the sender resolves to a known contact.
 */
package com.dalvato.app.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.api.ContactManager;
import com.dalvato.phonebook.tools.GenTools;
import com.dalvato.phonebook.tools.RegistrationTools;
import com.dalvato.phonebook2.R;
import com.dalvato.presence.IMPAggregatedEventListener;
import com.dalvato.presence.IMPMessage;
import com.dalvato.presence.xmpp.XMPPAggregatedEventListener;
import com.dalvato.provider.PreferencesManager;
import com.dalvato.provider.User;
import com.dalvato.provider.UserTools;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
import com.dalvato.service.im.BIMReceiver;
import com.dalvato.service.im.provider.ContactIMTools;
import com.dalvato.service.im.provider.ContactInfoTools;
import com.dalvato.service.im.provider.PresenceTools;
import com.dalvato.service.im.xmpp.BXMPPServiceManager;

import java.util.Map;

/**
 * The Phonebook XMPPServiceManager Class 
 * overrides the methods in the BusinessLayer XMPPServiceManager class
 * in order to specialize in the xmpp management. 
 */
public class PBXMPPServiceManager extends BXMPPServiceManager
	implements IMPAggregatedEventListener{

    /** Tag for output */
    private final static String TAG = "XMPPServiceManager - ";
    
    /**
     * Created in initManager() and handed to mManager; it stays null until then, which is why
     * stateChanged() checks it before updating availability or activity.
     */
    private ContactManager mContactManager;
    
    /**
     * One shared instance, so close() can cancel a pending post with removeCallbacks, which
     * matches the exact Runnable object that was posted.
     */
    final private GetUnsubscribedContactsRunnable mProcessGetUnsubscribedContacts = new GetUnsubscribedContactsRunnable();
    /**
     * Registered in initManager() so that the broadcast below reaches onReceive() and triggers the
     * unsubscribed-contacts runnable.
     */
    final private IntentFilter mIntentFilterActionGetUnsubscribedContacts = new IntentFilter(PBXMPPServiceManager.PB_ACTION_GET_UNSUBSCRIBED_CONTACTS);

    
    /** BroadcastReceiver action to get the unsubscribed contacts. */
    static public final String PB_ACTION_GET_UNSUBSCRIBED_CONTACTS = "com.dalvato.app.service.phonebook.xmppservicemanager.getunsubscribedcontacts";
    
    /** 
     * BroadcastReceiver action to reset the NewMessage notification, when a
     * conversation becomes to be displayed. 
     */
    static public final String PB_ACTION_RESET_NEW_MESSAGE_NOTIFICATION = "com.dalvato.app.service.phonebook.imservicemanager.resetnewmessagenotification";
    
    /** A Broadcast message sent to reset the NewMessage notification. */
    @Override
    public String getBroadcastMessageResetNewMessageNotification() {
    	return PB_ACTION_RESET_NEW_MESSAGE_NOTIFICATION;
    }
    
    /**
     * Initialisation of class members
     */
    @Override
	public void onCreate(final IServiceManager a_IServiceManager, final Map<String, String> a_ConfigParams,
			final Map<String, ShareObject> a_ShareObjects) {
		// Only delegates; all setup that depends on the context happens later in initManager().
		super.onCreate(a_IServiceManager, a_ConfigParams, a_ShareObjects);

	}
	
	@Override
	protected void initManager() {
		super.initManager();

		// Uses mManager right after super.initManager(), so it relies on the base call having set
		// it. Registering here is what makes stateChanged() and messageReceived() receive XMPP
		// events.
		mManager.addAggregatedEventListener(this);
		
		mContactManager = new ContactManager(mContext);
		// The manager keeps this ContactManager; connect() later writes the resolved JID into its
		// mUserId.
		mManager.setContactManager(mContactManager);
        
        // connect() runs initManager() only while mManager is null, so the receiver is registered
        // once for each manager that is created.
        mContext.registerReceiver(this, mIntentFilterActionGetUnsubscribedContacts);	
	}
    
    /*
     * (non-Javadoc)
     * @see com.dalvato.service.im.xmpp.BXMPPServiceManager#canConnectWhenWifiOff()
     */
	@Override
	protected boolean canConnectWhenWifiOff() {
		return PreferencesManager.isUseDataConnectWhenWifiOff(mContext);
	}

    /*
     * (non-Javadoc)
     * @see com.dalvato.service.im.xmpp.BXMPPServiceManager#canConnectWhileRoaming()
     */
	@Override
	protected boolean canConnectWhileRoaming() {
		return PreferencesManager.isSyncWhileRoaming(mContext);
	}
	
    /*
     * (non-Javadoc)
     * @see com.dalvato.service.im.xmpp.BXMPPServiceManager#canConnectWhenBatteryLow()
     */
	@Override
	protected boolean canConnectWhenBatteryLow() {
		// The preference says "stop when battery low", so it is negated: true means connecting is
		// still allowed.
		return !PreferencesManager.isStopSyncWhenBatteryLow(mContext);
	}

    /*
     * (non-Javadoc)
     * @see com.dalvato.service.im.xmpp.BXMPPServiceManager#isUserRegistred()
     */
	@Override
	protected boolean isUserRegistred() {
		return RegistrationTools.isLocalRegistered(mContext.getContentResolver());
	}
	
    /**
     * Get the user id from the UserTools, the mUserId or the mstrUserAccount.
     * @return the user jid
     */
    private String getUserId()
    {
		// The user id is chosen in order: the value from UserTools, then mUserId, then
		// mstrUserAccount. Whichever is chosen is normalized by ContactAccess.getJID().
		String strRet = UserTools.getUserId(mContext);
		if (TextUtils.isEmpty(strRet))
		{
			if (!TextUtils.isEmpty(mUserId))
				strRet = mUserId;
			else
				strRet = mstrUserAccount;
		}
		return ContactAccess.getJID(strRet);
    }
    
    /**
     * Connect to the XMPP server in a background thread, using the stored
     * user account and password.
     */	
    @Override
	public void connect() {
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "connect");
        
        // All connection work runs on a new thread, so connect() returns at once and callers
        // cannot assume a connection exists when it returns.
        Thread t = new Thread() {
        	public void run() {
        		// The wifi, roaming and battery policy is checked before anything else; if it
        		// refuses, the thread ends without changing the notifications.
        		if (canConnect(canConnectWhenWifiOff(), canConnectWhileRoaming(), canConnectWhenBatteryLow()) == false)
        			return;
        		
        		boolean bRegistered = isUserRegistred();
        		
                // Locks the outer instance so that two connect threads running at once cannot both
                // see a null mManager and initialize it twice, which would register the receiver
                // twice.
                synchronized (PBXMPPServiceManager.this) {
                if (mManager == null && mContext != null)
                {
                	initManager();
                	if (bRegistered)
                	{
                		// When the user is registered, an offline status notification is shown as
                		// soon as the manager is created, before the connection attempt.
                		showNotificationXmppConnection(R.drawable.status_icon_availability_offline, mContext.getText(R.string.service_xmpp_disconnected_plus), true);
                	}
                }
                }
                
    			// Account and password are read from storage only when no account is set yet, so
    			// an account that was already set is kept across calls.
    			if (mstrUserAccount == null || TextUtils.isEmpty(mstrUserAccount))
    			{
    				mstrUserAccount = getUserId();
    				mstrUserPassword = UserTools.getPassword(mContext.getContentResolver());
    				if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "connect set userAccount="+mstrUserAccount);
    			}
    			
    			if (mstrUserAccount != null && !TextUtils.isEmpty(mstrUserAccount))
    			{
                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "connect , userId = " + mstrUserAccount + ", registered = " + bRegistered);
                    
                    try
                    {
                        mbConnecting = true;
                        
                        // The account is stored back in JID form, and the same value goes to the
                        // ContactManager and to the connection call.
                        mstrUserAccount = ContactAccess.getJID(mstrUserAccount);
                        mContactManager.mUserId = mstrUserAccount;
                        
                        // isConnected() is read right after this call, so the outcome of the
                        // attempt is judged on this thread.
                        mManager.connect(
                            getConfig(), 
                            mstrUserAccount, 
                            mstrUserPassword,
                            GenTools.getDeviceID(mContext),
                            mstrXMPPServerConferenceServer);
                        
                        if (!isConnected()) {
                        	// On failure the base class's user-action filter is registered and
                        	// mObserverRegistered is set, so later user-related broadcasts reach
                        	// onReceive().
                        	mContext.registerReceiver(PBXMPPServiceManager.this, mIntentFilterActionUser);
                        	mObserverRegistered = true;
                        	
                        	// On the failure path mbConnecting is cleared here; on success it is
                        	// cleared when stateChanged() receives the connection event.
                        	mbConnecting = false;
                        	if (bRegistered)
                        	{
                        		showNotificationXmppConnection(R.drawable.status_icon_availability_offline, mContext.getText(R.string.service_xmpp_disconnected_plus), true);
                        	}
                        	else
                        	{
                        		hideNotificationXmppConnection();
                        	}
                        	NotificationStatusConnection(false);
                        } else {
                            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "connect, getUnsubscribedContact with mUserId="+mUserId);
                        }
                    }
                    catch (Exception ex)
                    {
                    	// Any exception from the attempt is only logged and handled like a failed
                    	// connection; nothing is rethrown to the caller.
                    	Log.e("PHONEBOOK", TAG + "connect", ex);
                    	
                    	mbConnecting = false;
                    	NotificationStatusConnection(false);
                    }
                    // Set after every attempt, whether it succeeded, failed or threw, but not when
                    // no account could be found.
                    mbFirstConnectionDone = true;
    			}
    			else
    			{
    				// With no account there is nothing to connect, so any connection notification
    				// is removed.
    				hideNotificationXmppConnection();
    			}
    			
        	}
        };t.start();	//... then connect.
	}
    
    /*
     * (non-Javadoc)
     * @see com.dalvato.service.im.xmpp.BXMPPServiceManager#registerContentObserver()
     */
    @Override
	protected void registerContentObserver(){
    	super.registerContentObserver();
    }
    
    /*
     * (non-Javadoc)
     * @see com.dalvato.service.im.xmpp.BXMPPServiceManager#unregisterContentObserver()
     */
    @Override
	protected void unregisterContentObserver(){
    	super.unregisterContentObserver();
    }
    
    /*
     * Called when intent are received
     * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
     */
    @Override
	public void onReceive(final Context a_Context, final Intent a_Intent) {
        if (AppConfig.DEBUG)
        {
          Log.d(
        		"PHONEBOOK",
        		TAG + "onReceive "+a_Intent.toString());
        }
        
        // Only the unsubscribed-contacts action is handled here; posting to mHandler runs the
        // runnable on the handler's thread. Every other action goes to the base receiver.
        if (a_Intent.getAction().equalsIgnoreCase(PB_ACTION_GET_UNSUBSCRIBED_CONTACTS)) {
        	mHandler.post(mProcessGetUnsubscribedContacts);
        } else {
        	super.onReceive(a_Context, a_Intent);
        }
    }
    
    /**
     * Check if the user is still registered.
     * If the user is not registered, then disconnect from the XMPP server, else connect to the XMPP server.
     */
    private void checkAccount()
    {
		// Reads the first row of the User provider. Connecting needs both userId and registered to
		// be positive. For example, with userId 5 and registered 0 while connected, it
		// disconnects; with userId 5 and registered 1 while disconnected, it calls connect().
		Cursor cursor = mContext.getContentResolver().query(
			User.CONTENT_URI,
			new String[] { 
				"_userid",
				"_registered"
			},
			null,
			null,
			"");

		if (cursor != null)
		{
			if (cursor.moveToFirst())
			{
				long userId = cursor.getLong(0);
				int registered = cursor.getInt(1);
                if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "checkAccount, userId = " + userId + ", registered = " + registered + ",connected = " + isConnected());
                if (isConnected())
                {	
    				if (userId <= 0 || registered <= 0)
    				{
    					disconnect(false);
    				}
                }
                else
                {
    				if (userId > 0 && registered > 0)
    					connect();
                }
			}
			// The cursor is closed on both paths, including when it has no rows; a null cursor
			// skips the whole check.
			cursor.close();
		}
    }

    /**
     * Close the service
     */
    @Override
	public void close() {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "close");
    	
    	// Before shutting down, every contact's availability is reset to the value 1, and a
    	// pending subscription runnable is removed so it cannot run after close.
    	ContactInfoTools.setAllAvailability(mContext, 1);
    	mHandler.removeCallbacks(mProcessGetUnsubscribedContacts);
    	super.close();
    }
    
    /*
     *  (non-Javadoc)
     * @see com.dalvato.service.im.xmpp.BXMPPServiceManager#stateChanged(int, java.lang.String, java.lang.Object[])
     */
    @Override
    public void stateChanged(int a_lEventType, String arg1, Object[] arg2) {
    	// The arg2 length only decides how many elements are logged; the handling below does not
    	// depend on it.
    	if (arg2 == null) {
    		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged " + a_lEventType + " arg1 " + arg1);
    	} else if (arg2.length >= 3) {
    		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged " + a_lEventType + " arg1 " + arg1 + " arg2 has 3 elts, arg2[0] " + arg2[0] + " arg2[1] " + arg2[1] + " arg2[2] " + arg2[2]);
    	} else if (arg2.length >= 2) {
    		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged " + a_lEventType + " arg1 " + arg1 + " arg2 has 2 elts, arg2[0] " + arg2[0] + " arg2[1] " + arg2[1]);
    	} else if (arg2.length >= 1) {
    		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged " + a_lEventType + " arg1 " + arg1 + " arg2 has 1 elt, arg2[0] " + arg2[0]);
    	}
    	
    	// Any event, of whatever type, ends the connecting state that connect() set.
    	mbConnecting = false;
    	
        if (a_lEventType == XMPPAggregatedEventListener.EventType.CONNECTION_OPENED.intValue() ||
        	a_lEventType == XMPPAggregatedEventListener.EventType.CONNECTION_RETRY_SUCCEEDED.intValue())
        {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "stateChanged CONNECTION_OPENED or CONNECTION_RETRY_SUCCEEDED");
            }
            // When a connection opens or a retry succeeds, subscription to unsubscribed contacts
            // is queued, the app is notified by broadcast, and only then is the base class told.
            mHandler.post(mProcessGetUnsubscribedContacts);
            
            mContext.sendBroadcast(new Intent("com.dalvato.phonebook.message"));
            
            super.stateChanged(a_lEventType, arg1, arg2);
        }
        else if (a_lEventType == XMPPAggregatedEventListener.EventType.XMPP_PRESENCE_CHANGED.intValue())
        {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged XMPP_PRESENCE_CHANGED " + arg1);
            
            // arg1 is a full JID; it is split into the bare id and the resource, and the resource
            // is used to store presence for each resource.
            String sUserid = ContactManager.getId(arg1);
            String sResourceid = ContactManager.getResource(arg1);
            
            if (!TextUtils.isEmpty(sUserid))
            {
                // The own id is refreshed on each presence event and compared ignoring case, so a
                // presence of the user's own JID in any letter case goes to the own-user branch.
                mUserId = getUserId();
                
                if (sUserid.compareToIgnoreCase(mUserId) != 0)
                {
                	// The contact is looked up by the full JID; only a positive ContactId with a
                	// non-null LookupKey leads to updates.
                	ContactHandle oContactHandle = ContactIMTools.getContactWithJID(mContext, arg1);
                	long lContactId = oContactHandle.ContactId;
                	if (lContactId > 0)
                	{
                	    if (oContactHandle.LookupKey != null)
                	    {   
                            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged XMPP_PRESENCE_CHANGED for one contact lContactId " + lContactId);
                	    	String strContactId = oContactHandle.LookupKey;
                	    	if (arg2 != null)
                            {
                                // arg2[0] is stored as the presence for this resource, and the
                                // contact's overall availability is then worked out again from all
                                // stored presences. A non-null arg2 is read at indexes 0 to 2.
                                PresenceTools.updatePresence(mContext, (String)arg2[0],strContactId, sResourceid);
                                ContactInfoTools.updatePresence(mContext, strContactId, PresenceTools.isAvailable(mContext, lContactId));
                                
                                // A non-empty arg2[1] is the availability mode, converted by
                                // convertMode(); a non-empty arg2[2] below is the activity text.
                                // Each update is skipped when its element is null or empty.
                                if (arg2[1] != null && !TextUtils.isEmpty((CharSequence)arg2[1]))
                                {
                                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged XMPP_PRESENCE_CHANGED avaibility " + arg2[1]);
                                    
                                	if (mContactManager != null)
                                		mContactManager.updateAvailability(strContactId, convertMode((String)arg2[1]));
                                	else
                                    if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "stateChanged XMPP_PRESENCE_CHANGED FAILED mContactManager NULL");
                                }
                                
                                if (arg2[2] != null && !TextUtils.isEmpty((CharSequence)arg2[2]))
                                {
                                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged XMPP_PRESENCE_CHANGED activity " + arg2[2]);

                                	if (mContactManager != null)
                                		mContactManager.updateActivity(strContactId, (String)arg2[2]);
                                	else
                                    if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "stateChanged XMPP_PRESENCE_CHANGED FAILED mContactManager NULL");
                                	
                                }
                            } else {
                                if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "stateChanged FAILED arg2 null");
                            }
                	    }
                	 } else {
                        if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "stateChanged cannot find contact with jid=" + arg1);
                     }
                }
                else
                {
                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged XMPP_PRESENCE_CHANGED for the own user");
                    
                    if (arg2 != null)
                        NotificationInfoUser((String)arg2[0],(String)arg2[1],(String)arg2[2]);
                    else if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "stateChanged FAILED arg2 null");
                }
            }
        }
        else
        {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "stateChanged default " + arg1);
            // Event types other than connection and presence are forwarded to the base class;
            // presence events are handled here only and are not forwarded.
            super.stateChanged(a_lEventType, arg1, arg2);
        }
    }
	
	
	@Override
	public void messageReceived(String from, String body, long when, String room) {
        // Defaults for when the sender is missing or not found: no header text, and a contact id
        // of -1, which later blocks the notification.
        String strHeader = "";
        long lContactId = -1;
        ContactAccess contact = null;
    	ContactHandle contactHandle = null;
        
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "messageReceived from " + from + " body " + body + " when " + when + " room " + room);
        
        TEvent oEvent = new TEvent();
        if (body != null)
        {
        	oEvent.Data = body;
        }
        if (from != null)
        {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "messageReceived from userid " + from);
            if (!TextUtils.isEmpty(from))
            {
            	// The sender is resolved to a contact id, which is used both for the event row and
            	// for the handle used in the notification.
            	lContactId = ContactManager.getContact(mContext, from).ContactId;
            	contactHandle = ContactAccessFactory.create(mContext, lContactId);
            	contact = ContactAccessFactory.create(mContext);
            	oEvent.setContactHandle(contactHandle);
            	oEvent.ContactId = lContactId;
                if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "messageReceived from a_ContactId " + lContactId);
                if (contact != null)
                {
                	// If a ContactAccess is available, the contact's display name becomes the
                	// notification header; otherwise the raw sender string is used.
                	strHeader = contact.getName(contactHandle);
                }
                else
                {
                    strHeader = from;
                }
            }
            else
            {
            	// An empty sender string is stored as Msisdn and used as the header, and no
            	// contact is looked up.
            	oEvent.Msisdn = from;
                strHeader = from;
                if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "messageReceived from a_ContactId " + oEvent.Msisdn);
            }
        }
        if (room != null)
        {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "messageReceived from room " + room);
            // For group chat messages the room is stored as XmppId, so a message can belong to a
            // room and still carry its sender.
            oEvent.XmppId = room;
        }
        
        // The received time is used for both the created and the modified time; the remaining
        // fields get the same fixed values for every incoming message.
        oEvent.Modified = when;
		oEvent.Created = when;
		oEvent.Type = 102;
		oEvent.Read = 1;
		oEvent.Priority = 3;
		oEvent.Status = 1;
		oEvent.ExId = -1;

        // A failed insert is only logged; it does not stop the notification step below.
        if (mContext.getContentResolver().insert(Event.CONTENT_URI, oEvent.toValues(false)) == null)
    	{
            if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "messageReceived insert failed");
    	}
        
        // A new-message notification is shown only when the sender resolved to a positive contact
        // id; unknown senders are only logged.
        if (from != null && lContactId > 0)
        {
        	BIMReceiver.notificationNewMessage(mContext, R.drawable.status_icon_msg_chat, strHeader, mContext.getText(R.string.xmpp_messagereceived), contactHandle);
        }
        else if (AppConfig.DEBUG)
        {
            Log.e("PHONEBOOK", TAG + "received message from an unknown contact, from="+from+" contactId="+lContactId);
        }
    }

    @Override
    public void messageReceived(IMPMessage msg, String room) {
    	// Unpacks the message object and uses the string overload, so both entry points store the
    	// event the same way.
    	messageReceived(msg.getFrom(), msg.getBody(), msg.getSentDateMillis(), room);
    }

	/*
     * (non-Javadoc)
     * @see com.dalvato.service.im.xmpp.BXMPPServiceManager#formatXMPPUserId(com.dalvato.contact.ContactHandle)
     */
    @Override
	protected String formatXMPPUserId(final ContactHandle a_ContactHandle) {
        String userJID = ContactIMTools.getJIDWithContact(mContext, a_ContactHandle);
        
        if ( userJID == null )
        {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "formatXMPPUserId invalid user id " + a_ContactHandle);
            }
            userJID = "";
        }
        else
        {
            if (userJID.indexOf("@", 0) == -1)
            {
            	userJID = userJID + "@" + mstrXMPPServerService;
            }
        }
        return userJID;
    }
    
    /**
        Runnable in charge of subscribing to the contacts that are not yet subscribed
     */
    private class GetUnsubscribedContactsRunnable implements Runnable {
        /**
         * Collects JIDs for contacts not yet subscribed in the server's service domain and
         * subscribes to all of them in one call. A null result means nothing is subscribed and
         * only a warning is logged.
         */
        public void run() {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "GetUnsubscribedContactsRunnable");
            ContactAccess contact = ContactAccessFactory.create(mContext);
            String[] jidTab = contact.getUnsubscribedContactPhones(mstrXMPPServerService);
            if (jidTab != null) {
	            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "GetUnsubscribedContactsRunnable: jidTab size=" + jidTab.length);
	            mManager.subscribeToBuddies(jidTab);
            } else {
	            if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG + "GetUnsubscribedContactsRunnable: jidTab is null");            	
            }
        }
    }
}
