/*
 * Requests one contact from the profile social-network service over HTTP and turns the XML reply
 * into a ContactApiInfo tree of statuses, activities and resources. send() resets the parse state,
 * posts to the URL built by getUrl(), and feeds the reply to a BXmlParser that calls back
 * startElement, dataElement and endElement on this same object. Those callbacks share two cursors:
 * mXmlAction tracks which element the parser is nested in, and mXmlItem names the leaf field that
 * the next text should fill. mCurrentStatus and mActivity point at the objects being filled. The
 * parse state lives in fields that initParser resets, so each send starts clean, and overlapping
 * sends on one instance would share that state. After parsing, send() gives every status that has
 * a current activity an activity list, then returns the contact, or null when the request, the
 * reply or the parse fails.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * This class performs contact/read api call
 */
public class ApiContactRead implements IXmlEvent{
    /*
     * Activation d'un log debug
     */
    private static final boolean LOG_ON = false;
    /*
     * Nom du tag pour les logs
     */
    private static final String TAG = "ApiContactRead ";
    /**
     * Parser used to parse the api response
     */
    protected BXmlParser mXmlParser;


    /**
     * Parser state: the element the parser is currently inside. startElement moves it down a
     * level, and endElement moves it back up when the matching closing tag arrives.
     */
    private ACTION_TAG mXmlAction;
    /**
     * Names the leaf field the next text chunk goes to. startElement sets it, and dataElement
     * clears it to NONE once the value is stored.
     */
    private ITEM_TAG mXmlItem;
    /**
     * Name of an unrecognised element being skipped; its closing tag returns the parser to the
     * enclosing state.
     */
    private String mOtherElement;
    /**
     * Created when the contact element opens. It stays null if the reply has no contact, and send
     * then returns that null.
     */
    private ContactApiInfo mCurrentContactApiInfo;// (main) The read contact
                                                  // return by the api
    private ContactApiInfo.StatusApiInfo mCurrentStatus; // The current non recursive status
                                                         // reference
    private ContactApiInfo.ResourceApiInfo mCurrentResource; // The current non recursive
                                                             // resource
                                                             // reference
    private ContactApiInfo.StatusApiInfo.ActivityApiInfo mActivity; // The current non
                                                                    // recursive
                                                                    // activity reference


    /**
     * This method builds the url to be requested
     */
    private String getUrl(Context context, int contactId, int userId,
            String sessionId) {

        // The base address comes from the profile client; the path, session id and app id are
        // appended to it.
        String url = ProfileSocialNetWorkClient.getUrlOn(context);

        url += "/contact/read.xml;jsessionid=" + sessionId + "?app_id="
                + AppConfig.APP_ID;
        // Contact id takes priority. With contactId 7 and userId 42, only "&contact_id=7" is
        // added; with contactId 0 and userId 42, it is "&user_id=42". If both are zero or
        // negative, no id parameter is sent.
        if (contactId > 0) {
            url += "&contact_id=" + String.valueOf(contactId);
        } else if (userId > 0) {
            url += "&user_id=" + String.valueOf(userId);
        }
        // Requests the linked status, the linked and local resources and the names, which the
        // parse handlers below map into ContactApiInfo.
        url += "&fields=linked_status,linked_resources,local_resources,first_name,last_name";

        return url;
    }

