/*
 * Sends queued outgoing messages stored as events in the Event content provider.
 * processSendMessage selects either one event by id or every pending event of the two message
 * types. It then walks the cursor oldest-modified first and routes each pending row by type: SMS
 * rows go to sendSMS, and IM rows go to the IM service manager when it is connected. A flag
 * inherited from the base class stops a call made during a running pass from starting a second
 * pass.
 */
package com.dalvato.app.service;

import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
import com.dalvato.service.im.BMessageManager;

import java.util.List;

public class PBMessageManager extends BMessageManager {
	private static final String TAG = "MessageManager - ";
	
	// Identifiers of intents
	public static final String ACTION_SEND_MESSAGE = "com.dalvato.phonebook.message";
	/**
	 * These are the action strings returned by getBroadcastSendMessage and
	 * getBroadcastSendDirectMessage.
	 */
	public static final String ACTION_SEND_DIRECT_MESSAGE = "com.dalvato.phonebook.messagesenddirect";
		
	// Broadcast intent
	@Override
	public String getBroadcastSendMessage() {
		return ACTION_SEND_MESSAGE;
	}
	@Override
	public String getBroadcastSendDirectMessage() {
		return ACTION_SEND_DIRECT_MESSAGE;
	}
	
	// Projection of the event queries
	public static final String[] MESSAGEEVENT_PROJECTION = new String[] {
		"_id",
		"event._type",
		"event._read",
		"event._status",
		"event._priority",
		"event._begin",
		"event._end",
		"event._contactid",
		"event._rawcontactid",
		"event._contactlookupkey",
		"event._msisdn",
		"event._data",
		"event._datasizemax",
		"event._lparam",
		"event._modified",
		"event._created",
		"event._exid",
		"event._xmppid",
		"event._service",
		"event._mergeid"
	};
	
	// Indexes
	public static final int ID_COLUMN_INDEX = 0;
	/**
	 * Each index is the position of its column in MESSAGEEVENT_PROJECTION; for example, 11 is
	 * event._data. Reordering one requires changing the other.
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
	
	// Types
	@Override
	protected int getSmsType() {
		// The same literals, 101 and 102, appear in the pending selection arguments and in the
		// switch cases of processSendMessage.
		return 101;
	}
	
	@Override
	protected int getImType() {
		return 102;
	}
	
	// Constructor
	public PBMessageManager() {
		if(AppConfig.VERBOSE) {
			Log.d("PHONEBOOK", TAG + "MessageManager");
		}
	}
	
	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	@Override
	protected void processSendMessage(long a_iMessageId) {
		if(AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "processSendMessage");
		}

		// One TEvent object is refilled by load for every cursor row.
		TEvent oMessageEvent = new TEvent();

		// A call that arrives while the flag is set only logs a warning and sends nothing. The
		// outer finally clears the flag even if the query or a send throws.
		if(mbProcessSendMessage) {
			if(AppConfig.DEBUG) {
				Log.w("PHONEBOOK", TAG + "processSendMessage to avoid reentrance");
			}
		}
		else {
			mbProcessSendMessage = true;
			try {
		
			// a given message, or all pending SMS and IM messages
			StringBuilder oSelection = new StringBuilder();
			// An id of -1 builds "((event._type=?) OR (event._type=?)) AND (event._status=?)" with
			// the arguments 101, 102 and 0. Any other id matches only that event, whatever its
			// status.
			if(a_iMessageId!=-1) {
				oSelection.append("event._id").append("=?");
			}
			else {
				oSelection.append("((")
				.append("event._type").append("=?) OR (")
				.append("event._type").append("=?)) AND (")
				.append("event._status").append("=?)");
			}
			
			String[] oSelectionArgs = null;
			if(a_iMessageId!=-1) {
				oSelectionArgs = new String[] {
					Long.toString(a_iMessageId)
				};
			}
			else {
				oSelectionArgs = new String[] {
					Long.toString(101L),
					Long.toString(102L),
					Long.toString(0L)
				};
			}
			
			// Sorting by event._modified ascending sends the oldest queued messages first.
			Cursor oCursor = mContext.getContentResolver().query(
					Event.CONTENT_URI, MESSAGEEVENT_PROJECTION,
					oSelection.toString(), oSelectionArgs,
					"event._modified" + " ASC");
			
			if(oCursor!=null) {
				try {
				if(oCursor.moveToFirst()) {
					do {
						if(oMessageEvent.load(oCursor)) {
							// This status check matters for a single-id query, because that query
							// does not filter on status. Non-pending events are skipped.
							if(oMessageEvent.Status==0) {
								switch(oMessageEvent.Type) {
								case 101:
									if(AppConfig.DEBUG) {
										Log.d("PHONEBOOK", TAG + "sending TYPE_SMS oEvent.Data " + oMessageEvent.Data + " oEvent.Msisdn " + oMessageEvent.Msisdn);
									}
									
									if(mSMSManager!=null) {
										Toast.makeText(mContext, R.string.message_sending, Toast.LENGTH_SHORT).show();
										// The event id passed along is read straight from the
										// cursor row.
										sendSMS(oMessageEvent.Msisdn, oMessageEvent.Data, oCursor.getLong(ID_COLUMN_INDEX));
									}
									else {
										if(AppConfig.DEBUG) {
											Log.e("PHONEBOOK", TAG + "processSendMessage smsmanager not initialised OR AppConfig.SMS_SENDING_MANAGEMENT");
										}
										// With no SMS manager, nothing is sent, and the event is
										// passed to setAsMessageSent.
										setAsMessageSent(oCursor.getLong(ID_COLUMN_INDEX));
									}
									break;
								case 102:
									// When the manager is missing or not connected, the row is
									// left untouched. Its status stays 0, so it still matches the
									// pending selection on a later call with -1.
									if(mIMServiceManager!=null && mIMServiceManager.getConnectionStatus()) {
										if(AppConfig.DEBUG) {
											Log.d("PHONEBOOK", TAG + "sending TYPE_MESSAGE_APP");
										}
										
										// The recipient is built by ContactAccessFactory from the
										// event's contact id, raw contact id and lookup key.
										mIMServiceManager.sendIMMessage(
												ContactAccessFactory.create(oMessageEvent.ContactId, oMessageEvent.RawContactId, oMessageEvent.ContactLookupKey),
												oMessageEvent.Data, oCursor.getLong(ID_COLUMN_INDEX));
									}
									else {
										if(AppConfig.DEBUG) {
											Log.e("PHONEBOOK", TAG + "processSendMessage xmmpanager not connected");
										}
									}
									break;
								default:
									break;
								}
							}
						} else {
							if(AppConfig.DEBUG) {
								Log.e("PHONEBOOK", TAG + "processSendMessage load event failed");
							}
						}
					} while(oCursor.moveToNext());
				} else {
					if(AppConfig.DEBUG) {
						Log.w("PHONEBOOK", TAG + "processSendMessage moveToFirst return failed");
					}
				}
				} finally {
				// The cursor is closed in this finally even if loading or sending a row throws.
				oCursor.close();
				}
			} else {
				if(AppConfig.DEBUG) {
					Log.e("PHONEBOOK", TAG + "processSendMessage oCursor = query null");
				}
			}
			
			} finally {
			mbProcessSendMessage = false;
			}
		}
	}
}
