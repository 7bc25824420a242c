/*
 * Sends pending outgoing messages that are stored as rows of the event table. It extends
 * BMessageManager, which supplies the context, the SMS and IM service managers, the reentrance
 * flag and setAsMessageSent. processSendMessage queries either one event by id, or every event of
 * type 101 or 103 with status 0, oldest modification first. It hands each row to the SMS sender or
 * to the IM service manager. The column index constants follow the order of
 * MESSAGEEVENT_PROJECTION, so the two must change together.
 */
package com.dalvato.service.im;

import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebook2.R;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
import com.dalvato.tools.SmsTools;

import java.util.List;

public class MessageManager extends BMessageManager {
    
    // Columns indexes
    public static final int ID_COLUMN_INDEX = 0;
    /**
     * Each index is the position of the matching entry in MESSAGEEVENT_PROJECTION; of these, only
     * ID_COLUMN_INDEX is read directly in this class, to pass the row id on to the senders and to
     * setAsMessageSent.
     */
    public static final int TYPE_COLUMN_INDEX = 1;
    public static final int READ_COLUMN_INDEX = 2;
    public static final int STATUS_COLUMN_INDEX = 3;
    public static final int PRIORITY_COLUMN_INDEX = 4;
    public static final int BEGIN_COLUMN_INDEX = 5;
    public static final int END_COLUMN_INDEX = 6;
    public static final int CONTACT_ID_COLUMN_INDEX = 7;
    public static final int RAW_CONTACT_ID_COLUMN_INDEX = 8;
    public static final int CONTACT_ID_LOOKUP_KEY = 9;
    public static final int MSISDN_COLUMN_INDEX = 10;
    public static final int DATA_COLUMN_INDEX = 11;
    public static final int DATA_SIZE_MAX_COLUMN_INDEX = 12;
    public static final int LPARAM_COLUMN_INDEX = 13;
    public static final int MODIFIED_COLUMN_INDEX = 14;
    public static final int CREATED_COLUMN_INDEX = 15;
    public static final int EX_ID_COLUMN_INDEX = 16;
    public static final int XMPP_COLUMN_INDEX = 17;
    public static final int SERVICE_COLUMN_INDEX = 18;
    public static final int MERGE_ID_COLUMN_INDEX = 19;
    
	private static final String TAG = "MessageManager - ";
	
	
    // Columns projection
    private static final String[] MESSAGEEVENT_PROJECTION = new String[] { 
        "_id",                                  // 0
        "event._type",                          // 1
        "event._read",                          // 2
        "event._status",                        // 3
        "event._priority",                      // 4
        "event._begin",                         // 5
        "event._end",                           // 6
        "event._contactid",                     // 7
        "event._rawcontactid",                  // 8
        "event._contactlookupkey",              // 9
        "event._msisdn",                        // 10
        "event._data",                          // 11
        "event._datasizemax",                   // 12
        "event._lparam",                        // 13
        "event._modified",                      // 14
        "event._created",                       // 15
        "event._exid",                          // 16
        "event._xmppid",                        // 17
        "event._service",                       // 18
        "event._mergeid",                       // 19
    };
    
	public MessageManager() {
		if(AppConfig.VERBOSE) { Log.d("PHONEBOOK", TAG +  "MessageManager"); }
	}
	    
