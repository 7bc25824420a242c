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
import java.util.Map;

/**
 * parses the response of the profile list API call in xml format
 */
public class ApiProfileList
        implements IXmlEvent {

    /**
     * LOG Related, TAG
     */
    private static final String TAG = "ApiProfileList ";

    /**
     * LOG Related, activated if true
     */
    private static final boolean LOG_ON = false;

    /**
     * parsing attributes, current Xml list action
     */
    private ACTION_TAG mXmlAction;

    /**
     * parsing attributes, current Xml item
     */
    private ITEM_TAG mXmlItem;

    /**
     * parsing attributes, name of the ignored element being skipped
     */
    private String mOtherElement;

    /**
     * parser of xml content
     */
    protected BXmlParser mXmlParser;

    /**
     * Structure which stores Profile Api information of one activity
     */
    public class TActivity {
        /**
         * Activity id
         */
        public int mId;

        /**
         * Activity text
         */
        public String mText;

        /**
         * Activity modification date
         */
        public long mDate;
    }

    /**
     * current activity or activity in list
     */
    private TActivity mActivity;

    /**
     * Structure which stores Profile Api information of one profile
     */
    public class ProfileApiInfo {
        /**
         * Profile id
         */
        public int mProfileId;

        /**
         * Profile label
         */
        public String mLabel;

        /**
         * Profile modification date
         */
        public long mModificationDate;

        /**
         * Profile status id
         */
        public int mStatusID;

        /**
         * Profile current activity
         */
        public TActivity mCurrentActivity;

        /**
         * Profile activities
         */
        public ArrayList<TActivity> mActivities;

        /**
         * Profile public url
         */
        public String mResourceUrl;

        /**
         * Constructor
         */
        public ProfileApiInfo() {
            mProfileId = 0;
            mLabel = null;
            mModificationDate = 0;
            mStatusID = 0;
            mCurrentActivity = null;
            // A null mActivities means no activity-list was parsed for this profile.
            mActivities = null;
            mResourceUrl = null;
        }

        /**
         * display Profile content
         */
        public void dump() {
            // Nothing is logged unless AppConfig.DEBUG is set.
            if (AppConfig.DEBUG) {
                Log.d("PHONEBOOK", TAG + "...Profile");
                Log.d("PHONEBOOK", TAG + "......ID = " + mProfileId);
                Log.d("PHONEBOOK", TAG + "......Label = " + mLabel);
                Log.d("PHONEBOOK", TAG + "...........Modification: date = "
                        + mModificationDate);
                Log.d("PHONEBOOK", TAG + "...........Status: id = " + mStatusID);
                if (mCurrentActivity != null) {
                    Log.d("PHONEBOOK", TAG + "...........CurrentActivity: id = "
                            + mCurrentActivity.mId + " - text = "
                            + mCurrentActivity.mText + " - date = "
                            + mCurrentActivity.mDate);
                }
                Log.d("PHONEBOOK", TAG + "...........Activities:");
                if (mActivities != null) {
                    for (TActivity activity : mActivities) {
                        Log.d("PHONEBOOK", TAG + "...............id = " + activity.mId
                                + " - text = " + activity.mText + " - date = "
                                + activity.mDate);
                    }
                }
                Log.d("PHONEBOOK", TAG + "...........Resource: url = "
                        + mResourceUrl);
            }
        }
    };

    /**
     * array of Profile Api information
     */
    public SparseArray<ProfileApiInfo> mProfileApiInfoList = new SparseArray<ProfileApiInfo>();

    /**
     * This is the profile being filled during parsing. After parsing it is the last profile
     * started, or null if none was.
     */
    private ProfileApiInfo mCurrentProfileApiInfo;

    /**
     * Xml list action
     */
    private enum ACTION_TAG {
        /**
         * unknown tag
         */
        NONE,

        /**
         * List Tag
         */
        LIST,

        /**
         * Profile Tag
         */
        PROFILE,

        /**
         * Profile, linked-status Tag
         */
        PROFILE_LINKEDSTATUS,

        /**
         * Profile, LinkedResources Tag
         */
        PROFILE_LINKEDRESOURCES,

        /**
         * Profile, CurrentActivity Tag
         */
        PROFILE_CURRENTACTIVITY,

        /**
         * Profile, CurrentActivityTag
         */
        PROFILE_CURRENTACTIVITY_TAG,

        /**
         * Profile, ActivityList Tag
         */
        PROFILE_ACTIVITYLIST,

        /**
         * Profile, Activity Tag
         */
        PROFILE_ACTIVITY,

        /**
         * Profile, ActivityTag
         */
        PROFILE_ACTIVITY_TAG,

        /**
         * Profile, LinkedResource Tag
         */
        PROFILE_LINKEDRESOURCES_RESOURCE,

        /**
         * Profile, linked-status others Tag : ignored
         */
        PROFILE_LINKEDSTATUS_OTHERS,

        /**
         * Profile list Tag
         */
        PROFILE_LIST,

        /**
         * others Tag : ignored
         */
        PROFILE_OTHERS
    };

    /**
     * Xml item
     */
    private enum ITEM_TAG {

        /**
         * unknown tag
         */
        NONE,

        /**
         * Profile, ActivityTag Id Tag
         */
        TAG_ID,

        /**
         * Profile, ActivityTag Text Tag
         */
        TAG_TEXT,

        /**
         * Activity, Date Tag
         */
        ACTIVITY_DATE,

        /**
         * Profile, linked-status id Tag
         */
        STATUS_ID,

        /**
         * Profile, linked-status modified Tag
         */
        STATUS_MODIFIED,

        /**
         * Profile, linked-resource public url Tag
         */
        RESOURCE_URL,

        /**
         * Profile Modification Date Tag
         */
        PROFILE_MODIFIED,

        /**
         * Profile, Label Tag
         */
        PROFILE_LABEL,

        /**
         * Profile Id Tag
         */
        PROFILE_ID
    };

    /**
     * generate the URL of the profile list request
     */
    private String getUrl(Context a_Context, String a_SessionId) {
        // generate URL
        // url= <PROT>://<host>:[<port>]/profile/list.xml;jsessionid=<SESSIONID>?app_id=<APPID>
        String l_Url = ProfileSocialNetWorkClient.getUrlOn(a_Context);
        // The session id is a path parameter, so it must come before the query string added next.
        l_Url += "/profile/list.xml;jsessionid=" + a_SessionId;
        l_Url += "?app_id=" + AppConfig.APP_ID;
        return l_Url;
    }

    /**
     * retrieves the profile list
     */
    public SparseArray<ProfileApiInfo> send(Context a_Context, String a_SessionId) {
        // Initialize the parsing process
        initParser();

        // Generate the request URL and send it
        byte[] l_Buffer = new byte[0];
        String l_StringResponse = null;
        try {
            // The request body is empty. On IOException the response stays null, parsing is
            // skipped, and the list is returned empty.
            l_StringResponse = BHttpUtils.post(getUrl(a_Context, a_SessionId), l_Buffer);
        } catch (IOException e1) {
        }

        if (l_StringResponse != null) {
            try {
                // A SecurityException while setting the property is only logged, and parsing goes
                // on with the bytes from getBytes().
                System.setProperty("file.encoding", "ISO-8859-1");
            } catch (SecurityException e) {
                if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG + "SecurityException");
            }

            ByteArrayInputStream l_InputStream = new ByteArrayInputStream(l_StringResponse.getBytes());

            try {
                // Profiles created before a parse error stay in the list, possibly only partly
                // filled.
                mXmlParser.parseStream(l_InputStream);
            } catch (XmlParserException ex) {
                // get an exception while parsing is ignored
            }
        }

        // Each profile is checked at its end tag (endElement); this also covers the last one
        // started when the response stops before its end tag. If it got a linked-status but no
        // activity-list, its current activity becomes a one-item list, so callers find the same
        // object in both fields.
        if (mCurrentProfileApiInfo != null
                && mCurrentProfileApiInfo.mActivities == null
                && mCurrentProfileApiInfo.mCurrentActivity != null) {
            // create activity list with current activity in it if activity list
            // not found
            mCurrentProfileApiInfo.mActivities = new ArrayList<TActivity>(1);
            mCurrentProfileApiInfo.mActivities.add(mCurrentProfileApiInfo.mCurrentActivity);
        }

        return mProfileApiInfoList;
    }

    /**
     * initialize the parser for a new parsing
     */
    private void initParser() {
        // reset the automation of parsing
        mXmlAction = ACTION_TAG.NONE;
        // Both state fields are reset so a new parse starts from NONE even if a previous one
        // stopped mid-document.
        mXmlItem = ITEM_TAG.NONE;

        // This is cleared so the post-parse step in send never touches a profile from an earlier
        // call.
        mCurrentProfileApiInfo = null;

        // Each send returns only the profiles of its own response.
        mProfileApiInfoList = new SparseArray<ProfileApiInfo>();

        // Create a parser XML if it is not yet done
        if (mXmlParser == null) {
            // The parser is created once with this object as its event handler and reused on later
            // calls.
            mXmlParser = new BXmlParser(this);
        }
    }

    /**
     * Reception of the data within an XML tag (implementation of the interface
     * IXmlEvent)
     * 
     * @param a_Data the tag data
     */
    public void dataElement(String a_Data) {

        // Data is used only in the state active when it arrives. Text in any other state is
        // dropped.
        switch (mXmlAction) {

        // Activity tags and current-activity tags share the same id and text handling, and both
        // write to whatever mActivity points at.
        case PROFILE_ACTIVITY_TAG:
        case PROFILE_CURRENTACTIVITY_TAG:
            // activity id
            if (mXmlItem == ITEM_TAG.TAG_ID) {
                if (mCurrentProfileApiInfo != null) {
                    try {
                        // A non-numeric id is logged and the id keeps its previous value, which is
                        // 0 for a new activity.
                        mActivity.mId = Integer.parseInt(a_Data);
                    } catch (NumberFormatException e) {
                        if (AppConfig.DEBUG)
                            Log.e("PHONEBOOK", TAG
                                    + "dataElement: error parsing tag id =" + a_Data);
                    }
                }
                // The item is reset once its data is taken, so later text in the same state cannot
                // overwrite the value.
                mXmlItem = ITEM_TAG.NONE;
            } else if (mXmlItem == ITEM_TAG.TAG_TEXT) {
                mActivity.mText = a_Data;
                mXmlItem = ITEM_TAG.NONE;
            }
            break;

        case PROFILE_ACTIVITY:
            // Date
            if (mXmlItem == ITEM_TAG.ACTIVITY_DATE) {
                mActivity.mDate = BUtils.toLong(a_Data);
                mXmlItem = ITEM_TAG.NONE;
            }
            break;

        case PROFILE_LINKEDSTATUS:

            // Status
            if (mXmlItem == ITEM_TAG.STATUS_ID) {
                try {
                    // A non-numeric status id is logged and mStatusID stays 0.
                    mCurrentProfileApiInfo.mStatusID = Integer.valueOf(a_Data);
                } catch (NumberFormatException e) {
                    if (AppConfig.DEBUG)
                        Log.e("PHONEBOOK", TAG
                                + "dataElement: error parsing status id =" + a_Data);
                }
                mXmlItem = ITEM_TAG.NONE;
                // Modification
            } else if (mXmlItem == ITEM_TAG.STATUS_MODIFIED) {
                // The linked-status modified date is stored as the current activity's date, not as
                // the profile's modification date.
                mCurrentProfileApiInfo.mCurrentActivity.mDate = BUtils.toLong(a_Data);
                mXmlItem = ITEM_TAG.NONE;
            }
            break;

        case PROFILE_LINKEDRESOURCES_RESOURCE:
            // URL (of public photo)
            if (mXmlItem == ITEM_TAG.RESOURCE_URL) {
                if (mCurrentProfileApiInfo != null) {
                    // With several resources, each public-url overwrites the previous one, so the
                    // last one read is kept.
                    mCurrentProfileApiInfo.mResourceUrl = a_Data;
                }
                mXmlItem = ITEM_TAG.NONE;
            }
            break;

        case PROFILE:
            // Modification
            if (mXmlItem == ITEM_TAG.PROFILE_MODIFIED) {
                if (mCurrentProfileApiInfo != null) {
                    mCurrentProfileApiInfo.mModificationDate = BUtils.toLong(a_Data);
                }
                mXmlItem = ITEM_TAG.NONE;
                // Label
            } else if (mXmlItem == ITEM_TAG.PROFILE_LABEL) {
                if (mCurrentProfileApiInfo != null) {
                    mCurrentProfileApiInfo.mLabel = a_Data;
                }
                mXmlItem = ITEM_TAG.NONE;
                // Id
            } else if (mXmlItem == ITEM_TAG.PROFILE_ID) {
                if (mCurrentProfileApiInfo != null) {
                    try {
                        // A non-numeric profile id is logged and mProfileId stays 0.
                        mCurrentProfileApiInfo.mProfileId = Integer.valueOf(a_Data);
                    } catch (NumberFormatException e) {
                        if (AppConfig.DEBUG)
                            Log.e("PHONEBOOK", TAG
                                    + "dataElement: error parsing status id =" + a_Data);
                    }
                }
                mXmlItem = ITEM_TAG.NONE;
            }
            break;
        }
    }

    /**
     * Reception of the end of <a_Tag> (implementation of the interface
     * IXmlEvent)
     * 
     * @param a_Tag the tag
     */
    public void endElement(String a_Tag) {
        switch (mXmlAction) {

        case PROFILE_ACTIVITY_TAG:
            if (a_Tag.equalsIgnoreCase("tag")) {
                mXmlAction = ACTION_TAG.PROFILE_ACTIVITY;
            }
            break;

        case PROFILE_CURRENTACTIVITY_TAG:
            if (a_Tag.equalsIgnoreCase("tag")) {
                mXmlAction = ACTION_TAG.PROFILE_CURRENTACTIVITY;
            }

            break;

        case PROFILE_ACTIVITY:
            if (a_Tag.equalsIgnoreCase("activity")) {
                mXmlAction = ACTION_TAG.PROFILE_ACTIVITYLIST;
                // Only the parser's pointer is cleared. The activity remains in the profile's
                // list.
                mActivity = null;
            }
            break;

        case PROFILE_LINKEDSTATUS:
            if (a_Tag.equalsIgnoreCase("linked-status")) {
                mXmlAction = ACTION_TAG.PROFILE;
            }
            break;

        case PROFILE_LINKEDRESOURCES_RESOURCE:
            if (a_Tag.equalsIgnoreCase("resource")) {
                mXmlAction = ACTION_TAG.PROFILE_LINKEDRESOURCES;
            }
            break;

        case PROFILE:
            if (a_Tag.equalsIgnoreCase("profile")) {
                // mCurrentProfileApiInfo keeps pointing at this profile until the next profile
                // starts.
                mXmlAction = ACTION_TAG.PROFILE_LIST;
                if (mCurrentProfileApiInfo != null
                        && mCurrentProfileApiInfo.mActivities == null
                        && mCurrentProfileApiInfo.mCurrentActivity != null) {
                    mCurrentProfileApiInfo.mActivities = new ArrayList<TActivity>(1);
                    mCurrentProfileApiInfo.mActivities.add(mCurrentProfileApiInfo.mCurrentActivity);
                }
            }
            break;

        case LIST:
            if (a_Tag.equalsIgnoreCase("on")) {
                // Returning to NONE lets a later "on" element start a new list in the same stream.
                mXmlAction = ACTION_TAG.NONE;
            }
            break;

        case PROFILE_LIST:
            if (a_Tag.equalsIgnoreCase("profile-list")) {
                mXmlAction = ACTION_TAG.LIST;
            }
            break;

        case PROFILE_LINKEDRESOURCES:
            if (a_Tag.equalsIgnoreCase("linked-resources")) {
                mXmlAction = ACTION_TAG.PROFILE;
            }
            break;

        case PROFILE_CURRENTACTIVITY:
            if (a_Tag.equalsIgnoreCase("current-activity")) {
                // current-activity and activity-list are nested in linked-status, so their end
                // returns there.
                mXmlAction = ACTION_TAG.PROFILE_LINKEDSTATUS;
                // mCurrentActivity keeps the object after the alias is cleared.
                mActivity = null;
            }
            break;

        case PROFILE_ACTIVITYLIST:
            if (a_Tag.equalsIgnoreCase("activity-list")) {
                // Ending activity-list leaves the list in place, and its activities stay attached
                // to the profile.
                mXmlAction = ACTION_TAG.PROFILE_LINKEDSTATUS;
            }
            break;

        case PROFILE_LINKEDSTATUS_OTHERS:
            if (a_Tag.equalsIgnoreCase(mOtherElement)) {
                mXmlAction = ACTION_TAG.PROFILE_LINKEDSTATUS;
                mOtherElement = null;
            }
            break;

        case PROFILE_OTHERS:
            if (a_Tag.equalsIgnoreCase(mOtherElement)) {
                mXmlAction = ACTION_TAG.PROFILE;
                mOtherElement = null;
            }
            break;
        }
    }

    /**
     * Reception of the start of <a_Tag> (implementation of the interface
     * IXmlEvent)
     * 
     * @param a_Tag the tag
     */
    public void startElement(String a_Tag, Map a_Attribute) {
        switch (mXmlAction) {

        case PROFILE_ACTIVITY_TAG:
            if (a_Tag.equalsIgnoreCase("id")) {
                mXmlItem = ITEM_TAG.TAG_ID;
            } else if (a_Tag.equalsIgnoreCase("text")) {
                mXmlItem = ITEM_TAG.TAG_TEXT;
            }
            break;

        case PROFILE_CURRENTACTIVITY_TAG:
            if (a_Tag.equalsIgnoreCase("id")) {
                mXmlItem = ITEM_TAG.TAG_ID;
            } else if (a_Tag.equalsIgnoreCase("value")) {
                mXmlItem = ITEM_TAG.TAG_TEXT;
            }
            break;

        case PROFILE_ACTIVITY:
            if (a_Tag.equalsIgnoreCase("tag")) {
                mXmlAction = ACTION_TAG.PROFILE_ACTIVITY_TAG;
            } else if (a_Tag.equalsIgnoreCase("set")) {
                // The "set" element inside an activity carries that activity's date.
                mXmlItem = ITEM_TAG.ACTIVITY_DATE;
            }
            break;

        case PROFILE_LINKEDSTATUS:
            if (a_Tag.equalsIgnoreCase("id")) {
                mXmlItem = ITEM_TAG.STATUS_ID;
            } else if (a_Tag.equalsIgnoreCase("modified")) {
                mXmlItem = ITEM_TAG.STATUS_MODIFIED;
            } else if (a_Tag.equalsIgnoreCase("current-activity")) {
                mXmlAction = ACTION_TAG.PROFILE_CURRENTACTIVITY;
                // mActivity aliases mCurrentActivity, so id and value data inside current-activity
                // fill the object created when linked-status started.
                mActivity = mCurrentProfileApiInfo.mCurrentActivity;
            } else if (a_Tag.equalsIgnoreCase("activity-list")) {
                mXmlAction = ACTION_TAG.PROFILE_ACTIVITYLIST;
                // The list is created when activity-list starts. Each activity element then adds
                // to it, and a second activity-list in the same profile replaces the earlier list.
                mCurrentProfileApiInfo.mActivities = new ArrayList<TActivity>();
            } else {
                // ignore other fields
                mXmlAction = ACTION_TAG.PROFILE_LINKEDSTATUS_OTHERS;
                // The skipped element's name is remembered. The first end tag with the same name,
                // compared without case, returns to linked-status.
                mOtherElement = a_Tag;
            }
            break;

        case PROFILE_LINKEDRESOURCES_RESOURCE:
            if (a_Tag.equalsIgnoreCase("public-url")) {
                mXmlItem = ITEM_TAG.RESOURCE_URL;
            }
            break;

        case PROFILE:
            if (a_Tag.equalsIgnoreCase("modified")) {
                mXmlItem = ITEM_TAG.PROFILE_MODIFIED;
            } else if (a_Tag.equalsIgnoreCase("id")) {
                mXmlItem = ITEM_TAG.PROFILE_ID;
            } else if (a_Tag.equalsIgnoreCase("label")) {
                mXmlItem = ITEM_TAG.PROFILE_LABEL;
                // Status
            } else if (a_Tag.equalsIgnoreCase("linked-status")) {
                mXmlAction = ACTION_TAG.PROFILE_LINKEDSTATUS;
                // The current activity must exist before any child of linked-status is read. The
                // modified date is written into it, and a current-activity element writes into it
                // through mActivity.
                mCurrentProfileApiInfo.mCurrentActivity = new TActivity();
                // Resource
            } else if (a_Tag.equalsIgnoreCase("linked-resources")) {
                mXmlAction = ACTION_TAG.PROFILE_LINKEDRESOURCES;
            } else {
                // ignore other fields
                mXmlAction = ACTION_TAG.PROFILE_OTHERS;
                // Unknown children of a profile are skipped the same way, returning to PROFILE at
                // the matching end tag.
                mOtherElement = a_Tag;
            }
            break;

        case LIST:
            // Profile
            if (a_Tag.equalsIgnoreCase("profile-list")) {
                mXmlAction = ACTION_TAG.PROFILE_LIST;
            }
            break;

        case PROFILE_LIST:
            if (a_Tag.equalsIgnoreCase("profile")) {
                mXmlAction = ACTION_TAG.PROFILE;
                mCurrentProfileApiInfo = new ProfileApiInfo();
                if (mProfileApiInfoList != null) {
                    // The key is the list size before the append, so keys run 0, 1, 2 in document
                    // order. For example, the third profile gets key 2. initParser starts a new
                    // list for each send, so keys start again at 0.
                    mProfileApiInfoList.append(mProfileApiInfoList.size(), mCurrentProfileApiInfo);
                }
            }
            break;

        case PROFILE_LINKEDRESOURCES:
            if (a_Tag.equalsIgnoreCase("resource")) {
                mXmlAction = ACTION_TAG.PROFILE_LINKEDRESOURCES_RESOURCE;
            }
            break;

        case PROFILE_CURRENTACTIVITY:
            if (a_Tag.equalsIgnoreCase("tag")) {
                mXmlAction = ACTION_TAG.PROFILE_CURRENTACTIVITY_TAG;
            }
            break;

        case PROFILE_ACTIVITYLIST:
            if (a_Tag.equalsIgnoreCase("activity")) {
                mXmlAction = ACTION_TAG.PROFILE_ACTIVITY;
                mActivity = new TActivity();
                mCurrentProfileApiInfo.mActivities.add(mActivity);
            }
            break;

        case NONE:
            // start of the profile list response
            if (a_Tag.equalsIgnoreCase("on")
                    && ((String) a_Attribute.get("api")).equalsIgnoreCase("profile")
                    && ((String) a_Attribute.get("call")).equalsIgnoreCase("list")) {
                mXmlAction = ACTION_TAG.LIST;
            }
            break;

        }
    }

}
