/*
 * Wraps client failures: either a local message or cause, or a server error reply that
 * fromFacebook decodes from its error_code and error_msg. Only that decoding path stores a numeric
 * code, so getFacebookErrorCode returns null otherwise.
 */
package com.dalvato.socialnetwork.client.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookException extends Exception {

	private static final long serialVersionUID = 5929459476255936379L;
	public final static int ERROR_INVALID_SESSION_KEY = 102;
	public final static int ERROR_INVALID_OAUTH_TOKEN = 190;
	private Integer facebookErrorCode;

	public FacebookException(Exception e) {
		super(e);
	}

	public FacebookException(String explanation) {
		super(explanation);
	}

	/**
	 * Example: code 190 with message "bad token" yields the exception message "190 - bad token".
	 */
	private FacebookException(int errorCode, String errorString) {
		super(errorCode + " - " + errorString);
		this.facebookErrorCode = errorCode;
	}

	public FacebookException(String explanation, Exception e) {
		super(explanation, e);
	}

	public static FacebookException fromFacebook(JSONObject j) {
		FacebookException res;
		try {
			int errorCode = j.getInt("error_code");
			String errorString = j.getString("error_msg");
			res = new FacebookException(errorCode, errorString);
		} catch (JSONException e) {
			// A missing or non-integer error_code, or a missing error_msg, lands here; the code
			// stays null and the JSONException becomes the cause.
			res = new FacebookException("Could not decode Facebook Exception",
					e);
		}
		return res;
	}

	/**
	 * Facebook error code, or null if no code could be found
	 * 
	 */
	public Integer getFacebookErrorCode() {
		return facebookErrorCode;
	}

}
