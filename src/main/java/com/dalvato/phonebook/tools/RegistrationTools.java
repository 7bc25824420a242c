package com.dalvato.phonebook.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.app.api.RegistrationController;
import com.dalvato.provider.User;
import com.dalvato.provider.UserTools;
import com.dalvato.sync.client.connectoron.userprofile.BRemoteConnection;
import com.dalvato.sync.client.engine.engineclient.SyncException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class is used in order to handle information concerning the registration of voxloop.
 */
public class RegistrationTools {

    /**
     * TAG for log
     */
    static private final String TAG = "RegistrationTools - ";

    /**
     * The column order is relied on: isLocalSubmitted reads "_regsubmited" with getInt(1), so it
     * must stay at index 1.
     */
    static private final String[] USER_PROJECTION_REG_SUBMITED = new String[] {
        "user._id",
        "_regsubmited"
    };

    /**
     * getUrlOn reads "_urlon" with getString(1), so it must stay at index 1.
     */
    static private final String[] USER_URLON = new String[] {
        "user._id",
        "_urlon"
    };

    /**
     * In-memory copies of the flags. They are updated by setRegistered, setSubmitted,
     * isLocalSubmitted and a failed login in isServerRegistered; the persisted flags are written
     * only through UserTools.
     */
    private static boolean _registered = false;
    private static boolean _submitted = false;
    private static String _result = "";
    private static String _errorMessage = "";

    /**
     * The check methods return these codes. CONTACTPOINT_PHONE counts as a pass for a contact
     * point, and verify treats every code except CONTACTPOINT_ERROR as valid there.
     */
    private static int _error = 0;
    public final static int NONE = -1;
    public final static int OK = 0;
    public final static int PASSWORD_ERROR_NOT_ENOUGH_LETTERS = 1;
    public final static int PASSWORD_ERROR_NOT_ALPHA_CHARACTER = 2;
    public final static int PASSWORD_ERROR_CONFIRM_NOT_CORRECT = 3;
    public final static int PASSWORD_ERROR_EMPTY = 4;
    public final static int NICKNAME_ERROR = 5;
    public final static int LASTNAME_ERROR = 6;
    public final static int CAPTCHA_ERROR = 7;
    public final static int TERM_OF_USE_ERROR = 8;
    public final static int CONTACTPOINT_EMAIL = 9;
    public final static int CONTACTPOINT_PHONE = 10;
    public final static int CONTACTPOINT_ERROR = 11;
    public final static int CONTACTPOINT_UNDEFINED = 12;
    public final static int PARAMETER_MISSING_LOGIN = 13;
    public final static int PARAMETER_MISSING_PASSWORD = 14;
    public final static int USER_NOT_FOUND = 15;
    public final static int CONNECTION_ERROR = 16;
    public final static int WRONGLY_FORMATTED_EMAIL = 17;
    public final static int UNKNOWN_ERROR = 999;
    /**
     * With a minimum of 1, checkContactPointLenght rejects only null or empty strings.
     */
    public final static int MINIMUM_PHONE_LENGHT = 1;

    final static public String ACTION_LOGIN = "LOGIN";
    final static public String EXTRA_IS_CONNECTED = "CONNECTED";

    /**
     * Test first name.
     *
     * @param a_Name
     * @return error code
     */
    static public int checkFirstNickname(String a_Name) {
        // Only null and "" fail; a whitespace-only name such as " " passes.
        if((a_Name == null) || (a_Name.equals(""))) {
            return NICKNAME_ERROR;
        } else {
            return OK;
        }
    }

    /**
     * Test privileged contact point.
     *
     * @param a_ContactPoint
     * @return Error code
     */
    static public int checkContactPoint(String a_ContactPoint) {
        // The initial value is always overwritten. Any non-empty string is reported as
        // CONTACTPOINT_PHONE, and CONTACTPOINT_EMAIL is never returned here.
        int error = CONTACTPOINT_UNDEFINED;
        if((a_ContactPoint == null) || (a_ContactPoint.equals(""))) {
            error = CONTACTPOINT_ERROR;
        }
        else {
            error = CONTACTPOINT_PHONE;
        }

        return error;
    }

