/*
 * Supplies default behaviour for the optional parts of the client contract. Every feature flag
 * here returns false, and the matching operation throws UnsupportedOperationException, so callers
 * should check the flag before calling; a subclass that supports a feature overrides both. init
 * only keeps the client context and the status limit. The two comment-posting flags follow
 * isCommentsSupported, so enabling comments turns both on unless they are overridden separately. A
 * date comparator for Status lists is offered to subclasses.
 */
package com.dalvato.socialnetwork.client;

import android.content.Context;

import com.dalvato.socialnetwork.IdAndDate;
import com.dalvato.socialnetwork.SocialNetworkException;

import java.io.InputStream;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base implementation of {@link SocialNetworkClient} with the optional features disabled.
 */
public abstract class AbstractSocialNetworkClient implements SocialNetworkClient {

	/**
	 * Shared client context handed in by init; it stays null until init has run, and the same
	 * object is kept rather than copied.
	 */
	protected SocialNetworkClientContext mSocialNetworkClientContext;

	/** The new status limit given to {@link #init(Context, SocialNetworkClientContext, Credentials, int)}. */
	protected int mNewStatusLimit;

	@Override
	public void init(final Context androidContext, final SocialNetworkClientContext socialNetworkClientContext, final Credentials credentials, final int newStatusLimit) {
		// The Android context and the credentials are not stored by this base class; an override
		// that needs them has to keep them itself and should call super so these two fields are
		// still set.
		mNewStatusLimit = newStatusLimit;
		mSocialNetworkClientContext = socialNetworkClientContext;
	}

	@Override
	public Credentials refreshCredentials() throws UnsupportedOperationException, SocialNetworkException {
		// Unlike the other optional operations, this one has no support flag to check first, so
		// callers must be ready for the exception.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isUpdateProfilePhotoSupported() {
		return false;
	}

	@Override
	public String updateProfilePhoto(final InputStream photoData, final String contentType) throws UnsupportedOperationException, SocialNetworkException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isRetrieveFriendsWithMultipleIdsSupported() {
		return false;
	}

	@Override
	public Set<SocialNetworkFriend> retrieveFriends(final Map<String, Date> friendIdLastUpdate) throws UnsupportedOperationException, SocialNetworkException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isRetrieveNewStatusesWithMultipleIdsSupported() {
		return false;
	}

	@Override
	public Map<String, List<Status>> retrieveNewStatuses(final Map<String, IdAndDate> friendIdLastUpdate) throws UnsupportedOperationException, SocialNetworkException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isRepostStatusSupported() {
		return false;
	}

	@Override
	public Status repostStatus(final Status status) throws SocialNetworkException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isPostPictureSupported() {
		return false;
	}

	@Override
	public Status postPicture(final InputStream data, final String contentType, final String text) throws UnsupportedOperationException, SocialNetworkException {
		throw new UnsupportedOperationException();
	}

	//comment related methods

	@Override
	public boolean isCommentsSupported() {
		return false;
	}

	@Override
	public boolean isPictureCommentsPostingSupported() {
		// Derived from isCommentsSupported, so a subclass that overrides only that method turns
		// this flag on as well.
		return this.isCommentsSupported();
	}

	@Override
	public boolean isUserStatusCommentsSupported() {
		// Same derivation as the picture flag: it follows isCommentsSupported unless overridden.
		return this.isCommentsSupported();
	}

	@Override
	public List<Comment> retrieveComments(final Status status) throws SocialNetworkException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String postComment(final Status status, final String comment) throws SocialNetworkException, UnsupportedOperationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isConnected() {
		// Defaults to connected; subclasses with a real connection state override it.
		return true;
	}

	//protected methods (helpers)

	protected Comparator<Status> sStatusComparator = new Comparator<Status>() {
		// Orders statuses by ascending date.
		@Override
		public int compare(final Status object1, final Status object2) {
			// Compares the long values explicitly instead of subtracting them, so two far-apart
			// timestamps cannot overflow an int result; for example, dates 100 and 200 give -1,
			// and equal dates give 0.
			return object1.date.longValue() < object2.date.longValue() ? -1 : object1.date.longValue() > object2.date.longValue() ? 1 : 0;
		}
	};

}
