/*
 * Posts a signed password-reminder request and parses the XML reply into a result code and an
 * error message. send resets state, signs the URL with BRemoteConnection.addSignatureMD5, posts it
 * with no body, and feeds the reply to a BXmlParser that calls back startElement, dataElement and
 * endElement on this object. Those callbacks step through ACTION_TAG states so that text is kept
 * only inside a result or error element, and the getters give the values after send returns.
 */
package com.dalvato.app.api;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.connectoron.userprofile.BRemoteConnection;
import com.dalvato.sync.client.engine.engineclient.SyncException;
import com.dalvato.sync.client.engine.xml.BXmlParser;
import com.dalvato.sync.client.engine.xml.IXmlEvent;
import com.dalvato.sync.client.engine.xml.XmlParserException;
import com.dalvato.utils.BHttpUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

public class PasswordRemindConnector implements IXmlEvent {

	public static final int ERROR_NONE = 0;

	private static final String TAG = "PasswordRemindConnector ";
	private static final String TAG_APP = "PHONEBOOK";

	private int _Error;
	private String _xmlResult;
	private String _xmlErrorMessage;
	private BXmlParser mXmlParser;
	/**
	 * NONE before the opening element, PASSWORD_REMIND between child elements, RESULT or ERROR
	 * while inside those elements.
	 */
	private ACTION_TAG   _xmlAction;

	public int getError(){
		return _Error;
	}

	public String getResult()
	{
		return _xmlResult;
	}

	public String getErrorMessage()
	{
		return _xmlErrorMessage;
	}

	/**
	 * Runs at the start of every send so values from an earlier reply never leak into the next;
	 * the parser is created once and reused.
	 */
	private void initParser(){
		_xmlAction = ACTION_TAG.NONE;
		_xmlResult = "";
		_Error = ERROR_NONE;
		_xmlErrorMessage = "";

		if(mXmlParser == null){
			mXmlParser = new BXmlParser(this);
		}
	}

	public void send(String a_Uri) throws SyncException{

		initParser();

		String strRet = "";
		try{
			String strUrl = BRemoteConnection.addSignatureMD5(a_Uri);
			// An IOException becomes CONNECTION_ERROR, a null reply code 7 and a parse failure
			// ITEM_PARSING_ERROR, all thrown as SyncException.
			strRet = BHttpUtils.post(strUrl, (byte[])null);
		}
		catch (IOException e){
			throw new SyncException(SyncException.CONNECTION_ERROR);
		}

		// Check error connexion
		if (strRet == null){
			throw new SyncException(7);
		}

		// Parse
		ByteArrayInputStream bais = new ByteArrayInputStream(strRet.getBytes());
		try {
			mXmlParser.parseStream(bais);
		} catch (XmlParserException e) {
			throw new SyncException(SyncException.ITEM_PARSING_ERROR);
		}
	}

	/**
	 * Text is stored only in the RESULT and ERROR states; in any other state it is dropped.
	 */
	public void dataElement(String data) {
		if(AppConfig.DEBUG) Log.d(TAG_APP, TAG + "dataElement = " + data);
		switch (_xmlAction) {
			case RESULT:
				_xmlResult = data;
				if(AppConfig.DEBUG) Log.d(TAG_APP, TAG + "Password remind: code error = " + data);
			break;
			case ERROR:
				_xmlErrorMessage = data;
				if(AppConfig.DEBUG) Log.d(TAG_APP, TAG + "Password remind: error message = " + data);
				break;
		}
	}

	/**
	 * Closing result or error returns to PASSWORD_REMIND so a following sibling element can be
	 * captured.
	 */
	public void endElement(String name) {
		if(AppConfig.DEBUG) Log.d(TAG_APP, TAG + "endElement = " + name);
		switch (_xmlAction) {
			case RESULT:
				if (name.equalsIgnoreCase("result")) {
					_xmlAction = ACTION_TAG.PASSWORD_REMIND;
				}
				break;
			case ERROR:
				if (name.equalsIgnoreCase("error")) {
					_xmlAction = ACTION_TAG.PASSWORD_REMIND;
				}
				break;
		}
	}

	/**
	 * For <on api="session" call="password_remind"><result>0</result></on> the state goes NONE,
	 * PASSWORD_REMIND, RESULT, and dataElement stores "0".
	 */
	public void startElement(String name, Map atts) {
		if(AppConfig.DEBUG) Log.d(TAG_APP, TAG + "startElement = " + name);
		switch (_xmlAction) {
			case NONE:
				if (name.equalsIgnoreCase("on")) {
					String strApi = (String)atts.get("api");
					if (strApi.equalsIgnoreCase("session")) {
						String strCall = (String)atts.get("call");
						if (strCall.equalsIgnoreCase("password_remind")) {
							_xmlAction = ACTION_TAG.PASSWORD_REMIND;
							// This break leaves the switch; an "on" element with other attribute
							// values falls through to the result and error checks.
							break;
						}
					}
				}
				// any other element falls through to the PASSWORD_REMIND handling
			case PASSWORD_REMIND:
				if (name.equalsIgnoreCase("result")) {
					_xmlAction = ACTION_TAG.RESULT;
				} else if (name.equalsIgnoreCase("error")) {
					_xmlAction = ACTION_TAG.ERROR;
				}
				break;
		}
	}

	private enum ACTION_TAG { NONE, PASSWORD_REMIND, RESULT, ERROR }

}
