/*
 * Starts worker threads that ask the server to register a user, check a login or send a password
 * reminder, and reports each outcome as a broadcast Intent using the action and extra constants
 * declared here. register builds a create-user URL from the server address held by
 * RegistrationTools and sends it through RegistrationConnector. testLogin checks credentials
 * through RegistrationTools and can store them. passwordRemind posts through
 * PasswordRemindConnector. The methods return at once, so callers must listen for the broadcasts.
 * Static flags stop a second registration or login thread from starting while one is running, and
 * the constructor, connect and close do nothing beyond debug logging.
 */
package com.dalvato.app.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.tools.RegistrationTools;
import com.dalvato.provider.UserTools;
import com.dalvato.sync.client.engine.engineclient.SyncException;

import java.net.URLEncoder;

public class ApiManager {

	private static final String TAG = "OnApiManager - ";
	private static final String TAG_APP = "PHONEBOOK";

	public static String convertUrlToHttps(String a_httpUrl){
		String uriS = null;
		if(a_httpUrl != null){
			uriS = "https"+a_httpUrl.substring(4);
			if(AppConfig.DEBUG) Log.d(TAG_APP, TAG+"CONVERT URI_HTTP="+a_httpUrl+" TO URI_HTTPS="+uriS);
		}else{
			if(AppConfig.DEBUG) Log.e(TAG_APP, TAG+"convertUrlToHttps null parameter");
		}
		return uriS;
	}

	public ApiManager(Context a_Context) {
	}
	
	public void connect() {
		if(AppConfig.DEBUG) Log.d(TAG_APP, TAG+"connect");
	}
	
	public void close() {
		if(AppConfig.DEBUG) Log.d(TAG_APP, TAG+"close");
	}

	/**
	 * Receivers filter on these action strings; this class broadcasts only ACTION_REGISTRATION,
	 * ACTION_TESTLOGIN and ACTION_PASSWORD_REMIND.
	 */
	public static final String ACTION_REGISTRATION="com.dalvato.phonebook.sendregistration";
	public static final String ACTION_TESTLOGIN="com.dalvato.phonebook.sendtestlogin";
	public static final String ACTION_INVITATION="com.dalvato.phonebook.sendinvitation";

	public static final String ACTION_PASSWORD_REMIND="com.dalvato.phonebook.passwordremind";

	public static final String ACTION_INVITATION_ENDED="com.dalvato.phonebook.invitationended";

	public static final String ACTION_CREATE_PRESET="com.dalvato.phonebook.createpreset";
	public static final String ACTION_UPDATE_PRESET="com.dalvato.phonebook.updatepreset";
	public static final String ACTION_LOAD_PRESET="com.dalvato.phonebook.loadpreset";
	public static final String ACTION_USE_PRESET="com.dalvato.phonebook.usepreset";
	public static final String ACTION_DELETE_PRESET="com.dalvato.phonebook.deletepreset";

	/**
	 * LOGINTEST keys the boolean outcome of testLogin, and ERROR_MESSAGE keys the server error
	 * text in every broadcast this class sends.
	 */
	public static final String INVITE_RESULT="INVITERESULT";
	public static final String LOGINTEST="LOGINTEST";

	public static final String ERROR_MESSAGE="ERRORMESSAGE";

	public static final int MESSAGE_PRESET_USE = 0;
	public static final int MESSAGE_PRESET_LOAD = 1;
	public static final int MESSAGE_PRESET_CREATE = 2;
	public static final int MESSAGE_PRESET_UPDATE = 3;
	public static final int MESSAGE_PRESET_DELETE = 4;

	private static boolean loginOk=false;
	private static String result="";
	private static String errorMessage="";
	private static int error = 0;

	/**
	 * Set before a worker thread starts and cleared as its last step, so a call made while one
	 * runs only logs an error and gets no broadcast.
	 */
	private static boolean m_RegistrationInProgress = false;
	private static boolean m_LoginInProgress = false;

