/*
 * Connects the app to MySpace's OpenSocial REST API. Each operation appends a path template to
 * base_url and fills placeholders such as %personId with String.replaceFirst. It sends the request
 * through MySpaceUtils with the access token key and secret held by MySpaceClient, then maps the
 * JSON reply onto SocialNetworkFriend, Status or Comment objects. init must run before any other
 * call, because it creates that MySpaceClient. The signed-in user's id is shared state on
 * MySpaceClient: verifyCredentials stores it, postComment fills it when missing, and postPicture
 * reads it. New statuses merge text status history with mobile photo uploads, both filtered by
 * date and sorted oldest first; photo statuses get ids of the form albumId/imageId, and that slash
 * later routes comment reads to the photo endpoint.
 */
package com.dalvato.socialnetwork.client.myspace;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.client.AbstractSocialNetworkClient;
import com.dalvato.socialnetwork.client.Comment;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.SocialNetworkClientContext;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.Status;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fills in the network-specific operations of AbstractSocialNetworkClient; the capability methods
 * below tell callers that comments and picture posting are available, while posting comments on
 * pictures is not.
 */
public class MySpaceSocialNetworkClient extends AbstractSocialNetworkClient {

    /**
     * Prefix for every log message; all messages use the log tag "PHONEBOOK", and the debug lines
     * at the start of each method are written only when AppConfig.DEBUG is set.
     */
    private static final String TAG = MySpaceSocialNetworkClient.class.getSimpleName() + " - ";

    // API URLS
    protected final String base_url = MySpaceUtils.getUrl("http://opensocial.myspace.com");

    /**
     * Appended by postPicture to the statusLink it receives, so the follow-up request returns the
     * full mediaItem, including albumId, thumbnailUrl, created and msMediaItemUri.
     */
    protected static final String allFields_url = "?fields=@all";

    protected static final String retrieveUser_url = "/1.0/people/@me/@self?fields=id,displayName,name,thumbnailUrl,birthday";

    /**
     * Asks only for the id of the signed-in person; verifyCredentials and postComment read
     * person.id from the answer.
     */
    protected static final String userId_url = "/1.0/people/@me/@self?fields=id";

    /**
     * Ends in an open startIndex parameter: retrieveFriends appends a 1-based index, first "1" and
     * then the index at which the next page of at most 50 begins.
     */
    protected static final String retrieveFriends_url = "/1.0/people/@me/@friends?fields=id,displayName,name,thumbnailUrl,"
            + "birthday&count=50&startIndex=";

    /**
     * The %personId and other % placeholders in this and the following templates are filled with
     * String.replaceFirst, so each template holds each placeholder once.
     */
    protected static final String retrieveFriend_url = "/1.0/people/%personId/@self?fields=id,displayName,name,"
            + "thumbnailUrl,birthday";

    protected static final String getPublicProfileUrl_url = "/1.0/people/%personId/@self";

    /**
     * getStatusUpdates appends the start index 1 after the trailing startIndex=, so one call
     * covers at most the first 100 entries of the history.
     */
    protected static final String getNewStatuses_url = "/1.0/statusmood/%personId/@self/history?fields=source&count=100&startIndex=";

    protected static final String getPhotoUpdates_url = "/1.0/activities/%personId/@self?fields=@all&count=100";

    protected static final String retrieveComments_url = "/1.0/statusmoodcomments/%personId/@self/%statusId?fields=@all&count=100";

    protected static final String retrievePhotoComments_url = "/1.0/mediaitemcomments/%personId/@self/%albumId/imageId?fields=@all&count=100";

    protected static final String postComment_url = "/1.0/statusmoodcomments/%personId/@self/%statusId?format=json";

    protected static final String postStatus_url = "/1.0/statusmood/@me/@self";

    /**
     * %caption receives the URL-encoded caption; the image bytes go in the body of the upload sent
     * by postPicture.
     */
    protected static final String postPicture_url = "/1.0/mediaItems/@me/@self/0?type=image&caption=%caption";

    // Flags
    protected static final String noneField = "none";

    /**
     * Only activities whose msActivityType equals this value become statuses in getPhotoUpdates.
     */
    protected static final String mobilePhotoUploadField = "MobilePhotoUpload";

    /**
     * retrieveFriends keeps a friend entry only when its msUserType equals this value; entries of
     * other user types are dropped.
     */
    protected static final String regularUserField = "RegularUser";

    /**
     * Comment authors with a null id and this display name are skipped when comments are read.
     */
    protected static final String privateUserField = "Private User";

    protected static final String idField = "id";

    // Profile fields
    protected static final String familyNameField = "familyName";

    protected static final String givenNameField = "givenName";

    protected static final String nameField = "name";

    protected static final String displayNameField = "displayName";

    protected static final String thumbnailUrlField = "thumbnailUrl";

    // Status fields
    protected static final String statusIdField = "statusId";

    protected static final String moodStatusLastUpdatedField = "moodStatusLastUpdated";

    protected static final String userIdField = "userId";

    protected static final String statusField = "status";

    protected static final String moodNameField = "moodName";

    // Mood status fields
    protected static final String moodPictureUrlField = "moodPictureUrl";

    protected static final String statusLinkField = "statusLink";

    // Comment fields
    protected static final String commentIdField = "commentId";

    protected static final String postedDateField = "postedDate";

    protected static final String postedTimeField = "postedTime";

    protected static final String authorField = "author";

    protected static final String bodyField = "body";

    // Picture fields
    protected static final String msActivityTypeField = "msActivityType";

    protected static final String msPersonField = "msPerson";

    protected static final String msUserTypeField = "msUserType";

