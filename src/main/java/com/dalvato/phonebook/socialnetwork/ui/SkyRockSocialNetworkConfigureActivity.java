/*
 * Lets the user enter a Skyrock login and password, checks them off the UI thread and then either
 * updates an existing account or creates a new one. The text watcher enables OK only while both
 * fields hold text; clicking OK locks the inputs and starts the check on a low-priority thread.
 * That thread exchanges the login for a session key and builds credentials, then updates the
 * account whose Uri came as the intent data, or else creates a Skyrock account and refreshes its
 * user, deleting the account if the refresh fails. Failures are posted through the Handler, so the
 * error runnable re-enables the inputs and shows the error dialog on the UI thread.
 */
package com.dalvato.phonebook.socialnetwork.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.skyrock.SkyrockSocialNetworkClient;
import com.dalvato.socialnetwork.client.skyrock.SkyrockUtils;
import com.dalvato.tools.LowPriorityThread;
import com.dalvato.widget_ex.ActivityTracker;

/**
 * Social network configuration activity.
 */
public class SkyRockSocialNetworkConfigureActivity extends ActivityTracker {
    private static final String TAG = SkyRockSocialNetworkConfigureActivity.class.getSimpleName() + " - ";

    /**
     * Dialog id passed to showDialog by the error runnable and matched in onCreateDialog.
     */
    private static final int DIALOG_CREDENTIALS_ERROR = 1;

    /**
     * Bundle keys under which the typed field text is kept across activity recreation.
     */
    private static final String LOGIN_KEY = "login";
    private static final String PASSWORD_KEY = "password";

    private Button mOkButton;
    private Button mCancelButton;
    private EditText mLoginEditText;
    private EditText mPasswordEditText;
    protected ProgressBar mProgressBar;

    /**
     * Becomes true only after a successful update or creation, just before finish; exposed through
     * isLogged.
     */
    private boolean mLogged = false;

    private SocialNetworkService mSocialNetWorkService;
    private SocialNetworkAccess mSocialNetWorkAccess;
    private SkyrockSocialNetworkClient mSkyrockSocialNetworkClient;

