package com.dalvato.app;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's BroadcastReceiver shadow, except that each posted broadcast finishes its own pending
 * result. Robolectric hands an ordered broadcast's result to the receiver when the broadcast is
 * posted, so two ordered broadcasts queued for one receiver (MatchingService's progress, sent from
 * its thread) finished the second result twice ("Broadcast already finished"). Named in
 * robolectric.properties (shadows=).
 */
@Implements(BroadcastReceiver.class)
public class ShadowOrderedBroadcastReceiver extends ShadowBroadcastReceiver {

	@RealObject
	private BroadcastReceiver mReceiver;
	/** the results given to this receiver and not yet run, in posting order */
	private final LinkedList<BroadcastReceiver.PendingResult> mPosted = new LinkedList<BroadcastReceiver.PendingResult>();

	@Implementation
	protected synchronized void setPendingResult(BroadcastReceiver.PendingResult a_Result) {
		if (a_Result != null) {
			mPosted.add(a_Result);
		} else {
			// the end of a sticky delivery, which runs the receiver at once
			mPosted.pollLast();
		}
		ReflectionHelpers.setField(mReceiver, "mPendingResult", a_Result);
	}

	@Override
	public void onReceive(Context a_Context, Intent a_Intent, AtomicBoolean a_Abort) {
		synchronized (this) {
			ReflectionHelpers.setField(mReceiver, "mPendingResult", mPosted.poll());
		}
		super.onReceive(a_Context, a_Intent, a_Abort);
	}
}
