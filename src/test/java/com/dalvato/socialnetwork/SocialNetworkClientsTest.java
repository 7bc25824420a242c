package com.dalvato.socialnetwork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.dalvato.service.ServiceParserConfig;
import com.dalvato.socialnetwork.client.Comment;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.SocialNetworkClient;
import com.dalvato.socialnetwork.client.SocialNetworkClientContext;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.Status;
import com.dalvato.socialnetwork.client.facebook.FacebookClient;
import com.dalvato.socialnetwork.client.facebook.FacebookSocialNetworkClient;
import com.dalvato.socialnetwork.client.facebook.FacebookUtils;
import com.dalvato.socialnetwork.client.linkedin.LinkedInSocialNetworkClient;
import com.dalvato.socialnetwork.client.linkedin.LinkedInUtils;
import com.dalvato.socialnetwork.client.myspace.HttpGetOAuthProvider;
import com.dalvato.socialnetwork.client.myspace.MySpaceSocialNetworkClient;
import com.dalvato.socialnetwork.client.myspace.MySpaceUtils;
import com.dalvato.socialnetwork.client.skyrock.SkyrockSocialNetworkClient;
import com.dalvato.socialnetwork.client.skyrock.SkyrockUtils;
import com.dalvato.socialnetwork.client.twitter.TwitterSocialNetworkClient;
import com.dalvato.socialnetwork.client.twitter.TwitterUtils;
import com.dalvato.socialnetwork.client.yahoo.YahooSocialNetworkClient;
import com.dalvato.socialnetwork.client.yahoo.YahooUtils;
import com.dalvato.socialnetwork.oauth.OauthUtils;
import com.dalvato.stubs.social.SocialData;
import com.dalvato.stubs.social.SocialNetworksStandIn;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The network clients against the social networks stand-in: OAuth sign-in and signing, parsing
 * of each network's answers and the mapping of its errors.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SocialNetworkClientsTest {

	private SocialNetworksStandIn mStandIn;

	@Before
	public void setUp() throws Exception {
		mStandIn = new SocialNetworksStandIn(0).start();
		ServiceParserConfig.TServiceParameters params = new ServiceParserConfig.TServiceParameters();
		for (String net : new String[] { "Twitter", "LinkedIn", "MySpace", "Yahoo", "Skyrock" }) {
			param(params, net + "BaseUrl", mStandIn.baseUrl() + "/" + net.toLowerCase());
			param(params, net + "ConsumerKey", "phonebook-" + net.toLowerCase() + "-key");
			param(params, net + "ConsumerSecret", "phonebook-" + net.toLowerCase() + "-secret");
		}
		param(params, "YahooRedirectUrl", "http://oauth-callback.example/yahoo");
		param(params, "FacebookBaseUrl", mStandIn.baseUrl() + "/facebook");
		param(params, "FacebookDefaultApplicationId", "1");
		param(params, "FacebookAPIKey-1", "phonebook-facebook-key");
		param(params, "FacebookAppId-1", "phonebook-facebook-app");
		param(params, "FacebookAppSecret-1", "phonebook-facebook-secret");
		FacebookUtils.loadConfig(params);
		TwitterUtils.loadConfig(params);
		LinkedInUtils.loadConfig(params);
		MySpaceUtils.loadConfig(params);
		YahooUtils.loadConfig(params);
		SkyrockUtils.loadConfig(params);
	}

	@After
	public void tearDown() {
		mStandIn.stop();
	}

	private static void param(ServiceParserConfig.TServiceParameters a_Params, String a_Name, String a_Value) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("value", a_Value);
		a_Params._parameters.put(a_Name, map);
	}

	/** The sign-in screens' OAuth steps; the sign-in page's redirect is read instead of shown. */
	private static OAuthConsumer signIn(OAuthProvider a_Provider, String a_Key, String a_Secret, String a_Callback)
			throws Exception {
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(a_Key, a_Secret);
		String authUrl = a_Provider.retrieveRequestToken(consumer, a_Callback);
		String redirect = redirectOf(authUrl);
		assertTrue(redirect, redirect.startsWith(a_Callback));
		a_Provider.retrieveAccessToken(consumer, OauthUtils.extractOauthVerifierFromUrl(redirect));
		return consumer;
	}

	static String redirectOf(String a_Url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(a_Url).openConnection();
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		String location = connection.getHeaderField("Location");
		connection.disconnect();
		return location;
	}

	private static <T extends SocialNetworkClient> T init(T a_Client, Credentials a_Credentials) {
		a_Client.init(RuntimeEnvironment.getApplication(), new SocialNetworkClientContext(), a_Credentials, 10);
		return a_Client;
	}

	private static SocialNetworkFriend find(Set<SocialNetworkFriend> a_Friends, String a_Id) {
		for (SocialNetworkFriend friend : a_Friends) {
			if (friend.snFriendId.equals(a_Id)) {
				return friend;
			}
		}
		return null;
	}

	private TwitterSocialNetworkClient twitter() throws Exception {
		OAuthConsumer consumer = signIn(new CommonsHttpOAuthProvider(
				TwitterUtils.getUrl(TwitterUtils.URL_OAUTH_REQUEST_TOKEN),
				TwitterUtils.getUrl(TwitterUtils.URL_OAUTH_ACCESS_TOKEN),
				TwitterUtils.getUrl(TwitterUtils.URL_OAUTH_AUTHORIZE)), TwitterUtils.getConsumerKey(),
				TwitterUtils.getConsumerSecret(), "http://oauth-callback.example");
		return init(new TwitterSocialNetworkClient(),
				TwitterUtils.getCredentials(consumer.getToken(), consumer.getTokenSecret()));
	}

	@Test
	public void twitterFriendsTimelinePostAndRetweet() throws Exception {
		TwitterSocialNetworkClient client = twitter();
		assertTrue(client.verifyCredentials());
		assertEquals("alice_t", client.retrieveUser(null).snFriendId);
		Set<SocialNetworkFriend> friends = client.retrieveFriends();
		assertEquals(3, friends.size());
		assertTrue(find(friends, "bob_t").photoUrl.startsWith(mStandIn.baseUrl() + "/photo/"));

		List<Status> bob = client.retrieveNewStatuses("bob_t", null, 0);
		assertEquals(1, bob.size());
		assertEquals("Bob says hello from twitter", bob.get(0).text);
		// since_id: nothing newer than the latest
		assertTrue(client.retrieveNewStatuses("bob_t", bob.get(0).statusId, 0).isEmpty());

		Status posted = client.postStatus("hello world");
		assertEquals("hello world", posted.text);
		assertEquals("alice_t", posted.friendId);
		Status retweet = client.repostStatus(bob.get(0));
		assertEquals("RT @bob_t: Bob says hello from twitter", retweet.text);
		assertEquals(3, mStandIn.data("twitter").postsOf("alice_t").size());
	}

	@Test
	public void twitterErrorsMapToCredentialsAndPlainErrors() throws Exception {
		TwitterSocialNetworkClient client = twitter();
		// 404 is a plain error
		try {
			client.retrieveFriend("nobody", null);
			fail();
		} catch (SocialNetworkException e) {
			assertFalse(e instanceof InvalidCredentialsSocialNetworkException);
			assertFalse(e instanceof IOSocialNetworkException);
		}
		// 401 once the token is revoked
		mStandIn.data("twitter").revokeTokens();
		assertFalse(client.verifyCredentials());
		try {
			client.retrieveFriends();
			fail();
		} catch (InvalidCredentialsSocialNetworkException e) {
			// expected
		}
		// no server: IO problem
		mStandIn.stop();
		try {
			client.postStatus("lost");
			fail();
		} catch (IOSocialNetworkException e) {
			// expected
		}
	}

	@Test
	public void oauthSigningWithAWrongSecretIsRefused() throws Exception {
		try {
			signIn(new CommonsHttpOAuthProvider(TwitterUtils.getUrl(TwitterUtils.URL_OAUTH_REQUEST_TOKEN),
					TwitterUtils.getUrl(TwitterUtils.URL_OAUTH_ACCESS_TOKEN),
					TwitterUtils.getUrl(TwitterUtils.URL_OAUTH_AUTHORIZE)), TwitterUtils.getConsumerKey(), "wrong",
					"http://oauth-callback.example");
			fail();
		} catch (oauth.signpost.exception.OAuthException e) {
			// the request token is refused (401)
		}
		TwitterSocialNetworkClient client = twitter();
		// a token signed with another token secret is refused too
		OAuthConsumer consumer = signIn(new CommonsHttpOAuthProvider(
				TwitterUtils.getUrl(TwitterUtils.URL_OAUTH_REQUEST_TOKEN),
				TwitterUtils.getUrl(TwitterUtils.URL_OAUTH_ACCESS_TOKEN),
				TwitterUtils.getUrl(TwitterUtils.URL_OAUTH_AUTHORIZE)), TwitterUtils.getConsumerKey(),
				TwitterUtils.getConsumerSecret(), "http://oauth-callback.example");
		TwitterSocialNetworkClient forged = init(new TwitterSocialNetworkClient(),
				TwitterUtils.getCredentials(consumer.getToken(), "not-the-secret"));
		assertTrue(client.verifyCredentials());
		assertFalse(forged.verifyCredentials());
	}

	@Test
	public void facebookCodeExchangeFriendsStreamCommentsAndRevokedToken() throws Exception {
		// its HTTP goes through the device the service sets up at its start
		com.dalvato.sync.client.devices.DeviceFactory.createInstance(RuntimeEnvironment.getApplication(), "", false);
		// the sign-in page redirects to the callback with a code, exchanged for the access token
		String redirect = redirectOf(FacebookUtils.getUrlLoginMobile(FacebookUtils.getDefaultApiKey(),
				FacebookUtils.URL_CALLBACK));
		String token = new FacebookClient().retrieveOauthAccessToken(FacebookUtils.getDefaultApplicationId(),
				FacebookUtils.getDefaultApplicationSecret(), FacebookUtils.extractTokenFromLoginSuccessUrl(redirect),
				FacebookUtils.URL_CALLBACK);
		FacebookSocialNetworkClient client = init(new FacebookSocialNetworkClient(),
				new Credentials(null, null, null, null, "1", token, null));
		assertTrue(client.verifyCredentials());
		assertEquals("500100", client.retrieveUser(null).snFriendId);
		Set<SocialNetworkFriend> friends = client.retrieveFriends();
		assertEquals(3, friends.size());
		// birthday_date "04/11/1981"
		assertEquals(Integer.valueOf(4), find(friends, "500200").birthDayMonth);
		assertEquals(Integer.valueOf(1981), find(friends, "500200").birthDayYear);

		List<Status> bob = client.retrieveNewStatuses("500200", null, 0);
		assertEquals("Bob says hello from facebook", bob.get(bob.size() - 1).text);
		client.postComment(bob.get(bob.size() - 1), "hi Bob");
		assertEquals("hi Bob", client.retrieveComments(bob.get(bob.size() - 1)).get(0).text);

		// error 190 on a revoked token
		mStandIn.data("facebook").revokeTokens();
		try {
			client.retrieveFriends();
			fail();
		} catch (InvalidCredentialsSocialNetworkException e) {
			// expected
		}
	}

	@Test
	public void linkedInProfileConnectionsUpdatesAndComments() throws Exception {
		OAuthConsumer consumer = signIn(new CommonsHttpOAuthProvider(
				LinkedInUtils.getUrl(LinkedInUtils.URL_OAUTH_REQUEST_TOKEN),
				LinkedInUtils.getUrl(LinkedInUtils.URL_OAUTH_ACCESS_TOKEN),
				LinkedInUtils.getUrl(LinkedInUtils.URL_OAUTH_AUTHORIZE)), LinkedInUtils.getConsumerKey(),
				LinkedInUtils.getConsumerSecret(), "http://oauth-callback.example/");
		LinkedInSocialNetworkClient client = init(new LinkedInSocialNetworkClient(),
				LinkedInUtils.getCredentials(consumer.getToken(), consumer.getTokenSecret()));
		assertTrue(client.verifyCredentials());
		SocialNetworkFriend me = client.retrieveUser(null);
		assertEquals("li-alice", me.snFriendId);
		assertEquals(Integer.valueOf(1980), me.birthDayYear);
		Set<SocialNetworkFriend> friends = client.retrieveFriends();
		assertEquals(3, friends.size());
		assertEquals("Carol", find(friends, "li-carol").firstName);

		List<Status> carol = client.retrieveNewStatuses("li-carol", null, 0);
		assertEquals(1, carol.size());
		assertEquals("Carol says hello from linkedin", carol.get(0).text);
		// one batch for friends whose since-dates differ: Bob's update, older than Carol's, comes too
		Map<String, IdAndDate> since = new HashMap<String, IdAndDate>();
		since.put("li-bob", new IdAndDate(null, 0));
		since.put("li-carol", new IdAndDate(carol.get(0).statusId, carol.get(0).date));
		assertEquals("Bob says hello from linkedin", client.retrieveNewStatuses(since).get("li-bob").get(0).text);

		client.postComment(carol.get(0), "nice");
		List<Comment> comments = client.retrieveComments(carol.get(0));
		assertEquals(1, comments.size());

		Status posted = client.postStatus("new job");
		assertEquals("new job", posted.text);
		assertNotNull(posted.date);

		mStandIn.data("linkedin").revokeTokens();
		assertFalse(client.verifyCredentials());
	}

	@Test
	public void mySpaceSignsInWithGetAndPostsAndComments() throws Exception {
		OAuthConsumer consumer = signIn(new HttpGetOAuthProvider(MySpaceUtils.getUrl(MySpaceUtils.URL_OAUTH_REQUEST_TOKEN),
				MySpaceUtils.getUrl(MySpaceUtils.URL_OAUTH_ACCESS_TOKEN),
				MySpaceUtils.getUrl(MySpaceUtils.URL_OAUTH_AUTHORIZE)), MySpaceUtils.getConsumerKey(),
				MySpaceUtils.getConsumerSecret(), "http://oauth-callback.example/");
		MySpaceSocialNetworkClient client = init(new MySpaceSocialNetworkClient(),
				MySpaceUtils.getCredentials(consumer.getToken(), consumer.getTokenSecret()));
		assertTrue(client.verifyCredentials());
		assertEquals("myspace.com.person.1", client.retrieveUser(null).snFriendId);
		assertEquals(3, client.retrieveFriends().size());

		mStandIn.data("myspace").addPost("myspace.com.person.2", "older", System.currentTimeMillis() / 1000L - 90000);
		List<Status> bob = client.retrieveNewStatuses("myspace.com.person.2", null, 0);
		assertEquals(2, bob.size());
		// oldest first: the service takes the last one as the newest
		assertEquals("Bob says hello from myspace", bob.get(1).text);

		Status posted = client.postStatus("mood of the day");
		assertEquals("mood of the day", posted.text);
		client.postComment(bob.get(1), "hi Bob");
		assertEquals("hi Bob", client.retrieveComments(bob.get(1)).get(0).text);
		// a revoked token: the check fails, the calls give a plain error
		mStandIn.data("myspace").revokeTokens();
		assertFalse(client.verifyCredentials());
		try {
			client.retrieveFriends();
			fail();
		} catch (SocialNetworkException e) {
			assertFalse(e instanceof IOSocialNetworkException);
		}
	}

	@Test
	public void yahooProfileContactsUpdatesAndExpiredTokenRenewal() throws Exception {
		CommonsHttpOAuthProvider provider = new CommonsHttpOAuthProvider(
				YahooUtils.getUrl(YahooUtils.URL_OAUTH_REQUEST_TOKEN), YahooUtils.getUrl(YahooUtils.URL_OAUTH_ACCESS_TOKEN),
				YahooUtils.getUrl(YahooUtils.URL_OAUTH_AUTHORIZE));
		OAuthConsumer consumer = signIn(provider, YahooUtils.getConsumerKey(), YahooUtils.getConsumerSecret(),
				YahooUtils.getRedirectUrl());
		Credentials credentials = YahooUtils.getCredentials(consumer.getToken(), consumer.getTokenSecret(),
				provider.getResponseParameters().getFirst("oauth_expires_in"),
				provider.getResponseParameters().getFirst("xoauth_yahoo_guid"),
				provider.getResponseParameters().getFirst("oauth_session_handle"));
		YahooSocialNetworkClient client = init(new YahooSocialNetworkClient(), credentials);
		SocialNetworkFriend me = client.retrieveUser(null);
		assertEquals("YGUIDALICE", me.snFriendId);
		assertEquals("Alice Martin", me.displayName);
		Set<SocialNetworkFriend> friends = client.retrieveFriends();
		assertEquals(3, friends.size());
		assertEquals(Integer.valueOf(11), find(friends, "c-YGUIDBOB").birthDayDay);

		List<Status> bob = client.retrieveNewStatuses("c-YGUIDBOB", null, 0);
		assertEquals(1, bob.size());
		assertEquals("Bob says hello from yahoo", bob.get(0).text);

		mStandIn.data("yahoo").expireTokens();
		try {
			client.retrieveUser(null);
			fail();
		} catch (CredentialsExpiredSocialNetworkException e) {
			// expected: the service renews and retries
		}
		Credentials renewed = client.refreshCredentials();
		assertFalse(consumer.getToken().equals(renewed.credentials1));
		YahooSocialNetworkClient again = init(new YahooSocialNetworkClient(), renewed);
		assertEquals("status text", again.postStatus("status text").text);
		// a revoked token is not renewed: invalid credentials
		mStandIn.data("yahoo").revokeTokens();
		try {
			again.retrieveUser(null);
			fail();
		} catch (InvalidCredentialsSocialNetworkException e) {
			// expected
		}
	}

	@Test
	public void skyrockLoginMoodsAndRefusedPassword() throws Exception {
		SkyrockSocialNetworkClient login = new SkyrockSocialNetworkClient();
		try {
			login.retrieveSessionKey("alice", "wrong");
			fail();
		} catch (InvalidCredentialsSocialNetworkException e) {
			// fault 701
		}
		String key = login.retrieveSessionKey("alice", "secret");
		SkyrockSocialNetworkClient client = init(new SkyrockSocialNetworkClient(), SkyrockUtils.getCredentials(key));
		assertEquals("Alice Martin", client.retrieveUser(null).displayName);
		Set<SocialNetworkFriend> friends = client.retrieveFriends();
		assertEquals(3, friends.size());
		List<Status> dave = client.retrieveNewStatuses("9004", null, 0);
		assertEquals("Dave says hello from skyrock", dave.get(0).text);
		Status posted = client.postStatus("skyrock mood");
		assertEquals("skyrock mood", posted.text);
		SocialData data = mStandIn.data("skyrock");
		data.revokeTokens();
		try {
			client.retrieveFriends();
			fail();
		} catch (InvalidCredentialsSocialNetworkException e) {
			// fault 703
		}
	}
}
