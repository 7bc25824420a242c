/*
 * Runs the RCS presence side of the phonebook service: it keeps the user's presence identity
 * connected, keeps remote resource lists in step with a local repository and device contacts, and
 * turns incoming presence, invitations and messages into contact-info rows, social-network friend
 * data and events. onCreate wires listeners, share objects and the social-network account. login
 * stores credentials, builds the RlsCall and starts connect, which on a worker thread refreshes
 * the lists and then connects the PresenceClient with the stored user row. setConnected(true) runs
 * open, which seeds the social-network client and sets the flag that newPersonInfos waits on.
 * Network and screen events send connect broadcasts, and etags kept in the "rcs" preferences let
 * later refreshes and reconnects start from the last known server state.
 */
package com.dalvato.service.rcs;

import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook2.R;
import com.dalvato.presence.simple.RefreshTask;
import com.dalvato.provider.User;
import com.dalvato.provider.UserTools;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IDatabaseComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;
import com.dalvato.service.event.BEventsManager;
import com.dalvato.service.event.Event;
import com.dalvato.service.event.TEvent;
import com.dalvato.service.im.BIMReceiver;
import com.dalvato.service.im.IM;
import com.dalvato.service.im.provider.ContactInfo;
import com.dalvato.service.im.provider.ContactInfoTools;
import com.dalvato.service.im.provider.IMProvider;
import com.dalvato.service.impl.NetworkManager;
import com.dalvato.service.impl.PhoneCallManager;
import com.dalvato.service.impl.ScreenSaverManager;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider.FriendColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fields below are read and written both on caller threads and on the threads started by connect,
 * open, close and networkSwitch; only newInvitation is synchronized.
 */
