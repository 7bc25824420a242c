/*
 * Runs the OAuth sign-in for a MySpace account inside a WebView and stores the resulting
 * credentials. onCreate builds the provider and consumer and starts LoadLoginUrlAsyncTask, which
 * fetches a request token off the main thread and loads the returned authorization page. When the
 * WebView starts loading the callback URL, the web client extracts the verifier and exchanges it
 * for an access token in a second task. It then updates the account named by the intent's data
 * URI, or creates a new one. Both steps share mProvider and mConsumer, so the request token must
 * exist before the exchange. Failures show a retry dialog.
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
import com.dalvato.socialnetwork.client.myspace.HttpGetOAuthProvider;
import com.dalvato.socialnetwork.client.myspace.MySpaceSocialNetworkClient;
import com.dalvato.socialnetwork.client.myspace.MySpaceUtils;
import com.dalvato.socialnetwork.oauth.OauthUtils;
import com.dalvato.widget_ex.ActivityTracker;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

/**
 * Social network configure activity which display a webView to enter password & login
 * 
 */
public class MySpaceSocialNetworkConfigureActivity extends ActivityTracker {

	private static final String TAG = MySpaceSocialNetworkConfigureActivity.class.getSimpleName() + " - ";

	/**
	 * Id matched in onCreateDialog; shown both when the request token cannot be fetched and when
	 * the access-token step fails.
	 */
	private static final int DIALOG_ERROR_NETWORK = 0;

	/** Webview UI */
	protected WebView mWebView;

	/** Progress bar UI */
	protected ProgressBar mProgressBar;

	/** Handler */
	protected final Handler mHandler = new Handler();

	/**
	 * Used to update an existing account with new credentials and to refresh the user of a newly
	 * created one.
	 */
	private SocialNetworkService mSocialNetWorkService;
	/**
	 * Creates the new account row, and deletes it again if refreshing its user fails.
	 */
	private SocialNetworkAccess mSocialNetWorkAccess;
	private MySpaceSocialNetworkClient mMySpaceSocialNetworkClient;

	/** OAuth provider */
	private OAuthProvider mProvider;
	/** OAuth consumer */
	private OAuthConsumer mConsumer;

