/*
 * Routes page views and events from anywhere in the app to a list of ITracker instances through
 * broadcasts, and batches their dispatch. The static pageView, event and setTrackingEnable helpers
 * only send broadcast intents. onStart registers a receiver for the enabling action. If the stored
 * preference allows tracking, it also registers a receiver for page and event actions and starts
 * each tracker. Each received track runs on its own thread into the synchronized pageView or
 * event, which forward it to every tracker and count tracks until mBufferSize triggers dispatch.
 * onDestroy flushes, stops trackers and unregisters.
 */
package com.dalvato.service.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.tools.PreferencesManager;
import com.dalvato.tools.VersionTools;

import java.util.List;
import java.util.Map;

public class TrackManager extends BAbstractServiceComponent {

	protected static final String TAG = "TrackManager - ";

	public static final String PREFIX = "com.dalvato.phonebook.TrackManager.";

	/**
	 * param key for track enabling flag
	 */
	public static final String PARAM_TRACK_ENABLING = PREFIX + "msg.trackanabling";

	/**
	 * param key for track page url
	 */
	public static final String PARAM_PAGE_URL = PREFIX + "msg.pageurl";

	/**
	 * param key for track event category
	 */
	public static final String PARAM_EVENT_CATEGORIE = PREFIX + "msg.eventcategorie";

	/**
	 * param key for track event action
	 */
	public static final String PARAM_EVENT_ACTION = PREFIX + "msg.eventaction";

	/**
	 * param key for track event label
	 */
	public static final String PARAM_EVENT_LABEL = PREFIX + "msg.eventlabel";

	/**
	 * param key for track event value
	 */
	public static final String PARAM_EVENT_VALUE = PREFIX + "msg.eventvalue";

	/**
	 * some value to serialize the enabling flag
	 */
	public static final String PREFS_NAME = "preferences_tracking";
	public static final String TRACKING_ENABLE = "TrackingEnable";
	private static final boolean DEFAULT_TRACKING_ENABLE = true;

	/**
	 * track enabling action
	 */
	public static final String ACTION_TRACK_ENABLING = PREFIX + "action.trackenabling";
	/**
	 * track page action
	 */
	public static final String ACTION_TRACK_PAGE = PREFIX + "action.trackpage";
	/**
	 * track event action
	 */
	public static final String ACTION_TRACK_EVENT = PREFIX + "action.trackevent";

	private static final int DEFAULT_BUFFER_SIZE = 10;


	protected Context mContext = null;
	/**
	 * Tracks forwarded since the last dispatch; only dispatch resets it.
	 */
	private int count = 0;

	private String prefix;
	/**
	 * Dispatch threshold read in onCreate; it stays 0 when no config parameters are given, and
	 * then every track dispatches at once.
	 */
	private int mBufferSize;

	private TrackerFactory trackerFactory = null;

	private List<ITracker> trackers = null;

	private boolean mbStarted = false;
	/**
	 * These flags keep each receiver from being registered or unregistered twice, since
	 * unregisterReceiver throws for a receiver that is not registered.
	 */
	private boolean mbRegistred = false;
	private boolean mbTrackRegistred = false;

	private TrackManagerBroadcastReceiver tmbr = null;

