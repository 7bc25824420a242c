/*
 * Tracks the current phone call so that a contact with a SIP URI can be offered a video call. open
 * registers this object both as a call-state listener and as a broadcast receiver; close removes
 * both registrations. When a call is accepted, or a simulated-incoming-call broadcast arrives,
 * manageNewVideoCall resolves the contact's SIP URI, stores the call state and broadcasts a
 * capabilities intent marked video-supported. The inner observer picks that intent up and
 * broadcasts ACTION_VIDEO_CALL with the stored URI, number and contact handle. hangupCall sends
 * idle and hangup broadcasts and clears the state; all access to the state holds this instance's
 * monitor.
 */
package com.dalvato.service.rcs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.im.provider.ContactInfoTools;
import com.dalvato.service.impl.PhoneCallManager;
import com.dalvato.tools.PhoneNumberTools;
import com.dalvato.tools_ex.NotificationTools;

public class RcsVideoCallManager implements PhoneCallManager.IPhoneCallStateEventListener {

    public static final String EXTRA_CONTACT_HANDLE = "contacthandle";
    public static final String EXTRA_MSISDN = "msisdn";
    public static final String EXTRA_URI = "uri";
    public static final String ACTION_SIMULATE_INCOMMING_VIDEO_CALL = "com.dalvato.service.rcs.phonebook.simulateincommingvideocall";
    public static final String ACTION_PHONE_CALL_IDLE = "com.dalvato.service.rcs.phonebook.phonecallidle";
    public static final String ACTION_VIDEO_CALL = "com.dalvato.service.rcs.phonebook.videocall";
    private static final String TAG = "RcsVideoCallManager - ";
    private PhoneCallManager.IPhoneCallEventRegister mPhoneCallEventRegister = null;
    private RCSVideoCallObserver mRCSVideoCallObserver;


    protected Context mContext;

    /**
     * An empty string means no RCS-capable call is in progress; hangupCall checks this before
     * sending its broadcasts.
     */
    private String mCurrentSipUri;
    private String mCurrentPhoneNumber;
    private ContactHandle mContactHandle;


    /**
     * Starts with empty call state; nothing is registered until open is called.
     */
    public RcsVideoCallManager(Context a_Context,
            PhoneCallManager.IPhoneCallEventRegister a_IPhoneCallEventRegister) {
        if (AppConfig.VERBOSE) Log.d("PHONEBOOK", "RcsVideoCallManager - constructor");
        mContext = a_Context;
        mPhoneCallEventRegister = a_IPhoneCallEventRegister;
        mCurrentSipUri = "";
        mCurrentPhoneNumber = "";
        mContactHandle = null;
    }

    public void close() {
        if (AppConfig.VERBOSE) Log.d("PHONEBOOK", "RcsVideoCallManager - close");
        unregisterBroadcastReceiver();
    }

    public void open() {
        if (AppConfig.VERBOSE) Log.d("PHONEBOOK", "RcsVideoCallManager - begin" + " open");
        registerBroadcastReceiver();
        if (AppConfig.VERBOSE) Log.d("PHONEBOOK", "RcsVideoCallManager - end" + " open ");
    }

