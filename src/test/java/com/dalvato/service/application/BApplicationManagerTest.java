package com.dalvato.service.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.dalvato.app.StartHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The installed applications table, kept by the service host's BApplicationManager (servicefactory.xml).
 */
@RunWith(RobolectricTestRunner.class)
public class BApplicationManagerTest {

	@Test
	public void anInstalledApplicationIsListed() throws Exception {
		android.app.Application app = StartHost.startApplication();
		// a game the user installs
		install(app, "org.example.game", 3,
				new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));

		Cursor c = app.getContentResolver().query(Application.CONTENT_URI, new String[] { "_version", "_status" },
				"_packagename=?", new String[] { "org.example.game" }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(3, c.getInt(0));
		assertEquals(1, c.getInt(1));
		c.close();
	}

	@Test
	public void anApplicationWithAnAdaptiveIconIsListed() throws Exception {
		android.app.Application app = StartHost.startApplication();
		// the icon form of current apps: an adaptive icon, no bitmap
		install(app, "org.example.notes", 7,
				new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE)));

		Cursor c = app.getContentResolver().query(Application.CONTENT_URI, new String[] { "_version", "_icon" },
				"_packagename=?", new String[] { "org.example.notes" }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(7, c.getInt(0));
		assertTrue(c.getBlob(1).length > 0);
		c.close();
	}

	/** Installs a package with the given icon and sends the system's package-added broadcast. */
	private static void install(android.app.Application a_App, String a_PackageName, int a_VersionCode,
			Drawable a_Icon) {
		PackageInfo info = new PackageInfo();
		info.packageName = a_PackageName;
		info.versionCode = a_VersionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = a_PackageName;
		info.applicationInfo.publicSourceDir = "/data/app/" + a_PackageName + ".apk";
		shadowOf(a_App.getPackageManager()).installPackage(info);
		shadowOf(a_App.getPackageManager()).setApplicationIcon(a_PackageName, a_Icon);
		a_App.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + a_PackageName)));
		ShadowLooper.idleMainLooper();
	}
}
