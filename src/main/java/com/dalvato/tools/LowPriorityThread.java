package com.dalvato.tools;

/**
 * A background thread: runs below the normal priority so that the screens stay responsive.
 */
public class LowPriorityThread extends Thread {
	public LowPriorityThread() {
		super();
		setPriority(MIN_PRIORITY);
	}

	public LowPriorityThread(final String a_Name) {
		super(a_Name);
		setPriority(MIN_PRIORITY);
	}

	public LowPriorityThread(final Runnable a_Runnable) {
		super(a_Runnable);
		setPriority(MIN_PRIORITY);
	}

	public LowPriorityThread(final Runnable a_Runnable, final String a_Name) {
		super(a_Runnable, a_Name);
		setPriority(MIN_PRIORITY);
	}
}
