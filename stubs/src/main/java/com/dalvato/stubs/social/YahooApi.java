/*
 * Stand-in for the Yahoo web API (SocialNetworksStandIn, prefix /yahoo): OAuth 1.0a at
 * /oauth/v2/{get_request_token,request_auth,get_token} (get_token also renews an expired token
 * from the session handle), the social API (XML) under /v1/user/<guid>/ (profile, contacts,
 * connections, updates, presence) and the YQL contact guid query at /v1/yql.
 */
package com.dalvato.stubs.social;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Yahoo calls: people are keyed by guid; a friend's contact id is "c-" + guid.
 */
class YahooApi implements SocialNetworksStandIn.Handler {

	private static final String NS = "http://social.yahooapis.com/v1/schema.rng";
	private static final String BASE_NS = "http://yahooapis.com/v1/base.rng";
	private static final Pattern USER = Pattern.compile("^/v1/user/([^/]+)/(.*)$");
	private static final Pattern CONTACT_ID = Pattern.compile("contact_id='c-([^']*)'");
	private static final Pattern STATUS = Pattern.compile("\"status\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

	private final SocialNetworksStandIn mStandIn;
	private final SocialData mData;
	private final java.util.Set<String> mSessionHandles = java.util.Collections
			.synchronizedSet(new java.util.HashSet<String>());

	YahooApi(SocialNetworksStandIn a_StandIn, SocialData a_Data) {
		mStandIn = a_StandIn;
		mData = a_Data;
	}

	@Override
	public void handle(StandInRequest a_Req) throws Exception {
		String path = a_Req.path;
		if (path.equals("/oauth/v2/get_request_token")) {
			mStandIn.oauth.requestToken(a_Req);
			return;
		} else if (path.equals("/oauth/v2/request_auth")) {
			mStandIn.oauth.authorize(a_Req);
			return;
		} else if (path.equals("/oauth/v2/get_token")) {
			Map<String, String> oauth = OAuth1Server.oauthParams(a_Req);
			String handle = oauth.get("oauth_session_handle");
			if (handle != null) {
				// renewal of an expired token
				if (!mSessionHandles.contains(handle) || !mData.accessTokens.containsKey(oauth.get("oauth_token"))) {
					a_Req.error(401, "oauth_problem=token_rejected");
					return;
				}
				mData.accessTokens.remove(oauth.get("oauth_token"));
				String token = "at" + UUID.randomUUID().toString().replace("-", "");
				String secret = "as" + UUID.randomUUID().toString().replace("-", "");
				mData.accessTokens.put(token, secret);
				a_Req.answer(200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret="
						+ secret + extra(handle));
			} else {
				String handleNew = "sh" + UUID.randomUUID().toString().replace("-", "");
				if (mStandIn.oauth.accessToken(a_Req, mData, extra(handleNew)) != null) {
					mSessionHandles.add(handleNew);
				}
			}
			return;
		}
		String token = OAuth1Server.oauthParams(a_Req).get("oauth_token");
		if (!mStandIn.oauth.verify(a_Req, mData)) {
			error(a_Req, "OAuth oauth_problem=\"signature_invalid\"");
			return;
		} else if (mData.expiredTokens.contains(token)) {
			error(a_Req, "OAuth oauth_problem=\"token_expired\"");
			return;
		}
		Matcher m;
		if (path.equals("/v1/yql")) {
			Matcher contact = CONTACT_ID.matcher(a_Req.param("q"));
			String guid = contact.find() && mData.people.containsKey(contact.group(1)) ? contact.group(1) : null;
			a_Req.xml("<query xmlns:yahoo=\"http://www.yahooapis.com/v1/base.rng\" yahoo:count=\"" + (guid == null ? 0 : 1)
					+ "\"><results>" + (guid == null ? "" : "<contact><profile_guid>" + guid + "</profile_guid></contact>")
					+ "</results></query>");
		} else if ((m = USER.matcher(path)).find()) {
			String call = m.group(2);
			if (!m.group(1).equals(mData.meId)) {
				error(a_Req, "Not your guid");
			} else if (call.equals("profile")) {
				a_Req.xml(profile(mData.me()));
			} else if (call.equals("contacts")) {
				List<SocialData.Person> friends = mData.friends();
				StringBuilder xml = new StringBuilder("<contacts xmlns=\"" + NS + "\" total=\"" + friends.size() + "\">");
				for (SocialData.Person friend : friends) {
					xml.append("<contact><id>c-").append(friend.id).append("</id>")
							.append(field("name", "<givenName>" + LinkedInApi.esc(friend.first) + "</givenName><familyName>"
									+ LinkedInApi.esc(friend.last) + "</familyName>"))
							.append(field("image", mStandIn.photoUrl(friend.photo)))
							.append(field("birthday", "<day>" + friend.birthDay + "</day><month>" + friend.birthMonth
									+ "</month><year>" + friend.birthYear + "</year>")).append("</contact>");
				}
				a_Req.xml(xml.append("</contacts>").toString());
			} else if (call.equals("connections")) {
				List<SocialData.Person> friends = mData.friends();
				StringBuilder xml = new StringBuilder("<connections xmlns=\"" + NS + "\" total=\"" + friends.size() + "\">");
				for (SocialData.Person friend : friends) {
					xml.append("<connection><guid>").append(friend.id).append("</guid><contactId>c-").append(friend.id)
							.append("</contactId><isConnection>true</isConnection></connection>");
				}
				a_Req.xml(xml.append("</connections>").toString());
			} else if (call.equals("updates") || call.equals("updates/connections")) {
				boolean own = call.equals("updates");
				StringBuilder xml = new StringBuilder();
				int count = 0;
				synchronized (mData.posts) {
					for (int i = mData.posts.size() - 1; i >= 0; i--) {
						SocialData.Post post = mData.posts.get(i);
						if (own ? post.authorId.equals(mData.meId) : mData.friendIds.contains(post.authorId)) {
							xml.append("<update><suid>").append(post.id).append("</suid><profile_guid>").append(post.authorId)
									.append("</profile_guid><loc_oneWord>status</loc_oneWord><loc_shortForm>")
									.append(LinkedInApi.esc(post.text)).append("</loc_shortForm><lastUpdatedTime>")
									.append(post.time).append("</lastUpdatedTime></update>");
							count++;
						}
					}
				}
				a_Req.xml("<updates xmlns=\"" + NS + "\" total=\"" + count + "\">" + xml + "</updates>");
			} else if (call.equals("presence/presence") && a_Req.method.equals("PUT")) {
				Matcher status = STATUS.matcher(a_Req.bodyText());
				if (!status.find()) {
					a_Req.error(400, "no status");
					return;
				}
				String text = status.group(1).replace("\\\"", "\"").replace("\\\\", "\\");
				SocialData.Post post = mData.addPost(mData.meId, text, System.currentTimeMillis() / 1000L);
				a_Req.xml("<presence xmlns=\"http://presence.yahooapis.com/v1/schema.rng\"><status>" + LinkedInApi.esc(text)
						+ "</status><starttime>" + post.time + "</starttime></presence>");
			}
		}
	}

	private String extra(String a_Handle) {
		return "&oauth_expires_in=3600&oauth_session_handle=" + a_Handle + "&xoauth_yahoo_guid=" + mData.meId;
	}

	private static String field(String a_Type, String a_Value) {
		return "<fields><type>" + a_Type + "</type><value>" + a_Value + "</value></fields>";
	}

	private String profile(SocialData.Person a_Person) {
		return "<profile xmlns=\"" + NS + "\"><guid>" + a_Person.id + "</guid><nickname>" + LinkedInApi.esc(a_Person.first)
				+ "</nickname><givenName>" + LinkedInApi.esc(a_Person.first) + "</givenName><familyName>"
				+ LinkedInApi.esc(a_Person.last) + "</familyName><image><imageUrl>" + mStandIn.photoUrl(a_Person.photo)
				+ "</imageUrl></image><profileUrl>" + mStandIn.baseUrl() + "/yahoo/profile/" + a_Person.id
				+ "</profileUrl><birthYear>" + a_Person.birthYear + "</birthYear><birthdate><month>" + a_Person.birthMonth
				+ "</month><day>" + a_Person.birthDay + "</day></birthdate></profile>";
	}

	private static void error(StandInRequest a_Req, String a_Description) throws Exception {
		a_Req.answer(401, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><yahoo:error xmlns:yahoo=\"" + BASE_NS
				+ "\"><yahoo:description>" + LinkedInApi.esc(a_Description) + "</yahoo:description></yahoo:error>");
	}
}
