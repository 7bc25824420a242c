package com.dalvato.common.presence.android;

import android.content.res.Resources;

import com.dalvato.phonebook2.R;
import com.dalvato.presence.xmpp.IResourceWrapper;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.provider.ProviderManager;

public class AndroidSmackConfigurationWrapper implements IResourceWrapper {
    Resources res;

    public AndroidSmackConfigurationWrapper(Resources resource) {
        res = resource;
    }

    public void init() {
        // Provider registrations are loaded before the stack configuration, both from raw
        // resources packaged with the app.
        ProviderManager.getInstance(res.openRawResource(R.raw.smack_providers));
        SmackConfiguration.stackInit(res.openRawResource(R.raw.smack_config));
    }

}
