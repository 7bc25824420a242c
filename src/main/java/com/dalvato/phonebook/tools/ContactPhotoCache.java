package com.dalvato.phonebook.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.phonebook2.R;
import com.dalvato.tools.ImageTools;
import com.dalvato.widget.MapCache;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public class ContactPhotoCache {
	@SuppressWarnings("unused")
	private static final String TAG = ContactPhotoCache.class.getSimpleName()+" - ";
	
	/**
	 * Capacity handed to MapCache for the photo cache.
	 */
	private static final int CACHE_SIZE = 32;
	
	public static volatile SoftReference<Bitmap> sDefaultMan60;
	
	/**
	 * Values are soft references, so cached bitmaps can be reclaimed under memory pressure even
	 * while their keys remain.
	 */
	public static volatile MapCache<Long, SoftReference<Bitmap>> sPhotoCache 
			= new MapCache<Long, SoftReference<Bitmap>>(CACHE_SIZE);
	
	public static Bitmap getDefaultPhoto(Context context) {
		// The soft reference may have been cleared by the garbage collector; in that case the
		// default avatar is decoded and masked again.
		if(sDefaultMan60 == null || sDefaultMan60.get() == null){
			InputStream is = context.getResources().openRawResource(R.drawable.avatar_default_man_60);
			Bitmap tempBitmap;
			try {
				tempBitmap = BitmapFactory.decodeStream(is);
			} finally {
				try {
					is.close();
				} catch (IOException e) {
					// ignore
				}
			}
			sDefaultMan60 = new SoftReference<Bitmap>(ImageTools.createMaskBitmap60(tempBitmap));			
		}
		return sDefaultMan60.get();			
	}
	
	/**
	 * Get photo HQ.
	 * @param context
	 * @param contactAccess
	 * @param contactId
	 * @param nullIfEmpty set to TRUE if you want to have useful check. Else it returns always non-null object.
	 * @return Bitmap with storage size 128x128
	 */
	public static Bitmap getPhoto(Context context, ContactAccess contactAccess, long contactId, boolean nullIfEmpty) {
		Bitmap photo = getAndPutPhoto(context, contactAccess, contactId);
		// The default avatar is substituted only when the caller does not ask for null.
		if(photo == null && nullIfEmpty == false) {
			photo = getDefaultPhoto(context);
		}		
		return photo;
	}
	
	/**
	 * Get photo from cache by id. Don't call this method to make photo from contactAccess. Cache should be pre filled.
	 * @param contactId
	 */
	public static Bitmap getPhotoFromCache(long contactId) {
		SoftReference<Bitmap> sb = sPhotoCache.get(contactId);
		return (sb == null) ? null : sb.get();
	}
	
	/**
	 * Get photo by contact id and put photo to cache storage. 
	 * Helps to save from repeatable queries to db and loading very big photo bitmap.
	 */
	private static Bitmap getAndPutPhoto(Context a_Context, ContactAccess contactAccess, long contactId) {
		Bitmap photo = null;
		// A cleared soft reference counts as a miss, and the photo is reloaded from the contact.
		SoftReference<Bitmap> sb = sPhotoCache.get(contactId);
		if(sb != null) {
			photo = sb.get();
			if(photo != null) {
				return photo;
			}
		}
		photo = ImageTools.createMaskBitmap128(contactAccess.getPhoto(ContactAccessFactory.create(null, contactId)));
		// Overwrites any stale entry for this contact.
		sPhotoCache.put(contactId, new SoftReference<Bitmap>(photo));			
		return photo;		
	}

	public static void clearPhotosCache(){
		sPhotoCache.clear();
		// Asks the VM to collect the released bitmaps right away.
		System.gc();
	}
	
	public static void clearCache(long contactId) {
		// Boxes the id to match the cache's Long key type.
		sPhotoCache.remove(Long.valueOf(contactId));
	}	
}