    static public int checkContactPointLenght(String a_ContactPoint) {
        int error = CONTACTPOINT_UNDEFINED;
        if((a_ContactPoint == null) || (a_ContactPoint.length() < MINIMUM_PHONE_LENGHT)) {
            error = CONTACTPOINT_ERROR;
        } else {
            error = CONTACTPOINT_PHONE;
        }
        return error;
    }

    /**
     * Test the password and the confirmation password.<br>
     * <br>
     * Both have to be non-empty.<br>
     * The confirmation password has to be exactly the same as the password when a_HasToBeEqual is true.<br><br>
     * @param a_Password The password
     * @param a_PasswordConfirmation The confirmation password
     * @param a_HasToBeEqual When true, check that password and confirmation are equal
     * @return Error code
     */
    static public int checkPassword(String a_Password, String a_PasswordConfirmation, boolean a_HasToBeEqual) {
        int errorCode = OK;

        // Emptiness is tested before equality, so an empty confirmation gives PASSWORD_ERROR_EMPTY
        // even when a_HasToBeEqual is false.
        if(a_Password == null || a_Password.equals("") || a_PasswordConfirmation == null || a_PasswordConfirmation.equals("")) {
            errorCode = PASSWORD_ERROR_EMPTY;
        } else if(a_HasToBeEqual && !a_Password.equals(a_PasswordConfirmation)) {
            errorCode = PASSWORD_ERROR_CONFIRM_NOT_CORRECT;
        }

        return errorCode;
    }

