package com.dalvato.socialnetwork.client.facebook;

import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.client.Credentials;

/**
 * Listener for FacebookWebviewClient.
 */
public interface FacebookWebviewClientListener {

	/**
	 * Called for every page start, before the URL is checked for success or Cancel.
	 */
	void onPageStarted();

	/**
	 * Not called while a login is being completed.
	 */
	void onPageFinished();
	
	/**
	 * The user has successfully logged in on Facebook.
	 */
	void onSuccess(Credentials facebookCredentials);

	/**
	 * Never called by FacebookWebviewClient.
	 */
	void onAuthGetSessionProblem(SocialNetworkException exception);

	void onUserPressedCancel();
	
	void onUserPressedExternalLink(String url);

	/**
	 * Called when an error occurs while loading a page or logging the user in.
	 */
	void onReceivedError();
}
