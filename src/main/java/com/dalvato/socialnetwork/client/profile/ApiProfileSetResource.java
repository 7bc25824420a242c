/*
 * Sets a profile's avatar by posting an empty body to the set_resource endpoint, with profile_id
 * and avatar in the query string. send resets the state and creates the parser once, but it never
 * parses the reply. The response and any IOException are discarded, so the caller gets no sign of
 * the outcome. The XML callbacks are empty.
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
 * Manages the set profile resource call
 */
public class ApiProfileSetResource implements IXmlEvent {

    /**
	 * Enables/disables logs
	 */
	private static final boolean LOG_ON = false;

	/**
	 * Tag name
	 */
	private static final String TAG = ApiProfileSetResource.class.getSimpleName();
	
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
	 * Profile API request url building
	 */
	private String getUrl(Context a_Context, int a_ProfileId,
			int a_AvatarId, String a_SessionId) {
		String l_Url = ProfileSocialNetWorkClient.getUrlOn(a_Context);
		// For profile 7, avatar 12 and session abc the URL ends in
		// /profile/set_resource.xml;jsessionid=abc?app_id=<APP_ID>&profile_id=7&avatar=12.
		l_Url += "/profile/set_resource.xml" + ";jsessionid="
				+ a_SessionId + "?"
				+ "app_id" + "="
				+ AppConfig.APP_ID;
		l_Url += "&profile_id" + "="
				+ String.valueOf(a_ProfileId);
		l_Url += "&avatar" + "="
				+ String.valueOf(a_AvatarId);
		
		return l_Url;
	}
	
	/**
	 * Set profile resource API HTTP POST
	 */
	public void send(Context a_Context, int a_ProfileId, int a_AvatarId,
			String a_SessionId) {
		initParser();
		try {
			// The returned response is not kept or read.
			BHttpUtils.post(getUrl(a_Context, a_ProfileId,
							a_AvatarId, a_SessionId), new byte[]{});
		} catch (IOException ioe) {
		}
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
