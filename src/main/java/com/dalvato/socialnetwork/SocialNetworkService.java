/*
 * Keeps a local store of social network accounts, linked friends and statuses in step with the
 * remote networks, and sends the user's statuses, pictures, comments and profile photos through
 * them. Each account row yields one cached SocialNetworkClient; refreshes pull the user, linked
 * friends and new statuses through it and write them with the ContentResolver, copying photos and
 * birthdays onto Android contacts when a link asks for it. A remote call failing with expired
 * credentials is retried once after the credentials are refreshed and stored. The mRefreshing flag
 * lets one refresh run at a time, except a forced user refresh, and results go out as broadcasts.
 */
package com.dalvato.socialnetwork;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.net.Uri;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook2.R;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.socialnetwork.client.Comment;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.SocialNetworkClient;
import com.dalvato.socialnetwork.client.SocialNetworkClientContext;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.Status;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.sync.client.devices.DeviceFactory;
import com.dalvato.tools.ContactPhotoTools;
import com.dalvato.tools.CursorTools;
import com.dalvato.tools.ImageTools;
import com.dalvato.tools.LowPriorityThread;
import com.dalvato.utils.BHttpUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Works both as a service component and as the binder stub that onBind returns. getInstance and
 * onCreate both fill the shared sInstance, but only onCreate registers the broadcast receiver and
 * loads configuration.
 */
public class SocialNetworkService extends ISocialNetworkService.Stub implements IServiceComponent {