    /**
     * Returns null, so callers receive null rather than an empty list of components from this
     * manager.
     */
    @Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}
    
	/**
	 * Sends the event whose row id is a_iMessageId, or every pending SMS and IM event when the id
	 * is -1, walking rows in ascending _modified order so the oldest pending message goes out
	 * first.
	 */
	@Override
	public void processSendMessage(long a_iMessageId) {
        if(AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG +  "processSendMessage"); }
        TEvent oMessageEvent = new TEvent();
        // A call made while a pass is already running returns at once, so the rows of the running
        // pass are not handed to a sender a second time by an overlapping call.
        if(mbProcessSendMessage) {
            if(AppConfig.DEBUG) { Log.w("PHONEBOOK", TAG +  "processSendMessage to avoid reentrance"); }
        } else {
            mbProcessSendMessage = true;
            try {
            final String szSelection;

            // With a specific id, the type and status filters are dropped from the query, so the
            // status check inside the loop is what keeps an event that is no longer at status 0
            // from being sent again.
            if(a_iMessageId != -1) {
                szSelection = "event._id=?";                  
            } else {
                szSelection = "((event._type=?) OR (event._type=?))"
                        + " AND (event._status=?)";                 
                        
            }
            
            String []selectionArgs;
            if(a_iMessageId != -1) {
                selectionArgs = new String[1];
                selectionArgs[0] = Long.toString(a_iMessageId);
            } else {
                selectionArgs = new String[3];
                selectionArgs[0] = Long.toString(101L); // SMS
                selectionArgs[1] = Long.toString(103L); // IM
                selectionArgs[2] = Long.toString(0L);   // not sent yet
            }
            
            Cursor oCursor = mContext.getContentResolver().query(Event.CONTENT_URI, MESSAGEEVENT_PROJECTION, 
                    szSelection, selectionArgs, "event._modified ASC"); // oldest modification first
                        
            // A null cursor is only logged, and nothing is sent in that pass.
            if(oCursor != null) {
                try {
                if(oCursor.moveToFirst()) {
                    do {
                        // A row that fails to load is logged and skipped, and the loop goes on
                        // with the next row.
                        if(oMessageEvent.load(oCursor)) {                   
                            if(oMessageEvent.Status == 0) {
                                // Types other than 101 and 103 fall through the switch and are
                                // left untouched.
                                switch(oMessageEvent.Type) {
                                    case 101: // SMS
                                        if(AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG +  "sending TYPE_SMS oEvent.Data " + oMessageEvent.Data + " oEvent.Msisdn " + oMessageEvent.Msisdn); }
                                        // Without an SMS manager, the row is passed to
                                        // setAsMessageSent instead of being sent.
                                        if(mSMSManager != null) {
                                            // A toast is shown for each SMS handed to the sender,
                                            // so a pass over several pending SMS shows several
                                            // toasts.
                                            Toast.makeText(mContext, R.string.message_sending, Toast.LENGTH_SHORT).show();
                                            SmsTools.sendSMS(oMessageEvent.Msisdn, oMessageEvent.Data, oCursor.getLong(ID_COLUMN_INDEX), mContext, true, mSMSManager);
                                        } else {
                                            if(AppConfig.DEBUG) { Log.e("PHONEBOOK", TAG +  "processSendMessage smsmanager not initialised OR AppConfig.SMS_SENDING_MANAGEMENT"); }
                                            setAsMessageSent(oCursor.getLong(ID_COLUMN_INDEX));
                                        }
                                    break;
                                    
                                    case 103: // IM
                                        // IM events are sent only while the IM service reports a
                                        // connection; otherwise the row is not changed here, so it
                                        // still matches the pending query on a later call with -1.
                                        if((mIMServiceManager != null) && (mIMServiceManager.getConnectionStatus() == true)) {
                                            if(AppConfig.DEBUG) { Log.d("PHONEBOOK", TAG +  "sending TYPE_IM"); }
                                            // The recipient is built from the event's contact id,
                                            // raw contact id and lookup key, and the event's row
                                            // id travels with the message.
                                            mIMServiceManager.sendIMMessage(ContactAccessFactory.create(oMessageEvent.ContactId, oMessageEvent.RawContactId, oMessageEvent.ContactLookupKey), 
                                                    oMessageEvent.Msisdn, oMessageEvent.Data, oCursor.getLong(ID_COLUMN_INDEX));
                                        } else {
                                            if(AppConfig.DEBUG) { Log.e("PHONEBOOK", TAG +  "processSendMessage xmmpanager not connected"); }
                                        }
                                    break;
                                }                   
                            }
                        } else {
                            if(AppConfig.DEBUG) { Log.e("PHONEBOOK", TAG +  "processSendMessage load event failed"); }
                        }
                    } while (oCursor.moveToNext());
                } else {
                    if(AppConfig.DEBUG) { Log.w("PHONEBOOK", TAG +  "processSendMessage moveToFirst return failed"); }
                }
                } finally {
                // Closed in finally, so the cursor is released even if a sender throws.
                oCursor.close();
                }
            } else {
                if(AppConfig.DEBUG) { Log.e("PHONEBOOK", TAG +  "processSendMessage oCursor = query null"); }
            }
            } finally {
            // Cleared in finally; without this, an exception during the pass would leave the flag
            // set and every later call would be skipped.
            mbProcessSendMessage = false;
            }
        }
	}
	
}
