/*
 * An Android Service that owns one XMPPManager, exposes it to clients through the IXMPPService
 * binder, and relays the manager's events to registered IXMPPServiceCallback clients. The
 * constructor sets the logger and the manager options. onCreate then initializes the manager with
 * Smack settings from app resources, gives it a ContactManager and registers the service as its
 * event listener. A client binds with the IXMPPService class name as the action, registers a
 * callback and calls connect. Incoming messages and state changes are broadcast to every live
 * callback through mCallbacks.
 */
package com.dalvato.common.presence.android;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.app.api.ContactManager;
import com.dalvato.phonebook2.R;
import com.dalvato.presence.IAvailability;
import com.dalvato.presence.IMPAggregatedEventListener;
import com.dalvato.presence.IMPMessage;
import com.dalvato.presence.xmpp.PresenceAndSubManager;
import com.dalvato.presence.xmpp.XMPPConnectionConfiguration;
import com.dalvato.presence.xmpp.XMPPManager;
import com.dalvato.presence.xmpp.XMPPMessage;
import com.dalvato.presence.xmpp.pep.OnActivity;
import com.dalvato.presence.xmpp.pep.OnAvailability;
import com.dalvato.presence.xmpp.pep.OnIcon;
import com.dalvato.presence.xmpp.pep.OnPlace;

import java.util.ArrayList;
import java.util.HashMap;

import org.jivesoftware.smack.ConnectionConfiguration;

public class XMPPService extends Service implements IMPAggregatedEventListener {
    /**
     * Used only by onDestroy to cancel a notification; showNotification displays a toast rather
     * than posting one.
     */
    private NotificationManager mNM;

    // This is the list of callbacks that have been registered with the
    // service. Note that this is package scoped (instead of private) so
    // that it can be accessed more efficiently from inner classes.
    final RemoteCallbackList<IXMPPServiceCallback> mCallbacks = new RemoteCallbackList<IXMPPServiceCallback>();

    private int mValue = 0;

    private XMPPManager manager;

    public XMPPService() {
        // The logger is set on XMPPManager as a class, before the manager instance is built.
        XMPPManager.setLogger(new AndroidLogger());
        manager = new XMPPManager();
        manager.setKeepMessageLocally(true);
        manager.setHistoryMaxStanzas(10);
    }

    /**
     * Each method delegates to the shared manager; this class adds no locking around those calls.
     */
    private final IXMPPService.Stub mBinder = new IXMPPService.Stub() {

        public void registerCallback(IXMPPServiceCallback cb) {
            // Null is ignored; RemoteCallbackList keys entries by binder, so registering the same
            // callback again does not add a duplicate.
            if (cb != null)
                mCallbacks.register(cb);
        }

        public void unregisterCallback(IXMPPServiceCallback cb) {
            if (cb != null)
                mCallbacks.unregister(cb);
        }

        public String joinRoom(String jid, String nickname, String room, boolean instantMuc, boolean createRoom)
                throws RemoteException {
            return manager.joinRoom(jid, nickname, room, instantMuc, createRoom);
        }

        public void invite(String jid, boolean isMuc, String mucTitle) throws RemoteException {
            manager.invite(jid, isMuc, mucTitle);
        }

        public void talk(String toJid, String text, String room) throws RemoteException {
            manager.talk(toJid, text, room);
        }

        public boolean connect(String host, String port, String username, String service, String password,
                String conferenceServer, boolean createAccount) throws RemoteException {

            // s'enregistre automatiquement au service jabber
            ConnectionConfiguration connConfig = new ConnectionConfiguration(host, Integer.parseInt(port), service);
            connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
            // Automatic reconnection, roster loading at login, rebinding and the initial presence
            // are all turned off here; the manager's roster query is disabled as well.
            connConfig.setReconnectionAllowed(false);
            connConfig.setRosterLoadedAtLogin(false);
            connConfig.setRebindAllowed(false);
            connConfig.setSendPresence(false);
            manager.setQueryRoster(false);
            manager.setSubRosterMode(PresenceAndSubManager.SubRosterMode.OPEN_INVITE);

            boolean connect = true;

            // With createAccount set, connecting happens only if createAccount returns 0; any
            // other status skips the connection.
            if (createAccount) {
                int createStatus;
                connect = false;
                HashMap<String, String> attributes = new HashMap<String, String>();
                attributes.put("name", "name of " + username);
                createStatus = manager.createAccount(connConfig, username, password, "voxchat", attributes);

                if (createStatus == 0) {
                    connect = true;
                }
            }

            if (connect) {
                manager.connect(new XMPPConnectionConfiguration(connConfig), null, username, password, "aco",
                        conferenceServer, null);
            }

            // Returns true in every case, including a failed account creation, so callers learn
            // the outcome from isConnected or getConnectionStatus.
            return true;
        }

        public String[] getJoinedRooms() throws RemoteException {
            ArrayList<String> al = manager.getJoinedRooms();
            // Copies the manager's list into a String[], the array type that crosses the binder
            // interface.
            return (String[])al.toArray(new String[al.size()]);
        }

        public void disconnect() throws RemoteException {
            manager.disconnect(true);
        }

        public String getCurrentRoom() throws RemoteException {
            return manager.getCurrentRoom();
        }

        public String leaveRoom(String room) throws RemoteException {
            return manager.leaveRoom(room);
        }

        public void publishAvailability(String profileId, String avail) throws RemoteException {
            // valueOf throws IllegalArgumentException for a name that is not an
            // AvailabilityElement constant, and it runs before the connection check, so a bad name
            // throws even while disconnected.
            IAvailability.AvailabilityElement avElem = IAvailability.AvailabilityElement.valueOf(avail);
            // While disconnected, this and the other publish methods do nothing and report no
            // error.
            if (manager.isConnected()) {
                OnAvailability av = new OnAvailability(profileId, System.currentTimeMillis(), avElem);
                manager.publishAvailability(av);
            }
        }

        public void publishActivity(String profileId, String activityText) throws RemoteException {
            if (manager.isConnected()) {
                OnActivity ac = new OnActivity(profileId, System.currentTimeMillis(), activityText);
                manager.publishActivity(ac);
            }
        }

        public void publishPlace(String profileId, AndroidPlaceBean placeBean) throws RemoteException {
            if (manager.isConnected()) {
                // The AndroidPlaceBean has already been rebuilt from the parcel through its
                // CREATOR.
                OnPlace pla = new OnPlace(profileId, System.currentTimeMillis(), placeBean);
                manager.publishPlace(pla);
            }
        }

        public void publishIcon(String profileId, String base64Image) throws RemoteException {
            if (manager.isConnected()) {
                OnIcon ic = new OnIcon(profileId, System.currentTimeMillis(), base64Image);
                manager.publishIcon(ic);
            }
        }

        public String isConnected() throws RemoteException {
            // Returns the connected user's JID, or null when not connected, instead of a boolean.
            return manager.isConnected() ? manager.getConnection().getUser() : null;
        }

        public boolean removeMemberFromRoom(String jid) throws RemoteException {
            // Reports false while disconnected, without calling the manager.
            return manager.isConnected() ? manager.removeMember(jid) : false;
        }

        public void shutdown() throws RemoteException {
            manager.shutdown();
        }

        public int getConnectionStatus() throws RemoteException {
            return manager.getConnectionStatus();
        }

        public int rebind() throws RemoteException {
            return manager.rebind();
        }

        public String[] getLastMessages() throws RemoteException {
            return manager.isConnected() ? manager.getLastMessages() : null;
        }

        public void subscribe(String jid) throws RemoteException {
            // Wraps the single JID in a one-element array for the manager's batch call.
            String[] buddies = new String[] {
                jid
            };
            manager.subscribeToBuddies(buddies);
        }
    };

