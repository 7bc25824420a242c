/*
 * Connects the social-network layer to a remote profile server. Each network operation gets a
 * remote session from getSession, sends one request through a small Api* request object, and turns
 * the reply into SocialNetworkFriend or Status objects. The session is cached in mSession and
 * shared by all calls. When most requests return null, the caller forces a fresh login and retries
 * once, and a second null is treated as no connection. init must run first, because it stores the
 * context used for login and the profile id sent by the user, status and photo calls. Friend reads
 * also check the local friend store through isLinked before going to the server.
 */
package com.dalvato.socialnetwork.client.profile;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook.tools.RegistrationTools;
import com.dalvato.provider.UserTools;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.client.AbstractSocialNetworkClient;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.SocialNetworkClientContext;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.Status;
import com.dalvato.socialnetwork.provider.SocialNetworkContentProvider;
import com.dalvato.sync.client.connectoron.userprofile.BRemoteConnection;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.engineserver.IRemoteSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stateful client: one instance holds one cached session and one profile id, so all calls made on
 * it share that login.
 */
public class ProfileSocialNetWorkClient extends AbstractSocialNetworkClient {

    // Debug
    private static final String TAG = ProfileSocialNetWorkClient.class.getSimpleName() + " - ";
    private static final String TAG_PHONEBOOK = "PHONEBOOK";

    /**
     * Set by init; getSession reads the login and password through it, and returns null while it
     * is still null.
     */
    private Context mContext;
    /**
     * Numeric profile id parsed from credentials1, or -1 when that text is not a number.
     * retrieveUser and postStatus return early on -1, and the status filter compares each listed
     * profile against it.
     */
    private int mProfileId;
    /**
     * Cached login shared by all requests. It is replaced only when a caller forces a new session
     * after a null reply, and it stays null if login throws.
     */
    private IRemoteSession mSession = null;

    /**
     * Fallback name for the user's own profile when the server label is empty.
     */
    private static final String PREFIX_DISPLAY_NAME = "Operator";
    /**
     * Prefix for uploaded photo resource names; the current time in milliseconds is appended to
     * it.
     */
    private static final String AVATARLABEL = "avatar";

