/*
 * Sends new text for an existing tag to the server and reports nothing back. send POSTs an empty
 * body to a URL that names the tag id and the URL-encoded text. Both the reply body and any
 * IOException are discarded, so the caller cannot tell whether the update took effect.
 */
package com.dalvato.socialnetwork.client.profile;

import android.content.Context;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.xml.BXmlParser;
import com.dalvato.sync.client.engine.xml.IXmlEvent;
import com.dalvato.utils.BHttpUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

public class ApiTagUpdate implements IXmlEvent {
	private static final String TAG = "ApiTagUpdate ";
	private static final boolean LOG_ON = false;
	
	private ACTION_TAG mXmlAction;
	private ITEM_TAG mXmlItem;

	protected BXmlParser mXmlParser;
	
	private String getUrl(final Context a_Context, final int a_TagId, final String a_TextActivity, final String a_SessionId) {
		String url = ProfileSocialNetWorkClient.getUrlOn(a_Context);
		url += "/tag/update.xml;jsessionid=" + a_SessionId + "?app_id=" + AppConfig.APP_ID;
		// For tag id 42 and text "a b", this appends &tag_id=42&value=a+b.
		url += "&tag_id=" + String.valueOf(a_TagId) + "&value=" + URLEncoder.encode(a_TextActivity);
		return url;
	}


	public void send(final Context a_Context, final int a_TagId, final String a_TextActivity, final String a_SessionId) {
		initParser();

		try {
			// The returned reply string is not kept, so any data the server sends back is ignored.
			BHttpUtils.post(getUrl(a_Context, a_TagId, a_TextActivity, a_SessionId), new byte[0]);
		} catch (IOException e) {
		}
	}

	private enum ACTION_TAG {
		NONE
	};

	private enum ITEM_TAG {
		NONE
	};

	private void initParser() {
		mXmlAction = ACTION_TAG.NONE;
		mXmlItem = ITEM_TAG.NONE;

		if (mXmlParser == null) {
			mXmlParser = new BXmlParser(this);
		}
	}

	// #region IXmlEvent

	public void startElement(final String a_Name, final Map a_Attributes) {
	}

	public void endElement(final String a_Name) {
	}

	/**
	 * The callbacks do nothing, so even a parsed reply would yield no data.
	 */
	public void dataElement(final String a_Data) {
	}

}
