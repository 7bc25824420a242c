/*
 * A ListView that repaints each child's background on every draw, based on whether the child is
 * pressed or selected. This applies only when the styleable attributes supply at least one of
 * three background resources. A divider color attribute, when present, replaces the divider. After
 * each full draw pass, an optional Listener is told that drawing finished.
 */
package com.dalvato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.dalvato.app.AppResProxy;

/**
 * Represents a custom view that can have a custom background (selector) for all state
 * (selected, pressed, ..).
 */
public class MyListView extends ListView
{
	public interface Listener
	{
		void onFinishDrawing();
	}
	
	/** Custom background ? */
	private boolean mCustomBackground;
	
	/** Default background resource id. */
	private int mDefaultBackground;
	
	/** Selected background resource id. */
	private int mSelectedBackground;
	
	/** Pressed background resource id. */
	private int mPressedBackground;
	
	/**
	 * Takes effect only while custom backgrounds are in use.
	 */
	private boolean isExtraPadding = false;

	public MyListView(Context a_Context)
	{
		super(a_Context);
		init(null);
	}

	public MyListView(Context a_Context, AttributeSet a_Attrs)
	{
		super(a_Context, a_Attrs);
		init(a_Attrs);
	}

	public MyListView(Context a_Context, AttributeSet a_Attrs, int a_DefStyle)
	{
		super(a_Context, a_Attrs, a_DefStyle);
		init(a_Attrs);
	}

	public void setExtraPadding(boolean usePadding)
	{
		isExtraPadding = usePadding;
	}
	
	/**
	 * Init.
	 * 
	 * @param a_Attrs The xml file attributes.
	 */
	private void init(AttributeSet a_Attrs)
	{
		// Without attributes, as with the single-argument constructor, there are no custom
		// backgrounds and no divider, so setExtraPadding has no effect.
		if (a_Attrs != null)
		{
			TypedArray sa = getContext().obtainStyledAttributes(a_Attrs, AppResProxy.styleable_MyListView);
			if (sa != null)
			{
				// Indexes: default, selected, pressed background, divider color
				mDefaultBackground = sa.getResourceId(AppResProxy.styleable.MyListView_bckg_default, -1);
				mSelectedBackground = sa.getResourceId(AppResProxy.styleable.MyListView_bckg_selected, -1);
				mPressedBackground = sa.getResourceId(AppResProxy.styleable.MyListView_bckg_pressed, -1);
				// -1 marks an absent resource. Any one resource being present turns on per-state
				// painting, and states without a resource fall back to black.
				if (mDefaultBackground != -1 || mSelectedBackground != -1 || mPressedBackground != -1)
				{
					mCustomBackground = true;
				}
				
				if(sa.hasValue(AppResProxy.styleable.MyListView_dividerColor))
				{
					// The -1 default is never used, because hasValue has already confirmed that
					// the color is present.
					setDivider(new MyListViewDivider(sa.getColor(AppResProxy.styleable.MyListView_dividerColor, -1)));					
				}
			}
			// Returns the TypedArray to the framework once all values have been read.
			sa.recycle();
		}
	}
	
	/**
	 * Setting a listener.
	 * 
	 * @param a_Listener The listener.
	 */
	public void setListener(Listener a_Listener)
	{
		mListener = a_Listener;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{	
		// Runs for every child on every draw, so recycled rows get the right background again.
		// Pressed takes priority over selected. For example, a pressed child with no pressed
		// resource turns black even if a default resource exists.
		if (mCustomBackground)
		{
			if(isExtraPadding)
			{
				// Fixed padding of 10 horizontal and 6 vertical pixels, set again on every draw.
				child.setPadding(10, 6, 10, 6);
			}
			
			if (child.isPressed())
			{
				if (mPressedBackground != -1)
				{
					child.setBackgroundResource(mPressedBackground);
				}
				else
				{
					child.setBackgroundColor(Color.BLACK);
				}
			}
			else if (child.isSelected())
			{
				if (mSelectedBackground != -1)
				{
					child.setBackgroundResource(mSelectedBackground);
				}
				else
				{
					child.setBackgroundColor(Color.BLACK);
				}
			}
			else if (mDefaultBackground != -1)
			{
				child.setBackgroundResource(mDefaultBackground);
			}
			else
			{
				child.setBackgroundColor(Color.BLACK);
			}
		}
		
		return super.drawChild(canvas, child, drawingTime);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		// The listener fires only after the list and all of its children have been drawn.
		super.dispatchDraw(canvas);
		
		if(mListener != null)
		{
			mListener.onFinishDrawing();
		}
	}

	/** Listener. */
	private Listener mListener;
}
