/*
 * Asks the server to create a tag holding the given text and returns the new tag's numeric id from
 * the XML reply. send resets the parse state and POSTs an empty body to a URL carrying the session
 * id and text. It then feeds the reply to a BXmlParser that calls back startElement, dataElement
 * and endElement on this same object. Those callbacks walk a small state machine kept in
 * mXmlAction and mXmlItem and fill mTagApiInfo, which send returns. Network and parse errors are
 * swallowed, so a null result means no tag element was seen.
 */
package com.dalvato.socialnetwork.client.profile;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.xml.BXmlParser;
import com.dalvato.sync.client.engine.xml.IXmlEvent;
import com.dalvato.sync.client.engine.xml.XmlParserException;
import com.dalvato.utils.BHttpUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

public class ApiTagCreate implements IXmlEvent {
	/**
	 * Result of one create call; mId stays 0 when the id text is missing or is not an integer.
	 */
	public class TagApiInfo {
		public int mId = 0;
	}

	private static final String TAG = "ApiTagCreate ";
	private static final boolean LOG_ON = false;
	
	/**
	 * Tracks the position in the reply: NONE outside, CREATE inside an on element with api="tag"
	 * and call="create", and CREATE_TAG inside that element's tag child.
	 */
	private ACTION_TAG mXmlAction;
	private ITEM_TAG mXmlItem;

	protected BXmlParser mXmlParser;
	
	private TagApiInfo mTagApiInfo;
	
	private String getUrl(final Context a_Context, final String a_TextTag, final String a_SessionId) {
		String url = ProfileSocialNetWorkClient.getUrlOn(a_Context);
		url += "/tag/create.xml;jsessionid=" + a_SessionId + "?app_id=" + AppConfig.APP_ID;
		// The text is form-encoded, so "my tag" is sent as value=my+tag.
		url += "&label=ProfileActivity&path=activities&value=" + URLEncoder.encode(a_TextTag);
		return url;
	}

	public TagApiInfo send(final Context a_Context, final String a_TextTag, final String a_SessionId) {
		initParser();

		String data = null;
		try {
			data = BHttpUtils.post(getUrl(a_Context, a_TextTag, a_SessionId), new byte[0]);
		} catch (IOException e) {
		}

		// Parsing runs only when the POST returned a body; on an IOException the null set by
		// initParser is returned unchanged.
		if (data != null) {
			try {
				System.setProperty("file.encoding", "ISO-8859-1");
			} catch (SecurityException e) {
				if (AppConfig.DEBUG) {
					Log.e("PHONEBOOK", TAG + "SecurityException");
				}
			}

			ByteArrayInputStream lInputStream = new ByteArrayInputStream(data.getBytes());
			try {
				mXmlParser.parseStream(lInputStream);
			} catch (XmlParserException e) {
			}
		}
		
		return mTagApiInfo;
	}

	private enum ACTION_TAG {
		NONE, CREATE, CREATE_TAG
	};

	private enum ITEM_TAG {
		NONE, TAG_ID
	};

	private void initParser() {
		mXmlAction = ACTION_TAG.NONE;
		mXmlItem = ITEM_TAG.NONE;

		// Cleared on every send so that a failed call never hands back the previous call's result.
		mTagApiInfo = null;

		if (mXmlParser == null) {
			// The parser is created once, bound to this object as its callback, and reused on
			// later sends.
			mXmlParser = new BXmlParser(this);
		}
	}

	// #region IXmlEvent

	public void startElement(final String a_Name, final Map a_Attributes) {
		String lAttName;
		switch (mXmlAction) {
		case NONE:
			if (a_Name.equalsIgnoreCase("on")) {
				lAttName = (String)a_Attributes.get("api");
				if (lAttName.equalsIgnoreCase("tag")) {
					lAttName = (String)a_Attributes.get("call");
					if (lAttName.equalsIgnoreCase("create")) {
						mXmlAction = ACTION_TAG.CREATE;
					}
				}
			}
			break;
		case CREATE:
			if (a_Name.equalsIgnoreCase("tag")) {
				mXmlAction = ACTION_TAG.CREATE_TAG;
				// A result object exists only after a tag element appears inside the matching on
				// element.
				mTagApiInfo = new TagApiInfo();
			}
			break;
		case CREATE_TAG:
			if (a_Name.equalsIgnoreCase("id")) {
				mXmlItem = ITEM_TAG.TAG_ID;
			}
			break;
		}
	}

	public void endElement(final String a_Name) {
		switch (mXmlAction) {
		case CREATE:
			if (a_Name.equalsIgnoreCase("on")) {
				mXmlAction = ACTION_TAG.NONE;
			}
			break;
		case CREATE_TAG:
			if (a_Name.equalsIgnoreCase("tag")) {
				mXmlAction = ACTION_TAG.CREATE;
			}
			break;
		}
	}

	public void dataElement(final String a_Data) {
		switch (mXmlAction) {
		case CREATE_TAG:
			switch (mXmlItem) {
			case TAG_ID:
				try {
					mTagApiInfo.mId = Integer.valueOf(a_Data);
				} catch (NumberFormatException e) {
					if (AppConfig.DEBUG) {
						Log.d("PHONEBOOK", TAG + "dataElement: error parsing integer="
								+ a_Data);
					}
				}
				// Only the first text event after an opening id tag is taken as the id.
				mXmlItem = ITEM_TAG.NONE;
				break;
			}
			break;
		}
	}

}
