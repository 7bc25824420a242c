package com.dalvato.socialnetwork;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.phonebook2.R;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parse and store the social network config parameters 
 *
 */
public class SocialNetworkConfig {
    
    /** Is the Twitter menu enabled ? */
    public static boolean ENABLE_TWITTER = false;
    /** Is the Facebook menu enabled ? */
    public static boolean ENABLE_FACEBOOK = false;
    /** Is the LinkedIn menu enabled ? */
    public static boolean ENABLE_LINKEDIN = false;
    /** Is the MySpace menu enabled ? */
    public static boolean ENABLE_MYSPACE = false;
    /** Is the Skyrock menu enabled ? */
    public static boolean ENABLE_SKYROCK = false;
    /** Is the Buzz menu enabled ? */
    public static boolean ENABLE_BUZZ = false;
    /** Is the Gmail menu enabled ? */
    public static boolean ENABLE_GMAIL = false;
    /** Is the MSN menu enabled ? */
    public static boolean ENABLE_MSN = false;
    /** Is the Flickr menu enabled ? */
    public static boolean ENABLE_FLICKR = false;
    /** Is the Orkut menu enabled ? */
    public static boolean ENABLE_ORKUT = false;
    /** Is the Picasa menu enabled ? */
    public static boolean ENABLE_PICASA = false;
    /** Is the Vimeo menu enabled ? */
    public static boolean ENABLE_VIMEO = false;
    /** Is the Yahoo menu enabled ? */
    public static boolean ENABLE_YAHOO = false;
    /** Is the Youtube menu enabled ? */
    public static boolean ENABLE_YOUTUBE = false;
    /** Is the rcs profile menu enabled ? */
    public static boolean ENABLE_RCS = false;
    /** Is the profile menu enabled ? */
    public static boolean ENABLE_PROFILE = false;
    
    
    /** Does the server support the Twitter accounts ? */
    public static boolean SERVER_SUPPORT_TWITTER = false;
    /** Does the server support the Facebook accounts ? */
    public static boolean SERVER_SUPPORT_FACEBOOK = false;
    /** Does the server support the LinkedIn accounts ? */
    public static boolean SERVER_SUPPORT_LINKEDIN = false;
    /** Does the server support the MySpace accounts ? */
    public static boolean SERVER_SUPPORT_MYSPACE = false;
    /** Does the server support the Skyrock accounts ? */
    public static boolean SERVER_SUPPORT_SKYROCK = false;
    /** Does the server support the Buzz accounts ? */
    public static boolean SERVER_SUPPORT_BUZZ = false;
    /** Does the server support the Gmail accounts ? */
    public static boolean SERVER_SUPPORT_GMAIL = false;
    /** Does the server support the MSN accounts ? */
    public static boolean SERVER_SUPPORT_MSN = false;
    /** Does the server support the Flickr accounts ? */
    public static boolean SERVER_SUPPORT_FLICKR = false;
    /** Does the server support the Orkut accounts ? */
    public static boolean SERVER_SUPPORT_ORKUT = false;
    /** Does the server support the Picasa accounts ? */
    public static boolean SERVER_SUPPORT_PICASA = false;
    /** Does the server support the Vimeo accounts ? */
    public static boolean SERVER_SUPPORT_VIMEO = false;
    /** Does the server support the Yahoo accounts ? */
    public static boolean SERVER_SUPPORT_YAHOO = false;    
    /** Does the server support the Youtube accounts ? */
    public static boolean SERVER_SUPPORT_YOUTUBE = false;    
    /** Does the server support the Rcs accounts ? */
    public static boolean SERVER_SUPPORT_RCS = false;
    /** Does the server support the Profile accounts ? */
    public static boolean SERVER_SUPPORT_PROFILE = false;
    


	/**
	 * Every flag parsed so far, by lower-case name, so the types read them when asked rather than
	 * when their class is loaded.
	 */
	private static final java.util.Map<String, Boolean> FLAGS = new java.util.HashMap<String, Boolean>();

	/**
	 * The parsed value of a flag (name case-insensitive), or a_Default when it was not parsed.
	 */
	public static boolean getFlag(String a_Name, boolean a_Default) {
		Boolean value = FLAGS.get(a_Name.toLowerCase());
		return value == null ? a_Default : value.booleanValue();
	}

