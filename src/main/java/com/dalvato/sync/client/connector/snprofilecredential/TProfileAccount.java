package com.dalvato.sync.client.connector.snprofilecredential;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider.AccountColumns;

/**
 * Profile Account, represents the Profile authentication credential saved on
 * the phone.
 * <p>
 * A class use to store the profile data and create {@link Credentials} from it.
 */
public class TProfileAccount {
	
	/**
	 * Log category name
	 */
	private static final String TAG = "TProfileAccount - ";
	
	public int mType;
	public String mCredential1;
	public String mCredential2;
	public String mCredential3;
	public String mCredential4;
	public String mCredential5;
	public String mCredential6;
	public String mAccoundId;
	public long mServerID;
	public long mModificationDate;

	/**
	 * Transform a {@link TProfileAccount} in a {@link Credentials}
	 * @return the {@link Credentials}
	 */
	public Credentials toCredential() {
		Credentials cred = new Credentials(
				mCredential1, mCredential2, mCredential3,
				mCredential4, mCredential5, mCredential6, mAccoundId);
		return cred;
	}

	/**
	 * Load the {@link TProfileAccount} from the social network accounts
	 * @param a_Context the android context
	 * @param a_Id The Id of the account
	 * @return false, if enountered an error, true otherwise
	 */
	public boolean load(Context a_Context, String a_Id) {
		boolean returnValue = false;
		
		SocialNetworkAccess socialNetworkAccess = SocialNetworkAccess.create(a_Context);
		Cursor cursor = socialNetworkAccess.getAccount(Long.parseLong(a_Id));
	
		if (cursor == null) {
			if (AppConfig.DEBUG) {
			    Log.e("PHONEBOOK", TAG + "load failed cursor null");
			}
			returnValue = false;
		} else if (!cursor.moveToFirst()) {
			cursor.close();
			if (AppConfig.DEBUG) {
			    Log.e("PHONEBOOK", TAG + "load failed moveToFirst");
			}
			returnValue = false;
		} else {
			// Relies on getAccount's column layout: type at 1, credentials at 2 to 7, server id at
			// 9, modification date at 10 and account id at 11. Column 8 is not read.
			int index = 1;
			mType = cursor.getInt(index++);
			mServerID = cursor.getLong(AccountColumns.INDEX_SERVER_ID);
			mCredential1 = cursor.getString(index++);
			mCredential2 = cursor.getString(index++);
			mCredential3 = cursor.getString(index++);
			mCredential4 = cursor.getString(index++);
			mCredential5 = cursor.getString(index++);
			mCredential6 = cursor.getString(index++);
			mModificationDate = cursor.getLong(AccountColumns.INDEX_MODIFIED);
			mAccoundId = cursor.getString(AccountColumns.INDEX_ACCOUNT_ID);
			returnValue = true;
			cursor.close();
		}
		return returnValue;
	}
}
