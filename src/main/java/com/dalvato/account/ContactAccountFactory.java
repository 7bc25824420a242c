package com.dalvato.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;

import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * Creates the ContactAccount objects: the app's own account, the empty one, the device accounts
 * that carry contacts; and gives the default account of the device (the first Google account in
 * the contacts settings order, else the placeholder).
 */
public class ContactAccountFactory
{
	private static final String TAG = "ContactAccountFactory - ";

	/** file of the stored selection of accounts (a serialized ContactAccount[]) */
	public static final String SELECTED_ACCOUNTS_FILE = "contactaccounts";

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	static final String EMPTY_ACCOUNT_NAME = "emptyaccountname";
	static final String EMPTY_ACCOUNT_TYPE = "emptyaccounttype";

	public static Account getDefaultAccount(Context a_Context)
    {
        Account[] ordered = getOrderedAccounts(a_Context);
        for (Account account : ordered) {
            // The first account of type "com.google", in Settings order, is preferred.
            if (GOOGLE_ACCOUNT_TYPE.equals(account.type))
            {
                return account;
            }
        }
        // Never out of bounds, because getOrderedAccounts always puts the placeholder empty
        // account first. That placeholder is returned when no Google account exists.
        return ordered[0];
    }

	protected static Account[] getOrderedAccounts(Context a_Context)
    {
		final ArrayList<Account>	lValues = new ArrayList<Account>(5);

		if (a_Context==null)
		{
			throw new IllegalArgumentException("Don't call getOrderedAccounts with a null context");
		}

		// A null cursor leaves only the placeholder account in the result.
		final Cursor cur = a_Context.getContentResolver().query(ContactsContract.Settings.CONTENT_URI, new String[]{ContactsContract.Settings.ACCOUNT_NAME, ContactsContract.Settings.ACCOUNT_TYPE}, null, null, null);

		// the empty account always comes first
		lValues.add(new Account(EMPTY_ACCOUNT_NAME, EMPTY_ACCOUNT_TYPE));

		if (cur != null)
		{
			while(cur.moveToNext())
			{
                // Columns 0 and 1 follow the projection order: name, then type. A row without
                // an account (the local contacts) is left out: the empty account stands for it.
                if (!TextUtils.isEmpty(cur.getString(0)) && !TextUtils.isEmpty(cur.getString(1)))
                {
                    lValues.add(new Account(cur.getString(0), cur.getString(1)));
                }
            }

            cur.close();
        }

		final Account[] lReturnValues = new Account[lValues.size()];
		lValues.toArray(lReturnValues);
		return lReturnValues;
	}

	/**
	 * @return the app's own account (AppConfig.SYNC_ACCOUNT_NAME / SYNC_ACCOUNT_TYPE)
	 */
	public static ContactAccount createDefaultAccount(Context a_Context)
	{
		final ContactAccount account = new ContactAccount20(a_Context);
		account.name = AppConfig.SYNC_ACCOUNT_NAME;
		account.type = AppConfig.SYNC_ACCOUNT_TYPE;
		return account;
	}

	public static ContactAccount createDefaultAccount()
	{
		return createDefaultAccount(null);
	}

	public static ContactAccount createEmpty(Context a_Context)
	{
		return new ContactAccount20(a_Context);
	}

	public static ContactAccount createEmpty()
	{
		return new ContactAccount20();
	}

	/**
	 * @return the stored selection of accounts, null when none is stored
	 */
	public static ContactAccount[] deserialize(Context a_Context)
	{
		try
		{
			final ObjectInputStream in = new ObjectInputStream(a_Context.openFileInput(SELECTED_ACCOUNTS_FILE));
			try
			{
				return (ContactAccount[]) in.readObject();
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "deserialize: no stored accounts");
			return null;
		}
	}

	public static ArrayList<ContactAccount> queryContactAccounts(Context a_Context, ContactAccountParserConfig a_Config)
	{
		return queryContactAccounts(a_Context, null, false, a_Config, false);
	}

	/**
	 * The accounts of AccountManager whose type has a contacts sync adapter, with label and icon
	 * of their authenticator; read-only when the adapter can't upload. The entries of a_Config
	 * with the same type give the label and name visibility.
	 *
	 * @param a_Filter only this account type when not null
	 * @param a_ReadOnlyFilter leave out the read-only accounts
	 * @param a_NotEmpty leave out the accounts holding no contact
	 */
	public static ArrayList<ContactAccount> queryContactAccounts(Context a_Context, String a_Filter, boolean a_ReadOnlyFilter,
			ContactAccountParserConfig a_Config, boolean a_NotEmpty)
	{
		final ArrayList<ContactAccount> accounts = new ArrayList<ContactAccount>();
		final AccountManager accountManager = AccountManager.get(a_Context);
		final AuthenticatorDescription[] descriptions = accountManager.getAuthenticatorTypes();

		for (SyncAdapterType syncAdapter : syncAdapterTypes())
		{
			if (!ContactsContract.AUTHORITY.equals(syncAdapter.authority) || (a_Filter != null && !a_Filter.equals(syncAdapter.accountType)))
			{
				continue;
			}
			for (Account device : accountManager.getAccountsByType(syncAdapter.accountType))
			{
				final ContactAccount account = new ContactAccount20(a_Context);
				account.name = device.name;
				account.type = device.type;
				account.readOnly = !syncAdapter.supportsUploading();
				for (AuthenticatorDescription description : descriptions)
				{
					if (description.type.equals(device.type))
					{
						account.displayLabel = a_Context.getPackageManager().getText(description.packageName, description.labelId, null);
						account.icon = a_Context.getPackageManager().getDrawable(description.packageName, description.iconId, null);
					}
				}
				if (a_Config != null)
				{
					for (ContactAccount known : a_Config.getContactAccountComponents())
					{
						if (device.type.equals(known.type))
						{
							if (known.displayLabel != null) account.displayLabel = known.displayLabel;
							account.mNameVisible = known.isNameVisible();
						}
					}
				}
				if ((a_ReadOnlyFilter && account.readOnly) || (a_NotEmpty && isEmptyAccount(a_Context, account)) || accounts.contains(account))
				{
					continue;
				}
				accounts.add(account);
			}
		}
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "queryContactAccounts " + accounts.size());
		return accounts;
	}

	/** the sync adapters of the device, none when the system gives no list */
	static SyncAdapterType[] syncAdapterTypes()
	{
		final SyncAdapterType[] types = ContentResolver.getSyncAdapterTypes();
		return types != null ? types : new SyncAdapterType[0];
	}

	private static boolean isEmptyAccount(Context a_Context, ContactAccount a_Account)
	{
		final Cursor cur = a_Context.getContentResolver().query(RawContacts.CONTENT_URI, new String[] { RawContacts._ID },
				RawContacts.ACCOUNT_NAME + "=? AND " + RawContacts.ACCOUNT_TYPE + "=? AND " + RawContacts.DELETED + "=0",
				new String[] { a_Account.name, a_Account.type }, null);
		if (cur == null)
		{
			return true;
		}
		final boolean empty = cur.getCount() == 0;
		cur.close();
		return empty;
	}
}
