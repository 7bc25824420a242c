package com.dalvato.utils;

/**
 * Log sink of the sync engine: BSyncDBLogger writes through the one set by init().
 */
public interface ISyncDBLogger {

	/** @return true when debug messages are written */
	public boolean isDebugMode();

	public void logD(String a_Msg);

	public void logD(String a_Msg, Throwable a_Throwable);

	public void logE(String a_Msg);

	public void logE(String a_Msg, Throwable a_Throwable);

	public void logW(String a_Msg);
}
