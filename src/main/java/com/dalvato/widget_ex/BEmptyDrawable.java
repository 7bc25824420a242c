/*
 * Drawable that paints nothing and ignores alpha and colour filters, for use wherever a non-null
 * Drawable must be supplied but nothing should appear.
 */
package com.dalvato.widget_ex;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

/**
 * Simple empty drawable
 */
public class BEmptyDrawable extends Drawable
{

	public BEmptyDrawable()
	{
	}

	/*
	 * (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas a_Canvas)
	{

	}

	/*
	 * (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#getOpacity()
	 */
	@Override
	public int getOpacity()
	{
		// Returns 0, the value of PixelFormat.UNKNOWN, rather than a transparency constant.
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setAlpha(int)
	 */
	@Override
	public void setAlpha(int a_Alpha)
	{

	}

	/*
	 * (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setColorFilter(android.graphics.ColorFilter)
	 */
	@Override
	public void setColorFilter(ColorFilter a_Cf)
	{

	}

}
