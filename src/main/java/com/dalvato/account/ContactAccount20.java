package com.dalvato.account;

import android.content.Context;
import android.database.DatabaseUtils;
import android.provider.ContactsContract.RawContacts;

/**
 * A contact account of the ContactsContract provider: gives the raw contact selection of a
 * contact restricted to this account.
 */
public class ContactAccount20 extends ContactAccount
{
	private static final long serialVersionUID = 1L;

	public ContactAccount20()
	{
		super();
	}

	public ContactAccount20(Context a_Context)
	{
		super(a_Context);
	}

	/**
	 * @return "contact_id=.. AND account_name=.. AND account_type=.." with the values inlined
	 */
	public StringBuilder getQuerySelection(long a_ContactId)
	{
		final StringBuilder selection = new StringBuilder();
		selection.append(RawContacts.CONTACT_ID).append("=").append(a_ContactId);
		selection.append(" AND ").append(RawContacts.ACCOUNT_NAME).append("=").append(DatabaseUtils.sqlEscapeString(name));
		selection.append(" AND ").append(RawContacts.ACCOUNT_TYPE).append("=").append(DatabaseUtils.sqlEscapeString(type));
		return selection;
	}
}