    @Override
    public void init(Context a_Context, SocialNetworkClientContext a_ClientContext, Credentials a_Credentials,
            int a_StatusMaxLength) {
        super.init(a_Context, a_ClientContext, a_Credentials, a_StatusMaxLength);

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "init");
        }

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }

        // The context is stored before parsing, so getSession can still log in when the profile id
        // is invalid.
        mContext = a_Context;
        // -1 is the no-profile marker. It stays when credentials1 is null or not numeric, because
        // the catch below only logs.
        mProfileId = -1;
        try {
            mProfileId = Integer.valueOf(a_Credentials.credentials1);
        } catch (NumberFormatException nfe) {
            if (AppConfig.DEBUG) {
                Log.e(TAG_PHONEBOOK, TAG + "init: error parsing int = " + a_Credentials.credentials1);
            }
        }
    }

    @Override
    public boolean isUpdateProfilePhotoSupported() {
        // Advertises that updateProfilePhoto below may be called.
        return true;
    }

    @Override
    public boolean verifyCredentials() {
        // Reports valid credentials without any server round trip; bad credentials show up later
        // as null sessions.
        return true;
    }

    @Override
    public SocialNetworkFriend retrieveUser(Date a_UpdatedSinceDate) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "retrieveUser");
        }

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }

        /* get session */
        IRemoteSession session = getSession(false);

        /* no connection */
        if (session == null || mProfileId == -1) {
            // Without a session or a valid profile id there is nothing to ask for, so the caller
            // gets null rather than an exception.
            return null;
        }

        /* Make API call */
        ApiProfileRead profileReadApi = new ApiProfileRead();
        // A null reply is read as a failed or expired session, not as a missing profile.
        ApiProfileRead.ProfileApiInfo profileApiInfo = profileReadApi.send(mContext, mProfileId, session.getSessionId());

        if (profileApiInfo == null) {
            // Forces a fresh login, which closes the old session, and retries once; if login fails
            // again, session stays null and so does the reply.
            session = getSession(true);
            profileApiInfo = session == null ? null : profileReadApi.send(mContext, mProfileId, session.getSessionId());
        }

        /* no connection */
        if (profileApiInfo == null) {
            return null;
        }

        if (AppConfig.DEBUG) {
            profileApiInfo.dump();
        }

        // An empty label falls back to the default operator name.
        String displayName = getProfileDisplayName(profileApiInfo.mLabel);
        String snFriendId = String.valueOf(profileApiInfo.mProfileId);
        String photoUrl = profileApiInfo.mResourceUrl;
        byte[] photoData = null;
        // mResourceModified is used as epoch milliseconds for the photo's change time. It drives
        // both the returned update date and whether the photo is downloaded.
        Date updatedDate = new Date(profileApiInfo.mResourceModified);

        if (AppConfig.DEBUG) {
            Log.d(TAG_PHONEBOOK, TAG + "retrieveUser:");
        }

        if (AppConfig.DEBUG) {
            Log.d(TAG_PHONEBOOK, TAG + "..............snFriendId = " + snFriendId);
        }

        if (AppConfig.DEBUG) {
            Log.d(TAG_PHONEBOOK, TAG + "..............displayName = " + displayName);
        }

        if (AppConfig.DEBUG) {
            Log.d(TAG_PHONEBOOK, TAG + "..............photoUrl = " + photoUrl);
        }

        if (AppConfig.DEBUG) {
            Log.d(TAG_PHONEBOOK, TAG + "..............photoData = null");
        }

        if (AppConfig.DEBUG) {
            Log.d(TAG_PHONEBOOK, TAG + "..............birthDayYear = null");
        }

        if (AppConfig.DEBUG) {
            Log.d(TAG_PHONEBOOK, TAG + "..............birthDayMonth = null");
        }

        if (AppConfig.DEBUG) {
            Log.d(TAG_PHONEBOOK, TAG + "..............birthDayDay = null");
        }

        if (AppConfig.DEBUG) {
            Log.d(TAG_PHONEBOOK, TAG + "..............website = null");
        }

        // Photo bytes are fetched only when a URL exists and either no since-date was given or the
        // photo changed strictly after it. With since = 1000 and modified = 2000 the photo is
        // downloaded; with modified = 1000 it is not, and photoData stays null. session is
        // non-null here because a reply was obtained with it.
        if (!TextUtils.isEmpty(photoUrl)
                && (a_UpdatedSinceDate == null || updatedDate.after(a_UpdatedSinceDate))) {
            ApiResourceGet resourceGetApi = new ApiResourceGet();
            photoData = resourceGetApi.send(mContext, photoUrl, session.getSessionId());
        }

        // Only the id, display name, photo and update date are filled; the other profile fields
        // are passed as null.
        SocialNetworkFriend snFriend = new SocialNetworkFriend(snFriendId, displayName,
                null, null, null, photoData, null, null, null, null, null, null, null, updatedDate);

        return snFriend;
    }

    @Override
    public Set<SocialNetworkFriend> retrieveFriends() throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "retrieveFriends");
        }

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }

        /* get session */
        IRemoteSession session = getSession(false);

        /* no connexion */
        if (session == null) {
            // An empty set, not null, tells callers of retrieveFriends that there was no
            // connection.
            return Collections.emptySet();
        }

        /* Make API Call */
        ApiContactList contactListApi = new ApiContactList();

        if (contactListApi != null) {

            SparseArray<ApiContactList.ContactApiInfo> contactList = contactListApi.send(mContext,
                    session.getSessionId());

            // Same single retry with a forced new login as the other reads.
            if (contactList == null) {
                session = getSession(true);
                contactList = session == null ? null : contactListApi.send(mContext, session.getSessionId());
            }

            /* no connexion */
            if (contactList == null) {
                return Collections.emptySet();
            }

            Set<SocialNetworkFriend> snFriends = new HashSet<SocialNetworkFriend>(contactList.size());
            ApiContactList.ContactApiInfo contactApiInfo;

            // A SparseArray is walked in ascending key order. Each contact with a photo URL costs
            // one extra download request, and no since-date check is applied.
            for (int i = 0; i < contactList.size(); i++) {
                contactApiInfo = contactList.valueAt(i);
                String id = String.valueOf(contactApiInfo.mId);
                String displayName = getDisplayName(contactApiInfo.mFirstName, contactApiInfo.mLastName);
                String firstName = contactApiInfo.mFirstName;
                String lastName = contactApiInfo.mLastName;
                String photoUrl = contactApiInfo.mResourceUrl;
                byte[] photoData = null;

                if (!TextUtils.isEmpty(photoUrl)) {
                    ApiResourceGet resourceGetApi = new ApiResourceGet();
                    photoData = resourceGetApi.send(mContext, photoUrl, session.getSessionId());
                }

                // Unlike retrieveFriend, the birthday parts are passed as 0 and no update date is
                // set.
                SocialNetworkFriend snFriend = new SocialNetworkFriend(id, displayName, firstName, lastName, null,
                        photoData, 0, 0, 0, null, null, null, null, null);

                snFriends.add(snFriend);
            }

            return snFriends;
        }

        return Collections.emptySet();
    }

    @Override
    public SocialNetworkFriend retrieveFriend(String a_FriendId, Date a_UpdatedSinceDate)
            throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "retrieveFriend");
        }

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }

        SocialNetworkFriend snFriend = null;

        // Friends that the local store does not mark as linked are never fetched, so no session is
        // opened for them.
        if (!isLinked(a_FriendId)) {
            if (AppConfig.DEBUG) {
                Log.d(TAG_PHONEBOOK, TAG + "retrieveFriend: friend not linked => do nothing");
            }
            return null;
        }

        try {
            // A non-numeric id jumps to the catch below, and the method returns null.
            int friendId = Integer.valueOf(a_FriendId);

            /* get session */
            IRemoteSession session = getSession(false);

            if (session != null) {

                /* Make API Call */
                ApiContactRead contactReadApi = new ApiContactRead();

                // The 0 argument is passed unchanged by every contact read in this class.
                ApiContactRead.ContactApiInfo contactApiInfo = contactReadApi.send(mContext,
                        friendId, 0, session.getSessionId());

                if (contactApiInfo == null) {
                    session = getSession(true);
                    contactApiInfo = session == null ? null : contactReadApi.send(mContext, friendId, 0,
                            session.getSessionId());
                }

                /* no connection */
                if (contactApiInfo == null) {
                    return null;
                }

                // dump runs here whether or not AppConfig.DEBUG is set.
                contactApiInfo.dump();

                String displayName = getDisplayName(contactApiInfo.mFirstName, contactApiInfo.mLastName);
                String photoUrl = contactApiInfo.mResourceUrl;
                byte[] photoData = null;
                Date updatedDate = new Date(contactApiInfo.mResourceModified);

                // Same rule as retrieveUser: the photo is downloaded only when the URL is set and
                // the resource changed after a_UpdatedSinceDate, or when no date is given.
                if (!TextUtils.isEmpty(photoUrl)
                        && (a_UpdatedSinceDate == null || updatedDate.after(a_UpdatedSinceDate))) {

                    ApiResourceGet resourceGetApi = new ApiResourceGet();
                    photoData = resourceGetApi.send(mContext, photoUrl, session.getSessionId());
                }

                // The caller's id string is reused as the friend id instead of an id from the
                // reply.
                snFriend = new SocialNetworkFriend(a_FriendId, displayName, contactApiInfo.mFirstName, contactApiInfo.mLastName,
                        null, photoData, null, null, null, null, null, null, null, updatedDate);
            }

        } catch (NumberFormatException nfe) {
            if (AppConfig.DEBUG) {
                Log.d(TAG_PHONEBOOK, TAG + "retrieveFriend: error with friendID=" + a_FriendId);
            }
        }

        return snFriend;
    }

    @Override
    public String getPublicProfileUrl(String a_FriendId) {
        // Builds the profile link by appending the friend id to a fixed base address.
        return "http://www.example.com/" + a_FriendId;
    }

    @Override
    public List<Status> retrieveUsersNewStatuses(String a_SinceId, long a_SinceDate) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "retrieveUsersLatestStatuses");
        }

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }

        // sinceId covers three cases. A null a_SinceId gives -2, so every activity id above -2
        // counts as new. Valid text gives the parsed number. A parse failure leaves -1, which
        // makes the method return an empty list below, as does a parsed value of -1.
        int sinceId = -1;
        if (a_SinceId == null) {
            sinceId = -2;
        } else {
            try {
                sinceId = Integer.valueOf(a_SinceId);
            } catch (NumberFormatException nfe) {
                if (AppConfig.DEBUG) {
                    Log.e(TAG_PHONEBOOK, TAG + "retrieveUsersLatestStatuses: error parsing int = " + a_SinceId);
                }
            }
        }
        /* get session */
        IRemoteSession session = getSession(false);

        /* no connexion */
        if (session == null || sinceId == -1) {
            // a_SinceDate is not read by this method; filtering is by activity id only.
            return Collections.emptyList();
        }

        /* Make API Call */
        ApiProfileList profileListApi = new ApiProfileList();

        // Lists the profiles returned for this session; only one of them is used by the loop.
        SparseArray<ApiProfileList.ProfileApiInfo> profileApiInfoList = profileListApi.send(mContext, session.getSessionId());

        if (profileApiInfoList == null) {
            session = getSession(true);
            profileApiInfoList = session == null ? null : profileListApi.send(mContext, session.getSessionId());
        }

        /* no connection */
        if (profileApiInfoList == null) {
            return Collections.emptyList();
        }

        List<Status> statuses = new ArrayList<Status>(1);

        for (int i = 0; i < profileApiInfoList.size(); i++) {
            ApiProfileList.ProfileApiInfo profileApiInfo = profileApiInfoList.valueAt(i);
            profileApiInfo.dump();
            /* Take only status of our profile */
            if (profileApiInfo.mProfileId != mProfileId) {
                continue;
            }

            if (profileApiInfo.mActivities != null) {

                for (ApiProfileList.TActivity activity : profileApiInfo.mActivities) {

                    // Activities are scanned in the order returned, and scanning stops at the
                    // first id not above sinceId, so the list is expected newest first. With ids
                    // 9, 7, 5 and sinceId 6, ids 9 and 7 are taken and 5 ends the loop.
                    if (activity.mId <= sinceId) {
                        break;
                    }

                    if (activity.mText != null) {
                        Status statusTmp = new Status(String.valueOf(activity.mId), null,
                                activity.mText, profileApiInfo.mResourceUrl, activity.mDate, 0, null);
                        // Inserting at index 0 reverses the scan order, so 9 then 7 gives [7, 9],
                        // oldest first. Activities with null text are skipped but do not end the
                        // scan.
                        statuses.add(0, statusTmp);
                    }
                }
            }
        }
        return statuses;
    }

    @Override
    public List<Status> retrieveNewStatuses(String a_FriendId, String a_SinceId, long a_SinceDate) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "retrieveLatestStatuses");
        }

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }

        try {
            // A non-numeric friend id lands in the catch and yields an empty list.
            int friendId = Integer.valueOf(a_FriendId);
            
            /* get session */
            IRemoteSession session = getSession(false);

            /* no connexion */
            if (session == null) {
                return Collections.emptyList();
            }

            /* Make API Call */
            ApiContactRead contactReadApi = new ApiContactRead();

            // Statuses come from the contact record, read with the same single retry used by
            // retrieveFriend.
            ApiContactRead.ContactApiInfo contactApiInfo = contactReadApi.send(mContext,
                    friendId, 0, session.getSessionId());

            if (contactApiInfo == null) {
                session = getSession(true);
                contactApiInfo = session == null ? null : contactReadApi.send(mContext, friendId, 0,
                        session.getSessionId());
            }

            /* no connection */
            if (contactApiInfo == null) {
                return Collections.emptyList();
            }

            contactApiInfo.dump();

            List<Status> statuses = null;
            
            // statuses stays null when the contact has no status array, and that null is turned
            // into an empty list below.
            if (contactApiInfo.mStatusArray != null) {
                statuses = new ArrayList<Status>(1);
                
                for (int i = 0; i < contactApiInfo.mStatusArray.size(); i++) {
                    ApiContactRead.ContactApiInfo.StatusApiInfo status = contactApiInfo.mStatusArray.valueAt(i);

                    for (ApiContactRead.ContactApiInfo.StatusApiInfo.ActivityApiInfo activity : status.mActivities) {
                        long modificationDate = activity.date;

                        if (AppConfig.DEBUG) {
                            Log.d(TAG_PHONEBOOK, TAG + "retrieveLatestStatuses: Compare Dates: modification=" + modificationDate
                                    + " since=" + a_SinceDate);
                        }

                        // Activities are expected newest first. The first one dated at or before
                        // a_SinceDate ends that status's activities, and the outer loop moves on
                        // to the next status. For since = 500 and dates 900, 700, 400, the first
                        // two are kept.
                        if (modificationDate <= a_SinceDate) {
                            break;
                        }

                        if (activity.text != null) {
                            if (AppConfig.DEBUG) {
                                Log.d(TAG_PHONEBOOK, TAG + "retrieveLatestStatuses: date > since => add status");
                            }

                            // The status id is the current time in milliseconds, not an activity
                            // id, and the friend id is carried as the author. Inserting at index 0
                            // again gives oldest first: dates 900 then 700 give [700, 900].
                            Status statusTmp = new Status(String.valueOf(System.currentTimeMillis()),
                                    a_FriendId, activity.text, null, activity.date, 0, null);
                            statuses.add(0, statusTmp);
                        }
                    }
                }
            }

            if (statuses == null) {
                return Collections.emptyList();
            }
            
            return statuses;
        } catch (NumberFormatException nfe) {
            if (AppConfig.DEBUG) {
                Log.d(TAG_PHONEBOOK, TAG + "retrieveFriend: error with friendID=" + a_FriendId);
            }
        }

        return Collections.emptyList();
    }

    @Override
    public int getStatusMaxLength() {
        // A fixed limit of 255, independent of the a_StatusMaxLength passed to init.
        return 255;
    }

    @Override
    public Status postStatus(String a_StatusText) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "postStatus");
        }

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }

        /* get session */
        IRemoteSession session = getSession(false);

        Status status;

        /* no connexion */
        if (session == null || mProfileId == -1) {
            // With no session or no profile id, a placeholder Status is returned instead of null
            // or an exception. It has a clock-based id and "unknown" in its text fields.
            String id = String.valueOf(System.currentTimeMillis());
            status = new Status(id, "unknown", "unknown", null, 0L, 0, null);
            return status;
        }

        ApiProfileRead profileReadApi = new ApiProfileRead();
        // The profile is read first to learn mStatusID, the status record that the new text is
        // attached to.
        ApiProfileRead.ProfileApiInfo profileApiInfo = profileReadApi.send(mContext, mProfileId, session.getSessionId());

        if (profileApiInfo == null) {
            session = getSession(true);
            profileApiInfo = session == null ? null :
                    profileReadApi.send(mContext, mProfileId, session.getSessionId());
        }

        /* no connection */
        if (profileApiInfo == null) {
            // If the retried read also fails, null is returned, unlike the placeholder returned
            // above.
            return null;
        }

        if (AppConfig.DEBUG) {
            profileApiInfo.dump();
        }

        ApiTagCreate tagCreateApi = new ApiTagCreate();
        // The status text is stored as a new tag. This request is not retried on a null reply; a
        // null reply throws instead.
        ApiTagCreate.TagApiInfo tagApiInfo = tagCreateApi.send(mContext, a_StatusText, session.getSessionId());

        /* no connection */
        if (tagApiInfo == null) {
            throw new SocialNetworkException("The status tag could not be created");
        }

        ApiStatusSetActivity statusSetActivityApi = new ApiStatusSetActivity();
        // Links the new tag to the profile's status. The reply is not inspected, so the returned
        // Status is built from the tag alone.
        statusSetActivityApi.send(mContext, profileApiInfo.mStatusID, tagApiInfo.mId,
                session.getSessionId());

        // The tag id becomes the status id, and the date is 0.
        status = new Status(String.valueOf(tagApiInfo.mId), null, a_StatusText, null, 0L, 0, null);

        return status;
    }

    @Override
    public String getWebsiteUrl() {
        return "http://www.example.com";
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Methods: private
    // /////////////////////////////////////////////////////////////////////////////////////////
    private IRemoteSession getSession(boolean a_ForceNewSession) {
        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }

        // A forced request closes the cached session before dropping it, so the old session is
        // closed before the new login.
        if (a_ForceNewSession && mSession != null) {
            mSession.close();
            mSession = null;
        }

        if (mSession == null) {
            if (AppConfig.DEBUG) {
                Log.i(TAG_PHONEBOOK, TAG + "getSession: mSession must be created");
            }

            if (mContext != null) {
                // The login and password are read from the user store on every new login, so
                // changed credentials take effect at the next new session.
                String login = UserTools.getLogin(mContext.getContentResolver());
                String password = UserTools.getPassword(mContext.getContentResolver());

                if (AppConfig.DEBUG) {
                    Log.d(TAG_PHONEBOOK, TAG + "getSession: login = " + login);
                }

                /* Make Api connection */
                Map<String, String> authentication = new HashMap<String, String>(2);
                authentication.put("login", login);
                authentication.put("password", password);

                // The server address is resolved through getUrlOn each time a session is created.
                BRemoteConnection connector = new BRemoteConnection(getUrlOn(mContext));
                try {
                    // On SyncException the stack trace is printed and mSession stays null. This
                    // call then returns null, and the next call tries to log in again.
                    mSession = connector.login(mContext, authentication, null,
                            true);
                } catch (SyncException e) {
                    e.printStackTrace();
                }
            }
        } else {
            if (AppConfig.DEBUG) {
                Log.i(TAG_PHONEBOOK, TAG + "getSession: mSession already created");
            }
        }
        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }
        // Returns the shared instance. A caller that forced a new session must use this value,
        // because its earlier session has been closed.
        return mSession;
    }

    /**
     * Joins the non-empty parts with a space: (Ann, Lee) gives "Ann Lee", (null, Lee) gives "Lee",
     * (Ann, empty) gives "Ann", and two empty names give null.
     */
    private String getDisplayName(String a_FirstName, String a_LastName) {
        String displayName = null;

        if (!TextUtils.isEmpty(a_FirstName)) {
            displayName = a_FirstName;
        }

        if (!TextUtils.isEmpty(a_LastName)) {
            if (!TextUtils.isEmpty(displayName)) {
                displayName += " " + a_LastName;
            } else {
                displayName = a_LastName;
            }
        }

        return displayName;
    }

    /**
     * Returns the server label when it has text, and the operator prefix constant otherwise.
     */
    private String getProfileDisplayName(String a_Label) {
        String displayName = PREFIX_DISPLAY_NAME;

        if (!TextUtils.isEmpty(a_Label)) {
            displayName = a_Label;
        }

        return displayName;
    }

    /**
     * Reads the first local friend row for the given social-network id. The friend counts as
     * linked only when the row's extra_1 column parses to a number above zero. No row, an empty or
     * non-numeric value, 0, or a negative value all give false.
     */
    private boolean isLinked(String a_FriendId) {

        if (AppConfig.DEBUG) {
            Log.d(TAG_PHONEBOOK, TAG + "isLinked: friend id = " + a_FriendId);
        }

        SocialNetworkAccess snAccess = SocialNetworkAccess.create(mContext);
        Cursor friendsCursor;

        try {
            friendsCursor = snAccess.getLinkedFriendForSocialNetworkFriendId(a_FriendId);
        } catch (NumberFormatException nfe) {
            if (AppConfig.DEBUG) {
                Log.e(TAG_PHONEBOOK, TAG + "isLinked: error parsing friend id = " + a_FriendId);
            }

            return false;
        }

        if (friendsCursor != null) {
            if (friendsCursor.moveToFirst()) {
                if (AppConfig.DEBUG) {
                    Log.d(TAG_PHONEBOOK, TAG + "isLinked: cursor not null");
                }

                // column 16 holds the "extra_1" link flag
                String extra_1 = friendsCursor.getString(SocialNetworkContentProvider.FriendColumns.INDEX_EXTRA_1);

                if (AppConfig.DEBUG) {
                    Log.d(TAG_PHONEBOOK, TAG + "isLinked: extra_1 = " + extra_1);
                }

                // The cursor is closed and nulled as soon as the value is read, so the returns
                // below leave nothing open and the final close is skipped.
                friendsCursor.close();
                friendsCursor = null;

                if (!TextUtils.isEmpty(extra_1)) {
                    try {
                        int linked = Integer.valueOf(extra_1);
                        if (linked > 0) {
                            if (AppConfig.DEBUG) {
                                Log.d(TAG_PHONEBOOK, TAG + "isLinked: friend linked!");
                            }

                            return true;
                        }
                    } catch (NumberFormatException nfe) {
                        if (AppConfig.DEBUG) {
                            Log.e(TAG_PHONEBOOK, TAG + "isLinked: error parsing extra_1 = " + extra_1);
                        }
                        return false;
                    }
                }
            }

            // Only reached with a live cursor when moveToFirst found no row, so this close covers
            // the empty-result case.
            if (friendsCursor != null) {
                friendsCursor.close();
            }
        }

        if (AppConfig.DEBUG) {
            Log.d(TAG_PHONEBOOK, TAG + "isLinked: friend not linked!");
        }

        return false;
    }
    
    /**
     * Prefers the server URL saved at registration and falls back to AppConfig.SYNC_SERVER_API_URL
     * when none is stored or it is empty.
     */
    public static String getUrlOn(Context context) {
        String url = RegistrationTools.getUrlOn(context.getContentResolver());

        if (TextUtils.isEmpty(url)) {
            url = AppConfig.SYNC_SERVER_API_URL;
        }

        return url;
    }

    @Override
    public String updateProfilePhoto(InputStream a_Photo, String a_ContentType) throws SocialNetworkException {

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "updateProfilePhoto");
        }

        if (AppConfig.DEBUG) {
            Log.i(TAG_PHONEBOOK, TAG + "***********************************");
        }

        // photoId stays null for a null stream, when there is no session, or when reading the
        // stream fails.
        String photoId = null;

        if (a_Photo != null) {
            /* get session */
            IRemoteSession session = getSession(false);

            if (session != null) {
                byte[] bytesPhoto = null;
                try {
                    // Reads the whole photo into memory; inputStreamToBytes closes the stream even
                    // when reading fails.
                    bytesPhoto = inputStreamToBytes(a_Photo);
                } catch (IOException e) {
                    if (AppConfig.DEBUG) {
                        Log.e(TAG_PHONEBOOK, TAG + "updateProfilePhoto: error when reading InputStream");
                    }
                }
                if (bytesPhoto != null) {
                    // The resource name is "avatar" plus the current time in milliseconds, so each
                    // upload gets its own label; the retry below reuses the same label.
                    String label = String.valueOf(System.currentTimeMillis());
                    /* Create resource */
                    ApiResourceCreate apiResourceCreate = new ApiResourceCreate();
                    ApiResourceCreate.ResourceApiInfo resourceInfo = apiResourceCreate.send(mContext, AVATARLABEL
                            + label, bytesPhoto, a_ContentType, session.getSessionId());

                    if (resourceInfo == null) {
                        session = getSession(true);
                        resourceInfo = session == null ? null :
                                apiResourceCreate.send(mContext, AVATARLABEL + label, bytesPhoto,
                                        a_ContentType, session.getSessionId());
                    }

                    /* No connection */
                    if (resourceInfo == null) {
                        return null;
                    }

                    ApiProfileSetResource resourceApi = new ApiProfileSetResource();
                    // Points the profile at the new resource. mProfileId is sent as it is and the
                    // reply is not checked, so the avatar id is returned once the resource exists.
                    resourceApi.send(mContext, mProfileId, resourceInfo.mAvatarId, session.getSessionId());
                    photoId = String.valueOf(resourceInfo.mAvatarId);
                }
            }
        }

        return photoId;
    }

    /**
     * Copies the stream in chunks of up to 1024 bytes until read returns -1; a 2500-byte stream
     * might take reads of 1024, 1024 and 452 bytes. The input is closed in finally, so the
     * caller's stream is consumed and closed both on success and on IOException.
     */
    public byte[] inputStreamToBytes(InputStream in) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        byte[] buffer = new byte[1024];
        int len;

        try {
            while ((len = in.read(buffer)) >= 0) {
                out.write(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        // Closing a ByteArrayOutputStream has no effect, and its contents can still be read by
        // toByteArray.
        out.close();

        return out.toByteArray();
    }
}
