/*
 * Holds one social network account: its type, server id, six credential strings, account id and
 * modification time. load fills every field from the provider row for a numeric id, reading
 * columns by the AccountColumns index constants, and toCredential packs the six credentials and
 * account id into a Credentials object for writing to the account store. The encoder and parser
 * move the same fields to and from WBXML.
 */
package com.dalvato.sync.client.connector.sncredential;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider.AccountColumns;

/**
 * Social network account representation
 *
 */
public class TSNAccount {

    private static final String TAG="TSNAccount - ";

    public int mType;

    public String mCredential1;

    public String mCredential2;

    public String mCredential3;

    public String mCredential4;

    public String mCredential5;

    public String mCredential6;
    
    public long mServerID;

    public long mModificationDate;

    public String mAccoundId;

    /**
     * Standard constructor
     */
    public TSNAccount()
    {
    }


    public Credentials toCredential() {
        return new Credentials(mCredential1, mCredential2, mCredential3, mCredential4, mCredential5, mCredential6, mAccoundId);
    }

    /**
     * Loads the account
     *
     * @param a_Context the application context
     * @param a_Id      the account id
     * @return true if successful
     */
    public boolean load(Context a_Context, String a_Id)
    {
        
        //Get account
        final SocialNetworkAccess socialNetworkAccess = SocialNetworkAccess.create(a_Context);
        // a_Id must be a decimal long; other text makes Long.parseLong throw NumberFormatException
        // before any query runs.
        Cursor cursor = socialNetworkAccess.getAccount(Long.parseLong(a_Id));

        // Returns false without touching the fields when there is no cursor or no row; on the
        // no-row path the cursor is closed first.
        if (cursor == null)
        {
        if (AppConfig.DEBUG)
        {
            Log.e("PHONEBOOK",
                TAG + "load failed cursor null");
        }            
            return false;
        }
        else
        {
        if (!cursor.moveToFirst())
        {
             cursor.close();
        if (AppConfig.DEBUG)
        {
            Log.e("PHONEBOOK",
                TAG + "load failed moveToFirst");
        }
            return false;
        }
        else
        {

        // Each getter uses an AccountColumns index constant, so the cursor from getAccount must
        // carry those columns at those positions.
        mType = cursor.getInt(AccountColumns.INDEX_TYPE);
        mServerID = cursor.getLong(AccountColumns.INDEX_SERVER_ID);          
        mCredential1 = cursor.getString(AccountColumns.INDEX_CREDENTIALS1);
        mCredential2 = cursor.getString(AccountColumns.INDEX_CREDENTIALS2);
        mCredential3 = cursor.getString(AccountColumns.INDEX_CREDENTIALS3);
        mCredential4 = cursor.getString(AccountColumns.INDEX_CREDENTIALS4);
        mCredential5 = cursor.getString(AccountColumns.INDEX_CREDENTIALS5);
        mCredential6 = cursor.getString(AccountColumns.INDEX_CREDENTIALS6);
        mModificationDate = cursor.getLong(AccountColumns.INDEX_MODIFIED);
        mAccoundId = cursor.getString(AccountColumns.INDEX_ACCOUNT_ID);        
        cursor.close();           
      }
     }
     return true;
    } 
     
}
