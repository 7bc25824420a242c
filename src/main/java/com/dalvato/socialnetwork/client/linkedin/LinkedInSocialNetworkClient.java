/*
 * Adapts the LinkedIn REST API to the app's generic social-network client. Each operation builds a
 * request path from base_url plus one of the path constants below, sends it through LinkedInUtils
 * signed with the access token key and secret held by a LinkedInClient, and hands the XML reply to
 * LinkedInXmlParser. init must run first, because it creates that LinkedInClient from the
 * credentials and every request method reads the token pair from it. Request and parser failures
 * are logged; most methods rethrow them as SocialNetworkException, while verifyCredentials returns
 * false and getPublicProfileUrl falls back to a fixed mobile site address. Posting a status or a
 * comment escapes the user text and splices it into small XML bodies.
 */
package com.dalvato.socialnetwork.client.linkedin;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.socialnetwork.IdAndDate;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.client.AbstractSocialNetworkClient;
import com.dalvato.socialnetwork.client.Comment;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.SocialNetworkClientContext;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.Status;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.http.client.HttpResponseException;
import org.w3c.dom.Document;

public class LinkedInSocialNetworkClient extends AbstractSocialNetworkClient {

    /**
     * Prefix for every log message; it ends in a dash so the method name or message reads after
     * it.
     */
    private static final String TAG = LinkedInSocialNetworkClient.class.getSimpleName() + " - ";

    private final LinkedInUtils mLinkedInUtils;

    private final LinkedInXmlParser mLinkedInXmlParser;

    /**
     * Created in init rather than the constructor, so it stays null until init runs;
     * verifyCredentials also stores the logged user's id on it.
     */
    private LinkedInClient mLinkedInClient;

    public LinkedInSocialNetworkClient() {
        mLinkedInUtils = new LinkedInUtils();
        mLinkedInXmlParser = new LinkedInXmlParser();
    }