    /**
     * Performs the request and parses the response
     */
    public ContactApiInfo send(Context context, int contactId, int userId,
            String sessionId) {

        // Clears the state left by any previous call before the request is made, so a failed
        // request returns null instead of the last contact read.
        initParser();

        String responseBody = null;

        // The request is a POST with an empty body, since all parameters are in the URL. On
        // IOException responseBody stays null, parsing is skipped and send returns null.
        try {
            responseBody = BHttpUtils.post(getUrl(context, contactId, userId, sessionId),
                    new byte[] {});

        } catch (IOException e) {
        }

        if (responseBody != null) {
            try {
                // Set before the reply string is turned into bytes. If the security manager
                // refuses, the error is only logged and parsing goes on.
                System.setProperty("file.encoding", "ISO-8859-1");
            } catch (SecurityException e) {
                if (AppConfig.DEBUG)Log.e("PHONEBOOK", TAG + "SecurityException");
            }

            // getBytes() with no argument encodes using the platform default charset.
            ByteArrayInputStream iStream = new ByteArrayInputStream(responseBody.getBytes());

            try {
                // On a parse error the partly built contact is discarded and null is returned.
                mXmlParser.parseStream(iStream);
            } catch (XmlParserException e) {
                if (AppConfig.DEBUG)Log.e("PHONEBOOK", TAG + "XmlParserException");
                mCurrentContactApiInfo = null;
            }
        }
        // for each status without an activity list, add its current activity in a new list.
        if (mCurrentContactApiInfo != null) {
            // A reply may give a status only a current-activity and no activity-list. Such a
            // status then gets a one-element list holding that activity, so callers can read
            // mActivities whenever mCurrentActivity was set. Statuses that came with a list keep
            // it unchanged.
            for (int i = 0; i < mCurrentContactApiInfo.mStatusArray.size(); i++) {
                ContactApiInfo.StatusApiInfo status = mCurrentContactApiInfo.mStatusArray.valueAt(i);
                if (status.mActivities == null && status.mCurrentActivity != null) {
                    status.addActivityList();
                    status.mActivities.add(status.mCurrentActivity);
                }
            }
        }
        
        return mCurrentContactApiInfo;
    }

    /**
     * This method inits the parser
     */
    private void initParser() {

        // Both cursors start at NONE, so nothing is stored until an on element with api contact
        // and call read opens.
        mXmlAction = ACTION_TAG.NONE;
        mXmlItem = ITEM_TAG.NONE;

        mCurrentContactApiInfo = null;
        mCurrentStatus = null;
        mActivity = null;
        mCurrentResource = null;
        // The parser is created once and reused by later calls; it reports back to this object.
        if (mXmlParser == null) {
            mXmlParser = new BXmlParser(this);
        }

    }

