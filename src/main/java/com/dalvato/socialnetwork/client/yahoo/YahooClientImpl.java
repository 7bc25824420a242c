package com.dalvato.socialnetwork.client.yahoo;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.socialnetwork.IdAndDate;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.Status;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import javax.xml.parsers.ParserConfigurationException;

/**
 * Class implementing Yahoo social network client.
 *
 */

public class YahooClientImpl {

	/**
	 * Each request reads the access token key and secret from mYahooClient at call time, so token
	 * changes there apply to the next request.
	 */
	private final YahooUtils mYahooUtils;
	private final YahooXmlParser mYahooXmlParser;
	private YahooClient mYahooClient;

	/**
	 * Constructor
	 *
	 * @param iYahooClient
	 */

	public YahooClientImpl(YahooClient iYahooClient) {
		mYahooUtils = new YahooUtils();
		mYahooXmlParser = new YahooXmlParser();
		mYahooClient = iYahooClient;

	}

	/* Url's */
	protected final String base_url = YahooUtils.getUrl("http://social.yahooapis.com");
	/**
	 * %friendId is filled with replaceFirst, and each template contains it exactly once.
	 */
	protected static final String profile_url = "/v1/user/%friendId/profile";
	protected static final String friends_url = "/v1/user/%friendId/contacts?count=max";
	protected static final String connections_url = "/v1/user/%friendId/connections?view=profile";
	protected static final String selfUpdate_url = "/v1/user/%friendId/updates";
	protected static final String friendsUpdate_url = "/v1/user/%friendId/updates/connections";
	protected static final String postCurrentStatus_url = "/v1/user/%friendId/presence/presence";

	/**
	 * %query receives the URL-encoded YQL statement built in tryRetrieveGUID.
	 */
	protected final String yql_url = YahooUtils.getUrl("http://query.yahooapis.com/v1/yql?q=%query");

	/* Name spaces */
	protected static final String baseNS = "http://yahooapis.com/v1/base.rng";
	protected static final String defaultNS = "http://social.yahooapis.com/v1/schema.rng";
	protected static final String statusNS = "http://presence.yahooapis.com/v1/schema.rng";
	protected static final String updateNS = "http://social.yahooapis.com/v1/base.rng";
	protected static final String updatesNS = "http://social.yahooapis.com/v1/updates/schema.rng";
	protected static final String yahooNS = "http://www.yahooapis.com/v1/base.rng";

	/* Tags */
	protected static final String tagContacts = "connections";
	protected static final String tagConnections = "contacts";
	protected static final String tagPerson = "contact";
	protected static final String tagConnection = "connection";

	protected static final String tagId = "guid";
	protected static final String tagDisplayName = "nickname";
	protected static final String tagFirstName = "givenName";
	protected static final String tagLastName = "familyName";
	protected static final String tagPictureUrl = "imageUrl";
	protected static final String tagPublicProfileUrl = "profileUrl";

	protected static final String profilebirthYear = "birthYear";
	protected static final String profilebirthDate = "birthdate";
	protected static final String tagbirthDay = "day";
	protected static final String tagbirthMonth = "month";
	protected static final String tagbirthYear = "year";

	protected static final String tagStatus = "status";
	protected static final String tagStatusDate = "starttime";
	protected static final String tagProfileGUID = "profile_guid";

	protected static final String tagUpdate = "update";
	protected static final String tagUpdates = "updates";
	protected static final String tagUpdateType = "loc_oneWord";
	protected static final String tagUpdateText = "loc_shortForm";
	protected static final String tagUpdateId = "suid";
	protected static final String tagUpdateDate = "lastUpdatedTime";
	protected static final String tagBuddyId = "id";

	/* Attributes */
	protected static final String attributeTotal = "total";
	protected static final String type = "type";
	protected static final String value = "value";

	/* Query String */
	protected static final String fields = "fields";
	protected static final String isConnected = "isConnection";

	protected static final String errorDesc = "description";

	/* Status update entity string */
	protected static final String currentStatusEntity = "{\"status\": \"%statusText\"}";

	/* Prefix */
	private final static String TAG = YahooClientImpl.class.getSimpleName() + " - "; //$NON-NLS-1$

