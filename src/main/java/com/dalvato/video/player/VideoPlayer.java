package com.dalvato.video.player;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.orangelabs.rcs.core.ims.protocol.rtp.codec.video.h263.decoder.NativeH263Decoder;
import com.orangelabs.rcs.core.ims.protocol.rtp.codec.video.h264.decoder.NativeH264Decoder;
import com.dalvato.rtp.RtpReceiver;
import com.dalvato.rtp.RtpSocket;
import com.dalvato.video.Config;
import com.dalvato.video.VideoSurfaceView;

/**
 * Video player based on RTP receiver and H263/H264 decoders
 * 
 */
public class VideoPlayer {

	/**
	 * Set from SystemClock.uptimeMillis() by either start method and reset to 0 by stop.
	 */
	private long 							mRecordingStartTime;
	private boolean 						mStarted;							// start flag
	private Handler							mHandler;							// thread handler for video rendering
	private Callback						mListener; 							// callback interface
	private byte[]							mFrame;								// frame buffer
	private int[]							mDecoded;							// decoded frame conversion
	private long 							mTimeStamp;							// frame time stamp
	private boolean 						mThreadStarted;						// frame thread started flag
	private boolean 						mPause = false;						// pause flag
	private RtpReceiver						mRtpReceiver;						// RTP receiver
	private Bitmap							mConverted;
	/**
	 * Static, so setRenderer on any instance changes where every player draws.
	 */
	private static VideoSurfaceView 		surface;
	// 0 = H264, otherwise H263
	private int mCodec = Config.VIDEO_CODEC_H263;
	/**
	 * Monitor the frame thread waits on while paused; stop and resume notify it.
	 */
	private Object mPauseLock = new Object();
	
	private static final String TAG = "VideoPlayer - ";

	/**
	 * Frame receiving thread
	 */
	private Thread mFrameThread = new Thread() {
		// Makes onStartPlay fire once, on the first received frame, on the frame thread.
		boolean first = true;
		public void run() {
	    	while (mStarted) {
				if (mStarted && mRtpReceiver.nextFrame()) {
					// Pause is checked only after a frame has arrived, so that frame is still
					// written after resume.
					if (mPause) {
						// Enter the wait state
						try {
							synchronized (mPauseLock) {
								while (mPause)
									mPauseLock.wait();
							}
						} catch (Exception e) {}

						// Stop requested ?
						if (!mStarted)
							return;
					}
					
					if (first){
						 first = false;
						 mListener.onStartPlay(mRtpReceiver.getSenderId());
					}
					writeFrame(mRtpReceiver.getFrameData(), mRtpReceiver.getFrameSize(), mRtpReceiver.getFrameTimeStamp());
				} else {
					// The receiver is closed: no more frames
					return;
				}
			}
		}
	};

	/**
	 * Constructor
	 */
	public VideoPlayer() {
		mHandler = new Handler();
		// A Handler made here binds to the constructing thread's Looper, so play runs on that
		// thread.
		mRtpReceiver = new RtpReceiver();
		// init decoded buffer (176 x 144 pixels)
    	mDecoded = new int[25344];
    	// Below SDK 8 the bitmap is 176 x 176; play fills only the top 144 rows.
    	if (Integer.parseInt(Build.VERSION.SDK) < 8) {
    		mConverted = Bitmap.createBitmap(176, 176, Bitmap.Config.RGB_565);
    	} else {
    		mConverted = Bitmap.createBitmap(176, 144, Bitmap.Config.RGB_565);
    	}
	}

	/**
	 * Set video renderer
	 * 
	 * @param renderer Renderer
	 */
	public void setRenderer(VideoSurfaceView renderer) {
		surface = renderer;
	}

	/**
	 * Is player started
	 * 
	 * @return Boolean
	 */
	public boolean isStarted() {
		return mStarted;
	}
	
	/**
	 * Returns the time at which the player was started
	 * 
	 * @return Timestamp
	 */
	public long getRecordingStartTime() {
		return mRecordingStartTime;
	}

	/**
	 * Open the player
	 */
	public void open() {
		// Init the video codecs
		try {
			// For the decoders a return of 0 means failure. UnsatisfiedLinkError is caught, so a
			// missing native library is only logged.
			int error = NativeH263Decoder.InitDecoder(Config.VIDEO_WIDTH, Config.VIDEO_HEIGHT);
			if (error == 0) {
				Log.e("PHONEBOOK", TAG+ "Init video decoder has failed: error code " + error);
			} else {
				Log.d("PHONEBOOK", TAG + "Video decoder initialized");
			}
		} catch (UnsatisfiedLinkError e) {
			Log.e("PHONEBOOK", TAG+ "Video encoder initialization has failed", e);
		}
		try {
			int error = NativeH264Decoder.InitDecoder();
			if (error == 0) {
				Log.e("PHONEBOOK", TAG+ "Init video decoder has failed: error code " + error);
			} else {
				Log.d("PHONEBOOK", TAG + "Video decoder initialized");
			}
		} catch (UnsatisfiedLinkError e) {
			Log.e("PHONEBOOK", TAG+ "Video encoder initialization has failed", e);
		}
	}
	