    /** Retrieve data of the tag */
    public void dataElement(String s) {

        // Stores text according to both cursors: mXmlAction picks the target object and mXmlItem
        // picks its field. Text arriving while mXmlItem is NONE, such as whitespace between
        // elements, is dropped.
        switch (mXmlAction) {
            case NONE: {
            }
                break;

            case CONTACT: {
                // A number that does not parse is logged and leaves the field at its default of 0;
                // mXmlItem is reset either way.
                if (mXmlItem == ITEM_TAG.ID) {
                    if (mCurrentContactApiInfo != null) {
                        try {
                            mCurrentContactApiInfo.mId = Integer.parseInt(s);
                            if (AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "Contact id=" + mCurrentContactApiInfo.mId);
                        } catch (NumberFormatException e) {
                            if (AppConfig.DEBUG)Log.e("PHONEBOOK", TAG + "Error parsing contact id");
                        }
                    }
                    // Cleared so that any further text inside the contact element is not written
                    // into the id as well.
                    mXmlItem = ITEM_TAG.NONE;
                } else if (mXmlItem == ITEM_TAG.FIRSTNAME) {
                    mCurrentContactApiInfo.mFirstName = s;
                    mXmlItem = ITEM_TAG.NONE;
                } else if (mXmlItem == ITEM_TAG.LASTNAME) {
                    mCurrentContactApiInfo.mLastName = s;
                    mXmlItem = ITEM_TAG.NONE;
                }
            }
                break;

            case CONTACT_LINKEDSTATUS: {
                // no data
            }
                break;

            // Inside item-status only profile-id sets ID, so the text here is the profile id of
            // the status.
            case CONTACT_LINKEDSTATUS_ITEMSTATUS: {
                if (mXmlItem == ITEM_TAG.ID) {
                    if (mCurrentStatus != null) {
                        try {
                            mCurrentStatus.mProfileId = Integer.parseInt(s);
                            if (AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "Profile id=" + mCurrentStatus.mProfileId);
                        } catch (NumberFormatException e) {
                            if (AppConfig.DEBUG)Log.e("PHONEBOOK", TAG + "Error parsing profile id");
                        }
                    }
                    mXmlItem = ITEM_TAG.NONE;
                }
            }
                break;

            // Here ID is the status's own id. MODIFIED is the status modified date, which is
            // stored on the current activity created when the status element opened.
            case CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS: {
                if (mXmlItem == ITEM_TAG.MODIFIED) {
                    if (mCurrentStatus != null) {
                        mCurrentStatus.mCurrentActivity.date = BUtils.toLong(s);
                    }
                    mXmlItem = ITEM_TAG.NONE;
                } else if (mXmlItem == ITEM_TAG.ID) {
                    if (mCurrentStatus != null) {
                        try {
                            mCurrentStatus.mId = Integer.valueOf(s).intValue();
                        } catch (NumberFormatException e) {
                            if (AppConfig.DEBUG)Log.e("PHONEBOOK", TAG + "dataElement: error parsing integer=" + s);
                        }
                    }
                    mXmlItem = ITEM_TAG.NONE;
                }
            }
                break;

            // A current-activity and a list activity share one handler because mActivity points at
            // whichever of them is open. In current-activity the value tag fills text; in activity
            // the text tag does, and only activity maps its set tag to MODIFIED.
            case CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_CURRENTACTIVITY:
            case CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_ACTIVITY: {
                if (mXmlItem == ITEM_TAG.ID) {
                    if (mActivity != null) {
                        try {
                            mActivity.id = Integer.parseInt(s);
                            if (AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "Activity tag id=" + mActivity.id);
                        } catch (NumberFormatException e) {
                            if (AppConfig.DEBUG)Log.e("PHONEBOOK", TAG + "Error parsing activity tag id");
                        }
                    }
                    mXmlItem = ITEM_TAG.NONE;
                } else if (mXmlItem == ITEM_TAG.VALUE) {
                    if (mActivity != null) {
                        mActivity.text = s;
                    }
                    mXmlItem = ITEM_TAG.NONE;
                } else if (mXmlItem == ITEM_TAG.MODIFIED) {
                	mActivity.date = BUtils.toLong(s);
                	mXmlItem = ITEM_TAG.NONE;
                }
            }
                break;
            // Each linked resource overwrites the contact-level url, id and modified date, so with
            // several resources the last one read wins.
            case CONTACT_LINKEDRESOURCES_RESOURCE: {
                if (mXmlItem == ITEM_TAG.VALUE) {
                    if (mCurrentContactApiInfo != null) {
                        mCurrentContactApiInfo.mResourceUrl = s;
                        if (AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "Resource public url =" + s);
                    }
                    mXmlItem = ITEM_TAG.NONE;
                } else if (mXmlItem == ITEM_TAG.RESOURCE_ID) {
                    if (mCurrentContactApiInfo != null) {
                        try {
                            mCurrentContactApiInfo.mResourceId = Integer.valueOf(s);
                        } catch (NumberFormatException e) {
                            if (AppConfig.DEBUG)Log.e("PHONEBOOK", TAG + "dataElement: error parsing resource id="
                                    + s);
                        }
                        if (AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "Resource public url =" + s);
                    }
                    mXmlItem = ITEM_TAG.NONE;
                } else if (mXmlItem == ITEM_TAG.RESOURCE_MODIFIED) {
                    if (mCurrentContactApiInfo != null) {
                        mCurrentContactApiInfo.mResourceModified = BUtils.toLong(s);
                    }
                    mXmlItem = ITEM_TAG.NONE;
                }
            }
                break;

            // A local resource's public-url also goes into mResourceUrl, so whichever of the
            // linked or local resources comes later in the reply sets the final value.
            case CONTACT_LOCALRESOURCES_RESOURCE: {
                if (mXmlItem == ITEM_TAG.RESOURCE) {
                    mCurrentContactApiInfo.mResourceUrl = s;
                    if (AppConfig.DEBUG)Log.d("PHONEBOOK", TAG + "Resource public url =" + mCurrentContactApiInfo.mResourceUrl);
                    mXmlItem = ITEM_TAG.NONE;
                }
            }
                break;

            default: {
            }
                break;
        }
    }

