/*
 * Logs in to a map service and downloads map images. login picks the request writer and parser for
 * the platform, sends the login request as an HTTP GET to the base URL, and hands the response to
 * the parser. requestMap reuses the stored URL, writer and parser to get a map response, then
 * downloads and decodes the image at the URL the parser pulled out of it. login must run first,
 * because requestMap depends on the state it stores, and with the Telmap pair the login response
 * supplies the ids that later requests carry.
 */
package com.dalvato.maps.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.maps.parser.IMapRequestWriter;
import com.dalvato.maps.parser.IMapResponseParser;
import com.dalvato.maps.parser.TelmapRequestWriter;
import com.dalvato.maps.parser.TelmapResponseParser;
import com.dalvato.utils.BHttpUtils;

import java.util.Map;

/**
 * Map handler. Logs in and downloads maps through geolocation services
 */
public class MapEngine {
	
	private static final String TAG = "MapEngine - ";
	private static final String PLATFORM_TELMAP = "telmap";
	
	private IMapRequestWriter mWriter;
	private IMapResponseParser mParser;
	private String mUrl;
	
	public void login(final String platform, final String url, final String appName, final String username,
			final String password) {
		
		if (AppConfig.DEBUG)
			Log.i("PHONEBOOK", TAG + "login");
		
		mUrl = url;
		if (PLATFORM_TELMAP.equals(platform)) {
			mWriter = new TelmapRequestWriter();
			// The parser shares this writer instance so that parsing a login response can store
			// the session and server ids straight into it.
			mParser = new TelmapResponseParser((TelmapRequestWriter) mWriter);
		}
		
		// Any failure while building, sending or parsing is only logged, so the caller gets no
		// sign that login failed.
		try {
			String request = mWriter.getLoginRequest(appName, username, password);
			String response = BHttpUtils.get(url + request, null);
			mParser.parse(response);
		}
		catch (Exception e) {
			if (AppConfig.DEBUG)
				Log.e("PHONEBOOK", TAG + "login", e);
		}
	}
	
	public Bitmap requestMap(final double latitude, final double longitude, final int scale, final int width,
			final int height, final String imageFormat) {
		
		if (AppConfig.DEBUG)
			Log.d("PHONEBOOK", TAG + "requestMap");
		
		Bitmap bmMap = null;
		try {
			String request = mWriter.getMapRequest(latitude, longitude, scale, width, height, imageFormat);
			
			String response = BHttpUtils.get(mUrl + request, null);
			mParser.parse(response);
			// When the parser has no map URL, no image download is tried and null is returned.
			if (mParser.getMapUrl() != null) {
				byte[] map = BHttpUtils.getAsBytes(mParser.getMapUrl(), null);
				bmMap = BitmapFactory.decodeByteArray(map, 0, map.length);
			}
		}
		catch (Exception e) {
			if (AppConfig.DEBUG)
				Log.e("PHONEBOOK", TAG + "getMap", e);
		}
		
		// Null when no URL was found, on any exception, or when BitmapFactory cannot decode the
		// downloaded bytes.
		return bmMap;
	}
	
	/**
	 * Appends each entry as key=value, with '?' before the first one unless the URL already
	 * contains '?', and '&' before the rest; example: url a?x=1 with {b=2} gives a?x=1&b=2, and
	 * keys and values are not encoded.
	 */
	private String addUrlParameters(final String url, final Map<String, String> parameters) {
		StringBuilder sbUrl = new StringBuilder();
		char firstQueryChar = (url.indexOf('?') == -1 ? '?' : '&');
		
		char nextChar = firstQueryChar;
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			sbUrl.append(nextChar);
			sbUrl.append(parameter.getKey());
			sbUrl.append('=');
			sbUrl.append(parameter.getValue());
			nextChar = '&';
		}
		sbUrl.insert(0, url);
		return sbUrl.toString();
	}
}
