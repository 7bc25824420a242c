package com.dalvato.phonebook.im.ui;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.dalvato.app.AppConfig;
import com.dalvato.contact.ContactAccess;
import com.dalvato.contact.ContactAccessFactory;
import com.dalvato.contact.ContactHandle;
import com.dalvato.phonebook2.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter of the IM buddy list: one row per contactinfo row (name, availability, unread message
 * count). Column 1 of every projection is the buddy's lookup key and column 8 its IM uri.
 */
public class IMContactListAdapter extends ResourceCursorAdapter {
	private static final String TAG = "IMContactListAdapter - ";

	/**
	 * Told when the rows behind the cursor changed, so the owner can query again.
	 */
	public interface AdapterContentObserver {
		void onAdapterContentChanged();
	}

	/**
	 * Tag of each row view: the buddy's contact handle and uri, and the row's views.
	 */
	public static class ContactListItemCache {
		public ContactHandle contactHandle;
		public String uri;
		TextView name;
		AvailabilityContactView availability;
		TextView unreadCount;
	}

	/** contactinfo joined to its events (filter_messageevent uri), with the unread count */
	public static final String[] RCS_AVAILABILITY_PROJECTION_WITH_UNREADEVENT = new String[] {
		"contactinfo._id AS _id", "contactinfo._userid", "contactinfo._profileid", "contactinfo._presence",
		"contactinfo._availability", "contactinfo._activity", "contactinfo._displayname", "SUM(event._read)",
		"contactinfo._uri" };

	/** the XMPP buddy list: same columns */
	public static final String[] AVAILABILITY_PROJECTION = RCS_AVAILABILITY_PROJECTION_WITH_UNREADEVENT;

	/** contactinfo alone (blocked list): no events, the unread count is 0 */
	public static final String[] RCS_AVAILABILITY_PROJECTION = new String[] {
		"_id", "_userid", "_profileid", "_presence", "_availability", "_activity", "_displayname", "0",
		"_uri" };

	private static final int LOOKUP_KEY_COLUMN_INDEX = 1;
	private static final int PRESENCE_COLUMN_INDEX = 3;
	private static final int AVAILABILITY_COLUMN_INDEX = 4;
	private static final int ACTIVITY_COLUMN_INDEX = 5;
	private static final int DISPLAY_NAME_COLUMN_INDEX = 6;
	private static final int UNREAD_COUNT_COLUMN_INDEX = 7;
	private static final int URI_COLUMN_INDEX = 8;

	private final AdapterContentObserver mAdapterContentObserver;
	private final ContactAccess mContactAccess;
	/** contact names by lookup key */
	private final Map<String, String> mNameMap = new HashMap<String, String>();
	private int mMode;
	private boolean mLoading = true;

	public IMContactListAdapter(Context a_Context, int a_Layout, Cursor a_Cursor, int a_Flags,
			AdapterContentObserver a_Observer) {
		super(a_Context, a_Layout, a_Cursor, a_Flags | FLAG_REGISTER_CONTENT_OBSERVER);
		mAdapterContentObserver = a_Observer;
		mContactAccess = ContactAccessFactory.create(a_Context);
	}

	public void setMode(int a_Mode) {
		mMode = a_Mode;
	}

	/**
	 * While loading, the list counts as not empty, so the empty view does not flash.
	 */
	public void setLoading(boolean a_Loading) {
		mLoading = a_Loading;
	}

	@Override
	public boolean isEmpty() {
		return mLoading ? false : super.isEmpty();
	}

	/**
	 * Forgets the contact names read so far.
	 */
	public void clearMap() {
		mNameMap.clear();
	}

	@Override
	protected void onContentChanged() {
		if (AppConfig.DEBUG) Log.d("PHONEBOOK", TAG + "onContentChanged");
		if (mAdapterContentObserver != null) {
			mAdapterContentObserver.onAdapterContentChanged();
		}
	}

	@Override
	public View newView(Context a_Context, Cursor a_Cursor, ViewGroup a_Parent) {
		View view = super.newView(a_Context, a_Cursor, a_Parent);
		ContactListItemCache cache = new ContactListItemCache();
		cache.name = (TextView) view.findViewById(R.id.name);
		cache.availability = (AvailabilityContactView) view.findViewById(R.id.contact_availability);
		cache.unreadCount = (TextView) view.findViewById(R.id.unreadEventCount);
		view.setTag(cache);
		return view;
	}

	@Override
	public void bindView(View a_View, Context a_Context, Cursor a_Cursor) {
		ContactListItemCache cache = (ContactListItemCache) a_View.getTag();
		String strLookupKey = a_Cursor.getString(LOOKUP_KEY_COLUMN_INDEX);
		cache.uri = a_Cursor.getString(URI_COLUMN_INDEX);
		cache.contactHandle = ContactAccessFactory.create(a_Context, 0L, 0L, strLookupKey);

		// name: the phonebook contact's, else the name the IM service gave, else the uri
		String strName = mNameMap.get(strLookupKey);
		if (strName == null) {
			if (strLookupKey != null) {
				strName = mContactAccess.getName(ContactAccessFactory.create(a_Context, strLookupKey));
			}
			if (TextUtils.isEmpty(strName)) {
				strName = a_Cursor.getString(DISPLAY_NAME_COLUMN_INDEX);
			}
			if (TextUtils.isEmpty(strName)) {
				strName = cache.uri;
			}
			if (strName != null && strLookupKey != null) {
				mNameMap.put(strLookupKey, strName);
			}
		}
		cache.name.setText(strName);

		cache.availability.setVisibility(View.VISIBLE);
		if (strLookupKey != null) {
			cache.availability.setContactHandle(cache.contactHandle);
			cache.availability.setDataViews();
		} else {
			// a buddy with no phone contact (Facebook roster): the row's own presence
			cache.availability.setDataViews(a_Cursor.getInt(AVAILABILITY_COLUMN_INDEX),
					a_Cursor.getInt(PRESENCE_COLUMN_INDEX), a_Cursor.getString(ACTIVITY_COLUMN_INDEX));
		}

		int iUnread = a_Cursor.getInt(UNREAD_COUNT_COLUMN_INDEX);
		if (iUnread > 0) {
			cache.unreadCount.setText(Integer.toString(iUnread));
			cache.unreadCount.setVisibility(View.VISIBLE);
		} else {
			cache.unreadCount.setVisibility(View.GONE);
		}
	}
}
