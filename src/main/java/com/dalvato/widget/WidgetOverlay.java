package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalvato.app.AppConfig;

/**
 * Keeps one toast on screen by showing it again and again. The toast holds a column of inflated
 * notification views, and each view is scheduled for removal on its own timer.
 */
public class WidgetOverlay extends Handler {

	/** log output */
	private static final String TAG = "WidgetOverlay - ";

	/**
	 * duration of notification message shown on the screen before transpose out
	 */
	private static final long WIDGET_OVERLAY_DURATION = 300000;

	/** add notification into toast content */
	private static final int ADD_NOTIFICATION = 5;

	/** refresh notification into toast content */
	private static final int REFRESH_NOTIFICATION = 9;

	/** delete notification from toast content */
	private static final int DELETE_NOTIFICATION = 7;

	/** Refresh toast content interval */
	private static final long WIDGET_OVERLAY_REMINDER_TOAST_REFRESH_INTERVAL = 3400;

	/** application context */
	private Context mContext = null;

	/**
	 * resource id of the layout to display in the popup
	 */
	private int mIdres = -1;

	/** Widget Overlay class which permit to display toast **/
	private Toast mToast = null;

	/** Widget Overlay containing all notifications to display */
	private LinearLayout mNudgeNotificationView = null;

	/** Stop showing toast if true **/
	private boolean mStopNotification = false;

	/** View containing the toast parent **/
	private View mPopupParent = null;

	/** Inflater **/
	private LayoutInflater mInflater;

	/**
	 * Constructor
	 * 
	 * @param a_Context
	 *            context of the window
	 * @param a_IdRes
	 *            identifier of the layout notification to display
	 */
	public WidgetOverlay(Context a_Context, int a_IdRes) {
		mContext = a_Context;
		// view factory
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mIdres = a_IdRes;
	}

	/**
	 * Constructor
	 * 
	 * @param a_Context
	 *            context of the window
	 * @param a_PopupParent
	 *            the view which contains the toast parent
	 * @param a_IdRes
	 *            identifier of the layout notification to display
	 */
	public WidgetOverlay(Context a_Context, View a_PopupParent, int a_IdRes) {
		mContext = a_Context;
		// view factory
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPopupParent = a_PopupParent;
		mIdres = a_IdRes;
	}

	/**
	 * Add a notification
	 * 
	 * @param a_StrId
	 *            an id to display in the notification toast
	 */
	public void addNotification(String a_StrId) {
		// The view work is posted so inflating and adding run on this handler's thread.
		final Message msg = Message.obtain();
		msg.obj = a_StrId;
		msg.what = ADD_NOTIFICATION;
		sendMessage(msg);
	}

	/**
	 * Dismiss the popup
	 */
	public void dismissNotifications() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "dismissNotifications");
		}
		if (mToast != null) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "dismiss popup window");
			}
			// The queued refresh and delete messages of this toast go with it, so a toast shown by
			// a later add gets its own refresh loop and is not stopped by their timers.
			mToast.cancel();
			mToast = null;
			mNudgeNotificationView = null;
			removeMessages(REFRESH_NOTIFICATION);
			removeMessages(DELETE_NOTIFICATION);
		}
	}

	/**
	 * Overridden directly, so posted Runnables are not run; unknown what values are ignored.
	 */
	@Override
	public void dispatchMessage(Message msg) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "dispatchMessage");
		}
		switch (msg.what) {
		case ADD_NOTIFICATION:
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "ADD_RECEIVE_NOTIFICATION");
			}

			if (mNudgeNotificationView == null) {
				mNudgeNotificationView = new LinearLayout(mContext);
			}

			// a layout MUST BE created each time to be added, the same
			// objects cannot be reused
			final View view = mInflater.inflate(mIdres, null, false);
			mNudgeNotificationView.addView(view);
			// Setting a listener also makes the view clickable; the listener itself does nothing.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			// set duration before the notification is deleted automatically
			final Message delete_msg = Message.obtain();
			delete_msg.obj = view;
			delete_msg.what = DELETE_NOTIFICATION;
			// 300000 ms, i.e. 5 minutes, before this view is due for deletion.
			sendMessageDelayed(delete_msg, WIDGET_OVERLAY_DURATION);

			// Only the first add creates and shows the toast and starts the refresh loop; later
			// adds only append to the shown layout.
			if (mToast == null) {
				// create notification toast
				mToast = new Toast(mContext);
				mToast.setDuration(Toast.LENGTH_LONG);
				mToast.setGravity(Gravity.BOTTOM | Gravity.LEFT, 0, 0);
				mToast.setView(mNudgeNotificationView);
				mToast.show();

				// refresh notification toast every 3.4 sec
				sendEmptyMessageDelayed(REFRESH_NOTIFICATION,
						WIDGET_OVERLAY_REMINDER_TOAST_REFRESH_INTERVAL);
			}

			// Clears a stop requested by an earlier delete, so the loop keeps going for the new
			// view.
			mStopNotification = false;

			break;

		case REFRESH_NOTIFICATION:
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "REFRESH_RECEIVE_NOTIFICATION");
			}
			// The loop ends when the toast was dismissed, a stop was requested, or the layout is
			// empty. Resetting both fields makes the next add build a fresh toast and layout.
			if ((mToast == null) || (mStopNotification)
					|| (mNudgeNotificationView == null)
					|| (mNudgeNotificationView.getChildCount() <= 0)) {
				mToast = null;
				mNudgeNotificationView = null;
			} else {
				mToast.show();
				// refresh notification toast every 3.4 sec
				sendEmptyMessageDelayed(REFRESH_NOTIFICATION,
						WIDGET_OVERLAY_REMINDER_TOAST_REFRESH_INTERVAL);
			}
			break;

		case DELETE_NOTIFICATION:
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "DELETE_RECEIVE_NOTIFICATION");
			}
			// A notification has to be remove from toast content
			if (mNudgeNotificationView != null) {
				// Stop notification (hide toast) if nudge_notification is empty
				if (mNudgeNotificationView.getChildCount() == 1) {
					// The last view is removed too, so an add before the next refresh cannot keep
					// it shown. The flag ends the refresh loop, and the emptied toast goes after its
					// own LENGTH_LONG.
					mStopNotification = true;
					mNudgeNotificationView.removeView((View) msg.obj);
				} else {
					// Removes exactly the view this delayed message was created for.
					mNudgeNotificationView.removeView((View) msg.obj);
				}
			}
			break;
		}
	}
}
