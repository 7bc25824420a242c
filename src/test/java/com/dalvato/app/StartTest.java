package com.dalvato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.view.KeyEvent;

import com.dalvato.phonebook.ui.MainActivity;
import com.dalvato.service.impl.BAbstractDatabaseComponent;
import com.dalvato.widget_ex.FactorySequencerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launcher, first use, main screen; the first-use gate.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void tearDown() {
		StartHost.destroyAll();
	}


	@Test
	public void firstUseLeadsToTheMainScreenAndTheNextLaunchGoesStraightThere() throws Exception {
		final Application application = StartHost.startApplication();
		// the provider holds the tables of servicefactory
		final Cursor users = application.getContentResolver().query(BAbstractDatabaseComponent.getContentUri("infoprofile", "user"), null, null, null, null);
		assertNotNull(users);
		users.close();

		final Activity first = StartHost.launch();
		StartHost.passFirstUse(first);
		assertEquals(MainActivity.class, StartHost.startedBy(first).getClass());
		assertTrue(first.isFinishing());

		final Activity again = StartHost.launch();
		assertEquals(MainActivity.class, StartHost.startedBy(again).getClass());
		assertTrue(again.isFinishing());
	}

	@Test
	public void leavingTheFirstUseClosesTheAppAndItRunsAgainAtTheNextLaunch() throws Exception {
		StartHost.startApplication();

		final Activity first = StartHost.launch();
		final Activity sequencer = StartHost.startedBy(first);
		final Activity step = StartHost.startedBy(sequencer);
		step.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		StartHost.returnResult(step, sequencer);
		StartHost.returnResult(sequencer, first);

		assertTrue(first.isFinishing());
		assertNull(shadowOf(first).getNextStartedActivity());

		final Activity again = StartHost.launch();
		assertEquals(FactorySequencerActivity.class, StartHost.startedBy(again).getClass());
	}
}
