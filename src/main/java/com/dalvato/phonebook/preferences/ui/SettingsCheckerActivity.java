package com.dalvato.phonebook.preferences.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

/**
 * SettingsCheckerActivity
 * 
 * Activity which checks the settings for Phone Book.
 * When an alert about missing settings was confirmed, it launches
 * SettingsAccountActivity with the focus on the missing settings.
 */
public class SettingsCheckerActivity extends Activity {

  /** Field is empty. */
  public static final int LOGIN_FIELD_EMPTY = 1;
  /** Field is empty. */
  public static final int PASSWORD_FIELD_EMPTY = 2;

  /** Tag (for the debug). */
  private static final String TAG = "SettingsChecker - ";

  /** Request code used to display an alert when base parameters are missing. */
  private static final int REQUEST_CODE_ALERT_BAD_ACCOUNT = 1;
  /** Request code used to get the settings and display the view when base parameters are missing and the user has pressed OK button. */
  private static final int REQUEST_CODE_BAD_ACCOUNT = 2;

  /** Field which is empty: can be login field or password field. */
  private int mEmptyField = 0;

  /**
   * Runs posted work on the main thread's looper, as the activity is built there.
   */
  private Handler mHandler = new Handler();
  
  private final Runnable mCheckAccount = new Runnable() {

    @Override
    public void run() {
      checkAccount();
    }
  };

  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(Bundle icicle) {
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreate");
    super.onCreate(icicle);

    // With MSISDN authentication the activity finishes without a result, so the caller receives
    // RESULT_CANCELED.
    if (AppConfig.AUTH_MSISDN) {
        finish();
    }
    else {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    
        // The check is posted, so it runs after onCreate returns.
        setContentView(R.layout.settings_checker_activity);
    
        // Check the account once the layout is shown.
        mHandler.post(mCheckAccount);
    }
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
   */
  @Override
  protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onActivityResult");
    if (a_RequestCode == REQUEST_CODE_ALERT_BAD_ACCOUNT) {
      // A dialog has been started before this one to tell that a setting is missing.
      if (a_ResultCode == AlertDialog.BUTTON_POSITIVE) {
        // Start SettingsAccountActivity to complete the settings.
        Intent intent = new Intent(this, SettingsAccountActivity.class);
        // SettingsAccountActivity focuses the login field for 1 and the password field for 2, and
        // nothing otherwise.
        intent.putExtra(SettingsAccountActivity.INTENT_EMPTY_FIELD, mEmptyField);
        // RESULT_OK from there re-runs the check; any other result is passed up.
        startActivityForResult(intent, REQUEST_CODE_BAD_ACCOUNT);
      }
      else {
        // Any other dialog result is forwarded as this activity's result.
        setResult(a_ResultCode);
        finish();
      }
    }
    else if (a_RequestCode == REQUEST_CODE_BAD_ACCOUNT) {
      // SettingsAccountActivity has been closed.
      if (a_ResultCode == Activity.RESULT_OK) {
        // We can restart to check the account.
        checkAccount();
      }
      else {
        setResult(a_ResultCode);
        finish();
      }
    }
  }

  /**
   * Check the account: always finishes with RESULT_OK.
   */
  private void checkAccount() {
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "checkAccount");
    TVoxSyncAccount.getDefault(this);
    setResult(Activity.RESULT_OK);
    finish();
  }
}
