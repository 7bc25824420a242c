package com.dalvato.widget;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.HashMap;

/**
 * Starts activities for result on behalf of objects that are not activities (event contexts)
 * and hands each result back to the object that asked for it.
 */
public class BActivityLauncher
{
	private static final String TAG = "BActivityLauncher - ";

	/**
	 * An object that starts an activity through the launcher and receives its result.
	 */
	public interface IActivityResult
	{
		/** Request code the handler starts with; at or above the minimum it was given. */
		int getRequestCode();

		void onActivityResult(int a_ResultCode, Intent a_Data);

		void setMinRequestCode(int a_MinRequestCode);
	}

	private final Activity mActivity;
	private final int mMinRequestCode;
	private final HashMap<Integer, IActivityResult> mHandlers = new HashMap<Integer, IActivityResult>();

	public BActivityLauncher(Activity a_Activity, int a_MinRequestCode)
	{
		mActivity = a_Activity;
		mMinRequestCode = a_MinRequestCode;
	}

	/**
	 * Starts the intent for result; the result goes to a_Handler.
	 */
	public void startActivityForResult(Intent a_Intent, IActivityResult a_Handler)
	{
		a_Handler.setMinRequestCode(mMinRequestCode);
		final int requestCode = a_Handler.getRequestCode();
		mHandlers.put(requestCode, a_Handler);
		mActivity.startActivityForResult(a_Intent, requestCode);
	}

	/**
	 * Called from the activity's onActivityResult: hands the result to the handler that started
	 * this request code.
	 *
	 * @return true when a handler took it.
	 */
	public boolean onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data)
	{
		final IActivityResult handler = mHandlers.remove(a_RequestCode);
		if (handler == null)
		{
			return false;
		}
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "result " + a_ResultCode + " for request " + a_RequestCode);
		handler.onActivityResult(a_ResultCode, a_Data);
		return true;
	}
}
