/*
 * Keeps a local store of social network accounts, linked friends and their statuses, reached
 * through a content resolver, and syncs it with remote services through per-account client objects
 * that are built by reflection and cached by account id. Linking ties a remote friend to an
 * Android contact, or to the account's own user, which is marked by contact id -2. A link can copy
 * the friend's photo and birthday into the contact, and the contact's original photo is backed up
 * so unlinking can put it back. Refresh methods fetch profiles and new statuses, insert them and
 * trim each friend to the latest-status limit; a shared mRefreshing flag lets only one refresh run
 * at a time, and the time of the last accounts refresh is kept in shared preferences. The object
 * is also a broadcast receiver and a service component: onCreate wires up the context, config and
 * receiver, request broadcasts are handled on low-priority threads, and results go out as
 * broadcasts.
 */
package com.dalvato.socialnetwork;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ShareObject;
import com.dalvato.socialnetwork.client.Comment;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.SocialNetworkClient;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.Status;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider.AccountColumns;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider.FriendColumns;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider.StatusColumns;
import com.dalvato.tools.ContactPhotoTools;
import com.dalvato.tools.CursorTools;
import com.dalvato.tools.HttpUtils;
import com.dalvato.tools.ImageTools;
import com.dalvato.tools.LowPriorityThread;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance is shared through sInstance, and either getInstance or onCreate sets it up. Only
 * onCreate registers the receiver and applies the config map, so broadcast requests are handled
 * and config values take effect only after the service manager has called onCreate.
 */
public class SocialNetworkManager extends BroadcastReceiver implements IServiceComponent {
    
    // Query fragments.
    private static final String NEQ = " <> ?";
    /**
     * Each fragment ends with a single placeholder, so every use must add its value to the
     * selection arguments in the same order as the fragments appear in the selection.
     */
    private static final String EQ = " = ?";
    private static final String LT = " < ?";
    private static final String AND = " AND ";

    // Key of the last accounts refresh time in the shared preferences.
    private static final String PREF_LAST_REFRESH_ACCOUNTS = "PREF_LAST_REFRESH_ACCOUNTS";

    /**
     * Name under which getShareObject publishes this instance to other service components.
     */
    public static final String OBJ_SN_MANAGER = SocialNetworkManager.class.getSimpleName();

    /**
     * Prefixed to the messages this class logs under the shared PHONEBOOK log tag.
     */
    private static final String TAG = SocialNetworkManager.class.getSimpleName() + " - ";

    /**
     * Every action string starts with the fully qualified class name, which keeps these actions
     * apart from actions built on other prefixes.
     */
    private static final String ACTION_PREFIX = SocialNetworkManager.class.getName() + ".";
    /**
     * ACTION_REFRESH_FRIEND and ACTION_REFRESH_ACCOUNTS are requests handled by onReceive. The
     * other actions in this group are results the refresh methods broadcast: NOT_NECESSARY when
     * the delay has not passed, ALL, PARTIAL or NONE depending on how many accounts succeeded, and
     * the friend PROBLEM_IO or PROBLEM_OTHER depending on the exception type.
     */
    public static final String ACTION_REFRESH_FRIEND = ACTION_PREFIX + "ACTION_REFRESH_FRIEND";
    public static final String ACTION_REFRESH_FRIEND_NOT_NECESSARY = ACTION_PREFIX
            + "ACTION_REFRESH_FRIEND_NOT_NECESSARY";
    public static final String ACTION_REFRESH_FRIEND_OK = ACTION_PREFIX
            + "ACTION_REFRESH_FRIEND_OK";
    public static final String ACTION_REFRESH_FRIEND_PROBLEM_IO = ACTION_PREFIX
            + "ACTION_REFRESH_FRIEND_PROBLEM_IO";
    public static final String ACTION_REFRESH_FRIEND_PROBLEM_OTHER = ACTION_PREFIX
            + "ACTION_REFRESH_FRIEND_PROBLEM_OTHER";
    public static final String ACTION_REFRESH_ACCOUNTS = ACTION_PREFIX
            + "ACTION_REFRESH_ACCOUNTS";
    public static final String ACTION_REFRESH_ACCOUNTS_NOT_NECESSARY = ACTION_PREFIX
            + "ACTION_REFRESH_ACCOUNTS_NOT_NECESSARY";
    public static final String ACTION_REFRESH_ACCOUNTS_ALL = ACTION_PREFIX
            + "ACTION_REFRESH_ACCOUNTS_ALL";
    public static final String ACTION_REFRESH_ACCOUNTS_PARTIAL = ACTION_PREFIX
            + "ACTION_REFRESH_ACCOUNTS_PARTIAL";
    public static final String ACTION_REFRESH_ACCOUNTS_NONE = ACTION_PREFIX
            + "ACTION_REFRESH_ACCOUNTS_NONE";

    /**
     * Carries a long[] of failed account ids. The PARTIAL accounts result lists every failure, the
     * friend problem results carry the one id set by doRefreshFriends, and an exception of any
     * other type leaves this extra out.
     */
    public static final String EXTRA_PROBLEM_ACCOUNT_IDS = "EXTRA_PROBLEM_ACCOUNT_IDS";
    /**
     * Android contact id that onReceive reads for a friend refresh request; a missing extra reads
     * as 0.
     */
    public static final String EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID";
    /**
     * Boolean on an accounts refresh request: true asks for refreshAccountsIfNecessary, and false
     * or a missing extra asks for an unconditional refreshAccounts.
     */
    public static final String EXTRA_IF_NECESSARY = "EXTRA_IF_NECESSARY";

    /**
     * Number of newest statuses that purgeOldStatuses keeps per friend; the value is also passed
     * to each client's init.
     */
    private static final int DEFAULT_LATEST_STATUS_LIMIT = 10;
    private static final boolean DEFAULT_PHOTO_ENABLED = true;
    /**
     * 3 * 60 * 60 * 1000 is 10,800,000 ms, which fits in int arithmetic before being widened to
     * long.
     */
    private static final long DEFAULT_REFRESH_DELAY = 3 * 60 * 60 * 1000; // 3 hours
    private static final String PREFS_NAME = SocialNetworkManager.class.getSimpleName();
    /**
     * Set by getInstance or onCreate and cleared by onDestroy, so the next getInstance after a
     * destroy builds a fresh object.
     */
    private static SocialNetworkManager sInstance;
    /**
     * Lock object for mRefreshing; the lock is static while the flag belongs to the instance.
     */
    private static final Object REFRESHING = new Object();
    /**
     * Lock object for mPosting.
     */
    private static final Object POSTING = new Object();

    private Context mContext;
    private ContentResolver mContentResolver;
    private ContactAccess mContactAccess;
    /**
     * Cache of clients keyed by local account id, guarded by synchronizing on the map itself. An
     * entry is dropped when the account's credentials change, so the next lookup rebuilds that
     * client.
     */
    private final HashMap<Long, SocialNetworkClient> mSocialNetworkClients = new HashMap<Long, SocialNetworkClient>(10);
    private int mLatestStatusLimit = DEFAULT_LATEST_STATUS_LIMIT;
    private boolean mPhotoEnabled = DEFAULT_PHOTO_ENABLED;
    private long mRefreshDelay = DEFAULT_REFRESH_DELAY;
    /**
     * True while refreshAccounts, refreshAccount, refreshFriend or an unforced refreshUser is
     * running. It is checked and set together under REFRESHING, so only one of these runs at a
     * time and the others return at once.
     */
    private boolean mRefreshing;
    /**
     * Set at the start and cleared at the end of each post or profile photo update, and reported
     * by isPosting.
     */
    private boolean mPosting;

    /**
     * Replaced in loadFacebookConfig by the FacebookDefaultApplicationId config value, which
     * becomes null when the key is absent.
     */
    private String mFacebookDefaultApplicationId = "0";
    /**
     * Maps keyed by application id, filled from config keys prefixed FacebookAPIKey- and
     * FacebookAppSecret-.
     */
    private final HashMap<String, String> mFacebookApiKeys = new HashMap<String, String>();
    private final Map<String, String> mFacebookApplicationSecrets = new HashMap<String, String>();

    /**
     * Return the singleton, creating it if needed
     * @param context The application context
     * @return the singleton of the social network manager
     */
    public static SocialNetworkManager getInstance(Context context) {
        // Lazy creation that skips the receiver registration and config loading done by onCreate;
        // once onCreate has run, its instance is the one returned here.
        if (sInstance == null) {
            sInstance = new SocialNetworkManager();
            sInstance.mContext = context;
            sInstance.mContentResolver = context.getContentResolver();
            sInstance.mContactAccess = ContactAccessFactory.create(context);
        }
        return sInstance;
    }

    /**
     * Set the limit for statuses to load for each contact
     * @param limit the limit for statuses to load for each contact
     */
    public void setLatestStatusLimit(int limit) {
        // Affects clients built after the call, since cached clients received the old value in
        // init; purgeOldStatuses reads the new value on its next run.
        mLatestStatusLimit = limit;
    }

    /**
     * Set if the photo downloading is enabled
     * @param enabled True if photo downloading is enabled
     */
    public void setPhotoEnabled(boolean enabled) {
        // Read when linking, updating and unlinking friends; when false, no photo is downloaded,
        // copied to a contact or restored.
        mPhotoEnabled = enabled;
    }

    /**
     * Set the delay between two refresh updates
     * @param milliseconds period for refreshing (in milliseconds)
     */
    public void setRefreshDelay(long milliseconds) {
        // Compared with elapsed milliseconds in refreshAccountsIfNecessary and
        // refreshFriendIfNecessary; an elapsed time exactly equal to the delay still counts as not
        // necessary.
        mRefreshDelay = milliseconds;
    }

    /**
     * Load and return the last refresh time for accounts
     * @return - The last accounts refresh time
     */
    private long loadAndReturnTimeRefresh() {
        // A missing preference reads as 0, which makes the elapsed time equal to the whole current
        // clock value and so triggers a refresh unless the delay is larger; forceRefreshAccounts
        // stores -1 to get the same effect.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(PREF_LAST_REFRESH_ACCOUNTS, 0);
    }

