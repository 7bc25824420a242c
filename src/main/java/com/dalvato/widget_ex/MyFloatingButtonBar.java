package com.dalvato.widget_ex;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

/*
 * Fading animation for save/discard buttons bar
 */
public class MyFloatingButtonBar extends LinearLayout
{
	/**
	 * It is a class name for show in log.
	 */
	private static final String TAG = "MyFloatingButtonBar - ";

	/** Button Save */
	private final Button mButtonSave;

	/** Button Discard */
	private final Button mButtonDiscard;

	// Delay in ms before the bar is hidden again once shown
	public int mHideAfterDelay = 5000;

	public int mDurationAnimation = 1000;

	// Handler used to schedule the hiding of the bar
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
		}
	};

	// Dismiss controls when timeout expires
	Runnable mDismissOnScreenFloatingButtonBarRunnable;

	/**
	 * The bar adds itself to Parent at the bottom, horizontally centred, using RelativeLayout
	 * rules. With a null Parent it is never attached. It always starts hidden.
	 */
	public MyFloatingButtonBar(final Context context, final AttributeSet attrs, final ViewGroup Parent)
	{
		super(context, attrs);

		setFocusable(false);

		// Insert the layout from the XML file
		final LayoutInflater inflater = (LayoutInflater) context
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.floating_button_bar, this, true);

		mButtonSave = (Button) findViewById(R.id.saveButton);
		mButtonDiscard = (Button) findViewById(R.id.discardButton);

		final RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);

		if (Parent != null)
		{
			Parent.addView(this, p);
		} else if (AppConfig.DEBUG)
		{
			Log.e("PHONEBOOK", TAG + "define a root in the layout in order to use floating button bar");
		}

		hide();
	}

	public MyFloatingButtonBar(final Context context, final ViewGroup Parent)
	{
		this(context, null, Parent);
	}

	public void setOnButtonSaveClickListener(final View.OnClickListener listener)
	{
		mButtonSave.setOnClickListener(listener);
	}

	public void setOnButtonDiscardClickListener(final View.OnClickListener listener)
	{
		mButtonDiscard.setOnClickListener(listener);
	}

	public void setTextSaveButton(final CharSequence sText)
	{
		if (mButtonSave != null)
		{
			mButtonSave.setText(sText);
		}
	}

	public void setTextDiscardButton(final CharSequence sText)
	{
		if (mButtonDiscard != null)
		{
			mButtonDiscard.setText(sText);
		}
	}

	/**
	 * Consuming every touch keeps taps on the bar's background from reaching the views underneath.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// We eat all the touch events
		return true;
	}

	/**
	 * The runnable is created once and reused, so removeCallbacks can cancel a pending hide. Each
	 * call restarts the hide timer.
	 */
	public void show()
	{
		if (mDismissOnScreenFloatingButtonBarRunnable == null)
		{
			mDismissOnScreenFloatingButtonBarRunnable = new Runnable()
			{
				@Override
				public void run()
				{
					hide();
				}
			};
		}

		fade(View.VISIBLE, 0.0f, 1.0f);
		scheduleDismissOnScreenControls();
	}

	/**
	 * Remove buttons bar
	 */
	public void hide()
	{
		fade(View.GONE, 1.0f, 0.0f);
	}

	/**
	 * Set Is Save Button Enabled
	 */
	public void setIsSaveButtonEnabled(final boolean isEnabled)
	{
		mButtonSave.setEnabled(isEnabled);
	}

	/**
	 * Set Is Discard Button Enabled
	 */
	public void setIsDiscardButtonEnabled(final boolean isEnabled)
	{
		mButtonDiscard.setEnabled(isEnabled);
	}

	/**
	 * Setter for hide after a delay in ms
	 * 
	 * @param a_iHideAfterDelay the new delay
	 */
	public void setHideAfterDelay(final int a_iHideAfterDelay)
	{
		// Values of 500 ms or less are ignored, and the previous delay (5000 ms by default) is
		// kept.
		if (a_iHideAfterDelay > 500)
		{
			mHideAfterDelay = a_iHideAfterDelay;
		}
	}

	/**
	 * Setter for duration animation in ms
	 * 
	 * @param a_iDurationAnimation the new delay
	 */
	public void setDurationAnimation(final int a_iDurationAnimation)
	{
		// Zero or negative durations are ignored.
		if (a_iDurationAnimation > 0)
		{
			mDurationAnimation = a_iDurationAnimation;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#hasFocus()
	 */
	@Override
	public boolean hasFocus()
	{
		return mButtonSave.hasFocus() || mButtonDiscard.hasFocus();
	}

	/**
	 * The visibility changes at once. The animation only varies alpha from startAlpha to endAlpha
	 * over mDurationAnimation ms.
	 */
	private void fade(final int visibility, final float startAlpha, final float endAlpha)
	{
		final AlphaAnimation anim = new AlphaAnimation(startAlpha, endAlpha);
		anim.setDuration(mDurationAnimation);
		startAnimation(anim);
		setVisibility(visibility);
	}

	private void scheduleDismissOnScreenControls()
	{
		// The pending hide is removed before posting again, so at most one hide is queued.
		mHandler.removeCallbacks(mDismissOnScreenFloatingButtonBarRunnable);
		mHandler.postDelayed(mDismissOnScreenFloatingButtonBarRunnable, mHideAfterDelay);
	}
}
