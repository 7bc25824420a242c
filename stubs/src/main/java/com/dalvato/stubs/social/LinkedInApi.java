/*
 * Stand-in for the LinkedIn web API (SocialNetworksStandIn, prefix /linkedin): OAuth 1.0a at
 * /uas/oauth/{requestToken,authorize,accessToken} and the people, connections, network updates,
 * current status and update comments calls (XML) under /v1/people/.
 */
package com.dalvato.stubs.social;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LinkedIn calls: people are keyed by member id; updates by "STAT-<number>".
 */
class LinkedInApi implements SocialNetworksStandIn.Handler {

	private static final Pattern PERSON_ID = Pattern.compile("^/v1/people/id=([^:]+):\\((.*)\\)$");
	private static final Pattern COMMENTS = Pattern.compile("^/v1/people/~/network/updates/key=([^/]+)/update-comments$");
	private static final Pattern TEXT = Pattern.compile("<(current-status|comment)>(.*)</\\1>", Pattern.DOTALL);

	private final SocialNetworksStandIn mStandIn;
	private final SocialData mData;

	LinkedInApi(SocialNetworksStandIn a_StandIn, SocialData a_Data) {
		mStandIn = a_StandIn;
		mData = a_Data;
	}

	@Override
	public void handle(StandInRequest a_Req) throws Exception {
		String path = a_Req.path;
		if (path.equals("/uas/oauth/requestToken")) {
			mStandIn.oauth.requestToken(a_Req);
			return;
		} else if (path.equals("/uas/oauth/authorize")) {
			mStandIn.oauth.authorize(a_Req);
			return;
		} else if (path.equals("/uas/oauth/accessToken")) {
			mStandIn.oauth.accessToken(a_Req, mData, "");
			return;
		}
		if (!mStandIn.oauth.verify(a_Req, mData)) {
			a_Req.answer(401, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><error><status>401</status>"
					+ "<message>[unauthorized]. The token used in the OAuth request is not valid.</message></error>");
			return;
		}
		Matcher m;
		if (path.equals("/v1/people/~:(id)")) {
			a_Req.xml("<person><id>" + mData.meId + "</id></person>");
		} else if (path.equals("/v1/people/~:(id,first-name,last-name,picture-url,date-of-birth)")) {
			a_Req.xml(person(mData.me(), null));
		} else if (path.equals("/v1/people/~:(id,current-status,current-status-timestamp)")) {
			List<SocialData.Post> own = mData.postsOf(mData.meId);
			StringBuilder xml = new StringBuilder("<person><id>").append(mData.meId).append("</id>");
			if (!own.isEmpty()) {
				xml.append("<current-status>").append(esc(own.get(0).text)).append("</current-status>")
						.append("<current-status-timestamp>").append(own.get(0).time * 1000L)
						.append("</current-status-timestamp>");
			}
			a_Req.xml(xml.append("</person>").toString());
		} else if (path.equals("/v1/people/~/current-status") && a_Req.method.equals("PUT")) {
			Matcher text = TEXT.matcher(a_Req.bodyText());
			if (!text.find()) {
				a_Req.error(400, "no current-status");
				return;
			}
			mData.addPost(mData.meId, unesc(text.group(2)), System.currentTimeMillis() / 1000L);
			a_Req.answer(204, null, new byte[0]);
		} else if (path.startsWith("/v1/people/~/connections:")) {
			List<SocialData.Person> friends = mData.friends();
			StringBuilder xml = new StringBuilder("<connections total=\"" + friends.size() + "\">");
			for (SocialData.Person friend : friends) {
				xml.append(person(friend, null));
			}
			a_Req.xml(xml.append("</connections>").toString());
		} else if (path.equals("/v1/people/~/network/updates")) {
			long after = a_Req.param("after") == null || a_Req.param("after").length() == 0 ? 0
					: Long.parseLong(a_Req.param("after"));
			StringBuilder xml = new StringBuilder();
			int count = 0;
			synchronized (mData.posts) {
				for (int i = mData.posts.size() - 1; i >= 0; i--) {
					SocialData.Post post = mData.posts.get(i);
					if (post.time * 1000L > after && mData.friendIds.contains(post.authorId)) {
						SocialData.Person author = mData.people.get(post.authorId);
						xml.append("<update><timestamp>").append(post.time * 1000L).append("</timestamp><update-key>STAT-")
								.append(post.id).append("</update-key><update-type>STAT</update-type><update-content>")
								.append("<person><id>").append(author.id).append("</id><first-name>").append(esc(author.first))
								.append("</first-name><last-name>").append(esc(author.last)).append("</last-name><current-status>")
								.append(esc(post.text)).append("</current-status></person></update-content></update>");
						count++;
					}
				}
			}
			a_Req.xml("<updates total=\"" + count + "\">" + xml + "</updates>");
		} else if ((m = COMMENTS.matcher(path)).find()) {
			SocialData.Post post = mData.post(m.group(1).substring(m.group(1).indexOf('-') + 1));
			if (post == null) {
				a_Req.error(404, "no such update");
			} else if (a_Req.method.equals("POST")) {
				Matcher text = TEXT.matcher(a_Req.bodyText());
				mData.addComment(post, mData.meId, text.find() ? unesc(text.group(2)) : "");
				a_Req.answer(201, null, new byte[0]);
			} else {
				StringBuilder xml = new StringBuilder("<update-comments total=\"" + post.comments.size() + "\">");
				synchronized (post.comments) {
					for (SocialData.Comment comment : post.comments) {
						SocialData.Person author = mData.people.get(comment.authorId);
						xml.append("<update-comment><id>").append(comment.id).append("</id><comment>").append(esc(comment.text))
								.append("</comment><timestamp>").append(comment.time * 1000L).append("</timestamp>")
								.append("<person><id>").append(author.id).append("</id><first-name>").append(esc(author.first))
								.append("</first-name><last-name>").append(esc(author.last)).append("</last-name><picture-url>")
								.append(mStandIn.photoUrl(author.photo)).append("</picture-url></person></update-comment>");
					}
				}
				a_Req.xml(xml.append("</update-comments>").toString());
			}
		} else if ((m = PERSON_ID.matcher(path)).find()) {
			SocialData.Person person = mData.people.get(m.group(1));
			if (person == null) {
				a_Req.error(404, "no such member");
			} else if (m.group(2).equals("public-profile-url")) {
				a_Req.xml("<person><public-profile-url>" + mStandIn.baseUrl() + "/linkedin/in/" + person.id
						+ "</public-profile-url></person>");
			} else {
				a_Req.xml(person(person, null));
			}
		}
	}

	private String person(SocialData.Person a_Person, String a_Extra) {
		return "<person><id>" + a_Person.id + "</id><first-name>" + esc(a_Person.first) + "</first-name><last-name>"
				+ esc(a_Person.last) + "</last-name><picture-url>" + mStandIn.photoUrl(a_Person.photo)
				+ "</picture-url><date-of-birth><year>" + a_Person.birthYear + "</year><month>" + a_Person.birthMonth
				+ "</month><day>" + a_Person.birthDay + "</day></date-of-birth>" + (a_Extra == null ? "" : a_Extra)
				+ "</person>";
	}

	static String esc(String a_Text) {
		return a_Text == null ? "" : a_Text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String unesc(String a_Text) {
		return a_Text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
				.replace("&amp;", "&");
	}
}
