package com.dalvato.socialnetwork.client.yahoo;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.dalvato.app.AppConfig;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.socialnetwork.CredentialsExpiredSocialNetworkException;
import com.dalvato.socialnetwork.InvalidCredentialsSocialNetworkException;
import com.dalvato.socialnetwork.SocialNetworkException;
import com.dalvato.socialnetwork.client.Credentials;
import org.apache.commons.codec.binary.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SignatureException;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Builds and sends OAuth 1.0 HMAC-SHA1 signed requests to Yahoo. The consumer key and secret are
 * static and are set only by loadConfig.
 */
public class YahooUtils {
    
    private final static String TAG = YahooUtils.class.getSimpleName() + " - ";
    
    
    /**
     * These are matched as substrings of the error description in 400 and 401 responses. A match
     * means expired credentials, while any other description means invalid credentials.
     */
    protected static final String credentialsAbsentException = "Please provide valid credentials";
    protected static final String tokenExpiredException = "token_expired";
    protected static final String credentialsExpiredException = "credentials expired";
       
    // URL for authorisation
    public static final String URL_OAUTH_REQUEST_TOKEN = "https://api.login.yahoo.com/oauth/v2/get_request_token";
    public static final String URL_OAUTH_AUTHORIZE = "https://api.login.yahoo.com/oauth/v2/request_auth";
    public static final String URL_OAUTH_ACCESS_TOKEN = "https://api.login.yahoo.com/oauth/v2/get_token";
    
    /**
     * The request methods read these fields directly, not through the getters, so they see null
     * until loadConfig runs.
     */
    private static String sConsumerKey;
    private static String sConsumerSecret;
    private static String sRedirectUrl;
    private static boolean sConfigLoaded = false;
   
    /**
     * Certains api yahoo response contains XML...
     */
    private final YahooXmlParser mYahooXmlParser = new YahooXmlParser();
    
