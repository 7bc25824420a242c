package com.dalvato.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's Activity shadow, except that an activity embedded by a LocalActivityManager (a tab
 * of a ToolbarActivity) gets its real parent from getParent(), as on a device, and starts others as
 * startActivity does (a child through its parent), as on the old platforms that had no startActivityAsUser
 * (QuickContact). Named in robolectric.properties (shadows=).
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

	@Implementation
	@Override
	protected Activity getParent() {
		final Activity parent = ReflectionHelpers.getField(realActivity, "mParent");
		return parent != null ? parent : super.getParent();
	}

	@Implementation
	protected void startActivityAsUser(Intent intent, Bundle options, UserHandle user) {
		realActivity.startActivity(intent, options);
	}
}
