/*
 * Joins a video recorder, a video player and an RTP transmitter into one call session that shares
 * a single RtpSocket. open() attaches the player to a surface and builds the transmitter, and
 * getRecoderBuffer hands the camera to the recorder. play() and record() create the socket to the
 * remote address on first use; play() then starts the player and the transmitter, and record()
 * starts encoding. Each encoded frame comes back through onNewEncodedFrame and goes to the
 * transmitter. While mRecording is false, MainHandler sends a keep-alive every second, and close()
 * stops that loop before tearing the rest down.
 */
package com.dalvato.video;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.rtcp.RtcpEvent;
import com.dalvato.rtcp.RtcpEventListener;
import com.dalvato.rtcp.RtpSource;
import com.dalvato.rtp.RtpSocket;
import com.dalvato.rtp.RtpTransmitter;
import com.dalvato.service.rcs.RcsVideoEngine;
import com.dalvato.video.player.VideoPlayer;
import com.dalvato.video.recorder.VideoRecorder;

import java.io.IOException;
import java.net.InetAddress;

public class VideoSession implements RtcpEventListener, VideoRecorder.Callback, VideoPlayer.Callback {
	private final static String TAG = "VideoSession - ";	
	private final static int RTP_TRANSMITTER_PORT = 60401;
	
    /**
     * Message id for the keep-alive loop; close() removes any pending copies of it.
     */
    private static int UPDATE_RECORD_TIME = 1;
    
	private RtpTransmitter 			mRTPTransmitter;
	private VideoRecorder 			mRecorder;
	private RtpSocket 				mRtpSocket;
	private VideoPlayer 			mPlayer;
    private Handler 		        mHandler;
	/**
	 * Set by record() and resumeRecord() and cleared by pauseRecord(); while it is true, the
	 * keep-alive loop does not re-post itself.
	 */
	private boolean                 mRecording;
	
	
	public VideoSession() {
		mHandler = new MainHandler();
		mRecorder = new VideoRecorder();
		mPlayer = new VideoPlayer();
	}
		
	public void open(VideoSurfaceView a_VideoSurface)
	{
		mPlayer.setRenderer(a_VideoSurface);
		mPlayer.open();
		// If construction throws, the exception is only logged and mRTPTransmitter stays null, so
		// close(), play() and onNewEncodedFrame() all depend on this succeeding.
		try {
			mRTPTransmitter = new RtpTransmitter(RtpSource.SSRC, RTP_TRANSMITTER_PORT);
		} catch (Exception ex) {
			Log.e("PHONEBOOK", TAG + "onCreate", ex);
		}
	}	
	
	public byte[] getRecoderBuffer(Camera a_Camera) {		
		return mRecorder.open(a_Camera);
	}
	
	public Camera.PreviewCallback getRecorderCallback() {
		return mRecorder;
	}	

	/**
	 * The order matters: the socket closes first, then pending keep-alive messages are removed so
	 * the handler cannot reach the closed transmitter, and the player and recorder are each
	 * stopped before they are closed.
	 */
	public void close() {
		if (mRtpSocket != null) {
			mRtpSocket.close();
			mRtpSocket = null;
		}
		mHandler.removeMessages(UPDATE_RECORD_TIME);
		mRTPTransmitter.close();
		mPlayer.stop();
		mRecorder.stop();
		mRecorder.close();
		mPlayer.close();
	}

	/**
	 * Recorder callback, called once per encoded frame; the frame and its timestamp go straight to
	 * the transmitter.
	 */
	public void onNewEncodedFrame(byte[] a_EncodedFrame, long a_TimeStamp) {
		mRTPTransmitter.sendFrame(a_EncodedFrame, a_TimeStamp);
	}
	
	public void receiveRtcpEvent(RtcpEvent a_Event) {

	}

	public void onStartPlay(String a_RemoteIp) {

	}
	
	   private InetAddress toInetAddress(String a_IpAddress) throws IOException {
	        String[] block = a_IpAddress.split("[.]");
	        return InetAddress.getByAddress(new byte[] {
	                Integer.valueOf(block[0]).byteValue(),
	                Integer.valueOf(block[1]).byteValue(),
	                Integer.valueOf(block[2]).byteValue(),
	                Integer.valueOf(block[3]).byteValue()
	        });
	    }	
	
	private void createRtpSocket(String a_RemoteIp, int a_RemotePort)
	{
		// The socket is built only once and wraps the shared RcsVideoEngine datagram socket; a
		// later call with a different address reuses the first socket.
		if (mRtpSocket == null) {
			try {
				mRtpSocket = new RtpSocket(RcsVideoEngine.gDatagramSocket, 
										   toInetAddress(a_RemoteIp),
										   a_RemotePort);
			} catch (Exception ex) {
				Log.e("PHONEBOOK", TAG + "play", ex);
			}
		}		
	}
	
	public void play(String a_RemoteIp, int a_RemotePort) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "play, remotePort = " + a_RemotePort + ", localPort = " + RcsVideoEngine.gRtpPort);
		}
		createRtpSocket(a_RemoteIp, a_RemotePort);
		// Only the first play() starts the player and the transmitter and posts the first
		// keep-alive at once; later calls just log.
		if (!mPlayer.isStarted()) {
			mPlayer.start(mRtpSocket, this);
			mRTPTransmitter.open(a_RemoteIp, a_RemotePort, mRtpSocket, this);
	        mHandler.sendEmptyMessage(UPDATE_RECORD_TIME);			
		} else {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "play already started");
			}
		}
	}
	
	public void stopPlay() {
		if (mPlayer.isStarted()) {
			mPlayer.stop();
		} else {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "play already stopped");
			}
		}		
	}

	public void record(String a_RemoteIp, int a_RemotePort) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "record, remoteIp = " + a_RemoteIp + ", remotePort = " + a_RemotePort);
		}
		createRtpSocket(a_RemoteIp, a_RemotePort);
		// Set before starting, so the keep-alive loop stops at its next message.
		mRecording = true;
		if (!mRecorder.isStarted()) {
			mRecorder.start(this);
		} else {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "record already stopped");
			}
		}		
	}
	
	public void resumeRecord() {
		if (mRecorder.isStarted()) {
			mRecorder.resume();
		}
		// Set even when the recorder was never started, which also stops the keep-alive loop.
		mRecording = true;
	}
	
	public void pauseRecord() {
		if (mRecorder.isStarted()) {
			mRecorder.pause();
		} else {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "record already stopped");
			}
		}
		// Clearing the flag and then posting a message restarts the once-a-second keep-alive loop.
		mRecording = false;
        mHandler.sendEmptyMessage(UPDATE_RECORD_TIME);		
	}
	
    // Sends keep-alives every second while not recording
    private class MainHandler extends Handler {

        /**
         * Each message sends one keep-alive and re-posts itself after 1000 ms until mRecording
         * turns true or close() removes it.
         */
        @Override
        public void handleMessage(Message msg) {
			mRTPTransmitter.sendKeepAlive();
			if (!mRecording) {
				mHandler.sendEmptyMessageDelayed(UPDATE_RECORD_TIME, 1000);
			}
        }
    }		
}
