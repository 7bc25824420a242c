package com.dalvato.sync.client.media;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.tools.PreferencesManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers over the app's MediaTables provider and the MediaStore external image and video
 * tables.
 */
public class MediaTools {

    private static final String TAG = "MediaTools - ";

    /**
     * Clean all medias.
     * @param a_Context Application context.
     */
    public static void cleanMedia(Context a_Context) {
        // Empties the files, albums and thumbnails tables completely.
        a_Context.getContentResolver().delete(MediaTables.Files.CONTENT_URI, null, null);
        a_Context.getContentResolver().delete(MediaTables.Albums.CONTENT_URI, null, null);
        a_Context.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI, null, null);
    }

    /**
     * Get the path of a photo's thumbnail.
     * @param a_Context The context.
     * @param a_ImageId Image Id.
     * @return path of the photo's thumbnail.
     */
    public static String getPhotoPath(Context a_Context, long a_ImageId) {
        Cursor cursor;
        String filename = null;
        // Returns the DATA path of the first MediaStore thumbnail for the image, or null when
        // there is none.
        cursor = a_Context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DATA}, MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
                new String[] {Long.toString(a_ImageId)}, null);
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        filename = cursor.getString(0);
        cursor.close();
        return filename;
    }

    /**
     * Get media status.
     * @param a_Context The context.
     * @param a_Id File Id.
     * @return file status.
     */
    public static int getStatus(Context a_Context, long a_Id) {
        Cursor cursor;
        int status = -1;
        cursor = a_Context.getContentResolver().query(ContentUris.withAppendedId(
                MediaTables.Files.CONTENT_URI, a_Id), new String[] {"_status"},
                null, null, null);
        if (cursor == null) {
            return -1;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return -1;
        }
        status = cursor.getInt(0);
        cursor.close();
        return status;
    }

    /**
     * Update the status of a media in file table.
     * @param a_Context The context.
     * @param a_Id The media ID.
     * @param a_Type Type of the media.
     * @param a_NewStatus New status.
     */
    public static void updateStatus(Context a_Context, long a_Id, int a_Type, int a_NewStatus) {
        ContentValues values;
        values = new ContentValues(1);
        values.put("_status", a_NewStatus);
        // Restricted to _type, so a row with the same id but another type is not changed.
        a_Context.getContentResolver().update(
                ContentUris.withAppendedId(MediaTables.Files.CONTENT_URI, a_Id), values,
                "_type=?", new String[] {Integer.toString(a_Type)});
    }

    /**
     * Reset all status in file table.
     * @param a_Context The context.
     */
    public static void resetStatus(Context a_Context) {
        ContentValues values;
        values = new ContentValues(1);
        values.put("_status", 0);
        // Only rows with a positive status are reset; zero and negative values stay as they are.
        a_Context.getContentResolver().update(MediaTables.Files.CONTENT_URI, values,
                "_status>0", null);
    }

    /**
     * Update a media with a sync position and a status.
     * @param a_Context The context.
     * @param a_Id The media ID.
     * @param a_NewStatus New status.
     * @param a_SyncPos New sync position.
     */
    public static void updateSyncAndStatus(Context a_Context, long a_Id, int a_NewStatus,
                                           int a_SyncPos) {
        ContentValues values;
        values = new ContentValues(1);
        values.put("_status", a_NewStatus);
        values.put("_syncing", a_SyncPos);
        // Unlike updateStatus, this has no _type filter: any row with this id is updated.
        a_Context.getContentResolver().update(
                ContentUris.withAppendedId(MediaTables.Files.CONTENT_URI, a_Id), values, null, null);
    }

    /**
     * Get the number of photos and videos to be uploaded.
     * @param a_Context The context.
     * @return number of photos and videos to be uploaded.
     */
    public static int getPhotosVideosNotYetUploadedCount(Context a_Context) {
        Cursor cursor;
        int count = 0;
        // Counts rows that have a sync position and a status above 2, which includes the 3 and 4
        // written by BUploaderEvent.
        cursor = a_Context.getContentResolver().query(MediaTables.Files.CONTENT_URI,
                new String[] {"_id"},
                "_syncing>= 1 AND _status>" + Integer.toString(MediaTables.Files.STATUS_UPLOADED), null, null);
        if (cursor == null) {
            return 0;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return 0;
        }
        count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Get tuple number of photos and videos modified or added.
     * @param a_Context Application context.
     * @return number of modified or added tuples.
     */
    public static int getPhotosVideosModifiedCount(Context a_Context) {
        SharedPreferences settings;
        long photoDate, videoDate;
        Cursor cursor;
        int count = 0;
        //get date of the last sync in seconds.
        settings = a_Context.getSharedPreferences("preflastsync",
                Context.MODE_PRIVATE);
        photoDate = settings.getLong("photo", 0);
        // The preferences hold milliseconds, while MediaStore DATE_ADDED is in seconds.
        photoDate = photoDate / 1000;
        videoDate = settings.getLong("video", 0);
        videoDate = videoDate / 1000;
        // use the remind later date if it is later than the last sync date
        settings = a_Context.getSharedPreferences(PreferencesManager.PREFS_UI_NAME,Context.MODE_PRIVATE);
        long remindLaterDate = settings.getLong("remindlatertime",0);
        remindLaterDate = remindLaterDate / 1000;
        // The later of the last sync and the remind-later time is used. With a last sync of
        // 1,000,000 s and remind-later at 1,200,000 s, only items added after 1,200,000 s count.
        if(remindLaterDate > photoDate){
            photoDate = remindLaterDate;
        }
        if(remindLaterDate > videoDate){
            videoDate = remindLaterDate;
        }
        // get video count
        cursor = a_Context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Video.VideoColumns._ID}, MediaStore.Video.VideoColumns.DATE_ADDED + "> ?",
                new String[] {Long.toString(videoDate)}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getCount();
            }
            cursor.close();
        }
        // get photo count
        cursor = a_Context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATE_ADDED + "> ?",
                new String[] {Long.toString(photoDate)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = count + cursor.getCount();
            }
            cursor.close();
        }
        return count;
    }

    /**
     * Get the total number of photos.
     * @param a_Context The context.
     * @return total number of photos.
     */
    public static int getPhotoCount(Context a_Context) {
        Cursor cursor;
        int count = 0;
        cursor = a_Context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, null, null, null);
        if (cursor == null) {
            return 0;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return 0;
        }
        count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Get the total number of videos.
     * @param a_Context The context.
     * @return total number of videos.
     */
    public static int getVideoCount(Context a_Context) {
        Cursor cursor;
        int count = 0;
        cursor = a_Context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[] {"_id"}, null, null, null);
        if (cursor == null) {
            return 0;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return 0;
        }
        count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Clear all thumbnails.
     * @param a_Context Application context.
     */
    public static void clearThumbnails(Context a_Context) {
        String[] args;
        // Deletes thumbnail types 1 and 2 only; type 3 (MediaManager) and type 4 (tracks) are
        // kept.
        args = new String[] {Integer.toString(MediaTables.TYPE_PHOTO),
                Integer.toString(MediaTables.TYPE_VIDEO)};
        a_Context.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI,
                "_type=? or _type=? ", args);
    }

    /**
     * Clear tracks.
     * @param a_Context The context.
     */
    public static void clearTracks(Context a_Context) {
        a_Context.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI,
                "_type=4", null);
    }

    /**
     * Get thumbnail.
     * @param a_Context The context.
     * @param a_ID Thumbnail ID.
     * @return thumbnails.
     */
    public static Bitmap getThumbnail(Context a_Context, long a_ID) {
        Cursor cursor;
        byte[] byteTmp;
        Bitmap bmp;
        cursor = a_Context.getContentResolver().query(
                ContentUris.withAppendedId(MediaTables.Thumbnails.CONTENT_URI, a_ID),
                new String[] {"_thumbnail"}, null, null, null);
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        // A NULL column returns null before any blob is read.
        if (cursor.isNull(0)) {
            cursor.close();
            return null;
        }

        byteTmp = cursor.getBlob(0);

        cursor.close();

        if (byteTmp == null) {
            return null;
        }

        // decodeByteArray returns null when the bytes are not a decodable image.
        bmp = BitmapFactory.decodeByteArray(byteTmp, 0, byteTmp.length);

        return bmp;
    }

    /**
     * Get video screen.
     * @param a_Context The context.
     * @param a_ID Screen ID.
     * @return Bitmap video screen.
     */
    public static Bitmap getScreen(Context a_Context, long a_ID) {
        Cursor cursor;
        byte[] byteTmp;
        Bitmap bmp;
        cursor = a_Context.getContentResolver().query(
                ContentUris.withAppendedId(MediaTables.Thumbnails.CONTENT_URI, a_ID),
                new String[] {"_screen"}, null, null, null);
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        if (cursor.isNull(0)) {
            cursor.close();
            return null;
        }

        byteTmp = cursor.getBlob(0);

        cursor.close();

        if (byteTmp == null) {
            return null;
        }

        bmp = BitmapFactory.decodeByteArray(byteTmp, 0, byteTmp.length);

        return bmp;
    }

    /**
     * Get thumbnail.
     * @param a_Context The context.
     * @param a_Path The path of the media.
     * @return always null.
     */
    public static Bitmap getThumbnail(Context a_Context, String a_Path) {
        return null;
    }

    /**
     * Convert an upload file type to the media tables type.
     * @param a_FileType Upload file type.
     * @return media tables type.
     */
    public static int convertFileTypeToMyDigitTablesType(int a_FileType) {
        // Upload type 4 maps to table type 1, the value BUploaderEvent writes for photos. Every
        // other value maps to 2, the video value.
        return ((a_FileType == 4)? 1
                : 2);
    }

    /**
     * Create a bitmap based on a URI.
     * @param a_Context Application context.
     * @param a_Width Bitmap width.
     * @param a_Height Bitmap height.
     * @param a_Uri Media URI.
     * @return bitmap.
     * @throws FileNotFoundException
     */
    public static Bitmap createThumbnailBitmap(Context a_Context, int a_Width,
                                               int a_Height, Uri a_Uri)
                                                   throws FileNotFoundException {
        InputStream stream = null;
        int imageWidth;
        int imageHeight;
        int newWidth, newHeight;
        Bitmap bitmap;
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "createThumbnailBitmap, uri = " + a_Uri);
        }
        try {
            //calculate bitmap size
            //open stream
            stream = a_Context.getContentResolver().openInputStream(a_Uri);
            //create bitmap factory options in order to only decode bounds (dimensions) in WxH
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels. The stream is
            // consumed, so it is reopened for the real decode.
            opt.inJustDecodeBounds = true; //only dimensions will be set
            //decode the bounds from the stream
            BitmapFactory.decodeStream(stream, null, opt);
            //wrap dimensions to imageWidth and imageHeight
            imageWidth = opt.outWidth;
            // If the data cannot be decoded, both sizes are -1; the loops below then do not run
            // and the sample size stays 1.
            imageHeight = opt.outHeight;
        } catch (FileNotFoundException e) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "createThumbnailBitmap" + e.toString());
            }
            throw e;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    if (AppConfig.DEBUG) {
                        Log.e("PHONEBOOK", TAG + "createThumbnailBitmap", e);
                    }
                }
            }
        }
        //calculate size
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "createThumbnailBitmap, width = " + imageWidth + ", height = "
                    + imageHeight);
        }
        int s = 1;
        int olds = 1;
        // find the largest power-of-two sample size keeping the smaller side above the requested size
        if (imageWidth < imageHeight) {
            while ((imageWidth / s) > a_Width) {
                olds = s;
                s *= 2;
            }
        } else {
            while ((imageHeight / s) > a_Height) {
                olds = s;
                s *= 2;
            }
        }
        newWidth = imageWidth / olds;
        newHeight = imageHeight / olds;
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "outWidth=" + newWidth + " outHeight=" + newHeight);
        }
        //create the result bitmap
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = olds;
        stream = null;
        try {
            stream = a_Context.getContentResolver().openInputStream(a_Uri);
            // decodeStream returns null when the stream is not a decodable image.
            bitmap = BitmapFactory.decodeStream(stream, null, opt);
        } catch (FileNotFoundException e) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", TAG + "createThumbnailBitmap" + e.toString());
            }
            throw e;
        } finally {
            // close stream
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    if (AppConfig.DEBUG) {
                        Log.e("PHONEBOOK", TAG + "createThumbnailBitmap", e);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Get the size representation in MB or KB.<br>
     * @param a_Size Size in Byte.
     * @return the string of the size.
     */
    public static String getStringSize(long a_Size) {
        String ext = "Mo";
        // Values below 1 MB are shown in Ko. For example, 1,572,864 bytes gives "1.5Mo", 512 bytes
        // gives "0.5Ko", and 0 gives "0.0Ko".
        float fsize = a_Size / (1024f * 1024f);
        if (fsize < 1f) {
            ext = "Ko";
            fsize = a_Size / 1024f;
        }
        String temp = Float.toString(fsize);
        int pos = temp.indexOf('.');
        // At most one decimal is kept, by truncation rather than rounding, so 1.99 becomes "1.9".
        if ((pos == -1) || ((pos + 2) >= temp.length())) {
            temp += ext;
        } else {
            temp = temp.substring(0, pos + 2) + ext;
        }
        return temp;
    }
}
