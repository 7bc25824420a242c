package com.dalvato.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactHandle;

import java.io.Serializable;

/**
 * One contact account (name + type) of the device, as the contacts provider stores it on its raw
 * contacts, with its label, icon and read-only flag. Two accounts are equal when name and type are.
 */
public class ContactAccount implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final String TAG = "ContactAccount - ";

	public String name;
	public String type;
	public CharSequence displayLabel;
	public transient Drawable icon;
	public boolean readOnly;

	/** false when the account name means nothing to the user (label only) */
	protected boolean mNameVisible = true;

	protected transient Context mContext;

	public ContactAccount()
	{
	}

	public ContactAccount(Context a_Context)
	{
		mContext = a_Context;
	}

	/**
	 * @return true for no account at all, the placeholder account, or (when the context is known)
	 *         an account the device does not hold
	 */
	public boolean isEmpty()
	{
		return name == null || type == null || ContactAccountFactory.EMPTY_ACCOUNT_NAME.equals(name)
				|| ContactAccountFactory.EMPTY_ACCOUNT_TYPE.equals(type) || (mContext != null && !exist());
	}

	/**
	 * @return true when AccountManager holds this account
	 */
	public boolean exist()
	{
		if (mContext != null && name != null && type != null)
		{
			for (Account account : AccountManager.get(mContext).getAccountsByType(type))
			{
				if (name.equals(account.name))
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean isNameVisible()
	{
		return mNameVisible;
	}

	/**
	 * Takes the account of the first raw contact of the contact (placeholder when it has none).
	 */
	public void loadFirstValidAccount(ContactHandle a_ContactHandle)
	{
		loadFirstAccount(a_ContactHandle, null, false);
	}

	/**
	 * Like loadFirstValidAccount, skipping the raw contacts of the excluded accounts.
	 */
	public void loadFirstValidAccountAndIgnoreAccounts(ContactHandle a_ContactHandle, ContactAccountParserConfig a_Accepted,
			ContactAccountParserConfig a_Excluded)
	{
		loadFirstAccount(a_ContactHandle, a_Excluded, false);
	}

	/**
	 * Like loadFirstValidAccount, and sets the RawContactId of the handle to that raw contact.
	 */
	public void loadFirstValidAccountAndUpdateContact(ContactHandle a_ContactHandle)
	{
		loadFirstAccount(a_ContactHandle, null, true);
	}

	private void loadFirstAccount(ContactHandle a_ContactHandle, ContactAccountParserConfig a_Excluded, boolean a_UpdateContact)
	{
		name = ContactAccountFactory.EMPTY_ACCOUNT_NAME;
		type = ContactAccountFactory.EMPTY_ACCOUNT_TYPE;
		if (mContext == null || a_ContactHandle == null || a_ContactHandle.ContactId <= 0)
		{
			return;
		}
		final Cursor cur = mContext.getContentResolver().query(RawContacts.CONTENT_URI,
				new String[] { RawContacts._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE },
				RawContacts.CONTACT_ID + "=? AND " + RawContacts.DELETED + "=0",
				new String[] { String.valueOf(a_ContactHandle.ContactId) }, RawContacts._ID);
		if (cur == null)
		{
			return;
		}
		try
		{
			while (cur.moveToNext())
			{
				if (a_Excluded != null && a_Excluded.contains(cur.getString(1), cur.getString(2)))
				{
					continue;
				}
				if (cur.getString(1) != null && cur.getString(2) != null)
				{
					name = cur.getString(1);
					type = cur.getString(2);
				}
				if (a_UpdateContact)
				{
					a_ContactHandle.RawContactId = cur.getLong(0);
				}
				if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "loadFirstAccount " + name + " / " + type);
				break;
			}
		}
		finally
		{
			cur.close();
		}
	}

	/**
	 * @return the selection of the raw contacts of the contact held by an account whose sync
	 *         adapter can write
	 */
	public String getQuerySelectionFirstWritableAccount(long a_ContactId)
	{
		final StringBuilder selection = new StringBuilder();
		selection.append(RawContacts.CONTACT_ID).append("=").append(a_ContactId);
		for (SyncAdapterType syncAdapter : ContactAccountFactory.syncAdapterTypes())
		{
			if (ContactsContract.AUTHORITY.equals(syncAdapter.authority) && !syncAdapter.supportsUploading())
			{
				selection.append(" AND (").append(RawContacts.ACCOUNT_TYPE).append(" IS NULL OR ").append(RawContacts.ACCOUNT_TYPE)
						.append("<>").append(android.database.DatabaseUtils.sqlEscapeString(syncAdapter.accountType)).append(")");
			}
		}
		return selection.toString();
	}

	public void enableAutoSync(boolean a_Enable)
	{
		ContentResolver.setSyncAutomatically(new Account(name, type), ContactsContract.AUTHORITY, a_Enable);
	}

	public void enableSyncable(boolean a_Enable)
	{
		ContentResolver.setIsSyncable(new Account(name, type), ContactsContract.AUTHORITY, a_Enable ? 1 : 0);
	}

	/**
	 * Adds the account to AccountManager.
	 */
	public boolean register()
	{
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "register " + name + " / " + type);
		return AccountManager.get(mContext).addAccountExplicitly(new Account(name, type), null, null);
	}

	public void changePassword(String a_Password)
	{
		AccountManager.get(mContext).setPassword(new Account(name, type), a_Password);
	}

	@Override
	public boolean equals(Object a_Other)
	{
		if (!(a_Other instanceof ContactAccount))
		{
			return false;
		}
		final ContactAccount other = (ContactAccount) a_Other;
		return (name == null ? other.name == null : name.equals(other.name)) && (type == null ? other.type == null : type.equals(other.type));
	}

	@Override
	public int hashCode()
	{
		return (name == null ? 0 : name.hashCode()) * 31 + (type == null ? 0 : type.hashCode());
	}
}
