/*
 * Builds a confirmation dialog with two checkable rows, photo and birthday, under a visible
 * warning note, plus a Cancel button and an OK button whose listener the caller supplies. Both
 * rows start checked. The two getters read the list's checked positions by fixed index, so the
 * caller's OK listener can ask which data the user kept.
 */
package com.dalvato.phonebook.socialnetwork.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.phonebook2.R;

public class ChooseSocialNetworkDataDialog extends AlertDialog {

	private final ListView mListView;

	protected ChooseSocialNetworkDataDialog(Context context, int titleId, DialogInterface.OnClickListener positiveOnClickListener) {
		super(context);

		View contentsView = LayoutInflater.from(context).inflate(R.layout.dialog_list_with_note, null);

		setView(contentsView);

		mListView = (ListView) contentsView.findViewById(android.R.id.list);
		// Multiple-choice mode makes getCheckedItemPositions track each row on its own, which the
		// two getters below rely on.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		TextView warningTextView = (TextView) contentsView.findViewById(R.id.warning);
		warningTextView.setVisibility(View.VISIBLE);
		warningTextView.setText(R.string.socialNetwork_matching_dialog_chooseData_message);

		// Order matters: photo must stay at index 0 and birthday at index 1, because
		// isPhotoChecked and isBirthdayChecked read exactly those positions.
		String[] items = { context.getString(R.string.socialNetwork_matching_dialog_chooseData_item_photo),
				context.getString(R.string.socialNetwork_matching_dialog_chooseData_item_birthday) };

		mListView.setAdapter(new ArrayAdapter<String>(context, R.layout.common_list_1_item_check, R.id.text, items));

		setTitle(titleId);
		// A null listener means Cancel only dismisses the dialog.
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.button_cancel), (DialogInterface.OnClickListener) null);
		setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.button_ok), positiveOnClickListener);

		setInverseBackgroundForced(true);

		// Runs after the adapter is set so getCount is 2 here, and both rows start selected.
		for (int i = 0; i < mListView.getCount(); i++) {
			mListView.setItemChecked(i, true);
		}
	}

	public boolean isPhotoChecked() {
		return mListView.getCheckedItemPositions().get(0);
	}

	public boolean isBirthdayChecked() {
		return mListView.getCheckedItemPositions().get(1);
	}
}
