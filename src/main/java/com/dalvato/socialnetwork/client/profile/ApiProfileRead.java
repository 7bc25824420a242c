/*
 * Reads one profile by posting an empty body to the profile read endpoint and turning the XML
 * reply into a ProfileApiInfo. send builds the URL, posts it and hands the response to a
 * BXmlParser, which calls back into startElement, dataElement and endElement on this object. Those
 * callbacks run a state machine. mXmlAction tracks which enclosing element the parser is in,
 * mXmlItem marks which leaf's text comes next, and mOtherElement names an unknown child whose
 * content is being skipped. initParser must run at the start of each send to reset that state, so
 * send returns null when the post fails or no matching profile element arrives.
 */
package com.dalvato.socialnetwork.client.profile;

import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.xml.BXmlParser;
import com.dalvato.sync.client.engine.xml.IXmlEvent;
import com.dalvato.sync.client.engine.xml.XmlParserException;
import com.dalvato.utils.BHttpUtils;
import com.dalvato.utils.BUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Map;

/**
 * Manages the profile retrieval call
 * recover the read information from the xml which is returned.
 */
public class ApiProfileRead implements IXmlEvent {

	/**
	 * Enables/disables logs
	 */
	private static final boolean LOG_ON = false;

	/**
	 * Tag name
	 */
	private static final String TAG = "ApiProfileRead ";
	
	/**
	 * Created once by initParser and reused across send calls; it reports every parse event back
	 * to this object.
	 */
	protected BXmlParser mXmlParser;
	
	/**
	 * Names the leaf whose text the next dataElement call stores; every branch that stores a value
	 * sets it back to NONE, so later text nodes are not mistaken for it.
	 */
	private enum ITEM_TAG {
		NONE, TAG_ID, TAG_VALUE, STATUS_ID, RESOURCE_URL, RESOURCE_MODIFIED,
		PROFILE_LABEL, PROFILE_ID
	}

	/**
	 * Position in the expected nesting on > profile > linked-status > current-activity > tag and
	 * profile > linked-resources > resource; the two OTHERS values mean an unknown subtree is
	 * being skipped.
	 */
	private enum ACTION_TAG {
		NONE, READ, PROFILE, PROFILE_LINKEDSTATUS, PROFILE_LINKEDRESOURCES,
		PROFILE_CURRENTACTIVITY, PROFILE_CURRENTACTIVITY_TAG, 
		PROFILE_LINKEDRESOURCES_RESOURCE, PROFILE_LINKEDSTATUS_OTHERS, PROFILE_OTHERS
	}
	
	private ITEM_TAG mXmlItem;
	private ACTION_TAG mXmlAction;
	/**
	 * Set when an unknown child is entered; only an end tag with the same name, compared
	 * case-insensitively, leaves the matching skip state.
	 */
	private String mOtherElement;
	private ProfileApiInfo mProfileApiInfo;
	
	/**
	 * Result holder; a field keeps its 0 or null default when its element is absent or its number
	 * fails to parse.
	 */
	public class ProfileApiInfo {
		public int mCurrentActivityId = 0;
		public String mCurrentActivity = null;
		
		public int mStatusID = 0;
		
		public String mResourceUrl = null;
		/**
		 * dump passes this value to new Date, so it is shown as milliseconds since the epoch.
		 */
		public long mResourceModified = 0;
		
		public String mLabel = null;
		public int mProfileId = 0;
		
		public void dump() {
			if (AppConfig.DEBUG) {
				Log.d("PHONEBOOK", TAG + "...Profile");
				Log.d("PHONEBOOK", TAG + "......Label = " + mLabel);
				Log.d("PHONEBOOK", TAG + "......ID = " + mProfileId);
				Log.d("PHONEBOOK", TAG + "...........Activity: value = " + mCurrentActivity);
				Log.d("PHONEBOOK", TAG + "...........Activity: id = " + mCurrentActivityId);
				Log.d("PHONEBOOK", TAG + "...........Status: id = " + mStatusID);
				Log.d("PHONEBOOK", TAG + "...........Resource: url = " + mResourceUrl);
				Log.d("PHONEBOOK", TAG + "...........Resource: modified = " + new Date(mResourceModified));
			}
		}
	}

