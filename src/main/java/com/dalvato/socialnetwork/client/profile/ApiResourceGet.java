/*
 * Fetches resource data in one of two ways. One is by numeric id, through a POST to the get
 * endpoint that returns the response string converted to bytes. The other is by a full resource
 * URL, through a GET after the session id has been inserted as a path parameter. Both return null
 * when an IOException occurs. initParser resets the state and creates the parser, but no response
 * is ever parsed, and the XML callbacks are empty.
 */
package com.dalvato.socialnetwork.client.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.xml.BXmlParser;
import com.dalvato.sync.client.engine.xml.IXmlEvent;
import com.dalvato.utils.BHttpUtils;

import java.io.IOException;
import java.util.Map;

/**
 * Manages the get resource call
 */
public class ApiResourceGet implements IXmlEvent {

	/**
	 * Enables/disables logs
	 */
	private static final boolean LOG_ON = false;

	/**
	 * Tag name
	 */
	private static final String TAG = ApiResourceGet.class.getSimpleName();
	
	protected BXmlParser mXmlParser;
	
	private enum ITEM_TAG {
		NONE
	}
	
	private enum ACTION_TAG {
		NONE
	}
	
	private ITEM_TAG mXmlItem;
	private ACTION_TAG mXmlAction;
	
	/**
	 * Resource API request url building
	 */
	private String getUrl(Context a_Context, String a_ResourceId,
			String a_SessionId) {
		String l_Url = ProfileSocialNetWorkClient.getUrlOn(a_Context);
		l_Url += "/resource/get.xml" + ";jsessionid="
				+ a_SessionId + "?"
				+ "app_id" + "="
				+ AppConfig.APP_ID;
		// The id is appended as is, with no encoding; the int overload of send supplies it as
		// decimal text.
		l_Url += "&resource_id=" + a_ResourceId;

		return l_Url;
	}
	
	/**
	 * Get resource API HTTP POST
	 */
	public byte[] send(Context a_Context, int a_ResourceId,
			String a_SessionId) {
		String l_Response = null;

		initParser();

		try {
			// The response arrives as a String, and getBytes converts it back using the default
			// charset.
			l_Response = BHttpUtils.post(getUrl(a_Context, String.valueOf(a_ResourceId), a_SessionId), new byte[]{});
		} catch (IOException ioe) {
			l_Response = null;
		}
		
		return ((l_Response != null) ? l_Response.getBytes() : null);
	}
	
	/**
	 * Get resource API HTTP GET
	 * 
	 * @return resource binary data
	 */
	public byte[] send(Context a_Context, String a_ResourceUrl,
			String a_SessionId) {
		byte[] l_Response = null;
		
		initParser();
		try {
			// The URL may be null when formatResourceUrl rejects its input, and it is passed on to
			// getAsBytes unchanged.
			l_Response = BHttpUtils.getAsBytes(
					formatResourceUrl(a_ResourceUrl, a_SessionId), null);
		} catch (IOException e) {
			l_Response = null;
		}
		
		return l_Response;
	}
	
	/**
	 * Format resource URL for get resource call
	 */
	private String formatResourceUrl(String a_ResourceUrl, String a_Session) {
		
		String l_ResourceUrl;
		
		if (AppConfig.DEBUG) {
			Log.d("PHONEBOOK", TAG + "formatResourceUrl: a_ResourceUrl = " + a_ResourceUrl);
		}

		// Returns null when either the resource URL or the session id is null or empty.
		if (TextUtils.isEmpty(a_ResourceUrl) || TextUtils.isEmpty(a_Session)) {
			l_ResourceUrl = null;
		} else {
			// the session id goes before the query string
			int pos = a_ResourceUrl.indexOf("?");
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "formatResourceUrl: pos = " + pos);
			}
			// With no query string, the session id is appended at the end. With one, it goes
			// before it: /r/5?x=1 and session s give /r/5;jsessionid=s?x=1, while /r/5 gives
			// /r/5;jsessionid=s.
			if (pos < 0) {
				pos = a_ResourceUrl.length();
			}
			l_ResourceUrl = a_ResourceUrl.substring(0, pos) +
				";jsessionid=" + a_Session +
				a_ResourceUrl.substring(pos,  a_ResourceUrl.length());
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "formatResourceUrl: new url = " + l_ResourceUrl);
			}
		}
		return l_ResourceUrl;
	}

	/**
	 * Initializes internal members and parser creation
	 */
	private void initParser() {
		mXmlAction = ACTION_TAG.NONE;
		mXmlItem = ITEM_TAG.NONE;
		
		if( mXmlParser == null ) {
			mXmlParser = new BXmlParser( this );
		}
	}
	
	@Override
	public void dataElement( String a_Data ) {
		
	}

	@Override
	public void endElement( String a_Name ) {
		
	}

	@Override
	public void startElement( String a_Name, Map a_Attributes ) {
		
	}
}
