package com.dalvato.phonebook.maps.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.dalvato.app.AppConfig;
import com.dalvato.maps.engine.MapEngine;
import com.dalvato.phonebook2.R;
import com.dalvato.widget_ex.ActivityTracker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows a map image around the device's position and lets the user share it as a PNG. The map is
 * requested only once both a location and a finished map-service login exist, and whichever of the
 * two arrives last triggers retrieveMap().
 */
public class MapActivity extends ActivityTracker implements View.OnClickListener {
    
    private static final String TAG = "MapActivity - ";
    /* maximum location age: 10 min */
    private static final int MAX_LOCATION_OLDNESS = 10 * 60 * 1000;
    
    private MapEngine mMapEngine;
    private Bitmap mMap;
    private Handler mHandler = new Handler();
    
    private View mSendButtonView;
    
    private Location mLocation;
    private boolean mLogin;
    
    private LocationManager mLocationManager;
    
    private LocationListener mLocationListener = new LocationListener() {
        
        @Override
        public void onLocationChanged(Location location) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + location.getProvider()
                                   + " location changed: "
                                   + location.getLatitude()
                                   + ", "
                                   + location.getLongitude());
            }
            /* stop monitoring location updates */
            mLocationManager.removeUpdates(this);
            
            /* save the new location */
            final boolean login;
            synchronized (MapActivity.this) {
                mLocation = location;
                login = mLogin;
            }
            
            // The listener unregisters itself above, so only the first fix is used. If login has
            // not completed yet, the login thread calls retrieveMap() itself when it finds
            // mLocation set.
            if (login) {
                new Thread() {
                    @Override
                    public void run() {
                        retrieveMap();
                    }
                }.start();
            }
        }
        
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            /* NOP */
        }
        
        @Override
        public void onProviderEnabled(String provider) {
            /* NOP */
        }
        
        @Override
        public void onProviderDisabled(String provider) {
            /* NOP */
        }
    };
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onCreate");
        }
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.map);
        mSendButtonView = findViewById(R.id.send_location_button);
        mSendButtonView.setOnClickListener(this);
        // This stays hidden until the posted runnable in retrieveMap() shows a map.
        mSendButtonView.setVisibility(View.GONE);
        
        // This runs before the login thread starts, so a recent cached fix is already in mLocation
        // when that thread checks it after logging in.
        retrieveCurrentLocation();
        
        // log in to the map service in the background, once the root view is laid out: the map
        // is sized to it
        final Thread loginThread = new Thread() {
            
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                mMapEngine = new MapEngine();
                
                mMapEngine.login("telmap",
                                 AppConfig.MAP_SERVER_URL,
                                 AppConfig.MAP_APP_ID,
                                 AppConfig.MAP_USER,
                                 AppConfig.MAP_PASSWORD);
                // mLogin is set before mLocation is checked. The listener does the mirror check
                // (mLocation set, then mLogin tested), so whichever side finishes second requests
                // the map.
                final boolean located;
                synchronized (MapActivity.this) {
                    mLogin = true;
                    located = mLocation != null;
                }
                if (located) {
                    retrieveMap();
                }
            }
        };
        findViewById(R.id.rootlayout).post(new Runnable() {
            @Override
            public void run() {
                loginThread.start();
            }
        });
        
    }
    
    /**
     * A registered listener keeps receiving updates after the activity is gone unless it is
     * removed. It is removed here for the case where no fix ever arrived.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onDestroy");
        }
        
        /* stop monitoring location updates */
        mLocationManager.removeUpdates(mLocationListener);
    }
    
    @Override
    public void onClick(View view) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onClick");
        }
        
        switch (view.getId()) {
        case R.id.send_location_button:
            
            // EXTRA_STREAM carries a Uri: the PNG goes to a file other apps can read.
            File file = new File(getExternalCacheDir(), "location.png");
            try {
                FileOutputStream stream = new FileOutputStream(file);
                // PNG is lossless, so Bitmap.compress ignores the quality argument 0.
                mMap.compress(Bitmap.CompressFormat.PNG, 0, stream);
                stream.close();
            } catch (IOException e) {
                Log.e("PHONEBOOK", TAG + "onClick cannot write the map", e);
                break;
            }
            
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("image/png");
            sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            // A null title leaves the system chooser with its default title.
            startActivity(Intent.createChooser(sendIntent, null));
            break;
        }
        
    }
    
    /**
     * Requests a map centred on mLocation, sized to the root layout. This runs on the login thread
     * or on a thread started by the location callback, and the view changes are posted to mHandler, which was created
     * with the activity on the UI thread.
     */
    private void retrieveMap() {
        View rootView = findViewById(R.id.rootlayout);
        
        mMap = mMapEngine.requestMap(mLocation.getLatitude(),
                                     mLocation.getLongitude(),
                                     300,
                                     rootView.getWidth(),
                                     rootView.getHeight(),
                                     "GIF");
        
        mHandler.post(new Runnable() {
            @SuppressWarnings("synthetic-access")
            @Override
            public void run() {
                View progressView = findViewById(R.id.progressBar);
                ImageView mapView = (ImageView) findViewById(R.id.image);
                
                progressView.setVisibility(View.GONE);
                mapView.setImageBitmap(mMap);
                mapView.setVisibility(View.VISIBLE);
                // Without a map there is nothing to send.
                mSendButtonView.setVisibility(mMap != null ? View.VISIBLE : View.GONE);
            }
        });
        
    }
    
    /**
     * A recent cached GPS fix is preferred, then a recent network fix. Only when both are missing
     * or older than MAX_LOCATION_OLDNESS are both providers registered, and the first one to
     * report wins.
     */
    private void retrieveCurrentLocation() {
        
        /* Retrieve last known location from GPS or network provider */
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (mLocationManager != null) {
            /* check if there is an existing location with GPS provider */
            mLocation = getAvailableLocation(mLocationManager, LocationManager.GPS_PROVIDER);
            
            if (mLocation == null) {
                /* check if there is an existing location with network provider */
                mLocation = getAvailableLocation(mLocationManager, LocationManager.NETWORK_PROVIDER);
            }
            
            if (mLocation == null) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG
                                       + "location null or too old, requesting location update");
                }
                
                /* request location update: register listener to network and GPS provider */
                requestLocationUpdates(LocationManager.GPS_PROVIDER);
                // The results are not checked. If neither provider is enabled, no update arrives
                // and mLocation stays null.
                requestLocationUpdates(LocationManager.NETWORK_PROVIDER);
            }
            
        }
        if (mLocation != null) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG
                                   + "location found: "
                                   + mLocation.getLatitude()
                                   + ", "
                                   + mLocation.getLongitude());
            }
        }
    }
    
    /**
     * Retourne la derniere localisation connue si elle date de moins de {@link #MAX_LOCATION_OLDNESS}
     * ms, null sinon.
     * 
     * @param locationManager
     *            le location manager
     * @param locationProvider
     *            provider
     * @return la localisation ou null
     */
    private Location getAvailableLocation(final LocationManager locationManager, final String locationProvider) {
        Location retLocation = null;
        try {
            // getLastKnownLocation throws for an unknown provider or a missing permission. Any
            // exception is logged and treated as no location.
            Location location = locationManager.getLastKnownLocation(locationProvider);
            /* if location exists and is recent returns the position else returns null*/
            if (location != null && (System.currentTimeMillis() - location.getTime() < MAX_LOCATION_OLDNESS)) {
                retLocation = location;
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "found recent location with "
                                       + locationProvider + " provider");
                }
            }
        } catch (Exception e) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK", TAG + locationProvider
                                   + " provider doesn't exist " + e);
            }
        }
        return retLocation;
    }
    
    /**
     * Register for periodic location updates to get location from a specific provider.
     * 
     * @return true if location updates can be retrieved from this provider, false otherwise
     */
    private boolean requestLocationUpdates(final String locationProvider) {
        try {
            if (mLocationManager.isProviderEnabled(locationProvider)) {
                // A minimum time and distance of 0 ask for updates as often as the provider can
                // give them. The listener drops them after the first fix.
                mLocationManager.requestLocationUpdates(locationProvider,
                                                        0,
                                                        0,
                                                        mLocationListener);
                if (AppConfig.DEBUG) {
                    Log.w("PHONEBOOK", TAG + locationProvider
                                       + " provider registered");
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            if (AppConfig.DEBUG) {
                Log.w("PHONEBOOK", TAG + locationProvider
                                   + " provider doesn't exist " + e);
            }
            return false;
        }
        return true;
    }
    
}
