package com.dalvato.widget_ex;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.dalvato.app.AppConfig;

/**
 * Base of the steps of the factory sequence: holds the BWizardActivity controller that turns the
 * step's buttons and keys into the sequence's result codes, and forwards the activity life cycle to
 * it. Subclasses set the controller's buttons after setContentView, then call activeButtons().
 */
public class WizardActivity extends ActivityTracker implements BWizardActivity.IWizardActionClick {

	private static final String TAG = "WizardActivity - ";

	/** Wizard controller of this step */
	protected BWizardActivity mBWizardActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onCreate");
		}

		mBWizardActivity = new BWizardActivity();
		mBWizardActivity.onCreate(this, this, getIntent(), savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mBWizardActivity.onResume();
	}

	@Override
	protected void onPause() {
		mBWizardActivity.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mBWizardActivity.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mBWizardActivity.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	/**
	 * Sets the click listeners of the buttons given to the controller
	 */
	public void activeButtons() {
		mBWizardActivity.activeButtons();
	}

	public void onNextClick() {
	}

	public void onNext2Click() {
	}

	public void onPrevClick() {
	}
}
