/*
 * Connects the app's generic social-network client to Skyrock's XML-RPC endpoint. Each operation
 * fills a fresh ordered parameter map, posts it with a method name to base_url through
 * SkyrockUtils.makeAPostRequest, and hands the XML reply to SkyrockXmlParser. Parser configuration
 * errors are rethrown as SocialNetworkException. The SkyrockClient built in init holds the session
 * key sent as the appkey value, so init must run before every call except retrieveSessionKey.
 * Several calls build on others: verifyCredentials uses retrieveUser, retrieveFriend scans
 * retrieveFriends, retrieveNewStatuses starts from retrieveFriend, and postStatus reads its result
 * back through retrieveUsersNewStatuses.
 */
package com.dalvato.socialnetwork.client.skyrock;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.client.AbstractSocialNetworkClient;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.SocialNetworkClientContext;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

/**
 * This class is an implementation of SocialNetworkClient for Skyrock social network. It provides
 * methods to login, retrieve statuses, get user, post a status and so on.
 */
public class SkyrockSocialNetworkClient extends AbstractSocialNetworkClient {

    /** Default phone book tag to display in traces. @{ */
    private static final String TAG = SkyrockSocialNetworkClient.class.getSimpleName() + " - ";
    /** @} */

    /** Base url for sky rock services. */
    protected final String base_url = SkyrockUtils.getUrl("https://www.skyrock.com/api/xmlrpc.php");

    /** Login service available by sky rock. */
    protected static final String login_method = "login";

    /** Profile service available by sky rock. */
    protected static final String profile_method = "blogger.getUserInfo";

    /** Contact service available by sky rock. */
    protected static final String getContacts_method = "skyrock.listUserFriends";

    /** Mood service available by sky rock. */
    protected static final String getFriendsMood_method = "skyrock.getFriendsNewStatuses";

    /** User mood service available by sky rock. */
    protected static final String getUserMood_method = "skyrock.getMood";

    /** Set user status service available by sky rock. */
    protected static final String setMood_method = "skyrock.setMood";

    /** String tag. */
    protected static final String tagFault = "fault";

    /** String tag. */
    protected static final String tagParam = "param";

    /** String tag. */
    protected static final String tagTitle = "title";

    /** String tag. */
    protected static final String tagName = "name";

    /** String tag. */
    protected static final String tagEntry = "entry";

    /** String tag. */
    protected static final String tagStruct = "struct";

    /** String tag. */
    protected static final String tagInt = "int";

    /** String tag. */
    protected static final String tagMember = "member";

    /** String tag. */
    protected static final String tagString = "string";

    /** String tag. */
    protected static final String tagElementName = "name";

    /** Maximum status message characters. */
    protected static final int STATUS_MAX_LENGTH = 200;

    /** Key. */
    protected static final String DEFAULT_APP_KEY ="appkey";

    /** Key. */
    protected static final String DEFAULT_USER_NAME ="username";

    /** Key. */
    protected static final String DEFAULT_PASSWORD ="password";

    /** Utilities class for skyrock social network. */
    private final SkyrockUtils mSkyrockUtils = new SkyrockUtils();

    /** Skyrock client class. */
    private SkyrockClient mSkyrockClient;

    /** Parameters required by social network. */
    private Map<String, String> paramMap = null;

    /** Skyrock XML parser class. */
    private final SkyrockXmlParser mSkyrockXmlParser = new SkyrockXmlParser();

