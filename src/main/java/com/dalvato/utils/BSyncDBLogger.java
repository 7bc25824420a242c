package com.dalvato.utils;

/**
 * Static log facade of the sync engine: writes through the ISyncDBLogger given to init()
 * (AndroidDBLogger in the app); logs nothing before init().
 */
public class BSyncDBLogger {

	private static ISyncDBLogger mLogger;

	/**
	 * Sets the logger the engine writes through.
	 *
	 * @param a_Logger the sink
	 */
	public static void init(ISyncDBLogger a_Logger) {
		mLogger = a_Logger;
	}

	/** @return true when a logger is set and it is in debug mode */
	public static boolean isInDebugMode() {
		return (mLogger != null) && mLogger.isDebugMode();
	}

	public static void debug(String a_Msg) {
		if (isInDebugMode()) {
			mLogger.logD(a_Msg);
		}
	}

	public static void error(String a_Msg) {
		if (mLogger != null) {
			mLogger.logE(a_Msg);
		}
	}

	public static void error(String a_Msg, Throwable a_Throwable) {
		if (mLogger != null) {
			mLogger.logE(a_Msg, a_Throwable);
		}
	}

	public static void error(Throwable a_Throwable) {
		if (mLogger != null) {
			mLogger.logE(String.valueOf(a_Throwable), a_Throwable);
		}
	}
}
