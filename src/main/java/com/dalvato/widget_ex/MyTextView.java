/*
 * A checkable text view that can take its typeface from a fontName XML attribute or from setFont,
 * loading the font through AppResProxy.getFont.
 */
package com.dalvato.widget_ex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.dalvato.app.AppResProxy;

public class MyTextView extends CheckedTextView {
	private final static String TAG = "MyTextView - ";

	public MyTextView(final Context a_Context) {
		super(a_Context);
		init(null);
	}

	public MyTextView(final Context a_Context, final AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
		init(a_Attrs);
	}

	public MyTextView(final Context a_Context, final AttributeSet a_Attrs, final int a_DefStyle) {
		super(a_Context, a_Attrs, a_DefStyle);
		init(a_Attrs);
	}

	/**
	 * Views created from code get no attributes, so they keep the default typeface until setFont
	 * is called.
	 */
	private void init(final AttributeSet a_Attrs) {
		if (a_Attrs != null) {
			TypedArray attrsArray = getContext().obtainStyledAttributes(a_Attrs, AppResProxy.styleable_MyTextView);

			if (attrsArray != null) {
				setFont(attrsArray.getString(AppResProxy.styleable.MyTextView_fontName));
			}
			attrsArray.recycle();
		}
	}

	public void setFont(final String a_FontName) {
		final Typeface typeface = AppResProxy.getFont(getContext(), a_FontName);
		// A name that AppResProxy cannot resolve leaves the current typeface unchanged.
		if (typeface != null) {
			setTypeface(typeface);
		}
	}
}