	/**
	 * Profile API request url building
	 */
	private String getUrl(Context a_Context, int a_ProfileId, String a_SessionId) {
		// For profile 42 and session abc the URL ends in
		// /profile/read.xml;jsessionid=abc?app_id=<APP_ID>&profile_id=42; the session id is a path
		// parameter placed before the query string.
		String l_Url = ProfileSocialNetWorkClient.getUrlOn(a_Context);
		l_Url += "/profile/read.xml" + ";jsessionid=" + a_SessionId
				+ "?" + "app_id"
				+ "=" + AppConfig.APP_ID;
		l_Url += "&profile_id"
				+ "=" + String.valueOf(a_ProfileId);

		return l_Url;
	}
	
	/**
	 * Profile API HTTP POST
	 */
	public ProfileApiInfo send(Context a_Context, int a_ProfileId,
			String a_SessionId) {
		String l_Response = null;

		initParser();
		try {
			// Every parameter travels in the query string, so the body is empty; an IOException is
			// handled the same way as no response.
			l_Response = BHttpUtils.post(getUrl(a_Context, a_ProfileId, a_SessionId), new byte[]{});
		} catch (IOException ioe) {
			l_Response = null;
		}

		if (l_Response != null) {
			try {
				// A SecurityException here is only logged, and parsing still goes ahead.
				System.setProperty("file.encoding", "ISO-8859-1");
			} catch (SecurityException e) {
				if(AppConfig.DEBUG) {
					Log.e("PHONEBOOK", TAG + "SecurityException");
				}
			}
			ByteArrayInputStream l_ByteArrayInputStream = new ByteArrayInputStream(
					l_Response.getBytes() );

			try {
				// Parse errors are swallowed, so any fields filled before the error are still
				// returned.
				mXmlParser.parseStream(l_ByteArrayInputStream);
			} catch (XmlParserException e) {
			}
		}
		 
		return mProfileApiInfo;
	}
	
	/**
	 * Initializes internal members and parser creation
	 */
	private void initParser() {
		mXmlAction = ACTION_TAG.NONE;
		mXmlItem = ITEM_TAG.NONE;
		
		// Cleared so that a failed call returns null rather than the previous call's result.
		mProfileApiInfo = null;
		
		if( mXmlParser == null ) {
			mXmlParser = new BXmlParser( this );
		}
	}
	
	/**
	 * Parser callback - add data to item
	 */
	@Override
	public void dataElement( String a_Data ) {
		switch( mXmlAction ) {
			// Text is stored only when both the action state and the item match; an id read while
			// in PROFILE is the profile id, and the same tag name in linked-status is the status
			// id.
			case PROFILE:
				
				//	Retrieve the label or the id
				if( mXmlItem == ITEM_TAG.PROFILE_LABEL ) {
					if( mProfileApiInfo != null) {
						mProfileApiInfo.mLabel = a_Data;
					}
					
					mXmlItem = ITEM_TAG.NONE;
				} else {
					if( mXmlItem == ITEM_TAG.PROFILE_ID ) {
						if( mProfileApiInfo != null) {
							try {
								// Non-numeric text is logged and leaves the earlier value, 0 for a
								// new profile.
								mProfileApiInfo.mProfileId = Integer.valueOf( a_Data );
							}
							catch( NumberFormatException e ) {
								if(AppConfig.DEBUG) {
									Log.e("PHONEBOOK", TAG + "dataElement: error parsing status id =" + a_Data);
								}
							}
						}
						
						mXmlItem = ITEM_TAG.NONE;
					}
				}
				
				break;
				
			case PROFILE_LINKEDSTATUS:
				//	Retrieve the status id
				if( mXmlItem == ITEM_TAG.STATUS_ID ) {
					try {
						// mProfileApiInfo is set here, because this state can only be reached
						// after the profile start tag created it.
						mProfileApiInfo.mStatusID = Integer.valueOf( a_Data );
					}
					catch( NumberFormatException e ) {
						if(AppConfig.DEBUG) {
							Log.e("PHONEBOOK", TAG + "dataElement: error parsing status id =" + a_Data);
						}
					}
					
					mXmlItem = ITEM_TAG.NONE;
					break;
				}
				//	Otherwise continues with the resource checks
				
			case PROFILE_LINKEDRESOURCES_RESOURCE:
				if( mXmlItem == ITEM_TAG.RESOURCE_URL ) {
					if( mProfileApiInfo != null) {
						mProfileApiInfo.mResourceUrl = a_Data;
					}
					
					mXmlItem = ITEM_TAG.NONE;
				} else {
					if( mXmlItem == ITEM_TAG.RESOURCE_MODIFIED ) {
						if( mProfileApiInfo != null) {
							mProfileApiInfo.mResourceModified = BUtils.toLong( a_Data );
						}
						
						mXmlItem = ITEM_TAG.NONE;
					}
				}
				break;
				
			case PROFILE_CURRENTACTIVITY_TAG:
				//	Retrieve "tag"
				if( mXmlItem == ITEM_TAG.TAG_ID) {
					if( mProfileApiInfo != null) {
						try {
							mProfileApiInfo.mCurrentActivityId = Integer.valueOf( a_Data );
						}
						catch( NumberFormatException e ) {
							if(AppConfig.DEBUG) {
								Log.e("PHONEBOOK", TAG + "dataElement: error parsing tag id =" + a_Data);
							}
						}
					}
					
					mXmlItem = ITEM_TAG.NONE;
				} else {
					if( mXmlItem == ITEM_TAG.TAG_VALUE) {
						// Like the status branch, this is reached only inside a profile, so the
						// holder already exists.
						mProfileApiInfo.mCurrentActivity = a_Data;
						mXmlItem = ITEM_TAG.NONE;
					}
				}
				break;
		}
		
	}