    @Override
    public void init(Context androidContext, SocialNetworkClientContext socialNetworkClientContext,
            Credentials credentials, int newStatusLimit) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "init");
        }
        super.init(androidContext, socialNetworkClientContext, credentials, newStatusLimit);
        // credentials1 and credentials2 become the token pair that every later request reads back
        // through getAccessTokenKey and getAccessTokenSecret.
        mLinkedInClient = new LinkedInClient(credentials.credentials1, credentials.credentials2);
    }

    @Override
    public boolean verifyCredentials() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "verifyCredentials");
        }
        String input = null;
        try {
            // Fetches only the id field of the logged user. A request failure of any exception
            // type gives false rather than an exception.
            String requestUrl = base_url + userId_url;
            input = mLinkedInUtils.makeARequest(requestUrl, mLinkedInClient.getAccessTokenKey(),
                    mLinkedInClient.getAccessTokenSecret());
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "Credentials cannot be verified.", e);
            return false;
        }
        String uid;
        try {
            uid = mLinkedInXmlParser.getElementByTagName(input, tagId);
        } catch (LinkedInXmlParser.XmlParserException e) {
            Log.e("PHONEBOOK", TAG + "verifyCredentials", e);
            return false;
        }
        // The uid is stored even when the parser returned null, and only then is the result
        // decided: true needs the uid and both halves of the token to be non-null.
        mLinkedInClient.setLoggedUserUid(uid);
        String accessTokenKey = mLinkedInClient.getAccessTokenKey();
        String accessTokenSecret = mLinkedInClient.getAccessTokenSecret();
        return ((uid != null) && (accessTokenKey != null) && (accessTokenSecret != null));
    }

    @Override
    public SocialNetworkFriend retrieveUser(Date sinceDate) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveUser");
        }
        String input = null;
        try {
            String requestUrl = base_url + userPersonalInfo_url;
            input = mLinkedInUtils.makeARequest(requestUrl, mLinkedInClient.getAccessTokenKey(),
                    mLinkedInClient.getAccessTokenSecret());
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot retrieve an user.", e);
            throw new SocialNetworkException(e);
        }
        SocialNetworkFriend friend = null;
        try {
            // Asks the parser for the entry at index 0 of the own-profile reply; a null result is
            // turned into an exception below rather than returned.
            friend = mLinkedInXmlParser.getFriends(input, 0);
        } catch (LinkedInXmlParser.XmlParserException e) {
            Log.e("PHONEBOOK", TAG + "Parser error. Cannot retrieve user.", e);
            throw new SocialNetworkException(e);
        }
        if (friend != null) {
            return friend;
        } else {
            throw new SocialNetworkException("User was not in received xml");
        }
    }

    @Override
    public Set<SocialNetworkFriend> retrieveFriends() throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveFriends");
        }
        String input = null;
        try {
            String requestUrl = base_url + allFriendsPersonalInfo_url;
            input = mLinkedInUtils.makeARequest(requestUrl, mLinkedInClient.getAccessTokenKey(),
                    mLinkedInClient.getAccessTokenSecret());
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot retrieve friends.", e);
            throw new SocialNetworkException(e);
        }
        int total = 0;
        try {
            // The total attribute of the connections element is parsed with Integer.parseInt and
            // caps how many person elements are read.
            total = Integer.parseInt(mLinkedInXmlParser
                    .getValueOfAttributeByTagName(input, tagConnections, attributeTotal));
        } catch (LinkedInXmlParser.XmlParserException e) {
            Log.e("PHONEBOOK", TAG + "Parser error. Cannot retrieve friends.", e);
            throw new SocialNetworkException(e);
        }
        final Set<SocialNetworkFriend> result = new HashSet<SocialNetworkFriend>();
        try {
            // The input is parsed once into a Document, so each index lookup in the loop reuses it
            // instead of reparsing the string.
            final Document doc = mLinkedInXmlParser.parseInput(input);
            // Loops over the smaller of the reported total and the person elements actually
            // present, so an index never runs past the document; for example, a total of 120 with
            // 100 person elements reads 100. Null entries are skipped, and the HashSet drops
            // duplicates according to SocialNetworkFriend's equality.
            final int count = Math.min(total, doc.getElementsByTagName(tagPerson).getLength());
            for (int i = 0; i < count; i++) {
                SocialNetworkFriend friend = mLinkedInXmlParser.getFriends(doc, i);
                if (friend != null) {
                    result.add(friend);
                }
            }
        } catch (LinkedInXmlParser.XmlParserException e) {
            Log.e("PHONEBOOK", TAG + "Parser error. Cannot retrieve friends.", e);
            throw new SocialNetworkException(e);
        }
        return result;
    }

    @Override
    public SocialNetworkFriend retrieveFriend(String friendId, Date sinceDate)
            throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveFriend");
        }
        String input = null;
        try {
            String requestUrl = base_url
                    + friendPersonalInfo_url.replaceFirst("%friendId", friendId);
            input = mLinkedInUtils.makeARequest(requestUrl, mLinkedInClient.getAccessTokenKey(),
                    mLinkedInClient.getAccessTokenSecret());
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot retrieve a friend.", e);
            throw new SocialNetworkException(e);
        }
        try {
            // Unlike retrieveUser, this returns a null parser result as it is instead of throwing.
            return mLinkedInXmlParser.getFriends(input, 0);
        } catch (LinkedInXmlParser.XmlParserException e) {
            Log.e("PHONEBOOK", TAG + "Parser error. Cannot retrieve a friend.", e);
            throw new SocialNetworkException(e);
        }
    }

    @Override
    public Set<SocialNetworkFriend> retrieveFriends(Map<String, Date> friendIds)
            throws UnsupportedOperationException, SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveFriends" + " friendIds=" + friendIds);
        }
        // Fetches the full connection list with one request and keeps the friends whose snFriendId
        // is a key of friendIds; an id that is not among the connections is simply absent from the
        // result.
        final Set<SocialNetworkFriend> friends = retrieveFriends();
        final Set<SocialNetworkFriend> requestedFriends = new HashSet<SocialNetworkFriend>(
                friendIds.size());
        for (SocialNetworkFriend socialNetworkFriend : friends) {
            if (friendIds.containsKey(socialNetworkFriend.snFriendId)) {
                requestedFriends.add(socialNetworkFriend);
            }
        }
        return requestedFriends;
    }

    @Override
    public boolean isRetrieveFriendsWithMultipleIdsSupported() {
        // True because retrieveFriends(Map) above serves any number of ids with a single request.
        return true;
    }

    @Override
    public String getPublicProfileUrl(String friendId) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "getPublicProfileUrl");
        }
        String input = null;
        try {
            String requestUrl = base_url
                    + friendPublicUrl_url.replaceFirst("%friendId", friendId);
            input = mLinkedInUtils.makeARequest(requestUrl, mLinkedInClient.getAccessTokenKey(),
                    mLinkedInClient.getAccessTokenSecret());
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot get a public profile url.", e);
            // Each failure path returns the fixed mobile site address instead of throwing, so
            // callers always get a non-null string.
            return "http://m.linkedin.com/";
        }
        try {
            String publicUrl = mLinkedInXmlParser
                    .getElementByTagName(input, tagPublicProfileUrl);
            return (publicUrl != null) ? publicUrl : "http://m.linkedin.com/";
        } catch (LinkedInXmlParser.XmlParserException e) {
            Log.e("PHONEBOOK", TAG + "Parser error. Cannot get a public profile url.", e);
            return "http://m.linkedin.com/";
        }
    }

    @Override
    public boolean isRetrieveNewStatusesWithMultipleIdsSupported() {
        return true;
    }

    @Override
    public Map<String, List<Status>> retrieveNewStatuses(Map<String, IdAndDate> userIdAndSinceDateMap)
            throws SocialNetworkException {
        // The request carries one since date for all users, so this uses the earliest date in the
        // map; for example, dates 5000 and 3000 give 3000. An empty map starts and stays at 0,
        // while a non-empty one starts at Long.MAX_VALUE so that the first entry always lowers it.
        long sinceDate = userIdAndSinceDateMap.isEmpty() ? 0 : Long.MAX_VALUE;
        Iterator<Entry<String, IdAndDate>> mapIterator = userIdAndSinceDateMap.entrySet()
                .iterator();
        while (mapIterator.hasNext()) {
            Map.Entry<String, IdAndDate> entry = mapIterator.next();
            if (sinceDate > entry.getValue().date) {
                sinceDate = entry.getValue().date;
            }
        }
        String input = null;
        try {
            // The page size is fixed at 250 here, and sinceDate is appended directly because the
            // path ends with after=.
            String requestUrl = base_url
                    + retrieveLatestStatuses_url.replaceFirst("%count", "250") + sinceDate;
            input = mLinkedInUtils.makeARequest(requestUrl, mLinkedInClient.getAccessTokenKey(),
                    mLinkedInClient.getAccessTokenSecret());
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG
                    + "Request error. Cannot retrieve user's latest status updates.", e);
            throw new SocialNetworkException(e);
        }
        try {
            // The whole map goes to getLatestStatuses together with the reply, which leaves the
            // per-user grouping of updates to the parser.
            return mLinkedInXmlParser.getLatestStatuses(input, userIdAndSinceDateMap);
        } catch (LinkedInXmlParser.XmlParserException e) {
            Log.e("PHONEBOOK", TAG
                    + "Parser error. Cannot retrieve user's latest status updates.", e);
            throw new SocialNetworkException(e);
        }
    }

    @Override
    public List<Status> retrieveUsersNewStatuses(String userId, long sinceDate)
            throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveUsersLatestStatuses");
        }
        String input = null;
        try {
            // Requests the logged user's id, current status and its timestamp, then hands the
            // reply to the parser together with sinceDate.
            String requestUrl = base_url + retrieveCurrentStatusAndUserId_url;
            input = mLinkedInUtils.makeARequest(requestUrl, mLinkedInClient.getAccessTokenKey(),
                    mLinkedInClient.getAccessTokenSecret());
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG
                    + "Request error. Cannot retrieve user's latest status updates.", e);
            throw new SocialNetworkException(e);
        }
        List<Status> latestStatuses = null;
        try {
            latestStatuses = mLinkedInXmlParser.getUsersCurrentStatus(input, sinceDate);
        } catch (LinkedInXmlParser.XmlParserException e) {
            Log.e("PHONEBOOK", TAG
                    + "Parser error. Cannot retrieve user's latest status updates.", e);
            throw new SocialNetworkException(e);
        }
        return latestStatuses;
    }

    @Override
    public List<Status> retrieveNewStatuses(String userId, String sinceId, long sinceDate)
            throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveLatestStatuses");
        }
        String input = null;
        try {
            // Unlike the multi-user variant, the page size comes from mNewStatusLimit, which is
            // inherited from the base class.
            String requestUrl = base_url
                    + retrieveLatestStatuses_url.replaceFirst("%count",
                            String.valueOf(mNewStatusLimit)) + sinceDate;
            input = mLinkedInUtils.makeARequest(requestUrl, mLinkedInClient.getAccessTokenKey(),
                    mLinkedInClient.getAccessTokenSecret());
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG
                    + "Request error. Cannot retrieve friend's latest status updates.", e);
            throw new SocialNetworkException(e);
        }
        // Wraps the single user in a one-entry map with a null id, so the same parser method
        // serves both status variants.
        final Map<String, IdAndDate> userIdAndSinceDateMap = new HashMap<String, IdAndDate>();
        userIdAndSinceDateMap.put(userId, new IdAndDate(null, sinceDate));
        Map<String, List<Status>> allFriendsLatestStatuses = null;
        try {
            allFriendsLatestStatuses = mLinkedInXmlParser.getLatestStatuses(input,
                    userIdAndSinceDateMap);
        } catch (LinkedInXmlParser.XmlParserException e) {
            Log.e("PHONEBOOK", TAG
                    + "Parser error. Cannot retrieve friend's latest status updates.", e);
            throw new SocialNetworkException(e);
        }
        // Starts as an empty list, so a user with no updates in the reply yields an empty list
        // instead of null.
        List<Status> latestStatuses = new ArrayList<Status>();
        if (allFriendsLatestStatuses.get(userId) != null) {
            latestStatuses = allFriendsLatestStatuses.get(userId);
        }

        return latestStatuses;
    }

    @Override
    public int getStatusMaxLength() {
        // Posted status text may be at most 140 characters.
        return 140;
    }

    @Override
    public Status postStatus(String status) throws SocialNetworkException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "postStatus");
        }
        // The text is escaped before replace puts it into the current-status body, so markup
        // characters in a status cannot break the XML.
        String entity = currentStatusEntity.replace("%statusText", escapeXml(status));
        try {
            String requestUrl = base_url + postCurrentStatus_url;
            // The status is set with an HTTP PUT whose reply is not read, so a second GET follows
            // to learn what was stored.
            mLinkedInUtils.makeAHttpPutRequest(requestUrl, entity,
                    mLinkedInClient.getAccessTokenKey(), mLinkedInClient.getAccessTokenSecret());
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot post a status.", e);
            throw new SocialNetworkException(e);
        }
        String input = null;
        try {
            String requestUrl = base_url + retrieveCurrentStatusAndUserId_url;
            input = mLinkedInUtils.makeARequest(requestUrl, mLinkedInClient.getAccessTokenKey(),
                    mLinkedInClient.getAccessTokenSecret());
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot get a posted status.", e);
            throw new SocialNetworkException(e);
        }
        String statusText;
        Long timestamp = null;
        String uId;
        try {
            statusText = mLinkedInXmlParser.getElementByTagName(input, tagCurrentStatus);
            // The timestamp stays null when the reply has no current-status-timestamp element;
            // otherwise it is parsed as a long.
            if (mLinkedInXmlParser.getElementByTagName(input, tagCurrentStatusTimestamp) != null) {
                String dateString = mLinkedInXmlParser.getElementByTagName(input,
                        tagCurrentStatusTimestamp);
                timestamp = Long.parseLong(dateString);
            }
            // uId is the logged user's id, taken from the same reply.
            uId = mLinkedInXmlParser.getElementByTagName(input, tagId);
        } catch (LinkedInXmlParser.XmlParserException e) {
            Log.e("PHONEBOOK", TAG + "Parser error. Cannot get a posted status.", e);
            throw new SocialNetworkException(e);
        }
        // The response holds no status id, so the current time stands in for one.
        String statusId = Long.toString(System.currentTimeMillis());
        // Built from the text read back from the server rather than from the argument, with zero
        // and nulls in the remaining fields.
        Status answerStatus = new Status(statusId, uId, statusText, null,
                timestamp, 0, null);
        return answerStatus;
    }

    @Override
    public boolean isCommentsSupported() {
        return true;
    }

    /**
     * Reports false even though isCommentsSupported reports true.
     */
    @Override
    public boolean isUserStatusCommentsSupported() {
        return false;
    }

    @Override
    public ArrayList<Comment> retrieveComments(Status status) throws SocialNetworkException,
            UnsupportedOperationException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "retrieveComments");
        }
        String input = null;
        try {
            // The count=1000 query in this path asks for up to 1000 comments in one reply.
            String requestUrl = base_url
                    + retrieveComments_url.replaceFirst("%statusId", status.statusId);
            input = mLinkedInUtils.makeARequest(requestUrl, mLinkedInClient.getAccessTokenKey(),
                    mLinkedInClient.getAccessTokenSecret());
        } catch (HttpResponseException e) {
            Log.w("PHONEBOOK", TAG
                    + "Request error - a http response exception. Cannot retrieve comments.", e);
            throw new SocialNetworkException(e);
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot retrieve comments.", e);
            throw new SocialNetworkException(e);
        }
        ArrayList<Comment> comments;
        try {
            comments = mLinkedInXmlParser.getComments(input);
        } catch (LinkedInXmlParser.XmlParserException e) {
            Log.e("PHONEBOOK", TAG + "Parser error. Cannot retrieve comments.", e);
            throw new SocialNetworkException(e);
        }
        return comments;
    }

    @Override
    public String postComment(Status status, String comment) throws SocialNetworkException,
            UnsupportedOperationException {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "postComment");
        }
        // The comment is escaped and placed in the update-comment body, which is then POSTed to
        // the update named by status.statusId.
        String entity = postCommentEntity.replace("%comment", escapeXml(comment));
        try {
            String requestUrl = base_url
                    + postComment_url.replaceFirst("%statusId", status.statusId);
            mLinkedInUtils.makeAHttpPostRequest(requestUrl, entity,
                    mLinkedInClient.getAccessTokenKey(), mLinkedInClient.getAccessTokenSecret());
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot post a comment.", e);
            throw new SocialNetworkException(e);
        }
        // The POST reply is not read, so the current time in milliseconds is returned as the
        // comment id.
        return Long.toString(System.currentTimeMillis());
    }

    @Override
    public String getWebsiteUrl() {
        return "http://www.linkedin.com";
    }

    // Escapes text so it can be placed inside an XML element.
    private static String escapeXml(String text) {
        // Null passes through unchanged.
        if (text == null) {
            return null;
        }
        // The & is replaced first because the later replacements insert & themselves; in any other
        // order a < would end up as &amp;lt;. Example: Tom & "Jerry" becomes Tom &amp;
        // &quot;Jerry&quot;.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Instance field set when the object is built, before the constructor body runs; every request
     * path below is appended to it.
     */
    protected final String base_url = LinkedInUtils.getUrl("http://api.linkedin.com");

    /**
     * Request paths appended to base_url. %friendId, %statusId and %count are placeholders that
     * the request methods swap in before sending.
     */
    protected static final String userId_url = "/v1/people/~:(id)";

    protected static final String userPersonalInfo_url = "/v1/people/~:(id,first-name,last-name,picture-url,date-of-birth)";

    protected static final String retrieveCurrentStatusAndUserId_url = "/v1/people/~:(id,current-status,current-status-timestamp)";

    protected static final String postCurrentStatus_url = "/v1/people/~/current-status";

    protected static final String postComment_url = "/v1/people/~/network/updates/key=%statusId/update-comments";

    protected static final String retrieveComments_url = "/v1/people/~/network/updates/key=%statusId/update-comments?count=1000";

    protected static final String allFriendsPersonalInfo_url = "/v1/people/~/connections:(id,first-name,last-name,picture-url,date-of-birth)";

    /**
     * The path must keep after= at its end, because both status methods append the since date
     * straight onto it.
     */
    protected static final String retrieveLatestStatuses_url = "/v1/people/~/network/updates?type=PRFU&type=STAT&count=%count&after=";

    protected static final String friendPersonalInfo_url = "/v1/people/id=%friendId:(id,first-name,last-name,picture-url,date-of-birth)";

    protected static final String friendPublicUrl_url = "/v1/people/id=%friendId:(public-profile-url)";

    /**
     * Request bodies whose %comment and %statusText placeholders are replaced with escaped user
     * text.
     */
    protected static final String postCommentEntity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><update-comment>"
            + "<comment>%comment</comment></update-comment>";

    protected static final String currentStatusEntity = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><current-status>"
            + "%statusText</current-status>";

    /**
     * Element and attribute names looked up in the XML replies; being protected, they are also
     * visible to subclasses and the package.
     */
    protected static final String tagId = "id";

    protected static final String tagFirstName = "first-name";

    protected static final String tagLastName = "last-name";

    protected static final String tagPictureUrl = "picture-url";

    protected static final String tagDateOfBirth = "date-of-birth";

    protected static final String tagYear = "year";

    protected static final String tagMonth = "month";

    protected static final String tagDay = "day";

    protected static final String tagCurrentStatus = "current-status";

    protected static final String tagCurrentStatusTimestamp = "current-status-timestamp";

    protected static final String tagTimeStamp = "timestamp";

    protected static final String tagPositions = "positions";

    protected static final String tagPosition = "position";

    protected static final String tagTitle = "title";

    protected static final String tagCompany = "company";

    protected static final String tagName = "name";

    protected static final String tagConnections = "connections";

    /**
     * Attribute of the connections element that retrieveFriends reads as the reported connection
     * count.
     */
    protected static final String attributeTotal = "total";

    protected static final String tagHeadline = "headline";

    protected static final String valuePersonHeadline = "person/headline";

    protected static final String valuePersonPositions = "person/positions";

    protected static final String tagUpdate = "update";

    protected static final String tagUpdates = "updates";

    protected static final String tagUpdateType = "update-type";

    protected static final String valuePROF = "PROF";

    protected static final String tagUpdateContent = "update-content";

    protected static final String tagUpdateKey = "update-key";

    protected static final String tagUpdatedFields = "updated-fields";

    protected static final String tagUpdateField = "update-field";

    protected static final String tagPublicProfileUrl = "public-profile-url";

    /**
     * Each person element holds one profile; retrieveFriends counts them to bound its loop.
     */
    protected static final String tagPerson = "person";

    protected static final String tagUpdateComments = "update-comments";

    protected static final String tagUpdateComment = "update-comment";

    protected static final String tagComment = "comment";

}
