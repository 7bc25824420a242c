package com.dalvato.sync.client.connector.feed;

import android.content.Context;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.event.BFeedConnector;
import com.dalvato.service.event.IEventConnector;
import com.dalvato.service.event.TEvent;

/**
 * IEventConnector interface Implementation for the Android platform. This class is implementing the
 * Event connector layer of the Client Engine, which is responsible to perform Event specific
 * operations needed during a SyncML session.
 * 
 */
public class BFeedConnectorEx extends BFeedConnector implements IEventConnector {

    /**
     * {@inheritDoc}
     */
    public long getContactGUID(Context a_Context, long a_ContactId) {
        // Delegates the lookup to TEvent, unlike the message connector, which always answers -1.
        return TEvent.getContactGUID(a_Context, a_ContactId);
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
        // Always null, so callers never get a contact handle from this connector.
        return null;
    }

}