    /** @{ @inheritDoc */
    @Override
    public void init(Context androidContext, SocialNetworkClientContext clientContext,
            Credentials credentials, int newStatusLimit) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "init");
        }
        // The base class receives the contexts, credentials and status limit before the
        // Skyrock-specific client is built.
        super.init(androidContext, clientContext, credentials, newStatusLimit);

        // credentials1 is the slot where SkyrockUtils.getCredentials stores the session key. A
        // null key gives a client whose requests carry an empty appkey value, because
        // getRequestString writes null values as empty text.
        mSkyrockClient = new SkyrockClient(credentials.credentials1);
    }
    /** @} */

    /**
     * Log in and retrieve the session key of an user.
     *
     * @param userName Name of the user.
     * @param password Password of the user.
     * @return The session key.
     * @throws SocialNetworkException if the request fails or no session key is received.
     */
    public String retrieveSessionKey(String userName, String password) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveSessionKey");
        }
        String res;
        try {
            // LinkedHashMap keeps insertion order, so getRequestString emits the params in the
            // order appkey, username, password. No session exists yet, so the appkey slot holds
            // its own key name here instead of a session key.
            paramMap = new LinkedHashMap<String, String>();
            paramMap.put(DEFAULT_APP_KEY, DEFAULT_APP_KEY);
            paramMap.put(DEFAULT_USER_NAME, userName);
            paramMap.put(DEFAULT_PASSWORD, password);
            res = mSkyrockUtils.makeAPostRequest(base_url, login_method, paramMap);
        } catch(SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG +
                "Request error. Cannot retrieve session key of  an user.", sae);
            // Rethrowing unchanged keeps the subclass makeAPostRequest chose from the fault code.
            // For example, fault 701 reaches the caller as
            // InvalidCredentialsSocialNetworkException.
            throw sae;
        }
        String sessionKey;
        try {
            sessionKey = mSkyrockXmlParser.getSessionKey(res);
        } catch(ParserConfigurationException e) {
            Log.e("PHONEBOOK", TAG +
                "Parser error. Cannot retrieve session key of an user.", e);
            e.printStackTrace();
            throw new SocialNetworkException(e);
        }
        // A null from the parser means the reply had no session key. Turning it into an exception
        // means this method never returns null.
        if (sessionKey == null) {
            throw new SocialNetworkException("Session Key was not in received xml");
        }
        return sessionKey;
    }

    /** @{ @inheritDoc */
    @Override
    public boolean verifyCredentials() throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "verifyCredentials");
        }
        boolean isValid = false;
        SocialNetworkFriend skyrockUser;
        try {
            // retrieveUser ignores its date argument, so null is passed. Any failure, including an
            // authentication fault, propagates instead of yielding false.
            skyrockUser = retrieveUser(null);
        } catch (SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG +
                "Request error. Cannot verify credentials of the user.", sae);
            throw sae;
        }
        // retrieveUser throws rather than returning null, so the outcome rests on the parser's
        // isValid check of the returned id. A user with an id that fails the check gives false
        // without an exception.
        if (skyrockUser != null && mSkyrockXmlParser.isValid(skyrockUser.snFriendId)) {
            isValid = true;
        }
        return isValid;
    }
    /** @} */

    /** @{ @inheritDoc */
    @Override
    public SocialNetworkFriend retrieveUser(Date lastUpdate) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveUser");
        }
        String res;
        try {
            paramMap = new LinkedHashMap<String, String>();
            // Only the appkey slot carries account data, namely the stored session key. The
            // username and password params repeat their own key names as values.
            paramMap.put(DEFAULT_APP_KEY, mSkyrockClient.getSessionKey());
            paramMap.put(DEFAULT_USER_NAME, DEFAULT_USER_NAME);
            paramMap.put(DEFAULT_PASSWORD, DEFAULT_PASSWORD);
            res = mSkyrockUtils.makeAPostRequest(base_url, profile_method, paramMap);
        } catch(SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG +
                "Request error. Cannot retrieve an user.", sae);
            throw sae;
        }
        SocialNetworkFriend socialNetworkFriend;
        try {
            socialNetworkFriend = mSkyrockXmlParser.getUserProfile(res);
        } catch(ParserConfigurationException e) {
            Log.e("PHONEBOOK", TAG +
                "Parser error. Cannot retrieve user.", e);
            e.printStackTrace();
            throw new SocialNetworkException(e);
        }
        // Like retrieveSessionKey, a missing profile becomes an exception, so callers never
        // receive null.
        if (socialNetworkFriend == null) {
            throw new SocialNetworkException("User was not in received xml");
        }
        return socialNetworkFriend;
    }
    /** @} */

    /** @{ @inheritDoc */
    @Override
    public String getPublicProfileUrl(String friendId) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getPublicProfileUrl");
        }
        String profileUrl;
        String res;
        // This fallback is returned whenever the URL can't be resolved, so the method never
        // throws.
        profileUrl = "http://www.skyrock.com";
        try {
            paramMap = new LinkedHashMap<String, String>();
            paramMap.put(DEFAULT_APP_KEY, mSkyrockClient.getSessionKey());
            paramMap.put(DEFAULT_USER_NAME, DEFAULT_USER_NAME);
            // The profile URL comes from the friend-list reply, not from a profile call. Each
            // lookup therefore fetches the whole friend list and then searches it for friendId.
            res = mSkyrockUtils.makeAPostRequest(base_url, getContacts_method, paramMap);
        } catch(SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG +
                "Request error. Cannot retrieve an user.", sae);
            // A request failure is logged and answered with the fallback instead of being
            // propagated.
            return profileUrl;
        } try {
            profileUrl = mSkyrockXmlParser.getUserProfileUrl(res, friendId);
            // The parser returns null when no entry matches friendId, and that case falls back to
            // the root site as well.
            profileUrl = (profileUrl == null) ? "http://www.skyrock.com" : profileUrl;
        } catch(ParserConfigurationException e) {
            // On a parser error, profileUrl still holds the fallback assigned above, so the site
            // root is returned.
            Log.e("PHONEBOOK", TAG +
                "Parser error. Cannot retrieve user.", e);
        }
        return profileUrl;
    }
    /** @} */

    /** @{ @inheritDoc */
    @Override
    public Set<SocialNetworkFriend> retrieveFriends() throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveFriends");
        }
        String res;
        try {
            paramMap = new LinkedHashMap<String, String>();
            // Unlike the profile and mood calls, the friend list request sends no password param.
            paramMap.put(DEFAULT_APP_KEY, mSkyrockClient.getSessionKey());
            paramMap.put(DEFAULT_USER_NAME, DEFAULT_USER_NAME);
            res  = mSkyrockUtils.makeAPostRequest(base_url, getContacts_method, paramMap);
        } catch(SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG +
                "Request error. Cannot retrieve an user.", sae);
            throw sae;
        }
        Set<SocialNetworkFriend> resources;
        try {
            // The parser's set is returned as is, with no null or empty check, so callers must
            // handle whatever it yields.
            resources  = mSkyrockXmlParser.getUserContacts(res);
        } catch(ParserConfigurationException parse) {
            Log.e("PHONEBOOK", TAG +
                "Parser error. Cannot retrieve user.", parse);
            parse.printStackTrace();
            throw new SocialNetworkException(parse);
        }
        return resources;
    }
    /** @} */

    /** @{ @inheritDoc */
    @Override
    public SocialNetworkFriend retrieveFriend(String friendId, Date lastUpdate) 
            throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveSingleFriend");
        }
        // Stays null when no friend matches, so a missing friend is a null result rather than an
        // exception.
        SocialNetworkFriend friend = null;
        try {
            // Each lookup downloads the full friend list. Ids match case-insensitively and the
            // first match wins; for example, friendId "AbC" selects a friend stored as "abc".
            // lastUpdate is not used.
            Set<SocialNetworkFriend> friends = retrieveFriends();
            if (friends != null && !friends.isEmpty()) {
                Iterator<SocialNetworkFriend> itr = friends.iterator();
                SocialNetworkFriend buddy;
                while (itr.hasNext()) {
                    buddy = itr.next();
                    if (buddy.snFriendId.equalsIgnoreCase(friendId)) {
                        friend = buddy;
                        break;
                    }
                }
            }
        } catch(SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG +
                "Request error. Cannot retrieve the friend for specified id.", sae);
            throw sae;
        }
        return friend;
    }
    /** @} */

    /** @{ @inheritDoc */
    @Override
    public List<Status> retrieveUsersNewStatuses(String sinceId, long sinceDate)
            throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveUsersNewStatuses");
        }
        // This empty list is always replaced by the parser's result, since the request either
        // succeeds or throws.
        List<Status> latestStatuses = new ArrayList<Status>();
        String res;
        try {
            paramMap = new LinkedHashMap<String, String>();
            // sinceId and sinceDate are not sent or used. The getMood call returns whatever moods
            // the server holds for the session's user.
            paramMap.put(DEFAULT_APP_KEY, mSkyrockClient.getSessionKey());
            paramMap.put(DEFAULT_USER_NAME, DEFAULT_USER_NAME);
            paramMap.put(DEFAULT_PASSWORD, DEFAULT_PASSWORD);
            res = mSkyrockUtils.makeAPostRequest(base_url, getUserMood_method, paramMap);
        } catch(SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG +
                "Request error. Cannot retrieve an user.", sae);
            throw sae;
        }
        try {
            latestStatuses =  mSkyrockXmlParser.getUserMoods(res);
        } catch(ParserConfigurationException pce) {
            Log.e("PHONEBOOK", TAG +
                "Parser error. Cannot retrieve moods of an user.", pce);
            pce.printStackTrace();
            throw new SocialNetworkException(pce);
        }
        return latestStatuses;
    }
    /** @} */

    /** @{ @inheritDoc */
    @Override
    public List<Status> retrieveNewStatuses(String friendId, String sinceId, long sinceDate)
            throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveFriendsNewStatuses");
        }
        // Stays empty when the friend is unknown, their display name fails isValid, or the reply
        // is blank.
        List<Status> latestStatuses = new ArrayList<Status>();
        String res = null;
        // The display name is found through the friend lookup and handed to the parser together
        // with the statuses.
        String displayName = null;
        try {
            // The friend lookup comes first. No mood request is made when the friend is missing or
            // has an invalid display name, which saves a call to the server.
            SocialNetworkFriend skyrockFriend = retrieveFriend(friendId, null);
            if (skyrockFriend != null) {
                if(mSkyrockXmlParser.isValid(skyrockFriend.displayName)) {
                    displayName = skyrockFriend.displayName;
                    paramMap = new LinkedHashMap<String, String>();
                    paramMap.put(DEFAULT_APP_KEY, mSkyrockClient.getSessionKey());
                    paramMap.put(DEFAULT_USER_NAME, DEFAULT_USER_NAME);
                    paramMap.put(DEFAULT_PASSWORD, DEFAULT_PASSWORD);
                    // The friends-statuses request names no friend. friendId, displayName and
                    // sinceDate are therefore passed to the parser rather than to the server.
                    res =  mSkyrockUtils.makeAPostRequest(base_url, getFriendsMood_method, paramMap);
                }
            }
        } catch(SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG +
                "Request error. Cannot retrieve an user.", sae);
            throw sae;
        }

        // res is still null when no request was made. A whitespace-only reply is also skipped,
        // leaving the empty list.
        if (res != null && res.trim().length() > 0) {
            try {
                latestStatuses =  mSkyrockXmlParser.getFriendsMoods(res, friendId, displayName, sinceDate);
            } catch(ParserConfigurationException pce) {
                Log.e("PHONEBOOK", TAG +
                    "Parser error. Cannot retrieve moods of an user.", pce);
                pce.printStackTrace();
                throw new SocialNetworkException(pce);
            }
        }
        return latestStatuses;
    }
    /** @} */

    /** @{ @inheritDoc */
    @Override
    public int getStatusMaxLength() {
        // Fixed limit of 200 characters for Skyrock moods. postStatus sends the text as given, so
        // keeping within this limit is up to the caller.
        return STATUS_MAX_LENGTH;
    }
    /** @} */

    /** @{ @inheritDoc */
    @Override
    public Status postStatus(String statusText) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "postStatus");
        }
        Status setStatus = null;
        String res;
        try {
            paramMap = new LinkedHashMap<String, String>();
            paramMap.put(DEFAULT_APP_KEY, mSkyrockClient.getSessionKey());
            paramMap.put(DEFAULT_USER_NAME, DEFAULT_USER_NAME);
            paramMap.put(DEFAULT_PASSWORD, DEFAULT_PASSWORD);
            // The status text goes in its own param. getRequestString HTML-encodes it, so markup
            // characters can't break the XML request.
            paramMap.put("message", statusText);
            res = mSkyrockUtils.makeAPostRequest(base_url, setMood_method, paramMap);
        } catch(SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG +
                "Request error. Cannot post a status for an user.", sae);
            throw sae;
        }
        int statusCode;
        try {
            // A status code of 1 counts as success. Any other code returns null without an
            // exception.
            statusCode = mSkyrockXmlParser.getSetStatusCode(res);
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG +
                        "setStatus Code");
            }
            if (statusCode == 1) {
                // On success, a second request reads the user's moods back so the returned Status
                // reflects the server's copy. The arguments are ignored by
                // retrieveUsersNewStatuses.
                List<Status> latestStatuses = retrieveUsersNewStatuses(null, 0);
                // An empty read-back list leaves setStatus null even though the post succeeded.
                if (latestStatuses != null && latestStatuses.size() > 0) {
                    // The list is oldest first: the posted mood is the last one.
                    setStatus = latestStatuses.get(latestStatuses.size() - 1);
                }
            }
        } catch(ParserConfigurationException pce) {
            Log.e("PHONEBOOK", TAG +
                "Parser error. Cannot retrieve  setStatus response code.", pce);
            pce.printStackTrace();
            throw new SocialNetworkException(pce);
        } catch(SocialNetworkException sae) {
            // This also catches failures from the read-back request, which are logged as a feed
            // error before being rethrown.
            Log.e("PHONEBOOK", TAG +
                "Request error. Cannot retrieve user feeds.", sae);
            throw sae;
        }
        return setStatus;
    }
    /** @} */

    /** @{ @inheritDoc */
    @Override
    public String getWebsiteUrl() {
        // A fixed site root, unaffected by the SkyrockBaseUrl override that SkyrockUtils.getUrl
        // applies to base_url.
        return "http://www.skyrock.com/";
    }
    /** @} */
}
