/*
 * Keeps locally cached thumbnails of external-storage images current, and asks the system media
 * scanner to index files named in refresh broadcasts. onCreate registers for its broadcast actions
 * and for image content changes, deletes local-photo thumbnails and schedules a refresh. Start-up
 * and every image change go through launchWithDelay, which runs one low-priority thread that
 * counts down in 500 ms ticks and then builds thumbnails for images added since the last refresh.
 * A refresh-media broadcast creates a separate MediaManager per file; that instance connects a
 * MediaScannerConnection, scans the file and disconnects when the scan completes.
 */
package com.dalvato.sync.client.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.sync.client.media.provider.MediaProvider;
import com.dalvato.sync.client.media.provider.MediaTables;
import com.dalvato.tools.PreferencesManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class MediaManager extends BroadcastReceiver implements MediaScannerConnection.MediaScannerConnectionClient, Runnable, IServiceComponent {

    private static final String TAG = "MediaManager - ";

    /**
     * Refresh media action.
     */
    public static final String ACTION_REFRESH_MEDIA = "ActionRefreshMedia";

    /**
     * Action set observer.
     */
    private static final String ACTION_SET_OBSERVER = "setObsever";

    /**
     * Action unset observer.
     */
    private static final String ACTION_SUSPEND_OBSERVER = "suspendObsever";

    /**
     * Refresh media content type param.
     */
    public static final String PARAM_MEDIA_CONTENT_TYPE = "MediaContentType";

    /**
     * Refresh media filename param.
     */
    public static final String PARAM_MEDIA_FILENAME = "MediaFilename";

    private MediaScannerConnection mScanner;

    /**
     * Keeps the ChangeObserver from being registered twice or unregistered when it is not
     * registered.
     */
    private boolean mObserverRegistered;

    private ChangeObserver mChangeObserver;

    /**
     * Time of the last finished refresh in milliseconds; refresh divides it by 1000 to compare
     * with DATE_ADDED, which MediaStore stores in seconds.
     */
    private long mLastRefreshDate;

    private Context mContext;

    private boolean mReceiverRegistered;

    /**
     * On a per-request client created by resfreshConnection, this and mFilename are what the
     * scanner reads.
     */
    private String mContentType;

    private String mFilename;

    private Thread mCheckThread;

    /**
     * True while a countdown thread exists; launchWithDelay then lengthens the countdown instead
     * of starting another thread.
     */
    private boolean mCheckDelay;

    /**
     * Remaining 500 ms ticks before thumbnails are generated; launchWithDelay raises it and the
     * check thread lowers it.
     */
    private int mCptSyncAuto;

    private static final int CHECK_INTERVAL = 500;

    /**
     * Ticks added per extension: 30 × 500 ms gives about 15 seconds.
     */
    private static final int CHECK_RETRY = 30;

    /**
     * refresh reads only column 0, the image id.
     */
    private static final String[] IMAGE_PROJECTION = new String[]{
        BaseColumns._ID,
        MediaColumns.DATA,
        Images.Media.DATE_ADDED,
    };

    @Override
    public void onCreate(IServiceManager a_ServiceManager, ServiceParserConfig.TServiceParameters a_ConfParams,
                         Map a_ShareObjects) {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "onCreate");
        }
        mContext = a_ServiceManager.getContext();
        mLastRefreshDate = PreferencesManager.getLong(mContext, PreferencesManager.PREFS_SRV_NAME,
                "lastthumbrefresh", 0);

        registerReceiver();
        registerContentObserver();

        // All type 3 thumbnails are deleted at start-up and a refresh of all images is scheduled.
        clearAllThumbnails(mContext);
        // The first refresh follows about one tick after start-up, since a fresh countdown starts
        // at 1.
        launchWithDelay();
    }
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {}

    public void onDestroy() {
        close();
    }
    public ShareObject getShareObject() {
        return null;
    }

    public Object onBind(Object a_Intent) {
        return null;
    }

    /**
     * Set observer.
     * @param a_Context The context.
     */
    public static void setObserver(Context a_Context) {
        Intent intent;

        intent = new Intent(ACTION_SET_OBSERVER);
        a_Context.sendBroadcast(intent);
    }

    /**
     * Unset observer.
     * @param a_Context The context.
     */
    public static void unsetObserver(Context a_Context) {
        Intent intent;

        intent = new Intent(ACTION_SUSPEND_OBSERVER);
        a_Context.sendBroadcast(intent);
    }

    /**
     * Launch process with delay if already in action.
     */
    private void launchWithDelay() {
        if (mCheckDelay) {
            // Example: with 5 ticks left, 5 < 15, so the count becomes 35 (about 17.5 s); with 20
            // left it is unchanged. A burst of changes therefore caps the wait below 45 ticks
            // instead of stacking.
            if (mCptSyncAuto < (CHECK_RETRY / 2)) {
                mCptSyncAuto += CHECK_RETRY;
                if (AppConfig.DEBUG) {
                    Log.v("PHONEBOOK", TAG + "launchWithDelay, add a delay");
                }
            }
        } else {
            mCptSyncAuto = 1;
            mCheckDelay = true;
            mCheckThread = new Thread(this);
            mCheckThread.setPriority(Thread.MIN_PRIORITY);
            mCheckThread.start();
        }
    }

    /**
     * Thumbnail launcher.
     */
    public void run() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "launchWithDelay.run, we wait for check, cptSyncAuto = " + mCptSyncAuto);
        }
        // The counter is read again every tick, so extensions made while sleeping lengthen this
        // same wait.
        while (mCptSyncAuto > 0) {
            try {
                Thread.sleep(CHECK_INTERVAL);
            } catch (Exception e) {
                if (AppConfig.DEBUG) {
                    Log.v("PHONEBOOK", TAG + "launchWithDelay.run " + e);
                }
            }
            mCptSyncAuto--;
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "launchWithDelay.run, cptSyncAuto = " + mCptSyncAuto);
            }
        }
        generateThumbnails();
        mCheckDelay = false;
        mCheckThread = null;
    }

    /**
     * Generate thumbnails.
     */
    private void generateThumbnails() {
        if (AppConfig.DEBUG) {
            Log.v("PHONEBOOK", TAG + "generateThumbnails");
        }
        refresh(mContext);
    }

    private void clearAllThumbnails(Context a_Context) {
        String[] args;

        // Only thumbnails of TYPE_LOCAL_PHOTO are removed; other thumbnail types stay.
        args = new String[] {Integer.toString(MediaTables.TYPE_LOCAL_PHOTO)};
        a_Context.getContentResolver().delete(MediaTables.Thumbnails.CONTENT_URI,
                "_type= ?", args);
        // no thumbnail is left, so the next refresh starts again from the first image
        mLastRefreshDate = 0;
    }

    private void refresh(Context a_Context) {
        Cursor cursor;
        IImageThumbnail thumbnails;
        long newRefreshDate;
        long imageRefreshDate;

        // The time is taken before the query, so images added while the loop runs have DATE_ADDED
        // at or after the saved time and are picked up by the next refresh.
        newRefreshDate = System.currentTimeMillis();

        thumbnails = MediaFactory.createThumbnailGenerator();

        // images
        imageRefreshDate = mLastRefreshDate / 1000;
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "start refreshImage - " + imageRefreshDate);
        }
        // Newest images come first; ">=" also includes images added in the same second as the
        // previous refresh, so those can be processed again.
        cursor = a_Context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
                IMAGE_PROJECTION, Images.Media.DATE_ADDED + ">=?",
                new String[]{Long.toString(imageRefreshDate)}, Images.Media.DATE_ADDED + " DESC");

        // update cursor information
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Requests a thumbnail of kind 3 for each image id.
                thumbnails.getThumbnail(a_Context.getContentResolver(), cursor.getLong(0), 3);
            }
            cursor.close();

            // The date is only advanced when the query returned a cursor; otherwise the next
            // refresh covers the same range again.
            mLastRefreshDate = newRefreshDate;
            PreferencesManager.setLong(mContext, PreferencesManager.PREFS_SRV_NAME,
                    "lastthumbrefresh", mLastRefreshDate);
        }
    }

    private void registerReceiver() {
        IntentFilter filterReceiver;

        filterReceiver = new IntentFilter(ACTION_SET_OBSERVER);
        filterReceiver.addAction(ACTION_SUSPEND_OBSERVER);
        filterReceiver.addAction(ACTION_REFRESH_MEDIA);
        // This instance is the receiver, so unregisterReceiver must pass this same object.
        mContext.registerReceiver(this, filterReceiver);
        mReceiverRegistered = true;
    }

    private void unregisterReceiver() {
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(this);
            mReceiverRegistered = false;
        }
    }

    private void registerContentObserver() {
        if (!mObserverRegistered) {
            mChangeObserver = new ChangeObserver();
            // With notifyForDescendants set to true, changes to any single image URI under the
            // external images URI also trigger onChange.
            mContext.getContentResolver().registerContentObserver(Images.Media.EXTERNAL_CONTENT_URI,
                    true, mChangeObserver);
            mObserverRegistered = true;
        }
    }

    private void unregisterContentObserver() {
        if (mObserverRegistered) {
            mContext.getContentResolver().unregisterContentObserver(mChangeObserver);
            mObserverRegistered = false;
        }
    }

    public void close() {
        unregisterReceiver();
        unregisterContentObserver();
    }

    @Override
    public void onReceive(Context a_Context, Intent a_Intent) {
        File file;

        if (a_Intent.getAction().equalsIgnoreCase(ACTION_SET_OBSERVER)) {
            registerContentObserver();
        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_SUSPEND_OBSERVER)) {
            unregisterContentObserver();
        } else if (a_Intent.getAction().equalsIgnoreCase(ACTION_REFRESH_MEDIA)) {
            mFilename = a_Intent.getStringExtra(PARAM_MEDIA_FILENAME);
            mContentType = a_Intent.getStringExtra(PARAM_MEDIA_CONTENT_TYPE);
            // The scan is only requested when the filename extra is present and the file exists on
            // disk; any other refresh broadcast is ignored.
            if (mFilename != null) {
                file = new File(mFilename);
                if (file.exists()) {
                    resfreshConnection();
                }
            }
        }
    }

    /**
     * Refresh the MediaScannerConnection.
     */
    public void resfreshConnection() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "resfreshConnection");
        }
        // A new connection is made per request, with its own client that keeps this request's
        // filename, type and connection, so a later request does not replace an earlier pending one.
        final MediaManager client = new MediaManager();
        client.mFilename = mFilename;
        client.mContentType = mContentType;
        // The new client is the MediaScannerConnectionClient, so the scanner callbacks below run
        // on that client and use its fields, not this registered instance's.
        client.mScanner = new MediaScannerConnection(mContext, client);
        client.mScanner.connect();
    }

    @Override
    public ArrayList<IDatabaseComponent> getDatabaseComponents() {
        ArrayList<IDatabaseComponent> list;
        list = new ArrayList<IDatabaseComponent>(1);
        list.add(new MediaProvider());
        return list;
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public void onStart(Object a_BundleParams) {
    }

    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            // new Handler() binds to the looper of the thread that builds the observer, so
            // onChange is delivered on that thread.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Notifications caused by this observer's own changes are not requested.
            return false;
        }

        @Override
        public void onChange(boolean a_SelfChange) {
            if (AppConfig.DEBUG) {
                Log.v("PHONEBOOK", TAG + "onChange = " + a_SelfChange);
            }
            // Each change notification either starts a countdown or lengthens the running one, so
            // a burst of changes leads to a single refresh.
            launchWithDelay();
        }
    }

    public void onMediaScannerConnected() {
        final Thread t;

        // scanFile is called from a new thread instead of the thread delivering the connected
        // callback.
        t = new Thread() {
            public void run() {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "onMediaScannerConnected");
                }
                if (mFilename != null) {
                    mScanner.scanFile(mFilename, mContentType);
                }
            }
        };
        t.start();
    }

    public void onScanCompleted(String a_Path, Uri a_Uri) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onScanCompleted");
        }
        // Each client scans a single file, so its connection is closed as soon as that scan
        // reports completion.
        mScanner.disconnect();
    }
}
