package com.dalvato.widget_ex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.app.AppConfig;

/**
 * Messages are handled on the Looper of the thread that created this handler, so makeText can be
 * called from other threads.
 */
public class UiFromService extends Handler {
	private final static String TAG = "UiFromService - ";

	private static final int ACTION_TOAST_MAKETEXT = 1;

	private Context mContext;

	public UiFromService(final Context a_Context) {
		mContext = a_Context;
	}

	/**
	 * Handles the messages posted by this handler: shows the toast carried
	 * by an ACTION_TOAST_MAKETEXT message.
	 * 
	 * @param msg The message to be dispatched.
	 */
	@Override
	public void dispatchMessage(Message msg) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "dispatchMessage");
		}
		switch (msg.what) {
		case ACTION_TOAST_MAKETEXT:
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "ACTION_TOAST_MAKETEXT (CharSequence) msg.obj " + (CharSequence) msg.obj);
			}
			// arg1 carries the duration passed to makeText; the toast uses the constructor's
			// context.
			Toast.makeText(mContext, (CharSequence) msg.obj, msg.arg1).show();
			break;

		default:
			break;
		}
	}

	/**
	 * Builds a standard toast and show it
	 * 
	 * @param a_context : The context to use. Usually your Application or
	 *            Activity object
	 * @param ResId : The resource id of the string to show.
	 * @param a_duration : How long to display the message. Either LENGTH_SHORT
	 *            or LENGTH_LONG
	 */
	public void makeText(final Context a_context, final int ResId, final int a_duration) {
		// getString throws Resources.NotFoundException for an unknown id.
		makeText(a_context, a_context.getResources().getString(ResId), a_duration);
	}

	/**
	 * Builds a standard toast and show it
	 * 
	 * @param a_context : The context to use. Usually your Application or
	 *            Activity object
	 * @param a_text : The text to show. Can be formatted text.
	 * @param a_duration : How long to display the message. Either LENGTH_SHORT
	 *            or LENGTH_LONG
	 */
	public void makeText(final Context a_context, final CharSequence a_text, final int a_duration) {
		// A null context or empty text drops the request without posting anything.
		if ((a_context == null) || TextUtils.isEmpty(a_text)) {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "makeText a_text null");
			}
			return;
		}

		Message msg = Message.obtain();
		msg.obj = a_text;
		msg.arg1 = a_duration;
		msg.what = ACTION_TOAST_MAKETEXT;

		sendMessage(msg);
	}
}
