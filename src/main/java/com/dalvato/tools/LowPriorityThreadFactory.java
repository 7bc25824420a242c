package com.dalvato.tools;

import java.util.concurrent.ThreadFactory;

/**
 * Creates LowPriorityThreads for an executor.
 */
public class LowPriorityThreadFactory implements ThreadFactory {
	public Thread newThread(final Runnable a_Runnable) {
		return new LowPriorityThread(a_Runnable);
	}
}
