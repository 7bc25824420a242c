/*
 * Collects device and app facts into a string map under short keys (mdl, idclient, cn, apvr, lng,
 * os) that XitiTracker.buildUrl copies into hit URLs. The constructor reads every value once. Each
 * read has its own try/catch, so one failing read only drops its key and the rest are still
 * filled. Values pass through removeSpaces, which deletes spaces and lowercases.
 */
package com.dalvato.service.tracker.xiti;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

public class XitiPhoneInformation extends HashMap<String, String>
{
    private static final String LOG_TAG= "PHONEBOOK";

    private static final String TAG= "XitiPhoneInformation";

    public XitiPhoneInformation(Context context) {
        // mdl
        try {
            put("mdl", removeSpaces(Build.MODEL));
        } catch (Throwable t) {
            if (AppConfig.DEBUG) {
                Log.e(LOG_TAG, TAG+"Unable to get Model", t);
            }
        }
        
        // idClient/device id
        try {
            String device= Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
            // If ANDROID_ID is null, removeSpaces returns null and the key maps to null; buildUrl
            // then skips that key.
            put("idclient", removeSpaces(device));
        } catch (Throwable t) {
            if (AppConfig.DEBUG) {
                Log.e(LOG_TAG, TAG+"Unable to get client id", t);
            }
        }

        // cn
        try {
            WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // Reports whether the Wi-Fi radio is enabled, not which network is actually in use;
            // any other state is labelled gsm.
            if(wifi.isWifiEnabled()) {
                put("cn", "wifi");
            } else {
                put("cn", "gsm");
            }
        } catch (Throwable t) {
            if (AppConfig.DEBUG) {
                Log.e(LOG_TAG, TAG+"Unable to get wifi state", t);
            }
        }
        
        // Application version
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            String a = "[";
            String b = removeSpaces(packageInfo.versionName);
            String c = "]";
            // Brackets are added after spaces are removed, so a version name of "1.2 Beta" gives
            // "[1.2beta]".
            String version = a+b+c;
            put("apvr", version);
        } catch (Throwable t) {
            if (AppConfig.DEBUG) {
                Log.e(LOG_TAG, TAG+"Unable to get application version", t);
            }
        }
        
        // Locale
        try {
            put("lng", removeSpaces(Locale.getDefault().toString()));
        } catch (Throwable t) {
            if (AppConfig.DEBUG) {
                Log.e(LOG_TAG, TAG+"Unable to get Locale", t);
            }
        }

        // os
        try {
            String a = "[android]-[";
            String b = Build.VERSION.RELEASE;
            String c = "]";
            // Here the whole bracketed string is normalized; release "4.0.3" yields
            // "[android]-[4.0.3]".
            String osvr =  removeSpaces(a+b+c);
            put("os", osvr);
        } catch (Throwable t) {
            if (AppConfig.DEBUG) {
                Log.e(LOG_TAG, TAG+"Unable to get os version", t);
            }
        }
    }

    private static String removeSpaces(String in) {
        if(in == null) 
            return null;
        if("".equals(in))
            return in;
        // Splits only on the space character, so tabs and other whitespace stay; "Ab Cd" becomes
        // "abcd" after lowercasing.
        StringTokenizer st = new StringTokenizer(in, " ", false);
        StringBuffer t = new StringBuffer();
        while(st.hasMoreElements()) {
            t.append(st.nextElement());
        }
        return t.toString().toLowerCase();
    }
}
