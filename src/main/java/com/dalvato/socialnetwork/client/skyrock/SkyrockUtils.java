package com.dalvato.socialnetwork.client.skyrock;

import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.socialnetwork.InvalidCredentialsSocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.client.Credentials;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Common utilities for Sky Rock workflow.
 */
public class SkyrockUtils {

    /** Tag for trace. @{ */
    private static final String TAG = SkyrockUtils.class.getSimpleName() + " - ";

    /**
     * Base URL (scheme://host[:port][/prefix]) that replaces the host of the Skyrock API URL, from the
     * SkyrockBaseUrl parameter; null keeps the network's own host.
     */
    private static String sBaseUrl;

    /**
     * Reads the Skyrock parameters (only the base URL: Skyrock needs no consumer key).
     */
    public static void loadConfig(ServiceParserConfig.TServiceParameters configParams) {
        sBaseUrl = configParams.get("SkyrockBaseUrl");
    }

    /**
     * Gives the URL to call for the Skyrock URL: the same path on the configured base URL, or
     * the URL itself when no base URL is set.
     */
    public static String getUrl(String a_DefaultUrl) {
        if (sBaseUrl == null) {
            return a_DefaultUrl;
        }
        int pathStart = a_DefaultUrl.indexOf('/', a_DefaultUrl.indexOf("//") + 2);
        return sBaseUrl + (pathStart < 0 ? "" : a_DefaultUrl.substring(pathStart));
    }
    /** @} */

    /** Skyrock XML parser class object. */
    private final SkyrockXmlParser mSkyrockXmlParser = new SkyrockXmlParser();

    /** Authentication failure codes. */
    Integer[] authExpiredCode = { 700, 701, 703, 902, 800};

    /** Network errors or failures. */
    Integer[] networkExceptionCode = { 903, 702, 805, 100, 101, 801, 803, 804, 900, 901};

    /**
     * Create credentials holding the session key to be saved.
     *
     * @param sessionKey The session key.
     * @return the credentials.
     */
    public static Credentials getCredentials(String sessionKey) {
        return new Credentials(sessionKey, null, null, null, null, null, null);
    }

    /**
     * Gets the session key from the credentials object.
     *
     * @param credentials The credentials object to use
     * @return Returns the session key held in the Credentials object, or null if no key is found
     */
    public static String getSessionKey(Credentials credentials) {
        return credentials.credentials1;
    }

    /**
     * Carry out an HTTP post request to the given url with the given parameters.
     *
     * @param request Url of the request.
     * @param method Name of the method.
     * @param paramMap an array of parameters
     * @return a string representation of the result of the post, or null if a network failure occurs.
     * @throws SocialNetworkException if a fault is returned or authentication is failed.
     */
    public String makeAPostRequest(String request, String method, Map<String, String> paramMap)
            throws SocialNetworkException {
        String res = null;
        int failureCode = 0;
        String failureText = null;
        // Do the request
        try {
            // Create HttpPost object
            HttpPost httpPost = new HttpPost(request);

            StringEntity entity = new StringEntity(getRequestString(method, paramMap), "utf-8");

            httpPost.setEntity(entity);

            // Get the server response
            HttpClient httpClient = new DefaultHttpClient();
            try {
                res = httpClient.execute(httpPost, new BasicResponseHandler());
            } finally {
                httpClient.getConnectionManager().shutdown();
            }

            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "result: " + res);
            }

            Map<String, String> exceptionMap = mSkyrockXmlParser.getExceptions(res);
            if (exceptionMap != null && !exceptionMap.isEmpty()) {
                String faultCode = exceptionMap.keySet().iterator().next();
                if (faultCode != null && faultCode.trim().length() > 0) {
                    failureCode = Integer.parseInt(faultCode);
                }
                failureText = exceptionMap.get(faultCode);
            }
        } catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "Request error.", e);
            e.printStackTrace();
        }

        if (Arrays.asList(authExpiredCode).contains(failureCode)) {
            throw new InvalidCredentialsSocialNetworkException(new Throwable(failureText));
        } else if (Arrays.asList(networkExceptionCode).contains(failureCode)) {
            throw new SocialNetworkException(failureText);
        } 
        else if(failureCode>0){
            throw new SocialNetworkException(failureText);
        }

        return res;
    }

    /**
     * Create request string.
     *
     * @param methodName Name of the method.
     * @param paramMap Parameters.
     * @return Request string.
     * @throws IOException Exception while creating request string.
     */
    public String getRequestString(String methodName, Map<String, String> paramMap)
            throws IOException {
        StringBuffer bufffer = new StringBuffer();
        bufffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        bufffer.append("<methodCall>");
        bufffer.append("<methodName>");
        bufffer.append(methodName);
        bufffer.append("</methodName>");
        bufffer.append("<params>");
        if (paramMap != null && !paramMap.isEmpty()) {
            Set<String> keys = paramMap.keySet();
            Iterator<String> keyIterator = keys.iterator();
            String key;
            while (keyIterator.hasNext()) {
                key = keyIterator.next();
                bufffer.append("<param>");
                bufffer.append("<name>");
                bufffer.append(key);
                bufffer.append("</name>");
                bufffer.append("<value>");
                // Escape markup characters so values cannot break the XML request
                String value = paramMap.get(key);
                bufffer.append(value == null ? "" : TextUtils.htmlEncode(value));
                bufffer.append("</value>");
                bufffer.append("</param>");
            }
        }
        bufffer.append("</params>");
        bufffer.append("</methodCall>");
        String res = bufffer.toString();
         if (AppConfig.DEBUG) {
             Log.d("PHONEBOOK", TAG + "getRequestString: " + methodName);
         }
         return res;
    }
}
