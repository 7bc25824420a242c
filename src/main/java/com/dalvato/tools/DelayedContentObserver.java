package com.dalvato.tools;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * A ContentObserver that runs its Runnable once, a delay after the last change it sees, so a burst
 * of changes gives one refresh.
 */
public class DelayedContentObserver extends ContentObserver
{
	private final DelayedRunner mRunner;

	public DelayedContentObserver(Handler a_Handler, int a_DelayMs, Runnable a_Runnable)
	{
		super(a_Handler);
		mRunner = new DelayedRunner(a_Handler, a_DelayMs, a_Runnable);
	}

	@Override
	public void onChange(boolean a_SelfChange)
	{
		mRunner.run();
	}
}
