/*
 * Stand-in for the MySpace web API (SocialNetworksStandIn, prefix /myspace): OAuth 1.0a with GET
 * token requests at /{request_token,authorize,access_token} and the OpenSocial JSON calls under
 * /1.0/ (people, friends, status mood history and comments, activities, status and picture posts).
 */
package com.dalvato.stubs.social;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MySpace calls: people are keyed by "myspace.com.person.N", @me being the signed-in user.
 */
class MySpaceApi implements SocialNetworksStandIn.Handler {

	private static final Pattern PEOPLE = Pattern.compile("^/1\\.0/people/([^/]+)/@(self|friends)$");
	private static final Pattern HISTORY = Pattern.compile("^/1\\.0/statusmood/([^/]+)/@self/history$");
	private static final Pattern ACTIVITIES = Pattern.compile("^/1\\.0/activities/([^/]+)/@self$");
	private static final Pattern COMMENTS = Pattern.compile("^/1\\.0/statusmoodcomments/([^/]+)/@self/([^/]+)$");
	private static final Pattern STATUS = Pattern.compile("^/1\\.0/statusmood/@me/@self/(\\d+)$");
	private static final Pattern MEDIA = Pattern.compile("^/1\\.0/mediaItems/@me/@self/0/(\\d+)$");

	private final SocialNetworksStandIn mStandIn;
	private final SocialData mData;

	MySpaceApi(SocialNetworksStandIn a_StandIn, SocialData a_Data) {
		mStandIn = a_StandIn;
		mData = a_Data;
	}

