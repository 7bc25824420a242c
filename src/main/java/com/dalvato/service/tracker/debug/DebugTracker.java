/*
 * Implements ITracker without sending anything: each tracking call only writes its name and
 * arguments to the debug log under the PHONEBOOK tag, and only when AppConfig.DEBUG is true.
 * dispatch returns true in every case.
 */
package com.dalvato.service.tracker.debug;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.tracker.ITracker;

import java.util.Map;

public class DebugTracker implements ITracker
{
    private static final String LOG_TAG="PHONEBOOK";

    private static final String TAG="DebugTracker - ";

    public boolean dispatch() {
        if (AppConfig.DEBUG) {
            Log.d(LOG_TAG, TAG+"dispatch()");
        }
        return true;
    }

    public void event(String category, String action, String label, int value) {
        if (AppConfig.DEBUG) {
            Log.d(LOG_TAG, TAG+"event : "+category+", "+action+", "+label+", "+value);
        }
    }

    public void pageView(String pageURL) {
        if (AppConfig.DEBUG) {
            Log.d(LOG_TAG, TAG+"pageView : "+pageURL);
        }
    }

    @SuppressWarnings("unchecked")
    public void start(Object context) {
        if (AppConfig.DEBUG) {
            Log.d(LOG_TAG, TAG+"start()");
        }
    }

    public void stop() {
        if (AppConfig.DEBUG) {
            Log.d(LOG_TAG, TAG+"stop()");
        }
    }

    /**
     * Reads nothing from the map, so configuring this tracker cannot fail.
     */
    public boolean setParam(Map a_ConfigParams) {
        return true;
    }

}
