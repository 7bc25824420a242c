package com.dalvato.tools;

import android.os.Handler;

/**
 * Runs a Runnable on a Handler once, a delay after the last call to run(): each run() moves the
 * pending run back (debounce).
 */
public class DelayedRunner implements Runnable
{
	private final Handler mHandler;
	private final int mDelay;
	private final Runnable mRunnable;

	public DelayedRunner(Handler a_Handler, int a_DelayMs, Runnable a_Runnable)
	{
		mHandler = a_Handler;
		mDelay = a_DelayMs;
		mRunnable = a_Runnable;
	}

	@Override
	public void run()
	{
		mHandler.removeCallbacks(mRunnable);
		mHandler.postDelayed(mRunnable, mDelay);
	}

	public void cancel()
	{
		mHandler.removeCallbacks(mRunnable);
	}
}
