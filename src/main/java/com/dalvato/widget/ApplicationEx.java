package com.dalvato.widget;

import android.app.Application;
import android.util.Log;

import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

public class ApplicationEx extends Application {

    /**
     * The tag used to filter the logs.
     */
    private static final String TAG = "ApplicationEx - ";

    /**
     * The contact account parser config associated with this application.
     */
    private ContactAccountParserConfig mContactAccountConfig;
    /**
     * The excluded contact account parser config associated with this application.
     */
    private ContactAccountParserConfig mExcludedContactAccountConfig;

    @Override
    public void onCreate() {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreate:");

        mContactAccountConfig = new ContactAccountParserConfig();
        mContactAccountConfig.loadAndParse(this);
    }

    @Override
    public void onTerminate() {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onTerminate:");
    }

    /**
     * Returns the contact account parser config associated with this application,
     * loading it on first use.
     *
     * @return the contact account parser config
     */
    public ContactAccountParserConfig getContactAccountParserConfig() {
        if (mContactAccountConfig == null) {
            mContactAccountConfig = new ContactAccountParserConfig();
            mContactAccountConfig.loadAndParse(this);
        }
        return mContactAccountConfig;
    }

    /**
     * Returns the contact account parser config loaded from the excluded account rules,
     * loading it on first use.
     *
     * @return the contact account parser config
     */
    public ContactAccountParserConfig getExcludedContactAccountParserConfig() {
        if (mExcludedContactAccountConfig == null) {
            mExcludedContactAccountConfig = new ContactAccountParserConfig();
            mExcludedContactAccountConfig.loadAndParse(this, R.xml.excluded_account);
        }
        return mExcludedContactAccountConfig;
    }
}
