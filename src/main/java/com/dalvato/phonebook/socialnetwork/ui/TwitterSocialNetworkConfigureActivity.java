/*
 * Runs the Twitter OAuth 1.0a sign-in inside a WebView and turns the granted access token into a
 * stored account. onCreate builds the signpost provider and consumer and starts a task that
 * fetches a request token and the authorization URL, which the WebView then loads. The
 * WebViewClient watches page starts: when the browser reaches the callback URL it extracts the
 * verifier, and a second task trades it for an access token, then updates the account named by the
 * intent's data URI or creates and refreshes a new one. The provider and consumer are shared by
 * both tasks and carry the token state between them, so the exchange only works after the
 * request-token step. Network failures show a dialog that retries from the first step or cancels
 * the activity.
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
import com.dalvato.socialnetwork.client.twitter.TwitterUtils;
import com.dalvato.socialnetwork.oauth.OauthUtils;
import com.dalvato.widget_ex.ActivityTracker;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

public class TwitterSocialNetworkConfigureActivity extends ActivityTracker {

    private static final String TAG = TwitterSocialNetworkConfigureActivity.class.getSimpleName() + " - ";

    /**
     * Id passed to showDialog; onCreateDialog builds the error dialog for it.
     */
    private static final int DIALOG_ERROR_NETWORK = 0;

    protected final Handler mHandler = new Handler();
    protected WebView mWebView;
    protected ProgressBar mProgressBar;
    private OAuthProvider mProvider;
    private OAuthConsumer mConsumer;
    private SocialNetworkAccess mSocialNetWorkAccess;
    private SocialNetworkService mSocialNetWorkService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.social_network_configure_with_web);

        mWebView = (WebView) findViewById(R.id.webView);

        mWebView.getSettings().setJavaScriptEnabled(true);
        // Keeps the WebView from offering to store the password typed into the sign-in form.
        mWebView.getSettings().setSavePassword(false);
        // Must be set before any page loads so the client sees the callback URL.
        mWebView.setWebViewClient(mWebViewClient);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        TextView tv = (TextView) findViewById(R.id.title);
        tv.setText(R.string.profile_twitter);

        mSocialNetWorkService = SocialNetworkService.getInstance(this);
        mSocialNetWorkAccess = SocialNetworkAccess.create(TwitterSocialNetworkConfigureActivity.this);

        // The provider keeps the request token obtained in the first step and uses it, with the
        // consumer, when the verifier is exchanged later.
        mProvider = new CommonsHttpOAuthProvider(TwitterUtils.getUrl(TwitterUtils.URL_OAUTH_REQUEST_TOKEN),
                TwitterUtils.getUrl(TwitterUtils.URL_OAUTH_ACCESS_TOKEN), TwitterUtils.getUrl(TwitterUtils.URL_OAUTH_AUTHORIZE));
        mConsumer = new CommonsHttpOAuthConsumer(TwitterUtils.getConsumerKey(), TwitterUtils.getConsumerSecret());

        // Started from onCreate, so every newly created activity begins with a fresh token
        // request.
        new LoadLoginUrlAsyncTask().execute();

    }

    /**
     * Fetches an OAuth request token off the UI thread and yields the authorization URL, or null
     * when the request fails for any reason.
     */
    private class LoadLoginUrlAsyncTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            setProgress(true);
            // Placeholder page loaded as a data URL, so onPageFinished ignores it and the progress
            // bar stays visible while the token is fetched.
            mWebView.loadData(getString(R.string.socialnetwork_pleaseWait), "text/html", "iso-8859-1");
        }

        @Override
        protected String doInBackground(Void... params) {
            String authUrl = null;
            try {
                // Signs the request with the consumer key and secret and registers the callback
                // URL; the provider stores the returned request token for retrieveAccessToken.
                authUrl = mProvider.retrieveRequestToken(mConsumer, "http://oauth-callback.example");
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "authUrl=" + authUrl);
                }
            } catch (Exception e) {
                // Every exception is caught so a failure reaches onPostExecute as a null URL.
                Log.w("PHONEBOOK", TAG + "retrieveRequestToken failed", e);
            }
            return authUrl;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Results arriving while the activity is paused are kept and applied on resume.
            if (!isPaused()) {
                // Progress stays on while the authorization page loads; onPageFinished hides it.
                setProgress(true);

                if (result == null) {
                    // A null URL means no request token was obtained; the dialog offers retry or
                    // cancel.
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
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this once per id and reuses the built dialog afterwards, so these
        // listeners are created only once.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {

            case DIALOG_ERROR_NETWORK:

                builder.setTitle(R.string.sn_dialog_error_title);
                builder.setMessage(R.string.sn_dialog_error_message);
                builder.setIcon(android.R.drawable.ic_dialog_alert);

                builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry starts the whole flow over with a new request token.
                        new LoadLoginUrlAsyncTask().execute();
                    }
                });

                builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });

                break;

            default:
                break;
        }

        return builder.create();
    }

    private final WebViewClient mWebViewClient = new WebViewClient() {
        // Set when the authorize page starts loading and never cleared; from then on
        // onPageFinished no longer hides the bar, so it stays visible through the redirect and
        // token exchange.
        private boolean mDoNotNotifyPageFinished;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = false;
            // Links to the Twitter home page go to an external viewer, and returning true keeps
            // the WebView from loading them.
            if (url.startsWith("http://twitter.com/home") || url.startsWith("https://twitter.com/home")) {
                final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(webIntent);
                result = true;
            } else {
                result = super.shouldOverrideUrlLoading(view, url);
            }
            return result;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "onPageStarted url=" + url);
            }
            setProgress(true);

            // Exact match only: the URL with a query string or another scheme does not set the
            // flag.
            if (url.equals("https://api.twitter.com/oauth/authorize")) {
                mDoNotNotifyPageFinished = true;
            } else if (url.startsWith("http://oauth-callback.example")) {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "URL_REDIRECT");
                }

                // Replaces the callback page in the view with the please-wait text while the token
                // exchange runs.
                view.loadData(view.getContext().getString(R.string.socialnetwork_pleaseWait), "text/html",
                        "iso-8859-1");

                final String oauthVerifier = OauthUtils.extractOauthVerifierFromUrl(url);
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + "mOauthVerifier present=" + (oauthVerifier != null));
                }

                if (oauthVerifier == null) {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "Canceled by user, finishing");
                    }
                    setResult(RESULT_CANCELED);
                    finish();

                } else {
                    // Exchanges the verifier for an access token and stores the account off the UI
                    // thread, returning the account URI or null on failure.
                    new AsyncTask<Void, Void, Uri>() {

                        @Override
                        protected void onPreExecute() {
                            setProgress(true);
                        };

                        @Override
                        protected Uri doInBackground(Void... params) {
                            if (AppConfig.DEBUG) {
                                Log.d("PHONEBOOK", TAG + "calling retrieveAccessToken");
                            }
                            try {
                                // On success the provider stores the access token and secret in
                                // mConsumer, which the next two lines read.
                                mProvider.retrieveAccessToken(mConsumer, oauthVerifier);
                            } catch (Exception e) {
                                Log.e("PHONEBOOK", TAG + "Cannot retrieve access token", e);
                                return null;
                            }

                            String accessToken = mConsumer.getToken();
                            String accessTokenSecret = mConsumer.getTokenSecret();

                            // Build credentials from the access token
                            final Credentials credentials = TwitterUtils.getCredentials(accessToken, accessTokenSecret);

                            // An intent data URI names an existing account to re-authorize;
                            // without it a new Twitter account is created.
                            Uri accountUri = TwitterSocialNetworkConfigureActivity.this.getIntent().getData();
                            if (accountUri != null) {
                                if (AppConfig.DEBUG) {
                                    Log.d("PHONEBOOK", TAG + "updating account");
                                }
                                // Update credentials
                                mSocialNetWorkService.updateAccount(accountUri, credentials);

                            } else {
                                if (AppConfig.DEBUG) {
                                    Log.d("PHONEBOOK", TAG + "creating account");
                                }

                                // Create account
                                accountUri = mSocialNetWorkAccess.createAccount(SocialNetworkType.TWITTER, credentials);

                                // If refreshing the new account's user fails, the account is
                                // deleted and null is returned, so no new account is left behind
                                // without a refreshed user.
                                try {
                                    if (AppConfig.DEBUG) {
                                        Log.d("PHONEBOOK", TAG + "refreshing account.");
                                    }
                                    // Refresh user
                                    mSocialNetWorkService.refreshUser(accountUri, true);

                                } catch (SocialNetworkException e) {
                                    Log.e("PHONEBOOK", TAG + "Cannot refresh user after account creation ("
                                            + accountUri + ")", e);
                                    // On failure, remove the newly created
                                    // account

                                    mSocialNetWorkAccess.deleteAccount(accountUri);
                                    accountUri = null;
                                }

                            }
                            // For an update this is the intent's URI unchanged; the outcome of
                            // updateAccount is not checked.
                            return accountUri;
                        }

                        @Override
                        protected void onPostExecute(Uri result) {
                            // Success is applied even while paused and finishes the activity; a
                            // failure while paused shows no dialog, unlike LoadLoginUrlAsyncTask,
                            // which defers its result to resume.
                            if (result != null || !isPaused()) {
                                setProgress(false);
                                if (result == null) {
                                    showDialog(DIALOG_ERROR_NETWORK);

                                } else {
                                    // The intent decides the result shape: an updated account
                                    // returns RESULT_OK with no data, a new one returns its URI as
                                    // the result data.
                                    final Uri accountUri = getIntent().getData();
                                    
                                    if (accountUri != null) {
                                        setResult(RESULT_OK);
                                    } else {
                                        setResult(RESULT_OK, new Intent().setData(result));
                                    }
                                    finish();
                                }
                            }
                        };
                    }.execute();
                }
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "onPageFinished url=" + url);
            }
            // data: URLs are the please-wait placeholders; skipping them, and every page after the
            // authorize page, keeps the bar up while background work continues.
            if (!url.startsWith("data:") && !mDoNotNotifyPageFinished) {
                setProgress(false);
            }
        };
    };

    protected void setProgress(boolean progress) {
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        mProgressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
    }

}