    /**
     * Climbs back out one level when the closing tag matches the current state's element name,
     * compared without case. Other closing tags leave the state as it is, so leaf tags such as id
     * or first-name do not change it.
     */
    public void endElement(String tag) {

        switch (mXmlAction) {
        	case NONE: {
        	}
        		break;

            case READ: {
                // Closing on returns to NONE. After that, elements are ignored until another on
                // with the same attributes opens.
                if (tag.equalsIgnoreCase("on")) {
                    mXmlAction = ACTION_TAG.NONE;
                }
            }
                break;

            // Children of an unknown contact child are ignored, since startElement has no case for
            // this state; only the closing tag with the remembered name ends the skip.
            case CONTACT_OTHERS: {
                if (tag.equalsIgnoreCase(mOtherElement)) {
                    mXmlAction = ACTION_TAG.CONTACT;
                    mOtherElement = null;
                }
            }
                // no break here
            case CONTACT_LINKEDSTATUS: {
                if (tag.equalsIgnoreCase("linked-status")) {
                    mXmlAction = ACTION_TAG.CONTACT;
                }
            }
                break;

            case CONTACT_LINKEDSTATUS_ITEMSTATUS: {
                if (tag.equalsIgnoreCase("item-status")) {
                    mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS;
                }
            }
                break;

            case CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS: {
                if (tag.equalsIgnoreCase("status")) {
                    mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS_ITEMSTATUS;
                }
            }
                break;
            case CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_CURRENTACTIVITY: {
                if (tag.equalsIgnoreCase("current-activity")) {
                    mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS;
                }
            }
                break;
                
                
            case CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_ACTIVITY: {
                if (tag.equalsIgnoreCase("activity")) {
                    mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS;
                }
            }
                break;
            case CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_OTHERS: {
                if (tag.equalsIgnoreCase(mOtherElement)) {
                    mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS;
                    mOtherElement = null;

                }
            }
                break;
            case CONTACT_LINKEDRESOURCES_RESOURCE: {
                if (tag.equalsIgnoreCase("resource")) {
                    mXmlAction = ACTION_TAG.CONTACT_LINKEDRESOURCES;
                }
            }
                break;
            case CONTACT_LINKEDRESOURCES: {
                if (tag.equalsIgnoreCase("linked-resources")) {
                    mXmlAction = ACTION_TAG.CONTACT;
                }
            }
                break;
            case CONTACT_LOCALRESOURCES: {
                if (tag.equalsIgnoreCase("local-resources")) {
                    mXmlAction = ACTION_TAG.CONTACT;
                }
            }
                break;

            case CONTACT_LOCALRESOURCES_RESOURCE: {
                if (tag.equalsIgnoreCase("resource")) {
                    mXmlAction = ACTION_TAG.CONTACT_LOCALRESOURCES;
                }

            }
                break;
                
            // Closing contact returns to READ. A following contact element would then create a new
            // ContactApiInfo and replace the one built so far.
            case CONTACT: {
                if (tag.equalsIgnoreCase("contact")) {
                    mXmlAction = ACTION_TAG.READ;
                }

            }
                break;
            default: {
            }
                break;
        }

    }

