/*
 * Runs one video call screen: it reads the peer's address, port and SIP URI from the launching
 * intent, shows the peer's video on a remote surface and the camera preview on a local surface,
 * and feeds camera frames to a VideoSession for sending. Lifecycle callbacks set things up in
 * order: onCreate opens the session on the remote view and takes a screen wake lock, onResume
 * attaches the surface callback and the broadcast receiver, and the surface callbacks then open
 * and configure the camera and post the play and record tasks. Every session call goes through a
 * Runnable posted to one Handler, so it runs on the thread that constructed the activity, even
 * when the trigger comes from the receiver's worker thread. Call invites, updates, termination and
 * hang-up are exchanged with the RCS engine as broadcasts, and onDestroy releases the wake lock,
 * camera and session.
 */
package com.dalvato.phonebook.videocall.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebook.contact.ui.ContactCardHeader;
import com.dalvato.phonebook2.R;
import com.dalvato.service.devices.AndroidDeviceFactory;
import com.dalvato.service.devices.IAndroidDevice;
import com.dalvato.service.rcs.RcsVideoEngine;
import com.dalvato.tools_ex.LayoutTools;
import com.dalvato.video.Config;
import com.dalvato.video.VideoSession;
import com.dalvato.video.VideoSurfaceView;

import java.util.List;

/**
 * Acts as the click listener for its buttons, as the SurfaceHolder callback for whichever surface
 * initVideoLocalSurface picks for the camera, and as the event listener of the remote
 * VideoSurfaceView.
 */
