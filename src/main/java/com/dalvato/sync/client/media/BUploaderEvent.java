/*
 * Records upload progress in the Files table of the media provider. start first sets every row's
 * sync position to 0. It then numbers each photo 1..n and each video after the photos, inserting a
 * waiting row when getStatus finds none and otherwise updating the existing row. startFile and
 * endFile then move a single row to uploading, and then to uploaded or upload-failed; end does
 * nothing.
 */
package com.dalvato.sync.client.media;

import android.content.ContentValues;
import android.content.Context;

import com.dalvato.sync.client.media.connector.file.IUploadEvent;
import com.dalvato.sync.client.media.provider.MediaTables;

public class BUploaderEvent implements IUploadEvent {

    private final Context mContext;

    public BUploaderEvent(Context a_Context) {
        this.mContext = a_Context;
    }

    public void end(boolean a_Suspend) {
    }

    public void start(long[] a_PhotoIds, long[] a_VideoIds) {
        // When both arrays are null nothing is written, so rows keep whatever _syncing values they
        // already had.
        if ((a_PhotoIds != null) || (a_VideoIds != null)) {
            int i;
            ContentValues values = new ContentValues(1);
            values.put("_syncing", 0);
            // Sync positions on all rows go to 0 first, so only files in this batch end up with a
            // nonzero position.
            this.mContext.getContentResolver().update(MediaTables.Files.CONTENT_URI, values, null, null);
            // Counts the photos, so video positions continue after them: with 3 photos, the first
            // video gets 3 + 0 + 1 = 4.
            int sync = 0;
            int status;
            if (a_PhotoIds != null) {
                for (i = 0; i < a_PhotoIds.length; i++) {
                    status = MediaTools.getStatus(this.mContext, a_PhotoIds[i]);
                    // getStatus returns -1 when the query gives no cursor or no row for this id.
                    if (status == -1) {
                        values = new ContentValues(3);
                        values.put("_id", Long.valueOf(a_PhotoIds[i]));
                        values.put("_type", MediaTables.TYPE_PHOTO);
                        values.put("_syncing", Integer.valueOf(i + 1));
                        values.put("_status", MediaTables.Files.STATUS_WAITING);
                        this.mContext.getContentResolver().insert(MediaTables.Files.CONTENT_URI, values);
                    } else {
                        MediaTools.updateSyncAndStatus(this.mContext, a_PhotoIds[i], MediaTables.Files.STATUS_WAITING, i + 1);
                    }
                    sync++;
                }
            }
            if (a_VideoIds != null) {
                for (i = 0; i < a_VideoIds.length; i++) {
                    status = MediaTools.getStatus(this.mContext, a_VideoIds[i]);
                    if (status == -1) {
                        values = new ContentValues(3);
                        values.put("_id", Long.valueOf(a_VideoIds[i]));
                        values.put("_type", MediaTables.TYPE_VIDEO);
                        values.put("_syncing", Integer.valueOf(sync + i + 1));
                        values.put("_status", MediaTables.Files.STATUS_WAITING);
                        this.mContext.getContentResolver().insert(MediaTables.Files.CONTENT_URI, values);
                    } else {
                        MediaTools.updateSyncAndStatus(this.mContext, a_VideoIds[i], MediaTables.Files.STATUS_WAITING, sync + i + 1);
                    }
                }
            }
        }
    }

    public void startFile(long a_Id, int a_Type) {
        // File type 4 maps to 1 and any other value to 2; updateStatus only changes the row if its
        // _type matches.
        MediaTools.updateStatus(this.mContext, a_Id, MediaTools.convertFileTypeToMyDigitTablesType(a_Type), MediaTables.Files.STATUS_UPLOADING);
    }

    public void endFile(long a_Id, int a_Type, int a_Err) {
        int status = MediaTables.Files.STATUS_UPLOADED;
        // Only error 420 marks a failure; any other value, including other nonzero codes, is
        // recorded as uploaded.
        if (a_Err == 420) {
            status = MediaTables.Files.STATUS_UPLOAD_KO;
        }
        MediaTools.updateStatus(this.mContext, a_Id, MediaTools.convertFileTypeToMyDigitTablesType(a_Type), status);
    }
}
