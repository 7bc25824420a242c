package com.dalvato.phonebook.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalvato.phonebook2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The popup answers RESULT_OK for its positive button and the caller's code for its negative one.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {

	private PopupActivity open(int a_Negative, int a_NegativeCode) {
		final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		PopupActivity.launchPopup(caller, R.string.settings_account_header, caller.getString(R.string.popup_login_missing),
				R.string.button_yes, a_Negative, a_NegativeCode, 7);
		final Intent intent = shadowOf(caller).getNextStartedActivity();
		return Robolectric.buildActivity(PopupActivity.class, intent).setup().get();
	}

	@Test
	public void positiveAnswersOk() {
		final PopupActivity popup = open(R.string.button_no, 5);
		assertEquals(popup.getString(R.string.popup_login_missing),
				((TextView) popup.findViewById(R.id.popup_text)).getText().toString());
		popup.findViewById(R.id.button_positive).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
	}

	@Test
	public void negativeAnswersTheCallersCode() {
		final PopupActivity popup = open(R.string.button_no, 5);
		popup.findViewById(R.id.button_negative).performClick();
		assertEquals(5, shadowOf(popup).getResultCode());
	}

	@Test
	public void withoutNegativeTextOnlyThePositiveButtonShows() {
		final PopupActivity popup = open(0, 5);
		assertEquals(View.GONE, popup.findViewById(R.id.button_negative).getVisibility());
	}
}
