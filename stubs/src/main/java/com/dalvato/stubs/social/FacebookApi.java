/*
 * Stand-in for the Facebook web API (SocialNetworksStandIn, prefix /facebook): OAuth 2 at
 * /oauth/{authorize,access_token,exchange_sessions} and the REST methods under /method/
 * (users.getLoggedInUser, fql.query and fql.multiquery on the user/friend/stream/comment/status
 * tables, status.set, stream.addcomment, photos.upload).
 */
package com.dalvato.stubs.social;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facebook calls: users are keyed by numeric uid, posts by "uid_number".
 */
class FacebookApi implements SocialNetworksStandIn.Handler {

	private static final Pattern FROM = Pattern.compile("from\\s+(\\w+)\\s+where\\s+(.*)", Pattern.CASE_INSENSITIVE);
	private static final Pattern FRIENDS_OF = Pattern.compile("uid1\\s*=\\s*(\\w+)");
	private static final Pattern UID_IN = Pattern.compile("uid\\s+in\\s*\\(([^)]*)\\)");
	private static final Pattern UID_EQ = Pattern.compile("uid\\s*=\\s*(\\w+)");
	private static final Pattern SOURCE = Pattern.compile("source_id\\s*=\\s*(\\w+)");
	private static final Pattern SINCE = Pattern.compile("created_time\\s*>\\s*(\\d+)");
	private static final Pattern LIMIT = Pattern.compile("limit\\s+(\\d+)");
	private static final Pattern POST_ID = Pattern.compile("post_id\\s*=\\s*'([^']*)'");

	private final SocialNetworksStandIn mStandIn;
	private final SocialData mData;
	/** Authorization codes handed out by the sign-in page. */
	private final java.util.Set<String> mCodes = java.util.Collections.synchronizedSet(new java.util.HashSet<String>());

	FacebookApi(SocialNetworksStandIn a_StandIn, SocialData a_Data) {
		mStandIn = a_StandIn;
		mData = a_Data;
	}

	@Override
	public void handle(StandInRequest a_Req) throws Exception {
		String path = a_Req.path;
		if (path.equals("/oauth/authorize")) {
			String redirect = a_Req.param("redirect_uri");
			String sep = redirect.contains("?") ? "&" : "?";
			if (mData.refuseSignIn) {
				a_Req.redirect(redirect + sep + "error_reason=user_denied");
			} else {
				String code = UUID.randomUUID().toString();
				mCodes.add(code);
				a_Req.redirect(redirect + sep + "code=" + code);
			}
			return;
		} else if (path.equals("/oauth/access_token")) {
			String secret = mStandIn.facebookApps.get(a_Req.param("client_id"));
			if (secret == null || !secret.equals(a_Req.param("client_secret")) || !mCodes.remove(a_Req.param("code"))) {
				a_Req.error(400, "{\"error\":{\"type\":\"OAuthException\",\"message\":\"Error validating verification code.\"}}");
				return;
			}
			a_Req.text("access_token=" + newToken());
			return;
		} else if (path.equals("/oauth/exchange_sessions")) {
			a_Req.json(new JSONArray().put(new JSONObject().put("access_token", newToken())));
			return;
		} else if (!path.startsWith("/method/")) {
			return;
		}
		String token = a_Req.param("access_token");
		if (token == null || !mData.accessTokens.containsKey(token)) {
			a_Req.json(new JSONObject().put("error_code", 190).put("error_msg", "Invalid OAuth 2.0 Access Token"));
			return;
		}
		String method = path.substring("/method/".length());
		if (method.equals("users.getLoggedInUser")) {
			a_Req.json(Long.parseLong(mData.meId));
		} else if (method.equals("fql.query")) {
			a_Req.json(fql(a_Req.param("query")));
		} else if (method.equals("fql.multiquery")) {
			JSONObject queries = new JSONObject(a_Req.param("queries"));
			JSONArray answer = new JSONArray();
			for (Iterator<?> it = queries.keys(); it.hasNext();) {
				String name = (String) it.next();
				answer.put(new JSONObject().put("name", name).put("fql_result_set", fql(queries.getString(name))));
			}
			a_Req.json(answer);
		} else if (method.equals("status.set")) {
			mData.addPost(mData.meId, a_Req.param("status"), now());
			a_Req.json(Boolean.TRUE);
		} else if (method.equals("stream.addcomment")) {
			SocialData.Post post = mData.post(postNumber(a_Req.param("post_id")));
			if (post == null) {
				a_Req.json(new JSONObject().put("error_code", 100).put("error_msg", "Invalid post_id"));
			} else {
				a_Req.json(JSONObject.quote(mData.addComment(post, mData.meId, a_Req.param("comment")).id));
			}
		} else if (method.equals("photos.upload")) {
			byte[] image = null;
			for (java.util.Map.Entry<String, byte[]> part : a_Req.parts.entrySet()) {
				if (!a_Req.params.containsKey(part.getKey())) {
					image = part.getValue();
				}
			}
			if (image == null) {
				a_Req.json(new JSONObject().put("error_code", 324).put("error_msg", "Requires upload file"));
				return;
			}
			String caption = a_Req.param("caption");
			SocialData.Post post = mData.addPost(mData.meId, caption == null ? "" : caption, now());
			post.picture = mStandIn.storePhoto(image);
			a_Req.json(new JSONObject().put("pid", post.id).put("src", mStandIn.photoUrl(post.picture)));
		}
	}

