/*
 * Button that swaps its whole background among three drawables: one while focused, one while
 * unfocused, and one while pressed by touch or by the centre or enter key. Each drawable is either
 * built from a Bitmap or put together by setRessources from three decoded resource slices per
 * state (left, right and centre), which the XML constructors read from layout attributes. Every
 * constructor registers the button as its own focus listener, so onFocusChange, onKeyDown, onKeyUp
 * and onTouchEvent share the three drawable fields and each only chooses which one to show.
 */
package com.dalvato.widget_ex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.dalvato.app.AppResProxy;
import com.dalvato.tools.ImageTools;

public class BDrawableButton extends Button implements View.OnFocusChangeListener
{

	/**
	 * Shown while the button has focus, and put back after a centre or enter key release.
	 */
	private Drawable					_drawableOn;

	/**
	 * Shown while the button does not have focus.
	 */
	private Drawable					_drawableOff;

	/**
	 * Shown from a touch down or a centre/enter key down until the matching release, cancel or
	 * focus change.
	 */
	private Drawable					_drawableClicked;

	/**
	 * Resource ids of the slices for each state as last passed to setRessources; 0 where a layout
	 * attribute was absent.
	 */
	private int									_resIdCenterOn;

	private int									_resIdLeftOn;

	private int									_resIdRightOn;

	private int									_resIdCenterOff;

	private int									_resIdLeftOff;

	private int									_resIdRightOff;

	private int									_resIdCenterClicked;

	private int									_resIdLeftClicked;

	private int									_resIdRightClicked;

	/**
	 * Use for java instantiation
	 * @param a_Context
	 */
	public BDrawableButton(Context a_Context)
	{
		super(a_Context);
		// Until setRessources is called, the three drawables stay null, so focus changes pass null
		// to setBackgroundDrawable and the button shows no background.
		setOnFocusChangeListener(this);
	}

	public BDrawableButton(Context a_Context, Bitmap a_BckOn, Bitmap a_BckOff, Bitmap a_BckClick)
	{
		super(a_Context);
		_drawableOn = ImageTools.createBitmapDrawable(a_Context, a_BckOn);
		_drawableOff = ImageTools.createBitmapDrawable(a_Context, a_BckOff);
		_drawableClicked = ImageTools.createBitmapDrawable(a_Context, a_BckClick);

		// pick the background matching the current focus
		if(hasFocus())
		{
			setBackgroundDrawable(_drawableOn);
		}
		else
		{
			setBackgroundDrawable(_drawableOff);
		}

		setOnFocusChangeListener(this);
	}

