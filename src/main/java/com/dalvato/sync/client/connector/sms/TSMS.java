/*
 * Loads one message row, found by id under Event.CONTENT_URI, into public fields and keeps its
 * text as a single text/plain attachment named by BODY_SMS. The folder is derived from the numeric
 * status column on load, and folderToStatus maps it back, so status 1 becomes Inbox, 2 becomes
 * Outbox, and both round-trip. getSmsText reads the text back out of the first attachment, relying
 * on load keeping mNbAttachments and mAttachments consistent.
 */
package com.dalvato.sync.client.connector.sms;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.event.Event;

import java.util.ArrayList;

/**
 * SMS item
 */
public class TSMS {

    private static final String TAG = "TSMSAccount - ";

    private static final String FOLDER_SENT = "Outbox";
    private static final String FOLDER_RECEIVED = "Inbox";
    /**
     * Set by load only for status 1 or 2; any other status leaves the previous value, which is
     * null on a fresh object.
     */
    public String mFolder;
    public long mReceived;
    public String mSender;
    public String mSubject;
    public int mNbAttachments;
    public ArrayList<TSMSAttachment> mAttachments;
    public long mModificationDate;

    public static class TSMSAttachment {
        String Name;
        String MimeType;
        byte[] Body;
    }

    private static final String BODY_SMS = "body";
    private static final String MIMETYPE_TEXT = "text/plain";

    /**
     * Order matters because load reads these by position: 0 status, 1 received time, 2 sender, 3
     * text, 4 modification time.
     */
    private static final String[] SMS_PROJECTION = {
            "_status",
            "_begin",
            "_msisdn",
            "_data",
            "_modified"
    };

    /**
     * Standard constructor
     */
    public TSMS() {
    }

    /**
     * Converts the folder to status
     *
     * @return the folder status: 2 for the sent folder, 1 otherwise
     */
    public int folderToStatus() {
        // The default covers a null folder, Inbox and any unexpected name, so only an Outbox
        // folder, matched ignoring case, gives 2.
        int status = 1;

        if (mFolder != null) {
            if (mFolder.equalsIgnoreCase(FOLDER_SENT)) {
                status = 2;
            }
        }

        return status;
    }

    /**
     * Gets the SMS text
     *
     * @return the SMS text, an empty string when no text
     */
    public String getSmsText() {
        String body = "";

        if (mNbAttachments > 0) {
            // Only the first attachment is checked, so text in a later attachment, or a first
            // attachment of another MIME type, yields the empty string.
            TSMSAttachment textAtt = mAttachments.get(0);
            if (MIMETYPE_TEXT.equalsIgnoreCase(textAtt.MimeType)) {
                if (textAtt.Body != null && textAtt.Body.length > 0) {
                    // Decodes with the platform default charset, the same one getBytes uses in
                    // load, so the text survives the round trip on one device.
                    body = new String(textAtt.Body);
                }
            }
        }

        return body;
    }

    /**
     * Loads the sms item
     *
     * @param a_Context the application context
     * @param a_Id      the item id
     * @return true if successful
     */
    public boolean load(Context a_Context, String a_Id) {
        ContentResolver contentResolver = a_Context.getContentResolver();
        Uri addressPath = Uri.withAppendedPath(Event.CONTENT_URI, a_Id);

        Cursor cCurs = contentResolver.query(addressPath, SMS_PROJECTION,
                null, null, null);

        if (cCurs == null) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "load failed cursor null");
            }
            return false;
        } else {
            if (!cCurs.moveToFirst()) {
                cCurs.close();
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG + "load failed moveToFirst");
                }
                return false;
            } else {
                // Unmatched status values fall to default and keep mFolder as it was.
                int status = cCurs.getInt(0);
                switch (status) {
                    case 1:
                        mFolder = FOLDER_RECEIVED;
                        break;

                    case 2:
                        mFolder = FOLDER_SENT;
                        break;

                    default:
                        break;
                }

                mReceived = cCurs.getLong(1);
                mSender = cCurs.getString(2);

                // Load the body as an attachment
                String data = cCurs.getString(3);
                // A null or empty text column leaves no attachments, so getSmsText then returns an
                // empty string.
                if (data != null && data.length() > 0) {
                    mNbAttachments = 1;
                    mAttachments = new ArrayList<TSMSAttachment>(mNbAttachments);
                    TSMSAttachment textAtt = new TSMSAttachment();
                    textAtt.Name = BODY_SMS;
                    textAtt.MimeType = MIMETYPE_TEXT;
                    textAtt.Body = data.getBytes();
                    mAttachments.add(textAtt);
                } else {
                    mNbAttachments = 0;
                    mAttachments = null;
                }
                mModificationDate = cCurs.getLong(4);

                cCurs.close();
            }
        }

        return true;
    }
}
