package com.dalvato.socialnetwork.client;

import com.dalvato.socialnetwork.SocialNetworkException;

/**
 * WebviewClient itself calls only onPageFinished; it makes none of the other callbacks.
 */
public interface WebviewClientListener {
	
	// ====================================================================================================================================
	// public methods (interface mandatory)
	
	void onSuccess(Session session);
	
	void onAuthGetSessionProblem(SocialNetworkException e);
	
	void onUserPressedCancel();
	
	void onUserPressedSignup();

	void onPageStarted();

	/** Called by the {@link WebviewClient} when a page has finished loading. */
	void onPageFinished();
	
}
