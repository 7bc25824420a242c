package com.dalvato;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dalvato.app.StartHost;
import com.dalvato.stubs.contacts.ContactsStubProvider;
import com.dalvato.stubs.events.CallLogStubProvider;
import com.dalvato.stubs.events.MapStubServer;
import com.dalvato.stubs.events.SmsStubProvider;
import com.dalvato.stubs.rcs.SipStandInServer;
import com.dalvato.stubs.shell.UserApiStandIn;
import com.dalvato.stubs.sim.SimStubProvider;
import com.dalvato.stubs.social.SocialNetworksStandIn;
import com.dalvato.stubs.sync.AppStatusStubServer;
import com.dalvato.stubs.sync.SyncMLStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric (its host): the application and its service and provider come
 * up from the manifest, the launcher activity runs the first-use sequence, passed with its own
 * Next buttons, and the main screen shows. Prints the screen's texts and writes
 * target/start-screen.png. Run: mvn -q -B verify -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// the Android providers Robolectric lacks
		Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsStubProvider.AUTHORITY);
		Robolectric.setupContentProvider(SimStubProvider.class, SimStubProvider.AUTHORITY);
		Robolectric.setupContentProvider(CallLogStubProvider.class, CallLogStubProvider.AUTHORITY);
		Robolectric.setupContentProvider(SmsStubProvider.class, SmsStubProvider.AUTHORITY);
		// the stand-in servers, on the ports of the shipped configuration
		SyncMLStubServer.main(new String[0]);
		AppStatusStubServer.main(new String[0]);
		UserApiStandIn.main(new String[0]);
		SocialNetworksStandIn.main(new String[0]);
		SipStandInServer.main(new String[0]);
		MapStubServer.main(new String[0]);

		StartHost.startApplication();

		final Activity first = StartHost.launch();
		StartHost.passFirstUse(first);
		final Activity main = StartHost.startedBy(first);

		final View screen = main.getWindow().getDecorView();
		final List<String> texts = new ArrayList<String>();
		StartHost.visibleTexts(screen, texts);
		System.out.println("Screen " + main.getClass().getName() + ":");
		for (String text : texts) {
			System.out.println("  " + text);
		}

		final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		final File file = new File("target/start-screen.png");
		final OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
		System.out.println("Screen image: " + file.getAbsolutePath());
	}
}