	@Override
	public void endElement( String a_Name ) {
		
		// Each state returns to its parent only on its own closing tag; all other end tags are
		// ignored. The end of current-activity leads back to linked-status, and the end of on
		// leads back to NONE.
		switch( mXmlAction ) {
			case READ:
				
				if( a_Name.equalsIgnoreCase( "on" ) ) {
					mXmlAction = ACTION_TAG.NONE;
				}
				break;
			
			case PROFILE:
				
				if( a_Name.equalsIgnoreCase( "profile" ) ) {
					mXmlAction = ACTION_TAG.READ;
				}
				break;
			case PROFILE_LINKEDSTATUS:
				
				if( a_Name.equalsIgnoreCase( "linked-status" ) ) {
					mXmlAction = ACTION_TAG.PROFILE;
				}
				break;
			case PROFILE_LINKEDSTATUS_OTHERS:
				
				//	The other stage has just finish
				if( a_Name.equalsIgnoreCase( mOtherElement ) ) {
					mXmlAction = ACTION_TAG.PROFILE_LINKEDSTATUS;
					mOtherElement = null;
				}
				
				break;
				
				
			case PROFILE_OTHERS:
				
				// Only the end tag of the memorized unknown child leaves this state.
				if( a_Name.equalsIgnoreCase( mOtherElement ) ) {
					mXmlAction = ACTION_TAG.PROFILE;
					mOtherElement = null;
				}
				break;
			case PROFILE_CURRENTACTIVITY:
				
				if( a_Name.equalsIgnoreCase( "current-activity" ) ) {
					mXmlAction = ACTION_TAG.PROFILE_LINKEDSTATUS;
				}
				
				break;
			case PROFILE_CURRENTACTIVITY_TAG:
				
				if( a_Name.equalsIgnoreCase( "tag" ) ) {
					mXmlAction = ACTION_TAG.PROFILE_CURRENTACTIVITY;
				}
				
				break;
				
			case PROFILE_LINKEDRESOURCES:
				
				if( a_Name.equalsIgnoreCase( "linked-resources" ) ) {
					//	The linked-resources has just finish
					mXmlAction = ACTION_TAG.PROFILE;
				}
				
				break;	
				
			case PROFILE_LINKEDRESOURCES_RESOURCE:
				
				if( a_Name.equalsIgnoreCase( "resource" ) ) {
					//	The resource has just finish
					mXmlAction = ACTION_TAG.PROFILE_LINKEDRESOURCES;
				}
				
				break;
		}
	}

