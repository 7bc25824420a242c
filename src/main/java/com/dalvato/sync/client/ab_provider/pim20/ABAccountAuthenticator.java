package com.dalvato.sync.client.ab_provider.pim20;

import com.dalvato.widget_ex.BAuthenticatorActivity;
import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Authenticator for the Phonebook account type. Only addAccount and getAccountRemovalAllowed do
 * real work; every other operation only logs in debug builds and returns null.
 */
public class ABAccountAuthenticator extends AbstractAccountAuthenticator {
	private static final String TAG = "ABAccountAuthenticator - ";
	private Context mContext;
	// True if this account type should allow users to remove it from the
	// accounts manager.
	private boolean mAllowSyncAdapterRemoval;

	/**
	 * Constructor
	 * 
	 * @param a_Context
	 * @param a_AllowSyncAdapterRemoval
	 *            true to allow the account removal
	 */
	public ABAccountAuthenticator(Context a_Context,
			boolean a_AllowSyncAdapterRemoval) {

		super(a_Context);
		mContext = a_Context;
		// Fixed at construction, so every removal request for this account type gets the same
		// answer for the life of this object.
		mAllowSyncAdapterRemoval = a_AllowSyncAdapterRemoval;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.accounts.AbstractAccountAuthenticator#addAccount(android.accounts
	 * .AccountAuthenticatorResponse, java.lang.String, java.lang.String,
	 * java.lang.String[], android.os.Bundle)
	 */
	@Override
	public Bundle addAccount(AccountAuthenticatorResponse a_Response,
			String a_AccountType, String a_AuthTokenType,
			String[] a_RequiredFeatures, Bundle a_Options)
			throws NetworkErrorException {

		Bundle result = new Bundle();
		// Returning a KEY_INTENT bundle instead of account data makes AccountManager start
		// BAuthenticatorActivity. The response travels in the intent so that activity can report the
		// outcome back to the original caller.
		Intent i = new Intent(mContext, BAuthenticatorActivity.class);
		i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				a_Response);
		result.putParcelable(AccountManager.KEY_INTENT, i);

		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.accounts.AbstractAccountAuthenticator#confirmCredentials(android
	 * .accounts.AccountAuthenticatorResponse, android.accounts.Account,
	 * android.os.Bundle)
	 */
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse a_Response,
			Account a_Account, Bundle a_Options) {

		// Credentials are never checked here; nothing happens beyond the debug log.
		if (AppConfig.DEBUG)
			Log.v("PHONEBOOK", TAG + "confirmCredentials");
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.accounts.AbstractAccountAuthenticator#editProperties(android.
	 * accounts.AccountAuthenticatorResponse, java.lang.String)
	 */
	@Override
	public Bundle editProperties(AccountAuthenticatorResponse a_Response,
			String a_AccountType) {

		if (AppConfig.DEBUG)
			Log.v("PHONEBOOK", TAG + "editProperties");
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.accounts.AbstractAccountAuthenticator#getAuthToken(android.accounts
	 * .AccountAuthenticatorResponse, android.accounts.Account,
	 * java.lang.String, android.os.Bundle)
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse a_Response,
			Account a_Account, String a_AuthTokenType, Bundle a_Options)
			throws NetworkErrorException      {

		// No token is ever issued; callers asking for one get no token from this method.
		if (AppConfig.DEBUG)
			Log.v("PHONEBOOK", TAG + "getAuthToken");
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.accounts.AbstractAccountAuthenticator#getAuthTokenLabel(java.lang
	 * .String)
	 */
	@Override
	public String getAuthTokenLabel(String a_AuthTokenType) {
		if (AppConfig.DEBUG)
			Log.v("PHONEBOOK", TAG + "getAuthTokenLabel");
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.accounts.AbstractAccountAuthenticator#hasFeatures(android.accounts
	 * .AccountAuthenticatorResponse, android.accounts.Account,
	 * java.lang.String[])
	 */
	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse a_Response,
			Account a_Account, String[] a_Features) throws NetworkErrorException {

		if (AppConfig.DEBUG)
			Log.v("PHONEBOOK", TAG + "hasFeatures: " + a_Features);
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.accounts.AbstractAccountAuthenticator#updateCredentials(android
	 * .accounts.AccountAuthenticatorResponse, android.accounts.Account,
	 * java.lang.String, android.os.Bundle)
	 */
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse a_Response,
			Account a_Account, String a_AuthTokenType, Bundle a_Options) {

		if (AppConfig.DEBUG)
			Log.v("PHONEBOOK", TAG + "updateCredentials");
		return null;
	}



	/**
	 * Checks whether the account is allowed to be removed from the accounts
	 * manager.
	 * 
	 * @param response
	 *            The response of the request.
	 * @param account
	 *            The account.
	 * @return A bundle telling whether the account can be removed from the
	 *         accounts manager.
	 */
	@Override
	public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response,
			Account account) throws NetworkErrorException {
		Bundle result = new Bundle();
		// A false KEY_BOOLEAN_RESULT makes AccountManager refuse to remove the account; true lets
		// the removal go ahead.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, mAllowSyncAdapterRemoval);
		return result;
	}

}