	/** Current logging state */
	private final boolean mLogged = false;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.social_network_configure_with_web);
		mWebView = (WebView) findViewById(R.id.webView);
		// JavaScript is needed by the login page and by the script injected in onPageFinished to
		// resize password fields.
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Keeps the WebView from offering to store the typed password.
		mWebView.getSettings().setSavePassword(false);
		// The client catches the callback URL and sign-up links, so it must be set before the
		// first load in LoadLoginUrlAsyncTask.
		mWebView.setWebViewClient(mWebViewClient);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

		((TextView) findViewById(R.id.title)).setText(R.string.profile_myspace);

		mSocialNetWorkService = SocialNetworkService.getInstance(this);
		mSocialNetWorkAccess = SocialNetworkAccess.create(this);

		mProvider = new HttpGetOAuthProvider(MySpaceUtils.getUrl(MySpaceUtils.URL_OAUTH_REQUEST_TOKEN),
				MySpaceUtils.getUrl(MySpaceUtils.URL_OAUTH_ACCESS_TOKEN), MySpaceUtils.getUrl(MySpaceUtils.URL_OAUTH_AUTHORIZE));
		// The consumer keeps the request token set by retrieveRequestToken, which
		// retrieveAccessToken later needs, so both tasks must use this same instance.
		mConsumer = new CommonsHttpOAuthConsumer(MySpaceUtils.getConsumerKey(), MySpaceUtils
				.getConsumerSecret());
		
		/* Start */
		new LoadLoginUrlAsyncTask().execute();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		/* Error on network dialog */
		case DIALOG_ERROR_NETWORK:
			builder.setTitle(R.string.sn_dialog_error_title);
			builder.setMessage(R.string.sn_dialog_error_message);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			// Retry starts over from a fresh request token rather than repeating only the failed
			// step.
			builder.setPositiveButton(R.string.button_retry, new Dialog.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					new LoadLoginUrlAsyncTask().execute();
				}
			});
			builder.setNegativeButton(R.string.button_cancel, new Dialog.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Reports RESULT_CANCELED so the caller knows no account was saved.
					setResult(RESULT_CANCELED);
					finish();
				}
			});
			break;

		default:
			/* Nothing */
		}
		return builder.create();
	}

	/**
	 * Set activity progress indeterminate
	 * 
	 * @param value True to display progress
	 */
	protected void setProgress(final boolean value) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "setProgress " + value);
		}
		// GONE rather than INVISIBLE, so the bar frees its layout space while hidden.
		mProgressBar.setVisibility(value ? View.VISIBLE : View.GONE);
	}

	@SuppressWarnings("unused")
	public boolean isLogged() {
		return mLogged;
	}

	/**
	 * WebView client to override url load behavior
	 */
	private final WebViewClient mWebViewClient = new WebViewClient() {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			boolean ret;
			
			// URLs containing "join" or "register" open in the external browser; returning true
			// stops the WebView from loading them itself.
			if (url.contains("join") || url.contains("register")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				ret = true;
			} else {
				ret = super.shouldOverrideUrlLoading(view, url);
			}
			return ret;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "onPageStarted url=" + url);
			}
			setProgress(true);
			// Reaching the callback URL means the user finished the authorization page; the
			// please-wait text replaces the view's content right away.
			if (url.startsWith("http://oauth-callback.example/")) {
				view.loadData(view.getContext().getString(R.string.socialnetwork_pleaseWait),
						"text/html", "iso-8859-1");
				final String oauthVerifier = OauthUtils.extractOauthVerifierFromUrl(url);
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "mOauthVerifier=" + oauthVerifier);
				}
				
				// A callback carrying oauth_problem is treated as the user aborting, so the
				// activity closes as cancelled without attempting the token exchange.
				if (url.contains("oauth_problem=")) {
					/* Abort user login */
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "Canceled by user, finishing");
					}
					setResult(RESULT_CANCELED);
					finish();
				} else {
					new AsyncTask<Void, Void, Uri>() {

						/**
						 * {@inheritDoc}
						 */
						@Override
						protected void onPreExecute() {
							setProgress(true);
						}

						/**
						 * {@inheritDoc}
						 */
						@Override
						protected Uri doInBackground(final Void... parameter) {
							if (AppConfig.DEBUG) {
								Log.d("PHONEBOOK", TAG + "calling retrieveAccessToken");
							}
							try {
								// Trades the request token held in mConsumer plus the verifier for
								// an access token, which signpost stores back into the consumer
								// for the next lines; any failure returns null and ends in the
								// error dialog.
								mProvider.retrieveAccessToken(mConsumer, oauthVerifier);
							} catch (final Exception e) {
								Log.e("PHONEBOOK", TAG + "Cannot retrieve access token", e);
								return null;
							}

							final String accessToken = mConsumer.getToken();
							final String accessTokenSecret = mConsumer.getTokenSecret();

							final Credentials credentials = MySpaceUtils.getCredentials(
									accessToken, accessTokenSecret);

							// A data URI on the launching intent means an existing account is
							// being re-authorized; without one a new MYSPACE account is created.
							Uri uri = MySpaceSocialNetworkConfigureActivity.this.getIntent().getData();
							if (uri != null) {
								if (AppConfig.DEBUG) {
									Log.d("PHONEBOOK", TAG + "updating account");
								}
								mSocialNetWorkService.updateAccount(uri, credentials);
							} else {
								if (AppConfig.DEBUG) {
									Log.d("PHONEBOOK", TAG + "creating account");
								}
								final Uri accountUri = mSocialNetWorkAccess.createAccount(
										SocialNetworkType.MYSPACE, credentials);
								try {
									// The new account is kept only if its user can be refreshed;
									// otherwise its row is deleted and null is returned, so no
									// half-configured account remains.
									mSocialNetWorkService.refreshUser(accountUri, true);
									uri = accountUri;
								} catch (final SocialNetworkException e) {
									Log.e("PHONEBOOK", TAG
											+ "Cannot refresh user after account creation ("
											+ accountUri + ")", e);
									mSocialNetWorkAccess.deleteAccount(accountUri);
									uri = null;
								}
							}
							return uri;
						}

						/**
						 * {@inheritDoc}
						 */
						@Override
						protected void onPostExecute(final Uri result) {
							// A successful result is applied even while paused, so the caller
							// still gets the account; a failure while paused is dropped instead of
							// opening a dialog.
							if (result != null || !MySpaceSocialNetworkConfigureActivity.this.isPaused()) {
								setProgress(false);
								if (result == null) {
									showDialog(DIALOG_ERROR_NETWORK);
								} else {
									Uri uriData = MySpaceSocialNetworkConfigureActivity.this.getIntent().getData();
									if (uriData != null) {
										// Return result if account already exists
										setResult(RESULT_OK);
									} else {
										// Return result if creating new account
										setResult(RESULT_OK, new Intent().setData(result));
									}
									finish();
								}
							}
						}

					}.execute();
				}
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onPageFinished(final WebView view, final String url) {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "onPageFinished url=" + url);
			}
			// The please-wait text is loaded as a data: URL; skipping it keeps the progress bar up
			// while the token exchange runs.
			if (!url.startsWith("data:")) {
				setProgress(false);
				
				// Enlarges every password input on the loaded page to 32px high with a 16px font,
				// after each real page finishes.
				view.loadUrl("javascript:var inputCollection = document.getElementsByTagName(\"input\");"
						+ "for (var i = 0; i < inputCollection.length; i++) {"
						+ "    if (inputCollection[i].type == 'password') {"
						+ "        inputCollection[i].style.height = '32px';"
						+ "        inputCollection[i].style.fontSize = '16px';"
						+ "    }"
						+ "}");
			}
		}
	};

	/**
	 * Task that calculates OAuth login page url then redirect to it
	 */
	private class LoadLoginUrlAsyncTask extends AsyncTask<Void, Void, String> {

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPreExecute() {
			setProgress(true);
			// Placeholder text covers the view while the request token is fetched.
			mWebView.loadData(getString(R.string.socialnetwork_pleaseWait), "text/html", "iso-8859-1");
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected String doInBackground(final Void... parameter) {
			String authUrl;
			try {
				// Fetching the request token also stores it in mConsumer for the later exchange;
				// the callback URL given here is the one onPageStarted watches for.
				authUrl = mProvider.retrieveRequestToken(mConsumer, "http://oauth-callback.example/");
				// Appends the set of permissions requested on the authorization page.
				authUrl = authUrl
						+ "&myspaceid.permissions=AccessToPrivateVideosPhotos|ViewFullProfileInfo|AddPhotosAlbums|UpdateMoodStatus|ShowUpdatesFromFriends|AllowReceivingNotifications|AllowActivitiesAutoPublish";
				if (AppConfig.DEBUG) {
					Log.d("PHONEBOOK", TAG + "authUrl=" + authUrl);
				}
			} catch (final Exception e) {
				Log.w("PHONEBOOK", TAG + "retrieveRequestToken failed", e);
				// null tells onPostExecute to show the retry dialog.
				authUrl = null;
			}
			return authUrl;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onPostExecute(final String result) {
			// A result arriving while paused is kept and applied on resume.
			if (!MySpaceSocialNetworkConfigureActivity.this.isPaused()) {
				// Progress stays visible here; onPageFinished hides it once the authorization page
				// has loaded.
				setProgress(true);
				if (result == null) {
					showDialog(DIALOG_ERROR_NETWORK);
				} else {
					mWebView.loadUrl(result);
				}
			} else {
				applyOnResume(new Runnable() {
					public void run() {
						// The replay calls this same method, which checks isPaused again before
						// applying the result.
						onPostExecute(result);
					}
				});
			}
		}
	}

}
