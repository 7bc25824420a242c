/*
 * Collects account credentials in either a login form or a sign-up form, chosen by the "LOGIN"
 * intent extra, and sends them to the IM service as broadcasts. Every edit copies the fields into
 * the RegistrationController's RegistrationParam through updateData and re-runs verify, and the
 * positive button is enabled only while verify returns RegistrationTools.OK. A click validates
 * again, then doRemoteAction broadcasts a connect or create-account request and shows a progress
 * dialog. RegisterActionEndedObserver receives the result broadcast. On success the user is saved
 * with UserTools and the activity finishes with RESULT_OK. The mLoginInProgress flag is shared by
 * the click path, the receiver, the lifecycle callbacks and the dialog helpers, and it decides
 * both whether the progress dialog is dismissed and whether a connection broadcast counts as this
 * screen's login result.
 */
package com.dalvato.phonebook.im.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.dalvato.app.AppConfig;
import com.dalvato.app.api.RegistrationController;
import com.dalvato.phonebook.tools.RegistrationTools;
import com.dalvato.phonebook2.R;
import com.dalvato.provider.UserTools;
import com.dalvato.service.im.BIMReceiver;
import com.dalvato.tools.Utils;
import com.dalvato.widget_ex.ActivityTracker;

/**
 * The activity is its own TextWatcher for every input field and its own click listener for both
 * buttons, so any edit or click comes back into the methods below.
 */
public class RegistrationActivity extends ActivityTracker implements TextWatcher, View.OnClickListener {

    private static final String TAG = "RegistrationActivity ";
    /**
     * The login-failed and registration-failed dialogs read this field and use their string
     * resources when it is null or empty.
     */
    private final String mErrorMessage = "";

    // Dialog
    private static final int DIALOG_PARAM_ERROR = 0;
    /**
     * These ids go to showDialog and are matched in onCreateDialog and onPrepareDialog, so each
     * value must stay distinct.
     */
    private static final int DIALOG_CONTACT_POINT_LENGHT = 1;
    private static final int DIALOG_PASSWORD_ERROR = 2;
    private static final int DIALOG_LOGIN_FAILED = 3;
    private static final int DIALOG_REGISTRATION_FAILED = 4;
    private static final int DIALOG_WAIT_SAVING = 5;

    // Save Instance
    private static final String NICKNAME_KEY = "nickname";
    /**
     * Bundle keys for onSaveInstanceState and onRestoreInstanceState; the login-in-progress flag
     * is stored under its own literal key.
     */
    private static final String CONTACT_POINT_KEY = "contactPoint";
    private static final String PASSWORD_KEY = "password";
    private static final String IS_CONNECTED_KEY = "isConnected";
    private static final String PASSWORD_CONFIRMATION_KEY = "passwordConfirmation";

    /**
     * The nickname and confirmation fields are looked up only in sign-up mode and stay null in
     * login mode, which is why every use of them sits behind a !mLoginForm check.
     */
    private EditText mEditTextNickname;
    private EditText mEditTextContactPoint;
    private EditText mEditTextPassword;
    private EditText mEditTextConfirmationPassword;

    /**
     * The private id and XCAP fields are bound in both modes, so both layouts need these ids or
     * findViewById returns null and setupViews throws.
     */
    private EditText mEditXcapUsername;
    private EditText mEditXcapPassword;
    private EditText mEditPrivateId;

    private Button mButtonPositive;
    private Button mButtonCancel;

    /**
     * Owns the RegistrationParam that acts as the model: updateData writes the fields into it and
     * loadData reads them back.
     */
    private RegistrationController mRegistrationController;

    /**
     * These hold the stored login and password captured in loadData before any field is set;
     * doRemoteAction compares them with the new values to decide on ACCOUNT_CHANGED.
     */
    private String mOldLogin;
    private String mOldPassword;
    /**
     * Read once from the launching intent in onCreate; it picks the layout, the bound fields and
     * which verify and remote action are used.
     */
    private boolean mLoginForm;
    /**
     * Set after a request broadcast is sent and cleared when a result arrives or disconnect runs;
     * it is saved across recreation only in login mode.
     */
    private boolean mLoginInProgress = false;
    /**
     * Starts from the "CONNECTED" extra and is updated by each connection broadcast; while it is
     * true, every onResume sends a disconnect.
     */
    private boolean mIsConnected;

