package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.utils.BUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SMS Observer service.<br>
 * This service deletes the received sms which are handled by a registered listener.
 * 
 * <p> In the service configuration, the "SmsPort" parameter holds a list of ports, separated by ";", that the observer intercepts.
 * <br>If you want to intercept sms from all port, the port must be "*".
 */
public class BSmsObserver extends BAbstractServiceComponent {
    /**
     * Interface for classes that want to receive sms observed by this
     * component.
     */
    public interface ISmsEventListener {
        /**
         * Handle sms received.
         * 
         * @param a_SmsMessage SMS message received
         * @return true means that specific SMS (from specific port) is
         *         intercepted by this call-back
         */
        public boolean handleSms(SmsMessage a_SmsMessage);
    }

    /**
     * Interface to register a ISmsEventListener mService
     */
    public class SmsObserverShareObject extends ShareObject {

        public SmsObserverShareObject(String a_Name, Object a_Object) {
            super(a_Name, a_Object);
        }

        /**
         * Register a ISmsEventListener mService
         * 
         * @param a_SmsEventListener Object implementing
         *            ISmsEventListener which will receive sms events
         */
        public void registerSmsEventListener(ISmsEventListener a_SmsEventListener) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", "BSmsObserver - registerSmsEventListener");
            }

            mSmsEventListenerList.add(a_SmsEventListener);
        }

        /**
         * Unregister a ISmsEventListener mService
         * 
         * @param a_SmsEventListener Object implementing
         *            ISmsEventListener which will receive sms events
         */
        public void unregisterSmsEventListener(ISmsEventListener a_SmsEventListener) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", "BSmsObserver - unregisterSmsEventListener");
            }

            mSmsEventListenerList.remove(a_SmsEventListener);
        }
    }

    public final static String SMS_OBSERVER_SHARE_OBJECT = "SmsObserverShareObject";

    /**
     * TAG Tag for logs
     */
    private static final String TAG = "BSmsObserver - ";

    /**
     * Action for the intent received.
     */
    protected static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

    /**
     * Action for the intent received.
     */
    protected static final String ACTION2 = "android.provider.telephony.SMS_RECEIVED";

    protected static final String ACTION3 = "android.intent.action.DATA_SMS_RECEIVED";

    /**
     * Context
     */
    private Context mContext;

    /**
     * Observed port
     */
    private String[] mSmsPort = null;

    /**
     * A boolean to know if we are registered or not
     */
    private boolean mRegistered;

    private List<ISmsEventListener> mSmsEventListenerList = null;

    private SmsObserverShareObject mSmsObserverShareObject;

    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfigParams,
            Map a_ShareObjects) {

        mContext = a_ServiceManager.getContext();

        String ports = a_ConfigParams.get("SmsPort");
        if (ports != null) {
            mSmsPort = ports.split(";");
        }

        mSmsObserverShareObject = new SmsObserverShareObject(SMS_OBSERVER_SHARE_OBJECT, this);

        mSmsEventListenerList = new ArrayList<ISmsEventListener>();

        registerReceiver();
    }

    public void onUpgrade(int a_OldVersion, int a_NewVersion) {
    }

    public void onDestroy() {
        close();
    }

    /**
     * Register the intent receiver
     */
    protected void registerReceiver() {
        boolean registerDefault = false;

        if (mSmsPort == null) {
            registerDefault = true;
        }

        boolean registerPort = false;

        if (mSmsPort != null) {
            IntentFilter filter = new IntentFilter(ACTION);
            filter.addAction(ACTION2);
            filter.addAction(ACTION3);
            for (int i = 0; i < mSmsPort.length; i++) { // Add all the port
                if (mSmsPort[i].equals("*")) {
                    registerDefault = true;
                } else {
                    filter.addDataAuthority("localhost", mSmsPort[i]);
                    registerPort = true;
                }
            }

            if (registerPort) {
                filter.addDataScheme("sms");
                mContext.registerReceiver(mBroadcastReceiver, filter);
            }
        }

        if (registerDefault) {
            IntentFilter filter = new IntentFilter(ACTION);
            filter.addAction(ACTION2);
            filter.addAction(ACTION3);
            mContext.registerReceiver(mBroadcastReceiver, filter);
        }

        mRegistered = true;
    }

    /**
     * Unregister the intent receiver
     */
    protected void unregisterReceiver() {
        if (mRegistered) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mRegistered = false;
        }
    }

    public void close() {
        unregisterReceiver();
    }

    /**
     * Broadcaster receiver. When an event occurs, this method is called.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context a_Context, final Intent a_Intent) {

            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "onReceive - describeContents = " + a_Intent.describeContents());
            }
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "action = " + a_Intent.getAction());
            }

            mSmsBodyNb = 0;

            if (a_Intent.getAction().equalsIgnoreCase(ACTION) || a_Intent.getAction().equalsIgnoreCase(ACTION2)
                    || a_Intent.getAction().equalsIgnoreCase(ACTION3)) {

                Thread t = new Thread() {
                    public void run() {
                        manageSms(a_Intent);
                    }

                    private void manageSms(Intent a_Intent) {
                        Bundle bundle = a_Intent.getExtras();
                        if (bundle == null) {
                            return;
                        }
                        Object[] pdus = (Object[]) bundle.get("pdus");
                        SmsMessage messages[] = new SmsMessage[pdus.length];
                        mSmsBody = new String[pdus.length];

                        for (int i = 0; i < messages.length; i++) {
                            if (AppConfig.DEBUG) {
                                Log.v("PHONEBOOK", TAG + "SMS data = " + BUtils.bytesToHexaRaw((byte[]) pdus[i]));
                            }

                            messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                            for (ISmsEventListener smsEventListener : mSmsEventListenerList) {
                                if (smsEventListener.handleSms(messages[i])) {
                                    abortBroadcast();
                                    mSmsBody[mSmsBodyNb] = messages[i].getMessageBody();
                                    if (mSmsBody[mSmsBodyNb] != null) {
                                        mSmsBodyNb++;
                                    }
                                    break;
                                }
                            }
                        }

                        int retry = 0;
                        int nbDeleted = 0;
                        while ((retry < 5) & (nbDeleted < mSmsBodyNb)) {
                            nbDeleted = deleteSMS();
                            try {
                                Thread.sleep(1000); // Sleep 1000ms
                            } catch (InterruptedException e) {
                            }
                            retry++;

                            if (AppConfig.DEBUG) {
                                Log.v("PHONEBOOK", TAG + "Launch deleteSMS retry " + retry + " sms is in inbox now");
                            }
                            nbDeleted += deleteSMS();

                            if (AppConfig.DEBUG) {
                                Log.v("PHONEBOOK", TAG + "delete item number = " + nbDeleted);
                            }
                        }
                    }

                    private int deleteSMS() {
                        int i;
                        int nbDeletedSms = 0;

                        if (AppConfig.DEBUG) {
                            Log.v("PHONEBOOK", TAG + "deleteSMS");
                        }

                        for (i = 0; i < mSmsBodyNb; i++) {
                            Cursor cursor = mContext.getContentResolver().query(SMS_INBOX_URI, PROJECTIONS,
                                    "read=0" /* WHERE */, null, "date DESC");
                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    if (cursor.getString(1).equals(mSmsBody[i])) {
                                        long id = cursor.getLong(0);
                                        cursor.close();
                                        int nbDeleted = mContext.getContentResolver().delete(
                                                ContentUris.withAppendedId(SMS_URI, id), null, null);
                                        nbDeletedSms += nbDeleted;
                                        if (AppConfig.DEBUG) {
                                            Log.v("PHONEBOOK", TAG + "deleteSMS ; nbDeleted = " + nbDeleted);
                                        }
                                        break;
                                    }
                                } while (cursor.moveToNext());
                            }
                        }

                        return nbDeletedSms;
                    }
                };
                t.start();
            }
        }
    };

    /**
     * SMS INBOX and ALL URI
     */
    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox"); // inbox
    private static final Uri SMS_URI = Uri.parse("content://sms"); // all

    /**
     * PROJECTIONS
     */
    private static final String[] PROJECTIONS = new String[] { "_id", "body" };

    private String mSmsBody[];
    private int mSmsBodyNb;

    /**
     * Not used
     */
    public Object onBind(Object a_Intent) {
        return null;
    }

    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }

    public void onStart(Object a_BundleParams) {
    }

    public boolean isStarted() {
        return true;
    }

    public ShareObject getShareObject() {
        return mSmsObserverShareObject;
    }
}
