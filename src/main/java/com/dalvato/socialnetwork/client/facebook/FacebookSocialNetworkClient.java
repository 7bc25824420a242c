/*
 * Adapts the generic social-network client contract to Facebook by turning each operation into one
 * call on a single FacebookClient. init must run first: it creates that client, loads the access
 * token and user uid from the credentials, and records whether the account still uses a legacy
 * session. Every operation reaches the client through getFacebookClient, which on first use
 * exchanges such a legacy session for an OAuth token before passing the call on. Facebook failures
 * become SocialNetworkException or its invalid-credentials subtype, and I/O failures become
 * IOSocialNetworkException.
 */
package com.dalvato.socialnetwork.client.facebook;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.socialnetwork.IOSocialNetworkException;
import com.dalvato.socialnetwork.IdAndDate;
import com.dalvato.socialnetwork.InvalidCredentialsSocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.client.AbstractSocialNetworkClient;
import com.dalvato.socialnetwork.client.Comment;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.SocialNetworkClientContext;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.Status;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FacebookSocialNetworkClient extends AbstractSocialNetworkClient {
    private static final String TAG = FacebookSocialNetworkClient.class.getSimpleName() + " - ";

    /**
     * Kept only so that getFacebookClient can open SocialNetworkAccess when it migrates a legacy
     * account.
     */
    private Context mContext;

    private FacebookClient mFacebookClient;

    /**
     * Set by init only when the credentials carry no access token, and cleared only after a
     * successful exchange, so a failed exchange is retried on every later operation.
     */
    private boolean mMustUpgradeSessionKey;
    /**
     * These three stay null unless init took the legacy path; they are the inputs to the
     * session-to-OAuth exchange.
     */
    private String mSessionId;
    private String mApplicationId;
    private String mApplicationSecret;

    @Override
    public void init(Context appContext, SocialNetworkClientContext userContext, Credentials credentials,
            int newStatusLimit) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "init");
        }
        // super.init runs first because mNewStatusLimit, read by the status methods, comes from
        // the base class.
        super.init(appContext, userContext, credentials, newStatusLimit);
        mContext = appContext;
        final String accessToken = FacebookUtils.getAccessToken(credentials);
        final String userUid = FacebookUtils.getLoggedUserUid(credentials);
        mFacebookClient = new FacebookClient();
        // The migration flag is still false at this point, so this call only returns the new
        // client and never triggers the exchange; migration waits for the first real operation.
        getFacebookClient().setSessionInfo(accessToken, userUid);
        if (FacebookUtils.getAccessToken(credentials) == null) {
            // it is the old way of authenticating with facebook
            mMustUpgradeSessionKey = true;
            String id = FacebookUtils.getId(credentials);
            if (id == null) {
                // A legacy account with no stored id uses the configured default id, which is an
                // empty string if FacebookUtils.loadConfig has not run.
                id = FacebookUtils.getDefaultId();
            }
            mApplicationId = FacebookUtils.getApplicationId(id);
            mApplicationSecret = FacebookUtils.getApplicationSecret(id);
            mSessionId = credentials.credentials2;
        }
    }

    /**
     * Performs the legacy migration once: it exchanges the session for an OAuth token, rewrites
     * the stored account rows through migrateAccountToOauth, and clears the flag. On
     * FacebookException it only logs, leaves the flag set, and still returns the client, so the
     * caller's request goes out with whatever session the client already holds.
     */
    private FacebookClient getFacebookClient() {
        if (mMustUpgradeSessionKey) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "Handling migration between old facebook authentication and new OAuth 2.0 authentication");
            }
            try {
                final String newAccessToken = mFacebookClient.callExchangeSessionToOauth(mApplicationId,
                        mApplicationSecret, mSessionId);
                int migratedRows = SocialNetworkAccess.create(mContext).migrateAccountToOauth(mSessionId,
                        newAccessToken);
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "Migration finished rows=" + migratedRows);
                }
                mMustUpgradeSessionKey = false;
            } catch (FacebookException e) {
                Log.e("PHONEBOOK", TAG
                        + "Could not migrate between old facebook authentication and new OAuth 2.0 authentication", e);
            }
        }
        return mFacebookClient;
    }

    @Override
    public boolean verifyCredentials() throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "verifyCredentials");
        }
        try {
            final String userUid = getFacebookClient().callUsersGetLoggedInUser();
            // Stores the uid that the server reports, which replaces the uid taken from the
            // credentials in init.
            getFacebookClient().setLoggedUserUid(userUid);
            return true;
        } catch (FacebookException e) {
            throw handleFacebookException(e);
        } catch (IOException e) {
            throw new IOSocialNetworkException(e);
        }
    }

    @Override
    public SocialNetworkFriend retrieveUser(Date updatedSince) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveUser");
        }
        try {
            return getFacebookClient().callGetUser();
        } catch (FacebookException e) {
            throw handleFacebookException(e);
        } catch (IOException e) {
            throw new IOSocialNetworkException(e);
        }
    }

    @Override
    public Set<SocialNetworkFriend> retrieveFriends() throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveFriends");
        }
        try {
            return getFacebookClient().callGetFriends();
        } catch (FacebookException e) {
            throw handleFacebookException(e);
        } catch (IOException e) {
            throw new IOSocialNetworkException(e);
        }
    }

    @Override
    public SocialNetworkFriend retrieveFriend(String snFriendId, Date updatedSince) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveFriend");
        }
        try {
            return getFacebookClient().callGetFriend(snFriendId);
        } catch (FacebookException e) {
            throw handleFacebookException(e);
        } catch (IOException e) {
            throw new IOSocialNetworkException(e);
        }
    }

    @Override
    public boolean isRetrieveFriendsWithMultipleIdsSupported() {
        return true;
    }

    @Override
    public Set<SocialNetworkFriend> retrieveFriends(Map<String, Date> ids) throws SocialNetworkException,
            UnsupportedOperationException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveFriends");
        }
        try {
            return getFacebookClient().callGetFriends(ids.keySet());
        } catch (FacebookException e) {
            throw handleFacebookException(e);
        } catch (IOException e) {
            throw new IOSocialNetworkException(e);
        }
    }

    @Override
    public String getPublicProfileUrl(String id) {
        return "http://m.facebook.com/profile.php?id=" + id;
    }

    @Override
    public List<Status> retrieveUsersNewStatuses(String newest, long newestDate) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveUsersLatestStatuses");
        }
        try {
            return getFacebookClient().callGetUsersLatestStatuses(newestDate, mNewStatusLimit);
        } catch (FacebookException e) {
            throw handleFacebookException(e);
        } catch (IOException e) {
            throw new IOSocialNetworkException(e);
        }
    }

    @Override
    public List<Status> retrieveNewStatuses(String id, String newest, long newestDate) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveLatestStatuses");
        }
        try {
            return getFacebookClient().callGetLatestStatuses(id, newestDate, mNewStatusLimit);
        } catch (FacebookException e) {
            throw handleFacebookException(e);
        } catch (IOException e) {
            throw new IOSocialNetworkException(e);
        }
    }

    @Override
    public boolean isRetrieveNewStatusesWithMultipleIdsSupported() {
        return true;
    }

    @Override
    public Map<String, List<Status>> retrieveNewStatuses(Map<String, IdAndDate> idsAndDates)
            throws SocialNetworkException, UnsupportedOperationException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveLatestStatuses");
        }
        try {
            return getFacebookClient().callGetLatestStatuses(idsAndDates, mNewStatusLimit);
        } catch (FacebookException e) {
            throw handleFacebookException(e);
        } catch (IOException e) {
            throw new IOSocialNetworkException(e);
        }
    }

    @Override
    public boolean isCommentsSupported() {
        return true;
    }

    @Override
    public List<Comment> retrieveComments(Status status) throws SocialNetworkException, UnsupportedOperationException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveComments");
        }
        try {
            // Comments are looked up by the Facebook id stored in status.statusId, so the Status
            // must come from this network.
            return getFacebookClient().callGetComments(status.statusId);
        } catch (FacebookException e) {
            throw handleFacebookException(e);
        } catch (IOException e) {
            throw new IOSocialNetworkException(e);
        }
    }

    @Override
    public String postComment(Status status, String text) throws SocialNetworkException, UnsupportedOperationException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "postComment");
        }
        try {
            return getFacebookClient().callAddComment(status.statusId, text);
        } catch (FacebookException e) {
            throw handleFacebookException(e);
        } catch (IOException e) {
            throw new IOSocialNetworkException(e);
        }
    }

    @Override
    public int getStatusMaxLength() {
        return 255;
    }

    @Override
    public Status postStatus(String text) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "postStatus");
        }
        try {
            return getFacebookClient().callSetStatusAndReturnId(text);
        } catch (FacebookException e) {
            throw handleFacebookException(e);
        } catch (IOException e) {
            throw new IOSocialNetworkException(e);
        }
    }

    @Override
    public boolean isPostPictureSupported() {
        return true;
    }

    @Override
    public Status postPicture(InputStream inputStream, String contentType, String text) throws SocialNetworkException,
            UnsupportedOperationException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "postPicture");
        }
        try {
            return getFacebookClient().callPhotoUpload(inputStream, contentType, text);
        } catch (FacebookException e) {
            throw handleFacebookException(e);
        } catch (IOException e) {
            throw new IOSocialNetworkException(e);
        }
    }

    @Override
    public String getWebsiteUrl() {
        return "http://m.facebook.com";
    }

    /**
     * Maps a FacebookException to the type callers act on. A null error code, or any code other
     * than the two invalid-session constants, gives a plain SocialNetworkException. For example,
     * an error carrying ERROR_INVALID_OAUTH_TOKEN gives InvalidCredentialsSocialNetworkException,
     * which tells callers the stored credentials need replacing.
     */
    private SocialNetworkException handleFacebookException(FacebookException e) {
        // error codes 102 and 190 are reported as invalid credentials
        if (e.getFacebookErrorCode() == null
                || !(e.getFacebookErrorCode().equals(FacebookException.ERROR_INVALID_SESSION_KEY) || e.getFacebookErrorCode().equals(FacebookException.ERROR_INVALID_OAUTH_TOKEN))) {
            return new SocialNetworkException(e);
        } else {
            return new InvalidCredentialsSocialNetworkException(e);
        }
    }

}
