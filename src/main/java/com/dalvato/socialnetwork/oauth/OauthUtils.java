package com.dalvato.socialnetwork.oauth;

public class OauthUtils {
    
    /**
     * Extracts the value of the oauth_verifier parameter from the given URL.
     *
     * @param url the url in which to find the verifier string.
     *
     * @return the verifier string from the given URL, or null if there is none.
     */
    public static String extractOauthVerifierFromUrl(String url) {
        // get the verifier from callback URL 
        String verifierKey = "oauth_verifier=";
        // A null url throws NullPointerException. Only the first "oauth_verifier=" counts, even
        // when it ends a longer parameter name.
        int startIndex = url.indexOf(verifierKey);
        String verifier;
        
        if (startIndex == -1) {
            verifier = null;
        } else {
            verifier = url.substring(startIndex + verifierKey.length());
            // The value runs to the next '&' or to the end, e.g. "?oauth_verifier=abc&x=1" gives
            // "abc". It is not URL-decoded.
            if (verifier.contains("&")) {
                verifier = verifier.substring(0, verifier.indexOf("&"));
            }
        }

        return verifier;
    }
}
