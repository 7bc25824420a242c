package com.dalvato.phonebook.widget;

import android.content.Context;
import android.content.res.Resources;

import com.dalvato.phonebook2.R;

/**
 * This is the class where the background view is customize.
 */
public class Background {

    /**
     * Get the colors displayed for the gradient of the background.
     * 
     * @return The color of each point.
     */
    public static int[] getBackgroundColors(final Context context) {
        // Each color pairs with the position at the same index in getBackgroundPositions, so both
        // arrays must keep the same length of five.
        final Resources res = context.getResources();
        return new int[] {
                res.getColor(R.color.background_color_1),
                res.getColor(R.color.background_color_2),
                res.getColor(R.color.background_color_3),
                res.getColor(R.color.background_color_4),
                res.getColor(R.color.background_color_5),
        };
    }

    /**
     * Get the position on each point displayed in the background.
     * 
     * @return The position of each point.
     */
    public static float[] getBackgroundPositions() {
        // Gradient stops, ascending from 0.0 (start) to 1.0 (end).
        return new float[] { 0.0f, 0.23f, 0.27f, 0.37f, 1.0f };
    }
}
