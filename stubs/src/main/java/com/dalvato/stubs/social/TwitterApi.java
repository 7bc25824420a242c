/*
 * Stand-in for the Twitter web API (SocialNetworksStandIn, prefix /twitter): OAuth 1.0a at
 * /oauth/{request_token,authorize,access_token} and the REST v1 JSON calls the app makes under /1/.
 */
package com.dalvato.stubs.social;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Twitter calls: users are keyed by screen name, statuses by number.
 */
class TwitterApi implements SocialNetworksStandIn.Handler {

	private final SocialNetworksStandIn mStandIn;
	private final SocialData mData;

	TwitterApi(SocialNetworksStandIn a_StandIn, SocialData a_Data) {
		mStandIn = a_StandIn;
		mData = a_Data;
	}

	@Override
	public void handle(StandInRequest a_Req) throws Exception {
		String path = a_Req.path;
		if (path.equals("/oauth/request_token")) {
			mStandIn.oauth.requestToken(a_Req);
			return;
		} else if (path.equals("/oauth/authorize")) {
			mStandIn.oauth.authorize(a_Req);
			return;
		} else if (path.equals("/oauth/access_token")) {
			mStandIn.oauth.accessToken(a_Req, mData, "&screen_name=" + mData.meId);
			return;
		}
		if (!mStandIn.oauth.verify(a_Req, mData)) {
			a_Req.error(401, "{\"error\":\"Could not authenticate you.\"}");
			return;
		}
		if (path.equals("/1/account/verify_credentials.json")) {
			a_Req.json(user(mData.me()));
		} else if (path.equals("/1/statuses/friends.json")) {
			JSONArray array = new JSONArray();
			for (SocialData.Person person : mData.friends()) {
				array.put(user(person));
			}
			a_Req.json(array);
		} else if (path.equals("/1/users/show.json")) {
			SocialData.Person person = mData.people.get(a_Req.param("screen_name"));
			if (person == null) {
				a_Req.error(404, "{\"error\":\"Not found\"}");
			} else {
				a_Req.json(user(person));
			}
		} else if (path.equals("/1/statuses/user_timeline.json")) {
			String name = a_Req.param("screen_name") == null ? mData.meId : a_Req.param("screen_name");
			int count = a_Req.param("count") == null ? 20 : Integer.parseInt(a_Req.param("count"));
			long since = a_Req.param("since_id") == null ? 0 : Long.parseLong(a_Req.param("since_id"));
			JSONArray array = new JSONArray();
			List<SocialData.Post> posts = mData.postsOf(name);
			for (SocialData.Post post : posts) {
				if (array.length() < count && Long.parseLong(post.id) > since) {
					array.put(status(post));
				}
			}
			a_Req.json(array);
		} else if (path.equals("/1/statuses/update.json") && a_Req.method.equals("POST")) {
			a_Req.json(status(mData.addPost(mData.meId, a_Req.param("status"), now())));
		} else if (path.startsWith("/1/statuses/retweet/") && a_Req.method.equals("POST")) {
			SocialData.Post original = mData.post(path.substring("/1/statuses/retweet/".length(), path.length() - 5));
			if (original == null) {
				a_Req.error(404, "{\"error\":\"Not found\"}");
			} else {
				a_Req.json(status(mData.addPost(mData.meId, "RT @" + original.authorId + ": " + original.text, now())));
			}
		} else if (path.equals("/1/account/update_profile_image.json") && a_Req.parts.containsKey("image")) {
			mData.me().photo = mStandIn.storePhoto(a_Req.parts.get("image"));
			a_Req.json(user(mData.me()));
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	private JSONObject user(SocialData.Person a_Person) throws Exception {
		return new JSONObject().put("id", a_Person.id.hashCode() & 0x7fffffff).put("screen_name", a_Person.id)
				.put("name", a_Person.name()).put("profile_image_url", mStandIn.photoUrl(a_Person.photo));
	}

	private JSONObject status(SocialData.Post a_Post) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new JSONObject().put("id", Long.parseLong(a_Post.id)).put("text", a_Post.text)
				.put("created_at", format.format(new Date(a_Post.time * 1000L)))
				.put("user", user(mData.people.get(a_Post.authorId)));
	}
}
