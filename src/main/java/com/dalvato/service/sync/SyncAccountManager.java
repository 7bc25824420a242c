package com.dalvato.service.sync;

import android.accounts.Account;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;

import java.io.IOException;

/**
 * The sync account manager
 */
public class SyncAccountManager
{
    /** DEBUG **/
    private static final String TAG = "SyncAccountManager - ";

    /** the current application context **/
    protected Context mContext;

    /** true if the default sync account has no label **/
    protected boolean mEmptyAccount;

    /** the used account **/
    protected Account mAccount;

    /**
     * The account Manager constructor
     * @param a_Context the application context
     * @throws IOException if the configured account does not exist
     */
    public SyncAccountManager(Context a_Context) throws IOException
    {
        this.mContext = a_Context;
        // load the current account
        load();
    }

    /**
     * Load the default sync account
     * @throws IOException if the configured account does not exist
     */
    private void load() throws IOException
    {
        // Reads the default sync account; when there is none, the manager keeps no account and
        // isEmptyAccount() stays false.
        TVoxSyncAccount lAccount = TVoxSyncAccount.getDefault(mContext, 1);

        if (lAccount != null)
        {
            if (lAccount.Label != null)
            {
                // create the contact account
                ContactAccount lContactAccount = ContactAccountFactory.createEmpty(mContext);
                // The sync Username becomes the account name and the Label becomes the account
                // type.
                lContactAccount.name = lAccount.Username;
                lContactAccount.type = lAccount.Label;

                // the configured account doesn't exist anymore
                if (!lContactAccount.exist())
                {
                    if (AppConfig.DEBUG)
                        Log.d("PHONEBOOK", TAG
                                + " BContactList, no account found with the type = " + lAccount.Label
                                + " and the name = " + lAccount.Username);
                    // Throwing here makes the constructor fail, so a manager is never left
                    // pointing at an account that no longer exists.
                    throw new IOException("No account found with the type = " + lAccount.Label + " and the name = "
                            + lAccount.Username);
                }
                // local construction of the account
                mAccount = new Account(lContactAccount.name, lContactAccount.type);
            }
            else
            {
                // there is no account label, no account is used
                mAccount = null;
                // Only a default account without a label sets this flag; having no default account
                // at all leaves it false.
                mEmptyAccount = true;
            }
        }
    }

    /**
     * Return the used account
     */
    public Account getAccount()
    {
        return mAccount;
    }

    /**
     * return true if the default sync account has no label
     */
    public boolean isEmptyAccount()
    {
        return mEmptyAccount;
    }

    /**
     * @return the raw contacts Uri, restricted to the account if one is set
     */
    public Uri getContactRawUri()
    {
        Uri oUri;
        // With no account, every raw contact is returned, whatever account it belongs to.
        if (mAccount == null)
            oUri = ContactsContract.RawContacts.CONTENT_URI;
        else
        {
            // For example, name "a" and type "b" give raw_contacts?account_name=a&account_type=b,
            // which limits the query to that account.
            oUri = ContactsContract.RawContacts.CONTENT_URI.buildUpon()
                    .appendQueryParameter("account_name", mAccount.name)
                    .appendQueryParameter("account_type", mAccount.type).build();
        }
        return oUri;
    }
}