	private String newToken() {
		String token = "fb" + UUID.randomUUID().toString().replace("-", "");
		mData.accessTokens.put(token, "");
		return token;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	/** "uid_number" to the number the data keys posts by. */
	private static String postNumber(String a_PostId) {
		return a_PostId == null ? null : a_PostId.substring(a_PostId.indexOf('_') + 1);
	}

	/** Runs one FQL query on the stored data. */
	JSONArray fql(String a_Query) throws Exception {
		JSONArray rows = new JSONArray();
		Matcher from = FROM.matcher(a_Query);
		if (!from.find()) {
			return rows;
		}
		String table = from.group(1).toLowerCase();
		String where = from.group(2);
		Matcher m;
		if (table.equals("user")) {
			if ((m = FRIENDS_OF.matcher(where)).find()) {
				for (SocialData.Person person : mData.friends()) {
					rows.put(user(person));
				}
			} else if ((m = UID_IN.matcher(where)).find()) {
				for (String uid : m.group(1).split(",")) {
					SocialData.Person person = mData.people.get(uid.trim());
					if (person != null) {
						rows.put(user(person));
					}
				}
			} else if ((m = UID_EQ.matcher(where)).find() && mData.people.containsKey(m.group(1))) {
				rows.put(user(mData.people.get(m.group(1))));
			}
		} else if (table.equals("stream") && (m = SOURCE.matcher(where)).find()) {
			Matcher since = SINCE.matcher(where);
			long after = since.find() ? Long.parseLong(since.group(1)) : -1;
			Matcher limit = LIMIT.matcher(where);
			int max = limit.find() ? Integer.parseInt(limit.group(1)) : 100;
			List<SocialData.Post> posts = mData.postsOf(m.group(1));
			for (SocialData.Post post : posts) {
				if (post.time > after && rows.length() < max) {
					rows.put(stream(post));
				}
			}
		} else if (table.equals("comment") && (m = POST_ID.matcher(where)).find()) {
			SocialData.Post post = mData.post(postNumber(m.group(1)));
			if (post != null) {
				synchronized (post.comments) {
					for (SocialData.Comment comment : post.comments) {
						rows.put(new JSONObject().put("id", comment.id).put("fromid", comment.authorId)
								.put("text", comment.text).put("time", comment.time));
					}
				}
			}
		} else if (table.equals("status") && (m = UID_EQ.matcher(where)).find()) {
			List<SocialData.Post> posts = mData.postsOf(m.group(1));
			if (!posts.isEmpty()) {
				rows.put(new JSONObject().put("message", posts.get(0).text));
			}
		}
		return rows;
	}

	private JSONObject user(SocialData.Person a_Person) throws Exception {
		return new JSONObject().put("uid", a_Person.id).put("first_name", a_Person.first)
				.put("last_name", a_Person.last)
				.put("birthday_date", String.format("%02d/%02d/%04d", a_Person.birthMonth, a_Person.birthDay,
						a_Person.birthYear)).put("pic_square", mStandIn.photoUrl(a_Person.photo));
	}

	private JSONObject stream(SocialData.Post a_Post) throws Exception {
		JSONObject row = new JSONObject().put("post_id", a_Post.authorId + "_" + a_Post.id).put("message", a_Post.text)
				.put("created_time", a_Post.time).put("comments", new JSONObject().put("count", a_Post.comments.size()))
				.put("permalink", "http://www.facebook.com/permalink.php?id=" + a_Post.authorId + "&story_fbid="
						+ a_Post.id);
		if (a_Post.picture != null) {
			row.put("attachment", new JSONObject().put("media", new JSONArray().put(new JSONObject()
					.put("type", "photo").put("src", mStandIn.photoUrl(a_Post.picture)))));
		} else {
			row.put("attachment", new JSONArray());
		}
		return row;
	}
}