	/**
	 * The result arrives as an ACTION_REGISTRATION broadcast with a boolean "REGISTRATION" extra,
	 * the server error message and an int "ERROR" extra.
	 */
	public static void register(final Context a_context, final String a_strLoginNumber, final String a_strSmsInfo,
									final String a_strFirstName, final String a_strLastName, final String a_Country, final String a_Language) {

		if(AppConfig.DEBUG) Log.d(TAG_APP, TAG+"static register");

		if(m_RegistrationInProgress == false)
		{
			m_RegistrationInProgress = true;

			loginOk=false;
			result="";
			errorMessage="";
			Thread t = new Thread() {
				@SuppressWarnings("synthetic-access")
				public void run() {
					String strUrl;
					// These locals, not the static fields of the same names, carry the outcome
					// into the broadcast.
					boolean loginOk = false;
					String result = "";
					String errorMessage = "";
					int error = 0;
					try{
						if(a_context!=null){
							strUrl = RegistrationTools.getUrlOn(a_context.getContentResolver());
							// When HTTPS is enabled, the stored address is rewritten before the
							// path and query are appended.
							if(AppConfig.ENABLE_HTTPS){
								strUrl = convertUrlToHttps(strUrl);
							}
							// Login, password and names are URL-encoded with the platform default
							// charset, while country and language are appended exactly as passed.
							strUrl = strUrl
								+ "/user/create.xml"
								+ "?app_id="
								+ AppConfig.APP_ID
								+ "&login="
								+ URLEncoder.encode(a_strLoginNumber)
								+ "&password="
								+ URLEncoder.encode(a_strSmsInfo)
								+ "&first_name="
								+ URLEncoder.encode(a_strFirstName)
								+ "&last_name="
								+ URLEncoder.encode(a_strLastName)
								+ "&localecountry="
								+ a_Country
								+ "&localelanguage="
								+ a_Language;

							RegistrationConnector rc = new RegistrationConnector();
							// The body is empty; the result, message and error code are read back
							// from the connector after send returns.
							rc.send(strUrl, new byte[0]);
							result = rc.getResult();
							errorMessage = rc.getErrorMessage();
							error = rc.getError();
							// A result of "0" means the account was created; any other code, such
							// as "1", leaves loginOk false and forwards the connector's error
							// values.
							if (result.equalsIgnoreCase("0")) {
								loginOk = true;
							} else {
								loginOk = false;
							}
						}
					}catch (SyncException e) {
						if(AppConfig.DEBUG) Log.w(TAG_APP, TAG+"CONNEXION ERROR");
						loginOk=false;
					}
					Intent inteResponse = new Intent(ACTION_REGISTRATION);
					inteResponse.putExtra("REGISTRATION", loginOk);
					inteResponse.putExtra(ApiManager.ERROR_MESSAGE,
							errorMessage);
					inteResponse.putExtra("ERROR", error);
					a_context.sendBroadcast(inteResponse);

					// Clearing the flag here lets the next register call start a new thread.
					m_RegistrationInProgress = false;
				}
			};
			t.start();
		}
		else
		{
			if(AppConfig.DEBUG) Log.e(TAG_APP, TAG+"REGISTRATION ALREADY IN PROGRESS");
		}
	}

	/**
	 * Saves the credentials when they prove valid.
	 */
	public static void testLogin(Context a_Context, String a_Login, String a_Password) {
		testLogin(a_Context, a_Login, a_Password, true);
	}

