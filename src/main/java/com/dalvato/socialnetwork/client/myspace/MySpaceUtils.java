/*
 * Runs the MySpace OAuth login in a WebView, reads tokens back out of redirect URLs, and sends
 * OAuth-signed GET, PUT, POST and raw-body POST requests. loadConfig must run first, because it
 * fills the static consumer key, secret and base URL that the getters and every signing method
 * read. Each request method builds a new CommonsHttpOAuthConsumer from the consumer credentials
 * and the caller's access token and secret. It then signs and sends the request and returns the
 * response body as a string. The Credentials helpers store the token and secret in the first two
 * slots of a Credentials object and read them back from there.
 */
package com.dalvato.socialnetwork.client.myspace;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.dalvato.app.AppConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.client.Credentials;
import com.dalvato.tools.IoUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.basic.HttpURLConnectionRequestAdapter;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Helpers for the MySpace OAuth authorization and signed requests.
 * 
 */
public class MySpaceUtils {
    public static final String URL_REDIRECT = "http://app.example/";

    public static final String URL_OAUTH_REQUEST_TOKEN = "http://api.myspace.com/request_token";
    public static final String URL_OAUTH_AUTHORIZE = "http://api.myspace.com/authorize";

    public static final String URL_OAUTH_ACCESS_TOKEN = "http://api.myspace.com/access_token";
    private static final String TAG = MySpaceUtils.class.getSimpleName() + " - ";
    /**
     * Set only by loadConfig and checked only by getConsumerKey and getConsumerSecret; the request
     * methods read the key fields directly.
     */
    private static boolean sConfigLoaded = false;
    private static String sConsumerKey;
    private static String sConsumerSecret;
    /**
     * Read timeout in milliseconds (30 s), applied only by post; no connect timeout is set
     * anywhere.
     */
    private static final int HTTP_TIME_OUT = 30000;

