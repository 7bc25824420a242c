package com.dalvato;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.dalvato.app.StartHost;

import org.junit.Test;
import org.junit.runner.RunWith;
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
		// stand-in servers of stubs/ start here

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
