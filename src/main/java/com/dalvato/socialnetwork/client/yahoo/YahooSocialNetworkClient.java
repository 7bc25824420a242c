/*
 * Adapts the generic social network client to Yahoo. init builds a YahooClient from the stored
 * credentials and wraps it in a YahooClientImpl, and every retrieval and posting method delegates
 * to that wrapper, logging and rethrowing any SocialNetworkException. refreshCredentials sends a
 * signed token request through YahooUtils and, on success, replaces both the client and the
 * wrapper so that later calls use the new tokens. init must run before refresh or any delegating
 * method, since they read the fields it sets, and YahooUtils.loadConfig must have supplied the
 * consumer key and secret used for signing.
 */
package com.dalvato.socialnetwork.client.yahoo;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.socialnetwork.IdAndDate;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.client.AbstractSocialNetworkClient;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.SocialNetworkClientContext;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class YahooSocialNetworkClient extends AbstractSocialNetworkClient {
        
    private static final String TAG = YahooSocialNetworkClient.class.getSimpleName() + " - ";
    
    /**
     * Holds the XML parser used by the request helpers; the consumer key and secret it signs with
     * are static and set by YahooUtils.loadConfig.
     */
    private final YahooUtils mYahooUtils = new YahooUtils();
    
    /**
     * The Yahoo client. 
     */
    public YahooClient mYahooClient;

    /**
     * Yahoo client implementation.
     */   
    private YahooClientImpl mYahooImpl;
    
    @Override
    public void init(Context androidContext, SocialNetworkClientContext clientContext, final Credentials credentials, int newStatusLimit) {
        
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "init");
        }
       
        // After the base init, the client is built from credentials1, 2, 4 and 5: the token,
        // secret, guid and session handle, in the slots where YahooUtils.getCredentials stores
        // them. credentials3, the expiry, is not passed.
        super.init(androidContext, clientContext, credentials, newStatusLimit);
        
        // creates the client...
        mYahooClient = new YahooClient(credentials.credentials1, credentials.credentials2, 
                credentials.credentials4, credentials.credentials5);
        
        // create the implementation with the client...
        mYahooImpl = new YahooClientImpl(mYahooClient);
        
    }
    
    /**
     * Tries to refresh the Yahoo access token.
     * @return A {@link Credentials} with Yahoo tokens...
     * @throws SocialNetworkException
     */
    @Override
    public Credentials refreshCredentials() throws SocialNetworkException {

        // A refresh call that returns no map or an empty one (a 200 answer whose body fails
        // YahooXmlParser.isValid) throws, which leaves the current client and the stored tokens in
        // place.
        Credentials credentials = null;

        try {

            final String url = YahooUtils.getUrl(YahooUtils.URL_OAUTH_ACCESS_TOKEN);
            // The current token, secret and session handle sign the POST. A 401 raises
            // InvalidCredentialsSocialNetworkException, and any other non-200 answer, or a request
            // that fails before a status arrives (status stays 0), raises SocialNetworkException.
            Map<String, String> tokenResponse = mYahooUtils.makeAuthenticationRequest(url, mYahooClient.getAccessTokenKey(), 
                    mYahooClient.getAccessTokenSecret(), mYahooClient.getSessionHandle());
            
            if (tokenResponse != null && !tokenResponse.isEmpty()) {
                String accessToken = tokenResponse.get("oauth_token");
                String accessSecret = tokenResponse.get("oauth_token_secret");
                String tokenExpiry = tokenResponse.get("oauth_expires_in");
                String guid = tokenResponse.get("xoauth_yahoo_guid");
                String sessionHandle = tokenResponse.get("oauth_session_handle");               
                // The implementation is constructed around a client, so it is rebuilt with the new
                // one; otherwise delegating calls would keep going through the old client. A key
                // missing from the answer becomes a null field here.
                mYahooClient = new YahooClient(accessToken, accessSecret, guid, sessionHandle);
                mYahooImpl = new YahooClientImpl(mYahooClient);
                // The returned credentials use the same slot order that init reads, so passing
                // them to init later rebuilds an equivalent client.
                credentials = YahooUtils.getCredentials(accessToken, accessSecret, tokenExpiry, guid, sessionHandle);
            } else {
                throw new SocialNetworkException("No token in the refresh answer");
            }
        } catch (SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot refresh access token.", sae);
            // This catch also logs the exception thrown just above for an empty answer, then
            // passes it on unchanged.
            throw sae;
        }
        
        return credentials;
    }
    
    @Override
    public boolean verifyCredentials() {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "verifyCredentials");
        }

        boolean isAuthenticated = false;
        
        try {
            // Any SocialNetworkException, including an expired-token one, yields false instead of
            // propagating, so callers only see authenticated or not.
            isAuthenticated = mYahooImpl.tryVerifyCredentials(); // verify the credentials...
        }
        catch (SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot retrieve an user.", sae);
            sae.printStackTrace();
        }
        
        return isAuthenticated;
    }
    
    @Override
    public SocialNetworkFriend retrieveUser(Date lastUpdate) throws SocialNetworkException {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveUser");
        }

        try {
            return mYahooImpl.tryRetrieveUser(lastUpdate);
        }
        catch (SocialNetworkException iae) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot retrieve an user.", iae);
            throw iae;
        }
        
    }
    
    @Override
    public Set<SocialNetworkFriend> retrieveFriends() throws SocialNetworkException {
    
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveFriends");
        }
        
        try {
            return mYahooImpl.tryRetrieveFriends();
        }
        catch (SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot retrieve friends of  an user.", sae);
            throw sae;
        }
        
    }
    
    @Override
    public SocialNetworkFriend retrieveFriend(String friendId, Date lastUpdate) throws SocialNetworkException {

        if (AppConfig.DEBUG) {
           Log.d("PHONEBOOK", TAG + "retrieveSingleFriend");
        }
        
        SocialNetworkFriend friend = null;

        try {
            // No single-friend lookup is made: the whole friend set is fetched and scanned, and
            // lastUpdate is not used. Matching ignores case, so "ABC" finds "abc", and the result
            // is null when nothing matches.
            Set<SocialNetworkFriend> friends = retrieveFriends();
            Iterator<SocialNetworkFriend> itr = friends.iterator();
            while (itr.hasNext()) {
                SocialNetworkFriend buddy = itr.next();
                if (buddy.snFriendId.equalsIgnoreCase(friendId)) {
                 friend = buddy;
                 break;
                }
            }
        }
        catch (SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot retrieve the friend for specified id.", sae);
            throw sae;
        }

        return friend;

    }

    @Override
    public String getPublicProfileUrl(String friendId) {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getPublicProfileUrl");
        }       
        String result = null;
        try {
            String publicProfileUrl = mYahooImpl.tryGetPublicProfileUrl(friendId);
            // A null answer and a failed request both fall back to the mobile home page, so this
            // method never returns null.
            result = (publicProfileUrl == null) ? "http://m.yahoo.com" : publicProfileUrl;
        }
        catch (SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot retrieve an user.", sae);
            result = "http://m.yahoo.com";
        }
        
        return result;
    }
    
    @Override
    public boolean isRetrieveNewStatusesWithMultipleIdsSupported() {
        // Reports that the batched, map-based retrieveNewStatuses below is available.
        return true;
    }
    
    @Override
    public Map<String, List<Status>> retrieveNewStatuses(Map<String, IdAndDate> friendIds)
            throws SocialNetworkException {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveNewStatuses");
        }
        
        Map<String, List<Status>> resources = new HashMap<String, List<Status>>();
        try {
            // One delegate call covers every friend in the map, and the delegate's map is returned
            // as is.
            return mYahooImpl.tryRetrieveNewStatuses(friendIds);
        }
        catch (SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot retrieve friend feeds of an user", sae);
            throw sae;
        }
        
    }
    
    @Override
    public List<Status> retrieveUsersNewStatuses(String sinceId, long sinceDate) throws SocialNetworkException {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveUsersLatestStatuses");
        }
        
       // The empty list is replaced by the delegate's result on success; on failure the exception
       // propagates, so the empty list itself is never returned.
       List<Status> usersStatusList = new ArrayList<Status>();
 
        try{
            usersStatusList = mYahooImpl.tryRetrieveUsersNewStatuses(sinceId, sinceDate);
        }
        catch (SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot retrieve statuses of an user.", sae);
            throw sae;
        }
        
        return usersStatusList;

    }
    
    @Override
    public List<Status> retrieveNewStatuses(String friendId, String sinceId, long sinceDate) throws SocialNetworkException {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveNewStatuses");
        }

        // As above, the initial empty list only serves as a placeholder until the delegate's
        // result is assigned.
        List<Status> friendsNewStatusList = new ArrayList<Status>();
       
        try {
            friendsNewStatusList = mYahooImpl.tryretrieveNewStatuses(friendId, sinceId, sinceDate);
        }
        catch (SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot retrieve statuses of an user.", sae);
            throw sae;
        }
        
        return friendsNewStatusList;

    }
    
    @Override
    public int getStatusMaxLength() {
            // A fixed limit of 140 reported to callers; postStatus does not check the text against
            // it.
            return 140;
    }
    
    @Override
    public Status postStatus(String statusText) throws SocialNetworkException {

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "postStatus");
        }
        
        Status status = null;
        try {
            // The text is passed to the delegate unchanged; status stays null only if the delegate
            // returns null.
            status = mYahooImpl.tryPostStatus(statusText);
        }
        catch (SocialNetworkException sae) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot set the status.", sae);
            throw sae;
        }
        
        return status;
        
    }

    @Override
    public String getWebsiteUrl() {
        // The same mobile address that getPublicProfileUrl uses as its fallback.
        return "http://m.yahoo.com";
    }
    
}
