/*
 * Base activity that adds a floating button bar with save and discard buttons inside a
 * RelativeLayout with id root, and shows the bar again whenever it is gone and the user interacts.
 * buildFloatingButtonBar has to run after the content view is set, since it looks up root; until
 * then mFloatingBarButton stays null and every show path does nothing. The activity itself
 * receives both button clicks, so subclasses handle them in onClick.
 */
package com.dalvato.widget_ex;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

/** Extension of Activity and create a MyFloatingButtonBar */
public abstract class AbstractActivityFloatingButtonBar extends Activity
		implements View.OnClickListener {

	/** tag **/
	private static final String TAG = "AbstractActivityFloatingButtonBar - ";

	/** Layout main **/
	public ViewGroup mLayout;

	/** Floating button bar */
	public MyFloatingButtonBar mFloatingBarButton = null;

	/**
	 * build a floating button bar ATTENTION need to define a RelativeLayout
	 * with id root in the layout in the derive activity
	 */
	public void buildFloatingButtonBar() {
		RelativeLayout root = (RelativeLayout) findViewById(R.id.root);
		if (root == null) {
			if (AppConfig.DEBUG) {
				Log
						.e(
								"PHONEBOOK",
								TAG
										+ "define a root in the layout in order to use floating button bar");
			}
		} else {
			mFloatingBarButton = new MyFloatingButtonBar(this, root);
			if (mFloatingBarButton == null) {
				Log.e(TAG, "mFloatingBarButton null");
			}
			// Both buttons report to this activity, so one onClick must tell save from discard.
			mFloatingBarButton.setOnButtonSaveClickListener(this);
			mFloatingBarButton.setOnButtonDiscardClickListener(this);
		}
	}

	/**
	 * Show floating MyFloatingButtonBar on the screen
	 */
	public void showOnScreenFloatingButtonBar() {
		// The GONE check keeps show from running again while the bar is already visible or only
		// invisible.
		if ((mFloatingBarButton != null)
				&& (mFloatingBarButton.getVisibility() == ViewGroup.GONE)) {
			mFloatingBarButton.show();
		}
	}

	@Override
	public boolean dispatchTrackballEvent(MotionEvent ev) {
		// Only actions other than DOWN, MOVE and UP bring the bar back, such as ACTION_CANCEL, so
		// ordinary taps and drags leave it hidden; the event still goes on to super.
		if ((ev.getAction() != MotionEvent.ACTION_DOWN)
				&& (ev.getAction() != MotionEvent.ACTION_MOVE)
				&& (ev.getAction() != MotionEvent.ACTION_UP)) {
			showOnScreenFloatingButtonBar();
		}
		return super.dispatchTrackballEvent(ev);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if ((ev.getAction() != MotionEvent.ACTION_DOWN)
				&& (ev.getAction() != MotionEvent.ACTION_MOVE)
				&& (ev.getAction() != MotionEvent.ACTION_UP)) {
			showOnScreenFloatingButtonBar();
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every key event, both down and up, brings the bar back.
		showOnScreenFloatingButtonBar();
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Only gaining focus shows the bar; losing focus leaves it as it is.
		if (hasFocus) {
			showOnScreenFloatingButtonBar();
		}
	}
}
