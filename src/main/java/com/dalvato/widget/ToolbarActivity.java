package com.dalvato.widget;

import android.app.ActivityGroup;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.dalvato.app.AppConfig;
import com.dalvato.service.tracker.TrackManager;

/**
 * Activity whose content holds a ToolbarHost: the activities of its tabs run embedded in it (an
 * ActivityGroup), so they reach it through getParent(). Tracks its pages like ActivityTracker.
 */
public class ToolbarActivity extends ActivityGroup {

	private static final String TAG = "ToolbarActivity - ";

	/** Indicates whether the activity is paused or not */
	private boolean mPaused;

	/** Tab frame of the content view */
	private ToolbarHost mToolbarHost;

	@Override
	protected void onResume() {
		super.onResume();
		mPaused = false;
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onResume track " + getClass().getSimpleName());
		}
		TrackManager.pageView(this, getClass().getSimpleName());
	}

	@Override
	protected void onPause() {
		mPaused = true;
		super.onPause();
	}

	/**
	 * @return true if the activity is not active
	 */
	protected boolean isPaused() {
		return mPaused;
	}

	/**
	 * @return the ToolbarHost of the content view, null if it holds none
	 */
	public ToolbarHost getTabHost() {
		if (mToolbarHost == null) {
			mToolbarHost = findToolbarHost(getWindow().getDecorView());
		}
		return mToolbarHost;
	}

	private static ToolbarHost findToolbarHost(View a_View) {
		if (a_View instanceof ToolbarHost) {
			return (ToolbarHost) a_View;
		}
		if (a_View instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) a_View;
			for (int i = 0; i < group.getChildCount(); i++) {
				final ToolbarHost host = findToolbarHost(group.getChildAt(i));
				if (host != null) {
					return host;
				}
			}
		}
		return null;
	}
}
