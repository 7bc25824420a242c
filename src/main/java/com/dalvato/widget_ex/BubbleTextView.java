package com.dalvato.widget_ex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalvato.app.AppResProxy;

/**
 * A TextView drawn on a rounded bubble of the colour of its bckColor attribute (BubbleTextView
 * styleable), e.g. the days left before a birthday.
 */
public class BubbleTextView extends TextView {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public BubbleTextView(final Context a_Context) {
		this(a_Context, null);
	}

	public BubbleTextView(final Context a_Context, final AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
		int color = Color.DKGRAY;
		if (a_Attrs != null) {
			final TypedArray array = a_Context.obtainStyledAttributes(a_Attrs, AppResProxy.styleable_BubbleTextView);
			color = array.getColor(AppResProxy.styleable.BubbletextView_bckColor, color);
			array.recycle();
		}
		mPaint.setColor(color);
	}

	@Override
	protected void onDraw(final Canvas a_Canvas) {
		final float radius = getHeight() / 2f;
		mRect.set(0, 0, getWidth(), getHeight());
		a_Canvas.drawRoundRect(mRect, radius, radius, mPaint);
		super.onDraw(a_Canvas);
	}
}
