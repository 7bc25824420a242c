/*
 * Fetches the first and last name of the user for the given session from the server. send resets
 * state, POSTs an empty body to the user read URL and hands the XML reply to a BXmlParser, which
 * calls back this object's startElement, dataElement and endElement. mXmlAction tracks the
 * position: NONE, then READ inside an on element with api="user" and call="read", then READ_USER
 * inside its user child. mXmlItem records which name field comes next, and the text is stored into
 * mUserApiInfo. A null result means the request failed or no user element was found; a name stays
 * null when its element is absent or empty.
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
import java.util.Map;

public class ApiUserRead implements IXmlEvent {
	public class UserApiInfo {
		public String mFirstName = null;
		public String mLastName = null;
		
		/**
		 * Writes both names to the log only when AppConfig.DEBUG is set.
		 */
		public void dump() {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + ".....User:");
				Log.d("PHONEBOOK", TAG + "..........FirstName = " + mFirstName);
				Log.d("PHONEBOOK", TAG + "..........LastName = " + mLastName);
			}
		}
	}

	private static final String TAG = "ApiUserRead ";
	private static final boolean LOG_ON = false;
	
	private ACTION_TAG mXmlAction;
	private ITEM_TAG mXmlItem;

	protected BXmlParser mXmlParser;
	
	private UserApiInfo mUserApiInfo;
	
	private String getUrl(final Context a_Context, final String a_SessionId) {
		String url = ProfileSocialNetWorkClient.getUrlOn(a_Context);
		// Unlike the tag calls, no parameters beyond the session id and app id are sent.
		url += "/user/read.xml;jsessionid=" + a_SessionId + "?app_id=" + AppConfig.APP_ID;
		return url;
	}

	public UserApiInfo send(final Context a_Context, final String a_SessionId) {
		initParser();

		String data = null;
		try {
			data = BHttpUtils.post(getUrl(a_Context, a_SessionId), new byte[0]);
		} catch (IOException e) {
		}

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
		
		return mUserApiInfo;
	}

	private enum ACTION_TAG {
		NONE, READ, READ_USER
	};

	private enum ITEM_TAG {
		NONE, FIRSTNAME, LASTNAME
	};

	private void initParser() {
		mXmlAction = ACTION_TAG.NONE;
		mXmlItem = ITEM_TAG.NONE;

		// Reset on every call so that a failed request does not hand back the previous user.
		mUserApiInfo = null;

		if (mXmlParser == null) {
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
				if (lAttName.equalsIgnoreCase("user")) {
					lAttName = (String)a_Attributes.get("call");
					if (lAttName.equalsIgnoreCase("read")) {
						mXmlAction = ACTION_TAG.READ;
					}
				}
			}
			break;
		case READ:
			if (a_Name.equalsIgnoreCase("user")) {
				mXmlAction = ACTION_TAG.READ_USER;
				// The result object is created only at a user element, so name text seen outside
				// one is never stored.
				mUserApiInfo = new UserApiInfo();
			}
			break;
		case READ_USER:
			// mXmlItem is cleared by the next text event or by endElement. An empty
			// <first-name/> therefore does not leave it set for later text inside <user>.
			if (a_Name.equalsIgnoreCase("first-name")) {
				mXmlItem = ITEM_TAG.FIRSTNAME;
			} else if (a_Name.equalsIgnoreCase("last-name")) {
				mXmlItem = ITEM_TAG.LASTNAME;
			}
			break;
		}
	}

	public void endElement(final String a_Name) {
		switch (mXmlAction) {
		case READ:
			if (a_Name.equalsIgnoreCase("on")) {
				mXmlAction = ACTION_TAG.NONE;
			}
			break;
		case READ_USER:
			// Any closing tag inside user clears the pending field, so text after a closing
			// first-name tag is not taken as the name.
			mXmlItem = ITEM_TAG.NONE;
			if (a_Name.equalsIgnoreCase("user")) {
				mXmlAction = ACTION_TAG.READ;
			}
			break;
		}
	}

	public void dataElement(final String a_Data) {
		switch (mXmlAction) {
		case READ_USER:
			switch (mXmlItem) {
			case FIRSTNAME:
				if (mUserApiInfo != null) {
					// Only the first text event after the opening tag is stored; if a name arrives
					// as several text events, only its first part is kept.
					mUserApiInfo.mFirstName = a_Data;
				}
				mXmlItem = ITEM_TAG.NONE;
				break;
				
			case LASTNAME:
				if (mUserApiInfo != null) {
					mUserApiInfo.mLastName = a_Data;
				}
				mXmlItem = ITEM_TAG.NONE;
				break;
			}
			
			break;
		}
	}

}
