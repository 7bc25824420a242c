/*
 * Packages the address-book sync adapter and account authenticator as a single component that a
 * service can bind to, with one account of type ACCOUNT_TYPE on the device. getBinder picks which
 * of the two binders to return from the binding intent's action. open makes sure the account
 * exists, records it through TVoxSyncAccount and then registers ABSyncAdapter as an accounts
 * listener; close removes that listener, so the two are meant to be called as a pair. requestSync
 * asks the system for a manual sync of the contacts authority, which later reaches
 * ABSyncAdapter.onPerformSync and its launcher.
 */
package com.dalvato.sync.client.ab_provider.pim20;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.service.sync.SyncAccountManager;
import com.dalvato.sync.client.ab_provider.IABSyncLauncher;
import com.dalvato.sync.client.ab_provider.ISyncAdapterInterfaces;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import java.io.IOException;

public class BSyncAdapter implements ISyncAdapterInterfaces {

    /**
     * The log tag
     */
    private static final String TAG = "BSyncAdapter - ";
    
	/**
	 * Created once in the constructor and shared by getBinder, open and close, so all binder and
	 * listener calls go to the same instance.
	 */
	private ABSyncAdapter mABSyncAdapter;
	private ABAccountAuthenticator mABAccountAuthenticator;
    
	/**
	 * Constructor
	 */
	public BSyncAdapter(Context a_Context, IABSyncLauncher a_SyncLauncher, boolean a_AllowSyncAdapterRemoval) {
		mABSyncAdapter = new ABSyncAdapter(a_Context, a_SyncLauncher);
		// The removal flag is passed through unchanged; it is what getAccountRemovalAllowed later
		// reports to the account manager.
		mABAccountAuthenticator = new ABAccountAuthenticator(a_Context, a_AllowSyncAdapterRemoval);
	}
	
	@Override
	public boolean isUsable() {
		return true;
	}
	
	@Override
	public IBinder getBinder(Intent a_Intent) {
        IBinder lIBinder = null;

        final String action = a_Intent.getAction();

        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "getBinder, action = " + action); 

        // A null action, or any action other than the two below, leaves the result null, so the
        // bind yields no binder.
        if ( action != null ) {              

            // These are the intent actions Android uses when binding a sync adapter service and an
            // account authenticator service.
            if (action.equals("android.content.SyncAdapter")) {
                lIBinder = mABSyncAdapter.getSyncAdapterBinder();
            } else if (action.equals("android.accounts.AccountAuthenticator")) {
                lIBinder = mABAccountAuthenticator.getIBinder();
            }
        }

