/*
 * Checks that the default sync account has a non-empty login and password before returning
 * RESULT_OK to its caller. With AppConfig.AUTH_MSISDN set it finishes at once without a result.
 * Otherwise the check is posted to a Handler; an empty field opens a dialog whose OK button starts
 * SettingsAccountActivity with the code of that field. When the account screen returns OK, the
 * check repeats; any other result is passed to the caller and this activity finishes.
 */
package com.dalvato.phonebook.settings.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.widget_ex.ActivityTracker;

/**
 * Check Account activity
 */
public class SettingsCheckerActivity 
	extends ActivityTracker 
{// class
	
    // === Constants ===     
    private static final String TAG = "SettingsChecker - ";

    /** Request : bad account*/
    private static final int REQUEST_CODE_BAD_ACCOUNT = 2;

    public static final int LOGIN_FIELD_EMPTY = 1;
    
    public static final int PASSWORD_FIELD_EMPTY = 2;
    
    private static final int DIALOG_BAD_USERNAME = 1;

    private static final int DIALOG_BAD_PASSWORD = 2;

    private Handler mHandler = new Handler();
    
    private int mEmptyField = 0;
    
	/** {@inheritDoc} */
    @Override
    public void onCreate(Bundle icicle) 
    {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "onCreate");
    	}
    	
        super.onCreate(icicle);
        // No result is set on this path, so a caller such as ReminderActivity receives
        // RESULT_CANCELED and starts no sync.
        if (AppConfig.AUTH_MSISDN)
        {
        	finish();
        	return;
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.settings_checker_activity);

        // Posting defers the check until after onCreate returns, so showDialog or finish run once
        // the layout is set.
        mHandler.post(mCheckAccount);
    }

	/** {@inheritDoc} */
	@Override
	protected void onActivityResult(
			int a_RequestCode, 
			int a_ResultCode, 
			Intent a_Data) 
	{
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "onActivityResult");
    	}
		if (a_RequestCode == REQUEST_CODE_BAD_ACCOUNT)
		{
			if (a_ResultCode == RESULT_OK)
			{
				// The account screen reports OK after saving, so the stored account is read again.
				// A field that is still empty shows its dialog once more.
				checkAccount();
			}
			else
			{
				setResult(a_ResultCode);
				finish();
			}
		}
	}

 	/**
 	 * Check account settings (login + password), if they are empty it opens popup
 	 */
 	private void checkAccount()
	{
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "checkAccount");
    	}
		TVoxSyncAccount account = TVoxSyncAccount.getDefault(this, 0);
		// A missing account counts as an empty login, and the login is checked before the
		// password.
		if (account == null || account.Username == null || account.Username.length() == 0)
		{
			// Empty login
			showDialog(DIALOG_BAD_USERNAME);
		}
		else if (account.Password == null || account.Password.length() == 0)
		{
			// Empty password
			showDialog(DIALOG_BAD_PASSWORD);
		}
		else
		{
			// OK
			setResult(RESULT_OK);
		 	// Close activity
		 	finish();
		}
	}

    private final Runnable mCheckAccount = new Runnable() {

    	public void run() 
    	{
    		checkAccount();
    	}
    };
    
    @Override
    protected Dialog onCreateDialog(int a_Id) 
    {
		// onCreateDialog runs only the first time each dialog id is shown, and later showDialog
		// calls reuse it. Each dialog therefore keeps the empty field it was created for.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
       	switch (a_Id)
		{
		case DIALOG_BAD_USERNAME:	
	        // Empty login
          	alertDialog.setMessage(R.string.popup_login_missing);
			mEmptyField = LOGIN_FIELD_EMPTY;
			break;
		case DIALOG_BAD_PASSWORD:	
	        // Empty password
          	alertDialog.setMessage(R.string.popup_password_missing);
			mEmptyField = PASSWORD_FIELD_EMPTY;
			break;
		default:
			break; //no dialog requested
		}
		// The local copy fixes the code each dialog sends. For example, the login dialog is
		// created with 1; a later password dialog sets mEmptyField to 2, but the login dialog
		// still sends 1.
		final int emptyField = mEmptyField;
       	
        alertDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) 
	        {	
        		// Launch settings activity even if not completed
	        	Intent i = new Intent(SettingsCheckerActivity.this, SettingsAccountActivity.class);
	        	i.putExtra(SettingsAccountActivity.INTENT_EMPTY_FIELD, emptyField);
	        	// The answer comes back to onActivityResult under REQUEST_CODE_BAD_ACCOUNT.
	        	SettingsCheckerActivity.this.startActivityForResult(i, REQUEST_CODE_BAD_ACCOUNT );   	
            }});

        // Get results
        alertDialog.setOnCancelListener(new Dialog.OnCancelListener() {
			// Dismissing the dialog with back finishes without setting a result.
			public void onCancel(DialogInterface dialog) 
			{
				// Close activity
			 	finish();
			}});

        return alertDialog.create();
    }

}// class
