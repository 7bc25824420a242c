package com.orangelabs.rcs.core.ims.protocol.rtp.codec.video.h263.encoder;

/**
 * Stand-in for the native H.263 encoder's parameters (RCS core codec library, not published in any
 * registry): picture size, frame rate, bit rate, intra period.
 */
public class NativeH263EncoderParams {

	private float mFrameRate = 15;
	private int mIntraPeriod;
	private int mBitRate;
	private int mTickPerSrc;
	private boolean mNoFrameSkipped;
	private int mHeight = 144;
	private int mWidth = 176;

	public void setEncFrameRate(float a_Rate) { mFrameRate = a_Rate; }
	public void setIntraPeriod(int a_Period) { mIntraPeriod = a_Period; }
	public void setBitRate(int a_Rate) { mBitRate = a_Rate; }
	/** @return the time increment resolution (ticks per second) */
	public int getTimeIncRes() { return 1000; }
	public void setTickPerSrc(int a_Ticks) { mTickPerSrc = a_Ticks; }
	public void setNoFrameSkipped(boolean a_No) { mNoFrameSkipped = a_No; }
	public void setEncHeight(int a_Height) { mHeight = a_Height; }
	public void setEncWidth(int a_Width) { mWidth = a_Width; }
	public int getEncHeight() { return mHeight; }
	public int getEncWidth() { return mWidth; }
	public float getEncFrameRate() { return mFrameRate; }
}
