/*
 * Sends a contact-list request to the server and turns the XML response into a sparse array of
 * contact records. send() resets the parse state, posts the request and feeds the response text to
 * a BXmlParser, which calls startElement, dataElement and endElement on this object. Those three
 * callbacks form a state machine: mXmlAction tracks which nested element the parser is inside,
 * mXmlItem tracks which leaf value the next text belongs to, and the mCurrent* fields point at the
 * record being filled. ContactApiInfo and its nested types hold the results, and their dump
 * methods log them.
 */
package com.dalvato.socialnetwork.client.profile;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.xml.BXmlParser;
import com.dalvato.sync.client.engine.xml.IXmlEvent;
import com.dalvato.sync.client.engine.xml.XmlParserException;
import com.dalvato.utils.BHttpUtils;
import com.dalvato.utils.BUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * represents the api on contact
 * uri : <server>/contact/list.xml;jsessionid=<session>?app_id=<app id>
 */
public class ApiContactList implements IXmlEvent {

    private static final boolean LOG_ON = false;
    /**
     * Prefix for every log line written by this class and by the dump methods of its nested types.
     */
    private static final String TAG = "ApiContactList ";

    /**
     * Keyed by order of appearance (0, 1, 2, ...), not by contact id, so callers can walk it with
     * get(i) for i below size().
     */
    private SparseArray<ContactApiInfo> mContactList;  // the list of contacts 
    
    /**
     * Created once on the first send and reused by later calls, with this object as its event
     * handler.
     */
    protected BXmlParser mXmlParser;         // xml parser
    /**
     * Position in the response tree: startElement moves it one level deeper and endElement moves
     * it back to the parent state when the matching closing tag arrives.
     */
    private ACTION_TAG mXmlAction;           // current action
    /**
     * Which leaf element's text the next dataElement call should store. It is set by startElement
     * and put back to NONE once the text is stored, so later text in the same state is not written
     * into that field again.
     */
    private ITEM_TAG mXmlItem;               // current item
    
    // current contact, item...
    private ContactApiInfo mCurrentContactApiInfo;
    /**
     * Records created by startElement for the element now open. dataElement writes into them, so
     * they must be set before their text arrives.
     */
    private ContactApiInfo.StatusApiInfo mCurrentStatus;
    private ContactApiInfo.StatusApiInfo.ActivityApiInfo mCurrentActivity;
    private ContactApiInfo.ResourceApiInfo mCurrentResource;
    /**
     * Name of the unrecognized element being skipped. Everything inside it is ignored until its
     * closing tag is seen.
     */
    private String mOtherElement;

    /**
     * Send the request to list the network contacts
     *
     * @param context  used to get the application url
     * @param session : session id used to set the URL
     * @return the list of contacts parsed from the response
     * @warning return an empty list on failure
     */
    public SparseArray<ContactApiInfo> send(Context context, String session) {    
        String result = null;
        // Reset before the request so that a failed request or failed parse returns a new list and
        // never the contacts from an earlier call.
        initParser();
        
        try {
            // The request carries an empty body. All parameters travel in the URL built by getUrl.
            result = BHttpUtils.post(getUrl(context, session), new byte[0]);
        } catch (IOException e) {
            //Do nothing, handled below since result == null
        }
        // parsing the result
        if (result != null) {
            try {
                // Sets a JVM-wide system property before parsing. If the security manager refuses,
                // the error is only logged and parsing goes on.
                System.setProperty("file.encoding", "ISO-8859-1");
            } catch (SecurityException e) {
                if (AppConfig.DEBUG) Log.e("PHONEBOOK", "ApiContactList SecurityException");
            }
            // String.getBytes() with no argument encodes with the platform default charset.
            ByteArrayInputStream is = new ByteArrayInputStream(result.getBytes());
            try {
                // Parse errors are swallowed. Contacts appended before the error stay in the
                // returned list, so a cut-off response gives a partial list rather than an empty
                // one.
                mXmlParser.parseStream(is);
            } catch (XmlParserException e) { }
        }
        // This is the list created by initParser in this call. It is empty if the post failed or
        // no matching <on> element was found.
        return mContactList;
    }
    
