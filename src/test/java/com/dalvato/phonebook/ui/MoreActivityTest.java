package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.dalvato.app.StartHost;
import com.dalvato.phonebook.contact.ui.ContactListActivity;
import com.dalvato.phonebook.settings.ui.HistoryListActivity;
import com.dalvato.phonebook.settings.ui.SettingsModeActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.sync.client.provider.Sync;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rows of the More tab: voicemail, most called, birthdays, settings and the sync history
 * (shown once a sync left a history row).
 */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

	/** The More tab of the main screen, opened with its tab. */
	private static MoreActivity openMore() {
		StartHost.startApplication();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.tab_item5).performClick();
		ShadowLooper.idleMainLooper();
		return (MoreActivity) main.getLocalActivityManager().getActivity(MoreActivity.class.getName());
	}

	private static Intent click(MoreActivity a_More, int a_Position) {
		final ListView list = a_More.getListView();
		list.performItemClick(list.getChildAt(a_Position), a_Position, a_Position);
		return shadowOf(a_More).getNextStartedActivity();
	}

	@Test
	public void voicemailCallsTheNumberOrOpensTheSettings() {
		final MoreActivity more = openMore();
		assertEquals(Settings.ACTION_SETTINGS, click(more, 0).getAction());

		final TelephonyManager telephony = (TelephonyManager) more.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setVoiceMailNumber("+33612345678");
		final Intent call = click(more, 0);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:%2B33612345678", call.getDataString());
	}

	@Test
	public void mostCalledAndBirthdaysOpenTheContactListInTheirMode() {
		final MoreActivity more = openMore();
		final Intent mostCalled = click(more, 1);
		assertEquals(ContactListActivity.class.getName(), mostCalled.getComponent().getClassName());
		assertEquals(1, mostCalled.getIntExtra("EXTRA_MODE", 0));
		assertEquals(2, click(more, 2).getIntExtra("EXTRA_MODE", 0));
	}

	@Test
	public void settingsOpenTheSyncModeScreen() {
		final MoreActivity more = openMore();
		final Intent settings = click(more, 3);
		assertEquals(MoreActivity.ACTION_EDIT_SETTINGS, settings.getAction());
		final ResolveInfo handler = more.getPackageManager().resolveActivity(settings, 0);
		assertEquals(SettingsModeActivity.class.getName(), handler.activityInfo.name);
	}

	@Test
	public void historyShowsOnceASyncLeftARow() {
		final MoreActivity more = openMore();
		assertEquals(View.GONE, ((View) more.getListAdapter().getItem(4)).getVisibility());

		final ContentValues row = new ContentValues();
		row.put(Sync.History.DATE, System.currentTimeMillis());
		more.getContentResolver().insert(Sync.History.CONTENT_URI, row);
		more.sendBroadcast(new Intent("com.dalvato.sync.client.phonebook.syncterminated"));
		ShadowLooper.idleMainLooper();

		assertEquals(View.VISIBLE, ((View) more.getListAdapter().getItem(4)).getVisibility());
		final Intent history = click(more, 4);
		assertTrue(history.getComponent().getClassName().equals(HistoryListActivity.class.getName()));
	}
}
