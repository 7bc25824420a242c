/*
 * Builds the tracker list from configuration. Each entry of the map given to init names a class
 * under valueclass. That class is loaded by reflection and created with its no-arg constructor,
 * and the instance is kept only if its setParam accepts that entry's settings. Entries that lack
 * valueclass, or whose class cannot be found or created, are skipped, and the error is logged only
 * in debug builds.
 */
package com.dalvato.service.tracker;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.tracker.debug.DebugTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Factory to build trackers
 *
 */
public class TrackerFactory {

	/**
	 * Static and replaced by each constructor call, so every instance returns the list of the most
	 * recently constructed factory.
	 */
	protected static ArrayList trackers = null;

	public TrackerFactory() {
		trackers = new ArrayList<ITracker>();
		if (AppConfig.DEBUG) {
			// In debug builds a DebugTracker heads the list, before any configured tracker.
			trackers.add(new DebugTracker());
		}
	}

	public ArrayList getTrackers() {
		return trackers;
	}

	private static final String TAG = "TrackerFactory - ";
	public static final String TRACKER_PREFIX = "Tracker_";
	public static final String KEY_PREFIX = "Key_";
	public void init(Map aConfigParams) {
		Iterator keys = aConfigParams.keySet().iterator();
		while (keys.hasNext()) {
			String providerId = (String)keys.next();
			Map settings = (Map)aConfigParams.get(providerId);
			String className = (String)settings.get("valueclass");
			ITracker trackerInstance = null;
			if (className != null) {
				Class providerClass = null;
				try {
					providerClass = Class.forName(className);
				} catch (ClassNotFoundException e) {
					if(AppConfig.DEBUG) {
						Log.e("PHONEBOOK", TAG, e);
					}
				}
				if (providerClass != null) {
					try {
						trackerInstance = (ITracker)providerClass.newInstance();
					} catch (IllegalAccessException e) {
						if (AppConfig.DEBUG) {
							Log.e("PHONEBOOK", TAG, e);
						}
					} catch (InstantiationException e) {
						if (AppConfig.DEBUG) {
							Log.e("PHONEBOOK", TAG, e);
						}
					}
					if (trackerInstance != null) {
						// setParam returning false means a parameter is missing, so the tracker is
						// left out.
						if (trackerInstance.setParam(settings)) {
							trackers.add(trackerInstance);
						}else {
							if (AppConfig.DEBUG) {
								Log.w("PHONEBOOK", TAG + "SKIP - a parameter is missing for " + providerId);
							}
						}
					}

				}
			}
		}
	}
}
