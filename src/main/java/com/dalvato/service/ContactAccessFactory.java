/*
 * Picks which contact access class to build, from the platform SDK level in Build.VERSION.SDK.
 */
package com.dalvato.service;

import android.content.Context;
import android.os.Build;

public class ContactAccessFactory
{
    public static ContactAccess create(Context a_Context)
    {
        // The SDK string is parsed as an integer: level 5 or higher gives ContactAccess20, lower
        // gives ContactAccess15.
        return (Integer.parseInt(Build.VERSION.SDK) >= 5) ? new ContactAccess20(a_Context) : new ContactAccess15(a_Context);
    }

}
