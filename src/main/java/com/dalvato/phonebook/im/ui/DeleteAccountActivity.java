/*
 * Shows a form where the user re-enters contact point and password to delete an account,
 * pre-filled from the registration controller's stored parameters. Text edits turn the delete
 * button on when both fields are non-empty, while loading sets it from the controller's full
 * verification. Pressing delete copies the trimmed field values into the controller's parameter
 * object and verifies them. On success it saves, empties the ContactInfo and User tables, calls
 * RcsManager.removeAccount and finishes. setupViews must run before loadData, because loading
 * writes text and button state through the views it binds.
 */
package com.dalvato.phonebook.im.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalvato.app.AppConfig;
import com.dalvato.app.api.RegistrationController;
import com.dalvato.phonebook.tools.RegistrationTools;
import com.dalvato.phonebook2.R;
import com.dalvato.provider.User;
import com.dalvato.service.im.provider.ContactInfo;
import com.dalvato.service.rcs.RcsManager;
import com.dalvato.tools.Utils;
import com.dalvato.widget_ex.ActivityTracker;

/**
 * Serves as text watcher for both fields and click listener for both buttons, so onClick tells the
 * buttons apart by view id.
 */
public class DeleteAccountActivity extends ActivityTracker implements TextWatcher, OnClickListener {

    private static final String TAG = "DeleteAccountActivity ";

    private Button mButtonPositive;

    private Button mButtonCancel;

    private EditText mEditTextContactPoint;

    private EditText mEditTextPassword;

    private RegistrationController mRegistrationController;

    /**
     * Dialog id passed to showDialog whenever verification returns anything other than
     * RegistrationTools.OK.
     */
    private static final int DIALOG_PARAM_ERROR = 0;



    private static final int DIALOG_CONTACT_POINT_LENGHT = 1;

    private static final int DIALOG_PASSWORD_ERROR = 2;

    private static final int DIALOG_LOGIN_FAILED = 3;

    private static final int DIALOG_REGISTRATION_FAILED = 4;

    private static final String CONTACT_POINT_KEY = "contactPoint";

    private static final String PASSWORD_KEY = "password";

    private static final String IS_CONNECTED_KEY = "isConnected";

    /**
     * Taken from the launching intent's "CONNECTED" extra (false if absent) and carried across
     * recreation through the saved-state bundle.
     */
    private boolean mIsConnected;

