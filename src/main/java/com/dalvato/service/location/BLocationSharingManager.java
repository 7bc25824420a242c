/*
 * Works out and publishes the device's current place according to a sharing configuration. In
 * automatic mode it either takes the place manager's address ("anywhere") or picks the nearest
 * entry of a stored place list ("at selected places"), then passes the result to the subclass's
 * setCurrentPlace. open() queries the places provider, builds the place list and watches the
 * cursor for changes. Place changes, cell-location changes and location updates all lead to
 * calculate(). calculate() computes the place when canConnect() allows, re-arms a timer that
 * switches the configuration to not-at-all after its share duration, and releases the place
 * manager if that pass did not use it.
 */
package com.dalvato.service.location;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Address;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.impl.BServiceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class BLocationSharingManager extends BServiceManager
	implements IServiceComponent, BPlaceManager.Listener {

    private final static String TAG = "BLocationSharingManager - ";

    /**
     * Settings for one sharing profile: the mode, the filter type and the share duration, which
     * the timer code treats as hours.
     */
    public static interface ISharingConfig {

        static final int MODE_MANUAL = 0;

        static final int MODE_AUTOMATIC = 1;

        static final int MODE_NOTATALL = 2;

        static final int FILTER_TYPE_ANYWHERE = 0;

        static final int FILTER_TYPE_ATSELECTEDPLACES = 1;

        int getFiltertype();

        long setMode(int a_Mode);

        int getMode();

        int getSharefor();
    }

    public static interface IPlace {

        Address getAddress();

        PlaceSignature getSignature();
    }

    /**
     * A place built either from explicit values or from the current row of a places cursor.
     */
    public static class BPlace implements IPlace{
        private long _id = 0;

        private PlaceSignature _signature = null;

        private Address _address = null;

        public BPlace(long a_Id, PlaceSignature a_Signature, Address a_Address) {
            _id = a_Id;
            _signature = a_Signature;
            _address = a_Address;
        }

        /**
         * Reads the id from column 0 of the current row, so the cursor must already sit on a row;
         * the signature is looked up separately by that id.
         */
        public BPlace(Context a_Context, Cursor a_PlaceCursor) {
            _id = a_PlaceCursor.getLong(0);
            _signature = NetworkInfoTools.getPlaceSignature(a_Context, _id);
            _address = PlaceTools
                    .getAddressFromCursor(a_PlaceCursor, 0, a_Context);
        }

        public Address getAddress() {
            return _address;
        }

        public PlaceSignature getSignature() {
            return _signature;
        }

        public long getId() {
            return _id;
        }

    }


    private static final long MILLISECONDS_IN_ONE_HOUR = 60*60*1000;

    /**
     * Ten minutes (600,000 ms), passed with DISTANCE_UPDATE_INTERVAL as the minimum time and
     * distance when the place manager is created.
     */
    private static final long AUTOMODE_POSITION_UPDATE_TIME_INTERVAL = 10*60*1000;

    private static final long DISTANCE_POSITION_UPDATE_TIME_INTERVAL = MILLISECONDS_IN_ONE_HOUR;

    private static final long DISTANCE_UPDATE_INTERVAL = 100;

    /**
     * Switches a sharing configuration to NOTATALL mode once its share duration has elapsed.
     */
	protected class SetToNotAtAllMode implements Runnable {

        private ISharingConfig mSharingConfig;

        /**
         * Absolute deadline on the SystemClock.uptimeMillis clock, which is the clock
         * Handler.postAtTime expects.
         */
        private long mAtTime;

        /**
         * Share duration captured at construction; triggerSetToNotAtAllMode compares it with the
         * configuration's current value to decide whether this timer can be reused.
         */
        private int mShareFor;

        public SetToNotAtAllMode(ISharingConfig a_SharingConfig) {
            mAtTime = 0;
            mShareFor = 0;

            mSharingConfig = a_SharingConfig;
            mShareFor = a_SharingConfig.getSharefor();

            // The int duration is multiplied by a long constant, so the product is computed as a
            // long; for example, a duration of 2 gives now + 7,200,000 ms.
            mAtTime = SystemClock.uptimeMillis() + (a_SharingConfig.getSharefor() * MILLISECONDS_IN_ONE_HOUR);

        }

        /**
         * When the deadline passes, the configuration is switched to not-at-all and the subclass
         * receives an empty default-locale Address as the current place, not null.
         */
        public void run() {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG+"SetToNotAtAllMode set sharing config "+mSharingConfig+" to NOTATALL");
            }

            mSharingConfig.setMode(ISharingConfig.MODE_NOTATALL);
            setCurrentPlace(mSharingConfig, new Address(Locale.getDefault()));
        }

        /**
         * Always posts at the deadline fixed in the constructor, so re-triggering the same object
         * does not extend the share period.
         */
        public void trigger() {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG+"SetToNotAtAllMode trigger id="+mSharingConfig+" delay="+mSharingConfig.getSharefor()+" ("+mAtTime+")");
            }

            trigger(mAtTime);
        }

        protected void trigger(long a_AtTime) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG+"SetToNotAtAllMode trigger id="+mSharingConfig+" delay="+mSharingConfig.getSharefor()+" ("+mAtTime+")");
            }

            // Every timer posts to the outer manager's handler; stop() removes only this
            // runnable's pending posts.
            mSetToNotAtAllModeHandler.postAtTime(this, a_AtTime);
        }

        public void stop() {
            mSetToNotAtAllModeHandler.removeCallbacks(this);
        }

        public int getDelay() {
            return mShareFor;
        }
    }

    /**
     * Each cell change starts a full recalculation; the listener is attached only by
     * toggleTelephonyManager(true) on a GSM phone.
     */
    private class CellLocationObserver extends PhoneStateListener {
        public void onCellLocationChanged(CellLocation location) {
            calculate();
        }
    }

    private class PlacesChangeObserver extends ContentObserver {
        public PlacesChangeObserver() {
            // The Handler binds to the constructing thread's Looper, so onChange runs on that
            // thread.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG+"PlacesChangeObserver.onChange ="+selfChange);
            }

            if (!selfChange) {
                if (!mPlacesCursor.requery()) {
                    if(AppConfig.DEBUG) {
                        Log.e("PHONEBOOK", TAG+"PlacesChangeObserver.onChange requery failed");
                    }
                } else {
                    // The existing list is cleared and refilled before the recalculation, so
                    // findNearestPlace sees the refreshed rows.
                    mPlaces = createPlaceList(mPlaces);
                    calculate();
                }
            }
        }
    }

    /**
     * Places ordered by ascending _distance; opened in open() and closed in close().
     */
    protected Cursor mPlacesCursor;

    private PlacesChangeObserver mPlacesChangeObserver;

    private CellLocationObserver mCellLocationObserver;


    private BPlaceManager mPlaceManager = null;

    private TelephonyManager mTelephonyManager = null;

    /**
     * Reset to false at the start of each calculate pass and set to true by any step that reads
     * the place manager; stopPlaceManager releases the manager only while it is false.
     */
    protected boolean mPlaceManagerNeeded = false;

    private ISharingConfig mSharingConfig = null;

    /**
     * The list that findNearestPlace searches; it is null before open() and after close().
     */
    private List<IPlace> mPlaces = null;

    private SetToNotAtAllMode mSetToNotAtAllMode = null;


    private boolean mbStarted = false;


    /**
     * Set when canConnect() is false and the calculation was skipped; cleared whenever
     * calculateCurrentPlace runs with a non-null configuration.
     */
    protected boolean mCalculationPending = false;

    /**
     * Place-manager address reduced to accuracy levels 1 to 5, stored at index level minus one; a
     * filled entry is reused until onLocationChanged clears all five entries.
     */
    private Address[] mCurrentAddressesCache = new Address[5];

    /**
     * Bound to the thread that constructs the manager; every not-at-all timer runs on it.
     */
    private android.os.Handler mSetToNotAtAllModeHandler = new android.os.Handler();

    public BLocationSharingManager() {
    }


    public BLocationSharingManager(Context a_Context) {
        super(a_Context);
    }

    @Override
	 public void onCreate(
	        final IServiceManager serviceManager,
	        final ServiceParserConfig.TServiceParameters p_tParameters,
	        final Map pmShareObject) {

		if(AppConfig.DEBUG)
			Log.d("PHONEBOOK", "BLocationSharingManager - onCreate");

    super.onCreate(serviceManager, p_tParameters, pmShareObject);

    // The observer is only created here; toggleTelephonyManager(true) registers it later, so
    // onCreate must run first.
    mCellLocationObserver = new CellLocationObserver();
}

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
    }

	@Override
	public void onDestroy() {
		if(AppConfig.DEBUG)
			Log.d("PHONEBOOK", "BLocationSharingManager - onDestroy");
		
		super.onDestroy();
		
        if (mPlaceManager != null) {
            // Location updates stop before close() removes the cursor observer, the telephony
            // listener and the timer.
            mPlaceManager.stopLocateMe();
        }
        
        close();
    }
    

     public boolean isStarted() {
         if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG+"isStarted mbStarted "+mbStarted);
        }
         return this.mbStarted;
    }

    @Override
    public void onStart(Object a_BundleParams) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG+"onStart ");
        }
        
        // Opening only loads the places and starts watching them; no place is computed until an
        // observer, a location update or a caller invokes calculate().
        open();
  
    }

    /**
     * @param a_SharingConfig
     */
    public void setSharingConfig(ISharingConfig a_SharingConfig) {
        mSharingConfig = a_SharingConfig;
    }

    /**
     * @param a_Places
     */
    public void setPlaces(List<IPlace> a_Places) {
        // Replaces the list that findNearestPlace searches; the multi-profile subclass swaps it
        // for each configuration before calculating.
        mPlaces = a_Places;
    }

    protected Cursor queryPlaces() {
        // May return null, which open() treats as having no places to load.
        return mContext
                .getContentResolver()
                .query(Place.CONTENT_URI, PlaceTools.PROJECTION, null, null,
                        "_distance ASC");
    }

    /**
     * Adds one BPlace per row from the cursor's current position onward, reusing the given list
     * after clearing it or creating one when it is null; it returns null when there is no cursor.
     */
    protected List<IPlace> createPlaceList(List<IPlace> a_Places) {
        List<IPlace> places = a_Places;

        if (mPlacesCursor == null) {
            places = null;
        } else {
            if (a_Places == null) {
                places = new ArrayList<IPlace>();
            } else {
                places.clear();
            }

            while (mPlacesCursor.moveToNext()) {
                BPlace place = new BPlace(mContext, mPlacesCursor);
                places.add(place);
            }
        }

        return places;
    }

    public void open() {
    	
    	
    	
        // The flag is set before the query, so isStarted() reports true even when the query
        // returns null.
        mbStarted = true;
        mPlacesCursor = queryPlaces();
        if (mPlacesCursor != null) {
            registerContentObserver();
            mPlaces = createPlaceList(mPlaces);
        }  
    }

    public void close() {
        mbStarted = false;

        // The observer is removed before the cursor is closed, because removing it goes through
        // the cursor.
        unregisterContentObserver();

        if (mPlacesCursor != null) {
            mPlacesCursor.close();
        }

        toggleTelephonyManager(false);

        if (mSetToNotAtAllMode != null) {
            mSetToNotAtAllMode.stop();
        }

        mPlaces = null;
        // With the configuration gone, a later calculate() computes nothing and only stops the
        // timer.
        mSharingConfig = null;
   
    }

    public void calculate() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG+"calculate");
        }

        // Each pass starts assuming no place manager is needed; the steps below set the flag again
        // if they use it.
        mPlaceManagerNeeded = false;


        	if (canConnect()) {
    			calculateCurrentPlace(mSharingConfig);
    		} else {
            mCalculationPending = true;
        }

            // The timer is re-armed whether or not the place was computed.
            mSetToNotAtAllMode = triggerSetToNotAtAllMode(mSharingConfig, mSetToNotAtAllMode);
 

        // Runs last, so a manager used anywhere in this pass survives.
        stopPlaceManager();
    }

    public void onFinishLocateMe() {
    }

    public void onLocationChanged() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG+"onLocationChanged");
        }

        // The cached reduced addresses came from the previous fix and are no longer valid.
        for(int i=0; i<5; i++) {
            mCurrentAddressesCache[i] = null;
        }

        calculate();
    }

    /**
     * @return
     */
    protected PlaceSignature getCurrentSignature() {
        return PlaceSignature.getCurrentSignature(mContext);
    }

    /**
     * Enabling does nothing while a manager is already held; on non-GSM phones the field stays
     * null, so each later enable tries again. Disabling removes the listener and drops the
     * reference.
     */
    private void toggleTelephonyManager(boolean enable) {
        if (enable) {
            if (mTelephonyManager == null) {
                mTelephonyManager = (TelephonyManager) mContext
                        .getSystemService(Context.TELEPHONY_SERVICE);

                if (mTelephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                    mTelephonyManager.listen(mCellLocationObserver,
                        PhoneStateListener.LISTEN_CELL_LOCATION);
                }else {
                    if (AppConfig.DEBUG) {
                        Log.e("PHONEBOOK", TAG+" we only support GSM");
                    }
                    mTelephonyManager = null;
                }
            }
        } else {
            if(mTelephonyManager != null) {
            mTelephonyManager.listen(mCellLocationObserver,
                    PhoneStateListener.LISTEN_NONE);

            mTelephonyManager = null;
        }
    }
    }

    /**
     * Creates and starts the manager on first use; it lives until a calculate pass ends without
     * setting mPlaceManagerNeeded.
     */
    private BPlaceManager getPlaceManager() {
        if (mPlaceManager == null) {

            mPlaceManager = createPlaceManager(AUTOMODE_POSITION_UPDATE_TIME_INTERVAL,
                    DISTANCE_UPDATE_INTERVAL);

            mPlaceManager.setListener(this);
            mPlaceManager.startLocateMe();
        }


        return mPlaceManager;
    }

    protected void calculateCurrentPlace(ISharingConfig a_SharingConfig) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG+"calculateCurrentPlace");
        }

        if (a_SharingConfig == null) {
            return;
        }

        mCalculationPending = false;

        // Only automatic mode produces a place; manual and not-at-all leave the current place
        // untouched. An unrecognised filter type passes null to setCurrentPlace.
        if (a_SharingConfig.getMode() == ISharingConfig.MODE_AUTOMATIC) {
            Address newPlace = null;

            if (a_SharingConfig.getFiltertype() == ISharingConfig.FILTER_TYPE_ANYWHERE) {
                // Cell matching is unused in "anywhere" mode; the manager's address may be null
                // until it has a fix.
                toggleTelephonyManager(false);

                mPlaceManagerNeeded = true;
                newPlace = getPlaceManager().getAddress();

            } else if (a_SharingConfig.getFiltertype() == ISharingConfig.FILTER_TYPE_ATSELECTEDPLACES) {
                newPlace = findNearestPlace(a_SharingConfig);
            }

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG+"new current place "+newPlace);
            }

            setCurrentPlace(a_SharingConfig, newPlace);
        }
    }

    protected void stopPlaceManager() {
        if (!mPlaceManagerNeeded && mPlaceManager != null) {
            mPlaceManager.stopLocateMe();
            mPlaceManager = null;
        }
    }

    /**
     * Example: an existing timer created with duration 2 and a configuration still at 2 is stopped
     * and reposted at its original deadline; a change to 3 creates a new timer ending 3 hours from
     * now; 0 returns null with no timer. A null or non-automatic configuration stops the old timer
     * and returns null.
     */
    protected SetToNotAtAllMode triggerSetToNotAtAllMode(ISharingConfig a_SharingConfig,
            SetToNotAtAllMode a_SetToNotAtAllMode) {
        SetToNotAtAllMode toNotAtAllMode = null;

        if (a_SharingConfig != null && a_SharingConfig.getMode() == ISharingConfig.MODE_AUTOMATIC) {
            int delay = a_SharingConfig.getSharefor();

            toNotAtAllMode = a_SetToNotAtAllMode;

            if (toNotAtAllMode != null) {
                toNotAtAllMode.stop();

                if (toNotAtAllMode.getDelay() != delay) {
                    toNotAtAllMode = null;
                }
            }

            if (toNotAtAllMode == null && delay > 0) {
                toNotAtAllMode = createSetToNotAtAllModeObject(a_SharingConfig);
            }

            if (toNotAtAllMode != null) {
                toNotAtAllMode.trigger();
            }
        } else {
            if (a_SetToNotAtAllMode != null) {
                a_SetToNotAtAllMode.stop();
            }
        }

        return toNotAtAllMode;
    }

    protected SetToNotAtAllMode createSetToNotAtAllModeObject(ISharingConfig a_SharingConfig) {
        return new SetToNotAtAllMode(a_SharingConfig);
    }

    /**
     * @param a_SharingConfig sharing configuration
     * @return nearest place
     *
     * @return Address|Null
     */
    private Address findNearestPlace(ISharingConfig a_SharingConfig) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG+"findNearestPlace");
        }

        int signature_count = 0;

        if (a_SharingConfig == null) {
            return null;
        }

        List<IPlace> places = mPlaces;

        if (places == null) {
            return null;
        }

        int mPlacesCount = places.size();

        if (mPlacesCount == 0) {
            return null;
        }

        Address bestPlace = null;

        //
        // Compare signatures.
        // If by chance the place manager is already in use we can instantly find our place,
        // otherwise we query the place manager.
        if (!mPlaceManagerNeeded) {
            // A place wins only if its comparison score exceeds this starting value and every
            // earlier score; on a tie the earlier place in the list is kept.
            int bestSignature = 999;

            PlaceSignature current_sig = getCurrentSignature();

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG+"current signature: "+current_sig.toString());
            }

            for (int i=0; i < mPlacesCount; i++) {
                IPlace place = places.get(i);

                if (place.getSignature() == null) {
                    continue;
                }

                signature_count ++;

                PlaceSignature place_sig = place.getSignature();

                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG+"signature: "+place_sig.toString());
                }

                int matchval = current_sig.compare(place_sig);

                if (matchval > bestSignature) {
                    bestSignature = matchval;
                    bestPlace = place.getAddress();
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG+"address with best signature: "+bestPlace.toString());
                    }
                }
            }
            // Cell-location listening stays on only while some place has a signature, so cell
            // changes re-run the matching.
            toggleTelephonyManager(signature_count > 0);
        }

        // GPS is needed because there are places without signature or the place manager is already in use
        if (mPlacesCount != signature_count) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG+"gps needed because there are places without signature or the place manager is already in use");
            }

            mPlaceManagerNeeded = true;

            if (getPlaceManager().getAddress() == null) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG+"PlaceManager does not have an address yet, we are using the matching signature place instead");
                }
            }
            else {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG+"findNearestPlace to "+mPlaceManager.getAddress());
                }

                // Each place's accuracy level picks its cache slot; the manager's address is
                // reduced to that level and looked up once per level, and the cached addresses are
                // then compared with the places' addresses.
                Address[] addresses = new Address[mPlacesCount];

                for(int i=0; i<mPlacesCount; i++) {
                    IPlace place = places.get(i);

                    addresses[i] = place.getAddress();

                    int currentAddressAccuracy = PlaceTools.getAccuracy(addresses[i]);
                    if (currentAddressAccuracy > 0) {
                        if (mCurrentAddressesCache[currentAddressAccuracy - 1] == null) {

                                Address adjusted = PlaceTools
                                    .adjustAddressToAccuracy(currentAddressAccuracy,
                                            getPlaceManager().getAddress());
                            mCurrentAddressesCache[currentAddressAccuracy - 1] = PlaceTools
                                .getAddress(mContext, PlaceTools
                                        .getFormatedAddress(adjusted));

                        }
                    }
                }

                bestPlace = PlaceTools.findNearestPlace(getPlaceManager().getAddress(), mCurrentAddressesCache, addresses);
            }
        }

        return bestPlace;
    }

    /**
     * {@inheritDoc}
     */
    @Override
