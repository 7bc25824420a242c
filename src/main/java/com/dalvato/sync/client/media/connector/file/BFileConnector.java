package com.dalvato.sync.client.media.connector.file;

/**
 * The media file database: where restored photos and music are written on the device.
 */
public class BFileConnector {
	/** folder of the restored photos */
	public static final String PHOTO_PATH = "/sdcard/DCIM/";
	/** folder of the restored music */
	public static final String MUSIC_PATH = "/sdcard/Music/";
}
