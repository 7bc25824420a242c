/*
 * CheckBox that takes its typeface from the fontName attribute of the MyTextView styleable, looked
 * up through AppResProxy, so the same XML attribute that sets the font on MyButton and MyEditText
 * works here.
 */
package com.dalvato.widget_ex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.dalvato.app.AppResProxy;

/**
 * CheckBox widget with custom font.
 * 
 */
public class MyCheckBox extends CheckBox {
    private static final String TAG = "MyCheckBox - ";
    
    /**
     * Created from code there are no attributes, so the default typeface stays.
     */
    public MyCheckBox(Context a_Context) {
        super(a_Context);
        
        init(null);
    }
    
    public MyCheckBox(Context a_Context, AttributeSet a_Attrs) {
        super(a_Context, a_Attrs);
        
        init(a_Attrs);
    }
    
    public MyCheckBox(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
        super(a_Context, a_Attrs, a_DefStyle);
        
        init(a_Attrs);
    }

    /**
     * Reads fontName once at construction; a later font change needs setTypeface directly. The
     * TypedArray is recycled once the name is read.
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
