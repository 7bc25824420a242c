/*
 * Supplies identity strings for the device and the app. The device id comes from the telephony
 * service, or, when Build.MODEL equals google_sdk ignoring case, from the user id that UserTools
 * reads through the content resolver. The version code and version name both come from the package
 * manager's entry for this package. All methods are static and share only constants.
 */
package com.dalvato.phonebook.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.provider.UserTools;

public class GenTools {

	@SuppressWarnings("unused")
	private static final String TAG = "GenTools - ";
	
	private static final String GOOGLE_SDK = "google_sdk";
	
	public static String getDeviceID(Context a_Context)
	{
		String oDeviceId = null;
		// A null context yields null after a debug log instead of throwing.
		if (a_Context == null ) {
        	if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG+"getDeviceID FAILED no context defined ");
		} else {
			// On the emulator, use the user id instead of the telephony device id
			if (Build.MODEL!=null && Build.MODEL.equalsIgnoreCase(GOOGLE_SDK))
			{
				oDeviceId = UserTools.getUserId(a_Context.getContentResolver());
			}
			else
			{
				TelephonyManager telephonyManager = (TelephonyManager) a_Context.getSystemService(Context.TELEPHONY_SERVICE);
				oDeviceId = telephonyManager.getDeviceId();
			}
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG+"getDeviceID = " + oDeviceId);
		}
		return oDeviceId;
	}

	public static String getVersionCode(Context a_Context){
		String version = "";
		PackageManager manager = a_Context.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(a_Context.getPackageName(), 0);
			// The int versionCode becomes text, e.g. 42 gives "42". If the lookup fails, the empty
			// string is returned.
			version = Integer.toString(info.versionCode);
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
	public static String getVersionName(Context a_Context) {
		String version = "";
		PackageManager manager = a_Context.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(a_Context.getPackageName(), 0);
			// On NameNotFoundException the empty string default is kept.
			version = info.versionName;
		} catch(PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

}
