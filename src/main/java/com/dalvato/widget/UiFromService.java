package com.dalvato.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.app.AppConfig;

/** class that launch message from services thread to ui thread */
public class UiFromService extends Handler {

	/** Tag for the log **/
	private static final String TAG = "UiFromService - ";
	/** Message id for toast */
	private static final int ACTION_TOAST_MAKETEXT = 1;
	/** a context */
	private Context mContext;

	/**
	 * Constructor
	 * 
	 * @param a_Context
	 */
	public UiFromService(Context a_Context) {
		mContext = a_Context;
	}

	/**
	 * dispatchMessage is overridden directly, so posted Runnables and callbacks never run here.
	 * Only ACTION_TOAST_MAKETEXT is acted on; other what values are dropped. The handler uses the
	 * looper of the thread that builds it, so build it on the UI thread.
	 */
	@Override
	public void dispatchMessage(Message msg) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "dispatchMessage");
		}
		switch (msg.what) {
		case ACTION_TOAST_MAKETEXT:
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG
						+ "ACTION_TOAST_MAKETEXT (CharSequence) msg.obj "
						+ (CharSequence) msg.obj);
			}
			// arg1 carries the toast duration, e.g. Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
			Toast.makeText(mContext, (CharSequence) msg.obj, msg.arg1).show();
			break;
		}
	}

	/**
	 * Make Toast Text
	 * 
	 * @param a_context
	 *            a app context
	 * @param ResId
	 *            a string resource id
	 * @param a_duration
	 *            a duration
	 */
	public void makeText(Context a_context, int ResId, int a_duration) {
		// The string resource is resolved on the calling thread before posting.
		makeText(a_context, a_context.getResources().getString(ResId),
				a_duration);
	}

	/**
	 * Make Toast Text
	 * 
	 * @param a_context
	 *            a app context
	 * @param a_text
	 *            a text
	 * @param a_duration
	 *            a duration
	 */
	public void makeText(Context a_context, CharSequence a_text, int a_duration) {

		// A null context or null/empty text posts nothing.
		if ((a_context == null) || (TextUtils.isEmpty(a_text))) {
			if (AppConfig.DEBUG) {
				Log.e("PHONEBOOK", TAG + "makeText a_text null");
			}
			return;
		}

		Message msg = Message.obtain();
		msg.obj = a_text;
		msg.arg1 = a_duration;
		msg.what = UiFromService.ACTION_TOAST_MAKETEXT;
		this.sendMessage(msg);
	}

}
