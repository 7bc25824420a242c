package com.dalvato.socialnetwork;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider.AccountColumns;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider.FriendColumns;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider.StatusColumns;
import com.dalvato.tools.ContactPhotoTools;
import com.dalvato.tools.CursorTools;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Social Network Accesses.<br>
 * This class abstracts the accesses to the accounts, friends and statuses of the SocialNetworkProvider.
 */
public class SocialNetworkAccess {

    /**
     * Added after the shared "PHONEBOOK" log tag so messages show which class logged them.
     */
    private static final String TAG = SocialNetworkAccess.class.getSimpleName() + " - ";

    /**
     * Selection fragments with a placeholder. Values are passed as selection arguments, except
     * type and id lists, which are joined into the text.
     */
    private static final String NEQ = " <> ?";
    private static final String EQ = " = ?";
    private static final String AND = " AND ";

    private final ContentResolver mContentResolver;
    private final ContactAccess mContactAccess;
    private final Context mContext;
    private final boolean mPhotoEnabled;
    private ContactAccess.QueryHandler mQueryHandler;
    private ASyncQueryHandler mNativeQueryHandler;

    /**
     * Columns are prefixed with their table because the joined URIs expose tables sharing names
     * such as _id and android_contact_id.
     */
    private static final String[] PROJECTION = new String[]{
        "status._id",
        "status._text",
        "status.comment_count",
        "status.picture_thumbnail",
        "status._date",
        "status.account_type",
        "status.account_id",
        "status.group_account_ids",
        "status.permalink",
        "friend.display_name",
        "friend.photo"
    };

    private static final String[] FRIEND_ACCOUNT_SERVER_ID_PROJECTION = new String[]{
        "friend._id",
        "friend.sn_friend_id",
        "friend.android_contact_id",
        "friend.extra_1",
        "sn_account.server_id",
    };

    private static final String[] FRIEND_EXTRAS_ACCOUNT_SERVER_ID_PROJECTION = new String[]{
        "friend._id",
        "friend.sn_friend_id",
        "friend.android_contact_id",
        "friend.extra_1",
        "friend.extra_2",
        "friend.extra_3",
        "sn_account.server_id",
    };

    private static final String[] FRIEND_STATUS_ACCOUNT_PROJECTION = new String[]{
        "friend.android_contact_id",
        "status._text",
        "status._date",
        "friend.sn_friend_id",
        "sn_account.type",
        "sn_account._id",
    };

    /**
     * Creates and returns a {@link SocialNetworkAccess} instance.
     *
     * @param context the context used to create the {@link SocialNetworkAccess}
     *            instance
     * @return an instance of an implementation in the current context.
     */
    public static SocialNetworkAccess create(Context context) {
        // A new instance is created on every call, each with its own lazy async handler.
        return new SocialNetworkAccess(context);
    }

    /**
     * Builds a new {@link SocialNetworkAccess} implementation.
     *
     * @param context application context
     */
    private SocialNetworkAccess(Context context) {
        super();
        mContext = context;
        // Resolver and contact access are taken once, at construction.
        mContentResolver = context.getContentResolver();
        mContactAccess = ContactAccessFactory.create(context);
        // Always true here, so every unlink and delete path restores copied photos, except
        // unlinkFriend(long).
        mPhotoEnabled = true;
    }

    /**
     * Must be set before starting an async query, otherwise its results go nowhere.
     */
    public void setQueryHandler(ContactAccess.QueryHandler a_Handler) {
        mQueryHandler = a_Handler;
    }

    /*
     * SocialNetwork accesses to {@link AccountColumns}
     */

    /**
     * get all the accounts with the given columns
     *
     * @param projection the columns to return
     * @return a cursor for all the created accounts for each possible social networks
     */
    public Cursor getAccounts(String[] projection) {
        // null selection returns every account in the provider's default order.
        return mContentResolver.query(AccountColumns.CONTENT_URI, projection, null, null, null);
    }

    /**
     * get all the accounts with the default account columns
     *
     * @return a cursor for all the created accounts for each possible social networks
     */
    public Cursor getAccounts() {
        // Default account columns.
        return getAccounts(AccountColumns.PROJECTION);
    }

    /**
     * get all the accounts whose type is visible
     *
     * @return a cursor for all the created accounts of the visible social networks
     */
    public Cursor getVisibleAccounts() {
        SocialNetworkType[] a_Types = SocialNetworkType.getVisibleTypes();
        // Sized for every visible type.
        ArrayList<Integer> l_ACollection = new ArrayList<Integer>(a_Types.length);

        for (SocialNetworkType a_Type : a_Types) {
            if (a_Type != null) {
                l_ACollection.add(a_Type.getId());
            }
        }
        // Null entries from getVisibleTypes are skipped, so only real type ids are joined into the
        // IN list.
        return mContentResolver.query(AccountColumns.CONTENT_URI, AccountColumns.PROJECTION, "type in (" + TextUtils.join(",", l_ACollection) + ")", null, null);
    }

    /**
     * @param excludedAccounts accounts to exclude.
     * @return a cursor for all the created accounts, excluding excludedAccounts, for each possible social networks.
     */
    public Cursor getAccountsExcluding(long[] excludedAccounts) {
        Cursor result;

        if (excludedAccounts != null && excludedAccounts.length != 0) {
            // The ids are boxed so TextUtils.join writes plain numbers. For example {4, 9} gives
            // "_id not in (4,9)".
            Long[] l_ACollection = new Long[excludedAccounts.length];

            for (int i = 0; i < excludedAccounts.length; i++) {
                l_ACollection[i] = excludedAccounts[i];
            }
            result = mContentResolver.query(AccountColumns.CONTENT_URI, AccountColumns.PROJECTION, "_id not in (" + TextUtils.join(",", l_ACollection) + ")", null, null);
        } else {
            // An empty or null exclusion list returns every account.
            result = getAccounts();
        }
        return result;
    }

    /**
     * @param excludedType the type to exclude
     * @return the accounts list
     */
    public Cursor getAccountsExcluding(SocialNetworkType[] excludedType, String[] projection) {
        // Stays null only if the query itself returns null.
        Cursor result = null;
        if (excludedType != null && excludedType.length != 0) {
            Integer[] l_ACollection = new Integer[excludedType.length];

            for (int i = 0; i < excludedType.length; i++) {
                l_ACollection[i] = excludedType[i].getId();
            }
            // The type ids are written into the selection as numbers, because SQL placeholders
            // cannot stand for a list.
            result = mContentResolver.query(AccountColumns.CONTENT_URI, projection, "type not in (" + TextUtils.join(",", l_ACollection) + ")", null, null);
        } else {
            // With no type to exclude, the caller's projection is ignored and the default
            // AccountColumns.PROJECTION is returned.
            result = getAccounts();
        }
        return result;
    }

