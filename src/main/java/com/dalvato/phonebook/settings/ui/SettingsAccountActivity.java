/*
 * Lets the user edit the default sync account's login and password, plus the sync server URL and
 * API URL when AppConfig.EDIT_SYNC_URL and AppConfig.EDIT_API_URL are set. onCreate reveals those
 * optional fields and fills every field from the stored default account through fillViews. It then
 * focuses the field named by the INTENT_EMPTY_FIELD extra that SettingsCheckerActivity sends. Each
 * save goes through saveAndExit, which writes the fields back with fillSettings, sets the result
 * and finishes. The typed values survive recreation through the instance-state pair at the end of
 * the class.
 */
package com.dalvato.phonebook.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.tools.RegistrationTools;
import com.dalvato.phonebook.ui.PhoneBookActivity;
import com.dalvato.phonebook2.R;
import com.dalvato.provider.UserTools;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.sync.client.pim.ContactFactory;

/**
 * SETTINGS ACCOUNT activity
 */
public class SettingsAccountActivity 
	extends SettingsStandardActivity 
{// class
	
    // === Constants ===     
    private static final String TAG = "SettingsAccountActivity - ";

    /** Request : check account*/
    private static final int REQUEST_LOGIN_MISSING = 0;

    /** Request : check password*/
    private static final int REQUEST_PASSWORD_MISSING = 1;

    /**
	 * Intent extra: which field is empty
	 */
    public static final String INTENT_EMPTY_FIELD = "emptyField";

    public static final String INTENT_SAVE_ANYWAY = "emptyField";

    
    /**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
    @Override
    protected void onCreate(Bundle icicle) 
    {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "onCreate");
    	}
    	
        super.onCreate(icicle);
    
        // The window feature has to be requested before setContentView adds content, because
        // Android throws once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.settings_account_activity);

        // Display url server if necessary
        if (AppConfig.EDIT_SYNC_URL) {
			View v = findViewById(R.id.account_url_text);
			v.setVisibility(View.VISIBLE);
			v = findViewById(R.id.account_url);
			v.setVisibility(View.VISIBLE);
		}

        // Display api url if necessary
		if (AppConfig.EDIT_API_URL) {
			View v = findViewById(R.id.account_api_url_text);
			v.setVisibility(View.VISIBLE);
			v = findViewById(R.id.account_api_url);
			v.setVisibility(View.VISIBLE);
		}

        // Fill views
        fillViews();
  
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
        	// A missing key gives 0, which matches neither case, so no field is focused. The
        	// values 1 and 2 come from SettingsCheckerActivity.
        	switch(extras.getInt(INTENT_EMPTY_FIELD, 0))
        	{
        		case SettingsCheckerActivity.LOGIN_FIELD_EMPTY:
        		{
        			View editText = findViewById(R.id.account_login);
        			editText.requestFocus();
        		}
        		break;
        		
        		case SettingsCheckerActivity.PASSWORD_FIELD_EMPTY:
        		{
        			View editText = findViewById(R.id.account_password);
        			editText.requestFocus();
        		}
        		break;
        	}
        }
        setSaveCancelButtons();
    }

    /**
     * Update the value of an edit text
     * @param a_ViewId
     * @param a_Value
     */
    protected void setText(int a_ViewId, String a_Value)
    {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "setText");
    	}
        // A null value leaves the field's current text untouched. For example, a restored bundle
        // without a "login" key keeps the text that fillViews loaded.
        if (a_Value != null)
        {
        	EditText textView = (EditText) findViewById(a_ViewId);
        	if (textView != null)
        	{
        		textView.setText(a_Value);
        	}
        }
    }

    /**
     * Get the text associated with an edit text
     * @param a_ViewId
     * @return the value of the edit text, or null if the view is missing
     */
    protected String getEditText(int a_ViewId)
    {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "getEditText");
    	}
    	EditText textView = (EditText) findViewById(a_ViewId);
    	
        // A view absent from the layout yields null, and fillSettings then stores that null in the
        // account.
        return (textView != null) ? textView.getText().toString() : null;
    }
    
    /**
     * Fill settings
     */
    protected void fillSettings()
    {
    	boolean createAccount = false;
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "fillSettings");
    	}
    	// No default account means this is the first save, so a new account is built and created
    	// rather than saved.
    	TVoxSyncAccount defaultAccount = TVoxSyncAccount.getDefault(this, 0);
    	
    	String oldLogin = null; 
		String oldPassword = null;
		String oldServerUrl = null;

		if (defaultAccount == null)
		{
			defaultAccount = new TVoxSyncAccount();
			createAccount = true;
		}
		else
		{
			oldLogin = defaultAccount.Username; 
			oldPassword = defaultAccount.Password;
			oldServerUrl = defaultAccount.SyncServerUrl;
		}
		
		defaultAccount.Username = getEditText(R.id.account_login);
		defaultAccount.Password = getEditText(R.id.account_password);
		// When the URL is not editable, an existing account keeps its stored URL. Only a new
		// account gets the default from SyncManager.getServerUrl.
		if (AppConfig.EDIT_SYNC_URL) {
			defaultAccount.SyncServerUrl = getEditText(R.id.account_url);
		} else if (createAccount) {
			defaultAccount.SyncServerUrl = SyncManager.getServerUrl(this);
		}
		defaultAccount.Default = true;
		// The API URL shown when it is editable is stored for RegistrationTools.getUrlOn.
		if (AppConfig.EDIT_API_URL) {
			UserTools.setApiUrl(this, getEditText(R.id.account_api_url));
		}
		
		if (createAccount)
		{
			// The database name is set only on creation. An existing account keeps its own.
			defaultAccount.Database = ContactFactory.getDatabaseName();
			defaultAccount.create(this);
		}
		else
		{
			defaultAccount.save(this);
	
			boolean resetDB = false;
			// The checks run in order: login, then password, then server URL, and the first
			// difference triggers a reset. An empty old value also counts as a change. For
			// example, old login "" and new login "" still resets. The URL is compared only when
			// it is editable.
			if (oldLogin == null || oldLogin.length() == 0 || !oldLogin.equals(defaultAccount.Username))
			{
				resetDB = true;
			}
			else if (oldPassword == null || oldPassword.length() == 0 || !oldPassword.equals(defaultAccount.Password))
			{
				resetDB = true;
			}
			else if (AppConfig.EDIT_SYNC_URL && (oldServerUrl == null || oldServerUrl.length() == 0 || !oldServerUrl.equals(defaultAccount.SyncServerUrl)))
			{
				resetDB = true;
			}
	
			// Prepare reset of sync info
			if (resetDB){
				PhoneBookActivity.doResetSyncInfo(this, false);
			}
		}
    }

    /**
     * Setup the values of edit texts
     */
    protected void fillViews()
    {
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "fillView");
    	}
    	
    	// Without a stored account the login and password are blanked, and the URL field shows the
    	// default server URL.
    	TVoxSyncAccount account = TVoxSyncAccount.getDefault(this, 0);
    	if (account != null){
			setText(R.id.account_login, account.Username);
			setText(R.id.account_password, account.Password);
			if (AppConfig.EDIT_SYNC_URL) {
				setText(R.id.account_url, account.SyncServerUrl);
			}
    	} else {
    		setText(R.id.account_login, "");
			setText(R.id.account_password, "");
			if (AppConfig.EDIT_SYNC_URL) {
				setText(R.id.account_url, SyncManager.getServerUrl(this));
			}
    	}

		// Set api url
    	if (AppConfig.EDIT_API_URL)
    	{
        	String serviceUrl = RegistrationTools.getUrlOn(getContentResolver());
        	// A null or empty stored API URL falls back to AppConfig.SYNC_SERVER_API_URL.
        	if (TextUtils.isEmpty(serviceUrl)) {
        		serviceUrl = AppConfig.SYNC_SERVER_API_URL;
        	}
        	setText(R.id.account_api_url, serviceUrl);
    	}
    }
    
    /** {@inheritDoc} */
	@Override
 	protected void onClickSave() 
 	{
 		if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "onClickSave");
    	}
 		getEditText(R.id.account_login);
		getEditText(R.id.account_password);
		// Save and finish
		saveAndExit(RESULT_OK);
	}

	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(
			int a_RequestCode, 
			int a_ResultCode,
			Intent a_Data) 
	{
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "onActivityResult");
    	}
		// Handle request code
		if (a_RequestCode == REQUEST_LOGIN_MISSING)
		{
			// OK from the prompt saves the fields but reports RESULT_CANCELED to the caller. Any
			// other answer returns focus to the login field so it can be filled in.
			if (a_ResultCode == RESULT_OK)
			{
				saveAndExit(RESULT_CANCELED);
			}
			else
			{
				// Set cursor to field
				findViewById(R.id.account_login).requestFocus();
			}
		}
		else if (a_RequestCode == REQUEST_PASSWORD_MISSING)
		{
			if (a_ResultCode == RESULT_OK)
			{
				saveAndExit(RESULT_CANCELED);
			}
			else
			{
				// Set cursor to field
				findViewById(R.id.account_password).requestFocus();
			}
		} else {
			// Any request code other than the two missing-field prompts saves and returns
			// RESULT_OK.
			saveAndExit(RESULT_OK);
		}
	}

	/**
	 * Save the settings, set the result and close the activity
	 * @param a_Result activity result
	 */
	private void saveAndExit(int a_Result)
	{
    	// fillSettings runs before finish so the account is stored while the views still hold the
    	// typed text. setResult also has to precede finish for the caller to receive it.
    	if (AppConfig.DEBUG) {
    		Log.d("PHONEBOOK", TAG + "saveAndExit");
    	}
		// Fill settings
		fillSettings();
		
		// Save results
		setResult(a_Result);
		
		// Close activity
		finish();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) 
    {
        // The keys here must match those read in onRestoreInstanceState. The server URL is stored
        // only under the same flag that reads it back.
        outState.putString("login", getEditText(R.id.account_login));
        outState.putString("password", getEditText(R.id.account_password));
        if (AppConfig.EDIT_SYNC_URL) {
        	outState.putString("server_url", getEditText(R.id.account_url));
        }
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        // This runs after onCreate, so the saved text overrides what fillViews loaded from the
        // stored account.
        super.onRestoreInstanceState(savedInstanceState);
        setText(R.id.account_login, savedInstanceState.getString("login"));
        setText(R.id.account_password, savedInstanceState.getString("password"));
        if (AppConfig.EDIT_SYNC_URL) {
        	setText(R.id.account_url, savedInstanceState.getString("server_url"));
        }
    }
}// class