    protected static final String activityField = "activity";

    protected static final String mediaItemField = "mediaItem";

    protected static final String mediaItemsField = "mediaItems";

    protected static final String itemsPerPageField = "itemsPerPage";

    protected static final String startIndexField = "startIndex";

    protected static final String totalResultsField = "totalResults";

    protected static final String entryField = "entry";

    protected static final String urlField = "url";

    protected static final String createdField = "created";

    protected static final String albumIdField = "albumId";

    protected static final String msMediaItemUriField = "msMediaItemUri";

    protected static final String titleField = "title";

    protected static final String personField = "person";

    protected static final String PersonField = "Person";

    protected static final String profileUrlField = "profileUrl";

    // Formats
    protected static final String myspaceComPersonField = "myspace.com.person.";

    /**
     * Put in place of a numeric id so the status endpoints address the signed-in person.
     */
    protected static final String meField = "@me";

    /**
     * Query fragment naming the requested permission set; it starts with "&", so it fits only
     * after a URL that already carries a query string.
     */
    public static final String permissions = "&myspaceid.permissions=AccessToPrivateVideosPhotos|ViewFullProfileInfo|"
            + "AddPhotosAlbums|UpdateMoodStatus|ShowUpdatesFromFriends|AllowReceivingNotifications|AllowActivitiesAutoPublish";

    /**
     * The quoted 'Z' is matched as a literal letter, not as a zone, so callers must set UTC on the
     * formatter themselves; retrieveUser does not, and parses the birthday in the device's default
     * zone.
     */
    protected static final String statusDateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Has no zone suffix; retrieveStatusComments parses comment dates with this pattern in the
     * device's default time zone.
     */
    protected static final String commentDateFormat = "yyyy-MM-dd'T'HH:mm:ss";

    protected static final String photoCommentDateFormat = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    // Custom JSON formats
    protected static final String currentStatusEntity = "{\"status\":\"%statusText\"}";

    protected static final String currentCommentEntity = "{\"body\":\"%commentText\",}";

    /**
     * Created in init and read by every request for its access token key and secret; it also keeps
     * the signed-in user's id between calls.
     */
    private MySpaceClient mMySpaceClient;

    /**
     * Performs the requests: each call gets the URL plus the token key and secret and returns a
     * String that the methods here parse with JSONTokener.
     */
    private MySpaceUtils mMySpaceUtils = new MySpaceUtils();

