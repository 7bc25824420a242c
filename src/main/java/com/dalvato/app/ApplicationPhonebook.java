package com.dalvato.app;

import android.content.Intent;
import android.util.Log;

import com.dalvato.app.service.PhonebookServiceFactory;
import com.dalvato.service.tracker.TrackManager;
import com.dalvato.widget.ApplicationEx;

/**
 * Holds global application state.
 * <p>
 * The single instance of this class is created implicitly by the Android framework when the application is launched. Note that the Android Manifest must declare this class a the android:name attribute of the
 * "<application>" element.
 */
public final class ApplicationPhonebook extends ApplicationEx {

	public final static String TAG = ApplicationPhonebook.class.getSimpleName() + " - ";

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// DEBUG still holds its default here, because the XML is only loaded a few lines below.
		if (AppConfig.DEBUG)
			Log.d(AppConfig.TAG_APP, TAG + "onCreate()");

		// Track application
		TrackManager.pageView(this, ApplicationPhonebook.class.getSimpleName());

		// Configure the application
		new AppConfig(getResources());

		// Started after the configuration load, so the AppConfig statics already hold the XML
		// values when the service is requested.
		Intent serviceIntent = new Intent(this, PhonebookServiceFactory.class);
		startService(serviceIntent); // Start the service if not already running
	}
}