	/**
	 * Close the player
	 */
	public void close() {
		// Deallocate the video codecs
		try {
			int error = NativeH263Decoder.DeinitDecoder();
			if (error == 0) {
				Log.e("PHONEBOOK", TAG+ "Video decoder could not be deallocated");
			}
		} catch (UnsatisfiedLinkError e) {
			Log.e("PHONEBOOK", TAG+ "Can't deallocate correctly the video decoder", e);
		}
		try {
			int error = NativeH264Decoder.DeinitDecoder();
			if (error == 0) {
				Log.e("PHONEBOOK", TAG+ "Video decoder could not be deallocated");
			}
		} catch (UnsatisfiedLinkError e) {
			Log.e("PHONEBOOK", TAG+ "Can't deallocate correctly the video decoder", e);
		}
	}
	
	/**
	 * Start the player
	 * 
	 * @param a_RtpPort RTP port
	 * @param a_Listener Event listener
	 */
	public void start(int a_RtpPort, Callback a_Listener) {
		mListener = a_Listener;
		// Set before the thread starts so its loop runs. An RTP open failure is logged and the
		// thread still starts. A Thread can start only once, so a second start call throws.
		mStarted = true;
		mRecordingStartTime = SystemClock.uptimeMillis();

		// Create RTP receiver
		try {
			mRtpReceiver.open(a_RtpPort);
		}
		catch(Exception ex) {
			Log.e("PHONEBOOK", TAG+ "start", ex);
		}

		// Start the frame receiving thread
		mFrameThread.start();
		mThreadStarted = true;
	}

	/**
	 * Start the player
	 * 
	 * @param a_RtpSocket RTP socket
	 * @param a_Listener Event listener
	 */
	public void start(RtpSocket a_RtpSocket, Callback a_Listener) {
		mListener = a_Listener;
		mStarted = true;
		mRecordingStartTime = SystemClock.uptimeMillis();

		// Create RTP receiver
		try {
			mRtpReceiver.open(a_RtpSocket);
		}
		catch(Exception ex) {
			Log.e("PHONEBOOK", TAG+ "start", ex);
		}

		// Start the frame receiving thread
		mFrameThread.start();
		mThreadStarted = true;
	}

	/**
	 * Stop the player
	 */
	public void stop() {
		mRecordingStartTime = 0;
		// Flags are cleared before notifying, so a paused frame thread wakes, sees the stop and
		// returns.
		mStarted = false;
		mPause = false;
		try {
			synchronized (mPauseLock) {
				mPauseLock.notifyAll();
			}
		}
		catch (Exception e)
		{}

		// Close the RTP receiver
		try {
			mRtpReceiver.close();
		}
		catch(Exception ex) {
			Log.e("PHONEBOOK", TAG+ "start", ex);
		}

		// Wait the listener thread ending
		if (mThreadStarted) {
			try {
				mFrameThread.join();
			} catch (Exception e) {
				Log.e("PHONEBOOK", TAG+ "stop", e);
			}
		}
		mThreadStarted = false;
		mHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Pause the player
	 */
	public void pause() {
		mPause = true;
	}

	/**
	 * Resume the player
	 */
	public void resume() {
		mPause = false;

		try {
			synchronized (mPauseLock) {
				mPauseLock.notifyAll();
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * Write a compressed frame
	 * 
	 * @param a_FrameData Frame data
	 * @param a_FrameSize Frame size
	 * @param a_TimeStamp Frame timestamp
	 */
	public void writeFrame(byte[] a_FrameData, int a_FrameSize, long a_TimeStamp) {
		if (!mStarted)
			return;

		// Copy frame: each post carries its own copy and time stamp, made the current frame on
		// the handler thread, so a frame arriving during a decode does not replace the one decoded
		final byte[] frame = new byte[a_FrameSize];
		final long timeStamp = a_TimeStamp;
		System.arraycopy(a_FrameData, 0, frame, 0, a_FrameSize);

		// Display frame in background
		mHandler.post(new Runnable() {
			public void run() {
				mFrame = frame;
				mTimeStamp = timeStamp;
				play();
			}
		});
	}
	
	/**
	 * Returns the native result; 1 means mDecoded holds a converted frame.
	 */
	private int decodeAndConvert() {
		int ret;

		// mCodec is 1, so H263 is used; only the H263 call takes the timestamp.
		if (mCodec == Config.VIDEO_CODEC_H264) {
			ret = NativeH264Decoder.DecodeAndConvert(mFrame, mDecoded);
		} else {
			ret = NativeH263Decoder.DecodeAndConvert(mFrame, mDecoded, mTimeStamp);
		}

		return ret;
	}
	
	private void play() {
		// decode the frame
    	int ret = 0;

    	ret = decodeAndConvert();

    	// Stride 176, region 176 x 144, matching mDecoded.
    	if (ret == 1) {
    		// draw the frame
    		mConverted.setPixels(mDecoded, 0, 176, 0, 0,
    				176, 144);
    		if( mConverted != null && surface != null )
    		{
    			surface.setImage(mConverted);
    		}
    	} else {
    		Log.w("PHONEBOOK", TAG + "invalid frame, time stamp = " + mTimeStamp + ", frame size = " + mFrame.length + ", retcode = " + ret);
    	}
	}

	/**
	 * Callback interface
	 */
	public interface Callback {
		/**
		 * Called on the frame receiving thread, not the Handler thread.
		 */
		public void onStartPlay(String senderId);
	}
}
