package com.dalvato.widget_ex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;

import com.dalvato.app.StartHost;
import com.dalvato.phonebook2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the first-use sequence (activityfactory): Back goes to the previous step, Back on
 * the first step cancels the sequence, steps above the device's SDK are skipped.
 */
@RunWith(RobolectricTestRunner.class)
public class FactorySequenceTest {

	private static Activity sequencer() {
		return Robolectric.buildActivity(FactorySequencerActivity.class).setup().get();
	}

	@Test
	public void backOnTheSecondStepReturnsToTheFirst() throws Exception {
		final Activity sequencer = sequencer();
		final Activity first = StartHost.startedBy(sequencer);
		assertEquals(View.GONE, first.findViewById(R.id.button_back).getVisibility());
		first.findViewById(R.id.button_next).performClick();
		StartHost.returnResult(first, sequencer);

		final Activity second = StartHost.startedBy(sequencer);
		assertEquals(1, second.getIntent().getIntExtra(FactorySequencerActivity.ID, -1));
		second.findViewById(R.id.button_back).performClick();
		StartHost.returnResult(second, sequencer);

		final Activity again = StartHost.startedBy(sequencer);
		assertEquals(0, again.getIntent().getIntExtra(FactorySequencerActivity.ID, -1));
		assertFalse(sequencer.isFinishing());
	}

	@Test
	public void backOnTheFirstStepCancelsTheSequence() throws Exception {
		final Activity sequencer = sequencer();
		final Activity first = StartHost.startedBy(sequencer);
		first.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		StartHost.returnResult(first, sequencer);

		assertTrue(sequencer.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(sequencer).getResultCode());
	}

	@Test
	public void stepsAboveTheSdkAreSkipped() {
		final ActivityParserConfig.TActivityComponentClass step = new ActivityParserConfig.TActivityComponentClass();
		assertTrue(step.canLaunchActivity());
		step._sdkminversion = Build.VERSION.SDK_INT;
		assertTrue(step.canLaunchActivity());
		step._sdkminversion = Build.VERSION.SDK_INT + 1;
		assertFalse(step.canLaunchActivity());
	}
}
