package com.dalvato.video.recorder;

import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;

import com.orangelabs.rcs.core.ims.protocol.rtp.codec.video.h263.encoder.NativeH263Encoder;
import com.orangelabs.rcs.core.ims.protocol.rtp.codec.video.h263.encoder.NativeH263EncoderParams;
import com.orangelabs.rcs.core.ims.protocol.rtp.codec.video.h264.encoder.NativeH264Encoder;
import com.dalvato.video.Config;

/**
 * Video recorder based on Camera interface and H263/H264 encoders
 * 
 */
public class VideoRecorder implements Camera.PreviewCallback {

	private boolean 						mStarted = false;				// start flag
	private Callback						mCallback; 						// callback interface
	private int 							mFrameSize;						// frame size
	/**
	 * Created by open, which must precede start because the capture thread reads it.
	 */
	private CameraFrame						mFrameBuffer;                   // frame buffer

	private NativeH263EncoderParams			mParams = new NativeH263EncoderParams();
	private long 							mTimeStamp = 0l;				// frame time stamp
	private boolean 						mPause = false;					// pause flag
	private boolean 						mThreadStarted = false;			// frame thread started flag

	// 0 = H264, otherwise H263
	private int mCodec = Config.VIDEO_CODEC_H263;
	private Object mPauseLock = new Object();							// pause lock
	/**
	 * getFrame waits on this until setFrame or stop notifies it.
	 */
	private Object mFrameSync = new Object();
	private static final String TAG = "VideoRecorder - ";

	/**
	 * Frame capture thread
	 */
	private Thread mFrameThread = new Thread() {
		private byte[] encodeFrame(byte[] a_Data, long a_TimeStamp)
		{
			return (mCodec == Config.VIDEO_CODEC_H264) ?
					NativeH264Encoder.EncodeFrame(a_Data, a_TimeStamp) :
					NativeH263Encoder.EncodeFrame(a_Data, a_TimeStamp);
		}

		public void run() {
			byte[] encodeFrame;
			int timeToSleep = 50;// 50 ms per frame, 20 fps
			// 90000 ticks/s / 20 fps = 4500 ticks per frame.
			int timeStampInc = 4500;// 90 kHz clock / 20 fps
			// timeTS counts milliseconds and goes to the encoder. mTimeStamp counts 90 kHz ticks
			// and goes to the callback.
			long time, timeTS = 0;
			long delta;
			long oldTS = SystemClock.elapsedRealtime();

			while (mStarted) {
				if (mPause) {
					// Enter the wait state
					try {
						synchronized (mPauseLock) {
							while (mPause && mStarted)
								mPauseLock.wait();
						}
					} catch (Exception e) {}

					// Stop requested ?
					if (!mStarted)
						return;
				}

				time = SystemClock.elapsedRealtime();
				timeTS += (time - oldTS);

				// Blocks until the camera delivers a frame or stop wakes the wait.
				encodeFrame = encodeFrame(mFrameBuffer.getFrame(), timeTS);

				// Empty output skips the callback and leaves mTimeStamp unchanged.
				if (encodeFrame.length > 0) {
					mTimeStamp += timeStampInc;
					mCallback.onNewEncodedFrame(encodeFrame, mTimeStamp);
				}
				delta = SystemClock.elapsedRealtime();
				delta -= time;
				if (delta < timeToSleep) {
					long sleep = timeToSleep - delta;
					// Sleeps 90% of what is left of the 50 ms. Example: 10 ms of work leaves 40,
					// and it sleeps 40 - 4 = 36 ms.
					long fractionSleep = (timeToSleep - delta) * 10L / 100L;//10%
					try {
						sleep(sleep - fractionSleep);
					} catch (InterruptedException e) {}
				}
				// Using this iteration's start time means the next timeTS step covers both the
				// work and the sleep.
				oldTS = time;
			}
		}
	};

	/**
	 * Camera frame
	 */
	private class CameraFrame {
		/**
		 * Frame size
		 */
		private int mSize;

		/**
		 * Frame data
		 */
		private byte[] mFrame;
		
		/**
		 * Camera
		 */
		private Camera mCamera;

		/**
		 * Constructor
		 * 
		 * @param a_Camera Camera
		 * @param a_Size Frame size
		 */
		public CameraFrame(Camera a_Camera, int a_Size) {
			super();
			mSize = a_Size;
			mFrame = new byte[mSize];
			mCamera = a_Camera;
		}

		/**
		 * Set the current frame
		 * 
		 * @param a_Frame Frame
		 */
		public void setFrame(byte[] a_Frame) {
			// The reference switches to the camera's array; the notify releases a waiting
			// getFrame.
			mFrame = a_Frame;

			// Notify
			try {
				synchronized(mFrameSync) {
					mFrameSync.notifyAll();
				}
			}
			catch(Exception e) {				
			}
		}

		/**
		 * Get the frame buffer
		 * 
		 * @return Buffer
		 */
		public byte[] getFrameBuffer() {
			return mFrame;
		}

