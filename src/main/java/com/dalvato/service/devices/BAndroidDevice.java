/*
 * Reports the device manufacturer and model as lower-case Build strings, picking the field by
 * platform level. It also converts birthdays between epoch milliseconds and "yyyy-MM-dd" text for
 * subclasses, using one formatter held per instance.
 */
package com.dalvato.service.devices;

import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BAndroidDevice {

    private final static String FORMAT_SHORT = "yyyy-MM-dd";

    private static final String TAG = "BAndroidDevice - ";
    private final SimpleDateFormat mFormat = new SimpleDateFormat(FORMAT_SHORT);

    public static class BAndroidDevice20 {
        public static String getDeviceManufacturer() {
            return android.os.Build.MANUFACTURER.toLowerCase();
        }
    }

    private static String getDeviceManufacturer20() {
        return BAndroidDevice20.getDeviceManufacturer();
    }

    private static String getDeviceModel20() {
        return android.os.Build.MODEL.toLowerCase();
    }
    
    private static String getDeviceManufacturer15() {
        return android.os.Build.BRAND.toLowerCase();
    }

    private static String getDeviceModel15() {
        return android.os.Build.MODEL.toLowerCase();
    }
    
    /**
     * From ECLAIR on, MANUFACTURER is read through the nested class, and older platforms fall back
     * to BRAND. The SDK string is parsed as an integer on every call.
     */
    public static String getDeviceManufacturer() {
        return (Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR) ? getDeviceManufacturer20() : getDeviceManufacturer15();
    }

    public static String getDeviceModel() {
        return (Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.ECLAIR) ? getDeviceModel20() : getDeviceModel15();
    }
        
    /**
     * Formats in the default time zone, so 0 becomes "1970-01-01" only where that zone is UTC or
     * ahead of it.
     */
    protected String birthdayToDateFormat(final long a_Time) {
        return mFormat.format(new Date(a_Time));
    } 

    /**
     * A string that fails to parse yields 0, the same value as the epoch itself; "2000-01-31"
     * yields midnight of that day in the default zone.
     */
    protected long birthdayFromDateTimeFormat(final String a_Birthday) {
        long l_Time = 0;
        try {
            final Date date = mFormat.parse(a_Birthday); 
            l_Time = date.getTime();
        } catch (ParseException e) {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "error parsing birthday");
        }
        return l_Time;
    }        

    /**
     * return true if the phone support the display orientation of the surface of the camera 
     */
    public boolean supportCameraDisplayOrientation() {
        return (Integer.parseInt(android.os.Build.VERSION.SDK) >= android.os.Build.VERSION_CODES.FROYO);
    }
}
