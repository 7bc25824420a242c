package com.dalvato.service.location;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.BServiceManager;

import java.util.Locale;

/**
 * This class will use Android Location API to return the geographic location.
 * 
 */
public abstract class BPlaceManager extends BServiceManager {

	private static final String TAG = "PlaceManager - ";

	/**
	 * Default minimum time between updates, in milliseconds (60000 = one minute). The
	 * four-argument constructor replaces it.
	 */
	private long mLocationUpdateIntervall = 60000;

	/**
	 * Default minimum distance between updates, in meters.
	 */
	private long mLocationUpdateDistance = 100;

	/**
	 * Prefer GPS above Network location
	 */
	private boolean mUseGPSProvider = false;

	/**
	 * Used to inform any listener that Geocoding is finish (used by locateMe
	 * mechanism)
	 */
	private Listener mPlaceListener = null;

	/**
	 * Used to work with location framework
	 */
	private LocationManager mLocationManager = null;

	/**
	 * Used to manage whether locateMe mechanism is started or not
	 */
	private boolean mLocateMeStarted = false;

	/**
	 * Used received informations from Android Location API
	 */
	private Address mAddress = null;

	/**
	 * Order number given to each location fix, and the one of the stored address
	 */
	private long mRequestSeq = 0;
	private long mAppliedSeq = 0;