		/**
		 * Get the current frame
		 * 
		 * @return Frame
		 */
		public byte[] getFrame() {
			try {
				synchronized (mFrameSync) {
					// Hands the current array back to the camera before waiting. After wake-up the
					// method returns the array setFrame stored; when stop wakes it, the old one.
					mCamera.addCallbackBuffer(mFrame);
					if (mStarted)
						mFrameSync.wait();
				}
			}
			catch(Exception e) {				
			}

			return mFrame;
		}
	}
	/**
	 * Constructor
	 */
	public VideoRecorder() {
		mParams.setEncFrameRate(Config.VIDEO_FRAME_RATE);   // frame rate in frames / second, not frames / millisecond
		mParams.setIntraPeriod(-1);                					// number of P frames between two I frames, -1 if use default value
		mParams.setBitRate(Config.VIDEO_BIT_RATE);         		// bits / second, not kbits / second
		// The time-increment resolution divided by 20 fps gives ticks per frame.
		mParams.setTickPerSrc(mParams.getTimeIncRes() / Config.VIDEO_FRAME_RATE);
		mParams.setNoFrameSkipped(false);                          	// do not skip any frame
		mParams.setEncHeight(Config.VIDEO_HEIGHT);
		mParams.setEncWidth(Config.VIDEO_WIDTH);
	}

	/**
	 * Get the current frame size
	 * 
	 * @return Size
	 */
	public int getFrameSize() {
		return mFrameSize;
	}

	public boolean isStarted() {
		return mStarted;
	}

	/**
	 * Open the recorder
	 * 
	 * @param a_Camera Camera
	 * @return Buffer
	 */
	public byte[] open(Camera a_Camera) {
		int returnCode;
		// YUV 4:2:0 frame of 176 x 144 pixels
		mFrameSize = ((Config.VIDEO_WIDTH * Config.VIDEO_HEIGHT * 3) / 2);
		mFrameBuffer = new CameraFrame(a_Camera, mFrameSize);

		try {
			// For the encoders 1 means success.
			returnCode = NativeH263Encoder.InitEncoder(mParams);
			if (returnCode != 1)
				Log.e("PHONEBOOK", "Init failed with code: " + returnCode);
		} catch (UnsatisfiedLinkError er) {
			Log.e("PHONEBOOK", TAG+"open", er);
		}

		try {
			returnCode = NativeH264Encoder.InitEncoder(Config.VIDEO_WIDTH, Config.VIDEO_HEIGHT, Config.VIDEO_FRAME_RATE);
			if (returnCode != 1)
				Log.e("PHONEBOOK", "Init failed with code: " + returnCode);
		} catch (UnsatisfiedLinkError er) {
			Log.e("PHONEBOOK", TAG+"open", er);
		}

		return mFrameBuffer.getFrameBuffer();
	}

	/**
	 * Close the recorder
	 */
	public void close() {
		try {
			NativeH263Encoder.DeinitEncoder();
		} catch (UnsatisfiedLinkError ule) {
			Log.e("PHONEBOOK", ule.getMessage());
		}
		try {
			NativeH264Encoder.DeinitEncoder();
		} catch (UnsatisfiedLinkError ule) {
			Log.e("PHONEBOOK", ule.getMessage());
		}
	}

	/**
	 * Start the recorder
	 * 
	 * @param a_FrameCallback Callback
	 */
	public void start(Callback a_FrameCallback) {
		// Only one start per instance. After stop the thread cannot be started again.
		if (mStarted)
			Log.e("PHONEBOOK", TAG+ "start, already started");
		else {
			mStarted = true;
			mCallback = a_FrameCallback;

			// Start frame capture and encoding thread
			mFrameThread.start();
			mThreadStarted = true;
		}
	}

	/**
	 * Stop the recorder
	 */
	public void stop() {
		mStarted = false;
		mPause = false;
		try {
			// The frame wait is released first, then the pause wait, so the thread can reach its
			// mStarted check and exit.
			synchronized (mFrameSync) {
				mFrameSync.notifyAll();
			}
			synchronized (mPauseLock) {
				mPauseLock.notifyAll();
			}
		}
		catch (Exception e)
		{}

		// Wait the listener thread ending
		if (mThreadStarted) {
			try {
				mFrameThread.join();
			} catch (Exception e) {
				Log.e("PHONEBOOK", TAG+ "stop", e);
			}
		}
		mThreadStarted = false;
	}
	
	/**
	 * Pause the recorder
	 */
	public void pause() {
		// Takes effect at the top of the next capture loop, after the current frame is encoded.
		mPause = true;
	}

	/**
	 * Resume the recorder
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
	 * Callback called when a camera frame is available
	 * 
	 * @param a_Data Frame
	 * @param a_Camera Camera
	 */
	@Override
	public void onPreviewFrame(byte[] a_Data, Camera a_Camera) {
		// Store the last frame
		mFrameBuffer.setFrame(a_Data);
	}

	/**
	 * Callback interface
	 */
	public interface Callback {
		/**
		 * Called on the capture thread; timeStamp is in 90 kHz ticks.
		 */
		public void onNewEncodedFrame(byte[] frame, long timeStamp);
	}
}