    /**
     * Lets the superclass store its arguments first, then builds the client from credentials1 and
     * credentials2; until this runs mMySpaceClient is null and every request method would fail.
     */
    @Override
    public void init(Context androidContext, SocialNetworkClientContext clientContext, Credentials credentials,
            int newStatusLimit) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "init");
        super.init(androidContext, clientContext, credentials, newStatusLimit);
        mMySpaceClient = new MySpaceClient(credentials.credentials1, credentials.credentials2);
    }

    /**
     * Checks the credentials with one id request; a failed request or unreadable JSON returns
     * false instead of throwing.
     */
    @Override
    public boolean verifyCredentials() {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "verifyCredentials");

        String url = base_url + userId_url;
        String res = null;
        String uid = null;
        try {
            res = mMySpaceUtils.makeARequest(url, mMySpaceClient.getAccessTokenKey(), mMySpaceClient
                    .getAccessTokenSecret());
        } catch (SocialNetworkException e) {
            Log.e("PHONEBOOK", TAG + "verifyCredentials", e);
            return false;
        }

        try {
            Object resObj = new JSONTokener(res).nextValue();
            if (resObj instanceof JSONObject) {
                JSONObject resJson = (JSONObject) resObj;
                uid = resJson.getJSONObject(personField).getString(idField);
            }
        } catch (JSONException e) {
            Log.e("PHONEBOOK", TAG + "verifyCredentials", e);
            return false;
        }

        // Stores the id even when it is null, replacing any cached value, so postComment and
        // postPicture later either reuse it or look it up again.
        mMySpaceClient.setLoggedUserUid(uid);
        
        String accessTokenKey = mMySpaceClient.getAccessTokenKey();
        String accessTokenSecret = mMySpaceClient.getAccessTokenSecret();

        // True only when an id came back and both token parts are non-null; a response that is not
        // a JSON object leaves uid null and so yields false.
        return (uid != null && accessTokenKey != null && accessTokenSecret != null);
    }

    /**
     * Builds the signed-in person from one request. A null "name" leaves first and last names
     * null, and a null birthday leaves all three birthday fields null. A missing id, displayName
     * or thumbnailUrl raises JSONException, rethrown as SocialNetworkException. A response that is
     * not a JSON object gives a friend with every field null.
     */
    @Override
    public SocialNetworkFriend retrieveUser(Date lastUpdate) throws SocialNetworkException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "retrieveUser");

        String url = base_url + retrieveUser_url;
        String res = mMySpaceUtils.makeARequest(url, mMySpaceClient.getAccessTokenKey(), mMySpaceClient
                .getAccessTokenSecret());

        String id = null;
        String displayName = null;
        String firstName = null;
        String lastName = null;
        String thumbnailUrl = null;
        Integer birthDayYear = null;
        Integer birthDayMonth = null;
        Integer birthDayDay = null;
        try {
            Object resObj = new JSONTokener(res).nextValue();
            if (resObj instanceof JSONObject) {
                JSONObject resJson = (JSONObject) resObj;
                JSONObject person = resJson.getJSONObject(personField);

                id = person.getString(idField);

                displayName = person.getString(displayNameField);

                if (!person.isNull(nameField)) {
                    JSONObject name = person.getJSONObject(nameField);
                    firstName = name.getString(givenNameField);
                    lastName = name.getString(familyNameField);
                }

                thumbnailUrl = person.getString(thumbnailUrlField);

                try {
                    // Formatter and Calendar both use the default time zone, so the fields match
                    // the date text: a birthday written with month 03 and day 07 gives
                    // birthDayMonth 2, since Calendar.MONTH counts from 0, and birthDayDay 7.
                    Format mFormat = new SimpleDateFormat(statusDateFormat);
                    if (!person.isNull("birthday")) {
                        Date date = (Date) mFormat.parseObject(person.getString("birthday"));
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);

                        birthDayYear = calendar.get(Calendar.YEAR);
                        birthDayMonth = calendar.get(Calendar.MONTH);
                        birthDayDay = calendar.get(Calendar.DAY_OF_MONTH);
                    }
                } catch (ParseException e) {
                    Log.e("PHONEBOOK", TAG + "Cannot retrieve the user - unable to obtain a birthday from "
                            + "the date object.", e);
                    throw new SocialNetworkException(e);
                }
            }
        } catch (JSONException e) {
            Log.e("PHONEBOOK", TAG + "Cannot retrieve the user - a JSON object problem.", e);
            throw new SocialNetworkException(e);
        }

        return new SocialNetworkFriend(id, displayName, firstName, lastName, thumbnailUrl, null, birthDayYear,
                birthDayMonth, birthDayDay, null, null, null, null, null);
    }

    @Override
    public Set<SocialNetworkFriend> retrieveFriends() throws SocialNetworkException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "retrieveFriends");

        //MySpace returns at most 50 friends per call, so the next page is
        //requested whenever the current one has been read.
        String url = base_url + retrieveFriends_url + "1";
        String res = mMySpaceUtils.makeARequest(url, mMySpaceClient.getAccessTokenKey(), mMySpaceClient
                .getAccessTokenSecret());

        HashSet<SocialNetworkFriend> resources = new HashSet<SocialNetworkFriend>();
        try {
            Object resObj = new JSONTokener(res).nextValue();
            if (resObj instanceof JSONObject) {
                JSONObject resJson = (JSONObject) resObj;

                if (resJson.getString(itemsPerPageField) != null && resJson.getString(startIndexField) != null
                        && resJson.getString(totalResultsField) != null) {
                    // The three paging values are read as strings and parsed into ints, for
                    // example itemsPerPage 50, startIndex 1 and totalResults 120.
                    Integer itemsPerPage = Integer.parseInt(resJson.getString(itemsPerPageField));
                    Integer startIndex = Integer.parseInt(resJson.getString(startIndexField));
                    Integer totalResults = Integer.parseInt(resJson.getString(totalResultsField));

                    // i is the 1-based position of a friend across all pages. With the numbers
                    // above, i reaches 51 = 1 + 50, so the page starting at 51 is fetched and
                    // startIndex becomes 51; at i = 101 the page starting at 101 is fetched.
                    // itemsPerPage keeps the value from the first page.
                    for (int i = 1; i <= totalResults; i++) {
                        if (i == startIndex + itemsPerPage) {
                            url = base_url + retrieveFriends_url + i;
                            try {
                                res = mMySpaceUtils.makeARequest(url, mMySpaceClient.getAccessTokenKey(),
                                        mMySpaceClient.getAccessTokenSecret());
                            } catch (Exception e) {
                                throw new SocialNetworkException(e);
                            }
                            resObj = new JSONTokener(res).nextValue();
                            if (resObj instanceof JSONObject) {
                                resJson = (JSONObject) resObj;
                                startIndex = Integer.parseInt(resJson.getString(startIndexField));
                            }
                        }

                        String firstName = null;
                        String lastName = null;

                        // Offset of i within the current page: for i = 57 on the page starting at
                        // 51, j is 6. If the entry array is shorter than this, getJSONObject
                        // throws and the whole call ends with SocialNetworkException.
                        int j = i - startIndex;
                        JSONArray entryArray = resJson.getJSONArray(entryField);
                        JSONObject entry = entryArray.getJSONObject(j);
                        JSONObject person = entry.getJSONObject(personField);

                        // msUserType is read before the type check, so one entry lacking it fails
                        // the whole call instead of being skipped.
                        String userType = person.getString(msUserTypeField);

                        if (userType.equals(regularUserField)) {

                            String id = person.getString(idField);

                            String displayName = person.getString(displayNameField);

                            if (!person.isNull(nameField)) {
                                JSONObject name = person.getJSONObject(nameField);
                                firstName = name.getString(givenNameField);
                                lastName = name.getString(familyNameField);
                            }

                            String thumbnailUrl = person.getString(thumbnailUrlField);

                            // Friends from the list carry only id, names and thumbnail; birthday
                            // and the remaining fields stay null.
                            SocialNetworkFriend socialNetworkFriend = new SocialNetworkFriend(id, displayName,
                                    firstName, lastName, thumbnailUrl, null, null, null, null, null, null, null,
                                    null, null);
                            resources.add(socialNetworkFriend);
                        }

                    }
                }
            }
        } catch (JSONException e) {
            Log.e("PHONEBOOK", TAG + "Cannot retrieve friends - a JSON object problem.", e);
            throw new SocialNetworkException(e);
        }

        return resources;
    }

    /**
     * Same parsing as retrieveUser but without the birthday; friendId goes into the URL path as
     * given, without URL encoding.
     */
    @Override
    public SocialNetworkFriend retrieveFriend(String friendId, Date lastUpdate) throws SocialNetworkException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "retrieveFriend");

        String url = base_url + retrieveFriend_url.replaceFirst("%personId", friendId);
        String res = mMySpaceUtils.makeARequest(url, mMySpaceClient.getAccessTokenKey(), mMySpaceClient
                .getAccessTokenSecret());

        String id = null;
        String displayName = null;
        String firstName = null;
        String lastName = null;
        String thumbnailUrl = null;
        try {
            Object resObj = new JSONTokener(res).nextValue();
            if (resObj instanceof JSONObject) {
                JSONObject resJson = (JSONObject) resObj;
                JSONObject person = resJson.getJSONObject(personField);

                id = person.getString(idField);

                displayName = person.getString(displayNameField);

                if (!person.isNull(nameField)) {
                    JSONObject name = person.getJSONObject(nameField);
                    firstName = name.getString(givenNameField);
                    lastName = name.getString(familyNameField);
                }

                thumbnailUrl = person.getString(thumbnailUrlField);
            }
        } catch (JSONException e) {
            Log.e("PHONEBOOK", TAG + "Cannot retrieve friend - a JSON object problem.", e);
            throw new SocialNetworkException(e);
        }

        return new SocialNetworkFriend(id, displayName, firstName, lastName, thumbnailUrl, null, null, null,
                null, null, null, null, null, null);
    }

    @Override
    public String getPublicProfileUrl(String friendId) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getPublicProfileUrl");

        String profileUrl;
        if (friendId.contains(myspaceComPersonField))
            profileUrl = "http://www." + friendId.replaceFirst("." + "person" + ".", "/");
        else
            profileUrl = getWebsiteUrl() + "/" + friendId;

        return profileUrl;
    }

    @Override
    public List<Status> retrieveUsersNewStatuses(String sinceId, long sinceDate) throws SocialNetworkException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "retrieveUsersNewStatuses");

        // Filtering is by sinceDate alone; the signed-in person is addressed through @me instead
        // of a numeric id.
        return getNewStatuses(meField, sinceDate);
    }

    @Override
    public List<Status> retrieveNewStatuses(String friendId, String sinceId, long sinceDate)
            throws SocialNetworkException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "retrieveNewStatuses");

        return getNewStatuses(friendId, sinceDate);
    }

    /**
     * Runs two requests, text history first and then photo activities, each already limited to
     * dates after sinceDate. It sorts the union with TIME_ORDER so both kinds interleave oldest
     * first. If either request fails, it throws and returns nothing.
     */
    public List<Status> getNewStatuses(String personId, long sinceDate) throws SocialNetworkException {
        ArrayList<Status> latestStatuses = new ArrayList<Status>();
        latestStatuses.addAll(getStatusUpdates(personId, sinceDate));
        latestStatuses.addAll(getPhotoUpdates(personId, sinceDate));
        Collections.sort(latestStatuses, TIME_ORDER);

        return latestStatuses;
    }

    public List<Status> getStatusUpdates(String personId, long sinceDate) throws SocialNetworkException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getStatusUpdates");

        ArrayList<Status> latestStatuses = new ArrayList<Status>();

        //At most 100 statuses are requested in one call; only the first
        //mNewStatusLimit are read and those newer than sinceDate are kept.
        String url = base_url + getNewStatuses_url.replaceFirst("%personId", personId) + 1;
        String res = mMySpaceUtils.makeARequest(url, mMySpaceClient.getAccessTokenKey(), mMySpaceClient
                .getAccessTokenSecret());

        // A null response yields an empty list rather than an error.
        if (res != null) {
            try {
                Object resObj = new JSONTokener(res).nextValue();
                if (resObj instanceof JSONObject) {
                    JSONObject resJson = (JSONObject) resObj;
                    JSONArray entryArray = resJson.getJSONArray(entryField);
                    // Counts the entries in this one response, not the service's totalResults
                    // field.
                    Integer totalResults = entryArray.length();

                    // With 100 entries and mNewStatusLimit 20, the loop reads entries 0 to 19;
                    // with 8 entries and the same limit, it reads all 8.
                    if (mNewStatusLimit < totalResults) {
                        totalResults = mNewStatusLimit;
                    }
                    for (int i = 0; i < totalResults; i++) {
                        JSONObject entry = entryArray.getJSONObject(i);

                        String statusId = entry.getString(statusIdField);
                        String statusLastUpdated = entry.getString(moodStatusLastUpdatedField);
                        String userId = entry.getString(userIdField);
                        String statusText = null;

                        // Status "Hello" with mood "happy" gives "Hello\n[Mood: happy]", status
                        // "none" with mood "happy" gives "is now happy.", and both "none" leave
                        // the text null. Html.fromHtml turns HTML in the status into plain text
                        // first.
                        if (!entry.getString(statusField).equals(noneField)) {
                            statusText = Html.fromHtml(entry.getString(statusField)).toString();
                        }
                        if (!entry.getString(moodNameField).equals(noneField)) {
                            if (statusText == null) {
                                statusText = "is now " + entry.getString(moodNameField) + ".";
                            } else {
                                statusText += "\n[Mood: " + entry.getString(moodNameField) + "]";
                            }
                        }

                        long timestamp;
                        try {
                            // A fresh formatter is set to UTC for each entry, because the
                            // pattern's 'Z' is only a literal; a single unparsable date aborts the
                            // whole call with SocialNetworkException.
                            SimpleDateFormat mFormat = new SimpleDateFormat(statusDateFormat);
                            mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            timestamp = ((Date) mFormat.parseObject(statusLastUpdated)).getTime();
                        } catch (ParseException e) {
                            Log.e("PHONEBOOK", TAG + "Cannot get new statuses - unable to obtain a "
                                    + "timestamp from the date.", e);
                            throw new SocialNetworkException(e);
                        }

                        Status mStatus = new Status(statusId, userId, statusText, null, timestamp, 0, null);
                        // Only strictly newer statuses pass, so a status dated exactly at
                        // sinceDate, such as the last one already seen, is not returned again.
                        if (mStatus.date > sinceDate)
                            latestStatuses.add(mStatus);
                    }
                }
            } catch (JSONException e) {
                Log.e("PHONEBOOK", TAG + "Cannot get new statuses - a JSON object problem.", e);
                throw new SocialNetworkException(e);
            }
        }

        return latestStatuses;
    }

    /**
     * Reads up to 100 activities in one request; unlike getStatusUpdates, it does not apply
     * mNewStatusLimit.
     */
    public List<Status> getPhotoUpdates(String personId, long sinceDate) throws SocialNetworkException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "getPhotoUpdates");

        ArrayList<Status> latestStatuses = new ArrayList<Status>();

        String url = base_url + getPhotoUpdates_url.replaceFirst("%personId", personId);
        String res = mMySpaceUtils.makeARequest(url, mMySpaceClient.getAccessTokenKey(), mMySpaceClient
                .getAccessTokenSecret());

        if (res != null) {
            try {
                Object resObj = new JSONTokener(res).nextValue();
                if (resObj instanceof JSONObject) {
                    JSONObject resJson = (JSONObject) resObj;
                    JSONArray entryArray = resJson.getJSONArray(entryField);
                    Integer totalActivities = entryArray.length();
                    for (int i = 0; i < totalActivities; i++) {
                        JSONObject activityItem = entryArray.getJSONObject(i).getJSONObject(activityField);

                        // An activity without msActivityType counts as not being a mobile upload
                        // and is skipped, as is any upload without mediaItems.
                        Boolean activityType = false;
                        if (!activityItem.isNull(msActivityTypeField)) {
                            activityType = (activityItem.getString(msActivityTypeField)
                                    .equals(mobilePhotoUploadField));
                        }
                        if (!activityItem.isNull(mediaItemsField) && activityType) {
                            JSONArray mediaItemsArray = activityItem.getJSONArray(mediaItemsField);
                            Integer totalMedias = mediaItemsArray.length();

                            // Only the first media item supplies the id, thumbnail and link; an
                            // empty mediaItems array makes this throw JSONException, which ends
                            // the call with SocialNetworkException.
                            JSONObject photoItem = mediaItemsArray.getJSONObject(0);

                            // Gives an id such as "12/34"; retrieveComments uses the slash to
                            // choose the photo-comment endpoint, whose URL template takes the id
                            // as its last two path segments.
                            String mediaStatusId = photoItem.getString(albumIdField) + "/"
                                    + photoItem.getString(idField);

                            String thumbnailUrl = photoItem.getString(thumbnailUrlField);
                            String viewMorePicsUrl = photoItem.getString(urlField);

                            // The status is attributed to msPerson, the uploader named in the
                            // activity, not to the personId that was requested.
                            JSONObject friend = activityItem.getJSONObject(msPersonField);
                            String friendDisplayName = friend.getString(displayNameField);
                            String friendId = friend.getString(idField);

                            String postedTime = activityItem.getString(postedTimeField);

                            long timestamp;
                            try {
                                SimpleDateFormat mFormat = new SimpleDateFormat(statusDateFormat);
                                mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                                timestamp = ((Date) mFormat.parseObject(postedTime)).getTime();
                            } catch (ParseException e) {
                                Log.e("PHONEBOOK", TAG + "Cannot get new statuses - unable to obtain "
                                        + "a timestamp from the date.", e);
                                throw new SocialNetworkException(e);
                            }

                            String statusText;
                            // totalMedias counts the items in this activity: 1 gives "<name>
                            // uploaded a photo from a mobile phone:", and 3 gives "<name> uploaded
                            // a photo (+2 others) from a mobile phone:".
                            if (totalMedias == 1)
                                statusText = friendDisplayName + " uploaded a photo from a mobile phone:";
                            else
                                statusText = friendDisplayName + " uploaded a photo (+" + (totalMedias - 1)
                                        + " others) from a mobile phone:";

                            // Photo statuses carry the thumbnail as their picture and the item's
                            // url as the extra link; text statuses pass null in both places.
                            Status mStatus = new Status(mediaStatusId, friendId, statusText, thumbnailUrl,
                                    timestamp, 0, viewMorePicsUrl);
                            if (mStatus.date > sinceDate)
                                latestStatuses.add(mStatus);
                        }
                    }
                }
            } catch (JSONException e) {
                Log.e("PHONEBOOK", TAG + "Cannot get new statuses - a JSON object problem.", e);
                throw new SocialNetworkException(e);
            }
        }

        return latestStatuses;
    }

    @Override
    public int getStatusMaxLength() {
        // The reported maximum; postStatus itself sends text of any length.
        return 140;
    }

    /**
     * Takes three steps, each feeding the next: it PUTs the new status, reads statusLink from the
     * reply, then GETs that link to learn the id, author and time the service stored.
     */
    @Override
    public Status postStatus(String statusText) throws SocialNetworkException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "postStatus");

        String entity;
        try {
            // JSONObject.put escapes quotes, backslashes and control characters in statusText, so
            // any text yields a valid JSON body.
            entity = new JSONObject().put(statusField, statusText).toString();
        } catch (JSONException e) {
            throw new SocialNetworkException(e);
        }

        String url;
        String res;
        try {
            url = base_url + postStatus_url;
            res = mMySpaceUtils.makeAHttpPutRequest(url, entity, mMySpaceClient.getAccessTokenKey(),
                    mMySpaceClient.getAccessTokenSecret());
        } catch (Exception e) {
            throw new SocialNetworkException(e);
        }

        String statusId = null;
        String userId = null;
        String statusLastUpdated = null;
        String statusGetText = null;
        String statusLink = null;

        try {
            try {
                Object resUrlObj = new JSONTokener(res).nextValue();
                if (resUrlObj instanceof JSONObject) {
                    JSONObject resJson = (JSONObject) resUrlObj;
                    statusLink = resJson.getString(statusLinkField);
                }
            } catch (JSONException e) {
                throw new SocialNetworkException(e);
            }

            // statusLink is requested as returned, without base_url in front.
            res = mMySpaceUtils.makeARequest(statusLink, mMySpaceClient.getAccessTokenKey(),
                    mMySpaceClient.getAccessTokenSecret());
            try {
                Object resStatusObj = new JSONTokener(res).nextValue();
                if (resStatusObj instanceof JSONObject) {
                    JSONObject resJson = (JSONObject) resStatusObj;
                    
                    statusId = resJson.getString(statusIdField);
                    statusLastUpdated = resJson.getString(moodStatusLastUpdatedField);
                    userId = resJson.getString(userIdField);
                    // Text from the read-back stays raw, without Html.fromHtml, and "none" becomes
                    // null.
                    if (!resJson.getString(statusField).equals(noneField)) {
                        statusGetText = resJson.getString(statusField);
                    }
                }
            } catch (JSONException e) {
                Log.e("PHONEBOOK", TAG + "Cannot post a status - unable to read confirmation "
                        + "information from a JSON object.", e);
                throw new SocialNetworkException(e);
            }

            long timestamp;
            try {
                SimpleDateFormat mFormat = new SimpleDateFormat(statusDateFormat);
                mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                timestamp = ((Date) mFormat.parseObject(statusLastUpdated)).getTime();
            } catch (ParseException e) {
                Log.e("PHONEBOOK", TAG + "Cannot post a status - unable to obtain a timestamp from "
                        + "the date.", e);
                throw new SocialNetworkException(e);
            }

            return new Status(statusId, userId, statusGetText, null, timestamp, 0, null);

        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "Cannot post a status - please check the permissions.", e);
            throw new SocialNetworkException(e);
        }
    }

    @Override
    public boolean isCommentsSupported() {
        return true;
    }

    @Override
    public boolean isPictureCommentsPostingSupported() {
        // postComment always targets the status-comment endpoint, so photo comments can be read
        // but not posted.
        return false;
    }

    @Override
    public ArrayList<Comment> retrieveComments(Status status) throws SocialNetworkException,
            UnsupportedOperationException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "retrieveComments");

        ArrayList<Comment> comments;
        // Picks the endpoint from the id form: "12/34", the form produced by getPhotoUpdates and
        // postPicture, goes to retrievePhotoComments, and "567" goes to retrieveStatusComments;
        // status.friendId names the owner in the URL.
        if (status.statusId.contains("/"))
            comments = retrievePhotoComments(status.friendId, status.statusId);
        else
            comments = retrieveStatusComments(status.friendId, status.statusId);

        return comments;
    }

    /**
     * Reads up to 100 comments on one photo in a single request and returns them in reverse of the
     * order the service sent.
     */
    public ArrayList<Comment> retrievePhotoComments(String friendId, String statusId)
            throws SocialNetworkException {

        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "retrievePhotoComments");

        String url = base_url + retrievePhotoComments_url.replaceFirst("%personId", friendId).replaceFirst(
                "%albumId/imageId", statusId);
        String res = mMySpaceUtils.makeARequest(url, mMySpaceClient.getAccessTokenKey(), mMySpaceClient
                .getAccessTokenSecret());

        ArrayList<Comment> comments = new ArrayList<Comment>();
        try {
            Object resObj = new JSONTokener(res).nextValue();
            if (resObj instanceof JSONObject) {
                JSONObject resJson = (JSONObject) resObj;

                JSONArray entryArray = resJson.getJSONArray(entryField);

                Integer totalResults = entryArray.length();
                for (int i = 0; i < totalResults; i++) {
                    JSONObject entry = entryArray.getJSONObject(i);

                    JSONObject author = entry.getJSONObject(authorField);
                    if (author.isNull(idField)
                            && author.getString(displayNameField).equals(privateUserField)) {
                        continue;
                    }
                    String authorId = author.getString(idField);
                    String authorDisplayName = author.getString(displayNameField);
                    String authorPictureUrl = author.getString(thumbnailUrlField);

                    String commentId = entry.getString(commentIdField);
                    String commentDate = entry.getString(postedDateField);
                    String commentText = Html.fromHtml(entry.getString(bodyField)).toString();
                    // Drop object replacement characters left by Html.fromHtml
                    String newCommentText = null;
                    // Rebuilds the text one character at a time; if the body is empty or every
                    // character is dropped, newCommentText stays null.
                    for (int k = 0; k < commentText.length(); k++) {
                        char c = commentText.charAt(k);
                        if (c != 65532) {
                            if (newCommentText == null)
                                newCommentText = String.valueOf(c);
                            else
                                newCommentText += c;
                        }
                    }

                    long timestamp;
                    try {
                        // Photo comment dates are read as UTC with the Z-suffixed pattern, unlike
                        // status comment dates.
                        SimpleDateFormat mFormat = new SimpleDateFormat(statusDateFormat);
                        mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        timestamp = ((Date) mFormat.parseObject(commentDate)).getTime();
                    } catch (ParseException e) {
                        Log.e("PHONEBOOK", TAG + "Cannot retrieve comments - unable to obtain a timestamp "
                                + "from the date.", e);
                        throw new SocialNetworkException(e);
                    }

                    Comment comment = new Comment(commentId, authorId, authorDisplayName, authorPictureUrl,
                            newCommentText, timestamp);
                    comments.add(comment);
                }
            }
        } catch (JSONException e) {
            Log.e("PHONEBOOK", TAG + "Cannot retrieve comments - a JSON object problem.", e);
            throw new SocialNetworkException(e);
        }

        // postComment searches this reversed list from its end.
        Collections.reverse(comments);

        return comments;
    }

    /**
     * Same flow as retrievePhotoComments, except that dates use commentDateFormat in the default
     * time zone and the text is kept exactly as Html.fromHtml returns it.
     */
    public ArrayList<Comment> retrieveStatusComments(String friendId, String statusId)
            throws SocialNetworkException {

        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "retrieveStatusComments");

        String url = base_url + retrieveComments_url.replaceFirst("%personId", friendId).replaceFirst(
                "%statusId", statusId);
        String res = mMySpaceUtils.makeARequest(url, mMySpaceClient.getAccessTokenKey(), mMySpaceClient
                .getAccessTokenSecret());

        ArrayList<Comment> comments = new ArrayList<Comment>();
        try {
            Object resObj = new JSONTokener(res).nextValue();
            if (resObj instanceof JSONObject) {
                JSONObject resJson = (JSONObject) resObj;
                JSONArray entryArray = resJson.getJSONArray(entryField);

                Integer totalResults = entryArray.length();
                for (int i = 0; i < totalResults; i++) {
                    JSONObject entry = entryArray.getJSONObject(i);

                    JSONObject author = entry.getJSONObject(authorField);
                    if (author.isNull(idField)
                            && author.getString(displayNameField).equals(privateUserField)) {
                        continue;
                    }
                    String authorId = author.getString(idField);
                    String authorDisplayName = author.getString(displayNameField);
                    String authorPictureUrl = author.getString(thumbnailUrlField);

                    String commentId = entry.getString(commentIdField);
                    String commentDate = entry.getString(postedDateField);
                    String commentText = Html.fromHtml(entry.getString(bodyField)).toString();

                    long timestamp;
                    try {
                        Format mFormat = new SimpleDateFormat(commentDateFormat);
                        timestamp = ((Date) mFormat.parseObject(commentDate)).getTime();
                    } catch (ParseException e) {
                        Log.e("PHONEBOOK", TAG + "Cannot retrieve comments - unable to obtain a "
                                + "timestamp from the date.", e);
                        throw new SocialNetworkException(e);
                    }

                    Comment comment = new Comment(commentId, authorId, authorDisplayName, authorPictureUrl,
                            commentText, timestamp);
                    comments.add(comment);
                }
            }
        } catch (JSONException e) {
            Log.e("PHONEBOOK", TAG + "Cannot retrieve comments - a JSON object problem.", e);
            throw new SocialNetworkException(e);
        }

        Collections.reverse(comments);

        return comments;
    }

    /**
     * Posting returns no comment id. After the POST it therefore resolves the signed-in user's id,
     * either cached or fetched and then cached. It rereads the comments and returns the id of the
     * one that matches.
     */
    @Override
    public String postComment(Status status, String commentText) throws SocialNetworkException,
            UnsupportedOperationException {

        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "postComment");

        String entity;
        try {
            entity = new JSONObject().put(bodyField, commentText).toString();
        } catch (JSONException e) {
            Log.e("PHONEBOOK", TAG + "Comment entity error. Cannot post a comment.", e);
            throw new SocialNetworkException(e);
        }

        String url;
        try {
            // status.statusId goes into the status-comment URL even for photo ids; the response of
            // the POST is discarded.
            url = base_url + postComment_url.replaceFirst("%personId", status.friendId).replaceFirst(
                    "%statusId", status.statusId);
            mMySpaceUtils.makeAHttpPostRequest(url, entity, mMySpaceClient.getAccessTokenKey(),
                    mMySpaceClient.getAccessTokenSecret());
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "Request error. Cannot post a comment.", e);
            throw new SocialNetworkException(e);
        }

        // If the id response is not a JSON object, userId keeps this initial value, matches no
        // author id, and the method ends by throwing below.
        String userId = "";
        if (mMySpaceClient.getLoggedUserUid() == null) {
            url = base_url + userId_url;
            String resUid = mMySpaceUtils.makeARequest(url, mMySpaceClient.getAccessTokenKey(), mMySpaceClient
                    .getAccessTokenSecret());
            try {
                Object resObj = new JSONTokener(resUid).nextValue();
                if (resObj instanceof JSONObject) {
                    JSONObject resJson = (JSONObject) resObj;
                    JSONObject person = resJson.getJSONObject(personField);
                    userId = person.getString(idField);

                    mMySpaceClient.setLoggedUserUid(userId);
                }
            } catch (JSONException e) {
                Log.e("PHONEBOOK", TAG + "Cannot post a comment - a JSON object problem.", e);
                throw new SocialNetworkException(e);
            }
        } else {
            userId = mMySpaceClient.getLoggedUserUid();
        }

        // Goes through retrieveComments, so the same slash rule picks the endpoint for the reread.
        ArrayList<Comment> comments = retrieveComments(status);

        // The new comment's id is found by matching its text and author.
        for (int i = comments.size() - 1; i >= 0; i--) {
            Comment potentiallyMyComment = comments.get(i);
            // The returned text, after Html.fromHtml, must equal commentText exactly, and the
            // author id must equal userId. If the same user has posted the same text twice, the
            // comment nearest the end of the list wins.
            if (commentText.equals(potentiallyMyComment.text) && userId.equals(potentiallyMyComment.friendId)) {
                return potentiallyMyComment.commentId;
            }
        }

        throw new SocialNetworkException(TAG + "Cannot post a comment - unable to find a comment id.");
    }

    @Override
    public String getWebsiteUrl() {
        return "http://www.myspace.com";
    }

    @Override
    public boolean isPostPictureSupported() {
        return true;
    }

    /**
     * Uploads the stream unchanged with its contentType and carries the caption in the URL; it
     * then reads the stored item back through statusLink to build the returned status.
     */
    @Override
    public Status postPicture(InputStream data, String contentType, String caption)
            throws SocialNetworkException, UnsupportedOperationException {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "postPicture");

        String s;
        try {
            // Form encoding turns "my pic" into "my+pic". It also turns "$" and "\" into %24 and
            // %5C, which replaceFirst would otherwise read as special in its replacement string. A
            // null caption makes URLEncoder throw NullPointerException.
            s = URLEncoder.encode(caption, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e("PHONEBOOK", TAG + "Cannot post a picture - a problem with url encoding.", e);
            throw new SocialNetworkException(e);
        }

        String urlPostPhoto = base_url + postPicture_url.replaceFirst("%caption", s);
        String resPostPhoto;
        try {
            resPostPhoto = mMySpaceUtils.post(urlPostPhoto, data, contentType, mMySpaceClient
                    .getAccessTokenKey(), mMySpaceClient.getAccessTokenSecret());
        } catch (IOException e) {
            Log.e("PHONEBOOK", TAG + "Cannot post a picture - a request problem.", e);
            throw new SocialNetworkException(e);
        }

        String mediaStatusId = null;
        String userId = null;
        String statusText = null;
        String pictureThumbnailUrl = null;
        String directLinkToImage = null;
        long timestamp = 0;
        String statusLink = null;

        try {
            try {
                Object resUrlObj = new JSONTokener(resPostPhoto).nextValue();
                if (resUrlObj instanceof JSONObject) {
                    JSONObject resJson = (JSONObject) resUrlObj;
                    statusLink = resJson.getString(statusLinkField);
                }
            } catch (JSONException e) {
                Log.e("PHONEBOOK", TAG + "Cannot get info about posted image - a JSON object problem.", e);
                throw new SocialNetworkException(e);
            }

            statusLink = statusLink + allFields_url;
            String statusImageLinkRes = mMySpaceUtils.makeARequest(statusLink, mMySpaceClient
                    .getAccessTokenKey(), mMySpaceClient.getAccessTokenSecret());
            try {
                Object resStatusObj = new JSONTokener(statusImageLinkRes).nextValue();
                if (resStatusObj instanceof JSONObject) {
                    JSONObject resJson = (JSONObject) resStatusObj;
                    JSONObject mediaItem = resJson.getJSONObject(mediaItemField);

                    mediaStatusId = mediaItem.getString(albumIdField) + "/" + mediaItem.getString(idField);
                    pictureThumbnailUrl = mediaItem.getString(thumbnailUrlField);
                    String photoCreated = mediaItem.getString(createdField);
                    directLinkToImage = mediaItem.getString(urlField);
                    // The title is optional; without one, the returned status has null text.
                    if (!mediaItem.isNull(titleField)) {
                        statusText = mediaItem.getString(titleField);
                    }

                    // Without a cached id, the author is cut out of msMediaItemUri. For
                    // ".../myspace.com.person.123/albums/...", startId is the last
                    // "myspace.com.person." and endId the next "/", giving
                    // "myspace.com.person.123". That id is not cached on mMySpaceClient.
                    if (mMySpaceClient.getLoggedUserUid() == null) {
                        String url = mediaItem.getString(msMediaItemUriField);

                        int startId = url.lastIndexOf(myspaceComPersonField);
                        int endId = url.indexOf("/", startId);

                        userId = url.substring(startId, endId);
                    } else {
                        userId = mMySpaceClient.getLoggedUserUid();
                    }

                    try {
                        SimpleDateFormat mFormat = new SimpleDateFormat(photoCommentDateFormat);
                        mFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        timestamp = ((Date) mFormat.parseObject(photoCreated)).getTime();
                    } catch (ParseException e) {
                        Log.e("PHONEBOOK", TAG + "Unable to obtain a timestamp from the date.", e);
                        throw new SocialNetworkException(e);
                    }
                }
            } catch (JSONException e) {
                Log.e("PHONEBOOK", TAG + "Cannot post a status - unable to read confirmation information "
                        + "from a JSON object.", e);
                throw new SocialNetworkException(e);
            }
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "Cannot post a status - please check the permissions.", e);
            throw new SocialNetworkException(e);
        }

        return new Status(mediaStatusId, userId, statusText, pictureThumbnailUrl, timestamp, 0,
                directLinkToImage);
    }

    /**
     * Package-visible comparator used by getNewStatuses. Equal dates compare as 0, and
     * Collections.sort is stable, so a text status and a photo status with the same time keep
     * their text-first order from the merge.
     */
    static final Comparator<Status> TIME_ORDER = new Comparator<Status>() {
        @Override
        public int compare(Status s1, Status s2) {
            // Oldest first: the service takes the last status as the newest.
            return s1.date.compareTo(s2.date);
        }
    };
}
