package com.dalvato.phonebook.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The RCS settings show the stored values (the config's defaults before any save) and store an
 * edited value in the "rcs" preferences that the RCS stack reads.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsRcsActivityTest {

	private static String text(Activity a_Activity, int a_Id) {
		return ((EditText) a_Activity.findViewById(a_Id)).getText().toString();
	}

	@Test
	public void showsStoredValuesAndSavesAChange() {
		final SettingsRcsActivity rcs = Robolectric.buildActivity(SettingsRcsActivity.class).setup().get();
		assertEquals(AppConfig.RCS_DEFAULT_PROXY_IP, text(rcs, R.id.proxy_ip));
		assertEquals(String.valueOf(AppConfig.RCS_DEFAULT_REFRESH_REG), text(rcs, R.id.refresh_reg));

		((EditText) rcs.findViewById(R.id.proxy_port)).setText("5070");
		((EditText) rcs.findViewById(R.id.refresh_reg)).setText("600");
		rcs.findViewById(R.id.yes_button).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(rcs).getResultCode());
		final SharedPreferences prefs = rcs.getSharedPreferences("rcs", Context.MODE_PRIVATE);
		assertEquals("5070", prefs.getString("proxy_port", null));
		assertEquals(600, prefs.getInt("refresh_reg", 0));

		final SettingsRcsActivity again = Robolectric.buildActivity(SettingsRcsActivity.class).setup().get();
		assertEquals("5070", text(again, R.id.proxy_port));
	}

	@Test
	public void aClearedRefreshFieldKeepsItsValueAndTheOtherEditsAreSaved() {
		final SettingsRcsActivity rcs = Robolectric.buildActivity(SettingsRcsActivity.class).setup().get();
		((EditText) rcs.findViewById(R.id.proxy_port)).setText("5070");
		((EditText) rcs.findViewById(R.id.refresh_reg)).setText("");
		rcs.findViewById(R.id.yes_button).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(rcs).getResultCode());
		final SharedPreferences prefs = rcs.getSharedPreferences("rcs", Context.MODE_PRIVATE);
		assertEquals("5070", prefs.getString("proxy_port", null));
		assertEquals(AppConfig.RCS_DEFAULT_REFRESH_REG, prefs.getInt("refresh_reg", 0));
	}

	@Test
	public void cancelStoresNothing() {
		final SettingsRcsActivity rcs = Robolectric.buildActivity(SettingsRcsActivity.class).setup().get();
		((EditText) rcs.findViewById(R.id.proxy_port)).setText("5070");
		rcs.findViewById(R.id.no_button).performClick();

		assertEquals(Activity.RESULT_CANCELED, shadowOf(rcs).getResultCode());
		assertEquals(null, rcs.getSharedPreferences("rcs", Context.MODE_PRIVATE).getString("proxy_port", null));
	}
}
