package com.dalvato.widget_ex;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

/**
 * Activity which displays login screen to the user.
 */
public class BAuthenticatorActivity extends AccountAuthenticatorActivity {

	private static final String TAG = "BAuthenticatorActivity - ";

	/*
	 * Param
	 */
	public static final String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";
	public static final String PARAM_PASSWORD = "password";
	public static final String PARAM_USERNAME = "username";
	public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";

	/** Was the original caller asking for an entirely new account? */
	protected boolean mRequestNewAccount = false;

	/** Account prompts user for **/
	protected ContactAccount mDefaultAccount = null;

	/**
	 * Token type from the launching intent; finishLogin compares it to the package name.
	 */
	private String mAuthtokenType;

	/**
	 * If set we are just checking that the user knows their credentials, this
	 * doesn't cause the user's password to be changed on the device.
	 */
	protected Boolean mConfirmCredentials = false;

	/** Handler used to post the authentication result */
	private final Handler mHandler = new Handler();

	private Thread mAuthThread;

	@Override
	public void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG) {
			Log.i(TAG, "onCreate(" + icicle + ")");
		}
		super.onCreate(icicle);

		if (AppConfig.DEBUG) {
			Log.i(TAG, "loading data from Intent");
		}

		final Intent intent = getIntent();
		mAuthtokenType = intent.getStringExtra(PARAM_AUTHTOKEN_TYPE);
		// Picks between finishConfirmCredentials and finishLogin once authentication succeeds.
		mConfirmCredentials = intent.getBooleanExtra(PARAM_CONFIRMCREDENTIALS,
				false);

		mDefaultAccount = ContactAccountFactory.createDefaultAccount(this);

		if (AppConfig.DEBUG) {
			Log.i(TAG, "    request new: " + mRequestNewAccount);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setMessage(getText(R.string.ui_activity_authenticating));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.i(TAG, "dialog cancel has been invoked");
				// Cancelling interrupts and finishes only while an auth thread exists; otherwise
				// only the dialog closes.
				if (mAuthThread != null) {
					mAuthThread.interrupt();
					finish();
				}
			}
		});
		return dialog;
	}

	/**
	 * Acts only when mRequestNewAccount is true. The result is posted, so it is handled on the
	 * main thread after this returns.
	 */
	public void handleLogin(View view) {

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "handleLogin ");
		}

		// In case of creation, we must log the new account
		if (mRequestNewAccount) {
			// Sends the result first
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onAuthenticationResult(true);
				}
			});
		}
	}

	/**
	 * Called for a confirm credentials request. See onAuthenticationResult().
	 * Sets the AccountAuthenticatorResult which is sent back to the caller.
	 * 
	 * @param result
	 *            the confirmCredentials result.
	 */
	protected void finishConfirmCredentials(boolean result) {
		Log.i(TAG, "finishConfirmCredentials()");

		// The password change happens only for an account that is not empty.
		if (!mDefaultAccount.isEmpty()) {
			mDefaultAccount.changePassword(null);
		}

		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, result);
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Called for an authentication request. See onAuthenticationResult().
	 * Sets the AccountAuthenticatorResult which is sent back to the caller.
	 */
	protected void finishLogin() {
		Log.i(TAG, "finishLogin()");

		if (mRequestNewAccount) {
			mDefaultAccount.register();
		} else {
			mDefaultAccount.changePassword(null);
		}

		final Intent intent = new Intent();
		// Fixed account name and type returned to AccountManager.
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, "Phonebook");
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE,
				"com.dalvato");
		// An empty auth token is added only when the requested token type equals this package
		// name.
		if (mAuthtokenType != null
				&& mAuthtokenType.equals(getPackageName())) {
			intent.putExtra(AccountManager.KEY_AUTHTOKEN, "");
		}
		// AccountAuthenticatorActivity sends this bundle back when finish() runs, so it must be
		// set first.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		finish();

	}

	protected void hideProgress() {
		dismissDialog(0);
	}

	/**
	 * Called when the authentication process completes.
	 * 
	 * @param result
	 *            the authentication result.
	 */
	public void onAuthenticationResult(boolean result) {

		if (AppConfig.DEBUG) {
			Log.i(TAG, "onAuthenticationResult(" + result + ")");
		}

		if (result) {
			if (!mConfirmCredentials) {
				finishLogin();
			} else {
				finishConfirmCredentials(true);
			}
		} else {
			// A failed result only logs; the activity stays open.
			if (AppConfig.DEBUG) {
				Log.e(TAG, "onAuthenticationResult: failed to authenticate");
			}
		}
	}

	protected void showProgress() {
		showDialog(0);
	}
}
