package com.dalvato.maps.engine;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * This class retrieves the last known location
 */
public class BLocationManager {
	
	private static final String TAG = "BLocationManager - ";
	/**
	 * Ten minutes in milliseconds (10 * 60 * 1000 = 600000). A fix at least this old counts as no
	 * fix.
	 */
	private static final int MAX_LOCATION_OLDNESS = 10 * 60 * 1000;
	
	/**
	 * Retrieves the current location. If no recent location is known, location updates are requested on the
	 * given listener.
	 * 
	 * @param context
	 *            the Context to be used for retrieving system service
	 */
	public static void retrieveCurrentLocation(Context context, LocationListener locationListener) {
		Location location = null;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		if (locationManager != null) {
			// GPS is tried first. The network provider is asked only when GPS has no recent fix.
			location = getAvailableLocation(locationManager, LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = getAvailableLocation(locationManager, LocationManager.NETWORK_PROVIDER);
			}
			
			// Updates are requested only when neither provider has a recent fix, and never with a
			// null listener. A found location is delivered to the listener, because this method returns nothing.
			if ((location == null) && (locationListener != null)) {
				if (AppConfig.DEBUG)
					Log.d("PHONEBOOK", TAG + "location null or too old, requesting location update");
				// Both providers report to the same listener, so it may get fixes from either. A
				// disabled provider is skipped.
				requestLocationUpdates(locationManager, LocationManager.GPS_PROVIDER, locationListener);
				requestLocationUpdates(locationManager, LocationManager.NETWORK_PROVIDER, locationListener);
			} else if ((location != null) && (locationListener != null)) {
				locationListener.onLocationChanged(location);
			}
		}
		if (location != null && AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "location found: " + location.getLatitude() + ", " + location.getLongitude());
	}

	private static Location getAvailableLocation(LocationManager locationManager, String providerName) {
		Location location = null;
		// Any exception, such as one for a provider this device lacks, is logged and gives null.
		try {
			location = locationManager.getLastKnownLocation(providerName);
			
			// Check the location's age
			if (location != null && (System.currentTimeMillis() - location.getTime()) < MAX_LOCATION_OLDNESS) {
				if (AppConfig.DEBUG)
					Log.d("PHONEBOOK", TAG + "found recent location with " + providerName + " provider");
			}
			else {
				// A missing fix and a stale fix both give null, so callers treat them alike.
				location = null;
			}
		} catch (Exception e) {
			if (AppConfig.DEBUG)
				Log.w("PHONEBOOK", TAG + providerName + " provider doesn't exist " + e);
		}
		return location;
	}
	
	private static boolean requestLocationUpdates(LocationManager locationManager, String providerName, LocationListener locationListener) {
		boolean requested = false;
		try {
			if (locationManager.isProviderEnabled(providerName)) {
				// minTime 0 and minDistance 0 ask for every update the provider produces.
				locationManager.requestLocationUpdates(providerName, 0, 0, locationListener);
				requested = true;
				if (AppConfig.DEBUG)
					Log.w("PHONEBOOK", TAG + providerName + " provider registered");
			}
		} catch (Exception e) {
			if (AppConfig.DEBUG)
				Log.w("PHONEBOOK", TAG + providerName + " provider doesn't exist " + e);
		}
		return requested;
	}
}
