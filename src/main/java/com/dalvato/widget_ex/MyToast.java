/*
 * A long-lasting toast whose view is inflated from the toast layout and shows text given as a
 * string resource.
 */
package com.dalvato.widget_ex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvato.phonebook2.R;

public class MyToast extends Toast {

	private Context			mContext;
	private View			mToastView;
	private TextView		mToastText;

	public MyToast(final Context context) {
		super(context);
		mContext = context;
		init();
	}

	public void init() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, because the view is handed to the toast later rather than
		// attached to a layout.
		mToastView = inflater.inflate(R.layout.toast, null);
		mToastText = (TextView) mToastView.findViewById(R.id.toast_text);
		setDuration(Toast.LENGTH_LONG);
	}

	@Override
	public void setText(final int resId) {
		mToastText.setText(resId);
		// The inflated view becomes the toast's view only here, so setText(int) must be called
		// before show().
		this.setView(mToastView);
	}
}
