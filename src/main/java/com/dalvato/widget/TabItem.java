package com.dalvato.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import com.dalvato.app.AppResProxy;

/**
 * A tab of a ToolbarHost: a text with a background per state (normal, selected, pressed) and the
 * class name of the activity the host shows when the tab is chosen (styleable TabItem).
 */
public class TabItem extends TextView {

	/** Background resource ids, -1 when not set */
	protected int mBckNormal = -1;
	protected int mBckSelected = -1;
	protected int mBckPressed = -1;

	/** Text colors of the states */
	protected int mTextColorNormal;
	protected int mTextColorSelected;
	protected int mTextColorPressed;

	/** Whether the tab is the current one of its host */
	protected boolean mSelected;

	/** Class name of the activity of the tab */
	private String mActivity;

	public TabItem(Context a_Context, AttributeSet a_Attrs) {
		super(a_Context, a_Attrs);
		init(a_Attrs);
	}

	public TabItem(Context a_Context, AttributeSet a_Attrs, int a_DefStyle) {
		super(a_Context, a_Attrs, a_DefStyle);
		init(a_Attrs);
	}

	private void init(AttributeSet a_Attrs) {
		mTextColorNormal = getCurrentTextColor();
		mTextColorSelected = mTextColorNormal;
		mTextColorPressed = mTextColorNormal;

		if (a_Attrs != null) {
			TypedArray attrs = getContext().obtainStyledAttributes(a_Attrs, AppResProxy.styleable_TabItem);
			mBckNormal = attrs.getResourceId(AppResProxy.styleable.TabItem_bckNormal, -1);
			mBckSelected = attrs.getResourceId(AppResProxy.styleable.TabItem_bckSelected, -1);
			mBckPressed = attrs.getResourceId(AppResProxy.styleable.TabItem_bckPressed, -1);
			mTextColorNormal = attrs.getColor(AppResProxy.styleable.TabItem_textColorNormal, mTextColorNormal);
			mTextColorSelected = attrs.getColor(AppResProxy.styleable.TabItem_textColorSelected, mTextColorNormal);
			mTextColorPressed = attrs.getColor(AppResProxy.styleable.TabItem_textColorPressed, mTextColorSelected);
			mActivity = attrs.getString(AppResProxy.styleable.TabItem_activity);
			mSelected = attrs.getBoolean(AppResProxy.styleable.TabItem_selected, false);

			final Typeface typeface = AppResProxy.getFont(getContext(), attrs.getString(AppResProxy.styleable.TabItem_font));
			if (typeface != null) {
				setTypeface(typeface);
			}
			attrs.recycle();
		}

		setClickable(true);
		setSelected(mSelected);
	}

	/**
	 * @return the class name of the activity shown by this tab
	 */
	public String getActivity() {
		return mActivity;
	}

	@Override
	public void setSelected(boolean a_Selected) {
		mSelected = a_Selected;
		showState(a_Selected ? mBckSelected : mBckNormal, a_Selected ? mTextColorSelected : mTextColorNormal);
	}

	private void showState(int a_Background, int a_TextColor) {
		if (a_Background != -1) {
			setBackgroundResource(a_Background);
		}
		setTextColor(a_TextColor);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			showState(mBckPressed, mTextColorPressed);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			setSelected(mSelected);
			break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			showState(mBckPressed, mTextColorPressed);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			setSelected(mSelected);
		}
		return super.onKeyUp(keyCode, event);
	}
}
