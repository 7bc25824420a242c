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
		PackageInfo game = new PackageInfo();
		game.packageName = "org.example.game";
		game.versionCode = 3;
		game.applicationInfo = new ApplicationInfo();
		game.applicationInfo.packageName = game.packageName;
		game.applicationInfo.publicSourceDir = "/data/app/org.example.game.apk";
		shadowOf(app.getPackageManager()).installPackage(game);
		shadowOf(app.getPackageManager()).setApplicationIcon(game.packageName,
				new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + game.packageName)));
		ShadowLooper.idleMainLooper();

		Cursor c = app.getContentResolver().query(Application.CONTENT_URI, new String[] { "_version", "_status" },
				"_packagename=?", new String[] { game.packageName }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(3, c.getInt(0));
		assertEquals(1, c.getInt(1));
		c.close();
	}

	@Test
	public void anApplicationWithAnAdaptiveIconIsListed() throws Exception {
		android.app.Application app = StartHost.startApplication();
		PackageInfo notes = new PackageInfo();
		notes.packageName = "org.example.notes";
		notes.versionCode = 7;
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		notes.applicationInfo.publicSourceDir = "/data/app/org.example.notes.apk";
		shadowOf(app.getPackageManager()).installPackage(notes);
		// the icon form of current apps: an adaptive icon, no bitmap
		shadowOf(app.getPackageManager()).setApplicationIcon(notes.packageName,
				new AdaptiveIconDrawable(new ColorDrawable(Color.BLUE), new ColorDrawable(Color.WHITE)));
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + notes.packageName)));
		ShadowLooper.idleMainLooper();

		Cursor c = app.getContentResolver().query(Application.CONTENT_URI, new String[] { "_version", "_icon" },
				"_packagename=?", new String[] { notes.packageName }, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(7, c.getInt(0));
		assertTrue(c.getBlob(1).length > 0);
		c.close();
	}
}