    public static void loadLoginPage(WebView webView, String url) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "loadLoginPage");
        }

        // clear all cookies
        CookieSyncManager.createInstance(webView.getContext());
        // Removing every stored cookie before loading the page means an earlier MySpace session in
        // the WebView cannot be reused.
        CookieManager.getInstance().removeAllCookie();

        // load the login page
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "loading login url: " + url);
        }
        webView.loadUrl(url);
    }

    public static String extractTokenFromUrl(String url, String paramName) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "extractTokenFromUrl");
        }

        String tokenStart = paramName + "=";

        // extract the MySpace's access token or verifier from the URL
        int startIndex = url.indexOf(tokenStart);
        // Returns null when the text name= appears nowhere in the URL.
        if (startIndex < 0) {
            return null;
        }
        // Everything after the first name= up to the next '&' is the value, so the verifier in
        // "?oauth_token=abc&oauth_verifier=xyz" is "xyz", and the token is "abc". The value is not
        // URL-decoded, and a parameter at the very end with nothing after '=' gives "".
        String res = url.substring(startIndex + tokenStart.length());
        if (res.contains("&")) {
            res = res.substring(0, res.indexOf("&"));
        }

        return res;
    }

    // ------ MySpace

    /**
     * 
     * @param accessToken
     * @return Return a Credentials object from this parameter
     */
    public static Credentials getCredentials(String accessToken, String accessTokenSecret) {
        // The token and secret fill the first two slots and the other five stay null, so
        // getSecretKey returns null for a Credentials object built here.
        return new Credentials(accessToken, accessTokenSecret, null, null, null, null, null);
    }

    public static String getAccessTokenKey(Credentials credentails) {
        return credentails.credentials1;
    }

    public static String getAccessTokenSecret(Credentials credentails) {
        return credentails.credentials2;
    }

    public static String getSecretKey(Credentials credentails) {
        return credentails.credentials3;
    }

    /**
     * Base URL (scheme://host[:port][/prefix]) that replaces the host of every MySpace URL, from the
     * MySpaceBaseUrl parameter; null keeps the network's own hosts.
     */
    private static String sBaseUrl;

    /**
     * Gives the URL to call for one of the MySpace URLs: the same path on the configured base URL, or
     * the URL itself when no base URL is set.
     */
    public static String getUrl(String a_DefaultUrl) {
        if (sBaseUrl == null) {
            return a_DefaultUrl;
        }
        // The search for the path starts just past "//", which skips the scheme. For the
        // request-token URL, "//" is at index 5, the search starts at 7, and the first '/' found
        // begins "/request_token", which is appended to the base URL. A URL with no path yields
        // the base URL alone.
        int pathStart = a_DefaultUrl.indexOf('/', a_DefaultUrl.indexOf("//") + 2);
        return sBaseUrl + (pathStart < 0 ? "" : a_DefaultUrl.substring(pathStart));
    }

    public static void loadConfig(ServiceParserConfig.TServiceParameters configParams) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "loadConfig");
        }

        // Each value is stored as get returns it, and sConfigLoaded becomes true even if a
        // parameter is absent.
        sConsumerKey = configParams.get("MySpaceConsumerKey");
        sConsumerSecret = configParams.get("MySpaceConsumerSecret");
        sBaseUrl = configParams.get("MySpaceBaseUrl");

        sConfigLoaded = true;
    }

    public static String getConsumerKey() {
        String res = "";
        if (!sConfigLoaded) {
            // The IllegalStateException is only logged, for its stack trace, and never thrown, so
            // callers receive "" and carry on.
            Log.e("PHONEBOOK", TAG + "loadConfig() has not been called", new IllegalStateException());
        } else {
            res = sConsumerKey;
        }
        return res;
    }

    public static String getConsumerSecret() {
        String res = "";
        if (!sConfigLoaded) {
            Log.e("PHONEBOOK", TAG + "loadConfig() has not been called", new IllegalStateException());
        } else {
            res = sConsumerSecret;
        }
        return res;
    }

    /**
     * Try to make a signed GET request
     * 
     * @throws SocialNetworkException
     */
    public String makeARequest(String request, String accessToken, String accessTokenSecret) throws SocialNetworkException {
        // Prepare a request object
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(sConsumerKey, sConsumerSecret);
        // The consumer credentials come straight from the static fields, so a call made before
        // loadConfig signs with null consumer values.
        consumer.setTokenWithSecret(accessToken, accessTokenSecret);

        HttpGet httpGet = new HttpGet(request);

        // sign the request
        try {
            // The request must be signed before it is executed, because signing adds the OAuth
            // authorization to the request that is then sent.
            consumer.sign(httpGet);
        } catch (OAuthMessageSignerException e) {
            throw new SocialNetworkException(e);
        } catch (OAuthExpectationFailedException e) {
            throw new SocialNetworkException(e);
        } catch (OAuthCommunicationException e) {
            throw new SocialNetworkException(e);
        }

        // send the request
        HttpClient httpClient = new DefaultHttpClient();
        String res;
        try {
            // BasicResponseHandler returns the body for status codes below 300 and throws a
            // ClientProtocolException subtype otherwise, so a non-success status also reaches the
            // caller as a SocialNetworkException.
            res = httpClient.execute(httpGet, new BasicResponseHandler());
        } catch (ClientProtocolException e) {
            throw new SocialNetworkException(e);
        } catch (IOException e) {
            throw new SocialNetworkException(e);
        }

        if (AppConfig.DEBUG) {
            // With debugging on, the full response body is written to the log.
            Log.d("PHONEBOOK", TAG + "result: " + res);
        }
        return res;
    }

    /**
     * Unlike makeARequest, this method wraps nothing: signing, transport and non-success status
     * exceptions all propagate to the caller unchanged.
     */
    public String makeAHttpPutRequest(String requestUrl, String entity, String accessToken, String accessTokenSecret) throws Exception {
        // Prepare a request object
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(sConsumerKey, sConsumerSecret);
        consumer.setTokenWithSecret(accessToken, accessTokenSecret);

        HttpPut httpPut = new HttpPut(requestUrl);
        StringEntity se = new StringEntity(entity, "UTF-8");
        // The body is sent as UTF-8 JSON, and its content type is set before signing so that the
        // signed request carries it.
        se.setContentType("application/json");
        httpPut.setEntity(se);

        // sign the request
        consumer.sign(httpPut);

        // send the request
        HttpClient httpClient = new DefaultHttpClient();

        String res = httpClient.execute(httpPut, new BasicResponseHandler());

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "result: " + res);
        }

        return res;
    }

    public String makeAHttpPostRequest(String requestUrl, String entity, String accessToken, String accessTokenSecret) throws Exception {
        // Prepare a request object
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(sConsumerKey, sConsumerSecret);
        consumer.setTokenWithSecret(accessToken, accessTokenSecret);

        HttpPost httpPost = new HttpPost(requestUrl);
        // No content type is set here, so the entity keeps the default that StringEntity gives for
        // a UTF-8 string.
        httpPost.setEntity(new StringEntity(entity, "UTF-8"));

        // sign the request
        consumer.sign(httpPost);

        // send the request
        HttpClient httpClient = new DefaultHttpClient();

        String res = httpClient.execute(httpPost, new BasicResponseHandler());

        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "result: " + res);
        }

        return res;
    }

    public String post(String url, InputStream fileData, String fileContentType, String accessToken, String accessTokenSecret)
        throws IOException, SocialNetworkException {
        String result = "";
        URL urlObj = null;

        // Prepare a request object
        CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(sConsumerKey, sConsumerSecret);
        consumer.setTokenWithSecret(accessToken, accessTokenSecret);

        try {
            urlObj = new URL(url);

            final HttpURLConnection urlConnection = (HttpURLConnection) urlObj.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            urlConnection.setRequestProperty("Content-Type", fileContentType);
            urlConnection.setReadTimeout(HTTP_TIME_OUT);

            // The whole upload is buffered in memory (the buffer starts at 1500 bytes and grows),
            // because the body is needed twice: once by the signer and once when it is written to
            // the connection.
            ByteArrayOutputStream baos = new ByteArrayOutputStream(1500);
            IoUtils.copy(fileData, baos);
            // The anonymous adapter below needs a final reference to capture.
            final ByteArrayOutputStream baos2 = baos;

            // expose the buffered body to the signer
            HttpURLConnectionRequestAdapter wrapped = new HttpURLConnectionRequestAdapter(urlConnection) {
                @Override
                public InputStream getMessagePayload() throws IOException {
                    // A new stream is returned on every call, so the signer can read the payload
                    // more than once without using up the bytes written later.
                    return new ByteArrayInputStream(baos2.toByteArray());
                }
            };

            try {
                // Signing must happen before getOutputStream, because the authorization header has
                // to be set before the connection starts sending the body.
                consumer.sign(wrapped);
            } catch (OAuthMessageSignerException e) {
                Log.e("PHONEBOOK", MySpaceUtils.TAG + "Error during the signing.", e);
                throw new SocialNetworkException(e);
            } catch (OAuthExpectationFailedException e) {
                Log.e("PHONEBOOK", MySpaceUtils.TAG + "Error during the signing.", e);
                throw new SocialNetworkException(e);
            } catch (OAuthCommunicationException e) {
                Log.e("PHONEBOOK", MySpaceUtils.TAG + "Error during the signing.", e);
                throw new SocialNetworkException(e);
            }

            OutputStream os = null;
            try {
                os = urlConnection.getOutputStream();
                os.write(baos.toByteArray());
            } catch (IOException e) {
                // The connection is dropped on a write failure, and the exception is rethrown to
                // the outer catch, which logs it and wraps it in a SocialNetworkException.
                urlConnection.disconnect();
                throw e;
            } finally {
                close(os);
            }

            // Reading the response also closes its stream through toString; an IOException raised
            // here is wrapped like the others.
            result = toString(urlConnection.getInputStream());

        } catch (IOException e) {
            Log.e("PHONEBOOK", MySpaceUtils.TAG + "Connection problem.", e);
            e.printStackTrace();
            throw new SocialNetworkException(e);
        }

        return result;
    }

    /**
     * Does nothing for null. Otherwise it calls flush by reflection when the object has a public
     * flush method and ignores any failure, then closes it and ignores an IOException.
     */
    protected static void close(final Closeable closeable) {
        if (closeable != null) {
            try {
                final Method method = closeable.getClass().getMethod("flush");
                method.invoke(closeable);

            } catch (final Exception e) {
                // can not invoke "closeable.flush();"
                /* nop */
            }

            try {
                closeable.close();
            } catch (final IOException e) {
                /* nop */
            }
        }
    }

    protected static String toString(final InputStream is) {
        Reader reader;
        try {
            // Decodes as UTF-8 and falls back to the platform default charset only if UTF-8 is
            // unsupported.
            reader = new InputStreamReader(is, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            reader = new InputStreamReader(is);
        }

        return MySpaceUtils.toString(reader);
    }

    /**
     * Get the full content of a {@link Closeable} {@link Reader} as a {@link String}.
     * 
     * @param reader
     *            The Reader
     */
    private static String toString(final Reader reader) {
        try {
            final BufferedReader br = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
            final StringBuilder builder = new StringBuilder();
            // Reads one char at a time until read returns -1, so an empty stream gives "".
            for (int c = br.read(); c != -1; c = br.read()) {
                builder.append((char) c);
            }
            return builder.toString();
        } catch (IOException ex) {
            // The IOException is rethrown unchecked, so it is not caught by the IOException
            // handler in post.
            throw new RuntimeException(ex);
        } finally {
            // The reader is always closed, which also closes the stream it wraps.
            MySpaceUtils.close(reader);
        }
    }
}
