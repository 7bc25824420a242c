/*
 * Draws a bottom-bar tab whose state shows only through its top compound drawable, which switches
 * between the normal, selected and pressed resource ids held by TabItem; the background drawable
 * is removed.
 */
package com.dalvato.phonebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.dalvato.widget.TabItem;

/**
 * A tab of the bottom tab bar.
 */
public class MyTabItem extends TabItem {

    public MyTabItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

	public MyTabItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
    	setBackgroundDrawable(null);
        setCompoundDrawablesWithIntrinsicBounds(0, mBckNormal, 0, 0);
    }

    @Override
    public void setSelected(final boolean selected) {
        // The flag is stored so touch and key handling can restore this image when no pressed
        // image exists.
        mSelected = selected;
        if (mSelected) {
        	setCompoundDrawablesWithIntrinsicBounds(0, mBckSelected, 0, 0);
        } else {
        	setCompoundDrawablesWithIntrinsicBounds(0, mBckNormal, 0, 0);
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean res = false;
		// A disabled tab consumes the touch and skips super, so it neither reacts nor passes the
		// event on.
		if (!isEnabled()) {
			res = true;
		} else {
			res = super.onTouchEvent(event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setBackgroundDrawable(null);
				// -1 means there is no pressed image; in that case the current selected or normal
				// image is applied again.
				if (mBckPressed != -1) {
					setCompoundDrawablesWithIntrinsicBounds(0, mBckPressed, 0, 0);
				} else {
					setSelected(mSelected);
				}
				break;
			}
		}

		return res;
	}

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (mBckPressed != -1) {
            	setCompoundDrawablesWithIntrinsicBounds(0, mBckPressed, 0, 0);
            } else {
                setSelected(mSelected);
            }
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void setFocusable(boolean focusable) {
    	// Always passes false, so the tab never takes focus whatever the caller asks.
    	super.setFocusable(false);
    }
}
