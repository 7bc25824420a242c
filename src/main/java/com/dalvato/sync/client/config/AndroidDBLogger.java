package com.dalvato.sync.client.config;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.utils.ISyncDBLogger;

/**
 * DBLogger : log facility wrapper API.
 */
public class AndroidDBLogger implements ISyncDBLogger {
    /**
     * In debug mode or not.
     * @return True if in debug mode.
     */
    @Override
    public boolean isDebugMode() {
        // Delegates to the static check, so the instance and static debug tests always agree.
        return isInDebugMode();
    }
    /**
     * Logging in Debug mode.
     */
    @Override
    public void logD(String msg) {
        // The instance log methods are not gated by AppConfig.DEBUG and always write under the
        // PHONEBOOK tag.
        Log.d("PHONEBOOK", msg);
    }
    /**
     * Logging in Debug mode.
     * @param t Throwable.
     */
    @Override
    public void logD(String msg, Throwable t) {
        Log.d("PHONEBOOK", msg, t);
    }
    /**
     * Logging in Error mode.
     */
    @Override
    public void logE(String msg) {
        Log.e("PHONEBOOK", msg);
    }
    /**
     * Logging in Error mode.
     * @param t Throwable.
     */
    @Override
    public void logE(String msg, Throwable t) {
        Log.e("PHONEBOOK", msg, t);
    }
    /**
     * Logging in Warn mode.
     */
    @Override
    public void logW(String msg) {
        Log.w("PHONEBOOK", msg);
    }

    /**
     * Defined if the DB module is in debug mode or not.
     *
     * @return true if in debug mode
     */
    public static boolean isInDebugMode() {
        return AppConfig.DEBUG;
    }

    /**
     * Defined if the DB module is in info mode or not.
     *
     * @return true if in info mode
     */
    public static boolean isInInfoMode() {
        // Always true, so info output depends only on AppConfig.DEBUG.
        return true;
    }

    /**
     * Defined if the DB module is in warning mode or not.
     *
     * @return true if in warning mode
     */
    public static boolean isInWarnMode() {
        // Always true, so warn() is in effect gated only by AppConfig.DEBUG.
        return true;
    }

    /**
     * Log debug message.
     *
     * @param msg message
     */
    public static void debug(final String msg) {
        if (AppConfig.DEBUG) {
            if (msg != null) {
                // A null message is dropped here, while info, warn and error(String) concatenate
                // it and print "SYNC - null".
                Log.d("PHONEBOOK", "SYNC - " + msg);
            }
        }
    }

    /**
     * Log debug exception.
     *
     * @param e exception
     */
    public static void debug(final Throwable e) {
        if (AppConfig.DEBUG) {
            if (e != null) {
                Log.d("PHONEBOOK", "SYNC - " , e);
            }
        }
    }

    /**
     * Log information message.
     *
     * @param msg message
     */
    public static void info(final String msg) {
        if (AppConfig.DEBUG) {
            // Info messages go out at debug priority.
            Log.d("PHONEBOOK", "SYNC - " + msg);
        }
    }

    /**
     * Log warning message.
     *
     * @param msg message
     */
    public static void warn(final String msg) {
        if (isInWarnMode() && AppConfig.DEBUG) {
            Log.w("PHONEBOOK", "SYNC - " + msg);
        }
    }

    /**
     * Log error message.
     *
     * @param msg message
     */
    public static void error(final String msg) {
        if (AppConfig.DEBUG) {
            Log.e("PHONEBOOK", "SYNC - " + msg);
        }
    }

    /**
     * Log error message.
     *
     * @param t Throwable
     */
    public static void error(final String msg, final Throwable t) {
        if (AppConfig.DEBUG) {
            // When t is null, nothing is logged, not even msg.
            if (t != null) {
                Log.e("PHONEBOOK", "SYNC - " + msg, t);
            }
        }
    }

    /**
     * Log error exception.
     *
     * @param e exception
     */
    public static void error(final Throwable e) {
        if (AppConfig.DEBUG) {
            if (e != null) {
                // This prefix has no trailing " - ", unlike the other static helpers.
                Log.e("PHONEBOOK", "SYNC" , e);
            }
        }
    }

}
