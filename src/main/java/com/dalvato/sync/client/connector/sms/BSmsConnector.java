package com.dalvato.sync.client.connector.sms;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.engine.engineclient.IDataConnector;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineclient.TConnectorCapabilities;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;
import com.dalvato.sync.client.engine.parser.PARSERENUM;
import com.dalvato.sync.client.engine.parser.TDataStore;
import com.dalvato.sync.client.engine.parser.TEncodingInf;
import com.dalvato.sync.client.engine.parser.TProperty;
import com.dalvato.utils.BSyncDBLogger;
import com.dalvato.utils.BUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Sync connector of the "./Sms" database: the SMS of the event table (_type 101, received or
 * sent), each one a TSMS sent and received as a vMessage (text/x-vMessage 1.1: X-IRMC-BOX is the
 * folder, the vCard's TEL the sender, the VBODY the date, subject and text).
 */
public class BSmsConnector implements IDataConnector {

    private static final String TAG = "BSmsConnector - ";

    /** content type of the items */
    private static final String CONTENT_TYPE = "text/x-vMessage";

    /** the SMS rows of the event table */
    private static final String SMS_SELECTION = "_type=101";

    private static final String CRLF = "\r\n";

    private TConnectorParameters mParameters;
    private TConnectorCapabilities mCapabilities;
    private List<TSyncId> mIds;
    private Iterator<TSyncId> mIdsEnum;
    private int mListIdCount;

    public BSmsConnector() {
        mCapabilities = new TConnectorCapabilities();
        mCapabilities.UseHashCode = false;
        mCapabilities.UseMapping = true;
        mCapabilities.UseSoftDelete = false;
        mCapabilities.IsHierarchical = false;
        mCapabilities.OneItemPerPackage = false;
        mCapabilities.SupportTruncatedItem = false;
        mCapabilities.FolderContentType = null;
        mCapabilities.ContentType = CONTENT_TYPE;
    }

    private Context getContext() {
        return (Context) mParameters.mContext;
    }

    public void initConnector(Object a_Context, int a_DbId, Map a_XmlParams, Object a_Additional) throws IOException {
    }

    public boolean useNatifSyncAdapter() {
        return false;
    }

    public TConnectorCapabilities getCapabilities() {
        return mCapabilities;
    }

    public void init(HashMap a_Parameters, DataInputStream a_DataInput) throws SyncException {
        mParameters = (TConnectorParameters) a_Parameters.get("UI");
    }

    public void terminate() {
    }

    public boolean open(int a_SyncMode) throws SyncException {
        return false;
    }

    public void close(DataOutputStream a_DataOutput) throws SyncException {
    }

    public TDataStore getDataStore() {
        TDataStore dataStore = new TDataStore();
        dataStore.SourceRef = getLocalName();
        dataStore.EncodingPref = new TEncodingInf();
        dataStore.EncodingPref.ContentType = CONTENT_TYPE;
        dataStore.EncodingPref.Version = "1.1";
        dataStore.DecodingPref = dataStore.EncodingPref;
        dataStore.SyncModes = new int[] { PARSERENUM.SyncMode.CLIENT_2WAY_SYNC, PARSERENUM.SyncMode.CLIENT_1WAY_SYNC, PARSERENUM.SyncMode.SERVER_REFRESH_SYNC };
        dataStore.SupportHierarchicalSync = false;
        dataStore.MaxGuidSize = 0;
        dataStore.Memory = null;
        return dataStore;
    }

    public void setDataStore(TDataStore a_DataStore) {
    }

    /**
     * One id per SMS row from _id and _modified, or null when there is none.
     */
    private List<TSyncId> loadIds() {
        List<TSyncId> ids = null;
        Cursor rows = getContext().getContentResolver().query(Event.CONTENT_URI, new String[] { "_id", "_modified" },
                SMS_SELECTION, null, null);
        if (rows != null) {
            if (rows.moveToFirst()) {
                ids = new ArrayList<TSyncId>(rows.getCount());
                do {
                    ids.add(new TSyncId(Long.toString(rows.getLong(0)), rows.getLong(1), null));
                } while (rows.moveToNext());
            }
            rows.close();
        }
        return ids;
    }

    /**
     * As the other connectors: the first of two calls queries, the second one reuses the list.
     */
    public void createListIds(boolean a_SlowSync, boolean a_Refresh, long a_LastSync) throws SyncException {
        if (mListIdCount == 0) {
            mIds = loadIds();
        }
        mIdsEnum = (mIds != null) ? mIds.iterator() : null;
        mListIdCount++;
        if (mListIdCount == 2) {
            mIds = null;
            mListIdCount = 0;
        }
    }

    public boolean hasNextId() {
        return (mIdsEnum != null) && mIdsEnum.hasNext();
    }

    public TSyncId nextSyncId(boolean a_ExitOnError) {
        return hasNextId() ? mIdsEnum.next() : null;
    }

    public boolean hasNextFolderId() {
        return false;
    }

    public TSyncId nextFolderId() {
        return null;
    }

    public String nextId() {
        return null;
    }

    /**
     * @return the vMessage of an SMS
     */
    private static byte[] encode(TSMS a_Sms) {
        StringBuilder msg = new StringBuilder();
        msg.append("BEGIN:VMSG").append(CRLF).append("VERSION:1.1").append(CRLF);
        msg.append("X-IRMC-BOX:").append(a_Sms.mFolder == null ? "" : a_Sms.mFolder.toUpperCase()).append(CRLF);
        msg.append("BEGIN:VCARD").append(CRLF).append("VERSION:2.1").append(CRLF);
        msg.append("TEL:").append(a_Sms.mSender == null ? "" : a_Sms.mSender).append(CRLF);
        msg.append("END:VCARD").append(CRLF);
        msg.append("BEGIN:VENV").append(CRLF).append("BEGIN:VBODY").append(CRLF);
        msg.append("Date:").append(BUtils.dateToUTC(a_Sms.mReceived)).append(CRLF);
        if (a_Sms.mSubject != null) {
            msg.append("Subject:").append(a_Sms.mSubject).append(CRLF);
        }
        msg.append(CRLF).append(a_Sms.getSmsText()).append(CRLF);
        msg.append("END:VBODY").append(CRLF).append("END:VENV").append(CRLF);
        msg.append("END:VMSG").append(CRLF);
        try {
            return msg.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * @return the SMS of a vMessage
     * @throws SyncException 9 when it is not one
     */
    private static TSMS decode(byte[] a_Data) throws SyncException {
        String text;
        try {
            text = new String(a_Data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new SyncException(SyncException.ITEM_INVALID);
        }
        String[] lines = text.split("\r?\n", -1);
        if (lines.length == 0 || !"BEGIN:VMSG".equalsIgnoreCase(lines[0].trim())) {
            throw new SyncException(SyncException.ITEM_INVALID);
        }
        TSMS sms = new TSMS();
        StringBuilder body = null;
        boolean inBody = false;
        boolean inHeaders = false;
        for (String line : lines) {
            if (inBody) {
                if (line.equalsIgnoreCase("END:VBODY")) {
                    inBody = false;
                } else if (inHeaders && line.length() == 0) {
                    inHeaders = false;
                } else if (inHeaders && line.regionMatches(true, 0, "Date:", 0, 5)) {
                    Date date = BUtils.UTCToDate(line.substring(5).trim());
                    sms.mReceived = (date == null) ? 0 : date.getTime();
                } else if (inHeaders && line.regionMatches(true, 0, "Subject:", 0, 8)) {
                    sms.mSubject = line.substring(8).trim();
                } else {
                    inHeaders = false;
                    body.append(body.length() > 0 ? CRLF : "").append(line);
                }
            } else if (line.regionMatches(true, 0, "X-IRMC-BOX:", 0, 11)) {
                sms.mFolder = line.substring(11).trim();
            } else if (line.regionMatches(true, 0, "TEL", 0, 3) && line.indexOf(':') > 0) {
                sms.mSender = line.substring(line.indexOf(':') + 1).trim();
            } else if (line.equalsIgnoreCase("BEGIN:VBODY")) {
                inBody = true;
                inHeaders = true;
                body = new StringBuilder();
            }
        }
        if (body != null && body.length() > 0) {
            TSMS.TSMSAttachment textAtt = new TSMS.TSMSAttachment();
            textAtt.Name = "body";
            textAtt.MimeType = "text/plain";
            textAtt.Body = body.toString().getBytes();
            sms.mAttachments = new ArrayList<TSMS.TSMSAttachment>(1);
            sms.mAttachments.add(textAtt);
            sms.mNbAttachments = 1;
        }
        return sms;
    }

    /**
     * @return the SMS event of a TSMS, linked to the contact of its number
     */
    private TEvent toEvent(TSMS a_Sms) {
        TEvent event = new TEvent();
        event.Type = 101;
        event.Status = a_Sms.folderToStatus();
        event.Read = 1;
        event.Priority = 3;
        event.Msisdn = a_Sms.mSender;
        event.Begin = a_Sms.mReceived;
        event.Data = a_Sms.getSmsText();
        event.Created = a_Sms.mReceived;
        event.Modified = System.currentTimeMillis();
        if (a_Sms.mSender != null && a_Sms.mSender.length() > 0) {
            event.setContactHandle(ContactAccessFactory.create(getContext()).getContactHandleWithPhoneNumber(a_Sms.mSender));
        }
        return event;
    }

    public long replaceEntry(TSyncId a_Id, TSyncItem a_Entry) throws SyncException {
        TEvent event = toEvent(decode(a_Entry.Data));
        getContext().getContentResolver().update(Uri.withAppendedPath(Event.CONTENT_URI, a_Entry.ClientId),
                event.toValues(), null, null);
        return event.Modified;
    }

    public TSyncId addEntry(TSyncId a_ParentId, TSyncItem a_Entry) throws SyncException {
        TEvent event = toEvent(decode(a_Entry.Data));
        Uri uri = getContext().getContentResolver().insert(Event.CONTENT_URI, event.toValues(true));
        return (uri == null) ? null : new TSyncId(uri.getLastPathSegment(), event.Modified, null);
    }

    public void deleteEntry(TSyncId a_Id) throws SyncException {
        deleteEntry(a_Id.getId());
    }

    public void deleteEntry(String a_Id) throws SyncException {
        getContext().getContentResolver().delete(Uri.withAppendedPath(Event.CONTENT_URI, a_Id), null, null);
        if (AppConfig.DEBUG) BSyncDBLogger.debug(TAG + "deleteEntry, id = " + a_Id);
    }

    public void moveEntry(TSyncId a_Id, TSyncId a_ParentId) throws SyncException {
    }

    public TSyncItem getEntry(TSyncId a_Id, int a_SizeMax, boolean a_Partial) throws SyncException {
        TSMS sms = new TSMS();
        if (a_Id == null || !sms.load(getContext(), a_Id.getId())) {
            throw new SyncException(SyncException.ITEM_NOT_FOUND);
        }
        TSyncItem item = new TSyncItem();
        item.EncodingType = CONTENT_TYPE;
        item.ClientId = a_Id.getId();
        item.Display = sms.mSender;
        item.Data = encode(sms);
        return item;
    }

    public TSyncItem getEntry(String[] a_Ids, int a_SizeMax) throws SyncException {
        return null;
    }

    public void itemStatus(TSyncId a_Id, int a_Status) {
    }

    public void itemStatus(TSyncId a_Id, String a_ServerId, int a_Status) {
    }

    public String getFilterRecord() {
        return null;
    }

    public TProperty[] getFilterFields() {
        return null;
    }

    public boolean sendDevInf() {
        return false;
    }

    public Object getParameters() {
        return null;
    }

    public int getCount() {
        int count = 0;
        Cursor rows = getContext().getContentResolver().query(Event.CONTENT_URI, new String[] { "_id" }, SMS_SELECTION,
                null, null);
        if (rows != null) {
            count = rows.getCount();
            rows.close();
        }
        return count;
    }

    public String getLocalName() {
        return "./sms";
    }

    public boolean hasMoreData() {
        return false;
    }
}