    /**
     * Registered in onResume and unregistered in onPause or onDestroy, so results are delivered
     * only while the activity is in the foreground.
     */
    private RegisterActionEndedObserver mRegisterActionEndedObserver;

    /**
     * Must run after setContentView, because the view ids it looks up depend on which layout the
     * mode selected.
     */
    private void setupViews() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", "RegistrationActivity setupViews");
        }

        mEditTextContactPoint = (EditText)findViewById(R.id.editTextContactPoint);
        mEditTextContactPoint.addTextChangedListener(this);

        mEditTextPassword = (EditText)findViewById(R.id.editTextPassword);
        mEditTextPassword.addTextChangedListener(this);

        mEditPrivateId = (EditText)findViewById(R.id.private_id);
        mEditPrivateId.addTextChangedListener(this);

        mEditXcapUsername = (EditText)findViewById(R.id.xcap_username);
        mEditXcapUsername.addTextChangedListener(this);

        mEditXcapPassword = (EditText)findViewById(R.id.xcap_password);
        mEditXcapPassword.addTextChangedListener(this);

        mButtonPositive = (Button)findViewById(R.id.yes_button);
        // The button starts disabled and stays so until the first checkSignUpButton in loadData
        // finds the fields valid.
        mButtonPositive.setEnabled(false);
        mButtonPositive.setOnClickListener(this);

        mButtonCancel = (Button)findViewById(R.id.no_button);
        mButtonCancel.setOnClickListener(this);

        if (!mLoginForm) {
            mEditTextNickname = (EditText)findViewById(R.id.editTextNickname);
            mEditTextNickname.addTextChangedListener(this);

            mEditTextConfirmationPassword = (EditText)findViewById(R.id.editTextConfirmPassword);
            mEditTextConfirmationPassword.addTextChangedListener(this);

            mButtonPositive.setText(R.string.button_sign_up);
        } else {
            mButtonPositive.setText(R.string.button_login);
        }
    }

    /**
     * Does nothing when the controller has no param; otherwise each trimmed field replaces the
     * matching param value, with extra1 to extra3 carrying the private id and the XCAP username
     * and password.
     */
    private void updateData() {
        RegistrationController.RegistrationParam regParam = mRegistrationController.getRegistrationParam();
        if (regParam != null) {
            if (!mLoginForm) {
                // we skip this field for login (for the moment)
                regParam.mPasswordConfirmation = mEditTextConfirmationPassword.getText().toString().trim();
                regParam.mNickname = mEditTextNickname.getText().toString().trim();
            }
            String phoneNumber = mEditTextContactPoint.getText().toString();
            String privateId = mEditPrivateId.getText().toString();
            String xcapUsername = mEditXcapUsername.getText().toString();
            String xcapPassword = mEditXcapPassword.getText().toString();
            // For a phone field of "+33612345678" and an empty private id field, privateId becomes
            // "33612345678". The plus test uses the untrimmed text, while the contact point stored
            // below is trimmed.
            if (TextUtils.isEmpty(privateId) && phoneNumber.startsWith("+")) {
                // Remove "+" from international phone number to set automatically
                // the privateId if UI do not show private id EditText
                privateId = phoneNumber.substring(1);
            }
            regParam.mContactPoint = phoneNumber.trim();
            regParam.mPassword = mEditTextPassword.getText().toString().trim();
            regParam.extra1 = privateId.trim();
            regParam.extra2 = xcapUsername.trim();
            regParam.extra3 = xcapPassword.trim();
        }
    }

    /**
     * Order matters: each setText fires afterTextChanged, which calls updateData and overwrites
     * the param with whatever the fields hold at that moment. The old login, password and extras
     * are therefore copied into locals before any field is set, or they would be replaced by empty
     * field text.
     */
    private void loadData() {
        RegistrationController.RegistrationParam registrationParam = mRegistrationController.getRegistrationParam();
        String privateId = null;
        String xcapUsername = null;
        String xcapPassword = null;

        if (registrationParam != null) {
            mOldLogin = registrationParam.mContactPoint;
            mOldPassword = registrationParam.mPassword;
            privateId = registrationParam.extra1;
            xcapUsername = registrationParam.extra2;
            xcapPassword = registrationParam.extra3;

            if (!mLoginForm) {
                String passwordConfirmation = registrationParam.mPasswordConfirmation;
                mEditTextNickname.setText(registrationParam.mNickname);
                mEditTextConfirmationPassword.setText(passwordConfirmation);
            }
            // Only non-empty stored values are put in the fields, so an empty stored login leaves
            // the field as the layout defines it.
            if (!TextUtils.isEmpty(mOldLogin)) {
                mEditTextContactPoint.setText(mOldLogin);
            }
            if (!TextUtils.isEmpty(mOldPassword)) {
                mEditTextPassword.setText(mOldPassword);
            }
        }

        // mEditPrivateId's text will be automatically filled from login
        // if the field is not visible.
        checkSignUpButton();

        // The extras are written into their fields only after the validation pass above, using the
        // copies taken earlier; each of these setText calls fires the watcher again and
        // re-validates.
        if (registrationParam != null) {
            if (!TextUtils.isEmpty(privateId)) {
                mEditPrivateId.setText(privateId);
            }
            if (!TextUtils.isEmpty(xcapUsername)) {
                mEditXcapUsername.setText(xcapUsername);
            }
            if (!TextUtils.isEmpty(xcapPassword)) {
                mEditXcapPassword.setText(xcapPassword);
            }
        }
    }

    /**
     * Returns the controller's verify code for the current mode, or -1 if any exception is thrown.
     * updateData runs first so verify checks the text now on screen rather than stale param
     * values.
     */
    private int checkFields() {
        int result = -1;
        try {
            updateData();

            if (mLoginForm) {
                result = mRegistrationController.verify(true);
            } else {
                result = mRegistrationController.verify(false);
            }
            return result;
        } catch (Exception e) {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", "RegistrationActivity checkFields, EXCEPTION: " + e.getMessage());
            }
            return -1;
        }
    }

    /**
     * Focusability follows the enabled state so a disabled button cannot take focus.
     */
    private void enableButtonPositive(boolean bState) {
        mButtonPositive.setEnabled(bState);
        mButtonPositive.setFocusable(bState);
    }

    /**
     * This is the single place where the enabled state follows validation. It is reached from
     * loadData and from every text change.
     */
    private void checkSignUpButton() {
        if (checkFields() == RegistrationTools.OK) {
            enableButtonPositive(true);
        } else {
            enableButtonPositive(false);
        }
    }

    /**
     * Sends the connect action without account extras or a target package, and clears
     * mLoginInProgress so a later connection broadcast is not handled as this screen's login
     * result.
     */
    private void disconnect() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", "RegistrationActivity disconnect");
        }

        Intent i = new Intent("com.dalvato.app.service.phonebook.imservicemanager.connect");
        mLoginInProgress = false;
        this.sendBroadcast(i);
    }

    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order here is needed: the window flags and requestWindowFeature come before
        // setContentView, which Android requires for window features. The layout is set before
        // setupViews, and the views exist before loadData fills them.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", "RegistrationActivity onCreate");
        }

        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The caller tells whether this is a login or a registration request
        Intent intent = getIntent();

        // Both extras default to false, so an intent without them opens the sign-up form in a
        // not-connected state.
        mLoginForm = intent.getBooleanExtra("LOGIN", false);
        mIsConnected = intent.getBooleanExtra("CONNECTED", false);

        mRegistrationController = new RegistrationController(getApplicationContext());

        if (!mLoginForm) {
           setContentView(R.layout.registration_activity);
        } else {
           setContentView(R.layout.registration_login);
        }

        setupViews();

        loadData();
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // The dialog is dismissed while mLoginInProgress still says it may be showing. The
        // controller's save runs on every destroy, whether the user succeeded or cancelled.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", "RegistrationActivity onDestroy");
        }

        stopLoadingAnimation();
        mRegistrationController.save(getBaseContext(), true);
        // The null check stops a second unregister after onPause has already released the
        // receiver; Android throws IllegalArgumentException when an unregistered receiver is
        // unregistered again.
        if (mRegisterActionEndedObserver != null) {
            this.unregisterReceiver(mRegisterActionEndedObserver);
            mRegisterActionEndedObserver = null;
        }
        super.onDestroy();
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // The field text is flushed into the model and the receiver is released. mLoginInProgress
        // is left as it is, so onResume can show the progress dialog again for a request that is
        // still pending.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", "RegistrationActivity onPause");
        }

        stopLoadingAnimation();

        // Update data in model @see updateData
        updateData();
        if (mRegisterActionEndedObserver != null) {
            this.unregisterReceiver(mRegisterActionEndedObserver);
            mRegisterActionEndedObserver = null;
        }
        super.onPause();
    }

    /**
     * class RegisterActionEndedObserver
     */
    public class RegisterActionEndedObserver extends BroadcastReceiver {

        /**
         * Handles the two result actions registered in onResume. In each branch the progress
         * dialog is stopped before mLoginInProgress is cleared, because stopLoadingAnimation only
         * dismisses while that flag is true.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equalsIgnoreCase("com.dalvato.app.service.phonebook.imservicemanager.connection")) {
                // LOGIN
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", "RegistrationActivity END ACTION_LOGIN");
                }

                // A missing extra counts as not connected.
                mIsConnected = intent.getBooleanExtra("statusconnection", false);
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", "RegistrationActivity onActivityResult, mIsConnected=" + mIsConnected);
                }
                stopLoadingAnimation();

                // The broadcast is routed to onLoginOK only if this screen started a request, so a
                // connection status sent for another reason updates mIsConnected without finishing
                // the activity.
                if (mLoginInProgress) {
                    mLoginInProgress = false;
                    onLoginOK(intent);
                }

            } else if (action.equalsIgnoreCase("com.dalvato.app.service.phonebook.imservicemanager.createaccount")) {
                // Every create-account result is passed on, without checking mLoginInProgress
                // first.
                stopLoadingAnimation();
                mLoginInProgress = false;
                onRegistrationOK(intent);
            }

        }
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        // Any earlier receiver is unregistered before a new one is registered, so only one
        // observer listens for the connection and create-account actions.
        super.onResume();

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", "RegistrationActivity onResume");
        }

        if (mRegisterActionEndedObserver != null) {
            this.unregisterReceiver(mRegisterActionEndedObserver);
        }

        mRegisterActionEndedObserver = new RegisterActionEndedObserver();
        IntentFilter intentFilter = new IntentFilter("com.dalvato.app.service.phonebook.imservicemanager.connection");
        intentFilter.addAction("com.dalvato.app.service.phonebook.imservicemanager.createaccount");
        registerReceiver(mRegisterActionEndedObserver, intentFilter);

        // If a request was pending when the activity paused or was recreated, the progress dialog
        // is shown again; startLoadingAnimation is posted with runOnUiThread.
        if (mLoginInProgress) {
            runOnUiThread(new Runnable() {
                public void run() {
                    startLoadingAnimation();
                }
            });
        }

        // While the service is reported as connected, the screen first sends a disconnect so the
        // user can log in again or register.
        if (mIsConnected) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", "RegistrationActivity onCreate: we are connected, we disconnect first...");
            }
            disconnect();
        }
    }

    /**
     * The private id and XCAP fields are not written here. The in-progress flag is written only in
     * login mode, and the sign-up-only fields only in sign-up mode, matching the views that exist.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", "RegistrationActivity onSaveInstanceState");
        }

        if (!mLoginForm) {
            outState.putString(NICKNAME_KEY, mEditTextNickname.getText().toString());
            outState.putString(PASSWORD_CONFIRMATION_KEY, mEditTextConfirmationPassword.getText().toString());
        } else {
            outState.putBoolean("LOGIN_IN_PROGRESS", mLoginInProgress);
        }
        outState.putString(CONTACT_POINT_KEY, mEditTextContactPoint.getText().toString());
        outState.putString(PASSWORD_KEY, mEditTextPassword.getText().toString());
        outState.putBoolean(IS_CONNECTED_KEY, mIsConnected);

        super.onSaveInstanceState(outState);
    }

    /**
     * This runs after onCreate, so the saved text replaces what loadData put in the fields, and
     * each setText re-runs validation through the watcher. A key that is absent gives null, which
     * the fields show as empty text.
     */
    @Override
    protected void onRestoreInstanceState(Bundle inState) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", "RegistrationActivity onRestoreInstanceState");
        }

        if (!mLoginForm) {
            mEditTextNickname.setText(inState.getString(NICKNAME_KEY));
            mEditTextConfirmationPassword.setText(inState.getString(PASSWORD_CONFIRMATION_KEY));
        } else {
            // Restoring the flag before onResume lets onResume show the progress dialog again for
            // a pending login.
            mLoginInProgress = inState.getBoolean("LOGIN_IN_PROGRESS");
        }
        mEditTextContactPoint.setText(inState.getString(CONTACT_POINT_KEY));
        mEditTextPassword.setText(inState.getString(PASSWORD_KEY));

        mIsConnected = inState.getBoolean(IS_CONNECTED_KEY);

        super.onRestoreInstanceState(inState);

    }

    /**
     * Builds each dialog once per id. Later showDialog calls reuse that dialog, and
     * onPrepareDialog updates the messages that change.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        // The message here is a placeholder; onPrepareDialog replaces it from the controller's
        // stored error code each time the dialog is shown.
        case DIALOG_PARAM_ERROR:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("unknown error").setCancelable(false).setNeutralButton("Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            dialog = builder.create();
            break;

        case DIALOG_CONTACT_POINT_LENGHT:
            dialog = initDialog(getString(R.string.invalid_phone_number));
            break;

        case DIALOG_PASSWORD_ERROR:
            dialog = initDialog(getString(R.string.invalid_password));
            break;

        case DIALOG_LOGIN_FAILED: {
            AlertDialog.Builder builderLogin = new AlertDialog.Builder(this);
            if (null != mErrorMessage && !"".equalsIgnoreCase(mErrorMessage)) {
                builderLogin.setMessage(mErrorMessage);
            } else {
                builderLogin.setMessage(R.string.login_failed);
            }
            builderLogin.setPositiveButton(R.string.ok, null);
            builderLogin.setCancelable(false);
            dialog = builderLogin.create();
            break;
        }
        case DIALOG_REGISTRATION_FAILED:
            dialog = initDialog(getString(R.string.register_failed));
            break;

        // This progress dialog cannot be cancelled and is closed only by stopLoadingAnimation.
        case DIALOG_WAIT_SAVING: {
            ProgressDialog dialogProg = new ProgressDialog(this);
            dialogProg.setMessage(getString(R.string.please_wait));
            dialogProg.setIndeterminate(true);
            dialogProg.setCancelable(false);
            dialog = dialogProg;
            break;
        }
        }
        return dialog;
    }

    /**
     * Builds a non-cancelable alert whose OK button only dismisses it; onClick also uses it for
     * the exception dialog, which it shows itself rather than through showDialog.
     */
    private Dialog initDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        return builder.create();
    }

    /**
     * Runs before each display of a managed dialog, so the parameter-error text follows the code
     * that onClick stored with setParamError just before showDialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DIALOG_PARAM_ERROR:
            AlertDialog dial = (AlertDialog)dialog;
            // Codes not listed here, including any new RegistrationTools code, fall to "Unknown
            // error".
            switch (mRegistrationController.getParamError()) {

            case RegistrationTools.NICKNAME_ERROR:
                dial.setMessage("First name not correct");
                break;
            case RegistrationTools.PASSWORD_ERROR_NOT_ENOUGH_LETTERS:
                dial.setMessage("Not enough letters in password");
                break;
            case RegistrationTools.PASSWORD_ERROR_NOT_ALPHA_CHARACTER:
                dial.setMessage("Not alpha character in password");
                break;
            case RegistrationTools.PASSWORD_ERROR_CONFIRM_NOT_CORRECT:
                dial.setMessage("Confirmation of password not correct");
                break;
            case RegistrationTools.CAPTCHA_ERROR:
                dial.setMessage("Captcha nor correct");
                break;
            case RegistrationTools.CONTACTPOINT_ERROR:
                dial.setMessage("Phone number or address not correct");
                break;
            case RegistrationTools.USER_NOT_FOUND:
                dial.setMessage("User not found on server");
                break;
            case RegistrationTools.CONNECTION_ERROR:
                dial.setMessage("Connection error");
                break;
            case RegistrationTools.WRONGLY_FORMATTED_EMAIL:
                dial.setMessage("Wrongly formatted email");
                break;
            case RegistrationTools.PARAMETER_MISSING_LOGIN:
                dial.setMessage("Missing login");
                break;
            case RegistrationTools.PARAMETER_MISSING_PASSWORD:
                dial.setMessage("Missing password");
                break;
            default:
                dial.setMessage("Unknown error");
                break;
            }

            break;
        case DIALOG_REGISTRATION_FAILED:
            if (null != dialog) {
                AlertDialog dial2 = (AlertDialog)dialog;
                if (null != mErrorMessage && !"".equalsIgnoreCase(mErrorMessage)) {
                    dial2.setMessage(mErrorMessage);
                } else {
                    Resources res = this.getResources();
                    if (null != res) {
                        String msg = res.getString(R.string.register_failed);
                        dial2.setMessage(msg);
                    }
                }
            }

            break;
        }

    }

    /*
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The positive button validates twice: checkFields first, then a second verify in login
        // mode or verifyPassword in sign-up mode. Either remote action starts only when both
        // return OK; any other code is stored on the controller and shown through
        // DIALOG_PARAM_ERROR.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", "RegistrationActivity onClick");
        }
        switch (v.getId()) {
        case R.id.yes_button:
            if (null != mRegistrationController) {
                try {
                    int result = checkFields();
                    if (result == RegistrationTools.OK) {
                        if (mLoginForm) {
                            result = mRegistrationController.verify(true);
                        } else {
                            result = mRegistrationController.verifyPassword();
                        }
                    }
                    if (result == RegistrationTools.OK) {
                        // The keyboard is hidden before the remote action starts its progress
                        // dialog.
                        Utils.hideKeyBoard(this, mEditTextNickname);
                        if (mLoginForm) {
                            login();
                        } else {
                            register();
                        }
                    } else {
                        mRegistrationController.setParamError(result);
                        showDialog(DIALOG_PARAM_ERROR);
                    }
                } catch (Exception e) {
                    // Any exception from validation or from starting the request is shown as its
                    // text, and dismissing that dialog finishes the activity.
                    e.printStackTrace();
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
        case R.id.no_button:
            // Cancel reports RESULT_CANCELED and closes without sending any request.
            setResult(RESULT_CANCELED);
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * login
     */
    private void login() {
        // Login uses the connect path of doRemoteAction.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", "RegistrationActivity login");
        }
        doRemoteAction(true);
    }

    /**
     * Register
     */
    private void register() {
        // Sign-up uses the create-account path of doRemoteAction.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", "RegistrationActivity register");
        }
        doRemoteAction(false);
    }

    /**
     * Login or register ( depend on isLoginAction true or false )
     */
    private void doRemoteAction(boolean isLoginAction) {
        // Reads the param that updateData filled, so it must follow a checkFields call. A contact
        // point whose length check fails shows DIALOG_CONTACT_POINT_LENGHT and focuses that field,
        // with no broadcast sent and mLoginInProgress left as it was.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", "RegistrationActivity doRemoteAction");
        }

        RegistrationController.RegistrationParam regParam = mRegistrationController.getRegistrationParam();

        if (RegistrationTools.checkContactPointLenght(regParam.mContactPoint) != RegistrationTools.CONTACTPOINT_ERROR) {
            if (isLoginAction) {
                startLoadingAnimation();

                // If no user registered, reset old values
                if (TextUtils.isEmpty(UserTools.getLogin(getContentResolver()))) {
                    UserTools.saveUser(this, "", "", "", "", false, false, false, null, null, null, null);
                }

                Intent i = new Intent("com.dalvato.app.service.phonebook.imservicemanager.connect");
                i.putExtra("ACCOUNT_USERNAME", regParam.mContactPoint);
                i.putExtra("ACCOUNT_PRIVATE_ID", regParam.extra1);
                i.putExtra("ACCOUNT_XCAP_USERNAME", regParam.extra2);
                i.putExtra("ACCOUNT_XCAP_PASSWORD", regParam.extra3);
                i.putExtra("ACCOUNT_PASSWORD", regParam.mPassword);

                // ACCOUNT_CHANGED is added only when a stored value exists and differs: the login
                // is compared ignoring case and the password exactly. For example, a stored
                // "user1" against a typed "USER1" adds no flag, and an empty stored password never
                // counts as changed.
                if ((!TextUtils.isEmpty(mOldLogin) && !mOldLogin.equalsIgnoreCase(regParam.mContactPoint))
                        || (!TextUtils.isEmpty(mOldPassword) && !mOldPassword.equals(regParam.mPassword))) {

                    if (AppConfig.DEBUG) {
                        Log.w("PHONEBOOK", "RegistrationActivity updateData login or password has been changed");
                    }
                    i.putExtra("ACCOUNT_CHANGED", true);
                }
                // Setting the package limits delivery to receivers inside this application.
                i.setPackage(getPackageName());
                this.sendBroadcast(i);

            } else {

                // A failed confirmation check returns before the progress dialog opens and before
                // mLoginInProgress is set, so no request is pending.
                if (RegistrationTools.checkPassword(regParam.mPassword, regParam.mPasswordConfirmation, true) == RegistrationTools.PASSWORD_ERROR_CONFIRM_NOT_CORRECT) {
                    showDialog(DIALOG_PASSWORD_ERROR);
                    mEditTextPassword.requestFocus();
                    return;
                }

                startLoadingAnimation();

                Intent i = new Intent("com.dalvato.app.service.phonebook.imservicemanager.xmpp_createaccount");
                i.putExtra("ACCOUNT_USERNAME", regParam.mContactPoint);
                i.putExtra("ACCOUNT_PASSWORD", regParam.mPassword);
                i.putExtra("ACCOUNT_RESSOURCE", "");
                i.setPackage(getPackageName());
                this.sendBroadcast(i);
            }
            // The flag is set after either request is sent. The receiver and stopLoadingAnimation
            // depend on it to handle the result and to close the progress dialog.
            mLoginInProgress = true;

        } else {
            showDialog(DIALOG_CONTACT_POINT_LENGHT);
            mEditTextContactPoint.requestFocus();
        }
    }

    /**
     * A generic error alert for failed account creation; it leaves the form open so the user can
     * try again.
     */
    private void errorDuringRegistration() {
        // alert dialog
        new AlertDialog.Builder(this).setIcon(0).setMessage(R.string.popup_create_account_error_text).setPositiveButton(R.string.button_ok, null).show();
    }

    /**
     * Acts on the "statuscreateaccount" code: 0 saves the new user from the param, with no XCAP
     * values, and finishes with RESULT_OK and the broadcast intent as data. Both -1 and -2 show
     * the error alert, and -1 is also the result when the extra is missing. Any other code is only
     * logged, which leaves the screen open with no message.
     */
    private void onRegistrationOK(Intent data) {

        if (null != data) {
            int accountCreationResult = data.getIntExtra("statuscreateaccount", -1);

            switch (accountCreationResult) {
            case 0:

                RegistrationController.RegistrationParam regParam = mRegistrationController.getRegistrationParam();
                // Save in shared preference
                UserTools.saveUser(this, regParam.mNickname, "", regParam.mContactPoint, regParam.mPassword, false, true, true,
                        regParam.extra1, null, null, null);
                setResult(RESULT_OK, data);
                finish();
                break;

            case -1:
                errorDuringRegistration();
                break;

            case -2:
                errorDuringRegistration();
                break;

            default:
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", "RegistrationActivity connectionResult, unknown account creation result:" + accountCreationResult);
                }
                break;
            }

        } else {
            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", "RegistrationActivity connectionResult, INTENT RETURNED IS NULL");
            }
        }
    }

    /**
     * On a successful connection, all param values including the XCAP extras are saved and the
     * activity finishes with RESULT_OK, passing the broadcast intent back. Otherwise an alert is
     * shown and the form stays open for another try.
     */
    private void onLoginOK(Intent data) {

        if (null != data) {
            boolean isConnected = data.getBooleanExtra("statusconnection", false);
            int errorCode = data.getIntExtra("statusconnectionerrorcode", -1);
            if (isConnected) {
                RegistrationController.RegistrationParam regParam = mRegistrationController.getRegistrationParam();
                // We must save all values now in shared preference if there is
                // no any error.
                UserTools.saveUser(this,
                        regParam.mNickname,
                        "",
                        regParam.mContactPoint,
                        regParam.mPassword,
                        false,
                        true,
                        true,
                        regParam.extra1,
                        regParam.extra2,
                        regParam.extra3,
                        regParam.extra4);

                setResult(RESULT_OK, data);
                finish();
            } else {

                // Display dialog box for various error
                int iResErrorMessage;
                // Only BIMReceiver.ERROR_BAD_ACCOUNT gets its own message. Any other code,
                // including the default of -1 when the extra is missing, gets the generic login
                // error.
                switch (errorCode) {
                case BIMReceiver.ERROR_BAD_ACCOUNT:
                    iResErrorMessage = R.string.error_message_badaccount;
                    break;
                default:
                    iResErrorMessage = R.string.popup_login_error_text;
                    break;
                }

                // alert dialog
                new AlertDialog.Builder(this).setIcon(0).setMessage(iResErrorMessage).setPositiveButton(R.string.button_ok, null).show();
            }
        } else {

            if (AppConfig.DEBUG) {
                Log.e("PHONEBOOK", "RegistrationActivity connectionResult, INTENT RETURNED IS NULL");
            }
        }
    }

    /**
     * Dismisses the progress dialog only while mLoginInProgress is true, so callers must call this
     * before they clear the flag.
     */
    private void stopLoadingAnimation() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", "RegistrationActivity STOP LOADING ANIMATION");
        }

        if (mLoginInProgress) {
            dismissDialog(DIALOG_WAIT_SAVING);
        }
    }

    /**
     * startLoadingAnimation
     */
    private void startLoadingAnimation() {
        // Shows the managed progress dialog; because it cannot be cancelled, it stays until
        // stopLoadingAnimation dismisses it.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", "RegistrationActivity START LOADING ANIMATION");
        }

        showDialog(DIALOG_WAIT_SAVING);
    }

    /*
     * @see android.text.TextWatcher#afterTextChanged(android.text.Editable)
     */
    @Override
    public void afterTextChanged(Editable arg0) {
        // Runs for every change in any watched field, so updateData and verify run on each
        // keystroke and the button state always follows the current text.
        checkSignUpButton();
    }

    /*
     * @see android.text.TextWatcher#beforeTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    /*
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes directly without calling setResult, so the caller sees Android's default
        // RESULT_CANCELED unless a result was already set.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /*
     * @see android.text.TextWatcher#onTextChanged(java.lang.CharSequence, int, int, int)
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
