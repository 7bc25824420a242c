/*
 * Adapts the jtwitter library to the app's social network client contract. init must run before
 * any other method: it builds an OAuth-signed Twitter client from the configured consumer key and
 * secret and the per-user access token, points it at the API root, and wraps it in an account
 * object. The other methods call the library and convert its users and statuses into
 * SocialNetworkFriend and Status objects. They map TwitterException to SocialNetworkException
 * subclasses. The shared client's max-results setting normally holds the status limit, and the
 * verified user is cached across calls.
 */
package com.dalvato.socialnetwork.client.twitter;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.IOSocialNetworkException;
import com.dalvato.socialnetwork.InvalidCredentialsSocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.client.AbstractSocialNetworkClient;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.SocialNetworkClientContext;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.socialnetwork.client.Status;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;
import winterwell.jtwitter.TwitterAccount;
import winterwell.jtwitter.TwitterException;

/**
 * Twitter implementation of {@link AbstractSocialNetworkClient}.
 */
public class TwitterSocialNetworkClient extends AbstractSocialNetworkClient {
	private static final String TAG = TwitterSocialNetworkClient.class.getSimpleName() + " - ";

	/**
	 * Cap on friends requested in one getFriends call; it replaces the client's max-results only
	 * for that call.
	 */
	private static final int MAX_FRIENDS = 500;

