package com.dalvato.widget_ex;

import android.app.Activity;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.tracker.TrackManager;

/**
 * This class override Activity to manage common track
 */
public class ActivityTracker extends Activity {

	/** Tag **/
	public static final String TAG = ActivityTracker.class.getSimpleName()
			+ " - ";
	/** Indicates whether the activity is paused or not */
	private boolean mPaused;
	/** A result that arrived while paused, applied on resume */
	private Runnable mPendingResult;

	@Override
	protected void onResume() {
		super.onResume();
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onResume");
		}
		mPaused = false;
		if (mPendingResult != null) {
			mPendingResult.run();
			mPendingResult = null;
		}
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onResume track " + getClass().getSimpleName());
		}
		// Records a page view under the concrete subclass's simple name on every resume.
		TrackManager.pageView(this, getClass().getSimpleName());
	}

	@Override
	protected void onPause() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onPause");
		}
		// Set before super.onPause, so isPaused() is true from the start of the pause until the
		// next resume.
		mPaused = true;
		super.onPause();
	}

	/**
	 * Indicates whether the activity is paused or not
	 * 
	 * @return true if the activity is not active or false otherwise
	 */
	protected boolean isPaused() {
		return mPaused;
	}

	/**
	 * Keeps a result that arrived while paused, to be applied on resume
	 * 
	 * @param a_Result applies the result
	 */
	protected void applyOnResume(Runnable a_Result) {
		mPendingResult = a_Result;
	}

}
