package com.dalvato.phonebook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.dalvato.phonebook2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The About screen shows the app version and opens the third-party licence page.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void showsVersionAndOpensLicenceLink() {
		final AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

		final String version = ((TextView) about.findViewById(R.id.app_version)).getText().toString();
		assertTrue(version, version.startsWith(about.getString(R.string.about_app_version)));
		assertTrue(version, version.endsWith("1.0"));

		about.findViewById(R.id.licence_jtwitter_link).performClick();
		final Intent link = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(about.getString(R.string.about_jtwitter_licence_link), link.getDataString());
	}
}
