package com.dalvato.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.tools.ContactCallTools;

/**
 * Base of a dialer screen: a twelve-key pad typing into the digits field, a call button, a
 * backspace, and a save button that picks the contact the number goes to. The subclass gives the
 * layout, the look, and what save does.
 */
public abstract class DialerAbstractActivity extends Activity implements TextWatcher, View.OnClickListener
{
	private static final String TAG = "DialerAbstractActivity - ";

	/** request code of the contact selection started by the save button */
	protected static final int REQUEST_SELECT_CONTACT = 1;

	private static final int[] DIGIT_BUTTONS = { R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six,
			R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound };
	private static final String DIGIT_CHARS = "0123456789*#";

	protected EditText mDigits;
	protected View mButtonCall;
	protected View mButtonSave;

	/** @return the layout of the screen, 0 for the default dialer layout */
	protected abstract int getContentViewResource();

	protected abstract void setWallpaper();

	protected abstract void setBlurEffect();

	/** called by the call button while no digit is typed */
	protected abstract void launchCallLogs();

	/** enables the buttons for the typed digits */
	protected abstract void manageButtonsState();

	/** @return the screen picking the contact the number is saved to */
	protected abstract Intent getSelectContactIntent();

	/** saves the number into the contact picked (a_Data: result of getSelectContactIntent) */
	protected abstract void createOrUpdateContact(Intent a_Data);

	@Override
	protected void onCreate(Bundle a_SavedInstanceState)
	{
		super.onCreate(a_SavedInstanceState);
		setBlurEffect();
		final int layout = getContentViewResource();
		setContentView(layout == 0 ? R.layout.dialer : layout);
		setWallpaper();

		mDigits = (EditText) findViewById(R.id.digits);
		mDigits.addTextChangedListener(this);
		for (int id : DIGIT_BUTTONS)
		{
			final View button = findViewById(id);
			if (button != null)
			{
				button.setOnClickListener(this);
			}
		}
		final View backspace = findViewById(R.id.backspace);
		if (backspace != null)
		{
			backspace.setOnClickListener(this);
			backspace.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View a_View)
				{
					mDigits.getText().clear();
					return true;
				}
			});
		}
		mButtonCall = findViewById(R.id.call);
		if (mButtonCall != null)
		{
			mButtonCall.setOnClickListener(this);
		}
		mButtonSave = findViewById(R.id.saveButton);
		if (mButtonSave != null)
		{
			mButtonSave.setOnClickListener(this);
		}
		final String number = getIntent().getData() != null ? getIntent().getData().getSchemeSpecificPart() : null;
		if (number != null)
		{
			mDigits.setText(number);
		}
		manageButtonsState();
	}

	public void onClick(View a_View)
	{
		final int id = a_View.getId();
		for (int i = 0; i < DIGIT_BUTTONS.length; i++)
		{
			if (DIGIT_BUTTONS[i] == id)
			{
				mDigits.getText().append(DIGIT_CHARS.charAt(i));
				return;
			}
		}
		if (id == R.id.backspace)
		{
			final Editable digits = mDigits.getText();
			if (digits.length() > 0)
			{
				digits.delete(digits.length() - 1, digits.length());
			}
		}
		else if (id == R.id.call)
		{
			if (mDigits.getText().length() == 0)
			{
				launchCallLogs();
			}
			else
			{
				if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "call " + mDigits.getText());
				startActivity(ContactCallTools.getIntentCallNumber(mDigits.getText().toString()));
			}
		}
		else if (id == R.id.saveButton)
		{
			startActivityForResult(getSelectContactIntent(), REQUEST_SELECT_CONTACT);
		}
	}

	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data)
	{
		super.onActivityResult(a_RequestCode, a_ResultCode, a_Data);
		if (a_RequestCode == REQUEST_SELECT_CONTACT && a_ResultCode == RESULT_OK && a_Data != null)
		{
			createOrUpdateContact(a_Data);
		}
	}

	public void beforeTextChanged(CharSequence a_Text, int a_Start, int a_Count, int a_After)
	{
	}

	public void onTextChanged(CharSequence a_Text, int a_Start, int a_Before, int a_Count)
	{
	}
}
