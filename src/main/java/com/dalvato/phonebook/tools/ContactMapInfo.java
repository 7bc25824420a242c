package com.dalvato.phonebook.tools;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.service.event.Event;
import com.dalvato.service.im.provider.ContactInfo;

import java.util.HashMap;
import java.util.Map;

public class ContactMapInfo {
	/**
	 * String to identify the tool
	 */
	private static final String TAG = "ContactMapInfo - ";
	 
	/**
	 * Rows come back with higher presence first, then higher availability.
	 */
	public static final String SORT_ORDER = "_presence DESC, _availability DESC";
	
	/**
	 * Column order must match the *_COLUMN_INDEX constants below; the last column is the summed
	 * read flag of the contact's events.
	 */
	private final static String[] AVAILABILITY_PROJECTION = new String[] {"contactinfo._userid", "contactinfo._profileid", "contactinfo._activity", "contactinfo._presence", "contactinfo._availability", "contactinfo._photourl", "contactinfo._placeid", "contactinfo._modified", "SUM(event._read)"};
	
	private final static int USERID_COLUMN_INDEX = 0;

	private final static int PROFILEID_COLUMN_INDEX = 1;

	private final static int STATUS_COLUMN_INDEX = 2;

	private final static int PRESENCE_COLUMN_INDEX = 3;

	private final static int AVAIBILITY_COLUMN_INDEX = 4;
	
	private final static int PHOTO_URL_COLUMN_INDEX = 5;
	
	private final static int PLACE_ID_COLUMN_INDEX = 6;

	private final static int MODIFIED_COLUMN_INDEX = 7;
	
	private final static int UNREAD_MESSAGE_COUNT_COLUMN_INDEX = 8;

	/**
	 * Identify the query for the handler
	 */
	private final static int CONTACT_INFO_QUERY_TOKEN = 50;

	/**
	 * The activity
	 */
	private Activity mActivity;

	/**
	 * ContentObserver on contact info and events
	 */
	private ContactInfoObserver mContactInfoObserver;
	
	/**
	 * Call back from changes
	 */
	private AdapterContentObserver mAdapterContentObserver;
	
	/**
	 * Map of contact key (id plus optional profile id) to availability info
	 */
	private Map<String, AvailabilityInfo> mAvailabilitiesMap;

	private QueryHandler mQueryHandler;
	
	private boolean mObserverRegistred;
	
	public class AvailabilityInfo {
		public int mPresence=0;
		/**
		 * Defaults to 1, the same value getAvailability reports for an offline contact.
		 */
		public int mAvailability=ContactInfo.USER_STATUS_CON_OFFLINE;
		public long mPlaceId=0;
		public long mModified=0;
		public String mStatus=null;
		public String mPhotoURL=null;
		public int mUnreadMessageCount=0;
	}
	
	public interface AdapterContentObserver {
		public void registerContactMapInfoObserver();
		public void unregisterContactMapInfoObserver();
		
		public void onAdapterContentChanged();
	}
	
	/**
	 * Alone constructor
	 * @param _activity
	 */
	public  ContactMapInfo(Activity _activity) {
		mActivity=_activity;
		mAvailabilitiesMap = new HashMap<String,ContactMapInfo.AvailabilityInfo>();
		mContactInfoObserver= new ContactInfoObserver();
		mQueryHandler=new QueryHandler(mActivity);
		mObserverRegistred=false;
		// A new instance starts observing and querying at once, so the map begins filling without
		// a further call.
		registerContentObserver();
	}
	
