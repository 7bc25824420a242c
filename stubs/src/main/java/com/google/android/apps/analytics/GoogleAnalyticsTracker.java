package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Analytics SDK v1 tracker (an analytics service, not served by any
 * registry): keeps the hits of the started account in memory and drops them on dispatch; nothing
 * is sent anywhere.
 */
public class GoogleAnalyticsTracker {

	private static GoogleAnalyticsTracker sInstance;

	private String mAccountId;

	private final List<String> mHits = new ArrayList<String>();

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleAnalyticsTracker();
		}
		return sInstance;
	}

	public synchronized void start(String a_AccountId, Context a_Context) {
		mAccountId = a_AccountId;
	}

	public synchronized void trackPageView(String a_PageUrl) {
		if (mAccountId != null) {
			mHits.add("page " + a_PageUrl);
		}
	}

	public synchronized void trackEvent(String a_Category, String a_Action, String a_Label, int a_Value) {
		if (mAccountId != null) {
			mHits.add("event " + a_Category + "/" + a_Action + "/" + a_Label + "/" + a_Value);
		}
	}

	/**
	 * @return true when hits were pending
	 */
	public synchronized boolean dispatch() {
		boolean pending = !mHits.isEmpty();
		mHits.clear();
		return pending;
	}

	public synchronized void stop() {
		mAccountId = null;
		mHits.clear();
	}
}