	public static void pageView(Context aContext, String url) {
		if(AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "page View: url=" + url);
		}
		Intent intent = new Intent(ACTION_TRACK_PAGE);
		intent.putExtra(PARAM_PAGE_URL, url);		
		// Takes effect only while a TrackManager is started with tracking enabled, because only
		// then is a receiver registered for this action.
		aContext.sendBroadcast(intent);
	}

	public static void event(Context aContext, String category, String action, String label, int value) {
		if(AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "Event: " + category + ", " + action + ", " + label + ", " + value);
		}
		Intent intent = new Intent(ACTION_TRACK_EVENT);
		// value travels as an int extra, and the receiver reads it back with -1 as the default
		// when it is absent.
		intent.putExtra(PARAM_EVENT_CATEGORIE, category)
		.putExtra(PARAM_EVENT_ACTION, action)
		.putExtra(PARAM_EVENT_LABEL, label)
		.putExtra(PARAM_EVENT_VALUE, value);
		aContext.sendBroadcast(intent);
	}

	public static void setTrackingEnable(Context aContext, boolean enable) {
		Intent intent = new Intent(ACTION_TRACK_ENABLING);
		intent.putExtra(PARAM_TRACK_ENABLING, enable);
		aContext.sendBroadcast(intent);
	}

	@Override
	public void onCreate(IServiceManager aServiceManager,
			ServiceParserConfig.TServiceParameters aConfigParams,
			Map aShareObjects) {
		this.mContext = aServiceManager.getContext();
		this.trackerFactory = new TrackerFactory();
		if (aConfigParams != null) {
			// Without a TrackBufferSize entry the threshold is DEFAULT_BUFFER_SIZE, so ten tracks
			// per dispatch.
			mBufferSize = aConfigParams.getInt("TrackBufferSize", DEFAULT_BUFFER_SIZE);
			// Must run before the first getTrackers call, which caches the factory's list.
			trackerFactory.init(aConfigParams.getParametersList("trackers"));
		}
	}

	@Override
	public void onUpgrade(int aOldApplicationVersionCode,
			int aNewApplicationVersionCode) {
	}

	@Override
	public void onDestroy() {
		if(AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onStop");
		}

		// Counted tracks are flushed and each tracker stopped before the enabling receiver is
		// removed.
		stopTracking();

		unregisterBroadcast();
		mbStarted = false;
	}

	@Override
	public void onStart(Object aBundleParams) {
		if(AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "onStart");
		}
		mbStarted = true;
		// The enabling receiver is registered even when tracking is disabled, so a later enable
		// broadcast can start tracking.
		registerBroadcast();

		startTracking();
	}

	private void newTrack() {
		if(AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "new track");
		}
		count ++;
		// Example: with mBufferSize 10, the tenth track since the last dispatch calls dispatch,
		// which resets count to 0.
		if (count >= mBufferSize) {
			dispatch();
		}
	}

	protected synchronized void pageView(String url) {
		// Builds android/<versionName>/url, so a url of home becomes android/<versionName>/home.
		StringBuilder prefUrl = new StringBuilder(getPrefix()); 
		prefUrl.append("/");
		prefUrl.append(url);
		for (ITracker tracker : getTrackers()) {
			tracker.pageView(prefUrl.toString());
		}
		newTrack();

	}

	protected synchronized void event(String category, String action, String label, int value) {
		for (ITracker tracker : getTrackers()) {
			tracker.event(category, action, label, value);
		}
		newTrack();
	}


	private void startTracking() {
		if (isTrackingEnable(mContext)) {
			// A new receiver is built on each start because unregisterTrackingBroadcast sets tmbr
			// to null.
			tmbr = new TrackManagerBroadcastReceiver();
			registerTrackingBroadcast();
			for (ITracker tracker : getTrackers()) {
				tracker.start(mContext);
			}
		}
	}


	private synchronized void stopTracking() {
		// Unregistering first keeps new tracks from arriving while the remaining count is flushed
		// and the trackers stop.
		unregisterTrackingBroadcast();
		// Flushes only when tracks were counted since the last dispatch.
		if (count >0) {
			dispatch();
		}
		for (ITracker tracker : getTrackers()) {
			tracker.stop();
		}
	}


	private void registerBroadcast() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "registerBroadcast() " + mbRegistred);
		}
		if (!mbRegistred) {
			mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_TRACK_ENABLING));
			mbRegistred = true;
		}
	}


	private void registerTrackingBroadcast() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "registerTrackingBroadcast() " + mbTrackRegistred);
		}
		if (!mbTrackRegistred) {
			IntentFilter filter = new IntentFilter(ACTION_TRACK_PAGE);
			filter.addAction(ACTION_TRACK_EVENT);
			mContext.registerReceiver(tmbr, filter);
			mbTrackRegistred = true;
		}
	}

	private void unregisterBroadcast() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "unregisterBroadcast() " + mbRegistred);
		}
		if (mbRegistred) {
			mContext.unregisterReceiver(mBroadcastReceiver);
			mbRegistred = false;
		}
	}

	private void unregisterTrackingBroadcast() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "unregisterTrackingBroadcast() " + mbTrackRegistred);
		}
		if (mbTrackRegistred) {			
			mContext.unregisterReceiver(tmbr);
			tmbr = null;
			mbTrackRegistred = false;
		}
	}

	private synchronized void dispatch() {
		for (ITracker tracker : getTrackers()) {
			tracker.dispatch();
		}
		count = 0;
	}

	@Override
	public boolean isStarted() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "isStarted mbStarted " + mbStarted);
		}
		return mbStarted;
	}

	@Override
	public List<IDatabaseComponent> getDatabaseComponents() {
		return null;
	}

	@Override
	public ShareObject getShareObject() {
		return null;
	}

	@Override
	public Object onBind(Object aIntent) {
		return null;
	}

	public static boolean isTrackingEnable(Context mContext) {
		return PreferencesManager.getBoolean(mContext, PREFS_NAME, TRACKING_ENABLE, DEFAULT_TRACKING_ENABLE);
	}

	private void setTrackingEnable(boolean aIsEnable) {
		// Reads the previous value before writing so trackers are started or stopped only on a
		// real change.
		boolean old = PreferencesManager.getBoolean(mContext, PREFS_NAME, TRACKING_ENABLE, DEFAULT_TRACKING_ENABLE);
		PreferencesManager.setBoolean(mContext, PREFS_NAME, TRACKING_ENABLE, aIsEnable);
		// XOR is true only when the value changes: old true and new false leads to stopTracking,
		// while true followed by true does nothing.
		if (old ^ aIsEnable) {
			if (aIsEnable) {
				startTracking();
			} else {
				stopTracking();
			}

		}
	}

	private String getPrefix() {
		if (prefix == null || prefix.equals("")) {
			// Computed once and cached; a null or empty prefix is rebuilt on the next call.
			prefix = "android/" + VersionTools.getVersionName(mContext);
		}
		return prefix;

	}

	private class TrackManagerBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent a_Intent) {
			final Intent oIntent = a_Intent;
			// Each broadcast is handled on a new thread so onReceive returns at once; the
			// synchronized pageView and event methods serialise the tracker calls.
			Thread t = new Thread () {
				@Override
				public void run() {
					if (oIntent.getAction().equalsIgnoreCase(ACTION_TRACK_PAGE)) {
						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK", TAG + "onReceive(): action track page");
						}	
						String url = oIntent.getStringExtra(PARAM_PAGE_URL);
						// Page views with an empty or missing URL are dropped.
						if (!TextUtils.isEmpty(url)) {
							pageView(url);
						}
					} else if (oIntent.getAction().equalsIgnoreCase(ACTION_TRACK_EVENT)) {
						if (AppConfig.DEBUG) {
							Log.d("PHONEBOOK", TAG + "onReceive(): action track event");
						}	
						String category = oIntent.getStringExtra(PARAM_EVENT_CATEGORIE);
						String action = oIntent.getStringExtra(PARAM_EVENT_ACTION);
						String label = oIntent.getStringExtra(PARAM_EVENT_LABEL);
						// A missing value extra reads as -1.
						int value = oIntent.getIntExtra(PARAM_EVENT_VALUE, -1);
						// Events are dropped when the label is empty, even if category and action
						// are set.
						if (!TextUtils.isEmpty(label)) {
							event(category, action, label, value);
						}
					} 
				}
			};
			t.start();
		}
	}

	private synchronized List<ITracker> getTrackers() {
		if (trackers == null) {
			// Caches the factory's list reference on first use.
			trackers = trackerFactory.getTrackers();
		}
		return trackers;
	}

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent a_Intent) {
			if (a_Intent.getAction().equalsIgnoreCase(ACTION_TRACK_ENABLING)) {
				// An intent without the extra counts as enable, matching the preference default.
				boolean enable = a_Intent.getBooleanExtra(PARAM_TRACK_ENABLING, DEFAULT_TRACKING_ENABLE);
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "onReceive(): action track enabling : " + enable);
				}	
				setTrackingEnable(enable);
			} 
		}
	};
}