    @Override
    public void onCreate() {

        // The manager is initialized with the Smack settings before the listener is added.
        manager.init(new AndroidSmackConfigurationWrapper(getResources()));
        manager.setContactManager(new ContactManager(getBaseContext()));
        manager.addAggregatedEventListener(this);

        mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Tell the user we started.
        showNotification();

    }

    @Override
    public void onDestroy() {
        // Cancel the persistent notification.
        mNM.cancel(R.string.remote_service_started);

        // Tell the user we stopped.
        Toast.makeText(this, R.string.remote_service_stopped, Toast.LENGTH_SHORT).show();

        // Unregister all callbacks.
        mCallbacks.kill();

        // Close the XMPP connection so the manager stops delivering events to this service.
        if (manager.isConnected()) {
            manager.disconnect(true);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {

        // Only a bind whose action equals the IXMPPService class name receives the binder. Any
        // other action gets null, but first the current MUC messages are re-sent to the callbacks
        // that are already registered.
        if (IXMPPService.class.getName().equals(intent.getAction())) {
            return mBinder;
        } else {
            pushCurrentMucMessagesToClient();
        }

        return null;
    }

    public void pushCurrentMucMessagesToClient() {
        if (manager.isConnected()) {
            // Replays each stored message through the String-based messageReceived, which
            // broadcasts it to every callback.
            ArrayList<XMPPMessage> array = manager.getCurrentMucMessages();
            XMPPMessage msg;
            for (int i = 0; i < array.size(); i++) {
                msg = array.get(i);
                messageReceived(msg.getFrom(), msg.getBody(), msg.getSentDateMillis(), msg.getRoom());
            }
        }
    }

    /**
     * Show a toast telling that this service has started.
     */
    private void showNotification() {

        Toast.makeText(this, R.string.remote_service_started, Toast.LENGTH_SHORT).show();
    }

    public boolean removeMember(String jid) {
        // Unlike the binder's removeMemberFromRoom, this does not check the connection first.
        return manager.removeMember(jid);
    }

    public void messageReceived(String from, String body, long when, String room) {
        // beginBroadcast takes a snapshot of the live callbacks; it must be paired with
        // finishBroadcast and cannot be nested with another broadcast on the same list.
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).messageReceived(from, body, when, room);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();
    }

    @Override
    public void messageReceived(IMPMessage msg, String room) {
        // Same broadcast as above, with the sender, body and time taken from the IMPMessage.
        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallbacks.getBroadcastItem(i).messageReceived(msg.getFrom(), msg.getBody(), msg.getSentDateMillis(),
                        room);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }
        }
        mCallbacks.finishBroadcast();

    }

    /**
     * Roster changes are not forwarded to clients.
     */
    @Override
    public void rosterChanged() {

    }

    @Override
    public void stateChanged(final int type, final String arg1, final Object[] rawArg2) {

        // The cast requires a String[] or null; any other array type, even an Object[] holding
        // strings, throws ClassCastException.
        String[] arg2 = (String[])rawArg2;
        // Concatenating arg2 logs the array's identity, not its contents.
        Log.i("XMPPService", "*** STATE CHANGED type:" + type + " - arg1:" + arg1 + " - arg2:" + arg2);

        int N = mCallbacks.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                IXMPPServiceCallback clbk = mCallbacks.getBroadcastItem(i);
                // Skips any null entry before calling it.
                if (clbk != null) {
                    clbk.stateChanged(type, arg1, arg2);
                }
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
            }

        }
        // Closes the broadcast, allowing the next beginBroadcast on mCallbacks.
        mCallbacks.finishBroadcast();
    }
}
