package com.dalvato.phonebook.maps.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.PhonebookServiceFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactProviders;
import com.dalvato.phonebook.contact.ui.ContactPadActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.stubs.events.MapStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Send location: the map of the device's position from the map service stand-in, and its sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {

    private MapStubServer mServer;
    private ServiceController<PhonebookServiceFactory> mService;

    @Before
    public void setUp() throws Exception {
        mServer = new MapStubServer(0, "phonebook", "mapuser", "mappassword");

        Application app = RuntimeEnvironment.getApplication();
        // the app's services come first (the HTTP transport needs the device they set up)
        mService = Robolectric.buildService(PhonebookServiceFactory.class).create().startCommand(0, 1);
        // the map service setting points at the stand-in's port
        AppConfig.MAP_SERVER_URL = mServer.getUrl();
        AppConfig.MAP_APP_ID = "phonebook";
        AppConfig.MAP_USER = "mapuser";
        AppConfig.MAP_PASSWORD = "mappassword";
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.8566);
        location.setLongitude(2.3522);
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    @After
    public void tearDown() {
        mService.destroy();
        mServer.stop();
    }

    /** Runs the main looper until a_View is no more visible or 10 s passed. */
    private static void waitWhileVisible(View a_View) throws InterruptedException {
        for (int i = 0; i < 200 && a_View.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void showsTheMapOfThePositionAndSharesIt() throws Exception {
        // from the contact pad
        ContactProviders.register();
        ContactHandle anne = ContactProviders.addContact(RuntimeEnvironment.getApplication(), "Anne", "Martin", "+33611111111");
        Activity pad = Robolectric.buildActivity(ContactPadActivity.class,
                new Intent(Intent.ACTION_VIEW, anne.getContactBasedUri())).setup().get();
        pad.findViewById(R.id.send_location_button).performClick();
        Intent intent = shadowOf(pad).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        MapActivity activity = controller.get();
        waitWhileVisible(activity.findViewById(R.id.progressBar));

        ImageView image = (ImageView) activity.findViewById(R.id.image);
        assertEquals(View.VISIBLE, image.getVisibility());
        Bitmap map = ((BitmapDrawable) image.getDrawable()).getBitmap();
        View root = activity.findViewById(R.id.rootlayout);
        assertEquals(root.getWidth(), map.getWidth());
        assertEquals(root.getHeight(), map.getHeight());

        View send = activity.findViewById(R.id.send_location_button);
        assertEquals(View.VISIBLE, send.getVisibility());
        send.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(BitmapFactory.decodeFile(stream.getPath()));
        controller.pause().stop().destroy();
    }

    @Test
    public void aRefusedLoginShowsNoMapToSend() throws Exception {
        AppConfig.MAP_PASSWORD = "wrong";
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class).setup();
        MapActivity activity = controller.get();
        waitWhileVisible(activity.findViewById(R.id.progressBar));

        BitmapDrawable image = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable();
        assertNull(image == null ? null : image.getBitmap());
        assertEquals(View.GONE, activity.findViewById(R.id.send_location_button).getVisibility());
        assertTrue(activity.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        controller.pause().stop().destroy();
    }
}
