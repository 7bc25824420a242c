/*
 * Keeps an XMPP chat connection open with the credentials of the stored Facebook social network
 * account, and mirrors the chat roster, presence and incoming messages into local content
 * providers. onCreate builds the contact and social network accesses. connect() then runs a
 * background thread that checks the connection preferences, creates the presence manager once
 * under a lock, reads the first Facebook account row and starts the login. Because initManager
 * registers this object as the aggregated event listener, connection and presence events come back
 * through stateChanged and chat messages through messageReceived. On each successful
 * (re)connection the roster is synchronized into the RLS repository, with contacts resolved
 * through linked social network friends. Presence changes are written to ContactInfo rows keyed by
 * bare JID, and messages are stored as Event rows.
 */
package com.dalvato.app.service;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook.tools.GenTools;
import com.dalvato.phonebook.tools.RegistrationTools;
import com.dalvato.phonebook.ui.MainActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.presence.IActivity;
import com.dalvato.presence.IAvailability;
import com.dalvato.presence.IContactManager;
import com.dalvato.presence.IICon;
import com.dalvato.presence.IMPAggregatedEventListener;
import com.dalvato.presence.IMPMessage;
import com.dalvato.presence.IPlace;
import com.dalvato.presence.xmpp.PresenceAndSubManager;
import com.dalvato.presence.xmpp.RosterItem;
import com.dalvato.presence.xmpp.XMPPConnectionConfiguration;
import com.dalvato.provider.UserTools;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
import com.dalvato.service.im.BIMReceiver;
import com.dalvato.service.im.provider.ContactInfo;
import com.dalvato.service.im.provider.ContactInfoTools;
import com.dalvato.service.im.xmpp.BXMPPServiceManager;
import com.dalvato.service.rcs.TRlsEntries;
import com.dalvato.service.rcs.TRlsEntry;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider.AccountColumns;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider.FriendColumns;
import com.dalvato.tools.PreferencesManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Adds Facebook-specific login, roster synchronization and presence/message storage to
 * BXMPPServiceManager. The fields below are written by the connect thread and read by the event
 * callbacks.
 */