    /**
     * Moves mXmlAction down one level for container elements and sets mXmlItem for leaf elements
     * whose text is wanted. Tags not expected in the current state are ignored, except under
     * contact and status, where an unknown tag starts a skip of that whole element.
     */
    public void startElement(String tag, Map attributes) {

        /*
         * <on api="contact" call="read">
         */
        /*
         * <contact>
         */
        switch (mXmlAction) {
        	case NONE: {
	        	if (tag.equalsIgnoreCase("on")) {
	        	    // Parsing starts only when the api and call attributes equal contact and read,
	        	    // ignoring case.
	        	    if (((String) (attributes.get("api")))
	        	                    .equalsIgnoreCase("contact")
	        	        && ((String) (attributes.get("call")))
	        	                    .equalsIgnoreCase("read")) {
	        	    	mXmlAction = ACTION_TAG.READ;
	        	    }
	        	}
        	}
        	break;
        	case READ: {
				if (tag.equalsIgnoreCase("contact")) {
					mXmlAction = ACTION_TAG.CONTACT;
					// The result object is created only here, so a reply without a contact element
					// inside on yields null.
					mCurrentContactApiInfo = new ContactApiInfo();
				}
			}
				break;
		
			case CONTACT: {
	        	
				if (tag.equalsIgnoreCase("id")) {
				    mXmlItem = ITEM_TAG.ID;
				} else if (tag.equalsIgnoreCase("first-name")) {
				    mXmlItem = ITEM_TAG.FIRSTNAME;
				} else if (tag.equalsIgnoreCase("last-name")) {
				    mXmlItem = ITEM_TAG.LASTNAME;
				} else if (tag.equalsIgnoreCase("linked-status")) {
				    mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS;
				} else if (tag.equalsIgnoreCase("linked-resources")) {
				    mXmlAction = ACTION_TAG.CONTACT_LINKEDRESOURCES;
				} else if (tag.equalsIgnoreCase("local-resources")) {
				    mXmlAction = ACTION_TAG.CONTACT_LOCALRESOURCES;
				} else {
				    // Any other child of contact is skipped up to its closing tag of the same
				    // name.
				    mXmlAction = ACTION_TAG.CONTACT_OTHERS;
				    mOtherElement = tag;
				}
	        }
	        	break;
	
			case CONTACT_LINKEDSTATUS: {
	        	if (tag.equalsIgnoreCase("item-status")) {
	        	    mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS_ITEMSTATUS;
	        	    if (mCurrentContactApiInfo != null) {
	        		// Each item-status appends a new StatusApiInfo. mCurrentStatus then receives
	        		// the profile id and status details until the next item-status.
	        		mCurrentStatus = mCurrentContactApiInfo.addStatus();
	        	    }
	        	}
	        }
	        	break;
	        case CONTACT_LINKEDSTATUS_ITEMSTATUS: {
	        	if (tag.equalsIgnoreCase("profile-id")) {
	        	    mXmlItem = ITEM_TAG.ID;
	        	} else if (tag.equalsIgnoreCase("status")) {
	        	    mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS;
	        	    // A fresh current activity is made for each status, so the status modified
	        	    // date and the current-activity contents have an object to go into.
	        	    mCurrentStatus.addCurrentActivity();
	        	}
	        }
	        	break;
	        case CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS: {
	        	if (tag.equalsIgnoreCase("modified")) {
	        		mXmlItem = ITEM_TAG.MODIFIED;
	        	} else if (tag.equalsIgnoreCase("id")) {
	        		mXmlItem = ITEM_TAG.ID;
	        	} else if (tag.equalsIgnoreCase("current-activity")) {
	        		mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_CURRENTACTIVITY;
	        		if (mCurrentStatus != null) {
	        			// The current-activity element fills the same object created when status
	        			// opened, not a new one.
	        			mActivity = mCurrentStatus.mCurrentActivity;
	        		}
	        	} else if (tag.equalsIgnoreCase("activity-list")) {
				    // The list must exist before any activity element, because addActivity appends
				    // to it.
				    mCurrentStatus.addActivityList();
	        	} else if (tag.equalsIgnoreCase("activity")) {
	        		mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_ACTIVITY;
	        		// Each activity element appends a new entry, which becomes the target of the
	        		// following id, text and set values.
	        		mActivity = mCurrentStatus.addActivity();
	        	} else {
					mXmlAction = ACTION_TAG.CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_OTHERS;
					mOtherElement = tag;
				}
			}
				break;
	
	        case CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_CURRENTACTIVITY: {
	            if (tag.equalsIgnoreCase("id")) {
	                mXmlItem = ITEM_TAG.ID;
	
	        	} else if (tag.equalsIgnoreCase("value")) {
	                /*
	                 * we notice that another tags may exist
	                 */
	                mXmlItem = ITEM_TAG.VALUE;
	            }
	        }
	            break;
	        case CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_ACTIVITY: {
	            if (tag.equalsIgnoreCase("id")) {
	                mXmlItem = ITEM_TAG.ID;
	        	} else if (tag.equalsIgnoreCase("text")) {
	                /*
	                 * we notice that another tags may exist
	                 */
	                mXmlItem = ITEM_TAG.VALUE;
	        	} else if (tag.equalsIgnoreCase("set")) {
	            	// An activity's set time is kept as its date.
	            	mXmlItem = ITEM_TAG.MODIFIED;
	        	}
	        }
            break;

	        // Each linked resource also appends a ResourceApiInfo, though the values read inside
	        // it are stored on the contact itself.
	        case CONTACT_LINKEDRESOURCES: {
	            if (tag.equalsIgnoreCase("resource")) {
	                mXmlAction = ACTION_TAG.CONTACT_LINKEDRESOURCES_RESOURCE;
	                if (mCurrentContactApiInfo != null) {
	                    mCurrentResource = mCurrentContactApiInfo.addResource();
	                }
	            }
	        }
	            break;
	
	        case CONTACT_LINKEDRESOURCES_RESOURCE: {
	            if (tag.equalsIgnoreCase("public-url")) {
	                /*
	                 * we notice that another tags may exist
	                 */
	                mXmlItem = ITEM_TAG.VALUE;
	            } else if (tag.equalsIgnoreCase("id")) {
	                mXmlItem = ITEM_TAG.RESOURCE_ID;
	            } else if (tag.equalsIgnoreCase("modified")) {
	                mXmlItem = ITEM_TAG.RESOURCE_MODIFIED;
	            }
	        }
	            break;

	        case CONTACT_LOCALRESOURCES: {
	            if (tag.equalsIgnoreCase("resource")) {
	                mXmlAction = ACTION_TAG.CONTACT_LOCALRESOURCES_RESOURCE;
	            }
	        }
	            break;
	
	        // Only public-url is taken from a local resource.
	        case CONTACT_LOCALRESOURCES_RESOURCE: {
	            if (tag.equalsIgnoreCase("public-url")) {
	                /*
	                 * we notice that another tags may exist
	                 */
	                mXmlItem = ITEM_TAG.RESOURCE;
	            }
	        }
	            break;
        
	        default:
	        	break;
        
        }

    }

