/*
 * Extends location sharing to several sharing profiles, each with its own place list. calculate()
 * gets the profiles from the subclass and, when a connection is allowed, swaps each profile's
 * places into the base class before calling calculateCurrentPlace. It keeps one not-at-all timer
 * per profile in a map; timers for profiles no longer returned are stopped and dropped. The place
 * manager is released at the end only if no profile used it.
 */
package com.dalvato.service.location;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class BMultipleLocationSharingManager extends BLocationSharingManager {

    public static interface ISharingConfig extends BLocationSharingManager.ISharingConfig {

        List<IPlace> getPlaces();
    }

    private final static String TAG = "BMultiProfileLocationManager - ";

    /**
     * Keyed by configuration, so matching depends on the configurations' equals and hashCode.
     */
    private HashMap<ISharingConfig, SetToNotAtAllMode> mConfigMap =
            new HashMap<ISharingConfig, SetToNotAtAllMode>();

    public BMultipleLocationSharingManager() {
    }

    public BMultipleLocationSharingManager(Context a_Context) {
        super(a_Context);
    }

    @Override
    public void calculate() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG+"calculate");
        }

        // One flag covers every profile, so any single profile that uses the place manager keeps
        // it running.
        mPlaceManagerNeeded = false;

        List<ISharingConfig> sharingList = getSharingConfigurations();

        if (sharingList != null) {
            int sharingListCount = sharingList.size();

  
                if (canConnect()) {

                    for (int i = 0; i < sharingListCount; i++) {
                        ISharingConfig sharingConfig = sharingList.get(i);

                        setPlaces(sharingConfig.getPlaces());
                        calculateCurrentPlace(sharingConfig);
                }
                } else {
                    mCalculationPending = true;
            }

                Set<Map.Entry<ISharingConfig, SetToNotAtAllMode>> mapping = mConfigMap.entrySet();
                Iterator<Map.Entry<ISharingConfig, SetToNotAtAllMode>> itr = mapping.iterator();

            while (itr.hasNext()) {
                Map.Entry<ISharingConfig, SetToNotAtAllMode> entry = itr.next();
                SetToNotAtAllMode setObj = entry.getValue();
                ISharingConfig config = entry.getKey();
                if (!sharingList.contains(config)) {
                    setObj.stop();
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the loop.
                    itr.remove();
                }
            }

            for (int i = 0; i < sharingListCount; i++) {
                ISharingConfig config = sharingList.get(i);
                SetToNotAtAllMode setObj = mConfigMap.get(config);
                    // A null result means the profile is not automatic or has no duration, so its
                    // entry is removed.
                    setObj = triggerSetToNotAtAllMode(config, setObj);

                    if (setObj != null) {
                    mConfigMap.put(config, setObj);
                    } else {
                    mConfigMap.remove(config);
                }
            }
        }

        stopPlaceManager();

    }

    public abstract List<ISharingConfig> getSharingConfigurations();

}