    /**
     * Used to log in Yahoo from a given url...
     * @param webView The webview
     * @param url The url
     */
    public static void loadLoginPage(final WebView webView, final String url) {
        
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "loadLoginPage");
        }
        
        //Log in Yahoo from the url...
        CookieSyncManager.createInstance(webView.getContext());  
        // All cookies are cleared before loading, so the login page opens without any earlier
        // session.
        CookieManager cookieManager = CookieManager.getInstance();  
        cookieManager.removeAllCookie();
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "loading login url: " + url);
        }      
        webView.loadUrl(url); 
    }
    
    /**
     * Used to extract oauth token / secret...
     * @param url the url holding the parameter
     * @param key the parameter name
     * @return oauth_token or oauth_token_secret
     */
    public static String extractTokenFromUrl(String url, String key) {
        
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "extractTokenFromUrl");
        }
        
        String toExtract = key + "=";

        // The value runs from after "key=" to the next '&' or to the end of the url, and it is not
        // URL-decoded. For example, "...?oauth_token=abc&oauth_verifier=x" with key "oauth_token"
        // gives "abc".
        int responseTokenPos = url.indexOf(toExtract);
        if (responseTokenPos < 0) {
            return null;
        }
        String tokenWithPostfix = url.substring(responseTokenPos + toExtract.length());
        
        String token;
        if (tokenWithPostfix.contains("&")) {
            token = tokenWithPostfix.substring(0, tokenWithPostfix.indexOf("&"));
        }
        else {
            token = tokenWithPostfix;
        }

        return token;
    }
    
    /**
     * Build a {@link Credentials} object from the Yahoo tokens.
     * @param accessToken The access token
     * @param accessTokenSecret The access secret
     * @param token_expiry Token expiry
     * @param guid guuid
     * @param session_handle session handle
     * @return the credentials
     */
    public static Credentials getCredentials(String accessToken, String accessTokenSecret, String token_expiry, String guid, String session_handle) {
        // The last two slots are null. The slots are filled in the order token, secret, expiry,
        // guid, session handle.
        return new Credentials(accessToken, accessTokenSecret, token_expiry, guid, session_handle, null, null);
    }
    
    /**
     * Extract from a Yahoo {@link Credentials} the access token key
     */
    
    public static String getAccessTokenKey(Credentials credentials) {
        return credentials.credentials1;
    }
    
    /**
     * Extract from a Yahoo {@link Credentials} the access token secret
     */
    public static String getAccessTokenSecret(Credentials credentials) {
        return credentials.credentials2; 
    }
    
    /**
     * Extract from a Yahoo {@link Credentials} the secret key
     */
    public static String getSecretKey(Credentials credentials) {
        // When the Credentials was built by getCredentials, this slot holds the token expiry.
        return credentials.credentials3;
    }
    
    /**
     * Used to make a request specified by the uri with a GET method
     * @param request The request to make
     * @param accessToken The oauth access token
     * @param accessTokenSecret The oauth access secret
     * @return the response body
     * @throws SocialNetworkException 
     */
    public String makeARequest(String request , String accessToken, String accessTokenSecret) throws SocialNetworkException {
        
       String res = null;
       int statusCode = 0;
       String error = null;
   
       try {
           CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(sConsumerKey, sConsumerSecret);
           consumer.setTokenWithSecret(accessToken, accessTokenSecret);
      
           // create an request object and sign it...   
           HttpGet httpGet = new HttpGet(request);
           // Signing adds the OAuth Authorization header to httpGet in place, so it must come
           // after the URL is final.
           consumer.sign(httpGet);
           HttpClient httpClient = new DefaultHttpClient();      
              
           HttpResponse response = httpClient.execute(httpGet);          
           HttpEntity entity = response.getEntity();           
           // The body is read before the status is checked, so an error body can still be parsed
           // for its description.
           res = EntityUtils.toString(entity);
           
           statusCode = response.getStatusLine().getStatusCode();
           if (AppConfig.DEBUG) {
               Log.d("PHONEBOOK", TAG + "status code::" + statusCode);
           }
           
           if (AppConfig.DEBUG) {
               Log.d("PHONEBOOK", TAG + "result: " + res);
           }
           
           // Only 400 and 401 bodies are parsed, for the "description" element in the yahooapis
           // base namespace.
           if (statusCode == 401 || statusCode == 400) {
               error = mYahooXmlParser.getElementByTagNameNS(res, "description", "http://yahooapis.com/v1/base.rng");
           }
           
       }
       catch (Exception e) {
           // A swallowed exception leaves error null. Unless the status read before the failure
           // was 200, the request ends in the generic SocialNetworkException below.
           Log.e("PHONEBOOK", TAG + "Request error.", e);
           e.printStackTrace();
       }
       
       if (error != null) {
           // A 400 or 401 with no description element leaves error null and falls through to the
           // generic exception.
           if (error.contains(tokenExpiredException) || (error.contains(credentialsExpiredException) || (error.contains(credentialsAbsentException)))) {
                 throw new CredentialsExpiredSocialNetworkException(error);
           } else {
                throw new InvalidCredentialsSocialNetworkException(new Throwable(error));
           }
       } else if (statusCode == 200) {
               return res;
       } else {
           throw new SocialNetworkException("I/O Exception occured");
       }
       
    }
    
    /**
     * Used to get new oauth tokens with a signed POST request.
     * @param request The request to make
     * @param accessToken The oauth access token
     * @param accessTokenSecret The oauth access secret
     * @param sessionHandle The session handle
     * @return the response parameters
     * @throws SocialNetworkException 
     */
    public Map<String, String> makeAuthenticationRequest(String request, String accessToken, String accessTokenSecret, String sessionHandle)
            throws SocialNetworkException {
        
        Map<String, String> map = null;
        int statusCode = 0;
    
        try {
            HttpPost httpPost = new HttpPost(request);
        
            // This header is built by hand so that oauth_session_handle is both signed and sent
            // with the token.
            String authHeader = getAuthorisationHeader(request, accessToken, accessTokenSecret, sessionHandle);
            httpPost.addHeader("Authorization", authHeader);
            HttpClient httpClient = new DefaultHttpClient();
        
            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity entity = response.getEntity();
            String responseEntity = EntityUtils.toString(entity);
            statusCode = response.getStatusLine().getStatusCode();
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "status code::" + statusCode);
            }
            if (AppConfig.DEBUG) {
                // the content holds the new token and secret, so it is not logged
                Log.d("PHONEBOOK", TAG + "content received");
            }
        
            if (statusCode == 200) {
               // A 200 answer always returns a non-null map, and the map is empty when the body
               // fails isValid.
               map = new HashMap<String, String>();
               if (YahooXmlParser.isValid(responseEntity)) {
                 map = getResponseParamMap(responseEntity);
               }
            }
        
        }
        catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "Request error.", e);
            e.printStackTrace();
        }
    
        // Only 401 maps to invalid credentials here. No error description is parsed, and every
        // other non-200 status becomes a generic exception.
        if (statusCode == 401) {
            throw new InvalidCredentialsSocialNetworkException(new Throwable("error occured while refresh"));
        }
        else if (statusCode == 200) {
            return map;
        }
        else {
             throw new SocialNetworkException("I/O exception occured");
        }
    }
       
    /**
     * http method implemented with commonsHttp api 
     */
    public String makeAHttpPutRequest(String requestUrl, String entity, String accessToken, String accessTokenSecret) throws SocialNetworkException {

     String response = null;
     int statusCode = 0;
     String error = null;

        try {  
          CommonsHttpOAuthConsumer consumer = new CommonsHttpOAuthConsumer(sConsumerKey, sConsumerSecret);
          consumer.setTokenWithSecret(accessToken, accessTokenSecret);
       
          HttpPut httpPut = new HttpPut(requestUrl);        
          // The body is sent as UTF-8. The entity is set before signing so that the signer sees
          // the final request.
          StringEntity entityToUpdate = new StringEntity(entity, "UTF-8"); 
          httpPut.setEntity(entityToUpdate);
          consumer.sign(httpPut);
          HttpClient httpClient = new DefaultHttpClient();

          HttpResponse httpResponse = httpClient.execute(httpPut);
          HttpEntity responseEntity = httpResponse.getEntity();
          response = EntityUtils.toString(responseEntity);
          statusCode = httpResponse.getStatusLine().getStatusCode();
          
          if (AppConfig.DEBUG) {
              Log.d("PHONEBOOK", TAG + "status code::" + statusCode);
          }
          if (AppConfig.DEBUG) {
              Log.d("PHONEBOOK", TAG + "response: " + response);
          }
          if (statusCode == 401 || statusCode == 400) {
              error = mYahooXmlParser.getElementByTagNameNS(response, "description", "http://yahooapis.com/v1/base.rng");
          }

        }
        catch (Exception e) {
            Log.e("PHONEBOOK", TAG + "Request error.", e);
            e.printStackTrace();
        }
        
        if (error != null) {  
          if (error.contains(tokenExpiredException) || (error.contains(credentialsExpiredException) || (error.contains(credentialsAbsentException)))) {
                  throw new CredentialsExpiredSocialNetworkException(error);
            } else {
                  throw new InvalidCredentialsSocialNetworkException(new Throwable(error));
            }
        } 
        else if (statusCode == 200) {
            return response;
        } 
        else {
             throw new SocialNetworkException("I/O exception occured");
        }
    }
    
    /**
     * Build the Authorisation header for POST requests
     * @return the Authorisation header
     * @throws UnsupportedEncodingException 
     * @throws SignatureException 
     */
    public  String getAuthorisationHeader(String requestURI, String accessToken, String tokenSecret, String sessionHandle)
            throws UnsupportedEncodingException, SignatureException {
    
        final String encoding = "UTF-8";
        final long curTime = System.currentTimeMillis();
        // The nonce is the time in milliseconds and the timestamp is that time in seconds. For
        // example, 1300000000123 gives nonce "1300000000123" and timestamp "1300000000". Two calls
        // in the same millisecond share a nonce.
        final String oauth_nonce = String.valueOf(curTime);
        final String oauth_timestamp = String.valueOf(curTime / 1000L);
    
        // build Map of the Oauth parameters for the base string and order it
        Map<String, String> sigMap = new TreeMap<String, String>();
        // TreeMap keeps the keys sorted, and getBaseString joins them in map order. The resulting
        // order is consumer_key, nonce, session_handle, signature_method, timestamp, token,
        // version.
        sigMap.put("oauth_consumer_key", sConsumerKey);
        sigMap.put("oauth_nonce", oauth_nonce);
        sigMap.put("oauth_signature_method", "HMAC-SHA1");
        sigMap.put("oauth_timestamp", oauth_timestamp);
        sigMap.put("oauth_version", "1.0");
        sigMap.put("oauth_session_handle", sessionHandle);
        sigMap.put("oauth_token", accessToken);
    
        // build the signing key
        final String signatureKey = sConsumerSecret + "&" + tokenSecret;
    
        // build the signature base string and returns as encoded string
        String baseString = getBaseString("POST", requestURI, sigMap);
    
        // calculate the signature for the header using HMAC
        String signature = getSignatureHMAC(baseString, signatureKey).trim();
    
        // build the header
        String finalString = "";
        // Order in the header does not affect the signature. Only the signature, session handle
        // and token are URL-encoded, and URLEncoder turns spaces into '+'.
        String sonst = "";
        finalString += "oauth_nonce=\"" + oauth_nonce + "\"";
        sonst = ",oauth_consumer_key=\"" + sConsumerKey + "\"";
        finalString += sonst;
        sonst = ",oauth_signature_method=\"HMAC-SHA1\"";
        finalString += sonst;
        sonst = ",oauth_timestamp=\"" + oauth_timestamp + "\"";
        finalString += sonst;
        sonst = ",oauth_version=\"1.0\"";
        finalString += sonst; 
        sonst = ",oauth_signature=\"" + URLEncoder.encode(signature, encoding) + "\"";
        finalString += sonst;
        sonst = ",oauth_session_handle=\"" + URLEncoder.encode(sessionHandle, encoding) + "\"";
        finalString += sonst;
        sonst = ",oauth_token=\"" + URLEncoder.encode(accessToken, encoding) + "\"";
        finalString += sonst;
    
        // The "OAuth " prefix names the Authorization scheme and must come before the parameter
        // list.
        finalString = "OAuth " + finalString; 
        return finalString;   

    }
    
    /**
     * Constructs the base string to be signed, the parameters are appended in the order of the map
     * and the value of each parameter is URL encoded
     * 
     * @param methodType
     * @param baseURL
     * @param parameters - the oauth parameters, values are url encoded here
     * @return the string to be signed encoded as UTF-8 
     * @throws UnsupportedEncodingException
     */
     public String getBaseString(String methodType, String baseURL, Map<String, String> parameters) throws UnsupportedEncodingException {

     boolean isFirst = true;   
     StringBuilder sb = new StringBuilder();
     StringBuilder sbParams = new StringBuilder();
    
     if (methodType != null && baseURL != null && parameters != null) {
        Collection<String> keys = parameters.keySet();
      
        for ( String key : keys ) {
          if (isFirst) {
           isFirst = false;
          }
          else {
           sbParams.append("&");
          }
          // URLEncoder writes a space as '+', but OAuth percent-encoding needs %20.
          String val = URLEncoder.encode(parameters.get(key), "UTF-8").replace("+", "%20");
          sbParams.append(key + "=" + val);
        }
     }

    // build the base string
    sb.append(URLEncoder.encode(methodType, "UTF-8"));
    sb.append("&");
    sb.append(URLEncoder.encode(baseURL, "UTF-8"));
    sb.append("&");
    // The joined parameter string is encoded once more, so '=' becomes %3D, '&' becomes %26 and
    // %20 becomes %2520. For example, "a=b c" becomes "a=b%20c" and then "a%3Db%2520c".
    sb.append(URLEncoder.encode(sbParams.toString(), "UTF-8"));
  
    // need to replace * and ~ as not encoded by URLEncoder.encode correctly
    String result = sb.toString();
    result = result.replace("*", "%2A");
    result = result.replace("%7E", "~");
    return result;
    }
     
     /**
      * Calculates the signature using HMAC SHA1 algorithm
      * @param data  - the signature base string
      * @param key - string for the key to sign the data 
      * @return  the signature encoded with Base64 as a string
      * @throws SignatureException  for an invalid key or data
      */
      public String getSignatureHMAC(String data, String key) throws SignatureException {
          // getBytes uses the platform default charset, which is UTF-8 on Android.
          return getSignatureHMAC(data, key.getBytes());
      }

     public String getSignatureHMAC(String data, byte[] key) throws SignatureException {

        String result;
        // confirm the data and key
        if (data == null || key == null) {
          // A null data or key is rejected here. An empty key passes this check but makes
          // SecretKeySpec throw, and that is wrapped below.
          throw new SignatureException("Invalid/Empty data or key.");
        }
        try {
          // get a hash key from the raw key bytes
          SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");
          // get a hmac_sha1 Mac instance and initialize with the signing key
          Mac mac = Mac.getInstance("HmacSHA1");
          mac.init(signingKey);

          // compute the hmac on the input data bytes
          byte[] rawHmac = mac.doFinal(data.getBytes());

          // base64 encode the hmac
          result = new String(Base64.encodeBase64(rawHmac));

        }
        catch (Exception e) {
          // Every failure, including an unknown algorithm or a bad key, is reported as a
          // SignatureException that carries the cause text.
          throw new SignatureException("Failed to generate HMAC : " + e);
        }
        return result;
        
     }
    
    public Map<String,String> getResponseParamMap(String responseStr) throws UnsupportedEncodingException {
        
        Map<String,String> paramMap = new LinkedHashMap<String,String>();
    
        if(responseStr != null){
            // Text up to the first '?' is dropped, so a full URL and a bare query both work. For
            // example, "x?a=1&b=2" gives a=1 and b=2.
            String paramStr = (responseStr.indexOf("?") > -1) ? responseStr.substring(responseStr.indexOf("?") + 1) : responseStr;
            String[] paramTokens = paramStr.split("&");
            for(String param : paramTokens){
                if(param != null && param.contains("=")){
                // A pair is kept only when it splits into exactly two parts. "a=" and "a=b=c" are
                // dropped, only values are URL-decoded, and a repeated key keeps its last value in
                // first-seen position.
                String[] paramNameValToken = param.split("=");
                    if(paramNameValToken != null && paramNameValToken.length == 2){
                        paramMap.put(paramNameValToken[0], URLDecoder.decode(paramNameValToken[1],"UTF-8"));    
                    }
                }
            }
            
        }
        
        return paramMap;
    }
    
    /**
     * This must run before any request. It sets static state that every instance shares.
     */
    /**
     * Base URL (scheme://host[:port][/prefix]) that replaces the host of every Yahoo URL, from the
     * YahooBaseUrl parameter; null keeps the network's own hosts.
     */
    private static String sBaseUrl;

    /**
     * Gives the URL to call for one of the Yahoo URLs: the same path on the configured base URL, or
     * the URL itself when no base URL is set.
     */
    public static String getUrl(String a_DefaultUrl) {
        if (sBaseUrl == null) {
            return a_DefaultUrl;
        }
        int pathStart = a_DefaultUrl.indexOf('/', a_DefaultUrl.indexOf("//") + 2);
        return sBaseUrl + (pathStart < 0 ? "" : a_DefaultUrl.substring(pathStart));
    }

    public static void loadConfig(ServiceParserConfig.TServiceParameters configParams) {
        if (AppConfig.DEBUG) {
            Log.d("PHONEBOOK", TAG + "loadConfig");
        }
        sConsumerKey = configParams.get("YahooConsumerKey");
        sConsumerSecret = configParams.get("YahooConsumerSecret");
        sRedirectUrl = configParams.get("YahooRedirectUrl");
        sBaseUrl = configParams.get("YahooBaseUrl");
        sConfigLoaded = true;
    }
    
    public static String getConsumerKey() {
        // When called before loadConfig, the getter logs an IllegalStateException stack and
        // returns "" instead of throwing.
        if (!sConfigLoaded) {
            Log.e("PHONEBOOK", TAG + "loadConfig() has not been called", new IllegalStateException());
            return "";
        } else {
            return sConsumerKey;
        }
    }
    
    public static String getConsumerSecret() {
        if (!sConfigLoaded) {
            Log.e("PHONEBOOK", TAG + "loadConfig() has not been called", new IllegalStateException());
            return "";
        } else {
            return sConsumerSecret;
        }
    }
    
    public static String getRedirectUrl() {
        if (!sConfigLoaded) {
            Log.e("PHONEBOOK", TAG + "loadConfig() has not been called", new IllegalStateException());
            return "";
        } else {
            return sRedirectUrl;
        }
    }
    
}
