/*
 * EditText that takes its typeface from the fontName attribute of the MyTextView styleable via
 * AppResProxy. It also reports the Back key to an optional listener before the input method
 * handles it. Register the listener with setKeyBackListener; the key event itself is never
 * consumed.
 */
package com.dalvato.widget_ex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.dalvato.app.AppResProxy;

/**
 * EditText widget with custom font.
 * 
 */
public class MyEditText extends EditText {
    private static final String TAG = "MyEditText - ";
    /**
     * Optional callback for Back; while null, Back is only passed on.
     */
    private IKeyBackListener mSetKeyBackListener = null;
    
    public MyEditText(Context a_Context) {
        super(a_Context);
        
        init(null);
    }
    
    public MyEditText(Context a_Context, AttributeSet a_Attrs) {
        super(a_Context, a_Attrs);
        
        init(a_Attrs);
    }
    
    public MyEditText(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
        super(a_Context, a_Attrs, a_DefStyle);
        
        init(a_Attrs);
    }

    /**
     * Runs from each constructor; without attributes or with no resolvable font the default
     * typeface stays.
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
    
    public void setKeyBackListener(IKeyBackListener a_keyBackListener)
    {
    	mSetKeyBackListener = a_keyBackListener;
    }
    
    @Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		// onKeyPreIme sees keys before the input method, so Back reaches the listener even while
		// the keyboard is open. The switch tests only the key code, so the listener runs for both
		// the down and the up event; the case falls through to default with no effect.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if(mSetKeyBackListener !=null)
				{
					mSetKeyBackListener.onKeyBack();
				}
			default:
				break;
		}
		// Returning false lets the input method and the view go on handling the key as normal.
		return false;
	}
    
}
