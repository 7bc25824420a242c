package com.dalvato.tools_ex;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.lang.reflect.Method;

public class NotificationTools {
	
	/**
	 * Class name TAG
	 */
	private static final String TAG = NotificationTools.class.getSimpleName() + " - ";

	/**
	 * Invokes the given no-arg method on the hidden ITelephony interface obtained through reflection
	 */
	private static void invokeprivateTelephonyInterface(TelephonyManager a_TelephonyManager, String a_strMethodName) {
		// Looks up getITelephony by name in the runtime class. If it is absent, nothing happens.
		try {
			Method[] methods = a_TelephonyManager.getClass().getDeclaredMethods();
			Method getITelephonyMethod = null;
			for (Method candidate : methods)
			{
				if (candidate.getName().equals("getITelephony"))
				{
					getITelephonyMethod = candidate;
					break;
				}
			}
			if (getITelephonyMethod != null)
			{
				// getITelephony is not public, so access must be forced before invoking it.
				getITelephonyMethod.setAccessible(true);
				Object telephonyInterface = getITelephonyMethod.invoke(a_TelephonyManager);
				// getMethod finds only a public method with this name and no parameters.
				Method targetMethod = telephonyInterface.getClass().getMethod(a_strMethodName);
				targetMethod.setAccessible(true);
				targetMethod.invoke(telephonyInterface);
			}
		} catch (Exception e) {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", "CallTools Failed to clear missed calls notification due to remote excetpion", e);
		}
	}

	/**
	 * Clear missed calls notification
	 * @param a_TelephonyManager - the telephony manager used to access the private interface
	 */
	public static void cancelMissedCallsNotification(TelephonyManager a_TelephonyManager) {
		invokeprivateTelephonyInterface(a_TelephonyManager, "cancelMissedCallsNotification");
	}
	
	/**
	 * Hang up the ongoing phone call.
	 * @param a_TelephonyManager - the telephony manager used to access the private interface
	 */
	public static void hangupPhoneCall(TelephonyManager a_TelephonyManager) {
		if (AppConfig.VERBOSE) Log.v("PHONEBOOK", "hangupPhoneCall");
		invokeprivateTelephonyInterface(a_TelephonyManager, "endCall");
	}
	
	/**
	 * Hang up the ongoing phone call.
	 * @param a_Context - the calling context
	 */
	public static void hangupPhoneCall(Context a_Context) {
		if (AppConfig.VERBOSE) Log.v("PHONEBOOK", "hangupPhoneCall");
		hangupPhoneCall((TelephonyManager) a_Context.getSystemService(Context.TELEPHONY_SERVICE));
	}
	
	public static void setMissedCallsRead(final Context a_Context) {
		// The update runs on its own thread. The call returns at once, and the caller cannot learn
		// when or whether rows changed.
		new Thread() {
			@Override
			public void run() {
				// Selects missed calls still flagged as new, for example "type=3 AND new=1".
				StringBuilder where = new StringBuilder(android.provider.CallLog.Calls.TYPE + "=" + android.provider.CallLog.Calls.MISSED_TYPE + " AND new=1");
				
				ContentValues values = new ContentValues(1);
				values.put("new", "0");
				
				try {
					a_Context.getContentResolver().update(CallLog.Calls.CONTENT_URI, values, where.toString(), null);
				} catch (Exception e) {
					// Logged in every build, not only debug builds.
					Log.e("PHONEBOOK", TAG + "Could not execute setMissedCallsRead update", e);
				}
			}
		}.start();
	}
	
}
