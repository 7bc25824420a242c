/*
 * Loads the locally stored user into one editable parameter object, then checks and saves it. The
 * constructor fills that object from the first row of the user table. Callers take it from
 * getRegistrationParam, edit its public fields, check them with verify or verifyPassword, and
 * write them back with save. All three read the same instance that the caller edited.
 */
package com.dalvato.app.api;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.tools.RegistrationTools;
import com.dalvato.provider.User;
import com.dalvato.provider.UserTools;

public class RegistrationController {

    /**
     * Created once per controller and never replaced, so changes made through getRegistrationParam
     * are exactly what verify, verifyPassword and save later read.
     */
    private RegistrationParam mRegistrationParam = new RegistrationParam();

    private static final String TAG = "RegistrationController ";

    /**
     * Only stored and returned here; the constructor resets it to 0 after loading, and no shown
     * method derives it.
     */
    private int mParamError;

    /**
     * @return the paramError
     */
    public int getParamError() {
        return mParamError;
    }

    /**
     * @param paramError the paramError to set
     */
    public void setParamError(final int paramError) {
        mParamError = paramError;
    }

    public class RegistrationParam {
        public static final int FIRST_NAME_COLUMN = 1;
        
        public static final int LAST_NAME_COLUMN = 2;
        
        public static final int LOGIN_COLUMN = 3;
        
        public static final int CONTACT_POINT_COLUMN = 3;

        public static final int REGISTERED_COLUMN = 5;
        
        public static final int PASSWORD_COLUMN = 7;
        
        public static final String USER_ID = "1";
        
        public String mNickname = "";

        public String mContactPoint = "";
        
        public int mContactPointType = 10;

        public String mPassword = "";
        
        public String mPasswordConfirmation = "";

        public String extra1;

        public String extra2;

        public String extra3;

        public String extra4;
        
        public RegistrationParam() {
        	// Runs after the field initializer, so every new instance holds a contact point type
        	// of 12, not 10.
        	mContactPointType = 12;
        }

        /**
         * Persists nickname, contact point and password through UserTools; the fourth argument is
         * always false here and isUserRegistered is passed through unchanged.
         */
        public void save(final Context context, final boolean isUserRegistered) {
            UserTools.saveUser(context, mNickname, mContactPoint, mPassword,
                    false, isUserRegistered);
        }

        public void load(final Context context) {

            // The registration check only chooses which debug line is logged; the user row is read
            // in both cases.
            if (RegistrationTools.isLocalRegistered(context.getContentResolver())) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", "RegistrationController USER REGISTERED");
                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK",
                            "RegistrationController USER NOT REGISTERED");
                }
            }

            // Only the first row is used; when the table is empty, every field keeps its current
            // value (empty strings on a new instance) and the four extras stay null.
            final Cursor userCursor = context.getContentResolver().query(
                    User.CONTENT_URI, UserTools.USER_PROJECTION, null, null, "");
            if (userCursor.moveToFirst()) {

                // The nickname is read from the login column
                final String firstname = userCursor.getString(
                        LOGIN_COLUMN);
                final String contactpoint = userCursor.getString(
                        CONTACT_POINT_COLUMN);
                final int registered = userCursor.getInt(REGISTERED_COLUMN);
                final String password = userCursor.getString(PASSWORD_COLUMN);

                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK",
                            TAG + " firstname = " + firstname + " contactpoint = " + contactpoint + " registered = " + registered);
                }
                mNickname = firstname;
                mContactPoint = contactpoint;
                mPassword = password;
                extra1 = userCursor.getString(UserTools.EXTRA_1_COLUMN_INDEX);
                extra2 = userCursor.getString(UserTools.EXTRA_2_COLUMN_INDEX);
                extra3 = userCursor.getString(UserTools.EXTRA_3_COLUMN_INDEX);
                extra4 = userCursor.getString(UserTools.EXTRA_4_COLUMN_INDEX);
            }
            userCursor.close();
        }
    }

    /**
     * Loading runs before anything else, so getRegistrationParam returns the stored values right
     * after construction.
     */
    public RegistrationController(final Context context) {
        mRegistrationParam.load(context);
        mParamError = 0;
    }

    public void save(final Context context, final boolean isUserRegistered) {
        if (mRegistrationParam != null) {
            mRegistrationParam.save(context, isUserRegistered);
        }
    }

    public RegistrationParam getRegistrationParam() {

        // Nulls read from the cursor become empty strings for these four text fields, so callers
        // can compare or measure them without null checks; the extra fields are returned as they
        // are.
        if (mRegistrationParam.mNickname == null) {
            mRegistrationParam.mNickname = "";
        }

        if (mRegistrationParam.mContactPoint == null) {
            mRegistrationParam.mContactPoint = "";
        }

        if (mRegistrationParam.mPassword == null) {
            mRegistrationParam.mPassword = "";
        }

        if (mRegistrationParam.mPasswordConfirmation == null) {
            mRegistrationParam.mPasswordConfirmation = "";
        }

        return mRegistrationParam;
    }

    public int verify(final boolean onlyCheckLoginPassword) throws Exception {
        // Checks the current field values; any exception thrown by the check goes straight to the
        // caller.
        final int error = RegistrationTools.verify(mRegistrationParam,
                onlyCheckLoginPassword);
        return error;
    }

    public int verifyPassword() {
        // Compares the password with its confirmation as currently entered; the third argument is
        // always false.
        final int error = RegistrationTools.checkPassword(mRegistrationParam.mPassword,
                mRegistrationParam.mPasswordConfirmation, false);
        return error;
    }
}