    /**
     * Instantiate a new social network client depending on the social network type.
     * @param type The type of the social network
     * @return the client for a connection to a social network depending on the social network type.
     */
    private SocialNetworkClient newSocialNetworkClient(SocialNetworkType type) {
        // Each type names its client class. The class is loaded by name and built with its public
        // no-argument constructor, and every failure is rethrown as IllegalArgumentException
        // carrying the type, its id and the class name.
        String socialNetworkClientImplName = type.getSocialNetworkClientImplName();
        if (socialNetworkClientImplName == null) {
            throw new IllegalArgumentException("Unsupported social network type " + type + " "
                    + type.getId());
        }
        try {
            // The cast to SocialNetworkClient throws ClassCastException if the named class does
            // not implement it; that case is not among the three caught here.
            return (SocialNetworkClient) Class.forName(socialNetworkClientImplName).newInstance();
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Could not instanciate social network type " + type
                    + " " + type.getId() + " " + socialNetworkClientImplName, e);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Could not instanciate social network type " + type
                    + " " + type.getId() + " " + socialNetworkClientImplName, e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unsupported social network type " + type + " "
                    + type.getId() + " " + socialNetworkClientImplName, e);
        }
    }

    /**
     * Return the client for a connection to a social network depending on an account id
     * @param accountId The id of the account
     * @return the client for a connection to a social network depending on an account id
     */
    public SocialNetworkClient getSocialNetworkClient(long accountId) {
        // The cache is read under the map lock, but the account is read and the client built
        // outside it. Two callers that miss the cache at the same time can each build a client,
        // and the later put replaces the earlier one.
        SocialNetworkClient res;
        synchronized (mSocialNetworkClients) {
            res = mSocialNetworkClients.get(accountId);
        }
        if (res == null) {
            Cursor cursor = getAccount(accountId);
            try {
                // Columns of AccountColumns.PROJECTION as used here: 1 is the type id and 2
                // through 7 are the six credential fields, in order.
                if (cursor.moveToNext()) {
                    int accountTypeId = cursor.getInt(1);
                    res = newSocialNetworkClient(SocialNetworkType.fromId(accountTypeId));
                    Credentials credentials = new Credentials(cursor.getString(2),
                            cursor.getString(3), cursor.getString(4),
                            cursor.getString(5), cursor.getString(6),
                            cursor.getString(7));
                    res.init(mContext, credentials, mLatestStatusLimit);
                    synchronized (mSocialNetworkClients) {
                        mSocialNetworkClients.put(accountId, res);
                    }
                } else {
                    // An unknown id raises an unchecked exception; the finally block still closes
                    // the cursor.
                    throw new IllegalArgumentException("Cannot find the account with id " + accountId);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return res;
    }

    /**
     * Builds a throwaway client for the given type and credentials outside the cache, so
     * credentials can be checked before any account row exists.
     */
    public boolean verifyCredentials(SocialNetworkType type, Credentials credentials)
            throws SocialNetworkException {
        SocialNetworkClient socialNetworkClient = newSocialNetworkClient(type);
        socialNetworkClient.init(mContext, credentials, mLatestStatusLimit);
        return socialNetworkClient.verifyCredentials();
    }

    public Cursor getAccounts(String[] projection) {
        return mContentResolver.query(AccountColumns.CONTENT_URI, projection, null, null, null);
    }

    public Cursor getAccounts() {
        return getAccounts(AccountColumns.PROJECTION);
    }

    /**
     * With null or empty input this returns the same as getAccounts. Otherwise the ids are boxed
     * so TextUtils.join can list them; for example {3, 7} gives the selection _id not in (3,7).
     */
    public Cursor getAccountsExcluding(long[] ac_lExcludedAccounts) {
        Cursor l_Res;
        if ((ac_lExcludedAccounts == null)
                || (ac_lExcludedAccounts.length == 0)) {
            l_Res = getAccounts();
        } else {
            final Long[] l_lExcludedAccounts = new Long[ac_lExcludedAccounts.length];
            for (int i = 0; i < ac_lExcludedAccounts.length; i++) {
                l_lExcludedAccounts[i] = ac_lExcludedAccounts[i];
            }
            // The ids are numbers, so they are written into the selection directly
            l_Res = mContentResolver.query(AccountColumns.CONTENT_URI,
                    AccountColumns.PROJECTION, BaseColumns._ID + " not in (" + TextUtils.join(",", l_lExcludedAccounts) + ")", null, null);
        }
        return l_Res;
    }

    /**
     * Counts rows by querying only the _id column; a null cursor counts as 0.
     */
    public int getAccountCount() {
        int al_iResult;

        Cursor l_accountCursor = getAccounts(new String[] {
            BaseColumns._ID
        });

        if (l_accountCursor == null) {
            al_iResult = 0;
            if (l_accountCursor != null) {
                l_accountCursor.close();
            }
        } else {
            try {
                al_iResult = l_accountCursor.getCount();
            } finally {
                if (l_accountCursor != null) {
                    l_accountCursor.close();
                }
            }
        }

        return al_iResult;
    }

    /**
     * Matches the numeric type id that createAccount stores in the type column.
     */
    public Cursor getAccountsByType(SocialNetworkType socialNetworkType) {
        return mContentResolver.query(AccountColumns.CONTENT_URI,
                AccountColumns.PROJECTION, "type" + EQ,
                new String[] {
                    String.valueOf(socialNetworkType.getId())
                }, null);
    }

    public Cursor getAccount(long accountId) {
        return mContentResolver.query(AccountColumns.CONTENT_URI,
                AccountColumns.PROJECTION, BaseColumns._ID + EQ,
                new String[] {
                    String.valueOf(accountId)
                }, null);
    }

    public Cursor getAccount(Uri accountUri) {
        return mContentResolver.query(accountUri, AccountColumns.PROJECTION,
                null, null, null);
    }

    /**
     * Maps the account id known to the server to the local _id, reading the first column of the
     * first row through CursorTools, which also closes the cursor.
     */
    private long getAccountIdForServerId(long serverAccountId) {
        Cursor l_Cursor = mContentResolver.query(AccountColumns.CONTENT_URI,
                new String[] {BaseColumns._ID},
                "server_id" + EQ,
                new String[] {String.valueOf(serverAccountId)}, null);
        return CursorTools.getFirstLongAndClose(l_Cursor, 0);
    }

    /**
     * Returns null when no row has this id; getSocialNetworkTypesForStatus relies on that to skip
     * deleted accounts.
     */
    public SocialNetworkType getAccountType(long accountId) {
        Cursor accountCursor = getAccount(accountId);
        try {
            if (accountCursor.moveToFirst()) {
                return SocialNetworkType.fromId(accountCursor.getInt(1));
            } else {
                return null;
            }
        } finally {
            if (accountCursor != null) {
                accountCursor.close();
            }
        }
    }

    public SocialNetworkType getAccountType(Uri accountUri) {
        return getAccountType(ContentUris.parseId(accountUri));
    }

    /**
     * @return the accounts for which the credentials are still valid
     */
    public Set<Long> getAccountsConnected() {
        // Builds, and caches, a client for every account row in order to ask isConnected. An
        // account whose type names no loadable client class makes getSocialNetworkClient throw,
        // which ends the whole call.
        Cursor accountCursor = getAccounts();
        try {
            Set<Long> res = new HashSet<Long>(accountCursor.getCount());
            while (accountCursor.moveToNext()) {
                long accountId = accountCursor.getLong(0);
                SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);
                if (socialNetworkClient.isConnected()) {
                    res.add(accountId);
                }
            }
            return res;
        } finally {
            if (accountCursor != null) {
                accountCursor.close();
            }
        }
    }

    /**
     * Returns the _id of the first matching row in the order the provider returns rows, or null
     * when there is none.
     */
    public Long getFirstAccountIdForType(SocialNetworkType socialNetworkType) {
        Cursor accountCursor = getAccountsByType(socialNetworkType);
        try {
            if (accountCursor.moveToFirst()) {
                return accountCursor.getLong(0);
            } else {
                return null;
            }
        } finally {
            if (accountCursor != null) {
                accountCursor.close();
            }
        }
    }
    
    /**
     * Update an account in the database
     * @param accountUri the uri of the account
     * @param credentials credentials of the social network
     * @return The number of rows updated
     */
    public int updateAccount(Uri accountUri, Credentials credentials) {
        // The cached client is dropped first so that the next getSocialNetworkClient builds one
        // with the new credentials instead of reusing the old ones.
        synchronized (mSocialNetworkClients) {
            mSocialNetworkClients.remove(ContentUris.parseId(accountUri));
        }
        ContentValues values = new ContentValues();
        values.put("credentials1", credentials.credentials1);
        values.put("credentials2", credentials.credentials2);
        values.put("credentials3", credentials.credentials3);
        values.put("credentials4", credentials.credentials4);
        values.put("credentials5", credentials.credentials5);
        values.put("credentials6", credentials.credentials6);
        // Update time in milliseconds since the epoch.
        values.put("modified", System.currentTimeMillis());
        return mContentResolver.update(accountUri, values, null, null);
    }

    /**
     * Update only the serverId for an account in the database
     * @param accountUri the uri of the account
     * @param serverId the server id matching this account
     * @return The number of rows updated
     */
    public int updateAccountServerId(Uri accountUri, Long serverId) {
        // The cached client is kept because the credentials do not change here.
        ContentValues values = new ContentValues();
        values.put("server_id", serverId);
        return mContentResolver.update(accountUri, values, null, null);
    }

    /**
     * Update an account and its server id in the database
     * @param accountUri the uri of the account
     * @param serverId the server id matching this account
     * @return The number of rows updated
     */
    public int updateAccountAndServerId(Uri accountUri, Credentials credentials, Long serverId) {
        // Same cache eviction as updateAccount, for the same reason.
        synchronized (mSocialNetworkClients) {
            mSocialNetworkClients.remove(ContentUris.parseId(accountUri));
        }
        ContentValues values = new ContentValues();
        values.put("server_id", serverId);
        values.put("credentials1", credentials.credentials1);
        values.put("credentials2", credentials.credentials2);
        values.put("credentials3", credentials.credentials3);
        values.put("credentials4", credentials.credentials4);
        values.put("credentials5", credentials.credentials5);
        values.put("credentials6", credentials.credentials6);
        values.put("modified", System.currentTimeMillis());
        return mContentResolver.update(accountUri, values, null, null);
    }
    
    /**
     * Create an account in the database
     * @param socialNetworkType the type of social network
     * @param credentials credentials of the social network
     * @return the uri of the created account
     */
    public Uri createAccount(SocialNetworkType socialNetworkType,
            Credentials credentials) {
        // Passes a null server id, which ContentValues stores as SQL NULL.
        return createAccount(socialNetworkType, credentials, null);
    }
    
    /**
     * Create an account in the database
     * @param socialNetworkType the type of social network
     * @param credentials credentials of the social network
     * @param serverId the server id matching this account
     * @return the uri of the created account
     */
    public Uri createAccount(SocialNetworkType socialNetworkType,
            Credentials credentials, Long serverId) {
        ContentValues values = new ContentValues();
        values.put("type",
                socialNetworkType.getId());
        values.put("credentials1", credentials.credentials1);
        values.put("credentials2", credentials.credentials2);
        values.put("credentials3", credentials.credentials3);
        values.put("credentials4", credentials.credentials4);
        values.put("credentials5", credentials.credentials5);
        values.put("credentials6", credentials.credentials6);
        values.put("server_id", serverId);
        // Returns the row uri from the provider; the Uri overloads elsewhere take the id back out
        // of such a uri with ContentUris.parseId.
        return mContentResolver.insert(AccountColumns.CONTENT_URI, values);
    }

    /**
     * Delete the account in the database
     * @param accountId the id of the account
     */
    public void deleteAccount(long accountId) {
        // The account row is deleted first, then the statuses, photo restores and friend links;
        // the friend cursor read in deleteAllAccountRelatedData does not depend on the account
        // row.
        mContentResolver.delete(
                AccountColumns.CONTENT_URI, BaseColumns._ID + EQ,
                new String[] {
                    String.valueOf(accountId)
                });
        deleteAllAccountRelatedData(accountId);
    }

    /**
     * Delete the account in the database
     * @param accountUri the uri of the account
     */
    public void deleteAccount(Uri accountUri) {
        deleteAccount(ContentUris.parseId(accountUri));
    }

    /**
     * The order matters: friend rows are read to restore backed-up contact photos before they are
     * deleted, because the backup blob lives in those rows.
     */
    private void deleteAllAccountRelatedData(long accountId) {
        String[] selectionArgs = new String[] {String.valueOf(accountId)};
        
        // Delete all statuses for the account
        mContentResolver.delete(StatusColumns.CONTENT_URI,
                "account_id" + EQ,
                selectionArgs);
        
        // Restore photo
        if (mPhotoEnabled) {
            // Only friend rows other than the user are read, since the query excludes contact id
            // -2, and only rows whose copy_photo column reads 1 have a backup to put back.
            Cursor friendCursor = getLinkedFriendsForAccountId(accountId);
            try {
                while (friendCursor.moveToNext()) {
                    if (CursorTools.getInt(friendCursor, 7, 0) == 1) {
                        restorePhoto(friendCursor);
                    }
                }
            } finally {
                if (friendCursor != null) {
                    friendCursor.close();
                }
            }
        }
        
        // Unlink all friends
        mContentResolver.delete(FriendColumns.CONTENT_URI,
                "account_id" + EQ,
                selectionArgs);
    }

    /**
     * Stores the name from the latest retrieved user profile on the account row; refreshUser calls
     * this on every user refresh.
     */
    private void updateUserDisplayName(long accountId, String userDisplayName) {
        ContentValues values = new ContentValues();
        values.put("user_display_name", userDisplayName);

        mContentResolver.update(AccountColumns.CONTENT_URI, values, BaseColumns._ID + EQ,
                new String[] {String.valueOf(accountId)});
    }

    /**
     * Writes the new photo into the user's friend row, compressed as JPEG at quality 65, and sets
     * photo_url_hash to the text internal instead of a url hash.
     */
    private void updateUserPhoto(long accountId, Bitmap photo) {
        ContentValues values = new ContentValues();
        values.put("photo_url_hash", "internal");
        values.put("photo",
                ImageTools.bitmapToByteArray(photo, CompressFormat.JPEG, 65));
        // The android contact id -2 marks the user of the account
        mContentResolver.update(FriendColumns.CONTENT_URI, values,
                "account_id" + EQ + AND + "android_contact_id" + EQ,
                new String[] {String.valueOf(accountId),
                        "-2"});
    }

    /**
     * Get the types of social network that have no account yet
     * @return the types of social network that have no account yet
     */
    public SocialNetworkType[] getNonConfiguredSocialNetworkTypes() {
        // Starts from every enum value and removes the type of each account row. For example, with
        // three types and one account of the first type, the last two types come back. Several
        // accounts of one type remove it once, and the later removals find nothing.
        ArrayList<SocialNetworkType> res = new ArrayList<SocialNetworkType>();
        res.addAll(Arrays.asList(SocialNetworkType.values()));
        Cursor accountsCursor = getAccounts(new String[] {
                "type"
        });
        try {
            while (accountsCursor.moveToNext()) {
                res.remove(SocialNetworkType.fromId(accountsCursor.getInt(0)));
            }
        } finally {
            if (accountsCursor != null) {
                accountsCursor.close();
            }
        }
        return res.toArray(new SocialNetworkType[res.size()]);
    }

    /**
     * The user of an account is the friend row with contact id -2 in that account.
     */
    public Cursor getUser(long accountId) {
        return getLinkedFriendForAndroidContactId(
                accountId, -2L);
    }

    public Cursor getUser(Uri accountUri) {
        return getLinkedFriendForAndroidContactId(
                ContentUris.parseId(accountUri),
                -2L);
    }

    /**
     * Link the user of the social network if necessary
     * @param socialNetworkClient the connection to a social network
     * @param accountId our id in the social netwotk
     * @return null if the user was already linked, the { @link SocialNetworkFriend } of the user
     * @throws SocialNetworkException
     */
    private SocialNetworkFriend linkUserIfNotAlreadyLinked(
            SocialNetworkClient socialNetworkClient, long accountId)
            throws SocialNetworkException {
        // Only the existence of a row is checked; when the user row exists this returns null, so
        // the caller retrieves the profile itself.
        Cursor friendCursor = getUser(accountId);
        try {
            if (friendCursor.moveToNext()) {
                return null;
            } else {
                SocialNetworkFriend user = socialNetworkClient.retrieveUser();
                // Links the user with contact id -2, downloading the photo but copying neither
                // photo nor birthday; linkFriend also sets the forced-refresh marker in
                // preferences.
                linkFriend(accountId, -2L, user, true, false, false);
                return user;
            }
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
    }

    /**
     * Get the public profile url of a user
     * @param accountId our id in the social networke
     * @return the public profile url of a user
     */
    public String getPublicProfileUrlForUser(long accountId) {
        // Throws IllegalArgumentException when the account has no user row yet.
        return getPublicProfileUrlForAndroidContactId(accountId,
                -2L);
    }

    /**
     * Get the photo of a user
     * @param accountId our id in the social networke
     * @param options
     * @return the photo of a user
     */
    public Bitmap getPhotoForUser(long accountId, BitmapFactory.Options options) {
        // Column 5 of the friend projection is the stored photo blob. A missing row or a null blob
        // gives null, and decodeByteArray itself returns null for data it cannot decode.
        byte[] photoData = CursorTools.getFirstBlobAndClose(getUser(accountId),
                5);
        return photoData == null ? null : BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
    }

    /**
     * Retrieve the friends of an account from the social network
     * @param accountId our id in the social network
     * @throws SocialNetworkException if the retrieval fails
     * @return the friends of the account
     */
    public Set<SocialNetworkFriend> retrieveFriends(long accountId) throws SocialNetworkException {
        // Asks the remote service directly; nothing is stored locally.
        SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);
        return socialNetworkClient.retrieveFriends();
    }
    
    /**
     * Retrieve the friends of an account from the social network
     * @param accountUri the uri of the account
     * @throws SocialNetworkException if the retrieval fails
     * @return the friends of the account
     */
    public Set<SocialNetworkFriend> retrieveFriends(Uri accountUri) throws SocialNetworkException {
        return retrieveFriends(ContentUris.parseId(accountUri));
    }

    public Cursor getLinkedFriend(long friendId, String[] projection) {
        return mContentResolver.query(FriendColumns.CONTENT_URI, projection, BaseColumns._ID + EQ,
                new String[] {String.valueOf(friendId)}, null);
    }

    public Cursor getLinkedFriend(long friendId) {
        return getLinkedFriend(friendId, FriendColumns.PROJECTION);
    }

    /**
     * Excludes the account's own user row, contact id -2, so callers see only real friends.
     */
    public Cursor getLinkedFriendsForAccountId(long accountId) {
        return mContentResolver.query(FriendColumns.CONTENT_URI, FriendColumns.PROJECTION,
                "account_id" + EQ + AND + "android_contact_id" + NEQ,
                new String[] {String.valueOf(accountId),
                        "-2"}, null);
    }

    public Cursor getLinkedFriendsForAccountUri(Uri accountUri) {
        return getLinkedFriendsForAccountId(ContentUris.parseId(accountUri));
    }

    /**
     * Matches across all accounts, since one contact can be linked in several accounts.
     */
    public Cursor getLinkedFriendsForAndroidContactId(long androidContactId) {
        return mContentResolver.query(FriendColumns.CONTENT_URI, FriendColumns.PROJECTION,
                "android_contact_id" + EQ,
                new String[] {String.valueOf(androidContactId)}, null);
    }

    public Cursor getLinkedFriendsForAndroidContactUri(Uri androidContactUri) {
        return getLinkedFriendsForAndroidContactId(ContentUris.parseId(androidContactUri));
    }

    /**
     * Joins friend and account rows so each link comes with its account's server id.
     */
    public Cursor getLinkedFriendsAndAccountServerIdForAndroidContactId(long androidContactId) {
        final String[] projection = {
                "friend._id",
                "friend.sn_friend_id",
                "friend.android_contact_id",
                "sn_account.server_id"
        };
        return mContentResolver.query(FriendColumns.CONTENT_URI_JOIN_ACCOUNT,
                projection,
                "friend.android_contact_id" + EQ,
                new String[] {String.valueOf(androidContactId)}, null);
    }

    /**
     * Passing -2 as the contact id gives the account's user row, which is how getUser uses it.
     */
    public Cursor getLinkedFriendForAndroidContactId(long accountId, long androidContactId) {
        return mContentResolver.query(FriendColumns.CONTENT_URI, FriendColumns.PROJECTION,
                "android_contact_id" + EQ + AND + "account_id" + EQ,
                new String[] {String.valueOf(androidContactId), String.valueOf(accountId)}, null);
    }

    /**
     * sn_friend_id is treated as unique across accounts: the first linkFriend refuses a second row
     * with the same id, and updateLinkedFriend reads only the first match.
     */
    public Cursor getLinkedFriendForSocialNetworkFriendId(String socialNetworkFriendId) {
        return mContentResolver.query(FriendColumns.CONTENT_URI, FriendColumns.PROJECTION,
                "sn_friend_id" + EQ, new String[] {socialNetworkFriendId}, null);
    }

    /**
     * Update the link between our account and a contact of our social neywork.    
     * @param socialNetworkFriend the contact to update   
     */
    private void updateLinkedFriend(SocialNetworkFriend socialNetworkFriend) {
        // Builds one update for the row found by sn_friend_id: name and website always, photo and
        // url hash when photos are enabled, and update_date last. The birthday and the contact
        // photo are written to the Android contact directly.
        ContentValues values = new ContentValues();
        values.put("display_name", socialNetworkFriend.displayName);
        values.put("website", socialNetworkFriend.website);

        //When we copy birthday to contact and it is possible
        boolean lb_bCopyBirthDayToContact = false;
        boolean lb_bCopyPhotoToContact = false;
        long l_AndroidContactId = -1;
        Cursor friendCursor = getLinkedFriendForSocialNetworkFriendId(socialNetworkFriend.snFriendId);
        try {
            if (friendCursor.moveToFirst()) {
                // Friend projection columns used here: 3 is the Android contact id, 4 the photo
                // url hash, 7 the copy-photo flag and 8 the copy-birthday flag; a null flag reads
                // as 0.
                l_AndroidContactId = friendCursor.getLong(3);
                lb_bCopyBirthDayToContact = CursorTools.getInt(friendCursor, 8, 0) == 1;
                lb_bCopyPhotoToContact = CursorTools.getInt(friendCursor, 7, 0) == 1;
            } else {
                Log.e("PHONEBOOK", TAG + "updateLinkedFriend could not find friend with id '"
                        + socialNetworkFriend.snFriendId
                        + "' - this should never happen, maybe your user/friends don't have"
                        + " stable ids?");
                // Returning inside the try still runs the finally, so the cursor is closed and
                // nothing is written.
                return;
            }

            // Birthdays are copied only for real contacts that have the flag set and a full day,
            // month and year; a partial date leaves the contact unchanged.
            if ((l_AndroidContactId != -2L) && lb_bCopyBirthDayToContact && (socialNetworkFriend.birthDayDay != null)
                    && (socialNetworkFriend.birthDayMonth != null)
                    && (socialNetworkFriend.birthDayYear != null)) {
                insertOrUpdateBirthday(l_AndroidContactId, socialNetworkFriend.birthDayDay,
                        socialNetworkFriend.birthDayMonth,
                        socialNetworkFriend.birthDayYear);
            }
            
            if (mPhotoEnabled) {
                if ((socialNetworkFriend.photoUrl != null) || (socialNetworkFriend.photoData != null)) {
                    // Inline photo bytes take precedence over a url. They are stored in the row
                    // for the user or when the link copies photos, and are pushed into the Android
                    // contact only in the second case.
                    if (socialNetworkFriend.photoData != null) {
                        if ((l_AndroidContactId == -2L)
                                || lb_bCopyPhotoToContact) {
                            values.put("photo", socialNetworkFriend.photoData);
                            if ((l_AndroidContactId != -2L)
                                    && lb_bCopyPhotoToContact) {
                                ContactPhotoTools.setContactPhoto(mContext, mContactAccess,
                                        l_AndroidContactId,
                                        socialNetworkFriend.photoData);
                            }
                        }
                    } else {
                        // A null stored hash becomes -1 for the comparison. A url whose hashCode
                        // equals the stored value skips the download, so an unchanged photo is
                        // fetched only once.
                        int currentHashCode = -1;
                        if (!friendCursor.isNull(4)) {
                            currentHashCode = friendCursor.getInt(4);
                        }
                        if (socialNetworkFriend.photoUrl.hashCode() == currentHashCode) {
                            if (AppConfig.DEBUG)
                                Log.d("PHONEBOOK", TAG + "Photo has not changed: not downloading");
                        } else {
                            if (AppConfig.DEBUG)
                                Log.d("PHONEBOOK", TAG + "Photo has changed: downloading");
                            // The new hash is stored even for links that do not copy photos, so
                            // the comparison above matches on later refreshes although no bytes
                            // were fetched.
                            values.put("photo_url_hash",
                                    socialNetworkFriend.photoUrl.hashCode());
                            if ((l_AndroidContactId == -2L)
                                    || lb_bCopyPhotoToContact) {
                                byte[] photoData;
                                try {
                                    photoData = HttpUtils.getAsBytes(
                                            socialNetworkFriend.photoUrl, null);
                                    values.put("photo", photoData);
                                    if ((l_AndroidContactId != -2L)
                                            && lb_bCopyPhotoToContact) {
                                        ContactPhotoTools.setContactPhoto(mContext,
                                                mContactAccess,
                                                l_AndroidContactId, photoData);
                                    }
                                } catch (IOException e) {
                                    // A failed download is only logged, and the row is still
                                    // updated with the other values.
                                    Log.w("PHONEBOOK", TAG + "Cannot download photo "
                                            + socialNetworkFriend.photoUrl, e);
                                }
                            }
                        }
                    }
                }
            }
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }

        // Timestamp that refreshFriendIfNecessary reads back to decide whether a contact is due
        // for a refresh.
        values.put("update_date", System.currentTimeMillis());
        mContentResolver.update(FriendColumns.CONTENT_URI, values, "sn_friend_id" + EQ,
                new String[] {socialNetworkFriend.snFriendId});

    }

    /**
     * Refuses a second link for the same sn_friend_id in any account, then inserts one row. The
     * photo handling follows updateLinkedFriend, except that the url hash is written without
     * comparing it to an earlier value and photos are fetched only when downloadPhoto is true.
     */
    public Uri linkFriend(long accountId, long androidContactId,
            SocialNetworkFriend socialNetworkFriend, boolean downloadPhoto,
            boolean copyPhotoToContact, boolean copyBirthdayToContact) throws SocialNetworkException {
        Cursor friendCursor = getLinkedFriendForSocialNetworkFriendId(socialNetworkFriend.snFriendId);
        try {
            // A non-zero count means a row already exists; the SocialNetworkException reaches the
            // caller after the finally has closed the cursor.
            if (friendCursor.getCount() != 0) {
                throw new SocialNetworkException("Friend with social network friend id '"
                        + socialNetworkFriend.snFriendId + "' is already linked.");
            }
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
        
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("android_contact_id", androidContactId);
        values.put("sn_friend_id", socialNetworkFriend.snFriendId);
        values.put("display_name", socialNetworkFriend.displayName);
        values.put("website", socialNetworkFriend.website);

        // Activate birthday copy to contact
        if (copyBirthdayToContact) {
            // The flags are written only when set, leaving the columns null otherwise; CursorTools
            // reads null with default 0, which counts as off.
            values.put("copy_birthday", 1);
        }

        // Activate photo copy to contact
        if (copyPhotoToContact) {
            values.put("copy_photo", 1);
        }
        
        if (mPhotoEnabled) {
            // Back up the android photo before it is replaced
            if ((androidContactId != -2L) && copyPhotoToContact) {
                // A link of this contact that already copied its photo gets its backup restored
                // first and its copy flag cleared, so the backup taken next is the contact's own
                // photo rather than one copied from another network.
                unlinkAndRestorePhoto(androidContactId);
                byte[] androidPhoto = ContactPhotoTools.getContactPhotoAsByteArray(mContext,
                        mContactAccess,
                        androidContactId);
                if (androidPhoto != null) {
                    // Stored so that restorePhoto can put this photo back when the link is
                    // removed.
                    values.put("photo_android_backup", androidPhoto);
                }
            }
    
            if (downloadPhoto) {
                if ((socialNetworkFriend.photoUrl != null) || (socialNetworkFriend.photoData != null)) {
                    if (socialNetworkFriend.photoData != null) {
                        if ((androidContactId == -2L)
                                || copyPhotoToContact) {
                            values.put("photo", socialNetworkFriend.photoData);
                            if ((androidContactId != -2L)
                                    && copyPhotoToContact) {
                                ContactPhotoTools.setContactPhoto(mContext,
                                        mContactAccess,
                                        androidContactId,
                                        socialNetworkFriend.photoData);
                            }
                        }
                    } else {
                        values.put("photo_url_hash",
                                socialNetworkFriend.photoUrl.hashCode());
                        if ((androidContactId == -2L)
                                || copyPhotoToContact) {
                            byte[] photoData;
                            try {
                                photoData = HttpUtils.getAsBytes(
                                        socialNetworkFriend.photoUrl, null);
                                values.put("photo", photoData);
                                if ((androidContactId != -2L)
                                        && copyPhotoToContact) {
                                    ContactPhotoTools.setContactPhoto(mContext,
                                            mContactAccess,
                                            androidContactId,
                                            photoData);
                                }
                            } catch (IOException e) {
                                Log.w("PHONEBOOK", TAG + "Cannot download photo "
                                        + socialNetworkFriend.photoUrl, e);
                            }
                        }
                    }
                }
            }
        }
        values.put("update_date", System.currentTimeMillis());
        // Marks the next refreshAccountsIfNecessary as due, so the new link's data is fetched.
        forceRefreshAccounts();
        return mContentResolver.insert(FriendColumns.CONTENT_URI, values);
    }
    
    /**
     * Restores at most one backup, from the first link of this contact whose copy flag reads 1,
     * then stops.
     */
    private void unlinkAndRestorePhoto(long androidContactId) {
        Cursor friendCursor = getLinkedFriendsForAndroidContactId(androidContactId);
        try {
            while (friendCursor.moveToNext()) {
                if (CursorTools.getInt(friendCursor, 7, 0) == 1) {
                    restorePhoto(friendCursor);
                    break;
                }
            }
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
    }

    public Uri linkFriend(Uri accountUri, long androidContactId,
            SocialNetworkFriend socialNetworkFriend, boolean downloadPhoto,
            boolean copyPhotoToContact, boolean copyBirthdayToContact) throws SocialNetworkException {
        return linkFriend(ContentUris.parseId(accountUri), androidContactId, socialNetworkFriend,
                downloadPhoto, copyPhotoToContact, copyBirthdayToContact);
    }

    /**
     * Link a friend of our social network by id
     * @param serverAccountId the server id of the account
     * @param androidContactId the android contact id of the user
     * @param socialNetworkFriendId - The id of the user in the social network
     * @throws SocialNetworkException if no account matches the server id
     * @return an uri of the user in the database
     */
    public Uri linkFriend(long serverAccountId, long androidContactId, String socialNetworkFriendId)
            throws SocialNetworkException {
        // Unlike the other linkFriend, an existing link for this id only logs a warning, and a
        // second row is inserted anyway.
        Cursor friendCursor = getLinkedFriendForSocialNetworkFriendId(socialNetworkFriendId);
        try {
            if (friendCursor.getCount() != 0) {
                Log.w("PHONEBOOK", TAG + "Friend with social network friend id '"
                        + socialNetworkFriendId + "' is already linked.");
            }
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
        
        ContentValues values = new ContentValues();
        // Looks up the local account by server id; only the value -1 is treated as not found.
        long accountId = getAccountIdForServerId(serverAccountId);
        if (accountId != -1) {
            values.put("account_id", accountId);
        } else {
            throw new SocialNetworkException("Social network with serverId '" + serverAccountId
                    + "', not found.");
        }
        // This row has no name, website or photo yet; updateLinkedFriend fills them in on the next
        // refresh, which the forced-refresh marker requests.
        values.put("android_contact_id", androidContactId);
        values.put("sn_friend_id", socialNetworkFriendId);
        forceRefreshAccounts();
        return mContentResolver.insert(FriendColumns.CONTENT_URI, values);
    }

    /**
     * Restores the backed-up contact photo before deleting the link, because the backup lives in
     * the row being deleted; the statuses of that contact in that account are removed last.
     */
    public void unlinkFriend(long accountId, long androidContactId) {
        if (mPhotoEnabled) {
            Cursor friendCursor = getLinkedFriendForAndroidContactId(accountId, androidContactId);
            try {
                if (friendCursor.moveToNext()) {
                    if (CursorTools.getInt(friendCursor, 7, 0) == 1) {
                        restorePhoto(friendCursor);
                    }
                }
            } finally {
                if (friendCursor != null) {
                    friendCursor.close();
                }
            }
        }

        mContentResolver.delete(FriendColumns.CONTENT_URI,
                "account_id" + EQ + AND + "android_contact_id" + EQ,
                new String[] {String.valueOf(accountId), String.valueOf(androidContactId)});
        deleteStatusesForAndroidContactId(accountId, androidContactId);
    }

    /**
     * Restore photo associated to an android contact
     * @param friendCursor
     */
    private void restorePhoto(Cursor friendCursor) {
        // The copy flag is cleared first, so the row no longer counts as owning the contact photo.
        ContentValues values = new ContentValues();
        values.putNull("copy_photo");
        mContentResolver.update(FriendColumns.CONTENT_URI, values, BaseColumns._ID + EQ,
                new String[] {String.valueOf(friendCursor.getLong(0))});

        // Column 3 is the Android contact id and column 6 the backup blob stored by linkFriend.
        ContactPhotoTools.setContactPhoto(mContext, mContactAccess,
                friendCursor.getLong(3),
                friendCursor.getBlob(6));
    }

    public void unlinkFriend(Uri accountUri, long androidContactId) {
        unlinkFriend(ContentUris.parseId(accountUri), androidContactId);
    }

    /**
     * Removes the contact's links in every account, and their statuses, without restoring any
     * backed-up photo.
     */
    public void unlinkFriend(long androidContactId) {
        mContentResolver.delete(FriendColumns.CONTENT_URI,
                "android_contact_id" + EQ,
                new String[] {String.valueOf(androidContactId)});
        deleteStatusesForAndroidContactId(androidContactId);
    }

    /**
     * Removes every row with this network id, restoring the photo from the first row if that row
     * copied one, then deletes the statuses carrying that id.
     */
    public void unlinkFriend(String socialNetworkFriendId) {
        if (mPhotoEnabled) {
            Cursor friendCursor = getLinkedFriendForSocialNetworkFriendId(socialNetworkFriendId);
            try {
                if (friendCursor.moveToNext()) {
                    if (CursorTools.getInt(friendCursor, 7, 0) == 1) {
                        restorePhoto(friendCursor);
                    }
                }
            } finally {
                if (friendCursor != null) {
                    friendCursor.close();
                }
            }
        }
        
        mContentResolver.delete(FriendColumns.CONTENT_URI, "sn_friend_id" + EQ,
                new String[] {socialNetworkFriendId});
        deleteStatusesForSocialNetworkFriendId(socialNetworkFriendId);
    }

    /**
     * Same restore-then-delete order, keyed by the friend row's own _id.
     */
    public void unlinkFriendForLinkedFriendId(long linkedFriendId) {
        if (mPhotoEnabled) {
            Cursor friendCursor = getLinkedFriend(linkedFriendId);
            try {
                if (friendCursor.moveToNext()) {
                    if (CursorTools.getInt(friendCursor, 7, 0) == 1) {
                        restorePhoto(friendCursor);
                    }
                }
            } finally {
                if (friendCursor != null) {
                    friendCursor.close();
                }
            }
        }

        mContentResolver.delete(FriendColumns.CONTENT_URI, BaseColumns._ID + EQ,
                new String[] {String.valueOf(linkedFriendId)});
        deleteStatusesForLinkedFriendId(linkedFriendId);
    }

    /**
     * Builds the url with the account's client, without any local lookup.
     */
    public String getPublicProfileUrlForFriendId(long accountId, String socialNetworkFriendId) {
        return getSocialNetworkClient(accountId).getPublicProfileUrl(socialNetworkFriendId);
    }

    /**
     * Column 2 of the friend projection is the network friend id passed to the client.
     */
    public String getPublicProfileUrlForAndroidContactId(long accountId, long androidContactId) {
        Cursor friendCursor = getLinkedFriendForAndroidContactId(accountId, androidContactId);
        try {
            if (!friendCursor.moveToFirst()) {
                throw new IllegalArgumentException(
                        "There is no social network friend associated with the android contact id "
                                + androidContactId + " in the account " + accountId);
            }
            return getSocialNetworkClient(accountId).getPublicProfileUrl(
                    friendCursor.getString(2));
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
    }

    /**
     * Get the photo of a friend
     * @param friendId the id of the linked friend
     * @param options
     * @return the photo of a friend
     */
    public Bitmap getPhotoForFriend(long friendId, BitmapFactory.Options options) {
        // Photo column 5 of the friend row with this _id, decoded the same way as getPhotoForUser.
        byte[] photoData = CursorTools.getFirstBlobAndClose(getLinkedFriend(friendId),
                5);
        return photoData == null ? null : BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
    }

    public Bitmap getPhotoForAndroidContact(long androidContactId,
            BitmapFactory.Options options) {
        // Only the photo of the first linked row is read, from whichever account's row the
        // provider returns first.
        byte[] photoData = CursorTools.getFirstBlobAndClose(getLinkedFriendsForAndroidContactId(androidContactId),
                5);
        return photoData == null ? null : BitmapFactory.decodeByteArray(photoData, 0, photoData.length, options);
    }

    /**
     * Get the photo of an contact android
     * @param androidContact uri of the android contact
     * @param options
     * @return the photo of an android contact
     */
    public Bitmap getPhotoForAndroidContact(Uri androidContact,
            BitmapFactory.Options options) {
        return getPhotoForAndroidContact(ContentUris.parseId(androidContact), options);
    }

    /**
     * Check if an android contact is linked to contact in our social network
     * @param androidContactId the id of an android contact
     * @return true if an android contact is linked to a contact in our social network
     */
    public boolean isContactLinked(long androidContactId) {
        // True as soon as one link exists in any account.
        Cursor friendCursor = getLinkedFriendsForAndroidContactId(androidContactId);
        try {
            return friendCursor.moveToNext();
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
    }

    /**
     * Check if an android contact is linked to contact in our social network
     * @param androidContact uri of the android contact
     * @return true if an android contact is linked to a contact in our social network
     */
    public boolean isContactLinked(Uri androidContact) {
        return isContactLinked(ContentUris.parseId(androidContact));
    }

    /**
     * Get the id and the date of the last status
     * @param socialNetworkFriendId the id of the contact in the socual network
     * @return the id and the date of the last status
     */
    private IdAndDate getLatestStatusIdAndDate(String socialNetworkFriendId) {
        // Columns 11 and 12 of the friend row hold the latest known status id and date. With no
        // row, the defaults are a null id and date -1, which are passed to the client as the
        // starting point.
        String latestStatusId = null;
        long latestStatusDate = -1;
        Cursor friendCursor = getLinkedFriendForSocialNetworkFriendId(socialNetworkFriendId);
        try {
            if (friendCursor.moveToNext()) {
                latestStatusId = friendCursor.getString(
                            11);
                latestStatusDate = friendCursor.getLong(
                            12);
            }
            return new IdAndDate(latestStatusId, latestStatusDate);
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
    }

    /**
     * Runs one query per id; the map has an entry for every requested id, including ids without a
     * row.
     */
    public Map<String, IdAndDate> getLatestStatusIdAndDate(
            Set<String> socialNetworkFriendIds) {
        HashMap<String, IdAndDate> res = new HashMap<String, IdAndDate>();
        for (String id : socialNetworkFriendIds) {
            res.put(id, getLatestStatusIdAndDate(id));
        }
        return res;
    }

    /**
     * Written after a batch is inserted, from the last status in the list, so the next retrieval
     * starts after it.
     */
    public void updateLatestStatusIdDate(String socialNetworkFriendId,
            String latestStatusId, long latestStatusDate) {
        ContentValues values = new ContentValues();
        values.put("latest_user_status_id", latestStatusId);
        values.put("latest_user_status_date", latestStatusDate);
        mContentResolver.update(FriendColumns.CONTENT_URI, values,
                "sn_friend_id" + EQ, new String[] {socialNetworkFriendId});
    }

    /**
     * Walks every friend row and removes two kinds of stale link: rows whose account row is gone,
     * which are removed only for that account, and rows whose Android contact no longer exists,
     * which are removed across all accounts. User rows with contact id -2 are not checked against
     * the contacts store.
     */
    public void purgeDeletedContacts() {
        int purged = 0;
        Cursor friendCursor = mContentResolver.query(FriendColumns.CONTENT_URI,
                new String[] {"android_contact_id", "account_id"},
                null,
                null,
                null);
        try {
            while (friendCursor.moveToNext()) {
                long androidContactId = friendCursor.getLong(0);
                long accountId = friendCursor.getLong(1);
                boolean accountExists = false;
                Cursor accountCursor = getAccount(accountId);
                try {
                    if (accountCursor.moveToFirst()) {
                        accountExists = true;
                    } else {
                        Log.w("PHONEBOOK", TAG
                                + "Found a contact with non-existing accountId: deleting");
                        // Removes the link of this Android contact in the missing account only.
                        unlinkFriend(accountId, androidContactId);
                        ++purged;
                    }
                } finally {
                    if (accountCursor != null) {
                        accountCursor.close();
                    }
                }

                if (accountExists) {
                    // Contact id -2 is the account's user and has no Android contact to look up.
                    if (androidContactId != -2) {
                        boolean contactDeleted = !mContactAccess.isContactExist(
                                ContactAccessFactory.create(mContext, androidContactId));
                        if (contactDeleted) {
                            // Removes this contact's links and statuses in every account, with no
                            // photo restore.
                            unlinkFriend(androidContactId);
                            ++purged;
                        }
                    }
                }
            }
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "purgeDeletedContacts: " + purged
                        + " old linkedContacts purged");
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
    }

    /**
     * Newest first across all accounts and contacts, including the users' own statuses.
     */
    public Cursor getAllStatuses() {
        return mContentResolver.query(StatusColumns.CONTENT_URI,
                StatusColumns.PROJECTION,
                null,
                null,
                "_date DESC");
    }

    /**
     * Excludes the users' own statuses, which are stored with contact id -2.
     */
    public Cursor getStatusesForAndroidContacts() {
        return mContentResolver.query(StatusColumns.CONTENT_URI, StatusColumns.PROJECTION,
                "android_contact_id" + NEQ,
                new String[] {"-2"},
                "_date DESC");
    }

    public Cursor getStatusesForFriendId(long friendId) {
        return mContentResolver.query(StatusColumns.CONTENT_URI, StatusColumns.PROJECTION,
                "friend_id" + EQ, new String[] {String.valueOf(friendId)},
                "_date DESC");
    }

    public Cursor getStatusesForSocialNetworkFriendId(String snFriendId) {
        return mContentResolver.query(StatusColumns.CONTENT_URI, StatusColumns.PROJECTION,
                "sn_friend_id" + EQ, new String[] {snFriendId},
                "_date DESC");
    }

    /**
     * Covers the user of every account, since all of them use contact id -2.
     */
    public Cursor getStatusesForUser() {
        return getStatusesForAndroidContactId(-2L);
    }

    /**
     * Return the user statuses that are not flagged as grouped.
     * 
     * @return cursor on the main fields of a status from the status table and the fields
     *         "display_name" and "photo" from the friend table.
     */
    public Cursor getGroupedStatusesAndFriendForUser() {
        // Rows with grouped null are single posts and the first post of each multi-account group,
        // so each group appears once; group_account_ids lets getSocialNetworkTypesForStatus show
        // all of the group's networks.
        final String[] projection = {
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

        // return all statuses order by date
        return mContentResolver.query(StatusColumns.CONTENT_URI_JOIN_FRIEND,
                    projection,
                    "status.android_contact_id" + EQ + AND + "status.grouped is null",
                    new String[]{"-2"},
                    "_date DESC");
        
    }
    
    /**
     * Unlike the grouped view, this returns every user status of one account, whether or not it is
     * flagged as grouped.
     */
    public Cursor getStatusesAndFriendForUser(long accountId) {
        final String[] projection = {"status._id",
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

        // return all statuses order by date
        return mContentResolver.query(StatusColumns.CONTENT_URI_JOIN_FRIEND,
                    projection,
                    "status.android_contact_id" + EQ + AND + "status.account_id" + EQ,
                    new String[]{"-2", String
                            .valueOf(accountId)},
                    "_date DESC");
    }

    public Cursor getStatusesForUser(long accountId) {
        return mContentResolver.query(StatusColumns.CONTENT_URI, StatusColumns.PROJECTION,
                "android_contact_id" + EQ + AND + "account_id" + EQ,
                new String[] {"-2",
                        String.valueOf(accountId)},
                "_date DESC");
    }

    public Cursor getStatusesForAndroidContactId(long androidContactId) {
        return mContentResolver.query(StatusColumns.CONTENT_URI, StatusColumns.PROJECTION,
                "android_contact_id" + EQ,
                new String[] {String.valueOf(androidContactId)},
                "_date DESC");
    }

    /**
     * The left outer join keeps linked friends that have no statuses; their status text and date
     * come back null.
     */
    public Cursor getStatusesAndAccountsForAndroidContactId(long androidContactId) {
        final String[] projection = {
                "friend.android_contact_id",
                "status._text",
                "status._date",
                "friend.sn_friend_id",
                "sn_account.type",
                "sn_account._id"
        };
        return mContentResolver.query(FriendColumns.CONTENT_URI_JOIN_ACCOUNT_LEFT_OUTER_JOIN_STATUS,
                projection,
                "friend.android_contact_id" + EQ,
                new String[] {String.valueOf(androidContactId)},
                "_date DESC");
    }

    /**
     * Used by insertStatuses to skip statuses already stored when a duplicate check is requested.
     */
    public boolean statusExists(String snStatusId) {
        Cursor statusCursor = mContentResolver.query(StatusColumns.CONTENT_URI,
                new String[] {BaseColumns._ID},
                "sn_status_id" + EQ,
                new String[] {snStatusId}, null);
        try {
            return statusCursor.moveToFirst();
        } finally {
            if (statusCursor != null) {
                statusCursor.close();
            }
        }
    }

    /**
     * Get the Picture of a Status
     * 
     * @param statusId
     *            The id of the status
     * @return The Picture
     */
    public byte[] getStatusPicture(long statusId) {
        // Queries the status by its _id appended to the uri; a missing status gives null.
        Cursor statusCursor = mContentResolver.query(
                ContentUris.withAppendedId(StatusColumns.CONTENT_URI, statusId),
                new String[] {"picture_thumbnail"},
                null,
                null, null);
        try {
            return statusCursor.moveToFirst() ? statusCursor.getBlob(0) : null;
        } finally {
            if (statusCursor != null) {
                statusCursor.close();
            }
        }
    }

    /**
     * Get the Cursor of a Status
     * 
     * @param statusId
     *            The id of the status
     * @return The Cursor
     */
    public Cursor getStatus(long statusId) {
        return mContentResolver.query(
                ContentUris.withAppendedId(StatusColumns.CONTENT_URI, statusId),
                StatusColumns.PROJECTION, null, null, null);
    }

    /**
     * Delete all statuses for a contact of our social network
     * @param snFriendId
     */
    private void deleteStatusesForSocialNetworkFriendId(String snFriendId) {
        mContentResolver.delete(StatusColumns.CONTENT_URI,
                "sn_friend_id" + EQ,
                new String[] {
                    snFriendId
                });
    }

    /**
     * Delete statuses for an android contact in an account
     * @param accountId the id of the account
     * @param androidContactId the id of an android contact
     */
    private void deleteStatusesForAndroidContactId(long accountId,
            long androidContactId) {
        // Clears the statuses of one contact in one account, after that link has been deleted.
        mContentResolver.delete(StatusColumns.CONTENT_URI, 
                "account_id" + EQ + AND + "android_contact_id" + EQ,
                new String[] {
                        String.valueOf(accountId), String.valueOf(androidContactId)
                });
    }

    /**
     * Delete statuses for an android contact
     * @param androidContactId the id of an android contact
     */
    private void deleteStatusesForAndroidContactId(long androidContactId) {
        mContentResolver.delete(StatusColumns.CONTENT_URI,
                "android_contact_id" + EQ,
                new String[] {
                    String.valueOf(androidContactId)
                });
    }

    /**
     * Delete statuses for a linked friend
     * @param friendId the id of the linked friend
     */
    private void deleteStatusesForLinkedFriendId(long friendId) {
        // Deletes by the friend row's _id, which insertStatuses and the user-status inserts store
        // as friend_id.
        mContentResolver.delete(StatusColumns.CONTENT_URI, "friend_id" + EQ,
                new String[] {String.valueOf(friendId)});
    }

    /**
     * Insert status in our table of the friend of our social network
     * @param snFriendId the id of the contact in the social network
     * @param statuses the list of status to add 
     * @param checkForDuplicate to avoid adding a status twice
     */
    private void insertStatuses(String snFriendId, List<Status> statuses, boolean checkForDuplicate) throws SocialNetworkException {
        // Copies the friend row's _id, account id and contact id into every status, so later
        // queries and deletes can filter on any of them; the friend must already be linked,
        // otherwise this throws.
        Cursor linkedFriendCursor = getLinkedFriendForSocialNetworkFriendId(snFriendId);
        try {
            if (linkedFriendCursor.moveToNext()) {
                long linkedFriendId = linkedFriendCursor.getLong(0);
                long accountId = linkedFriendCursor.getLong(1);
                // Type id of the account, stored on each status so its network can be shown
                // without reading the account row.
                int accountType = getAccountType(accountId).getId();
                long androidContactId = linkedFriendCursor.getLong(3);
                for (Status status : statuses) {
                    // With checkForDuplicate off, every status is inserted; refreshUser turns the
                    // check on, while friend refreshes leave it off.
                    if (!checkForDuplicate || !statusExists(status.statusId)) {
                        ContentValues values = new ContentValues();
                        values.put("sn_status_id", status.statusId);
                        values.put("friend_id", linkedFriendId);
                        values.put("sn_friend_id", snFriendId);
                        values.put("android_contact_id", androidContactId);
                        values.put("account_id", accountId);
                        values.put("account_type", accountType);
                        values.put("_text", status.text);
                        values.put("_date", status.date);
                        values.put("comment_count", status.commentCount);
                        values.put("permalink", status.permalink);
                        // Thumbnails are downloaded here, one request per status; a failure leaves
                        // the status without a picture instead of dropping it.
                        if (status.pictureThumbnailUrl != null) {
                            byte[] pictureThumbnail;
                            try {
                                pictureThumbnail = HttpUtils.getAsBytes(
                                        status.pictureThumbnailUrl, null);
                                values.put("picture_thumbnail",
                                        pictureThumbnail);
                            } catch (IOException e) {
                                Log.w("PHONEBOOK", TAG + "Cannot download photo "
                                        + status.pictureThumbnailUrl, e);
                            }
                        }
                        mContentResolver.insert(StatusColumns.CONTENT_URI, values);
                    }
                }
            } else {
                throw new SocialNetworkException(
                        "No linked friend found in database for social network friend id "
                                + snFriendId);
            }
        } finally {
            if (linkedFriendCursor != null) {
                linkedFriendCursor.close();
            }
        }
    }

    /**
     * Stores a status the user just posted as a row of the account's user friend, with a comment
     * count of 0. A passed bitmap goes through ImageTools.scaleDown with 100 and 100 and is then
     * compressed as JPEG at quality 65.
     */
    private void insertUserStatus(long accountId, String statusId, String text, long date,
            Bitmap bitmap, String a_Permalink)
        throws SocialNetworkException {
        Cursor linkedFriendCursor = getLinkedFriendForAndroidContactId(
                accountId, -2L);
        try {
            if (linkedFriendCursor.moveToNext()) {
                long linkedFriendId = linkedFriendCursor.getLong(0);
                String snFriendId = linkedFriendCursor.getString(2);
                ContentValues values = new ContentValues();
                values.put("sn_status_id", statusId);
                values.put("friend_id", linkedFriendId);
                values.put("sn_friend_id", snFriendId);
                values.put("android_contact_id",
                        -2L);
                values.put("account_id", accountId);
                values.put("account_type", getAccountType(accountId).getId());
                values.put("_text", text);
                values.put("_date", date);
                values.put("comment_count", 0);
                values.put("permalink", a_Permalink);
                if (bitmap != null) {
                    Bitmap resizedBitmap = ImageTools.scaleDown(bitmap, 100,
                            100);
                    byte[] resizedBitmapArray = ImageTools.bitmapToByteArray(resizedBitmap,
                            CompressFormat.JPEG, 65);
                    values.put("picture_thumbnail", resizedBitmapArray);
                }
                mContentResolver.insert(StatusColumns.CONTENT_URI, values);
            } else {
                throw new SocialNetworkException(
                        "No linked friend found in database for user and social network account "
                                + accountId);
            }
        } finally {
            if (linkedFriendCursor != null) {
                linkedFriendCursor.close();
            }
        }
    }

    /**
     * Insert a user status posted to several accounts. The first status of the group is not
     * flagged as grouped, hence the "grouped" boolean that is false for the first call and true
     * afterwards.
     * 
     * @param accountId The account id
     * @param statusId The status id
     * @param text The status text
     * @param date The status date
     * @param accountIds The account ids grouped with this status
     * @param grouped Set to false on first entered, true afterwards.
     * @param bitmap The status Picture, can be null
     * @param a_Permalink
     * @throws SocialNetworkException
     */
    private void insertGroupedUserStatus(long accountId, String statusId, String text, long date,
            Set<Long> accountIds, boolean grouped, Bitmap bitmap, String a_Permalink)
        throws SocialNetworkException {
        // Works like insertUserStatus, plus the group columns: group_account_ids lists every
        // account of the post, and grouped is set only after the first insert.
        Cursor linkedFriendCursor = getLinkedFriendForAndroidContactId(accountId,
                -2L);
        try {
            if (linkedFriendCursor.moveToNext()) {
                long linkedFriendId = linkedFriendCursor.getLong(0);
                String snFriendId = linkedFriendCursor.getString(2);
                ContentValues values = new ContentValues();
                values.put("sn_status_id", statusId);
                values.put("friend_id", linkedFriendId);
                values.put("sn_friend_id", snFriendId);
                values.put("android_contact_id",
                        -2L);
                values.put("account_id", accountId);
                values.put("account_type", getAccountType(accountId).getId());
                values.put("_text", text);
                values.put("_date", date);
                values.put("comment_count", 0);
                values.put("permalink", a_Permalink);

                // Only the statuses after the first one of a group are flagged as grouped.
                if (grouped) {
                    values.put("grouped", grouped);
                }
                // collectionToString gives, for example, 4,9, for ids 4 and 9, with a trailing
                // comma.
                values.put("group_account_ids", collectionToString(accountIds));
                if (bitmap != null) {
                    Bitmap resizedBitmap = ImageTools.scaleDown(bitmap, 100,
                            100);
                    byte[] resizedBitmapArray = ImageTools.bitmapToByteArray(resizedBitmap,
                            CompressFormat.JPEG, 65);
                    values.put("picture_thumbnail", resizedBitmapArray);
                }
                mContentResolver.insert(StatusColumns.CONTENT_URI, values);
            } else {
                throw new SocialNetworkException(
                        "No linked friend found in database for user and social network account "
                                + accountId);
            }
        } finally {
            if (linkedFriendCursor != null) {
                linkedFriendCursor.close();
            }
        }
    }

    /**
     * Keeps the mLatestStatusLimit newest statuses of a friend. The cursor is ordered by date,
     * newest first; after moving limit times it rests on the limit-th newest row, and rows with a
     * smaller _id are deleted. Example: with a limit of 10 and 14 rows, the cursor stops on the
     * 10th row and rows with a lower _id go; with 7 rows the loop runs out and nothing is deleted.
     */
    private void purgeOldStatuses(String snFriendId) {
        Cursor statusCursor = getStatusesForSocialNetworkFriendId(snFriendId);
        try {
            for (int i = 0; i < mLatestStatusLimit; ++i) {
                if (!statusCursor.moveToNext()) {
                    return;
                }
            }
            // Column 0 of the status projection, compared against _id in the delete below.
            long oldestStatusId = statusCursor.getLong(0);
            int deleted = mContentResolver.delete(StatusColumns.CONTENT_URI,
                    "sn_friend_id" + EQ + AND + "_id" + LT,
                    new String[] {
                            snFriendId,
                            String.valueOf(oldestStatusId)
                    });
            if (AppConfig.DEBUG)
                Log.d("PHONEBOOK", TAG + "purgeOldStatuses: " + deleted + " old statuses deleted");
        } finally {
            if (statusCursor != null) {
                statusCursor.close();
            }
        }
    }

    public boolean isRetrieveCommentsSupported(long accountId) {
        return getSocialNetworkClient(accountId).isRetrieveCommentsSupported();
    }

    /**
     * Returns an empty immutable list without calling the service when the client reports that
     * comments are unsupported.
     */
    public List<Comment> retrieveComments(long accountId, String snStatusId)
            throws SocialNetworkException {
        SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);
        if (!socialNetworkClient.isRetrieveCommentsSupported()) {
            return Collections.emptyList();
        } else {
            return socialNetworkClient.retrieveComments(snStatusId);
        }
    }

    /**
     * Refresh all infos of all accounts and broadcast the result
     */
    private void doRefreshAccounts() {
        // Stale links are purged first, so no remote calls are made for contacts or accounts that
        // are gone.
        purgeDeletedContacts();
        boolean atLeastOneSuccess = false;
        boolean atLeastOneFail = false;
        long timeRefreshAccounts =  System.currentTimeMillis();
        // Read before any account is refreshed, because linking a user during the refresh sets the
        // stored value to -1 through forceRefreshAccounts.
        long lastTimeRefreshAccounts = loadAndReturnTimeRefresh();

        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "doRefreshAccounts lastTimeRefreshAccounts="
                + lastTimeRefreshAccounts);

        ArrayList<Long> failedAccountIds = new ArrayList<Long>();
        Cursor accountCursor = getAccounts();
        try {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "doRefreshAccounts accountCursor.getCount()="
                    + accountCursor.getCount());
            while (accountCursor.moveToNext()) {
                long accountId = accountCursor.getLong(0);
                SocialNetworkType socialNetworkType = getAccountType(accountId);
                // Accounts of disabled types are skipped and count as neither success nor failure;
                // with no enabled account, the result is ALL.
                if (socialNetworkType.isEnabled()) {
                    // Each account is refreshed on its own, so one failing account does not stop
                    // the others; both catch branches record the failure the same way.
                    try {
                        doRefreshAccount(accountId, false);
                        atLeastOneSuccess = true;
                    } catch (IOSocialNetworkException e) {
                        Log.e("PHONEBOOK", TAG + "refreshAccountsIfNecessary", e);
                        atLeastOneFail = true;
                        failedAccountIds.add(accountId);
                    } catch (Exception e) {
                        Log.e("PHONEBOOK", TAG + "refreshAccountsIfNecessary", e);
                        atLeastOneFail = true;
                        failedAccountIds.add(accountId);
                    }
                }
            }
        } finally {
            if (accountCursor != null) {
                accountCursor.close();
            }
        }
        Intent intent;
        // Failures plus successes give PARTIAL with the failed ids, failures only give NONE, and
        // no failure gives ALL, the only case that updates the stored time.
        if (atLeastOneFail) {
            if (atLeastOneSuccess) {
                intent = new Intent(ACTION_REFRESH_ACCOUNTS_PARTIAL);
                long[] l_ProblemAccounts = new long[failedAccountIds.size()];
                int i = 0;
                for (Long l_AccountId : failedAccountIds) {
                    l_ProblemAccounts[i] = l_AccountId;
                    ++i;
                }
                intent.putExtra(EXTRA_PROBLEM_ACCOUNT_IDS, l_ProblemAccounts);
            } else {
                intent = new Intent(ACTION_REFRESH_ACCOUNTS_NONE);
            }
        } else {
            intent = new Intent(ACTION_REFRESH_ACCOUNTS_ALL);

            // If a refresh had been forced before this run, 0 is stored, which still makes the
            // next check refresh. Otherwise the value is read again, and the run's start time is
            // stored unless a link made during the run set -1. Example: on a first run the stored
            // value starts at 0, linking the user sets -1, the second read sees -1 and leaves it,
            // so the next check refreshes again.
            if (lastTimeRefreshAccounts == -1) {
                updateLastRefreshAccounts(0);
            } else if (loadAndReturnTimeRefresh() != -1) {
                updateLastRefreshAccounts(timeRefreshAccounts);
            }
        }
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "broadcast " + intent);
        mContext.sendBroadcast(intent);
    }

    /**
     * Returns at once if any guarded refresh is running; the flag is cleared in the finally, so an
     * exception does not leave later refreshes blocked.
     */
    public void refreshAccounts() {
        synchronized (REFRESHING) {
            if (mRefreshing) {
                Log.w("PHONEBOOK", TAG
                        + "refreshAccounts refresh already ongoing: returning immediately");
                return;
            } else {
                mRefreshing = true;
            }
        }
        try {
            doRefreshAccounts();
        } finally {
            synchronized (REFRESHING) {
                mRefreshing = false;
            }
        }
    }

    /**
     *  Refresh all accounts of all social network if necessary.
     *  @return true if the refresh is started
     */
    public boolean refreshAccountsIfNecessary() {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshAccountsIfNecessary mLastRefreshAccounts="+loadAndReturnTimeRefresh());
        // Elapsed time since the stored refresh. Example with the default delay of 10,800,000 ms:
        // a refresh stored two hours ago gives 7,200,000, so none is needed; a stored -1 or 0
        // gives at least the current clock value, so a refresh starts.
        long lastRefresh = System.currentTimeMillis() - loadAndReturnTimeRefresh();
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshAccountsIfNecessary lastRefresh="+lastRefresh);
        if (lastRefresh < 0) {
            // Clock has been set forwards and then backwards : refresh
            lastRefresh = mRefreshDelay + 1;
        }
        // An elapsed time equal to the delay still counts as not necessary; that path only
        // broadcasts and returns false.
        if (lastRefresh <= mRefreshDelay) {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshAccountsIfNecessary lastRefresh="
                    + lastRefresh + " ms ago: not refreshing");
            Intent intent = new Intent(ACTION_REFRESH_ACCOUNTS_NOT_NECESSARY);
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "broadcast " + intent);
            mContext.sendBroadcast(intent);
        } else {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshAccountsIfNecessary lastRefresh="
                    + lastRefresh + " ms ago: refreshing");
            // The refresh runs on a low-priority thread and this returns true at once. The ALL,
            // PARTIAL or NONE result arrives later as a broadcast, or not at all if another
            // guarded refresh is already running.
            new LowPriorityThread() {
                @Override
                public void run() {
                    refreshAccounts();
                }
            }.start();
            return true;
        }
        return false;
    }

    /**
     *  Store the refresh time of all accounts in the shared preferences.
     *  @param a_TimeRefreshAccounts
     */    
    private void updateLastRefreshAccounts(long a_TimeRefreshAccounts) {
        // commit writes synchronously, so the value is persisted before the method returns.
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "updateLastRefreshAccounts Set LastRefreshAccounts to " + a_TimeRefreshAccounts);
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(PREF_LAST_REFRESH_ACCOUNTS, a_TimeRefreshAccounts);
        editor.commit();
    }

    /**
     * Force the next refreshAccountsIfNecessary to refresh, whether it is necessary or not
     */
    private void forceRefreshAccounts() {
        // -1 makes the elapsed time in refreshAccountsIfNecessary larger than the current clock
        // value, so the next check refreshes.
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "forceRefreshAccounts Set LastRefreshAccounts to -1");
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(PREF_LAST_REFRESH_ACCOUNTS, -1);
        editor.commit();
    }

    /**
     * Refresh all grouped infos of the user and his contacts for the selected account
     * @param accountId
     * @param purgeDeletedContacts true to purge deleted contacts
     * @throws SocialNetworkException
     */
    private void doRefreshAccount(long accountId, boolean purgeDeletedContacts) throws SocialNetworkException {
        // Refreshes the user first, which also links it on the first run. It then collects every
        // linked friend id of the account and fetches the friends in one call when the client
        // supports it, or one by one otherwise; friends for which the client returns null are left
        // out and not updated.
        SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);
        if (purgeDeletedContacts) {
            purgeDeletedContacts();
        }
        refreshUser(socialNetworkClient, accountId);

        Cursor linkedFriendsCursor = getLinkedFriendsForAccountId(accountId);
        try {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "doRefreshAccount linkedFriendsCursor.getCount()="
                    + linkedFriendsCursor.getCount());
            HashSet<String> snFriendIdsToRetrieve = new HashSet<String>();
            while (linkedFriendsCursor.moveToNext()) {
                // Column 2 is the network friend id; the set removes duplicates.
                snFriendIdsToRetrieve.add(linkedFriendsCursor.getString(2));
            }
            if (!snFriendIdsToRetrieve.isEmpty()) {
                Set<SocialNetworkFriend> retrievedSnFriends;
                if (socialNetworkClient.isRetrieveFriendsWithMultipleIdsSupported()) {
                    retrievedSnFriends = socialNetworkClient.retrieveFriends(snFriendIdsToRetrieve);
                } else {
                    retrievedSnFriends = new HashSet<SocialNetworkFriend>();
                    for (String friendIdToRetrieve : snFriendIdsToRetrieve) {
                        SocialNetworkFriend friend = socialNetworkClient.retrieveFriend(friendIdToRetrieve);
                        if (friend != null) {
                            retrievedSnFriends.add(friend);
                        }
                    }
                }
                for (SocialNetworkFriend retrievedFriend : retrievedSnFriends) {
                    if (!snFriendIdsToRetrieve.contains(retrievedFriend.snFriendId)) {
                        // Unlink the friends returned that were not requested
                        unlinkFriend(retrievedFriend.snFriendId);
                        snFriendIdsToRetrieve.remove(retrievedFriend.snFriendId);
                    }
                }
                // Ids the client did not return stay in the set, so their statuses are still
                // requested and purged.
                refreshFriends(socialNetworkClient, retrievedSnFriends, snFriendIdsToRetrieve);
            }
        } finally {
            if (linkedFriendsCursor != null) {
                linkedFriendsCursor.close();
            }
        }
    }

    /**
     * Same guard as refreshAccounts, but this one purges deleted contacts itself and lets
     * exceptions reach the caller.
     */
    public void refreshAccount(long accountId) throws SocialNetworkException {
        synchronized (REFRESHING) {
            if (mRefreshing) {
                Log.w("PHONEBOOK", TAG
                        + "refreshAccount refresh already ongoing: returning immediately");
                return;
            } else {
                mRefreshing = true;
            }
        }
        try {
            doRefreshAccount(accountId, true);
        } finally {
            synchronized (REFRESHING) {
                mRefreshing = false;
            }
        }
    }

    /**
     * Refresh all info of the selected account
     * @param accountUri
     * @param broadcastResult Broadcast the result of the refresh ALL_ACCOUNT or NOT if errors
     * @throws SocialNetworkException
     */
    public void refreshAccount(Uri accountUri, boolean broadcastResult) throws SocialNetworkException {
        // The broadcast goes out only after refreshAccount returns; when another refresh is
        // running, that call returns at once without an exception.
        try {
            refreshAccount(ContentUris.parseId(accountUri));
            // Broadcast the result REFRESH_ACCOUNTS_ALL
            if (broadcastResult) mContext.sendBroadcast(new Intent(ACTION_REFRESH_ACCOUNTS_ALL));
        } catch (SocialNetworkException e) {
            // otherwises broadcast REFRESH_ACCOUNTS_NONE
            if (broadcastResult) mContext.sendBroadcast(new Intent(ACTION_REFRESH_ACCOUNTS_NONE));
            // Runtime exceptions are not caught here, so only a SocialNetworkException sends NONE.
            throw e;
        }
    }
    /**
     * Refresh all info of the selected account
     * Forward to the complete method without broadcasting the result
     * @param accountUri
     * @throws SocialNetworkException
     */
    public void refreshAccount(Uri accountUri) throws SocialNetworkException {
        refreshAccount(accountUri,false);
    }
    
    /**
     * Refresh all info of the user for the selected account
     * @param accountId
     * @param force Force to refresh the user even if a refresh account is in progress.
     * @throws SocialNetworkException
     */
    public void refreshUser(long accountId, boolean force) throws SocialNetworkException {
        // acquiredFlag records whether this call set mRefreshing, so a forced call running
        // alongside another refresh does not clear that refresh's flag.
        boolean acquiredFlag = false;
        synchronized (REFRESHING) {
            if (mRefreshing) {
                if (!force) {
                    Log.w("PHONEBOOK", TAG
                            + "refreshUser refresh already ongoing: returning immediately");
                    return;
                } else {
                    Log.w("PHONEBOOK", TAG
                            + "refreshUser refresh already ongoing: forcing");
                }
            } else {
                mRefreshing = true;
                acquiredFlag = true;
            }
        }
        try {
            purgeDeletedContacts();
            SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);
            refreshUser(socialNetworkClient, accountId);
        } finally {
            synchronized (REFRESHING) {
                if (acquiredFlag) {
                    mRefreshing = false;
                }
            }
        }
    }
    /**
     * Refresh all info of the user for the selected account
     * Forward to the complete method without forcing
     * @param accountId
     * @throws SocialNetworkException
     */
    public void refreshUser(long accountId) throws SocialNetworkException {
        refreshUser(accountId, false);
    }
    
    /**
     * Refresh all info of the user for the selected account
     * Forward to the complete method without forcing
     * @param accountUri
     * @throws SocialNetworkException
     */
    public void refreshUser(Uri accountUri) throws SocialNetworkException {
        refreshUser(accountUri, false);
    }

    /**
     * Refresh all info of the user for the selected account
     * @param accountUri
     * @param force Force to refresh the user even if a refresh account is in progress.
     * @throws SocialNetworkException
     */
    public void refreshUser(Uri accountUri, boolean force) throws SocialNetworkException {
        refreshUser(ContentUris.parseId(accountUri), force);
    }
    
    /**
     * Ensures the user row exists and, when it already did, updates it from a freshly retrieved
     * profile. It then fetches statuses newer than the stored latest id and date, inserts those
     * not stored yet, records the last one as the newest and trims to the limit.
     */
    private void refreshUser(SocialNetworkClient socialNetworkClient, long accountId)
            throws SocialNetworkException {
        SocialNetworkFriend user = linkUserIfNotAlreadyLinked(socialNetworkClient, accountId);
        if (user == null) { // if the user was already linked
            user = socialNetworkClient.retrieveUser();
            updateLinkedFriend(user);
        }
        updateUserDisplayName(accountId, user.displayName);
        IdAndDate statusIdDate = getLatestStatusIdAndDate(user.snFriendId); 
        List<Status> statuses = socialNetworkClient.retrieveUsersLatestStatuses(
                statusIdDate.id, statusIdDate.date);
        insertStatuses(user.snFriendId, statuses, true);
        if (!statuses.isEmpty()) {
            // The last element is recorded as the newest, which holds when the client lists
            // statuses oldest first.
            Status latest = statuses.get(statuses.size() - 1);
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshUser latest status date="
                    + latest.date + " id="
                    + latest.statusId);
            updateLatestStatusIdDate(user.snFriendId, latest.statusId, latest.date);
        }
        purgeOldStatuses(user.snFriendId);
    }

    /**
     * Refresh all info of all friend of a social network
     * @param socialNetworkClient
     * @param socialNetworkFriends the contacts found in the social network
     * @param snFriendIds the contacts in our social network
     * @throws SocialNetworkException
     */
    private void refreshFriends(SocialNetworkClient socialNetworkClient,
            Set<SocialNetworkFriend> socialNetworkFriends, HashSet<String> snFriendIds)
            throws SocialNetworkException {
        // Profiles are updated first, then since-points are read for every requested id, including
        // ids the client did not return.
        for (SocialNetworkFriend socialNetworkFriend : socialNetworkFriends) {
            updateLinkedFriend(socialNetworkFriend);
        }

        Map<String, IdAndDate> since = getLatestStatusIdAndDate(snFriendIds);
        Map<String, List<Status>> retrievedStatuses;
        // Batch retrieval takes the whole since map; otherwise there is one call per id, and
        // since.get finds an entry for each one because getLatestStatusIdAndDate(Set) fills every
        // id.
        if (socialNetworkClient.isRetrieveLatestStatusesWithMultipleIdsSupported()) {
            retrievedStatuses = socialNetworkClient.retrieveLatestStatuses(since);
        } else {
            retrievedStatuses = new HashMap<String, List<Status>>();
            for (String friendId : snFriendIds) {
                IdAndDate friendSince = since.get(friendId);
                retrievedStatuses.put(friendId,
                        socialNetworkClient.retrieveLatestStatuses(
                                friendId, friendSince.id, friendSince.date));
            }
        }

        for (Map.Entry<String, List<Status>> entry : retrievedStatuses.entrySet()) {
            String snFriendId = entry.getKey();
            List<Status> statuses = entry.getValue();
            insertStatuses(snFriendId, statuses, false);
            if (!statuses.isEmpty()) {
                Status latest = statuses.get(statuses.size() - 1);
                updateLatestStatusIdDate(snFriendId, latest.statusId, latest.date);
            }
        }

        // Purges every requested id, including ids with no new statuses.
        for (String snFriendId : snFriendIds) {
            purgeOldStatuses(snFriendId);
        }
    }

    /**
     * Refresh all infos of the user and  them friend of a contact android
     * @param accountId our id in the social network, -1 for all accounts
     * @param androidContactId the id of the contact android
     * @throws SocialNetworkException
     */
    private void doRefreshFriends(long accountId, long androidContactId) throws SocialNetworkException {
        // With accountId -1, every link of the contact is refreshed; otherwise only its link in
        // that account. An empty result only logs a warning.
        Cursor linkedFriendCursor;
        if (accountId == -1) {
            linkedFriendCursor = getLinkedFriendsForAndroidContactId(androidContactId);
        } else {
            linkedFriendCursor = getLinkedFriendForAndroidContactId(accountId, androidContactId);
        }
        try {
            if (linkedFriendCursor.getCount() == 0) {
                if (accountId == -1) {
                    Log.w("PHONEBOOK", 
                            TAG + "doRefreshFriends: no linked friends found with androidContactId=" + androidContactId);
                } else {
                    Log.w("PHONEBOOK",
                            TAG +"doRefreshFriends: no linked friends found with androidContactId=" + androidContactId + " and accountId="+accountId);
                }
            }
            while (linkedFriendCursor.moveToNext()) {
                // The client comes from each row's own account, so one contact can be refreshed
                // across several networks.
                long acntId = linkedFriendCursor.getLong(1);
                SocialNetworkFriend socialNetworkFriend;
                try {
                    String snFriendId = linkedFriendCursor.getString(2);
                    SocialNetworkClient socialNetworkClient = getSocialNetworkClient(acntId);
                    socialNetworkFriend = socialNetworkClient
                            .retrieveFriend(snFriendId);
                    if (socialNetworkFriend == null) { // if the friend doesn't exist anymore
                        // A friend the service no longer returns is unlinked, which restores the
                        // photo and removes its statuses.
                        unlinkFriend(snFriendId);
                        continue;
                    }
                    updateLinkedFriend(socialNetworkFriend);
                    IdAndDate statusIdDate = getLatestStatusIdAndDate(snFriendId); 
                    List<Status> statuses = socialNetworkClient
                            .retrieveLatestStatuses(snFriendId,
                                    statusIdDate.id, statusIdDate.date);
                    insertStatuses(snFriendId, statuses, false);
                    if (!statuses.isEmpty()) {
                        Status latest = statuses.get(statuses.size() - 1);
                        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "doRefreshFriend latest status date="
                                + latest.date + " id="
                                + latest.statusId);
                        updateLatestStatusIdDate(snFriendId, latest.statusId, latest.date);
                    }
                    purgeOldStatuses(snFriendId);
                } catch (SocialNetworkException e) {
                    // Tags the exception with the failing account before rethrowing; the first
                    // failure stops the remaining rows.
                    e.setAccountId(acntId);
                    throw e;
                }
            }
        } finally {
            if (linkedFriendCursor != null) {
                linkedFriendCursor.close();
            }
        }
    }

    /**
     * Forward to refresh the friend with no social network account specify.
     * @param androidContactId the android contact id
     * @throws SocialNetworkException
     */
    public void refreshFriend(long androidContactId) throws SocialNetworkException {
        // -1 selects the contact's links in every account.
        refreshFriend(-1, androidContactId);
    }

    /**
     * Forward to refresh the friend with no social network account specify.
     * @param androidContactUri the android contact uri
     * @throws SocialNetworkException
     */
    public void refreshFriend(Uri androidContactUri) throws SocialNetworkException {
        refreshFriend(ContentUris.parseId(androidContactUri));
    }

    /**
     *  Refresh all infos of the user and them friend of a contact android
     *  @param accountId our id in the social network
     *  @param androidContactId the id contact of the android contact
     */
    public void refreshFriend(long accountId, long androidContactId) throws SocialNetworkException {
        // Same exclusive guard as refreshAccounts; a skipped call neither throws nor broadcasts.
        synchronized (REFRESHING) {
            if (mRefreshing) {
                Log.w("PHONEBOOK", TAG
                        + "refreshFriend refresh already ongoing: returning immediately");
                return;
            } else {
                mRefreshing = true;
            }
        }
        try {
            doRefreshFriends(accountId, androidContactId);
        } finally {
            synchronized (REFRESHING) {
                mRefreshing = false;
            }
        }
    }

    /**
     * Refresh the friend of a contact android if necessary
     * @param androidContactId the id of the android contact
     */
    public boolean refreshFriendIfNecessary(final long androidContactId) {
        // Decides from the oldest update time among the contact's links; an unlinked contact gets
        // NOT_NECESSARY and false.
        long lastUpdate = 0;
        Cursor friendCursor = getLinkedFriendsForAndroidContactId(androidContactId);
        try {
            if (friendCursor.getCount() < 1) {
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "Contact with androidContactId=" + androidContactId
                            + " is not linked");
                Intent intent = new Intent(ACTION_REFRESH_FRIEND_NOT_NECESSARY);
                if (AppConfig.DEBUG)
                    Log.d("PHONEBOOK", TAG + "broadcast " + intent);
                mContext.sendBroadcast(intent);
                return false;
            }
            //Find smaller update time to determine if it's necessary or not to refresh
            if (friendCursor.moveToFirst()) {
                // Column 10 is read with a default of 0 and the smallest value is kept; the first
                // row is read twice, which does not change the minimum. A link with no stored time
                // gives 0 and so forces a refresh.
                lastUpdate = CursorTools.getLong(friendCursor,
                        10, 0);
                do {
                    lastUpdate = Math.min(lastUpdate,
                            CursorTools.getLong(friendCursor,
                                    10, 0));
                } while (friendCursor.moveToNext());
            }
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }

        // Example with the default delay: links updated one and five hours ago give a minimum of
        // five hours, 18,000,000 ms, which is above 10,800,000, so a refresh starts.
        long lastRefresh = System.currentTimeMillis() - lastUpdate;
        if (lastRefresh < 0) {
            // Clock has been set forwards and then backwards : refresh
            lastRefresh = mRefreshDelay + 1;
        }
        if (lastRefresh <= mRefreshDelay) {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshFriendIfNecessary lastRefresh="
                    + lastRefresh + " ms ago: not refreshing");
            Intent intent = new Intent(ACTION_REFRESH_FRIEND_NOT_NECESSARY);
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "broadcast " + intent);
            mContext.sendBroadcast(intent);
            return false;
        } else {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshFriendIfNecessary lastRefresh=" + lastRefresh
                    + " ms ago: refreshing");
            new LowPriorityThread() {
                @Override
                public void run() {
                    Intent intent;
                    try {
                        // If another refresh holds the flag, refreshFriend returns without doing
                        // any work and the OK result is still sent.
                        refreshFriend(androidContactId);
                        intent = new Intent(ACTION_REFRESH_FRIEND_OK);
                    } catch (IOSocialNetworkException e) {
                        // Network I/O failures get PROBLEM_IO and other network exceptions
                        // PROBLEM_OTHER, both with the account id set by doRefreshFriends; an
                        // exception of any other type gets PROBLEM_OTHER without ids.
                        Log.e("PHONEBOOK", TAG + "refreshFriendIfNecessary", e);
                        intent = new Intent(ACTION_REFRESH_FRIEND_PROBLEM_IO);
                        intent.putExtra(EXTRA_PROBLEM_ACCOUNT_IDS,
                                new long[] {
                                    e.getAccountId()
                                });
                    } catch (SocialNetworkException e) {
                        Log.e("PHONEBOOK", TAG + "refreshFriendIfNecessary", e);
                        intent = new Intent(ACTION_REFRESH_FRIEND_PROBLEM_OTHER);
                        intent.putExtra(EXTRA_PROBLEM_ACCOUNT_IDS,
                                new long[] {
                                    e.getAccountId()
                                });
                    } catch (Exception e) {
                        Log.e("PHONEBOOK", TAG + "refreshFriendIfNecessary", e);
                        intent = new Intent(ACTION_REFRESH_FRIEND_PROBLEM_OTHER);
                    }
                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "broadcast " + intent);
                    mContext.sendBroadcast(intent);
                }
            }.start();
            return true;
        }
    }

    public boolean isRefreshing() {
        synchronized (REFRESHING) {
            return mRefreshing;
        }
    }

    /**
     * Posts through the account's client and stores the returned id and permalink as a user status
     * dated now; an invalid-credentials failure is tagged with the account uri before it is
     * rethrown.
     */
    public void postStatus(long accountId, String statusText) throws SocialNetworkException {
        synchronized (POSTING) {
            mPosting = true;
        }
        try {
            SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);
            int maxLen = socialNetworkClient.getStatusMaxLength();
            String shortStatusText = statusText;
            // Truncation keeps maxLen characters, e.g. a 200 character text with a limit of
            // 140 keeps 140. A text of exactly 140 is sent whole.
            if (statusText.length() > maxLen) {
                shortStatusText = statusText.substring(0, maxLen);
            }
            try {
                Status status = socialNetworkClient.postStatus(shortStatusText);
                insertUserStatus(accountId, status.statusId, shortStatusText, System.currentTimeMillis(), null, status.permalink);
            } catch (InvalidCredentialsSocialNetworkException e) {
                e.setAccount(ContentUris.withAppendedId(AccountColumns.CONTENT_URI, accountId));
                throw e;
            }
        } finally {
            synchronized (POSTING) {
                mPosting = false;
            }
        }
    }

    public void postStatus(Uri accountUri, String statusText) throws SocialNetworkException {
        postStatus(ContentUris.parseId(accountUri), statusText);
    }

    /**
     * A single id goes straight to the single-account path, so no group columns are written. With
     * several ids, accounts are posted in iteration order, and an exception stops the loop,
     * leaving earlier posts sent and stored.
     */
    public void postStatus(Set<Long> accountIds, String statusText) throws SocialNetworkException {
        if (accountIds.size() == 1) {
            postStatus(accountIds.iterator().next(), statusText);
        } else {
            synchronized (POSTING) {
                mPosting = true;
            }
            // False for the first stored status of the group and true for the rest, so the grouped
            // view lists the post once.
            boolean grouped = false;
            try {
                for (long accountId : accountIds) {
                    SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);
                    int maxLen = socialNetworkClient.getStatusMaxLength();
                    String shortStatusText = statusText;
                    if (statusText.length() > maxLen) {
                        shortStatusText = statusText.substring(0, maxLen);
                    }
                    try {
                        Status status = socialNetworkClient.postStatus(shortStatusText);
                        insertGroupedUserStatus(accountId, status.statusId, shortStatusText, System
                                .currentTimeMillis(), accountIds, grouped, null, status.permalink);
                        // Set only after a successful insert, so the group's unflagged row belongs
                        // to the first account that succeeded.
                        grouped = true;
                    } catch (InvalidCredentialsSocialNetworkException e) {
                        e.setAccount(ContentUris.withAppendedId(
                                AccountColumns.CONTENT_URI, accountId));
                        throw e;
                    }
                }
            } finally {
                synchronized (POSTING) {
                    mPosting = false;
                }
            }
        }
    }

    /**
     * The bitmap is compressed as JPEG at quality 65 for the upload, while the original bitmap is
     * passed on for the stored thumbnail.
     */
    public void postPicture(long accountId, Bitmap bitmap, String caption) 
        throws SocialNetworkException {
        synchronized (POSTING) {
            mPosting = true;
        }
        try {
            SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);
            int maxLen = socialNetworkClient.getStatusMaxLength();
            String shortCaption = caption;
            if (caption.length() > maxLen) {
                shortCaption = caption.substring(0, maxLen);
            }
            try {
                Status status = socialNetworkClient.postPicture(
                    ImageTools.bitmapToInputStream(bitmap, CompressFormat.JPEG, 65),
                    "image/jpeg",
                    shortCaption);
                insertUserStatus(accountId, status.statusId, shortCaption, System
                        .currentTimeMillis(), bitmap, status.permalink);
            } catch (InvalidCredentialsSocialNetworkException e) {
                e.setAccount(ContentUris.withAppendedId(AccountColumns.CONTENT_URI, accountId));
                throw e;
            }
        } finally {
            synchronized (POSTING) {
                mPosting = false;
            }
        }
    }
    
    public void postPicture(Set<Long> accountIds, Bitmap bitmap, String caption)
            throws SocialNetworkException {
        // With one account, an account that cannot take pictures falls back to a text post of the
        // caption.
        if (accountIds.size() == 1) {
            long accountId = accountIds.iterator().next();
            if (!isPostPictureSupported(accountId)) {
                postStatus(accountId, caption);
            } else {
                postPicture(accountId, bitmap, caption);
            }
        } else {
            synchronized (POSTING) {
                mPosting = true;
            }
            boolean grouped = false;
            try {
                for (long accountId : accountIds) {
                    final SocialNetworkClient socialNetworkClient =
                        getSocialNetworkClient(accountId);
                    int maxLen = socialNetworkClient.getStatusMaxLength();
                    String shortCaption = caption;
                    if (caption.length() > maxLen) {
                        shortCaption = caption.substring(0, maxLen);
                    }
                    final Status status;
                    // For each account, a network without picture support gets the caption as a
                    // text post, while the stored status still carries the thumbnail.
                    if (!isPostPictureSupported(accountId)) {
                        try {
                            status = socialNetworkClient.postStatus(shortCaption);
                        } catch (InvalidCredentialsSocialNetworkException e) {
                            e.setAccount(ContentUris.withAppendedId(
                                        AccountColumns.CONTENT_URI, accountId));
                            throw e;
                        }
                    } else {
                        try {
                            status = socialNetworkClient.postPicture(
                                ImageTools.bitmapToInputStream(bitmap, CompressFormat.JPEG, 65),
                                "image/jpeg",
                                shortCaption);
                        } catch (InvalidCredentialsSocialNetworkException e) {
                            e.setAccount(ContentUris.withAppendedId(
                                        AccountColumns.CONTENT_URI, accountId));
                            throw e;
                        }
                    }
                    insertGroupedUserStatus(accountId, status.statusId, shortCaption, System
                            .currentTimeMillis(), accountIds, grouped, bitmap, status.permalink);
                    grouped = true;
                }
            } finally {
                synchronized (POSTING) {
                    mPosting = false;
                }
            }
        }
    }

    public int getStatusMaxLength(long accountId) {
        return getSocialNetworkClient(accountId).getStatusMaxLength();
    }

    public boolean isUpdateProfilePhotoSupported(long accountId) {
        return getSocialNetworkClient(accountId).isUpdateProfilePhotoSupported();
    }

    public boolean isPostPictureSupported(long accountId) {
        // postPicture calls this per account; each call goes through the client cache.
        return getSocialNetworkClient(accountId).isPostPictureSupported();
    }

    /**
     * Does nothing when the network has no profile photo support; the stream and its content type
     * are passed through unchanged.
     */
    public void updateProfilePhoto(long accountId, InputStream photoData, String contentType)
            throws SocialNetworkException {
        synchronized (POSTING) {
            mPosting = true;
        }
        try {
            SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);
            if (socialNetworkClient.isUpdateProfilePhotoSupported()) {
                socialNetworkClient.updateProfilePhoto(photoData, contentType);
            }
        } finally {
            synchronized (POSTING) {
                mPosting = false;
            }
        }
    }

    /**
     * Also stores the photo in the user's friend row, but only after the upload has returned
     * without an exception.
     */
    public void updateProfilePhoto(long accountId, Bitmap photo)
            throws SocialNetworkException {
        synchronized (POSTING) {
            mPosting = true;
        }
        try {
            SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);
            if (socialNetworkClient.isUpdateProfilePhotoSupported()) {
                socialNetworkClient.updateProfilePhoto(
                        ImageTools.bitmapToInputStream(photo, CompressFormat.JPEG, 65),
                        "image/jpeg");
                updateUserPhoto(accountId, photo);
            }
        } finally {
            synchronized (POSTING) {
                mPosting = false;
            }
        }
    }

    public boolean isPosting() {
        synchronized (POSTING) {
            return mPosting;
        }
    }

    /**
     * Appends each element followed by a comma, so the result ends with a comma, and an empty
     * collection gives an empty string.
     */
    private static String collectionToString(Collection col) {
        StringBuilder res = new StringBuilder();
        for (Object o : col) {
            res.append(o);
            res.append(",");
        }
        return res.toString();
    }

    /**
     * Return the SocialNetworkType array of the social networks of a status
     * @param statusCursor
     * @return the SocialNetworkType array of the social networks of a status
     */
    public SocialNetworkType[] getSocialNetworkTypesForStatus(Cursor statusCursor) {
        // Throws IllegalArgumentException when the cursor lacks group_account_ids; the cursor must
        // already be positioned on a status row.
        final int indexGroupAccountIds = statusCursor.getColumnIndexOrThrow(
                "group_account_ids");
        final String groupedAccountIds = statusCursor.getString(
                indexGroupAccountIds);
        /*
         * If there's a list of grouped account ids then
         * get it as the account type to display.
         */
        final SocialNetworkType[] types;
        if (groupedAccountIds != null) {
            // split drops the trailing empty string, so 4,9, yields 4 and 9; ids of accounts
            // deleted since posting give null types and are skipped.
            final String[] groupedAccountIdsSplit = groupedAccountIds.split(",");
            final ArrayList<SocialNetworkType> res =
                new ArrayList<SocialNetworkType>(groupedAccountIdsSplit.length);
            for (String groupedAccountId : groupedAccountIdsSplit) {
                SocialNetworkType socialNetworkType = getAccountType(Long
                        .valueOf(groupedAccountId));
                if (socialNetworkType != null) {
                    res.add(socialNetworkType);
                }
            }
            types = res.toArray(new SocialNetworkType[res.size()]);
        } else {
            // An ungrouped status carries only its own account type.
            int indexAccountType = statusCursor.getColumnIndexOrThrow("account_type");
            types = new SocialNetworkType[] {
                    SocialNetworkType.fromId(statusCursor
                            .getInt(indexAccountType))};
        }
        return types;
    }

    /**
     * Launch the default browser to browse the web site of the social network
     * @param a_Context The caller activity context
     * @param a_AccountId The account ID used
     * @param a_SnId The ID of the user
     * @return true if the browser was started
     */
    public static boolean browseSocialNetwork(Context a_Context, long a_AccountId, String a_SnId) {
        // Uses the singleton and the account's client to build the profile url, then opens it with
        // ACTION_VIEW through the given context.
        boolean browsed = false;

        SocialNetworkManager sNetworkManager = SocialNetworkManager
                .getInstance(a_Context);
        Uri uri = Uri.parse(sNetworkManager
                .getPublicProfileUrlForFriendId(a_AccountId, a_SnId));

        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            a_Context.startActivity(intent);
            browsed = true;
        }

        return browsed;
    }

    /**
     * Insert birthday field into Contact. If birthday field already exists,
     * update birthday.
     * 
     * @param androidContactId the ID of Android contact to update/insert
     * @param birthDayDay
     * @param birthDayMonth
     * @param birthDayYear
     */
    private void insertOrUpdateBirthday(long androidContactId,
            Integer birthDayDay, Integer birthDayMonth, Integer birthDayYear)
    {
        // Fields of kind 1024 are looked up on the contact; the first one found gets the new
        // value, and a new field is added only when there is none.
        final String value = ContactAccess.formatBirthday(birthDayYear, birthDayMonth, birthDayDay);
        final ContactHandle oContactHandle = ContactAccessFactory.create(mContext, androidContactId);
        final ContactAccess.ContactFieldsIterator contactFieldsIterator =
                mContactAccess.getFields(oContactHandle, 1024L);
        try {
            if (contactFieldsIterator.hasNext()) {
                final ContactAccess.ContactField contactField = contactFieldsIterator.next();
                contactField.Data1 = value;
                mContactAccess.updateField(contactField);
                return;
            }
        } finally {
            // The iterator is closed before any field is added, including on the early return.
            contactFieldsIterator.close();
        }
        final ContactAccess.ContactField contactField = new ContactAccess.ContactField();
        contactField.Kind = 1024;
        contactField.Data1 = value;
        mContactAccess.addField(oContactHandle, contactField);
    }

    /**
     * A key such as FacebookAPIKey-123 stores its value under 123, the text after the first dash;
     * FacebookAppSecret- keys are split the same way.
     */
    private void loadFacebookConfig(Map<String, String> configParams) {
        mFacebookDefaultApplicationId = configParams.get("FacebookDefaultApplicationId");
        for (Map.Entry<String, String> entry : configParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key.startsWith("FacebookAPIKey-")) {
                String appId = key.substring(key.indexOf("-") + 1);
                mFacebookApiKeys.put(appId, value);
            }
            if (key.startsWith("FacebookAppSecret-")) {
                String appId = key.substring(key.indexOf("-") + 1);
                mFacebookApplicationSecrets.put(appId, value);
            }
        }
    }

    public String getFacebookDefaultApplicationId() {
        return mFacebookDefaultApplicationId;
    }

    public String getFacebookDefaultApiKey() {
        return mFacebookApiKeys.get(mFacebookDefaultApplicationId);
    }

    public String getFacebookDefaultApplicationSecret() {
        return mFacebookApplicationSecrets.get(mFacebookDefaultApplicationId);
    }

    public String getFacebookApiKey(String applicationId) {
        return mFacebookApiKeys.get(applicationId);
    }

    public String getFacebookApplicationSecret(String applicationId) {
        return mFacebookApplicationSecrets.get(applicationId);
    }

    /**
     * Load social network manager configuration parameters.
     * 
     * @param configParams
     *            the configuration parameters
     */
    private void loadConfig(Map<String, String> configParams) {
        // Each setting is applied only when present. PhotoEnabled is on only for the exact text
        // true, and a LatestStatusLimit or RefreshDelay value that is not a number makes parsing
        // throw NumberFormatException out of onCreate.
        if (configParams.containsKey("PhotoEnabled")) {
            setPhotoEnabled("true".equals(configParams.get("PhotoEnabled")));
        }
        if (configParams.containsKey("LatestStatusLimit")) {
            setLatestStatusLimit(Integer.parseInt(configParams.get("LatestStatusLimit")));
        }
        if (configParams.containsKey("RefreshDelay")) {
            setRefreshDelay(Long.parseLong(configParams.get("RefreshDelay")));
        }
    }

    /**
     * Helper that broadcasts an intent to refresh statuses for an android contact 
     * @param contactId The ID of the Android contact to refresh
     */
    public static void refreshFriendIfNecessary(Context context, long contactId) {
        // The broadcast reaches onReceive of a registered instance, which runs
        // refreshFriendIfNecessary on a background thread.
        context.sendBroadcast(new Intent(ACTION_REFRESH_FRIEND).putExtra(EXTRA_CONTACT_ID, contactId));
    }

    /**
     * Requests an accounts refresh by broadcast; ifNecessary chooses between the delay check and
     * an unconditional refresh.
     */
    public static void refreshAccounts(Context context, boolean ifNecessary) {
        context.sendBroadcast(new Intent(ACTION_REFRESH_ACCOUNTS)
                .putExtra(EXTRA_IF_NECESSARY, ifNecessary));
    }

    /**
     * Listens for both request actions; called from onCreate and undone in onDestroy.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_REFRESH_FRIEND);
        filter.addAction(ACTION_REFRESH_ACCOUNTS);
        mContext.registerReceiver(this, filter);
    }

    private void unregisterReceiver() {
        mContext.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, final Intent intent) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onReceive");
        // onReceive runs on the main thread, so the work moves to a low-priority thread because
        // refreshes make network and database calls; onReceive itself returns at once.
        new LowPriorityThread() {
            @Override
            public void run() {
                // Actions are compared ignoring case; a missing contact id extra gives 0.
                if (intent.getAction().equalsIgnoreCase(ACTION_REFRESH_FRIEND)) {
                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG
                            + "onReceive " + ACTION_REFRESH_FRIEND);
                    refreshFriendIfNecessary(intent.getLongExtra(EXTRA_CONTACT_ID, 0));
                } else if (intent.getAction().equalsIgnoreCase(ACTION_REFRESH_ACCOUNTS)) {
                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG
                            + "onReceive " + ACTION_REFRESH_ACCOUNTS);
                    if (intent.getBooleanExtra(EXTRA_IF_NECESSARY, false)) {
                        refreshAccountsIfNecessary();
                    } else {
                        refreshAccounts();
                    }
                }
            }
        }.start();
    }

    @Override
    public ShareObject getShareObject() {
        // Publishes this instance under OBJ_SN_MANAGER for other components.
        return new ShareObject(OBJ_SN_MANAGER, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate(IServiceManager serviceManager, Map<String, String> configParams,
            Map<String, ShareObject> objectsToShare) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreate");
        // Replaces any instance made earlier by getInstance, then sets up the context, resolver
        // and contact access, the receiver and the configuration, in that order.
        sInstance = this;
        mContext = serviceManager.getContext();
        mContentResolver = mContext.getContentResolver();
        mContactAccess = ContactAccessFactory.create(mContext);
        registerReceiver();
        loadConfig(configParams);
        loadFacebookConfig(configParams);
    }

    @Override
    public void onStart(Bundle a_Params) {
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public void onDestroy() {
        // Clears the singleton before unregistering; a later getInstance creates an instance with
        // no receiver and the default config.
        sInstance = null;

        unregisterReceiver();
    }

    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        // Supplies the content provider that stores the accounts, friends and statuses this class
        // queries.
        List<IDatabaseComponent> components = new ArrayList<IDatabaseComponent>(1);
        components.add(new SocialNetworkContentProvider());
        return components;
    }
}