	/**
	 * Broadcasts ACTION_TESTLOGIN with a boolean LOGINTEST extra and the error message; when
	 * a_SaveLoginPassword is true and the check succeeds, the registered flag, login and password
	 * are stored first.
	 */
	public static void testLogin(final Context a_Context, final String a_Login, final String a_Password, final boolean a_SaveLoginPassword) {

		if(AppConfig.DEBUG) Log.d(TAG_APP, TAG+"static test login");

		if(m_LoginInProgress == false)
		{
			m_LoginInProgress = true;

			loginOk=false;

			Thread t = new Thread() {
				@SuppressWarnings("synthetic-access")
				public void run() {
					boolean loginOk = false;
					String errorMessage = "";

					//Check the login validity and connect
					String strLogin = a_Login;
					// A numeric login is passed through formatPhoneNumber, and that formatted
					// value is both checked and saved.
					if (RegistrationTools.isNumber(a_Login))
						strLogin = RegistrationTools.formatPhoneNumber(null, a_Login);
					RegistrationTools.LoginResult loginResult = RegistrationTools.isServerRegistered(a_Context, strLogin, a_Password, a_SaveLoginPassword);
					if (loginResult.Status) {
						//new credentials valid
						if (a_SaveLoginPassword) {
							RegistrationTools.setRegistered(a_Context.getContentResolver(), true);
							UserTools.setLogin(a_Context, strLogin);
							UserTools.setPassword(a_Context, a_Password);
						}
						loginOk = true;
					}
					// The message is forwarded whether the check passed or failed.
					errorMessage = loginResult.ErrorMessage;
					
					Intent inteResponse = new Intent(ACTION_TESTLOGIN);
					inteResponse.putExtra(LOGINTEST, loginOk);
					inteResponse.putExtra(ERROR_MESSAGE, errorMessage);
					a_Context.sendBroadcast(inteResponse);
					ApiManager.m_LoginInProgress = false;
				}
			};
			t.start();
		}
		else
		{
			if(AppConfig.DEBUG) Log.e(TAG_APP, TAG+"LOGIN ALREADY IN PROGRESS");
		}
	}

	/**
	 * No in-progress flag guards this method, so each call starts its own thread and sends its own
	 * ACTION_PASSWORD_REMIND broadcast with a String "RESULT" extra.
	 */
	public static void passwordRemind(final Context a_Context, final String a_ContactPoint)
	{
		if(AppConfig.DEBUG) Log.d(TAG_APP, TAG+"Password remind for contact point: '"+a_ContactPoint+"'");

		Thread t = new Thread()
		{
			@SuppressWarnings("synthetic-access")
			public void run(){

				String strUrl = RegistrationTools.getUrlOn(a_Context.getContentResolver());
				strUrl += "/session/password_remind.xml";
				// A null contact point is appended as the text "null", as Java string
				// concatenation does with null.
				String strParam = "?app_id="+AppConfig.APP_ID+"&contact_point="
						+(a_ContactPoint != null ? URLEncoder.encode(a_ContactPoint) : a_ContactPoint);

				// send clears the connector's result to "" before posting, so after a failed send
				// the broadcast carries "" rather than this "-1".
				String result = "-1";
				String errorMessage = "";

				PasswordRemindConnector prc = new PasswordRemindConnector();

				if(prc != null)
				{
					try {
						// The exception is logged and swallowed so the broadcast below is still
						// sent.
						prc.send(strUrl + strParam);
					} catch (SyncException e) {
						if(AppConfig.DEBUG) Log.e(TAG_APP, TAG+"Exception send by PasswordRemindConnector");
						e.printStackTrace();
					}

					result = prc.getResult();
					errorMessage = prc.getErrorMessage();

					if(AppConfig.DEBUG) Log.d(TAG_APP, TAG+"result = "+result);
				}

				if(AppConfig.DEBUG) Log.d(TAG_APP, TAG+"password remind: sendBroadcast with receiverPermission = ACTION_PASSWORD_REMIND");
				Intent inteResponse = new Intent(ACTION_PASSWORD_REMIND);
				inteResponse.putExtra("RESULT", result);
				inteResponse.putExtra(ERROR_MESSAGE, errorMessage);
				a_Context.sendBroadcast(inteResponse);
			}
		};
		t.start();
	}
}
