package com.dalvato.app;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Lets Robolectric launch embedded activities (LocalActivityManager, used by the tab hosts): no
 * intent is an SDK sandbox activity; Robolectric's package manager can't answer the real check.
 * Named in robolectric.properties (shadows=).
 */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

	@Implementation
	protected static boolean isSdkSandboxActivityIntent(Context a_Context, Intent a_Intent) {
		return false;
	}
}
