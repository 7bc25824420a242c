package com.dalvato.tools_ex;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * View helpers for density conversion and animated visibility changes.
 */
public class LayoutTools {
	
    /** Animation to fade in a view */
    private static Animation sAnimFadeIn ;
    /** Animation to fade out a view */
    private static Animation sAnimFadeOut;

    /**
    * the density is typically a fraction
    * e.g. .75 (120 DPI), 1.0 (160 DPI) or 1.5 (240DPI)
    * 0 until first read from the display metrics
    */
    private static float sDensity = 0;

	/** 
	 * This is a method helper that converts a measurement in DIP pixels to the equivalent pixels depending upon the density of 
	 * the screen and the scale of the image. This is the method you should use for each int you use to define a size or location of a UI element.
	 * @param context : the Context used
	 * @param dips : the dip size
	 * @return the equivalent pixel value
	 */
    public static int dipToPx(Context context, int dips)
    {
        // The density is read once and cached for the life of the process. The first caller's
        // context decides it.
        if (sDensity == 0) {
                sDensity = context.getResources().getDisplayMetrics().density; // get DPI
        }
        // The result is truncated toward zero: 10 dip at 1.5 gives 15 px, and 3 dip at 0.75 gives
        // 2 px.
        return (int)(dips * sDensity); // convert to pixel
    }
    
	public static void setVisibility(View v, int visibility) {
		// Nothing happens if the view already has this visibility, so a running animation is not
		// restarted.
		if (v.getVisibility() != visibility) {
			Animation anim;
			switch (visibility) {
			case View.GONE:
			case View.INVISIBLE:
				// The fade animations are loaded lazily and shared by every view that uses this
				// overload.
				if (sAnimFadeOut == null) {
				    sAnimFadeOut = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_out);
				}
	                anim = sAnimFadeOut;
				break;
			default:
				if (sAnimFadeIn == null) {
				    sAnimFadeIn = AnimationUtils.loadAnimation(v.getContext(), android.R.anim.fade_in);
				}
				anim = sAnimFadeIn;
			}
			// The animation starts before the visibility changes. The parent keeps drawing a child
			// that has an animation attached, so a fade-out to GONE is still visible.
			v.startAnimation(anim);
			v.setVisibility(visibility);
		}
	}

	public static void setVisibility(View v, int visibility, int animId) {
		if (v.getVisibility() != visibility) {
			// Loaded fresh on every call, never cached.
			Animation anim = AnimationUtils.loadAnimation(v.getContext(),
					animId);
			v.startAnimation(anim);
			v.setVisibility(visibility);
		}
	}

	/**
	 * Set the visibility for a view and add listener for moment when it do anim
	 * @param v : the view
	 * @param visibility : the visibility
	 * @param animationListener
	 */
	public static void setVisibility(View v, int visibility, Animation.AnimationListener animationListener) {
		if (v.getVisibility() != visibility) {
			Animation anim;
			switch (visibility) {
				case View.GONE:
				case View.INVISIBLE:
					// Fresh instances are needed here because a listener is attached. A shared
					// instance would carry the listener to other views.
					anim = AnimationUtils.loadAnimation(v.getContext(),android.R.anim.fade_out);
					break;
				default:
					anim = AnimationUtils.loadAnimation(v.getContext(),android.R.anim.fade_in);
			}
			anim.setAnimationListener(animationListener);
			v.startAnimation(anim);
			v.setVisibility(visibility);
		}
	}
}
