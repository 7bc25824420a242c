package com.dalvato.service;

import android.accounts.Account;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class ContactAccount
{
	private static final String TAG = "ContactAccount - ";

	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	protected static final String EMPTY_ACCOUNT_NAME = "emptyaccountname";
	protected static final String EMPTY_ACCOUNT_TYPE = "emptyaccounttype";

	protected static Account getDefaultAccount(Context a_Context)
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
                // Columns 0 and 1 follow the projection order: name, then type.
                lValues.add(new Account(cur.getString(0), cur.getString(1)));
            }

            cur.close();
        }

		final Account[] lReturnValues = new Account[lValues.size()];
		lValues.toArray(lReturnValues);
		return lReturnValues;
	}
	
}