    /**
     * return true if contains only numeric
     * @param a_Value
     * @return true if contains only '0'... to '9'
     */
    static public boolean isOnlyNumeric(String a_Value){
        boolean result = true;
        // Null and "" return false. For example, "0123" is true and "12a" is false.
        if( a_Value==null || a_Value.length()==0){
            result = false;
        } else {
            char[] tab = a_Value.toCharArray();
            for( int i=0; i<tab.length; i++){
                char code = tab[ i];
                if( (code >= '0') && (code <= '9')){
                    result = true;
                } else {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * return true if contains only alpha and numeric
     * @param input
     * @return true if contains only 0 to 9 or a to Z
     */
    static public boolean isAlphaNumeric(String input){
        boolean result = true;
        // input must not be null. An empty string returns true. Only ASCII letters count, so "é"
        // gives false.
        char[] tab = input.toCharArray();
        for( int i=0; i<tab.length; i++){
            char code = tab[ i];
            if( (code >= 'a') && (code <= 'z')){
                result = true;
            } else if( (code >= 'A') && (code <= 'Z')){
                result = true;
            } else if( (code >= '0') && (code <= '9')){
                result = true;
            } else {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Determine if the string passed in parameter represents a phone number.
     *
     * @param a_Number the string to test.
     * @return true if the string is a number.
     */
    public static boolean isNumber(String a_Number) {
        boolean result = false;

        // An optional leading '+' is allowed before the digits
        if(a_Number != null && a_Number.length()>0) {
            // Only one leading '+' is stripped: "+33612" is true, while "++1" and "+" are false.
            if (a_Number.startsWith("+")){
                a_Number = a_Number.substring(1);
            }
            result = isOnlyNumeric(a_Number);
        }
        return result;
    }

    /**
     * Return the phone number with international code prefix
     * @param a_CountryCode
     * @param a_PhoneNumber
     * @return
     */
    public static String formatPhoneNumber(String a_CountryCode, String a_PhoneNumber) {
        String phonenumber = "";
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG+"formatPhoneNumber countrycode="+a_CountryCode+" phonenumber="+a_PhoneNumber);

        // A phone number of one character or fewer yields "".
        if ( (a_PhoneNumber != null) && (a_PhoneNumber.length()>1) ){
            if ( (a_CountryCode != null) && (!a_CountryCode.equalsIgnoreCase("")) ){
                String countrycode = new String(a_CountryCode);
                if (countrycode.startsWith("+")) {
                    countrycode = countrycode.substring(1);
                }

                // The country code is normalised to a "00" prefix: "+33", "33", "033" and "0033"
                // all give "0033".
                if (countrycode.startsWith("00")) {
                    phonenumber = countrycode;
                } else if (countrycode.startsWith("0")) {
                    phonenumber = "0"+countrycode;
                } else {
                    phonenumber = "00"+countrycode;
                }
            }
            if (a_PhoneNumber.startsWith("00")) {
                phonenumber = a_PhoneNumber;
            } else if (a_PhoneNumber.startsWith("0")) {
                phonenumber = phonenumber + a_PhoneNumber.substring(1);
            } else if (a_PhoneNumber.startsWith("+")) {
                phonenumber = "00"+a_PhoneNumber.substring(1);
            } else {
                phonenumber = phonenumber + a_PhoneNumber;
            }
        }
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG+"formatPhoneNumber return phonenumber="+phonenumber);

        return phonenumber;
    }

    /**
     * Verify information from the registration form
     * @param a_RegistrationParam Information filled by the user
     * @return The verification error code. Return OK if no error is encountered
     */
    static public int verify(RegistrationController.RegistrationParam a_RegistrationParam, boolean onlyUserPassword) throws Exception {

        // A null form is rejected with an exception rather than an error code.
        if( a_RegistrationParam == null) {
            throw new Exception( "Null object: RegistrationParam");
        }
        int verifState = 0;
        // Checks run as nickname, then contact point, then password, and stop at the first
        // failure. When all pass, the OK comes from checkPassword.
        if( onlyUserPassword==false) {
            // first name
            verifState = checkFirstNickname( a_RegistrationParam.mNickname);
            if( verifState == OK){
                verifState = checkContactPoint( a_RegistrationParam.mContactPoint);
                 if( verifState != CONTACTPOINT_ERROR){
                    verifState = checkPassword( a_RegistrationParam.mPassword, a_RegistrationParam.mPasswordConfirmation, false);
                }
            }
        } else {
            verifState = checkContactPoint( a_RegistrationParam.mContactPoint);
            if( verifState != CONTACTPOINT_ERROR){
                // The password is passed as its own confirmation, so only emptiness is checked.
                verifState = checkPassword( a_RegistrationParam.mPassword, a_RegistrationParam.mPassword, false);
            }
        }
        return verifState;
    }

    /**
     * Called to know whether voxloop has been correctly registered on the server.
     *
     * @param a_ContentResolver application content resolver
     * @return true if registered else return false
     */
    public static boolean isLocalRegistered(ContentResolver a_ContentResolver) {
        return UserTools.isLocalRegistered(a_ContentResolver);
    }

    /**
     * Called to reset voxloop registration.<br>
     *
     * @param a_Context
     */
    public static void registrationReset(Context a_Context) {
        // The status flags are cleared first, then the user record is deleted.
        setSubmitted(a_Context.getContentResolver(), false);
        setRegistered(a_Context.getContentResolver(), false);
        // clean up User object
        UserTools.deleteUser(a_Context.getContentResolver());
    }

    /**
     * Called to set the registration status (local to the phone).
     *
     * @param a_ContentResolver application content resolver
     * @param a_Registered the new state to set
     */
    public static void setRegistered(ContentResolver a_ContentResolver, boolean a_Registered) {
        // The flag is stored as an int, 1 or 0.
        int flag = (a_Registered) ? 1:0;
        _registered = a_Registered;
        UserTools.setRegistered(a_ContentResolver, flag);
    }

    /**
     * Called to set the sumbitted status
     *
     * @param a_ContentResolver application content resolver
     * @param a_Submited the new state to set
     */
    public static void setSubmitted(ContentResolver a_ContentResolver, boolean a_Submited) {
        int flag = (a_Submited) ? 1:0;
        _submitted = a_Submited;
        UserTools.setSubmitted(a_ContentResolver, flag);
    }

    /**
     * @param a_Context Context to obtain the locale
     * Get the locale object of the current language
     * @return the locale object or null
     */
    public static Locale getLocale ( Context a_Context ) {
        // Returns null when the resources or configuration are unavailable.
        Locale result = null;
        Resources resources = a_Context.getResources();
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            if (configuration != null) {
                result = configuration.locale;
            }
        }
        return result;
    }

    /**
     * @return the language code, always "en"
     */
    public static String getLanguage(){
        return "en";
    }

    /**
     * Called to know whether there is a local user waiting to be registered
     *
     * @param a_ContentResolver application content resolver
     * @return true if there is a user in database
     */
    public static boolean isLocalSubmitted(ContentResolver a_ContentResolver){
        boolean result = false;
        if( a_ContentResolver!=null) {
            // -1L means there is no user, so the result stays false.
            if( UserTools.getId( a_ContentResolver) != -1L) {
                Cursor oCursor = a_ContentResolver.query(User.CONTENT_URI, USER_PROJECTION_REG_SUBMITED, null, null, "");
                // Only the first row is read, and only a stored value of exactly 1 counts as
                // submitted.
                if (oCursor.moveToFirst()) {
                    if (oCursor.getInt(1) == 1) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
                oCursor.close();
            }
        }
        // The cache is refreshed even when there is no user or resolver, in which case it is set
        // to false.
        _submitted = result;
        return result;
    }

    /**
     * Get the server URL stored for the user.
     *
     * @param a_ContentResolver
     * @return the URL, or an empty string if none
     */
    public static String getUrlOn(ContentResolver a_ContentResolver){
        // Query records
        Cursor cursor = a_ContentResolver.query(User.CONTENT_URI, USER_URLON, null, null, "");
        // Returns "" when there is no cursor or no row. A null column value gives null.
        String result = "";
        if( cursor!=null && cursor.moveToFirst()) {
            result = cursor.getString( 1);
        }
        if( cursor!=null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Status is true only when the login test returned 0. ErrorMessage is filled only on failure.
     */
    public static class LoginResult {
        public boolean Status = false;
        public String ErrorMessage = "";
    }

    /**
     * Called to know if user is registered on the server by performing a login test.<br>
     *
     * @param a_Context
     * @param a_LoginOrContactPoint
     * @param a_Password
     * @param a_SaveLoginPassword when true, store the registration and user data on success
     * @return the login result
     */
    public static LoginResult isServerRegistered(Context a_Context, String a_LoginOrContactPoint, String a_Password, boolean a_SaveLoginPassword) {
        LoginResult loginResult = new LoginResult();
        // Starts at -1 so that a SyncException is treated as a failed login.
        int loginResultStatus = -1;
        // The server URL comes from the stored user record.
        BRemoteConnection oConnector = new BRemoteConnection( RegistrationTools.getUrlOn( a_Context.getContentResolver()));
        Map<String, String> parameters = new HashMap<>(2);
        parameters.put("login", a_LoginOrContactPoint);
        parameters.put("password", a_Password);
        // Test login
        try{
        // A SyncException is only printed, and control falls through to the failure branch.
        loginResultStatus = oConnector.loginTest( a_Context, parameters, null);
        } catch (SyncException e) {
            e.printStackTrace();
        }
        if( loginResultStatus == 0) { // login test returned OK
            if (a_SaveLoginPassword) {
                RegistrationTools.setRegistered(a_Context.getContentResolver(), true);
                // Integer.valueOf throws NumberFormatException if the user id is not a decimal
                // integer.
                int iUserID = Integer.valueOf(oConnector.getUserId());
                UserTools.setUserData( a_Context, iUserID, a_LoginOrContactPoint, a_Password);
                if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "isServerRegistered =>>>>> LOGIN TEST : UserID = " + iUserID);
            }
            loginResult.Status = true;
        } else {
            // Only the in-memory registered flag is cleared; the stored flag is left as it is. The
            // submitted cache is re-read from the database.
            _registered = false;
            isLocalSubmitted( a_Context.getContentResolver());
            loginResult.Status = false;
            loginResult.ErrorMessage = oConnector.getErrorMessage();
        }
        if( oConnector != null) {
            oConnector.close();
        }
        return loginResult;
    }
}