    /**
     * Key under which getShareObject publishes this instance to other service components.
     */
    public static final String OBJ_SN_MANAGER = SocialNetworkService.class.getSimpleName();
    private static final String TAG = SocialNetworkService.class.getSimpleName() + " - ";
    private static final String AND = " AND ";
    private static final String EQ = " = ?";
    private static final String LT = " < ?";
    /**
     * Shared instance, set lazily by getInstance, replaced by onCreate and cleared by onDestroy. A
     * getInstance call after onDestroy builds a fresh instance with default settings and no
     * registered receiver.
     */
    private static SocialNetworkService sInstance;
    // Intent actions
    private static final String ACTION_PREFIX = SocialNetworkService.class.getName() + ".";
    /**
     * ACTION_REFRESH_FRIEND extra is "EXTRA_CONTACT_ID"
     */
    public static final String ACTION_REFRESH_FRIEND = ACTION_PREFIX + "ACTION_REFRESH_FRIEND";
    /**
     * Broadcast by refreshFriendIfNecessary when the contact has no linked friend or its least
     * recently updated link is still within mRefreshDelay; nothing is fetched in either case.
     */
    public static final String ACTION_REFRESH_FRIEND_NOT_NECESSARY = ACTION_PREFIX
            + "ACTION_REFRESH_FRIEND_NOT_NECESSARY";
    /**
     * Broadcast from the background thread of refreshFriendIfNecessary whenever refreshFriend
     * returns without throwing.
     */
    public static final String ACTION_REFRESH_FRIEND_OK = ACTION_PREFIX + "ACTION_REFRESH_FRIEND_OK";
    /**
     * Sent when the friend refresh throws IOSocialNetworkException; EXTRA_PROBLEM_ACCOUNT_IDS then
     * holds the single account id that doRefreshFriends tagged the exception with.
     */
    public static final String ACTION_REFRESH_FRIEND_PROBLEM_IO = ACTION_PREFIX + "ACTION_REFRESH_FRIEND_PROBLEM_IO";
    /**
     * Ids of the accounts whose refresh failed
     */
    public static final String EXTRA_PROBLEM_ACCOUNT_IDS = "EXTRA_PROBLEM_ACCOUNT_IDS";
    /**
     * Sent for any other failure of the friend refresh; a SocialNetworkException adds its account
     * id, while any other exception is sent with no extra.
     */
    public static final String ACTION_REFRESH_FRIEND_PROBLEM_OTHER = ACTION_PREFIX
            + "ACTION_REFRESH_FRIEND_PROBLEM_OTHER";
    /**
     * ACTION_REFRESH_ACCOUNTS has boolean extra EXTRA_IF_NECESSARY, which, if
     * true, calls refreshAccountsIfNecessary, or calls refreshAccounts
     */
    public static final String ACTION_REFRESH_ACCOUNTS = ACTION_PREFIX + "ACTION_REFRESH_ACCOUNTS";
    public static final String EXTRA_IF_NECESSARY = "EXTRA_IF_NECESSARY";
    /**
     * Broadcast by refreshAccountsIfNecessary when the last recorded refresh is within
     * mRefreshDelay, in which case no account is contacted.
     */
    public static final String ACTION_REFRESH_ACCOUNTS_NOT_NECESSARY = ACTION_PREFIX
            + "ACTION_REFRESH_ACCOUNTS_NOT_NECESSARY";
    /**
     * Broadcast by doRefreshAccounts when no enabled account failed, which includes the case of no
     * enabled account at all, and by refreshAccount(Uri, true) when it returns normally.
     */
    public static final String ACTION_REFRESH_ACCOUNTS_ALL = ACTION_PREFIX + "ACTION_REFRESH_ACCOUNTS_ALL";
    /**
     * Sent when some accounts failed and others succeeded; EXTRA_PROBLEM_ACCOUNT_IDS lists the
     * failed account ids as a long array.
     */
    public static final String ACTION_REFRESH_ACCOUNTS_PARTIAL = ACTION_PREFIX + "ACTION_REFRESH_ACCOUNTS_PARTIAL";
    /**
     * Sent when at least one account failed and none succeeded; it carries no account ids.
     */
    public static final String ACTION_REFRESH_ACCOUNTS_NONE = ACTION_PREFIX + "ACTION_REFRESH_ACCOUNTS_NONE";
    /**
     * ACTION_CONFIGURE_ACCOUNT has uri of account to configure, and extra EXTRA_SN_TYPE, which is the social network type id
     */
    public static final String ACTION_CONFIGURE_ACCOUNT = ACTION_PREFIX + "ACTION_CONFIGURE_ACCOUNT";
    public static final String EXTRA_SN_TYPE = "EXTRA_SN_TYPE";
    public static final String EXTRA_CONTACT_ID = "EXTRA_CONTACT_ID";
    /**
     * Lock guarding mRefreshing. Every public refresh entry point checks and sets the flag under
     * it, so only one refresh runs at a time and later calls return at once, unless refreshUser is
     * forced.
     */
    private static final Object REFRESHING = new Object();
    /**
     * Lock guarding mPosting. Posting methods raise the flag for their whole duration so isPosting
     * can report it; the flag does not block a second concurrent post.
     */
    private static final Object POSTING = new Object();
    private static final String PREFS_NAME = SocialNetworkService.class.getSimpleName();
    /**
     * Holds -1 after forceRefreshAccounts, 0 after the first fully successful refresh that follows
     * a force, and otherwise the start time of the last fully successful refresh; a missing key
     * reads as 0.
     */
    private static final String PREF_LAST_REFRESH_ACCOUNTS = "PREF_LAST_REFRESH_ACCOUNTS";
    /**
     * Single id for the expired-credentials notification, so a newer notification for another
     * account replaces the earlier one in the notification bar.
     */
    public static final int NOTIFICATION_ID = 4201;
    private static final int DEFAULT_LATEST_STATUS_LIMIT = 10;
    /**
     * Milliseconds between automatic refreshes: 10800000 ms is three hours. The RefreshDelay
     * configuration key overrides it in loadConfig.
     */
    private static final long DEFAULT_REFRESH_DELAY = 10800000L;
    private static final boolean DEFAULT_PHOTO_ENABLED = true;
    private static final boolean DEFAULT_USERS_STATUSES_ENABLED = true;
    /**
     * Client cache keyed by account row id. getSocialNetworkClient fills it and updateAccount
     * empties one entry, so changed credentials lead to a fresh client. Accessed under this
     * object's monitor.
     */
    private final HashMap<Long, SocialNetworkClient> mSocialNetworkClients = new HashMap<Long, SocialNetworkClient>(10);
    /**
     * One SocialNetworkClientContext per network type, shared by every client of that type,
     * including the uncached clients that verifyCredentials builds.
     */
    private final HashMap<SocialNetworkType, SocialNetworkClientContext> mSocialNetworkClientContexts = new HashMap<SocialNetworkType, SocialNetworkClientContext>(
            10);
    private Context mContext;
    private ContentResolver mContentResolver;
    private ContactAccess mContactAccess;
    private SocialNetworkAccess mSocialNetworkAccess;
    /**
     * Number of latest statuses retrieved and saved in database for each friend
     * and user
     */
    private int mLatestStatusLimit = DEFAULT_LATEST_STATUS_LIMIT;
    /**
     * When false, linkFriend and updateLinkedFriend neither download, store nor copy friend
     * photos.
     */
    private boolean mPhotoEnabled = DEFAULT_PHOTO_ENABLED;
    /**
     * Compared with elapsed wall-clock milliseconds by both refreshAccountsIfNecessary and
     * refreshFriendIfNecessary.
     */
    private long mRefreshDelay = DEFAULT_REFRESH_DELAY;
    /**
     * When false, refreshUser still updates the user's profile but skips fetching, storing and
     * trimming the user's own statuses.
     */
    private boolean mUsersStatusesEnabled = DEFAULT_USERS_STATUSES_ENABLED;
    /**
     * True while a refresh holds the slot; read and written only inside synchronized (REFRESHING).
     */
    private boolean mRefreshing;
    private boolean mPosting;
    /**
     * Handles the two actions added in registerReceiver. onReceive runs on the main thread, so the
     * work, which uses the network and the database, moves to a LowPriorityThread. Actions are
     * compared ignoring case and any other action is ignored.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onReceive");
            new LowPriorityThread() {

                @Override
                public void run() {
                    if (intent.getAction().equalsIgnoreCase(ACTION_REFRESH_FRIEND)) {
                        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onReceive " + ACTION_REFRESH_FRIEND);
                        // A missing EXTRA_CONTACT_ID reads as contact id 0.
                        SocialNetworkService.this.refreshFriendIfNecessary(intent.getLongExtra(EXTRA_CONTACT_ID, 0));
                    } else {
                        if (intent.getAction().equalsIgnoreCase(ACTION_REFRESH_ACCOUNTS)) {
                            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onReceive " + ACTION_REFRESH_ACCOUNTS);
                            // An absent extra means a full, unthrottled refresh.
                            boolean ifNecessary = intent.getBooleanExtra(EXTRA_IF_NECESSARY, false);
                            if (ifNecessary) {
                                // This starts yet another thread for the actual refresh, so this
                                // thread only performs the timing check.
                                refreshAccountsIfNecessary();
                            } else {
                                refreshAccounts();
                            }
                        }
                    }
                }
            }.start();
        }

    };
    protected ContactAccess.QueryHandler mQueryHandler;

    /**
     * Lazily builds the shared instance with its context, resolver and data access objects. Unlike
     * onCreate it neither registers the broadcast receiver nor reads configuration, so such an
     * instance runs on the defaults. Synchronized on the class so two first callers receive the
     * same object.
     */
    public static synchronized SocialNetworkService getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SocialNetworkService();
            sInstance.mContext = context;
            sInstance.mContentResolver = context.getContentResolver();
            sInstance.mContactAccess = ContactAccessFactory.create(context);
            sInstance.mSocialNetworkAccess = SocialNetworkAccess.create(context);
        }
        return sInstance;
    }

    private void setLatestStatusLimit(int n) {
        this.mLatestStatusLimit = n;
    }

    private void setPhotoEnabled(boolean b) {
        this.mPhotoEnabled = b;
    }

    private void setRefreshDelay(long refreshDelay) {
        this.mRefreshDelay = refreshDelay;
    }

    private void setUsersStatusesEnabled(boolean b) {
        this.mUsersStatusesEnabled = b;
    }

    /**
     * Reads the timestamp written by updateLastRefreshAccounts or forceRefreshAccounts; it is 0
     * when nothing has been stored yet.
     */
    private long loadAndReturnTimeRefresh() {
        return this.mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(PREF_LAST_REFRESH_ACCOUNTS, 0);
    }

    /**
     * Instantiates the implementation class named by the network type through reflection, so that
     * class needs a public no-argument constructor. A type without an implementation name, a
     * missing class or a failed construction all surface as IllegalArgumentException rather than
     * SocialNetworkException.
     */
    private SocialNetworkClient newSocialNetworkClient(SocialNetworkType socialNetworkType) {
        String socialNetworkClientImplName = socialNetworkType.getSocialNetworkClientImplName();
        if (socialNetworkClientImplName == null) {
            throw new IllegalArgumentException("Unsupported social network type " + socialNetworkType + " "
                    + socialNetworkType.getId());
        }
        try {
            return (SocialNetworkClient) Class.forName(socialNetworkClientImplName).newInstance();
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Could not instanciate social network type " + socialNetworkType + " "
                    + socialNetworkType.getId() + " " + socialNetworkClientImplName, e);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Could not instanciate social network type " + socialNetworkType + " "
                    + socialNetworkType.getId() + " " + socialNetworkClientImplName, e);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unsupported social network type " + socialNetworkType + " "
                    + socialNetworkType.getId() + " " + socialNetworkClientImplName, e);
        }
    }

    /**
     * Returns the cached client or builds one from the account row: the type id becomes a
     * SocialNetworkType, a new instance is created, credentials come from the six credential
     * columns plus the account id column, and init receives the shared per-type context and the
     * status limit. The client stays cached until updateAccount removes it. Synchronized, so
     * concurrent callers for one account share one client.
     */
    public synchronized SocialNetworkClient getSocialNetworkClient(long accountId) {
        SocialNetworkClient res = this.mSocialNetworkClients.get(accountId);
        if (res == null) {
            Cursor cursor = this.mSocialNetworkAccess.getAccount(accountId);
            try {
                // The lookup is by row id, so only the first row matters; no row means the account
                // does not exist.
                if (cursor.moveToNext()) {
                    int accountTypeId = cursor.getInt(SocialNetworkContentProvider.AccountColumns.INDEX_TYPE);
                    SocialNetworkType socialNetworkType = SocialNetworkType.fromId(accountTypeId);
                    res = newSocialNetworkClient(socialNetworkType);
                    Credentials credentials = new Credentials(cursor.getString(SocialNetworkContentProvider.AccountColumns.INDEX_CREDENTIALS1),
                            cursor.getString(SocialNetworkContentProvider.AccountColumns.INDEX_CREDENTIALS2), cursor.getString(SocialNetworkContentProvider.AccountColumns.INDEX_CREDENTIALS3),
                            cursor.getString(SocialNetworkContentProvider.AccountColumns.INDEX_CREDENTIALS4), cursor.getString(SocialNetworkContentProvider.AccountColumns.INDEX_CREDENTIALS5),
                            cursor.getString(SocialNetworkContentProvider.AccountColumns.INDEX_CREDENTIALS6),
                            cursor.getString(SocialNetworkContentProvider.AccountColumns.INDEX_ACCOUNT_ID));
                    res.init(this.mContext, getSocialNetworkClientContext(socialNetworkType), credentials,
                            this.mLatestStatusLimit);
                    this.mSocialNetworkClients.put(accountId, res);
                } else {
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
     * Checks credentials against the network with a throwaway client that is never cached, so it
     * works before any account row has been written.
     */
    public boolean verifyCredentials(SocialNetworkType socialNetworkType, Credentials credentials)
            throws SocialNetworkException {
        SocialNetworkClient res = newSocialNetworkClient(socialNetworkType);
        res.init(this.mContext, getSocialNetworkClientContext(socialNetworkType), credentials, this.mLatestStatusLimit);
        return res.verifyCredentials();
    }

    /**
     * Creates the context the first time a type is seen and keeps it for the life of this
     * instance.
     */
    private synchronized SocialNetworkClientContext getSocialNetworkClientContext(SocialNetworkType socialNetworkType) {
        SocialNetworkClientContext socialNetworkClientContext = this.mSocialNetworkClientContexts
                .get(socialNetworkType);
        if (socialNetworkClientContext == null) {
            socialNetworkClientContext = new SocialNetworkClientContext();
            this.mSocialNetworkClientContexts.put(socialNetworkType, socialNetworkClientContext);
        }
        return socialNetworkClientContext;
    }

    /**
     * Maps a server-side account id to the local row id; the server-id overload of linkFriend
     * treats -1 from this as not found.
     */
    private long getAccountIdForServerId(long serverAccountId) {
        Cursor accountCursor = this.mContentResolver.query(SocialNetworkContentProvider.AccountColumns.CONTENT_URI,
                new String[] { "_id" }, "server_id = ?", new String[] { String.valueOf(serverAccountId) }, null);
        return CursorTools.getFirstLongAndClose(accountCursor, 0);
    }

    /**
     * Builds and caches a client for every stored account just to ask isConnected, so an account
     * whose type has no client implementation makes this throw. Returns an empty set when no
     * account is stored.
     */
    public Set<Long> getAccountsConnected() {
        Cursor accountCursor = this.mSocialNetworkAccess.getAccounts();
        try {
            HashSet<Long> res = new HashSet<Long>(accountCursor.getCount());
            while (accountCursor.moveToNext()) {
                long accountId = accountCursor.getLong(SocialNetworkContentProvider.AccountColumns.INDEX_ID);
                if (getSocialNetworkClient(accountId).isConnected()) {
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
     * Returns the freshly retrieved user only when this call created the user's friend row, and
     * null when that row already exists, which tells refreshUser to fetch and update instead.
     * retrieveUser(null) asks for the full user without a since date.
     */
    private SocialNetworkFriend linkUserIfNotAlreadyLinked(SocialNetworkClient socialNetworkClient, long accountId)
            throws SocialNetworkException {
        SocialNetworkFriend user;
        Cursor friendCursor = this.mSocialNetworkAccess.getUser(accountId);
        try {
            if (!friendCursor.moveToNext()) {
                // user is not yet linked: let's link it
                try {
                    user = socialNetworkClient.retrieveUser(null);
                } catch (CredentialsExpiredSocialNetworkException e) {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
                    }
                    Credentials credentials = socialNetworkClient.refreshCredentials();
                    updateAccount(accountId, credentials);
                    user = socialNetworkClient.retrieveUser(null); // retry
                }
                // Links with downloadPhoto true so the user's photo is stored with the row.
                // linkFriend also marks accounts for a forced refresh, which during
                // doRefreshAccounts keeps that run from recording its start time.
                linkFriend(accountId, SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER, user, true, false, false);
            } else {
                user = null; // user already linked
            }
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
        return user;
    }

    /**
     * The user is stored as a friend row under the reserved ANDROID_CONTACT_ID_USER contact id, so
     * the contact-based lookup serves for the user too.
     */
    public String getPublicProfileUrlForUser(long accountId) {
        return getPublicProfileUrlForAndroidContactId(accountId, SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER);
    }

    /**
     * Drops the cached client before writing, so the next getSocialNetworkClient rebuilds it from
     * the stored credentials. A caller still holding the old client, as every retry path here
     * does, keeps using that object for its retry. Returns the number of rows the provider
     * updated.
     */
    public int updateAccount(Uri accountUri, Credentials credentials) {
        synchronized (this) {
            this.mSocialNetworkClients.remove(ContentUris.parseId(accountUri)); // will force recreation of
                                                                                // SocialNetworkClient
        }
        ContentValues values = new ContentValues();
        values.put("credentials1", credentials.credentials1);
        values.put("credentials2", credentials.credentials2);
        values.put("credentials3", credentials.credentials3);
        values.put("credentials4", credentials.credentials4);
        values.put("credentials5", credentials.credentials5);
        values.put("credentials6", credentials.credentials6);
        // Records the wall-clock time of the credential change in the account row.
        values.put("modified", System.currentTimeMillis());
        return this.mContentResolver.update(accountUri, values, null, null);
    }

    public int updateAccount(long accountId, Credentials credentials) {
        Uri accountUri = ContentUris.withAppendedId(SocialNetworkContentProvider.AccountColumns.CONTENT_URI, accountId);
        return updateAccount(accountUri, credentials);
    }

    /**
     * Same as updateAccount, but also stores the server-side id that getAccountIdForServerId later
     * looks up for the server-id overload of linkFriend.
     */
    public int updateAccountAndServerId(Uri accountUri, Credentials credentials, Long serverAccountId) {
        synchronized (this) {
            this.mSocialNetworkClients.remove(ContentUris.parseId(accountUri)); // will force recreation of
                                                                                // SocialNetworkClient
        }
        ContentValues values = new ContentValues();
        values.put("server_id", serverAccountId);
        values.put("credentials1", credentials.credentials1);
        values.put("credentials2", credentials.credentials2);
        values.put("credentials3", credentials.credentials3);
        values.put("credentials4", credentials.credentials4);
        values.put("credentials5", credentials.credentials5);
        values.put("credentials6", credentials.credentials6);
        values.put("modified", System.currentTimeMillis());
        return this.mContentResolver.update(accountUri, values, null, null);
    }

    /**
     * Fetches the account's whole friend list from the network without touching the database. On
     * expired credentials it refreshes, stores and retries once; a second failure propagates to
     * the caller.
     */
    public Set<SocialNetworkFriend> retrieveFriends(long accountId) throws SocialNetworkException {
        SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);
        try {
            return socialNetworkClient.retrieveFriends();
        } catch (CredentialsExpiredSocialNetworkException e) {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
            Credentials credentials = socialNetworkClient.refreshCredentials();
            updateAccount(accountId, credentials);
            return socialNetworkClient.retrieveFriends(); // retry
        }
    }

    public Set<SocialNetworkFriend> retrieveFriends(Uri accountUri) throws SocialNetworkException {
        return retrieveFriends(ContentUris.parseId(accountUri));
    }

    /**
     * Refreshes the stored row of one retrieved friend, found by sn_friend_id: name, website and
     * server date always, the birthday onto the linked contact when copy_birthday is set, and the
     * photo when photos are enabled. Everything is written in one update at the end, stamping
     * update_date. When no row matches, it logs and returns without writing.
     */
    private void updateLinkedFriend(SocialNetworkFriend friend) {
        ContentValues values = new ContentValues();
        values.put("display_name", friend.displayName);
        values.put("website", friend.website);
        // A null lastUpdate clears the stored server date, so the next refresh asks the network
        // without a since date.
        values.put("server_update_date", friend.lastUpdate == null ? null : friend.lastUpdate.getTime());
        Cursor friendCursor = this.mSocialNetworkAccess.getLinkedFriendForSocialNetworkFriendId(friend.snFriendId);
        try {
            boolean found = friendCursor.moveToFirst();
            if (!found) {
                Log.e("PHONEBOOK", TAG + "updateLinkedFriend could not find friend with id '" + friend.snFriendId
                        + "' - this should never happen, maybe your user/friends don't have stable ids?");
                return;
            }
            long androidContactId = friendCursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_ANDROID_CONTACT_ID);
            boolean copyBirthday = CursorTools.getInt(friendCursor, SocialNetworkContentProvider.FriendColumns.INDEX_COPY_BIRTHDAY, 0) == 1;
            boolean copyPhoto = CursorTools.getInt(friendCursor, SocialNetworkContentProvider.FriendColumns.INDEX_COPY_PHOTO, 0) == 1;
            // The user's own row never receives a birthday, and both day and month must be known;
            // the year may be absent.
            if (androidContactId != SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER && copyBirthday && friend.birthDayDay != null
                    && friend.birthDayMonth != null) {
                insertOrUpdateBirthday(androidContactId, friend.birthDayDay, friend.birthDayMonth, friend.birthDayYear);
            }
            // Inline photo data takes precedence over a url; with neither, the stored photo is
            // left as it is.
            if (this.mPhotoEnabled && (friend.photoUrl != null || friend.photoData != null)) {
                if (friend.photoData != null) {
                    // Photo bytes are kept for the user row or for a friend whose link copies
                    // photos; only the friend case also writes them onto the Android contact.
                    if (androidContactId == SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER || copyPhoto) {
                        values.put("photo", friend.photoData);
                        if (androidContactId != SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER && copyPhoto) {
                            ContactPhotoTools.setContactPhoto(this.mContext, this.mContactAccess, androidContactId,
                                    friend.photoData);
                        }
                    }
                } else {
                    // compare "internal hashcode" of photo url, -1 if first
                    // time
                    int currentHashCode = -1;
                    if (!friendCursor.isNull(SocialNetworkContentProvider.FriendColumns.INDEX_PHOTO_URL_HASHCODE)) {
                        currentHashCode = friendCursor.getInt(SocialNetworkContentProvider.FriendColumns.INDEX_PHOTO_URL_HASHCODE);
                    }

                    // The url's String.hashCode serves as a change marker: a matching stored hash
                    // skips the download. A null column gives -1, which forces the first download
                    // unless the url itself hashes to -1.
                    if (friend.photoUrl.hashCode() == currentHashCode) {
                        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Photo has not changed: not downloading");
                    } else {
                        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Photo has changed: downloading");
                        // The new hash is stored even for rows that skip the download and even
                        // when the download below fails, so the same url is not fetched again on
                        // later refreshes until it changes.
                        values.put("photo_url_hash", friend.photoUrl.hashCode());
                        if (androidContactId == SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER || copyPhoto) {
                            try {
                                byte[] photo = BHttpUtils.getAsBytes(friend.photoUrl, null);
                                // we always save the photo
                                values.put("photo", photo);
                                if (androidContactId != SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER && copyPhoto) {
                                    ContactPhotoTools.setContactPhoto(this.mContext, this.mContactAccess,
                                            androidContactId, photo);
                                }
                            } catch (IOException e) {
                                Log.w("PHONEBOOK", TAG + "Cannot download photo " + friend.photoUrl, e);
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
        // update_date is stamped whether or not anything changed, which restarts the
        // refreshFriendIfNecessary delay for this friend.
        values.put("update_date", System.currentTimeMillis());
        this.mContentResolver.update(SocialNetworkContentProvider.FriendColumns.CONTENT_URI, values,
                "sn_friend_id = ?", new String[] { friend.snFriendId });
    }

    /**
     * @param androidContactId
     *            If androidContactId != -2, friend will be linked to this
     *            Android contact
     */
    public Uri linkFriend(long accountId, long androidContactId, SocialNetworkFriend newFriend, boolean downloadPhoto,
            boolean copyPhotoToContact, boolean copyBirthdayToContact) throws SocialNetworkException {
        // Refuses a second link for the same social network friend id, whichever account or
        // contact holds it, by throwing SocialNetworkException before anything is written.
        Cursor friendCursor = this.mSocialNetworkAccess.getLinkedFriendForSocialNetworkFriendId(newFriend.snFriendId);
        try {
            if (friendCursor.getCount() != 0) {
                throw new SocialNetworkException("Friend with social network friend id '" + newFriend.snFriendId
                        + "' is already linked.");
            }
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("android_contact_id", androidContactId);
        values.put("sn_friend_id", newFriend.snFriendId);
        values.put("display_name", newFriend.displayName);
        values.put("website", newFriend.website);
        values.put("extra_1", newFriend.extra1);
        values.put("extra_2", newFriend.extra2);
        values.put("extra_3", newFriend.extra3);
        values.put("server_update_date", newFriend.lastUpdate == null ? null
                : newFriend.lastUpdate.getTime());
        // Only true flags are written; updateLinkedFriend later treats any value other than 1 as
        // off.
        if (copyBirthdayToContact) {
            values.put("copy_birthday", 1);
        }
        if (copyPhotoToContact) {
            values.put("copy_photo", 1);
        }
        if (this.mPhotoEnabled) {
            // Before taking over a contact's photo, any earlier link that copied photos onto this
            // contact has its backup put back, so the backup read next is the contact's own photo
            // and not the earlier friend's. restorePhoto can later use this backup to undo this
            // link's photo.
            if (androidContactId != SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER && copyPhotoToContact) {
                unlinkAndRestorePhoto(androidContactId);
                byte[] androidPhoto = ContactPhotoTools.getContactPhotoAsByteArray(this.mContext, this.mContactAccess,
                        androidContactId);
                if (androidPhoto != null) {
                    values.put("photo_android_backup", androidPhoto);
                }
            }
            // With downloadPhoto false neither photo nor url hash is stored, so the first
            // updateLinkedFriend finds a -1 hash and downloads.
            if (downloadPhoto && (newFriend.photoUrl != null || newFriend.photoData != null)) {
                if (newFriend.photoData != null) {
                    if (androidContactId == SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER || copyPhotoToContact) {
                        values.put("photo", newFriend.photoData);
                        if (androidContactId != SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER && copyPhotoToContact) {
                            ContactPhotoTools.setContactPhoto(this.mContext, this.mContactAccess, androidContactId,
                                    newFriend.photoData);
                        }
                    }
                } else {
                    // The hash is stored even when the row is not meant to keep the photo,
                    // matching updateLinkedFriend.
                    values.put("photo_url_hash", newFriend.photoUrl.hashCode());
                    if (androidContactId == SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER || copyPhotoToContact) {
                        try {
                            byte[] photo = BHttpUtils.getAsBytes(newFriend.photoUrl, null);
                            // we always save the photo
                            values.put("photo", photo);
                            if (androidContactId != SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER && copyPhotoToContact) {
                                ContactPhotoTools.setContactPhoto(this.mContext, this.mContactAccess, androidContactId,
                                        photo);
                            }
                        } catch (IOException e) {
                            Log.w("PHONEBOOK", TAG + "Cannot download photo " + newFriend.photoUrl, e);
                        }
                    }
                }
            }
        }
        values.put("update_date", System.currentTimeMillis());
        // Marks the account refresh as forced before inserting, so the next
        // refreshAccountsIfNecessary refreshes at once. The returned uri is the new row's uri from
        // the provider.
        forceRefreshAccounts();
        return this.mContentResolver.insert(SocialNetworkContentProvider.FriendColumns.CONTENT_URI, values);
    }

    /**
     * Puts back the photo backed up by the first link on this contact that has copy_photo set;
     * other links are left alone and no link row is changed or removed.
     */
    private void unlinkAndRestorePhoto(long androidContactId) {
        Cursor friendCursor = this.mSocialNetworkAccess.getLinkedFriendsForAndroidContactId(androidContactId);
        try {
            while (friendCursor.moveToNext()) {
                if (CursorTools.getInt(friendCursor, SocialNetworkContentProvider.FriendColumns.INDEX_COPY_PHOTO, 0) == 1) {
                    restorePhoto(friendCursor);
                    return; // normally, we only unlink / restore the photo from one contact
                }
            }
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
    }

    /**
     * Same as the account-id overload, with the id taken from the last path segment of the account
     * uri.
     */
    public Uri linkFriend(Uri accountUri, long androidContactId, SocialNetworkFriend newFriend, boolean downloadPhoto,
            boolean copyPhotoToContact, boolean copyBirthdayToContact) throws SocialNetworkException {
        return linkFriend(ContentUris.parseId(accountUri), androidContactId, newFriend, downloadPhoto,
                copyPhotoToContact, copyBirthdayToContact);
    }

    /**
     * Links by the network's account id and a bare friend id without contacting the network: no
     * name, website or photo is stored, and updateLinkedFriend fills them on the next refresh that
     * retrieves this friend. Unlike the other overload, an existing link only logs a warning and a
     * second row is still inserted. An unknown server account id throws before the insert.
     */
    public Uri linkFriend(long serverAccountId, long androidContactId, String socialNetworkFriendId, boolean copyPhoto,
            boolean copyBirthday, String extra1, String extra2, String extra3) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", new StringBuilder().append(TAG).append("linkFriend serverAccountId=").append(
                    serverAccountId).append(" androidContactId=").append(androidContactId).append(
                    " socialNetworkFriendId=").append(socialNetworkFriendId).append(" copyPhoto=").append(copyPhoto)
                    .append(" copyBirthday=").append(copyBirthday).append(" extra1=").append(extra1).append(" extra2=")
                    .append(extra2).append(" extra3=").append(extra3).toString());
        }
        Cursor friendCursor = this.mSocialNetworkAccess.getLinkedFriendForSocialNetworkFriendId(socialNetworkFriendId);
        try {
            if (friendCursor.getCount() != 0) {
                Log.w("PHONEBOOK", new StringBuilder().append(TAG).append("Friend with social network friend id '")
                        .append(socialNetworkFriendId).append("' is already linked.").toString());
            }
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
        ContentValues values = new ContentValues();
        long accountId = getAccountIdForServerId(serverAccountId);
        if (accountId == -1) {
            throw new SocialNetworkException("Social network with serverId '" + serverAccountId + "', not found.");
        }
        values.put("account_id", accountId);
        values.put("android_contact_id", androidContactId);
        values.put("sn_friend_id", socialNetworkFriendId);
        // Both flags are stored as given, false included, whereas the other overload writes them
        // only when true.
        values.put("copy_photo", copyPhoto);
        values.put("copy_birthday", copyBirthday);
        values.put("extra_1", extra1);
        values.put("extra_2", extra2);
        values.put("extra_3", extra3);
        forceRefreshAccounts();
        Uri res = this.mContentResolver.insert(SocialNetworkContentProvider.FriendColumns.CONTENT_URI, values);
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "linkFriend inserted friend uri=" + res);
        return res;
    }

    /**
     * Writes the row's photo_android_backup onto the row's Android contact; a missing backup is
     * only logged.
     */
    private void restorePhoto(Cursor friendCursor) {
        byte[] oldPhoto = friendCursor.getBlob(SocialNetworkContentProvider.FriendColumns.INDEX_PHOTO_ANDROID_BACKUP);
        if (oldPhoto != null) {
            ContactPhotoTools.setContactPhoto(this.mContext, this.mContactAccess, friendCursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_ANDROID_CONTACT_ID), oldPhoto);
        } else {
            Log.w("PHONEBOOK", TAG + "restorePhoto oldPhoto was null, which is weird");
        }
    }

    @Override
    public String getPublicProfileUrlForFriendId(long accountId, String snFriendId) {
        return getSocialNetworkClient(accountId).getPublicProfileUrl(snFriendId);
    }

    /**
     * Finds this contact's link in this account and asks that account's client for the profile url
     * of the linked friend id; a contact without a link throws IllegalArgumentException.
     */
    public String getPublicProfileUrlForAndroidContactId(long dbAccountId, long androidContactId) {
        Cursor friendCursor = this.mSocialNetworkAccess.getLinkedFriendForAndroidContactId(dbAccountId, androidContactId);
        try {
            if (friendCursor.moveToFirst()) {
                return getSocialNetworkClient(dbAccountId).getPublicProfileUrl(friendCursor.getString(SocialNetworkContentProvider.FriendColumns.INDEX_SN_FRIEND_ID));
            } else {
                throw new IllegalArgumentException("There is no social network friend associated with the android"
                        + " contact id " + androidContactId + " in the account " + dbAccountId);
            }
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
    }

    /**
     * Reads the newest stored status id and date for a friend, which is the since point for status
     * queries; a friend without a row gives a null id and a date of -1.
     */
    private IdAndDate getLatestStatusIdAndDate(String snFriendId) {
        String latestStatusId = null;
        long latestStatusDate = -1;
        Cursor friendCursor = this.mSocialNetworkAccess.getLinkedFriendForSocialNetworkFriendId(snFriendId);
        try {
            if (friendCursor.moveToNext()) {
                latestStatusId = friendCursor.getString(SocialNetworkContentProvider.FriendColumns.INDEX_LATEST_STATUS_ID);
                latestStatusDate = friendCursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_LATEST_STATUS_DATE);
            }
            return new IdAndDate(latestStatusId, latestStatusDate);
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
    }

    /**
     * Returns an entry for every requested id, even an unlinked one, so refreshFriends can look up
     * each friend without a null check. It costs one database query per id.
     */
    public Map<String, IdAndDate> getLatestStatusIdAndDate(Set<String> snFriendIds) {
        HashMap<String, IdAndDate> res = new HashMap<String, IdAndDate>();
        for (String snFriendId : snFriendIds) {
            res.put(snFriendId, getLatestStatusIdAndDate(snFriendId));
        }
        return res;
    }

    /**
     * Records the since point for the next status query; these latest_user_status columns are used
     * for friends as well as for the user.
     */
    private void updateLatestStatusIdDate(String snFriendId, String statusId, long statusDate) {
        ContentValues values = new ContentValues();
        values.put("latest_user_status_id", statusId);
        values.put("latest_user_status_date", statusDate);
        this.mContentResolver.update(SocialNetworkContentProvider.FriendColumns.CONTENT_URI, values,
                "sn_friend_id = ?", new String[] { snFriendId });
    }

    /**
     * Stores the user's display name on the account row and writes the user's social network id
     * into its account_id column.
     */
    private void updateAccountWithUserInfo(long accountId, String userDisplayName, String snFriendId) {
        ContentValues values = new ContentValues();
        values.put("user_display_name", userDisplayName);
        values.put("account_id", snFriendId);
        this.mContentResolver.update(SocialNetworkContentProvider.AccountColumns.CONTENT_URI, values, "_id = ?",
                new String[] { String.valueOf(accountId) });
    }

    /**
     * Stores a profile photo set from this device on the user's friend row, as JPEG at quality 65,
     * and writes the literal string internal in place of a url hash.
     */
    private void updateUserPhoto(long accountId, Bitmap photo) {
        ContentValues values = new ContentValues();
        values.put("photo_url_hash", "internal");
        values.put("photo", ImageTools.bitmapToByteArray(photo, Bitmap.CompressFormat.JPEG, 65));
        this.mContentResolver.update(SocialNetworkContentProvider.FriendColumns.CONTENT_URI, values,
                "account_id = ? AND android_contact_id = ?", new String[] { String.valueOf(accountId), SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER_STR });
    }

    /**
     * Inserts one row per status, copying the friend's row id, account, account type and linked
     * contact into it. With checkForDuplication, statuses whose id already exists are skipped;
     * refreshUser asks for this, the friend refreshes do not. An unlinked friend id throws before
     * any insert.
     */
    private void insertStatuses(String snFriendId, List<Status> statuses, boolean checkForDuplication)
            throws SocialNetworkException {
        Cursor linkedFriendCursor = this.mSocialNetworkAccess.getLinkedFriendForSocialNetworkFriendId(snFriendId);
        try {
            if (!linkedFriendCursor.moveToNext()) {
                throw new SocialNetworkException("No linked friend found in database for social network friend id "
                        + snFriendId);
            }
            long linkedFriendId = linkedFriendCursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_ID);
            long accountId = linkedFriendCursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_ACCOUNT_ID);
            int accountType = this.mSocialNetworkAccess.getAccountType(accountId).getId();
            long androidContactId = linkedFriendCursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_ANDROID_CONTACT_ID);
            for (Status status : statuses) {
                // avoid duplicate 
                if (!checkForDuplication || !this.mSocialNetworkAccess.statusExists(status.statusId)) {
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
                    // A failed thumbnail download is logged and the status is stored without a
                    // thumbnail.
                    if (status.pictureThumbnailUrl != null) {
                        try {
                            byte[] pictureThumbnail = BHttpUtils.getAsBytes(status.pictureThumbnailUrl, null);
                            values.put("picture_thumbnail", pictureThumbnail);
                        } catch (IOException e) {
                            Log.w("PHONEBOOK", TAG + "Cannot download photo " + status.pictureThumbnailUrl, e);
                        }
                    }
                    this.mContentResolver.insert(SocialNetworkContentProvider.StatusColumns.CONTENT_URI, values);
                }
            }
        } finally {
            if (linkedFriendCursor != null) {
                linkedFriendCursor.close();
            }
        }
    }

    /**
     * Stores a status the user just posted under the user's friend row of this account, with zero
     * comments, and moves the since point to it so the next refreshUser asks only for later
     * statuses. A given bitmap is stored as a thumbnail scaled down within a 100 by 100 bound,
     * JPEG at quality 65.
     */
    private void insertUserStatus(long accountId, String statusId, String text, long date, Bitmap bitmap, String permalink)
            throws SocialNetworkException {
        Cursor linkedFriendCursor = this.mSocialNetworkAccess.getLinkedFriendForAndroidContactId(accountId, SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER);
        try {
            if (!linkedFriendCursor.moveToNext()) {
                throw new SocialNetworkException("No linked friend found in database for user and social network account "
                        + accountId);
            }
            long linkedFriendId = linkedFriendCursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_ID);
            String snFriendId = linkedFriendCursor.getString(SocialNetworkContentProvider.FriendColumns.INDEX_SN_FRIEND_ID);
            ContentValues values = new ContentValues();
            values.put("sn_status_id", statusId);
            values.put("friend_id", linkedFriendId);
            values.put("sn_friend_id", snFriendId);
            values.put("android_contact_id", SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER);
            values.put("account_id", accountId);
            values.put("account_type", this.mSocialNetworkAccess.getAccountType(accountId).getId());
            values.put("_text", text);
            values.put("_date", date);
            values.put("comment_count", 0);
            values.put("permalink", permalink);
            if (bitmap != null) {
                Bitmap resizedBitmap = ImageTools.scaleDown(bitmap, 100, 100);
                byte[] resizedBitmapArray = ImageTools.bitmapToByteArray(resizedBitmap, Bitmap.CompressFormat.JPEG, 65);
                values.put("picture_thumbnail", resizedBitmapArray);
            }
            this.mContentResolver.insert(SocialNetworkContentProvider.StatusColumns.CONTENT_URI, values);
            updateLatestStatusIdDate(snFriendId, statusId, date);
        } finally {
            if (linkedFriendCursor != null) {
                linkedFriendCursor.close();
            }
        }
    }

    /**
     * Like insertUserStatus, plus group_account_ids listing every account the same text went to.
     * grouped is written only when true, so in a multi-account post the first account's row lacks
     * it and the others have it.
     */
    private void insertGroupedUserStatus(long accountId, String statusId, String text, long date, Set<Long> accountIds,
            boolean isGrouped, Bitmap bitmap, String permalink) throws SocialNetworkException {
        Cursor linkedFriendCursor = this.mSocialNetworkAccess.getLinkedFriendForAndroidContactId(accountId, SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER);
        try {
            if (!linkedFriendCursor.moveToNext()) {
                throw new SocialNetworkException("No linked friend found in database for user and social network account "
                        + accountId);
            }
            long linkedFriendId = linkedFriendCursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_ID);
            String snFriendId = linkedFriendCursor.getString(SocialNetworkContentProvider.FriendColumns.INDEX_SN_FRIEND_ID);
            ContentValues values = new ContentValues();
            values.put("sn_status_id", statusId);
            values.put("friend_id", linkedFriendId);
            values.put("sn_friend_id", snFriendId);
            values.put("android_contact_id", SocialNetworkContentProvider.ANDROID_CONTACT_ID_USER);
            values.put("account_id", accountId);
            values.put("account_type", this.mSocialNetworkAccess.getAccountType(accountId).getId());
            values.put("_text", text);
            values.put("_date", date);
            values.put("comment_count", 0);
            values.put("permalink", permalink);
            if (isGrouped) {
                values.put("grouped", isGrouped);
            }
            values.put("group_account_ids", collectionToString(accountIds));
            if (bitmap != null) {
                Bitmap resizedBitmap = ImageTools.scaleDown(bitmap, 100, 100);
                byte[] resizedBitmapArray = ImageTools.bitmapToByteArray(resizedBitmap, Bitmap.CompressFormat.JPEG, 65);
                values.put("picture_thumbnail", resizedBitmapArray);
            }
            this.mContentResolver.insert(SocialNetworkContentProvider.StatusColumns.CONTENT_URI, values);
            updateLatestStatusIdDate(snFriendId, statusId, date);
        } finally {
            if (linkedFriendCursor != null) {
                linkedFriendCursor.close();
            }
        }
    }

    /**
     * Keeps the first mLatestStatusLimit rows of the friend's status cursor and deletes this
     * friend's rows whose _id is below the last kept row's. Example with limit 10: with 15 rows
     * the loop stops on the tenth row and rows with a smaller _id go; with 7 rows the eighth move
     * fails and nothing is deleted.
     */
    private void purgeOldStatuses(String snFriendId) {
        Cursor statusCursor = this.mSocialNetworkAccess.getStatusesForSocialNetworkFriendId(snFriendId);
        try {
            for (int i = 0; i < mLatestStatusLimit; i++) {
                if (!statusCursor.moveToNext()) {
                    return; // fewer statuses than the limit: no deletion
                }
            }
            // found the oldest status we need to keep: delete all older statuses for this friend
            long oldestStatusId = statusCursor.getLong(SocialNetworkContentProvider.StatusColumns.INDEX_ID);
            int deleted = this.mContentResolver.delete(SocialNetworkContentProvider.StatusColumns.CONTENT_URI,
                    "sn_friend_id = ? AND _id < ?", new String[] { snFriendId, String.valueOf(oldestStatusId) });
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "purgeOldStatuses: " + deleted + " old statuses deleted");
        } finally {
            if (statusCursor != null) {
                statusCursor.close();
            }
        }
    }

    /**
     * Each capability query builds and caches the account's client on first use, so an unknown
     * account id throws IllegalArgumentException.
     */
    public boolean isCommentsSupported(long accountId) {
        return getSocialNetworkClient(accountId).isCommentsSupported();
    }

    public boolean isPictureCommentsPostingSupported(long accountId) {
        return getSocialNetworkClient(accountId).isPictureCommentsPostingSupported();
    }

    public boolean isUserStatusCommentsSupported(long accountId) {
        return getSocialNetworkClient(accountId).isUserStatusCommentsSupported();
    }

    /**
     * Returns an empty list without any network call when the client does not support comments.
     */
    public List<Comment> retrieveComments(long accountId, Status status) throws SocialNetworkException {
        SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);
        if (!socialNetworkClient.isCommentsSupported()) {
            return Collections.emptyList();
        } else {
            try {
                return socialNetworkClient.retrieveComments(status);
            } catch (CredentialsExpiredSocialNetworkException e) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
                }
                Credentials credentials = socialNetworkClient.refreshCredentials();
                updateAccount(accountId, credentials);
                return socialNetworkClient.retrieveComments(status); // retry
            }
        }
    }

    /**
     * Rebuilds a minimal Status from the stored row, with the network status id, friend id and
     * date but no text, and fetches comments for it; a missing row is logged and gives an empty
     * list.
     */
    public List<Comment> retrieveComments(Uri statusUri) throws SocialNetworkException {
        long accountId;
        String snStatusId;
        String snFriendId;
        long date;
        Cursor statusCursor = this.mSocialNetworkAccess.getStatus(statusUri);
        try {
            if (statusCursor.moveToFirst()) {
                accountId = statusCursor.getLong(SocialNetworkContentProvider.StatusColumns.INDEX_ACCOUNT_ID);
                snStatusId = statusCursor.getString(SocialNetworkContentProvider.StatusColumns.INDEX_SN_STATUS_ID);
                snFriendId = statusCursor.getString(SocialNetworkContentProvider.StatusColumns.INDEX_SN_FRIEND_ID);
                date = statusCursor.getLong(SocialNetworkContentProvider.StatusColumns.INDEX_DATE);
            } else {
                Log.e("PHONEBOOK", TAG + "retrieveComments status with uri=" + statusUri + " cannot be found");
                return Collections.emptyList();
            }
        } finally {
            if (statusCursor != null) {
                statusCursor.close();
            }
        }
        return retrieveComments(accountId, new Status(snStatusId, snFriendId, null, null, date, 0, null));
    }

    /**
     * The account id comes from the caller and not from the status row, so it must be the account
     * the status belongs to. A missing status is logged and nothing is posted.
     */
    public void postComment(long accountId, Uri statusUri, String commentText) throws SocialNetworkException {
        String snFriendId;
        String snStatusId;
        long date;
        Cursor statusCursor = this.mSocialNetworkAccess.getStatus(statusUri);
        try {
            if (statusCursor.moveToFirst()) {
                snFriendId = statusCursor.getString(SocialNetworkContentProvider.StatusColumns.INDEX_SN_FRIEND_ID);
                snStatusId = statusCursor.getString(SocialNetworkContentProvider.StatusColumns.INDEX_SN_STATUS_ID);
                date = statusCursor.getLong(SocialNetworkContentProvider.StatusColumns.INDEX_DATE);

            } else {
                Log.e("PHONEBOOK", TAG + "retrieveComments status with uri=" + statusUri + " cannot be found");
                return;
            }
        } finally {
            if (statusCursor != null) {
                statusCursor.close();
            }
        }
        SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);
        try {
            socialNetworkClient.postComment(new Status(snStatusId, snFriendId, null, null, date, 0, null), commentText);
        } catch (CredentialsExpiredSocialNetworkException e) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
            }
            Credentials credentials = socialNetworkClient.refreshCredentials();
            updateAccount(accountId, credentials);
            socialNetworkClient.postComment(new Status(snStatusId, snFriendId, null, null, date, 0, null), commentText);
        }
    }

    /**
     * Refreshes, one after another, each account whose type is known and enabled, then sends a
     * single result broadcast. Accounts of disabled or unknown type count neither as success nor
     * as failure, so with none enabled the result is ALL. Deleted contacts are purged once here,
     * which is why each account is refreshed with purgeDeletedContacts false.
     */
    private void doRefreshAccounts() {
        this.mSocialNetworkAccess.purgeDeletedContacts();
        boolean atLeastOneSuccess = false;
        boolean atLeastOneFail = false;
        // keep a time before refresh
        long timeRefreshAccounts = System.currentTimeMillis();
        // load last time refresh
        long lastTimeRefreshAccounts = loadAndReturnTimeRefresh();
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "doRefreshAccounts lastTimeRefreshAccounts=" + lastTimeRefreshAccounts);
        }
        ArrayList<Long> failedAccountIds = new ArrayList<Long>();
        Cursor accountCursor = this.mSocialNetworkAccess.getAccounts();
        try {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "doRefreshAccounts accountCursor.getCount()=" + accountCursor.getCount());
            }
            while (accountCursor.moveToNext()) {
                long accountId = accountCursor.getLong(SocialNetworkContentProvider.AccountColumns.INDEX_ID);
                SocialNetworkType socialNetworkType = this.mSocialNetworkAccess.getAccountType(accountId);
                if (socialNetworkType != null && socialNetworkType.isEnabled()) {
                    try {
                        doRefreshAccount(accountId, false);
                        atLeastOneSuccess = true;
                    } catch (IOSocialNetworkException e) {
                        Log.e("PHONEBOOK", TAG + "doRefreshAccounts", e);
                        atLeastOneFail = true;
                        failedAccountIds.add(accountId);
                    } catch (InvalidCredentialsSocialNetworkException e) {
                        Log.e("PHONEBOOK", TAG + "doRefreshAccounts", e);
                        atLeastOneFail = true;
                        showCredentialsExpiredNotification(accountId);
                        failedAccountIds.add(accountId);
                    } catch (Exception e) {
                        Log.e("PHONEBOOK", TAG + "doRefreshAccounts", e);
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
        // send the result
        Intent intent;
        // Failures together with successes give PARTIAL with the failed ids, failures alone give
        // NONE, and no failure gives ALL. Example: accounts 3 and 7 enabled and 7 throws, so
        // PARTIAL carries the array [7].
        if (atLeastOneFail) {
            if (atLeastOneSuccess) {
                intent = new Intent(ACTION_REFRESH_ACCOUNTS_PARTIAL);
                long[] failedAccountIdLongs = new long[failedAccountIds.size()];
                int i = 0;
                for (Long failedAccountId : failedAccountIds) {
                    failedAccountIdLongs[i++] = failedAccountId;
                }
                intent.putExtra(EXTRA_PROBLEM_ACCOUNT_IDS, failedAccountIdLongs);
            } else {
                intent = new Intent(ACTION_REFRESH_ACCOUNTS_NONE);
            }
        } else {
            // With -1 stored at the start, writing 0 leaves refreshAccountsIfNecessary seeing the
            // whole epoch as elapsed, so the next timed check refreshes again and only a later
            // successful run records a real time.
            intent = new Intent(ACTION_REFRESH_ACCOUNTS_ALL);
            // if refresh has not problems
            if (lastTimeRefreshAccounts == -1) {
                // Right now, we make no diff
                // between -1 (immediatly after
                // configuration) and successful refresh so we need to eliminate
                // the first refresh case without compromising a possible
                // forceRefresh when call a preferences activity
                updateLastRefreshAccounts(0);
            } else {
                // Read again because linkFriend, for instance while linking the user during this
                // run, may have stored -1 anew; the forced state then stays and the start time is
                // not recorded. Example: 5000 stored, run starts at 9000, nothing forced, so 9000
                // is written.
                if (loadAndReturnTimeRefresh() != -1) {
                    updateLastRefreshAccounts(timeRefreshAccounts);
                }
            }
        }
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "broadcast " + intent);
        this.mContext.sendBroadcast(intent);
    }

    /**
     * Runs doRefreshAccounts on the calling thread. When another refresh holds the flag it returns
     * at once without any broadcast. The flag is cleared in finally so an exception does not leave
     * later refreshes blocked.
     */
    public void refreshAccounts() {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshAccounts");
        synchronized (REFRESHING) {
            if (this.mRefreshing) {
                Log.w("PHONEBOOK", TAG + "refreshAccounts refresh already ongoing: returning immediately");
                return;
            }
            this.mRefreshing = true;
        }
        try {
            doRefreshAccounts();
        } finally {
            synchronized (REFRESHING) {
                this.mRefreshing = false;
            }
        }
    }

    /**
     * Update the statuses and save them into the database if necessary.
     * 
     * @return true if refresh must be done or false if not.
     */
    public boolean refreshAccountsIfNecessary() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "refreshAccountsIfNecessary mLastRefreshAccounts=" + loadAndReturnTimeRefresh());
        }
        // Elapsed time since the stored timestamp. A stored -1 or 0 makes this about the current
        // epoch time, far above any delay, so a forced or first refresh always runs. Example with
        // the default delay: stored time two hours ago gives 7200000, not above 10800000, so
        // nothing is refreshed.
        long lastRefresh = System.currentTimeMillis() - loadAndReturnTimeRefresh();
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshAccountsIfNecessary lastRefresh=" + lastRefresh);
        if (lastRefresh < 0) { // system date has changed
            lastRefresh = mRefreshDelay + 1; // force refresh
        }
        if (lastRefresh <= mRefreshDelay) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "refreshAccountsIfNecessary lastRefresh=" + lastRefresh
                        + " ms ago: not refreshing");
            }
            Intent intent = new Intent(ACTION_REFRESH_ACCOUNTS_NOT_NECESSARY);
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "broadcast " + intent);
            this.mContext.sendBroadcast(intent);
            return false;
        }
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "refreshAccountsIfNecessary lastRefresh=" + lastRefresh + " ms ago: refreshing");
        }
        // The refresh runs on a background thread and true is returned before it finishes; its
        // outcome arrives as the doRefreshAccounts broadcast, or not at all when another refresh
        // was already running.
        new LowPriorityThread() {

            @Override
            public void run() {
                refreshAccounts();
            }
        }.start();
        return true;
    }

    /**
     * commit writes synchronously, so the value is stored before doRefreshAccounts sends its
     * broadcast.
     */
    private void updateLastRefreshAccounts(long timeRefreshAccounts) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "updateLastRefreshAccounts Set LastRefreshAccounts to " + timeRefreshAccounts);
        }
        SharedPreferences sharedPreferences = this.mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(PREF_LAST_REFRESH_ACCOUNTS, timeRefreshAccounts);
        editor.commit();
    }

    /**
     * Marks the accounts as needing a refresh.
     */
    private void forceRefreshAccounts() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "forceRefreshAccounts Set LastRefreshAccounts to -1");
        }
        SharedPreferences sharedPreferences = this.mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // -1 is the marker that doRefreshAccounts checks before and after a run, and it makes the
        // elapsed time in refreshAccountsIfNecessary exceed any delay.
        editor.putLong(PREF_LAST_REFRESH_ACCOUNTS, -1);
        editor.commit();
    }

    /**
     * Refreshes the user first, then gathers every linked friend of the account with its stored
     * server update date, or null when never set, so the client can skip unchanged friends.
     * Friends come from one multi-id call when supported, otherwise one call per friend. The
     * retrieved friends and the requested ids then go to refreshFriends.
     */
    private void doRefreshAccount(long accountId, boolean purgeDeletedContacts) throws SocialNetworkException {
        SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);
        if (purgeDeletedContacts) {
            this.mSocialNetworkAccess.purgeDeletedContacts();
        }
        // Runs even when the account has no linked friends, and an exception here skips the friend
        // refresh for this account.
        refreshUser(socialNetworkClient, accountId);
        Cursor linkedFriendsCursor = this.mSocialNetworkAccess.getLinkedFriendsForAccountId(accountId);
        try {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "doRefreshAccount linkedFriendsCursor.getCount()="
                        + linkedFriendsCursor.getCount());
            }
            HashMap<String, Date> snFriendIdsToRetrieve = new HashMap<String, Date>();
            while (linkedFriendsCursor.moveToNext()) {
                Date serverUpdateDate = null;
                if (!linkedFriendsCursor.isNull(SocialNetworkContentProvider.FriendColumns.INDEX_SERVER_UPDATE_DATE)) {
                    serverUpdateDate = new Date(linkedFriendsCursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_SERVER_UPDATE_DATE));
                }
                snFriendIdsToRetrieve.put(linkedFriendsCursor.getString(SocialNetworkContentProvider.FriendColumns.INDEX_SN_FRIEND_ID), serverUpdateDate);
            }
            if (!snFriendIdsToRetrieve.isEmpty()) { // only when there are linked friends
                Set<SocialNetworkFriend> retrievedSnFriends;
                if (socialNetworkClient.isRetrieveFriendsWithMultipleIdsSupported()) {
                    try {
                        retrievedSnFriends = socialNetworkClient.retrieveFriends(snFriendIdsToRetrieve);
                    } catch (CredentialsExpiredSocialNetworkException e) {
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
                        }
                        Credentials credentials = socialNetworkClient.refreshCredentials();
                        updateAccount(accountId, credentials);
                        retrievedSnFriends = socialNetworkClient.retrieveFriends(snFriendIdsToRetrieve); // retry
                    }
                } else {
                    retrievedSnFriends = new HashSet<SocialNetworkFriend>();
                    for (Map.Entry<String, Date> entry : snFriendIdsToRetrieve.entrySet()) {
                        final String friendIdToRetrieve = entry.getKey();
                        SocialNetworkFriend friend;
                        try {
                            friend = socialNetworkClient.retrieveFriend(friendIdToRetrieve, entry.getValue());
                        } catch (CredentialsExpiredSocialNetworkException e) {
                            if (AppConfig.DEBUG) {
                                Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
                            }
                            Credentials credentials = socialNetworkClient.refreshCredentials();
                            updateAccount(accountId, credentials);
                            friend = socialNetworkClient.retrieveFriend(friendIdToRetrieve, entry.getValue()); // retry
                        }
                        // A friend returned as null stays linked here, unlike in doRefreshFriends
                        // where it is unlinked; it gets no profile update, although its statuses
                        // are still requested in refreshFriends.
                        if (friend != null) {
                            retrievedSnFriends.add(friend);
                        }
                    }
                }
                // unlink retrieved friends that were not requested
                for (SocialNetworkFriend retrievedFriend : retrievedSnFriends) {
                    if (!snFriendIdsToRetrieve.keySet().contains(retrievedFriend.snFriendId)) {
                        this.mSocialNetworkAccess.unlinkFriendId(retrievedFriend.snFriendId);
                        snFriendIdsToRetrieve.remove(retrievedFriend.snFriendId);
                    }
                }
                refreshFriends(accountId, socialNetworkClient, retrievedSnFriends, snFriendIdsToRetrieve.keySet());
            }
        } finally {
            if (linkedFriendsCursor != null) {
                linkedFriendsCursor.close();
            }
        }
    }

    /**
     * Refreshes one account whatever its type's enabled state and the timing, purging deleted
     * contacts first. It returns quietly when another refresh holds the flag and, unlike
     * doRefreshAccounts, lets exceptions reach the caller.
     */
    public void refreshAccount(long accountId) throws SocialNetworkException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshAccount accountId=" + accountId);
        synchronized (REFRESHING) {
            if (this.mRefreshing) {
                Log.w("PHONEBOOK", TAG + "refreshAccount refresh already ongoing: returning immediately");
                return;
            }
            this.mRefreshing = true;
        }
        try {
            doRefreshAccount(accountId, true);
        } finally {
            synchronized (REFRESHING) {
                this.mRefreshing = false;
            }
        }
    }

    public void refreshAccount(Uri accountUri) throws SocialNetworkException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshAccount accountUri=" + accountUri);
        refreshAccount(accountUri, false);
    }

    /**
     * A call skipped because another refresh holds the flag returns normally, so ALL is still
     * broadcast when asked. A SocialNetworkException is rethrown after the NONE broadcast; any
     * other exception sends nothing.
     */
    public void refreshAccount(Uri accountUri, boolean sendBroadcast) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "refreshAccount accountUri=" + accountUri);
        }
        try {
            refreshAccount(ContentUris.parseId(accountUri));
            if (sendBroadcast) {
                this.mContext.sendBroadcast(new Intent(ACTION_REFRESH_ACCOUNTS_ALL));
            }
        } catch (SocialNetworkException ex) {
            if (sendBroadcast) {
                this.mContext.sendBroadcast(new Intent(ACTION_REFRESH_ACCOUNTS_NONE));
            }
            throw ex;
        }
    }

    public void refreshUser(long accountId, boolean forced) throws SocialNetworkException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshUser accountId=" + accountId + " force=" + forced);
        // Records whether another refresh already held the flag, so the finally block only clears
        // a flag that this call set.
        final boolean ongoing;
        synchronized (REFRESHING) {
            ongoing = this.mRefreshing;
            if (ongoing) {
                // A forced call runs even while another refresh holds the flag, and leaves the
                // flag to that refresh.
                if (forced) {
                    Log.w("PHONEBOOK", TAG + "refreshUser refresh already ongoing: forcing");
                } else {
                    Log.w("PHONEBOOK", TAG + "refreshUser refresh already ongoing: returning immediately");
                    return;
                }
            }
            this.mRefreshing = true;
        }
        try {
            // Deleted contacts are purged before the user refresh, as refreshAccount does.
            this.mSocialNetworkAccess.purgeDeletedContacts();
            SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);
            refreshUser(socialNetworkClient, accountId);
        } finally {
            synchronized (REFRESHING) {
                if (!ongoing) {
                    this.mRefreshing = false;
                }
            }
        }
    }

    public void refreshUser(long accountId) throws SocialNetworkException {
        refreshUser(accountId, false);
    }

    public void refreshUser(Uri accountUri) throws SocialNetworkException {
        refreshUser(accountUri, false);
    }

    public void refreshUser(Uri accountUri, boolean forced) throws SocialNetworkException {
        refreshUser(ContentUris.parseId(accountUri), forced);
    }

    /**
     * Links the user on first sight; otherwise fetches the user since the stored server date and
     * updates the row. Then it stores the display name on the account and, when user statuses are
     * enabled, fetches statuses after the stored since point, inserts them, advances the since
     * point and trims old ones.
     */
    private void refreshUser(SocialNetworkClient socialNetworkClient, long accountId) throws SocialNetworkException {
        SocialNetworkFriend user;
        user = linkUserIfNotAlreadyLinked(socialNetworkClient, accountId);
        if (user == null) {
            // get the "last modified date" of the user in database to avoid repeated retrieval of all the user data when the user has not changed
            long serverUpdateDate = CursorTools.getFirstLongAndClose(this.mSocialNetworkAccess.getUser(accountId), SocialNetworkContentProvider.FriendColumns.INDEX_SERVER_UPDATE_DATE);
            try {
                // A -1 from getFirstLongAndClose is passed as no since date, so the client returns
                // the full user.
                user = socialNetworkClient.retrieveUser(serverUpdateDate == -1 ? null : new Date(serverUpdateDate));
            } catch (CredentialsExpiredSocialNetworkException e) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
                }
                Credentials credentials = socialNetworkClient.refreshCredentials();
                updateAccount(accountId, credentials);
                user = socialNetworkClient.retrieveUser(serverUpdateDate == -1 ? null : new Date(serverUpdateDate)); // retry
            }
            updateLinkedFriend(user);
        }
        updateAccountWithUserInfo(accountId, user.displayName, user.snFriendId);
        if (this.mUsersStatusesEnabled) {
            IdAndDate statusIdDate = getLatestStatusIdAndDate(user.snFriendId);
            List<Status> statuses;
            try {
                statuses = socialNetworkClient.retrieveUsersNewStatuses(statusIdDate.id, statusIdDate.date);
            } catch (CredentialsExpiredSocialNetworkException e) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
                }
                Credentials credentials = socialNetworkClient.refreshCredentials();
                updateAccount(accountId, credentials);
                statuses = socialNetworkClient.retrieveUsersNewStatuses(statusIdDate.id, statusIdDate.date); // retry
            }
            // Statuses whose network id is already stored are skipped here, whereas the friend
            // refresh paths insert without that check.
            insertStatuses(user.snFriendId, statuses, true);
            if (!statuses.isEmpty()) {
                // The last element of the returned list is taken as the latest; an empty list
                // leaves the since point where it was.
                Status latest = statuses.get(statuses.size() - 1);
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "refreshUser latest status date=" + latest.date + " id=" + latest.statusId);
                }
                updateLatestStatusIdDate(user.snFriendId, latest.statusId, latest.date);
            }
            purgeOldStatuses(user.snFriendId);
        }
    }

    /**
     * Updates each retrieved friend's row, then fetches new statuses for every requested id from
     * its own since point, in one call when the client supports it or one call per friend. The
     * since point moves to each list's last element, and every requested friend is trimmed to the
     * status limit, even one with nothing new.
     */
    private void refreshFriends(long accountId, SocialNetworkClient socialNetworkClient, Set<SocialNetworkFriend> snFriends,
            Set<String> snFriendIds) throws SocialNetworkException {
        for (SocialNetworkFriend friend : snFriends) {
            updateLinkedFriend(friend);
        }
        Map<String, IdAndDate> since = getLatestStatusIdAndDate(snFriendIds);
        Map<String, List<Status>> retrievedStatuses;
        if (socialNetworkClient.isRetrieveNewStatusesWithMultipleIdsSupported()) {
            try {
                retrievedStatuses = socialNetworkClient.retrieveNewStatuses(since);
            } catch (CredentialsExpiredSocialNetworkException e) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
                }
                Credentials credentials = socialNetworkClient.refreshCredentials();
                updateAccount(accountId, credentials);
                retrievedStatuses = socialNetworkClient.retrieveNewStatuses(since); // retry
            }
        } else {
            retrievedStatuses = new HashMap<String, List<Status>>();
            for (String friendId : snFriendIds) {
                // Never null, because getLatestStatusIdAndDate(Set) creates an entry for every id.
                IdAndDate friendSince = since.get(friendId);
                try {
                    retrievedStatuses.put(friendId, socialNetworkClient.retrieveNewStatuses(friendId, friendSince.id,
                            friendSince.date));
                } catch (CredentialsExpiredSocialNetworkException e) {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
                    }
                    Credentials credentials = socialNetworkClient.refreshCredentials();
                    updateAccount(accountId, credentials);
                    retrievedStatuses.put(friendId, socialNetworkClient.retrieveNewStatuses(friendId, friendSince.id,
                            friendSince.date)); // retry
                }
            }
        }
        for (Map.Entry<String, List<Status>> entry : retrievedStatuses.entrySet()) {
            String snFriendId = entry.getKey();
            List<Status> statuses = entry.getValue();
            // A friend id in the result without a linked row makes insertStatuses throw, which
            // ends the refresh of the rest of the account.
            insertStatuses(snFriendId, statuses, false);
            if (!statuses.isEmpty()) {
                Status latest = statuses.get(statuses.size() - 1);
                updateLatestStatusIdDate(snFriendId, latest.statusId, latest.date);
            }
        }
        for (String snFriendId : snFriendIds) {
            purgeOldStatuses(snFriendId);
        }
    }

    /**
     * Refreshes the friends linked to one contact: every account's link when accountId is -1,
     * otherwise the one link in that account, each through its own account's client. A friend the
     * network no longer returns is unlinked; the others get a profile update, new statuses and
     * trimming. The first failure stops the loop.
     */
    private void doRefreshFriends(long accountId, long dbContactId) throws SocialNetworkException {
        Cursor linkedFriendCursor;
        if (accountId == -1) {
            linkedFriendCursor = this.mSocialNetworkAccess.getLinkedFriendsForAndroidContactId(dbContactId);
        } else {
            linkedFriendCursor = this.mSocialNetworkAccess.getLinkedFriendForAndroidContactId(accountId, dbContactId);
        }
        try {
            // A contact without links is only logged; the loop then has nothing to do and the call
            // succeeds.
            if (linkedFriendCursor.getCount() == 0) {
                if (accountId == -1) {
                    Log.w("PHONEBOOK", new StringBuilder().append(TAG).append(
                            "doRefreshFriends: no linked friends found with androidContactId=").append(dbContactId)
                            .toString());
                } else {
                    Log.w("PHONEBOOK", new StringBuilder().append(TAG).append(
                            "doRefreshFriends: no linked friends found with androidContactId=").append(dbContactId).append(
                            " and accountId=").append(accountId).toString());
                }
            }
            while (linkedFriendCursor.moveToNext()) {
                final long acntId = linkedFriendCursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_ACCOUNT_ID);
                try {
                    final String snFriendId = linkedFriendCursor.getString(SocialNetworkContentProvider.FriendColumns.INDEX_SN_FRIEND_ID);
                    Date serverUpdateDate = null;
                    if (!linkedFriendCursor.isNull(SocialNetworkContentProvider.FriendColumns.INDEX_SERVER_UPDATE_DATE)) {
                        serverUpdateDate = new Date(linkedFriendCursor.getLong(SocialNetworkContentProvider.FriendColumns.INDEX_SERVER_UPDATE_DATE));
                    }
                    SocialNetworkClient socialNetworkClient = getSocialNetworkClient(acntId);
                    SocialNetworkFriend friend;
                    try {
                        friend = socialNetworkClient.retrieveFriend(snFriendId, serverUpdateDate);
                    } catch (CredentialsExpiredSocialNetworkException e) {
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
                        }
                        Credentials credentials = socialNetworkClient.refreshCredentials();
                        updateAccount(acntId, credentials);
                        friend = socialNetworkClient.retrieveFriend(snFriendId, serverUpdateDate); // retry
                    }
                    if (friend == null) {
                        // the friend is missing from the social network: unlink it
                        this.mSocialNetworkAccess.unlinkFriendId(snFriendId);
                    } else {
                        updateLinkedFriend(friend);
                        IdAndDate statusIdDate = getLatestStatusIdAndDate(snFriendId);
                        List<Status> statuses;
                        try {
                            statuses = socialNetworkClient.retrieveNewStatuses(snFriendId, statusIdDate.id,
                                    statusIdDate.date);
                        } catch (CredentialsExpiredSocialNetworkException e) {
                            if (AppConfig.DEBUG) {
                                Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
                            }
                            Credentials credentials = socialNetworkClient.refreshCredentials();
                            updateAccount(acntId, credentials);
                            statuses = socialNetworkClient.retrieveNewStatuses(snFriendId, statusIdDate.id,
                                    statusIdDate.date); // retry
                        }
                        insertStatuses(snFriendId, statuses, false);
                        if (!statuses.isEmpty()) {
                            Status latest = statuses.get(statuses.size() - 1);
                            if (AppConfig.DEBUG) {
                                Log.d("PHONEBOOK", TAG + "doRefreshFriend latest status date=" + latest.date + " id="
                                        + latest.statusId);
                            }
                            updateLatestStatusIdDate(snFriendId, latest.statusId, latest.date);
                        }
                        purgeOldStatuses(snFriendId);
                    }
                } catch (SocialNetworkException e) {
                    // The account id is attached here because refreshFriendIfNecessary puts the
                    // exception's account id into its problem broadcast.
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
     * Refreshes the contact across every account it is linked in.
     */
    public void refreshFriend(long dbContactId) throws SocialNetworkException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshFriend androidContactId=" + dbContactId);
        refreshFriend(-1, dbContactId);
    }

    public void refreshFriend(Uri androidContactUri) throws SocialNetworkException {
        refreshFriend(ContentUris.parseId(androidContactUri));
    }

    /**
     * @param accountId
     *            -1 for all the accounts the contact is linked with
     * @param dbContactId
     *            the Android contact id
     * @throws SocialNetworkException
     */
    public void refreshFriend(long accountId, long dbContactId) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "refreshFriend accountId=" + accountId + " androidContactId=" + dbContactId);
        }
        // Shares the flag with the account refreshes, so a contact refresh is skipped silently
        // while an account refresh runs.
        synchronized (REFRESHING) {
            if (this.mRefreshing) {
                Log.w("PHONEBOOK", TAG + "refreshFriend refresh already ongoing: returning immediately");
                return;
            }
            this.mRefreshing = true;
        }
        try {
            doRefreshFriends(accountId, dbContactId);
        } finally {
            synchronized (REFRESHING) {
                this.mRefreshing = false;
            }
        }
    }

    /**
     * Tells if an update has been launched or not.
     * 
     * @return true if refresh must be done or false if not.
     */
    public boolean refreshFriendIfNecessary(final long dbContactId) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "refreshFriendIfNecessary androidContactId=" + dbContactId);
        // Starts at 0 so that a contact whose cursor cannot reach a first row counts as never
        // updated.
        long lastUpdate = 0;
        Cursor friendCursor = this.mSocialNetworkAccess.getLinkedFriendsForAndroidContactId(dbContactId);
        try {
            if (friendCursor.getCount() < 1) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "Contact with androidContactId=" + dbContactId + " is not linked");
                }
                Intent intent = new Intent(ACTION_REFRESH_FRIEND_NOT_NECESSARY);
                if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "broadcast " + intent);
                this.mContext.sendBroadcast(intent);
                return false;
            }
            // take the earlier (min) last update among all the linked accounts
            if (friendCursor.moveToFirst()) {
                // The oldest update_date among the contact's links decides, and a null date reads
                // as 0, forcing a refresh. Example: links updated at 1000 and 5000 give 1000.
                lastUpdate = CursorTools.getLong(friendCursor, SocialNetworkContentProvider.FriendColumns.INDEX_UPDATE_DATE, 0);
                do {
                    lastUpdate = Math.min(lastUpdate, CursorTools.getLong(friendCursor, SocialNetworkContentProvider.FriendColumns.INDEX_UPDATE_DATE, 0));
                } while (friendCursor.moveToNext());
            }
        } finally {
            if (friendCursor != null) {
                friendCursor.close();
            }
        }
        long lastRefresh = System.currentTimeMillis() - lastUpdate;
        if (lastRefresh < 0) { // system date has changed
            lastRefresh = mRefreshDelay + 1; // force refresh
        }
        if (lastRefresh <= mRefreshDelay) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "refreshFriendIfNecessary lastRefresh=" + lastRefresh
                        + " ms ago: not refreshing");
            }
            Intent intent = new Intent(ACTION_REFRESH_FRIEND_NOT_NECESSARY);
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "broadcast " + intent);
            this.mContext.sendBroadcast(intent);
            return false;
        }
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "refreshFriendIfNecessary lastRefresh=" + lastRefresh + " ms ago: refreshing");
        }
        // The refresh and its result broadcast happen on a background thread, so true only means a
        // refresh was started. A refresh skipped because of the flag still sends
        // ACTION_REFRESH_FRIEND_OK.
        new LowPriorityThread() {

            @Override
            public void run() {
                Intent intent;
                try {
                    refreshFriend(dbContactId);
                    intent = new Intent(ACTION_REFRESH_FRIEND_OK);
                } catch (final IOSocialNetworkException e) {
                    Log.e("PHONEBOOK", TAG + "refreshFriendIfNecessary", e);
                    intent = new Intent(ACTION_REFRESH_FRIEND_PROBLEM_IO);
                    intent.putExtra(EXTRA_PROBLEM_ACCOUNT_IDS, new long[] { e.getAccountId() });
                } catch (final SocialNetworkException e) {
                    Log.e("PHONEBOOK", TAG + "refreshFriendIfNecessary", e);
                    intent = new Intent(ACTION_REFRESH_FRIEND_PROBLEM_OTHER);
                    intent.putExtra(EXTRA_PROBLEM_ACCOUNT_IDS, new long[] { e.getAccountId() });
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

    /**
     * Reads the flag under its lock so the value written by another thread is seen.
     */
    public boolean isRefreshing() {
        synchronized (REFRESHING) {
            return this.mRefreshing;
        }
    }

    /**
     * Posts the status on the given account and stores it as a user status.
     * The text is shortened to the maximum status length of the social
     * network.
     */
    public void postStatus(long accountId, String statusText) throws SocialNetworkException {

        // mPosting only reports activity through isPosting; a concurrent post is not blocked, and
        // whichever post finishes first clears the flag.
        synchronized (POSTING) {
            this.mPosting = true;
        }
        try {
            SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);

            int maxLen = socialNetworkClient.getStatusMaxLength();
            String shortStatusText = statusText;
            // Text longer than the network's limit is cut, e.g. a 200-character text with a limit
            // of 140 keeps its first 140 characters; the cut text is also the one stored.
            if (statusText.length() > maxLen) {
                shortStatusText = statusText.substring(0, maxLen);
            }
            Status status;
            try {
                status = socialNetworkClient.postStatus(shortStatusText);
                insertUserStatus(accountId, status.statusId, shortStatusText, status.date, null, status.permalink);
            } catch (CredentialsExpiredSocialNetworkException e) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
                }
                Credentials credentials = socialNetworkClient.refreshCredentials();
                updateAccount(accountId, credentials);
                status = socialNetworkClient.postStatus(shortStatusText); // retry
                insertUserStatus(accountId, status.statusId, shortStatusText, status.date, null, status.permalink);
            } catch (InvalidCredentialsSocialNetworkException e) {
                e
                        .setAccount(ContentUris.withAppendedId(SocialNetworkContentProvider.AccountColumns.CONTENT_URI,
                                                                    accountId));
                throw e;
            }
        } finally {
            synchronized (POSTING) {
                this.mPosting = false;
            }
        }
    }

    public void postStatus(Uri accountUri, String statusText) throws SocialNetworkException {
        postStatus(ContentUris.parseId(accountUri), statusText);
    }

    /**
     * Posts the status on every given account. With several accounts, the
     * stored user statuses are grouped.
     */
    public void postStatus(Set<Long> accountIds, String statusText) throws SocialNetworkException {

        // A single account takes the plain path and stores an ungrouped row. With several,
        // accounts are posted one by one; a failure stops the loop while accounts already posted
        // stay posted and stored. An empty set runs the loop zero times and posts nothing.
        if (accountIds.size() == 1) {
            // one request
            postStatus(accountIds.iterator().next(), statusText);
        } else {
            synchronized (POSTING) {
                this.mPosting = true;
            }
            try {
                boolean grouped = false;
                for (Long accountId : accountIds) {
                    SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);

                    int maxLen = socialNetworkClient.getStatusMaxLength();
                    String shortStatusText = statusText;
                    if (statusText.length() > maxLen) {
                        shortStatusText = statusText.substring(0, maxLen);
                    }
                    Status status;
                    try {
                        status = socialNetworkClient.postStatus(shortStatusText);
                        insertGroupedUserStatus(accountId, status.statusId, shortStatusText, status.date, accountIds,
                                grouped, null, status.permalink);
                    } catch (CredentialsExpiredSocialNetworkException e) {
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
                        }
                        Credentials credentials = socialNetworkClient.refreshCredentials();
                        updateAccount(accountId, credentials);
                        status = socialNetworkClient.postStatus(shortStatusText); // retry
                        insertGroupedUserStatus(accountId, status.statusId, shortStatusText, status.date, accountIds,
                                grouped, null, status.permalink);
                    } catch (InvalidCredentialsSocialNetworkException e) {
                        e
                                .setAccount(ContentUris.withAppendedId(SocialNetworkContentProvider.AccountColumns.CONTENT_URI,
                                                                            accountId));
                        throw e;
                    }
                    // Each account after the first stores its row as grouped.
                    grouped = true;
                }
            } finally {
                synchronized (POSTING) {
                    this.mPosting = false;
                }
            }
        }
    }

    public void postPicture(long accountId, Bitmap bitmap, String caption) throws SocialNetworkException {

        synchronized (POSTING) {
            this.mPosting = true;
        }
        try {
            SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);
            int maxLen = socialNetworkClient.getStatusMaxLength();
            String shortCaption = caption;
            if (caption.length() > maxLen) {
                shortCaption = caption.substring(0, maxLen);
            }
            Status status;
            try {
                // The bitmap is encoded afresh for each attempt, so the retry sends its own unread
                // stream.
                status = socialNetworkClient.postPicture(ImageTools.bitmapToInputStream(bitmap, Bitmap.CompressFormat.JPEG, 65),
                        "image/jpeg", shortCaption);
                insertUserStatus(accountId, status.statusId, shortCaption, status.date, bitmap, status.permalink);
            } catch (CredentialsExpiredSocialNetworkException e) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
                }
                Credentials credentials = socialNetworkClient.refreshCredentials();
                updateAccount(accountId, credentials);
                status = socialNetworkClient.postPicture(ImageTools.bitmapToInputStream(bitmap, Bitmap.CompressFormat.JPEG, 65),
                        "image/jpeg", shortCaption); // retry
                insertUserStatus(accountId, status.statusId, shortCaption, status.date, bitmap, status.permalink);
            } catch (InvalidCredentialsSocialNetworkException e) {
                e
                        .setAccount(ContentUris.withAppendedId(SocialNetworkContentProvider.AccountColumns.CONTENT_URI,
                                                                    accountId));
                throw e;
            }
        } finally {
            synchronized (POSTING) {
                this.mPosting = false;
            }
        }
    }

    public void postPicture(Set<Long> accountIds, Bitmap bitmap, String caption) throws SocialNetworkException {

        if (accountIds.size() == 1) {
            // one request
            long accountId = accountIds.iterator().next();
            // An account that cannot post pictures receives the caption as a plain status.
            if (!isPostPictureSupported(accountId)) {
                postStatus(accountId, caption);
            } else {
                postPicture(accountId, bitmap, caption);
            }
        } else {
            synchronized (POSTING) {
                this.mPosting = true;
            }
            try {
                boolean grouped = false;
                for (Long accountId : accountIds) {
                    SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);

                    int maxLen = socialNetworkClient.getStatusMaxLength();
                    String shortCaption = caption;
                    if (caption.length() > maxLen) {
                        shortCaption = caption.substring(0, maxLen);
                    }
                    Status status;
                    // In the multi-account path an account without picture support posts the
                    // caption as text, yet its stored row below still receives the picture
                    // thumbnail.
                    if (!isPostPictureSupported(accountId)) {
                        try {
                            status = socialNetworkClient.postStatus(shortCaption);
                        } catch (CredentialsExpiredSocialNetworkException e) {
                            if (AppConfig.DEBUG) {
                                Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
                            }
                            Credentials credentials = socialNetworkClient.refreshCredentials();
                            updateAccount(accountId, credentials);
                            status = socialNetworkClient.postStatus(shortCaption); // retry
                        } catch (InvalidCredentialsSocialNetworkException e) {
                            e
                                    .setAccount(ContentUris.withAppendedId(SocialNetworkContentProvider.AccountColumns.CONTENT_URI,
                                                                                accountId));
                            throw e;
                        }
                    } else {
                        try {
                            status = socialNetworkClient.postPicture(ImageTools.bitmapToInputStream(bitmap,
                                    Bitmap.CompressFormat.JPEG, 65), "image/jpeg", shortCaption);
                        } catch (CredentialsExpiredSocialNetworkException e) {
                            if (AppConfig.DEBUG) {
                                Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
                            }
                            Credentials credentials = socialNetworkClient.refreshCredentials();
                            updateAccount(accountId, credentials);
                            status = socialNetworkClient.postPicture(ImageTools.bitmapToInputStream(bitmap,
                                    Bitmap.CompressFormat.JPEG, 65), "image/jpeg", shortCaption); // retry
                        } catch (InvalidCredentialsSocialNetworkException e) {
                            e
                                    .setAccount(ContentUris.withAppendedId(SocialNetworkContentProvider.AccountColumns.CONTENT_URI,
                                                                                accountId));
                            throw e;
                        }
                    }
                    insertGroupedUserStatus(accountId, status.statusId, shortCaption, status.date, accountIds, grouped,
                            bitmap, status.permalink);
                    grouped = true;
                }
            } finally {
                synchronized (POSTING) {
                    this.mPosting = false;
                }
            }
        }
    }

    /**
     * Like the capability queries below, this builds and caches the account's client on first use.
     */
    public int getStatusMaxLength(long accountId) {
        return getSocialNetworkClient(accountId).getStatusMaxLength();
    }

    public boolean isUpdateProfilePhotoSupported(long accountId) {
        return getSocialNetworkClient(accountId).isUpdateProfilePhotoSupported();
    }

    public boolean isPostPictureSupported(long accountId) {
        return getSocialNetworkClient(accountId).isPostPictureSupported();
    }

    public boolean isRepostStatusSupported(long accountId) {
        return getSocialNetworkClient(accountId).isRepostStatusSupported();
    }

    /**
     * Reposts (retweets) the stored status through the account that stored it, and stores the
     * reposted status as a user status. An unknown status or an account that cannot repost is
     * logged and nothing is sent.
     */
    public void repostStatus(long statusRowId) throws SocialNetworkException {
        long accountId;
        Status status;
        Cursor statusCursor = this.mSocialNetworkAccess.getStatus(statusRowId);
        try {
            if (statusCursor.moveToFirst()) {
                accountId = statusCursor.getLong(SocialNetworkContentProvider.StatusColumns.INDEX_ACCOUNT_ID);
                status = new Status(statusCursor.getString(SocialNetworkContentProvider.StatusColumns.INDEX_SN_STATUS_ID),
                        statusCursor.getString(SocialNetworkContentProvider.StatusColumns.INDEX_SN_FRIEND_ID), statusCursor.getString(SocialNetworkContentProvider.StatusColumns.INDEX_TEXT),
                        null, statusCursor.getLong(SocialNetworkContentProvider.StatusColumns.INDEX_DATE), 0, null);
            } else {
                Log.e("PHONEBOOK", TAG + "repostStatus status with id=" + statusRowId + " cannot be found");
                return;
            }
        } finally {
            if (statusCursor != null) {
                statusCursor.close();
            }
        }
        SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);
        if (!socialNetworkClient.isRepostStatusSupported()) {
            Log.e("PHONEBOOK", TAG + "repostStatus not supported for account " + accountId);
            return;
        }
        Status reposted;
        try {
            reposted = socialNetworkClient.repostStatus(status);
        } catch (CredentialsExpiredSocialNetworkException e) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
            }
            Credentials credentials = socialNetworkClient.refreshCredentials();
            updateAccount(accountId, credentials);
            reposted = socialNetworkClient.repostStatus(status); // retry
        }
        // The reposted status is stored only when the client returned it with an id and a date;
        // otherwise the repost is sent but nothing is stored locally.
        if (reposted != null && reposted.statusId != null && reposted.date != null) {
            insertUserStatus(accountId, reposted.statusId, reposted.text, reposted.date, null, reposted.permalink);
        }
    }

    /**
     * Reads the whole picture into memory first, so the retry after expired credentials can send
     * the same bytes from a new stream. Unsupported accounts return before the stream is read, and
     * a read failure becomes a SocialNetworkException. Unlike the Bitmap overload, the local user
     * photo is left unchanged.
     */
    public void updateProfilePhoto(long accountId, InputStream picture, String contentType) throws SocialNetworkException {

        synchronized (POSTING) {
            this.mPosting = true;
        }
        try {
            SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);

            if (!socialNetworkClient.isUpdateProfilePhotoSupported()) {
                // we don't do anything and return immediately
                return;
            }
            byte[] pictureData;
            try {
                pictureData = readAll(picture);
            } catch (IOException e) {
                throw new SocialNetworkException("Cannot read picture: " + e.getMessage());
            }
            try {
                socialNetworkClient.updateProfilePhoto(new ByteArrayInputStream(pictureData), contentType);
            } catch (CredentialsExpiredSocialNetworkException e) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
                }
                Credentials credentials = socialNetworkClient.refreshCredentials();
                updateAccount(accountId, credentials);
                socialNetworkClient.updateProfilePhoto(new ByteArrayInputStream(pictureData), contentType); // retry
            }
        } finally {
            synchronized (POSTING) {
                this.mPosting = false;
            }
        }
    }

    /**
     * Sends the photo as JPEG at quality 65 and, once the network has accepted it, stores it on
     * the user's row through updateUserPhoto; unsupported accounts return without doing anything.
     */
    public void updateProfilePhoto(long accountId, Bitmap photo) throws SocialNetworkException {

        synchronized (POSTING) {
            this.mPosting = true;
        }
        try {
            SocialNetworkClient socialNetworkClient = getSocialNetworkClient(accountId);

            if (!socialNetworkClient.isUpdateProfilePhotoSupported()) {
                // we don't do anything and return immediately
                return;
            }
            try {
                socialNetworkClient.updateProfilePhoto(ImageTools.bitmapToInputStream(photo, Bitmap.CompressFormat.JPEG, 65),
                        "image/jpeg");
            } catch (CredentialsExpiredSocialNetworkException e) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "Credentials have expired: call refreshCredentials and retry");
                }
                Credentials credentials = socialNetworkClient.refreshCredentials();
                updateAccount(accountId, credentials);
                socialNetworkClient.updateProfilePhoto(ImageTools.bitmapToInputStream(photo, Bitmap.CompressFormat.JPEG, 65),
                        "image/jpeg"); // retry
            }

            updateUserPhoto(accountId, photo);
        } finally {
            synchronized (POSTING) {
                this.mPosting = false;
            }
        }
    }

    public boolean isPosting() {
        synchronized (POSTING) {
            return this.mPosting;
        }
    }

    /**
     * Copies the stream into a byte array in 8192-byte chunks until end of stream; the stream is
     * left open for the caller.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Appends a comma after each element, e.g. ids 3 and 7 give 3,7, with the trailing comma; an
     * empty collection gives an empty string. Element order is the collection's iteration order.
     */
    private static String collectionToString(Collection collection) {
        StringBuilder res = new StringBuilder();
        for (Object o : collection) {
            res.append(o);
            res.append(",");
        }
        return res.toString();
    }

    /**
     * Writes the birthday onto the Android contact: the first contact field matching the filter is
     * overwritten only when its value differs, and a contact without one gets a new field of the
     * same kind. Later matching fields stay untouched. A null year reaches formatBirthday as -1.
     */
    private void insertOrUpdateBirthday(long androidContactId, Integer birthdayDay, Integer birthdayMonth,
            Integer birthdayYear) {
        final String value = com.dalvato.contact.ContactAccess.formatBirthday(birthdayYear == null ? -1 : birthdayYear,
                birthdayMonth, birthdayDay);

        // create a handle for the contact we want to update
        ContactHandle oContactHandle = ContactAccessFactory.create(this.mContext, androidContactId);

        // look at the first date field of the contact
        ContactAccess.ContactFieldsIterator contactFieldsIterator = this.mContactAccess.getAllFields(oContactHandle,
                1024L, null);
        try {
            while (contactFieldsIterator.hasNext()) {
                ContactAccess.ContactField field = contactFieldsIterator.next();
                if (!value.equals(field.Data1)) {
                    field.Data1 = value;
                    this.mContactAccess.updateField(field);
                }
                // Returning inside the loop limits the work to the first matching field; the
                // finally block still closes the iterator.
                return;
            }
        } finally {
            contactFieldsIterator.close();
        }
        // contact field not found: add it to Android
        ContactAccess.ContactField field = new ContactAccess.ContactField();
        field.Kind = 1024;
        field.Data1 = value;
        this.mContactAccess.addField(oContactHandle, field);
    }

    /**
     * Shows a notification that opens the configuration screen for this account, passing its
     * network type; FLAG_AUTO_CANCEL dismisses it when tapped.
     */
    private void showCredentialsExpiredNotification(long accountId) {
        int socialNetworkTypeId = this.mSocialNetworkAccess.getAccountType(accountId).getId();
        String socialNetworkTypeName = SocialNetworkType.fromId(socialNetworkTypeId).getName();
        final String title = this.mContext.getString(R.string.notification_sn_bad_credentials_title);
        String message = this.mContext.getString(R.string.notification_sn_bad_credentials_message, socialNetworkTypeName);
        final Notification notification = new Notification(R.drawable.icon_small_phonebook, title, System
                .currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        final Intent contentIntent = new Intent(ACTION_CONFIGURE_ACCOUNT);
        contentIntent.setData(ContentUris.withAppendedId(SocialNetworkContentProvider.AccountColumns.CONTENT_URI,
                accountId));
        contentIntent.putExtra(EXTRA_SN_TYPE, socialNetworkTypeId);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is not an
        // activity.
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        final PendingIntent contentPendingIntent = PendingIntent.getActivity(this.mContext, 0, contentIntent, 0);
        notification.setLatestEventInfo(this.mContext, title, message, contentPendingIntent);
        ((NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE)).notify(
                                                                                                                NOTIFICATION_ID,
                                                                                                                notification);
    }

    /**
     * Missing keys keep the field defaults (a status limit of 0 would break purgeOldStatuses).
     */
    private void loadConfig(ServiceParserConfig.TServiceParameters configParams) {
        setPhotoEnabled(configParams.getBoolean("PhotoEnabled", DEFAULT_PHOTO_ENABLED));
        setLatestStatusLimit(configParams.getInt("LatestStatusLimit", DEFAULT_LATEST_STATUS_LIMIT));
        setRefreshDelay(configParams.getLong("RefreshDelay", DEFAULT_REFRESH_DELAY));
        setUsersStatusesEnabled(configParams.getBoolean("UsersStatusesEnabled", DEFAULT_USERS_STATUSES_ENABLED));
    }

    /**
     * Calls a public static loadConfig(TServiceParameters) on the named class through reflection,
     * keeping this class free of compile-time references to it. A missing class or method is
     * skipped, logged only when debugging; a method that fails when invoked is logged as an error.
     */
    private void loadConfig(String className, ServiceParserConfig.TServiceParameters configParams) {
        Class utilClass;
        try {
            utilClass = Class.forName(className);
        } catch (ClassNotFoundException ex) {
            if (AppConfig.DEBUG) Log.i("PHONEBOOK", TAG + "loadConfig className=" + className + " was not found: skipping");
            return;
        }
        Method method;
        try {
            method = utilClass.getMethod("loadConfig", ServiceParserConfig.TServiceParameters.class);
        } catch (Exception ex) {
            if (AppConfig.DEBUG) {
                Log.i("PHONEBOOK", TAG + "loadConfig className=" + className
                        + " does not have a loadConfig method: skipping");
            }
            return;
        }
        try {
            // The null target requires the method to be static; invoke wraps anything the method
            // throws, which lands in the catch below.
            method.invoke(null, configParams);
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "loadConfig className=" + className + " could not invoke loadConfig", e);
            return;
        }
    }

    /**
     * These static helpers only send a broadcast; the work happens in the instance whose receiver
     * onCreate registered, on a background thread, and without a registered receiver nothing
     * happens.
     */
    public static void refreshFriendIfNecessary(Context context, long androidContactId) {
        context.sendBroadcast(new Intent(ACTION_REFRESH_FRIEND).putExtra(EXTRA_CONTACT_ID, androidContactId));
    }

    public static void refreshAccounts(Context context, boolean ifNecessary) {
        context.sendBroadcast(new Intent(ACTION_REFRESH_ACCOUNTS).putExtra(EXTRA_IF_NECESSARY, ifNecessary));
    }

    /**
     * Registered on the component context in onCreate and removed in onDestroy, so the two static
     * helpers work only between those calls.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_REFRESH_FRIEND);
        filter.addAction(ACTION_REFRESH_ACCOUNTS);
        this.mContext.registerReceiver(this.mBroadcastReceiver, filter);
    }

    private void unregisterReceiver() {
        this.mContext.unregisterReceiver(this.mBroadcastReceiver);
    }

    public boolean isPhotoEnabled() {
        return this.mPhotoEnabled;
    }

    /**
     * Publishes this instance under OBJ_SN_MANAGER for other service components.
     */
    @Override
    public ShareObject getShareObject() {
        return new ShareObject(OBJ_SN_MANAGER, this);
    }

    @Override
    public Object onBind(Object obj) {
        return this;
    }

    /**
     * Makes this object the shared instance, replacing any built by getInstance, and sets up the
     * context-dependent objects before registering the receiver whose work needs them. The
     * service's own settings are loaded before each per-network helper's loadConfig runs.
     */
    @Override
    public void onCreate(IServiceManager serviceManager, ServiceParserConfig.TServiceParameters configParams,
            Map shareObjects) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onCreate");
        sInstance = this;
        this.mContext = serviceManager.getContext();
        new SocialNetworkConfig(this.mContext.getResources());
        this.mContentResolver = this.mContext.getContentResolver();
        this.mContactAccess = ContactAccessFactory.create(this.mContext);
        this.mSocialNetworkAccess = SocialNetworkAccess.create(this.mContext);
        registerReceiver();
        loadConfig(configParams);
        loadConfig("com.dalvato.socialnetwork.client.facebook.FacebookUtils", configParams);
        loadConfig("com.dalvato.socialnetwork.client.twitter.TwitterUtils", configParams);
        loadConfig("com.dalvato.socialnetwork.client.linkedin.LinkedInUtils", configParams);
        loadConfig("com.dalvato.socialnetwork.client.myspace.MySpaceUtils", configParams);
        loadConfig("com.dalvato.socialnetwork.client.yahoo.YahooUtils", configParams);
        loadConfig("com.dalvato.socialnetwork.client.skyrock.SkyrockUtils", configParams);
        DeviceFactory.createInstance(mContext, "", false);
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
    }

    @Override
    public void onStart(Object intent) {
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    /**
     * Unregisters before clearing the context, since unregistering needs it; afterwards the
     * instance cannot do context work until onCreate runs again.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver();
        sInstance = null;
        this.mContext = null;
    }

    /**
     * Gives the service manager the one database component this service uses, the social network
     * content provider.
     */
    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        List<IDatabaseComponent> components = new ArrayList<IDatabaseComponent>(1);
        components.add(new SocialNetworkContentProvider());
        return components;
    }
}
