package com.dalvato.sync.client.ab_provider.pim20;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.ab_provider.IABSyncLauncher;

/**
 * Forwards framework sync callbacks to the IABSyncLauncher and watches the device account list for
 * the fixed Phonebook account.
 */
public class ABSyncAdapter extends AbstractThreadedSyncAdapter
                           implements OnAccountsUpdateListener {

    /**
     * The log tag
     */
    private static final String TAG = "ABSyncAdapter - ";

    /**
     * The possible accounts
     */
    public static final String ACCOUNT_NAME = "Phonebook";
    public static final String ACCOUNT_TYPE = "com.dalvato";

    /**
     * Display un group
     */
    public static final boolean UNGROUPED_VISIBLE = true;

    private AccountManager mAccountManager = null;
    private IABSyncLauncher mSyncLauncher;

    /**
     * Construct a new ABSyncAdapter
     * 
     * @param a_Context the Context this sync adapter belongs to.
     */
    public ABSyncAdapter(Context a_Context, IABSyncLauncher a_SyncLauncher) {
        // Passing true for autoInitialize lets the framework mark accounts syncable on its own,
        // without a separate initialization sync.
        super(a_Context, true);
        mSyncLauncher = a_SyncLauncher;
    }

    public void open(AccountManager a_AccountManager) {
        mAccountManager = a_AccountManager;
        // A null handler delivers updates on the main thread. Passing true also calls
        // onAccountsUpdated right away with the current accounts, so a missing account is reported
        // as soon as this opens.
        mAccountManager.addOnAccountsUpdatedListener(this, null, true);
    }
    
    public void close() {
        // Calling close before open is a no-op because no listener was registered.
        if (mAccountManager != null) {
            mAccountManager.removeOnAccountsUpdatedListener(this);
        }
    }
    
   /**
     * Override the callback that will be invoked when a sync
     * has been initiated.
     * 
     * @param a_Account
     *            The account used for synchronisation
     * @param a_Extras
     *            : If onPerformSync() is being called in response to a sync
     *            requested by requestSync(), the extras from that request will
     *            be sent as well.
     * @param a_Authority
     *            The content provider's authority
     * @param a_Provider
     *            the ContentProviderClient
     * @param a_SyncResult
     *            The SyncResult to be set in case something goes wrong.
     */
    @Override
    public void onPerformSync(Account a_Account,
                              Bundle a_Extras,
                              String a_Authority,
                              ContentProviderClient a_Provider,
                              SyncResult a_SyncResult) {
    	if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onPerformSync, authority = " + a_Authority);
    	// The framework treats the sync as finished when this method returns.
    	mSyncLauncher.startSync(a_Authority, a_Extras);
                                  
        if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "/onPerformSync"); 
    }

    /**
     * The sync is about to be canceled
     */
    @Override
    public void onSyncCanceled() {
    	if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG + "onSyncCanceled");
    	// The framework calls this from a thread other than the one running onPerformSync.
    	mSyncLauncher.stopSync();
    }
    
    /**
     * send a Broadcast if the default dalvato Account is removed
     * 
     * @param a_Accounts
     *            the Account[]
     */
    @Override
    public void onAccountsUpdated(Account[] a_Accounts) {
        boolean expectedFound = false;
        for (Account account : a_Accounts) {
            // Both name and type must match; an account of the right type with another name does
            // not count.
            if (account.name.equals(ACCOUNT_NAME) && account.type.equals(ACCOUNT_TYPE)) {
                expectedFound = true;
                break;
            }
        }
        // Fires on every update in which the account is absent, including an empty account list,
        // so repeated updates send repeated broadcasts.
        if (!expectedFound) {
            getContext().sendBroadcast(new Intent("com.dalvato.sync.client.phonebook.accountupdated"));
        }
    }
}
