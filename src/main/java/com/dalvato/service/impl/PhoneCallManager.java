package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.PhoneNumberTools;
import com.dalvato.tools.PreferencesManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service component that turns telephony call-state and data-connection events, plus the new
 * outgoing call broadcast, into callbacks on the listeners registered through the share object.
 * The current call's number, contact and direction are kept in fields because later events depend
 * on earlier ones.
 */
public class PhoneCallManager extends BAbstractServiceComponent {
	// Constants
	/**
	 * Share object name to get access to the PhoneCall sharable object
	 */
	public final static String PHONECALL_SHARE_OBJECT  = "PhoneCallShareObject";

	/**
	 * Action broadcast when the data connection comes up while roaming
	 */
	public final static String ACTION_DATA_CONNECTION_CHANGED = "com.dalvato.sync.client.phonebook.dataconnection";

	/**
	 * Log tag for this class
	 */
	private final static String TAG = "PhoneCallManager - ";


	/**
	 * Callback to notify client that an event happen on the data connection 
	 */
	public interface IPhoneCallDataConnectionEventListener {
		void roamingEnabled();

		void roamingDisabled();

		void disableServiceWhileRoaming();
	}

	/**
	 * Callback to notify client that an event happen on a call
	 */
	public interface IPhoneCallStateEventListener {
		void newIncomingCall(String a_PhoneNumber, ContactHandle a_ContactHandle);

		void incomingCallAccepted(String a_PhoneNumber,
				ContactHandle a_ContactHandle);

		void newOutgoingCall(String a_PhoneNumber, ContactHandle a_ContactHandle);

		void outgoingCallAccepted(String a_PhoneNumber,
				ContactHandle a_ContactHandle);

		void hangupCall(String a_PhoneNumber, ContactHandle a_ContactHandle);
	}

	/**
	 * This class will be exposed to client so that client can register/unregister for hearing phone call event
	 */
	private class PhoneCallShareObject extends ShareObject implements IPhoneCallEventRegister {

		/**
		 * Constructor  
		 * @param a_szName
		 *            name of the service
		 * @param a_oObject
		 *            service object
		 */
		public PhoneCallShareObject(String a_szName, Object a_oObject) {
			super(a_szName, a_oObject);
		}

