/*
 * Sets the current activity of a status by posting an empty body to the set_current_activity
 * endpoint, with status_id and tag_id in the query string. As with the set resource call, send
 * resets the state and creates the parser but never parses the reply, swallows any IOException and
 * returns nothing. The XML callbacks are empty.
 */
package com.dalvato.socialnetwork.client.profile;

import android.content.Context;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.xml.BXmlParser;
import com.dalvato.sync.client.engine.xml.IXmlEvent;
import com.dalvato.utils.BHttpUtils;

import java.io.IOException;
import java.util.Map;

/**
 * Manages the set status activity call
 */
public class ApiStatusSetActivity implements IXmlEvent {

    /**
	 * Enables/disables logs
	 */
	private static final boolean LOG_ON = false;

	/**
	 * Tag name
	 */
	private static final String TAG = "ApiStatusSetActivity ";
	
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
	 * Status API request url building
	 */
	private String getUrl(Context a_Context, int a_StatusId, int a_TagId,
			String a_SessionId) {
		String l_Url = ProfileSocialNetWorkClient.getUrlOn(a_Context);
		// For status 3, tag 9 and session abc the URL ends in
		// /status/set_current_activity.xml;jsessionid=abc?app_id=<APP_ID>&status_id=3&tag_id=9.
		l_Url += "/status/set_current_activity.xml"
				+ ";jsessionid=" + a_SessionId + "?"
				+ "app_id" + "="
				+ AppConfig.APP_ID;
		l_Url += "&status_id" + "="
				+ String.valueOf(a_StatusId);
		l_Url += "&tag_id" + "="
				+ String.valueOf(a_TagId);
		return l_Url;
	}

	/**
	 * Set status activity API HTTP POST
	 */
	public void send(Context a_Context, int a_StatusId, int a_TagId,
			String a_SessionId) {
		initParser();

		try {
			// The response is discarded, so the caller cannot tell whether the server applied the
			// change.
			BHttpUtils.post(
					getUrl(a_Context, a_StatusId, a_TagId, a_SessionId), new byte[]{});
		} catch (IOException ioe) {
		}
	}

	/**
	 * Initializes internal members and parser creation
	 */
	private void initParser() {
		mXmlAction = ACTION_TAG.NONE;
		mXmlItem = ITEM_TAG.NONE;

		if (mXmlParser == null) {
			mXmlParser = new BXmlParser(this);
		}
	}

	@Override
	public void dataElement(String a_Data) {

	}

	@Override
	public void endElement(String a_Name) {

	}

	@Override
	public void startElement(String a_Name, Map a_Attributes) {

	}
}
