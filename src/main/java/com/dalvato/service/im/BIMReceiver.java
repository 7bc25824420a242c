package com.dalvato.service.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook2.R;

/**
 * Base implementation class of BIMServiceManager.
 * You can see subclass an implementation example
 *
 */
public class BIMReceiver extends BroadcastReceiver {
    // Debugging
    private static final String TAG = "BIMServiceManager - ";

    // Intent Actions
    public static final String INTENT_NEW_MESSAGE = "com.dalvato.app.service.phonebook.intent.action.VIEW_NEW_MESSAGE";

    // Extra params for receiver
    public static final String EXTRA_CONTACT_HANDLE = "contact_handle";
    public static final String EXTRA_URI = "EXTRA_URI";

    /**
     * Ask to connect IMSubserviceManager.
     */
    public static final String ACTION_CONNECT = "com.dalvato.app.service.phonebook.imservicemanager.connect";

    /**
     * Ask to Reconnect IMSubserviceManager (use if it fails for example).
     */
    public static final String ACTION_RECONNECT = "com.dalvato.app.service.phonebook.imservicemanager.reconnect";

    /**
     * Ask to disconnect IMSubserviceManager.
     */
    public static final String ACTION_DISCONNECT = "com.dalvato.app.service.phonebook.imservicemanager.disconnect";

    /**
     * Ask for the connection status.
     */
    public static final String ACTION_GET_STATUS_CONNECTION = "com.dalvato.app.service.phonebook.imservicemanager.getstatusconnection";

    /**
     * Notification sent with the connection status.
     */
    public static final String ACTION_STATUS_CONNECTION = "com.dalvato.app.service.phonebook.imservicemanager.connection";

    /**
     * Ask to Reset new message notification
     */
    public static final String ACTION_RESET_NEW_MESSAGE_NOTIFICATION = "com.dalvato.app.service.phonebook.imservicemanager.resetnewmessagenotification";

    /**
     * Ask to create new account
     */
    public static final String ACTION_CREATEACCOUNT = "com.dalvato.app.service.phonebook.imservicemanager.xmpp_createaccount";

    /**
     * Notifications sent after createAccount.
     */
    public static final String ACTION_STATUS_CREATEACCOUNT = "com.dalvato.app.service.phonebook.imservicemanager.createaccount";

    /**
     * User Notifications sent during connect.
     */
    public static final String ACTION_USER = "com.dalvato.app.service.phonebook.imservicemanager.user";

    /**
     * parameter Notifications sent after connect.
     */
    public static final String EXTRA_STATUS_CONNECTION = "statusconnection";

    /**
     * parameter error code
     */
    public static final int ERROR_NONE = 0x0;
    public static final int ERROR_BAD_ACCOUNT = 0x1;
    public static final int ERROR_CONNECTION_LOST = 0x2;
    public static final int ERROR_SHUTDOWN = 0x3;

    /**
     * Notifications
     */
    public static final String EXTRA_STATUS_CONNECTION_ERROR_CODE = "statusconnectionerrorcode";

    public static final String EXTRA_STATUS_CREATEACCOUNT = "statuscreateaccount";

    // UserPresence
    /**
     * parameter UUID user Notifications sent to associate a contact UUID with an UserID
     */
    public static final String PARAM_USER_ID = "userid";
    public static final String PARAM_AVAILABILITY = "availability";
    public static final String PARAM_PRIORITY = "priority";
    public static final String PARAM_DATE = "date";
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_PRESENCE = "presence";

    // Notification ID
    public static final int NOTIFICATION_MANAGER_NEW_MESSAGE = 116;
    private static final int NOTIFICATION_MANAGER = 115;

    // Notification Manager
    protected NotificationManager mNotificationManager;

    // Flags
    protected boolean mbConnecting = false;

    // First launch UI
    protected boolean mbFirstConnectionDone = false;

    // UserAccount
    protected boolean mObserverRegistered;
    protected String mstrUserAccount = "";
    protected String mstrUserPassword = "";
    protected String mstrUserRessource = "";
    protected String mUserId;

    // Context
    protected Context mContext; // The current application context

    protected boolean mPendingIntentActivity = true;

    // Static
    static public final String ACCOUNT_CHANGED = "ACCOUNT_CHANGED";

    static public final String ACCOUNT_USERNAME = "ACCOUNT_USERNAME";
    static public final String ACCOUNT_PASSWORD = "ACCOUNT_PASSWORD";
    static public final String ACCOUNT_RESSOURCE = "ACCOUNT_RESSOURCE";

    static public final String ACCOUNT_XCAP_USERNAME = "ACCOUNT_XCAP_USERNAME";
    static public final String ACCOUNT_XCAP_PASSWORD = "ACCOUNT_XCAP_PASSWORD";
    static public final String ACCOUNT_PRIVATE_ID = "ACCOUNT_PRIVATE_ID";

    static public final String MANUAL_MODE = "MANUAL_MODE";
    static public final String SILENT_MODE = "SILENT_MODE";

