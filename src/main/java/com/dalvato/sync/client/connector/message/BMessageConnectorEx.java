package com.dalvato.sync.client.connector.message;

import android.content.Context;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.event.BMessageConnector;
import com.dalvato.service.event.IEventConnector;
import com.dalvato.service.event.TEvent;

/**
 * IEventConnector interface Implementation for the Android platform. This class is implementing the
 * Event connector layer of the Client Engine, which is responsible to perform Event specific
 * operations needed during a SyncML session.
 * 
 */
public class BMessageConnectorEx extends BMessageConnector implements IEventConnector {

    /**
     * {@inheritDoc}
     */
    public long getContactGUID(Context a_Context, long a_ContactId) {
        // Always -1, whatever the contact id.
        return -1;
    }

    public IEventConnector getIEventConnector() {
        // The connector is its own IEventConnector.
        return this;
    }

    public boolean onInsertEntry(Context aContext, TEvent aEvent) {
        // Always false, whatever the event.
        return false;
    }

    public boolean onUpdateEntry(Context aContext, TEvent a_Event) {
        return false;
    }

    public ContactHandle getContactHandle(Context aContext, long aContactGUID,
            ContactAccess aContactAccess) {
        // Always null, so callers never get a contact handle here.
        return null;
    }

}
