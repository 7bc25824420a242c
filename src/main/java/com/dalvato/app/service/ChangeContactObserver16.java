/*
 * Watches the legacy Contacts provider and forwards every change to a ContactContentObserver
 * callback. Callers create the object and then call register with a Context.
 */
package com.dalvato.app.service;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Contacts;
import android.util.Log;

import com.dalvato.app.AppConfig;

@SuppressWarnings("deprecation")
public class ChangeContactObserver16 extends ContentObserver {
    private static final String TAG = "ChangeContactObserver16 - ";

    private final ContactContentObserver mObserver;
    
    public ChangeContactObserver16(ContactContentObserver a_Observer) {
            // new Handler() binds to the looper of the constructing thread, so the object must be
            // built on a thread that has one. onChange is delivered on that thread.
            super(new Handler());
            this.mObserver = a_Observer;
    }

    @Override
    public boolean deliverSelfNotifications() {
            return false;
    }

    @Override
    public void onChange(boolean selfChange) {
            if(AppConfig.DEBUG) {
                    Log.v("PHONEBOOK", TAG + "onChange = " + selfChange);
            }
            
            mObserver.onContactContentChanged();
    }
    
    public void register(Context a_Context) {
            // notifyForDescendants is true, so changes to any URI under Contacts.CONTENT_URI also
            // reach onChange.
            a_Context.getContentResolver().registerContentObserver(Contacts.CONTENT_URI, true, this);
    }
}