    public void registerContentObserver() {
    	if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"registerContentObserver");
    	// The flag stops the observer being registered twice; the query still restarts on every
    	// call.
    	if (!mObserverRegistred) {
    		mActivity.getContentResolver().registerContentObserver(ContactInfo.CONTENT_URI, true , mContactInfoObserver);
    		mActivity.getContentResolver().registerContentObserver(Event.CONTENT_URI, true , mContactInfoObserver);
    		mObserverRegistred=true;
    	}    	
    	// The query reruns even when already registered, to refresh the map.
    	startQuery();    	
    }
    
    public void unregisterContentObserver() {
    	if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"unregisterContentObserver");
    	// Cancels any pending query first, so a late result cannot refresh the map after observing
    	// stops.
    	if (mQueryHandler != null)mQueryHandler.cancelOperation(CONTACT_INFO_QUERY_TOKEN);    	
    	if (mObserverRegistred) {
    		// One call removes the observer from both URIs it was registered on.
    		mActivity.getContentResolver().unregisterContentObserver(mContactInfoObserver);
    		mObserverRegistred=false;
    	}    	
    }
	
	public void setEventListener(AdapterContentObserver a_AdapterContentObserver)
	{
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG+"setEventListener");
		mAdapterContentObserver=a_AdapterContentObserver;
	}
    
    /**
     * The key is the contact's lookup key plus the profile id, unless the profile id is null or
     * "-1". For example, lookup key "abc" with profile "7" gives "abc7", and with "-1" gives
     * "abc". Returns null when the contact or its lookup key cannot be resolved.
     */
    protected AvailabilityInfo getAvailabilityInfo(long a_ContactId, String a_ProfileId) {
		StringBuilder key = new StringBuilder();
		ContactHandle oContactHandle = ContactAccessFactory.create(a_ContactId);
		if (oContactHandle !=null && oContactHandle.ContactId > 0) {
			oContactHandle.setContext(mActivity, false);
			oContactHandle.setLookupKey();
			if (oContactHandle.LookupKey != null) {
				key.append(oContactHandle.LookupKey);
				if (a_ProfileId!=null && !TextUtils.equals(a_ProfileId, "-1")) {
	        		key.append(a_ProfileId);
	        	}
				return mAvailabilitiesMap.get(key.toString());
			}
		}
		return null; 		
    }
    
    /**
     * Returns -1 when no entry exists. An offline contact (presence 0) reports 1 whatever its
     * stored availability is.
     */
    public Integer getAvailability(long a_ContactId, String a_ProfileId) {
    	if (mAvailabilitiesMap==null) {
    		if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG+"getAvailability: availability map is null");
    		return -1;
    	}
        final AvailabilityInfo availabilityInfo = getAvailabilityInfo(a_ContactId, a_ProfileId);
        if (availabilityInfo==null) {
        	return -1;
        } else if (availabilityInfo.mPresence == 0) {
            // if presence is offline override availability
            return ContactInfo.USER_STATUS_CON_OFFLINE;
        } else {
            return availabilityInfo.mAvailability;
        }
    }
   
    // Number of unread messages for the contact, 0 if unknown
    public int getUnreadMessageCount(long a_ContactId, String a_ProfileId) {
    	if (mAvailabilitiesMap==null) {
    		if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG+"getUnreadMessageCount: availability map is null");
    		return 0;
    	}
        final AvailabilityInfo availabilityInfo = getAvailabilityInfo(a_ContactId, a_ProfileId);
        if (availabilityInfo==null) {
        	if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG+"getUnreadMessageCount: contactId "+a_ContactId + " not found");
        	return 0;
        } else {
            return availabilityInfo.mUnreadMessageCount;
        }
    }

    public String getStatus(long a_ContactId, String a_ProfileId) {
    	if (mAvailabilitiesMap==null) {
    		if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG+"getActivity: availability map is null");
    		return null;
    	}
        final AvailabilityInfo availabilityInfo = getAvailabilityInfo(a_ContactId, a_ProfileId);
        if (availabilityInfo==null) {
        	if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG+"getActivity: contactId "+a_ContactId + " not found");
        	return null;
        } else {
            return availabilityInfo.mStatus;
        }
    }
    
	public void startQuery() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG+"startQuery");
		if (mQueryHandler!=null) {
			// Cancels any query still in flight, so only the latest request delivers results.
			mQueryHandler.cancelOperation(CONTACT_INFO_QUERY_TOKEN);
			mQueryHandler.startQuery(CONTACT_INFO_QUERY_TOKEN, null, ContactInfo.CONTENT_FILTER_MESSAGEEVENT_URI, AVAILABILITY_PROJECTION, null, null, SORT_ORDER);
		}
		else {
			if (AppConfig.DEBUG) Log.e("PHONEBOOK", TAG+"startQuery: queryHandler IS NULL");
		}
	}

	
	private final class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(Context a_Context) {
			super(a_Context.getContentResolver());
		}

		/**
		 * We query contact info
		 * 
		 * @param cursor The query cursor
		 */
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			if (token == CONTACT_INFO_QUERY_TOKEN) {
				if (AppConfig.DEBUG) Log.d("QueryHandler", "onQueryComplete, token = " + token);
				// Results that arrive after the activity starts finishing are discarded, but the
				// cursor is still closed.
				if (!mActivity.isFinishing() ) {
					if (cursor != null) {
						// An empty result keeps the previous map contents, and listeners are not
						// notified.
						if (!cursor.moveToFirst()) {
							if (AppConfig.DEBUG) Log.w("PHONEBOOK", TAG+"onQueryComplete: no result");
							cursor.close();
						} else {
							// The map is rebuilt from scratch, so contacts missing from this
							// result lose their entry.
							mAvailabilitiesMap.clear();
				    		do {
				    			String contactId = cursor.getString(USERID_COLUMN_INDEX);
				    			String profileId = cursor.getString(PROFILEID_COLUMN_INDEX);
				    			StringBuilder key = new StringBuilder();
				    			key.append(contactId);
				    			// Profile "-1" counts as no profile, the same rule
				    			// getAvailabilityInfo uses for lookups.
				    			if (profileId!=null && !TextUtils.equals(profileId, "-1")) {
				    				key.append(profileId);
				    			}
					            AvailabilityInfo info = mAvailabilitiesMap.get(key);
					            if (info == null) {
					                info = new AvailabilityInfo();
					                mAvailabilitiesMap.put(key.toString(), info);
					            }
					            info.mPresence = cursor.getInt(PRESENCE_COLUMN_INDEX);
					            info.mAvailability = cursor.getInt(AVAIBILITY_COLUMN_INDEX);
					            info.mPlaceId = cursor.getLong(PLACE_ID_COLUMN_INDEX);
					            info.mModified = cursor.getLong(MODIFIED_COLUMN_INDEX);
					            info.mStatus = cursor.getString(STATUS_COLUMN_INDEX);
					            info.mPhotoURL = cursor.getString(PHOTO_URL_COLUMN_INDEX);
					            info.mUnreadMessageCount = cursor.getInt(UNREAD_MESSAGE_COUNT_COLUMN_INDEX);
								if (AppConfig.DEBUG) Log.d("QueryHandler", "onQueryComplete, adding presence:" + info.mPresence + ", availability:" + info.mAvailability + ", activity:" + info.mStatus + " to contact "+contactId);
				    		} while (cursor.moveToNext());
				        	cursor.close();
				        	// Listeners are notified only after the map is fully rebuilt and the
				        	// cursor closed.
				        	if (mAdapterContentObserver!=null) {
								mAdapterContentObserver.onAdapterContentChanged();
							}
						}
					}
				} else if (cursor != null) {
					cursor.close();
				}
			}
			else {
				if (AppConfig.DEBUG) Log.w("QueryHandler", "onQueryComplete, unknown token = " + token);
			}
		}
	}
	
    private class ContactInfoObserver extends ContentObserver {

        public ContactInfoObserver() {
            // With no Handler, onChange is not posted to any particular thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
        	if (AppConfig.DEBUG) Log.v("PHONEBOOK", TAG+"onChange");
        	// Any change under the contact info or event URIs triggers a full requery.
        	startQuery();
        }
    }
}
