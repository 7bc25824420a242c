/*
 * Stand-in for JTwitter's winterwell.jtwitter.Twitter (no registry serves JTwitter): the calls of
 * the Twitter REST API v1 (JSON) that the app's Twitter client makes, sent signed through
 * OAuthSignpostClient to the API root (set from the app's TwitterBaseUrl parameter).
 */
package winterwell.jtwitter;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Twitter REST API v1 client for one signed-in user.
 */
public class Twitter {

	/** Date format of created_at. */
	private static final String DATE_FORMAT = "EEE MMM dd HH:mm:ss Z yyyy";

	/**
	 * A Twitter user.
	 */
	public static class User {
		public final String screenName;
		public final String name;
		public final URI profileImageUrl;

		User(JSONObject a_Json) throws JSONException {
			screenName = a_Json.getString("screen_name");
			name = a_Json.optString("name", null);
			String image = a_Json.optString("profile_image_url", null);
			profileImageUrl = image == null ? null : URI.create(image);
		}
	}

	/**
	 * A tweet.
	 */
	public static class Status {
		public final Long id;
		public final User user;
		public final String text;
		public final Date createdAt;

		public Status(User a_User, String a_Text, Long a_Id, Date a_CreatedAt) {
			user = a_User;
			text = a_Text;
			id = a_Id;
			createdAt = a_CreatedAt;
		}

		Status(JSONObject a_Json, User a_User) throws JSONException {
			this(a_User != null ? a_User : new User(a_Json.getJSONObject("user")), a_Json.getString("text"),
					a_Json.getLong("id"), parseDate(a_Json.getString("created_at")));
		}
	}

	private final OAuthSignpostClient mClient;
	private String mApiRootUrl = "https://api.twitter.com/1";
	private int mMaxResults = 20;
	private String mSource;
	private Long mSinceId;

	/**
	 * @param a_Name the user's screen name, or null for the signed-in user
	 * @param a_Client the signing client
	 */
	public Twitter(String a_Name, OAuthSignpostClient a_Client) {
		mClient = a_Client;
	}

	/** Sets the API root, e.g. http://host/1 (no trailing slash). */
	public void setAPIRootUrl(String a_Url) {
		mApiRootUrl = a_Url;
	}

	public void setMaxResults(int a_MaxResults) {
		mMaxResults = a_MaxResults;
	}

	public void setSource(String a_Source) {
		mSource = a_Source;
	}

	/** Only statuses newer than this id are returned; null clears it. */
	public void setSinceId(Long a_SinceId) {
		mSinceId = a_SinceId;
	}

	public List<User> getFriends() throws TwitterException {
		JSONArray array = array(get("statuses/friends.json", "count", String.valueOf(mMaxResults)));
		List<User> users = new ArrayList<User>(array.length());
		try {
			for (int i = 0; i < array.length(); i++) {
				users.add(new User(array.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
		return users;
	}

	public User show(String a_ScreenName) throws TwitterException {
		try {
			return new User(object(get("users/show.json", "screen_name", a_ScreenName)));
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	/** The signed-in user's own timeline. */
	public List<Status> getUserTimeline() throws TwitterException {
		return getUserTimeline(null);
	}

	public List<Status> getUserTimeline(String a_ScreenName) throws TwitterException {
		JSONArray array = array(get("statuses/user_timeline.json", "screen_name", a_ScreenName, "count",
				String.valueOf(mMaxResults), "since_id", mSinceId == null ? null : String.valueOf(mSinceId)));
		List<Status> statuses = new ArrayList<Status>(array.length());
		try {
			for (int i = 0; i < array.length(); i++) {
				statuses.add(new Status(array.getJSONObject(i), null));
			}
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
		return statuses;
	}

	public Status updateStatus(String a_Text) throws TwitterException {
		return status(post("statuses/update.json", "status", a_Text, "source", mSource));
	}

	public Status retweet(Status a_Status) throws TwitterException {
		return status(post("statuses/retweet/" + a_Status.id + ".json"));
	}

	/** GET on the API with the non-null name/value pairs as query. */
	String get(String a_Path, String... a_Params) throws TwitterException {
		return mClient.send("GET", url(a_Path, a_Params), null, null);
	}

	String post(String a_Path, String... a_Params) throws TwitterException {
		return mClient.send("POST", url(a_Path, a_Params), null, null);
	}

	OAuthSignpostClient getClient() {
		return mClient;
	}

	String url(String a_Path, String... a_Params) {
		StringBuilder url = new StringBuilder(mApiRootUrl).append('/').append(a_Path);
		char sep = '?';
		try {
			for (int i = 0; i + 1 < a_Params.length; i += 2) {
				if (a_Params[i + 1] != null) {
					url.append(sep).append(a_Params[i]).append('=')
							.append(URLEncoder.encode(a_Params[i + 1], "UTF-8").replace("+", "%20"));
					sep = '&';
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return url.toString();
	}

	static JSONObject object(String a_Body) throws TwitterException {
		try {
			return new JSONObject(a_Body);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	private static JSONArray array(String a_Body) throws TwitterException {
		try {
			return new JSONArray(a_Body);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	private static Status status(String a_Body) throws TwitterException {
		try {
			return new Status(object(a_Body), null);
		} catch (JSONException e) {
			throw new TwitterException(e);
		}
	}

	static Date parseDate(String a_Date) throws JSONException {
		try {
			return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(a_Date);
		} catch (ParseException e) {
			throw new JSONException("bad created_at " + a_Date);
		}
	}
}
