package com.dalvato.widget;

import android.app.Activity;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

/**
 * Base of the About screen: shows its layout and the application's version (a prefix string
 * followed by the package's versionName) in the view the subclass names.
 */
public abstract class AboutAbstractActivity extends Activity
{
	private static final String TAG = "AboutAbstractActivity - ";

	public abstract int getLayoutRes();

	public abstract int getVersionViewResId();

	public abstract int getVersionPrefixStringId();

	@Override
	public void onCreate(Bundle a_SavedInstanceState)
	{
		super.onCreate(a_SavedInstanceState);
		setContentView(getLayoutRes());

		String version = "";
		try
		{
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (NameNotFoundException e)
		{
			Log.e("PHONEBOOK", TAG + "no package info", e);
		}
		final TextView versionView = (TextView) findViewById(getVersionViewResId());
		versionView.setText(getString(getVersionPrefixStringId()) + " " + version);
	}
}
