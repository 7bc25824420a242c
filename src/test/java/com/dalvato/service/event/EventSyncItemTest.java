package com.dalvato.service.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalvato.sync.client.connector.TConnectorParameters;
import com.dalvato.sync.client.engine.engineclient.TSyncId;
import com.dalvato.sync.client.engine.engineclient.TSyncItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

/**
 * Events as items of the feed and message sync stores: an item read from one row is stored back
 * as the same event, and the message store offers only the messages that did not come from the
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class EventSyncItemTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
    }

    private HashMap<String, Object> parameters() {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("UI", new TConnectorParameters(mContext));
        return parameters;
    }

    private long insert(int a_Type, int a_Status, String a_Msisdn, String a_Data, long a_Begin, int a_Service,
            boolean a_FromServer) {
        TEvent event = new TEvent();
        event.Type = a_Type;
        event.Status = a_Status;
        event.Priority = 3;
        event.Msisdn = a_Msisdn;
        event.Data = a_Data;
        event.Begin = a_Begin;
        event.Created = a_Begin;
        event.LParam = 42;
        event.iService = a_Service;
        Uri uri = mContext.getContentResolver().insert(Event.CONTENT_URI, event.toValues(a_FromServer));
        return Long.parseLong(uri.getLastPathSegment());
    }

    private TEvent load(String a_Id) {
        TEvent event = new TEvent();
        event.load(mContext, TEvent.PROJECTION_ALL, a_Id);
        return event;
    }

    @Test
    public void aFeedItemIsStoredBackAsTheSameEvent() throws Exception {
        long begin = 1700000000000L;
        long id = insert(100, 3, "+33611111111", null, begin, 0, false);
        long status = insert(9, 0, null, "on holiday", begin, 1000, false);
        BFeedConnector connector = new BFeedConnector();
        connector.init(parameters(), null);

        TSyncItem call = connector.getEntry(new TSyncId(Long.toString(id), null), 0, false);
        TSyncItem sn = connector.getEntry(new TSyncId(Long.toString(status), null), 0, false);
        mContext.getContentResolver().delete(Event.CONTENT_URI, null, null);

        TSyncId newId = connector.addEntry(null, call);
        assertNotNull(newId);
        TEvent event = load(newId.getId());
        assertEquals(100, event.Type);
        assertEquals(3, event.Status);
        assertEquals("+33611111111", event.Msisdn);
        assertEquals(begin, event.Begin);
        assertEquals(42, event.LParam);

        event = load(connector.addEntry(null, sn).getId());
        assertEquals(9, event.Type);
        assertEquals("on holiday", event.Data);
        assertEquals(1000, event.iService);
    }

    @Test
    public void theMessageStoreOffersOnlyLocalMessages() throws Exception {
        insert(101, 2, "+33611111111", "sent here", 1700000000000L, 0, false);
        insert(103, 1, "sip:+33622222222@example.com", "from the server", 1700000001000L, 0, true);
        BMessageConnector connector = new BMessageConnector();
        connector.init(parameters(), null);
        assertEquals(1, connector.getCount());
    }
}
