package com.dalvato.service;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.List;
import java.util.Map;

/**
 * This class registers a BroadcastReceiver in order to receive the VOX SMS
 * and launch the sync
 */
public abstract class BVoxSmsObserver extends BroadcastReceiver implements IServiceComponent {

    /** Tag for this class */
    private static final String TAG = "BVoxSmsObserver - ";

    /** Action use by the Android dispatcher to launch the ReceiverSms with SMS data */
    protected static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";

    /** Action use by the Android dispatcher to launch the ReceiverSms with SMS data */
    protected static final String ACTION2 = "android.provider.telephony.SMS_RECEIVED";

    /** Action use by the Android dispatcher to launch the ReceiverSms with SMS data */
    protected static final String ACTION3 = "android.intent.action.DATA_SMS_RECEIVED";

    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");

    private static final Uri SMS_URI = Uri.parse("content://sms");

    private static final String[] PROJECTIONS = {
        "_id",
        "body"
    };

    /** Context */
    public Context mContext;
    // Port used to filter intent

    protected String mSmsPort = null;

    // Parser for VOX SMS
    private BVoxSmsParser mVoxSmsParser;

    private String[] mSmsBody;

    private int mSmsBodyNb;

    public void onCreate(IServiceManager serviceManager, Map<String, String> configParams, Map<String, ShareObject> a_ShareObjects) {
        mContext = serviceManager.getContext();

        mSmsPort = configParams.get("SmsPort");

        // Register the SMS receiver
        registerContentObserver();
    }

    public void onDestroy() {
        close();
    }

    public ShareObject getShareObject() {
        return null;

    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    public List<IDatabaseComponent> getDatabaseComponents() {
        return null;
    }

    public void onStart(Bundle a_Params) {

    }

    public boolean isStarted() {
        return true;
    }

    /**
     * Register this receiver for incoming SMS.
     */
    protected void registerContentObserver() {
        IntentFilter filter = new IntentFilter(ACTION);
        filter.addAction(ACTION2);
        filter.addAction(ACTION3);

        if (mSmsPort != null) {
            filter.addDataAuthority("localhost", mSmsPort);
            filter.addDataScheme("sms");
        }

        mContext.registerReceiver(this, filter);
    }

    /**
     * Unregister this receiver.
     */
    protected void unregisterContentObserver() {
        mContext.unregisterReceiver(this);
    }

    public void close() {
        // Unregister the SMS receiver.
        unregisterContentObserver();
    }

    public void onReceive(Context a_Context, Intent a_Intent) {

        if (AppConfig.DEBUG) Log.v("PHONEBOOK", "SmsObserver - onReceive =" + a_Intent.describeContents());

        if (AppConfig.DEBUG) Log.v("PHONEBOOK", "SmsObserver - a_Intent.getAction() =" + a_Intent.getAction());

        mSmsBodyNb = 0;


        if (a_Intent.getAction().equalsIgnoreCase(ACTION)
                || a_Intent.getAction().equalsIgnoreCase(ACTION2)
                || a_Intent.getAction().equalsIgnoreCase(ACTION3)) {

            Bundle bundle = a_Intent.getExtras();

            if (bundle != null) {
                Object[] pdus = (Object[]) bundle.get("pdus");
                SmsMessage[] msgs = new SmsMessage[pdus.length];
                mSmsBody = new String[pdus.length];

                for (int i = 0; i < msgs.length; i++) {

                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);

                    // Launch the stimulation if its a VOX SMS
                    mVoxSmsParser = new BVoxSmsParser();
                    try {
                        mVoxSmsParser.parse(msgs[i].getMessageBody());
                    } catch (StringIndexOutOfBoundsException e) {
                        if (AppConfig.DEBUG) Log.v("PHONEBOOK", "SmsObserver - parse exception " + e);
                    }

                    if (mVoxSmsParser.mIsVoxSms) {
                        abortBroadcast();

                        switch (mVoxSmsParser.mMessageType) {

                        // sync message
                        case BVoxSmsParser.TYPE_SMS_ALERT:
                            if (mVoxSmsParser.mConnectorSyncSize > 0) {
                                launchSync(mVoxSmsParser.mConnectorSync);
                            }

                            break;

                        // stimulation message
                        case BVoxSmsParser.TYPE_SMS_STIMULATION:
                            launchStimulation(mVoxSmsParser.mStimulationType, mVoxSmsParser.mDbIds);

                            break;

                        default:
                            break;
                        }

                        mSmsBody[mSmsBodyNb] = msgs[i].getMessageBody();
                        mSmsBodyNb++;
                    }

                } // end For

                int deleteItem = 0;
                int nb_delay = 0;

                while ( nb_delay < 5 && deleteItem < mSmsBodyNb ) {

                    deleteItem = deleteSMS();

                    // Need to launch delete SMS because SMS may take time to
                    // arrive in inbox
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    // launch again delete in order to suppress all vox sms from
                    // inbox
                    nb_delay++;
                    if (AppConfig.DEBUG) Log.v("PHONEBOOK", "Launch deleteSMS retry " + nb_delay + " sms is in inbox now");
                    deleteItem = deleteItem + deleteSMS();
                    if (AppConfig.DEBUG) Log.v("PHONEBOOK", "delete item number = " + deleteItem);

                }

            }
        }
    }

    private int deleteSMS() {
        int nbDeletedSms = 0;

        if (AppConfig.DEBUG) Log.v("PHONEBOOK", "SmsObserver - deleteSMS");

        for (int i = 0; i < mSmsBodyNb; i++) {
            // Do the query to find unread Sms in inbox
            Cursor c = mContext.getContentResolver().query(SMS_INBOX_URI, PROJECTIONS,
                                                            "read=0", null, "date DESC");

            if (c != null && c.moveToFirst()) {
                do {
                    // Look for the VOX Sms to be deleted
                    if (c.getString(1).equals(mSmsBody[i])) {
                        long id = c.getLong(0);

                        c.close();

                        // Delete the VOX Sms
                        int nbDeleted = mContext.getContentResolver().delete(ContentUris.withAppendedId(SMS_URI, id), null, null);

                        nbDeletedSms = nbDeletedSms + nbDeleted;

                        if (AppConfig.DEBUG) Log.v("PHONEBOOK", "SmsObserver - deleteSMS ; nbDeleted = " + nbDeleted);
                        break;
                    }

                } while (c.moveToNext());

            }

            if (c != null && !c.isClosed()) {
                c.close();
            }

        }
        return nbDeletedSms;
    }

    /**
     * Abstract Method implmented by the Manager
     *
     * @param a_Conn
     */
    protected abstract void launchSync(BVoxSmsParser.BConnectorSync[] a_Conn);

    /**
     * Abstract Method implmented by the Manager
     *
     * @param mStimulationType
     * @param mDbIds
     */
    protected abstract void launchStimulation(int mStimulationType, int mDbIds);

}
