/*
 * A radio button that applies a custom font named in its XML attributes, read from the MyTextView
 * styleable and resolved with AppResProxy.getFont.
 */
package com.dalvato.phonebook.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.dalvato.app.AppResProxy;

public class MyRadioButton extends RadioButton {

    private static final String TAG = "MyRadioButton - ";

	public MyRadioButton(Context context) {
        super(context);
        init(null);
    }

    public MyRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public MyRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // With no attributes, as from the one-argument constructor, the default typeface is kept.
        if (attrs != null) {
            final TypedArray typedArray = getContext().obtainStyledAttributes(attrs, AppResProxy.styleable_MyTextView);
            if (typedArray != null) {
                Typeface typeface = AppResProxy.getFont(getContext(), typedArray.getString(0));
                // If getFont returns null, the current typeface is kept.
                if (typeface != null) {
                    setTypeface(typeface);
                }
            }

            typedArray.recycle();
        }
    }
}
