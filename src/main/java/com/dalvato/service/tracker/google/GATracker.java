/*
 * Adapts ITracker to the Google Analytics tracker singleton, passing page views, events, start,
 * stop and dispatch straight to it and adding debug log lines when AppConfig.DEBUG is true. Calls
 * have an order: setParam stores the account id from the "valuekey" entry, and start later hands
 * that id to the library, so calling start first passes null.
 */
package com.dalvato.service.tracker.google;

import android.content.Context;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalvato.app.AppConfig;
import com.dalvato.service.tracker.ITracker;

import java.util.Map;

public class GATracker implements ITracker
{
    private static final String LOG_TAG="PHONEBOOK";

    private static final String TAG="GATracker - ";

    private GoogleAnalyticsTracker mTracker;

    private String mID;

    public GATracker () {
        mTracker = GoogleAnalyticsTracker.getInstance();
    }

    public boolean dispatch() {
        boolean result = mTracker.dispatch();

        if (AppConfig.DEBUG) {
            Log.d(LOG_TAG, TAG+"dispatch() : "+result);
        }

        return result;
    }

    public void event(String category, String action, String label, int value) {
        mTracker.trackEvent(
                    category,
                    action,
                    label,
                    value);
    }

    public void pageView(String pageURL) {
        mTracker.trackPageView(pageURL);

        if (AppConfig.DEBUG) {
            Log.d(LOG_TAG, TAG+"pageView : "+pageURL);
        }
    }

    @SuppressWarnings("unchecked")
    public void start(Object context) {
        // The argument must be an Android Context; anything else throws ClassCastException here.
        Context ctxt = (Context)context;
        mTracker.start(mID, ctxt);
        if (AppConfig.DEBUG) {
            Log.d(LOG_TAG, TAG+"start() mID "+mID);
        }
    }

    public void stop() {
        mTracker.stop();

        if (AppConfig.DEBUG) {
            Log.d(LOG_TAG, TAG+"stop()");
        }

    }

    public boolean setParam(Map a_ConfigParams) {
        boolean result=true;

        // On a missing key, returns false and leaves mID at its earlier value, which is null if it
        // was never set.
        String id=(String)a_ConfigParams.get("valuekey");
        if (id==null) {
            if (AppConfig.DEBUG) {
                Log.w(LOG_TAG, TAG+"key param is missing");
            }
            result=false;
        } else {
            mID=id;
        }
        return result;
    }

}
