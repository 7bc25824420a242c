/*
 * Builds a SimpleDateFormat that, for patterns showing a month, takes the device's date format
 * setting in place of the given pattern.
 */
package com.dalvato.widget_ex;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.text.SimpleDateFormat;

public class MySimpleDateFormat extends SimpleDateFormat {
	public MySimpleDateFormat(String pattern) {
		super(pattern);
	}

	public MySimpleDateFormat(Context a_Context, String pattern) {
		super(pattern);
		LocalizeDateFormat(a_Context, pattern);
	}

	public void LocalizeDateFormat(Context a_Context, String pattern) {
		new Settings.System();

		// Patterns without "MM" are kept; with "MM", a missing or empty system DATE_FORMAT also
		// keeps the given pattern.
		if (pattern.indexOf("MM") >= 0) {

			ContentResolver r = a_Context.getContentResolver();
			String sDateFormat = Settings.System.getString(r, Settings.System.DATE_FORMAT);

			if ((sDateFormat != null) && (sDateFormat.length() > 0)) {
				applyPattern(sDateFormat);
			}
		}
	}
}
