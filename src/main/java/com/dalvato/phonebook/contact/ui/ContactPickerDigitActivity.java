/*
 * Runs a contact picker that paints a gradient background, asks for confirmation before deleting,
 * and deletes the checked contacts off the UI thread. The yes button opens a popup with
 * REQUEST_CODE_CONFIRM_DELETE, and only an OK result reaches the inherited setResultsAndExit.
 * deleteContactsTask copies the inherited mCheckedList, unlinks and deletes those contacts in the
 * background, then finishes the activity with a result. If the task ends while the inherited
 * mPaused flag is set, the ids wait in mPendingDeleteIds until onResume completes the same finish
 * step.
 */
package com.dalvato.phonebook.contact.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contactui.ContactPickerActivity;
import com.dalvato.phonebook.widget.Background;
import com.dalvato.phonebook.widget.PopupActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.widget.MyGradient;

public class ContactPickerDigitActivity extends ContactPickerActivity
{
	/**
	 * onActivityResult matches the popup's answer by this code; any other request code goes to the
	 * superclass.
	 */
	public static final int REQUEST_CODE_CONFIRM_DELETE = 101;
	 
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		final View v = findViewById(R.id.root);
		final MyGradient gradient = new MyGradient(this,
				Background.getBackgroundColors(this),
				Background.getBackgroundPositions());
		v.setBackgroundDrawable(gradient);
	}

   @Override
   public void onClick(View v) 
   {
      switch (v.getId()) 
      {
         case R.id.yes_button:
        	 Intent i = new Intent(this, PopupActivity.class);
				i.putExtra("popuptitle",
						R.string.deleteConfirmation_title);
				i.putExtra("popuptext",
						0);
				i.putExtra("button1",
						R.string.button_yes);
				i.putExtra("button2",
						R.string.button_no);
			startActivityForResult( i, REQUEST_CODE_CONFIRM_DELETE);
            break;

         default:
            super.onClick(v);
            break;
      }
   }	

	@Override
	protected void onActivityResult(int a_RequestCode, int a_ResultCode,
			Intent a_Data) {
		switch (a_RequestCode) {

		case REQUEST_CODE_CONFIRM_DELETE:
			// Any result code other than RESULT_OK leaves the picker open with its selection
			// unchanged.
			if (a_ResultCode == Activity.RESULT_OK)
			{
				setResultsAndExit();	
			}
			break;
		default:
			super.onActivityResult(a_RequestCode, a_ResultCode, a_Data);
			break;
		}		
	}	
	
		@Override
	protected void deleteContactsTask() {
		new AsyncTask<Void, Void, Uri>() {
			long[] mContactIds;

			@Override
			protected void onPreExecute() {
				showDialog(DIALOG_WAIT_SAVING);
				
				// The checked ids are copied into an array on the UI thread so the background step
				// reads only this array. For example, three checked ids give an array of length 3
				// filled in iteration order.
				mContactIds = new long[mCheckedList.size()];
				int pos = 0;
				for (Long id : mCheckedList) {

					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "setResult, id = "
								+ id);
					}
					mContactIds[pos++] = id.longValue();
				}
			}

			@Override
			protected Uri doInBackground(Void... params) {
				// An empty selection skips all deletion and returns null; finishDeleteTask then
				// sees a zero-length array and sets RESULT_CANCELED.
				if ((mContactIds != null) && (mContactIds.length > 0)) {
					final ContactHandle[] contactHandles = new ContactHandle[mContactIds.length];
      				final SocialNetworkAccess snAccess = SocialNetworkAccess.create(ContactPickerDigitActivity.this);
					for (int i = 0; i < mContactIds.length; i++) {
						contactHandles[i] = ContactAccessFactory.create(null,
								mContactIds[i]);
						// Each contact is unlinked from the social network inside the loop, before
						// the single batch delete below runs on all handles.
						snAccess.unlinkFriend(mContactIds[i]);
					}
					mContactAccess.deleteContact(contactHandles);	
				}					
				return null;
			}

			@Override
			protected void onPostExecute(Uri result) {
				// While paused, the result is kept and applied when the activity resumes.
				if (!mPaused) {
					finishDeleteTask(mContactIds);
				} else {
					// The ids are parked for onResume, because setting a result and finishing is
					// deferred while paused.
					mPendingDeleteIds = mContactIds;
					mDeletePending = true;
				}
			}
		}.execute();
	}

	/**
	 * Set only by a delete task that completes while paused, and cleared by onResume before it
	 * replays the finish.
	 */
	private boolean mDeletePending = false;
	private long[] mPendingDeleteIds;

	@Override
	protected void onResume() {
		super.onResume();
		if (mDeletePending) {
			// The flag and array are cleared before finishing so a later resume cannot replay the
			// same deletion.
			mDeletePending = false;
			final long[] ids = mPendingDeleteIds;
			mPendingDeleteIds = null;
			finishDeleteTask(ids);
		}
	}

	private void finishDeleteTask(long[] contactIds) {
		// dismissDialog throws IllegalArgumentException for a managed dialog id that was never
		// shown, so showing it first makes the dismiss valid on every path, including the onResume
		// replay.
		showDialog(DIALOG_WAIT_SAVING);
		dismissDialog(DIALOG_WAIT_SAVING);
		// A null or empty id array returns RESULT_CANCELED without a toast; otherwise the toast
		// appears and RESULT_OK is set, and the activity finishes in both cases.
		if ((contactIds == null) || (contactIds.length == 0)) {
			setResult(Activity.RESULT_CANCELED);
		} else {
			Toast.makeText(this,
					R.string.contact_delete_toast_contacts_deleted,
					Toast.LENGTH_SHORT).show();
			setResult(Activity.RESULT_OK);
		}
		finish();
	}

	private static final String TAG = "ContactPickerDigitActivity - ";

}
