package com.dalvato.service.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.gsm.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.event.TEvent;
import com.dalvato.service.impl.NetworkManager;
import com.dalvato.tools.SmsTools;

import java.util.Map;

/**
 * Base class for handling Messages
 * Entry points for connection and messages and handling it.
 *
 */
public abstract class BMessageManager extends BroadcastReceiver
	implements IServiceComponent, NetworkManager.NetworkEventListener {
	// Debugging
	private static final String TAG = "MessageManager - ";
	
	// Params 
	static public final String PARAM_MESSAGE_ID = "messageid";
	static public final String PARAM_MESSAGE_URI = "messageuri";
	static public final String PARAM_MESSAGE_CONTACTID = "messagecontactid";
	static public final String PARAM_MESSAGE_MSISDN = "messagemsisdn";
	static public final String PARAM_MESSAGE_TEXT = "messagetext";
	static public final String PARAM_MESSAGE_TYPE = "messagetype";
	
	// Intents
	/**
	 * Sending message intent, optionally with a message id
	 */
	static public final String ACTION_SEND_MESSAGE = "com.dalvato.phonebook.message";
	/**
	 * Sending direct message intent to a specific recipient
	 */
	static public final String ACTION_SEND_DIRECT_MESSAGE = "com.dalvato.phonebook.messagesenddirect";
	
	/**
	 * Sending bye intent
	 */
	static public final String ACTION_SEND_BYE = "com.dalvato.phonebook.bye";
	
	static public final String ACTION_MESSAGE_ON_SENT = "messageOnSent";

	// manage post later message
	static public final int POST_ALL_MESSAGES_DELAY = 5 * 1000; // 5 secondes

	// Notification of others threads
	static public final String ACTION_SMS_SENT = "smsSent";
	
	// Notification of IM status recipient
	static public final String ACTION_IM_SENT = "imSent";

	// Flag to process thread of sending message message
	protected boolean mbProcessSendMessage = false;
	private final Handler mHandler = new Handler();

	// Runnables posted to send messages (a new runnable per message, posted with these tokens)
	private final Object mSendingMessageToken = new Object();
	private final Object mSendingDirectMessageToken = new Object();

	// Context
	protected Context mContext;

	// SMS Manager
	protected SmsManager mSMSManager;

	// IMServiceManager
	protected IM mIMServiceManager;

	// NetworkEventRegister
	private NetworkManager.INetworkEventRegister mNetworkEventRegister;

	// Flags 
	private boolean mbStarted = false;
	private boolean mbContentObserverRegistered = false;

	// Flag for enable to show error message 
	protected boolean mbEnableStatusToastMessage = true; // Enable status message else silent mode

	/**
	 * Get the type of the SMS.
	 * @return an Integer representing the type of the SMS.
	 */
	protected int getSmsType() { return 101;}

	/**
	 * Get the type of the IM, Each subclass must redefine it
	 * @return an Integer representing the type of the IM.
	 */
	protected int getImType(){
		if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "getImType YOU MUST DEFINE type for IM");
		return -1;}

	/**
	 * Send a message
	 * @param a_Context the context used to publish.
	 * @param a_strAction the intent action.
	 * @param a_MessageId the message id.
	 */
	static public void sendMessage(Context a_Context, String a_strAction, long a_MessageId) {
		Intent intent = new Intent(a_strAction);
		if (a_MessageId > 0)
			intent = intent.putExtra(BMessageManager.PARAM_MESSAGE_ID, a_MessageId);
		a_Context.sendBroadcast(intent);
	}

	/**
	 * Send a message to specific recipient
	 * @param a_Context the context used to publish.
	 * @param a_strAction the intent action.
	 * @param a_strMsisdn the msisdn of the message recipient.
	 * @param a_ContactId the contact id.
	 * @param a_Uri the Uri of the recipient.
	 * @param a_strMessageText the message text.
	 * @param a_MessageType the message type.
	 */
	static public void sendDirectMessage(Context a_Context, String a_strAction, String a_strMsisdn, long a_ContactId, String a_Uri, String a_strMessageText, int a_MessageType) {
		Intent intent = new Intent(a_strAction)
		.putExtra(BMessageManager.PARAM_MESSAGE_MSISDN, a_strMsisdn)
		.putExtra(BMessageManager.PARAM_MESSAGE_CONTACTID, a_ContactId)
		.putExtra(BMessageManager.PARAM_MESSAGE_URI, a_Uri)
		.putExtra(BMessageManager.PARAM_MESSAGE_TEXT, a_strMessageText)
		.putExtra(BMessageManager.PARAM_MESSAGE_TYPE, a_MessageType);

		a_Context.sendBroadcast(intent);
	}

	/**
	 * Send a Bye
	 * @param a_Context the context used to publish.
	 * @param a_strUri the sip uri of the recipient.
	 */
	static public void sendBye(Context a_Context, String a_strUri) {
		Intent intent = new Intent(BMessageManager.ACTION_SEND_BYE)
		.putExtra(BMessageManager.PARAM_MESSAGE_CONTACTID, a_strUri);
		a_Context.sendBroadcast(intent);
	}

	/**
	 * Runnable to send a message to specific recipient
	 */
	private class SendingDirectMessageRunnable implements Runnable {
		public int m_iMessageType = getSmsType();
		public String m_strMsIsdn = "";
		public long m_ContactId = -1;
		public String m_Uri = "";
		public String m_strMessageText = "";

		@Override
		public void run() {
			processSendDirectMessage(m_strMsIsdn, m_ContactId, m_Uri, m_strMessageText, m_iMessageType);
		}
	}

	/**
	 * Runnable to send a message
	 */
	private class SendingMessageRunnable implements Runnable {
		public long m_iCurrentMessageId = -1;

		@Override
		public void run() {
			processSendMessage(m_iCurrentMessageId);
		}
	}

	/**
	 * Default constructor without context ( do not use it, not enough)
	 */
	public BMessageManager() {
		if (AppConfig.VERBOSE) Log.d("PHONEBOOK", TAG + "BMessageManager");
	}

	/**
	 * Default Constructor
	 * @param a_Context
	 */
	public BMessageManager(Context a_Context) {
		if (AppConfig.VERBOSE) Log.d("PHONEBOOK", TAG + "BMessageManager");

		// Retrieve current context
		mContext = a_Context;

		// Init the SMS Manager
		mSMSManager = SmsManager.getDefault();
	}

	/**
	 * Callback used when the service is bind to its client.
	 * @param object the intent used to bind this service.
	 * @return always null.
	 */
	@Override
	public Object onBind(final Object object) {

		return null;
	}

	/**
	 * Callback used to tell the service that it can do some initialization.
	 * @param serviceManager the service manager that creates this object.
	 * @param serviceContext the service context that contains configuration.
	 * @param sharedObjects shared objects that contains shareable objects and interfaces between services.
	 */
	public void onCreate(final IServiceManager serviceManager,final ServiceParserConfig.TServiceParameters serviceContext, final Map sharedObjects) {
		// Retrieve current context
		mContext = serviceManager.getContext();

		// Init the SMS Manager
		mSMSManager = SmsManager.getDefault();

		// Reference to the IM service manager
		ShareObject shareObject = (ShareObject) sharedObjects.get(IM.IM_SHARE_OBJECT);
		if(shareObject != null) {
			mIMServiceManager = (IM) shareObject.getShareObject();
		}

		mNetworkEventRegister = (NetworkManager.INetworkEventRegister) sharedObjects.get("NetworkShareObject");
	}

	public ShareObject getShareObject() {
		return null;
	}

	public void onUpgrade(int a_OldVersion, int a_NewVersion) {}

	/**
	 * Start this component
	 * Open (init, connect..) this component
	 */
	@Override
	public void onStart(final Object object) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onStart ");

		// Open this component
		open();
	}

	/**
	 * Check connected status
	 * @return true if it is started else false
	 */
	public boolean isStarted() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "isStarted mbStarted " + mbStarted);
		return mbStarted;
	}

	/**
	 * Callback called to tell the service that it has to stop itself.
	 */
	@Override
	public void onDestroy() {
		// Close this component
		close();
	}

	/**
	 * Open (register, retrieve..) this component
	 */
	protected void open() {
		if (AppConfig.DEBUG)
			Log.v("PHONEBOOK", TAG + "open");

		// Set in started mode
		mbStarted = true;

		// Register content
		registerContentObserver();

		// Process queued messages
		connect();
	}

	/**
	 * Close (unregister..) this component
	 */
	protected void close() {
		if (AppConfig.VERBOSE) Log.d("PHONEBOOK", TAG + "close");

		// Unregister content
		unregisterContentObserver();

		// Remove pending runnables
		mHandler.removeCallbacksAndMessages(mSendingMessageToken);
		mHandler.removeCallbacksAndMessages(mSendingDirectMessageToken);

		// Set in stopped mode
		mbStarted = false;
	}

	/**
	 * Connect this component
	 * Due to network event or manual connection
	 */
	public void connect() {
		if (AppConfig.DEBUG)
			Log.v("PHONEBOOK", TAG + "connect");

		try {
			processThreadSendMessage(-1);
		} catch (Exception e) {
			Log.e("PHONEBOOK", TAG + "connect", e);
		}
	}

	/**
	 * Register the receivers for message intents and network events
	 */
	private void registerContentObserver() {
		if ( ! mbContentObserverRegistered) {
			// Register for message intents
			mContext.registerReceiver(this, new IntentFilter(ACTION_SEND_MESSAGE));
			mContext.registerReceiver(this, new IntentFilter(ACTION_SEND_DIRECT_MESSAGE), AppConfig.PERMISSION_BROADCAST, null);

			mContext.registerReceiver(this, new IntentFilter(ACTION_SEND_BYE));

			// Register connection to publish queued message
			if (mNetworkEventRegister != null)
				mNetworkEventRegister.registerNetworkEvent(this);
			mbContentObserverRegistered = true;
		}
	}

	/**
	 * Unregister the Receiver objects.
	 */
	private void unregisterContentObserver() {
		if(mbContentObserverRegistered) {
			mContext.unregisterReceiver(this);

			// Unregister of Network state
			if (mNetworkEventRegister != null)
				mNetworkEventRegister.unregisterNetworkEvent(this);
			mbContentObserverRegistered = false;
		}
	}

	/**
	 * @see BroadcastReceiver#onReceive(Context, Intent)
	 */
	@Override
	public void onReceive(final Context a_Context, final Intent a_Intent) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onReceive " + a_Intent.toString());

		if (ACTION_SEND_MESSAGE.equals(a_Intent.getAction())) {
			publishMessage(a_Intent);
		} else  if (ACTION_SEND_DIRECT_MESSAGE.equals(a_Intent.getAction())) {
			publishSendDirectMessage(a_Intent);
		} else  if (ACTION_SEND_BYE.equals(a_Intent.getAction())) {
			publishSendBye(a_Intent);
		}
	}

	/**
	 * Handler of ACTION_SEND_MESSAGE Intent
	 * try to (re) send message
	 * @param a_Intent
	 */
	public void publishMessage(Intent a_Intent) {
		long messageId = a_Intent.getLongExtra(PARAM_MESSAGE_ID, -1);
		if (messageId == -1) {
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "publishMessage, no messageId");
		}

		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "publishMessage, messageId = " + messageId);
		processThreadSendMessage(messageId);
	}

	/**
	 * Handler of ACTION_SEND_DIRECT_MESSAGE Intent
	 * try to (re) send direct message
	 * @param a_Intent
	 */
	public void publishSendDirectMessage(Intent a_Intent) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "publishSendDirectMessage");
		processThreadSendDirectMessage(
				a_Intent.getStringExtra(PARAM_MESSAGE_MSISDN),
				a_Intent.getLongExtra(PARAM_MESSAGE_CONTACTID, -1),
				a_Intent.getStringExtra(PARAM_MESSAGE_URI),
				a_Intent.getStringExtra(PARAM_MESSAGE_TEXT),
				a_Intent.getIntExtra(PARAM_MESSAGE_TYPE, getSmsType())
				);
	}

	/**
	 * Handler of ACTION_SEND_BYE Intent
	 * send a bye
	 * @param a_Intent
	 */
	public void publishSendBye(Intent a_Intent) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "publishSendBye");
		processThreadSendBye(a_Intent.getStringExtra(PARAM_MESSAGE_CONTACTID));
	}

	/**
	 * @param a_Messageid the message id of message to send.
	 */
	private void processThreadSendMessage(long a_Messageid) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "processThreadSendMessage");

		if (mbProcessSendMessage) {
			if (AppConfig.VERBOSE) Log.w("PHONEBOOK", TAG + "processThreadSendMessage sipping,  other anthread is in progress");
		} else {
			SendingMessageRunnable sendingMessage = new SendingMessageRunnable();
			sendingMessage.m_iCurrentMessageId = a_Messageid;

			if (a_Messageid == -1) {
				mHandler.postAtTime(sendingMessage, mSendingMessageToken, SystemClock.uptimeMillis() + POST_ALL_MESSAGES_DELAY); // post to avoid another thread
			} else {
				mHandler.postAtTime(sendingMessage, mSendingMessageToken, SystemClock.uptimeMillis()); // post to avoid another thread
			}
		}
	}

	/**
	 * @param a_strMsisdn the msisdn of the recipient.
	 * @param a_ContactId the contact id.
	 * @param a_Uri the uri of the recipient.
	 * @param a_strMessageText the text message.
	 * @param a_MessageType the message type.
	 */
	private void processThreadSendDirectMessage(String a_strMsisdn, long a_ContactId, String a_Uri, String a_strMessageText, int a_MessageType) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "processThreadSendDirectMessage");
		if (TextUtils.isEmpty(a_strMsisdn) && a_ContactId <= 0 && TextUtils.isEmpty(a_Uri)) {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "processThreadSendDirectMessage, no strMsisdn or contat id");
			return;
		} else {
			SendingDirectMessageRunnable sendingDirectMessage = new SendingDirectMessageRunnable();
			sendingDirectMessage.m_iMessageType = a_MessageType;
			sendingDirectMessage.m_strMsIsdn = a_strMsisdn;
			sendingDirectMessage.m_ContactId = a_ContactId;
			sendingDirectMessage.m_Uri = a_Uri;
			sendingDirectMessage.m_strMessageText = a_strMessageText;
			mHandler.postAtTime(sendingDirectMessage, mSendingDirectMessageToken, SystemClock.uptimeMillis()); // post to avoid another thread
		}
	}

	/**
	 * @param a_strUri the sip uri.
	 */
	private void processThreadSendBye(final String a_strUri) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mIMServiceManager != null)
					mIMServiceManager.sendBye(a_strUri);
			}});
	}

	protected void processSendMessage(long a_iMessageId) {
		// Overridden by subclasses
	}

	/**
	 * Send a Direct Message
	 * @param a_strMsisdn the mSISDN to attach to te message
	 * @param a_ContactID the contact id
	 * @param a_Uri the uri of the recipient
	 * @param a_strMessageText the text message
	 * @param a_MessageType the mssage type ( SMS, IM..)
	 */
	private void processSendDirectMessage(String a_strMsisdn, long a_ContactID, String a_Uri, String a_strMessageText,
			int a_MessageType) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "processSendDirectMessage "
				+ "a_strMsisdn " + a_strMsisdn
				+ " a_strMessageText " + a_strMessageText
				+ "a_MessageType " + a_MessageType);
		if (a_MessageType ==  getSmsType()) { // SMS
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "processSendDirectMessage TYPE_SMS to send");
			SmsTools.sendSMS(a_strMsisdn, a_strMessageText, -1, mContext, mbEnableStatusToastMessage, mSMSManager);
		} else if (a_MessageType == getImType()) { // IM
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "processSendDirectMessage TYPE_IM to send");
			if (mIMServiceManager != null) {
				mIMServiceManager.sendIMMessage(ContactAccessFactory.create(a_ContactID), a_Uri, a_strMessageText, -1);
			} else if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "processSendDirectMessage TYPE_IM to send");
		}
	}

    /**
     * Call to put the message as send in the database
     * @param a_MessageId the message id of message to send.
     */
	protected void setAsMessageSent(long a_MessageId) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "setAsMessageSent a_MessageId" + a_MessageId);
		TEvent.setAsSent(mContext, a_MessageId);
	}

    /**
     * Send a SMS to recipient with text message
     * @param a_strMsisdn the mSISDN to attach to te message
     * @param a_strMessageText the text message
     * @param a_iMessageId the is in the database or -1 if none. Represent an IM or SMS message
     * @param a_Context the context
     */
    public void sendSMS(String a_strMsisdn, String a_strMessageText, long a_iMessageId, Context a_Context) {
        SmsTools.sendSMS(a_strMsisdn, a_strMessageText, a_iMessageId, a_Context, mbEnableStatusToastMessage, mSMSManager);
    }
    
	/**
	 * @see com.dalvato.service.impl.NetworkManager.NetworkEventListener#networkConnected()
	 */
	@Override
	public void networkConnected() {
		if(AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "networkConnected ");
		connect();
	}

    /**
     * @see com.dalvato.service.impl.NetworkManager.NetworkEventListener#networkDisConnected()
     */
	@Override
	public void networkDisConnected() {
		// not used
	}

    /**
     * @see com.dalvato.service.impl.NetworkManager.NetworkEventListener#networkSwitch()
     */
	@Override
	public void networkSwitch() {
		// not used
	}
}
