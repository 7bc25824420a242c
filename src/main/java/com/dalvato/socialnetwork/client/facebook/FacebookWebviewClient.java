package com.dalvato.socialnetwork.client.facebook;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.socialnetwork.client.SocialNetworkFriend;
import com.dalvato.tools.LowPriorityThread;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * Extends the supplied WebView to display a simple browser that logs the user
 * in on FB, and retrieves an access token and the user uid.
 * Handles dismiss logic (i.e. user successfully logged in, user pressed Cancel
 * ...).
 * <p>
 * To use this class, instantiate a WebView and a FacebookWebviewClientListener,
 * then pass them to the constructor.
 */
public class FacebookWebviewClient extends WebViewClient {

	/**
	 * Log lines concatenate this prefix with the message under the shared "PHONEBOOK" tag, so the
	 * class name appears in each message.
	 */
	private static final String TAG =
		FacebookWebviewClient.class.getSimpleName() + " - ";

    /**
     * Set to null only by dispose(). Every callback and the token thread check it first, so
     * nothing is reported after dispose().
     */
    private FacebookWebviewClientListener mFacebookWebviewClientListener;

    /**
     * When true, onPageFinished(...) does not notify the listener (set while
     * the user is being logged in).
     */
    private boolean mDoNotNotifyPageFinished;

    public FacebookWebviewClient(final WebView webView,
    		final FacebookWebviewClientListener facebookWebviewClientListener) {
        super();
        mFacebookWebviewClientListener = facebookWebviewClientListener;

        // Needed so the javascript: URL injected in onPageFinished(...) can run on each page.
        webView.getSettings().setJavaScriptEnabled(true);

        // Prevents the fake, i.e. click on "disabled" button, form from
        // appearing...
        webView.getSettings().setSavePassword(false);

        // Remove the right scrollbar which adds a stripe of white space on the
        // right of the FacebookDialog...
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Page-finished events reach the listener until a login success redirect is seen.
        mDoNotNotifyPageFinished = false;
    }

