package com.dalvato.widget_ex;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.dalvato.app.AppConfig;

/**
 * Subclasses supply the animation resource. initLoadingAnimation must run before
 * startLoadingAnimation so the background is an AnimationDrawable.
 */
public abstract class LoadingAnimation extends ImageView
{
  private static final String TAG = "LoadingAnimation - ";
  /**
   * constructor that performs standard treatment
   *
   * @param context     context, Android specific
   */
  public LoadingAnimation(Context context)
  {
    super(context);
  }

  /**
   * constructor that performs standard treatment
   *
   * @param context     context, Android specific
   * @param attrs       widget's attributes, Android specific
   */
  public LoadingAnimation(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  /**
   * constructor that performs standard treatment
   *
   * @param context     context, Android specific
   * @param attrs       widget's attributes, Android specific
   * @param defStyle    default style, Android specific
   */
  public LoadingAnimation(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  /**
   * A negative value leaves the background unchanged.
   */
  public abstract int getAnimationResource();

  /**
   * start animation generated with initLoadingAnimation
   */
  public void startLoadingAnimation()
  {
    setVisibility(VISIBLE);
    // A background of any other drawable type makes this cast throw ClassCastException. With no
    // background, the view is only made visible.
    AnimationDrawable anim = (AnimationDrawable) getBackground();
    if (anim != null)
    {
      if (AppConfig.DEBUG)
        Log.d("PHONEBOOK", TAG + "START ANIMATION");
      anim.start();
    }
  }

  /**
   * stop animation and remove layer
   */
  public void stopLoadingAnimation()
  {
    AnimationDrawable anim = (AnimationDrawable) getBackground();
    if (anim != null)
    {
      if (AppConfig.DEBUG)
        Log.d("PHONEBOOK", TAG + "STOP ANIMATION");
      anim.stop();
    }
    // Hidden even when there is no animation, and GONE also frees its layout space.
    setVisibility(GONE);
  }

  /**
   * get and set animation
   */
  public void initLoadingAnimation()
  {
    if (AppConfig.DEBUG)
      Log.d("PHONEBOOK", TAG + "INIT ANIMATION");

    int resId = getAnimationResource();
    // 0 passes this check, and setBackgroundResource(0) removes the background.
    if (resId >= 0)
    {
      setBackgroundResource(resId);
    }
  }
}