    /**
     * Result of one contact read: the contact's id and names, the last resource url, id and
     * modified date read, and the statuses and resources in reply order.
     */
    public class ContactApiInfo {

        public int mId;
        public String mFirstName;
        public String mLastName;
        public String mResourceUrl;
        public int mResourceId;
        public long mResourceModified;
        public StatusApiInfo mStatus;
        /**
         * addStatus keys entries 0, 1, 2 and so on, so index and key coincide and get(i) returns
         * the i-th status.
         */
        public SparseArray<StatusApiInfo> mStatusArray;
        public SparseArray<ResourceApiInfo> mResourceArray;

        ContactApiInfo() {
            mStatusArray = new SparseArray<ApiContactRead.ContactApiInfo.StatusApiInfo>();
            mResourceArray = new SparseArray<ApiContactRead.ContactApiInfo.ResourceApiInfo>();
            mId = 0;
            mFirstName = null;
            mLastName = null;
            mResourceUrl = null;
            mResourceId = 0;
            mResourceModified = 0;
            mStatus = null;
        }

        /**
         * One linked status: its id, the profile it belongs to, its current activity and, when
         * given, its activity list.
         */
        public class StatusApiInfo {
            public int mId;
            public int mProfileId;
            /**
             * Null until addActivityList is called, either on an activity-list tag or by send for
             * a status that had only a current activity.
             */
            public ArrayList<ActivityApiInfo> mActivities;
            public ActivityApiInfo mCurrentActivity;

            StatusApiInfo() {
                mId = 0;
                mProfileId = 0;
                mCurrentActivity = null;
            }

            /**
             * Replaces any earlier current activity of this status.
             */
            public ActivityApiInfo addCurrentActivity() {
                mCurrentActivity = new ActivityApiInfo();
                return mCurrentActivity;
            }
            
            /**
             * Creates a new empty list, discarding any earlier one and its entries.
             */
            public void addActivityList() {
            	mActivities = new ArrayList<ActivityApiInfo>();
            }
            
            public ActivityApiInfo addActivity() {
            	// Expects the activity list to have been created by addActivityList()
            	ActivityApiInfo activity = new ActivityApiInfo(); 
            	mActivities.add(activity);
            	return activity;
            }

