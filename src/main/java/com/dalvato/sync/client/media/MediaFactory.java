package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.provider.MediaStore;

/**
 * Creates the thumbnail generator of the media refresh: the media store's own thumbnails.
 */
public class MediaFactory {

	public static IImageThumbnail createThumbnailGenerator() {
		return new IImageThumbnail() {
			public Bitmap getThumbnail(ContentResolver a_Resolver, long a_ImageId, int a_Kind) {
				return MediaStore.Images.Thumbnails.getThumbnail(a_Resolver, a_ImageId, a_Kind, null);
			}
		};
	}
}
