package com.dalvato.phonebook.contact.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Follows the app from screen to screen under Robolectric: starts the activity another one
 * started, and waits for the work an AsyncTask hands back to the main thread.
 */
final class ScreenHost
{
    interface Condition
    {
        boolean holds();
    }

    private ScreenHost()
    {
    }

    static <T extends Activity> T start(Class<T> a_Type, Intent a_Intent)
    {
        T activity = Robolectric.buildActivity(a_Type, a_Intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** the activity a_From started last, created and resumed */
    static Activity next(Activity a_From) throws ClassNotFoundException
    {
        Intent intent = shadowOf(a_From).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return start(type, intent);
    }

    /** idles the main looper until a_Condition holds (background tasks post their results there) */
    static void waitFor(Condition a_Condition) throws InterruptedException
    {
        for (int i = 0; i < 500 && !a_Condition.holds(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
