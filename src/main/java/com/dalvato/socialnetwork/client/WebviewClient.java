package com.dalvato.socialnetwork.client;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** WebviewClient listens to the status of the webpage loading. **/
public class WebviewClient extends WebViewClient {

	private static final String TAG = WebviewClient.class.getSimpleName() + " - ";

	// ====================================================================================================================================
	// data

	protected String mAuthToken;

	/**
	 * Cleared by dispose(). onPageFinished checks for null, so page events that arrive after
	 * dispose are dropped.
	 */
	protected WebviewClientListener mWebviewClientListener;

	//when true, page finished events are not forwarded to the listener
	protected boolean mDoNotNotifyPageFinished;

	// ====================================================================================================================================
	// public methods (APIs)

	public WebviewClient(final WebView webView, final WebviewClientListener webviewClientListener) {
		this.mWebviewClientListener = webviewClientListener;

		// JavaScript is on for every page this WebView loads.
		webView.getSettings().setJavaScriptEnabled(true);
		//do not let the WebView store passwords
		webView.getSettings().setSavePassword(false);

		//scrollbars drawn inside the content area
		webView.setScrollContainer(false);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Page-finished events reach the listener until a subclass sets this to true.
		this.mDoNotNotifyPageFinished = false;
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		if (this.mWebviewClientListener != null && !this.mDoNotNotifyPageFinished) {
			this.mWebviewClientListener.onPageFinished();
		}
	}

	/**
	 * Call this when the listener goes away; the WebView settings made in the constructor stay in
	 * place.
	 */
	public void dispose() {
		this.mWebviewClientListener = null;
	}

}
