/*
 * Stand-in for the OAuth 1.0a side of the Twitter, LinkedIn, MySpace and Yahoo web APIs
 * (SocialNetworksStandIn): request token, authorize page redirecting to the callback with a
 * verifier, access token, and the HMAC-SHA1 check of every signed call.
 */
package com.dalvato.stubs.social;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * OAuth 1.0a token steps and signature check, shared by the networks that use it.
 */
public class OAuth1Server {

	private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	/** Consumer key to consumer secret. */
	private final Map<String, String> mConsumers = Collections.synchronizedMap(new HashMap<String, String>());
	/** Request token to {secret, callback, verifier}. */
	private final Map<String, String[]> mRequestTokens = Collections.synchronizedMap(new HashMap<String, String[]>());
	private int mNext;

	public void registerConsumer(String a_Key, String a_Secret) {
		mConsumers.put(a_Key, a_Secret);
	}

	private synchronized String newToken(String a_Prefix) {
		return a_Prefix + (++mNext) + Long.toHexString(System.nanoTime());
	}

	/** Step 1: a signed request with the consumer only gives a request token. */
	public void requestToken(StandInRequest a_Req) throws IOException {
		Map<String, String> oauth = oauthParams(a_Req);
		if (!checkSignature(a_Req, oauth, "")) {
			a_Req.error(401, "oauth_problem=signature_invalid");
			return;
		}
		String token = newToken("rt");
		String secret = newToken("rs");
		mRequestTokens.put(token, new String[] { secret, oauth.get("oauth_callback"), newToken("v") });
		a_Req.answer(200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret=" + secret
				+ "&oauth_callback_confirmed=true");
	}

	/** Step 2: the sign-in page; the user accepts at once and goes back to the callback. */
	public void authorize(StandInRequest a_Req) throws IOException {
		String token = a_Req.param("oauth_token");
		String[] data = token == null ? null : mRequestTokens.get(token);
		if (data == null) {
			a_Req.error(400, "unknown oauth_token");
			return;
		}
		String callback = data[1];
		a_Req.redirect(callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier="
				+ data[2]);
	}

	/**
	 * Step 3: request token + verifier give an access token, stored in a_Data (refused with 401
	 * when a_Data.refuseSignIn).
	 *
	 * @param a_Extra more form fields of the answer ("" or "&k=v...")
	 * @return the access token, or null when refused
	 */
	public String accessToken(StandInRequest a_Req, SocialData a_Data, String a_Extra) throws IOException {
		Map<String, String> oauth = oauthParams(a_Req);
		String[] data = mRequestTokens.get(oauth.get("oauth_token"));
		if (data == null || !checkSignature(a_Req, oauth, data[0]) || !data[2].equals(oauth.get("oauth_verifier"))
				|| a_Data.refuseSignIn) {
			a_Req.error(401, "oauth_problem=permission_denied");
			return null;
		}
		mRequestTokens.remove(oauth.get("oauth_token"));
		String token = newToken("at");
		String secret = newToken("as");
		a_Data.accessTokens.put(token, secret);
		a_Req.answer(200, "application/x-www-form-urlencoded", "oauth_token=" + token + "&oauth_token_secret="
				+ secret + a_Extra);
		return token;
	}

	/** True when the call is signed by a known consumer with a valid access token of a_Data. */
	public boolean verify(StandInRequest a_Req, SocialData a_Data) {
		Map<String, String> oauth = oauthParams(a_Req);
		String secret = oauth.get("oauth_token") == null ? null : a_Data.accessTokens.get(oauth.get("oauth_token"));
		return secret != null && checkSignature(a_Req, oauth, secret);
	}

	/** The oauth_* parameters of the Authorization header, or else of the query/form. */
	public static Map<String, String> oauthParams(StandInRequest a_Req) {
		Map<String, String> oauth = new HashMap<String, String>();
		String header = a_Req.header("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			Matcher m = HEADER_PARAM.matcher(header);
			while (m.find()) {
				oauth.put(m.group(1), StandInRequest.decode(m.group(2)));
			}
		} else {
			for (Map.Entry<String, String> e : a_Req.params.entrySet()) {
				if (e.getKey().startsWith("oauth_")) {
					oauth.put(e.getKey(), e.getValue());
				}
			}
		}
		return oauth;
	}

	private boolean checkSignature(StandInRequest a_Req, Map<String, String> a_OAuth, String a_TokenSecret) {
		String consumerSecret = mConsumers.get(a_OAuth.get("oauth_consumer_key"));
		String signature = a_OAuth.get("oauth_signature");
		if (consumerSecret == null || signature == null || !"HMAC-SHA1".equals(a_OAuth.get("oauth_signature_method"))) {
			return false;
		}
		List<String> pairs = new ArrayList<String>();
		for (Map.Entry<String, String> e : a_OAuth.entrySet()) {
			if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm")) {
				pairs.add(encode(e.getKey()) + "=" + encode(e.getValue()));
			}
		}
		addPairs(a_Req.rawQuery, pairs);
		String type = a_Req.header("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
			addPairs(a_Req.bodyText(), pairs);
		}
		Collections.sort(pairs);
		StringBuilder normalized = new StringBuilder();
		for (String pair : pairs) {
			normalized.append(normalized.length() == 0 ? "" : "&").append(pair);
		}
		String base = a_Req.method.toUpperCase() + "&" + encode(a_Req.calledUrl()) + "&" + encode(normalized.toString());
		return sign(base, encode(consumerSecret) + "&" + encode(a_TokenSecret)).equals(signature);
	}

	private static void addPairs(String a_Form, List<String> a_Pairs) {
		if (a_Form == null || a_Form.length() == 0) {
			return;
		}
		for (String pair : a_Form.split("&")) {
			int eq = pair.indexOf('=');
			String name = StandInRequest.decode(eq < 0 ? pair : pair.substring(0, eq));
			if (!name.startsWith("oauth_")) {
				a_Pairs.add(encode(name) + "=" + encode(eq < 0 ? "" : StandInRequest.decode(pair.substring(eq + 1))));
			}
		}
	}

	/** RFC 3986 percent-encoding, as OAuth wants it. */
	public static String encode(String a_Value) {
		try {
			return URLEncoder.encode(a_Value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Base64 of HMAC-SHA1(a_Key, a_Text). */
	public static String sign(String a_Text, String a_Key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(a_Key.getBytes("UTF-8"), "HmacSHA1"));
			return java.util.Base64.getEncoder().encodeToString(mac.doFinal(a_Text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
