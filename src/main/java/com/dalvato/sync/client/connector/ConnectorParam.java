/*
 * Keeps one flag saying whether device information must be exchanged, held in memory and mirrored
 * to a private shared-preferences file. Forcing sets it and stores it, resetting clears and stores
 * it, and needDevInfExchange reads only the in-memory copy. updateExchangeDevInf reloads the
 * stored value, so a flag saved before a restart is seen only after that call.
 */
package com.dalvato.sync.client.connector;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dalvato.app.AppConfig;

public class ConnectorParam implements IConnectorParam {

    /**
     * parameter preferences name.
     */
    private static final String CONNECTOR_PARAMS_PREFS_NAME = "connectorPrams";

    private static final String PREFS_DEV_INF = "exchangeDevInf";

    /**
     * Starts false until updateExchangeDevInf loads the stored value or forceDevInfExchange sets
     * it.
     */
    private boolean mExchangeDevInf;

    /**
     * Class TAG
     */
    private static final String TAG = "ConnectorParam - ";

    /**
     * {@inheritDoc}
     */
    public void forceDevInfExchange(Object a_Context) {
        mExchangeDevInf = true;
        writeSetting((Context) a_Context, mExchangeDevInf);
    }

    /**
     * {@inheritDoc}
     */
    public boolean needDevInfExchange() {
        return mExchangeDevInf;
    }

    /**
     * {@inheritDoc}
     */
    public void resetDevInfExchange(Object a_Context) {
        // Writes only when the flag was set, so repeated resets cause no further preference
        // commits.
        if (mExchangeDevInf) {
            mExchangeDevInf = false;
            writeSetting((Context) a_Context, mExchangeDevInf);
        }
    }

    private synchronized void writeSetting(final Object a_Context, final boolean a_ExchangeDevInf) {
        // A null or non-Context argument only logs in debug builds, and the in-memory flag keeps
        // its new value.
        if (a_Context != null && a_Context instanceof Context) {
            SharedPreferences sharedPreferences =
                    ((Context) a_Context).getSharedPreferences(CONNECTOR_PARAMS_PREFS_NAME,
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(PREFS_DEV_INF, a_ExchangeDevInf);
            editor.commit();
        } else if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "writeSetting - context is null");
        }
    }

    /**
     * {@inheritDoc}
     */
    public void updateExchangeDevInf(Object a_Context) {
        if (a_Context != null && a_Context instanceof Context) {
            // Restore preferences
            SharedPreferences sharedPreferences =
                    ((Context) a_Context).getSharedPreferences(CONNECTOR_PARAMS_PREFS_NAME,
                            Context.MODE_PRIVATE);
            // A missing key reads as false.
            mExchangeDevInf = sharedPreferences.getBoolean(PREFS_DEV_INF, false);
        } else if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getInstance - context is null");
        }
    }

}
