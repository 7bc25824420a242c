package com.dalvato.tools_ex;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.dalvato.app.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the debug menu: copies the application's databases to external storage.
 */
public class FileUtils {

	private static final String TAG = "FileUtils - ";

	/**
	 * Copies every file of the application's database folder into a folder named after the
	 * package on external storage, then tells the user where (or that it failed).
	 */
	public static void runCopyFile(final Activity a_Activity) {
		final File dbDir = a_Activity.getDatabasePath("x").getParentFile();
		final File target = new File(Environment.getExternalStorageDirectory(), a_Activity.getPackageName());
		String message;
		try {
			target.mkdirs();
			int count = 0;
			final File[] files = dbDir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile()) {
						copyFile(file, new File(target, file.getName()));
						count++;
					}
				}
			}
			message = count + " -> " + target.getAbsolutePath();
		} catch (IOException e) {
			Log.e("PHONEBOOK", TAG + "copy failed", e);
			message = e.getMessage();
		}
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + message);
		Toast.makeText(a_Activity, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Copies a_Source to a_Dest, replacing it.
	 */
	private static void copyFile(final File a_Source, final File a_Dest) throws IOException {
		final InputStream in = new FileInputStream(a_Source);
		try {
			final OutputStream out = new FileOutputStream(a_Dest);
			try {
				final byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