protected void displayUI(int typeMessage) {
    }

    protected void registerContentObserver() {
        if (mPlacesCursor != null) {
            // A new observer is made on each call; unregisterContentObserver clears the reference.
            mPlacesChangeObserver = new PlacesChangeObserver();
            mPlacesCursor.registerContentObserver(mPlacesChangeObserver);
        }
    }

    protected void unregisterContentObserver() {
        if (mPlacesChangeObserver != null && mPlacesCursor != null) {
            mPlacesCursor.unregisterContentObserver(mPlacesChangeObserver);
            mPlacesChangeObserver = null;
        }
    }

    public ShareObject getShareObject() {
 return null;
}

    public Object onBind(Object intent) {
 return null;
}


public IDatabaseComponent getDatabaseComponent() {
        return null;
    }

public List<IDatabaseComponent> getDatabaseComponents() {
        List<IDatabaseComponent> list = new ArrayList<IDatabaseComponent>(1);
        // Contributes a single PlaceProvider as this component's database component.
        list.add(new PlaceProvider());
        return list;
    }

	/**
	 * The subclass supplies the location source, created with the minimum time and distance given
	 * by getPlaceManager.
	 */
	protected abstract  BPlaceManager createPlaceManager(final long a_uiMinTime, long p_nMinDistance);
    /**
     * Receives each computed place: null when none was found, or an empty Address when sharing has
     * expired.
     */
    protected abstract void setCurrentPlace(ISharingConfig a_SharingConfig, Address a_NewPlace);
}
