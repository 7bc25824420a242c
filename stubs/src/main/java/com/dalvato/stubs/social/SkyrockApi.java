/*
 * Stand-in for the Skyrock web API (SocialNetworksStandIn, prefix /skyrock): the XML-RPC calls
 * posted to /api/xmlrpc.php with named parameters (login, blogger.getUserInfo,
 * skyrock.listUserFriends, skyrock.getMood, skyrock.getFriendsNewStatuses, skyrock.setMood),
 * answering faults 701 (bad login) and 703 (unknown session).
 */
package com.dalvato.stubs.social;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Skyrock calls: the session key stands in for the application key after login.
 */
class SkyrockApi implements SocialNetworksStandIn.Handler {

	private static final Pattern METHOD = Pattern.compile("<methodName>(.*?)</methodName>", Pattern.DOTALL);
	private static final Pattern PARAM = Pattern.compile(
			"<param>\\s*<name>(.*?)</name>\\s*<value>(?:<string>)?(.*?)(?:</string>)?</value>\\s*</param>", Pattern.DOTALL);

	private final SocialNetworksStandIn mStandIn;
	private final SocialData mData;

	SkyrockApi(SocialNetworksStandIn a_StandIn, SocialData a_Data) {
		mStandIn = a_StandIn;
		mData = a_Data;
	}

	@Override
	public void handle(StandInRequest a_Req) throws Exception {
		if (!a_Req.path.equals("/api/xmlrpc.php") || !a_Req.method.equals("POST")) {
			return;
		}
		String body = a_Req.bodyText();
		Matcher method = METHOD.matcher(body);
		if (!method.find()) {
			fault(a_Req, 400, "no method");
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		Matcher m = PARAM.matcher(body);
		while (m.find()) {
			params.put(m.group(1).trim(), LinkedInApi.unesc(m.group(2)));
		}
		String name = method.group(1).trim();
		if (name.equals("login")) {
			if (mData.refuseSignIn || !mData.login.equals(params.get("username"))
					|| !mData.password.equals(params.get("password"))) {
				fault(a_Req, 701, "Invalid login or password");
			} else {
				String key = UUID.randomUUID().toString().replace("-", "");
				mData.accessTokens.put(key, "");
				a_Req.xml("<methodResponse><params><param><value><string>" + key
						+ "</string></value></param></params></methodResponse>");
			}
			return;
		}
		if (!mData.accessTokens.containsKey(params.get("appkey"))) {
			fault(a_Req, 703, "Invalid session");
			return;
		}
		StringBuilder structs = new StringBuilder();
		if (name.equals("blogger.getUserInfo")) {
			SocialData.Person me = mData.me();
			structs.append(struct("userid", me.id, "nickname", me.name(), "firstname", me.first, "lastname", me.last));
		} else if (name.equals("skyrock.listUserFriends")) {
			for (SocialData.Person friend : mData.friends()) {
				structs.append(struct("user_id", friend.id, "user_name", friend.name(), "avatar_url",
						mStandIn.photoUrl(friend.photo), "user_url", mStandIn.baseUrl() + "/skyrock/" + friend.id));
			}
		} else if (name.equals("skyrock.getMood")) {
			List<SocialData.Post> own = mData.postsOf(mData.meId);
			for (SocialData.Post post : own) {
				structs.append(struct("message", post.text, "date", String.valueOf(post.time)));
			}
		} else if (name.equals("skyrock.getFriendsNewStatuses")) {
			synchronized (mData.posts) {
				for (SocialData.Post post : mData.posts) {
					if (mData.friendIds.contains(post.authorId)) {
						structs.append(struct("user_name", mData.people.get(post.authorId).name(), "status", post.text,
								"update_date", String.valueOf(post.time)));
					}
				}
			}
		} else if (name.equals("skyrock.setMood")) {
			mData.addPost(mData.meId, params.get("message"), System.currentTimeMillis() / 1000L);
			a_Req.xml("<methodResponse><params><param><value><int>1</int></value></param></params></methodResponse>");
			return;
		} else {
			fault(a_Req, 400, "Unknown method " + name);
			return;
		}
		a_Req.xml("<methodResponse><params><param><value><array><data>" + structs
				+ "</data></array></value></param></params></methodResponse>");
	}

	private static String struct(String... a_NameValues) {
		StringBuilder xml = new StringBuilder("<value><struct>");
		for (int i = 0; i + 1 < a_NameValues.length; i += 2) {
			xml.append("<member><name>").append(a_NameValues[i]).append("</name><value><string>")
					.append(LinkedInApi.esc(a_NameValues[i + 1])).append("</string></value></member>");
		}
		return xml.append("</struct></value>").toString();
	}

	private static void fault(StandInRequest a_Req, int a_Code, String a_Text) throws Exception {
		a_Req.xml("<methodResponse><fault><value><struct><member><name>faultCode</name><value><int>" + a_Code
				+ "</int></value></member><member><name>faultString</name><value><string>" + a_Text
				+ "</string></value></member></struct></value></fault></methodResponse>");
	}
}