	@Override
    public boolean shouldOverrideUrlLoading(final WebView view,
    		final String url) {
		boolean result;
        // Returning true means the WebView does not load the URL, so with no listener every
        // navigation is blocked.
        if (mFacebookWebviewClientListener == null) {
            // If FPL is null, then nothing happens...
            result = true;
        } else {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "shouldOverrideUrlLoading url=" + url);
            // A login_success redirect with error_reason is treated as Cancel and is never loaded.
            if (url.startsWith("http://www.facebook.com/connect/login_success.html")
                    && url.contains("error_reason")) {
                // User pressed Cancel
                if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "user pressed Cancel on the login page, or in the prompt permissions page");
                mFacebookWebviewClientListener.onUserPressedCancel();
                result = true;
            } else if (url.contains("/r.php") || url.contains("/reset.php") || url.contains("/application.php")) {
            	// User pressed on the "Sign up for Facebook", "Forget your
            	// password", or "What's on your mind ?" link
            	mFacebookWebviewClientListener.onUserPressedExternalLink(url);
            	result = true;
            } else {
            	// Any other URL falls back to the default handling.
            	result = super.shouldOverrideUrlLoading(view, url);
            }
        }
        return result;
    }

    @Override
    public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        if (mFacebookWebviewClientListener != null) {
            if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onPageStarted url=" + url);
            mFacebookWebviewClientListener.onPageStarted();
            // Success is tested before Cancel, so a redirect containing both "code" and
            // "error_reason" is handled as a success.
            if (url.startsWith("http://www.facebook.com/connect/login_success.html")
            		&& url.contains("code")) {
                // If just logged in successfully...
                if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Login successful");

                // The placeholder page fires its own page events. The flag set next keeps its
                // onPageFinished from reaching the listener. Only the Cancel branch below clears
                // the flag; the worker thread never does.
                view.loadData(view.getContext().getString(R.string.socialnetwork_pleaseWait),
                        "text/html", "iso-8859-1");
                mDoNotNotifyPageFinished = true;

                final String tmpCode = FacebookUtils.extractTokenFromLoginSuccessUrl(url);
                // Only the presence of the code is logged, never its value. A null code is still
                // passed to the token exchange.
                if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "code received=" + (tmpCode != null));

                // Network calls run off the UI thread, so onReceivedError() and onSuccess(...)
                // from here arrive on this worker thread.
                final Thread accessTokenThread = new LowPriorityThread() {
                    @Override
                    public void run() {
                        final String applicationId = FacebookUtils.getDefaultApplicationId();
                        final String applicationSecret = FacebookUtils.getDefaultApplicationSecret();
                        final FacebookClient facebookClient = new FacebookClient();

                        // Get the OAuth Access Token...
                        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Retrieving OAuth access token");
                        String oauthAccessToken = null;
                        try {
                            // The redirect URI given to the exchange is the same login_success URL
                            // that is matched above.
                            oauthAccessToken = facebookClient.retrieveOauthAccessToken(applicationId, applicationSecret, tmpCode, "http://www.facebook.com/connect/login_success.html");
                        } catch (ClientProtocolException e) {
                        	Log.e("PHONEBOOK", TAG + "could not retrieve OAuth access token", e);
                        } catch (IOException e) {
                        	Log.e("PHONEBOOK", TAG + "could not retrieve OAuth access token", e);
                        }
                        // The steps run in order and stop at the first failure. This thread
                        // therefore reports either one onReceivedError() or one onSuccess(...).
                        if (oauthAccessToken == null) {
                            Log.e("PHONEBOOK", TAG + "oauthAccessToken=null");
                            // Checked again because dispose() may clear the listener while the
                            // network calls run.
                            final FacebookWebviewClientListener listener = mFacebookWebviewClientListener;
                            if (listener != null) {
                                listener.onReceivedError();
                            }
                            return;
                        }

                        // Get the logged-in user id...
                        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Retrieving user id");
                        String currentUserId = null;
                        try {
                            currentUserId = facebookClient.callUsersGetLoggedInUser();
                    	} catch (FacebookException e) {
                    		Log.e("PHONEBOOK", TAG + "could not retrieve current user id", e);
                    	} catch (IOException e) {
                    		Log.e("PHONEBOOK", TAG + "could not retrieve current user id", e);
                    	}
                        if (currentUserId == null) {
                            Log.e("PHONEBOOK", TAG + "userId=null");
                            final FacebookWebviewClientListener listener = mFacebookWebviewClientListener;
                            if (listener != null) {
                                listener.onReceivedError();
                            }
                            return;
                        }

                        // Get the logged-in user info...
                        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Retrieving user info");
                        SocialNetworkFriend user = null;
                        try {
                            user = facebookClient.callGetUser();
                    	} catch (FacebookException e) {
                    		Log.e("PHONEBOOK", TAG + "could not retrieve current user", e);
                    	} catch (IOException e) {
                    		Log.e("PHONEBOOK", TAG + "could not retrieve current user", e);
                    	}
                        if (user == null) {
                            Log.e("PHONEBOOK", TAG + "user=null");
                            final FacebookWebviewClientListener listener = mFacebookWebviewClientListener;
                            if (listener != null) {
                                listener.onReceivedError();
                            }
                            return;
                        }

                        // The credentials are built from the token, the fetched user and
                        // FacebookUtils.getDefaultId(). currentUserId only gates this step.
                        final Credentials facebookCredentials
                        	= FacebookUtils.getCredentials(oauthAccessToken, user, FacebookUtils.getDefaultId());
                        final FacebookWebviewClientListener listener = mFacebookWebviewClientListener;
                        if (listener != null) {
                            listener.onSuccess(facebookCredentials);
                        }
                    }
                };
                accessTokenThread.start();
            } else if (url.startsWith("http://www.facebook.com/connect/login_success.html")
            		&& url.contains("error_reason")) {
                // A Cancel redirect re-enables page-finished notifications.
                mDoNotNotifyPageFinished = false;
                // ... (called also in FacebookWebviewClient.shouldOverrideUrlLoading(...))
                if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "user pressed Cancel on the login page, or in the prompt permissions page");
                // The listener is non-null here because of the check above.
                mFacebookWebviewClientListener.onUserPressedCancel();
            }
        }
    }

    /**
     * The script runs after every page, including the please-wait placeholder, even with no
     * listener.
     */
    @Override
    public void onPageFinished(final WebView view, final String url) {
        // Enlarges the height and font size of all password inputs...
        view.loadUrl("javascript:var inputCollection = document.getElementsByTagName(\"input\");"
                + "for (var i = 0; i < inputCollection.length; i++) {"
                + "    if (inputCollection[i].type == 'password') {"
                + "        inputCollection[i].style.height = '32px';"
                + "        inputCollection[i].style.fontSize = '16px';"
                + "    }"
                + "}");

        // Do not invoke on FPL.onPageFinished(...) if we are currently logging
        // the user in...
        if (mFacebookWebviewClientListener != null && !mDoNotNotifyPageFinished) {
            mFacebookWebviewClientListener.onPageFinished();
        }
    }

    /**
     * Load errors use the same listener callback as login failures, so the listener cannot tell
     * them apart.
     */
    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description,
            final String failingUrl) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onReceivedError errorCode=" + errorCode
                + " description=" + description + " failingUrl=" + failingUrl);
        // Warn
        if (mFacebookWebviewClientListener != null) {
            mFacebookWebviewClientListener.onReceivedError();
        }
    }

    /**
     * This is to be called from the owner when the owner is to be not used
     * anymore (ex: on its onStop()).
     */
    public void dispose() {
        // A running token thread still finishes its network calls but makes no callbacks
        // afterwards.
        mFacebookWebviewClientListener = null;
    }
}
