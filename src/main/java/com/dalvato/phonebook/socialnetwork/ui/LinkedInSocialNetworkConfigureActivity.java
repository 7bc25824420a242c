/*
 * Runs an OAuth 1.0a login against LinkedIn inside a WebView, using the signpost library's
 * provider and consumer. onCreate builds both from LinkedInUtils URLs and keys and starts
 * LoadLoginUrlAsyncTask, which fetches a request token in the background and loads the returned
 * authorization URL. When the WebView starts loading the callback URL, mWebViewClient pulls out
 * the verifier and exchanges it for an access token off the UI thread. It then either updates the
 * account named by the intent's data Uri or creates, refreshes and returns a new LinkedIn account.
 * A network failure at either step shows one retry/cancel dialog, and retry restarts from a new
 * request token.
 */
package com.dalvato.phonebook.socialnetwork.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.SocialNetworkAccess;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkService;
import com.dalvato.socialnetwork.SocialNetworkType;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.linkedin.LinkedInUtils;
import com.dalvato.socialnetwork.oauth.OauthUtils;
import com.dalvato.widget_ex.ActivityTracker;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class LinkedInSocialNetworkConfigureActivity extends ActivityTracker {

	private static final String TAG = LinkedInSocialNetworkConfigureActivity.class.getSimpleName() + " - ";

	private static final int DIALOG_ERROR_NETWORK = 0;

	protected final Handler mHandler = new Handler();
	private final boolean mLogged = false;

	protected WebView mWebView;

	protected ProgressBar mProgressBar;

	private SocialNetworkService mSocialNetWorkService;

	private SocialNetworkAccess mSocialNetWorkAccess;

	/**
	 * Shared by both network steps: the consumer keeps the request token set by
	 * retrieveRequestToken, and retrieveAccessToken needs that same consumer, so neither object
	 * may be recreated between the two steps.
	 */
	private OAuthProvider mProvider;
	private OAuthConsumer mConsumer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_network_configure_with_web);

		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Keeps the WebView from offering to store the LinkedIn password.
		mWebView.getSettings().setSavePassword(false);
		mWebView.setWebViewClient(mWebViewClient);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		((TextView) findViewById(R.id.title)).setText((R.string.profile_linkedin));

		mSocialNetWorkService = SocialNetworkService.getInstance(this);
		mSocialNetWorkAccess = SocialNetworkAccess.create(this);

		mProvider = new CommonsHttpOAuthProvider(LinkedInUtils.getUrl(LinkedInUtils.URL_OAUTH_REQUEST_TOKEN),
				LinkedInUtils.getUrl(LinkedInUtils.URL_OAUTH_ACCESS_TOKEN), LinkedInUtils.getUrl(LinkedInUtils.URL_OAUTH_AUTHORIZE));
		mConsumer = new CommonsHttpOAuthConsumer(LinkedInUtils.getConsumerKey(), LinkedInUtils.getConsumerSecret());

		// Load login url
		new LoadLoginUrlAsyncTask().execute();
	}

	/**
	 * Opens sign-up links externally and handles the OAuth callback url
	 */
	private final WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			final boolean retour;

			// Loads external links in the external browser
			if (url.contains("join") || url.contains("register")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				retour = true;
			} else {
				retour = super.shouldOverrideUrlLoading(view, url);
			}

			return retour;
		};

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "onPageStarted url=" + url);
			}

			// Display progress
			setProgress(true);

			// Catching the callback as loading starts means the redirect target is never shown;
			// the please-wait text replaces it while the token exchange runs.
			if (url.startsWith("http://oauth-callback.example/")) {
				view.loadData(view.getContext().getString(R.string.socialnetwork_pleaseWait), "text/html", "iso-8859-1");

				final String oauthVerifier = OauthUtils.extractOauthVerifierFromUrl(url);
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "mOauthVerifier=" + oauthVerifier);
				}

				// With no verifier in the callback URL the activity finishes with RESULT_CANCELED,
				// and no error dialog is shown.
				if (oauthVerifier == null) {
					// canceled by user
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "Canceled by user, finishing");
					}
					setResult(RESULT_CANCELED);
					finish();
				} else {

					// call retrieveAccessToken asynchronously using network
					new AsyncTask<Void, Void, Uri>() {

						@Override
						protected void onPreExecute() {
							setProgress(true);
						}

						@Override
						protected Uri doInBackground(Void... params) {
							if (AppConfig.DEBUG) {
								Log.d("PHONEBOOK", TAG + "calling retrieveAccessToken");
							}

							try {
								// Exchanges the request token held in mConsumer plus the verifier
								// for an access token; on success signpost stores the new token
								// and secret back into mConsumer, where the next lines read them.
								mProvider.retrieveAccessToken(mConsumer, oauthVerifier);
							} catch (Exception e) {
								Log.e("PHONEBOOK", TAG + "Cannot retrieve access token", e);
								// null makes onPostExecute show the error dialog.
								return null;
							}

							final String accessToken = mConsumer.getToken();
							final String accessTokenSecret = mConsumer.getTokenSecret();

							final Credentials credentials = LinkedInUtils.getCredentials(accessToken, accessTokenSecret);

							// A data Uri present means re-authenticating that account; absent, a
							// new LINKEDIN account is created.
							Uri accountUri = getIntent().getData();
							if (accountUri != null) {
								if (AppConfig.DEBUG) {
									Log.d("PHONEBOOK", TAG + "updating account");
								}
								mSocialNetWorkService.updateAccount(accountUri, credentials);
							} else {
								if (AppConfig.DEBUG) {
									Log.d("PHONEBOOK", TAG + "creating account");
								}

								Uri createdAccountUri = mSocialNetWorkAccess.createAccount(SocialNetworkType.LINKEDIN, credentials);
								try {
									// The refresh checks the new credentials; only when it
									// succeeds does accountUri point at the new account.
									mSocialNetWorkService.refreshUser(createdAccountUri, true);
									accountUri = createdAccountUri;
								} catch (SocialNetworkException e) {
									Log.e("PHONEBOOK", TAG + "Cannot refresh user after account creation ("
											+ createdAccountUri + ")", e);
									// Cannot refresh user information, remove
									// the account

									mSocialNetWorkAccess.deleteAccount(createdAccountUri);
									// null reports this failure to onPostExecute the same way as a
									// token error.
									accountUri = null;
								}
							}
							// Returns the existing Uri on update, the new Uri on create, or null
							// on any failure.
							return accountUri;
						}

						@Override
						protected void onPostExecute(Uri result) {
							// While paused, an error is dropped (no dialog); an account is still
							// returned and the activity finishes.
							if (result != null || !isPaused()) {
								setProgress(false);
								if (result == null) {
									showDialog(DIALOG_ERROR_NETWORK);
								} else {
									// Checks the intent again because result alone cannot tell
									// update from create; the update path returns no data, the
									// create path returns the new Uri.
									Uri accountUri = getIntent().getData();
									if (accountUri != null) {
										setResult(RESULT_OK);
									} else {
										setResult(RESULT_OK, new Intent().setData(result));
									}
									finish();
								}
							}
						}
					}.execute();
				}
			}
		};

		public void onPageFinished(WebView view, String url) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "onPageFinished url=" + url);
			}

			// Skips the data: pages loaded for the please-wait text, so they neither hide the
			// progress started for the token exchange nor receive the script.
			if (!url.startsWith("data:")) {
				setProgress(false);

				// Injected script gives every password input a height of 32px and a 16px font once
				// a real page finishes loading.
				view.loadUrl("javascript:" + "var inputCollection = document.getElementsByTagName(\"input\");"
						+ "for (var i = 0; i < inputCollection.length; i++) {" + "    if (inputCollection[i].type == 'password') {"
						+ "        inputCollection[i].style.height = '32px';" + "        inputCollection[i].style.fontSize = '16px';"
						+ "    }" + "}");

			}
		}
	};

	/**
	 * First step of the flow: fetches a request token and the authorization URL on a background
	 * thread, because the signpost calls do network I/O.
	 */
	private class LoadLoginUrlAsyncTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			setProgress(true);
			mWebView.loadData(getString(R.string.socialnetwork_pleaseWait), "text/html", "iso-8859-1");
		}

		@Override
		protected String doInBackground(Void... params) {
			String authUrl;
			try {
				// This callback URL must match the prefix onPageStarted watches for, or the
				// verifier is never caught.
				authUrl = mProvider.retrieveRequestToken(mConsumer, "http://oauth-callback.example/");
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "authUrl=" + authUrl);
				}
			} catch (Exception e) {
				Log.w("PHONEBOOK", TAG + "retrieveRequestToken failed", e);
				// null reaches onPostExecute and shows the error dialog.
				authUrl = null;
			}
			return authUrl;
		}

		@Override
		protected void onPostExecute(final String result) {
			// A result arriving while paused is kept and applied on resume.
			if (!isPaused()) {
				// Progress stays on until onPageFinished for the loaded login page hides it.
				setProgress(true);
				if (result == null) {
					showDialog(DIALOG_ERROR_NETWORK);
				} else {
					mWebView.loadUrl(result);
				}
			} else {
				applyOnResume(new Runnable() {
					public void run() {
						onPostExecute(result);
					}
				});
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_ERROR_NETWORK:
			builder.setTitle(R.string.sn_dialog_error_title);
			builder.setMessage(R.string.sn_dialog_error_message);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Retry restarts the whole flow with a new request token rather than reloading
					// the WebView.
					new LoadLoginUrlAsyncTask().execute();
				}
			});
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			break;
		default:
			break;
		}

		dialog = builder.create();

		return dialog;
	}

	protected void setProgress(boolean progress) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "setProgress " + progress);
		}

		// GONE also removes the bar's space from the layout while it is hidden.
		mProgressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
	}

	public boolean isLogged() {
		return mLogged;
	}
}