    private void registerBroadcastReceiver() {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", "RcsVideoCallManager - REGISTER" + " SERVICE STARTED RECEIVER");
        // The register may be null, in which case only the broadcast actions are handled.
        if (mPhoneCallEventRegister != null)
            mPhoneCallEventRegister.registerCallStateEventListener(this);
        final IntentFilter intentFilter = new IntentFilter(ACTION_SIMULATE_INCOMMING_VIDEO_CALL);
        intentFilter.addAction(RcsVideoEngine.ACTION_CALL_CAPABILITIES);
        // Reused if it already exists, and set back to null by unregisterBroadcastReceiver.
        if (mRCSVideoCallObserver == null) {
            mRCSVideoCallObserver = new RCSVideoCallObserver();
        }
        // On Android 13 and later the receiver is registered as not exported, so it only receives
        // broadcasts from this app and the system; older versions have no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mRCSVideoCallObserver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mRCSVideoCallObserver, intentFilter);
        }

    }
    

    private void unregisterBroadcastReceiver() {
        if (mPhoneCallEventRegister != null)
            mPhoneCallEventRegister.unregisterCallStateEventListener(this);
         if (mRCSVideoCallObserver != null) {
            mContext.unregisterReceiver(mRCSVideoCallObserver);
            // Cleared so that a second close does not unregister again and the next open builds a
            // fresh receiver.
            mRCSVideoCallObserver = null;
         }
    }

    /**
     * State is reset first, so a lookup that fails leaves no earlier call behind for the observer
     * or hangupCall. A null handle or a ContactId of 0 or less, e.g. 0, stops here.
     */
    private synchronized void manageNewVideoCall(boolean a_bIncomingCall, String a_strInCommingNumber,
            ContactHandle a_ContactHandle) {
        // init
        mCurrentSipUri = "";
        mCurrentPhoneNumber = "";
        mContactHandle = null;
        if ((a_ContactHandle == null) || (a_ContactHandle.ContactId <= 0)) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", "RcsVideoCallManager - MyPhoneStateListener.onCallStateChanged"
                        + " no contact for this msisdn " + a_strInCommingNumber);
            if (AppConfig.DEBUG)
                Log
                        .v("PHONEBOOK",
                                "RcsVideoCallManager - MyPhoneStateListener.onCallStateChanged"
                                        + " no video call capabilities for this msisdn "
                                        + a_strInCommingNumber);
            return;
        }

        // A contact without a SIP URI is treated as having no video call capability.
        String SipUri = ContactInfoTools.getUri(mContext, a_ContactHandle);
        if (TextUtils.isEmpty(SipUri)) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", "RcsVideoCallManager - MyPhoneStateListener.onCallStateChanged"
                        + " no SIPURI for this msisdn " + a_strInCommingNumber);
            if (AppConfig.DEBUG)
                Log
                        .v("PHONEBOOK",
                                "RcsVideoCallManager - MyPhoneStateListener.onCallStateChanged"
                                        + " no video call capabilities for this msisdn "
                                        + a_strInCommingNumber);
            return;
        }


        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK",
                    "RcsVideoCallManager - MyPhoneStateListener.onCallStateChanged"
                            + " SIPURI found for this oContactHandle " + a_ContactHandle.ContactId);

        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", "RcsVideoCallManager - MyPhoneStateListener.onCallStateChanged"
                    + " RCS avalaible for this contact " + a_ContactHandle.ContactId);

        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", "RcsVideoCallManager - MyPhoneStateListener.onCallStateChanged"
                    + " try to get video capabilities");
        // The fields are set before the broadcast below; the observer reads them while holding
        // this same monitor, so it cannot see a half-updated call.
        mCurrentSipUri = SipUri;
        mContactHandle = a_ContactHandle;
        mCurrentPhoneNumber = a_strInCommingNumber;

        if (AppConfig.DEBUG)
            Log
                    .d("PHONEBOOK",
                            "RcsVideoCallManager - MyPhoneStateListener.onCallStateChanged bypass Video Call Capabilities");
        // The capabilities intent is broadcast directly with video marked as supported. This
        // instance's observer is registered for it and turns it into ACTION_VIDEO_CALL.
        final Intent i = new Intent(RcsVideoEngine.ACTION_CALL_CAPABILITIES);
        i.putExtra("EXTRA_VIDEO_SUPPORTED", true);
        mContext.sendBroadcast(i);

    }

    /**
     * Method from IPhoneCallStateEventListener
     */
    public void newIncomingCall(final String a_Msisdn,
            final ContactHandle a_ContactHandle) {
        // Only logged; a call is acted on once it is accepted.
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", "RcsVideoCallManager - newIncomingCall msisdn "
                    + a_Msisdn);
    }


    /**
     * Method from IPhoneCallStateEventListener
     */
    public void newOutgoingCall(final String a_Msisdn,
            final ContactHandle a_ContactHandle) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", "RcsVideoCallManager - newOutgoingCall msisdn "
                    + a_Msisdn);
    }

    /**
     * Method from IPhoneCallStateEventListener
     */

    public void incomingCallAccepted(final String a_Msisdn,
            final ContactHandle a_ContactHandle) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK",
                    "RcsVideoCallManager - incomingCallAccepted msisdn "
                            + a_Msisdn);
        // Accepted incoming calls and accepted outgoing calls both go through manageNewVideoCall;
        // only the boolean differs.
        manageNewVideoCall(true, a_Msisdn, a_ContactHandle);
    }

    /**
     * Method from IPhoneCallStateEventListener
     */
    public void outgoingCallAccepted(final String a_Msisdn,
            final ContactHandle a_ContactHandle) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK",
                    "RcsVideoCallManager - outgoingCallAccepted msisdn "
                            + a_Msisdn);
        manageNewVideoCall(false, a_Msisdn, a_ContactHandle);
    }

    /**
     * Method from IPhoneCallStateEventListener
     */
    public synchronized void hangupCall(final String a_Msisdn,
            final ContactHandle a_ContactHandle) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", "RcsVideoCallManager - hangupCall msisdn "
                    + a_Msisdn);

        // Broadcasts are sent only when manageNewVideoCall stored a SIP URI for the ending call.
        if (!TextUtils.isEmpty(mCurrentSipUri)) {
            if (AppConfig.DEBUG)
                Log
                        .v("PHONEBOOK",
                                "RcsVideoCallManager - hangupCall CALL_STATE_IDLE broadscast ACTION_PHONE_CALL_IDLE to  "
                                        + mCurrentSipUri);
            mContext.sendBroadcast(new Intent(ACTION_PHONE_CALL_IDLE).putExtra(EXTRA_URI,
                    mCurrentSipUri));
            // Also sends the video engine's hangup action, with EXTRA_HANGUP_PHONE_CALL set to
            // false.
            mContext.sendBroadcast(new Intent(RcsVideoEngine.ACTION_VIDEO_CALL_HANGUP)
                    .putExtra("EXTRA_HANGUP_PHONE_CALL", false));

        } else {
            if (AppConfig.DEBUG)
                Log.v("PHONEBOOK",
                        "RcsVideoCallManager - hangupCall CALL_STATE_OFFHOOK not RCS user");
        }
        // Cleared in both branches, so a later capabilities broadcast finds no contact handle and
        // sends nothing.
        mCurrentSipUri = "";
        mCurrentPhoneNumber = "";
        mContactHandle = null;
    }

    /**
     * Each broadcast is handled on a new thread, so the contact lookup and the wait for this
     * instance's monitor stay off the thread that delivers broadcasts.
     */
    public class RCSVideoCallObserver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context a_Context, final Intent a_Intent) {
            final Intent oItent = a_Intent;
            final String action = a_Intent.getAction();
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", "RcsVideoCallManager - RCSVideoCallObserver onReceive action "
                        + action);
            new Thread() {
                @Override
                public void run() {

                    // Actions are compared without regard to case.
                    if (action.equalsIgnoreCase(ACTION_SIMULATE_INCOMMING_VIDEO_CALL)) {
                        final String msisdn = oItent.getStringExtra(RcsVideoCallManager.EXTRA_MSISDN);
                        if (AppConfig.DEBUG)
                            Log
                                    .d(
                                            "PHONEBOOK",
                                            "RcsVideoCallManager - RCSVideoCallObserver ACTION_SIMULATE_INCOMMING_VIDEO_CALL msisdn "
                                                    + msisdn);

                        // The number's prefix is stripped before the contact lookup; a null or
                        // unknown result is rejected inside manageNewVideoCall.
                        final ContactHandle oContactHandle = ContactAccessFactory.create(mContext)
                                .getContactHandleWithPhoneNoPrefix(
                                        PhoneNumberTools.removePrefix(msisdn));
                        manageNewVideoCall(true, msisdn, oContactHandle);
                    } else if (action.equalsIgnoreCase(RcsVideoEngine.ACTION_CALL_CAPABILITIES)) {
                        // Defaults to false when the extra is missing, which leads to the error
                        // log branch.
                        final boolean bVideoSupported = oItent.getBooleanExtra(
                                "EXTRA_VIDEO_SUPPORTED", false);
                        if (AppConfig.DEBUG)
                            Log
                                    .d("PHONEBOOK",
                                            "RcsVideoCallManager - RCSVideoCallObserver RcsVideoEngine.ACTION_CALL_CAPABILITIES ");
                        if (bVideoSupported) {
                            if (AppConfig.DEBUG)
                                Log
                                        .d("PHONEBOOK",
                                                "RcsVideoCallManager - RCSVideoCallObserver RcsVideoEngine.ACTION_CALL_CAPABILITIES bVideoSupported");

                            // Holding the outer instance's monitor means the URI, number and
                            // handle are read together, in line with the writes in
                            // manageNewVideoCall and hangupCall.
                            synchronized (RcsVideoCallManager.this) {
                            // Null when no qualifying call was set up or after hangupCall, so a
                            // capabilities broadcast outside a call produces no ACTION_VIDEO_CALL.
                            if (mContactHandle != null) {
                                if (AppConfig.DEBUG)
                                    Log.w("PHONEBOOK",
                                            "RcsVideoCallManager - RCSVideoCallObserver broadcast ACTION_VIDEO_CALL");

                                mContext.sendBroadcast(new Intent(ACTION_VIDEO_CALL).putExtra(
                                        EXTRA_URI, mCurrentSipUri).putExtra(EXTRA_MSISDN, mCurrentPhoneNumber)
                                        .putExtra(EXTRA_CONTACT_HANDLE, mContactHandle));
                            } else {
                                if (AppConfig.DEBUG)
                                    Log
                                            .e("PHONEBOOK",
                                                    "RcsVideoCallManager - RCSVideoCallObserver RcsVideoEngine.ACTION_CALL_CAPABILITIES mContactHandle NULL ");

                            }
                            }
                        } else {
                            if (AppConfig.DEBUG)
                                Log
                                        .e("PHONEBOOK",
                                                "RcsVideoCallManager - RCSVideoCallObserver RcsVideoEngine.ACTION_CALL_CAPABILITIES does not correspond to the current call  or video not supported : "
                                                        + bVideoSupported);

                        }
                    }
                }
            }.start();
        }
    }

    public void stopCall() {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", "RcsVideoCallManager - stopCall");
        // Ends the phone call through NotificationTools; this method does not itself clear the
        // stored call state.
        NotificationTools.hangupPhoneCall(mContext);
    }


}
