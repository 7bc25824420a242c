package com.dalvato.sync.client.media;

import android.content.ContentResolver;
import android.graphics.Bitmap;

/**
 * Builds the thumbnail of an image of the media store.
 */
public interface IImageThumbnail {
	/**
	 * @param a_Kind MediaStore.Images.Thumbnails kind (1 mini, 3 micro)
	 */
	public Bitmap getThumbnail(ContentResolver a_Resolver, long a_ImageId, int a_Kind);
}
