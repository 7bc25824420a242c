package com.dalvato.widget_ex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Repeat horizontal or vertical bitmaps
 */
public class BImageDrawable extends Drawable
{

	private Bitmap	_rightBitmap;

	private Bitmap	_leftBitmap;

	private Bitmap	_centerBitmap;

	private Bitmap	_topBitmap;

	private Bitmap	_bottomtBitmap;

	private int			_color;

	/**
	 * Set only by the four-argument top/bottom constructor; every other constructor leaves it
	 * false.
	 */
	private boolean	_single;

	/**
	 * Create the Drawable
	 * @param a_LeftBitmap the left bitmap
	 * @param a_RightBitmap the right bitmap
	 * @param a_CenterBitmap the center bitmap
	 */
	public BImageDrawable(Bitmap a_LeftBitmap, Bitmap a_RightBitmap, Bitmap a_CenterBitmap)
	{
		_leftBitmap = a_LeftBitmap;
		_rightBitmap = a_RightBitmap;
		_centerBitmap = a_CenterBitmap;
	}

	/**
	 * Create the Drawable
	 * @param a_TopBitmap the top bitmap
	 * @param a_BottomBitmap the bottom bitmap
	 * @param a_Color the center Color
	 */
	public BImageDrawable(Bitmap a_TopBitmap, Bitmap a_BottomBitmap, int a_Color)
	{
		_topBitmap = a_TopBitmap;
		_bottomtBitmap = a_BottomBitmap;
		_color = a_Color;
	}

	/**
	 * Create the Drawable
	 * @param a_BottomBitmap the bottom bitmap
	 * @param a_Color the remaining size Color
	 */
	public BImageDrawable(Bitmap a_BottomBitmap, int a_Color)
	{
		_bottomtBitmap = a_BottomBitmap;
		_color = a_Color;
	}

	/**
	 * Create the Drawable
	 * @param a_TopBitmap the top bitmap
	 * @param a_Color the remaining size Color
	 */
	public BImageDrawable(Bitmap a_TopBitmap, int a_Color, boolean a_Top)
	{
		_topBitmap = a_TopBitmap;
		_color = a_Color;
	}

	/**
	 * 
	 * @param a_TopBitmap the top bitmap
	 * @param a_BottomBitmap the bottom bitmap
	 * @param a_CenterColor the center color
	 * @param a_Single true : repeat top & bottom bitmaps along the width, false : top & bottom bitmaps with the center color between them
	 */
	public BImageDrawable(Bitmap a_TopBitmap, Bitmap a_BottomBitmap, int a_CenterColor, boolean a_Single)
	{
		_topBitmap = a_TopBitmap;
		_bottomtBitmap = a_BottomBitmap;
		_color = a_CenterColor;
		_single = a_Single;
	}

	/**
	 * @param a_Bitmap Bitmap
	 */
	public BImageDrawable(Bitmap a_Bitmap)
	{
		_centerBitmap = a_Bitmap;
	}

	/*
	 * (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas a_Canvas)
	{
		// The first branch whose bitmaps are non-null wins: single top/bottom strips, then
		// top/bottom with a colour fill, then left/right caps with a centre, then bottom only,
		// then top only, then centre alone. Drawing starts at canvas 0,0, not at the bounds' left
		// and top.
		Rect aRect = getBounds();

		if(_single && (_topBitmap != null) && (_bottomtBitmap != null))
		{
			Paint aPaint = new Paint();
			// The bottom strip sits flush with the bottom edge; for example, height 48 and a 10 px
			// bitmap give y 38.
			int aBottomY = aRect.height() - _bottomtBitmap.getHeight();
			// The whole bitmap is drawn at every pixel column, so a 120 px wide bounds costs 120
			// draws of each bitmap, and bitmaps wider than 1 px overlap their neighbours.
			for(int i = 0; i < aRect.width(); i++)
			{
				a_Canvas.drawBitmap(_topBitmap, i, 0, aPaint);
				a_Canvas.drawBitmap(_bottomtBitmap, i, aBottomY, aPaint);
			}
		}
		else if((_topBitmap != null) && (_bottomtBitmap != null))
		{
			Paint aPaint = new Paint();

			a_Canvas.drawBitmap(_topBitmap, 0, 0, aPaint);
			a_Canvas.drawBitmap(_bottomtBitmap, 0, aRect.height() - _bottomtBitmap.getHeight(), aPaint);

			aPaint.setColor(_color);
			// This is the gap between the two bitmaps. For example, 48 - 10 - 10 = 28 fills from y
			// 10 to 38, but only as wide as the top bitmap.
			int aCenter = aRect.height() - _topBitmap.getHeight() - _bottomtBitmap.getHeight();
			a_Canvas.drawRect(0, _topBitmap.getHeight(), _topBitmap.getWidth(), _topBitmap.getHeight() + aCenter, aPaint);
		}
		else if((_rightBitmap != null) && (_leftBitmap != null))
		{
			Paint aPaint = new Paint();
			// This is the width left between the caps. For example, 200 - 12 - 12 = 176 centre
			// draws starting at x 12; if the caps together are wider than the bounds, the loop
			// does not run.
			int aWidth = aRect.width() - _rightBitmap.getWidth() - _leftBitmap.getWidth();

			a_Canvas.drawBitmap(_leftBitmap, 0, 0, aPaint);
			a_Canvas.drawBitmap(_rightBitmap, aRect.width() - _rightBitmap.getWidth(), 0, aPaint);
			for(int i = 0; i < aWidth; i++)
			{
				a_Canvas.drawBitmap(_centerBitmap, _leftBitmap.getWidth() + i, 0, aPaint);
			}
		}
		else if(_bottomtBitmap != null)
		{
			Paint aPaint = new Paint();

			int aWidth = aRect.width();
			int aYPos = aRect.height() - _bottomtBitmap.getHeight();
			for(int i = 0; i < aWidth; i++)
			{
				a_Canvas.drawBitmap(_bottomtBitmap, i, aYPos, aPaint);
			}
			aPaint.setColor(_color);
			// The colour fills everything above the bottom strip.
			a_Canvas.drawRect(0, 0, aWidth, aYPos, aPaint);
		}
		else if(_topBitmap != null)
		{
			Paint aPaint = new Paint();

			int aWidth = aRect.width();

			int aYPos = aRect.height() - _topBitmap.getHeight();
			for(int i = 0; i < aWidth; i++)
			{
				a_Canvas.drawBitmap(_topBitmap, i, 0, aPaint);
			}
			aPaint.setColor(_color);
			// The colour fills everything below the top strip.
			a_Canvas.drawRect(0, _topBitmap.getHeight(), aWidth, aRect.height(), aPaint);
		}
		else
		{
			Paint aPaint = new Paint();
			int aWidth = aRect.width();

			for(int i = 0; i < aWidth; i++)
			{
				a_Canvas.drawBitmap(_centerBitmap, i, 0, aPaint);
			}
		}

	}

	/*
	 * (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#getOpacity()
	 */
	@Override
	public int getOpacity()
	{
		// Same 0 (PixelFormat.UNKNOWN) as BEmptyDrawable.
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
