package com.dalvato.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers: encode to bytes or a stream, scale down, and decode (from bytes, a file, a
 * stream, a Uri) retrying at half size while memory runs out.
 */
public class ImageTools
{
	private static final String TAG = "ImageTools - ";

	/** how many times a decode is retried with a doubled sample size */
	private static final int DECODE_RETRIES = 3;

	public static byte[] bitmapToByteArray(Bitmap a_Bitmap, CompressFormat a_Format, int a_Quality)
	{
		if (a_Bitmap == null)
		{
			return null;
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		a_Bitmap.compress(a_Format, a_Quality, out);
		return out.toByteArray();
	}

	public static InputStream bitmapToInputStream(Bitmap a_Bitmap, CompressFormat a_Format, int a_Quality)
	{
		final byte[] data = bitmapToByteArray(a_Bitmap, a_Format, a_Quality);
		return data == null ? null : new ByteArrayInputStream(data);
	}

	public static BitmapDrawable createBitmapDrawable(Context a_Context, Bitmap a_Bitmap)
	{
		return new BitmapDrawable(a_Context.getResources(), a_Bitmap);
	}

	/**
	 * @return a_Bitmap scaled to fit in a_Width x a_Height keeping its ratio, or itself when it
	 *         fits already
	 */
	public static Bitmap scaleDown(Bitmap a_Bitmap, int a_Width, int a_Height)
	{
		if (a_Bitmap == null || (a_Bitmap.getWidth() <= a_Width && a_Bitmap.getHeight() <= a_Height))
		{
			return a_Bitmap;
		}
		final float scale = Math.min((float) a_Width / a_Bitmap.getWidth(), (float) a_Height / a_Bitmap.getHeight());
		return Bitmap.createScaledBitmap(a_Bitmap, Math.max(1, Math.round(a_Bitmap.getWidth() * scale)),
				Math.max(1, Math.round(a_Bitmap.getHeight() * scale)), true);
	}

	public static Bitmap retryDecodeByteArray(byte[] a_Data, int a_Offset, int a_Length)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		for (int i = 0; i < DECODE_RETRIES; i++)
		{
			try
			{
				return BitmapFactory.decodeByteArray(a_Data, a_Offset, a_Length, options);
			}
			catch (OutOfMemoryError e)
			{
				Log.w("PHONEBOOK", TAG + "retryDecodeByteArray out of memory, sample " + options.inSampleSize);
				options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
			}
		}
		return null;
	}

	public static Bitmap retryDecodeFile(String a_Path)
	{
		final BitmapFactory.Options options = new BitmapFactory.Options();
		for (int i = 0; i < DECODE_RETRIES; i++)
		{
			try
			{
				return BitmapFactory.decodeFile(a_Path, options);
			}
			catch (OutOfMemoryError e)
			{
				Log.w("PHONEBOOK", TAG + "retryDecodeFile out of memory, sample " + options.inSampleSize);
				options.inSampleSize = Math.max(1, options.inSampleSize) * 2;
			}
		}
		return null;
	}

	public static Bitmap retryDecodeStream(InputStream a_Stream)
	{
		try
		{
			final byte[] data = IoUtils.inputStreamToByteArray(a_Stream);
			return retryDecodeByteArray(data, 0, data.length);
		}
		catch (Exception e)
		{
			Log.w("PHONEBOOK", TAG + "retryDecodeStream", e);
			return null;
		}
	}

	/**
	 * @throws FileNotFoundException when the Uri can't be opened
	 */
	public static Bitmap retryDecodeUri(ContentResolver a_Resolver, Uri a_Uri) throws FileNotFoundException
	{
		final InputStream in = a_Resolver.openInputStream(a_Uri);
		try
		{
			return retryDecodeStream(in);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				Log.w("PHONEBOOK", TAG + "retryDecodeUri " + a_Uri, e);
			}
		}
	}

	/** @return a_Bitmap as a 60 px thumbnail with rounded corners, null for null */
	public static Bitmap createMaskBitmap60(Bitmap a_Bitmap)
	{
		return createRoundedBitmap(a_Bitmap, 60);
	}

	/** @return a_Bitmap as a 128 px thumbnail with rounded corners, null for null */
	public static Bitmap createMaskBitmap128(Bitmap a_Bitmap)
	{
		return createRoundedBitmap(a_Bitmap, 128);
	}

	private static Bitmap createRoundedBitmap(Bitmap a_Bitmap, int a_Size)
	{
		if (a_Bitmap == null)
		{
			return null;
		}
		final Bitmap output = Bitmap.createBitmap(a_Size, a_Size, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(output);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final RectF rect = new RectF(0, 0, a_Size, a_Size);
		canvas.drawRoundRect(rect, a_Size / 8f, a_Size / 8f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(a_Bitmap, null, new Rect(0, 0, a_Size, a_Size), paint);
		return output;
	}
}