    /**
     * @param includedType  the type to include
     * @return  the accounts list
     */
    public Cursor getAccountsIncluding(SocialNetworkType[] includedType, String[] projection) {
        // Stays null only if the query itself returns null.
        Cursor result = null;
        if (includedType != null && includedType.length != 0) {
            Integer[] l_ACollection = new Integer[includedType.length];

            for (int i = 0; i < includedType.length; i++) {
                l_ACollection[i] = includedType[i].getId();
            }
            result = mContentResolver.query(AccountColumns.CONTENT_URI, projection, "type in (" + TextUtils.join(",", l_ACollection) + ")", null, null);
        } else {
            // An empty or null list of types to include returns all accounts, not none, and uses
            // the default projection instead of the caller's.
            result = getAccounts();
        }
        return result;
    }

    /**
     * helper method to count the cursor
     *
     * @return the number of accounts
     */
    public int getAccountCount() {
        Cursor cursor = getAccounts(new String[]{"_id"});
        int result = 0;
        // A null cursor counts as zero accounts. The inner null checks are never reached with a
        // null cursor.
        if (cursor == null) {
            if (cursor != null) {
                cursor.close();
            }
        } else {
            try {
                result = cursor.getCount();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * get all the accounts for the given type
     *
     * @param socialNetworkType the type of social network
     * @return a cursor for all the created accounts with the given type
     */
    public Cursor getAccountsByType(SocialNetworkType socialNetworkType) {
        // Same as the int version, with the id bound as an argument.
        return mContentResolver.query(AccountColumns.CONTENT_URI, AccountColumns.PROJECTION, "type" + EQ, new String[]{String.valueOf(socialNetworkType.getId())}, null);
    }

    /**
     * get all the accounts for the given type
     *
     * @param socialNetworkType the type of social network
     * @return a cursor for all the created accounts with the given type
     */
    public Cursor getAccountsByType(int socialNetworkType) {
        // The int type id is concatenated straight into the selection. Being a number, it cannot
        // change the query's structure.
        return mContentResolver.query(AccountColumns.CONTENT_URI, AccountColumns.PROJECTION, "type=" + socialNetworkType, null, null);
    }

    /**
     * small method to retrieve one accountId.
     *
     * @param socialNetworkType the type of social network
     * @param a_UserName the user display name of the account, ignored if empty
     * @return the first account id with the given account type, -1 if none
     */
    public long getAccountIdByTypeAndUserName(SocialNetworkType socialNetworkType, String a_UserName) {
        // -1 means no account matches.
        long result = -1;
        StringBuilder l_Buf = new StringBuilder("type" + EQ);
        String[] l_Args = null;

        // The arguments are filled in the same order as the placeholders: type first, then
        // user_display_name.
        if (!TextUtils.isEmpty(a_UserName)) {
            l_Args = new String[2];
            l_Buf.append(AND + "user_display_name" + EQ);
            l_Args[0] = String.valueOf(socialNetworkType.getId());
            l_Args[1] = a_UserName;
        } else {
            // Without a user name, only the type is matched.
            l_Args = new String[]{String.valueOf(socialNetworkType.getId())};
        }

        Cursor c = mContentResolver.query(AccountColumns.CONTENT_URI, AccountColumns.PROJECTION, l_Buf.toString(), l_Args, null);
        try {
            if (c.moveToFirst()) {
                // Column 0 of the first matching row is returned. When several accounts match,
                // which one comes first depends on the provider's default order.
                result = c.getLong(AccountColumns.INDEX_ID);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return result;
    }

    /**
     * get the filtered account with the given id
     *
     * @param accountId account Id
     * @return account Cursor
     */
    public Cursor getAccount(long accountId) {
        // The id is passed as a selection argument.
        return mContentResolver.query(AccountColumns.CONTENT_URI, AccountColumns.PROJECTION, "_id" + EQ, new String[]{String.valueOf(accountId)}, null);
    }

    /**
     * get the filtered account with the given Uri
     *
     * @param accountUri account Uri
     * @return account Cursor
     */
    public Cursor getAccount(Uri accountUri) {
        // The Uri alone selects the row.
        return mContentResolver.query(accountUri, AccountColumns.PROJECTION, null, null, null);
    }

    /**
     * Gets the {@link SocialNetworkType} for the given account Id
     *
     * @param accountId the identifier of the checked account
     * @return the corresponding type
     */
    public SocialNetworkType getAccountType(long accountId) {
        // Opens and closes its own cursor.
        Cursor accountCursor = getAccount(accountId);
        try {
            if (!accountCursor.moveToFirst()) {
                return null;
            }
            // Relies on position 1 of AccountColumns.PROJECTION holding the type id. Returns null
            // when no account has this id.
            return SocialNetworkType.fromId(accountCursor.getInt(AccountColumns.INDEX_TYPE));
        } finally {
            if (accountCursor != null) {
                accountCursor.close();
            }
        }
    }

    /**
     * Gets display name for the given social networks type
     *
     * @param a_SocialNetworkType the social network type
     * @return the corresponding display name
     */
    public String getAccountDisplayName(SocialNetworkType a_SocialNetworkType, long accountId) {
        // The caller supplies the type, which saves one query.
        return a_SocialNetworkType.getName(getDisplayName(accountId));
    }

    /**
     * Gets display name for the given account
     *
     * @param accountId the identifier of the checked account
     * @return the corresponding display name
     */
    public String getAccountDisplayName(long accountId) {
        // Queries the same account row twice, once for the type and once for the user name.
        return getAccountType(accountId).getName(getDisplayName(accountId));
    }

    /**
     * Gets display name for the given sn account.
     * Using this method, we choose to display only {$ActualName} or {$SN $Name}
     *
     * @param accountId the identifier of the checked account
     * @param userName to known if we only want the user display name or the concatenation of the sn name and the user name
     * @return the corresponding display name
     */
    public String getAccountDisplayName(long accountId, boolean userName) {
        // true returns only the user's name. false returns the name as formatted by the social
        // network type.
        return userName ? getDisplayName(accountId) : getAccountDisplayName(accountId);
    }

    /**
     * Gets user display name
     *
     * @param accountId the identifier of the checked account
     * @return the corresponding display name
     */
    private String getDisplayName(long accountId) {
        // The cursor is closed on every path, including the early return.
        Cursor accountCursor = getAccount(accountId);
        try {
            if (!accountCursor.moveToFirst()) {
                return "";
            }
            // Relies on position 8 of AccountColumns.PROJECTION holding the user display name. An
            // unknown account gives "", not null.
            return accountCursor.getString(AccountColumns.INDEX_USER_DISPLAY_NAME);
        } finally {
            if (accountCursor != null) {
                accountCursor.close();
            }
        }
    }

    /**
     * Gets the {@link SocialNetworkType} for the given account Uri
     *
     * @param accountUri the identifier of the checked account
     * @return the corresponding type
     */
    public SocialNetworkType getAccountType(Uri accountUri) {
        // parseId reads the trailing numeric segment of the Uri and throws if it is not a number.
        return getAccountType(ContentUris.parseId(accountUri));
    }


    /**
     * Get the account Id of the first account
     *
     * @param socialNetworkType the social network type
     * @return the corresponding identifier
     */
    public Long getFirstAccountIdForType(SocialNetworkType socialNetworkType) {
        Cursor accountCursor = getAccountsByType(socialNetworkType);
        try {
            // Returns null, not -1, when no account of this type exists.
            if (!accountCursor.moveToFirst())
                return null;
            // Column 0 of AccountColumns.PROJECTION is taken as the account id.
            return accountCursor.getLong(AccountColumns.INDEX_ID);
        } finally {
            if (accountCursor != null) {
                accountCursor.close();
            }
        }
    }

    /**
     * gets an array of SocialNetworkType corresponding to the social networks not currently configured, to be displayed in the menu
     *
     * @return the corresponding identifiers
     */
    public SocialNetworkType[] getNonConfiguredSocialNetworkTypes() {
        // Starts from every visible type, and the configured ones are removed below.
        ArrayList<SocialNetworkType> res = new ArrayList<SocialNetworkType>();
        res.addAll(Arrays.asList(SocialNetworkType.getVisibleTypes()));

        // Only the type column is needed.
        Cursor accountsCursor = getAccounts(new String[]{"type"});
        try {
            while (accountsCursor.moveToNext()) {
                // remove(Object) drops one occurrence, which is enough because each visible type
                // appears once. Several accounts of the same type just repeat a removal that no
                // longer finds anything.
                res.remove(SocialNetworkType.fromId(accountsCursor.getInt(0)));
            }
        } finally {
            if (accountsCursor != null) {
                accountsCursor.close();
            }
        }

        // Keeps the order of getVisibleTypes.
        return res.toArray(new SocialNetworkType[res.size()]);
    }

    /**
     * Updates the server identifier for the given account
     *
     * @param accountUri the identifier of the account to update
     * @param serverId the associated server identifier
     * @return the number of updated rows
     */
    public int updateAccountServerId(Uri accountUri, Long serverId) {
        // Only server_id changes.
        ContentValues values = new ContentValues();
        // A null serverId stores NULL in server_id.
        values.put("server_id", serverId);
        // A null serverId clears the stored server id.
        return mContentResolver.update(accountUri, values, null, null);
    }

    /**
     * Migrate the account to the new oauth protocol if required
     *
     * @param sessionId the session identifier of the account to migrate
     * @param accessToken the oauth access token
     * @return the number of updated rows
     */
    public int migrateAccountToOauth(String sessionId, String accessToken) {
        // Only credentials6 changes.
        ContentValues values = new ContentValues();
        values.put("credentials6", accessToken);
        // Every account whose credentials2 equals the session id gets the token in credentials6. A
        // null sessionId becomes the literal string "null" through String.valueOf.
        return mContentResolver.update(AccountColumns.CONTENT_URI, values, "credentials2" + EQ, new String[]{String.valueOf(sessionId)});
    }

    /**
     * create an account for the given social network type and returns this account's identifier
     *
     * @param socialNetworkType the social network type
     * @param credentials          Account credentials
     * @return the corresponding identifier
     */
    public Uri createAccount(SocialNetworkType socialNetworkType, Credentials credentials) {
        // Delegates with a null server id.
        return createAccount(socialNetworkType, credentials, null);
    }

    /**
     * create an account for the given social network type and returns this account's identifier
     *
     * @param socialNetworkType the social network type
     * @param credentials          Account credentials
     * @param serverId the associated server identifier
     * @return  the corresponding identifier
     */
    public Uri createAccount(SocialNetworkType socialNetworkType, Credentials credentials, Long serverId) {
        // All six credential fields and the account id are copied from the Credentials object.
        ContentValues values = new ContentValues();

        values.put("type", socialNetworkType.getId());
        values.put("credentials1", credentials.credentials1);
        values.put("credentials2", credentials.credentials2);
        values.put("credentials3", credentials.credentials3);
        values.put("credentials4", credentials.credentials4);
        values.put("credentials5", credentials.credentials5);
        values.put("credentials6", credentials.credentials6);
        values.put("account_id", credentials.accountId);
        // serverId may be null, which leaves server_id as NULL until updateAccountServerId sets
        // it.
        values.put("server_id", serverId);

        // Returns the Uri of the new row.
        return mContentResolver.insert(AccountColumns.CONTENT_URI, values);
    }

    /**
     * delete account and all related data, contacts statuses etc
     *
     * @param accountId the identifier of the account
     */
    public void deleteAccount(long accountId) {
        // The account row is removed before its statuses and friends. A failure in the cleanup
        // leaves friend rows with no account, which purgeDeletedContacts later removes.
        mContentResolver.delete(AccountColumns.CONTENT_URI, "_id" + EQ, new String[]{String.valueOf(accountId)});
        // Cleanup runs after the account row is deleted and uses only the id, so the missing row
        // does not affect it.
        deleteAllAccountRelatedData(accountId);
    }

    /**
     * delete account and all related data, contacts statuses etc
     *
     * @param accountUri the identifier of the account
     */
    public void deleteAccount(Uri accountUri) {
        // Uses the trailing id of the Uri.
        deleteAccount(ContentUris.parseId(accountUri));
    }

    /**
     * Delete all related data for given account Id (i.e. contact, statuses)
     *
     * @param accountId the identifier of the account
     */
    private void deleteAllAccountRelatedData(long accountId) {
        // Shared by both deletes below.
        String[] selectionArgs = new String[]{String.valueOf(accountId)};

        // Order matters. Statuses go first. Photos are then restored from the friend rows, which
        // still hold the saved photo, and only after that are the friend rows deleted. Deleting
        // friends first would lose the photos to restore.
        mContentResolver.delete(StatusColumns.CONTENT_URI, "account_id" + EQ, selectionArgs);
        if (mPhotoEnabled) {
            Cursor friendCursor = getLinkedFriendsForAccountId(accountId);
            try {
                while (friendCursor.moveToNext()) {
                    // Column 7 is the copy-photo mark. Only rows marked 1 had their contact photo
                    // replaced, and a missing value counts as 0.
                    if (CursorTools.getInt(friendCursor, FriendColumns.INDEX_COPY_PHOTO, 0) == 1) {
                        restorePhoto(friendCursor);
                    }
                }
            } finally {
                if (friendCursor != null) {
                    friendCursor.close();
                }
            }
        }
        // The saved photos have already been restored above.
        mContentResolver.delete(FriendColumns.CONTENT_URI, "account_id" + EQ, selectionArgs);
    }

    /*
     * SocialNetwork accesses to {@link FriendColumns}
     */

    /**
     * selects the user ("self" contact) of the given account
     *
     * @param accountId the identifier of the account
     * @return cursor for the user of the account
     */
    public Cursor getUser(long accountId) {
        // The account's own user is stored as a friend row whose android_contact_id is -2. All
        // "self" and "excluding the user" selections in this class use that value.
        return getLinkedFriendForAndroidContactId(accountId, SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER);
    }

    /**
     * selects the user ("self" contact) of the given account
     *
     * @param accountUri Uri of the account
     * @return cursor for the user of the account
     */
    public Cursor getUser(Uri accountUri) {
        // Uses the trailing id of the Uri.
        return getLinkedFriendForAndroidContactId(ContentUris.parseId(accountUri), SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER);
    }

    /**
     * get the photo of the user linked to the given account
     *
     * @param accountId identifier of the account
     * @param options factory options for the decode methods.
     * @return the photo linked to the given acount
     */
    public Bitmap getPhotoForUser(long accountId, BitmapFactory.Options options) {
        // Column 5 of FriendColumns.PROJECTION is read as the photo. BitmapFactory returns null
        // for data it cannot decode.
        byte[] photoData = CursorTools.getFirstBlobAndClose(getUser(accountId), FriendColumns.INDEX_PHOTO);
        return photoData == null ? null : BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
    }

    /**
     * updates the user of the given account with the specified parameters.
     *
     * @param socialNetworkType the corresponding social network
     * @param displayName       Name to display
     * @param photo             photo
     */
    public void updateUser(SocialNetworkType socialNetworkType, String displayName, byte[] photo) {
        // Requires at least one account of this type. A null id from getFirstAccountIdForType
        // fails while being unboxed to long.
        long accountId = getFirstAccountIdForType(socialNetworkType);
        // The capacity is only a hint; two values are put.
        ContentValues values = new ContentValues(1);
        values.put("display_name", displayName);
        values.put("photo", photo);
        // Only the self row (-2) of that first account is updated.
        mContentResolver.update(FriendColumns.CONTENT_URI, values, "account_id=? and android_contact_id=?", new String[]{String.valueOf(accountId), SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER_STR});
    }

    /**
     * selects the friend with the given id and get the given columns.
     *
     * @param friendId the identifier of the friend
     * @return cursor for the friend if exists
     */
    public Cursor getLinkedFriend(long friendId, String[] projection) {
        // The caller chooses the columns, and FriendColumns.PROJECTION is the default.
        return mContentResolver.query(FriendColumns.CONTENT_URI, projection, "_id" + EQ, new String[]{String.valueOf(friendId)}, null);
    }

    /**
     * selects the friend with the given id and get the default friend columns
     *
     * @param friendId the identifier of the friend
     * @return cursor for the friend if exists
     */
    public Cursor getLinkedFriend(long friendId) {
        // Uses the default friend columns.
        return getLinkedFriend(friendId, FriendColumns.PROJECTION);
    }

    /**
     * selects all the friends linked to the Social Network account with the given id (excluding the user)
     *
     * @param accountId the account identifier
     * @return cursor for all the linked friend of this account
     */
    public Cursor getLinkedFriendsForAccountId(long accountId) {
        // The -2 argument keeps the self row out of the result.
        return mContentResolver.query(FriendColumns.CONTENT_URI, FriendColumns.PROJECTION, "account_id" + EQ + AND + "android_contact_id" + NEQ, new String[]{String.valueOf(accountId), SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER_STR}, null);
    }   
    
    /**
     * asynchronously selects all the friends linked to the Social Network account with the given id (excluding the user)
     * @param a_Token A token to identify this query from others.
     * @param a_Cookie  The cookie object that will be passed to the query handler.
     * @param a_SortOrder how to order the rows, formatted as an SQL 
     *            ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which 
     *            may be unordered.
     * @param accountId the account identifier
     */
    public void getAsyncLinkedFriendsForAccountId(int a_Token, Object a_Cookie, long accountId, String a_SortOrder) {
        // The handler is created on first use. Later calls first cancel any pending operation with
        // the same token, so only the latest query for a token reaches onQueryComplete.
        if (mNativeQueryHandler == null) {
            mNativeQueryHandler = new ASyncQueryHandler(mContext);
        } else {
            mNativeQueryHandler.cancelOperation(a_Token);
        }
        // This check always passes, because the handler has just been created or already existed.
        if (mNativeQueryHandler != null) {
        	mNativeQueryHandler.startQuery(a_Token, a_Cookie, FriendColumns.CONTENT_URI, FriendColumns.PROJECTION, "account_id" + EQ + AND + "android_contact_id" + NEQ, new String[]{String.valueOf(accountId), SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER_STR}, a_SortOrder);
        }
    }
    /**
     * asynchronously selects all the friends linked to the Social Network accounts of the given type (excluding the user) and get the given columns
     * @param a_Token A token to identify this query from others.
     * @param a_Cookie  The cookie object that will be passed to the query handler.
     * @param projection the columns to return
     * @param accountType the account type
     * @param a_SortOrder how to order the rows, formatted as an SQL 
     *            ORDER BY clause (excluding the ORDER BY itself). Passing null will use the default sort order, which 
     *            may be unordered.
     */
    public void getAsyncLinkedFriendsForAccountType(int a_Token, Object a_Cookie, String[] projection, long accountType, String a_SortOrder) {
        if (mNativeQueryHandler == null) {
            mNativeQueryHandler = new ASyncQueryHandler(mContext);
        } else {
            mNativeQueryHandler.cancelOperation(a_Token);
        }
        if (mNativeQueryHandler != null) {
            // "type" is an account column, so this query needs the account join URI rather than
            // the plain friend URI.
            mNativeQueryHandler.startQuery(a_Token, a_Cookie, FriendColumns.CONTENT_URI_JOIN_ACCOUNT, projection, "type" + EQ + AND + "android_contact_id" + NEQ, new String[]{String.valueOf(accountType), SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER_STR}, a_SortOrder);
        }
    }

    /**
     * selects the contacts linked to the Social Network account type with the given id,
     * with the columns of the contact list
     * @param accountType the account type (see {@link SocialNetworkType})
     * @return cursor for all the linked contact of this account type
     */
    public Cursor getLinkedFriendsForAccountTypeWithContactInfo(long accountType) {
        // Returns only friends whose contact the contact list still returns, with the contact
        // list's own columns. The friend query is sorted by android_contact_id and excludes the
        // self row (-2). Each friend is looked up by a linear scan of the contact cursor.
        String[] projection = new String[]{"android_contact_id"};

        // Sorted by contact id, which is the order the scan below depends on.
        Cursor friendCursor = mContentResolver.query(FriendColumns.CONTENT_URI_JOIN_ACCOUNT, projection, "type" + EQ + AND + "android_contact_id" + NEQ, new String[]{String.valueOf(accountType), SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER_STR}, "android_contact_id");
        // Its columns define the columns of the result.
        Cursor contactCursor = mContactAccess.queryContactList(null, 3);
        MatrixCursor res = null;

        try {
            res = new MatrixCursor(contactCursor.getColumnNames());
            while (friendCursor.moveToNext()) {
                boolean l_Found = false;
                /*
                 * Test if the contact DB return the contact
                 */
                while (contactCursor.moveToNext()) {
                    if (contactCursor.getLong(0) == friendCursor.getLong(0)){
                        l_Found = true;
                        break;
                    }
                }
                if (!l_Found){
                    // restart the search from the beginning for the next friend
                    contactCursor.moveToPosition(-1);
                }
                if (l_Found){
                    // Adds exactly four values (long, string, int, long) taken from contact
                    // columns 0 to 3. The MatrixCursor takes its column names from the contact
                    // cursor, so that cursor must have exactly those four columns in that order.
                    res.newRow().add(Long.valueOf(contactCursor.getLong(0))).add(contactCursor.getString(1)).add(Integer.valueOf(contactCursor.getInt(2))).add(Long.valueOf(contactCursor.getLong(3)));
                }
            }
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
            if (contactCursor != null) {
                contactCursor.close();
            }
        }
        return res;
    }

    /**
     * selects all the friends linked to the Social Network account with the given Uri
     *
     * @param accountUri the account Uri
     * @return cursor for all the linked friend of this account
     */
    public Cursor getLinkedFriendsForAccountUri(Uri accountUri) {
        // Uses the trailing id of the Uri.
        return getLinkedFriendsForAccountId(ContentUris.parseId(accountUri));
    }                                         

    /**
     * selects all the friends linked to the given android contact
     *
     * @param androidContactId the identifier of the android contact
     * @return cursor for all the friends linked to the contact
     */
    public Cursor getLinkedFriendsForAndroidContactId(long androidContactId) {
        // Can return several rows, one for each account the contact is linked on.
        return mContentResolver.query(FriendColumns.CONTENT_URI, FriendColumns.PROJECTION, "android_contact_id" + EQ, new String[]{String.valueOf(androidContactId)}, null);
    }

    /**
     * selects all the friends linked to the contact with the given uri
     *
     * @param androidContactUri the uri of the android contact
     * @return cursor for all the friends linked to the contact
     */
    public Cursor getLinkedFriendsForAndroidContactUri(Uri androidContactUri) {
        // Uses the trailing id of the Uri.
        return getLinkedFriendsForAndroidContactId(ContentUris.parseId(androidContactUri));
    }

    /**
     * selects all the friends linked to the given android contact, with their account server id
     *
     * @param androidContactId set Android contact id to retrieve informations
     * @return cursor with friend and account informations
     */
    public Cursor getLinkedFriendsAndAccountServerIdForAndroidContactId(long androidContactId) {
        // Each row carries the server id of the friend's account.
        return mContentResolver.query(FriendColumns.CONTENT_URI_JOIN_ACCOUNT, FRIEND_ACCOUNT_SERVER_ID_PROJECTION, "friend.android_contact_id" + EQ, new String[]{String.valueOf(androidContactId)}, null);
    }  
    
    /**
     * selects all the friends linked to the given android contact, with their account server id,
     * excluding the given account types
     *
     * @param excludedType the type to exclude
     * @param androidContactId set Android contact id to retrieve informations
     * @return cursor with friend and account informations, null if no type is given
     */
    public Cursor getLinkedFriendsAndAccountServerIdForAndroidContactIdExcluding(SocialNetworkType[] excludedType, long androidContactId) {
        // Returned as null when no type is given.
        Cursor result = null;
        if (excludedType != null && excludedType.length != 0) {
            Integer[] l_ACollection = new Integer[excludedType.length];

            for (int i = 0; i < excludedType.length; i++) {
                l_ACollection[i] = excludedType[i].getId();
            }
            // Unlike getAccountsExcluding, an empty type list here returns null rather than
            // falling back to an unfiltered query. Callers must handle null.
            result = mContentResolver.query(FriendColumns.CONTENT_URI_JOIN_ACCOUNT, FRIEND_EXTRAS_ACCOUNT_SERVER_ID_PROJECTION, "friend.android_contact_id" + EQ + AND + "type not in (" + TextUtils.join(",", l_ACollection) + ")", new String[]{String.valueOf(androidContactId)}, null);
        }
        return result;
    }
  
  /**
   * selects all the friends linked to the given android contact, with their account server id,
   * restricted to the given account types
   *
   * @param includedType the type to include
   * @param androidContactId set Android contact id to retrieve informations
   * @return cursor with friend and account informations, null if no type is given
   */
  public Cursor getLinkedFriendsAndAccountServerIdForAndroidContactIdIncluding(SocialNetworkType[] includedType, long androidContactId) {
      // Returned as null when no type is given.
      Cursor result = null;
      if (includedType != null && includedType.length != 0) {
          Integer[] l_ACollection = new Integer[includedType.length];

          for (int i = 0; i < includedType.length; i++) {
              l_ACollection[i] = includedType[i].getId();
          }
          // Also returns null when no type is given, so callers must check for it.
          result = mContentResolver.query(FriendColumns.CONTENT_URI_JOIN_ACCOUNT, FRIEND_EXTRAS_ACCOUNT_SERVER_ID_PROJECTION, "friend.android_contact_id" + EQ + AND + "type in (" + TextUtils.join(",", l_ACollection) + ")", new String[]{String.valueOf(androidContactId)}, null);
      }
      return result;
  }

    /**
     * selects the friend linked to the given android contact for the given account
     *
     * @param accountId the identifier of the account
     * @param androidContactId the identifier of the android contact
     * @return cursor for the linked friend
     */
    public Cursor getLinkedFriendForAndroidContactId(long accountId, long androidContactId) {
        // The argument order matches the placeholders: contact id first, then account id.
        return mContentResolver.query(FriendColumns.CONTENT_URI, FriendColumns.PROJECTION, "android_contact_id" + EQ + AND + "account_id" + EQ, new String[]{String.valueOf(androidContactId), String.valueOf(accountId)}, null);
    }

    /**
     * selects the friend with the given id on the given social network
     *
     * @param socialNetworkFriendId the id of the friend
     * @return cursor for the linked friend
     */
    public Cursor getLinkedFriendForSocialNetworkFriendId(String socialNetworkFriendId) {
        // sn_friend_id alone is matched, so the same id on two accounts returns both rows.
        return mContentResolver.query(FriendColumns.CONTENT_URI, FriendColumns.PROJECTION, "sn_friend_id" + EQ, new String[]{socialNetworkFriendId}, null);
    }

    /**
     * get the photo of the given linked friend
     *
     * @param friendId the identifier of the linked friend
     * @param options factory options for the decode methods.
     * @return the photo of the friend or null if none.
     */
    public Bitmap getPhotoForFriend(long friendId, BitmapFactory.Options options) {
        // Returns null when the friend has no photo or does not exist.
        byte[] photoData = CursorTools.getFirstBlobAndClose(getLinkedFriend(friendId), FriendColumns.INDEX_PHOTO);
        return photoData == null ? null : BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
    }

    /**
     * get the photo of the first friend linked to the given contact
     *
     * @param androidContactId already linked to an account
     * @param options factory options for the decode methods.
     * @return the photo or null if none.
     */
    public Bitmap getPhotoForAndroidContact(long androidContactId, BitmapFactory.Options options) {
        // Only the first linked friend's photo is used.
        byte[] photoData = CursorTools.getFirstBlobAndClose(getLinkedFriendsForAndroidContactId(androidContactId), FriendColumns.INDEX_PHOTO);
        return photoData == null ? null : BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
    }

    /**
     * get the photo of the first friend linked to the given contact
     *
     * @param androidContact uri
     * @param options factory options for the decode methods.
     * @return the photo or null if none.
     */
    public Bitmap getPhotoForAndroidContact(Uri androidContact, BitmapFactory.Options options) {
        // Uses the trailing id of the Uri.
        return getPhotoForAndroidContact(ContentUris.parseId(androidContact), options);
    }

    /**
     * Test if the given contact has at least one entry in the database
     *
     * @param androidContactId the id of the android contact
     * @return true if the contact is already linked
     */
    public boolean isContactLinked(long androidContactId) {
        Cursor friendCursor = getLinkedFriendsForAndroidContactId(androidContactId);
        try {
            // Passing -2 matches the self rows, so it reports true whenever any account exists
            // with its user row.
            return friendCursor.moveToNext();
        } finally {
            if (friendCursor != null)
                friendCursor.close();
        }
    }

    /**
     * Test if the given contact has at least one entry in the database
     *
     * @param androidContact uri
     * @return true if the contact is already linked 
     */
    public boolean isContactLinked(Uri androidContact) {
        // Uses the trailing id of the Uri.
        return isContactLinked(ContentUris.parseId(androidContact));
    }

    /**
     * Removes link between a friend and a contact for the given account
     *
     * @param accountId the account identifier
     * @param androidContactId the android contact identifier
     */
    public void unlinkFriend(long accountId, long androidContactId) {
        // Always true here.
        if (mPhotoEnabled) {
            Cursor friendCursor = getLinkedFriendForAndroidContactId(accountId, androidContactId);
            try {
                // Only the first matching row is checked for a copied photo, while the delete
                // below removes every row matching the account and contact.
                if (friendCursor.moveToNext() && CursorTools.getInt(friendCursor, FriendColumns.INDEX_COPY_PHOTO, 0) == 1) {
                    restorePhoto(friendCursor);
                }
            } finally {
                if (friendCursor != null) {
                    friendCursor.close();
                }
            }
        }
        mContentResolver.delete(FriendColumns.CONTENT_URI, "account_id" + EQ + AND + "android_contact_id" + EQ, new String[]{String.valueOf(accountId), String.valueOf(androidContactId)});
        // Only statuses of this contact on this account are deleted. The contact's statuses on
        // other accounts stay.
        deleteStatusesForAndroidContactId(accountId, androidContactId);
    }

    /**
     * Removes link between a friend and a contact for the given account
     *
     * @param accountUri the account uri
     * @param androidContactId the android contact identifier
     */
    public void unlinkFriend(Uri accountUri, long androidContactId) {
        // Uses the trailing id of the Uri.
        unlinkFriend(ContentUris.parseId(accountUri), androidContactId);
    }

    /**
     * Removes all the links of the given contact
     *
     * @param androidContactId the android contact identifier
     */
    public void unlinkFriend(long androidContactId) {
        // Unlike the other unlink methods, this one never restores a copied contact photo before
        // deleting the rows.
        mContentResolver.delete(FriendColumns.CONTENT_URI, "android_contact_id" + EQ, new String[]{String.valueOf(androidContactId)});
        deleteStatusesForAndroidContactId(androidContactId);
    }

    /**
     * Removes linked friend corresponding to the given identifier.
     * If the photo of the linked friend was copied to the contact, the previous contact photo
     * is restored.<p>
     * Statuses of the linked friend are also deleted.<br>
     * Synchronization is not performed so the friend can still exist on the Social Network.
     *
     * @param socialNetworkFriendId the Social Network's friend identifier
     */
    public void unlinkFriendId(String socialNetworkFriendId) {
        // Always true here.
        if (mPhotoEnabled) {
            Cursor friendCursor = getLinkedFriendForSocialNetworkFriendId(socialNetworkFriendId);
            try {
                // Only the first friend with this id has its photo restored, but the delete below
                // removes all rows with that sn_friend_id.
                if (friendCursor.moveToNext() && CursorTools.getInt(friendCursor, FriendColumns.INDEX_COPY_PHOTO, 0) == 1) {
                    restorePhoto(friendCursor);
                }
            } finally {
                if (friendCursor != null) {
                    friendCursor.close();
                }
            }
        }
        mContentResolver.delete(FriendColumns.CONTENT_URI, "sn_friend_id" + EQ, new String[]{socialNetworkFriendId});
        // Statuses are matched by the social network friend id, not by the local row.
        deleteStatusesForSocialNetworkFriendId(socialNetworkFriendId);
    }

    /**
     * Removes linked friend corresponding to the given identifier.
     * If the photo of the linked friend was copied to the contact, the previous contact photo
     * is restored.<p>
     * Statuses of the linked friend are also deleted.<br>
     * Synchronization is not performed so the friend can still exist on the Social Network.
     *
     * @param linkedFriendId the (local) identifier of the linked friend
     */
    public void unlinkFriendForLinkedFriendId(long linkedFriendId) {
        // Looked up by local row id, so there is at most one row.
        if (mPhotoEnabled) {
            Cursor friendCursor = getLinkedFriend(linkedFriendId);
            try {
                // Column 7 is the copy mark, column 6 the photo to restore.
                if (friendCursor.moveToNext() && CursorTools.getInt(friendCursor, FriendColumns.INDEX_COPY_PHOTO, 0) == 1) {
                    restorePhoto(friendCursor);
                }
            } finally {
                if (friendCursor != null) {
                    friendCursor.close();
                }
            }
        }
        // Statuses are deleted by local friend id after the friend row itself is gone.
        mContentResolver.delete(FriendColumns.CONTENT_URI, "_id" + EQ, new String[]{String.valueOf(linkedFriendId)});
        deleteStatusesForLinkedFriendId(linkedFriendId);
    }

    /**
     * Delete all the linked friends which have no corresponding account or contact
     */
    public void purgeDeletedContacts() {
        int cpt = 0;
        // Reads every friend row, including the self rows whose android_contact_id is -2.
        Cursor friendCursor = mContentResolver.query(FriendColumns.CONTENT_URI, new String[]{"android_contact_id", "account_id"}, null, null, null);
        try {
            while (friendCursor.moveToNext()) {
                long contactId = friendCursor.getLong(0);
                long accountId = friendCursor.getLong(1);
                // Becomes true only if both the account and, for non-self rows, the contact still
                // exist.
                boolean exist = false;

                /*
                 * Test if the account DB return the account
                 */
                Cursor accountCursor = getAccount(accountId);
                try {
                    // The account exists, so the contact is checked next.
                    if (accountCursor.moveToFirst()) {
                        exist = true;
                    } else {
                        // The friend row belongs to an account that no longer exists, so it is
                        // removed.
                        Log.w("PHONEBOOK", TAG + "Found a contact with non-existing accountId: deleting");
                        // Only the orphaned row of this contact and its statuses on the missing
                        // account are removed. It does not restore a copied photo.
                        mContentResolver.delete(FriendColumns.CONTENT_URI, "account_id" + EQ + AND + "android_contact_id" + EQ, new String[]{String.valueOf(accountId), String.valueOf(contactId)});
                        deleteStatusesForAndroidContactId(accountId, contactId);
                        ++cpt;
                    }
                } finally {
                    if (accountCursor != null) {
                        accountCursor.close();
                    }
                }

                // Skipped when the row was already removed for a missing account.
                if (exist) {
                    /*
                     * Test if the contact DB return the contact
                     */
                    if (contactId != SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER) {
                        // Builds a contact reference from the id and asks ContactAccess whether
                        // the contact still exists.
                        exist = mContactAccess.isContactExist(ContactAccessFactory.create(mContext, contactId));
                        // The contact is gone, so all of its links are removed.
                        if (!exist) {
                            unlinkFriend(contactId);
                            ++cpt;
                        }
                    }
                }
            }
            // The purge count is logged only in debug builds.
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "purgeDeletedContacts: " + cpt + " old linkedContacts purged");
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
    }

    /*
     * SocialNetwork accesses to {@link StatusColumns}
     */

    /**
     * select all the statuses
     *
     * @return cursor for all the statuses
     */
    public Cursor getAllStatuses() {
        // Every status, including the user's own, newest first.
        return mContentResolver.query(StatusColumns.CONTENT_URI, StatusColumns.PROJECTION, null, null, "_date DESC");
    }

    /**
     * select all the statuses for android contacts (exclude self)
     *
     * @return cursor on statuses for android contacts (exclude self)
     */
    public Cursor getStatusesForAndroidContacts() {
        // Statuses of the user (-2) are left out. Newest statuses come first.
        return mContentResolver.query(StatusColumns.CONTENT_URI, StatusColumns.PROJECTION, "android_contact_id" + NEQ, new String[]{SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER_STR}, "_date DESC");
    }

    /**
     * select all the statuses for a friend id
     *
     * @param friendId the linked friend id to retrieve status
     * @return cursor on statuses for a friend
     */
    public Cursor getStatusesForFriendId(long friendId) {
        // Newest statuses first.
        return mContentResolver.query(StatusColumns.CONTENT_URI, StatusColumns.PROJECTION, "friend_id" + EQ, new String[]{String.valueOf(friendId)}, "_date DESC");
    }

    /**
     * select all the statuses for a social network friend id
     *
     * @param snFriendId the social network friend id to retrieve status
     * @return cursor on statuses for a friend
     */
    public Cursor getStatusesForSocialNetworkFriendId(String snFriendId) {
        // Newest statuses first.
        return mContentResolver.query(StatusColumns.CONTENT_URI, StatusColumns.PROJECTION, "sn_friend_id" + EQ, new String[]{snFriendId}, "_date DESC");
    }

    /**
     * select all the statuses for the "self" contact
     *
     * @return cursor for all the statuses of the self contact.
     */
    public Cursor getStatusesForUser() {
        // -2 is the self contact.
        return getStatusesForAndroidContactId(SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER);
    }

    /**
     * select the non grouped statuses of the "self" contact, joined with the friend
     *
     * @return cursor for the statuses of the self contact.
     */
    public Cursor getGroupedStatusesAndFriendForUser() {
        // "grouped is null" keeps only the statuses that are not grouped, even though the method
        // name says grouped.
        return mContentResolver.query(StatusColumns.CONTENT_URI_JOIN_FRIEND, PROJECTION, "status.android_contact_id" + EQ + AND + "status.grouped is null", new String[]{SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER_STR}, "_date DESC");
    }

    /**
     * select the statuses of the "self" contact for the given account, joined with the friend
     *
     * @param accountId the identifier of the account
     * @return cursor for the statuses of the self contact.
     */
    public Cursor getStatusesAndFriendForUser(long accountId) {
        // The argument order matches the placeholders: -2 first, then the account id.
        return mContentResolver.query(StatusColumns.CONTENT_URI_JOIN_FRIEND, PROJECTION, "status.android_contact_id" + EQ
                + AND + "status.account_id" + EQ, new String[]{SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER_STR, String.valueOf(accountId)}, "_date DESC");
    }

    /**
     * select the statuses of the "self" contact for the given account
     *
     * @param accountId the account id
     * @return cursor for the statuses of the self contact.
     */
    public Cursor getStatusesForUser(long accountId) {
        // Self statuses (-2) of one account, newest first.
        return mContentResolver.query(StatusColumns.CONTENT_URI, StatusColumns.PROJECTION, "android_contact_id" + EQ + AND + "account_id" + EQ, new String[]{SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER_STR, String.valueOf(accountId)}, "_date DESC");
    }

    /**
     * select all the statuses for a given contact.
     *
     * @param androidContactId the Android contact identifier that will receive the statuses
     * @return cursor for all the statuses of this contact
     */
    public Cursor getStatusesForAndroidContactId(long androidContactId) {
        // Newest statuses first, for one contact across all accounts.
        return mContentResolver.query(StatusColumns.CONTENT_URI, StatusColumns.PROJECTION, "android_contact_id" + EQ, new String[]{String.valueOf(androidContactId)}, "_date DESC");
    }
    
    /**
     * select the linked friends, accounts and statuses for a given contact.
     *
     * @param androidContactId the Android contact identifier
     * @return cursor for the friends, accounts and statuses of this contact
     */
    public Cursor getStatusesAndAccountsForAndroidContactId(long androidContactId) {
        // Uses a left outer join, so friends with no status still appear, with null status
        // columns. FRIEND_STATUS_ACCOUNT_PROJECTION fixes the column order: contact id, text, date, friend id, account
        // type, account id.
        return mContentResolver.query(FriendColumns.CONTENT_URI_JOIN_ACCOUNT_LEFT_OUTER_JOIN_STATUS, FRIEND_STATUS_ACCOUNT_PROJECTION, "friend.android_contact_id" + EQ, new String[]{String.valueOf(androidContactId)}, "_date DESC");
    }

    /**
     * test if a status already exists in the DB.
     *
     * @param snStatusId the social network status id provided by the server
     * @return true if the status is already in the DB
     */
    public boolean statusExists(String snStatusId) {
        // Only _id is requested.
        Cursor statusCursor = mContentResolver.query(StatusColumns.CONTENT_URI, new String[]{"_id"}, "sn_status_id" + EQ, new String[]{snStatusId}, null);
        try {
            // Returns whether any row matches the server's status id, without loading its columns.
            return statusCursor.moveToFirst();
        } finally {
            if (statusCursor != null) {
                statusCursor.close();
            }
        }
    }

    /**
     * returns the thumbnail of a status picture if exists or null.
     *
     * @param statusId the status identifier
     * @return the thumbnail of a status picture
     */
    public byte[] getStatusPicture(long statusId) {
        // The status id is appended to the URI instead of being passed in a selection.
        Cursor statusCursor = mContentResolver.query(ContentUris.withAppendedId(StatusColumns.CONTENT_URI, statusId), new String[]{"picture_thumbnail"}, null, null, null);
        try {
            // A status that exists but has no picture also returns null. The warning below is
            // logged only when the status row is missing.
            if (statusCursor.moveToFirst()) {
                return statusCursor.getBlob(0);
            }
            // Logged only when the status does not exist.
            Log.w("PHONEBOOK", TAG
                    + "getStatusPicture tried to retrieve non existing status with statusId="
                    + statusId);
        } finally {
            if (statusCursor != null) {
                statusCursor.close();
            }
        }

        return null;
    }

    /**
     * get a complete status for the given id.
     *
     * @param statusId the status identifier
     * @return a cursor for the given status
     */
    public Cursor getStatus(long statusId) {
        // Same projection as getAllStatuses, for a single row.
        return mContentResolver.query(ContentUris.withAppendedId(StatusColumns.CONTENT_URI, statusId), StatusColumns.PROJECTION, null, null, null);
    }

    /**
     * get a complete status for the given URI.
     *
     * @param statusUri the status Uri
     * @return a cursor for the given status
     */
    public Cursor getStatus(Uri statusUri) {
        // Uses the given Uri as is.
        return mContentResolver.query(statusUri, StatusColumns.PROJECTION, null, null, null);
    }

    /**
     * Finds the Social Network types associated to the given status.<br>
     * For a grouped status, the types of all the existing grouped accounts are returned
     *
     * @param statusCursor the cursor on social networks status.
     * @return the {@link SocialNetworkType}s for the given status
     */
    public SocialNetworkType[] getSocialNetworkTypesForStatus(Cursor statusCursor) {
        // Assigned in exactly one of the two branches.
        final SocialNetworkType[] types;
        // The cursor must already be positioned on a row and must contain group_account_ids and
        // account_type, otherwise getColumnIndexOrThrow throws.
        final int indexGroupAccountIds = statusCursor.getColumnIndexOrThrow("group_account_ids");
        final String groupedAccountIds = statusCursor.getString(indexGroupAccountIds);
        // Null means the status is not grouped.
        if (groupedAccountIds != null) {
            // group_account_ids holds comma-separated account ids. For example "3,7" gives two
            // account lookups. Accounts that no longer exist return null and are dropped. A part
            // that is not a plain number, such as " 7" with a space, makes Long.valueOf throw
            // NumberFormatException.
            final String[] groupedAccountIdsSplit = groupedAccountIds.split(",");
            // Sized for the worst case, where every account exists.
            final ArrayList<SocialNetworkType> res = new ArrayList<SocialNetworkType>(groupedAccountIdsSplit.length);
            for (String groupedAccountId : groupedAccountIdsSplit) {
                // Each grouped id triggers its own account query.
                final SocialNetworkType socialNetworkType = getAccountType(Long.valueOf(groupedAccountId));
                if (socialNetworkType != null) {
                    res.add(socialNetworkType);
                }
            }
            // May be empty if none of the grouped accounts remain.
            types = res.toArray(new SocialNetworkType[res.size()]);
        } else {
            final int indexAccountType = statusCursor.getColumnIndexOrThrow("account_type");
            // A status that is not grouped yields a single type, read from its own account_type
            // column.
            types = new SocialNetworkType[]{SocialNetworkType.fromId(statusCursor.getInt(indexAccountType))};
        }
        return types;
    }

    /**
     * Restore the photo that was stored before attaching the friend photo
     *
     * @param friendCursor friend cursor with the friend identifier, the android contact identifier
     *            and the photo to restore
     */
    private void restorePhoto(Cursor friendCursor) {
        /*
         * Removes photo copy mark
         */
        ContentValues values = new ContentValues();
        // The copy mark is cleared before the contact photo is written back. If setContactPhoto
        // fails afterwards, the mark is already gone and the restore will not be attempted again
        // for this friend.
        values.putNull("copy_photo");
        // Clears the mark on this friend row only.
        mContentResolver.update(FriendColumns.CONTENT_URI, values, "_id" + EQ, new String[]{String.valueOf(friendCursor.getLong(FriendColumns.INDEX_ID))});
        /*
         * Restores the contact photo
         */
        ContactPhotoTools.setContactPhoto(mContext, mContactAccess, friendCursor.getLong(FriendColumns.INDEX_ANDROID_CONTACT_ID), friendCursor.getBlob(FriendColumns.INDEX_PHOTO_ANDROID_BACKUP));
    }

    /**
     * Delete all statuses of an android contact
     *
     * @param androidContactId the Android contact identifier
     */
    private void deleteStatusesForAndroidContactId(long androidContactId) {
        // Deletes statuses of this contact on every account.
        mContentResolver.delete(StatusColumns.CONTENT_URI, "android_contact_id" + EQ, new String[]{String.valueOf(androidContactId)});
    }

    /**
     * Delete all statuses of a social network friend
     *
     * @param snFirendId the social network friend identifier
     */
    private void deleteStatusesForSocialNetworkFriendId(String snFirendId) {
        // Matches the social network's friend id as a string.
        mContentResolver.delete(StatusColumns.CONTENT_URI, "sn_friend_id" + EQ, new String[]{snFirendId});
    }

    /**
     * Delete all statuses of an android contact for the given account
     *
     * @param accountId the account identifier
     * @param androidContactId the Android contact identifier
     */
    private void deleteStatusesForAndroidContactId(long accountId, long androidContactId) {
        // Restricts the delete to one account, unlike the one-argument version.
        mContentResolver.delete(StatusColumns.CONTENT_URI, "account_id" + EQ + AND + "android_contact_id" + EQ, new String[]{String.valueOf(accountId), String.valueOf(androidContactId)});
    }

    /**
     * Delete all statuses of a linked friend
     *
     * @param friendId the local friend identifier
     */
    private void deleteStatusesForLinkedFriendId(long friendId) {
        // friend_id is the local friend row id, not the social network id.
        mContentResolver.delete(StatusColumns.CONTENT_URI, "friend_id" + EQ, new String[]{String.valueOf(friendId)});
    }

    /**
     * Helper class to aid in asynchronous querying of the social network friends.
     * <p>Set a QueryHandler with {@link com.dalvato.socialnetwork.SocialNetworkAccess#setQueryHandler} and then call 
	 * {@link com.dalvato.socialnetwork.SocialNetworkAccess#getAsyncLinkedFriendsForAccountId} to get a query going. 
     * When the result is complete, the QueryHandler's onQueryComplete(int, Object, Cursor) will be invoked.
     * </p>
     */
    protected class ASyncQueryHandler extends AsyncQueryHandler {

        /**
         * The context is only used for its resolver.
         */
        public ASyncQueryHandler(Context a_Context) {
            // Uses its own ContentResolver from the context. Replies arrive on the thread that
            // created this handler.
            super(a_Context.getContentResolver());
        }

        @Override
        protected void onQueryComplete(int a_Token, Object a_Cookie, Cursor a_Cursor) {
            // Debug builds only.
            if (AppConfig.DEBUG)
                Log.d("ASyncQueryHandler", "ContactAccess.onQueryComplete, token = " + a_Token);
            // Results are passed on only when a handler has been set with setQueryHandler, and
            // that handler then owns the cursor.
            if (mQueryHandler != null) {
                mQueryHandler.onQueryComplete(a_Token, a_Cookie, a_Cursor);
            }
        }
    }
}