            /**
             * Logs only when AppConfig.DEBUG is set; the activity list is not printed.
             */
            public void dump() {
                if (AppConfig.DEBUG) {
                    Log.d("PHONEBOOK", TAG + ".....Status : mProfileId = " + mProfileId);
                    Log.d("PHONEBOOK", TAG + ".....Status : mId = " + mId);
                    if (mCurrentActivity != null) {
                        mCurrentActivity.dump();
                    }
                }
            }
            public class ActivityApiInfo {
                public int id;
                public String text;
                /**
                 * Read through BUtils.toLong. dump passes it to Date, which treats the value as
                 * milliseconds since the epoch.
                 */
                public long date;
            	ActivityApiInfo() {
                    id = 0;
                    text = null;
                }
            	public void dump() {
            		if (AppConfig.DEBUG) {
            			Log.d("PHONEBOOK", TAG + "..........Activity : id = " + id);
            			Log.d("PHONEBOOK", TAG + "..........Activity : text = " + text);
            			Log.d("PHONEBOOK", TAG + "..........Activity : date = " +  new Date(date));
            		}
            	}
            }
        }

        public class ResourceApiInfo {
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

        /**
         * Appending with a key equal to the current size gives keys 0, 1, 2 in order; for example,
         * a third item-status gets key 2.
         */
        public StatusApiInfo addStatus() {
            StatusApiInfo status = new StatusApiInfo();

            mStatusArray.append(mStatusArray.size(), status);
            return status;
        }

        public ResourceApiInfo addResource() {
            ResourceApiInfo resource;

            resource = new ResourceApiInfo();
            mResourceArray.append(mResourceArray.size(), resource);
            return resource;
        }

        /**
         * Prints mStatus only if set, then each status and resource by key 0 to size-1, which
         * matches the keys given by addStatus and addResource.
         */
        public void dump() {
            if (AppConfig.DEBUG) {
                int i;
                Log.d("PHONEBOOK", TAG + "------------------ DUMP APICONTACTINFO -----------------");
                Log.d("PHONEBOOK", TAG + "Id=" + mId);
                Log.d("PHONEBOOK", TAG + "FirstName=" + mFirstName);
                Log.d("PHONEBOOK", TAG + "LastName=" + mLastName);
                Log.d("PHONEBOOK", TAG + "ResourceUrl=" + mResourceUrl);
                Log.d("PHONEBOOK", TAG + "ResourceId=" + mResourceId);
                Log.d("PHONEBOOK", TAG + "mResourceModified=" + new Date(mResourceModified));
                if (mStatus != null) {
                    mStatus.dump();
                }
                for (i = 0; i < mStatusArray.size(); i++) {
                    mStatusArray.get(i).dump();
                }
                for (i = 0; i < mResourceArray.size(); i++) {
                    mResourceArray.get(i).dump();
                }
                Log.d("PHONEBOOK", TAG + "--------------------------------------------------------");
            }
        }

    }

    /** Possible values for mXmlAction variable */
    private static enum ACTION_TAG {
        /**
         * States of the parse, one per nesting level handled. The OTHERS states mark an unknown
         * element being skipped.
         */
        NONE,

        // A new contact has been read
        READ,

        // contact/read.xml
        CONTACT, CONTACT_OTHERS, CONTACT_LINKEDSTATUS, CONTACT_LINKEDSTATUS_ITEMSTATUS, CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS,
        CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_CURRENTACTIVITY, CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_ACTIVITY, CONTACT_LINKEDRESOURCES, CONTACT_LINKEDRESOURCES_RESOURCE,
        CONTACT_LOCALRESOURCES, CONTACT_LOCALRESOURCES_RESOURCE, CONTACT_LINKEDSTATUS_ITEMSTATUS_STATUS_OTHERS;
    }

    /** Possible values for mXmlItem variable */
    private static enum ITEM_TAG {
        /**
         * Which field the next text fills. RESOURCE is used for a local resource url, and VALUE
         * for a linked resource url or an activity's text.
         */
        NONE, ID, VALUE, FIRSTNAME, LASTNAME, RESOURCE, MODIFIED, RESOURCE_ID, RESOURCE_MODIFIED;
    }
}
