package com.dalvato.maps.parser;

import android.util.Log;

import com.dalvato.app.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class parses Telmap JSON responses to retrieve the session and server ids and the map URL
 */
public class TelmapResponseParser implements IMapResponseParser {
	
	private static final String TAG = "TelmapLocationParser - ";
	
	private static final String TAG_RESPONSE_LOGIN = "tmLoginResponse";
	private static final String TAG_RESPONSE_MAP = "tmMapResponse";
	private static final String TAG_BODY = "body";
	private static final String TAG_SESSION_ID = "sessionId";
	private static final String TAG_SERVER_ID = "serverId";
	private static final String TAG_MAP_URL = "mapURL";
	
	private String mMapUrl;
	private TelmapRequestWriter mWriter;
	
	public TelmapResponseParser(final TelmapRequestWriter requestWriter) {
		mWriter = requestWriter;
	}
	
	@Override
	public String getMapUrl() {
		return mMapUrl;
	}
	
	@Override
	public void parse(final String response) {
		// The JSON is cut from the first '{' to the last '}'. A null response, or one without
		// braces, is logged and ignored like a parse error.
		final int start = response == null ? -1 : response.indexOf('{');
		final int end = response == null ? -1 : response.lastIndexOf('}');
		if (start < 0 || end < start) {
			if (AppConfig.DEBUG)
				Log.e("PHONEBOOK", TAG + "parsing error");
			return;
		}
		try {
			// Strip text surrounding the JSON object
			JSONObject responseJson = new JSONObject(response.substring(start, end + 1));
			
			// Check response type (can be login, map...)
			String responseType = responseJson.keys().next();
			if (AppConfig.DEBUG)
				Log.d("PHONEBOOK", TAG + "responseType: " + responseType);
			
			// The type is the first top-level key. A response of any other type is ignored and
			// changes nothing.
			if (responseType.equals(TAG_RESPONSE_LOGIN)) {
				JSONObject body = responseJson.getJSONObject(TAG_RESPONSE_LOGIN).getJSONObject(TAG_BODY);
				// A missing serverId throws after the session id is already set, leaving the
				// writer with a new session id and the old server id.
				mWriter.setSessionId(body.getString(TAG_SESSION_ID));
				mWriter.setServerId(body.getString(TAG_SERVER_ID));
			}
			else if (responseType.equals(TAG_RESPONSE_MAP)) {
				JSONObject body = responseJson.getJSONObject(TAG_RESPONSE_MAP).getJSONObject(TAG_BODY);
				// The map URL is only ever replaced, never cleared, so a failed parse leaves the
				// previous URL in place.
				mMapUrl = body.getString(TAG_MAP_URL);
			}
		}
		catch (JSONException e) {
			if (AppConfig.DEBUG)
				Log.e("PHONEBOOK", TAG + "parsing error", e);
		}
	}
}
