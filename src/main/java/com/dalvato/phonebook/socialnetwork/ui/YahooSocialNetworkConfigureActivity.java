/*
 * Runs Yahoo's OAuth login inside a WebView and stores the resulting credentials as a new or
 * updated social network account. onCreate builds a signpost provider and consumer, then starts
 * LoadLoginUrlAsyncTask, which fetches a request token off the main thread and loads the returned
 * authorize URL. The WebViewClient watches page starts for the redirect URL, takes the verifier
 * from it, and a second background task exchanges it for an access token. That task must use the
 * same provider and consumer, since the consumer holds the request token between the two steps.
 * The account URI in the launching intent chooses between updating that account and creating one,
 * and a failure at either network step shows a retry dialog.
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
import com.dalvato.socialnetwork.client.yahoo.YahooUtils;
import com.dalvato.socialnetwork.oauth.OauthUtils;
import com.dalvato.widget_ex.ActivityTracker;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.http.HttpParameters;

public class YahooSocialNetworkConfigureActivity extends ActivityTracker {

    /** tag for log traces */
    private static final String TAG = YahooSocialNetworkConfigureActivity.class.getSimpleName() + " - ";

    /**
     * Id of the only dialog this activity builds; both the request-token task and the access-token
     * task show it when they end without a result.
     */
    private static final int DIALOG_ERROR_NETWORK = 0;

    private SocialNetworkService mSocialNetWorkService;

    private SocialNetworkAccess mSocialNetWorkAccess;

    /**
     * Kept in fields because the request token that retrieveRequestToken sets on the consumer must
     * still be there when retrieveAccessToken runs after the redirect.
     */
    private OAuthProvider mProvider;

    private OAuthConsumer mConsumer;

    protected WebView mWebView;

    protected ProgressBar mProgressBar;

    protected final Handler mHandler = new Handler();

    private boolean mLogged = false;
    
    /**
     * Called when the YahooSocialNetworkConfigureActivity is first created.
     *
     * @param savedInstanceState Bundle that stores the previously frozen state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.social_network_configure_with_web);

        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Passwords typed into the Yahoo login form are not saved by the WebView.
        mWebView.getSettings().setSavePassword(false);
        // The client is set before anything loads so that the redirect URL is caught in
        // onPageStarted.
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setHorizontalScrollBarEnabled(true);
        mWebView.setVerticalScrollBarEnabled(true);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        ((TextView) findViewById(R.id.title)).setText(R.string.profile_yahoo);
        
        mSocialNetWorkService = SocialNetworkService.getInstance(this);
        mSocialNetWorkAccess = SocialNetworkAccess.create(this);

        mProvider = new CommonsHttpOAuthProvider(
                YahooUtils.getUrl(YahooUtils.URL_OAUTH_REQUEST_TOKEN),
                YahooUtils.getUrl(YahooUtils.URL_OAUTH_ACCESS_TOKEN),
                YahooUtils.getUrl(YahooUtils.URL_OAUTH_AUTHORIZE)
                );
        mConsumer = new CommonsHttpOAuthConsumer(
                YahooUtils.getConsumerKey(),
                YahooUtils.getConsumerSecret()
                );

        // Runs once per creation; later attempts come only from the retry button of the error
        // dialog.
        new LoadLoginUrlAsyncTask().execute();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case DIALOG_ERROR_NETWORK:
                builder.setTitle(R.string.sn_dialog_error_title);
                builder.setMessage(R.string.sn_dialog_error_message);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                // Retry always restarts from a fresh request token, even when it was the
                // access-token exchange that failed.
                builder.setPositiveButton(R.string.button_retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // retry
                        new LoadLoginUrlAsyncTask().execute();
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        /* User clicked cancel*/
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
                break;
        }
        return builder.create();
    }

    private final WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URL loading will override when signup URL requested.
            if (url.contains("join") || url.contains("register")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onPageFinished url=" + url);

            // URLs starting with data: are skipped, which keeps the progress bar showing while a
            // please-wait placeholder loaded through loadData is on screen.
            if (!url.startsWith("data:")) {
                setProgress(false);

                // enlarge the password input fields
                view.loadUrl("javascript:"
                    + "var inputCollection = document.getElementsByTagName(\"input\");"
                    + "for (var i = 0; i < inputCollection.length; i++) {"
                    + "    if (inputCollection[i].type == 'password') {"
                    + "        inputCollection[i].style.height = '32px';"
                    + "        inputCollection[i].style.fontSize = '16px';"
                    + "    }"
                    + "}");
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onPageStarted url=" + url);

            // Every page start shows the bar; it is hidden again by onPageFinished or by the
            // access-token task.
            setProgress(true);

            if (url.startsWith(YahooUtils.getRedirectUrl())) {
                // extract the OAuth verifier from the redirect URL
                view.loadData(view.getContext().getString(R.string.socialnetwork_pleaseWait), "text/html",
                        "iso-8859-1");
                final String oauthVerifier = OauthUtils.extractOauthVerifierFromUrl(url);
                if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "mOauthVerifier=" + oauthVerifier);
                // A redirect without a verifier is treated as the user declining access.
                if (oauthVerifier == null) {
                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Canceled by user, finishing");
                    setResult(RESULT_CANCELED);
                    finish();
                } else {
                    // create a new SocialNetwork account or update the specified one
                    new AsyncTask<Void, Void, Uri>() {
                        @Override
                        protected void onPreExecute() {
                            setProgress(true);
                        }
                        @Override
                        protected Uri doInBackground(Void... params) {
                            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "calling retrieveAccessToken");
                            try {
                                mProvider
                                        .retrieveAccessToken(mConsumer, oauthVerifier);
                            } catch (Exception e) {
                                Log.e("PHONEBOOK", TAG + "Cannot retrieve access token", e);
                                return null;
                            }
                            
                            String guid = null;
                            String session_handle = null;
                            String token_expiry = null;
                            
                            // Yahoo sends its own parameters beside the token; first() takes the
                            // first value of each, and any missing one stays null and is passed to
                            // getCredentials as null.
                            HttpParameters respParams = mProvider.getResponseParameters();
                            if (respParams.containsKey("xoauth_yahoo_guid")) {
                                guid = respParams.get("xoauth_yahoo_guid").first();
                            }
                            if (respParams.containsKey("oauth_session_handle")) {
                                session_handle = respParams.get("oauth_session_handle").first();
                            }
                            if (respParams.containsKey("oauth_expires_in")) {
                                token_expiry = respParams.get("oauth_expires_in").first();
                            }
                            
                            // After a successful exchange the consumer holds the access token and
                            // secret in place of the request token.
                            final String accessToken = mConsumer.getToken();
                            final String accessTokenSecret = mConsumer.getTokenSecret();
                            final Credentials credentials = YahooUtils.getCredentials(
                                    accessToken,
                                    accessTokenSecret,
                                    token_expiry,
                                    guid,
                                    session_handle
                                    );

                            // A data URI on the launching intent names an existing account; that
                            // path returns the same URI without refreshing the user.
                            Uri updateAccountUri = getIntent().getData();
                            if (updateAccountUri != null) {
                                if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "updating account");
                                mSocialNetWorkService.updateAccount(updateAccountUri, credentials);
                            } else {
                                if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "creating account");
                                // The created URI is returned only if refreshUser succeeds, which
                                // checks the new credentials at once; otherwise null reaches
                                // onPostExecute and the error dialog is shown.
                                Uri createdAccountUri = mSocialNetWorkAccess.createAccount(SocialNetworkType.YAHOO, credentials);
                                try {
                                    mSocialNetWorkService.refreshUser(createdAccountUri, true);
                                    updateAccountUri = createdAccountUri;
                                } catch (SocialNetworkException e) {
                                    Log.e("PHONEBOOK", TAG + "Cannot refresh user after account creation ("
                                            + createdAccountUri + ")", e);
                                    // Something went wrong, delete the account and request
                                    // credentials again.
                                    mSocialNetWorkAccess.deleteAccount(createdAccountUri);
                                    updateAccountUri = null;
                                }

                            }
                            return updateAccountUri;
                        }

                        @Override
                        protected void onPostExecute(Uri result) {
                            // While paused, an error is dropped (no dialog is shown); an account
                            // is still returned and the activity finishes.
                            if (result != null || !isPaused()) {
                                setProgress(false);
                                if (result == null) {
                                    showDialog(DIALOG_ERROR_NETWORK);
                                } else {
                                    // A caller that passed an account already knows its URI, so
                                    // only the new-account case returns the URI as result data.
                                    final Uri updateAccountUri = getIntent().getData();
                                    if (updateAccountUri != null) {
                                        setResult(RESULT_OK);
                                    } else {
                                        setResult(RESULT_OK, new Intent().setData(result));
                                    }
                                    mLogged = true;
                                    finish();
                                }
                            }
                        }
                    }.execute();
                }
            }
        }
    };

    private class LoadLoginUrlAsyncTask extends AsyncTask<Void, Void, String> {

        protected void onPreExecute() {
            setProgress(true);
            mWebView.loadData(getString(R.string.socialnetwork_pleaseWait), "text/html", "iso-8859-1");
        }

        protected String doInBackground(Void... args) {

            String authUrl = null;
            try {
                authUrl = mProvider
                        .retrieveRequestToken(mConsumer, YahooUtils.getRedirectUrl());
                if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "authUrl=" + authUrl);
            } catch (Exception e) {
                Log.w("PHONEBOOK", TAG + "retrieveRequestToken failed", e);
            }
            return authUrl;
        }

        protected void onPostExecute(final String result) {
            // A result arriving while paused is kept and applied on resume.
            if (!isPaused()) {
                // The bar stays visible while the authorize page loads, until onPageFinished hides
                // it.
                setProgress(true);
                if (result == null) {
                    showDialog(DIALOG_ERROR_NETWORK);
                } else {
                    mWebView.loadUrl(result);
                }
            } else {
                // Calling onPostExecute again from the Runnable repeats the pause check, so the
                // result is applied only once the activity is no longer paused.
                applyOnResume(new Runnable() {
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
     */
    protected void setProgress(boolean progress) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "setProgress " + progress);
        mProgressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
    }

}