	/**
	 * This handler will be called when Geocoding is finish (used by locateMe
	 * mechanism)
	 */
	private Handler mHandler = new Handler() {

		// dispatchMessage is overridden instead of handleMessage, so every message posted here
		// reaches the listener, whatever its code. The handler is created while this object is
		// built, so the listener calls run on that thread's looper.
		@Override
		public void dispatchMessage(Message a_Message) {
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", BPlaceManager.TAG + "dispatchMessage "
						+ "(getAddress finished)");

			// A result that arrives after stopLocateMe is not reported, because the flag is false
			// by then. setAddress has still stored the address.
			if (mPlaceListener != null && mLocateMeStarted) {
				// For locateMe
				mPlaceListener.onLocationChanged();
				mPlaceListener.onFinishLocateMe();
			}
		}
	};

	/**
	 * GPS notification listener
	 */
	private LocationListener mGPSLocationListener = new LocationListener() {

		/**
		 * Called when the location has changed.
		 * 
		 * @param location
		 *            The new location as a Location object.
		 */
		public void onLocationChanged(Location location) {
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", BPlaceManager.TAG
						+ "mGPSLocationListener onLocationChanged");

			if (location != null) {
				BPlaceManager.this.onLocationChanged(location.getLatitude(),
						location.getLongitude());
			} else {
				if (AppConfig.DEBUG)
					Log
							.d("PHONEBOOK", BPlaceManager.TAG
									+ "mGPSLocationListener onLocationChanged invalid pamareter");
			}
		}

		public void onStatusChanged(String provider, int status,
				Bundle extras) {

			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", BPlaceManager.TAG
						+ "mGPSLocationListener onStatusChanged");

			// When GPS is the preferred provider, losing it registers network updates as a backup,
			// and AVAILABLE removes that backup again. When network is preferred, GPS status
			// changes do nothing here.
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				if (AppConfig.DEBUG)
					Log
							.w("PHONEBOOK",
									BPlaceManager.TAG
											+ "mGPSLocationListener onStatusChanged OUT_OF_SERVICE or TEMPORARILY_UNAVAILABLE");

				if (mUseGPSProvider) {
					mLocationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER,
							mLocationUpdateIntervall, mLocationUpdateDistance,
							mNetworkLocationListener);
				}
				break;

			case LocationProvider.AVAILABLE:
				if (AppConfig.DEBUG)
					Log.w("PHONEBOOK", BPlaceManager.TAG
							+ "mGPSLocationListener onStatusChanged AVAILABLE");
				if (mUseGPSProvider) {
					mLocationManager.removeUpdates(mNetworkLocationListener);
				}
				break;
			}
		}

		/**
		 * Called when the provider is disabled by the user.
		 * 
		 * @param provider
		 *            the name of the location provider that is now disabled
		 */
		public void onProviderDisabled(String provider) {
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", BPlaceManager.TAG
						+ "mGPSLocationListener onProviderDisabled");

			// The user turning GPS off starts the same network backup as an outage does.
			if (mUseGPSProvider) {
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						mLocationUpdateIntervall, mLocationUpdateDistance,
						mNetworkLocationListener);
			}
		}

		/**
		 * Called when the provider is enabled by the user.
		 * 
		 * @param provider
		 *            the name of the location provider that is now enabled
		 */
		public void onProviderEnabled(String provider) {
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", BPlaceManager.TAG
						+ "mGPSLocationListener onProviderEnabled");

			if (mUseGPSProvider) {
				mLocationManager.removeUpdates(mNetworkLocationListener);
			}
		}
	};

	/**
	 * Network notification listener
	 */
	private LocationListener mNetworkLocationListener = new LocationListener() {

		public void onLocationChanged(Location location) {
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", BPlaceManager.TAG
						+ "mNetworkLocationListener onLocationChanged");

			if (location != null) {
				BPlaceManager.this.onLocationChanged(location.getLatitude(),
						location.getLongitude());
			} else {
				if (AppConfig.DEBUG)
					Log
							.d("PHONEBOOK", BPlaceManager.TAG
									+ "mNetworkLocationListener onLocationChanged invalid pamareter");
			}
		}

		public void onStatusChanged(String provider, int status,
				Bundle extras) {
			// This mirrors the GPS listener. When network is preferred, losing it registers GPS as
			// a backup, and AVAILABLE removes it.
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				if (AppConfig.DEBUG)
					Log
							.w("PHONEBOOK",
									BPlaceManager.TAG
											+ "mNetworkLocationListener onStatusChanged OUT_OF_SERVICE or TEMPORARILY_UNAVAILABLE");

				if (!mUseGPSProvider) {
					mLocationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER,
							mLocationUpdateIntervall, mLocationUpdateDistance,
							mGPSLocationListener);
				}
				break;

			case LocationProvider.AVAILABLE:
				if (AppConfig.DEBUG)
					Log
							.w("PHONEBOOK", BPlaceManager.TAG
									+ "mNetworkLocationListener onStatusChanged AVAILABLE");
				if (!mUseGPSProvider) {
					mLocationManager.removeUpdates(mGPSLocationListener);
				}
				break;
			}
		}

		/**
		 * Called when the provider is disabled by the user.
		 * 
		 * @param provider
		 *            the name of the location provider that is now disabled
		 */
		public void onProviderDisabled(String provider) {
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", BPlaceManager.TAG
						+ "mNetworkLocationListener onProviderDisabled");

			if (!mUseGPSProvider) {
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER,
						mLocationUpdateIntervall, mLocationUpdateDistance,
						mGPSLocationListener);
			}
		}

		/**
		 * Called when the provider is enabled by the user.
		 * 
		 * @param provider
		 *            the name of the location provider that is now enabled
		 */
		public void onProviderEnabled(String provider) {
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", BPlaceManager.TAG
						+ "mNetworkLocationListener onProviderEnabled");

			if (!mUseGPSProvider) {
				mLocationManager.removeUpdates(mGPSLocationListener);
			}
		}
	};
	
	/**
	 * Listener to inform user when Geocoding finish (used by locateMe
	 * mechanism)
	 */
	public interface Listener {

		public void onLocationChanged();

		public void onFinishLocateMe();
	}

	/**
	 * Constructor - Will use network location provider
	 * 
	 */
	public BPlaceManager(Context a_Context) {
		super(a_Context);

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", BPlaceManager.TAG + "constructor");

		init();
	}

	/**
	 * Constructor with given provider
	 * 
	 * @param a_Context
	 * @param fineLocationAccuracy
	 *            if true GPS provider else Network provider
	 * @param locationUpdateIntervall
	 *            Minimum time interval between location updates, in
	 *            milliseconds
	 * @param locationUpdateDistance
	 *            Minimum distance between location updates, in meters
	 */
	public BPlaceManager(Context a_Context, boolean fineLocationAccuracy,
			long locationUpdateIntervall, long locationUpdateDistance) {
		super(a_Context);

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", BPlaceManager.TAG + "constructor " + "fineAccuracy="
					+ fineLocationAccuracy + "updateIntervall="
					+ locationUpdateIntervall + "updateDistance=" + locationUpdateDistance);

		// true makes GPS the primary provider, with network as the fallback. false makes network
		// primary, with GPS as the fallback.
		mUseGPSProvider = fineLocationAccuracy;
		mLocationUpdateIntervall = locationUpdateIntervall;
		mLocationUpdateDistance = locationUpdateDistance;

		init();
	}

	private void init() {
		// Without a context mLocationManager stays null. startLocateMe then does nothing, and
		// isLocationDetectionEnabled returns false.
		if (mContext != null)
			mLocationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);
		else {
			if (AppConfig.DEBUG)
				Log.e("PHONEBOOK", BPlaceManager.TAG + "PlaceManager failed no conext specified");
		}
	}

	/**
	 * @return The longitude
	 */
	public synchronized double getLongitude() {
		// Both a missing address and a real coordinate of 0 give 0, so callers cannot tell them
		// apart.
		return mAddress != null && mAddress.hasLongitude() ? mAddress
				.getLongitude() : 0;
	}

	/**
	 * @return The latitude
	 */
	public synchronized double getLatitude() {
		return mAddress != null && mAddress.hasLatitude() ? mAddress
				.getLatitude() : 0;
	}

	/**
	 * @return The street
	 */
	public synchronized String getStreet() {

		return (mAddress == null) ? null : mAddress.getThoroughfare();
	}

	/**
	 * @return The town
	 */
	public synchronized String getTown() {
		return (mAddress == null) ? null : mAddress.getLocality();
	}

	/**
	 * @return The state
	 */
	public synchronized String getState() {
		return (mAddress == null) ? null : mAddress.getAdminArea();
	}

	/**
	 * @return The country
	 */
	public synchronized String getCountry() {
		return (mAddress == null) ? null : mAddress.getCountryName();
	}

	/**
	 * @return The zipcode
	 */
	public synchronized String getZipcode() {
		return (mAddress == null) ? null : mAddress.getPostalCode();

	}

	/**
	 * 
	 * @param a_Listener
	 *            Listener to use, will be informed when address is found
	 *            (useful when locateMe mechanism is running)
	 */
	public void setListener(Listener a_Listener) {
		mPlaceListener = a_Listener;
	}

	/**
	 * @return a formated address (strett, town, state, country and zipcode)
	 */
	public synchronized String getFormatedAddress() {
		return PlaceTools.getFormatedAddressEx(getStreet(), getTown(),
				getState(), getCountry(), getZipcode());
	}

	/**
	 * @return Android address
	 */
	public synchronized Address getAddress() {
		return mAddress;
	}

	/**
	 * Used to set the android address
	 * 
	 * @param a_Address
	 *            Address to use as the current location
	 */
	protected synchronized void setAddress(Address a_Address) {
		// a_Address must not be null. The feature name is cleared on the passed object itself, so
		// the caller's Address is changed too.
		mAddress = a_Address;

		// Remove feature name
		// Usually featureName = streetNumber or featureName = streetName
		mAddress.setFeatureName(null);
	}

	/**
	 * Launch the Location detection
	 * 
	 */
	public void startLocateMe() {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", BPlaceManager.TAG + "startLocateMe");

		// The started flag stops a second call from registering listeners twice.
		if (mLocationManager != null && !mLocateMeStarted) {
			if (mUseGPSProvider) {
				mLocationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, mLocationUpdateIntervall,
						mLocationUpdateDistance, mGPSLocationListener);
			} else {
				mLocationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER,
						mLocationUpdateIntervall, mLocationUpdateDistance,
						mNetworkLocationListener);
			}

			// Get last know location.
			Location gpsloc = mLocationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location netloc = mLocationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			Location loc = null;
			if (mUseGPSProvider) {
				loc = (gpsloc != null) ? gpsloc : netloc;
			} else {
				loc = (netloc != null) ? netloc : gpsloc;
			}

			if (loc != null) {
				onLocationChanged(loc.getLatitude(), loc.getLongitude());
			}

			// sendEmptyMessage only queues its message. When this runs on the handler's thread,
			// the flag is already true by the time dispatchMessage checks it.
			mLocateMeStarted = true;
		}
	}

	/**
	 * Stop the location detection
	 */
	public void stopLocateMe() {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", BPlaceManager.TAG + "stopLocateMe");

		// Both listeners are removed, because a fallback may have registered the non-preferred
		// one.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(mGPSLocationListener);
			mLocationManager.removeUpdates(mNetworkLocationListener);
		}

		mLocateMeStarted = false;
	}

	/**
	 * 
	 * @return true if running
	 */
	public boolean locateMeIsRunning() {
		return mLocateMeStarted;
	}

	/**
	 * Will be called when GPS or network location is changed
	 * 
	 * @param aLatitude
	 * @param aLongitude
	 */
	private void onLocationChanged(final double aLatitude,
			final double aLongitude) {

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", BPlaceManager.TAG + "onLocationChanged " + aLatitude + " "
					+ aLongitude);

		// Each fix starts its own geocoding thread. Overlapping threads may finish in any order,
		// and a result older than the stored address is dropped.
		final long lSeq;
		synchronized (this) {
			lSeq = ++mRequestSeq;
		}
		if (canConnect()) { // Is - Can I use Android Geocoding ?

			// Create a thread to getAddress (takes time)
			Thread lThread = new Thread("PlaceManager resolve address") {

				public void run() {
					Address lAddress = PlaceTools.getAddress(mContext,
							aLatitude, aLongitude);

					// The fallback address carries only coordinates, so street, town, state,
					// country and zipcode read as null.
					if (lAddress == null) {
						// Geocoding failed (e.g. no internet connection)
						// Only pass latitude and longitude
						if (AppConfig.DEBUG)
							Log
									.d("PHONEBOOK", BPlaceManager.TAG
											+ "onLocationChanged empty address, only lat long will be set");

						lAddress = new Address(Locale.getDefault());
						lAddress.setLatitude(aLatitude);
						lAddress.setLongitude(aLongitude);
					}

					if (!BPlaceManager.this.setAddressIfNewer(lAddress, lSeq))
						return;

					// Inform handler that address is OK
					BPlaceManager.this.mHandler.sendEmptyMessage(0);

				}
			};

			lThread.start();
		} else {
			// Geocoding not possible: only pass latitude and longitude
			Address lAddress = new Address(Locale.getDefault());
			lAddress.setLatitude(aLatitude);
			lAddress.setLongitude(aLongitude);
			setAddressIfNewer(lAddress, lSeq);

			// Inform handler that address is OK
			mHandler.sendEmptyMessage(0);
		}
	}

	private synchronized boolean setAddressIfNewer(Address a_Address, long a_Seq) {
		if (a_Seq < mAppliedSeq)
			return false;
		mAppliedSeq = a_Seq;
		setAddress(a_Address);
		return true;
	}

	/**
	 * 
	 * @param a_Latitude
	 * @param a_Longitude
	 * @return distance from privous set latitude, longitude
	 */
	public double getDistance(double a_Latitude, double a_Longitude) {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", BPlaceManager.TAG + "getDistance a_Latitude " + a_Latitude
					+ " a_Longitude " + a_Longitude);

		// Distance is measured from the stored address, or from 0,0 when none is known.
		return PlaceTools.calculationByDistance(getLatitude(), getLongitude(),
				a_Latitude, a_Longitude);
	}

	/**
	 * This is true if either provider is enabled, even when the preferred one is off.
	 */
	public boolean isLocationDetectionEnabled() {
		return (mLocationManager != null)
				&& (mLocationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER) || mLocationManager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	@Override
	protected void displayUI(int aTypeMessage) {
		//Nothing to do inside service
	}

	@Override
	public void onReceive(Context arg0, Intent arg1) {
		//Nothing to do inside service
	}
}