    /**
     * create the url to connect to
     *
     * @param context  used to get the application url
     * @param session : session id used to set the URL
     */
    private String getUrl(Context context, String session) {
        String url = ProfileSocialNetWorkClient.getUrlOn(context);
        // The session id goes in as a path parameter before the query string, and the app id
        // follows as the only query parameter.
        url += "/contact/list.xml;jsessionid=";
        url += session;
        url += "?app_id=";
        url += AppConfig.APP_ID;

        return url;
    }
    
    /**
     * init the parser
     */
    private void initParser() {
        // Puts the state machine back at the top level so a response that stopped mid-contact in
        // an earlier call does not leave the parser inside a contact.
        mXmlAction = ACTION_TAG.NONE;
        mXmlItem = ITEM_TAG.NONE;
        
        mCurrentContactApiInfo = null;
        mCurrentStatus = null;
        mCurrentActivity = null;
        mCurrentResource = null;
        
        // creates new element
        if (mXmlParser == null) {
            mXmlParser =  new BXmlParser(this);
        }
        
        // A new array for each call, so the array returned by an earlier call is not changed by
        // this one.
        mContactList = new SparseArray<ContactApiInfo>();
    }

    // xml parser
    public void dataElement(String data) {
        // Text is routed first by the enclosing element (mXmlAction), then by the leaf element
        // (mXmlItem). Text arriving while mXmlItem is NONE is ignored. For example,
        // "<contact><id>42</id>" leads to action CONTACT and item ID, so the text "42" sets mId to
        // 42.
        switch (mXmlAction) {
        case CONTACT:
            if (mXmlItem == ITEM_TAG.ID) {
                if (mCurrentContactApiInfo != null) {
                    try {
                        // On a non-numeric id the contact keeps its default id of 0.
                        mCurrentContactApiInfo.mId = Integer.parseInt(data);
                        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Contact id=" + mCurrentContactApiInfo.mId);
                    } catch (NumberFormatException e) {
                        if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "Error parsing contact id");
                    }
                }
                mXmlItem = ITEM_TAG.NONE;
            } else if (mXmlItem == ITEM_TAG.FIRSTNAME) {
                // The contact is never null in CONTACT state, because startElement creates it just
                // before entering that state.
                mCurrentContactApiInfo.mFirstName = data;
                mXmlItem = ITEM_TAG.NONE;
            } else if (mXmlItem == ITEM_TAG.LASTNAME) {
                mCurrentContactApiInfo.mLastName = data;
                mXmlItem = ITEM_TAG.NONE;
            }
            break;
        // Here the ID item comes from <profile-id> inside <item-status>, so the number is stored
        // as the status's profile id.
        case CONTACT_LINKEDSTATUS_ITEMSTATUS:
            if (mXmlItem == ITEM_TAG.ID) {
                if (mCurrentStatus != null) {
                    try {
                        mCurrentStatus.mProfileId = Integer.parseInt(data);
                        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Profile id=" + mCurrentStatus.mProfileId);
                    } catch (NumberFormatException e) {
                        if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "Error parsing profile id");
                    }
                }
                mXmlItem = ITEM_TAG.NONE;
            }
            break;
        // ID and VALUE come from the <id> and <value> children of <current-activity> and fill the
        // activity created when that element opened.
        case CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_CURRENTACTIVITY:
            if (mXmlItem == ITEM_TAG.ID) {
                if (mCurrentActivity != null) {
                    try {
                        mCurrentActivity.id = Integer.parseInt(data);
                        if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Activity tag id=" + mCurrentActivity.id);
                    } catch (NumberFormatException e) {
                        if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "Error parsing activity tag id");
                    }
                }
                mXmlItem = ITEM_TAG.NONE;
            } else if (mXmlItem == ITEM_TAG.VALUE) {
                if (mCurrentActivity != null) {
                    mCurrentActivity.value = data;
                }
                mXmlItem = ITEM_TAG.NONE;
            }
            break;       
        // VALUE here means the <public-url> of a linked resource. Each linked resource has its own
        // ResourceApiInfo.
        case CONTACT_LINKEDRESOURCES_RESOURCE:
            if (mXmlItem == ITEM_TAG.VALUE) {
                if (mCurrentResource != null) {
                    mCurrentResource.mPublicUrl = data;
                    if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Resource public url =" + mCurrentResource.mPublicUrl);
                }

                mXmlItem = ITEM_TAG.NONE;
            }
            break;    
            
        // A local resource's <public-url> is stored directly on the contact. With several local
        // resources, the last one's URL is kept.
        case CONTACT_LOCALRESOURCES_RESOURCE:
            if (mXmlItem == ITEM_TAG.RESOURCE) {
                mCurrentContactApiInfo.mResourceUrl = data;
                if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "Resource public url =" + mCurrentContactApiInfo.mResourceUrl);
                mXmlItem = ITEM_TAG.NONE;
            }
            break;
        case CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS:
            if (mXmlItem == ITEM_TAG.MODIFIED) {
                if (mCurrentStatus != null) {
                    // The text of <modified> is converted by BUtils.toLong. Without a <modified>
                    // element the date stays 0.
                    mCurrentStatus.mModificationDate = BUtils.toLong(data);
                }
                mXmlItem = ITEM_TAG.NONE;
            } else if (mXmlItem == ITEM_TAG.ID) {
                if (mCurrentStatus != null) {
                	try {
                		// Integer.valueOf returns a boxed Integer that is auto-unboxed into the
                		// int field. A bad number only logs and leaves the id at 0.
                		mCurrentStatus.mId = Integer.valueOf(data);
                	} catch (NumberFormatException e) {
                		if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "dataElement: error parsing integer=" + data);
                	}
                }
                mXmlItem = ITEM_TAG.NONE;
            }
            break;
        default:
            break;
        }
    }

    public void endElement(String name) {
        // Each state only returns to its parent on its own closing tag. Closing tags of leaf
        // elements such as </id> or </first-name> do not match and leave the state unchanged.
        switch (mXmlAction) {
        case NONE:
            break;
        case LIST:
            // Returning to NONE means a later <on api="contact" call="list"> in the same stream
            // would start appending contacts again.
            if (name.equalsIgnoreCase("on")) {
                mXmlAction = ACTION_TAG.NONE;
            }
            break;
        case CONTACT:
            if (name.equalsIgnoreCase("contact")) {
                // Back at LIST level, so the next <contact> creates a new record.
                mXmlAction = ACTION_TAG.LIST;
            }
            break;
        case CONTACT_LINKEDSTATUS_ITEMSTATUS:
            if (name.equalsIgnoreCase("item-status")) {
                mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS;
            }
            break;
        case CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_CURRENTACTIVITY:
            if (name.equalsIgnoreCase("current-activity")) {
                mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS;
            }
            break;
        case CONTACT_LINKEDRESOURCES_RESOURCE:
            if (name.equalsIgnoreCase("resource")) {
                mXmlAction = ACTION_TAG.CONTACT_LINKEDRESOURCES;
            }
            break;              
        case CONTACT_LOCALRESOURCES_RESOURCE:
            if (name.equalsIgnoreCase("resource")) {
                mXmlAction = ACTION_TAG.CONTACT_LOCALRESOURCES;
            }
            break;
        case CONTACT_OTHERS:
            // Only the closing tag whose name matches the skipped element ends the skip, and then
            // parsing of the contact's own children resumes.
            if (name.equalsIgnoreCase(mOtherElement)) {
                mXmlAction = ACTION_TAG.CONTACT;
                mOtherElement = null;
            }
           break;            
        case CONTACT_LINKEDSTATUS:
            if (name.equalsIgnoreCase("linked-status")) {
                mXmlAction = ACTION_TAG.CONTACT;
            }
            break;
        case CONTACT_LINKEDRESOURCES:
            if (name.equalsIgnoreCase("linked-resources")) {
                mXmlAction = ACTION_TAG.CONTACT;
            }
            break;  
        case CONTACT_LOCALRESOURCES:
            if (name.equalsIgnoreCase("local-resources")) {
                mXmlAction = ACTION_TAG.CONTACT;
            }
            break;            
        case CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_OTHERS:
            // Same skip mechanism as CONTACT_OTHERS, but one level down, inside <status>.
            if (name.equalsIgnoreCase(mOtherElement)) {
                mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS;
                mOtherElement = null;
            }
            break;
        case CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS:
            if (name.equalsIgnoreCase("status")) {
                mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS_ITEMSTATUS;
            }
            break;
        default:
            break;
        }
    }

    public void startElement(String name, Map attrs) {
        switch (mXmlAction) {
        case NONE:
            // Parsing only starts for an <on> element with api="contact" and call="list"
            // (case-insensitive). Any other <on> leaves the state at NONE, so its content is
            // ignored.
            if (name.equalsIgnoreCase("on")) {
                String api = (String) attrs.get("api");
                // if the api is the api defined then call the rest of the parsing
                if (api.equalsIgnoreCase("contact")) {
                    if (((String) attrs.get("call")).equalsIgnoreCase("list")) {
                        mXmlAction = ACTION_TAG.LIST;
                    }
                }
            }
            break;
        case LIST:
            if (name.equalsIgnoreCase("contact")) {
                mXmlAction = ACTION_TAG.CONTACT;
                mCurrentContactApiInfo = new ContactApiInfo();
                // The key is the current size, so contacts get keys 0, 1, 2 in document order,
                // with no gaps.
                mContactList.append(mContactList.size(), mCurrentContactApiInfo);
            }
            break;
        case CONTACT:
            if (name.equalsIgnoreCase("id")) {
                mXmlItem = ITEM_TAG.ID;
            } else if (name.equalsIgnoreCase("first-name")) {
                mXmlItem = ITEM_TAG.FIRSTNAME;
            } else if (name.equalsIgnoreCase("last-name")) {
                mXmlItem = ITEM_TAG.LASTNAME;
            } else if (name.equalsIgnoreCase("linked-status")) {
                mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS;
            } else if (name.equalsIgnoreCase("linked-resources")) {
                mXmlAction = ACTION_TAG.CONTACT_LINKEDRESOURCES;
            } else if (name.equalsIgnoreCase("local-resources")) {
                mXmlAction = ACTION_TAG.CONTACT_LOCALRESOURCES;
            } else {
                // Any child of <contact> not listed above switches to skip mode until its closing
                // tag, so unknown subtrees cannot set fields.
                mXmlAction = ACTION_TAG.CONTACT_OTHERS;
                mOtherElement = name;
            }
            break;            
        case CONTACT_LINKEDSTATUS:
            if (name.equalsIgnoreCase("item-status")) {
                mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS_ITEMSTATUS;
                if (mCurrentContactApiInfo != null) {
                    // Each <item-status> appends a new status to the current contact, and later
                    // status text fills this newest one.
                    mCurrentStatus = mCurrentContactApiInfo.addStatus(); 
                }
            }
            break;
        case CONTACT_LINKEDRESOURCES:
            if (name.equalsIgnoreCase("resource")) {
                mXmlAction = ACTION_TAG.CONTACT_LINKEDRESOURCES_RESOURCE;
                if (mCurrentContactApiInfo != null) {
                    // Each <resource> under <linked-resources> appends a new resource record to
                    // the contact.
                    mCurrentResource = mCurrentContactApiInfo.addResource();
                }
            }
            break; 
        case CONTACT_LOCALRESOURCES:
            if (name.equalsIgnoreCase("resource")) {
                // No record is created here. The URL of a local resource is written onto the
                // contact itself in dataElement.
                mXmlAction = ACTION_TAG.CONTACT_LOCALRESOURCES_RESOURCE;                
            }
            break;
        case CONTACT_LINKEDSTATUS_ITEMSTATUS:
            // <profile-id> reuses ITEM_TAG.ID. dataElement knows it is a profile id because the
            // action is CONTACT_LINKEDSTATUS_ITEMSTATUS.
            if (name.equalsIgnoreCase("profile-id")) {
                mXmlItem = ITEM_TAG.ID;
            } else if (name.equalsIgnoreCase("status")) {
                // The new <status> state writes into the same mCurrentStatus created for the
                // enclosing <item-status>.
                mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS;             
            }
            break;
        case CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS:
            if (name.equalsIgnoreCase("modified")) { // for lastmodification
                mXmlItem = ITEM_TAG.MODIFIED;
            } else if (name.equalsIgnoreCase("id")) { // for id
                mXmlItem = ITEM_TAG.ID;
            } else if (name.equalsIgnoreCase("current-activity")) { // for linked-status/item-status/status/current-activity
                mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_CURRENTACTIVITY;
                if (mCurrentStatus != null) {
                    // Creating the activity replaces any earlier activity of this status, so only
                    // the last <current-activity> is kept.
                    mCurrentActivity = mCurrentStatus.addActivity(); 
                }
            } else {
                mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_OTHERS;
                mOtherElement = name;
            }
            break;
        case CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_CURRENTACTIVITY:
            if (name.equalsIgnoreCase("id")) {
                mXmlItem = ITEM_TAG.ID;
            } else if (name.equalsIgnoreCase("value")) {
                mXmlItem = ITEM_TAG.VALUE;
            }
            break;    
        case CONTACT_LINKEDRESOURCES_RESOURCE:
            if (name.equalsIgnoreCase("public-url")) {
                // Linked resources use VALUE and local resources use RESOURCE, which lets
                // dataElement tell them apart even though both elements are named <public-url>.
                mXmlItem = ITEM_TAG.VALUE;
            }
            break;    
        case CONTACT_LOCALRESOURCES_RESOURCE:
            if (name.equalsIgnoreCase("public-url")) {
                mXmlItem = ITEM_TAG.RESOURCE;             
            }
            break;    
        default:
            break;
        }
    }
    
    /**
     * Enum for xml items
     */
    private enum ITEM_TAG {
        /**
         * What an item means depends on the current action. For example, ID is a contact id,
         * profile id, status id or activity id depending on where the parser is.
         */
        NONE,
        ID, 
        VALUE,
        FIRSTNAME,
        LASTNAME,
        RESOURCE,
        MODIFIED
    }
    
    /**
     * Enum for xml actions
     */
    private enum ACTION_TAG {
        /**
         * The trailing numbers are the enum ordinals in declaration order. The code only compares
         * constants, never ordinals.
         */
        NONE, // 0
        LIST, // 1
        CONTACT, // 2
        CONTACT_OTHERS, // 3
        CONTACT_LINKEDSTATUS, // 4
        CONTACT_LINKEDSTATUS_ITEMSTATUS, // 5
        CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS, // 6
        CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_CURRENTACTIVITY, // 7
        CONTACT_LINKEDRESOURCES, // 8
        CONTACT_LINKEDRESOURCES_RESOURCE, // 9
        CONTACT_LOCALRESOURCES, // 10
        CONTACT_LOCALRESOURCES_RESOURCE, // 11
        CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_OTHERS // 12
    }

    /**
     * Represents a contact in the contact list of the api
     */
    public class ContactApiInfo {
        /**
         * Both arrays use keys 0 to size()-1 in insertion order, because addStatus and addResource
         * append with the current size as key.
         */
        public SparseArray<StatusApiInfo> mStatusArray;
        public SparseArray<ResourceApiInfo> mResourceArray;
        
        public int mId;
        public String mFirstName;
        public String mLastName;
        /**
         * Public URL of the contact's local resource, filled from
         * <local-resources>/<resource>/<public-url>.
         */
        public String mResourceUrl;
        
        public StatusApiInfo mStatus;
        
        /** default constructor to initialize attributes */
        public ContactApiInfo() {
            mStatusArray = new SparseArray<ContactApiInfo.StatusApiInfo>();
            mResourceArray = new SparseArray<ContactApiInfo.ResourceApiInfo>();
            
            mId = 0;
            mFirstName = null;
            mLastName = null;
            mResourceUrl = null;
            
            mStatus = null; 
        }
        /** create a status element and add it to the current contact.
         */
        public StatusApiInfo addStatus() {
            // Using size() as the key keeps keys contiguous. dump's get(i) loops rely on this to
            // reach every entry.
            StatusApiInfo status = new StatusApiInfo();
            mStatusArray.append(mStatusArray.size(), status);
            return status;
        }
        
        /** create a resource element and add it to the current contact. 
         */
        public ResourceApiInfo addResource() {
            ResourceApiInfo resource = new ResourceApiInfo();
            mResourceArray.append(mResourceArray.size(), resource);
            return resource;
        }
        
        /**
         * Debug function to dump the content of the contact in the logcat
         */
        public void dump() {
            // Logs nothing unless AppConfig.DEBUG is set, so it can be called on any build.
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "------------------ DUMP APICONTACTINFO -----------------");
                Log.d("PHONEBOOK", TAG + "Id=" + mId);
                Log.d("PHONEBOOK", TAG + "FirstName=" + mFirstName);
                Log.d("PHONEBOOK", TAG + "LastName=" + mLastName);
                Log.d("PHONEBOOK", TAG + "ResourceUrl=" + mResourceUrl);

                if (mStatus != null) {
                    mStatus.dump();
                }

                int i;
                // get(i) looks up by key, not by position. It reaches every entry only because the
                // keys are exactly 0 to size()-1.
                for (i = 0; i < mStatusArray.size(); i++) {
                    mStatusArray.get(i).dump();
                }

                for (i = 0; i < mResourceArray.size(); i++) {
                    mResourceArray.get(i).dump();
                }
                
                Log.d("PHONEBOOK", TAG + "--------------------------------------------------------");
            }
        }
        
        /**
         * An internal class the represents the status of this node
         */
        public class StatusApiInfo {
            /**
             * Holds at most one activity: addActivity overwrites it.
             */
            public ActivityApiInfo mCurrentActivity;
            
            public int mProfileId;
            /**
             * Value converted by BUtils.toLong from the <modified> text. It stays 0 when that
             * element is absent.
             */
            public long mModificationDate;
            /**
             * Filled from <status>/<id>. It is separate from mProfileId, which comes from
             * <item-status>/<profile-id>.
             */
            public int mId;
            
            public StatusApiInfo() {
                mCurrentActivity = null;
                
                mProfileId = 0;
                mModificationDate = 0;
                mId = 0;
            }
            
            public ActivityApiInfo addActivity() {
                // Replaces any earlier activity and returns the new one, so the parser can fill it
                // while <current-activity> is open.
                mCurrentActivity = new ActivityApiInfo();
                return mCurrentActivity;
            }
            
            /**
             * Logs only the profile id and the current activity. mId and mModificationDate are not
             * printed.
             */
            public void dump() {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + ".....Status : mProfileId = " + mProfileId);
                    if (mCurrentActivity != null) {
                        mCurrentActivity.dump();
                    }
                }
            }
            
            public class ActivityApiInfo {
                /**
                 * Filled from <current-activity>/<id>. It stays 0 if missing or not numeric.
                 */
                public int id;
                public String value;
                
                public void dump() {
                    if (AppConfig.DEBUG) {
                        Log.d("PHONEBOOK", TAG + "..........Activity : id = " + id);
                        Log.d("PHONEBOOK", TAG + "..........Activity : value = " + value);
                    }
                }
                
                public ActivityApiInfo() {
                    id = 0;
                    value = null;
                }
            }
        }
        
        public class ResourceApiInfo {
            /**
             * Filled from <linked-resources>/<resource>/<public-url>. It stays null when that
             * child is absent.
             */
            public String mPublicUrl;
            
            public ResourceApiInfo() {
                mPublicUrl = null;
            }
            
            public void dump() {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + ".....Resource : mPublicUrl = " + mPublicUrl);   
                }
            }
        }
    }
    
}
