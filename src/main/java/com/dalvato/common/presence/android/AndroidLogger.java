package com.dalvato.common.presence.android;

import android.util.Log;

import com.dalvato.presence.ILogger;

/**
 * Logger of the presence layer (SIP/SIMPLE and XMPP managers) writing to android.util.Log under the
 * tag given by the caller.
 */
public class AndroidLogger implements ILogger {

	public void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public void debug(String tag, String msg, Exception e) {
		Log.d(tag, msg, e);
	}

	public void debug(String tag, String msg, Throwable e) {
		Log.d(tag, msg, e);
	}

	public void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public void info(String tag, String msg, Exception e) {
		Log.i(tag, msg, e);
	}

	public void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public void warn(String tag, String msg, Exception e) {
		Log.w(tag, msg, e);
	}

	public void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public void error(String tag, String msg, Exception e) {
		Log.e(tag, msg, e);
	}

	public void error(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