	@Override
	public void handle(StandInRequest a_Req) throws Exception {
		String path = a_Req.path;
		if (path.equals("/request_token")) {
			mStandIn.oauth.requestToken(a_Req);
			return;
		} else if (path.equals("/authorize")) {
			mStandIn.oauth.authorize(a_Req);
			return;
		} else if (path.equals("/access_token")) {
			mStandIn.oauth.accessToken(a_Req, mData, "");
			return;
		}
		if (!mStandIn.oauth.verify(a_Req, mData)) {
			a_Req.error(401, "{\"statusDescription\":\"Invalid token\"}");
			return;
		}
		Matcher m;
		if ((m = PEOPLE.matcher(path)).find()) {
			if (m.group(2).equals("friends")) {
				List<SocialData.Person> friends = mData.friends();
				int start = a_Req.param("startIndex") == null ? 1 : Integer.parseInt(a_Req.param("startIndex"));
				int count = a_Req.param("count") == null ? 50 : Integer.parseInt(a_Req.param("count"));
				JSONArray entry = new JSONArray();
				for (int i = start - 1; i < friends.size() && i < start - 1 + count; i++) {
					entry.put(new JSONObject().put("person", person(friends.get(i))));
				}
				a_Req.json(new JSONObject().put("itemsPerPage", count).put("startIndex", start)
						.put("totalResults", friends.size()).put("entry", entry));
			} else {
				SocialData.Person person = person(m.group(1));
				if (person == null) {
					a_Req.error(404, "{}");
				} else {
					a_Req.json(new JSONObject().put("person", person(person)));
				}
			}
		} else if ((m = HISTORY.matcher(path)).find()) {
			JSONArray entry = new JSONArray();
			SocialData.Person person = person(m.group(1));
			if (person != null) {
				for (SocialData.Post post : mData.postsOf(person.id)) {
					if (post.picture == null) {
						entry.put(mood(post));
					}
				}
			}
			a_Req.json(new JSONObject().put("entry", entry));
		} else if ((m = ACTIVITIES.matcher(path)).find()) {
			JSONArray entry = new JSONArray();
			SocialData.Person person = person(m.group(1));
			if (person != null) {
				for (SocialData.Post post : mData.postsOf(person.id)) {
					if (post.picture != null) {
						entry.put(new JSONObject().put("activity", new JSONObject()
								.put("msActivityType", "MobilePhotoUpload")
								.put("mediaItems", new JSONArray().put(media(post)))
								.put("msPerson", new JSONObject().put("id", person.id).put("displayName", person.name()))
								.put("postedTime", date(post.time))));
					}
				}
			}
			a_Req.json(new JSONObject().put("entry", entry));
		} else if ((m = COMMENTS.matcher(path)).find()) {
			SocialData.Post post = mData.post(m.group(2));
			if (post == null) {
				a_Req.error(404, "{}");
			} else if (a_Req.method.equals("POST")) {
				mData.addComment(post, mData.meId, new JSONObject(a_Req.bodyText()).getString("body"));
				a_Req.answer(201, "application/json", "{}");
			} else {
				JSONArray entry = new JSONArray();
				synchronized (post.comments) {
					for (SocialData.Comment comment : post.comments) {
						SocialData.Person author = mData.people.get(comment.authorId);
						entry.put(new JSONObject().put("commentId", comment.id).put("body", comment.text)
								.put("postedDate", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(comment.time * 1000L)))
								.put("author", new JSONObject().put("id", author.id).put("displayName", author.name())
										.put("thumbnailUrl", mStandIn.photoUrl(author.photo))));
					}
				}
				a_Req.json(new JSONObject().put("entry", entry));
			}
		} else if (path.equals("/1.0/statusmood/@me/@self") && a_Req.method.equals("PUT")) {
			SocialData.Post post = mData.addPost(mData.meId, new JSONObject(a_Req.bodyText()).getString("status"), now());
			a_Req.json(new JSONObject().put("statusLink", mStandIn.baseUrl() + "/myspace/1.0/statusmood/@me/@self/" + post.id));
		} else if ((m = STATUS.matcher(path)).find() && mData.post(m.group(1)) != null) {
			a_Req.json(mood(mData.post(m.group(1))));
		} else if (path.equals("/1.0/mediaItems/@me/@self/0") && a_Req.method.equals("POST")) {
			String caption = a_Req.param("caption");
			SocialData.Post post = mData.addPost(mData.meId, caption == null ? "" : caption, now());
			post.picture = mStandIn.storePhoto(a_Req.body);
			a_Req.json(new JSONObject().put("statusLink", mStandIn.baseUrl() + "/myspace/1.0/mediaItems/@me/@self/0/" + post.id));
		} else if ((m = MEDIA.matcher(path)).find() && mData.post(m.group(1)) != null) {
			a_Req.json(new JSONObject().put("mediaItem", media(mData.post(m.group(1)))));
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	private SocialData.Person person(String a_Id) {
		return a_Id.equals("@me") ? mData.me() : mData.people.get(a_Id);
	}

	/** A time in UTC, as its Z says. */
	private static String date(long a_Seconds) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(a_Seconds * 1000L));
	}

	private JSONObject person(SocialData.Person a_Person) throws Exception {
		return new JSONObject().put("id", a_Person.id).put("displayName", a_Person.name())
				.put("name", new JSONObject().put("givenName", a_Person.first).put("familyName", a_Person.last))
				.put("thumbnailUrl", mStandIn.photoUrl(a_Person.photo)).put("msUserType", "RegularUser")
				.put("profileUrl", mStandIn.baseUrl() + "/myspace/profile/" + a_Person.id)
				.put("birthday", String.format("%04d-%02d-%02dT00:00:00Z", a_Person.birthYear, a_Person.birthMonth,
						a_Person.birthDay));
	}

	private JSONObject mood(SocialData.Post a_Post) throws Exception {
		return new JSONObject().put("statusId", a_Post.id).put("moodStatusLastUpdated", date(a_Post.time))
				.put("userId", a_Post.authorId).put("status", a_Post.text).put("moodName", "none");
	}

	private JSONObject media(SocialData.Post a_Post) throws Exception {
		String url = mStandIn.photoUrl(a_Post.picture);
		return new JSONObject().put("albumId", "0").put("id", a_Post.id).put("thumbnailUrl", url).put("url", url)
				.put("created", date(a_Post.time)).put("title", a_Post.text)
				.put("msMediaItemUri", mStandIn.baseUrl() + "/myspace/1.0/mediaItems/" + a_Post.authorId + "/@self/0/" + a_Post.id);
	}
}
