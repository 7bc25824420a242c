/*
 * Routes each launch of the phone book either to the first-use factory sequence or straight to
 * MainActivity, based on the "firstLaunch" preference and AppConfig flags. onCreate picks the
 * route and, on the factory path, starts FactorySequencerActivity for a result. onActivityResult
 * then clears the preference, may broadcast a sync request through launchSync, and opens
 * MainActivity. The activity finishes itself on every route except while it waits for the factory
 * result.
 */
package com.dalvato.phonebook.firstuse.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.ui.MainActivity;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.widget_ex.ActivityTracker;
import com.dalvato.widget_ex.FactorySequencerActivity;

public class FirstTimeActivity extends ActivityTracker {

	private static final String TAG = FirstTimeActivity.class.getSimpleName() + " - ";

	/** Request codes. */
	private static final int REQUEST_FIRSTUSE = 1000;

	/**
	 * Process-wide flag shared by all instances. It is set only by an onCreate with no saved
	 * state, so AppConfig is rebuilt on each creation until that happens.
	 */
	private static boolean mbStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		// Received an intent with a null category: restart as a LAUNCHER intent
		if (intent.getCategories() == null) {
			// The activity replaces itself with a copy of its own intent, tagged LAUNCHER and
			// started in a new or reset task. The next onCreate then sees non-null categories and
			// takes the normal branch.
			finish();
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);
		} else {

			// Initialise the application configuration on first start
			if (!mbStarted) {
				new AppConfig(getResources());
			}

			// A recreated instance, which has saved state, starts nothing new and only waits for
			// onActivityResult.
			if (savedInstanceState == null) {
				mbStarted = true;

				// Check first launch
				boolean bFirstLaunch = PreferencesManager.getBoolean(this, PreferencesManager.PREFS_NAME,
						"firstLaunch", true);

				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "onCreate get PREFS_FIRST_LAUNCH = " + bFirstLaunch);
				}

				if (AppConfig.CHECK_STATUS_AT_ALL_LAUNCH) {

					String action = intent.getAction();
					final String type = intent.getType();

					if (AppConfig.DEBUG) {
						Log.e("PHONEBOOK", TAG + "ACTION = " + action + " TYPE = " + type);
					}

					// With this flag on, the factory sequence runs on every launch except a
					// non-first launch opened by the call button or by viewing the call log type.
					// Those launches copy the incoming intent to MainActivity so its action and
					// type are kept.
					if (!bFirstLaunch
							&& (Intent.ACTION_CALL_BUTTON.equals(action) 
									|| (Intent.ACTION_VIEW.equals(action) && android.provider.CallLog.Calls.CONTENT_TYPE.equals(intent.getType())))) 
					{
						// Direct start phone book
						Intent startIntent = new Intent(intent);
						startIntent.setClass(FirstTimeActivity.this, MainActivity.class);
						startActivity(startIntent);
						finish(); // kill activity
					} 
					else {
						// Start factory sequence
						startActivityForResult(new Intent(this, FactorySequencerActivity.class), REQUEST_FIRSTUSE);
					}
				} else if (bFirstLaunch) { // First launch
					if (AppConfig.VERBOSE) {
						Log.v("PHONEBOOK", TAG + "launch first use");
					}
					// Start factory
					startActivityForResult(new Intent(this, FactorySequencerActivity.class), REQUEST_FIRSTUSE);
				} // Normal launch
				else {
					startActivity(new Intent(this, MainActivity.class));
					finish(); // kill activity
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent datas) {

		super.onActivityResult(requestCode, resultCode, datas);
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onActivityResult resultCode=" + resultCode); 
		}

		switch (requestCode) {
		/* Coming back from factory sequence */

		case REQUEST_FIRSTUSE:
			// Any result other than RESULT_FIRST_USER, including a cancel, ends the activity
			// without touching the preference or opening the main screen.
			if (resultCode != RESULT_FIRST_USER) {
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "onActivityResult factory not done"); 
				}
				finish();
			} else {
				// Factory performed successfully Once the first use has been
				// done, PREFS_FIRST_LAUNCH set to false
				boolean bFirstLaunch = PreferencesManager.getBoolean(this, PreferencesManager.PREFS_NAME,
						"firstLaunch", true);
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "onActivityResult get PREFS_FIRST_LAUNCH = " + bFirstLaunch);
				}

				// The value was read before being cleared, so on the first completed sequence it
				// is still true. That forces launchSync below even when auto sync at every launch
				// is off.
				if (bFirstLaunch) {

					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "onActivityResult set PREFS_FIRST_LAUNCH to FALSE");
					}
					PreferencesManager.setBoolean(this, PreferencesManager.PREFS_NAME,
							"firstLaunch", false);
				}

				// Launch sync if the network is connected
				if (AppConfig.ENABLE_AUTO_SYNC_AT_ALL_LAUNCH || bFirstLaunch) {
					launchSync();
				}

				startActivity(new Intent(this, MainActivity.class));
				finish();
			}
			break;
		default:
			break;
		}
	}

	/* launch Synchronization */
	private void launchSync() {
		// check if network connected
		if (PhoneStateManager.isNetworkConnected(this)) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "launchSync");
			}
			// Sent only when a network is connected; otherwise this launch gets no sync and
			// nothing here retries it.
			Intent i = new Intent("com.dalvato.SyncFirstUseManager.phonebook.LAUNCH_MODE");
			i.putExtra("deletecontacts", false);
			i.putExtra("launchsync", true);
			sendBroadcast(i);
		}
	}
}
