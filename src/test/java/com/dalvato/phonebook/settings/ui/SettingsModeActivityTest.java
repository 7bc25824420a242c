package com.dalvato.phonebook.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.RadioButton;
import android.widget.ToggleButton;

import com.dalvato.phonebook.ui.MoreActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.tools.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/**
 * The sync mode screen (the settings root of the More tab) shows the stored mode and stores the
 * chosen one with its day, which the sync schedule reads; automatic modes pass the account check
 * first. The reminder screen stores its switch.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsModeActivityTest {

	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(PreferencesManager.PREFS_NAME, 0);
	}

	private static SettingsModeActivity open() {
		return Robolectric.buildActivity(SettingsModeActivity.class, new Intent(MoreActivity.ACTION_EDIT_SETTINGS)).setup().get();
	}

	@Test
	public void monthlyModeIsStoredWithTheDayOfMonthAfterTheAccountCheck() {
		settings().edit().putInt("backupmode", 2).commit();
		final SettingsModeActivity mode = open();
		assertTrue(((RadioButton) mode.findViewById(R.id.buttonmodedaily)).isChecked());

		((RadioButton) mode.findViewById(R.id.buttonmodemonthly)).setChecked(true);
		assertFalse(((RadioButton) mode.findViewById(R.id.buttonmodedaily)).isChecked());
		mode.findViewById(R.id.yes_button).performClick();

		final Intent check = shadowOf(mode).getNextStartedActivity();
		assertEquals(SettingsCheckerActivity.class.getName(), check.getComponent().getClassName());
		assertEquals(2, settings().getInt("backupmode", 0));

		shadowOf(mode).receiveResult(check, Activity.RESULT_OK, null);
		assertEquals(4, settings().getInt("backupmode", 0));
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), settings().getInt("autonewsyncdayofmonth", 0));
		assertTrue(mode.isFinishing());
	}

	@Test
	public void syncNowWhileRoamingAsksFirstAndYesSyncsWithRoaming() {
		final SettingsModeActivity mode = open();
		shadowOf((TelephonyManager) mode.getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
		mode.onOptionsItemSelected(new RoboMenuItem(SettingsMenuSyncActivity.MENU_SYNC_NOW));
		shadowOf(mode).receiveResult(shadowOf(mode).getNextStartedActivity(), Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();

		final AlertDialog roaming = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(roaming != null && roaming.isShowing());
		roaming.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent sync = null;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			sync = SyncManager.ACTION_START_SYNC.equals(sent.getAction()) ? sent : sync;
		}
		assertTrue(sync.getBooleanExtra("roaming", false));
	}

	@Test
	public void everyModeIsShownAndCheckedByAClick() {
		final SettingsModeActivity mode = open();
		final int[] buttons = { R.id.buttonmodemanual, R.id.buttonmodedaily, R.id.buttonmodeweekly, R.id.buttonmodemonthly,
				R.id.buttonmodeatchanges };
		for (int id : buttons) {
			final RadioButton button = (RadioButton) mode.findViewById(id);
			assertTrue(button.getHeight() > 0);
			button.performClick();
			assertTrue(button.isChecked());
		}
		assertFalse(((RadioButton) mode.findViewById(R.id.buttonmodemanual)).isChecked());
	}

	@Test
	public void manualModeNeedsNoAccountCheckAndOffersTheReminder() {
		settings().edit().putInt("backupmode", 3).commit();
		final SettingsModeActivity mode = open();

		((RadioButton) mode.findViewById(R.id.buttonmodemanual)).setChecked(true);
		final Intent reminder = shadowOf(mode).getNextStartedActivity();
		assertEquals(SettingsReminderActivity.class.getName(), reminder.getComponent().getClassName());

		mode.findViewById(R.id.yes_button).performClick();
		assertEquals(1, settings().getInt("backupmode", 0));
		assertEquals(Activity.RESULT_OK, shadowOf(mode).getResultCode());
	}

	@Test
	public void reminderSwitchIsShownAndStored() {
		final SettingsReminderActivity reminder = Robolectric.buildActivity(SettingsReminderActivity.class).setup().get();
		final ToggleButton toggle = (ToggleButton) reminder.findViewById(R.id.toggle_button);
		assertTrue(toggle.isChecked());

		reminder.findViewById(R.id.toggle_layout).performClick();
		reminder.findViewById(R.id.yes_button).performClick();
		assertFalse(settings().getBoolean("reminder", true));
	}
}