    /**
     * Runs after either field changes and checks emptiness only, not the controller's
     * verification. For example, contact point "a" with an empty password leaves the button
     * disabled.
     */
    public void afterTextChanged(Editable s) {
        enableButtonPositive(!TextUtils.isEmpty(((mEditTextContactPoint)).getText())
                && !TextUtils.isEmpty(mEditTextPassword.getText()));
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    private void setupViews() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "setupViews");
        }
        mEditTextContactPoint = (EditText) findViewById(R.id.editTextContactPoint);
        mEditTextContactPoint.addTextChangedListener(this);
        mEditTextPassword = (EditText) findViewById(R.id.editTextPassword);
        mEditTextPassword.addTextChangedListener(this);
        mButtonPositive = (Button) findViewById(R.id.yes_button);
        // Starts disabled until loadData or a text change decides its state.
        mButtonPositive.setEnabled(false);
        mButtonPositive.setOnClickListener(this);
        mButtonPositive.setText(R.string.button_delete);
        mButtonCancel = (Button) findViewById(R.id.no_button);
        mButtonCancel.setOnClickListener(this);

	}

    /**
     * Focusability follows the enabled state, so focus navigation skips a disabled button.
     */
    private void enableButtonPositive(boolean bState) {
        mButtonPositive.setEnabled(bState);
        mButtonPositive.setFocusable(bState);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onCreate");
        }
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DITHER, WindowManager.LayoutParams.FLAG_DITHER);
        // Must come before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mIsConnected = getIntent().getBooleanExtra("CONNECTED", false);

        setContentView(R.layout.im_delete_account);
        mRegistrationController = new RegistrationController(getApplicationContext());
        setupViews();
        // A failure while loading is only printed, and the form stays open with whatever was
        // filled in.
        try {
            loadData();
        } catch (Exception e) {
            e.printStackTrace();
        }
		}

    /**
     * Fills both fields only when stored parameters exist, then sets the button from full
     * verification.
     */
    private void loadData() throws Exception {
        RegistrationController.RegistrationParam rp = mRegistrationController.getRegistrationParam();
        if(rp != null){
        	String psw = new String(rp.mPassword);
        	String login = new String(rp.mContactPoint);
        	mEditTextContactPoint.setText(login);
        	mEditTextPassword.setText(psw);
        }
        // Runs after the setText calls, which already fired afterTextChanged, so verification has
        // the final say on the button state.
        checkSignUpButton();
	}

    /**
     * Writes trimmed text into the object returned by the controller, changing it in place rather
     * than passing values on, so "  bob " is stored as "bob". If no parameter object exists,
     * nothing is written.
     */
    private void updateData() {
        RegistrationController.RegistrationParam rp = mRegistrationController.getRegistrationParam();
        if(rp != null){
        	String contactPoint = new String(mEditTextContactPoint.getText().toString());
        	String password = new String(mEditTextPassword.getText().toString());
        	rp.mContactPoint = contactPoint.trim();
        	rp.mPassword = password.trim();
        }
	}

    /**
     * An exception from updateData or verify counts as invalid, so the button stays disabled
     * instead of the error reaching the caller.
     */
    private boolean checkFields() {
        boolean bValid = false;
        try {
            this.updateData(); //update the registrationParam before verifying field
            if (mRegistrationController.verify(true) == RegistrationTools.OK) {
                bValid = true;
            }
        } catch (Exception e) {
        	if(AppConfig.DEBUG){
        		Log.e("PHONEBOOK" , TAG + "checkFields, EXCEPTION: " +  e.getMessage());
            }
        }
        return bValid;
	}

    private void checkSignUpButton() throws Exception {
        if (checkFields()) {
            enableButtonPositive(true);
		} else {
            enableButtonPositive(false);
        }
    }

    @Override
    protected void onDestroy() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onDestroy");
        }
		super.onDestroy();
	}

    @Override
    protected void onPause() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onPause");
        }
		super.onPause();
	}

    @Override
    protected void onResume() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onResume");
        }
		super.onResume();
	}

    /**
     * Saves both field texts and the connected flag under the keys above.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onSaveInstanceState");
		}
        outState.putString(CONTACT_POINT_KEY, mEditTextContactPoint.getText().toString());
        outState.putString(PASSWORD_KEY, mEditTextPassword.getText().toString());
        outState.putBoolean(IS_CONNECTED_KEY, mIsConnected);
		super.onSaveInstanceState(outState);
	}

    /**
     * Android calls this after onCreate, so restored text replaces what loadData filled in from
     * the controller.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onRestoreInstanceState");
		}
        mEditTextContactPoint.setText(inState.getString(CONTACT_POINT_KEY));
        mEditTextPassword.setText(inState.getString(PASSWORD_KEY));
        mIsConnected = inState.getBoolean(IS_CONNECTED_KEY);
		super.onRestoreInstanceState(inState);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        return initDialog("test");

	}

    /**
     * Builds a dialog that Back cannot dismiss. Its only button is OK, which has no listener and
     * simply closes it.
     */
    private Dialog initDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);

        return builder.create();
    }

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
        return;
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

    /**
     * Handles the delete and cancel buttons, told apart by view id.
     */
    public void onClick(View v) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onClick");
        }
        switch (v.getId()) {
            case R.id.yes_button: {
                if (mRegistrationController != null) {
                    try {
                        this.updateData(); //update the registrationParam value before to make verification..

                        // Any code other than OK is recorded on the controller before the error
                        // dialog appears.
                        int result = mRegistrationController.verify(true);

                        if (result == RegistrationTools.OK) {
                            // Persists the verified parameters before the local tables are
                            // emptied.
                            mRegistrationController.save(getBaseContext(), true);
							Utils.hideKeyBoard(this, mEditTextContactPoint);

                            if(AppConfig.DEBUG){
                                Log.d("PHONEBOOK", TAG + "onClick call RcsManager.removeAccount");
                            }
                            Toast.makeText(getApplicationContext(), R.string.delete_account, Toast.LENGTH_SHORT).show();

                            // Delete session
                            getContentResolver().delete(ContactInfo.CONTENT_URI,
                                    null,
                                    null);
                            // A null selection deletes every row, here of the User table, just as
                            // the call above it does for ContactInfo.
                            getContentResolver().delete(User.CONTENT_URI,
                                    null,
                                    null);
                            SharedPreferences preferences = getSharedPreferences(
                                    "rcs",
                                    MODE_PRIVATE);
                            preferences.getString("uri", AppConfig.RCS_DEFAULT_URI);
                            // Fetches the parameter object again, after saving and the deletions,
                            // to read the two values passed to removeAccount.
                            RcsManager.removeAccount(getApplicationContext(),
                                    mRegistrationController.getRegistrationParam().extra2,
                                    mRegistrationController.getRegistrationParam().extra3);
                            // Finishes without calling setResult, so the caller gets the default
                            // result, which differs from the explicit RESULT_CANCELED of the
                            // cancel button.
                            finish();
						} else {
                            // Stores the failing code on the controller, then shows the
                            // DIALOG_PARAM_ERROR dialog.
                            mRegistrationController.setParamError(result);
                            showDialog(DIALOG_PARAM_ERROR);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception in the sequence, even after some tables were already
                        // emptied, shows its text in a dialog. Dismissing that dialog closes the
                        // activity rather than returning to the form.
                        Dialog errorDialog = initDialog(e.toString());
                        errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });
                        errorDialog.show();
                    }
				}
				break;
			}
            case R.id.no_button: {
                // Reports cancellation to the caller before closing, without touching the stored
                // parameters or any table.
                setResult(RESULT_CANCELED);
				finish();
				break;
			}

		}

	}

}