	private Twitter mTwitterClient;
	private TwitterAccount mTwitterAccount;
	/**
	 * Filled by verifyCredentials and reused by retrieveUser, which only goes to the network while
	 * this is still null.
	 */
	private Twitter.User mTwitterUser; // Store the logged user

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init(Context androidContext, SocialNetworkClientContext clientContext,
			Credentials credentials, int newStatusLimit) {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "init");
		super.init(androidContext, clientContext, credentials, newStatusLimit);
		OAuthSignpostClient oauthClient = new OAuthSignpostClient(TwitterUtils.getConsumerKey(),
				TwitterUtils.getConsumerSecret(),
				TwitterUtils.getAccessTokenKey(credentials),
				TwitterUtils.getAccessTokenSecret(credentials));
		// Every request made through this client is signed by oauthClient with the consumer and
		// access token pairs.
		mTwitterClient = new Twitter(null, oauthClient);
		mTwitterClient.setAPIRootUrl(TwitterUtils.getUrl(TwitterUtils.URL_API));
		mTwitterAccount = new TwitterAccount(mTwitterClient);
		// The status limit is the default max-results; retrieveFriends changes it briefly and
		// restores mNewStatusLimit afterwards.
		mTwitterClient.setMaxResults(newStatusLimit);
		mTwitterClient.setSource(androidContext.getString(R.string.app_name));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean verifyCredentials() throws SocialNetworkException {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "verifyCredentials");
		boolean ret = true;
		try {
			// On success the verified user is cached for retrieveUser.
			mTwitterUser = mTwitterAccount.verifyCredentials();
		} catch (TwitterException e) {
			Log.w("PHONEBOOK", TAG + "verifyCredentials", e);
			// Connection failures are rethrown so callers can tell a network problem from rejected
			// credentials; any other Twitter error yields false and leaves the cached user as it
			// was.
			if (e.getCause() instanceof IOException)
				throw new IOSocialNetworkException(e);
			ret = false;
		}
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SocialNetworkFriend retrieveUser(Date lastUpdate) throws SocialNetworkException {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "retrieveUser lastUpdate="
					+ (lastUpdate == null ? "null" : lastUpdate.getTime()));
		try {
			// If the user was not retrieved during the profile check, do it
			// again.
			if (mTwitterUser == null) {
				// verifyCredentials is reused here because it returns the logged user's profile.
				mTwitterUser = mTwitterAccount.verifyCredentials();
			}
		} catch (TwitterException e) {
			throw twitterExceptionToSocialNetworkException(e);
		}
		return twitterUserToSocialNetworkFriend(mTwitterUser);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isUpdateProfilePhotoSupported() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String updateProfilePhoto(InputStream photoInputStream, String contentType)
			throws UnsupportedOperationException, SocialNetworkException {
		try {
			return mTwitterAccount.updateProfileImage(photoInputStream, contentType);
		} catch (TwitterException e) {
			throw twitterExceptionToSocialNetworkException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Set<SocialNetworkFriend> retrieveFriends() throws SocialNetworkException {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "retrieveFriends");
		// use MAX_FRIENDS because setMaxResults() is also used for User's
		// Twitts
		mTwitterClient.setMaxResults(MAX_FRIENDS);
		List<Twitter.User> users;
		try {
			users = mTwitterClient.getFriends();
		} catch (TwitterException e) {
			throw twitterExceptionToSocialNetworkException(e);
		} finally {
			// Restored in finally so a failed getFriends does not leave later timeline calls
			// capped at 500.
			mTwitterClient.setMaxResults(mNewStatusLimit);
		}
		// The set is presized to the number of users returned.
		Set<SocialNetworkFriend> res = new HashSet<SocialNetworkFriend>(users.size());
		for (Twitter.User user : users) {
			res.add(twitterUserToSocialNetworkFriend(user));
		}
		return res;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public SocialNetworkFriend retrieveFriend(String friendUserName, Date lastUpdate)
			throws SocialNetworkException {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "retrieveFriend");
		Twitter.User user = null;
		try {
			user = mTwitterClient.show(friendUserName);
		} catch (TwitterException e) {
			throw twitterExceptionToSocialNetworkException(e);
		}
		return twitterUserToSocialNetworkFriend(user);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPublicProfileUrl(String friendUserName) {
		return "http://mobile.twitter.com/" + friendUserName;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Status> retrieveUsersNewStatuses(String statusIdSince,
			long statusDateSinceTimeMillis) throws SocialNetworkException {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "retrieveUsersLatestStatuses");
		return retrieveNewStatuses(null, statusIdSince, statusDateSinceTimeMillis);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Status> retrieveNewStatuses(String friendUserName, String statusIdSince,
			long statusDateSinceTimeMillis) throws SocialNetworkException {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "retrieveLatestStatuses");
		// The since-id is stored on the shared client, so it is reset on every call; a null id
		// clears any filter left by an earlier call. A non-numeric id makes Long.valueOf throw
		// NumberFormatException.
		if (statusIdSince != null)
			mTwitterClient.setSinceId(Long.valueOf(statusIdSince));
		else
			// Do not retrieve statuses by date
			mTwitterClient.setSinceId(null);
		List<Twitter.Status> statuses;
		try {
			// A null friend name means the logged user's own timeline.
			if (friendUserName == null) {
				statuses = mTwitterClient.getUserTimeline();
			} else {
				statuses = mTwitterClient.getUserTimeline(friendUserName);
			}
		} catch (TwitterException e) {
			throw twitterExceptionToSocialNetworkException(e);
		}
		List<Status> res = new ArrayList<Status>(statuses.size());
		int i = 0;
		for (Twitter.Status status : statuses) {
			// Copies at most mNewStatusLimit statuses in the library's order, e.g. with a limit of
			// 20 and 35 returned, only the first 20 are kept before sorting.
			if (i == mNewStatusLimit)
				break;
			res.add(twitterStatusToStatus(status));
			i++;
		}
		// Sorted with the inherited comparator so callers get one ordering whatever order the
		// library used.
		Collections.sort(res, sStatusComparator);
		return res;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getStatusMaxLength() {
		return 160;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Status postStatus(String statusContent) throws SocialNetworkException {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "postStatus");
		try {
			// updateStatus returns the created tweet, which is converted so its id and permalink
			// can be stored.
			return twitterStatusToStatus(mTwitterClient.updateStatus(statusContent));
		} catch (TwitterException e) {
			throw twitterExceptionToSocialNetworkException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isRepostStatusSupported() {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Status repostStatus(Status status) throws SocialNetworkException {
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "repostStatus");
		try {
			// Builds a minimal library status carrying only the text and the id, since retweet
			// needs the id; statusId must parse as a long.
			return twitterStatusToStatus(mTwitterClient
					.retweet(new Twitter.Status(null,
							status.text, Long.valueOf(status.statusId), null)));
		} catch (TwitterException e) {
			throw twitterExceptionToSocialNetworkException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getWebsiteUrl() {
		return "http://mobile.twitter.com";
	}
	
	/**
	 * Convert the user to a {@link SocialNetworkFriend}.
	 * 
	 * @param twitterUser Twitter user to convert.
	 * @return a {@link SocialNetworkFriend}.
	 */
	private static SocialNetworkFriend twitterUserToSocialNetworkFriend(Twitter.User twitterUser) {
		// The display name falls back to the screen name when the user has none; profileImageUrl
		// must be non-null or toString throws.
		return new SocialNetworkFriend(twitterUser.screenName, twitterUser.name == null ? twitterUser.screenName : twitterUser.name, null, null, twitterUser.profileImageUrl.toString(), null, null, null,
				null, null, null, null, null, null);
	}

	/**
	 * Convert the {@link Twitter.Status} to
	 * a {@link Status}
	 * 
	 * @param status Status to convert
	 * @return a {@link Status}
	 */
	private static Status twitterStatusToStatus(
			Twitter.Status status) {
		return new Status(String.valueOf(status.id), status.user.screenName, status.text, null,
				status.createdAt.getTime(), 0, "http://mobile.twitter.com/" + status.user.screenName + "/status/" + status.id);
	}

	/**
	 * Converts a Twitter exception to a SocialNetworkException.
	 * 
	 * @param e the exception to convert.
	 * @return the converted exception.
	 */
	private static SocialNetworkException twitterExceptionToSocialNetworkException(TwitterException e) {
		// Checks run in order: 401 means invalid credentials, 403 and 404 become plain errors even
		// if caused by I/O, then an IOException cause becomes an IO exception, and anything else
		// is a plain error.
		if (e instanceof TwitterException.E401)
			return new InvalidCredentialsSocialNetworkException(e);

		if (e instanceof TwitterException.E403 || e instanceof TwitterException.E404) {
			return new SocialNetworkException(e);
		}

		if (e.getCause() instanceof IOException) {
			// If this is a connection problem, rise an IO exception.
			return new IOSocialNetworkException(e);
		}
		return new SocialNetworkException(e);
	}
}
