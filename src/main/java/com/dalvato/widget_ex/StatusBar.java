/*
 * A linear layout that inflates the statusbar layout into itself and exposes setters for its title
 * and text views. The title can also come from a titleText XML attribute, read once during
 * construction.
 */
package com.dalvato.widget_ex;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvato.app.AppResProxy;
import com.dalvato.phonebook2.R;

public class StatusBar extends LinearLayout {
	private TextView _title;
	private TextView _text;

	public StatusBar(final Context context) {
		super(context);
		init(null);
	}

	public StatusBar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	private void init(final AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflate the view from the layout resource.
		inflater.cloneInContext(getContext()).inflate(R.layout.statusbar, 
				this, true);

		// When built from code, attrs is null and the attribute lookup yields defaults, so
		// titleText reads as -1.
		TypedArray styledAttributes = getContext().obtainStyledAttributes(
				attrs, AppResProxy.styleable_StatusBar);

		// -1 marks an absent titleText; only a real resource id is applied to the title.
		int id = styledAttributes.getResourceId(AppResProxy.styleable.StatusBar_titleText, -1);

		styledAttributes.recycle();

		_title = (TextView) findViewById(R.id.status_bar_title);
		_text = (TextView) findViewById(R.id.status_bar_text);

		if (id != -1)
			_title.setText(id);
	}

	/**
	 * The null checks cover the case where the inflated layout lacks the title or text view.
	 */
	public void setTitle(final int id) {
		if (_title != null)
			_title.setText(id);
	}

	public void setText(final String text) {
		if (_text != null) {
			_text.setText(text);
		}
	}

	public void setText(final int id) {
		if (_text != null) {
			_text.setText(id);
		}
	}

	public void setTitle(final String text) {
		if (_title != null) {
			_title.setText(text);
		}
	}
}