    /**
     * Default construct
     * @param a_Context the context
     */
    public BIMReceiver(final Context a_Context) {
        // Retrieve context
        mContext = a_Context;

        // Retrieve the notification manager
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Show Notification new message notification
     * @param a_Context
     * @param a_iResIcon
     * @param a_From
     * @param a_Msg
     * @param a_ContactHandle
     * @param a_Uri
     */
    public static void notificationNewMessage(final Context a_Context,
                                              final int a_iResIcon,
                                              final CharSequence a_From,
                                              final CharSequence a_Msg,
                                              ContactHandle a_ContactHandle,
                                              String a_Uri) {
        
        // Create the notification 
        Notification notification = new Notification(a_iResIcon, a_Msg, System.currentTimeMillis());
        // Get the notification manager
        NotificationManager notificationManager = (NotificationManager) a_Context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Prepare the pending intent
        Intent notificationIntent = new Intent(INTENT_NEW_MESSAGE);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (a_ContactHandle != null)
            notificationIntent.putExtra(EXTRA_CONTACT_HANDLE, a_ContactHandle);
        if (a_Uri != null)
            notificationIntent.putExtra(EXTRA_URI, a_Uri);
        int iRequestCode = (a_ContactHandle != null && a_ContactHandle.ContactId > 0) ? (int) a_ContactHandle.ContactId : 0;
        PendingIntent appIntent = PendingIntent.getActivity(a_Context, iRequestCode, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Edit the notification
        notification.ledOffMS = 0;
        notification.ledOnMS = 0;
        notification.setLatestEventInfo(a_Context, a_From, a_Msg, appIntent);

        if (a_ContactHandle != null && a_ContactHandle.ContactId > 0) {
            notificationManager.notify((int) a_ContactHandle.ContactId, notification);
        } else
            notificationManager.notify(NOTIFICATION_MANAGER_NEW_MESSAGE, notification);
    }

    /**
     * Hide new message notification
     */
    public void hideNotificationNewMessage() {
        mNotificationManager.cancel(NOTIFICATION_MANAGER_NEW_MESSAGE);
    }

    public void hideNotificationNewMessageContact(ContactHandle a_ContactHandle) {
        if (a_ContactHandle != null && a_ContactHandle.ContactId > 0) {
            mNotificationManager.cancel((int) a_ContactHandle.ContactId);
        } else
            hideNotificationNewMessage();
    }

    /**
     * Show connection notification
     * @param a_bPresence true if connected else not 
     * @param a_iMode the availability mode
     */
    public void showNotificationConnection(final boolean a_bPresence, final int a_iMode) {
        CharSequence iResTitle = mContext.getText(R.string.service_xmpp_disconnected);
        if (a_bPresence) {
            iResTitle = mContext.getText(R.string.service_xmpp_connected);
        }

        int iResIcon = R.drawable.status_icon_availability_offline;
        switch (a_iMode) {
            case 0:
            default:
                iResIcon = R.drawable.status_icon_availability_offline;
                break;
            case 1:
                iResIcon = R.drawable.status_icon_availability_offline;
                break;
            case 2:
                iResIcon = R.drawable.status_icon_availability_busy;
                break;
            case 3:
                iResIcon = R.drawable.status_icon_availability_contactme;
                break;
            case 4:
                iResIcon = R.drawable.status_icon_availability_online;
                break;
            case 10:
                iResIcon = R.drawable.status_icon_availability_contactme;
                break;
        }
        showNotificationConnection(iResIcon, iResTitle, true);
    }

    /**
     * Show connection notification
     * @param a_iResId the resource id of the icon
     * @param a_Msg the message to show
     * @param a_bBroadcastMsg true broadcast the message, else not.
     */
    public void showNotificationConnection(final int a_iResId, final CharSequence a_Msg, final boolean a_bBroadcastMsg) {
        final Notification notification = new Notification(a_iResId, a_Msg, 0);
        notification.flags = Notification.FLAG_NO_CLEAR;

        // Broadcast pending intent
        final PendingIntent pendingIntent;

        if (a_bBroadcastMsg) {
            if (mPendingIntentActivity) {
                pendingIntent = PendingIntent.getActivity(
                        mContext,
                        0,
                        new Intent("com.dalvato.action.connection"),
                        PendingIntent.FLAG_ONE_SHOT
                );
            } else {
                pendingIntent = PendingIntent.getBroadcast(
                        mContext,
                        0,
                        new Intent(ACTION_CONNECT),
                        PendingIntent.FLAG_ONE_SHOT
                );
            }
        } else {
            pendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(), 0);

        }
        // Edit the notification
        notification.setLatestEventInfo(
                mContext,
                mContext.getText(R.string.app_name),
                a_Msg,
                pendingIntent
        );

        // Show the notification
        mNotificationManager.notify(NOTIFICATION_MANAGER, notification);
    }

    /**
     * Hide the current notification
     */
    public void hideNotificationConnection() {
        mNotificationManager.cancel(NOTIFICATION_MANAGER);
    }

    /**
     * Notification feedback from IMServiceManager (XMPPServiceManager)
     * @param a_bConnection
     */
    public void notificationStatusConnection(boolean a_bConnection) {
        final Intent intent = new Intent(ACTION_STATUS_CONNECTION)
                .putExtra(EXTRA_STATUS_CONNECTION, a_bConnection);

        mContext.sendBroadcast(intent);
    }

    /**
     * Here represents message or other intent received.
     * @see BroadcastReceiver#onReceive(Context, Intent)
     */
    @Override
    public void onReceive(Context a_Context, Intent a_Intent) {
    }
}
