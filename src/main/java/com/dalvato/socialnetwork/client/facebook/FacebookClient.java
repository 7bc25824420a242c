package com.dalvato.socialnetwork.client.facebook;

import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.socialnetwork.IdAndDate;
import com.dalvato.socialnetwork.client.Comment;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.Status;
import com.dalvato.utils.BHttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Facebook REST / FQL client
 * 
 */
public class FacebookClient {

	private static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 1.5; en-us; google_sdk Build/CUPCAKE) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1";

	private static final String METHOD_USERS_GETLOGGEDINUSER = "users.getLoggedInUser";
	private static final String METHOD_FQL_QUERY = "fql.query";
	private static final String METHOD_FQL_MULTIQUERY = "fql.multiquery";
	private static final String METHOD_STREAM_ADDCOMMENT = "stream.addcomment";
	private static final String METHOD_STATUS_SET = "status.set";
	private static final String METHOD_PHOTOS_UPLOAD = "photos.upload";
	private static final String METHOD_PHOTOS_GETALBUMS = "photos.getAlbums";

	private static final String TAG = FacebookClient.class.getSimpleName()
			+ " - ";

	private String userAgent = DEFAULT_USER_AGENT;

	private String accessToken;
	private String loggedUserUid;

	public FacebookClient() {
	}

	/**
	 * Sets the session information. Required before you can call any functions
	 */
	public void setSessionInfo(final String accessToken,
			final String loggedUserUid) {
		this.accessToken = accessToken;
		this.loggedUserUid = loggedUserUid;
	}

	/**
	 * Sets the user agent. Useful to make FacebookClient mimic a browser
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Sets the logged user uid. Could be called only with setSessionInfo()
	 * after a login
	 */
	public void setLoggedUserUid(String loggedUserUid) {
		this.loggedUserUid = loggedUserUid;
	}

	/**
	 * Executes a Facebook server call to <code>method</code> with parameters
	 * specified in <code>params</code>. Throws a FacebookException in case of
	 * error or invalid session.
	 */
	public Object call(final String methodName, FacebookUtils.Params params)
			throws FacebookException, IOException {

		// This check runs before params is touched, so a missing token leaves the caller's params
		// unchanged.
		if (accessToken == null) {
			throw new FacebookException(
					"Access token must be set using setSessionInfo() prior to calling methods");
		}

		// Adding mandatory parameters
		params.put("access_token", accessToken);
		params.setMethodName(methodName);
		params.put("format", "JSON");

		// Build the URL string
		String url = params.toUrl();

		// Get response String from facebook
		try {
			// Execute HTTP client
			String document = BHttpUtils.get(url, this.userAgent);

			// converts the result to an object and checks if this isn't an
			// error
			Object res = new JSONTokener(document).nextValue();
			// Only a JSON object carrying error_code is treated as an error. Arrays, other objects
			// and scalars such as booleans or strings are returned as they are, and callers cast
			// them to the type they expect.
			if (res instanceof JSONObject) {
				JSONObject j = (JSONObject) res;
				if (!j.isNull("error_code")) {
					throw FacebookException.fromFacebook(j);
				}
			}
			// In other case, return the object we got
			return res;

		} catch (JSONException e) {
			throw new FacebookException(e);
		}
	}

	public Object call(final String methodName, FacebookUtils.Params params,
			final InputStream data, final String dataContentType)
			throws FacebookException, IOException {

		if (accessToken == null) {
			throw new FacebookException(
					"Access token must be set using setSessionInfo() prior to calling methods");
		}

		// Adding mandatory parameters
		params.put("access_token", accessToken);
		params.setMethodName(methodName);
		params.put("format", "JSON");

		try {
			String document = BHttpUtils.post(
					FacebookUtils.getUrl(FacebookUtils.URL_REST_SERVER) + methodName, params
							.asMap(), data, dataContentType, null, null,
					this.userAgent, null, null);

			// Converts the result to an object and checks if this isn't an
			// error
			Object res = new JSONTokener(document).nextValue();
			// Same error rule as the GET variant: only an object with a non-null error_code
			// throws.
			if (res instanceof JSONObject) {
				JSONObject j = (JSONObject) res;
				if (!j.isNull("error_code")) {
					throw FacebookException.fromFacebook(j);
				}
			}
			// In other case, return the object we got
			return res;

		} catch (JSONException e) {
			throw new FacebookException(e);
		}
	}

	// *******************************************
	// Facebook API
	// *******************************************

	/**
	 * Calls Facebook FQL API method. Returns an array if it should be, or an
	 * empty JSONArray otherwise.
	 */
	public JSONArray callFqlQuery(final String query) throws FacebookException,
			IOException {
		FacebookUtils.Params params = new FacebookUtils.Params();
		params.put("query", query);

		Object res = call(METHOD_FQL_QUERY, params);
		// Any non-array answer, such as an object without error_code, is turned into zero rows, so
		// callers can iterate without a cast.
		if (res instanceof JSONArray)
			res = (JSONArray) res;
		else
			res = new JSONArray();
		return (JSONArray) res;
	}

	/**
	 * Executes multiple named FQL queries and returns each result set keyed by
	 * query name.
	 */
	public Map<String, JSONArray> callFqlMultiQuery(
			Map<String, String> queries) throws FacebookException, IOException {
		FacebookUtils.Params params = new FacebookUtils.Params();

		// Maps the hashmap as a string which is a format facebook
		// understand
		StringBuilder jsonString = new StringBuilder("{");
		int i = 0;
		for (Map.Entry<String, String> entry : queries.entrySet()) {
			if (i != 0)
				jsonString.append(",");
			jsonString.append("\"");
			jsonString.append(entry.getKey());
			jsonString.append("\":\"");
			jsonString.append(entry.getValue());
			jsonString.append("\"");
			i++;
		}
		jsonString.append("}");

		params.put("queries", jsonString.toString());

		// Facebook answered this with a JSONArray
		JSONArray jsonArray = (JSONArray) call(METHOD_FQL_MULTIQUERY, params);

		// now it's our turn to hand result as an HashMap
		int length = jsonArray.length();
		HashMap<String, JSONArray> res = new HashMap<String, JSONArray>(length);
		for (i = 0; i < length; i++) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				JSONArray resultArray = jsonObject
						.optJSONArray("fql_result_set");
				if (resultArray == null) {
					resultArray = new JSONArray();
				}
				// Every entry must carry "name", or a FacebookException is thrown. A missing or
				// null fql_result_set is replaced by an empty array.
				res.put(jsonObject.getString("name"), resultArray);
			} catch (JSONException e1) {
				throw new FacebookException(e1);
			}
		}
		return res;
	}

	/**
	 * Gets the current status message of the logged user. Throws a
	 * FacebookException if no status exists
	 */
	public String callGetMyCurrentStatus() throws FacebookException,
			IOException {
		// loggedUserUid goes straight into the query. It must already be set through
		// setSessionInfo, setLoggedUserUid or callUsersGetLoggedInUser.
		String query = String.format(
				"select message from status where uid = %s limit 1",
				loggedUserUid);
		JSONArray array = callFqlQuery(query);

		// takes first element
		try {
			// With no row, getJSONObject(0) throws, and that surfaces as a FacebookException. A
			// row without a message gives "".
			return array.getJSONObject(0).optString("message");
		} catch (JSONException e) {
			throw new FacebookException(e);
		}
	}

	/**
	 * Retrieves an access token from Facebook used to call the API afterwards
	 */
	public String retrieveOauthAccessToken(final String client_id,
			final String client_secret, final String verification_code,
			final String return_url) throws ClientProtocolException,
			IOException {
		// Gets the URL to Facebook which returns an access token

		String urlOauthAccessToken = FacebookUtils.getUrlOauthAccessToken(
				client_id, client_secret, verification_code, return_url);

		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "requesting OAuth access token");

		String response = BHttpUtils.get(urlOauthAccessToken, null);

		// Everything after the "access_token=" prefix becomes the token; for example,
		// "access_token=abc" gives "abc". The uid is not set here.
		this.accessToken = response.substring("access_token=".length());

		if (AppConfig.DEBUG)
			Log
					.d("PHONEBOOK", TAG + "accessToken retrieved");
		return this.accessToken;

	}

	/**
	 * Gets the user which is presently logged in
	 * 
	 * @return The uid of the logged user
	 */
	public String callUsersGetLoggedInUser() throws FacebookException,
			IOException {
		FacebookUtils.Params params = new FacebookUtils.Params();
		// Executes the request
		loggedUserUid = call(METHOD_USERS_GETLOGGEDINUSER, params).toString();
		return loggedUserUid;
	}

	/**
	 * Returns the friends of the logged user.
	 */
	public Set<SocialNetworkFriend> callGetFriends()
			throws FacebookException, IOException {
		String query = String
				.format(
						"select uid, first_name, last_name, birthday_date, pic_square from user where uid in ( select uid2 from friend where uid1 = %s)",
						this.loggedUserUid);
		JSONArray jsonArray = callFqlQuery(query);

		int length = jsonArray.length();
		HashSet<SocialNetworkFriend> res = new HashSet<SocialNetworkFriend>(
				length);

		for (int i = 0; i < length; i++) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				res.add(socialNetworkFriendFromJson(jsonObject));
			} catch (JSONException e) {
				throw new FacebookException(e);
			}
		}

		return res;

	}

	/**
	 * Returns the set of <code>uids</code> for which we explicitly ask more
	 * information.
	 */
	public Set<SocialNetworkFriend> callGetFriends(Set<String> uids)
			throws FacebookException, IOException {
		String query = String
				.format(
						"select uid, first_name, last_name, birthday_date, pic_square from user where uid in (%s)",
						setToInQuery(uids));
		JSONArray jsonArray = callFqlQuery(query);

		int length = jsonArray.length();
		HashSet<SocialNetworkFriend> res = new HashSet<SocialNetworkFriend>(
				length);
		for (int i = 0; i < length; i++) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				res.add(socialNetworkFriendFromJson(jsonObject));
			} catch (JSONException e) {
				throw new FacebookException(e);
			}
		}

		return res;

	}

	/**
	 * Joins the uids into a comma separated list for an FQL "in" clause.
	 */
	private static String setToInQuery(Set<String> uids) {
		// The uids are joined with commas and no quoting. For example, {1,2,3} gives "1,2,3", in
		// set iteration order. An empty set gives "".
		StringBuilder in = new StringBuilder();
		int i = 0;
		for (String uid : uids) {

			if (i != 0)
				in.append(",");
			in.append(uid);
			i++;
		}
		return in.toString();
	}

	/**
	 * Gets the friend with userid <code>uid</code>
	 */
	public SocialNetworkFriend callGetFriend(String uid)
			throws FacebookException, IOException {
		String query = String
				.format(
						"select uid, first_name, last_name, birthday_date, pic_square from user where uid = %s",
						uid);
		try {
			// An unknown uid gives no row, and getJSONObject(0) throws a FacebookException.
			JSONObject jsonObject = callFqlQuery(query).getJSONObject(0);
			return socialNetworkFriendFromJson(jsonObject);
		} catch (JSONException e) {
			throw new FacebookException(e);
		}
	}

	/**
	 * Gets the logged user.
	 */
	public SocialNetworkFriend callGetUser() throws FacebookException,
			IOException {
		return callGetFriend(loggedUserUid);
	}

	private static SocialNetworkFriend socialNetworkFriendFromJson(
			JSONObject jsonObject) throws JSONException {
		String firstName = jsonObject.getString("first_name");
		String lastName = jsonObject.getString("last_name");
		String displayName = firstName + " " + lastName;

		Integer birthDayMonth = null;
		Integer birthDayDay = null;
		Integer birthDayYear = null;
		String birthdayDate = null;
		// The isNull test keeps a JSON null from being read as text.
		if (!jsonObject.isNull("birthday_date"))
			birthdayDate = jsonObject.optString("birthday_date");
		if (!TextUtils.isEmpty(birthdayDate)) {
			// The expected format is month/day with an optional /year. For example, "04/15" gives
			// month 4 and day 15, and "04/15/1980" also gives year 1980.
			final String[] token = birthdayDate.split("/");
			birthDayMonth = Integer.valueOf(token[0]);
			birthDayDay = Integer.valueOf(token[1]);
			if (token.length > 2)
				birthDayYear = Integer.valueOf(token[2]);
		}
		String pic = null;
		if (!jsonObject.isNull("pic_square"))
			pic = jsonObject.optString("pic_square");
		// An empty picture URL is turned into null, so callers only need to test for null.
		if (TextUtils.isEmpty(pic))
			pic = null;

		return new SocialNetworkFriend(jsonObject.getString("uid"), displayName,
				firstName, lastName, pic, null, birthDayYear, birthDayMonth,
				birthDayDay, null, null, null, null, null);

	}

	private static Status statusFromJson(final JSONObject jsonObject,
			final String user_id) throws JSONException {

		String message = jsonObject.optString("message");
		Status status = null;
		// Posts whose message is empty or only whitespace give null. Callers skip null results.
		if (!TextUtils.isEmpty(message) && message.trim().length() != 0) {
			String image = null;
			JSONObject attachment = jsonObject.optJSONObject("attachment");
			if (attachment != null) {
				JSONArray media = attachment.optJSONArray("media");
				if (media != null && media.length() != 0) {
					// takes the first media
					JSONObject media_1 = (JSONObject) media.get(0);
					// Only the first media item is examined, and it gives an image only when its
					// type is "photo".
					if ("photo".equals(media_1.optString("type")))
						image = media_1.optString("src");
				}
			}
			int commentCount = 0;
			JSONObject comments = jsonObject.optJSONObject("comments");
			if (comments != null)
				commentCount = comments.optInt("count");

			// created_time arrives in seconds and is stored in milliseconds. The 1000L keeps the
			// product a long.
			status = new Status(jsonObject.getString("post_id"), user_id,
					message, image, jsonObject.getLong("created_time") * 1000L,
					commentCount, reworkPermalinkForTouch(jsonObject
							.getString("permalink")));
		}
		return status;
	}

	private static String reworkPermalinkForTouch(String permalinkUrl) {
		String res = null;
		if (permalinkUrl != null) {
			// must construct a special permalink for the touch facebook
			String id = extractTokenFromUrl(permalinkUrl, "id");
			String story_fbid = extractTokenFromUrl(permalinkUrl, "story_fbid");
			res = "http://touch.facebook.com/#/story.php?id=" + id
					+ "&story_fbid=" + story_fbid;
		}
		return res;
	}

	/**
	 * Extracts the value of the query parameter <code>name_parameter</code>
	 * from <code>url</code>, or null if it is not present
	 */
	public static String extractTokenFromUrl(String url, String name_parameter) {
		int indexOf;
		// The name must be preceded by "?" or "&", so "id" never matches inside "story_fbid". For
		// example, in "p?story_fbid=5&id=7", "?id=" is absent and "&id=" gives "7".
		String token_start = "?" + name_parameter + "=";
		indexOf = url.indexOf(token_start);
		if (indexOf == -1) {
			token_start = "&" + name_parameter + "=";
			indexOf = url.indexOf(token_start);
			if (indexOf == -1) {
				return null;
			}
		}
		// The value runs to the next "&" or to the end of the URL. It is returned without URL
		// decoding.
		String res = url.substring(indexOf + token_start.length());
		if (res.contains("&"))
			res = res.substring(0, res.indexOf("&"));
		return res;
	}

	/**
	 * Gets the <code>nbStatus</code> status statuses of <code>uid</code>.
	 * 
	 * @param since
	 *            : we get statuses ONLY since this date. -1L if not used.
	 * @throws IOException
	 * @throws FacebookException
	 */
	public List<Status> callGetLatestStatuses(final String uid,
			final long since, final int nbStatus) throws FacebookException,
			IOException {
		String query;
		// -1L means no lower bound on created_time.
		if (since == -1L) {
			// not since
			query = String
					.format(
							"select post_id, message, created_time, attachment, comments.count, permalink from stream where source_id = %s and actor_id = %s and message order by created_time desc limit %d",
							uid, uid, nbStatus);
		} else {
			query = String
					.format(
							"select post_id, message, created_time, attachment, comments.count, permalink from stream where source_id = %s and actor_id = %s and message and created_time > %d order by created_time desc limit %d",
							uid, uid, (since / 1000L), nbStatus);
		}
		JSONArray jsonArray = callFqlQuery(query);

		int length = jsonArray.length();
		ArrayList<Status> res = new ArrayList<Status>(length);
		for (int i = 0; i < length; i++) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				Status status = statusFromJson(jsonObject, uid);
				if (status != null)
					res.add(0, status);
			} catch (JSONException e) {
				throw new FacebookException(e);
			}
		}
		return res;
	}

	/**
	 * Gets the latest statuses of several users, keyed by uid
	 */
	public Map<String, List<Status>> callGetLatestStatuses(Map<String, IdAndDate> uids, int nbStatus) throws FacebookException, IOException {
		HashMap<String, String> queries = new HashMap<String, String>(uids.size());
		for (Map.Entry<String, IdAndDate> entry : uids.entrySet()) {
			String uid = entry.getKey();

			long since = entry.getValue().date;
			if (since == -1L) {
				// not since
				queries
						.put(
								"_" + uid,
								String
										.format(
												"select post_id, message, created_time, attachment, comments.count, permalink from stream where source_id = %s and actor_id = %s and message order by created_time desc limit %d",
												uid, uid, nbStatus));
			} else {
				queries
						.put(
								"_" + uid,
								String
										.format(
												"select post_id, message, created_time, attachment, comments.count, permalink from stream where source_id = %s and actor_id = %s and message and created_time > %d order by created_time desc limit %d",
												uid, uid, (since / 1000L),
												nbStatus));
			}
		}
		
		// Sends the queries in batches of 5 per multi query
		ArrayList<HashMap<String, String>> splitQueries = split(queries, 5);

		// Each batch becomes one multiquery request. For example, 12 uids give batches of 5, 5 and
		// 2, so three calls. An empty uid map makes no call and returns an empty map.
		ArrayList<Map<String, JSONArray>> splitQueryResult = new ArrayList<Map<String, JSONArray>>();
		for (HashMap<String, String> q : splitQueries) {
			Map<String, JSONArray> queryResult = callFqlMultiQuery(q);
			splitQueryResult.add(queryResult);
		}

		// Aggregates all results
		Map<String, JSONArray> queryResult = join(splitQueryResult);

		Map<String, List<Status>> res = new HashMap<String, List<Status>>();

		for (Map.Entry<String, JSONArray> entry : queryResult.entrySet()) {
			// Query names are the uid with a "_" prefix, added when the queries are built above;
			// dropping the first character recovers the uid, so the two must stay in step.
			String uid = entry.getKey().substring(1);

			JSONArray jsonArray = entry.getValue();

			int length = jsonArray.length();
			ArrayList<Status> statuses = new ArrayList<Status>(length);
			for (int i = 0; i < length; i++) {
				try {
					JSONObject jsonObject = jsonArray.getJSONObject(i);

					Status status = statusFromJson(jsonObject, uid);
					if (status != null)
						statuses.add(0, status);
				} catch (JSONException e) {
					throw new FacebookException(e);
				}
			}

			res.put(uid, statuses);
		}

		return res;
	}

	/**
	 * Gets the <code>nbStatus</code> status statuses of logged user.
	 * 
	 * @param since
	 *            : we get statuses since this date. -1L if not used.
	 * @throws IOException
	 * @throws FacebookException
	 */
	public List<Status> callGetUsersLatestStatuses(long since, int nbStatus)
			throws FacebookException, IOException {
		return callGetLatestStatuses(loggedUserUid, since, nbStatus);
	}

	/**
	 * Sets the status.<br/>
	 * Returns true if successful
	 */
	public boolean callSetStatus(String status) throws FacebookException,
			IOException {
		FacebookUtils.Params params = new FacebookUtils.Params();
		params.put("status", status);

		Object res = call(METHOD_STATUS_SET, params);
		return (Boolean) res;
	}

	/**
	 * Sets the status and returns the created status.
	 */
	public Status callSetStatusAndReturnId(String status)
			throws FacebookException, IOException {

		boolean okStatus = callSetStatus(status);
		if (!okStatus)
			throw new FacebookException("Status.set Facebook API returned false");

		Status firstStatus;

		// Now we get the valid id for this status. Calling get latest status
		// will return the updated / retrieved status
		List<Status> statuses = callGetUsersLatestStatuses(1000000L, 1);
		// checks for possible delay
		if (statuses.size() == 0) {
			if (AppConfig.DEBUG)
				Log
						.d("PHONEBOOK", TAG
								+ "callGetUsersLatestStatuses returned an empty array: waiting and trying again");
			try {
				// An interrupt only ends the wait early. The second query still runs.
				Thread.sleep(2000L);
			} catch (InterruptedException e) {
			}
			// retry.
			statuses = callGetUsersLatestStatuses(1000000L, 1);
			if (statuses.isEmpty()) {
				Log
						.e("PHONEBOOK", TAG
								+ "callGetUsersLatestStatuses returned an empty array! throwing an exception");
				throw new FacebookException(
						"callGetUsersLatestStatuses returned an empty array!");
			}
			else {
				firstStatus = statuses.get(0); // status which has the id of the
				// one we set
			}
		} else
			firstStatus = statuses.get(0); // status which has the id of the one
		// we set
		return firstStatus;
	}

	/**
	 * Uploads a photo and returns the latest status of the logged user
	 * 
	 * @return The status
	 */
	public Status callPhotoUpload(final InputStream data,
			final String contentType, final String caption)
			throws FacebookException, IOException {
		FacebookUtils.Params params = new FacebookUtils.Params();
		params.put("caption", caption);

		JSONObject res = (JSONObject) call(METHOD_PHOTOS_UPLOAD, params, data,
				contentType);

		Status status;
		// The newest status is assumed to be the uploaded photo and gets the current time as its
		// date. If there are none, a placeholder with "unknown" ids and date 0 is returned.
		List<Status> statuses = callGetUsersLatestStatuses(1000000L, 1);
		if (statuses.size() > 0) {
			status = statuses.get(0); // status which has the id of the one we
			// set
			status = Status.withUpdatedDate(status, Long
					.valueOf(System.currentTimeMillis()));
		} else {
			// not found...
			status = new Status("unknown", "unknown", "unknown", null, 0L, 0,
					null);
		}

		return status;

	}

	public Object callPhotoGetAlbums() throws FacebookException, IOException {
		FacebookUtils.Params params = new FacebookUtils.Params();
		params.put("uid", this.loggedUserUid);
		return call(METHOD_PHOTOS_GETALBUMS, params);
	}

	// Comments
	public List<Comment> callGetComments(String post_id)
			throws FacebookException, IOException {
		// gets the comment detail first
		JSONArray jsonArray = callFqlQuery(String
				.format(
						"select id, fromid, text, time from comment where post_id = '%s' order by time asc",
						post_id));

		// gets the user details
		int length = jsonArray.length();
		if (length == 0)
			return new ArrayList<Comment>();
		StringBuilder userQuery = new StringBuilder("select uid, first_name, last_name, pic_square from user where uid in (");
		for (int i = 0; i < length; i++) {
			try {
				userQuery.append(jsonArray.getJSONObject(i).getString("fromid"));
				// The comma goes only between items. For example, three comments by uids 4, 4 and
				// 9 give "in (4,4,9)".
				if (i < length - 1)
					userQuery.append(",");
			} catch (JSONException e) {
				throw new FacebookException(e);
			}
		}
		userQuery.append(")");
		JSONArray usersJson = callFqlQuery(userQuery.toString());

		// builds a map of users
		int userLength = usersJson.length();
		HashMap<String, String> userMap = new HashMap<String, String>(
				userLength);
		for (int i = 0; i < userLength; i++) {
			try {
				JSONObject jsonObject = usersJson.getJSONObject(i);
				String uid = jsonObject.getString("uid");
				// Each user has three keys: the uid plus a field suffix. For example, uid 42 gives
				// "42_first_name", "42_last_name" and "42_pic_square".
				userMap.put(uid + "_first_name", jsonObject
						.getString("first_name"));
				userMap.put(uid + "_last_name", jsonObject
						.getString("last_name"));
				userMap.put(uid + "_pic_square", jsonObject
						.getString("pic_square"));
			} catch (JSONException e) {
				throw new FacebookException(e);
			}
		}
		// now build comments
		ArrayList<Comment> res = new ArrayList<Comment>(length);
		for (int i = 0; i < length; i++) {
			try {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String uid = jsonObject.getString("fromid");
				// An author missing from the user query gets a null name and a null picture.
				Comment comment = new Comment(jsonObject.getString("id"), uid,
						userMap.get(uid + "_first_name") == null ? null
								: userMap.get(uid + "_first_name") + " "
										+ userMap.get(uid + "_last_name"),
						userMap.get(uid + "_pic_square"), jsonObject
								.getString("text"), jsonObject
								.getLong("time") * 1000L);
				res.add(comment);
			} catch (JSONException e) {
				throw new FacebookException(e);
			}
		}
		return res;
	}

	/**
	 * Adds a comment to <code>post_id</code> with message <code>text</code>
	 * 
	 * @return The Id of the comment
	 */
	public String callAddComment(String post_id, String text)
			throws FacebookException, IOException {
		FacebookUtils.Params params = new FacebookUtils.Params();
		params.put("post_id", post_id);
		params.put("comment", text);

		return (String) call(METHOD_STREAM_ADDCOMMENT, params);
	}

	// Utility

	/**
	 * Splits the original hashmap in a list of smaller hashmap
	 */
	private static ArrayList<HashMap<String, String>> split(
			HashMap<String, String> source, int maxSize) {
		ArrayList<HashMap<String, String>> res = new ArrayList<HashMap<String, String>>();

		int i = 0;
		HashMap<String, String> current = null;
		for (Map.Entry<String, String> entry : source.entrySet()) {
			// A new batch starts whenever the running index is a multiple of maxSize. With maxSize
			// 5, entries 0–4 go to the first map and 5–9 to the second. maxSize must be positive,
			// because a zero divisor makes the int remainder throw ArithmeticException.
			if (i % maxSize == 0) {
				current = new HashMap<String, String>();
				res.add(current);
			}
			current.put(entry.getKey(), entry.getValue());
			i++;
		}

		return res;
	}

	/**
	 * Join the list of hashmap into a single hashmap
	 */
	private Map<String, JSONArray> join(ArrayList<Map<String, JSONArray>> source) {
		// If keys are equal, later maps overwrite earlier ones. Here names are unique per uid, so
		// nothing is lost.
		HashMap<String, JSONArray> res = new HashMap<String, JSONArray>();
		for (Map<String, JSONArray> m : source) {
			res.putAll(m);
		}
		return res;
	}

	/**
	 * Nota : does not set the uid needed for the client to work correctly
	 */
	public String callExchangeSessionToOauth(String applicationId,
			String applicationSecret, String sessionId) throws FacebookException {
		// Build the URL string
		StringBuilder url = new StringBuilder();
		url.append(FacebookUtils.getUrl("https://graph.facebook.com/oauth/exchange_sessions?"));
		url.append("client_id=").append(applicationId);
		url.append("&client_secret=").append(applicationSecret);
		url.append("&sessions=").append(sessionId);

		// Get response String from facebook
		try {
			// Execute HTTP client
			String document = BHttpUtils.get(url.toString(), this.userAgent);

			// Converts the result to an object and checks if this isn't an
			// error
			Object res = new JSONTokener(document).nextValue();
			// The answer must be a JSON array of objects. Only the first entry's token is used and
			// stored on this client.
			if (!(res instanceof JSONArray)) {
				throw new FacebookException(
						"exchange_session call did not return a json array");
			} else {
				// extract token from list
				JSONArray array = (JSONArray) res;
				// An empty array throws a JSONException, which is wrapped as a FacebookException.
				JSONObject jsonObject = (JSONObject) array.get(0);
				this.accessToken = jsonObject.getString("access_token");

				if (AppConfig.DEBUG)
					Log.d("PHONEBOOK", TAG + "access_token retrieved");

				return this.accessToken;
			}
		} catch (IOException e) {
			throw new FacebookException(e);
		} catch (JSONException e) {
			throw new FacebookException(e);
		}
	}

}