public class PBXMPPFacebookServiceManager extends BXMPPServiceManager
        implements IMPAggregatedEventListener {
    /**
     * Prefix for every log line of this class; the log tag itself is always "PHONEBOOK".
     */
    private static final String TAG = "XMPPServiceManager - ";
    /**
     * Created in onCreate and used to turn contact handles into display names; it is null until
     * onCreate has run.
     */
    private ContactAccess mContactAccess;
    /**
     * Created in onCreate; supplies the Facebook account row and the friend rows that link a
     * friend id to an address-book contact.
     */
    private SocialNetworkAccess mSocialNetworkAccess;
    /**
     * Row id of the Facebook account, set each time connect finds one. It stays 0 until then and
     * is only read by the error log in getContactHandle(TRlsEntry).
     */
    private long mSnAccountId;


    // Constructor
    /**
     * Default constructor
     */
    public PBXMPPFacebookServiceManager() {
        // All real setup happens in onCreate and initManager, so the fields stay null after
        // construction.
        super();
    }

    /**
     * Returns the same fixed broadcast action string on every call.
     */
    public String getBroadcastMessageResetNewMessageNotification() {
        return "com.dalvato.app.service.phonebook.imservicemanager.resetnewmessagenotification";
    }

    /**
     * The base onCreate runs first, and only afterwards are the accesses built from mContext.
     */
    public void onCreate(IServiceManager a_ServiceManager,
            ServiceParserConfig.TServiceParameters a_ConfigParams,
            Map a_ShareObjects) {
        super.onCreate(a_ServiceManager, a_ConfigParams, a_ShareObjects);

        mContactAccess = ContactAccessFactory.create(mContext);
        mSocialNetworkAccess = SocialNetworkAccess.create(mContext);

        // A placeholder user is saved only when no user id exists yet, so repeated onCreate calls
        // never overwrite a stored user.
        if (UserTools.getUserId(mContext) == null) {
            UserTools
                    .saveUser(mContext, null, null, "xmppfacebook", "xmppfacebook", false, true,
                            false, null, null, null, null);
        }
    }

    /**
     * Runs once per manager, from connect while mManager is null. The base call must leave
     * mManager non-null, since the next three lines dereference it. The no-subscription/no-roster
     * mode, this object as event listener and the stub ContactManager are installed before any
     * connect call on the manager.
     */
    @Override
    protected void initManager() {
        super.initManager();
        mManager.setSubRosterMode(PresenceAndSubManager.SubRosterMode.NOSUB_NOROSTER);
        mManager.addAggregatedEventListener(this);
        mManager.setContactManager(new ContactManager());
    }

    /**
     * Takes the base configuration and turns SASL authentication on; connect wraps the result in a
     * new XMPPConnectionConfiguration on each attempt.
     */
    protected ConnectionConfiguration getConfig() {
        ConnectionConfiguration connConfig = super.getConfig();
        connConfig.setSASLAuthenticationEnabled(true);
        return connConfig;
    }

    /**
     * The result is one of the four conditions that connect passes to canConnect.
     */
    protected boolean canConnectWhenWifiOff() {
        return PreferencesManager.isUseDataConnectWhenWifiOff(mContext);
    }

    protected boolean canConnectWhileRoaming() {
        return PreferencesManager.isSyncWhileRoaming(mContext);
    }

    /**
     * The return value is inverted so that canConnect receives true, meaning "allowed", when the
     * stop-on-low-battery preference is off.
     */
    protected boolean canConnectWhenBatteryLow() {
        // the preference stops the connection when the battery is low
        return !PreferencesManager.isStopSyncWhenBatteryLow(mContext);
    }

    /**
     * Decides whether the offline notification is shown after a failure or a disconnect;
     * unregistered users get no offline notification.
     */
    protected boolean isUserRegistred() {
        return RegistrationTools.isLocalRegistered(mContext
                .getContentResolver());
    }

    /*
     * Connects in a background thread, using the credentials of the
     * Facebook social network account.
     */
    public void connect() {
        // The thread passes this instance to registerReceiver, so it needs a named reference to
        // the outer object.
        final PBXMPPFacebookServiceManager manager = this;
        // The provider queries and the network login run off the caller's thread.
        final Thread t = new Thread() {
            public void run() {
                // If any condition refuses the connection, the thread ends here without setting
                // mbFirstConnectionDone.
                if (!canConnect(canConnectWhenWifiOff(),
                        canConnectWhileRoaming(), canConnectWhenBatteryLow(),
                        canConnectWhileWaitingForUpdate())) {
                    return;
                }

                // Registration is read once, before the lock, and the same value is used for both
                // notification choices below.
                final boolean bRegistered = isUserRegistred();

                // Locking on the outer instance keeps two overlapping connect threads from both
                // seeing mManager as null and building two managers.
                synchronized (PBXMPPFacebookServiceManager.this) {
                if (mManager == null && mContext != null) {
                    initManager();

                    // Until the login succeeds, a registered user sees the offline icon with the
                    // disconnected text.
                    if (bRegistered)
                        showNotificationXmppConnection(
                                R.drawable.status_icon_availability_offline,
                                mContext.getText(R.string.service_xmpp_disconnected_plus),
                                true);
                }
                }

                // get user's credentials
                try {
                    // Only the first Facebook account row is used, even if the query returns
                    // several.
                    Cursor c = mSocialNetworkAccess
                            .getAccountsByType(SocialNetworkType.FACEBOOK);

                    if (c != null && c.moveToFirst()) {
                        // Remembered only for diagnostics in getContactHandle(TRlsEntry).
                        mSnAccountId = c.getLong(AccountColumns.INDEX_ID);

                        // The six credential columns and the account id column go into the
                        // Credentials object in column order; only credentials1 and credentials6
                        // are used below.
                        final Credentials credentialsFacebook =
                                new Credentials(c.getString(AccountColumns.INDEX_CREDENTIALS1),
                                        c.getString(AccountColumns.INDEX_CREDENTIALS2), c.getString(AccountColumns.INDEX_CREDENTIALS3),
                                        c.getString(AccountColumns.INDEX_CREDENTIALS4), c.getString(AccountColumns.INDEX_CREDENTIALS5),
                                        c.getString(AccountColumns.INDEX_CREDENTIALS6), c.getString(AccountColumns.INDEX_ACCOUNT_ID));

                        // Log in as the Facebook user (-<uid>) with the account's access token.
                        mstrUserAccount = "-" + credentialsFacebook.credentials1;
                        mstrUserPassword = credentialsFacebook.credentials6;

                        // Set before the blocking login; it is cleared again on the failure paths
                        // here or by the next stateChanged event.
                        mbConnecting = true;
                        // The cursor is closed before the network call so it is not held open
                        // during the login.
                        c.close();
                        if (AppConfig.DEBUG)
                            Log.d("PHONEBOOK", TAG + "sessionKey and secretKey set");
                        // The device id is passed as the XMPP resource, the same value that
                        // ContactManager.getResource returns.
                        mManager.connect(new XMPPConnectionConfiguration(
                                getConfig()),
                                null,
                                mstrUserAccount,
                                mstrUserPassword,
                                GenTools.getDeviceID(mContext),
                                mstrXMPPServerConferenceServer,
                                null
                        );

                        // Checked right after connect returns. When the login did not succeed, the
                        // instance registers as a receiver for mIntentFilterActionUser and records
                        // it in mObserverRegistered.
                        if (!isConnected()) {
                            mContext.registerReceiver(manager,
                                    mIntentFilterActionUser);
                            mObserverRegistered = true;
                            mbConnecting = false;
                            if (bRegistered)
                                showNotificationXmppConnection(
                                        R.drawable.status_icon_availability_offline,
                                        mContext.getText(R.string.service_xmpp_disconnected_plus),
                                        true);
                            else
                                hideNotificationXmppConnection();

                            // Reports the disconnected state in every failed-login case, whether
                            // or not the user is registered.
                            NotificationStatusConnection(false);
                        } else {
                            // On success only a log line is written; the roster sync and the
                            // online notification happen in stateChanged when the
                            // connection-opened event arrives.
                            if (AppConfig.DEBUG)
                                Log.d("PHONEBOOK", TAG
                                        + "connect, getUnsubscribedContact with mUserId="
                                        + mUserId);
                        }
                    } else {
                        // With no Facebook account no login is attempted; the cursor is closed if
                        // it exists and the connection notification is hidden.
                        if (c != null)
                            c.close();

                        hideNotificationXmppConnection();
                    }
                } catch (Exception ex) {
                    // Any exception while reading the credentials or connecting is logged, clears
                    // the connecting flag and reports the disconnected state.
                    Log.e("PHONEBOOK", TAG + "connect", ex);
                    mbConnecting = false;
                    NotificationStatusConnection(false);
                }

                // Reached after success, failure or an exception, but not when canConnect refused
                // at the start.
                mbFirstConnectionDone = true;
            }
        };
        t.start();
    }

    /**
     * Only delegates to the base class.
     */
    protected void registerContentObserver() {
        super.registerContentObserver();
    }

    /**
     * Only delegates to the base class.
     */
    protected void unregisterContentObserver() {
        super.unregisterContentObserver();
    }

    /**
     * Before the base close, the availability of every ContactInfo row is set to 1 by
     * ContactInfoTools.
     */
    public void close() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "close");
        ContactInfoTools.setAllAvailability(mContext, 1);
        super.close();
    }

    /**
     * Receives every aggregated presence-manager event. It first logs up to four extra arguments,
     * then branches on the event type. Whatever the type, mbConnecting is cleared first and
     * mbSilentMode last.
     */
    public void stateChanged(int a_iType, String a_Arg1, Object[] a_Arg2) {
        if (a_Arg2 == null) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "stateChanged " + a_iType + " arg1 "
                        + a_Arg1);
        } else if (a_Arg2.length >= 4) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "stateChanged " + a_iType + " arg1 "
                        + a_Arg1 + " arg2 has 4 elts, arg2[0] " + a_Arg2[0]
                        + " arg2[1] " + a_Arg2[1] + " arg2[2] "
                        + a_Arg2[2] + " arg2[3] " + a_Arg2[3]);
        } else if (a_Arg2.length >= 3) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "stateChanged " + a_iType + " arg1 "
                        + a_Arg1 + " arg2 has 3 elts, arg2[0] " + a_Arg2[0]
                        + " arg2[1] " + a_Arg2[1] + " arg2[2] " + a_Arg2[2]);
        } else if (a_Arg2.length >= 2) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "stateChanged " + a_iType + " arg1 "
                        + a_Arg1 + " arg2 has 2 elts, arg2[0] " + a_Arg2[0]
                        + " arg2[1] " + a_Arg2[1]);
        } else if (a_Arg2.length >= 1) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "stateChanged " + a_iType + " arg1 "
                        + a_Arg1 + " arg2 has 1 elt, arg2[0] " + a_Arg2[0]);
        }

        // Any event, including a plain presence change, ends the connecting state.
        mbConnecting = false;

        // Both a first connection and a successful retry rebuild the RLS entries from the live
        // roster, then report the online state.
        if (a_iType == EventType.CONNECTION_OPENED.intValue()
                || a_iType == EventType.CONNECTION_RETRY_SUCCEEDED.intValue()) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG
                        + "stateChanged CONNECTION_OPENED or CONNECTION_RETRY_SUCCEEDED");

            final List<RosterItem> rosterItems = mManager.getRoster();

            // The roster size is only the initial capacity; a null roster gives 0.
            final int nItems = rosterItems != null ? rosterItems.size() : 0;
            final TRlsEntries remoteItems = new TRlsEntries(nItems);

            // An empty or null roster skips synchronize, so the local repository is left untouched
            // rather than emptied.
            if (rosterItems != null && rosterItems.size() > 0) {
                final Iterator<RosterItem> iterator = rosterItems.iterator();
                while (iterator.hasNext()) {
                    final RosterItem rosterItem = iterator.next();
                    remoteItems.add(new TRlsEntry(rosterItem.getJid(),
                            rosterItem.getDisplayName()));
                }
                synchronize(remoteItems);
            }
            // Sent after every successful connection, even with an empty roster.
            mContext.sendBroadcast(new Intent("com.dalvato.phonebook.message"));

            showNotificationXmppConnection(
                    R.drawable.status_icon_availability_online,
                    mContext.getText(R.string.service_xmpp_connected), true);

            NotificationStatusConnection(true);
        } else if (a_iType == EventType.XMPP_PRESENCE_CHANGED.intValue()) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "stateChanged XMPP_PRESENCE_CHANGED "
                        + a_Arg1);

            // Without arguments the presence event writes nothing.
            if (a_Arg2 != null) {
                // -1 means "not given"; updateContactInfo writes no availability for values below
                // 0.
                int nAvailability = -1;
                String strActivity = null;

                boolean connect = false;
                // Only the exact string "available" at index 0 gives presence 1; any other value,
                // including null, gives 0. The element is cast to String, so an element of another
                // type throws.
                if (TextUtils.equals((String) a_Arg2[0], "available")) {
                    connect = true;
                }
                // Index 1, when present and non-empty, is the availability mode string, converted
                // to a number by convertMode.
                if (a_Arg2.length > 1 && !TextUtils.isEmpty((CharSequence) a_Arg2[1])) {
                    if (AppConfig.DEBUG)
                        Log.d("PHONEBOOK",
                                TAG
                                        + "stateChanged XMPP_PRESENCE_CHANGED avaibility "
                                        + a_Arg2[1]);
                    // setAvailability
                    nAvailability = convertMode((String) a_Arg2[1]);
                }
                // Index 2, when present and non-empty, is the activity text; it is stored as
                // given.
                if (a_Arg2.length > 2 && !TextUtils.isEmpty((CharSequence) a_Arg2[2])) {
                    if (AppConfig.DEBUG)
                        Log.d("PHONEBOOK",
                                TAG
                                        + "stateChanged XMPP_PRESENCE_CHANGED activity "
                                        + a_Arg2[2]);
                    // setActivity
                    strActivity = a_Arg2[2].toString();
                }

                // a_Arg1 may be a full JID; updateContactInfo reduces it to the bare address
                // before matching.
                updateContactInfo(a_Arg1, connect, nAvailability, strActivity);
            }
        } else if (a_iType == EventType.CONNECTION_CLOSED.intValue()) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "stateChanged CONNECTION_CLOSED");
            // After a battery-triggered disconnect, registered users see the battery-specific text
            // with false as the last argument. The flag is then cleared, so the next close shows
            // the normal disconnected text.
            if (mbAutoDisconnectBattery) {
                if (isUserRegistred())
                    showNotificationXmppConnection(
                            R.drawable.status_icon_availability_offline,
                            mContext.getText(R.string.service_xmpp_disconnected_auto_battery),
                            false);
                mbAutoDisconnectBattery = false;
            } else if (isUserRegistred()) {
                showNotificationXmppConnection(
                        R.drawable.status_icon_availability_offline,
                        mContext.getText(R.string.service_xmpp_disconnected_plus),
                        true);
            }

            NotificationStatusConnection(false);
        } else if (a_iType == EventType.CONNECTION_CLOSED_ON_ERROR.intValue()) {
            // An error close shows the same offline notification as a normal close, but only for
            // registered users.
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG
                        + "stateChanged CONNECTION_CLOSED_ON_ERROR");
            if (isUserRegistred())
                showNotificationXmppConnection(
                        R.drawable.status_icon_availability_offline,
                        mContext.getText(R.string.service_xmpp_disconnected_plus),
                        true);

            NotificationStatusConnection(false);
        } else if (a_iType == EventType.CONNECTION_RETRY.intValue()) {
            // While a retry is in progress the notification is hidden instead of showing offline.
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "stateChanged CONNECTION_RETRY");

            hideNotificationXmppConnection();

            NotificationStatusConnection(false);
        } else if (a_iType == EventType.CONNECTION_RETRY_FAILED.intValue()) {
            // When the retry gives up, a registered user again sees the offline notification.
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG
                        + "stateChanged CONNECTION_RETRY_FAILED");

            if (isUserRegistred())
                showNotificationXmppConnection(
                        R.drawable.status_icon_availability_offline,
                        mContext.getText(R.string.service_xmpp_disconnected_plus),
                        true);

            NotificationStatusConnection(false);
        }
        // XMPP specific stuff
        else if (a_iType == EventType.ROOM_PRESENCE_CHANGED.intValue()) {
            // Room presence is only logged.
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG
                        + "stateChanged ROOM_PRESENCE_CHANGED " + a_Arg1);
        } else if (a_iType == EventType.XMPP_PRESENCE_CHANGED.intValue()) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "stateChanged XMPP_PRESENCE_CHANGED "
                        + a_Arg1);
        } else if (a_iType == EventType.ROOM_INVITATION_RECEIVED.intValue()) {
            // Room invitations are only logged; no room is joined.
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG
                        + "stateChanged ROOM_INVITATION_RECEIVED " + a_Arg1);
        }

        // Cleared after every event, whatever its type.
        mbSilentMode = false;
    }

    /**
     * Stores one incoming chat message as an Event row. The sender is resolved to a contact for
     * the notification title, and a notification is shown only when a contact is found.
     */
    public void messageReceived(String a_From, String a_Body, long a_When,
            String a_Room) {

        // Stays empty when a_From is null.
        String strHeader = "";

        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "messageReceived from " + a_From
                    + " body " + a_Body + " when " + a_When + " room " + a_Room);

        ContactHandle oContactHandle = null;

        final TEvent oEvent = new TEvent();

        // A null body leaves Data at the TEvent default.
        if (a_Body != null) {
            oEvent.Data = a_Body;
        }

        if (a_From != null) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "messageReceived from userid "
                        + a_From);

            // An empty sender skips the contact lookup and uses the empty string as the header.
            if (!TextUtils.isEmpty(a_From)) {
                // The resource is stripped before the lookup because ContactInfo rows hold bare
                // JIDs; for example "-42@host/res" is looked up as "-42@host".
                oContactHandle = getContactHandle(StringUtils.parseBareAddress(a_From));
                oEvent.setContactHandle(oContactHandle);
                if (oContactHandle != null) {
                    // A resolved contact gives the address-book name; otherwise the header is the
                    // raw full JID.
                    strHeader = mContactAccess.getName(oContactHandle);
                } else {
                    strHeader = a_From;
                }
            } else {
                strHeader = a_From;
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "messageReceived from a_ContactId "
                            + oEvent.Msisdn);
            }
        }

        if (a_Room != null) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "messageReceived from room " + a_Room);

            // For room messages, XmppId holds the room, while Msisdn still holds the sender.
            oEvent.XmppId = a_Room;
        }

        // Msisdn always gets the sender's bare JID (the conversation's key), even when a contact
        // was found. Modified, Created and Begin all take the message time.
        oEvent.Msisdn = StringUtils.parseBareAddress(a_From);
        oEvent.Modified = a_When;
        oEvent.Created = a_When;
        oEvent.Begin = a_When;
        // The remaining fields are fixed constants, the same for every message this method stores.
        oEvent.Type = 103;
        oEvent.Read = 1;
        oEvent.Priority = 3;
        oEvent.Status = 1;
        oEvent.ExId = -1L;

        // Insert new event in data base
        if (mContext.getContentResolver().insert(Event.CONTENT_URI,
                oEvent.toValues(false)) == null) {
            // A failed insert is only logged in debug builds; the notification below is still
            // attempted.
            if (AppConfig.DEBUG)
                Log.e("PHONEBOOK", TAG + "messageReceived insert failed");
        }

        // Display notification to user
        if (a_From != null && oContactHandle != null) {
            // Messages from unknown senders are still stored above, but only known contacts
            // produce a notification.
            BIMReceiver.notificationNewMessage(mContext,
                    R.drawable.status_icon_msg_chat, strHeader,
                    mContext.getText(R.string.xmpp_messagereceived),
                    oContactHandle, a_From);
        } else {
            if (AppConfig.DEBUG)
                Log.e("PHONEBOOK",
                        TAG
                                + "received message from an unknown contact, from="
                                + a_From);
        }

    }

    /**
     * Unpacks the IMPMessage into sender, body and send time and hands them to the string-based
     * overload.
     */
    public void messageReceived(IMPMessage a_Message, String a_Room) {
        messageReceived(a_Message.getFrom(), a_Message.getBody(),
                a_Message.getSentDateMillis(), a_Room);
    }

    /**
     * Returns a_Uri when it is given. Otherwise it returns the _uri of the first ContactInfo row
     * whose _userid equals the handle's LookupKey, or "" when none matches. With a null a_Uri,
     * a_ContactHandle must be non-null.
     */
    protected String formatXMPPUserId(ContactHandle a_ContactHandle, String a_Uri) {
        String strUserId = "";

        if (a_Uri != null) {
            strUserId = a_Uri;
        } else {
            // Search for contact
            Cursor oCursor = mContext.getContentResolver().query(
                    ContactInfo.CONTENT_URI,
                    new String[] {
                        "_uri"
                    },
                    "_userid=?",
                    new String[] {
                        a_ContactHandle.LookupKey
                    }, null);

            // Only the first matching row is read; any duplicates are ignored.
            if (oCursor != null && oCursor.moveToFirst()) {
                strUserId = oCursor.getString(0);
                oCursor.close();
            } else {
                if (oCursor != null)
                    oCursor.close();

                if (AppConfig.DEBUG)
                    Log.e("PHONEBOOK", TAG
                            + "formatXMPPUserId invalid user id "
                            + a_ContactHandle);
            }
        }

        return strUserId;
    }

    /**
     * Merges the remote roster entries into the RLS repository under key 0L. With no local data,
     * every remote entry is added as new. Otherwise the sync result drives it: deleted URIs are
     * removed, replaced entries are updated, equal ones stay untouched and new ones are resolved
     * to a contact and then added.
     */
    public void synchronize(TRlsEntries a_RemoteItems) {
        final TRlsEntries localItems = TRlsEntries.readFromRepository(mContext,
                0L);
        if (localItems != null) {
            final TRlsEntries.TSyncResult syncResult = localItems.sync(a_RemoteItems);
            if (syncResult != null) {
                if (syncResult.DeletedEntries != null) {
                    for (final String aUri : syncResult.DeletedEntries) {
                        // Removal is by URI alone, under the same 0L key used for reading.
                        TRlsEntries.removeFromRepository(mContext, 0L, aUri);
                    }
                }
                if (syncResult.ReplacedEntries != null) {
                    for (final TRlsEntry anEntry : syncResult.ReplacedEntries) {
                        TRlsEntries.updateFromRepository(mContext, anEntry);
                    }
                }
                if (syncResult.EqualsEntries != null) {
                    for (final TRlsEntry anEntry : syncResult.EqualsEntries) {
                        // Do nothing
                    }
                }
                if (syncResult.NewEntries != null) {
                    for (final TRlsEntry anEntry : syncResult.NewEntries) {
                        // Resolution goes through the linked social network friend rather than
                        // ContactInfo. When a contact is found, its address-book name replaces the
                        // roster display name; otherwise the roster name is stored.
                        anEntry.ContactHandle = getContactHandle(anEntry);
                        if (anEntry.ContactHandle != null) {
                            anEntry.DisplayName = mContactAccess
                                    .getName(anEntry.ContactHandle);
                        }
                        TRlsEntries.addToRepository(mContext, 0L, anEntry);
                    }
                }
            }
        } else {
            // Same resolution as for new entries, applied to every remote entry, because without
            // local data nothing can be matched.
            for (final TRlsEntry anEntry : a_RemoteItems) {
                anEntry.ContactHandle = getContactHandle(anEntry);
                if (anEntry.ContactHandle != null) {
                    anEntry.DisplayName = mContactAccess
                            .getName(anEntry.ContactHandle);
                }
                TRlsEntries.addToRepository(mContext, 0L, anEntry);
            }
        }
    }

    /**
     * Writes the presence fields of the ContactInfo row whose _uri equals the bare JID. _presence is
     * always written as 0 or 1. _availability is written only when it is 0 or more, and _activity
     * only when non-null. If no row matches, nothing is written and nothing is reported.
     */
    public void updateContactInfo(String a_Jid, boolean a_IsConnected, int a_Availability,
            String a_Activity) {

        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "updateContactInfo: set availability="
                    + a_Availability + ", activity=" + a_Activity
                    + " to jid=" + a_Jid);

        // 2 is only the initial capacity; up to three keys are put.
        final ContentValues oContentValues = new ContentValues(2);

        if (a_Availability >= 0)
            oContentValues.put("_availability", a_Availability);

        if (a_Activity != null)
            oContentValues.put("_activity", a_Activity);

        if (a_IsConnected)
            oContentValues.put("_presence", 1);
        else
            oContentValues.put("_presence", 0);

        final int n = mContext.getContentResolver().update(
                ContactInfo.CONTENT_URI, oContentValues,
                "_uri=?", new String[] {
                    // rows hold the bare roster JIDs, presences come from a full JID
                    StringUtils.parseBareAddress(a_Jid)
                });

        if (n == 0) {
        }
    }

    public String getFriendId(String a_Jid) {
        final int pos = a_Jid.indexOf("@");
        return a_Jid.substring(1, pos);
    }

    /**
     * Maps a JID to a contact through the _userid column of its ContactInfo row, used as a lookup
     * key. Returns null when no row matches or its _userid is NULL (a friend that is no contact).
     */
    protected ContactHandle getContactHandle(String a_Jid) {
        ContactHandle oContactHandle = null;
        Cursor oContactInfoCursor = mContext.getContentResolver().query(
                ContactInfo.CONTENT_URI,
                new String[] {
                    "_userid"
                }, "_uri=?",
                new String[] {
                    a_Jid
                }, null);

        // The isNull check makes a row with a NULL _userid return null, instead of building a
        // handle from a null lookup key.
        if (oContactInfoCursor != null && oContactInfoCursor.moveToFirst() && !oContactInfoCursor.isNull(0)) {
            String strLookupKey = oContactInfoCursor.getString(0);
            // The cursor is closed before the handle is created, so it never outlives the lookup.
            oContactInfoCursor.close();
            oContactHandle = ContactAccessFactory.create(mContext, strLookupKey);
        } else {
            if (oContactInfoCursor != null)
                oContactInfoCursor.close();

            if (AppConfig.DEBUG)
                Log.e("PHONEBOOK", TAG
                        + "getContactHandle invalid user id " + a_Jid);
        }

        return oContactHandle;
    }

    /**
     * Resolves a roster entry through the social network friend table. The friend id comes from
     * the entry URI through getFriendId, and the linked friend row gives the address-book contact
     * id. 0 stands for no link, whether the row is missing or holds 0; this case returns null and
     * logs an error even in release builds.
     */
    public ContactHandle getContactHandle(TRlsEntry a_Entry) {
        ContactHandle oContactHandle = null;
        long friendContactId = 0L;

        Cursor oCursor = mSocialNetworkAccess
                .getLinkedFriendForSocialNetworkFriendId(getFriendId(a_Entry.Uri));

        if (oCursor != null) {
            if (oCursor.moveToFirst()) {
                // Only the first linked friend row is read.
                friendContactId = oCursor.getLong(FriendColumns.INDEX_ANDROID_CONTACT_ID);
            }

            oCursor.close();
        }

        if (friendContactId == 0l) {
            Log.e("PHONEBOOK", TAG
                    + "getContactHandle, no contactId for SnAccountId = "
                    + mSnAccountId + ", friendId = " + a_Entry.Uri);
        } else {
            oContactHandle = ContactAccessFactory.create(mContext,
                    friendContactId);
        }

        return oContactHandle;
    }

    /**
     * Opens MainActivity with request code 0 and no flags.
     */
    protected PendingIntent getPendingIntent() {
        return PendingIntent.getActivity(mContext, 0, new Intent(mContext,
                MainActivity.class), 0);
    }

    /**
     * No termination action is supplied; null is returned on every call.
     */
    protected String getActionTerminated() {
        return null;
    }

    /**
     * Always true, so this condition never blocks a connection in canConnect.
     */
    protected boolean canConnectWhileWaitingForUpdate() {
        return true;
    }

    /**
     * Installed by initManager as the presence manager's contact manager. Apart from getResource,
     * every method either does nothing or returns a fixed false or null, so contactExists reports
     * no JID as known.
     */
    public class ContactManager implements IContactManager {

        public void addContact(String a_Jid, String a_Nickname) {
        }

        public boolean contactExists(String a_Jid) {
            return false;
        }

        public String getFullname(String xmppid) {
            return null;
        }

        public String getResource() {
            // Uses the same device id that connect passes as the login resource.
            return GenTools.getDeviceID(mContext);
        }

        public String getUserName() {
            return null;
        }

        public void updateActivity(String a_Jid, IActivity a_Activity) {
        }

        public void updateAvailability(String a_Jid, IAvailability a_Availability) {
        }

        public void updateIcon(String a_Jid, IICon a_ICon) {
        }

        public void updatePlace(String a_Jid, IPlace a_Place) {
        }
    }

}