    // used by the check credential code
    private Handler mHandler;
    /**
     * Written by the checking thread and read later in the same run when the account is updated or
     * created.
     */
    private Credentials mCredentials;
    // set when a new account is created via mSocialNetWorkAccess. used to remove it if the user refresh fails
    private Uri mCreatedAccountUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_network_configure_skyrock);

        // progress
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // login
        mLoginEditText = (EditText) findViewById(R.id.profile_login);
        mLoginEditText.addTextChangedListener(mLoginPasswordTextWatcher);
        // password
        mPasswordEditText = (EditText) findViewById(R.id.profile_password);
        mPasswordEditText.addTextChangedListener(mLoginPasswordTextWatcher);

        // ok button
        mOkButton = (Button) findViewById(R.id.yes_button);
        // Starts disabled because both fields are empty; the text watcher re-evaluates it on every
        // edit.
        mOkButton.setEnabled(false);
        mOkButton.setOnClickListener(mOkOnClickListener);

        // cancel button
        mCancelButton = (Button) findViewById(R.id.no_button);
        mCancelButton.setOnClickListener(mCancelOnClickListener);

        mSocialNetWorkService = SocialNetworkService.getInstance(this);
        mSocialNetWorkAccess = SocialNetworkAccess.create(this);
        mSkyrockSocialNetworkClient = new SkyrockSocialNetworkClient();

        // Created in onCreate, so it is bound to the UI thread; runnables posted from the checking
        // thread therefore run there and may touch views.
        mHandler = new Handler();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onSaveInstanceState");
        }
        // Stored here so onRestoreInstanceState can put the same text back after recreation.
        outState.putString(LOGIN_KEY, mLoginEditText.getText().toString());
        outState.putString(PASSWORD_KEY, mPasswordEditText.getText().toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onRestoreInstanceState");
        }
        // onRestoreInstanceState runs after onCreate, so the fields already exist here.
        mLoginEditText.setText(inState.getString(LOGIN_KEY));
        mPasswordEditText.setText(inState.getString(PASSWORD_KEY));

        super.onRestoreInstanceState(inState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // For an id other than DIALOG_CREDENTIALS_ERROR nothing is set on the builder and an empty
        // dialog is returned.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
        case DIALOG_CREDENTIALS_ERROR:
            builder.setTitle(R.string.sn_dialog_error_title);
            builder.setMessage(R.string.sn_dialog_error_message);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setNeutralButton(R.string.button_ok, null);
            break;
        }
        return builder.create();
    }

    protected void setProgress(final boolean progress) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "setProgress " + progress);
        }
        // GONE rather than INVISIBLE, so the bar takes no layout space while hidden.
        mProgressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
    }

    public boolean isLogged() {
        return mLogged;
    }

    /**
     * Button Cancel listener.<br/>
     * Called when the user clicks on Cancel button.<br/>
     */
    private final View.OnClickListener mCancelOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Returns no data, so the caller sees no account change.
            setResult(RESULT_CANCELED);
            finish();
        }
    };

    /**
     * Button OK listener.<br/>
     * Called when the user clicks on OK button.<br/>
     */
    private final View.OnClickListener mOkOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Locking the inputs keeps a second check from starting while one is running; only the
            // error runnable unlocks them, since success finishes the activity.
            mLoginEditText.setEnabled(false);
            mPasswordEditText.setEnabled(false);
            mOkButton.setEnabled(false);

            new LowPriorityThread(mCheckCredentialsRunnable).start();
        }
    };

    /**
     * Used to check the credentials.
     */
    private final Runnable mCheckCredentialsRunnable = new Runnable() {
        @Override
        public void run() {
            String sessionKey;
            try {
                sessionKey =
                    mSkyrockSocialNetworkClient.retrieveSessionKey(mLoginEditText.getText().toString(),
                        mPasswordEditText.getText().toString());
                // On an exception this line is skipped and the error runnable takes over, so
                // mCredentials is used only after a key was obtained.
                mCredentials = SkyrockUtils.getCredentials(sessionKey);
            }
            catch (final SocialNetworkException e) {
                Log.e("PHONEBOOK", TAG + "retrieveSessionKey", e);
                mHandler.post(mCheckCredentialsErrorRunnable);
                return;
            }

            // A key that is null or only whitespace counts as rejected credentials; for example "
            // " trims to length 0 and takes the error path.
            if (sessionKey == null || sessionKey.trim().length() == 0) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "invalid credentials");
                }
                mHandler.post(mCheckCredentialsErrorRunnable);
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "Ok credentials");
                }

                // Intent data present means edit mode for that account; absent means a new account
                // is created.
                final Uri updateAccountUri = getIntent().getData();
                if (updateAccountUri != null) {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "updating account");
                    }
                    // update account
                    mSocialNetWorkService.updateAccount(updateAccountUri, mCredentials);
                    // No result data is set, because the caller already holds the account Uri it
                    // passed in.
                    setResult(RESULT_OK);
                    mLogged = true;
                    finish();
                } else {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "creating account");
                    }
                    // create account
                    mCreatedAccountUri = mSocialNetWorkAccess.createAccount(SocialNetworkType.SKYROCK, mCredentials);
                    // The account must exist before its user can be refreshed; if the refresh
                    // fails the account is deleted so no half-configured account remains.
                    try {
                        // refresh skyrock user
                        mSocialNetWorkService.refreshUser(mCreatedAccountUri, true);
                    }
                    catch (final SocialNetworkException e) {
                        Log.e("PHONEBOOK", TAG + "Cannot refresh skyrock user after creation", e);
                        mHandler.post(mCheckCredentialsErrorRunnable);
                        mSocialNetWorkAccess.deleteAccount(mCreatedAccountUri);
                        return;
                    }
                    // The Uri of the new account is handed back as the result data.
                    setResult(RESULT_OK, new Intent().setData(mCreatedAccountUri));
                    mLogged = true;
                    finish();
                }
            }
        }
    };

    /**
     * Used to check the credentials, called on error.
     */
    private final Runnable mCheckCredentialsErrorRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the UI update when the activity is already closing, for example after Cancel
            // was pressed while the check was running.
            if (!isFinishing()) {
                mLoginEditText.setEnabled(true);
                mPasswordEditText.setEnabled(true);
                mOkButton.setEnabled(true);
                showDialog(DIALOG_CREDENTIALS_ERROR);
            }
        }
    };

    /**
     * Login and Password editText change listener.<br/>
     * Used to enable OK button only when login AND password are not empty.
     */
    private final TextWatcher mLoginPasswordTextWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // length() counts characters without trimming, so a single space in each field is
            // enough to enable OK.
            mOkButton.setEnabled(mLoginEditText.length() > 0 && mPasswordEditText.length() > 0);
        }
    };

}
