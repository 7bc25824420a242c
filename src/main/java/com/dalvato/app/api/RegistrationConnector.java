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

/**
 * Sends a user creation request to the user API and reads its answer
 * (&lt;on api="user" call="create"&gt;&lt;result&gt;code&lt;/result&gt;&lt;error&gt;text&lt;/error&gt;&lt;/on&gt;).
 * Error codes returned by getError: the numeric result code; ERROR_NONE (0) on success.
 */
public class RegistrationConnector implements IXmlEvent {
	public final static int ERROR_USER_ALREADY_EXIST = 1;
	public static final int ERROR_NONE = 0;
	private String _xmlResult = "";
    private String _xmlErrorMessage = "";
    private int _Error;
    private BXmlParser mXmlParser;
    private ACTION_TAG _xmlAction = ACTION_TAG.NONE;

    private static final String TAG = "RegistrationConnector ";
    private static final String TAG_APP = "PHONEBOOK";


	/**
	 * Get error of registration server
	 * @return details of error 
	 */
	public int getError() {
		return _Error;
	}


	/**
	 * Get the XML string returned by server
	 * @return the understood content of the result 
	 */
	public String getResult(){
		return _xmlResult;
	}


	/**
	 * Get the XML string returned by the error server
	 * @return the understood content of the error return by the server 
	 */
	public String getErrorMessage() {
		return _xmlErrorMessage;
	}

	/**
	 * Signs a_Url (api_sig), posts a_Body to it and parses the answer.
	 *
	 * @throws SyncException 16 on a connection error, 7 without an answer, 10 on a bad answer.
	 */
	public void send(String a_Url, byte[] a_Body) throws SyncException {
		_xmlAction = ACTION_TAG.NONE;
		_xmlResult = "";
		_xmlErrorMessage = "";
		_Error = ERROR_NONE;
		if (mXmlParser == null) {
			mXmlParser = new BXmlParser(this);
		}

		String strRet;
		try {
			strRet = BHttpUtils.post(BRemoteConnection.addSignatureMD5(a_Url), a_Body);
		} catch (IOException e) {
			throw new SyncException(SyncException.CONNECTION_ERROR);
		}
		if (strRet == null) {
			throw new SyncException(7);
		}
		try {
			mXmlParser.parseStream(new ByteArrayInputStream(strRet.getBytes()));
		} catch (XmlParserException e) {
			throw new SyncException(SyncException.ITEM_PARSING_ERROR);
		}
		if (!"0".equals(_xmlResult)) {
			try {
				_Error = Integer.parseInt(_xmlResult.trim());
			} catch (NumberFormatException e) {
				_Error = -1;
			}
		}
		if (AppConfig.DEBUG) Log.d(TAG_APP, TAG + "result = " + _xmlResult + " error = " + _Error);
	}

	public void startElement(String name, Map atts) {
		if (_xmlAction == ACTION_TAG.NONE) {
			if (name.equalsIgnoreCase("on") && "user".equalsIgnoreCase((String) atts.get("api"))
					&& "create".equalsIgnoreCase((String) atts.get("call"))) {
				_xmlAction = ACTION_TAG.CREATE;
			}
		} else if (name.equalsIgnoreCase("result")) {
			_xmlAction = ACTION_TAG.RESULT;
		} else if (name.equalsIgnoreCase("error")) {
			_xmlAction = ACTION_TAG.ERROR;
		}
	}

	public void endElement(String name) {
		if (_xmlAction == ACTION_TAG.RESULT || _xmlAction == ACTION_TAG.ERROR) {
			_xmlAction = ACTION_TAG.CREATE;
		}
	}

	public void dataElement(String data) {
		if (_xmlAction == ACTION_TAG.RESULT) {
			_xmlResult = data;
		} else if (_xmlAction == ACTION_TAG.ERROR) {
			_xmlErrorMessage = data;
		}
	}

	private enum ACTION_TAG { NONE, CREATE, RESULT, ERROR }
}