	/**
	 * Constructor
	 * @param a_Ressources The resources requested
	 */
	public SocialNetworkConfig(Resources a_Ressources) {
		
		// Settings are read from the compiled XML resource into static fields, so every instance
		// overwrites the same shared flags. A flag whose tag is absent keeps its prior value,
		// which is false unless an earlier parse set it.
		XmlResourceParser xpp = a_Ressources.getXml(R.xml.socialnetworkconfig);
		int eventType = 0;
		try {
			eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Document start needs no action; only start tags carry settings.
				if (eventType == XmlPullParser.START_DOCUMENT) { 
				} else if (eventType == XmlPullParser.END_DOCUMENT) { 
				} else if (eventType == XmlPullParser.START_TAG) {
					// Each setting is a tag whose name is the key and whose first attribute must
					// be named value, as in <EnableTwitter value="true"/>. A tag with no
					// attributes, or whose value attribute is not first, is skipped silently.
					if (xpp.getAttributeCount() > 0 && xpp.getAttributeName(0).equals("value")) {
				    	parameter(xpp.getName(), xpp.getAttributeValue(0));
					}
				} 
				// Move to the next event; text and end tags fall through untouched. If a parse
				// error is thrown, the loop stops and the flags already set stay set.
				eventType = xpp.next();
			}	
			
		} catch (IOException ex) {
			// Read and parse errors are swallowed and logged only in debug builds. A broken file
			// leaves the flags not yet reached at their previous values and does not fail
			// construction.
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", "SyncConfig", ex);			
		} catch (XmlPullParserException ex) {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", "SyncConfig", ex);			
		} finally {
			xpp.close();
		}
	}
	
    
	/**
	 * Manage the config parameters
	 * @param a_Name Parameter name
	 * @param a_Value Parameter value
	 */
	public final void parameter(String a_Name, String a_Value) {
		FLAGS.put(a_Name.toLowerCase(), Boolean.valueOf(Boolean.parseBoolean(a_Value)));
		
		// Names match without regard to case, and unknown names are ignored. Boolean.parseBoolean
		// yields true only for "true" in any case, so "1", "yes", an empty value and null all give
		// false. If a name appears twice, the later tag wins.
		if (a_Name.equalsIgnoreCase("EnableTwitter")) {
			ENABLE_TWITTER = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableFacebook")) {
			ENABLE_FACEBOOK = Boolean.parseBoolean(a_Value);			
		} else if (a_Name.equalsIgnoreCase("EnableLinkedIn")) {
			ENABLE_LINKEDIN = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableMySpace")) {
			ENABLE_MYSPACE = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableSkyrock")) {
			ENABLE_SKYROCK = Boolean.parseBoolean(a_Value);	
		} else if (a_Name.equalsIgnoreCase("EnableBuzz")) {
			ENABLE_BUZZ = Boolean.parseBoolean(a_Value);	
		} else if (a_Name.equalsIgnoreCase("EnableGmail")) {
			ENABLE_GMAIL = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("EnableMsn")) {
			ENABLE_MSN = Boolean.parseBoolean(a_Value);	
    	} else if (a_Name.equalsIgnoreCase("EnableFlickr")) {
    		ENABLE_FLICKR = Boolean.parseBoolean(a_Value);	
    	} else if (a_Name.equalsIgnoreCase("EnableOrkut")) {
    		ENABLE_ORKUT = Boolean.parseBoolean(a_Value);	
    	} else if (a_Name.equalsIgnoreCase("EnablePicasa")) {
    		ENABLE_PICASA = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("EnableVimeo")) {
    		ENABLE_VIMEO = Boolean.parseBoolean(a_Value);
    	} else if (a_Name.equalsIgnoreCase("EnableYahoo")) {
    		ENABLE_YAHOO = Boolean.parseBoolean(a_Value);	
    	} else if (a_Name.equalsIgnoreCase("EnableYoutube")) {
    		ENABLE_YOUTUBE = Boolean.parseBoolean(a_Value);
    	} else if (a_Name.equalsIgnoreCase("EnableRcs")) {
    		ENABLE_RCS = Boolean.parseBoolean(a_Value);
    	} else if (a_Name.equalsIgnoreCase("EnableProfile")) {
    		ENABLE_PROFILE = Boolean.parseBoolean(a_Value);     		
		} else if (a_Name.equalsIgnoreCase("ServerSupportTwitter")) {
			SERVER_SUPPORT_TWITTER = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("ServerSupportFacebook")) {
			SERVER_SUPPORT_FACEBOOK = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("ServerSupportLinkedIn")) {
			SERVER_SUPPORT_LINKEDIN = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("ServerSupportMySpace")) {
			SERVER_SUPPORT_MYSPACE = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("ServerSupportSkyrock")) {
			SERVER_SUPPORT_SKYROCK = Boolean.parseBoolean(a_Value);	
		} else if (a_Name.equalsIgnoreCase("ServerSupportBuzz")) {
			SERVER_SUPPORT_BUZZ = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("ServerSupportGmail")) {
			SERVER_SUPPORT_GMAIL = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("ServerSupportMsn")) {
			SERVER_SUPPORT_MSN = Boolean.parseBoolean(a_Value);	
        } else if (a_Name.equalsIgnoreCase("ServerSupportFlickr")) {
		    SERVER_SUPPORT_FLICKR = Boolean.parseBoolean(a_Value);	
        } else if (a_Name.equalsIgnoreCase("ServerSupportOrkut")) {
		    SERVER_SUPPORT_ORKUT = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("ServerSupportPicasa")) {
		    SERVER_SUPPORT_PICASA = Boolean.parseBoolean(a_Value);
        } else if (a_Name.equalsIgnoreCase("ServerSupportVimeo")) {
		    SERVER_SUPPORT_VIMEO = Boolean.parseBoolean(a_Value);	
		} else if (a_Name.equalsIgnoreCase("ServerSupportYahoo")) {
			SERVER_SUPPORT_YAHOO = Boolean.parseBoolean(a_Value);	
		} else if (a_Name.equalsIgnoreCase("ServerSupportYoutube")) {
			SERVER_SUPPORT_YOUTUBE = Boolean.parseBoolean(a_Value);	
		} else if (a_Name.equalsIgnoreCase("ServerSupportRcs")) {
			SERVER_SUPPORT_RCS = Boolean.parseBoolean(a_Value);
		} else if (a_Name.equalsIgnoreCase("ServerSupportProfile")) {
			SERVER_SUPPORT_PROFILE = Boolean.parseBoolean(a_Value);	
		}
	}
}