public class RcsManager extends BAbstractServiceComponent implements NetworkManager.NetworkEventListener,
        ScreenSaverManager.ScreenSaverEventListener {

    /**
     * Prefix for every log line, so messages read as "RcsManager - ...".
     */
    private static final String TAG = RcsManager.class.getSimpleName() + " - ";
    /**
     * Cleared in onCreate and at the start of connect. Set by close's worker thread,
     * tryToDisconnect and networkSwitch. networkSwitch polls it to tell whether the disconnection
     * it asked for is still pending.
     */
    private boolean mbTrytoDisconnected = false;// Set when a disconnection is
    // forced, e.g. during a network switch
    private boolean mbConnectionAutomatic = false;

    private static final String CONFIG_LOGIN = "login";
    /**
     * Static and overwritten in onCreate from the "EnableAnonymousSubscribe" config value, so the
     * last instance created decides it for every user of the flag.
     */
    public static boolean ENABLE_ANONYMOUS_SUBSCRIBE = false;
    /**
     * Set in onCreate from "EnableUserNotifications". In newPersonInfos it decides whether
     * presence about the user's own uri is broadcast, written to the user table and has its etags
     * saved.
     */
    public static boolean ENABLE_USER_NOTIFICATIONS = false;
    private static final String CONFIG_INDEX = "index";
    /**
     * Preference key for the etag handed to RlsCall.resourceLists in refresh. Every successful
     * list change rewrites it through saveIndexEtag.
     */
    private static final String CONFIG_INDEX_ETAG = "index_etag";
    /**
     * Preference key for the etag returned by PresenceClient.close. connect reads it back and
     * passes it to PresenceClient.connect.
     */
    private static final String CONFIG_SIP_ETAG = "sip_etag";
    /**
     * Milliseconds. networkSwitch counts 200 ms sleeps and stops waiting once count * 200 exceeds
     * this value: 200 * 200 = 40000 is not greater, so the break comes on the 201st pass, after
     * about 40.2 s.
     */
    private static final int WAIT_FOR_DISCONNECTION_TIMEOUT = 40000;

    /**
     * Id of the social-network account used for RCS friends. createGetSnAccount fills it and
     * deleteAccount sets it to -1. Any value not greater than zero, including the default 0, makes
     * createGetSnAccount create a new account.
     */
    private long mSnAccountId;
    private ContactAccess mContactAccess;
    private RcsReceiver mRcsReceiver;
    private NetworkManager.INetworkEventRegister mNetworkEventRegister;
    private ScreenSaverManager.IScreenSaverEventRegister mScreenSaverEventRegister;
    private PresenceClient mPresenceClient;
    private String mSipMsisdn;
    private String mSipPassword;
    private String mSipPrivateId;
    private String mXcapUsername;
    private String mXcapPassword;
    private String mUserUri;
    private Context mContext;
    private SocialNetworkService mSocialNetworkService;
    private SocialNetworkAccess mSocialNetworkAccess;
    /**
     * Maps the message id returned by PresenceClient.sendMessage to the local event id, so
     * messageSent can mark the right event. Entries are removed once confirmed.
     */
    private Map<String, Long> mMessageIdsMap;
    private RcsVideoCallManager mRcsVideoCallManager;
    /**
     * Set to false at the start of connect and to true at the end of open's thread.
     * waitEndResfreshUser spins on it, so newPersonInfos holds until open has finished seeding the
     * user.
     */
    private boolean mEndRefreshUser;
    /**
     * The manager's own view of the connection. setConnected writes it, and close and
     * connectionLost clear it. It is kept separately from PresenceClient.isConnected, and
     * mustWaitForConnect compares the two.
     */
    private boolean mConnected;
    /**
     * Built in login(). refresh, the block and revoke methods and the photo calls all use it, so
     * they require login() to have run first.
     */
    private RlsCall mRemoteCall;
    /**
     * Time in milliseconds of the last invitation seen for each uri. newInvitation uses it to
     * suppress repeats that arrive within 20 s.
     */
    private Map<String, Long> mInvitationTimeStampMap;

    /**
     * Sends the request as a broadcast with action RcsReceiver.ACTION_SEND_INVITATION instead of
     * calling an instance. This lets callers without a manager reference reach whichever receiver
     * handles that action. putExtra needs the handle to be Parcelable or Serializable.
     */
    public static void sendInvitation(Context a_Context, ContactHandle a_ContactHandle) {
        Intent intent = new Intent(RcsReceiver.ACTION_SEND_INVITATION);
        intent.putExtra("EXTRA_CONTACT_HANDLE", a_ContactHandle);
        a_Context.sendBroadcast(intent);
    }

    /**
     * The order matters. Context and maps come first, then the refresh intervals, the offline
     * reset, and the receivers and managers that take this instance. Optional share objects are
     * used only when present. The account lookup runs only when the social-network service is
     * available, and the static flags are set last.
     */
    @Override
    public void onCreate(final IServiceManager a_ServiceManager,
            final ServiceParserConfig.TServiceParameters a_ConfigParams, Map a_ShareObjects) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onCreate");
        }

        mContext = a_ServiceManager.getContext();
        mMessageIdsMap = new HashMap<String, Long>();
        mInvitationTimeStampMap = new HashMap<String, Long>();

        // Refresh intervals come from the "rcs" preferences, with AppConfig defaults when a key is
        // missing. They go to RefreshTask before any connection starts.
        SharedPreferences prefs = mContext.getSharedPreferences("rcs", Context.MODE_PRIVATE);
        int refreshSubpub = prefs.getInt("refresh_subpub", AppConfig.RCS_DEFAULT_REFRESH_SUBPUB);
        int refreshReg = prefs.getInt("refresh_reg", AppConfig.RCS_DEFAULT_REFRESH_REG);
        int refreshOptions = prefs.getInt("refresh_options", AppConfig.RCS_DEFAULT_REFRESH_OPTIONS);
        
        RefreshTask.init(refreshSubpub, refreshReg, refreshOptions);
        
        // Everybody is offline at creation
        ContactInfoTools.setAllAvailability(mContext, 1);

        // ContactAccess picks its implementation from the context. createContact,
        // getContactHandle, sendInvitation and newMessage all go through it.
        mContactAccess = ContactAccessFactory.create(mContext);

        // The receiver holds this manager and is closed first in onDestroy.
        mRcsReceiver = new RcsReceiver(mContext, this);
        // The phone-call register is looked up by the key "PhoneCallShareObject"; a missing key
        // passes null to the video-call manager.
        mRcsVideoCallManager = new RcsVideoCallManager(
                mContext,
                (PhoneCallManager.IPhoneCallEventRegister) a_ShareObjects
                        .get("PhoneCallShareObject"));

        // Each share object is looked up by name and may be absent. Listeners are registered only
        // when it is present, and onDestroy unregisters under the same null checks.
        mNetworkEventRegister = (NetworkManager.INetworkEventRegister) a_ShareObjects
                .get("NetworkShareObject");

        if (mNetworkEventRegister != null) {
            mNetworkEventRegister.registerNetworkEvent(this);
        }

        mScreenSaverEventRegister = (ScreenSaverManager.IScreenSaverEventRegister) a_ShareObjects
                .get("ScreenSaverShareObject");
        if (mScreenSaverEventRegister != null) {
            mScreenSaverEventRegister.registerScreenSaverEventListener(this);
        }

        // One PresenceClient serves the whole lifetime. onDestroy closes it and persists the etag
        // that close returns.
        mPresenceClient = new PresenceClient(mContext);
        mSocialNetworkAccess = SocialNetworkAccess.create(mContext);
        mbTrytoDisconnected = false;

        // Without this share object mSocialNetworkService stays null and no account is resolved.
        // setConnected, open, newPersonInfos and linkFriend use the service directly.
        ShareObject shareObj = (ShareObject) a_ShareObjects
                .get(SocialNetworkService.OBJ_SN_MANAGER);
        if (shareObj != null) {
            mSocialNetworkService = (SocialNetworkService) shareObj.getShareObject();
            if (mSocialNetworkService != null) {
                createGetSnAccount();
            }
        }
        
        // parseBoolean yields true only for the text "true" in any case, so a missing key gives
        // false.
        RcsManager.ENABLE_ANONYMOUS_SUBSCRIBE = Boolean.parseBoolean(a_ConfigParams
                .get("EnableAnonymousSubscribe"));
        RcsManager.ENABLE_USER_NOTIFICATIONS = Boolean.parseBoolean(a_ConfigParams
                .get("EnableUserNotifications"));        
    }

    @Override
    public void onUpgrade(int a_OldVersion, int a_NewVersion) {

    }

    /**
     * Releases in turn the receiver, the video-call manager and both listeners. It then closes the
     * presence client and hands the etag it returns to saveSipEtag, which ignores null, so the
     * next connect can reuse it.
     */
    @Override
    public void onDestroy() {

        mRcsReceiver.close();
        mRcsVideoCallManager.close();
        if (mNetworkEventRegister != null) {
            mNetworkEventRegister.unregisterNetworkEvent(this);
        }
        if (mScreenSaverEventRegister != null) {
            mScreenSaverEventRegister.unregisterScreenSaverEventListener(this);
        }
        if (mPresenceClient != null) {
            saveSipEtag(mPresenceClient.close());
        }
    }

    /**
     * Looks up accounts of the type built by fromId(2008) and takes column 0 of the first row as
     * the id. mSnAccountId is not reset before the query, so an empty result keeps its earlier
     * value. After deleteAccount that value is -1, which forces creation here.
     */
    private void createGetSnAccount() {
        // retrieve the Social Network account for RCS
        Cursor cursor = mSocialNetworkAccess.getAccountsByType(SocialNetworkType
                .fromId(2008));

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                mSnAccountId = cursor.getLong(0);
            }
            cursor.close();
        }

        if (mSnAccountId > 0) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "createGetSnAccount found existing account id="
                        + mSnAccountId);
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG
                        + "createGetSnAccount no existing account, creating it");
            }

            // The account is created with all-null credentials. Its id is the numeric last path
            // segment of the returned Uri: a Uri ending in "/accounts/12" gives 12. A null Uri
            // leaves the id unchanged.
            Uri uri = mSocialNetworkAccess.createAccount(SocialNetworkType
                    .fromId(2008), new Credentials(null, null, null, null,
                    null, null, null));
            if (uri != null) {
                // parseLong throws NumberFormatException if the last segment is not numeric;
                // nothing here catches it.
                mSnAccountId = Long.parseLong(uri.getLastPathSegment());
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "createGetSnAccount mSnAccountId="
                            + mSnAccountId);
                }
            }
        }
    }

    /**
     * Does its work on a new thread so the caller is not blocked by network calls. It syncs the
     * resource lists with refresh, resets the disconnect and refresh flags, reads the user row and
     * connects the presence client with the credentials, the domain and the row's values.
     */
    private void connect() {

        new Thread() {
            @Override
            public void run() {

                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "start connect");
                }

                SharedPreferences prefs = mContext.getSharedPreferences("rcs",
                        Context.MODE_PRIVATE);
                // Null until an etag has been saved.
                String indexEtag = prefs.getString(CONFIG_INDEX_ETAG, null);

                // refresh runs before the presence connect, so the local repository and contacts
                // are synchronized with the server lists first.
                refresh(indexEtag);

                // Read after refresh. After login with a new account this is the empty string
                // stored by saveSipEtag("").
                String sipEtag = prefs.getString(CONFIG_SIP_ETAG, null);
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "connect, sipetag = " + sipEtag);
                }

                // Cleared here so that newPersonInfos calls arriving before open completes wait in
                // waitEndResfreshUser.
                mEndRefreshUser = false;
                mbTrytoDisconnected = false;

                // read the user table
                Uri uri = Uri.withAppendedPath(User.CONTENT_URI, Long
                        .toString(UserTools.getIdKey(mContext.getContentResolver())));
                // The projection order is fixed: the reads below use positions 0 to 6, so any new
                // column must be appended or every index shifted.
                Cursor cursor = mContext.getContentResolver().query(
                        uri,
                        new String[] {
                                "_activity",
                                "_photurl",
                                "_photo_etag",
                                "_weburl", "_availability",
                                "_until_date",
                                "_displayname"
                        }, null, null, "");
                if (cursor != null) {
                    if (cursor.moveToFirst()) {

                        String note = cursor.getString(0);
                        String photoUrl = cursor.getString(1);
                        String photoEtag = cursor.getString(2);
                        String webSite = cursor.getString(3);
                        int availability = cursor.getInt(4);
                        long until_date = cursor.getLong(5);
                        String displayName = cursor.getString(6);

                        // The boolean result leads to no action. Later connection state comes only
                        // through setConnected, isConnected and mustWaitForConnect.
                        if (!mPresenceClient
                                .connect(displayName, mSipMsisdn, mSipPrivateId,
                                        mSipPassword, getDomain(), sipEtag, note, photoUrl,
                                        photoEtag, webSite, availability, until_date)) {
                            // Can not connect
                        }
                    } else {
                        Log.e("PHONEBOOK", TAG + "no entry in the table user");
                    }

                    cursor.close();
                } else {
                    Log.e("PHONEBOOK", TAG + "no entry in the table user");
                }

                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "end connect");
                }
            }
        }.start();
    }

    /**
     * Runs on a new thread. It fetches the RCS social-network client for the account and builds
     * the user's own PersonInfos from the social-network user row, with the sip uri, display name,
     * photo blob and website. It passes this to setMyInfos and asks the service to refresh the
     * user. Afterwards it releases newPersonInfos waiters and opens the video-call manager.
     */
    private void open() {
        new Thread() {
            @Override
            public void run() {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "start open, snAccountId = " + mSnAccountId);
                }

                RcsSocialNetWorkClient snc = (RcsSocialNetWorkClient) mSocialNetworkService
                        .getSocialNetworkClient(mSnAccountId);

                if (snc != null) {

                    // Initialize the social network client with the user's
                    // current info
                    String userUri = toSipUri(mSipMsisdn, getDomain());
                    String mDisplayName = null;
                    byte[] mIconData = null;
                    String mWebsite = null;

                    // Only the first row is read, with column positions taken from FriendColumns.
                    // If there is no row, the three values stay null.
                    Cursor userCursor = mSocialNetworkAccess.getUser(mSnAccountId);
                    if (userCursor.moveToFirst()) {
                        
                    	mDisplayName = userCursor.getString(FriendColumns.INDEX_DISPLAY_NAME);
                    	mIconData = userCursor.getBlob(FriendColumns.INDEX_PHOTO);
                    	
                    	mWebsite = userCursor.getString(FriendColumns.INDEX_WEBSITE);
                    }
                    userCursor.close();
                    
                    // Only uri, display name and website are set through the constructor; the
                    // other slots get zeros and nulls. The photo is assigned directly afterwards.
                    PersonInfos personInfos = new PersonInfos(userUri, mDisplayName, 0, null, null,
                            null, mWebsite, 0, 0);
                    personInfos.Photo = mIconData;

                    snc.setMyInfos(personInfos);

                    try {
                        mSocialNetworkService.refreshUser(mSnAccountId);
                    } catch (SocialNetworkException ex) {
                        Log.e("PHONEBOOK", TAG, ex);
                    }
                } else {
                    Log.e("PHONEBOOK", TAG + "no RcsSocialNetWorkClient !!!");
                }

                // Set whether or not the client existed or refreshUser failed, so threads waiting
                // in waitEndResfreshUser are not held by a failed open.
                mEndRefreshUser = true;

                mRcsVideoCallManager.open();

                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "end open");
                }
            }
        }.start();
    }

    /**
     * Clears every credential, so canConnect then returns false and login() logs a bad account.
     * mUserUri and mRemoteCall keep their values.
     */
    public void resetLogin() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "resetLogin");
        }

        mSipMsisdn = null;
        mSipPassword = null;
        mSipPrivateId = null;
        mXcapUsername = null;
        mXcapPassword = null;
    }

    /**
     * mConnected is cleared on the caller's thread, so isConnected reports false at once. The rest
     * runs on a worker thread: it marks a disconnect in progress, closes video, waits, sets
     * everyone offline and only then closes the presence client. During the wait,
     * mustWaitForConnect is true, which is what networkSwitch polls.
     */
    public void close() {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "close");
        }

        mConnected = false;

        new Thread() {
            public void run() {
                mbTrytoDisconnected = true;
                
				mRcsVideoCallManager.close();
				
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG
							+ "close, we wait for 5 s");
				}
				// We don't close the connection immediately in order to let
				// the rcs manager "respond" to the last status before
				// offline
				// If we don't wait, then the other clients can not receive
				// our offline status
				try {
					// 5000 ms. An interrupt is swallowed, so the close goes ahead early.
					Thread.sleep(5000);
				} catch (Exception e) {
				}

				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG
							+ "close,wait finish we stop rcs");
				}

				// Availability 1 is the value this class writes for every contact when going
				// offline, as in onCreate and connectionLost.
				ContactInfoTools
						.setAllAvailability(mContext, 1);

				mPresenceClient.close();
			}
		}.start();
    }

    /**
     * Deletes the social-network account and every ContactInfo row (the null selection matches
     * all). It then sets the id to -1 so that createGetSnAccount's "> 0" test fails and a fresh
     * account is made. login calls the two in that order.
     */
    private void deleteAccount() {
        mSocialNetworkAccess.deleteAccount(mSnAccountId);
        mContext.getContentResolver().delete(ContactInfo.CONTENT_URI, null, null);
        mSnAccountId = -1;
    }

    /**
     * Fetches the resource lists, passing the known etag and receiving a new one through a
     * one-element array used as an output parameter. A 404 wipes local contact info and recreates
     * the resource index, the RLS index and the presence rules on the server; the lists stay null
     * in that case, so no sync follows. Any other error code is dropped. A new etag is saved even
     * when no lists came back.
     */
    public void refresh(String a_IndexEtag) {

        final String[] newEtag = new String[1];
        TListEntry[] rsResult = null;

        try {
            rsResult = mRemoteCall.resourceLists(a_IndexEtag, newEtag);
        } catch (RlsCallException ex) {
            // Only 404 triggers the rebuild. The delete-then-create order for the RLS index and
            // presence rules replaces whatever documents the server held.
            if (ex.getErrorCode() == 404) {
                // Initialize the database (the rcs user may have changed)
                // and upload the index
                ContactInfoTools.deleteAll(mContext);
                mRemoteCall.createResourceIndex(mContext);
                mRemoteCall.deleteRlsIndex();
                mRemoteCall.createRlsIndex(mContext);
                mRemoteCall.deletePresRules();
                mRemoteCall.createPresRules(mContext);
            }
        }

        if (newEtag[0] != null) {
            saveIndexEtag(newEtag[0]);
        }

        // Null when the call failed or returned nothing. The self-check runs after synchronize,
        // because synchronize skips the user's own uri.
        if (rsResult != null) {

            synchronize(rsResult);

            // We must check if the user's uri is contained in the resource
            // lists (allowed list) and put it if required
            checkUserInRcsList(rsResult);
        }
    }

    /**
     * commit writes synchronously. refresh, checkUserInRcsList, revokeContact, sendInvitation and
     * addToList call this after each successful server change, so the stored etag tracks the
     * latest list state.
     */
    private void saveIndexEtag(String a_Etag) {
        SharedPreferences prefs = mContext.getSharedPreferences("rcs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(CONFIG_INDEX_ETAG, a_Etag);
        editor.commit();
    }

    /**
     * A null etag is ignored, so a close that returns nothing does not erase the saved one. An
     * empty string is stored as is, which login relies on for a new account.
     */
    public void saveSipEtag(String a_Etag) {

        if (a_Etag != null) {
            SharedPreferences prefs = mContext.getSharedPreferences("rcs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "saveSipEtag = " + a_Etag);
            }

            editor.putString(CONFIG_SIP_ETAG, a_Etag);
            editor.commit();
        }
    }

    /**
     * TListEntry.getListPos maps a list id to its position in the array. Returns null when that
     * slot is empty, and otherwise the slot's Entries.
     */
    private TRlsEntries getEntries(TListEntry[] a_ResourceList, long a_ListId) {
        TListEntry entry = a_ResourceList[TListEntry.getListPos(a_ListId)];
        return entry == null ? null : entry.Entries;
    }

    /**
     * Synchronize with the remote resource lists <br>
     * <ol type="disc">
     * <li>If the list is not present locally, all its entries are added</li>
     * <li>If the list is present locally, a synchronization is done</li>
     * </ol>
     * 
     * @param a_ResourceList The result of the resource list
     */
    public void synchronize(TListEntry[] a_ResourceList) {

        for (int i = 0; i < a_ResourceList.length; i++) {
            if (a_ResourceList[i] != null) {

                TRlsEntries remoteRlsEntries = getEntries(a_ResourceList, a_ResourceList[i].Id);

                if (remoteRlsEntries != null) {
                    // read the current list
                    TRlsEntries localRlsEntries = TRlsEntries.readFromRepository(mContext,
                            a_ResourceList[i].Id);

                    if (localRlsEntries != null) {
                        // A null result means nothing is applied for this list.
                        TRlsEntries.TSyncResult syncResult = localRlsEntries.sync(remoteRlsEntries);

                        if (syncResult != null) {
                            if (syncResult.DeletedEntries != null) {
                                for (String uri : syncResult.DeletedEntries) {
                                    TRlsEntries.removeFromRepository(mContext,
                                            a_ResourceList[i].Id, uri);
                                }
                            }

                            if (syncResult.ReplacedEntries != null) {
                                for (TRlsEntry entry : syncResult.ReplacedEntries) {
                                    // Check that the uri is not the user's
                                    // uri (if John calls John, John doesn't
                                    // want to be friend with himself :-)
                                    if (extractMsisdn(mUserUri).equals(extractMsisdn(entry.Uri))) {
                                        if (AppConfig.DEBUG) {
                                            Log.d("PHONEBOOK", TAG + "ignoring uri "
                                                    + entry.Uri
                                                    + " because it is the user's uri");
                                        }
                                        continue;
                                    }

                                    // Replaced entries only update their repository rows. Unlike
                                    // new entries, they get no contact lookup and no friend link.
                                    TRlsEntries.updateFromRepository(mContext, entry);
                                }
                            }

                            if (syncResult.NewEntries != null) {
                                for (TRlsEntry entry : syncResult.NewEntries) {
                                    // Check that the uri is not the user's
                                    // uri (if John calls John, John doens't
                                    // want to be friend with himself :-)
                                    if (extractMsisdn(mUserUri).equals(extractMsisdn(entry.Uri))) {
                                        if (AppConfig.DEBUG) {
                                            Log.d("PHONEBOOK", TAG + "ignoring uri "
                                                    + entry.Uri
                                                    + " because it is the user's uri");
                                        }
                                        continue;
                                    }

                                    // A contact is looked up by phone number. When none has a
                                    // lookup key, a new device contact is created from the entry's
                                    // display name and phone.
                                    entry.ContactHandle = getContactHandle(mContactAccess, entry);
                                    if (entry.ContactHandle == null) {
                                        entry.ContactHandle = createContact(entry);
                                    }
                                    // Stored after ContactHandle is set, so the row carries the
                                    // contact; the friend is then linked by uri, display name and
                                    // contact id.
                                    TRlsEntries.addToRepository(mContext, a_ResourceList[i].Id,
                                            entry);
                                    linkFriend(entry.Uri, entry.DisplayName, entry.ContactHandle);
                                }
                            }
                        }
                    } else {
                        // First Synchronize this list : put everything
                        for (TRlsEntry entry : remoteRlsEntries) {
                            // Check that the uri is not the user's uri (if John
                            // calls John, John doesn't want to be friend with
                            // himself :-)
                            if (extractMsisdn(mUserUri).equals(extractMsisdn(entry.Uri))) {
                                if (AppConfig.DEBUG) {
                                    Log.w("PHONEBOOK", TAG + "ignoring uri " + entry.Uri
                                            + " because it is the user's uri");
                                }
                                continue;
                            }

                            // Same handling as new entries above: find or create the contact,
                            // store the row, link the friend.
                            entry.ContactHandle = getContactHandle(mContactAccess, entry);
                            if (entry.ContactHandle == null) {
                                entry.ContactHandle = createContact(entry);
                            }
                            TRlsEntries.addToRepository(mContext, a_ResourceList[i].Id, entry);
                            linkFriend(entry.Uri, entry.DisplayName, entry.ContactHandle);
                        }
                    }
                }
            }
        }
    }

    /**
     * After a connection, RLS may have unallowed the user if the service
     * provider has configured RLS for using an access list with this
     * unsubscribe mode. <br>
     * If so, the user must put itself in the allowed list in order to receive
     * anonymous notify for friends in its limited list.
     * 
     * @param a_ResourceLists
     */
    private void checkUserInRcsList(TListEntry[] a_ResourceLists) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "checkUserInRcsList");
        }

        for (TListEntry list : a_ResourceLists) {
            if (list != null && list.Id == 1L) {
                for (TRlsEntry entry : list.Entries) {
                    if (extractMsisdn(mUserUri).equals(extractMsisdn(entry.Uri))) {
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK", TAG + "User's uri (" + entry.Uri
                                    + ") in already RCS list");
                        }

                        return;
                    }
                }
            }
        }

        // The user's uri is not in the allowed list, add it
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "User's uri not found in RCS list: putting it");
        }

        String eTag = null;
        // Uses mUserUri as built in login(), so login must have run.
        TRlsEntry entry = new TRlsEntry(mUserUri, "+" + extractMsisdn(mUserUri));

        try {
            // replaceEntry puts the entry into list 1 and returns the new document etag, or throws
            // RlsCallException.
            eTag = mRemoteCall.replaceEntry(1, entry);
        } catch (RlsCallException ex) {
            Log.e("PHONEBOOK", TAG + "Could not put user in RCS list", ex);
        }

        if (eTag != null) {
            saveIndexEtag(eTag);
        }
    }

    /**
     * Creates a device contact from an RLS entry. The name goes to the given-name field when
     * structured names are supported, and to the formatted-name field otherwise. A phone row of
     * access type 2 is added only when the entry has a phone, so an entry without one yields a
     * name-only contact. Returns whatever handle ContactAccess.add gives back.
     */
    private ContactHandle createContact(TRlsEntry a_Entry) {

        ContentValues coreValues = new ContentValues();
        List<ContentValues> dataValues = new ArrayList<ContentValues>();

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "createContact, entry = " + a_Entry.toString());
        }

        if (mContactAccess.supportStructuredName()) {
            coreValues.put("NAME_GIVEN_NAME", a_Entry.getDisplayName());
        } else {
            coreValues.put("NAME_FORMATTED_NAME", a_Entry.getDisplayName());
        }

        String msisdn = a_Entry.getPhone();
        if (msisdn != null) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("KING", Integer.valueOf(ContactAccess.KIND_PHONE));
            contentValues.put("PHONE_NUMBER", msisdn);
            contentValues.put("CONTACT_ACCESS_TYPE", Integer.valueOf(2));
            dataValues.add(contentValues);
        }

        return mContactAccess.add(coreValues, dataValues);
    }

    /**
     * Remove the entry from the buddy list and put it in the revoked list
     * @param a_ContactHandle
     */
    public void revokeContact(ContactHandle a_ContactHandle) {
        TRlsEntry entry = getRlsEntry(1L, a_ContactHandle);

        // Reassigned by each step, so the etag finally saved belongs to the last call that
        // succeeded.
        String eTag;
        if (entry != null) {
            eTag = mRemoteCall.deleteEntry(1, entry.Uri);
            if (eTag != null) {
                TRlsEntries.removeFromRepository(mContext, 1L, entry.Uri);
            }

            try {
                eTag = mRemoteCall.replaceEntry(3, entry);
                if (eTag != null) {
                    TRlsEntries.addToRepository(mContext, 3L, entry);
                }
            } catch (RlsCallException ex) {
                Log.e("PHONEBOOK", TAG, ex);
            }

            if (eTag != null) {
                saveIndexEtag(eTag);
            }
        }
    }

    private TRlsEntry getRlsEntry(long a_ListId, ContactHandle a_ContactHandle) {
        return TRlsEntries.searchEntryFromRepository(mContext, a_ListId, a_ContactHandle);
    }

    /**
     * With a_NewAccount, the social-network account and all contact info are deleted and
     * recreated, and the SIP etag is overwritten with "" before the new credentials are stored.
     * Then login() connects.
     */
    public void login(String sipMsisdn, String sipPrivateId, String sipPassword,
            String xcapUsername, String xcapPassword, boolean a_NewAccount) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "login, sipMsisdn  = " + sipMsisdn
                    + ", a_NewAccount = " + a_NewAccount
                    + ", a_PrivateId = " + sipPrivateId);
        }

        if (a_NewAccount) {
            // A new account is created, we must reset the etags
            deleteAccount();
            createGetSnAccount();
            saveSipEtag("");
        }

        mSipMsisdn = sipMsisdn;
        mSipPassword = sipPassword;
        mSipPrivateId = sipPrivateId;
        mXcapUsername = xcapUsername;
        mXcapPassword = xcapPassword;

        login();
    }

    /**
     * Needs a non-empty msisdn and password. It builds mUserUri in tel form (for example "331234"
     * gives "tel:331234") and replaces mRemoteCall with a new RlsCall on the XCAP credentials
     * before connect starts its thread. mUserUri must be set here before any list sync, because
     * synchronize and newPersonInfos compare against it.
     */
    public void login() {
        if ((!TextUtils.isEmpty(mSipMsisdn)) && (!TextUtils.isEmpty(mSipPassword))) {
            mUserUri = toTelUri(mSipMsisdn);
            String aor = "sip:" + mSipMsisdn + "@" + getDomain();

            mRemoteCall = new RlsCall(mContext, mXcapUsername, mXcapPassword);

            connect();

        } else {
            Log.e("PHONEBOOK", TAG + "bad account, login = " + mSipMsisdn + ", password empty = "
                    + TextUtils.isEmpty(mSipPassword));
        }
    }

    /**
     * Check if the client is connected or not <br>
     * A connected client doesn't means that the client can send/receive
     * message.
     * 
     * @return client connected or not
     */
    public boolean isConnected() {
        return mConnected;
    }

    /**
     * Checks if we must wait for the connection
     * 
     * @return true if we must wait for the RcsManager connected event to be
     *         received
     */
    public boolean mustWaitForConnect() {
        return (!mConnected) && mPresenceClient.isConnected();
    }

    /**
     * The flag is mirrored into the social-network client, then open or close starts its
     * background thread. This requires mSocialNetworkService to be set.
     */
    public void setConnected(boolean a_Connected) {
        mConnected = a_Connected;

        RcsSocialNetWorkClient snc = (RcsSocialNetWorkClient) mSocialNetworkService
                .getSocialNetworkClient(mSnAccountId);

        if (snc != null) {
            snc.setConnected(a_Connected);
        }

        if (!a_Connected) {
            close();
        } else {
            open();
        }
    }

    /**
     * Acts only when connected. It goes through connectionLost, which does not close the presence
     * client.
     */
    public void shutDown() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "shutDown");
        }
        if (mConnected) {
            connectionLost();
        }

    }

    /**
     * Drops to disconnected at once: clears the flag, tells the social-network client and marks
     * every contact offline. There is no delay and no presence-client close here, unlike close().
     */
    public void connectionLost() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "connectionLost");
        }
        mConnected = false;

        RcsSocialNetWorkClient snc = (RcsSocialNetWorkClient) mSocialNetworkService
                .getSocialNetworkClient(mSnAccountId);

        if (snc != null) {
            snc.setConnected(false);
        }

        ContactInfoTools
                .setAllAvailability(mContext, 1);
    }

    /**
     * Checks only the msisdn, while login() also needs a password. tryToConnect and networkSwitch
     * gate their broadcasts on this.
     */
    public boolean canConnect() {
        return (!TextUtils.isEmpty(mSipMsisdn));
    }

    /**
     * Writes the note into user row 1 and then republishes the whole user row. The false argument
     * skips the photo upload.
     */
    public void sendNote(String a_Note) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "sendNote, note = " + a_Note);
        }
        long userId = 1L;
        ContentValues contentValues;
        contentValues = new ContentValues(1);
        contentValues.put("_activity", a_Note);

        UserTools.updateData(mContext, contentValues, userId);
        updateUserInfo(userId, false);
    }

    /**
     * Writes availability into user row 1 and republishes the user row without a photo upload.
     */
    public void sendAvailability(int a_Availability) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "sendAvailability, availability = " + a_Availability);
        }
        long userId = 1L;
        ContentValues contentValues;
        contentValues = new ContentValues(1);
        contentValues.put("_availability", a_Availability);

        UserTools.updateData(mContext, contentValues, userId);
        updateUserInfo(userId, false);
    }

    /**
     * Availability is always written. The activity is written only when non-null, so a null
     * activity leaves the stored note as it was.
     */
    public void sendActivity(int a_Availability, String a_Activity) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "sendAvailability, availability = " + a_Availability
                    + ", status = " + a_Activity);
        }
        long userId = 1L;
        ContentValues contentValues;
        contentValues = new ContentValues(2);
        contentValues.put("_availability", a_Availability);

        if (a_Activity != null) {
            contentValues.put("_activity", a_Activity);
        }

        UserTools.updateData(mContext, contentValues, userId);
        updateUserInfo(userId, false);
    }

    /**
     * Reads the user's photo bytes, and when there are any, uploads them through RlsCall.setPhoto,
     * which fills eTag[0]. The returned url and etag are stored in the user row so the next read
     * in updateUserInfo publishes them. Any exception reaches updateUserInfo.
     */
    private void updloadPhoto(long a_UserId) throws Exception {
        // upload the photo to the RLS
        byte[] photoData = UserTools.getPhotoData(mContext, a_UserId);
        if (photoData != null) {
            String[] eTag = new String[1];
            String uri = mRemoteCall.setPhoto(photoData, eTag);
            if (uri != null) {
                // Save the information in the repository
                ContentValues contentValues;
                contentValues = new ContentValues(2);
                contentValues.put("_photurl", uri);
                contentValues.put("_photo_etag", eTag[0]);

                UserTools.updateData(mContext, contentValues, a_UserId);
            }
        }
    }

    /**
     * Does nothing when there is no presence client. The photo upload runs before the row is read,
     * so a new photo url and etag are part of what is published. Nothing is sent when the user row
     * is missing.
     */
    public void updateUserInfo(long a_UserId, boolean a_PhotoUpdated) {

        Uri uri = Uri.withAppendedPath(User.CONTENT_URI, Long.toString(a_UserId));

        if (mPresenceClient != null) {

            if (a_PhotoUpdated) {
                try {
                    // A failed upload leaves the old url and etag in the row, and they are
                    // published unchanged.
                    updloadPhoto(a_UserId);
                } catch (Exception ex) {
                    // The etag has not been save, so the photo won't be sent
                    // back
                    Log.e("PHONEBOOK", TAG + "Could not upload photo", ex);
                }
            }

            // read the user table
            Cursor cursor = mContext.getContentResolver().query(
                    uri,
                    new String[] {
                            "_activity",
                            "_photurl",
                            "_photo_etag",
                            "_weburl", "_availability",
                            "_until_date",
                            "_displayname"
                    }, null, null, "");
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    String note = cursor.getString(0);
                    String photoUrl = cursor.getString(1);
                    String photoEtag = cursor.getString(2);
                    String webSite = cursor.getString(3);
                    int availability = cursor.getInt(4);
                    long untilDate = cursor.getLong(5);
                    String displayName = cursor.getString(6);
                    mPresenceClient.updateUserInfo(displayName, note, photoUrl, photoEtag,
                            webSite, availability, untilDate);
                }

                cursor.close();
            }
        }
    }

    /**
     * Reads the same user row as updateUserInfo but publishes availability 1 and until date 0
     * instead of the stored values. Note, photo and website stay as stored. The user row itself is
     * not changed.
     */
    public void closeUserInfo(long a_UserId) {
        Uri uri = Uri.withAppendedPath(User.CONTENT_URI, Long.toString(a_UserId));

        if (mPresenceClient != null) {

            // read the user table
            Cursor cursor = mContext.getContentResolver().query(
                    uri,
                    new String[] {
                            "_activity",
                            "_photurl",
                            "_photo_etag",
                            "_weburl", "_availability",
                            "_until_date",
                            "_displayname"
                    }, null, null, "");
            if (cursor != null) {
                if (cursor.moveToFirst()) {

                    String note = cursor.getString(0);
                    String photoUrl = cursor.getString(1);
                    String photoEtag = cursor.getString(2);
                    String webSite = cursor.getString(3);
                    String displayName = cursor.getString(6);
                    mPresenceClient.updateUserInfo(displayName, note, photoUrl,
                            photoEtag, webSite,
                            1, 0L);
                }
                cursor.close();
            }
        }
    }

    /**
     * Needs a handle whose lookup key is known after setContext. It reads only the first phone
     * field of access type 2, strips dashes and builds a sip uri on the current domain. Then it
     * writes the entry into list 1; on a returned etag it stores the entry, links the friend and
     * saves the etag. With no number, nothing happens.
     */
    public void sendInvitation(ContactHandle a_ContactHandle) {

        if (a_ContactHandle == null) {
            Log.e("PHONEBOOK", TAG + "sendInvitation, no contact handle");
            return;
        }

        a_ContactHandle.setContext(mContext, true);
        if (a_ContactHandle.LookupKey == null) {
            Log.e("PHONEBOOK", TAG + "sendInvitation, no lookupKey");
            return;
        }

        // for the moment we work with one phone number
        // read the phone number
        ContactAccess.ContactFieldsIterator iterator = mContactAccess.getAllFields(a_ContactHandle,
                ContactAccess.KIND_PHONE, 2, null);
        String number = null;
        if (iterator != null) {
            if (iterator.hasNext()) {
                ContactAccess.ContactField field = iterator.next();
                if ((field != null) && (field.Data1 != null)) {

                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "sendInvitation, number = " + field.Data1);
                    }

                    // Only '-' is removed: "06-12-34" becomes "061234", while spaces or other
                    // separators stay in the uri.
                    number = field.Data1.replace("-", "");
                }
            }
            iterator.close();
        }

        if (number != null) {
            String displayName = mContactAccess.getName(a_ContactHandle);

            TRlsEntry entry = new TRlsEntry(toSipUri(number, getDomain()), displayName);
            entry.ContactHandle = a_ContactHandle;

            String eTag;
            try {
                eTag = mRemoteCall.replaceEntry(1, entry);
                if (eTag != null) {
                    TRlsEntries.addToRepository(mContext, 1L, entry);
                    linkFriend(entry.Uri, entry.DisplayName, entry.ContactHandle);
                    saveIndexEtag(eTag);
                }
            } catch (RlsCallException ex) {
                Log.e("PHONEBOOK", TAG, ex);
            }
        }
    }

    /**
     * Synchronized so concurrent invitations read and update the timestamp map together. An
     * invitation from a uri seen less than 20000 ms earlier is dropped. Otherwise an existing
     * event for the uri is updated, or a new one is created with "+" and the msisdn. The timestamp
     * is stored even for dropped ones: invitations at 0 s, 15 s and 30 s give one event, because
     * 15 - 0 and 30 - 15 are both under 20 s.
     */
    public synchronized void newInvitation(String a_DisplayName, String a_Uri) {

        long currentTimeMillis = System.currentTimeMillis();

        TRlsEntry entry = new TRlsEntry(a_Uri, a_DisplayName);
        // Matches by phone number; null when no contact with a lookup key has the number. It is
        // only logged and passed into a new event.
        ContactHandle contactHandle = getContactHandle(mContactAccess, entry);

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "newInvitation, entry = " + entry.toString());
        }

        if ((contactHandle != null) && (AppConfig.DEBUG)) {
            Log.d("PHONEBOOK", TAG + "newInvitation, contact = " + contactHandle.toString());
        }
        Long timeStampLong = mInvitationTimeStampMap.get(a_Uri);

        if (timeStampLong != null && ((currentTimeMillis - timeStampLong) < 20000)) {
            // Ignore repeated invitations from the same uri to avoid a flood
            // of notifications
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK",
                        TAG
                                + "newInvitation, already receive an invitation in the 20 last secondes for this entry = "
                                + entry.toString());
            }
        } else {

            // If an event already exists for this inviter, update it instead
            // of inserting a new one
            long readLastEvent = BEventsManager.getEvent(mContext, 8, 6, a_Uri);

            if (readLastEvent > 0) {
                BEventsManager.updateEvent(mContext, readLastEvent);
            } else {

                BEventsManager.newEvent(mContext, 8, UIRcsEvent.SERVICE_RCS_INVITATION,
                        a_DisplayName, a_Uri, "+" + extractMsisdn(a_Uri), contactHandle);
            }
        }
        mInvitationTimeStampMap.put(a_Uri, currentTimeMillis);
    }

    /**
     * Polls every 500 ms with no time limit, returning only once open() has set mEndRefreshUser.
     * Interrupts are swallowed.
     */
    private void waitEndResfreshUser() {
        while (!mEndRefreshUser) {

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "waitEndResfreshUser");
            }

            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
        }
    }

    /*
     * If a lookup key is stored for this uri, resolve the contact and update
     * the stored contact id and lookup key.
     */
    private void checkContactId(String a_Uri) {

        long placeId = -1;
        String userId = null;

        Cursor cursor = mContext.getContentResolver().query(ContactInfo.CONTENT_URI,
                new String[] {
                    "_userid"
                }, "_uri=?",
                new String[] {
                    a_Uri
                }, null);
        
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                userId = cursor.getString(0);
            }
            cursor.close();
        }

        if (userId != null) {

            ContactHandle contactHandle = ContactAccessFactory.create(mContext, userId);
            contactHandle.setLookupKey();

            if ((contactHandle != null) && (contactHandle.ContactId != -1)
                    && contactHandle.LookupKey != null) {
                placeId = contactHandle.ContactId;
                userId = contactHandle.LookupKey;

                ContentValues values = new ContentValues();
                values.put("_placeid", placeId);
                values.put("_userid", userId);

                mContext.getContentResolver().update(ContactInfo.CONTENT_URI, values,
                        "_uri=?", new String[] {
                            a_Uri
                        });
            }
        }
    }

    /**
     * Handles one presence batch. Availability is stored first. Then note, photo and website are
     * compared against saved etags; unchanged records are skipped, and a photo is fetched when its
     * version changed. After waiting for open, the changes go either to the user (when
     * notifications are enabled) or to the linked friend through the social-network client, and
     * the new etags are saved last. A record that leaves the loop early keeps its old etags, so
     * the same change is seen again next time.
     */
    public void newPersonInfos(ArrayList<PersonInfos> a_PersonInfos) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "newPersonInfos with " + a_PersonInfos.size()
                    + " personInfos");
        }

        // Fetched once for the whole batch and used for both the user and friend paths.
        RcsSocialNetWorkClient snc = (RcsSocialNetWorkClient) mSocialNetworkService
                .getSocialNetworkClient(mSnAccountId);

        for (PersonInfos personInfos : a_PersonInfos) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "newPersonInfos, person = "
                        + personInfos.toString());
            }

            if (TextUtils.isEmpty(personInfos.Uri)) {
                if (AppConfig.DEBUG) {
                    Log.e("PHONEBOOK", TAG + "newPersonInfos, no uri! ignoring");
                }
                continue;
            }

            // Check whether the uri is the user's uri
            boolean isUser;
            // Matching is by msisdn only, so a sip and a tel form of the user's number both count
            // as the user.
            if (extractMsisdn(mUserUri).equals(extractMsisdn(personInfos.Uri))) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "newPersonInfos, uri " + personInfos.Uri
                            + " is user's uri");
                }
                isUser = true;
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "newPersonInfos, uri " + personInfos.Uri
                            + " is NOT user's uri");
                }
                isUser = false;
            }

			// Availability is applied before the etag checks, so it lands even when the record is
			// later skipped as unchanged.
			if (isUser) {
				if (ENABLE_USER_NOTIFICATIONS) {
					Intent intent = new Intent(
							"com.dalvato.app.service.phonebook.imservicemanager.user");
					intent.putExtra("availability", personInfos.Availability);
					intent.putExtra("EXTRA_DO_NOT_SEND", true);
					mContext.sendBroadcast(intent);
				}

			} else {
				ContactInfoTools.setAvailability(mContext, personInfos.Uri,
						personInfos.Availability, personInfos.UntilDate);

				// Refreshes the stored contact id and lookup key for this uri before
				// getContactHandle reads them below.
				checkContactId(personInfos.Uri);
			}

            // Indexed by ContactInfoTools.ETAG_NOTE, ETAG_PHOTO and ETAG_WEBSITE. Slots are
            // updated in place as changes are found and persisted only at the end of the loop
            // body.
            String[] savedEtags;

            if (isUser) {
                savedEtags = UserTools.getEtags(mContext);
            } else {

                savedEtags = ContactInfoTools.getEtags(mContext, personInfos.Uri);
                if (savedEtags == null) {
                    if (AppConfig.DEBUG) {
                        Log.e("PHONEBOOK", TAG
                                + "newPersonInfos, cannot find etags. This should never happen! ignoring this personinfo");
                    }
                    continue;
                }
            }

            ContactHandle contactHandle = null;
            if (!isUser) {
                // Retrieve the ContactHandle
                contactHandle = ContactInfoTools.getContactHandle(mContext, personInfos.Uri);

                if (contactHandle == null) {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "newPersonInfos, no contact for uri "
                                + personInfos.Uri + ": ignoring");
                    }
                    continue;
                }
            }

            String eTag;
            String photoEtag;
            boolean updateNote = false;
            boolean updatePhoto = false;
            boolean updateWebSite = false;

            // The etag is the hash of the lower-cased text, so "Hello" and "hello" both give
            // "99162322" and a change of case alone is not seen. A null note gives a null etag and
            // is never flagged.
            eTag = createEtag(personInfos.Note);
            if (!TextUtils.equals(eTag, savedEtags[ContactInfoTools.ETAG_NOTE]) && (personInfos.Note != null)) {
                savedEtags[ContactInfoTools.ETAG_NOTE] = eTag;
                updateNote = true;

            }

            // The photo uses the server's IconVersion directly, not a hash. It counts as changed
            // only with a non-empty icon url and a non-null version. The new version is saved only
            // after the download succeeds.
            photoEtag = personInfos.IconVersion;
            if (!TextUtils.equals(photoEtag, savedEtags[ContactInfoTools.ETAG_PHOTO])
                    && (personInfos.IconUrl != null) && personInfos.IconUrl.length() > 0
                    && photoEtag != null) {
                updatePhoto = true;
            }

            // There is no null guard here. A website cleared to null gives a null etag, which
            // differs from a saved value and is flagged as a change.
            eTag = createEtag(personInfos.Website);
            if (!TextUtils.equals(eTag, savedEtags[ContactInfoTools.ETAG_WEBSITE])) {
                savedEtags[ContactInfoTools.ETAG_WEBSITE] = eTag;
                updateWebSite = true;
            }

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", new StringBuilder().append(TAG).append("noteChanged=")
                        .append(updateNote).append(" photoChanged=")
                        .append(updatePhoto).append(" webChanged=")
                        .append(updateWebSite).toString());
            }

            // Nothing is shown or saved when all three flags are false, so repeated identical
            // notifications cost only this comparison.
            if (!updateNote && !updatePhoto && !updateWebSite) {
                // If none have changed then we don't display the message
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "newPersonInfos, no change: ignoring");
                }
                continue;
            }

            if (updatePhoto) {
                personInfos.Photo = mRemoteCall.getPhoto(personInfos.Uri, personInfos.IconUrl);
                if (personInfos.Photo != null) {
                    savedEtags[ContactInfoTools.ETAG_PHOTO] = photoEtag;
                } else {
                    Log.e("PHONEBOOK", TAG + "newPersonInfos, cannot load the photo");

                    // When the photo was the only change and its download failed, the record is
                    // dropped. The photo etag is unchanged, so the next notification retries the
                    // download.
                    if (!(updateNote || updateWebSite)) {
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK",
                                    TAG
                                            + "newPersonInfos, photo has changed but we cannot load it, so there is no change: ignoring");
                        }
                        continue;
                    }
                }
                if (personInfos.Photo != null) {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG
                                + "newPersonInfos, photo loaded, size = "
                                + personInfos.Photo.length);
                    }
                }
            }

            // When the note itself did not change, Note is replaced by a message to show. Website
            // "x.org" with an unchanged note makes Note "x.org". A photo-only change gives the
            // fixed text "photo has changed".
            if ((!updateNote)) {
                if (updateWebSite) {
                    personInfos.Note = personInfos.Website;
                } else {
                    personInfos.Note = "photo has changed";
                }
            }

            // waits for the end of the user refresh
            waitEndResfreshUser();

            // The user path applies nothing when ENABLE_USER_NOTIFICATIONS is false, and the
            // user's etags are then not saved either.
            if (isUser) {
                if (ENABLE_USER_NOTIFICATIONS) {
                    // It is the user's info
                    snc.setUserNote(personInfos.Note);
                    snc.setUserNoteDate(personInfos.Date);
                    if (updatePhoto) {
                        snc.setUserPhoto(personInfos.Photo);
                    }
                    if (updateWebSite) {
                        snc.setUserWebsite(personInfos.Website);
                    }
                    // Refresh the data in the client
                    try {
                        mSocialNetworkService.refreshUser(mSnAccountId);
                    } catch (SocialNetworkException ex) {
                        Log.e("PHONEBOOK", TAG + "newPersonInfos", ex);
                    }

                    // Update the user table
                    ContentValues contentValues = new ContentValues(3);
                    // Only changed fields are written. The photo goes to "_photo" as bytes,
                    // separate from the "_photurl" and "_photo_etag" columns that connect and
                    // updateUserInfo read.
                    if (updateNote) {
                        contentValues.put("_activity", personInfos.Note);
                    }
                    if (updatePhoto) {
                        contentValues.put("_photo", personInfos.Photo);
                    }
                    if (updateWebSite) {
                        contentValues.put("_weburl", personInfos.Website);
                    }

                    if (contentValues.size() > 0) {
                        UserTools.updateData(mContext, contentValues);
                    }
                }
            } else if (contactHandle != null) {
                // The friend id comes from the social-network link for this device contact.
                // Without a link the record is skipped before its etags are saved.
                String friendId = null;

                Cursor cursor = mSocialNetworkAccess.getLinkedFriendForAndroidContactId(
                        mSnAccountId, contactHandle.ContactId);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        friendId = cursor.getString(FriendColumns.INDEX_SN_FRIEND_ID);
                    }
                    cursor.close();
                }

                if (friendId == null) {
                    Log.e("PHONEBOOK", TAG + "newPersonInfos, no friendId for SnAccountId = "
                            + mSnAccountId + ", contactId = " + contactHandle.ContactId);
                    continue;
                }

                // The order is required: the infos are staged under the friend id, the service
                // refreshes that friend while they are staged, and they are removed afterwards.
                snc.setPersonInfos(friendId, personInfos);

                try {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "newPersonInfos, SnAccountId = "
                                + mSnAccountId + ", contactId = " + contactHandle.ContactId);
                    }
                    mSocialNetworkService.refreshFriend(mSnAccountId, contactHandle.ContactId);
                } catch (SocialNetworkException ex) {
                    Log.e("PHONEBOOK", TAG, ex);
                }

                snc.removePersonInfos(friendId);
            }

            // Reached only by records that were applied, so etags are never saved for a change
            // that was not delivered.
            if (isUser) {
                if (ENABLE_USER_NOTIFICATIONS) {
                    UserTools.saveEtags(mContext, savedEtags);
                }
            } else {
                saveEtags(mContext, personInfos.Uri, savedEtags);
            }
        }
    }

    /**
     * Messages with an empty sender are ignored. The sender's contact, when found, gives the
     * notification title and the contact ids on the event; otherwise the raw sender text is used.
     * The event's begin, modified and created times all take the message time, with fixed type,
     * read, priority and status codes. The notification is shown even when the insert fails.
     */
    public void newMessage(Message a_Message) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "newMessage : " + a_Message.toString());
        }

        if (!TextUtils.isEmpty(a_Message.From)) {

            String strHeader;

            // Retrieve the ContactHandle
            ContactHandle contactHandle = ContactInfoTools.getContactHandle(mContext,
                    a_Message.From);
            if (contactHandle == null) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "newMessage : getContactHandle returned null");
                }
            } else {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "newMessage from contact "
                            + contactHandle.toString());
                }
            }

            // get the contact name
            if ((mContactAccess != null) && (contactHandle != null)) {
                strHeader = mContactAccess.getName(contactHandle);
            } else {
                strHeader = a_Message.From;
            }

            // Add an event to the database
            TEvent oEvent = new TEvent();
            oEvent.Data = a_Message.Body;
            if (contactHandle != null) {
                oEvent.ContactId = contactHandle.ContactId;
                oEvent.ContactLookupKey = contactHandle.LookupKey;
                oEvent.RawContactId = contactHandle.RawContactId;
            }

            oEvent.Msisdn = a_Message.From;
            oEvent.Begin = a_Message.When;
            oEvent.Modified = a_Message.When;
            oEvent.Created = a_Message.When;
            oEvent.Type = 103;
            oEvent.Read = 1;
            oEvent.Priority = 3;
            oEvent.Status = 1;
            oEvent.ExId = -1;

            // Insert into database
            Uri uri = mContext.getContentResolver().insert(Event.CONTENT_URI,
                    oEvent.toValues(false));
            if (uri == null) {
                Log.e("PHONEBOOK", TAG + "messageReceived insert failed");
            }

            // Display the notification
            BIMReceiver.notificationNewMessage(mContext, R.drawable.status_icon_msg_chat, strHeader,
                    mContext.getText(R.string.xmpp_messagereceived), contactHandle, a_Message.From);
        }
    }

    /**
     * remove both reads and deletes the mapping, so a second confirmation for the same id finds
     * nothing and is logged as an error.
     */
    public void messageSent(String a_MessageId) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "messageSent, messageId = " + a_MessageId);
        }

        Long msgId = mMessageIdsMap.remove(a_MessageId);

        if (msgId != null) {
            TEvent.setAsSent(mContext, msgId);
        } else {
            Log.e("PHONEBOOK",
                    TAG
                            + "messageSent, impossible to find the message with this messageId, "
                            + a_MessageId);
        }
    }

    /**
     * setContext must resolve a lookup key, or nothing is added. The entry is written to list 1
     * through addToList, and the friend link follows even if that write failed, since addToList
     * only logs its errors.
     */
    public void addToBuddyList(String a_Uri, String a_DisplayName, ContactHandle a_ContactHandle) {

        TRlsEntry entry = new TRlsEntry(a_Uri, a_DisplayName);
        a_ContactHandle.setContext(mContext, true);

        if (TextUtils.isEmpty(a_ContactHandle.LookupKey)) {
            Log.e("PHONEBOOK",
                    TAG + "addToBuddyList, impossible to add because there is no lookupKey, entry = " + entry.toString());
            
            return;
        }

        entry.ContactHandle = a_ContactHandle;

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "addToBuddyList, entry = " + entry.toString());
        }

        addToList(entry, 1);
        linkFriend(a_Uri, a_DisplayName, a_ContactHandle);
    }

    /**
     * The friend carries only uri and display name; every other field is null or zero. Errors from
     * the service are logged and not raised.
     */
    private void linkFriend(String a_Uri, String a_DisplayName, ContactHandle a_ContactHandle) {
        SocialNetworkFriend socialNetworkfriend = new SocialNetworkFriend(a_Uri, a_DisplayName,
                null, null, null, null, 0, 0, 0, null, null, null, null, null);

        try {
            mSocialNetworkService.linkFriend(mSnAccountId, a_ContactHandle.ContactId,
                    socialNetworkfriend, false, true, false);
        } catch (SocialNetworkException ex) {
            Log.e("PHONEBOOK", TAG, ex);
        }
    }

    /**
     * Works from the stored entry for the contact's lookup key. After a successful remote delete
     * from list 1, the entry is moved to list 2 and the social-network friend is unlinked.
     * setContext runs first so ContactId is resolved.
     */
    public void block(ContactHandle a_ContactHandle) {

        if (a_ContactHandle != null) {
            TRlsEntry entry = TRlsEntry.readFromRepository(mContext, a_ContactHandle.LookupKey);
            if (entry != null) {
                String eTag;

                eTag = mRemoteCall.deleteEntry(1, entry.Uri);
                if (eTag != null) {
                    addToList(entry, 2);
                    a_ContactHandle.setContext(mContext, true);
                    mSocialNetworkAccess.unlinkFriend(mSnAccountId, a_ContactHandle.ContactId);
                }
            }
        }
    }

    /**
     * The result of the list 1 delete is not checked, so the entry is added to list 2 even when
     * the delete failed.
     */
    public void block(String uri, String displayName) {
        mRemoteCall.deleteEntry(1, uri);
        TRlsEntry entry = new TRlsEntry(uri, displayName);
        addToList(entry, 2);
    }

    /**
     * Removes the stored entry from list 2 on the server and, on success, its local row by storage
     * id. The entry is not put back into list 1, and the etag is not saved.
     */
    public void unBlock(ContactHandle a_ContactHandle) {

        if (a_ContactHandle != null) {
            TRlsEntry entry = TRlsEntry.readFromRepository(mContext, a_ContactHandle.LookupKey);
            if (entry != null) {
                String eTag = mRemoteCall.deleteEntry(2, entry.Uri);
                if (eTag != null) {
                    TRlsEntries.removeFromRepository(mContext, entry.StorageId);
                }
            }
        }
    }

    /**
     * Moves the stored entry from list 1 to list 3 after a successful remote delete.
     * RcsAvailabilityRevokeManager then schedules an unrevoke for this manager with the lookup key
     * and uri.
     */
    public void revoke(ContactHandle a_ContactHandle) {
        if (a_ContactHandle != null) {
            TRlsEntry entry = TRlsEntry.readFromRepository(mContext, a_ContactHandle.LookupKey);
            if (entry != null) {
                String eTag = mRemoteCall.deleteEntry(1, entry.Uri);
                if (eTag != null) {
                    addToList(entry, 3);
                    RcsAvailabilityRevokeManager.getIntance(mContext).scheduleUnrevoke(this, a_ContactHandle.LookupKey, entry.Uri);
                }
            }
        }
    }

    /**
     * Used when no contact is known: the uri doubles as display name, and the scheduled unrevoke
     * gets a null lookup key. revokeMissingContacts runs this on pool threads.
     */
    public void revoke(String uri) {
        TRlsEntry entry = new TRlsEntry(uri, uri);
        String eTag = mRemoteCall.deleteEntry(1, entry.Uri);
        if (eTag != null) {
            addToList(entry, 3);
            RcsAvailabilityRevokeManager.getIntance(mContext).scheduleUnrevoke(this, null, uri);
        }
    }

    /**
     * With a contact, the stored entry's uri is deleted from list 3 and its local row removed on
     * success. Without one, only the remote delete of sipUri runs and the repository is left
     * alone.
     */
    public void unrevoke(ContactHandle a_ContactHandle, String sipUri) {
        if (a_ContactHandle != null) {
            TRlsEntry entry = TRlsEntry.readFromRepository(mContext, a_ContactHandle.LookupKey);
            if (entry != null) {
                String eTag = mRemoteCall.deleteEntry(3, entry.Uri);
                if (eTag != null) {
                    TRlsEntries.removeFromRepository(mContext, entry.StorageId);
                }
            }
        } else {
            mRemoteCall.deleteEntry(3, sipUri);
        }
    }

    /**
     * Removes the uri from list 1 on the server only. The result is ignored and the local
     * repository is not touched.
     */
    public void unfriend(String sipUri) {
        mRemoteCall.deleteEntry(1, sipUri);
    }

    /**
     * Writes the entry into the given list on the server. On a returned etag, a stored entry
     * (StorageId > 0) has its row moved to that list and a new one is inserted, and the etag is
     * saved. For example, block(handle) on a stored buddy moves its row from list 1 to list 2.
     */
    private void addToList(TRlsEntry a_Entry, int a_List) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "moveToList, entry = " + a_Entry.toString()
                    + ", list = " + a_List);
        }

        String eTag;
        try {
            eTag = mRemoteCall.replaceEntry(a_List, a_Entry);
            if (eTag != null) {
                if (a_Entry.StorageId > 0) {
                    TRlsEntries.changeListfromRepository(mContext, a_List, a_Entry);
                } else {
                    TRlsEntries.addToRepository(mContext, a_List, a_Entry);
                }

                saveIndexEtag(eTag);
            }
        } catch (RlsCallException ex) {
            Log.e("PHONEBOOK", TAG, ex);
        }
    }

    /**
     * Takes the part after the first ':', drops a leading '+', then cuts at the first ';' and at
     * the first '@'. "sip:+331234@d;user=phone" becomes "+331234@d;user=phone", then
     * "331234@d;user=phone", then "331234@d", then "331234". A string without ':' is processed
     * from its start. a_Uri must be non-null.
     */
    public static String extractMsisdn(String a_Uri) {
        String res = a_Uri.substring(a_Uri.indexOf(':') + 1);
        if (res.startsWith("+")) {
            res = res.substring(1);
        }

		int index = res.indexOf(';');
		// index > 0 leaves a ';' or '@' in position 0 in place, so only text after at least one
		// character is cut.
		if (index > 0) {
			res = res.substring(0, index);
		}
		index = res.indexOf('@');
		if (index > 0) {
			res = res.substring(0, index);
        }

        return res;
    }

    public static String toTelUri(String a_Tel) {
        return "tel:" + a_Tel;
    }

    /**
     * For example ("331234", "d") gives "sip:331234@d". The number is used as given, '+' included.
     */
    public static String toSipUri(String a_Tel, String a_Domain) {
        return "sip:" + a_Tel + "@" + a_Domain;
    }

    /**
     * Returns a contact only when the entry has a phone and the contact found for it has a lookup
     * key. A handle without a key counts as no contact, so callers create one instead.
     */
    public static ContactHandle getContactHandle(ContactAccess a_ContactAccess, TRlsEntry a_Entry) {
        String msisdn = a_Entry.getPhone();
        ContactHandle handle;

        if (msisdn != null) {
            handle = a_ContactAccess.getContactHandleWithPhoneNumber(msisdn);

            if (handle.LookupKey == null) {
                handle = null;
            }
        } else {
            handle = null;
        }
        return handle;
    }

    /**
     * Lower-cases and hashes the text and returns the decimal string, so "Hello" gives "99162322".
     * Null maps to null, which TextUtils.equals treats as equal only to another null.
     */
    public static String createEtag(String a_Value) {
        return a_Value == null ? null : String.valueOf(a_Value.toLowerCase().hashCode());
    }

    /**
     * Writes the three etags to ContactInfo rows selected with LIKE on the pattern from
     * TEvent.extractNumberForLikeQuery. Every row matching that pattern is updated, not only an
     * exact uri match.
     */
    public static void saveEtags(Context a_Context, String a_Uri, String[] a_Etags) {
        ContentValues contentValues;
        contentValues = new ContentValues(3);
        contentValues.put("_note_etag", a_Etags[ContactInfoTools.ETAG_NOTE]);
        contentValues.put("_photo_etag", a_Etags[ContactInfoTools.ETAG_PHOTO]);
        contentValues.put("_website_etag", a_Etags[ContactInfoTools.ETAG_WEBSITE]);

        String uri = TEvent.extractNumberForLikeQuery(a_Uri);

        a_Context.getContentResolver().update(ContactInfo.CONTENT_URI, contentValues,
                "_uri like ?", new String[] {
                    uri
                });
    }

    /**
     * Gives the service manager the two database parts this component needs: the RCS provider and
     * the IM provider.
     */
    @Override
    public List<IDatabaseComponent> getDatabaseComponents() {
        ArrayList<IDatabaseComponent> list = new ArrayList<IDatabaseComponent>(1);

        list.add(new RcsProvider());
        list.add(new IMProvider());

        return list;
    }

    /**
     * A new adapter is built for each call and shared under the name "IMShareObject". It delegates
     * to this manager's state.
     */
    @Override
    public ShareObject getShareObject() {
        return new ShareObject("IMShareObject", new IMShareObject());
    }

    /**
     * Exposes the IM interface to other components. Its methods read this manager's connection
     * flag, presence client and message-id map.
     */
    private class IMShareObject implements IM {

        public IMShareObject() {
        }

        @Override
        public boolean getConnectionStatus() {
            return RcsManager.this.isConnected();
        }

        /**
         * Sends only when a presence client and a uri exist. The id returned by sendMessage is
         * mapped to a_MessageId so that messageSent can mark the caller's event as sent.
         */
        @Override
        public void sendIMMessage(ContactHandle a_ContactHandle, String a_Uri, String a_Data,
                long a_MessageId) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "sendIMMessage, contact = "
                        + a_ContactHandle.toString() + ", data = " + a_Data);
            }

            if (mPresenceClient != null) {

                if (a_Uri != null) {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "sendIMMessage, uri = " + a_Uri);
                    }

                    String messageId = mPresenceClient.sendMessage(a_Uri, a_Data);

                    if (messageId != null) {
                        // Save the messageId for a future use
                        mMessageIdsMap.put(messageId, new Long(a_MessageId));
                    }

                } else
                {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "sendIMMessage, uri = null");
                    }
                }
            }
        }
        
        /**
         * Forwarded to the presence client when one exists.
         */
        @Override
        public void sendBye(String uri) {
        	if (AppConfig.DEBUG) {
            	Log.d("PHONEBOOK", TAG + "sendBye uri=" + uri);
        	}
        	if (mPresenceClient != null) {
        		mPresenceClient.sendBye(uri);
        	}
        }
    }

    /**
     * Static so it can run without a manager. It uses the given login and password to delete the
     * resource index, RLS index and presence rules on the server, then clears every local
     * ContactInfo row. The social-network account is untouched.
     */
    public static void removeAccount(Context a_Context, String a_Login, String a_Password) {
        RlsCall call = new RlsCall(a_Context, a_Login, a_Password);
        call.deleteResourceIndex();
        call.deleteRlsIndex();
        call.deletePresRules();

        a_Context.getContentResolver().delete(ContactInfo.CONTENT_URI, null, null);
    }

    /**
     * Asks ActivityManager to restart this application's package. Any exception from the call is
     * logged.
     */
    public static void exit(Context a_Context) {
        ActivityManager manager = (ActivityManager) a_Context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            manager.restartPackage(a_Context.getPackageName());
        } catch (Exception ex) {
            Log.e("PHONEBOOK", TAG, ex);
        }
    }

    /**
     * Read from the "rcs" preferences on each call, with AppConfig.RCS_DEFAULT_URI as default, so
     * a changed domain takes effect on the next connect or invitation.
     */
    private String getDomain() {

        SharedPreferences prefs = mContext.getSharedPreferences("rcs", Context.MODE_PRIVATE);
        return prefs.getString("uri", AppConfig.RCS_DEFAULT_URI);
    }

    /**
     * Broadcasts the connect intent with MANUAL_MODE false only when an msisdn is set and the
     * manager is not connected. tryToDisconnect and networkSwitch send the same intent.
     */
    private void tryToConnect() {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "tryToConnect");
        }

        if (canConnect() && !isConnected()) {
            // Automatic connection
            mContext.sendBroadcast(new Intent("com.dalvato.app.service.phonebook.imservicemanager.connect")
                    .putExtra("MANUAL_MODE", false));
        } else {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "tryToConnect can not connect or already connected");
            }
        }
    }

    /**
     * Try to connect if possible
     */
    @Override
    public void networkConnected() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "networkConnected");
        }
        tryToConnect();
    }

    /**
     * Try to disconnect if connected
     */
    private void tryToDisconnect() {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "tryToDisconnect");
        }

        // The flag is set before the broadcast so a networkSwitch starting now sees a disconnect
        // in progress and does not send another one.
        if (isConnected()) {
            mbTrytoDisconnected = true;
            mContext.sendBroadcast(new Intent("com.dalvato.app.service.phonebook.imservicemanager.connect")
                    .putExtra("MANUAL_MODE", false));
        } else {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "tryToDisconnect alread disconnected");
            }
        }
    }

    @Override
    public void networkDisConnected() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "networkDisConnected");
        }
        tryToDisconnect();
    }

    /**
     * On a worker thread: a connected manager with no pending disconnect first broadcasts to
     * disconnect. It then waits while the presence client outlives the manager's connection, up to
     * about 40 s. It asks to reconnect when the manager reads as disconnected. Nothing happens
     * without an msisdn.
     */
    @Override
    public void networkSwitch() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "networkSwitch");
        }

        new Thread() {
            @Override
            public void run() {
                if (canConnect()) {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "networkSwitch can connect");
                    }

                    if (!mbTrytoDisconnected && isConnected()) {
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK", TAG + "networkSwitch try to disconnect");
                        }

                        mContext.sendBroadcast(new Intent("com.dalvato.app.service.phonebook.imservicemanager.connect")
                                .putExtra("MANUAL_MODE", false));
                        mbTrytoDisconnected = true;
                    }

                    // The loop runs while a disconnect is pending and mustWaitForConnect holds.
                    // That matches close's 5 s wait, where mConnected is already false but the
                    // presence client has not yet been closed.
                    int iTimeWait = 0;
                    // Wait until the disconnection is done or the timeout is
                    // reached
                    while (mbTrytoDisconnected && mustWaitForConnect()) {
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK", TAG + "networkSwitch wait for disconnection");
                        }
                        // Counts 200 ms waits. The timeout check fires when iTimeWait reaches 201,
                        // since 201 * 200 = 40200 > 40000.
                        iTimeWait++;
                        try {
                            // Inside this anonymous Thread, sleep(200) resolves to Thread.sleep.
                            // Thread is the innermost class with a sleep method, so this class's
                            // screen-saver sleep() is not called.
                            sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Check if we have reached the timeout for disconnection
                        if (iTimeWait * 200 > WAIT_FOR_DISCONNECTION_TIMEOUT) {
                            if (AppConfig.DEBUG) {
                                Log.w("PHONEBOOK", TAG
                                        + "networkSwitch wait for disconnection TIMEOUT reached");
                            }
                            break;
                        }
                    }

                    // Reconnection is requested only if the manager is disconnected after the wait
                    // or timeout; a manager that still reads as connected is left as is.
                    if (!isConnected()) {
                        if (AppConfig.DEBUG) {
                            Log.d("PHONEBOOK", TAG + "networkSwitch try to reconnect");
                        }

                        mContext.sendBroadcast(new Intent("com.dalvato.app.service.phonebook.imservicemanager.connect")
                                .putExtra("MANUAL_MODE", false));

                    } else {
                        if (AppConfig.DEBUG) {
                            Log.w("PHONEBOOK", TAG
                                    + "networkSwitch can not connect already connected");
                        }
                    }
                } else {
                    if (AppConfig.DEBUG) {
                        Log.w("PHONEBOOK", TAG + "networkSwitch can not connect");
                    }
                }
            }
        }.start();
    }

    /**
     * Refresh/try to connect client when the device wake up
     */
    @Override
    public void awake() {
        // A screen wake is handled like a new network connection.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "awake");
        }

        tryToConnect();
    }

    /**
     * Try to disconnect active connection when the device sleeps
     */
    @Override
    public void sleep() {
        // A screen sleep is handled like a network loss.
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "sleep");
        }
        tryToDisconnect();
    }

    /**
     * The video-call and capability methods pass straight to the presence client. stopVideoCall
     * also ends the phone call through RcsVideoCallManager when asked.
     */
    public void videoCallAnswer(boolean a_Accepted) {
        mPresenceClient.videoCallAnswer(a_Accepted);
    }

    public void inviteToVideoCall(String a_SipUri) {
        mPresenceClient.inviteToVideoCall(a_SipUri);
    }

    public void stopVideoCall(boolean a_bHangPhoneCall) {
        mPresenceClient.stopVideoCall();

        if (a_bHangPhoneCall) {
            mRcsVideoCallManager.stopCall();
        }
    }

    public void videoCallCapabilities(String a_SipUri) {
        mPresenceClient.videoCallCapabilities(a_SipUri);
    }

    public void presenceCapabilities(String a_SipUri) {
        mPresenceClient.presenceCapabilities(a_SipUri);
    }

    /**
     * Called when a contact no longer exists: revokes its entries of the buddy
     * list and removes them from the rcs repository
     * 
     * @param a_LookupKey - The contact's lookup key (to identify the contact)
     */
    public void revokeMissingContacts(String a_LookupKey) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "revokeMissingContacts a_LookupKey" + a_LookupKey);
        }

        // An empty lookup key would match rows without a contact, so it is refused.
        if (TextUtils.isEmpty(a_LookupKey)) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "revokeMissingContacts invalid a_LookupKey");
            }
            return;
        }

        // Only list 1 rows linked to this lookup key are selected; rows in other lists stay.
        Cursor cursor = mContext.getContentResolver().query(ContactInfo.CONTENT_URI,
                new String[] {
                        "_id", "_uri"
                },
                "_listid = 1 AND _userid = ?", new String[] {
                    a_LookupKey
                }, null);

        // Created on the first matching row, so no threads start when nothing matches. Each revoke
        // runs on a pool thread while the loop deletes the row at once without waiting for it.
        ExecutorService cachedThreadPool = null;
        try {
            while (cursor.moveToNext()) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "Contact " + a_LookupKey + " no longer exists: revoke and delete entry");
                }

                final String uri = cursor.getString(1);
                if (cachedThreadPool == null) {
                    cachedThreadPool = Executors.newCachedThreadPool();
                }

                cachedThreadPool.submit(new Runnable() {
                    public void run() {
                        revoke(uri);
                    }
                });

                // The row is deleted by its _id while revoke(uri) may still be running; revoke
                // adds its own list 3 row through addToList.
                mContext.getContentResolver().delete(
                        ContentUris.withAppendedId(ContactInfo.CONTENT_URI, cursor.getLong(0)), null,
                        null);
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Clears local state for the uri first: contact-info rows, the social-network friend link
     * (through a new SocialNetworkAccess) and its events. The remote removal from list 1 comes
     * last, and its result is ignored.
     */
    public void wasBlocked(String sipUri) {
        ContactInfoTools.delete(mContext, sipUri);

        SocialNetworkAccess socialNetworkAccess = SocialNetworkAccess.create(mContext);
        socialNetworkAccess.unlinkFriendId(sipUri);

        TEvent.removeEvents(mContext, sipUri);

        unfriend(sipUri);
    }    
}
