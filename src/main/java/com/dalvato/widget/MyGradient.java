package com.dalvato.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Background drawable: a vertical gradient through the given colours, each at the position
 * (0.0 top to 1.0 bottom) of the same index.
 */
public class MyGradient extends Drawable
{
	private final int[] mColors;
	private final float[] mPositions;
	private final Paint mPaint = new Paint();

	public MyGradient(Context a_Context, int[] a_Colors, float[] a_Positions)
	{
		mColors = a_Colors;
		mPositions = a_Positions;
	}

	@Override
	protected void onBoundsChange(Rect a_Bounds)
	{
		mPaint.setShader(new LinearGradient(0, a_Bounds.top, 0, a_Bounds.bottom, mColors, mPositions,
				Shader.TileMode.CLAMP));
	}

	@Override
	public void draw(Canvas a_Canvas)
	{
		a_Canvas.drawRect(getBounds(), mPaint);
	}

	@Override
	public void setAlpha(int a_Alpha)
	{
		mPaint.setAlpha(a_Alpha);
	}

	@Override
	public void setColorFilter(ColorFilter a_Filter)
	{
		mPaint.setColorFilter(a_Filter);
	}

	@Override
	public int getOpacity()
	{
		return PixelFormat.TRANSLUCENT;
	}
}