	/**
	 * Method to retrieve the user info.
	 *
	 * @param lastUpdated
	 *            the {@link Date} of the last update.
	 *
	 * @return the concerned user.
	 *
	 * @throws SocialNetworkException
	 *             if an error occurs.
	 */

	public SocialNetworkFriend tryRetrieveUser(final Date lastUpdated) throws SocialNetworkException {

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "retrieveUser");
		}

		SocialNetworkFriend socialNetworkFriend = null;
		String res = null;

		// INFO: Response contains info of self user. Since this is the only
		// user we have, we dont use lastUpdated date.
		try {
			String urlStr = base_url + profile_url.replaceFirst("%friendId", this.mYahooClient.getLoggedUserUid()); //$NON-NLS-1$

			// Send request
			res = this.mYahooUtils.makeARequest(urlStr, this.mYahooClient.getAccessTokenKey(),
					this.mYahooClient.getAccessTokenSecret());
		} catch (SocialNetworkException sae) {
			throw sae;
		}

		try {
			// Get user object
			socialNetworkFriend = this.mYahooXmlParser.getUserProfile(res);
		} catch (ParserConfigurationException e) {
			Log.e("PHONEBOOK", TAG + "Parser error. Cannot retrieve user.", e); //$NON-NLS-1$
			e.printStackTrace();
			throw new SocialNetworkException(e);
		}

		// A parsed response without a user is an error rather than a null result.
		if (socialNetworkFriend == null) {
			throw new SocialNetworkException("User was not in received xml");
		}

		return socialNetworkFriend;
	}

	/**
	 * Method to retrieve the list of friends connected to the user.
	 *
	 * @return the friends as {@link Set}.
	 *
	 * @throws SocialNetworkException
	 *             if an error occurs.
	 */

	public Set<SocialNetworkFriend> tryRetrieveFriends() throws SocialNetworkException {

		// Response
		String res = null;

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "retrieveFriends");
		}

		// Guid - UUID
		Map<String, String> guid = null;

		String urlStr;
		int countFriends = 0;

		try {
			// Send request for guid
			urlStr = base_url + friends_url.replaceFirst("%friendId", this.mYahooClient.getLoggedUserUid()); //$NON-NLS-1$

			res = this.mYahooUtils.makeARequest(urlStr, this.mYahooClient.getAccessTokenKey(),
					this.mYahooClient.getAccessTokenSecret());
		} catch (SocialNetworkException sae) {
			throw sae;
		}

		// The contacts "total" decides how many friend entries are parsed below. If it is missing
		// or not a number, countFriends stays 0 and the result is an empty set.
		try {
			String value = this.mYahooXmlParser.getValueOfAttributeByTagNameNS(res, "contacts", "total");

			if (value != null && value.trim().length() > 0) {
				countFriends = Integer.parseInt(value);
			}

		} catch (NumberFormatException e1) {
			Log.e("PHONEBOOK", TAG + "Parser error. Cannot retrieve friends.", e1); //$NON-NLS-1$
			e1.printStackTrace();

		} catch (ParserConfigurationException e1) {
			Log.e("PHONEBOOK", TAG + "Parser error. Cannot retrieve friends.", e1); //$NON-NLS-1$
			e1.printStackTrace();
		}

		// send another request to get guid'name of connected friends
		try {

			// The connections request only supplies the map passed to getFriends. Any failure
			// here, including a negative total rejected by the HashMap constructor, is logged and
			// swallowed, leaving guid null.
			if (countFriends > 0) {

				String response1 = null;
				Map<String, String> conMap = null;

				// Send request for guid
				urlStr = base_url + connections_url.replaceFirst("%friendId", this.mYahooClient.getLoggedUserUid()); //$NON-NLS-1$

				response1 = this.mYahooUtils.makeARequest(urlStr, this.mYahooClient.getAccessTokenKey(),
						this.mYahooClient.getAccessTokenSecret());

				String value1 = this.mYahooXmlParser.getValueOfAttributeByTagNameNS(response1, "connections", "total");
				int cfriends = 0;

				if (value1 != null && value1.trim().length() > 0) {
					cfriends = Integer.parseInt(value1);
				}

				guid = new HashMap<String, String>(cfriends);

				for (int k = 0; k < cfriends; k++) {
					// conMap keeps the previous index's map when parsing fails. Re-adding it with
					// putAll only rewrites the same entries.
					try {
						conMap = this.mYahooXmlParser.getConnections(response1, k);
					} catch (ParserConfigurationException e) {
						Log.e("PHONEBOOK", TAG + "Parser error. Cannot retrieve friends.", e); //$NON-NLS-1$
						e.printStackTrace();
					}

					if (conMap != null) {
						guid.putAll(conMap);
					}
				}

			}

		} catch (Exception e) {
			Log.e("PHONEBOOK", TAG + "Request error. Cannot retrieve friends.", e); //$NON-NLS-1$
		}

		Set<SocialNetworkFriend> resources = new HashSet<SocialNetworkFriend>();

		// Entries the parser cannot produce are dropped, so the set may hold fewer than
		// countFriends friends. Duplicates collapse through the HashSet.
		for (int i = 0; i < countFriends; i++) {
			SocialNetworkFriend friend = null;

			try {
				friend = this.mYahooXmlParser.getFriends(res, i, guid);
			} catch (ParserConfigurationException e) {
				Log.e("PHONEBOOK", TAG + "Parser error. Cannot retrieve friends.", e); //$NON-NLS-1$
				e.printStackTrace();
			}

			if (friend != null) {
				resources.add(friend);
			}
		}

		return resources;
	}

	/**
	 * Method to get the public profile URL of a given user.
	 *
	 * @param friendId
	 *            the user uuid.
	 *
	 * @return the public profile URL.
	 *
	 * @throws SocialNetworkException
	 *             if an error occurs.
	 */

	public String tryGetPublicProfileUrl(final String friendId) throws SocialNetworkException {

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "getPublicProfileUrl");
		}

		// Public profile URL
		String publicProfileUrl = null;
		String response = null;

		try {
			// Construct url
			String urlStr = base_url + profile_url.replaceFirst("%friendId", friendId); //$NON-NLS-1$

			// Send request
			response = this.mYahooUtils.makeARequest(urlStr, this.mYahooClient.getAccessTokenKey(),
					this.mYahooClient.getAccessTokenSecret());
		} catch (SocialNetworkException sae) {
			throw sae;
		}

		// A parse failure is logged and yields null instead of an exception, just like a missing
		// profileUrl element.
		try {
			publicProfileUrl = this.mYahooXmlParser.getElementByTagNameNS(response, tagPublicProfileUrl, defaultNS);
		} catch (ParserConfigurationException e) {
			Log.e("PHONEBOOK", TAG + "Parser error. Cannot get a public profile url.", e); //$NON-NLS-1$
			e.printStackTrace();
		}

		return publicProfileUrl;
	}

	/**
	 * Method to verify the user credentials.
	 *
	 * @return true if the verification is ok, false otherwise.
	 *
	 * @throws SocialNetworkException
	 *             if an error occurs.
	 */

	public boolean tryVerifyCredentials() throws SocialNetworkException {

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "verifyCredentials");
		}

		String uid = null;
		String response = null;

		try {
			// Construct url
			String urlStr = base_url + profile_url.replaceFirst("%friendId", this.mYahooClient.getLoggedUserUid()); //$NON-NLS-1$

			// Send request
			response = this.mYahooUtils.makeARequest(urlStr, this.mYahooClient.getAccessTokenKey(),
					this.mYahooClient.getAccessTokenSecret());
		} catch (SocialNetworkException sae) {
			throw sae;
		}

		// The request used the current logged uid, and the guid read from the response then
		// replaces it. The uid is stored even when null after a parse failure.
		try {
			uid = this.mYahooXmlParser.getElementByTagNameNS(response, tagId, defaultNS);
		} catch (ParserConfigurationException e) {
			Log.e("PHONEBOOK", TAG + "Cannot get user id.", e); //$NON-NLS-1$
			e.printStackTrace();
		}

		this.mYahooClient.setLoggedUserUid(uid);

		String accessTokenKey = this.mYahooClient.getAccessTokenKey();

		String accessTokenSecret = this.mYahooClient.getAccessTokenSecret();

		// Succeeds only when a guid was read and both token parts are present.
		return (uid != null && accessTokenKey != null && accessTokenSecret != null);
	}

	/**
	 * Method to retrieve the new status (since the last call to this method) of
	 * the friends of the user.
	 *
	 * @param mapIds
	 *            couples as - friendId => ({@link IdAndDate}).
	 *
	 * @return friend updates mapped to friendID.
	 *
	 * @throws SocialNetworkException
	 *             if an error occurs.
	 */

	public Map<String, List<Status>> tryRetrieveNewStatuses(final Map<String, IdAndDate> mapIds)
			throws SocialNetworkException {

		String res = null;

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "tryRetrieveNewStatuses");
		}

		// Friend Updates
		Map<String, List<Status>> friendUpdates = new HashMap<String, List<Status>>();

		Set<String> friendIds = mapIds.keySet();

		Set<String> guids = new HashSet<String>();

		Map<String, String> tempMap = new HashMap<String, String>();

		String friendID;

		// Find all the guid's for the corresponding user ID's
		try {
			// Each friend costs one YQL request before the single updates request. If two friends
			// map to the same guid, the later one replaces the earlier one in tempMap.
			for (Iterator<String> it = friendIds.iterator(); it.hasNext();) {
				friendID = it.next();
				String guid = this.tryRetrieveGUID(friendID);

				if (YahooXmlParser.isValid(guid)) {
					tempMap.put(guid, friendID);
				}

			}

			// With no guid resolved, the connections updates request is skipped and an empty map
			// is returned.
			if (tempMap.isEmpty()) {
				return friendUpdates;
			}

			// Construct url
			String urlStr = base_url + friendsUpdate_url.replaceFirst("%friendId", this.mYahooClient.getLoggedUserUid()); //$NON-NLS-1$

			// Send request
			res = this.mYahooUtils.makeARequest(urlStr, this.mYahooClient.getAccessTokenKey(),
					this.mYahooClient.getAccessTokenSecret());
		} catch (SocialNetworkException sae) {
			throw sae;
		}

		// A sinceDate of 0 keeps every update dated after 0. The real cut-off is applied per
		// friend below, using that friend's own date from mapIds.
		List<Status> list = this.parseFeeds(res, null, 0);

		if (list.size() > 0) {
			// Loop through each friend
			for (Status update : list) {

				String Id = update.friendId;

				// Check for the particular update for our
				// guid's. If found save them
				if (tempMap.keySet().contains(Id)) {

					String cid = tempMap.get(Id);
					// Check for latest date
					long date = mapIds.get(cid).date;

					// Strictly greater: an update stamped exactly at the stored date is treated as
					// already seen.
					if (update.date > date) {

						if (!(friendUpdates.isEmpty()) && friendUpdates.containsKey(cid)) {
							List<Status> lst = friendUpdates.get(cid);
							lst.add(update);
							friendUpdates.put(cid, lst);

						} else {
							List<Status> lst = new ArrayList<Status>();
							lst.add(update);
							friendUpdates.put(cid, lst);
						}
					}
				}
			}
		}

		return friendUpdates;
	}

	/**
	 * Method to retrieve the user new statuses.
	 *
	 * @param sinceId
	 *            the sinceId.
	 * @param sinceDate
	 *            the date of the last update.
	 *
	 * @return the new statuses.
	 *
	 * @throws SocialNetworkException
	 *             if an error occurs.
	 */

	public List<Status> tryRetrieveUsersNewStatuses(final String sinceId, final long sinceDate)

	throws SocialNetworkException {
		String res = null;

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "tryRetrieveUsersNewStatuses");
		}

		List<Status> updateList = new ArrayList<Status>();

		try {
			// Construct url
			String urlStr = base_url + selfUpdate_url.replaceFirst("%friendId", this.mYahooClient.getLoggedUserUid()); //$NON-NLS-1$

			// Send request
			res = this.mYahooUtils.makeARequest(urlStr, this.mYahooClient.getAccessTokenKey(),
					this.mYahooClient.getAccessTokenSecret());
		} catch (SocialNetworkException sae) {
			throw sae;
		}

		updateList = this.parseFeeds(res, sinceId, sinceDate);

		return updateList;
	}

	/**
	 * Method to retrieve the single buddy new statuses.
	 *
	 * @param friendId
	 *            the friendId.
	 * @param sinceId
	 *            the sinceId.
	 * @param sinceDate
	 *            the date of the last update.
	 *
	 * @return the new statuses.
	 *
	 * @throws SocialNetworkException
	 *             if an error occurs.
	 */

	public List<Status> tryretrieveNewStatuses(final String friendId, final String sinceId, final long sinceDate)
			throws SocialNetworkException {
		String res = null;

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "tryretrieveNewStatuses");
		}

		List<Status> friendUpdates = new ArrayList<Status>();

		try {
			// GUID
			String guid = this.tryRetrieveGUID(friendId);
			// Check if GUID successfully retrieved
			if (YahooXmlParser.isValid(guid)) {
				// Construct url
				String urlStr = base_url + friendsUpdate_url.replaceFirst("%friendId", this.mYahooClient.getLoggedUserUid()); //$NON-NLS-1$
				// Send request
				res = this.mYahooUtils.makeARequest(urlStr, this.mYahooClient.getAccessTokenKey(),
						this.mYahooClient.getAccessTokenSecret());

				List<Status> totalUpdates = this.parseFeeds(res, sinceId, sinceDate);

				if (totalUpdates != null && totalUpdates.size() > 0) {
					// Filter the particular feed for the particular input
					// friendID
					for (Status update : totalUpdates) {

						String Id = update.friendId;

						// All connection updates are fetched and then narrowed to this one
						// friend's guid.
						if (guid.equalsIgnoreCase(Id)) {
							friendUpdates.add(update);
						}
					}

				}
			}

		} catch (SocialNetworkException sae) {
			throw sae;
		}

		return friendUpdates;
	}

	/**
	 * Method to retrieve the GUID of the give user.
	 *
	 * @param uid
	 *            the user id.
	 *
	 * @return GUID
	 *
	 * @throws SocialNetworkException
	 *             if an error occurs.
	 */

	public String tryRetrieveGUID(final String uid) throws SocialNetworkException {

		String response = null;

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "tryRetrieveGUID");
		}

		String guid = null;

		// In the YQL literal, backslashes are doubled before quotes are escaped, so an escaping
		// backslash is never doubled itself. The whole query is then URL-encoded for the q
		// parameter. URLEncoder turns $ and \ into %24 and %5C, so the encoded text can go into
		// replaceFirst as a replacement unchanged.
		try {
			// Escape the id so it cannot break out of the quoted literal
			String safeUid = uid == null ? null : uid.replace("\\", "\\\\").replace("'", "\\'");

			// Prepare the query string
			String query = "select fields from social.contacts where guid=me and contact_id='" + safeUid + "'"; //$NON-NLS-1$ //$NON-NLS-2$

			// Construct
			String urlStr = yql_url.replaceFirst("%query", getEncodedQuery(query)); //$NON-NLS-1$

			// Send request
			response = this.mYahooUtils.makeARequest(urlStr, this.mYahooClient.getAccessTokenKey(),
					this.mYahooClient.getAccessTokenSecret());
		} catch (SocialNetworkException sae) {
			throw sae;
		}

		try {

			// Returns whatever the parser yields, possibly null. Callers check it with
			// YahooXmlParser.isValid before using it.
			guid = this.mYahooXmlParser.getGUID(response);

			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "GUID::" + guid);
			}

		} catch (ParserConfigurationException e) {
			Log.e("PHONEBOOK", TAG + "Parser error. Cannot get guid of user.", e); //$NON-NLS-1$
			e.printStackTrace();
		}

		return guid;
	}

	/**
	 * Util method to encode the given query string.
	 *
	 * @param query
	 *
	 * @return encoded string or null if there is an error.
	 */
	public String getEncodedQuery(final String query) {

		String encodedQuery = null;

		try {
			// UTF-8 must be supported on every Java platform, so this catch is not expected to
			// run. Spaces become '+' and '=' becomes %3D. For example, "guid=me" becomes
			// "guid%3Dme".
			encodedQuery = URLEncoder.encode(query, "UTF-8"); //$NON-NLS-1$
		} catch (UnsupportedEncodingException use) {
			Log.e("PHONEBOOK", TAG + "Error while encoding.", use); //$NON-NLS-1$
			use.printStackTrace();
		}

		return encodedQuery;
	}

	/**
	 * Method to return the parsed updates.
	 *
	 * @param res
	 * @param sinceId
	 * @param sinceDate
	 *
	 * @return the parsed updates.
	 *
	 * @throws SocialNetworkException
	 *             if an error occurs.
	 */

	public List<Status> parseFeeds(final String res, final String sinceId, final long sinceDate)
			throws SocialNetworkException {

		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "parseFeeds");
		}

		// Latest statuses
		ArrayList<Status> latestStatuses = new ArrayList<Status>();

		int count = 0;

		try {
			// The updates "total" bounds the loop. If it is missing or unparsable, count is 0 and
			// an empty list is returned.
			String countVal = this.mYahooXmlParser.getUpdateCount(res, "updates", "total");

			if (countVal != null && countVal.trim().length() > 0) {
				count = Integer.parseInt(countVal);
			}

		} catch (NumberFormatException e1) {
			Log.e("PHONEBOOK", TAG + "Parser error. Cannot retrieve updates.", e1); //$NON-NLS-1$
			e1.printStackTrace();

		} catch (ParserConfigurationException e1) {
			Log.e("PHONEBOOK", TAG + "Parser error. Cannot retrieve updates.", e1); //$NON-NLS-1$
			e1.printStackTrace();
		}

		if (count > 0) {
			Status status = null;

			for (int i = 0; i < count; i++) {

				try {
					status = this.mYahooXmlParser.getUpdates(res, i);
				} catch (ParserConfigurationException e) {
					Log.e("PHONEBOOK", TAG + "Parser error. Cannot retrieve statuses.", e); //$NON-NLS-1$
					e.printStackTrace();
				}

				// Check the date- add the status to list only if it is the
				// latest
				if (status != null && status.date > sinceDate) {
					latestStatuses.add(status);
				}
			}

		}

		return latestStatuses;
	}

	/**
	 * Method to post a status to the the social network.
	 *
	 * @param status_Text
	 *            status text.
	 * @return the posted {@link Status}.
	 *
	 * @throws SocialNetworkException
	 *             if an error occurs.
	 */

	public Status tryPostStatus(String status_Text) throws SocialNetworkException {

		// The status text is escaped for the JSON string before it goes into the template:
		// backslashes are doubled first, then quotes get a backslash, so the backslashes added for
		// quotes are not doubled again. For example, a"b\c becomes a\"b\\c.
		// Matcher.quoteReplacement is needed because replaceFirst reads \ and $ in its replacement
		// as group syntax.
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "tryPostStatus");
		}

		// Escape the text for the JSON string and for use as a regex replacement
		String escapedText = status_Text == null ? null
				: Matcher.quoteReplacement(status_Text.replace("\\", "\\\\").replace("\"", "\\\""));

		// prepare the status entity string with status text
		String statusEntity = currentStatusEntity.replaceFirst("%statusText", escapedText); //$NON-NLS-1$

		try {

			// Construct url
			String urlStr = base_url
					+ postCurrentStatus_url.replaceFirst("%friendId", this.mYahooClient.getLoggedUserUid()); //$NON-NLS-1$

			// Send request
			final String res = this.mYahooUtils.makeAHttpPutRequest(urlStr, statusEntity,
					this.mYahooClient.getAccessTokenKey(), this.mYahooClient.getAccessTokenSecret());

			// The PUT response is parsed against the logged user uid, since the presence URL
			// targets that user.
			return this.mYahooXmlParser.getSetStatus(res, this.mYahooClient.getLoggedUserUid());

		} catch (SocialNetworkException sae) {
			throw sae;
		}

	}
}