	@Override
	public void startElement( String a_Name, Map a_Attributes ) {
		
		switch( mXmlAction ) {
			
			case NONE:
				
				if( a_Name.equalsIgnoreCase( "on" ) ) {
					// Reading starts only for an on element whose api is profile and whose call is
					// read, compared case-insensitively; any other on element leaves the state at
					// NONE, so its content is ignored.
					if( ((String) a_Attributes.get( "api" ) ).equalsIgnoreCase( "profile" )
						&& ((String) a_Attributes.get( "call" ) ).equalsIgnoreCase( "read" )	) {
						mXmlAction = ACTION_TAG.READ;
					}
				}
				break;
			case READ:
				
				if( a_Name.equalsIgnoreCase( "profile" ) ) {
					mXmlAction = ACTION_TAG.PROFILE;
					// A new holder is created at each profile start, so if several profiles come,
					// the last one is returned.
					mProfileApiInfo = new ProfileApiInfo();
				}
				break;
				
			case PROFILE_LINKEDSTATUS:
				
				if( a_Name.equalsIgnoreCase( "id" ) ) {
					mXmlItem = ITEM_TAG.STATUS_ID;
				} else {
					if( a_Name.equalsIgnoreCase( "current-activity" ) ) {
						mXmlAction = ACTION_TAG.PROFILE_CURRENTACTIVITY;
					}
					else {
						//	The data must be filtered if any other stage is incoming
						mXmlAction = ACTION_TAG.PROFILE_LINKEDSTATUS_OTHERS;
						//	Memorize the element
						mOtherElement = a_Name;
					}
				}
			
				break;
				
			case PROFILE:
				
				if( a_Name.equalsIgnoreCase( "label" ) ) {
					mXmlItem = ITEM_TAG.PROFILE_LABEL;
				}
				else if( a_Name.equalsIgnoreCase( "id" ) ) {
					mXmlItem = ITEM_TAG.PROFILE_ID;
				}
				else if( a_Name.equalsIgnoreCase( "linked-status" ) ) {
					mXmlAction = ACTION_TAG.PROFILE_LINKEDSTATUS;
				} else {
					if( a_Name.equalsIgnoreCase( "linked-resources" ) ) {
						mXmlAction = ACTION_TAG.PROFILE_LINKEDRESOURCES;
					}
					else {
						// Unknown children of profile are skipped the same way, so their id or
						// label children cannot overwrite the profile fields.
						mXmlAction = ACTION_TAG.PROFILE_OTHERS;
						//	Memorize the element
						mOtherElement = a_Name;
					}
				}
				break;
				
			case PROFILE_CURRENTACTIVITY:
				// Other children of current-activity set no item, so their text is dropped.
				if( a_Name.equalsIgnoreCase( "tag" ) ) {
					mXmlAction = ACTION_TAG.PROFILE_CURRENTACTIVITY_TAG;
				}
				break;
				
				
			case PROFILE_CURRENTACTIVITY_TAG:
				//	Retrieve the two interesting tags
				if( a_Name.equalsIgnoreCase( "id" ) ) {
					mXmlItem = ITEM_TAG.TAG_ID;
				} else {
					if( a_Name.equalsIgnoreCase( "value" ) ) {
						mXmlItem = ITEM_TAG.TAG_VALUE;
					}
				}
				break;
				
			case PROFILE_LINKEDRESOURCES_RESOURCE:
				// Only public-url and modified are kept from a resource; text from any other child
				// is ignored.
				if( a_Name.equalsIgnoreCase( "public-url" ) ) {
					mXmlItem = ITEM_TAG.RESOURCE_URL;
				} else {
					if( a_Name.equalsIgnoreCase( "modified" ) ) {
						mXmlItem = ITEM_TAG.RESOURCE_MODIFIED;
					}
				}
				break;
				
			case PROFILE_LINKEDRESOURCES:
				if( a_Name.equalsIgnoreCase( "resource" ) ) {
					mXmlAction = ACTION_TAG.PROFILE_LINKEDRESOURCES_RESOURCE;
				}
				
				break;
		}
	}
}