		/**
		 * @see com.dalvato.service.impl.PhoneCallManager.IPhoneCallEventRegister#registerDataConnectionEventListener(com.dalvato.service.impl.PhoneCallManager.IPhoneCallDataConnectionEventListener)
		 */
		public void registerDataConnectionEventListener(
				IPhoneCallDataConnectionEventListener a_PhoneCallDataConnectionEventListener) {
			if (AppConfig.DEBUG) {
				Log.w("PHONEBOOK", TAG
						+ "registerDataConnectionEventListener");
			}

			// The list always accepts the add. Registering the same listener
			// twice makes it receive every event twice. A null listener is ignored.
			if (a_PhoneCallDataConnectionEventListener != null) {
				if (a_PhoneCallDataConnectionEventListener != null) {
					if (!mPhoneCallDataConnectionEventListenerList
							.add(a_PhoneCallDataConnectionEventListener)) {
						if (AppConfig.DEBUG) {
							Log.e("PHONEBOOK",
									TAG
									+ "registerDataConnectionEventListener FAILED to add event listener");
						}
					}
				} else if (AppConfig.DEBUG) {
					Log.e("PHONEBOOK", TAG
							+ "registerDataConnectionEventListener FAILED listener null");
				}
			} else if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG
						+ "registerDataConnectionEventListener FAILED List null");
			}
		}

		/**
		 * @see com.dalvato.service.impl.PhoneCallManager.IPhoneCallEventRegister#unregisterDataConnectionEventListener(com.dalvato.service.impl.PhoneCallManager.IPhoneCallDataConnectionEventListener)
		 */
		public void unregisterDataConnectionEventListener(
				IPhoneCallDataConnectionEventListener a_PhoneCallDataConnectionEventListener) {
			if (AppConfig.DEBUG) {
				Log.w("PHONEBOOK", TAG
						+ "unregisterDataConnectionEventListener");
			}

			if (mPhoneCallDataConnectionEventListenerList != null) {
				// A null listener clears every data connection listener. A non-null one removes
				// only its first occurrence, so a listener added twice needs two calls.
				if (a_PhoneCallDataConnectionEventListener != null) {
					if (!mPhoneCallDataConnectionEventListenerList
							.remove(a_PhoneCallDataConnectionEventListener)) {
						if (AppConfig.DEBUG) {
							Log.e("PHONEBOOK",
									TAG
									+ "unregisterDataConnectionEventListener FAILED to remove event listener");
						}
					}
				}
				// Remove all
				else {
					mPhoneCallDataConnectionEventListenerList.clear();
				}
			} else if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG
						+ "unregisterDataConnectionEventListener FAILED List null");
			}
		}

		/**
		 * @see com.dalvato.service.impl.PhoneCallManager.IPhoneCallEventRegister#registerCallStateEventListener(com.dalvato.service.impl.PhoneCallManager.IPhoneCallStateEventListener)
		 */
		public void registerCallStateEventListener(
				IPhoneCallStateEventListener a_PhoneCallStateEventListener) {
			if (AppConfig.DEBUG) {
				Log.w("PHONEBOOK", TAG + "registerCallStateEventListener");
			}

			if (a_PhoneCallStateEventListener != null) {
				if (a_PhoneCallStateEventListener != null) {
					if (!mPhoneCallStateEventListenerList
							.add(a_PhoneCallStateEventListener)) {
						if (AppConfig.DEBUG) {
							Log.e("PHONEBOOK",
									TAG
									+ "registerCallStateEventListener FAILED to add event listener");
						}
					}
				} else if (AppConfig.DEBUG) {
					Log.e("PHONEBOOK", TAG
							+ "registerCallStateEventListener FAILED listener null");
				}
			} else if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG
						+ "registerCallStateEventListener FAILED List null");
			}
		}

		/**
		 * @see com.dalvato.service.impl.PhoneCallManager.IPhoneCallEventRegister#unregisterCallStateEventListener(com.dalvato.service.impl.PhoneCallManager.IPhoneCallStateEventListener)
		 */
		public void unregisterCallStateEventListener(
				IPhoneCallStateEventListener a_PhoneCallStateEventListener) {
			if (AppConfig.DEBUG) {
				Log
				.w("PHONEBOOK", TAG
						+ "unregisterCallStateEventListener");
			}

			if (mPhoneCallStateEventListenerList != null) {
				if (mPhoneCallStateEventListenerList != null) {
					// Removes one occurrence. Passing null removes nothing, because registration
					// never adds null.
					if (!mPhoneCallStateEventListenerList
							.remove(a_PhoneCallStateEventListener)) {
						if (AppConfig.DEBUG) {
							Log
							.e(
									"PHONEBOOK",
									TAG
									+ "unregisterCallStateEventListener FAILED to remove event listener");
						}
					}
				}
				// Remove all
				else {
					mPhoneCallStateEventListenerList.clear();
				}
			} else if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG
						+ "unregisterCallStateEventListener FAILED List null");
			}

		}
	}

	/**
	 * Use to register or unregister an event listener.
	 */
	public interface IPhoneCallEventRegister {
		/**
		 * Register a data connection event listener
		 * 
		 * @param a_PhoneCallDataConnectionEventListener
		 *            listener that will manage data connection event listener
		 */
		void registerDataConnectionEventListener(IPhoneCallDataConnectionEventListener a_PhoneCallDataConnectionEventListener);

		/**
		 * Unregister a data connection event listener
		 * 
		 * @param a_PhoneCallDataConnectionEventListener
		 *            listener to unregister
		 */
		void unregisterDataConnectionEventListener(IPhoneCallDataConnectionEventListener a_PhoneCallDataConnectionEventListener);

		/**
		 * Register a call state event listener
		 * 
		 * @param a_PhoneCallStateEventListener
		 *            listener that will manage call state listener
		 */
		void registerCallStateEventListener(IPhoneCallStateEventListener a_PhoneCallStateEventListener);

		/**
		 * Unregister a call state event listener
		 * 
		 * @param a_PhoneCallStateEventListener
		 *            listener to unregister
		 */
		void unregisterCallStateEventListener(IPhoneCallStateEventListener a_PhoneCallStateEventListener);
	}

	// Variables
	// ///////////
	protected Context                                    mContext;

	protected MyPhoneStateListener                       mPhoneStateListener;

	protected TelephonyManager                           mTelManager;

	protected List<IPhoneCallDataConnectionEventListener> mPhoneCallDataConnectionEventListenerList = null;
	protected List<IPhoneCallStateEventListener>         mPhoneCallStateEventListenerList = null;

	private PhoneCallShareObject                         mPhoneCallShareObject = null;

	private PhoneCallObserver                            mPhoneCallObserver;

	/**
	 * Current call state, written by the telephony callbacks and by the outgoing call observer, all
	 * on the main thread. Read at OFFHOOK and as the hangup fallback. The listener lists are
	 * copy-on-write, as listeners register and unregister from other threads.
	 */
	private String                                       mCurrentPhoneNumber;
	private ContactHandle                                mContactHandle;
	private boolean                                      mbStarted                        = false;
	private ContactAccess                                mContactAccess;
	private boolean                                    mbIncomingCall = false;
	// Methods
	// ///////
	/**
	 * Constructor
	 */
	public PhoneCallManager() {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "constructor");
		}

		mPhoneCallDataConnectionEventListenerList = new CopyOnWriteArrayList<IPhoneCallDataConnectionEventListener>();
		mPhoneCallStateEventListenerList = new CopyOnWriteArrayList<IPhoneCallStateEventListener>();
		// The share object wraps this manager under PHONECALL_SHARE_OBJECT. getShareObject always
		// hands out this same instance.
		mPhoneCallShareObject = new PhoneCallShareObject(PHONECALL_SHARE_OBJECT, this);
	}

	@Override
	public void onCreate(IServiceManager a_oServiceManager,
			ServiceParserConfig.TServiceParameters a_oServiceParameters,
			@SuppressWarnings("rawtypes") Map a_oSharedObjectList) {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "onCreate");
		}

		// mContext and mTelManager are set only here. open and close must not run before onCreate.
		mContext = a_oServiceManager.getContext();

		mTelManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		// Created here, and again by open after close dropped it. Events start flowing when open
		// registers it with the TelephonyManager.
		createPhoneStateListener();
	}

	@Override
	public void onUpgrade(int a_OldVersion, int a_NewVersion) {

	}

	@Override
	public void onStart(Object a_BundleParams) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onStart");
		}

		open();
	}

	/**
	 * @return boolean true when mbStarted is true
	 */
	@Override
	public boolean isStarted() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "isStarted mbStarted " + mbStarted);
		}

		return mbStarted;
	}

	@Override
	public void onDestroy() {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "onDestroy");
		}

		close();
	}

	/**
	 * Stop listening to phone call state and data connection
	 */
	public void close() {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "close");
		}

		if (mPhoneStateListener != null) {
			// LISTEN_NONE stops all callbacks. Nulling the field makes a repeated close skip this
			// step.
			mTelManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
			mPhoneStateListener = null;
		}

		if (mPhoneCallObserver != null) {
			// Nulled after unregistering, because unregistering a receiver that is not registered
			// throws IllegalArgumentException.
			mContext.unregisterReceiver(mPhoneCallObserver);
			mPhoneCallObserver = null;
		}

		mbStarted = false;
	}

	/**
	 * Open and start listening to phone call state and data connection
	 */
	public void open() {
		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "begin open");
		}

		// Set before the registrations, so isStarted already reports true while open is still
		// running.
		mbStarted = true;

		if (mPhoneStateListener == null) {
			createPhoneStateListener();
		}

		// The same listener instance gets service, call and data connection events.
		mTelManager.listen(mPhoneStateListener,
				PhoneStateListener.LISTEN_SERVICE_STATE
				| PhoneStateListener.LISTEN_CALL_STATE
		| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

		// listen to new outgoing call
		IntentFilter intentFilter = new IntentFilter("android.intent.action.NEW_OUTGOING_CALL");

		// The observer is kept between opens and created only when close has dropped it.
		if (mPhoneCallObserver == null) {
			mPhoneCallObserver = new PhoneCallObserver();
		}

		mContext.registerReceiver(mPhoneCallObserver, intentFilter);

		if (AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "end open ");
		}
	}

	/**
	 * Check if sync is allowed on roaming on phone configuration
	 * 
	 * @param a_Context
	 *            context to use to acces shared preference
	 * @return true is sync is allowed on roaming
	 */
	protected boolean isSyncWhileRoaming(Context a_Context) {
		return PreferencesManager.isSyncWhileRoaming(a_Context);
	}

	/**
	 * Check if dont prompt is authorized on phone configuration
	 * 
	 * @param a_Context
	 *            context to use to acces shared preference
	 * @return true is dont prompt is allowed on roaming
	 */
	protected boolean isRoamingPopupDontPrompt(Context a_Context) {
		return PreferencesManager.isRoamingPopupDontPrompt(a_Context);
	}

	/**
	 * Set if roamin popup is validated
	 * 
	 * @param a_Context
	 *            context to use to acces shared preference
	 * @param a_RoamingPopupValidated
	 *            true indicate that roaming popup is validated by user
	 */
	protected void setRoamingPopupValidated(Context a_Context,
			boolean a_RoamingPopupValidated) {
		PreferencesManager.setRoamingPopupValidated(a_Context, a_RoamingPopupValidated);
	}

	/**
	 * Check if roaming popup is validation
	 * 
	 * @param a_Context
	 *            context to use to acces shared preference
	 * @return true when roaming popup is validated
	 */
	protected boolean isRoamingPopupValidated(Context a_Context) {
		return PreferencesManager.isRoamingPopupValidated(a_Context);
	}

	/**
	 * Create the phone call state listener  
	 */
	protected void createPhoneStateListener() {
		// The instance created here is the one open registers and close unregisters.
		mPhoneStateListener = new MyPhoneStateListener();
	}

	/**
	 * Manage data connection and phone call state
	 */
	protected class MyPhoneStateListener extends PhoneStateListener {

		protected boolean                         m_bStartEndCallActivity = false;

		/**
		 * Constructor  
		 */
		public MyPhoneStateListener() {
			super();
		}

		/**
		 * @see android.telephony.PhoneStateListener#onCallForwardingIndicatorChanged(boolean)
		 */
		@Override
		public void onCallForwardingIndicatorChanged(boolean a_Cfi) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", "MyPhoneStateListener.onCallForwardingIndicatorChanged = "
						+ a_Cfi);
			}
		}

		/**
		 * @see android.telephony.PhoneStateListener#onCallStateChanged(int, java.lang.String)
		 */
		@Override
		public void onCallStateChanged(int a_State, String incomingNumber) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", "MyPhoneStateListener.onCallStateChanged = " + a_State);
			}

			switch (a_State) {
			// Incoming
			case TelephonyManager.CALL_STATE_RINGING:
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", "MyPhoneStateListener.onCallStateChanged CALL_STATE_RINGING incomingNumber "+ incomingNumber);
				}
				m_bStartEndCallActivity = true;

				// Marks the call as incoming so a following OFFHOOK reports incomingCallAccepted.
				// IDLE and the outgoing call broadcast reset it.
				mbIncomingCall = true;
				mCurrentPhoneNumber = incomingNumber;
				mContactHandle = retrieveContactHandle(mCurrentPhoneNumber);
				
				if (mPhoneCallStateEventListenerList != null) {
					Iterator<IPhoneCallStateEventListener> i_Listener = mPhoneCallStateEventListenerList
					.iterator();
					IPhoneCallStateEventListener oListener = null;

					while (i_Listener.hasNext()) {
						oListener = i_Listener
						.next();

						// tell to listener that we have an incoming call
						oListener.newIncomingCall(incomingNumber, mContactHandle);

					}
				}
				break;
				// hangup
			case TelephonyManager.CALL_STATE_IDLE:
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", "MyPhoneStateListener.onCallStateChanged CALL_STATE_IDLE incomingNumber"+ incomingNumber);
				}

				String strPhNumber =  incomingNumber;
				ContactHandle oContactHandle = null;

				// An empty or unmatched number gives a null handle here. That sends the hangup
				// through the fallback below, so a number with no matching contact is reported as
				// the stored current call, not as itself.
				oContactHandle = retrieveContactHandle(strPhNumber);
				
				// unknown number: fall back to the current call
				if(oContactHandle == null){
					if (AppConfig.DEBUG) {
						Log.w("PHONEBOOK", "MyPhoneStateListener.onCallStateChanged CALL_STATE_IDLE this is for current call "+ mCurrentPhoneNumber);
					}
					
					// Falls back to the number and handle saved by the last ringing or outgoing
					// call. If neither happened since start, both are null.
					oContactHandle = mContactHandle;
					strPhNumber = mCurrentPhoneNumber;
				}
			
				if (mPhoneCallStateEventListenerList != null) {
					Iterator<IPhoneCallStateEventListener> i_Listener = mPhoneCallStateEventListenerList.iterator();
					IPhoneCallStateEventListener oListener = null;

					while (i_Listener.hasNext()) {
						oListener = i_Listener.next();
						// tell to listener that the call was hung up
						oListener.hangupCall(strPhNumber, oContactHandle);
					}
				}
				// Reset only after listeners are notified. An OFFHOOK with no RINGING before it is
				// then reported as an outgoing call.
				mbIncomingCall = false;
				break;

				// accepted
			case TelephonyManager.CALL_STATE_OFFHOOK:
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", "MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK incomingNumber"+ incomingNumber);
				}
				

				if (mPhoneCallStateEventListenerList != null) {
					Iterator<IPhoneCallStateEventListener> i_Listener = mPhoneCallStateEventListenerList.iterator();
					IPhoneCallStateEventListener oListener = null;
					
					while (i_Listener.hasNext()) {
						oListener = i_Listener.next();

						// Direction comes only from mbIncomingCall, and number and handle come
						// from the stored fields, not from incomingNumber. Each listener gets
						// exactly one of the two accepted callbacks.
						if (!mbIncomingCall) {
							if (AppConfig.DEBUG) {
								Log.d("PHONEBOOK", "MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK outgoingCallAccepted "+ mCurrentPhoneNumber);
							}
							// tell to listener that we have an outgoing call
							oListener.outgoingCallAccepted(mCurrentPhoneNumber, mContactHandle);
						} else {
							if (AppConfig.DEBUG) {
								Log.d("PHONEBOOK", "MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK incomingCallAccepted "+ mCurrentPhoneNumber);
							}
							// tell to listener that the incoming call was accepted
							oListener.incomingCallAccepted(mCurrentPhoneNumber, mContactHandle);
						}

					}
				}
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", "MyPhoneStateListener.onCallStateChanged CALL_STATE_OFFHOOK" + incomingNumber);
				}
				break;
			default:
				break;
			}

		}

		/**
		 * @see android.telephony.PhoneStateListener#onCellLocationChanged(android.telephony.CellLocation)
		 */
		@Override
		public void onCellLocationChanged(CellLocation a_Location) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", "MyPhoneStateListener.onCellLocationChanged = "
						+ a_Location.toString());
			}
		}

		/**
		 * @see android.telephony.PhoneStateListener#onDataActivity(int)
		 */
		@Override
		public void onDataActivity(int a_Direction) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", "MyPhoneStateListener.onDataActivity = "
						+ a_Direction);
			}
		}

		/**
		 * @see android.telephony.PhoneStateListener#onDataConnectionStateChanged(int)
		 */
		@Override
		public void onDataConnectionStateChanged(int a_State) {
			if (AppConfig.DEBUG) {
				Log.v("PHONEBOOK", "MyPhoneStateListener.onDataConnectionStateChanged = "
						+ a_State);
			}

			// Disconnected and suspended states are only logged. Listeners hear about data
			// connection changes only on DATA_CONNECTED.
			if (a_State == TelephonyManager.DATA_DISCONNECTED) {
				if (AppConfig.DEBUG) {
					Log
					.v(
							"PHONEBOOK",
							"MyPhoneStateListener.onDataConnectionStateChanged DATA_DISCONNECTED");
				}
			}
			// Data connected
			else if (a_State == TelephonyManager.DATA_CONNECTED) {
				if (AppConfig.DEBUG) {
					Log
					.v(
							"PHONEBOOK",
							"MyPhoneStateListener.onDataConnectionStateChanged DATA_CONNECTED");
				}

				// If networking type is roaming
				if (mTelManager.isNetworkRoaming()) {
					if (mPhoneCallDataConnectionEventListenerList != null) {
						Iterator<IPhoneCallDataConnectionEventListener> i = mPhoneCallDataConnectionEventListenerList.iterator();
						IPhoneCallDataConnectionEventListener oListener = null;

						while (i.hasNext()) {
							oListener = i.next();
							oListener.roamingEnabled();
						}
					}

					// If user has the sync allowed when roaming
					if (isSyncWhileRoaming(mContext)) {
						// Sync is allowed while roaming. The broadcast goes out unless the user
						// chose not to be prompted, and the service is never disabled on this
						// path.
						if (!isRoamingPopupDontPrompt(mContext)) {
							Intent oItent = new Intent(ACTION_DATA_CONNECTION_CHANGED);
							mContext.sendBroadcast(oItent);
						}

					}
					// If user has not the sync allowed when roaming
					else if (!isRoamingPopupValidated(mContext)) {

						Intent oItent = new Intent(ACTION_DATA_CONNECTION_CHANGED);
						mContext.sendBroadcast(oItent);
						if (mPhoneCallDataConnectionEventListenerList != null) {
							Iterator<IPhoneCallDataConnectionEventListener> i_Listener = mPhoneCallDataConnectionEventListenerList.iterator();
							IPhoneCallDataConnectionEventListener oListener = null;

							while (i_Listener.hasNext()) {
								oListener = i_Listener.next();
								oListener.disableServiceWhileRoaming();
							}
						}
					}
				} else {
					// Leaving roaming clears the validated flag, so the next roaming connection
					// prompts and disables again.
					setRoamingPopupValidated(mContext, false);
					if (mPhoneCallDataConnectionEventListenerList != null) {
						Iterator<IPhoneCallDataConnectionEventListener>  i = mPhoneCallDataConnectionEventListenerList.iterator();
						IPhoneCallDataConnectionEventListener oListener = null;

						while (i.hasNext()) {
							oListener = i.next();
							oListener.roamingDisabled();
						}
					}
				}
			}

			else if (a_State == TelephonyManager.DATA_SUSPENDED) {
				if (AppConfig.DEBUG) {
					Log.v("PHONEBOOK", "MyPhoneStateListener.onDataConnectionStateChanged DATA_SUSPENDED");
				}
			}
		}
	}

	/**
	 * Returns null without creating ContactAccess when the number is null or empty. Otherwise the
	 * prefix is stripped with PhoneNumberTools.removePrefix before the lookup, and the result is
	 * null when no contact matches.
	 */
	private ContactHandle retrieveContactHandle(String a_strInCommingNuber) {
		ContactHandle oContactHandle = null;

		// if we have a known number
		if (a_strInCommingNuber != null && a_strInCommingNuber.length() > 0) {
			if (getContactAccess() != null) {
				String incommingNumberWithNoPrefix = PhoneNumberTools.removePrefix(a_strInCommingNuber);  
				oContactHandle = getContactAccess().getContactHandleWithPhoneNoPrefix(incommingNumberWithNoPrefix);
			}
		}
		return oContactHandle;
	}

	private ContactAccess getContactAccess() {
		// Created lazily on the first lookup. If the factory returns null, creation is retried on
		// every later lookup.
		if (mContactAccess == null) {
			mContactAccess = ContactAccessFactory.create(mContext);
		}
		return mContactAccess;
	}

	public class PhoneCallObserver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final Intent oItent = intent;
			final String action = intent.getAction();

			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "PhoneCallObserver onReceive action " + action);
				}

			// Posted to the main thread, where the telephony callbacks run, so the current call
			// state is only used from that thread and an OFFHOOK that follows sees this call.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Case-insensitive match on the only action the filter registers.
					if (action.equalsIgnoreCase("android.intent.action.NEW_OUTGOING_CALL")) {
						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK", TAG + "PhoneCallObserver ACTION_NEW_OUTGOING_CALL ");
							}
						
						// Cleared before the number check, so a broadcast without a number still
						// makes the next OFFHOOK count as outgoing.
						mbIncomingCall = false;

						// Without the number extra, no listener is notified and the stored number
						// and handle keep their previous values.
						if (oItent.hasExtra(Intent.EXTRA_PHONE_NUMBER)) {
							mCurrentPhoneNumber = oItent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

							if (AppConfig.DEBUG) {
								Log.d("PHONEBOOK", TAG + "RCSVideoCallObserver ACTION_NEW_OUTGOING_CALL phoneNumber " + mCurrentPhoneNumber);
								}

							// if we have a contact
							mContactHandle = retrieveContactHandle(mCurrentPhoneNumber);
							if (mPhoneCallStateEventListenerList != null) {
								Iterator<IPhoneCallStateEventListener> i_Listener = mPhoneCallStateEventListenerList.iterator();
								IPhoneCallStateEventListener oListener = null;

								while (i_Listener.hasNext()) {
									oListener = i_Listener.next();
									oListener.newOutgoingCall(mCurrentPhoneNumber, mContactHandle);
								}
							}
						}
					}
				}
			});
		}

	}

	@Override
	public ShareObject getShareObject() {
		return mPhoneCallShareObject;
	}

}
