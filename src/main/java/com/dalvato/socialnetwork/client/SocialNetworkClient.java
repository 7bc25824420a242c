package com.dalvato.socialnetwork.client;

import android.content.Context;

import com.dalvato.socialnetwork.IdAndDate;
import com.dalvato.socialnetwork.SocialNetworkException;

import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The API to implement.
 */
public interface SocialNetworkClient {
	
	// ====================================================================================================================================
	// public methods (API contract)
	
	String getWebsiteUrl();

	String getPublicProfileUrl(String snFriendId);

	/** @return the maximum size statuses updates should be for the current social network. */
	int getStatusMaxLength();

	/**
	 * @param androidContext the Android context.
	 * @param socialNetworkClientContext the client context.
	 * @param credentials the credentials.
	 * @param newStatusLimit the new status limit.
	 */
	void init(Context androidContext, SocialNetworkClientContext socialNetworkClientContext, Credentials credentials, int newStatusLimit);

	/**
	 * @return new credentials
	 */
	Credentials refreshCredentials() throws SocialNetworkException;

	/**
	 * @return true if the credentials are valid.
	 */
	boolean verifyCredentials() throws SocialNetworkException;

	/** @return true if the user is connected. */
	boolean isConnected();
	
	/** @return true if this social network support changing the profile photo. */
	boolean isUpdateProfilePhotoSupported();

	/**
	 * Guarded by isUpdateProfilePhotoSupported(); the base class throws
	 * UnsupportedOperationException.
	 */
	String updateProfilePhoto(InputStream photoData, String contentType) throws SocialNetworkException, UnsupportedOperationException;

	/**
	 * @param friendIdLastUpdate the friend last updated date.
	 */
	SocialNetworkFriend retrieveFriend(String friendId, Date friendIdLastUpdate) throws SocialNetworkException;

	/**
	 * @param friendIdLastUpdate the user last updated date.
	 */
	SocialNetworkFriend retrieveUser(Date friendIdLastUpdate) throws SocialNetworkException;

	/** @return true if {@link #retrieveFriends(Map)} is supported. */
	boolean isRetrieveFriendsWithMultipleIdsSupported();

	/**
	 * Call this only when isRetrieveFriendsWithMultipleIdsSupported() returns true;
	 * AbstractSocialNetworkClient throws UnsupportedOperationException otherwise.
	 */
	Set<SocialNetworkFriend> retrieveFriends(Map<String, Date> friendIdLastUpdate) throws SocialNetworkException, UnsupportedOperationException;
	/**
	 * Needs no capability check, unlike the Map overload.
	 */
	Set<SocialNetworkFriend> retrieveFriends() throws SocialNetworkException;

	List<Status> retrieveNewStatuses(String friendId, String friendLastStatusId, long friendLastUpdate) throws SocialNetworkException;
	List<Status> retrieveUsersNewStatuses(String friendId, long friendLastUpdate) throws SocialNetworkException;
	/** @return true if {@link #retrieveNewStatuses(Map)} is supported. */
	boolean isRetrieveNewStatusesWithMultipleIdsSupported();
	/**
	 * Guarded by isRetrieveNewStatusesWithMultipleIdsSupported(). The single-friend overload above
	 * needs no check.
	 */
	Map<String, List<Status>> retrieveNewStatuses(Map<String, IdAndDate> friendIdLastStatusIdLastUpdate) throws SocialNetworkException, UnsupportedOperationException;

	/**
	 * @param text plain text to update with.
	 * @return Status created.
	 */
	Status postStatus(String text) throws SocialNetworkException;

	/** @return true if feature is supported. */
	boolean isRepostStatusSupported();

	/**
	 * Guarded by isRepostStatusSupported().
	 */
	Status repostStatus(Status status) throws SocialNetworkException;

	boolean isPostPictureSupported();

	/**
	 * Guarded by isPostPictureSupported().
	 */
	Status postPicture(InputStream photoData, String mimeType, String text) throws SocialNetworkException, UnsupportedOperationException;

	//comment related methods

	/** @return true if this social network support comments (to display or to post). */
	boolean isCommentsSupported();

	/** @return true if this social network support posting comments to a picture status (commentable status). */
	boolean isPictureCommentsPostingSupported();

	/** @return true if this social network support posting comments to a text status (commentable status). */
	boolean isUserStatusCommentsSupported();

	/**
	 * Guarded by isCommentsSupported().
	 */
	List<Comment> retrieveComments(Status status) throws SocialNetworkException, UnsupportedOperationException;

	/**
	 * Guarded by isPictureCommentsPostingSupported() for picture statuses and by
	 * isUserStatusCommentsSupported() for text statuses.
	 */
	String postComment(Status status, String text) throws SocialNetworkException, UnsupportedOperationException;
	
}
