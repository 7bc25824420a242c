/*
 * Base screen for web-based social-network sign-in: it lays out a title, a WebView and a progress
 * bar, and reacts to WebviewClientListener callbacks. Page start and finish toggle the progress
 * bar, cancel finishes with RESULT_CANCELED, and sign-up opens mUrlSignup in an external viewer.
 * Session success and session problems are only logged here. mWebviewClient is not assigned in
 * this class, yet onDestroy disposes it, so a subclass must assign it before the activity is
 * destroyed.
 */
package com.dalvato.phonebook.socialnetwork.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.client.Session;
import com.dalvato.socialnetwork.client.WebviewClient;
import com.dalvato.socialnetwork.client.WebviewClientListener;
import com.dalvato.widget_ex.ActivityTracker;

public class WebSocialNetworkConfigureBaseActivity extends ActivityTracker implements WebviewClientListener {

    private static final String TAG = WebSocialNetworkConfigureBaseActivity.class.getSimpleName() + " - ";

    /**
     * Read once in onCreate, so a subclass must set it in a field initializer or before calling
     * super.onCreate.
     */
    protected int mTitle = R.string.app_name;

    protected final Handler mHandler = new Handler();
    protected WebView mWebView;
    protected ProgressBar mProgressBar;
    protected WebviewClient mWebviewClient;

    protected TextView mTitleTextView;

    /**
     * Parsed into an ACTION_VIEW intent when the user presses sign-up, so it must hold a usable
     * address by then.
     */
    protected String mUrlSignup = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.social_network_configure_with_web);

        mWebView = (WebView) findViewById(R.id.webView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(mTitle);

    }

    @Override
    public void onUserPressedCancel() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onUserPressedCancel");
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onUserPressedSignup() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onUserPressedSignup");
        }
        // The sign-up page opens in a separate activity; this screen stays open underneath.
        final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrlSignup));
        startActivity(webIntent);

    }

    @Override
    public void onAuthGetSessionProblem(SocialNetworkException exception) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onAuthGetSessionProblem");
        }
    }

    @Override
    public void onPageStarted() {
        setProgress(true);
    }

    @Override
    public void onPageFinished() {
        setProgress(false);
    }

    @Override
    public void onSuccess(Session session) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onSuccess");
        }
    }

    @Override
    protected void onDestroy() {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "onDestroy");
        }
        // Called unconditionally, so a null mWebviewClient would throw here.
        mWebviewClient.dispose();
        super.onDestroy();
    }

    protected void setProgress(boolean progress) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "setProgress " + progress);
        }
        mProgressBar.setVisibility(progress ? View.VISIBLE : View.GONE);
    }

}