	/**
	 * @param a_Context App Context
	 * @param a_Attrs AttributeSet
	 */
	public BDrawableButton(Context a_Context, AttributeSet a_Attrs)
	{
		super(a_Context, a_Attrs);

		TypedArray aArray = a_Context.obtainStyledAttributes(a_Attrs, AppResProxy.styleable_BDrawableButton);

		// Each attribute falls back to 0 when the layout omits it; the nine ids go in on, off,
		// clicked order, centre first within each state.
		setRessources(	aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcCenterOn, 0),
											aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcLeftOn, 0),
											aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcRightOn, 0),
											aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcCenterOff, 0),
											aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcLeftOff, 0),
											aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcRightOff, 0),
											aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcCenterClicked, 0),
											aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcLeftClicked, 0),
											aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcRightClicked, 0));

		// Recycled only after all nine ids have been read, because a TypedArray must not be read
		// after recycle.
		aArray.recycle();
		setOnFocusChangeListener(this);
	}

	public BDrawableButton(Context a_Context, AttributeSet a_Attrs, int a_DefStyle)
	{
		super(a_Context, a_Attrs, a_DefStyle);

		TypedArray aArray = a_Context.obtainStyledAttributes(a_Attrs, AppResProxy.styleable_BDrawableButton);

		setRessources(	aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcCenterOn, 0),
										aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcLeftOn, 0),
										aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcRightOn, 0),
										aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcCenterOff, 0),
										aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcLeftOff, 0),
										aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcRightOff, 0),
										aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcCenterClicked, 0),
										aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcLeftClicked, 0),
										aArray.getResourceId(AppResProxy.styleable.BDrawableButton_srcRightClicked, 0));

		aArray.recycle();

		setOnFocusChangeListener(this);
	}

	/**
	 * Stores the nine ids, decodes each one with the view's Resources and rebuilds all three
	 * drawables, replacing any set before. It then shows the on or off drawable to match current
	 * focus, so a call after construction takes effect at once.
	 */
	public void setRessources(int a_ResIdCenterOn, int a_ResIdLeftOn, int a_ResIdRightOn,
														int a_ResIdCenterOff, int a_ResIdLeftOff, int a_ResIdRightOff,
														int a_ResIdCenterClicked, int a_ResIdLeftClicked, int a_ResIdRightClicked)
	{

		_resIdCenterOn = a_ResIdCenterOn;
		_resIdLeftOn = a_ResIdLeftOn;
		_resIdRightOn = a_ResIdRightOn;

		_resIdCenterOff = a_ResIdCenterOff;
		_resIdLeftOff = a_ResIdLeftOff;
		_resIdRightOff = a_ResIdRightOff;

		_resIdCenterClicked = a_ResIdCenterClicked;
		_resIdLeftClicked = a_ResIdLeftClicked;
		_resIdRightClicked = a_ResIdRightClicked;

		// BImageDrawable takes left, right, centre, not this method's centre-first order. It draws
		// left at x 0 and right flush with the right edge, and repeats centre one pixel apart in
		// between: width 100 with 10-pixel ends draws centre at x 10 to 89.
		_drawableOn = new BImageDrawable(	BitmapFactory.decodeResource(getContext().getResources(), _resIdLeftOn),
																			BitmapFactory.decodeResource(getContext().getResources(), _resIdRightOn),
																			BitmapFactory.decodeResource(getContext().getResources(), _resIdCenterOn));

		_drawableOff = new BImageDrawable(BitmapFactory.decodeResource(getContext().getResources(), _resIdLeftOff),
																			BitmapFactory.decodeResource(getContext().getResources(), _resIdRightOff),
																			BitmapFactory.decodeResource(getContext().getResources(), _resIdCenterOff));

		_drawableClicked = new BImageDrawable(BitmapFactory.decodeResource(getContext().getResources(), _resIdLeftClicked),
																					BitmapFactory.decodeResource(getContext().getResources(), _resIdRightClicked),
																					BitmapFactory.decodeResource(getContext().getResources(), _resIdCenterClicked));

		// pick the background matching the current focus
		if(hasFocus())
		{
			setBackgroundDrawable(_drawableOn);
		}
		else
		{
			setBackgroundDrawable(_drawableOff);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
	 */
	public void onFocusChange(View a_View, boolean a_HasFocus)
	{
		if(a_HasFocus)
		{
			setBackgroundDrawable(_drawableOn);
		}
		else
		{
			setBackgroundDrawable(_drawableOff);
		}

	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onKeyDown(int, android.view.KeyEvent)
	 */
	public boolean onKeyDown(int a_KeyCode, KeyEvent a_Event)
	{
		// Only centre and enter show the pressed look; other keys go straight to Button.
		if((a_KeyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (a_KeyCode == KeyEvent.KEYCODE_ENTER))
		{
			setBackgroundDrawable(_drawableClicked);
		}
		// Delegating keeps Button's own key handling, so the click still fires, and its result is
		// returned unchanged.
		return super.onKeyDown(a_KeyCode, a_Event);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onKeyUp(int, android.view.KeyEvent)
	 */
	public boolean onKeyUp(int a_KeyCode, KeyEvent a_Event)
	{
		if((a_KeyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (a_KeyCode == KeyEvent.KEYCODE_ENTER))
		{
			// Goes back to the focused drawable without checking focus, because key events are
			// delivered to the focused view.
			setBackgroundDrawable(_drawableOn);
		}
		return super.onKeyUp(a_KeyCode, a_Event);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	public boolean onTouchEvent(MotionEvent a_Event)
	{
		// Only DOWN, UP and CANCEL change the background. MOVE keeps the "clicked" drawable until
		// the next UP, CANCEL or focus change.
		if(a_Event.getAction() == MotionEvent.ACTION_DOWN)
		{
			setBackgroundDrawable(_drawableClicked);
		}
		else if((a_Event.getAction() == MotionEvent.ACTION_UP) || (a_Event.getAction() == MotionEvent.ACTION_CANCEL))
		{
			// Unlike a key release, a touch release checks focus again, because a touch does not
			// necessarily give the button focus.
			if(hasFocus())
			{
				setBackgroundDrawable(_drawableOn);
			}
			else
			{
				setBackgroundDrawable(_drawableOff);
			}
		}
		return super.onTouchEvent(a_Event);
	}
}
