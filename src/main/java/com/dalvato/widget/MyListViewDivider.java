package com.dalvato.widget;

import android.graphics.drawable.ColorDrawable;

/**
 * Divider of a MyListView: a line of one colour, one pixel high.
 */
public class MyListViewDivider extends ColorDrawable
{
	public MyListViewDivider(int a_Color)
	{
		super(a_Color);
	}

	@Override
	public int getIntrinsicHeight()
	{
		return 1;
	}
}
