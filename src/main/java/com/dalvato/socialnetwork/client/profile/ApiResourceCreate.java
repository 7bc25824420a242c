/*
 * Uploads a resource and reads back its new id. The bytes are Base64 encoded and URL encoded into
 * the query string, together with the label, the MIME type and the fixed path profile:avatar. The
 * reply is parsed through the startElement, dataElement and endElement callbacks. mXmlAction moves
 * from NONE to CREATE on an on element with api resource and call create, then to CREATE_RESOURCE
 * on a resource element, where the text of an id child becomes mAvatarId. send returns the
 * ResourceApiInfo built this way, or null if the post fails or no resource element arrives.
 */
package com.dalvato.socialnetwork.client.profile;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.xml.BXmlParser;
import com.dalvato.sync.client.engine.xml.IXmlEvent;
import com.dalvato.sync.client.engine.xml.XmlParserException;
import com.dalvato.utils.BHttpUtils;
import org.apache.commons.codec.binary.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Manages the create resource call.
 */
public class ApiResourceCreate implements IXmlEvent {
	
	/**
	 * Enables/disables logs
	 */
	private static final boolean LOG_ON = false;

	/**
	 * Tag name
	 */
	private static final String TAG = ApiResourceCreate.class.getSimpleName();
	
	/** XML parser */
	protected BXmlParser mXmlParser;
	
	/** XML item */
	private ITEM_TAG mXmlItem;
	
	/** XML action */
	private ACTION_TAG mXmlAction;
	
	/** Resource API info */
	ResourceApiInfo mResourceApiInfo = null;
	
	/**
	 * XML item type
	 */
	private enum ITEM_TAG {
		/**
		 * No leaf is pending, so text is ignored.
		 */
		NONE,
		/** Avatar ID */
		ID
	}

	/**
	 * XML action type
	 */
	private enum ACTION_TAG {
		/**
		 * Outside any on element for resource create.
		 */
		NONE,
		/** On create resource */
		CREATE,
		/** Create resource */
		CREATE_RESOURCE
	}

	/**
	 * Resource API information
	 */
	public class ResourceApiInfo {
		/** Avatar ID */
		public int mAvatarId = 0;
	}

	/**
	 * Resource API request url building
	 */
	private String getUrl(Context a_Context, String a_Label, byte[] a_ResourceData,
			String a_ResourceContentType, String a_SessionId) {
		// resource data encoded as Base64
		String resourceDataBase64 = new String(Base64.encodeBase64(a_ResourceData));
		// The session id is a path parameter before the query string, and every other value
		// follows as a query parameter.
		String l_Url = ProfileSocialNetWorkClient.getUrlOn(a_Context);
		l_Url += "/resource/create.xml" + ";jsessionid="
				+ a_SessionId + "?"
				+ "app_id" + "="
				+ AppConfig.APP_ID;
		// The one-argument URLEncoder.encode uses the platform default charset.
		l_Url += "&label" + "="
				+ URLEncoder.encode(a_Label);
		l_Url += "&"
			+ "path" + "="
			+ "profile:avatar";
		l_Url += "&"
			+ "mime" + "="
			+ URLEncoder.encode(a_ResourceContentType);			
		// Base64 output can contain +, / and =, which encode to %2B, %2F and %3D; 4 input bytes
		// become 8 Base64 characters ending in ==, sent as %3D%3D.
		l_Url += "&"
			+ "data" + "="
			+ URLEncoder.encode(resourceDataBase64);
		
		return l_Url;
	}

	/**
	 * Create resource API HTTP POST
	 */
	public ResourceApiInfo send(Context a_Context, String a_Label, byte[] a_Data,
			String a_ContentType, String a_SessionId) {
		String l_Response = null;

		// mResourceApiInfo is cleared first. If a response has no resource element, this call
		// returns null.
		mResourceApiInfo = null;
		initParser();

		try {
			l_Response = BHttpUtils.post(
					getUrl(a_Context, a_Label, a_Data, a_ContentType, a_SessionId),
					new byte[]{});
		} catch (IOException ioe) {
			l_Response = null;
		}

		if (l_Response != null) {
			ByteArrayInputStream l_ByteArrayInputStream = new ByteArrayInputStream(
					l_Response.getBytes());

			try {
				// Parse errors are swallowed, so a holder created before the error is still
				// returned, possibly with mAvatarId 0.
				mXmlParser.parseStream(l_ByteArrayInputStream);
			} catch (XmlParserException e) {
			}
		}
		return mResourceApiInfo;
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
		switch (mXmlAction) {
		case CREATE_RESOURCE:
			if (mXmlItem == ITEM_TAG.ID) {
				if (mResourceApiInfo != null) {
					try {
						// Non-numeric text is logged and leaves mAvatarId at 0.
						mResourceApiInfo.mAvatarId = Integer.valueOf(a_Data);
					} catch (NumberFormatException e) {
						if(AppConfig.DEBUG) {
							Log.e("PHONEBOOK", TAG + "dataElement: error parsing avatar id =" 
								+ a_Data);
						}
					}
				}
				mXmlItem = ITEM_TAG.NONE;
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void endElement(String a_Name) {
		switch (mXmlAction) {
		case CREATE_RESOURCE:
			// Leaving resource goes back to CREATE, so a later resource element inside the same on
			// element can start a new holder.
			if (a_Name.equalsIgnoreCase("resource")) {
				mXmlAction = ACTION_TAG.CREATE;
			}
			break;

		case CREATE:
			if (a_Name.equalsIgnoreCase("on")) {
				mXmlAction = ACTION_TAG.NONE;
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void startElement(String a_Name, Map a_Attributes) {

		switch (mXmlAction) {
		case NONE:
			if (a_Name.equalsIgnoreCase("on")) {
				// The on element must carry both api and call, compared case-insensitively; any
				// other on element leaves the state at NONE.
				if (((String) a_Attributes.get("api"))
						.equalsIgnoreCase("resource")
						&& ((String) a_Attributes
								.get("call"))
								.equalsIgnoreCase("create")) {
					mXmlAction = ACTION_TAG.CREATE;
				}
			}
			break;

		case CREATE:
			if (a_Name.equalsIgnoreCase("resource")) {
				mXmlAction = ACTION_TAG.CREATE_RESOURCE;
				// A new holder is created for each resource element, so the last one wins.
				mResourceApiInfo = new ResourceApiInfo();
			}
			break;

		case CREATE_RESOURCE:
			if (a_Name.equalsIgnoreCase("id")) {
				mXmlItem = ITEM_TAG.ID;
			}
			break;

		default:
			break;
		}
	}
}
