package com.dalvato.phonebook.preferences.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.dalvato.app.AppConfig;
import com.dalvato.app.service.custom.SyncServerManager;
import com.dalvato.phonebook.ui.PhoneBookActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.pim.ContactFactory;

/**
 * SettingsAccountActivity
 * 
 * Activity to display settings for Phone Book account.
 * It derives from SettingStandardActivity to have access to the "Save" and "Cancel" buttons.
 */
public class SettingsAccountActivity extends SettingsStandardActivity {

  /** Tag (for the debug). */
  private static final String TAG = "SettingsAccountActivity - ";

  /** Request code sent if there is no login set and the user tries to save the settings. */
  private static final int REQUEST_LOGIN_MISSING = 0;
  /** Request code sent if there is no password set and the user tries to save the settings. */
  private static final int REQUEST_PASSWORD_MISSING = 1;

  /** Name of the intent for the empty field. */
  public final static String INTENT_EMPTY_FIELD = "emptyField";
  
  /** Name of the intent for the state of "Save anyway" button. */
  public final static String INTENT_SAVE_ANYWAY = "emptyField";

  /* (non-Javadoc)
   * @see android.app.Activity#onCreate(android.os.Bundle)
   */
  @Override
  protected void onCreate(Bundle icicle) {
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreate");
    super.onCreate(icicle);

    // Must come before setContentView, which Android requires for window features.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.settings_account_activity);
    
    // Make server url visible only when it can be edited.
    if (AppConfig.EDIT_SYNC_URL) {
        // Label and field are shown only when EDIT_SYNC_URL is set.
        View textView = findViewById(R.id.account_url_text);
        textView.setVisibility(View.VISIBLE);
        findViewById(R.id.account_url).setVisibility(View.VISIBLE);
    }
    
    // Fields are filled before the focus step below.
    fillViews();

    // If there is some extra parameters in the intent, they may concern the login or the password.
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      // Get the emptyField parameter to know which field is empty and then focus on it.
      int emptyField = extras.getInt(INTENT_EMPTY_FIELD, 0);
      switch(emptyField) {
      case SettingsCheckerActivity.LOGIN_FIELD_EMPTY:
        View edittext = findViewById(R.id.account_login);
        edittext.requestFocus();
        break;
      case SettingsCheckerActivity.PASSWORD_FIELD_EMPTY:
        edittext = findViewById(R.id.account_password);
        edittext.requestFocus();
        break;

      default:
        break;
      }
    }
    
