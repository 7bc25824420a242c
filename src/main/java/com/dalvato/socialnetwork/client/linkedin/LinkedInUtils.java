package com.dalvato.socialnetwork.client.linkedin;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.dalvato.app.AppConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.socialnetwork.client.Credentials;

import java.io.IOException;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Common utils used by LinkedIn app
 */
public class LinkedInUtils {
    private static final String TAG = LinkedInUtils.class.getSimpleName() + " - ";  //$NON-NLS-1$

    /**
     * The server redirects to this url on successful login.
     */
    public static final String URL_REDIRECT = "http://app-callback.example/";  //$NON-NLS-1$

    // URL of the provider's OAuth endpoints
    public static final String URL_OAUTH_REQUEST_TOKEN = "https://api.linkedin.com/uas/oauth/requestToken";  //$NON-NLS-1$
    public static final String URL_OAUTH_AUTHORIZE = "https://api.linkedin.com/uas/oauth/authorize";  //$NON-NLS-1$
    public static final String URL_OAUTH_ACCESS_TOKEN = "https://api.linkedin.com/uas/oauth/accessToken";  //$NON-NLS-1$

    // Consumer key and consumer secret, read from the service configuration
    private static String sConsumerKey;
    private static String sConsumerSecret;

    /**
     * Set only by loadConfig. Until then the getters log an IllegalStateException trace and return
     * an empty string.
     */
    private static boolean sConfigLoaded = false;

    /**
     * Base URL (scheme://host[:port][/prefix]) that replaces the host of every LinkedIn URL, from the
     * LinkedInBaseUrl parameter; null keeps the network's own hosts.
     */
    private static String sBaseUrl;

    /**
     * Gives the URL to call for one of the LinkedIn URLs: the same path on the configured base URL, or
     * the URL itself when no base URL is set.
     */
    public static String getUrl(String a_DefaultUrl) {
        if (sBaseUrl == null) {
            return a_DefaultUrl;
        }
        int pathStart = a_DefaultUrl.indexOf('/', a_DefaultUrl.indexOf("//") + 2);
        return sBaseUrl + (pathStart < 0 ? "" : a_DefaultUrl.substring(pathStart));
    }

