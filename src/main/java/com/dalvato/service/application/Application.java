package com.dalvato.service.application;

import android.net.Uri;

import com.dalvato.service.impl.BAbstractDatabaseComponent;

/**
 * Contract of the installed applications table (applications/application) held by
 * ApplicationProvider.
 */
public final class Application {

	/** Uri of the application table */
	public static final Uri CONTENT_URI = BAbstractDatabaseComponent.getContentUri(ApplicationProvider.PROVIDER_ID, "application");

	private Application() {
	}
}
