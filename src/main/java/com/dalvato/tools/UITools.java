package com.dalvato.tools;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.lang.reflect.Method;

/**
 * UI Tools
 * Provides tools for transitions
 */
public class UITools
{
	/**
	 * Debug tag
	 */
	private static final String TAG = "UITools - ";
	
    /**
     * Add a transition animation between Activities on API level 5+
     * 
     * @param a_Activity the Current Activity (the activity that will disappear)
     * @param a_EnterInAnim pointer to the destination animation (in)
     * @param a_ExitOutAnim pointer to the destination animation (out)
     */
    public static void overrideTransition(Activity a_Activity, int a_EnterInAnim, int a_ExitOutAnim)
    {
        if (null == a_Activity)
        {
        	if (AppConfig.DEBUG)
            {
                Log.d("PHONEBOOK", TAG + "overrideTransition FAILED no context defined ");
            }
            return;
        }
        // Build.VERSION.SDK holds the API level as a string; ECLAIR is level 5.
        if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR)
        {
            try
            {
            	// Does the same function as the following > a_Activity.overridePendingTransition(a_EnterInAnim, a_ExitOutAnim); // API5
                Class<?> myClass = Class.forName("android.app.Activity");
                // Looked up by reflection so this class still loads and runs on platforms below
                // level 5, where the method does not exist.
                Method myMethod = myClass.getDeclaredMethod("overridePendingTransition", int.class, int.class);
                myMethod.invoke(a_Activity, a_EnterInAnim, a_ExitOutAnim);
            } catch (Exception e)
            {
                // Any failure only loses the custom animation, and the default transition is used.
                e.printStackTrace();
            }
        }
    }
}