    /**
     * Loads loginUrl into webview, and clears cookie
     *
     * @param webView
     * @param loginUrl
     */
    public static void loadLoginPage(WebView webView, String loginUrl) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "loadLoginPage");  //$NON-NLS-1$

        // The sync manager exists before the cookie manager is touched. Removing all cookies keeps
        // the login page from resuming an earlier session.
        CookieSyncManager.createInstance(webView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "loading login url: " + loginUrl);  //$NON-NLS-1$ //$NON-NLS-2$
        webView.loadUrl(loginUrl);
    }

    /**
     * make a request to LinkedIn
     *
     * @param request
     * @param accessToken
     * @param secretToken
     *
     * @return source of the website's info
     *
     * @throws Exception
     */
    public String makeARequest(String request, String accessToken,
            String secretToken) throws Exception {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "makeARequest " + request);  //$NON-NLS-1$ //$NON-NLS-2$

        // Built from the static key and secret directly, without the loaded check the getters
        // make, so loadConfig must have run before any request.
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
                sConsumerKey, sConsumerSecret);

        consumer.setTokenWithSecret(accessToken, secretToken);

        HttpGet get = new HttpGet(request);

        // Signing adds the OAuth header for this exact URL and token pair. It must follow
        // setTokenWithSecret and come after any change to the request.
        consumer.sign(get);

        HttpClient client = new DefaultHttpClient();
        HttpResponse response = client.execute(get);

        //extract response
        final int status = response.getStatusLine().getStatusCode();
        final HttpEntity entity = response.getEntity();
        // The body is read before the status check so it is logged even for errors. A response
        // without an entity gives null.
        final String result = (entity==null) ? null : EntityUtils.toString(entity);

        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "status=" + status + " result:\n" + result);  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

        // Only 2xx returns the body. Any other status, such as 401 or 302, throws an IOException
        // carrying the status line, and the body is dropped.
        if (status >= 200 && status < 300) {
            return result;
        } else {
            throw new IOException("HttpResponse status=" + response.getStatusLine());  //$NON-NLS-1$
        }
    }

    /**
     * use LinkedIn api to make a put request
     *
     * @param requestUrl
     * @param body
     * @param accessToken
     * @param secretToken
     * @return
     * @throws Exception
     */
    public String makeAHttpPutRequest(String requestUrl, String body,
            String accessToken, String secretToken) throws Exception {
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
                sConsumerKey, sConsumerSecret);

        consumer.setTokenWithSecret(accessToken, secretToken);

        HttpPut put = new HttpPut(requestUrl);
        // The UTF-8 body is attached before signing, so the signed request is the one sent.
        put.setEntity(new StringEntity(body, "UTF-8"));  //$NON-NLS-1$

        consumer.sign(put);
        HttpClient client = new DefaultHttpClient();

        // BasicResponseHandler throws HttpResponseException for status 300 or above and otherwise
        // returns the body as a string.
        String result = client.execute(put, new BasicResponseHandler());
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "result: " + result);  //$NON-NLS-1$ //$NON-NLS-2$

        return result;
    }

    /**
     * use LinkedIn api to make a post request
     *
     * @param requestUrl
     * @param body
     * @param accessToken
     * @param secretToken
     * @return
     * @throws Exception
     */
    public String makeAHttpPostRequest(String requestUrl, String body, String accessToken, String secretToken) throws Exception {
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(
                sConsumerKey, sConsumerSecret);

        consumer.setTokenWithSecret(accessToken, secretToken);

        HttpPost post = new HttpPost(requestUrl);
        post.setEntity(new StringEntity(body, "UTF-8"));  //$NON-NLS-1$

        consumer.sign(post);
        HttpClient client = new DefaultHttpClient();
        String result = client.execute(post, new BasicResponseHandler());

        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "result: " + result);  //$NON-NLS-1$ //$NON-NLS-2$

        return result;
    }

    /**
     * extract the token, or verifier, from the given URL
     *
     * @return
     */
    public static String extractTokenFromUrl(String url, String tokenName) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "extractTokenFromUrl");  //$NON-NLS-1$

        String res="";
        String token = tokenName+"=";  //$NON-NLS-1$

        // Takes the text after the first occurrence of name= up to the next & or the end, left as
        // it appears in the URL. For example, ?oauth_token=ab&oauth_verifier=cd with
        // oauth_verifier gives cd.
        int init_oauth_token = url.indexOf(token);
        if (init_oauth_token < 0) {
            return res;
        }
        res = url.substring(init_oauth_token+token.length());

        //If there is other tags:
        if (res.contains("&")) {
            res=res.substring(0, res.indexOf("&"));
        }

        return res;
    }

    public static Credentials getCredentials(String accessToken, String secretToken) {
        // Only the first two slots are filled: credentials1 holds the access token and
        // credentials2 its secret. credentials3, read by getSecretKey, stays null for credentials
        // built here.
        return new Credentials(accessToken, secretToken, null, null, null, null, null);
    }

    public static String getAccessTokenKey(Credentials credentials) {
        return credentials.credentials1;
    }

    public static String getAccessTokenSecret(Credentials credentials) {
        return credentials.credentials2;
    }

    public static String getSecretKey(Credentials credentials) {
        return credentials.credentials3;
    }


    /**
     * Loads the consumer key and secret from the service configuration
     *
     * @param configParams
     */
    public static void loadConfig(ServiceParserConfig.TServiceParameters configParams) {
        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "loadConfig");  //$NON-NLS-1$

        sConsumerKey = configParams.get("LinkedInConsumerKey");  //$NON-NLS-1$
        sConsumerSecret = configParams.get("LinkedInConsumerSecret");  //$NON-NLS-1$
        sBaseUrl = configParams.get("LinkedInBaseUrl");  //$NON-NLS-1$
        // The flag is set whatever values the configuration returned.
        sConfigLoaded = true;
    }

    /**
     * @return consumer key to be used for LinkedIn app
     */
    public static String getConsumerKey() {
        if (!sConfigLoaded) {
            Log.e("PHONEBOOK", TAG + "loadConfig() has not been called", new IllegalStateException());  //$NON-NLS-1$
            return ""; //$NON-NLS-1$
        }
        return sConsumerKey;
    }

    /**
     * @return consumer secret to be used for LinkedIn app
     */
    public static String getConsumerSecret() {
        if (!sConfigLoaded) {
            Log.e("PHONEBOOK", TAG + "loadConfig() has not been called", new IllegalStateException());  //$NON-NLS-1$
            return ""; //$NON-NLS-1$
        }
        return sConsumerSecret;
    }
}
