package com.dalvato.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dalvato.app.AppConfig;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class regroups somes utils methods for the application
 */
public class Utils {

	/**
	 * Prefix for log messages. Every log in this class goes under the "PHONEBOOK" tag.
	 */
	private static final String TAG = "Utils - ";
	/**
	 * Holds the cached answer of isHtcSensePhone. It is meaningful only once isCheckDone is true.
	 */
	private static boolean isHtcSense = false;
	private static boolean isCheckDone = false;

	/**
	 * This method retrieves the version of the os. 
	 * 
	 * @return : an integer indicating the os version 
	 */
	public static int getOsVersion() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", "RELEASE = " + Build.VERSION.RELEASE);
		// Build.VERSION.SDK holds the API level as a string, so "8" gives 8.
		return Integer.parseInt(Build.VERSION.SDK);
	}
	
	/**
	 * Returns <code>true</code> if the specified Android mobile device has HTC Sense.
	 * 
	 * @param a_Context The working Context. 
	 * @return <code>true</code> if the specified Android mobile device has HTC Sense; <code>false</code> otherwise.
	 */
	public static boolean isHtcSensePhone(Context a_Context) {
        // The package lookup runs at most once per process. Installing or removing the launcher
        // later is not seen until the process restarts.
        if (!isCheckDone) {
            // The flag is set before the lookup. If the lookup throws, later calls return false
            // without trying again.
            isCheckDone = true;
            
            PackageManager packageManager = a_Context.getPackageManager();

            try {
                // The only test is whether the "com.htc.launcher" package is installed. Flags 0
                // asks for no extra package details.
                packageManager.getPackageInfo("com.htc.launcher", 0);
                isHtcSense = true;
            } catch (PackageManager.NameNotFoundException e) {
                isHtcSense = false;
            }
        }
        return isHtcSense;
    }	

	/**
	 * 
	 * This method creates an instance of an object from its class name.
	 * 
	 * @param a_ClassName: The name of the class we want to retrieve an instance from
	 * 
	 * @return : an Object containing the created instance the class retrieved.
	 * If the method cannot find the class or if an exception occurs we'll return null 
	 */
	public static Object createInstance(String a_ClassName)
	{
		final Class<?> cls;
		try
		{
			// The thread's context loader is preferred, and the system loader is used when it is
			// null.
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			if (cl == null)
			{
				cl = ClassLoader.getSystemClassLoader();
			}
			if (cl != null)
			{
				// a_ClassName must be a fully qualified binary name; nested classes use '$'.
				cls = cl.loadClass(a_ClassName);
			} else
			{
				if (AppConfig.DEBUG) Log.v("PHONEBOOK", "Classloader is null");
				return null;
			}
		} catch (final ClassNotFoundException exClassNotFound)
		{
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", "ClassNotFoundException : " + exClassNotFound.getMessage());
			return null;
		}
		
		Object obj = null;
		
		try {
			// This needs an accessible no-argument constructor. Any exception the constructor
			// itself throws is not caught here and reaches the caller.
			obj = cls.newInstance();
		} catch (InstantiationException exInstantiation) {
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", "InstantiationException : " + exInstantiation.getMessage());
		} catch (IllegalAccessException exIllegalAccess) {
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", "IllegalAccessException : " + exIllegalAccess.getMessage());
		}
		// This is null on every failure, so callers cannot tell "not found" from "could not
		// construct".
		return obj;
	}

	/**
	 * This method converts a timestamp to an UTC format date
	 *
	 * @param a_Time The time in milliseconds since January 1, 1970 UTC
	 * @param a_TimeZone The time zone to format with, GMT if null
	 * @return A RFC2445 String format date ( 20071004T105550Z )
	 */
	public static String toUtc(long a_Time, TimeZone a_TimeZone) {
        // <timestamp>; YYYYMMDD'T'HHMMSS'Z'
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        
        // The 'Z' in the pattern is literal. With a non-GMT zone the output still ends in 'Z'
        // while showing local time. toUtc(0) gives "19700101T000000Z".
        if (a_TimeZone != null) {
        	sdf.setTimeZone(a_TimeZone);
		} else {
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
        
		// A new formatter is built on every call because SimpleDateFormat keeps mutable state and
		// is not thread-safe.
		return sdf.format(new Date(a_Time));
	}
	
	/**
	 * This method converts a RFC2445 String date to a Date
	 * @param a_Utc The time in RFC2445 format ( 20071004T105550 )
	 * @return A Date from a RFC2445 string ( 20071004T105550 )
	 */
	public static Date toDate(String a_Utc) {
		return toDate( a_Utc, null);
	}
	
	/**
	 * This method converts a RFC2445 String date to a Date
	 * @param a_Utc The time in RFC2445 format ( 20071004T105550 )
	 * @return A Date from a RFC2445 string ( 20071004T105550 )
	 */
	public static Date toDate(String a_Utc, TimeZone a_TimeZone) {
		Date result = null;
		// Null input returns null.
		if (a_Utc == null) {
			
		} else {
			SimpleDateFormat sdf;
			
			// The pattern is chosen by length: 8 is date only, 15 is date and time, and any other
			// length is parsed as date, time and 'Z'.
			if (a_Utc.length() == 8) { // 20071004
				sdf = new SimpleDateFormat("yyyyMMdd");
				// Date-only values are always read as GMT midnight, whatever zone is passed.
				// "20071004" gives 2007-10-04T00:00Z.
				a_TimeZone = null;
			} else if (a_Utc.length() == 15) { // 20071004T105550
				sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			} else { // 20071004T105550Z
				sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
			}
			
			
            if (a_TimeZone != null) {
            	sdf.setTimeZone(a_TimeZone);
    		} else {
    			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
    		}
            
            // Text that does not parse gives null.
            try {
				result = sdf.parse(a_Utc);
			} catch (ParseException e) {
			}
		}
		return result;
	}
	
	/**
	 * This method converts a timestamp to an UTC format date (GMT)
	 *
	 * @param a_Time The time in milliseconds since January 1, 1970 UTC
	 * @return A RFC2445 String format date
	 */
	public static String toUtc(long a_Time) {
		return toUtc(a_Time, null);
	}
	
	/**
	 * This method shows soft keyboard
	 * @param a_Context The context invoking this function. 
	 * @param a_View The view on which the keyboard when showing should give its focus. 
	 */
	public static void showKeyBoard(Context a_Context, View a_View) {
		if (a_Context == null || a_View == null) {
			return;
		}
		
		// Any failure, such as a missing input method service, is swallowed and only logged in
		// debug builds.
		try {
			InputMethodManager imm = (InputMethodManager) a_Context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(a_View, 0);
		} catch (Exception ex) {
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "search", ex);
		}
	}
	
	/**
	 * This method hides  soft keyboard
	 * @param a_Context The context invoking this function. 
	 * @param a_View The view from which the keyboard when hiding should withdraw its focus. 
	 */
	public static void hideKeyBoard(Context a_Context, View a_View) {
		if (a_Context == null || a_View == null) {
			return;
		}
		
		try {
			InputMethodManager imm = (InputMethodManager) a_Context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(a_View.getWindowToken(), 0);
		} catch (Exception ex) {
			if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "search", ex);
		}
	}
	
	public static void dumpHprofDataToSd()
	{
		// The file is named after the current time in milliseconds, for example
		// "1200000000000.hprof". It needs write access to external storage.
		File heapDumpFile = new File(Environment.getExternalStorageDirectory(), "" + System.currentTimeMillis());
		String heapDumpPath = heapDumpFile.getAbsolutePath() + ".hprof";
		Log.w("PHONEBOOK", TAG +"Dumping the heap to " + heapDumpPath);
		try {
			Debug.dumpHprofData(heapDumpPath);
		} catch (IOException e) {
			Log.e("PHONEBOOK", TAG + "Cannot dump the heap", e);
		}
	}
	
	/**
	 * This method checks if the given string is a email adr
	 * @param a_Str the string to check if it is a valid email adr.
	 * @return true  if the string contains an '@'.
	 */
	public static boolean isEmailAdr(String a_Str) {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "isEmailAdr = " + a_Str);
		
		// A null or empty string gives false. Any string containing '@' gives true, even "a@".
		if (!TextUtils.isEmpty(a_Str)) {
			if (a_Str.contains("@")) {
				if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "isEmailAdr this is a email adr");
				return true;
			}
		} else {
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "isEmailAdr empty");
		}
		
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "isEmailAdr return true");
		return false;
	}
}
