package com.dalvato.phonebook.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.dalvato.app.AppConfig;
import com.dalvato.app.StartHost;
import com.dalvato.phonebook.tools.RegistrationTools;
import com.dalvato.phonebook2.R;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The account screen shows and stores the sync account (and the API URL); the account check
 * refuses an empty login or password and leads back to the account screen on that field.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountActivityTest {

	private static SettingsAccountActivity openAccount(Intent a_Intent) {
		return Robolectric.buildActivity(SettingsAccountActivity.class, a_Intent).setup().get();
	}

	private static void save(SettingsAccountActivity a_Account, String a_Login, String a_Password) {
		((EditText) a_Account.findViewById(R.id.account_login)).setText(a_Login);
		((EditText) a_Account.findViewById(R.id.account_password)).setText(a_Password);
		a_Account.findViewById(R.id.yes_button).performClick();
	}

	private static AlertDialog shownDialog() {
		ShadowLooper.idleMainLooper();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void emptyLoginIsRefusedUntilALoginIsEntered() {
		final Application app = StartHost.startApplication();
		final TVoxSyncAccount stored = TVoxSyncAccount.getDefault(app, 0);

		final SettingsAccountActivity account = openAccount(new Intent(app, SettingsAccountActivity.class));
		assertEquals(stored.Username, ((EditText) account.findViewById(R.id.account_login)).getText().toString());
		assertEquals(AppConfig.SYNC_SERVER_API_URL, ((EditText) account.findViewById(R.id.account_api_url)).getText().toString());
		save(account, "", "secret");
		assertEquals("", TVoxSyncAccount.getDefault(app, 0).Username);
		assertEquals(AppConfig.SYNC_SERVER_API_URL, RegistrationTools.getUrlOn(app.getContentResolver()));

		final SettingsCheckerActivity checker = Robolectric.buildActivity(SettingsCheckerActivity.class).setup().get();
		final AlertDialog dialog = shownDialog();
		assertEquals(app.getString(R.string.popup_login_missing), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		final Intent edit = shadowOf(checker).getNextStartedActivity();
		assertEquals(SettingsCheckerActivity.LOGIN_FIELD_EMPTY, edit.getIntExtra(SettingsAccountActivity.INTENT_EMPTY_FIELD, 0));

		final SettingsAccountActivity again = openAccount(edit);
		assertTrue(again.findViewById(R.id.account_login).hasFocus());
		save(again, "ada", "secret");
		assertEquals("ada", TVoxSyncAccount.getDefault(app, 0).Username);

		shadowOf(checker).receiveResult(edit, shadowOf(again).getResultCode(), null);
		assertEquals(Activity.RESULT_OK, shadowOf(checker).getResultCode());
		assertTrue(checker.isFinishing());
	}

	@Test
	public void emptyPasswordIsRefusedToo() {
		final Application app = StartHost.startApplication();
		save(openAccount(new Intent(app, SettingsAccountActivity.class)), "ada", "");

		final SettingsCheckerActivity checker = Robolectric.buildActivity(SettingsCheckerActivity.class).setup().get();
		assertEquals(app.getString(R.string.popup_password_missing), shadowOf(shownDialog()).getMessage().toString());
	}
}