public class ContactCallActivity extends Activity implements View.OnClickListener,
        SurfaceHolder.Callback, VideoSurfaceView.IVideoSurfaceViewEvent {
    private static final String TAG = "ContactCallActivity - ";

    /**
     * Intent extra key whose string value onCreate hands to the contact header as its MSISDN.
     */
    public static final String MSISDN = "MSISDN";

    private View mViewCameraSwitch;
    /**
     * Receiver for call update and termination broadcasts; it is created on registration and set
     * back to null on unregistration, so null means not registered.
     */
    private VideoObserver mVideoObserver;
    private VideoSurfaceView mVideoRemoteView = null;

    // Video player stuff
    private boolean mPaused;
    /**
     * True while the camera preview runs; onClick and surfaceChanged check it so that stopPreview
     * is only called on a running preview and startPreview is not called twice.
     */
    private boolean mbPreviewRunning = false;
    /**
     * Opened in surfaceCreated and set back to null after release in close() or after a setup
     * failure in surfaceChanged; the camera uses in onClick, surfaceChanged and close() check it
     * for null first.
     */
    private Camera mCamera;
    /**
     * Holder whose callbacks this activity receives; set in initVideoLocalSurface and detached in
     * onPause and close().
     */
    private SurfaceHolder mVideoLocalSurface;

    private ContactCardHeader mContactCardHeader;

    /**
     * Created while the activity is constructed, so posted Runnables run on that thread's looper,
     * the main thread; this is how the receiver's worker thread hands session work back.
     */
    private Handler mHandler = new Handler();

    /**
     * True once no invite is needed: set in onCreate when EXTRA_REMOTE_IP was supplied, or in
     * onClick right after the invite broadcast, so the invite goes out at most once.
     */
    private boolean mbInitiateDone;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Plays the remote stream into mVideoRemoteView and records camera frames; opened in onCreate
     * and closed in close().
     */
    private VideoSession mVideoSession;
    /**
     * Peer SIP URI from EXTRA_URI; when it is null or empty, isItMe() returns true.
     */
    private String mSipUri;
    private String mRemoteIp;
    /**
     * Peer port from EXTRA_REMOTE_PORT, or -1 when the extra is absent; passed with mRemoteIp to
     * both play and record.
     */
    private int mRemotePort;
    /**
     * Value written to the "camera-id" camera parameter; starts at 1, becomes 2 in onCreate on a
     * device reporting exactly two cameras, and the camera-switch click toggles it between 1 and
     * 2.
     */
    private int mCameraId = 1;
    /**
     * When true, the camera always uses the local view's surface and playback is posted whenever
     * the surface changes; onCreate sets it to true.
     */
    private boolean mbModeBiDirectionnal = false;
    private Button mButtonVideoCallAction;
    private Button mButtonVideoCallHangup;
    private VideoSurfaceView mVideoLocalView;

    /**
     * Set by the first record call; afterwards the action button calls resumeRecord instead of
     * record.
     */
    private boolean mbVideoRecordingStarted;

    /**
     * Set by notifyPlayingMode; once true, manageSizeVideoLocalView no longer gives the local
     * preview the full-width layout.
     */
    private boolean mbVideoRemotePlaying = false;
    /**
     * Angle for the next remote-view rotation; the rotate menu item negates it after each use, so
     * successive taps pass 90, -90, 90.
     */
    private int miDegres = 90;
    private IAndroidDevice miAndroidDevice;

    /**
     * Kept so onPrepareOptionsMenu can change this item's title and visibility each time the menu
     * opens.
     */
    private MenuItem mItemMenuShowHideLocalView = null;
    /**
     * Menu ids
     */
    private static final int MENU_ROTATE_REMOTE_VIDEO_VIEW = Menu.FIRST;
    private static final int MENU_SHOWHIDE_LOCAL_VIDEO_VIEW = Menu.FIRST + 1;

    /**
     * Display size in pixels captured in onCreate, -1 before that; both view-sizing methods
     * compute from these values.
     */
    private int mScreenWidth = -1;
    private int mScreenHeight = -1;

    /**
     * Contact lookup task started in each onResume; onPause cancels it.
     */
    private AsyncTask mAsyncTask = null;

    /**
     * Posted when the engine reports the call terminated; the isFinishing check skips a second
     * finish when the user has already hung up.
     */
    private final Runnable mAlertAndFinnish = new Runnable() {
        public void run() {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "mAlertAndFinnish run");
            if (!isFinishing()) {
                finish();
            }
        }
    };

    /**
     * Amounts in dip taken off the screen width and height before the remote view is sized; only
     * the width result affects the size.
     */
    private static final int OFFSET_LAYOUT_WIDTH = 20;
    private static final int OFFSET_LAYOUT_HEIGTH = 135;

    /**
     * Posted by notifyPlayingMode so the local view is resized on the handler's thread.
     */
    private final Runnable mPreviewUpdateLayout = new Runnable() {
        public void run() {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "mPreviewUpdateLayout run");
            manageSizeVideoLocalView();
        }
    };

    /**
     * Starts playback of the peer's stream from mRemoteIp and mRemotePort; posted from
     * surfaceChanged and on a call update.
     */
    private final Runnable mStartPlaying = new Runnable() {
        public void run() {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "mStartPlaying run");
            if (mVideoSession != null) {
                mVideoSession.play(mRemoteIp, mRemotePort);
            }
        }
    };

    /**
     * Starts sending camera frames to the peer; the flag is set before record so a later action
     * click chooses resume instead.
     */
    private final Runnable mStartRecording = new Runnable() {
        public void run() {
            if (mVideoSession != null) {
                mbVideoRecordingStarted = true;
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "mStartRecording mRemoteIp "
                            + mRemoteIp + "mRemotePort " + mRemotePort);
                mVideoSession.record(mRemoteIp, mRemotePort);
            }
        }
    };

    /**
     * Posted when the user stops the preview; mResumeRecording continues the same recording
     * afterwards.
     */
    private final Runnable mPauseRecording = new Runnable() {
        public void run() {
            if (mVideoSession != null) {
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "mPauseRecording");
                mVideoSession.pauseRecord();
            }
        }
    };

    private final Runnable mResumeRecording = new Runnable() {
        public void run() {
            if (mVideoSession != null) {
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "mResumeRecording");
                mVideoSession.resumeRecord();
            }
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onCreate");

        // The no-title feature has to be requested before setContentView, otherwise the window
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.contact_call);
        WindowManager winManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mScreenWidth = winManager.getDefaultDisplay().getWidth();
        mScreenHeight = winManager.getDefaultDisplay().getHeight();
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onCreate _screenWidth"
                    + mScreenWidth + " _screenHeight " + mScreenHeight);
        }

        Intent intent = getIntent();

        mbInitiateDone = false;
        mbVideoRecordingStarted = false;
        mbModeBiDirectionnal = true;
        // A supplied remote IP means the call was already set up, so onClick never sends an invite
        // for this screen.
        mbInitiateDone = intent.getStringExtra("EXTRA_REMOTE_IP") != null;

        // The session is created here but opened only below, once the remote view it draws into
        // has been found and sized.
        mVideoSession = new VideoSession();
        miAndroidDevice = AndroidDeviceFactory.createDevice(this);

        mContactCardHeader = new ContactCardHeader(this);

        if (AppConfig.DEBUG) {
            if (icicle == null) {
                Log.d("PHONEBOOK", TAG + "onCreate, null");
            } else {
                Log.d("PHONEBOOK", TAG + "onCreate");
            }
        }

        mContactCardHeader.mContactUri = intent.getData();

        mRemoteIp = intent.getStringExtra("EXTRA_REMOTE_IP");
        mSipUri = intent.getStringExtra("EXTRA_URI");
        mRemotePort = intent.getIntExtra("EXTRA_REMOTE_PORT", -1);
        mContactCardHeader.mMSISDN = intent
                .getStringExtra(ContactCallActivity.MSISDN);
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onCreate mRemoteIp " + mRemoteIp);
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onCreate mRemotePort "
                    + mRemotePort);
        if (AppConfig.DEBUG) {
            if (mContactCardHeader.mContactUri != null)
                Log.d("PHONEBOOK", TAG + "onCreate mUri "
                        + mContactCardHeader.mContactUri.toString());
            else
                Log.d("PHONEBOOK", TAG + "onCreate mUri = null");
        }

        mContactCardHeader.mContactAccess = ContactAccessFactory.create(this);

        mContactCardHeader.mContactUri = intent.getData();
        // Without a contact Uri the header treats the peer as unknown, and onResume's background
        // lookup is skipped.
        if (mContactCardHeader.mContactUri == null)
            mContactCardHeader.mUnknownContact = true;

        mContactCardHeader.onCreate(icicle);

        // Camera switch button stays hidden
        mViewCameraSwitch = (ImageView) findViewById(R.id.videocall_cameraswitch);
        if ((miAndroidDevice != null)
                && (miAndroidDevice.getNumberOfCameras() > 1))
            mViewCameraSwitch.setVisibility(View.GONE);
        else
            mViewCameraSwitch.setVisibility(View.GONE);

        mVideoLocalView = (VideoSurfaceView) findViewById(R.id.camera_preview);
        mVideoLocalView.invalidate();

        mVideoRemoteView = (VideoSurfaceView) findViewById(R.id.video_view);
        // Registers this activity as the remote view's IVideoSurfaceViewEvent listener.
        mVideoRemoteView.registerEventListener(this);
        manageSizeVideoRemoteView();
        mVideoSession.open(mVideoRemoteView);

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A bright-screen wake lock keeps the display on for the whole call; it is released only
        // in close(), which onDestroy calls.
        mWakeLock = mPowerManager.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
        mWakeLock.acquire();

        Log.d("PHONEBOOK", TAG + "onCreate, width = "
                + getWindowManager().getDefaultDisplay().getWidth());
        Log.d("PHONEBOOK", TAG + "onCreate, height = "
                + getWindowManager().getDefaultDisplay().getHeight());

        mButtonVideoCallAction = (Button) findViewById(R.id.videocall_action);
        mButtonVideoCallAction.setOnClickListener(this);
        // When a SIP URI is present the action button starts with the "start video" label and
        // icon; otherwise it keeps what the layout declares.
        if (!isItMe()) {
            mButtonVideoCallAction.setText(R.string.videocall_start);
            mButtonVideoCallAction.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.icon_video_start, 0, 0, 0);
        }
        if (mbModeBiDirectionnal) {

        }

        mButtonVideoCallHangup = (Button) findViewById(R.id.videocall_reject);
        mButtonVideoCallHangup.setOnClickListener(this);
        // With exactly two cameras the camera-id value starts at 2; with one camera, or when the
        // device object is null, it stays 1.
        if ((miAndroidDevice != null)
                && (miAndroidDevice.getNumberOfCameras() == 2))
            mCameraId = 2;
    }

    @Override
    protected void onResume() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onResume");
        super.onResume();
        mPaused = false;

        // Attaching the surface callback here is what lets surfaceCreated and surfaceChanged open
        // and configure the camera; onPause detaches it again.
        initVideoLocalSurface();

        // Sized from isItMe() and mbVideoRemotePlaying before the local surface is laid out.
        manageSizeVideoLocalView();

        // Registered on every resume and unregistered on every pause, so broadcasts are only
        // handled while the screen is in front.
        registerBroadcastReceiver();
        // Contact access and contact Uri are set in onCreate()
        mAsyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Look up the contact handle for the contact Uri
                if (!mContactCardHeader.mUnknownContact) {
                    // Resolves a contact handle for the Uri on the worker thread, away from the
                    // main thread.
                    mContactCardHeader.mContactHandle = ContactAccessFactory
                            .create(ContactCallActivity.this,
                                    mContactCardHeader.mContactUri);
                    // A null raw-contact Uri means the contact cannot be resolved: the toast is
                    // posted through mHandler because a Toast needs a looper thread, and finish
                    // ends the call screen.
                    if (mContactCardHeader.mContactHandle.getRawContactBasedUri() == null) {
                        // Couldn't find rawcontact for an existing contact,
                        // that's a problem
                        Log
                                .e(
                                        "PHONEBOOK",
                                        TAG
                                                + "Could not find raw contact for contact uri="
                                                + mContactCardHeader.mContactUri
                                                        .toString());
                        mHandler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(ContactCallActivity.this,
                                        R.string.unknown_contact, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                        finish();
                    }

                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Refresh the contact header if the activity is still active
                if (!mPaused && !isCancelled()) {
                    mContactCardHeader.onResume();
                }
            }
        };
        mAsyncTask.execute(new Void[] {});
    }

    /**
     * close: release resource
     */
    private void close() {
        mWakeLock.release();
        // This follows the unregistration already done in onPause; the second call does nothing
        // because mVideoObserver is null by then.
        unregisterBroadcastReceiver();
        mVideoLocalSurface.removeCallback(this);
        if (mCamera != null) {
            // The preview callback is cleared before stopping, so no further frames reach the
            // session's recorder callback while the camera shuts down.
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        mVideoSession.close();
    }

    @Override
    protected void onPause() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onPause");
        // onPostExecute reads this flag to skip refreshing the header after the activity has
        // paused.
        mPaused = true;
        // cancel(true) also interrupts the lookup if it is still running in the background.
        if (mAsyncTask != null)
            mAsyncTask.cancel(true);
        mContactCardHeader.onPause();
        // Surface callbacks stop while paused; the camera itself stays open until close().
        mVideoLocalSurface.removeCallback(this);
        unregisterBroadcastReceiver();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onDestroy");
        // close() releases the wake lock taken in onCreate, the camera and the session.
        close();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onSaveInstanceState");
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onRestoreInstanceState");
        }
        super.onRestoreInstanceState(inState);
    }

    public void onClick(View _view) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onClick");
        switch (_view.getId()) {
        case R.id.videocall_cameraswitch:
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "onClick siwtching camera");
            // Toggles between camera 1 and 2 and reapplies the parameters to the open camera at
            // once.
            if (mCameraId == 2)
                mCameraId = 1;
            else
                mCameraId = 2;
            setCameraParameter();
            break;
        case R.id.videocall_action:
            // The action button toggles local video: with a running preview it stops it and pauses
            // recording, otherwise it starts the preview and starts or resumes recording. With no
            // open camera the click does nothing.
            if (mCamera != null) {
                if (mbPreviewRunning) {
                    if (AppConfig.DEBUG)
                        Log.d("PHONEBOOK", TAG
                                + "onClick videocall_action stopPreview");
                    mCamera.stopPreview();
                    mVideoLocalView.setVisibility(View.INVISIBLE);
                    mbPreviewRunning = false;
                    mHandler.post(mPauseRecording);
                    mButtonVideoCallAction.setText(R.string.videocall_start);
                    mButtonVideoCallAction
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.icon_video_start, 0, 0, 0);
                } else {
                    if (AppConfig.DEBUG)
                        Log.d("PHONEBOOK", TAG
                                + "onClick videocall_action startPreview");

                    // The invite goes out only on the first start, only when a peer SIP URI
                    // exists, and only when the call was not started with a remote IP.
                    if (!mbInitiateDone && !isItMe()) {
                        if (AppConfig.DEBUG)
                            Log.d("PHONEBOOK", TAG
                                    + "onClick videocall_action ACTION_VIDEO_CALL_INVITE to "
                                    + mSipUri);
                        mbInitiateDone = true;
                        sendBroadcast(new Intent(
                                RcsVideoEngine.ACTION_VIDEO_CALL_INVITE)
                                .putExtra("EXTRA_URI", mSipUri));
                    }

                    mVideoLocalView.setVisibility(View.VISIBLE);
                    mCamera.startPreview();
                    mbPreviewRunning = true;
                    // The first start calls record; later starts call resumeRecord because
                    // mbVideoRecordingStarted stays true.
                    if (!mbVideoRecordingStarted)
                        mHandler.post(mStartRecording);
                    else
                        mHandler.post(mResumeRecording);
                    mButtonVideoCallAction.setText(R.string.videocall_end);
                    mButtonVideoCallAction
                            .setCompoundDrawablesWithIntrinsicBounds(
                                    R.drawable.icon_video_end, 0, 0, 0);
                }
            }
            break;

        case R.id.videocall_reject:
            // Passing true asks the engine to hang up the phone call as well, then the screen
            // finishes.
            rejectCurrentCall(true);
            break;
        default:
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "onClick: unknown button");
            break;
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "surfaceChanged begin" + " format "
                    + format + " w " + w + " h " + h);
        // Now that the size is known, set up the camera parameters and start
        // the preview.

        if (mCamera == null) {
            if (AppConfig.DEBUG)
                Log.e("PHONEBOOK", TAG
                        + "surfaceChanged mCamera == null");
            mVideoLocalView.setVisibility(View.INVISIBLE);
        } else {
            // The preview is stopped before the parameters change, since the camera cannot change
            // its preview size while previewing.
            if (mbPreviewRunning) {
                mbPreviewRunning = false;
                mVideoLocalView.setVisibility(View.INVISIBLE);
                mCamera.stopPreview();
            }

            try {
                setCameraParameter();
                boolean bPreview = false;
                // In either mode the preview starts here only when isItMe() is true; otherwise it
                // waits for the action button.
                if (mbModeBiDirectionnal) {
                    if (isItMe())
                        bPreview = true;
                } else if (isItMe())
                    bPreview = true;

                // The camera is bound to the holder even when the preview is not started, so a
                // later startPreview from onClick has a surface to draw on.
                mCamera.setPreviewDisplay(holder);
                if (bPreview) {
                    mVideoLocalView.setVisibility(View.VISIBLE);
                    mCamera.startPreview();
                    mbPreviewRunning = true;
                }
            } catch (Exception e) {
                // After a failure the camera is released and mCamera is null, so the action
                // button, this method and close() all skip the camera from then on.
                mCamera.release();
                mCamera = null;
                if (AppConfig.DEBUG)
                    Log.e("PHONEBOOK", TAG
                            + "surfaceChanged Exception mCamera == null");
            }

            // These posts happen even when setup above failed and released the camera; playback is
            // always posted in bidirectional mode, and recording only when isItMe() is true.
            if (mbModeBiDirectionnal) {
                mHandler.post(mStartPlaying);
                if (isItMe())
                    mHandler.post(mStartRecording);
            } else {
                if (isItMe())
                    mHandler.post(mStartRecording);
                else
                    mHandler.post(mStartPlaying);
            }

            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "surfaceChanged end");
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "surfaceCreated begin");
        // The camera is opened only once; an open camera is kept when the surface is created
        // again.
        if (mCamera != null) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG
                        + "surfaceCreated mCamera != null");
        } else {
            // Camera.open() opens the first back-facing camera and returns null when the device
            // has none, which leads to the toast below.
            mCamera = Camera.open();
            if (mCamera != null) {
                // Orientation 90 is set only on devices with fewer than two cameras that support
                // it; manageSizeVideoLocalView swaps the local view to 144 wide by 176 high under
                // the same camera-count rule.
                if ((miAndroidDevice != null)
                        && (miAndroidDevice.getNumberOfCameras() < 2)
                        && miAndroidDevice.supportCameraDisplayOrientation()) {
                    mCamera.setDisplayOrientation(90);
                } else {
                    if (AppConfig.DEBUG)
                        Log
                                .w(
                                        "PHONEBOOK",
                                        TAG
                                                + "surfaceCreated setDisplayOrientation not supported");
                }
                // Hands the camera a buffer from the session and routes each preview frame to the
                // session's recorder callback, which is how camera frames reach the recording.
                mCamera
                        .addCallbackBuffer(mVideoSession
                                .getRecoderBuffer(mCamera));
                mCamera.setPreviewCallbackWithBuffer(mVideoSession
                        .getRecorderCallback());
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "surfaceCreated end");
            } else {
                if (AppConfig.DEBUG)
                    Log.e("PHONEBOOK", TAG
                            + "surfaceCreated no camera available on this device");
                Toast.makeText(this, R.string.error_no_camera_ondevice, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "surfaceDestroyed");
        // The camera is not released here; it stays open until close().
        if (mCamera == null) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG
                        + "surfaceDestroyed mCamera == null");
        }
    }

    /**
     * Register a broadcast receiver for video call updates and terminations
     */
    private void registerBroadcastReceiver() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "REGISTER broadcast RECEIVER");
        // Listens for the RCS engine's call-updated and call-terminated actions.
        IntentFilter intentFilter = new IntentFilter(
                RcsVideoEngine.ACTION_VIDEO_CALL_UPDATED);

        intentFilter.addAction(RcsVideoEngine.ACTION_VIDEO_CALL_TERMINATED);

        // Only one receiver instance exists at a time; unregistration nulls it, so the next
        // registration creates a new one.
        if (mVideoObserver == null)
            mVideoObserver = new VideoObserver();
        registerReceiver(mVideoObserver, intentFilter);

    }

    private void unregisterBroadcastReceiver() {
        if (mVideoObserver != null) {
            unregisterReceiver(mVideoObserver);
            mVideoObserver = null;
        }
    }

    private boolean isItMe() {
        // Returns true when EXTRA_URI was null or empty and false otherwise; mSipUri is set only
        // in onCreate, so the answer is the same for the whole life of the screen.
        boolean bItIsMe = true;

        if (!TextUtils.isEmpty(mSipUri)) {
            bItIsMe = false;
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "isItMe return false");
        } else {
            if (AppConfig.DEBUG)
                Log.e("PHONEBOOK", TAG + "isItMe return true");
        }

        return bItIsMe;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu a_Menu) {
        a_Menu.add(0, MENU_ROTATE_REMOTE_VIDEO_VIEW, 0,
                getString(R.string.menu_rotation_video_view));
        // Kept as a field so onPrepareOptionsMenu can retitle it each time the menu opens.
        mItemMenuShowHideLocalView = a_Menu.add(0, MENU_SHOWHIDE_LOCAL_VIDEO_VIEW, 0,
                getString(R.string.menu_show_video_localview));
        // hidden until onPrepareOptionsMenu
        mItemMenuShowHideLocalView.setVisible(false);
        return super.onCreateOptionsMenu(a_Menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu a_Menu) {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "onPrepareOptionsMenu");

        // The title follows the current state: "hide" while the local view is shown, "show"
        // otherwise.
        if (mItemMenuShowHideLocalView != null && mVideoLocalView != null) {
            mItemMenuShowHideLocalView.setVisible(true);
            if (mVideoLocalView.isShown())
                mItemMenuShowHideLocalView.setTitle(getString(R.string.menu_hide_video_localview));
            else
                mItemMenuShowHideLocalView.setTitle(getString(R.string.menu_show_video_localview));
        }
        else {
            mItemMenuShowHideLocalView.setVisible(false);
        }
        return super.onPrepareOptionsMenu(a_Menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn = false;
        switch (item.getItemId()) {
        case MENU_ROTATE_REMOTE_VIDEO_VIEW: {
            // Rotates by the current angle and then flips its sign, so repeated taps alternate 90
            // and -90.
            mVideoRemoteView.rotationView(miDegres);
            miDegres = -miDegres;
            bReturn = true;
            break;
        }
        case MENU_SHOWHIDE_LOCAL_VIDEO_VIEW: {
            // Toggles the local preview between GONE and VISIBLE; the next menu opening shows the
            // matching title.
            if (mVideoLocalView.isShown())
                mVideoLocalView.setVisibility(View.GONE);
            else
                mVideoLocalView.setVisibility(View.VISIBLE);
            bReturn = true;
            break;
        }
        default:
            // NOP
            break;
        }
        return bReturn;
    }

    @Override
    public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event) {
        boolean bReturn = false;
        switch (a_KeyCode) {
        // Back is consumed by returning true, so the activity does not finish directly; "yes"
        // hangs up both the video and the phone call, "no" only closes the dialog.
        case KeyEvent.KEYCODE_BACK: {
            // hangup phone and finish activity
            new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.question_videocall_quit)
                    .setNegativeButton(R.string.button_no, null)
                    .setPositiveButton(R.string.button_yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int arg1) {
                                    rejectCurrentCall(true);
                                }
                            }).show();
            bReturn = true;
            break;
        }
        default:
            bReturn = super.onKeyDown(a_KeyCode, a_Event);
            break;
        }
        return bReturn;
    }

    private void rejectCurrentCall(boolean bHangupPhoneCall) {
        // Sends the hang-up broadcast with the flag and finishes without waiting for a reply;
        // onDestroy then releases the camera and session.
        sendBroadcast(new Intent(RcsVideoEngine.ACTION_VIDEO_CALL_HANGUP)
                .putExtra(
                        "EXTRA_HANGUP_PHONE_CALL",
                        bHangupPhoneCall));
        finish();
    }

    private void initVideoLocalSurface() {
        // In bidirectional mode the camera always uses the local view's surface. Otherwise, when
        // isItMe() is true and recording has not started, the camera borrows the remote view's
        // surface and the small local view is hidden; in the other cases it uses the local view.
        // The receiver calls this again after a call update, once the old callback is detached.
        if ( mbModeBiDirectionnal ) {
            mVideoLocalSurface = mVideoLocalView.getHolder();
            // Camera preview on older Android versions needs a push-buffers surface.
            mVideoLocalSurface.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
            mVideoLocalSurface.addCallback(this);
        } else {
            if (isItMe() && !mbVideoRecordingStarted) {
                mVideoLocalSurface = mVideoRemoteView.getHolder();
                mVideoLocalSurface.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                mVideoLocalSurface.addCallback(this);

                mVideoLocalView.setVisibility(View.INVISIBLE);
            } else {
                mVideoLocalView.setVisibility(View.VISIBLE);
                mVideoLocalSurface = mVideoLocalView.getHolder();
                mVideoLocalSurface.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
                mVideoLocalSurface.addCallback(this);
            }
        }
    }

    private void manageSizeVideoRemoteView() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "manageSizeVideoRemoteView");
        // Sizes the remote view as a whole-number multiple of QCIF 176x144 that fits the usable
        // width.
        final int QCIF_WIDTH = 176;
        final int QCIF_HEIGHT = 144;
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mVideoRemoteView.getLayoutParams();
        rlp.height = RelativeLayout.LayoutParams.FILL_PARENT;
        rlp.width = RelativeLayout.LayoutParams.FILL_PARENT;
        mVideoRemoteView.setLayoutParams(rlp);
        // Example: with a 480-pixel screen and a width offset that converts to 30 pixels, the
        // usable width is 450, so echelle = 450 / 176 = 2 and the view is set to 352 by 288.
        int _screenWidth = mScreenWidth - LayoutTools.dipToPx(this, OFFSET_LAYOUT_WIDTH);
        int _screenHeight = mScreenHeight - LayoutTools.dipToPx(this, OFFSET_LAYOUT_HEIGTH);
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "manageSizeVideoRemoteView _screenWidth"
                + _screenWidth + " _screenHeight " + _screenHeight);
        int echelle = 1;
        // When the usable width is under 176, echelle stays 1 and the view keeps the base 176 by
        // 144 size; the computed height is only logged.
        if (_screenWidth >= QCIF_WIDTH)
            echelle = _screenWidth / QCIF_WIDTH;
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "manageSizeVideoRemoteView echelle"
                    + echelle);
        mVideoRemoteView.setDimension(QCIF_WIDTH*echelle, QCIF_HEIGHT*echelle);
        // The aspect ratio stays at 176:144 whatever scale was chosen.
        mVideoRemoteView.setAspectRatio(QCIF_WIDTH, QCIF_HEIGHT);
    }

    private void manageSizeVideoLocalView() {
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "manageSizeVideoLocalView");
        final int QCIF_WIDTH = 176;
        final int QCIF_HEIGHT = 144;
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mVideoLocalView.getLayoutParams();
        int iMargValue1 = LayoutTools.dipToPx(this, 10);
        int iMargValue2 = LayoutTools.dipToPx(this, 80);
        // While isItMe() is true and remote video is not yet playing, the preview fills the screen
        // width at QCIF proportions below an 80 dip top margin; for example a 480-pixel width
        // gives a height of 480 * 144 / 176 = 392 with integer division. Otherwise it becomes a
        // small view placed above R.id.videocall_root.
        if ( isItMe() && !mbVideoRemotePlaying) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "manageSizeVideoLocalView full screen");

            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            // Passing 0 to addRule clears that rule, so each branch removes the other branch's
            // anchor from the same reused params object.
            rlp.addRule(RelativeLayout.ABOVE, 0);
            rlp.height = mScreenWidth * QCIF_HEIGHT / QCIF_WIDTH;
            rlp.width = mScreenWidth;
            rlp.setMargins(iMargValue1, iMargValue2, iMargValue1, iMargValue1);
        } else {
            // With fewer than two cameras the preview is rotated 90 degrees in surfaceCreated, so
            // width and height are swapped to 144 by 176.
            if ( miAndroidDevice != null && miAndroidDevice.getNumberOfCameras() < 2 ) {
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "manageSizeVideoLocalView 2 cameras");
                rlp.height = QCIF_WIDTH;
                rlp.width = QCIF_HEIGHT;
            }
            else {
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "manageSizeVideoLocalView 1 cameras");
                rlp.width = QCIF_WIDTH;
                rlp.height = QCIF_HEIGHT;
            }
            rlp.addRule(RelativeLayout.ABOVE, R.id.videocall_root);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            rlp.setMargins(iMargValue1,
                           0,
                           iMargValue1,
                           0);
        }
        mVideoLocalView.setLayoutParams(rlp);
    }

    /**
     * setCameraParameter
     *
     */
    private void setCameraParameter() {
        // Requires an open camera; callers are surfaceChanged after its null check and the
        // camera-switch click.
        Camera.Parameters p = mCamera.getParameters();
        if (AppConfig.DEBUG)
            Log.d("PHONEBOOK", TAG + "setCameraParameter mCameraId "
                    + mCameraId);

        // Selects the camera through the "camera-id" parameter key instead of opening a different
        // camera.
        p.set("camera-id", mCameraId);

        p.setPreviewSize(Config.VIDEO_WIDTH, Config.VIDEO_HEIGHT);
        List<Integer> oCameraListFormat = p.getSupportedPictureFormats();
        // NV21 is set for both picture and preview only when it appears in the supported picture
        // formats; otherwise the camera's default formats stay.
        if (oCameraListFormat != null
                && oCameraListFormat.contains(ImageFormat.NV21)) {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG
                        + "setCameraParameter setPictureFormat YCbCr_420_SP");
            p.setPictureFormat(ImageFormat.NV21);
            p.setPreviewFormat(ImageFormat.NV21);
        } else {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG
                        + "setCameraParameter setPictureFormat default");
        }

        List<Integer> oCameraListFrameRates = p
                .getSupportedPreviewFrameRates();
        // The configured frame rate is set only when the camera lists it; otherwise the camera's
        // default stays.
        if (oCameraListFrameRates != null
                && oCameraListFrameRates.contains(Config.VIDEO_FRAME_RATE)) {
            if (AppConfig.DEBUG)
                Log
                        .d("PHONEBOOK", TAG
                                + "setCameraParameter setPreviewFrameRate VIDEO_FRAME_RATE");
            p.setPreviewFrameRate(Config.VIDEO_FRAME_RATE);
        } else {
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG
                        + "setCameraParameter setPreviewFrameRate default");
        }

        // All parameter changes apply at once here; if the camera rejects them the call throws,
        // and surfaceChanged then releases the camera.
        mCamera.setParameters(p);
    }

    /**
     * Handles each broadcast on a new thread, which reads the action and posts the session and
     * finish work back to mHandler.
     */
    public class VideoObserver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context a_Context, Intent a_Intent) {
            // Final copies of the intent and action are kept for the worker thread's use.
            final Intent oItent = a_Intent;
            final String action = a_Intent.getAction();
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG
                        + "VideoObserver onReceive action " + action);
            Thread oThread = new Thread() {

                public void run() {
                    if (action
                            .equalsIgnoreCase(RcsVideoEngine.ACTION_VIDEO_CALL_UPDATED)) {

                        String strSipUri = oItent.getStringExtra("EXTRA_URI");
                        if (AppConfig.DEBUG)
                            Log
                                    .d("PHONEBOOK", TAG
                                            + "ACTION_VIDEO_CALL_UPDATED sipUri "
                                            + strSipUri);

                        // On an update only the side without a peer SIP URI starts playback;
                        // outside bidirectional mode it first moves the camera callback through
                        // initVideoLocalSurface.
                        if (isItMe()) {
                            if (AppConfig.DEBUG)
                                Log
                                        .d(
                                                "PHONEBOOK",
                                                TAG
                                                        + "ACTION_VIDEO_CALL_UPDATED start playing because it is me");
                            if (!mbModeBiDirectionnal) {
                                mVideoLocalSurface.removeCallback(ContactCallActivity.this);
                                initVideoLocalSurface();
                            }
                            mHandler.post(mStartPlaying);
                        } else {
                            if (AppConfig.DEBUG)
                                Log
                                        .d(
                                                "PHONEBOOK",
                                                TAG
                                                        + "ACTION_VIDEO_CALL_UPDATED nothing to do");
                        }
                    } else if (action
                            .equalsIgnoreCase(RcsVideoEngine.ACTION_VIDEO_CALL_TERMINATED)) {
                        if (AppConfig.DEBUG)
                            Log.d("PHONEBOOK", TAG
                                    + "ACTION_VIDEO_CALL_TERMINATED");
                        // Termination ends the screen through mAlertAndFinnish on the handler's
                        // thread.
                        mHandler.post(mAlertAndFinnish);
                    }
                }
            };

            oThread.start();
        }
    }

    /**
     * Marks remote video as playing and posts a relayout, so manageSizeVideoLocalView switches the
     * local preview from the full-width layout to the small one.
     */
    public void notifyPlayingMode() {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "notifyPlayingMode");
        mbVideoRemotePlaying = true;
        mHandler.post(mPreviewUpdateLayout);

    }
}
