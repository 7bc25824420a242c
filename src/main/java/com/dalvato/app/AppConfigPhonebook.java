/*
 * Application class for the phonebook app. Its onCreate sets up the shared AppConfig from the app
 * resources. It also holds the app-wide constants: the provider authority, the contact-list intent
 * extra keys and filter codes, and the dialog ids.
 */
package com.dalvato.app;

import android.app.Application;
import android.util.Log;

import com.dalvato.phonebook.contact.ui.ContactListActivity;

public final class AppConfigPhonebook extends Application {
	public static final String TAG = AppConfigPhonebook.class.getSimpleName() + " - ";
	
	public static final String PHONEBOOKS_PROVIDER_AUTHORITIES = "com.dalvato.phonebook";
	
	public static final String CONTACT_LIST_FILTER = "filter";
	public static final String CONTACT_LIST_CLEAR_BIRTHDAYS = "birthdays";
	
	/**
	 * The filter codes are not contiguous (0, 1, 3, 5, 6, 7, 8), so code that reads a filter value
	 * should compare it against these constants rather than treat it as an array index.
	 */
	public static final int CONTACT_LIST_FILTER_NONE = 0;
	public static final int CONTACT_LIST_FILTER_PHONE_ONLY = 1;
	public static final int CONTACT_LIST_FILTER_MOST_CALL = 3;
	public static final int CONTACT_LIST_FILTER_USEFUL = 5;
	public static final int CONTACT_LIST_FILTER_PRESENCE = 6;
	public static final int CONTACT_LIST_FILTER_BIRTHDAY = 7;
	public static final int CONTACT_LIST_FILTER_GROUP = 8;
	
	public static final int DIALOG_PHONES_LIST = 1;
	public static final int DIALOG_EMAILS_LIST = 2;
	
	/**
	 * The birthday entry point is the ordinary contact list activity.
	 */
	public static Class getBirtdayActivityClass() {
		return ContactListActivity.class;
	}
	
	@Override
	public void onCreate() {
		if(AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onCreate()");
		}
		
		super.onCreate();
		
		// The instance is not stored. The call runs the AppConfig constructor with the application
		// resources, after super.onCreate() has completed.
		new AppConfig(getResources());
	}
}