        return lIBinder;
	}
	
	@Override
	public void open(Context a_Context) {
		AccountManager accountManager = AccountManager.get(a_Context);
		Account account = new Account(ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE);
		// The lookup is by type only, so an existing account of this type with a different name
		// also counts as present, and no new account is added.
		Account[] accounts = accountManager.getAccountsByType(ABSyncAdapter.ACCOUNT_TYPE);

		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "open, addAccountExplicitly");

		if ( (accounts == null) || (accounts.length == 0) ) {
			// ACCOUNT_NAME is passed as the password argument. A failed add is only logged: the
			// syncable and auto-sync flags are still set and the record is still saved.
			if ( !accountManager.addAccountExplicitly(account, ABSyncAdapter.ACCOUNT_NAME, null) ) {
				if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "open, addAccountExplicitly failed for " + ABSyncAdapter.ACCOUNT_NAME);
			}
			// Inform the system that this account supports sync
			ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
			// Inform the system that this account is eligible for auto sync when the network is up
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
			// Only a newly added account passes true, which also writes the contacts display
			// settings; an existing account passes false and leaves them untouched.
			saveSyncAdapterAccount(a_Context, ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE, true);
		} else {
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "open, addAccountExplicitly account already exists");
			saveSyncAdapterAccount(a_Context, ABSyncAdapter.ACCOUNT_NAME, ABSyncAdapter.ACCOUNT_TYPE, false);
		}

		// With updateImmediately set to true, the listener runs at once with the current accounts,
		// so a missing account triggers its broadcast right away.
		mABSyncAdapter.open(accountManager);
	}
	
	@Override
	public void close() {
		mABSyncAdapter.close();
	}
	
    /**
     * Save the informations concerning the account in the Db
     *
     * @param a_Context the Context
     * @param a_Name the name of the account
     * @param a_Type the type of the account
     * @param a_DisplayOptionsEnable true to set the display option
     */
    public static void saveSyncAdapterAccount( Context a_Context,
                                               String a_Name,
                                               String a_Type,
                                               boolean a_DisplayOptionsEnable ) {
    	if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "saveSyncAdapterAccount");

        // A null context or an empty name or type skips everything and only logs.
        if ( ( a_Context != null )
                && ( !TextUtils.isEmpty(a_Name) )
                && ( !TextUtils.isEmpty( a_Type ) ) ) {

            // The lookup uses the same value 1 that a new record stores in Type below, so a record
            // created here is found again on the next call.
            TVoxSyncAccount lSyncAccount = TVoxSyncAccount.getDefault(a_Context, 1);
            
            if (lSyncAccount == null) {
            	
				// Save the new account in the DB
				lSyncAccount = new TVoxSyncAccount();
				lSyncAccount.Username = a_Name;
				lSyncAccount.Label = a_Type;
				lSyncAccount.Type = 1;
				lSyncAccount.Default = true;

				// On failure an alert is shown and the method returns before the display settings
				// are written.
				if (false == lSyncAccount.create(a_Context)) {
	            	if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "saveSyncAdapterAccount unable to create data");
					new AlertDialog.Builder(a_Context)
					.setMessage("")
					.setTitle("phonebook")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.sync_error_creating_account)
					.setNeutralButton(R.string.ok, null)
					.setCancelable(true)
					.show();
					return;
				}
            }
			else {
				// An existing record keeps its Type and Default values; only the name and label
				// are rewritten.
				lSyncAccount.Username = a_Name;
				lSyncAccount.Label = a_Type;
				
				if (false == lSyncAccount.save(a_Context)) {
	            	if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "saveSyncAdapterAccount unable to save data");
					new AlertDialog.Builder(a_Context)
					.setMessage("")
					.setTitle("phonebook")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.sync_error_updating_account)
					.setNeutralButton(R.string.ok, null)
					.setCancelable(true)
					.show();
					return;
				}
			}

            if (a_DisplayOptionsEnable) {
                if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "saveSyncAdapterAccount, set the display option");
	            // Set the display option
	        	if ( a_Context != null ) {
	        		ContentValues settingsUpdateValues = new ContentValues(3);
	        		settingsUpdateValues.put(ContactsContract.Settings.ACCOUNT_NAME, a_Name );
	        		settingsUpdateValues.put(ContactsContract.Settings.ACCOUNT_TYPE, a_Type );
	        		// This branch runs only when the flag is true, so UNGROUPED_VISIBLE is always
	        		// stored as true.
	        		settingsUpdateValues.put(ContactsContract.Settings.UNGROUPED_VISIBLE, a_DisplayOptionsEnable );
	
	        		// Update first and insert only when no row matched, so repeated calls keep a
	        		// single Settings row for this name and type. For example, the first call
	        		// updates 0 rows and inserts, and later calls update 1 row.
	        		int count = a_Context.getContentResolver().update(ContactsContract.Settings.CONTENT_URI,
		                    settingsUpdateValues,
		                    ContactsContract.Settings.ACCOUNT_NAME + "= ? AND " +
		                    ContactsContract.Settings.ACCOUNT_TYPE + "= ?",
		                    new String[] { a_Name, a_Type } );
	        		if (count == 0) {
	        			a_Context.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, settingsUpdateValues);
	        		}
	        	}  else {
	        		if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "saveSyncAdapterAccount invalid context");
	        	}
            }
        } else {
        	if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "saveSyncAdapterAccount, invalid parameter");
        }
    }
	
	/**
	 * launch a request sync.
	 * 
	 * @param a_Context
	 *            the Context
	 * @param a_Intent
	 *            the Bundle coming with the intent
	 */
	@Override
	public void requestSync(Context a_Context, Intent a_Intent) {

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "requestSync ");

		// request a sync with synAdapter
		SyncAccountManager lSyncAccountManager;
		try {
			// If the constructor throws IOException, control jumps to the catch, which prints and
			// logs it, and no sync is requested.
			lSyncAccountManager = new SyncAccountManager(a_Context );
			if ( AppConfig.DEBUG ) Log.v("PHONEBOOK", TAG + "launchAction oSyncAccountManager " + lSyncAccountManager.getAccount().name + " " + lSyncAccountManager.getAccount().type);
			Bundle lBundle;
			if ( a_Intent != null ) {
				// The intent's extras are forwarded as the sync extras and reach onPerformSync. A
				// missing bundle is replaced by an empty one so the manual flag can still be set.
				lBundle = a_Intent.getExtras();
				if (lBundle == null) {
					lBundle = new Bundle();
				}
				// SYNC_EXTRAS_MANUAL marks the request as user-initiated for the sync manager.
				lBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
				ContentResolver.requestSync(lSyncAccountManager.getAccount(),
						ContactsContract.AUTHORITY,
						lBundle);
			} else {
				// A null intent requests nothing.
				if ( AppConfig.DEBUG ) Log.e("PHONEBOOK", TAG + "requestSync invalid parameter");
			}
		} catch (IOException e) {
			e.printStackTrace();
			if ( AppConfig.DEBUG ) Log.v("PHONEBOOK", TAG + "requestSync exception " + e.getCause());
		}
	}
}
