/*
 * Button that applies the typeface named by the fontName attribute of the MyTextView styleable in
 * its XML, resolved through AppResProxy; built from code without attributes it keeps the default
 * typeface.
 */
package com.dalvato.widget_ex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.dalvato.app.AppResProxy;

public class MyButton extends Button {

	private static final String TAG = "MyButton - ";

	public MyButton(Context a_Context) {
		super(a_Context);

		init(null);
	}

	public MyButton(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);

		init(a_Attrs);
	}

	public MyButton(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
		super(a_Context, a_Attrs, a_DefStyle);

		init(a_Attrs);
	}

	/**
	 * Called by every constructor; a null font from AppResProxy leaves the current typeface, and
	 * the typed array is recycled after reading.
	 */
	private void init(AttributeSet attrs) {

		// Get defined font
		if (attrs != null) {
			final TypedArray attributes = getContext().obtainStyledAttributes(
					attrs, AppResProxy.styleable_MyTextView);

			if (attributes != null) {
				Typeface font = AppResProxy.getFont(getContext(),
						attributes.getString(AppResProxy.styleable.MyTextView_fontName));

				if (font != null) {
					setTypeface(font);
				}
			}

			attributes.recycle();
		}

	}

}
