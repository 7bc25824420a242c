package com.dalvato.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that tells its activity (when it implements ISizeChanged) of each size change.
 */
public class MyLinearLayout extends LinearLayout
{
	/**
	 * Implemented by the activity that wants the layout's size changes.
	 */
	public interface ISizeChanged
	{
		void onMyLinearLayoutSizeChanged(int w, int h, int oldw, int oldh);
	}

	public MyLinearLayout(Context a_Context)
	{
		super(a_Context);
	}

	public MyLinearLayout(Context a_Context, AttributeSet a_Attrs)
	{
		super(a_Context, a_Attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (getContext() instanceof ISizeChanged)
		{
			((ISizeChanged) getContext()).onMyLinearLayoutSizeChanged(w, h, oldw, oldh);
		}
	}
}