    /* Set on click listener for Save and Cancel buttons. */
    setSaveCancelButtons();
  }

  /**
   * Set a text value in a given view.
   * 
   * @param a_ViewId int identifying the view, i.e. R.id.nameOfTheView
   * @param a_Value String value of the new text for the view
   */
  protected void setText(int a_ViewId, String a_Value) {  
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "setText");
    // A null value leaves the field unchanged, so a missing account value or saved key keeps what
    // the view holds.
    if (a_Value != null) {
      EditText editText = (EditText)findViewById(a_ViewId);
      if (editText != null) {
        editText.setText(a_Value);
      }
    }
  }

  /**
   * Get the value of an EditText.
   * 
   * @param a_ViewId int identifying the view, i.e. R.id.nameOfTheView
   * @return String : return the value in the editText.
   */
  protected String getEditText(int a_ViewId) {
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getEditText");
    EditText editText = (EditText)findViewById(a_ViewId);
    // Null only when the view is not in the current layout.
    String result = null;
    if (editText != null) {
      result = editText.getText().toString();
    }
    return result;
  }

  /**
   * Store the values of the views in the default account, creating it if needed.
   */
  protected void fillSettings() {
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "fillSettings");
    String username = null;
    String password = null;
    String url = null;
    boolean createNewAccount = false;
    // The old values are kept to compare with the new ones after they are written.
    TVoxSyncAccount account = TVoxSyncAccount.getDefault(this);
    if (account == null) {
        createNewAccount = true;
        account = new TVoxSyncAccount();
    }
    else {
        username = account.Username;
        password = account.Password;
        url = account.SyncServerUrl;
    }
    account.Username = getEditText(R.id.account_login);
    account.Password = getEditText(R.id.account_password);
    // Without URL editing an existing account keeps its URL, while a new one gets the server
    // manager's URL.
    if (AppConfig.EDIT_SYNC_URL) {
        account.SyncServerUrl = getEditText(R.id.account_url);
    }
    else if (createNewAccount){
        account.SyncServerUrl = SyncServerManager.getServerUrl(this); 
    }
    account.Default = true;
    // A new account gets its database name before create.
    if (createNewAccount) {
        // Set the database.
        account.Database = ContactFactory.getDatabaseName();
        // Create a new account and so the corresponding tVoxSharedData.
        account.create(this);
    }
    else {
        // If we have changed the account, we have to reset the sync information.
        account.save(this);
        // A change is assumed whenever the old value was null or empty, even if the new one is
        // too, so the first save of credentials always resets the sync info.
        boolean changedAccount = false;
        if ((username == null) || (username.length() == 0) || !username.equals(account.Username)) {
            changedAccount = true;
        }
        else if ((password == null) || (password.length() == 0) || !password.equals(account.Password)) {
            changedAccount = true;
        }
        else if ((AppConfig.EDIT_SYNC_URL) && 
              ((url == null) || (url.length() == 0) || !url.equals(account.SyncServerUrl))) {
            changedAccount = true;
        }
        if (changedAccount) {
            PhoneBookActivity.doResetSyncInfo(this, false);
        }
    }
  }

  /**
   * Fill the views with the settings.
   */
  protected void fillViews() {
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "fillView");
    TVoxSyncAccount account = TVoxSyncAccount.getDefault(this);
    if (account != null) {
      setText(R.id.account_login, account.Username);
      setText(R.id.account_password, account.Password);
      if (AppConfig.EDIT_SYNC_URL) {
          setText(R.id.account_url, account.SyncServerUrl);
      }
    }
    else {
        // Without an account the fields are cleared, and the URL shows the server manager's
        // default.
        setText(R.id.account_login, "");
        setText(R.id.account_password, "");
        if (AppConfig.EDIT_SYNC_URL) {
            setText(R.id.account_url, SyncServerManager.getServerUrl(this));
        }
    }
  }

  /* (non-Javadoc)
   * @see SettingsStandardActivity#onClickSave()
   */
  @Override
  protected void onClickSave() {
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onClickSave");
    getEditText(R.id.account_login);
    getEditText(R.id.account_password);

    // Save the settings.
    saveAndExit(RESULT_OK);
  }

  /* (non-Javadoc)
   * @see SettingsStandardActivity#onActivityResult(int, int, android.content.Intent)
   */
  @Override
  protected void onActivityResult(int a_RequestCode, int a_ResultCode, Intent a_Data) {
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onActivityResult");
    // On a positive answer the typed values are saved and the activity exits with RESULT_CANCELED;
    // otherwise the matching field gets the focus.
    if (a_RequestCode == REQUEST_LOGIN_MISSING) {
      // BUTTON_POSITIVE is -1, the same value as RESULT_OK.
      if (a_ResultCode == AlertDialog.BUTTON_POSITIVE) {
        // Overwrite the settings and exit this activity.
        saveAndExit(SettingsStandardActivity.RESULT_CANCELED);
      }
      else {
        // Return to the activity and focus on the login field.
        View textViewLogin = (View)findViewById(R.id.account_login);
        textViewLogin.requestFocus();
      }
    }
    else if (a_RequestCode == REQUEST_PASSWORD_MISSING) {
      if (a_ResultCode == AlertDialog.BUTTON_POSITIVE) {
        // Overwrite the settings and exit this activity.
        saveAndExit(SettingsStandardActivity.RESULT_CANCELED);
      }
      else {
        // Return to the activity and focus on the password field.
        View textViewPassword = (View)findViewById(R.id.account_password);
        textViewPassword.requestFocus();
      }
    }
    else {
      // Any other request code saves and exits with -1, the value of RESULT_OK.
      saveAndExit(-1);
    }
  }

  /**
   * Save the settings and exit.
   * 
   * @param a_ActivityResult : the activity result that will be set before finishing this activity.
   */
  private void saveAndExit(int a_ActivityResult) {
    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "saveAndExit");
    // Save the settings.
    fillSettings();
    // Exit returning the given activity result.
    setResult(a_ActivityResult);
    finish();
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
      // Keys match those read in onRestoreInstanceState; the password is kept in the instance
      // state bundle.
      outState.putString("login", getEditText(R.id.account_login));
      outState.putString("password", getEditText(R.id.account_password));
      if (AppConfig.EDIT_SYNC_URL) {
          outState.putString("server_url", getEditText(R.id.account_url));
      }
      super.onSaveInstanceState(outState);
  }

  /* (non-Javadoc)
   * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
   */
  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
      // A missing key gives null, which setText ignores.
      setText(R.id.account_login, savedInstanceState.getString("login"));
      setText(R.id.account_password, savedInstanceState.getString("password"));
      if (AppConfig.EDIT_SYNC_URL) {
          setText(R.id.account_url, savedInstanceState.getString("server_url"));
      }
  }
}
